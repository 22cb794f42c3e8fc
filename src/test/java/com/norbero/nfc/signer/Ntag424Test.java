package com.norbero.nfc.signer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import stubs.Ntag424Chip;

/** The app's NTAG 424 DNA driver against the chip stand-in: its error paths and the SUN settings. */
public class Ntag424Test {

    @Test
    public void refusedKeyIsFalseAndErrorStatusesThrow() throws Exception {
        Ntag424Chip chip = new Ntag424Chip();
        Ntag424 tag = new Ntag424(chip::transceive);
        tag.selectNdefApplication();
        byte[] other = new byte[16];
        other[15] = 1;
        assertFalse(tag.authenticateEV2First(0, other));
        assertTrue(tag.authenticateEV2First(0, new byte[16]));
        Ntag424.Ntag424Exception e = assertThrows(Ntag424.Ntag424Exception.class, () -> tag.getKeyVersion(5));
        assertEquals(0x9140, e.status());
        assertTrue(e.getMessage(), e.getMessage().contains("NO_SUCH_KEY"));
        // The error ended the session on both sides: the next command goes plain and is answered.
        assertEquals(0, tag.getKeyVersion(0));

        e = assertThrows(Ntag424.Ntag424Exception.class,
                () -> new Ntag424(apdu -> new byte[] {0x6A, (byte) 0x82}).selectNdefApplication());
        assertEquals(0x6A82, e.status());
        assertTrue(e.getMessage(), e.getMessage().contains("ISOSelect"));
    }

    @Test
    public void sunSettingsPointAtTheUrlPlaceholders() throws Exception {
        TagFormat.NdefFile f = TagFormat.ndefFile("https://purl.org/artfirma/v", "1.w.h.s");
        byte[] settings = Ntag424.sunFileSettings(0xE, 0, 0, 0, 1,
                f.uidOffset, f.ctrOffset, f.macInputOffset, f.macOffset);
        // FileOption, AccessRights (RW|Change, Read|Write), SDMOptions, SDMAccessRights
        // (RFU|CtrRet, MetaRead|FileRead), then UID, counter, MAC input and MAC offsets LSB first.
        assertEquals("4000E0C1FFE1" + "1D0000" + "2E0000" + "1B0000" + "370000", TagFormat.hex(settings));
        String file = new String(f.bytes, StandardCharsets.US_ASCII);
        assertEquals("u=00000000000000&c=", file.substring(f.macInputOffset, f.ctrOffset));
        assertEquals("000000&m=0000000000000000#", file.substring(f.ctrOffset, f.macOffset + 17));

        // The chip takes them as writeTag sends them, and mirrors into exactly those places.
        Ntag424Chip chip = new Ntag424Chip();
        Ntag424 tag = new Ntag424(chip::transceive);
        tag.selectNdefApplication();
        assertTrue(tag.authenticateEV2First(0, new byte[16]));
        tag.changeFileSettings(2, Ntag424.fileSettings(0xE, 0xE, 0, 0));
        tag.writeDataPlain(2, 0, f.bytes);
        tag.changeFileSettings(2, settings);
        String url = TagFormat.parseNdefUrl(tag.readNdefFile());
        assertTrue(url, url.matches("https://purl\\.org/artfirma/v\\?u=" + TagFormat.hex(chip.uid())
                + "&c=000001&m=(?!0{16})[0-9A-F]{16}#1\\.w\\.h\\.s"));
    }
}
