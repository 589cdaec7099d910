/*
 * Stand-in (stubs/) completing the Android host, registered for every test and the example in
 * robolectric.properties. Android delivers an explicit broadcast to its component alone;
 * Robolectric also hands it to every other receiver whose filter matches its action, so an
 * update meant for one widget provider would reach the other one with the wrong widget ids.
 */
package com.welvera.stubs;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import java.util.concurrent.atomic.AtomicBoolean;

@Implements(BroadcastReceiver.class)
public class ExplicitBroadcasts extends ShadowBroadcastReceiver {
    @RealObject
    private BroadcastReceiver realReceiver;

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        ComponentName target = intent.getComponent();
        if (target == null || target.getClassName().equals(realReceiver.getClass().getName())) {
            super.onReceive(context, intent, abort);
        }
    }
}
