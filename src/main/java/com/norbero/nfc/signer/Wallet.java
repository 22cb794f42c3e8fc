package com.norbero.nfc.signer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * BIP-39 recovery words (12 words, 128 bits) — single source of truth for all keys.
 *
 *  - signing key: ed25519 per SLIP-10, path m/7365'/1'/n',
 *  - tag keys: SLIP-0021 labels ["NFCSIGN", "tag master key" / "tag admin key" /
 *    "tag sdm key"]; the per-tag keys are derived from them by CMAC,
 *  - issuer key: m/7365'/2'/0'.
 */
public final class Wallet {

    public static final int WORDS = 12;
    private static final int ENTROPY_BYTES = 16;
    private static final int HARDENED = 0x80000000;

    private static final int[] SIGN_PATH = {7365, 1};
    private static final int[] ISSUER_PATH = {7365, 2, 0};
    private static final String[] MASTER_LABELS = {"NFCSIGN", "tag master key"};
    private static final String[] ADMIN_LABELS = {"NFCSIGN", "tag admin key"};
    private static final String[] SDM_LABELS = {"NFCSIGN", "tag sdm key"};

    private final List<String> wordlist;
    private final Map<String, Integer> index = new HashMap<>();

    public Wallet(InputStream englishTxt) throws IOException {
        List<String> words = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(englishTxt, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                if (!line.isEmpty()) {
                    words.add(line.trim());
                }
            }
        }
        if (words.size() != 2048)
            throw new IOException("BIP-39 wordlist must have 2048 words, got " + words.size());
        wordlist = words;
        for (int i = 0; i < wordlist.size(); i++) index.put(wordlist.get(i), i);
    }

    public static byte[] newEntropy() {
        byte[] e = new byte[ENTROPY_BYTES];
        new SecureRandom().nextBytes(e);
        return e;
    }

    /** Entropy → 12 words (BIP-39: checksum = first ENT/32 SHA-256 bits). */
    public List<String> toWords(byte[] entropy) {
        if (entropy.length != ENTROPY_BYTES)
            throw new IllegalArgumentException("entropy must be 16 bytes");
        byte[] buf = Arrays.copyOf(entropy, entropy.length + 1);
        buf[entropy.length] = sha256(entropy)[0]; // ENT/32 = 4 checksum bits
        List<String> out = new ArrayList<>();
        for (int i = 0; i < WORDS; i++)
            out.add(wordlist.get(readBits(buf, i * 11, 11)));
        return out;
    }

    /** 12 words → entropy (16 bytes) with checksum verification. */
    public byte[] toEntropy(String phrase) {
        String[] parts = normalize(phrase).split(" ");
        if (parts.length != WORDS)
            throw new IllegalArgumentException("need 12 words, got " + parts.length);
        byte[] buf = new byte[ENTROPY_BYTES + 1];
        for (int i = 0; i < WORDS; i++) {
            Integer idx = index.get(parts[i]);
            if (idx == null)
                throw new IllegalArgumentException("unknown word #" + (i + 1) + ": " + parts[i]);
            writeBits(buf, i * 11, 11, idx);
        }
        byte[] entropy = Arrays.copyOf(buf, ENTROPY_BYTES);
        byte checksum = sha256(entropy)[0];
        if (((buf[ENTROPY_BYTES] ^ checksum) & 0xF0) != 0)
            throw new IllegalArgumentException("checksum mismatch — check the words and their order");
        return entropy;
    }

    public static String normalize(String phrase) {
        return phrase.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    /** BIP-39 seed: PBKDF2-HMAC-SHA512, 2048 iterations, salt = "mnemonic"+passphrase. */
    public static byte[] seed(String phrase, String passphrase) {
        PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(new SHA512Digest());
        gen.init(normalize(phrase).getBytes(StandardCharsets.UTF_8),
                ("mnemonic" + passphrase).getBytes(StandardCharsets.UTF_8), 2048);
        return ((KeyParameter) gen.generateDerivedParameters(512)).getKey();
    }

    /** SLIP-10 ed25519 master + children down to the path; every index is hardened. */
    public static byte[] slip10Ed25519(byte[] seed, int... path) {
        byte[] i = hmac512("ed25519 seed".getBytes(StandardCharsets.US_ASCII), seed);
        for (int child : path) {
            byte[] data = new byte[1 + 32 + 4];
            System.arraycopy(i, 0, data, 1, 32);
            int hardened = child | HARDENED;
            data[33] = (byte) (hardened >>> 24);
            data[34] = (byte) (hardened >>> 16);
            data[35] = (byte) (hardened >>> 8);
            data[36] = (byte) hardened;
            i = hmac512(Arrays.copyOfRange(i, 32, 64), data); // chain code as HMAC key
        }
        return i;
    }

    /** SLIP-0021: right 32 bytes of the node for the label path; the left half keys each next step. */
    public static byte[] slip21(byte[] seed, String... labels) {
        byte[] i = hmac512("Symmetric key seed".getBytes(StandardCharsets.US_ASCII), seed);
        for (String label : labels) {
            byte[] lab = label.getBytes(StandardCharsets.UTF_8);
            byte[] data = new byte[1 + lab.length];
            System.arraycopy(lab, 0, data, 1, lab.length); // data[0] = 0x00 separator
            i = hmac512(Arrays.copyOf(i, 32), data);
        }
        return Arrays.copyOfRange(i, 32, 64);
    }

    public static final class Keys {
        /** Ed25519 seed of signing key n (32 bytes) */
        public final byte[] signSeed;
        /** Tag master key (16 bytes, AES) — used by the legacy single-key scheme */
        public final byte[] master;
        /** Card admin key (16 bytes) — derives the per-tag admin slot keys */
        public final byte[] admin;
        /** SDM (SUN) key (16 bytes) — derives the per-tag key1 */
        public final byte[] sdm;

        Keys(byte[] signSeed, byte[] master, byte[] admin, byte[] sdm) {
            this.signSeed = signSeed;
            this.master = master;
            this.admin = admin;
            this.sdm = sdm;
        }
    }

    /**
     * Keys for the signing key n — n becomes the last (hardened) child index.
     * Tag master, admin and SDM keys are identical for all n.
     */
    public Keys keys(byte[] entropy, int signKeyIndex) {
        byte[] seed = seed(String.join(" ", toWords(entropy)), "");
        int[] fullPath = Arrays.copyOf(SIGN_PATH, SIGN_PATH.length + 1);
        fullPath[SIGN_PATH.length] = signKeyIndex;
        return new Keys(
                Arrays.copyOf(slip10Ed25519(seed, fullPath), 32),
                Arrays.copyOf(slip21(seed, MASTER_LABELS), 16),
                Arrays.copyOf(slip21(seed, ADMIN_LABELS), 16),
                Arrays.copyOf(slip21(seed, SDM_LABELS), 16));
    }

    /** The 32-byte issuer seed (SLIP-10 m/7365'/2'/0'), for the issue file. */
    public byte[] issuerSeed(byte[] entropy) {
        byte[] seed = seed(String.join(" ", toWords(entropy)), "");
        return Arrays.copyOf(slip10Ed25519(seed, ISSUER_PATH), 32);
    }

    // ------------------------------------------------------------------ bits & hash

    private static int readBits(byte[] buf, int bitOffset, int count) {
        int v = 0;
        for (int i = 0; i < count; i++) {
            int bit = bitOffset + i;
            v = (v << 1) | ((buf[bit / 8] >> (7 - (bit % 8))) & 1);
        }
        return v;
    }

    private static void writeBits(byte[] buf, int bitOffset, int count, int value) {
        for (int i = 0; i < count; i++) {
            if (((value >> (count - 1 - i)) & 1) != 0) {
                int bit = bitOffset + i;
                buf[bit / 8] |= (1 << (7 - (bit % 8)));
            }
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);  // unreachable: JVMs always implement SHA-256
        }
    }

    private static byte[] hmac512(byte[] key, byte[] data) {
        HMac mac = new HMac(new SHA512Digest());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[64];
        mac.doFinal(out, 0);
        return out;
    }
}
