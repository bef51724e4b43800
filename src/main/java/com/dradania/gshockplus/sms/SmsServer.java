/*
 * Watches for incoming SMS and sends the sender's contact name or number to the connected device
 * as a new alert. After configuration it starts two detectors, a broadcast receiver for
 * SMS_RECEIVED and a content observer on the SMS/MMS provider, and both feed notifySmsNewAlert.
 * The first detector to report a message is kept in mUseClass for the life of this object, and the
 * other is unregistered so one message is not alerted twice. notifySmsNewAlert then applies the
 * notification preferences and the contact filter before writing through the Casio alert
 * notification service.
 */
package com.dradania.gshockplus.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;

import androidx.core.content.ContextCompat;

import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioAlertNotificationService;
import com.dradania.gshockplus.ble.common.IGshockplusServer;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

public class SmsServer implements IGshockplusServer {

    private static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
    /**
     * Observed together with its descendants, so changes under any SMS or MMS path trigger
     * onChange; the query then reads only the SMS inbox.
     */
    private static final Uri SMS_OBSERVER_URI = Uri.parse("content://mms-sms");
    private static final Uri SMS_CONTENT_URI = Uri.parse("content://sms/inbox");

    /**
     * Records which detector made the first report; it stays UNKNOWN until then.
     */
    private enum UseClass{
        UNKNOWN,
        BROADCAST_RECEIVER,
        CONTENT_OBSERVER
    }

    private final static class SmsColumns {
        private static final String ADDRESS = "address";
        private static final String DATE    = "date";
        private static final String READ =  "read";
    }

    private final GattClientService mGattClientService;
    private UseClass mUseClass = UseClass.UNKNOWN;
    private BroadcastReceiver mBroadcastReceiver = null;
    private ContentObserver mContentObserver = null;

    public SmsServer(GattClientService aService){
        mGattClientService = aService;
    }

    /**
     * Both detectors start together; notifySmsNewAlert later drops one of them.
     */
    public void onFinishedConfiguration(GattClientService.ConnectType aConnectType) {
        registerReceiver();
        registerContentObserver();
    }

    /**
     * Each unregister checks for null, so close() still works after notifySmsNewAlert has already
     * removed one detector.
     */
    public void close() {
        unregisterReceiver();
        unregisterContentObserver();
    }

    private void registerReceiver(){
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (SMS_RECEIVED_ACTION.equals(intent.getAction())) {
                    Bundle bundle = intent.getExtras();
                    SmsMessage msg;

                    if (null != bundle) {
                        // Object[]型のデータを受け取る
                        Object[] smsExtra = (Object[]) bundle.get("pdus");
                        // A multi-part message arrives as several PDUs, and the address of the one
                        // with the latest timestamp is used. A PDU whose timestamp is not above 0
                        // is never chosen, so if all are like that, remoteNumber stays null and
                        // nothing is sent.
                        long lastDate = 0;
                        String remoteNumber = null;

                        // SMSのデータを取得
                        for (Object o : smsExtra) {
                            msg = SmsMessage.createFromPdu((byte[]) o);
                            if(lastDate < msg.getTimestampMillis()) {
                                remoteNumber = msg.getOriginatingAddress();
                                lastDate = msg.getTimestampMillis();
                            }
                        }
                        Log.d(Log.Tag.OTHER, "onReceive() SMS_RECEIVED from=" + remoteNumber);
                        if(null != remoteNumber){
                            notifySmsNewAlert(remoteNumber, UseClass.BROADCAST_RECEIVER);
                        }
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter(android.provider.Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // Exported, but only broadcasters holding the BROADCAST_SMS permission are delivered to
        // this receiver.
        ContextCompat.registerReceiver(mGattClientService, mBroadcastReceiver, filter,
                android.Manifest.permission.BROADCAST_SMS, null, ContextCompat.RECEIVER_EXPORTED);
    }

    private void unregisterReceiver(){
        if(null != mBroadcastReceiver) {
            mGattClientService.unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }

    private void registerContentObserver(){
        // The no-argument Handler binds to the current thread's looper, so onChange runs on the
        // thread that registered the observer.
        mContentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange, Uri aUri) {
                Log.d(Log.Tag.OTHER, "onSmsContentChanged() aUri=" + aUri);

                // Only the newest unread inbox row is read; sorting by date descending puts it
                // first.
                String[] projection = { SmsColumns.ADDRESS, SmsColumns.DATE };
                String remoteNumber = null;
                long receivedDate = 0;
                Cursor cursor = null;
                try{
                    cursor = mGattClientService.getContentResolver().query(
                        SMS_CONTENT_URI,
                        projection,
                        SmsColumns.READ + " = 0",
                        null,
                        SmsColumns.DATE + " desc"
                     );
                    if(cursor.moveToFirst()) {
                        int indexAddress = cursor.getColumnIndexOrThrow(SmsColumns.ADDRESS);
                        int indexDate = cursor.getColumnIndexOrThrow(SmsColumns.DATE);
                        remoteNumber = cursor.getString(indexAddress);
                        receivedDate = cursor.getLong(indexDate);
                    }
                } finally {
                    if(null != cursor){
                        cursor.close();
                    }
                }

                // The row is accepted only if its date is not later than the device clock and is
                // strictly newer than the stored newest date. Example: with 1000 stored, a row
                // dated 1500 raises an alert and stores 1500; a second onChange for the same row
                // sees 1500 > 1500 as false and is skipped.
                if(null != remoteNumber
                   && receivedDate <= TimeCorrectInfo.getDeviceCurrentTimeMillis()
                   && receivedDate > GshockplusPrefs.getSmsNewestDate(mGattClientService)
                ){
                    // Stored before notifying, so later change events for the same message are
                    // filtered even if the preferences then drop the alert.
                    GshockplusPrefs.setSmsNewestDate(mGattClientService, receivedDate);

                    notifySmsNewAlert(remoteNumber, UseClass.CONTENT_OBSERVER);
                }
            }
        };
        mGattClientService.getContentResolver().registerContentObserver(SMS_OBSERVER_URI, true, mContentObserver);
    }

    private void unregisterContentObserver(){
        if(null != mContentObserver) {
            mGattClientService.getContentResolver().unregisterContentObserver(mContentObserver);
            mContentObserver = null;
        }
    }

    private void notifySmsNewAlert(String aPhoneNumber, UseClass aUseClass){
        // The first report fixes the detector even when alerts are disabled, because this choice
        // comes before the preference checks.
        if(mUseClass == UseClass.UNKNOWN){
            mUseClass = aUseClass;
            if(aUseClass == UseClass.BROADCAST_RECEIVER){
                unregisterContentObserver();
            }else if(aUseClass == UseClass.CONTENT_OBSERVER){
                unregisterReceiver();
            }
        }

        // Reports from the losing detector are ignored, and both the mail alert and the SMS alert
        // preferences must be on.
        if(   mUseClass != aUseClass
           || !GshockplusPrefs.isEnabledIncomingMailAlertNotification(mGattClientService)
           || !GshockplusPrefs.isEnabledSmsAlertNotification(mGattClientService)
        ){
            return;
        }

        // 連絡帳から電話番号の一致する情報を取得
        long contactId = GshockplusUtil.getContactIdFromPhoneNumber(mGattClientService, aPhoneNumber);

        // 通知対象の連絡先以外はアラートを発信しない
        if(contactId < 0 && GshockplusPrefs.isEnabledMailFilteringContacts(mGattClientService)){
            return;
        }

        // A negative id means no contact matched, so the raw number is shown; otherwise the
        // contact's display string, built for the connected device type, is used.
        String who = (contactId<0) ? aPhoneNumber :
                     GshockplusUtil.getDisplayStringFromContactId(
                             mGattClientService,
                             contactId,
                             18,
                             mGattClientService.getConnectionDeviceType()
                     );
        // Falls back to the number when no display string could be built for the contact.
        if(null == who){
            who = aPhoneNumber;
        }

        // When the connected device exposes no Casio alert notification service, the message is
        // dropped without an alert.
        RemoteCasioAlertNotificationService service = mGattClientService.getCasioAlertNotificationService();
        if(null != service){
            service.writeNewAlert(
                    (byte) 5,
                    (byte) 1,
                    who
            );
        }
    }
}
