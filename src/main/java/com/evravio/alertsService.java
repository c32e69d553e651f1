package com.evravio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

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
 * Foreground service that polls the server every 7 seconds. When the shake value in the reply
 * changes, it stores the value and restarts itself so the notification shows it.
 */
public class alertsService extends Service {

    public static final String ALERTCHANNEL_ID = "alertServiceChannel";
    public static final String ALERTSTAG = "statusTag";
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    /**
     * Static, so isRunning() can be queried without a bound instance. Set true in onStartCommand
     * and false in onDestroy.
     */
    private static boolean isRunning = false;

    private String shakeTimeSave;

    private Boolean appRunFlag;
    private Boolean dashCamActivOpen=false;

    private Boolean alertBoxCheck=true;

    private Boolean shakeDetection;
    private Boolean locDetection;

    private String locTimeSave;





    private static final String LOCTIMEPREF = "locTime";
    private static final String SHAKETIMEPREF = "shakeTime";

    private static final String TAG = "ALERT SERVICE CHECK";

    MediaPlayer alertSound = new MediaPlayer();

    private String logNameStr = "";
    private String logPassStr = "";

    private String urlAlerts = "https://alerts.example/mobile/locShakeChecker.php";

    private Handler handlrAlerts = new Handler();

    //these two are used for the php check+error if network issues
    RequestQueue requestQueueAlerts;
    StringRequest stringRequestAlerts;

    public alertsService() {
        shakeDetection = false;
        locDetection = false;

    }

    @Override
    public void onCreate() {
        super.onCreate();

        createNotificationChannel();

        loadData();


        alertSound.release(); // the field initializer's player
        alertSound = MediaPlayer. create(this, R.raw.alertsound);

        //start handle which called every interval
        runnableAlerts.run();

        //create power manager event
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Held from onCreate until onDestroy with no timeout, so the CPU keeps running for polling
        // while the screen is off.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GuardCam::AlertWakelockTag");
        wakeLock.acquire();
    }

    private void createNotificationChannel() {

        // Channels exist only from API 26. Creating the same id again on later starts reuses the
        // existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel alertServiceChannel = new NotificationChannel(
                    ALERTCHANNEL_ID,
                    "Alert Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(alertServiceChannel);
        }

    }



    /**
     * Every start, including a restart after a new shake value, rebuilds the notification with the
     * alertEvent text. Id 4 makes it replace the previous one.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){

        // a sticky restart delivers a null intent
        String alertText = intent != null ? intent.getStringExtra("alertEvent") : null;

        Intent notificationIntent = new Intent(this, frontActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(this, ALERTCHANNEL_ID)
                .setContentTitle("GuardCam shake/accident alerts active")
                .setContentText(alertText)
                .setSmallIcon(R.drawable.ic_alert_notif)
                .setContentIntent(pendingIntent)
                .build();


        startForeground(4, notification);

        isRunning = true;
        return START_STICKY;


    }



    /**
     * In-memory values are saved before preferences are reloaded, so the new shakeTime is kept
     * while alertBoxCheck picks up its latest setting. Polling is removed before a possible
     * restart.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        isRunning = false;

        saveData();

        loadData();

        handlrAlerts.removeCallbacks(runnableAlerts);

        //release wake lock
        wakeLock.release();

        // shakeDetection is set only by a changed reply. It is cleared before the service restarts
        // itself to show the new value.
        if (alertBoxCheck && shakeDetection) {
            shakeDetection = false;
            playNotif();
            startShakeAlertService();
        } else {
            // No alert to play, so the player is released here; playNotif releases it after playing.
            alertSound.release();
        }

        // No reply reaches a destroyed service, and the queue's threads end.
        if(requestQueueAlerts != null) {
            requestQueueAlerts.cancelAll(ALERTSTAG);
            requestQueueAlerts.stop();
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /* Used to build and start foreground service. */
    public void startShakeAlertService() {
        Intent serviceIntent = new Intent(getBaseContext(), alertsService.class);
        serviceIntent.putExtra("alertEvent", shakeTimeSave);
        ContextCompat.startForegroundService(getBaseContext(), serviceIntent);
    }


    /* Used to build and start foreground service. */
    public void startLocAlertService() {
        Intent serviceIntent = new Intent(getBaseContext(), alertsService.class);
        serviceIntent.putExtra("alertEvent", locTimeSave);
        ContextCompat.startForegroundService(getBaseContext(), serviceIntent);
    }

    /* Stops this service; below API 26 the shake alert service is started first. */
    public void stopAlertService() {

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startShakeAlertService();
        }

        stopService(new Intent(getBaseContext(), alertsService.class));
    }

    /**
     * alertBoxCheck defaults to false, so onDestroy restarts nothing unless that preference was
     * saved as true.
     */
    private void loadData(){
        SharedPreferences pref = getSharedPreferences("detectCamSPref", MODE_PRIVATE);
        logNameStr = pref.getString("logName", "");
        logPassStr = pref.getString("logPass", "");
        shakeTimeSave = pref.getString(SHAKETIMEPREF,"");
        locTimeSave = pref.getString(LOCTIMEPREF,"");

        appRunFlag = pref.getBoolean("appRunFlag",false);

        dashCamActivOpen = pref.getBoolean("dashCamRunFlag", false);

        //load the save bool of the button
        alertBoxCheck = pref.getBoolean("checkAlertService", false);
    }

    private void saveData(){

        SharedPreferences pref;
        SharedPreferences.Editor editor;
        pref=getSharedPreferences("detectCamSPref",MODE_PRIVATE);
        editor=pref.edit();

        editor.putString(SHAKETIMEPREF, shakeTimeSave);
        editor.putString(LOCTIMEPREF, locTimeSave);

        editor.commit();
    }

    /**
     * Cancels any request still pending from the previous tick, so at most one is in flight. Then
     * it reschedules itself; the first call comes directly from onCreate.
     */
    private Runnable runnableAlerts = new Runnable() {

        public void run() {

            if(requestQueueAlerts != null) {
                requestQueueAlerts.cancelAll(ALERTSTAG);

            }
            checkServerAlerts();


            handlrAlerts.postDelayed(runnableAlerts, 7000); //Every 7 seconds
        }
    };

    public void checkServerAlerts(){


        stringRequestAlerts = new StringRequest(Request.Method.POST, urlAlerts,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {



                        // Only the text before the first "-" is compared. A reply "A-B" yields
                        // "A".
                        String[] items = response.split("-");

                        if (items[0].equals(shakeTimeSave)) {


                        } else {
                            //not equal
                            shakeTimeSave = items[0];

                            // stopAlertService leads to onDestroy, which sees this flag and
                            // restarts the service.
                            shakeDetection = true;

                            saveData();

                            stopAlertService();


                        }


                    }

                },


                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {


                    }
                }
        )


        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();


                // Stored login values are sent as POST form fields.
                params.put("mobName", logNameStr);
                params.put("mobPass",  logPassStr);




                return params;
            }
        }; //end of string request
        // The tag is what lets runnableAlerts cancel this request.
        stringRequestAlerts.setTag(ALERTSTAG);

        // The queue is created once and reused by every later poll.
        if(requestQueueAlerts == null){

            requestQueueAlerts = Volley.newRequestQueue(this);
        }

        requestQueueAlerts.add(stringRequestAlerts);



    } //end of check server method

    /**
     * The player is released after one playback. It is called just before the restart, and the new
     * instance builds a fresh one in onCreate.
     */
    public void playNotif(){
        alertSound.start();
        alertSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.release();


            }
        });


    }

    public static boolean isRunning() {
        return isRunning;
    }
}
