/*
 * Stand-in for com.amazonaws.AmazonClientException of the AWS SDK for Android (aws-android-sdk-core),
 * which the project's registries don't serve.
 */
package com.amazonaws;

public class AmazonClientException extends RuntimeException {
    public AmazonClientException(String aMessage) {
        super(aMessage);
    }

    public AmazonClientException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }
}
