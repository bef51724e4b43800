/*
 * Stand-in for com.google.firebase.analytics.FirebaseAnalytics (firebase-analytics), which the
 * project's registries don't serve. Takes the collection flag and the events logged and drops
 * them: nothing in the app reads them back, and nothing leaves the process.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics sInstance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context aContext) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void setAnalyticsCollectionEnabled(boolean aEnabled) {
    }

    public void logEvent(String aName, Bundle aParams) {
    }
}
