/*
 * Starts GattClientService under Robolectric and polls the country its CountryJudgmentServer
 * settles on. The tests either point the geoPlugin host or Maxmind URL system properties at a
 * CountryLookupStandIn that answers one country code, or feed network location fixes through
 * ShadowLocationManager. saveSettings records the default time zone and the geoPlugin property and
 * switches to UTC before each test. restoreSettings puts both back and clears the Maxmind URL, so
 * no redirection leaks into later tests. Each lookup server is closed by try-with-resources once
 * the judgment is read.
 */
package com.dradania.gshockplus.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.location.CountryJudgmentServer.CountryType;
import com.dradania.gshockplus.standin.CountryLookupStandIn;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class CountryJudgmentTest {

    /**
     * Both saved in saveSettings and restored in restoreSettings; a null host means the property
     * was unset, so restoring clears it.
     */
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
        // Cleared without saving, as only maxmindAnswersWhenGeoPluginFails sets it.
        System.clearProperty(MaxmindCountryAccessor.PROPERTY_URL);
        if (mGeoPluginHost == null) {
            System.clearProperty(GeoPluginCountryAccessor.PROPERTY_HOST);
        } else {
            System.setProperty(GeoPluginCountryAccessor.PROPERTY_HOST, mGeoPluginHost);
        }
    }

    /** Starts the service, which starts the judgment. */
    private static CountryJudgmentServer startService() {
        // Creating the service is enough to start a judgment; the test keeps only its
        // CountryJudgmentServer.
        return Robolectric.buildService(GattClientService.class).create().get().getCountryJudgmentServer();
    }

    /** Waits for the judged country. */
    private static CountryType judge(CountryJudgmentServer server, CountryType expected) throws InterruptedException {
        // Up to 500 rounds of 20 ms sleeps, about 10 s, idling the main looper each round so
        // results posted there are applied. The loop stops as soon as the expected type shows, and
        // the final value is returned, so a wrong country fails the assert with its actual value.
        for (int i = 0; i < 500 && server.getCountryType() != expected; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return server.getCountryType();
    }

    @Test
    public void geoPluginAnswerDecidesTheCountry() throws Exception {
        // The property must be set before startService, since creating the service starts the
        // lookup.
        try (CountryLookupStandIn geo = new CountryLookupStandIn("KR")) {
            System.setProperty(GeoPluginCountryAccessor.PROPERTY_HOST, geo.getHost());
            assertEquals(CountryType.KR, judge(startService(), CountryType.KR));
        }
    }

    /** With geoPlugin unreachable (the build points it at a closed port), the Maxmind answer is taken. */
    @Test
    public void maxmindAnswersWhenGeoPluginFails() throws Exception {
        try (CountryLookupStandIn maxmind = new CountryLookupStandIn("TW")) {
            // geoPlugin keeps whatever host the build set, so only the Maxmind answer can bring
            // the expected TW.
            System.setProperty(MaxmindCountryAccessor.PROPERTY_URL, maxmind.getBaseUrl());
            assertEquals(CountryType.TW, judge(startService(), CountryType.TW));
        }
    }

    /** A fresh network fix, as the phone moves from Shanghai to Taipei (same offset). */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Wall time and elapsed-realtime from the current clocks, so the fix reads as just taken
        // rather than stale.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** The always-update listener judges a new location by TzLib. */
    @Test
    public void locationInAnotherCountryChangesTheCountry() throws Exception {
        // Shanghai and Taipei share an offset, so the zone can't tell CN from TW and only the
        // coordinates can.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        // Without the fine-location grant the service would get no fixes to judge.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        // Shanghai (31.23, 121.47) is the last known fix when the service starts, giving CN first.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(31.23, 121.47));
        CountryJudgmentServer server = startService();
        assertEquals(CountryType.CN, judge(server, CountryType.CN));
        // Delivered to the registered location listeners; Taipei (25.03, 121.56) must move the
        // judgment to TW.
        locations.simulateLocation(fix(25.03, 121.56));
        assertEquals(CountryType.TW, judge(server, CountryType.TW));
    }
}
