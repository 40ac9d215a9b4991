/*
 * Debug settings dialog with two switches and a log export action. The debug-mode switch is shown
 * on and locked. The test-server switch stores its state in preferences and, only when the saved
 * debug date is today, switches RequestData.URL between the test and release base URLs. The share
 * action lists today's log files, zips them into log.zip in the same folder, copies that zip to a
 * timestamped file under Download/finevu_log and offers it through a FileProvider share chooser.
 * The log folder path is filled in onCreate, so sharing depends on the dialog having been shown.
 */
package com.solronix.finevu2.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.core.content.FileProvider;

import com.solronix.finevu2.R;
import com.solronix.finevu2.fineServer.RequestData;
import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.PrefManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * debugger
 */
public class DebugSettingDialog extends Dialog implements CompoundButton.OnCheckedChangeListener {

    public static final String TEST_SERVER_URL = "https://dev-api.service.example/ltecatm1/v1/";    //TEST
    public static final String RELEASE_SERVER_URL = "https://api2.service.example/v1/";     //release

    private final String TAG = getClass().getSimpleName();

    Context mContext;
    PrefManager mPrefManager;
    private Switch mSwIsDebugMode;
    private Switch mSwIsTestSeverMode;

    //저장된 debug 로그 폴더
    public String mLogDirPath = "";

    public DebugSettingDialog(Context context, PrefManager prefManager) {
        super(context);
        mContext = context;
        mPrefManager = prefManager;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Touches outside do not close the dialog, but the back key still does.
        setCanceledOnTouchOutside(false);
        setCancelable(true);

        init_UI();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        mLogDirPath = mContext.getFilesDir() + File.separator + "com.solronix.finevudev" + File.separator + today;
    }

    private void init_UI() {
        setContentView(R.layout.dialog_debug_setting);
        mSwIsDebugMode = findViewById(R.id.switch_is_debug_mode);
        mSwIsTestSeverMode = findViewById(R.id.switch_is_debug_server);
        boolean isDebug = true;
        // The switch is forced on here. Listeners are attached only after both initial setChecked
        // calls, so opening the dialog writes no preferences.
        mSwIsDebugMode.setChecked(isDebug);
        mSwIsTestSeverMode.setChecked(mPrefManager.getBoolean("PREF_KEY_IS_TEST_SERVER", false));

        mSwIsDebugMode.setOnCheckedChangeListener(this);
        mSwIsTestSeverMode.setOnCheckedChangeListener(this);

        // Disabled and dimmed, so the user cannot toggle debug mode from this dialog.
        mSwIsDebugMode.setEnabled(false);
        mSwIsDebugMode.setAlpha(0.5f);
        findViewById(R.id.btnBack).setOnClickListener(view -> this.dismiss());

        findViewById(R.id.tvBtnLogShare).setOnClickListener(view -> logSharePopup(view));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.switch_is_debug_mode:
                mPrefManager.setBoolean("PREF_KEY_IS_DEBUG_MODE", isChecked);
                Logger.checkDebug(mPrefManager);
                break;
            case R.id.switch_is_debug_server:
                mPrefManager.setBoolean("PREF_KEY_IS_TEST_SERVER", isChecked);
                // The preference is saved in any case, but the live URL changes only when
                // PREF_KEY_DEBUG_DATE holds today's date; otherwise only the stored flag changes.
                String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
                if (today.equals(mPrefManager.getString("PREF_KEY_DEBUG_DATE", ""))) {
                    RequestData.URL = isChecked ? TEST_SERVER_URL : RELEASE_SERVER_URL;
                    Logger.d(TAG, "switch_is_debug_server server : " + RequestData.URL);
                }
                break;
        }
    }

    public void logSharePopup(View view) {
        // Each later step accepts null, so when no file list can be built, both the copy and the
        // share are skipped.
        File file = makeLogFileToZip();
        copyLogFileExternalStorage(file);
        showShareDialog(file);
    }

    private File makeLogFileToZip() {
        File[] logFileList = getLogFileLists();
        if (logFileList == null) {
            return null;
        }
        Logger.d(TAG, "logFileList : len " + logFileList.length);
        return logFilesCompress(logFileList);
    }

    private File[] getLogFileLists() {
        try {
            Logger.d(TAG, "#! file path : " + mLogDirPath);
            // listFiles returns null when the folder does not exist. The resulting exception is
            // caught and null is returned, so nothing is shared.
            File[] ffiles = (new File(mLogDirPath)).listFiles();
            Logger.d(TAG, "#! ffiles len : " + ffiles.length);
            List<File> backupFiles = new ArrayList<>();
            for (File file : ffiles) {
                Logger.d(TAG, "#! ffiles name : " + file.getName());
                // Skips lock files and earlier zips, which also keeps log.zip, written into this
                // same folder, from being packed into itself.
                if (file.getName().contains(".lck") || file.getName().contains(".zip")) {
                    continue;
                }
                backupFiles.add(file);
            }
            return backupFiles.toArray(new File[backupFiles.size()]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private File logFilesCompress(File[] array) {
        // Uses the fixed name log.zip, so each share overwrites the previous archive.
        File compressedFile = new File(mLogDirPath, "log.zip");
        byte[] buffer = new byte[4096];
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(compressedFile))) {
            for (File file : array) {
                try (FileInputStream originInputStream = new FileInputStream(file)) {
                    // Entries use bare file names, so the archive is flat. read returns -1 at the
                    // end of each file, which ends the copy loop.
                    zos.putNextEntry(new ZipEntry(file.getName()));
                    int length;
                    while ((length = originInputStream.read(buffer)) > 0 ){
                        zos.write(buffer,0,length);
                    }
                    zos.closeEntry();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // the zip file is returned whatever happened while writing it
            return compressedFile;
        }
    }

    private void showShareDialog(File sharingFile) {
        if(sharingFile == null) return ;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("application/*");    //for selecting "All App"
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);    //for other apps' receiver
        // The authority must match a FileProvider declared by the app, or getUriForFile throws
        // IllegalArgumentException. The read-grant flag lets the chosen app open the content URI.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                mContext.getApplicationContext(),
                "com.solronix.finevu2.FinevuApp.fileprovider",
                sharingFile));
        mContext.startActivity(Intent.createChooser(intent, mContext.getString(R.string.debug_file_share)));
    }

    private void copyLogFileExternalStorage(File sharingFile) {
        if (sharingFile == null) return;
        // A timestamp to the second keeps repeated exports from overwriting each other in the
        // Download folder.
        String today = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File pathFileSave = new File(Environment.getExternalStorageDirectory() +
                File.separator + "Download" + File.separator + "finevu_log");   //다운로드
        if (!pathFileSave.exists())
            pathFileSave.mkdirs();

        // A failed copy is only printed, and the share of the internal zip still goes ahead.
        try {
            //파일경로 복사
            copyFile(sharingFile, new File(pathFileSave + File.separator +
                    "log_" + today + ".zip"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    /**
     * Copies in 1 KB chunks. The nested finally blocks close the output and then the input even
     * when a read or write throws, and the IOException still reaches the caller.
     */
    private void copyFile(File src, File dst) throws IOException {
       InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
