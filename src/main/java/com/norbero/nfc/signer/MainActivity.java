package com.norbero.nfc.signer;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen. Sign mode writes a signed URL for the selected work to an NTAG 424 DNA tag
 * (NDEF file 2, SUN mirroring on, write = key 0); check mode reads a tag and shows what is on it.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    /** Access condition: key 0. */
    private static final int ACCESS_KEY0 = 0x0;
    /** Access condition: free access, no authentication. */
    private static final int ACCESS_FREE = 0xE;
    /** File 2 is the standard NDEF file. */
    private static final int NDEF_FILE = 0x02;
    /** How long one unlock allows signing. */
    private static final long UNLOCK_MS = 10 * 60 * 1000L;

    private MaterialButtonToggleGroup modeGroup;
    private TextInputLayout workLayout;
    private MaterialAutoCompleteTextView editWork;
    private MaterialCardView statusCard;
    private ImageView statusIcon;
    private CircularProgressIndicator statusProgress;
    private ObjectAnimator breathing;
    private TextView statusTitle;
    private TextView statusBody;
    private TextView keyInfo;
    private TextView log;
    private MaterialButton detailsToggle;
    private MaterialButton statusLink;
    private TextView copyStatus;
    private MaterialButton mediaAdd;
    private MaterialButton sealPhoto;
    private MaterialButton workOpen;
    private TextView mediaInfo;
    private ActivityResultLauncher<PickVisualMediaRequest> pickMedia;
    private ActivityResultLauncher<Uri> takePhoto;

    private String lastLink = null;
    /** What the link button does when it is not a plain URL, e.g. creating a missing record. */
    private Runnable lastAction = null;
    /** The work the registry has no record for — offer to create it. */
    private String missingWork = null;
    private boolean showingResult = false;
    /** Single worker thread for tag I/O. */
    private final ExecutorService tagWorker =
            Executors.newSingleThreadExecutor();
    private volatile boolean busy = false;
    private String host = DEFAULT_HOST;

    // --- Session state ---
    /** Keys derived from the words; null while none are stored. */
    private Wallet.Keys keys = null;
    /** recordHash of the work's verification record, filled asynchronously; null while loading/missing. */
    private String recordHash = null;
    /** Human-readable record caption ("Work title · Year"), null until loaded. */
    private String recordTitle = null;
    /** After a signed tag, the next one is only signed after tapping Sign tag again. */
    private boolean signedHold = false;
    /** Until when one unlock lasts. Cleared when the app leaves the foreground. */
    private long unlockedUntil = 0;
    /** Work IDs whose registry publish failed in this session — shown in status and on refusal. */
    private final Map<String, String> publishErrors = new ConcurrentHashMap<>();

    /** The photo the next signed tag takes, and the "work|recordHash" it was taken for. */
    private MediaPick.Picked nextSealPhoto = null;
    private String nextSealFor = null;

    /**
     * Which state of the screen this is. Each state picks its own card colour, icon and text colour
     * — green for success, orange for a warning, red for a refusal.
     */
    private enum Status { READY, WORKING, SIGNED, CHECKED, WARNING, ERROR }

    /** One screen state: the verdict (card colour, icon, label) and, when present, a link to offer. */
    private static final class Outcome {
        final Status status;
        final String title;
        final String body;
        final String link;

        Outcome(Status status, String title, String body) {
            this(status, title, body, null);
        }

        Outcome(Status status, String title, String body, String link) {
            this.status = status; this.title = title; this.body = body; this.link = link;
        }
    }

    /**
     * Paints the result card for a state: green for SIGNED and CHECKED, orange for WARNING, red for
     * ERROR, the plain surface for READY and WORKING.
     */
    private void showStatus(Status kind, String title, String text) {
        int bg, fg, icon;

        switch (kind) {
            case SIGNED:
            case CHECKED:
                bg = ContextCompat.getColor(this, R.color.success_container);
                fg = ContextCompat.getColor(this, R.color.on_success_container);
                icon = R.drawable.ic_check_circle;
                break;
            case WARNING:
                bg = ContextCompat.getColor(this, R.color.warning_container);
                fg = ContextCompat.getColor(this, R.color.on_warning_container);
                icon = R.drawable.ic_warning;
                break;
            case ERROR:
                bg = themeColor(com.google.android.material.R.attr.colorErrorContainer);
                fg = themeColor(com.google.android.material.R.attr.colorOnErrorContainer);
                icon = R.drawable.ic_error;
                break;
            default: /* READY, WORKING */
                bg = themeColor(com.google.android.material.R.attr.colorSurfaceContainerHighest);
                fg = themeColor(com.google.android.material.R.attr.colorOnSurface);
                icon = R.drawable.ic_seal;
        }
        statusCard.setCardBackgroundColor(bg);
        statusIcon.setImageResource(icon);
        // The plain stamp keeps its own colours; the status icons take the on-colour of their card.
        statusIcon.setImageTintList(icon == R.drawable.ic_seal
                ? null : ColorStateList.valueOf(fg));
        breathe(kind == Status.READY); // the stamp is alive while it waits to work
        // While it works the stamp gives way to a spinner.
        statusIcon.setVisibility(kind == Status.WORKING ? View.GONE : View.VISIBLE);
        statusProgress.setVisibility(kind == Status.WORKING ? View.VISIBLE : View.GONE);
        statusTitle.setTextColor(fg);
        statusBody.setTextColor(fg);
        statusTitle.setText(title);
        statusBody.setText(text);
        // The link and action are cleared here. Callers that offer one, like showOutcome and
        // showReady, set it after this call.
        lastLink = null;
        lastAction = null;
        statusLink.setText(getString(R.string.open_link));
        statusLink.setVisibility(View.GONE);
        showingResult = kind != Status.READY && kind != Status.WORKING; // READY and WORKING leave it
    }

    /** showStatus plus a link button when the result has a URL the user may want to open. */
    private void showOutcome(Outcome o) {
        showStatus(o.status, o.title, o.body);
        lastLink = o.link;
        statusLink.setVisibility(o.link != null ? View.VISIBLE : View.GONE);
    }

    /** The stamp breathes while the app is ready; every other state holds still. */
    private void breathe(boolean on) {
        // Only one animator exists at a time; repeated calls with true do nothing.
        if (on && breathing == null) {
            breathing = ObjectAnimator.ofPropertyValuesHolder(statusIcon,
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.06f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.06f));
            breathing.setDuration(1300);
            breathing.setRepeatCount(ObjectAnimator.INFINITE);
            breathing.setRepeatMode(ObjectAnimator.REVERSE);
            breathing.setInterpolator(new AccelerateDecelerateInterpolator());
            breathing.start();
        } else if (!on && breathing != null) {
            // Cancelling leaves the icon at its last scale, hence the reset.
            breathing.cancel();
            breathing = null;
            statusIcon.setScaleX(1f);
            statusIcon.setScaleY(1f);
        }
    }

    /** Resolves a theme colour attribute. */
    private int themeColor(int attr) {
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(attr, tv, true);

        return tv.data;
    }

    private boolean signMode() {
        return modeGroup.getCheckedButtonId() == R.id.modeSign;
    }

    /** The idle card — what the screen shows whenever it is not busy and not showing a fresh result. */
    private void showReady() {
        // Checks run in order: no key, check mode, missing record, record not loaded, hold, ready.
        // The first match wins.
        if (keys == null) {
            showStatus(Status.WARNING, getString(R.string.key_not_set_title), getString(R.string.key_not_set_body));
        } else if (!signMode()) {
            showStatus(Status.READY, getString(R.string.ready_check_title), getString(R.string.ready_check_body));
        } else if (recordHash == null && missingWork != null) {
            String work = missingWork;
            String page = workPage(work);
            // Without a work page there is no create button, only the share text.
            if (page != null) {
                showStatus(Status.WARNING, getString(R.string.no_record_title),
                        getString(R.string.no_record_create_body, page.replaceFirst("^https://", "")));
                statusLink.setText(getString(R.string.create_record));

                lastAction = () -> startActivity(new Intent(this, NewWorkActivity.class)
                        .setAction(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, page));
                statusLink.setVisibility(View.VISIBLE);
            } else {
                showStatus(Status.WARNING, getString(R.string.no_record_title),getString(R.string.no_record_share_body));
            }
        } else if (recordHash == null) {
            showStatus(Status.WARNING, getString(R.string.choose_artwork_title), getString(R.string.choose_artwork_body));
        } else if (signedHold) {
            showStatus(Status.READY, getString(R.string.next_seal_title), getString(R.string.next_seal_body));
        } else {
            showStatus(Status.READY, getString(R.string.ready_sign_title),
                    getString(R.string.ready_sign_body, recordTitle != null ? recordTitle : editWork.getText().toString().trim()));
        }
        // Idle cards, warnings included, are not results, so tapping the card does nothing on
        // them.
        showingResult = false;
        showMediaRow();
    }

    /** The work's page on the artist's own site, when the stored registration data allows it. */
    private String workPage(String work) {
        SharedPreferences p = prefs();
        String pattern = p.getString("workPagePattern", null);
        // Every "{work}" in the pattern becomes the ID, and a pattern wins over the site.
        if (pattern != null) return pattern.replace("{work}", work);
        String site = p.getString("registeredSite", null);
        return site != null && !site.contains("/") ? "https://" + site + "/products/" + work : null;
    }

    /**
     * A haptic answer for tap results — confirm for signed and checked, reject otherwise. Below
     * API 30 there is no confirm/reject pair, so the long-press feedback is used.
     */
    private void haptic(boolean accepted) {
        int effect = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? (accepted ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.REJECT)
                : HapticFeedbackConstants.LONG_PRESS;
        statusCard.performHapticFeedback(effect);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SourcesStore.load(this);
        SourcesStore.refreshIfStale(this);

        setContentView(R.layout.activity_main);

        modeGroup = findViewById(R.id.modeGroup);
        workLayout = findViewById(R.id.workLayout);
        editWork = findViewById(R.id.editWork);
        statusCard = findViewById(R.id.statusCard);
        statusIcon = findViewById(R.id.statusIcon);
        statusProgress = findViewById(R.id.statusProgress);
        statusTitle = findViewById(R.id.statusTitle);
        statusBody = findViewById(R.id.statusBody);
        keyInfo = findViewById(R.id.keyInfo);
        log = findViewById(R.id.log);
        detailsToggle = findViewById(R.id.detailsToggle);
        statusLink = findViewById(R.id.statusLink);
        copyStatus = findViewById(R.id.copyStatus);

        // Media row: extra media for the work, a photo for the next tag, the work's page.
        mediaAdd = findViewById(R.id.mediaAdd);
        sealPhoto = findViewById(R.id.sealPhoto);
        workOpen = findViewById(R.id.workOpen);
        mediaInfo = findViewById(R.id.mediaInfo);

        // Gallery: up to five photos or videos for this work.
        pickMedia = registerForActivityResult(
                new ActivityResultContracts.PickMultipleVisualMedia(5), this::onMediaPicked);

        // Camera: a photo for the next signed tag, taken into a cache file.
        takePhoto = registerForActivityResult(
                new ActivityResultContracts.TakePicture(), ok -> { if (ok) onSealPhotoTaken(); });

        mediaAdd.setOnClickListener(v -> addMedia());
        sealPhoto.setOnClickListener(v -> takeSealPhoto());
        workOpen.setOnClickListener(v -> {
            String page = workPageUrl();

            if (page != null) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(page)));
        });

        // Folder for copies of the records, chosen by the user.
        pickFolder = registerForActivityResult(new ActivityResultContracts.OpenDocumentTree(), uri -> {
            if (uri == null) return; // cancelled — the setting is unchanged

            try {
                new CopyFolder(this).remember(uri);
            } catch (Exception e) {
                logMessage("folder not saved: " + e.getMessage());
            }
            syncCopies();
        });
        copyStatus.setOnClickListener(v -> chooseFolder());

        statusLink.setOnClickListener(v -> {
            if (lastAction != null) lastAction.run();
            else if (lastLink != null) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(lastLink)));
        });

        SharedPreferences prefs = prefs();

        host = prefs.getString("host", DEFAULT_HOST);
        // Empty or outdated hosts fall back to the default; onPause then stores the default.
        if (host.isEmpty() || host.equals("https://direct.example/") || host.equals("https://purl.org/verify123/v"))
            host = DEFAULT_HOST;

        /* If the app died while a photo waited for a tag, bring it back, and show the work
           it was taken for. */

        restoreSealPhoto();

        editWork.setText(
                nextSealFor != null ? nextSealFor.split("\\|")[0] : "", false);
        showWorks();

        // Checking restores sign mode; the checked listener then asks for an unlock.
        if (prefs.getBoolean("signMode", false)) modeGroup.check(R.id.modeSign);

        // Older builds kept the seed in SharedPreferences — remove it.
        prefs.edit().remove("seed").remove("master").apply();

        ((MaterialToolbar) findViewById(R.id.toolbar)).setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.action_settings) openSettings();
            if (item.getItemId() == R.id.action_new) startActivity(new Intent(this, NewWorkActivity.class));
            return true;
        });

        // Switching to sign mode asks for an unlock; check mode needs none.
        modeGroup.addOnButtonCheckedListener((group, id, on) -> {
            // Entering sign mode releases the hold and asks for an unlock once the window has
            // lapsed.
            if (on && id == R.id.modeSign) {
                signedHold = false;
                if (!signUnlocked()) unlock(false, null);
            }
            // While busy the card keeps showing the spinner.
            if (on && !busy) showReady();
        });
        findViewById(R.id.modeSign).setOnClickListener(v -> {
            // Only taps on the already checked sign button act here.
            if (busy || !signMode()) return;
            // Tapping Sign tag again releases the hold, so the next tag can be signed.
            signedHold = false;
            if (!signUnlocked()) unlock(false, null);
            showReady();
        });

        // Tapping a result returns to the ready state.
        statusCard.setOnClickListener(v -> {
            // Only finished results return to ready, never during a tag job.
            if (busy || !showingResult) return;

            showReady();
        });

        detailsToggle.setOnClickListener(v -> {
            boolean show = log.getVisibility() != View.VISIBLE;
            log.setVisibility(show ? View.VISIBLE : View.GONE);
            detailsToggle.setText(show ? R.string.hide_details : R.string.show_details);
        });

        // Editing the work resets its state; its record loads after a 700 ms typing pause.
        Runnable loadRecord = this::loadRecord;
        // Runs on every change, including setText from code: dropdown picks, normalizing, restore
        // and new works.
        editWork.addTextChangedListener(new SimpleWatcher(() -> {
            signedHold = false; // a different work is a different intent
            recordHash = null;
            declinedPublished = null;

            // A photo waits for the work it was taken for — and only for it.
            if (nextSealFor == null || !nextSealFor.startsWith(editWork.getText().toString().trim() + "|"))
                dropSealPhoto();
            recordTitle = null;
            missingWork = null;
            workLayout.setError(null);
            workLayout.setHelperText(null);
            // Each change restarts the 700 ms wait. An emptied field cancels the pending load and
            // schedules none.
            editWork.removeCallbacks(loadRecord);
            if (!editWork.getText().toString().trim().isEmpty()) editWork.postDelayed(loadRecord, 700);
            if (!busy) showReady();
        }));

        logMessage("Ready.");
    }

    /** Opens the preferences, first copying over values kept under the older, class-named file. */
    private SharedPreferences prefs() {
        // Preferences live in the file "MainActivity". The copy from the class-named file runs
        // once, until the flag is set.
        SharedPreferences now = getSharedPreferences("MainActivity", MODE_PRIVATE);
        if (now.getBoolean("migratedLongName", false)) return now;
        SharedPreferences old = getSharedPreferences(getClass().getName(), MODE_PRIVATE);
        SharedPreferences.Editor e = now.edit();
        for (Map.Entry<String, ?> v : old.getAll().entrySet()) {
            // Values already in the current file are kept over old ones.
            if (now.contains(v.getKey())) continue;
            // Only String, Boolean, Integer, Long and Float values are copied; string sets are
            // not.
            Object o = v.getValue();
            if (o instanceof String s) e.putString(v.getKey(), s);
            else if (o instanceof Boolean b) e.putBoolean(v.getKey(), b);
            else if (o instanceof Integer i) e.putInt(v.getKey(), i);
            else if (o instanceof Long l) e.putLong(v.getKey(), l);
            else if (o instanceof Float fl) e.putFloat(v.getKey(), fl);
        }
        // The flag is set even when the old file was empty, so it is read only once.
        e.putBoolean("migratedLongName", true).apply();
        return now;
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadKeys();
        syncCopies();
        publishPending();

        // A work just created in NewWorkActivity is selected for signing.
        SharedPreferences prefs = prefs();
        // The new work is taken once; removing the key keeps later resumes from selecting it
        // again.
        String created = prefs.getString("newWork", null);
        if (created != null) {
            prefs.edit().remove("newWork").apply();
            modeGroup.check(R.id.modeSign);
            editWork.setText(created, false);
            showWorks();
        }
        // Every resume retries the load while the record hash is missing.
        if (recordHash == null && !editWork.getText().toString().trim().isEmpty()) loadRecord();
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);
        if (nfc == null) {
            showStatus(Status.ERROR, getString(R.string.no_nfc_title), getString(R.string.no_nfc_body));
            return;
        }
        if (!nfc.isEnabled()) {
            showStatus(Status.WARNING, getString(R.string.nfc_off_title), getString(R.string.nfc_off_body));
            return;
        }
        // FLAG_MUTABLE is needed because the system adds the tag extra to this intent. SINGLE_TOP
        // delivers the scan to onNewIntent of this instance instead of starting a new one.
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_MUTABLE);
        // Null filters and tech lists take every tag while the activity is in front.
        nfc.enableForegroundDispatch(this, pi, null, null);
        // The NFC-off warning is left behind once NFC is on again.
        if (!busy && (!showingResult || getString(R.string.nfc_off_title).contentEquals(statusTitle.getText())))
            showReady();
    }

    @Override
    protected void onPause() {
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);
        // Dispatch is only disabled when enabled; onResume enables it only when the adapter exists
        // and is on.
        if (nfc != null && nfc.isEnabled()) nfc.disableForegroundDispatch(this);

        // Written on every pause so the host set in editHost and the last mode survive a restart;
        // onCreate reads both back.
        prefs().edit().putString("host", host).putBoolean("signMode", signMode()).apply(); // persist in-session edits

        super.onPause();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Tag scanned = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // Intents without a tag, and tags arriving during a tag job, are dropped, not queued.
        if (scanned == null || busy) return;

        boolean sign = signMode();

        // A signed tag does not get silently followed by the next tap.
        if (sign && signedHold) {
            logMessage("\n— tag " + TagFormat.hex(scanned.getId()) + " ignored: tap Sign tag to sign the next one");
            showStatus(Status.WARNING, getString(R.string.next_seal_title), getString(R.string.next_seal_body));
            haptic(false);
            return;
        }
        // The write needs an explicit authorisation: an unlock lasting UNLOCK_MS.
        if (sign && !signUnlocked()) {
            logMessage("\n— tag " + TagFormat.hex(scanned.getId()) + " not signed: unlock first");
            showStatus(Status.WARNING, getString(R.string.unlock_sign_title), getString(R.string.unlock_sign_body));
            haptic(false);
            unlock(false, null); // the user taps again once unlocked
            return;
        }
        String work = editWork.getText().toString().trim();
        logMessage("\n— " + (sign ? "sign" : "check") + " tag " + TagFormat.hex(scanned.getId()));
        // busy is set and cleared only on the UI thread. While it is true, onNewIntent drops
        // further tags, and the watcher, mode switches and card taps leave the card alone.
        busy = true;
        showStatus(Status.WORKING, getString(sign ? R.string.working_sign : R.string.working_read), "");

        // One worker thread, so two tag sessions never overlap. Any Throwable, errors included,
        // becomes an error card rather than ending the job silently.
        tagWorker.execute(() -> {
            Outcome o;
            try { o = sign ? writeTag(scanned, work) : checkTag(scanned); }
            catch (Throwable t) {
                Log.e(TAG, "tag", t);
                logMessage("ERROR: " + t);
                o = failure(t, sign);
            }
            Outcome fin = o;
            runOnUiThread(() -> {
                busy = false;
                // Only a signed result sets the hold and restarts the unlock window from now. An
                // error leaves both as they were, so the next tap retries.
                if (sign && fin.status == Status.SIGNED) {
                    signedHold = true;
                    unlockedUntil = System.currentTimeMillis() + UNLOCK_MS;
                }

                showOutcome(fin);
                haptic(fin.status == Status.SIGNED || fin.status == Status.CHECKED); // confirm / reject
                if (sign && fin.status == Status.SIGNED && fin.link != null) afterSigned(fin.link);

                // After a check, publish whatever is pending.
                if (!sign) publishPending();
            });
        });
    }

    @Override
    protected void onStop() {
        // The sign unlock ends when the app leaves the foreground.
        unlockedUntil = 0;
        super.onStop();
    }

    private boolean signUnlocked() {
        return System.currentTimeMillis() < unlockedUntil;
    }

    private void unlock(boolean allowUserVerification, Runnable then) {
        unlock(allowUserVerification, then, null);
    }

    /**
     * Asks for biometrics or the device credential. With {@code allowUserVerification} false a
     * still valid sign unlock is reused; true always asks (used before showing the words).
     *
     * {@code then} runs after the unlock; {@code cancel} runs when the prompt ends with an error.
     *
     * A device without any screen lock cannot verify the user; it is told so, and the unlock is
     * granted after the dialog.
     */
    private void unlock(boolean allowUserVerification, Runnable then, Runnable cancel) {
        // With allowUserVerification false, a valid window skips the prompt and runs then at once.
        if (!allowUserVerification && signUnlocked()) {
            if (then != null) then.run();
            return;
        }
        // Below API 30 the library does not accept strong biometrics combined with the device
        // credential, so the weak class is asked for.
        int authenticators = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL
                : BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
        // Any answer other than success shows this dialog. It cannot be cancelled, and closing it
        // grants the window.
        if (BiometricManager.from(this).canAuthenticate(authenticators) != BiometricManager.BIOMETRIC_SUCCESS) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.no_lock_title)
                    .setMessage(R.string.no_lock_body)
                    .setPositiveButton(R.string.close, (d, w) -> {
                        unlockedUntil = System.currentTimeMillis() + UNLOCK_MS;
                        if (then != null) then.run();
                    })
                    .setCancelable(false)
                    .show();
            return;
        }
        new BiometricPrompt(this, ContextCompat.getMainExecutor(this),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                        // With no then, the card is refreshed so it no longer asks for an unlock.
                        unlockedUntil = System.currentTimeMillis() + UNLOCK_MS;
                        if (then != null) then.run();
                        else if (!busy && !showingResult) showReady();
                    }

                    @Override
                    public void onAuthenticationError(int code, CharSequence msg) {
                        // Every error ends here, including the user cancelling the prompt.
                        if (cancel != null) cancel.run();
                    }
                }).authenticate(new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(allowUserVerification ? R.string.unlock_words_title : R.string.unlock_sign_title))
                .setSubtitle(getString(R.string.unlock_subtitle))
                .setAllowedAuthenticators(authenticators)
                .build());
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a tag job still running.
        tagWorker.shutdownNow();
        super.onDestroy();
    }

    /** Maps tag exceptions to a readable card. */
    private Outcome failure(Throwable t, boolean sign) {
        // String.valueOf turns a null message into "null", so the contains checks below never
        // throw.
        String m = String.valueOf(t.getMessage());
        String what = getString(sign ? R.string.tag_not_signed : R.string.tag_not_read);
        // Cards are chosen by substring of the exception text, first match wins. Changing the
        // messages thrown by the tag code changes which card shows.
        if (t instanceof TagLostException || m.contains("Tag was lost") || m.contains("out of date"))
            return new Outcome(Status.ERROR, getString(R.string.moved_title),
                    getString(R.string.moved_body) + (sign ? getString(R.string.moved_continue) : ""));
        if (m.contains("not from these 12 words"))
            return new Outcome(Status.ERROR, getString(R.string.other_key_title), getString(R.string.other_key_body));
        // Not an NTAG 424: no ISO-DEP, or the SELECT of the NDEF application failed.
        if (m.contains("not an ISO-DEP") || m.contains("ISOSelect"))
            return new Outcome(Status.ERROR, getString(R.string.not_tag_title), getString(R.string.not_tag_body));
        if (m.contains("version 255"))
            return new Outcome(Status.ERROR, what, getString(R.string.max_resign));
        return new Outcome(Status.ERROR, what, m);
    }

    // ===================================================================
    // Keys

    /** Loads the keys from the stored 12 words and shows the key line. Opens setup without a key. */
    private void loadKeys() {
        KeyVault vault = new KeyVault(this);
        // Without stored words, keys stay null and setup opens. When setup returns, onResume runs
        // this again.
        if (!vault.has()) {
            keys = null;
            // First run: no key yet — go create one (or restore it) before anything else.
            startActivity(new Intent(this, SetupActivity.class));
            return;
        }

        try {
            // Keys come from account index 0 of the stored words.
            keys = new Wallet(getResources().openRawResource(R.raw.bip39_english)).keys(vault.load(), 0);
            // Lowercase hex public key; the key line shows its first 8 characters, and the
            // registry lookup compares the whole string.
            String pub = TagFormat.hex(TagFormat.publicKey(keys.signSeed)).toLowerCase();

            // Registration status comes from the stored registered site.
            String registered = prefs().getString("registeredSite", null);
            keyInfo.setText(getString(R.string.key_info, pub.substring(0, 8),
                    registered != null ? getString(R.string.key_confirmed, registered)
                            : getString(R.string.key_unregistered),
                    host.replaceFirst("^https?://", "")));
            // Look the key up in the registry in the background.
            if (registered == null) restoreRegistration(pub);
        } catch (Exception e) {
            keys = null;
            keyInfo.setText(getString(R.string.key_unreadable, e.getMessage()));
        }
    }

    private void openSettings() {
        String registered = prefs().getString("registeredSite", null);
        String folder = folderName();
        String[] items = {
                registered != null ? getString(R.string.menu_registered, registered)
                        : getString(R.string.menu_register),
                folder != null ? getString(R.string.menu_folder_set, folder)
                        : getString(R.string.menu_folder_none),
                getString(R.string.menu_host),
                getString(R.string.menu_words),
                getString(R.string.menu_forget),
                getString(R.string.menu_revoke),
                getString(R.string.menu_privacy)};
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.settings)
                .setItems(items, (dialog, which) -> {
                    if (which == 0) registerArtist();
                    else if (which == 1) chooseFolder();
                    else if (which == 2) editHost();
                    else if (which == 3)
                        confirm(getString(R.string.show_words_q), getString(R.string.show_words_warn),
                                getString(R.string.show), () -> unlock(true, this::showWords));
                    else if (which == 4)
                        confirm(getString(R.string.forget_q), getString(R.string.forget_warn),
                                getString(R.string.forget), this::forgetKeys);
                    else if (which == 5)
                        confirm(getString(R.string.revoke_q), getString(R.string.revoke_warn),
                                getString(R.string.revoke), this::revokeKey);
                    else
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(getString(R.string.privacy_url))));
                })
                .show();
    }

    // --- Artist registration

    /** Dialog for the artist's name and site, with the proof line generated from the loaded key. */
    private void registerArtist() {
        if (keys == null) return;
        SharedPreferences prefs = prefs();
        String line = ArtistRegistration.proofLine(keys);
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(pad, pad / 2, pad, 0);

        TextInputLayout nameLayout = new TextInputLayout(this);
        nameLayout.setHint(R.string.reg_name_hint);
        TextInputEditText name = new TextInputEditText(nameLayout.getContext());
        name.setText(prefs.getString("artistName", ""));
        nameLayout.addView(name);

        TextInputLayout siteLayout = new TextInputLayout(this);
        siteLayout.setHint(R.string.reg_site_hint);
        TextInputEditText site = new TextInputEditText(siteLayout.getContext());
        site.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        site.setText(prefs.getString("artistSite", ""));
        siteLayout.addView(site);

        TextView instruction = new TextView(this);
        instruction.setPadding(0, pad / 2, 0, 0);
        instruction.setTextIsSelectable(true);
        instruction.setText(getString(R.string.reg_how, line));

        MaterialButton copy = new MaterialButton(this, null,
                com.google.android.material.R.attr.borderlessButtonStyle);
        copy.setText(R.string.copy_line);
        copy.setOnClickListener(v -> ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("artfirma key", line)));
        String already = prefs.getString("registeredSite", null);
        if (already != null) {
            TextView done = new TextView(this);
            done.setPadding(0, 0, 0, pad / 2);
            done.setText(getString(R.string.reg_already, already));
            form.addView(done);
        }
        form.addView(nameLayout);
        form.addView(siteLayout);
        form.addView(instruction);
        form.addView(copy);

        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.menu_register).setView(form)
                .setPositiveButton(R.string.check_register, (d, w) -> {
                    String artistName = name.getText().toString().trim();
                    String siteUrl = site.getText().toString().trim();
                    // Name and site are stored before the network call, so they survive a failed
                    // registration.
                    prefs.edit().putString("artistName", artistName).putString("artistSite", siteUrl).apply();
                    Wallet.Keys current = keys;
                    new Thread(() -> {
                        String err = ArtistRegistration.register(current, artistName, siteUrl);
                        runOnUiThread(() -> {
                            if (err == null) {
                                // The stored domain is what loadKeys shows and what workPage
                                // builds pages from.
                                prefs.edit().putString("registeredSite", ArtistRegistration.domain(siteUrl)).apply();
                                loadKeys();
                                showStatus(Status.SIGNED, getString(R.string.registered_title),
                                        getString(R.string.registered_body, artistName, ArtistRegistration.domain(siteUrl)));
                            } else {
                                showStatus(Status.WARNING, getString(R.string.not_registered), err);
                            }
                        });
                    }).start();
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    // --- Copy folder. The user picks the folder; the app never picks one by itself.

    private ActivityResultLauncher<Uri> pickFolder;

    /** Opens the system folder picker at the stored folder (or the shared Documents root). */
    private void chooseFolder() {
        Uri current = new CopyFolder(this).folder();
        // With no folder stored, the picker starts at Documents on primary storage.
        Uri initial = current != null
                ? DocumentsContract.buildDocumentUriUsingTree(current, DocumentsContract.getTreeDocumentId(current))
                : DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Documents");
        pickFolder.launch(initial);
    }

    /** The folder's name, or null when none is stored (or it is gone / no longer writable). */
    private String folderName() {
        Uri uri = new CopyFolder(this).folder();
        if (uri == null) return null;
        try {
            DocumentFile tree = DocumentFile.fromTreeUri(this, uri);
            // An unwritable folder counts as none.
            return tree != null && tree.canWrite() ? tree.getName() : null;
        } catch (RuntimeException e) { return null; } // permission revoked out from under us
    }

    /**
     * Publishes pending work records and sends the media queue in the background, then refreshes
     * the media quota and known works. Only one pass runs at a time.
     */
    private void publishPending() {
        Wallet.Keys current = keys;
        if (current == null) return;
        byte[] key = current.signSeed;
        Publisher publisher = new Publisher(this);
        // Publisher.begin claims the single pass, and done in the finally releases it even on
        // exception. An early return leaves everything queued for the next call.
        if (!Publisher.begin()) return; // a pass is in flight — work stays queued
        String me = TagFormat.hex(TagFormat.publicKey(key)).toLowerCase();
        MediaQueue queue = new MediaQueue(this);
        new Thread(() -> {
            try {
                String[] pending = publisher.pending();
                for (String id : pending) {
                    String err = publisher.publish(id, key);
                    if (err == null) publishErrors.remove(id);
                    else publishErrors.put(id, err);
                    logMessage(err == null ? "published " + id : "publish " + id + " failed: " + err);
                }
                // Something was published: reload the selected work's record.
                if (pending.length > 0) runOnUiThread(() -> {
                    if (!editWork.getText().toString().trim().isEmpty()) loadRecord();
                });
                for (String report : queue.run()) logMessage(report);
                refreshMediaState(me);
                runOnUiThread(() -> { showMediaRow(); showWorks(); }); // newly published works join the choices
            } finally {
                Publisher.done();
            }
        }).start();
    }

    /** Copies records into the chosen folder in the background and shows the result. */
    private void syncCopies() {
        CopyFolder folder = new CopyFolder(this);
        new Thread(() -> {
            CopyFolder.Status status = folder.sync();
            runOnUiThread(() -> {
                copyStatus.setBackground(null); // only an error keeps the warning background
                if (!status.configured) {
                    copyStatus.setText(R.string.copies_choose);
                    copyStatus.setTextColor(themeColor(com.google.android.material.R.attr.colorPrimary));
                } else if (status.ok) {
                    copyStatus.setText(getString(R.string.copies_ok,
                            getResources().getQuantityString(R.plurals.works_count, status.works, status.works))
                            + (status.copied > 0 ? getString(R.string.copies_added, status.copied) : ""));
                    copyStatus.setTextColor(themeColor(com.google.android.material.R.attr.colorOnSurfaceVariant));
                } else {
                    copyStatus.setText(getString(R.string.copies_error, status.error));
                    copyStatus.setTextColor(ContextCompat.getColor(this, R.color.on_warning_container));
                    copyStatus.setBackgroundColor(ContextCompat.getColor(this, R.color.warning_container));
                }
                if (status.copied > 0) logMessage("copied " + status.copied + " files to the folder");
            });
        }).start();
    }

    private void editHost() {
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        input.setText(host);
        int pad = (int) (20 * getResources().getDisplayMetrics().density);

        FrameLayout container = new FrameLayout(this);
        container.setPadding(pad, pad / 2, pad, 0);
        container.addView(input);
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.menu_host)
                .setMessage(R.string.host_msg)
                .setView(container)
                .setPositiveButton(R.string.save, (d, w) -> {
                    String s = input.getText().toString().trim();
                    // Text without an http or https scheme is ignored, but the key line still
                    // refreshes.
                    if (s.startsWith("http://") || s.startsWith("https://")) host = s;
                    loadKeys();
                })
                .setNeutralButton(R.string.default_host, (d, w) -> { host = DEFAULT_HOST; loadKeys(); })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void showWords() {
        try {
            List<String> words = new Wallet(getResources().openRawResource(R.raw.bip39_english)).toWords(new KeyVault(this).load());
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < words.size(); i++) text.append(i + 1).append(". ").append(words.get(i)).append('\n');
            // The secure flag holds only while the words are shown.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); // no screenshot, no recents thumbnail
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.your_words)
                    .setMessage(text.toString())
                    .setPositiveButton(R.string.close, null)
                    .setOnDismissListener(d -> getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE))
                    .show();
        } catch (Exception e) {
            logMessage("cannot show words: " + e.getMessage());
        }
    }

    private void forgetKeys() {
        try { new KeyVault(this).forget(); } catch (Exception e) { logMessage("forget failed: " + e.getMessage()); }
        // The registration was the forgotten key's; the next key looks its own up in keys.json.
        prefs().edit().remove("registeredSite").apply();
        loadKeys();
    }

    /** Looks this key up in the registry's key list and restores its registration from there. */
    private void restoreRegistration(String me) {
        new Thread(() -> {
            try {
                Http.Reply r = Http.get("https://registry.example/keys.json", 5000);
                // Any failure leaves the registration unset without a message; the next loadKeys
                // asks again.
                if (r.code != 200) return;
                JSONArray keys = new JSONArray(r.text());
                for (int i = 0; i < keys.length(); i++) {
                    JSONObject k = keys.getJSONObject(i);
                    if (me.equals(k.optString("pub"))) {
                        prefs().edit().putString("registeredSite", k.optString("site"))
                                .putString("artistName", k.optString("label"))
                                .putString("artistSite", k.optString("site")).apply();
                        runOnUiThread(this::loadKeys);
                        return;
                    }
                }
            } catch (Exception ignored) { }
        }).start();
    }

    private void revokeKey() {
        Wallet.Keys current = keys;
        if (current == null) return;
        new Thread(() -> {
            String err = ArtistRegistration.revoke(current);
            runOnUiThread(() -> {
                if (err == null) {
                    prefs().edit().remove("registeredSite").apply();
                    loadKeys();
                    showStatus(Status.WARNING, getString(R.string.revoked_title), getString(R.string.revoked_body));
                } else
                    showStatus(Status.WARNING, getString(R.string.not_revoked), err);
            });
        }).start();
    }

    private void confirm(String title, String body, String okText, Runnable ok) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(title).setMessage(body)
                .setPositiveButton(okText, (d, w) -> ok.run())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // -------------------------------------------------------------------
    // Works

    private static final String DEFAULT_HOST = "https://purl.org/artfirma/v";
    /** Public site for work pages. */
    private static final String SITE = "https://site.example/";
    /** Fallback host for work records. */
    private static final String DIRECT_REGISTRY = "https://direct.example";

    /** Lists the works this phone knows for this key: local records plus the server index. */
    private void showWorks() {
        // The TreeSet sorts the works and removes duplicates between local and registry IDs.
        TreeSet<String> works = new TreeSet<>(
                Arrays.asList(new LocalRecords(this).works()));
        works.addAll(prefs().getStringSet("registry-works", new HashSet<>()));
        editWork.setSimpleItems(works.toArray(new String[0]));
    }

    /**
     * Fetches the media quota and the registry's work index for this key and stores both in the
     * preferences. Runs off the UI thread; errors are only logged.
     */
    private void refreshMediaState(String me) {
        try {
            Http.Reply quota = Http.get("https://registry.example/media/" + me + "/quota.json", 5000);
            if (quota.code == 200) prefs().edit().putString("media-quota", quota.text()).apply();

            Http.Reply index = Http.get("https://registry.example/r/" + me + "/index.json", 5000);
            if (index.code == 200) {
                JSONArray records = new JSONObject(index.text()).getJSONArray("records");
                Set<String> ids = new HashSet<>();
                for (int i = 0; i < records.length(); i++) ids.add(records.getJSONObject(i).getString("id"));
                // The stored set is replaced entirely by the registry's current index.
                prefs().edit().putStringSet("registry-works", ids).apply();
            }
        } catch (Exception e) {
            logMessage("media quota: " + e.getMessage());
        }
    }

    /** @return the cached quota object, or null before the first successful refresh. */
    private JSONObject quota() {
        try {
            String s = prefs().getString("media-quota", null);
            return s == null ? null : new JSONObject(s);
        } catch (Exception e) { return null; }
    }

    /** Whether a gated media feature is enabled (unknown quota ⇒ assume on). */
    private boolean mediaEnabled(String flag) {
        JSONObject q = quota();
        // An unknown quota counts as enabled; the server decides later.
        return q == null || q.optBoolean(flag);
    }

    /** Bytes → megabytes (units of 1048576 bytes), rounded down to two decimals below 10, one above. */
    static String mb(long bytes) {
        // Negative values count as 0, for example when used exceeds the allowance. Examples:
        // 1,048,575 bytes gives "0.99" and 11,010,048 bytes gives "10.5".
        double v = Math.max(0, bytes) / 1048576.0;
        // Rounding goes down, so the space shown is never more than the bytes left.
        int decimals = v < 10 ? 2 : 1;

        double pow = Math.pow(10, decimals);
        // Locale.ROOT keeps the decimal separator a dot in every locale.
        return String.format(Locale.ROOT, "%." + decimals + "f", Math.floor(v * pow) / pow);
    }

    /** Shows the media buttons in sign mode, the work page button in check mode, and the allowance and queue state. */
    private void showMediaRow() {
        if (mediaInfo == null) return; // views not bound yet
        boolean sign = signMode();

        mediaAdd.setVisibility(sign ? View.VISIBLE : View.GONE);
        sealPhoto.setVisibility(sign ? View.VISIBLE : View.GONE);
        mediaInfo.setVisibility(sign ? View.VISIBLE : View.GONE);
        workOpen.setVisibility(sign ? View.GONE : View.VISIBLE);
        workOpen.setEnabled(workPageUrl() != null);
        sealPhoto.setText(nextSealPhoto != null ? R.string.seal_photo_ready : R.string.seal_photo);

        JSONObject q = quota();
        MediaQueue queue = new MediaQueue(this);
        List<String> parts = new ArrayList<>();

        // With no quota known, no space figure is shown. With a known quota that enables neither
        // feature, the row says media are on request.
        if (q == null || q.optBoolean("extra_media") || q.optBoolean("seal_photo")) {
            if (q != null) parts.add(getString(R.string.media_space, mb(q.optLong("allowance") - q.optLong("used"))));
        } else {
            parts.add(getString(R.string.media_on_request));
        }
        if (queue.pending() > 0) parts.add(getString(R.string.media_waiting, queue.pending()));

        String lastError = queue.lastError();
        mediaInfo.setText(String.join(" · ", parts)
                + (lastError != null ? "\n" + getString(R.string.media_failed, lastError) : ""));
    }

    /** The work's public page; null without keys or record, or while the local record is unpublished. */
    private String workPageUrl() {
        String work = editWork.getText().toString().trim();

        // NO_RECORD counts as no record here, as in addMedia and takeSealPhoto.
        if (keys == null || recordHash == null || TagFormat.NO_RECORD.equals(recordHash) || !work.matches("[A-Za-z0-9-]{1,64}")) return null;
        // A work without a local record came from the network and has a page. A local one has a
        // page only once published.
        if (new LocalRecords(this).record(work) == null || new Publisher(this).isPublished(work))
            return SITE + "?k=" + TagFormat.hex(TagFormat.publicKey(keys.signSeed)).toLowerCase()
                    + "&w=" + Uri.encode(work);
        return null;
    }

    /** Media are enabled on request: offers to write an e-mail. */
    private void mediaOnRequest() {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.media_on_request)
                .setMessage(R.string.media_on_request_body)
                .setPositiveButton(R.string.media_write, (d, w) -> startActivity(
                        new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:contact@site.example"))))
                .setNegativeButton(R.string.close, null)
                .show();
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }

    /** Where camera and picker write: a folder in the cache. */
    private File mediaDir() {
        File dir = new File(getCacheDir(), "media");
        dir.mkdirs();
        return dir;
    }

    /** Deletes the staged seal photo and forgets it everywhere. */
    private void dropSealPhoto() {
        if (nextSealPhoto != null) nextSealPhoto.file.delete();
        nextSealPhoto = null;
        nextSealFor = null;
        prefs().edit().remove("sealPhoto").apply();
        // sealPhoto is null until the views are bound, so the row is refreshed only after that.
        if (sealPhoto != null) showMediaRow();
    }

    /** Opens the photo/video picker for the selected work, once its record is loaded. */
    private void addMedia() {
        if (keys == null) return;
        // A stored media error clears when the user starts a new media operation.
        prefs().edit().remove("media-error").apply();
        String work = editWork.getText().toString().trim();

        if (recordHash == null || TagFormat.NO_RECORD.equals(recordHash)) {
            toast(getString(R.string.media_no_record));
            return;
        }
        Publisher p = new Publisher(this);
        if (p.conflict(work) != null) {
            offerPublished(work, false);
            return;
        }
        if (!mediaEnabled("extra_media")) { mediaOnRequest(); return; }

        pickMedia.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE)
                .build());
    }

    /** Prepares the picked files one by one and queues them as one leaf. */
    private void onMediaPicked(List<Uri> uris) {
        // A cancelled picker gives an empty list. A null recordHash means the work changed since
        // the pick.
        if (uris == null || uris.isEmpty() || recordHash == null) return;
        String work = editWork.getText().toString().trim();
        // Work and record are fixed at pick time, and the leaf is bound to them even if the field
        // changes while files are prepared.
        String record = recordHash;
        mediaInfo.setText(R.string.media_preparing);
        // Re-enabled when the batch finishes, in prepareNext.
        mediaAdd.setEnabled(false);
        prepareNext(uris, 0, new ArrayList<>(), work, record);

    }

    /**
     * Files are prepared one at a time; each step starts the next from its callback. So ready is
     * only added to by one step at a time.
     */
    private void prepareNext(List<Uri> uris, int from,
                             List<MediaPick.Picked> ready, String work, String record) {
        if (from == uris.size()) {
            mediaAdd.setEnabled(true);
            queueWorkLeaf(ready, work, record);
            return;
        }
        Uri uri = uris.get(from);
        String mime = getContentResolver().getType(uri);
        // nanoTime names keep the files of one batch apart.
        File out = new File(mediaDir(), "pick-" + System.nanoTime() + (mime != null && mime.startsWith("video/") ? ".mp4" : ".jpg"));

        if (mime != null && mime.startsWith("video/")) {
            MediaPick.video(this, uri, out, (picked, err) -> {
                // A file that cannot be prepared is skipped with a toast, and the batch continues.
                if (picked != null) ready.add(picked);
                else toast("too long".equals(err) ? getString(R.string.media_too_long) : getString(R.string.media_unreadable, err));
                prepareNext(uris, from + 1, ready, work, record);
            });
        } else {
            new Thread(() -> {
                String err = null;
                try { ready.add(MediaPick.photo(this, uri, out)); } catch (Exception e) { err = e.getMessage(); }
                String fErr = err;
                runOnUiThread(() -> {
                    if (fErr != null) toast(getString(R.string.media_unreadable, fErr));
                    prepareNext(uris, from + 1, ready, work, record);
                });
            }).start();
        }
    }

    /** One leaf for the whole batch, bound to the record current when the user chose the files. */
    private void queueWorkLeaf(List<MediaPick.Picked> picked, String work, String record) {
        if (picked.isEmpty()) { showMediaRow(); return; }

        // A batch larger than the remaining allowance is refused before it is queued.
        long size = 0;
        for (MediaPick.Picked p : picked) size += p.entry.bytes;
        JSONObject q = quota();
        // With no quota known the check is skipped. Example: allowance 100 MB, used 95 MB, so an 8
        // MB batch is refused.
        if (q != null && size > q.optLong("allowance") - q.optLong("used")) {
            toast(getString(R.string.media_no_space, mb(size),
                    mb(q.optLong("allowance") - q.optLong("used"))));
            for (MediaPick.Picked p : picked) p.file.delete();
            showMediaRow();
            return;
        }
        showMediaRow();
        // Queuing needs an unlock, and a still valid window is reused. An error or cancelled
        // prompt deletes the prepared files.
        unlock(false, () -> queueLeaf(MediaLeaves.WORK, work, record, null, picked,
                getString(R.string.media_queued)), () -> {
            for (MediaPick.Picked p : picked) p.file.delete();
        });
    }

    private void queueLeaf(String purpose, String work, String record, String artwork,
                           List<MediaPick.Picked> picked, String doneMessage) {
        Wallet.Keys current = keys;
        if (current == null) return;
        byte[] seed = current.signSeed;
        String me = TagFormat.hex(TagFormat.publicKey(seed)).toLowerCase();

        new Thread(() -> {
            String err = null;
            try {
                // Each file once, even when picked twice.
                List<MediaLeaves.Entry> entries = new ArrayList<>();
                // LinkedHashMap keeps pick order. It is keyed by the entry's file name, so a file
                // picked twice enters once.
                Map<String, File> files = new LinkedHashMap<>();
                for (MediaPick.Picked p : picked) {
                    if (files.containsKey(p.entry.file())) continue;
                    entries.add(p.entry);
                    files.put(p.entry.file(), p.file);
                }

                // The leaf timestamp is taken now, not at pick time.
                byte[] leaf = MediaLeaves.leaf(purpose, me, work, record,
                        System.currentTimeMillis(), artwork, entries);
                new MediaQueue(this).addLeaf(leaf, MediaLeaves.sigLine(seed, purpose, leaf), files);
                logMessage(purpose + " for " + work + (artwork != null ? " / " + artwork : "")
                        + ": " + entries.size() + " file(s) queued");
            } catch (Exception e) {
                err = e.getMessage();
            } finally {
                // Prepared files are deleted whether the queue accepted the leaf or not.
                for (MediaPick.Picked p : picked) p.file.delete();
            }
            String fErr = err;
            runOnUiThread(() -> {
                toast(fErr != null ? getString(R.string.media_unreadable, fErr) : doneMessage);
                showMediaRow();
                // Sends the new leaf right away when no publish pass is running.
                publishPending();
            });
        }).start();
    }

    /** Takes a photo for the next signed tag, bound to the selected work and its record. */
    private void takeSealPhoto() {
        if (keys == null) return;
        prefs().edit().remove("media-error").apply(); // a stored media error clears on the next operation

        if (!mediaEnabled("seal_photo")) { mediaOnRequest(); return; }
        String work = editWork.getText().toString().trim();

        if (recordHash == null || TagFormat.NO_RECORD.equals(recordHash)) {
            toast(getString(R.string.media_no_record));
            return;
        }
        if (new Publisher(this).conflict(work) != null) {
            offerPublished(work, false);
            return;
        }
        // One fixed raw file, so a new capture overwrites the previous one.
        File out = new File(mediaDir(), "seal-raw.jpg");

        // The target is stored before the camera starts because the activity may be recreated
        // while the camera runs; onSealPhotoTaken reads it back.
        prefs().edit().putString("sealPhotoFor", work + "|" + recordHash).apply();

        // The authority must match the file provider declared for this app.
        try { takePhoto.launch(FileProvider.getUriForFile(this, getPackageName() + ".files", out)); }
        catch (ActivityNotFoundException e) { toast(getString(R.string.media_unreadable, e.getMessage())); }
    }

    /** The taken photo: compress into a picked file and stage it for the next tag. */
    private void onSealPhotoTaken() {
        File raw = new File(mediaDir(), "seal-raw.jpg");
        new Thread(() -> {
            try {
                File out = new File(mediaDir(), "seal-" + System.nanoTime() + ".jpg");
                MediaPick.Picked picked = MediaPick.photo(this, Uri.fromFile(raw), out);

                runOnUiThread(() -> {
                    String promised = prefs().getString("sealPhotoFor", null);
                    // The target must start with the current work plus "|", so "A1" does not match
                    // "A12|…".
                    if (promised == null || !promised.startsWith(editWork.getText().toString().trim() + "|")) {
                        picked.file.delete();
                        toast(getString(R.string.seal_photo_dropped)); // the work changed while the camera ran
                        return;
                    }
                    // This nulls both fields and the stored entry, so it must run before the new
                    // photo is assigned.
                    dropSealPhoto(); // one photo waits at a time
                    nextSealPhoto = picked;
                    nextSealFor = promised;
                    saveSealPhoto();
                    showMediaRow();
                    toast(getString(R.string.seal_photo_taken));
                });
            } catch (Exception e) {
                runOnUiThread(() -> toast(getString(R.string.media_unreadable, e.getMessage())));
            } finally {
                // The raw capture is deleted in every case.
                raw.delete();
            }
        }).start();
    }

    private void saveSealPhoto() {
        MediaLeaves.Entry entry = nextSealPhoto.entry;
        try {
            // restoreSealPhoto reads back exactly these keys.
            prefs().edit().putString("sealPhoto", new JSONObject()
                    .put("path", nextSealPhoto.file.getPath())
                    .put("for", nextSealFor)
                    .put("sha256", entry.sha256).put("ext", entry.ext).put("bytes", entry.bytes)
                    .put("width", entry.width).put("height", entry.height)
                    .toString()).apply(); // public record fields only — no keys
        } catch (JSONException ignored) { }
    }

    private void restoreSealPhoto() {
        try {
            // A missing, unparsable or stale entry lands in the catch and is removed.
            JSONObject json = new JSONObject(prefs().getString("sealPhoto", ""));
            File file = new File(json.getString("path"));
            if (!file.exists()) throw new IOException("gone");
            // Width and height are optional and come back as null when they were not stored.
            nextSealPhoto = new MediaPick.Picked(file, new MediaLeaves.Entry(
                    json.getString("sha256"), json.getString("ext"), json.getLong("bytes"),
                    json.has("width") ? json.getInt("width") : null,
                    json.has("height") ? json.getInt("height") : null, null));
            nextSealFor = json.getString("for");
        } catch (Exception lost) {
            prefs().edit().remove("sealPhoto").apply();
        }
    }

    /** After signing: queues the seal, and attaches the waiting photo when it was taken for this work and record. */
    private void afterSigned(String seal) {
        Wallet.Keys current = keys;
        if (current == null) return;
        Uri u = Uri.parse(seal);
        String uid = u.getQueryParameter("u");
        String fragment = u.getFragment();

        // Both the "u" value and the fragment are needed. Without them nothing is queued and a
        // staged photo stays for the next tag.
        if (uid == null || fragment == null) return; // nothing to queue

        String me = TagFormat.hex(TagFormat.publicKey(current.signSeed)).toLowerCase();
        // The seal is queued whether or not a photo follows it.
        new MediaQueue(this).addSeal(me, uid, fragment);

        String[] parts = fragment.split("\\.");
        MediaPick.Picked photo = nextSealPhoto;

        // The fragment has four dot-separated fields: the second is the work ID and the third is
        // the record hash. The photo is attached only when "work|recordHash" built from them
        // equals what the photo was taken for. Any other shape, work or record leaves the photo
        // staged and only publishes.
        if (photo == null || parts.length != 4 || !(parts[1] + "|" + parts[2]).equals(nextSealFor)) {
            publishPending();
            return;
        }
        // The photo is detached before queueLeaf starts its thread, so another signing cannot
        // attach the same file again.
        nextSealPhoto = null;
        nextSealFor = null;
        prefs().edit().remove("sealPhoto").apply();
        queueLeaf(MediaLeaves.SEAL, parts[1], parts[2], uid.toUpperCase(),
                Collections.singletonList(photo), getString(R.string.seal_photo_attached));
    }

    // -------------------------------------------------------------------
    // Write

    private Outcome writeTag(Tag tag, String work) throws Exception {
        byte[] uid = tag.getId();
        // The UID goes into both the fragment and the URL, so only 7-byte UIDs are accepted. Any
        // other length is refused before any key or record check and before connecting.
        if (uid.length != 7) throw new IllegalStateException("UID is not 7 bytes (random UID enabled?)");
        String uidHex = TagFormat.hex(uid);

        if (keys == null) {
            return new Outcome(Status.ERROR, getString(R.string.tag_not_signed), getString(R.string.no_key_body));
        }
        // Without the work's record no URL is built.
        if (recordHash == null) {
            return new Outcome(Status.ERROR, getString(R.string.tag_not_signed),
                    getString(R.string.record_not_loaded, work));
        }

        // On a known registry conflict, say so before touching the tag.
        String conflict = new Publisher(this).conflict(work);

        // A known conflict refuses before the tag is connected; the offer is shown on the UI
        // thread.
        if (conflict != null) {
            runOnUiThread(() -> offerPublished(work, false));
            return new Outcome(Status.ERROR, getString(R.string.tag_not_signed),
                    getString(R.string.registry_refused, conflict));
        }

        String fragment = TagFormat.fragment(keys.signSeed, uidHex, work, recordHash);
        TagFormat.NdefFile ndef = TagFormat.ndefFile(host, fragment);

        // Try-with-resources closes the IsoDep on every return and exception.
        try (IsoDep iso = connect(tag)) {
            Ntag424 chip = new Ntag424(iso::transceive);
            chip.selectNdefApplication();

            // The originality result is only logged here; it does not stop the write.
            logOriginality(chip, uid);

            // Only tags issued by ArtFirma are signed: the issue file on the chip first,
            // the online list when the chip's file does not confirm it.
            Boolean issued = issuedByArtFirma(chip, uidHex);
            // Only a chip answer of false falls through to the online list. A null from the chip
            // (no pinned issuer) is not looked up online and ends in the refusal below.
            if (Boolean.FALSE.equals(issued)) issued = issuedOnline(uidHex);
            if (issued != null) logMessage("issuance: "+ (issued ? "issued by ArtFirma" : "not issued by ArtFirma"));
            // Signing needs a definite true, so an unreachable list (null) refuses just as "not
            // issued" does. Up to here no key or file on the tag has been changed.
            if (!Boolean.TRUE.equals(issued))
                return new Outcome(Status.ERROR, getString(R.string.tag_not_signed), getString(R.string.not_issued_body));

            // Rekeys the tag according to the key versions read from the chip.
            TagKeys.Result provisioned = new TagKeys(keys).rekey(TagKeys.of(chip), uid);
            logMessage("key versions 0-4: " + Arrays.toString(provisioned.before));
            logMessage(provisioned.was.label + " → split keys v" + provisioned.target + " (slot 1 = chip-code key, others = admin)");

            // Open the file for the write, then turn SUN mirroring on with writing locked to key 0.
            chip.changeFileSettings(NDEF_FILE,
                    Ntag424.fileSettings(ACCESS_FREE, ACCESS_FREE, ACCESS_KEY0, ACCESS_KEY0));
            // The NDEF bytes go in plain mode while the first settings are in force. If this
            // throws, the tag keeps those settings, with no mirroring.
            chip.writeDataPlain(NDEF_FILE, 0, ndef.bytes);
            logMessage("NDEF written: " + ndef.url.length() + " chars");

            // The mirror offsets come from the same NdefFile that was just written, so they point
            // into exactly those bytes.
            chip.changeFileSettings(NDEF_FILE, Ntag424.sunFileSettings(
                    ACCESS_FREE, ACCESS_KEY0, ACCESS_KEY0, ACCESS_KEY0,
                    1, ndef.uidOffset, ndef.ctrOffset, ndef.macInputOffset, ndef.macOffset));
            logMessage("SUN mirror on, file locked (write = key0)");

            // Read back and verify what was written.
            String written = TagFormat.parseNdefUrl(chip.readNdefFile());
            // The read-back happens after mirroring is on, so it carries the chip's live mirrored
            // values rather than the written template.
            logMessage("read back " + written);
            Uri back = written == null ? null : Uri.parse(written);
            // Success needs the read URL's "u" to equal this UID and its fragment to verify
            // against this phone's public key. Anything else gives the check-failed card.
            boolean ok = back != null
                    && uidHex.equalsIgnoreCase(back.getQueryParameter("u"))
                    && back.getFragment() != null
                    && TagFormat.verifyFragment(TagFormat.publicKey(keys.signSeed), uidHex, back.getFragment());

            if (ok) {
                // Report the seal to the verification service (best-effort).
                String me = TagFormat.hex(TagFormat.publicKey(keys.signSeed)).toLowerCase();
                // The first-seen report goes out only for a verified write.
                recordFirstSeen(back, me);
            }
            // The outcome card names the work and whether the tag was new or re-signed.
            String titled = recordTitle != null ? recordTitle : work;
            String how = getString(provisioned.was == TagKeys.Scheme.FACTORY
                    ? R.string.new_tag : R.string.resigned);
            String done = getString(R.string.signed_body, titled, how, provisioned.target);
            // The issuance answer, when there was one. null = no answer.
            String side = issued == null ? null
                    : getString(issued ? R.string.issued_yes : R.string.issued_no);
            if (side != null) done += "\n" + side;
            // Both outcomes carry the URL read back, so the link button can open it.
            return ok
                    ? new Outcome(Status.SIGNED, getString(R.string.tag_signed), done, written)
                    : new Outcome(Status.ERROR, getString(R.string.check_failed_title),
                    getString(R.string.check_failed_body), written);
        }
    }

    /** Reports a freshly signed tag to the verification service; fire-and-forget, best-effort. */
    private static void recordFirstSeen(Uri seal, String me) {
        // me is already lowercase hex; only the three values taken from the tag URL are encoded.
        final String q = "u=" + Uri.encode(seal.getQueryParameter("u"))
                + "&c=" + Uri.encode(seal.getQueryParameter("c"))
                + "&m=" + Uri.encode(seal.getQueryParameter("m"))
                + "&k=" + me;
        new Thread(() -> {
            try {
                Http.get("https://registry.example/check?" + q, 5000);
            } catch (Exception ignored) { }
        }).start();
    }

    /** Connects to an ISO-DEP tag; every NTAG 424 step happens in this one RF session. */
    private static IsoDep connect(Tag tag) throws IOException {
        // IsoDep.get returns null for tags without ISO-DEP; failure() maps this message to the
        // not-a-tag card.
        IsoDep iso = IsoDep.get(tag);
        if (iso == null) throw new IllegalStateException("not an ISO-DEP tag — not an NTAG 424 DNA");
        iso.connect();
        // Each transceive may take up to 2000 ms before it fails.
        iso.setTimeout(2000);
        return iso;
    }

    /** Key versions read with GetKeyVersion from key 0 to key 4. */
    private int[] keyVersions(Ntag424 chip) throws IOException {
        int[] v = new int[5];
        for (int k = 0; k < v.length; k++) v[k] = chip.getKeyVersion(k);
        logMessage("key versions 0-4: " + Arrays.toString(v));
        return v;
    }

    // -------------------------------------------------------------------
    // Check

    private Outcome checkTag(Tag tag) throws IOException {
        Ndef ndef = Ndef.get(tag);
        // The cached message is the one read when the tag was discovered, so no I/O happens here.
        // It is null when the tag has no NDEF content.
        NdefMessage msg = ndef == null ? null : ndef.getCachedNdefMessage();
        Uri uri = null;

        // The first URI record on the tag, if any.
        if (msg != null)
            for (NdefRecord r : msg.getRecords()) {
                // toUri returns null for records that are not URIs, so the loop keeps the first
                // one that is.
                uri = r.toUri();
                if (uri != null) break;
            }

        byte[] uid = tag.getId();
        String uidHex = TagFormat.hex(uid);

        List<String> lines = new ArrayList<>();
        Status result = Status.CHECKED;
        String title = getString(R.string.tag_checked);
        if (uri != null)
            logMessage(uri.toString());

        if (uri == null) {
            result = Status.WARNING;
            title = getString(R.string.empty_tag);
            lines.add(getString(R.string.empty_tag_body));
        } else if (uri.getQueryParameter("uid") != null) {
            // A link with a "uid" parameter instead of "u" gets its own warning and is not
            // verified further.
            result = Status.WARNING;
            title = getString(R.string.tag_2022);
            lines.add(getString(R.string.tag_2022_body));
        } else {
            String frag = uri.getFragment();
            // A "u" that differs from the chip's UID means the link was not written for this chip.
            boolean uidOk = uidHex.equalsIgnoreCase(uri.getQueryParameter("u"));
            // Verify the fragment against this phone's key.
            boolean keyOk = frag != null && keys != null
                    && TagFormat.verifyFragment(TagFormat.publicKey(keys.signSeed), uidHex, frag);
            // k is the second dot-separated fragment field, the same position afterSigned reads as
            // the work ID. It is "?" when the fragment has no second field.
            String k = frag != null && frag.split("\\.").length > 1 ? frag.split("\\.")[1] : "?";
            if (!uidOk) {
                result = Status.ERROR;
                title = getString(R.string.copied_link);
                lines.add(getString(R.string.copied_link_body));
            } else if (keyOk) {
                // A verified seal is queued for publishing, as after a write.
                lines.add(getString(R.string.signed_mine, k));
                // Queue the seal for publishing.
                new MediaQueue(this).addSeal(TagFormat.hex(TagFormat.publicKey(keys.signSeed)).toLowerCase(), uidHex, frag);
            }
            else {
                // The tag was sealed with another key.
                result = Status.WARNING;
                title = getString(R.string.other_key);
                lines.add(getString(R.string.other_key_line, k));
            }

            // The read counter from the SUN mirror.
            String c = uri.getQueryParameter("c");
            // Only exactly six hex digits are shown; for example "00001A" reads as 26.
            if (c != null && c.matches("[0-9A-Fa-f]{6}"))
                lines.add(getString(R.string.read_counter, Integer.parseInt(c, 16)));
        }

        // Chip checks: originality, issuance, file settings, key 0.
        Boolean issued = null;
        // Position where the issuance line is inserted later, right after the originality line.
        // The online answer only arrives after the RF session has closed.
        int issuedLine = 0;
        // Chip checks run even when the link check failed. An exception here turns the whole
        // result into an error card.
        try (IsoDep iso = connect(tag)) {
            Ntag424 chip = new Ntag424(iso::transceive);
            chip.selectNdefApplication();
            lines.add(getString(logOriginality(chip, uid) ? R.string.genuine : R.string.not_genuine));

            issued = issuedByArtFirma(chip, uidHex);
            issuedLine = lines.size();

            // File settings are only logged.
            byte[] fs = chip.getFileSettings(NDEF_FILE);
            logMessage("file 2 settings: " + TagFormat.hex(fs));

            // Key 0 version 0 is factory; otherwise try to authenticate with this phone's keys.
            int v0 = keyVersions(chip)[0];
            // Version 0 of key 0 is taken as factory state. Without keys on this phone, a non-zero
            // version adds no line.
            if (v0 == 0x00) {
                lines.add(getString(R.string.factory));
            } else if (keys != null) {
                try {
                    TagKeys.Scheme scheme = new TagKeys(keys).authenticateKey0(
                            TagKeys.of(chip), uid, v0);
                    lines.add(getString(R.string.can_resign, v0,
                            scheme == TagKeys.Scheme.LEGACY ? getString(R.string.old_scheme) : ""));
                } catch (IllegalStateException e) {
                    // The keys on this phone do not open key 0.
                    lines.add(getString(R.string.keys_other, v0));
                }
            }
        }
        // Ask the online list when the chip's file did not confirm issuance.
        if (Boolean.FALSE.equals(issued)) issued = issuedOnline(uidHex);
        if (issued != null) {
            logMessage("issuance: " + (issued ? "issued by ArtFirma" : "not issued by ArtFirma"));
            // Inserting at issuedLine keeps the line order the same whether the answer came from
            // the chip or from the list.
            lines.add(issuedLine, getString(issued ? R.string.issued_yes : R.string.issued_no));
        }

        String body = String.join("\n", lines);
        String link = uri == null ? null : uri.toString();
        return new Outcome(result, title, body, link);
    }

    /**
     * Issuance evidence from the chip: reads file 3, verifies it for this UID and compares the
     * issuer with the pinned ones. Selects the NDEF application again afterwards.
     *
     * @return true  — the file is valid and names a pinned issuer
     *         false — no valid file, or an unknown issuer
     *         null  — no issuer is pinned
     */
    private Boolean issuedByArtFirma(Ntag424 chip, String tagUid) throws IOException {
        // A comma-separated list of pinned issuers in hex, compared case-insensitively, with
        // spaces around commas allowed. An empty list makes issuance unknown (null).
        final String pins = "f00e9cd4a57fda0a9e76bcefaf96c512ef3381a446f0bb202dbb127b0a0a189c".trim();
        if (pins.isEmpty()) return null;

        byte[] file = null;
        // Reads up to 100 bytes from offset 0 of file 3. A chip error leaves file null.
        try { file = chip.readData(3, 0, 100); }
        catch (Ntag424.Ntag424Exception ignored) { }
        // Re-selected because callers go on issuing commands to the NDEF application after this
        // returns.
        chip.selectNdefApplication();

        byte[] issuer = TagFormat.verifyIssueFile(file, tagUid);
        // A file that does not verify for this UID counts as not issued, not as unknown.
        if (issuer == null) return false;

        for (String pin : pins.split("\\s*,\\s*"))
            if (pin.equalsIgnoreCase(TagFormat.hex(issuer))) return true;
        return false;
    }

    /**
     * Looks the tag up in the online issuance list: true when a pinned issuer is listed for it,
     * false when it is not listed or by another issuer, null when there is no usable answer.
     */
    private Boolean issuedOnline(String tagUid) {
        // The same pinned list as in issuedByArtFirma; both must list the same issuers.
        final String pins = "f00e9cd4a57fda0a9e76bcefaf96c512ef3381a446f0bb202dbb127b0a0a189c";
        try {
            Http.Reply r = Http.get("https://registry.example/issued/" + tagUid, 4000);
            // 404 is a firm "not listed". Other codes, network errors and a reply for a different
            // UID give null.
            if (r.code == 404) return false; // not listed
            if (r.code != 200) return null;
            JSONObject rec = new JSONObject(r.text());
            // The reply must name this UID, case-insensitively, or it is not used.
            if (!tagUid.equalsIgnoreCase(rec.optString("uid"))) return null;
            for (String pin : pins.split("\\s*,\\s*"))
                if (pin.equalsIgnoreCase(rec.optString("issuer"))) return true;
            return false;
        } catch (Exception e) {
            logMessage("issuance: list not reachable (" + e.getMessage() + ")");
            return null;
        }
    }

    /** Reads the NXP originality signature, checks it locally against the UID and logs the result. */
    private boolean logOriginality(Ntag424 chip, byte[] uid) {
        byte[] sig;
        try {
            // Any failure while reading, not only IOException, counts as not genuine and is
            // logged.
            sig = chip.readSignature();
        } catch (Throwable t) {
            logMessage("originality: read failed (" + t.getMessage() + ")");
            return false;
        }
        // The signature is 56 bytes.
        if (sig.length < 56) {
            // A signature shorter than 56 bytes cannot be checked.
            logMessage("originality: unexpected length " + sig.length);
            return false;
        } else {
            String lot = Originality.check(sig, uid);
            if (lot != null) {
                logMessage("originality: VALID NXP chip (" + lot + ")");
                return true;
            } else {
                // Only the first 56 bytes are logged.
                logMessage("originality: no known NXP key matches, sig " + TagFormat.hex(Arrays.copyOf(sig, 56)));
                return false;
            }
        }
    }

    // -------------------------------------------------------------------
    // Verification record

    /**
     * Loads the selected work's record and its recordHash: from this phone when a local record
     * exists, otherwise from the host, the fallback host and the registry copy signed by this key,
     * in that order.
     */
    private void loadRecord() {
        // Trailing slashes are dropped so the path joins cleanly. A host ending in "/v/" gives
        // ".../v" followed by "/r/ID.json".
        String base = host.replaceAll("/+$", "");
        String typed = editWork.getText().toString().trim();

        String work = ArtworkSource.normalizeWork(typed);

        if (!work.equals(typed)) {
            // A recognised input becomes the plain work ID.
            editWork.setText(work);

            editWork.setSelection(work.length());
            return; // the setText re-enters this method through the watcher
        }

        // IDs are 1 to 64 letters, digits and hyphens; workPageUrl gates on the same pattern.
        if (!work.matches("[A-Za-z0-9-]{1,64}")) {
            workLayout.setError(getString(R.string.handle_error));
            return;
        }
        String path = "/r/" + Uri.encode(work) + ".json";
        Wallet.Keys current = keys;

        byte[] signKey = current != null ? TagFormat.publicKey(current.signSeed) : null;
        String own = signKey != null ? registryUrl(signKey, work) : null;
        // Sources are tried in order: the configured host, then the fallback host unless it is the
        // same, then this key's copy in the registry. The first 200 wins.
        List<String> sources = new ArrayList<>(Arrays.asList(base + path));

        if (!base.equals(DIRECT_REGISTRY)) sources.add(DIRECT_REGISTRY + path);

        if (own != null) sources.add(own);
        // A record on this phone wins over every network source, and no request is made.
        byte[] cached = new LocalRecords(this).record(work);
        if (cached != null) {
            recordHash = TagFormat.recordHash(cached);
            recordTitle = recordSummary(cached);
            workLayout.setError(null);

            String caption = recordTitle != null ? recordTitle : work;
            Publisher publisher = new Publisher(this);
            String refused = publisher.conflict(work);
            // A registry refusal takes precedence over a publish error from this session.
            String failed = refused != null ? refused : publishErrors.get(work);

            if (publisher.isPublished(work)) {
                workLayout.setHelperText(getString(R.string.rec_published, caption));
            } else if (refused != null) {
                // The work ID is taken in the registry: name it and suggest a free one.
                workLayout.setError(getString(R.string.rec_refused, caption,
                        getString(R.string.record_conflict, new LocalRecords(this).suggestFreeId(work))));

                // A dismissed offer is not repeated for this work until the text changes; the
                // watcher clears declinedPublished.
                if (!work.equals(declinedPublished)) offerPublished(work, true);
            } else if (failed != null) {
                workLayout.setError(getString(R.string.rec_not_published, caption, failed));
            } else {
                // Not published yet: it is in the queue.
                workLayout.setHelperText(getString(R.string.rec_local, caption));
            }
            logMessage("selected work " + work + ": record on this phone, fingerprint " + recordHash
                    + " (nothing written to a tag yet)");
            // During a tag job or while a result shows, only the media row refreshes and the card
            // is left alone.
            if (!busy && !showingResult) showReady(); else showMediaRow();
            return;
        }
        workLayout.setError(null);
        workLayout.setHelperText(getString(R.string.loading_record));

        new Thread(() -> {
            String hash = null;
            String title = null;
            String helper = null;
            String error = null;

            for (String url : sources) {
                try {
                    Http.Reply reply = Http.get(url, 6000);

                    // A 404 is not an error, so a work that every source answers 404 for counts as
                    // free. Of the other failures, only the first is kept.
                    if (reply.code != 200) { if (reply.code != 404 && error == null) error = getString(R.string.load_http, reply.code); continue; }
                    byte[] body = reply.body;

                    // The registry copy is used only when this key signed it.
                    if (url.equals(own) && !signedByMe(url, work, body, signKey)) {
                        // A registry copy not signed by this key is skipped as if absent, with its
                        // own message.
                        if (error == null) error = getString(R.string.reg_not_mine, work);
                        continue;
                    }
                    hash = TagFormat.recordHash(body);
                    title = recordSummary(body);
                    helper = getString(R.string.rec_published, title != null ? title : getString(R.string.record_bytes, body.length));
                    logMessage("selected work: record found at " + url + ", fingerprint " + hash
                            + " (nothing written to a tag yet)");
                    // A later source that succeeds clears errors from earlier ones.
                    error = null;
                    break;
                } catch (Exception e) {
                    if (error == null) error = getString(R.string.load_err, e.getMessage());
                }
            }
            String fHash = hash;
            String fTitle = title;
            String fHelper = helper;
            String fError = error;
            // Free only when no source had the record and none failed; showReady then offers to
            // create it.
            boolean free = fHash == null && fError == null; // no source has a record for this work
            String fHint = free ? getString(R.string.no_record_for, work) : fHelper;

            runOnUiThread(() -> {
                if (!work.equals(editWork.getText().toString().trim())) return; // the field moved on
                // On error recordHash stays null, so signing stays refused for this work.
                recordHash = fHash;
                recordTitle = fTitle;
                missingWork = free ? work : null;

                if (fError != null) workLayout.setError(fError);
                else workLayout.setHelperText(fHint);
                if (!busy && !showingResult) showReady(); else showMediaRow();
            });
        }).start();
    }

    /** The work whose offer of the published record was dismissed; it is not offered again by itself. */
    private String declinedPublished = null;

    /** Whether the offer to use the published record is being prepared or shown. */
    private boolean offeringPublished = false;

    /**
     * When the registry refuses the local record, fetches the published one signed by this key and
     * offers to use it instead. {@code quiet}: no toast when the published record cannot be loaded.
     */
    private void offerPublished(String work, boolean quiet) {
        Publisher p = new Publisher(this);
        String refusal = p.conflict(work);
        byte[] cached = new LocalRecords(this).record(work);
        // There is nothing to offer without a refusal, a local record and keys. offeringPublished
        // stops a second offer while one is being fetched or shown.
        if (refusal == null || cached == null || keys == null || offeringPublished) return;
        offeringPublished = true;

        byte[] pub = TagFormat.publicKey(keys.signSeed);
        String url = registryUrl(pub, work);
        new Thread(() -> {
            byte[] body = null;
            try {
                Http.Reply r = Http.get(url, 6000);
                // Only a registry record signed by this key is offered.
                if (r.code == 200 && signedByMe(url, work, r.body, pub)) body = r.body;
            } catch (Exception e) {
                logMessage("registry record of " + work + " not loaded: " + e.getMessage());
            }
            byte[] fetched = body;
            runOnUiThread(() -> {
                if (isFinishing() || !work.equals(editWork.getText().toString().trim())) {
                    offeringPublished = false; // the work moved on: the next refusal may offer afresh
                    return;
                }
                if (fetched == null) {
                    offeringPublished = false; // let a later refusal check the registry again
                    if (!quiet) toast(getString(R.string.registry_refused, refusal));
                    return;
                }
                String yours = recordSummary(cached);
                String theirs = recordSummary(fetched);
                new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.use_published_title)
                        .setMessage(getString(R.string.use_published_body, work,
                                theirs != null ? theirs : work, TagFormat.recordHash(fetched),
                                yours != null ? yours : work, TagFormat.recordHash(cached)))
                        .setPositiveButton(R.string.use_published, (d, w) -> usePublished(work))
                        .setNegativeButton(R.string.cancel, null)
                        .setOnDismissListener(d -> {
                            // The dismiss listener also runs after "use published". So the work is
                            // marked declined either way, and the flag is always released.
                            offeringPublished = false;
                            declinedPublished = work;
                        })
                        .show();
            });
        }).start();
    }

    /** Sets the local record aside so the published one is used from now on. */
    private void usePublished(String work) {
        try {
            // setAside must succeed before the publish state is forgotten; on IOException nothing
            // changes.
            File moved = new LocalRecords(this).setAside(work);
            new Publisher(this).forget(work);
            logMessage("record " + work + " on this phone moved to " + moved + "; the published one is used from now on");
        } catch (IOException e) {
            toast(getString(R.string.set_aside_failed, e.getMessage()));
            return;
        }
        if (nextSealFor != null && nextSealFor.startsWith(work + "|")) dropSealPhoto(); // taken for the old record
        toast(getString(R.string.using_published));
        showWorks();
        loadRecord();
    }

    private static String registryUrl(byte[] pub, String work) {
        return "https://registry.example/r/"
                + TagFormat.hex(pub).toLowerCase() + "/" + Uri.encode(work) + ".json";
    }

    /**
     * Accepts a verification record only when this key's signature over it checks out.
     * Blocking: call from a worker thread.
     */
    private static boolean signedByMe(String record, String work, byte[] body, byte[] pub)
            throws IOException {
        Http.Reply sig = Http.get(record + ".sig", 6000);
        // The .sig reply must be "<public key hex>.<signature>". Any other shape, or a non-200
        // reply, fails.
        String[] p = sig.code == 200 ? sig.text().trim().split("\\.") : new String[0];
        // The signature covers recordMessage(work, body), so a record served under another work ID
        // does not pass.
        return p.length == 2 && p[0].equalsIgnoreCase(TagFormat.hex(pub))
                && TagFormat.verify(pub, TagFormat.recordMessage(work, body), p[1]);
    }

    /** "Work title · Year" from a record body, for the outcome card. */
    private static String recordSummary(byte[] body) {
        try {
            JSONObject r = new JSONObject(new String(body, StandardCharsets.UTF_8));
            String title = r.optString("title", null);
            // optString with a null default returns null when "title" is absent, so there is no
            // summary without it.
            if (title == null) return null;
            // A null "year" gives the title alone. Example: title "Dune" with year 1999 gives
            // "Dune · 1999".
            return r.has("year") && !r.isNull("year") ? title + " · " + r.opt("year") : title;
        } catch (Exception e) {
            return null;
        }
    }

    private void logMessage(String s) {
        Log.d(TAG,s);
        // Callable from worker threads; the append is posted to the UI thread.
        runOnUiThread(() -> log.append(s + "\n"));
    }

    private void showDemo(String scheme) {
    }

    /** Single-action text listener — covers the dropdown's pick, edit, and clear. */
    private static final class SimpleWatcher implements TextWatcher {
        private final Runnable onChange;

        SimpleWatcher(Runnable onChange) {
            this.onChange = onChange;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            onChange.run();
        }
    }
}
