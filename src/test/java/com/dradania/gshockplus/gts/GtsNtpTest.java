package com.dradania.gshockplus.gts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.standin.SntpStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class GtsNtpTest {
    private static final long OFFSET = 5000;

    @After
    public void restoreSettings() {
        System.clearProperty(NtpServer.PROPERTY_SERVERS);
    }

    /** Enables time sync and runs the INITIALIZE update the way the service receives it. */
    private static void runInitialUpdate() throws InterruptedException {
        // Past the service's grace window for connect failures, in which it counts as connecting
        // (the fake clock starts near 0, a phone's uptime does not).
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        GattClientService service = Robolectric.buildService(GattClientService.class).create().get();
        service.setGlobalTimeSyncEnabled(true);
        shadowOf(Looper.getMainLooper()).idle();
        Intent command;
        do {
            command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!GattClientService.ACTION_GTS_COMMAND.equals(command.getAction()));
        service.onStartCommand(command, 0, 1);
        for (int i = 0; i < 500 && !flowLogContains("finished."); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(flowLogContains("finished."));
    }

    private static boolean flowLogContains(String text) {
        List<String> log;
        synchronized (TimeCorrectInfo.getInstance()) {
            log = new ArrayList<>(TimeCorrectInfo.getInstance().getFlowLogList());
        }
        for (String line : log) {
            if (line.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void ntpAnswersSetTheOffset() throws Exception {
        try (SntpStandIn sntp = new SntpStandIn(OFFSET, 2)) {
            String host = sntp.getHost();
            System.setProperty(NtpServer.PROPERTY_SERVERS, host + "," + host + "," + host + "," + host);
            runInitialUpdate();
        }
        assertFalse(TimeCorrectInfo.getInstance().isOSTimeOffsetFailed());
        // Robolectric's elapsed-realtime clock stands still while the wall clock runs, so the
        // offset comes out a few ms short of the stand-in's.
        assertEquals(OFFSET, TimeCorrectInfo.getInstance().getOSTimeOffset(), 500);
    }

    /** Answers above stratum 4 don't count, and fewer than three answers leave the offset failed. */
    @Test
    public void fewerThanThreeUsableAnswersFail() throws Exception {
        try (SntpStandIn good = new SntpStandIn(OFFSET, 2); SntpStandIn far = new SntpStandIn(OFFSET, 5)) {
            System.setProperty(NtpServer.PROPERTY_SERVERS,
                    good.getHost() + "," + good.getHost() + "," + far.getHost() + "," + far.getHost());
            runInitialUpdate();
        }
        assertTrue(TimeCorrectInfo.getInstance().isOSTimeOffsetFailed());
    }
}
