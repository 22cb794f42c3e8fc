package com.norbero.nfc.signer;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone's record store at {filesDir}/records/<work>.json plus images.
 * A saved record is never overwritten.
 */
final class LocalRecords {

    /** Thrown when the work already has a DIFFERENT record on this phone. */
    static final class Exists extends IOException {
        final String work;

        Exists(String work) {
            super("A different record for \u201c" + work
                    + "\u201d is already saved on this phone. Records never change \u2014 tags may already carry its fingerprint. Save the new one under another work number.");
            this.work = work;
        }
    }

    private final File dir;

    LocalRecords(Context context) {
        this(new File(context.getFilesDir(), "records"));
    }

    LocalRecords(File dir) {
        this.dir = dir;
    }

    /**
     * One guess for "that work already exists": v2, v3… until nothing
     * is saved under it.
     */
    String suggestFreeId(String work) {
        // "dawn-v3" gives base "dawn" and tries "dawn-v4" first; "dawn" starts at "dawn-v2".
        Matcher m = Pattern.compile("^(.*)-v(\\d+)$").matcher(work);
        String base = m.matches() ? m.group(1) : work;
        for (int n = m.matches() ? Integer.parseInt(m.group(2)) + 1 : 2; ; n++) {
            // The base is cut so the id with its suffix stays within 64.
            String suffix = "-v" + n;
            String id = base.substring(0, Math.min(base.length(), 64 - suffix.length())) + suffix;
            if (record(id) == null)
                return id;
        }
    }

    /**
     * Save without overwriting: an identical record is accepted, a
     * different one throws Exists.
     */
    void save(String work, byte[] certCanonical, String imageName, byte[] imageBytes) throws IOException {
        byte[] existing = record(work);
        if (existing != null) {
            // Compared byte for byte. An identical record returns without writing anything, image
            // included.
            if (Arrays.equals(existing, certCanonical)) return; // same record: idempotent
            throw new Exists(work);
        }
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        // image first, then the record
        if (imageName != null) write(file(imageName), imageBytes);
        write(file(work + ".json"), certCanonical);
    }

    byte[] record(String work) {
        File f = file(work + ".json");
        try {
            // A read error counts as no record.
            return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    String[] works() {
        File[] files = dir.isDirectory() ? dir.listFiles((d, n) -> n.endsWith(".json")) : null;
        // listFiles returns null on an I/O error; that gives no works.
        if (files == null) return new String[0];
        // Drops the 5 characters of ".json".
        return Arrays.stream(files).map(f -> f.getName().substring(0, f.getName().length() - 5)).toArray(String[]::new);
    }

    /**
     * Moves the work's record and its photo into a subfolder of records/, which works() and
     * files() do not list, so the published record is used from then on.
     */
    File setAside(String work) throws IOException {
        byte[] record = record(work);
        if (record == null) throw new IOException("no record of " + work + " on this phone");
        File aside = new File(dir, "set-aside/" + System.currentTimeMillis());
        if (!aside.mkdirs()) throw new IOException("cannot create " + aside);
        String photo = null;
        try {
            photo = new JSONObject(new String(record, StandardCharsets.UTF_8)).optString("photo", null);
        } catch (JSONException ignored) { }
        // The photo goes first, so a failure leaves the record listed with its photo.
        if (photo != null && file(photo).isFile())
            Files.move(file(photo).toPath(), new File(aside, photo).toPath());
        File moved = new File(aside, work + ".json");
        Files.move(file(work + ".json").toPath(), moved.toPath());
        return moved;
    }

    /** Everything in records/. */
    File[] files() {
        // Only plain files are listed, not subdirectories. A missing directory gives an empty
        // array.
        File[] files = dir.isDirectory() ? dir.listFiles(File::isFile) : null;
        return files == null ? new File[0] : files;
    }

    File file(String name) {
        return new File(dir, name);
    }

    private static void write(File target, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(target)) {
            out.write(bytes);
        }
    }
}
