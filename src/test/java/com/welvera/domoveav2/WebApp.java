package com.welvera.domoveav2;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the web app's cordova.js in MainActivity's web view: it opens the bridge as cordova.js
 * does when it starts, calls plug-ins as cordova.exec does, and reads the results that the
 * plug-ins send back, each as Cordova encodes it ("S11 cb1 sstarted": status, callback id and
 * payload).
 */
public class WebApp {
    /** CordovaActivity gives its web view this id. */
    private static final int WEB_VIEW_ID = 100;

    public final MainActivity activity;
    private final ExposedJsApi nativeApi;
    private final int bridgeSecret;

    public WebApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(WEB_VIEW_ID);
        ShadowWebView shadow = shadowOf(webView);
        nativeApi = (ExposedJsApi) shadow.getJavascriptInterface("_cordovaNative");
        JsPromptResult result = new JsPromptResult(r -> { });
        shadow.getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", "", "gap_init:0", result);
        bridgeSecret = Integer.parseInt(result.getStringResult());
    }

    /** cordova.exec(service, action, args): the results sent back while it runs. */
    public List<String> exec(String service, String action, String callbackId, String argsJson) throws Exception {
        return decode(nativeApi.exec(bridgeSecret, service, action, callbackId, argsJson));
    }

    /** The results sent back since the last call. */
    public List<String> results() throws Exception {
        return decode(nativeApi.retrieveJsMessages(bridgeSecret, false));
    }

    /** Splits Cordova's length-prefixed messages. */
    private static List<String> decode(String messages) {
        List<String> list = new ArrayList<>();
        for (int i = 0; messages != null && i < messages.length(); ) {
            int space = messages.indexOf(' ', i);
            int end = space + 1 + Integer.parseInt(messages.substring(i, space));
            list.add(messages.substring(space + 1, end));
            i = end;
        }
        return list;
    }
}
