/*
 * Runs a foreground service that watches the accelerometer and, when it sees a jolt, posts the
 * saved login and a timestamp to a web endpoint. onCreate creates the notification channel, loads
 * the login from shared preferences, registers the sensor listener and takes a wake lock.
 * onStartCommand puts the service in the foreground, and onDestroy undoes the onCreate setup. Each
 * sensor event updates a smoothed acceleration and compares it, and each axis's change, against
 * limits. A hit sets busySending and then sends a request, and no new request starts until that
 * request's reply or error clears the flag.
 */
package com.evravio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class shakeService extends Service {
  public static final String SHAKECHANNEL_ID = "shakeServiceChannel";
  public static final String SHAKETAG = "statusTag";
  private static final String SHAKESENSITIV = "shakeSensitiv";
  private String logNameStr = "";
  private String logPassStr = "";
  private Boolean appRunFlag;
  private Boolean dashCamActivOpen = false;
  private SensorManager mSensorManager;
  private String urlShake = "https://shake-service.example/mobile/shakeUpdater.php";
  private float mAccel; // acceleration apart from gravity
  private float mAccelCurrent; // current acceleration including gravity
  private float mAccelLast; // last acceleration including gravity
  private String shakeDate = "";
  private Boolean busySending = false;
  /**
   * Axis readings from the previous event, compared against the current ones to measure per-axis
   * change.
   */
  private float xLast = 0, yLast = 0, zLast = 0;
  /**
   * Stays false until one event has filled xLast, yLast and zLast, so a flat phone's first z of
   * about 9.81 is not compared with 0, which would exceed the limit of 4.
   */
  private Boolean firstEvent = false;
  /**
   * Used only until the first event, when loadShakeSens overwrites it with the stored value or 3.
   */
  private float shakeSensitivNr = 4;

  PowerManager shakePowerManager;
  PowerManager.WakeLock shakeWakeLock;

  //StringRequest variable
  StringRequest stringRequestShake;

  RequestQueue requestQueueShake;

  /**
   * Static, so isRunning() answers for the class without a service reference; it is set in
   * onStartCommand, not onCreate.
   */
  private static boolean isRunning=false;

  @Override
  public void onCreate(){
    super.onCreate();
    createNotificationChannel();
    loadData();
    //Objects.requireNonNull: the sensor manager must not be null
    mSensorManager = (SensorManager) Objects.requireNonNull(getSystemService(Context.SENSOR_SERVICE));
    mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    // Starting at 10 keeps the first event quiet: a resting reading of about 9.81 gives a delta
    // near 0, so mAccel becomes 9, below the limit of 12.
    mAccel = 10.0f;
    mAccelCurrent = SensorManager.GRAVITY_EARTH;
    mAccelLast = SensorManager.GRAVITY_EARTH;

    mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

    //wakelock (keeps the CPU running)
    shakePowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    shakeWakeLock = shakePowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GuardCam::ShakeWakelockTag");
    // Taken with no timeout and held until onDestroy releases it, so acquire and release must stay
    // paired.
    shakeWakeLock.acquire();

  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    // Returning null means the service can only be started, not bound.
    return null;
  }

  private void createNotificationChannel(){
    // Notification channels exist only from API 26, and older versions ignore the channel id given
    // to the builder.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
      NotificationChannel serviceChannel = new NotificationChannel(
              SHAKECHANNEL_ID, "Shake Service Channel",
              NotificationManager.IMPORTANCE_DEFAULT
      );
      NotificationManager manager = getSystemService(NotificationManager.class);
      manager.createNotificationChannel(serviceChannel);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId){
    // a sticky restart delivers a null intent
    String shakeinput = intent != null ? intent.getStringExtra("shakeEvent") : null;
    Intent notificationIntentShake = new Intent(this, frontActivity.class);
    PendingIntent pendingIntentShake = PendingIntent.getActivity(this,
            0, notificationIntentShake, 0);

    Notification notificationShake = new NotificationCompat.Builder(this, SHAKECHANNEL_ID)
            .setContentTitle("GuardCam shake detection is active")
            .setContentText(shakeinput)
            .setSmallIcon(R.drawable.ic_shake_detect)
            .setContentIntent(pendingIntentShake)
            .build();
    // Each start command rebuilds the notification under the same id, which replaces the one
    // already shown; a null shakeinput leaves the text empty.
    startForeground(3, notificationShake);

    isRunning=true;

    // After the system kills the service it recreates it and calls this again with a null intent.
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    mSensorManager.unregisterListener(mSensorListener);
    super.onDestroy();
    isRunning=false;
    if(requestQueueShake != null){
      // No reply reaches a destroyed service, and the queue's threads end.
      requestQueueShake.cancelAll(SHAKETAG);
      requestQueueShake.stop();
    }

    //wakelock release
    shakeWakeLock.release();
  }

  /**
   * Runs only from onCreate, so a login saved later is sent only after the service is created
   * again.
   */
  private void loadData(){
    SharedPreferences load_spref_loginval = getSharedPreferences("detectCamSPref", MODE_PRIVATE);
    logNameStr = load_spref_loginval.getString("logName","");
    logPassStr = load_spref_loginval.getString("logPass","");
    appRunFlag = load_spref_loginval.getBoolean("appRunFlag",false);
    dashCamActivOpen = load_spref_loginval.getBoolean("dashCamRunFlag",false);
  }

  //sensor lisners
  private final SensorEventListener mSensorListener = new SensorEventListener() {

    @Override
    public void onSensorChanged(SensorEvent se) {
      float x = se.values[0];
      float y = se.values[1];
      float z = se.values[2];
      mAccelLast = mAccelCurrent;
      // Magnitude of the acceleration vector, about 9.81 when the phone lies still.
      mAccelCurrent = (float) Math.sqrt(x*x + y*y + z*z);
      float delta = mAccelCurrent - mAccelLast;
      // Example: steady at 9.81 with mAccel near 0, a jump to 23 gives a delta of 13.19 and mAccel
      // of 13.19, which passes the limit of 12. With no further change, mAccel shrinks by a tenth
      // on each event.
      mAccel = mAccel * 0.9f + delta; // performs low-cut filter

      // Read again on every event, so a sensitivity changed in settings takes effect without
      // restarting the service.
      loadShakeSens();

      //Falling check
      if (mAccel > 12f) {
        if (!busySending){
          // Set as the axis checks below set it, so neither they nor later events send again before
          // the reply. getTime fills shakeDate, which getParams reads when the request is sent.
          busySending = true;
          getTime();
          updateShakeEvent();
        }
      }

      //This section checks x, y, z axis movement
      if (Math.abs(x - xLast) > shakeSensitivNr && firstEvent){
        if (!busySending){
          busySending = true;
          getTime();
          updateShakeEvent();
          Toast.makeText(getApplicationContext(),"X axis movement: " + x + " Sensitivity: " + shakeSensitivNr, Toast.LENGTH_SHORT).show();
        }
      }
      if (Math.abs(y - yLast) > shakeSensitivNr && firstEvent){
        if (!busySending){
          busySending = true;
          getTime();
          updateShakeEvent();
          Toast.makeText(getApplicationContext(),"Y axis movement: " + y + " Sensitivity: " + shakeSensitivNr, Toast.LENGTH_SHORT).show();
        }
      }
      if (Math.abs(z - zLast) > shakeSensitivNr && firstEvent){
        if (!busySending){
          busySending = true;
          getTime();
          updateShakeEvent();
          Toast.makeText(getApplicationContext(),"Z axis movement: " + z + " Sensitivity: " + shakeSensitivNr, Toast.LENGTH_SHORT).show();
        }
      }

      // Stored after the checks, so the next event measures its change against this one.
      xLast = x;
      yLast = y;
      zLast = z;
      firstEvent = true;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
  };

  private void loadShakeSens(){
    SharedPreferences load_sensitiv_spref = getSharedPreferences("detectCamSPref",MODE_PRIVATE);
    // The default of 3 applies when no sensitivity has been saved.
    shakeSensitivNr = load_sensitiv_spref.getFloat(SHAKESENSITIV,3);
  }

  //Open dashcam activity
  public void openDashCamActivity(){
    dashCamActivOpen = true;
    Intent startDashActivityIntent = new Intent(this, dashCamActivity.class);
    startActivity(startDashActivityIntent);
  }

  public void updateShakeEvent(){

    // Drops any earlier request still queued under the tag; Volley calls neither listener for a
    // cancelled request.
    if(requestQueueShake != null){
      requestQueueShake.cancelAll(SHAKETAG);
    }

    stringRequestShake = new StringRequest(Request.Method.POST, urlShake,
            new Response.Listener<String>() {
              @Override
              public void onResponse(String response) {
                // Both the reply and the error clear the flag, so detection resumes after either,
                // and a failed report is not sent again.
                busySending = false;
              }
            },
            new Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError error) {
                busySending = false;
              }
            }) {

      @Override
      protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobName",logNameStr);
        params.put("mobPass", logPassStr);
        params.put("shakeevent",shakeDate);
        return params;
      }
    };
    stringRequestShake.setTag(SHAKETAG);

    // Created on the first send and reused after that, so onDestroy only has a queue to stop if
    // something was sent.
    if(requestQueueShake == null) {
      requestQueueShake = Volley.newRequestQueue(this);
    }

    requestQueueShake.add(stringRequestShake);
  }

  //Get time method
  public void getTime(){
    Calendar calendar = Calendar.getInstance();
    // hh is a 12-hour clock with an AM/PM marker, and the day comes before the month; it uses the
    // device's default locale and time zone.
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd,MM,yyyy hh:mm:ss a");
    shakeDate = "Shake event at: " + simpleDateFormat.format(calendar.getTime());
  }

  /**
   * True from the first onStartCommand until onDestroy.
   */
  public static boolean isRunning(){
    return isRunning;
  }

}
