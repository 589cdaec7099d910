/*
 * Cordova entry point that opens VideoActivity for any action, passing the JavaScript arguments as
 * intent extras, and relays the activity's events back as results on the last callback.
 */
package com.welvera.videoviewer;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class VideoPlugin extends CordovaPlugin {
	public static final String TAG = "Video Plugin";

	/**
	 * Last callback given to execute; sendEvent delivers through it.
	 */
	public static CallbackContext cbContext;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		Log.d(TAG,"Init VideoPlugin");
	}

	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
		VideoPlugin.cbContext = callbackContext;
		// Fires started on the new callback before the activity is launched.
		VideoPlugin.sendEvent("started");
		Context context = cordova.getActivity().getApplicationContext();
		Intent intent = new Intent(context, VideoActivity.class);

		// Only replay, in any letter case, opens archive mode.
		if (action.equalsIgnoreCase("replay")) {
			intent.putExtra("archiveMode", true);
		} else {
			intent.putExtra("archiveMode", false);
		}

		// Arguments: source; source, login, password; or those plus five flags. Any other length
		// passes only the source.
		if (data != null && data.length() > 0) {
			intent.putExtra("source", data.getString(0));
			if (data.length() == 3) {
				intent.putExtra("login", data.getString(1));
				intent.putExtra("password", data.getString(2));
			}
			else if (data.length() == 8) {
				intent.putExtra("login", data.getString(1));
				intent.putExtra("password", data.getString(2));

				// A null flag counts as false.
				intent.putExtra("canZoom", data.isNull(3) ? false : data.getBoolean(3));
				intent.putExtra("canRecord", data.isNull(4) ? false : data.getBoolean(4));
				intent.putExtra("isImage", data.isNull(5) ? false : data.getBoolean(5));
				intent.putExtra("isVideo", data.isNull(6) ? false : data.getBoolean(6));
				intent.putExtra("canWakeUp", data.isNull(7) ? false : data.getBoolean(7));
			}
		}

		cordova.getActivity().startActivity(intent);
		return true;
	}

	public static void sendEvent(String action) {
		PluginResult result = new PluginResult(PluginResult.Status.OK, action);
		// Keeping the callback lets one JavaScript callback receive many events.
		result.setKeepCallback(true);
		cbContext.sendPluginResult(result);
	}

}
