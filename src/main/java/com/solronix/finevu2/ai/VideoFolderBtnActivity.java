/*
 * Lists the device's video folders with a count of videos in each, and lets the user pick one.
 * onCreate wires both buttons, queries the external video store, then makeFolderData walks the
 * cursor. That walk fills the VideoFolderAdapter and, in the same order, malFullPath with each
 * folder's path. Because the two lists grow together, a tapped list position indexes malFullPath
 * directly. The chosen path goes into VideoFileListActivity.mstrCurrentFolder and the activity
 * finishes.
 */
package com.solronix.finevu2.ai;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solronix.finevu2.R;
import com.solronix.finevu2.ai.adapter.VideoFolderAdapter;
import com.solronix.finevu2.util.Logger;

import java.util.ArrayList;

public class VideoFolderBtnActivity extends AppCompatActivity {
    /**
     * Number of rows returned by the video query, recorded right after the query runs.
     */
    int count;
    private Button mbtnFinish;
    private Button mbtnFolder;
    private ListView videolist;
    private Cursor videocursor;
    private int video_column_index ;
    private VideoFolderAdapter mVideoFolderAdapter;
    /**
     * Full folder paths, one per distinct folder name, kept in the same order as the adapter's
     * items.
     */
    private ArrayList<String> malFullPath = new ArrayList<String>();
    private AdapterView.OnItemClickListener videogridlistener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            Logger.e("test", "##### videogridlistener position : "+position+", malFullPath size : "+malFullPath.size());
            // The position matches malFullPath because makeFolderData appends to it and to the
            // adapter in the same order. The static field carries the choice to
            // VideoFileListActivity.
            VideoFileListActivity.mstrCurrentFolder = malFullPath.get(position);
            VideoFolderBtnActivity.this.finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_folder);

        init_UI();

        // Created before the grid setup because makeFolderData adds its items to this adapter.
        mVideoFolderAdapter = new VideoFolderAdapter();
        init_phone_video_grid();
    }

    private void init_UI() {
        mbtnFinish = findViewById(R.id.btn_finish);
        mbtnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mbtnFolder = findViewById(R.id.btn_folder);
        // The folder button is relabelled with the show-all string; tapping it, like the finish
        // button, only calls finish().
        mbtnFolder.setText(R.string.show_all);
        mbtnFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
    private void init_phone_video_grid()
    {
        System.gc();
        String[] proj = { MediaStore.Video.Media._ID ,
                MediaStore.Video.Media.DATA ,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.SIZE ,
                MediaStore.Video.Media.DURATION
        };
        // Selects every video row on external storage with no selection, arguments or sort order,
        // so rows come in the provider's order. managedQuery ties the cursor to this activity's
        // lifecycle.
        videocursor = managedQuery( MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, null, null, null);
        count = videocursor.getCount();

        // Items are added before the adapter is attached, so the list shows them on first layout
        // without a change notification.
        makeFolderData();

        videolist = findViewById( R.id.list_video );
        videolist.setAdapter( mVideoFolderAdapter );

        videolist.setOnItemClickListener(videogridlistener);
    }

    // Collects the distinct parent folders of all videos and counts the videos in each
    private void makeFolderData() {
        ArrayList<String> videoitemName = new ArrayList<String>();
        ArrayList<String> mVideoitemName = new ArrayList<String>();

        for (int i = 0; i < videocursor.getCount(); i++)
        {
            int columnIndex = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            videocursor.moveToPosition(i);

            String fullPath = videocursor.getString(columnIndex);

            // Example: "/sdcard/DCIM/Camera/a.mp4" gives folder "/sdcard/DCIM/Camera" and
            // folderName "Camera". A path with no "/" makes lastIndexOf return -1 and substring
            // throw.
            String folder = fullPath.substring(0, fullPath.lastIndexOf("/"));
            String folderName = folder.substring(folder.lastIndexOf("/")+1);

            // Folders are told apart by their last path segment only, so the first full path seen
            // for a name is the one stored in malFullPath.
            if(!videoitemName.contains(folderName)) {
                videoitemName.add(folderName);
                malFullPath.add(folder);
            }

            // Every video's folder name is kept here, duplicates included, for the counting pass
            // below.
            mVideoitemName.add(folderName);
        }

        // Counts each distinct name by scanning all names. For example, [Camera, Movies, Camera]
        // gives Camera 2 and Movies 1, added in first-seen order.
        for(int i=0; i<videoitemName.size(); i++) {
            String strFolderName = videoitemName.get(i);
            int count = 0;

            for(int j=0; j<mVideoitemName.size(); j++) {

                if(strFolderName.equals(mVideoitemName.get(j)))
                    count++;
            }

            mVideoFolderAdapter.addItem(strFolderName, count);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing 0 for both animations removes the screen transition when this activity pauses,
        // for example as it finishes.
        overridePendingTransition(0,0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public class VideoAdapter extends BaseAdapter
    {
        private Context vContext;

        public VideoAdapter(Context c)
        {
            vContext = c;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            System.gc();
            TextView tv = new TextView(vContext.getApplicationContext());
            if (convertView == null)
            {
                video_column_index = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                videocursor.moveToPosition(position);

                String fileName = videocursor.getString(video_column_index);

                video_column_index = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
                videocursor.moveToPosition(position);

                String fileSize = videocursor.getString(video_column_index);

                video_column_index = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
                videocursor.moveToPosition(position);
                String duration = videocursor.getString(video_column_index);

                tv.setText(fileName + ", Size(KB):" + fileSize + ", DURATION:" +duration+ "ms");
            }
            else
            {
                tv = (TextView) convertView;
            }

            return tv;
        }
    }
}
