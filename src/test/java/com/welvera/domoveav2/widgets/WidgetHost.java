package com.welvera.domoveav2.widgets;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.welvera.domoveav2.widgets.utility.ConstantMethod;
import com.welvera.domoveav2.widgets.utility.DBHelper;
import com.welvera.stubs.LauncherAppWidgetManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.util.function.BooleanSupplier;

/**
 * The launcher's and the web app's part in the widget tests: places widgets, sends the
 * broadcasts a launcher sends, writes homes as the web app does, and reads what a widget shows.
 */
class WidgetHost {
    final Application context = RuntimeEnvironment.getApplication();
    final AppWidgetManager manager = AppWidgetManager.getInstance(context);
    final LauncherAppWidgetManager launcher = Shadow.extract(manager);

    /** Places a widget; the launcher sends its provider the update that placing it brings. */
    int place(Class<? extends AppWidgetProvider> provider, String layout) {
        int id = launcher.createWidget(provider, context.getResources().getIdentifier(layout, "layout", context.getPackageName()));
        idle();
        return id;
    }

    /** A home row's JSON as the web app writes it. */
    static String home(String name, String serial, boolean hidden, String baseUrl, String... buttons) {
        return "{\"name\":\"" + name + "\",\"serialNumber\":\"" + serial + "\",\"serverHidden\":" + hidden
                + ",\"baseUrl\":\"" + baseUrl + "\",\"buttons\":[" + String.join(",", buttons) + "]}";
    }

    /** A button: type OPEN opens target as a link, any other type sends arguments to target as a path. */
    static String button(String type, String label, String icon, String target, String arguments) {
        return "{\"action\":{\"type\":\"" + type + "\",\"link\":\"" + target + "\",\"path\":\"" + target
                + "\",\"body\":{\"arguments\":" + arguments + "}},\"display\":{\"label\":\"" + label + "\",\"icon\":\"" + icon
                + "\",\"backgroundColor\":\"#FFC107\",\"borderColor\":\"\"}}";
    }

    /** Resizes a widget: the launcher stores its new size and tells its provider. */
    void resize(int widgetId, Class<? extends AppWidgetProvider> provider) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 320);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180);
        manager.updateAppWidgetOptions(widgetId, options);
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setComponent(new ComponentName(context, provider))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        idle();
    }

    void addHome(String json, String serial) {
        ContentValues row = new ContentValues();
        row.put("title", serial);
        row.put(DBHelper.CONTACTS_COLUMN_JSON_DATA, json);
        row.put("serial", serial);
        new DBHelper(context).getWritableDatabase().insert(DBHelper.CONTACTS_TABLE_NAME, null, row);
    }

    /** Stores a home's credentials as the web app does. */
    void addCredentials(String serial, String login, String password) {
        ConstantMethod.SetPreferenceDataContext("_SS_" + serial, "{\"login\":\"" + login + "\",\"password\":\"" + password + "\"}", context);
    }

    View view(int widgetId, String name) {
        return launcher.getViewFor(widgetId).findViewById(context.getResources().getIdentifier(name, "id", context.getPackageName()));
    }

    String text(int widgetId, String name) {
        return ((TextView) view(widgetId, name)).getText().toString();
    }

    boolean shown(int widgetId, String name) {
        return view(widgetId, name).getVisibility() == View.VISIBLE;
    }

    void tap(int widgetId, String name) {
        view(widgetId, name).performClick();
        idle();
    }

    /** Idles the main looper until condition holds, for 5 s at most; tells whether it holds. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        return condition.getAsBoolean();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
