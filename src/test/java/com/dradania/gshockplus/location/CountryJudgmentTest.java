package com.dradania.gshockplus.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.location.CountryJudgmentServer.CountryType;
import com.dradania.gshockplus.standin.CountryLookupStandIn;

import java.net.ServerSocket;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CountryJudgmentTest {

    private TimeZone mDefaultTimeZone;
    private String mGeoPluginHost;

    /** A zone that judges as OTH, so the answers below are seen to change the country. */
    @Before
    public void saveSettings() {
        mDefaultTimeZone = TimeZone.getDefault();
        mGeoPluginHost = System.getProperty(GeoPluginCountryAccessor.PROPERTY_HOST);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreSettings() {
        TimeZone.setDefault(mDefaultTimeZone);
        System.clearProperty(MaxmindCountryAccessor.PROPERTY_URL);
        if (mGeoPluginHost == null) {
            System.clearProperty(GeoPluginCountryAccessor.PROPERTY_HOST);
        } else {
            System.setProperty(GeoPluginCountryAccessor.PROPERTY_HOST, mGeoPluginHost);
        }
    }

    /** Starts the service (which starts the judgment) and waits for the judged country. */
    private static CountryType judge(CountryType expected) throws InterruptedException {
        GattClientService service = Robolectric.buildService(GattClientService.class).create().get();
        CountryJudgmentServer server = service.getCountryJudgmentServer();
        for (int i = 0; i < 500 && server.getCountryType() != expected; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return server.getCountryType();
    }

    @Test
    public void geoPluginAnswerDecidesTheCountry() throws Exception {
        try (CountryLookupStandIn geo = new CountryLookupStandIn("KR")) {
            System.setProperty(GeoPluginCountryAccessor.PROPERTY_HOST, geo.getHost());
            assertEquals(CountryType.KR, judge(CountryType.KR));
        }
    }

    /** With geoPlugin unreachable, the Maxmind answer is taken. */
    @Test
    public void maxmindAnswersWhenGeoPluginFails() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try (CountryLookupStandIn maxmind = new CountryLookupStandIn("TW")) {
            System.setProperty(GeoPluginCountryAccessor.PROPERTY_HOST, "127.0.0.1:" + closedPort);
            System.setProperty(MaxmindCountryAccessor.PROPERTY_URL, maxmind.getBaseUrl());
            assertEquals(CountryType.TW, judge(CountryType.TW));
        }
    }
}
