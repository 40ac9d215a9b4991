/*
 * Supplies the fragments for a tabbed pager: position 0 is the event tab and position 1 the
 * history tab. Which event tab is built depends on a saved preference read each time the pager
 * asks for that page.
 */
package com.solronix.finevu2.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.solronix.finevu2.ui.TabFragmentEvent;
import com.solronix.finevu2.ui.TabFragmentEventAi2;
import com.solronix.finevu2.ui.TabFragmentHistory;
import com.solronix.finevu2.util.PrefManager;

public class PagerAdapter extends FragmentStatePagerAdapter {
    private Context mContext;
    /**
     * Reported to the pager as the page count; getItem builds fragments only for positions 0 and
     * 1.
     */
    int mNumOfTabs;

    private PrefManager mPrefManager;

    public PagerAdapter(Context context, FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mContext = context;
        this.mNumOfTabs = NumOfTabs;

        // Kept for the adapter's lifetime so getItem can check the preference when a page is
        // created.
        mPrefManager = new PrefManager(context);
    }

    @Override
    public Fragment getItem(int position) {
        // Returns a new fragment on each call; FragmentStatePagerAdapter calls this only when it
        // must create a page that is not already held.
        switch (position) {
            case 0:
                if ( mPrefManager.isSupportAi2() == true ) {
                    return new TabFragmentEventAi2();
                }
                else {
                    return new TabFragmentEvent();
                }
            case 1:
                return new TabFragmentHistory();
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
