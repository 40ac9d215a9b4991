/*
 * Builds a list group header by inflating the group row layout into this LinearLayout and putting
 * the given group text in its label, all in the constructor.
 */
package com.solronix.finevu2.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solronix.finevu2.R;

public class GroupItemView extends LinearLayout
{
    public GroupItemView(Context context, String group)
    {
        super(context);

        LayoutInflater inflater =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.item_player_group, this, true);

        TextView groupTextView = (TextView) findViewById(R.id.player_list_group_tv);
        groupTextView.setText(group);
    }
}
