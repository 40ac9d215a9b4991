package com.solronix.finevu2.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;

/**
 * The phone's media store (authority "media"), which Robolectric doesn't have: one table of the
 * phone's files with the MediaStore columns the app reads, queried with the caller's selection and
 * order; a row's Uri opens its file. Videos are recorded as small MP4 files (boxes only, the
 * native stand-ins read nothing else) in the phone's Movies folder.
 */
public class PhoneMedia extends ContentProvider {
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

    private SQLiteDatabase mDb;
    private long mLastAdded;

    /** Puts the media store on the phone. */
    public static PhoneMedia install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        return Robolectric.buildContentProvider(PhoneMedia.class).create(info).get();
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files (" + String.join(", ", COLUMNS) + ")");
        return true;
    }

    /** Records a video of the given length, as the phone's camera app would, and lists it. */
    public Uri recordVideo(String name, int width, int height, int seconds, int fps) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(mp4(width, height, seconds * 1000L, seconds * fps));
        }
        long now = System.currentTimeMillis();
        // the newest recording is listed first
        mLastAdded = Math.max(mLastAdded + 1, now / 1000);
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.DATA, file.getPath());
        v.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
        v.put(MediaStore.MediaColumns.DURATION, seconds * 1000L);
        v.put(MediaStore.MediaColumns.DATE_ADDED, mLastAdded);
        v.put(MediaStore.MediaColumns.DATE_TAKEN, now);
        v.put(MediaStore.MediaColumns.BUCKET_ID, dir.getPath().hashCode());
        v.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, dir.getName());
        v.put(MediaStore.MediaColumns.SIZE, file.length());
        long id = mDb.insert("files", null, v);
        Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
        // the row's Uri opens its file (Robolectric's file descriptors need reflection Java 17 shuts)
        shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(uri, () -> open(file));
        return uri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("files");
        StringBuilder where = new StringBuilder("1");
        if (uri.getPathSegments().contains("thumbnails")) {
            // no thumbnails are kept: galleries make them from the video
            return new MatrixCursor(projection == null ? new String[0] : projection);
        }
        if (uri.getPathSegments().contains("video")) {
            where.append(" AND ").append(MediaStore.Files.FileColumns.MEDIA_TYPE).append('=')
                    .append(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
        }
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+")) {
            where.append(" AND ").append(MediaStore.MediaColumns._ID).append('=').append(Long.parseLong(last));
        }
        qb.appendWhere(where);
        return qb.query(mDb, projection, selection, selectionArgs, null, null, sortOrder);
    }

    private static InputStream open(File file) {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getType(Uri uri) {
        return "video/mp4";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    // ----- a small MP4: ftyp, an empty mdat and moov with one video track -----

    private static byte[] mp4(int width, int height, long durationMs, int frames) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(box("ftyp", concat("isom".getBytes(), int32(512), "isomavc1".getBytes())));
        out.write(box("mdat", new byte[0]));
        byte[] mvhd = full("mvhd", concat(int32(0), int32(0), int32(1000), int32((int) durationMs), new byte[80]));
        byte[] tkhd = full("tkhd", concat(int32(0), int32(0), int32(1), int32(0), int32((int) durationMs),
                new byte[52], int32(width << 16), int32(height << 16)));
        byte[] mdhd = full("mdhd", concat(int32(0), int32(0), int32(1000), int32((int) durationMs), new byte[4]));
        byte[] hdlr = full("hdlr", concat(int32(0), "vide".getBytes(), new byte[12], "video\0".getBytes()));
        byte[] avc1 = box("avc1", concat(new byte[6], int16(1), new byte[16], int16(width), int16(height), new byte[50]));
        byte[] stsd = full("stsd", concat(int32(1), avc1));
        byte[] stsz = full("stsz", concat(int32(0), int32(frames)));
        byte[] minf = box("minf", box("stbl", concat(stsd, stsz)));
        byte[] trak = box("trak", concat(tkhd, box("mdia", concat(mdhd, hdlr, minf))));
        out.write(box("moov", concat(mvhd, trak)));
        return out.toByteArray();
    }

    private static byte[] full(String type, byte[] body) throws IOException {
        return box(type, concat(new byte[4], body));
    }

    private static byte[] box(String type, byte[] body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(8 + body.length);
        d.writeBytes(type);
        d.write(body);
        return b.toByteArray();
    }

    private static byte[] int32(int v) {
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
