/*
 * Checks that work records saved on the phone get published, and that a record the registry
 * refuses is handled. A record saved through LocalRecords is sent by a publishing pass when the
 * activity comes back to the front. The work field's helper text then changes from local to
 * published. A second phone with another record under the same id gets an error and a dialog
 * offering the published record. The helpers build and save a fixed JSON record, type a work id
 * and run the main looper past the typing pause. passDone is called around each launch so that no
 * pass spills from one step into the next.
 */
package com.norbero.nfc.signer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import stubs.Servers;

/** Job 7: local records are published; a registry refusal offers the published record. */
@RunWith(RobolectricTestRunner.class)
public class PublishTest {

    /**
     * The work id used as the record's id, as the photo name prefix, and as the key the stub
     * servers file the record under.
     */
    static final String WORK = "harbour-at-dawn";

    /**
     * Keys derived from SetupTest.WORDS and stored by setUp, so every test runs as the same
     * artist.
     */
    private Wallet.Keys keys;
    /**
     * Lowercase hex of the signing public key; Servers.published and Servers.photo look records up
     * under it.
     */
    private String pub;

    @Before
    public void setUp() throws Exception {
        // Host.prepare runs before storeKey so the key lands in the state it sets up.
        Host.prepare();
        keys = Host.storeKey(SetupTest.WORDS);
        pub = TagFormat.hex(TagFormat.publicKey(keys.signSeed)).toLowerCase();
        // Without this wait, a pass still running from a previous test could publish or log into
        // this one.
        passDone(); // a pass left by an earlier test
    }

    /** Waits until no publishing pass is in flight, then runs what it posted. */
    static void passDone() {
        // The lambda succeeds only once Publisher.begin lets the test claim a pass, which happens
        // once no pass holds it. done releases the pass straight away, so the app's next pass can
        // start.
        Host.await(() -> {
            if (!Publisher.begin()) return false;
            Publisher.done();
            return true;
        });
        // Runs the main-looper work the finished pass posted, such as helper-text and log updates,
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The exact bytes matter, because the servers' copies are compared byte for byte, including
     * the trailing newline. The title goes in without escaping, so callers pass plain titles.
     */
    static byte[] record(String title) {
        return ("{\n  \"v\": 1,\n  \"id\": \"" + WORK + "\",\n  \"title\": \"" + title + "\",\n  \"year\": 2021,\n"
                + "  \"photo\": \"" + WORK + "-1.jpg\"\n}\n").getBytes(StandardCharsets.UTF_8);
    }

    static void save(Context c, String title) throws Exception {
        // The photo's content is the title's UTF-8 bytes, so a published photo can be checked
        // against the title.
        new LocalRecords(c).save(WORK, record(title), WORK + "-1.jpg", title.getBytes(StandardCharsets.UTF_8));
    }

    /** Types the work and lets the typing pause pass, so its record loads. */
    static void choose(MainActivity m, String work) {
        ((TextView) m.findViewById(R.id.editWork)).setText(work);
        // 700 ms lets the typing pause run out, so the work's record has loaded before the caller
        // reads the field.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    static TextInputLayout workLayout(MainActivity m) {
        return m.findViewById(R.id.workLayout);
    }

    /**
     * The log view is where publishing passes report "published", "publish … failed" and "record
     * found" lines.
     */
    static String log(MainActivity m) {
        return Host.text(m, R.id.log);
    }

    @Test
    public void publishedOnResumeThenASecondPhoneUsesThePublishedRecord() throws Exception {
        ActivityController<MainActivity> main = Host.launch();
        MainActivity m = main.get();
        // The pass started by the launch finishes before the record exists, so the record stays
        // local until the next resume.
        passDone();
        save(m, "Harbour at Dawn");
        choose(m, WORK);
        // Title and year come from the record, joined as "Harbour at Dawn · 2021".
        assertEquals(m.getString(R.string.rec_local, "Harbour at Dawn · 2021"), String.valueOf(workLayout(m).getHelperText()));

        // Coming back to the front starts a pass, which sends the pending record.
        main.pause().resume();
        Host.await(() -> log(m).contains("published " + WORK));
        Host.await(() -> String.valueOf(workLayout(m).getHelperText())
                .equals(m.getString(R.string.rec_published, "Harbour at Dawn · 2021")));
        assertArrayEquals(record("Harbour at Dawn"), Servers.published(pub, WORK));
        assertArrayEquals("Harbour at Dawn".getBytes(StandardCharsets.UTF_8), Servers.photo(pub, WORK));
        // Drained before destroy, so the second launch starts with no pass in flight.
        passDone();
        main.pause().stop().destroy();

        // A second phone with the same words: no records, no state, and another record under the id.
        Context app = Host.app();
        // Clearing the activity's preferences and deleting every record file leaves the stored key
        // in place. This gives the same words on a phone with no publishing state.
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().clear().commit();
        for (File f : new LocalRecords(app).files()) assertTrue(f.delete());
        save(app, "Harbour in Fog");
        // Fingerprints of the published record and the local one; the dialog shows both.
        String theirs = TagFormat.recordHash(record("Harbour at Dawn"));
        String yours = TagFormat.recordHash(record("Harbour in Fog"));

        main = Host.launch();
        MainActivity m2 = main.get();
        passDone();
        // The launch pass finds another record already published under this key and id, and logs
        // the refusal.
        assertTrue(log(m2).contains("publish " + WORK + " failed: A different record is already published"));
        choose(m2, WORK);
        // The error suggests WORK + "-v2" as a free id.
        assertEquals(m2.getString(R.string.rec_refused, "Harbour in Fog · 2021",
                        m2.getString(R.string.record_conflict, WORK + "-v2")),
                String.valueOf(workLayout(m2).getError()));
        // The dialog is not up yet when choose returns, so the test polls for it.
        Host.await(() -> Host.dialog() != null);
        assertEquals(m2.getString(R.string.use_published_title), ((TextView) Host.dialog()
                .findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(m2.getString(R.string.use_published_body, WORK, "Harbour at Dawn · 2021", theirs,
                        "Harbour in Fog · 2021", yours),
                ((TextView) Host.dialog().findViewById(android.R.id.message)).getText().toString());
        // Accepting replaces the local record with the published one.
        Host.press(DialogInterface.BUTTON_POSITIVE);

        // The local record and its photo are set aside, out of the lists; the published one loads.
        LocalRecords records = new LocalRecords(m2);
        // The set-aside record no longer shows in works(), files() or record().
        assertEquals(0, records.works().length);
        assertEquals(0, records.files().length);
        assertNull(records.record(WORK));
        // The published record is fetched, and its fingerprint matches the one the first phone
        // sent.
        Host.await(() -> log(m2).contains("record found at https://purl.org/artfirma/v/r/" + WORK
                + ".json, fingerprint " + theirs));
        assertEquals(m2.getString(R.string.rec_published, "Harbour at Dawn · 2021"),
                String.valueOf(workLayout(m2).getHelperText()));
        assertNull(workLayout(m2).getError());
        // Once the published record is taken, no conflict is kept for the id.
        assertNull(new Publisher(m2).conflict(WORK));
    }

    @Test
    public void refusalIsKeptAndShownAfterARestart() throws Exception {
        // Another artist's key published the work id first.
        Wallet.Keys other = new Wallet(Host.app().getResources().openRawResource(R.raw.bip39_english))
                .keys(new byte[16], 0);
        Context app = Host.app();
        save(app, "Someone Else's");
        // null here means the publish under the other key went through.
        assertNull(new Publisher(app).publish(WORK, other.signSeed));
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().clear().commit();
        for (File f : new LocalRecords(app).files()) assertTrue(f.delete());
        save(app, "Harbour at Dawn");

        ActivityController<MainActivity> main = Host.launch();
        passDone();
        String refused = "The work ID " + WORK + " is taken by another artist";
        // The launch pass keeps the registry's refusal text as the work's conflict.
        assertEquals(refused, new Publisher(app).conflict(WORK));
        main.pause().stop().destroy();

        main = Host.launch();
        MainActivity m = main.get();
        // After a restart the refusal is read back from storage, not from a new attempt.
        passDone();
        assertFalse(log(m).contains("publish " + WORK));  // a refused record is not sent again
        choose(m, WORK);
        assertEquals(m.getString(R.string.rec_refused, "Harbour at Dawn · 2021",
                        m.getString(R.string.record_conflict, WORK + "-v2")),
                String.valueOf(workLayout(m).getError()));
        // Waiting for the selection log makes the dialog check below run after the app has handled
        // the work.
        Host.await(() -> log(m).contains("selected work " + WORK));
        assertNull(Host.dialog()); // this key has nothing published under the id to offer
        // A refused work is dropped from the pending list, which is why it is not sent again.
        assertEquals(0, new Publisher(m).pending().length);
    }

    @Test
    public void anErrorLeavesTheRecordPending() throws Exception {
        // The phone is offline: every HTTPS connection goes to a proxy port where nothing listens.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        ActivityController<MainActivity> main;
        MainActivity m;
        // The finally block clears the proxy settings even when a step fails, so later steps and
        // tests are online.
        try {
            save(Host.app(), "Harbour at Dawn");
            main = Host.launch();
            m = main.get();
            passDone();
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        assertTrue(log(m).contains("publish " + WORK + " failed: "));
        // A failed send keeps the work pending for a later pass.
        assertTrue(Arrays.asList(new Publisher(m).pending()).contains(WORK));
        choose(m, WORK);
        String error = String.valueOf(workLayout(m).getError());
        // The failure reason varies, so only the prefix formed with an empty reason is compared.
        assertTrue(error, error.startsWith(m.getString(R.string.rec_not_published, "Harbour at Dawn · 2021", "")));

        main.pause().resume(); // online again: the next pass sends it
        passDone();
        // The pass after resume goes through without the proxy and stores the exact bytes.
        assertArrayEquals(record("Harbour at Dawn"), Servers.published(pub, WORK));
        assertEquals(m.getString(R.string.rec_published, "Harbour at Dawn · 2021"),
                String.valueOf(workLayout(m).getHelperText()));
    }
}
