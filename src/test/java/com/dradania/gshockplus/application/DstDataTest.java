package com.dradania.gshockplus.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * The city list and DST rules the application loads from its shipped Texts/ assets.
 */
@RunWith(RobolectricTestRunner.class)
public class DstDataTest {
    private GshockplusApplication mApp;

    @Before
    public void setUp() {
        mApp = (GshockplusApplication) RuntimeEnvironment.getApplication();
    }

    /** Time zone of each world-time city; home-time cities carry their own. */
    private static final Map<String, String> WT_ZONES = Map.of("UTC", "Etc/UTC",
            "London", "Europe/London", "Paris", "Europe/Paris", "New York", "America/New_York",
            "Los Angeles", "America/Los_Angeles", "Tokyo", "Asia/Tokyo", "Sydney", "Australia/Sydney",
            "Hong Kong", "Asia/Hong_Kong", "Rio de Janeiro", "America/Sao_Paulo");

    /**
     * Every city's standard offset plus, in summer time, its DST difference must match the time
     * zone database at each hour of 2024: two northern rules (local and UTC switch times), the
     * southern rule over New Year, and zones without DST.
     */
    @Test
    public void offsetsAndSummerTimeMatchTheZoneRulesThrough2024() {
        int checked = 0;
        for (CityInfo city : mApp.getCityInfoList()) {
            if (city.getCityNo() >= 9000 && city.getCityNo() < 10000) {
                continue; // map points carry no DST data
            }
            String zoneId = city.getTimeZoneId() != null ? city.getTimeZoneId() : WT_ZONES.get(city.getCity());
            assertNotNull(city.toString(), zoneId);
            ZoneId zone = ZoneId.of(zoneId);
            long start = Instant.parse("2024-01-01T00:30:00Z").toEpochMilli();
            for (long t = start; t < start + TimeUnit.DAYS.toMillis(366); t += TimeUnit.HOURS.toMillis(1)) {
                boolean summer = city.isSummerTime(mApp, t, null);
                int offset = city.getTimeZone(null) + (summer ? city.getDstDiff(null) : 0);
                int expected = zone.getRules().getOffset(Instant.ofEpochMilli(t)).getTotalSeconds() / 60;
                assertEquals(zoneId + " at " + Instant.ofEpochMilli(t), expected, offset);
            }
            checked++;
        }
        assertEquals(18, checked);
    }

    /**
     * A phone zone that is not in the list gets the rule number of the shipped rule that switches
     * when it does (used for the home city built from the phone's zone).
     */
    @Test
    public void unlistedZonesMapToTheShippedRuleThatMatchesThem() {
        DstRules rules = mApp.getDstRules();
        assertEquals(1, rules.getDstRuleFromTimeZone(TimeZone.getTimeZone("America/Chicago")));
        assertEquals(2, rules.getDstRuleFromTimeZone(TimeZone.getTimeZone("Europe/Berlin")));
        assertEquals(3, rules.getDstRuleFromTimeZone(TimeZone.getTimeZone("Australia/Melbourne")));
        assertEquals(0, rules.getDstRuleFromTimeZone(TimeZone.getTimeZone("Asia/Kolkata")));
    }
}
