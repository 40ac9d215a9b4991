/*
 * Runs ML Kit QR scanning on images supplied through the base class and looks for text codes that
 * carry a serial, a registration value and a password. onSuccess draws each detected code, splits
 * its payload into those three fields and hands them to checkCode. checkCode parses the numbers
 * and asks isValidPwd to recompute the password from their sum. The first code that passes is
 * reported to the listener set with setListener, and then the processor stops and closes its
 * scanner.
 */
package com.solronix.finevu2.ml.barcodescanner;

import android.content.Context;
import android.util.Log;

import com.solronix.finevu2.ml.GraphicOverlay;
import com.solronix.finevu2.ml.VisionProcessorBase;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public class BarcodeScannerProcessor extends VisionProcessorBase<List<Barcode>> {

    private static final String TAG = "BarcodeProcessor";

    /**
     * Created once in the constructor and closed in stop.
     */
    private final BarcodeScanner barcodeScanner;
    /**
     * Set through setListener before scanning starts; checkCode calls it directly when a code
     * passes.
     */
    private BarcodeScannerListener mListener;

    public BarcodeScannerProcessor(Context context) {
        super(context);
        // Only QR codes are scanned
        BarcodeScannerOptions options =
                new BarcodeScannerOptions.Builder()
                        .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                        .build();

        barcodeScanner = BarcodeScanning.getClient(options);
    }

    public void setListener(BarcodeScannerListener listener) {
        mListener = listener;
    }


    @Override
    public void stop() {
        super.stop();
        barcodeScanner.close();
    }

    @Override
    protected Task<List<Barcode>> detectInImage(InputImage image) {
        return barcodeScanner.process(image);
    }

    @Override
    protected void onSuccess(
            List<Barcode> barcodes, GraphicOverlay graphicOverlay) {
        if (barcodes.isEmpty()) {
            Log.v("LogTagForTest", "No barcode has been detected");
        }
        // Every code is drawn on the overlay before its payload is checked, so codes of other
        // value types still appear, but only TYPE_TEXT codes are parsed.
        for (int i = 0; i < barcodes.size(); ++i) {
            // These are reset per barcode, so each code is checked on its own fields only.
            String sn = "";
            String reg = "";
            String pwd = "";
            Barcode barcode = barcodes.get(i);
            graphicOverlay.add(new BarcodeGraphic(graphicOverlay, barcode));
            int valueType = barcode.getValueType();
            switch (valueType) {
                case Barcode.TYPE_TEXT:
                    try {
                        String rawValue = barcode.getRawValue();
                        Log.d(TAG, " QR " + " valueType " + valueType);
                        // Expected payload: "FINEVU:S:<serial>,R:<reg>,P:<password>"
                        if (rawValue != null && rawValue.contains("FINEVU:")) {
                            // Every "FINEVU:" occurrence is removed and the rest is split on
                            // commas. Each part is matched by substring, so a later part with the
                            // same tag replaces an earlier one, and parts with none of S:, R: or
                            // P: are ignored.
                            String data = rawValue.replace("FINEVU:", "");
                            String[] datas = data.split(",");
                            for (String s : datas) {
                                if (s.contains("S:")) {
                                    sn = s.replace("S:", "");
                                } else if (s.contains("R:")) {
                                    reg = s.replace("R:", "");
                                } else if (s.contains("P:")) {
                                    pwd = s.replace("P:", "");
                                }
                            }
                            if (checkCode(sn, reg, pwd)) {
                                Log.i(TAG, " ====   QR Found ====");
                                // Stopping closes the scanner, and the return skips any remaining
                                // codes in this result so the listener fires once.
                                stop();
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    private boolean checkCode(String sn, String reg, String pwd) {
        Log.d(TAG, " QR Check sn: " + sn + ", reg : " + reg);
        try {
            // Empty fields fail here. Non-numeric serial or registration values throw
            // NumberFormatException, which the catch turns into false, and both numbers must also
            // be positive.
            if (sn.length() > 0 && reg.length() > 0 && pwd.length() > 0) {
                long lngsn = Long.parseLong(sn);
                long lnghReg = Long.parseLong(reg);
                long sum = lnghReg + lngsn;
                if (lngsn > 0 && lnghReg > 0) {
                    if (isValidPwd(sum, pwd)) {
                        if(reg.length() > 0){
                            mListener.OnSuccess(sn, reg, pwd);
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, " checkCode Exception ");
            e.printStackTrace();
        }
        return false;

    }

    private boolean isValidPwd(long sum, String pwd) {
        try {
            long pwdLong = Long.parseLong(pwd);
            // Adds the millions part, the thousands part and the last three digits of the sum,
            // triples the total and keeps three digits. For serial 1000 and registration 234 the
            // sum is 1234, which gives (0 + 1 + 234) * 3 % 1000 = 705, so only a password that
            // parses to 705 passes, including "0705".
            long a = ((sum / 1000000) + (sum / 1000) + (sum % 1000)) * 3 % 1000;

            Log.d(TAG, " isValidPwd sum: " + sum);
            return pwdLong == a;
        } catch (Exception e) {
            Log.d(TAG, " isValidPwd Exception ");
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onFailure(Exception e) {
        // Failures are only logged; the listener is not told.
        Log.e(TAG, "Barcode detection failed " + e);
    }

    public interface BarcodeScannerListener {
         void OnSuccess(String deviceId, String deviceReg, String pwd) ;
    }
}
