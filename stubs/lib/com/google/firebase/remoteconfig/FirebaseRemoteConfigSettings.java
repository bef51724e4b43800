/*
 * Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings (firebase-config
 * 19.x and older, with developer mode), which the project's registries don't serve.
 */
package com.google.firebase.remoteconfig;

/**
 * Holds only the developer-mode flag, false unless the builder sets it.
 */
public class FirebaseRemoteConfigSettings {
    private final boolean mDeveloperModeEnabled;

    private FirebaseRemoteConfigSettings(Builder aBuilder) {
        mDeveloperModeEnabled = aBuilder.mDeveloperModeEnabled;
    }

    public boolean isDeveloperModeEnabled() {
        return mDeveloperModeEnabled;
    }

    public static class Builder {
        private boolean mDeveloperModeEnabled;

        public Builder setDeveloperModeEnabled(boolean aEnabled) {
            mDeveloperModeEnabled = aEnabled;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
