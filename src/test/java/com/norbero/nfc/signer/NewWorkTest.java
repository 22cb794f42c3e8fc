/*
 * Tests NewWorkActivity, which reads a product page into a form and saves a local record with its
 * photo. The helpers read, landed, field and use drive the form: set the link, fetch, wait until
 * the progress view is hidden, then read the message line. The first test enters from
 * MainActivity's menu. It checks the saved JSON, the photo, the stored page pattern, and that
 * MainActivity reopens on the work in sign mode. The second enters through shared text and walks
 * through each refusal of the form and of the read.
 */
package com.norbero.nfc.signer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import stubs.Servers;

/** Job 4: a new work from a shop page, from the menu or from text shared into the app. */
@RunWith(RobolectricTestRunner.class)
public class NewWorkTest {

    /**
     * Two product links whose last path segment the form proposes as the work id.
     */
    static final String HARBOUR = "https://shop.example/products/harbour-at-dawn";
    static final String QUIET = "https://shop.example/products/quiet-field";

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        Host.storeKey(SetupTest.WORDS);
    }

    /** Types a link, taps fetch and waits for the read to land; the message shown. */
    static String read(NewWorkActivity nw, String link) {
        ((EditText) nw.findViewById(R.id.url)).setText(link);
        nw.findViewById(R.id.fetch).performClick();
        return landed(nw);
    }

    static String landed(NewWorkActivity nw) {
        // A hidden progress view marks the read as finished, whether it succeeded or failed.
        Host.await(() -> nw.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
        return Host.text(nw, R.id.message);
    }

    /** The form's input at this position: id, title, artist, year, ... */
    static EditText field(NewWorkActivity nw, int i) {
        // Each child of the fields layout at these positions is a TextInputLayout; child 10 is a
        // plain TextView holding the description, so field must not be given that index.
        return ((TextInputLayout) ((LinearLayout) nw.findViewById(R.id.fields)).getChildAt(i)).getEditText();
    }

    /**
     * Returns the message shown after tapping use; when saving succeeds the activity finishes
     * instead, so callers also check isFinishing.
     */
    static String use(NewWorkActivity nw) {
        nw.findViewById(R.id.use).performClick();
        return Host.text(nw, R.id.message);
    }

    /**
     * Starts the activity as a share would, with a plain-text ACTION_SEND carrying the text.
     */
    private static NewWorkActivity shared(String text) {
        return Robolectric.buildActivity(NewWorkActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)).setup().get();
    }

    @Test
    public void menuNewWorkSavesTheRecordAndMainOpensOnIt() throws Exception {
        ActivityController<MainActivity> main = Host.launch();
        ((MaterialToolbar) main.get().findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.action_new, 0);
        NewWorkActivity nw = Host.follow(main.get(), NewWorkActivity.class).get();
        // Pausing main models it being in the background while the new-work screen is in front; it
        // is resumed later to read the result.
        main.pause();

        // Seven of ten fields were filled from the page, and the note is empty because a photo was
        // found.
        assertEquals(nw.getString(R.string.fields_found, 7, 10, ""), read(nw, HARBOUR));
        assertEquals("harbour-at-dawn", field(nw, 0).getText().toString());
        assertEquals("Mara Lind", field(nw, 2).getText().toString());
        assertEquals("2021", field(nw, 3).getText().toString());
        assertEquals(View.VISIBLE, nw.findViewById(R.id.photo).getVisibility());
        TextView description = (TextView) ((LinearLayout) nw.findViewById(R.id.fields)).getChildAt(10);
        assertTrue(description.getText().toString().contains("Morning light over the fishing harbour"));
        assertEquals(View.VISIBLE, ((LinearLayout) nw.findViewById(R.id.fields)).getChildAt(11).getVisibility());

        nw.findViewById(R.id.use).performClick();
        // Saving finishes the form and starts MainActivity.
        assertTrue(nw.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(nw).getNextStartedActivity().getComponent().getClassName());

        File dir = new File(nw.getFilesDir(), "records");
        // The saved photo is named after the work id with a -1 suffix, matching the record's photo
        // field.
        byte[] photo = Files.readAllBytes(new File(dir, "harbour-at-dawn-1.jpg").toPath());
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(photo, 0, photo.length, o);
        // FF D8 is the JPEG start-of-image marker.
        assertEquals(0xFFD8, ((photo[0] & 0xFF) << 8) | (photo[1] & 0xFF)); // JPEG
        // The long side is 1600, and the record's photos entry gives the height as 1200.
        assertEquals(1600, o.outWidth);
        byte[] bytes = Files.readAllBytes(new File(dir, "harbour-at-dawn.json").toPath());
        JSONObject r = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        assertEquals(1, r.get("v"));
        assertEquals("harbour-at-dawn", r.get("id"));
        assertEquals("Harbour at Dawn", r.get("title"));
        assertEquals("Mara Lind", r.get("artist"));
        assertEquals(2021, r.get("year"));
        assertEquals("harbour-at-dawn-1.jpg", r.get("photo"));
        JSONObject p = r.getJSONArray("photos").getJSONObject(0);
        // The photos entry's sha256 is the lowercase hex SHA-256 of the saved file's bytes.
        assertEquals(TagFormat.hex(MessageDigest.getInstance("SHA-256").digest(photo)).toLowerCase(), p.get("sha256"));
        assertEquals(1600, p.get("width"));
        assertEquals(1200, p.get("height"));
        JSONObject s = r.getJSONObject("source");
        assertEquals(HARBOUR, s.get("url"));
        assertEquals(7301234567890L, s.getLong("product_id"));
        // imported holds the local day of the run in yyyy-MM-dd form.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date()), s.get("imported"));
        assertTrue(s.getString("description_html").startsWith("<p>Year: 2021<br>"));
        // The link named the id, so "create" finds the pages of later works.
        assertEquals("https://shop.example/products/{work}", nw.getSharedPreferences("MainActivity", 0)
                .getString("workPagePattern", null));

        // A publishing pass held in flight keeps the record unpublished while the screen is read.
        Host.await(Publisher::begin);
        // The finally block releases the pass even when an assertion fails, so the hold cannot
        // outlast this test.
        try {
            main.resume();
            MainActivity m = main.get();
            // MainActivity reopens in sign mode on the saved work, and its helper text marks the
            // record as local.
            assertEquals(R.id.modeSign, ((MaterialButtonToggleGroup) m.findViewById(R.id.modeGroup)).getCheckedButtonId());
            assertEquals("harbour-at-dawn", Host.text(m, R.id.editWork));
            assertEquals(m.getString(R.string.rec_local, "Harbour at Dawn · 2021"),
                    String.valueOf(((TextInputLayout) m.findViewById(R.id.workLayout)).getHelperText()));
        } finally {
            Publisher.done();
        }
    }

    @Test
    public void sharedTextReadsAtOnceAndTheFormRefuses() throws Exception {
        // The link is taken out of the surrounding words and fetched at once, so landed is awaited
        // without tapping fetch.
        NewWorkActivity nw = shared("Look at this one: " + QUIET + ". Lovely!");
        assertEquals(QUIET, Host.text(nw, R.id.url));
        assertEquals(nw.getString(R.string.fields_found, 7, 10, ""), landed(nw));
        assertEquals("quiet-field", field(nw, 0).getText().toString());

        field(nw, 0).setText("quiet field");
        // An id containing a space is refused as invalid.
        assertEquals(nw.getString(R.string.id_invalid), use(nw));
        field(nw, 0).setText("quiet-field");
        field(nw, 2).setText("  ");
        // A blank artist and an empty title both give title_required, and neither refusal creates
        // the records folder.
        assertEquals(nw.getString(R.string.title_required), use(nw));
        field(nw, 2).setText("Mara Lind");
        field(nw, 1).setText("");
        assertEquals(nw.getString(R.string.title_required), use(nw));
        assertFalse(new File(nw.getFilesDir(), "records").exists());
        field(nw, 1).setText("Quiet Field");
        use(nw);
        assertTrue(nw.isFinishing());

        // The same work again with another title: a different record, so a free id is offered.
        nw = shared(QUIET);
        landed(nw);
        field(nw, 1).setText("Quiet Field II");
        assertEquals(nw.getString(R.string.record_exists, "quiet-field", "quiet-field-v2"), use(nw));
        assertFalse(nw.isFinishing());

        // A link without https is refused before any fetch.
        assertEquals(nw.getString(R.string.paste_https), read(nw, "shop.example/products/quiet-field"));
        assertEquals(nw.getString(R.string.read_failed, "HTTP 404 for https://shop.example/products/gone"),
                read(nw, "https://shop.example/products/gone"));
        // After a failed read the use button is hidden.
        assertEquals(View.GONE, nw.findViewById(R.id.use).getVisibility());

        // A page with only a title and a brand meta tag yields three of ten fields and the
        // no-photo note.
        Servers.page("site.example", "/products/sketch", "<html><head><meta property=\"og:title\" content=\"Sketch\">"
                + "<meta property=\"product:brand\" content=\"Mara Lind\"></head><body>Sketch</body></html>");
        assertEquals(nw.getString(R.string.fields_found, 3, 10, nw.getString(R.string.no_photo)),
                read(nw, "https://site.example/products/sketch"));
        // Without a usable photo the form refuses, and no record named sketch is saved.
        assertEquals(nw.getString(R.string.no_photo_usable), use(nw));
        assertNull(new LocalRecords(nw).record("sketch"));
    }
}
