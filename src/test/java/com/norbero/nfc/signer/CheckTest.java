/*
 * Robolectric tests of check mode, which tap simulated NTAG 424 chips against MainActivity and
 * compare the headline each tap returns and the lines of the status body with string resources.
 * Each test builds the activity through SignTest.signing, signs a chip with one phone key, then
 * switches to check mode and taps it again. The second test also checks a factory chip, and a
 * factory chip holding the bytes of a signed tag's NDEF file, read and written through Ntag424 in
 * plain mode.
 */
package com.norbero.nfc.signer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.material.button.MaterialButtonToggleGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.Ntag424Chip;
import stubs.TagStandIn;

/** Job 6: checking tags in check mode. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TagStandIn.RealIsoDep.class, TagStandIn.RealBasicTagTechnology.class})
public class CheckTest {

    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        Host.prepare();
    }

    // Selects the check button in the mode group before the tap, so the same tap path now checks
    // the tag; main must already be set by SignTest.signing.
    private String check(Ntag424Chip chip) {
        ((MaterialButtonToggleGroup) main.get().findViewById(R.id.modeGroup)).check(R.id.modeCheck);
        return SignTest.tap(main, TagStandIn.tag(chip));
    }

    // Joins the resource strings with newlines and no leading one, so two ids give
    // "first\nsecond", the form the status body is compared in.
    private String lines(int... ids) {
        StringBuilder b = new StringBuilder();
        for (int id : ids) b.append(b.length() > 0 ? "\n" : "").append(main.get().getString(id));
        return b.toString();
    }

    @Test
    public void checksATagThisKeySigned() throws Exception {
        main = SignTest.signing(SetupTest.WORDS);
        MainActivity a = main.get();
        Ntag424Chip chip = SignTest.issued();
        assertEquals(a.getString(R.string.tag_signed), SignTest.tap(main, TagStandIn.tag(chip)));

        assertEquals(a.getString(R.string.tag_checked), check(chip));
        // The phone's read at discovery counted: the first after signing was the read-back.
        assertEquals(String.join("\n", a.getString(R.string.signed_mine, SignTest.WORK),
                a.getString(R.string.read_counter, 2), lines(R.string.not_genuine, R.string.issued_yes),
                a.getString(R.string.can_resign, 1, "")), Host.text(a, R.id.statusBody));
        assertTrue(Host.text(a, R.id.log).contains("originality: no known NXP key matches"));
    }

    @Test
    public void warnsOnFactoryOtherKeyAndCopiedTags() throws Exception {
        // A tag signed by the phone of other words, then this phone gets its own key.
        main = SignTest.signing(SignTest.OTHER_WORDS);
        MainActivity a = main.get();
        Ntag424Chip theirs = SignTest.issued();
        assertEquals(a.getString(R.string.tag_signed), SignTest.tap(main, TagStandIn.tag(theirs)));
        // The activity only takes the newly stored key after pause and resume, so the tag signed
        // under OTHER_WORDS now reads as another key's tag.
        Host.storeKey(SetupTest.WORDS);
        main.pause().resume();

        assertEquals(a.getString(R.string.other_key), check(theirs));
        assertEquals(String.join("\n", a.getString(R.string.other_key_line, SignTest.WORK),
                a.getString(R.string.read_counter, 2), lines(R.string.not_genuine, R.string.issued_yes),
                a.getString(R.string.keys_other, 1)), Host.text(a, R.id.statusBody));

        Ntag424Chip factory = new Ntag424Chip();
        assertEquals(a.getString(R.string.empty_tag), check(factory));
        assertEquals(lines(R.string.empty_tag_body, R.string.not_genuine, R.string.issued_no, R.string.factory),
                Host.text(a, R.id.statusBody));

        // Someone reads the signed tag and writes what they read onto a free tag.
        byte[] link = new Ntag424(theirs::transceive).readNdefFile();
        Ntag424 copy = new Ntag424(factory::transceive);
        copy.selectNdefApplication();
        copy.writeDataPlain(2, 0, link);
        assertEquals(a.getString(R.string.copied_link), check(factory));
        assertTrue(Host.text(a, R.id.statusBody).startsWith(a.getString(R.string.copied_link_body)));
    }
}
