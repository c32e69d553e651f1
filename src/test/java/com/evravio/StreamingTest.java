/*
 * Follows one streaming session from start to end. Starting the stream on the server makes the
 * camera service open the dash cam. Its preview frames reach the server as images, which the site
 * endpoints hand out and delete. SITE is the base of those endpoints, and they are called through
 * AppTestSupport.post with the user's name and password.
 */
package com.evravio;

import android.content.Intent;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StreamingTest {
    private static final String SITE = "https://camserver.example/site/";

    @Test
    public void streamingStartedOnTheSiteOpensTheDashCamWhoseImagesReachTheSite() throws Exception {
        AppTestSupport.host();
        AppTestSupport.login("dave");
        AppTestSupport.prefs().edit().putBoolean("checkStream", true).commit();
        // Turns streaming on for the user before the service starts.
        AppTestSupport.post(SITE + "startStream", "mobName", "dave", "mobPass", AppTestSupport.PASS);

        ServiceController<camService> service = Robolectric.buildService(camService.class,
                new Intent().putExtra("inputExtra", "Image streaming possible through example website")).create().startCommand(0, 1);
        assertTrue(camService.isRunning());
        // peek leaves the intent in the queue, so getNextStartedActivity below still finds it.
        AppTestSupport.waitFor(() -> shadowOf(AppTestSupport.app()).peekNextStartedActivity() != null);
        Intent opened = shadowOf(AppTestSupport.app()).getNextStartedActivity();
        assertEquals(dashCamActivity.class.getName(), opened.getComponent().getClassName());

        // Built with the intent the service started, so the dash cam opens as it would when the
        // service opens it.
        ActivityController<dashCamActivity> dashCam = Robolectric.buildActivity(dashCamActivity.class, opened).setup();
        Camera camera = ReflectionHelpers.getField(dashCam.get(), "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A frame of width times height times 3/2 bytes, the size of an NV21 preview frame; a 640
        // by 480 preview gives 460,800 bytes.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        byte[][] image = new byte[1][];
        // Polls nextImage until it returns bytes. post throws checked exceptions, which the lambda
        // rethrows as an AssertionError.
        AppTestSupport.waitFor(() -> {
            try {
                image[0] = AppTestSupport.post(SITE + "nextImage", "mobName", "dave", "mobPass", AppTestSupport.PASS);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return image[0].length > 0;
        });
        // A JPEG stream always begins with 0xFF followed by 0xD8.
        assertEquals((byte) 0xFF, image[0][0]);
        assertEquals((byte) 0xD8, image[0][1]);

        Thread.sleep(1000);
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        // nextImage deleted the image it returned, so a file here comes from the second frame.
        AppTestSupport.waitFor(() -> new java.io.File("target/appserver-data/dave/stream").list().length > 0);
        AppTestSupport.post(SITE + "stopStream", "mobName", "dave", "mobPass", AppTestSupport.PASS);
        // stopStream deletes the stored images, so nextImage has none left and replies with an
        // empty body.
        assertEquals(0, AppTestSupport.post(SITE + "nextImage", "mobName", "dave", "mobPass", AppTestSupport.PASS).length);
        dashCam.pause().stop().destroy();
        service.destroy();
    }
}
