/*
 * Drives the app's screens under Robolectric and checks how they link up. Each home button must
 * start its screen's activity and play its own MediaPlayer clip, and a stored mute preference must
 * leave the clip unplayed. Each screen must also build the views its layout is expected to hold.
 * Private players are read by field name through ReflectionHelpers, so renaming one of those
 * fields breaks these tests only when they run. getNextStartedActivity removes each intent it
 * returns, so the order of clicks and reads must stay matched.
 */
package com.evravio;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    @Before
    public void setUp() throws Exception {
        AppTestSupport.host();
    }

    @Test
    public void homeButtonsOpenTheirScreensWithTheirClips() {
        // The three arrays are read in step: index i pairs a button with the field holding its
        // clip and the activity it must open. An entry added to one array needs a matching entry
        // at the same index in the other two.
        int[] buttons = {R.id.btnToDetectCam, R.id.btnToDashCam, R.id.btnToSettings, R.id.btnToLogin};
        String[] players = {"detectPlayer", "dashPlayer", "settingsPlayer", "loginPlayer"};
        Class<?>[] screens = {MainActivity.class, dashCamActivity.class, settingsActivity.class, loginActivity.class};
        // setup() runs create, start and resume, and this one home activity is reused for all four
        // clicks.
        frontActivity home = Robolectric.buildActivity(frontActivity.class).setup().get();
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            // Each click's intent is taken off the queue here, so the next iteration sees only the
            // intent of its own click.
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            MediaPlayer clip = ReflectionHelpers.getField(home, players[i]);
            // STARTED shows the click played the clip rather than only preparing it.
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(clip).getState());
        }
    }

    @Test
    public void mutedButtonsPlayNoClip() {
        // Committed before the activity is built, so the value is already stored when its setup
        // runs.
        AppTestSupport.prefs().edit().putBoolean("checkbtnsound", true).commit();
        frontActivity home = Robolectric.buildActivity(frontActivity.class).setup().get();
        home.findViewById(R.id.btnToSettings).performClick();
        // Navigation must still happen with the sound muted.
        assertNotNull(shadowOf(home).getNextStartedActivity());
        MediaPlayer clip = ReflectionHelpers.getField(home, "settingsPlayer");
        // PREPARED rather than STARTED: the player exists but was never started.
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(clip).getState());
    }

    @Test
    public void detectCameraHomeAgainAfterBackBeforeTheClipEnds() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity camera = controller.get();
        // The first click plays homePlayer, and this instance is kept so its state can be checked
        // after the pause and resume below.
        camera.findViewById(R.id.btnToFront).performClick();
        MediaPlayer played = ReflectionHelpers.getField(camera, "homePlayer");
        // Pausing then resuming stands for leaving the screen and coming back while that clip is
        // still playing.
        controller.pause().resume();
        assertTrue(AppTestSupport.prefs().getBoolean("appRunFlag", false));
        // Runs main-looper work due within 100 ms; by then the first player must be in END, that
        // is, released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(played).getState());
        camera.findViewById(R.id.btnToFront).performClick();
        // Discards the intent of the first click so the assertion below reads the second one.
        shadowOf(camera).getNextStartedActivity();
        assertEquals(frontActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
        // Read again after the second click. The old instance is in END and cannot start again, so
        // a STARTED state here shows that the field now holds another player, started for this
        // click.
        MediaPlayer clip = ReflectionHelpers.getField(camera, "homePlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(clip).getState());
    }

    @Test
    public void eachScreenOpensWithItsViews() {
        // Each row holds an activity class followed by the ids of the views its layout must hold.
        Object[][] screens = {
                {frontActivity.class, R.id.btnToDetectCam, R.id.btnToDashCam, R.id.btnToSettings, R.id.btnToLogin},
                {MainActivity.class, R.id.HelloOpenCvView, R.id.btnToFront, R.id.btnToSettings},
                {settingsActivity.class, R.id.checkStop, R.id.checkYield, R.id.checkCustomShape, R.id.btnSync, R.id.radioGroup,
                        R.id.radioVidQuality, R.id.shakeRadioGroup, R.id.camServiceBox, R.id.btnToMain, R.id.btnToDashCam},
                {loginActivity.class, R.id.logName, R.id.logPass, R.id.btnSubmitLogin, R.id.btnRegister, R.id.textViewPolicy},
                {policyActivity.class, R.id.policyText, R.id.btnToMain, R.id.btnToSettings, R.id.btnToLogin}};
        for (Object[] screen : screens) {
            // asSubclass turns the row's Class<?> into a Class of an Activity so buildActivity
            // accepts it; a row naming any other class fails here with ClassCastException.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(((Class<?>) screen[0]).asSubclass(Activity.class)).setup();
            for (int i = 1; i < screen.length; i++) {
                // The message names the screen and the view's position in its row, so a missing
                // view can be traced.
                assertNotNull(screen[0] + " view " + i, controller.get().findViewById((Integer) screen[i]));
            }
            controller.pause().stop().destroy();
        }
        Button logout = Robolectric.buildActivity(loginActivity.class).setup().get().findViewById(R.id.btnLogout);
        // A freshly set-up login screen is expected to hide its logout button.
        assertEquals(android.view.View.INVISIBLE, logout.getVisibility());
    }
}
