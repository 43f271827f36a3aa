/*
 * Stand-in for Firebase's FirebaseApp, which no registry here serves: the crash reporting it sets
 * up is a remote service, so here there is nothing to set up.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    public static FirebaseApp initializeApp(Context context) {
        return new FirebaseApp();
    }
}
