package com.evravio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import appserver.AppServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The host's part for the tests (storage, the clips' media), the login, and the server stand-in. */
final class AppTestSupport {
    static final String PASS = "secret";

    /** One mounted external storage, with DCIM in it as on a device, and media for the clips. */
    static void host() throws java.io.IOException {
        java.nio.file.Path storage = java.nio.file.Files.createTempDirectory("sdcard");
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(50, 0));
    }

    static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The preferences file that every screen and service of the app shares. */
    static SharedPreferences prefs() {
        return app().getSharedPreferences("detectCamSPref", Context.MODE_PRIVATE);
    }

    /** Starts the server stand-in, registers the account there and stores its login as loginActivity does. */
    static void login(String user) throws Exception {
        AppServer.start();
        post("https://camserver.example/connForms/register.html", "name", user, "pass", PASS);
        prefs().edit()
                .putString("logName", user).putString("logPass", PASS).putBoolean("logStatus", true).commit();
    }

    /** Posts a form as the browser or the web site does; returns the reply's bytes. */
    static byte[] post(String url, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        if (connection.getResponseCode() == 200) {
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(reply);
            }
        }
        return reply.toByteArray();
    }

    /** The alerts page's reply for the account, as alertsService reads it. */
    static String alertsOf(String user) {
        try {
            return new String(post("https://alerts.example/mobile/locShakeChecker.php", "mobName", user, "mobPass", PASS), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, where Volley delivers its replies, until the condition holds (10 s at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        boolean met;
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(met);
    }
}
