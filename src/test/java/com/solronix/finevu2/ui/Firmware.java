package com.solronix.finevu2.ui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** An update archive as the maker publishes it: the files the camera takes, in a zip. */
final class Firmware {
    private Firmware() {
    }

    /** A zip named name holding each entry (a path inside the archive) with its own content. */
    static File zip(String name, String... entries) throws IOException {
        File zip = new File(Files.createTempDirectory("firmware").toFile(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(content(entry));
                out.closeEntry();
            }
        }
        return zip;
    }

    static byte[] content(String entry) {
        return ("update data of " + entry).getBytes(StandardCharsets.UTF_8);
    }
}
