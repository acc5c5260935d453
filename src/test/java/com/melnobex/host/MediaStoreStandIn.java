package com.melnobex.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in of the system's MediaStore provider (authority "media"), which Robolectric's host lacks: rows are kept in
 * memory with their values (a query answers them, with the size and display name), each row's bytes in a file under the app's files dir, so the app's gallery saves
 * (insert pending, write, publish, delete on failure) run as written. {@link #install()} registers it.
 */
public final class MediaStoreStandIn extends ContentProvider {
    /** The rows by id, with the values last written. */
    public static final Map<Long, ContentValues> ROWS = new LinkedHashMap<>();
    private static long nextId = 1;

    /** Registers the stand-in for the "media" authority in this sandbox and forgets earlier rows. */
    public static MediaStoreStandIn install() {
        ROWS.clear();
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        ROWS.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        ContentValues row = ROWS.get(ContentUris.parseId(uri));
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        long id = ContentUris.parseId(uri);
        file(id).delete();
        return ROWS.remove(id) == null ? 0 : 1;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String[] columns = projection == null ? new String[] {"_display_name", "_size", "mime_type"} : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        long id = ContentUris.parseId(uri);
        ContentValues row = ROWS.get(id);
        if (row == null) return cursor;
        Object[] values = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            values[i] = "_size".equals(columns[i]) ? Long.valueOf(file(id).length())
                    : "_display_name".equals(columns[i]) && !row.containsKey("_display_name") ? String.valueOf(id) : row.get(columns[i]);
        }
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = ROWS.get(ContentUris.parseId(uri));
        return row == null ? null : row.getAsString("mime_type");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        if (!ROWS.containsKey(id)) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
    }

    /** The bytes written to a row. */
    public static File file(long id) {
        File dir = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "media-store");
        dir.mkdirs();
        return new File(dir, String.valueOf(id));
    }
}
