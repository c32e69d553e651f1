package com.evravio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

/**
 * Camera preview screen that runs one cascade detector per sign type enabled in preferences on
 * every frame. It draws a labelled box around each hit and plays a sound once a type has been
 * counted enough times.
 */
public class MainActivity extends AppCompatActivity implements CameraBridgeViewBase.CvCameraViewListener {


private MediaPlayer voicePlayer  = new MediaPlayer();
    private MediaPlayer beepPlayer  = new MediaPlayer();
    private MediaPlayer settingsPlayer  = new MediaPlayer();
    private MediaPlayer  homePlayer = new MediaPlayer();





    private boolean stop;
    private boolean yield;
    private boolean voiceSound;
    private boolean beepSound;
    private boolean checkSoundBox;

    private int stopCount=0;
    private int yieldCount=0;
    private int customCount=0;


    private int frameSkiper = 0;
    private Boolean customXML=false;
    private String customXMLPath="";

    private static final String TAG = "MainActivity";


    private Button btnToFront;



    private File mVideoFolder;
    private String mVideoFileName;
    private CameraBridgeViewBase OpenCvCameraView;

    private Button btnToSettings;
    private FrameLayout frameLayout;

    private CascadeClassifier cascadeClassifierStop;
    private CascadeClassifier cascadeClassifierYield;
    private CascadeClassifier cascadeClassifierCustom;
    private Mat rgbImage;
    private int absoluteFaceSize;
    private Boolean appRunFlag=true;

    private Boolean btnSound=false;

    static{ System.loadLibrary("opencv_java3"); }

    public MainActivity() {
    }

    /**
     * Copies each enabled cascade XML into the app-private "cascade" directory because
     * CascadeClassifier loads from a file path. If a copy throws IOException, that classifier
     * stays null, and onCameraFrame checks for null before detecting.
     */
    private void initializeOpenCVDependencies() {


        //initialize stop xml
        if (stop){
            try {
                // Copy the resource into a file so OpenCV can load it
                InputStream is = getResources().openRawResource(R.raw.stop_sign);
                File cascadeDir = getDir("cascade", Context.MODE_APPEND);
                File cascadeFile = new File(cascadeDir, "stop_sign.xml");
                FileOutputStream os = new FileOutputStream(cascadeFile);
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = is.read(buffer)) != -1) {
                    os.write(buffer, 0, bytesRead);
                }
                is.close();
                os.close();
                // Load the cascade classifier
                cascadeClassifierStop = new CascadeClassifier(cascadeFile.getAbsolutePath());
            } catch (IOException e) {
            }

        }

        //initialize yield xml
        if (yield){
            try {
                // Copy the resource into a file so OpenCV can load it
                InputStream is = getResources().openRawResource(R.raw.yield_sign);
                File cascadeDir = getDir("cascade", Context.MODE_APPEND);
                File cascadeFile = new File(cascadeDir, "yield_sign.xml");
                FileOutputStream os = new FileOutputStream(cascadeFile);
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = is.read(buffer)) != -1) {
                    os.write(buffer, 0, bytesRead);
                }
                is.close();
                os.close();
                // Load the cascade classifier
                cascadeClassifierYield = new CascadeClassifier(cascadeFile.getAbsolutePath());
            } catch (IOException e) {
            }

        }

        //initialize custom xml
        if (customXML){
            // An empty name skips the custom cascade. Otherwise the file is read from
            // DCIM/GuardCam/DetectFiles/<name> and copied under that same name.
            if (customXMLPath.length() >= 1){
                try {



                    File externalDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                    String fullPathFile = "GuardCam/DetectFiles/" + customXMLPath;
                    File XMLFile = new File(externalDir, fullPathFile);

                    InputStream is = new FileInputStream(XMLFile);



                    File cascadeDir = getDir("cascade", Context.MODE_APPEND);
                    File cascadeFile = new File(cascadeDir, customXMLPath);
                    FileOutputStream os = new FileOutputStream(cascadeFile);
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = is.read(buffer)) != -1) {
                        os.write(buffer, 0, bytesRead);
                    }
                    is.close();
                    os.close();
                    // Load the cascade classifier
                    cascadeClassifierCustom = new CascadeClassifier(cascadeFile.getAbsolutePath());
                } catch (IOException e) {
                    Toast.makeText(getApplicationContext(), "Unable to load the custom shape file " + customXMLPath, Toast.LENGTH_LONG).show();
                }

            }

        }




        // Enabled last, so frames start arriving only after every enabled classifier has been
        // loaded or has failed. It runs even when no detector is enabled.
        OpenCvCameraView.enableView();

    }

    /**
     * Always 90 or 180, set by the orientation listener. Only 90 makes onCameraFrame rotate the
     * frame.
     */
    int rotation;

    OrientationEventListener mOrientationListener;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);



    }





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);



        // Maps sensor degrees to a rotation: 0–45, 136–225 and above 315 give 90; 46–135 and
        // 226–315 give 180. An unknown orientation (-1) falls into the first branch.
        // landscapeOrient gets true only for 46–135.
        mOrientationListener = new OrientationEventListener(
                this, SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int orientation) {

                if (orientation <= 45) {
                    rotation = 90;
                    OpenCvCameraView.landscapeOrient(false);
                } else if (orientation <= 135) {
                    rotation = 180;
                    OpenCvCameraView.landscapeOrient(true);
                } else if (orientation <= 225) {
                    rotation = 90;
                    OpenCvCameraView.landscapeOrient(false);
                } else if (orientation <= 315) {
                    rotation = 180;
                    OpenCvCameraView.landscapeOrient(false);
                } else {
                    rotation = 90;
                    OpenCvCameraView.landscapeOrient(false);
                }
            }
        };

        //Check if the phone can actually detect the orientation, if not then disable
        if(mOrientationListener.canDetectOrientation() == true){

            mOrientationListener.enable();
        }
        else{
            mOrientationListener.disable();
        }

        // Initializing Java Camera View
        OpenCvCameraView = findViewById(R.id.HelloOpenCvView);
        OpenCvCameraView.setVisibility(SurfaceView.VISIBLE);
        OpenCvCameraView.setCameraIndex(99); //99 selects the back camera
        OpenCvCameraView.setCvCameraViewListener(this);

        //button to navigate to front activity
        btnToFront = findViewById(R.id.btnToFront);
        btnToFront.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFrontActivity();
            }
        });



        // These replace the players built in the field initializers, which are released first.
        voicePlayer.release(); beepPlayer.release(); settingsPlayer.release(); homePlayer.release();
        voicePlayer = MediaPlayer. create(this, R.raw.stoprev);
        beepPlayer = MediaPlayer. create(this, R.raw.beep_sound_short);

        settingsPlayer = MediaPlayer. create(this, R.raw.settings);
        homePlayer = MediaPlayer. create(this, R.raw.home);



        btnToSettings=findViewById(R.id.btnToSettings);
        btnToSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSettingsActivity();
            }
        });

        // The detector flags and sound settings are read only here, so they are fixed for the life
        // of this activity instance.
        loadPref();


        // Stores appRunFlag, which is true at this point. alertsService reads this key from the
        // same preferences file.
        saveAppStatusData();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


    } //end of OnCreate

    /**
     * The settings clip is skipped when btnSound is set. The player is released after it finishes,
     * which is why onResume builds a new one before it can play again.
     */
    public void openSettingsActivity(){
        if (!btnSound) {
            settingsPlayer.start();
            settingsPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();


                }
            });



        }
        Intent intent = new Intent(this, settingsActivity.class);
        startActivity(intent);
    }

    /**
     * Same pattern as openSettingsActivity: play unless btnSound is set, release on completion, rebuild
     * in onResume.
     */
    public void openFrontActivity(){

        if (!btnSound) {
            homePlayer.start();
            homePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();


                }
            });



        }
        Intent intent = new Intent(this, frontActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCameraViewStarted(int width, int height) {
        // Sized from the preview. cvtColor reallocates it as a 3-channel RGB image of whatever
        // size the frame has after rotation, so the type and size given here do not persist.
        rgbImage = new Mat(height, width, CvType.CV_8UC4);
    }



    @Override
    public void onCameraViewStopped() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mOrientationListener.disable();
        voicePlayer.release();
        beepPlayer.release();
    }


    /**
     * Runs once per preview frame. Detection reads the RGB copy, and boxes are drawn on the RGBA
     * frame, which is what gets displayed.
     */
    @Override
    public Mat onCameraFrame(Mat frame) {

        boolean rotated=false;

        // With rotation 90 the frame is turned clockwise before detection and turned back at the
        // end. That way the returned frame keeps the size the camera view delivered.
        if (rotation == 90) {
            Core.rotate(frame, frame, Core.ROTATE_90_CLOCKWISE);
            rotated=true;
        }



        Imgproc.cvtColor(frame,rgbImage,Imgproc.COLOR_RGBA2RGB);



        if (stop) {
            MatOfRect stopObj = new MatOfRect();
            if (cascadeClassifierStop != null) {
                // Arguments: scale step 1.1, 3 neighbours, and stop signs between 60x60 and
                // 250x250 pixels of the possibly rotated frame. Anything larger than 250 pixels is
                // never reported.
                cascadeClassifierStop.detectMultiScale(rgbImage, stopObj,1.1,3,
                        0,new Size(60, 60),new Size(250, 250));
            }

            Rect[] stopArray = stopObj.toArray();
            for(int i=0; i < stopArray.length; i++){

                Imgproc.rectangle(frame, stopArray[i].tl(), stopArray[i].br(),new Scalar(0, 255, 0, 255),3);
                Imgproc.putText(frame, "STOP", stopArray[i].tl(), Imgproc.FONT_HERSHEY_PLAIN, 2, new Scalar(0, 255, 0), 2);
                // The count grows by one per box, not per frame. Three boxes in one frame add 3
                // and call makeSound three times.
                stopCount++;
                makeSound();

            }

        }

        if (yield){
            MatOfRect yieldObj = new MatOfRect();
            if (cascadeClassifierYield != null) {
                cascadeClassifierYield.detectMultiScale(rgbImage, yieldObj,1.1,3,
                        0,new Size(40, 40),new Size(250, 250));
            }

            Rect[] yieldArray = yieldObj.toArray();
            for(int i=0; i < yieldArray.length; i++){
                Imgproc.rectangle(frame, yieldArray[i].tl(), yieldArray[i].br(), new Scalar(0, 255, 0, 255), 3);
                Imgproc.putText(frame, "YIELD", yieldArray[i].tl(), Imgproc.FONT_HERSHEY_PLAIN, 2, new Scalar(0, 255, 0), 2);
                yieldCount++;
                makeSound();

            }

        }

        if (customXML){
            // Same guard as at load time. With a name set but a failed load, the classifier is
            // null and no boxes are produced.
            if (customXMLPath.length() >= 1) {
                MatOfRect customObj = new MatOfRect();
                if (cascadeClassifierCustom != null) {
                    cascadeClassifierCustom.detectMultiScale(rgbImage, customObj,1.1,3,
                            0,new Size(40, 40),new Size(250, 250));
                }

                Rect[] customArray = customObj.toArray();
                for(int i=0; i < customArray.length; i++){
                    Imgproc.rectangle(frame, customArray[i].tl(), customArray[i].br(), new Scalar(0, 255, 0, 255), 3);
                    Imgproc.putText(frame, "DETECT", customArray[i].tl(), Imgproc.FONT_HERSHEY_PLAIN, 2, new Scalar(0, 255, 0), 2);
                    customCount++;
                    makeSound();

                }


            }

        }

        // Undoes the clockwise turn so the output matches the input orientation.
        if (rotated == true) {
            Core.rotate(frame, frame, Core.ROTATE_90_COUNTERCLOCKWISE);
        }

        return frame;



    }



    @Override
    public void onResume() {
        super.onResume();
        // Back on this screen, so the flag that onPause cleared is stored as true again.
        appRunFlag=true;
        saveAppStatusData();


        // Rebuilt on every resume because the click handlers release these players after one
        // playback; the previous ones are released here too, as nothing else releases one never played.
        settingsPlayer.release();
        homePlayer.release();
        settingsPlayer = MediaPlayer.create(this, R.raw.settings);

        homePlayer = MediaPlayer.create(this, R.raw.home);


        mOrientationListener.enable();

        //Load OpenCV after a short delay
        final Handler handler = new Handler();
        // After 1500 ms, either the bundled library initialises or the OpenCV Manager is used.
        // Both paths end in mLoaderCallback, so cascades are copied again and the view re-enabled
        // on every resume.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!OpenCVLoader.initDebug()) {
                    OpenCVLoader.initAsync("3.4.0", getApplicationContext(), mLoaderCallback);
                } else {
                    mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
                }
            }
        }, 1500);
    }

    @Override
    public void onPause() {
        super.onPause();
        mOrientationListener.disable();
        // Written as false on every pause, for alertsService to read.
        appRunFlag=false;
        saveAppStatusData();
    }

    /**
     * Defaults are false and "", so with no saved preferences nothing is detected and no sound
     * plays.
     */
    public void loadPref(){

        //load the saved preferences
        SharedPreferences pref = getSharedPreferences("detectCamSPref", MODE_PRIVATE);
        stop = pref.getBoolean("checkStop", false);
        yield = pref.getBoolean("checkYield", false);
        voiceSound = pref.getBoolean("voiceSound", false);
        beepSound = pref.getBoolean("beepSound", false);
        checkSoundBox = pref.getBoolean("checkSound",false);
        customXML=pref.getBoolean("checkCustomXML",false);
        customXMLPath = pref.getString("customXMLPath","");





        btnSound = pref.getBoolean("checkbtnsound", false);

    }

    /**
     * A sound fires once any counter reaches 10, and only when checkSoundBox is set. Voice takes
     * precedence over beep. Each call resets just the first counter at 10, in stop, yield, custom
     * order. With stopCount and yieldCount both at 10, stop is reset now and yield on the next
     * call. Under voice, a custom hit only resets its counter. With checkSoundBox off, counters
     * are never reset.
     */
    public void makeSound(){

        if (stopCount>=10 || yieldCount>=10 || customCount>=10) {

            if (checkSoundBox) {
                if (voiceSound) {
                    if (stopCount >= 10) {
                        voicePlayer.start();
                        stopCount = 0;
                    } else if (yieldCount >= 10) {
                        voicePlayer.start();
                        yieldCount = 0;
                    } else if (customCount >= 10) {
                        customCount = 0;
                    }
                } else if (beepSound) {
                    beepPlayer.start();
                    if (stopCount >= 10) {
                        stopCount = 0;
                    } else if (yieldCount >= 10) {
                        yieldCount = 0;
                    } else if (customCount >= 10) {
                        customCount = 0;
                    }


                }


            }
        }



    }

    /**
     * commit() writes synchronously, so the flag is stored before this call returns.
     */
    public void saveAppStatusData(){

        SharedPreferences pref;
        SharedPreferences.Editor editor;
        pref=getSharedPreferences("detectCamSPref",MODE_PRIVATE);
        editor=pref.edit();

        editor.putBoolean("appRunFlag", appRunFlag);

        editor.commit();
    }

    /**
     * SUCCESS loads the detectors. Any other status goes to BaseLoaderCallback's own handling.
     */
    private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS:
                {
                    initializeOpenCVDependencies();
                } break;
                default:
                {
                    super.onManagerConnected(status);
                } break;
            }
        }
    };
}
