/*
 * Feeds a ListView from a list of strings, one row per string shown in a single title text view.
 * Callers add or remove strings by index, and because none of these methods notify, the list
 * redraws only after the caller signals a change.
 */
package com.solronix.finevu2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solronix.finevu2.R;

import java.util.ArrayList;

public class NoticeAdapter extends BaseAdapter {

    public class ViewHolder
    {
        public TextView noticeTitle;
        public TextView noticeValue;
    }

    /**
     * Created in the constructor, so it is never null during the adapter's use.
     */
    private ArrayList<String> noticeData = null;
    private LayoutInflater inflater = null;

    public NoticeAdapter()
    {
        noticeData = new ArrayList<String>();
    }

    @Override
    public int getCount() {
        return noticeData.size();
    }

    @Override
    public Object getItem(int position) {
        return noticeData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // Only new rows inflate the layout and look up the title view; recycled rows take the
        // holder back from their tag.
        if (convertView == null) {
            holder = new ViewHolder();
            inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_call, null);

            holder.noticeTitle = (TextView) convertView.findViewById(R.id.menu_basic_title);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.noticeTitle.setText(noticeData.get(position));

        return convertView;
    }

    public void addItem(String aAddData)
    {
        noticeData.add(aAddData);
    }

    public void removeAll() {
        // Removing the list's own contents from itself empties it, the same result as clear.
        noticeData.removeAll(noticeData);
    }

    /**
     * The int argument selects ArrayList's remove-by-index overload, so later items shift down one
     * position; an index outside the list throws.
     */
    public void remove(int position) {
        noticeData.remove(position);
    }
    
}
