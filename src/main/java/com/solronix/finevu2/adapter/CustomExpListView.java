package com.solronix.finevu2.adapter;

import android.content.Context;
import android.widget.ExpandableListView;

/**
 * The ExpandableListView that ParentLevelAdapter nests for the second and third setting levels.
 * A list inside a list row gets no height of its own, so it measures itself with all its rows.
 */
public class CustomExpListView extends ExpandableListView {

    public CustomExpListView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
