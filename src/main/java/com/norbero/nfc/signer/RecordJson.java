/*
 * Turns a nested map of strings, whole numbers, booleans, nulls, maps and lists into indented JSON
 * bytes. bytes starts write at indent zero, and write recurses into maps and lists with the indent
 * raised by two, using pad for the leading spaces and string for quoting both keys and text
 * values. Entries come out in the map's own iteration order, so the bytes depend on which map
 * implementation the caller passes in.
 */
package com.norbero.nfc.signer;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Serialisation of the signed record: two-space indent, UTF-8, a single
 * trailing newline, and no escaping beyond what JSON requires.
 *
 * INTEGERS ONLY: any non-integral number is refused rather than formatted.
 */
public final class RecordJson {
    private RecordJson() {}

    public static byte[] bytes(Map<String, Object> value) {
        StringBuilder out = new StringBuilder();
        write(out, value, 0);
        // The newline follows the closing brace of the top-level object, so the output ends in
        // exactly one line break.
        out.append('\n');
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private static void write(StringBuilder out, Object value, int indent) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof String) {
            string(out, (String) value);
        } else if (value instanceof Integer || value instanceof Long
                || value instanceof Short || value instanceof Byte) {
            out.append(value.toString());
        } else if (value instanceof Boolean) {
            out.append(value.toString());
        } else if (value instanceof Number) {
            // Any other Number is refused here, including a whole-valued Double such as 2.0 and a
            // BigInteger, because only the four boxed integer types are matched above.
            throw new IllegalArgumentException("only whole numbers in a record: " + value);
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            // An empty map prints as {} on one line and returns before the closing pad, so no
            // stray newline or indent is written.
            if (map.isEmpty()) { out.append("{}"); return; }
            out.append("{\n");
            int n = 0;
            for (Map.Entry<?, ?> e : map.entrySet()) {
                pad(out, indent + 2);
                // Keys go through String.valueOf, so a non-string key is written as its toString
                // and a null key as the quoted text "null".
                string(out, String.valueOf(e.getKey()));
                out.append(": ");
                write(out, e.getValue(), indent + 2);
                n++;
                // The running count drops the comma after the last entry: with two entries the
                // first ends ",\n" and the second "\n".
                out.append(n < map.size() ? ",\n" : "\n");
            }
            // The closing brace sits at the parent's indent, so a map nested at indent 2 has its
            // entries at 4 spaces and its brace at 2.
            pad(out, indent);
            out.append('}');
        } else if (value instanceof List) {
            List<Object> list = (List<Object>) value;
            if (list.isEmpty()) { out.append("[]"); return; }
            out.append("[\n");
            for (int i = 0; i < list.size(); i++) {
                pad(out, indent + 2);
                write(out, list.get(i), indent + 2);
                out.append(i + 1 < list.size() ? ",\n" : "\n");
            }
            pad(out, indent);
            out.append(']');
        } else {
            throw new IllegalArgumentException("unsupported JSON value: " + value.getClass());
        }
    }

    private static void pad(StringBuilder out, int n) {
        for (int i = 0; i < n; i++) out.append(' ');
    }

    private static void string(StringBuilder out, String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':  out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                default:
                    // A high surrogate counts as paired only when a low one follows it, and a low
                    // surrogate only when a high one precedes it.
                    boolean surrogate = Character.isHighSurrogate(c)
                            ? i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1))
                            : Character.isLowSurrogate(c)
                                && i > 0 && Character.isHighSurrogate(s.charAt(i - 1));
                    if (c < 0x20 || (Character.isSurrogate(c) && !surrogate)) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c); // UTF-8 throughout, no ASCII escapes
                    }
            }
        }
        out.append('"');
    }
}
