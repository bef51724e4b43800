package com.dradania.gshockplus.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Twitter's OAuth 1.0a endpoints, as twitter4j-core 4.0.7 calls them for the app's
 * sign-in (TwitterActivity: request_token, the browser's authorize page, access_token): a small
 * HTTP server on loopback. {@link #start()} points twitter4j's own configuration at it through the
 * system properties twitter4j.oauth.requestTokenURL, twitter4j.oauth.authorizationURL,
 * twitter4j.oauth.accessTokenURL and twitter4j.restBaseURL, which twitter4j reads once, when it
 * first builds its configuration; so there is one stand-in per class loader, started before the app
 * first uses twitter4j. REST calls are refused (the app's timeline checks, TwitterAlertServer, are
 * not created for the GBA-400), so none leaves the machine.
 * <p>
 * It knows the apps (consumer key and secret) and users put into it. The OAuth parameters
 * are read from the Authorization header, the query and the form body; tokens are issued per
 * request and checked against the consumer and the user they were issued to (signatures are not
 * checked). The authorize page stands for the user signing in in the browser: given the request
 * token and a known user's screen_name, it redirects to the callback the app gave with
 * oauth_token and oauth_verifier, or with denied when deny is set.
 */
public final class TwitterStandIn {
    private static TwitterStandIn sInstance;

    private final HttpServer mServer;
    private final Map<String, String> mConsumers = new HashMap<>();
    private final Map<String, Long> mUserIds = new HashMap<>();
    private final Map<String, Token> mRequestTokens = new HashMap<>();

    /** An issued token: its secret, the consumer it was issued to and, once signed in, its user. */
    private static final class Token {
        final String mSecret = UUID.randomUUID().toString();
        final String mConsumerKey;
        final String mCallback;
        String mScreenName;
        String mVerifier;

        Token(String consumerKey, String callback) {
            mConsumerKey = consumerKey;
            mCallback = callback;
        }
    }

    private TwitterStandIn() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            try {
                serve(exchange);
            } finally {
                exchange.close();
            }
        });
        mServer.start();
    }

    /** The stand-in of this class loader, started and set in twitter4j's properties on first use. */
    public static synchronized TwitterStandIn start() throws IOException {
        if (sInstance == null) {
            sInstance = new TwitterStandIn();
            String base = sInstance.getBaseUrl();
            System.setProperty("twitter4j.oauth.requestTokenURL", base + "/oauth/request_token");
            System.setProperty("twitter4j.oauth.authorizationURL", base + "/oauth/authorize");
            System.setProperty("twitter4j.oauth.accessTokenURL", base + "/oauth/access_token");
            System.setProperty("twitter4j.restBaseURL", base + "/1.1/");
        }
        return sInstance;
    }

    /** "http://127.0.0.1:port". */
    public String getBaseUrl() {
        return "http://" + mServer.getAddress().getAddress().getHostAddress() + ":"
                + mServer.getAddress().getPort();
    }

    /** Registers an app that may ask for tokens. */
    public synchronized void addConsumer(String consumerKey, String consumerSecret) {
        mConsumers.put(consumerKey, consumerSecret);
    }

    /** Registers a user who can sign in on the authorize page. */
    public synchronized void addUser(long userId, String screenName) {
        mUserIds.put(screenName, userId);
    }

    /** Forgets the tokens and users (the apps stay). */
    public synchronized void clear() {
        mUserIds.clear();
        mRequestTokens.clear();
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("OAuth ")) {
            for (String pair : header.substring(6).split(",")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2) {
                    params.put(decode(kv[0]), decode(kv[1].replaceAll("^\"|\"$", "")));
                }
            }
        }
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        try (InputStream in = exchange.getRequestBody()) {
            parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), params);
        }
        String path = exchange.getRequestURI().getPath();
        String consumerKey = params.get("oauth_consumer_key");
        boolean knownConsumer = consumerKey != null && mConsumers.containsKey(consumerKey);
        if (path.equals("/oauth/request_token") && knownConsumer && params.containsKey("oauth_callback")) {
            String token = UUID.randomUUID().toString();
            Token issued = new Token(consumerKey, params.get("oauth_callback"));
            mRequestTokens.put(token, issued);
            reply(exchange, 200, "oauth_token=" + token + "&oauth_token_secret="
                    + issued.mSecret + "&oauth_callback_confirmed=true");
        } else if (path.equals("/oauth/authorize") && mRequestTokens.containsKey(params.get("oauth_token"))) {
            String token = params.get("oauth_token");
            Token request = mRequestTokens.get(token);
            String screenName = params.get("screen_name");
            String location;
            if (params.containsKey("deny")) {
                mRequestTokens.remove(token);
                location = request.mCallback + "?denied=" + token;
            } else if (screenName != null && mUserIds.containsKey(screenName)) {
                request.mScreenName = screenName;
                request.mVerifier = UUID.randomUUID().toString();
                location = request.mCallback + "?oauth_token=" + token + "&oauth_verifier=" + request.mVerifier;
            } else {
                reply(exchange, 401, "unknown user");
                return;
            }
            exchange.getResponseHeaders().add("Location", location);
            reply(exchange, 302, "");
        } else if (path.equals("/oauth/access_token") && knownConsumer) {
            Token request = mRequestTokens.get(params.get("oauth_token"));
            if (request == null || !consumerKey.equals(request.mConsumerKey) || request.mVerifier == null
                    || !request.mVerifier.equals(params.get("oauth_verifier"))) {
                reply(exchange, 401, "invalid request token or verifier");
                return;
            }
            mRequestTokens.remove(params.get("oauth_token"));
            String token = mUserIds.get(request.mScreenName) + "-" + UUID.randomUUID();
            reply(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID()
                    + "&user_id=" + mUserIds.get(request.mScreenName) + "&screen_name=" + request.mScreenName);
        } else {
            reply(exchange, 401, "not authorized");
        }
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(decode(kv[0]), kv.length == 2 ? decode(kv[1]) : "");
        }
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/plain");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        }
    }
}
