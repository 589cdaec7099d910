/*
 * Shows a full-screen video player whose options arrive as intent extras and whose native playback
 * runs through VideoController. onCreate finds the layout, views and drawables by name in the
 * running app's package, wires each button to an event sent through VideoPlugin.sendEvent, and
 * hides the buttons that the flags disable. onResume builds a native pipeline and surface, and
 * onPause pauses and tears it down, so every resume starts a new pipeline. The controller then
 * calls controllerInitialized to set the URL and play, isPlaying to swap the play/pause icon, and
 * updateVideoPosition to move the seek bar. The control overlay fades out after a delay, and a
 * UUID token lets only the latest countdown hide it.
 */
package com.welvera.videoviewer;

import android.animation.Animator;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Listens to its own seek bar: a drag pauses playback and seeks, and releasing it seeks once more
 * and resumes.
 */
public class VideoActivity extends Activity implements SeekBar.OnSeekBarChangeListener {
    private static final String CREDENTIAL_SEPARATOR = "@";
    private static final String PROTOCOL_SEPARATOR = "://";
    private static final char SPLITER_CHARACTER = ':';
    /**
     * Milliseconds the controls stay visible after playback starts from the button, a seek, or
     * archive start-up.
     */
    private static final int DURATION_BEFORE_TO_HIDE_CONTROLS = 2200;
    private static final int FADE_ANIMATION_DURATION = 300;

    private VideoController videoController;
    private String source = "";
    private String login = null;
    private String password = null;
    private TextView timecode;
    /**
     * Last progress the user dragged to, replayed as a seek when the touch ends.
     */
    private int desired_position;
    private SeekBar seekBar;
    /**
     * archiveMode picks the archive or live layout, the URL form used with credentials, and
     * whether controls auto-hide at start.
     */
    private Boolean archiveMode = false;
    private Boolean canZoom = false;
    private Boolean canRecord = false;
    private Boolean isImage = false;
    private Boolean isVideo = false;
    private Boolean canWakeUp = false;

    private ImageView playPauseButton;
    /**
     * Mirrors the native play state reported through isPlaying, not the last button press.
     */
    private boolean playStatus = false;
    private SurfaceView vidSurface;

    /**
     * Media length in milliseconds for the timecode; it stays 100 until the first position update.
     */
    private int duration = 100;
    private Handler handler = new android.os.Handler();
    private RelativeLayout HMI_Container;
    private FrameLayout overlay;
    /**
     * Token of the pending hide countdown; null means none is pending, so clearing it cancels any
     * DelayedVanish already posted.
     */
    private UUID vanishId = null;
    private int pauseId;
    private int playId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without extras every flag stays false, the source stays empty and login and password
        // stay null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            source = extras.getString("source");
            // Kept non-null because videoInit calls startsWith on it and controllerInitialized
            // slices it.
            if (source == null)
                source = "";
            login = extras.getString("login");
            password = extras.getString("password");

            // getBoolean returns false for a missing key, so an omitted flag disables its feature.
            canZoom = extras.getBoolean("canZoom");
            canRecord = extras.getBoolean("canRecord");
            isImage = extras.getBoolean("isImage");
            isVideo = extras.getBoolean("isVideo");

            archiveMode = extras.getBoolean("archiveMode", false);

            canWakeUp = extras.getBoolean("canWakeUp");
        }

        // Resources are looked up by name in the host app's package, so the layout must define
        // every id used below; a missing one gives id 0 and a null view.
        String package_name = getApplication().getPackageName();
        final int video_activity_id = getResources().getIdentifier(
                "video_activity",
                "layout",
                package_name);
        setContentView(video_activity_id);

        playId = getResources().getIdentifier("play", "drawable", getApplication().getPackageName());
        pauseId = getResources().getIdentifier("pause", "drawable", getApplication().getPackageName());

        // The controller keeps this activity to deliver the native callbacks.
        videoController = new VideoController(getApplicationContext(), this);

        vidSurface = (SurfaceView) findViewById(getResources().getIdentifier(
                "cameraSurfaceView",
                "id",
                package_name));

        ImageView closeView = (ImageView) findViewById(getResources().getIdentifier(
                "rotateImageView",
                "id",
                package_name));
        // Sends closed to the JavaScript side before the activity finishes.
        closeView.setOnClickListener((View v) -> {
            VideoPlugin.sendEvent("closed");
            finish();
        });

        playPauseButton = (ImageView) findViewById(getResources().getIdentifier("playPauseBtn",
                "id",
                package_name));
        // Chooses the action from playStatus, which native state reports update; pausing keeps the
        // controls on screen, playing starts the hide countdown.
        playPauseButton.setOnClickListener((View v) -> {
            if (playStatus) {
                videoController.pause();
                showControls();
            } else {
                videoController.play();
                startCountdownToHideControls();
            }
        });

        ImageView zoomOutImageView = (ImageView) findViewById(getResources().getIdentifier(
                "zoomOutImageView",
                "id",
                package_name));

        ImageView zoomInImageView = (ImageView) findViewById(getResources().getIdentifier(
                "zoomInImageView",
                "id",
                package_name));

        // Without recording the whole right-hand column is removed.
        if (!canRecord) {
            LinearLayout rightContainer = (LinearLayout) findViewById(getResources().getIdentifier(
                    "rightContainer",
                    "id",
                    package_name));
            rightContainer.setVisibility(View.GONE);
        }

        if (canZoom) {
            zoomOutImageView.setOnClickListener((View v) -> {
                VideoPlugin.sendEvent("zoomOut");
            });

            zoomInImageView.setOnClickListener((View v) -> {
                VideoPlugin.sendEvent("zoomIn");
            });
        } else {
            zoomOutImageView.setVisibility(View.GONE);
            zoomInImageView.setVisibility(View.GONE);
            FrameLayout zoomOutFrameLayout = (FrameLayout) findViewById(getResources().getIdentifier(
                    "zoomOutFrameLayout",
                    "id",
                    package_name));
            FrameLayout zoomInFrameLayout = (FrameLayout) findViewById(getResources().getIdentifier(
                    "zoomInFrameLayout",
                    "id",
                    package_name));
            zoomOutFrameLayout.setVisibility(View.GONE);
            // Clearing the frame background as well keeps an empty framed slot from showing.
            zoomOutFrameLayout.setBackgroundResource(0);
            zoomInFrameLayout.setVisibility(View.GONE);
            zoomInFrameLayout.setBackgroundResource(0);
        }

        ImageView galleryImageView = (ImageView) findViewById(getResources().getIdentifier(
                "galleryImageView",
                "id",
                package_name));
        // The gallery button exists only when recording is allowed and at least one capture kind
        // is enabled.
        if (canRecord && (isImage || isVideo)) {
            galleryImageView.setOnClickListener((View v) -> {
                VideoPlugin.sendEvent("closed");
                VideoPlugin.sendEvent("goToGallery");
                finish();
            });
        } else {
            galleryImageView.setVisibility(View.GONE);
            galleryImageView.setBackgroundResource(0);
            FrameLayout galleryViewFrameLayout = (FrameLayout) findViewById(getResources().getIdentifier(
                    "galleryViewFrameLayout",
                    "id",
                    package_name));
            galleryViewFrameLayout.setVisibility(View.GONE);
            galleryViewFrameLayout.setBackgroundResource(0);
        }

        overlay = (FrameLayout) findViewById(getResources().getIdentifier(
                "photoTakenOverlay",
                "id",
                getApplication().getPackageName()));

        ImageView imageView = (ImageView) findViewById(getResources().getIdentifier(
                "cameraImageView",
                "id",
                package_name));
        if (canRecord && isImage) {
            imageView.setOnClickListener((View v) -> {
                overlay.setVisibility(View.VISIBLE);
                // On veut faire flasher le voile pour indiquer que nous prenons une photo
                android.os.Handler handler = new android.os.Handler();
                // The overlay flashes for 250 ms; the snapshot event is sent at once, without
                // waiting for the flash.
                handler.postDelayed(() -> overlay.setVisibility(View.INVISIBLE), 250);
                VideoPlugin.sendEvent("takeSnapshot");
            });
        } else {
            imageView.setVisibility(View.GONE);
            FrameLayout frameLayout1 = (FrameLayout) findViewById(getResources().getIdentifier(
                    "cameraImageViewLayout",
                    "id",
                    package_name));
            frameLayout1.setVisibility(View.GONE);
            frameLayout1.setBackgroundResource(0);
        }

        ImageView vidImageView = (ImageView) findViewById(getResources().getIdentifier(
                "videoImageView",
                "id",
                package_name));
        if (canRecord && isVideo) {
            vidImageView.setOnClickListener((View v) -> {
                VideoPlugin.sendEvent("takeVideo");
            });
        } else {
            vidImageView.setVisibility(View.GONE);
            FrameLayout frameLayout1 = (FrameLayout) findViewById(getResources().getIdentifier(
                    "videoImageViewLayout",
                    "id",
                    package_name));
            frameLayout1.setVisibility(View.GONE);
            frameLayout1.setBackgroundResource(0);
        }

        HMI_Container = (RelativeLayout) findViewById(getResources().getIdentifier(
                "HMI_Container",
                "id",
                package_name));
        // Tapping the visible overlay hides it, and tapping the video beneath shows it again.
        HMI_Container.setOnClickListener((View v) -> this.hideControls());

        vidSurface.setOnClickListener((View v) -> this.showControls());

        RelativeLayout archiveLayout = (RelativeLayout) findViewById(getResources().getIdentifier(
                "Archive_Layout",
                "id",
                package_name));

        RelativeLayout liveLayout = (RelativeLayout) findViewById(getResources().getIdentifier(
                "Live_Layout",
                "id",
                package_name));

        // Exactly one of the archive and live layouts is visible.
        if (archiveMode) {
            liveLayout.setVisibility(View.GONE);
            archiveLayout.setVisibility(View.VISIBLE);
        } else {
            archiveLayout.setVisibility(View.GONE);
            liveLayout.setVisibility(View.VISIBLE);
        }

        ImageView wakeUpImageView = (ImageView) findViewById(getResources().getIdentifier(
                "wakeUpImageView",
                "id",
                package_name));

        if (!canWakeUp) {
            wakeUpImageView.setVisibility(View.GONE);
            FrameLayout frameLayoutWakeUp = (FrameLayout) findViewById(getResources().getIdentifier(
                    "frameLayoutWakeUp",
                    "id",
                    package_name));
            frameLayoutWakeUp.setVisibility(View.GONE);
            frameLayoutWakeUp.setBackgroundResource(0);
        } else {
            wakeUpImageView.setOnClickListener((View v) -> {
                VideoPlugin.sendEvent("wakeCameraUp");
            });
        }

        timecode = (TextView) findViewById(getResources().getIdentifier(
                "timecode",
                "id",
                getApplication().getPackageName()));

        seekBar = (SeekBar) findViewById(getResources().getIdentifier(
                "seekBar",
                "id",
                package_name));
        // The activity itself handles the seek bar events below.
        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Runnable posted for a countdown; it hides the controls only if its token is still the
     * current one.
     */
    private class DelayedVanish implements Runnable {
        UUID id;

        DelayedVanish(UUID id) {
            this.id = id;
        }

        @Override
        public void run() {
            try {
                // Compares by reference, so only the very UUID stored by the countdown that posted
                // this runnable passes; any later countdown, show, hide or drag has replaced or
                // cleared it.
                if (vanishId != null && vanishId == id) {
                    hideControls();
                }
            } catch (Exception e) {
                Log.e(DelayedVanish.class.getName(), e.getMessage());
            }
        }
    }

    /**
     * A new token makes every earlier pending DelayedVanish a no-op.
     */
    private void startCountdownToHideControls() {
        vanishId = UUID.randomUUID();
        handler.postDelayed(new DelayedVanish(vanishId), DURATION_BEFORE_TO_HIDE_CONTROLS);
    }

    /**
     * Fades the controls out over 300 ms and sets them INVISIBLE when the fade ends, so they no
     * longer take taps.
     */
    private void hideControls() {
        vanishId = null;

        HMI_Container.animate().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                HMI_Container.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }
        }).alpha(0).setDuration(FADE_ANIMATION_DURATION);
    }

    /**
     * Sets the controls VISIBLE as the fade-in starts so they can be tapped during it; clearing
     * the token keeps a pending countdown from hiding them.
     */
    private void showControls() {
        vanishId = null;

        HMI_Container.animate().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
                HMI_Container.setVisibility(View.VISIBLE);
            }
        }).alpha(1).setDuration(FADE_ANIMATION_DURATION);
    }

    /**
     * videoInit must run first, because setsurface reads the surface holder that videoInit stores
     * in the controller.
     */
    @Override
    protected void onResume() {
        super.onResume();
        videoInit();
        videoController.setsurface();
    }

    /**
     * finalise releases the native pipeline and surface; the next onResume builds them again, and
     * controllerInitialized sets the URL again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        videoController.pause();
        videoController.finalise();
    }


    private void videoInit() {
        videoController.init();
        // Only a live source starting with http gets a buffered pipeline; archive playback and
        // other schemes do not.
        if (!archiveMode && source.startsWith("http")) {
            videoController.videoInit(vidSurface, true);
        } else {
            videoController.videoInit(vidSurface, false);
        }
    }

    /**
     * Called by the controller with milliseconds; updates are dropped while the user holds the
     * seek bar so the thumb does not jump under the finger.
     */
    public void updateVideoPosition(int max, int current) {
        if (seekBar.isPressed())
            return;

        duration = max;
        // The widget changes are posted to the UI thread, since this may be called from another
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                seekBar.setMax(max);
                seekBar.setProgress(current);
                updateTimecode();
            }
        });
    }

    /**
     * Formats elapsed milliseconds as minutes and seconds: progress 75000 with duration 180000
     * shows 01:15 / 03:00.
     */
    private void updateTimecode() {
        int current = seekBar.getProgress();
        SimpleDateFormat df = new SimpleDateFormat("mm:ss", Locale.ENGLISH);
        // UTC keeps the local zone offset out of the elapsed time that the Date holds.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timer = df.format(new Date(current)) + " / " + df.format(new Date(duration));
        timecode.setText(timer);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic setProgress calls from updateVideoPosition arrive with fromUser false, so
        // they never seek.
        if (fromUser) {
            desired_position = progress;
            videoController.seekToMillisecond(progress);
            updateTimecode();
        }

    }

    /**
     * Clearing the token keeps the controls up during the drag.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        vanishId = null;
        videoController.pause();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeks again to the final drag position before resuming, then restarts the hide
        // countdown.
        videoController.seekToMillisecond(desired_position);
        videoController.play();
        startCountdownToHideControls();
    }

    public void isPlaying(boolean playing) {
        // The drawable is swapped only on a change; while playing the button shows the pause icon.
        if (playStatus != playing) {
            playStatus = playing;
            playPauseButton.setImageDrawable(getResources().getDrawable(playStatus ? pauseId : playId));
        }
    }

    /**
     * Called by the controller when native code can accept commands; it sets the URL, then starts
     * playback.
     */
    public void controllerInitialized() {
        try {
            if (archiveMode) {
                if (VideoController.CredentialAvailable(login, password)) {
                    String url = source.substring(0, source.indexOf(PROTOCOL_SEPARATOR) + PROTOCOL_SEPARATOR.length()) +
                            Uri.encode(login) +
                            SPLITER_CHARACTER +
                            Uri.encode(password) +
                            CREDENTIAL_SEPARATOR +
                            source.substring(source.indexOf(PROTOCOL_SEPARATOR) + PROTOCOL_SEPARATOR.length());
                    videoController.setVideoUrlWithCredential(url, login, password);
                } else {
                    videoController.setVideoUrl(source);
                }
            } else if (VideoController.CredentialAvailable(login, password)) {
                // Live mode passes the credentials to native code beside the plain source URL.
                videoController.setVideoUrlWithCredential(source, login, password);
            } else {
                videoController.setVideoUrl(source);
            }
            Thread.yield();
            videoController.play();
            // Only archive playback hides the controls on its own; live controls stay until
            // tapped.
            if (archiveMode) {
                startCountdownToHideControls();
            }
        } catch (Exception e) {
            // Any failure here is only logged, and playback is not started.
            Log.e(getLocalClassName(), "controllerInitialized: " + e.getMessage());
        }
    }
}
