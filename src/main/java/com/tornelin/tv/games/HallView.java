/*
 * Shows a fixed catalog of games as a grid of tiles, four per row, and lets the user move a
 * selection with string key commands or pick a tile by tapping it. Drawing has two stages: build
 * paints the whole static screen (background, header, every tile, footer) into one full-size
 * bitmap and paints a separate highlight frame bitmap, then onDraw only copies the hall and places
 * the frame over the selected tile. build also writes each tile's rectangle into the shared static
 * TILES list, and onDraw and onTouchEvent both read those rectangles. The cached bitmaps are
 * rebuilt after a size change, after release, or when TvLook.version() changes, and the choice or
 * an exit is reported through Host.
 */
package com.tornelin.tv.games;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import com.tornelin.tv.TvLook;

import java.util.ArrayList;
import java.util.List;

public final class HallView extends View {
    /**
     * Callbacks to the owner: click fires on every selection move and just before each pick, pick
     * receives the chosen tile id, and leave handles the back command.
     */
    public interface Host {
        void pick(String gameId);

        void leave();

        void click();
    }

    static final class Tile {
        final String id;
        final String title, blurb, meta;
        /**
         * Stays empty until build lays out the grid, so touch hit tests match nothing before the
         * first draw.
         */
        final RectF r = new RectF();

        Tile(String i, String t, String b, String m) {
            id = i;
            title = t;
            blurb = b;
            meta = m;
        }
    }

    static final int GAMES = 10;
    /**
     * List order fixes grid position: index i goes to column i % COLS and row i / COLS. The list
     * is static, so every HallView shares these tiles and their rectangles.
     */
    static final List<Tile> TILES = new ArrayList<>();

    static {
        TILES.add(new Tile("bingo", "TV BINGO",
                "A full bingo hall on the TV. Everyone plays a card on their own phone.", "1-20 PLAYERS"));
        TILES.add(new Tile("cards", "WILD CARDS",
                "Match the color or number, play the wilds, and be first to empty your hand.", "2-10 PLAYERS"));
        TILES.add(new Tile("blackjack", "BLACKJACK",
                "Beat the dealer to 21. Bet chips and play your hand on your phone.", "1-7 PLAYERS"));
        TILES.add(new Tile("holdem", "HOLD'EM",
                "No-limit Texas hold'em. Your cards stay on your phone.", "2-9 PLAYERS"));
        TILES.add(new Tile("seabattle", "SEA BATTLE",
                "Hide your fleet, call your shots, sink theirs first.", "2 PLAYERS \u00b7 WINNER STAYS"));
        TILES.add(new Tile("cuptoss", "CUP TOSS",
                "The whole table on your phone: flick the ball and sink the cups.",
                "2 PLAYERS \u00b7 WINNER STAYS"));
        TILES.add(new Tile("hotpotato", "HOT POTATO",
                "Shout an answer, toss the ticking potato. Don't be holding it.", "3-12 PLAYERS"));
        TILES.add(new Tile("blanks", "BAD ANSWERS",
                "Fill in the blank with the worst answer in your hand. The judge picks.",
                "3-10 PLAYERS \u00b7 ADULTS"));
        TILES.add(new Tile("imposter", "IMPOSTER",
                "One player has the wrong word. Give clues, find the fake.", "3-12 PLAYERS"));
        TILES.add(new Tile("landrush", "LAND RUSH",
                "Buy up Lake Livingston, build cabins and charge rent. Richest when time runs out wins.",
                "2-6 PLAYERS"));
    }

    private final Host host;
    /**
     * Index into TILES of the highlighted tile.
     */
    private int sel = 0;
    private Bitmap hall, frame;
    /**
     * TvLook.version() at the last build, compared in onDraw to detect a look change.
     */
    private int built = -1;
    private final Paint plain = new Paint(Paint.FILTER_BITMAP_FLAG);
    private static final int COLS = 4;

    public HallView(Context c, Host h) {
        super(c);
        host = h;
        setFocusable(true);
    }

    /**
     * Drops both bitmaps; the next onDraw rebuilds them.
     */
    public void release() {
        hall = null;
        frame = null;
    }

    /**
     * An id that matches no tile leaves the selection unchanged, but the view is still redrawn.
     */
    public void select(String id) {
        for (int i = 0; i < TILES.size(); i++)
            if (TILES.get(i).id.equals(id))
                sel = i;
        invalidate();
    }

    /**
     * Returns true for the six known commands and false for anything else. Horizontal moves wrap
     * across the whole list: with 10 tiles, right from 9 gives 0 and left from 0 gives (0 + 10 -
     * 1) % 10 = 9.
     */
    public boolean key(String a) {
        int n = TILES.size();
        int old = sel;
        switch (a) {
            case "right":
                sel = (sel + 1) % n;
                break;
            case "left":
                sel = (sel + n - 1) % n;
                break;
            case "down":
                // Down clamps to the last tile instead of wrapping: from 7 it gives min(9, 11) =
                // 9, and from 9 it stays at 9.
                sel = Math.min(n - 1, sel + COLS);
                break;
            case "up":
                // Up only moves off the first row: from 9 it gives 5, and from 2 it stays put.
                if (sel >= COLS)
                    sel -= COLS;
                break;
            case "ok":
                host.click();
                host.pick(TILES.get(sel).id);
                return true;
            case "back":
                host.leave();
                return true;
            default:
                return false;
        }
        // Plays the click and redraws only when the index really changed, so down on the last tile
        // or up in the top row stays silent.
        if (sel != old) {
            host.click();
            invalidate();
        }
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        hall = null;
        frame = null;
    }

    @Override
    protected void onDraw(Canvas g) {
        int W = getWidth(), H = getHeight();
        // Skips drawing until the view has a real size, because build needs positive dimensions
        // for its bitmaps.
        if (W == 0 || H == 0)
            return;
        if (hall == null || built != TvLook.version())
            build(W, H);
        g.drawBitmap(hall, 0, 0, null);
        Tile t = TILES.get(sel);
        // Uses the same offset as build's pad (2.4 percent of height), so the frame's inner
        // rectangle lands exactly on the tile. With H = 1080 the offset is 25.92 px.
        float s = H / 100f * 2.4f;
        g.drawBitmap(frame, t.r.left - s, t.r.top - s, plain);
    }

    private void build(int W, int H) {
        Palette p = Palette.get();
        // One percent of the view height; every size in the layout scales from it.
        float s = H / 100f;
        built = TvLook.version();
        // Keeps the existing hall bitmap when its size still matches, for example when only the
        // look version changed.
        if (hall == null || hall.getWidth() != W || hall.getHeight() != H)
            hall = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas g = new Canvas(hall);
        Art.hall(g, W, H, p);
        float header = s * 9f, margin = s * 3f;
        Art.header(g, W, header, p, s);
        Paint title = Art.text(p.title, 0, s * 5.6f, true);
        // Sign width is the measured title text, widened by 5 percent in sentence case or 15
        // percent otherwise, plus padding of 6s.
        RectF sign = new RectF(margin, s * 1.3f, margin + title.measureText(Palette.title("GAMES"))
                * (p.sentence ? 1.05f : 1.15f) + s * 6f, header - s * 1.5f);
        Art.sign(g, sign, "GAMES", p, s, s * 5.6f);
        Paint tag = Art.text(p.bodyBold, p.soft, s * 2.7f, false);
        tag.setLetterSpacing(p.sentence ? 0 : 0.12f);
        g.drawText(Palette.ui("PLAY ALONG ON YOUR PHONES"), sign.right + margin, Art.mid(tag, header / 2), tag);
        Paint count = Art.text(p.digits, p.accent, s * 3.6f, false);
        count.setTextAlign(Paint.Align.RIGHT);
        count.setLetterSpacing(p.sentence ? 0 : 0.12f);
        g.drawText(Palette.ui(TILES.size() + " GAMES"), W - margin, Art.mid(count, header / 2), count);
        // Ceiling division: 10 tiles in 4 columns gives (10 + 3) / 4 = 3 rows.
        int rows = (TILES.size() + COLS - 1) / COLS;
        // Grid area runs from one margin below the header to 7.5s above the bottom. At 1920x1080,
        // s = 10.8, top = 129.6, w = 1855.2 and h = 869.4.
        float top = header + margin, left = margin, w = W - margin * 2, h = H - s * 7.5f - top;
        // Continuing that example, gap = 23.76, so tw = (1855.2 - 71.28) / 4 = 445.98 and th =
        // (869.4 - 47.52) / 3 = 273.96.
        float gap = s * 2.2f, tw = (w - gap * (COLS - 1)) / COLS, th = (h - gap * (rows - 1)) / rows;
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
        edge.setStyle(Paint.Style.STROKE);
        edge.setStrokeWidth(s * 0.22f);
        Paint name = Art.text(p.title, p.accent, s * 3.6f, true);
        name.setLetterSpacing(p.sentence ? 0 : 0.12f);
        Paint blurb = Art.text(p.body, p.text, s * 1.85f, true);
        Paint meta = Art.text(p.digits, p.soft, s * 2.0f, true);
        meta.setLetterSpacing(p.sentence ? 0 : 0.10f);
        float rad = p.radius * 1.3f * s;
        for (int i = 0; i < TILES.size(); i++) {
            Tile t = TILES.get(i);
            // Tile 5, for instance, sits in column 1 and row 1.
            float x = left + (i % COLS) * (tw + gap), y = top + (i / COLS) * (th + gap);
            // This rectangle is what onDraw places the frame on and what onTouchEvent hit-tests.
            t.r.set(x, y, x + tw, y + th);
            int c1 = Kit.mix(p.bgTop, 0xFFFFFFFF, p.flat ? 0.06f : 0.10f);
            int c2 = Kit.mix(p.bgMid, 0xFF000000, 0.15f);
            // Flat palettes replace the gradient with one solid color.
            if (p.flat)
                c1 = c2 = 0xFF1C1F26;
            fill.setShader(new LinearGradient(0, y, 0, y + th, c1, c2, Shader.TileMode.CLAMP));
            g.drawRoundRect(t.r, rad, rad, fill);
            edge.setColor(p.flat ? 0xFF2A2E36 : Kit.alpha(p.soft, 0.22f));
            g.drawRoundRect(t.r, rad, rad, edge);
            // Art box covers the middle 60 percent of the tile width and 7 to 43 percent of its
            // height.
            RectF art = new RectF(x + tw * 0.2f, y + th * 0.07f, x + tw * 0.8f, y + th * 0.43f);
            drawArt(g, t.id, art, s, p);
            // Title, blurb and meta baselines are set as fractions of tile height, so text scales
            // with the grid.
            float ty = art.bottom + th * 0.155f;
            name.setColor(p.accent);
            g.drawText(Art.fit(name, Palette.title(t.title), tw - s * 2f), x + tw / 2, ty, name);
            // Blurb is limited to two lines by wrap, with the overflow squeezed into the second
            // line.
            String[] lines = wrap(blurb, t.blurb, tw - s * 3.6f);
            float by = ty + th * 0.125f;
            for (String ln : lines) {
                g.drawText(ln, x + tw / 2, by, blurb);
                by += th * 0.095f;
            }
            g.drawText(Palette.ui(t.meta), x + tw / 2, y + th * 0.945f, meta);
        }
        Paint foot = Art.text(p.title, p.soft, s * 2.9f, true);
        foot.setLetterSpacing(p.sentence ? 0 : 0.12f);
        Art.footer(g, W, H, s * 6f, p);
        // Hint wording and casing follow the palette's sentence-case setting.
        String hint = p.sentence ? "\u25c0 \u25b6 \u25b2 \u25bc Pick a game  \u00b7  OK Play  \u00b7  Back Return to the TV"
                : "\u25c0 \u25b6 \u25b2 \u25bc PICK A GAME  \u00b7  OK PLAY  \u00b7  BACK BACK TO TV";
        g.drawText(hint, W / 2f, H - s * 2.4f, foot);
        // Selection highlight, drawn once and blitted over the chosen tile
        float pad = s * 2.4f;
        // Frame is the tile size plus pad on every side so the glow outside the tile edge is not
        // cut off. All tiles are the same size, so one frame serves every tile.
        frame = Bitmap.createBitmap(Math.round(tw + pad * 2), Math.round(th + pad * 2), Bitmap.Config.ARGB_8888);
        Canvas fg = new Canvas(frame);
        Paint gp = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF fr = new RectF(pad, pad, pad + tw, pad + th);
        // Blurred glow only for non-flat palettes; the mask filter is cleared afterwards so the
        // sharp outline drawn next is not blurred.
        if (!p.flat) {
            gp.setColor(Kit.alpha(p.accent, 0.55f));
            gp.setStyle(Paint.Style.STROKE);
            gp.setStrokeWidth(s * 1.2f);
            gp.setMaskFilter(new BlurMaskFilter(s * 1.4f, BlurMaskFilter.Blur.NORMAL));
            fg.drawRoundRect(fr, rad, rad, gp);
            gp.setMaskFilter(null);
        }
        gp.setStyle(Paint.Style.STROKE);
        gp.setStrokeWidth(s * 0.45f);
        gp.setColor(p.accent);
        fg.drawRoundRect(fr, rad, rad, gp);
    }

    // Word-wraps to at most two lines; overflow is joined into the second line and fitted
    static String[] wrap(Paint pt, String text, float width) {
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String w : text.split(" ")) {
            String next = line.length() == 0 ? w : line + " " + w;
            if (pt.measureText(next) > width && line.length() != 0) {
                out.add(line.toString());
                line.setLength(0);
                line.append(w);
            } else {
                line.setLength(0);
                line.append(next);
            }
        }
        if (line.length() > 0)
            out.add(line.toString());
        // Third and later lines are joined onto the second and the result is passed to Art.fit
        // with the same width, so at most two lines come back.
        if (out.size() > 2) {
            StringBuilder tail = new StringBuilder(out.get(1));
            for (int i = 2; i < out.size(); i++)
                tail.append(' ').append(out.get(i));
            out = new ArrayList<>(out.subList(0, 1));
            out.add(Art.fit(pt, tail.toString(), width));
        }
        return out.toArray(new String[0]);
    }

    /**
     * Draws each game's thumbnail into box a; an id without a case draws nothing.
     */
    private static void drawArt(Canvas g, String id, RectF a, float s, Palette p) {
        Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        float cx = a.centerX(), cy = a.centerY(), u = a.height();
        switch (id) {
            case "seabattle":
                felt(g, a, 0xFF1565C0, 0xFF0B3C7A, s, p, pt);
                clipped(g, a, s, p, () -> HallArt.seaBattle(g, cx, cy, u));
                break;
            case "bingo":
                Art.BallText bt = new Art.BallText();
                // Three balls; the draw order 0, 2, 1 paints the middle ball last so it overlaps
                // the side balls, and its smaller y offset raises it slightly.
                int[] balls = { 7, 42, 66 };
                float sz = u * 0.92f;
                float[] bx = { -sz * 0.62f, 0f, sz * 0.62f };
                float[] by = { sz * 0.06f, -sz * 0.04f, sz * 0.06f };
                for (int k : new int[] { 0, 2, 1 }) {
                    int n = balls[k];
                    float x = cx + bx[k], y = cy + by[k];
                    g.drawBitmap(Art.ball(Art.letterOf(n), Math.round(sz), Art.FACE), x - sz / 2,
                            y - sz / 2, null);
                    Art.ballText(g, n, x, y, sz, bt);
                }
                break;
            case "cards":
                int[] col = { 0xFFE53935, 0xFFFDD835, 0xFF1E88E5, 0xFF212121 };
                // A null symbol draws HallArt.skip instead of text.
                String[] sym = { "7", null, "+2", "W" };
                float cw = u * 0.62f, ch = u * 0.92f;
                Paint nm = Art.text(Typeface.create("sans-serif-black", Typeface.NORMAL), 0xFFFFFFFF, cw * 0.5f, true);
                for (int i = 0; i < 4; i++) {
                    g.save();
                    // Fans the four cards at -27, -9, 9 and 27 degrees around a pivot 0.75 card
                    // heights below the center.
                    g.rotate(-27 + i * 18, cx, cy + ch * 0.75f);
                    RectF c = new RectF(cx - cw / 2, cy - ch / 2, cx + cw / 2, cy + ch / 2);
                    pt.setColor(0xFFFFFFFF);
                    g.drawRoundRect(c, cw * 0.12f, cw * 0.12f, pt);
                    c.inset(cw * 0.07f, cw * 0.07f);
                    // Last card gets a four-color gradient face with a dark oval drawn over it.
                    if (i == 3)
                        pt.setShader(new LinearGradient(c.left, c.top, c.right, c.bottom,
                                new int[] { 0xFFE53935, 0xFFFDD835, 0xFF43A047, 0xFF1E88E5 }, null,
                                Shader.TileMode.CLAMP));
                    else
                        pt.setColor(col[i]);
                    g.drawRoundRect(c, cw * 0.09f, cw * 0.09f, pt);
                    // Clears the gradient so the next card's white base is painted with a plain
                    // color.
                    pt.setShader(null);
                    if (i == 3) {
                        pt.setColor(0xFF212121);
                        g.drawOval(new RectF(c.left + cw * 0.1f, c.centerY() - cw * 0.24f, c.right - cw * 0.1f,
                                c.centerY() + cw * 0.24f), pt);
                    }
                    // Yellow card (index 1) uses dark text for contrast; the others use white.
                    nm.setColor(i == 1 ? 0xFF3A2A00 : 0xFFFFFFFF);
                    if (sym[i] == null)
                        HallArt.skip(g, c.centerX(), c.centerY(), cw * 0.62f, 0xFF3A2A00);
                    else
                        g.drawText(sym[i], c.centerX(), Art.mid(nm, c.centerY()), nm);
                    g.restore();
                }
                break;
            case "blackjack":
                felt(g, a, 0xFF1F8A4C, 0xFF0E5A2E, s, p, pt);
                playing(g, cx - u * 0.30f, cy, u * 0.78f, "A", "\u2660", 0xFF111111, -8, pt);
                playing(g, cx + u * 0.30f, cy, u * 0.78f, "K", "\u2665", 0xFFD32F2F, 8, pt);
                break;
            case "holdem":
                felt(g, a, 0xFFB71C1C, 0xFF6A0A0A, s, p, pt);
                Paint suits = Art.text(Typeface.DEFAULT_BOLD, 0xFFFFFFFF, u * 0.5f, true);
                g.drawText("\u2660 \u2665 \u2666 \u2663", cx, Art.mid(suits, cy), suits);
                break;
            case "blanks":
                felt(g, a, 0xFFE91E8C, 0xFF9C0D5C, s, p, pt);
                clipped(g, a, s, p, () -> HallArt.badAnswers(g, cx, cy, u));
                break;
            case "landrush":
                felt(g, a, 0xFF2E6A3A, 0xFF143A20, s, p, pt);
                clipped(g, a, s, p, () -> HallArt.landRush(g, cx, cy, u));
                break;
            case "hotpotato":
                felt(g, a, 0xFFF57C00, 0xFFA34C00, s, p, pt);
                clipped(g, a, s, p, () -> HallArt.hotPotato(g, cx, cy, u));
                break;
            case "imposter":
                felt(g, a, 0xFF5B2A8A, 0xFF24093D, s, p, pt);
                clipped(g, a, s, p, () -> HallArt.imposter(g, cx, cy, u));
                break;
            case "cuptoss":
                felt(g, a, 0xFF2E7D32, 0xFF134A17, s, p, pt);
                clipped(g, a, s, p, () -> HallArt.cupToss(g, cx, cy, u));
                break;
        }
    }

    /**
     * Backdrop for a thumbnail: a vertical gradient rounded rectangle with a faint outline. The
     * corner radius is at least 0.8s even when the palette radius is smaller. The style is set
     * back to FILL because drawArt reuses pt afterwards, for example in playing.
     */
    private static void felt(Canvas g, RectF a, int top, int bot, float s, Palette p, Paint pt) {
        pt.setShader(new LinearGradient(0, a.top, 0, a.bottom, top, bot, Shader.TileMode.CLAMP));
        float r = Math.max(0.8f, p.radius) * s;
        g.drawRoundRect(a, r, r, pt);
        pt.setShader(null);
        pt.setStyle(Paint.Style.STROKE);
        pt.setStrokeWidth(s * 0.2f);
        pt.setColor(0x33FFFFFF);
        g.drawRoundRect(a, r, r, pt);
        pt.setStyle(Paint.Style.FILL);
    }

    /**
     * Clips to the same rounded rectangle as felt, so the art drawn by d stays inside the
     * backdrop; save and restore keep the clip from leaking to later tiles.
     */
    private static void clipped(Canvas g, RectF a, float s, Palette p, Runnable d) {
        float r = Math.max(0.8f, p.radius) * s;
        Path c = new Path();
        c.addRoundRect(a, r, r, Path.Direction.CW);
        g.save();
        g.clipPath(c);
        d.run();
        g.restore();
    }

    /**
     * Card is 0.7 times as wide as it is tall, rotated by ang about its center, with the rank in
     * the top-left corner and a large suit slightly below center.
     */
    private static void playing(Canvas g, float cx, float cy, float u, String n, String s, int col, float ang,
            Paint pt) {
        float w = u * 0.7f;
        g.save();
        g.rotate(ang, cx, cy);
        RectF c = new RectF(cx - w / 2, cy - u / 2, cx + w / 2, cy + u / 2);
        pt.setColor(0xFFFFFFFF);
        g.drawRoundRect(c, w * 0.1f, w * 0.1f, pt);
        Paint t = Art.text(Typeface.DEFAULT_BOLD, col, u * 0.3f, false);
        g.drawText(n, c.left + w * 0.1f, c.top + u * 0.3f, t);
        // The corner paint is reused for the centered, larger suit symbol.
        t.setTextAlign(Paint.Align.CENTER);
        t.setTextSize(u * 0.45f);
        g.drawText(s, cx, Art.mid(t, cy + u * 0.1f), t);
        g.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Returns true for every event so the gesture keeps arriving, which is needed to receive
        // ACTION_UP; only the up event acts.
        if (e.getActionMasked() != MotionEvent.ACTION_UP)
            return true;
        // Hit-tests against the rectangles from the last build; the first matching tile wins, and
        // taps outside every tile are consumed with no effect.
        for (int i = 0; i < TILES.size(); i++)
            if (TILES.get(i).r.contains(e.getX(), e.getY())) {
                sel = i;
                invalidate();
                host.click();
                host.pick(TILES.get(i).id);
                return true;
            }
        return true;
    }
}
