/*
 * Shows a fixed permissions and privacy text, with three buttons that lead to the login, settings
 * and front screens. Each button plays its own short sound before starting its target, unless the
 * stored checkbtnsound flag is set. The players are prepared in onCreate, freed by their
 * completion listener after a single play, and rebuilt in onResume. The sound flag is read once in
 * onCreate from the shared preferences file that the other screens use.
 */
package com.evravio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class policyActivity extends AppCompatActivity
{
    private Button btnToLogin;
    private Button btnToFront;
    private Button btnToSettings;
    private TextView policyText;
    /**
     * Null until loadData runs at the end of onCreate; clicks can only arrive after onCreate
     * returns, so the open methods never unbox null.
     */
    private Boolean btnSound;
    /**
     * These first instances are replaced in onCreate by players built from raw resources.
     */
    private MediaPlayer loginPlayer=new MediaPlayer();
    private MediaPlayer frontPlayer=new MediaPlayer();
    private MediaPlayer settingsPlayer=new MediaPlayer();

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);
        policyText=findViewById(R.id.policyText);
        // The text is set in code, so any change to the wording is made in this string.
        policyText.setText("Permissions:\n\n" +
                "- Camera: The application needs camera permission to record videos or take photos. The camera is also used for object detection. If you don't allow this permission the app won't work properly.\n\n" +
                "- Audio record: microphone permission is required when recording videos.\n\n" +
                "- Storage: the videos and images are stored on your phone external memory. This memory can be a part of your phone or can be a SD card. The type of external memory depends on each manufacturer.\n\n" +
                "- Location: if you want to track your device you need to give the app permission to access location data. This data is only used by you. The device starts to send location data to your server account when you activate the Location Service in the app.\n\n" +
                "- On new devices, we request the Allow display over other apps permission, to allow the remote image streaming service to open the app. The app can be opened remotely, only by you, from your server account, if you activate the streaming service. \n\n" +
                "Personal information used by the app\n\n" +
                "In order to fully use the app, you need to create an account on camserver dot example website. On the android app you'll only use your custom id and password.\n\n" +
                "The location data sent to your server account is only used/seen by you. We do not process it in any other way than to display a map with the last location sent, when you request it. \n\n" +
                "The remote streaming is done through images. When you start a streaming session, the app will send a stream of images to your server account and they will appear one after the other in your browser. Each image gets deleted from the server after you watch it. All the streaming images from the server get deleted when you click the Stop Streaming button. \n\n" +
                "Changes to this privacy policy\n\n" +
                "We may change some aspects of this privacy policy at any time. It is your obligation to review this page from time to time to see and new changes. \n");

        // MediaPlayer.create returns prepared players, ready for start().
        loginPlayer=MediaPlayer.create(this,R.raw.login);
        frontPlayer=MediaPlayer.create(this,R.raw.home);
        settingsPlayer=MediaPlayer.create(this,R.raw.settings);
        btnToLogin=findViewById(R.id.btnToLogin);
        btnToLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLoginActivity();
            }
        });

        btnToSettings = findViewById(R.id.btnToSettings);
        btnToSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettingsActivity();
            }
        });

        // In this layout the front-screen button has the id btnToMain.
        btnToFront = findViewById(R.id.btnToMain);
        btnToFront.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFrontActivity();
            }
        });
        // Runs last in onCreate; nothing reads btnSound before the first click.
        loadData();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // onResume also runs right after onCreate, so the first set of players is replaced at
        // once. Later it replaces players that a completion listener has already released.
        loginPlayer.release();
        frontPlayer.release();
        settingsPlayer.release();
        loginPlayer=MediaPlayer.create(this,R.raw.login);
        frontPlayer=MediaPlayer.create(this,R.raw.home);
        settingsPlayer=MediaPlayer.create(this,R.raw.settings);
    }

    /**
     * Starting the target activity does not wait for the sound to finish.
     */
    public void openLoginActivity()
    {
        if(!btnSound)
        {
            loginPlayer.start();
            loginPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Frees the player after a single play; onResume builds a new one when the
                    // screen returns.
                    mp.release();
                }
            });
        }
        Intent intent=new Intent(this,loginActivity.class);
        startActivity(intent);
    }

    /**
     * Same sound-then-navigate pattern, using the settings sound.
     */
    public void openSettingsActivity()
    {
        if(!btnSound)
        {
            settingsPlayer.start();
            settingsPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
        }
        Intent intent=new Intent(this,settingsActivity.class);
        startActivity(intent);
    }

    /**
     * Same pattern, using the home sound for the front screen.
     */
    public void openFrontActivity()
    {
        if(!btnSound)
        {
            frontPlayer.start();
            frontPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
        }
        Intent intent=new Intent(this,frontActivity.class);
        startActivity(intent);
    }

    /**
     * A missing key defaults to false, so the sounds play until the setting is stored.
     */
    public void loadData()
    {
        SharedPreferences sharedPreferences=getSharedPreferences("detectCamSPref", Context.MODE_PRIVATE);
        btnSound=sharedPreferences.getBoolean("checkbtnsound",false);
    }
}
