package com.dradania.gshockplus.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for Twitter's OAuth 1.0a endpoints and REST API 1.1, as twitter4j-core 4.0.7 calls them
 * for the app (TwitterActivity's sign-in: request_token, the browser's authorize page,
 * access_token; TwitterAlertServer's checks: statuses/mentions_timeline and home_timeline): a small
 * HTTP server on loopback. {@link #start()} points twitter4j's own configuration at it through the
 * system properties twitter4j.oauth.requestTokenURL, twitter4j.oauth.authorizationURL,
 * twitter4j.oauth.accessTokenURL and twitter4j.restBaseURL, which twitter4j reads once, when it
 * first builds its configuration; so there is one stand-in per class loader, started before the app
 * first uses twitter4j.
 * <p>
 * It knows the apps (consumer key and secret), users and tweets put into it. The OAuth parameters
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
    private final Map<String, Token> mAccessTokens = new HashMap<>();
    private final List<Tweet> mTweets = new ArrayList<>();
    private long mNextTweetId = 1;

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

    private static final class Tweet {
        final long mId;
        final String mScreenName;
        final String mText;
        final Date mCreatedAt;

        Tweet(long id, String screenName, String text, Date createdAt) {
            mId = id;
            mScreenName = screenName;
            mText = text;
            mCreatedAt = createdAt;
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

    /** A tweet by a user, now: on every user's home timeline, and in the mentions of each @name in it. */
    public synchronized void tweet(String screenName, String text) {
        mTweets.add(0, new Tweet(mNextTweetId++, screenName, text, new Date()));
    }

    /** Forgets the tokens, users and tweets (the apps stay). */
    public synchronized void clear() {
        mUserIds.clear();
        mRequestTokens.clear();
        mAccessTokens.clear();
        mTweets.clear();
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
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            parseForm(body.toString(StandardCharsets.UTF_8), params);
        }
        String path = exchange.getRequestURI().getPath();
        String consumerKey = params.get("oauth_consumer_key");
        boolean knownConsumer = consumerKey != null && mConsumers.containsKey(consumerKey);
        if (path.equals("/oauth/request_token") && knownConsumer && params.containsKey("oauth_callback")) {
            String token = UUID.randomUUID().toString();
            Token issued = new Token(consumerKey, params.get("oauth_callback"));
            mRequestTokens.put(token, issued);
            reply(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret="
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
                reply(exchange, 401, "text/plain", "unknown user");
                return;
            }
            exchange.getResponseHeaders().add("Location", location);
            reply(exchange, 302, "text/plain", "");
        } else if (path.equals("/oauth/access_token") && knownConsumer) {
            Token request = mRequestTokens.get(params.get("oauth_token"));
            if (request == null || !consumerKey.equals(request.mConsumerKey) || request.mVerifier == null
                    || !request.mVerifier.equals(params.get("oauth_verifier"))) {
                reply(exchange, 401, "text/plain", "invalid request token or verifier");
                return;
            }
            mRequestTokens.remove(params.get("oauth_token"));
            String token = mUserIds.get(request.mScreenName) + "-" + UUID.randomUUID();
            Token access = new Token(consumerKey, null);
            access.mScreenName = request.mScreenName;
            mAccessTokens.put(token, access);
            reply(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + access.mSecret
                    + "&user_id=" + mUserIds.get(request.mScreenName) + "&screen_name=" + request.mScreenName);
        } else if (path.equals("/1.1/statuses/mentions_timeline.json")
                || path.equals("/1.1/statuses/home_timeline.json")) {
            Token access = mAccessTokens.get(params.get("oauth_token"));
            if (!knownConsumer || access == null || !consumerKey.equals(access.mConsumerKey)) {
                reply(exchange, 401, "application/json",
                        "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
                return;
            }
            boolean mentions = path.contains("mentions");
            StringBuilder json = new StringBuilder("[");
            for (Tweet tweet : mTweets) {
                if (!mentions || tweet.mText.contains("@" + access.mScreenName)) {
                    json.append(json.length() > 1 ? "," : "").append(toJson(tweet));
                }
            }
            reply(exchange, 200, "application/json", json.append("]").toString());
        } else {
            reply(exchange, 401, "text/plain", "not authorized");
        }
    }

    private String toJson(Tweet tweet) {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Long userId = mUserIds.get(tweet.mScreenName);
        return "{\"id\":" + tweet.mId + ",\"id_str\":\"" + tweet.mId + "\",\"text\":\""
                + tweet.mText.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"created_at\":\""
                + format.format(tweet.mCreatedAt) + "\",\"user\":{\"id\":" + (userId == null ? 0 : userId)
                + ",\"screen_name\":\"" + tweet.mScreenName + "\",\"name\":\"" + tweet.mScreenName + "\"}}";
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

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        }
    }
}
