package com.norbero.nfc.signer;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

// The phone-side media queue: signed leaves and their files under filesDir/media,
// pending seals in the preferences. Media files are deleted as soon as no queued
// leaf names them any more.
final class MediaQueue {

    private final File leaves;  // {id}.json + {id}.sig, one pair per leaf
    private final File files;   // {sha256}.jpg / .mp4, hash-named, shared between leaves
    private final SharedPreferences prefs;

    /** Guards the read-modify-write of the pending seal set. */
    private static final Object SEALS = new Object();

    /** One lock over the leaf set, the file set and their references. */
    private static final Object FILES = new Object();

    /**
     * Static, so at most one run sends at a time across every MediaQueue instance in the process.
     */
    private static final AtomicBoolean SENDING =
            new AtomicBoolean();

    MediaQueue(Context ctx) {
        File dir = new File(ctx.getFilesDir(), "media");
        this.leaves = new File(dir, "leaves");
        this.files = new File(dir, "files");
        // Keys kept here: "seals-pending", "seal-sent:<UID>" and "media-error".
        this.prefs = ctx.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }
    
    boolean sealCounted(String uid, String work, String hash) {
        // True only when the last counted seal for this UID had the same work and hash. Any other
        // pair is sent again.
        return (work + "|" + hash).equals(prefs.getString("seal-sent:" + uid.toUpperCase(), null));
    }

    /** Queues the seal request for a seal line, unless it is invalid or already counted. */
    void addSeal(String pub, String uid, String sealLine) {
        try {
            // Invalid seal lines return null and are skipped silently. Exceptions are swallowed,
            // so addSeal never throws.
            JSONObject req = MediaLeaves.sealRequest(pub, uid, sealLine);
            if (req == null
                    || sealCounted(req.getString("uid"), req.getString("work"), req.getString("hash"))) {
                return;
            }
            synchronized (SEALS) {
                // Copied because the set returned by getStringSet must not be modified.
                Set<String> q = new HashSet<>(
                        prefs.getStringSet("seals-pending", new HashSet<>()));
                // Requests with identical JSON text collapse into one entry.
                q.add(req.toString());
                prefs.edit().putStringSet("seals-pending", q).commit();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Keys are the media file names (hash plus extension) the leaf lists. The lock keeps drop from
     * deleting a file while a new leaf is claiming it.
     */
    void addLeaf(byte[] leaf, String sigLine, Map<String, File> files) throws IOException {
        synchronized (FILES) {
            addLeafLocked(leaf, sigLine, files);
        }
    }

    private void addLeafLocked(byte[] leaf, String sigLine, Map<String, File> files)
            throws IOException {
        if (!leaves.isDirectory() && !leaves.mkdirs()) {
            throw new IOException("cannot create " + leaves); 
        }
        if (!this.files.isDirectory() && !this.files.mkdirs()) {
            throw new IOException("cannot create " + this.files);
        }
        
        // Copy the media in; a file already there under the same name is kept.
        for (Map.Entry<String, File> f : files.entrySet()) {
            // Names are content hashes, so an existing file with the same name has the same bytes.
            File dst = new File(this.files, f.getKey());
            if (!dst.isFile()) {
                Files.copy(f.getValue().toPath(), dst.toPath());
            }
        }
        
        // The full 64-hex hash. Queuing the same leaf twice overwrites the same pair of files.
        String id = MediaLeaves.sha256(leaf);
        // The .sig holds the signature line, the .json the leaf bytes.
        write(new File(leaves, id + ".sig"), (sigLine + "\n").getBytes(StandardCharsets.UTF_8));
        write(new File(leaves, id + ".json"), leaf);
    }
    
    int pending() {
        // Leaves plus seals, read without a lock.
        File[] leaves = this.leaves.listFiles((d, n) -> n.endsWith(".json"));
        int n = leaves == null ? 0 : leaves.length;
        return n + prefs.getStringSet("seals-pending", new HashSet<>()).size();
    }

    String lastError() {
        return prefs.getString("media-error", null);
    }

    /** Sends pending seals, then leaves; returns lines to show. Returns nothing while another run is sending. */
    List<String> run() {
        ArrayList<String> lines = new ArrayList<>();
        // Another run is active, so this one returns empty.
        if (!SENDING.compareAndSet(false, true)) {
            return lines;
        }
        try {
            sendSeals(lines);
            sendLeaves(lines);
        } finally {
            SENDING.set(false);
        }
        return lines;
    }

    private void sendSeals(List<String> lines) {
        // Seals with a final answer; only these are removed from the pending set,
        // so seals queued meanwhile are kept.
        Set<String> done = new HashSet<>();
        // Iterates a snapshot, so seals added during the run wait for the next one.
        for (String entry : new ArrayList<>(
                prefs.getStringSet("seals-pending", new HashSet<>()))) {
            try {
                JSONObject req = new JSONObject(entry);
                Http.Reply r = Http.postJson("https://verify.example/seals", req);
                // A server error leaves the seal out of done, so it stays queued.
                if (r.code >= 500) {
                    continue;
                }
                // Any other reply is final: 200 is recorded, anything else is shown and dropped.
                done.add(entry);
                if (r.code == 200) {
                    // Lets sealCounted skip the same work and hash for this UID later.
                    prefs.edit().putString("seal-sent:" + req.getString("uid"),
                            req.getString("work") + "|" + req.getString("hash")).apply();
                    lines.add("seal " + req.getString("uid") + " counted");
                } else {
                    lines.add("seal " + req.getString("uid") + " refused: " + r.error());
                }
            } catch (Exception e) {
                // The seal stays queued for a later run.
                lines.add("seal not sent: " + e.getMessage());
            }
        }
        
        synchronized (SEALS) {
            Set<String> left = new HashSet<>(
                    prefs.getStringSet("seals-pending", new HashSet<>()));
            left.removeAll(done);
            prefs.edit().putStringSet("seals-pending", left).commit();
        }
    }

    private void sendLeaves(List<String> lines) {
        File[] leaves = this.leaves.listFiles((d, n) -> n.endsWith(".json"));
        if (leaves == null) {
            return;
        }

        // Oldest leaves are sent first.
        Arrays.sort(leaves, Comparator.comparingLong(File::lastModified));
        for (File leaf : leaves) {
            String id = leaf.getName().replace(".json", "");
            try {
                String err = send(leaf, new File(this.leaves, id + ".sig"));
                if (err == null) {
                    lines.add("media " + id.substring(0, 8) + " uploaded");
                    drop(leaf);
                } else if (err.startsWith("retry:")) {
                    lines.add("media " + id.substring(0, 8) + " waits: " + err.substring(6));
                } else {
                    lines.add("media " + id.substring(0, 8) + " refused: " + err);
                    // Only the latest refusal is kept.
                    prefs.edit().putString("media-error", err).apply();
                    drop(leaf);
                }
            } catch (IOException e) {
                lines.add("media not sent: " + e.getMessage());
                return;
            } catch (Exception e) {
                lines.add("media " + id.substring(0, 8) + " broken: " + e.getMessage());
                drop(leaf);
            }
        }
    }

    /** Null on success, a message to show, or "retry:" for a transient error. */
    private String send(File leaf, File sig) throws Exception {
        byte[] leafBytes = Files.readAllBytes(leaf.toPath());
        String sigLine = new String(Files.readAllBytes(sig.toPath()),
                StandardCharsets.UTF_8).trim();

        Http.Reply r = Http.postJson("https://verify.example/media", MediaLeaves.leafRequest(leafBytes, sigLine));
        if (r.code >= 500) {
            return "retry:HTTP " + r.code;
        }
        String err = r.error();
        // These two 400 replies keep the leaf queued instead of dropping it.
        if (r.code == 400 && (err.contains("no such published record") || err.contains("not counted"))) {
            return "retry:" + err; // retried on a later run
        }
        if (r.code != 200) {
            return err;
        }

        // The hashes the server lacks, each uploaded below. No list means nothing to upload.
        JSONArray missing = new JSONObject(r.text()).optJSONArray("missing");
        // The same key part that leafRequest sends as "pub".
        String pub = sigLine.split("\\.")[0];
        for (int i = 0; missing != null && i < missing.length(); i++) {
            String sha256 = missing.getString(i);
            File file = find(sha256);
            // A final refusal: the leaf is dropped.
            if (file == null) {
                return "file " + sha256.substring(0, 8) + " is missing on this phone";
            }
            Http.Reply put = Http.putFile(
                    "https://verify.example/media/" + pub + "/files/" + sha256,
                    file, file.getName().endsWith(".mp4") ? "video/mp4" : "image/jpeg");
            // Uploads stop at the first failure. The whole leaf is posted again on a retry.
            if (put.code >= 500) {
                return "retry:HTTP " + put.code;
            }
            if (put.code != 200) {
                return put.error();
            }
        }
        return null;
    }

    private File find(String sha256) {
        // Any extension after the hash matches; the first match is used.
        File[] found = files.listFiles((d, n) -> n.startsWith(sha256 + "."));
        return found == null || found.length == 0 ? null : found[0];
    }

    /**
     * Deletes a processed leaf and its signature, then the media files it names
     * that no other queued leaf still names.
     */
    private void drop(File leaf) {
        synchronized (FILES) {
            dropLocked(leaf);
        }
    }

    private void dropLocked(File leaf) {
        String id = leaf.getName().replace(".json", "");
        // Names are read before the leaf is deleted. An unreadable leaf names nothing, so none of
        // its files are removed.
        Set<String> candidates = fileNames(leaf);
        leaf.delete();
        new File(leaves, id + ".sig").delete();

        File[] left = leaves.listFiles((d, n) -> n.endsWith(".json"));
        for (File other : left == null ? new File[0] : left) {
            candidates.removeAll(fileNames(other)); // still referenced: keep
        }
        for (String name : candidates) {
            new File(files, name).delete();
        }
    }

    /** The file names a leaf references, or none if it cannot be read. */
    private static Set<String> fileNames(File leaf) {
        // A missing "files" array or malformed entry ends parsing with the names collected so far.
        Set<String> names = new HashSet<>();
        try {
            String raw = new String(Files.readAllBytes(leaf.toPath()),
                    StandardCharsets.UTF_8);
            JSONArray entries = new JSONObject(raw).getJSONArray("files");
            for (int i = 0; i < entries.length(); i++) {
                names.add(entries.getJSONObject(i).getString("file"));
            }
        } catch (Exception ignored) {
        }
        return names;
    }

    private static void write(File file, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }
}
