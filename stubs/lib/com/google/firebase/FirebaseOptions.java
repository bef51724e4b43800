/*
 * Stand-in for com.google.firebase.FirebaseOptions of the Firebase Android SDK (firebase-common),
 * which the project's registries don't serve. Holds the database URL, the one option
 * that is read back; the key and application id are taken and dropped.
 */
package com.google.firebase;

public final class FirebaseOptions {
    private final String mDatabaseUrl;

    private FirebaseOptions(Builder aBuilder) {
        mDatabaseUrl = aBuilder.mDatabaseUrl;
    }

    public String getDatabaseUrl() {
        return mDatabaseUrl;
    }

    public static final class Builder {
        private String mDatabaseUrl;

        public Builder setApiKey(String aApiKey) {
            return this;
        }

        public Builder setApplicationId(String aApplicationId) {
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
