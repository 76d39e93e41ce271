/*
 * Lets ActiveAndroid store an Issue[] field in one String column: serialize turns the array into
 * JSON with the shared Gson from Tools, and deserialize parses it back into Issue objects. A null
 * value stays null both ways.
 */
package com.dormerio.serializer;

import com.activeandroid.serializer.TypeSerializer;
import com.google.gson.Gson;
import com.dormerio.structure.Issue;
import com.dormerio.util.Tools;

public class LevelResponseSerializer extends TypeSerializer{
    @Override
    public Class<?> getSerializedType() {
        return String.class;
    }

    @Override
    public Class<?> getDeserializedType() {
        return Issue[].class;
    }

    @Override
    public String serialize(Object data) {
        if(data == null)
            return null;
        Gson gson = Tools.getGson();
        return gson.toJson(data);
    }

    @Override
    public Issue[] deserialize(Object data) {
        if(data == null)
            return null;
        Gson gson = Tools.getGson();
        // The column value is cast to String and read as a JSON array, so it must be text that
        // serialize produced.
        return gson.fromJson((String) data, Issue[].class);
    }
}
