package com.evravio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Home screen: the launcher, every notification and every home button open it. Its buttons lead
 * to the detect camera, the dash cam, settings and login.
 */
public class frontActivity extends AppCompatActivity {

    private Button detectCamera, dashCamera, btnToSettings, btnToLogin;
    private Boolean checkBtnSound;
    private MediaPlayer detectPlayer = new MediaPlayer(); private MediaPlayer dashPlayer = new MediaPlayer();
    private MediaPlayer settingsPlayer = new MediaPlayer(); private MediaPlayer loginPlayer = new MediaPlayer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_front);
        final String state = Environment.getExternalStorageState();

        detectCamera = findViewById(R.id.btnToDetectCam); detectCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(detectPlayer, MainActivity.class);
            }
        });
        dashCamera = findViewById(R.id.btnToDashCam); dashCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Environment.MEDIA_MOUNTED.equals(state)) {//device has sdcard
                    openActivity(dashPlayer, dashCamActivity.class);
                }else{
                    Toast.makeText(getApplicationContext(), "Try to install SD Card for DashCam and Streaming", Toast.LENGTH_SHORT).show();
                }
            }
        });
        btnToSettings = findViewById(R.id.btnToSettings); btnToSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(settingsPlayer, settingsActivity.class);
            }
        });
        btnToLogin = findViewById(R.id.btnToLogin); btnToLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(loginPlayer, loginActivity.class);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume because the click handlers release these players after one playback;
        // the previous ones are released here too, as nothing else releases one never played.
        detectPlayer.release(); dashPlayer.release(); settingsPlayer.release(); loginPlayer.release();
        detectPlayer = MediaPlayer.create(this, R.raw.detectcam);
        dashPlayer = MediaPlayer.create(this, R.raw.dashcam);
        settingsPlayer = MediaPlayer.create(this, R.raw.settings);
        loginPlayer = MediaPlayer.create(this, R.raw.login);
        SharedPreferences sharedPreferences = getSharedPreferences("detectCamSPref", MODE_PRIVATE);
        checkBtnSound = sharedPreferences.getBoolean("checkbtnsound", false);
    }

    public void openActivity(MediaPlayer player, Class<?> activity){
        if(!checkBtnSound){
            player.start();
            //MediaPlayer release to release resources
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                }
            });
        }
        Intent intent = new Intent(this, activity);
        startActivity(intent);
    }
}
