package com.norbero.nfc.signer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under its host (README: mvn -B -q test -Dtest=StartApp): the host's part only —
 * stand-ins up, NFC on, MainActivity launched, the activity it asks for started — and the texts
 * each screen shows printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Host.prepare();
        MainActivity main = Host.launch().get();
        print(main);
        // First run: the app asks for key setup.
        if (org.robolectric.Shadows.shadowOf(main).peekNextStartedActivity() != null)
            print(Host.follow(main, SetupActivity.class).get());
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView t && t.getText().length() > 0) System.out.println(t.getText());
        if (v instanceof ViewGroup g)
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
    }
}
