package com.evravio;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetectCameraTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File frames, shown;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.host();
        System.loadLibrary("opencv_java3");
        frames = folder.newFolder("frames");
        shown = folder.newFolder("shown");
        System.setProperty("camera.frames", frames.getPath());
        System.setProperty("camera.output", shown.getPath());
    }

    /** A frame of the camera: a red sign, points at the given angles around its centre, on white; none for a blank one. */
    private void frame(String name, int... angles) {
        Mat image = new Mat(480, 640, CvType.CV_8UC3, new Scalar(255, 255, 255));
        Point[] points = new Point[angles.length];
        for (int i = 0; i < angles.length; i++) {
            points[i] = new Point(320 + 70 * Math.cos(Math.toRadians(angles[i])), 240 + 70 * Math.sin(Math.toRadians(angles[i])));
        }
        if (points.length > 0) {
            Imgproc.fillPoly(image, Collections.singletonList(new MatOfPoint(points)), new Scalar(0, 0, 220));
        }
        Imgcodecs.imwrite(new File(frames, name + ".png").getPath(), image);
    }

    private static final int[] OCTAGON = {22, 67, 112, 157, 202, 247, 292, 337};
    private static final int[] YIELD = {90, 210, 330};

    /** Starts the detect camera as the app does and lets onResume's delayed loader run the camera. */
    private MainActivity runCamera() {
        MainActivity camera = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return camera;
    }

    /** Pixels of the box colour that the detector draws. */
    private int boxPixels(String name) {
        Mat image = Imgcodecs.imread(new File(shown, name + ".png").getPath());
        Mat green = new Mat();
        Core.inRange(image, new Scalar(0, 255, 0), new Scalar(0, 255, 0), green);
        return Core.countNonZero(green);
    }

    private void prefs(String... keys) {
        android.content.SharedPreferences.Editor editor = AppTestSupport.app().getSharedPreferences("detectCamSPref", 0).edit();
        for (String key : keys) {
            editor.putBoolean(key, true);
        }
        editor.commit();
    }

    @Test
    public void stopAndYieldSignsGetTheirBoxes() {
        prefs("checkStop", "checkYield");
        frame("1stop", OCTAGON);
        frame("2yield", YIELD);
        frame("3blank");
        MainActivity camera = runCamera();
        assertEquals(1, (int) ReflectionHelpers.getField(camera, "stopCount"));
        assertEquals(1, (int) ReflectionHelpers.getField(camera, "yieldCount"));
        assertTrue(boxPixels("1stop") > 100);
        assertTrue(boxPixels("2yield") > 100);
        assertEquals(0, boxPixels("3blank"));
    }

    @Test
    public void tenthStopHitStartsTheVoiceClip() {
        prefs("checkStop", "checkSound", "voiceSound");
        for (int i = 0; i < 10; i++) {
            frame("stop" + i, OCTAGON);
        }
        MainActivity camera = runCamera();
        MediaPlayer voice = ReflectionHelpers.getField(camera, "voicePlayer");
        assertNotEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(voice).getState());
        assertEquals(0, (int) ReflectionHelpers.getField(camera, "stopCount"));
    }

    @Test
    public void customShapePickedInSettingsIsDetected() throws Exception {
        File shapes = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "GuardCam/DetectFiles");
        shapes.mkdirs();
        try (InputStream cascade = AppTestSupport.app().getResources().openRawResource(R.raw.stop_sign)) {
            Files.copy(cascade, new File(shapes, "octagon.xml").toPath());
        }
        org.robolectric.android.controller.ActivityController<settingsActivity> controller = Robolectric.buildActivity(settingsActivity.class).setup();
        settingsActivity settings = controller.get();
        settings.findViewById(R.id.checkCustomShape).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(Class.forName(pick.getComponent().getClassName()).asSubclass(Activity.class), pick).setup().get();
        String[] path = {"DCIM/", "GuardCam/", "DetectFiles/", "octagon.xml"};
        for (String entry : path) {
            ListView list = (ListView) shadowOf(picker).getContentView();
            int position = 0;
            while (!list.getItemAtPosition(position).equals(entry)) {
                position++;
            }
            shadowOf(list).performItemClick(position);
        }
        shadowOf(settings).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        controller.pause();
        frame("octagon", OCTAGON);
        MainActivity camera = runCamera();
        assertEquals(1, (int) ReflectionHelpers.getField(camera, "customCount"));
        assertTrue(boxPixels("octagon") > 100);
    }
}
