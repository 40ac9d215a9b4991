/*
 * Builds one row of a video file list: it shows a reformatted name, a front or rear icon chosen by
 * locale and name pattern, and download, delete and share buttons. Which buttons show depends on
 * whether a local copy exists with exactly the listed size. Tapping the name or the download
 * button plays a complete local copy, or else starts FtpFileDownloadActivity. Delete and share
 * only send local broadcasts carrying the Downloads path, so registered receivers do the actual
 * work. The constructor stores the file data in fields that the click handlers read later.
 */
package com.solronix.finevu2.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solronix.finevu2.R;
import com.solronix.finevu2.util.FileManager;
import com.solronix.finevu2.util.FirebaseEventAPI;

import java.io.File;
import java.util.Locale;

public class FileItemView extends LinearLayout {
    Context mContext = null;
    String mFileName;
    String mFileType;
    /**
     * Expected size of the file; a local file counts as downloaded only when its length equals
     * this value.
     */
    long mFileSize;
    String mContainPath;
    private PopupWindow mPopupWindow;
    private ImageView player_img;

    public FileItemView(Context context, String fileNameStr, String typeStr, String containPath, long fileSize, int index) {
        super(context);

        mContext = context;
        this.mFileName = fileNameStr;
        this.mFileType = typeStr;
        this.mFileSize = fileSize;
        mContainPath = containPath;

        // layout inflater
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.item_player, this, true);

        TextView list_text = (TextView) findViewById(R.id.player_list_tv);

        // Insert separators into the file name and show the part from the time onwards
        StringBuffer stringBuffer = new StringBuffer(fileNameStr);
        // Each insert shifts later positions by one, and substring(11) then starts at original
        // index 9. For "12345678-12h34m56s_F_A.mp4" the text shown is "12h-34m-56s_F_A.mp4". The
        // name needs at least 15 characters, or the last insert throws.
        stringBuffer.insert(4, "-");
        stringBuffer.insert(7, "-");
        stringBuffer.insert(14, "-");
        stringBuffer.insert(18, "-");
        list_text.setText(stringBuffer.substring(11, stringBuffer.length()));

        player_img = (ImageView) findViewById(R.id.player_img);

        Button down_btn = (Button) findViewById(R.id.player_down_btn);
        Button del_btn = (Button) findViewById(R.id.player_del_btn);
        Button share_btn = (Button) findViewById(R.id.player_share_btn);

        // Only Korean and Japanese get their own icon sets; every other language falls through to
        // the _en drawables.
        if (Locale.getDefault().getLanguage().equals("ko")) {
            if (isFrontVideo(mFileName)) {
                player_img.setBackgroundResource(R.drawable.video_icon_front);
            } else {
                player_img.setBackgroundResource(R.drawable.video_icon_rear);
            }
        } else if (Locale.getDefault().getLanguage().equals("ja")) {
            if (isFrontVideo(mFileName)) {
                player_img.setBackgroundResource(R.drawable.video_icon_front_jp);
            } else {
                player_img.setBackgroundResource(R.drawable.video_icon_rear_jp);
            }
        } else {
            if (isFrontVideo(mFileName)) {
                player_img.setBackgroundResource(R.drawable.video_icon_front_en);
            } else {
                player_img.setBackgroundResource(R.drawable.video_icon_rear_en);
            }
        }


        // Checks Downloads/FineVu/<type>/<name> first; on Q and later, FileManager.AI_PATH is
        // tried only when that path does not exist.
        String filePath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS
        ).getPath() + "/" + "FineVu/" + mFileType + "/" + mFileName;
        File file = new File(filePath);
        // From Q on the download is kept in the media store's Movies/FineVu (FtpFileDownloadActivity)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !file.exists()) {
            file = new File(FileManager.AI_PATH, mFileName);
        }
        // A partial file of a different length counts as not downloaded. In that case the download
        // button stays and delete and share are hidden. INVISIBLE keeps each button's space, so
        // rows stay aligned.
        if (file.exists() && file.length() == fileSize) {
            down_btn.setVisibility(View.INVISIBLE);
        } else {
            del_btn.setVisibility(View.INVISIBLE);
            share_btn.setVisibility(View.INVISIBLE);
        }

        // Tapping the name behaves exactly like the download button, playing the file if complete
        // or downloading it otherwise.
        list_text.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadVideo();
            }
        });

        down_btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                downloadVideo();
            }
        });

        del_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String filename = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS
                ).getPath() + "/" + "FineVu/" + mFileType + "/" + mFileName;


                // The receiver registered for this action string does the deletion; this view
                // neither deletes the file nor updates its own buttons.
                Intent intent = new Intent();
                intent.putExtra("filepath", filename);
                intent.putExtra("file_name", mFileName);
                intent.setAction("ACTION_DOWNLOAD_FILE_LIST_ITEM_DELETE");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
        });

        // share file
        share_btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String localPath = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS
                ).getPath() + "/" + "FineVu/" + mFileType + "/" + mFileName;

                // Unlike the delete broadcast, the full path travels under the key "filename"
                // rather than "file_name".
                Intent localBroadIntent = new Intent();
                localBroadIntent.putExtra("filename", localPath);
                localBroadIntent.setAction("ACTION_VIDEO_FILE_SHARE");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(localBroadIntent);
            }
        });

    }

    private void downloadVideo() {
        // The event is logged before the extension check, so taps on non-video names are counted
        // too.
        FirebaseEventAPI.sendFirebaseLog("BTN_VIDEO_DOWNLOAD");

        // The check is case-sensitive, so a name ending in "MP4" returns here without any action.
        if (!mFileName.endsWith("mp4")) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Keeps only the part after the last slash; a name without a slash is used whole,
            // because lastIndexOf returns -1.
            String fileName = mFileName.substring(mFileName.lastIndexOf("/") + 1);
            Uri fileUri = FileManager.getVideoFileUri(mContext, fileName);
            File localFile = new File(FileManager.AI_PATH, fileName);
            // A null URI or a size mismatch means no complete local copy was found, so the file is
            // downloaded instead.
            if (fileUri != null && localFile.length() == mFileSize) {
                Intent intent = new Intent(Intent.ACTION_VIEW, fileUri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(fileUri, "video/mp4");
                mContext.startActivity(intent);
            } else {
                // FtpFileDownloadActivity reads these three extras; the size lets it know the
                // expected length of the download.
                Intent intent = new Intent(mContext, FtpFileDownloadActivity.class);
                intent.putExtra("FileUrl", mFileName);
                intent.putExtra("FileType", mFileType);
                intent.putExtra("FileSize", mFileSize);
                mContext.startActivity(intent);
            }
        } else {
            // Before Q only the Downloads path is checked; AI_PATH is never consulted here.
            String filePath = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS
            ).getPath() + "/" + "FineVu/" + mFileType + "/" + mFileName;
            File file = new File(filePath);
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            if (file.exists() && file.length() == mFileSize) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri uri = FileProvider.getUriForFile(
                            mContext,
                            "com.solronix.finevu2.FinevuApp.fileprovider",
                            new File(filePath)
                    );

                    intent.setDataAndType(uri, "video/mp4");
                } else {
                    intent.setDataAndType(Uri.fromFile(new File(filePath)), "video/mp4");
                }
                mContext.startActivity(intent);
            } else {
                // Same extras as the Q branch, so the download activity gets identical input on
                // every version.
                Intent newIntent = new Intent(mContext, FtpFileDownloadActivity.class);
                newIntent.putExtra("FileUrl", mFileName);
                newIntent.putExtra("FileType", mFileType);
                newIntent.putExtra("FileSize", mFileSize);
                mContext.startActivity(newIntent);
            }
        }

    }

    /**
     * Matches eight digits, a dash, then two digits each before "h", "m" and "s", then "_F_", then
     * one uppercase letter or "my" plus one, then an mp4 extension. For example,
     * "12345678-12h34m56s_F_A.mp4" matches. Every name that does not match gets the rear icon.
     */
    private boolean isFrontVideo(String filename) {
        return filename.matches("\\d\\d\\d\\d\\d\\d\\d\\d-\\d\\dh\\d\\dm\\d\\ds_[F]_([A-Z]|my[A-Z])\\.[m|M][p|P]4");
    }

}
