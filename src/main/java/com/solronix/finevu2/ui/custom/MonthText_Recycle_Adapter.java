/*
 * Lists month headers for a RecyclerView from "year-month" strings, shown as year and month with
 * fixed suffixes. The entry at selectedPosition, initially the last one, is drawn at full opacity
 * and the others in the same color at half alpha. changeItem only moves the index, so rows update
 * when they are rebound.
 */
package com.solronix.finevu2.ui.custom;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solronix.finevu2.R;

import java.util.ArrayList;

public class MonthText_Recycle_Adapter extends RecyclerView.Adapter<MonthText_Recycle_Adapter.ViewHolder> {
    private ArrayList<String> month_header_array = new ArrayList<String>();
    private Context mContext;
    private int selectedPosition;

    public MonthText_Recycle_Adapter(Context mContext, ArrayList<String> month_header_array) {
        this.month_header_array = month_header_array;
        this.mContext = mContext;
        // With an empty list this is -1, so no row is highlighted.
        selectedPosition = month_header_array.size() - 1;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView month_header_text;

        public ViewHolder(View itemView) {
            super(itemView);
            month_header_text = (TextView) itemView.findViewById(R.id.header_text_view);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_month_text, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Each entry needs at least one dash; the first part is used as the year and the second as
        // the month.
        String[] month = month_header_array.get(position).split("-");
        holder.month_header_text.setText(month[0] + "년" + month[1] + "월");
        // The 80 prefix in the unselected color is the alpha byte of an ARGB value, so unselected
        // headers use the same gray at about half opacity.
        if (selectedPosition == position)
            holder.month_header_text.setTextColor(Color.parseColor("#333333"));
        else
            holder.month_header_text.setTextColor(Color.parseColor("#80333333"));
    }

    @Override
    public int getItemCount() {
        return month_header_array.size();
    }

    public void changeItem(int select) {
        selectedPosition = select;
    }
}
