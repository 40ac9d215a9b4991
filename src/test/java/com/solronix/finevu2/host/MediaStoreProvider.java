package com.solronix.finevu2.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The phone's media store (authority "media"), which Robolectric lacks: an inserted item becomes
 * the file RELATIVE_PATH/DISPLAY_NAME on the shared storage, written through the resolver's
 * output stream for the item's Uri; delete removes the file. Other queries find nothing.
 */
public class MediaStoreProvider extends ContentProvider {
    private final Map<Long, File> mFiles = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String dir = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        if (dir == null || name == null) {
            return null;
        }
        final File file = new File(new File(Environment.getExternalStorageDirectory(), dir), name);
        file.getParentFile().mkdirs();
        long id = mFiles.size() + 1;
        mFiles.put(id, file);
        Uri item = ContentUris.withAppendedId(uri, id);
        shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(item, () -> open(file));
        return item;
    }

    private static OutputStream open(File file) {
        try {
            return new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mFiles.containsKey(ContentUris.parseId(uri)) ? 1 : 0;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = mFiles.remove(ContentUris.parseId(uri));
        return file != null && file.delete() ? 1 : 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
