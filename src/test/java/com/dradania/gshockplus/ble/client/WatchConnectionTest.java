/*
 * Connects the app's GattClientService to the StandInWatch through Host.connectWatch under
 * Robolectric. It then checks three results: the bond state, the single paired-watch row in the
 * app's database, and the time the app wrote into the watch's current-time value. The second test
 * records every connection state reported after connecting, drops the link, and waits for
 * DISCONNECTED and then CONNECTED with no further help from the test. Host.reset after each test
 * returns Host to its reset state before the next test connects again.
 */
package com.dradania.gshockplus.ble.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;

import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.client.GattClientService.ConnectionState;
import com.dradania.gshockplus.ble.common.IOnConnectionStateChangeListener;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.standin.StandInWatch;
import com.dradania.gshockplus.testing.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's own GattClientService against the stand-in GBA-400: it finds the advertising watch,
 * connects, pairs, configures it to CONNECTED and keeps it in paired_watch, and reconnects by
 * itself after a link loss.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchConnectionTest {

    /**
     * Set by Host.connectWatch at the start of each test.
     */
    private StandInWatch mWatch;

    @After
    public void tearDown() {
        Host.reset();
    }

    @Test
    public void findsPairsAndConfiguresTheWatch() throws Exception {
        // Taken before connecting, from the app's own clock and cut to whole seconds by the
        // division, so a written time with no sub-second part can't fall below it.
        long before = TimeCorrectInfo.getInstance().currentTimeMillis() / 1000;
        mWatch = Host.connectWatch();

        assertEquals(BluetoothDevice.BOND_BONDED, mWatch.getDevice().getBondState());
        List<WatchInfo> paired = ((GshockplusApplicationBase) RuntimeEnvironment.getApplication())
                .getDBHelper().getPairedWatchInfoList();
        assertEquals(1, paired.size());
        assertEquals(StandInWatch.ADDRESS, paired.get(0).getDevice().getAddress());
        assertEquals(StandInWatch.NAME, paired.get(0).getDeviceName());
        // The watch asked for the time, and the app's answer is the last thing written to it.
        assertEquals(StandInWatch.CURRENT_TIME, mWatch.getLastWritten());
        // Bytes 0-1 hold the year, low byte first; bytes 2-6 hold month, day, hour, minute and
        // second; byte 7 holds the weekday. The & 0xFF keeps a low byte of 0xE8 as 232 rather than
        // -24 before the high byte is shifted in above it.
        byte[] time = mWatch.getValue(StandInWatch.CCTS, StandInWatch.CURRENT_TIME);
        assertEquals(10, time.length);
        LocalDateTime written = LocalDateTime.of((time[0] & 0xFF) | (time[1] & 0xFF) << 8, time[2], time[3],
                time[4], time[5], time[6]);
        // The weekday byte must match the date, numbered as java.time does, Monday 1 through
        // Sunday 7.
        assertEquals(written.getDayOfWeek().getValue(), time[7]);
        // The phone's time (the app's own clock) in the phone's zone, to the second, as it connected.
        long at = written.atZone(ZoneId.systemDefault()).toEpochSecond();
        // The written local time, read in the test JVM's default zone, must lie between the clock
        // readings taken before and after connecting.
        assertTrue(before <= at && at <= TimeCorrectInfo.getInstance().currentTimeMillis() / 1000);
    }

    @Test
    public void reconnectsAfterALinkLoss() throws Exception {
        mWatch = Host.connectWatch();
        final GattClientService service = Host.gattClientService();
        // Lets the listener's adds and the polling lambdas' reads run on different threads without
        // a concurrent-modification failure.
        final List<ConnectionState> states = new CopyOnWriteArrayList<>();
        // Registered after connecting, so the CONNECTED from the first connection is never in
        // states; only changes after the drop are recorded.
        service.addOnConnectionStateChangeListener(new IOnConnectionStateChangeListener() {
            @Override
            public void onConnectionStateChange(BluetoothDevice device, int status, ConnectionState state,
                    int featureKinds) {
                states.add(state);
            }

            @Override
            public void onBluetoothStateChange(int state) {
            }

            @Override
            public void onChangedAdvertiseState(WatchInfo info) {
            }
        });

        mWatch.dropLink();

        // The drop must be reported first; the wider limit below leaves room for the service's own
        // reconnect.
        assertTrue(Host.runUntil(10_000, () -> states.contains(ConnectionState.DISCONNECTED)));
        assertTrue(Host.runUntil(60_000, () -> service.getConnectionState() == ConnectionState.CONNECTED));
        assertTrue(mWatch.isConnected());
        // The current time is written again after the reconnect, so the reconnect repeated the
        // watch's setup and not just the link.
        assertEquals(StandInWatch.CURRENT_TIME, mWatch.getLastWritten());
    }
}
