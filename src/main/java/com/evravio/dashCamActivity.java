package com.evravio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.SurfaceView;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Dash cam: records video with sound from the back camera while it is open, one file per
 * recording in DCIM/GuardCam/GuardCamVideo, and sends preview frames to the server while
 * streaming is on.
 */
public class dashCamActivity extends AppCompatActivity implements Camera.PreviewCallback {

    public static final String IMGTAG = "imgTag";
    private static boolean isRunning = false;
    private Camera mCamera;
    private MediaRecorder mMediaRecorder;
    private SurfaceView preview;
    private File mVideoFolder;
    private String vidQStr = "";
    private long dashCamSpace = 0;
    private Boolean checkStream = false;
    private String logNameStr = "";
    private String logPassStr = "";
    private String urlImageUpload = "https://camserver.example/mobile/imgUpload.php";
    private long lastImageTime = 0;
    RequestQueue imgRequestQueue;

    static{ System.loadLibrary("opencv_java3"); }

    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopRecording();
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dash_cam);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        preview = findViewById(R.id.dashCamPreview);
        mVideoFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "GuardCam/GuardCamVideo");
        if (!mVideoFolder.exists()){ mVideoFolder.mkdirs(); }
        loadData();
        registerReceiver(finishReceiver, new IntentFilter("finish_activity"));
        isRunning = true;
        saveRunFlag();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startRecording();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopRecording();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(finishReceiver);
        isRunning = false;
        saveRunFlag();
    }

    private void loadData(){
        SharedPreferences pref = getSharedPreferences("detectCamSPref", MODE_PRIVATE);
        vidQStr = pref.getString("videoQ", "");
        checkStream = pref.getBoolean("checkStream", false);
        logNameStr = pref.getString("logName", "");
        logPassStr = pref.getString("logPass", "");
        String[] sizes = {"dashCam2GB", "dashCam4GB", "dashCam8GB", "dashCam16GB", "dashCam32GB"};
        for (int i = 0; i < sizes.length; i++){
            if (pref.getBoolean(sizes[i], false)){
                dashCamSpace = (2L << i) * 1024 * 1024 * 1024;
            }
        }
    }

    private void saveRunFlag(){
        SharedPreferences.Editor editor = getSharedPreferences("detectCamSPref", MODE_PRIVATE).edit();
        editor.putBoolean("dashCamRunFlag", isRunning);
        editor.commit();
    }

    /**
     * Deletes the oldest videos while the folder holds more than the space chosen in settings.
     * The names start with the recording time, so name order is age order.
     */
    public void freeVideoSpace(){
        File[] videos = mVideoFolder.listFiles();
        if (dashCamSpace == 0 || videos == null) {
            return;
        }
        Arrays.sort(videos);
        long used = 0;
        for (File video : videos) {
            used += video.length();
        }
        for (int i = 0; i < videos.length && used > dashCamSpace; i++) {
            used -= videos[i].length();
            videos[i].delete();
        }
    }

    private void startRecording(){
        freeVideoSpace();
        String videoFileName = new File(mVideoFolder, "VID_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".mp4").getAbsolutePath();
        try {
            mCamera = Camera.open();
            mCamera.setPreviewDisplay(preview.getHolder());
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
            mCamera.unlock();
            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setCamera(mCamera);
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            if (vidQStr.equals("high")) {
                mMediaRecorder.setVideoSize(1920, 1080); mMediaRecorder.setVideoEncodingBitRate(10000000);
            } else if (vidQStr.equals("med")) {
                mMediaRecorder.setVideoSize(1280, 720); mMediaRecorder.setVideoEncodingBitRate(5000000);
            } else {
                mMediaRecorder.setVideoSize(640, 480); mMediaRecorder.setVideoEncodingBitRate(1500000);
            }
            mMediaRecorder.setVideoFrameRate(30);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setOutputFile(videoFileName);
            mMediaRecorder.setPreviewDisplay(preview.getHolder().getSurface());
            mMediaRecorder.prepare();
            mMediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            stopRecording();
        }
    }

    /** Stops and releases the recorder and the camera; the recorded file stays. */
    private void stopRecording(){
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    /** While streaming is on, about one preview frame a second goes to the server as a JPEG. */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        long now = System.currentTimeMillis();
        if (!checkStream || now - lastImageTime < 1000) {
            return;
        }
        lastImageTime = now;
        Camera.Size size = camera.getParameters().getPreviewSize();
        Mat yuv = new Mat(size.height * 3 / 2, size.width, CvType.CV_8UC1);
        yuv.put(0, 0, data);
        Mat bgr = new Mat();
        Imgproc.cvtColor(yuv, bgr, Imgproc.COLOR_YUV2BGR_NV21);
        MatOfByte jpeg = new MatOfByte();
        Imgcodecs.imencode(".jpg", bgr, jpeg);
        sendImage(Base64.encodeToString(jpeg.toArray(), Base64.NO_WRAP));
    }

    public void sendImage(final String image){
        StringRequest imgStringRequest = new StringRequest(Request.Method.POST, urlImageUpload,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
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
                params.put("image", image);
                return params;
            }
        };
        imgStringRequest.setTag(IMGTAG);
        if (imgRequestQueue == null) {
            imgRequestQueue = Volley.newRequestQueue(this);
        }
        imgRequestQueue.add(imgStringRequest);
    }

    public static boolean isRunning() {
        return isRunning;
    }
}
