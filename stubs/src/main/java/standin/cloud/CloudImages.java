/*
 * Stand-in for the cloud server's image store: keeps the JPEG files a camera uploaded (one set
 * per impact event or capture, keyed by its time in seconds), answers the image-list JSON and
 * packs a set into a plain ustar archive named "fi_<seconds>.tar".
 */
package standin.cloud;

import com.solronix.finevu2.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class CloudImages {
    private static final String TAG = "CloudImages";

    /** Images older than this are reported as removed, and their tar is gone. */
    public static final long RETENTION_MS = 30L * 24 * 60 * 60 * 1000;

    private final File mDir;
    private final Map<Long, ImageSet> mSets = new TreeMap<>();

    private static class ImageSet {
        long mSec;
        long mReadyAt;
        List<File> mFiles = new ArrayList<>();
    }

    public CloudImages(File dir) {
        mDir = dir;
        mDir.mkdirs();
    }

    /** Image file name the app expects for a channel: yyyyMMdd-HHhmmmsss_F.jpg. */
    public static String imageName(long tim, String channel) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HH'h'mm'm'ss's'", Locale.KOREA);
        return sdf.format(new Date(tim)) + "_" + channel + ".jpg";
    }

    public static String tarName(long sec) {
        return "fi_" + sec + ".tar";
    }

    /**
     * Stores a set of images for time tim. Each entry of jpegs is one channel ("F", "R") with its
     * JPEG bytes. The list answers empty until readyAt.
     */
    public synchronized void putSet(long tim, Map<String, byte[]> jpegs, long readyAt) throws IOException {
        long sec = tim / 1000;
        File setDir = new File(mDir, Long.toString(sec));
        setDir.mkdirs();
        ImageSet set = new ImageSet();
        set.mSec = sec;
        set.mReadyAt = readyAt;
        for (Map.Entry<String, byte[]> e : jpegs.entrySet()) {
            File f = new File(setDir, imageName(sec * 1000, e.getKey()));
            Files.write(f.toPath(), e.getValue());
            set.mFiles.add(f);
        }
        mSets.put(sec, set);
        Logger.d(TAG, "stored " + set.mFiles.size() + " images for " + sec);
    }

    public synchronized boolean hasSet(long sec) {
        return mSets.containsKey(sec);
    }

    /** The image-list array the app polls: empty while the upload is pending. */
    public synchronized JSONArray list(long sec, String linkPrefix, long now) throws Exception {
        JSONArray arr = new JSONArray();
        ImageSet set = mSets.get(sec);
        if (set == null || now < set.mReadyAt) {
            return arr;
        }
        boolean removed = isRemoved(set, now);
        JSONObject item = new JSONObject();
        item.put("link", removed ? "" : linkPrefix + sec + "/" + tarName(sec));
        item.put("type", "tar");
        item.put("name", tarName(sec));
        item.put("removed", removed ? "true" : "false");
        arr.put(item);
        return arr;
    }

    /** The tar of a set, or null when there is none (unknown, not uploaded yet or removed). */
    public synchronized byte[] tar(long sec, long now) throws IOException {
        ImageSet set = mSets.get(sec);
        if (set == null || now < set.mReadyAt || isRemoved(set, now)) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (File f : set.mFiles) {
            byte[] data = Files.readAllBytes(f.toPath());
            out.write(tarHeader(f.getName(), data.length, f.lastModified() / 1000));
            out.write(data);
            out.write(new byte[(512 - data.length % 512) % 512]);
        }
        // Two zero blocks end the archive.
        out.write(new byte[1024]);
        return out.toByteArray();
    }

    private static boolean isRemoved(ImageSet set, long now) {
        return now - set.mSec * 1000 > RETENTION_MS;
    }

    private static byte[] tarHeader(String name, long size, long mtime) {
        byte[] h = new byte[512];
        putString(h, 0, 100, name);
        putString(h, 100, 8, "0000644");
        putString(h, 108, 8, "0000000");
        putString(h, 116, 8, "0000000");
        putString(h, 124, 12, String.format("%011o", size));
        putString(h, 136, 12, String.format("%011o", mtime));
        for (int i = 148; i < 156; i++) {
            h[i] = ' ';
        }
        h[156] = '0';
        putString(h, 257, 6, "ustar");
        putString(h, 263, 2, "00");
        long sum = 0;
        for (byte b : h) {
            sum += b & 0xff;
        }
        putString(h, 148, 7, String.format("%06o", sum));
        h[155] = ' ';
        return h;
    }

    private static void putString(byte[] h, int off, int len, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, h, off, Math.min(b.length, len));
    }

    /** A small JPEG of one solid colour, as a camera frame stand-in. */
    public static byte[] solidJpeg(Color color) throws IOException {
        BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }
}
