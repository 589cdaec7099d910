/*
 * Stand-in (stubs/) for GStreamer for Android, a renderer that no reachable registry serves. The
 * real init loads GStreamer's plug-ins into the app; the stand-in pipeline of
 * stubs/native/gstreamer.c needs none, so there is nothing to set up.
 */
package org.freedesktop.gstreamer;

import android.content.Context;

public class GStreamer {

    public static void init(Context context) throws Exception {
    }
}
