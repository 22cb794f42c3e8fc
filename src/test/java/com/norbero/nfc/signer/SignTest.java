package com.norbero.nfc.signer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.button.MaterialButtonToggleGroup;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.Ntag424Chip;
import stubs.Servers;
import stubs.TagStandIn;

/** Job 5: signing a tag in sign mode, its hold, re-signing, the seal, and the refusals. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TagStandIn.RealIsoDep.class, TagStandIn.RealBasicTagTechnology.class})
public class SignTest {

    static final String ISSUER = "f00e9cd4a57fda0a9e76bcefaf96c512ef3381a446f0bb202dbb127b0a0a189c";
    static final String WORK = "harbour-at-dawn";
    static final String TITLE = "Harbour at Dawn · 2021";
    static final String OTHER_WORDS = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about";

    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        Host.prepare();
    }

    /** The work's record as New work saves it on this phone, with the shop's picture. */
    static void saveRecord(String work) throws Exception {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("v", 1);
        r.put("id", work);
        r.put("artist", "Mara Lind");
        r.put("title", "Harbour at Dawn");
        r.put("year", 2021);
        r.put("photo", work + ".jpg");
        new LocalRecords(Host.app()).save(work, RecordJson.bytes(r), work + ".jpg", jpeg());
    }

    static byte[] jpeg() throws Exception {
        return Files.readAllBytes(Paths.get("stubs/shop/pictures/harbour-at-dawn.jpg"));
    }

    static Wallet.Keys keys(String words) throws Exception {
        Wallet w = new Wallet(Host.app().getResources().openRawResource(R.raw.bip39_english));
        return w.keys(w.toEntropy(words), 0);
    }

    static String pub(Wallet.Keys keys) {
        return TagFormat.hex(TagFormat.publicKey(keys.signSeed)).toLowerCase();
    }

    /** Sign mode; the phone has no screen lock, so closing the app's dialog grants the unlock. */
    static void signMode(MainActivity a) {
        ((MaterialButtonToggleGroup) a.findViewById(R.id.modeGroup)).check(R.id.modeSign);
        Host.press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Types the work; its record loads after the 700 ms typing pause. */
    static void choose(MainActivity a, String work) {
        ((EditText) a.findViewById(R.id.editWork)).setText(work);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    /** Key stored, the work's record on this phone, the app started in sign mode on the work. */
    static ActivityController<MainActivity> signing(String words) throws Exception {
        Host.storeKey(words);
        saveRecord(WORK);
        ActivityController<MainActivity> c = Host.launch();
        signMode(c.get());
        choose(c.get(), WORK);
        return c;
    }

    /** A factory tag that its maker issued: the test's own call lists it. */
    static Ntag424Chip issued() {
        Ntag424Chip chip = new Ntag424Chip();
        Servers.issue(TagFormat.hex(chip.uid()), ISSUER);
        return chip;
    }

    /** The host's part: the phone hands the discovered tag to the app; the tag job runs on a worker. */
    static String tap(ActivityController<MainActivity> c, Tag tag) {
        c.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        Host.await(() -> c.get().findViewById(R.id.statusProgress).getVisibility() != View.VISIBLE);
        return Host.text(c.get(), R.id.statusTitle);
    }

    /** The URL a phone reads from the tag (SUN mirror filled in). */
    static String read(Ntag424Chip chip) {
        return Ndef.get(TagStandIn.tag(chip)).getCachedNdefMessage().getRecords()[0].toUri().toString();
    }

    /**
     * Waits for the queue to reach the servers. A pass already running when something is queued
     * leaves it for the next one, which the app runs each time it comes back to the front.
     */
    static void sent(ActivityController<MainActivity> c, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        for (int i = 1; !done.getAsBoolean(); i++) {
            assertTrue("not sent", System.currentTimeMillis() < end);
            if (i % 25 == 0) c.pause().resume();
            Host.await(() -> true);
            try { Thread.sleep(40); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    private static byte[] cmac(byte[] key, byte[] data) {
        CMac m = new CMac(AESEngine.newInstance());
        m.init(new KeyParameter(key));
        m.update(data, 0, data.length);
        byte[] out = new byte[16];
        m.doFinal(out, 0);
        return out;
    }

    private void assertKeys(Wallet.Keys keys, Ntag424Chip chip, int version) {
        for (int k = 0; k < 5; k++) {
            assertEquals(version, chip.keyVersion(k));
            assertArrayEquals(TagFormat.deriveTagKey(k == 1 ? keys.sdm : keys.admin, chip.uid(), version), chip.key(k));
        }
    }

    @Test
    public void signsAnIssuedTagHoldsThenReSigns() throws Exception {
        main = signing(SetupTest.WORDS);
        MainActivity a = main.get();
        Wallet.Keys keys = keys(SetupTest.WORDS);
        Ntag424Chip chip = issued();
        String uid = TagFormat.hex(chip.uid());

        assertEquals(a.getString(R.string.tag_signed), tap(main, TagStandIn.tag(chip)));
        assertEquals(a.getString(R.string.signed_body, TITLE, a.getString(R.string.new_tag), 1)
                + "\n" + a.getString(R.string.issued_yes), Host.text(a, R.id.statusBody));
        assertKeys(keys, chip, 1);
        String hash = TagFormat.recordHash(new LocalRecords(a).record(WORK));
        Matcher url = Pattern.compile("https://purl\\.org/artfirma/v\\?(u=" + uid + "&c=(\\w{6})&m=)(\\w{16})#(1\\."
                + WORK + "\\." + Pattern.quote(hash) + "\\.[\\w-]{86})").matcher(read(chip));
        assertTrue(url.matches());
        assertTrue(TagFormat.verifyFragment(TagFormat.publicKey(keys.signSeed), uid, url.group(4)));
        // The SUN MAC verifies, as AN12196 computes it, under the tag's SDM key.
        byte[] sv2 = Arrays.copyOf(TagFormat.unhex("3CC300010080" + uid, 13), 16);
        for (int i = 0, c = Integer.parseInt(url.group(2), 16); i < 3; i++) sv2[13 + i] = (byte) (c >> 8 * i);
        byte[] mac = cmac(cmac(TagFormat.deriveTagKey(keys.sdm, chip.uid(), 1), sv2), url.group(1).getBytes());
        for (int i = 0; i < 8; i++) assertEquals(url.group(3).substring(2 * i, 2 * i + 2), String.format("%02X", mac[2 * i + 1]));

        // The card holds: the next tag is left alone until Sign tag is tapped again.
        Ntag424Chip next = issued();
        assertEquals(a.getString(R.string.next_seal_title), tap(main, TagStandIn.tag(next)));
        assertEquals(0, next.keyVersion(0));
        a.findViewById(R.id.modeSign).performClick();
        assertEquals(a.getString(R.string.ready_sign_title), Host.text(a, R.id.statusTitle));
        assertEquals(a.getString(R.string.tag_signed), tap(main, TagStandIn.tag(chip)));
        assertTrue(Host.text(a, R.id.statusBody).startsWith(
                a.getString(R.string.signed_body, TITLE, a.getString(R.string.resigned), 2)));
        assertKeys(keys, chip, 2);

        // The seal went to the verification service, and the first-seen report to the registry.
        sent(main, () -> Servers.seals(uid) == 1
                && Servers.firstSeen().stream().anyMatch(c -> uid.equals(c.get("u")) && pub(keys).equals(c.get("k"))));
    }

    @Test
    public void tagTakenAwayMidWriteIsFinishedOnTheNextTap() throws Exception {
        main = signing(SetupTest.WORDS);
        MainActivity a = main.get();
        Ntag424Chip chip = issued();
        Tag tag = TagStandIn.tag(chip);
        // Select, Read_Sig, ReadData, select, 5 GetKeyVersion, 2 auth parts, keys 4 and 3: then gone.
        chip.loseAfter(13);
        assertEquals(a.getString(R.string.moved_title), tap(main, tag));
        assertEquals(a.getString(R.string.moved_body) + a.getString(R.string.moved_continue), Host.text(a, R.id.statusBody));
        assertEquals(1, chip.keyVersion(4));
        assertEquals(0, chip.keyVersion(2));

        chip.putBack();
        assertEquals(a.getString(R.string.tag_signed), tap(main, TagStandIn.tag(chip)));
        assertTrue(Host.text(a, R.id.statusBody).startsWith(
                a.getString(R.string.signed_body, TITLE, a.getString(R.string.new_tag), 1)));
        assertKeys(keys(SetupTest.WORDS), chip, 1);
    }

    @Test
    public void refusesBeforeChangingTheTag() throws Exception {
        // Another artist published quiet-field first; this phone's record of it is then refused.
        saveRecord(WORK);
        saveRecord("quiet-field");
        Publisher other = new Publisher(Host.app());
        other.publish("quiet-field", keys(OTHER_WORDS).signSeed);
        other.forget("quiet-field");
        main = Host.launch();
        MainActivity a = main.get();
        signMode(a);
        String notSigned = a.getString(R.string.tag_not_signed);
        Ntag424Chip chip = issued();

        assertEquals(notSigned, tap(main, TagStandIn.tag(chip)));
        assertEquals(a.getString(R.string.no_key_body), Host.text(a, R.id.statusBody));
        assertEquals(notSigned, tap(main, TagStandIn.randomIdTag(chip)));
        assertTrue(Host.text(a, R.id.statusBody).startsWith("UID is not 7 bytes"));

        Host.storeKey(SetupTest.WORDS);
        main.pause().resume();
        assertEquals(notSigned, tap(main, TagStandIn.tag(chip)));
        assertEquals(a.getString(R.string.record_not_loaded, ""), Host.text(a, R.id.statusBody));

        choose(a, WORK);
        Ntag424Chip unlisted = new Ntag424Chip();
        assertEquals(notSigned, tap(main, TagStandIn.tag(unlisted)));
        assertEquals(a.getString(R.string.not_issued_body), Host.text(a, R.id.statusBody));
        assertArrayEquals(new byte[256], unlisted.ndefFile());
        for (int k = 0; k < 5; k++) assertEquals(0, unlisted.keyVersion(k));

        Ntag424Chip theirs = issued();
        Ntag424 driver = new Ntag424(theirs::transceive);
        driver.selectNdefApplication();
        new TagKeys(keys(OTHER_WORDS)).rekey(TagKeys.of(driver), theirs.uid());
        assertEquals(a.getString(R.string.other_key_title), tap(main, TagStandIn.tag(theirs)));

        sent(main, () -> new Publisher(a).conflict("quiet-field") != null);
        choose(a, "quiet-field");
        assertEquals(notSigned, tap(main, TagStandIn.tag(chip)));
        assertEquals(a.getString(R.string.registry_refused, "The work ID quiet-field is taken by another artist"),
                Host.text(a, R.id.statusBody));
        assertEquals(0, chip.keyVersion(0));
        assertArrayEquals(new byte[256], chip.ndefFile());
    }
}
