package stubs;

/*
 * Stands in for the phone's documents provider of shared storage
 * (com.android.externalstorage.documents), which Robolectric lacks: a DocumentsProvider over the
 * folder Robolectric gives as external storage. Document ids are "primary:" plus the path below
 * that folder, as on a phone. It answers what DocumentFile and ContentResolver ask through
 * DocumentsContract: a document, a folder's children, create, rename, open to read or write.
 * Tests register it (authority, exported, MANAGE_DOCUMENTS) with Robolectric.buildContentProvider.
 */

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class ExternalStorageDocuments extends DocumentsProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";

    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};

    /** The primary storage's folder on this machine. */
    public static File root() {
        return Environment.getExternalStorageDirectory();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor c = new MatrixCursor(projection != null ? projection
                : new String[] {Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_FLAGS, Root.COLUMN_TITLE});
        c.newRow().add(Root.COLUMN_ROOT_ID, "primary").add(Root.COLUMN_DOCUMENT_ID, "primary:")
                .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD)
                .add(Root.COLUMN_TITLE, "Internal storage");
        return c;
    }

    @Override
    public Cursor queryDocument(String id, String[] projection) throws FileNotFoundException {
        MatrixCursor c = new MatrixCursor(projection != null ? projection : COLUMNS);
        row(c, file(id));
        return c;
    }

    @Override
    public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        MatrixCursor c = new MatrixCursor(projection != null ? projection : COLUMNS);
        File[] children = file(parentId).listFiles();
        for (File f : children == null ? new File[0] : children) row(c, f);
        return c;
    }

    @Override
    public String createDocument(String parentId, String mimeType, String name) throws FileNotFoundException {
        File dir = file(parentId), f = new File(dir, name);
        // As on a phone, a name already taken gets " (n)" before its extension.
        int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
        for (int n = 1; f.exists(); n++) f = new File(dir, name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
        try {
            if (Document.MIME_TYPE_DIR.equals(mimeType) ? !f.mkdir() : !f.createNewFile())
                throw new FileNotFoundException("cannot create " + name + " in " + parentId);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return id(f);
    }

    @Override
    public String renameDocument(String id, String name) throws FileNotFoundException {
        File f = file(id), to = new File(f.getParentFile(), name);
        if (to.exists() || !f.renameTo(to)) throw new IllegalStateException("cannot rename " + id + " to " + name);
        return id(to);
    }

    @Override
    public boolean isChildDocument(String parentId, String id) {
        return id.startsWith(parentId.endsWith(":") ? parentId : parentId + "/");
    }

    @Override
    public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
    }

    private static File file(String id) throws FileNotFoundException {
        File f = id.startsWith("primary:") ? new File(root(), id.substring(8)) : null;
        if (f == null || !f.exists()) throw new FileNotFoundException("no document " + id);
        return f;
    }

    private static String id(File f) {
        return "primary:" + root().toPath().relativize(f.toPath());
    }

    private static void row(MatrixCursor c, File f) {
        boolean dir = f.isDirectory();
        int flags = !f.canWrite() ? 0
                : Document.FLAG_SUPPORTS_RENAME | (dir ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE);
        c.newRow().add(Document.COLUMN_DOCUMENT_ID, id(f)).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_MIME_TYPE, dir ? Document.MIME_TYPE_DIR : mime(f.getName()))
                .add(Document.COLUMN_FLAGS, flags).add(Document.COLUMN_SIZE, f.length())
                .add(Document.COLUMN_LAST_MODIFIED, f.lastModified());
    }

    private static String mime(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(java.util.Locale.ROOT);
        return switch (ext) {
            case "jpg", "jpeg" -> "image/jpeg";
            case "mp4" -> "video/mp4";
            case "json" -> "application/json";
            default -> "application/octet-stream";
        };
    }
}
