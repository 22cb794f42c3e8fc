package com.norbero.nfc.signer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the artist's key for a site: the artist posts the proof line
 * on the site, then registers with a signed request.
 */
final class ArtistRegistration {

    private ArtistRegistration() {}

    /**
     * The proof line the artist posts on their site, bound to the
     * artist's own public key.
     */
    static String proofLine(Wallet.Keys keys) {
        // Lowercase hex, matching the "pub" field of requestBody, so the posted line and the
        // registered key read the same.
        return "artfirma-key=" + TagFormat.hex(TagFormat.publicKey(keys.signSeed)).toLowerCase();
    }

    /**
     * Reduce whatever the artist typed to host + path: no scheme, no
     * query, no trailing slash, www dropped.
     */
    static String domain(String raw) {
        String s = raw.trim()
                .replaceFirst("(?i)^https?://", "")
                .replaceFirst("[?#].*$", "")
                .replaceFirst("/+$", "");
        int slash = s.indexOf('/');
        String host = (slash < 0 ? s : s.substring(0, slash))
                .toLowerCase().replaceFirst("^www\\.", "");
        return slash < 0 ? host : host + s.substring(slash);
    }

    /** The signed registration body. */
    static JSONObject requestBody(Wallet.Keys keys, String name, String site, long now) throws JSONException {
        // The payload is turned into a string before signing and sent as that string, so the
        // signature covers these exact bytes.
        String payload = new JSONObject()
                .put("v", 1)
                .put("name", name.trim())
                .put("site", domain(site))
                .put("pub", TagFormat.hex(TagFormat.publicKey(keys.signSeed)).toLowerCase())
                .put("sdm", TagFormat.hex(keys.sdm).toLowerCase())
                .put("ts", now)
                .toString();
        return new JSONObject()
                .put("payload", payload)
                .put("sig", TagFormat.sign(keys.signSeed, "NFCSIGN-ARTIST1|" + payload));
    }

    /** The signed revocation body. */
    static JSONObject revokeBody(Wallet.Keys keys, long now) throws JSONException {
        String payload = new JSONObject()
                .put("v", 1)
                .put("pub", TagFormat.hex(TagFormat.publicKey(keys.signSeed)).toLowerCase())
                .put("ts", now)
                .toString();
        return new JSONObject()
                .put("payload", payload)
                .put("sig", TagFormat.sign(keys.signSeed, "NFCSIGN-REVOKE1|" + payload));
    }

    /** @return null on success, otherwise the error message */
    static String revoke(Wallet.Keys keys) {
        try {
            Http.Reply r = Http.postJson(
                    "https://registry.example/artists/revoke",
                    revokeBody(keys, System.currentTimeMillis()));
            // Any code but 200 is a failure, other 2xx included.
            return r.code == 200 ? null : r.error();
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /** @return null on success, otherwise a message the artist can act on */
    static String register(Wallet.Keys keys, String name, String site) {
        try {
            Http.Reply r = Http.postJson(
                    "https://registry.example/artists",
                    requestBody(keys, name, site, System.currentTimeMillis()));
            if (r.code == 200) return null;
            // A 422 is shown as the proof line being missing, followed by the reply's "how" text,
            // or nothing if it has none.
            if (r.code == 422)
                return "The line was not found on " + domain(site) + " yet. "
                        + new JSONObject(r.text()).optString("how", "");
            return r.error();
        } catch (Exception e) {
            return e.getMessage();
        }
    }
}
