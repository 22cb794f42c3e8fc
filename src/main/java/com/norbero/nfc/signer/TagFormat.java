package com.norbero.nfc.signer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Pattern;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.signers.Ed25519Signer;

/**
 * Signing-URL format and both signing payloads for the NFCSIGN scheme.
 *
 * Fragment: #1.<work>.<c>.<sig>          (<sig> = base64url-nopad Ed25519)
 * Payload:  "NFCSIGN1|<uid>|<work>|<c>"  (<uid> = 14 upper-case hex chars)
 *
 * Two more payloads are signed:
 *  - issueFile():     a 100-byte issue file, written onto the tag.
 *  - recordMessage(): signed over a read record.
 */
public final class TagFormat {

    public static final String VERSION = "1";

    /** Work ids: 1-64 of [A-Za-z0-9-]. */
    private static final Pattern WORK_RE = Pattern.compile("^[A-Za-z0-9-]{1,64}$");
    private static final Pattern UID_RE = Pattern.compile("^[0-9A-F]{14}$");

    /** Magic prefix of the issue file. */
    private static final byte[] ISSUE_MAGIC = {'A', 'F', 'I', '1'};
    public static final int ISSUE_FILE_LEN = 4 + 32 + 64;

    private TagFormat() {}

    public static String signedMessage(String uidHex, String work, String counterHex) {
        return "NFCSIGN1|" + uidHex + "|" + work + "|" + counterHex;
    }

    /** base64url, no padding. */
    public static String b64url(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    /** First 16 bytes of SHA-256, base64url. */
    public static String recordHash(byte[] fileData) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(fileData);
            return b64url(Arrays.copyOf(h, 16));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);  // unreachable: JVMs always implement SHA-256
        }
    }

    /** Raw 32-byte Ed25519 public key for a 32-byte seed. */
    public static byte[] publicKey(byte[] seed32) {
        return new Ed25519PrivateKeyParameters(seed32, 0).generatePublicKey().getEncoded();
    }

    /** Signing-URL fragment: 1.<work>.<c>.<sig>, sig = base64url(Ed25519 raw sig). */
    public static String fragment(byte[] seed32, String uidHex, String work, String counterHex) {
        if (!UID_RE.matcher(uidHex).matches())
            throw new IllegalArgumentException("bad UID " + uidHex);
        if (!WORK_RE.matcher(work).matches())
            throw new IllegalArgumentException("work id must be 1-64 of A-Z a-z 0-9 -");
        return VERSION + "." + work + "." + counterHex
                + "." + sign(seed32, signedMessage(uidHex, work, counterHex));
    }

    /** Ed25519 signature as base64url (64 bytes). */
    public static String sign(byte[] seed32, String message) {
        byte[] msg = message.getBytes(StandardCharsets.UTF_8);
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(true, new Ed25519PrivateKeyParameters(seed32, 0));
        signer.update(msg, 0, msg.length);
        return b64url(signer.generateSignature());
    }

    /** Signature check against a raw 32-byte public key. */
    public static boolean verify(byte[] publicKey32, String message, String sigB64) {
        byte[] sig;
        try {
            sig = Base64.getUrlDecoder().decode(sigB64);
        } catch (IllegalArgumentException e) {
            return false;  // not valid base64url at all
        }
        if (sig.length != 64 || publicKey32.length != 32) return false;
        byte[] msg = message.getBytes(StandardCharsets.UTF_8);
        Ed25519Signer verifier = new Ed25519Signer();
        verifier.init(false, new Ed25519PublicKeyParameters(publicKey32, 0));
        verifier.update(msg, 0, msg.length);
        return verifier.verifySignature(sig);
    }

    // ---------------------------------------------------------------- ISSUE FILE

    /** The exact message that is signed into the issue file. */
    public static String issueMessage(String uidHex) {
        return "NFCSIGN-ISSUE1|" + uidHex;
    }

    /** Issue file: "AFI1"(4) | pubkey(32) | sig(64) over "NFCSIGN-ISSUE1|<uid>" = 100 bytes. */
    public static byte[] issueFile(byte[] seed32, String uidHex) {
        if (!UID_RE.matcher(uidHex).matches())
            throw new IllegalArgumentException("UID must be 14 upper-case hex chars");
        byte[] sig = Base64.getUrlDecoder().decode(sign(seed32, issueMessage(uidHex)));

        byte[] out = new byte[ISSUE_FILE_LEN];
        System.arraycopy(ISSUE_MAGIC, 0, out, 0, 4);
        System.arraycopy(publicKey(seed32), 0, out, 4, 32);
        System.arraycopy(sig, 0, out, 36, 64);
        return out;
    }

    /**
     * Verifies an issue file offline against its own public key. Returns the filed
     * public key raw (32 bytes) when valid, else null. It does NOT check that the
     * key belongs to a trusted issuer.
     */
    public static byte[] verifyIssueFile(byte[] data, String uidHex) {
        if (data == null || data.length < ISSUE_FILE_LEN) return null;
        if (!Arrays.equals(Arrays.copyOf(data, 4), ISSUE_MAGIC)) return null;
        byte[] pub = Arrays.copyOfRange(data, 4, 36);
        String sigB64 = b64url(Arrays.copyOfRange(data, 36, ISSUE_FILE_LEN));
        return verify(pub, issueMessage(uidHex), sigB64) ? pub : null;
    }

    // -------------------------------------------------------------------- RECORD

    public static final String NO_RECORD = "-";

    /** The exact message that is signed over a read record. */
    public static String recordMessage(String uidHex, byte[] fileData) {
        try {
            String h = hex(MessageDigest.getInstance("SHA-256").digest(fileData)).toLowerCase();
            return "NFCSIGN-RECORD1|" + uidHex + "|" + h;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);  // unreachable: JVMs always implement SHA-256
        }
    }

    /** Offline checks for a signing-URL fragment against a filed key. */
    public static boolean verifyFragment(byte[] filedKey, String uidHex, String fragment) {
        String[] p = fragment.split("\\.", -1);
        if (p.length != 4 || !VERSION.equals(p[0])) return false;
        return verify(filedKey, signedMessage(uidHex, p[1], p[2]), p[3]);
    }

    // -------------------------------------------------------------- SUN builder

    public static byte[] deriveTagKey(byte[] masterKey, byte[] uid) {
        return deriveTagKey(masterKey, uid, 1);
    }

    /**
     * Derives the per-tag key: AES-128 CMAC under the master key
     * over  0x01 || UID || label  (|| keyVersion when keyVersion ≥ 2).
     *
     * keyVersion 0 is the factory key (all zeros), keyVersion n ≥ 1 the tag key after the
     * n-th re-signing. Key version 1 carries no version byte.
     */
    public static byte[] deriveTagKey(byte[] masterKey, byte[] uid, int keyVersion) {
        if (keyVersion == 0) return new byte[16];
        if (keyVersion < 0 || keyVersion > 0xFF)
            throw new IllegalArgumentException("key version 0..255");
        byte[] label = "NFCSIGN1".getBytes(StandardCharsets.US_ASCII);
        CMac cmac = new CMac(AESEngine.newInstance());
        cmac.init(new KeyParameter(masterKey));
        cmac.update((byte) 0x01);
        cmac.update(uid, 0, uid.length);
        cmac.update(label, 0, label.length);
        if (keyVersion >= 2) {
            cmac.update((byte) keyVersion);
        }
        byte[] k = new byte[16];
        cmac.doFinal(k, 0);
        return k;
    }

    /** NDEF file (NFC Forum Type 4) with URI + PICC data + SUN placeholder zeros. */
    public static final class NdefFile {
        public final byte[] bytes;          // 256 bytes
        /** URL as written into the tag, INCLUDING the scheme (https://, http://). */
        public final String url;
        public final int uidOffset;         // 14 ASCII hex in the URL
        public final int ctrOffset;         // 6 ASCII hex in the URL
        public final int macInputOffset;    // start of the MAC input
        public final int macOffset;         // 16 ASCII hex MAC placeholder in the URL

        NdefFile(byte[] bytes, String url, int uidOffset, int ctrOffset,
                 int macInputOffset, int macOffset) {
            this.bytes = bytes; this.url = url; this.uidOffset = uidOffset;
            this.ctrOffset = ctrOffset; this.macInputOffset = macInputOffset;
            this.macOffset = macOffset;
        }
    }

    public static final int NDEF_FILE_SIZE = 256;
    private static final int URL_START = 7;  // 2-byte length + 5-byte record header

    /**
     * @param host URL prefix including the scheme (http:// or https://)
     * @param blankedFragment fragment appended after '#'
     */
    public static NdefFile ndefFile(String host, String blankedFragment) {
        // https:// uses URI prefix code 0x04, http:// uses 0x03.
        boolean tls;
        String body;
        int schemePrefixCode;
        if (host.startsWith("https://")) {
            tls = true; body = host.substring(8); schemePrefixCode = 0x04;
        } else if (host.startsWith("http://")) {
            tls = false; body = host.substring(7); schemePrefixCode = 0x03;
        } else {
            throw new IllegalArgumentException("host must start with http(s)://");
        }
        // Zero placeholders for UID, counter and MAC.
        String url = body + "?u=00000000000000&c=000000&m=0000000000000000#" + blankedFragment;
        byte[] ascii = url.getBytes(StandardCharsets.US_ASCII);

        int ndefRecordLength = 5 + ascii.length;     // header + URI record
        // payload = uri-code byte (1) + ascii URL
        int ndefPayloadLength = ascii.length + 1;    // NDEF payload must be <= 255 for SR=1
        if (ndefPayloadLength > 255 || URL_START + ascii.length > NDEF_FILE_SIZE)
            throw new IllegalArgumentException("URL too long: " + ascii.length + " bytes");

        byte[] file = new byte[NDEF_FILE_SIZE];
        file[0] = (byte) (ndefRecordLength >> 8);  // NLEN
        file[1] = (byte) ndefRecordLength;
        file[2] = (byte) 0xD1;  // MB|ME|SR|TNF=well-known
        file[3] = 0x01;         // type-length 1 
        file[4] = (byte) ndefPayloadLength;
        file[5] = 'U';          // type URI
        file[6] = (byte) schemePrefixCode;
        System.arraycopy(ascii, 0, file, URL_START, ascii.length);
        int uParam = url.indexOf("?u=");
        return new NdefFile(file, tls ? "https://" + url : "http://" + url,
                uParam + 10, url.indexOf("&c=") + 10,
                uParam + 8, url.indexOf("&m=") + 10);
    }

    /** Extracts the URI of an (unauthenticated) NDEF file. null if none. */
    public static String parseNdefUrl(byte[] file) {
        if (file.length < URL_START) return null;
        int nlen = ((file[0] & 0xFF) << 8) | (file[1] & 0xFF);
        if ((file[2] & 0x07) != 0x01 || file[3] != 0x01 || file[5] != 'U' || nlen + 2 > file.length)
            return null;  // not a single NDEF record of type URI
        int payloadLength = file[4] & 0xFF;
        if (payloadLength == 0 || URL_START + payloadLength - 1 > file.length) return null;
        String[] prefixes = {"", "http://www.", "https://www.", "http://", "https://"};
        int code = file[6] & 0xFF;
        if (code >= prefixes.length) return null;
        return prefixes[code] + new String(file, URL_START, payloadLength - 1,
                StandardCharsets.US_ASCII);
    }

    // --------------------------------------------------------------- hex helper

    public static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    /** Hex string → bytes with exactly {@code expectedBytes} length; strict validation. */
    public static byte[] unhex(String hex, int expectedBytes) {
        String h = hex.trim();
        if (h.length() != 2 * expectedBytes || !h.matches("[0-9A-Fa-f]*"))
            throw new IllegalArgumentException("expected " + (2 * expectedBytes) + " hex chars");
        byte[] out = new byte[expectedBytes];
        for (int i = 0; i < expectedBytes; i++)
            out[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        return out;
    }
}
