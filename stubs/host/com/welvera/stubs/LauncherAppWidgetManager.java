/*
 * Stand-in (stubs/) for the home launcher, the widgets' host, registered for every test and the
 * example in robolectric.properties. Robolectric's ShadowAppWidgetManager plays the launcher but
 * ignores updateAppWidget(ComponentName, RemoteViews), the form WidgetProvider uses: here it
 * updates every placed widget of that provider. A launcher applies updates on its own UI thread,
 * so an update sent from another thread is applied on the main looper.
 */
package com.welvera.stubs;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class LauncherAppWidgetManager extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        Runnable update = () -> updateAppWidget(getAppWidgetIds(provider), views);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            update.run();
        } else {
            new Handler(Looper.getMainLooper()).post(update);
        }
    }
}
