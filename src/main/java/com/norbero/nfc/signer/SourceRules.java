package com.norbero.nfc.signer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * The data-driven rule engine behind ArtworkSource. No per-site code: each
 * source in sources.json matches a page by URL, meta tags, JSON-LD or product
 * data, and fills artwork fields from CSS selectors, meta tags, JSON-LD paths
 * or lines of the product description.
 */
public final class SourceRules {

    public static final int VERSION = 2;
    static final String[] FIELDS = {"artist", "title", "year", "artform", "medium",
        "size", "series", "notes", "statement", "imageUrl"};

    // A <br> is kept in the text as the invisible BR char; the rule's "br"
    // names what it becomes (" " by default).
    private static final char BR = 1;
    private static final Pattern WIDE = Pattern.compile(
        "[\\u00A0\\u2000-\\u200B\\u202F\\u205F\\u3000]"); // nbsp and inline Unicode spaces just read as spaces
    private static final Pattern SPACES = Pattern.compile("[ \\t\\n\\r\\f\\u000B]+");
    private static final Pattern AROUND_BR = Pattern.compile(" ?" + BR + " ?");

    public static SourceRules parse(String json) {
        try {
            JSONObject root = new JSONObject(json);
            if (root.optInt("v") != VERSION || root.optJSONArray("sources") == null)
                throw new IllegalArgumentException("sources.json: v" + root.optInt("v"));
            return new SourceRules(root);
        } catch (JSONException e) {
            throw new IllegalArgumentException("sources.json: " + e.getMessage());
        }
    }

    final JSONObject json;

    private SourceRules(JSONObject json) {
        this.json = json;
    }

    /**
     * Normalise only whitespace: non-breaking and inline-Unicode spaces read as
     * spaces, runs collapse to one space, and each BR together with a space on
     * either side becomes the rule-named separator. Returns null when nothing
     * is left after trimming.
     */
    static String norm(String s, String sep) {
        if (s == null) return null;
        s = WIDE.matcher(s).replaceAll(" ");
        s = SPACES.matcher(s).replaceAll(" ");
        s = AROUND_BR.matcher(s).replaceAll(Matcher.quoteReplacement(sep)).trim();
        return s.isEmpty() ? null : s;
    }

    static String norm(String s) {
        return norm(s, " ");
    }

    /** Visible text with <br> as BR, in document order. script/style and
     *  elements matching the exclude selector are hidden. */
    private static void textOf(Element el, String excl, StringBuilder out) {
        for (Node n : el.childNodes()) {
            if (n instanceof TextNode) {
                out.append(((TextNode) n).getWholeText());
            } else if (n instanceof Element) {
                Element e = (Element) n;
                String tag = e.normalName();
                if (tag.equals("br")) out.append(BR);
                else if (tag.equals("script") || tag.equals("style")
                    || (excl != null && e.is(excl))) { /* hidden */ }
                else {
                    out.append(' ');
                    textOf(e, excl, out);
                    out.append(' ');
                }
            }
        }
    }

    /** JSON-LD values come scalar or wrapped in arrays; this unwraps to the
     *  first element. */
    private static Object first(Object v) {
        while (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            v = a.length() > 0 ? a.opt(0) : null;
        }
        return v;
    }

    private static String scalar(Object v) {
        if (v instanceof String) return norm((String) v);
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            return (d == Math.rint(d) && !Double.isInfinite(d))
                ? String.valueOf((long) d) : String.valueOf(d);
        }
        return null; // JSON booleans are not field values
    }

    private static JSONObject findType(Object node, String type) {
        if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++) {
                JSONObject hit = findType(a.opt(i), type);
                if (hit != null) return hit;
            }
        } else if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            if (type.equals(o.opt("@type"))) return o;
            return findType(o.opt("@graph"), type);
        }
        return null;
    }

    /** First JSON-LD object of @type across every block on the page. */
    static JSONObject findLd(Document doc, String type) {
        for (Element s : doc.select("script")) {
            if (!s.attr("type").toLowerCase().contains("application/ld+json")) continue;
            try {
                String body = s.data().trim();
                Object parsed = body.startsWith("[") ? new JSONArray(body) : new JSONObject(body);
                JSONObject hit = findType(parsed, type);
                if (hit != null) return hit;
            } catch (Exception e) { /* non-JSON block: try the next one */ }
        }
        return null;
    }

    /** The content of the first <meta> matching property= or name=; null when
     *  that entry has no content attribute. */
    static String metaValue(Document doc, String name) {
        for (Element m : doc.select("meta")) {
            if (!name.equals(m.attr("property")) && !name.equals(m.attr("name"))) continue;
            return m.hasAttr("content") ? m.attr("content") : null;
        }
        return null;
    }

    /** Walks a dot-separated path through JSON-LD objects and arrays. When the
     *  path ends at an object, the "pick" keys are tried in order. */
    private static String jsonld(JSONObject root, String path, JSONArray pick) {
        Object node = root;
        for (String key : path.split("\\.")) {
            Object cur = first(node);
            node = (cur instanceof JSONObject) ? ((JSONObject) cur).opt(key) : null;
        }
        Object v = first(node);
        if (v instanceof JSONObject) {
            for (int i = 0; pick != null && i < pick.length(); i++) {
                String r = scalar(first(((JSONObject) v).opt(pick.optString(i))));
                if (r != null) return r;
            }
            return null;
        }
        return scalar(v);
    }

    /** The text a rule converts, before its post pipeline. */
    private static String fromElement(Element el, JSONObject rule) {
        if (el == null) return null;
        String type = rule.optString("type", "text");
        if (type.equals("attr")) {
            return el.hasAttr(rule.optString("attr")) ? norm(el.attr(rule.optString("attr"))) : null;
        }
        if (type.equals("html")) {
            String h = el.html().trim();
            return h.isEmpty() ? null : h;
        }
        StringBuilder text = new StringBuilder();
        textOf(el, rule.has("exclude") ? rule.optString("exclude") : null, text);
        return norm(text.toString(), rule.has("br") ? rule.optString("br") : " ");
    }

    /** regex keeps the first capture group (or the whole match); number drops
     *  anything not numeric; both are fail-soft -> "no value". */
    private static String post(String v, JSONObject rule) {
        if (v != null && rule.has("regex")) {
            Matcher m = Pattern.compile(rule.optString("regex")).matcher(v);
            v = m.find() ? norm(m.groupCount() >= 1 && m.group(1) != null ? m.group(1) : m.group()) : null;
        }
        if (v != null && rule.optBoolean("number") && !v.matches("-?\\d+(?:\\.\\d+)?")) v = null;
        return v;
    }

    private static List<String> selectors(JSONObject rule) {
        List<String> out = new ArrayList<>();
        Object s = rule.opt("selector");
        if (s instanceof String) out.add((String) s);
        else if (s instanceof JSONArray)
            for (int i = 0; i < ((JSONArray) s).length(); i++) out.add(((JSONArray) s).optString(i));
        return out;
    }

    /** Evaluates one field rule. */
    private static String evalRule(JSONObject rule, Document doc, JSONObject ld, JSONObject product) {
        if (rule.has("jsonld"))
            return ld == null ? null : post(jsonld(ld, rule.optString("jsonld"), rule.optJSONArray("pick")), rule);
        if (rule.has("product"))
            return product == null ? null : post(jsonld(product, rule.optString("product"), rule.optJSONArray("pick")), rule);
        if (doc == null) return null;
        if (rule.has("meta")) return post(norm(metaValue(doc, rule.optString("meta"))), rule);
        List<String> sels = selectors(rule);
        if (rule.has("join")) {
            LinkedHashSet<String> parts = new LinkedHashSet<>(); // keeps order, drops duplicates
            for (String s : sels) {
                String v = post(fromElement(doc.selectFirst(s), rule), rule);
                if (v != null) parts.add(v);
            }
            return parts.isEmpty() ? null : String.join(rule.optString("join"), parts);
        }
        for (String s : sels) {
            String v = post(fromElement(doc.selectFirst(s), rule), rule);
            if (v != null) return v;
        }
        return null;
    }

    private static boolean matches(JSONObject m, String url, Document doc, JSONObject product,
                                   JSONObject[] ldOut) {
        if (m == null || m.optBoolean("always")) return true;
        boolean ok = true;
        if (m.optBoolean("product") && product == null) ok = false;
        if (m.has("url") && !Pattern.compile(m.optString("url")).matcher(url).find()) ok = false;
        JSONObject metas = m.optJSONObject("meta");
        if (metas != null) for (Iterator<String> it = metas.keys(); it.hasNext(); ) {
            String name = it.next();
            String got = doc == null ? null : metaValue(doc, name);
            if (got == null || !Pattern.compile(metas.optString(name)).matcher(got).find()) ok = false;
        }
        if (m.has("jsonld")) {
            ldOut[0] = doc == null ? null : findLd(doc, m.optString("jsonld"));
            if (ldOut[0] == null) return false;
        }
        return ok;
    }

    /**
     * Description text as clean lines: anchor elements vanish whole, <br> and
     * block closes become line breaks, other tags are stripped and each line
     * is normalised; empty lines are dropped.
     */
    static List<String> descriptionLines(String html) {
        String h = html.replaceAll("(?is)<a\\b[^>]*>.*?</a>", "");
        h = LINE_BREAKS.matcher(h).replaceAll("\n");
        h = h.replaceAll("<[^>]+>", "");
        h = h.replace("&nbsp;", " ").replace("&amp;", "&");
        List<String> lines = new ArrayList<>();
        for (String l : h.split("\n", -1)) {
            l = norm(l);
            if (l != null) lines.add(l);
        }
        return lines;
    }

    // A <br> and a closing block tag end a line.
    private static final Pattern LINE_BREAKS = Pattern.compile(
        "(?i)<(br|/p|/div|/li|/h[1-6])\\s*/?>");

    private static Pattern linePattern(String decl, boolean icase) {
        return Pattern.compile(decl, icase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
    }

    private static void applyDescription(ArtworkSource.Draft draft, JSONObject rule, String html, Set<String> declaredEmpty) {
        List<String> lines = descriptionLines(html);
        String split = rule.optString("split", "");
        if (!split.isEmpty()) {
            List<String> out = new ArrayList<>();
            for (String l : lines)
                for (String part : l.split(Pattern.quote(split), -1)) {
                    part = norm(part);
                    if (part != null) out.add(part);
                }
            lines = out;
        }
        JSONArray list = rule.optJSONArray("lines");
        for (int si = 0; list != null && si < list.length(); si++) {
            JSONObject sp = list.optJSONObject(si);
            if (sp == null) continue;
            String value = null;
            if (sp.optBoolean("rest")) {
                value = lines.isEmpty() ? null : String.join("\n", lines);
                lines.clear();
            } else if (sp.has("line")) {
                boolean icase = sp.optBoolean("ignoreCase");
                Pattern re = linePattern(sp.optString("line"), icase);
                int i = 0;
                while (i < lines.size() && !re.matcher(lines.get(i)).find()) i++;
                if (i == lines.size()) continue;
                String text = lines.remove(i);
                if (sp.has("next") && i < lines.size()
                    && linePattern(sp.optString("next"), icase).matcher(lines.get(i)).find())
                    text += " " + lines.remove(i);
                JSONArray reps = sp.optJSONArray("replace");
                for (int ri = 0; reps != null && ri < reps.length(); ri++) {
                    JSONArray r = reps.optJSONArray(ri);
                    if (r != null) text = Pattern.compile(r.optString(0)).matcher(text)
                        .replaceAll(Matcher.quoteReplacement(r.optString(1)));
                }
                value = post(text, sp);
            }
            String to = sp.optString("field");
            if (value != null && Arrays.asList(FIELDS).contains(to) && ArtworkSource.get(draft, to) == null
                && !declaredEmpty.contains(to))
                ArtworkSource.set(draft, to, value);
        }
    }

    /**
     * Applies every matching source to {@code draft}: the first source to fill
     * a field keeps it, and a source's description block reads lines out of
     * the product's body_html.
     */
    void apply(ArtworkSource.Draft draft, String url, String html, JSONObject product) {
        Document doc = html != null ? Jsoup.parse(html) : null;
        if (product != null) {
            draft.productId = product.optLong("id");
            draft.descriptionHtml = product.optString("body_html", null);
        }
        Set<String> declaredEmpty = new HashSet<>(); // fields a matching source declared empty
        JSONArray sources = json.optJSONArray("sources");
        for (int i = 0; i < sources.length(); i++) {
            JSONObject source = sources.optJSONObject(i);
            if (source == null) continue;
            JSONObject[] ld = new JSONObject[]{null};
            if (!matches(source.optJSONObject("match"), url, doc, product, ld)) continue;
            JSONObject fields = source.optJSONObject("fields");
            for (String field : FIELDS) {
                JSONObject rule = fields == null ? null : fields.optJSONObject(field);
                if (rule == null || ArtworkSource.get(draft, field) != null || declaredEmpty.contains(field)) continue;
                if (rule.optBoolean("empty")) { declaredEmpty.add(field); continue; }
                String value = evalRule(rule, doc, ld[0], product);
                if (value != null) ArtworkSource.set(draft, field, value);
            }
            JSONObject desc = source.optJSONObject("description");
            if (desc != null && product != null && product.opt("body_html") instanceof String)
                applyDescription(draft, desc, product.optString("body_html"), declaredEmpty);
        }
    }
}
