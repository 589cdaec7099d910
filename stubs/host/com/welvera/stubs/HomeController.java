/*
 * Stand-in (stubs/) for a home's controller, the server that the widget buttons command. It runs
 * on this machine only (okhttp's MockWebServer on the loopback address); a home's "baseUrl" gives
 * its address. It answers a PUT to a known action path whose Authorization matches the
 * credentials it was started with, Basic or the current Bearer token, by {"satisfied": true},
 * 401 to a wrong or stale credential, 404 to a path it does not know, and a refresh form POST to
 * TOKEN_PATH with the current refresh token by a new token pair.
 */
package com.welvera.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class HomeController extends Dispatcher implements Closeable {
    public static final String TOKEN_PATH = "/token";

    private final MockWebServer server = new MockWebServer();
    private final String basic;
    private final List<String> paths;
    private volatile String accessToken;
    private volatile String refreshToken;
    private volatile long replyDelayMillis;

    public HomeController(String login, String password, String... actionPaths) throws IOException {
        basic = Credentials.basic(login, password);
        paths = Arrays.asList(actionPaths);
        server.setDispatcher(this);
        server.start(0);
    }

    /** The home's base URL, ending with "/". */
    public String baseUrl() {
        return server.url("/").toString();
    }

    public String refreshUrl() {
        return server.url(TOKEN_PATH).toString();
    }

    /** Issues a new token pair, as a token login does; the earlier one goes stale. */
    public synchronized void issueTokens() {
        accessToken = UUID.randomUUID().toString();
        refreshToken = UUID.randomUUID().toString();
    }

    public String accessToken() {
        return accessToken;
    }

    public String refreshToken() {
        return refreshToken;
    }

    /** The access token goes stale; the refresh token stays good. */
    public void expireAccessToken() {
        accessToken = UUID.randomUUID().toString();
    }

    /** Holds each action reply back this long, as a slow controller does. */
    public void delayReplies(long millis) {
        replyDelayMillis = millis;
    }

    /** The next request received, or null after timeoutMillis. */
    public RecordedRequest takeRequest(long timeoutMillis) throws InterruptedException {
        return server.takeRequest(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        if (TOKEN_PATH.equals(request.getPath())) {
            return refresh(request.getBody().clone().readUtf8());
        }
        String auth = request.getHeader("Authorization");
        if (!basic.equals(auth) && !("Bearer " + accessToken).equals(auth)) {
            return new MockResponse().setResponseCode(401).setBody("Unauthorized");
        }
        if (!"PUT".equals(request.getMethod()) || !paths.contains(request.getPath())) {
            return new MockResponse().setResponseCode(404);
        }
        return new MockResponse()
                .setHeader("Content-Type", "application/json")
                .setBody("{\"satisfied\": true}")
                .setHeadersDelay(replyDelayMillis, TimeUnit.MILLISECONDS);
    }

    private MockResponse refresh(String form) {
        if (refreshToken == null || !Arrays.asList(form.split("&")).contains("refresh_token=" + refreshToken)) {
            return new MockResponse().setResponseCode(400);
        }
        issueTokens();
        return new MockResponse()
                .setHeader("Content-Type", "application/json")
                .setBody("{\"access_token\": \"" + accessToken + "\", \"refresh_token\": \"" + refreshToken + "\"}");
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
