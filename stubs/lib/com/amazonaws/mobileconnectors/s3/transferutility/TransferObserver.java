/*
 * Stand-in for com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver of the AWS SDK
 * for Android (aws-android-sdk-s3), which the project's registries don't serve. Hands one
 * transfer's state, progress and errors to its listener on the main thread; a listener set after
 * the transfer has moved on first gets the state it is in.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.os.Handler;
import android.os.Looper;

public class TransferObserver {
    private final int mId;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private TransferListener mListener;
    private TransferState mState = TransferState.WAITING;

    TransferObserver(int aId) {
        mId = aId;
    }

    public synchronized void setTransferListener(final TransferListener aListener) {
        mListener = aListener;
        if (aListener != null && mState != TransferState.WAITING) {
            final TransferState state = mState;
            mMainHandler.post(() -> aListener.onStateChanged(mId, state));
        }
    }

    synchronized void onStateChanged(final TransferState aState) {
        mState = aState;
        final TransferListener listener = mListener;
        if (listener != null) {
            mMainHandler.post(() -> listener.onStateChanged(mId, aState));
        }
    }

    synchronized void onProgressChanged(final long aBytesCurrent, final long aBytesTotal) {
        final TransferListener listener = mListener;
        if (listener != null) {
            mMainHandler.post(() -> listener.onProgressChanged(mId, aBytesCurrent, aBytesTotal));
        }
    }

    synchronized void onError(final Exception aEx) {
        final TransferListener listener = mListener;
        if (listener != null) {
            mMainHandler.post(() -> listener.onError(mId, aEx));
        }
    }
}
