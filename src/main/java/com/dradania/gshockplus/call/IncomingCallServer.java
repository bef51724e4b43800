package com.dradania.gshockplus.call;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioAlertNotificationService;
import com.dradania.gshockplus.ble.common.IGshockplusServer;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

/**
 * Incoming call alert: a ringing call becomes a New Alert (category "incoming call") on the watch,
 * with the caller's contact name or number, while the incoming call alert setting is on.
 */
public final class IncomingCallServer implements IGshockplusServer {

    /** New Alert category ID of an incoming call. */
    private static final byte CATEGORY_ID_INCOMING_CALL = 3;

    /**
     * With READ_CALL_LOG the system sends the ringing broadcast twice, first without and then with
     * the number. A ring without number is alerted only if no numbered one follows within this
     * time (a withheld number never brings one).
     */
    private static final long WAIT_FOR_NUMBER_TIME = 1000; // [ms]

    private final GattClientService mGattClientService;
    private final Handler mServiceHandler;
    private final RemoteCasioAlertNotificationService mAlertNotificationService;
    private BroadcastReceiver mPhoneStateReceiver = null;
    /** True once the current ring has been sent to the watch; cleared when it stops ringing. */
    private boolean mIsAlerted = false;

    private final Runnable mAlertWithoutNumberTask = new Runnable() {
        @Override
        public void run() {
            notifyIncomingCall(null);
        }
    };

    private IncomingCallServer(GattClientService aService, RemoteCasioAlertNotificationService aAlertNotificationService,
                               Handler aServiceHandler) {
        mGattClientService = aService;
        mAlertNotificationService = aAlertNotificationService;
        mServiceHandler = aServiceHandler;
    }

    /**
     * Creates the server.
     *
     * @param aService connection service
     * @param aServiceHandler handler of the service thread
     * @return the server, or null when the watch has no alert notification service
     */
    public static IncomingCallServer create(GattClientService aService, Handler aServiceHandler) {
        final RemoteCasioAlertNotificationService service = aService.getCasioAlertNotificationService();
        if (service == null) {
            return null;
        }
        return new IncomingCallServer(aService, service, aServiceHandler);
    }

    @Override
    public void onFinishedConfiguration(GattClientService.ConnectType aConnectType) {
        if (mPhoneStateReceiver != null) {
            return;
        }
        mPhoneStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onPhoneStateChanged(intent);
            }
        };
        // A system broadcast, so the receiver is exported; it runs on the service handler.
        ContextCompat.registerReceiver(mGattClientService, mPhoneStateReceiver,
                new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED), null, mServiceHandler,
                ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    public void close() {
        mServiceHandler.removeCallbacks(mAlertWithoutNumberTask);
        if (mPhoneStateReceiver != null) {
            mGattClientService.unregisterReceiver(mPhoneStateReceiver);
            mPhoneStateReceiver = null;
        }
    }

    private void onPhoneStateChanged(Intent aIntent) {
        final String state = aIntent.getStringExtra(TelephonyManager.EXTRA_STATE);
        Log.d(Log.Tag.OTHER, "IncomingCallServer onPhoneStateChanged() state=" + state);

        if (!TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            // Answered or ended: the next ring is a new call.
            mServiceHandler.removeCallbacks(mAlertWithoutNumberTask);
            mIsAlerted = false;
            return;
        }
        if (mIsAlerted) {
            return;
        }

        final String number = aIntent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        if (!TextUtils.isEmpty(number)) {
            mServiceHandler.removeCallbacks(mAlertWithoutNumberTask);
            notifyIncomingCall(number);
        } else if (ContextCompat.checkSelfPermission(mGattClientService, Manifest.permission.READ_CALL_LOG)
                == PackageManager.PERMISSION_GRANTED) {
            mServiceHandler.removeCallbacks(mAlertWithoutNumberTask);
            mServiceHandler.postDelayed(mAlertWithoutNumberTask, WAIT_FOR_NUMBER_TIME);
        } else {
            notifyIncomingCall(null);
        }
    }

    /**
     * Sends the ring to the watch once.
     *
     * @param aPhoneNumber caller's number, or null if unknown
     */
    private void notifyIncomingCall(String aPhoneNumber) {
        if (mIsAlerted) {
            return;
        }
        mIsAlerted = true;

        if (!GshockplusPrefs.isEnabledIncomingCallAlertNotification(mGattClientService)) {
            return;
        }

        String who = "";
        if (aPhoneNumber != null) {
            // 連絡帳から電話番号の一致する情報を取得。なければ番号のまま
            final long contactId = GshockplusUtil.getContactIdFromPhoneNumber(mGattClientService, aPhoneNumber);
            who = (contactId < 0) ? null : GshockplusUtil.getDisplayStringFromContactId(
                    mGattClientService, contactId, 18, mGattClientService.getConnectionDeviceType());
            if (who == null) {
                who = aPhoneNumber;
            }
        }
        Log.d(Log.Tag.OTHER, "IncomingCallServer notifyIncomingCall() who=" + who);

        mAlertNotificationService.writeNewAlert(CATEGORY_ID_INCOMING_CALL, (byte) 1, who);
    }
}
