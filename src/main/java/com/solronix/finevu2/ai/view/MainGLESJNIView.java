package com.solronix.finevu2.ai.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.solronix.finevu2.ai.GLESJNILib;
import com.solronix.finevu2.ai.K4LVideoTrimmer;
import com.solronix.finevu2.util.Logger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The trimmer's video picture, drawn by the native GLES renderer (GLESJNILib) that shows the
 * frames of the trimmer's native player. The trimmer gives itself through SetParam; once the
 * surface has a size the view asks it to create its player (ReadyForPlay), on the GL thread, as
 * GLESJNIView does for Convert.
 */
public class MainGLESJNIView extends GLSurfaceView implements GLSurfaceView.Renderer {

    private static final String TAG = "MainGLESJNIView";

    private K4LVideoTrimmer mK4LVideoTrimmer;
    private int mWidth;
    private int mHeight;
    private float mColorCount;
    private boolean mSurfaceCreated;

    public MainGLESJNIView(Context context) {
        this(context, null);
    }

    /**
     * RGB 8-8-8 with no alpha, 16-bit depth and GLES 2, drawing continuously.
     */
    public MainGLESJNIView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLConfigChooser(8, 8, 8, 0, 16, 0);
        setEGLContextClientVersion(2);
        setRenderer(this);
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    public void SetParam(K4LVideoTrimmer trimmer) {
        mK4LVideoTrimmer = trimmer;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
        GLESJNILib.init(mWidth, mHeight, mColorCount);
        mSurfaceCreated = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        GLESJNILib.resize(w, h);
        if (mK4LVideoTrimmer != null) {
            mK4LVideoTrimmer.ReadyForPlay();
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLESJNILib.step();
    }

    /**
     * The video size is known only once the trimmer's player exists, which is after the surface
     * was created; the renderer is then set up again for it, on the GL thread.
     */
    public void setImageSize(int w, int h, float colCount) {
        Logger.d(TAG, "setImageSize width=" + w + ", height=" + h);
        mWidth = w;
        mHeight = h;
        mColorCount = colCount;
        if (mSurfaceCreated) {
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    GLESJNILib.init(mWidth, mHeight, mColorCount);
                }
            });
        }
    }

    public void play() {
        Logger.d(TAG, "play");
        GLESJNILib.play();
    }

    public void stop() {
        Logger.d(TAG, "stop");
        GLESJNILib.stop();
    }

    public void destroy() {
        Logger.d(TAG, "destroy");
        mSurfaceCreated = false;
        GLESJNILib.finish();
    }
}
