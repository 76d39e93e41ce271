package com.dormerio.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Holds the one Gson that every reply and serializer goes through.
 */
public class Tools {
    private static Gson gson;

    /**
     * Only @Expose fields are read and written, so a Model's own state stays out; JSON keys are the
     * field names as written. Gson is thread-safe, so the cached instance is shared.
     */
    public static synchronized Gson getGson() {
        // Synchronized, so two first callers cannot each build their own instance.
        if (gson == null) {
            gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        }
        return gson;
    }
}
