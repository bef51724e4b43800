/*
 * Stand-in for com.google.android.gms.analytics.GoogleAnalytics (play-services-analytics), which
 * the project's registries don't serve. The app only asks for the instance.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context aContext) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }
}
