// Stand-in for OpenCV's Android loader interface (the served OpenCV package has none): the
// status codes that the loader hands its callback.
package org.opencv.android;

public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    int INIT_FAILED = 255;

    void onManagerConnected(int status);
}
