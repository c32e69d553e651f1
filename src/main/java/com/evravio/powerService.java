/*
 * Foreground service that reacts to the charger being connected or disconnected for as long as it
 * runs. onStartCommand posts the notification and registers a ChargingReceiver. On power connected
 * the receiver opens dashCamActivity unless that activity reports it is already running. On
 * disconnection it broadcasts a plain finish_activity intent. onDestroy unregisters the same
 * receiver instance and clears the static running flag.
 */
package com.evravio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

public class powerService extends Service
{
    private static boolean isRunning;
    public static final String CHARGINGCHANNEL_ID="powerChargingDetect";
    /**
     * Kept so that onDestroy can unregister the exact instance that was registered.
     */
    private ChargingReceiver receiver;
    private Boolean dashCamActivOpen=false;

    public IBinder onBind(Intent intent)
    {
        return null;
    }

    public void onCreate()
    {
        super.onCreate();
        createNotificationChannel();
    }

    private void createNotificationChannel()
    {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel=new NotificationChannel(CHARGINGCHANNEL_ID,"Charging service channel", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager=getSystemService(NotificationManager.class);
            manager.createNotificationChannel(notificationChannel);
        }
    }

    public int onStartCommand(Intent intent,int flags,int startId)
    {
        // a sticky restart delivers a null intent
        String input=intent!=null?intent.getStringExtra("chargingService"):null;
        Intent notificationIntent=new Intent(this,frontActivity.class);
        PendingIntent pendingIntent=PendingIntent.getActivity(this,0,notificationIntent,0);
        Notification notification=new NotificationCompat.Builder(this,CHARGINGCHANNEL_ID)
                .setContentTitle("GuardCam start/stop DashCam on charging")
                .setContentText(input)
                .setSmallIcon(R.drawable.ic_charging_video)
                .setContentIntent(pendingIntent)
                .build();
        // Notification id 5, distinct from the id 2 used by locService.
        startForeground(5,notification);
        isRunning=true;
        regBoardcast();
        return START_STICKY;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because a service has no task of its own to start an
     * activity in.
     */
    public void openDashCamActivity()
    {
        dashCamActivOpen=true;
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M)
        {
            Intent dashCam=new Intent(this,dashCamActivity.class);
            dashCam.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(dashCam);
        }
        else
        {
            Intent dashCam=new Intent(this,dashCamActivity.class);
            dashCam.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(dashCam);
        }
    }

    /**
     * Inner, non-static class, so it can call the service's openDashCamActivity and sendBroadcast.
     */
    public class ChargingReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The filter admits only the connected and disconnected actions, so the else branch
            // handles disconnection.
            if(intent.getAction().equals(Intent.ACTION_POWER_CONNECTED))
            {
                // Prevents opening a second recording screen when one is already open; the toast
                // shows either way.
                if(!dashCamActivity.isRunning())
                {
                    openDashCamActivity();
                }
                Toast.makeText(getApplicationContext(),"The device is charging. Rec START!",Toast.LENGTH_SHORT).show();
            }
            else
            {
                // Implicit broadcast with the action finish_activity and no extras.
                Intent finishActivity=new Intent("finish_activity");
                sendBroadcast(finishActivity);
                Toast.makeText(getApplicationContext(),"The device is not charging. Rec STOP!",Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void regBoardcast()
    {
        receiver=new ChargingReceiver();
        IntentFilter filter=new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // Dynamic registration, so power events arrive only while this service is alive.
        registerReceiver(receiver,filter);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registerReceiver call in regBoardcast.
        unregisterReceiver(receiver);
        isRunning=false;
    }

    public static boolean isRunning()
    {
        return isRunning;
    }
}
