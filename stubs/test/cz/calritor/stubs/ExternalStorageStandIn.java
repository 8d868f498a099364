/*
 * STAND-IN for the external storage documents provider (a system app that Robolectric lacks), for
 * the calls of Folders and of the import listing: children of a document in a tree, creating a
 * folder or file (DocumentsContract.createDocument) and opening a file. Document ids are
 * "primary:<path>" inside the folder that MediaStoreStandIn uses as the primary volume.
 */
package cz.calritor.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves documents from plain files under MediaStoreStandIn's volume folder, answering only
 * children listings, folder or file creation, and file opening.
 */
public final class ExternalStorageStandIn extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";

    @Override public boolean onCreate() { return true; }

    private File file(String documentId) throws FileNotFoundException {
        if (!documentId.startsWith("primary:") || documentId.contains("..")) throw new FileNotFoundException(documentId);
        return new File(MediaStoreStandIn.volume(getContext()), documentId.substring("primary:".length()));
    }

    private static String child(String parent, String name) {
        return parent.endsWith(":") ? parent + name : parent + "/" + name;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(new String[]{Document.COLUMN_DOCUMENT_ID,
                Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE});
        try {
            String parent = DocumentsContract.getDocumentId(uri);
            // Only a children listing yields rows, and only these three columns. A query for a
            // single document gives an empty cursor, where the system provider returns that
            // document's row.
            File[] files = uri.getPath().endsWith("/children") ? file(parent).listFiles() : null;
            if (files != null) for (File file : files) {
                cursor.addRow(new Object[]{child(parent, file.getName()), file.getName(),
                        file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream"});
            }
        } catch (FileNotFoundException missing) {
            return null;
        }
        return cursor;
    }

    @Override public Bundle call(String method, String arg, Bundle extras) {
        if (!"android:createDocument".equals(method)) return super.call(method, arg, extras);
        Uri parent = extras.getParcelable("uri", Uri.class);
        String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
        String id = child(DocumentsContract.getDocumentId(parent), name);
        try {
            File file = file(id);
            boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                    ? file.mkdirs() : file.createNewFile();
            if (!made) return null;
        } catch (IOException failure) {
            return null;
        }
        Bundle out = new Bundle();
        out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent, id));
        return out;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public String getType(Uri uri) { return null; }
}
