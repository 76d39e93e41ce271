/*
 * Lets ActiveAndroid store a String[] field in one String column: serialize writes the value as
 * JSON using the shared Gson from Tools, and deserialize parses that text back into a String[]. A
 * null value passes through both directions as null.
 */
package com.dormerio.serializer;

import com.activeandroid.serializer.TypeSerializer;
import com.google.gson.Gson;
import com.dormerio.util.Tools;

public class CourseSerializer extends TypeSerializer {

    @Override
    public Class<?> getSerializedType() {
        return String.class;
    }

    @Override
    public Class<?> getDeserializedType() {
        return String[].class;
    }

    @Override
    public String serialize(Object data) {
        if(data == null)
            return null;
        Gson gson = Tools.getGson();
        return gson.toJson(data);
    }

    @Override
    public String[] deserialize(Object data) {
        if(data == null)
            return null;
        Gson gson = Tools.getGson();
        // The stored value is cast to String, so the column must hold text such as serialize
        // writes, for example ["a","b"].
        return gson.fromJson((String) data, String[].class);
    }
}
