/*
 * Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfigInfo (firebase-config 19.x
 * and older), which the project's registries don't serve. Gives the settings in force.
 */
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigInfo {
    FirebaseRemoteConfigSettings getConfigSettings();
}
