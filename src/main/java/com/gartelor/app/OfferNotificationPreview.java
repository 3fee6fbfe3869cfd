/*
 * Fetches an offer's GIF from a strictly shaped HTTPS URL and turns it into a downscaled Bitmap
 * for a notification, returning null on any rejection or failure. load checks the URL with
 * isUploadedOffer, then checks the response status, content type and declared length. It reads the
 * body into memory under both a byte cap and a wall-clock deadline, then passes it to
 * decodeFirstFrame. That method reads only the bounds first, rejects non-GIF or oversized sources,
 * then picks a power-of-two sample size so the longest edge fits the preview limit.
 */
package com.gartelor.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;

import javax.net.ssl.HttpsURLConnection;

/** Downloads an offer's GIF preview from the notification media endpoint. */
final class OfferNotificationPreview {
    private static final int MAX_BYTES = 5 * 1024 * 1024;
    private static final int MAX_SOURCE_EDGE = 2048;
    private static final int MAX_PREVIEW_EDGE = 512;
    private static final int REQUEST_TIMEOUT_MS = 1800;

    private OfferNotificationPreview() {}

    static Bitmap load(String mediaUrl) {
        if (mediaUrl == null) return null;
        HttpsURLConnection connection = null;
        try {
            URI uri = URI.create(mediaUrl);
            if (!isUploadedOffer(uri)) return null;
            // The deadline is 3600 ms, two request timeouts; the read timeout only bounds each
            // single read, so this caps the whole body, checked between reads.
            long deadline = SystemClock.elapsedRealtime() + 3_600L;
            connection = (HttpsURLConnection) uri.toURL().openConnection();
            // With redirects off, the host validated above is the only host contacted; a 3xx
            // response is not 200 and returns null.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(REQUEST_TIMEOUT_MS);
            connection.setReadTimeout(REQUEST_TIMEOUT_MS);
            // Accept only a successful GIF response within the size limit.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || !"image/gif".equalsIgnoreCase(connection.getContentType())
                    || connection.getContentLength() > MAX_BYTES) {
                return null;
            }
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                while (true) {
                    if (SystemClock.elapsedRealtime() >= deadline) return null;
                    int read = input.read(buffer);
                    if (read == -1) {
                        return decodeFirstFrame(output.toByteArray());
                    }
                    // Checked before writing, so the buffer never exceeds MAX_BYTES; this also
                    // covers a missing Content-Length, which reports -1 and passes the earlier
                    // size check.
                    if (output.size() + read > MAX_BYTES) {
                        return null;
                    }
                    output.write(buffer, 0, read);
                }
            }
        } catch (IOException | IllegalArgumentException ignored) {
            // URI.create throws IllegalArgumentException on a malformed string and network
            // failures throw IOException; both end as null, like any rejected response.
            return null;
        } finally {
            // Runs on every exit after the connection was opened, including the early null returns
            // inside the read loop.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Accepts only https on the two listed hosts, with no user info, no explicit port, no query or
     * fragment, and a raw path naming one UUID-style .gif file under the media endpoint; the raw
     * path is used, so percent-encoded characters fail the match.
     */
    private static boolean isUploadedOffer(URI uri) {
        String host = uri.getHost();
        return "https".equalsIgnoreCase(uri.getScheme())
                && ("app.example".equalsIgnoreCase(host)
                        || "staging.app.example".equalsIgnoreCase(host))
                && uri.getUserInfo() == null
                && uri.getPort() == -1
                && uri.getRawQuery() == null
                && uri.getRawFragment() == null
                && uri.getRawPath() != null
                && uri.getRawPath().matches(
                        "/api/v1/notifications/media/[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}\\.gif");
    }

    private static Bitmap decodeFirstFrame(byte[] bytes) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        int maximum = Math.max(bounds.outWidth, bounds.outHeight);
        // If the bytes do not decode, the width and height stay below 1 and the MIME type is not
        // GIF, so undecodable data is rejected here.
        if (!"image/gif".equals(bounds.outMimeType) || bounds.outWidth < 1
                || bounds.outHeight < 1 || maximum > MAX_SOURCE_EDGE) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Ceiling division rounds edges up: a 2048 edge gives 2048, then 1024, then 512 at sample
        // 4, and 1025 at sample 2 counts as 513 and forces sample 4.
        while ((maximum + options.inSampleSize - 1) / options.inSampleSize
                > MAX_PREVIEW_EDGE) {
            options.inSampleSize *= 2;
        }
        // BitmapFactory decodes only the first frame of the GIF.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }
}
