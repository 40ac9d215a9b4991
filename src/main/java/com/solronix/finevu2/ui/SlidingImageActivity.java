/*
 * Shows a list of image file paths, passed in the launching intent's "path" string-list extra, as
 * swipeable pages and lets the user share the image on screen. onCreate wires every control. The
 * info button shows a text view for ten seconds, the close button finishes the activity, and the
 * pager's scroll listener keeps the index label and idx in step with the visible page. The share
 * button reads idx to pick which path to send, so idx is the state shared between the pager
 * listener and the share handler.
 */
package com.solronix.finevu2.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.solronix.finevu2.R;
import com.solronix.finevu2.ui.custom.SlidingImage_Adapter;
import com.solronix.finevu2.util.FileManager;
import com.solronix.finevu2.util.Logger;

import java.io.File;
import java.util.ArrayList;

public class SlidingImageActivity extends AppCompatActivity {
    private static final String TAG = SlidingImageActivity.class.getSimpleName();
    private ImageButton mibClose;
    private TextView mtvIndex, mtvInfo;
    private ImageButton mibInfo;
    SlidingImage_Adapter adapter;
    ViewPager viewPager;
    private Button shareBtn;
    private ArrayList<String> malCaptureImg;
    /**
     * Position of the page last reported by the pager. It starts at 0, so sharing before any swipe
     * sends the first image.
     */
    private int idx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sliding_images);

        this.mtvIndex = (TextView)findViewById(R.id.tvIndex);
        this.mtvInfo = (TextView)findViewById(R.id.tv_info);
        this.mibInfo = (ImageButton)findViewById(R.id.ibtnInfo);
        this.mibInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only acts while the info text is hidden, so taps while it is showing do not
                // queue extra hide timers.
                if(mtvInfo.getVisibility() == View.GONE) {
                    mtvInfo.setVisibility(View.VISIBLE);
                    // The Handler is built on the thread running onClick, which is the main
                    // thread, and fires once after 10000 ms to hide the info text again.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(mtvInfo != null) {
                                            mtvInfo.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 10000); // 10초 후 정보 숨김
                }
            }
        });
        this.mibClose = (ImageButton)findViewById(R.id.ibtnClose);
        this.mibClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // This is null if the launching intent carried no "path" extra.
        malCaptureImg = getIntent().getStringArrayListExtra("path");
        idx = 0;
        shareBtn = findViewById(R.id.img_share_btn);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null and empty checks keep malCaptureImg.get(idx) from running when there is
                // no path.
                if(malCaptureImg != null && malCaptureImg.size() > 0) {
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.setType("image/*");
                    share.putExtra(Intent.EXTRA_SUBJECT, "Subject");
                    share.putExtra(Intent.EXTRA_TITLE, "Title");
                    String pathName = malCaptureImg.get(idx);

                    // On API 29 and above the file is looked up by its name alone, the text after
                    // the last '/'; for example "/a/b/img1.jpg" gives "img1.jpg". If FileManager
                    // returns no Uri, no chooser is shown.
                    if(Build.VERSION.SDK_INT >= 29) {
                        String name = pathName.substring(pathName.lastIndexOf("/") + 1);
                        Logger.d(TAG, "# [Share] pathName : " + pathName);
                        Logger.d(TAG, "# [Share] name : " + name);

                        Uri uri = FileManager.getImagesUri(SlidingImageActivity.this.getApplicationContext(), name);
                        if(uri != null){
                            // The read grant lets the app picked in the chooser open the content
                            // Uri.
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            share.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(share, "파일 공유"));
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= 24) {
                            Logger.d(TAG, "Share file : " + pathName);
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(SlidingImageActivity.this, "com.solronix.finevu2.FinevuApp.fileprovider", new File(pathName)));
                            startActivity(Intent.createChooser(share, "파일 공유"));
                        } else {
                            share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + pathName));
                            startActivity(Intent.createChooser(share, "파일 공유"));
                        }
                    }
                }
            }
        });

        viewPager = (ViewPager) findViewById(R.id.pager);
        // The adapter also receives the index label along with the path list.
        adapter = new SlidingImage_Adapter(SlidingImageActivity.this, malCaptureImg, mtvIndex);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // Page positions are zero-based, so position 0 of 5 images shows "1/5".
                String str = (i + 1) + "/" + malCaptureImg.size();
                mtvIndex.setText(str);
                idx = i;
            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }
}
