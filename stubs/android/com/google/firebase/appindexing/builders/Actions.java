/*
 * Stand-in for Firebase App Indexing's Actions (not served here): makes the view action that the app records.
 */
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Action;

public class Actions {
    public static Action newView(String name, String url) {
        return new Action("ViewAction", name, url);
    }
}
