package com.dradania.gshockplus.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the country look-up web services on loopback HTTP: geoPlugin
 * (location.GeoPluginCountryAccessor, host setting "gshockplus.geoplugin.host": /json.gp
 * answers {"geoplugin_countryCode":code}) and the MaxMind GeoIP2 country
 * service (location.MaxmindCountryAccessor, setting "gshockplus.maxmind.url":
 * /geoip/v2.1/country/me answers {"country":{"iso_code":code}}). Every request gets the one
 * country code it was made with.
 */
public class CountryLookupStandIn implements AutoCloseable {
    private final HttpServer mServer;

    public CountryLookupStandIn(String countryCode) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        answer("/json.gp", "{\"geoplugin_countryCode\":\"" + countryCode + "\"}");
        answer("/geoip/v2.1/country/me", "{\"country\":{\"iso_code\":\"" + countryCode + "\"}}");
        mServer.start();
    }

    private void answer(String path, String json) {
        final byte[] body = json.getBytes(StandardCharsets.UTF_8);
        mServer.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
    }

    /** "127.0.0.1:port", for the geoPlugin host setting. */
    public String getHost() {
        return mServer.getAddress().getAddress().getHostAddress() + ":" + mServer.getAddress().getPort();
    }

    /** "http://127.0.0.1:port", for the MaxMind URL setting. */
    public String getBaseUrl() {
        return "http://" + getHost();
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
