/*
 * Keeps one GATT client link from the phone to a paired watch and runs it as a long-lived Android
 * service. Scanning and automatic reconnection are handed to a ScanConnectorBase. A connect
 * request is posted to a background handler thread, and GshockplusBluetoothGattCallback then moves
 * the link through connecting, a bond wait, service discovery and a BleConfiguration run to
 * connected. After discovery, per-service wrappers and feature servers are built into two
 * enum-keyed maps, and RSSI and TX-power polling start; a TX-power poll that fails disconnects the
 * link. mBluetoothGatt and mWatchInfoList each sit behind their own lock. A static
 * NONE/POSTING/REBOOTING state coordinates Bluetooth restarts, and permission-guarded broadcasts
 * share scan and connection state with other apps.
 */
package com.dradania.gshockplus.ble.client;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.Html;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.PendingIntentCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.dradania.gshockplus.analytics.AnalyticsServer;
import com.dradania.gshockplus.analytics.WatchConnectionCollectLogSenderService;
import com.dradania.gshockplus.analytics.WatchGoogleAnalyticsDataSender;
import com.dradania.gshockplus.application.GshockplusActivityLifecycleCallbacks;
import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.client.BleConfiguration.FailureCause;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase;
import com.dradania.gshockplus.ble.client.ScanConnectorBase.Mode;
import com.dradania.gshockplus.ble.common.BleConstants;
import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;
import com.dradania.gshockplus.ble.common.IGshockplusServer;
import com.dradania.gshockplus.ble.common.IOnConnectionStateChangeListener;
import com.dradania.gshockplus.ble.common.IOnRemoteRssiChangedListener;
import com.dradania.gshockplus.ble.common.ScheduledTaskService;
import com.dradania.gshockplus.ble.server.GattServerService;
import com.dradania.gshockplus.calendar.CalendarServer;
import com.dradania.gshockplus.call.IncomingCallServer;
import com.dradania.gshockplus.docomo.DocomoMailServer;
import com.dradania.gshockplus.email.MailServer;
import com.dradania.gshockplus.gts.GTSClock;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.kddi.AuMailServer;
import com.dradania.gshockplus.location.CasioLocationManager;
import com.dradania.gshockplus.location.CountryJudgmentServer;
import com.dradania.gshockplus.location.LocationSettings;
import com.dradania.gshockplus.phonefinder.PhoneFinderServer;
import com.dradania.gshockplus.sms.SmsServer;
import com.dradania.gshockplus.sns.FacebookAlertServer;
import com.dradania.gshockplus.sns.TwitterAlertServer;
import com.dradania.gshockplus.softbank.SoftBankMailServer;
import com.dradania.gshockplus.speed.SpeedServer;
import com.dradania.gshockplus.timeadjustment.TimeAdjustmentServer;
import com.dradania.gshockplus.util.GMix;
import com.dradania.gshockplus.util.GshockplusDBHelper;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.GshockplusUtil.DeviceType;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.util.Log.Tag;
import com.dradania.gshockpluslib.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Timed work goes through the inherited schedule, cancel and hasTask calls, each keyed by a string
 * name such as private/connection_timeout, so a task can only be cancelled or checked under the
 * exact name it was scheduled with.
 */
public class GattClientService extends ScheduledTaskService {

    /**
     * Boolean extra read from an ACTION_START_FOREGROUND intent in onStartCommand and passed to
     * myStartForeground.
     */
    public static final String EXTRA_SUPPRESS_FOREGROUND_SERVICE_TYPE_LOCATION = "foregroundServiceTypeLocation";

    /**
     * The scan-control actions below are handled by mGshockplusScanReceiver, which is registered
     * only when this app is the one broadcasting LE scan results.
     */
    static final String INTENT_ACTION_START_SCAN = "com.dradania.gshockplus.intent.action.START_SCAN";
    static final String INTENT_ACTION_STOP_SCAN = "com.dradania.gshockplus.intent.action.STOP_SCAN";
    static final String INTENT_ACTION_RESTART_SCAN = "com.dradania.gshockplus.intent.action.RESTART_SCAN";
    /**
     * Connection-coordination actions exchanged between apps that hold the WATCH permission; QUERY
     * asks every app to answer with RESPONSE, and DISCONNECT asks the others to drop their link.
     */
    private static final String INTENT_ACTION_QUERY_CONNECTION = "com.dradania.gshockplus.intent.action.QUERY_CONNECTION";
    private static final String INTENT_ACTION_DISCONNECT = "com.dradania.gshockplus.intent.action.DISCONNECT";
    private static final String INTENT_ACTION_RESPONSE_CONNECTION = "com.dradania.gshockplus.intent.action.RESPONSE_CONNECTION";
    /**
     * Carries a forwarded scan result (device, rssi, scan record) from the scanning app to apps
     * that do not scan themselves.
     */
    private static final String INTENT_ACTION_LE_SCAN = "com.dradania.gshockplus.intent.action.LE_SCAN";
    private static final String INTENT_EXTRA_PACKAGE_NAME = "package_name";
    private static final String INTENT_EXTRA_IS_CONNECT = "is_connect";
    private static final String INTENT_EXTRA_BLUETOOTH_DEVICE = "bluetooth_device";
    private static final String INTENT_EXTRA_RSSI = "rssi";
    private static final String INTENT_EXTRA_SCAN_RECORD = "scan_record";
    public static final String INTENT_ACTION_NOTIFICATION_AU_MAIL = "com.dradania.gshockplus.intent.action.REQUEST_NOTIFICATION_AU_MAIL";
    public static final String INTENT_ACTION_NOTIFICATION_DOCOMO_MAIL = "com.dradania.gshockplus.intent.action.REQUEST_NOTIFICATION_DOCOMO_MAIL";
    public static final String INTENT_ACTION_REQUEST_MANUAL_MAIL_CHECK = "com.dradania.gshockplus.intent.action.REQUEST_MANUAL_MAIL_CHECK";
    public static final String ACTION_GTS_COMMAND = "com.dradania.gshockplus.intent.action.GTS_COMMAND";
    public static final String EXTRA_REASON = "reason";
    public static final String EXTRA_ACTION = "action";
    public static final String ACTION_START_FOREGROUND = "com.dradania.casiolib.intent.action.ACTION_START_FOREGROUND";
    public static final String ACTION_STOP_FOREGROUND = "com.dradania.casiolib.intent.action.ACTION_STOP_FOREGROUND";
    public static final String ACTION_STOP_FOREGROUND_FROM_USER = "com.dradania.casiolib.intent.action.ACTION_STOP_FOREGROUND_FROM_USER";
    /**
     * Length of the gate that blocks automatic connection after boot or airplane mode; when it
     * expires, scheduleStopServiceOnBackgroundScanTask lets auto connection resume.
     */
    private static final long BACKGROUND_SCAN_TIMEOUT = TimeUnit.HOURS.toMillis(48);

    /** Ms */
    private static final long CONNECTION_TIMEOUT_FOR_CONNECTED = 10000;
    /** Ms */
    private static final long CONNECTION_TIMEOUT_FOR_SERVICE_DISCOVERED = 30000;
    /** Ms */
    private static final long CONNECT_FAILED_ALLOWED_TIME = 8 * 1000L;
    /** Ms */
    private static final long ENABLE_AUTO_CONNECTION_DELAY = 1000;
    /**
     * The cleanup run is first scheduled 12 hours after service creation and then repeats every 12
     * hours.
     */
    private static final long CLEANUP_COLLECTION_LOG_DELAY = TimeUnit.HOURS.toMillis(12);
    private static final long CLEANUP_COLLECTION_LOG_PERIOD = TimeUnit.HOURS.toMillis(12);
    /** Ms */
    private static final int REBOOT_BLUETOOTH_DELAY = 500;

    /** Find Me接続時のアドバタイズパケットの先頭 */
    private static final byte[] FINDME_PACKET_PREFIX = new byte[] {0x02, 0x01, 0x06, 0x03, 0x03, 0x02, (byte) 0x18,
        0x0E, 0x09};

    /**
     * NONE means no restart is in progress. POSTING means a disable is scheduled but not yet
     * issued. REBOOTING means disable() was accepted and the STATE_OFF broadcast will schedule the
     * re-enable.
     */
    private static enum BluetoothRebootState {
        NONE, POSTING, REBOOTING;
    }

    /**
     * Static and volatile so the static isBluetoothEnabled can read it and the broadcast receiver
     * and scheduled tasks on other threads see the same value.
     */
    private static volatile BluetoothRebootState sBluetoothRebootState = BluetoothRebootState.NONE;

    /**
     * Raw link state stored in mConnectionState; getConnectionState may report CONNECTING in place
     * of the raw value.
     */
    public static enum ConnectionState {
        /** 切断 */
        DISCONNECTED,
        /** 接続中 */
        CONNECTING,
        /** 接続完了 */
        CONNECTED
    }

    /**
     * Chosen per advertisement in mScanCallback: FINDME when a part-time-link device sends a
     * packet starting with FINDME_PACKET_PREFIX, NORMAL otherwise.
     */
    public static enum ConnectType {
        /** 通常接続 */
        NORMAL,
        /** Find Me接続 */
        FINDME
    }

    /**
     * Size of mRemoteRssiArray, the history of recent RSSI reads with the newest first.
     */
    private static final int REMOTE_RSSI_ARRAY_NUM = 10;
    /**
     * Filler for the RSSI history when no link is polled and the value stored for any failed RSSI
     * read.
     */
    public static final int REMOTE_RSSI_MIN = -100;
    /**
     * Period of the RSSI poll; initReadRemoteRssi issues the first read immediately and then one
     * every 60 s.
     */
    private static final int READ_REMOTE_RSSI_INTERVAL_MS = 60 * 1000;

    /**
     * Each pair below is a poll period and a deadline for the poll's answer: the SHORT pair is
     * used for devices flagged for short polling whose kinds of connection is 0 or 1, the FIND_ME
     * pair in a FINDME link, and the plain pair otherwise.
     */
    private static final int READ_TX_POWER_INTERVAL_MS_ON_SHORT = 7 * 1000;
    private static final int READ_TX_POWER_INTERVAL_MS = 60 * 1000;
    private static final int READ_TX_POWER_INTERVAL_MS_ON_FIND_ME = 550;
    private static final int READ_TX_POWER_FAIL_TIME_MS_ON_SHORT = 30 * 1000;
    private static final int READ_TX_POWER_FAIL_TIME_MS = 50 * 1000;
    private static final int READ_TX_POWER_FAIL_TIME_MS_ON_FIND_ME = 450;

    /**
     * Bonding loop timing: a bond-state check every 300 ms, waiting for bonding stops after 10
     * readings of BOND_NONE (about 3 s), and the overlay appears when the wait counter reaches 2,
     * i.e. on the third check.
     */
    private static final int WAIT_BONDING_INTERVAL = 300;
    private static final int WAIT_BOND_NONE_COUNT = 10;
    private static final int OVERLAY_WAITE_COUNT = 2;

    /**
     * Keys of mRemoteGattServicesMap; readyRemoteGattServices creates one wrapper per key after
     * discovery and disconnected() clears them all.
     */
    private static enum RemoteGattService {
        IMMEDIATE_ALERT_SERVICE,
        LINK_LOSS_SERVICE,
        MORE_ALERT_NOTIFICATION_SERVICE,
        TX_POWER_SERVICE,
        CASIO_WATCH_FEATURES_SERVICE,
        CASIO_PHONE_ALERT_STATUS_SERVICE,
        CASIO_CURRENT_TIME_SERVICE,
        CASIO_IMMEDIATE_ALERT_SERVICE,
        CASIO_ALERT_NOTIFICATION_SERVICE,
        CASIO_VIRTUAL_SERVER_SERVICE
    }

    /**
     * Keys of mGshockplusServerMap; which entries exist depends on the device type, the connect
     * type and whether the all-features characteristic is present.
     */
    private static enum GshockplusServer {
        BLE_CONFIGURATION_SERVER,
        APP_CONTROL_SERVER,
        INCOMING_CALL_SERVER,
        CALENDAR_SERVER,
        PHONE_FINDER_SERVER,
        TIME_ADJUSTMENT_SERVER,
        MAIL_SERVER,
        SMS_SERVER,
        TWITTER_ALERT_SERVER,
        FACEBOOK_ALERT_SERVER,
        DOCOMO_MAIL_SERVER,
        AU_MAIL_SERVER,
        SOFTBANK_MAIL_SERVER,
        CONVOY_DATA_RECEIVE_SERVER,
        EXTEND_CONNECTING_SERVER,
        INHIBIT_SERVICE_DISCOVERY_SERVER,
        GMIX_SERVER,
        ANALYTICS_SERVER,
        ALL_FEATURES_SERVER,
    }

    /**
     * Called through notifyOnRequestServiceDestroy just before stopService, so holders of a
     * binding can let go of this service.
     */
    public interface IOnRequestServiceDestroyListener {
        void onRequestServiceDestroy(Service service);
    }

    /**
     * Returned by onBind; clients in the same process get the service instance itself.
     */
    public class LocalBinder extends Binder {
        public GattClientService getService() {
            return GattClientService.this;
        }
    }

    private final LocalBinder mBinder = new LocalBinder();

    /**
     * Backed by a concurrent map, so listeners can be added or removed from any thread while
     * notifyOnRequestServiceDestroy iterates.
     */
    private final Set<IOnRequestServiceDestroyListener> mRequestServiceDestroyListenerSet = Collections
            .newSetFromMap(new ConcurrentHashMap<IOnRequestServiceDestroyListener, Boolean>());

    /**
     * Created in onCreate only after a Bluetooth adapter was found, so it stays null on a device
     * without one; the callers shown here check for that.
     */
    private GattServerService mGattServerService = null;
    /**
     * Created by new Handler() in onCreate, so it runs on the thread that called onCreate;
     * overlay, configuration-finished and RSSI work are posted here.
     */
    private Handler mServiceHandler;

    /**
     * Set once in onCreate; when it is null, setup stops early and most other fields stay null.
     */
    private BluetoothAdapter mBluetoothAdapter = null;

    /**
     * Throttle state for isBluetoothSafe: time of the last call, a 7 s quiet gap that resets the
     * counter, and a limit of 2 that the counter may reach before calls are refused.
     */
    private long bluetoothSafeLastCallTime = 0;
    private final long bluetoothSafeIntervalTime = 7000L;
    private int bluetoothSafeCallCounter = 0;
    private final int bluetoothSafeMaxConter = 2;

    /**
     * The current GATT wrapper; readers copy it under mBluetoothGattLock and use the copy outside
     * the lock, and every assignment or close happens under that lock.
     */
    private BluetoothGattWrapper mBluetoothGatt = null;
    private final Object mBluetoothGattLock = new Object();

    /**
     * Last value of each service and characteristic that was read or written with GATT_SUCCESS;
     * cleared whenever the GATT is closed and again when a new link connects.
     */
    private final RemoteValueCache mRemoteValueCache = new RemoteValueCache();

    /**
     * Raw state; it changes only in setAndNotifyOnConnectionStateChange, and volatile lets the
     * binder, handler and executor threads see updates.
     */
    private volatile ConnectionState mConnectionState = ConnectionState.DISCONNECTED;

    private final Object mWatchInfoListLock = new Object();
    /** mWatchInfoListLockで保護される */
    private final List<WatchInfo> mWatchInfoList = new ArrayList<WatchInfo>();

    /**
     * Forwards advertise-state changes from any WatchInfo to the connection-state listeners; it is
     * attached to list entries with mServiceHandler as the callback handler.
     */
    private final WatchInfo.IOnAdvertiseStateChangedListener mOnAdvertiseStateChangedListener = new WatchInfo.IOnAdvertiseStateChangedListener() {
        @Override
        public void onChangedAdvertiseState(WatchInfo info) {
            notifyOnChangedAdvertiseState(info);
        }
    };

    /**
     * Connect type of the current or last attempt; null until the first connect, and reset to
     * NORMAL when a connection not started here is adopted.
     */
    private volatile ConnectType mConnectType = null;
    /**
     * Kinds-of-connection value reported when configuration finishes; -1 until then, and
     * readyReadTxPower picks the short poll only for 0 or 1.
     */
    private volatile int mWfsBlefKindsOfConnection = -1;

    /**
     * Replaced as a whole by reloadScanConnector; every mode change goes through setMode on the
     * current instance.
     */
    private ScanConnectorBase mScanConnector = null;
    /**
     * Whether a client asked for scanning; startReconnect picks SCAN_AND_RECONNECT when true and
     * RECONNECT when false.
     */
    private boolean mScanRequesting = false;
    /**
     * While true, startReconnect does nothing, so state changes cannot restart scanning after
     * forceStopScanAndReconnect.
     */
    private boolean mStopReconnectRequesting = false;
    private CountryJudgmentServer mCountryJudgmentServer;

    /**
     * Exactly one of the first two receivers is created, depending on whether this app broadcasts
     * scan results; the connection receiver is always created.
     */
    private BroadcastReceiver mGshockplusScanReceiver = null;
    private BroadcastReceiver mGshockplusOnLeScanReceiver = null;
    private BroadcastReceiver mGshockplusConnectionReceiver = null;
    /**
     * Set and cleared by START_SCAN and STOP_SCAN broadcasts from other apps, and cleared when
     * Bluetooth turns off.
     */
    private volatile boolean mNeedScanForOtherApp = false;
    /**
     * Updated from RESPONSE_CONNECTION broadcasts sent by other packages; reset when this service
     * queries, when it asks all apps to disconnect, and when Bluetooth turns off.
     */
    private boolean mIsConnectOtherApp = false;

    // 接続要求したデバイス。
    private BluetoothDevice mConnectRequestDevice = null;
    // 接続要求は時間による制限をもつ。
    private long mConnectRequestTime;

    /**
     * Created only when scanning needs location settings, so null checks guard every use.
     */
    private LocationSettings mLocationSettings = null;
    private CasioLocationManager mCasioLocationManager = null;

    /**
     * Removes the notification that notifyAlertAboutPhoneAndAppSettings posts under id 9 (the
     * location-on prompt) once location is turned on.
     */
    private final LocationSettings.IOnStateChangeListener mLocationSettingsStateChangeListener = new LocationSettings.IOnStateChangeListener() {
        @Override
        public void onSettingsStateChange(boolean isEnabled) {
            if (isEnabled) {
                GshockplusUtil.cancelNotifyMessage(GattClientService.this, 9);
            }
        }
    };

    /**
     * RSSI history: index 0 holds the newest read, and addRemoteRssi shifts older values toward
     * the end.
     */
    private final int[] mRemoteRssiArray = new int[REMOTE_RSSI_ARRAY_NUM];

    /** Analytics */
    private AnalyticsServer mAnalyticsServer;

    /** GoogleAnalytics Data Sender */
    private WatchGoogleAnalyticsDataSender mWatchGoogleAnalyticsDataSender;

    /** Speed */
    private SpeedServer mSpeedServer;

    /** Global Time Sync */
    private GTSClock mGTSClock;

    /**
     * Uptime after which automatic connection is allowed; 0 by default, so it is allowed until
     * setEnabledAutoConnection(false) sets Long.MAX_VALUE.
     */
    private long mDisableAutoConnectionTime;

    /**
     * Receives every scan result from the scan connector; it may forward the result to other apps,
     * then updates the matching WatchInfo's advertise state and connect type.
     */
    private final ScanConnectorBase.IScanCallback mScanCallback = new ScanConnectorBase.IScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord, boolean updateAdvertise) {
            // Only the app acting as broadcaster forwards results; receiving apps get them through
            // mGshockplusOnLeScanReceiver.
            if (GshockplusUtil.isSenderBroadcastLeScan(GattClientService.this)) {
                // Intent送信
                final Intent intent = new Intent(INTENT_ACTION_LE_SCAN);
                intent.putExtra(INTENT_EXTRA_BLUETOOTH_DEVICE, device);
                intent.putExtra(INTENT_EXTRA_RSSI, rssi);
                intent.putExtra(INTENT_EXTRA_SCAN_RECORD, scanRecord);
                sendBroadcast(intent, "com.dradania.gshockplus.permission.WATCH");
            }

            // getWatchInfo adds unknown devices to mWatchInfoList when the Bluetooth permission is
            // granted, so an advertising device becomes trackable on its first scan result.
            if (updateAdvertise && device != null) {
                final WatchInfo watchInfo = getWatchInfo(device);
                if (watchInfo != null) {
                    final DeviceType deviceType = watchInfo.getDeviceType();
                    // Only part-time-link device types can be in a FINDME advertisement; all other
                    // types stay NORMAL whatever the packet holds.
                    final boolean isFindMeEnable = deviceType != null && deviceType.isPartTimeLink();
                    ConnectType connectType = ConnectType.NORMAL;

                    if (getConnectionState() == ConnectionState.DISCONNECTED) {
                        Log.d(Tag.BLUETOOTH, "onLeScan - client device=" + device + ", name=" + watchInfo.getDeviceName()
                                + ", packet=" + Arrays.toString(scanRecord));
                    }
                    if (isFindMeEnable) {
                        // Arrays.copyOf takes the leading bytes, padding with zeros when the
                        // record is shorter, so exactly the prefix length is compared.
                        if (Arrays.equals(FINDME_PACKET_PREFIX, Arrays.copyOf(scanRecord, FINDME_PACKET_PREFIX.length))) {
                            connectType = ConnectType.FINDME;
                        }
                    }
                    // Attached again on every result because getAndUpdateWatchInfoList detaches
                    // listeners from entries it replaces.
                    watchInfo.setOnUpdateAdvertiseStateListener(mOnAdvertiseStateChangedListener, mServiceHandler);
                    watchInfo.updateAdvertiseTime(connectType);
                }
            }
        }
    };

    /**
     * Mirrors whether the service called startForeground; set in myStartForeground and cleared by
     * the stop actions, and public static so other classes can read it.
     */
    public static volatile boolean mIsForeground = false;

    /**
     * The server map is a final field declared without an initializer further down, so it must be
     * assigned here.
     */
    public GattClientService() {
        mGshockplusServerMap = new ConcurrentHashMap<GattClientService.GshockplusServer, IGshockplusServer>();
    }

    /**
     * サービスをバインドする。
     *
     * @param context
     * @param serviceConnection
     */
    public static void bindService(Context context, ServiceConnection serviceConnection) {
        // BIND_AUTO_CREATE creates the service if it is not running, so binding alone is enough to
        // start the GATT client.
        final Intent intent = new Intent(context, GattClientService.class);
        final boolean bindService = context.bindService(intent, serviceConnection,
            Context.BIND_AUTO_CREATE);
        Log.d(Tag.OTHER, "GattClientService.bindService() bindService()=" + bindService);
    }

    /**
     * Listeners are told first because a service that is still bound keeps running after
     * stopService until its clients unbind.
     */
    private void stopService() {
        Log.d(Tag.BLUETOOTH, "stopService() GattClientService");
        notifyOnRequestServiceDestroy();
        final Intent intent = new Intent(this, GattClientService.class);
        stopService(intent);
    }

    public void addRequestServiceDestroyListener(IOnRequestServiceDestroyListener listener) {
        mRequestServiceDestroyListenerSet.add(listener);
    }

    public void removeRequestServiceDestroyListener(IOnRequestServiceDestroyListener listener) {
        mRequestServiceDestroyListenerSet.remove(listener);
    }

    private void notifyOnRequestServiceDestroy() {
        for (IOnRequestServiceDestroyListener l : mRequestServiceDestroyListenerSet) {
            l.onRequestServiceDestroy(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every binding gets the same LocalBinder.
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(Tag.BLUETOOTH, "onCreate() GattClientService");

        // Startup is recorded in the time-correction log before the GTS clock reads its
        // preferences.
        TimeCorrectInfo.getInstance().addLog("GattClientService#onCreate()");

        // The clock is registered as a connection listener before any connection can start, so it
        // sees every state change.
        mGTSClock = new GTSClock(this);
        addOnConnectionStateChangeListener(mGTSClock);

        final boolean globalTimeSyncTestEnabled = GshockplusPrefs.isGlobalTimeSyncTestEnabled(this);
        TimeCorrectInfo.getInstance().addLog(
                "GshockplusPrefs.isGlobalTimeSyncTestEnabled()=" + globalTimeSyncTestEnabled);
        // The test flag is applied before the enabled flag; the enabled flag is only ever set to
        // true here, never forced off.
        mGTSClock.setGlobalTimeSyncTestEnabled(globalTimeSyncTestEnabled);
        final boolean enabled = GshockplusPrefs.isGlobalTimeSyncEnabled(this);
        TimeCorrectInfo.getInstance().addLog("GshockplusPrefs.isGlobalTimeSyncEnabled()=" + enabled);
        if(enabled){
            mGTSClock.setGlobalTimeSyncEnabled(true);
        }
        mBluetoothAdapter = GshockplusUtil.getBluetoothAdapter(this);
        // Without an adapter the rest of setup is skipped: the handlers, scan connector, servers
        // and receivers are not created.
        if (mBluetoothAdapter == null) {
            Log.w(Tag.BLUETOOTH, "BluetoothAdapter is null.");
            return;
        }

        // A no-argument Handler binds to the looper of the current thread, which for a service's
        // onCreate is the main thread.
        mServiceHandler = new Handler();

        // Connect requests and the scan connector run on this dedicated thread; onDestroy quits
        // its looper.
        final HandlerThread handlerThread = new HandlerThread("GattClientService:ble-handler-thread");
        handlerThread.start();
        mCallScanConnectHandler = new Handler(handlerThread.getLooper());

        final GshockplusApplicationBase mApplication = (GshockplusApplicationBase) getApplication();
        // Lets the activity lifecycle callbacks reach this service; onDestroy clears it again.
        mApplication.getActivityLifecycleCallbacks().setGattClientService(this);

        // Must come after mCallScanConnectHandler exists, because the connector gets that handler;
        // mScanConnector is still null, so the new connector starts in STOP.
        reloadScanConnector();
        mAnalyticsServer = new AnalyticsServer(this, mServiceHandler);
        mWatchGoogleAnalyticsDataSender = new WatchGoogleAnalyticsDataSender(this);
        mSpeedServer = new SpeedServer(this);
        // mLocationSettings exists only on platforms where scanning needs location settings; its
        // listener removes the location notification.
        if (GshockplusUtil.isNeedLocationSettingsForScan()) {
            mLocationSettings = new LocationSettings(this);
            mLocationSettings.addListener(mLocationSettingsStateChangeListener);
        }

        mCasioLocationManager = new CasioLocationManager(this);
        mCountryJudgmentServer = new CountryJudgmentServer(this, mServiceHandler);
        mCountryJudgmentServer.start();

        // The GATT server side has its own lifecycle, driven from this service's onCreate and
        // onDestroy.
        mGattServerService = new GattServerService(this);
        mGattServerService.onCreate();

        // Loads the paired watches from the database before any scan result or connection can look
        // them up.
        getAndUpdateWatchInfoList();

        // Both system receivers are not exported, and they are unregistered in onDestroy only when
        // the adapter exists, which matches when they are registered here.
        ContextCompat.registerReceiver(this, mBluetoothStateReceiver, new IntentFilter(
            BluetoothAdapter.ACTION_STATE_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, mAirPlaneModeReceiver,
            new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED);
        registerGshockplusScanReceiver();

        // A restart request takes priority over reconnecting: reconnect starts later from the
        // STATE_ON broadcast that follows the restart.
        if (mBluetoothAdapter.isEnabled()) {
            // GshockplusPrefs.isNeedBluetoothReboot()の方が優先度高い為
            if (GshockplusPrefs.isNeedBluetoothReboot(this)) {
                if (!GshockplusUtil.isSetBluetoothPermission(this)) {
                    Log.d(Tag.OTHER, "GattClientService BLUETOOTH_CONNECT or BLUETOOTH_SCAN permission denied.");
                } else {
                    requestResetBluetooth();
                }
            } else {
                // Runs the same enabled handling a STATE_ON broadcast would, because an adapter
                // that is already on sends no such broadcast.
                mGattCallback.onBluetoothStateEnabled();
                startReconnect();
            }
        }

        // Log cleanup and upload run once now; scheduleCleanupCollectionLog repeats the cleanup
        // every 12 hours.
        WatchConnectionCollectLogSenderService.startActionCleanup(this);
        WatchConnectionCollectLogSenderService.startActionSend(this);
        scheduleCleanupCollectionLog();


        // Create Notification Channels
        GshockplusUtil.createNotificationChannels(this);
        // Records the current foreground service type for diagnostics.
        GshockplusUtil.logForegroundServiceType(this);

        // Up to Android 11 the service goes to the foreground at once; on later versions only the
        // user's saved choice is recorded in mIsForeground.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            Log.d(Tag.OTHER, "WAC-11062 Case=all SDK_INT<=R startForegroundService()");

            GshockplusUtil.startForegroundService(this, GattClientService.ACTION_START_FOREGROUND,
                true, false, false, false);
        } else {
            // ユーザーの選択を反映する
            mIsForeground = !GshockplusPrefs.isForegroundServiceStoppedFromUser(this);
            Log.d(Tag.OTHER, "GattClientService.onCreate() WAC-11034 / WAC-11407 / WAC-12343 mIsForeground=>" + mIsForeground);
        }

        // Checks paired state, Bluetooth, location and permissions in turn and posts at most one
        // prompt.
        notifyAlertAboutPhoneAndAppSettings();
    }

    @Override
    public void onDestroy() {
        Log.d(Tag.BLUETOOTH, "onDestroy() GattClientService");
        // Puts the connector in STOP so no reconnect is posted to the handler thread quit below.
        if (mScanConnector != null) {
            stopScanAndReconnect();
        }

        // The clock is detached before it terminates so no state change reaches it afterwards.
        removeOnConnectionStateChangeListener(mGTSClock);
        mGTSClock.terminate();

        if (mBluetoothAdapter != null) {
            unregisterReceiver(mBluetoothStateReceiver);
            unregisterReceiver(mAirPlaneModeReceiver);
        }
        unregisterGshockplusScanReceiver();
        cancelCleanupCollectionLog();

        // The RSSI poll is cancelled by name; the TX-power poll is stopped inside disconnected().
        cancel("private/read_remote_rssi");
        if (mGattServerService != null) {
            mGattServerService.onDestroy();
        }
        // The GATT is closed before the feature servers, so none of them can issue GATT calls
        // while closing.
        closeBluetoothGatt();
        closeGshockplusServers();

        if (mAnalyticsServer != null) {
            mAnalyticsServer.close();
        }

        if (mWatchGoogleAnalyticsDataSender != null) {
            mWatchGoogleAnalyticsDataSender.close();
        }

        if (mSpeedServer != null) {
            mSpeedServer.close();
        }

        if (mLocationSettings != null) {
            mLocationSettings.removeListener(mLocationSettingsStateChangeListener);
            mLocationSettings.close();
        }

        if (mCasioLocationManager != null) {
            mCasioLocationManager.close();
        }

        if (mCountryJudgmentServer != null) {
            mCountryJudgmentServer.close();
        }

        // Quitting the looper ends the background thread; connectInternal then finds the handler
        // null and posts nothing.
        if (mCallScanConnectHandler != null) {
            mCallScanConnectHandler.getLooper().quit();
            mCallScanConnectHandler = null;
        }

        final GshockplusApplicationBase mApplication = (GshockplusApplicationBase) getApplication();
        mApplication.getActivityLifecycleCallbacks().setGattClientService(null);

        // Interrupts any bonding-wait loop still running on the executor.
        mGattCallback.close();

        super.onDestroy();
    }

    /**
     * Posts at most one prompt, in this order: Bluetooth off (id 10), location off (id 9), then
     * missing nearby-device (id 12) or location (id 11) permission; nothing is posted when no
     * watch is paired or a link is being made or exists.
     */
    private void notifyAlertAboutPhoneAndAppSettings() {
        if (!isPaired()) {
            // ペアリングしていない場合
            return;
        }

        // During a Bluetooth restart the adapter is expected to be off, so no Bluetooth-on prompt
        // is posted.
        if (!isBluetoothAdapterEnabled() &&
                sBluetoothRebootState != BluetoothRebootState.REBOOTING) {
            // Androidの設定でBluetoothが未設定の場合
            GshockplusUtil.notifyMessage(this, getString(R.string.lib_bluetooth_on), 10);
            return;
        }

        final ConnectionState state = getConnectionState();
        if (state == ConnectionState.CONNECTED || state == ConnectionState.CONNECTING) {
            // 既に接続処理中の場合
            return;
        }

        if (mLocationSettings != null && !mLocationSettings.isEnabled()) {
            // Locationが未設定の場合
            GshockplusUtil.notifyMessage(this, getString(R.string.lib_location_on), 9);
            return;
        }

        // From Android 12 the needed runtime permission is BLUETOOTH_CONNECT; before that it is
        // fine location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                // 付近のデバイスの権限が許可されている場合
                return;
            }
        } else {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Locationの権限が許可されている場合
                return;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            GshockplusUtil.notifyMessage(this, getString(R.string.lib_service_msg_nearby_device), 12);
        } else {
            GshockplusUtil.notifyMessage(this, getString(R.string.lib_service_msg_location), 11);
        }
    }

    /**
     * @param aSuppressLocation
     */
    public void myStartForeground(boolean aSuppressLocation) {
        Log.d(Tag.OTHER, "GattClientService.myStartForeground() aSuppressLocation=" + aSuppressLocation);

        boolean isForeground = GshockplusActivityLifecycleCallbacks.isApplicationInForeground();
        Log.d(Tag.OTHER, "GattClientService.myStartForeground() isForeground=" + isForeground);

        // BLUETOOTH_CONNECT or Location
        final boolean isSetPermission = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)
                : (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

        final Context appContext = getApplicationContext();
        final GshockplusApplicationBase application = (GshockplusApplicationBase) appContext;

        // Tapping the notification opens the application's configured top activity.
        final Intent notificationIntent = new Intent(appContext, application.getConfig().mTopClass);
        final PendingIntent contentIntent = PendingIntentCompat.getActivity(appContext, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT, false);

        // 通知の停止ボタン用
        final Intent intent = new Intent(this, getClass());
        intent.setAction(ACTION_STOP_FOREGROUND_FROM_USER);
        final PendingIntent pendingIntent = PendingIntentCompat.getService(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT, false);

        final int smallIcon;
        // A small-icon resource id of 0 in the config means none was set, so the application icon
        // is used.
        if (application.getConfig().mNotificationSmallIconResId == 0) {
            smallIcon = application.getApplicationInfo().icon;
        } else {
            smallIcon = application.getConfig().mNotificationSmallIconResId;
        }

        // The channel is recreated when missing, because posting to a channel that does not exist
        // fails on Android 8 and later.
        if (NotificationManagerCompat.from(appContext).getNotificationChannelCompat("foreground") == null) {
            GshockplusUtil.createNotificationChannels(appContext);
        }

        // The base text comes from an HTML string resource; a connected-device line may be
        // appended below.
        final StringBuilder longText = new StringBuilder(Html.fromHtml(
                getString(R.string.lib_notification_fgs_content_big_text), Html.FROM_HTML_MODE_LEGACY));
        final int foregroundServiceType;

        // SDK Ver. >= 10 (Q)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            if (!isSetPermission) {
                Log.w(Tag.OTHER, "GattClientService.myStartForeground() can not call ServiceCompat.startForeground()");
                return;
            }

            longText.append(Html.fromHtml("<br/>・" + getString(R.string.lib_notification_fgs_content_big_text_connected_device), Html.FROM_HTML_MODE_LEGACY));
            foregroundServiceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;

        } else {
            // SDK Ver. < 29 (Android10)
            if (isSetPermission) {
                longText.append(Html.fromHtml("<br/>・" + getString(R.string.lib_notification_fgs_content_big_text_connected_device), Html.FROM_HTML_MODE_LEGACY));
            }

            foregroundServiceType = 0;
        }

        final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(longText);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, "foreground")
                .setSmallIcon(smallIcon)
                .setContentIntent(contentIntent)
                .setTicker(null)
                .setContentTitle(getString(R.string.lib_notification_fgs_content_title))
                .setContentText(getString(R.string.lib_notification_fgs_content_text))
                .setStyle(bigTextStyle);


        // The stop action is added only on Android 12 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android12
            final NotificationCompat.Action action = new NotificationCompat.Action(android.R.drawable.ic_delete, getText(R.string.lib_notification_fgs_action_stop),
                    pendingIntent);
            builder.addAction(action);
        }

        Log.d(Tag.OTHER, "GattClientService.myStartForeground() call ServiceCompat.startForeground() / mIsForeground=>true");
        // FOREGROUND_NOTIFICATION_ID is shared, so later calls replace this notification rather
        // than adding another.
        ServiceCompat.startForeground(this, GshockplusUtil.FOREGROUND_NOTIFICATION_ID, builder.build(), foregroundServiceType);

        mIsForeground = true;
        GshockplusUtil.logForegroundServiceType(this);
    }

    /**
     * Refreshes the list from the database first, so a watch paired or deleted elsewhere is
     * counted correctly.
     */
    public boolean isPaired() {
        // リストを最新に保つために。
        final List<WatchInfo> infoList = getAndUpdateWatchInfoList();
        for (WatchInfo info : infoList) {
            if (info.isPaired()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Closing and nulling happen under the lock so no reader gets a closed wrapper; the value
     * cache is cleared with it because it belongs to the closed link.
     */
    private void closeBluetoothGatt() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
        }
        mRemoteValueCache.clear();
    }

    /**
     * Each server is closed before the map is emptied; readyRemoteGattServices calls this before
     * it builds new servers.
     */
    private void closeGshockplusServers() {
        for (Entry<GshockplusServer, IGshockplusServer> entry : mGshockplusServerMap.entrySet()) {
            entry.getValue().close();
        }
        mGshockplusServerMap.clear();
    }

    /**
     * Dispatches commands sent through startService; a null intent, which the platform passes when
     * it restarts a sticky service, falls straight through to the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            Log.d(Tag.OTHER, "GattClientService onStartCommand() ation=" + action);

            // The mail servers exist only while a link is configured, so these commands are
            // dropped when the server is absent.
            if (INTENT_ACTION_REQUEST_MANUAL_MAIL_CHECK.equals(action)) {
                final MailServer mailServer = getMailServer();
                if (mailServer != null) {
                    mailServer.requestManualMailCheck();
                }
            } else if (INTENT_ACTION_NOTIFICATION_DOCOMO_MAIL.equals(action)) {
                final DocomoMailServer docmoMailServer = getDocomoMailServer();
                if (docmoMailServer != null) {
                    docmoMailServer.onNewMailReceive(intent);
                }
            } else if (INTENT_ACTION_NOTIFICATION_AU_MAIL.equals(action)) {
                final AuMailServer auMailServer = getAuMailServer();
                if (auMailServer != null) {
                    auMailServer.onNewMailReceive(intent);
                }
            } else if (AppControlServer.getActionRegisterAppControl(this).equals(action)) {
                AppControlServer.onReceiveActionRegisterAppControl(this, intent);
            } else if ("com.dradania.gshockplus.intent.action.WRITE_MUSIC_TITLE".equals(action)) {
                // The title is written only when the MAC address in the intent matches the
                // connected device, so a command meant for another watch is ignored.
                final String macAddress = intent
                        .getStringExtra("com.dradania.gshockplus.intent.extra.DEVICE_INFORMATION");
                final String title = intent.getStringExtra("com.dradania.gshockplus.intent.extra.TITLE");
                if (macAddress != null && title != null) {
                    final BluetoothDevice device = getConnectionDevice();
                    if (device != null && macAddress.equals(device.getAddress())) {
                        // 接続中の場合のみ有効とする。
                        final RemoteMoreAlertNotificationService service = getMoreAlertNotificationService();
                        if (service != null) {
                            service.writeMoreAlertForLong((byte) 0x0A, (byte) 1, title);
                        }
                    }
                }

            } else if (ACTION_GTS_COMMAND.equals(action)) {
                // The clock gets the reported state, which may be CONNECTING while the raw state
                // is already CONNECTED.
                mGTSClock.onCommand(intent, getConnectionState());
            } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                // Marks the paired devices as not yet connected since boot before the service
                // moves to the foreground.
                mGattCallback.onBootCompleted();
                myStartForeground(true);

            } else if (ACTION_START_FOREGROUND.equals(action)) {
                final boolean aSuppressLocation = intent.getBooleanExtra(EXTRA_SUPPRESS_FOREGROUND_SERVICE_TYPE_LOCATION, false);
                myStartForeground(aSuppressLocation);

            } else if (ACTION_STOP_FOREGROUND.equals(action)) {
                stopForeground(Service.STOP_FOREGROUND_REMOVE);
                mIsForeground = false;
                Log.d(Tag.OTHER, "GattClientService.onStartCommand() mIsForeground=>false");
            } else if (ACTION_STOP_FOREGROUND_FROM_USER.equals(action)) {
                // ユーザーが通知から操作
                stopForeground(Service.STOP_FOREGROUND_REMOVE);
                mIsForeground = false;
                Log.d(Tag.OTHER, "GattClientService.onStartCommand() mIsForeground=>false");
            }
        }
        // The superclass chooses the restart mode for every command, including a null intent.
        return super.onStartCommand(intent, flags, startId);
    }

    // --------------------------------------------------------------------------------

    public GattServerService getGattServerService() {
        return mGattServerService;
    }

    public Handler getServiceHandler() {
        return mServiceHandler;
    }

    // ---------------------------------------------------------------------------------

    private void showOverlay() {
        // The overlay helpers are called from the bonding executor thread, so they post the UI
        // work to the main-thread handler.
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                final GshockplusApplicationBase mApplication = (GshockplusApplicationBase) getApplication();
                mApplication.showOverlay();
            }
        });
    }

    private void updateOverlayCloseTime() {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                final GshockplusApplicationBase mApplication = (GshockplusApplicationBase) getApplication();
                mApplication.updateOverlayCloseTime();
            }
        });
    }

    private void closeOverlay() {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                final GshockplusApplicationBase mApplication = (GshockplusApplicationBase) getApplication();
                mApplication.closeOverlay();
            }
        });
    }

    // ---------------------------------------------------------------------------------

    private final BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {

        // Time to wait after STATE_OFF during a restart before Bluetooth is turned on again.
        private static final int BLUETOOTH_ON_AT_OFF_DELAY = 5000;
        // Starts at -1, so a STATE_OFF broadcast runs the off handling only when the previous
        // broadcast reported STATE_ON.
        private int mBeforeState = -1;
        // Stored from onReceive so mBluetoothOnTask can check permissions with the receiver's
        // context.
        private Context mContext = null; //BroadcastReceiver onReceiveのcontext.

        // Turns Bluetooth back on at the end of a restart, unless a STATE_ON broadcast has already
        // set the state to NONE.
        private final Runnable mBluetoothOnTask = new Runnable() {

            @Override
            public void run() {
                if (!GshockplusUtil.isSetBluetoothPermission(mContext)){
                    Log.d(Tag.OTHER, "GattClientService mBluetoothOnTask BLUETOOTH_CONNECT or BLUETOOTH_SCAN permission denied.");
                    return;
                }

                if (sBluetoothRebootState != BluetoothRebootState.NONE) {
                    sBluetoothRebootState = BluetoothRebootState.NONE;
                    mBluetoothAdapter.enable();
                }
            }
        };

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing state extra gives -1, which matches no case, and that value is still
            // stored as mBeforeState.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            Log.d(Tag.BLUETOOTH, "onReceive BluetoothState state=" + state);

            mContext = context;
            switch (state) {
                // Bluetooth came on, so any restart is over; the pending re-enable becomes a no-op
                // because its state check finds NONE.
                case BluetoothAdapter.STATE_ON:
                    if (sBluetoothRebootState != BluetoothRebootState.NONE) {
                        sBluetoothRebootState = BluetoothRebootState.NONE;
                        mServiceHandler.removeCallbacks(mBluetoothOnTask);
                    }
                    onBluetoothStateOn();
                    break;
                // POSTING means disable() has not been issued yet, so a switch-off by someone else
                // abandons the restart rather than stacking another off on it.
                case BluetoothAdapter.STATE_TURNING_OFF:
                    if (sBluetoothRebootState == BluetoothRebootState.POSTING) {
                        sBluetoothRebootState = BluetoothRebootState.NONE;
                    }
                    onBluetoothStateOff();
                    break;
                // Off handling already ran on TURNING_OFF; it is repeated only when the adapter
                // jumped from ON straight to OFF.
                case BluetoothAdapter.STATE_OFF:
                    if (mBeforeState == BluetoothAdapter.STATE_ON) {
                        onBluetoothStateOff();
                    }
                    if (sBluetoothRebootState == BluetoothRebootState.REBOOTING) {
                        // Only a restart this service started turns Bluetooth back on, 5 s after
                        // it reported off.
                        schedule("private/reboot_bt", mBluetoothOnTask, BLUETOOTH_ON_AT_OFF_DELAY);
                    } else if (sBluetoothRebootState == BluetoothRebootState.POSTING) {
                        sBluetoothRebootState = BluetoothRebootState.NONE;
                    }
                    break;
            }

            // Recorded for every broadcast, including the -1 case.
            mBeforeState = state;
        }
    };

    /** 機内モードになった時の対応 */
    private final BroadcastReceiver mAirPlaneModeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The airplane-mode broadcast carries state=true when airplane mode is turned on;
            // turning it off needs no action here.
            final boolean enabled = intent.getBooleanExtra("state", false);
            Log.d(Tag.BLUETOOTH, "onReceive AirPlane state=" + enabled);
            if (enabled) {
                mGattCallback.onAirPlaneModeEnabled();
            }
        }
    };

    // ---------------------------------------------------------------------------------

    public static boolean isBluetoothEnabled(Context context) {
        Log.d(Tag.BLUETOOTH, "isBluetoothEnabled() state=" + sBluetoothRebootState);
        if (sBluetoothRebootState != BluetoothRebootState.NONE) {
            return true;
        }

        final BluetoothAdapter bluetoothAdapter = GshockplusUtil.getBluetoothAdapter(context);
        final int bluetoothState = bluetoothAdapter.getState();
        return bluetoothState== BluetoothAdapter.STATE_ON || bluetoothState == BluetoothAdapter.STATE_TURNING_ON;
    }

    private boolean isBluetoothAdapterEnabled() {
        return isBluetoothAdapterEnabled(mBluetoothAdapter);
    }

    /**
     * A pending or running restart counts as disabled, so connect attempts and settings prompts
     * are held back until Bluetooth is back on.
     */
    public boolean isBluetoothAdapterEnabled(BluetoothAdapter bluetoothAdapter) {
        switch (sBluetoothRebootState) {
            case POSTING:
            case REBOOTING:
                return false;
            default:
                break;
        }

        if (bluetoothAdapter == null) {
            return false;
        }
        return bluetoothAdapter.isEnabled();
    }

    /**
     * Restarts only start from STATE_ON, and the disable itself runs 500 ms later as a scheduled
     * task.
     */
    private void requestResetBluetooth() {
        final int state = mBluetoothAdapter.getState();
        Log.d(Tag.BLUETOOTH, "post requestResetBluetooth() state=" + state);
        if (state != BluetoothAdapter.STATE_ON) {
            Log.d(Tag.BLUETOOTH, "cancel requestResetBluetooth state=" + state);
            return;
        }

        sBluetoothRebootState = BluetoothRebootState.POSTING;
        schedule("private/reboot_bt", new Runnable() {
            @Override
            public void run() {
                // An earlier ON or TURNING_OFF broadcast may have set the state back to NONE,
                // which cancels the restart.
                if (sBluetoothRebootState == BluetoothRebootState.POSTING) {
                    final int state = mBluetoothAdapter.getState();
                    final boolean changed;
                    if (state == BluetoothAdapter.STATE_ON) {
                        // disable() returns true when switching off has started; only then does
                        // the state become REBOOTING and wait for STATE_OFF.
                        changed = mBluetoothAdapter.disable();
                    } else {
                        changed = false;
                    }
                    sBluetoothRebootState = changed ? BluetoothRebootState.REBOOTING
                            : BluetoothRebootState.NONE;
                    if (!changed) {
                        // Bluetooth変更できない場合、Stateの変更がないため、強制的にOFF時処理相当の呼び出し
                        notifyOnBluetoothStateChange(BluetoothAdapter.STATE_OFF);
                    }
                    Log.d(Tag.OTHER, "requestResetBluetooth state=" + state + ", changed=" + changed);
                }
            }
        }, REBOOT_BLUETOOTH_DELAY);
    }

    // ----------------------------------------------------------------------------------

    /**
     * @param device
     */
    public WatchInfo getWatchInfo(BluetoothDevice device) {
        final String deviceName;
        if (GshockplusUtil.isSetBluetoothPermission(this)) {
            Log.d(Tag.OTHER, "getWatchInfo getName()");
            deviceName = device.getName();
        } else {
            deviceName = "";
        }
        // Stores unknown devices, so any caller with the permission adds the device to
        // mWatchInfoList.
        return getWatchInfo(device, deviceName, true);
    }

    /**
     * 蓄積と取出を兼用する場合。
     *
     * @param device
     * @return
     */
    private WatchInfo getWatchInfo(BluetoothDevice device, String deviceName, boolean isStoredWatchInfo) {

        synchronized (mWatchInfoListLock) {
            WatchInfo info = null;
            int index = -1;

            if (!GshockplusUtil.isSetBluetoothPermission(this)) {
                Log.d(Tag.OTHER, "getWatchInfo isSetBluetoothPermission : false");
                for (WatchInfo x : mWatchInfoList) {
                    if (Objects.equals(device.getAddress(), x.getDevice().getAddress())) {
                        info = x;
                        index = mWatchInfoList.indexOf(x);
                        break;
                    }
                }
            } else {
                info = new WatchInfo(device, deviceName);
                index = mWatchInfoList.indexOf(info);
            }

            if (index < 0) {
                if (isStoredWatchInfo && info != null) {
                    mWatchInfoList.add(info);
                }
                return info;
            } else {
                info = mWatchInfoList.get(index);
                return info;
            }
        }
    }

    /**
     * A name reported by the system is enough; otherwise the device must already be in the list
     * with a name, and a nameless entry is removed so it is not kept.
     */
    private boolean isEnabledBluetoothDevice(BluetoothDevice device) {
        if (device == null) {
            return false;
        }

        if (device.getName() != null) {
            return true;
        }

        synchronized (mWatchInfoListLock) {
            // The monitor is re-entered inside getWatchInfo, which Java allows for the same
            // thread.
            final WatchInfo info = getWatchInfo(device);
            if (info == null) {
                return false;
            }

            if (info.getDeviceName() != null) {
                return true;
            }
            mWatchInfoList.remove(info);
            return false;
        }
    }

    public RemoteValueCache getRemoteValueCache() {
        return mRemoteValueCache;
    }

    // ----------------------------------------------------------------------------------

    public List<WatchInfo> getAndUpdateWatchInfoList() {
        synchronized (mWatchInfoListLock) {
            final List<WatchInfo> oldWatchInfoList = new ArrayList<WatchInfo>(mWatchInfoList);
            mWatchInfoList.clear();

            final GshockplusApplicationBase mApplication = (GshockplusApplicationBase) getApplication();
            final GshockplusDBHelper dBHelper = mApplication.getDBHelper();

            mWatchInfoList.addAll(dBHelper.getPairedWatchInfoList());

            for (WatchInfo info : oldWatchInfoList) {
                // Detached first so that only the instances kept in the new list report advertise
                // changes.
                info.setOnUpdateAdvertiseStateListener(null, null);

                final int index = mWatchInfoList.indexOf(info);

                if (index < 0) {
                    if (info.isAdvertising()) {
                        info.setOnUpdateAdvertiseStateListener(mOnAdvertiseStateChangedListener,
                                mServiceHandler);
                        info.setAdvertiseTime(info);
                        mWatchInfoList.add(info);
                    }
                } else {
                    final WatchInfo curInfo = mWatchInfoList.get(index);
                    curInfo.setOnUpdateAdvertiseStateListener(mOnAdvertiseStateChangedListener,
                            mServiceHandler);
                    curInfo.setAdvertiseTime(info);
                    curInfo.setBatteryLogLatest(info.getBatteryLogLatest());
                }
            }
            return new ArrayList<WatchInfo>(mWatchInfoList);
        }
    }

    /**
     * Reads the database directly rather than the cached list, so it does not change
     * mWatchInfoList.
     */
    public boolean hasPairingPairedWatch() {
        synchronized (mWatchInfoListLock) {
            final GshockplusApplicationBase mApplication = (GshockplusApplicationBase) getApplication();
            final GshockplusDBHelper dBHelper = mApplication.getDBHelper();
            return !dBHelper.getPairedWatchInfoList().isEmpty();
        }
    }

    /**
     * Stamps the connect time and, for a recognised device type that is not yet paired, picks a
     * display name. Limited-name types go through updateLimitedWatchName; others get "(n)"
     * appended. Example: with paired entries named "W" and "W(2)", suffix 1 gives "W" (taken), 2
     * gives "W(2)" (taken), 3 gives "W(3)", which is chosen.
     */
    private void updateConnectedWatchInfo(WatchInfo info) {
        synchronized (mWatchInfoListLock) {
            info.setConnectedTime(TimeCorrectInfo.getInstance().currentTimeMillis());

            String name = info.getDeviceName();
            final DeviceType deviceType = DeviceType.getDeviceType(name);
            // Paired watches keep their existing name, and an unrecognised device type gets none.
            if (info.isPaired() || deviceType == null) {
                return;
            }

            if (deviceType.isLimitedWatchName()) {
                name = updateLimitedWatchName(deviceType, info.getName());
                info.setName(name);
                return;
            }

            for (int suffix = 1;; suffix++) {
                boolean isExists = false;
                String suffixName = name;
                if (suffix != 1) {
                    suffixName += "(" + suffix + ")";
                }

                // Only paired entries count as taken names; unpaired or advertising entries may
                // share a name.
                for (WatchInfo listInfo : mWatchInfoList) {
                    if (!listInfo.isPaired()) {
                        continue;
                    }

                    final String listWatchName = listInfo.getName();
                    if (suffixName.equals(listWatchName)) {
                        isExists = true;
                        break;
                    }
                }

                if (!isExists) {
                    info.setName(suffixName);
                    break;
                }
            }
        }
    }

    /**
     * Shortens the seed to the limit minus 2, leaving room for "_n". Example with a limit of 8 and
     * seed "ABCDEFGHIJ": suffix 1 tries the full seed untruncated, then "ABCDEF_2" and onward, and
     * at suffix 9 "ABCDEF_9" is returned without checking whether it is taken. A null seed gives
     * null.
     */
    public String updateLimitedWatchName(DeviceType deviceType, String seedName) {
        if (seedName == null) {
            return null;
        }

        final int nameLength = GshockplusUtil.getLimitedWatchNameLength(deviceType);
        int seed = nameLength - 2;
        if (seedName.length() <= seed) {
            seed = seedName.length();
        }
        String resName = seedName.substring(0, seed);

        // Holds the list lock for the whole search so no other thread adds a name between the
        // check and the return.
        synchronized (mWatchInfoListLock) {
            for (int suffix = 1;; suffix++) {
                boolean isExists = false;
                String suffixName = seedName;
                if (suffix != 1) {
                    suffixName = resName + "_" + suffix;
                }
                // 既に大量にリストがある場合は管理をやめる。
                if (suffix >= 9) {
                    return suffixName;
                }

                for (WatchInfo listInfo : mWatchInfoList) {
                    if (!listInfo.isPaired()) {
                        continue;
                    }

                    final String listWatchName = listInfo.getName();
                    if (suffixName.equals(listWatchName)) {
                        isExists = true;
                        break;
                    }
                }

                if (!isExists) {
                    return suffixName;
                }
            }
        }
    }

    /**
     * The name is chosen before the insert, so the stored row carries the final unique name.
     */
    public void saveWatchInfo(WatchInfo info) {
        final GshockplusApplicationBase mApplication = (GshockplusApplicationBase) getApplication();
        final GshockplusDBHelper dBHelper = mApplication.getDBHelper();

        updateConnectedWatchInfo(info);
        dBHelper.insertOrUpdatePairedWatchInfo(info);
    }

    /**
     * Does nothing for a null device or a device with no list entry.
     */
    public void deleteWatchInfo(BluetoothDevice device) {
        if (device != null) {
            final WatchInfo info = getWatchInfo(device);
            if (info != null) {
                deleteWatchInfo(info);
            }
        }
    }

    /**
     * Removes the watch from the database, the list, the reconnect set and the boot gate, so a
     * deleted watch can no longer keep automatic connection blocked.
     */
    public void deleteWatchInfo(WatchInfo info) {
        GshockplusPrefs.setClearAppPairing(this, true);
        synchronized (mWatchInfoListLock) {
            final GshockplusApplicationBase mApplication = (GshockplusApplicationBase) getApplication();
            final GshockplusDBHelper dBHelper = mApplication.getDBHelper();

            dBHelper.deletePairedWatch(info);
            mWatchInfoList.remove(info);
            mScanConnector.cancelReconnect(info.getDevice());
            mGattCallback.removeNotConnectedAfterBootCompletedDevice(info.getDevice());
        }
    }

    // ----------------------------------------------------------------------------------

    public void reloadScanConnector() {
        Log.d(Tag.BLUETOOTH, "called public scan api. reloadScanConnector()");
        Mode mode = Mode.STOP;

        if (mScanConnector != null) {
            mode = mScanConnector.getMode();
            mScanConnector.setMode(Mode.STOP);
        }

        if (GshockplusPrefs.isUseAutoConnect(this) && mGattCallback.isEnableUseConnectAuto()) {
            mScanConnector = new AutoScanConnector(this, mScanCallback, mCallScanConnectHandler,
                mGattCallback);
        } else {
            mScanConnector = new ManualScanConnector(this, mScanCallback, mCallScanConnectHandler);
        }

        mScanConnector.setMode(mode);
    }

    /**
     * Only changes the mode when the connector is running; in STOP the request is just stored and
     * used by the next startReconnect.
     */
    public void startScan() {
        Log.d(Tag.BLUETOOTH, "called public scan api. startScan()");
        mScanRequesting = true;
        if (mScanConnector.getMode() != Mode.STOP) {
            mScanConnector.setMode(Mode.SCAN_AND_RECONNECT);
        }
    }

    public void stopScan() {
        Log.d(Tag.BLUETOOTH, "called public scan api. stopScan()");
        mScanRequesting = false;
        if (mScanConnector.getMode() != Mode.STOP) {
            mScanConnector.setMode(Mode.RECONNECT);
        }
    }

    /**
     * Does nothing if a forced stop is already in place; the flag makes startReconnect a no-op
     * until cancelForceStopScanAndReconnect.
     */
    public void forceStopScanAndReconnect() {
        if (mStopReconnectRequesting) {
            return;
        }
        Log.d(Tag.BLUETOOTH, "called public scan api. forceStopScanAndReconnect()");
        mStopReconnectRequesting = true;

        stopScanAndReconnect();
    }


    /**
     * Reconnect resumes only when Bluetooth is usable and no link exists or is being made.
     */
    public void cancelForceStopScanAndReconnect() {
        if (!mStopReconnectRequesting) {
            return;
        }
        Log.d(Tag.BLUETOOTH, "called public scan api. cancelForceStopScanAndReconnect()");
        mStopReconnectRequesting = false;

        if (!isBluetoothAdapterEnabled()) {
            return;
        }

        // 未接続の場合のみ再接続する。
        if (getConnectionState() == ConnectionState.DISCONNECTED) {
            startReconnect();
        }
    }

    /**
     * Every automatic reconnect goes through here, so the forced-stop flag blocks it wherever the
     * call comes from.
     */
    private void startReconnect() {
        if (mStopReconnectRequesting) {
            return;
        }
        final Mode mode = (mScanRequesting) ? Mode.SCAN_AND_RECONNECT : Mode.RECONNECT;
        mScanConnector.setMode(mode);
    }

    private void stopScanAndReconnect() {
        mScanConnector.setMode(Mode.STOP);
    }

    private void restartScanIfNeeded() {
        mScanConnector.restartScanIfNeeded();
    }

    // ----------------------------------------------------------------------------------

    private final Set<IOnConnectionStateChangeListener> mOnConnectionStateChangeListeners = new HashSet<IOnConnectionStateChangeListener>();

    public void addOnConnectionStateChangeListener(IOnConnectionStateChangeListener listener) {
        mOnConnectionStateChangeListeners.add(listener);
    }

    public void removeOnConnectionStateChangeListener(IOnConnectionStateChangeListener listener) {
        mOnConnectionStateChangeListeners.remove(listener);
    }

    private void notifyOnBluetoothStateChange(int bluetoothState) {
        final List<IOnConnectionStateChangeListener> listeners = new ArrayList<IOnConnectionStateChangeListener>(
            mOnConnectionStateChangeListeners);

        for (IOnConnectionStateChangeListener listener : listeners) {
            listener.onBluetoothStateChange(bluetoothState);
        }
    }

    /**
     * Uses -1 for the feature kinds when configuration has not reported any.
     */
    private void setAndNotifyOnConnectionStateChange(BluetoothDevice connectionDevice,
        int connectionError, ConnectionState connectionState, boolean isConnection) {

        setAndNotifyOnConnectionStateChange(connectionDevice, connectionError, connectionState,
            isConnection, -1);
    }

    /**
     * Always stores the state; CONNECTING stops scanning, DISCONNECTED restarts reconnect, and
     * both tell other apps. CONNECTED does neither. notify=false skips only the listener
     * callbacks.
     */
    private void setAndNotifyOnConnectionStateChange(BluetoothDevice connectionDevice,
        int connectionError, ConnectionState connectionState, boolean notify, int featureKinds) {

        Log.d(Tag.BLUETOOTH, "setAndNotifyOnConnectionStateChange device=" + connectionDevice
                + ", connectState=" + connectionState + ", kinds=" + featureKinds + ", notify="
                + notify);

        mConnectionState = connectionState;

        if (mConnectionState == ConnectionState.CONNECTING) {
            stopScanAndReconnect();
            sendResponseConnectionBroadcast();
        } else if (mConnectionState == ConnectionState.DISCONNECTED) {
            startReconnect();
            sendResponseConnectionBroadcast();
        }

        if (!notify) {
            return;
        }

        final List<IOnConnectionStateChangeListener> listeners = new ArrayList<IOnConnectionStateChangeListener>(
            mOnConnectionStateChangeListeners);

        for (IOnConnectionStateChangeListener listener : listeners) {
            listener.onConnectionStateChange(connectionDevice, connectionError, connectionState,
                featureKinds);
        }
    }

    private void notifyOnChangedAdvertiseState(WatchInfo info) {

        final List<IOnConnectionStateChangeListener> listeners = new ArrayList<IOnConnectionStateChangeListener>(
            mOnConnectionStateChangeListeners);

        for (IOnConnectionStateChangeListener listener : listeners) {
            listener.onChangedAdvertiseState(info);
        }
    }

    /**
     * Runs on the main handler; the kinds value is stored before readyReadTxPower, which reads it
     * to pick the poll interval, and RSSI polling is started before TX-power polling.
     */
    private void notifyOnFinishedConfiguration(BluetoothDevice connectedDevice,
        final ConnectType aConnectType, final int aWfsBlefKindsOfConnection) {

        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                mWfsBlefKindsOfConnection = aWfsBlefKindsOfConnection;
                for (Entry<GshockplusServer, IGshockplusServer> entry : mGshockplusServerMap
                        .entrySet()) {
                    entry.getValue().onFinishedConfiguration(aConnectType);
                }
                mSpeedServer.onFinishedConfiguration();

                initReadRemoteRssi();
                readyReadTxPower();
            }
        });
    }

    /**
     * Allows four calls in quick succession and refuses the fifth: calls at 0, 1, 2 and 3 s raise
     * the counter from 0 to 3 and pass, and the call at 4 s finds 3 > 2. Every call moves the
     * last-call time, so refusals continue until a gap longer than 7 s resets the counter.
     */
    private boolean isBluetoothSafe() {
        final long currentCallTime = System.currentTimeMillis();
        if ((currentCallTime - bluetoothSafeLastCallTime) > bluetoothSafeIntervalTime) {
            bluetoothSafeCallCounter = 0;
            bluetoothSafeLastCallTime = currentCallTime;
            return true;
        }
        bluetoothSafeLastCallTime = currentCallTime;
        if (bluetoothSafeCallCounter > bluetoothSafeMaxConter) {
            return false;
        }
        bluetoothSafeCallCounter++;
        return true;
    }

    /**
     * Null before onCreate sets it and after onDestroy, so connectInternal checks it before
     * posting.
     */
    private Handler mCallScanConnectHandler;

    /**
     * Clears the last failure cause, then connects with the connect type stored on the WatchInfo,
     * or NORMAL if there is none; null or unknown devices are ignored.
     */
    public void connect(BluetoothDevice device) {
        mGattCallback.setLastFailureCause(FailureCause.UNKNWON);

        if (device == null) {
            return;
        }

        final WatchInfo watchInfo = getWatchInfo(device);
        if (watchInfo == null) {
            return;
        }

        ConnectType connectType = watchInfo.getConnectType();
        if (connectType == null) {
            connectType = ConnectType.NORMAL;
        }
        connectInternal(device, connectType, true);
    }

    /**
     * Within 8 s of a user connect request, failures are retried silently and getConnectionState
     * reports CONNECTING. Example: request at 100 000 ms elapsed, failure at 105 000 gives 5 000 <
     * 8 000, so it is retried; at 109 000 the failure is reported.
     */
    private boolean isAllowedConnectFailed() {
        return SystemClock.elapsedRealtime() - mConnectRequestTime < CONNECT_FAILED_ALLOWED_TIME;
    }

    /**
     * Zero closes the window, because elapsedRealtime counts from boot and is over 8 s on any
     * device that has been up that long.
     */
    private void resetAllowedConnectFailed() {
        mConnectRequestTime = 0;
    }

    /**
     * Retries pass checkRequest=false, so the 8 s window keeps the time of the original request
     * and is not extended.
     */
    private void connectInternal(final BluetoothDevice aDevice, final ConnectType aConnectType,
        boolean checkRequest) {
        if (checkRequest) {
            mConnectRequestDevice = aDevice;
            mConnectRequestTime = SystemClock.elapsedRealtime();
        }

        Log.d(Tag.BLUETOOTH, "post connect device=" + aDevice);

        if (mCallScanConnectHandler != null)
            mCallScanConnectHandler.post(new Runnable() {
                @Override
                public void run() {

                    Log.d(Tag.BLUETOOTH, "connect device=" + aDevice
                            + ", connect-type=" + aConnectType
                            + ", app-version=" + GshockplusUtil.getApplicationVersionName(GattClientService.this));

                    // Checked on the handler thread, so a restart that began after the post still
                    // cancels the connect.
                    if (!isBluetoothAdapterEnabled()) {
                        return;
                    }
                    Log.d(Tag.BLUETOOTH, "bonded devices = "
                            + mBluetoothAdapter.getBondedDevices());

                    // Scanning stops before connecting; setAndNotifyOnConnectionStateChange would
                    // stop it anyway on CONNECTING.
                    stopScanAndReconnect();
                    // Arms the 10 s timeout for reaching the connected state;
                    // onConnectionStateChange cancels it.
                    mGattCallback.setConnectionTimeoutTask(aDevice, true);
                    mConnectType = aConnectType;

                    if (aDevice == null) {
                        return;
                    }

                    final WatchInfo watchInfo = getWatchInfo(aDevice);
                    if (watchInfo == null) {
                        return;
                    }
                    if (watchInfo.isAdvertising()) {
                        watchInfo.updateAdvertiseTime(aConnectType);
                    }

                    final BluetoothGattWrapper bluetoothGatt;
                    synchronized (mBluetoothGattLock) {
                        bluetoothGatt = mBluetoothGatt;
                    }

                    final int connectBondState = aDevice.getBondState();
                    final DeviceType deviceType = watchInfo.getDeviceType();
                    final boolean isFindMeEnable = deviceType != null
                            && deviceType.isPartTimeLink();
                    final boolean isFw = isConnectedOnFW(aDevice);

                    boolean isConnect;
                    // A device that is not bonded is removed from the wait-first-write set, so
                    // configuration does not treat it as one.
                    if (connectBondState != BluetoothDevice.BOND_BONDED) {
                        mGattCallback.removeWaitFirstWriteDevice(aDevice);
                    }
                    // A fresh connectGatt with autoConnect=false is used unless the wrapper
                    // already holds this device, the type is not part-time link, the system does
                    // not already list it as connected, and the platform needs the reconnect API;
                    // only then is connect() called on the existing wrapper.
                    if (bluetoothGatt == null ||
                        !aDevice.equals(bluetoothGatt.getDevice()) ||
                        isFindMeEnable ||
                        isFw ||
                        !GshockplusUtil.isNeedCallReconnectApi()) {
                        closeBluetoothGatt();
                        final BluetoothGatt newBluetoothGatt = aDevice.connectGatt(
                            GattClientService.this, false, mGattCallback);
                        synchronized (mBluetoothGattLock) {
                            mBluetoothGatt = BluetoothGattWrapper.newInstance(newBluetoothGatt);
                        }
                        isConnect = (newBluetoothGatt != null);
                    } else {
                        Log.d(Tag.BLUETOOTH, "call reconnect API");
                        isConnect = bluetoothGatt.connect();
                    }

                    // When the utility allows it for this device type and bond state, low-power
                    // connection priority is requested 50 ms after the connect call, on whichever
                    // wrapper is current by then.
                    if (isConnect &&
                        GshockplusUtil.isCallConnectionPriorityOnConnect(GattClientService.this,
                            deviceType, connectBondState,
                            mGattCallback.isConnectedAfterBootDevice(aDevice))) {
                        schedule("private/connection_update", new Runnable() {
                            @Override
                            public void run() {
                                synchronized (mBluetoothGattLock) {
                                    if (mBluetoothGatt != null) {
                                        mBluetoothGatt
                                                .requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);
                                    }
                                }
                            }
                        }, 50);
                    }
                    // State still becomes CONNECTING on failure; the 10 s timeout armed above then
                    // ends the attempt through failToConnect.
                    if (!isConnect) {
                        Log.w(Tag.BLUETOOTH, "connection failed.");
                    }
                    setAndNotifyOnConnectionStateChange(aDevice, BluetoothGatt.GATT_SUCCESS,
                        ConnectionState.CONNECTING, true);
                }
            });
    }

    /**
     * Other packages with the WATCH permission drop their links; this app ignores its own
     * broadcast because the receiver checks the package name.
     */
    public void disconnectAllApps() {
        final Intent intent = new Intent(INTENT_ACTION_DISCONNECT);
        intent.putExtra(INTENT_EXTRA_PACKAGE_NAME, getPackageName());
        sendBroadcast(intent, "com.dradania.gshockplus.permission.WATCH");
        mIsConnectOtherApp = false;
    }

    public boolean isConnectOtherApp() {
        return mIsConnectOtherApp;
    }

    /**
     * Tries, in order: a plain disconnect when the platform does not need the setting write, a
     * Bluetooth restart for device types flagged for it, or writing the disconnect setting to the
     * watch through the watch-features service. A failed read or write falls back to a plain
     * disconnect.
     */
    public void disconnectCompatible() {
        mAnalyticsServer.setDisconnectedFromUser();
        if (!GshockplusUtil.isUseSettingForBleForDisconnect()) {
            disconnect();
            return;
        }

        final DeviceType deviceType = getConnectionDeviceType();
        if (deviceType != null && deviceType.isRebootBtInsteadOfSettingForBLEOnDisconnect()) {
            Log.d(Tag.BLUETOOTH, "disconnectCompatible() reboot bluetooth for disconnect.");
            requestResetBluetooth();
            return;
        }

        final RemoteCasioWatchFeaturesService service = getCasioWatchFeaturesService();
        if (service == null) {
            Log.w(Tag.BLUETOOTH, "disconnectCompatible() service is null.");
            disconnect();
            return;
        }

        // Closes the retry window so the disconnect that follows is not retried as a failed
        // connect.
        resetAllowedConnectFailed();

        // The listener removes itself after the write answer or a failed read, so repeated calls
        // do not pile up handlers.
        service.addListener(new RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSettingForBLE(int status, byte[] value, boolean fromCallback) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    service.writeCasioSettingForBLEForDisconnect(value);
                } else {
                    Log.w(Tag.BLUETOOTH, "disconnectCompatible() failed read Setting for BLE.");
                    service.removeListener(this);
                    disconnect();
                }
            }

            @Override
            public void onWriteSettingForBLE(int status, boolean fromCallback) {
                service.removeListener(this);
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    disconnect();
                }
            }
        });

        // A cached setting value skips the read and goes straight to the write.
        final byte[] oldValue = getRemoteValueCache().get(GattUuid.CASIO_WATCH_FEATURES_SERVICE,
            GattUuid.CASIO_SETTING_FOR_BLE);
        if (oldValue == null) {
            service.readCasioSettingForBLE();
        } else {
            service.writeCasioSettingForBLEForDisconnect(oldValue);
        }
    }

    private void disconnect() {
        resetAllowedConnectFailed();
        disconnectInternal(true);
    }

    /**
     * Without a GATT the disconnected handling still runs with a null device and no listener
     * notification, so the state becomes DISCONNECTED.
     */
    private void disconnectInternal(boolean isConnection) {
        Log.d(Tag.BLUETOOTH, "disconnect");
        final BluetoothGattWrapper bluetoothGatt;
        synchronized (mBluetoothGattLock) {
            bluetoothGatt = mBluetoothGatt;
        }
        if (bluetoothGatt == null) {
            BluetoothDevice nullDevice = null;
            mGattCallback.disconnected(nullDevice, false);
            return;
        }
        final BluetoothDevice disconnectDevice = bluetoothGatt.getDevice();
        bluetoothGatt.disconnect();
        mGattCallback.disconnected(disconnectDevice, isConnection);
    }

    /**
     * Null while disconnected even if a GATT wrapper still exists.
     */
    public BluetoothDevice getConnectionDevice() {
        if (mConnectionState == ConnectionState.DISCONNECTED) {
            //未接続の場合,アクセスしない
            return null;
        }
        final BluetoothGattWrapper bluetoothGattWrapper;
        synchronized (mBluetoothGattLock) {
            bluetoothGattWrapper = mBluetoothGatt;
        }
        if (bluetoothGattWrapper == null) {
            return null;
        }
        return bluetoothGattWrapper.getDevice();
    }

    public DeviceType getConnectionDeviceType() {
        final BluetoothDevice device = getConnectionDevice();
        if (device == null) {
            return null;
        }
        final WatchInfo info = getWatchInfo(device);
        if (info == null) {
            return null;
        }
        return info.getDeviceType();
    }

    /**
     * Reports CONNECTING for a raw DISCONNECTED inside the 8 s retry window, and for a raw
     * CONNECTED link whose type is not NORMAL, so a FINDME link never appears as CONNECTED to
     * callers.
     */
    public ConnectionState getConnectionState() {
        if (mConnectionState == ConnectionState.DISCONNECTED && isAllowedConnectFailed()) {
            return ConnectionState.CONNECTING;
        } else if (mConnectionState == ConnectionState.CONNECTED
                && mConnectType != ConnectType.NORMAL) {
            return ConnectionState.CONNECTING;
        }
        return mConnectionState;
    }

    public boolean isConnectedOnFW(BluetoothDevice aDevice) {
        return getConnectedDeicesOnFW().contains(aDevice);
    }

    /**
     * removeBond is called by reflection; any exception, including a missing method, is logged and
     * otherwise ignored.
     */
    private void unpairDevice(BluetoothDevice device) {
        if (device == null || !GshockplusUtil.isEnableCallRemoveBondApi(this)) {
            return;
        }
        try {
            Method method = BluetoothDevice.class.getMethod("removeBond");
            method.invoke(device);
        } catch (Exception e) {
            Log.w(Tag.BLUETOOTH, "cannot unpair device. device=" + device);
        }
    }

    /**
     * Returns system GATT connections whose names pass the device-name filter; an empty list when
     * Bluetooth is unusable or the permission is missing.
     */
    public List<BluetoothDevice> getConnectedDeicesOnFW() {
        if (!isBluetoothAdapterEnabled()) {
            return Collections.emptyList();
        }
        BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (!GshockplusUtil.isSetBluetoothPermission(this)){
            return Collections.emptyList();
        }
        final List<BluetoothDevice> connectedDevices = btManager.getConnectedDevices(BluetoothProfile.GATT);
        if (connectedDevices == null) {
            return Collections.emptyList();
        }

        List<BluetoothDevice> returnDevices = new ArrayList<BluetoothDevice>();
        for (BluetoothDevice device : connectedDevices) {
            String name = device.getName();
            // The permission was checked above, so the lookup takes the path that always returns a
            // WatchInfo, and isStoredWatchInfo=false keeps these devices out of the list.
            WatchInfo info = getWatchInfo(device, name, false);
            if (isEnabledDeviceName(info.getDeviceName())) {
                returnDevices.add(device);
            }
        }
        return returnDevices;
    }

    BluetoothGattWrapper getBluetoothGatt() {
        synchronized (mBluetoothGattLock) {
            return mBluetoothGatt;
        }
    }

    public boolean hasService(GattUuid uuid) {
        final BluetoothGattWrapper bluetoothGatt;
        synchronized (mBluetoothGattLock) {
            bluetoothGatt = mBluetoothGatt;
        }
        if (bluetoothGatt == null) {
            return false;
        }

        return bluetoothGatt.getService(uuid.getUuid()) != null;
    }

    public boolean hasCharacteristic(GattUuid serviceUuid, GattUuid charUuid) {
        final BluetoothGattWrapper bluetoothGatt;
        synchronized (mBluetoothGattLock) {
            bluetoothGatt = mBluetoothGatt;
        }
        if (bluetoothGatt == null) {
            return false;
        }
        final BluetoothGattService service = bluetoothGatt.getService(serviceUuid.getUuid());
        if (service == null) {
            return false;
        }
        return service.getCharacteristic(charUuid.getUuid()) != null;
    }

    /**
     * Reconnect after Bluetooth comes on is skipped when isBluetoothSafe refuses, which only this
     * method calls, so frequent ON events stop triggering reconnects until a quiet gap of more
     * than 7 s.
     */
    private void onBluetoothStateOn() {
        mGattCallback.onBluetoothStateEnabled();
        getAndUpdateWatchInfoList();
        notifyOnBluetoothStateChange(BluetoothAdapter.STATE_ON);
        if (isBluetoothSafe()) {
            startReconnect();
        }
    }

    /**
     * Disconnects any link that exists or is being made, and resets the other-app flags because
     * their links end too.
     */
    private void onBluetoothStateOff() {
        mGattCallback.onBluetoothStateDisabled();
        if (getConnectionState() != ConnectionState.DISCONNECTED) {
            disconnect();
        }
        mIsConnectOtherApp = false;
        mNeedScanForOtherApp = false;
        notifyOnBluetoothStateChange(BluetoothAdapter.STATE_OFF);
    }

    /**
     * Enabling takes effect 1 000 ms later on the uptime clock; disabling sets Long.MAX_VALUE,
     * which uptime never exceeds.
     */
    public void setEnabledAutoConnection(boolean enabled) {
        Log.d(Tag.BLUETOOTH, "setEnabledAutoConnection enable=" + enabled);
        mDisableAutoConnectionTime = enabled ? SystemClock.uptimeMillis()
            + ENABLE_AUTO_CONNECTION_DELAY : Long.MAX_VALUE;
    }

    /**
     * True only while disconnected and after the time set by setEnabledAutoConnection.
     */
    boolean isEnabledAutoConnection() {
        if (getConnectionState() != ConnectionState.DISCONNECTED) {
            return false;
        }

        return SystemClock.uptimeMillis() > mDisableAutoConnectionTime;
    }

    /**
     * Lowercases the name with the English locale and checks whether it contains any configured
     * filter, so only lowercase filter entries can match.
     */
    protected boolean isEnabledDeviceName(String deviceName) {
        if (deviceName == null) {
            return false;
        }
        final String lowerCaseName = deviceName.toLowerCase(Locale.ENGLISH);
        final GshockplusApplicationBase mApplication = (GshockplusApplicationBase) getApplication();
        final String[] filterNames = mApplication.getConfig().mEnableDeviceNameFilter;

        for (String filterName : filterNames) {
            if (lowerCaseName.contains(filterName)) {
                return true;
            }
        }
        return false;
    }

    // -----------------------------------------------------------------

    public boolean isNeedScanForOtherApp() {
        return mNeedScanForOtherApp;
    }

    /**
     * The two scan receivers are exclusive: the broadcasting app takes scan-control commands, the
     * others take forwarded results. All are exported, need the WATCH permission and run on the
     * main handler.
     */
    private void registerGshockplusScanReceiver() {
        if (GshockplusUtil.isSenderBroadcastLeScan(this)) {
            mGshockplusScanReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();
                    Log.d(Tag.BLUETOOTH, "GshockplusScanReceiver onReceive broadcast. action="
                            + action);
                    if (INTENT_ACTION_RESTART_SCAN.equals(action)) {
                        restartScanIfNeeded();
                    } else if (INTENT_ACTION_START_SCAN.equals(action)) {
                        // Another app needs results; scanning starts only if no link exists or is
                        // being made.
                        mNeedScanForOtherApp = true;
                        if (getConnectionState() == ConnectionState.DISCONNECTED) {
                            startReconnect();
                        }
                    } else if (INTENT_ACTION_STOP_SCAN.equals(action)) {
                        mNeedScanForOtherApp = false;
                        stopScanAndReconnect();
                    }
                }
            };
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(INTENT_ACTION_RESTART_SCAN);
            intentFilter.addAction(INTENT_ACTION_START_SCAN);
            intentFilter.addAction(INTENT_ACTION_STOP_SCAN);
            ContextCompat.registerReceiver(this, mGshockplusScanReceiver, intentFilter,
                    "com.dradania.gshockplus.permission.WATCH", mServiceHandler, ContextCompat.RECEIVER_EXPORTED);

        } else {
            mGshockplusOnLeScanReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final BluetoothDevice device = (BluetoothDevice) intent
                            .getParcelableExtra(INTENT_EXTRA_BLUETOOTH_DEVICE);
                    final int rssi = intent.getIntExtra(INTENT_EXTRA_RSSI, -1);
                    final byte[] scanRecord = intent.getByteArrayExtra(INTENT_EXTRA_SCAN_RECORD);

                    Log.d(Tag.BLUETOOTH, "onReceive LE_SCAN broadcast.");
                    // Forwarded results go into the connector as if this app had scanned them.
                    mScanConnector.onLeScanFromOtherApp(device, rssi, scanRecord);
                }
            };

            final IntentFilter intentFilter = new IntentFilter(INTENT_ACTION_LE_SCAN);
            ContextCompat.registerReceiver(this, mGshockplusOnLeScanReceiver, intentFilter,
                    "com.dradania.gshockplus.permission.WATCH", mServiceHandler, ContextCompat.RECEIVER_EXPORTED);
        }

        mGshockplusConnectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                Log.d(Tag.BLUETOOTH, "onReceive broadcast. action=" + action);
                if (INTENT_ACTION_DISCONNECT.equals(action)) {
                    final String packageName = intent.getStringExtra(INTENT_EXTRA_PACKAGE_NAME);
                    // Ignores this app's own DISCONNECT broadcast.
                    if (getPackageName().equals(packageName)) {
                        return;
                    }
                    if (getConnectionState() != ConnectionState.DISCONNECTED) {
                        disconnectCompatible();
                    }
                } else if (INTENT_ACTION_QUERY_CONNECTION.equals(action)) {
                    sendResponseConnectionBroadcast();
                } else if (INTENT_ACTION_RESPONSE_CONNECTION.equals(action)) {
                    final String packageName = intent.getStringExtra(INTENT_EXTRA_PACKAGE_NAME);
                    if (getPackageName().equals(packageName)) {
                        return;
                    }
                    mIsConnectOtherApp = intent.getBooleanExtra(INTENT_EXTRA_IS_CONNECT, false);
                }
            }
        };
        final IntentFilter intentFilter = new IntentFilter(INTENT_ACTION_DISCONNECT);
        intentFilter.addAction(INTENT_ACTION_DISCONNECT);
        intentFilter.addAction(INTENT_ACTION_QUERY_CONNECTION);
        intentFilter.addAction(INTENT_ACTION_RESPONSE_CONNECTION);
        ContextCompat.registerReceiver(this, mGshockplusConnectionReceiver, intentFilter,
                "com.dradania.gshockplus.permission.WATCH", mServiceHandler, ContextCompat.RECEIVER_EXPORTED);

        // 他アプリの接続状態を問い合わせる。
        mIsConnectOtherApp = false;
        final Intent sendIntent = new Intent(INTENT_ACTION_QUERY_CONNECTION);
        sendBroadcast(sendIntent, "com.dradania.gshockplus.permission.WATCH");
    }

    /**
     * Reports whether this app has a link or is making one, using getConnectionState so the retry
     * window counts as connected.
     */
    private void sendResponseConnectionBroadcast() {
        final Intent intent = new Intent(INTENT_ACTION_RESPONSE_CONNECTION);
        intent.putExtra(INTENT_EXTRA_PACKAGE_NAME, getPackageName());
        intent.putExtra(INTENT_EXTRA_IS_CONNECT,
                getConnectionState() != ConnectionState.DISCONNECTED);
        sendBroadcast(intent, "com.dradania.gshockplus.permission.WATCH");
    }

    /**
     * Each receiver is unregistered only if it was registered, and its field is nulled so a second
     * call does nothing.
     */
    private void unregisterGshockplusScanReceiver() {
        if (mGshockplusScanReceiver != null) {
            unregisterReceiver(mGshockplusScanReceiver);
            mGshockplusScanReceiver = null;
        }
        if (mGshockplusOnLeScanReceiver != null) {
            unregisterReceiver(mGshockplusOnLeScanReceiver);
            mGshockplusOnLeScanReceiver = null;
        }
        if (mGshockplusConnectionReceiver != null) {
            unregisterReceiver(mGshockplusConnectionReceiver);
            mGshockplusConnectionReceiver = null;
        }
    }

    // ----------------------------------------------------------------------------------

    public void onReadNameOfApplication() {
        if (mGattCallback.isServiceDiscovering()) {
            disconnect();
        }
    }

    // ----------------------------------------------------------------------------------

    /** Remote サービス */
    private final Map<RemoteGattService, RemoteGattServiceBase> mRemoteGattServicesMap = new ConcurrentHashMap<RemoteGattService, RemoteGattServiceBase>();

    /**
     * Builds one wrapper per remote service the watch offers, or all of them when the all-features
     * characteristic exists, then closes the old feature servers and builds new ones for this
     * device and connect type. Part-time-link devices get neither the call, calendar, time, SMS,
     * social nor carrier-mail servers.
     */
    private void readyRemoteGattServices() {
        final BluetoothGattWrapper bluetoothGatt;
        synchronized (mBluetoothGattLock) {
            bluetoothGatt = mBluetoothGatt;
        }
        if (bluetoothGatt == null) {
            return;
        }

        final Handler serviceHandler = mServiceHandler;

        boolean hasCasioFeature = hasCharacteristic(GattUuid.CASIO_WATCH_FEATURES_SERVICE,
            GattUuid.CASIO_ALL_FEATURES);

        final BluetoothDevice device = bluetoothGatt.getDevice();
        if (device == null) {
            return;
        }
        final WatchInfo watchinfo = getWatchInfo(device);
        if (watchinfo == null) {
            return;
        }
        final DeviceType deviceType = watchinfo.getDeviceType();

        if (hasCasioFeature
                || bluetoothGatt.getService(GattUuid.IMMEDIATE_ALERT_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(RemoteGattService.IMMEDIATE_ALERT_SERVICE,
                new RemoteImmediateAlertService(bluetoothGatt, deviceType));
        }
        if (hasCasioFeature
                || bluetoothGatt.getService(GattUuid.LINK_LOSS_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(RemoteGattService.LINK_LOSS_SERVICE,
                new RemoteLinkLossService(bluetoothGatt, deviceType));
        }
        if (hasCasioFeature
                || bluetoothGatt.getService(GattUuid.MORE_ALERT_NOTIFICATION_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(RemoteGattService.MORE_ALERT_NOTIFICATION_SERVICE,
                new RemoteMoreAlertNotificationService(bluetoothGatt, deviceType));
        }
        if (hasCasioFeature
                || bluetoothGatt.getService(GattUuid.TX_POWER_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(RemoteGattService.TX_POWER_SERVICE,
                new RemoteTxPowerService(bluetoothGatt, deviceType));
        }
        if (hasCasioFeature
                || bluetoothGatt.getService(GattUuid.CASIO_WATCH_FEATURES_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(RemoteGattService.CASIO_WATCH_FEATURES_SERVICE,
                new RemoteCasioWatchFeaturesService(bluetoothGatt, deviceType, this, mServiceHandler));
        }
        if (hasCasioFeature
                || bluetoothGatt.getService(GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(RemoteGattService.CASIO_PHONE_ALERT_STATUS_SERVICE,
                new RemoteCasioPhoneAlertStatusService(bluetoothGatt, deviceType));
        }
        if (hasCasioFeature
                || bluetoothGatt.getService(GattUuid.CASIO_CURRENT_TIME_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(RemoteGattService.CASIO_CURRENT_TIME_SERVICE,
                new RemoteCasioCurrentTimeService(bluetoothGatt, deviceType, this));
        }
        if (hasCasioFeature
                || bluetoothGatt.getService(GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(RemoteGattService.CASIO_IMMEDIATE_ALERT_SERVICE,
                new RemoteCasioImmediateAlertService(bluetoothGatt, deviceType));
        }
        if (hasCasioFeature
                || bluetoothGatt.getService(GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(RemoteGattService.CASIO_ALERT_NOTIFICATION_SERVICE,
                new RemoteCasioAlertNotificationService(bluetoothGatt, deviceType));
        }
        if (hasCasioFeature
                || bluetoothGatt.getService(GattUuid.CASIO_VIRTUAL_SERVER_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(RemoteGattService.CASIO_VIRTUAL_SERVER_SERVICE,
                new RemoteCasioVirtualServerService(bluetoothGatt, deviceType));
        }

        // The old servers are closed before new ones are put into the same map, so none outlives
        // its link.
        closeGshockplusServers();
        ConnectType aConnectType = mConnectType;

        mGshockplusServerMap.put(GshockplusServer.BLE_CONFIGURATION_SERVER,
            new BleConfigurationServer(this));

        mGshockplusServerMap.put(GshockplusServer.APP_CONTROL_SERVER, new AppControlServer(this,
                bluetoothGatt, serviceHandler));

        // A null device type counts as not part-time link, so it gets the full server set.
        final boolean isPartTimeLink = deviceType != null && deviceType.isPartTimeLink();
        if (!isPartTimeLink) {
            final IncomingCallServer incomingCallServer = IncomingCallServer.create(this,
                serviceHandler);
            if (incomingCallServer != null) {
                mGshockplusServerMap.put(GshockplusServer.INCOMING_CALL_SERVER, incomingCallServer);
            }
            mGshockplusServerMap.put(GshockplusServer.CALENDAR_SERVER, new CalendarServer(this,
                serviceHandler));
            mGshockplusServerMap.put(GshockplusServer.TIME_ADJUSTMENT_SERVER,
                new TimeAdjustmentServer(this, deviceType));
            mGshockplusServerMap.put(GshockplusServer.SMS_SERVER, new SmsServer(this));
            mGshockplusServerMap.put(GshockplusServer.TWITTER_ALERT_SERVER, new TwitterAlertServer(
                this));
            mGshockplusServerMap.put(GshockplusServer.FACEBOOK_ALERT_SERVER,
                new FacebookAlertServer(this));

            mGshockplusServerMap.put(GshockplusServer.DOCOMO_MAIL_SERVER,
                new DocomoMailServer(this));
            mGshockplusServerMap.put(GshockplusServer.AU_MAIL_SERVER, new AuMailServer(this));
            mGshockplusServerMap.put(GshockplusServer.SOFTBANK_MAIL_SERVER, new SoftBankMailServer(
                this));
        }
        final PhoneFinderServer phoneFinderServer = PhoneFinderServer.create(this, serviceHandler);
        if (phoneFinderServer != null) {
            mGshockplusServerMap.put(GshockplusServer.PHONE_FINDER_SERVER, phoneFinderServer);
        }

        final boolean isUseMail = deviceType != null && deviceType.isTriggerEmailCheckFromWatch();
        mGshockplusServerMap.put(GshockplusServer.MAIL_SERVER,
            new MailServer(this, !isPartTimeLink, isUseMail, serviceHandler));

        if (deviceType == GshockplusUtil.DeviceType.CASIO_EQB_500 || deviceType != null && deviceType.isUseGoogleAnalyticsData()) {
            mGshockplusServerMap.put(GshockplusServer.CONVOY_DATA_RECEIVE_SERVER,
                    new ConvoyDataReceiveServer(this, deviceType, serviceHandler));
        }

        if (deviceType != null && deviceType.enableExtendConnectingServer()) {
            mGshockplusServerMap.put(GshockplusServer.EXTEND_CONNECTING_SERVER,
                    new ExtendConnectingServer(this, deviceType));
        }

        mGshockplusServerMap.put(GshockplusServer.INHIBIT_SERVICE_DISCOVERY_SERVER,
            new InhibitServiceDiscoveryServer(this));

        // This server is created only for one specific device type and never in a FINDME link.
        if ((deviceType == GshockplusUtil.DeviceType.GMIX_GBA_400)
                && (aConnectType != ConnectType.FINDME)) {
            mGshockplusServerMap.put(GshockplusServer.GMIX_SERVER, new GMix.Server(this));
        }

        mGshockplusServerMap.put(GshockplusServer.ANALYTICS_SERVER, mAnalyticsServer.getGshockplusServer());

        // The all-features server is attached to every wrapper, so each can route all-features
        // traffic through it.
        if (hasCasioFeature) {
            final RemoteCasioAllFeaturesServer allFeaturesServer = new RemoteCasioAllFeaturesServer(
                this);
            mGshockplusServerMap.put(GshockplusServer.ALL_FEATURES_SERVER, allFeaturesServer);
            for (Entry<RemoteGattService, RemoteGattServiceBase> entry : mRemoteGattServicesMap
                    .entrySet()) {
                entry.getValue().setAllFeaturesServer(allFeaturesServer);
            }
        }
    }

    /**
     * Has an effect only while a configured link holds the calendar server.
     */
    public void setCalendarAlarm() {
        final CalendarServer calendarServer = getCalendarServer();
        if (calendarServer != null) {
            calendarServer.onCalendarNotificationChanged();
        }
    }

    // ----------------------------------------------------------------------------------

    /** 実読み書きAPI */
    private final GshockplusBluetoothGattCallback mGattCallback = new GshockplusBluetoothGattCallback();

    /**
     * Receives the platform's GATT events and carries the connect flow: bond wait, discovery,
     * configuration and teardown. Its state is held in volatile fields and concurrent or
     * synchronized sets.
     */
    private class GshockplusBluetoothGattCallback extends BluetoothGattCallback {

        /**
         * At most one configuration runs at a time; guarded by mCurrentConfigurationLock and
         * cancelled in disconnected().
         */
        private BleConfiguration mCurrentConfiguration = null;
        private final Object mCurrentConfigurationLock = new Object();
        private volatile Future<?> mWaitBondingFuture = null;
        private volatile boolean mIsServiceDiscovering = false;
        /**
         * Devices connected since Bluetooth last came on; cleared in onBluetoothStateEnabled and
         * read by connectInternal when it decides on connection priority.
         */
        private final Set<BluetoothDevice> mConnectedAfterBtBootDevices = new CopyOnWriteArraySet<BluetoothDevice>();
        /**
         * Bonded devices whose first write after a Bluetooth change is still pending; a successful
         * configuration removes a device.
         */
        private final Set<BluetoothDevice> mWaitFirstWriteDevices = new CopyOnWriteArraySet<BluetoothDevice>();
        /**
         * Paired devices that must connect once before automatic connection is allowed again after
         * boot or airplane mode; a synchronized set, iterated inside its own monitor.
         */
        private final Set<BluetoothDevice> mNotConnectedAfterBootCompletedDevices = Collections
                .synchronizedSet(new HashSet<BluetoothDevice>());
        private volatile boolean mIsBackgroundScanTimeout = false;
        private volatile boolean mIsNeedCannotConnectBackgroundNotification = false;

        // 切断時にBluetoothを再起動するか
        private volatile boolean mIsResetBluetoothOnDisconnect = false;

        /**
         * Last configuration failure cause; connect() resets it to UNKNWON, and timeouts and
         * connection failures report it.
         */
        private volatile FailureCause mLastFailureCause = FailureCause.UNKNWON;
        /**
         * Bond state seen on the first check after connecting; -1 until then, and
         * onServicesDiscovered uses it to tell configuration that bonding was pending.
         */
        private volatile int mConnectBondState = -1;
        /**
         * Number of services found by the last discovery; -1 means no discovery result for this
         * link.
         */
        private volatile int mServiceSize = -1;
        /**
         * True when the pending connection timeout is the 10 s connect one and false when it is
         * the 30 s discovery one, so only the matching callback cancels it.
         */
        private volatile boolean mConnectionTimeoutForConnected = false;
        /**
         * A single thread, so a new bonding loop runs only after the previous one has ended.
         */
        private final ExecutorService mWaitBondingExecutor = Executors.newSingleThreadExecutor();

        public void close() {
            mWaitBondingExecutor.shutdownNow();
        }

        /**
         * On platforms that need it, every bonded device is marked as waiting for its first write
         * after Bluetooth comes on.
         */
        public void onBluetoothStateEnabled() {
            mConnectedAfterBtBootDevices.clear();
            if (!GshockplusUtil.isWaitFirstWriteOnBluetoothChanged()) {
                return;
            }
            if (!GshockplusUtil.isSetBluetoothPermission(GattClientService.this)) {
                Log.d(Tag.OTHER, "GattClientService BLUETOOTH_CONNECT or BLUETOOTH_SCAN permission denied.");
                return;
            }
            mWaitFirstWriteDevices.clear();
            final Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
            Log.d(Tag.BLUETOOTH, "add wait first write devices=" + bondedDevices);
            if (bondedDevices != null) {
                mWaitFirstWriteDevices.addAll(bondedDevices);
            }
        }

        public void onBluetoothStateDisabled() {
            GshockplusUtil.cancelNotifyMessage(GattClientService.this, 7);
        }

        private void addConnectedAfterBootDevice(BluetoothDevice device) {
            mConnectedAfterBtBootDevices.add(device);
        }

        public boolean isConnectedAfterBootDevice(BluetoothDevice device) {
            return mConnectedAfterBtBootDevices.contains(device);
        }

        public void removeWaitFirstWriteDevice(BluetoothDevice device) {
            mWaitFirstWriteDevices.remove(device);
        }

        private boolean isWaitFirstWriteDevice(BluetoothDevice device) {
            return mWaitFirstWriteDevices.contains(device);
        }

        /**
         * When the platform needs it, every paired watch must connect once after boot; while any
         * has not, isEnableUseConnectAuto keeps the auto connector off, up to the 48 h timeout.
         */
        public void onBootCompleted() {
            if (!GshockplusUtil.isNeedInvalidForConnectAutoAfterBootCompleted()) {
                return;
            }
            for (WatchInfo info : getAndUpdateWatchInfoList()) {
                if (info.isPaired()) {
                    mNotConnectedAfterBootCompletedDevices.add(info.getDevice());
                }
            }
            Log.d(Tag.BLUETOOTH, "CasioLibBluetoothGattCallback onBootCompleted() set not connected devices="
                    + mNotConnectedAfterBootCompletedDevices);
            // Boot resets an expired timeout so the new gate applies.
            mIsBackgroundScanTimeout = false;
            if (!mNotConnectedAfterBootCompletedDevices.isEmpty()) {
                scheduleStopServiceOnBackgroundScanTask();
            }
            reloadScanConnector();
        }

        /**
         * Same gate as after boot, started by airplane mode.
         */
        public void onAirPlaneModeEnabled() {
            if (!GshockplusUtil.isNeedInvalidForConnectAutoAfterAirPlaneModeChanged(GattClientService.this)) {
                return;
            }
            for (WatchInfo info : getAndUpdateWatchInfoList()) {
                if (info.isPaired()) {
                    mNotConnectedAfterBootCompletedDevices.add(info.getDevice());
                }
            }
            Log.d(Tag.BLUETOOTH, "CasioLibBluetoothGattCallback onAirPlaneModeEnabled() set not connected devices="
                    + mNotConnectedAfterBootCompletedDevices);
            if (!mNotConnectedAfterBootCompletedDevices.isEmpty()) {
                scheduleStopServiceOnBackgroundScanTask();
            }
            reloadScanConnector();
        }

        /**
         * hasTask keeps an existing timer, so repeated boot or airplane events do not move the 48
         * h deadline.
         */
        private void scheduleStopServiceOnBackgroundScanTask() {
            mIsBackgroundScanTimeout = false;
            final boolean isImmediatelyNotification = GshockplusUtil.isNeedCannotConnectBackgroundNotificationImmediately();
            if (isImmediatelyNotification) {
                mIsNeedCannotConnectBackgroundNotification = true;
                isBluetoothAdapterEnabled();
            } else {
                mIsNeedCannotConnectBackgroundNotification = false;
                GshockplusUtil.cancelNotifyMessage(GattClientService.this, 7);
            }
            if (hasTask("private/background_scan_timeout")) {
                return;
            }
            schedule("private/background_scan_timeout", new Runnable() {
                @Override
                public void run() {
                    final boolean enableUseConnectAuto = isEnableUseConnectAuto();
                    final boolean isForeground = GshockplusActivityLifecycleCallbacks.isApplicationInForeground();
                    Log.d(Tag.BLUETOOTH,
                            "CasioLibBluetoothGattCallback scheduleStopServiceOnBackgroundScanTask() run() isEnableUseConnectAuto="
                                    + enableUseConnectAuto + ", isForeground=" + isForeground);
                    // When the timer fires and the gate is still closed, it is forced open and the
                    // connector reloads as auto.
                    if (!enableUseConnectAuto) {
                        mIsBackgroundScanTimeout = true;
                        if (!isImmediatelyNotification) {
                            mIsNeedCannotConnectBackgroundNotification = true;
                            isBluetoothAdapterEnabled();
                        }
                        reloadScanConnector();
                    }
                }
            }, BACKGROUND_SCAN_TIMEOUT);
        }

        /**
         * True when the timeout has fired or the gate set is empty. Otherwise, watches no longer
         * paired are pruned; if that empties the set, the notification is cleared, the timer
         * cancelled and true is returned.
         */
        public boolean isEnableUseConnectAuto() {
            Log.d(Tag.BLUETOOTH, "CasioLibBluetoothGattCallback isEnableUseConnectAuto() isBackgroundScanTimeout="
                    + mIsBackgroundScanTimeout + ", not connected devices=" + mNotConnectedAfterBootCompletedDevices);
            if (mIsBackgroundScanTimeout) {
                return true;
            }
            if (mNotConnectedAfterBootCompletedDevices.isEmpty()) {
                return true;
            }
            // ペアリング解除された時計は除外する
            synchronized (mNotConnectedAfterBootCompletedDevices) {
                final Iterator<BluetoothDevice> iterator = mNotConnectedAfterBootCompletedDevices.iterator();
                while (iterator.hasNext()) {
                    final BluetoothDevice device = iterator.next();
                    if (device == null) {
                        continue;
                    }
                    final WatchInfo watchInfo = getWatchInfo(device);
                    if (watchInfo != null && !watchInfo.isPaired()) {
                        iterator.remove();
                    }
                }
            }
            if (mNotConnectedAfterBootCompletedDevices.isEmpty()) {
                mIsNeedCannotConnectBackgroundNotification = false;
                GshockplusUtil.cancelNotifyMessage(GattClientService.this, 7);
                cancel("private/background_scan_timeout");
                return true;
            }
            Log.d(Tag.BLUETOOTH, "CasioLibBluetoothGattCallback isEnableUseConnectAuto() return false. not connected devices="
                    + mNotConnectedAfterBootCompletedDevices);
            return false;
        }

        /**
         * Removing the last device opens the gate: the notification is cleared, the timer
         * cancelled and the connector reloaded so auto connection can be chosen.
         */
        public void removeNotConnectedAfterBootCompletedDevice(BluetoothDevice device) {
            Log.d(Tag.BLUETOOTH, "CasioLibBluetoothGattCallback removeNotConnectedAfterBootCompletedDevice() device="
                    + device + ", devices=" + mNotConnectedAfterBootCompletedDevices);
            if (mNotConnectedAfterBootCompletedDevices.remove(device)
                    && mNotConnectedAfterBootCompletedDevices.isEmpty()) {
                Log.d(Tag.BLUETOOTH,
                        "CasioLibBluetoothGattCallback removeNotConnectedAfterBootCompletedDevice() all device is removed.");
                mIsNeedCannotConnectBackgroundNotification = false;
                GshockplusUtil.cancelNotifyMessage(GattClientService.this, 7);
                cancel("private/background_scan_timeout");
                reloadScanConnector();
            }
        }

        public boolean isServiceDiscovering() {
            return mIsServiceDiscovering;
        }

        public FailureCause getLastFailureCause() {
            return mLastFailureCause;
        }

        public void setLastFailureCause(FailureCause cause) {
            mLastFailureCause = cause;
        }

        /**
         * True when discovery found at least as many services as the device type expects; with a
         * null type the expected count is -1, so any result passes. Example: 4 found, 5 expected
         * gives false.
         */
        public boolean isDiscoveredAllServices(DeviceType type) {
            final int deviceServiceSize;
            if (type == null) {
                deviceServiceSize = -1;
            } else {
                deviceServiceSize = type.getServiceSize();
            }
            Log.d(Tag.BLUETOOTH, "service size connect=" + mServiceSize + ", device="
                   + deviceServiceSize);
            return deviceServiceSize <= mServiceSize;
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status,
                final int newState) {

            final BluetoothDevice device = gatt.getDevice();
            Log.d(Tag.BLUETOOTH, "onConnectionStateChange - client device=" + device + ", status="
                    + status + ", newState=" + newState);
            // Events for a device with no name from the system or the list are dropped.
            if (!isEnabledBluetoothDevice(device)) {
                // 何かおかしい場合
                Log.w(Tag.BLUETOOTH, "onConnectionStateChange device name is null.");
                return;
            }

            final boolean successConnection = (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS);
            // Rejects events for another device or a missing GATT, and adopts links opened outside
            // connectInternal.
            if (!tryToConnection(gatt, successConnection)) {
                return;
            }

            // Only the 10 s connect timeout is cancelled here; the discovery timeout stays until
            // onServicesDiscovered.
            if (mConnectionTimeoutForConnected) {
                cancel("private/connection_timeout");
            }
            final boolean isAllowedConnectionFailed = isAllowedConnectFailed();
            Log.d(Tag.BLUETOOTH, "connection state successConnection=" + successConnection
                    + ", isAllowedConnectionFailed=" + isAllowedConnectionFailed);

            // Within the retry window every failure, connected with an error or disconnected, is
            // torn down quietly and retried with the requested device and type; outside it an
            // error fails the attempt with the last cause, and a clean disconnect is reported to
            // listeners.
            switch (mConnectionState) {
                case CONNECTING:
                case CONNECTED:
                    switch (newState) {
                        case BluetoothProfile.STATE_CONNECTED:
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                connected(gatt, device);
                            } else {
                                if (isAllowedConnectionFailed) {
                                    disconnected(device, false);
                                    connectInternal(mConnectRequestDevice, mConnectType, false);
                                } else {
                                    failToConnect(device, true, getLastFailureCause());
                                }
                            }
                            break;
                        default:
                            if (status != BluetoothGatt.GATT_SUCCESS && !isAllowedConnectionFailed) {
                                failToConnect(device, true, getLastFailureCause());
                            } else {
                                disconnected(device, !isAllowedConnectionFailed);
                            }
                            if (isAllowedConnectionFailed) {
                                connectInternal(mConnectRequestDevice, mConnectType, false);
                            }
                            break;
                    }
                    break;
                // A connected report while the raw state is DISCONNECTED is torn down.
                case DISCONNECTED:
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        failToConnect(device, true);
                    }
                    break;
                default:
                    break;
            }

        }

        /**
         * Returns true when the event belongs to the current link. While disconnected, a
         * successful connect not started here is adopted: a GATT of another device is closed, the
         * scan connector's GATT for this device is swapped for the callback's instance, the 30 s
         * discovery timeout is armed, and the state becomes CONNECTING with type NORMAL.
         */
        private boolean tryToConnection(BluetoothGatt gatt, boolean successConnection) {
            final BluetoothDevice device = gatt.getDevice();
            synchronized (mBluetoothGattLock) {
                if (mConnectionState == ConnectionState.CONNECTING || mConnectionState == ConnectionState.CONNECTED) {
                    if (mBluetoothGatt == null) {
                        Log.w(Tag.BLUETOOTH,
                                "not connect. connectionState is connecting, but bluetoothGatt is null.");
                        return false;
                    }

                    final BluetoothDevice gattDevice = mBluetoothGatt.getDevice();
                    if (!device.equals(gattDevice)) {
                        Log.w(Tag.BLUETOOTH,
                                "not connect. mismatch device. gattDevice=" + gattDevice);
                        return false;
                    }
                } else {
                    if (!successConnection) {
                        return false;
                    }

                    if (mBluetoothGatt != null
                            && !device.equals(mBluetoothGatt.getDevice())) {
                        closeBluetoothGatt();
                    }

                    final BluetoothGatt newGatt = mScanConnector.getNewConnection(device);
                    if (newGatt != null) {
                        // The callback's instance is the one receiving events, so a different
                        // instance from the scan connector is closed.
                        if (newGatt != gatt) {
                            Log.w(Tag.BLUETOOTH, "close newConnectGatt and use callback Gatt instance.");
                            newGatt.close();
                        }
                        mBluetoothGatt = BluetoothGattWrapper.newInstance(gatt);
                    }
                    if (mBluetoothGatt == null) {
                        Log.w(Tag.BLUETOOTH, "not connect. failed to try new connect.");
                        return false;
                    }
                    final BluetoothDevice gattDevice = mBluetoothGatt.getDevice();
                    if (!device.equals(gattDevice)) {
                        Log.w(Tag.BLUETOOTH,
                                "not connect. mismatch device. try close gatt. gattDevice="
                                        + gattDevice);
                        closeBluetoothGatt();
                        return false;
                    }

                    setConnectionTimeoutTask(device, false);

                    Log.d(Tag.BLUETOOTH, "set to new connect gatt.");
                    mConnectType = ConnectType.NORMAL;
                    setAndNotifyOnConnectionStateChange(device, BluetoothGatt.GATT_SUCCESS,
                            ConnectionState.CONNECTING, true);
                }
                return true;
            }
        }

        /**
         * Both timeouts fail the attempt with the last cause; connecting=true picks 10 s for the
         * connect phase, false picks 30 s for discovery.
         */
        private void setConnectionTimeoutTask(final BluetoothDevice aDevice, boolean connecting) {
            mConnectionTimeoutForConnected = connecting;
            schedule("private/connection_timeout", new Runnable() {
                @Override
                public void run() {
                    Log.w(Tag.BLUETOOTH, "connection timeout.");
                    failToConnect(aDevice, true, getLastFailureCause());
                }
            }, connecting ? CONNECTION_TIMEOUT_FOR_CONNECTED
                    : CONNECTION_TIMEOUT_FOR_SERVICE_DISCOVERED);
        }

        /**
         * Clears cached values from the last link, marks the device connected since boot and lifts
         * its boot gate, then starts the bond-wait loop, which ends by discovering services,
         * creating a bond or failing.
         */
        private void connected(final BluetoothGatt aBluetoothGatt, final BluetoothDevice aDevice) {

            mRemoteValueCache.clear();
            mServiceSize = -1;

            mAnalyticsServer.onConnected(aDevice);

            addConnectedAfterBootDevice(aDevice);
            removeNotConnectedAfterBootCompletedDevice(aDevice);

            if (mWaitBondingFuture != null && !mWaitBondingFuture.isDone()) {
                Log.d(Tag.BLUETOOTH, "before fueture is running");
            }
            if (aDevice == null) {
                return;
            }

            final WatchInfo watchInfo = getWatchInfo(aDevice);
            if (watchInfo == null) {
                return;
            }

            final DeviceType deviceType = watchInfo.getDeviceType();
            // まずペアリングできてるか監視
            final boolean usePairing = GshockplusUtil.isPairingOnConnect(GattClientService.this, deviceType);

            // The new Future replaces the old one; a loop still running finishes first because the
            // executor has one thread.
            mWaitBondingFuture = null;
            mWaitBondingFuture = mWaitBondingExecutor.submit(new Runnable() {
                // The loop's own Future, taken from the field on the first iteration so a cancel
                // by disconnected() stops this loop.
                private Future<?> mFuture = null;
                private int mWaitCount = 0;
                private int mBondNoneCount = 0;

                @Override
                public void run() {
                    mConnectBondState = -1;
                    while (isEnable()) {
                        if (mFuture == null) {
                            mFuture = mWaitBondingFuture;
                        }
                        final int bondState = aDevice.getBondState();
                        Log.d(Tag.BLUETOOTH, "device bond state = " + bondState);

                        if (mConnectBondState == -1) {
                            mConnectBondState = bondState;
                        }

                        // While pairing is required and the device is not bonded, the loop waits
                        // up to 10 BOND_NONE readings; BOND_BONDING readings do not count toward
                        // that limit.
                        if (usePairing && bondState != BluetoothDevice.BOND_BONDED
                                && mBondNoneCount < WAIT_BOND_NONE_COUNT) {
                            Log.d(Tag.BLUETOOTH, "wait for bonding...");
                            if (mWaitCount == OVERLAY_WAITE_COUNT) {
                                showOverlay();
                            } else if (mWaitCount > OVERLAY_WAITE_COUNT) {
                                updateOverlayCloseTime();
                            }
                            mWaitCount++;
                            if (bondState == BluetoothDevice.BOND_NONE) {
                                mBondNoneCount++;
                            }
                            SystemClock.sleep(WAIT_BONDING_INTERVAL);
                        } else if (usePairing && bondState == BluetoothDevice.BOND_NONE
                                && !GshockplusUtil.isEnableCallCreateBondApi()
                                && (deviceType == null || !deviceType.isEnableAppControl())) {
                            failToConnect(aDevice, true);
                            break;
                        } else if (usePairing && bondState == BluetoothDevice.BOND_NONE
                                && GshockplusUtil.isEnableCallCreateBondApi()
                                && mConnectType == ConnectType.NORMAL
                                && GshockplusUtil.isCallPairingOnConnect(getBaseContext())) {
                            mBondNoneCount = 0;
                            closeOverlay();

                            Log.d(Tag.BLUETOOTH, "waiting before create bond...");
                            final long time = GshockplusUtil.getWaitTimeForPairing(GattClientService.this)
                                    - 3 * 1000L;
                            if (time > 0) {
                                SystemClock.sleep(time);
                            }

                            // Checked again after the sleep because the link may have dropped in
                            // the meantime.
                            if (!isEnable()) {
                                break;
                            }
                            Log.d(Tag.BLUETOOTH, "create bond from API");
                            aDevice.createBond();
                        } else {
                            mIsServiceDiscovering = true;
                            boolean isDiscovered = aBluetoothGatt.discoverServices();
                            Log.d(Tag.BLUETOOTH, "called discoverServices() ret=" + isDiscovered);
                            break;
                        }
                    }

                    // Runs on every way out of the loop so the overlay never stays up.
                    closeOverlay();
                }

                // The loop continues only while the system lists the device as connected, the raw
                // state is CONNECTING and this loop's Future is not cancelled.
                private boolean isEnable() {
                    if (!isConnectedOnFW(aDevice)) {
                        return false;
                    }
                    if (mConnectionState != ConnectionState.CONNECTING) {
                        return false;
                    }
                    if (mFuture != null && mFuture.isCancelled()) {
                        return false;
                    }

                    return true;
                }
            });
        }

        private void failToConnect(BluetoothDevice aDevice, boolean notify) {
            failToConnect(aDevice, notify, FailureCause.UNKNWON);
        }

        /**
         * Closes the retry window so nothing is retried. NOT_FOUND_SERVICE skips the GATT
         * disconnect call, and after the close it unpairs the device and restarts Bluetooth so
         * pairing can be redone.
         */
        private void failToConnect(BluetoothDevice aDevice, boolean notify,
              FailureCause cause) {
            Log.d(Tag.BLUETOOTH, "failToConnect FailureCause=" + cause);
            resetAllowedConnectFailed();
            if (cause == FailureCause.NOT_FOUND_SERVICE) {
                disconnected(aDevice, notify);
            } else {
                disconnectInternal(notify);
            }
            closeBluetoothGatt();
            if (cause == FailureCause.NOT_FOUND_SERVICE) {
                Log.w(Tag.BLUETOOTH, "Service is not found. need re-pairing.");
                unpairDevice(aDevice);
                requestResetBluetooth();
            }
        }

        /**
         * 実接続のみ考慮した場合
         *
         * @param aDevice
         */
        public void disconnected(BluetoothDevice aDevice, boolean isConnection) {
            restartScanIfNeeded();

            BluetoothDevice disconnectDevice;
            WatchInfo watchInfo;
            final DeviceType deviceType;
            mIsServiceDiscovering = false;

            // A null device, or one with no list entry, reports a null device to listeners.
            if (aDevice == null) {
                disconnectDevice = null;
                watchInfo = null;
                deviceType = null;
            } else {
                disconnectDevice = aDevice;
                watchInfo = getWatchInfo(aDevice);
                if (watchInfo == null) {
                    disconnectDevice = null;
                    deviceType = null;
                } else {
                    deviceType = watchInfo.getDeviceType();
                }
            }

            if (mServiceSize != -1) {
                if (!isDiscoveredAllServices(deviceType)) {
                    if (GshockplusUtil.isCallRefreshOnDisconnect(getBaseContext())) {
                        synchronized (mBluetoothGattLock) {
                            if (mBluetoothGatt != null) {
                                mBluetoothGatt.refresh();
                            }
                        }
                    }
                }
                mServiceSize = -1;
            }
            closeBluetoothGatt();
            setAndNotifyOnConnectionStateChange(disconnectDevice, BluetoothGatt.GATT_SUCCESS,
                ConnectionState.DISCONNECTED, isConnection);

            if (mWaitBondingFuture != null) {
                mWaitBondingFuture.cancel(true);
            }

            cancelReadRemoteRssi();
            cancelReadTxPower();

            synchronized (mCurrentConfigurationLock) {
                if (mCurrentConfiguration != null) {
                    mCurrentConfiguration.cancel();
                    mCurrentConfiguration = null;
                }
            }

            mRemoteGattServicesMap.clear();

            mServiceHandler.post(new Runnable() {
                @Override
                public void run() {
                    closeGshockplusServers();
                    mSpeedServer.onDeviceDisconnected();
                }
            });

            // The restart-on-disconnect flag is used once and cleared.
            final boolean isResetBluetoothOnDisconnect = mIsResetBluetoothOnDisconnect;
            mIsResetBluetoothOnDisconnect = false;

            // An unknown type counts as part-time link, so the Find Me screen is hidden then too.
            if (deviceType == null || deviceType.isPartTimeLink()) {
                // FindMe終了で一部機能を終了する
                final GshockplusApplicationBase mApplication = (GshockplusApplicationBase) getApplication();
                mApplication.hideFindMe();
            }

            if (isResetBluetoothOnDisconnect) {
                requestResetBluetooth();
            }
        }

        /**
         * Only the discovery timeout is cancelled here; the connect one belongs to
         * onConnectionStateChange.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (!mConnectionTimeoutForConnected) {
                cancel("private/connection_timeout");
            }

            final BluetoothDevice device = gatt.getDevice();

            mServiceSize = gatt.getServices().size();
            Log.d(Tag.BLUETOOTH, "onServicesDiscovered() service size=" + mServiceSize);
            mIsServiceDiscovering = false;

            // An empty result while the device is still connected causes a refresh and a new
            // discovery, so a second callback follows.
            if (mServiceSize == 0 && isConnectedOnFW(device)) {
                // 未だ、Serviceが検出されていない場合は再度 discoverServices を呼ぶ
                synchronized (mBluetoothGattLock) {
                    mBluetoothGatt.refresh();
                    mBluetoothGatt.discoverServices();
                }
                return;
            }

            for (BluetoothGattService service : gatt.getServices()) {
                Log.d(Tag.BLUETOOTH, "onDiscovered service=" + service.getUuid().toString());
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    Log.d(Tag.BLUETOOTH, "   characteristic=" + c.getUuid().toString() + ", prop="
                            + c.getProperties() + ", perm=" + c.getPermissions());
                }
            }

            // Wrappers must exist before configuration starts because configuration works through
            // them.
            readyRemoteGattServices();

            // Stops if a configuration is already running, so two never run at once on one link.
            synchronized (mCurrentConfigurationLock) {
                if (mCurrentConfiguration != null) {
                    Log.w(Tag.BLUETOOTH,
                            "before configuration is running. cancel this configuration.");
                    return;
                }

                // True only when the first bond check ran and the device was not bonded then.
                boolean isBondWaiting = (mConnectBondState != -1 && mConnectBondState != BluetoothDevice.BOND_BONDED);

                if (device == null) {
                    return;
                }
                final WatchInfo watchInfo = getWatchInfo(device);
                if (watchInfo == null) {
                    return;
                }
                final boolean isFirstWriteDevice = isWaitFirstWriteDevice(device);

                // The listener runs when configuration ends. On success it saves the watch,
                // records the connect type and moves to CONNECTED if the link is still CONNECTING;
                // on failure it retries inside the window or fails the attempt. Some causes then
                // request a Bluetooth restart or a disconnect.
                mCurrentConfiguration = new BleConfiguration(GattClientService.this,
                    isBondWaiting, isFirstWriteDevice, mConnectType, watchInfo,
                    new BleConfiguration.IOnBleConfigurationListener() {
                        @Override
                        public void onFinish(final boolean success, FailureCause cause, int kinds) {
                            synchronized (mCurrentConfigurationLock) {
                                mCurrentConfiguration = null;
                            }

                            final boolean isAllowedConnectionFailed = isAllowedConnectFailed();
                            Log.d(Tag.BLUETOOTH, "configuration state successConfiguration="
                                    + success + ", cause=" + cause
                                    + ", isAllowedConnectionFailed="
                                    + isAllowedConnectionFailed);
                            if (success) {
                                // A successful configuration counts as the first write, and the
                                // retry window closes.
                                removeWaitFirstWriteDevice(device);
                                resetAllowedConnectFailed();
                                final WatchInfo watchInfo = getWatchInfo(device);
                                if (watchInfo != null) {
                                    saveWatchInfo(watchInfo);
                                }

                                if (mConnectionState == ConnectionState.CONNECTING) {
                                    if (cause == FailureCause.SUCCESS_FINDME) {
                                        // 再接続のFindMeがありえる為
                                        mConnectType = ConnectType.FINDME;
                                    }
                                    notifyOnFinishedConfiguration(device, mConnectType, kinds);
                                    // Listeners hear about a FINDME link only through the raw
                                    // state, so getConnectionState still reports CONNECTING for
                                    // it.
                                    setAndNotifyOnConnectionStateChange(device,
                                        BluetoothGatt.GATT_SUCCESS, ConnectionState.CONNECTED,
                                        (mConnectType == ConnectType.NORMAL), kinds);

                                    final WatchInfo watchInfo2 = getWatchInfo(device);
                                    if (watchInfo2 != null) {
                                        final DeviceType deviceType = watchInfo2.getDeviceType();
                                        // The Find Me screen is shown only for device types that
                                        // use pairing.
                                        if (mConnectType == ConnectType.FINDME && deviceType != null
                                                && !deviceType.isNoPairing()) {
                                            final boolean isPartTimeLink = deviceType.isPartTimeLink();
                                            final GshockplusApplicationBase application = (GshockplusApplicationBase) getApplication();
                                            application.showFindMe(!isPartTimeLink);
                                        }
                                    }
                                } else {
                                    Log.d(Tag.BLUETOOTH, "configuration is success. bat device is disconnected.");
                                }
                            } else {
                                setLastFailureCause(cause);
                                // MISMATCH_AI is never retried, even inside the window.
                                if (isAllowedConnectionFailed
                                        && cause != FailureCause.MISMATCH_AI) {
                                    disconnected(device, false);
                                    connectInternal(mConnectRequestDevice, mConnectType, false);
                                } else {
                                    failToConnect(device, true, cause);
                                }
                            }
                            // These checks run after both the success and the failure branch.
                            if (cause == FailureCause.FORCE_BT_REBOOT) {
                                requestResetBluetooth();
                            } else if (cause == FailureCause.FORCE_BT_REBOOT_ON_DISCONNECT
                                    && getConnectionState() != ConnectionState.DISCONNECTED) {
                                // 切断時にBluetoothを再起動する
                                mIsResetBluetoothOnDisconnect = true;
                            } else if (cause == FailureCause.SUCCESS_AND_DISCONNECT) {
                                disconnect();
                            }
                        }
                    });
                mCurrentConfiguration.runAsync();
           }
        }

        /**
         * Only known service and characteristic UUIDs are routed; the first wrapper that takes the
         * notification ends the dispatch.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic) {
            Log.d(Tag.BLUETOOTH, "onCharacteristicChanged() UUID=" + characteristic.getUuid());

            final BluetoothGattService service = characteristic.getService();

            final GattUuid serviceGattUuid = GattUuid.getGattUuidFromUuid(service.getUuid());
            if (serviceGattUuid == null) {
                Log.w(Tag.BLUETOOTH, "unknown service UUID. UUID=" + service.getUuid());
                return;
            }

            final GattUuid characteristicGattUuid = GattUuid
                    .getGattUuidFromUuid(characteristic.getUuid());
            if (characteristicGattUuid == null) {
                Log.w(Tag.BLUETOOTH,
                        "unknown characteristic UUID. UUID=" + characteristic.getUuid());
                return;
            }

            final byte[] value = characteristic.getValue();

            for (Entry<RemoteGattService, RemoteGattServiceBase> entry : mRemoteGattServicesMap
                    .entrySet()) {
                final RemoteGattServiceBase remoteService = entry.getValue();
                if (remoteService.onCharacteristicChanged(serviceGattUuid, characteristicGattUuid,
                    value)) {
                    return;
                }
            }
        }

        /**
         * The wrapper hears of the completed write first, then the value is cached and wrappers
         * are told. A successful write other than the all-features read request cancels the
         * connection extension task.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {
            Log.d(Tag.BLUETOOTH, "onCharacteristicWrite() UUID=" + characteristic.getUuid()
                    + ", status=" + status);

            synchronized (mBluetoothGattLock) {
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.onCharacteristicWrite(characteristic);
                }
            }

            final BluetoothGattService service = characteristic.getService();

            final GattUuid serviceGattUuid = GattUuid.getGattUuidFromUuid(service.getUuid());
            if (serviceGattUuid == null) {
                Log.w(Tag.BLUETOOTH, "unknown service UUID. UUID=" + service.getUuid());
                return;
            }

            final GattUuid characteristicGattUuid = GattUuid
                    .getGattUuidFromUuid(characteristic.getUuid());
            if (characteristicGattUuid == null) {
                Log.w(Tag.BLUETOOTH,
                        "unknown characteristic UUID. UUID=" + characteristic.getUuid());
                return;
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                mRemoteValueCache.put(serviceGattUuid, characteristicGattUuid,
                    characteristic.getValue());
                if (serviceGattUuid != GattUuid.CASIO_WATCH_FEATURES_SERVICE || characteristicGattUuid != GattUuid.CASIO_READ_REQUEST_FOR_ALL_FEATURES) {
                    final ExtendConnectingServer server = getExtendConnectingServer();
                    if (server != null) {
                        server.cancelExtentionTask();
                    }
                }
            }

            for (Entry<RemoteGattService, RemoteGattServiceBase> entry : mRemoteGattServicesMap
                    .entrySet()) {
                final RemoteGattServiceBase remoteService = entry.getValue();
                if (remoteService.onCharacteristicWrite(serviceGattUuid, characteristicGattUuid,
                    status)) {
                    break;
                }
            }

            // Any answer cancels the TX-power deadline, and an answer other than the poll itself
            // restarts polling, so other traffic counts as proof the link is alive.
            if (status == BluetoothGatt.GATT_SUCCESS || status == BleConstants.STATUS_ERR_CORRECT_STATE) {
                // status 240 も応答ありとして扱う
                cancelReadTxPowerFailTimer();

                if (!isReadTxPowerResponse(serviceGattUuid, characteristicGattUuid)) {
                    resetReadTxPowerIfNeeded();
                }
            }
        }

        /**
         * Same routing as writes, but a failed TX-power poll read disconnects at once through
         * failReadTxPower.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {
            Log.d(Tag.BLUETOOTH, "onCharacteristicRead() UUID=" + characteristic.getUuid()
                    + ", status=" + status);
            Log.d(Tag.BLUETOOTH, "  value=" + Arrays.toString(characteristic.getValue()));

            synchronized (mBluetoothGattLock) {
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.onCharacteristicRead(characteristic);
                }
            }

            final BluetoothGattService service = characteristic.getService();

            final GattUuid serviceGattUuid = GattUuid.getGattUuidFromUuid(service.getUuid());
            if (serviceGattUuid == null) {
                Log.w(Tag.BLUETOOTH, "unknown service UUID. UUID=" + service.getUuid());
                return;
            }

            final GattUuid characteristicGattUuid = GattUuid
                    .getGattUuidFromUuid(characteristic.getUuid());
            if (characteristicGattUuid == null) {
                Log.w(Tag.BLUETOOTH,
                        "unknown characteristic UUID. UUID=" + characteristic.getUuid());
                return;
            }
            final byte[] value = characteristic.getValue();

            if (status == BluetoothGatt.GATT_SUCCESS) {
                mRemoteValueCache.put(serviceGattUuid, characteristicGattUuid, value);
            }

            for (Entry<RemoteGattService, RemoteGattServiceBase> entry : mRemoteGattServicesMap
                    .entrySet()) {
                final RemoteGattServiceBase remoteService = entry.getValue();
                if (remoteService.onCharacteristicRead(serviceGattUuid, characteristicGattUuid,
                    status, value)) {
                    break;
                }
            }

            // status 240 も応答ありとして扱う
            final boolean isValidValue = (status == BluetoothGatt.GATT_SUCCESS || status == BleConstants.STATUS_ERR_CORRECT_STATE);

            final boolean isTxPowerRead = isReadTxPowerResponse(serviceGattUuid,
                characteristicGattUuid);
            if (isValidValue) {
                cancelReadTxPowerFailTimer();
                if (!isTxPowerRead) {
                    resetReadTxPowerIfNeeded();
                }
            } else if (isTxPowerRead) {
                failReadTxPower();
            }
        }

        /**
         * Routes descriptor-write results like writes; a successful one also cancels the
         * connection extension task.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                int status) {

            Log.d(Tag.BLUETOOTH,
                    "onDescriptorWrite() Cha-UUID=" + descriptor.getCharacteristic().getUuid()
                            + ", Des-UUID=" + descriptor.getUuid() + ", status=" + status);

            synchronized (mBluetoothGattLock) {
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.onDescriptorWrite(descriptor);
                }
            }

            final BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();

            final BluetoothGattService service = characteristic.getService();

            final GattUuid serviceGattUuid = GattUuid.getGattUuidFromUuid(service.getUuid());
            if (serviceGattUuid == null) {
                Log.w(Tag.BLUETOOTH, "unknown service UUID. UUID=" + service.getUuid());
                return;
            }

            final GattUuid characteristicGattUuid = GattUuid.getGattUuidFromUuid(characteristic
                    .getUuid());
            if (characteristicGattUuid == null) {
                Log.w(Tag.BLUETOOTH,
                        "unknown characteristic UUID. UUID=" + characteristic.getUuid());
                return;
            }

            final GattUuid descriptorGattUuid = GattUuid.getGattUuidFromUuid(descriptor.getUuid());
            if (descriptorGattUuid == null) {
                Log.w(Tag.BLUETOOTH, "unknown descriptor UUID. UUID=" + descriptor.getUuid());
                return;
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                final ExtendConnectingServer server = getExtendConnectingServer();
                if (server != null) {
                    server.cancelExtentionTask();
                }
            }

            for (Entry<RemoteGattService, RemoteGattServiceBase> entry : mRemoteGattServicesMap
                    .entrySet()) {
                final RemoteGattServiceBase remoteService = entry.getValue();
                if (remoteService.onDescriptorWrite(serviceGattUuid, characteristicGattUuid,
                    descriptorGattUuid, status)) {
                    break;
                }
            }

        }

        /**
         * A failed read goes into the RSSI history as REMOTE_RSSI_MIN, and every read notifies
         * listeners.
         */
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Log.d(Tag.BLUETOOTH, "onReadRemoteRssi rssi = " + rssi + ", satus =" + status);

            synchronized (mBluetoothGattLock) {
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.onReadRemoteRssi();
                }
            }

            addRemoteRssi(status == BluetoothGatt.GATT_SUCCESS ? rssi : REMOTE_RSSI_MIN);

            notifyOnChangedRemoteRssi();
        }

    }

    // ---------------------------------------------------------------------

    public RemoteImmediateAlertService getImmediateAlertService() {
        final BluetoothGattWrapper bluetoothGatt;
        synchronized (mBluetoothGattLock) {
            bluetoothGatt = mBluetoothGatt;
            if (bluetoothGatt == null) {
                return null;
            }
        }

        return (RemoteImmediateAlertService) mRemoteGattServicesMap
                .get(RemoteGattService.IMMEDIATE_ALERT_SERVICE);
    }

    public RemoteLinkLossService getLinkLossService() {
        final BluetoothGattWrapper bluetoothGatt;
        synchronized (mBluetoothGattLock) {
            bluetoothGatt = mBluetoothGatt;
            if (bluetoothGatt == null) {
                return null;
            }
        }

        return (RemoteLinkLossService) mRemoteGattServicesMap.get(RemoteGattService.LINK_LOSS_SERVICE);
    }

    public RemoteMoreAlertNotificationService getMoreAlertNotificationService() {
        final BluetoothGattWrapper bluetoothGatt;
        synchronized (mBluetoothGattLock) {
            bluetoothGatt = mBluetoothGatt;
            if (bluetoothGatt == null) {
                return null;
            }
        }

        return (RemoteMoreAlertNotificationService) mRemoteGattServicesMap
                .get(RemoteGattService.MORE_ALERT_NOTIFICATION_SERVICE);
    }

    public RemoteTxPowerService getTxPowerService() {
        final BluetoothGattWrapper bluetoothGatt;
        synchronized (mBluetoothGattLock) {
            bluetoothGatt = mBluetoothGatt;
            if (bluetoothGatt == null) {
                return null;
            }
        }

        return (RemoteTxPowerService) mRemoteGattServicesMap.get(RemoteGattService.TX_POWER_SERVICE);
    }

    public RemoteCasioWatchFeaturesService getCasioWatchFeaturesService() {
        final BluetoothGattWrapper bluetoothGatt;
        synchronized (mBluetoothGattLock) {
            bluetoothGatt = mBluetoothGatt;
            if (bluetoothGatt == null) {
                return null;
            }
        }

        return (RemoteCasioWatchFeaturesService) mRemoteGattServicesMap
                .get(RemoteGattService.CASIO_WATCH_FEATURES_SERVICE);
    }

    public RemoteCasioPhoneAlertStatusService getCasioPhoneAlertStatusService() {
        final BluetoothGattWrapper bluetoothGatt;
        synchronized (mBluetoothGattLock) {
            bluetoothGatt = mBluetoothGatt;
            if (bluetoothGatt == null) {
                return null;
            }
        }

        return (RemoteCasioPhoneAlertStatusService) mRemoteGattServicesMap
                .get(RemoteGattService.CASIO_PHONE_ALERT_STATUS_SERVICE);
    }

    public RemoteCasioCurrentTimeService getCasioCurrentTimeService() {
        final BluetoothGattWrapper bluetoothGatt;
        synchronized (mBluetoothGattLock) {
            bluetoothGatt = mBluetoothGatt;
            if (bluetoothGatt == null) {
                return null;
            }
        }

        return (RemoteCasioCurrentTimeService) mRemoteGattServicesMap
                .get(RemoteGattService.CASIO_CURRENT_TIME_SERVICE);
    }

    public RemoteCasioImmediateAlertService getCasioImmediateAlertService() {
        final BluetoothGattWrapper bluetoothGatt;
        synchronized (mBluetoothGattLock) {
            bluetoothGatt = mBluetoothGatt;
            if (bluetoothGatt == null) {
                return null;
            }
        }

        return (RemoteCasioImmediateAlertService) mRemoteGattServicesMap
                .get(RemoteGattService.CASIO_IMMEDIATE_ALERT_SERVICE);
    }

    public RemoteCasioAlertNotificationService getCasioAlertNotificationService() {
        final BluetoothGattWrapper bluetoothGatt;
        synchronized (mBluetoothGattLock) {
            bluetoothGatt = mBluetoothGatt;
            if (bluetoothGatt == null) {
                return null;
            }
        }

        return (RemoteCasioAlertNotificationService) mRemoteGattServicesMap
                .get(RemoteGattService.CASIO_ALERT_NOTIFICATION_SERVICE);
    }

    public RemoteCasioVirtualServerService getCasioVirtualServerService() {
        final BluetoothGattWrapper bluetoothGatt;
        synchronized (mBluetoothGattLock) {
            bluetoothGatt = mBluetoothGatt;
            if (bluetoothGatt == null) {
                return null;
            }
        }

        return (RemoteCasioVirtualServerService) mRemoteGattServicesMap
                .get(RemoteGattService.CASIO_VIRTUAL_SERVER_SERVICE);
    }

    /**
     * The server getters return null while no configured link exists, because disconnected()
     * closes and clears the map.
     */
    public BleConfigurationServer getBleConfigurationServer() {
        return (BleConfigurationServer) mGshockplusServerMap
            .get(GshockplusServer.BLE_CONFIGURATION_SERVER);
    }

    private CalendarServer getCalendarServer() {
        return (CalendarServer) mGshockplusServerMap.get(GshockplusServer.CALENDAR_SERVER);
    }

    public SmsServer getSmsServer() {
        return (SmsServer) mGshockplusServerMap.get(GshockplusServer.SMS_SERVER);
    }

    public MailServer getMailServer() {
        return (MailServer) mGshockplusServerMap.get(GshockplusServer.MAIL_SERVER);
    }

    public DocomoMailServer getDocomoMailServer() {
        return (DocomoMailServer) mGshockplusServerMap.get(GshockplusServer.DOCOMO_MAIL_SERVER);
    }

    public AuMailServer getAuMailServer() {
        return (AuMailServer) mGshockplusServerMap.get(GshockplusServer.AU_MAIL_SERVER);
    }

    public SoftBankMailServer getSoftBankMailServer() {
        return (SoftBankMailServer) mGshockplusServerMap.get(GshockplusServer.SOFTBANK_MAIL_SERVER);
    }

    public ConvoyDataReceiveServer getConvoyDataReceiveServer() {
        return (ConvoyDataReceiveServer) mGshockplusServerMap
                .get(GshockplusServer.CONVOY_DATA_RECEIVE_SERVER);
    }

    public ExtendConnectingServer getExtendConnectingServer() {
        return (ExtendConnectingServer) mGshockplusServerMap
                .get(GshockplusServer.EXTEND_CONNECTING_SERVER);
    }

    public InhibitServiceDiscoveryServer getInhibitServiceDiscoveryServer() {
        return (InhibitServiceDiscoveryServer) mGshockplusServerMap
            .get(GshockplusServer.INHIBIT_SERVICE_DISCOVERY_SERVER);
    }

    public AppControlServer getAppControlServer() {
        return (AppControlServer) mGshockplusServerMap.get(GshockplusServer.APP_CONTROL_SERVER);
    }

    // --------------------------------------------------------------------------------

    private final Map<GshockplusServer, IGshockplusServer> mGshockplusServerMap;

    public AnalyticsServer getAnalyticsServer() {
        return mAnalyticsServer;
    }

    /** WatchGoogleAnalytics Data Sender */
    public WatchGoogleAnalyticsDataSender getWatchGoogleAnalyticsDataSender() {
        return mWatchGoogleAnalyticsDataSender;
    }

    public SpeedServer getSpeedServer() {
        return mSpeedServer;
    }

    // ---------------------------------------------------------------------------------

    public LocationSettings getLocationSettings() {
        return mLocationSettings;
    }

    public CasioLocationManager getCasioLocationManager() {
        return mCasioLocationManager;
    }

    public CountryJudgmentServer getCountryJudgmentServer() {
        return mCountryJudgmentServer;
    }

    /**
     * Adding a listener immediately gives it the current history.
     */
    private final Set<IOnRemoteRssiChangedListener> mOnRemoteRssiChangedListeners = new HashSet<IOnRemoteRssiChangedListener>();

    public void addOnRemoteRssiChangedListener(IOnRemoteRssiChangedListener listener) {
        mOnRemoteRssiChangedListeners.add(listener);
        notifyOnChangedRemoteRssi();
    }

    public void removeOnRemoteRssiChangedListener(IOnRemoteRssiChangedListener listener) {
        mOnRemoteRssiChangedListeners.remove(listener);
    }

    /**
     * Listeners get a copy, so they cannot change the shared history.
     */
    private void notifyOnChangedRemoteRssi() {
        final int[] remoteRssiArray = Arrays.copyOf(mRemoteRssiArray, mRemoteRssiArray.length);

        final List<IOnRemoteRssiChangedListener> listeners = new ArrayList<IOnRemoteRssiChangedListener>(mOnRemoteRssiChangedListeners);
        for (IOnRemoteRssiChangedListener listener : listeners) {
            listener.onChangedRemoteRssi(remoteRssiArray);
        }
    }

    /**
     * The first read runs at once and then every 60 s; a FINDME link gets no RSSI polling.
     */
    private void initReadRemoteRssi() {
        cancelReadRemoteRssi();
        if (mConnectType != ConnectType.FINDME) {
            schedule("private/read_remote_rssi", new ReadRemoteRssiTimerTask(), 0,
                READ_REMOTE_RSSI_INTERVAL_MS);
        }
    }

    /**
     * The history is reset to REMOTE_RSSI_MIN and listeners are told before the poll is cancelled.
     */
    private void cancelReadRemoteRssi() {
        Arrays.fill(mRemoteRssiArray, REMOTE_RSSI_MIN);
        notifyOnChangedRemoteRssi();
        cancel("private/read_remote_rssi");
    }

    /**
     * Shifts by one and drops the oldest. Example: [a, b, ..., j] with r added becomes [r, a, ...,
     * i].
     */
    private void addRemoteRssi(int rssi) {
        for (int i = mRemoteRssiArray.length - 1; i > 0; i--) {
            mRemoteRssiArray[i] = mRemoteRssiArray[i - 1];
        }
        mRemoteRssiArray[0] = rssi;
    }

    /**
     * The timer task posts the read to the main handler and reads the GATT under its lock.
     */
    private class ReadRemoteRssiTimerTask implements Runnable {

        @Override
        public void run() {
            mServiceHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(Tag.BLUETOOTH, "start readRemoteRssi");
                    synchronized (mBluetoothGattLock) {
                        if (mBluetoothGatt != null) {
                            mBluetoothGatt.readRemoteRssi();
                        }
                    }
                }
            });
        }
    };

    // --------------------------------------------------------------------------------------------

    private boolean isReadTxPowerResponse(GattUuid service, GattUuid characteristic) {
        if (mConnectType == ConnectType.FINDME) {
            return (service == GattUuid.GAP_SERVICE && characteristic == GattUuid.DEVICE_NAME);
        } else {
            return (service == GattUuid.TX_POWER_SERVICE && characteristic == GattUuid.TX_POWER_LEVEL);
        }
    }

    /**
     * Restarts polling from zero. In FINDME it reads the device name every 550 ms with a 450 ms
     * deadline, or skips polling when all expected services were found; otherwise it reads TX
     * power every 7 s or 60 s. A missing GATT, service or characteristic, or a missed deadline,
     * disconnects.
     */
    private void readyReadTxPower() {
        cancelReadTxPower();

        final GattUuid serviceUuid;
        final GattUuid characteristicUuid;
        final int intervalMs;
        final int failTimeMs;

        final ConnectType connectType = mConnectType;
        final int kindsOfConnection = mWfsBlefKindsOfConnection;

        DeviceType deviceType = getConnectionDeviceType();
        if (connectType == ConnectType.FINDME) {
            if (mGattCallback.isDiscoveredAllServices(deviceType)) {
                return;
            }

            serviceUuid = GattUuid.GAP_SERVICE;
            characteristicUuid = GattUuid.DEVICE_NAME;
            intervalMs = READ_TX_POWER_INTERVAL_MS_ON_FIND_ME;
            failTimeMs = READ_TX_POWER_FAIL_TIME_MS_ON_FIND_ME;
        } else {
            serviceUuid = GattUuid.TX_POWER_SERVICE;
            characteristicUuid = GattUuid.TX_POWER_LEVEL;
            if (deviceType != null && deviceType.isUseShortReadTxPower()
                    && (kindsOfConnection == 0 || kindsOfConnection == 1)) {
                intervalMs = READ_TX_POWER_INTERVAL_MS_ON_SHORT;
                failTimeMs = READ_TX_POWER_FAIL_TIME_MS_ON_SHORT;
            } else {
                intervalMs = READ_TX_POWER_INTERVAL_MS;
                failTimeMs = READ_TX_POWER_FAIL_TIME_MS;
            }
        }

        schedule("private/read_tx_power_polling", new Runnable() {
            @Override
            public void run() {
                Log.d(Tag.BLUETOOTH, "start read Tx Power.");
                final BluetoothGattWrapper bluetoothGatt;
                final BluetoothGattService service;
                final BluetoothGattCharacteristic characteristic;

                synchronized (mBluetoothGattLock) {
                    bluetoothGatt = mBluetoothGatt;
                }
                if (bluetoothGatt == null) {
                    Log.d(Tag.BLUETOOTH, "failed read Tx Power. BluetoothGatt is null.");
                    failReadTxPower();
                    return;
                }

                service = bluetoothGatt.getService(serviceUuid.getUuid());
                if (service == null) {
                    Log.d(Tag.BLUETOOTH, "failed read Tx Power. Tx Power Service is null.");
                    failReadTxPower();
                    return;
                }

                characteristic = service.getCharacteristic(characteristicUuid.getUuid());
                if (characteristic == null) {
                    Log.d(Tag.BLUETOOTH, "failed read Tx Power. Tx Power Level is null.");
                    failReadTxPower();
                    return;
                }

                bluetoothGatt.readCharacteristic(characteristic);
                // Each read arms the deadline; the answer handlers in the callback cancel it, and
                // otherwise failReadTxPower runs.
                schedule("private/read_tx_power_fail", new Runnable() {
                    @Override
                    public void run() {
                        Log.d(Tag.BLUETOOTH, "failed read Tx Power. no response.");
                        failReadTxPower();
                    }
                }, failTimeMs);
            }
        }, intervalMs, intervalMs);
    }

    /**
     * Only restarts a poll that is already running, so answers arriving before configuration
     * finishes do not start one.
     */
    private void resetReadTxPowerIfNeeded() {
        if (hasTask("private/read_tx_power_polling")) {
            Log.d(Tag.BLUETOOTH, "reset read Tx Power.");
            readyReadTxPower();
        }
    }

    private void cancelReadTxPower() {
        cancel("private/read_tx_power_polling");
        cancelReadTxPowerFailTimer();
    }

    private void cancelReadTxPowerFailTimer() {
        cancel("private/read_tx_power_fail");
    }

    /**
     * Polling is stopped first so the disconnect does not cause another failure.
     */
    private void failReadTxPower() {
        Log.d(Tag.BLUETOOTH, "failReadTxPower()");
        cancelReadTxPower();
        disconnect();
    }

    public void requestUpdateTimeCorrectInfoForDemoMode() {
        this.mGTSClock.requestUpdateTimeCorrectInfoForDemoMode();
    }

    /** Global Time Sync */
    public void setGlobalTimeSyncEnabled(boolean enabled) {
        this.mGTSClock.setGlobalTimeSyncEnabled(enabled);
    }

    /** Global Time Sync Test */
    public void setGlobalTimeSyncTestEnabled(boolean enabled) {
        this.mGTSClock.setGlobalTimeSyncTestEnabled(enabled);
    }

    /**
     * Cancelled first, so calling this again leaves a single repeating task.
     */
    private void scheduleCleanupCollectionLog() {
        cancel("private/cleanup_collection_log");
        schedule("private/cleanup_collection_log", new Runnable() {
            @Override
            public void run() {
                WatchConnectionCollectLogSenderService.startActionCleanup(GattClientService.this);
            }
        }, CLEANUP_COLLECTION_LOG_DELAY, CLEANUP_COLLECTION_LOG_PERIOD);
    }

    private void cancelCleanupCollectionLog() {
        cancel("private/cleanup_collection_log");
    }

    /**
     * Does nothing when onCreate never created the GATT server.
     */
    public void tryRegistBluetoothGattServer() {
        if (mGattServerService == null) {
            return;
        }
        mGattServerService.tryRegistBluetoothGattServer();
    }
}
