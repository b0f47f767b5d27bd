package com.tornelin.tv.games;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * Shared helpers for the games: randomness, shuffling, token generation,
 * name cleaning, colour maths and a cancellable timer pool.
 */
public final class Kit {

    private Kit() { }

    private static final SecureRandom RNG = new SecureRandom();

    /** An integer in [0, bound). */
    public static int rand(int bound) {
        // Throws IllegalArgumentException when bound is zero or negative, so callers must pass at
        // least 1.
        return RNG.nextInt(bound);
    }

    /** A double in [0, 1), standing in for Math.random(). */
    public static double random() {
        // This comes from Math.random, not from the SecureRandom above, so only rand and token
        // draw on RNG.
        return Math.random();
    }

    /** Fisher-Yates shuffle of {@code values}, in place. */
    public static int[] shuffle(int[] values) {
        for (int i = values.length - 1; i > 0; i--) {
            // j may equal i, so an element can stay where it is; drawing from [0, i) instead would
            // skew the orderings.
            int j = rand(i + 1);
            int swap = values[i];
            values[i] = values[j];
            values[j] = swap;
        }
        return values;
    }

    /** The integers [a, b] in ascending order. */
    public static int[] range(int a, int b) {
        // range(3, 5) gives [3, 4, 5]; b equal to a - 1 gives an empty array, and a smaller b
        // throws NegativeArraySizeException.
        int[] values = new int[b - a + 1];
        for (int i = 0; i < values.length; i += 1) values[i] = a + i;
        return values;
    }

    /** A random token of 24 hex digits (12 random bytes). */
    public static String token() {
        byte[] bytes = new byte[12];
        RNG.nextBytes(bytes);
        StringBuilder token = new StringBuilder(24);
        // Masking keeps negative bytes at two digits; without it, 0xff would print as ffffffff.
        for (byte b : bytes) token.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return token.toString();
    }

    /**
     * Keep display names printable, uppercase and bounded: control characters
     * and angle brackets are dropped, runs of whitespace collapse to one space.
     */
    public static String cleanName(Object raw, int max) {
        // Falsy input (null, false, 0, NaN, "") becomes empty, and numbers use their JS form, so
        // 12 becomes "12".
        String text = Json.truthy(raw) ? Json.str(raw) : "";
        StringBuilder clean = new StringBuilder(text.length());
        boolean lastSpace = false;
        for (int i = 0; i < text.length(); i += 1) {
            char c = text.charAt(i);
            // Tabs and newlines are at or below 31, so they are dropped here rather than collapsed
            // into a space.
            if (c <= 31 || c == '<' || c == '>') continue;
            if (Json.jsSpace(c)) {
                if (!lastSpace) clean.append(' ');
                lastSpace = true;
            } else {
                clean.append(c);
                lastSpace = false;
            }
        }
        // Trimming comes before slicing, so max counts only the kept text.
        String trimmed = Json.jsTrim(clean.toString());
        return slice(trimmed, max).toUpperCase(Locale.ROOT);
    }

    /** JS String.slice(0, n) over UTF-16 code units. */
    public static String slice(String value, int max) {
        // max must not be negative, or substring throws.
        return value.length() > max ? value.substring(0, max) : value;
    }

    /** Deterministic hue in [0, 360) derived from a string. */
    public static int hue(String code) {
        int hash = 7;
        for (int i = 0; i < code.length();) {
            int codePoint = code.codePointAt(i);
            // Only the first UTF-16 unit of each code point feeds the hash. The hash stays in [0,
            // 360) because chars are never negative: "A" gives (7 * 31 + 65) % 360 = 282.
            hash = (hash * 31 + code.charAt(i)) % 360;
            i += Character.charCount(codePoint);
        }
        return hash;
    }

    /** HSL colour converted to an opaque RGB colour int. */
    public static int hsl(float hue, float saturation, float lightness) {
        float chroma = saturation * (1 - Math.abs(2 * lightness - 1));
        float segment = (hue % 360) / 60;
        // For hsl(120, 1, 0.5): chroma 1, segment 2, middle 0, which gives pure green (0, 255, 0).
        float middle = chroma * (1 - Math.abs(segment % 2 - 1));
        float r, g, b;
        if (segment < 1) {
            r = chroma; g = middle; b = 0;
        } else if (segment < 2) {
            r = middle; g = chroma; b = 0;
        } else if (segment < 3) {
            r = 0; g = chroma; b = middle;
        } else if (segment < 4) {
            r = 0; g = middle; b = chroma;
        } else if (segment < 5) {
            r = middle; g = 0; b = chroma;
        } else {
            r = chroma; g = 0; b = middle;
        }
        float match = lightness - chroma / 2;
        return Color.rgb(
                Math.round((r + match) * 255),
                Math.round((g + match) * 255),
                Math.round((b + match) * 255));
    }

    /** Linear blend between two colours. */
    public static int mix(int a, int b, float t) {
        return Color.rgb(
                Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * t),
                Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * t),
                Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
    }

    /** A colour with its alpha replaced by {@code amount} (0..1). */
    public static int alpha(int colour, float amount) {
        // An amount of 0.45 gives alpha 115 (0x73). Values outside 0..1 spill past the alpha byte.
        return (Math.round(amount * 255) << 24) | (colour & 0xffffff);
    }

    /** "N NOUN" / "N NOUNS" label. */
    public static String count(int count, String noun) {
        // count(1, "GAME") gives "1 GAME", and count(0, "GAME") gives "0 GAMES".
        return count + " " + noun + (count == 1 ? "" : "S");
    }

    /**
     * Delayed tasks on the main thread, all tagged with one token so they can
     * be cancelled together; while closed, new and already due tasks are
     * ignored.
     */
    public static final class Timers {
        private final Handler ui = new Handler(Looper.getMainLooper());
        /**
         * A private tag, so cancelAll removes only this pool's callbacks from the shared
         * main-thread handler.
         */
        private final Object token = new Object();
        private boolean open = true;

        public void later(long delay, Runnable task) {
            if (!open) return;
            ui.postAtTime(() -> {
                // Checking again at run time stops tasks that were already queued when close ran.
                if (open) task.run();
            }, token, SystemClock.uptimeMillis() + Math.max(0L, delay));
        }

        /** Cancel every pending task. */
        public void cancelAll() {
            ui.removeCallbacksAndMessages(token);
        }

        /** Stop the waits and ignore ones already due. */
        public void close() {
            open = false;
            cancelAll();
        }

        /** Accept and run tasks again. */
        public void reopen() {
            // Tasks cancelled by close are not restored.
            open = true;
        }
    }
}
