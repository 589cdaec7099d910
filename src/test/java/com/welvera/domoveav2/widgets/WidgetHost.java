package com.welvera.domoveav2.widgets;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.welvera.domoveav2.widgets.utility.DBHelper;
import com.welvera.stubs.LauncherAppWidgetManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/**
 * The launcher's and the web app's part in the widget tests: places widgets, sends the
 * broadcasts a launcher sends, writes homes as the web app does, and reads what a widget shows.
 */
class WidgetHost {
    final Context context = RuntimeEnvironment.getApplication();
    final AppWidgetManager manager = AppWidgetManager.getInstance(context);
    final LauncherAppWidgetManager launcher = Shadow.extract(manager);

    /** Places a widget; the launcher sends its provider the update that placing it brings. */
    int place(Class<? extends AppWidgetProvider> provider, String layout) {
        int id = launcher.createWidget(provider, context.getResources().getIdentifier(layout, "layout", context.getPackageName()));
        idle();
        return id;
    }

    void addHome(String json, String serial) {
        ContentValues row = new ContentValues();
        row.put("title", serial);
        row.put(DBHelper.CONTACTS_COLUMN_JSON_DATA, json);
        row.put("serial", serial);
        new DBHelper(context).getWritableDatabase().insert(DBHelper.CONTACTS_TABLE_NAME, null, row);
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

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
