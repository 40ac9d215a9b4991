/*
 * Reads the entries one at a time from a stream and writes each file to a path that safeFile has
 * checked against the destination folder. An entry that resolves outside that folder throws
 * IOException and stops the unpack, and files already written are left in place.
 */
package com.solronix.finevu2.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks zip archives.
 */
public class ZipUtils {
    private static final String TAG = "ZipUtils";

    /**
     * Unpacks the archive into destPath. With keepFolders false every file lands directly in
     * destPath under its own name and the archive's folders are dropped, so the update screen
     * finds the firmware files in one flat folder.
     */
    public static void unzip(String zipFilePath, String destPath, boolean keepFolders) throws IOException {
        File destDir = new File(destPath);
        destDir.mkdirs();

        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFilePath))) {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    if (keepFolders) {
                        // Folder entries are only created when folders are kept. In flat mode they
                        // are skipped.
                        safeFile(destDir, entry.getName()).mkdirs();
                    }
                    continue;
                }
                // In flat mode "a/b/fw.bin" becomes "fw.bin". Two entries with the same base name
                // write the same file, and the later one wins.
                String name = keepFolders ? entry.getName() : new File(entry.getName()).getName();
                File file = safeFile(destDir, name);
                // Needed because the archive may list a file without listing its folder first.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    int len;
                    // Returns -1 at the end of the current entry, not the archive. getNextEntry
                    // then moves on to the next entry.
                    while ((len = zis.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                }
                Logger.d(TAG, "unzipped " + name);
            }
        }
    }

    private static File safeFile(File destDir, String name) throws IOException {
        File file = new File(destDir, name);
        String destCanonical = destDir.getCanonicalPath();
        String fileCanonical = file.getCanonicalPath();
        // The separator keeps "/x/out2" from passing as inside "/x/out". A name such as "../a"
        // resolves outside and throws.
        if (!fileCanonical.equals(destCanonical)
                && !fileCanonical.startsWith(destCanonical + File.separator)) {
            throw new IOException("Zip entry outside target folder: " + name);
        }
        return file;
    }
}
