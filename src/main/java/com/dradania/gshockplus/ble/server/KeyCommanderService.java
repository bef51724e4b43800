/*
 * Exposes a primary GATT service through which the watch writes button packets and reads this
 * app's name, and turns those presses into phone actions. A write to the key container is decoded
 * into a category and a button, checked against the connected device's watch info, and then either
 * handed to an external controller broadcast or mapped to a button function. That function becomes
 * media-key broadcasts, a music volume step or a speed measurement toggle posted to the handler.
 * requestRegisterService must run before close, since it creates the MusicReceiver that close
 * unregisters. The CCC descriptor value lives in a static field, so all instances share it.
 */
package com.dradania.gshockplus.ble.server;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;

import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.application.WatchInfo.ButtonFunction;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.common.BleConstants;
import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;
import com.dradania.gshockplus.receiver.MusicReceiver;
import com.dradania.gshockplus.speed.SpeedServer;
import com.dradania.gshockplus.util.GMix;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.GshockplusUtil.DeviceType;
import com.dradania.gshockplus.util.Log;

/*
 *  Gatt KeyCommanderService
 */
public class KeyCommanderService extends GattServiceBase {

    /* Cccd Value */
    private static byte[] sNameOfApplicationCccDescVal = new byte[]{0x00, 0x00};
    /* Receives music commands */
    private MusicReceiver mMusicReceiver = null;
    /* Key Commander Service Button Value */
    private static final int KEY_BUTTON_MASK = 0xf;
    /* Key Button Enumeration */
    private static final int OFFSET_KEY_ENUMERATION = 1;
    /* Key Configuration */
    private static final int OFFSET_KEY_PROFILES = 0;
    /* Key Profiles Categories Mask */
    public static final int KEY_PROFILES_CATEGORIES_MASK  = 0x3;
    /* Packet Category */
    private static final int PACKET_CATEGORY_EXTENDED_KEY_FUNCTION = 0;
    /* Name of the APP */
    private final String mMusicNameOfApplication;

    /**
     * Direction for changeVolume: PLUS adds one step to the music stream volume and MINUS removes
     * one.
     */
    private enum VolumeEvent{
        PLUS,
        MINUS
    }

    /**
     * Used as the Context for preferences, broadcasts and system services, and as the source of
     * the connected device and its watch info.
     */
    private final GattClientService mGattClientService;
    /**
     * Speed measurement start and stop are posted here rather than run on the GATT callback.
     */
    private final Handler mServiceHandler;

    /**
     * Resolves this app's own name from the configured string resource once. Button writes compare
     * it with the app-control preference to decide whether this app handles presses.
     */
    public KeyCommanderService(BluetoothGattServer gattServer, GattServerService gattServerService, Handler handler) {
        super(gattServer);
        mGattClientService = gattServerService.getGattClientService();
        mServiceHandler = handler;
        mMusicNameOfApplication = mGattClientService.getString(((GshockplusApplicationBase)mGattClientService.getApplication())
                .getConfig().mNameOfApplicationResId);
    }

    @Override
    void requestRegisterService() {
        BluetoothGattService service = new BluetoothGattService(
                GattUuid.KEY_COMMANDER_SERVICE.getUuid(),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        //Key Container - WriteNoResponse
        BluetoothGattCharacteristic keyContainerChar = new BluetoothGattCharacteristic(
                GattUuid.KEY_CONTAINER.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        // Starts empty because the watch only writes this characteristic and its content is never
        // read back.
        keyContainerChar.setValue(new byte[]{});
        //Name of Application - ReadOnly
        BluetoothGattCharacteristic nameOfApplicationChar = new BluetoothGattCharacteristic(
                GattUuid.NAME_OF_APPLICATION.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // Initial snapshot only; read requests rebuild the value from preferences each time.
        nameOfApplicationChar.setValue(createNameOfApplicationValue());
        BluetoothGattDescriptor nameOfApplicationCccd = new BluetoothGattDescriptor(
                (GattUuid.CCC.getUuid()),
                BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ);
        // Resets the shared static CCC value on every registration, so a value written during an
        // earlier registration is not reported afterwards.
        sNameOfApplicationCccDescVal = BleConstants.DEFAULT_CCC_VALUE;
        nameOfApplicationCccd.setValue(BleConstants.DEFAULT_CCC_VALUE);
        nameOfApplicationChar.addDescriptor(nameOfApplicationCccd);

        service.addCharacteristic(keyContainerChar);
        service.addCharacteristic(nameOfApplicationChar);
        addService(service);

        // The receiver is created only here, so close has a receiver to unregister only after this
        // has run.
        registerMusicReceiver();
    }

    @Override
    protected void close() {
        // Counterpart of registerMusicReceiver in requestRegisterService.
        unregisterMusicReceiver();
    }

    @Override
    boolean onCharacteristicReadRequest(GattUuid serviceUuid, GattUuid charUuid, BluetoothDevice device, int requestId) {
        byte[] value = null;
        if (serviceUuid == GattUuid.KEY_COMMANDER_SERVICE && charUuid == GattUuid.NAME_OF_APPLICATION) {
            // Rebuilt from preferences on each read so a renamed value is picked up, and the
            // client service is told the watch has read it.
            value = createNameOfApplicationValue();
            mGattClientService.onReadNameOfApplication();
        }

        if (value == null) {
            return false;
        }

        // The response always carries offset 0 and the whole value.
        sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, value);
        return true;
    }

    @Override
    boolean onCharacteristicWriteRequest(GattUuid serviceUuid, GattUuid charUuid, BluetoothDevice device,
                                      int requestId, boolean needResponse, int offset, byte[] value) {
        if (serviceUuid != GattUuid.KEY_COMMANDER_SERVICE || charUuid != GattUuid.KEY_CONTAINER) {
            return false;
        }

        // A packet needs at least two bytes: byte 0 holds the category and byte 1 the button. A
        // null or one-byte write is still reported as handled and, if asked, gets
        // GATT_INVALID_ATTRIBUTE_LENGTH.
        if (value == null || value.length <= OFFSET_KEY_ENUMERATION) {
            if (needResponse) {
                sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH, offset, value);
            }
            return true;
        }

        Log.d(Log.Tag.BLUETOOTH, "receive onCharacteristicWriteRequest - value[0] =" + value[0] + ", value[1] =" + value[1]);
        // packet category of push value in watch to smartphone
        int category = value[0] & KEY_PROFILES_CATEGORIES_MASK;
        if (category == PACKET_CATEGORY_EXTENDED_KEY_FUNCTION) {
            // Only the low nibble identifies the button, so value[1] = 0x23 gives button value 3.
            int buttonValue = (value[OFFSET_KEY_ENUMERATION] & KEY_BUTTON_MASK);
            WatchInfo.Button button = WatchInfo.Button
                    .getButtonFromKeyCommanderServiceButtonValue(buttonValue);
            if (button != null) {
                BluetoothDevice connectionDevice = mGattClientService.getConnectionDevice();
                if (connectionDevice != null) {
                    WatchInfo watchInfo = mGattClientService.getWatchInfo(connectionDevice);
                    if (watchInfo != null) {
                        DeviceType deviceType = watchInfo.getDeviceType();
                        if (deviceType != null) {
                            String appControlName = GshockplusPrefs.getAppControlName(mGattClientService);
                            // For this device type, when the app-control preference names an app
                            // other than this one, the press is forwarded only if that preference
                            // equals the literal checked below and is dropped otherwise. Every
                            // other device type, or this app being selected, runs the mapped
                            // function.
                            if (deviceType == DeviceType.GMIX_GBA_400 && !mMusicNameOfApplication.equals(appControlName)) {
                                // If the G'MIX app is selected, notify it of button information.
                                if ("G'MIX".equals(appControlName)) {
                                    GMix.sendGMixCtrlEventBroadcast(mGattClientService, connectionDevice, buttonValue);
                                }
                            } else {
                                execButtonFunction(watchInfo.getButtonFunction(button));
                            }
                        }
                    }
                }
            }
        }
        // Success is sent for every write that reaches this point, including ignored categories,
        // unknown buttons and missing watch info.
        if (needResponse) {
            sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
        }
        return true;
    }

    @Override
    boolean onDescriptorReadRequest(GattUuid serviceUuid, GattUuid charUuid,
                                       GattUuid descUuid, BluetoothDevice device, int requestId) {
        byte[] value = null;
        if (serviceUuid == GattUuid.KEY_COMMANDER_SERVICE && charUuid == GattUuid.NAME_OF_APPLICATION
                && descUuid == GattUuid.CCC) {
            // Returns the last value written to this descriptor, or the default set at
            // registration.
            value = sNameOfApplicationCccDescVal;
        }
        if (value == null) {
            return false;
        }
        sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, value);
        return true;
    }

    @Override
    boolean onDescriptorWriteRequest(GattUuid serviceUuid, GattUuid charUuid, GattUuid descUuid, BluetoothDevice device,
                                      int requestId, boolean needResponse, int offset, byte[] value) {
        if (serviceUuid != GattUuid.KEY_COMMANDER_SERVICE || charUuid != GattUuid.NAME_OF_APPLICATION
                || descUuid != GattUuid.CCC) {
            return false;
        }
        // Whatever the helper builds from offset and value becomes the stored CCC value, which
        // later descriptor reads return.
        sNameOfApplicationCccDescVal = GshockplusUtil.getSubByteArray(offset, value);
        if (needResponse) {
            sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
        }
        return true;
    }

    /**
     * Create data of characteristic that you would like to read.
     */
    private byte[] createNameOfApplicationValue() {
        // Takes the name from preferences rather than the resource string held in
        // mMusicNameOfApplication.
        String value = GshockplusPrefs.getNameOfApplication(mGattClientService);
        Log.d(Log.Tag.BLUETOOTH, "createNameOfApplicationValue() value="+value);
        return GshockplusUtil.getBytes(value);
    }


    /**
     * Execute a function allocated to a button in the smartphone.
     */
    private void execButtonFunction(ButtonFunction buttonFunction) {
        Log.d(Log.Tag.OTHER, "execButtonFunction =" + buttonFunction);
        // Media cases send an ACTION_DOWN then an ACTION_UP broadcast to act as a full key press.
        // The volume cases and the default case then re-send the last received track to the watch
        // even if it is unchanged.
        switch (buttonFunction) {
            case NEXT:
                sendMusicIntent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
                sendMusicIntent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
                break;
            case BACK:
                sendMusicIntent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                sendMusicIntent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                break;
            case PLAY_PAUSE:
                sendMusicIntent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                sendMusicIntent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                break;
            case VOLUME_PLUS:
                changeVolume(VolumeEvent.PLUS);
                mMusicReceiver.notifyLastReceivedTrack(); // Even if the track hasn't changed, notify.
                break;
            case VOLUME_MINUS:
                changeVolume(VolumeEvent.MINUS);
                mMusicReceiver.notifyLastReceivedTrack(); // Even if the track hasn't changed, notify.
                break;
            case OPTIONS_DISPLAY:
                changeOptionsDisplay();
                break;
            default:
                mMusicReceiver.notifyLastReceivedTrack(); // Even if the track hasn't changed, notify.
                break;
        }
    }

    /**
     * Send playback related intent.(Used when play, stop, next, prev)
     */
    private void sendMusicIntent(int action, int keyCode) {
        // Wraps the key event in ACTION_MEDIA_BUTTON and restricts delivery to the package id
        // stored as the app-control app. It is sent as an ordered broadcast with no required
        // permission.
        KeyEvent event = new KeyEvent(action, keyCode);
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, event);
        intent.setPackage(GshockplusPrefs.getAppControlAppId(mGattClientService));
        mGattClientService.sendOrderedBroadcast(intent, null);
        Log.d(Log.Tag.OTHER, "sendMusicIntent=" + intent.toString());
    }

    /**
     * Change music volume
     */
    private void changeVolume(VolumeEvent event){
        AudioManager am = (AudioManager) mGattClientService.getSystemService(GattClientService.AUDIO_SERVICE);
        int currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Steps one unit and clamps to the range 0 to max. For example, with max 15: at 15, PLUS
        // gives 16, which is clamped to 15; at 0, MINUS gives -1, which becomes 0.
        currentVolume += ( event == VolumeEvent.PLUS ) ? 1 : -1;
        if(currentVolume < 0){
            currentVolume = 0;
        } else {
            int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if(currentVolume > maxVolume){
                currentVolume = maxVolume;
            }
        }
        // Flags 0 sets the volume without showing the system volume UI.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
    }

    private void changeOptionsDisplay() {
        // Toggles measurement: any state other than CLOSED is stopped with reason REQUEST, and
        // CLOSED starts a new measurement. A missing SpeedServer just logs and returns.
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                SpeedServer speedServer = mGattClientService.getSpeedServer();
                if (speedServer == null) {
                    Log.d(Log.Tag.OTHER, "KeyCommanderService#changeOptionsDisplay() - SpeedServer is null.");
                    return;
                }
                if (speedServer.getState() != SpeedServer.State.CLOSED) {
                    speedServer.stopSpeedMeasurement(SpeedServer.ClosedReason.REQUEST);
                } else {
                    speedServer.startSpeedMeasurement();
                }
            }
        });
    }

    /**
     * Register MusicReceiver to receive music intent.
     */
    private void registerMusicReceiver() {
        // Listens for the two music broadcast actions that report play state and track metadata
        // changes.
        IntentFilter musicFilter = new IntentFilter();
        musicFilter.addAction("com.android.music.playstatechanged");
        musicFilter.addAction("com.android.music.metachanged");
        mMusicReceiver = new MusicReceiver(mGattClientService);
        // Registered as exported so that broadcasts sent by other apps reach the receiver.
        ContextCompat.registerReceiver(mGattClientService, mMusicReceiver, musicFilter, ContextCompat.RECEIVER_EXPORTED);
    }

    /**
     * Unregister MusicReceiver
     */
    private void unregisterMusicReceiver() {
        // Unregisters the receiver created in registerMusicReceiver.
        mGattClientService.unregisterReceiver(mMusicReceiver);
    }
}
