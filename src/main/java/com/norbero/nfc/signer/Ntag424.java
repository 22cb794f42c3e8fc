package com.norbero.nfc.signer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Driver for the NXP NTAG 424 DNA (NT4H2421Gx) over ISO-DEP: native commands wrapped in ISO
 * 7816-4 APDUs, AuthenticateEV2First and AES secure messaging (CommMode.Plain, MAC and Full) as
 * the data sheet and AN12196 define them, plus the NFC Forum Type 4 read of the NDEF file.
 */
final class Ntag424 {

    /** Sends one APDU and returns the response with its status word; IsoDep::transceive fits. */
    @FunctionalInterface
    interface Transceiver {
        byte[] transceive(byte[] apdu) throws IOException;
    }

    /** The chip answered with an error status word. */
    static final class Ntag424Exception extends IOException {
        private final int status;

        Ntag424Exception(String message, int status) {
            super(message);
            this.status = status;
        }

        /** SW1SW2 as sent by the chip, e.g. 0x91AE or 0x6A82. */
        int status() {
            return status;
        }
    }

    /** How a command and its response are protected (data sheet 9.1.8 - 9.1.10). */
    private enum Mode { PLAIN, MAC, FULL }

    private static final byte[] EMPTY = new byte[0];
    private static final byte[] ZERO_IV = new byte[16];
    /** ISO DF name of the NDEF application; this name selects the application itself. */
    private static final byte[] NDEF_AID = {(byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01};
    /** Data bytes per ReadData/WriteData/ISOReadBinary: keeps every APDU well below the short
     *  APDU limits (WriteData takes at most 248 bytes, responses at most 256 with MAC/padding). */
    private static final int CHUNK = 128;

    /** Read_Sig: the data sheet lists 91 00, AN12196's example shows 91 90; both are success. */
    private static final int STATUS_90_OK = 1;
    /** ChangeKey of the authenticated key: the chip drops the session and sends no MAC. */
    private static final int ENDS_SESSION = 2;

    private final Transceiver io;
    private final SecureRandom random = new SecureRandom();

    // The secure messaging session; ti == null while not authenticated.
    private byte[] ti;
    private byte[] encKey;
    private byte[] macKey;
    private int cmdCtr;

    Ntag424(Transceiver io) {
        this.io = io;
    }

    // ------------------------------------------------------------------ selection

    /** ISOSelectFile of the NDEF application by DF name; ends any authentication. */
    void selectNdefApplication() throws IOException {
        // Selecting the application resets the chip's authentication state, so ours goes too.
        endSession();
        byte[] apdu = new byte[6 + NDEF_AID.length];
        apdu[1] = (byte) 0xA4;
        apdu[2] = 0x04;
        apdu[4] = (byte) NDEF_AID.length;
        System.arraycopy(NDEF_AID, 0, apdu, 5, NDEF_AID.length);
        int sw = sw(io.transceive(apdu));
        if (sw != 0x9000)
            throw new Ntag424Exception("ISOSelectFile of the NDEF application refused: "
                    + hex(sw), sw);
    }

    // ----------------------------------------------------------------------- keys

    int getKeyVersion(int keyNo) throws IOException {
        byte[] r = command("GetKeyVersion", 0x64, new byte[] {(byte) keyNo}, EMPTY,
                ti != null ? Mode.MAC : Mode.PLAIN, 0);
        if (r.length != 1) throw new IOException("GetKeyVersion: " + r.length + " bytes returned");
        return r[0] & 0xFF;
    }

    /**
     * AuthenticateEV2First with an AES key. Returns false when the chip rejects the key
     * (AUTHENTICATION_ERROR); any other fault throws.
     */
    boolean authenticateEV2First(int keyNo, byte[] key) throws IOException {
        checkKey(key);
        // A failed or new First authentication leaves no old session on the chip.
        endSession();
        // LenCap 00: no PCDcap2, which asks for AES (not LRP) secure messaging.
        byte[] r1 = io.transceive(new byte[] {(byte) 0x90, 0x71, 0x00, 0x00, 0x02,
                (byte) keyNo, 0x00, 0x00});
        int sw1 = sw(r1);
        if (sw1 == 0x91AE) return false;
        if (sw1 != 0x91AF) throw error("AuthenticateEV2First", sw1);
        if (r1.length != 18) throw new IOException("AuthenticateEV2First: bad part 1 length");
        byte[] rndB = cbc(key, ZERO_IV, Arrays.copyOf(r1, 16), false);
        byte[] rndA = new byte[16];
        random.nextBytes(rndA);

        byte[] part2 = cbc(key, ZERO_IV, concat(rndA, rotateLeft(rndB)), true);
        byte[] r2 = io.transceive(wrap(0xAF, part2));
        int sw2 = sw(r2);
        // AUTHENTICATION_ERROR here means the chip found RndB' wrong: we hold another key.
        if (sw2 == 0x91AE) return false;
        if (sw2 != 0x9100) throw error("AuthenticateEV2First", sw2);
        if (r2.length != 34) throw new IOException("AuthenticateEV2First: bad part 2 length");
        // TI || RndA' || PDcap2 || PCDcap2
        byte[] answer = cbc(key, ZERO_IV, Arrays.copyOf(r2, 32), false);
        if (!MessageDigest.isEqual(Arrays.copyOfRange(answer, 4, 20), rotateLeft(rndA)))
            throw new IOException("AuthenticateEV2First: the chip did not prove the key");

        ti = Arrays.copyOf(answer, 4);
        encKey = cmac(key, sessionVector(0xA5, 0x5A, rndA, rndB));
        macKey = cmac(key, sessionVector(0x5A, 0xA5, rndA, rndB));
        cmdCtr = 0;
        return true;
    }

    /**
     * ChangeKey in CommMode.Full. Key 0 (the AppMasterKey, the only key allowed to change
     * keys, so the one authenticated) goes as NewKey || KeyVer and ends the session; the
     * others as (NewKey ^ OldKey) || KeyVer || CRC32NK(NewKey).
     */
    void changeKey(int keyNo, byte[] oldKey, byte[] newKey, byte keyVersion) throws IOException {
        checkKey(newKey);
        byte[] header = {(byte) keyNo};
        if (keyNo == 0) {
            command("ChangeKey", 0xC4, header, concat(newKey, new byte[] {keyVersion}),
                    Mode.FULL, ENDS_SESSION);
        } else {
            checkKey(oldKey);
            command("ChangeKey", 0xC4, header,
                    concat(xor(newKey, oldKey), new byte[] {keyVersion}, crc32nk(newKey)),
                    Mode.FULL, 0);
        }
    }

    // ---------------------------------------------------------------------- files

    /**
     * ChangeFileSettings. Authenticated it goes in CommMode.Full (the Change right is a key);
     * unauthenticated in plain, which the chip only takes when the Change right is free.
     */
    void changeFileSettings(int fileNo, byte[] settings) throws IOException {
        command("ChangeFileSettings", 0x5F, new byte[] {(byte) fileNo}, settings,
                ti != null ? Mode.FULL : Mode.PLAIN, 0);
    }

    /** GetFileSettings: FileType, FileOption, AccessRights, FileSize [, SDM settings]. */
    byte[] getFileSettings(int fileNo) throws IOException {
        return command("GetFileSettings", 0xF5, new byte[] {(byte) fileNo}, EMPTY,
                ti != null ? Mode.MAC : Mode.PLAIN, 0);
    }

    /** WriteData in CommMode.Plain, one command per chunk so each part is written whole. */
    void writeDataPlain(int fileNo, int offset, byte[] data) throws IOException {
        for (int done = 0; done < data.length; ) {
            int n = Math.min(CHUNK, data.length - done);
            byte[] header = concat(new byte[] {(byte) fileNo}, le3(offset + done), le3(n));
            command("WriteData", 0x8D, header, Arrays.copyOfRange(data, done, done + n),
                    Mode.PLAIN, 0);
            done += n;
        }
    }

    /**
     * ReadData. Unauthenticated the chip answers plain or refuses; authenticated the file's
     * own CommMode applies, so it is looked up first.
     */
    byte[] readData(int fileNo, int offset, int length) throws IOException {
        if (length <= 0) throw new IllegalArgumentException("length must be positive");
        Mode mode = ti != null ? fileCommMode(fileNo) : Mode.PLAIN;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int done = 0; done < length; ) {
            int n = Math.min(CHUNK, length - done);
            byte[] part = command("ReadData", 0xAD,
                    concat(new byte[] {(byte) fileNo}, le3(offset + done), le3(n)), EMPTY, mode, 0);
            if (part.length != n)
                throw new IOException("ReadData: " + part.length + " of " + n + " bytes");
            out.write(part, 0, n);
            done += n;
        }
        return out.toByteArray();
    }

    /** Read_Sig: the 56-byte NXP originality signature (plain unless authenticated). */
    byte[] readSignature() throws IOException {
        return command("Read_Sig", 0x3C, new byte[] {0x00}, EMPTY,
                ti != null ? Mode.FULL : Mode.PLAIN, STATUS_90_OK);
    }

    /**
     * Reads the NDEF file as a phone reads a Type 4 tag, unauthenticated so the chip's SUN
     * mirror fills in UID, counter and MAC. Returns the file from its 2-byte NLEN on.
     */
    byte[] readNdefFile() throws IOException {
        selectNdefApplication();
        // ISOSelectFile of the NDEF file by its file identifier E104, no FCI.
        int sw = sw(io.transceive(new byte[] {0x00, (byte) 0xA4, 0x00, 0x0C, 0x02,
                (byte) 0xE1, 0x04}));
        if (sw != 0x9000)
            throw new Ntag424Exception("select of NDEF file E104 refused: " + hex(sw), sw);

        byte[] nlen = readBinary(0, 2);
        if (nlen.length != 2) throw new IOException("NDEF file shorter than its NLEN");
        int end = 2 + (((nlen[0] & 0xFF) << 8) | (nlen[1] & 0xFF));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(nlen, 0, 2);
        // Later reads of the same file reuse the read counter of the first, so chunks agree.
        for (int offset = 2; offset < end; ) {
            int want = Math.min(CHUNK, end - offset);
            byte[] part = readBinary(offset, want);
            out.write(part, 0, part.length);
            offset += part.length;
            if (part.length < want) break; // the file ends before NLEN says
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------- file settings

    /** FileOption (plain, no SDM) and access rights for ChangeFileSettings. */
    static byte[] fileSettings(int read, int write, int readWrite, int change) {
        return new byte[] {0x00, access(readWrite, change), access(read, write)};
    }

    /**
     * Settings with SUN on: UID and SDMReadCtr mirrored as ASCII in plain, an SDMMAC by key
     * sdmKey over the file bytes from macInputOffset up to macOffset. Offsets count from the
     * start of the file, i.e. from NLEN's first byte, as the chip counts them.
     */
    static byte[] sunFileSettings(int read, int write, int readWrite, int change, int sdmKey,
                                  int uidOffset, int ctrOffset, int macInputOffset, int macOffset) {
        if (sdmKey < 0 || sdmKey > 4) throw new IllegalArgumentException("SDM key 0..4");
        if (macInputOffset > macOffset)
            throw new IllegalArgumentException("MAC input must start at or before the MAC");
        return concat(new byte[] {
                0x40,                       // SDM and mirroring on, CommMode.Plain
                access(readWrite, change), access(read, write),
                (byte) 0xC1,                // UID + SDMReadCtr mirrored, ASCII encoding
                (byte) 0xFF,                // RFU, SDMCtrRet: no GetFileCounters, the URL has it
                (byte) (0xE0 | sdmKey)},    // SDMMetaRead Eh = plain PICCData, SDMFileRead = key
                le3(uidOffset), le3(ctrOffset), le3(macInputOffset), le3(macOffset));
    }

    /** One access-rights byte: high nibble, low nibble (data sheet 8.2.3.3, LSB first). */
    private static byte access(int high, int low) {
        if ((high & ~0xF) != 0 || (low & ~0xF) != 0)
            throw new IllegalArgumentException("access condition 0..F");
        return (byte) (high << 4 | low);
    }

    // ---------------------------------------------------------- secure messaging

    /**
     * One native command in the given mode. In a session every command counts, plain ones too
     * (data sheet 9.1.2), and any error status ends the session on the chip (9.1.9).
     */
    private byte[] command(String name, int cmd, byte[] header, byte[] data, Mode mode, int flags)
            throws IOException {
        if (mode != Mode.PLAIN && ti == null)
            throw new IllegalStateException(name + " needs an authenticated session");
        boolean inSession = ti != null;
        byte[] body = mode == Mode.FULL && data.length > 0 ? encrypt(data) : data;
        byte[] payload = concat(header, body);
        if (mode != Mode.PLAIN)
            payload = concat(payload,
                    macT(concat(new byte[] {(byte) cmd}, le2(cmdCtr), ti, header, body)));

        byte[] r = io.transceive(wrap(cmd, payload));
        int sw = sw(r);
        ByteArrayOutputStream resp = new ByteArrayOutputStream();
        resp.write(r, 0, r.length - 2);
        // A chained response is one response for MAC and counter alike.
        while (sw == 0x91AF) {
            r = io.transceive(wrap(0xAF, EMPTY));
            sw = sw(r);
            resp.write(r, 0, r.length - 2);
        }
        int rc = sw & 0xFF;
        if ((sw >> 8) != 0x91 || (rc != 0x00 && !(rc == 0x90 && (flags & STATUS_90_OK) != 0))) {
            endSession();
            throw error(name, sw);
        }
        byte[] out = resp.toByteArray();
        if (!inSession) return out;

        cmdCtr = (cmdCtr + 1) & 0xFFFF;
        if ((flags & ENDS_SESSION) != 0) {
            endSession();
            return out;
        }
        if (mode == Mode.PLAIN) return out;

        if (out.length < 8) {
            endSession();
            throw new IOException(name + ": response without MAC");
        }
        byte[] respBody = Arrays.copyOf(out, out.length - 8);
        byte[] expected = macT(concat(new byte[] {(byte) rc}, le2(cmdCtr), ti, respBody));
        if (!MessageDigest.isEqual(expected, Arrays.copyOfRange(out, out.length - 8, out.length))) {
            endSession();
            throw new IOException(name + ": response MAC does not verify");
        }
        return mode == Mode.FULL && respBody.length > 0 ? decrypt(respBody) : respBody;
    }

    /** CommMode a ReadData of this file takes while authenticated. */
    private Mode fileCommMode(int fileNo) throws IOException {
        byte[] s = getFileSettings(fileNo);
        if (s.length < 4) throw new IOException("GetFileSettings: " + s.length + " bytes returned");
        // Free Read or ReadWrite access is served plain whatever the file's CommMode.
        if ((s[3] & 0xF0) == 0xE0 || (s[2] & 0xF0) == 0xE0) return Mode.PLAIN;
        switch (s[1] & 0x03) {
            case 0x01: return Mode.MAC;
            case 0x03: return Mode.FULL;
            default: return Mode.PLAIN;
        }
    }

    private byte[] readBinary(int offset, int length) throws IOException {
        if (offset > 0x7FFF) throw new IOException("ISOReadBinary offset beyond 32767");
        byte[] r = io.transceive(new byte[] {0x00, (byte) 0xB0, (byte) (offset >> 8),
                (byte) offset, (byte) length});
        int sw = sw(r);
        if (sw != 0x9000) throw new Ntag424Exception("ISOReadBinary refused: " + hex(sw), sw);
        return Arrays.copyOf(r, r.length - 2);
    }

    /** E(SesAuthENCKey) in CBC with the command IV, ISO 9797-1 method 2 padding. */
    private byte[] encrypt(byte[] data) {
        byte[] padded = Arrays.copyOf(data, (data.length / 16 + 1) * 16);
        padded[data.length] = (byte) 0x80;
        return cbc(encKey, iv(0xA5, 0x5A), padded, true);
    }

    /** Response data: IV from the counter after the increment, then the padding removed. */
    private byte[] decrypt(byte[] data) throws IOException {
        if (data.length % 16 != 0) {
            endSession();
            throw new IOException("encrypted response not in whole blocks");
        }
        byte[] plain = cbc(encKey, iv(0x5A, 0xA5), data, false);
        int end = plain.length - 1;
        while (end >= 0 && plain[end] == 0) end--;
        if (end < 0 || plain[end] != (byte) 0x80) {
            endSession();
            throw new IOException("encrypted response has bad padding");
        }
        return Arrays.copyOf(plain, end);
    }

    /** IV = E(SesAuthENCKey, label || TI || CmdCtr || 00..00) (data sheet 9.1.4). */
    private byte[] iv(int label1, int label2) {
        byte[] block = new byte[16];
        block[0] = (byte) label1;
        block[1] = (byte) label2;
        System.arraycopy(ti, 0, block, 2, 4);
        block[6] = (byte) cmdCtr;
        block[7] = (byte) (cmdCtr >> 8);
        return cbc(encKey, ZERO_IV, block, true);
    }

    /** MACt: the odd-indexed bytes of the CMAC, i.e. the data sheet's "even-numbered" ones. */
    private byte[] macT(byte[] input) {
        byte[] full = cmac(macKey, input);
        byte[] t = new byte[8];
        for (int i = 0; i < 8; i++) t[i] = full[2 * i + 1];
        return t;
    }

    /**
     * SV1/SV2 = label || 00 01 00 80 || RndA[15..14] || (RndA[13..8] ^ RndB[15..10])
     * || RndB[9..0] || RndA[7..0], with byte 15 first in the arrays (data sheet 9.1.7).
     */
    private static byte[] sessionVector(int label1, int label2, byte[] rndA, byte[] rndB) {
        byte[] sv = new byte[32];
        sv[0] = (byte) label1;
        sv[1] = (byte) label2;
        sv[3] = 0x01;
        sv[5] = (byte) 0x80;
        sv[6] = rndA[0];
        sv[7] = rndA[1];
        for (int i = 0; i < 6; i++) sv[8 + i] = (byte) (rndA[2 + i] ^ rndB[i]);
        System.arraycopy(rndB, 6, sv, 14, 10);
        System.arraycopy(rndA, 8, sv, 24, 8);
        return sv;
    }

    /** The IEEE 802.3 CRC32 without its final inversion, LSB first (AN12196 ChangeKey). */
    private static byte[] crc32nk(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data, 0, data.length);
        long v = ~crc.getValue();
        return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    private void endSession() {
        if (encKey != null) Arrays.fill(encKey, (byte) 0);
        if (macKey != null) Arrays.fill(macKey, (byte) 0);
        ti = encKey = macKey = null;
        cmdCtr = 0;
    }

    // ---------------------------------------------------------------- primitives

    private static byte[] cmac(byte[] key, byte[] data) {
        CMac mac = new CMac(AESEngine.newInstance());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[16];
        mac.doFinal(out, 0);
        return out;
    }

    /** AES-128 CBC over whole blocks, no padding. */
    private static byte[] cbc(byte[] key, byte[] iv, byte[] in, boolean encrypt) {
        BlockCipher aes = AESEngine.newInstance();
        aes.init(encrypt, new KeyParameter(key));
        byte[] out = new byte[in.length];
        byte[] chain = iv.clone();
        for (int i = 0; i < in.length; i += 16) {
            if (encrypt) {
                byte[] block = new byte[16];
                for (int j = 0; j < 16; j++) block[j] = (byte) (in[i + j] ^ chain[j]);
                aes.processBlock(block, 0, out, i);
                chain = Arrays.copyOfRange(out, i, i + 16);
            } else {
                aes.processBlock(in, i, out, i);
                for (int j = 0; j < 16; j++) out[i + j] ^= chain[j];
                chain = Arrays.copyOfRange(in, i, i + 16);
            }
        }
        return out;
    }

    /** Native command wrapped as 90 cmd 00 00 [Lc data] 00. */
    private static byte[] wrap(int cmd, byte[] data) {
        if (data.length > 255) throw new IllegalArgumentException("command data over 255 bytes");
        if (data.length == 0) return new byte[] {(byte) 0x90, (byte) cmd, 0x00, 0x00, 0x00};
        byte[] apdu = new byte[data.length + 6];
        apdu[0] = (byte) 0x90;
        apdu[1] = (byte) cmd;
        apdu[4] = (byte) data.length;
        System.arraycopy(data, 0, apdu, 5, data.length);
        return apdu;
    }

    private static int sw(byte[] r) throws IOException {
        if (r == null || r.length < 2) throw new IOException("no status word in the tag's answer");
        return (r[r.length - 2] & 0xFF) << 8 | (r[r.length - 1] & 0xFF);
    }

    private static Ntag424Exception error(String name, int sw) {
        String what;
        switch (sw) {
            case 0x911C: what = " ILLEGAL_COMMAND_CODE"; break;
            case 0x911E: what = " INTEGRITY_ERROR"; break;
            case 0x9140: what = " NO_SUCH_KEY"; break;
            case 0x917E: what = " LENGTH_ERROR"; break;
            case 0x919D: what = " PERMISSION_DENIED"; break;
            case 0x919E: what = " PARAMETER_ERROR"; break;
            case 0x91AD: what = " AUTHENTICATION_DELAY"; break;
            case 0x91AE: what = " AUTHENTICATION_ERROR"; break;
            case 0x91BE: what = " BOUNDARY_ERROR"; break;
            case 0x91CA: what = " COMMAND_ABORTED"; break;
            case 0x91EE: what = " MEMORY_ERROR"; break;
            case 0x91F0: what = " FILE_NOT_FOUND"; break;
            default: what = "";
        }
        return new Ntag424Exception(name + " refused: " + hex(sw) + what, sw);
    }

    private static void checkKey(byte[] key) {
        if (key == null || key.length != 16)
            throw new IllegalArgumentException("AES-128 key expected");
    }

    private static byte[] rotateLeft(byte[] b) {
        byte[] r = Arrays.copyOfRange(b, 1, b.length + 1);
        r[b.length - 1] = b[0];
        return r;
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] r = new byte[a.length];
        for (int i = 0; i < a.length; i++) r[i] = (byte) (a[i] ^ b[i]);
        return r;
    }

    private static byte[] le2(int v) {
        return new byte[] {(byte) v, (byte) (v >> 8)};
    }

    private static byte[] le3(int v) {
        if (v < 0 || v > 0xFFFFFF) throw new IllegalArgumentException("3-byte value out of range");
        return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16)};
    }

    private static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) n += p.length;
        byte[] out = new byte[n];
        int at = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, at, p.length);
            at += p.length;
        }
        return out;
    }

    private static String hex(int sw) {
        return String.format("%04X", sw);
    }
}
