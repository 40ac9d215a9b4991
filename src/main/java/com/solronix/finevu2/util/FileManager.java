package com.solronix.finevu2.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.solronix.finevu2.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Where the app keeps pictures and videos, and the file work around them. Images go under
 * Pictures/FineVu (Capture, ParkingImg, ParkingImpact/<event folder>) and videos under
 * Movies/FineVu on the shared storage, the same relative folders the media store uses. Files are
 * handed to other code and apps as content Uris of the app's FileProvider.
 */
public class FileManager {
    private static final String TAG = "FileManager";

    private static final String AUTHORITY = "com.solronix.finevu2.FinevuApp.fileprovider";
    private static final String STORAGE_PATH = Environment.getExternalStorageDirectory().getPath();
    private static final String PICTURES_PATH = STORAGE_PATH + "/" + Environment.DIRECTORY_PICTURES + "/FineVu";

    public static final String AI_PATH = STORAGE_PATH + "/" + Environment.DIRECTORY_MOVIES + "/FineVu";
    public static final String CAPTURE_IMG_PATH = STORAGE_PATH + "/" + Constants.FOLDER_CAPTURE_IMG;
    public static final String PARKING_IMG_PATH = STORAGE_PATH + "/" + Constants.FOLDER_PARKING_IMG;
    public static final String PARKING_IMPACT_IMG_PATH = PICTURES_PATH + "/ParkingImpact";

    private Context mContext;

    public FileManager(Context context) {
        mContext = context;
    }

    /**
     * Saves a downloaded tar archive and returns its path, or null when it can't be saved. From
     * Android 10 the archive goes to the app's own Download folder instead of folderPath, because
     * the shared folders can't be written directly there; the callers unpack it next to itself
     * and move the files into Pictures.
     */
    public String saveTar(String folderPath, String fileName, InputStream in) {
        try {
            String folder = folderPath;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                folder = mContext.getFilesDir().getCanonicalPath() + "/" + Environment.DIRECTORY_DOWNLOADS;
            }
            File dir = new File(folder);
            dir.mkdirs();
            File file = new File(dir, fileName);
            try (OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            Logger.d(TAG, "saveTar : " + file.getPath());
            return file.getPath();
        } catch (Exception e) {
            Logger.e(TAG, "saveTar", e);
            return null;
        }
    }

    public String saveParkingImageTar(String fileName, InputStream in) {
        return saveTar(PARKING_IMG_PATH, fileName, in);
    }

    /**
     * Saves the bitmap as folderPath/prefix_idx.jpg.
     */
    public void saveJPEG(String folderPath, String prefix, int idx, Bitmap bitmap) throws IOException {
        File dir = new File(folderPath);
        dir.mkdirs();
        File file = new File(dir, prefix + "_" + idx + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        MediaScanner.newInstance(mContext).mediaScanning(file.getPath());
    }

    /**
     * Moves srcFolder/fileName into destFolder under the same name.
     */
    public void moveFile(String srcFolder, String fileName, String destFolder) {
        try {
            moveTo(new File(srcFolder, fileName), new File(destFolder));
        } catch (IOException e) {
            Logger.e(TAG, "moveFile", e);
        }
    }

    /**
     * Moves the video into Movies/FineVu (AI_PATH).
     */
    public void moveFileToMovie(String filePath) {
        try {
            File dest = moveTo(new File(filePath), new File(AI_PATH));
            MediaScanner.newInstance(mContext).mediaScanning(dest.getPath());
        } catch (IOException e) {
            Logger.e(TAG, "moveFileToMovie", e);
        }
    }

    /**
     * Moves the image into Pictures/FineVu/subFolder. Returns 0 when done, 1 when it fails.
     */
    public int moveFileToPictuesFolder(String subFolder, String filePath) {
        try {
            File dest = moveTo(new File(filePath), new File(PICTURES_PATH + "/" + subFolder));
            MediaScanner.newInstance(mContext).mediaScanning(dest.getPath());
            return 0;
        } catch (IOException e) {
            Logger.e(TAG, "moveFileToPictuesFolder", e);
            return 1;
        }
    }

    /**
     * Full path of the most recently changed file in the folder, or "" when it has none.
     */
    public String getNewistFilePathName(String folderPath) {
        File newest = null;
        File[] files = new File(folderPath).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && (newest == null || file.lastModified() > newest.lastModified())) {
                    newest = file;
                }
            }
        }
        return newest == null ? "" : newest.getPath();
    }

    public void deleteFile(File file) {
        file.delete();
    }

    /**
     * Deletes the folder with everything in it.
     */
    public void deleteDirectory(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDirectory(file);
                } else {
                    file.delete();
                }
            }
        }
        dir.delete();
    }

    /**
     * Names of the files in the folder, sorted; empty when the folder doesn't exist.
     */
    public static List<String> getFileNames(String folderPath) {
        List<String> names = new ArrayList<>();
        File[] files = new File(folderPath).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    names.add(file.getName());
                }
            }
        }
        names.sort(null);
        return names;
    }

    public static boolean hasLocalFile(Context context, String path) {
        return new File(path).exists();
    }

    /**
     * Content Uri of the image with this file name anywhere under Pictures/FineVu, or null when
     * there is none.
     */
    public static Uri getImagesUri(Context context, String fileName) {
        File file = findFile(new File(PICTURES_PATH), fileName);
        return file == null ? null : FileProvider.getUriForFile(context, AUTHORITY, file);
    }

    /**
     * Path of the image with this file name under Pictures/FineVu, or null when there is none.
     */
    public static String getRealPathFromURI(Context context, String fileName) {
        File file = findFile(new File(PICTURES_PATH), fileName);
        return file == null ? null : file.getPath();
    }

    /**
     * Content Uri of the video with this file name under Movies/FineVu, or null when there is
     * none.
     */
    public static Uri getVideoFileUri(Context context, String fileName) {
        File file = findFile(new File(AI_PATH), fileName);
        return file == null ? null : FileProvider.getUriForFile(context, AUTHORITY, file);
    }

    /**
     * Searches the folder and its sub folders, in name order, for the first file with this name.
     */
    private static File findFile(File dir, String fileName) {
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                File found = findFile(file, fileName);
                if (found != null) {
                    return found;
                }
            } else if (file.getName().equals(fileName)) {
                return file;
            }
        }
        return null;
    }

    /**
     * Copies the file into destDir and deletes the original. A copy, not a rename, because the
     * app's own storage and the shared folders can be on different file systems.
     */
    private File moveTo(File src, File destDir) throws IOException {
        destDir.mkdirs();
        File dest = new File(destDir, src.getName());
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dest)) {
            copy(in, out);
        }
        src.delete();
        Logger.d(TAG, "moved " + src.getPath() + " -> " + dest.getPath());
        return dest;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
