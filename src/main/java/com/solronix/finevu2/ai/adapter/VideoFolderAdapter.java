/*
 * Holds folder rows for a ListView, each row being a folder name with its video count. Rows are
 * appended with addItem, and getView binds them into the video_folder_listview_item layout.
 * Neither addItem nor removeAll notifies the list, so callers fill the adapter before attaching it
 * or notify it themselves.
 */
package com.solronix.finevu2.ai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solronix.finevu2.R;

import java.util.ArrayList;

public class VideoFolderAdapter extends BaseAdapter {
    private ArrayList<ListViewItem> listViewItemList = new ArrayList<ListViewItem>();

    @Override
    public int getCount() {
        return listViewItemList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Context context = parent.getContext();

        // Reuses the recycled row when one is given and inflates a new row only when it is null.
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.video_folder_listview_item, parent, false);
        }

        TextView folderName = (TextView)convertView.findViewById(R.id.tvFolder);
        TextView folderCount = (TextView)convertView.findViewById(R.id.tvCount);

        ListViewItem listViewItem = listViewItemList.get(position);

        if(listViewItem != null) {
            folderName.setText(listViewItem.getFolder());
            // The count is shown with a " 개" suffix, so 3 becomes "3 개".
            folderCount.setText(listViewItem.getVideoCnt() + " 개");
        }
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public ListViewItem getItem(int position) {
        return listViewItemList.get(position);
    }

    /**
     * Appends to the end, so row order is call order; there is no change notification here.
     */
    public void addItem(String folder, int videoCnt) {
        ListViewItem item = new ListViewItem();

        item.setFolder(folder);
        item.setVideoCnt(videoCnt);

        listViewItemList.add(item);
    }

    /**
     * Empties the rows without notifying the attached list.
     */
    public void removeAll() {
        if(listViewItemList != null)
            listViewItemList.clear();
    }

    public class ListViewItem {
        private String mstrFolder;
        private int mCount;

        public void setFolder(String folder) {
            mstrFolder = folder;
        }
        public String getFolder() {
            return mstrFolder;
        }

        public void setVideoCnt(int videoCnt) {
            mCount = videoCnt;
        }
        public int getVideoCnt() {
            return mCount;
        }
    }


}
