package com.norbero.nfc.signer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import stubs.AndroidKeyStore;
import stubs.Servers;

/**
 * The host's part of a run under Robolectric: the stand-ins, the phone's NFC and its screen
 * lock, and launching the activities the app asks for.
 */
final class Host {

    private Host() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stand-ins up with fresh state, NFC present and on, a phone without a screen lock. */
    static void prepare() {
        AndroidKeyStore.install();
        Servers.start();
        Servers.reset();
        Application app = app();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(
                android.hardware.biometrics.BiometricManager.class))).setCanAuthenticate(false);
    }

    /** Runs the main looper until the condition holds: worker threads post their results there. */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The next activity the app started, launched as the system would. */
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The dialog on top. */
    static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? (AlertDialog) d : null;
    }

    /** Presses a button of the dialog on top (DialogInterface.BUTTON_*). */
    static void press(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the settings menu and taps its item at this position. */
    static void settings(MainActivity main, int item) {
        ((com.google.android.material.appbar.MaterialToolbar) main.findViewById(R.id.toolbar))
                .getMenu().performIdentifierAction(R.id.action_settings, 0);
        shadowOf(dialog().getListView()).performItemClick(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The first view below root showing exactly this text. */
    static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup g)
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = find(g.getChildAt(i), text);
                if (v != null) return v;
            }
        return null;
    }

    /** A stored key from these twelve words, as setup stores it. */
    static Wallet.Keys storeKey(String words) throws Exception {
        Wallet wallet = new Wallet(app().getResources().openRawResource(R.raw.bip39_english));
        byte[] entropy = wallet.toEntropy(words);
        new KeyVault(app()).store(entropy);
        return wallet.keys(entropy, 0);
    }
}
