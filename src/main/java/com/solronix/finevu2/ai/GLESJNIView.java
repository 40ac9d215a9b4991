/*
 * A GLSurfaceView that is its own renderer, forwarding each GL callback to the GLESJNILib natives.
 * It renders only on request, and a RenderThread started at construction requests a frame about
 * every 5 ms until destroy. setImageSize must be called before the surface is created, since
 * onSurfaceCreated passes those values to native init. A surface size change calls
 * Convert.startPlay, which begins decoding.
 */
package com.solronix.finevu2.ai;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GLESJNIView extends GLSurfaceView implements GLSurfaceView.Renderer {

    private static final boolean DEBUG = true;

    private int mWidth;
    private int mHeight;
    private float mColorCount;
    private static final String TAG = "GLESJNI";
    private RenderThread mRenderThread;
    private Thread mThread;
    Convert mConvert;

    public GLESJNIView(Context context) {
        this(context, null);
    }

    public GLESJNIView(Context context, AttributeSet attrs) {
        super(context, attrs);
        view_init();

        // The view must be inflated inside a Convert activity; any other context makes this cast
        // throw.
        mConvert = (Convert)context;
    }

    private void view_init() {

        int redSize = 8;
        int greenSize = 8;
        int blueSize = 8;
        int alphaSize = 0;
        int depthSize = 16;
        int stencilSize = 0;
        // Requests 8-bit RGB, no alpha, a 16-bit depth buffer and no stencil, with an OpenGL ES 2
        // context.
        setEGLConfigChooser(redSize, greenSize, blueSize, alphaSize, depthSize, stencilSize);
        setEGLContextClientVersion(2);

        setRenderer(this);
        requestFocus();
        // GLSurfaceView requires setRenderer before setRenderMode. In when-dirty mode, frames are
        // drawn only when RenderThread requests them.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // The request loop starts immediately and runs until destroy calls stopThread.
        mRenderThread = new RenderThread(this);
        mThread = new Thread(mRenderThread);
        mThread.start();

    }

    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
        GLESJNILib.init(mWidth, mHeight, mColorCount);
    }

    public void onSurfaceChanged(GL10 gl, int w, int h)
    {
        GLESJNILib.resize(w, h);
        // This runs on the GL thread and may repeat on each resize; startPlay guards its own
        // one-time work.
        mConvert.startPlay();
    }

    public void onDrawFrame(GL10 gl) {

        GLESJNILib.step();
    }

    /**
     * Stops the render request loop first, then finishes the native GL side.
     */
    public void destroy() {
        Log.i(TAG, "GLESJNIView : destroy");
        mRenderThread.stopThread();
        GLESJNILib.finish();
    }

    public void stop() {
        GLESJNILib.stop();
        Log.i(TAG, "GLESJNIView : stop");
    }

    public void play() {
        Log.i(TAG, "GLESJNIView : play");
        GLESJNILib.play();
    }

    public void setImageSize( int w, int h, float col_count) {
        Log.i(TAG, "GLESJNIView : setImageSize" + " width=" + w + " height=" + h + " colorCount=" + col_count);
        mWidth = w;
        mHeight = h;
        mColorCount = col_count;
    }
    public void sendRequestRender() {
        this.requestRender();
    }
}
