/*
 * Stand-in for com.google.firebase.FirebaseApp of the Firebase Android SDK (firebase-common),
 * which the project's registries don't serve. A named app holding its options and context; the
 * database, analytics and remote config stand-ins beside it keep their data in memory.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private final Context mApplicationContext;
    private final String mName;
    private final FirebaseOptions mOptions;

    private FirebaseApp(Context aContext, String aName, FirebaseOptions aOptions) {
        mApplicationContext = aContext.getApplicationContext() != null ? aContext.getApplicationContext() : aContext;
        mName = aName;
        mOptions = aOptions;
    }

    public static FirebaseApp initializeApp(Context aContext, FirebaseOptions aOptions, String aName) {
        return new FirebaseApp(aContext, aName, aOptions);
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }

    public String getName() {
        return mName;
    }

    public FirebaseOptions getOptions() {
        return mOptions;
    }
}
