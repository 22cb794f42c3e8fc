package com.norbero.nfc.signer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

// Builds media leaves, their signature lines and the /media and /seals request bodies.
final class MediaLeaves {

    /**
     * Leaf "type" value for an artwork's media; its signed messages start with
     * "ARTFIRMA-WORK-MEDIA1".
     */
    static final String WORK = "work-media";
    /**
     * Leaf "type" value for a seal's media; only this type puts "uid" into the leaf.
     */
    static final String SEAL = "seal-media";
    /**
     * 25 × 1024 × 1024 = 26,214,400 bytes, computed in int and widened to long. MediaPick refuses
     * a video whose exported file is larger.
     */
    static final long FILE_MAX = 25 * 1024 * 1024;

    private MediaLeaves() {
    }
    
    /**
     * One media file as listed in a leaf's "files" array.
     */
    static final class Entry {
        final String sha256;   // 64 lowercase hex
        final String ext;      // "jpg" or "mp4"
        final String kind;     // "photo" or "video", from ext
        final long bytes;
        final Integer width;
        final Integer height;
        final Integer durationS;

        Entry(String sha256, String ext, long bytes, Integer width, Integer height,
                Integer durationS) {
            this.sha256 = sha256;
            this.ext = ext;
            // Any extension other than "mp4" counts as a photo.
            this.kind = "mp4".equals(ext) ? "video" : "photo";
            this.bytes = bytes;
            this.width = width;
            this.height = height;
            this.durationS = durationS;
        }

        /**
         * The hash plus extension, e.g. "<64 hex>.jpg". MediaQueue stores, finds and deletes files
         * by this name.
         */
        String file() {
            return sha256 + "." + ext;
        }

        /**
         * LinkedHashMap keeps the keys in insertion order. Null width, height or duration is left
         * out rather than written as null.
         */
        Map<String, Object> json() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("file", file());
            m.put("sha256", sha256);
            m.put("bytes", bytes);
            m.put("kind", kind);
            if (width != null) m.put("width", width);
            if (height != null) m.put("height", height);
            if (durationS != null) m.put("duration_s", durationS);
            return m;
        }
    }

    /**
     * Any type other than WORK or SEAL throws IllegalArgumentException.
     */
    static String prefix(String type) {
        if (WORK.equals(type)) return "ARTFIRMA-WORK-MEDIA1";
        if (SEAL.equals(type)) return "ARTFIRMA-SEAL-MEDIA1";
        throw new IllegalArgumentException("unknown leaf type " + type);
    }

    /** Leaf bytes. */
    static byte[] leaf(String type, String artist, String work, String record, long ts,
            String uid, List<Entry> entries) {
        // Keys go in a fixed insertion order. "uid" is written only for seal leaves and ignored
        // for work leaves.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("v", 1);
        m.put("type", type);
        m.put("artist", artist);
        m.put("work", work);
        m.put("record", record);
        m.put("ts", ts);
        if (SEAL.equals(type)) {
            m.put("uid", uid);
        }
        List<Object> files = new ArrayList<>();
        for (Entry e : entries) {
            files.add(e.json());
        }
        m.put("files", files);
        prefix(type); // validates the type before the bytes leave
        return RecordJson.bytes(m);
    }

    /** Hex SHA-256 of the leaf bytes. */
    static String sha256(byte[] leaf) {
        try {
            // 64 lowercase hex characters. SHA-256 is present on every Java platform, so the catch
            // only wraps the checked exception.
            return TagFormat.hex(MessageDigest.getInstance("SHA-256").digest(leaf)).toLowerCase();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The signed message: the type prefix and the hash of the leaf bytes. */
    static String message(String type, byte[] leaf) {
        // For example "ARTFIRMA-SEAL-MEDIA1|<64 hex>". The same leaf bytes under another type give
        // a different message.
        return prefix(type) + "|" + sha256(leaf);
    }
    
    static String id(byte[] leaf) {
        // The first 16 hex characters, i.e. 64 bits of the leaf hash.
        return sha256(leaf).substring(0, 16);
    }

    /** Signature line (public + "." + signature) the server verifies the leaf with. */
    static String sigLine(byte[] privateKey, String type, byte[] leaf) {
        // Format "<public key hex>.<signature>". leafRequest splits on dots, so neither part may
        // contain one.
        return TagFormat.hex(TagFormat.publicKey(privateKey)).toLowerCase() + "."
                + TagFormat.sign(privateKey, message(type, leaf));
    }

    /** The /media body for a leaf and its signature line. */
    static JSONObject leafRequest(byte[] leaf, String sigLine) throws Exception {
        // trim drops the newline stored after the line in the .sig file. A line without a dot
        // throws ArrayIndexOutOfBoundsException.
        String[] p = sigLine.trim().split("\\.");
        return new JSONObject()
                .put("leaf", Base64.getEncoder().encodeToString(leaf))
                .put("sig", p[1])
                .put("pub", p[0]);
    }

    /**
     * The /seals body, or null unless the seal line has four parts, starts with
     * "1" and its hash is not "-".
     */
    static JSONObject sealRequest(String pub, String uid, String sealLine) throws Exception {
        // Expected form "1.<work>.<hash>.<sig>". A null line becomes an empty array and so gives
        // null.
        String[] p = sealLine == null ? new String[0] : sealLine.split("\\.");
        if (p.length != 4 || !TagFormat.VERSION.equals(p[0]) || TagFormat.NO_RECORD.equals(p[2])) {
            return null;
        }
        return new JSONObject()
                .put("pub", pub)
                .put("uid", uid.toUpperCase())
                .put("work", p[1])
                .put("hash", p[2])
                .put("sig", p[3]);
    }
    
    /** The leaf type, or null if the bytes are not a JSON object with one. */
    static String leafType(byte[] leaf) {
        // Bytes that are not valid JSON, or a leaf without a string "type", give null.
        try {
            return new JSONObject(new String(leaf, StandardCharsets.UTF_8))
                    .getString("type");
        } catch (Exception e) {
            return null;
        }
    }
}
