package com.welvera.videoviewer;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.freedesktop.gstreamer.GStreamer;

/**
 * Java side of the native GStreamer pipeline. Native code calls the private callbacks here by
 * name, so their names and signatures must not change.
 */
class VideoController {
    private Context context;
    private VideoActivity activity;
    private long native_custom_data;
    private SurfaceHolder vidHolder;
    private SurfaceCallback surfaceCallback = new SurfaceCallback();
    private String videoUrl;
    private String login = null;
    private String password = null;
    private boolean isInitialized = false;
    private boolean isfinalized = true;

    private static String TAG = "VideoController";

    // Called from native code. Updates the play state of the activity.
    private void setMessage(final String message) {
        Log.d(TAG, "setMessage: " + message);
        // Only this exact message counts as playing; every other message marks the player as not
        // playing.
        if ("State changed to PLAYING".equals(message)) {
            Log.d(TAG, "setMessage: Video came back");
            activity.isPlaying(true);
        } else {
            activity.isPlaying(false);
        }
    }

    // Called from native code once it is ready to accept commands.
    private void onGStreamerInitialized() {
        activity.controllerInitialized();
    }

    private void onMediaSizeChanged(int width, int height) {
        Log.d(TAG, "onMediaSizeChanged: ");
    }

    // Called from native code. set the current position of the media
    private void setCurrentPosition(final int position, final int duration) {
        // The argument order swaps here: native code passes (position, duration), while the
        // activity takes (max, current).
        activity.updateVideoPosition(duration, position);
    }

    static {
        System.loadLibrary("gstreamer_android");
        System.loadLibrary("gstreamernative");
        nativeClassInit();
    }

    private native void nativeInit(boolean isHttpSource);     // Initialize native code

    private native void nativeSetUri(String uri);

    private native void nativeSetUriCredential(String uri, String login, String password);

    private native void nativeFinalize(); // Shutdown native code

    private native void nativePlay();     // Set pipeline to PLAYING

    private native void nativePause();    // Set pipeline to PAUSED

    private native void nativeSurfaceInit(Object surface); // give the surface for the video

    private native void nativeSurfaceFinalize();

    private native void nativeSetPosition(int milliseconds); // Seek to the indicated position, in milliseconds

    private static native boolean nativeClassInit(); // Initialize native class

    private class SurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d(TAG, "surfaceCreated: ");
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.d(TAG, "surfaceChanged: ");
            // The surface is handed to native code again on every format or size change.
            nativeSurfaceInit(vidHolder.getSurface());

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Tears down the pipeline with the surface. As after finalise, the next init and
            // videoInit run GStreamer.init and nativeInit again.
            Log.d(TAG, "surfaceDestroyed: ");
            nativePause();
            nativeFinalize();
            nativeSurfaceFinalize();
            isInitialized = false;
            isfinalized = true;

        }
    }

    VideoController(Context context, VideoActivity activity) {
        this.context = context;
        this.activity = activity;
    }

    /**
     * GStreamer.init runs until it succeeds once. A failure is logged and retried on the next
     * call.
     */
    void init() {
        if (!isInitialized) {
            try {
                GStreamer.init(context);
                isInitialized = true;
            } catch (Exception e) {
                Log.e(TAG, "onCreate: try to init gstreamer ", e);
            }
        }
    }

    void setVideoUrl(String url) {
        videoUrl = url;
        setUriInNative();
    }

    void setVideoUrlWithCredential(String url, String login, String password) {
        videoUrl = url;
        this.password = password;
        this.login = login;
        setUriInNative();
    }

    /**
     * nativeInit runs only after a finalise, or on first use; the new pipeline has no URL yet.
     * The callback is removed from the previous holder so it is never registered twice.
     */
    void videoInit(SurfaceView vid, boolean withBuffer) {
        if (isfinalized) {
            nativeInit(withBuffer);
            isfinalized = false;
            isDownloading = false;
        }
        if (vidHolder != null) {
            try {
                vidHolder.removeCallback(surfaceCallback);
            } catch (Exception e) {
                Log.e(TAG, "videoInit: no callback to remove", e);
            }
        }
        vidHolder = vid.getHolder();
        vidHolder.addCallback(surfaceCallback);
    }

    /**
     * Both values must be non-null and non-empty.
     */
    static Boolean CredentialAvailable(String login, String password) {
        return (
                login != null && password != null
                        && !login.equalsIgnoreCase("")
                        && !password.equalsIgnoreCase(""));
    }

    private boolean isDownloading = false;

    /**
     * isDownloading is set by the first URL that a pipeline gets, so later calls before the next
     * nativeInit do not reach native code.
     */
    private void setUriInNative() {
        if (videoUrl != null && !isDownloading) {
            isDownloading = true;
            if (CredentialAvailable(login, password)) {
                nativeSetUriCredential(videoUrl, login, password);
            }
            else {
                nativeSetUri(videoUrl);
            }
        }
    }

    /**
     * Requires videoInit to have run first, because vidHolder is null until then.
     */
    void setsurface() {
        nativeSurfaceInit(vidHolder.getSurface());
    }

    void play() {
        nativePlay();
    }

    void pause() {
        nativePause();
    }

    /**
     * Pause, then finalize, then release the surface. The flags make the next init and videoInit
     * rebuild everything.
     */
    void finalise() {
        nativePause();
        nativeFinalize();
        nativeSurfaceFinalize();
        isInitialized = false;
        isfinalized = true;
    }

    void seekToMillisecond(int millis) {
        nativeSetPosition(millis);
    }
}
