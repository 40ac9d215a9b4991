/*
 * Shows a two-tab event screen backed by a ViewPager, starting on the tab given by the launching
 * intent's "tabnumber" extra. Opening it resets the stored launcher badge count to zero. While it
 * is alive, it listens for local BR_SHOW_LOADING and BR_HIDE_LOADING broadcasts to show or dismiss
 * a progress dialog. Other components can reach it through getInstance() and the static tab
 * fields. Selecting the second tab logs an analytics event and broadcasts a request for history
 * data.
 */
package com.solronix.finevu2.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.solronix.finevu2.R;
import com.solronix.finevu2.adapter.PagerAdapter;
import com.solronix.finevu2.util.FineVuDialogFragment;
import com.solronix.finevu2.util.FirebaseEventAPI;
import com.solronix.finevu2.util.Util;
import com.google.android.material.tabs.TabLayout;

public class MyCarEventActivity extends BaseActivity {
    static final String TAG = "MyCarEventActivity";
    private static MyCarEventActivity mActivity;
    /**
     * Static flag that onCreate sets to true when the activity opens on the second tab.
     */
    public static boolean mbShowHistory = false;
    /**
     * Index of the selected tab, kept current by the tab listener: 0 for the tab that logs the
     * event-tab event and 1 for the one that logs the drive-tab event.
     */
    public static int mTabNumber = 0;
    public static final String BR_SHOW_LOADING = "BR_SHOW_LOADING";
    public static final String BR_HIDE_LOADING = "BR_HIDE_LOADING";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is assigned before receiver registration because registration uses it as the
        // context. getInstance() returns the most recently created instance until it is destroyed.
        mActivity = this;
        setContentView(R.layout.activity_mycar_event);

        titleText.setText(R.string.lte_history_title);
        topBarRBtn.setVisibility(View.INVISIBLE);
        clearBadge();

        topBarLBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BR_SHOW_LOADING);
        intentFilter.addAction(BR_HIDE_LOADING);
        // The receiver is registered with the process-wide LocalBroadcastManager. It must be
        // unregistered in onDestroy, or it keeps this activity reachable after it is gone.
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(mBroadcastReceiver, intentFilter);

        // Any value other than 1, including a missing extra (which defaults to 0), opens the first
        // tab.
        mTabNumber = getIntent().getIntExtra("tabnumber", 0);
        if (mTabNumber == 1) {
            mbShowHistory = true;
        }

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.lte_history_tab1)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.lte_history_tab2)));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabTextColors(Color.parseColor("#333333"), Color.parseColor("#f37120"));

        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        final PagerAdapter adapter = new PagerAdapter(getApplicationContext(), getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        // Swiping pages moves the tab indicator, and the tab listener below handles the opposite
        // direction.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // This jump happens before the tab-selected listener is attached. Opening on tab 1
        // therefore sends neither the analytics event nor the history broadcast that a user tap
        // would send.
        if (mTabNumber == 1) {
            viewPager.setCurrentItem(1);
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mTabNumber = tab.getPosition();
                viewPager.setCurrentItem(tab.getPosition());
                if (mTabNumber == 0) {
                    FirebaseEventAPI.sendFirebaseLog("BTN_EVENT_TAB_EVENT");
                } else if (mTabNumber == 1) {
                    FirebaseEventAPI.sendFirebaseLog("BTN_EVENT_TAB_DRIVE");
                    // Asks the history tab to load its data each time the second tab is selected.
                    Util.sendLoaclBroadcast(mActivity, "TabFragmentHistory.BR_GET_HISTORY");
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Do nothing
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Do nothing
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Other components send these actions to show or hide a loading dialog over this
            // screen.
            if (action.equals(BR_SHOW_LOADING)) {
                showProgressDlg("조회 중 입니다.");
            } else if (action.equals(BR_HIDE_LOADING)) {
                dismissProgressDlg();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Exceptions from unregistering are printed and swallowed so that teardown continues.
        try {
            LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A newer instance may already have replaced the static reference, so it is cleared only
        // if it still points here.
        if (mActivity == this) {
            mActivity = null;
        }
    }

    public static MyCarEventActivity getInstance() {
        return mActivity;
    }

    /**
     * Shows a one-button dialog with the given message, whose OK button just closes it.
     */
    public void showInfoDialog(int msgResId) {
        showConfirmDialog(msgResId, 0, new FineVuDialogFragment.OnDialogButtonClick() {
            @Override
            public void firstBtnClick(String tag) {
                closeDialog();
            }

            @Override
            public void secondBtnClick(String tag) {
                // nothing
            }
        }, 0, R.string.btn_ok, 0, 0, "");
    }

    /**
     * Stores a badge count of zero and broadcasts a zero badge update naming this package and the
     * intro activity class, for launchers that listen for that action.
     */
    private void clearBadge() {
        prefManager.setInt("PREF_KEY_BADGE_COUNT", 0);
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count_package_name", getPackageName());
        intent.putExtra("badge_count_class_name", "com.solronix.finevu2.IntroActivity");
        intent.putExtra("badge_count", 0);
        sendBroadcast(intent);
    }
}
