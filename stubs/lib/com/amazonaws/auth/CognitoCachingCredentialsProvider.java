/*
 * Stand-in for com.amazonaws.auth.CognitoCachingCredentialsProvider of the AWS SDK for Android
 * (aws-android-sdk-core), which the project's registries don't serve. There is no Cognito service
 * here: the first call issues a local identity id ("<region>:<uuid>") for the pool, cached in the
 * same shared preferences the real provider uses, so later calls give the same id.
 */
package com.amazonaws.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.regions.Regions;

import java.util.UUID;

public class CognitoCachingCredentialsProvider {
    private static final String PREFS_NAME = "com.amazonaws.android.auth";

    private final SharedPreferences mPrefs;
    private final String mIdentityPoolId;
    private final Regions mRegion;

    public CognitoCachingCredentialsProvider(Context aContext, String aIdentityPoolId, Regions aRegion) {
        mPrefs = aContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mIdentityPoolId = aIdentityPoolId;
        mRegion = aRegion;
    }

    public synchronized String getIdentityId() {
        String key = mIdentityPoolId + ".identityId";
        String identityId = mPrefs.getString(key, null);
        if (identityId == null) {
            identityId = mRegion.getName() + ":" + UUID.randomUUID();
            mPrefs.edit().putString(key, identityId).apply();
        }
        return identityId;
    }
}
