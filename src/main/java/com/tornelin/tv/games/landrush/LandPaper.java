/*
 * Static drawing helpers that paint a paper-and-wood board game look onto a Canvas: wooden table,
 * paper sheets, ink-tinted icons, tokens, buildings, dice, decks, a sign, a seal and rubber
 * stamps. Textures come from the multiply-add generator seedNext with a fixed or caller-given
 * seed, so the same inputs redraw the same grain and speckle on every call. Token and deck art is
 * built from path strings in Land.TOKEN_ART through LandArt.svg and the local shape parser. die
 * and stamp draw with Paint and RectF objects the caller passes in and overwrite their settings;
 * piece, cabin and lodge return new bitmaps that the caller owns.
 */
package com.tornelin.tv.games.landrush;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.tornelin.tv.games.Kit;

final class LandPaper {
    private LandPaper() {}

    // Shared palette: ink, paper tones and the red/green accent inks.
    static final int INK = 0xFF2A2218;
    static final int PAPER = 0xFFEFE6CF;
    static final int PAPER_LIGHT = 0xFFF7F1E2;
    static final int RED_INK = 0xFFB3302A;
    static final int GREEN_INK = 0xFF1E5A32;

    static final Typeface COND = Typeface.create("sans-serif-condensed", Typeface.BOLD);
    static final Typeface COND_PLAIN = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
    static final Typeface SERIF = Typeface.create(Typeface.SERIF, Typeface.BOLD);

    /**
     * Builds a fresh anti-aliased text paint; center switches alignment so drawText's x is the
     * middle of the string rather than its left end.
     */
    static Paint text(Typeface face, int color, float size, boolean center) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        p.setTypeface(face);
        p.setColor(color);
        p.setTextSize(size);
        if (center) p.setTextAlign(Paint.Align.CENTER);
        return p;
    }

    // ---- Wood grain ---------------------------------------------------------

    /** Plank ground: tone bands, wavy grain lines, knots, seams and a vignette. */
    static void wood(Canvas c, RectF bounds, float u) {
        // Base fill is a three-stop diagonal gradient; the plank, grain, knot and seam passes
        // below only add translucent tints on top of it.
        Paint p = LandArt.fill();
        int[] range = new int[]{0xFF8A5530, 0xFF6E4122, 0xFF7C4A27};
        p.setShader(new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom,
                range, new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        c.drawRect(bounds, p);
        p.setShader(null);

        // Planks are 13.5u tall and start at bounds.top; the last one may run past bounds.bottom
        // because the loop only checks where a plank starts.
        float plank = u * 13.5f;
        Paint grain = LandArt.stroke(0, u * 0.14f);
        Path wave = new Path();
        // Fixed seed, so the same bounds and u give identical grain on every redraw.
        int seed = 7;
        for (float y = bounds.top; y < bounds.bottom; y += plank) {
            // Alternate slightly different plank tones, like offset boards.
            seed = seedNext(seed);
            // Bit 8 of the new seed picks a faint warm tint or a faint dark tint for the whole
            // plank.
            p.setColor(((seed >>> 8) & 1) == 0 ? 0x10FFE0B0 : 0x12000000);
            c.drawRect(bounds.left, y, bounds.right, y + plank, p);
            // Wavy grain lines across each plank.
            int lines = 9;
            for (int i = 0; i < lines; i++) {
                seed = seedNext(seed);
                // Each grain line sits between 8% and 92% of the plank height; the 10-bit field
                // 0..1023 is mapped to 0..1.
                float oy = y + plank * (0.08f + 0.84f * ((seed >>> 8) & 1023) / 1023f);
                // Amplitude ranges from 0.25u (field 0) to 0.81u (field 7); stroke width on the
                // next lines ranges from 0.08u to 0.23u.
                float amp = u * (0.25f + ((seed >>> 18) & 7) * 0.08f);
                grain.setColor(((seed >>> 4) & 1) == 0 ? 0x1E2A1408 : 0x14FFD8A0);
                grain.setStrokeWidth(u * (0.08f + ((seed >>> 12) & 3) * 0.05f));
                wave.reset();
                wave.moveTo(bounds.left, oy);
                int k = 0;
                // Each segment spans 9u with its control point mid-segment, bulging alternately
                // down and up to form the wave; the final segment can end up to 9u past
                // bounds.right.
                for (float x = bounds.left; x < bounds.right; x += u * 9f, k++) {
                    wave.quadTo(x + u * 4.5f, oy + ((k % 2 == 0) ? amp : -amp), x + u * 9f, oy);
                }
                c.drawPath(wave, grain);
            }
            // Occasional knot.
            seed = seedNext(seed);
            // Two-bit field equals zero on about one plank in four, which gets a knot at a random
            // x.
            if (((seed >>> 9) & 3) == 0) {
                float kx = bounds.left + bounds.width() * ((seed >>> 12) & 1023) / 1023f;
                float ky = y + plank * 0.5f;
                Paint knot = LandArt.stroke(0x28301806, u * 0.15f);
                c.drawOval(new RectF(kx - u * 1.4f, ky - u * 0.5f, kx + u * 1.4f, ky + u * 0.5f), knot);
                c.drawOval(new RectF(kx - u * 0.7f, ky - u * 0.25f, kx + u * 0.7f, ky + u * 0.25f), knot);
            }
            // Plank seam.
            p.setColor(0x5A1E0E04);
            c.drawRect(bounds.left, y + plank - u * 0.18f, bounds.right, y + plank, p);
            p.setColor(0x18FFE0B0);
            c.drawRect(bounds.left, y, bounds.right, y + u * 0.10f, p);
        }
        // Vignette to ground the eye.
        p.setColor(0xFF000000);
        p.setShader(new RadialGradient(bounds.centerX(), bounds.centerY(),
                Math.max(bounds.width(), bounds.height()) * 0.7f,
                new int[]{0x1AFFE6B4, 0x00000000, 0x40000000},
                new float[]{0f, 0.6f, 1f}, Shader.TileMode.CLAMP));
        c.drawRect(bounds, p);
        p.setShader(null);
    }

    // ---- Paper sheet --------------------------------------------------------

    /** Paper sheet with an optional soft drop shadow, a tinted wash, and fiber flecks. */
    static void paper(Canvas c, RectF r, int base, float corner, float u, int seed, float shadow) {
        Paint p = LandArt.fill();
        // A zero or negative shadow skips the blurred shadow; its blur radius and downward offset
        // both grow with shadow.
        if (shadow > 0f) {
            p.setColor(0x73000000);
            p.setMaskFilter(new BlurMaskFilter(u * shadow, BlurMaskFilter.Blur.NORMAL));
            c.drawRoundRect(new RectF(r.left + u * 0.2f, r.top + u * shadow * 0.5f,
                    r.right + u * 0.3f, r.bottom + u * shadow * 0.8f), corner, corner, p);
            p.setMaskFilter(null);
            // Restores full alpha after the translucent shadow color so the gradient that follows
            // is not dimmed by it.
            p.setColor(0xFF000000);
        }
        p.setShader(new LinearGradient(r.left, r.top, r.right, r.bottom,
                Kit.mix(base, 0xFFFFFFFF, 0.25f), Kit.mix(base, 0xFF000000, 0.05f), Shader.TileMode.CLAMP));
        c.drawRoundRect(r, corner, corner, p);
        p.setShader(null);
        // Sparse dark and light dots (the speckle of old paper).
        int s = seed * 7919 + 1;
        // Fleck count grows with sheet area in u units, for example a 40u by 20u sheet gets 800 *
        // 0.35 = 280 flecks.
        int flecks = (int) (r.width() * r.height() / (u * u) * 0.35f);
        for (int i = 0; i < flecks; i++) {
            s = seedNext(s);
            float fx = r.left + r.width() * ((s >>> 8) & 4095) / 4095f;
            s = seedNext(s);
            float fy = r.top + r.height() * ((s >>> 8) & 4095) / 4095f;
            // Position uses two generator steps; the color bit is read from the second one,
            // choosing a faint brown or a faint white dot.
            p.setColor(((s >>> 4) & 1) == 0 ? 0x0F5A4020 : 0x14FFFFFF);
            c.drawCircle(fx, fy, u * 0.09f, p);
        }
    }

    // ---- Inked art (map-wide icon stamps) -----------------------------------

    /** Draw art into an offscreen and paint it tinted as ink at the given point. */
    static void inked(Canvas c, Icon icon, float cx, float cy, float size) {
        // Offscreen side is 1.7 times the icon size, at least 4 pixels, for example size 20 gives
        // a 34 px square, leaving room for art that extends past size.
        int pad = Math.max(4, (int) Math.ceil(size * 1.7f));
        Bitmap scratch = Bitmap.createBitmap(pad, pad, Bitmap.Config.ARGB_8888);
        Canvas sc = new Canvas(scratch);
        float half = pad / 2f;
        // The icon is drawn centered in the scratch bitmap, then the bitmap is placed so that
        // center falls on (cx, cy).
        icon.draw(sc, half, half, size);
        Paint pp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        pp.setColorFilter(INKED);
        c.drawBitmap(scratch, cx - half, cy - half, pp);
        // The scratch bitmap is made and released on every call, so inked allocates once per stamp
        // drawn.
        scratch.recycle();
    }

    private static final ColorMatrixColorFilter INKED = inkFilter();

    /**
     * Each color row is span * (0.30 R + 0.59 G + 0.11 B) + ink, so black maps to the ink color
     * and white to the paper color; for red, 255 * (0xF2 - 0x2A) / 255 + 0x2A = 0xF2.
     */
    private static ColorMatrixColorFilter inkFilter() {
        // Map luminance to ink: brightest areas become paper, darkest ink.
        float[] m = new float[20];
        int[] ink = new int[]{0x2A, 0x22, 0x18};
        int[] papr = new int[]{0xF2, 0xE8, 0xD2};
        for (int ch = 0; ch < 3; ch++) {
            float span = (papr[ch] - ink[ch]) / 255f;
            m[ch * 5] = span * 0.30f;
            m[ch * 5 + 1] = span * 0.59f;
            m[ch * 5 + 2] = span * 0.11f;
            m[ch * 5 + 4] = ink[ch];
        }
        // Alpha row copies the source alpha, so transparent parts of the icon stay transparent
        // after tinting.
        m[18] = 1f;
        return new ColorMatrixColorFilter(new ColorMatrix(m));
    }

    /**
     * Callback that draws art centered at (cx, cy) at the given size; inked calls it on its
     * offscreen canvas.
     */
    interface Icon { void draw(Canvas c, float cx, float cy, float size); }

    // ---- Fish (Lake Talk mark) ---------------------------------------------

    static void fish(Canvas c, float cx, float cy, float size, int color) {
        Paint p = LandArt.fill();
        p.setColor(color);
        float s = size / 100f;
        Path body = LandArt.svg(Land.TOKEN_ART[2][0].substring(2), cx - 50f * s, cy - 50f * s, s);
        c.drawPath(body, p);
        Path fin = LandArt.svg(Land.TOKEN_ART[2][1].substring(2), cx - 50f * s, cy - 50f * s, s);
        c.drawPath(fin, p);
    }

    // ---- Game pieces ----------------------------------------------------------

    // Pips as fractions of the die size, per value (center coordinates).
    private static final float[][] PIPS = {
            {}, {0, 0},
            {-0.23f, -0.23f, 0.23f, 0.23f},
            {-0.23f, -0.23f, 0.0f, 0.0f, 0.23f, 0.23f},
            {-0.23f, -0.23f, 0.23f, -0.23f, -0.23f, 0.23f, 0.23f, 0.23f},
            {-0.23f, -0.23f, 0.23f, -0.23f, 0.0f, 0.0f, -0.23f, 0.23f, 0.23f, 0.23f},
            {-0.23f, -0.25f, 0.23f, -0.25f, -0.23f, 0.0f, 0.23f, 0.0f, -0.23f, 0.25f, 0.23f, 0.25f}
    };

    /** One rendered token: the token's art standing on a round base plate. */
    static Bitmap piece(int id, int size) {
        // Bitmap side is at least 12 px; u maps the 100-unit layout onto it.
        int n = Math.max(12, size);
        Bitmap bmp = Bitmap.createBitmap(n, n, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        // The double modulo keeps negative ids in 0..5, for example id -1 gives (-1 % 6 + 6) % 6 =
        // 5; the same index picks the art on the art line below.
        int accent = Land.TOKEN_COLOR[(id % 6 + 6) % 6];
        // Work in a fixed 100-unit layout, then scale to the bitmap so the
        // lights and shadows stay proportioned when the size changes.
        float u = n / 100f;

        Paint p = LandArt.fill();
        // Contact shadow.
        p.setColor(0x66000000);
        p.setMaskFilter(new BlurMaskFilter(u * 3f, BlurMaskFilter.Blur.NORMAL));
        // Drawing order gives the depth: blurred contact shadow, then the dark collar 3u lower,
        // then the lit plate over it, so only the collar's lower rim shows.
        c.drawOval(new RectF(14 * u, 82 * u, 92 * u, 98 * u), p);
        p.setMaskFilter(null);

        int dark = Kit.mix(accent, 0xFF000000, 0.5f);
        int deep = Kit.mix(accent, 0xFF000000, 0.68f);
        // Collar: short side wall so the plate reads as a solid object.
        p.setColor(deep);
        c.drawOval(new RectF(16 * u, 80 * u, 84 * u, 95 * u), p);
        // Plate: lit toward the top.
        p.setShader(new LinearGradient(0, 77 * u, 0, 90 * u,
                Kit.mix(accent, 0xFFFFFFFF, 0.25f), dark, Shader.TileMode.CLAMP));
        c.drawOval(new RectF(16 * u, 77 * u, 84 * u, 90 * u), p);
        p.setShader(null);

        // Art: dark outline under the "w" layers, gradient fill, then a highlight up-left.
        float scale = 0.8f * u;
        // Art is drawn at 0.8 scale starting 10u from the left, and dy places art y = 93 at 88u,
        // the middle of the plate, so the figure stands on it.
        float dx = 10f * u, dy = 88f * u - 93f * scale;
        String[] art = Land.TOKEN_ART[(id % 6 + 6) % 6];
        Paint groove = LandArt.stroke(deep, 6f * scale);
        Paint metal = LandArt.fill();
        metal.setShader(new LinearGradient(0, dy, 0, dy + 93f * scale,
                new int[]{Kit.mix(accent, 0xFFFFFFFF, 0.55f), accent, dark},
                new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
        Paint rest = LandArt.fill();
        rest.setColor(deep);
        // First pass strokes only the 'w' layers 6 art units wide in the deep color, so after the
        // fill pass they keep a dark outline.
        for (String part : art) {
            if (part.charAt(0) == 'w') c.drawPath(shape(part, dx, dy, scale), groove);
        }
        // Second pass fills every layer in art order: 'w' layers with the three-stop metal
        // gradient, others flat in the deep color.
        for (String part : art) {
            c.drawPath(shape(part, dx, dy, scale),
                    part.charAt(0) == 'w' ? metal : rest);
        }
        Paint glint = LandArt.stroke(0x66FFFFFF, 2.2f * scale);
        c.save();
        // The clip keeps the glint to the top 40 art units, and each stroke is shifted 1.2 units
        // up and left, so only upper-left edges catch a highlight.
        c.clipRect(0, 0, n, dy + 40f * scale);
        for (String part : art) {
            if (part.charAt(0) == 'w') {
                c.save();
                c.translate(-1.2f * scale, -1.2f * scale);
                c.drawPath(shape(part, dx, dy, scale), glint);
                c.restore();
            }
        }
        c.restore();
        return bmp;
    }

    /** One art layer: a filled circle ("c cx cy r") or an SVG path. */
    private static Path shape(String layer, float dx, float dy, float scale) {
        // Drops the two-character prefix (layer kind and separator); what remains is either a
        // circle spec or path data for LandArt.svg.
        String d = layer.substring(2).trim();
        if (d.startsWith("c ")) {
            // Circle center and radius are art units, offset by dx, dy and scaled like the path
            // layers; fewer than three numbers throws ArrayIndexOutOfBoundsException and a bad
            // number throws NumberFormatException.
            String[] nums = d.substring(2).trim().split("\\s+");
            Path path = new Path();
            path.addCircle(dx + Float.parseFloat(nums[0]) * scale,
                    dy + Float.parseFloat(nums[1]) * scale,
                    Float.parseFloat(nums[2]) * scale, Path.Direction.CW);
            return path;
        }
        return LandArt.svg(d, dx, dy, scale);
    }

    // ---- Buildings ------------------------------------------------------------

    /** Cabin: board front wall, darker side wall, gabled roof. */
    static Bitmap cabin(int px) {
        // All coordinates are fractions of the width; the bitmap is 0.95 of it tall, for example
        // px 80 gives an 80 by 76 bitmap.
        float u = px;
        int h = Math.round(u * 0.95f);
        Bitmap bmp = Bitmap.createBitmap(px, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = LandArt.fill();
        // Ground shadow.
        p.setColor(0x55000000);
        c.drawOval(new RectF(0.04f * u, h - 0.16f * u, 0.98f * u, h - 0.01f * u), p);
        // Side wall, receding to the right.
        Path side = new Path();
        side.moveTo(0.62f * u, 0.50f * u);
        side.lineTo(0.94f * u, 0.40f * u);
        side.lineTo(0.94f * u, h - 0.18f * u);
        side.lineTo(0.62f * u, h - 0.08f * u);
        side.close();
        p.setColor(0xFF6B3E1C);
        c.drawPath(side, p);
        // Front wall: horizontal boards, continued along the side wall.
        RectF wall = new RectF(0.08f * u, 0.50f * u, 0.62f * u, h - 0.08f * u);
        p.setColor(0xFF9A6234);
        c.drawRect(wall, p);
        // Line widths have a 1 px floor so boards and outlines stay visible on small bitmaps.
        Paint board = LandArt.stroke(0xFF5A3314, Math.max(1f, u * 0.035f));
        // Three board lines at the quarters of the front wall; on the side wall each climbs 0.1u
        // to the right, matching the side wall's top edge rising from 0.50u to 0.40u.
        for (int i = 1; i < 4; i++) {
            float wy = wall.top + wall.height() * i / 4f;
            c.drawLine(wall.left, wy, wall.right, wy, board);
            c.drawLine(0.62f * u, wy, 0.94f * u, wy - 0.1f * u, board);
        }
        // Door.
        p.setColor(0xFF2E1A0A);
        c.drawRect(u * 0.28f, wall.top + wall.height() * 0.4f, u * 0.42f, wall.bottom, p);
        // Roof: gable on the left, long slope back to the right.
        Path slopeRight = new Path();
        slopeRight.moveTo(0.35f * u, 0.12f * u);
        slopeRight.lineTo(0.72f * u, 0.02f * u);
        slopeRight.lineTo(1.0f * u, 0.42f * u);
        slopeRight.lineTo(0.64f * u, 0.54f * u);
        slopeRight.close();
        p.setColor(0xFF2B2F27);
        c.drawPath(slopeRight, p);
        Path slopeLeft = new Path();
        slopeLeft.moveTo(0.02f * u, 0.54f * u);
        slopeLeft.lineTo(0.35f * u, 0.12f * u);
        slopeLeft.lineTo(0.68f * u, 0.54f * u);
        slopeLeft.close();
        p.setColor(0xFF3C4236);
        c.drawPath(slopeLeft, p);
        // Outlines are stroked after both fills so neither slope's fill covers the other's edge.
        c.drawPath(slopeLeft, LandArt.stroke(0xFF1A1A14, Math.max(1f, u * 0.03f)));
        c.drawPath(slopeRight, LandArt.stroke(0xFF1A1A14, Math.max(1f, u * 0.03f)));
        return bmp;
    }

    /** Lodge: bigger, paneled walls, chimney and a pennant on the ridge. */
    static Bitmap lodge(int px) {
        // Square bitmap whose side is px; the front wall is wider than the cabin's and its side
        // wall recedes less.
        float u = px;
        int h = Math.round(u * 1.0f);
        Bitmap bmp = Bitmap.createBitmap(px, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = LandArt.fill();
        p.setColor(0x55000000);
        c.drawOval(new RectF(0.02f * u, h - 0.13f * u, 0.98f * u, h - 0.01f * u), p);
        RectF wall = new RectF(0.06f * u, 0.50f * u, 0.70f * u, h - 0.07f * u);
        Path side = new Path();
        side.moveTo(0.70f * u, 0.50f * u);
        side.lineTo(0.95f * u, 0.43f * u);
        side.lineTo(0.95f * u, h - 0.13f * u);
        side.lineTo(0.70f * u, h - 0.07f * u);
        side.close();
        p.setColor(0xFF7A4A22);
        c.drawPath(side, p);
        // Front wall: paneled, with a mid rail.
        p.setShader(new LinearGradient(0, wall.top, 0, wall.bottom, 0xFFC8884A, 0xFF9A6234, Shader.TileMode.CLAMP));
        c.drawRect(wall, p);
        p.setShader(null);
        Paint grooves = LandArt.stroke(0xFF4A2A10, Math.max(1f, u * 0.035f));
        float my = wall.top + wall.height() * 0.5f;
        c.drawLine(wall.left, my, wall.right, my, grooves);
        // One horizontal mid rail plus three verticals at the quarters split the front into eight
        // panels.
        for (int i = 1; i < 4; i++) {
            float gx = wall.left + wall.width() * i / 4f;
            c.drawLine(gx, wall.top, gx, wall.bottom, grooves);
        }
        // Windows with warm glow; door.
        p.setColor(0xFFFFD27A);
        c.drawRect(0.12f * u, wall.top + u * 0.06f, 0.24f * u, wall.top + u * 0.16f, p);
        c.drawRect(0.52f * u, wall.top + u * 0.06f, 0.64f * u, wall.top + u * 0.16f, p);
        p.setColor(0xFF2E1A0A);
        c.drawRect(0.32f * u, wall.bottom - u * 0.20f, 0.44f * u, wall.bottom, p);
        // Roof: front gable and the slope behind it.
        Path gable = new Path();
        gable.moveTo(0.00f * u, 0.54f * u);
        gable.lineTo(0.38f * u, 0.20f * u);
        gable.lineTo(0.76f * u, 0.54f * u);
        gable.close();
        Path backSlope = new Path();
        backSlope.moveTo(0.38f * u, 0.20f * u);
        backSlope.lineTo(0.66f * u, 0.12f * u);
        backSlope.lineTo(1.0f * u, 0.46f * u);
        backSlope.lineTo(0.76f * u, 0.54f * u);
        backSlope.close();
        p.setColor(0xFF243026);
        // backSlope is the back slope. It is drawn before the front gable so the
        // gable covers the seam.
        c.drawPath(backSlope, p);
        p.setColor(0xFF34443A);
        c.drawPath(gable, p);
        c.drawPath(gable, LandArt.stroke(0xFF141812, Math.max(1f, u * 0.03f)));
        c.drawPath(backSlope, LandArt.stroke(0xFF141812, Math.max(1f, u * 0.03f)));
        // Chimney with offset bricks.
        RectF stack = new RectF(0.74f * u, 0.12f * u, 0.86f * u, 0.46f * u);
        p.setColor(0xFF8C8A84);
        c.drawRect(stack, p);
        p.setColor(0xFF5E5C58);
        // Four bricks down the stack; odd rows shift 0.05u right for the offset brick pattern,
        // each row 0.085u below the last.
        for (int i = 0; i < 4; i++) {
            c.drawRect(stack.left + 0.05f * u * (i % 2), stack.top + 0.085f * u * i + u * 0.04f,
                    stack.left + 0.05f * u * (i % 2) + u * 0.06f, stack.top + 0.085f * u * i + u * 0.07f, p);
        }
        c.drawRect(stack, LandArt.stroke(0xFF3A3834, Math.max(1f, u * 0.025f)));
        // Ridge pole rises from the gable apex at (0.38u, 0.20u) to the bitmap's top edge, where
        // the pennant hangs.
        c.drawLine(0.38f * u, 0.20f * u, 0.38f * u, 0.00f * u, LandArt.stroke(INK, Math.max(1f, u * 0.03f)));
        // Pennant on the ridge pole.
        Path pennant = new Path();
        pennant.moveTo(0.39f * u, 0.01f * u);
        pennant.lineTo(0.60f * u, 0.06f * u);
        pennant.lineTo(0.39f * u, 0.12f * u);
        pennant.close();
        p.setColor(0xFFF2B705);
        c.drawPath(pennant, p);
        return bmp;
    }

    // ---- Dice ------------------------------------------------------------------

    /** A die; (cx, cy) is its center. */
    static void die(Canvas c, float cx, float cy, float size, float tumble, int value,
                    Paint face, Paint pip, Paint shade, RectF r) {
        c.save();
        c.translate(cx, cy);
        c.rotate(tumble);
        // Body shadow.
        shade.setColor(0x66000000);
        // Shadow is the body square shifted 5% right and 9% down.
        r.set(-size / 2 + size * 0.05f, -size / 2 + size * 0.09f,
                size / 2 + size * 0.05f, size / 2 + size * 0.09f);
        c.drawRoundRect(r, size * 0.2f, size * 0.2f, shade);
        // Body.
        r.set(-size / 2, -size / 2, size / 2, size / 2);
        c.drawRoundRect(r, size * 0.2f, size * 0.2f, face);
        // Shade over the lower part of the face.
        shade.setColor(0x26000000);
        r.set(-size / 2 + size * 0.06f, size * 0.18f,
                size / 2 - size * 0.06f, size / 2 - size * 0.03f);
        c.drawRoundRect(r, size * 0.15f, size * 0.15f, shade);
        // Pips.
        float[] pts = PIPS[Math.max(1, Math.min(6, value))];
        for (int i = 0; i < pts.length; i += 2) {
            c.drawCircle(pts[i] * size, pts[i + 1] * size, size * 0.085f, pip);
        }
        c.restore();
    }

    /** Ivory gradient spanning a square of the given size centered on the origin. */
    static Shader ivory(float size) {
        // Spans the same origin-centered square that die draws in after its translate, so as the
        // face paint's shader it lights the die from the top-left whatever its position.
        return new LinearGradient(-size / 2, -size / 2, size / 2, size / 2,
                new int[]{0xFFFFFDF4, 0xFFF3EAD3, 0xFFD9CDB0}, new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP);
    }

    // ---- Board UI ------------------------------------------------------------

    /** A card deck on the board: courthouse or the fish emblem above its name. */
    static void deck(Canvas c, RectF r, boolean lake, float u) {
        Paint p = LandArt.fill();
        // Card back color.
        int base = lake ? 0xFF1F5FA0 : 0xFF7A1E2A;
        // Soft drop shadow under the stack.
        p.setColor(0x80000000);
        p.setMaskFilter(new BlurMaskFilter(u * 1.2f, BlurMaskFilter.Blur.NORMAL));
        c.drawRoundRect(new RectF(r.left + u * 0.3f, r.top + u * 0.8f,
                r.right + u * 0.6f, r.bottom + u), u * 0.8f, u * 0.8f, p);
        p.setMaskFilter(null);
        // Stacked card edges below the top card.
        for (int i = 5; i >= 1; i--) {
            float off = i * u * 0.22f;
            p.setColor((i % 2 == 0) ? 0xFFE8DEC4 : 0xFFD6CAAA);
            RectF edge = new RectF(r.left + off * 0.3f, r.top + off,
                    r.right + off * 0.3f, r.bottom + off);
            float ck = u * 0.8f;
            c.drawRoundRect(edge, ck, ck, p);
        }
        // Top card is drawn last at r itself, covering the upper parts of the edge cards.
        p.setColor(0xFFF2EAD6);
        c.drawRoundRect(r, u * 0.8f, u * 0.8f, p);
        RectF inner = new RectF(r.left + u * 0.6f, r.top + u * 0.6f, r.right - u * 0.6f, r.bottom - u * 0.6f);
        // Inner field with a diagonal wash of the card color.
        p.setShader(new LinearGradient(inner.left, inner.top, inner.right, inner.bottom,
                Kit.mix(base, 0xFFFFFFFF, 0.15f), Kit.mix(base, 0xFF000000, 0.2f), Shader.TileMode.CLAMP));
        c.drawRoundRect(inner, u * 0.5f, u * 0.5f, p);
        p.setShader(null);
        Paint border = LandArt.stroke(0x66F2EAD6, u * 0.15f);
        c.drawRoundRect(new RectF(inner.left + u * 0.5f, inner.top + u * 0.5f,
                inner.right - u * 0.5f, inner.bottom - u * 0.5f), u * 0.4f, u * 0.4f, border);
        // Emblem: courthouse or the fish, in cream, centered above the name.
        float ecx = inner.centerX(), ecy = inner.centerY() - u * 0.80f;
        // Emblem box is 62% of the inner field's shorter side, centered 0.8u above the field
        // center to leave room for the title.
        float eb = Math.min(inner.width(), inner.height()) * 0.62f;
        if (lake) {
            fish(c, ecx, ecy, eb, 0xFFF2EAD6);
        } else {
            float box = eb * 1.20f;
            // The courthouse art is drawn into its own bitmap, then painted through SRC_IN, which
            // turns every drawn pixel cream while keeping its alpha.
            Bitmap ict = Bitmap.createBitmap(Math.round(box), Math.round(box), Bitmap.Config.ARGB_8888);
            LandArt.courthouse(new Canvas(ict), ict.getWidth() / 2f, ict.getHeight() / 2f, eb * 0.9f);
            Paint ip = new Paint(Paint.FILTER_BITMAP_FLAG);
            ip.setColorFilter(new PorterDuffColorFilter(0xFFF2EAD6, PorterDuff.Mode.SRC_IN));
            c.drawBitmap(ict, ecx - ict.getWidth() / 2f, ecy - ict.getHeight() / 2f, ip);
        }

        Paint t = text(COND, 0xFFF2EAD6, u * 1.6f, true);
        t.setLetterSpacing(0.08f);
        String title = lake ? "LAKE TALK" : "COURTHOUSE";
        // Shrinks the title 0.05u at a time until it fits the field less 1u, but stops at a 0.9u
        // floor, so a very narrow deck can still overflow.
        while (t.measureText(title) > inner.width() - u * 1.0f && t.getTextSize() > u * 0.9f) {
            t.setTextSize(t.getTextSize() - u * 0.05f);
        }
        c.drawText(title, inner.centerX(), inner.bottom - u * 1.0f, t);
    }

    /** Weathered wooden sign on two posts, with eyelets and shadowed lettering. */
    static void sign(Canvas c, RectF r, float u) {
        Paint p = LandArt.fill();
        // Two wooden posts.
        p.setColor(0xFF4A2C14);
        // Posts run from 0.4u inside the board to 2.6u below it and are drawn first so the board
        // covers their tops.
        c.drawRect(r.left + r.width() * 0.16f, r.bottom - u * 0.4f,
                r.left + r.width() * 0.16f + u * 1.0f, r.bottom + u * 2.6f, p);
        c.drawRect(r.right - r.width() * 0.16f - u, r.bottom - u * 0.4f,
                r.right - r.width() * 0.16f, r.bottom + u * 2.6f, p);
        // Sign board: drop shadow, dark frame, wood-toned face.
        p.setColor(0x80000000);
        p.setMaskFilter(new BlurMaskFilter(u, BlurMaskFilter.Blur.NORMAL));
        c.drawRoundRect(new RectF(r.left + u * 0.3f, r.top + u * 0.7f,
                r.right + u * 0.5f, r.bottom + u * 0.9f), u * 1.2f, u * 1.2f, p);
        p.setMaskFilter(null);
        p.setColor(0xFF3E2410);
        c.drawRoundRect(r, u * 1.2f, u * 1.2f, p);
        RectF face = new RectF(r.left + u * 0.7f, r.top + u * 0.7f, r.right - u * 0.7f, r.bottom - u * 0.7f);
        p.setShader(new LinearGradient(0, face.top, 0, face.bottom,
                new int[]{0xFFB07A44, 0xFF8E5A2C, 0xFF7A4A22}, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
        c.drawRoundRect(face, u * 0.7f, u * 0.7f, p);
        p.setShader(null);
        // Painted grain + worn streaks, clipped to the sign.
        c.save();
        // Grain strokes run edge to edge with 0.4u control offsets, so the clip keeps the curves
        // and their caps on the face.
        c.clipRect(face);
        // Fixed seed 31 gives the same 14 streaks on every draw; bit 4 picks a dark or a light
        // streak.
        int s = 31;
        for (int i = 0; i < 14; i++) {
            s = seedNext(s);
            float gy = face.top + face.height() * ((s >>> 8) & 1023) / 1023f;
            Paint g = LandArt.stroke(((s >>> 4) & 1) == 0 ? 0x22301806 : 0x18FFE0B0, u * 0.12f);
            Path wv = new Path();
            wv.moveTo(face.left, gy);
            wv.cubicTo(face.left + face.width() * 0.3f, gy - u * 0.4f, face.left + face.width() * 0.7f, gy + u * 0.4f,
                    face.right, gy);
            c.drawPath(wv, g);
        }
        c.restore();
        // Eyelets at the corners.
        p.setColor(0xFF2A1A0C);
        // One eyelet 1u in from each corner of the face.
        float[] xs = {face.left + u, face.right - u};
        for (float ex : xs) {
            c.drawCircle(ex, face.top + u, u * 0.32f, p);
            c.drawCircle(ex, face.bottom - u, u * 0.32f, p);
        }

        Paint kick = text(SERIF, 0xFFF6E7C4, face.height() * 0.2f, true);
        kick.setLetterSpacing(0.28f);
        Paint big = text(SERIF, 0xFFFFF1D0, face.height() * 0.46f, true);
        big.setLetterSpacing(0.06f);
        String bold = "LAND RUSH";
        // Shrinks the title by 5% per pass until it fits the face width less 4u; the small line
        // above has no shrink step.
        while (big.measureText(bold) > face.width() - u * 4) {
            big.setTextSize(big.getTextSize() * 0.95f);
        }
        float ky = face.top + face.height() * 0.32f;
        float by = face.top + face.height() * 0.82f;
        // Dark offset shadow behind the lettering.
        Paint shadow = text(SERIF, 0xAA2A1206, kick.getTextSize(), true);
        shadow.setLetterSpacing(0.28f);
        c.drawText("LAKE LIVINGSTON", face.centerX() + u * 0.15f, ky + u * 0.15f, shadow);
        c.drawText("LAKE LIVINGSTON", face.centerX(), ky, kick);
        shadow.setTextSize(big.getTextSize());
        shadow.setLetterSpacing(0.06f);
        c.drawText(bold, face.centerX() + u * 0.25f, by + u * 0.25f, shadow);
        c.drawText(bold, face.centerX(), by, big);

    }

    /** Round seal: double ring, arched text above, TEXAS below, a star in the middle. */
    static void seal(Canvas c, float cx, float cy, float r, String upper, int gold) {
        Paint ring = LandArt.stroke(gold, r * 0.07f);
        c.drawCircle(cx, cy, r, ring);
        ring.setStrokeWidth(r * 0.04f);
        c.drawCircle(cx, cy, r * 0.72f, ring);
        Paint curve = text(SERIF, gold, r * 0.26f, true);
        curve.setLetterSpacing(0.1f);
        Path top = new Path();
        // Top arc starts at 180 degrees and sweeps 180 clockwise over the top, so upper reads left
        // to right; the positive vertical offset sets it 0.08r toward the center.
        top.addArc(new RectF(cx - r * 0.8f, cy - r * 0.8f, cx + r * 0.8f, cy + r * 0.8f), 180f, 180f);
        c.drawTextOnPath(upper, top, 0f, r * 0.08f, curve);
        Path bot = new Path();
        // Bottom arc runs from 160 degrees back to 20 through the bottom, so the text along it
        // reads left to right and stays upright.
        bot.addArc(new RectF(cx - r * 0.98f, cy - r * 0.98f, cx + r * 0.98f, cy + r * 0.98f), 160f, -140f);
        Paint bc = text(SERIF, gold, r * 0.2f, true);
        c.drawTextOnPath("TEXAS", bot, 0f, -r * 0.04f, bc);
        Path star = new Path();
        // Ten vertices 36 degrees apart starting at the top, alternating radius 0.36r and 0.15r,
        // make a five-point star set 0.05r below center.
        for (int i = 0; i < 10; i++) {
            double a = -Math.PI / 2 + i * Math.PI / 5;
            float rad = (i % 2 == 0) ? r * 0.36f : r * 0.15f;
            float sx = cx + (float) Math.cos(a) * rad, sy = cy + r * 0.05f + (float) Math.sin(a) * rad;
            if (i == 0) star.moveTo(sx, sy); else star.lineTo(sx, sy);
        }
        star.close();
        Paint gp = LandArt.fill();
        gp.setColor(gold);
        c.drawPath(star, gp);
    }

    /** Rubber stamp: rounded box around centered text, rotated about its center. */
    static void stamp(Canvas c, String text, float cx, float cy, float px, float tilt, int ink,
                      Paint p, Paint strokePaint, RectF box) {
        // Rotates about (cx, cy) inside save and restore; p, strokePaint and box are overwritten
        // with this stamp's text size, alignment, style, colors, widths and bounds.
        c.save();
        c.rotate(tilt, cx, cy);
        p.setColor(ink);
        p.setTextSize(px * 0.7f);
        p.setTextAlign(Paint.Align.CENTER);
        float tw = p.measureText(text);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(ink);
        strokePaint.setStrokeWidth(px * 0.09f);
        // Box is px tall and pads the text 0.35px on each side, for example px 40 gives 28 px
        // text, a 40 px tall box and 14 px of side padding.
        box.set(cx - tw / 2 - px * 0.35f, cy - px * 0.5f, cx + tw / 2 + px * 0.35f, cy + px * 0.5f);
        c.drawRoundRect(box, px * 0.12f, px * 0.12f, strokePaint);
        // ascent is negative, so subtracting half of ascent plus descent sets the baseline that
        // centers the glyph box on cy.
        c.drawText(text, cx, cy - (p.ascent() + p.descent()) / 2, p);
        c.restore();
    }

    /**
     * Multiply-add step whose int overflow wraps modulo 2^32; the low bits of such a generator
     * repeat after short cycles, which is why callers read bit fields from above bit 3.
     */
    private static int seedNext(int seed) {
        return seed * 1103515245 + 12345;
    }
}
