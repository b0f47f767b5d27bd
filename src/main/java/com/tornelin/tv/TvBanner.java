/*
 * Draws a channel-change banner straight onto a Canvas from a Model of channel and programme data
 * that callers supply through set, setLogo and setClock. onDraw scales every coordinate to the
 * view height and rebuilds its paints when the height or TvLook.version changes. It then draws
 * either the boxed card (bannerStyle 0) or the inline layout, which is a full-width strip or, for
 * style 2, a glass card that can carry brand decorations. The helpers share mutable state: the
 * RectF r, the Path path, and paints whose colour or size are changed briefly and then put back.
 */
package com.tornelin.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Channel-change banner, custom-drawn so the look can be themed: boxed card,
 *  or the inline strip / glass card, with optional brand decorations for cable channels. */
final class TvBanner extends View {
    /**
     * Plain holder that callers fill in directly. The strings default to empty so the drawing code
     * can measure them and call isEmpty without null checks.
     */
    static final class Model {
        String num = "", name = "", call = "", groups = "", badge = "LIVE", now = "", sub = "", next = "";
        boolean badgeRed = true, nowIsUi;
        android.graphics.Bitmap logo;
        String brand;                 // "nick"/"disney"/… for theme decorations; null = plain
        /**
         * Both are in seconds: they are multiplied by 1000 for TvLook.clock and compared with
         * currentTimeMillis()/1000. The progress bar needs stop > start, and minutesLeft is
         * skipped when stop <= 0.
         */
        long start, stop;             // current-programme window (for the progress bar)
        List<String> tags = new ArrayList<>();
    }

    /**
     * The panel shader is replaced on every draw because its gradient depends on the card bounds.
     * The colours of the zero-filled paints come from style().
     */
    private final android.graphics.Paint panel = TvLook.fill(0xff000000), edge = TvLook.fill(0),
            numBox = TvLook.fill(0), tile = TvLook.fill(0), live = TvLook.fill(0),
            grey = TvLook.fill(0xff6b7280), barBack = TvLook.fill(0x55ffffff),
            barFill = TvLook.fill(0xffffffff);
    /**
     * These stay null until the first onDraw calls style(), so no drawing helper may run before
     * that.
     */
    private android.graphics.Paint digits, name, callP, soft, bold, small, smallBold,
            clockP, dateP, tagP, tagLine, title, tileText;

    private Model m = new Model();
    private String clock = "", date = "";
    /**
     * styled and lastH record the theme version and height the paints were built for. liveText is
     * the badge label colour and only changes for a single branded badge draw.
     */
    private int styled = -1, lastH, liveText = 0xffffffff;
    private final android.graphics.RectF r = new android.graphics.RectF();
    private final android.graphics.Rect src = new android.graphics.Rect();

    TvBanner(Context c) { super(c); edge.setStyle(android.graphics.Paint.Style.STROKE); }

    /**
     * Keeps the caller's Model object itself, so later changes to it appear on the next redraw.
     */
    void set(Model mo, String clk, String dt) { m = mo; clock = clk; date = dt; invalidate(); }
    /**
     * Uses equals, so both arguments must be non-null. It invalidates only when the text actually
     * changes, so repeated ticks with the same value cause no redraw.
     */
    void setClock(String c, String d) { if (!c.equals(clock) || !d.equals(date)) { clock = c; date = d; invalidate(); } }
    /**
     * Writes into the current model, so the logo is lost when the next set() passes a model that
     * has none.
     */
    void setLogo(android.graphics.Bitmap b) { m.logo = b; invalidate(); }

    /**
     * Every size is a multiple of s, one percent of the view height. For example, a 200 px view
     * gives s = 2, so digits are 26 px and name is 10.8 px. New Paint objects are created on each
     * call.
     */
    private void style(float s) {
        TvLook.Look L = TvLook.L;
        edge.setColor(L.bannerEdge);
        numBox.setColor(L.numBox);
        tile.setColor(L.tile);
        live.setColor(L.live);
        digits = TvLook.text(L.digits, L.numDigits, 13f * s);
        name = TvLook.text(L.bodyBold, L.text, 5.4f * s);
        callP = TvLook.text(L.bodyBold, L.text, 3.2f * s);
        soft = TvLook.text(L.body, L.textSoft, 3.2f * s);
        title = TvLook.text(L.bodyBold, L.text, 4.6f * s);
        bold = TvLook.text(L.bodyBold, L.text, 3.1f * s);
        small = TvLook.text(L.body, 0xffdfe6ff, 2.6f * s);
        smallBold = TvLook.text(L.bodyBold, L.text, 2.6f * s);
        clockP = TvLook.text(L.clock, L.text, 7.2f * s);
        dateP = TvLook.text(L.body, L.textDim, 2.6f * s);
        dateP.setLetterSpacing(L.sentence ? 0f : 0.08f);
        tagP = TvLook.text(L.bodyBold, L.textSoft, 2.3f * s);
        tagLine = TvLook.fill(L.textSoft);
        tagLine.setStyle(android.graphics.Paint.Style.STROKE);
        tagLine.setStrokeWidth(0.18f * s);
        tileText = TvLook.text(L.bodyBold, L.tileText, 4.0f * s);
        edge.setStrokeWidth((L.bannerStyle == 2 ? 0.35f : 0.25f) * s);
    }

    @Override protected void onDraw(Canvas cv) {
        int w = getWidth(), h = getHeight();
        // Coordinates below are in percent of height; the width only places the right-hand edges.
        float s = h / 100f;
        // Rebuilding only on a height or theme change avoids making new paints on every frame.
        if (h != lastH || styled != TvLook.version) { style(s); lastH = h; styled = TvLook.version; }
        // Any non-zero style goes to drawInline, which treats 2 as glass and every other value as
        // the strip.
        if (TvLook.L.bannerStyle == 0) drawBoxed(cv, w, h, s); else drawInline(cv, w, h, s);
    }

    private void drawBoxed(Canvas cv, int w, int h, float s) {
        TvLook.Look L = TvLook.L;
        // The card is 20s tall and sits 4.6s above the bottom. With h = 200 (s = 2), bottom is
        // 190.8 and top is 170.8.
        float left = 4f * s, right = w - 4f * s, bottom = h - 4.6f * s, top = bottom - 20f * s;
        panel.setShader(new LinearGradient(0, top, 0, bottom, L.bannerTop, L.bannerBottom, Shader.TileMode.CLAMP));
        r.set(left, top, right, bottom);
        cv.drawRoundRect(r, L.radius * s, L.radius * s, panel);
        cv.drawRoundRect(r, L.radius * s, L.radius * s, edge);

        r.set(left + 3.3f * s, top + 4f * s, left + 20.7f * s, top + 16f * s);
        cv.drawRoundRect(r, 0.5f * s, 0.5f * s, numBox);
        float ts = digits.getTextSize();
        float tw = digits.measureText(m.num);
        if (tw > r.width() - 2f * s) digits.setTextSize(ts * (r.width() - 2f * s) / tw);
        // A baseline at the box centre plus a third of the text size roughly centres the digits
        // vertically.
        cv.drawText(m.num, r.centerX() - digits.measureText(m.num) / 2f,
                r.centerY() + digits.getTextSize() * 0.33f, digits);
        digits.setTextSize(ts);

        r.set(left + 23.5f * s, top + 3.4f * s, left + 44.4f * s, top + 16.7f * s);
        drawTile(cv, r, s);

        // right column: clock, date, tags
        float rightX = right - 3.3f * s;
        // The clock, date and tags are right-aligned by subtracting each width from rightX.
        float cw = clockP.measureText(clock);
        TvLook.shadowText(cv, clock, rightX - cw, top + 8.2f * s, clockP, 0.35f * s);
        String d = TvLook.ui(date);
        cv.drawText(d, rightX - dateP.measureText(d), top + 12.3f * s, dateP);
        drawTags(cv, rightX, top + 16.6f * s, s);

        // colW is the wider of clock and date plus a 6s gap. mid is the width left for the middle
        // text column between tx and that column.
        float colW = Math.max(cw, dateP.measureText(d)) + 6f * s;
        float tx = left + 47f * s, mid = right - colW - tx;

        TvLook.shadowText(cv, TvLook.fit(name, m.name, mid), tx, top + 6f * s, name, 0.3f * s);
        cv.drawText(m.call, tx, top + 10.6f * s, callP);
        // The groups follow the call sign after a 1.2s gap, so their available width shrinks by
        // the call sign's width.
        float gx = tx + callP.measureText(m.call) + 1.2f * s;
        cv.drawText(TvLook.fit(soft, TvLook.ui(m.groups), mid - (gx - tx)), gx, top + 10.6f * s, soft);

        // drawBadge returns the x just past the pill plus a gap, so the now text starts there.
        float nowX = drawBadge(cv, tx, top + 15.1f * s, bold, s);
        // A UI message is shown by itself. A programme title gets its subtitle and the remaining
        // minutes appended.
        String nowText = m.nowIsUi ? TvLook.ui(m.now) : m.now + (m.sub.isEmpty() ? "" : " · " + m.sub) + minutesLeft();
        cv.drawText(TvLook.fit(bold, nowText, mid - (nowX - tx)), nowX, top + 15.1f * s, bold);

        drawNext(cv, tx, top + 18.9f * s, mid, s);
    }

    private void drawInline(Canvas cv, int w, int h, float s) {
        TvLook.Look L = TvLook.L;
        boolean glass = L.bannerStyle == 2;
        // Decorations appear only in the glass style and only for brands known to brandColors; any
        // other brand gets null and the plain theme.
        int[] dec = glass && m.brand != null ? brandColors(m.brand) : null;
        float left, right, top, bottom;
        if (glass) {
            left = 2.8f * s; right = w - 2.8f * s; bottom = h - 3.3f * s; top = bottom - 19f * s;
            panel.setShader(new LinearGradient(0, top, 0, bottom,
                    dec != null ? dec[0] : L.bannerTop, dec != null ? dec[1] : L.bannerBottom,
                    Shader.TileMode.CLAMP));
            r.set(left, top, right, bottom);
            cv.drawRoundRect(r, L.radius * s, L.radius * s, panel);
            if (dec != null) {
                // themed decorations inside the card, clipped to its rounded shape
                android.graphics.RectF card = new android.graphics.RectF(r);
                // The clip keeps decorations inside the rounded card. restore() drops the clip so
                // the text drawn later is not cut off.
                cv.save();
                path.reset();
                path.addRoundRect(card, L.radius * s, L.radius * s, android.graphics.Path.Direction.CW);
                cv.clipPath(path);
                drawDeco(cv, m.brand, card, s);
                cv.restore();
                // The edge colour is set on every glass draw because a brand overrides it; the
                // else branch restores the theme colour.
                edge.setColor(dec[2]);
            } else edge.setColor(L.bannerEdge);
            cv.drawRoundRect(r, L.radius * s, L.radius * s, edge);
        } else {
            // The strip gradient covers the bottom 38% of the view. The content is then anchored
            // 23s above the bottom; with h = 200, the gradient starts at 124 and the content top
            // is at 154.
            left = 0; right = w; top = h * 0.62f; bottom = h;
            panel.setShader(new LinearGradient(0, top, 0, bottom, L.bannerTop, L.bannerBottom,
                    Shader.TileMode.CLAMP));
            cv.drawRect(left, top, right, bottom, panel);
            top = bottom - 23f * s; // content anchor for the strip design
        }
        float cl = left + (glass ? 3f * s : 5f * s), ct = top + (glass ? 3f * s : 5.5f * s);
        r.set(cl, ct, cl + 15f * s, ct + 10f * s);
        drawTile(cv, r, s);

        float rx = right - (glass ? 3.5f : 5f) * s;
        // The clock is drawn smaller here and reset to the 7.2s that style() sets, so drawBoxed
        // still gets its larger clock.
        clockP.setTextSize(4.2f * s);
        cv.drawText(clock, rx - clockP.measureText(clock), top + (glass ? 6.5f : 7f) * s, clockP);
        clockP.setTextSize(7.2f * s);
        String d = TvLook.ui(date);
        cv.drawText(d, rx - dateP.measureText(d), top + (glass ? 6.5f : 7f) * s + 3.6f * s, dateP);
        float ty = top + (glass ? 6.5f : 7f) * s + 8.6f * s;
        drawTags(cv, rx, ty, s);

        float nx = r.right + 3f * s;
        // 26s is kept free before the right column for the clock and tags.
        float maxW = rx - nx - 26f * s;
        float y1 = top + (glass ? 5.2f : 6.4f) * s;
        // The number takes the brand tint dec[5]; the colour goes back to L.text before the name
        // is drawn.
        smallBold.setColor(dec != null ? dec[5] : L.numDigits);
        cv.drawText(m.num, nx, y1, smallBold);
        float nameX = nx + smallBold.measureText(m.num + "  ");
        smallBold.setColor(L.text);
        // The name gets at most 60% of the width; the groups take what remains.
        String nm = TvLook.fit(smallBold, m.name, maxW * 0.6f);
        cv.drawText(nm, nameX, y1, smallBold);
        float groupX = nameX + smallBold.measureText(nm) + 1.2f * s;
        small.setColor(L.textSoft);
        cv.drawText(TvLook.fit(small, "· " + TvLook.ui(m.groups), maxW - (groupX - nx)),
                groupX, y1, small);

        float y2 = y1 + (glass ? 5.4f : 6f) * s;
        if (dec != null) { live.setColor(dec[3]); liveText = dec[4]; }
        float npx = drawBadge(cv, nx, y2 - 0.4f * s, smallBold, s);
        live.setColor(L.live);
        liveText = 0xffffffff;
        String nowText = m.nowIsUi ? TvLook.ui(m.now) : m.now;
        String tfit = TvLook.fit(title, nowText, maxW - (npx - nx));
        cv.drawText(tfit, npx, y2, title);
        if (!m.nowIsUi && !m.sub.isEmpty()) {
            float sx = npx + title.measureText(tfit) + 1.5f * s;
            // The subtitle is drawn only when the title leaves room before nx + maxW.
            if (sx < nx + maxW)
                cv.drawText(TvLook.fit(small, m.sub, nx + maxW - sx), sx, y2, small);
        }

        // progress bar under NOW
        float py = y2 + (glass ? 3.8f : 4.3f) * s;
        if (!m.nowIsUi && m.stop > m.start) {
            double now = System.currentTimeMillis() / 1000.0;
            // The fraction is clamped to 0..1. For example, start 1000, stop 4600 and now 2800
            // give 0.5, so half the bar is filled.
            float frac = (float) Math.max(0, Math.min(1, (now - m.start) / (m.stop - m.start)));
            // The bar is at most 46s wide and never wider than the text column.
            float bw = Math.min(maxW, 46f * s);
            cv.drawRect(nx, py - 0.9f * s, nx + bw, py - 0.6f * s, barBack);
            cv.drawRect(nx, py - 0.9f * s, nx + bw * frac, py - 0.6f * s, barFill);
            String span = TvLook.clock(m.start * 1000L, false) + " – "
                    + TvLook.clock(m.stop * 1000L, false);
            small.setColor(L.textSoft);
            cv.drawText(span, nx + bw + 1.5f * s, py, small);
        }
        drawNext(cv, nx, py + (glass ? 3.2f : 3.6f) * s, maxW, s);
    }

    /**
     * Shared by drawDeco and sparkle; each brand case sets the style and colour before drawing.
     */
    private final android.graphics.Paint deco = TvLook.fill(0);
    /**
     * Reused for the clip, the ribbons, the arcs and each sparkle; every user resets it first.
     */
    private final android.graphics.Path path = new android.graphics.Path();

    /**
     * Returns six colours, indexed as listed, or null for any other brand. The same six names have
     * cases in drawDeco.
     */
    private static int[] brandColors(String b) {
        // {gradient top, gradient bottom, edge, badge bg, badge text, number tint}
        switch (b) {
            case "nick":     return new int[]{0xffff8a1f, 0xffff6a00, 0xffffffff, 0xff7b5cff, 0xffffffff, 0xffffffff};
            case "nicktoons":return new int[]{0xff1e1e22, 0xff232328, 0xffb6f01e, 0xffff6a00, 0xffffffff, 0xffb6f01e};
            case "nickjr":   return new int[]{0xff3aa8f5, 0xff2a8ae0, 0xffff7a1a, 0xffffffff, 0xffff6a00, 0xffffffff};
            case "disneyjr": return new int[]{0xff2c7bea, 0xff4b6cf5, 0xffffd60a, 0xffffd60a, 0xff1a3a9a, 0xffffd60a};
            case "disney":   return new int[]{0xff1e3fc2, 0xff2b57e0, 0xffffffff, 0xffffffff, 0xff1e3fc2, 0xffffffff};
            case "disneyxd": return new int[]{0xff141418, 0xff1c1c22, 0xff7ed321, 0xff7ed321, 0xff0b0b0b, 0xff7ed321};
        }
        return null;
    }

    /** Brand decorations drawn inside the glass card. */
    private void drawDeco(Canvas cv, String b, android.graphics.RectF c, float s) {
        // Positions are relative to the card, with horizontal ones mostly as fractions of its
        // width W. A brand with no case draws nothing.
        float W = c.width(), left = c.left, top = c.top, bottom = c.bottom;
        switch (b) {
            case "nicktoons": {
                // slime-green drool strip along the top edge
                deco.setStyle(android.graphics.Paint.Style.FILL);
                deco.setColor(0xff7ed321);
                cv.drawRect(left, top, c.right, top + 1.6f * s, deco);
                // The fixed seed gives the same drip layout on every frame, so the decoration does
                // not shift between redraws.
                java.util.Random rnd = new java.util.Random(45);
                // Drips are spaced randomly between 6s and 12s apart, and each hangs 1.2s–3.8s
                // below the strip.
                for (float x = left + 2f * s; x < c.right; x += (rnd.nextFloat() * 6f + 6f) * s) {
                    float len = (1.2f + rnd.nextFloat() * 2.6f) * s;
                    float wd = (1.4f + rnd.nextFloat() * 1.6f) * s;
                    cv.drawRect(x - wd, top, x + wd, top + 1.6f * s + len, deco);
                    cv.drawCircle(x, top + 1.6f * s + len, wd, deco);
                }
                break;
            }
            case "disneyxd": {
                // three slanted ribbons
                deco.setStyle(android.graphics.Paint.Style.FILL);
                for (int i = 0; i < 3; i++) {
                    deco.setColor(i == 1 ? 0xaa5fa019 : 0xff7ed321);
                    // The ribbons start at 60%, 64.5% and 69% of the width, are 1.2s wide, and
                    // lean 4s to the right from bottom to top; the middle one is translucent.
                    float sx = left + W * (0.60f + i * 0.045f);
                    path.reset();
                    path.moveTo(sx, bottom);
                    path.lineTo(sx + 1.2f * s, bottom);
                    path.lineTo(sx + 1.2f * s + 4f * s, top);
                    path.lineTo(sx + 4f * s, top);
                    path.close();
                    cv.drawPath(path, deco);
                }
                break;
            }
            case "disney":
            case "disneyjr": {
                // soft white arc sweep with sparkles
                deco.setStyle(android.graphics.Paint.Style.STROKE);
                deco.setStrokeWidth(0.35f * s);
                deco.setColor(0x88ffffff);
                path.reset();
                path.moveTo(left, bottom - 3f * s);
                // The control point lies above the card, so the curve bows upward; the part
                // outside the card is removed by the caller's clip.
                path.quadTo(left + W * 0.45f, top - 4f * s, left + W, top + 7f * s);
                cv.drawPath(path, deco);
                deco.setColor(0x44ffffff);
                path.reset();
                path.moveTo(left, bottom - 1.5f * s);
                path.quadTo(left + W * 0.5f, top - 2f * s, left + W, top + 9f * s);
                cv.drawPath(path, deco);
                deco.setStyle(android.graphics.Paint.Style.FILL);
                deco.setColor(0xffffffff);
                // Sparkle positions are fractions of the card size plus a 1.5s downward offset,
                // with sizes between 0.3s and 1.3s.
                sparkle(cv, left + W * 0.62f, top + (bottom - top) * 0.12f + 1.5f * s, 0.9f * s);
                sparkle(cv, left + W * 0.76f, top + (bottom - top) * 0.17f + 1.5f * s, 1.3f * s);
                sparkle(cv, left + W * 0.58f, top + (bottom - top) * 0.18f + 1.5f * s, 0.35f * s);
                sparkle(cv, left + W * 0.83f, top + (bottom - top) * 0.33f + 1.5f * s, 0.35f * s);
                sparkle(cv, left + W * 0.68f, top + (bottom - top) * 0.24f + 1.5f * s, 0.30f * s);
                break;
            }
            case "nickjr": {
                // chunky circles in the corners
                deco.setStyle(android.graphics.Paint.Style.FILL);
                deco.setColor(0xffff7a1a);
                // These circles extend past the corners, and the clip trims them to the card's
                // rounded shape.
                cv.drawCircle(left + 4f * s, top + 4f * s, 7f * s, deco);
                cv.drawCircle(left + 10f * s, top + 2f * s, 4f * s, deco);
                cv.drawCircle(left + 2f * s, bottom - 4f * s, 4.5f * s, deco);
                cv.drawCircle(left + W * 0.855f, top + (bottom - top) * 0.35f, 1.0f * s, deco);
                deco.setColor(0x99ffffff);
                cv.drawCircle(left + W * 0.88f, top + (bottom - top) * 0.58f, 0.6f * s, deco);
                break;
            }
            case "nick": {
                deco.setStyle(android.graphics.Paint.Style.FILL);
                // soft white splash dots on the right
                deco.setColor(0x55ffffff);
                cv.drawCircle(left + W * 0.86f, top + (bottom - top) * 0.35f, 1.2f * s, deco);
                cv.drawCircle(left + W * 0.875f, top + (bottom - top) * 0.58f, 0.6f * s, deco);
                cv.drawCircle(left + W * 0.83f, bottom - 2f * s, 2.6f * s, deco);
                break;
            }
        }
    }

    /** Four-point sparkle drawn with the deco paint. */
    private void sparkle(Canvas cv, float x, float y, float r) {
        // Four quadratic curves, each with its control point at the centre, give concave sides
        // with tips 2r from the centre; r = 0.9s puts the tips 1.8s away.
        path.reset();
        path.moveTo(x, y - 2 * r);
        path.quadTo(x, y, x + 2 * r, y);
        path.quadTo(x, y, x, y + 2 * r);
        path.quadTo(x, y, x - 2 * r, y);
        path.quadTo(x, y, x, y - 2 * r);
        path.close();
        cv.drawPath(path, deco);
    }

    /**
     * The tile is always filled. A logo that is present and not recycled is scaled uniformly to
     * fit inside 2.4s of padding and centred. For example, with s = 2 a 15s×10s tile leaves
     * 25.2×15.2 px, so a 100×50 logo gets fit = 0.252 and is drawn 25.2×12.6 px. Without a logo,
     * the call sign is shown instead.
     */
    private void drawTile(Canvas cv, android.graphics.RectF to, float s) {
        cv.drawRoundRect(to, 0.6f * s, 0.6f * s, tile);
        if (m.logo != null && !m.logo.isRecycled()) {
            float lw = m.logo.getWidth(), lh = m.logo.getHeight();
            float fit = Math.min((to.width() - 2.4f * s) / lw, (to.height() - 2.4f * s) / lh);
            src.set(0, 0, (int) lw, (int) lh);
            cv.drawBitmap(m.logo, src, new android.graphics.RectF(
                    to.centerX() - lw * fit / 2, to.centerY() - lh * fit / 2,
                    to.centerX() + lw * fit / 2, to.centerY() + lh * fit / 2), null);
        } else {
            String t = TvLook.fit(tileText, m.call, to.width() - 2f * s);
            cv.drawText(t, to.centerX() - tileText.measureText(t) / 2,
                    to.centerY() + tileText.getTextSize() * 0.35f, tileText);
        }
    }

    /**
     * The pill runs from one text size above the baseline to 0.24 below it, with rounder corners
     * when L.sentence is set, filled red or grey according to badgeRed. It overwrites the shared
     * rect r, so callers must read r first.
     */
    private float drawBadge(Canvas cv, float x, float y, android.graphics.Paint ref, float s) {
        String b = TvLook.ui(m.badge);
        float bw = ref.measureText(b) + 1.6f * s;
        r.set(x, y - ref.getTextSize() * 1.0f, x + bw, y + ref.getTextSize() * 0.24f);
        android.graphics.RectF pill = r;
        cv.drawRoundRect(pill, 0.3f * s + (TvLook.L.sentence ? 0.4f * s : 0f),
                0.3f * s + (TvLook.L.sentence ? 0.4f * s : 0f),
                m.badgeRed ? live : grey);
        // The ref paint is shared with other text, so its colour is restored after the label.
        int prev = ref.getColor();
        ref.setColor(liveText);
        cv.drawText(b, x + 0.8f * s, y, ref);
        ref.setColor(prev);
        return x + bw + 1.4f * s;
    }

    /**
     * Walks the tags from last to first so the last tag ends at rightX. The value returned by
     * TvLook.badge is taken as the width used, plus a 0.8s gap.
     */
    private void drawTags(Canvas cv, float rightX, float baseline, float s) {
        float x = rightX;
        for (int i = m.tags.size() - 1; i >= 0; i--) {
            String t = TvLook.ui(m.tags.get(i));
            x -= TvLook.badge(cv, t, x, baseline, tagP, tagLine, s) + 0.8f * s;
        }
    }

    /**
     * Draws nothing when next is empty. The label colour is reset because other code changes
     * smallBold's colour.
     */
    private void drawNext(Canvas cv, float x, float baseline, float maxW, float s) {
        if (m.next.isEmpty()) return;
        String label = TvLook.ui("NEXT");
        smallBold.setColor(TvLook.L.text);
        cv.drawText(label, x, baseline, smallBold);
        float nx = x + smallBold.measureText(label + " ") + 0.4f * s;
        small.setColor(0xffdfe6ff);
        cv.drawText(TvLook.fit(small, m.next, maxW - (nx - x)), nx, baseline, small);
    }

    private String minutesLeft() {
        if (m.stop <= 0) return "";
        // Rounds to the nearest minute with a floor of 1, so an ended programme shows 1. For
        // example, 150 s left is 2.5 minutes, which rounds to 3.
        long mins = Math.max(1, Math.round((m.stop - System.currentTimeMillis() / 1000.0) / 60));
        return "  ·  " + TvLook.ui(mins + " MIN LEFT");
    }
}
