/*
 * Re-pairing help hub with three routes: watch-side clearing, the system Bluetooth settings, and
 * app-side clearing. An optional flag retitles the screen for a delete-registration flow. An
 * optional BluetoothDevice extra lets the watch route pass a device type and the app route pass
 * the device itself.
 */
package com.dradania.gshockplus.activity;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.util.GshockplusUtil;

/**
 * Displays re-pairing procedure.
 *
 */
public class HelpRepairingActivity extends GshockplusActivityBase {
    /**
     * Boolean intent flag. When true, onCreate swaps the title, caption and description to the
     * delete-registration strings. It defaults to false when missing.
     */
    public static final String EXTRA_START_FROM_DELETE_PAIRING = "extra_start_from_delete_pairing";
    /**
     * Parcelable BluetoothDevice key. It is read here and also reused as the key on the intent
     * forwarded to HelpClearAppPairingActivity.
     */
    public static final String EXTRA_BLUETOOTH_DEVICE = "extra_bluetooth_device";

    /**
     * Constructor.
     */
    public HelpRepairingActivity() {
        super(ScreenType.HELP_REPAIRING, ActivityType.KEEP);
    }

    /**
     * Initializes the state when this Activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help_repairing);

        // The title and caption are changed before the buttons are wired. The buttons behave the
        // same in both modes.
        if (getIntent().getBooleanExtra(EXTRA_START_FROM_DELETE_PAIRING, false)) {
            setTitle(R.string.delete_registration);
            ((TextView) findViewById(R.id.text_help_repairing_caption)).setText(R.string.delete_registration);
            ((TextView) findViewById(R.id.text_repairing_desc)).setText(R.string.clear_pairing_three_places);
        }

        findViewById(R.id.button_help_clear_watch_pairing).setOnClickListener(mOnClickListener);
        findViewById(R.id.button_help_clear_phone_pairing).setOnClickListener(mOnClickListener);
        findViewById(R.id.button_help_app_pairing).setOnClickListener(mOnClickListener);
    }

    /**
     * Listener for clear pairing button click.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_help_clear_watch_pairing:
                    startHelpClearWatchPairingActivity();
                    break;
                case R.id.button_help_clear_phone_pairing:
                    // Opens the platform Bluetooth settings screen, where the phone-side pairing
                    // is removed.
                    startActivityUnMultiple(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                    break;
                case R.id.button_help_app_pairing:
                    startHelpClearAppPairingActivity();
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Start activity for clear watch pairing.
     */
    private void startHelpClearWatchPairingActivity() {
        // May be null when the launcher passed no device, as HelpTopActivity does.
        BluetoothDevice device = getIntent().getParcelableExtra(EXTRA_BLUETOOTH_DEVICE);

        GattClientService gattClientService = getGattClientService();
        // Without a GattClientService the method returns and no screen opens, so the button has no
        // visible effect.
        if (gattClientService == null) {
            return;
        }

        Intent intent = new Intent(HelpRepairingActivity.this, HelpClearWatchPairingActivity.class);

        // The device type is attached only when both the device and its WatchInfo exist. Otherwise
        // HelpClearWatchPairingActivity gets no extra and shows every model section.
        if (device != null) {
            WatchInfo watchInfo = gattClientService.getWatchInfo(device);
            if (watchInfo != null) {
                intent.putExtra(HelpClearWatchPairingActivity.EXTRA_DEVICE_TYPE,
                        GshockplusUtil.DeviceType.getDeviceType(watchInfo.getDeviceName()));
            }
        }

        startActivityUnMultiple(intent);
    }

    /**
     * Start activity for clear application pairing.
     */
    private void startHelpClearAppPairingActivity() {
        BluetoothDevice device = getIntent().getParcelableExtra(EXTRA_BLUETOOTH_DEVICE);

        Intent intent = new Intent(HelpRepairingActivity.this, HelpClearAppPairingActivity.class);
        // The device is forwarded even when it is null, so the receiving activity must handle a
        // missing device.
        intent.putExtra(EXTRA_BLUETOOTH_DEVICE, device);
        startActivityUnMultiple(intent);
    }
}
