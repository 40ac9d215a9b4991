package com.solronix.finevu2.util;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Unpacks tar archives (ustar and the older v7 layout): regular files and folders. Other entry
 * types, such as links or extended headers, are skipped.
 */
public class TarUtils {
    private static final String TAG = "TarUtils";

    private static final int BLOCK_SIZE = 512;

    /**
     * Unpacks the archive into destDir and returns the names of the files written, relative to
     * destDir, in archive order.
     */
    public static ArrayList<String> decompress(String tarFilePath, File destDir) throws IOException {
        ArrayList<String> fileNames = new ArrayList<>();
        destDir.mkdirs();

        try (InputStream in = new BufferedInputStream(new FileInputStream(tarFilePath))) {
            byte[] header = new byte[BLOCK_SIZE];
            // A zero block marks the end of the archive.
            while (readBlock(in, header) && !isZeroBlock(header)) {
                String name = getString(header, 0, 100);
                // ustar keeps the leading part of a long name in the prefix field.
                if (getString(header, 257, 6).equals("ustar")) {
                    String prefix = getString(header, 345, 155);
                    if (prefix.length() > 0) {
                        name = prefix + "/" + name;
                    }
                }
                long size = parseOctal(header, 124, 12);
                long padding = (BLOCK_SIZE - size % BLOCK_SIZE) % BLOCK_SIZE;
                byte type = header[156];

                if (type == '0' || type == 0) {
                    File file = new File(destDir, name);
                    String destPath = destDir.getCanonicalPath() + File.separator;
                    if (!file.getCanonicalPath().startsWith(destPath)) {
                        throw new IOException("tar entry outside destination: " + name);
                    }
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        copy(in, out, size);
                    }
                    skip(in, padding);
                    fileNames.add(name);
                    Logger.d(TAG, "unpacked " + name + " (" + size + " bytes)");
                } else {
                    if (type == '5') {
                        new File(destDir, name).mkdirs();
                    }
                    skip(in, size + padding);
                }
            }
        }
        return fileNames;
    }

    /**
     * False at a clean end of the stream; a block cut short is an error.
     */
    private static boolean readBlock(InputStream in, byte[] block) throws IOException {
        int total = 0;
        while (total < block.length) {
            int len = in.read(block, total, block.length - total);
            if (len == -1) {
                if (total == 0) {
                    return false;
                }
                throw new EOFException("tar header cut short");
            }
            total += len;
        }
        return true;
    }

    private static boolean isZeroBlock(byte[] block) {
        for (byte b : block) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Text up to the first NUL in the field.
     */
    private static String getString(byte[] header, int offset, int length) {
        int end = offset;
        while (end < offset + length && header[end] != 0) {
            end++;
        }
        return new String(header, offset, end - offset, StandardCharsets.UTF_8);
    }

    /**
     * Octal number field, padded with spaces or NULs.
     */
    private static long parseOctal(byte[] header, int offset, int length) {
        long value = 0;
        for (int i = offset; i < offset + length; i++) {
            byte b = header[i];
            if (b >= '0' && b <= '7') {
                value = value * 8 + (b - '0');
            } else if (value > 0 || (b != ' ' && b != 0)) {
                break;
            }
        }
        return value;
    }

    private static void copy(InputStream in, OutputStream out, long size) throws IOException {
        byte[] buffer = new byte[8192];
        long left = size;
        while (left > 0) {
            int len = in.read(buffer, 0, (int) Math.min(buffer.length, left));
            if (len == -1) {
                throw new EOFException("tar entry cut short");
            }
            out.write(buffer, 0, len);
            left -= len;
        }
    }

    private static void skip(InputStream in, long count) throws IOException {
        long left = count;
        while (left > 0) {
            long skipped = in.skip(left);
            if (skipped <= 0) {
                if (in.read() == -1) {
                    throw new EOFException("tar entry cut short");
                }
                skipped = 1;
            }
            left -= skipped;
        }
    }
}
