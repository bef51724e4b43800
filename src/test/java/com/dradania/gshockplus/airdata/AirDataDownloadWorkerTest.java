package com.dradania.gshockplus.airdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.testing.DeviceRunner;
import com.dradania.gshockplus.testing.Host;
import com.dradania.gshockplus.util.GshockplusDBHelper.AirDataDownloadLogEntry;
import com.dradania.gshockplus.util.GshockplusPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The DST data auto-update: the app's start asks WorkManager (initialised from the manifest, as on
 * a device) for the access-time check, whose work downloads the newer set from the local bucket,
 * logs it and schedules the next access (or the retry), which runs when that time comes.
 */
@RunWith(DeviceRunner.class)
// The app and WorkManager read the wall clock (System.currentTimeMillis): instrumented, they read
// Robolectric's clock, which also runs WorkManager's timers, so the test can move time on.
@Config(instrumentedPackages = {"com.dradania.gshockplus", "androidx.work"})
public class AirDataDownloadWorkerTest {
    @Rule
    public TemporaryFolder mBuckets = new TemporaryFolder();

    private GshockplusApplicationBase mApp;
    private File mDstRule;

    @Before
    public void setUp() throws IOException {
        mApp = (GshockplusApplicationBase) RuntimeEnvironment.getApplication();
        Host.prepareDevice();
        // The server set: the app's own data, an added city list, and a newer version.
        mDstRule = Host.dstBucket(mBuckets.getRoot());
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    @Test
    public void scheduledWorkInstallsNewerDstFilesAndLogsTheRow() throws Exception {
        // First start: the check finds no access yet and runs the access at once.
        assertTrue(Host.runUntil(60_000, () -> logs().size() == 1));
        assertEquals(2, mApp.getDstVersion().getAppVersion());
        assertRow(logs().get(0), AirDataDownloadLogEntry.RESULT_SUCCESS_UPDATE,
                AirDataDownloadLogEntry.TRIGGER_WORKER_SCHEDULED);
        assertNotNull(shadowOf(mApp.getSystemService(NotificationManager.class)).getNotification(2));

        // The next access waits for the monthly slot; the server has a newer set by then.
        write("dst_version.txt", "3,1,4\n3,1,1.02\n");
        long next = moveToNextCheck();

        assertTrue(Host.runUntil(60_000, () -> logs().size() == 2));
        assertEquals(3, mApp.getDstVersion().getAppVersion());
        assertRow(logs().get(0), AirDataDownloadLogEntry.RESULT_SUCCESS_UPDATE,
                AirDataDownloadLogEntry.TRIGGER_WORKER_SCHEDULED);
        assertTrue(logs().get(0).downloadTimeMillis >= next);
    }

    @Test
    public void failedAccessIsRetriedADayLater() throws Exception {
        File rule = new File(mDstRule, "dst_rule.txt");
        File held = new File(mBuckets.getRoot(), "dst_rule.txt");
        assertTrue(rule.renameTo(held));
        assertTrue(Host.runUntil(60_000, () -> logs().size() == 1));
        assertEquals(1, mApp.getDstVersion().getAppVersion());
        assertRow(logs().get(0), AirDataDownloadLogEntry.RESULT_FAILED,
                AirDataDownloadLogEntry.TRIGGER_WORKER_SCHEDULED);
        long failed = logs().get(0).downloadTimeMillis;

        assertTrue(held.renameTo(rule));
        long next = moveToNextCheck();
        assertTrue(next - failed >= TimeUnit.DAYS.toMillis(1) && next - failed < TimeUnit.DAYS.toMillis(1) + 60_000);

        assertTrue(Host.runUntil(60_000, () -> logs().size() == 2));
        assertEquals(2, mApp.getDstVersion().getAppVersion());
        assertRow(logs().get(0), AirDataDownloadLogEntry.RESULT_SUCCESS_UPDATE,
                AirDataDownloadLogEntry.TRIGGER_WORKER_RETRY);
    }

    private static void assertRow(AirDataDownloadLogEntry aRow, int aResult, int aTrigger) {
        assertEquals(aResult, aRow.result);
        assertEquals(aTrigger, aRow.trigger);
    }

    /**
     * Waits until the next access-time check waits in WorkManager, then moves time on to it.
     * Returns the time the app scheduled it for.
     */
    private long moveToNextCheck() throws InterruptedException {
        assertTrue(Host.runUntil(60_000, () -> nextCheck() != null));
        long next = GshockplusPrefs.getAirDataWorkerNextScheduleTime(mApp);
        assertTrue(next > TimeCorrectInfo.getDeviceCurrentTimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                nextCheck().getNextScheduleTimeMillis() - TimeCorrectInfo.getDeviceCurrentTimeMillis()));
        return next;
    }

    /** The access-time check waiting in WorkManager, or null. */
    private WorkInfo nextCheck() {
        try {
            for (WorkInfo info : WorkManager.getInstance(mApp)
                    .getWorkInfosForUniqueWork("air_data_check_access_time").get()) {
                if (info.getState() == WorkInfo.State.ENQUEUED) {
                    return info;
                }
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The download log, newest first. */
    private List<AirDataDownloadLogEntry> logs() {
        return mApp.getDBHelper().getAirDataDownloadLogs();
    }

    private void write(String aName, String aText) throws IOException {
        Files.write(new File(mDstRule, aName).toPath(), aText.getBytes(StandardCharsets.UTF_8));
    }
}
