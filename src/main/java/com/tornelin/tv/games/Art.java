package com.tornelin.tv.games;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.SparseArray;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.tornelin.tv.TvLook;

/** Canvas drawing helpers: cached ball bitmaps, QR codes, the hall backdrop,
 *  panels, signs, player faces and player chips. */
public final class Art {

    /** Board ball style. */
    public static final int PLAIN = 0;  // plain ball
    /**
     * Style values must stay within 0-2, because the ball cache key multiplies kind by 3 before
     * adding the style.
     */
    public static final int FACE  = 1;  // ball with a white centre disc
    public static final int LETTER = 2; // white centre disc carrying the column letter

    /* Ball bases, indexed by column (B I N G O). */
    static final int[] BALL       = {0xFF2A7CF0, 0xFFEC2340, 0xFFD3D8E0, 0xFF22B552, 0xFFFF9A16};
    static final int[] BALL_LIGHT = {0xFF9CC6FF, 0xFFFF9AA8, 0xFFFFFFFF, 0xFF8FF0B0, 0xFFFFD49A};
    static final int[] BALL_DARK  = {0xFF0E3E96, 0xFF8A0418, 0xFF7E8794, 0xFF0B6A2C, 0xFFA85A00};
    public static final int[] INK       = {0xFF1E6FE0, 0xFFE3122D, 0xFF555C66, 0xFF1FA64A, 0xFFD07A00};
    public static final int[] LETTER_GLOW = {0xFF4D9BFF, 0xFFFF4F63, 0xFFFFFFFF, 0xFF3DDC6F, 0xFFFFB02E};
    public static final String LETTERS = "BINGO";

    private Art() {}

    /**
     * Maps a called number to its column: 1-15 give 0 (B), 16-30 give 1 (I), 75 gives 4 (O).
     * Callers are expected to pass 1-75, because the result indexes the five-entry colour arrays
     * and LETTERS.
     */
    public static int letterOf(int number) { return (number - 1) / 15; }

    // Keyed by (kind * 3 + style) * 4096 + min(size, 4095).
    private static final SparseArray<Bitmap> balls = new SparseArray<>();

    /** The cached bitmap for a ball of the given kind (column 0-4, anything
     *  higher is a neutral grey ball) and style. {@code size} is raised to a
     *  floor of 8 before anything else uses it, so the cache key and
     *  {@link #paintBall}'s own math both see the value it actually paints at. */
    public static Bitmap ball(int kind, int size, int style) {
        size = Math.max(8, size);
        // Each (kind, style) pair gets its own band of 4096 sizes. For example kind 1, style
        // LETTER, size 64 gives (3 + 2) * 4096 + 64 = 20544. Every size at or above 4095 shares
        // the 4095 slot.
        int key = (kind * 3 + style) * 4096 + Math.min(size, 4095);
        Bitmap b = balls.get(key);
        // A bitmap someone else has recycled is painted again rather than returned.
        if (b != null && !b.isRecycled()) return b;
        b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // Mipmaps keep the ball smooth when callers draw it scaled down.
        b.setHasMipMap(true);
        paintBall(new Canvas(b), kind, size, style);
        // Entries are only dropped by forgetBalls, so every distinct size drawn adds one more
        // bitmap to the cache.
        balls.put(key, b);
        return b;
    }

    /** Drop the cached ball bitmaps. */
    public static void forgetBalls() { balls.clear(); }

    private static void paintBall(Canvas c, int kind, int size, int style) {
        float cx = size / 2f, cy = cx;
        float r  = size / 2f;
        // Any kind above 4 falls back to fixed greys, so the per-column arrays are never indexed
        // past 4.
        boolean grey = kind > 4; // beyond the five letter columns: neutral grey ball
        int c1 = grey ? 0xFF2E3566 : BALL[kind];
        int c2 = grey ? 0xFF59609A : BALL_LIGHT[kind];
        int c3 = grey ? 0xFF161A3A : BALL_DARK[kind];

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        // Fill: light upper left, base colour, dark rim.
        p.setShader(new RadialGradient(cx - r * 0.32f, cy - r * 0.36f, r * 1.45f,
                new int[]{c2, c1, c3}, new float[]{0f, 0.48f, 1f}, Shader.TileMode.CLAMP));
        // Drawing slightly inside the radius keeps the anti-aliased edge inside the bitmap instead
        // of clipping it flat at the borders.
        c.drawCircle(cx, cy, r * 0.985f, p);

        // Darkened edge.
        p.setShader(new RadialGradient(cx, cy, r, new int[]{0, 0, 0x66000000},
                new float[]{0f, 0.74f, 1f}, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, r * 0.985f, p);

        // Lower-right reflected light.
        p.setShader(new RadialGradient(cx + r * 0.18f, cy + r * 0.78f, r * 0.6f,
                new int[]{Kit.alpha(c2, 0.55f), Kit.alpha(c2, 0f)}, null, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, r * 0.97f, p);
        // The shader is cleared before any solid-colour drawing; while a shader is set it supplies
        // the colour and setColor has no visible effect.
        p.setShader(null);

        if (style != PLAIN) {
            // White centre disc with a thin dark rule.
            float inner = r * 0.60f;
            p.setShader(new RadialGradient(cx - inner * 0.2f, cy - inner * 0.25f, inner * 1.25f,
                    new int[]{0xFFFFFFFF, 0xFFE6E9EF}, null, Shader.TileMode.CLAMP));
            c.drawCircle(cx, cy, inner, p);
            p.setShader(null);
            p.setStyle(Paint.Style.STROKE);
            // The rule is kept at least one pixel wide so it still shows on the smallest (8 px)
            // balls.
            p.setStrokeWidth(Math.max(1f, r * 0.035f));
            p.setColor(0x33000000);
            c.drawCircle(cx, cy, inner, p);
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFF000000);

            // The letter is only drawn for columns 0-4, the only kinds LETTERS has a character
            // for.
            if (style == LETTER && !grey) {
                // The column letter in bold sans-serif.
                Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
                ink.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL));
                ink.setColor(INK[kind]);
                ink.setTextSize(r * 0.82f);
                ink.setTextAlign(Paint.Align.CENTER);
                // ascent is negative and descent positive, so subtracting their mean puts the
                // glyph's vertical middle on cy.
                float by = cy - (ink.ascent() + ink.descent()) / 2f;
                c.drawText(LETTERS.substring(kind, kind + 1), cx, by, ink);
            }
        }

        // Tilted oval highlight, upper left.
        c.save();
        // The canvas is rotated about the highlight's own centre, so the oval tilts in place.
        // save/restore keeps the later gloss and outline unrotated.
        c.rotate(-35, cx - r * 0.4f, cy - r * 0.5f);
        p.setShader(new RadialGradient(cx - r * 0.4f, cy - r * 0.5f, r * 0.36f,
                new int[]{0xF2FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
        c.drawOval(new RectF(cx - r*0.4f - r*0.36f, cy - r*0.5f - r*0.2f,
                             cx - r*0.4f + r*0.36f, cy - r*0.5f + r*0.2f), p);
        c.restore();

        // Single small gloss.
        p.setShader(new RadialGradient(cx + r * 0.5f, cy + r * 0.52f, r * 0.16f,
                new int[]{0x66FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
        c.drawCircle(cx + r * 0.5f, cy + r * 0.52f, r * 0.16f, p);
        p.setShader(null);

        // Outline.
        p.setStyle(Paint.Style.STROKE);
        // Outline width has a one-pixel floor for the same reason as the disc rule.
        p.setStrokeWidth(Math.max(1f, r * 0.025f));
        p.setColor(Kit.alpha(0xFFFFFFFF, 0.35f));
        c.drawCircle(cx, cy, r * 0.96f, p);
    }

    /** Reusable paints for the letter and number drawn on a ball: the small
     *  letter above, the near-black number below. */
    public static final class BallText {
        public final Paint letter = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        public final Paint number = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        {
            letter.setTextAlign(Paint.Align.CENTER);
            number.setTextAlign(Paint.Align.CENTER);
            number.setColor(0xFF111111);
        }
    }

    /**
     * The caller owns the BallText paints; their typeface, size and colour are overwritten on
     * every call. For r = 100 the letter is 17 px with its baseline at cy - 8.5, and the number is
     * 30 px with its baseline at cy + 17.5.
     */
    public static void ballText(Canvas c, int number, float cx, float cy, float r, BallText bt) {
        // Zero or negative numbers draw nothing, which leaves the bare ball.
        if (number <= 0) return;
        int col = letterOf(number);
        Palette f = Palette.get();
        bt.letter.setTypeface(f.ball);
        bt.number.setTypeface(f.ball);
        bt.letter.setTextSize(r * 0.17f);
        bt.letter.setColor(INK[col]);
        bt.number.setTextSize(r * 0.3f);
        bt.number.setLetterSpacing(-0.03f);
        c.drawText(LETTERS.substring(col, col + 1), cx, cy - r * 0.085f, bt.letter);
        c.drawText(Integer.toString(number), cx, cy + r * 0.175f, bt.number);
    }

    /* ------------------------------------------------------------------ */
    /*  QR codes: one bitmap per string, one blit per frame                */
    /* ------------------------------------------------------------------ */

    private static final Paint QR_PAINT = new Paint();
    static { QR_PAINT.setFilterBitmap(false); QR_PAINT.setAntiAlias(false); QR_PAINT.setDither(false); }
    /**
     * Shared scratch rects and paint, reused by every drawQr call so no objects are allocated per
     * frame.
     */
    private static final Rect QR_SRC = new Rect();
    private static final RectF QR_DST = new RectF();

    /** Encode the QR matrix into a small bitmap (dark modules on white, with a
     *  quiet zone) that callers scale up with one nearest-neighbour blit. */
    public static Bitmap qr(String text) {
        try {
            // Encoding throws when the text does not fit any QR version. The catch below turns
            // that into a null return.
            ByteMatrix m = Encoder.encode(text, ErrorCorrectionLevel.M).getMatrix();
            // pad is a two-module white border on each side. A 21-module code becomes a 25 x 25
            // bitmap.
            int w = m.getWidth(), pad = 2, side = w + pad * 2;
            int[] px = new int[side * side];
            for (int i = 0; i < px.length; i++) px[i] = 0xFFFFFFFF;
            for (int y = 0; y < w; y++)
                for (int x = 0; x < w; x++)
                    if (m.get(x, y) == 1) px[(y + pad) * side + x + pad] = 0xFF000000;
            return Bitmap.createBitmap(px, side, side, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            // A null result is accepted by drawQr, which then draws nothing and reports 0.
            return null;
        }
    }

    /** Draw a QR bitmap into a square box, scaled by the largest *integer*
     *  factor that fits so modules stay pixel-crisp at any screen size. */
    public static float drawQr(Canvas c, Bitmap qr, float x, float y, float size) {
        if (qr == null) return 0;
        int px = qr.getWidth();
        // For a 25 px bitmap in a 180 px box the scale is 7, so 175 px are drawn, centred. A box
        // smaller than the bitmap still draws at 1x and spills past the box.
        int scale = Math.max(1, (int) Math.floor(size / px));
        float drawn = px * scale;
        // Offsets are rounded to whole pixels so every module boundary lands on a pixel edge.
        // Together with filtering off in QR_PAINT, this keeps the modules sharp.
        float ox = Math.round(x + (size - drawn) / 2f);
        float oy = Math.round(y + (size - drawn) / 2f);
        QR_SRC.set(0, 0, px, px);
        QR_DST.set(ox, oy, ox + drawn, oy + drawn);
        c.drawBitmap(qr, QR_SRC, QR_DST, QR_PAINT);
        return drawn;
    }

    /* ------------------------------------------------------------------ */
    /*  Hall backdrop                                                      */
    /* ------------------------------------------------------------------ */

    /** Full-screen backdrop: gradient, glows, beams, dots and a vignette. */
    public static void hall(Canvas c, int w, int h, Palette f) {
        // At 1080 px high u is 10.8, so each beam is about 497 px wide and dots repeat every 32.4
        // px.
        float u = h / 100f;   // keep the beams in proportion at any height
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

        p.setShader(new LinearGradient(0, 0, 0, h, new int[]{f.bgTop, f.bgMid, f.bgBottom},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, w, h, p);

        // Glows, beams, dots and the vignette are each skipped or drawn independently. A fully
        // transparent palette colour costs no draw call.
        if (Color.alpha(f.glowA) > 0)
            ellipseGlow(c, p, w * 0.5f, h * 0.38f, w * 0.55f, h * 0.45f, f.glowA);
        if (Color.alpha(f.glowB) > 0)
            ellipseGlow(c, p, w * 0.5f, h * 1.0f, w * 0.8f, h * 0.30f, f.glowB);

        if (!f.flat) {
            beam(c, p, w * 0.18f, h * 1.05f, -18f, u * 46f, h * 1.25f, f.beamA);
            beam(c, p, w * 0.82f, h * 1.05f,  18f, u * 46f, h * 1.25f, f.beamB);
        }

        // Regular grid of small dots.
        if (Color.alpha(f.dots) > 0) {
            Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
            dot.setColor(f.dots);
            float step = u * 3f;
            for (float y = step / 2; y < h; y += step)
                for (float x = step / 2; x < w; x += step)
                    c.drawCircle(x, y, u * 0.2f, dot);
        }

        // Vignette radius is relative to width. On 1920 x 1080 the corners sit at about 0.93 of
        // the radius, so they get most of the darkening.
        p.setShader(new RadialGradient(w / 2f, h / 2f, w * 0.62f,
                new int[]{0x00000000, 0x00000000, 0x59000000},
                new float[]{0f, 0.6f, 1f}, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, w, h, p);
        p.setShader(null);
    }

    private static void ellipseGlow(Canvas c, Paint p, float cx, float cy, float rx, float ry, int color) {
        // A unit-radius gradient at the origin is stretched into an rx by ry ellipse. Scaling is
        // set before translating so the centre offset is not itself scaled.
        RadialGradient shader = new RadialGradient(0, 0, 1f,
                new int[]{color, Kit.alpha(color, 0f)}, new float[]{0f, 1f},
                Shader.TileMode.CLAMP);
        Matrix m = new Matrix();
        m.setScale(rx, ry);
        m.postTranslate(cx, cy);
        shader.setLocalMatrix(m);
        p.setShader(shader);
        // Only the bounding rect is filled; CLAMP holds the transparent end colour at its corners.
        c.drawRect(cx - rx, cy - ry, cx + rx, cy + ry, p);
        p.setShader(null);
    }

    /** A tapered floodlight fanning upward from one point. */
    private static void beam(Canvas c, Paint p, float ox, float oy, float angle,
                             float width, float length, int base) {
        c.save();
        // Rotation is about the beam's foot, which lies below the screen bottom. A negative angle
        // leans the beam left.
        c.rotate(angle, ox, oy);
        Path path = new Path();
        path.moveTo(ox - width * 0.04f, oy);
        path.lineTo(ox + width * 0.04f, oy);
        path.lineTo(ox + width * 0.5f, oy - length);
        path.lineTo(ox - width * 0.5f, oy - length);
        path.close();
        // The gradient runs along the unrotated y axis, so under the rotated canvas it follows the
        // beam's length. It reaches zero at 85% and stays clear to the tip.
        p.setShader(new LinearGradient(0, oy, 0, oy - length,
                new int[]{Kit.alpha(base, 0.14f), Kit.alpha(base, 0.045f), Kit.alpha(base, 0f)},
                new float[]{0f, 0.55f, 0.85f}, Shader.TileMode.CLAMP));
        c.drawPath(path, p);
        p.setShader(null);
        c.restore();
    }

    /* ------------------------------------------------------------------ */
    /*  Panels, rules and the chrome that frames a screen                  */
    /* ------------------------------------------------------------------ */

    /** A themed panel: a soft drop shadow unless the palette is flat, a
        gradient fill and a border. */
    public static void panel(Canvas c, RectF r, Palette f, float unit) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        // Corner radius scales with unit; f.radius is a multiplier, not pixels.
        float rad = f.radius * 1.2f * unit;

        if (!f.flat) {
            p.setColor(0x66000000);
            p.setMaskFilter(new BlurMaskFilter(unit * 1.6f, BlurMaskFilter.Blur.NORMAL));
            c.drawRoundRect(new RectF(r.left, r.top + unit * 0.6f, r.right, r.bottom + unit * 0.8f), rad, rad, p);
            // The blur is removed before the fill and border, which must stay sharp.
            p.setMaskFilter(null);
            p.setColor(0xFF000000);
        }
        p.setShader(new LinearGradient(0, r.top, 0, r.bottom, f.panelTop, f.panelBottom, Shader.TileMode.CLAMP));
        c.drawRoundRect(r, rad, rad, p);
        p.setShader(null);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Math.max(1f, unit * 0.22f));
        p.setColor(f.panelEdge);
        c.drawRoundRect(r, rad, rad, p);
    }

    /** Header bar with a shadow below it when the palette has a head colour,
     *  and always a rule along its bottom edge. */
    public static void header(Canvas c, int w, float h, Palette f, float unit) {
        Paint p = new Paint(Paint.DITHER_FLAG);
        // The bar and its shadow appear only if at least one head colour is visible. The shadow
        // band is 1.6 units tall, just below h.
        if (Color.alpha(f.headTop) > 0 || Color.alpha(f.headBottom) > 0) {
            p.setShader(new LinearGradient(0, 0, 0, h, f.headTop, f.headBottom, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, h, p);
            p.setShader(null);
            p.setShader(new LinearGradient(0, h, 0, h + unit * 1.6f, 0x55000000, 0x00000000, Shader.TileMode.CLAMP));
            c.drawRect(0, h, w, h + unit * 1.6f, p);
            p.setShader(null);
        }
        p.setColor(f.rule);
        // The rule sits inside the bar's bottom edge and is never thinner than one pixel.
        c.drawRect(0, h - Math.max(1f, unit * 0.35f), w, h, p);
    }

    public static void footer(Canvas c, int w, int h, float fh, Palette f) {
        if (Color.alpha(f.footBg) == 0) return;
        Paint p = new Paint(Paint.DITHER_FLAG);
        // Fades from transparent at the footer's top to footBg at the screen bottom.
        p.setShader(new LinearGradient(0, h - fh, 0, h, 0x00000000, f.footBg, Shader.TileMode.CLAMP));
        c.drawRect(0, h - fh, w, h, p);
    }

    /* ------------------------------------------------------------------ */
    /*  Signs and faces                                                    */
    /* ------------------------------------------------------------------ */

    /** The light positions on a lit sign, measured from the rect. */
    public static float[] bulbs(RectF r, float unit) {
        float inset = unit * 0.62f;
        // n is the number of gaps, giving n + 1 bulbs per row and never fewer than 3. With unit 10
        // and width 400 the usable width is 387.6, so n = 16, the step is about 24.2 and there are
        // 17 bulbs.
        int n = Math.max(2, (int) ((r.width() - inset * 2f) / (2.4f * unit)));
        float step = (r.width() - inset * 2f) / n;
        // Four floats per bulb column: top x, top y, bottom x, bottom y.
        float[] pts = new float[(n + 1) * 4];
        for (int i = 0; i <= n; i++) {
            float x = r.left + inset + i * step;
            pts[i * 4] = x;     pts[i * 4 + 1] = r.top + inset;
            pts[i * 4 + 2] = x; pts[i * 4 + 3] = r.bottom - inset;
        }
        return pts;
    }

    /** Bulbs on the top and bottom rows of a sign. A negative phase lights
     *  them all; otherwise they alternate on and off. */
    private static final Paint BULB = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static void drawBulbs(Canvas c, RectF r, float unit, Palette f, int phase) {
        float[] pts = bulbs(r, unit);
        for (int i = 0; i < pts.length / 4; i++) {
            // Phase is only used in the modulo when it is non-negative.
            boolean on = phase < 0 || ((i + phase) % 2 == 0);
            BULB.setColor(on ? f.bulb : f.bulbOff);
            c.drawCircle(pts[i * 4], pts[i * 4 + 1], unit * 0.3f, BULB);
            // The bottom row is offset by one, so each bulb is in the opposite state to the one
            // above it.
            on = phase < 0 || ((i + phase + 1) % 2 == 0);
            BULB.setColor(on ? f.bulb : f.bulbOff);
            c.drawCircle(pts[i * 4 + 2], pts[i * 4 + 3], unit * 0.3f, BULB);
        }
    }

    /** A small raised sign printed in the palette. */
    public static void sign(Canvas c, RectF r, String text, Palette f, float unit, float textSize) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        // Flat palettes get a full pill; otherwise the radius never drops below 0.9 units.
        float rad = f.flat ? r.height() / 2f : Math.max(f.radius, 0.9f) * unit;
        if (!f.flat) {
            // The halo reuses the edge colour at 45% and is drawn before the fill, so only its
            // blurred rim shows.
            p.setColor(Kit.alpha(f.signEdge, 0.45f));
            p.setMaskFilter(new BlurMaskFilter(unit * 2.2f, BlurMaskFilter.Blur.NORMAL));
            c.drawRoundRect(r, rad, rad, p);
            p.setMaskFilter(null);
            p.setColor(0xFF000000);
        }
        p.setShader(new LinearGradient(0, r.top, 0, r.bottom, f.signTop, f.signBottom, Shader.TileMode.CLAMP));
        c.drawRoundRect(r, rad, rad, p);
        p.setShader(null);
        if (Color.alpha(f.signEdge) > 0) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(0.32f * unit);
            p.setColor(f.signEdge);
            c.drawRoundRect(r, rad, rad, p);
            p.setStyle(Paint.Style.FILL);
        }

        // All bulbs lit, except on flat palettes.
        if (!f.flat) drawBulbs(c, r, unit, f, -1);

        Paint t = new Paint(Paint.ANTI_ALIAS_FLAG);
        t.setTypeface(f.title);
        t.setTextSize(textSize);
        t.setLetterSpacing(f.sentence ? 0.02f : 0.12f);
        t.setTextAlign(Paint.Align.CENTER);
        text = Palette.title(text);
        float y = r.centerY() - (t.ascent() + t.descent()) / 2f;
        if (Color.alpha(f.signShadow) > 0) {
            t.setColor(f.signShadow);
            // Shadow is offset 0.3 units down and right, drawn before the main text.
            c.drawText(text, r.centerX() + unit * 0.3f, y + unit * 0.3f, t);
        }
        t.setColor(f.signText);
        c.drawText(text, r.centerX(), y, t);
    }

    public static Paint text(Typeface tf, int color, float size, boolean centred) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        p.setTypeface(tf);
        p.setColor(color);
        p.setTextSize(size);
        if (centred) p.setTextAlign(Paint.Align.CENTER);
        return p;
    }

    /** Baseline for vertically centring text around {@code cy}. */
    public static float mid(Paint p, float cy) {
        // Same centring rule as in paintBall: subtract the mean of ascent and descent.
        return cy - (p.ascent() + p.descent()) / 2f;
    }

    /**
     * A player's face: the initial for humans, and a little robot for bots.
     * The face is drawn inside the given disc with the given paint's colour.
     */
    private static final Paint BOT = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final RectF BOT_R = new RectF();
    public static void face(Canvas c, Player player, float cx, float cy, float r, Paint ink) {
        if (!player.cpu) {
            c.drawText(player.initial(), cx, mid(ink, cy), ink);
            return;
        }
        // A robot, drawn from simple rounded parts in the ink colour, with
        // eyes and mouth in a darkened player colour at the ink's alpha.
        int inkColor = ink.getColor(), featureColor = Kit.mix(player.color, 0xFF000000, 0.45f) & 0xFFFFFF | (inkColor >>> 24 << 24);
        // BOT is a shared static paint; every property it needs is set again below before use.
        Paint bot = BOT;
        bot.setStyle(Paint.Style.STROKE); bot.setStrokeCap(Paint.Cap.ROUND);
        bot.setStrokeWidth(r * 0.09f); bot.setColor(inkColor);  // antenna
        c.drawLine(cx, cy - r * 0.36f, cx, cy - r * 0.58f, bot);
        bot.setStyle(Paint.Style.FILL);
        c.drawCircle(cx, cy - r * 0.62f, r * 0.10f, bot);       // antenna tip
        RectF box = BOT_R;
        // The ears bar is drawn before the head, so the head covers its middle and only the two
        // stubs show.
        box.set(cx - r * 0.62f, cy - r * 0.12f, cx + r * 0.62f, cy + r * 0.12f); // ears
        c.drawRoundRect(box, r * 0.05f, r * 0.05f, bot);
        box.set(cx - r * 0.50f, cy - r * 0.38f, cx + r * 0.50f, cy + r * 0.40f);  // head
        c.drawRoundRect(box, r * 0.16f, r * 0.16f, bot);
        bot.setColor(featureColor);                             // eyes + mouth
        c.drawCircle(cx - r * 0.21f, cy - r * 0.06f, r * 0.11f, bot);
        c.drawCircle(cx + r * 0.21f, cy - r * 0.06f, r * 0.11f, bot);
        box.set(cx - r * 0.22f, cy + r * 0.17f, cx + r * 0.22f, cy + r * 0.25f);
        c.drawRoundRect(box, r * 0.04f, r * 0.04f, bot);
    }

    /** Ellipsize to a pixel width. */
    public static String fit(Paint p, String text, float maxWidth) {
        return TvLook.fit(p, text, maxWidth);
    }

    /* ------------------------------------------------------------------ */
    /*  Player chip                                                        */
    /* ------------------------------------------------------------------ */

    /** A fixed-height pill: coloured disc with the player's face, name, and a
        status word on the right. */
    public static final class Chip {
        final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint avatar = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF r = new RectF();
        Paint text, small, face;
        /**
         * -1 never matches a real unit or version, so the first draw always runs style.
         */
        float styled = -1;
        int styledVersion = -1;

        void style(float unit) {
            Palette f = Palette.get();
            styled = unit;
            face  = text(f.bodyBold, 0xFFFFFFFF, unit * 1.9f, true);
            text  = text(f.bodyBold, f.text, unit * 2.3f, false);
            small = text(f.bodyBold, f.soft, unit * 2.0f, false);
            small.setTextAlign(Paint.Align.RIGHT);
            edge.setStyle(Paint.Style.STROKE);
            edge.setStrokeWidth(unit * 0.2f);
            styledVersion = TvLook.version();
        }

        public void draw(Canvas c, Player player, String status, int fill,
                         float x, float y, float w, float h, float unit) {
            // Paints are rebuilt whenever the unit changes or TvLook.version() differs from the
            // value recorded in style.
            if (unit != styled || styledVersion != TvLook.version()) style(unit);
            Palette f = Palette.get();
            r.set(x, y, x + w, y + h);
            float rad = h / 2f;

            // Fill 2: red gradient; fill 1: accent wash with an edge; else faint white.
            bg.setShader(null);
            // Any gradient left from a previous fill-2 draw is cleared first; otherwise it would
            // override the flat colour.
            if (fill == 2) {
                bg.setColor(0xFF000000);
                bg.setShader(new LinearGradient(x, 0, x + w, 0, 0xFFC0123A, 0xFFFF3B55, Shader.TileMode.CLAMP));
            } else {
                bg.setColor(fill == 1 ? Kit.alpha(f.accent, 0.22f) : 0x14FFFFFF);
            }
            c.drawRoundRect(r, rad, rad, bg);
            if (fill == 1) {
                edge.setColor(Kit.alpha(f.accent, 0.7f));
                c.drawRoundRect(r, rad, rad, edge);
            }

            // Coloured disc (human → initial, bot → robot) + a dim shade
            // along its lower rim.
            float cr = h * 0.42f, fx = x + rad, fy = y + rad;
            avatar.setColor(player.color);
            c.drawCircle(fx, fy, cr, avatar);
            avatar.setColor(0x40000000);
            // Android angles run clockwise from 3 o'clock, so 20 to 160 degrees is the lower rim.
            // With the fill style and no centre, this shades the segment below that chord.
            c.drawArc(fx - cr, fy - cr, fx + cr, fy + cr, 20, 140, false, avatar);
            face.setTextSize(unit * 1.9f);
            // The face is inset to 92% of the disc so the robot's ears stay inside it.
            face(c, player, fx, fy, cr * 0.92f, face);

            // Status, right-aligned.
            small.setColor(fill == 2 ? 0xFFFFFFFF : fill == 1 ? f.accent : f.soft);
            // A null status draws an empty string with zero width, giving the name the full space.
            String statusText = status == null ? "" : Palette.ui(status);
            float statusWidth = small.measureText(statusText);
            c.drawText(statusText, x + w - unit * 1.1f, mid(small, fy), small);

            // Name fills the space between disc and status.
            text.setColor(f.text);
            float left = x + h + unit * 0.4f;
            // The name starts 0.4 units past the disc area and the status ends 1.1 units before
            // the right edge. The remaining 1.1 units of the 2.6 are the gap between name and
            // status.
            float nameW = w - h - statusWidth - unit * 2.6f;
            c.drawText(fit(text, player.name, nameW), left, mid(text, fy), text);
        }
    }
}
