/*
 * Lets the user create a new key or restore one from typed words, then stores it through KeyVault
 * and closes. The create path runs showChoice, showNewWords, showConfirm and save, passing the
 * entropy and word list through click lambdas; the restore path runs showChoice, showRestore and
 * save. Each screen clears the single container and refills it through the view helpers. Nothing
 * about the current screen is kept in saved state, so a recreated activity starts again at the
 * choice screen.
 */
package com.norbero.nfc.signer;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps or restores the twelve-word artist key. New keys are written down
 * and then checked before they are kept.
 */
public class SetupActivity extends AppCompatActivity {

    private Wallet wallet;
    private KeyVault vault;
    /**
     * Every helper appends to this container, so views appear in the order the helpers are called.
     */
    private LinearLayout box;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // FLAG_SECURE keeps the words out of screenshots and the recent-apps preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_setup);
        box = findViewById(R.id.setupBox);
        vault = new KeyVault(this);
        try {
            wallet = new Wallet(getResources().openRawResource(R.raw.bip39_english));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        showChoice();
    }

    private void showChoice() {
        box.removeAllViews();
        title(getString(R.string.artist_key));
        text(getString(R.string.setup_intro));
        // Fresh entropy is drawn on every tap, so returning to this screen and choosing create
        // again gives different words.
        button(getString(R.string.create_key), v -> showNewWords(Wallet.newEntropy()));
        button(getString(R.string.have_words), v -> showRestore());
    }

    /** Show the new key; nothing is stored until the words are checked. */
    private void showNewWords(byte[] entropy) {
        box.removeAllViews();
        List<String> words = wallet.toWords(entropy);
        title(getString(R.string.write_down));

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < words.size(); i++) {
            // %2d right-aligns the number to two columns, giving " 1. word" and "12. word", which
            // line up in the monospace face set below.
            sb.append(String.format("%2d. %s\n", i + 1, words.get(i)));
        }
        TextView grid = text(sb.toString());
        grid.setTypeface(Typeface.MONOSPACE);
        grid.setTextSize(20);

        text(getString(R.string.write_down_body));
        button(getString(R.string.wrote_them), v -> showConfirm(entropy, words));
    }

    /** Ask for three random words; only a successful check saves the key. */
    private void showConfirm(byte[] entropy, List<String> words) {
        box.removeAllViews();
        List<Integer> asked = new ArrayList<>();
        for (int i = 0; i < Wallet.WORDS; i++) asked.add(i);
        // Shuffling every index and keeping the first three picks three distinct positions;
        // sorting asks them in ascending order. This needs Wallet.WORDS to be at least three, or
        // subList throws.
        Collections.shuffle(asked, new SecureRandom());
        List<Integer> ask = new ArrayList<>(asked.subList(0, 3));
        Collections.sort(ask);

        title(getString(R.string.check_copy));
        List<EditText> fields = new ArrayList<>();
        for (int i : ask) {
            text(getString(R.string.word_n, i + 1));
            fields.add(field(false));
        }
        TextView err = text("");

        button(getString(R.string.confirm), v -> {
            for (int k = 0; k < ask.size(); k++) {
                // The typed text is normalized before the exact comparison, while the expected
                // word is used as toWords returned it.
                String typed = Wallet.normalize(fields.get(k).getText().toString());
                if (!typed.equals(words.get(ask.get(k)))) {
                    // Checking stops at the first mismatch in ascending order and reports its
                    // 1-based position; later fields are not checked.
                    err.setText(getString(R.string.word_mismatch, ask.get(k) + 1));
                    return;
                }
            }
            save(entropy);
        });
        // Going back shows the same entropy and words, and the next confirm screen picks three new
        // positions.
        button(getString(R.string.back_words), v -> showNewWords(entropy));
    }

    /** Restore keeps the key decoded from the typed words; a rejection shows its message. */
    private void showRestore() {
        box.removeAllViews();
        title(getString(R.string.enter_words));
        text(getString(R.string.enter_words_body));
        EditText input = field(true);
        TextView err = text("");
        button(getString(R.string.restore), v -> {
            try {
                save(wallet.toEntropy(input.getText().toString()));
            } catch (IllegalArgumentException ex) {
                err.setText(ex.getMessage());
            }
        });
        button(getString(R.string.back), v -> showChoice());
    }

    private void save(byte[] entropy) {
        try {
            vault.store(entropy);
            // The activity closes only after the store succeeds.
            finish();
        } catch (Exception e) {
            // The error line is appended below the current screen instead of replacing it, so
            // repeated failures stack up.
            text(getString(R.string.store_failed, e));
        }
    }

    // --- view helpers ---

    private TextView title(String s) {
        TextView t = text(s);
        t.setTextSize(22);
        t.setTypeface(null, Typeface.BOLD);
        return t;
    }

    private TextView text(String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(16);
        t.setPadding(0, 16, 0, 16);
        box.addView(t);
        return t;
    }

    private EditText field(boolean multiline) {
        EditText e = new EditText(this);
        // The visible-password variation with no-suggestions asks the keyboard not to suggest or
        // autocorrect the words.
        int flags = InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        if (multiline) flags |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        e.setInputType(flags);
        if (multiline) e.setMinLines(3);
        box.addView(e);
        return e;
    }

    private void button(String label, View.OnClickListener onClick) {
        MaterialButton b = new MaterialButton(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setOnClickListener(onClick);
        box.addView(b);
    }

    @Override
    public void onBackPressed() {
        // finishAffinity closes this activity and those below it in the task, so back quits
        // instead of returning to the activity that opened setup.
        finishAffinity();
    }
}
