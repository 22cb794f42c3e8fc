/*
 * Tests the copy folder end to end under Robolectric. setUp registers a documents provider over
 * the shared storage folder and stores a key. Each test then saves local records, launches
 * MainActivity, answers its folder-tree picker with a folder and polls the copy status text. The
 * first test checks the copied bytes, the persisted permission, and the rewritten index after a
 * second record is added. The second deletes the folder and expects the error status. MediaTest
 * reuses storage, saveRecord, jpeg and the query shadow.
 */
package com.norbero.nfc.signer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import stubs.ExternalStorageDocuments;

/** Job 10, the copy folder: records, photos and index.json copied into a folder the user picks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CopyFolderTest.DocumentsQuery.class)
public class CopyFolderTest {

    /**
     * Robolectric's ContentResolver hands a provider the pre-O query form, which a DocumentsProvider
     * refuses; on a phone the query reaches it as a Bundle, as here.
     */
    @Implements(DocumentsProvider.class)
    public static class DocumentsQuery {
        /**
         * Robolectric injects the provider instance being shadowed, so the call below reaches that
         * provider's own Bundle-based query.
         */
        @RealObject DocumentsProvider real;

        /**
         * Replaces the five-argument query: createSqlQueryBundle packs the selection, arguments
         * and sort order into one Bundle, and no cancellation signal is passed.
         */
        @Implementation
        protected Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return real.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, args, sortOrder), null);
        }
    }

    /**
     * Each test sets this when it launches the activity; status and awaitStatus read its current
     * activity, so neither may run before launch.
     */
    private ActivityController<MainActivity> main;

    /**
     * Runs before each test, so every test starts with the host prepared, the documents provider
     * registered and a key from SetupTest.WORDS stored.
     */
    @Before
    public void setUp() throws Exception {
        Host.prepare();
        storage();
        Host.storeKey(SetupTest.WORDS);
    }

    /** The phone's shared storage, as its documents provider; returns its folder. */
    static File storage() {
        // The provider is exported with grantUriPermissions and MANAGE_DOCUMENTS for both read and
        // write; create attaches it under its authority so the ContentResolver can route tree and
        // document URIs to it.
        ProviderInfo info = new ProviderInfo();
        info.authority = ExternalStorageDocuments.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(ExternalStorageDocuments.class).create(info);
        return ExternalStorageDocuments.root();
    }

    /** A local record with its photo, as New work saves it; returns the record's bytes. */
    static byte[] saveRecord(String work, int w, int h) throws Exception {
        // LinkedHashMap keeps insertion order, so the map iterates v, id, artist, title, photo in
        // that order.
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("v", 1);
        rec.put("id", work);
        rec.put("artist", "Ada Example");
        rec.put("title", "Work " + work);
        rec.put("photo", work + ".jpg");
        byte[] bytes = RecordJson.bytes(rec);
        // Later assertions compare copied files against the returned bytes and hash them for the
        // index fingerprint.
        new LocalRecords(Host.app()).save(work, bytes, work + ".jpg", jpeg(w, h));
        return bytes;
    }

    /**
     * Encodes a blank ARGB_8888 bitmap of w by h pixels at JPEG quality 90; callers care only
     * about the dimensions, for example 3200 by 2400 to exercise shrinking.
     */
    static byte[] jpeg(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Answers the folder picker MainActivity started with this folder of shared storage. */
    private static File pick(Activity a, String folder) {
        // The folder must exist on disk before the result is delivered, because the tree URI names
        // it only by the document id primary:folder.
        File dir = new File(ExternalStorageDocuments.root(), folder);
        dir.mkdirs();
        // Pulls the next pending request for a result and checks that it was the folder-tree
        // picker before answering it.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri(ExternalStorageDocuments.AUTHORITY, "primary:" + folder);
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(tree));
        return dir;
    }

    /**
     * Builds the exact expected status: copies_ok with the plural works count, plus copies_added
     * only when added is above zero. For example, status(1, 2) stands for one work whose record
     * and photo were both copied.
     */
    private String status(int works, int added) {
        Activity a = main.get();
        return a.getString(R.string.copies_ok, a.getResources().getQuantityString(R.plurals.works_count, works, works))
                + (added > 0 ? a.getString(R.string.copies_added, added) : "");
    }

    /**
     * Host.await throws AssertionError on its 20 second timeout; catching it here swaps the
     * generic message for the status actually on screen.
     */
    private void awaitStatus(String expected) {
        try {
            Host.await(() -> expected.equals(Host.text(main.get(), R.id.copyStatus)));
        } catch (AssertionError e) {
            throw new AssertionError("status: " + Host.text(main.get(), R.id.copyStatus));
        }
    }

    @Test
    public void chosenFolderGetsRecordsPhotosAndIndexThenOnlyWhatIsNew() throws Exception {
        byte[] dawn = saveRecord("harbour-at-dawn", 40, 30);
        main = Host.launch();
        // Before any folder is picked, the status asks the user to choose one.
        awaitStatus(main.get().getString(R.string.copies_choose));

        // Position 1 of the settings list opens the folder picker that is answered next.
        Host.settings(main.get(), 1);
        File dir = pick(main.get(), "Copies");
        awaitStatus(status(1, 2));
        // Exactly one persisted permission is expected: the grant taken on the picked tree.
        assertEquals(1, Host.app().getContentResolver().getPersistedUriPermissions().size()); // kept over restarts
        assertArrayEquals(dawn, Files.readAllBytes(new File(dir, "harbour-at-dawn.json").toPath()));
        assertArrayEquals(Files.readAllBytes(new LocalRecords(Host.app()).file("harbour-at-dawn.jpg").toPath()),
                Files.readAllBytes(new File(dir, "harbour-at-dawn.jpg").toPath()));

        // A new work: the next sync (on resume) adds only its two files and rewrites the index.
        byte[] field = saveRecord("quiet-field", 20, 20);
        // Pausing and resuming starts the next sync pass; status(2, 2) then means two works, of
        // which only two new files were copied.
        main.pause().resume();
        awaitStatus(status(2, 2));
        // Five entries: two records, two photos and index.json.
        assertEquals(5, dir.list().length);
        JSONArray index = new JSONObject(new String(Files.readAllBytes(new File(dir, "index.json").toPath()),
                StandardCharsets.UTF_8)).getJSONArray("records");
        assertEquals(2, index.length());
        assertEquals("harbour-at-dawn", index.getJSONObject(0).getString("id"));
        // Each index entry carries the TagFormat.recordHash of that record's bytes as its
        // fingerprint, with harbour-at-dawn first and quiet-field second.
        assertEquals(TagFormat.recordHash(dawn), index.getJSONObject(0).getString("fingerprint"));
        assertEquals("quiet-field", index.getJSONObject(1).getString("id"));
        assertEquals(TagFormat.recordHash(field), index.getJSONObject(1).getString("fingerprint"));
    }

    @Test
    public void folderGoneIsTold() throws Exception {
        saveRecord("harbour-at-dawn", 40, 30);
        main = Host.launch();
        // Here the picker is opened by tapping the status line rather than through the settings
        // menu.
        main.get().findViewById(R.id.copyStatus).performClick();
        File dir = pick(main.get(), "Gone");
        awaitStatus(status(1, 2));

        // The files are deleted first because File.delete does not remove a non-empty directory.
        for (File f : dir.listFiles()) f.delete();
        dir.delete();
        main.pause().resume();
        // On resume the sync finds the folder missing, and the status shows copies_error with the
        // reason folder unavailable.
        awaitStatus(main.get().getString(R.string.copies_error, "folder unavailable"));
    }
}
