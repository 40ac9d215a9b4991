package com.solronix.finevu2.util;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Asks the system media scanner to index a file, so galleries list it.
 */
public class MediaScanner {
    private static final String TAG = "MediaScanner";

    private Context mContext;

    public static MediaScanner newInstance(Context context) {
        return new MediaScanner(context);
    }

    private MediaScanner(Context context) {
        mContext = context;
    }

    public void mediaScanning(String path) {
        MediaScannerConnection.scanFile(mContext, new String[]{path}, null,
                (scannedPath, uri) -> Logger.d(TAG, "scanned " + scannedPath + " : " + uri));
    }
}
