/*
 * Wraps HttpURLConnection for GET, JSON POST and streamed file PUT. Each entry point configures a
 * connection, sends any body, and passes it to reply, which reads the status code and the whole
 * body into a Reply. Bodies of responses with status 400 or above come from the error stream, so
 * callers see server errors as a Reply and only I/O failures throw.
 */
package com.norbero.nfc.signer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The app's HTTP, through HttpURLConnection.
 */
final class Http {

    private Http() {}

    /**
     * Status code plus the raw body bytes of one response.
     */
    static final class Reply {
        final int code;
        final byte[] body;

        Reply(int code, byte[] body) {
            this.code = code;
            this.body = body;
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /**
         * Prefers the JSON body's "error" field, falls back to the whole text for JSON without it,
         * and gives "HTTP <code>", such as "HTTP 502", for a body that is not JSON.
         */
        String error() {
            try {
                return new JSONObject(text()).optString("error", text());
            } catch (Exception e) {
                return "HTTP " + code;
            }
        }
    }

    static Reply get(String url, int timeoutMs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setUseCaches(false); // never answered from cache
        c.setConnectTimeout(timeoutMs);
        // The same timeout bounds both connecting and each wait for data.
        c.setReadTimeout(timeoutMs);
        return reply(c);
    }

    static Reply postJson(String url, JSONObject body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // Ten seconds to connect and thirty seconds for each read.
        c.setConnectTimeout(10_000);
        c.setReadTimeout(30_000);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return reply(c);
    }

    /** Streams the file as the body of a PUT request. */
    static Reply putFile(String url, File file, String contentType) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        // Declaring the file length up front lets the body stream out without the whole file first
        // being buffered in memory.
        c.setFixedLengthStreamingMode(file.length());
        c.setConnectTimeout(10_000);
        c.setReadTimeout(120_000);
        try (OutputStream out = c.getOutputStream(); InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[65536];
            // Copies in 64 KiB chunks until read returns -1 at end of file.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        return reply(c);
    }

    private static Reply reply(HttpURLConnection c) throws IOException {
        int code = c.getResponseCode();
        // getErrorStream can return null when there is no body; readAll turns that into an empty
        // array.
        return new Reply(code, readAll(code < 400 ? c.getInputStream() : c.getErrorStream()));
    }

    static byte[] readAll(InputStream in) throws IOException {
        if (in == null) return new byte[0];
        // Closes the stream once it has been read to the end.
        try (in) {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) bout.write(buf, 0, n);
            return bout.toByteArray();
        }
    }
}
