/*
 * Draws a full-screen television guide as a custom view and turns remote-key and touch input into
 * selection changes. The embedding code supplies all data through Host, drives the view with open,
 * move, cycleFilter, goTo, showFilter, setQuery and setTyped, then reads selected() or the action
 * word that touch returns. buildFilters and rebuild keep two shared states consistent: the
 * parallel category id and label lists, and the rows list with the sel and top indexes into it.
 * onDraw restyles its paints only when needed, leaves the video window undrawn, then paints the
 * info panel, category pill, time grid and key hints.
 */
package com.tornelin.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Channel guide. A 16:9 video window sits top-left, the selected channel's info sits
 * beside it, and the listings grid (7 channels × 90 minutes) fills the rest. Categories
 * cycle with LEFT/RIGHT; OK watches; HOLD OK favorites. Restyles with the whole UI.
 */
final class TvGuide extends View {
    /**
     * Callbacks through which the guide reads the lineup, listings and per-channel state; the
     * guide does not change them, it only reports actions back through the value touch returns.
     */
    interface Host {
        List<TvData.Channel> lineup();
        TvData data();
        boolean dead(TvData.Channel c);
        boolean fav(TvData.Channel c);
        boolean h24();
        String signal(TvData.Channel c);
        Bitmap logo(TvData.Channel c);
        String desc(TvData.Channel c, TvData.Show s);
        String currentKey();
    }
    /**
     * Visible grid rows; ROWS / 2 = 3 is how many rows above the selection a re-centred list
     * starts.
     */
    static final int ROWS = 7;
    static final int WINDOW_MIN = 90;       // minutes of listings across the grid

    private final Host host;
    /**
     * Channels of the active category, in lineup order; sel and top index into it.
     */
    private final List<TvData.Channel> rows = new ArrayList<>();
    /**
     * Parallel to filterLabels, so index filter picks the entry in both; ids stay fixed while the
     * FIND label changes with the query.
     */
    private final List<String> filterIds = new ArrayList<>();
    private final List<String> filterLabels = new ArrayList<>();
    /**
     * filter indexes filterIds, sel indexes rows, top is the first row drawn; sel can be 0 while
     * rows is empty, which selected() reports as null.
     */
    private int filter, sel, top;
    private String typed = "", query = "";        // type-to-jump digits; FIND: the live query

    /**
     * Fills start transparent and get their theme colours in style() before the first frame is
     * drawn.
     */
    private final Paint bg = TvLook.fill(Color.TRANSPARENT);
    private final Paint headBg = TvLook.fill(Color.TRANSPARENT);
    private final Paint cell = TvLook.fill(Color.TRANSPARENT);
    private final Paint cellAlt = TvLook.fill(Color.TRANSPARENT);
    private final Paint cellNone = TvLook.fill(Color.TRANSPARENT);
    private final Paint chan = TvLook.fill(Color.TRANSPARENT);
    private final Paint selP = TvLook.fill(Color.TRANSPARENT);
    private final Paint selEdge = TvLook.fill(Color.TRANSPARENT);
    private final Paint nowEdge = TvLook.fill(Color.TRANSPARENT);
    private final Paint pipEdge = TvLook.fill(0xFF8FB0FF);
    private final Paint pill = TvLook.fill(Color.TRANSPARENT);
    private Paint vtBig, vt, vtDim, show, showSoft, title, info, infoBold, keys;
    private final Paint tileP = TvLook.fill(Color.WHITE);  // logo plate
    private final RectF r = new RectF();
    private final Rect src = new Rect();
    /**
     * Every pipRect call rewrites and returns this same instance.
     */
    private final RectF pip = new RectF();       // the on-screen video window (set by pipRect)
    /**
     * Filled in by onDraw, so a tap before the first frame cannot hit the pill.
     */
    private final RectF pillBox = new RectF();   // the category pill (hit-testing for taps)
    private float downY, lastY;
    private long downT;
    private boolean dragging;
    /**
     * styled holds the TvLook.version the paints were built for and lastH the height they were
     * sized for; -1 and 0 force a restyle on the first draw.
     */
    private int styled = -1, lastH;

    TvGuide(Context c, Host host) {
        super(c);
        this.host = host;
        selEdge.setStyle(Paint.Style.STROKE);
        pipEdge.setStyle(Paint.Style.STROKE);
    }

    /** Where the video window sits, in pixels, scaled to the view's height. */
    RectF pipRect() {
        // One design unit is a hundredth of the view height; at 1080 px, u = 10.8 and the window
        // spans 32.4 to 637.2 px across and 28.08 to 368.28 px down, 56 by 31.5 units.
        float u = getHeight() / 100f;
        pip.set(3 * u, 2.6f * u, 59 * u, 34.1f * u);   // 16:9 in 100-unit design space
        return pip;
    }

    void open(String tunedKey) {
        // Clears any half-typed jump digits, and rebuilds the categories so they match the lineup
        // as it is now.
        typed = "";
        buildFilters();
        if (filter >= filterIds.size()) filter = 0;
        rebuild(tunedKey);
        // If the remembered category lacks the tuned channel, falls back to ALL CHANNELS so it can
        // be selected; an unknown key still ends at row 0.
        if (indexOf(tunedKey) < 0 && filter != 0) {   // tuned channel isn't in this category
            filter = 0;
            rebuild(tunedKey);
        }
        invalidate();
    }

    private void buildFilters() {
        // Remembers the active category by id, not index, because indexes shift when LOCAL or
        // group entries appear or vanish.
        String keep = filter < filterIds.size() ? filterIds.get(filter) : "all";
        filterIds.clear();
        filterLabels.clear();
        filterIds.add("all");
        filterLabels.add("ALL CHANNELS");
        filterIds.add("fav");
        filterLabels.add("FAVORITES");
        filterIds.add("find");
        filterLabels.add(query.isEmpty() ? "FIND" : "FIND: " + query.toUpperCase(Locale.US));
        TvData d = host.data();
        List<TvData.Channel> lineup = host.lineup();
        boolean hasLocal = false;
        // LOCAL is offered only when at least one lineup channel has the local flag.
        for (TvData.Channel c : lineup) if (c.local) { hasLocal = true; break; }
        if (hasLocal) { filterIds.add("local"); filterLabels.add("LOCAL"); }
        // Groups follow categoryOrder and each is added only when some non-builtin lineup channel
        // has it as primary or belongs to it; the break stops at the first such channel so the
        // group is added once.
        for (String g : d.categoryOrder) {
            for (TvData.Channel c : lineup) {
                if (!c.builtin && (g.equals(c.primary) || c.inGroup(g))) {
                    filterIds.add(g);
                    filterLabels.add(d.label(g).toUpperCase(Locale.US));
                    break;
                }
            }
        }
        // A category that no longer exists gives indexOf -1, which the max turns into 0, ALL
        // CHANNELS.
        filter = Math.max(0, filterIds.indexOf(keep));   // keep your category across a rebuild
    }

    private void rebuild(String tunedKey) {
        rows.clear();
        // The id picks the membership test; anything that is not all, fav, local or find is
        // treated as a group, with the same test buildFilters uses.
        String g = filterIds.get(filter);
        for (TvData.Channel c : host.lineup()) {
            if (g.equals("all")) { rows.add(c); continue; }
            if (g.equals("fav")) {
                if (host.fav(c)) rows.add(c);
                continue;
            }
            if (g.equals("local")) {
                if (c.local) rows.add(c);
                continue;
            }
            if (g.equals("find")) {   // name or call-sign contains the saved query
                // An empty query matches nothing, so FIND shows its prompt in onDraw instead of
                // listing every channel.
                String q = query.toLowerCase(Locale.US);
                if (!q.isEmpty() && (c.name.toLowerCase(Locale.US).contains(q)
                        || c.call.toLowerCase(Locale.US).contains(q))) rows.add(c);
                continue;
            }
            if (!c.builtin && (g.equals(c.primary) || c.inGroup(g))) rows.add(c);
        }
        // A key missing from rows, or null, gives -1, so the selection falls to the first row.
        sel = Math.max(0, indexOf(tunedKey));
        // Centres the selection, clamped at both ends: with 20 rows, sel 10 gives top 7, sel 18
        // gives 13 so the last row sits at the bottom, and sel 1 gives -2, raised to 0.
        top = Math.max(0, Math.min(sel - ROWS / 2, rows.size() - ROWS));
    }

    /**
     * Linear search by key; -1 for a null or missing key.
     */
    private int indexOf(String key) {
        if (key == null) return -1;
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).key.equals(key)) return i;
        return -1;
    }

    /**
     * Null when the category is empty.
     */
    TvData.Channel selected() { return sel < rows.size() ? rows.get(sel) : null; }

    /**
     * Moves by d rows, clamped to the list; top scrolls only as far as needed to keep sel visible,
     * unlike rebuild, which re-centres.
     */
    void move(int d) {
        if (rows.isEmpty()) return;
        sel = Math.max(0, Math.min(rows.size() - 1, sel + d));
        if (sel < top) top = sel;
        if (sel >= top + ROWS) top = sel - ROWS + 1;
        invalidate();
    }

    void cycleFilter(int step) {
        TvData.Channel keep = selected();
        // Adding the size before the modulo keeps a backward step non-negative: filter 0, step -1,
        // 5 categories gives 4.
        filter = (filter + step + filterIds.size()) % filterIds.size();
        // Carries the selected channel across; if the new category lacks it, the selection resets
        // to the first row.
        rebuild(keep == null ? null : keep.key);
        invalidate();
    }

    /**
     * number is a 1-based position in the full lineup, not an index into rows; out of range
     * returns false and leaves the view unchanged.
     */
    boolean goTo(int number) {   // type-to-jump
        List<TvData.Channel> lineup = host.lineup();
        if (number < 1 || number > lineup.size()) return false;
        String key = lineup.get(number - 1).key;      // by absolute position: all of them,
        // A channel outside the current category switches to ALL CHANNELS, whose rows are the
        // whole lineup.
        if (indexOf(key) < 0) {                       // even if out of this category
            filter = 0;
            rebuild(key);
        } else {
            sel = indexOf(key);
            top = Math.max(0, Math.min(sel - ROWS / 2, rows.size() - ROWS));
        }
        invalidate();
        return true;
    }

    /** Switch the guide to one category, keeping the selected channel if it is there. */
    void showFilter(String id) {
        // Unknown ids are ignored and the category stays as it was.
        int i = filterIds.indexOf(id);
        if (i < 0) return;
        TvData.Channel keep = selected();
        filter = i;
        rebuild(keep == null ? null : keep.key);
        invalidate();
    }

    /** The active category's stable id ("all", a group, "find" …). */
    String filterId() { return filter < filterIds.size() ? filterIds.get(filter) : "all"; }

    /** FIND: set the live query and jump to that category. */
    void setQuery(String q) {
        // Null becomes an empty query; after trimming, whitespace alone also counts as empty.
        query = q == null ? "" : q.trim();
        int i = filterIds.indexOf("find");
        if (i >= 0) {
            // Relabels in place instead of rebuilding the filter list, so every index stays put.
            filterLabels.set(i, query.isEmpty() ? "FIND"
                    : "FIND: " + query.toUpperCase(Locale.US));
            filter = i;
        }
        // No key is carried, so the selection starts at the first match.
        rebuild(null);
        invalidate();
    }

    String query() { return query; }

    /**
     * Only stored and shown beside the pill; the jump itself happens through goTo.
     */
    void setTyped(String digits) {                  // digits typed so far for type-to-jump
        typed = digits;
        invalidate();
    }

    /**
     * Text paints are recreated because their sizes scale with u; fill paints only get new
     * colours.
     */
    private void style(float u) {
        TvLook.Look L = TvLook.L;
        bg.setColor(L.guideBg);
        headBg.setColor(L.guideHead);
        cell.setColor(L.guideCell);
        cellAlt.setColor(L.guideCellAlt);
        cellNone.setColor(L.guideCellNone);
        chan.setColor(L.guideChan);
        selP.setColor(L.guideSel);
        selEdge.setColor(L.guideSel);
        nowEdge.setColor(L.guideNow);
        pill.setColor(L.guidePill);
        pipEdge.setColor(L.sentence ? 0xFF3A3F4A : L.bannerEdge);

        Typeface big = L.sentence ? L.bodyBold : L.title;
        // k shrinks the heading-style paints by 20% on the Sentence look; show, showSoft, title,
        // info and infoBold keep full size.
        float k = L.sentence ? 0.8f : 1f;   // Sentence look uses smaller headings
        vtBig = TvLook.text(big, L.text, 6.4f * u * k);
        vt = TvLook.text(big, L.guideHeadText, 3.6f * u * k);
        vt.setLetterSpacing(L.sentence ? 0f : 0.04f);
        vtDim = TvLook.text(big, L.textDim, 3.2f * u * k);
        show = TvLook.text(L.bodyBold, L.text, 2.8f * u);
        showSoft = TvLook.text(L.body, L.textSoft, 2.6f * u);
        title = TvLook.text(L.bodyBold, L.guideInfoTitle, 3.8f * u);
        info = TvLook.text(L.body, 0xFFDFE6FF, 2.7f * u);
        infoBold = TvLook.text(L.bodyBold, L.guideInfoHead, 3.2f * u);
        keys = TvLook.text(big, L.menuKeys, 2.9f * u * k);
        keys.setLetterSpacing(L.sentence ? 0f : 0.05f);
        selEdge.setStrokeWidth(0.4f * u);
        pipEdge.setStrokeWidth(0.35f * u);
    }

    /** Draw a selection box — square on the classic screens, the themed corner radius on Sentence. */
    private void box(Canvas g, float x0, float y0, float x1, float y1, Paint p, float u) {
        // The radius is the theme radius times 0.45 units; classic looks get 0 and a plain
        // rectangle.
        float cr = TvLook.L.sentence ? TvLook.L.radius * 0.45f * u : 0f;  // mild corners — guide stays crisp
        if (cr > 0) {
            r.set(x0, y0, x1, y1);
            g.drawRoundRect(r, cr, cr, p);
        } else {
            g.drawRect(x0, y0, x1, y1, p);
        }
    }

    @Override protected void onDraw(Canvas g) {
        int w = getWidth(), h = getHeight();
        float u = h / 100f;
        // Restyles only when the height or the theme version changed, so ordinary redraws reuse
        // the paints.
        if (h != lastH || styled != TvLook.version) {
            style(u);
            lastH = h;
            styled = TvLook.version;
        }

        // ── the open window: top-left 16:9 video area left uncovered ─────────────────
        RectF pipBox = pipRect();
        // Four bands around the window leave its interior undrawn; the stroke then outlines it.
        g.drawRect(0, 0, w, pipBox.top, bg);
        g.drawRect(0, pipBox.bottom, w, h, bg);
        g.drawRect(0, pipBox.top, pipBox.left, pipBox.bottom, bg);
        g.drawRect(pipBox.right, pipBox.top, w, pipBox.bottom, bg);
        g.drawRect(pipBox, pipEdge);
        // While the listings channel is tuned, label the window.
        TvData.Channel tuned = null;
        // Searches the whole lineup, not just this category's rows; the last key match wins.
        for (TvData.Channel cc : host.lineup())
            if (cc.key.equals(host.currentKey())) tuned = cc;
        // When the tuned channel is the builtin listings channel, the window gets a solid fill and
        // a centred label.
        if (tuned != null && tuned.builtin) {
            String tip = TvLook.ui("CHANNEL GUIDE");
            g.drawRect(pipBox, chan);
            g.drawText(tip, pipBox.centerX() - vtBig.measureText(tip) / 2f,
                    pipBox.centerY() + u * 2f, vtBig);
        }

        long now = System.currentTimeMillis();
        long nowS = now / 1000L;

        // ── info panel beside the window ─────────────────────────────────────────────
        drawInfo(g, u, pipBox.right + u * 3f, w - u * 3f, nowS);

        // category pill — TAP or LEFT/RIGHT both cycle it; the count is how many
        // channels it holds.
        String pill = "\u25c0 " + TvLook.ui(filterLabels.get(filter))
                + "  (" + rows.size() + ") \u25b6";
        // The pill is as wide as its text plus 1.5 units on each side; pillBox keeps a copy for
        // touch hit-testing.
        r.set(u * 3f, 36.2f * u, u * 3f + vt.measureText(pill) + u * 3f, 36.2f * u + u * 4.6f);
        pillBox.set(r);
        g.drawRoundRect(r, 2.3f * u, 2.3f * u, this.pill);
        g.drawText(pill, r.left + u * 1.5f, r.bottom - u * 1.2f, vt);
        if (!typed.isEmpty())
            g.drawText(TvLook.ui("GO TO CH: ") + typed + "_", r.right + u * 3f,
                    r.bottom - u * 1.2f, infoBold);

        // Date and clock are right-aligned on the pill's baseline.
        String date = TvLook.ui(new SimpleDateFormat("EEE, MMM d", Locale.US)
                .format(new Date(now)).toUpperCase(Locale.US)) + "   "
                + TvLook.clock(now, host.h24());
        g.drawText(date, w - u * 3f - vt.measureText(date), r.bottom - u * 1.2f, vt);

        // ── listings grid ────────────────────────────────────────────────────────────
        float gx = u * 3f, gw = w - u * 6f;
        // The channel column takes 22% of the usable width, the listings the rest.
        float chW = gw * 0.22f, gridW = gw - chW;
        int slots = 3;                                    // 30-min slots
        // Example: nowS = 3,700 gives t0 = 3,600 and t1 = 9,000, a 5,400-second span split into
        // three columns.
        long t0 = (nowS / 1800L) * 1800L;                 // left edge = start of the current half hour
        long t1 = t0 + 30L * 60L * slots;
        float headY = 42f * u, headH = 5f * u;
        g.drawRect(gx, headY, w - u * 3f, headY + headH, headBg);
        g.drawText(TvLook.ui("TODAY"), gx + u * 1.2f, headY + u * 3.6f, vt);
        for (int i = 0; i < slots; i++) {
            g.drawText(TvLook.clock((t0 + i * 1800L) * 1000L, host.h24()),
                    gx + chW + gridW * i / slots + u * 1.2f, headY + u * 3.6f, vt);
            g.drawRect(gx + chW + gridW * i / slots, headY,
                    gx + chW + gridW * i / slots + u * 0.15f, headY + headH, bg);
        }
        // The now marker at 100 seconds into that span sits 100/5400 of gridW past the channel
        // column.
        float nx = gx + chW + (nowS - t0) / (float) (t1 - t0) * gridW;
        g.drawRect(nx - u * 0.15f, headY + headH - u, nx + u * 0.15f, headY + headH, nowEdge);

        float rowY = 47.6f * u, rowH = 6.4f * u;
        if (rows.isEmpty()) {   // an empty category says so — never a blank panel
            String none = filterIds.get(filter).equals("fav")
                    ? "NO FAVORITES YET \u00b7 HOLD OK ON A CHANNEL TO ADD IT"
                    : filterIds.get(filter).equals("find")
                    ? (query.isEmpty() ? "PRESS OK TO TYPE A CHANNEL NAME"
                    : "NO CHANNELS MATCH \u00b7 PRESS OK TO SEARCH AGAIN")
                    : "NO CHANNELS IN THIS CATEGORY";
            none = TvLook.ui(none);
            g.drawText(none, (w - vt.measureText(none)) / 2f, rowY + rowH * 3f, vt);
        }
        for (int i = 0; i < ROWS && top + i < rows.size(); i++) {
            TvData.Channel c = rows.get(top + i);
            boolean isSel = top + i == sel;
            boolean dead = host.dead(c);
            int liveAlpha = (dead && !isSel) ? 140 : 255;   // signal-lost channels read faded
            float y = rowY + i * rowH;
            Paint rowBg = isSel ? selP : chan;
            // rowBg is shared by every row, so its alpha is set per row and put back to 255
            // afterwards; the cell and text paints below follow the same pattern.
            rowBg.setAlpha(liveAlpha);
            box(g, gx, y, gx + chW - u * 0.3f, y + rowH - u * 0.3f, rowBg, u);
            rowBg.setAlpha(255);
            if (c.key.equals(host.currentKey())) g.drawRect(gx, y, gx + u * 0.6f, y + rowH - u * 0.3f, nowEdge);
            // setColor also replaces alpha, so the fade is applied after it; vt is restored
            // afterwards because other text in the view draws with it.
            vt.setColor(isSel ? TvLook.L.guideSelText : TvLook.L.text);
            vt.setAlpha(liveAlpha);
            String name = (host.fav(c) ? "★ " : "") + c.num + " " + c.call;
            g.drawText(TvLook.fit(vt, name, chW - u * 2.4f), gx + u * 1.4f, y + rowH * 0.66f, vt);
            vt.setColor(TvLook.L.guideHeadText);
            vt.setAlpha(255);

            // Builtin channels never look up listings and go straight to the note below.
            List<TvData.Show> shows = c.builtin ? null : host.data().shows(c);
            boolean drew = false;
            int k = 0;
            if (shows != null) for (TvData.Show s : shows) {
                // Shows entirely outside [t0, t1) are skipped; overlapping ones are clipped to the
                // grid edges and get an arrow on each cut side.
                if (s.stop <= t0 || s.start >= t1) continue;
                drew = true;
                float sx = gx + chW + gridW * (Math.max(s.start, t0) - t0) / (t1 - t0);
                float ex = gx + chW + gridW * (Math.min(s.stop, t1) - t0) / (t1 - t0);
                // Cells alternate fill so neighbouring shows stay distinct; k counts only the
                // shows actually drawn.
                Paint cellP = (k++ % 2 == 0) ? cell : cellAlt;
                cellP.setAlpha(liveAlpha);
                box(g, sx, y, ex - u * 0.3f, y + rowH - u * 0.3f, cellP, u);
                cellP.setAlpha(255);
                String label = (s.start < t0 ? "◀ " : "") + s.title + (s.stop > t1 ? " ▶" : "");
                show.setAlpha(liveAlpha);
                g.drawText(TvLook.fit(show, label, ex - sx - u * 1.8f), sx + u * 0.9f, y + rowH * 0.62f, show);
                show.setAlpha(255);
            }
            if (!drew) {   // no listings: name the channel and its category instead
                cellNone.setAlpha(liveAlpha);
                box(g, gx + chW, y, gx + gw, y + rowH - u * 0.3f, cellNone, u);
                cellNone.setAlpha(255);
                String note = c.builtin
                        ? TvLook.ui("\u25c0 LISTINGS FOR ALL CHANNELS \u25b6")
                        : "\u25c0 " + c.name + "   "
                        + TvLook.ui(host.data().label(c.primary).toUpperCase(Locale.US)
                        + (c.height >= 720 ? "  HD" : c.height > 0 ? "  SD" : "")
                        + (dead ? "  NO SIGNAL" : "")) + " \u25b6";
                showSoft.setAlpha(liveAlpha);
                g.drawText(TvLook.fit(showSoft, note, gridW - u * 1.8f), gx + chW + u * 0.9f,
                        y + rowH * 0.62f, showSoft);
                showSoft.setAlpha(255);
            }
            if (isSel) {
                r.set(gx, y, gx + gw, y + rowH - u * 0.3f);
                g.drawRect(r, selEdge);
            }
        }
        // With 28 rows the track is 7 rows tall and the thumb a quarter of it, never under 2
        // units; top = 21, the last possible, puts the thumb at the bottom.
        if (rows.size() > ROWS) {   // scroll indicator
            float trackH = ROWS * rowH;
            float thumbH = Math.max(u * 2f, trackH * ROWS / rows.size());
            float thumbY = rowY + (trackH - thumbH) * top / (rows.size() - ROWS);
            g.drawRect(gx + gw + u * 0.8f, thumbY, gx + gw + u * 1.6f, thumbY + thumbH, pipEdge);
        }

        String hint = TvLook.ui("▲▼ SELECT · ◀▶ CATEGORY · OK WATCH · HOLD OK ★ FAVORITE · BACK CLOSE");
        // Centres the hint, using the clipped width when the text is wider than the margins.
        g.drawText(TvLook.fit(keys, hint, w - u * 6f), (w - Math.min(keys.measureText(hint), w - u * 6f)) / 2f,
                94.7f * u + u * 2.3f, keys);
    }

    private void drawInfo(Canvas g, float u, float x, float x1, long nowS) {
        // Nothing is drawn beside the window when the category is empty.
        TvData.Channel c = selected();
        if (c == null) return;
        float w = x1 - x;
        float y = 2.6f * u;
        // Logo on a white plate, aspect-fit inside it; the number and name sit beside it.
        float tx = x;
        Bitmap logo = c.builtin ? null : host.logo(c);
        // Without a usable logo the text starts at the panel's left edge.
        if (logo != null && !logo.isRecycled()) {
            r.set(x, y, x + 14f * u, y + 9f * u);
            g.drawRoundRect(r, 0.5f * u, 0.5f * u, tileP);
            // Aspect-fit with 0.8 units of padding per side: a 200×100 logo in the 140×90 px plate
            // at u = 10 scales by min(124/200, 74/100) = 0.62.
            float s = Math.min((r.width() - 1.6f * u) / logo.getWidth(),
                    (r.height() - 1.6f * u) / logo.getHeight());
            float dw = logo.getWidth() * s, dh = logo.getHeight() * s;
            src.set(0, 0, logo.getWidth(), logo.getHeight());
            g.drawBitmap(logo, src, new RectF(r.centerX() - dw / 2, r.centerY() - dh / 2,
                    r.centerX() + dw / 2, r.centerY() + dh / 2), null);
            tx = r.right + 2 * u;
        }
        String num = TvLook.ui("CH ") + c.num + "  " + c.call
                + TvLook.ui((host.fav(c) ? "  ★ FAVORITE" : "")
                + (c.key.equals(host.currentKey()) ? "  · WATCHING" : ""));
        g.drawText(TvLook.fit(infoBold, num, x1 - tx), tx, y + 3.4f * u, infoBold);
        g.drawText(TvLook.fit(info, c.name, x1 - tx), tx, y + 7.2f * u, info);
        float ty = y + 13.4f * u;
        TvData.Show s = c.builtin ? null : host.data().at(c, nowS);
        if (s != null) {
            g.drawText(TvLook.fit(title, s.title, w), x, ty, title);
            ty += 3.8f * u;
            if (!s.sub.isEmpty()) {
                g.drawText(TvLook.fit(info, s.sub, w), x, ty, info);
                ty += 3.4f * u;
            }
            String when = TvLook.clock(s.start * 1000L, host.h24()) + " – "
                    + TvLook.clock(s.stop * 1000L, host.h24())
                    + "  ·  " + TvLook.ui(Math.max(1, Math.round((s.stop - nowS) / 60f)) + " MIN LEFT");
            g.drawText(when, x, ty, info);
            ty += 3.6f * u;
            String desc = host.desc(c, s);
            // The description takes at most two lines; wrap returns the y where the next line
            // goes.
            if (desc != null && !desc.isEmpty()) ty = wrap(g, desc, x, ty, w, 2, u);
            // The NEXT line is drawn at whatever y the description left.
            TvData.Show next = host.data().after(c, nowS);
            if (next != null)
                g.drawText(TvLook.fit(info, TvLook.ui("NEXT") + "  "
                                + TvLook.clock(next.start * 1000L, host.h24()) + "  " + next.title, w),
                        x, ty, info);
        } else if (c.builtin) {
            g.drawText(TvLook.ui("TORNELIN CHANNEL GUIDE"), x, ty, title);
            g.drawText(TvLook.ui("WHAT'S ON EVERY CHANNEL, ALL DAY"), x, ty + 3.8f * u, info);
        } else {
            // No listings: describe the channel instead.
            g.drawText(TvLook.fit(title, TvLook.ui(host.data().label(c.primary).toUpperCase(Locale.US)), w),
                    x, ty, title);
            ty += 3.8f * u;
            StringBuilder tags = new StringBuilder();
            // Tags carry trailing spaces that are trimmed before drawing; with no tags the line
            // stays blank but its space is still used.
            if (c.height > 0) tags.append(c.height >= 720 ? "HD " : "SD ").append(c.height)
                    .append("p   ");
            if (c.geo) tags.append("GEO-BLOCKED   ");
            if (c.partTime) tags.append("PART-TIME   ");
            if (tags.length() > 0)
                g.drawText(TvLook.ui(tags.toString().trim()), x, ty, info);
            ty += 3.4f * u;
            g.drawText(TvLook.ui("NO LISTINGS FOR THIS CHANNEL"), x, ty, info);
        }
        String signal = "SIGNAL: " + host.signal(c);
        // The signal line has a fixed y near the window's bottom, however far the text above went.
        g.drawText(TvLook.fit(info, TvLook.ui(signal), w), x, 33.4f * u, info);
    }

    /** Word-wrap into at most maxLines; returns the next y. */
    private float wrap(Canvas g, String text, float x, float y, float w, int maxLines, float u) {
        int line = 0;
        while (line < maxLines && !text.isEmpty()) {
            String cut;
            // breakText counts how many characters of text fit in w with the info paint.
            int n = info.breakText(text, true, w, null);
            // Before the last line, breaks at the last space at or before n; no space, or one at
            // index 0, keeps the hard cut.
            if (n < text.length() && line < maxLines - 1) {
                int sp = text.lastIndexOf(' ', n);
                if (sp > 0) n = sp;
                cut = text.substring(0, n);
            } else {
                // The last allowed line, or text that already fits, is shortened to the width by
                // TvLook.fit and uses up the rest of the text.
                cut = TvLook.fit(info, text, w);
                n = text.length();
            }
            g.drawText(cut.trim(), x, y, info);
            // Spaces left at the front by a word break are trimmed before the next line.
            text = text.substring(n).trim();
            y += 3.2f * u;
            line++;
        }
        return y + 0.4f * u;
    }

    /** Touch: tap a row to select it (tap again to watch); a long press favorites it.
     *  A tap on the video window closes; a tap on the pill cycles categories. */
    String touch(MotionEvent e) {
        // Row geometry repeats onDraw's numbers, so the two must change together.
        float u = getHeight() / 100f, rowY = 47.6f * u, rowH = 6.4f * u;
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = y; lastY = y; downT = e.getEventTime(); dragging = false;
                return null;
            case MotionEvent.ACTION_MOVE:
                // Travel past 2.5 units turns the gesture into a drag for the rest of it, so
                // lifting then triggers nothing.
                if (Math.abs(y - downY) > u * 2.5f) dragging = true;   // it's a scroll
                if (!dragging) return null;
                // Each full row height of finger travel scrolls one row, and moving up scrolls the
                // list down; lastY moves by whole rows so leftover travel carries over.
                while (lastY - y >= rowH) { scroll(1); lastY -= rowH; }
                while (y - lastY >= rowH) { scroll(-1); lastY += rowH; }
                return null;
            case MotionEvent.ACTION_UP:
                if (dragging) return null;
                // A press longer than 500 ms counts as a hold.
                boolean hold = e.getEventTime() - downT > 500;
                // Checked in order: window, pill, then rows; a tap on the pill's left half steps
                // back one category.
                if (pipRect().contains(x, y)) return "close";
                if (pillBox.contains(x, y)) { cycleFilter(x < pillBox.centerX() ? -1 : 1); return "filter"; }
                if (y >= rowY) {
                    // Taps below the seventh row or past the end of the list do nothing.
                    int row = (int) ((y - rowY) / rowH);
                    int idx = top + row;
                    if (row < ROWS && idx < rows.size()) {
                        // A hold selects the row and returns fav for the host to act on.
                        if (hold) { sel = idx; invalidate(); return "fav"; }
                        // A tap on the row already selected means watch; any other row only
                        // becomes selected.
                        if (idx == sel) return "watch";
                        sel = idx;
                        invalidate();
                    }
                }
            // A plain tap falls through to here and returns null, as do all other actions.
            default:
                return null;
        }
    }

    /**
     * Ignored when every row fits; sel is pulled into the visible window, so scrolling drags the
     * selection along.
     */
    private void scroll(int d) {
        if (rows.size() <= ROWS) return;
        top = Math.max(0, Math.min(rows.size() - ROWS, top + d));
        sel = Math.max(top, Math.min(top + ROWS - 1, sel));
        invalidate();
    }
}
