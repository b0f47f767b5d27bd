package com.tornelin.tv;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Small text GETs for the TV's data server and playlists, and reading a file as text.
 */
final class Http {
    static final String UA = "TorneLin-TV/1.0.13";

    /** The outcome of a GET: the body on success, a reason otherwise. */
    static final class Result {
        /** The body as UTF-8, or {@code null} on failure. */
        final String text;
        private final String failure;

        private Result(String text, String failure) {
            this.text = text;
            this.failure = failure;
        }

        /** A 2xx answer whose body fit under the cap. */
        boolean ok() {
            return failure == null;
        }

        /** Why it failed, e.g. "HTTP 404" or the exception's message; {@code null} when ok. */
        String failure() {
            return failure;
        }
    }

    /**
     * GETs {@code url} as text. Never throws and never returns null.
     *
     * @param headers   extra request headers, or {@code null}
     * @param timeoutMs used for both connecting and reading
     * @param crossRedirects follow redirects that switch between http and https (up to 5), which
     *                  HttpURLConnection never does on its own; same-protocol redirects are
     *                  followed either way
     * @param maxBytes  a longer body is a failure
     */
    static Result get(String url, Map<String, String> headers, int timeoutMs, boolean crossRedirects,
            int maxBytes) {
        HttpURLConnection c = null;
        try {
            for (int hop = 0; ; hop++) {
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(timeoutMs);
                c.setReadTimeout(timeoutMs);
                c.setRequestProperty("User-Agent", UA);
                if (headers != null) {
                    for (Map.Entry<String, String> h : headers.entrySet()) {
                        c.setRequestProperty(h.getKey(), h.getValue());
                    }
                }
                int code = c.getResponseCode();
                String to = c.getHeaderField("Location");
                if (crossRedirects && code / 100 == 3 && to != null && hop < 5) {
                    url = new URL(c.getURL(), to).toString();
                    c.disconnect();
                    continue;
                }
                if (code / 100 != 2) return new Result(null, "HTTP " + code);
                byte[] body;
                try (InputStream in = c.getInputStream()) {
                    body = read(in, maxBytes);
                }
                if (body == null) return new Result(null, "over " + maxBytes + " bytes");
                return new Result(new String(body, StandardCharsets.UTF_8), null);
            }
        } catch (Exception e) {
            return new Result(null, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** The whole file as UTF-8 text. */
    static String readFile(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            return new String(read(in, Integer.MAX_VALUE), StandardCharsets.UTF_8);
        }
    }

    /** Everything {@code in} holds, or {@code null} once it passes {@code max} bytes. */
    private static byte[] read(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16 * 1024];
        for (int n; (n = in.read(buf)) > 0; ) {
            // Checked before writing, so an oversized body is never held whole.
            if (out.size() + (long) n > max) return null;
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
