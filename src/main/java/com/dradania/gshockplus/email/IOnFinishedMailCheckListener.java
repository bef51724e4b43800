package com.dradania.gshockplus.email;

/**
 * Told when a mail check ends. May be called on a worker thread.
 */
public interface IOnFinishedMailCheckListener {
    /**
     * @param aNewMailInfo the newest new mail found, or null
     * @param aResultCode how the check went
     */
    void onFinishedMailCheck(NewMailInfo aNewMailInfo, ResultCode aResultCode);
}
