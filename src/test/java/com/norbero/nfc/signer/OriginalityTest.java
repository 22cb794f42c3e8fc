/*
 * Checks that Originality.check returns null for four signatures it must refuse. They are a valid
 * secp224r1 signature over the UID by a freshly generated key, that signature cut to 55 bytes, an
 * all-zero signature, and the valid signature checked against a different UID.
 */
package com.norbero.nfc.signer;

import static org.junit.Assert.assertNull;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.util.BigIntegers;
import org.junit.Test;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

/** The originality check accepts only NXP's key over this very UID. */
public class OriginalityTest {

    @Test
    public void signaturesNotByNxpOverThisUidAreRefused() {
        // On secp224r1, r and s are each 28 bytes, so the raw signature is 56 bytes.
        X9ECParameters c = CustomNamedCurves.getByName("secp224r1");
        ECDomainParameters domain = new ECDomainParameters(c.getCurve(), c.getG(), c.getN(), c.getH());
        ECKeyPairGenerator gen = new ECKeyPairGenerator();
        gen.init(new ECKeyGenerationParameters(domain, new SecureRandom()));
        ECDSASigner signer = new ECDSASigner();
        signer.init(true, gen.generateKeyPair().getPrivate());
        byte[] uid = TagFormat.unhex("04A1B2C3D4E5F6", 7);
        // ECDSASigner takes the seven UID bytes directly as the message value; no hash is applied.
        BigInteger[] rs = signer.generateSignature(uid);
        // r fills bytes 0 to 27 and s fills bytes 28 to 55, each unsigned big-endian and
        // left-padded with zeros.
        byte[] sig = new byte[56];
        BigIntegers.asUnsignedByteArray(rs[0], sig, 0, 28);
        BigIntegers.asUnsignedByteArray(rs[1], sig, 28, 28);

        assertNull(Originality.check(sig, uid));                                          // another key
        assertNull(Originality.check(Arrays.copyOf(sig, 55), uid));                       // too short
        assertNull(Originality.check(new byte[56], uid));                                 // r = s = 0
        // Only the last UID byte differs, so the signature no longer matches the message it is
        // checked against.
        assertNull(Originality.check(sig, TagFormat.unhex("04A1B2C3D4E5F7", 7)));         // another UID
    }
}
