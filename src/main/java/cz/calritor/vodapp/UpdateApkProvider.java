/*
 * Lets other apps read one cached update package through a content URI. Only the path /update.apk
 * resolves, and only while updates/vodapp-update.apk exists in the cache directory. Other requests
 * end in FileNotFoundException. query answers with one row of display name and size, and the write
 * operations throw.
 */
package cz.calritor.vodapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateApkProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    private File file(Uri uri) throws FileNotFoundException {
        // Both a different path and an absent file give FileNotFoundException, so callers cannot
        // tell them apart.
        if (!"/update.apk".equals(uri.getPath())) throw new FileNotFoundException();
        File f = new File(getContext().getCacheDir(), "updates/vodapp-update.apk");
        if (!f.isFile()) throw new FileNotFoundException();
        return f;
    }
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException { // Pouze explicitní čtecí přístup k cache souboru.
        // Any mode other than exactly "r", such as "rw" or "w", is refused before the file is
        // looked up.
        if (!mode.equals("r")) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] args, String sort) {
        // A missing file or any other failure gives a null cursor instead of an exception.
        try {
            File apk = file(uri);
            // A null projection yields both standard columns. Requested columns other than these
            // two get null values.
            String[] columns = projection != null ? projection
                    : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; ++i)
                row[i] = columns[i].equals(OpenableColumns.DISPLAY_NAME) ? "VODAPP-update.apk"
                        : columns[i].equals(OpenableColumns.SIZE) ? apk.length() : null;
            cursor.addRow(row);
            return cursor;
        } catch (Exception ex) { return null; }
    }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
