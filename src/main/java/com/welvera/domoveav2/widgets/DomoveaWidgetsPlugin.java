/*
 * Handles the Cordova "changeStatus" action from the web layer. It sets three preference flags to
 * "1" and then asks every placed instance of both widget providers to redraw. execute keeps the
 * first argument as text before calling changeStatus. changeStatus writes the flags to their own
 * preference files and broadcasts ACTION_APPWIDGET_UPDATE once per provider class, with that
 * provider's widget ids. Any other action makes execute return false, so the call is left
 * unhandled.
 */
package com.welvera.domoveav2.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;

import com.welvera.domoveav2.widgets.provider.ComfortProvider;
import com.welvera.domoveav2.widgets.provider.SingleProvider;
import com.welvera.domoveav2.widgets.utility.ConstantMethod;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class DomoveaWidgetsPlugin extends CordovaPlugin {
    String data="";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("changeStatus")) {
            // args.get(0) throws JSONException when args is empty. Appending "" turns any JSON
            // value, including JSONObject.NULL, into its string form.
            data  = args.get(0) + "";
            changeStatus();
            return true;
        }
        return false; }

    private void changeStatus(){
        // The flags are written with commit(), which is synchronous, so they are stored before the
        // update broadcasts below are sent.
        ConstantMethod.SetPreferenceFromIonicContext("from_ionic","1",cordova.getActivity());
        ConstantMethod.SetPreferenceFromIonicDoContext("from_ionic_do","1",cordova.getActivity());
        ConstantMethod.SetPreferenceClickContext("click","1",cordova.getActivity());

        Intent intent = new Intent(cordova.getActivity(), SingleProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // getAppWidgetIds returns an empty array when no widget of this provider is placed; the
        // broadcast is still sent, carrying that empty array.
        int[] ids = AppWidgetManager.getInstance(cordova.getActivity()).getAppWidgetIds(new ComponentName(cordova.getActivity(), SingleProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        cordova.getActivity().sendBroadcast(intent);

        // Each broadcast targets one provider class explicitly, so a second one is needed to reach
        // the ComfortProvider widgets as well.
        Intent intent2 = new Intent(cordova.getActivity(), ComfortProvider.class);
        intent2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids2 = AppWidgetManager.getInstance(cordova.getActivity()).getAppWidgetIds(new ComponentName(cordova.getActivity(), ComfortProvider.class));
        intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids2);
        cordova.getActivity().sendBroadcast(intent2);
    }

}
