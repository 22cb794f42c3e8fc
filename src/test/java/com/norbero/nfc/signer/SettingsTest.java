/*
 * Checks the main screen's key line and the settings entries, picked by index: 0 registers, 2 sets
 * the records host, 4 forgets the key, 5 revokes and 6 opens the privacy page. The key line is a
 * formatted string of the key's first 8 hex digits, the registration state and the records host.
 * keyLine rebuilds it so tests can compare whole strings. Registration is run against stub pages
 * that do or do not carry the proof line. Registration is also restored on a fresh launch from the
 * registry's key list.
 */
package com.norbero.nfc.signer;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import stubs.Servers;

/** Job 2: the key line and the settings menu (registration, revocation, records host, privacy). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Keys stored in setUp from SetupTest.WORDS; each test launches with them in place.
     */
    private Wallet.Keys keys;
    /**
     * Full lowercase hex public key; the proof line and registry lookups use it whole, and the key
     * line uses its first 8 characters.
     */
    private String pub;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        keys = Host.storeKey(SetupTest.WORDS);
        pub = TagFormat.hex(TagFormat.publicKey(keys.signSeed)).toLowerCase();
    }

    /** The text fields below root, in order. */
    static List<EditText> fields(View root) {
        List<EditText> out = new ArrayList<>();
        // A depth-first walk, so fields come back in layout order; nested groups are searched too.
        if (root instanceof EditText e) out.add(e);
        else if (root instanceof ViewGroup g)
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(fields(g.getChildAt(i)));
        return out;
    }

    private String keyLine(String registration, String host) {
        // registration is an already formatted state string, and host is shown without its scheme.
        return main.getString(R.string.key_info, pub.substring(0, 8), registration, host);
    }

    /** Waits for the card to show this title. */
    private void awaitCard(int title) {
        // Registration and revocation answer asynchronously, so the card title is polled.
        Host.await(() -> main.getString(title).equals(Host.text(main, R.id.statusTitle)));
    }

    @Test
    public void registerWithTheProofLineThenRevoke() {
        main = Host.launch().get();
        // The site page has no proof line yet, so the first registration must fail.
        Servers.page("site.example", "/", "<p>Paintings by Ann Vale</p>");
        String proof = "artfirma-key=" + pub;

        Host.settings(main, 0);
        View form = Host.dialog().getWindow().getDecorView();
        assertNotNull(Host.find(form, main.getString(R.string.reg_how, proof)));
        List<EditText> f = fields(form);
        f.get(0).setText("Ann Vale");
        // A mixed-case "www" address with a scheme and a trailing slash. The registry ends up
        // holding "site.example", the bare lowercase host.
        f.get(1).setText("https://www.Site.example/");
        Host.press(BUTTON_POSITIVE);
        awaitCard(R.string.not_registered); // the registry's 422: the line is not on the site
        String body = Host.text(main, R.id.statusBody);
        assertTrue(body, body.contains("site.example") && body.contains(proof));
        // A failed attempt registers nothing.
        assertNull(Servers.registered(pub));

        // With the line on the site; name and site were kept from the first try.
        Servers.page("site.example", "/", "<p>Paintings by Ann Vale</p><p>" + proof + "</p>");
        // Pressing OK without typing works only because the dialog refills the name and site from
        // the first try.
        Host.settings(main, 0);
        Host.press(BUTTON_POSITIVE);
        awaitCard(R.string.registered_title);
        assertEquals(main.getString(R.string.registered_body, "Ann Vale", "site.example"), Host.text(main, R.id.statusBody));
        assertEquals("site.example", Servers.registered(pub));
        assertEquals(keyLine(main.getString(R.string.key_confirmed, "site.example"), "purl.org/artfirma/v"),
                Host.text(main, R.id.keyInfo));

        // Index 5 is revocation, confirmed with the positive button.
        Host.settings(main, 5);
        Host.press(BUTTON_POSITIVE);
        awaitCard(R.string.revoked_title);
        assertNull(Servers.registered(pub));
        assertEquals(keyLine(main.getString(R.string.key_unregistered), "purl.org/artfirma/v"),
                Host.text(main, R.id.keyInfo));
        // Revoking again fails, because the key is already gone from the registry.
        Host.settings(main, 5); // the registry no longer knows the key
        Host.press(BUTTON_POSITIVE);
        awaitCard(R.string.not_revoked);
    }

    @Test
    public void aFreshPhoneRestoresItsRegistrationFromTheKeyList() throws Exception {
        // Registered from another phone, after another artist.
        Wallet w = new Wallet(Host.app().getResources().openRawResource(R.raw.bip39_english));
        // Registering another key first gives the registry a list with two entries, so the app has
        // to find its own.
        Wallet.Keys other = w.keys(w.toEntropy(SignTest.OTHER_WORDS), 0);
        Servers.page("shop.example", "/", ArtistRegistration.proofLine(other));
        Servers.page("site.example", "/", ArtistRegistration.proofLine(keys));
        // null means the registration call reported no error.
        assertNull(ArtistRegistration.register(other, "Other", "shop.example"));
        assertNull(ArtistRegistration.register(keys, "Ann Vale", "site.example"));

        ActivityController<MainActivity> launched = Host.launch();
        main = launched.get();
        String line = keyLine(main.getString(R.string.key_confirmed, "site.example"), "purl.org/artfirma/v");
        // Nothing was registered from this phone, so the confirmed state can only come from the
        // registry's list.
        Host.await(() -> line.equals(Host.text(main, R.id.keyInfo)));

        // Forgotten, then the other artist's words restored: the key line follows that key.
        Host.settings(main, 4);
        Host.press(BUTTON_POSITIVE);
        // Storing another phrase after forgetting changes the key without a new launch; pause and
        // resume refresh the key line.
        Host.storeKey(SignTest.OTHER_WORDS);
        launched.pause().resume();
        String otherLine = main.getString(R.string.key_info, SignTest.pub(other).substring(0, 8),
                main.getString(R.string.key_confirmed, "shop.example"), "purl.org/artfirma/v");
        Host.await(() -> otherLine.equals(Host.text(main, R.id.keyInfo)));
    }

    @Test
    public void recordsHostTakesHttpAddressesOnlyAndHasADefault() {
        main = Host.launch().get();
        String unregistered = main.getString(R.string.key_unregistered);
        // Each row is what is typed and the host the key line must show next. An ftp address keeps
        // the default, an http address is kept without its scheme, and an address with no scheme
        // leaves the last accepted host in place.
        String[][] typed = {
                {"ftp://records.example/v", "purl.org/artfirma/v"},   // ignored
                {"http://records.example/v", "records.example/v"},
                {"records.example/w", "records.example/v"},           // ignored
        };
        for (String[] t : typed) {
            Host.settings(main, 2);
            fields(Host.dialog().getWindow().getDecorView()).get(0).setText(t[0]);
            Host.press(BUTTON_POSITIVE);
            assertEquals(keyLine(unregistered, t[1]), Host.text(main, R.id.keyInfo));
        }
        Host.settings(main, 2);
        // The neutral button resets the host to the default.
        Host.press(BUTTON_NEUTRAL);
        assertEquals(keyLine(unregistered, "purl.org/artfirma/v"), Host.text(main, R.id.keyInfo));

        Host.settings(main, 6);
        Intent privacy = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        // Entry 6 opens the privacy page in another app through ACTION_VIEW.
        assertEquals("https://site.example/privacy", privacy.getDataString());
    }
}
