/*
 * Lets the user pick a video, either from a grid of MediaStore videos or from the system picker,
 * and previews it in a looping `VideoView`. The Next button or a picker result copies the chosen
 * video to local storage on a background thread behind a progress dialog, then opens
 * `AiBaseActivity`. The loader lists every external video, newest first. When `mstrCurrentFolder`
 * is set, `onLoadFinished` instead runs its own query limited to files directly inside that
 * folder. The chosen URI and copied path are passed on through `AiBaseActivity`'s static fields.
 */
package com.solronix.finevu2.ai;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solronix.finevu2.R;
import com.solronix.finevu2.ai.adapter.MediaStoreAdapter;
import com.solronix.finevu2.util.FirebaseEventAPI;
import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.Util;

public class VideoFileListActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, MediaStoreAdapter.OnClickThumbListener {
    private static final String TAG = VideoFileListActivity.class.getSimpleName();
    private static final int MEDIASTORE_LOADER_ID = 0;

    private RecyclerView mrvThumbnail;
    private VideoView mVideoView;
    private MediaStoreAdapter mMediaStoreAdapter;
    /**
     * A non-empty value switches `onLoadFinished` to the folder query. It is cleared in
     * `onDestroy`, so the next instance lists all videos.
     */
    public static String mstrCurrentFolder = "";

    private Button mbtnFolder;
    private Button mbtnNext;
    private Button mbtnFinish;

    private Context mContext;
    private ProgressDialog progDlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = VideoFileListActivity.this;
        setContentView(R.layout.activity_video_file_list);

        // Must run first, because it assigns `mrvThumbnail` and `mVideoView`, which are used right
        // below.
        init_UI();

        mMediaStoreAdapter = new MediaStoreAdapter(this);
        mrvThumbnail.setAdapter(mMediaStoreAdapter);

        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.e(TAG, "[E] " + what + "-" + extra);
                // Returning false leaves the error unhandled, so `VideoView`'s own default error
                // handling still applies after the log.
                return false;
            }
        });
        Toast.makeText(getApplicationContext(), "블랙박스 영상을 선택하시면 번호판을 가려 드립니다.", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reconnects to an existing loader with this id across restarts instead of creating a new
        // query.
        LoaderManager.getInstance(this).initLoader(MEDIASTORE_LOADER_ID, null, this);
    }

    private void init_UI() {
        mbtnFinish = (Button) findViewById(R.id.btn_finish);
        mbtnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mbtnFolder = (Button) findViewById(R.id.btn_folder);
        mbtnFolder.setText(R.string.show_library);
        mbtnFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 0. The result comes back to `onActivityResult`, which checks only
                // the result code.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("video/mp4");
                startActivityForResult(intent, 0);

                Toast.makeText(getApplicationContext(), "지원 형식 : mp4 (h.264)", Toast.LENGTH_LONG).show();
            }
        });

        mbtnNext = (Button) findViewById(R.id.btn_next);
        // Stays hidden until `OnClickVideo` has stored a URI, so Next always has a video to copy.
        mbtnNext.setVisibility(View.INVISIBLE);
        mbtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseEventAPI.sendFirebaseLog("BTN_AI_FILE_NEXT");

                showProgressDlg("잠시만 기다려 주세요.");
                // The copy runs off the UI thread. The download folder is cleared first, and an
                // empty returned path counts as failure. Failure toasts are posted to the UI
                // thread, and the dialog is dismissed whether the copy succeeds or fails.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Util.deleteDownloadFolder(getApplicationContext());
                            AiBaseActivity.mVideoPathName =  Util.copyFileToLocal(getApplicationContext(), AiBaseActivity.mUriVideo);
                            if (AiBaseActivity.mVideoPathName.length() > 0) {
                                String strFileName = AiBaseActivity.mVideoPathName.substring(AiBaseActivity.mVideoPathName.lastIndexOf('/') + 1);
                                Logger.d(TAG, "# AI FileName : " + strFileName);

                                Intent intent = new Intent(getApplicationContext(), AiBaseActivity.class);
                                startActivity(intent);
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), "File load fail", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), "File load fail", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } finally {
                            dismissProgressDlg();
                        }
                    }
                }).start();
            }
        });

        mrvThumbnail = (RecyclerView) findViewById(R.id.rv_thumbnail);

        // Four thumbnails per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
        mrvThumbnail.setLayoutManager(gridLayoutManager);

        mVideoView = (VideoView) findViewById(R.id.vv_view);
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Seeking back to 1 ms and starting again makes the preview loop.
                mVideoView.seekTo(1);
                mVideoView.start();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);
        switch (resultCode) {
            case Activity.RESULT_OK:
                FirebaseEventAPI.sendFirebaseLog("BTN_AI_FILE_NEXT");

                showProgressDlg("잠시만 기다려 주세요.");

                AiBaseActivity.mUriVideo = returnIntent.getData();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Util.deleteDownloadFolder(getApplicationContext());
                            AiBaseActivity.mVideoPathName =  Util.copyFileToLocal(getApplicationContext(), AiBaseActivity.mUriVideo);
                            if (AiBaseActivity.mVideoPathName.length() > 0) {
                                String strFileName = AiBaseActivity.mVideoPathName.substring(AiBaseActivity.mVideoPathName.lastIndexOf('/') + 1);
                                Logger.d(TAG, "# AI FileName : " + strFileName);

                                Intent intent = new Intent(getApplicationContext(), AiBaseActivity.class);
                                startActivity(intent);
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), "File load fail", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            dismissProgressDlg();
                        }
                    }
                }).start();
                break;
            default:
                break;
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        String[] projection = {
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.DURATION
        };

        // Only video entries of the external volume.
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

        // order by descending date added.
        String sortOrder = MediaStore.Files.FileColumns.DATE_ADDED + " DESC";

        return new CursorLoader(this,
                MediaStore.Files.getContentUri("external"),
                projection,
                selection,
                null,
                sortOrder);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        if (mstrCurrentFolder != null && mstrCurrentFolder.length() > 0) {
            Uri collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            String selection = MediaStore.Video.Media.DATA + " LIKE ? AND " + MediaStore.Video.Media.DATA + " NOT LIKE ? ";
            // The first pattern keeps any path under the folder, and the second drops paths with a
            // further '/' below it. For a folder /sdcard/DCIM, /sdcard/DCIM/a.mp4 is kept and
            // /sdcard/DCIM/x/b.mp4 is dropped. A '%' or '_' in the folder name acts as a wildcard.
            String[] selectionArgs = new String[]{"%" + mstrCurrentFolder + "/%", "%" + mstrCurrentFolder + "/%/%"};
            String[] projection = new String[]{
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.BUCKET_ID,
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DURATION
            };
            String sortOrder = MediaStore.Video.Media.DATE_TAKEN + " DESC";

            // A direct query on the calling thread. In this branch the loader's cursor is not
            // passed to the adapter.
            Cursor cursor = getContentResolver().query(collection, projection, selection, selectionArgs, sortOrder);
            if (cursor != null) {
                mMediaStoreAdapter.changeCursor(cursor);
                opendFrstVideo();
            }
        } else {
            // Called before the null check too, so a null result also clears the adapter.
            mMediaStoreAdapter.changeCursor(data);

            if (data != null) {
                mMediaStoreAdapter.changeCursor(data);

                opendFrstVideo();
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Drops the adapter's reference to the loader cursor when the loader is reset.
        mMediaStoreAdapter.changeCursor(null);
    }

    @Override
    public void OnClickVideo(Uri uri) {
        AiBaseActivity.mUriVideo = uri;
        mMediaStoreAdapter.notifyDataSetChanged();
        mbtnNext.setVisibility(View.VISIBLE);

        mVideoView.setVideoURI(uri);
        mVideoView.start();
    }

    /**
     * Loads the newest video and seeks to 1 ms without calling `start`, so a still frame appears.
     */
    private void opendFrstVideo() {
        if (mMediaStoreAdapter.getItemCount() > 0) {
            Uri frstUri = mMediaStoreAdapter.getFirstUri();

            mVideoView.setVideoURI(frstUri);
            mVideoView.seekTo(1);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mstrCurrentFolder = "";
    }

    /**
     * Dismisses any current dialog first, so `progDlg` refers to at most one dialog.
     */
    private void showProgressDlg(String message) {
        dismissProgressDlg();
        progDlg = ProgressDialog.show(this, "", message, true);
    }

    private void showProgressDlg(String message, boolean cancelable) {
        dismissProgressDlg();
        progDlg = ProgressDialog.show(this, "", message, true);
        progDlg.setCancelable(cancelable);
    }

    private boolean isProgressDlgShowing() {
        return progDlg != null ? true : false;
    }

    /**
     * `dismiss` throws IllegalArgumentException when the dialog's window is no longer attached.
     * That exception is only printed.
     */
    private void dismissProgressDlg() {
        try {
            if (progDlg != null) {
                progDlg.dismiss();
                progDlg = null;
            }
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }
}
