/*
 * Turns a photo or video picked through a content URI into a size-capped local file, described by
 * a MediaLeaves.Entry with its SHA-256, byte count and display size. Photos are handled
 * synchronously: the EXIF rotation is read, the image is subsampled while decoding, scaled to
 * MAX_SIDE on its long side, rotated and written as JPEG. Videos are first checked for readable
 * size and duration, then re-encoded asynchronously by a media3 Transformer whose muxer discards
 * metadata entries. The video result arrives through Done, and the output file is deleted whenever
 * the export ends without a Picked.
 */
package com.norbero.nfc.signer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.exifinterface.media.ExifInterface;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Metadata;
import androidx.media3.effect.Presentation;
import androidx.media3.muxer.BufferInfo;
import androidx.media3.muxer.Muxer;
import androidx.media3.muxer.MuxerException;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.DefaultEncoderFactory;
import androidx.media3.transformer.DefaultMuxer;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.Transformer;
import androidx.media3.transformer.VideoEncoderSettings;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;

// Turns a picked photo or video into capped local files before anything is signed.
// A photo is re-encoded (which also drops the EXIF); a video keeps its sound,
// fitted to 720 on the short side.
final class MediaPick {

    /**
     * Cap on a photo's long side, also used as the target when choosing the decode sample size.
     */
    static final int MAX_SIDE = 1600;
    /**
     * Compared with the rounded duration, so 170.4 s passes and 170.5 s (rounded to 171) is
     * refused.
     */
    static final int VIDEO_MAX_S = 170;
    /**
     * Requested video bitrate in bits per second.
     */
    private static final int VIDEO_BITRATE = 1_000_000;

    private MediaPick() {
    }

    /**
     * Pairs the written file with its Entry, whose hash and length come from the bytes actually on
     * disk.
     */
    static final class Picked {
        final File file;
        final MediaLeaves.Entry entry;
        Picked(File file, MediaLeaves.Entry entry) {
            this.file = file;
            this.entry = entry;
        }
    }

    // Downscale, bake in any rotation, re-encode as JPEG quality 85 (EXIF dropped).
    static Picked photo(Context ctx, Uri uri, File out) throws IOException {
        // The URI is opened three times because each read consumes its stream: once for the EXIF
        // rotation, once for bounds only and once for the pixels.
        int rotation;
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("cannot open the photo");
            rotation = new ExifInterface(in).getRotationDegrees();
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        // A non-positive width after the bounds-only pass means no image header was recognised.
        if (bounds.outWidth <= 0) throw new IOException("not a picture the phone can read");
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        // Doubles the sample size only while the next halving would still leave the long side at
        // least MAX_SIDE, so the matrix does the last step. For example, 6400 px gives 4 (decoded
        // at 1600), and 4000 px gives 2 (decoded at 2000).
        while (Math.max(bounds.outWidth, bounds.outHeight) / (opts.inSampleSize * 2) >= MAX_SIDE) {
            opts.inSampleSize *= 2;
        }
        Bitmap decoded;
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            decoded = BitmapFactory.decodeStream(in, null, opts);
        }
        if (decoded == null) throw new IOException("not a picture the phone can read");
        // The scale is capped at 1 so small pictures are never enlarged; a 2000 px decode gets 0.8
        // and ends at 1600.
        float scale = Math.min(1f, (float) MAX_SIDE / Math.max(decoded.getWidth(), decoded.getHeight()));
        Matrix m = new Matrix();
        m.postScale(scale, scale);
        // Rotating after scaling means the new bitmap's width and height are already in display
        // orientation, which is what the Entry records.
        m.postRotate(rotation);
        Bitmap shrunk = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), m, true);
        try (FileOutputStream stream = new FileOutputStream(out)) {
            shrunk.compress(Bitmap.CompressFormat.JPEG, 85, stream);
        }
        // The hash and length are taken after the output stream is closed; a photo has no
        // duration, so that field is null.
        return new Picked(out, new MediaLeaves.Entry(sha256(out), "jpg", out.length(),
                shrunk.getWidth(), shrunk.getHeight(), null));
    }

    /**
     * Called exactly once per video call, either with a Picked or with null and a message.
     */
    interface Done {
        // The picked file on success, otherwise null and an error message.
        void video(Picked picked, String error);
    }

    // Up to VIDEO_MAX_S seconds: re-encoded to H.264/AAC MP4. Longer: refused as "too long".
    static void video(Context ctx, Uri uri, File out, final Done done) {
        int width;
        int height;
        int rotation;
        final int seconds;
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(ctx, uri);
            width = parse(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = parse(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            rotation = parse(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            // The duration is in milliseconds and is rounded to whole seconds.
            seconds = Math.round(parse(
                    r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000f);
        } catch (Exception e) { 
            done.video(null, "not a video the phone can read"); 
            return; 
        } finally {
            release(r);
        }
        // parse returns 0 for a missing value, so a zero side means the metadata had no usable
        // size.
        if (width <= 0 || height <= 0) { 
            done.video(null, "not a video the phone can read"); 
            return; 
        }
        if (seconds > VIDEO_MAX_S) {
            done.video(null, "too long");
            return;
        }
        // A rotation of 90 or 270 swaps the stored sides. A 1920x1080 stream with rotation 90 is
        // shown tall, so it is not wide.
        boolean displayWide = (rotation % 180 != 0) ? height > width : width > height;
        // The output height that leaves the short side at 720 for a tall video. For 1080x1920 this
        // is 720*1920/1080 = 1280.
        int tallHeight = Math.round(720f * Math.max(width, height) / Math.min(width, height));
        // A wide video gets height 720 directly, so either way the short side comes out at 720.
        Presentation scale = Presentation.createForHeight(displayWide ? 720 : tallHeight);

        // No audio processors and a single video effect, the scaling Presentation.
        EditedMediaItem item = new EditedMediaItem.Builder(MediaItem.fromUri(uri))
                .setEffects(new Effects(Collections.emptyList(), Collections.singletonList(scale)))
                .build();

        new Transformer.Builder(ctx)
                .setVideoMimeType("video/avc")
                .setAudioMimeType("audio/mp4a-latm") // keep the sound
                .setEncoderFactory(new DefaultEncoderFactory.Builder(ctx)
                        .setRequestedVideoEncoderSettings(
                                new VideoEncoderSettings.Builder().setBitrate(VIDEO_BITRATE).build())
                        .build())
                // Drop the metadata entries the muxer would copy from the source.
                .setMuxerFactory(new NoMetadata(new DefaultMuxer.Factory()))
                .addListener(new Transformer.Listener() {
                    @Override
                    public void onCompleted(Composition c, ExportResult res) {
                        // Hash on a worker thread, report on the main thread.
                        Handler main = new Handler(Looper.getMainLooper());
                        // The file is hashed on a new thread, keeping that work off the listener's
                        // thread.
                        new Thread(() -> {
                            Picked picked = null;
                            String error = null;
                            try {
                                // An export that still exceeds MediaLeaves.FILE_MAX is refused
                                // with the same "too long" message.
                                if (out.length() > MediaLeaves.FILE_MAX) {
                                    error = "too long";
                                } else {
                                    int[] wh = size(out);
                                    // The width, height and duration stay null when they are
                                    // unreadable or zero, so Entry.json leaves them out.
                                    picked = new Picked(out, new MediaLeaves.Entry(
                                            sha256(out), "mp4", out.length(), wh[0] > 0 ? wh[0] : null,
                                            wh[1] > 0 ? wh[1] : null, seconds > 0 ? seconds : null));
                                }
                            } catch (IOException e) {
                                error = e.getMessage();
                            }

                            // Deleting on any failure means no stray output remains for the caller
                            // to find.
                            if (picked == null) out.delete();
                            final Picked pin = picked;
                            final String err = error;
                            // The lambda needs effectively final copies, which is why pin and err
                            // exist.
                            main.post(() -> done.video(pin, err));
                        }).start();
                    }

                    @Override
                    public void onError(Composition c, ExportResult res, ExportException e) {
                        // Error reports are delivered directly on the listener's thread, not
                        // reposted.
                        out.delete();
                        done.video(null, e.getMessage());
                    }
                })
                .build()
                .start(item, out.getAbsolutePath());
    }

    /** Display size (after rotation) of the written file, or {0, 0} if unreadable. */
    private static int[] size(File file) {
        // Reads the encoded file back so the Entry reflects the real output size rather than the
        // requested one.
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(file.getAbsolutePath());
            int w = parse(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int h = parse(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int rot = parse(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            // Swaps the sides for 90 and 270 so the result is the display size.
            return rot % 180 != 0 ? new int[]{h, w} : new int[]{w, h};
        } catch (Exception e) {
            return new int[]{0, 0};
        } finally {
            release(r);
        }
    }

    /**
     * Errors from release are ignored so cleanup can never replace the real result.
     */
    private static void release(MediaMetadataRetriever r) {
        try {
            r.release();
        } catch (Exception ignored) {
        }
    }

    /**
     * Maps null or non-numeric metadata to 0, which callers treat as unknown.
     */
    private static int parse(String s) {
        if (s == null) return 0;
        try { 
            return Integer.parseInt(s.trim()); 
        } catch (NumberFormatException e) { 
            return 0; 
        }
    }

    /** Wraps a muxer and drops every metadata entry handed to it. */
    private static final class NoMetadata implements Muxer.Factory {
        /**
         * Creates the real muxers; every call except metadata entries is passed straight through
         * to them.
         */
        private final Muxer.Factory base;

        NoMetadata(Muxer.Factory base) {
            this.base = base;
        }

        @Override
        public Muxer create(String path) throws MuxerException {
            Muxer m = base.create(path);
            return new Muxer() {
                @Override
                public int addTrack(Format f)
                        throws MuxerException {
                    return m.addTrack(f);
                }

                @Override
                public void writeSampleData(int t,
                        ByteBuffer b, BufferInfo info)
                        throws MuxerException {
                    m.writeSampleData(t, b, info);
                }

                // Metadata entries never reach the base muxer; tracks, samples and close still do.
                @Override
                public void addMetadataEntry(Metadata.Entry e) {
                    // dropped
                }

                @Override
                public void close() throws MuxerException {
                    m.close();
                }
            };
        }

        @Override
        public ImmutableList<String> getSupportedSampleMimeTypes(int t) {
            return base.getSupportedSampleMimeTypes(t);
        }

        @Override
        public boolean supportsWritingNegativeTimestampsInEditList() {
            return base.supportsWritingNegativeTimestampsInEditList();
        }
    }

    /**
     * Streams the file in 64 KiB chunks and returns lowercase hex, the form MediaLeaves.Entry and
     * the queue's file names use.
     */
    static String sha256(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            return TagFormat.hex(md.digest()).toLowerCase();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
