package com.norbero.nfc.signer;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Delivery of the data-driven rules: the cached server copy when it parses,
 * else the built-in asset; the cache is refreshed in the background at most
 * once a day.
 */
final class SourcesStore {

    static final String URL = "https://rules-host.example/sources.json";
    private static final long DAY_MS = 86_400_000;

    private SourcesStore() {}

    private static File cache(Context ctx) {
        return new File(ctx.getFilesDir(), "sources.json");
    }

    /** Loads rules once per process: the cache when it holds, else the asset. */
    static synchronized void load(Context ctx) {
        if (ArtworkSource.rules() != null) return;
        File cached = cache(ctx);
        if (cached.exists()) {
            try {
                ArtworkSource.useRules(SourceRules.parse(new String(
                    Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8)));
                return;
            } catch (Exception corrupt) { /* fall through to the asset */ }
        }
        try (InputStream in = ctx.getAssets().open("sources.json")) {
            ArtworkSource.useRules(SourceRules.parse(new String(Http.readAll(in), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Also reached when the asset fails to parse.
            throw new IllegalStateException("built-in sources.json is missing", e);
        }
    }

    /** At most daily: fetch the server copy in the background and, when it
     *  parses, cache it and use it. */
    static void refreshIfStale(Context ctx) {
        File cached = cache(ctx);
        // The cache's modification time marks the last successful fetch, so a failed fetch is
        // retried on the next call.
        if (cached.exists() && System.currentTimeMillis() - cached.lastModified() < DAY_MS) return;
        // The thread may outlive the caller, so it holds the application context.
        Context app = ctx.getApplicationContext();
        new Thread(() -> {
            try {
                Http.Reply r = Http.get(URL, 10_000);
                if (r.code == 200) {
                    String text = r.text();
                    SourceRules rules = SourceRules.parse(text); // a copy that doesn't parse is never cached
                    File tmp = new File(app.getFilesDir(), "sources.json.tmp");
                    Files.write(tmp.toPath(), text.getBytes(StandardCharsets.UTF_8));
                    // The file is written to a temporary name first, so a failed write leaves the
                    // old cache in place; the rules switch only once the rename succeeds.
                    if (tmp.renameTo(cache(app))) ArtworkSource.useRules(rules);
                }
            } catch (Exception offline) { /* keep the current rules */ }
        }).start();
    }
}
