/*
 * Paints a set of small game illustrations onto an Android Canvas, each laid out around (cx, cy)
 * with nearly every offset, radius and stroke width multiplied by s, so one routine renders the
 * same picture at any size. Two private factories supply the paints: fill() for solid or
 * shader-filled shapes and stroke() for round-ended outlines. The routines build fresh paints on
 * each call and keep no state between calls. Within a routine one fill paint is reused by
 * switching its color and shader, and the order of draw calls decides which shape covers which.
 * Rotated parts sit between save and restore, so the caller's canvas transform is left as it was.
 */
package com.tornelin.tv.games;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

/** Vector icons for the games, drawn around a center point at a given scale. */
final class HallArt {
    /**
     * The private constructor means the class, which holds only static drawing routines, cannot be
     * instantiated from outside.
     */
    private HallArt() { }

    /**
     * The default style is FILL and the default color is opaque black, so callers set a color or
     * shader before each use; dithering smooths the gradient fills drawn with this paint.
     */
    private static Paint fill() { return new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG); }

    /**
     * Round caps extend each line by half the width past its endpoints, and round joins soften
     * path corners; the width arrives already scaled by the caller.
     */
    private static Paint stroke(int color, float width) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeWidth(width);
        p.setColor(color);
        return p;
    }

    /**
     * The figure stands 0.25s left of cx and the lens 0.42s right of it, so the picture spans
     * roughly cx-0.75s to about cx+0.9s across, and cy-0.5s (crown top) to cy+0.5s (coat hem)
     * down.
     */
    static void imposter(Canvas c, float cx, float cy, float s) {
        Paint f = fill();
        float hatX = cx - s * 0.25f;
        // Coat
        Path coat = new Path();
        // Each shoulder curves up from the hem at ±0.50s to ±0.18s at cy+0.04s, and close() joins
        // the two hem corners with a straight bottom edge.
        coat.moveTo(hatX - s * 0.50f, cy + s * 0.50f);
        coat.quadTo(hatX - s * 0.48f, cy + s * 0.08f,
                hatX - s * 0.18f, cy + s * 0.04f);
        coat.lineTo(hatX + s * 0.18f, cy + s * 0.04f);
        coat.quadTo(hatX + s * 0.48f, cy + s * 0.08f,
                hatX + s * 0.50f, cy + s * 0.50f);
        coat.close();
        f.setColor(0xFF0C0412);
        c.drawPath(coat, f);
        // The collar is a V reaching down to cy+0.30s with a notch up to cy+0.12s; it is drawn
        // over the coat so its lighter color shows.
        Path collar = new Path();
        collar.moveTo(hatX - s * 0.17f, cy + s * 0.03f);
        collar.lineTo(hatX, cy + s * 0.30f);
        collar.lineTo(hatX + s * 0.17f, cy + s * 0.03f);
        collar.lineTo(hatX + s * 0.08f, cy - s * 0.04f);
        collar.lineTo(hatX, cy + s * 0.12f);
        collar.lineTo(hatX - s * 0.08f, cy - s * 0.04f);
        collar.close();
        f.setColor(0xFF6A4A8C);
        c.drawPath(collar, f);
        // Head, hat brim and crown
        f.setColor(0xFF0C0412);
        // The head is drawn first, then the 0.72s-wide brim oval over its top, then the crown; all
        // three share the coat color, so the hat reads as one dark silhouette.
        c.drawOval(new RectF(hatX - s * 0.15f, cy - s * 0.30f,
                hatX + s * 0.15f, cy + s * 0.06f), f);
        c.drawOval(new RectF(hatX - s * 0.36f, cy - s * 0.30f,
                hatX + s * 0.36f, cy - s * 0.18f), f);
        Path crown = new Path();
        crown.moveTo(hatX - s * 0.20f, cy - s * 0.24f);
        crown.lineTo(hatX - s * 0.17f, cy - s * 0.50f);
        crown.quadTo(hatX, cy - s * 0.44f, hatX + s * 0.17f, cy - s * 0.50f);
        crown.lineTo(hatX + s * 0.20f, cy - s * 0.24f);
        crown.close();
        c.drawPath(crown, f);
        f.setColor(0xFFB388FF);
        // The band is drawn after the crown so it lies on top, across the crown's base where it
        // meets the brim.
        c.drawRect(hatX - s * 0.195f, cy - s * 0.31f, hatX + s * 0.195f, cy - s * 0.26f, f);
        // Eyes
        f.setColor(0xFFFFFFFF);
        // White eyes on the dark head, mirrored 0.055s either side of hatX.
        c.drawCircle(hatX - s * 0.055f, cy - s * 0.12f, s * 0.022f, f);
        c.drawCircle(hatX + s * 0.055f, cy - s * 0.12f, s * 0.022f, f);
        // Magnifying glass
        float lensX = cx + s * 0.42f;
        float lensY = cy - s * 0.06f;
        float lensR = s * 0.27f;
        // The handle is drawn before the lens so the lens covers its inner end. The shaft starts
        // 0.7·lensR along each axis, about 0.99·lensR from the center, just inside the rim. The
        // same paint is then reused for a thicker, darker grip from 1.1 to 1.6·lensR, laid over
        // the shaft's outer part.
        Paint handle = stroke(0xFF8D6E63, s * 0.10f);
        c.drawLine(lensX + lensR * 0.7f, lensY + lensR * 0.7f,
                lensX + lensR * 1.55f, lensY + lensR * 1.55f, handle);
        handle.setColor(0xFF4E342E);
        handle.setStrokeWidth(s * 0.12f);
        c.drawLine(lensX + lensR * 1.1f, lensY + lensR * 1.1f,
                lensX + lensR * 1.6f, lensY + lensR * 1.6f, handle);
        // Opaque black is set first because the paint's alpha multiplies a shader's output; at
        // alpha 255 the gradient's own translucent stops alone decide how much shows through. The
        // gradient center sits up-left of the lens with radius 1.3·lensR. The far lower-right
        // edge, about 1.42·lensR away, lies past the last stop, so CLAMP holds that color there.
        f.setColor(0xFF000000);
        f.setShader(new RadialGradient(lensX - lensR * 0.3f, lensY - lensR * 0.3f, lensR * 1.3f,
                new int[] {0xCCE1F5FE, 0x8881D4FA, 0x664FC3F7},
                new float[] {0f, 0.60f, 1f}, Shader.TileMode.CLAMP));
        c.drawCircle(lensX, lensY, lensR, f);
        f.setShader(null);
        // The gold rim is stroked after the face so it covers both the face's edge and the
        // handle's inner end.
        c.drawCircle(lensX, lensY, lensR, stroke(0xFFFFD54F, s * 0.06f));
        Paint sparkle = stroke(0xE6FFFFFF, s * 0.035f);
        // Canvas angles run clockwise from +x with y pointing down, so a start of 200° with a 60°
        // sweep puts the glint in the upper left, where the gradient's highlight sits.
        c.drawArc(new RectF(lensX - lensR * 0.62f, lensY - lensR * 0.62f,
                lensX + lensR * 0.62f, lensY + lensR * 0.62f), 200, 60, false, sparkle);
    }

    /**
     * The blue shape lies left of cx, from about cx-1.2s to cx+0.05s. The trees, house and sign
     * lie to the right, out to the sign's edge at cx+1.26s.
     */
    static void landRush(Canvas c, float cx, float cy, float s) {
        Paint f = fill();
        // Island
        Path island = new Path();
        // Five quadratic curves form a closed loop that starts and ends at (cx-1.07s, cy-0.10s).
        island.moveTo(cx - s * 1.07f, cy - s * 0.10f);
        island.quadTo(cx - s * 0.86f, cy - s * 0.42f, cx - s * 0.45f, cy - s * 0.30f);
        island.quadTo(cx - s * 0.16f, cy - s * 0.22f, cx - s * 0.04f, cy + s * 0.02f);
        island.quadTo(cx + s * 0.05f, cy + s * 0.30f, cx - s * 0.26f, cy + s * 0.42f);
        island.quadTo(cx - s * 0.66f, cy + s * 0.56f, cx - s * 0.94f, cy + s * 0.36f);
        island.quadTo(cx - s * 1.19f, cy + s * 0.18f, cx - s * 1.07f, cy - s * 0.10f);
        island.close();
        // The outline is stroked before the fill, so the fill covers the inner half of the 0.07s
        // stroke and only a 0.035s sand-colored band shows outside the edge.
        c.drawPath(island, stroke(0xFFC8B98A, s * 0.07f));
        // Both x coordinates are 0, which makes a vertical gradient whose color depends only on y,
        // running from cy-0.4s to cy+0.5s.
        f.setShader(new LinearGradient(0, cy - s * 0.4f, 0,
                cy + s * 0.5f, 0xFF3D8BDA, 0xFF1A5296, Shader.TileMode.CLAMP));
        c.drawPath(island, f);
        f.setShader(null);
        Paint ripple = stroke(0x66FFFFFF, s * 0.025f);
        c.drawLine(cx - s * 0.78f, cy - s * 0.02f, cx - s * 0.57f, cy - s * 0.02f, ripple);
        c.drawLine(cx - s * 0.49f, cy + s * 0.20f, cx - s * 0.31f, cy + s * 0.20f, ripple);
        // Pier
        Paint pier = stroke(0xFF8D6E4A, s * 0.06f);
        // Butt caps override the round caps set by stroke(), so the 0.29s pier ends exactly at its
        // endpoints.
        pier.setStrokeCap(Paint.Cap.BUTT);
        c.drawLine(cx - s * 0.02f, cy + s * 0.12f, cx - s * 0.31f, cy + s * 0.12f, pier);
        // Pine trees
        float[][] trees = {{0.1f, -0.05f, 0.6f}, {0.72f, -0.1f, 0.54f}, {1.12f, 0.04f, 0.44f},
                {-0.02f, 0.1f, 0.4f}};
        for (float[] t : trees) {
            Path tree = new Path();
            float tx = cx + t[0] * s;
            float ty = cy + t[1] * s;
            // base = ty + h/2 centers each tree vertically on ty. For the first row, h = 0.6s,
            // base = cy+0.25s, tip = cy-0.35s and tier = cy+0.07s. The outline steps out to
            // ±0.204s at the tier, back in to ±0.096s, then out to ±0.24s at the base, giving two
            // stacked triangles.
            float base = ty + t[2] * s * 0.5f;
            float h = t[2] * s;
            float tier = base - h * 0.3f;
            tree.moveTo(tx, base - h);
            tree.lineTo(tx + h * 0.34f, tier);
            tree.lineTo(tx + h * 0.16f, tier);
            tree.lineTo(tx + h * 0.4f, base);
            tree.lineTo(tx - h * 0.4f, base);
            tree.lineTo(tx - h * 0.16f, tier);
            tree.lineTo(tx - h * 0.34f, tier);
            tree.close();
            f.setColor(0xFF0F3A1A);
            c.drawPath(tree, f);
        }
        // House
        float houseX = cx + s * 0.4f;
        float houseY = cy + s * 0.38f;
        float houseHeight = s * 0.32f;
        RectF house = new RectF(houseX - s * 0.28f, houseY - houseHeight,
                houseX + s * 0.28f, houseY);
        f.setColor(0xFF2A1608);
        c.drawRect(house.left - s * 0.02f, house.top - s * 0.02f, house.right + s * 0.02f,
                house.bottom + s * 0.02f, f);
        f.setColor(0xFFA0642E);
        c.drawRect(house, f);
        f.setColor(0xFF6E3F18);
        // Three bands fall at quarters of the height (i = 1..3), each 0.024s thick and centered on
        // its line; for example, i = 2 lands at house.top + 0.16s.
        for (int i = 1; i < 4; i++) {
            float plank = i * houseHeight / 4f;
            c.drawRect(house.left, house.top + plank - s * 0.012f,
                    house.right, house.top + plank + s * 0.012f, f);
        }
        // Door and lit window
        f.setColor(0xFF3A2210);
        // The door is 0.14s wide and 0.20s tall, standing on houseY; the lit window sits to its
        // right, from 0.13s to 0.25s past houseX.
        c.drawRect(houseX - s * 0.07f, houseY - s * 0.20f,
                houseX + s * 0.07f, houseY, f);
        f.setColor(0xFFFFD84A);
        c.drawRect(houseX + s * 0.13f, houseY - s * 0.24f,
                houseX + s * 0.25f, houseY - s * 0.14f, f);
        // The roof overhangs the walls by 0.08s a side, and its base sits 0.02s below the wall top
        // to hide the seam. Stroking before filling leaves a 0.02s dark edge, as with the shore.
        Path roof = new Path();
        roof.moveTo(house.left - s * 0.08f, house.top + s * 0.02f);
        roof.lineTo(houseX, house.top - s * 0.26f);
        roof.lineTo(house.right + s * 0.08f, house.top + s * 0.02f);
        roof.close();
        c.drawPath(roof, stroke(0xFF14100A, s * 0.04f));
        f.setColor(0xFF2F5A2A);
        c.drawPath(roof, f);
        // For-sale sign on a pole
        float poleX = cx + s * 0.84f;
        float signTop = cy - s * 0.34f;
        c.drawLine(poleX, signTop, poleX, cy + s * 0.44f,
                stroke(0xFFE8E0D0, s * 0.04f));
        RectF sign = new RectF(poleX, signTop, poleX + s * 0.42f, signTop + s * 0.24f);
        // A translucent copy shifted 0.02s right and 0.03s down is drawn first as the sign's drop
        // shadow.
        f.setColor(0x55000000);
        c.drawRect(sign.left + s * 0.02f, sign.top + s * 0.03f, sign.right + s * 0.02f,
                sign.bottom + s * 0.03f, f);
        f.setColor(0xFFE8344E);
        c.drawRect(sign, f);
        Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
        label.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL));
        label.setColor(0xFFFFFFFF);
        label.setTextAlign(Paint.Align.CENTER);
        label.setTextSize(s * 0.155f);
        // ascent() is negative and descent() positive, so subtracting their mean lowers the
        // baseline by half the glyph box and centers the text vertically. For example, ascent -14
        // and descent 4 put the baseline 5 units below centerY.
        c.drawText("SOLD", sign.centerX(), sign.centerY()
                - (label.ascent() + label.descent()) / 2f, label);
    }

    /**
     * seaTop, 0.24s below cy, is the waterline. The ship is built above it around back = cx-0.42s,
     * and the splash is centered at cx+0.78s.
     */
    static void seaBattle(Canvas c, float cx, float cy, float s) {
        Paint f = fill();
        float seaTop = cy + s * 0.24f;
        // Water
        Paint wave = stroke(0x5590CAF9, s * 0.04f);
        // Two wave rows sit at seaTop+0.12s and seaTop+0.25s, each made of ten periods of 0.25s
        // from cx-1.25s to cx+1.25s. A quadratic curve reaches only halfway to its control point,
        // so the ±0.05s controls give crests and troughs of 0.025s.
        for (int j = 0; j < 2; j++) {
            Path wp = new Path();
            float y = seaTop + s * 0.12f + j * s * 0.13f;
            wp.moveTo(cx - s * 1.25f, y);
            for (int k = 0; k < 10; k++) {
                float x0 = (cx - s * 1.25f) + k * s * 0.25f;
                wp.quadTo(x0 + s * 0.0625f, y - s * 0.05f, x0 + s * 0.125f, y);
                wp.quadTo(x0 + s * 0.1875f, y + s * 0.05f, x0 + s * 0.25f, y);
            }
            c.drawPath(wp, wave);
        }
        // Hull and waterline stripe
        Path hull = new Path();
        float back = cx - s * 0.42f;
        hull.moveTo(back - s * 0.62f, seaTop - s * 0.16f);
        hull.lineTo(back + s * 0.66f, seaTop - s * 0.16f);
        hull.lineTo(back + s * 0.50f, seaTop + s * 0.06f);
        hull.lineTo(back - s * 0.50f, seaTop + s * 0.06f);
        hull.close();
        f.setShader(new LinearGradient(0, seaTop - s * 0.16f, 0, seaTop + s * 0.06f,
                0xFFCFD8DC, 0xFF607D8B, Shader.TileMode.CLAMP));
        c.drawPath(hull, f);
        f.setShader(null);
        f.setColor(0xFFC62828);
        // At the stripe's height the hull sides lie at about back-0.53s and back+0.54s, so the
        // ±0.52s stripe stays inside the hull outline.
        c.drawRect(back - s * 0.52f, seaTop, back + s * 0.52f, seaTop + s * 0.035f, f);
        // Cabin and bridge
        f.setColor(0xFFECEFF1);
        // Each block overlaps the one below it by 0.01s, so no gap shows between hull, cabin and
        // bridge.
        c.drawRoundRect(new RectF(back - s * 0.36f, seaTop - s * 0.32f,
                back + s * 0.30f, seaTop - s * 0.15f), s * 0.03f, s * 0.03f, f);
        c.drawRoundRect(new RectF(back - s * 0.20f, seaTop - s * 0.46f,
                back + s * 0.14f, seaTop - s * 0.31f), s * 0.03f, s * 0.03f, f);
        // Bridge windows and portholes
        f.setColor(0xFF263238);
        // Four windows 0.045s wide at a 0.075s pitch span back-0.15s to back+0.12s, inside the
        // bridge. The six portholes at a 0.105s pitch sit at seaTop-0.235s, the vertical middle of
        // the cabin.
        for (int i = 0; i < 4; i++) {
            c.drawRect(back - s * 0.15f + i * s * 0.075f, seaTop - s * 0.42f,
                    back - s * 0.105f + i * s * 0.075f, seaTop - s * 0.37f, f);
        }
        for (int i = 0; i < 6; i++) {
            c.drawCircle(back - s * 0.28f + i * s * 0.105f, seaTop - s * 0.235f,
                    s * 0.022f, f);
        }
        // Funnel and mast
        f.setColor(0xFFFFB300);
        // The funnel is painted yellow, and then its top 0.04s is repainted dark as a cap. It
        // stands right of the bridge, with its bottom on the cabin roof at seaTop-0.32s.
        c.drawRect(back + s * 0.17f, seaTop - s * 0.50f, back + s * 0.27f, seaTop - s * 0.32f, f);
        f.setColor(0xFF263238);
        c.drawRect(back + s * 0.17f, seaTop - s * 0.50f, back + s * 0.27f, seaTop - s * 0.46f, f);
        // The mast rises 0.20s from the bridge roof.
        c.drawLine(back - s * 0.05f, seaTop - s * 0.46f, back - s * 0.05f,
                seaTop - s * 0.66f, stroke(0xFFECEFF1, s * 0.025f));
        // Splash
        float bx = cx + s * 0.78f;
        // Six quadratic curves trace three spikes, the tallest reaching seaTop-0.66s at bx, with
        // the base 0.04s below the waterline; the gradient covers that same height.
        Path splash = new Path();
        splash.moveTo(bx - s * 0.26f, seaTop + s * 0.04f);
        splash.quadTo(bx - s * 0.24f, seaTop - s * 0.22f, bx - s * 0.30f, seaTop - s * 0.36f);
        splash.quadTo(bx - s * 0.16f, seaTop - s * 0.30f, bx - s * 0.12f, seaTop - s * 0.50f);
        splash.quadTo(bx - s * 0.04f, seaTop - s * 0.40f, bx, seaTop - s * 0.66f);
        splash.quadTo(bx + s * 0.06f, seaTop - s * 0.42f, bx + s * 0.14f, seaTop - s * 0.52f);
        splash.quadTo(bx + s * 0.16f, seaTop - s * 0.32f, bx + s * 0.30f, seaTop - s * 0.38f);
        splash.quadTo(bx + s * 0.24f, seaTop - s * 0.20f, bx + s * 0.26f, seaTop + s * 0.04f);
        splash.close();
        f.setShader(new LinearGradient(0, seaTop - s * 0.66f, 0, seaTop + s * 0.04f,
                0xFFFFFFFF, 0xFFB3E5FC, Shader.TileMode.CLAMP));
        c.drawPath(splash, f);
        f.setShader(null);
        f.setColor(0xFFFFFFFF);
        // Each row is {x offset, y offset, radius} in units of s from (bx, seaTop).
        float[][] bubbles = {{-0.4f, -0.50f, 0.04f}, {0.4f, -0.56f, 0.035f}, {-0.2f, -0.74f, 0.03f},
                {0.22f, -0.76f, 0.035f}, {0.02f, -0.86f, 0.028f}};
        for (float[] bubble : bubbles) {
            c.drawCircle(bx + bubble[0] * s, seaTop + bubble[1] * s, bubble[2] * s, f);
        }
        // The translucent foam oval is drawn last so it lies over both the splash foot and the
        // waterline.
        f.setColor(0x66FFFFFF);
        c.drawOval(new RectF(bx - s * 0.38f, seaTop - s * 0.02f, bx + s * 0.38f, seaTop + s * 0.10f), f);
    }

    /**
     * Draws one cup that is w wide at the top and narrows to 0.72·w at the base. It alters the
     * caller's paint, leaving the shader cleared and the color set to the opening's dark brown, so
     * callers must set a color before their next shape. rim is the top ellipse's half-height; for
     * w = 0.42s, rim ≈ 0.067s and base ≈ 0.151s.
     */
    private static void cup(Canvas c, float cx, float top, float w, float h, Paint f) {
        float rim = w * 0.16f;
        float base = w / 2 * 0.72f;
        Path t = new Path();
        t.moveTo(cx - w / 2, top);
        t.lineTo(cx - base, top + h);
        // Starting at 180° (the left point) with a -180° sweep passes through 90°, which is the
        // bottom with y pointing down. This gives a base that bulges 0.72·rim below top+h, and
        // false keeps the arc joined to the side line.
        t.arcTo(new RectF(cx - base, top + h - rim * 0.72f,
                cx + base, top + h + rim * 0.72f), 180, -180, false);
        t.lineTo(cx + w / 2, top);
        t.close();
        f.setColor(0xFF000000);
        // The horizontal gradient is tied to this cup's own left and right edges, so each cup is
        // shaded separately; the opaque black set before it keeps the paint alpha at 255.
        f.setShader(new LinearGradient(cx - w / 2, 0, cx + w / 2, 0,
                new int[] {0xFF8A0D1A, 0xFFFF3B4A, 0xFFD0142A, 0xFF6A0A14},
                new float[] {0f, 0.35f, 0.60f, 1f}, Shader.TileMode.CLAMP));
        c.drawPath(t, f);
        f.setShader(null);
        // The white ellipse covers the body's flat top. The narrower dark oval, shifted down
        // (top-0.66·rim to top+0.9·rim), then leaves a white band 0.34·rim thick at the far edge
        // and only 0.1·rim at the near edge.
        f.setColor(0xFFF4F4F4);
        c.drawOval(new RectF(cx - w / 2, top - rim,
                cx + w / 2, top + rim), f);
        f.setColor(0xFF3A2410);
        c.drawOval(new RectF(cx - w / 2 * 0.84f, top - rim * 0.66f,
                cx + w / 2 * 0.84f, top + rim * 0.9f), f);
    }

    static void cupToss(Canvas c, float cx, float cy, float s) {
        Paint f = fill();
        // The cups are 0.42s wide and 0.50s tall and the ball radius is 0.10s; the shadow under
        // the stack spans cx+0.02s to cx+0.98s.
        float cw = s * 0.42f, ch = s * 0.50f, r = s * 0.10f;
        f.setColor(0x40000000);
        c.drawOval(new RectF(cx + s * 0.02f, cy + s * 0.33f,
                cx + s * 0.98f, cy + s * 0.45f), f);
        // The top cup is drawn first, so the two lower cups cover its base, which reaches
        // cy+0.22s, below their rims at cy-0.10s. The lower cups' centers are 0.46s apart, leaving
        // a 0.04s gap between rims, and the top cup is centered between them.
        cup(c, cx + s * 0.50f, cy - s * 0.28f, cw, ch, f);
        cup(c, cx + s * 0.27f, cy - r, cw, ch, f);
        cup(c, cx + s * 0.73f, cy - r, cw, ch, f);
        Paint trail = stroke(0xB3FFFFFF, s * 0.035f);
        // Dashes are 0.06s and gaps 0.07s, but the round caps add half the 0.035s width to each
        // dash end, so about 0.095s of each dash and 0.035s of each gap actually show.
        trail.setPathEffect(new DashPathEffect(new float[] {s * 0.06f, s * 0.07f}, 0));
        Path arc = new Path();
        arc.moveTo(cx - s * 1.15f, cy + s * 0.35f);
        // The curve ends at (cx-0.32s, cy-0.32s), about 0.13s from the ball's center and just
        // outside its 0.10s radius.
        arc.quadTo(cx - s * 0.75f, cy - s * 0.75f, cx - s * 0.32f, cy - s * 0.32f);
        c.drawPath(arc, trail);
        // A shadow offset 0.02s right and 0.03s down goes under the ball, and the gradient center
        // sits up-left so the ball is lit from that side.
        float bx = cx - s * 0.24f, by = cy - s * 0.22f;
        f.setColor(0x40000000);
        c.drawCircle(bx + s * 0.02f, by + s * 0.03f, r, f);
        f.setColor(0xFF000000);
        f.setShader(new RadialGradient(bx - r * 0.35f, by - r * 0.35f, r * 1.35f,
                new int[] {0xFFFFFFFF, 0xFFF1EFE6, 0xFFB8B4A6},
                new float[] {0f, 0.60f, 1f}, Shader.TileMode.CLAMP));
        c.drawCircle(bx, by, r, f);
        f.setShader(null);
    }

    static void hotPotato(Canvas c, float cx, float cy, float s) {
        Paint f = fill();
        // j is 1.1·s and sizes the potato. px, py is the top-left of its layout box, so pcx works
        // out to cx and pcy to cy+0.15s, the potato's center.
        float j = s * 1.10f;
        float px = cx - j * 0.48f, py = cy - j * 0.56f + s * 0.15f;
        float pcx = px + j * 0.48f, pcy = py + j * 0.56f;
        // The shadow is drawn before rotating so it stays level under the tilted potato.
        f.setColor(0x40000000);
        c.drawOval(new RectF(pcx - j * 0.34f, pcy + j * 0.16f,
                pcx + j * 0.34f, pcy + j * 0.30f), f);
        c.save();
        // Rotates -18° (counterclockwise on screen) about the potato's center; every shape drawn
        // up to restore() is in this tilted frame.
        c.rotate(-18, pcx, pcy);
        RectF spud = new RectF(pcx - j * 0.33f, pcy - j * 0.23f,
                pcx + j * 0.33f, pcy + j * 0.23f);
        f.setColor(0xFF000000);
        f.setShader(new RadialGradient(pcx - j * 0.1f, pcy - j * 0.1f, j * 0.4f,
                new int[] {0xFFE8B070, 0xFFB87830, 0xFF6A3E14},
                new float[] {0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        // The oval and circle are added in the same direction, so under the path's default
        // non-zero winding their overlap fills as one shape with a bump at the upper right.
        Path potato = new Path();
        potato.addOval(spud, Path.Direction.CW);
        potato.addCircle(pcx + j * 0.2f, pcy - j * 0.06f, j * 0.17f, Path.Direction.CW);
        c.drawPath(potato, f);
        f.setShader(null);
        f.setColor(0xFF5A3410);
        // Each row is an {x, y} offset in units of j from the center, and each eye is a 0.05j by
        // 0.03j oval.
        float[][] eyes = {{-0.18f, -0.06f}, {0.02f, 0.10f}, {0.16f, -0.08f},
                {-0.05f, -0.12f}, {0.24f, 0.06f}};
        for (float[] e : eyes) {
            c.drawOval(new RectF(pcx + e[0] * j - j * 0.025f,
                    pcy + e[1] * j - j * 0.015f,
                    pcx + e[0] * j + j * 0.025f, pcy + e[1] * j + j * 0.015f), f);
        }
        f.setColor(0x55FFFFFF);
        c.drawOval(new RectF(pcx - j * 0.22f, pcy - j * 0.17f,
                pcx - j * 0.02f, pcy - j * 0.09f), f);
        // The fuse is drawn after restore, in the untilted frame, running from (px+0.66j,
        // py+0.36j) to its tip at (px+0.80j, py+0.12j).
        c.restore();
        // Fuse and its burning tip
        Path stem = new Path();
        stem.moveTo(px + j * 0.66f, py + j * 0.36f);
        stem.quadTo(px + j * 0.70f, py + j * 0.16f, px + j * 0.80f, py + j * 0.12f);
        // Math.max keeps the fuse at least 2 pixels wide at small scales.
        c.drawPath(stem, stroke(0xFF3A2A1A, Math.max(2f, j * 0.035f)));
        float bx = px + j * 0.80f, by = py + j * 0.12f, fr = j * 0.15f;
        f.setColor(0xFF000000);
        // The last stop is fully transparent and the circle's radius equals the gradient's, so the
        // glow fades out at its edge instead of ending in a hard disc.
        f.setShader(new RadialGradient(bx, by, fr,
                new int[] {0xFFFFFFFF, 0xFFFFD84A, 0xFFFF5A00, 0x00FF5A00},
                new float[] {0f, 0.30f, 0.65f, 1f}, Shader.TileMode.CLAMP));
        c.drawCircle(bx, by, fr, f);
        f.setShader(null);
        Paint sp = stroke(0xFFFFF1A0, s * 0.025f);
        // Eight rays at 45° steps, turned by 0.3 radians, each start at 0.75·fr. Even-numbered
        // rays reach 1.2·fr and odd ones 1.02·fr, so long and short rays alternate.
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4 + 0.3;
            float r1 = fr * 0.75f, r2 = fr * (i % 2 == 0 ? 1.2f : 1.02f);
            c.drawLine(bx + (float) Math.cos(a) * r1, by + (float) Math.sin(a) * r1,
                    bx + (float) Math.cos(a) * r2, by + (float) Math.sin(a) * r2, sp);
        }
    }

    static void badAnswers(Canvas c, float cx, float cy, float s) {
        Paint f = fill();
        // Both cards are 0.62s by 0.86s, and lineWidth = 0.46s leaves a 0.08s margin on each side
        // of the text bars.
        float w = s * 0.62f, h = s * 0.86f;
        float lineWidth = w - s * 0.16f;
        // Dark card
        c.save();
        float darkX = cx - s * 0.32f;
        // The dark card turns -11° about its own center at cx-0.32s. Its shadow, offset 0.02s
        // right and 0.04s down, is drawn inside the same rotation so it tilts with the card.
        c.rotate(-11, darkX, cy);
        RectF dark = new RectF(darkX - w / 2, cy - h / 2, darkX + w / 2, cy + h / 2);
        f.setColor(0x55000000);
        c.drawRoundRect(new RectF(dark.left + s * 0.02f, dark.top + s * 0.04f,
                dark.right + s * 0.02f, dark.bottom + s * 0.04f), s * 0.06f, s * 0.06f, f);
        f.setColor(0xFF141414);
        c.drawRoundRect(dark, s * 0.06f, s * 0.06f, f);
        f.setColor(0xFFFFFFFF);
        float darkText = dark.left + s * 0.08f;
        c.drawRoundRect(new RectF(darkText, dark.top + s * 0.12f,
                darkText + lineWidth, dark.top + s * 0.17f), s * 0.02f, s * 0.02f, f);
        c.drawRoundRect(new RectF(darkText, dark.top + s * 0.24f,
                darkText + lineWidth * 0.55f, dark.top + s * 0.29f), s * 0.02f, s * 0.02f, f);
        // A thin 0.02s rule continues the second line from 0.62 to 1.0 of lineWidth, level with
        // the bottom of the short bar beside it.
        c.drawRect(darkText + lineWidth * 0.62f, dark.top + s * 0.285f,
                darkText + lineWidth, dark.top + s * 0.305f, f);
        c.drawRoundRect(new RectF(darkText, dark.top + s * 0.36f,
                darkText + lineWidth * 0.80f, dark.top + s * 0.41f), s * 0.02f, s * 0.02f, f);
        c.restore();
        // Light card
        c.save();
        float lightX = cx + s * 0.22f;
        // The light card turns +9° about its center at cx+0.22s and sits 0.04s lower; it is drawn
        // second, so it overlaps the dark card.
        c.rotate(9, lightX, cy);
        RectF light = new RectF(lightX - w / 2, cy - h / 2 + s * 0.04f,
                lightX + w / 2, cy + h / 2 + s * 0.04f);
        f.setColor(0x55000000);
        c.drawRoundRect(new RectF(light.left + s * 0.02f, light.top + s * 0.04f,
                light.right + s * 0.02f, light.bottom + s * 0.04f), s * 0.06f, s * 0.06f, f);
        f.setColor(0xFFFFFFFF);
        c.drawRoundRect(light, s * 0.06f, s * 0.06f, f);
        f.setColor(0xFF1A1A1A);
        float lightText = light.left + s * 0.08f;
        c.drawRoundRect(new RectF(lightText, light.top + s * 0.12f,
                lightText + lineWidth * 0.85f, light.top + s * 0.17f), s * 0.02f, s * 0.02f, f);
        c.drawRoundRect(new RectF(lightText, light.top + s * 0.24f,
                lightText + lineWidth * 0.6f, light.top + s * 0.29f), s * 0.02f, s * 0.02f, f);
        c.restore();
        // Pencil
        float penX = cx + w, penY = cy - s * 0.02f;
        c.save(); c.rotate(-50, penX, penY);
        float pw = s * 0.95f, ph = s * 0.11f;
        float pr = ph / 2;
        // nx is the tip end and tail the other end. The pencil is 0.95s long and 0.11s thick, and
        // pr, half the thickness, fully rounds the ends.
        float nx = penX - pw / 2, tail = penX + pw / 2;
        float pTop = penY - pr, pBottom = penY + pr;
        f.setColor(0x55000000);
        c.drawRoundRect(new RectF(nx + s * 0.03f, pTop + s * 0.04f,
                tail + s * 0.03f, pBottom + s * 0.04f), pr, pr, f);
        f.setColor(0xFF000000);
        f.setShader(new LinearGradient(0, pTop, 0, pBottom,
                new int[] {0xFF5C6BC0, 0xFF283593, 0xFF1A237E}, new float[] {0f, 0.5f, 1f},
                Shader.TileMode.CLAMP));
        // The body starts 0.12s from the tip and the nib's base sits at nx+0.13s, so the two
        // overlap by 0.01s and no gap shows between them.
        c.drawRoundRect(new RectF(nx + s * 0.12f, pTop, tail, pBottom), pr, pr, f);
        f.setShader(null);
        Path nib = new Path();
        nib.moveTo(nx + s * 0.13f, pTop); nib.lineTo(nx, penY);
        nib.lineTo(nx + s * 0.13f, pBottom); nib.close();
        f.setColor(0xFFE0C9A0); c.drawPath(nib, f);
        f.setColor(0xFF212121); c.drawCircle(nx + s * 0.015f, penY, s * 0.018f, f);
        // A light strip runs from 0.12 to 0.42 of the length past the center, rising 0.03s above
        // the body's top edge.
        f.setColor(0xFFCFD8DC);
        c.drawRoundRect(new RectF(penX + pw * 0.12f, pTop - s * 0.03f,
                penX + pw * 0.42f, pTop + s * 0.015f), s * 0.015f, s * 0.015f, f);
        c.restore();
    }

    /**
     * Draws a ring of radius 0.36s crossed by a diagonal, in the given color. d = r·cos 45°, so
     * the line's ends land on the ring at lower-left and upper-right. For s = 100, r = 36 and d ≈
     * 25.5, giving a line from (cx-25.5, cy+25.5) to (cx+25.5, cy-25.5), with its ends inside the
     * 13-unit-thick ring stroke.
     */
    static void skip(Canvas c, float cx, float cy, float s, int color) {
        Paint p = stroke(color, s * 0.13f);
        float r = s * 0.36f;
        float d = r * 0.7071f;
        c.drawCircle(cx, cy, r, p);
        c.drawLine(cx - d, cy + d, cx + d, cy - d, p);
    }
}
