/*
 * Dumps the current logcat buffer once in onCreate into a list, skipping several framework tags
 * and any line that contains "ViewRoot". Tapping any row toggles whether the list keeps jumping to
 * its last row as items arrive. The whole read runs on the main thread, so the screen appears only
 * after the dump has been read.
 */
package com.solronix.finevu2.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.solronix.finevu2.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogViewActivity extends AppCompatActivity {
    private static final String TAG = "LogViewActivity";

    /**
     * Auto-scroll flag; it starts on and each row tap flips it.
     */
    private boolean mbRefreshList = true;
    private ArrayAdapter<String> mReadListAdapter;
    private ListView mReadListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logview);

        // 로그읽기창의 핸들을 얻는다
        mReadListView = findViewById(R.id.List);
        mReadListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mbRefreshList)
                    mbRefreshList = false;
                else
                    mbRefreshList = true;
            }
        });
        mReadListAdapter = new ArrayAdapter<String>(this, R.layout.item_logcat);
        mReadListView.setAdapter(mReadListAdapter);
        BufferedReader reader = null;
        Process p = null;
        // -d makes logcat print the buffer and exit, so the read loop ends; each TAG:S silences
        // that tag, and *:V keeps every other tag at every level.
        try {
            // 특정 태그는 제외하고 logcat을 읽는다
            p = Runtime.getRuntime()
                    .exec("logcat -d AbsListView:S DecorView:S ActivityThread:S InputMethodManager:S InputTransport:S FA:S OpenGLRenderer:S libEGL:S BufferQueueProducer:S DynamiteModule:S NetworkManagementSocketTagger:S *:V");
            reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.contains("ViewRoot"))
                    addItemToListView(line);
            }
            Log.d(TAG, "exit loop 1");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Stops the logcat process whether or not the read succeeded.
            if (p != null)
                p.destroy();
        }
    }

    //로그창에 보여주는 내용
    public void addItemToListView(final String log) {
        // Adding to the adapter updates the list; the scroll is posted so it runs after the list
        // has taken in the new row, and only while auto-scroll is on.
        mReadListAdapter.add(log);

        if (mReadListView != null) {
            mReadListView.post(new Runnable() {
                public void run() {
                    if (mbRefreshList)
                        mReadListView.setSelection(mReadListView.getCount() - 1);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
