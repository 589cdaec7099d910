package com.welvera.domoveav2;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's Cordova activity: loads the web app's launch URL from res/xml/config.xml. It also
 * handles ConstantMethod.CONFIG_URL, the link that the widgets' set-up button opens.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
