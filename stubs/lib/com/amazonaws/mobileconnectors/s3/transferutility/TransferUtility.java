/*
 * Stand-in for com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility of the AWS SDK for
 * Android (aws-android-sdk-s3), which the project's registries don't serve; it also stands in for
 * the S3 service. A bucket is a local folder: the folder named after the bucket inside the folder
 * given by the system property "aws.s3.bucketsDir" (unset: the working directory, so the bucket
 * folder is named by the app's own bucket value), and an object is the file at its key inside it.
 * download() copies the object in the background and reports IN_PROGRESS, then COMPLETED, or
 * FAILED (after onError) when the object can't be read.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class TransferUtility {
    public static final String BUCKETS_DIR_PROPERTY = "aws.s3.bucketsDir";

    private static final AtomicInteger sNextId = new AtomicInteger(1);
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private TransferUtility(Builder aBuilder) {
    }

    public static Builder builder() {
        return new Builder();
    }

    public TransferObserver download(final String aBucket, final String aKey, final File aFile) {
        final TransferObserver observer = new TransferObserver(sNextId.getAndIncrement());
        mExecutor.execute(() -> {
            File object = new File(new File(System.getProperty(BUCKETS_DIR_PROPERTY, ""), aBucket), aKey);
            observer.onStateChanged(TransferState.IN_PROGRESS);
            try {
                copy(object, aFile, observer);
                observer.onStateChanged(TransferState.COMPLETED);
            } catch (IOException e) {
                observer.onError(e);
                observer.onStateChanged(TransferState.FAILED);
            }
        });
        return observer;
    }

    private static void copy(File aObject, File aFile, TransferObserver aObserver) throws IOException {
        if (!aObject.isFile()) {
            throw new FileNotFoundException("The specified key does not exist: " + aObject);
        }
        long total = aObject.length();
        long current = 0;
        aFile.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(aObject); OutputStream out = new FileOutputStream(aFile)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
                current += length;
                aObserver.onProgressChanged(current, total);
            }
        }
    }

    public static class Builder {
        public Builder context(Context aContext) {
            return this;
        }

        public TransferUtility build() {
            return new TransferUtility(this);
        }
    }
}
