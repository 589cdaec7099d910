package com.welvera.domoveav2.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvera.domoveav2.WebApp;
import com.welvera.domoveav2.widgets.provider.ComfortProvider;
import com.welvera.domoveav2.widgets.provider.SingleProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private static final String CHALET = "{\"name\":\"Chalet\",\"serverHidden\":false,\"serialNumber\":\"S1\",\"baseUrl\":\"http://127.0.0.1:1/\",\"buttons\":[]}";

    private final WidgetHost host = new WidgetHost();

    @Test
    public void changeStatusRedrawsBothWidgetKindsFromTheDatabase() throws Exception {
        WebApp webApp = new WebApp();
        int single = host.place(SingleProvider.class, "widget_single_mode");
        int comfort = host.place(ComfortProvider.class, "widget_comfort_mode");
        assertTrue(host.shown(single, "configration_relative"));
        host.addHome(CHALET, "S1");

        assertEquals(Collections.emptyList(), webApp.exec("DomoveaWidgetsPlugin", "changeStatus", "cb1", "[\"homes\"]"));
        WidgetHost.idle();

        for (int id : new int[]{single, comfort}) {
            assertEquals("Chalet", host.text(id, "tv_text"));
            assertFalse(host.shown(id, "configration_relative"));
        }
        assertEquals(Collections.singletonList("F07 cb2 sInvalid action"), webApp.exec("DomoveaWidgetsPlugin", "refresh", "cb2", "[]"));
    }
}
