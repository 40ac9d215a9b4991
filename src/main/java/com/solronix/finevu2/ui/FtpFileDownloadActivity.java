/*
 * Downloads one file from the remote device over FTP and shows its progress in a dialog-like
 * screen. onCreate reads the file name, folder type and expected size from the intent, registers
 * the activity as the connection manager's listener and asks it to start FTP mode;
 * FileDownloadTask runs only when the manager calls back onStartFtp. The task streams the file on
 * a background thread, resuming from any partial local copy, and posts percentages through
 * downloadHandler to the UI thread. It records the outcome in shared fields such as success,
 * isCancel and down_error_code. onPostExecute then stops FTP mode, sends a local refresh or
 * failure broadcast, may open a finished mp4 in a player, and closes the activity.
 */
package com.solronix.finevu2.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solronix.finevu2.FinevuApp;
import com.solronix.finevu2.R;
import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.Util;
import com.solronix.finevu2.wifi.FineVuConnectionMgr;
import com.solronix.finevu2.wifi.IFineVuConnectionListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Enumeration;

import javax.net.SocketFactory;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class FtpFileDownloadActivity extends AppCompatActivity implements IFineVuConnectionListener {

    private static final String TAG = FtpFileDownloadActivity.class.getSimpleName();

    /**
     * The what code of progress messages; downloadHandler ignores messages with any other value.
     */
    private final int SEND_PROGRESS = 0;
    private final String KEY_PERCENT = "percent";
    Context mContext;
    String mFilePath;
    String mFileType;
    long mFileSize;

    ProgressBar progress;
    Button cancelBtn;

    /**
     * Bytes already on disk when the transfer starts; non-zero only when resuming, and then also
     * used as the FTP restart offset.
     */
    long mInitialSize =0;
    /**
     * Running total of bytes on disk, including mInitialSize, written by the background thread.
     */
    double downloadSize =0;
    boolean bDownloading = false;
    private FileDownloadTask fileDownloadTask;
    /**
     * Set by cancel() on the UI thread and polled by the transfer loop after each chunk it writes.
     */
    boolean isCancel;
    boolean success = false;
    /**
     * Set when the connection manager reports a broken channel; onDestroy turns it into a local
     * broadcast.
     */
    boolean errorBrokenChannel = false;
    boolean notExistRemoteFile = false;
    /**
     * Failure reason sent with the failure broadcast; stays NOT_DEFINED when a transfer simply
     * ends short without a cancel or an exception.
     */
    DOWN_ERROR_CODE down_error_code = DOWN_ERROR_CODE.NOT_DEFINED;
    String error_desc = "";

    String mMsg;
    /**
     * Local path of the downloaded file; onPostExecute deletes it on failure and opens it on
     * success.
     */
    String mSavedFilePath;

    /**
     * MediaStore entry created on API 29 and later; null on older levels or when the copy into
     * MediaStore fails.
     */
    Uri mFileUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        // API 26 leaves the orientation unspecified; every other level locks the screen to
        // portrait.
        if (Build.VERSION.SDK_INT == 26) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        // Turns the screen on and keeps it from sleeping while the transfer runs.
        this.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_file_download);

        progress = findViewById(R.id.progressBar);
        cancelBtn = findViewById(R.id.cancelBtn);

        mFilePath = getIntent().getStringExtra("FileUrl");
        mFileType = getIntent().getStringExtra("FileType");
        // A missing FileSize extra yields 0, which later makes the task stop before any bytes are
        // transferred.
        mFileSize = getIntent().getLongExtra("FileSize", 0);

        if (mFilePath != null) {
            Logger.d(TAG, "# [onCreate] mFilePath : " + mFilePath);
        }
        if(mFileType != null){
            Logger.d(TAG, "# [onCreate] mFileType : " + mFileType);
        }
        Logger.d(TAG, "# [onCreate] mFileSize : " + mFileSize);

        cancelBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });



        // The activity has to be the listener before fv_startFtp is called, because the download
        // is started only from the onStartFtp callback.
        FineVuConnectionMgr conMgr = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr();
        conMgr.setCurrentActivity(this);
        conMgr.setConnectionListener(this);

        FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().fv_startFtp(0);
        // Shows 0% right away; this call also sets bDownloading.
        downloadProgress(0);
    }


    /**
     * Returns false without dispatching any touch whose coordinates fall outside the decor view's
     * hit rectangle, so taps outside the window do nothing.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Rect dialogBounds = new Rect();

        // Ignore touches outside the window
        getWindow().getDecorView().getHitRect(dialogBounds);
        if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.d("Download onDestroy");

        // Sent only when the activity is destroyed, which onErrorBrokenChannel brings about
        // through finish().
        if (errorBrokenChannel) {
            Util.sendLoaclBroadcast(mContext, "CONNECTION_EVENT_BROKEN_CHANNEL");
        }
    }

    /**
     * Back does not close the screen by itself; it only requests cancellation, and the activity
     * finishes from onPostExecute once the loop stops.
     */
    @Override
    public void onBackPressed() {
        Logger.d("Download onBackPressed");
        if (!isCancel) {
            Logger.d("다운로드 취소요청");
            cancel();
        }
    }

    /**
     * Only sets the flag; the background loop sees it after its next chunk, so cancellation takes
     * effect after a read returns.
     */
    private void cancel(){
        Logger.d("다운로드 취소요청");
        isCancel = true;

    }

    @Override
    public void onErrorBrokenChannel() {
        errorBrokenChannel = true;
        finish();
    }


    /**
     * Does the whole transfer in doInBackground and reports back only through the activity's
     * fields and downloadHandler; onProgressUpdate adds nothing.
     */
    private class FileDownloadTask extends AsyncTask<Void, Void, Void> {
        FTPClient ftp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            bDownloading = true;
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            ftp = new FTPClient();

            String pathPrefix ="/";
            // Remote path is /<type>/<name>; for example type X and name y.mp4 give /X/y.mp4.
            String serverPath = pathPrefix + mFileType + "/" + mFilePath;

            OutputStream outputStream = null;
            try {
                String bbxIP = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().getSavedBBX_IP();
                InetAddress localAddr = null;

                Logger.e(TAG, "# Connecting FTP : " + bbxIP + ":1404");

                // On API 28 and later the IPv4 address of wlan0 is looked up and passed to connect
                // and to passive mode, so both connections start from the Wi-Fi interface. A
                // throwaway socket is bound to each candidate and closed; with several IPv4
                // addresses the last one reached wins, and any exception leaves localAddr at its
                // last value. On older levels localAddr stays null.
                if(Build.VERSION.SDK_INT >= 28) {
                    try {
                        NetworkInterface wifi = NetworkInterface.getByName("wlan0");
                        Enumeration<InetAddress> addrs = wifi.getInetAddresses();
                        for (; addrs.hasMoreElements(); ) {
                            InetAddress addr = addrs.nextElement();
                            if (addr instanceof Inet4Address) {
                                Logger.e(TAG, "Bind socket");
                                SocketFactory sf = SocketFactory.getDefault();
                                Socket sock = sf.createSocket();
                                sock.bind(new InetSocketAddress(addr, 0));
                                sock.close();
                                ftp.setSocketFactory(sf);
                                localAddr = addr;
                            }

                        }
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                }

                Logger.d("FileDownloadTask", "connect to " + bbxIP);
                ftp.setPassiveLocalIPAddress(localAddr);
                // Port 1404 on the device address saved by the connection manager.
                ftp.connect(bbxIP, 1404, localAddr, 0);
                ftp.login("root", "");

                // A 100 KB buffer; binary mode keeps the video bytes unchanged, and local passive
                // mode makes the client open the data connection.
                ftp.setBufferSize(100*1024);
                Logger.d("FileDownloadTask", "FTP buffer Size = " + ftp.getBufferSize());
                ftp.setFileType(FTP.BINARY_FILE_TYPE);
                ftp.enterLocalPassiveMode();

                double totalSize = mFileSize;

                // Checked after login, so an unknown size still connects, and the finally block
                // closes the session. It also keeps the later divisions by mFileSize from dividing
                // by zero.
                if ( totalSize < 1 ) {
                    bDownloading = false;
                    success = false;
                    Logger.d("FileDownloadTask", "totalSize < 1");
                    return null;
                }

                if (!isExternalStorageWritable()){
                    bDownloading = false;
                    success = false;
                    Logger.d("FileDownloadTask", "isExternalStorageWritable is false");
                    return null;
                }

                File publicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                String downloadFolderPath = publicDirectory.getPath();
                // Below API 29 files go to Download/FineVu/<type> in shared storage.
                downloadFolderPath += "/FineVu/" + mFileType;

                // From API 29 on, the file is first written to an app-private Temp folder and
                // copied into MediaStore later.
                if (Build.VERSION.SDK_INT >= 29) {
                    downloadFolderPath = getFilesDir().getCanonicalPath() + "/" + "Temp";
                    File tmp_dirs = new File(downloadFolderPath);
                    if (!tmp_dirs.exists()) {
                        tmp_dirs.mkdirs();
                    }
                }

                File dirs = new File(downloadFolderPath);
                if (!dirs.exists()) {
                    dirs.mkdirs();
                }

                File file = new File(downloadFolderPath, mFilePath);
                // Rejects a name whose canonical path resolves outside the download folder, such
                // as one with ../ segments.
                if (!file.getCanonicalPath().startsWith(dirs.getCanonicalPath() + File.separator)) {
                    bDownloading = false;
                    success = false;
                    Logger.d("FileDownloadTask", "file is outside of download folder");
                    return null;
                }
                // A new file starts at offset 0 and is written from the beginning.
                if (!file.exists()) {
                    file.createNewFile();
                    OutputStream fos = new FileOutputStream(file);
                    outputStream = new BufferedOutputStream(fos);
                    mInitialSize = 0;

                    Logger.d("FileDownloadTask", "file.exists == true");
                } else {
                    // Resume a partial download from the existing file size
                    mInitialSize = file.length();

                    // For example 500 of 2000 bytes already present gives 25, so the bar starts at
                    // 25%. Results outside 0 to 100, as when the local file is larger than
                    // mFileSize, are not posted.
                    int percent = (int) ((mInitialSize * 100 / mFileSize));
                    if ( percent >= 0 && percent <= 100 ) {
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putInt(KEY_PERCENT, percent);
                        msg.setData(bundle);
                        msg.what = SEND_PROGRESS;
                        downloadHandler.sendMessage(msg);
                    }

                    // The server is asked to start at the local length and the file is opened for
                    // appending, so new bytes follow the old ones.
                    ftp.setRestartOffset(mInitialSize);
                    OutputStream fos = new FileOutputStream(file, true);
                    outputStream = new BufferedOutputStream(fos);
                }

                // Set before the transfer, so a failed or canceled run still knows which file to
                // delete or keep.
                String savedFilePath = file.getParent() + "/" + mFilePath;

                mSavedFilePath = savedFilePath;

                // Reset here; the loop below checks it after every chunk.
                isCancel = false;

                byte[] buffer = new byte[4096];
                int readBytes;
                // sum counts every byte on disk, starting from the resumed length, so both the
                // percentages and the final size check cover the whole file.
                long sum = mInitialSize;
                downloadSize = sum;
                // A null stream means the server did not start the transfer; this is recorded as
                // the remote file not existing.
                InputStream inputStream = ftp.retrieveFileStream(serverPath);
                if (inputStream != null) {
                    while ((readBytes = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, readBytes);
                        // Flushing every chunk keeps file.length() current, and a later resume
                        // reads it as the restart offset.
                        outputStream.flush();
                        sum = sum + readBytes;
                        downloadSize = sum;

                        // A percent message is posted for every chunk read, whether or not the
                        // value changed.
                        int percent = (int) ((sum * 100 / mFileSize));
                        if ( percent >= 0 && percent <= 100 ) {
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putInt(KEY_PERCENT, percent);
                            msg.setData(bundle);
                            msg.what = SEND_PROGRESS;
                            downloadHandler.sendMessage(msg);
                        }

                        // Checked after the chunk is written, so a cancel leaves a partial file
                        // whose length becomes the next restart offset.
                        if (isCancel) {
                            Logger.d("FileDownloadTask", "다운로드 취소");
                            down_error_code = DOWN_ERROR_CODE.USER_CANCELED;
                            break;
                        }
                    }
                    inputStream.close();

                } else {
                    down_error_code = DOWN_ERROR_CODE.NOT_EXIST_FILE_IN_REMOTE;
                }

                outputStream.close();

                // Only an exact byte count is a success: a cancel, a missing remote file or a
                // short stream leaves sum below totalSize, and extra bytes put it above.
                if (sum == totalSize) {
                    success = true;
                }
                else{
                    success = false;
                }


                if (success) {
                    String targetFilePath = file.getParent() + "/" + mFilePath;
                    mSavedFilePath = targetFilePath;
                    mMsg = "\"" + targetFilePath + "\" 2131886897";
                    Logger.d("FileDownloadTask", "다운로드 성공");

                    // On API 29 and later, success also needs the MediaStore copy; when it works
                    // the whole Temp folder is removed, otherwise the run is reported as
                    // UNEXPECTED.
                    if (Build.VERSION.SDK_INT >= 29) {
                        mFileUri = moveFileToMovie(mSavedFilePath);

                        if (mFileUri != null) {
                            String tmp_file_path = getFilesDir().getCanonicalPath() + "/" + "Temp";
                            Util.deleteDirectory(tmp_file_path);
                        } else {
                            success = false;
                            down_error_code = DOWN_ERROR_CODE.UNEXPECTED;
                        }
                    }
                    else{
                        // Below API 29 the media scanner is asked to index the new file in shared
                        // storage.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        intent.setData(Uri.fromFile(file));
                        mContext.sendBroadcast(intent);
                    }
                }
            } catch (Exception e) {
                // Keeps the exception message in error_desc and closes the output stream so the
                // partial file is released.
                Logger.e("FileDownloadTask", e);
                down_error_code = DOWN_ERROR_CODE.UNEXPECTED;
                error_desc = e.getMessage();
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            } finally {
                // Runs on every exit path, including the early returns, and ends the FTP session
                // if it is still connected.
                bDownloading = false;
                if (ftp.isConnected()) {
                    try {
                        ftp.logout();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        ftp.disconnect();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            Logger.d("onPostExecute", "before stopFtp");
            // FTP mode on the device is stopped before any result is handled, whatever the
            // outcome.
            FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().fv_stopFtp(0);
            Logger.d("onPostExecute", "after stopFtp");

            // On success, list screens learn by local broadcast which file to refresh, and an mp4
            // file is opened in a player.
            if (success) {

                Intent intent = new Intent();
                intent.setAction( "ACTION_DOWNLOAD_FILE_LIST_ITEM_REFRESH");
                intent.putExtra( "file_name", mFilePath );
                LocalBroadcastManager.getInstance( mContext ).sendBroadcast(intent);

                if (mSavedFilePath != null) {
                    if (mSavedFilePath.endsWith("mp4")){
                        ExecuteMoviePlay(mFileUri, mSavedFilePath);
                    }
                }
            }
            else{
                // A canceled download keeps its partial file and sends no failure broadcast, so a
                // later run can resume it.
                if (isCancel) {
                    Logger.d("FileDownloadTask", "다운로드 취소됨");
                } else {
                    Logger.d(TAG, "Download failed : " + mSavedFilePath);

                    //다운로드 실패시 삭제...
                    try{
                        File f = new File(mSavedFilePath);
                        if(f.exists()){
                            if(f.delete()){
                                Logger.e(TAG, mSavedFilePath  + " Deleted");
                            }
                            else{
                                Logger.e(TAG, mSavedFilePath  + " Delete failed");
                            }
                        }
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }

                    // Listeners get the error code as a serializable extra along with the file
                    // name.
                    Intent intent = new Intent();
                    intent.setAction( "DOWNLOAD_EVENT_DOWNLOAD_FAILED");
                    intent.putExtra( "down_error_code", down_error_code);
                    intent.putExtra( "file_name", mFilePath );

                    LocalBroadcastManager.getInstance( mContext ).sendBroadcast(intent);


                }
            }

            // The activity closes once the task ends, on every outcome.
            finish();
        }
    }

    /**
     * Must run on the UI thread; the background task reaches it only through downloadHandler.
     * Returns early if the layout has no percent label.
     */
    public void downloadProgress(int progress){
        bDownloading = true;
        TextView textView = (TextView) findViewById(R.id.tv_percent);
        if (textView == null) return;

        textView.setTextColor(Color.parseColor("#ba4b15"));
        textView.setText( progress+ "%");
        this.progress.setVisibility(View.VISIBLE);
        this.progress.setProgress( progress);
    }

    /**
     * Created with the activity on the main thread, so handleMessage runs there and may update
     * views.
     */
    private Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SEND_PROGRESS) {
                int download_percent = msg.getData().getInt(KEY_PERCENT);
                downloadProgress(download_percent);
            }
        }
    };

    /**
     * Builds the playback URI per API level: API 29 and later use the MediaStore entry in mFileUri
     * and do nothing if it is null; Android N up to 28 wrap the path in a FileProvider content URI
     * with read access granted; older levels pass a plain file URI.
     */
    private void ExecuteMoviePlay(Uri fileUri, String targetPath) {
        Logger.d(TAG, "# [ExecuteMoviePlay] " + targetPath);

        if (Build.VERSION.SDK_INT >= 29) {
            if (mFileUri != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, mFileUri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(mFileUri, "video/mp4");

                mContext.startActivity(intent);
            }
            else{
                Logger.e(TAG, "# [ExecuteMoviePlay] localFileUri is null");
            }
        }
        else{
            Intent Media = new Intent();
            Media.setAction(android.content.Intent.ACTION_VIEW);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Media.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri videoURI = FileProvider.getUriForFile(mContext, "com.solronix.finevu2.FinevuApp.fileprovider", new File(targetPath));
                Media.setDataAndType(videoURI, "video/mp4");
            } else {
                Media.setDataAndType(Uri.fromFile(new File(targetPath)),"video/mp4");
            }

            startActivity(Media);
        }

        return;
    }

    /**
     * True only for the mounted read-write state; read-only or absent storage returns false.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Sent as an extra in the failure broadcast so listeners can tell the causes apart.
     */
    public enum DOWN_ERROR_CODE {
        NOT_DEFINED, NOT_EXIST_FILE_IN_REMOTE, USER_CANCELED, UNEXPECTED
    }

    /**
     * The session, reboot, busy, timeout and info callbacks are not acted on by this screen.
     */
    @Override
    public void onEventStartSession(int i) {

    }

    @Override
    public void onEventStopSession(int i) {

    }

    /**
     * Called by the connection manager once FTP mode has started; this is the only place the
     * download task is created and run.
     */
    @Override
    public void onStartFtp(int i) {
        fileDownloadTask = new FileDownloadTask();
        fileDownloadTask.execute();

    }

    @Override
    public void onStopFtp(int i, int type) {

    }

    @Override
    public void onReboot(int i) {

    }

    @Override
    public void onBusyTime(int i, int i1) {

    }

    @Override
    public void onErrorTimeout() {

    }

    @Override
    public void onFvInfo(Object o) {

    }


    /**
     * Copies the file into MediaStore videos under Movies/FineVu. IS_PENDING hides the entry from
     * other apps until the finally block clears it after a successful copy; a failed copy removes
     * the entry. Returns null if the insert or the copy fails.
     */
    private Uri moveFileToMovie(String fullFilePath) {
        BufferedInputStream in = null;
        OutputStream out = null;
        String filePathName = fullFilePath;
        // For example /files/Temp/a.mp4 gives extension .mp4, MIME type video/mp4 and display name
        // a.mp4.
        String fileExtension = fullFilePath.substring(fullFilePath.lastIndexOf("."));
        String fileName = fullFilePath.substring(fullFilePath.lastIndexOf("/") + 1);
        Uri insertedFileUri = null;
        ContentValues values = null;
        boolean copied = false;

        Logger.d(TAG, "# [moveFileToMovie] filePathName : " + filePathName);
        Logger.d(TAG, "# [moveFileToMovie] extension : " + fileExtension);
        Logger.d(TAG, "# [moveFileToMovie] name : " + fileName);


        values = new ContentValues();
        values.put(MediaStore.Images.Media.MIME_TYPE, "video/" + fileExtension.replace(".", ""));
        // DATE_ADDED is given in seconds and DATE_TAKEN in milliseconds.
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "Movies/FineVu");
        values.put(MediaStore.Images.Media.IS_PENDING, true);

        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);

        insertedFileUri = mContext.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        if (insertedFileUri != null) {
            try {
                out = getContentResolver().openOutputStream(insertedFileUri);
                in = new BufferedInputStream(new FileInputStream(filePathName));
                byte[] buffer = new byte[8192];
                int len;

                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                out.flush();
                copied = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (copied) {
                        values.put(MediaStore.Images.Media.IS_PENDING, false);
                        mContext.getContentResolver().update(insertedFileUri, values, null, null);
                    }
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The row of a failed copy is deleted, so no empty pending entry is left and the
            // caller gets null.
            if (!copied) {
                mContext.getContentResolver().delete(insertedFileUri, null, null);
                insertedFileUri = null;
            }
        } else{
            Logger.e(TAG, "# [moveFileToMovie] URI is null");
        }

        return insertedFileUri;
    }

}
