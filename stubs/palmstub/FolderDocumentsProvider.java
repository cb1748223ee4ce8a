package palmstub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;

/**
 * STAND-IN for the system's documents provider behind the document and folder pickers: it serves
 * the files and subfolders of one folder of this machine under the document and tree URIs of
 * DocumentsContract. A document id is the path below that folder; "." is the folder itself.
 */
public class FolderDocumentsProvider extends ContentProvider {
    public static final String AUTHORITY = "palmstub.documents";
    private static final String ROOT = ".";
    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE};
    private static File folder;

    /** Serves the folder; returns the tree URI the folder picker gives for it. */
    public static Uri serve(File servedFolder) {
        folder = servedFolder;
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT);
    }

    /** The URI the document picker gives for a file of the served folder. */
    public static Uri documentUri(String path) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, path);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** A document's row, or with a URI ending in "children" the rows of a folder's documents. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        String documentId = DocumentsContract.getDocumentId(uri);
        if (!"children".equals(uri.getLastPathSegment())) {
            addRow(cursor, documentId);
            return cursor;
        }
        String[] names = file(documentId).list();
        if (names != null) {
            for (String name : names) {
                addRow(cursor, ROOT.equals(documentId) ? name : documentId + "/" + name);
            }
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return mimeType(file(DocumentsContract.getDocumentId(uri)));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    private static File file(String documentId) {
        return ROOT.equals(documentId) ? folder : new File(folder, documentId);
    }

    private static String mimeType(File file) {
        return file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream";
    }

    private static void addRow(MatrixCursor cursor, String documentId) {
        File file = file(documentId);
        cursor.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, documentId)
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, mimeType(file))
                .add(Document.COLUMN_SIZE, file.length());
    }
}
