/*
 * Asks a geolocation web service for the device's country and maps the answer to a CountryType.
 * The caller picks one of two public entry points: a plain lookup, or a lookup by latitude and
 * longitude. Each builds a URL on the configured host and hands it to one shared private request
 * method. That method runs a blocking GET, reads the body as UTF-8 text and parses the JSON
 * country code. Every failure is logged and returned as CountryType.UNKNOWN. A code that does not
 * match a known country becomes CountryType.OTH. Callers should stay off the main thread.
 */
package com.dradania.gshockplus.location;

import android.net.Uri;

import com.dradania.gshockplus.location.CountryJudgmentServer.CountryType;
import com.dradania.gshockplus.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * WEBサービスから国コードを取得するアクセサークラス.
 *
 */
@SuppressWarnings("ConstantConditions")
public class GeoPluginCountryAccessor {
    // The host is a setting (system property, default the original www.geoplugin.net), so runs
    // and tests can point it at a local stand-in.
    public static final String PROPERTY_HOST = "gshockplus.geoplugin.host";
    private static final String GEO_PLUGIN_HOST = "www.geoplugin.net";
    private static final String GEO_PLUGIN_URL = "http://%s/json.gp";
    private static final String GEO_PLUGIN_URL_WITH_LOCATION = "http://%s/extras/location.gp";
    private static final String GEO_PLUGIN_URL_PARAM_LATITUDE = "lat";
    private static final String GEO_PLUGIN_URL_PARAM_LONGITUDE = "long";
    private static final String GEO_PLUGIN_URL_PARAM_FORMAT = "format";
    private static final String GEO_PLUGIN_URL_PARAM_FORMAT_JSON = "json";
    private static final String KEY_GEO_PLUGIN_COUNTRY_CODE = "geoplugin_countryCode";
    private static final String ENCODE_CHARSET = "UTF-8";
    /**
     * 5000 ms, set as both the connect timeout and the read timeout. Each limit applies on its
     * own, so one request can block longer than five seconds in total.
     */
    private static final int TIMEOUT = (int) TimeUnit.SECONDS.toMillis(5);

/**
 * アクセス先のURLおよびパラメータ例.
 *
 * http://www.geoplugin.net/json.gp
 *
 * http://www.geoplugin.net/extras/location.gp
 *?lat=Latitude&long=Longitude&format=json
 *（緯度経度情報を元に判定）
 */
    //全て静的メソッドにするので
    private GeoPluginCountryAccessor() {
    }
    /**
     * 国コードを取得.
     *
     * @return 国
     */
    public static CountryType requestCountry() {
        try {
            // The system property is read on every call, so changing the host takes effect on the
            // next request. A malformed host makes the URL constructor throw, and the catch turns
            // that into UNKNOWN.
            URL url = new URL(String.format(GEO_PLUGIN_URL, System.getProperty(PROPERTY_HOST, GEO_PLUGIN_HOST)));
            return requestCountry(url);
        }
        catch(Exception e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
            return CountryType.UNKNOWN;
        }
    }

    /**
     * 国コードを取得.
     *
     * @param lat 緯度
     * @param lng 経度
     * @return 国
     */
    public static CountryType requestCountry(double lat, double lng) {
        // The builder has no scheme or path, so its toString is only the query part. For example,
        // lat 35.5 and lng 139.25 give "?lat=35.5&long=139.25&format=json", which is appended
        // directly to the path URL below.
        final Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter(GEO_PLUGIN_URL_PARAM_LATITUDE, String.valueOf(lat));
        builder.appendQueryParameter(GEO_PLUGIN_URL_PARAM_LONGITUDE, String.valueOf(lng));
        builder.appendQueryParameter(GEO_PLUGIN_URL_PARAM_FORMAT, GEO_PLUGIN_URL_PARAM_FORMAT_JSON);
        try {
            final URL url = new URL(String.format(GEO_PLUGIN_URL_WITH_LOCATION, System.getProperty(PROPERTY_HOST, GEO_PLUGIN_HOST)) + builder.toString());
            return requestCountry(url);
        }
        catch(Exception e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
            return CountryType.UNKNOWN;
        }
    }
    /**
     * WEBサービスから国指定を取得.
     *
     * @param url URL
     * @return 国（取得に失敗した場合は「CountryType.UNKNOWN」）
     */
    private static CountryType requestCountry(URL url) {
        Log.d(Log.Tag.OTHER, "GeoPluginCountryAccessor requestCountry url: " + url);
        HttpURLConnection con = null;
        try {
            // The connection is opened here and always disconnected in the finally block, on both
            // success and failure paths.
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(TIMEOUT);
            con.setReadTimeout(TIMEOUT);
            con.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setRequestMethod("GET");
            con.setDoInput(true);
            con.connect();

            // getResponseCode sends the request and waits for the status line. For an error
            // status, getInputStream then throws IOException, so error responses also end in the
            // catch and return UNKNOWN.
            final int status = con.getResponseCode();
            final InputStream is = con.getInputStream();
            final String response = convertToString(is);
            Log.d(Log.Tag.OTHER, "GeoPluginCountryAccessor requestCountry HttpStatusCode: " + status);
            Log.d(Log.Tag.OTHER, "GeoPluginCountryAccessor requestCountry ResponseData: " + response);
            // Only a 200 status is parsed. Any other success code falls through to UNKNOWN after
            // the body has been read and logged.
            if (status == HttpURLConnection.HTTP_OK) {
                // A body that is not JSON, or that has no country-code key, makes parseResponse
                // throw JSONException. The catch below reports that as UNKNOWN rather than OTH.
                return parseResponse(response);
            }
        } catch (Exception e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return CountryType.UNKNOWN;
    }
   /**
     * 解析.
     *
     * @param json 受信データ
     * @return 国
     * @throws Exception 例外
     */
    private static CountryType parseResponse(String json) throws Exception {
        final JSONObject object = new JSONObject(json);
        // The value is URL-decoded as UTF-8 before lookup, so a percent-encoded code is compared
        // in its decoded form.
        final String countryCode = URLDecoder.decode(object.getString(KEY_GEO_PLUGIN_COUNTRY_CODE), ENCODE_CHARSET);
        // OTH is the fallback passed in, so a response that parses but names an unlisted country
        // is reported as OTH, not UNKNOWN.
        final CountryType ret = CountryType.getCountryTypeFromCountryCode(countryCode, CountryType.OTH);
        Log.d(Log.Tag.OTHER, "GeoPluginCountryAccessor parseResponse countryCode=" + countryCode + ", ret=" + ret);
        return ret;
    }

    /**
     * 文字列変換.
     *
     * @param in 入力ストリーム
     * @return 変換後の文字列
     * @throws IOException 例外
     */
    private static String convertToString(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        // readLine strips line terminators and the lines are joined with no separator. That is
        // harmless for JSON, but the multi-line layout of the body is lost.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, ENCODE_CHARSET));
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        // A failure while closing only logs and still returns the text already read. The reader is
        // not closed separately; closing the underlying stream is what releases it.
        try {
            in.close();
        }
        catch(Exception e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        }
        return sb.toString();
    }
}
