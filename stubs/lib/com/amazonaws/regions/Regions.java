/*
 * Stand-in for com.amazonaws.regions.Regions of the AWS SDK for Android (aws-android-sdk-core),
 * which the project's registries don't serve. The regions the app names.
 */
package com.amazonaws.regions;

public enum Regions {
    AP_NORTHEAST_1("ap-northeast-1"),
    US_WEST_2("us-west-2");

    private final String mName;

    Regions(String aName) {
        mName = aName;
    }

    public String getName() {
        return mName;
    }
}
