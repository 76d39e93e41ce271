/*
 * Lets ActiveAndroid store a Question[] field in one String column: serialize writes the array as
 * JSON with the shared Gson from Tools, and deserialize parses the text back into Question
 * objects. A null value stays null in both directions.
 */
package com.dormerio.serializer;

import com.activeandroid.serializer.TypeSerializer;
import com.google.gson.Gson;
import com.dormerio.structure.quiz.Question;
import com.dormerio.util.Tools;

public class QuizSerializer extends TypeSerializer {
    @Override
    public Class<?> getDeserializedType() {
        return Question[].class;
    }

    @Override
    public Class<?> getSerializedType() {
        return String.class;
    }

    @Override
    public String serialize(Object data) {
        if(data == null)
            return null;
        Gson gson = Tools.getGson();
        return gson.toJson(data);
    }

    @Override
    public Question[] deserialize(Object data) {
        if(data == null)
            return null;
        Gson gson = Tools.getGson();
        // The value read from the column is cast to String and parsed as a JSON array, so it must
        // be text that serialize produced.
        return gson.fromJson((String) data, Question[].class);
    }
}
