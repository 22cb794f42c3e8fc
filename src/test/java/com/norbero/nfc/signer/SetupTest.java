/*
 * Checks first-run key setup and two key entries of the settings menu. A launch with no stored key
 * forwards to SetupActivity, which builds its screen as direct children of setupBox; the helpers
 * find views there by type or label text. Creating a key shows twelve numbered words and then asks
 * for three of them by position, and storing happens only when every answer matches, ignoring case
 * and outer spaces. Restoring refuses unknown words, a bad checksum and the wrong count, and
 * stores the same key for a good phrase. Settings entries 3 and 4 show the words after an unlock
 * and forget the key.
 */
package com.norbero.nfc.signer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Job 1, key setup, and the key entries of the settings menu (job 2). */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    /**
     * A twelve-word phrase the restore flow accepts; other tests use it to store the same key.
     */
    static final String WORDS = "legal winner thank year wave sausage worth useful legal winner thank yellow";

    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        Host.prepare();
    }

    private SetupActivity firstRun() {
        main = Host.launch();
        // Host.follow starts the activity the main screen launched, which on first run is
        // SetupActivity.
        return Host.follow(main.get(), SetupActivity.class).get();
    }

    private static void tap(SetupActivity setup, int label) {
        // Buttons are found by their label text inside the setup box, so a label change breaks the
        // lookup.
        Host.find(setup.findViewById(R.id.setupBox), setup.getString(label)).performClick();
    }

    /** The views of the setup box of one class, in order. */
    private static <T> List<T> views(SetupActivity setup, Class<T> type) {
        // Only direct children count; views nested in groups are skipped.
        LinearLayout box = setup.findViewById(R.id.setupBox);
        List<T> out = new ArrayList<>();
        for (int i = 0; i < box.getChildCount(); i++)
            if (type.isInstance(box.getChildAt(i))) out.add(type.cast(box.getChildAt(i)));
        return out;
    }

    private String pubPrefix() throws Exception {
        Wallet w = new Wallet(Host.app().getResources().openRawResource(R.raw.bip39_english));
        // Derived from the stored entropy, in the same first-8 lowercase hex form the key line
        // shows.
        return TagFormat.hex(TagFormat.publicKey(w.keys(new KeyVault(Host.app()).load(), 0).signSeed))
                .toLowerCase().substring(0, 8);
    }

    @Test
    public void createConfirmStoresTheKey() throws Exception {
        SetupActivity setup = firstRun();
        tap(setup, R.string.create_key);
        String[] words = new String[12];
        // Each line reads "N. word": the number before the dot gives the slot and the second token
        // the word, so "3. thank" fills slot 2 with "thank".
        for (String line : views(setup, TextView.class).get(1).getText().toString().split("\n"))
            words[Integer.parseInt(line.trim().split("\\.")[0]) - 1] = line.trim().split(" ")[1];
        tap(setup, R.string.wrote_them);

        // Text fields are TextViews too, so both lists are read from the same new screen.
        List<TextView> texts = views(setup, TextView.class);
        List<EditText> fields = views(setup, EditText.class);
        int[] asked = new int[3];
        // Prompts read "Word N"; substring(5) takes N, so "Word 7" gives 7. EditTexts are skipped
        // because they also extend TextView.
        for (int k = 0, f = 0; k < texts.size(); k++)
            if (!(texts.get(k) instanceof EditText) && texts.get(k).getText().toString().startsWith("Word "))
                asked[f++] = Integer.parseInt(texts.get(k).getText().toString().substring(5));
        for (int k = 0; k < 3; k++) fields.get(k).setText(words[asked[k] - 1]);
        // The second answer is made wrong on purpose, so confirm must refuse and name that
        // position.
        fields.get(1).setText("zoo");
        tap(setup, R.string.confirm);
        assertTrue(Host.find(setup.findViewById(R.id.setupBox),
                setup.getString(R.string.word_mismatch, asked[1])) != null);
        // A refused confirm must not store the key.
        assertFalse(new KeyVault(setup).has());

        // Outer spaces and upper case are accepted for the same word.
        fields.get(1).setText(" " + words[asked[1] - 1].toUpperCase() + " ");
        tap(setup, R.string.confirm);
        assertTrue(setup.isFinishing());
        assertTrue(new KeyVault(setup).has());

        // Resuming rebuilds the key line from the newly stored key.
        main.pause().resume();
        String line = Host.text(main.get(), R.id.keyInfo);
        assertTrue(line, line.startsWith("Key " + pubPrefix()) && line.contains("not registered"));
    }

    @Test
    public void restoreStoresTheSameKeyAndRefusesBadWords() throws Exception {
        SetupActivity setup = firstRun();
        tap(setup, R.string.have_words);
        EditText input = views(setup, EditText.class).get(0);
        // Index 3 is the error text, which comes after the title, the text and the field.
        TextView err = views(setup, TextView.class).get(3); // after the title, the text and the field
        String[] refused = {
                WORDS.replace("year", "yearz"),              // unknown word
                WORDS.replace("yellow", "winner"),           // wrong checksum
                WORDS.substring(0, WORDS.lastIndexOf(' ')),  // 11 words
        };
        for (String words : refused) {
            input.setText(words);
            tap(setup, R.string.restore);
            assertFalse(err.getText().toString().isEmpty());
            assertFalse(new KeyVault(setup).has());
        }
        // The loop leaves the 11-word input's message, which reports the count.
        assertTrue(err.getText().toString().contains("12 words, got 11"));

        // Upper case, newlines and indentation between words are all accepted.
        input.setText("  " + WORDS.toUpperCase().replace(" ", "\n  ") + " ");
        tap(setup, R.string.restore);
        assertTrue(setup.isFinishing());
        Wallet w = new Wallet(setup.getResources().openRawResource(R.raw.bip39_english));
        // Turning the stored entropy back into words must give the original phrase.
        assertEquals(WORDS, String.join(" ", w.toWords(new KeyVault(setup).load())));
    }

    @Test
    public void showTheWordsAfterUnlockThenForget() throws Exception {
        Host.storeKey(WORDS);
        main = Host.launch();

        // Entry 3 shows the words; its first confirmation leads to the no-lock dialog.
        Host.settings(main.get(), 3);
        Host.press(DialogInterface.BUTTON_POSITIVE); // show them
        assertEquals(main.get().getString(R.string.no_lock_title),
                ((TextView) Host.dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        Host.press(DialogInterface.BUTTON_POSITIVE); // the phone has no lock: the app's own dialog
        String shown = ((TextView) Host.dialog().findViewById(android.R.id.message)).getText().toString();
        // The words are numbered one per line, from "1. legal" to "12. yellow".
        assertTrue(shown, shown.startsWith("1. legal\n2. winner\n") && shown.contains("12. yellow"));
        Host.press(DialogInterface.BUTTON_POSITIVE);

        Host.settings(main.get(), 4);
        Host.press(DialogInterface.BUTTON_POSITIVE); // forget
        // Forgetting deletes the stored key and sends the user back to setup.
        assertFalse(new KeyVault(main.get()).has());
        assertEquals(SetupActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
