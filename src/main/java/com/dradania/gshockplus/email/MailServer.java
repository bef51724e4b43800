/*
 * Runs new-mail checks across all enabled accounts and passes the newest result to the watch. A
 * check starts from the polling timer, from a manual request, or from the watch features service
 * after its BLE setting is read or changed. Every start goes through executeCheckNewMail, which
 * moves the state from WAIT to CHECKING, hands each account to the IMAP or POP client and gives
 * them one shared countdown listener. When the last account reports, that listener returns the
 * state to WAIT and either calls the caller's listener or writes an alert. close sets CLOSED,
 * which changeState never leaves, so results arriving later are reported as DISABLE_ALERT.
 */
package com.dradania.gshockplus.email;

import android.bluetooth.BluetoothGatt;
import android.content.SharedPreferences;
import android.os.Handler;

import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.application.MailAccountInfo;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioAlertNotificationService;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.gshockplus.ble.common.IGshockplusServer;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.GshockplusDBHelper;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MailServer implements IGshockplusServer {
    /**
     * changeState only moves between WAIT and CHECKING; CLOSED is set by close alone and is final.
     */
    public enum State {WAIT, CHECKING, CLOSED};

    public interface IOnStateChangedListener {
        public void onStateChanged(final State aState);
    }

    /**
     * Passes a null listener, so a finished check that found mail goes straight to
     * notifyNewMailToGshock when alerts are on.
     */
    private class PollingTimerTask implements Runnable {
        @Override
        public void run() {
            Log.d(Log.Tag.MAIL, "PollingTimerTask run()");
            executeCheckNewMail(null);
        }
    }

    // Collects the results of all account checks and reports the newest mail once every account has finished
    private class OnFinishedMailCheckListener implements IOnFinishedMailCheckListener {
        /**
         * Starts at the number of accounts in the run; each account callback decrements it once.
         */
        private final AtomicInteger mCallbackCountdown;
        /**
         * Nulled after reporting a non-CHECKING state, so further account callbacks after a close
         * do not report it again.
         */
        private IOnFinishedMailCheckListener mOnFinishedMailCheckListener = null;
        private NewMailInfo mNewestMailInfo = null;
        private final Object mNewestMailInfoLock = new Object();
        public OnFinishedMailCheckListener(final int aSize, final IOnFinishedMailCheckListener aOnFinishedMailCheckListener) {
            mCallbackCountdown = new AtomicInteger(aSize);
            mOnFinishedMailCheckListener = aOnFinishedMailCheckListener;
        }

        @Override
        public void onFinishedMailCheck(final NewMailInfo aNewMailInfo, final ResultCode aResultCode) {
            Log.d(Log.Tag.MAIL, "onFinishedMailCheck() NewMailInfo=" + aNewMailInfo);
            // If the server left CHECKING (for example after close), the result is dropped without
            // decrementing the countdown.
            synchronized(mStateLock) {
                if(mState != State.CHECKING) {
                    if(mOnFinishedMailCheckListener != null) {
                        mOnFinishedMailCheckListener.onFinishedMailCheck(null, ResultCode.DISABLE_ALERT);
                        mOnFinishedMailCheckListener = null;
                    }
                    return;
                }
            }
            NewMailInfo newMailInfo = aNewMailInfo;
            synchronized(mNewestMailInfoLock) {
                if(aNewMailInfo != null) {
                    // On equal dates the later arrival wins. If the stored date is 100 and this
                    // mail is 90, the stored mail is kept and reported; a null result also reports
                    // the stored mail, which may itself be null.
                    if(mNewestMailInfo == null || mNewestMailInfo.getDate() <= aNewMailInfo.getDate()) {
                        mNewestMailInfo = aNewMailInfo;
                    } else {
                        newMailInfo = mNewestMailInfo;
                    }
                } else {
                    newMailInfo = mNewestMailInfo;
                }
            }
            // Atomic, so exactly one callback sees zero and finishes the run. It forwards the
            // newest mail seen but the result code of the last account to finish.
            final int count = mCallbackCountdown.decrementAndGet(); 
            if(count <= 0) {
                synchronized(mStateLock) {
                    // Checked again under the lock because close may have run since the first
                    // check.
                    if(mState != State.CHECKING) {
                        return;
                    }
                    changeState(State.WAIT, false);
                }
                // With alerts off, a waiting listener is told DISABLE_ALERT and without a listener
                // nothing is sent.
                if(isEnabledIncomingMailAlert()) {
                    if(mOnFinishedMailCheckListener != null) {
                        mOnFinishedMailCheckListener.onFinishedMailCheck(newMailInfo, aResultCode);
                    } else {
                        if(newMailInfo != null) {
                            notifyNewMailToGshock(newMailInfo);
                        }
                    }
                } else {
                    if(mOnFinishedMailCheckListener != null) {
                        mOnFinishedMailCheckListener.onFinishedMailCheck(null, ResultCode.DISABLE_ALERT);
                    }
                }
            }
        }
    }

    /**
     * NONE ignores BLE reads; IN_CONNECT is set after configuration and IN_MANUAL by
     * requestManualMailCheck.
     */
    public enum ExeCheckNextReadType { NONE, IN_CONNECT, IN_MANUAL }
    private class RemoteWatchFeatureServiceListener extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {
        private ExeCheckNextReadType mExeCheckNextReadType = ExeCheckNextReadType.NONE;
       
        public void setExeCheckNextReadType(final ExeCheckNextReadType aExeCheckNextReadType) {
            mExeCheckNextReadType = aExeCheckNextReadType;
        }
       
        @Override
        public void onReadSettingForBLE(final int aStatus, final byte[] aValue, final boolean aFromCallback) {
            // Only the read that follows a request starts a check, and the type is reset to NONE
            // afterwards, so each request gives at most one check.
            if(mExeCheckNextReadType != ExeCheckNextReadType.NONE) {
                if(aStatus == BluetoothGatt.GATT_SUCCESS) {
                    executeCheckNewMailAtWfsBle(aValue, (mExeCheckNextReadType == ExeCheckNextReadType.IN_MANUAL));
                } else if(mExeCheckNextReadType == ExeCheckNextReadType.IN_MANUAL) {
                    synchronized(mStateLock) {
                        changeState(State.WAIT, false);
                    }
                }
                mExeCheckNextReadType = ExeCheckNextReadType.NONE;
            }
        }

        @Override
        public void onChangedSettingForBLE(final byte[] aValue) {
            // A change pushed by the watch with the confirmation flag set runs a check whose
            // result is always written back, even when alerts are disabled.
            if(RemoteCasioWatchFeaturesService.isBLEAvailabilityConfirmationEnable(aValue)) {
                executeCheckNewMailAtWfsBle(aValue, true);
            }
        }
       
        /**
         * Runs a check and writes its outcome into a copy of the watch's BLE setting.
         * BEFORE_RUNNING never writes; DISABLE_ALERT writes only when aNotifyAtDisable is true.
         */
        private void executeCheckNewMailAtWfsBle(final byte aBleValue[], final boolean aNotifyAtDisable) {
            executeCheckNewMail(new IOnFinishedMailCheckListener() {
                @Override
                public void onFinishedMailCheck(final NewMailInfo aNewMailInfo, final ResultCode aResultCode) {
                    if(aResultCode != ResultCode.BEFORE_RUNNING && (aNotifyAtDisable || aResultCode != ResultCode.DISABLE_ALERT)) {
                        // Works on a copy so the array passed in by the caller stays unchanged.
                        final byte bleValue[] = Arrays.copyOf(aBleValue, aBleValue.length);
                        // DISABLE_ALERT clears the enable flag; any other code sets it, and the
                        // data flag then says whether mail was found.
                        if(aResultCode == ResultCode.DISABLE_ALERT) {
                            RemoteCasioWatchFeaturesService.setBLEAvailabilityConfirmationEnable(bleValue, false);
                        } else {
                            RemoteCasioWatchFeaturesService.setBLEAvailabilityConfirmationEnable(bleValue, true);
                            if(aNewMailInfo == null) {
                                RemoteCasioWatchFeaturesService.setBLEAvailabilityConfirmationData(bleValue, false);
                            } else {
                                RemoteCasioWatchFeaturesService.setBLEAvailabilityConfirmationData(bleValue, true);
                            }
                        }
                        // Null after close, so a check finishing late writes nothing.
                        if(mWatchFeaturesService != null) {
                            mWatchFeaturesService.writeCasioSettingForBLE(bleValue);
                        }
                    }
                }
            });
        }
    };
    
    private final Handler mServiceHandler;
    private final List<IOnStateChangedListener> mListeners;
    private final GattClientService mGattClientService;
    private final GshockplusDBHelper mDBHelper;
    private final ImapMailClient mImapMailClient;
    private final PopMailClient mPopMailClient;
    private final boolean mEnablePolling;
    private final boolean mTriggerFromWatch;
    private State mState = State.WAIT;
    /**
     * True when requestManualMailCheck entered CHECKING before the BLE read; it lets the next
     * executeCheckNewMail go ahead despite the CHECKING state.
     */
    private boolean mIsReadWfsBleOnStateChecking = false;
    private final Object mStateLock = new Object();

    private RemoteCasioWatchFeaturesService mWatchFeaturesService = null;
    private final RemoteWatchFeatureServiceListener mWatchFeatureServiceListener = new RemoteWatchFeatureServiceListener();

	/**
	 * Only a "mail_interval" change reschedules polling. It runs on the service handler, with the
	 * first run after one full interval.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener mSharedPerfenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(final SharedPreferences aSharedPreferences, final String aKey) {
            if("mail_interval".equals(aKey)) {
                mServiceHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        resetPollingSchedule(false);
                    }
                });
            }
        }
	};

    /**
     * The watch features listener is attached only for watch-triggered servers whose service
     * exists; the preference listener waits for onFinishedConfiguration.
     */
    public MailServer (final GattClientService aGattClientService
                       , final boolean aEnablePolling, final boolean aTriggerFromWatch
                       , final Handler aServiceHandler) {
        mGattClientService = aGattClientService;
        mDBHelper = ((GshockplusApplicationBase)mGattClientService.getApplication()).getDBHelper();
        mEnablePolling = aEnablePolling;
        mTriggerFromWatch = aTriggerFromWatch;
        mServiceHandler = aServiceHandler;
        mImapMailClient = new ImapMailClient(mGattClientService);
        mPopMailClient = new PopMailClient(mGattClientService);
        mListeners = new CopyOnWriteArrayList<IOnStateChangedListener>();
        if(aTriggerFromWatch) {
            mWatchFeaturesService = mGattClientService.getCasioWatchFeaturesService();
            if(mWatchFeaturesService != null) {
                mWatchFeaturesService.addListener(mWatchFeatureServiceListener);
            }
        }
    }

    @Override
    public void close() {
        synchronized(mStateLock) {
            // Set first, under the lock, so account callbacks still in flight see CLOSED and drop
            // their results.
            mState = State.CLOSED;
        }
        SharedPreferences sharedPref = GshockplusPrefs.getSharedPreferences(mGattClientService);
        sharedPref.unregisterOnSharedPreferenceChangeListener(mSharedPerfenceListener);
        mImapMailClient.close();
        mPopMailClient.close();
        mGattClientService.cancel("private/mail_polling");
        if(mWatchFeaturesService != null) {
            mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
            mWatchFeaturesService = null;
        }
    }

    /**
     * Registers the preference listener and starts polling at once. When the watch service exists,
     * alerts are on and at least one account is enabled, it reads the BLE setting so the check
     * runs from onReadSettingForBLE.
     */
    @Override
    public void onFinishedConfiguration(final GattClientService.ConnectType aType) {
        SharedPreferences sharedPref = GshockplusPrefs.getSharedPreferences(mGattClientService);
        sharedPref.registerOnSharedPreferenceChangeListener(mSharedPerfenceListener);
        resetPollingSchedule(true);
        if(mWatchFeaturesService != null 
                && isEnabledIncomingMailAlert()
                && getEnableMailAccountInfoList().size() > 0) {
            mWatchFeatureServiceListener.setExeCheckNextReadType(ExeCheckNextReadType.IN_CONNECT);
            mWatchFeaturesService.readCasioSettingForBLE();
        }
    }

    public void addListener(final IOnStateChangedListener aOnStateChangedListener) {
        mListeners.add(aOnStateChangedListener);
    }

    public void removeListener(final IOnStateChangedListener aOnStateChangedListener) {
        mListeners.remove(aOnStateChangedListener);
    }

    /**
     * Callers hold mStateLock. Requests other than WAIT to CHECKING or CHECKING to WAIT are
     * ignored, including any from CLOSED. Listeners are notified through a posted runnable rather
     * than inside the lock.
     */
    private void changeState(final State aState, final boolean aIsReadWfsBle) {
        if(mState == State.WAIT && aState == State.CHECKING) {
            mState = State.CHECKING;
            mIsReadWfsBleOnStateChecking = aIsReadWfsBle;
            notifyOnStateChanged();
        } else if(mState == State.CHECKING && aState == State.WAIT) {
            mState = State.WAIT;
            mIsReadWfsBleOnStateChecking = false;
            notifyOnStateChanged();
        }
    }

    private void notifyOnStateChanged() {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                State state;
                synchronized(mStateLock) {
                    // Reads the state when the runnable runs, not when it was posted, so quick
                    // transitions can deliver the same state twice.
                    state = mState;
                }
                final List<IOnStateChangedListener> listeners = new ArrayList<IOnStateChangedListener>(mListeners);
                for(IOnStateChangedListener listener : listeners) {
                    listener.onStateChanged(state);
                }
            }
        });
    }
    
    public State getState() {
        synchronized(mStateLock) {
            return mState;
        }
    }

    public boolean isEnabledPolling() {
        return mEnablePolling;
    }

    /**
     * Ignored unless WAIT. With the watch service present it enters CHECKING flagged for the BLE
     * read and lets onReadSettingForBLE start the check; otherwise it schedules a one-off check
     * with no delay.
     */
    public void requestManualMailCheck() {
        synchronized(mStateLock) {
            if(mState != State.WAIT) {
                return;
            }
        }
        if(mWatchFeaturesService != null){
            synchronized(mStateLock) {
                changeState(State.CHECKING, true);
            }
            mWatchFeatureServiceListener.setExeCheckNextReadType(ExeCheckNextReadType.IN_MANUAL);
            mWatchFeaturesService.readCasioSettingForBLE();
        } else {
            mGattClientService.schedule("private/mail_manual", new PollingTimerTask(), 0);
        }
    }

    /**
     * Cancels before scheduling so only one polling task stays registered. An interval of 15
     * minutes gives 900,000 ms; aRunImmidiately makes the first delay 0.
     */
    private void resetPollingSchedule(final boolean aRunImmidiately) {
        if(mEnablePolling) {
            mGattClientService.cancel("private/mail_polling");
            final int interval = (int) TimeUnit.MINUTES.toMillis(GshockplusPrefs.getInterval(mGattClientService, "mail_interval"));
            mGattClientService.schedule("private/mail_polling", new PollingTimerTask(), (aRunImmidiately ? 0 : interval), interval);
        }
    }

    /**
     * Watch-triggered servers always count as enabled; others follow the user preference.
     */
    private boolean isEnabledIncomingMailAlert() {
        if(mTriggerFromWatch) {
            return true;
        } else {
            return GshockplusPrefs.isEnabledIncomingMailAlertNotification(mGattClientService);
        }
    }

    /**
     * Removes disabled accounts in place, so the list returned by the DB helper must support
     * Iterator.remove.
     */
    private List<MailAccountInfo> getEnableMailAccountInfoList() {
        final List<MailAccountInfo> mailAccountInfoList = mDBHelper.getMailAccountInfoList();
        final Iterator<MailAccountInfo> iterator = mailAccountInfoList.iterator();
        while (iterator.hasNext()) {
            final MailAccountInfo mailAccountInfo = iterator.next();
            if (!mailAccountInfo.isEnabled()) {
                iterator.remove();
            }
        }
        return mailAccountInfoList;
    }

    private void executeCheckNewMail(final IOnFinishedMailCheckListener aOnFinishedMailChecklistener ) {
        if(!isEnabledIncomingMailAlert()) {
            if(aOnFinishedMailChecklistener != null) {
                aOnFinishedMailChecklistener.onFinishedMailCheck(null, ResultCode.DISABLE_ALERT);
            }
            // Returning to WAIT keeps a manual request that entered CHECKING from staying stuck
            // when no check can run.
            synchronized(mStateLock) {
                changeState(State.WAIT, false);
            }
            return;
        }

        final List<MailAccountInfo> mailAccountInfoList = getEnableMailAccountInfoList();
        final int size = mailAccountInfoList.size();
        if(size == 0) {
            if(aOnFinishedMailChecklistener != null) {
                aOnFinishedMailChecklistener.onFinishedMailCheck(null, ResultCode.DISABLE_ALERT);
            }
            synchronized(mStateLock) {
                changeState(State.WAIT, false);
            }
            return;
        }
        // From WAIT the run enters CHECKING. While CHECKING it goes ahead only if a manual BLE
        // read set the flag, and otherwise reports BEFORE_RUNNING. The flag is cleared so a second
        // call cannot also pass.
        synchronized(mStateLock) {
            if(mState == State.WAIT) {
                changeState(State.CHECKING, false);
            } else if(!mIsReadWfsBleOnStateChecking) {
                Log.d(Log.Tag.MAIL, "don't run mail check schedule because before task is running.");
                if(aOnFinishedMailChecklistener != null) {
                    aOnFinishedMailChecklistener.onFinishedMailCheck(null, ResultCode.BEFORE_RUNNING);
                }
                return;
            }
            mIsReadWfsBleOnStateChecking = false;
        }
        final boolean enableFilteringContacts = GshockplusPrefs.isEnabledMailFilteringContacts(mGattClientService);
        final long interval = TimeUnit.MINUTES.toMillis(GshockplusPrefs.getInterval(mGattClientService, "mail_interval"));
        // Mail dated after now plus one interval is treated as too far in the future. With now at
        // T and a 15-minute interval, the bound is T + 900,000.
        final long nextCheckTime = TimeCorrectInfo.getInstance().currentTimeMillis() + interval;
        // One countdown per run, shared by every account, so the run finishes only after all
        // accounts report.
        final OnFinishedMailCheckListener countdownListener = new OnFinishedMailCheckListener(size, aOnFinishedMailChecklistener);
        final GshockplusUtil.DeviceType deviceType = mGattClientService.getConnectionDeviceType();
        for(MailAccountInfo mailAccountInfo : mailAccountInfoList) {
            if(mailAccountInfo.isImap()) {
                mImapMailClient.checkNewMail(deviceType, mailAccountInfo, enableFilteringContacts,
                                             nextCheckTime, mTriggerFromWatch, countdownListener);
            } else {
                mPopMailClient.checkNewMail(deviceType, mailAccountInfo, enableFilteringContacts,
                                            nextCheckTime, mTriggerFromWatch, countdownListener);
            }
        }
    }
    
    private void notifyNewMailToGshock(final NewMailInfo aNewMailInfo) {
        // Nothing is written when the alert notification service is unavailable.
        final RemoteCasioAlertNotificationService casioAlertNotificationService
                = mGattClientService.getCasioAlertNotificationService();
        if (casioAlertNotificationService != null) {
            casioAlertNotificationService.writeNewAlert((byte) 1, (byte) 1,
                    aNewMailInfo.getDisplayString());
        }
    }

}
