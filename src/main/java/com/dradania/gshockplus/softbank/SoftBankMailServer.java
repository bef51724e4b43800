/*
 * Watches a carrier mail app's content provider and forwards the sender of each new inbox email to
 * the connected watch as a new alert. onFinishedConfiguration checks the installed app's version
 * code and, if it is high enough, registers a ContentObserver. Each change callback reads the
 * newest message and keeps it only if it is an inbox email newer than the timestamp stored in
 * preferences. It then looks up that message's From address, applies the user's alert and
 * contact-filter settings, and writes a display string to the alert notification service. close
 * unregisters the observer and disables the server.
 */
package com.dradania.gshockplus.softbank;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioAlertNotificationService;
import com.dradania.gshockplus.ble.common.IGshockplusServer;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

/**
 * SoftBankのデコメール受信をデバイスに通知するためのクラス
 * 対応バージョンはver 1401104 以上。
 */
public class SoftBankMailServer implements IGshockplusServer {

    private static final String SOFTBANK_MAIL_APP_PACKAGE_NAME = "jp.softbank.mb.mail";

    /**
     * Minimum version code of the mail app; if the installed app reports less, the server stays
     * disabled and no observer is registered.
     */
    private static final int SOFTBANK_MAI_SUPPORTED_VERSION = 1401104;

    /* キャリアメール アプリのデータ変更を監視するURI。 */
    private static final Uri OBSERVER_URI = Uri.parse("content://decoremail/message");

    private final GattClientService mGattClientService;
    /**
     * Set only by the version check and cleared by close; registerContentObserver does nothing
     * while it is false.
     */
    private volatile boolean mIsEnabled = false;

    /**
     * Null whenever no observer is registered, so unregisterContentObserver can run more than once
     * without error.
     */
    private ContentObserver mContentObserver = null;

    public SoftBankMailServer(GattClientService aService) {
        this.mGattClientService = aService;

    }

    @Override
    public void onFinishedConfiguration(GattClientService.ConnectType aConnectType) {
        this.mIsEnabled = GshockplusUtil.getApplicationVersionCode(this.mGattClientService, SOFTBANK_MAIL_APP_PACKAGE_NAME) >= SOFTBANK_MAI_SUPPORTED_VERSION;
        // Must follow the version check, because registration is skipped while mIsEnabled is
        // false.
        this.registerContentObserver();
    }

    @Override
    public void close() {
        this.unregisterContentObserver();

        this.mIsEnabled = false;
    }

    public boolean isEnabled() {
        return this.mIsEnabled;
    }

    private void registerContentObserver() {
        if (!this.mIsEnabled){
            return;
        }
        // A Handler built with no arguments uses the calling thread's Looper, so onChange runs on
        // that thread.
        this.mContentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean aSelfChange, Uri aUri) {
                Log.d(Log.Tag.OTHER, "onSoftBankContentChanged() aUri=" + aUri);
                long message_ref_id = SoftBankMailServer.this.getMessageRefId();
                Log.d(Log.Tag.OTHER, "onSoftBankContentChanged() message ref_id=" + message_ref_id);
                // A negative id means the newest row was rejected or the query failed, so nothing
                // is sent.
                if(message_ref_id >= 0) {
                    String address_or_phone_number = SoftBankMailServer.this.getAddressOrPhoneNumber(message_ref_id);
                    SoftBankMailServer.this.onNewMailReceive(address_or_phone_number);
                }
            }
        };
        // With notifyForDescendants false, only changes reported for this exact URI trigger
        // onChange, not changes under deeper paths.
        this.mGattClientService.getContentResolver().registerContentObserver(OBSERVER_URI, false, this.mContentObserver);
    }

    private void unregisterContentObserver() {
        if (this.mContentObserver != null) {
            this.mGattClientService.getContentResolver().unregisterContentObserver(this.mContentObserver);
            this.mContentObserver = null;
        }
    }

    /**
     * キャリアメール アプリの受信メール一覧からメールIDを取得する。
     *
     * @return メールIDを返却する。取得できない場合は負数を返却する。 */
    protected long getMessageRefId() {
        // Stays -1 when there is no row, the row is rejected, or any exception is thrown,
        // including a null cursor failing at moveToFirst.
        long aRet = -1;
        Cursor aMessageCursor = null;
        try {
            // LIMIT 1 is appended to the sort order so the cursor holds only the row with the
            // newest timestamp.
            aMessageCursor = this.mGattClientService.getContentResolver().query(MessageTable.CONTENT_URI, null, null, null, MessageTable.TIME_STAMP + " DESC LIMIT 1");
            if (aMessageCursor.moveToFirst()) {
                int aOrderIdColumnIndex = aMessageCursor.getColumnIndexOrThrow(MessageTable.ID);
                int aOrderTypeColumnIndex = aMessageCursor.getColumnIndexOrThrow(MessageTable.MSG_TYPE);
                int aOrderFolderIdColumnIndex = aMessageCursor.getColumnIndexOrThrow(MessageTable.FOLDER_ID);
                // Unlike the other columns this one is optional; getColumnIndex returns -1 when it
                // is absent, which selects the FOLDER_ID check below.
                int aOrderFolderTypeColumnIndex = aMessageCursor.getColumnIndex(MessageTable.FOLDER_TYPE);
                int aOrderTimeStampColumnIndex = aMessageCursor.getColumnIndexOrThrow(MessageTable.TIME_STAMP);

                int aMsgType = aMessageCursor.getInt(aOrderTypeColumnIndex);
                boolean aFolderTypeFlag = false;
                if (aOrderFolderTypeColumnIndex < 0) {
                    // FOLDER_TYPE列が無い場合はFOLDER_IDで受信箱か判定する
                    aFolderTypeFlag = aMessageCursor.getInt(aOrderFolderIdColumnIndex) == MessageTable.FOLDER_ID_INBOX;
                } else {
                    aFolderTypeFlag = aMessageCursor.getInt(aOrderFolderTypeColumnIndex) == MessageTable.FOLDER_TYPE_INBOX;
                }
                long aTime = aMessageCursor.getLong(aOrderTimeStampColumnIndex);
                // Works as a high-water mark. If the stored value is 1000 and the row's timestamp
                // is 1500, the row is accepted and 1500 is stored. A second notification for the
                // same row compares 1500 < 1500, which is false, so the row is not reported twice.
                long aDate = GshockplusPrefs.getSoftBankMailNewestDate(this.mGattClientService);
                if ((aMsgType == MessageTable.MSG_TYPE_EMAIL) && aFolderTypeFlag && (aDate < aTime)) {
                    aRet = aMessageCursor.getLong(aOrderIdColumnIndex);

                    // The mark only moves forward when a row is accepted, so a newer non-email or
                    // non-inbox row does not move it.
                    GshockplusPrefs.setSoftBankMailNewestDate(this.mGattClientService, aTime);
                }
            }
        } catch (Exception e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (aMessageCursor != null) {
                aMessageCursor.close();
            }
        }
        return aRet;
    }

    /**
     * メールの差出人アドレスを取得する。
     *
     * @param aMessageId
     *         メールのID
     *
     * @return 差出人のメールアドレスまたは電話番号を返却する。取得できない場合はnullを返却する。 */
    private String getAddressOrPhoneNumber(long aMessageId) {
        // Appends the id as a path segment; for example, id 42 gives .../address/message/42.
        Uri aAddress = AddressTable.createAddressUri(aMessageId);
        String[] aSelectItem = {AddressTable.ADDRESS, AddressTable.ADDRESS_TYPE};

        String aFromAddress = null;

        Cursor aCursor = null;
        try {
            aCursor = this.mGattClientService.getContentResolver().query(aAddress, aSelectItem, null, null, null);
            int aOrderAddressColumnIndex = aCursor.getColumnIndex(AddressTable.ADDRESS);
            int aOrderAddressTypeColumnIndex = aCursor.getColumnIndex(AddressTable.ADDRESS_TYPE);
            // The first row whose type is From wins; if no such row exists, the result stays null.
            while (aCursor.moveToNext()) {
                int aAddressType = aCursor.getInt(aOrderAddressTypeColumnIndex);
                if (aAddressType == AddressTable.ADDRESS_TYPE_FROM) {
                    aFromAddress = aCursor.getString(aOrderAddressColumnIndex);
                    break;
                }
            }
        } catch (Exception e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (aCursor != null) {
                aCursor.close();
            }
        }

        return aFromAddress;
    }

    private void onNewMailReceive(String aAddress) {
        // The general mail alert setting and this source's own setting must both be enabled.
        if (!GshockplusPrefs.isEnabledIncomingMailAlertNotification(this.mGattClientService) ||
                !GshockplusPrefs.isEnabledSoftBankMailAlertNotification(this.mGattClientService)) {
            Log.d(Log.Tag.OTHER, "SoftBankMailServer settings is disable.");
            return;
        }

        // Null comes from a missing From row or a failed address query.
        if (aAddress == null) {
            return;
        }

        // The presence of '@' selects an email contact lookup; otherwise the text is looked up as
        // a phone number.
        boolean aIsAddress = isAddress(aAddress);
        long aContactId = -1;
        if (aIsAddress) {
            aContactId = GshockplusUtil.getContactIdFromAddress(this.mGattClientService, aAddress);
        } else {
            aContactId = GshockplusUtil.getContactIdFromPhoneNumber(this.mGattClientService, aAddress);
        }
        // A negative id means no matching contact. The mail is dropped only when contact filtering
        // is on; otherwise the code continues with -1.
        if (aContactId < 0 && GshockplusPrefs.isEnabledMailFilteringContacts(this.mGattClientService)) {
            Log.d(Log.Tag.OTHER, "This address is not registered contacts.");
            return;
        }

        GshockplusUtil.DeviceType aType = this.mGattClientService.getConnectionDeviceType();
        String aDisplayString = GshockplusUtil.getDisplayStringFromContactId(this.mGattClientService, aContactId, 18, aType);
        // If the contact gives no display string, the raw address or number is sent instead.
        if (aDisplayString == null) {
            aDisplayString = aAddress;
        }
        this.notifyNewMailToGshock(aDisplayString);
    }

    /**
     * aStrが、アドレスか否か判断する。
     */
    private static boolean isAddress(String aStr) {
        // For example, "a@b" returns true and "0123" returns false.
        if (aStr.contains("@")) {
            return true;
        }
        return false;
    }

    private void notifyNewMailToGshock(String aText) {
        RemoteCasioAlertNotificationService aService = this.mGattClientService.getCasioAlertNotificationService();
        // If the alert service is not available, the notification is dropped without any message.
        if (aService != null) {
            aService.writeNewAlert((byte) 1, (byte) 1, aText);
        }
    }

    /**
     * Column names and values for the app's message list, which is queried at a different URI from
     * the one being observed.
     */
    private static final class MessageTable {

        private static final Uri CONTENT_URI = Uri.parse("content://decoremail/extapp/message");

        private static final String ID = "ref_id";

        private static final String MSG_TYPE = "ref_msgType";

        private static final int MSG_TYPE_EMAIL = 1;

        private static final String FOLDER_ID = "ref_folderId";

        /**
         * Used only when the FOLDER_TYPE column is missing from the cursor.
         */
        private static final int FOLDER_ID_INBOX = -1;

        private static final String FOLDER_TYPE = "ref_folderType";

        private static final int FOLDER_TYPE_INBOX = 1;

        private static final String TIME_STAMP = "ref_timeStamp";

    }

    /**
     * Sender and recipient rows for one message, addressed by appending the message id to
     * CONTENT_URI.
     */
    private static final class AddressTable {

        private static final Uri CONTENT_URI = Uri.parse("content://decoremail/extapp/address/message/");

        private static final String ADDRESS = "ref_address";

        private static final String ADDRESS_TYPE = "ref_addressType";

        /**
         * The address type value that marks the sender row, as opposed to recipient rows.
         */
        private static final int ADDRESS_TYPE_FROM = 0;

        private static Uri createAddressUri(long aMessageId) {
            return Uri.withAppendedPath(CONTENT_URI, String.valueOf(aMessageId));
        }

    }

}
