/*
 * Stand-in for Firebase App Indexing's FirebaseUserActions (not served here): logs the started action under
 * the tag "AppIndex" instead of sending it.
 */
package com.google.firebase.appindexing;

import android.util.Log;

public class FirebaseUserActions {
    private static final FirebaseUserActions INSTANCE = new FirebaseUserActions();

    public static FirebaseUserActions getInstance() {
        return INSTANCE;
    }

    public void start(Action action) {
        Log.i("AppIndex", "start " + action);
    }
}
