package com.tornelin.tv.games;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.tornelin.tv.TvLook;

/**
 * The lobby screen: a scan-to-play QR box, the "SCAN TO PLAY" title, the
 * numbered steps, the join URL, a status line and a hint line.
 */
public final class Lobby {

    private final Paint box = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint scan, step, stepNum, url, status, hint, wait;
    private final RectF bounds = new RectF();
    private Bitmap glow;
    /**
     * The -1 values make the first draw run style.
     */
    private float glowSide = -1;
    private float unit = -1;
    private int version = -1;

    private void style(float u) {
        Palette p = Palette.get();
        unit = u;
        version = TvLook.version();
        scan = Art.text(p.title, p.accent, 5 * u, true);
        scan.setLetterSpacing(p.sentence ? 0.02f : 0.14f);
        step = Art.text(p.bodyBold, p.text, 2.2f * u, false);
        step.setLetterSpacing(p.sentence ? 0 : 0.06f);
        stepNum = Art.text(p.bodyBold, p.accentInk, 2 * u, true);
        url = Art.text(p.digits, p.dim, 2.7f * u, true);
        status = Art.text(p.bodyBold, p.text, 2.7f * u, true);
        status.setLetterSpacing(p.sentence ? 0 : 0.08f);
        hint = Art.text(p.body, p.faint, 2 * u, true);
        wait = Art.text(p.bodyBold, 0xff333a55, 2.4f * u, true);
        box.setColor(0xffffffff);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(0.4f * u);
        ring.setColor(p.accent);
        dot.setColor(p.accent);
        // Clearing the glow makes it rebuild with the new accent and unit.
        glow = null;
    }

    /**
     * Paint the lobby. {@code qr} is the prepared QR bitmap, or null while none
     * is ready (then the waiting copy shows in its place).
     */
    public void draw(Canvas canvas, float cx, float top, float size, Bitmap qr, String urlText,
                     String[] steps, String line, String hintLine, float u) {
        // A theme change bumps TvLook.version, which restyles the paints even at the same unit.
        if (u != unit || version != TvLook.version()) style(u);
        Palette p = Palette.get();
        float radius = 1.2f * u;
        bounds.set(cx - size / 2, top, cx + size / 2, top + size);
        if (!p.flat) {
            // Soft accent glow behind the QR box, skipped in flat themes.
            if (glow == null || glowSide != size) makeGlow(size, p);
            // The 4u offset matches the margin that makeGlow adds on each side.
            canvas.drawBitmap(glow, bounds.left - 4 * u, bounds.top - 4 * u, null);
        }
        canvas.drawRoundRect(bounds, radius, radius, box);
        canvas.drawRoundRect(bounds, radius, radius, ring);
        if (qr != null) {
            // The QR is inset by the corner radius so the rounded corners do not clip it.
            Art.drawQr(canvas, qr, bounds.left + radius, bounds.top + radius, size - radius * 2);
        } else {
            canvas.drawText(Palette.ui("GETTING A CODE..."), cx, Art.mid(wait, bounds.centerY()), wait);
        }

        float y = bounds.bottom + 6.4f * u;
        canvas.drawText(Palette.ui("SCAN TO PLAY"), cx, y, scan);
        y += 4.6f * u;

        if (steps != null && steps.length > 0) {
            // Measure then paint each "(n) step" pair, centred on cx.
            float shared = 2.4f * u, bubble = 3.2f * u;
            String[] labels = new String[steps.length];
            float width = 0;
            for (int i = 0; i < steps.length; i += 1) {
                labels[i] = Palette.ui(steps[i]);
                // Each pair is bubble, gap and label, with the shared spacing between pairs. This
                // must match the advances in the paint loop or the row drifts off centre.
                width += bubble + 0.8f * u + step.measureText(labels[i]) + (i > 0 ? shared : 0);
            }
            // The bubbles sit slightly above the baseline so they line up with the text's middle.
            float cy = y - 0.75f * u;
            float x = cx - width / 2;
            for (int i = 0; i < steps.length; i += 1) {
                if (i > 0) x += shared;
                // Filled accent bubble with its number in the accent ink.
                canvas.drawCircle(x + bubble / 2, cy, bubble / 2, dot);
                canvas.drawText(Integer.toString(i + 1), x + bubble / 2, Art.mid(stepNum, cy), stepNum);
                x += bubble + 0.8f * u;
                canvas.drawText(labels[i], x, Art.mid(step, cy), step);
                x += step.measureText(labels[i]);
            }
        }
        y += 4.2f * u;

        if (urlText != null) canvas.drawText(urlText, cx, y, url);
        y += 4 * u;
        if (line != null) canvas.drawText(Palette.ui(line), cx, y, status);
        y += 3.4f * u;
        if (hintLine != null) canvas.drawText(Palette.ui(hintLine), cx, y, hint);
    }

    /** The join URL without its scheme and trailing slash. */
    public static String typed(String joinUrl) {
        if (joinUrl == null) return null;
        // Only an http or https prefix and a single trailing slash are removed.
        return joinUrl.replaceFirst("^https?://", "").replaceFirst("/$", "");
    }

    /** Blurred accent glow bitmap for the QR box, rebuilt when the size changes. */
    private void makeGlow(float size, Palette p) {
        // The side is 8u wider than the box, leaving 4u on each side for the blur to spread.
        int side = Math.round(size + 8 * unit);
        glow = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(glow);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Kit.alpha(p.accent, 0.45f));
        paint.setMaskFilter(new BlurMaskFilter(2.6f * unit, BlurMaskFilter.Blur.NORMAL));
        // The glow rectangle extends 0.4u past the box edge, as wide as the ring's stroke.
        canvas.drawRoundRect(new RectF(4 * unit - 0.4f * unit, 4 * unit - 0.4f * unit,
                side - 4 * unit + 0.4f * unit, side - 4 * unit + 0.4f * unit),
                1.6f * unit, 1.6f * unit, paint);
        // This stores the box size rather than the bitmap side, because draw compares it with
        // size.
        glowSide = size;
    }
}
