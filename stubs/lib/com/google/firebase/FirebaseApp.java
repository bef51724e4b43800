/*
 * Stand-in for com.google.firebase.FirebaseApp of the Firebase Android SDK (firebase-common),
 * which the project's registries don't serve. An app holding its options and context; the
 * database, analytics and remote config stand-ins beside it keep their data in memory.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private final Context mApplicationContext;
    private final FirebaseOptions mOptions;

    private FirebaseApp(Context aContext, FirebaseOptions aOptions) {
        mApplicationContext = aContext.getApplicationContext() != null ? aContext.getApplicationContext() : aContext;
        mOptions = aOptions;
    }

    public static FirebaseApp initializeApp(Context aContext, FirebaseOptions aOptions, String aName) {
        return new FirebaseApp(aContext, aOptions);
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }

    public FirebaseOptions getOptions() {
        return mOptions;
    }
}
