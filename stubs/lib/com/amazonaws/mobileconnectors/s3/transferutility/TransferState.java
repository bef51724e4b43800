/*
 * Stand-in for com.amazonaws.mobileconnectors.s3.transferutility.TransferState of the AWS SDK for
 * Android (aws-android-sdk-s3), which the project's registries don't serve. The states the
 * TransferUtility stand-in goes through.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

public enum TransferState {
    WAITING,
    IN_PROGRESS,
    COMPLETED,
    CANCELED,
    FAILED,
}
