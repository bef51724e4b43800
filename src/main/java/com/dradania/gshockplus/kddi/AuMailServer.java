/*
 * Forwards new-mail intents to the connected watch as a mail alert. onFinishedConfiguration turns
 * the server on only when the installed mail app's version code is high enough, and close turns it
 * off. onNewMailReceive checks that flag and the user's preferences, and can require the sender to
 * be a contact. It then picks a display string through a chain of fallbacks and writes it through
 * the alert notification service.
 */
package com.dradania.gshockplus.kddi;

import android.content.Intent;
import android.text.TextUtils;

import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioAlertNotificationService;
import com.dradania.gshockplus.ble.common.IGshockplusServer;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

public class AuMailServer implements IGshockplusServer {
    private static final String AU_MAIL_APP_PACKAGE_NAME = "com.kddi.android.email";
    private static final int AU_MAI_SUPPORTED_VERSION = 901;
    private static final String DEFAULT_MAIL_INFORMATION = "Mail";

    private final GattClientService mGattClientService;
    /**
     * Volatile so that a value set by onFinishedConfiguration or close is seen by whichever thread
     * calls onNewMailReceive.
     */
    private volatile boolean mIsEnabled = false;

    public AuMailServer(GattClientService gattClientService) {
        mGattClientService = gattClientService;
    }

    @Override
    public void onFinishedConfiguration(GattClientService.ConnectType connectType) {
        int versionCode = GshockplusUtil.getApplicationVersionCode(mGattClientService
                , AU_MAIL_APP_PACKAGE_NAME);
        // A missing app has to report a version code below 901 to keep the server off; any code of
        // 901 or more turns it on.
        mIsEnabled = (versionCode >= AU_MAI_SUPPORTED_VERSION);
    }

    @Override
    public void close() {
        mIsEnabled = false;
    }

    public boolean isEnabled() {
        return mIsEnabled;
    }

    public void onNewMailReceive(Intent intent) {
        if (!mIsEnabled) {
            Log.d(Log.Tag.USER, "AuMailServer is disabled.");
            return;
        }
        // Both the general incoming-mail alert setting and this mail app's own setting must be on.
        if (!GshockplusPrefs.isEnabledIncomingMailAlertNotification(mGattClientService)
                || !GshockplusPrefs.isEnabledAuMailAlertNotification(mGattClientService)) {
            Log.d(Log.Tag.OTHER, "AuMailReceiver settings is disable.");
            return;
        }

        String action = intent.getAction();
        String address = intent.getStringExtra(AuMailReceiver.EXTRA_ADDRESS);
        String name = intent.getStringExtra(AuMailReceiver.EXTRA_NAME);
        Log.d(Log.Tag.OTHER, "Receive intent. action=" + action
                + ", address=" + address
                + ", name=" + name);

        boolean isEnabledFilteringContacts = GshockplusPrefs.isEnabledMailFilteringContacts(mGattClientService);
        long contactsId = -1;
        // With contact filtering on, a sender not found in contacts (id below zero) gets no alert
        // at all. The id found here is reused below, so the lookup is not done twice.
        if (isEnabledFilteringContacts) {
            contactsId = GshockplusUtil.getContactIdFromAddress(mGattClientService, address);
            if (contactsId < 0) {
                Log.d(Log.Tag.OTHER, "This address is not registered contacts.");
                return;
            }
        }

        GshockplusUtil.DeviceType deviceType = mGattClientService.getConnectionDeviceType();
        String mailAlertInformation = null;

        // Use the sender name if it can be displayed without substitute characters
        if (!TextUtils.isEmpty(name)) {
            // The name is first converted for the connected device type, then scanned with a limit
            // of 18. Any substitute character found drops the name so that a contact name or the
            // address is tried instead.
            mailAlertInformation = GshockplusUtil.convertToDisplayString(name, deviceType);
            int unsupportedIndex = GshockplusUtil.getIndexOfSubstituteChar(mailAlertInformation, 18);
            if (unsupportedIndex >= 0) {
                mailAlertInformation = null;
            }
        }

        // In contacts, search mail address
        if (mailAlertInformation == null) {
            long id = contactsId;
            // When filtering is off no lookup has run yet, so the id is resolved here. When
            // filtering is on, the id was already checked to be valid.
            if (!isEnabledFilteringContacts) {
                id = GshockplusUtil.getContactIdFromAddress(mGattClientService, address);
            }
            mailAlertInformation = GshockplusUtil.getDisplayStringFromContactIdUnSubstitute(mGattClientService, id, 18, deviceType);
        }

        // Nothing, display the address or the default string.
        if (mailAlertInformation == null) {
            // Fallback order, as an example: a name "Taro" that displays cleanly is used. A null
            // name with a known contact gives the contact's display string. Otherwise the raw
            // address is used, and "Mail" only when the address is also empty.
            if (TextUtils.isEmpty(address)) {
                mailAlertInformation = DEFAULT_MAIL_INFORMATION;
            } else {
                mailAlertInformation = address;
            }
        }

        notifyNewMailToGshock(mailAlertInformation);

    }

    private void notifyNewMailToGshock(String mailAlertInformartion) {
        // No alert is written if the alert notification service is not available on the current
        // connection.
        RemoteCasioAlertNotificationService alertNotification = mGattClientService.getCasioAlertNotificationService();
        if (alertNotification != null ) {
            alertNotification.writeNewAlert((byte) 1, (byte) 1, mailAlertInformartion);
        }
    }

}
