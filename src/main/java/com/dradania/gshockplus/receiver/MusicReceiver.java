/*
 * Forwards the current music track title from music-player broadcasts to the connected device as a
 * long alert, with at most one write in flight. onReceive pulls the "track" extra.
 * notifyTrackChanged checks the connection, device type and app-control mode before building a
 * WriteMoreAlertForLongTask. Under mTaskLock the receiver keeps one running task and at most one
 * pending task. A task ends when the service reports completion or, on a later track change, once
 * it is older than CANCEL_TASK_TIME; closing it starts the pending task.
 */
package com.dradania.gshockplus.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteMoreAlertNotificationService;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

public class MusicReceiver extends BroadcastReceiver {

    public static final String ACTION_MUSIC_PLAYSTATECHANGED            = "com.android.music.playstatechanged";
    public static final String ACTION_MUSIC_METACHANGED                 = "com.android.music.metachanged";
    private static final String EXTRA_TRACK                             = "track";

    /**
     * Age in milliseconds after which a running write counts as stalled. It is checked only when
     * the next track change arrives, so a write that never gets a callback stays current until
     * then.
     */
    private static final long   CANCEL_TASK_TIME                     = 5000;                 // ミリ秒

    /**
     * Sent instead of a title when the track is null or its converted form contains the 0x0011
     * substitute character.
     */
    private static final String DEFAULT_MUSIC_INFORMATION               = "Music<";

    private final GattClientService         mGattClientService;
    private final String                    mMusicAppControlName;
    /**
     * Kept even when nothing is sent, for example when not connected or in the wrong mode, so
     * notifyLastReceivedTrack can replay it later. A null track is stored too, and then replay
     * does nothing.
     */
    private String                          mLastReceivedTrack = null;

    private final Object                    mTaskLock = new Object();
    /**
     * Both task slots are read and written only while mTaskLock is held. mNextTask keeps only the
     * latest waiting title, so titles that arrive in between are dropped.
     */
    private WriteMoreAlertForLongTask       mCurrentTask = null;
    private WriteMoreAlertForLongTask       mNextTask = null;

    public MusicReceiver(GattClientService aService) {
        mGattClientService = aService;
        mMusicAppControlName = mGattClientService.getString(
                ((GshockplusApplicationBase)mGattClientService.getApplication()).getConfig().mNameOfApplicationResId);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if(null != intent) {
            String action = intent.getAction();
            Log.d(Log.Tag.USER, "Receive intent. action=" + action);

            // Both actions are handled the same way; apart from the track title, the extras are
            // only logged.
            if (ACTION_MUSIC_PLAYSTATECHANGED.equals(action) || ACTION_MUSIC_METACHANGED.equals(action)) {
                Bundle extras = intent.getExtras();
                String track = null;
                if (null != extras) {
                    for (String key : extras.keySet()) {
                        Object value = extras.get(key);
                        Log.d(Log.Tag.USER, "Key = " + key + ", value = " + value);
                    }

                    track = extras.getString(EXTRA_TRACK);
                }
                notifyTrackChanged(track);
            }
        }
    }

    /**
     * Resends the last title seen; does nothing when no track, or a null track, was last received.
     */
    public void notifyLastReceivedTrack(){
        if(null != mLastReceivedTrack) {
            notifyTrackChanged(mLastReceivedTrack);
        }
    }

    private void notifyTrackChanged(String aTrack){
        Log.d(Log.Tag.USER, "notifyMusicPlayStateChanged. aTrack=" + aTrack);

        mLastReceivedTrack = aTrack;

        if(GattClientService.ConnectionState.CONNECTED != mGattClientService.getConnectionState()){
            Log.d(Log.Tag.OTHER, "MusicReceiver - Not connected.");
            return;
        }

        GshockplusUtil.DeviceType deviceType = mGattClientService.getConnectionDeviceType();
        // Types B 2-key and B 3-key skip the mode check. Every other type sends only while the
        // stored app control name equals this application's configured name.
        if(deviceType != GshockplusUtil.DeviceType.GSHOCK_TYPE_B_2KEY &&
           deviceType != GshockplusUtil.DeviceType.GSHOCK_TYPE_B_3KEY) {
            String appControlName = GshockplusPrefs.getAppControlName(mGattClientService);
            if (!mMusicAppControlName.equals(appControlName)) {
                Log.d(Log.Tag.OTHER, "MusicReceiver - Not app control mode " + mMusicAppControlName + ". mode=" + appControlName);
                return;
            }
        }

        RemoteMoreAlertNotificationService service = mGattClientService.getMoreAlertNotificationService();
        if(null == service){
            Log.d(Log.Tag.OTHER, "MusicReceiver - More Alert Notification Service is not found.");
            return;
        }
        WriteMoreAlertForLongTask task = new WriteMoreAlertForLongTask(service, aTrack);

        synchronized(mTaskLock){
            // A current task older than CANCEL_TASK_TIME is closed here. That can start the
            // pending task and make it current before the new task is compared against it.
            if(null != mCurrentTask){
                mCurrentTask.closeIfNeeded();
            }
            if(null == mCurrentTask){
                mCurrentTask = task;
                mCurrentTask.run();
            }else if(mCurrentTask.equalsTrack(aTrack)){
                mNextTask = null;
            }else{
                // Replaces any earlier waiting task. With A running, B and then C arriving leave
                // only C, which starts when A closes.
                mNextTask = task;
            }
        }
    }

    /**
     * One alert write for one title. It registers itself as the service listener so the completion
     * callback can close it and hand over to the pending task.
     */
    private class WriteMoreAlertForLongTask
            implements RemoteMoreAlertNotificationService.IRemoteMoreAlertNotificationServiceListener {

        private final RemoteMoreAlertNotificationService    mService;
        private final String                                mTrack;
        private long                                        mTimeOnRun = 0;
        /**
         * Guards close() so a timeout close and a completion callback cannot both promote the
         * pending task.
         */
        private boolean                                     mClosed = false;

        public WriteMoreAlertForLongTask(RemoteMoreAlertNotificationService aService, String aTrack){
            mService = aService;
            mTrack = aTrack;
        }

        public boolean equalsTrack(String aTrack){
            // Null-safe comparison in which two null tracks count as equal.
            if(null == mTrack)  return (null == aTrack);
            return mTrack.equals(aTrack);
        }

        public void run(){
            // Recorded before the write so closeIfNeeded measures from the moment the write
            // started.
            mTimeOnRun = SystemClock.elapsedRealtime();

            String track = DEFAULT_MUSIC_INFORMATION;
            if(null != mTrack) {
                GshockplusUtil.DeviceType deviceType = mGattClientService.getConnectionDeviceType();
                track = GshockplusUtil.convertToDisplayString(mTrack, deviceType);
                // A non-negative index means the converted title contains that substitute
                // character, so the default text is sent instead.
                if(GshockplusUtil.getIndexOfSubstituteChar(track, 0x0011) >= 0){
                    track = DEFAULT_MUSIC_INFORMATION;
                }
            }
            // Registered before the write is issued so its completion callback can reach this
            // task.
            mService.addListener(this);
            mService.writeMoreAlertForLong((byte) 10,
                    (byte) 1,
                    track);
        }

        public void closeIfNeeded(){
            long time = SystemClock.elapsedRealtime() - mTimeOnRun;
            if(time > CANCEL_TASK_TIME){
                close();
            }
        }

        /**
         * Must run with mTaskLock held because it rewrites mCurrentTask and mNextTask; both
         * callers hold it.
         */
        private void close(){
            if(mClosed){
                return;
            }
            mClosed = true;
            mService.removeListener(this);

            // Promotes the waiting task and starts its write at once. With nothing waiting the
            // slot empties, so the next track change runs immediately.
            if(null == mNextTask){
                mCurrentTask = null;
            }else {
                mCurrentTask = mNextTask;
                mNextTask = null;
                mCurrentTask.run();
            }
        }

        @Override
        public void onWriteMoreAlertForLong(int aResult) {
            synchronized (mTaskLock) {
                close();
            }
        }
    }
}
