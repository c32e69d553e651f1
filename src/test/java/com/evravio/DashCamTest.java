package com.evravio;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashCamTest {
    private File videos;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.host();
        videos = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "GuardCam/GuardCamVideo");
    }

    @Test
    public void chargingOpensTheDashCamThatRecordsUntilChargingStops() {
        AppTestSupport.prefs().edit().putString("videoQ", "high").commit();
        ServiceController<powerService> power = Robolectric.buildService(powerService.class,
                new Intent().putExtra("chargingService", "Start/stop recording at charging on/off")).create().startCommand(0, 1);
        AppTestSupport.app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(AppTestSupport.app()).getNextStartedActivity();
        assertEquals(dashCamActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        ActivityController<dashCamActivity> controller = Robolectric.buildActivity(dashCamActivity.class, opened).setup();
        assertTrue(dashCamActivity.isRunning());
        assertTrue(AppTestSupport.prefs().getBoolean("dashCamRunFlag", false));
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(controller.get(), "mMediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(videos, new File(recorder.getOutputPath()).getParentFile());
        assertEquals(1920, recorder.getVideoWidth());
        assertEquals(MediaRecorder.AudioSource.CAMCORDER, recorder.getAudioSource());

        AppTestSupport.app().sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertFalse(dashCamActivity.isRunning());
        assertFalse(AppTestSupport.prefs().getBoolean("dashCamRunFlag", true));
        power.destroy();
        power = Robolectric.buildService(powerService.class).create();
        power.get().onStartCommand(null, 0, 1); // a sticky restart, with no intent
        power.destroy();
    }

    @Test
    public void theOldestVideosGoWhileTheFolderHoldsMoreThanTheChosenSpace() throws Exception {
        AppTestSupport.prefs().edit().putBoolean("dashCam2GB", true).commit();
        videos.mkdirs();
        String[] names = {"VID_20260101_080000.mp4", "VID_20260102_080000.mp4", "VID_20260103_080000.mp4"};
        for (String name : names) {
            try (RandomAccessFile video = new RandomAccessFile(new File(videos, name), "rw")) {
                video.setLength(1024L * 1024 * 1024);
            }
        }
        Robolectric.buildActivity(dashCamActivity.class).setup().pause().stop().destroy();
        assertFalse(new File(videos, names[0]).exists());
        assertTrue(new File(videos, names[1]).exists());
        assertTrue(new File(videos, names[2]).exists());
    }
}
