package com.evravio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

/**
 * Foreground service that asks the server every 5 seconds whether the user's account on the web
 * site requested streaming. When it did and the dash cam is not open, it opens the dash cam,
 * which sends the images.
 */
public class camService extends Service {

    public static final String CAMCHANNEL_ID = "camServiceChannel";
    public static final String CAMTAG = "streamTag";
    PowerManager camPowerManager;
    PowerManager.WakeLock camWakeLock;
    private static boolean isRunning = false;

    private String logNameStr = "";
    private String logPassStr = "";

    private String urlStreamCheck = "https://camserver.example/mobile/streamChecker.php";

    private Handler handlrStream = new Handler();

    RequestQueue requestQueueStream;
    StringRequest stringRequestStream;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        loadData();
        runnableStream.run();
        camPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        camWakeLock = camPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GuardCam::CamWakelockTag");
        camWakeLock.acquire();
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel camServiceChannel = new NotificationChannel(
                    CAMCHANNEL_ID,
                    "Streaming Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(camServiceChannel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // a sticky restart delivers a null intent
        String input = intent != null ? intent.getStringExtra("inputExtra") : null;
        Intent notificationIntent = new Intent(this, frontActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, 0);
        Notification notification = new NotificationCompat.Builder(this, CAMCHANNEL_ID)
                .setContentTitle("GuardCam image streaming service active")
                .setContentText(input)
                .setSmallIcon(R.drawable.ic_cam_stream)
                .setContentIntent(pendingIntent)
                .build();
        startForeground(1, notification);
        isRunning = true;
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
        handlrStream.removeCallbacks(runnableStream);
        camWakeLock.release();
        if(requestQueueStream != null) {
            requestQueueStream.cancelAll(CAMTAG);
            requestQueueStream.stop();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void loadData(){
        SharedPreferences pref = getSharedPreferences("detectCamSPref", MODE_PRIVATE);
        logNameStr = pref.getString("logName", "");
        logPassStr = pref.getString("logPass", "");
    }

    /** Cancels the request of the previous tick, so at most one is in flight, then reschedules itself. */
    private Runnable runnableStream = new Runnable() {
        public void run() {
            if(requestQueueStream != null) {
                requestQueueStream.cancelAll(CAMTAG);
            }
            checkServerStream();
            handlrStream.postDelayed(runnableStream, 5000); //Every 5 seconds
        }
    };

    public void checkServerStream(){
        stringRequestStream = new StringRequest(Request.Method.POST, urlStreamCheck,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response.trim().equals("STREAM") && !dashCamActivity.isRunning()) {
                            openDashCamActivity();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("mobName", logNameStr);
                params.put("mobPass", logPassStr);
                return params;
            }
        };
        stringRequestStream.setTag(CAMTAG);
        if(requestQueueStream == null){
            requestQueueStream = Volley.newRequestQueue(this);
        }
        requestQueueStream.add(stringRequestStream);
    }

    public void openDashCamActivity(){
        Intent dashCam = new Intent(this, dashCamActivity.class);
        dashCam.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(dashCam);
    }

    public static boolean isRunning() {
        return isRunning;
    }
}
