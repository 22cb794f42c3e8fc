/*
 * Checks the seal photo. The photo button asks the camera to write to a FileProvider URI, and the
 * test writes a JPEG there and returns RESULT_OK, so the button shows "ready". A ready photo
 * survives recreating the activity. The next signed tag of the same work sends a seal-media leaf
 * that lists it, and its bytes then reach the file store. A photo is dropped when the work changes
 * while the camera runs or while the photo waits. Key, record, tag and send-wait helpers come from
 * SignTest, and setUp gives the stub servers a media allowance for the key.
 */
package com.norbero.nfc.signer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.time.Duration;
import java.util.Map;

import stubs.Ntag424Chip;
import stubs.Servers;
import stubs.TagStandIn;

/** Job 9: a camera photo waits for the next signed tag of its work and goes with the seal. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TagStandIn.RealIsoDep.class, TagStandIn.RealBasicTagTechnology.class})
public class SealPhotoTest {

    // Kept in a field so the tests can recreate the same activity and hand it tags.
    private ActivityController<MainActivity> main;
    // Lowercase hex public key for SetupTest.WORDS, under which the stub servers keep leaves,
    // files and the media allowance.
    private String pub;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        pub = SignTest.pub(SignTest.keys(SetupTest.WORDS));
        // The allowance in bytes; the first test expects the media info to show it through
        // MainActivity.mb.
        Servers.media(pub, 10_000_000);
        // Each test has its own data folder; FileProvider keeps the roots it found in a static map.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** Taps the photo button; the host's camera writes its picture where the app asked. */
    private Intent camera(MainActivity a) throws Exception {
        a.findViewById(R.id.sealPhoto).performClick();
        // The tap must start the camera for a result; the intent is kept so the test can answer it
        // later.
        Intent shot = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        Uri out = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI must come from the app's own provider authority, or the resolver could
        // not open it for writing.
        assertEquals("com.artfirma.app.files", out.getAuthority());
        // Writing the JPEG through the content resolver plays the camera's part.
        try (OutputStream o = a.getContentResolver().openOutputStream(out)) {
            o.write(SignTest.jpeg());
        }
        // Returned unanswered, so a test can change the work before delivering the result.
        return shot;
    }

    private static String button(MainActivity a) {
        return Host.text(a, R.id.sealPhoto);
    }

    @Test
    public void photoWaitsThroughARestartAndGoesWithTheSeal() throws Exception {
        main = SignTest.signing(SetupTest.WORDS);
        MainActivity a = main.get();
        // The app publishes the record and learns the allowance.
        SignTest.sent(main, () -> new Publisher(a).isPublished(SignTest.WORK) && Host.text(a, R.id.mediaInfo)
                .contains(a.getString(R.string.media_space, MainActivity.mb(10_000_000))));
        // The data intent is null: the app must take the photo from the URI it chose, not from the
        // result.
        shadowOf(a).receiveResult(camera(a), Activity.RESULT_OK, null);
        Host.await(() -> button(a).equals(a.getString(R.string.seal_photo_ready)));

        // The ready photo is expected to outlive the activity instance.
        main.recreate();
        MainActivity b = main.get();
        // Lets the typing pause pass, so the restored work's record loads before the button is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(b.getString(R.string.seal_photo_ready), button(b));

        // Back in sign mode, the first tap asks for the unlock the restart ended.
        Ntag424Chip chip = SignTest.issued();
        String uid = TagFormat.hex(chip.uid());
        assertEquals(b.getString(R.string.unlock_sign_title), SignTest.tap(main, TagStandIn.tag(chip)));
        // Key version 0 still being 0 shows the first tap changed nothing on the chip before the
        // unlock.
        assertEquals(0, chip.keyVersion(0));
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(b.getString(R.string.tag_signed), SignTest.tap(main, TagStandIn.tag(chip)));
        // Exactly one leaf shows the photo went with this seal and no other.
        SignTest.sent(main, () -> Servers.leaves(pub).size() == 1);
        // Once sent, the photo is no longer waiting and the button is back to its plain label.
        assertEquals(b.getString(R.string.seal_photo), button(b));
        JSONObject leaf = new JSONObject(new String(Servers.leaves(pub).get(0), "UTF-8"));
        assertEquals("seal-media", leaf.getString("type"));
        assertEquals(uid, leaf.getString("uid"));
        assertEquals(SignTest.WORK, leaf.getString("work"));
        // The leaf ties the photo to this work's local record through its record hash.
        assertEquals(TagFormat.recordHash(new LocalRecords(b).record(SignTest.WORK)), leaf.getString("record"));
        String sha = leaf.getJSONArray("files").getJSONObject(0).getString("sha256");
        // The leaf's sha256 names the uploaded file, so the test waits until the store holds a
        // file under that hash.
        SignTest.sent(main, () -> Servers.file(pub, sha) != null);
    }

    @Test
    public void photoIsDroppedWhenTheWorkChanges() throws Exception {
        // A second work gives the test a work to switch to.
        SignTest.saveRecord("quiet-field");
        main = SignTest.signing(SetupTest.WORDS);
        MainActivity a = main.get();

        // The work changes while the camera runs.
        Intent shot = camera(a);
        SignTest.choose(a, "quiet-field");
        // The result arrives after the work changed, so the app drops the photo and shows a toast.
        shadowOf(a).receiveResult(shot, Activity.RESULT_OK, null);
        Host.await(() -> a.getString(R.string.seal_photo_dropped).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(a.getString(R.string.seal_photo), button(a));

        // A waiting photo goes when another work is chosen.
        shadowOf(a).receiveResult(camera(a), Activity.RESULT_OK, null);
        Host.await(() -> button(a).equals(a.getString(R.string.seal_photo_ready)));
        SignTest.choose(a, SignTest.WORK);
        // Choosing another work drops a photo that was already waiting.
        assertEquals(a.getString(R.string.seal_photo), button(a));
    }
}
