/*
 * Draws one vertical bar per month for a score graph in a RecyclerView, fed by three parallel
 * lists: score strings, "year-month" strings and a has-data flag per entry. onBindViewHolder sizes
 * each bar from its row container and the score. It colors only the bar at selectedPosition by
 * score band through setColor and grays the rest. The selection starts at the last entry and is
 * moved by changeItem, which does not notify the adapter, so the caller must trigger a rebind for
 * the change to show.
 */
package com.solronix.finevu2.ui.custom;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solronix.finevu2.R;

import java.util.ArrayList;

public class MonthGraph_Recycle_Adapter extends RecyclerView.Adapter<MonthGraph_Recycle_Adapter.ViewHolder> {
    private ArrayList<String> score_Array = new ArrayList<String>();
    private ArrayList<String> month_Array = new ArrayList<String>();
    private ArrayList<Boolean> isData_Array = new ArrayList<Boolean>();
    private Context mContext;
    private int selectedPosition = -1;

    public MonthGraph_Recycle_Adapter(Context context, ArrayList<String> score_array, ArrayList<String> month_array, ArrayList<Boolean> month_isdata_array) {
        this.score_Array = score_array;
        this.month_Array = month_array;
        this.isData_Array = month_isdata_array;
        this.mContext = context;
        // Starts on the last entry; with an empty score list it becomes -1, which matches no
        // position, so no bar is highlighted.
        selectedPosition = score_Array.size() - 1;
    }

    /**
     * Holds the row's views, looked up once at inflation, so binding does not repeat findViewById
     * calls.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView progress_Text, score_Text;
        ImageView progress_Img;
        RelativeLayout progress_Img_layout;

        public ViewHolder(View itemView) {
            super(itemView);
            progress_Img = (ImageView) itemView.findViewById(R.id.score_boardImage);
            progress_Text = (TextView) itemView.findViewById(R.id.score_boardText);
            score_Text = (TextView) itemView.findViewById(R.id.score_graphText);
            progress_Img_layout = (RelativeLayout) itemView.findViewById(R.id.score_boardImage_layout);
        }
    }

    @Override
    public MonthGraph_Recycle_Adapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_graph, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MonthGraph_Recycle_Adapter.ViewHolder holder, final int position) {
        // Every score string must parse as an int, even for entries flagged as having no data, or
        // binding throws NumberFormatException.
        int score = Integer.parseInt(score_Array.get(position));
        // Month strings are split on '-' and the second part is shown, so each needs at least one
        // dash, as in year-month; otherwise index 1 is out of bounds.
        String month_str[] = month_Array.get(position).split("-");

        holder.progress_Text.setText(month_str[1] + "월");

        if (isData_Array.get(position)) {
            holder.score_Text.setText(score_Array.get(position));
            // Integer division runs first: a 280 px container gives 280 / 28 = 10, times 10 = 100
            // px; a 100 px container gives 3 * 10 = 30, dropping the remainder.
            holder.progress_Img.getLayoutParams().width = holder.progress_Img_layout.getLayoutParams().width / 28 * 10;
            int gab = holder.progress_Img_layout.getLayoutParams().height - holder.score_Text.getLayoutParams().height;
            // Bar height is the room left above the score label, scaled by the score as a percent:
            // container 300 and label 60 give gab 240, and score 75 gives 240 * 75 / 100 = 180.
            holder.progress_Img.getLayoutParams().height = (gab) * score / 100;

            if (selectedPosition == position) {
                String color = setColor(score);
                holder.progress_Img.setBackgroundColor(Color.parseColor(color));
                Animation anim_scale = AnimationUtils.loadAnimation(mContext, R.anim.anim_scale);
                // Keeps the scaled end state after the animation finishes instead of snapping back
                // to the original size.
                anim_scale.setFillAfter(true);
                holder.progress_Img.startAnimation(anim_scale);
            } else {
                holder.progress_Img.setBackgroundColor(Color.parseColor("#e4e6e7"));
            }
        } else {
            holder.score_Text.setText("");
            // Empty months get a half-width bar (5 of 28 parts instead of 10) at the full
            // available height, in the neutral color, with no score label.
            holder.progress_Img.getLayoutParams().width = holder.progress_Img_layout.getLayoutParams().width / 28 * 5;
            int gab = holder.progress_Img_layout.getLayoutParams().height - holder.score_Text.getLayoutParams().height;
            holder.progress_Img.getLayoutParams().height = gab;
            holder.progress_Img.setBackgroundColor(Color.parseColor("#e4e6e7"));
        }
        // The layout params were changed in place rather than through setLayoutParams, so a layout
        // pass must be requested for the new size to apply.
        holder.progress_Img.requestLayout();
    }

    @Override
    public int getItemCount() {
        // Row count follows the score list only; the month list and the flag list must be at least
        // as long.
        return score_Array.size();
    }

    /**
     * Only records the index; bars change color when their rows are rebound.
     */
    public void changeItem(int selected)
    {
        selectedPosition = selected;
    }

    /**
     * Maps a score to one of five colors in 20-point bands: 19 falls in the first, 59 in the
     * third, and 100 in the last, since that upper bound is inclusive. Scores below 0 or above 100
     * keep the default neutral color.
     */
    private String setColor(int score) {
        String color_code = "#e4e6e7";

        if (score >= 0 && score < 20) {
            color_code = "#f4423e";
        } else if (score >= 20 && score < 40) {
            color_code = "#f8872b";
        } else if (score >= 40 && score < 60) {
            color_code = "#f0c715";
        } else if (score >= 60 && score < 80) {
            color_code = "#9edd1c";
        } else if (score >= 80 && score <= 100) {
            color_code = "#2ecf9d";
        }

        return color_code;
    }
}
