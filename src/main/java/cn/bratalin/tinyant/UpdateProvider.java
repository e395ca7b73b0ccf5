/*
 * Exposes one file, update.apk in the app's files directory, at the content path /update.apk, and
 * only for reading. openFile and query both resolve through file(uri), which rejects any other
 * path. Insert, delete and update are unsupported.
 */
package cn.bratalin.tinyant;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves the downloaded update package read-only. */
public final class UpdateProvider extends ContentProvider {
    private File file(Uri uri) throws FileNotFoundException {
        // Requires an exact path match. Any other path throws FileNotFoundException, which query
        // turns into a null cursor.
        if (!"/update.apk".equals(uri.getPath())) throw new FileNotFoundException();
        return new File(getContext().getFilesDir(), "update.apk");
    }

    @Override
    public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only mode "r" is accepted; write modes such as "w" or "rw" are refused.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection,
                        String[] args, String order) {
        File file;
        try {
            file = file(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        // A null projection defaults to name and size. The name is always "TinyAnt.apk", the size
        // comes from file.length() (0 if the file is absent), and any other column gets null.
        columns = columns == null ? new String[]{OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE} : columns;
        MatrixCursor cursor = new MatrixCursor(columns);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : columns) {
            row.add(column, OpenableColumns.DISPLAY_NAME.equals(column) ? "TinyAnt.apk"
                    : OpenableColumns.SIZE.equals(column) ? file.length() : null);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
