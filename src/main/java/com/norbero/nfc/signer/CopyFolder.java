/*
 * Mirrors the phone's record files into one folder the user picked through the storage access
 * framework, whose tree URI lives in the "MainActivity" preferences under PREF. remember must
 * store a granted tree before sync can do anything; until then sync reports an unconfigured
 * Status. sync copies each local file whose name is not yet in the folder, then builds index.json
 * from every local .json record and writes it over any existing index. Results and failures come
 * back as a Status, not as exceptions.
 */
package com.norbero.nfc.signer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Copies the local records into one user-chosen folder. Files already
 * present by name are not rewritten and nothing is deleted; index.json is
 * rewritten on every sync.
 */
final class CopyFolder {

    /**
     * Preference key under which the chosen tree URI is kept as a string.
     */
    static final String PREF = "copyFolder";

    private final Context context;
    private final SharedPreferences prefs;

    CopyFolder(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /**
     * Null until remember has stored a tree.
     */
    Uri folder() {
        String s = prefs.getString(PREF, null);
        return s == null ? null : Uri.parse(s);
    }

    void remember(Uri tree) {
        // Takes persistable read and write permission before saving the URI, so if the grant fails
        // this throws and nothing is stored.
        context.getContentResolver().takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        prefs.edit().putString(PREF, tree.toString()).apply();
    }

    /**
     * Outcome of sync: configured is false when no folder is chosen, error is set when ok is
     * false, works counts indexed .json records and copied counts files newly written.
     */
    static final class Status {
        final boolean configured, ok;
        final int works, copied;
        final String error;

        Status(boolean configured, boolean ok, int works, int copied, String error) {
            this.configured = configured;
            this.ok = ok;
            this.works = works;
            this.copied = copied;
            this.error = error;
        }
    }

    /** Idempotent: copies what's missing, regenerates the index from scratch. */
    Status sync() {
        Uri tree = folder();
        if (tree == null) return new Status(false, false, 0, 0, null);
        try {
            DocumentFile dir = DocumentFile.fromTreeUri(context, tree);
            // A folder that cannot be resolved or written ends the sync before any file is
            // touched.
            if (dir == null || !dir.canWrite())
                return new Status(true, false, 0, 0, "folder unavailable");
            // Only names are compared, so a local file whose name is already present is skipped
            // whatever its content.
            Set<String> present = new HashSet<>();
            for (DocumentFile f : dir.listFiles())
                if (f.getName() != null) present.add(f.getName());
            File[] local = new LocalRecords(context).files();
            // Sorting by path gives a stable record order in the index, e.g. "a.json" before
            // "b.json".
            Arrays.sort(local);
            int copied = 0;
            List<Map<String, Object>> records = new ArrayList<>();
            for (File f : local) {
                if (!present.contains(f.getName())) {
                    write(dir, f.getName(), mime(f.getName()), Files.readAllBytes(f.toPath()));
                    copied++;
                }
                // Only .json files are indexed; the id drops the five characters of ".json", so
                // "dawn.json" becomes "dawn", and the fingerprint is TagFormat.recordHash of the
                // local bytes.
                if (f.getName().endsWith(".json")) {
                    Map<String, Object> record = new LinkedHashMap<>();
                    record.put("id", f.getName().substring(0, f.getName().length() - 5));
                    record.put("fingerprint", TagFormat.recordHash(Files.readAllBytes(f.toPath())));
                    records.add(record);
                }
            }
            Map<String, Object> index = new LinkedHashMap<>();
            index.put("v", 1);
            // Local time with its zone offset; Locale.ROOT keeps the formatted digits ASCII.
            index.put("updated", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT).format(new Date()));
            index.put("note", "Artwork records made by the artist. A record is frozen once a tag is signed: the tag carries its fingerprint.");
            index.put("records", records);
            DocumentFile ex = dir.findFile("index.json");
            byte[] body = RecordJson.bytes(index);
            if (ex != null) {
                // Mode "wt" truncates, so a shorter index leaves no tail of the old one.
                try (OutputStream out = context.getContentResolver().openOutputStream(ex.getUri(), "wt")) {
                    out.write(body);
                }
            } else {
                write(dir, "index.json", "application/json", body);
            }
            return new Status(true, true, records.size(), copied, null);
        } catch (Exception e) {
            // Files copied before a failure stay in place, and the next sync skips them by name.
            return new Status(true, false, 0, 0, e.getMessage());
        }
    }

    private void write(DocumentFile dir, String name, String mime, byte[] data) throws IOException {
        DocumentFile f = dir.createFile(mime, name);
        if (f == null) throw new IOException("cannot create " + name);
        try (OutputStream out = context.getContentResolver().openOutputStream(f.getUri(), "w")) {
            if (out == null) throw new IOException("cannot write " + name);
            out.write(data);
        }
        // If the provider stored the file under another name, a rename is attempted so the next
        // sync's name check finds it.
        if (!name.equals(f.getName())) f.renameTo(name); // provider may normalise
    }

    private static String mime(String name) {
        // Any file that is not .json is treated as a JPEG image.
        return name.endsWith(".json") ? "application/json" : "image/jpeg";
    }
}
