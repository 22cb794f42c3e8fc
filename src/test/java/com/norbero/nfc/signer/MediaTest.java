/*
 * Tests adding extra media to a work in sign mode under Robolectric. setUp prepares the host,
 * registers the shared storage provider, stores a key and saves one local record with a photo; the
 * key's lowercase hex public key is what server lookups use. signMode opens MainActivity on that
 * work, waits for it to be published and for the media row text, then enters sign mode. document
 * and addMedia place files in shared storage and answer the photo picker with them. One test
 * checks shrinking, rotation, the uploaded leaf and the space left; the other checks each refusal.
 */
package com.norbero.nfc.signer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import stubs.ExternalStorageDocuments;
import stubs.Servers;

/** Job 8, extra media for a work: picked, prepared, signed as one leaf, uploaded; and its refusals. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CopyFolderTest.DocumentsQuery.class)
public class MediaTest {

    /**
     * One work id serves as the saved record, the typed work and the leaf's work field.
     */
    static final String WORK = "harbour-at-dawn";

    private ActivityController<MainActivity> main;
    /**
     * Lowercase hex of the public key from the stored key's signSeed; Servers calls for allowance,
     * leaves and files are keyed by it.
     */
    private String pub;
    /**
     * The saved record's bytes; the uploaded leaf must name their recordHash.
     */
    private byte[] record;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        CopyFolderTest.storage();
        pub = TagFormat.hex(TagFormat.publicKey(Host.storeKey(SetupTest.WORDS).signSeed)).toLowerCase();
        record = CopyFolderTest.saveRecord(WORK, 40, 30);
    }

    /** Opens the app on the work, waits until it is published and the media row says row, enters sign mode. */
    private MainActivity signMode(String row) {
        main = Host.launch();
        MainActivity a = main.get();
        ((EditText) a.findViewById(R.id.editWork)).setText(WORK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the typing pause
        // Both conditions must hold at once: the work is published, and the media row already
        // shows the expected text, such as the space left or media_on_request.
        Host.await(() -> new Publisher(a).isPublished(WORK) && row.equals(Host.text(a, R.id.mediaInfo)));
        a.findViewById(R.id.modeSign).performClick();
        Host.press(DialogInterface.BUTTON_POSITIVE); // no screen lock: the app's own dialog
        return a;
    }

    /** A file in shared storage, as the document the picker hands back. */
    private static Uri document(String name, byte[] bytes) throws Exception {
        // The file is written under DCIM of the storage root, and the returned document URI uses
        // the document id primary:DCIM/name.
        File f = new File(ExternalStorageDocuments.root(), "DCIM/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
        return DocumentsContract.buildDocumentUri(ExternalStorageDocuments.AUTHORITY, "primary:DCIM/" + name);
    }

    /** Taps Add media and answers the system photo picker with these items. */
    private static void addMedia(Activity a, Uri... picked) {
        a.findViewById(R.id.mediaAdd).performClick();
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, asked.getAction());
        // The first URI creates the ClipData and the rest are added as items, so at least one URI
        // must be passed; an empty array fails on picked[0].
        ClipData clip = ClipData.newRawUri(null, picked[0]);
        for (int i = 1; i < picked.length; i++) clip.addItem(new ClipData.Item(picked[i]));
        Intent data = new Intent();
        data.setClipData(clip);
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, data);
    }

    @Test
    public void pickedPhotosAreShrunkSignedAndUploaded() throws Exception {
        // 5 << 20 is 5,242,880 bytes, that is, five mebibytes.
        long allowance = 5 << 20;
        // Gives this key a media allowance; signMode then expects the media row to show all of it
        // as space left.
        Servers.media(pub, allowance);
        MainActivity a = signMode(Host.app().getString(R.string.media_space, MainActivity.mb(allowance)));

        Uri big = document("big.jpg", CopyFolderTest.jpeg(3200, 2400)); // taken sideways, as its EXIF says
        ExifInterface exif = new ExifInterface(new File(ExternalStorageDocuments.root(), "DCIM/big.jpg").getAbsolutePath());
        // ROTATE_90 means the pixels need a quarter turn to stand upright, so the 3200 by 2400
        // landscape image is expected to come out portrait.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        addMedia(a, big, document("small.jpg", CopyFolderTest.jpeg(800, 600)));

        // Finished when exactly one leaf is stored for the key and the media queue is empty; both
        // photos go into that single leaf.
        Host.await(() -> Servers.leaves(pub).size() == 1 && new MediaQueue(a).pending() == 0);
        assertTrue(Host.text(a, R.id.log), Host.text(a, R.id.log).contains(" uploaded"));
        JSONObject leaf = new JSONObject(new String(Servers.leaves(pub).get(0), StandardCharsets.UTF_8));
        assertEquals("work-media", leaf.getString("type"));
        assertEquals(WORK, leaf.getString("work"));
        assertEquals(TagFormat.recordHash(record), leaf.getString("record"));
        JSONArray files = leaf.getJSONArray("files");
        int[][] sides = {{1200, 1600}, {800, 600}}; // the long side capped at 1600, turned upright; never enlarged
        long used = 0;
        // Worked through: 3200 by 2400 is halved to 1600 by 1200 and then turned to 1200 by 1600,
        // while 800 by 600 is already under the cap and keeps its size.
        for (int i = 0; i < sides.length; i++) {
            // Each file entry names the SHA-256 under which the uploaded bytes are looked up.
            byte[] up = Servers.file(pub, files.getJSONObject(i).getString("sha256"));
            assertNotNull(up);
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(up, 0, up.length, o);
            assertEquals(sides[i][0] + "x" + sides[i][1], o.outWidth + "x" + o.outHeight);
            // Zero rotation in the upload shows that the orientation was applied to the pixels
            // rather than left in EXIF.
            assertEquals(0, new ExifInterface(new ByteArrayInputStream(up)).getRotationDegrees());
            used += up.length;
        }
        // The space left is the allowance minus the summed byte lengths of both uploads.
        String left = a.getString(R.string.media_space, MainActivity.mb(allowance - used));
        Host.await(() -> left.equals(Host.text(a, R.id.mediaInfo)));
    }

    @Test
    public void mediaOffBatchOverAllowanceAndBadVideosAreRefused() throws Exception {
        // No Servers.media call was made for this key yet, so the media row shows
        // media_on_request.
        MainActivity a = signMode(Host.app().getString(R.string.media_on_request));
        a.findViewById(R.id.mediaAdd).performClick();
        assertEquals(a.getString(R.string.media_on_request),
                ((TextView) Host.dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // A dialog appears instead of the picker, so no request for a result was started.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        Host.press(DialogInterface.BUTTON_NEGATIVE);

        // A 100 byte allowance, smaller than the prepared photo.
        Servers.media(pub, 100);
        main.pause().resume(); // the next pass fetches the quota again
        Host.await(() -> a.getString(R.string.media_space, MainActivity.mb(100)).equals(Host.text(a, R.id.mediaInfo)));

        // Both videos are 16 zero bytes; only tooLong gets metadata, so broken cannot be read as a
        // video.
        Uri tooLong = document("long.mp4", new byte[16]), broken = document("broken.mp4", new byte[16]);
        DataSource source = DataSource.toDataSource(a, tooLong);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        // 170500 milliseconds is 170.5 seconds, which is expected to be refused as too long.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "170500");
        Uri photo = document("photo.jpg", CopyFolderTest.jpeg(800, 600));
        // Runs MediaPick.photo on the same file to get the prepared byte size, which the no-space
        // message quotes beside the 100 byte allowance.
        long size = MediaPick.photo(a, photo, File.createTempFile("photo", ".jpg")).entry.bytes;
        addMedia(a, tooLong, broken, photo);

        String noSpace = a.getString(R.string.media_no_space, MainActivity.mb(size), MainActivity.mb(100));
        // Waits for the no-space toast, then checks that the other two refusals were toasted as
        // well.
        Host.await(() -> ShadowToast.showedToast(noSpace));
        assertTrue(ShadowToast.showedToast(a.getString(R.string.media_too_long)));
        assertTrue(ShadowToast.showedToast(a.getString(R.string.media_unreadable, "not a video the phone can read")));
        // A refused batch leaves nothing queued, uploads no leaf and leaves the media cache folder
        // empty.
        assertEquals(0, new MediaQueue(a).pending());
        assertTrue(Servers.leaves(pub).isEmpty());
        assertEquals(0, new File(a.getCacheDir(), "media").list().length);
    }
}
