package com.solronix.finevu2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solronix.finevu2.R;

import java.util.ArrayList;

/**
 * Emergency-call list: one row per entry, either a bare number ("112") or a labelled one
 * ("Police (112)"). The item is the string itself, which the callers read back with getItem to dial.
 */
public class CallAdapter extends BaseAdapter {
    public class ViewHolder {
        public TextView mtvCall;
    }

    private ArrayList<String> mCallData;
    private LayoutInflater mInflater = null;

    public CallAdapter() {
        mCallData = new ArrayList<String>();
    }

    @Override
    public int getCount() {
        return mCallData.size();
    }

    @Override
    public Object getItem(int position) {
        return mCallData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            mInflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.item_call, parent, false);

            holder.mtvCall = (TextView) convertView.findViewById(R.id.menu_basic_title);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.mtvCall.setText(mCallData.get(position));

        return convertView;
    }

    /**
     * Like removeAll, this does not call notifyDataSetChanged; the callers set the adapter on the
     * list again after filling it.
     */
    public void addItem(String call) {
        mCallData.add(call);
    }

    public void removeAll() {
        mCallData.clear();
    }
}
