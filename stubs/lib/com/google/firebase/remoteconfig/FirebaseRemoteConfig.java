/*
 * Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (firebase-config 19.x and
 * older: developer mode, activateFetched), which the project's registries don't serve. There is no
 * config server here: a fetch completes (through a play-services-tasks Task) with no values, so
 * every key answers from the defaults the app set, or the library's static default (false, 0).
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
    private static final Pattern TRUE_REGEX = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static FirebaseRemoteConfig sInstance;

    private final Map<String, String> mDefaults = new HashMap<>();
    private FirebaseRemoteConfigSettings mSettings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig();
        }
        return sInstance;
    }

    public synchronized FirebaseRemoteConfigInfo getInfo() {
        final FirebaseRemoteConfigSettings settings = mSettings;
        return new FirebaseRemoteConfigInfo() {
            @Override
            public FirebaseRemoteConfigSettings getConfigSettings() {
                return settings;
            }
        };
    }

    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings aSettings) {
        mSettings = aSettings;
    }

    public synchronized void setDefaults(Map<String, Object> aDefaults) {
        mDefaults.clear();
        for (Map.Entry<String, Object> entry : aDefaults.entrySet()) {
            mDefaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    /** No server holds values for this app, so the fetch succeeds with none. */
    public synchronized Task<Void> fetch(long aCacheExpirationSeconds) {
        return Tasks.forResult(null);
    }

    /** True when fetched values were made active; a fetch here brings none, so false. */
    public synchronized boolean activateFetched() {
        return false;
    }

    public synchronized boolean getBoolean(String aKey) {
        String value = mDefaults.get(aKey);
        return value != null && TRUE_REGEX.matcher(value).matches();
    }

    public synchronized long getLong(String aKey) {
        String value = mDefaults.get(aKey);
        try {
            return value == null ? 0L : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
