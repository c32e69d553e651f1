/*
 * Runs the app's settings screen, where checkboxes start and stop five foreground services and
 * radio groups choose the warning sound, dash-cam storage quota, shake sensitivity and video
 * quality. A sync button downloads custom XML files from a server. On create, loadData reads the
 * stored values into fields, and checkServiceRunFlags overwrites the service flags with what each
 * service class reports. updateViews then copies the fields into the widgets, so it must run after
 * both. Afterwards the widgets are the source of truth: saveData reads them back into the same
 * preferences file. Sync takes two steps: getServerXMLFiles fetches a comma-separated name list,
 * compares it with the local folder, and queues an xmlDownloader request for each missing name on
 * one shared Volley queue.
 */
package com.evravio;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.nbsp.materialfilepicker.MaterialFilePicker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps two copies of most settings: Boolean fields filled by loadData or by click handlers, and
 * the widgets themselves. updateViews copies fields to widgets, and saveData copies widgets to
 * preferences, so a field can lag behind its widget until the next load.
 */
public class settingsActivity extends AppCompatActivity {

    /**
     * Keys in the private preferences file named by SHARED_PREFS. loadData, saveData and
     * checkServiceRunFlags must use the same key for a value to survive a restart of the screen.
     */
    private static final String SHARED_PREFS = "detectCamSPref"; private static final String CHECKSHAKESERVICE = "checkShakeService";
    private static final String CHECKSERVICE = "checkService"; private static final String EXTRAHIGHSHAKE = "extraHighShake";
    private static final String CHECKSTOP = "checkStop"; private static final String HIGHSHAKE = "highShake";
    private static final String CHECKYIELD = "checkYield"; private static final String MEDIUMSHAKE = "mediumShake";
    private static final String CHECKSOUND = "checkSound"; private static final String LOWSHAKE = "lowShake";
    private static final String VOICESOUND = "voiceSound"; private static final String LOWVIDQ = "lowVidQ";
    private static final String BEEPSOUND = "beepSound"; private static final String MEDVIDQ = "medVidQ";
    private static final String CHECKSTREAM = "checkStream"; private static final String HIGHVIDQ = "highVidQ";
    private static final String CHECKLOCSERVICE = "checkLocService"; private static final String SHAKESENSITIV = "shakeSensitiv";
    private static final String CHECKALERTSERVICE = "checkAlertService"; private static final String VIDQ = "videoQ";
    private static final String CHECKCHARGESERVICE = "checkChargeService";   private static final String CHECKBTNSOUND = "checkbtnsound";
    private static final String DASHCAM2GB = "dashCam2GB"; private static final String DASHCAM8GB = "dashCam8GB";
    private static final String DASHCAM4GB = "dashCam4GB"; private static final String DASHCAM16GB = "dashCam16GB";
    private static final String DASHCAM32GB = "dashCam32GB"; private static final String CHECKCUSTOMXML = "checkCustomXML";
    private static final String CUSTOMXMLPATH = "customXMLPath";

    /**
     * Each checkbox's checked state is what saveData stores, so a handler that rejects a click
     * must uncheck its box, or the rejected choice would be persisted.
     */
    private CheckBox checkStop, checkYield, checkSoundOnOff, checkStreamBox, checkServiceBox, checkBtnSoundBox, checkShakeServiceBox, checkChargeServiceBox;
    private RadioButton voiceSound, dashCam2GBRad, dashCam4GBRad, dashCam8GBRad, dashCam16GBRad, dashCam32GBRad, beepSound, highShakeRAD, mediumShakeRAD, lowShakeRAD, extraHighShakeRAD, lowVidQRAD, medVidQRAD, highVidQRAD;
    private Button btnToFront, btnToLogin,btnSync,detectCamera, dashCamera;
    private RadioGroup radioGroup, vidQRadioGroup, shakeRadioGroup;
    /**
     * These are boxed Booleans, so each stays null until loadData or checkServiceRunFlags assigns
     * it. setRadios, setShakeRadios, updateViews and the open methods unbox them, which means
     * loadData must run first.
     */
    private Boolean checkStopOnOff,checkYieldOnOff,checkSoundBox,checkStream,checkService,checkLocService,
            radioVoice,radioBeep,checkAlertService,checkChargeService,checkBtnSound, checkCustomXML;
    private Boolean dashCam2GB,dashCam16GB,dashCam32GB,dashCam4GB,dashCam8GB, checkShakeService;
    /**
     * Free megabytes for the quota check, computed once in onCreate by getFreeSpace and not
     * refreshed while the screen stays open.
     */
    private long availableMB;
    private TextView infoView, policyView, tvCustomShape;
    private CheckBox checkAlertServiceBox, checkLocServiceBox, checkCustomShape;
    /**
     * appRunFlag is true between onResume and onPause, and false after onPause; saveAppStatusData
     * stores it under the key "appRunFlag".
     */
    private MediaPlayer stopSound = new MediaPlayer(); private Boolean appRunFlag = true;
    /**
     * userName comes from the "logName" preference. Every login-gated handler treats a length of
     * one or less as not logged in, and the name is also sent to the server and placed in download
     * URLs. customPath holds only the picked file's name, not its directory.
     */
    private String customPath = ""; private String userName = ""; private String xmlServerURL = "http://appserver.example/mobile/xmlSync.php";
    /**
     * Click-sound players. Each is created in onCreate and recreated in onResume, because the open
     * methods release a player once its sound finishes.
     */
    private MediaPlayer homePlayer = new MediaPlayer(); private MediaPlayer detectPlayer = new MediaPlayer();
    private MediaPlayer dashPlayer = new MediaPlayer(); private MediaPlayer loginPlayer = new MediaPlayer();
    /**
     * Shake threshold that saveData stores. It starts at 4, is replaced by loadData (default 3),
     * and shakeSensitivCheck maps the checked radio to 0.5, 1, 4 or 8.
     */
    private float shakeSensitivNr = 4f; private Boolean extraHighShake, highShake, mediumShake, lowShake;
    /**
     * mCustomXMLFolder is set by createCustomXMLFolder before any sync can run. vidQStr stays
     * empty until setVideoQ finds a checked quality radio.
     */
    private File mCustomXMLFolder; private Boolean lowVid, medVid, highVid; private String vidQStr ="";
    /**
     * Created lazily by getServerXMLFiles; xmlDownloader adds to it without a null check, so it
     * depends on that creation having happened first.
     */
    private RequestQueue xmlRequestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The permission request is asynchronous, so the folder creation and free-space scan below
        // run before the user has answered.
        checkPermission();
        createCustomXMLFolder();

        // Measured once here, and already includes the size of the existing video folder; see
        // getFreeSpace.
        availableMB = getFreeSpace();
        // A snapshot of the storage state. The storage-gated handlers compare against this value,
        // so a card mounted or removed later is not seen until the activity is created again.
        final String state = Environment.getExternalStorageState();

        // These replace the players made by the field initializers; onResume releases and
        // recreates them once more.
        detectPlayer = MediaPlayer.create(this, R.raw.detectcam);
        dashPlayer = MediaPlayer.create(this, R.raw.dashcam);
        homePlayer = MediaPlayer.create(this, R.raw.home);
        loginPlayer = MediaPlayer.create(this, R.raw.login);

        extraHighShakeRAD = findViewById(R.id.extraHighShake);  highShakeRAD = findViewById(R.id.highShake);
        mediumShakeRAD= findViewById(R.id.mediumShake); lowShakeRAD = findViewById(R.id.lowShake);
        lowVidQRAD = findViewById(R.id.lowQuality); medVidQRAD = findViewById(R.id.medQuality); highVidQRAD= findViewById(R.id.highQuality);
        voiceSound = findViewById(R.id.voiceSound); beepSound = findViewById(R.id.beepSound); dashCam2GBRad = findViewById(R.id.dashCam2GB);
        dashCam4GBRad = findViewById(R.id.dashCam4GB); dashCam8GBRad = findViewById(R.id.dashCam8GB); dashCam16GBRad = findViewById(R.id.dashCam16GB);
        dashCam32GBRad= findViewById(R.id.dashCam32GB); checkStop = findViewById(R.id.checkStop); checkYield = findViewById(R.id.checkYield);
        checkStreamBox = findViewById(R.id.checkStreamOnOff); checkBtnSoundBox = findViewById(R.id.generalBtnSound);
        // A checked box sets checkBtnSound to true, and the open methods read true as "play no
        // click sound", so this box silences the navigation sounds.
        checkBtnSoundBox.setOnClickListener(new View.OnClickListener() {//General button sound settings
            @Override
            public void onClick(View v) {
                if(checkBtnSoundBox.isChecked()){
                    checkBtnSound = true;
                }else{
                    checkBtnSound = false;
                }
            }
        });
        // Gates the camera service on mounted storage first and login second; only when both pass
        // does the box start or stop the service.
        checkServiceBox = findViewById(R.id.camServiceBox); checkServiceBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //EXTERNAL STORAGE SETUP
                if(Environment.MEDIA_MOUNTED.equals(state)) {//external storage accessible
                    if (userName.length()>1) {
                        if (checkServiceBox.isChecked()) {
                            // Starting the camera service also switches streaming on in the
                            // widget, so the next saveData stores streaming as enabled without a
                            // visit to the dash-cam screen.
                            if (!checkStream) {//to stream without going back to dashcam click, turn streaming ON (checked - true)
                                checkStream=true; checkStreamBox.setChecked(checkStream);
                            }
                            startCamService(v);
                        } else {
                            stopCamService(v);
                        }
                    } else {
                        // Reverts the tick, so the box never shows a service that was not started.
                        checkServiceBox.setChecked(false);
                        Toast.makeText(getApplicationContext(), "First, login!", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(getApplicationContext(), "Your device doesn't have internal storage! Try to install SD Card for DashCam and Streaming", Toast.LENGTH_LONG).show();
                }
            }
        });
        checkLocServiceBox = findViewById(R.id.locServiceBox); checkLocServiceBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userName.length()>1) {
                    if (checkLocServiceBox.isChecked()) {
                        startLocService(v);
                    } else {
                        stopLocService(v);
                    }
                } else {
                    checkLocServiceBox.setChecked(false);
                    Toast.makeText(getApplicationContext(), "First login.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        checkShakeServiceBox = findViewById(R.id.shakeServiceBox); checkShakeServiceBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(userName.length()>1){
                    SensorManager sensorManager = (SensorManager)getApplicationContext().getSystemService(SENSOR_SERVICE);
                    // A device without an accelerometer gets no shake service; the box is unticked
                    // and the checkShakeService field keeps its old value.
                    if(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null){//"ACCELEROMETER" confirmation
                        if(checkShakeServiceBox.isChecked()){
                            checkShakeService = true;
                            startShakeService(v);
                        }else{
                            checkShakeService = false;
                            stopShakeService(v);
                        }
                    }else{
                        Toast.makeText(getApplicationContext(), "Phone doesn't have an accelerometer",Toast.LENGTH_SHORT).show();
                        checkShakeServiceBox.setChecked(false);
                    }
                }else{
                    checkShakeServiceBox.setChecked(false);
                    Toast.makeText(getApplicationContext(), "First login.",Toast.LENGTH_SHORT).show();
                }
                // Runs after every click, including rejected ones. The radios follow the
                // checkShakeService field, which only the accelerometer branch changes.
                setShakeRadios();
            }
        });
        checkAlertServiceBox = findViewById(R.id.alertServiceBox); checkAlertServiceBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(userName.length()>1){
                    if(checkAlertServiceBox.isChecked()){
                        // Persists the widget state before the alert service starts or stops. The
                        // other service boxes are saved only later, by onPause or a radio
                        // listener.
                        saveData();
                        startAlertService(v);
                    }else{
                        saveData();
                        stopAlertService(v);
                    }
                }else{
                    checkAlertServiceBox.setChecked(false);
                    Toast.makeText(getApplicationContext(), "First login.",Toast.LENGTH_SHORT).show();
                }
            }
        });
        checkChargeServiceBox = findViewById(R.id.chargingServiceBox); checkChargeServiceBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The charging service is gated on storage only, with no login check, unlike the
                // other service boxes.
                if(Environment.MEDIA_MOUNTED.equals(state)) {
                    if(checkChargeServiceBox.isChecked()){
                        startChargingService(v);
                    }else{
                        stopChargingService(v);
                    }
                }else{
                    Toast.makeText(getApplicationContext(), "Your device doesn't have internal storage! Try to install SD Card for DashCam and Streaming", Toast.LENGTH_LONG).show();
                }
            }
        });
        btnToFront = findViewById(R.id.btnToMain); btnToFront.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFrontActivity();
            }
        });
        btnToLogin = findViewById(R.id.btnToLogin);
        btnToLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLoginActivity();
            }
        });
        detectCamera = findViewById(R.id.btnToDetectCam); detectCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetectCamActivity();
            }
        });
        dashCamera = findViewById(R.id.btnToDashCam); dashCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dash-cam screen opens only when the storage state captured in onCreate was
                // mounted.
                if(Environment.MEDIA_MOUNTED.equals(state)) {//device has sdcard
                    openDashCamActivity();
                }else{
                    Toast.makeText(getApplicationContext(), "Try to install SD Card for DashCam and Streaming", Toast.LENGTH_SHORT).show();
                }
            }
        });
        checkSoundOnOff = findViewById(R.id.checkSoundOnOff); checkSoundOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkSoundOnOff.isChecked()){
                    checkSoundBox = true;
                }else{
                    checkSoundBox = false;
                }
                // The voice and beep radios are enabled or disabled to match the new sound flag.
                setRadios();
            }
        });
        tvCustomShape = findViewById(R.id.tvCustomShape);
        checkCustomShape = findViewById(R.id.checkCustomShape); checkCustomShape.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tick opens the picker, and the chosen name arrives later in onActivityResult.
                // If the picker is cancelled, the box stays ticked and customPath keeps its
                // previous value.
                if(checkCustomShape.isChecked()){
                    filePicker();
                }else {
                    // Unticking clears the stored name, so the next saveData writes an empty path.
                    customPath = "";
                    tvCustomShape.setText(customPath);//reset text
                }
            }
        });
        btnSync = findViewById(R.id.btnSync); btnSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sync needs a login because the user name is both the request parameter and part
                // of every download URL.
                if(userName.length()>1){
                    getServerXMLFiles();
                }else{
                    Toast.makeText(getApplicationContext(), "First login", Toast.LENGTH_SHORT).show();
                }
            }
        });
        shakeRadioGroup = findViewById(R.id.shakeRadioGroup); shakeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any sensitivity change is saved at once; saveData also recomputes
                // shakeSensitivNr from the radios.
                saveData();
            }
        });
        radioGroup = findViewById(R.id.radioGroup); radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {//radio button list
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Whichever quota radio is checked is compared with availableMB, using thresholds
                // in thousands of MB. For example, availableMB = 3500 with 4GB picked fails 3500 <
                // 4000, so the toast shows 3500/1024 = 3 GB and the radio is unticked. An unticked
                // radio leaves no quota selected in the group.
                if (dashCam2GBRad.isChecked()){//2gb radio
                    if((availableMB<2000)){
                        Toast.makeText(getApplicationContext(), "Not enough space. "+availableMB/1024+" GB available", Toast.LENGTH_SHORT).show();
                        dashCam2GBRad.setChecked(false);
                    }
                }else if(dashCam4GBRad.isChecked()){//4gb radio
                    if(availableMB<4000){
                        Toast.makeText(getApplicationContext(), "Not enough space. "+availableMB/1024+" GB available", Toast.LENGTH_SHORT).show();
                        dashCam4GBRad.setChecked(false);
                    }
                }else if(dashCam8GBRad.isChecked()) {//8gb radio
                    if (availableMB < 8000) {
                        Toast.makeText(getApplicationContext(), "Not enough space. " + availableMB / 1024 + " GB available", Toast.LENGTH_SHORT).show();
                        dashCam8GBRad.setChecked(false);
                    }
                }else if(dashCam16GBRad.isChecked()) {//16gb radio
                    if (availableMB < 16000) {
                        Toast.makeText(getApplicationContext(), "Not enough space. " + availableMB / 1024 + " GB available", Toast.LENGTH_SHORT).show();
                        dashCam16GBRad.setChecked(false);
                    }
                }else if(dashCam32GBRad.isChecked()) {//32gb radio
                    if (availableMB < 32000) {
                        Toast.makeText(getApplicationContext(), "Not enough space. " + availableMB / 1024 + " GB available", Toast.LENGTH_SHORT).show();
                        dashCam32GBRad.setChecked(false);
                    }
                }
            }
        });
        vidQRadioGroup = findViewById(R.id.radioVidQuality); vidQRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {//radio button list
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // setVideoQ must run first so that saveData writes the new quality string and not
                // the previous one.
                setVideoQ();
                saveData();
            }
        });
        infoView = findViewById(R.id.textViewInfo); infoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoLink();
            }
        });
        policyView = findViewById(R.id.textViewPolicy); policyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPolicyActivity();
            }
        });
        // loadData fills the fields, checkServiceRunFlags corrects the service flags, setRadios
        // and setShakeRadios use those fields to enable radios, and updateViews then shows
        // everything. Changing this order would show stale or null values.
        loadData();
        checkServiceRunFlags();
        setRadios();
        setShakeRadios();
        updateViews();
        // Records the screen as running, which onPause later flips to false.
        saveAppStatusData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag is cleared before saving, so the stored status reads false while the screen is
        // paused.
        appRunFlag = false;
        saveData();
        saveAppStatusData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        appRunFlag = true;
        saveAppStatusData();
        // Any player whose sound finished was already released by its completion listener. Every
        // onResume therefore swaps all four players for fresh ones, so the next navigation click
        // has a usable player.
        loginPlayer.release(); detectPlayer.release(); dashPlayer.release(); homePlayer.release();
        loginPlayer = MediaPlayer.create(this, R.raw.login);
        detectPlayer = MediaPlayer.create(this,R.raw.detectcam);
        dashPlayer = MediaPlayer.create(this,R.raw.dashcam);
        homePlayer = MediaPlayer.create(this,R.raw.home);
    }

    public void infoLink(){
        Uri uri = Uri.parse("http://appserver.example/app-settings.html");
        // A selector intent for the main entry of a browser app, with the page set as data, so a
        // browser handles the address.
        Intent goToSite = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN,Intent.CATEGORY_APP_BROWSER);
        goToSite.setData(uri);
        startActivity(goToSite);
    }
    public void openDetectCamActivity(){
        // The sound plays only when the button-sound box is unticked. The next screen starts
        // straight away without waiting for the sound, and the listener releases the player when
        // playback ends.
        if(!checkBtnSound){
            detectPlayer.start();
            //MediaPlayer release to release resources
            detectPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                }
            });
        }
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }
    public void openDashCamActivity(){
        if(!checkBtnSound){
            dashPlayer.start();
            //MediaPlayer release to release resources
            dashPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                }
            });
        }
        Intent intent = new Intent(this, dashCamActivity.class);
        startActivity(intent);
    }
    /**
     * Same pattern as openDetectCamActivity: an optional click sound, release on completion, then
     * navigation.
     */
    public void openFrontActivity(){
        if(!checkBtnSound){
            homePlayer.start();
            //MediaPlayer release to release resources
            homePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                }
            });
        }
        Intent intent = new Intent(this, frontActivity.class);
        startActivity(intent);
    }
    /**
     * Same pattern as openDetectCamActivity, using the login sound before opening the login
     * screen.
     */
    public void openLoginActivity(){
        if(!checkBtnSound){
            loginPlayer.start();
            loginPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer md) {
                    md.release();
                }
            });
        }
        Intent intent = new Intent(this, loginActivity.class);
        startActivity(intent);
    }
    public void openPolicyActivity(){
        Intent intent = new Intent(this, policyActivity.class);
        startActivity(intent);
    }
    /**
     * Sound-type radios are usable only while the sound checkbox flag is true. The flag is
     * compared as a boxed Boolean, so loadData must have set it.
     */
    public void setRadios(){
        if (checkSoundBox==false){
            voiceSound.setEnabled(false); beepSound.setEnabled(false);
        }else{
            voiceSound.setEnabled(true); beepSound.setEnabled(true);
        }
    }
    /**
     * Reads every value from the widgets, not from the Boolean fields; the only exceptions are
     * customPath, shakeSensitivNr and vidQStr, which come from fields.
     */
    public void saveData() {//save on/off   state
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(CHECKSTOP, checkStop.isChecked()); editor.putBoolean(CHECKYIELD, checkYield.isChecked());
        editor.putBoolean(CHECKSOUND, checkSoundOnOff.isChecked()); editor.putBoolean(VOICESOUND, voiceSound.isChecked());
        editor.putBoolean(BEEPSOUND, beepSound.isChecked()); editor.putBoolean(DASHCAM2GB, dashCam2GBRad.isChecked());
        editor.putBoolean(DASHCAM4GB, dashCam4GBRad.isChecked()); editor.putBoolean(DASHCAM8GB, dashCam8GBRad.isChecked());
        editor.putBoolean(DASHCAM16GB, dashCam16GBRad.isChecked()); editor.putBoolean(DASHCAM32GB, dashCam32GBRad.isChecked());
        editor.putBoolean(CHECKSTREAM, checkStreamBox.isChecked()); editor.putBoolean(CHECKSERVICE, checkServiceBox.isChecked());
        editor.putBoolean(CHECKSHAKESERVICE, checkShakeServiceBox.isChecked());
        editor.putBoolean(CHECKALERTSERVICE, checkAlertServiceBox.isChecked());
        editor.putBoolean(CHECKCHARGESERVICE, checkChargeServiceBox.isChecked());
        editor.putBoolean(CHECKBTNSOUND, checkBtnSoundBox.isChecked());
        editor.putBoolean(CHECKLOCSERVICE, checkLocServiceBox.isChecked());
        editor.putBoolean(CHECKCUSTOMXML, checkCustomShape.isChecked());
        editor.putString(CUSTOMXMLPATH, customPath);
        editor.putBoolean(EXTRAHIGHSHAKE, extraHighShakeRAD.isChecked());
        editor.putBoolean(HIGHSHAKE, highShakeRAD.isChecked());
        editor.putBoolean(MEDIUMSHAKE, mediumShakeRAD.isChecked());
        editor.putBoolean(LOWSHAKE, lowShakeRAD.isChecked());
        editor.putBoolean(LOWVIDQ, lowVidQRAD.isChecked());
        editor.putBoolean(MEDVIDQ, medVidQRAD.isChecked());
        editor.putBoolean(HIGHVIDQ, highVidQRAD.isChecked());

        // Must run before putFloat so that the stored threshold matches the shake radio checked
        // now.
        shakeSensitivCheck();
        // vidQStr is whatever setVideoQ last produced; saveData itself never recomputes it.
        editor.putFloat(SHAKESENSITIV, shakeSensitivNr); editor.putString(VIDQ, vidQStr);//save video quality
        // commit writes synchronously on the calling thread, so the values are on disk when
        // saveData returns.
        editor.commit();
    }
    /**
     * Fills the fields only; widgets are not touched until updateViews. A missing key gives false,
     * an empty string, or 3 for sensitivity.
     */
    public void loadData() {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);

        checkStopOnOff = sharedPreferences.getBoolean(CHECKSTOP, false);
        checkYieldOnOff = sharedPreferences.getBoolean(CHECKYIELD, false);
        checkSoundBox = sharedPreferences.getBoolean(CHECKSOUND, false);
        radioVoice = sharedPreferences.getBoolean(VOICESOUND, false);
        radioBeep = sharedPreferences.getBoolean(BEEPSOUND, false);
        dashCam2GB = sharedPreferences.getBoolean(DASHCAM2GB, false);
        dashCam4GB = sharedPreferences.getBoolean(DASHCAM4GB, false);
        dashCam8GB = sharedPreferences.getBoolean(DASHCAM8GB, false);
        dashCam16GB = sharedPreferences.getBoolean(DASHCAM16GB, false);
        dashCam32GB = sharedPreferences.getBoolean(DASHCAM32GB, false);
        checkStream = sharedPreferences.getBoolean(CHECKSTREAM, false);
        checkService = sharedPreferences.getBoolean(CHECKSERVICE, false);
        checkLocService = sharedPreferences.getBoolean(CHECKLOCSERVICE, false);
        checkShakeService = sharedPreferences.getBoolean(CHECKSHAKESERVICE, false);
        checkAlertService = sharedPreferences.getBoolean(CHECKALERTSERVICE, false);
        checkChargeService = sharedPreferences.getBoolean(CHECKCHARGESERVICE, false);
        checkBtnSound = sharedPreferences.getBoolean(CHECKBTNSOUND, false);
        checkCustomXML = sharedPreferences.getBoolean(CHECKCUSTOMXML, false);
        // The login name is read from a key this screen never writes.
        userName = sharedPreferences.getString("logName", "");
        customPath = sharedPreferences.getString(CUSTOMXMLPATH, "");
        extraHighShake = sharedPreferences.getBoolean(EXTRAHIGHSHAKE, false);
        highShake = sharedPreferences.getBoolean(HIGHSHAKE, false);
        mediumShake = sharedPreferences.getBoolean(MEDIUMSHAKE, false);
        lowShake = sharedPreferences.getBoolean(LOWSHAKE, false);
        // If no sensitivity was ever saved, 3 is used here instead of the field's initial 4.
        shakeSensitivNr = sharedPreferences.getFloat(SHAKESENSITIV, 3f);
        lowVid = sharedPreferences.getBoolean(LOWVIDQ, false);
        medVid = sharedPreferences.getBoolean(MEDVIDQ, false);
        highVid = sharedPreferences.getBoolean(HIGHVIDQ, false);
    }
    /**
     * Pushes the loaded fields into the widgets. Ticking a radio inside a group fires that group's
     * listener, so a stored quota larger than availableMB is unticked again. Ticking a shake or
     * quality radio can also call saveData while later widgets are still being set.
     */
    public void updateViews(){
        checkStop.setChecked(checkStopOnOff); checkYield.setChecked(checkYieldOnOff); checkSoundOnOff.setChecked(checkSoundBox);
        voiceSound.setChecked(radioVoice); beepSound.setChecked(radioBeep); dashCam2GBRad.setChecked(dashCam2GB);
        dashCam4GBRad.setChecked(dashCam4GB); dashCam8GBRad.setChecked(dashCam8GB); dashCam16GBRad.setChecked(dashCam16GB);
        dashCam32GBRad.setChecked(dashCam32GB); checkStreamBox.setChecked(checkStream);
        checkServiceBox.setChecked(checkService); checkLocServiceBox.setChecked(checkLocService); checkShakeServiceBox.setChecked(checkShakeService);
        checkAlertServiceBox.setChecked(checkAlertService); checkChargeServiceBox.setChecked(checkChargeService); checkBtnSoundBox.setChecked(checkBtnSound);
        checkCustomShape.setChecked(checkCustomXML); tvCustomShape.setText(customPath);
        extraHighShakeRAD.setChecked(extraHighShake); highShakeRAD.setChecked(highShake); mediumShakeRAD.setChecked(mediumShake);
        lowShakeRAD.setChecked(lowShake); lowVidQRAD.setChecked(lowVid); medVidQRAD.setChecked(medVid); highVidQRAD.setChecked(highVid);
    }
    /**
     * Starts the camera service in the foreground with a notification text extra, then asks for
     * the overlay permission it needs for streaming on newer systems.
     */
    public void startCamService(View v) {
        Intent camServiceIntent = new Intent(getApplicationContext(), camService.class);
        camServiceIntent.putExtra("inputExtra", "Image streaming possible through example website");
        ContextCompat.startForegroundService(getApplicationContext(), camServiceIntent);

        activateDrawOver();
    }
    /**
     * stopService on an intent for the service class stops the running instance; if none is
     * running, nothing happens.
     */
    public void stopCamService(View v) {
        Intent camServiceIntent = new Intent(getApplicationContext(), camService.class);
        stopService(camServiceIntent);
    }
    /**
     * Location counterpart of startCamService, without the overlay step.
     */
    public void startLocService(View v) {
        Intent locServiceIntent = new Intent(getBaseContext(), locService.class);
        locServiceIntent.putExtra("inputLocation", "Location data is sent to your server account");
        ContextCompat.startForegroundService(getBaseContext(), locServiceIntent);
    }
    public void stopLocService(View v) {
        Intent locServiceIntent = new Intent(getBaseContext(), locService.class);
        stopService(locServiceIntent);
    }
    /**
     * Shake counterpart; the threshold is not passed in the intent, only stored in preferences by
     * saveData.
     */
    public void startShakeService(View v) {
        Intent shakeServiceIntent = new Intent(getBaseContext(), shakeService.class);
        shakeServiceIntent.putExtra("shakeEvent", "Detect shake events");
        ContextCompat.startForegroundService(getBaseContext(), shakeServiceIntent);
    }
    public void stopShakeService(View v) {
        Intent shakeServiceIntent = new Intent(getBaseContext(), shakeService.class);
        stopService(shakeServiceIntent);
    }
    /**
     * Alert counterpart of the start methods, sending its own notification text extra.
     */
    public void startAlertService(View v) {
        Intent alertServiceIntent = new Intent(getBaseContext(), alertsService.class);
        alertServiceIntent.putExtra("alertEvent", "New event alert");
        ContextCompat.startForegroundService(getBaseContext(), alertServiceIntent);
    }
    public void stopAlertService(View v) {
        Intent alertServiceIntent = new Intent(getBaseContext(), alertsService.class);
        stopService(alertServiceIntent);
    }
    /**
     * Charging counterpart, started in the foreground like the others.
     */
    public void startChargingService(View v) {
        Intent chargingServiceIntent = new Intent(getBaseContext(), powerService.class);
        chargingServiceIntent.putExtra("chargingService", "Start/stop recording at charging on/off");
        ContextCompat.startForegroundService(getBaseContext(), chargingServiceIntent);
    }
    public void stopChargingService(View v) {
        Intent chargingServiceIntent = new Intent(getBaseContext(), powerService.class);
        stopService(chargingServiceIntent);
    }
    /**
     * Writes only the run flag; it uses its own editor so the other settings are not rewritten.
     */
    public void saveAppStatusData() {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE); // app status save
        SharedPreferences.Editor editorAR = sharedPreferences.edit();
        editorAR.putBoolean("appRunFlag", appRunFlag);
        editorAR.commit();
    }
    /**
     * Request code 1000 is what onActivityResult matches to recognise the picker's answer; hidden
     * files are listed too.
     */
    public void filePicker(){//initiates library action
        new MaterialFilePicker()
                .withActivity(this)
                .withRequestCode(1000)
                .withHiddenFiles(true)
                .start();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, such as the overlay settings request with code 0, fall through
        // unhandled.
        if(requestCode == 1000 && resultCode == RESULT_OK){
            String filePath = data.getStringExtra("result_file_path");
            // Only the part after the last slash is kept. For example, /a/b/shape.xml becomes
            // shape.xml.
            customPath = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
            tvCustomShape.setText(customPath);
        }
    }
    /**
     * Runtime permission requests exist only from API 23, so older systems skip this step. The
     * answer is not acted on, because onRequestPermissionsResult only forwards it to the
     * superclass.
     */
    public void checkPermission(){
        // Checking Permission to read/write external storage state
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1001);
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    /**
     * Builds the sync target folder DCIM/GuardCam/DetectFiles. The result of mkdirs is ignored, so
     * a folder that could not be made shows up later as a null list in getPhoneXMLFiles.
     */
    private void createCustomXMLFolder(){
        File externalStorageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        mCustomXMLFolder = new File(externalStorageDirectory, "GuardCam/DetectFiles");
        if (!mCustomXMLFolder.exists()){
            mCustomXMLFolder.mkdirs();
        }
    }
    /**
     * Fetches one file by name from the user's server folder and writes its bytes into
     * mCustomXMLFolder. The params argument is null, so the GET carries no form body.
     */
    public void xmlDownloader(final String xmlFileName){
        String url =  "http://appserver.example/shapeDetect/"+ userName +"/myCustomXML/" + xmlFileName;
        InputStreamVolleyRequest request = new InputStreamVolleyRequest(Request.Method.GET, url,
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {
                        // A null body is skipped without any toast.
                        if (response!=null) {
                            try {
                                String path = mCustomXMLFolder+"/"+xmlFileName;
                                File target = new File(path);
                                // Resolves the target and refuses to write outside the folder. For
                                // example, a name of ../x.xml resolves to DCIM/GuardCam/x.xml,
                                // fails the check, throws, and ends in the error toast below.
                                if (!isInsideFolder(mCustomXMLFolder, target)) {
                                    throw new IOException("File name outside of folder: " + xmlFileName);
                                }
                                // An existing file with the same name is overwritten. The finally
                                // block closes the stream even when the write throws.
                                FileOutputStream file = new FileOutputStream(target);
                                try {
                                    file.write(response);
                                } finally {
                                    file.close();
                                }
                                // One toast per downloaded file, so a sync of several files shows
                                // several toasts.
                                Toast.makeText(getApplicationContext(), xmlFileName+" downloaded", Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "Unable to sync. Server communication error.", Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), "Unable to sync. Server communication error.", Toast.LENGTH_LONG).show();
            }
        }, null);
        xmlRequestQueue.add(request);//made by getServerXMLFiles, whose reply calls this
    }
    /**
     * Canonical paths resolve dot segments and links before comparing. A separator is appended so
     * that a sibling folder such as DetectFilesOld does not count as inside DetectFiles.
     */
    private boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }
    /**
     * Returns the plain names of every entry in the folder, subfolders included. A missing or null
     * folder gives null, and an empty folder gives an empty list; getServerXMLFiles handles both.
     */
    public List<String> getPhoneXMLFiles(File directory){
        // check if path is a valid directory
        if(directory!=null&&directory.exists()){
            File[] filesArray = directory.listFiles();// list all files and directories in the path
            List<String> tempFileList = new ArrayList<>();
            if(filesArray.length>=1) {
                String path; String lastString;
                for (File file : filesArray) {//add all file names to list
                    try{
                        path = file.getCanonicalPath();
                        // The text after the last slash of the canonical path is the entry name.
                        // An entry whose path cannot be resolved is left out of the list.
                        int i = 1 + path.lastIndexOf("/");
                        lastString = path.substring(i, path.length());
                        tempFileList.add(lastString);
                    } catch (IOException e){
                        e.printStackTrace();
                    }
                }
            }
            return tempFileList;
        }else {
            return null;
        }
    }
    /**
     * Posts the user name and expects a comma-separated list of file names back. Names are not
     * trimmed, so they must be separated by commas alone; the compare is exact and case-sensitive.
     */
    public void getServerXMLFiles(){//asks the server for its XML file list and downloads the missing ones
        StringRequest stringRequest = new StringRequest(Request.Method.POST, xmlServerURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Every name not found locally gets its own download request, queued
                        // without waiting for the previous ones.
                        String[] serverAllFiles = response.split(",");
                        boolean alreadyExists;
                        boolean anyDownloads = false;
                        List<String> phoneXMLFiles = getPhoneXMLFiles(mCustomXMLFolder);
                        for (int i = 0; i < serverAllFiles.length; i++){//outer loop browsing each server file
                            alreadyExists = false;
                            // A null list means the folder could not be listed, so every server
                            // name counts as missing.
                            for(int j = 0; phoneXMLFiles != null && j < phoneXMLFiles.size(); j++){//null: no folder, nothing on the phone
                                if(serverAllFiles[i].equals(phoneXMLFiles.get(j))){
                                    alreadyExists = true;
                                }
                            }
                            if(!alreadyExists){//file is not found on local drive, download it.
                                xmlDownloader(serverAllFiles[i]);
                                anyDownloads = true;
                            }
                        }
                        // The toast appears only when nothing was queued; downloads report their
                        // own results.
                        if (!anyDownloads){
                            Toast.makeText(getApplicationContext(), "Already synced, no files downloaded.", Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getApplicationContext(), "Unable to sync. Server communication error.", Toast.LENGTH_LONG).show();
                    }
                }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Sent as a form field of the POST body, the only parameter the list request
                // carries.
                Map<String,String> params = new HashMap<>();
                params.put("userName", userName);
                return params;
            }
        };
        // A single queue is built on first sync and reused. xmlDownloader is only called from this
        // request's reply, which runs after the queue exists.
        if (xmlRequestQueue == null) {//one queue for the list and the downloads
            xmlRequestQueue = Volley.newRequestQueue(settingsActivity.this, new HurlStack());
        }
        xmlRequestQueue.add(stringRequest);
    }
    /**
     * A Volley request that delivers the raw response body as a byte array, so binary or text
     * files are saved unchanged.
     */
    class InputStreamVolleyRequest extends Request<byte[]> {
        private final Response.Listener<byte[]> mListener;
        private Map<String, String> mParams;
        public Map<String, String> responseHeaders;
        public InputStreamVolleyRequest(int method, String mUrl, Response.Listener<byte[]> listener,
                                        Response.ErrorListener errorListener, HashMap<String, String> params) {
            super(method, mUrl, errorListener);
            // Caching is disabled so that every sync fetches the file from the server.
            setShouldCache(false);
            mListener = listener;
            mParams = params;
        }

        @Override
        protected Map<String, String> getParams() throws com.android.volley.AuthFailureError {
            // Returns the map given to the constructor, which may be null; xmlDownloader always
            // passes null.
            return mParams;
        }
        @Override
        protected void deliverResponse(byte[] response) {
            mListener.onResponse(response);
        }

        @Override
        protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
            // Response headers are kept on a public field, while the body goes to the listener on
            // the main thread through deliverResponse.
            responseHeaders = response.headers;
            return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
        }
    }
    /**
     * Checks the radios from most to least sensitive, and the first checked one wins; for example,
     * medium alone gives 4.0. When none is checked, the previous number is kept.
     */
    public void shakeSensitivCheck(){//get RadioButton status
        extraHighShake = extraHighShakeRAD.isChecked();
        highShake = highShakeRAD.isChecked();
        mediumShake = mediumShakeRAD.isChecked();
        lowShake = lowShakeRAD.isChecked();
        if (extraHighShake){
            shakeSensitivNr = 0.5f;
        }else if(highShake){
            shakeSensitivNr = 1.0f;
        }else if(mediumShake){
            shakeSensitivNr = 4.0f;
        }else if(lowShake){
            shakeSensitivNr = 8.0f;
        }
    }
    /**
     * Maps the checked quality radio to "low", "med" or "high", checked in that order. When none
     * is checked, vidQStr keeps its last value, which is empty on a fresh screen.
     */
    public void setVideoQ(){//get lowvidQ, midvidQ, highvidQ nr from RadioButton status
        lowVid = lowVidQRAD.isChecked();
        medVid = medVidQRAD.isChecked();
        highVid = highVidQRAD.isChecked();
        if (lowVid){
            vidQStr = "low";
        }else if(medVid){
            vidQStr = "med";
        }else if(highVid){
            vidQStr = "high";
        }
    }
    /**
     * Enables the four sensitivity radios only while the checkShakeService field is true. The
     * field is unboxed, so it must have been loaded first.
     */
    public void setShakeRadios(){//on/off radio shake buttons
        if(checkShakeService){
            extraHighShakeRAD.setEnabled(true); highShakeRAD.setEnabled(true); mediumShakeRAD.setEnabled(true); lowShakeRAD.setEnabled(true);
        }else{
            extraHighShakeRAD.setEnabled(false); highShakeRAD.setEnabled(false); mediumShakeRAD.setEnabled(false); lowShakeRAD.setEnabled(false);
        }
    }
    /**
     * Asks each service class whether it is running, and writes those answers both to the fields
     * and to preferences. A service that stopped on its own is therefore shown unticked on the
     * next open.
     */
    public void checkServiceRunFlags(){//service checkbox flags follow the services that are actually running
        if(camService.isRunning()){ checkService = true; }else{ checkService = false; }
        if(locService.isRunning()){ checkLocService = true; }else{ checkLocService = false; }
        if(shakeService.isRunning()){ checkShakeService = true; }else{ checkShakeService = false; }
        if(alertsService.isRunning()){ checkAlertService = true; }else{ checkAlertService = false; }
        if(powerService.isRunning()){ checkChargeService = true; }else{ checkChargeService = false; }
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE); // save data
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(CHECKSERVICE, checkService); editor.putBoolean(CHECKSHAKESERVICE, checkShakeService);
        editor.putBoolean(CHECKALERTSERVICE, checkAlertService); editor.putBoolean(CHECKLOCSERVICE, checkLocService);
        editor.putBoolean(CHECKCHARGESERVICE, checkChargeService);
        editor.commit();
    }
    /**
     * Converts free blocks to megabytes, adds the megabytes already used by recorded videos, and
     * subtracts 500. For example, 4096-byte blocks × 1,000,000 free blocks / 1,048,576 gives 3906;
     * with 1200 MB of videos, the result is 3906 + 1200 − 500 = 4606.
     */
    public Long getFreeSpace(){
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        Long ioFolderSize = videoFolderSize();
        Long blockSize, availableBlocks;
        // The long-returning getters exist only from API 18, so older systems use the int
        // versions, cast to long.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {// To support lower versions
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        } else {
            blockSize = (long) stat.getBlockSize();
            availableBlocks = (long) stat.getAvailableBlocks();
        }
        // Integer division truncates to whole megabytes.
        long availableSpaceMain = ((blockSize * availableBlocks) / (long) Math.pow(1024, 2));
        return (availableSpaceMain + ioFolderSize-500);
    }
    /**
     * Sums the byte lengths of the entries directly inside DCIM/GuardCam/GuardCamVideo, creating
     * the folder if it is missing. A null or empty listing counts as zero, and the total is
     * truncated to whole megabytes.
     */
    private Long videoFolderSize(){
        Long folderSizeMegaByte;
        File externalStorageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File videoFolder = new File(externalStorageDirectory, "GuardCam/GuardCamVideo");
        if (!videoFolder.exists()){ videoFolder.mkdirs(); }

        File[] videoList = videoFolder.listFiles();
        long length = 0;
        if (videoList != null && videoList.length>0) {//null: the folder could not be made
            for (File file : videoList) {
                length += file.length();
            }
        }
        folderSizeMegaByte = ((length)/(long)Math.pow(1024, 2));
        return folderSizeMegaByte;
    }
    /**
     * Only on API 29 and above, and only when the overlay permission is missing: a toast explains
     * the need, and after a 3000 ms delay the system overlay settings page for this package opens.
     * The result of that page is not checked.
     */
    public void activateDrawOver(){//Display over other apps activation. To make streaming receiver work.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {// Api >= 29, need to ask user for allowing
            if (!Settings.canDrawOverlays(this)) {
                Toast.makeText(this.getApplicationContext(), "Activate DISPLAY OVER OTHER APPS for remote streaming access to work", Toast.LENGTH_LONG).show();
                new Handler().postDelayed(new Runnable() {//make some delay
                    @Override
                    public void run() {
                        Intent ieDrawOver = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                        startActivityForResult(ieDrawOver, 0);
                    }
                }, 3000);// DELAY in milliseconds
            }
        }
    }
}
