package com.solronix.finevu2.ai;

/**
 * Encoder of processed bitmaps into the output video on the Java side. Tensorflow only keeps a
 * field of this type (it stays null): the frames are encoded natively, through
 * Tensorflow.nativeContinueEncoding.
 */
public class BitmapToVideoEncoder {
}
