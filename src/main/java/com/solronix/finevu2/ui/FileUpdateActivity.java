/*
 * Downloads an update archive from the URL in the launching intent, checks its CRC-32 against the
 * hex value also passed in, unzips it into app-private storage and sends the extracted files to a
 * device over FTP on port 1404. Control moves through a chain: FileDownloadTask, then the Wi-Fi
 * start command and a watchdog timer, then the session and FTP-start callbacks, then ClearTask and
 * finally FileUploadTask, which asks the shared connection manager to stop FTP. Fields such as
 * savedFilePath, mDownloadedFilesPath and updateType are written by one stage and read by a later
 * one. Background threads report progress through progressHandler, and download, CRC and upload
 * failures end the activity with one of the RESULT_UPDATE_* codes.
 */
package com.solronix.finevu2.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solronix.finevu2.FinevuApp;
import com.solronix.finevu2.R;
import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.Util;
import com.solronix.finevu2.util.ZipUtils;
import com.solronix.finevu2.wifi.FineVuConnectionMgr;
import com.solronix.finevu2.wifi.IFineVuConnectionListener;
import com.solronix.finevu2.wifi.IFineVuRegListener;
import com.solronix.finevu2.wifi.NetworkStateReceiver;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.SocketFactory;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides being a screen, the activity is the listener for network-state changes, for
 * connection-manager events and for registration events, so several of the overridden callbacks
 * below are steps of the update flow rather than UI handlers.
 */
public class FileUpdateActivity extends BaseActivity implements NetworkStateReceiver.NetworkStateReceiverListener, IFineVuConnectionListener, IFineVuRegListener
{
    private final String TAG = FileUpdateActivity.class.getSimpleName();

    private final static int REQUEST_STOP_WIFI = 1;
    /**
     * Upper bound on how many entries the unzipped folder may hold; extractZipFilesPath returns
     * null when more than 100 are listed, and that null is then reported as a CRC error.
     */
    private final static int MAX_ZIP_FILE = 100;

    // Error type
    public static final int RESULT_UPDATE_SERVER_FILE_DOWNLOAD_ERR = 1;
    /**
     * These codes go straight to setResult, so the caller tells failure causes apart by
     * resultCode; a finished transfer instead returns -1 from onStopFtp, which is
     * Activity.RESULT_OK.
     */
    public static final int RESULT_UPDATE_SERVER_FILE_CRC_ERR = 2;
    public static final int RESULT_UPDATE_BBX_FILE_UPLOAD_ERR = 3;
    public static final int RESULT_UPDATE_USER_CANCEL = 4;
    public static final int RESULT_UPDATE_CONNECTION_FAIL = 5;
    public static Context context;

    /**
     * SEND_PROGRESS is the only message type progressHandler acts on, and the three keys name the
     * Bundle ints that carry the percentage, the current file number and the file count.
     */
    private final int SEND_PROGRESS = 0;
    private final String KEY_PERCENT = "percent", KEY_NO = "no", KEY_SIZE = "size";
    /**
     * savedFilePath is set by downloadFile to the path of the downloaded zip and is read later by
     * the CRC check, by onBackPressed and by deleteUploadedFolder; downUrl and crc are copied from
     * intent extras in onCreate.
     */
    private String savedFilePath, downUrl = "", crc = "";

    /**
     * Absolute paths of the unzipped files, set by FileDownloadTask and iterated by
     * FileUploadTask; it stays null when extraction fails, but the upload only runs after a
     * successful extraction.
     */
    private String[] mDownloadedFilesPath = null;

    private TextView textTransferState, percent;
    private ImageView fileupdownImg;
    ProgressBar progress;
    long uploadSize;
    /**
     * downloaded turns true once the download loop finishes, which lets onBackPressed delete the
     * partial or complete zip; extracted is the success flag that onPostExecute checks before
     * starting Wi-Fi.
     */
    boolean downloaded = false, extracted = false;
    /**
     * Update kind taken from the "updateType" intent extra, defaulting to -1, and passed unchanged
     * to fv_startFtp and fv_stopFtp.
     */
    int updateType = -1;
    private BroadcastReceiver receiver;
    private WifiLoadingDialog loadingDialog;
    private NetworkStateReceiver mNetworkStateReceiver;

    /**
     * Watchdog state: timer is created once by startTimer, pauseTimer makes each tick return
     * early, startTime is the reference for elapsed time, and time is the limit, set to 60 when
     * the timer is started.
     */
    private Timer timer = null;
    private boolean pauseTimer = false;
    long startTime = 0;
    int time = 120;

    /**
     * Reads the intent extras, registers the receivers and shows a 0% (1/1) progress line before
     * starting the download on a background thread. The receivers are registered first because the
     * Wi-Fi start broadcast they handle arrives later in the flow.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = this;

        topBarLBtn.setVisibility(View.GONE);
        topBarRBtn.setVisibility(View.GONE);

        // Keeps the screen on and turns it on so the device does not sleep during a long download
        // and upload.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams
                .FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.activity_file_transfer);

        textTransferState = (TextView) findViewById(R.id.textTransferState);
        percent = (TextView) findViewById(R.id.tv_percent);
        progress = (ProgressBar) findViewById(R.id.progressBar);
        fileupdownImg = (ImageView) findViewById(R.id.fileupdown_img);

        updateType = getIntent().getIntExtra("updateType", -1);
        downUrl = getIntent().getStringExtra("downUrl");
        crc = getIntent().getStringExtra("crc");

        registerReceiver();
        // transferProgress is safe to call here because the views were looked up just above;
        // before setContentView the null check on percent would make it return.
        transferProgress(0, 1, 1);
        new FileDownloadTask().execute();
    }

    /**
     * Deletes the downloaded zip, if one exists, before leaving, so an abandoned update leaves no
     * archive in the Update folder. The result code sent back is REQUEST_STOP_WIFI rather than one
     * of the RESULT_UPDATE_* codes.
     */
    @Override
    public void onBackPressed()
    {
        if (downloaded)
        {
            if (savedFilePath != null)
            {
                File rvFile = new File(savedFilePath);
                if (rvFile != null && rvFile.exists())
                {
                    rvFile.delete();
                }
            }
        }

        Intent intent = new Intent();
        setResult(REQUEST_STOP_WIFI, intent);
        finish();
    }

    @Override
    public void onBusyTime(int cmd_code, int time)
    {
    }

    /**
     * Called by the connection manager when its channel breaks: stops Wi-Fi and the watchdog, then
     * shows a dialog whose OK button finishes the activity, so nothing else in the flow continues.
     */
    @Override
    public void onErrorBrokenChannel()
    {
        Logger.e(TAG, "##### stopWifi 2");
        stopWifi();
        stopTimer();

        AlertDialog.Builder builder = new AlertDialog.Builder(FileUpdateActivity.this);
        builder.setMessage(getString(R.string.popup_update_finished));
        builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });
        builder.show();
    }

    @Override
    public void onErrorTimeout()
    {
    }

    /**
     * Runs once the device session is up: closes the Wi-Fi loading dialog and, after a 3000 ms
     * delay on the main thread, asks the connection manager to start FTP for this updateType,
     * which later leads to onStartFtp.
     */
    @Override
    public void onEventStartSession(int mSessionId)
    {
        Logger.d(TAG, "# [onEventStartSession] " + mSessionId);

        hideLoading();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run()
            {
                FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().fv_startFtp(updateType);
            }
        }, 3000);
    }

    @Override
    public void onEventStopSession(int mSessionId)
    {
    }

    @Override
    public void onFvInfo(Object pFvInfo)
    {
    }

    /**
     * Called when the device has answered the FTP start request; after 1000 ms it starts
     * ClearTask, which in turn starts FileUploadTask, and stops the watchdog because the
     * connection phase it guards is over. errCode is not examined.
     */
    @Override
    public void onStartFtp(int errCode)
    {
        Logger.e(TAG, "##### onStartFtp #####");

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run()
            {
                new ClearTask().execute();
                stopTimer();
            }
        }, 1000);
    }

    /**
     * Final step of a successful update: FileUploadTask calls fv_stopFtp, and this callback ends
     * the activity with -1 (Activity.RESULT_OK). ret and status are not checked.
     */
    @Override
    public void onStopFtp(int status, int ret)
    {
        Logger.e(TAG, "##### onStopFtp #####");

        Intent intent = new Intent();
        setResult(-1, intent);
        finish();
    }

    @Override
    public void onRegisterResult(boolean _isRegister)
    {
    }

    @Override
    public void onReboot(int timeout)
    {
    }

    /**
     * On Android Q and later, requests a Wi-Fi network and, when one becomes available, binds the
     * whole process to it so that the later FTP sockets go over Wi-Fi rather than another
     * transport. The bind to the new network is done only when clearing the existing binding with
     * null returns true; the callback then unregisters itself so it fires once.
     */
    @Override
    public void wifiConnected()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder networkRequestbuilder = new NetworkRequest.Builder();
            networkRequestbuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            connectivityManager.requestNetwork(networkRequestbuilder.build(), new ConnectivityManager.NetworkCallback(){
                public void onAvailable(Network network){
                    if(connectivityManager.bindProcessToNetwork(null)){
                        Logger.e(TAG, "# [wifiConnected] bindProcessToNetwork-------------------------------------------");

                        boolean ret = connectivityManager.bindProcessToNetwork(network);
                        Logger.e(TAG, "# [wifiConnected] bindProcessToNetwork ret : "+ret);
                        connectivityManager.unregisterNetworkCallback(this);
                    }
                    else{
                        Logger.e(TAG, "# [wifiConnected] bindProcessToNetwork failed");
                    }
                }

            });
        }
    }

    @Override
    public void wifiDisonnected() {
    }

    /**
     * REQUEST_STOP_WIFI is the request code startTimer uses to open DisconnectActivity; an OK
     * result from that screen ends this activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_STOP_WIFI && resultCode == Activity.RESULT_OK)
        {
            finish();
        }
    }

    private boolean mbsendStartSession = false;
    private void sendStartSession()
    {
        Logger.d(TAG, "# [sendStartSession] Start Wi-Fi session : "+mbsendStartSession);

        if(!mbsendStartSession) {
            mbsendStartSession = true;

            FineVuConnectionMgr fineVuConnectionMgr = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr();

            String ip = fineVuConnectionMgr.getSavedBBX_IP();
            fineVuConnectionMgr.setWifiIP(ip);
            fineVuConnectionMgr.startSession();

            new Handler().postDelayed(new Runnable() {
                public void run()
                {
                    mbsendStartSession = false;
                }
            }, 3000);

        }
    }

    /**
     * Registers this activity with the shared connection manager as current activity and
     * connection listener, then sends command 2 through Util.sendCmd; the answer is expected as
     * the "ACTION_START_WIFI" local broadcast handled in registerReceiver.
     */
    public void startWifi()
    {
        FineVuConnectionMgr fineVuConnectionMgr = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr();
        fineVuConnectionMgr.setCurrentActivity(this);
        fineVuConnectionMgr.setConnectionListener(this);


        Util.sendCmd(getApplicationContext(), 2);
    }

    /**
     * Asks the home screen's Wi-Fi manager, if the home screen instance exists, to stop its
     * client-check thread and deinitialise, then sends command 3 through Util.sendCmd. Called from
     * onDestroy and from every upload failure path.
     */
    public void stopWifi()
    {
        if(HomeActivity.getInstance() != null)
        {
            HomeActivity.getInstance().getmFineWifiManager().stopCheckClientsThread();
            HomeActivity.getInstance().getmFineWifiManager().deinit();
        }

        Util.sendCmd(getApplicationContext(), 3);
    }

    /**
     * Draws the progress line and bar; for example per 40, no 2, size 3 shows "40% (2/3)" and sets
     * the bar to 40. It touches views, so it must run on the UI thread, which is why background
     * tasks call it through progressHandler.
     */
    public void transferProgress(int per, int no, int size)
    {
        if (percent == null)
            return;

        percent.setTextColor(Color.parseColor("#ba4b15"));
        String strText = per + "% " + "(" + no + "/" + size + ")";
        percent.setText(strText);
        progress.setVisibility(View.VISIBLE);
        progress.setProgress(per);
    }

    public boolean isExternalStorageWritable()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Takes the folder that holds savedFilePath and deletes it recursively; for
     * ".../files/Update/fw.zip" that folder is ".../files/Update", which also holds the extracted
     * files. A folder ending in "/FineVu" is left alone, and any exception is only printed.
     */
    private void deleteUploadedFolder()
    {
        try
        {
            if(savedFilePath != null && savedFilePath.length() > 0)
            {
                String path = savedFilePath.substring(0, savedFilePath.lastIndexOf('/'));
                if (path != null && path.endsWith("/FineVu") == false) {
                    Util.deleteDirectory(path);
                }
            }
        }
        catch (Exception e){e.printStackTrace();}
    }

    /**
     * Downloads the archive and checks and unzips it off the main thread. errorType stays -1 while
     * nothing has failed and is otherwise one of the RESULT_UPDATE_* codes that onPostExecute
     * passes to setResult.
     */
    private class FileDownloadTask extends AsyncTask<Void, Void, Void>
    {
        private int errorType = -1;
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            // When downUrl is null or empty nothing is done, errorType stays -1 and extracted
            // stays false, so onPostExecute takes neither branch and the screen stays where it is.
            if(downUrl!=null && downUrl.length()>0){

                if(downloadFile(downUrl)) // file download
                {
                    Logger.d(TAG, "CRC check start");
                    // crc check
                    long fileCrc32 = Util.getCRC32Value(savedFilePath);
                    Logger.d(TAG,"fileCrc32 : "+fileCrc32);
                    // Util.getCRC32Value returns -1 on failure here; only a real checksum goes on
                    // to extractZipFilesPath, which compares it with the server CRC, unzips and
                    // returns null on mismatch or extraction failure.
                    if(fileCrc32 != -1)
                    {
                        mDownloadedFilesPath = extractZipFilesPath(crc,fileCrc32, savedFilePath);
                        if(mDownloadedFilesPath != null)
                        {
                            // CRC Check success, extract success
                            extracted = true;
                        }
                        else
                        {
                            // CRC Check or extract failed
                            Logger.e(TAG,"##### extractZipFilesPath is null");
                            extracted = false;
                            errorType = RESULT_UPDATE_SERVER_FILE_CRC_ERR;
                        }
                    }
                    else
                    {
                        // CRC calculation failed
                        errorType = RESULT_UPDATE_SERVER_FILE_CRC_ERR;
                        Logger.e(TAG,"##### errorType = RESULT_UPDATE_SERVER_FILE_CRC_ERR");
                    }

                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... progress)
        {
            super.onProgressUpdate(progress);
        }

        /**
         * Runs on the UI thread. An error ends the activity with that code; a successful
         * extraction shows the Wi-Fi loading dialog, sends the Wi-Fi start command and starts the
         * watchdog with a limit of 60 measured from now.
         */
        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            Logger.e(TAG,"##### errorType = "+errorType+", extracted : "+extracted);

            if(errorType!=-1){
                Intent resultIntent = new Intent();
                setResult(errorType, resultIntent);
                finish();
            }
            else{
                if(extracted){
                    errorType = RESULT_UPDATE_CONNECTION_FAIL;

                    Log.d("FileDownloadTask","EXTRACT SUCCESS");

                    showLoading();
                    startWifi();

                    // start timer
                    startTime = System.currentTimeMillis();
                    startTimer(60);
                }
            }
        }

        /**
         * The parameter is the download URL, not a save path. Streams it into files/Update under
         * the URL's last path segment, for example "fw.zip", overwriting any earlier file, and
         * reports progress as it goes. Returns true only when the byte count read equals the
         * server's Content-Length and errorType is still -1.
         */
        protected boolean downloadFile(String savepath){


            // downloadFile runs on the AsyncTask worker thread, so the label and icon are switched
            // to the download state through runOnUiThread.
            runOnUiThread(new Runnable() {
                public void run() {
                    textTransferState.setText(R.string.updatever_download);
                    fileupdownImg.setBackgroundResource(R.drawable.img_download);
                }
            });

            Message msg = new Message();
            Bundle b = new Bundle();
            b.putInt(KEY_PERCENT, 0);
            b.putInt(KEY_NO, 1);
            b.putInt(KEY_SIZE, 1);
            msg.setData(b);
            msg.what = SEND_PROGRESS;
            progressHandler.sendMessage(msg);

            Logger.i(TAG, "[FileDownloadTask] Downloading : "+savepath);

            String fileName = savepath.substring(savepath.lastIndexOf('/') + 1);
            InputStream is = null;
            FileOutputStream fos = null;

            try {
                URL url = new URL(savepath);
                URLConnection conn = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                // Both the connect and read timeouts are 5000 ms, so a stalled server makes the
                // read throw, which the catch below turns into
                // RESULT_UPDATE_SERVER_FILE_DOWNLOAD_ERR.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.connect();

                is = conn.getInputStream();
                byte[] buffer = new byte[1024 * 1024];

                int count;
                double total = 0;
                double fileSize = conn.getContentLength();

                // getContentLength returns -1 when the server sends no length; that case and an
                // empty body both fail here because the percentage and the completeness check
                // below need a real size.
                if(fileSize < 1) {
                    errorType = RESULT_UPDATE_SERVER_FILE_DOWNLOAD_ERR;
                    is.close();
                    return false;
                }

                String SDPath = getFilesDir().getCanonicalPath() + "/Update";
                File rootDir = new File(SDPath);
                if(!rootDir.exists()){
                    rootDir.mkdirs();
                }

                File outputFile = new File(SDPath,fileName);
                if(!outputFile.exists()){
                    outputFile.createNewFile();
                }

                fos = new FileOutputStream(outputFile, false);

                savedFilePath = outputFile.getParent()+"/"+fileName;
                downloaded = false;

                while ((count = is.read(buffer)) > 0)
                {
                    fos.write(buffer, 0, count);
                    total += count;

                    // total and fileSize are doubles so the division keeps its fraction; for
                    // example 524288 bytes of 2097152 gives 0.25, so ratio is 25. A value outside
                    // 0–100 is skipped rather than sent to the progress bar.
                    int ratio = (int) ((total / fileSize) * 100);
                    if(ratio<0 || ratio>100)
                        continue;

                    Message msg1 = new Message();
                    Bundle b1 = new Bundle();
                    b1.putInt(KEY_PERCENT, ratio);
                    b1.putInt(KEY_NO, 1);
                    b1.putInt(KEY_SIZE, 1);
                    msg1.setData(b1);
                    msg1.what = SEND_PROGRESS;
                    progressHandler.sendMessage(msg1);
                }

                fos.close();

                // downloaded is set before the size check, so onBackPressed will delete even an
                // incomplete file.
                downloaded = true;

                // A stream that ended early leaves total below fileSize; the file is kept on disk
                // but errorType makes the method return false.
                if(total ==fileSize)
                {
                    savedFilePath = outputFile.getParent()+"/"+fileName;
                    Logger.d(TAG , "[FileDownloadTask] Download complete : "+savedFilePath);
                }
                else {
                    Logger.d(TAG , "[FileDownloadTask] Download fail : "+savedFilePath);
                    errorType = RESULT_UPDATE_SERVER_FILE_DOWNLOAD_ERR;
                    Logger.e(TAG,"##### errorType = RESULT_UPDATE_SERVER_FILE_DOWNLOAD_ERR 1");
                }

            } catch (Exception e) {
                errorType = RESULT_UPDATE_SERVER_FILE_DOWNLOAD_ERR;
                Logger.e(TAG,"##### errorType = RESULT_UPDATE_SERVER_FILE_DOWNLOAD_ERR 2");
                e.printStackTrace();
                return false;
            } finally {
                try {
                    is.close();
                } catch (Exception e){
                    e.printStackTrace();
                }
                try {
                    if (fos != null) fos.close();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            if(errorType != -1){
                return false;
            }
            return true;

        }
    }

    /**
     * Connects to the device's FTP server and deletes every file whose name contains "_tmp",
     * clearing leftovers of an earlier upload so renameFile only acts on files from this run.
     * Failures are only printed, and onPostExecute starts the upload in every case.
     */
    private class ClearTask extends AsyncTask<Void, Void, Void>
    {
        FTPClient ftpClient;
        @Override
        protected Void doInBackground(Void... params)
        {
            Logger.e(TAG, "##### Start ClearTask #####");

            ftpClient = new FTPClient();
            InetAddress bindAddr = null;
            try
            {
                String ipAddrStr = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().getSavedBBX_IP();

                Logger.e(TAG, "# Connecting FTP : " + ipAddrStr + ":1404");

                // On Android P and later, finds the IPv4 address of the wlan0 interface, checks it
                // can be bound with a throwaway socket, and keeps it as bindAddr so the FTP
                // connection leaves from the Wi-Fi interface. When several IPv4 addresses exist,
                // the last one wins; any exception here leaves bindAddr null.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    try {
                        NetworkInterface interfaces = NetworkInterface.getByName("wlan0");
                        Enumeration<InetAddress> addrs = interfaces.getInetAddresses();
                        while (addrs.hasMoreElements()) {
                            InetAddress addr = addrs.nextElement();
                            if (addr instanceof Inet4Address) {
                                Logger.e(TAG, "Bind socket");

                                SocketFactory factory = SocketFactory.getDefault();

                                Socket socket = factory.createSocket();
                                socket.bind(new InetSocketAddress(addr, 0));
                                socket.close();
                                bindAddr = addr;

                                // Set the client's socket factory
                                ftpClient.setSocketFactory(factory);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Port 1404 is the device's FTP port; a local port of 0 lets the system choose one
                // on bindAddr.
                ftpClient.connect(ipAddrStr, 1404, bindAddr, 0);
                ftpClient.login("root", "");

                FTPFile[] files = ftpClient.listFiles();
                for(int i=0 ; i<files.length; i++){
                    if(files[i].isFile()){
                        if(files[i].getName().contains("_tmp"))
                        {
                            // The leading "/" makes the path absolute on the server, matching the
                            // root folder that FileUploadTask writes into.
                            if(ftpClient.deleteFile("/"+files[i].getName())){
                                Logger.i(TAG,"FTP delete success : "+files[i].getName());
                            }
                            else{
                                Logger.e(TAG,"FTP delete fail : "+files[i].getName());
                            }
                        }
                    }
                }

                try
                {
                    ftpClient.logout();
                    // The 1000 ms pause after logout gives the server time before FileUploadTask
                    // opens a new connection.
                    Thread.sleep(1000);
                }
                catch (Exception e){e.printStackTrace();}

            }
            catch (Exception e){
                e.printStackTrace();
            }
            finally {
                try { ftpClient.disconnect(); } catch (Exception e){e.printStackTrace();}
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            new FileUploadTask().execute();
        }
    }

    /**
     * Uploads the extracted files to the device under temporary "_tmp" names and, only after all
     * of them arrive, renames them to their final names on the server. This ordering means a
     * half-finished upload leaves only "_tmp" files, which ClearTask removes on the next run.
     */
    private class FileUploadTask extends AsyncTask<Void, Void, Void>
    {
        FTPClient ftpClient;

        /**
         * For each server file containing "_tmp", keeps the last 4 characters and drops the 8
         * before them; for example "fw_tmp.bin" becomes "fw" + ".bin" = "fw.bin", the reverse of
         * rename() below. It assumes a 4-character extension. A successful rename sets
         * HomeActivity.mbUpdateing.
         */
        protected void renameFile()
        {
            Logger.i(TAG,"########## Start file name change sequence ##########");
            try
            {
                FTPFile[] files = ftpClient.listFiles();
                for(int i=0 ; i<files.length; i++){
                    if(files[i].isFile()){

                        if(files[i].getName().contains("_tmp"))
                        {
                            String type = files[i].getName().substring(files[i].getName().length() - 4);
                            String newFileName = files[i].getName().substring(0,files[i].getName().length() - 8) + type;
                            boolean ret = ftpClient.rename(files[i].getName(), newFileName);
                            if(ret){
                                Logger.i(TAG,"FTP : "+files[i].getName()+" renamed to "+newFileName);
                                HomeActivity.mbUpdateing = true;
                            }
                            else{
                                Logger.e(TAG,"FTP : "+files[i].getName()+" rename failed");

                            }
                        }
                        else
                        {
                            Logger.e(TAG,"FTP skip rename : "+files[i].getName());
                        }

                    }
                }

                Logger.i(TAG,"############### File name change done ###############");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Renames the local file in place by inserting "_tmp" before its last 4 characters, for
         * example ".../fw.bin" to ".../fw_tmp.bin", and returns the new path. It returns "" when
         * the file does not exist or an exception occurs; the result of renameTo is not checked.
         */
        private String rename(String strPath){
            try{
                File file = new File(strPath);

                String newFilePath = "";

                String type = strPath.substring(strPath.length() - 4);
                newFilePath = strPath.substring(0,strPath.length() - 4) + "_tmp" +type;

                Logger.i("FileUpdateActivity", ">> renameFile - oldName = "+strPath);
                Logger.i("FileUpdateActivity", ">> renameFile - newName = "+newFilePath);

                if(file.exists()){
                    File to = new File(newFilePath);
                    file.renameTo(to);
                    return newFilePath;
                }
            }
            catch (Exception e){e.printStackTrace();}
            return "";
        }

        /**
         * Sends one file and reports its progress as file no of size. Returns true only when the
         * bytes read from disk equal the file's length; the server's answer to
         * completePendingCommand is only logged. Any exception is printed and yields false.
         */
        protected boolean uploadFile(String strPath, int no, int size){
            InputStream is = null;
            OutputStream os = null;
            try{
                strPath = rename(strPath);

                Message msg = new Message();
                Bundle b = new Bundle();
                b.putInt(KEY_PERCENT, 0);
                b.putInt(KEY_NO, no);
                b.putInt(KEY_SIZE, size);
                msg.setData(b);
                msg.what = SEND_PROGRESS;
                progressHandler.sendMessage(msg);

                Logger.i(TAG,"[FileUploadTask] Uploading : "+strPath);

                // The substring keeps the leading "/", so the file is stored in the server's root
                // folder under its "_tmp" name.
                String fileName = strPath.substring(strPath.lastIndexOf('/'));
                File f = new File(strPath);
                long fileSize = f.length();
                Logger.d("FileUploadTask","on going file-->"+strPath);

                long totalTransferredBytes = 0;

                is = new BufferedInputStream(new FileInputStream(f), 1024 * 16);
                // storeFileStream returns a stream that the server fills until it is closed;
                // completePendingCommand must be called after the close to read the transfer's
                // final reply before the next FTP command.
                os = ftpClient.storeFileStream(fileName);
                // Transfer file to the device
                byte[] buffer = new byte[4096];
                int p = 0, percentDownloaded = 0;
                uploadSize = 0;
                while ((p = is.read(buffer)) != -1)
                {
                    os.write(buffer, 0, p);
                    os.flush();
                    totalTransferredBytes = totalTransferredBytes + p;

                    uploadSize = totalTransferredBytes;
                    // The product is computed in long before dividing, so large files do not
                    // overflow; for example 3000 bytes of 12000 gives 25.
                    percentDownloaded = (int) (( totalTransferredBytes * 100) / fileSize);

                    if(percentDownloaded<0 || percentDownloaded>100)
                        continue;

                    Message msg1 = new Message();
                    Bundle b1 = new Bundle();
                    b1.putInt(KEY_PERCENT, percentDownloaded);
                    b1.putInt(KEY_NO, no);
                    b1.putInt(KEY_SIZE, size);
                    msg1.setData(b1);
                    msg1.what = SEND_PROGRESS;
                    progressHandler.sendMessage(msg1);
                }

                is.close();
                os.close();
                boolean result = ftpClient.completePendingCommand();

                if(result){
                    Logger.i(TAG, "FTP file "+fileName+" is uploaded successfully.");
                }
                else{
                    Logger.e(TAG, "FTP file "+fileName+" is not completed uploading");
                }

                if(totalTransferredBytes == fileSize)
                {
                    if(uploadSize==fileSize){
                        Logger.d(TAG , strPath + " uploaded size:"+uploadSize);
                    }
                    else{
                        Logger.d(TAG , strPath + " size mismatch uploadSize:"+uploadSize+", fileSize:"+fileSize);
                    }

                    return true;
                }
                else {
                    Logger.e(TAG, "업로드 실패");
                }

            }
            catch (Exception e){e.printStackTrace();}
            finally {
                try { if (is != null) is.close(); } catch (Exception e){e.printStackTrace();}
                try { if (os != null) os.close(); } catch (Exception e){e.printStackTrace();}
            }
            Logger.e(TAG,"##### stopWifi : upload fail");
            return false;
        }

        /**
         * Opens the FTP connection once for all files, in binary passive mode with a 100 KB
         * buffer, then uploads files in array order and stops at the first failure. On success it
         * renames the files on the server, removes the local folder and asks the connection
         * manager to stop FTP, which leads to onStopFtp; on failure it cleans up, stops Wi-Fi and
         * finishes with RESULT_UPDATE_BBX_FILE_UPLOAD_ERR.
         */
        @Override
        protected Void doInBackground(Void... arg0)
        {
            Logger.e(TAG, "##### File upload task start #####");
            ftpClient = new FTPClient();
            boolean isCancel = false;
            InetAddress bindAddr = null;
            try
            {
                String ipAddrStr = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().getSavedBBX_IP();

                Logger.e(TAG, "# Connecting FTP : " + ipAddrStr + ":1404");

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    try {
                        NetworkInterface interfaces = NetworkInterface.getByName("wlan0");
                        Enumeration<InetAddress> addrs = interfaces.getInetAddresses();
                        while (addrs.hasMoreElements()) {
                            InetAddress addr = addrs.nextElement();
                            if (addr instanceof Inet4Address) {
                                Logger.e(TAG, "Bind socket");

                                SocketFactory factory = SocketFactory.getDefault();

                                Socket socket = factory.createSocket();
                                socket.bind(new InetSocketAddress(addr, 0));
                                socket.close();
                                bindAddr = addr;

                                // Set the client's socket factory
                                ftpClient.setSocketFactory(factory);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                ftpClient.connect(ipAddrStr, 1404, bindAddr, 0);
                ftpClient.login("root", "");

                ftpClient.setBufferSize(1024 * 100);
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                // Passive mode makes the client open the data connection to the device, which the
                // device's FTP transfers depend on here.
                ftpClient.enterLocalPassiveMode();
            }
            catch (Exception e)
            {
                // A failed connection or login is reported as an upload error after the local
                // files and Wi-Fi are released; setResult and finish are called from the worker
                // thread here.
                e.printStackTrace();
                try { ftpClient.disconnect(); } catch (Exception ex){ex.printStackTrace();}
                deleteUploadedFolder();
                stopWifi();

                Intent resultIntent = new Intent();
                setResult(RESULT_UPDATE_BBX_FILE_UPLOAD_ERR, resultIntent);
                finish();
                return null;
            }

            for(int i=0;i<mDownloadedFilesPath.length;i++){
                Logger.e(TAG, "##### UploadFile path : "+mDownloadedFilesPath[i]);
                boolean ret = uploadFile(mDownloadedFilesPath[i], i+1, mDownloadedFilesPath.length);

                if(ret){
                    try
                    {
                        // 200 ms pause between files after each successful upload.
                        Thread.sleep(200);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    isCancel = true;
                    Logger.e(TAG, "##### stopWifi : stop uploading");
                    break;
                }
            }

            if(!isCancel){
                Logger.e(TAG, "All file uploaded.");

                // All image uploaded. rename file.
                renameFile();

                deleteUploadedFolder();
                try
                {
                    ftpClient.logout();
                }
                catch (Exception e){e.printStackTrace();}
                try { ftpClient.disconnect(); } catch (Exception e){e.printStackTrace();}

                FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().fv_stopFtp(updateType);
            }
            else{
                try
                {
                    ftpClient.logout();
                }
                catch (Exception e){e.printStackTrace();}
                try { ftpClient.disconnect(); } catch (Exception e){e.printStackTrace();}

                deleteUploadedFolder();
                stopWifi();

                Intent resultIntent = new Intent();
                setResult(RESULT_UPDATE_BBX_FILE_UPLOAD_ERR, resultIntent);
                finish();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... progress)
        {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
        }
    }

    /**
     * Registers, at most once, a local broadcast receiver for "ACTION_START_WIFI" and, on Android
     * Q and later, a connectivity receiver that calls back wifiConnected. The broadcast carries
     * JSON in the "string" extra: rval 0 makes the home screen's Wi-Fi manager join the device's
     * access point, and any other value finishes this activity.
     */
    private void registerReceiver(){
        if(receiver != null) return;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_START_WIFI");

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals("ACTION_START_WIFI")){

                    String data = intent.getStringExtra("string");
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        int rval = jsonObject.getInt("rval");
                        if(rval==0){
                            ((HomeActivity)HomeActivity.mContext).getmFineWifiManager().connectApBBX();
                        }
                        else{
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        };

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, intentFilter);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            mNetworkStateReceiver = new NetworkStateReceiver();
            mNetworkStateReceiver.addListener(this);
            this.registerReceiver(mNetworkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * Reverses registerReceiver; the connectivity receiver is unregistered inside a try because
     * unregistering a receiver that was never registered throws.
     */
    private void unregisterReceiver(){
        if(receiver!=null){
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
            receiver = null;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            try {
                this.unregisterReceiver(mNetworkStateReceiver);
            }
            catch (Exception e){}
            if (mNetworkStateReceiver != null)
                mNetworkStateReceiver.removeListener(this);
        }
    }

    /**
     * Shows the Wi-Fi loading dialog only when FinevuApp.mbBtConnected is true. Cancelling it ends
     * the activity with RESULT_UPDATE_USER_CANCEL; when it is dismissed, as hideLoading does at
     * session start, the progress line is reset to 0% (0/0) with the upload label and icon.
     */
    public void showLoading()
    {
        if (FinevuApp.mbBtConnected == true)
        {
            loadingDialog = new WifiLoadingDialog(this, getResources().getString(R.string.connect_wifi_update), new WifiLoadingDialog.IWifiLoadingDialogEventListener() {
                @Override
                public void onCancel() {
                    Intent intent = new Intent();
                    setResult(RESULT_UPDATE_USER_CANCEL, intent);
                    finish();
                }

                @Override
                public void dismissed() {
                    // Reset the progress view to the upload state
                    runOnUiThread(new Runnable() {
                        public void run() {
                            transferProgress(0,0,0);

                            textTransferState.setText(R.string.updatever_upload);
                            fileupdownImg.setBackgroundResource(R.drawable.img_upload);
                        }
                    });
                }
            });

            try {
                loadingDialog.show();
            } catch (Exception e) {
                Log.e("SHOW ERROR", e.toString());
            }
        }
        else
        {
            Logger.e(TAG, "# [showLoading] BT is not connected.");
        }
    }

    public void hideLoading()
    {
        if (loadingDialog != null)
        {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Parses the server CRC as hexadecimal, for example "ff" as 255, and compares it with the
     * computed CRC-32. On a match, the archive is unzipped into files/Update/<zip name without
     * extension>, for example "fw_v2" for ".../fw_v2.zip", after deleting that folder's existing
     * entries. Returns the extracted entries' absolute paths, or null on parse failure, CRC
     * mismatch, exception, a failed listing or more than MAX_ZIP_FILE entries. The zip is deleted
     * in every case after the CRC parse succeeds.
     */
    private String[] extractZipFilesPath(String crc, long fileCrc32, String savedFilePath){

        Logger.i(TAG,"# extractZipFilesPath : serverCRC = " +crc+", fileCrc32 = "+fileCrc32+", savedFilePathSafe = "+savedFilePath);

        long lcrc;
        try {
            lcrc = Long.parseLong(crc, 16);
        }
        catch (Exception e){
            e.printStackTrace();
            return null;
        }

        if(fileCrc32 == lcrc)
        {
            String dir = savedFilePath.substring(savedFilePath.lastIndexOf('/') + 1, savedFilePath.lastIndexOf('.'));


            try {
                String rootPath = getFilesDir().getCanonicalPath() + "/Update/"+dir;
                File uploadDir = new File(rootPath);

                if(!uploadDir.exists()) {
                    uploadDir.mkdirs();
                }
                else{
                    if(uploadDir.isDirectory()){
                        String childs[] = uploadDir.list();
                        for (int i = 0;i < childs.length; i++){
                            File iso = new File(uploadDir, childs[i]);
                            iso.delete();
                        }
                    }
                }

                ZipUtils.unzip(savedFilePath, rootPath, false);

                String[] files = uploadDir.list(); // upload list

                // uploadDir.list() returns null when the folder cannot be read; both that case and
                // an oversized archive fail the whole update.
                if(files==null || files.length>MAX_ZIP_FILE) {
                    return null;
                }

                String[] paths = new String[files.length];
                for(int i =0; i<files.length;i++){
                    paths[i] = rootPath+"/"+files[i];
                    Logger.i(TAG,"extract success : "+paths[i]);
                }

                return paths;
            }
            catch (Exception e){
                e.printStackTrace();
            }
            finally {
                // delete zip file
                File rvFile = new File(savedFilePath);
                if(rvFile!=null && rvFile.exists())
                    rvFile.delete();
            }

            return null;
        }
        else
        {
            Logger.e(TAG,"savedFilePathSafe zip file CRC FAIL");

            // delete zip file
            File rvFile = new File(savedFilePath);
            if(rvFile!=null && rvFile.exists())
                rvFile.delete();
            return null;
        }
    }

    /**
     * Detaches from the shared connection manager first so no further callbacks reach the
     * finishing activity, then releases the receivers, Wi-Fi, the watchdog and the dialog, and
     * ends the device session if it is still connected.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().setConnectionListener(null);
        unregisterReceiver();

        Logger.e(TAG,"##### stopWifi 4");

        stopWifi();
        stopTimer();
        hideLoading();

        if(FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().isConnected()) {
            FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().stopSession();
        }
    }

    /**
     * Starts the watchdog that ticks every 1000 ms; a second call only updates the limit, because
     * the timer is created once. Each tick returns at once while paused. When
     * Util.getElapsedTime(startTime) exceeds the limit, it opens DisconnectActivity and pauses
     * itself so the screen opens once, and whenever Bluetooth is reported disconnected it ends the
     * activity with RESULT_UPDATE_CONNECTION_FAIL. The task runs on the Timer's own thread.
     */
    private void startTimer(final int _time){
        Log.d("TIMER", "start timer");
        time = _time;
        if(timer==null){
            timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {

                    if(pauseTimer){
                        return;
                    }

                    long diffTime = Util.getElapsedTime(startTime);

                    if (diffTime > time) {

                        Intent intent = new Intent(FileUpdateActivity.this, DisconnectActivity.class);
                        startActivityForResult(intent, REQUEST_STOP_WIFI);
                        pauseTimer();
                    }

                    if(!FinevuApp.mbBtConnected){
                        Intent resultIntent = new Intent();
                        setResult(RESULT_UPDATE_CONNECTION_FAIL, resultIntent);
                        finish();
                    }

                }
            };

            timer.schedule(task, 0, 1000);       // timer required (task, delay, period)
        }
    }

    private void pauseTimer(){
        pauseTimer = true;
    }

    private void resumeTimer(){
        pauseTimer = false;
    }

    /**
     * Cancelling drops any scheduled ticks, and clearing the field lets a later startTimer create
     * a new Timer; a Timer cannot be rescheduled once cancelled.
     */
    private void stopTimer(){
        Log.d("TIMER", "stop timer");
        if(timer!=null){
            Log.d("TIMER", "timer cancel #0");
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so this Handler uses the main
     * looper and transferProgress runs on the UI thread even when download and upload code on
     * worker threads posts the messages.
     */
    private Handler progressHandler = new Handler(){
        public void handleMessage(Message msg) {
            if(msg.what == SEND_PROGRESS) {

                int percent = msg.getData().getInt(KEY_PERCENT);
                int no = msg.getData().getInt(KEY_NO);
                int size = msg.getData().getInt(KEY_SIZE);

                transferProgress(percent, no, size);
            }
        }
    };
}
