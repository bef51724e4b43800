/*
 * Stand-in for com.google.firebase.FirebaseOptions of the Firebase Android SDK (firebase-common),
 * which the project's registries don't serve. Holds the options the app sets.
 */
package com.google.firebase;

public final class FirebaseOptions {
    private final String mApiKey;
    private final String mApplicationId;
    private final String mDatabaseUrl;

    private FirebaseOptions(Builder aBuilder) {
        mApiKey = aBuilder.mApiKey;
        mApplicationId = aBuilder.mApplicationId;
        mDatabaseUrl = aBuilder.mDatabaseUrl;
    }

    public String getDatabaseUrl() {
        return mDatabaseUrl;
    }

    public static final class Builder {
        private String mApiKey;
        private String mApplicationId;
        private String mDatabaseUrl;

        public Builder setApiKey(String aApiKey) {
            mApiKey = aApiKey;
            return this;
        }

        public Builder setApplicationId(String aApplicationId) {
            mApplicationId = aApplicationId;
            return this;
        }

        public Builder setDatabaseUrl(String aDatabaseUrl) {
            mDatabaseUrl = aDatabaseUrl;
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions(this);
        }
    }
}
