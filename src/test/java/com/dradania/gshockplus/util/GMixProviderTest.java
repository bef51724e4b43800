package com.dradania.gshockplus.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.dradania.gshockplus.standin.StandInWatch;
import com.dradania.gshockplus.testing.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * G'MIX watches this app's provider for the GBA-400's connection state: connected once the
 * stand-in watch is configured, not connected once its link is lost.
 */
@RunWith(RobolectricTestRunner.class)
public class GMixProviderTest {

    private static final Uri STATUS = Uri.parse("content://com.dradania.gba400plus.gmixprovider/status");

    @After
    public void tearDown() {
        Host.reset();
    }

    @Test
    public void providerReportsTheConnectionState() throws Exception {
        // What G'MIX reads each time the provider announces a change.
        final List<String> seen = new CopyOnWriteArrayList<>();
        RuntimeEnvironment.getApplication().getContentResolver().registerContentObserver(STATUS, false,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        seen.add(status());
                    }
                });

        StandInWatch watch = Host.connectWatch();
        assertEquals(List.of("1,1"), seen);

        watch.dropLink();

        // Not connected now, though a G'MIX watch is still paired.
        assertTrue(Host.runUntil(10_000, () -> seen.contains("0,1")));
    }

    /** The status row as "connected,connected_at_once". */
    private static String status() {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(STATUS, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getInt(cursor.getColumnIndexOrThrow("connected")) + ","
                    + cursor.getInt(cursor.getColumnIndexOrThrow("connected_at_once"));
        }
    }
}
