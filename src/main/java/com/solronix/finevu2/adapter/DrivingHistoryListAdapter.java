/*
 * Supplies ListView rows for driving history, each showing a distance string, a time string and a
 * fixed drive icon. It reuses the alarm history row layout and sets only three of that layout's
 * views. addItem appends and removeAll clears, and neither calls notifyDataSetChanged, so the
 * caller must refresh the list view afterwards.
 */
package com.solronix.finevu2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solronix.finevu2.R;

import java.util.ArrayList;

public class DrivingHistoryListAdapter extends BaseAdapter
{
    private ArrayList<ListViewItem> listViewItemList = new ArrayList<ListViewItem>();

    public DrivingHistoryListAdapter()
    {
    }

    @Override
    public int getCount()
    {
        return listViewItemList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final Context context = parent.getContext();
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // This is the same layout the alarm history adapter uses. Its arrow and AI badge views
            // are never touched here, so they keep their inflated state.
            convertView = inflater.inflate(R.layout.alarm_history_listview_item, parent, false);
        }

        ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_Icon);
        TextView distTextVeiw = (TextView) convertView.findViewById(R.id.tvDistance);
        TextView timeTextView = (TextView) convertView.findViewById(R.id.tvTime);

        ListViewItem listViewItem = listViewItemList.get(position);

        if (listViewItem != null)
        {
            // The distance goes into the view with the tvDistance id and the time into tvTime. The
            // icon is reset on every bind, so a recycled row cannot show a different picture.
            distTextVeiw.setText(listViewItem.getDistance());
            timeTextView.setText(listViewItem.getTime());
            imageView.setBackgroundResource(R.drawable.img_event_drive_list);
        }
        return convertView;
    }

    @Override
    public ListViewItem getItem(int position)
    {
        return listViewItemList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position is used as the id, so ids follow list order and are not tied to item
        // content.
        return position;
    }

    public void addItem(String distance, String time)
    {
        ListViewItem item = new ListViewItem();

        item.setDistance(distance);
        item.setTime(time);

        listViewItemList.add(item);
    }

    public void removeAll()
    {
        if(listViewItemList != null)
        {
            listViewItemList.clear();
        }
    }

    /**
     * The fields start as null, but addItem always sets both before adding the item.
     */
    public class ListViewItem
    {
        private String mstrDistance;
        private String mstrTime;

        public void setDistance(String _mstrDistance)
        {
            this.mstrDistance = _mstrDistance;
        }

        public String getDistance()
        {
            return this.mstrDistance;
        }

        public void setTime(String _mstrTime)
        {
            this.mstrTime = _mstrTime;
        }

        public String getTime()
        {
            return this.mstrTime;
        }
    }
}
