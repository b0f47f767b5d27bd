/*
 * Draws one full-screen status card chosen by `mode`. `show()` stores the mode and up to three
 * text lines, then requests a redraw. `onDraw()` rebuilds its paints only when `TvLook.version`
 * changes and sizes all text from the view height. It then draws either colour bars with an
 * overlay box or a black screen with centred lines.
 */
package com.tornelin.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** Full-screen status cards: boot, fetch failure, standby, no signal and power-off. */
final class TvCard extends View {

    /**
     * `onDraw` checks `STANDBY`, `OFF`, `FAIL` and `BOOT` by value; any other mode, not only
     * `NOSIGNAL`, gets the no-signal layout.
     */
    static final int BOOT = 0, FAIL = 1, STANDBY = 2, NOSIGNAL = 3, OFF = 4;

    // SMPTE classic: white, yellow, cyan, green, magenta, red, blue
    private static final int[] BARS = {
        0xFFC0C0C0, 0xFFC0C000, 0xFF00C0C0, 0xFF00C000,
        0xFFC000C0, 0xFFC00000, 0xFF0000C0 };

    private final Paint black = TvLook.fill(0xFF000000);
    /**
     * The colour 0 is never drawn, because the standby loop sets this paint's colour before each
     * bar.
     */
    private final Paint bar = TvLook.fill(0);
    private final Paint box = TvLook.fill(0xE0000000);

    private int mode = BOOT;
    private String message = "", detail = "", footer = "";
    private Paint big, mid, small, brand;   // rebuilt on theme/skin change
    /**
     * Holds the `TvLook.version` the paints were built for; starting at -1 makes the first draw
     * call `style()` whenever the current version differs.
     */
    private int styled = -1;

    TvCard(Context c) { super(c); }

    // Pick fonts once per look version, not per frame.
    private void style() {
        TvLook.Look L = TvLook.L;
        // `big` and `mid` share typeface and colour; they differ only in the size set in `onDraw`
        // and their letter spacing.
        big = TvLook.text(L.title, L.text, 10);
        mid = TvLook.text(L.title, L.text, 10);
        small = TvLook.text(L.sentence ? L.body : L.title, L.textSoft, 10);
        brand = TvLook.text(L.title, L.numDigits, 10);
        big.setLetterSpacing(L.sentence ? 0.02f : 0.12f);
        mid.setLetterSpacing(L.sentence ? 0.0f : 0.06f);
        small.setLetterSpacing(L.sentence ? 0.0f : 0.06f);
        brand.setLetterSpacing(0.3f);
        styled = TvLook.version;
    }

    /**
     * Nulls become empty strings so `onDraw` can measure text and call `isEmpty()` without null
     * checks.
     */
    void show(int mode, String msg, String det, String foot) {
        this.mode = mode;
        message = msg == null ? "" : msg;
        detail = det == null ? "" : det;
        footer = foot == null ? "" : foot;
        invalidate();
    }

    int mode() { return mode; }

    @Override protected void onDraw(Canvas cv) {
        final int w = getWidth(), h = getHeight();
        // `u` is 1% of the height, so layout scales with the screen; e.g. h=1080 gives u=10.8 and
        // a 129.6 px `big` text size.
        final float u = h / 100f;
        if (styled != TvLook.version) style();
        big.setTextSize(12 * u);
        mid.setTextSize(4.4f * u);
        small.setTextSize(3.6f * u);
        brand.setTextSize(5 * u);

        if (mode == STANDBY) {
            // Seven bars share the width; e.g. w=1920 gives bw≈274.3, and the +1 on each right
            // edge overlaps the next bar so fractional edges leave no gap.
            float bw = w / (float) BARS.length;
            for (int i = 0; i < BARS.length; i++) {
                bar.setColor(BARS[i]);
                cv.drawRect(i * bw, 0, (i + 1) * bw + 1, h * .7f, bar);
            }
            // The lower 30% is black, and the box spans 18%–82% of the width and 34u–62u, behind
            // the text baselines at 47u and 57u.
            cv.drawRect(0, h * .7f, w, h, black);
            cv.drawRect(w * .18f, 34 * u, w * .82f, 62 * u, box);
            center(cv, TvLook.ui("PLEASE STAND BY"), 47 * u, big, w);
            center(cv, TvLook.ui(message), 57 * u, mid, w);
            // Returning here skips the full black fill below, which would paint over the bars.
            return;
        }

        cv.drawRect(0, 0, w, h, black);
        if (mode == OFF) {
            // `small` is shared across modes, so the hint colour is set only for this line and
            // reset to the look's `textSoft` afterwards.
            small.setColor(0xFF2A2E40);
            center(cv, TvLook.ui("PRESS OK TO TURN ON"), 92 * u, small, w);
            small.setColor(TvLook.L.textSoft);
        } else if (mode == FAIL) {
            center(cv, TvLook.ui("UNABLE TO DOWNLOAD THE CHANNEL LINEUP"),
                    40 * u, mid, w);
            center(cv, TvLook.ui(message), 48 * u, small, w);
            center(cv, TvLook.ui("CHECK YOUR INTERNET CONNECTION, THEN"
                    + " PRESS OK TO RETRY"), 58 * u, small, w);
            center(cv, TvLook.ui("OR PRESS \u25B6 (OR TAP HERE) FOR THE"
                    + " SETTINGS: UPDATE SERVER, PLAYLIST, REGION"),
                    64 * u, small, w);
        } else if (mode == BOOT) {
            center(cv, TvLook.ui("CABLE TV SERVICE"), 38 * u, brand, w);
            center(cv, TvLook.ui("TORNELIN"), 52 * u, big, w);
            // An empty boot message falls back to a default tuning line.
            center(cv, TvLook.ui(message.isEmpty() ? "TUNING IN..." : message),
                    62 * u, mid, w);
        } else { // NOSIGNAL
            center(cv, TvLook.ui(message), 30 * u, mid, w);
            center(cv, TvLook.ui("NO SIGNAL"), 50 * u, big, w);
            // Only `detail` and `footer` are fitted, to the width minus 8u, which leaves about 4u
            // on each side.
            center(cv, TvLook.fit(small, TvLook.ui(detail), w - 8 * u),
                    60 * u, small, w);
            center(cv, TvLook.fit(small, TvLook.ui(footer), w - 8 * u),
                    70 * u, small, w);
        }
    }

    /**
     * The x position is (w − text width)/2 and y is the baseline; e.g. w=1000 and a 400 px string
     * start at x=300.
     */
    private static void center(Canvas cv, String s, float y, Paint p, int w) {
        cv.drawText(s, (w - p.measureText(s)) / 2, y, p);
    }
}
