package com.norbero.nfc.signer;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Publishes the phone's local records to the registry, signed by this key. Which works are
 * published, and the registry's refusal of a work, are kept in the "MainActivity" preferences.
 */
final class Publisher {

    static final String URL = "https://registry.example/r";

    /** One publishing pass at a time across the process. */
    private static final AtomicBoolean RUNNING = new AtomicBoolean();

    private final LocalRecords records;
    private final SharedPreferences prefs;

    Publisher(Context context) {
        this.records = new LocalRecords(context);
        this.prefs = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /** Claims the pass; false while another one runs. */
    static boolean begin() {
        return RUNNING.compareAndSet(false, true);
    }

    static void done() {
        RUNNING.set(false);
    }

    /** Local records neither published nor refused. */
    String[] pending() {
        List<String> out = new ArrayList<>();
        for (String work : records.works())
            if (!isPublished(work) && conflict(work) == null) out.add(work);
        return out.toArray(new String[0]);
    }

    /** Sends the record's exact bytes and its photo; null when published, else the error to show. */
    String publish(String work, byte[] signSeed) {
        try {
            byte[] bytes = records.record(work);
            if (bytes == null) return "no record of " + work + " on this phone";
            JSONObject body = new JSONObject()
                    .put("work", work)
                    .put("record", Base64.getEncoder().encodeToString(bytes))
                    .put("sig", TagFormat.sign(signSeed, TagFormat.recordMessage(work, bytes)))
                    .put("pub", TagFormat.hex(TagFormat.publicKey(signSeed)).toLowerCase());
            String photo = new JSONObject(new String(bytes, StandardCharsets.UTF_8)).optString("photo", null);
            if (photo != null && records.file(photo).isFile())
                body.put("photo", Base64.getEncoder().encodeToString(Files.readAllBytes(records.file(photo).toPath())));
            Http.Reply r = Http.postJson(URL, body);
            if (r.code == 200) {
                prefs.edit().putBoolean("published:" + work, true).remove("conflict:" + work).apply();
                return null;
            }
            // Another record of this key holds the work id: kept, so the work shows the refusal.
            if (r.code == 409) prefs.edit().putString("conflict:" + work, r.error()).apply();
            return r.error();
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    boolean isPublished(String work) {
        return prefs.getBoolean("published:" + work, false);
    }

    /** The registry's refusal of this work's local record, or null. */
    String conflict(String work) {
        return prefs.getString("conflict:" + work, null);
    }

    /** Drops the work's publish state once its local record is set aside. */
    void forget(String work) {
        prefs.edit().remove("published:" + work).remove("conflict:" + work).apply();
    }
}
