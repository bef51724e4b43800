/*
 * Stand-in for com.amazonaws.mobileconnectors.s3.transferutility.TransferListener of the AWS SDK
 * for Android (aws-android-sdk-s3), which the project's registries don't serve. Called on the main
 * thread.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

public interface TransferListener {
    void onStateChanged(int aId, TransferState aState);

    void onProgressChanged(int aId, long aBytesCurrent, long aBytesTotal);

    void onError(int aId, Exception aEx);
}
