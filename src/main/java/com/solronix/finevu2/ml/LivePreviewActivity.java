/*
 * Drives the camera through the activity lifecycle: onResume opens the first back-facing camera
 * and sets it up, onPause releases it, and the SurfaceHolder callbacks report when the preview
 * surface exists. The preview starts from whichever comes second, startCamera or surfaceCreated,
 * so each checks the other's state. Each frame goes straight to the processor with the size and
 * rotation worked out in startCamera, and a found code comes back through OnSuccess, which ends
 * the screen.
 */
package com.solronix.finevu2.ml;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;

import com.solronix.finevu2.R;
import com.solronix.finevu2.ml.barcodescanner.BarcodeScannerProcessor;
import com.solronix.finevu2.util.Logger;

import java.io.IOException;
import java.util.List;

/**
 * QR scan screen: shows the back camera's preview and hands every preview frame to the barcode
 * processor. When a code with a valid serial, registration and password is found, they are
 * returned as the "sn", "reg" and "pwd" extras with RESULT_OK. Leaving with back, or having no
 * back camera, returns RESULT_CANCELED.
 */
public class LivePreviewActivity extends AppCompatActivity
        implements SurfaceHolder.Callback, Camera.PreviewCallback, BarcodeScannerProcessor.BarcodeScannerListener {

    private static final String TAG = "LivePreviewActivity";

    private SurfaceView mPreview;
    private GraphicOverlay mGraphicOverlay;
    private BarcodeScannerProcessor mProcessor;

    private Camera mCamera;
    private int mPreviewWidth;
    private int mPreviewHeight;
    /**
     * Clockwise turn of the sensor frames from upright on the current display; used for the
     * preview orientation, the overlay size and every frame.
     */
    private int mRotation;
    /**
     * True between surfaceCreated and surfaceDestroyed, so startCamera starts the preview only
     * when the surface already exists.
     */
    private boolean mbSurfaceReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_preview);

        mPreview = (SurfaceView) findViewById(R.id.preview_view);
        mPreview.getHolder().addCallback(this);
        mGraphicOverlay = (GraphicOverlay) findViewById(R.id.graphic_overlay);

        mProcessor = new BarcodeScannerProcessor(this);
        mProcessor.setListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After stop, results of a detection still running are dropped instead of drawn or
        // reported.
        mProcessor.stop();
    }

    private void startCamera() {
        // Stays -1 unless a back-facing camera is found; after the break, info still holds that
        // camera's data, and its orientation is used below.
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        if (cameraId < 0) {
            Logger.e(TAG, "# [startCamera] no back camera");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        try {
            mCamera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Logger.e(TAG, "# [startCamera] open failed", e);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // The frames come in the sensor's orientation: turn the preview upright for the screen,
        // and tell the detector how far the frames are turned.
        int degrees = 0;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        // Adding 360 keeps the value non-negative before the modulo. For example, sensor 90 on a
        // display at ROTATION_0 gives 90, and sensor 0 at ROTATION_270 gives (0 - 270 + 360) % 360
        // = 90.
        mRotation = (info.orientation - degrees + 360) % 360;
        mCamera.setDisplayOrientation(mRotation);

        Camera.Parameters params = mCamera.getParameters();
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            mCamera.setParameters(params);
        }
        // The camera's current preview size is kept, not chosen here; frames arrive in this
        // unrotated size.
        Camera.Size size = params.getPreviewSize();
        mPreviewWidth = size.width;
        mPreviewHeight = size.height;
        Logger.d(TAG, "# [startCamera] id " + cameraId + ", preview " + mPreviewWidth + "x" + mPreviewHeight + ", rotation " + mRotation);

        // At 90 or 270 the upright image is the preview turned on its side, so the overlay gets
        // width and height swapped; a 1280x720 preview becomes a 720x1280 image.
        if (mRotation == 90 || mRotation == 270) {
            mGraphicOverlay.setImageSourceInfo(mPreviewHeight, mPreviewWidth);
        } else {
            mGraphicOverlay.setImageSourceInfo(mPreviewWidth, mPreviewHeight);
        }

        mCamera.setPreviewCallback(this);
        // If the surface isn't ready yet, surfaceCreated starts the preview later.
        if (mbSurfaceReady) {
            startPreview(mPreview.getHolder());
        }
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            Logger.e(TAG, "# [startPreview] failed", e);
        }
    }

    private void stopCamera() {
        if (mCamera == null) {
            return;
        }
        // The callback is cleared before release so no frame reaches the processor from a released
        // camera. Setting mCamera to null makes a second call do nothing and tells surfaceCreated
        // there is no camera.
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mbSurfaceReady = true;
        if (mCamera != null) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mbSurfaceReady = false;
        if (mCamera != null) {
            // The camera stays open until onPause; a new surface restarts the preview through
            // surfaceCreated.
            mCamera.stopPreview();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The size passed is the unrotated preview size; the processor turns the image by
        // mRotation and drops frames while one is being detected.
        mProcessor.processFrame(data, mPreviewWidth, mPreviewHeight, mRotation, mGraphicOverlay);
    }

    @Override
    public void OnSuccess(String deviceId, String deviceReg, String pwd) {
        Logger.d(TAG, "# [OnSuccess] sn : " + deviceId + ", reg : " + deviceReg);
        Intent data = new Intent();
        data.putExtra("sn", deviceId);
        data.putExtra("reg", deviceReg);
        data.putExtra("pwd", pwd);
        // Finishing leads to onPause, which releases the camera, and to onDestroy, which stops the
        // processor.
        setResult(RESULT_OK, data);
        finish();
    }
}
