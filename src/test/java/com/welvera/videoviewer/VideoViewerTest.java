package com.welvera.videoviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvera.domoveav2.WebApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoViewerTest {
    private static final String ALL_FLAGS = "[\"rtsp://cam.local/1\",\"bob\",\"p@ss\",true,true,true,true,true]";

    private final WebApp webApp = new WebApp();
    private ActivityController<VideoActivity> viewer;

    /** The web app calls the video plug-in; the viewer it starts opens. */
    private VideoActivity open(String action, String args) throws Exception {
        assertEquals(Collections.singletonList("S11 cb1 sstarted"), webApp.exec("VideoPlugin", action, "cb1", args));
        Intent started = shadowOf(webApp.activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        viewer = Robolectric.buildActivity(VideoActivity.class, started).setup();
        return viewer.get();
    }

    private View view(String name) {
        VideoActivity activity = viewer.get();
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    private boolean shown(String name) {
        return view(name).getVisibility() == View.VISIBLE;
    }

    /** The events the web app's callback received since the last call. */
    private List<String> events() throws Exception {
        String[] events = webApp.results().stream().map(m -> m.substring("S11 cb1 s".length())).toArray(String[]::new);
        return Arrays.asList(events);
    }

    private String playPauseIcon() {
        int id = shadowOf(((ImageView) view("playPauseBtn")).getDrawable()).getCreatedFromResId();
        return viewer.get().getResources().getResourceEntryName(id);
    }

    /** The URL that the viewer handed the pipeline. */
    private Object playedUrl() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(viewer.get(), "videoController"), "videoUrl");
    }

    @Test
    public void thePluginOpensTheViewerWithItsArguments() throws Exception {
        open("replay", ALL_FLAGS);
        Intent intent = viewer.get().getIntent();
        assertTrue(intent.getBooleanExtra("archiveMode", false));
        assertEquals("rtsp://cam.local/1", intent.getStringExtra("source"));
        assertEquals("bob", intent.getStringExtra("login"));
        assertEquals("p@ss", intent.getStringExtra("password"));
        for (String flag : new String[]{"canZoom", "canRecord", "isImage", "isVideo", "canWakeUp"}) {
            assertTrue(flag, intent.getBooleanExtra(flag, false));
        }
        assertTrue(shown("Archive_Layout"));
        assertFalse(shown("Live_Layout"));
    }

    @Test
    public void anyOtherActionOpensLiveModeAndTheSourceAloneNeedsNoCredentials() throws Exception {
        open("live", "[\"http://cam.local/live\"]");
        Intent intent = viewer.get().getIntent();
        assertFalse(intent.getBooleanExtra("archiveMode", true));
        assertFalse(intent.hasExtra("login"));
        assertTrue(shown("Live_Layout"));
        assertFalse(shown("Archive_Layout"));
        assertEquals("http://cam.local/live", ReflectionHelpers.getField(viewer.get(), "source"));
    }

    @Test
    public void eachButtonSendsItsEvent() throws Exception {
        open("live", ALL_FLAGS);
        events();
        for (String name : new String[]{"zoomInImageView", "zoomOutImageView", "videoImageView", "wakeUpImageView"}) {
            assertTrue(name, shown(name));
            view(name).performClick();
        }
        assertEquals(Arrays.asList("zoomIn", "zoomOut", "takeVideo", "wakeCameraUp"), events());

        view("cameraImageView").performClick();
        assertTrue(shown("photoTakenOverlay"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertFalse(shown("photoTakenOverlay"));
        assertEquals(Collections.singletonList("takeSnapshot"), events());

        view("galleryImageView").performClick();
        assertEquals(Arrays.asList("closed", "goToGallery"), events());
        assertTrue(viewer.get().isFinishing());
    }

    @Test
    public void theCloseButtonClosesTheViewer() throws Exception {
        open("live", "[\"rtsp://cam.local/1\",\"bob\",\"pw\"]");
        events();
        view("rotateImageView").performClick();
        assertEquals(Collections.singletonList("closed"), events());
        assertTrue(viewer.get().isFinishing());
    }

    @Test
    public void theFlagsChooseTheButtons() throws Exception {
        open("live", "[\"rtsp://cam.local/1\",\"bob\",\"pw\",false,true,true,false,false]");
        assertTrue(shown("rightContainer"));
        assertTrue(shown("cameraImageView"));
        assertTrue(shown("galleryImageView"));
        assertFalse(shown("videoImageViewLayout"));
        assertFalse(shown("zoomInFrameLayout"));
        assertFalse(shown("zoomOutFrameLayout"));
        assertFalse(shown("frameLayoutWakeUp"));

        open("live", "[\"rtsp://cam.local/1\",\"bob\",\"pw\",true,false,true,true,false]");
        assertFalse(shown("rightContainer"));
        assertFalse(shown("galleryViewFrameLayout"));
        assertTrue(shown("zoomInImageView"));
    }

    @Test
    public void playbackFollowsThePipeline() throws Exception {
        open("replay", ALL_FLAGS);
        assertEquals("rtsp://bob:p%40ss@cam.local/1", playedUrl());
        assertEquals("pause", playPauseIcon());
        SeekBar seekBar = (SeekBar) view("seekBar");
        assertEquals(60000, seekBar.getMax());
        assertEquals("00:00 / 01:00", ((TextView) view("timecode")).getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200 + 300));
        assertEquals(View.INVISIBLE, view("HMI_Container").getVisibility());
        view("cameraSurfaceView").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(shown("HMI_Container"));

        viewer.get().onStartTrackingTouch(seekBar);
        assertEquals("play", playPauseIcon());
        viewer.get().onProgressChanged(seekBar, 83000, true);
        viewer.get().onStopTrackingTouch(seekBar);
        assertEquals("pause", playPauseIcon());
        assertEquals(60000, seekBar.getProgress());
        assertEquals("01:00 / 01:00", ((TextView) view("timecode")).getText().toString());

        view("playPauseBtn").performClick();
        assertEquals("play", playPauseIcon());
        viewer.pause();
        viewer.resume();
        assertEquals("rtsp://bob:p%40ss@cam.local/1", playedUrl());
        assertEquals("pause", playPauseIcon());
    }
}
