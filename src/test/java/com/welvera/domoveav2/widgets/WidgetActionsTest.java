package com.welvera.domoveav2.widgets;

import static com.welvera.domoveav2.widgets.WidgetHost.button;
import static com.welvera.domoveav2.widgets.WidgetHost.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.crypho.plugins.SecureStorage;
import com.crypho.plugins.SharedPreferencesHandler;
import com.welvera.domoveav2.widgets.provider.SingleProvider;
import com.welvera.domoveav2.widgets.utility.CustomInterceptor;
import com.welvera.stubs.HomeController;

import okhttp3.Credentials;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WidgetActionsTest {
    private static final String TOKENS = "WELVERA_STORAGE_TOKEN";

    private final WidgetHost host = new WidgetHost();
    private final HomeController controller;
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();
    private int widget;

    public WidgetActionsTest() throws Exception {
        controller = new HomeController("alice", "secret", "/lamp");
    }

    /** On Android, an exception that escapes any thread of the app ends the app. */
    @Before
    public void recordCrashes() {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    }

    @After
    public void stopController() throws Exception {
        controller.close();
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(Collections.emptyList(), crashes);
    }

    /** Places a widget on a home whose buttons are a lamp and an unknown path. */
    private void placeHome(String login, String password) {
        host.addHome(home("Chalet", "S1", false, controller.baseUrl(),
                button("PUT", "Lamp", "", "/lamp", "[1,\"on\"]"), button("PUT", "Gone", "", "/gone", "[]")), "S1");
        if (login != null) {
            host.addCredentials("S1", login, password);
        }
        widget = host.place(SingleProvider.class, "widget_single_mode");
    }

    private void waitUntil(BooleanSupplier condition) throws InterruptedException {
        assertTrue(WidgetHost.waitFor(condition));
    }

    private void assertBanner(int error) throws InterruptedException {
        waitUntil(() -> host.shown(widget, "RlError" + error));
        assertEquals("The action failed", host.text(widget, "TvError" + error));
        assertFalse(host.shown(widget, "PbWidget1"));
    }

    private void hideBannerAfterThreeSeconds(int error) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertTrue(host.shown(widget, "RlError" + error));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(host.shown(widget, "RlError" + error));
    }

    @Test
    public void aButtonSendsItsActionAndShowsTheDoneMark() throws Exception {
        controller.delayReplies(1000);
        placeHome("alice", "secret");
        host.tap(widget, "IvWidget1");
        assertTrue(host.shown(widget, "PbWidget1"));

        RecordedRequest request = controller.takeRequest(5000);
        assertEquals("PUT", request.getMethod());
        assertEquals("/lamp", request.getPath());
        assertEquals("{\"arguments\":[1,\"on\"]}", request.getBody().readUtf8());
        assertEquals(Credentials.basic("alice", "secret"), request.getHeader("Authorization"));
        waitUntil(() -> host.shown(widget, "IbWidget1"));
        assertFalse(host.shown(widget, "PbWidget1"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(host.shown(widget, "IbWidget1"));
    }

    @Test
    public void noPagingWhileARequestIsInFlight() throws Exception {
        controller.delayReplies(1000);
        host.addHome(home("Flat", "S2", false, controller.baseUrl()), "S2");
        placeHome("alice", "secret");
        host.tap(widget, "IvWidget1");
        host.tap(widget, "IbNext");
        assertEquals("Chalet", host.text(widget, "tv_text"));

        waitUntil(() -> host.shown(widget, "IbWidget1"));
        host.tap(widget, "IbNext");
        assertEquals("Flat", host.text(widget, "tv_text"));
    }

    @Test
    public void aRefusedRequestShowsError1() throws Exception {
        placeHome("alice", "wrong");
        host.tap(widget, "IvWidget1");
        assertBanner(1);
        hideBannerAfterThreeSeconds(1);
    }

    @Test
    public void unreadableCredentialsShowError1() throws Exception {
        placeHome(null, null);
        host.addCredentials("S1", "alice\"", "x");
        host.tap(widget, "IvWidget1");
        assertBanner(1);
    }

    @Test
    public void anUnreachableControllerShowsError1() throws Exception {
        placeHome("alice", "secret");
        controller.close();
        host.tap(widget, "IvWidget1");
        assertBanner(1);
    }

    @Test
    public void aControllerThatDoesNotAnswerShowsError2() throws Exception {
        controller.delayReplies(9000);
        placeHome("alice", "secret");
        host.tap(widget, "IvWidget1");
        Thread.sleep(8000); // the request's read timeout
        assertBanner(2);
    }

    @Test
    public void noStoredCredentialsShowError2UntilTheBannerIsTapped() throws Exception {
        placeHome(null, null);
        host.tap(widget, "IvWidget1");
        assertBanner(2);
        host.tap(widget, "IvError2");
        assertFalse(host.shown(widget, "RlError2"));
    }

    @Test
    public void noNetworkShowsError3() throws Exception {
        placeHome("alice", "secret");
        shadowOf((ConnectivityManager) host.context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.tap(widget, "IvWidget1");
        assertBanner(3);
        hideBannerAfterThreeSeconds(3);
    }

    @Test
    public void anUnknownPathShowsError4() throws Exception {
        placeHome("alice", "secret");
        host.tap(widget, "IvWidget2");
        assertBanner(4);
    }

    /** Stores a token pair that issuer gives alice, as the web app's secure-storage plug-in does: encrypted, under her login. */
    private SharedPreferencesHandler storeToken(HomeController issuer) {
        issuer.issueTokens();
        SecureStorage.INIT_PACKAGENAME = host.context.getPackageName();
        SharedPreferencesHandler storage = new SharedPreferencesHandler(SecureStorage.service2alias(TOKENS) + "_SS", host.context);
        SecureStorage.SERVICE_STORAGE.put(TOKENS, storage);
        new CustomInterceptor(host.context, "en", "").encryptStorageAndSave(TOKENS, "alice", "{\"access_token\":\"" + issuer.accessToken()
                + "\",\"refresh_token\":\"" + issuer.refreshToken() + "\",\"url_refresh_token\":\"" + issuer.refreshUrl()
                + "\",\"redirect_url\":\"app://callback\",\"client_id\":\"widgets\"}");
        return storage;
    }

    @Test
    public void aStaleTokenIsRefreshedAndTheRequestRetried() throws Exception {
        SharedPreferencesHandler storage = storeToken(controller);
        String staleToken = controller.accessToken();
        String refreshToken = controller.refreshToken();
        controller.expireAccessToken();
        placeHome("alice", "myWelveraLogin");

        host.tap(widget, "IvWidget1");
        assertEquals("Bearer " + staleToken, controller.takeRequest(5000).getHeader("Authorization"));
        RecordedRequest refresh = controller.takeRequest(5000);
        assertEquals("POST", refresh.getMethod());
        assertEquals("grant_type=refresh_token&client_id=widgets&redirect_uri=app://callback&refresh_token=" + refreshToken, refresh.getBody().clone().readUtf8());
        String retried = controller.takeRequest(5000).getHeader("Authorization");
        assertEquals("Bearer " + controller.accessToken(), retried);
        waitUntil(() -> host.shown(widget, "IbWidget1"));
        String stored = new CustomInterceptor(host.context, "en", "").decryptStorage(storage.fetch("alice"), TOKENS);
        assertTrue(stored, stored.contains("\"access_token\":\"" + controller.accessToken() + "\""));
    }

    @Test
    public void aTokenStillRefusedAfterItsRefreshShowsError1() throws Exception {
        try (HomeController otherServer = new HomeController("bob", "pw")) {
            storeToken(otherServer);
            placeHome("alice", "myWelveraLogin");
            host.tap(widget, "IvWidget1");
            assertBanner(1);
            assertEquals(HomeController.TOKEN_PATH, otherServer.takeRequest(0).getPath());
            assertNull(otherServer.takeRequest(0));
        }
    }
}
