/*
 * Screen for signing in to the server account and signing out. A login POSTs the typed name and
 * password, and the reply is parsed as flat JSON. On status OKCON the credentials and a logged-in
 * flag are written to the shared preferences file that locService reads. changeVisibility always
 * reloads that file and shows either the login form or the logged-in name with a logout button, so
 * the stored state, not the field values, decides what is shown. Logout clears the credentials,
 * stops the camera and location services if their stored flags are set, and saves. The activity
 * also stores whether it is in the foreground and plays a short sound before navigating unless
 * checkbtnsound is set.
 */
package com.evravio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

public class loginActivity extends AppCompatActivity
{
    private EditText logName,logPass;
    private Button btnSubmitLogin;
    private Button btnToFront;
    private Button btnToSettings;
    private Button btnRegister;
    private TextView idView;
    /**
     * Keys in the detectCamSPref file; locService reads logName and logPass under the same literal
     * names, so renaming a key means changing both classes.
     */
    private static final String KLOGNAMEPREF="logName";
    private static final String KLOGPASSPREF="logPass";
    private static final String KCONSTAT="logStatus";
    /**
     * Copy of the stored logStatus; every changeVisibility call overwrites it from preferences.
     */
    private Boolean conStatus=false;
    private String urlLogin="https://camserver.example/mobile/mobLog.php";
    private String logNameStr;
    private String logPassStr;
    private String userID="";
    private Button btnLogout;
    /**
     * Stored flags showing whether the camera and location services were started. They are null
     * until loadData runs, which happens through changeVisibility in onCreate, before any click
     * can unbox them.
     */
    private Boolean checkService;
    private Boolean checkLocService;
    /**
     * When true, the navigation sounds are skipped.
     */
    private Boolean btnSound;
    private TextView policyView;
    /**
     * True while the screen is in the foreground; saved under appRunFlag on create, pause and
     * resume, and locService also loads that key.
     */
    private Boolean appRunFlag=true;
    /**
     * These first instances are replaced in onCreate by players built from the raw sound
     * resources.
     */
    private MediaPlayer homePlayer=new MediaPlayer();
    private MediaPlayer settingsPlayer=new MediaPlayer();

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Hides the status bar for this screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        idView=findViewById(R.id.logIDText);

        btnToFront=findViewById(R.id.btnToFront);
        btnToFront.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openFrontActivity();
            }
        });

        btnToSettings=findViewById(R.id.btnToSettings);
        btnToSettings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openSettingsActivity();
            }
        });

        // MediaPlayer.create returns a prepared player, so start() can be called directly on
        // click.
        homePlayer=MediaPlayer.create(this,R.raw.home);
        settingsPlayer=MediaPlayer.create(this,R.raw.settings);

        logName=findViewById(R.id.logName);
        logPass=findViewById(R.id.logPass);
        btnSubmitLogin=findViewById(R.id.btnSubmitLogin);
        btnSubmitLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the typed text at click time; getParams later sends these same fields.
                logNameStr=logName.getText().toString();
                logPassStr=logPass.getText().toString();
                loginFunc();
            }
        });

        btnLogout=findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing these fields and then calling saveData writes empty credentials and a
                // false status; changeVisibility then reloads them and shows the form again.
                logNameStr="";
                logPassStr="";
                conStatus=false;
                // Stops a service only if it was recorded as started, and clears the flag so that
                // saveData writes false.
                if(checkService)
                {
                    checkService=false;
                    stopCamService(v);
                }

                if(checkLocService)
                {
                    checkLocService=false;
                    stopLocService(v);
                }

                saveData();
                changeVisibility();
            }
        });

        btnRegister=findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                registerLink();
            }
        });

        policyView=findViewById(R.id.textViewPolicy);
        policyView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                openPolicyActivity();
            }
        });

        // The first layout follows the stored login state: reopening the screen after a successful
        // login shows "Logged as" and the saved name without asking again.
        changeVisibility();
        saveAppStatusData();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        appRunFlag=false;
        saveAppStatusData();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        appRunFlag=true;
        saveAppStatusData();
        // A player may have been released by its completion listener after an earlier click;
        // recreating both gives fresh players each time the screen returns.
        homePlayer.release();
        settingsPlayer.release();
        homePlayer=MediaPlayer.create(this,R.raw.home);
        settingsPlayer=MediaPlayer.create(this,R.raw.settings);
    }

    public void openFrontActivity()
    {
        // Sound plays only when checkbtnsound is false; the activity starts without waiting for
        // playback to end.
        if(!btnSound)
        {
            homePlayer.start();
            homePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Frees the player after a single play; onResume builds a new one.
                    mp.release();
                }
            });
        }
        Intent intent=new Intent(this,frontActivity.class);
        startActivity(intent);
    }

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

    public void openPolicyActivity()
    {
        Intent policyIntent=new Intent(this,policyActivity.class);
        startActivity(policyIntent);
    }

    /**
     * Each attempt creates its own request queue. Volley delivers the reply on the main thread, so
     * the listeners update views and show toasts directly.
     */
    public void loginFunc()
    {
        StringRequest stringRequest=new StringRequest(Request.Method.POST, urlLogin, new Response.Listener<String>() {
            @Override
            public void onResponse(String response)
            {
                // Flatten the JSON reply and read it as key:value pairs; a pair ends only at "," between
                // quotes, and a key at the first ":", so values keep their commas and colons
                response=response.replace("{","");
                response=response.replace("}","");
                response=response.replace("\",\"","\n").replaceAll("\"","");
                // Example: {"Status":"OKCON","Message":"Hi, a:b"} becomes two lines, Status:OKCON
                // and Message:Hi, a:b.
                String divideArr[]=response.split("\n");
                Map<String,String> logMap=new HashMap<>();
                for(int i=0;i<divideArr.length;i++)
                {
                    // A limit of 2 splits only at the first colon, so "Message:Hi, a:b" maps
                    // Message to "Hi, a:b"; a line with no colon maps to an empty string.
                    String dividedData[]=divideArr[i].split(":",2);
                    logMap.put(dividedData[0],dividedData.length>1?dividedData[1]:"");
                }

                // Only the exact value OKCON counts as success, and comparing from the constant
                // side also covers a reply with no Status key. Any other status leaves the stored
                // state as it was but still shows the server's Message.
                if("OKCON".equals(logMap.get("Status")))
                {
                    conStatus=true;
                    saveData();
                    changeVisibility();
                }
                Toast.makeText(getApplicationContext(),logMap.get("Message"),Toast.LENGTH_LONG).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Every Volley failure, including timeouts and HTTP error codes, shows this same
                // message.
                Toast.makeText(getApplicationContext(),"Connection Error! Please check your internet connection.",Toast.LENGTH_SHORT).show();
            }
        })
        {
            @Override
            protected Map<String,String> getParams()throws AuthFailureError
            {
                // Sent as a form-encoded body under mobName and mobPass, the same names locService
                // uses.
                Map<String,String> params=new HashMap<>();
                params.put("mobName",logNameStr);
                params.put("mobPass",logPassStr);
                return params;
            }
        };

        RequestQueue requestQueue=Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);
    }

    public void changeVisibility()
    {
        // Replaces every field with the saved values, so a caller must run saveData first for a
        // change to appear.
        loadData();
        if(conStatus)
        {
            logName.setVisibility(View.INVISIBLE);
            logPass.setVisibility(View.INVISIBLE);
            btnSubmitLogin.setVisibility(View.INVISIBLE);
            btnRegister.setVisibility(View.INVISIBLE);
            idView.setVisibility(View.VISIBLE);
            idView.setText("Logged as "+logNameStr);
            btnLogout.setVisibility(View.VISIBLE);
        }
        else
        {
            logName.setVisibility(View.VISIBLE);
            logPass.setVisibility(View.VISIBLE);
            btnSubmitLogin.setVisibility(View.VISIBLE);
            btnRegister.setVisibility(View.VISIBLE);
            idView.setVisibility(View.INVISIBLE);
            btnLogout.setVisibility(View.INVISIBLE);
        }
    }

    private void loadData()
    {
        SharedPreferences sharedPreferences=getSharedPreferences("detectCamSPref", Context.MODE_PRIVATE);
        logNameStr=sharedPreferences.getString(KLOGNAMEPREF,"");
        logPassStr=sharedPreferences.getString(KLOGPASSPREF,"");
        conStatus=sharedPreferences.getBoolean(KCONSTAT,false);
        checkService=sharedPreferences.getBoolean("checkService",false);
        checkLocService=sharedPreferences.getBoolean("checkLocService",false);
        btnSound=sharedPreferences.getBoolean("checkbtnsound",false);
    }

    /**
     * commit writes synchronously on the calling thread; the reload in changeVisibility then reads
     * these values.
     */
    private void saveData()
    {
        SharedPreferences sharedPreferences=getSharedPreferences("detectCamSPref",MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString(KLOGNAMEPREF,logNameStr);
        editor.putString(KLOGPASSPREF,logPassStr);
        editor.putBoolean(KCONSTAT,conStatus);
        editor.putBoolean("checkService",checkService);
        editor.putBoolean("checkLocService",checkLocService);
        editor.commit();
    }

    /**
     * Kept apart from saveData, so that pause and resume write only this one key.
     */
    public void saveAppStatusData()
    {
        SharedPreferences sharedPreferences=getSharedPreferences("detectCamSPref",MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putBoolean("appRunFlag",appRunFlag);
        editor.commit();
    }

    public void registerLink()
    {
        Uri webRegPage=Uri.parse("https://camserver.example/connForms/register.html");
        // Builds an intent whose selector targets the browser app category and passes the
        // registration page as its data.
        Intent intent=Intent.makeMainSelectorActivity(Intent.ACTION_MAIN,Intent.CATEGORY_APP_BROWSER);
        intent.setData(webRegPage);
        startActivity(intent);
    }

    /**
     * stopService ends the service if it is running, which triggers its onDestroy.
     */
    public void stopCamService(View view)
    {
        Intent stopService=new Intent(getBaseContext(), camService.class);
        stopService(stopService);
    }

    /**
     * For locService, onDestroy removes the location updates, cancels pending uploads and releases
     * the wake lock.
     */
    public void stopLocService(View view)
    {
        Intent stopLocService=new Intent(getBaseContext(), locService.class);
        stopService(stopLocService);
    }
}
