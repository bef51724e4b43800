/*
 * Stand-in for com.google.firebase.analytics.FirebaseAnalytics (firebase-analytics), which the
 * project's registries don't serve. Keeps the collection flag and, while collection is on, the
 * events logged, in memory; nothing leaves the process.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics sInstance;

    private boolean mCollectionEnabled = true;
    private final List<Pair<String, Bundle>> mEvents = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context aContext) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean aEnabled) {
        mCollectionEnabled = aEnabled;
    }

    public synchronized void logEvent(String aName, Bundle aParams) {
        if (mCollectionEnabled) {
            mEvents.add(Pair.create(aName, aParams == null ? null : new Bundle(aParams)));
        }
    }
}
