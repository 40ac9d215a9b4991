/*
 * Supplies ListView rows for an event history. addItem appends an item holding time text, an event
 * label, coordinates and a numeric event type. getView reuses or inflates a row, fills in the time
 * and label, and picks the icon, arrow visibility and AI badge from the type id. Neither addItem
 * nor removeAll calls notifyDataSetChanged, so the caller must do that after changing the list.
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

public class AlarmHistoryListAdapter extends BaseAdapter
{
    /**
     * Rows follow insertion order, and a row's position is its index in this list. getItemId
     * returns that position, so ids change when the list is cleared and refilled.
     */
    private ArrayList<ListViewItem> listViewItemList = new ArrayList<ListViewItem>();

    public AlarmHistoryListAdapter()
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
        // ListView passes a recycled row in convertView when it has one, and a new row is inflated
        // only when it does not. For this reason every view set below may still carry values from
        // an earlier row.
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.alarm_history_listview_item, parent, false);
        }

        ImageView iconImageView = (ImageView) convertView.findViewById(R.id.iv_Icon);
        TextView timeTextView = (TextView) convertView.findViewById(R.id.tvTime);
        TextView distTextVeiw = (TextView) convertView.findViewById(R.id.tvDistance);
        ImageView arrow = (ImageView) convertView.findViewById(R.id.arrow);
        ImageView impactAiIcon = (ImageView) convertView.findViewById(R.id.ivImpactAi);

        // An index outside the list throws. addItem never adds null, so the null check below
        // passes for every item it created.
        ListViewItem listViewItem = listViewItemList.get(position);

        if (listViewItem != null)
        {
            timeTextView.setText(listViewItem.getTime());
            distTextVeiw.setText(listViewItem.getEventType());
            // The badge is hidden first so that a recycled row that showed a badge for type 6, 7
            // or 8 does not keep it for other types.
            impactAiIcon.setVisibility(View.GONE);
            // Ids 0 to 4 and 9 hide the arrow and each get their own icon. Ids 5 to 8 show the
            // arrow with the same icon, and 6, 7 and 8 also show AI badges 1, 2 and 3. An unlisted
            // id, say 12, leaves the arrow and icon from whatever row was recycled, with the badge
            // hidden.
            switch (listViewItem.getEventTypeId())
            {
                case 1:
                    // INVISIBLE, unlike GONE, keeps the arrow's space in the layout, so rows with
                    // and without an arrow keep the same width.
                    arrow.setVisibility(View.INVISIBLE);
                    iconImageView.setBackgroundResource(R.drawable.img_event_temp_off);
                    break;
                case 2:
                    arrow.setVisibility(View.INVISIBLE);
                    iconImageView.setBackgroundResource(R.drawable.img_event_battery_low);
                    break;
                case 3:
                    arrow.setVisibility(View.INVISIBLE);
                    iconImageView.setBackgroundResource(R.drawable.img_event_battery_off);
                    break;
                case 4:
                    arrow.setVisibility(View.INVISIBLE);
                    iconImageView.setBackgroundResource(R.drawable.img_event_tow);
                    break;
                case 5:
                    arrow.setVisibility(View.VISIBLE);
                    iconImageView.setBackgroundResource(R.drawable.img_event_pa);
                    break;
                case 6:
                    arrow.setVisibility(View.VISIBLE);
                    impactAiIcon.setVisibility(View.VISIBLE);
                    impactAiIcon.setBackgroundResource(R.drawable.img_ai_1);
                    iconImageView.setBackgroundResource(R.drawable.img_event_pa);
                    break;
                case 7:
                    arrow.setVisibility(View.VISIBLE);
                    impactAiIcon.setVisibility(View.VISIBLE);
                    impactAiIcon.setBackgroundResource(R.drawable.img_ai_2);
                    iconImageView.setBackgroundResource(R.drawable.img_event_pa);
                    break;
                case 8:
                    arrow.setVisibility(View.VISIBLE);
                    impactAiIcon.setVisibility(View.VISIBLE);
                    impactAiIcon.setBackgroundResource(R.drawable.img_ai_3);
                    iconImageView.setBackgroundResource(R.drawable.img_event_pa);
                    break;
                case 0:
                    arrow.setVisibility(View.INVISIBLE);
                    iconImageView.setBackgroundResource(R.drawable.img_event_power_off);
                    break;
                case 9:
                    arrow.setVisibility(View.INVISIBLE);
                    iconImageView.setBackgroundResource(R.drawable.img_event_modem);
                    break;
                default:
                    break;
            }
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
        return position;
    }

    /**
     * eventType is the id the switch in getView reads. lat and lon are stored but not shown in the
     * row, and callers can reach them through getItem.
     */
    public void addItem(String time, String event, int eventType, double lat, double lon)
    {
        ListViewItem item = new ListViewItem();

        item.setTime(time);
        item.setEventType(event);
        item.setLat(lat);
        item.setLon(lon);
        item.setEventTypeId(eventType);
        listViewItemList.add(item);
    }

    public void removeAll()
    {
        // The list is created with the adapter and never replaced.
        if(listViewItemList != null)
        {
            listViewItemList.clear();
        }
    }

    /**
     * An inner (non-static) class, so items are created through an adapter instance, as addItem
     * does. Defaults are empty strings and type 0, which getView draws with the power-off icon.
     */
    public class ListViewItem
    {
        private String timeStr = "";
        private String eventStr = "";
        private double lat = 0;
        private double lon = 0;
        private int eventTypeId = 0;

        public void setTime(String title)
        {
            timeStr = title;
        }

        public void setEventType(String desc)
        {
            eventStr = desc;
        }

        public String getTime()
        {
            return this.timeStr;
        }

        public String getEventType()
        {
            return this.eventStr;
        }

        public void setLat(double _lat)
        {
            this.lat = _lat;
        }

        public double getLat()
        {
            return this.lat;
        }

        public void setLon(double _lon)
        {
            this.lon = _lon;
        }

        public double getLon()
        {
            return this.lon;
        }

        public void setEventTypeId(int eventType)
        {
            this.eventTypeId = eventType;
        }

        public int getEventTypeId()
        {
            return this.eventTypeId;
        }
    }
}
