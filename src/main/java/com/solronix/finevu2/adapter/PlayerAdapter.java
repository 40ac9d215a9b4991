/*
 * Supplies list rows for a collection of video file records, turning each record into either a
 * group header view or a file row view. The caller hands in the records through setData and a
 * directory path through setContainPath; getView reads both while building each row, so the path
 * should be set before the list is drawn.
 */
package com.solronix.finevu2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.solronix.finevu2.data.VideoFileData;
import com.solronix.finevu2.ui.FileItemView;
import com.solronix.finevu2.ui.GroupItemView;

import java.util.ArrayList;

public class PlayerAdapter extends BaseAdapter {
    /**
     * Replaced wholesale by setData, which keeps the caller's list reference, so later changes to
     * that list show up on the next redraw.
     */
    ArrayList<VideoFileData> videoFileDatas = new ArrayList<>();
    private LayoutInflater inflater = null;
    private Context context;
    private String containPath;

    public PlayerAdapter(Context context) {
        this.context = context;
    }

    public void setData(ArrayList<VideoFileData> videoFileDatas) {
        this.videoFileDatas = videoFileDatas;
    }

    @Override
    public int getCount() {
        return videoFileDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return videoFileDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        VideoFileData videoData = videoFileDatas.get(position);
        LinearLayout groupLayout;
        if(videoData.isGroup()){
            groupLayout = new GroupItemView(context, videoData.getFileName());
        }else{
            String fileName = videoData.getFileName();
            String fileType = videoData.getFileType();
            long fileSize = videoData.getFileSize();

            groupLayout = new FileItemView(context, fileName, fileType, containPath, fileSize, position);
        }
        return groupLayout;
    }

    public void setContainPath(String containPath) {
        this.containPath = containPath;
    }
}
