/*
 * Checks the settings screen under Robolectric. Choices must survive a reopen and be read by the
 * detect camera. Service boxes need a login, and the shake box also needs an accelerometer. The
 * screen must ask for storage permission on Android 6, refuse a dash cam size larger than the free
 * space, and open the browser and policy links. Each activity is built only after the preferences
 * it must see are committed. MainActivity's private fields are read by name through
 * ReflectionHelpers.
 */
package com.evravio;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.widget.CheckBox;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.host();
        prefs = AppTestSupport.prefs();
    }


    @Test
    public void settingsSurviveAReopenAndTheDetectCameraReadsThem() {
        ActivityController<settingsActivity> controller = Robolectric.buildActivity(settingsActivity.class).setup();
        settingsActivity settings = controller.get();
        // Each view is clicked once, which turns a box on or selects a radio button.
        for (int id : new int[]{R.id.checkStop, R.id.checkSoundOnOff, R.id.voiceSound, R.id.lowShake, R.id.highQuality}) {
            settings.findViewById(id).performClick();
        }
        controller.pause().stop().destroy();
        // The lowShake choice is expected to store 8; a delta of 0 makes the float comparison
        // exact.
        assertEquals(8.0f, prefs.getFloat("shakeSensitiv", 0), 0);
        assertEquals("high", prefs.getString("videoQ", ""));
        // A second screen must read the saved choices back.
        settingsActivity reopened = Robolectric.buildActivity(settingsActivity.class).setup().get();
        assertTrue(((CheckBox) reopened.findViewById(R.id.checkStop)).isChecked());
        // checkYield was never clicked, so it must stay unchecked.
        assertFalse(((CheckBox) reopened.findViewById(R.id.checkYield)).isChecked());
        assertTrue(((RadioButton) reopened.findViewById(R.id.voiceSound)).isChecked());
        assertTrue(((RadioButton) reopened.findViewById(R.id.highQuality)).isChecked());
        // MainActivity is expected to load the same choices into its private fields stop, yield
        // and voiceSound.
        MainActivity camera = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(ReflectionHelpers.getField(camera, "stop"));
        assertFalse(ReflectionHelpers.getField(camera, "yield"));
        assertTrue(ReflectionHelpers.getField(camera, "voiceSound"));
    }

    @Test
    public void serviceBoxesNeedALoginAndTheShakeServiceAnAccelerometer() {
        settingsActivity settings = Robolectric.buildActivity(settingsActivity.class).setup().get();
        // No logName is stored yet, so each box must be refused with its own toast text and stay
        // unchecked.
        settings.findViewById(R.id.camServiceBox).performClick();
        assertEquals("First, login!", ShadowToast.getTextOfLatestToast());
        assertFalse(((CheckBox) settings.findViewById(R.id.camServiceBox)).isChecked());
        settings.findViewById(R.id.locServiceBox).performClick();
        assertEquals("First login.", ShadowToast.getTextOfLatestToast());
        assertFalse(((CheckBox) settings.findViewById(R.id.locServiceBox)).isChecked());
        // Neither refused box may start a service.
        assertEquals(null, shadowOf(settings).getNextStartedService());

        prefs.edit().putString("logName", "carol").commit();
        // Rebuilt so the new screen reads the stored name. No accelerometer was added in this
        // test, so the shake box must be refused.
        settings = Robolectric.buildActivity(settingsActivity.class).setup().get();
        settings.findViewById(R.id.shakeServiceBox).performClick();
        assertEquals("Phone doesn't have an accelerometer", ShadowToast.getTextOfLatestToast());
        assertFalse(((CheckBox) settings.findViewById(R.id.shakeServiceBox)).isChecked());
    }

    @Test
    public void serviceBoxesStartAndStopTheirServices() {
        prefs.edit().putString("logName", "carol").commit();
        SensorManager sensors = (SensorManager) AppTestSupport.app().getSystemService(android.content.Context.SENSOR_SERVICE);
        // The accelerometer is added before the screen is built, unlike in the test above, so the
        // shake box is allowed.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        settingsActivity settings = Robolectric.buildActivity(settingsActivity.class).setup().get();
        int[] boxes = {R.id.camServiceBox, R.id.locServiceBox, R.id.shakeServiceBox, R.id.alertServiceBox, R.id.chargingServiceBox};
        Class<?>[] services = {camService.class, locService.class, shakeService.class, alertsService.class, powerService.class};
        for (int i = 0; i < boxes.length; i++) {
            // The first click checks the box and must start its service; the second unchecks it
            // and must stop that same service.
            settings.findViewById(boxes[i]).performClick();
            Intent started = shadowOf(AppTestSupport.app()).getNextStartedService();
            assertEquals(services[i].getName(), started.getComponent().getClassName());
            settings.findViewById(boxes[i]).performClick();
            assertEquals(services[i].getName(), shadowOf(AppTestSupport.app()).getNextStoppedService().getComponent().getClassName());
        }
        // After every box has been turned on and off, the stream box is expected to be checked.
        assertTrue(((CheckBox) settings.findViewById(R.id.checkStreamOnOff)).isChecked());
    }

    @Test
    public void onAndroid6SettingsAsksForTheStoragePermission() {
        // SDK_INT is a static field shared by every test in the JVM, so its value is saved here
        // and restored in finally.
        int sdk = Build.VERSION.SDK_INT;
        // M is API 23, the first release that grants dangerous permissions at run time.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            settingsActivity settings = Robolectric.buildActivity(settingsActivity.class).setup().get();
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void aDashCamSizeLargerThanTheFreeSpaceIsRefused() {
        settingsActivity settings = Robolectric.buildActivity(settingsActivity.class).setup().get();
        // The free space in the test environment is expected to be below 2 GB, so this choice must
        // be refused.
        settings.findViewById(R.id.dashCam2GB).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Not enough space. "));
        assertFalse(((RadioButton) settings.findViewById(R.id.dashCam2GB)).isChecked());
    }

    @Test
    public void linksOpenTheBrowserAndThePolicy() {
        settingsActivity settings = Robolectric.buildActivity(settingsActivity.class).setup().get();
        settings.findViewById(R.id.textViewInfo).performClick();
        Intent browser = shadowOf(settings).getNextStartedActivity();
        assertEquals("http://appserver.example/app-settings.html", browser.getDataString());
        // The selector with CATEGORY_APP_BROWSER asks for a browser app, and the intent's data
        // carries the page.
        assertTrue(browser.getSelector().hasCategory(Intent.CATEGORY_APP_BROWSER));
        settings.findViewById(R.id.textViewPolicy).performClick();
        assertEquals(policyActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
