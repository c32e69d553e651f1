/*
 * Runs the app's background jobs against AppServer under Robolectric: login and logout, the
 * location, shake and alerts services, and the download of custom shape files. Replies arrive
 * asynchronously, so tests poll with AppTestSupport.waitFor instead of asserting at once. The
 * shake tests share the sensors and accelerometer fields, which shakeServiceOf must set before
 * shake is called. Shape files are written straight into the per-user folder under
 * target/appserver-data, which is AppServer's default data folder.
 */
package com.evravio;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.host();
        prefs = AppTestSupport.prefs();
    }

    /**
     * Fills both login fields and presses submit. The reply comes later, so callers wait for its
     * toast or label.
     */
    private static void type(loginActivity login, String name, String pass) {
        ((EditText) login.findViewById(R.id.logName)).setText(name);
        ((EditText) login.findViewById(R.id.logPass)).setText(pass);
        login.findViewById(R.id.btnSubmitLogin).performClick();
    }

    @Test
    public void loginStoresTheAccountAndLogoutStopsItsServices() throws Exception {
        AppTestSupport.login("erin");
        // Cleared so the screen starts with no stored login; the next assertions then show that
        // the failed attempt stored nothing.
        prefs.edit().clear().commit();
        loginActivity login = Robolectric.buildActivity(loginActivity.class).setup().get();
        type(login, "erin", "wrong");
        // The expected toast matches, word for word, the NOCON message of AppServer's login reply.
        AppTestSupport.waitFor(() -> "Wrong user name or password, try again".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", prefs.getString("logName", ""));

        // The test expects this name with AppTestSupport.PASS to be accepted, since
        // AppTestSupport.login was called with the same name.
        type(login, "erin", AppTestSupport.PASS);
        TextView logged = login.findViewById(R.id.logIDText);
        // contentEquals compares against the label's CharSequence, which need not be a String.
        AppTestSupport.waitFor(() -> "Logged as erin".contentEquals(logged.getText()));
        assertEquals("erin", prefs.getString("logName", ""));
        assertEquals(AppTestSupport.PASS, prefs.getString("logPass", ""));

        // Both service flags are committed and a new screen is built, so logout sees them set and
        // is expected to stop both services.
        prefs.edit().putBoolean("checkService", true).putBoolean("checkLocService", true).commit();
        login = Robolectric.buildActivity(loginActivity.class).setup().get();
        login.findViewById(R.id.btnLogout).performClick();
        // Stopped services come off the queue in order: the camera service first, then the
        // location service.
        assertEquals(camService.class.getName(), shadowOf(AppTestSupport.app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(locService.class.getName(), shadowOf(AppTestSupport.app()).getNextStoppedService().getComponent().getClassName());
        // The default "x" tells an empty stored name from a removed key: the name must be stored
        // as an empty string.
        assertEquals("", prefs.getString("logName", "x"));
        // Likewise, the default true means logStatus must be stored as false, not merely absent.
        assertFalse(prefs.getBoolean("logStatus", true));
    }

    @Test
    public void theLocationServiceSendsTheLocationItIsGiven() throws Exception {
        AppTestSupport.login("frank");
        // No location permission is granted yet, so the service is expected to show the toast and
        // stop itself.
        ServiceController<locService> refused = Robolectric.buildService(locService.class, new Intent()).create().startCommand(0, 1);
        assertEquals("Activate location permission for this app", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(refused.get()).isStoppedBySelf());
        refused.destroy();

        shadowOf(AppTestSupport.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // started again by the system after it was killed, as a sticky service is: with no intent
        ServiceController<locService> service = Robolectric.buildService(locService.class).create();
        // Called directly so the service receives a null intent, which it must handle without
        // failing.
        service.get().onStartCommand(null, 0, 1);
        LocationManager locations = (LocationManager) AppTestSupport.app().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(46.77);
        here.setLongitude(23.59);
        // Delivers the location to listeners registered with the LocationManager shadow; the wait
        // then expects the service to have sent it to the server.
        shadowOf(locations).simulateLocation(here);
        AppTestSupport.waitFor(() -> AppTestSupport.alertsOf("frank").contains("Location update time: "));
        service.destroy();
    }

    /**
     * Set by shakeServiceOf and used by shake, so shake works only after shakeServiceOf has run in
     * the same test.
     */
    private SensorManager sensors;
    private Sensor accelerometer;

    /** Logs the user in and starts the shake service, at sensitivity 4, on an accelerometer that shake moves. */
    private ServiceController<shakeService> shakeServiceOf(String user) throws Exception {
        AppTestSupport.login(user);
        // Committed before the service is created so it starts with a sensitivity of 4.
        prefs.edit().putFloat("shakeSensitiv", 4.0f).commit();
        sensors = (SensorManager) AppTestSupport.app().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Added before the service is built; SettingsTest expects the shake service to be refused
        // when no accelerometer is present.
        shadowOf(sensors).addSensor(accelerometer);
        return Robolectric.buildService(shakeService.class, new Intent()).create().startCommand(0, 1);
    }

    private void shake(float... values) {
        SensorEvent event = org.robolectric.shadows.SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(values).setTimestamp(System.nanoTime()).build();
        shadowOf(sensors).sendSensorEventToListeners(event);
    }

    @Test
    public void theShakeServiceSendsAShakeBeyondTheSensitivityOnly() throws Exception {
        ServiceController<shakeService> service = shakeServiceOf("grace");
        // At rest, x moves by 3 and back, which stays under the sensitivity of 4, and the test
        // expects no shake event.
        float[][] moves = {{0, 0, 9.8f}, {3, 0, 9.8f}, {0, 0, 9.8f}};
        for (float[] move : moves) {
            shake(move);
        }
        // Gives any wrongly sent event time to reach the server before the test checks that none
        // did.
        Thread.sleep(500);
        assertEquals("", AppTestSupport.alertsOf("grace"));
        assertEquals(0, ShadowToast.shownToastCount());

        // From rest, a step of 5 on x goes beyond the sensitivity of 4.
        shake(5, 0, 9.8f);
        AppTestSupport.waitFor(() -> AppTestSupport.alertsOf("grace").startsWith("Shake event at: "));
        service.destroy();
    }

    @Test
    public void aJoltSendsOneShakeEventAndNoSecondForItsAxis() throws Exception {
        ServiceController<shakeService> service = shakeServiceOf("judy");
        shake(0, 0, 9.8f);
        // z jumps from 9.8 to 30, a change of 20.2. The test expects a shake event to reach the
        // server and no toast to be shown.
        shake(0, 0, 30);
        AppTestSupport.waitFor(() -> AppTestSupport.alertsOf("judy").startsWith("Shake event at: "));
        assertEquals(0, ShadowToast.shownToastCount());
        service.destroy();
    }

    @Test
    public void theAlertsServicePicksUpANewShakeEvent() throws Exception {
        AppTestSupport.login("heidi");
        prefs.edit().putBoolean("checkAlertService", true).commit();
        String event = "Shake event at: 17,12,2026 03:00:00 PM";
        // Puts a shake event on the server first, so the service's check finds a new one.
        AppTestSupport.post("https://shake-service.example/mobile/shakeUpdater.php", "mobName", "heidi", "mobPass", AppTestSupport.PASS, "shakeevent", event);
        ServiceController<alertsService> service = Robolectric.buildService(alertsService.class,
                new Intent().putExtra("alertEvent", "New event alert")).create().startCommand(0, 1);
        // A one-element array lets the lambda store the stopped intent, since a lambda cannot
        // assign a local variable.
        Intent[] stopped = new Intent[1];
        // Polls until a stop is recorded; the service is expected to stop itself after reading the
        // event.
        AppTestSupport.waitFor(() -> (stopped[0] = shadowOf(AppTestSupport.app()).getNextStoppedService()) != null);
        assertEquals(alertsService.class.getName(), stopped[0].getComponent().getClassName());
        // alertSound is read directly, so the field must stay reachable from this package.
        MediaPlayer sound = service.get().alertSound;
        service.destroy();
        // The alert sound must not be left merely prepared.
        assertNotEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(sound).getState());
        // The service is expected to start itself again, with the event text as its alertEvent
        // extra, and to save that text as shakeTime.
        Intent restarted = shadowOf(AppTestSupport.app()).getNextStartedService();
        assertEquals(alertsService.class.getName(), restarted.getComponent().getClassName());
        assertEquals(event, restarted.getStringExtra("alertEvent"));
        assertEquals(event, prefs.getString("shakeTime", ""));
    }

    @Test
    public void anAlertsServiceDestroyedBeforeItsReplyActsOnNoReply() throws Exception {
        AppTestSupport.login("kim");
        AppTestSupport.post("https://shake-service.example/mobile/shakeUpdater.php", "mobName", "kim", "mobPass", AppTestSupport.PASS, "shakeevent", "Shake event at: now");
        // Destroyed at once, before the reply to the check sent in onCreate can arrive.
        Robolectric.buildService(alertsService.class, new Intent()).create().destroy(); // onCreate sends the first check
        // The sleep lets the reply come in, and idle then runs any callback it posted to the main
        // thread. Neither a stop nor a saved shakeTime may follow.
        Thread.sleep(1000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(AppTestSupport.app()).getNextStoppedService());
        assertEquals("", prefs.getString("shakeTime", ""));
    }

    /** Logs the user in and puts the named shape files, each holding its name, in the user's folder on the server. */
    private static void serverShapes(String user, String... names) throws Exception {
        AppTestSupport.login(user);
        // Uses the same layout as AppServer's default data folder: user name, then myCustomXML.
        File server = new File("target/appserver-data/" + user + "/myCustomXML");
        server.mkdirs();
        for (String name : names) {
            // Each file holds its own name as an empty element, so "kept" becomes kept.xml holding
            // <kept/>.
            Files.write(new File(server, name + ".xml").toPath(), ("<" + name + "/>").getBytes());
        }
    }

    @Test
    public void syncDownloadsTheMissingShapeFiles() throws Exception {
        serverShapes("ivan", "kept", "new");
        File phone = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "GuardCam/DetectFiles");
        phone.mkdirs();
        // kept.xml is already on the phone, so only new.xml is missing.
        Files.write(new File(phone, "kept.xml").toPath(), "<kept/>".getBytes());

        settingsActivity settings = Robolectric.buildActivity(settingsActivity.class).setup().get();
        settings.findViewById(R.id.btnSync).performClick();
        // Sync runs in the background, and the wait ends when new.xml appears.
        AppTestSupport.waitFor(() -> new File(phone, "new.xml").exists());
        assertEquals("<new/>", new String(Files.readAllBytes(new File(phone, "new.xml").toPath())));
        // A second sync finds nothing missing and must say so.
        settings.findViewById(R.id.btnSync).performClick();
        AppTestSupport.waitFor(() -> "Already synced, no files downloaded.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void withoutItsStorageFoldersSettingsOpensAndSyncSaysItFailed() throws Exception {
        serverShapes("lena", "shape");
        // a file where the app's folder should be, so neither GuardCam folder can be made
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "GuardCam").createNewFile();
        // Building the screen must not fail even though its folders cannot be made.
        settingsActivity settings = Robolectric.buildActivity(settingsActivity.class).setup().get();
        settings.findViewById(R.id.btnSync).performClick();
        AppTestSupport.waitFor(() -> "Unable to sync. Server communication error.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
