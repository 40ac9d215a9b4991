/*
 * Draws a filmstrip of one video. setVideo or a size change starts loadFrames, which reads the
 * frames on a background task and hands the finished list back to the main thread, where onDraw
 * paints it left to right. mVideoUri decides whether a finished load is still wanted, and
 * mLoadedWidth/mLoadedHeight hold the size of the last load.
 */
package com.solronix.finevu2.ai.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.solronix.finevu2.ai.utils.BackgroundExecutor;
import com.solronix.finevu2.ai.utils.UiThreadExecutor;
import com.solronix.finevu2.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Strip of frames taken from the video at even steps over its length, side by side across the
 * view. Each frame is a square as tall as the view. Frames are read in the background (task id
 * "") and shown on the main thread once all are read; a frame that can't be read leaves its
 * square empty.
 */
public class TimeLineView extends View {

    private static final String TAG = "TimeLineView";

    private Uri mVideoUri;
    /**
     * Size the last load was started for; onSizeChanged skips a reload when the new size matches
     * it.
     */
    private int mLoadedWidth;
    private int mLoadedHeight;
    private List<Bitmap> mBitmapList = null;

    public TimeLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setVideo(Uri data) {
        mVideoUri = data;
        // Clear the old strip at once so frames of the previous video are not drawn while the new
        // ones load.
        mBitmapList = null;
        invalidate();
        // Before the first layout the size is 0; onSizeChanged then starts the load once the view
        // has a size.
        if (getWidth() > 0 && getHeight() > 0) {
            loadFrames(getWidth(), getHeight());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        if (mVideoUri != null && w > 0 && h > 0 && (w != mLoadedWidth || h != mLoadedHeight)) {
            loadFrames(w, h);
        }
    }

    private void loadFrames(final int viewWidth, final int viewHeight) {
        mLoadedWidth = viewWidth;
        mLoadedHeight = viewHeight;
        final Uri uri = mVideoUri;
        final Context context = getContext();

        BackgroundExecutor.execute("", new Runnable() {
            @Override
            public void run() {
                final List<Bitmap> thumbnailList = new ArrayList<>();
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(context, uri);

                    String durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // A missing duration counts as 0 ms, so every frame is read at time 0.
                    long videoLengthInMs = (durationText == null) ? 0 : Long.parseLong(durationText);

                    // One square per view height, rounded up so the strip reaches the right edge:
                    // 530 x 100 px gives ceil(5.3) = 6 frames, the last one clipped.
                    int numThumbs = (int) Math.ceil((float) viewWidth / viewHeight);
                    // Step in microseconds, the unit of getFrameAtTime: a 60 000 ms video with 6
                    // frames gives 10 000 000 µs, so frames at 0, 10, 20 ... 50 s.
                    long interval = videoLengthInMs * 1000 / numThumbs;

                    for (int i = 0; i < numThumbs; ++i) {
                        // An interrupted task returns without posting anything, so the view keeps
                        // what it had.
                        if (Thread.currentThread().isInterrupted()) {
                            return;
                        }
                        Bitmap bitmap = retriever.getFrameAtTime(i * interval, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        if (bitmap != null) {
                            bitmap = Bitmap.createScaledBitmap(bitmap, viewHeight, viewHeight, false);
                        }
                        // A null entry is kept so that later frames stay in their own slots.
                        thumbnailList.add(bitmap);
                    }
                } catch (RuntimeException e) {
                    // A failure part way keeps the frames read so far; that partial list is still
                    // posted.
                    Logger.e(TAG, "loadFrames : " + uri + " : " + e);
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception e) {
                    }
                }

                UiThreadExecutor.runTask("", new Runnable() {
                    @Override
                    public void run() {
                        // Drop the result if setVideo switched to another video while this load
                        // ran.
                        if (uri.equals(mVideoUri)) {
                            mBitmapList = thumbnailList;
                            invalidate();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmapList == null) {
            return;
        }
        canvas.save();
        int x = 0;
        for (Bitmap bitmap : mBitmapList) {
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, x, 0, null);
            }
            // Advance one slot even for a missing frame, matching the square size used when
            // scaling.
            x += getHeight();
        }
        canvas.restore();
    }
}
