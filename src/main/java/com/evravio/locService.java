/*
 * Runs a foreground service that listens for network-provider location fixes and posts each one to
 * a server endpoint, together with the stored account name, password and a timestamp. onCreate
 * creates the notification channel, reads the credentials from the shared preferences file that
 * loginActivity writes, and takes a partial wake lock that is held until onDestroy. onStartCommand
 * promotes the service to the foreground and then calls createLocationObj, which registers an
 * anonymous listener. Each fix fills the coordinate fields, getTime stamps locDate, and
 * locationUpdater queues the POST. Requests share the LOCTAG tag, so a new fix cancels uploads
 * still waiting, and onDestroy cancels the rest and stops the queue.
 */
package com.evravio;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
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

public class locService extends Service implements LocationListener
{
    /**
     * Used both to create the channel and to build the foreground notification, so the two uses
     * must stay equal.
     */
    public static final String LOCCHANNEL_ID="locServiceChannel";
    /**
     * Placed on every location request so that cancelAll can drop pending ones, both before a new
     * upload and in onDestroy.
     */
    public static final String LOCTAG="locTag";
    /**
     * Static so that isRunning() can answer without a service instance; set true in onStartCommand
     * and false in onDestroy.
     */
    private static boolean isRunning;
    /**
     * The anonymous listener built in createLocationObj; it is the one passed to
     * requestLocationUpdates and later to removeUpdates.
     */
    private LocationListener mlocListener;
    protected LocationManager locationManager;
    private Boolean appRunFlag;
    /**
     * Last fix as text; a request is only built after onLocationChanged has set both values.
     */
    private String latitudeStr="",longitudeStr="";
    private String locDate="";
    private String urlLocationUpdate="https://camserver.example/mobile/locUpdater.php";
    /**
     * Credentials are read once in onCreate, so a login change made while the service runs is only
     * seen after the service is created again.
     */
    private String logNameStr="";
    private String logPassStr="";
    /**
     * Created on the first upload and then reused; it stays null if no fix ever arrives, which is
     * why onDestroy checks it.
     */
    RequestQueue locRequestQueue;
    StringRequest locStringRequest;
    PowerManager locPowerManager;
    /**
     * Partial wake lock keeps the CPU running with the screen off, so fixes and uploads continue;
     * acquired without a timeout in onCreate and released in onDestroy.
     */
    PowerManager.WakeLock locWakeLock;
    private Boolean dashCamActivOpen=false;

    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Runs once per instance, before onStartCommand, so the credentials and the wake lock exist
     * before any listener is registered.
     */
    public void onCreate()
    {
        super.onCreate();
        createNotificationChannel();
        loadData();
        locPowerManager=(PowerManager)getSystemService(Context.POWER_SERVICE);
        locWakeLock=locPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"GuardCam::LocWakelockTag");
        locWakeLock.acquire();
    }

    private void createNotificationChannel()
    {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel=new NotificationChannel(LOCCHANNEL_ID,"Location Service Channel", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager=getSystemService(NotificationManager.class);
            manager.createNotificationChannel(notificationChannel);
        }
    }

    public int onStartCommand(Intent intent,int flags,int startId)
    {
        // a sticky restart delivers a null intent
        String input=intent!=null?intent.getStringExtra("inputLocation"):null;
        // Tapping the notification opens frontActivity.
        Intent notificationIntent=new Intent(this,frontActivity.class);
        PendingIntent pendingIntent=PendingIntent.getActivity(this,0,notificationIntent,0);
        Notification notification=new NotificationCompat.Builder(this,LOCCHANNEL_ID)
                .setContentTitle("GuardCam location updates are active")
                .setContentText(input)
                .setSmallIcon(R.drawable.ic_my_location)
                .setContentIntent(pendingIntent)
                .build();
        // Notification id 2; powerService uses 5, so both notifications can show at the same time.
        startForeground(2,notification);
        isRunning=true;
        createLocationObj();
        // START_STICKY asks the system to recreate the service after it is killed, and
        // onStartCommand then gets a null intent, which the input check above handles.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // The location manager is not set when the service stopped for missing permissions
        if(locationManager!=null)
        {
            // Stops fixes first, so no new upload is queued while the queue is being torn down.
            locationManager.removeUpdates(mlocListener);
        }
        super.onDestroy();
        isRunning=false;
        locWakeLock.release();
        if(locRequestQueue!=null)
        {
            // Drops uploads that are still waiting, then stops the queue's dispatcher threads.
            locRequestQueue.cancelAll(LOCTAG);
            locRequestQueue.stop();
        }
    }

    /**
     * Both fine and coarse permission are required; if either is missing a toast is shown, the
     * service stops itself and locationManager stays null.
     */
    private void createLocationObj()
    {
        if(ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED)
        {
            Toast.makeText(getApplicationContext(),"Activate location permission for this app",Toast.LENGTH_LONG).show();
            // stopSelf takes effect later, so onStartCommand still sets isRunning and returns;
            // onDestroy then clears the flag.
            stopSelf();
            return;
        }
        else if(ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED)
        {
            Toast.makeText(getApplicationContext(),"Activate location permission for this app",Toast.LENGTH_LONG).show();
            stopSelf();
            return;
        }
        else
        {
            locationManager=(LocationManager)getSystemService(LOCATION_SERVICE);
            mlocListener=new LocationListener()
            {
                @Override
                public void onLocationChanged(Location location)
                {
                    // Concatenating with an empty string gives the default double text, for
                    // example 12.5 becomes "12.5".
                    latitudeStr=""+location.getLatitude();
                    longitudeStr=""+location.getLongitude();
                    // Sets locDate before locationUpdater queues the request that sends it.
                    getTime();
                    locationUpdater();
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras)
                {

                }

                @Override
                public void onProviderEnabled(String provider)
                {

                }

                @Override
                public void onProviderDisabled(String provider)
                {

                }
            };
            // Minimum time 0 ms and minimum distance 10 m, so a fix is delivered each time the
            // device moves at least 10 metres, with no minimum interval.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,0,10,mlocListener);
        }
    }

    /**
     * The service's own LocationListener callbacks; location data arrives only through
     * mlocListener.
     */
    public void onLocationChanged(Location location)
    {

    }

    public void onStatusChanged(String provider, int status, Bundle extras)
    {

    }

    public void onProviderEnabled(String provider)
    {

    }

    public void onProviderDisabled(String provider)
    {

    }

    /**
     * Builds one POST for each fix. Responses and errors are ignored, so a failed upload is not
     * retried and the next fix sends fresh data instead.
     */
    public void locationUpdater()
    {
        if(locRequestQueue!=null)
        {
            // Cancels earlier location requests that have not finished, so a backlog of older
            // fixes is not sent after the newest one.
            locRequestQueue.cancelAll(LOCTAG);
        }
        locStringRequest=new StringRequest(Request.Method.POST,urlLocationUpdate, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {

            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {

            }
        })
        {
            // Volley calls this when it encodes the form body, so the field values are read at
            // send time rather than when the request is built.
            @Override
            protected Map<String,String> getParams()throws AuthFailureError
            {
                Map<String,String> params=new HashMap<>();
                params.put("mobName",logNameStr);
                params.put("mobPass",logPassStr);
                params.put("latitude",latitudeStr);
                params.put("longitude",longitudeStr);
                params.put("locdate",locDate);
                return params;
            }
        };

        locStringRequest.setTag(LOCTAG);
        if(locRequestQueue==null)
        {
            locRequestQueue= Volley.newRequestQueue(this);
        }

        locRequestQueue.add(locStringRequest);
    }

    /**
     * Reads the same preferences file that loginActivity writes; a missing key gives an empty
     * string or false.
     */
    private void loadData()
    {
        SharedPreferences sharedPreferences=getSharedPreferences("detectCamSPref", Context.MODE_PRIVATE);
        logNameStr=sharedPreferences.getString("logName","");
        logPassStr=sharedPreferences.getString("logPass","");
        appRunFlag=sharedPreferences.getBoolean("appRunFlag",false);
        dashCamActivOpen=sharedPreferences.getBoolean("dashCamRunFlag",false);
    }

    public void getTime()
    {
        Calendar c=Calendar.getInstance();
        // Gives the day, month and four-digit year separated by commas, then 12-hour time with an
        // AM/PM marker in the default locale and time zone; for example, 14:07:09 becomes
        // "02:07:09 PM".
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("dd,MM,yyyy hh:mm:ss a");
        String dateTime=simpleDateFormat.format(c.getTime());
        locDate="Location update time: "+dateTime;
    }

    public static boolean isRunning()
    {
        return isRunning;
    }
}
