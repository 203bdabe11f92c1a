/*
 * Serves MediaStore queries in tests from a static map of URI to rows, so a test fills a table
 * with add and the app's cursor reads it back. install must run before the app queries: it empties
 * the map, clears the gate and registers this class under the media store authority. Every query
 * returns id, display name, size and path columns, and a table that was never added gives an empty
 * cursor.
 */
package quavero.appshare;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/** Stands in for the device's media store: the rows a test gives, by content URI. */
public class MediaStoreRows extends ContentProvider {
    /**
     * Static, so the test and the provider instance Robolectric creates share the same rows. Each
     * row is {id, name, length, path}, in the cursor's column order.
     */
    static final Map<Uri, List<Object[]>> rows = new HashMap<>();
    /** When set, queries wait until it opens, as a slow media store makes them wait. */
    static volatile CountDownLatch gate;

    /** Registers the provider and empties every table. */
    static void install() {
        rows.clear();
        gate = null;
        Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
    }

    static void add(Uri uri, long id, File file) {
        // The first add for a URI creates its list and later adds append to it. Rows therefore
        // come back in insertion order, and duplicate ids are kept.
        if (!rows.containsKey(uri)) rows.put(uri, new ArrayList<>());
        rows.get(uri).add(new Object[]{id, file.getName(), file.length(), file.getPath()});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            // Blocks whatever thread queries until the test counts the latch down; an interruption
            // becomes a RuntimeException.
            if (gate != null) gate.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // This column order must match the Object[] built in add, because addRow fills the columns
        // by position.
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATA});
        // Projection, selection, arguments and sort order are all ignored, so every row of the
        // table is returned unsorted.
        if (rows.containsKey(uri)) for (Object[] row : rows.get(uri)) cursor.addRow(row);
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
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
}
