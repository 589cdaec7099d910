package com.welvera.domoveav2.widgets;

import static com.welvera.domoveav2.widgets.WidgetHost.button;
import static com.welvera.domoveav2.widgets.WidgetHost.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.welvera.domoveav2.MainActivity;
import com.welvera.domoveav2.WebApp;
import com.welvera.domoveav2.widgets.provider.ComfortProvider;
import com.welvera.domoveav2.widgets.provider.SingleProvider;
import com.welvera.domoveav2.widgets.utility.ConstantMethod;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private static final String URL = "http://127.0.0.1:1/";
    private static final String LAMP = button("PUT", "Lamp", "./assets/images/lamp.svg", "/lamp", "[1]");
    private static final String SHUTTER = button("PUT", "Shutter", "./assets/images/shutter.svg", "/shutter", "[]");

    private final WidgetHost host = new WidgetHost();
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void aWidgetWithNoVisibleHomeShowsTheSetUpPanel() {
        host.addHome(home("Hidden", "S1", true, URL, LAMP), "S1");
        int id = host.place(SingleProvider.class, "widget_single_mode");

        assertTrue(host.shown(id, "configration_relative"));
        assertEquals("Add a home in the app to use this widget", host.text(id, "auth_text"));
        assertEquals("Set up", host.text(id, "config_text"));
        assertFalse(host.shown(id, "LlWidgets1"));
        assertFalse(host.shown(id, "bottom_bar"));
    }

    @Test
    public void textsFollowTheLanguageElseEnglish() {
        Locale.setDefault(Locale.FRENCH);
        int id = host.place(SingleProvider.class, "widget_single_mode");
        assertEquals("Configurer", host.text(id, "config_text"));

        Locale.setDefault(Locale.JAPANESE);
        host.resize(id, SingleProvider.class);
        assertEquals("Set up", host.text(id, "config_text"));
    }

    @Test
    public void theSetUpButtonOpensTheApp() {
        int id = host.place(SingleProvider.class, "widget_single_mode");
        host.tap(id, "configration_id");

        Intent started = shadowOf(host.context).getNextStartedActivity();
        assertEquals(ConstantMethod.CONFIG_URL, started.getDataString());
        assertEquals(MainActivity.class.getName(), started.resolveActivity(host.context.getPackageManager()).getClassName());
    }

    @Test
    public void theWidgetShowsTheCurrentVisibleHome() {
        Locale.setDefault(Locale.FRENCH);
        host.addHome(home("Chalet", "S1", false, URL, LAMP, SHUTTER), "S1");
        host.addHome(home("Hidden", "S2", true, URL, LAMP), "S2");
        host.addHome(home("Flat", "S3", false, URL, LAMP), "S3");
        int id = host.place(SingleProvider.class, "widget_single_mode");

        assertEquals("Chalet", host.text(id, "tv_text"));
        assertEquals("Lamp", host.text(id, "TvWidget1"));
        assertEquals("Shutter", host.text(id, "TvWidget2"));
        assertTrue(host.shown(id, "widget_2"));
        assertFalse(host.shown(id, "widget_3"));
        assertNotNull(((ImageView) host.view(id, "IvWidget1")).getDrawable());
        assertNotNull(((ImageView) host.view(id, "IvWidget1_1")).getDrawable());
        assertTrue(host.shown(id, "IbNext"));
        assertTrue(host.shown(id, "IbPrevious"));
    }

    @Test
    public void arrowsShowOnlyWithMoreThanOneVisibleHome() {
        host.addHome(home("Chalet", "S1", false, URL, LAMP), "S1");
        host.addHome(home("Hidden", "S2", true, URL, LAMP), "S2");
        int id = host.place(ComfortProvider.class, "widget_comfort_mode");

        assertFalse(host.shown(id, "IbNext"));
        assertFalse(host.shown(id, "IbPrevious"));
        assertTrue(host.shown(id, "LlWidgets2"));
    }

    @Test
    public void arrowsPageThroughTheHomesPerLayout() {
        host.addHome(home("Chalet", "S1", false, URL, LAMP), "S1");
        host.addHome(home("Flat", "S2", false, URL, LAMP), "S2");
        host.addHome(home("Office", "S3", false, URL, LAMP), "S3");
        int single = host.place(SingleProvider.class, "widget_single_mode");
        int comfort = host.place(ComfortProvider.class, "widget_comfort_mode");

        host.tap(single, "IbNext");
        assertEquals("Flat", host.text(single, "tv_text"));
        assertEquals("Chalet", host.text(comfort, "tv_text"));
        host.tap(single, "IbNext");
        host.tap(single, "IbNext");
        assertEquals("Chalet", host.text(single, "tv_text"));
        host.tap(single, "IbPrevious");
        assertEquals("Office", host.text(single, "tv_text"));
    }

    @Test
    public void anOpenButtonOpensItsLinkInTheAppThatHandlesIt() {
        host.addHome(home("Chalet", "S1", false, URL, button("OPEN", "Cameras", "", "myapp://app.example/cameras", "[]")), "S1");
        host.addCredentials("S1", "alice", "secret");
        int id = host.place(SingleProvider.class, "widget_single_mode");
        host.tap(id, "IvWidget1");

        Intent started = shadowOf(host.context).getNextStartedActivity();
        assertEquals("myapp://app.example/cameras", started.getDataString());
        assertEquals(Intent.ACTION_VIEW, started.getAction());
    }

    @Test
    public void resizingRedrawsTheWidget() {
        int id = host.place(SingleProvider.class, "widget_single_mode");
        host.addHome(home("Chalet", "S1", false, URL, LAMP), "S1");
        host.resize(id, SingleProvider.class);

        assertEquals("Chalet", host.text(id, "tv_text"));
        assertFalse(host.shown(id, "configration_relative"));
    }

    @Test
    public void changeStatusRedrawsBothWidgetKindsFromTheDatabase() throws Exception {
        WebApp webApp = new WebApp();
        int single = host.place(SingleProvider.class, "widget_single_mode");
        int comfort = host.place(ComfortProvider.class, "widget_comfort_mode");
        host.addHome(home("Chalet", "S1", false, URL, LAMP), "S1");

        assertEquals(Collections.emptyList(), webApp.exec("DomoveaWidgetsPlugin", "changeStatus", "cb1", "[\"homes\"]"));
        WidgetHost.idle();

        for (int id : new int[]{single, comfort}) {
            assertEquals("Chalet", host.text(id, "tv_text"));
            assertFalse(host.shown(id, "configration_relative"));
        }
        assertEquals(Collections.singletonList("F07 cb2 sInvalid action"), webApp.exec("DomoveaWidgetsPlugin", "refresh", "cb2", "[]"));
    }
}
