package com.dradania.gshockplus.receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.dradania.gshockplus.standin.StandInWatch;
import com.dradania.gshockplus.testing.Host;
import com.dradania.gshockplus.util.GshockplusPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * A music app's track broadcast reaches the stand-in GBA-400 as the title, through the
 * MusicReceiver the phone's key-commander service registers.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicReceiverTest {

    @After
    public void tearDown() {
        Host.reset();
    }

    @Test
    public void playingTrackTitleIsWrittenToTheWatch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The watch's buttons control a phone music player (App Control's choice).
        Host.installMediaPlayer("com.example.tunes", "Tunes");
        GshockplusPrefs.setAppControlName(app, "com.example.tunes", "Phone Player");
        StandInWatch watch = Host.connectWatch();

        app.sendBroadcast(new Intent(MusicReceiver.ACTION_MUSIC_METACHANGED).putExtra("track", "Blue Monday"));

        byte[] expected = Host.textOnWatch("Blue Monday");
        assertTrue(Host.runUntil(5_000, () -> Arrays.equals(expected,
                watch.getValue(StandInWatch.MANS, StandInWatch.MORE_ALERT_FOR_LONG))));
    }
}
