/*
 * Keeps a VODAPP folder with import and export subfolders in the phone's shared Documents storage,
 * reached either through MediaStore or through a document tree the user picks. ensure makes the
 * MediaStore folders exist by writing a readme into each one. It then sets root to a
 * documents-provider URI and sets imports and exports to the MediaStore files collection. save
 * calls ensure and then copies a local file into the export path. open replaces the same three
 * fields with tree-based document URIs, built with dir and list. Because ensure returns early once
 * root is set, calling it after open leaves the chosen tree in place.
 */
package cz.calritor.vodapp;

import static cz.calritor.vodapp.I18n.t;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Povinná složka výsledků ve veřejných dokumentech telefonu. */
public final class Folders {
    final Context context;
    /**
     * Null until ensure or open succeeds; ensure uses that null as its only "not prepared yet"
     * flag.
     */
    public Uri root;
    public Uri imports;
    public Uri exports;

    public Folders(Context context) {
        this.context = context;
    }

    /** Vytvoří povinnou složku přes MediaStore. */
    public synchronized void ensure() throws Exception {
        if (root != null) return;
        String readme = t("VODAPP: zdrojové tabulky XLSX/CSV vložte do složky import. Výsledky aplikace ukládá do složky export.");
        String[] directories = {"import", "export"};
        // MediaStore has no rows for bare directories, so each folder is made to exist by placing
        // a file in it, and that file's presence is the marker.
        for (String directory : directories) {
            String relative = "Documents/VODAPP/" + directory + "/";
            String[] projection = {MediaStore.Files.FileColumns._ID};
            String where = MediaStore.Files.FileColumns.RELATIVE_PATH + "=? AND "
                    + MediaStore.Files.FileColumns.DISPLAY_NAME + "=?";
            boolean exists;
            // The query matches both the relative path and the display name, so a readme in
            // another folder does not count; a null cursor is treated as missing.
            try (Cursor cursor = context.getContentResolver().query(collection(), projection,
                    where, new String[]{relative, "VODAPP.txt"}, null)) {
                exists = cursor != null && cursor.moveToFirst();
            }
            if (!exists) {
                // The row is inserted as pending by create, so other apps do not see it until
                // publish clears the flag.
                Uri readmeUri = create("VODAPP.txt", "text/plain", relative);
                try (OutputStream output = context.getContentResolver().openOutputStream(readmeUri, "w")) {
                    if (output == null) throw new IOException(t("Soubor nelze otevřít."));
                    output.write(readme.getBytes(StandardCharsets.UTF_8));
                } catch (Exception exception) {
                    context.getContentResolver().delete(readmeUri, null, null);
                    throw exception;
                }
                publish(readmeUri);
            }
        }
        // Points at document id primary:Documents/VODAPP of the external storage provider;
        // Uri.encode escapes the colon and slashes inside the id.
        root = Uri.parse("content://com.android.externalstorage.documents/document/"
                + Uri.encode("primary:Documents/VODAPP"));
        imports = collection();
        exports = collection();
    }

    private Uri collection() {
        return MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
    }

    /**
     * Every row starts with IS_PENDING=1, so each caller must either publish it or delete it; a
     * null insert result becomes an IOException.
     */
    private Uri create(String displayName, String mimeType, String relativePath) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.Files.FileColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Files.FileColumns.RELATIVE_PATH, relativePath);
        values.put(MediaStore.Files.FileColumns.IS_PENDING, 1);
        Uri uri = context.getContentResolver().insert(collection(), values);
        if (uri == null) throw new IOException(t("Nelze vytvořit výstupní soubor."));
        return uri;
    }

    /**
     * The result of update is not checked, so a failed update leaves the file pending.
     */
    private void publish(Uri uri) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Files.FileColumns.IS_PENDING, 0);
        context.getContentResolver().update(uri, values, null, null);
    }

    /**
     * The source file is copied in 8 KB chunks until read returns -1. On any failure the pending
     * row is deleted and the exception rethrown, so a file is only published when it is complete.
     */
    public Uri save(String displayName, String mime, File source) throws Exception {
        ensure();
        Uri uri = create(displayName, mime, "Documents/VODAPP/export/");
        try (InputStream input = new FileInputStream(source);
             OutputStream output = context.getContentResolver().openOutputStream(uri, "w")) {
            if (output == null) throw new IOException(t("Soubor nelze otevřít."));
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
        } catch (Exception exception) {
            context.getContentResolver().delete(uri, null, null);
            throw exception;
        }
        publish(uri);
        return uri;
    }

    /**
     * Only trees from the external storage provider whose tree id starts with "primary:" are
     * accepted. If the picked folder is already VODAPP, it becomes root. Otherwise a VODAPP child
     * is found or created, so picking primary:Documents gives primary:Documents/VODAPP.
     */
    public void open(Uri tree) throws Exception {
        if (!"com.android.externalstorage.documents".equals(tree.getAuthority())
                || !DocumentsContract.getTreeDocumentId(tree).startsWith("primary:"))
            throw new IOException(t("Vyberte složku v interním úložišti telefonu (například Dokumenty)."));
        // Builds the document URI of the tree's own top folder so that its children can be listed
        // under the tree grant.
        Uri selected = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
        Uri parent;
        if (DocumentsContract.getDocumentId(selected).endsWith("/VODAPP")
                || DocumentsContract.getDocumentId(selected).equals("primary:VODAPP")) {
            parent = selected;
        } else {
            parent = dir(selected, "VODAPP");
        }
        root = parent;
        imports = dir(root, "import");
        exports = dir(root, "export");
    }

    /**
     * The name is matched exactly and case-sensitively against the children that list returns. An
     * existing folder is reused, a file with that name throws, and otherwise a new folder is
     * created.
     */
    public Uri dir(Uri parent, String name) throws Exception {
        for (String[] row : list(parent)) {
            if (row[0].equals(name)) {
                if (!row[2].equals(DocumentsContract.Document.MIME_TYPE_DIR))
                    throw new IOException(t("Název ") + name + t(" již používá soubor."));
                return Uri.parse(row[1]);
            }
        }
        Uri uri = DocumentsContract.createDocument(context.getContentResolver(), parent,
                DocumentsContract.Document.MIME_TYPE_DIR, name);
        if (uri == null) throw new IOException(t("Nelze vytvořit složku ") + name);
        return uri;
    }

    /**
     * Each row is {display name, document URI string, MIME type}; the cursor indexes 0, 1 and 2
     * follow the projection order id, name, type.
     */
    public List<String[]> list(Uri parent) throws Exception {
        List<String[]> result = new ArrayList<>();
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(parent,
                DocumentsContract.getDocumentId(parent));
        try (Cursor cursor = context.getContentResolver().query(children, new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            if (cursor == null) throw new IOException(t("Složka není dostupná."));
            while (cursor.moveToNext()) {
                result.add(new String[]{
                        cursor.getString(1),
                        DocumentsContract.buildDocumentUriUsingTree(parent, cursor.getString(0)).toString(),
                        cursor.getString(2)});
            }
        }
        // The sort ignores case, so "Export" and "export" sit side by side, while dir still
        // compares names exactly.
        result.sort((left, right) -> left[0].compareToIgnoreCase(right[0]));
        return result;
    }

    /**
     * A plain alias for save, with the same readme setup and the same cleanup on failure.
     */
    public Uri export(String displayName, String mime, File source) throws Exception {
        return save(displayName, mime, source);
    }

    /**
     * A display label only: only the prefix goes through translation, and no URI is built from it.
     */
    public String path() {
        return t("Interní úložiště/") + "Documents/VODAPP";
    }

}
