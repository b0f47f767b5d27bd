/*
 * Renders card faces and backs as bitmaps and keeps them in a static map keyed by colour, value
 * and width. face() and back() build a key, then cached() checks the key only after clearing the
 * map if TvLook.version() has moved or the map has grown past 140 entries. On a miss, paint()
 * draws fixed layers in order: shadow, body, clipped stripe texture, rotated band, white border,
 * inner line, then either the wordmark or the value. The value is drawn once in the centre and
 * twice in the corners. The map, the recorded look version and the lazily made typeface are static
 * state shared by all callers.
 */
package com.tornelin.tv.games.wildcards;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.tornelin.tv.TvLook;
import com.tornelin.tv.games.Art;
import com.tornelin.tv.games.Palette;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws card faces and backs from primitives and keeps the bitmaps in a shared
 * cache, keyed by card and width. The cache is dropped when the look changes.
 */
final class WildFaces {

    /** Card height to width ratio. */
    static final float RATIO = 1.48f;

    /**
     * Created on first use by black() and reused afterwards.
     */
    private static Typeface black;

    private static final Map<String, Bitmap> CACHE = new HashMap<>();
    /**
     * Look version the cached bitmaps were painted under; cached() overwrites it with
     * TvLook.version() whenever the two differ.
     */
    private static int look = -1;

    private WildFaces() {}

    /** Solid body fill for a colour code. */
    static int base(String color) {
        // Only r, y, g and b have their own colour; "w" and any other code fall to the dark
        // default.
        switch (color) {
            case "r": return 0xFFE5314B;
            case "y": return 0xFFF2B51C;
            case "g": return 0xFF17A673;
            case "b": return 0xFF2F6FE4;
            default: return 0xFF1B1D2A;
        }
    }

    /** Bright highlight colour for a colour code. */
    static int glow(String color) {
        switch (color) {
            case "r": return 0xFFFF4B63;
            case "y": return 0xFFFFC93A;
            case "g": return 0xFF2FD795;
            case "b": return 0xFF4F8CFF;
            default: return 0xFFFFFFFF;
        }
    }

    /** Bitmap margin around a card of the given width. */
    static int pad(int width) {
        // Leaves room for the blurred shadow, e.g. width 100 gives round(14.0) = 14, while width
        // 10 gives round(1.4) = 1, raised to the floor of 2.
        return Math.max(2, Math.round(width * 0.14f));
    }

    /**
     * Clears every bitmap whatever the look version, so the next face() or back() call repaints.
     */
    static void forget() {
        CACHE.clear();
    }

    /**
     * The version check runs before the lookup so a bitmap painted under an older look is never
     * returned. The size cap empties the whole map rather than evicting single entries, and
     * because the caller puts after this check the map can briefly hold 141 entries.
     */
    private static Bitmap cached(String key) {
        if (look != TvLook.version()) {
            CACHE.clear();
            look = TvLook.version();
        }
        if (CACHE.size() > 140) CACHE.clear();
        return CACHE.get(key);
    }

    static Bitmap face(WildCards.Card card, int width) {
        // Parts are joined with no separator, e.g. colour "r", value "7", width 120 gives
        // "r7@120".
        String key = card.color + card.value + "@" + width;
        Bitmap found = cached(key);
        if (found != null) return found;
        Bitmap built = paint(card.color, card.value, width);
        CACHE.put(key, built);
        return built;
    }

    static Bitmap back(int width) {
        String key = "back@" + width;
        Bitmap found = cached(key);
        if (found != null) return found;
        // A null colour is how paint() tells a back from a face.
        Bitmap built = paint(null, null, width);
        CACHE.put(key, built);
        return built;
    }

    private static Typeface black() {
        if (black == null) black = Typeface.create("sans-serif-black", Typeface.NORMAL);
        return black;
    }

    /**
     * Example: width 100 gives height round(148.0) = 148, pad 14 and a 128 x 176 bitmap. The
     * canvas is then shifted by the pad so the card sits at the origin.
     */
    private static Bitmap paint(String color, String value, int width) {
        float w = width;
        int height = Math.round(w * RATIO);
        float h = height;
        int pad = pad(width);
        Bitmap bitmap = Bitmap.createBitmap(width + 2 * pad,
                height + 2 * pad,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(pad, pad);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        RectF body = new RectF(0, 0, w, h);
        float corner = w * 0.12f;

        // drop shadow
        paint.setColor(0x80000000);
        // Blur radius is 7% of the width with a floor of 1, and the shadow is offset 4% of the
        // width downward.
        paint.setMaskFilter(new BlurMaskFilter(Math.max(1, w * 0.07f), BlurMaskFilter.Blur.NORMAL));
        canvas.drawRoundRect(new RectF(0, w * 0.04f, w, h + w * 0.04f), corner, corner, paint);
        // The blur filter is removed here, otherwise every later fill would be blurred too.
        paint.setMaskFilter(null);

        // card body
        boolean back = color == null;
        paint.setColor(back ? 0xFF14183A : base(color));
        canvas.drawRoundRect(body, corner, corner, paint);

        // body texture clipped to the rounded rect so stripes trim clean
        canvas.save();
        // Pairs with the save just above; the restore at the end of the band drawing drops this
        // clip before the border is stroked.
        Path clip = new Path();
        clip.addRoundRect(body, corner, corner, Path.Direction.CW);
        canvas.clipPath(clip);
        // Opaque black keeps the paint alpha at 255, so the stripe shaders show at their own
        // alpha.
        paint.setColor(0xFF000000);
        if (back) {
            // Backs get two stripe layers with opposite x slant that cross into a hatch at 10%
            // width spacing; faces use the corner radius as the stripe width.
            float spacing = w * 0.10f;
            stripes(canvas, paint, width, height, spacing, 0.40f, 0x29FFD84A, 1, -1);
            stripes(canvas, paint, width, height, spacing, 0.40f, 0x1AFFD84A, -1, -1);
        } else {
            // faint diagonal stripes for texture
            stripes(canvas, paint, width, height, corner, 0.4166667f, 0x1FFFFFFF, 1, 1);
        }
        // Second save, for the rotation only; it is undone before the clip is.
        canvas.save();
        canvas.rotate(-32, w / 2f, h / 2f);
        // The band runs 40% past each side so that, turned -32 degrees about the centre, it still
        // reaches the card edges; the clip trims the overhang. It covers 39% to 61% of the height.
        RectF band = new RectF(-0.40f * w, 0.39f * h, 1.40f * w, h * 0.61f);

        paint.setShader(null);
        if (back) {
            paint.setColor(0xE6FF3B55);
        } else if ("w".equals(color)) {
            // wild cards show all four colours across the band
            paint.setColor(0xFF000000);
            // Paint alpha 230 scales the gradient. The gradient ends are pulled in by 0.4w from
            // the band ends, so it runs from x = 0 to x = w, and CLAMP holds the end colours
            // beyond that.
            paint.setAlpha(230);
            paint.setShader(new LinearGradient(band.left + w * 0.40f, 0, band.right -
                    w * 0.40f, 0, new int[]{
                            0xFFE5314B, 0xFFF2B51C, 0xFF17A673, 0xFF2F6FE4
                    }, new float[]{0, 0.33f, 0.67f, 1}, Shader.TileMode.CLAMP));
        } else {
            paint.setColor(0x3DFFFFFF);
        }
        canvas.drawRect(band, paint);
        // Shader and alpha are reset here so the border and text below draw opaque.
        paint.setShader(null);
        paint.setAlpha(255);
        canvas.restore();
        canvas.restore();

        // white border
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(w * 0.045f);
        paint.setColor(0xFFFFFFFF);
        // Insetting by half the 0.045w stroke puts the stroke's outer edge on the body edge; the
        // radius shrinks by the same amount so the curves stay concentric.
        float halfStroke = w * 0.0225f;
        canvas.drawRoundRect(new RectF(halfStroke, halfStroke, w - halfStroke, h -
                halfStroke), corner - halfStroke, corner - halfStroke, paint);
        // thin dark inner line
        paint.setStrokeWidth(w * 0.015f);
        paint.setColor(0x26000000);
        // 0.0525w is the 0.045w border plus half the 0.015w line, so the line sits just inside the
        // white border.
        float innerInset = w * 0.0525f;
        canvas.drawRoundRect(new RectF(innerInset, innerInset, w - innerInset, h - innerInset),
                corner - innerInset, corner - innerInset, paint);
        paint.setStyle(Paint.Style.FILL);

        if (back) {
            // backs carry the "WC" wordmark
            Paint title = Art.text(Palette.get().title, 0xFFFFD84A, w * 0.34f, true);
            title.setLetterSpacing(0.05f);
            canvas.drawText("WC", w / 2f, Art.mid(title, h / 2f), title);
        } else {
            mid(canvas, value, w / 2f, h / 2f, width);
            // The second corner() call, rotated 180 degrees about the centre, lands in the
            // opposite corner upside down.
            float inset = w * 0.11f;
            float top = w * 0.08f;
            corner(canvas, value, inset, top, width, false);
            canvas.save();
            canvas.rotate(180, w / 2f, h / 2f);
            corner(canvas, value, inset, top, width, false);
            canvas.restore();
        }
        return bitmap;
    }

    /**
     * Fills the area with repeating diagonal bands; dx and dy set the slant.
     */
    private static void stripes(Canvas canvas, Paint paint, int width, int height,
                                float band, float duty, int color, int dx, int dy) {
        // The gradient vector runs diagonally with length period times the square root of 2, which
        // equals band, so each repeat is band long. With duty 0.40 the first 40% of each repeat is
        // coloured, and the doubled stops give hard edges.
        float period = (float) (band / Math.sqrt(2));
        Shader pattern = new LinearGradient(0, 0, period * dx, period * dy,
                new int[]{color, color, 0, 0},
                new float[]{0, duty, duty, 1}, Shader.TileMode.REPEAT);
        paint.setShader(pattern);
        // Covers the whole card rectangle; the caller's clip keeps it inside the rounded corners.
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(null);
    }

    /**
     * long_ chooses "WILD" for the centre and "W" for the corners; unlisted values such as "7" are
     * drawn as given.
     */
    private static String text(String value, boolean long_) {
        switch (value) {
            case "wild":  return long_ ? "WILD" : "W";
            case "wild4": return "+4";
            case "draw2": return "+2";
            default:      return value;
        }
    }

    private static void mid(Canvas canvas, String value, float cx, float cy, int width) {
        // Skip and flip are drawn as symbols, with a translucent copy offset (0.03w, 0.035w) down
        // and right as a shadow under the white copy.
        if ("skip".equals(value) || "flip".equals(value)) {
            symbol(canvas, value, cx + 0.030f * width, cy + 0.035f * width, 0.60f * width, 0x61000000);
            symbol(canvas, value, cx, cy, 0.60f * width, 0xFFFFFFFF);
            return;
        }
        String label = text(value, true);
        Paint paint = Art.text(black(), 0xFFFFFFFF,
                ("wild".equals(value) ? 0.27f : 0.52f) * width, true);
        if ("wild".equals(value)) paint.setLetterSpacing(0.05f);
        float base = Art.mid(paint, cy);
        paint.setColor(0x61000000);
        canvas.drawText(label, cx + 0.030f * width, base + 0.035f * width, paint);
        paint.setColor(0xFFFFFFFF);
        canvas.drawText(label, cx, base, paint);
        // underline 6 and 9 so they can't be misread upside down
        if ("6".equals(value) || "9".equals(value)) {
            float span = paint.measureText(label);
            float thick = paint.getTextSize() * 0.07f;
            float ruleY = base + paint.getTextSize() * 0.06f + thick;
            Paint rule = new Paint(Paint.ANTI_ALIAS_FLAG);
            rule.setColor(0x61000000);
            canvas.drawRect(cx - span / 2f + 0.03f * width, ruleY + 0.035f * width,
                    cx + span / 2f + 0.03f * width, ruleY + thick + 0.035f * width, rule);
            rule.setColor(0xFFFFFFFF);
            canvas.drawRect(cx - span / 2f, ruleY, cx + span / 2f, ruleY + thick, rule);
        }
    }

    private static void corner(Canvas canvas, String value, float cx, float cy, int width,
                               boolean shadow) {
        // Corner glyphs are 17% of the width. Symbols are shifted by half their size so their top
        // left lands near (cx, cy), and their shadow drops straight down by 10% of size.
        float size = width * 0.17f;
        if ("skip".equals(value) || "flip".equals(value)) {
            float glyph = size * 1.05f;
            symbol(canvas, value, cx + glyph / 2f, cy + glyph / 2f + size * 0.10f,
                    glyph, 0x4D000000);
            symbol(canvas, value, cx + glyph / 2f, cy + glyph / 2f, glyph, 0xFFFFFFFF);
            return;
        }
        Paint paint = Art.text(black(), 0xFFFFFFFF, size, false);
        // ascent() is negative, so this puts the baseline 0.86 of the ascent below cy and the
        // glyph tops near cy.
        float base = cy - paint.ascent() * 0.86f;
        String label = text(value, false);
        paint.setColor(0x4D000000);
        canvas.drawText(label, cx, base + size * 0.10f, paint);
        paint.setColor(0xFFFFFFFF);
        canvas.drawText(label, cx, base, paint);
    }

    /**
     * Skip is a circle with a slash, flip is a pair of opposing arrows.
     */
    static void symbol(Canvas canvas, String value, float cx, float cy, float size, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        if ("skip".equals(value)) {
            float radius = size * 0.36f;
            paint.setStrokeWidth(size * 0.12f);
            canvas.drawCircle(cx, cy, radius, paint);
            // 0.7071 is cos 45 degrees, so the slash runs from lower left to upper right with both
            // ends on the circle.
            float slash = radius * 0.7071f;
            canvas.drawLine(cx - slash, cy + slash, cx + slash, cy - slash, paint);
            return;
        }
        // Flip is one path of separate strokes: an upper arrow pointing right at cy - rise and a
        // lower arrow pointing left at cy + rise. Each head is two 45-degree strokes meeting at
        // the shaft tip.
        paint.setStrokeWidth(size * 0.10f);
        float half = size * 0.36f;
        float rise = size * 0.17f;
        float head = size * 0.15f;
        Path jog = new Path();
        jog.moveTo(cx - half, cy - rise);
        jog.lineTo(cx + half, cy - rise);
        jog.moveTo(cx + half - head, cy - rise - head);
        jog.lineTo(cx + half, cy - rise);
        jog.lineTo(cx + half - head, cy - rise + head);
        jog.moveTo(cx + half, cy + rise);
        jog.lineTo(cx - half, cy + rise);
        jog.moveTo(cx - half + head, cy + rise - head);
        jog.lineTo(cx - half, cy + rise);
        jog.lineTo(cx - half + head, cy + rise + head);
        canvas.drawPath(jog, paint);
    }
}
