// Stand-in for Answers (Fabric analytics): each custom event is recorded in the Android log, tag "Answers".
package com.crashlytics.android.answers;

import android.util.Log;

/**
 * Not a Kit, unlike the Answers class.
 */
public class Answers {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", event.toString());
    }
}
