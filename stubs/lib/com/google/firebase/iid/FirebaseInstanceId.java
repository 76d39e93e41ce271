// Stand-in for Firebase's FirebaseInstanceId: an instance id and a push token made once on this
// install and kept in the application's SharedPreferences ("firebase_iid").
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getId() {
        return value("id");
    }

    /**
     * Never null here; Firebase's getToken gives null until a token is issued.
     */
    public String getToken() {
        return value("token");
    }

    private static synchronized String value(String key) {
        SharedPreferences preferences = application().getSharedPreferences("firebase_iid", Context.MODE_PRIVATE);
        String value = preferences.getString(key, null);
        if (value == null) {
            value = (key.equals("token") ? "token-" : "") + UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(key, value).commit();
        }
        return value;
    }

    /** The running Application, from the platform's ActivityThread (no Context is passed in). */
    private static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application context", e);
        }
    }
}
