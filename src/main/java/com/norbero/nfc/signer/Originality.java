package com.norbero.nfc.signer;

import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;

/**
 * NXP's originality check: the chip's 56-byte signature r || s is ECDSA over secp224r1,
 * computed over the 7-byte UID itself (no hash), under a key NXP publishes (AN12196).
 */
final class Originality {

    /** NTAG 424 DNA originality public key, uncompressed point (AN12196). */
    private static final String[][] KEYS = {
            {"NTAG 424 DNA", "04B304DC4C615F5326FE9383DDEC9AA892DF3A57FA7FFB3276192BC0EAA252ED45A865E3B093A3D0DCE5BE29E92F1392CE7DE321E3E5C52B3A"},
    };

    private Originality() {}

    /** The label of the NXP key the signature verifies under for this UID, else null. */
    static String check(byte[] sig, byte[] uid) {
        if (sig == null || sig.length < 56) return null;
        X9ECParameters curve = CustomNamedCurves.getByName("secp224r1");
        ECDomainParameters domain = new ECDomainParameters(
                curve.getCurve(), curve.getG(), curve.getN(), curve.getH());
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(sig, 0, 28));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(sig, 28, 56));
        for (String[] key : KEYS) {
            ECDSASigner verifier = new ECDSASigner();
            verifier.init(false, new ECPublicKeyParameters(
                    curve.getCurve().decodePoint(TagFormat.unhex(key[1], 57)), domain));
            // The UID is the message as it stands: 7 bytes, shorter than the 28-byte order.
            if (verifier.verifySignature(uid, r, s)) return key[0];
        }
        return null;
    }
}
