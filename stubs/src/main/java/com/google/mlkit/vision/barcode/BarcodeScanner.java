// Stand-in for ML Kit barcode scanning: finds the QR codes in an image with zxing (QR codes are the
// only format this stand-in reads), on its own worker thread; the Task's listeners run on the main
// thread. After close() every scan fails.
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class BarcodeScanner {
    private final BarcodeScannerOptions mOptions;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    BarcodeScanner(BarcodeScannerOptions options) {
        mOptions = options;
    }

    public Task<List<Barcode>> process(final InputImage image) {
        final TaskCompletionSource<List<Barcode>> source = new TaskCompletionSource<>();
        try {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        source.setResult(scan(image));
                    } catch (RuntimeException e) {
                        source.setException(e);
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            source.setException(new IllegalStateException("The scanner is closed", e));
        }
        return source.getTask();
    }

    public void close() {
        mExecutor.shutdownNow();
    }

    private List<Barcode> scan(InputImage image) {
        // Options that leave out QR codes give an empty list here, whereas ML Kit would still find
        // codes of the requested formats.
        if (!mOptions.wants(Barcode.FORMAT_QR_CODE)) {
            return Collections.emptyList();
        }
        int width = image.getWidth();
        int height = image.getHeight();
        LuminanceSource luminance;
        Bitmap bitmap = image.getBitmapInternal();
        if (bitmap != null) {
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            luminance = new RGBLuminanceSource(width, height, pixels);
        } else {
            luminance = new PlanarYUVLuminanceSource(image.getByteArrayInternal(), width, height, 0, 0, width, height, false);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        Result[] results;
        try {
            results = new QRCodeMultiReader().decodeMultiple(new BinaryBitmap(new HybridBinarizer(luminance)), hints);
        } catch (NotFoundException e) {
            return Collections.emptyList();
        }
        List<Barcode> barcodes = new ArrayList<>();
        for (Result result : results) {
            barcodes.add(new Barcode(result.getText(),
                    boundingBox(result.getResultPoints(), width, height, image.getRotationDegrees())));
        }
        return barcodes;
    }

    /** The box around the code's corner points, turned the way the upright image is. */
    private static Rect boundingBox(ResultPoint[] points, int width, int height, int rotation) {
        Rect box = null;
        for (ResultPoint p : points) {
            int x = Math.round(p.getX());
            int y = Math.round(p.getY());
            int rx;
            int ry;
            switch (rotation) {
                case 90:
                    rx = height - 1 - y;
                    ry = x;
                    break;
                case 180:
                    rx = width - 1 - x;
                    ry = height - 1 - y;
                    break;
                case 270:
                    rx = y;
                    ry = width - 1 - x;
                    break;
                default:
                    rx = x;
                    ry = y;
                    break;
            }
            if (box == null) {
                box = new Rect(rx, ry, rx, ry);
            } else {
                box.union(rx, ry);
            }
        }
        return box;
    }
}
