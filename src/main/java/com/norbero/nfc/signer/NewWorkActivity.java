/*
 * Reads a seller page over HTTP on a background thread, turns it into an ArtworkSource draft,
 * downloads and downsizes its picture, and shows the result in editable fields on the UI thread.
 * fetch hands its results to show, which keeps the draft, photo bytes and picture size in fields
 * that save reads later. save works only after a read that produced a photo, because it refuses
 * while photo is null. It checks the id, title and artist, builds an ordered record with a photo
 * hash and a source block, and writes it through LocalRecords. It then stores preferences and
 * returns to MainActivity. A link shared into the activity starts the read at once.
 */
package com.norbero.nfc.signer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/** Adds a work from a seller page: read it into a prefilled form, let
 *  the clerk fix anything, keep the picture, keep the page's
 *  description only if they want it. The record and the picture are
 *  stored locally, then the main screen opens on the new work. */
public class NewWorkActivity extends AppCompatActivity {

    /**
     * Sent as the User-Agent header on every request that get makes.
     */
    private static final String UA =
            "Mozilla/5.0 (Android) ArtworkTags/1.0";
    /**
     * Longest side, in pixels, of a stored picture; also the width asked of the CDN in
     * shopifyWidth.
     */
    private static final int MAX_SIDE = 1600;

    private EditText url;
    private LinearProgressIndicator progress;
    private TextView message;
    private LinearLayout fields;
    private ImageView photoView;
    /**
     * Keyed by the FIELDS names in FIELDS order; show and save look inputs up by those names, so a
     * key missing here would make get return null and throw.
     */
    private final Map<String, EditText> inputs = new LinkedHashMap<>();
    /**
     * Parallel to LABELS: index i pairs a field name with its hint, so both arrays must keep the
     * same length and order.
     */
    private static final String[] FIELDS = {
            "id", "title", "artist", "year", "series", "artform",
            "medium", "size", "notes", "statement"};
    private static final int[] LABELS = {
            R.string.f_id, R.string.f_title, R.string.f_artist,
            R.string.f_year, R.string.f_series, R.string.f_artform,
            R.string.f_medium, R.string.f_size, R.string.f_notes,
            R.string.f_statement};
    private TextView descriptionText;
    private MaterialSwitch keepDescription;

    /**
     * Null until the first read reaches show; show sets it together with photo, so save's photo
     * check also guarantees a draft.
     */
    private ArtworkSource.Draft draft;
    private byte[] photo;
    /**
     * Pixel size of the bytes in photo, as shrink reported it; written into the record's photos
     * entry.
     */
    private int photoW, photoH;
    private MaterialButton use;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        SourcesStore.load(this);
        SourcesStore.refreshIfStale(this);
        setContentView(R.layout.activity_new_work);

        url = findViewById(R.id.url);
        progress = findViewById(R.id.progress);
        message = findViewById(R.id.message);
        photoView = findViewById(R.id.photo);
        fields = findViewById(R.id.fields);
        use = findViewById(R.id.use);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        // Editable fields, created up front so save sees them; filled in
        // when the read lands.
        for (int i = 0; i < FIELDS.length; i++) {
            String name = FIELDS[i];
            TextInputLayout layout = new TextInputLayout(this, null,
                    com.google.android.material.R.attr.textInputOutlinedStyle);
            layout.setHint(LABELS[i]);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Converts 8dp to pixels, e.g. 16px at density 2.0.
            lp.topMargin = (int) (8 * getResources().getDisplayMetrics().density);
            TextInputEditText input = new TextInputEditText(layout.getContext());
            if (name.equals("statement")) input.setMinLines(2);
            layout.addView(input);
            fields.addView(layout, lp);
            inputs.put(name, input);
        }
        descriptionText = new TextView(this);
        descriptionText.setTextIsSelectable(true);
        descriptionText.setPadding(0, (int) (12 *
                getResources().getDisplayMetrics().density), 0, 0);
        keepDescription = new MaterialSwitch(this);
        keepDescription.setText(R.string.keep_description);
        // Keeping the description is the default; show resets this after each read.
        keepDescription.setChecked(true);
        fields.addView(descriptionText);
        fields.addView(keepDescription);

        findViewById(R.id.fetch).setOnClickListener(v -> fetch());
        // Only the keyboard's Go action starts a read; returning false leaves other actions to
        // default handling.
        url.setOnEditorActionListener((v, a, e) -> {
            if (a == EditorInfo.IME_ACTION_GO) { fetch(); return true; }
            return false;
        });
        use.setOnClickListener(v -> save());

        // A shared link prefills the box and starts the read.
        String shared = ArtworkSource.extractUrl(
                getIntent().getStringExtra(Intent.EXTRA_TEXT));
        // extractUrl returns null when the shared text holds no usable link, and then nothing is
        // prefilled.
        if (shared != null) { url.setText(shared); fetch(); }
    }

    private void fetch() {
        String u = ArtworkSource.extractUrl(url.getText().toString());
        if (u == null) { message.setText(R.string.paste_https); return; }
        progress.setVisibility(View.VISIBLE);
        message.setText(getString(R.string.reading_link, u));
        // The save button stays hidden while a read runs and reappears only when show succeeds.
        use.setVisibility(View.GONE);
        // Network calls run off the main thread, which Android forbids them on; results return
        // through runOnUiThread.
        new Thread(() -> {
            try {
                // The page is capped at 3,000,000 bytes and always decoded as UTF-8, whatever
                // charset the server declares.
                String html = new String(get(u, 3_000_000),
                        StandardCharsets.UTF_8);
                // A null JSON link, or any failure fetching or parsing it, leaves product null and
                // the draft is built from the page alone.
                String json = ArtworkSource.shopifyJsonUrl(u);
                JSONObject product = null;
                if (json != null) try {
                    product = new JSONObject(new String(
                            get(json, 3_000_000),
                            StandardCharsets.UTF_8))
                            .getJSONObject("product");
                } catch (Exception ignored) { /* use the page */ }
                ArtworkSource.Draft d = ArtworkSource.parse(u, html, product);

                byte[] img = null;
                // Two-slot array so shrink can report width and height beside the bytes; stays 0,0
                // when the page has no image.
                int[] wh = new int[]{0, 0};
                // The picture is capped at 15,000,000 bytes; a failed download or decode throws
                // into the catch below and fails the whole read, page fields included.
                if (d.imageUrl != null)
                    img = shrink(get(shopifyWidth(d.imageUrl), 15_000_000), wh);

                // An effectively final copy for the UI-thread lambda.
                byte[] fimg = img;
                runOnUiThread(() -> show(d, fimg, wh[0], wh[1]));
            } catch (Exception e) {
                // The failure text is the exception's message, which may be null.
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    message.setText(getString(R.string.read_failed, e.getMessage()));
                });
            }
        }).start();
    }

    private void show(ArtworkSource.Draft d, byte[] img, int w, int h) {
        draft = d; photo = img; photoW = w; photoH = h;
        progress.setVisibility(View.GONE);

        // Fill the editable fields from the read.
        Map<String, String> filled = new LinkedHashMap<>();
        filled.put("id", d.work);
        filled.put("title", d.title);
        filled.put("artist", d.artist);
        filled.put("year", d.year);
        filled.put("series", d.series);
        filled.put("artform", d.artform);
        filled.put("medium", d.medium);
        filled.put("size", d.size);
        filled.put("notes", d.notes);
        filled.put("statement", d.statement);
        // Counts values the draft supplied (non-null, even if empty) out of the ten fields, e.g. 7
        // of 10.
        int found = 0;
        for (Map.Entry<String, String> e : filled.entrySet()) {
            inputs.get(e.getKey()).setText(
                    e.getValue() == null ? "" : e.getValue());
            if (e.getValue() != null) found++;
        }
        // The HTML is flattened to plain text for display only; save stores the original HTML when
        // the switch is on.
        String text = d.descriptionHtml == null ? "" :
                Html.fromHtml(d.descriptionHtml,
                        Html.FROM_HTML_MODE_COMPACT)
                        .toString().trim();
        boolean any = !text.isEmpty();
        descriptionText.setText(any ? getString(
                R.string.page_description, text) : "");
        descriptionText.setVisibility(any ? View.VISIBLE : View.GONE);
        keepDescription.setVisibility(any ? View.VISIBLE : View.GONE);
        keepDescription.setChecked(true);

        if (img != null) {
            photoView.setImageBitmap(
                    BitmapFactory.decodeByteArray(img, 0, img.length));
            photoView.setVisibility(View.VISIBLE);
        }
        fields.setVisibility(View.VISIBLE);
        use.setVisibility(View.VISIBLE);
        // The last argument is the no-photo note, or an empty string when a picture was kept.
        message.setText(getString(R.string.fields_found, found, filled.size(),
                img == null ? getString(R.string.no_photo) : ""));
    }

    private void save() {
        String work = inputs.get("id").getText().toString().trim();
        // Ids are 1 to 64 letters, digits or hyphens, e.g. "AB-12" passes and "ab_12" fails; the
        // id also becomes part of the photo file name.
        if (!work.matches("^[A-Za-z0-9-]{1,64}$")) {
            message.setText(R.string.id_invalid); return;
        }
        // text returns null for blank input, so whitespace alone counts as missing.
        if (text("title") == null || text("artist") == null) {
            message.setText(R.string.title_required); return;
        }
        if (photo == null) {
            message.setText(R.string.no_photo_usable); return;
        }
        try {
            // e.g. id "AB-12" gives "AB-12-1.jpg".
            String photoFile = work + "-1.jpg";
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("v", 1);
            record.put("id", work);
            record.put("artist", text("artist"));
            record.put("title", text("title"));
            String year = text("year");
            // Exactly four digits become a number, e.g. "1998" becomes 1998; anything else, such
            // as "c. 1998", stays a string.
            record.put("year", year == null || !year.matches("\\d{4}") ?
                    year : Integer.parseInt(year));
            record.put("series", text("series"));
            record.put("artform", text("artform"));
            record.put("medium", text("medium"));
            record.put("size", text("size"));
            record.put("notes", text("notes"));
            record.put("statement", text("statement"));
            record.put("photo", photoFile);
            Map<String, Object> ph = new LinkedHashMap<>();
            ph.put("file", photoFile);
            // The hash covers exactly the bytes that are stored, as lowercase hex.
            ph.put("sha256", TagFormat.hex(MessageDigest
                    .getInstance("SHA-256").digest(photo)).toLowerCase());
            ph.put("width", photoW);
            ph.put("height", photoH);
            record.put("photos", Collections.singletonList(ph));
            Map<String, Object> source = new LinkedHashMap<>();
            source.put("url", draft.sourceUrl);
            // A product id of 0 means the read found none and is written as null.
            source.put("product_id", draft.productId == 0 ? null
                    : draft.productId);
            // Date of import in the device's default time zone; Locale.ROOT keeps the digits
            // ASCII.
            source.put("imported", new SimpleDateFormat(
                    "yyyy-MM-dd", Locale.ROOT).format(new Date()));
            // When the switch is off the record still has the key, with a null value.
            source.put("description_html", keepDescription.isChecked()
                    ? draft.descriptionHtml : null);
            record.put("source", source);

            // A work that already exists throws LocalRecords.Exists, handled below with a
            // suggested free id.
            new LocalRecords(this).save(work, RecordJson.bytes(record),
                    photoFile, photo);

            // Remember the new work and, when the link contains its id,
            // the work-page pattern.
            SharedPreferences.Editor e =
                    getSharedPreferences("MainActivity", MODE_PRIVATE)
                            .edit().putString("newWork", work);
            // e.g. ".../works/AB-12" is stored as ".../works/{work}"; replace swaps every
            // occurrence of the id.
            if (draft.sourceUrl != null
                    && draft.sourceUrl.contains(work))
                e.putString("workPagePattern",
                        draft.sourceUrl.replace(work, "{work}"));
            e.apply();
            // Preferences are applied before leaving; CLEAR_TOP returns to an existing
            // MainActivity instead of stacking a new one.
            finish();
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } catch (LocalRecords.Exists e) {
            message.setText(getString(R.string.record_exists, e.work,
                    new LocalRecords(this).suggestFreeId(e.work)));
        } catch (Exception e) {
            message.setText(getString(R.string.save_failed, e.getMessage()));
        }
    }

    private String text(String field) {
        // Runs of spaces and tabs collapse to one space while newlines stay, e.g. "  Oil \t on
        // canvas " becomes "Oil on canvas"; an empty result becomes null.
        String s = inputs.get(field).getText().toString().replaceAll(
                "[ \\t]+", " ").trim();
        return s.isEmpty() ? null : s;
    }

    /** A Shopify CDN picture at MAX_SIDE width, keeping its other
     *  query parameters. */
    private static String shopifyWidth(String url) {
        // Links not on the two CDN path forms are returned unchanged.
        if (!url.contains("cdn.shopify.com") && !url.contains("/cdn/shop/"))
            return url;
        // Drops any width parameter and a trailing separator, e.g. "a.jpg?v=3&width=800" becomes
        // "a.jpg?v=3&" and then "a.jpg?v=3", before the new width is appended.
        url = url.replaceAll("([?&])width=\\d*&?", "$1")
                .replaceAll("[?&]$", "");
        return url + (url.contains("?") ? "&" : "?") + "width=" + MAX_SIDE;
    }

    /** Re-encode non-JPEG or oversized pictures as JPEG of at most
     *  MAX_SIDE; small JPEGs pass through untouched. */
    private static byte[] shrink(byte[] original, int[] wh) {
        BitmapFactory.Options probe = new BitmapFactory.Options();
        probe.inJustDecodeBounds = true;
        // Reads only the size and type without allocating pixels; outMimeType stays null if the
        // data cannot be read.
        BitmapFactory.decodeByteArray(original, 0, original.length, probe);
        boolean jpeg = "image/jpeg".equals(probe.outMimeType);
        if (jpeg && Math.max(probe.outWidth, probe.outHeight) <= MAX_SIDE) {
            wh[0] = probe.outWidth; wh[1] = probe.outHeight;
            return original;
        }
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = 1;
        // Picks the largest power-of-two sample that still leaves the longest side at least
        // MAX_SIDE, e.g. 5000 pixels gives 2, decoding about 2500 pixels and saving memory before
        // the exact scale below.
        while (Math.max(probe.outWidth, probe.outHeight)
                / (opt.inSampleSize * 2) >= MAX_SIDE)
            opt.inSampleSize *= 2;
        Bitmap full;
        try {
            full = BitmapFactory.decodeByteArray(original, 0,
                    original.length, opt);
        } catch (OutOfMemoryError e) {
            throw new IllegalStateException(
                    "the page's image is too large for the phone");
        }
        // decodeByteArray returns null for data it cannot decode.
        if (full == null)
            throw new IllegalStateException(
                    "the page's image is not a picture the phone can read");
        // Never enlarges; e.g. 2500x1875 scales by 0.64 to 1600x1200, while a small non-JPEG keeps
        // its size and is only re-encoded.
        float scale = Math.min(1f, (float) MAX_SIDE
                / Math.max(full.getWidth(), full.getHeight()));
        if (scale < 1f) full = Bitmap.createScaledBitmap(full,
                Math.round(full.getWidth() * scale),
                Math.round(full.getHeight() * scale), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Re-encodes at JPEG quality 85, so save always writes JPEG bytes under a .jpg name.
        full.compress(Bitmap.CompressFormat.JPEG, 85, out);
        // Reports the final size so the record's width and height match the stored bytes.
        wh[0] = full.getWidth(); wh[1] = full.getHeight();
        return out.toByteArray();
    }

    private static byte[] get(String url, int cap) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestProperty("User-Agent", UA);
        // Ten seconds to connect; the read timeout applies to each read call, not to the whole
        // download.
        conn.setConnectTimeout(10_000);
        conn.setReadTimeout(15_000);
        int code = conn.getResponseCode();
        // Only status 200 is accepted; any other code fails the whole read.
        if (code != 200) {
            // Nothing reads the error body, so the connection is dropped.
            conn.disconnect();
            throw new IOException("HTTP " + code
                    + " for " + url);
        }
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                // The limit is checked after each chunk, so at most cap plus one buffer is held
                // before the download is abandoned.
                if (out.size() > cap) throw new IOException("too large: " + url);
            }
            return out.toByteArray();
        }
    }
}
