/*
 * Shows an advertising image in a dialog with a close button and a hide button, and opens a web
 * page when the image is tapped. The LoadImage AsyncTask downloads the image once into a static
 * bitmap, so later dialogs in the same process reuse it instead of fetching again. Both buttons
 * write a preference before closing: hide stores the current time and close clears it. Code that
 * reads that key decides when the ad appears again.
 */
package com.solronix.finevu2.ui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solronix.finevu2.R;
import com.solronix.finevu2.util.FirebaseEventAPI;
import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.PrefManager;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AdDialog extends Dialog {
    private static final String TAG = AdDialog.class.getSimpleName();

    private Context mContext;
    private View mView;
    private ProgressDialog progDlg;
    protected PrefManager prefManager;
    private LinearLayout mlayoutBtn;

    // AD
    private LoadImage task;
    public ImageView adImg;
    /**
     * Static, so one downloaded copy outlives each dialog instance; it stays null until a download
     * decodes successfully.
     */
    private static Bitmap bmImg;
    /**
     * Public and static, so it can be reassigned before a dialog starts its download.
     */
    public static String imgUrl = "http://cdn.example/app/ad_banner_1020_927.png";
    private Button mbtnHide7days;
    private Button mbtnClose;
    private String mAadUrl = "http://mobile.example";

    public AdDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A ColorDrawable of 0 is fully transparent, so only the layout's own content is visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setCanceledOnTouchOutside(true);

        this.mContext = context;

        prefManager = new PrefManager(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init_UI();

        // Either branch ends with the image scaled to 1440 x 1372 and placed above the button row;
        // the download branch does this later in onPostExecute.
        if (bmImg == null) {
            task = new LoadImage();
            task.execute(imgUrl);
        } else {
            adImg.setImageBitmap(Bitmap.createScaledBitmap(bmImg, 1440, 1372, false));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Anchoring the image above the button row keeps the buttons visible however tall the
            // image is.
            params.addRule(RelativeLayout.ABOVE, mlayoutBtn.getId());
            adImg.setLayoutParams(params);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    private void init_UI() {
        setContentView(R.layout.dialog_ad);

        mlayoutBtn = (LinearLayout) findViewById(R.id.layout_btn);
        adImg = (ImageView) findViewById(R.id.iv_ad);
        adImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the tap to Firebase before leaving the app to view the ad link.
                FirebaseEventAPI.sendFirebaseLog("BTN_MAIN_AD");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mAadUrl));
                mContext.startActivity(intent);
            }
        });
        mView = findViewById(R.id.empty_view);
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d(TAG, "# AD Checked dismiss");
				// Goes through this class's dismiss, which also closes any progress dialog.
				AdDialog.this.dismiss();
            }
        });
        mbtnHide7days = (Button)findViewById(R.id.btn_hide7days);
        mbtnHide7days.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    long time = System.currentTimeMillis();
                    Logger.d(TAG, "# AD Checked Time 1 : " + time);
                    // The time is stored as a decimal string only when it is positive; a failure
                    // is printed and the dialog still closes.
                    if(time > 0) {
                        Logger.d(TAG, "# AD Checked Time 2 : " + Long.toString(time));
                        prefManager.setString("PREF_KEY_AD_TIME", Long.toString(time));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Calls Dialog.dismiss directly, skipping this class's override.
                AdDialog.super.dismiss();
            }
        });
        mbtnClose = (Button)findViewById(R.id.btn_close);
        mbtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the stored time replaces any earlier hide timestamp.
                prefManager.setString("PREF_KEY_AD_TIME", "");

                AdDialog.super.dismiss();
            }
        });
    }

    /**
     * Downloads the first URL on a background thread and decodes it into the static bitmap, then
     * applies it to the image view on the UI thread.
     */
    public class LoadImage extends AsyncTask<String, Integer, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... urls) {
            HttpURLConnection conn = null;
            try {
                URL myFileUrl = new URL(urls[0]);
                // Wraps the connection with Firebase Performance Monitoring so the request is
                // measured.
                conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(myFileUrl.openConnection());
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                try {
                    bmImg = BitmapFactory.decodeStream(is);
                } finally {
                    // The stream is closed even if decoding throws, and the outer finally
                    // disconnects the connection.
                    is.close();
                }
            } catch (IOException e) {
                // On an IO error the bitmap keeps its previous value, null on a first attempt, and
                // onPostExecute then leaves the image unchanged.
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // Returns the shared field; onPostExecute reads the field rather than its argument.
            return bmImg;
        }

        @Override
        protected void onPostExecute(Bitmap img) {
            // decodeStream returns null for data that is not an image, so this check also covers
            // responses that cannot be decoded.
            if(bmImg!=null) {
                adImg.setImageBitmap(Bitmap.createScaledBitmap(bmImg, 1440, 1372, false));

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ABOVE, mlayoutBtn.getId());
                adImg.setLayoutParams(params);
            }
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Closes any progress dialog along with this one.
        dismissProgressDlg();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.dismiss();
    }

    private void showProgressDlg(String msg) {
        // Drops any previous progress dialog first, so at most one reference is held.
        dismissProgressDlg();

        progDlg = new ProgressDialog(mContext, R.style.myDialog);
        progDlg.setMessage(msg);
        progDlg.setCancelable(true);
        progDlg.show();
    }

    private boolean isProgressDlgShowing() {
        // Reports whether a reference is held, not whether the dialog is currently visible.
        if (progDlg != null) {
            return true;
        }
        return false;
    }

    private void dismissProgressDlg() {
        try {
            if (progDlg != null) {
                progDlg.dismiss();
                progDlg = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();

        }
    }

}
