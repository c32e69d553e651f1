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
import org.opencv.core.Rect;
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
import java.util.function.Consumer;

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

    /** A frame of the camera, light grey, with what the painter draws on it. */
    private void frame(String name, Consumer<Mat> painter) {
        Mat image = new Mat(480, 640, CvType.CV_8UC3, new Scalar(220, 220, 220));
        painter.accept(image);
        Imgcodecs.imwrite(new File(frames, name + ".png").getPath(), image);
    }

    /** Fills the polygon whose points lie at the given angles and radius around the frame's centre. */
    private static void polygon(Mat image, int radius, Scalar colour, int... angles) {
        Point[] points = new Point[angles.length];
        for (int i = 0; i < angles.length; i++) {
            points[i] = new Point(320 + radius * Math.cos(Math.toRadians(angles[i])), 240 + radius * Math.sin(Math.toRadians(angles[i])));
        }
        Imgproc.fillPoly(image, Collections.singletonList(new MatOfPoint(points)), colour);
    }

    private static final Scalar RED = new Scalar(0, 0, 220);
    private static final Scalar WHITE = new Scalar(255, 255, 255);
    private static final int[] OCTAGON = {22, 67, 112, 157, 202, 247, 292, 337};
    private static final int[] YIELD = {90, 210, 330};

    /** A stop sign as it looks: a red octagon with the white word STOP across it. */
    private static void stopSign(Mat image) {
        polygon(image, 70, RED, OCTAGON);
        Imgproc.putText(image, "STOP", new Point(274, 253), Imgproc.FONT_HERSHEY_SIMPLEX, 1.1, WHITE, 6);
    }

    /** A yield sign as it looks: a red triangle, point down, bordered round its white inside. */
    private static void yieldSign(Mat image) {
        polygon(image, 70, RED, YIELD);
        polygon(image, 42, WHITE, YIELD);
    }

    /** Starts the detect camera as the app does and lets onResume's delayed loader run the camera. */
    private MainActivity runCamera() {
        MainActivity camera = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return camera;
    }

    /** Pixels of the box colour that the detector draws. */
    private Mat green(String name) {
        Mat image = Imgcodecs.imread(new File(shown, name + ".png").getPath());
        Mat green = new Mat();
        Core.inRange(image, new Scalar(0, 255, 0), new Scalar(0, 255, 0), green);
        return green;
    }

    private int boxPixels(String name) {
        return Core.countNonZero(green(name));
    }

    /** The box's left, right and bottom edges lie within 12 pixels of the sign's bounding square (its label is above it). */
    private void assertFramed(String name, int left, int right, int bottom) {
        Rect box = Imgproc.boundingRect(green(name));
        assertEquals(left, box.x, 12);
        assertEquals(right, box.x + box.width, 12);
        assertEquals(bottom, box.y + box.height, 12);
    }

    private void prefs(String... keys) {
        android.content.SharedPreferences.Editor editor = AppTestSupport.prefs().edit();
        for (String key : keys) {
            editor.putBoolean(key, true);
        }
        editor.commit();
    }

    @Test
    public void stopAndYieldSignsGetTheirBoxes() {
        prefs("checkStop", "checkYield");
        frame("1stop", DetectCameraTest::stopSign);
        frame("2yield", DetectCameraTest::yieldSign);
        frame("3blank", image -> { });
        frame("4square", image -> Imgproc.rectangle(image, new Point(260, 180), new Point(380, 300), new Scalar(220, 0, 0), -1));
        frame("5pointUp", image -> polygon(image, 70, RED, 270, 30, 150));
        frame("6text", image -> Imgproc.putText(image, "SPEED LIMIT 50", new Point(60, 250), Imgproc.FONT_HERSHEY_SIMPLEX, 2, new Scalar(0, 0, 0), 4));
        MainActivity camera = runCamera();
        assertEquals(1, (int) ReflectionHelpers.getField(camera, "stopCount"));
        assertEquals(1, (int) ReflectionHelpers.getField(camera, "yieldCount"));
        assertFramed("1stop", 255, 385, 305);
        assertFramed("2yield", 259, 381, 318);
        for (String other : new String[]{"3blank", "4square", "5pointUp", "6text"}) {
            assertEquals(other, 0, boxPixels(other));
        }
    }

    @Test
    public void tenthStopHitStartsTheVoiceClip() {
        prefs("checkStop", "checkSound", "voiceSound");
        for (int i = 0; i < 10; i++) {
            frame("stop" + i, DetectCameraTest::stopSign);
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
        frame("octagon", DetectCameraTest::stopSign);
        MainActivity camera = runCamera();
        assertEquals(1, (int) ReflectionHelpers.getField(camera, "customCount"));
        assertTrue(boxPixels("octagon") > 100);
    }
}
