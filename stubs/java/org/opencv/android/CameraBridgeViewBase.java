// Stand-in for OpenCV's camera view, which stands for the device's camera. Once enabled it hands
// its listener an RGBA frame for each image file in the folder that the system property
// "camera.frames" names (in name order), and writes each frame that the listener returns into
// the folder that "camera.output" names, as the screen would show it.
package org.opencv.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import java.io.File;
import java.util.Arrays;

public class CameraBridgeViewBase extends SurfaceView {
    private CvCameraViewListener listener;

    public interface CvCameraViewListener {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        Mat onCameraFrame(Mat inputFrame);
    }

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** One camera, whose frames are files: there is nothing to select. */
    public void setCameraIndex(int cameraIndex) {
    }

    public void setCvCameraViewListener(CvCameraViewListener listener) {
        this.listener = listener;
    }

    /** The frames are handed on as the files hold them, whatever the orientation. */
    public void landscapeOrient(boolean landscape) {
    }

    public void enableView() {
        File[] images = new File(System.getProperty("camera.frames", "frames")).listFiles();
        if (images == null || listener == null) {
            return;
        }
        Arrays.sort(images);
        File output = new File(System.getProperty("camera.output", "frames-out"));
        output.mkdirs();
        boolean started = false;
        for (File image : images) {
            Mat bgr = Imgcodecs.imread(image.getPath());
            if (bgr.empty()) {
                continue;
            }
            if (!started) {
                listener.onCameraViewStarted(bgr.cols(), bgr.rows());
                started = true;
            }
            Mat rgba = new Mat();
            Imgproc.cvtColor(bgr, rgba, Imgproc.COLOR_BGR2RGBA);
            Mat shown = listener.onCameraFrame(rgba);
            Imgproc.cvtColor(shown, bgr, Imgproc.COLOR_RGBA2BGR);
            Imgcodecs.imwrite(new File(output, image.getName().replaceAll("\\.[^.]*$", "") + ".png").getPath(), bgr);
        }
        if (started) {
            listener.onCameraViewStopped();
        }
    }
}
