package com.dradania.gshockplus.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dradania.gshockplus.location.CountryJudgmentServer.CountryType;
import com.dradania.gshockplus.location.CountryJudgmentServer.IOnCountryTypeResultListener;
import com.dradania.gshockplus.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Asks a MaxMind GeoIP2 country service for the country of this phone's address
 * (GET {base}/geoip/v2.1/country/me, answer {"country":{"iso_code":"KR",...}}). The code names no
 * server, so the base URL comes from the system property {@value #PROPERTY_URL} (for example
 * "http://127.0.0.1:8080"); while it is unset the answer is UNKNOWN. The request runs on its own
 * thread, and the listener is called once on the main thread.
 */
public class MaxmindCountryAccessor {
    public static final String PROPERTY_URL = "gshockplus.maxmind.url";
    private static final String COUNTRY_PATH = "/geoip/v2.1/country/me";
    private static final String KEY_COUNTRY = "country";
    private static final String KEY_ISO_CODE = "iso_code";
    private static final String ENCODE_CHARSET = "UTF-8";
    private static final int TIMEOUT = (int) TimeUnit.SECONDS.toMillis(5);

    private MaxmindCountryAccessor() {
    }

    /**
     * CN, TW or KR for those countries, OTH for any other, UNKNOWN when the service cannot be
     * asked or answers with an error.
     */
    public static void requestCountry(Context context, final IOnCountryTypeResultListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final String baseUrl = System.getProperty(PROPERTY_URL, "");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final CountryType type = baseUrl.isEmpty() ? CountryType.UNKNOWN : request(baseUrl + COUNTRY_PATH);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCountryTypeResult(type);
                    }
                });
            }
        }, "MaxmindCountryAccessor").start();
    }

    private static CountryType request(String url) {
        Log.d(Log.Tag.OTHER, "MaxmindCountryAccessor requestCountry url: " + url);
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(TIMEOUT);
            con.setReadTimeout(TIMEOUT);
            con.setRequestMethod("GET");
            con.addRequestProperty("Accept", "application/json");
            final int status = con.getResponseCode();
            Log.d(Log.Tag.OTHER, "MaxmindCountryAccessor requestCountry HttpStatusCode: " + status);
            if (status != HttpURLConnection.HTTP_OK) {
                return CountryType.UNKNOWN;
            }
            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), ENCODE_CHARSET))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            }
            final String countryCode = new JSONObject(sb.toString()).getJSONObject(KEY_COUNTRY).getString(KEY_ISO_CODE);
            final CountryType ret = CountryType.getCountryTypeFromCountryCode(countryCode, CountryType.OTH);
            Log.d(Log.Tag.OTHER, "MaxmindCountryAccessor countryCode=" + countryCode + ", ret=" + ret);
            return ret;
        } catch (Exception e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
            return CountryType.UNKNOWN;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
