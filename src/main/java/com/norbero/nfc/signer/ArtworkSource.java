package com.norbero.nfc.signer;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Functions that turn a pasted artwork URL into an editable record draft.
 */
public final class ArtworkSource {

    /**
     * Volatile so rules set on one thread are seen by parse on another.
     */
    private static volatile SourceRules rules;

    /**
     * Stops at whitespace, angle brackets and quotes, so a URL in markup or quoted text ends
     * there.
     */
    private static final Pattern URL = Pattern.compile("https?://[^\\s<>\"']+");
    /**
     * The handle must start with a lowercase letter or digit. find() also matches under a prefix
     * such as "/en/products/dawn".
     */
    private static final Pattern PRODUCTS = Pattern.compile("/products/([a-z0-9][a-z0-9-]*)");

    private ArtworkSource() {}

    /** Pull the first http(s) URL out of pasted text (share payloads come as text). */
    public static String extractUrl(String text) {
        if (text == null) return null;
        Matcher m = URL.matcher(text);
        return m.find() ? m.group().replaceAll("[.,;)]+$", "") : null;
    }

    /** https://<host>/products/<handle>.json, or null if the URL is not a product page. */
    public static String shopifyJsonUrl(String url) {
        try {
            URI u = new URI(url);
            Matcher m = PRODUCTS.matcher(u.getPath());
            return m.find() ? u.getScheme() + "://" + u.getHost() + "/products/" + m.group(1) + ".json" : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The slug shown on records: "/products/dawn.json" and bare "dawn" both → "dawn". */
    public static String workId(String urlOrSlug) {
        try {
            // Characters a URI may not hold, like the space in "Blue Sky_2", would be dashes in
            // the id anyway, so they become dashes before the parse.
            URI u = new URI(urlOrSlug.replaceAll("[^\\w\\-.~:/?#@!$&'()*+,;=%]|%(?![0-9A-Fa-f]{2})", "-"));
            String path = u.getPath();
            Matcher m = PRODUCTS.matcher(path);
            // A path without /products/ falls back to its last segment.
            String slug = m.find() ? m.group(1) : path.replaceAll("/+$", "").replaceAll(".*/", "");
            // Example: "Blue Sky_2" → "blue-sky-2". Capped at 64, with a dash left by the cut
            // trimmed.
            String id = slug.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("(^-+|-+$)", "");
            return id.length() > 64 ? id.substring(0, 64).replaceAll("-+$", "") : id;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Input without a slash is returned trimmed, not slugged. Other input without a scheme gets a
     * placeholder host so the URI parses; only its path is used.
     */
    public static String normalizeWork(String input) {
        String s = input.trim();
        if (!s.contains("/")) return s;
        if (!s.matches("(?i)^https?://.*"))
            s = "https://shop.invalid" + (s.startsWith("/") ? "" : "/") + s;
        return workId(s);
    }

    /** Set the extraction rules loaded from sources.json. */
    public static void useRules(SourceRules r) { rules = r; }

    public static SourceRules rules() { return rules; }

    public static Draft parse(String productJsonUrl, String productJson, JSONObject pageHints) {
        // Read once, so a concurrent useRules cannot swap rules between the check and the use.
        SourceRules r = rules;
        if (r == null) throw new IllegalStateException("sources.json not loaded (ArtworkSource.useRules)");
        Draft d = new Draft();
        d.sourceUrl = productJsonUrl;
        d.work = workId(productJsonUrl);
        r.apply(d, productJsonUrl, productJson, pageHints);
        return d;
    }

    /**
     * Field names here and in set must match the ones in sources.json. An unknown name reads as
     * null and is ignored on set.
     */
    static String get(Draft d, String field) {
        switch (field) {
            case "title": return d.title;
            case "artist": return d.artist;
            case "series": return d.series;
            case "year": return d.year;
            case "medium": return d.medium;
            case "size": return d.size;
            case "artform": return d.artform;
            case "statement": return d.statement;
            case "imageUrl": return d.imageUrl;
            case "notes": return d.notes;
            default: return null;
        }
    }

    static void set(Draft d, String field, String value) {
        switch (field) {
            case "title": d.title = value; break;
            case "artist": d.artist = value; break;
            case "series": d.series = value; break;
            case "year": d.year = value; break;
            case "medium": d.medium = value; break;
            case "size": d.size = value; break;
            case "artform": d.artform = value; break;
            case "statement": d.statement = value; break;
            case "imageUrl": d.imageUrl = value; break;
            case "notes": d.notes = value; break;
        }
    }

    /** Editable result of a source import. */
    public static final class Draft {
        public String sourceUrl, work, title, artist, series, year, medium, size, artform;
        public String statement, imageUrl, notes;
        public String descriptionHtml;
        public long productId;
    }
}
