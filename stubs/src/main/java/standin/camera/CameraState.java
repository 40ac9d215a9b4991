/*
 * Stand-in for the dash camera's own state: what it is (model, firmware versions, serial), its
 * settings, remote-control switches, power, Wi-Fi access point, state code and supply voltage,
 * the busy time it reports per command, and its memory card: a recordings folder with one
 * sub-folder per list type and the images it captured.
 *
 * Shared state: the camera stand-in (standin.camera.StandinCamera: Wi-Fi command channel, data
 * channel, FTP) and the cloud stand-in (standin.cloud, rpc/twoway) both act on one instance
 * through the plain getters and setters below. Every method is synchronized.
 */
package standin.camera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

public class CameraState {

    /** Recording folders; the index is the file-list type the app asks for. */
    public static final String[] FOLDERS = {"normal", "event", "parking", "motion", "camcorder", "myfolder"};
    /** The letter after _F_/_R_ in a recording's name, per folder. */
    private static final String[] LETTERS = {"N", "E", "P", "M", "C", "myN"};
    public static final String CAPTURE_FOLDER = "capture";
    /** The file of an update sent by FTP that holds its version (the cloud puts it in each update zip). */
    public static final String UPDATE_VERSION_FILE = "version.txt";

    private final File mRoot;

    private String mModel = "X700";
    private String mVersion = "1.00.000";
    private String mSerial = "SN0000000001";
    private String mSafeDrive = "1.0.0";
    private String mWifiPassword = "";

    private final Map<String, Object> mSettings = new LinkedHashMap<>();

    private int mLcd = 1;
    private int mLed = 1;
    private int mMic = 1;
    private int mAdasSpk = 2;

    private final List<File> mCapturedImages = new ArrayList<>();

    private boolean mPowerOn = true;
    private boolean mWifiOn = false;
    private int mState = 0;
    private String mVoltage = "12.6";

    private final Map<Integer, Integer> mBusyTimes = new HashMap<>();

    public CameraState(File root) {
        mRoot = root;
        for (String folder : FOLDERS) {
            new File(root, folder).mkdirs();
        }
        new File(root, CAPTURE_FOLDER).mkdirs();
        resetSettings();
        // seconds the camera says it is busy after a command (msg_id)
        mBusyTimes.put(4130, 5);    // emergency recording
        mBusyTimes.put(4320, 3);    // format
        mBusyTimes.put(4330, 3);    // factory reset
        mBusyTimes.put(4340, 5);    // reboot
    }

    public synchronized File getRoot() {
        return mRoot;
    }

    // --- what the camera is

    public synchronized String getModel() {
        return mModel;
    }

    public synchronized void setModel(String model) {
        mModel = model;
    }

    public synchronized String getVersion() {
        return mVersion;
    }

    public synchronized void setVersion(String version) {
        mVersion = version;
    }

    public synchronized String getSerial() {
        return mSerial;
    }

    public synchronized void setSerial(String serial) {
        mSerial = serial;
    }

    public synchronized String getSafeDrive() {
        return mSafeDrive;
    }

    public synchronized void setSafeDrive(String safeDrive) {
        mSafeDrive = safeDrive;
    }

    /**
     * Takes the update sent by FTP (type 1 firmware, 2 safe-drive data): its version file gives
     * the new version and is used up. Without one the versions stay.
     */
    public synchronized void applyUpdate(int type) throws IOException {
        File file = new File(mRoot, UPDATE_VERSION_FILE);
        if (!file.isFile()) {
            return;
        }
        String version = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        if (type == 1) {
            mVersion = version;
        } else {
            mSafeDrive = version;
        }
        file.delete();
    }

    /** The Wi-Fi password last registered by the app (register with serial and password). */
    public synchronized String getWifiPassword() {
        return mWifiPassword;
    }

    public synchronized void setWifiPassword(String wifiPassword) {
        mWifiPassword = wifiPassword;
    }

    // --- settings

    /** A copy of all settings (Integer or String values). */
    public synchronized Map<String, Object> getSettings() {
        return new LinkedHashMap<>(mSettings);
    }

    public synchronized Object getSetting(String key) {
        return mSettings.get(key);
    }

    public synchronized void setSetting(String key, Object value) {
        mSettings.put(key, value);
    }

    /**
     * Factory settings. The keys are the ones of the Wi-Fi settings reply; the cloud stand-in may
     * keep its own keys in the same map.
     */
    public synchronized void resetSettings() {
        Date now = new Date();
        mSettings.clear();
        mSettings.put("spk_vol", 3);
        mSettings.put("mic_vol", 1);
        mSettings.put("cutoff_voltage", 1);
        mSettings.put("cutoff_time", 0);
        mSettings.put("timezone", 9);
        mSettings.put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now));
        mSettings.put("time", new SimpleDateFormat("HH:mm:ss", Locale.US).format(now));
        mSettings.put("resol_front_normal", 0);
        mSettings.put("resol_front_parking", 0);
        mSettings.put("resol_rear_normal", 0);
        mSettings.put("resol_rear_parking", 0);
        mSettings.put("frame_front_normal", 30);
        mSettings.put("frame_front_parking", 15);
        mSettings.put("frame_rear_normal", 30);
        mSettings.put("frame_rear_parking", 15);
        mSettings.put("sens_normal", 3);
        mSettings.put("sens_parking", 3);
        mSettings.put("sens_motion", 3);
        mSettings.put("memory", 0);
    }

    // --- remote-control switches

    public synchronized int getLcd() {
        return mLcd;
    }

    public synchronized void setLcd(int lcd) {
        mLcd = lcd;
    }

    public synchronized int getLed() {
        return mLed;
    }

    public synchronized void setLed(int led) {
        mLed = led;
    }

    public synchronized int getMic() {
        return mMic;
    }

    public synchronized void setMic(int mic) {
        mMic = mic;
    }

    public synchronized int getAdasSpk() {
        return mAdasSpk;
    }

    public synchronized void setAdasSpk(int adasSpk) {
        mAdasSpk = adasSpk;
    }

    // --- power, state, voltage

    /** A camera that is off takes no Wi-Fi connection. */
    public synchronized boolean isPowerOn() {
        return mPowerOn;
    }

    public synchronized void setPowerOn(boolean powerOn) {
        mPowerOn = powerOn;
    }

    /** The camera's Wi-Fi access point, started and stopped over Bluetooth. */
    public synchronized boolean isWifiOn() {
        return mWifiOn;
    }

    public synchronized void setWifiOn(boolean wifiOn) {
        mWifiOn = wifiOn;
    }

    public synchronized int getState() {
        return mState;
    }

    public synchronized void setState(int state) {
        mState = state;
    }

    /** Supply voltage in volts, e.g. "12.6". */
    public synchronized String getVoltage() {
        return mVoltage;
    }

    public synchronized void setVoltage(String voltage) {
        mVoltage = voltage;
    }

    // --- busy times

    /** Seconds the camera reports as busy after the command msgId; 0 if none was set. */
    public synchronized int getBusyTime(int msgId) {
        Integer time = mBusyTimes.get(msgId);
        return (time != null) ? time : 0;
    }

    public synchronized void setBusyTime(int msgId, int seconds) {
        mBusyTimes.put(msgId, seconds);
    }

    // --- memory card

    /** A copy of the captured image files, oldest first. */
    public synchronized List<File> getCapturedImages() {
        return new ArrayList<>(mCapturedImages);
    }

    public synchronized void addCapturedImage(File image) {
        mCapturedImages.add(image);
    }

    /**
     * Captures one JPEG per camera (front "_F", rear "_R") into the capture folder, named
     * yyyyMMdd-HHhmmmsss_F.jpg, and adds them to the captured images.
     */
    public synchronized List<File> capture() throws IOException {
        long now = System.currentTimeMillis();
        String stamp = new SimpleDateFormat("yyyyMMdd-HH'h'mm'm'ss's'", Locale.US).format(new Date(now));
        List<File> files = new ArrayList<>();
        for (String channel : new String[] {"F", "R"}) {
            BufferedImage image = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor("F".equals(channel) ? new Color(40, 60, 90) : new Color(70, 50, 40));
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.setColor(Color.WHITE);
            g.drawString(channel + "  " + new Date(now), 20, 30);
            g.dispose();
            File file = new File(new File(mRoot, CAPTURE_FOLDER), stamp + "_" + channel + ".jpg");
            ImageIO.write(image, "jpg", file);
            mCapturedImages.add(file);
            files.add(file);
        }
        return files;
    }

    /**
     * Writes a recording of size bytes into folder (one of FOLDERS), named as the app expects,
     * e.g. 20240101-12h30m05s_F_N.mp4, dated time.
     */
    public synchronized File addRecording(String folder, boolean front, long time, int size) throws IOException {
        int index = Arrays.asList(FOLDERS).indexOf(folder);
        if (index < 0) {
            throw new IllegalArgumentException("no folder " + folder);
        }
        String name = new SimpleDateFormat("yyyyMMdd-HH'h'mm'm'ss's'", Locale.US).format(new Date(time))
                + (front ? "_F_" : "_R_") + LETTERS[index] + ".mp4";
        File file = new File(new File(mRoot, folder), name);
        byte[] data = new byte[size];
        new Random(name.hashCode()).nextBytes(data);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        file.setLastModified(time);
        return file;
    }

    /** Formats the card: every recording and captured image is deleted. */
    public synchronized void formatMemory() {
        for (String folder : FOLDERS) {
            deleteFiles(new File(mRoot, folder));
        }
        deleteFiles(new File(mRoot, CAPTURE_FOLDER));
        mCapturedImages.clear();
    }

    private static void deleteFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile()) {
                file.delete();
            }
        }
    }
}
