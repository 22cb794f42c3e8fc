package com.norbero.nfc.signer;

import java.io.IOException;

/**
 * Key management for one tag: authentication scheme discovery and the re-sign
 * key rotation (key0 recovery + ChangeKey). Every operation discovers the tag
 * state live via authentication attempts with the derived tag keys.
 *
 *  - key0: its key version leads the rotation (+1 per re-sign). Discovery
 *    classifies the tag:
 *      FACTORY → factory key (all zeros);
 *      SPLIT   → per-slot keys (admin/sdm);
 *      LEGACY  → single-key format, all slots derived from the master key.
 *  - key1: SDM (SUN) key.
 *  - key2/3/4: admin key.
 */
final class TagKeys {

    enum Scheme {
        /** classic factory key (all zeros) */
        FACTORY("fresh tag"),
        /** old single-key format under the 12 words: all slots derived from the master key */
        LEGACY("legacy single-key tag"),
        /** per-slot keys: sdm for slot 1, admin for the rest */
        SPLIT("rewrite");

        final String label;
        Scheme(String label) { this.label = label; }
    }

    /** The few card operations the re-sign needs. */
    interface Card {
        int keyVersion(int keyNo) throws IOException;
        boolean authenticate(int keyNo, byte[] key) throws IOException;
        void changeKey(int keyNo, byte[] oldKey, byte[] newKey, byte keyVersion) throws IOException;
    }

    static Card of(Ntag424 card) {
        return new Card() {
            @Override public int keyVersion(int keyNo) throws IOException {
                return card.getKeyVersion(keyNo);
            }
            @Override public boolean authenticate(int keyNo, byte[] key) throws IOException {
                return card.authenticateEV2First(keyNo, key);
            }
            @Override public void changeKey(int keyNo, byte[] oldKey, byte[] newKey,
                                            byte keyVersion) throws IOException {
                card.changeKey(keyNo, oldKey, newKey, keyVersion);
            }
        };
    }

    /** Slot of the SDM (SUN) key; the other slots use the admin key. */
    static final int SDM_KEY_SLOT = 1;

    private final Wallet.Keys keys;

    TagKeys(Wallet.Keys keys) {
        this.keys = keys;
    }

    /**
     * Tag key for one slot under the respective scheme at the given key version.
     * Version 0 is the factory key (all zeros); version n ≥ 1 means: n-th
     * re-signing done with this scheme.
     */
    byte[] slotKey(Scheme scheme, int slot, byte[] uid, int keyVersion) {
        if (keyVersion == 0) return new byte[16];
        // Slot 1 is the SDM key, else the slot belongs to the card admin.
        // Under the legacy scheme everything sits under the master key.
        byte[] derivationKey = scheme == Scheme.LEGACY ? keys.master
                : slot == SDM_KEY_SLOT ? keys.sdm : keys.admin;
        return TagFormat.deriveTagKey(derivationKey, uid, keyVersion);
    }

    /** Finds the scheme whose key0 authenticates; throws if none does (tag lost/foreign). */
    Scheme authenticateKey0(Card card, byte[] uid, int keyVersion) throws IOException {
        if (keyVersion == 0) {
            // Factory key == all zeros; failure means the tag key is foreign.
            authenticateOrThrow(card, new byte[16], "factory key0 rejected");
            return Scheme.FACTORY;
        }
        if (card.authenticate(0, slotKey(Scheme.SPLIT, 0, uid, keyVersion)))
            return Scheme.SPLIT;
        if (card.authenticate(0, slotKey(Scheme.LEGACY, 0, uid, keyVersion)))
            return Scheme.LEGACY;
        throw new IllegalStateException("key0 v" + keyVersion + " is not from these 12 words");
    }

    /** Rotation outcome: which scheme was found and what the keys looked like before. */
    static final class Result {
        final Scheme was;
        final int target;
        final int[] before;

        Result(Scheme was, int target, int[] before) {
            this.was = was;
            this.target = target;
            this.before = before;
        }
    }

    /**
     * Rotates all five key slots to the next key set (target = key0 version + 1).
     * Slots whose keyVersion already equals the target are skipped, so an
     * interrupted attempt can be resumed. key0 goes last. Throws on foreign/lost tags.
     */
    Result rekey(Card card, byte[] uid) throws IOException {
        // 0 = factory key; key0 version leads the rotation
        int[] before = new int[5];
        for (int k = 0; k < 5; k++) before[k] = card.keyVersion(k);

        int currentVersion = before[0];
        if (currentVersion == 255)
            throw new IllegalStateException("key version 255 reached — tag cannot be re-signed");
        int target = currentVersion + 1;

        Scheme was = authenticateKey0(card, uid, currentVersion);

        // key0 goes LAST, so an interrupted run still authenticates with the old key0.
        for (int k = 4; k >= 1; k--)
            if (before[k] != target)
                card.changeKey(k, slotKey(was, k, uid, before[k]),
                               slotKey(Scheme.SPLIT, k, uid, target), (byte) target);
        card.changeKey(0, slotKey(was, 0, uid, currentVersion),
                       slotKey(Scheme.SPLIT, 0, uid, target), (byte) target);
        authenticateOrThrow(card, slotKey(Scheme.SPLIT, 0, uid, target),
                "key0 change did not take");
        return new Result(was, target, before);
    }

    /** A rejected authentication throws IllegalStateException; IOExceptions propagate. */
    private static void authenticateOrThrow(Card card, byte[] key, String message)
            throws IOException {
        if (!card.authenticate(0, key)) throw new IllegalStateException(message);
    }
}
