/*
 * Static JNI bindings to the gles-jni library; GLESJNIView calls init, resize and step from its
 * renderer callbacks.
 */
package com.solronix.finevu2.ai;

public class GLESJNILib {

    static {
        System.loadLibrary("gles-jni");
    }

    public static native void init(int width, int height, float colorCount);

    public static native void resize(int width, int height);

    public static native void step();

    public static native void stop();

    public static native void play();

    public static native void finish();

}
