/*
 * Lets the user pick a watch model from a number picker and open the connection guidance for it,
 * and also opens that guidance on its own when a known watch starts connecting while this screen
 * is in front. Picker labels come from a string-array resource and are mapped one-to-one onto
 * DeviceType values, so the picker value doubles as an index into that array. The Next row is
 * enabled only while the selected label maps to a non-null DeviceType. The guidance screen's
 * result sends the user back to TopActivity, and onStart queries two content-provider lists of
 * paired watches to decide whether to show a GBA-400 notice dialog.
 */
package com.dradania.gshockplus.activity;

import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.GattClientService.ConnectionState;
import com.dradania.gshockplus.ble.common.IOnConnectionStateChangeListener;
import com.dradania.gshockplus.util.GshockplusContentProvider;
import com.dradania.gshockplus.util.GshockplusUtil.DeviceType;
import com.dradania.gshockplus.util.Log;

/**
 * 「GSHOCKplusを使う」－「ガイダンスで設定」
 */
public class GuidanceSelectModelActivity extends GshockplusActivityBase {
    // GuidanceConnectionActivity の result から
    private static final int REQUEST_CODE_GUIDANCE_CONNECTION = 1;

    /**
     * A label is chosen as the initial selection when this string contains its trimmed text, so "
     * GBA-400 " matches.
     */
    private static final String DEFAULT_MODEL_TYPE = "GBA-400";

    private NumberPicker mModelPicker;
    /**
     * Parallel to the picker's displayed labels, indexed by picker value; a null slot means the
     * label has no DeviceType, which keeps Next disabled.
     */
    private DeviceType[] mModelTypes;

    public GuidanceSelectModelActivity() {
        super(ScreenType.GUIDANCE_SELECT_MODEL, ActivityType.KEEP);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_guidance_select_model);

        mModelPicker = (NumberPicker) findViewById(R.id.numberpicker_models);
        updatePickerView(mModelPicker);

        final String[] models = getResources().getStringArray(R.array.guide_models);
        mModelTypes = new DeviceType[models.length];
        // Stays 0 when no label matches the default model; if several match, the last matching
        // index wins because the loop keeps overwriting it.
        int defaultView = 0;
        for (int i = 0; i < models.length; i++) {
            final String deviceName = models[i].trim();
            if (DEFAULT_MODEL_TYPE.contains(deviceName)) {
                defaultView = i;
            }
            mModelTypes[i] = DeviceType.getDeviceType(deviceName);
        }
        // The minimum stays at its default of 0, so values run from 0 to length-1 and index both
        // models and mModelTypes directly.
        mModelPicker.setMaxValue(models.length - 1);
        mModelPicker.setDisplayedValues(models);
        mModelPicker.setValue(defaultView);
        mModelPicker.setOnValueChangedListener(mOnValueChangeListener);

        final ViewGroup layoutNext = (ViewGroup) findViewById(R.id.layout_next);
        // Sets the Next state for the initial selection; from here on mOnValueChangeListener keeps
        // it in step with the picker.
        setDeepEnabled(layoutNext, mModelTypes[defaultView] != null);
        layoutNext.setOnClickListener(mOnClickListener);

        requestPermissions();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Shown on every start while a GBA-400 appears in the other app's paired list but not in
        // the GBA-400 Plus list.
        if (isGBA400RegisterdInGSHOCKPlus() && !isGBA400RegisterdInGBA400Plus()) {
            showDialog(R.string.gba400_1, false, 0);
        }
    }

    @Override
    protected void onServiceConnected(final GattClientService service) {
        // Paired with the removal in onServiceDisconnected so connection callbacks stop once the
        // service goes away.
        service.addOnConnectionStateChangeListener(mOnConnectionStateChangeListener);
    }

    @Override
    protected void onServiceDisconnected(final GattClientService service) {
        service.removeOnConnectionStateChangeListener(mOnConnectionStateChangeListener);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case REQUEST_CODE_GUIDANCE_CONNECTION:
            // Only these two result codes act; any other result, such as a plain back from the
            // guidance screen, leaves this screen open.
            switch (resultCode) {
            case GuidanceConnectionActivity.RESULT_START:
                // RESULT_START navigates forward with a right-to-left slide, while
                // RESULT_DISCONNECTED and the Up button go back with the reverse slide.
                startTopActivity(true);
                break;
            case GuidanceConnectionActivity.RESULT_DISCONNECTED:
                startTopActivity(false);
                break;
            }
            break;
        }

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            startTopActivity(false);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Finishes this screen, then brings TopActivity forward with CLEAR_TOP so any screens above an
     * existing TopActivity are dropped; rightAnim only chooses the slide direction applied after
     * the launch.
     */
    private void startTopActivity(final boolean rightAnim) {
        Log.d(Log.Tag.USER, "startTopActivity rightAnim=" + rightAnim);
        finish();
        final Intent intent = new Intent(this, TopActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityUnMultiple(intent);
        if (rightAnim) {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    /**
     * The extras are read by GuidanceConnectionActivity under these literal keys;
     * useCurrentConnection is true when triggered by an incoming connection and false from the
     * Next row.
     */
    private void startGuidanceConnectonActivity(final DeviceType deviceType, final boolean useCurrentConnection) {
        Log.d(Log.Tag.USER, "startGuidanceConnectonActivity");
        final Intent intent = new Intent(this, GuidanceConnectionActivity.class);
        intent.putExtra("KEY_DEVICE_TYPE", deviceType);
        intent.putExtra("KEY_USE_CURRENT_CONNECTION", useCurrentConnection);
        startActivityForResultUnMultiple(intent, REQUEST_CODE_GUIDANCE_CONNECTION);
    }

    private final IOnConnectionStateChangeListener mOnConnectionStateChangeListener = new IOnConnectionStateChangeListener() {
        @Override
        public void onBluetoothStateChange(final int state) {
            // Nothing to do.
        }

        @Override
        public void onConnectionStateChange(
                final BluetoothDevice device, final int type, final ConnectionState connectionState, final int pin) {
            // The callback can arrive off the main thread, so the check and the activity launch
            // are posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the CONNECTING state acts; every other state is ignored here.
                    if (connectionState == ConnectionState.CONNECTING) {
                        // Skipped while in the background so a connection does not launch guidance
                        // over another screen.
                        if (!isForeground()) {
                            return;
                        }
                        if (device != null) {
                            final WatchInfo watchInfo = getGattClientService().getWatchInfo(device);
                            // A device the service has no WatchInfo for is ignored, so no guidance
                            // opens for an unknown watch.
                            if (watchInfo == null) {
                                return;
                            }
                            final DeviceType deviceType = watchInfo.getDeviceType();
                            startGuidanceConnectonActivity(deviceType, true);
                        }
                    }
                }
            });
        }

        @Override
        public void onChangedAdvertiseState(final WatchInfo watchInfo) {
            // Nothing to do.
        }
    };

    private final NumberPicker.OnValueChangeListener mOnValueChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
            Log.d(Log.Tag.USER, "onValueChange val=" + newVal);
            // Re-evaluates Next for the newly selected index using the same null rule as onCreate.
            setDeepEnabled((ViewGroup) findViewById(R.id.layout_next), mModelTypes[newVal] != null);
        }
    };

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            switch (view.getId()) {
            case R.id.layout_next:
                final DeviceType deviceType = mModelTypes[mModelPicker.getValue()];
                // Guards the click even though Next is disabled for a null slot.
                if (deviceType != null) {
                    startGuidanceConnectonActivity(deviceType, false);
                }
                break;
            }
        }
    };

    private boolean isGBA400RegisterdInGSHOCKPlus() {
        final boolean registerd = isGBA400Registerd(GshockplusContentProvider.getOtherAppPairedWatchUri(this));
        Log.d(Log.Tag.OTHER, "isGBA400RegisterdInGSHOCKPlus=" + registerd);
        return registerd;
    }

    private boolean isGBA400RegisterdInGBA400Plus() {
        final boolean registerd = isGBA400Registerd(GshockplusContentProvider.getGBA400PlusPairedWatchUri(this));
        Log.d(Log.Tag.OTHER, "isGBA400RegisterdInGBA400Plus=" + registerd);
        return registerd;
    }

    /**
     * Walks every row of the provider result and returns true at the first device_name that maps
     * to GMIX_GBA_400; a null cursor, no match, or any exception during the query gives false. The
     * finally block closes the cursor on every path, including the early return.
     */
    private boolean isGBA400Registerd(final Uri uri) {
        final ContentResolver resolver = getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null) {
                final int columnName = cursor.getColumnIndex("device_name");
                cursor.getColumnIndex("auto_connect_time");
                while (cursor.moveToNext()) {
                    final String deviceName = cursor.getString(columnName);
                    final DeviceType deviceType = DeviceType.getDeviceType(deviceName);
                    if (DeviceType.GMIX_GBA_400.equals(deviceType)) {
                        return true;
                    }
                }
            }
        } catch (final Exception e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }
}
