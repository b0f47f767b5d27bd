package com.tornelin.tv.games.party;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.tornelin.tv.games.Kit;
import com.tornelin.tv.games.Palette;

import java.util.HashMap;
import java.util.Map;

/**
 * Playing cards and chips, drawn from vectors into cached sprites.
 *
 * The sprite cache drops itself when the TV look changes. Call [#forget] to free it.
 */
public final class Cards {

    public static final class Felt {
        public int a, b, c, railA, railB, trim, print;
    }

    /** Table colours for the current palette, built fresh on each call. */
    public static Felt felt() {
        Felt f = new Felt();
        switch (Palette.get().id) {
            case "modern":
                f.a = 0xFF1D5C43; f.b = 0xFF1A533C; f.c = 0xFF164832;
                f.railA = 0xFF2A2E36; f.railB = 0xFF1C1F26; f.trim = 0xFF4A505B;
                f.print = 0x80FFFFFF; break;
            case "neon":
                f.a = 0xFF14807A; f.b = 0xFF0B5552; f.c = 0xFF053533;
                f.railA = 0xFF4A1458; f.railB = 0xFF1A0522; f.trim = 0xFF5CE1FF;
                f.print = 0x8C9AF6FF; break;
            case "kids":
                f.a = 0xFF3DCB76; f.b = 0xFF23A157; f.c = 0xFF16803F;
                f.railA = 0xFF7A5CF0; f.railB = 0xFF4329C0; f.trim = 0xFFFFD60A;
                f.print = 0xA6FFFFFF; break;
            default:
                f.a = 0xFF1D8A5A; f.b = 0xFF106040; f.c = 0xFF0A4430;
                f.railA = 0xFF6A3418; f.railB = 0xFF2A1006; f.trim = 0xFFFFD84A;
                f.print = 0x8CFFE696; break;
        }
        return f;
    }

    // Fixed card inks, the same under every palette.
    private static final int INK_RED = 0xFFD0102A;
    private static final int INK_BLACK = 0xFF15171C;

    private static final Paint PLAIN = new Paint(Paint.FILTER_BITMAP_FLAG);
    private static final android.graphics.Rect SRC = new android.graphics.Rect();
    private static final android.graphics.RectF DST = new android.graphics.RectF();
    private static final android.graphics.Path SUIT_PATH = new android.graphics.Path();

    private static final int[] DENOMS = {500, 100, 25, 10, 5, 1};

    private static final Map<String, Bitmap> CACHE = new HashMap<>();
    private static int cacheLook = -1;

    private Cards() {}

    /** Pad around the face, where the rim shadow lives. Scales with the card width. */
    public static int pad(int cardW) {
        // The pad is 12% of the width, never under 2px. For example, cardW 60 gives round(7.2) =
        // 7.
        return Math.max(2, Math.round(cardW * 0.12f));
    }

    /** Frees the sprites. */
    public static void forget() { CACHE.clear(); }

    private static Bitmap cached(String k) {
        // cacheLook starts at -1, so the first lookup always records the current look. After that,
        // any change of TvLook.version() empties the cache. Back sprites take their colours from
        // the palette and would otherwise keep the old ones.
        if (cacheLook != com.tornelin.tv.TvLook.version()) { CACHE.clear(); cacheLook = com.tornelin.tv.TvLook.version(); }
        // Past 160 entries the whole cache is dropped at once, with no per-entry eviction. Later
        // lookups simply rebuild what they need.
        if (CACHE.size() > 160) CACHE.clear();
        Bitmap b = CACHE.get(k);
        // A recycled bitmap counts as a miss, so face(), back() and chip() repaint it and
        // overwrite the entry.
        return (b == null || b.isRecycled()) ? null : b;
    }

    /**
     * Draws a card, face up, or face down when [face] is null.
     *
     * The top-left corner of the face lands on ([cx], [cy]); the shadow pad reaches beyond it.
     * The width is the card's one size. The height is height(cardW).
     */
    public static void draw(Canvas c, String face, float cx, float cy, float cardW, Paint a) {
        // Sprites are built at a whole width of at least 8px. The scale s stretches them back to
        // the exact float width, and it scales the pad too. For example, cardW 50.4 gives W 50, s
        // 1.008, pad 6, a sprite 62x82, and a left edge at cx - 6.048.
        int W = Math.max(8, Math.round(cardW));
        Bitmap b = face == null ? back(W) : face(face, W);
        float s = cardW / W;
        int pad = pad(W);
        SRC.set(0, 0, b.getWidth(), b.getHeight());
        DST.set(cx - pad * s, cy - pad * s,
                cx + (b.getWidth() - pad) * s, cy + (b.getHeight() - pad) * s);
        c.drawBitmap(b, SRC, DST, a != null ? a : PLAIN);
    }

    /**
     * A face rank+suit, "Th" for the ten, as a cardW-wide sprite cached by face and size.
     */
    public static Bitmap face(String face, int cardW) {
        // Every width gets its own sprite, so many card sizes fill the cache quickly.
        String k = face + "@" + cardW;
        Bitmap b = cached(k);
        if (b == null) CACHE.put(k, b = paintFace(face, cardW));
        return b;
    }

    /** The back sprite, same size and shadow as the face sprites. */
    public static Bitmap back(int cardW) {
        String k = "back@" + cardW;
        Bitmap b = cached(k);
        if (b == null) CACHE.put(k, b = paintBack(cardW));
        return b;
    }

    /**
     * Outlines an empty card place. The height comes from cardW, and the corner is relative to
     * it so the slot fits the card.
     */
    public static void slot(Canvas c, float left, float top, float cardW, float cardH,
                            Paint a) {
        float r = cardW * 0.09f;
        c.drawRoundRect(left, top, left + cardW, top + height(cardW), r, r, a);
    }

    /** Dashed outline paint for an empty slot. */
    public static Paint slotPaint(float d) {
        Paint a = new Paint(Paint.ANTI_ALIAS_FLAG);
        a.setStyle(Paint.Style.STROKE);
        a.setStrokeWidth(d * 0.25f);
        a.setColor(0x40FFFFFF);
        a.setPathEffect(new android.graphics.DashPathEffect(new float[]{d * 0.9f, d * 0.6f}, 0));
        return a;
    }

    /** The corner label: "10" for a ten, else the first character. */
    public static String rank(String face) {
        // An empty face string throws here. Only 'T' is widened; every other rank is its first
        // character.
        if (face.charAt(0) == 'T') return "10";
        return face.substring(0, 1);
    }

    private static Bitmap paintFace(String face, int cardW) {
        int h = Math.round(height(cardW)), pad = pad(cardW);
        int W = cardW + 2 * pad, H = h + 2 * pad;
        Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // Drawing happens in card coordinates from (0,0). The pad margin around them holds the
        // blurred, downward-offset shadow from body().
        c.translate(pad, pad);
        body(c, cardW, h);

        char r = face.charAt(0);
        // A face with no suit letter is drawn as a black spade.
        char s = face.length() > 1 ? face.charAt(1) : 's';
        int ink = red(s) ? INK_RED : INK_BLACK;
        Paint a = new Paint(Paint.ANTI_ALIAS_FLAG);
        a.setColor(ink);

        // Two corners, the second rotated, on cards wide enough for it.
        corner(c, face, cardW, ink);
        // The rotation is about the card centre, so the copy lands upside down in the bottom-right
        // corner.
        if (cardW >= 70) {
            c.save();
            c.rotate(180, cardW / 2f, h / 2f);
            corner(c, face, cardW, ink);
            c.restore();
        }

        if (r == 'J' || r == 'Q' || r == 'K') {
            // A cream face plate with the letter in serif above a small suit.
            android.graphics.RectF plate = new android.graphics.RectF(
                    cardW * 0.30f, h * 0.17f, cardW * 0.84f, h * 0.88f);
            Paint panel = new Paint(Paint.ANTI_ALIAS_FLAG);
            panel.setShader(new android.graphics.LinearGradient(0, plate.top, 0, plate.bottom,
                    0xFFFFF6DA, 0xFFF6E2A8, android.graphics.Shader.TileMode.CLAMP));
            float round = cardW * 0.04f;
            c.drawRoundRect(plate, round, round, panel);
            // While a shader is set, the paint colour is ignored. It has to be cleared before the
            // outline colour below can show.
            panel.setShader(null);
            panel.setStyle(Paint.Style.STROKE);
            panel.setStrokeWidth(Math.max(1f, cardW * 0.025f));
            panel.setColor(Kit.alpha(ink, 0.75f));
            c.drawRoundRect(plate, round, round, panel);
            Paint let = new Paint(Paint.ANTI_ALIAS_FLAG);
            let.setTypeface(android.graphics.Typeface.create(android.graphics.Typeface.SERIF,
                    android.graphics.Typeface.BOLD));
            let.setTextAlign(Paint.Align.CENTER);
            let.setColor(ink);
            let.setTextSize(cardW * 0.50f);
            c.drawText(String.valueOf(r), plate.centerX(), plate.centerY() + cardW * 0.06f, let);
            suit(c, s, plate.centerX(), plate.centerY() + cardW * 0.30f, cardW * 0.20f, a);
        } else {
            // One large pip sits at (0.54w, 0.79w). An ace gets a bigger one, and the spade ace is
            // bigger still (0.66w against 0.56w).
            suit(c, s, cardW * 0.54f, cardW * 0.79f, r == 'A' ? cardW * (s == 's' ? 0.66f : 0.56f) : cardW * 0.50f, a);
        }
        return b;
    }

    private static void body(Canvas c, int cardW, int h) {
        float round = cardW * 0.09f;
        Paint a = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        // The shadow is drawn first so the face covers it. It is shifted down by 4% of the width
        // and blurred by 6%, at least 1px.
        a.setColor(0x80000000);
        a.setMaskFilter(new android.graphics.BlurMaskFilter(Math.max(1f, cardW * 0.06f), android.graphics.BlurMaskFilter.Blur.NORMAL));
        c.drawRoundRect(new android.graphics.RectF(cardW * 0.01f, cardW * 0.04f,
                cardW - cardW * 0.01f, h + cardW * 0.04f), round, round, a);
        a.setMaskFilter(null);

        // The alpha is reset to opaque because a shader draws with the paint's alpha. Left at the
        // shadow's 0x80, the face would be half transparent.
        a.setColor(0xFF000000);
        a.setShader(new android.graphics.LinearGradient(0, 0, 0, h, 0xFFFFFFFF, 0xFFE8EBF2, android.graphics.Shader.TileMode.CLAMP));
        c.drawRoundRect(new android.graphics.RectF(0, 0, cardW, h), round, round, a);
        a.setShader(null);
        a.setStyle(Paint.Style.STROKE);
        a.setStrokeWidth(Math.max(1f, cardW * 0.012f));
        a.setColor(0x33000000);
        // The outline is inset half a pixel so a 1px stroke lands on whole pixels inside the
        // bitmap.
        c.drawRoundRect(new android.graphics.RectF(0.5f, 0.5f, cardW - 0.5f, h - 0.5f), round, round, a);
    }

    /** The little type in a card's corner, in [ink]. */
    private static void corner(Canvas c, String face, int cardW, int ink) {
        String r = rank(face);
        Paint a = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        // A two-character rank ("10") uses a condensed face and tighter spacing so it fits the
        // same corner width as one letter.
        a.setTypeface(android.graphics.Typeface.create(r.length() > 1 ? "sans-serif-condensed" : "sans-serif",
                android.graphics.Typeface.BOLD));
        a.setTextAlign(Paint.Align.CENTER);
        a.setColor(ink);
        a.setTextSize(cardW * 0.27f);
        if (r.length() > 1) a.setLetterSpacing(-0.06f);
        float cx = cardW * 0.19f;
        c.drawText(r, cx, cardW * 0.28f, a);
        Paint b = new Paint(Paint.ANTI_ALIAS_FLAG);
        b.setColor(ink);
        suit(c, face.length() > 1 ? face.charAt(1) : 's', cx, cardW * 0.42f, cardW * 0.17f, b);
    }

    private static Bitmap paintBack(int cardW) {
        int h = Math.round(height(cardW)), pad = pad(cardW);
        int W = cardW + 2 * pad, H = h + 2 * pad;
        Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.translate(pad, pad);
        body(c, cardW, h);

        // p[0] and p[1] are the top and bottom of the plate gradient, p[2] is the trellis and p[3]
        // is the frame.
        int[] p = backColors();
        float e = cardW * 0.07f;
        android.graphics.RectF fr = new android.graphics.RectF(e, e, cardW - e, h - e);
        Paint a = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        a.setShader(new android.graphics.LinearGradient(0, fr.top, 0, fr.bottom, p[0], p[1],
                android.graphics.Shader.TileMode.CLAMP));
        float round = cardW * 0.05f;
        c.drawRoundRect(fr, round, round, a);
        a.setShader(null);

        // Diagonal trellis, clipped to the plate.
        c.save();
        android.graphics.Path clip = new android.graphics.Path();
        clip.addRoundRect(fr, round, round, android.graphics.Path.Direction.CW);
        // The clip keeps the trellis lines, which run far past the card, inside the rounded plate.
        c.clipPath(clip);
        a.setStyle(Paint.Style.STROKE);
        a.setStrokeWidth(Math.max(1f, cardW * 0.028f));
        a.setColor(p[2]);
        float step = cardW * 0.14f;
        // Each line covers h horizontally while it covers h vertically (45 degrees). Starting at
        // -h lets the lines from the left still cross the card. For example, cardW 100 gives h
        // 140, step 14, 27 offsets and 54 lines.
        for (float o = -h; o < cardW + h; o += step) {
            c.drawLine(o, 0, o + h, h, a);
            c.drawLine(o, h, o + h, 0, a);
        }
        c.restore();

        a.setColor(p[3]);
        a.setStrokeWidth(Math.max(1f, cardW * 0.02f));
        float ie = cardW * 0.12f;
        android.graphics.RectF in = new android.graphics.RectF(ie, ie, cardW - ie, h - ie);
        float ir = cardW * 0.03f;
        c.drawRoundRect(in, ir, ir, a);

        a.setStyle(Paint.Style.FILL);
        a.setColor(p[1]);
        c.drawCircle(cardW / 2f, h / 2f, cardW * 0.17f, a);
        a.setStyle(Paint.Style.STROKE);
        a.setColor(p[3]);
        c.drawCircle(cardW / 2f, h / 2f, cardW * 0.17f, a);
        // A spade in the centre medallion.
        a.setStyle(Paint.Style.FILL);
        // The spade is still in the frame colour p[3], left from the medallion's outline.
        suit(c, 's', cardW / 2f, h / 2f, cardW * 0.18f, a);
        return b;
    }

    /** Four colours that follow the live palette: ground, mid, trellis, frame. */
    private static int[] backColors() {
        switch (Palette.get().id) {
            case "modern":
                return new int[]{0xFFB3202A, 0xFF8E1820, 0x40FFFFFF, 0xCCFFFFFF};
            case "neon":
                return new int[]{0xFF6A1BB5, 0xFF3A0B6A, 0x66FF2D95, 0xFF5CE1FF};
            case "kids":
                return new int[]{0xFFFF4FA3, 0xFFC2185B, 0x55FFFFFF, 0xFFFFD60A};
            default:
                return new int[]{0xFF2438A8, 0xFF14206E, 0x553E5AE0, 0xFFFFD84A};
        }
    }

    /**
     * Fills a suit glyph, 'h', 'd', 'c' or anything else for a spade, sized by cz and centred
     * on ([cx], [cy]).
     */
    public static void suit(Canvas c, char s, float cx, float cy, float cz, Paint a) {
        // The single shared Path is reset on each call. Its contents hold only until the next
        // suit() call.
        android.graphics.Path p = SUIT_PATH;
        p.reset();
        switch (s) {
            case 'h': {
                float bump = cz * 0.5f;
                p.moveTo(cx, cy + cz * 0.46f);
                p.cubicTo(cx + cz * 0.06f, cy + cz * 0.38f, cx + cz * 0.5f, cy + cz * 0.08f, cx + cz * 0.5f, cy - cz * 0.2f);
                p.cubicTo(cx + cz * 0.5f, cy - cz * 0.4f, cx + cz * 0.36f, cy - cz * 0.5f, cx + cz * 0.24f, cy - cz * 0.5f);
                p.cubicTo(cx + cz * 0.11f, cy - cz * 0.5f, cx + cz * 0.02f, cy - cz * 0.41f, cx, cy - cz * 0.3f);
                p.cubicTo(cx - cz * 0.02f, cy - cz * 0.41f, cx - cz * 0.11f, cy - cz * 0.5f, cx - cz * 0.24f, cy - cz * 0.5f);
                p.cubicTo(cx - cz * 0.36f, cy - cz * 0.5f, cx - bump, cy - cz * 0.4f, cx - bump, cy - cz * 0.2f);
                p.cubicTo(cx - bump, cy + cz * 0.08f, cx - cz * 0.06f, cy + cz * 0.38f, cx, cy + cz * 0.46f);
                p.close();
                break;
            }
            case 'd':
                p.moveTo(cx, cy - cz * 0.5f);
                p.lineTo(cx + cz * 0.38f, cy);
                p.lineTo(cx, cy + cz * 0.5f);
                p.lineTo(cx - cz * 0.38f, cy);
                p.close();
                break;
            case 'c': {
                float r = cz * 0.22f;
                p.addCircle(cx, cy - cz * 0.25f, r, android.graphics.Path.Direction.CW);
                p.addCircle(cx - cz * 0.25f, cy + cz * 0.07f, r, android.graphics.Path.Direction.CW);
                p.addCircle(cx + cz * 0.25f, cy + cz * 0.07f, r, android.graphics.Path.Direction.CW);
                // A small centre disc fills the gap between the three lobes and the stem.
                p.addCircle(cx, cy - cz * 0.02f, cz * 0.12f, android.graphics.Path.Direction.CW);
                p.moveTo(cx - cz * 0.03f, cy);
                p.lineTo(cx - cz * 0.15f, cy + cz * 0.5f);
                p.lineTo(cx + cz * 0.15f, cy + cz * 0.5f);
                p.lineTo(cx + cz * 0.03f, cy);
                p.close();
                break;
            }
            default: { // spade: a pointed leaf on a flared stem
                p.moveTo(cx, cy - cz * 0.5f);
                p.cubicTo(cx - cz * 0.06f, cy - cz * 0.4f, cx - cz * 0.5f, cy - cz * 0.14f, cx - cz * 0.5f, cy + cz * 0.1f);
                p.cubicTo(cx - cz * 0.5f, cy + cz * 0.3f, cx - cz * 0.36f, cy + cz * 0.39f, cx - cz * 0.24f, cy + cz * 0.39f);
                p.cubicTo(cx - cz * 0.13f, cy + cz * 0.39f, cx - cz * 0.05f, cy + cz * 0.33f, cx - cz * 0.02f, cy + cz * 0.25f);
                p.lineTo(cx - cz * 0.14f, cy + cz * 0.5f);
                p.lineTo(cx + cz * 0.14f, cy + cz * 0.5f);
                p.lineTo(cx + cz * 0.02f, cy + cz * 0.25f);
                p.cubicTo(cx + cz * 0.05f, cy + cz * 0.33f, cx + cz * 0.13f, cy + cz * 0.39f, cx + cz * 0.24f, cy + cz * 0.39f);
                p.cubicTo(cx + cz * 0.36f, cy + cz * 0.39f, cx + cz * 0.5f, cy + cz * 0.3f, cx + cz * 0.5f, cy + cz * 0.1f);
                p.cubicTo(cx + cz * 0.5f, cy - cz * 0.14f, cx + cz * 0.06f, cy - cz * 0.4f, cx, cy - cz * 0.5f);
                p.close();
                break;
            }
        }
        c.drawPath(p, a);
    }

    // The stacker.

    /** Splits an amount into at most max chip values, largest first. */
    public static int[] breakdown(int pennies, int max) {
        int[] out = new int[max];
        int n = 0, left = pennies;
        for (int d : DENOMS) {
            // This is a greedy fill, largest value first, stopping at max chips. Whatever is left
            // is dropped. For example, 999 with max 6 gives 500,100,100,100,100,25 and loses 74.
            // An amount of zero or less gives an empty array.
            while (left >= d && n < max) { out[n++] = d; left -= d; }
        }
        int[] trim = new int[n];
        System.arraycopy(out, 0, trim, 0, n);
        return trim;
    }

    /** A chip's colour by value, fixed rather than taken from the palette. */
    public static int chipColor(int denom) {
        // The thresholds use >=, so any value maps to a colour. Values under 5 are white.
        if (denom >= 500) return 0xFF8A2FC4;
        if (denom >= 100) return 0xFF1A1A1E;
        if (denom >= 25)  return 0xFF17A673;
        if (denom >= 10)  return 0xFF2F6FE4;
        if (denom >= 5)   return 0xFFD0122F;
        return 0xFFE8E8E8;
    }

    /** One chip, edge-lit, tinted, faced. Built once per (colour, size). */
    public static Bitmap chip(int face, int d) {
        // The key is colour and diameter, so the notch design follows the colour alone.
        String k = "chip" + Integer.toHexString(face) + "@" + d;
        Bitmap b = cached(k);
        if (b != null) return b;
        int pad = Math.max(1, d / 8);
        int S = d + 2 * pad;
        b = Bitmap.createBitmap(S, S, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        float cx = pad + d / 2f, cy = cx, r = d / 2f;

        Paint a = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        a.setColor(0x80000000);
        a.setMaskFilter(new android.graphics.BlurMaskFilter(Math.max(1f, d * 0.06f), android.graphics.BlurMaskFilter.Blur.NORMAL));
        c.drawCircle(cx, cy + d * 0.05f, r * 0.98f, a);
        a.setMaskFilter(null);

        // Lit from the upper left; the notch ink is chosen to contrast with the chip's colour.
        a.setColor(0xFF000000);
        int lum = Color.red(face) + Color.green(face) + Color.blue(face);
        // The sum of the channels runs from 0 to 765. Among chipColor's colours only the
        // near-white one (696) passes 600 and gets blue ink. The rest get white ink.
        boolean light = lum > 600;
        int ink = light ? 0xFF2F6FE4 : 0xFFFFFFFF;
        a.setShader(new android.graphics.RadialGradient(cx - r * 0.30f, cy - r * 0.35f, r * 1.5f,
                new int[]{Kit.mix(face, 0xFFFFFFFF, 0.25f), face, Kit.mix(face, 0xFF000000, 0.35f)},
                new float[]{0f, 0.5f, 1f}, android.graphics.Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, r, a);
        a.setShader(null);

        // The eight notches of a chip cut in its edge, and the band they break.
        a.setColor(ink);
        for (int i = 0; i < 8; i++) {
            c.save();
            // The notches are offset by half a step (22.5 degrees), so none sits straight up.
            c.rotate(i * 45 + 22.5f, cx, cy);
            c.drawRect(cx - r * 0.12f, cy - r * 0.98f, cx + r * 0.12f, cy - r * 0.72f, a);
            c.restore();
        }
        a.setStyle(Paint.Style.STROKE);
        a.setStrokeWidth(Math.max(1f, r * 0.06f));
        a.setColor(Kit.alpha(ink, 0.85f));
        c.drawCircle(cx, cy, r * 0.62f, a);
        a.setStyle(Paint.Style.FILL);
        a.setColor(Kit.mix(face, 0xFFFFFFFF, light ? 0f : 0.08f));
        c.drawCircle(cx, cy, r * 0.56f, a);
        a.setStyle(Paint.Style.STROKE);
        a.setStrokeWidth(Math.max(1f, r * 0.04f));
        a.setColor(0x40000000);
        c.drawCircle(cx, cy, r * 0.99f, a);

        CACHE.put(k, b);
        return b;
    }

    public static void drawChip(Canvas c, Bitmap chip, float cx, float cy, Paint a) {
        // The sprite is centred on (cx, cy). Its pad is equal on all sides, so the chip face
        // centres there too.
        c.drawBitmap(chip, cx - chip.getWidth() / 2f, cy - chip.getHeight() / 2f, a != null ? a : PLAIN);
    }

    /**
     * Draws a stack of [pennies] upward from [baseY], smallest chip at the bottom and largest
     * on top. Returns the y one step above the top chip, so a label can sit there.
     */
    public static float stack(Canvas c, int pennies, float cx, float baseY, float d, Paint a) {
        // At most six chips are drawn, and a negative amount draws none and returns baseY. The
        // loop runs from the smallest value, so the larger chips are painted over it and higher
        // up.
        int[] values = breakdown(Math.max(0, pennies), 6);
        Bitmap chip = null;
        // The sprite size is a whole number of pixels, at least 6, so chips of near-equal d share
        // cached sprites.
        int spriteSize = Math.max(6, Math.round(d));
        float y = baseY;
        for (int i = values.length - 1; i >= 0; i--) {
            chip = chip(chipColor(values[i]), spriteSize);
            drawChip(c, chip, cx, y, a);
            // Each chip rises 16% of d. For example, three chips at d 40 end 19.2 above baseY.
            y -= d * 0.16f;
        }
        return y;
    }

    /** Card height for a card width. */
    public static float height(float cardW) {
        return cardW * 1.4f;
    }

    /** Whether a suit is printed in red ink. */
    public static boolean red(char s) {
        return s == 'h' || s == 'd';
    }
}
