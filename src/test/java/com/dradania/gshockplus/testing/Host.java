package com.dradania.gshockplus.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;

import com.dradania.gshockplus.activity.TopActivity;
import com.dradania.gshockplus.application.WatchInfo;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.dradania.gshockplus.airdata.AirDataConfig;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.common.IOnConnectionStateChangeListener;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.standin.StandInWatch;
import com.icegreen.greenmail.util.GreenMail;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the device does for the app under Robolectric: Bluetooth on, the permissions the user
 * granted, GattClientService created for the app's bindService/startService calls (Robolectric
 * records those calls but creates no service itself), due alarms fired and time moved on.
 */
public final class Host {

    private static ServiceController<GattClientService> sService;
    private static int sStartId;
    /** The stand-in watch connectWatch brought up, switched off by reset. */
    private static StandInWatch sWatch;
    /** When each alarm is due on Robolectric's clock (the app sets them by the wall clock). */
    private static final Map<ShadowAlarmManager.ScheduledAlarm, Long> sAlarmsDue = new IdentityHashMap<>();

    private Host() {
    }

    /**
     * A phone that has been on for a while, with Bluetooth on, the app's runtime permissions and
     * exact alarms granted and battery optimisation off for it (the user's answers to the prompts).
     */
    public static void prepareDevice() {
        Application app = RuntimeEnvironment.getApplication();
        // Past the first 8 s of uptime, which the service reads as a fresh connect request.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        // INTERNET is granted at install on a device; Robolectric grants it only when asked.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_SMS, Manifest.permission.READ_CALENDAR);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // A device has an ANDROID_ID (the app keys its password encryption on it).
        android.provider.Settings.Secure.putString(app.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "0123456789abcdef");
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    }

    /** Creates GattClientService (once) and hands its binder to every bindService of it. */
    public static GattClientService gattClientService() {
        Application app = RuntimeEnvironment.getApplication();
        if (sService == null || sService.get().getApplication() != app) {
            // A service left from an earlier test belongs to that test's application.
            sStartId = 0;
            sAlarmsDue.clear();
            sService = Robolectric.buildService(GattClientService.class).create();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, GattClientService.class), sService.get().onBind(null));
        }
        return sService.get();
    }

    /** Delivers the service starts the app asked for to GattClientService, then runs the looper. */
    public static void deliverServiceStarts() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null
                    && GattClientService.class.getName().equals(intent.getComponent().getClassName())) {
                gattClientService().onStartCommand(intent, 0, ++sStartId);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the app until done holds or fakeMs of Robolectric time have passed: fires due alarms,
     * delivers service starts, and moves time on in 100 ms steps, each once the app's threads
     * (and the stand-in watch's) have nothing left to do.
     */
    public static boolean runUntil(long fakeMs, BooleanSupplier done) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        long end = SystemClock.uptimeMillis() + fakeMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
            sAlarmsDue.keySet().retainAll(scheduled);
            for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
                sAlarmsDue.putIfAbsent(alarm, SystemClock.uptimeMillis()
                        + Math.max(0, alarm.getTriggerAtMs() - TimeCorrectInfo.getDeviceCurrentTimeMillis()));
                if (sAlarmsDue.get(alarm) <= SystemClock.uptimeMillis()
                        && alarms.getScheduledAlarms().contains(alarm)) {
                    sAlarmsDue.remove(alarm);
                    alarms.fireAlarm(alarm);
                }
            }
            deliverServiceStarts();
            if (done.getAsBoolean()) {
                return true;
            }
            if (SystemClock.uptimeMillis() >= end) {
                return false;
            }
            waitForQuiet();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * The stand-in GBA-400 beside a prepared phone, found, paired, connected and configured by
     * GattClientService, which connects it as the pairing screen does once it advertises.
     */
    public static StandInWatch connectWatch() throws InterruptedException {
        prepareDevice();
        StandInWatch watch = StandInWatch.advertise(RuntimeEnvironment.getApplication());
        sWatch = watch;
        final GattClientService service = gattClientService();
        service.addOnConnectionStateChangeListener(new IOnConnectionStateChangeListener() {
            @Override
            public void onConnectionStateChange(BluetoothDevice device, int status,
                    GattClientService.ConnectionState state, int featureKinds) {
            }

            @Override
            public void onBluetoothStateChange(int state) {
            }

            @Override
            public void onChangedAdvertiseState(WatchInfo info) {
                if (info.isAdvertising() && !info.isPaired()
                        && service.getConnectionState() == GattClientService.ConnectionState.DISCONNECTED) {
                    service.connect(info.getDevice());
                }
            }
        });
        if (!runUntil(60_000, () -> service.getConnectionState() == GattClientService.ConnectionState.CONNECTED)) {
            throw new AssertionError("the stand-in watch was not connected");
        }
        return watch;
    }

    /**
     * Shows the activity of this type that the app last asked to start (activities asked for
     * after it are dropped), brought to the top of the app's task, which getRunningTasks then
     * reports as the device does; null if none was asked for.
     */
    public static <T extends Activity> ActivityController<T> showStartedActivity(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
                task.topActivity = intent.getComponent();
                shadowOf(app.getSystemService(ActivityManager.class)).setTasks(List.of(task));
                return Robolectric.buildActivity(type, intent).setup();
            }
        }
        return null;
    }

    /** Opens an activity the app asked to start and lets it read what it needs from the watch. */
    public static Activity show(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity next = Robolectric.buildActivity(cls, intent).setup().get();
        runUntil(500, () -> false);
        return next;
    }

    /** Top, once its row (shown with the watch connected) is visible: the row's tap opens its screen. */
    public static Activity openFromTop(int rowId) throws Exception {
        Activity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        View row = top.findViewById(rowId);
        if (!runUntil(5_000, () -> row.getVisibility() == View.VISIBLE)) {
            throw new AssertionError("Top does not show the row");
        }
        row.performClick();
        return show(shadowOf(top).getNextStartedActivity());
    }

    /** The phone plays any sound; an asset played from the app's package is known by its offset. */
    public static void playsAnySound() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    /** What the player is given for one of the app's built-in sounds (assets/Sounds). */
    public static DataSource assetSource(String name) throws IOException {
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Sounds/" + name)) {
            return DataSource.toDataSource("asset@" + afd.getStartOffset());
        }
    }

    /** Starts GreenMail from a daemon thread, so its server threads are daemons: runUntil waits for the app's own. */
    public static void startOnDaemonThread(GreenMail greenMail) throws InterruptedException {
        Thread starter = new Thread(greenMail::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    /**
     * A music player installed on the phone (the user's), labelled as given, whose receiver takes
     * media-button intents.
     */
    public static void installMediaPlayer(String packageName, String label) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(pm).installPackage(info);
        ComponentName receiver = new ComponentName(packageName, packageName + ".MediaButtonReceiver");
        shadowOf(pm).addReceiverIfNotPresent(receiver);
        shadowOf(pm).addIntentFilterForReceiver(receiver, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
    }

    /**
     * The DST data server: a local bucket folder under root (the S3 stand-in reads it) holding the
     * app's own DST files, an added city list and the newer version 2 ("1.01"). Returns the folder
     * of the files, for a test to change them.
     */
    public static File dstBucket(File root) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        System.setProperty(TransferUtility.BUCKETS_DIR_PROPERTY, root.getPath());
        File rule = new File(root, AirDataConfig.DstFile.getAWSS3Bucket() + "/dstinfo/dstrule");
        rule.mkdirs();
        for (String name : new String[] {"dst_city_ht.txt", "dst_city_wt.txt", "dst_rule.txt", "dst_ramadan.txt"}) {
            try (InputStream in = app.getAssets().open("Texts/" + name)) {
                Files.copy(in, new File(rule, name).toPath());
            }
        }
        Files.write(new File(rule, "dst_city_htadd.txt").toPath(),
                "10,5,100\nAsia/Tokyo,TOKYO,100\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(rule, "dst_version.txt").toPath(), "2,1,4\n2,1,1.01\n".getBytes(StandardCharsets.UTF_8));
        return rule;
    }

    /**
     * What the watch holds after the app sent it a name or title (MORE_ALERT_FOR_LONG): category 10,
     * count 1, the UTF-8 text.
     */
    public static byte[] textOnWatch(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        byte[] value = new byte[bytes.length + 2];
        value[0] = 10;
        value[1] = 1;
        System.arraycopy(bytes, 0, value, 2, bytes.length);
        return value;
    }

    /** Waits (up to 200 ms) until no other thread is running. */
    private static void waitForQuiet() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Thread.sleep(1);
            boolean busy = false;
            for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                Thread thread = entry.getKey();
                StackTraceElement[] stack = entry.getValue();
                // A thread in a native call (a socket accept or poll) is waiting, not working.
                if (thread != Thread.currentThread() && thread.getState() == Thread.State.RUNNABLE
                        && !thread.isDaemon() && stack.length > 0 && !stack[0].isNativeMethod()) {
                    busy = true;
                    break;
                }
            }
            if (!busy) {
                return;
            }
        }
    }

    /**
     * Ends the service, as the system does when the app is gone, and switches off the watch
     * connectWatch brought up (call after each test).
     */
    public static void reset() {
        System.clearProperty(TransferUtility.BUCKETS_DIR_PROPERTY);
        if (sWatch != null) {
            sWatch.close();
            sWatch = null;
        }
        if (sService != null) {
            sService.destroy();
            sService = null;
        }
        sStartId = 0;
        sAlarmsDue.clear();
    }
}
