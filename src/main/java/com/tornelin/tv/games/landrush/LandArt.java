/*
 * Paints the land-rush game artwork onto Android canvases: token discs, building bitmaps, die
 * faces, small emblems and larger building scenes. Every figure is laid out as fractions of one
 * size or scale argument, so the same drawing works at any pixel size. Token glyphs come from the
 * strings in Land.TOKEN_ART. drawToken sends each string through shape, which builds a circle or
 * hands the path data to svg. svg splits the data with TOKEN and reads numbers through num, which
 * never throws. fill and stroke make a new Paint on every call, and the class keeps no mutable
 * state, so the drawing methods can be called in any order.
 */
package com.tornelin.tv.games.landrush;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import com.tornelin.tv.games.Kit;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hand-painted artwork for the land-rush game: playing tokens, buildings, dice and emblems,
 * all scaled to whatever space they are drawn into.
 *
 * <p>Token glyphs are stored as compact SVG-like path strings and parsed into {@link Path}s
 * on demand.
 */
final class LandArt {
    static final int INK = 0xFF15191F; // token / building outline

    /** A path command letter or a number. */
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z]|-?\\d*\\.?\\d+");

    /**
     * Only static helpers live here, so there are no instances.
     */
    private LandArt() {}

    /**
     * Parses absolute SVG path data (M, L, H, V, Q, C, Z) into a path scaled by {@code s}
     * and offset by ({@code ox}, {@code oy}).
     */
    static Path svg(String data, float ox, float oy, float s) {
        // The data is parsed in two passes. The regex first splits it into letter and number
        // tokens. A cursor i then walks those tokens while cmd keeps the current command, so a run
        // of coordinate groups after one letter reuses that letter.
        Path out = new Path();
        List<String> toks = new ArrayList<>();
        Matcher m = TOKEN.matcher(data);
        while (m.find()) toks.add(m.group());
        String[] t = toks.toArray(new String[0]);
        // px and py hold the current point in unscaled data units, starting at (0,0). H and V rely
        // on them to keep the coordinate they do not change.
        int i = 0; char cmd = 'M'; float px = 0, py = 0;
        while (i < t.length) {
            // A letter token switches the command. Z or z closes the subpath and loops again
            // without reading any numbers. Any other letter not handled below reaches default,
            // which steps over the tokens one at a time without drawing.
            if (t[i].length() > 0 && Character.isLetter(t[i].charAt(0))) {
                cmd = t[i].charAt(0); i++;
                if (cmd == 'Z' || cmd == 'z') { out.close(); continue; }
            }
            switch (cmd) {
                case 'M': px = num(t, i); py = num(t, i + 1);
                    // After a moveto, cmd becomes L, so any extra coordinate pairs draw lines.
                    // Example: "M0 0 10 0" with s=2 and ox=oy=5 moves to (5,5) and then draws a
                    // line to (25,5).
                    out.moveTo(ox + px * s, oy + py * s); i += 2; cmd = 'L'; break;
                case 'L': px = num(t, i); py = num(t, i + 1);
                    out.lineTo(ox + px * s, oy + py * s); i += 2; break;
                // H replaces only x and keeps py from the previous point. V below does the same
                // with y.
                case 'H': px = num(t, i); out.lineTo(ox + px * s, oy + py * s); i++; break;
                case 'V': py = num(t, i); out.lineTo(ox + px * s, oy + py * s); i++; break;
                case 'Q': {
                    // Control points go straight into device space and are not kept. Only the end
                    // point becomes the current point, so a following H or V continues from the
                    // end of the curve.
                    float cx = num(t, i) * s + ox, cy = num(t, i + 1) * s + oy;
                    px = num(t, i + 2); py = num(t, i + 3);
                    out.quadTo(cx, cy, ox + px * s, oy + py * s); i += 4; break;
                }
                case 'C': {
                    float c1x = num(t, i) * s + ox, c1y = num(t, i + 1) * s + oy;
                    float c2x = num(t, i + 2) * s + ox, c2y = num(t, i + 3) * s + oy;
                    px = num(t, i + 4); py = num(t, i + 5);
                    out.cubicTo(c1x, c1y, c2x, c2y, ox + px * s, oy + py * s); i += 6; break;
                }
                default: i++; break;
            }
        }
        // The coordinates are already offset and scaled, so the caller can draw the path without a
        // matrix.
        return out;
    }

    /**
     * A missing token or one that fails to parse gives 0 instead of an exception. For example, "L
     * 5" has no y token, so it draws to (5,0) before scaling.
     */
    private static float num(String[] t, int i) {
        if (i >= t.length) return 0f;
        try { return Float.parseFloat(t[i]); } catch (NumberFormatException e) { return 0f; }
    }

    /**
     * Composite token bitmap: a faceted gem disc, ink outline, then the tinted knockout glyph.
     * size in px; glyph units are authored for a 100×100 artboard.
     */
    static Bitmap token(int index, int size) {
        // Both sides are clamped to at least 8 px because createBitmap throws on a zero or
        // negative size. A request for 4 gives an 8×8 bitmap, and the token is drawn to fill all
        // of it.
        Bitmap bmp = Bitmap.createBitmap(Math.max(8, size), Math.max(8, size),
                Bitmap.Config.ARGB_8888);
        drawToken(new Canvas(bmp), index, 0, 0, Math.max(8, size));
        return bmp;
    }

    /** Draw a token at (x, y) with px size into an existing canvas. */
    static void drawToken(Canvas c, int index, float x, float y, float sizePx) {
        // Six token styles; negative indices wrap as well
        int slot = ((index % 6) + 6) % 6;
        // The double modulo maps any int into 0..5; for example, -1 gives ((-1 % 6) + 6) % 6 = 5.
        // slot indexes TOKEN_COLOR and TOKEN_ART in parallel, so both need at least six entries.
        int color = Land.TOKEN_COLOR[slot];
        Paint p = fill();
        // The disc fills the sizePx square. r is half its side and is the base for every radius
        // below.
        float cx = x + sizePx / 2f, cy = y + sizePx / 2f, r = sizePx / 2f;

        // Drop shadow
        p.setColor(0x80000000);
        // The shadow is drawn first. It is shifted down by 3% of the size and has radius 0.97r,
        // larger than the 0.92r gem, so a dark ring shows mostly along the lower edge.
        c.drawCircle(cx, cy + sizePx * 0.03f, r * 0.97f, p);

        // Faceted gem disc: radial gradient highlight → mid → shadow
        p.setShader(new RadialGradient(cx - r * 0.30f, cy - r * 0.35f, r * 1.4f,
                new int[]{Kit.mix(color, 0xFFFFFFFF, 0.35f), color,
                        Kit.mix(color, 0xFF000000, 0.35f)},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        // The gradient centre sits up and to the left at radius 1.4r. The stops at 0, 0.55 and 1
        // run from the lightened colour through the base colour to the darkened one. CLAMP keeps
        // the last colour beyond the gradient radius.
        c.drawCircle(cx, cy, r * 0.92f, p);
        p.setShader(null);

        // Inner rim for depth
        c.drawCircle(cx, cy, r * 0.90f, stroke(Kit.mix(color, 0xFF000000, 0.55f), sizePx * 0.05f));

        // Ink outline + knockout glyph
        float u = sizePx * 0.0066f;      // artboard unit → px
        // u makes the 100-unit artboard span 66% of the token. ox and oy put artboard point
        // (50,50) on the disc centre. Example: at sizePx 200 and x 0, u is 1.32, so the glyph is
        // 132 px wide and ox is 100 − 66 = 34.
        float ox = cx - 50f * u, oy = cy - 50f * u;
        // Each entry's first character selects its paint: 'w' means a white knockout and anything
        // else means INK. Every entry must be at least two characters long, because charAt(0) and
        // substring(2) both read it.
        String[] art = Land.TOKEN_ART[slot];
        Paint ink = stroke(INK, u * 7f);
        Paint knock = fill(); knock.setColor(0xFFFFFFFF);
        Paint dark = fill(); dark.setColor(INK);
        // The first pass strokes only the 'w' shapes with a 7-unit ink line. The second pass fills
        // every entry in array order over that stroke. The white fill covers the inner half of the
        // stroke, so 3.5 units of outline remain, and later entries paint over earlier ones.
        for (String a : art) {
            if (a.charAt(0) != 'w') continue;
            c.drawPath(shape(a, ox, oy, u), ink);
        }
        for (String a : art) {
            c.drawPath(shape(a, ox, oy, u), a.charAt(0) == 'w' ? knock : dark);
        }
    }

    /**
     * Two-character prefix, then either "c cx cy r" (a circle in artboard units) or an SVG path.
     */
    private static Path shape(String a, float ox, float oy, float u) {
        // After the two-character prefix, "c x y r" becomes a circle in artboard units. For
        // example, "wc 50 50 10" gives a circle at (ox+50u, oy+50u) with radius 10u. This branch
        // has no fallback like num: it needs three parseable numbers, and everything else goes to
        // svg.
        String rest = a.substring(2).trim();
        if (rest.startsWith("c ")) {
            String[] p = rest.substring(2).trim().split("\\s+");
            Path ph = new Path();
            ph.addCircle(ox + Float.parseFloat(p[0]) * u, oy + Float.parseFloat(p[1]) * u,
                    Float.parseFloat(p[2]) * u, Path.Direction.CW);
            return ph;
        }
        return svg(rest, ox, oy, u);
    }

    /** Track emblem: four shadowed ties between two rails. */
    static Bitmap bars(int size) {
        // There is no size clamp here, so size must be positive for createBitmap.
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        float s = size;
        Paint ink = stroke(0xFF2A2F36, s * 0.09f);
        Paint wood = stroke(0xFFB8C0CC, s * 0.06f);
        RectF area = new RectF(s * 0.10f, s * 0.10f, s * 0.90f, s * 0.90f);
        for (int i = 0; i < 4; i++) {
            // The ties sit at 0.14, 0.38, 0.62 and 0.86 of the inset area's width. At size 100 the
            // area is 80 px wide starting at 10, so the ties fall at x = 21.2, 40.4, 59.6 and
            // 78.8.
            float x = area.left + area.width() * (0.14f + i * 0.24f);
            // A translucent dark line as wide as the rail outline goes down first, and the
            // narrower 0.06 wood line goes on top. That leaves a 0.015s dark edge on each side of
            // every tie.
            c.drawLine(x, area.top, x, area.bottom, stroke(0xCC000000, s * 0.09f));
            c.drawLine(x, area.top, x, area.bottom, wood);
        }
        c.drawLine(area.left, area.top, area.right, area.top, ink);
        c.drawLine(area.left, area.bottom, area.right, area.bottom, ink);
        // The rails are drawn after the ties so they cross over them. The shared wood Paint is
        // recoloured lighter here, so the ties must already be drawn.
        wood.setColor(0xFFDDE3EA);
        c.drawLine(area.left, area.top, area.right, area.top, wood);
        c.drawLine(area.left, area.bottom, area.right, area.bottom, wood);
        return bmp;
    }

    /** House: log cabin with a green roof (ink outline, log bands, door). */
    static Bitmap cabin(int size) {
        float s = size;
        // The bitmap is 0.95 times as tall as it is wide. The wall rectangle below is laid out
        // from this height, so the wall bottom sits 0.04s above the bitmap edge.
        Bitmap bmp = Bitmap.createBitmap(size, Math.round(s * 0.95f), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint fill = fill();
        // Walls
        RectF wall = new RectF(s * 0.12f, s * 0.42f, s * 0.88f, bmp.getHeight() - s * 0.04f);
        // An ink rectangle wider and taller than the wall goes down first, so the margin left
        // around the brown fill reads as the outline.
        fill.setColor(INK);
        c.drawRect(wall.left - s * 0.05f, wall.top - s * 0.02f,
                wall.right + s * 0.05f, wall.bottom + s * 0.03f, fill);
        fill.setColor(0xFFA0642E);
        c.drawRect(wall, fill);
        fill.setColor(0xFF6E3F18);
        // Three darker bands sit at 1/4, 2/4 and 3/4 of the wall height, each 0.05s thick.
        for (int i = 1; i < 4; i++) {
            float y = wall.top + wall.height() * i / 4f;
            c.drawRect(wall.left, y - s * 0.025f, wall.right, y + s * 0.025f, fill);
        }
        // The door spans 0.42s to 0.58s across and runs from 35% of the way down the wall to its
        // bottom.
        fill.setColor(0xFF3A2210);
        c.drawRect(s * 0.42f, wall.top + wall.height() * 0.35f,
                s * 0.58f, wall.bottom, fill);
        // Roof
        Path roof = new Path();
        roof.moveTo(s * 0.02f, s * 0.48f); roof.lineTo(s * 0.50f, s * 0.06f);
        roof.lineTo(s * 0.98f, s * 0.48f); roof.close();
        // The roof is stroked with a 0.10s ink line and then filled, so half of the stroke stays
        // outside as its outline. Its base is at 0.48s, below the wall top at 0.42s, so it
        // overlaps the top of the wall.
        c.drawPath(roof, stroke(INK, s * 0.10f));
        fill.setColor(0xFF2F5A2A);
        c.drawPath(roof, fill);
        return bmp;
    }

    /** Hotel: A-frame lodge with a chimney, blue doorway and roof beams. */
    static Bitmap lodge(int size) {
        float s = size;
        // The bitmap is 0.80 times as tall as it is wide. h, the real pixel height, places the
        // roof base and the doorway.
        Bitmap bmp = Bitmap.createBitmap(size, Math.round(s * 0.80f), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint fill = fill();
        float h = bmp.getHeight();
        float top = s * 0.04f;
        // Chimney
        fill.setColor(INK);
        // The chimney is drawn before the roof so the roof covers its lower half. The grey fill is
        // inset 0.03s inside the ink rectangle, leaving the border.
        c.drawRect(s * 0.66f, s * 0.04f, s * 0.84f, s * 0.50f, fill);
        fill.setColor(0xFF9AA3AD);
        c.drawRect(s * 0.69f, s * 0.07f, s * 0.81f, s * 0.50f, fill);
        // Roof
        Path roof = new Path();
        roof.moveTo(s * 0.04f, h - s * 0.03f); roof.lineTo(s * 0.50f, top);
        roof.lineTo(s * 0.96f, h - s * 0.03f); roof.close();
        c.drawPath(roof, stroke(INK, s * 0.08f));
        // The vertical gradient runs over the full bitmap height, from light gold at the apex to
        // darker at the eaves.
        fill.setShader(new LinearGradient(0, 0, 0, h,
                0xFFF2C46A, 0xFFC98A2E, Shader.TileMode.CLAMP));
        c.drawPath(roof, fill);
        fill.setShader(null);
        // Doorway
        Path door = new Path();
        // The doorway is a triangle with its apex at 0.34s and its base from 0.33s to 0.67s, just
        // above the roof base.
        float sx = s * 0.33f, sw = s * 0.34f;
        door.moveTo(sx, h - s * 0.06f);
        door.lineTo(s * 0.50f, s * 0.34f);
        door.lineTo(sx + sw, h - s * 0.06f); door.close();
        fill.setColor(0xFF3A6FA8);
        c.drawPath(door, fill);
        // Roof beams
        Paint beam = stroke(0xFF7A2E14, s * 0.07f);
        // The beams follow the roof edges slightly inside them and are drawn last, so they sit
        // over the roof fill.
        c.drawLine(s * 0.06f, h - s * 0.05f, s * 0.50f, s * 0.06f, beam);
        c.drawLine(s * 0.50f, s * 0.06f, s * 0.94f, h - s * 0.05f, beam);
        return bmp;
    }

    // ── Emblems (drawn centered, in device px) ─────────────────────────────────

    /** Die face: rounded square with `pips` (1–6). */
    static void die(Canvas c, RectF r, int pips, Paint face, Paint pip, Paint shadow) {
        // The corner radius is 18% of the width. Every offset, pip y included, is scaled by the
        // width, so r is treated as a square. The caller's shadow Paint is recoloured and ends
        // this call set to 0x22000000.
        float rad = r.width() * 0.18f;
        shadow.setColor(0x80000000);
        c.drawRoundRect(r.left + r.width() * 0.04f, r.top + r.width() * 0.07f,
                r.right + r.width() * 0.04f, r.bottom + r.width() * 0.07f, rad, rad, shadow);
        c.drawRoundRect(r, rad, rad, face);
        shadow.setColor(0x22000000);
        c.drawRoundRect(r.left + r.width() * 0.05f, r.top + r.width() * 0.60f,
                r.right - r.width() * 0.05f, r.bottom - r.width() * 0.04f, rad, rad, shadow);
        // pips is clamped to 1..6, so the empty row 0 is never used. For example, 9 draws six pips
        // and 0 draws one.
        float[] spots = PIPS[Math.max(1, Math.min(6, pips))];
        // Pip radius is 8.5% of the face width, and spots stores x,y pairs as fractions of that
        // width.
        float pr = r.width() * 0.085f;
        for (int i = 0; i < spots.length; i += 2) {
            c.drawCircle(r.left + spots[i] * r.width(), r.top + spots[i + 1] * r.width(),
                    pr, pip);
        }
    }

    /**
     * Row n holds n interleaved x,y pairs, so the pip count indexes this table directly.
     */
    private static final float[][] PIPS = {
            {}, {0.5f, 0.5f}, {0.27f, 0.27f, 0.73f, 0.73f},
            {0.27f, 0.27f, 0.5f, 0.5f, 0.73f, 0.73f},
            {0.27f, 0.27f, 0.73f, 0.27f, 0.27f, 0.73f, 0.73f, 0.73f},
            {0.27f, 0.27f, 0.73f, 0.27f, 0.5f, 0.5f, 0.27f, 0.73f, 0.73f, 0.73f},
            {0.27f, 0.25f, 0.73f, 0.25f, 0.27f, 0.5f, 0.73f, 0.5f,
             0.27f, 0.75f, 0.73f, 0.75f}
    };

    /** Ramp: blue water, grey slope and a white hull with a red stripe. */
    static void ramp(Canvas c, float cx, float cy, float s) {
        // Each part is drawn in order over the ones before it. The slope triangle overlaps the
        // water band from 0.12s to 0.30s, and the stripe and cabin go over the white hull.
        Paint f = fill();
        // Water
        f.setColor(0xFF3C86C8);
        c.drawRect(cx - s * 0.50f, cy + s * 0.12f, cx + s * 0.50f, cy + s * 0.36f, f);
        // Slope
        Path slope = new Path();
        slope.moveTo(cx - s * 0.50f, cy - s * 0.10f);
        slope.lineTo(cx + s * 0.05f, cy + s * 0.30f);
        slope.lineTo(cx - s * 0.50f, cy + s * 0.30f); slope.close();
        f.setColor(0xFFB9B2A4); c.drawPath(slope, f);
        // Hull
        Path hull = new Path();
        hull.moveTo(cx - s * 0.02f, cy - s * 0.02f);
        hull.lineTo(cx + s * 0.48f, cy - s * 0.02f);
        hull.lineTo(cx + s * 0.40f, cy + s * 0.14f);
        hull.lineTo(cx + s * 0.08f, cy + s * 0.14f); hull.close();
        f.setColor(0xFFFFFFFF); c.drawPath(hull, f);
        f.setColor(0xFFE8344E);
        c.drawRect(cx + s * 0.04f, cy + s * 0.03f, cx + s * 0.45f, cy + s * 0.07f, f);
        // Cabin
        f.setColor(0xFFFFFFFF);
        c.drawRect(cx + s * 0.16f, cy - s * 0.16f, cx + s * 0.26f, cy - s * 0.02f, f);
    }

    /** Power pole with a yellow lightning bolt. */
    static void bolt(Canvas c, float cx, float cy, float s) {
        // The pole and crossarm sit left of centre, and the seven-vertex bolt is offset to the
        // right of them.
        Paint pole = stroke(0xFF9C7A54, s * 0.07f);
        c.drawLine(cx - s * 0.22f, cy - s * 0.42f, cx - s * 0.22f, cy + s * 0.42f, pole);
        c.drawLine(cx - s * 0.44f, cy - s * 0.30f, cx, cy - s * 0.30f, pole);
        Path p = new Path();
        p.moveTo(cx + s * 0.18f, cy - s * 0.44f);
        p.lineTo(cx - s * 0.02f, cy + s * 0.04f);
        p.lineTo(cx + s * 0.14f, cy + s * 0.04f);
        p.lineTo(cx + s * 0.02f, cy + s * 0.44f);
        p.lineTo(cx + s * 0.38f, cy - s * 0.10f);
        p.lineTo(cx + s * 0.22f, cy - s * 0.10f);
        p.lineTo(cx + s * 0.34f, cy - s * 0.44f);
        p.close();
        // The bolt is stroked in ink first and then filled yellow, so half of the stroke remains
        // as its outline.
        c.drawPath(p, stroke(INK, s * 0.06f));
        Paint f = fill();
        f.setColor(0xFFFFD84A);
        c.drawPath(p, f);
    }

    /** Water tower: braced legs under a rounded tank with a pointed roof. */
    static void waterTower(Canvas c, float cx, float cy, float s) {
        // The legs start at cy, above the tank's bottom edge at cy+0.04s, so the tank drawn after
        // them hides their tops.
        Paint legs = stroke(0xFFB8C2CC, s * 0.05f);
        c.drawLine(cx - s * 0.20f, cy, cx - s * 0.30f, cy + s * 0.44f, legs);
        c.drawLine(cx + s * 0.20f, cy, cx + s * 0.30f, cy + s * 0.44f, legs);
        c.drawLine(cx - s * 0.25f, cy + s * 0.22f, cx + s * 0.25f, cy + s * 0.22f, legs);
        Paint f = fill();
        // The horizontal gradient spans exactly the tank's width, from pale on the left to darker
        // on the right.
        f.setShader(new LinearGradient(cx - s * 0.34f, 0, cx + s * 0.34f, 0,
                0xFFE8EEF4, 0xFF8FA0B2, Shader.TileMode.CLAMP));
        RectF tank = new RectF(cx - s * 0.34f, cy - s * 0.36f, cx + s * 0.34f, cy + s * 0.04f);
        c.drawRoundRect(tank, s * 0.12f, s * 0.12f, f);
        f.setShader(null);
        Path roof = new Path();
        roof.moveTo(cx - s * 0.36f, cy - s * 0.32f);
        roof.lineTo(cx, cy - s * 0.50f);
        roof.lineTo(cx + s * 0.36f, cy - s * 0.32f); roof.close();
        // The roof's base at −0.32s lies below the tank top at −0.36s, so the roof overlaps the
        // tank's rounded top edge.
        f.setColor(0xFF6F8296); c.drawPath(roof, f);
        // Band across the tank
        f.setColor(0xFF2F6FD6);
        c.drawRect(cx - s * 0.34f, cy - s * 0.20f, cx + s * 0.34f, cy - s * 0.12f, f);
    }

    /** Starburst badge with a center dot. */
    static void badge(Canvas c, float cx, float cy, float s) {
        Path p = new Path();
        // Ten points alternate between outer radius 0.46s and inner radius 0.22s every 36°,
        // starting at −90°, which is straight up because y grows downward. i=0 is (cx, cy−0.46s)
        // and i=1 is at −54° on the inner radius, which gives a five-pointed star.
        for (int i = 0; i < 10; i++) {
            double a = -Math.PI / 2 + i * Math.PI / 5;
            float rr = (i % 2 == 0 ? 0.46f : 0.22f) * s;
            float x = cx + (float) Math.cos(a) * rr, y = cy + (float) Math.sin(a) * rr;
            if (i == 0) p.moveTo(x, y); else p.lineTo(x, y);
        }
        p.close();
        c.drawPath(p, stroke(INK, s * 0.07f));
        Paint f = fill();
        f.setShader(new RadialGradient(cx - s * 0.1f, cy - s * 0.15f, s * 0.5f,
                0xFFFFF1A8, 0xFFD9A11F, Shader.TileMode.CLAMP));
        c.drawPath(p, f);
        f.setShader(null);
        f.setColor(0xFF8A5A08);
        c.drawCircle(cx, cy, s * 0.10f, f);
    }

    /** Speech bubble icon. */
    static void talk(Canvas c, float cx, float cy, float s) {
        Paint f = fill();
        RectF b = new RectF(cx - s * 0.46f, cy - s * 0.42f, cx + s * 0.46f, cy + s * 0.18f);
        Path tail = new Path();
        tail.moveTo(cx - s * 0.20f, b.bottom - s * 0.02f);
        tail.lineTo(cx - s * 0.30f, cy + s * 0.38f);
        tail.lineTo(cx + s * 0.02f, b.bottom - s * 0.02f); tail.close();
        // The bubble and tail are stroked before either is filled. The white fills then hide the
        // stroke where the tail joins the bubble, leaving one outline.
        c.drawRoundRect(b, s * 0.20f, s * 0.20f, stroke(INK, s * 0.07f));
        c.drawPath(tail, stroke(INK, s * 0.07f));
        f.setColor(0xFFFFFFFF);
        c.drawRoundRect(b, s * 0.20f, s * 0.20f, f);
        c.drawPath(tail, f);
        // Wavy line inside the bubble
        Paint d = stroke(0xFF2F6FD6, s * 0.07f);
        Path sq = new Path();
        // The three quads alternate their control points between cy−0.24s and cy, which makes a
        // wave across the middle of the bubble.
        sq.moveTo(cx - s * 0.30f, cy - s * 0.12f);
        sq.quadTo(cx - s * 0.20f, cy - s * 0.24f, cx - s * 0.10f, cy - s * 0.12f);
        sq.quadTo(cx, cy, cx + s * 0.10f, cy - s * 0.12f);
        sq.quadTo(cx + s * 0.20f, cy - s * 0.24f, cx + s * 0.30f, cy - s * 0.12f);
        c.drawPath(sq, d);
    }

    // ── Building artwork (centered) ────────────────────────────────────────────

    /** Courthouse: dome, pediment, columns and step — cream stone, gold dome. */
    static void courthouse(Canvas c, float cx, float base, float s) {
        // base is a reference line rather than the bottom edge: the dome and pediment rise above
        // it, and the columns and step extend down to base+0.42s.
        Paint f = fill();
        Paint ink = stroke(INK, s * 0.05f);
        RectF r = new RectF(cx - s * 0.18f, base - s * 0.46f, cx + s * 0.18f, base - s * 0.10f);
        // A sweep of 180° starting at 180° with useCenter set draws the upper half of the oval,
        // closed at its chord, as the dome.
        c.drawArc(r, 180, 180, true, ink);
        f.setColor(0xFFE8C77A); c.drawArc(r, 180, 180, true, f);
        // Pediment
        Path roof = new Path();
        roof.moveTo(cx - s * 0.46f, base - s * 0.12f);
        roof.lineTo(cx, base - s * 0.30f);
        roof.lineTo(cx + s * 0.46f, base - s * 0.12f);
        roof.close();
        c.drawPath(roof, ink);
        f.setColor(0xFFF4EBDD); c.drawPath(roof, f);
        // Step + ledge
        c.drawRect(cx - s * 0.46f, base + s * 0.32f, cx + s * 0.46f, base + s * 0.42f, f);
        c.drawRect(cx - s * 0.42f, base - s * 0.12f, cx + s * 0.42f, base - s * 0.04f, f);
        // Columns
        for (int i = 0; i < 5; i++) {
            // The columns fall at cx −0.34s, −0.17s, 0, +0.17s and +0.34s.
            float x = cx - s * 0.34f + i * s * 0.17f;
            c.drawRect(x - s * 0.035f, base - s * 0.04f, x + s * 0.035f, base + s * 0.32f, f);
        }
    }

    /** Dam: reservoir behind a concrete wall with gates and spillway streams. */
    static void dam(Canvas c, float cx, float base, float s) {
        Paint f = fill();
        // Reservoir
        f.setColor(0xFF2F6FD6);
        // The reservoir is drawn first, and the dam body starting at base−0.06s covers its lower
        // strip.
        c.drawRect(cx - s * 0.60f, base - s * 0.30f, cx + s * 0.60f, base - s * 0.02f, f);
        // Dam body
        Path body = new Path();
        body.moveTo(cx - s * 0.62f, base - s * 0.06f);
        body.lineTo(cx + s * 0.62f, base - s * 0.06f);
        body.lineTo(cx + s * 0.70f, base + s * 0.30f);
        body.lineTo(cx - s * 0.70f, base + s * 0.30f); body.close();
        // The gradient runs vertically over the body's own height, from light concrete at the
        // crest to darker at the foot.
        f.setShader(new LinearGradient(0, base - s * 0.06f, 0,
                base + s * 0.30f, 0xFFD8D2C4, 0xFF8E877A, Shader.TileMode.CLAMP));
        c.drawPath(body, f); f.setShader(null);
        // Gates
        f.setColor(0xFF6C665C);
        // There are five gates 0.26s apart, centred on cx.
        for (int i = -2; i <= 2; i++) {
            float gx = cx + i * s * 0.26f;
            c.drawRect(gx - s * 0.03f, base - s * 0.06f, gx + s * 0.03f, base + s * 0.30f, f);
        }
        // Spillway streams
        Paint spray = stroke(0xFF9FD0FF, s * 0.06f);
        for (int i = -1; i <= 1; i++) {
            // Each stream is shifted half a gate spacing (0.13s), so the three streams fall at cx
            // −0.13s, +0.13s and +0.39s.
            float gx = cx + i * s * 0.26f + s * 0.13f;
            c.drawLine(gx, base, gx, base + s * 0.32f, spray);
        }
    }

    /** Weigh-in: dial scale above the glyph of token style 2 turned on its side. */
    static void weighIn(Canvas c, float cx, float cy, float s) {
        Paint f = fill();
        Paint ink = stroke(INK, s * 0.05f);
        // Dial
        RectF dial = new RectF(cx - s * 0.22f, cy - s * 0.50f, cx + s * 0.22f, cy - s * 0.12f);
        c.drawOval(dial, ink);
        f.setColor(0xFFE8EEF4); c.drawOval(dial, f);
        // The red needle runs from the dial's centre toward its upper right.
        c.drawLine(cx, dial.centerY(), cx + s * 0.12f, dial.top + s * 0.08f,
                stroke(0xFFE8344E, s * 0.035f));
        // A post links the bottom of the dial down to just above cy, where the glyph sits.
        c.drawLine(cx, dial.bottom, cx, cy - s * 0.02f, stroke(0xFFB8C2CC, s * 0.04f));
        // Token glyph rotated sideways about its own center
        c.save();
        // The rotation pivot is (cx, cy+0.22s). At scale 0.006s the 100-unit artboard spans 0.6s,
        // and the offsets put artboard point (50,50) exactly on that pivot, so the glyph turns in
        // place.
        c.rotate(-90f, cx, cy + s * 0.22f);
        // These entries go straight to svg, not through shape, so style 2's entries 0 and 2 must
        // hold path data rather than the circle form. Style 2 must also have at least three
        // entries.
        String bodyData = Land.TOKEN_ART[2][0].substring(2);
        Path body = svg(bodyData, cx - s * 0.30f, cy + s * 0.22f - s * 0.30f, s * 0.006f);
        c.drawPath(body, ink);
        f.setColor(0xFF5E8F3A); c.drawPath(body, f);
        f.setColor(0xFF2F4A1E); c.drawPath(
                svg(Land.TOKEN_ART[2][2].substring(2), cx - s * 0.30f,
                        cy + s * 0.22f - s * 0.30f, s * 0.006f), f);
        // This restores the canvas state saved before the rotation, so later drawing on the
        // caller's canvas is not rotated.
        c.restore();
    }

    /** Campout: tent beside a campfire. */
    static void campout(Canvas c, float cx, float base, float s) {
        Paint f = fill();
        Path tent = new Path();
        // The tent's apex is left of centre, leaving room on the right for the fire.
        tent.moveTo(cx - s * 0.62f, base + s * 0.30f); tent.lineTo(cx - s * 0.20f,
                base - s * 0.40f);
        tent.lineTo(cx + s * 0.22f, base + s * 0.30f); tent.close();
        c.drawPath(tent, stroke(INK, s * 0.05f));
        f.setColor(0xFFFF8A1F); c.drawPath(tent, f);
        // Tent door
        Path door = new Path();
        // The dark door triangle shares the tent's apex column and base line, inside the tent
        // outline.
        door.moveTo(cx - s * 0.32f, base + s * 0.30f);
        door.lineTo(cx - s * 0.20f, base - s * 0.10f);
        door.lineTo(cx - s * 0.08f, base + s * 0.30f); door.close();
        f.setColor(0xFF5A2A0A); c.drawPath(door, f);
        // Crossed logs + flame
        Paint logs = stroke(0xFF6E3F18, s * 0.07f);
        // The two logs cross between base+0.22s and base+0.32s, under the flame.
        c.drawLine(cx + s * 0.30f, base + s * 0.32f, cx + s * 0.62f, base + s * 0.22f, logs);
        c.drawLine(cx + s * 0.30f, base + s * 0.22f, cx + s * 0.62f, base + s * 0.32f, logs);
        Path flame = new Path();
        // The flame is two quads joined by a straight base, meeting at the tip base−0.20s. A pale
        // dot near its middle serves as the hot core.
        flame.moveTo(cx + s * 0.46f, base - s * 0.20f);
        flame.quadTo(cx + s * 0.62f, base + s * 0.04f, cx + s * 0.56f, base + s * 0.22f);
        flame.lineTo(cx + s * 0.36f, base + s * 0.22f);
        flame.quadTo(cx + s * 0.32f, base + s * 0.02f, cx + s * 0.46f, base - s * 0.20f); flame.close();
        f.setColor(0xFFFFB02E); c.drawPath(flame, f);
        f.setColor(0xFFFFF1A0); c.drawCircle(cx + s * 0.46f, base + s * 0.12f, s * 0.06f, f);
    }

    /** Lockup: brick wall with a barred yellow window. */
    static void lockup(Canvas c, float cx, float cy, float s) {
        Paint f = fill();
        RectF panel = new RectF(cx - s * 0.50f, cy - s * 0.26f, cx + s * 0.50f, cy + s * 0.36f);
        // The ink rectangle is 0.03s larger on every side, so it shows as a border around the
        // brick fill.
        f.setColor(INK); c.drawRect(panel.left - s * 0.03f, panel.top - s * 0.03f,
                panel.right + s * 0.03f, panel.bottom + s * 0.03f, f);
        f.setColor(0xFFA64B32); c.drawRect(panel, f);
        // Mortar lines, vertical joints staggered every other row
        f.setColor(0xFF7A3220);
        int rowIndex = 0;
        // Mortar lines fall every 0.10s from 0.10s below the panel top and stop before
        // bottom−0.01s. On each course, vertical joints start 0.10s or 0.20s in, alternating by
        // row, repeat every 0.20s, and span the 0.10s course above the line.
        for (float row = panel.top + s * 0.10f; row < panel.bottom - s * 0.01f; row += s * 0.10f) {
            c.drawRect(panel.left, row - s * 0.008f, panel.right, row + s * 0.008f, f);
            for (float x = panel.left + (rowIndex % 2 == 0
                    ? s * 0.10f : s * 0.20f); x < panel.right; x += s * 0.20f) {
                c.drawRect(x - s * 0.008f, row - s * 0.10f, x + s * 0.008f, row, f);
            }
            rowIndex++;
        }
        // The dark band sits above the panel and overhangs it by 0.06s on each side.
        RectF band = new RectF(panel.left - s * 0.06f, panel.top - s * 0.10f,
                panel.right + s * 0.06f, panel.top);
        f.setColor(0xFF4A4F57); c.drawRect(band, f);
        // Barred window
        RectF win = new RectF(cx - s * 0.24f, cy - s * 0.12f, cx + s * 0.24f, cy + s * 0.20f);
        f.setColor(0xFF10141A); c.drawRect(win, f);
        // The yellow pane is inset 0.03s inside the dark window rectangle, which leaves a frame.
        f.setColor(0xFFFFD84A); c.drawRect(win.left + s * 0.03f, win.top + s * 0.03f,
                win.right - s * 0.03f, win.bottom - s * 0.03f, f);
        Paint ink = stroke(0xFF2A2F36, s * 0.045f);
        for (int i = 0; i < 4; i++) {
            // The four bars fall at 0.16, 0.386, 0.612 and 0.838 of the window width, and the top
            // and bottom rails are drawn over them.
            float x = win.left + win.width() * (0.16f + i * 0.226f);
            c.drawLine(x, win.top, x, win.bottom, ink);
        }
        c.drawLine(win.left, win.top, win.right, win.top, ink);
        c.drawLine(win.left, win.bottom, win.right, win.bottom, ink);
    }

    /** Pine tree in the paint's colour, with a drop shadow and a trunk. */
    static void pine(Canvas c, float cx, float base, float s, Paint f) {
        Path t = new Path();
        // The tree is s tall above base. Its two tiers meet in a notch at base−0.30s, and the
        // trunk below base adds another 0.12s.
        t.moveTo(cx, base - s);
        t.lineTo(cx + s * 0.32f, base - s * 0.30f);
        t.lineTo(cx + s * 0.14f, base - s * 0.30f);
        t.lineTo(cx + s * 0.38f, base);
        t.lineTo(cx - s * 0.38f, base);
        t.lineTo(cx - s * 0.14f, base - s * 0.30f);
        t.lineTo(cx - s * 0.32f, base - s * 0.30f);
        t.close();
        // The caller's colour is saved and put back at the end, so f leaves this call with the
        // colour it arrived with. save/translate/restore shifts only the shadow by 0.06s.
        int prev = f.getColor();
        f.setColor(0x66000000);                 // drop shadow
        c.save(); c.translate(s * 0.06f, s * 0.06f); c.drawPath(t, f); c.restore();
        f.setColor(prev); c.drawPath(t, f);
        f.setColor(0xFF4A2E18);
        c.drawRect(cx - s * 0.05f, base, cx + s * 0.05f, base + s * 0.12f, f);
        f.setColor(prev);
    }

    // ── Paint helpers ──────────────────────────────────────────────────────────

    static Paint fill() { return new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG); }

    /**
     * Each call returns a new Paint, so callers can recolour or restyle it freely. Round caps and
     * joins soften line ends and path corners at every scale.
     */
    static Paint stroke(int color, float width) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeWidth(width);
        p.setColor(color);
        return p;
    }
}
