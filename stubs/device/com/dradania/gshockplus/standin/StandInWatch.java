/*
 * Stand-in for the real GBA-400 watch, a Bluetooth LE device that is not rebuilt here. It lives on
 * Robolectric's Bluetooth shadows, so the app's own BLE code (scan, connect, pairing, GATT reads,
 * writes and notifications) runs unchanged against it:
 * - it advertises to the phone's LE scans (legacy and BluetoothLeScanner) while it has no link;
 * - it offers the GBA-400's GATT services; the phone gets its own copies of them, empty, and the
 *   watch keeps its values in its own memory (getValue), which only the app's writes change; a
 *   read is answered with what the watch holds, posted onto the link a connection event later
 *   (after the read call has returned, as the link itself comes up);
 * - it sends what the watch sends while the app configures it: once the app has enabled the
 *   "A Notification Command Setting" notification it asks for the time (CVSS "02 00 01"), and once
 *   the time is written it indicates its key-commander destination, which ends the configuration
 *   (a destination written later is indicated back the same way);
 *   a Setting-for-BLE write with byte 9 = 00 is a one-shot request: the watch ends the link and
 *   keeps its own byte 9; a hand-set command, once carried out, is indicated back;
 * - on demand it fires watch-side events: a find-phone alert (CIAS alert level; without a link it
 *   first advertises as Find Me so the app connects that way), a button press
 *   (a write to the phone's KEY_CONTAINER), a read of the phone's NAME_OF_APPLICATION and a link
 *   loss.
 * Only the air interface (UUIDs, byte layouts) is modelled; the app's own classes are touched only
 * to reach the phone's GATT server for a button press or a name read.
 */
package com.dradania.gshockplus.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import com.dradania.gshockplus.ble.client.GattClientService;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class StandInWatch {

    public static final String NAME = "CASIO GBA-400";
    public static final String ADDRESS = "E4:A4:71:40:04:00";

    public static final UUID GAP = sig(0x1800);
    public static final UUID IAS = sig(0x1802);
    public static final UUID LLS = sig(0x1803);
    public static final UUID TX_POWER = sig(0x1804);
    public static final UUID CANS = vendor(0x0000);
    public static final UUID CPASS = vendor(0x0001);
    public static final UUID CCTS = vendor(0x0002);
    public static final UUID CIAS = vendor(0x0005);
    public static final UUID CVSS = vendor(0x0007);
    public static final UUID CWFS = vendor(0x000D);
    public static final UUID MANS = vendor(0x001A);
    /** The phone's own service, which the watch writes its button presses to. */
    public static final UUID KEY_COMMANDER = vendor(0x0018);

    public static final UUID DEVICE_NAME = sig(0x2A00);
    public static final UUID ALERT_LEVEL = sig(0x2A06);
    public static final UUID TX_POWER_LEVEL = sig(0x2A07);
    public static final UUID NEW_ALERT = sig(0x2A46);
    public static final UUID ALERT_NOTIFICATION_CONTROL_POINT = sig(0x2A44);
    public static final UUID RINGER_CONTROL_POINT = sig(0x2A40);
    public static final UUID CURRENT_TIME = sig(0x2A2B);
    public static final UUID LOCAL_TIME_INFORMATION = sig(0x2A0F);
    public static final UUID VIRTUAL_SERVER_FEATURE = vendor(0x0008);
    public static final UUID A_NOT_W_REQ_NOT = vendor(0x0009);
    public static final UUID A_NOT_COM_SET_NOT = vendor(0x000A);
    public static final UUID SETTING_FOR_BLE = vendor(0x000F);
    public static final UUID SETTING_FOR_BASIC = vendor(0x0011);
    public static final UUID SETTING_FOR_ALM = vendor(0x0013);
    public static final UUID SETTING_FOR_TMR = vendor(0x0015);
    public static final UUID DST_FLAG = vendor(0x0017);
    public static final UUID KEY_CONTAINER = vendor(0x0019);
    public static final UUID NAME_OF_APPLICATION = vendor(0x001D);
    public static final UUID MORE_ALERT = vendor(0x001B);
    public static final UUID MORE_ALERT_FOR_LONG = vendor(0x001C);
    public static final UUID DESTINATION_OF_KEY_COMMANDER = vendor(0x001E);
    public static final UUID SETTING_FOR_HAND_SET = vendor(0x0020);
    public static final UUID CCC = sig(0x2902);

    private static final int R = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int W = BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int WN = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
    private static final int N = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    private static final int I = BluetoothGattCharacteristic.PROPERTY_INDICATE;

    private static final int RSSI = -60;
    private static final long ADVERTISING_INTERVAL_MS = 1000;
    /** A read is answered at a later connection event (30 ms, a phone's usual interval). */
    private static final long CONNECTION_EVENT_MS = 30;
    /** HCI reasons the phone sees when the link ends: supervision timeout, remote user. */
    private static final int STATUS_LINK_LOSS = 0x08;
    private static final int STATUS_REMOTE_TERMINATED = 0x13;
    private static final int SBLE_TERMINATE_OFFSET = 9;

    private final BluetoothManager mBluetoothManager;
    private final BluetoothDevice mDevice;
    private final List<BluetoothGattService> mServices = new ArrayList<BluetoothGattService>();
    private final HandlerThread mAirThread = new HandlerThread("StandInWatch-air");
    private final Handler mAirHandler;

    /** The link the watch has now, or null. */
    private volatile Link mLink = null;
    private volatile UUID mLastWritten = null;
    private volatile byte[] mNameOfApplication = null;
    /** Advertises as Find Me: a find-phone request came while it had no link. */
    private volatile boolean mFindMe = false;
    private int mRequestId = 0;

    private final Runnable mAdvertiseTask = new Runnable() {
        @Override
        public void run() {
            if (mLink == null) {
                advertiseOnce();
            }
            mAirHandler.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    /**
     * Brings the watch up beside the app: it becomes a remote device named "CASIO GBA-400" that
     * advertises every second (of the Robolectric clock) while it has no link, accepts a GATT
     * connection and a bond. Bluetooth on the phone must be enabled for its scans to see it.
     */
    public static StandInWatch advertise(Context context) {
        StandInWatch watch = new StandInWatch(context);
        watch.mAirHandler.post(watch.mAdvertiseTask);
        return watch;
    }

    private StandInWatch(Context context) {
        mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mDevice = mBluetoothManager.getAdapter().getRemoteDevice(ADDRESS);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(mDevice);
        shadowDevice.setName(NAME);
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowDevice.setBondState(BluetoothDevice.BOND_NONE);
        // The watch accepts pairing: createBond() bonds it.
        shadowDevice.setCreatedBond(true);
        shadowDevice.setGattConnectionInterceptor(this::onNewGattConnection);
        buildServices();
        mAirThread.start();
        mAirHandler = new Handler(mAirThread.getLooper());
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public boolean isConnected() {
        return mLink != null;
    }

    /** The value the watch holds in a characteristic (what it was given or what the app wrote). */
    public byte[] getValue(UUID service, UUID characteristic) {
        byte[] value = find(service, characteristic).getValue();
        return value == null ? null : value.clone();
    }

    /** The characteristic the app wrote last. */
    public UUID getLastWritten() {
        return mLastWritten;
    }

    /**
     * Find-phone: the watch notifies its CIAS alert level (high, or none to stop), whatever that
     * CCC holds: the app writes it only around an auto-connect configuration (on, then off again)
     * and never on a manual connection, yet listens for the alert on both. Without a link the
     * watch advertises as Find Me instead, and alerts once the app, connected so, has enabled it.
     */
    public void alertPhone(boolean on) {
        final byte[] level = {(byte) (on ? 0x02 : 0x00)};
        mAirHandler.post(() -> {
            Link link = mLink;
            if (link != null) {
                find(CIAS, ALERT_LEVEL).setValue(level);
                link.changed(CIAS, ALERT_LEVEL, level);
            } else {
                mFindMe = on;
            }
        });
    }

    /**
     * A button press: the watch writes [category 0 (key), button] to the phone's KEY_CONTAINER,
     * over the phone's own GATT server (reached through the app's GattServerService).
     */
    public void pressButton(final GattClientService phone, final int button) {
        mAirHandler.post(() -> {
            BluetoothGattService service = keyCommander(phone);
            if (service == null) {
                return;
            }
            ShadowBluetoothGattServer shadowServer = Shadow.extract(gattServer(phone));
            shadowServer.notifyOnCharacteristicWriteRequest(mDevice, ++mRequestId,
                    service.getCharacteristic(KEY_CONTAINER), false, false, 0,
                    new byte[] {0x00, (byte) button});
        });
    }

    /**
     * The watch reads the phone's NAME_OF_APPLICATION (the app its buttons control) over the
     * phone's own GATT server: the shadow has no remote read, so the request goes to the server's
     * callback as the platform hands it on, and the answer is the server's response.
     */
    public void readNameOfApplication(final GattClientService phone) {
        mAirHandler.post(() -> {
            BluetoothGattService service = keyCommander(phone);
            if (service == null) {
                return;
            }
            ShadowBluetoothGattServer shadowServer = Shadow.extract(gattServer(phone));
            int answered = shadowServer.getResponses().size();
            shadowServer.getGattServerCallback().onCharacteristicReadRequest(mDevice, ++mRequestId, 0,
                    service.getCharacteristic(NAME_OF_APPLICATION));
            List<byte[]> responses = shadowServer.getResponses();
            if (responses.size() > answered) {
                mNameOfApplication = responses.get(responses.size() - 1).clone();
            }
        });
    }

    /** What the phone answered to the last NAME_OF_APPLICATION read, or null. */
    public byte[] getNameOfApplication() {
        return mNameOfApplication;
    }

    /** The watch goes out of reach: the link is lost, then it advertises again. */
    public void dropLink() {
        mAirHandler.post(() -> endLink(STATUS_LINK_LOSS));
    }

    /** Switches the watch off (ends its radio thread). */
    public void close() {
        mAirThread.quit();
    }

    // ---- GATT services ------------------------------------------------------------------------

    private void buildServices() {
        byte[] sble = new byte[20];
        // Alerts, connection interval 300 ms (F0 00), latency 4, no terminate request (b9),
        // auto-reconnect time unset (FF FF).
        System.arraycopy(new byte[] {0x44, 0x40, 0x10, 0x02, 0x00, (byte) 0xF0, 0x00, 0x04, 0x00, 0x01},
                0, sble, 0, 10);
        sble[17] = (byte) 0xFF;
        sble[18] = (byte) 0xFF;
        byte[] dstFlag = new byte[17];
        dstFlag[0] = 'T';
        dstFlag[1] = 'Y';
        dstFlag[2] = 'O';
        dstFlag[3] = 36; // UTC+9:00 in quarter hours
        byte[] basic = new byte[] {0x21, 0x03, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        byte[] alarms = new byte[20];
        alarms[0] = 0x40; // alarm 1 daily at 07:00
        alarms[2] = 7;
        byte[] timer = new byte[] {0, 5, 0, 0, 0, 0, 0};

        service(GAP, characteristic(DEVICE_NAME, R, NAME.getBytes(StandardCharsets.UTF_8)));
        service(IAS, characteristic(ALERT_LEVEL, WN, new byte[] {0}));
        service(LLS, characteristic(ALERT_LEVEL, R | W, new byte[] {1}));
        service(TX_POWER, characteristic(TX_POWER_LEVEL, R, new byte[] {0}));
        service(CANS, characteristic(NEW_ALERT, W, null),
                characteristic(ALERT_NOTIFICATION_CONTROL_POINT, I, null));
        service(CPASS, characteristic(RINGER_CONTROL_POINT, N, null));
        service(CCTS, characteristic(CURRENT_TIME, W | WN, null),
                characteristic(LOCAL_TIME_INFORMATION, W | WN, null));
        service(CIAS, characteristic(ALERT_LEVEL, N, new byte[] {0}));
        service(CVSS, characteristic(VIRTUAL_SERVER_FEATURE, W, null),
                characteristic(A_NOT_W_REQ_NOT, N, null),
                characteristic(A_NOT_COM_SET_NOT, N, null));
        service(MANS, characteristic(MORE_ALERT, W, null), characteristic(MORE_ALERT_FOR_LONG, W, null));
        service(CWFS, characteristic(SETTING_FOR_BLE, R | W | I, sble),
                characteristic(SETTING_FOR_BASIC, R | W, basic),
                characteristic(SETTING_FOR_ALM, R | W, alarms),
                characteristic(SETTING_FOR_TMR, R | W, timer),
                characteristic(DST_FLAG, R | W, dstFlag),
                characteristic(DESTINATION_OF_KEY_COMMANDER, R | W | I, "NAP".getBytes(StandardCharsets.UTF_8)),
                characteristic(SETTING_FOR_HAND_SET, W | I, null));
    }

    private void service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        mServices.add(service);
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (value != null) {
            characteristic.setValue(value);
        }
        if ((properties & (N | I)) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCC,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return characteristic;
    }

    private BluetoothGattCharacteristic find(UUID service, UUID characteristic) {
        return find(mServices, service, characteristic);
    }

    private static BluetoothGattCharacteristic find(List<BluetoothGattService> services, UUID service,
            UUID characteristic) {
        for (BluetoothGattService s : services) {
            if (s.getUuid().equals(service)) {
                return s.getCharacteristic(characteristic);
            }
        }
        throw new IllegalArgumentException("no such characteristic " + service + "/" + characteristic);
    }

    // ---- advertising --------------------------------------------------------------------------

    private void advertiseOnce() {
        BluetoothAdapter adapter = mBluetoothManager.getAdapter();
        if (!adapter.isEnabled()) {
            return;
        }
        byte[] record = advertisingRecord();
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowAdapter.getLeScanCallbacks())) {
            callback.onLeScan(mDevice, RSSI, record);
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        ScanResult result = new ScanResult(mDevice, ScanRecord.parseFromBytes(record), RSSI,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner shadowScanner = Shadow.extract(scanner);
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowScanner.getActiveScans())) {
            if (scan.scanCallback() != null && matches(scan.scanFilters(), result)) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Flags (LE general discoverable), one 16-bit service (Link Loss, or Immediate Alert when it
     * advertises as Find Me), the complete local name.
     */
    private byte[] advertisingRecord() {
        byte[] name = NAME.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {0x02, 0x01, 0x06, 0x03, 0x03, (byte) (mFindMe ? 0x02 : 0x03), 0x18}, 0, 7);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        return out.toByteArray();
    }

    // ---- the link -----------------------------------------------------------------------------

    /**
     * The phone called connectGatt: the watch puts itself between the shadow and the app's
     * callback and offers the phone copies of its services, empty (the shadow passes a read on
     * only for a characteristic with a value). The link comes up once the connect request has
     * returned (behind it on the requesting thread's queue), as it does over the air.
     */
    private void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        final Link link = new Link(gatt, shadowGatt.getGattCallback());
        shadowGatt.setGattCallback(link);
        for (BluetoothGattService service : mServices) {
            BluetoothGattService copy = new BluetoothGattService(service.getUuid(), service.getType());
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                BluetoothGattCharacteristic phone = characteristic(characteristic.getUuid(),
                        characteristic.getProperties(), new byte[0]);
                copy.addCharacteristic(phone);
                if ((phone.getProperties() & (N | I)) != 0) {
                    shadowGatt.allowCharacteristicNotification(phone);
                }
            }
            link.mPhoneServices.add(copy);
            shadowGatt.addDiscoverableService(copy);
        }
        shadowGatt.setRssi(RSSI);
        Looper looper = Looper.myLooper();
        Handler handler = looper != null ? new Handler(looper) : mAirHandler;
        handler.post(() -> startLink(link));
    }

    private void startLink(Link link) {
        synchronized (this) {
            if (mLink != null) {
                return; // one phone link at a time
            }
            for (BluetoothGattService service : mServices) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    BluetoothGattDescriptor ccc = characteristic.getDescriptor(CCC);
                    if (ccc != null) {
                        ccc.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    }
                }
            }
            link.mUp = true;
            link.mFindMe = mFindMe;
            mFindMe = false;
            mLink = link;
        }
        setListedAsConnected(true);
        ShadowBluetoothGatt shadowGatt = Shadow.extract(link.mGatt);
        shadowGatt.notifyConnection(ADDRESS);
    }

    /** The watch ends the link (link loss or its own terminate); the phone hears it afterwards. */
    private void endLink(int status) {
        Link link = takeLink(mLink);
        if (link == null) {
            return;
        }
        ShadowBluetoothGatt shadowGatt = Shadow.extract(link.mGatt);
        shadowGatt.notifyDisconnection(ADDRESS);
        link.mApp.onConnectionStateChange(link.mGatt, status, BluetoothProfile.STATE_DISCONNECTED);
    }

    private synchronized Link takeLink(Link link) {
        if (link == null || link != mLink) {
            return null;
        }
        link.mUp = false;
        mLink = null;
        setListedAsConnected(false);
        return link;
    }

    /**
     * Keeps the phone's list of GATT-connected devices (BluetoothManager.getConnectedDevices) in
     * step with the link. The shadow only appends entries, so earlier ones for the watch go first.
     */
    private void setListedAsConnected(boolean connected) {
        List<?> devices = ReflectionHelpers.getStaticField(ShadowBluetoothManager.class, "bleDevices");
        synchronized (devices) {
            devices.removeIf(entry -> mDevice.equals(ReflectionHelpers.callInstanceMethod(entry, "device")));
        }
        if (connected) {
            ShadowBluetoothManager shadowManager = Shadow.extract(mBluetoothManager);
            shadowManager.addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, mDevice);
        }
    }

    /** A notification or indication, sent only when the phone has enabled it in the CCC. */
    private boolean send(UUID service, UUID characteristic, byte[] value) {
        Link link = mLink;
        if (link == null) {
            return false;
        }
        BluetoothGattCharacteristic target = find(service, characteristic);
        byte[] ccc = target.getDescriptor(CCC).getValue();
        if (ccc == null || ccc.length == 0 || (ccc[0] & 0x03) == 0) {
            return false;
        }
        target.setValue(value);
        link.changed(service, characteristic, value);
        return true;
    }

    /**
     * What the watch does after the app wrote one of its characteristics: it keeps the value in
     * its own memory and reacts to it.
     */
    private void onWritten(Link link, BluetoothGattCharacteristic characteristic) {
        UUID service = characteristic.getService().getUuid();
        UUID uuid = characteristic.getUuid();
        BluetoothGattCharacteristic own = find(service, uuid);
        final byte[] value = characteristic.getValue().clone();
        mLastWritten = uuid;
        if (CWFS.equals(service) && SETTING_FOR_BLE.equals(uuid) && value.length > SBLE_TERMINATE_OFFSET
                && value[SBLE_TERMINATE_OFFSET] == 0x00) {
            // A terminate request is acted on once, not stored: the watch keeps its own byte 9.
            value[SBLE_TERMINATE_OFFSET] = own.getValue()[SBLE_TERMINATE_OFFSET];
            mAirHandler.post(() -> endLink(STATUS_REMOTE_TERMINATED));
        }
        own.setValue(value);
        if (CCTS.equals(service) && CURRENT_TIME.equals(uuid) && !link.mTimeSet) {
            // Time set at connection: the watch reports its key-commander destination.
            link.mTimeSet = true;
            mAirHandler.post(() -> send(CWFS, DESTINATION_OF_KEY_COMMANDER,
                    find(CWFS, DESTINATION_OF_KEY_COMMANDER).getValue()));
        } else if (CWFS.equals(service) && DESTINATION_OF_KEY_COMMANDER.equals(uuid) && link.mTimeSet) {
            // A new destination once connected (App Control): the watch indicates it as taken.
            mAirHandler.post(() -> send(CWFS, DESTINATION_OF_KEY_COMMANDER, value));
        } else if (CWFS.equals(service) && SETTING_FOR_HAND_SET.equals(uuid)) {
            // The hands have done as told: the watch indicates the hand-set command back.
            mAirHandler.post(() -> send(CWFS, SETTING_FOR_HAND_SET, value));
        }
    }

    /** What the watch does after the app wrote a CCC: it keeps it and reacts to it. */
    private void onDescriptorWritten(Link link, BluetoothGattDescriptor descriptor) {
        BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
        UUID service = characteristic.getService().getUuid();
        byte[] value = descriptor.getValue().clone();
        find(service, characteristic.getUuid()).getDescriptor(CCC).setValue(value);
        boolean enabled = value.length > 0 && (value[0] & 0x03) != 0;
        if (enabled && CVSS.equals(service) && A_NOT_COM_SET_NOT.equals(characteristic.getUuid())
                && !link.mFindMe) {
            // Last notification set up: the watch asks for the current time (service 2, type 1).
            mAirHandler.post(() -> send(CVSS, A_NOT_W_REQ_NOT, new byte[] {0x02, 0x00, 0x01}));
        } else if (enabled && CIAS.equals(service) && link.mFindMe) {
            // Find Me link: the alert it advertised for.
            mAirHandler.post(() -> send(CIAS, ALERT_LEVEL, new byte[] {0x02}));
        }
    }

    /** The phone's GATT server, kept by the app's GattServerService (null if it has none). */
    private static BluetoothGattServer gattServer(GattClientService phone) {
        Object owner = phone.getGattServerService();
        return owner == null ? null : ReflectionHelpers.getField(owner, "mBluetoothGattServer");
    }

    /** The phone's KEY_COMMANDER service, while the watch has a link to it; null otherwise. */
    private BluetoothGattService keyCommander(GattClientService phone) {
        BluetoothGattServer server = gattServer(phone);
        return mLink == null || server == null ? null : server.getService(KEY_COMMANDER);
    }

    /**
     * The air between the shadow and the app's callback: while the link is up everything passes
     * and the watch reacts to what the phone wrote; once it is down nothing more comes through.
     */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt mGatt;
        final BluetoothGattCallback mApp;
        /** The phone's copies of the watch's services. */
        final List<BluetoothGattService> mPhoneServices = new ArrayList<BluetoothGattService>();
        volatile boolean mUp = false;
        volatile boolean mTimeSet = false;
        /** A Find Me link: the watch wants to alert, not to have its time set. */
        volatile boolean mFindMe = false;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            mGatt = gatt;
            mApp = app;
        }

        /** A notification or indication reaches the phone's copy, as the platform sets it. */
        void changed(UUID service, UUID characteristic, byte[] value) {
            BluetoothGattCharacteristic phone = find(mPhoneServices, service, characteristic);
            phone.setValue(value.clone());
            mApp.onCharacteristicChanged(mGatt, phone, value.clone());
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (mUp) {
                    mApp.onConnectionStateChange(gatt, status, newState);
                }
                return;
            }
            // The phone ended the link (gatt.disconnect()); it hears of it later, unless it
            // closed the connection object meanwhile.
            if (takeLink(this) == null) {
                return;
            }
            mAirHandler.post(() -> {
                ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
                if (!shadowGatt.isClosed()) {
                    mApp.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                            BluetoothProfile.STATE_DISCONNECTED);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (mUp) {
                mApp.onServicesDiscovered(gatt, status);
            }
        }

        /**
         * The shadow answers a read inside the call, from the phone's copy; the watch answers
         * instead, with what it holds then, a connection event later.
         */
        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt,
                final BluetoothGattCharacteristic characteristic, byte[] value, final int status) {
            mAirHandler.postDelayed(() -> {
                if (mUp) {
                    byte[] held = getValue(characteristic.getService().getUuid(), characteristic.getUuid());
                    characteristic.setValue(held);
                    mApp.onCharacteristicRead(gatt, characteristic, held.clone(), status);
                }
            }, CONNECTION_EVENT_MS);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                int status) {
            if (mUp) {
                mApp.onCharacteristicWrite(gatt, characteristic, status);
                onWritten(this, characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                byte[] value) {
            if (mUp) {
                mApp.onCharacteristicChanged(gatt, characteristic, value);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (mUp) {
                mApp.onDescriptorWrite(gatt, descriptor, status);
                onDescriptorWritten(this, descriptor);
            }
        }

        @Override
        public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
            mAirHandler.postDelayed(() -> {
                if (mUp) {
                    mApp.onReadRemoteRssi(gatt, rssi, status);
                }
            }, CONNECTION_EVENT_MS);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (mUp) {
                mApp.onMtuChanged(gatt, mtu, status);
            }
        }
    }

    private static UUID sig(int id) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }

    private static UUID vendor(int id) {
        return UUID.fromString(String.format("26eb%04x-b012-49a8-b1f8-394fb2032b0f", id));
    }
}
