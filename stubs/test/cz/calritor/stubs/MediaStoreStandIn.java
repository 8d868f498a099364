/*
 * STAND-IN for the MediaStore provider (a system app that Robolectric lacks), for the calls of
 * Folders: insert a file row under a RELATIVE_PATH, find one by RELATIVE_PATH and DISPLAY_NAME,
 * open it, clear IS_PENDING and delete it. The files live in a folder of the test's own data
 * directory, the primary volume that ExternalStorageStandIn shows as documents too.
 */
package cz.calritor.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class MediaStoreStandIn extends ContentProvider {
    private final List<File> rows = new ArrayList<>();

    /** The folder that stands for the primary shared storage volume. */
    public static File volume(Context context) {
        return new File(context.getDataDir(), "external");
    }

    @Override public boolean onCreate() { return true; }

    private synchronized long id(File file) {
        int index = rows.indexOf(file);
        if (index < 0) { rows.add(file); index = rows.size() - 1; }
        return index + 1;
    }

    private synchronized File file(Uri uri) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        if (id < 1 || id > rows.size()) throw new FileNotFoundException(uri.toString());
        return rows.get((int) id - 1);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Files.FileColumns._ID});
        // Folders asks by RELATIVE_PATH and DISPLAY_NAME.
        if (args != null && args.length == 2) {
            File file = new File(new File(volume(getContext()), args[0]), args[1]);
            if (file.isFile()) cursor.addRow(new Object[]{id(file)});
        }
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        File directory = new File(volume(getContext()), values.getAsString(MediaStore.Files.FileColumns.RELATIVE_PATH));
        String name = values.getAsString(MediaStore.Files.FileColumns.DISPLAY_NAME);
        File file = new File(directory, name);
        // As MediaStore does, a taken name gets a number.
        for (int copy = 1; file.exists(); copy++) {
            int dot = name.lastIndexOf('.');
            file = new File(directory, dot < 0 ? name + " (" + copy + ")"
                    : name.substring(0, dot) + " (" + copy + ")" + name.substring(dot));
        }
        try {
            if (!directory.isDirectory() && !directory.mkdirs() || !file.createNewFile()) return null;
        } catch (IOException failure) {
            return null;
        }
        return ContentUris.withAppendedId(uri, id(file));
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        try { return file(uri).isFile() ? 1 : 0; } catch (FileNotFoundException missing) { return 0; }
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        try { return file(uri).delete() ? 1 : 0; } catch (FileNotFoundException missing) { return 0; }
    }

    @Override public String getType(Uri uri) { return null; }
}
