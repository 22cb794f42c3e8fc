package com.norbero.nfc.signer;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;

import stubs.Servers;

/** Job 3, choosing a work and loading its record, and job 11, the work page button. */
@RunWith(RobolectricTestRunner.class)
public class WorkTest {

    static final String WORK = "harbour-at-dawn";
    static final String CAPTION = "Harbour at Dawn · 2021";
    static final byte[] RECORD = "{\"title\":\"Harbour at Dawn\",\"year\":2021,\"artist\":\"Ann Vale\"}"
            .getBytes(StandardCharsets.UTF_8);

    private Wallet.Keys keys;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        keys = Host.storeKey(SetupTest.WORDS);
    }

    private String pub() {
        return TagFormat.hex(TagFormat.publicKey(keys.signSeed)).toLowerCase();
    }

    /** Publishes a record under this key through the registry's POST /r, as another phone of the artist would. */
    private void publish(String work, byte[] record) throws Exception {
        Http.Reply r = Http.postJson(Publisher.URL, new JSONObject().put("work", work)
                .put("record", Base64.getEncoder().encodeToString(record))
                .put("sig", TagFormat.sign(keys.signSeed, TagFormat.recordMessage(work, record)))
                .put("pub", pub()));
        assertEquals(r.text(), 200, r.code);
    }

    /** One map of the server stand-in's state (kept in the system properties), for what no request can bring about. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> state(String name) {
        return (Map<String, Object>) ((Map<String, Object>) System.getProperties().get("stubs.Servers.state")).get(name);
    }

    private void signMode() {
        main.findViewById(R.id.modeSign).performClick();
        // No screen lock: the app's own dialog grants the unlock. The tap asks twice (the checked
        // listener, then the click listener), so each dialog shown is closed, as the user would.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing()) ((AlertDialog) d).getButton(BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TextInputLayout field() {
        return main.findViewById(R.id.workLayout);
    }

    /** Types into the work field and waits for the record's load to end. */
    private void type(String text) {
        ((AutoCompleteTextView) main.findViewById(R.id.editWork)).setText(text);
        // The load starts after a 700 ms typing pause; a normalized link is set again and waits again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        Host.await(() -> field().getError() != null
                || !main.getString(R.string.loading_record).equals(String.valueOf(field().getHelperText())));
    }

    private String title() {
        return Host.text(main, R.id.statusTitle);
    }

    @Test
    public void aProductLinkLoadsThePublishedRecord() throws Exception {
        publish(WORK, RECORD);
        main = Host.launch().get();
        signMode();
        type("https://shop.example/products/" + WORK);

        assertEquals(WORK, Host.text(main, R.id.editWork));
        assertEquals(main.getString(R.string.rec_published, CAPTION), String.valueOf(field().getHelperText()));
        assertTrue(Host.text(main, R.id.log).contains("fingerprint " + TagFormat.recordHash(RECORD)));
        assertEquals(main.getString(R.string.ready_sign_body, CAPTION), Host.text(main, R.id.statusBody));
    }

    @Test
    public void badIdsMissingRecordsAndFailingSources() {
        Host.app().getSharedPreferences("MainActivity", 0).edit().putString("registeredSite", "site.example").apply();
        main = Host.launch().get();
        signMode();

        type("bad id!");
        assertEquals(main.getString(R.string.handle_error), String.valueOf(field().getError()));

        // Every source answers 404: the work is free and the card offers to create it from its page.
        type("quiet-field");
        assertEquals(main.getString(R.string.no_record_for, "quiet-field"), String.valueOf(field().getHelperText()));
        assertEquals(main.getString(R.string.no_record_title), title());
        View create = main.findViewById(R.id.statusLink);
        assertEquals(main.getString(R.string.create_record), Host.text(main, R.id.statusLink));
        create.performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(NewWorkActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, started.getAction());
        assertEquals("https://site.example/products/quiet-field", started.getStringExtra(Intent.EXTRA_TEXT));

        // A records host that cannot be reached is an error, not a free work: no create offer.
        Host.settings(main, 2);
        SettingsTest.fields(Host.dialog().getWindow().getDecorView()).get(0).setText("https://records.invalid/v");
        Host.press(BUTTON_POSITIVE);
        type("still-life");
        assertTrue(String.valueOf(field().getError()), String.valueOf(field().getError())
                .startsWith(main.getString(R.string.load_err, "").trim()));
        assertEquals(main.getString(R.string.choose_artwork_title), title());
        assertEquals(View.GONE, create.getVisibility());
    }

    @Test
    public void theRegistryCopyCountsOnlyWhenThisKeySignedIt() throws Exception {
        publish(WORK, RECORD);
        // The records hosts have not got the record (the stand-in's owner entry is what they serve
        // from), so only this key's registry copy has it.
        state("owners").remove(WORK);
        main = Host.launch().get();
        signMode();
        type(WORK);
        assertEquals(main.getString(R.string.rec_published, CAPTION), String.valueOf(field().getHelperText()));
        assertTrue(Host.text(main, R.id.log).contains("found at https://registry.example/r/" + pub() + "/" + WORK + ".json"));

        // The registry now serves a copy its .sig does not cover.
        state("records").put(pub() + "/" + WORK, "{\"title\":\"Harbour at Dusk\"}".getBytes(StandardCharsets.UTF_8));
        type(WORK);
        assertEquals(main.getString(R.string.reg_not_mine, WORK), String.valueOf(field().getError()));
        assertEquals(main.getString(R.string.choose_artwork_title), title());
    }

    @Test
    public void checkModeOpensTheWorksPage() throws Exception {
        publish(WORK, RECORD);
        main = Host.launch().get();
        View open = main.findViewById(R.id.workOpen);
        assertFalse(open.isEnabled()); // no work loaded yet
        type(WORK);
        assertTrue(open.isShown() && open.isEnabled());
        open.performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://site.example/?k=" + pub() + "&w=" + WORK, view.getDataString());
    }
}
