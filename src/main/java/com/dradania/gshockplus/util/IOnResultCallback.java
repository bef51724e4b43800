package com.dradania.gshockplus.util;

/**
 * Receives the outcome of an asynchronous request.
 */
public interface IOnResultCallback {
    /**
     * @param result true on success
     */
    void onResult(boolean result);
}
