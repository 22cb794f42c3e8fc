// Stands in for an NTAG 424 DNA tag held to the phone: the NFC service's INfcTag binder for one
// discovered tag (IsoDep talks to it), and the android.nfc.Tag the phone delivers at discovery.
package stubs;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

import android.nfc.FormatException;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.annotation.Implements;

/**
 * Use: {@code @Config(shadows = {TagStandIn.RealIsoDep.class, TagStandIn.RealBasicTagTechnology.class})},
 * then hand {@code TagStandIn.tag(chip)} to the activity in an ACTION_TAG_DISCOVERED intent.
 */
public final class TagStandIn extends INfcTag.Default {

    /** Robolectric's ShadowIsoDep answers canned bytes; this empty shadow restores the real IsoDep. */
    @Implements(IsoDep.class)
    public static final class RealIsoDep {
    }

    /** Restores the real connect/transceive/close, so they reach the INfcTag. */
    @Implements(className = "android.nfc.tech.BasicTagTechnology")
    public static final class RealBasicTagTechnology {
    }

    private static final int HANDLE = 1;
    private static final int SUCCESS = 0, ERROR_CONNECT = -5, ERROR_NOT_SUPPORTED = -21;
    // A short APDU at most: NTAG 424 DNA takes no extended-length APDUs.
    private static final int MAX_TRANSCEIVE = 261;
    private static final int DEFAULT_TIMEOUT = 618;
    // The NFC service honours only the Tag of the latest discovery (Tag.getTagService checks it).
    private static final AtomicLong COOKIES = new AtomicLong();
    private static volatile long currentCookie = -1;

    private final Ntag424Chip chip;
    private int timeout = DEFAULT_TIMEOUT;

    private TagStandIn(Ntag424Chip chip) {
        this.chip = chip;
    }

    /**
     * Discovers the tag as a phone does: activates it, reads its NDEF message through the ISO
     * commands (so a SUN mirror and its read counter apply) and builds the Tag. Tags built before
     * go out of date, as on a phone.
     */
    public static Tag tag(Ntag424Chip chip) {
        return tag(chip, chip.uid());
    }

    /** The same chip configured for Random ID: it answers anticollision with 08 and 3 random bytes. */
    public static Tag randomIdTag(Ntag424Chip chip) {
        byte[] id = new byte[4];
        new SecureRandom().nextBytes(id);
        id[0] = 0x08;
        return tag(chip, id);
    }

    /** A tag whose anticollision id is {@code id} (e.g. a 4-byte one) in front of {@code chip}. */
    public static Tag tag(Ntag424Chip chip, byte[] id) {
        if (!chip.isPresent()) throw new IllegalStateException("a tag out of the field cannot be discovered");
        TagStandIn service = new TagStandIn(chip);
        chip.reactivate();
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0x20);                                  // ISO 14443-4 compliant
        nfcA.putByteArray("atqa", new byte[] {(byte) (id.length == 7 ? 0x44 : 0x04), 0x03});
        Bundle isoDep = new Bundle();
        isoDep.putByteArray("histbytes", new byte[] {(byte) 0x80});       // from the ATS 06 77 77 71 02 80
        Bundle ndef = service.detectNdef();
        long cookie = COOKIES.incrementAndGet();
        currentCookie = cookie;
        int[] techs = ndef == null
                ? new int[] {TagTechnology.NFC_A, TagTechnology.ISO_DEP}
                : new int[] {TagTechnology.NFC_A, TagTechnology.ISO_DEP, TagTechnology.NDEF};
        Bundle[] extras = ndef == null ? new Bundle[] {nfcA, isoDep} : new Bundle[] {nfcA, isoDep, ndef};
        return new Tag(id.clone(), techs, extras, HANDLE, cookie, service);
    }

    public Ntag424Chip chip() {
        return chip;
    }

    /**
     * NFC Forum Type 4 NDEF detection as the phone's NFC stack runs it: select the application,
     * read the CC, select the NDEF file, read NLEN, then the message. Null when it finds no NDEF.
     */
    private Bundle detectNdef() {
        try {
            if (!ok(send("00A4040007D276000085010100")) || !ok(send("00A4000C02E103"))) return null;
            byte[] cc = send("00B000000F");
            if (!ok(cc) || cc.length != 17 || cc[7] != 0x04) return null;
            int mle = u16(cc, 3), fileId = u16(cc, 9), maxSize = u16(cc, 11);
            byte[] select = Ntag424Chip.hex("00A4000C02" + String.format("%04X", fileId));
            if (!ok(chip.transceive(select))) return null;
            byte[] head = send("00B0000002");
            if (!ok(head)) return null;
            int nlen = u16(head, 0);
            if (nlen > maxSize - 2) return null;
            byte[] message = new byte[nlen];
            for (int at = 0, chunk; at < nlen; at += chunk) {
                chunk = Math.min(Math.min(mle, 255), nlen - at);
                int offset = 2 + at;
                byte[] r = chip.transceive(new byte[] {
                        0x00, (byte) 0xB0, (byte) (offset >> 8), (byte) offset, (byte) chunk});
                if (!ok(r) || r.length != chunk + 2) return null;
                System.arraycopy(r, 0, message, at, chunk);
            }
            Bundle b = new Bundle();
            if (nlen > 0) {
                try {
                    b.putParcelable(Ndef.EXTRA_NDEF_MSG, new NdefMessage(message));
                } catch (FormatException e) {
                    // Unparsable content: the phone still reports an NDEF tag, without a message.
                }
            }
            b.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, maxSize - 2);
            // CC write access 00 is free writing; anything else makes the phone report read-only.
            b.putInt(Ndef.EXTRA_NDEF_CARDSTATE,
                    cc[14] == 0 ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
            b.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_4);
            return b;
        } catch (Ntag424Chip.Lost e) {
            return null;
        }
    }

    private byte[] send(String apdu) throws Ntag424Chip.Lost {
        return chip.transceive(Ntag424Chip.hex(apdu));
    }

    private static boolean ok(byte[] r) {
        return r.length >= 2 && r[r.length - 2] == (byte) 0x90 && r[r.length - 1] == 0x00;
    }

    private static int u16(byte[] b, int off) {
        return (b[off] & 0xFF) << 8 | (b[off + 1] & 0xFF);
    }

    // ------------------------------------------------------------------ INfcTag, as IsoDep uses it

    @Override
    public int connect(int handle, int technology) {
        if (!chip.isPresent()) return ERROR_CONNECT;
        return technology == TagTechnology.NFC_A || technology == TagTechnology.ISO_DEP
                || technology == TagTechnology.NDEF ? SUCCESS : ERROR_NOT_SUPPORTED;
    }

    /** close() reconnects: the phone reactivates the tag, so selection and session are gone. */
    @Override
    public int reconnect(int handle) {
        if (!chip.isPresent()) return ERROR_CONNECT;
        chip.reactivate();
        return SUCCESS;
    }

    @Override
    public boolean isPresent(int handle) {
        return chip.isPresent();
    }

    @Override
    public TransceiveResult transceive(int handle, byte[] data, boolean raw) {
        if (data.length > MAX_TRANSCEIVE)
            return new TransceiveResult(TransceiveResult.RESULT_EXCEEDED_LENGTH, null);
        try {
            return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, chip.transceive(data));
        } catch (Ntag424Chip.Lost e) {
            return new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
        }
    }

    @Override
    public int setTimeout(int technology, int timeout) {
        this.timeout = timeout;
        return SUCCESS;
    }

    @Override
    public int getTimeout(int technology) {
        return timeout;
    }

    @Override
    public void resetTimeouts() {
        timeout = DEFAULT_TIMEOUT;
    }

    @Override
    public int getMaxTransceiveLength(int technology) {
        return MAX_TRANSCEIVE;
    }

    @Override
    public boolean getExtendedLengthApdusSupported() {
        return false;
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return cookie == currentCookie;
    }

    @Override
    public String toString() {
        return "TagStandIn " + Ntag424Chip.hexString(chip.uid());
    }
}
