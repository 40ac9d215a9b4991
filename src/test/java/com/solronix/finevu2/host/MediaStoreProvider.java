/*
 * Keeps an in-memory SQLite table of media items and ties each row to a real file under external
 * storage, so the app can insert, list, open, query and delete phone media under Robolectric. Both
 * insert and recordVideo go through addRow, which stores the row and registers an input stream for
 * the file under three content Uris with the row's id. Insert also registers an output stream, so
 * the caller writes the bytes itself. Query turns the Uri's path segments into a WHERE clause and
 * combines it with the caller's selection.
 */
package com.solronix.finevu2.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * The phone's media store (authority "media"), which Robolectric lacks: one table of the phone's
 * files with the MediaStore columns the app reads, queried with the caller's selection and order.
 * An inserted item becomes the file RELATIVE_PATH/DISPLAY_NAME on the shared storage, written
 * through the resolver's output stream for the item's Uri; an item's Uri reads its file; delete
 * removes the file. Videos the phone's camera recorded are small MP4 files (their boxes only: the
 * native stand-ins read nothing else) in the Movies folder.
 */
public class MediaStoreProvider extends ContentProvider {
    /**
     * These column definitions are joined into the CREATE TABLE statement; _ID, as INTEGER PRIMARY
     * KEY, is SQLite's rowid, so each insert is given its id.
     */
    private static final String[] COLUMNS = {
            MediaStore.MediaColumns._ID + " INTEGER PRIMARY KEY",
            MediaStore.MediaColumns.DISPLAY_NAME + " TEXT",
            MediaStore.MediaColumns.DATA + " TEXT",
            MediaStore.Files.FileColumns.MEDIA_TYPE + " INTEGER",
            MediaStore.MediaColumns.DURATION + " INTEGER",
            MediaStore.MediaColumns.DATE_ADDED + " INTEGER",
            MediaStore.MediaColumns.DATE_TAKEN + " INTEGER",
            MediaStore.MediaColumns.BUCKET_ID + " INTEGER",
            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME + " TEXT",
            MediaStore.MediaColumns.SIZE + " INTEGER",
    };

    /**
     * Created with a null path, so it is an in-memory database and the listed items last only as
     * long as this provider.
     */
    private SQLiteDatabase mDb;
    /**
     * Holds the last DATE_ADDED handed out, in seconds.
     */
    private long mLastAdded;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files (" + String.join(", ", COLUMNS) + ")");
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // Both RELATIVE_PATH and DISPLAY_NAME are needed to place the file; without either, insert
        // returns null and adds no row.
        String dir = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        if (dir == null || name == null) {
            return null;
        }
        final File file = new File(new File(Environment.getExternalStorageDirectory(), dir), name);
        // Creates the folder chain so that the later write through the output stream can open the
        // file.
        file.getParentFile().mkdirs();
        // The media type follows the Uri: a path with a video segment lists as video, one with
        // images as image, and anything else as none; the duration is 0.
        int type = uri.getPathSegments().contains("video") ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                : uri.getPathSegments().contains("images") ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                : MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        Uri item = ContentUris.withAppendedId(uri, addRow(file, type, 0));
        // Each openOutputStream on the item opens a new FileOutputStream, which replaces the
        // file's content rather than appending.
        shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(item, () -> write(file));
        return item;
    }

    /** Records a video of the given length, as the phone's camera app would, and lists it. */
    public synchronized Uri recordVideo(String name, int width, int height, int seconds, int fps) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The frame count goes into the MP4's sample table: 10 seconds at 30 fps gives 300
            // samples and a duration of 10000 ms.
            out.write(mp4(width, height, seconds * 1000L, seconds * fps));
        }
        return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                addRow(file, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, seconds * 1000L));
    }

    private long addRow(final File file, int mediaType, long durationMs) {
        // DATE_ADDED rises with every item, even within one second: with now/1000 at 1000 and
        // mLastAdded at 1000, the next item gets 1001, so sorting by DATE_ADDED descending follows
        // insertion order.
        long now = System.currentTimeMillis();
        // the newest item is listed first
        mLastAdded = Math.max(mLastAdded + 1, now / 1000);
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        v.put(MediaStore.MediaColumns.DATA, file.getPath());
        v.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType);
        v.put(MediaStore.MediaColumns.DURATION, durationMs);
        v.put(MediaStore.MediaColumns.DATE_ADDED, mLastAdded);
        // DATE_TAKEN is kept in milliseconds, while DATE_ADDED is in seconds.
        v.put(MediaStore.MediaColumns.DATE_TAKEN, now);
        // Items in the same folder share a BUCKET_ID, taken from the hash of the folder path.
        v.put(MediaStore.MediaColumns.BUCKET_ID, file.getParent().hashCode());
        v.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        // SIZE is the file's length at this moment; for insert, that is before the caller writes
        // through the output stream.
        v.put(MediaStore.MediaColumns.SIZE, file.length());
        long id = mDb.insert("files", null, v);
        // an item's Uri reads its file (Robolectric's file descriptors need reflection Java 17 shuts)
        for (Uri uri : new Uri[] {MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Files.getContentUri("external")}) {
            // The same id is registered under all three Uris, so the app can open an item through
            // any of them, whatever its media type.
            shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(ContentUris.withAppendedId(uri, id), () -> read(file));
        }
        return id;
    }

    /**
     * The stream suppliers cannot throw checked exceptions, so a file that cannot be opened
     * surfaces as UncheckedIOException when the stream is requested.
     */
    private static OutputStream write(File file) {
        try {
            return new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static InputStream read(File file) {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Stores none of the values and ignores the selection; it reports one row when the id is
        // listed and zero when it is not.
        return path(ContentUris.parseId(uri)) != null ? 1 : 0;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        long id = ContentUris.parseId(uri);
        // The path is read before the row is deleted, because the row is gone afterwards; the row
        // is removed even without a file, and the count is 1 only when the file was deleted.
        String path = path(id);
        mDb.delete("files", MediaStore.MediaColumns._ID + "=?", new String[] {String.valueOf(id)});
        return path != null && new File(path).delete() ? 1 : 0;
    }

    private String path(long id) {
        try (Cursor c = mDb.query("files", new String[] {MediaStore.MediaColumns.DATA}, MediaStore.MediaColumns._ID + "=?",
                new String[] {String.valueOf(id)}, null, null, null)) {
            // Null when no row has this id.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Thumbnail queries get an empty cursor with the requested columns, or with no columns
        // when projection is null.
        if (uri.getPathSegments().contains("thumbnails")) {
            // no thumbnails are kept: galleries make them from the file
            return new MatrixCursor(projection == null ? new String[0] : projection);
        }
        // The WHERE clause starts from 1, which is true for every row, so each filter can be added
        // with AND.
        StringBuilder where = new StringBuilder("1");
        if (uri.getPathSegments().contains("video")) {
            where.append(" AND ").append(MediaStore.Files.FileColumns.MEDIA_TYPE).append('=')
                    .append(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
        } else if (uri.getPathSegments().contains("images")) {
            where.append(" AND ").append(MediaStore.Files.FileColumns.MEDIA_TYPE).append('=')
                    .append(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        }
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+")) {
            where.append(" AND ").append(MediaStore.MediaColumns._ID).append('=').append(Long.parseLong(last));
        }
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("files");
        qb.appendWhere(where);
        // SQLiteQueryBuilder combines the Uri's WHERE with the caller's selection using AND;
        // projection, selection arguments and sortOrder pass through unchanged.
        return qb.query(mDb, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    // ----- a small MP4: ftyp, an empty mdat and moov with one video track -----

    private static byte[] mp4(int width, int height, long durationMs, int frames) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The ftyp box carries the brand isom with isom and avc1 as compatible brands; mdat is an
        // 8-byte box with no samples.
        out.write(box("ftyp", concat("isom".getBytes(), int32(512), "isomavc1".getBytes())));
        out.write(box("mdat", new byte[0]));
        // mvhd and mdhd use a timescale of 1000, so durations are written in milliseconds as they
        // are, cast to int.
        byte[] mvhd = full("mvhd", concat(int32(0), int32(0), int32(1000), int32((int) durationMs), new byte[80]));
        // tkhd holds width and height as 16.16 fixed point, hence the shift: a width of 1920 is
        // written as 1920 << 16.
        byte[] tkhd = full("tkhd", concat(int32(0), int32(0), int32(1), int32(0), int32((int) durationMs),
                new byte[52], int32(width << 16), int32(height << 16)));
        byte[] mdhd = full("mdhd", concat(int32(0), int32(0), int32(1000), int32((int) durationMs), new byte[4]));
        byte[] hdlr = full("hdlr", concat(int32(0), "vide".getBytes(), new byte[12], "video\0".getBytes()));
        // The avc1 sample entry repeats width and height as 16-bit values; int16 keeps only their
        // low 16 bits.
        byte[] avc1 = box("avc1", concat(new byte[6], int16(1), new byte[16], int16(width), int16(height), new byte[50]));
        byte[] stsd = full("stsd", concat(int32(1), avc1));
        // stsz has a sample size of 0 followed by the frame count as the number of samples.
        byte[] stsz = full("stsz", concat(int32(0), int32(frames)));
        byte[] minf = box("minf", box("stbl", concat(stsd, stsz)));
        byte[] trak = box("trak", concat(tkhd, box("mdia", concat(mdhd, hdlr, minf))));
        out.write(box("moov", concat(mvhd, trak)));
        return out.toByteArray();
    }

    /** A full box: version and flags (0) before the body. */
    private static byte[] full(String type, byte[] body) throws IOException {
        return box(type, concat(new byte[4], body));
    }

    private static byte[] box(String type, byte[] body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // The size covers the 4-byte size field, the 4-byte type and the body, so an empty body
        // gives 8.
        d.writeInt(8 + body.length);
        // writeBytes writes the low byte of each char, which is enough for ASCII box types.
        d.writeBytes(type);
        d.write(body);
        return b.toByteArray();
    }

    private static byte[] int32(int v) {
        // Written big-endian, the byte order MP4 box fields use.
        return new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    private static byte[] int16(int v) {
        return new byte[] {(byte) (v >>> 8), (byte) v};
    }

    private static byte[] concat(byte[]... parts) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            b.write(p);
        }
        return b.toByteArray();
    }
}
