package com.welvera.domoveav2.widgets;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.welvera.domoveav2.WebApp;
import com.welvera.domoveav2.widgets.provider.ComfortProvider;
import com.welvera.domoveav2.widgets.provider.SingleProvider;
import com.welvera.stubs.HomeController;
import com.welvera.videoviewer.VideoActivity;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The start (see README): the app in its hosts under Robolectric. It plays the launcher and the
 * web app only: places both widgets, writes the homes of a JSON file (property "homes", default
 * example/homes.json) and their credentials as the web app does, starts a stand-in controller for
 * each home, asks the widgets to redraw, taps a button, and opens the video viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private final WidgetHost host = new WidgetHost();

    @Test
    public void run() throws Exception {
        WebApp webApp = new WebApp();
        int single = host.place(SingleProvider.class, "widget_single_mode");
        int comfort = host.place(ComfortProvider.class, "widget_comfort_mode");

        String file = System.getProperty("homes", "example/homes.json");
        JSONArray homes = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)).getJSONArray("homes");
        List<HomeController> controllers = new ArrayList<>();
        for (int i = 0; i < homes.length(); i++) {
            JSONObject home = homes.getJSONObject(i);
            List<String> paths = new ArrayList<>();
            JSONArray buttons = home.getJSONArray("buttons");
            for (int j = 0; j < buttons.length(); j++) {
                paths.add(buttons.getJSONObject(j).getJSONObject("action").optString("path"));
            }
            HomeController controller = new HomeController(home.getString("login"), home.getString("password"), paths.toArray(new String[0]));
            controllers.add(controller);
            String serial = home.getString("serialNumber");
            host.addHome(home.put("baseUrl", controller.baseUrl()).toString(), serial);
            host.addCredentials(serial, home.getString("login"), home.getString("password"));
        }

        webApp.exec("DomoveaWidgetsPlugin", "changeStatus", "cb-widgets", "[\"homes\"]");
        WidgetHost.idle();
        print("Single widget", single, 4);
        print("Comfort widget", comfort, 8);

        host.tap(single, "IvWidget1");
        RecordedRequest request = controllers.get(0).takeRequest(5000);
        System.out.println("Tap on '" + host.text(single, "TvWidget1") + "': the controller got " + request.getMethod() + " "
                + request.getPath() + " " + request.getBody().readUtf8());
        WidgetHost.waitFor(() -> host.shown(single, "IbWidget1") || host.shown(single, "RlError1"));
        System.out.println("  and answered: " + (host.shown(single, "IbWidget1") ? "satisfied, the done mark shows" : "refused, the error banner shows"));

        System.out.println("Video plug-in, replay: " + webApp.exec("VideoPlugin", "replay", "cb-video", "[\"rtsp://camera.local/stream\",\"alice\",\"snow\",true,true,true,false,false]"));
        Intent started = shadowOf(webApp.activity).getNextStartedActivity();
        VideoActivity viewer = Robolectric.buildActivity(VideoActivity.class, started).setup().get();
        for (String button : new String[]{"zoomInImageView", "cameraImageView", "rotateImageView"}) {
            viewer.findViewById(viewer.getResources().getIdentifier(button, "id", viewer.getPackageName())).performClick();
        }
        System.out.println("Viewer events: " + webApp.results());
        for (HomeController controller : controllers) {
            controller.close();
        }
    }

    private void print(String title, int widget, int slots) {
        System.out.println(title + ": " + host.text(widget, "tv_text") + (host.shown(widget, "IbNext") ? " (arrows shown)" : ""));
        for (int n = 1; n <= slots; n++) {
            if (host.shown(widget, "widget_" + n)) {
                System.out.println("  button " + n + ": " + host.text(widget, "TvWidget" + n));
            }
        }
    }
}
