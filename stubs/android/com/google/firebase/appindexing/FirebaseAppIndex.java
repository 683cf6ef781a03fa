/*
 * Stand-in for Firebase App Indexing's FirebaseAppIndex (not served here): the app indexes nothing, so an
 * update has nothing to send.
 */
package com.google.firebase.appindexing;

public class FirebaseAppIndex {
    private static final FirebaseAppIndex INSTANCE = new FirebaseAppIndex();

    public static FirebaseAppIndex getInstance() {
        return INSTANCE;
    }

    public void update() {
    }
}
