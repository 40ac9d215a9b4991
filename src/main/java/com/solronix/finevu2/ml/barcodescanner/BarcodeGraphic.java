/*
 * Each graphic holds one barcode and is drawn by the overlay in its onDraw. draw maps the
 * barcode's bounding box from image to view coordinates with translateRect, strokes the box, and
 * puts the raw value on a white filled label above it.
 */
package com.solronix.finevu2.ml.barcodescanner;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.solronix.finevu2.ml.GraphicOverlay;
import com.google.mlkit.vision.barcode.Barcode;

/**
 * Draws a box around a barcode found in the preview, with its raw value above it.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {

    private static final String TAG = "BarcodeGraphic";

    private static final int MARKER_COLOR = Color.WHITE;
    private static final int TEXT_COLOR = Color.BLACK;
    private static final float TEXT_SIZE = 54.0f;
    private static final float STROKE_WIDTH = 4.0f;

    private final Paint mRectPaint;
    private final Paint mBarcodePaint;
    private final Paint mLabelPaint;
    private final Barcode mBarcode;

    public BarcodeGraphic(GraphicOverlay overlay, Barcode barcode) {
        super(overlay);

        mBarcode = barcode;

        mRectPaint = new Paint();
        mRectPaint.setColor(MARKER_COLOR);
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setStrokeWidth(STROKE_WIDTH);

        mBarcodePaint = new Paint();
        mBarcodePaint.setColor(TEXT_COLOR);
        mBarcodePaint.setTextSize(TEXT_SIZE);

        mLabelPaint = new Paint();
        mLabelPaint.setColor(MARKER_COLOR);
        mLabelPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas) {
        // Without a bounding box nothing is drawn; without a raw value only the box is drawn.
        if (mBarcode.getBoundingBox() == null) {
            return;
        }
        RectF rect = translateRect(new RectF(mBarcode.getBoundingBox()));
        canvas.drawRect(rect, mRectPaint);

        String value = mBarcode.getRawValue();
        if (value == null) {
            return;
        }
        // The value sits on a filled label just above the box.
        float textWidth = mBarcodePaint.measureText(value);
        // With these constants the label is 54 + 2 * 4 = 62 px high and ends at the box's top
        // edge. It is textWidth + 12 px wide, starting 4 px left of the box, and the text baseline
        // sits 4 px above the box top.
        float lineHeight = TEXT_SIZE + 2 * STROKE_WIDTH;
        canvas.drawRect(rect.left - STROKE_WIDTH, rect.top - lineHeight,
                rect.left + textWidth + 2 * STROKE_WIDTH, rect.top, mLabelPaint);
        canvas.drawText(value, rect.left, rect.top - STROKE_WIDTH, mBarcodePaint);
    }
}
