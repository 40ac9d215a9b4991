/*
 * Runs on-device object detection on video frames and paints a cover image over each detection,
 * plus a watermark. `init` sizes two shared ARGB frame buffers, loads the pattern and watermark
 * drawables, calls `nativeInit`, loads the TFLite detector and starts a `TensorflowThread`. That
 * worker blocks in `nativeWait` and passes the buffer it names to `tensorImage`, which draws into
 * that bitmap in place. It then returns the buffer through `nativeContinueEncoding`. All state is
 * static and shared between the calling thread and the worker. `release` stops and joins the
 * worker before it recycles the buffers and calls `nativeRelease`.
 */
package com.solronix.finevu2.ai;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Log;

import com.solronix.finevu2.R;
import com.solronix.finevu2.ai.env.ImageUtils;
import com.solronix.finevu2.ai.interfaces.Classifier;
import com.solronix.finevu2.ai.tflite.TensorFlowObjectDetectionAPIModel;
import com.solronix.finevu2.ui.HomeActivity;
import com.solronix.finevu2.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class Tensorflow {
    private static final String TAG = Tensorflow.class.getSimpleName();
    private static TensorflowThread mTensorThread;
    private static Thread mThread;
    public static Bitmap mInputBitmap1;
    public static Bitmap mInputBitmap2;
    static {
        // Loaded when the class is first used, so every native method below can bind to the
        // library.
        System.loadLibrary("tensorflow-jni");
    }
    public static final boolean USE_ANDROID_MUXER = false;

    /**
     * Size from the last `init`, kept so the getters can rebuild a recycled buffer at the same
     * size.
     */
    private static int mConvertedWidth = 0;
    private static int mConvertedHeight = 0;
    /**
     * Never reassigned here. When false, `init` skips loading the model and `tensorImage` draws
     * fixed test shapes instead of running the detector.
     */
    private static boolean useTensorflow = true;
    private static final int MARGIN = 10;

    /**
     * Uptime-millisecond stamps taken around each stage of `tensorImage`.
     */
    private static long mlts_TensorStart;
    private static long mlts_TensorEnd;
    private static long mlts_DecodingStart;
    private static long mlts_DecodingEnd;
    private static long mlts_DrawBitmapStart;
    private static long mlts_DrawBitmapEnd;
    private static long mlts_DrawCanvasStart;
    private static long mlts_DrawCanvasEnd;

    /**
     * Detection frequency: 1 runs the detector on every frame, 2 on every second frame, and any
     * other value on every third frame.
     */
    public static int mnAccuracy = 3;   //default

    /**
     * Counts `tensorImage` calls and is never reset here, so the skip pattern continues across
     * repeated `init` calls.
     */
    public static int mnCount;

    /**
     * Read only in `init`. Values 0 to 2 pick one of three cover drawables, and any other value
     * falls back to the first.
     */
    public static int mnPattern;

    /**
     * Watermark size and top-left corner in converted-frame pixels, computed in `init` and used
     * for the watermark rectangle in `tensorImage`.
     */
    public static int mWmSize_W;
    public static int mWmSize_H;
    public static int mWmSize_W_margin;
    public static int mWmSize_H_margin;

    private static Bitmap mBitmapPattern;
    private static Bitmap mBitmapWaterMark;

    /**
     * `mnPattern` must already be set, and the `HomeActivity` instance must exist for the resource
     * lookups. The worker starts last, so the buffers, drawables, native state and detector are
     * all set up before its first `nativeWait`.
     */
    public void init(int nOutWidth, int nOutHeight, int nWidth, int nHeight) {
        Logger.d(TAG, "## TENSOR INIT ## width:" + nOutWidth + ", height:" + nOutHeight+", convertedWidth+:"+nWidth+" convertedHeight:"+nHeight);

        mConvertedWidth  = nWidth;
        mConvertedHeight = nHeight;

        // Example for 1280x720: W=192, H=36, W_margin=1280-(192+25)=1063,
        // H_margin=720-(36+25)=659. The vertical gap is also taken from nWidth, giving a watermark
        // rectangle of (1063,659)-(1255,695).
        mWmSize_W = (int) ( 0.15 * nWidth  );
        mWmSize_H = (int) ( 0.05 * nHeight );
        mWmSize_W_margin = nWidth  - (mWmSize_W  + (int) ((nWidth  * 0.02)));
        mWmSize_H_margin = nHeight - ( mWmSize_H + (int) ((nWidth * 0.02)));

        mInputBitmap1 = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
        mInputBitmap2 = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);

        // Parent directory of the output path. The path must contain a '/', because `lastIndexOf`
        // returns -1 otherwise and `substring(0,-1)` throws.
        File path = new File(Convert.mOutput_PathName.substring(0,Convert.mOutput_PathName.lastIndexOf("/")));

        Logger.e(TAG, "Convert.path : "+path);
        Logger.e(TAG, "Convert.mOutputFilePathName : "+Convert.mOutput_PathName);

        if(path.exists() == false) {
            boolean ret = path.mkdirs();
            if(ret) {
                Logger.e(TAG, "path.mkdirs success");
            } else {
                Logger.e(TAG, "path.mkdirs fail");
            }
        } else {
            Logger.e(TAG, "path is already exist");
        }

        switch (Tensorflow.mnPattern){
            case 0 :
                mBitmapPattern = BitmapFactory.decodeResource(HomeActivity.getInstance().getResources(), R.drawable.btn_ai_pattern1_n);
                break;
            case 1 :
                mBitmapPattern = BitmapFactory.decodeResource(HomeActivity.getInstance().getResources(), R.drawable.btn_ai_pattern2_n);
                break;
            case 2 :
                mBitmapPattern = BitmapFactory.decodeResource(HomeActivity.getInstance().getResources(), R.drawable.btn_ai_pattern3_n);
                break;
            default :
                mBitmapPattern = BitmapFactory.decodeResource(HomeActivity.getInstance().getResources(), R.drawable.btn_ai_pattern1_n);
                break;
        }
        mBitmapWaterMark = BitmapFactory.decodeResource(HomeActivity.getInstance().getResources(), R.drawable.img_watermark);
        Log.d(TAG, "## mBitmapWaterMark.getWidth():" + mBitmapWaterMark.getWidth() + ", mBitmapWaterMark.getHeight():" + mBitmapWaterMark.getHeight());

        // The worker started below calls `nativeWait` at once, so the native side is initialised
        // first.
        nativeInit(nOutWidth,nOutHeight,nWidth,nHeight);

        if (useTensorflow) {
            init_tensorflow(nWidth,nHeight);
        }

        mTensorThread = new TensorflowThread();
        mThread = new Thread(mTensorThread);

        mThread.start();
    }

    /**
     * Rebuilds the buffer at the last converted size if it is missing or was recycled by
     * `release`. Before any `init` that size is 0, and `createBitmap` rejects a zero width.
     */
    public static Bitmap getInputBitmap1() {
        if(mInputBitmap1 == null || mInputBitmap1.isRecycled()){
            mInputBitmap1 = Bitmap.createBitmap(mConvertedWidth, mConvertedHeight, Bitmap.Config.ARGB_8888);
        }
        return mInputBitmap1;
    }

    public static Bitmap getInputBitmap2() {
        if(mInputBitmap2 == null || mInputBitmap2.isRecycled()){
            mInputBitmap2 = Bitmap.createBitmap(mConvertedWidth, mConvertedHeight, Bitmap.Config.ARGB_8888);
        }

        return mInputBitmap2;
    }

    /**
     * `stopThread` clears the run flag and wakes `nativeWait`, and `join` waits until the worker
     * can no longer touch a buffer. Only then are the buffers recycled. Any exception from
     * stopping or joining is swallowed, and `nativeRelease` still runs.
     */
    public void release() {
        try {
            if (mThread != null) {
                mTensorThread.stopThread();
                mThread.join();
                Log.d(TAG, "tensorThread join end");
            }
        } catch (Exception ex) {
        }

        if (mInputBitmap1 != null && !mInputBitmap1.isRecycled()) {
            mInputBitmap1.recycle();
            mInputBitmap1 = null;
        }
        if (mInputBitmap2 != null && !mInputBitmap2.isRecycled()) {
            mInputBitmap2.recycle();
            mInputBitmap2 = null;
        }
        nativeRelease();
    }

    /**
     * Only forwards to native code; the Java worker keeps running until `release`.
     */
    public void stop() {
        nativeStop();
    }

    public native void nativeStop();

    public native void nativeInit(int width, int height , int convertedWidth, int convertedHeight);

    public native void nativeRelease();

    /**
     * Blocks the worker. A return of 0 or 1 selects a buffer, and any other value makes the worker
     * exit.
     */
    public static native int nativeWait();

    /**
     * Called by the worker with the same index `nativeWait` returned, after that buffer has been
     * drawn on.
     */
    public static native void nativeContinueEncoding(int status);

    public static native void nativeStopWait();

    /**
     * Builds a 400x400 quantized detector and the matrix that scales a frame into the 400x400
     * crop. The inverse matrix maps detected boxes back to frame coordinates. An IOException is
     * only printed, and `detector` then stays unset.
     */
    private void init_tensorflow(int width, int height) {
        // Load the TensorFlow model.
        try {
            detector = TensorFlowObjectDetectionAPIModel.create(AiBaseActivity.getInstance().getAssets(), TF_OD_API_MODEL_FILE, TF_OD_API_LABELS_FILE, TF_OD_API_INPUT_SIZE, TF_OD_API_IS_QUANTIZED);
            croppedBitmap = Bitmap.createBitmap(TF_OD_API_INPUT_SIZE, TF_OD_API_INPUT_SIZE, Bitmap.Config.ARGB_8888);
            frameToCropTransform = ImageUtils.getTransformationMatrix(width, height, TF_OD_API_INPUT_SIZE, TF_OD_API_INPUT_SIZE, 0, false);
            cropToFrameTransform = new Matrix();
            frameToCropTransform.invert(cropToFrameTransform);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Scales the frame into `croppedBitmap` and runs detection on the frames chosen by
     * `mnAccuracy`. It then draws the cover image over each kept box and the watermark, directly
     * into `bitmap`.
     */
    public static void tensorImage(Bitmap bitmap) {
        // True only when the detector ran on this frame. On skipped frames `mResult` still holds
        // the previous boxes, already mapped and padded by the `setLocation` call below, so they
        // must not be mapped again.
        boolean margin = true;
        mnCount++;

        mlts_DecodingEnd = SystemClock.uptimeMillis();
        if (useTensorflow) {
            mlts_DrawBitmapStart = SystemClock.uptimeMillis();
            Canvas canvas = new Canvas(croppedBitmap);
            canvas.drawBitmap(bitmap, frameToCropTransform, null);
            mlts_DrawBitmapEnd = SystemClock.uptimeMillis();

            mlts_TensorStart = SystemClock.uptimeMillis();
            if(mnAccuracy == 1) {
                mResult = detector.recognizeImage(croppedBitmap);
            } else if(mnAccuracy == 2) {
                // For mode 2, calls 1, 2 and 4 run the detector and call 3 skips. In the default
                // mode, calls 1, 2, 3 and 6 run, while 4 and 5 reuse the last results.
                if (mnCount % 2 == 0 || mnCount < 2) {
                    mResult = detector.recognizeImage(croppedBitmap);
                } else {
                    margin = false;
                }
            } else {
                //Default 3 frame, low
                if (mnCount % 3 == 0 || mnCount < 3) {
                    mResult = detector.recognizeImage(croppedBitmap);
                } else {
                    margin = false;
                }
            }
            mlts_TensorEnd = SystemClock.uptimeMillis();

            // On the first call `mnCount` is 1, which runs detection in every mode, so `mResult`
            // is set before it is read here.
            Log.d(TAG, "TensorImage result size : " + mResult.size());

            mlts_DrawCanvasStart = SystemClock.uptimeMillis();
            canvas = new Canvas(bitmap);
            for (Classifier.Recognition result : mResult) {
                final RectF location = result.getLocation();
                if (location == null){
                    continue;
                }
                // Boxes below 0.6 confidence, or without a location, are left uncovered.
                if (result.getConfidence() < MINIMUM_CONFIDENCE_TF_OD_API) {
                    continue;
                }
                if (margin) {
                    // Maps the box from crop to frame coordinates, then grows it by `MARGIN` (10
                    // px) on each side so the cover extends past the detected edges.
                    cropToFrameTransform.mapRect(location);
                    location.left -= MARGIN;
                    location.top -= MARGIN;
                    location.right += MARGIN;
                    location.bottom += MARGIN;
                }
                // The cover image is stretched to fill the whole padded box.
                canvas.drawBitmap(mBitmapPattern, null, location, null);
                // Stores the frame-space box so that skipped frames draw it unchanged.
                result.setLocation(location);
            }

            RectF rf = new RectF(mWmSize_W_margin, mWmSize_H_margin, mWmSize_W_margin+mWmSize_W, mWmSize_H_margin+mWmSize_H);
            canvas.drawBitmap(mBitmapWaterMark, null, rf, null);
            mlts_DrawCanvasEnd = SystemClock.uptimeMillis();
        } else {
            // Test path: fixed green outlines and red text in place of detection.
            final Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setColor(Color.GREEN);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.0f);

            Paint textpaint = new Paint();
            textpaint.setColor(Color.RED);
            textpaint.setTextSize(50.0f);

            canvas.drawRect(new Rect(200, 200, 400 , 400), paint);
            canvas.drawRect(new Rect(600, 600, 800, 800), paint);
            canvas.drawText("Tensorflow test", 100, 100, textpaint);
        }
        // Stamped at the end of the call, while the matching end stamp is taken at the start of
        // the next call, so the pair spans the time between frames.
        mlts_DecodingStart = SystemClock.uptimeMillis();
    }

    /**
     * Reused for every frame at the detector's 400x400 input size.
     */
    private static Bitmap croppedBitmap = null;
    private static final boolean TF_OD_API_IS_QUANTIZED = true;
    private static final int TF_OD_API_INPUT_SIZE = 400;
    private static final String TF_OD_API_MODEL_FILE = "detect.tflite";
    private static final String TF_OD_API_LABELS_FILE = "labels_object_list.txt";
    // Minimum detection confidence to track a detection.
    private static final float MINIMUM_CONFIDENCE_TF_OD_API = 0.6f;

    private static Matrix frameToCropTransform;
    private static Matrix cropToFrameTransform;
    private static Classifier detector;
    /**
     * Persists between calls so that frames skipped by `mnAccuracy` reuse the last detections.
     */
    private static List<Classifier.Recognition> mResult;
    private static BitmapToVideoEncoder bitmapToVideoEncoder;
}
