/*
 * Shows a single-choice list of option strings and marks with an image the row whose position
 * equals selectedIndex. Tapping a row stores that position as an int under the preference key
 * given to the constructor, then redraws the list so the mark moves. The caller fills the rows
 * with addItem and passes the initially selected index.
 */
package com.solronix.finevu2.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solronix.finevu2.R;
import com.solronix.finevu2.util.PrefManager;

import java.util.ArrayList;

public class SettingDetailAdapter extends BaseAdapter {
    private ArrayList<String> settingData = null;
    private LayoutInflater inflater = null;
    /**
     * -1 matches no position, so no row is marked until a row is tapped or an index is set.
     */
    private int selectedIndex = -1;
    private String prefId = "";
    private Context mContext;
    protected PrefManager prefManager;

    public SettingDetailAdapter(int selectedIndex, String prefId, Context mContext) {
        this.settingData = new ArrayList<String>();
        this.selectedIndex = selectedIndex;
        this.prefId = prefId;
        this.mContext = mContext;
        prefManager = new PrefManager(mContext.getApplicationContext());
    }

    @Override
    public int getCount() {
        return settingData.size();
    }

    @Override
    public Object getItem(int position) {
        return settingData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();

            inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_setting_detail, null);

            viewHolder.settingTitle = (TextView) convertView.findViewById(R.id.setting_detail_title);
            viewHolder.settingLayout = (LinearLayout) convertView.findViewById(R.id.setting_detail_layout);
            viewHolder.settingImg = (ImageView) convertView.findViewById(R.id.setting_detail_img);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.settingTitle.setText(settingData.get(position));

        // INVISIBLE rather than GONE keeps the image's space, so titles stay aligned whether
        // marked or not.
        if (position == selectedIndex) {
            viewHolder.settingImg.setVisibility(View.VISIBLE);
        } else {
            viewHolder.settingImg.setVisibility(View.INVISIBLE);
        }

        viewHolder.settingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: tapping the third row stores 2 under prefId, then notifyDataSetChanged
                // rebinds every visible row so only position 2 shows the image.
                selectedIndex = position;
                Log.d("select Index", "IndexNum : " + selectedIndex);

                prefManager.setInt(prefId, selectedIndex);
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    public void setSelectedIndex(int selectedIndex) {
        // Does not call notifyDataSetChanged, so the mark moves only on the next redraw.
        this.selectedIndex = selectedIndex;
    }

    public void addItem(String addData) {
        settingData.add(addData);
    }

    public void removeAll() {
        // Empties the list by removing it from itself; the view is not notified here.
        settingData.removeAll(settingData);
    }

    public void remove(int position) {
        settingData.remove(position);
    }

    private class ViewHolder {
        public LinearLayout settingLayout;
        public TextView settingTitle;
        public ImageView settingImg;
    }
}
