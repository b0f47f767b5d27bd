/*
 * Draws a continuously scrolling channel guide. `start()` flattens the host's lineup into category
 * headers and channels, resets the timers, picks a preview channel and posts `tick`. `tick` moves
 * the top row forward every `STEP_MS` and re-picks the preview every `PROMO_MS`. It redraws and
 * re-posts itself until `stop()` clears `running`. `onDraw` renders a banner with clock, date and
 * preview box, a header bar with three half-hour column times, and `VISIBLE` rows read from
 * `entries` starting at `offset` and wrapping around.
 */
package com.tornelin.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Channel 1: the always-on built-in television guide. */
final class TvChannelOne extends View {

    /** What the guide needs from the activity (identity + user state). */
    interface Host {
        List<TvData.Channel> lineup();
        TvData data();
        /**
         * Dead channels are left out of the preview pool and tagged NO SIGNAL in their row;
         * favourites raise the preview odds and get a star.
         */
        boolean dead(TvData.Channel c);
        boolean fav(TvData.Channel c);
        boolean h24();
    }

    private final Host host;
    /**
     * `pickPromo` and `onDraw` tell the two kinds apart with `instanceof`.
     */
    private final List<Object> entries = new ArrayList<>(); // String header | Channel
    /**
     * Index into `entries` of the top visible row.
     */
    private int offset = 0;
    private boolean running;
    private long lastStep, lastPromo;

    private static final long STEP_MS = 1700;
    private static final long PROMO_MS = 7000;
    /**
     * The area below the header bar is split evenly into this many rows.
     */
    private static final int VISIBLE = 8;

    private final Paint bg = TvLook.fill(0);
    private final Paint headBar = TvLook.fill(0);
    private final Paint rowA = TvLook.fill(0);
    private final Paint rowB = TvLook.fill(0);
    private final Paint divider = TvLook.fill(0);
    private Paint brand, head, small, clockP, row, show, promoP;
    private int styled = -1;

    private void style() {
        TvLook.Look L = TvLook.L;
        bg.setColor(L.oneBg); headBar.setColor(L.oneHead);
        rowA.setColor(L.oneRowA); rowB.setColor(L.oneRowB);
        divider.setColor(L.oneDivider);
        // This typeface is used only for `small`.
        android.graphics.Typeface d = L.sentence ? L.body : L.title;
        brand = TvLook.text(L.title, L.oneBrand, 10);
        head = TvLook.text(L.title, L.text, 10);
        small = TvLook.text(d, L.textSoft, 10);
        clockP = TvLook.text(L.clock, L.text, 10);
        row = TvLook.text(L.title, L.text, 10);
        show = TvLook.text(L.bodyBold, L.text, 10);
        promoP = TvLook.text(L.title, 0xFFFFFFFF, 10);
        boolean s = L.sentence;
        brand.setLetterSpacing(s ? 0.0f : 0.2f);
        head.setLetterSpacing(s ? 0.0f : 0.08f);
        small.setLetterSpacing(s ? 0.0f : 0.06f);
        styled = TvLook.version;
    }

    private TvData.Channel promo;

    TvChannelOne(Context c, Host host) { super(c); this.host = host; }

    TvData.Channel promo() { return promo; }

    /**
     * Rebuilding first matters because `pickPromo` draws from `entries`; removing before posting
     * keeps a second `start()` from running two tick chains.
     */
    void start() {
        rebuild();
        running = true;
        lastStep = lastPromo = System.currentTimeMillis();
        pickPromo();
        removeCallbacks(tick);
        post(tick);
    }

    /**
     * The current `promo` is kept, so `promo()` still returns it after stopping.
     */
    void stop() {
        running = false;
        removeCallbacks(tick);
    }

    /** Lineup changed: (re)build the scrolling list, headers included. */
    void rebuild() {
        entries.clear();
        TvData data = host.data();
        String last = null;
        for (TvData.Channel c : host.lineup()) {
            // Skipping leaves `last` unchanged, so a built-in channel does not split a category
            // group.
            if (c.builtin) continue;                 // built-in channels are not listed
            // A header is added each time `primary` differs from the previous listed channel.
            // Grouped lineups get one header per category, but a category that reappears later
            // gets another header.
            if (!c.primary.equals(last)) {
                last = c.primary;
                entries.add("\u2605  " + data.label(last)
                        .toUpperCase(Locale.US) + "  \u2605");
            }
            entries.add(c);
        }
        // Keeps `offset` valid after the list shrinks.
        if (offset >= entries.size()) offset = 0;
    }

    /**
     * New "now showing" preview. Favorites get a 30% chance; dead
     * streams are excluded.
     */
    private void pickPromo() {
        List<TvData.Channel> all = new ArrayList<>();
        List<TvData.Channel> favs = new ArrayList<>();
        for (Object e : entries) {
            if (!(e instanceof TvData.Channel)) continue;
            TvData.Channel c = (TvData.Channel) e;
            if (host.dead(c)) continue;
            all.add(c);
            if (host.fav(c)) favs.add(c);
        }
        // With no live channels the previous `promo` stays, which is null before any pick and then
        // hides the preview box.
        if (all.isEmpty()) return;
        // Favourites can also come from `all`, so their real odds are higher; e.g. 2 favourites
        // among 10 channels give 0.3 + 0.7×0.2 = 0.44.
        List<TvData.Channel> pool =
                (!favs.isEmpty() && Math.random() < 0.3) ? favs : all;
        // `Math.random()` is below 1, so the index is always 0..size−1.
        promo = pool.get((int) (Math.random() * pool.size()));
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // A callback still queued after `stop()` returns without re-posting.
            if (!running) return;
            long now = System.currentTimeMillis();
            if (now - lastStep >= STEP_MS) {
                lastStep = now;
                // The modulo wraps back to the first entry after the last.
                if (!entries.isEmpty()) offset = (offset + 1) % entries.size();
            }
            if (now - lastPromo >= PROMO_MS) {
                lastPromo = now;
                pickPromo();
            }
            invalidate();
            // Waits for the next whole second (for the clock) or the next step, whichever comes
            // sooner, plus 10 ms so the threshold is passed. E.g. with now%1000=400 and the last
            // step 500 ms ago, this gives min(600, 1200) + 10 = 610 ms.
            postDelayed(this, Math.min(1000 - now % 1000,
                    STEP_MS - (now - lastStep)) + 10);
        }
    };

    @Override protected void onDraw(Canvas cv) {
        final int w = getWidth(), h = getHeight();
        final float u = h / 100f;
        if (styled != TvLook.version) style();
        brand.setTextSize(9 * u);
        head.setTextSize(4.2f * u);
        small.setTextSize(3.2f * u);
        clockP.setTextSize(10 * u);
        row.setTextSize(3.8f * u);
        show.setTextSize(3.2f * u);
        promoP.setTextSize(3.6f * u);

        cv.drawRect(0, 0, w, h, bg);
        // `ms` drives clock and date formatting, while `now` in seconds is used for schedule
        // lookups and the half-hour slots.
        long ms = System.currentTimeMillis(), now = ms / 1000;

        // ---- info banner: title | time/date | now showing ----
        // (right-aligned by measured width)
        cv.drawText(TvLook.ui("TORNELIN"), 4 * u, 13 * u, brand);
        cv.drawText(TvLook.ui("CHANNEL GUIDE"), 4 * u, 20 * u, head);
        cv.drawText(TvLook.ui("ALWAYS ON CHANNEL 1"), 4 * u, 26 * u, small);
        String clk = new SimpleDateFormat(
                host.h24() ? "H:mm:ss" : "h:mm:ss a", Locale.US).format(
                        new Date(ms));
        // The clock is right-aligned 4u from the right edge by subtracting its measured width.
        cv.drawText(clk, w - 4 * u - clockP.measureText(clk), 14 * u, clockP);
        // weekday + date
        String date = new SimpleDateFormat("EEEE, MMMM d", Locale.US)
                .format(new Date(ms)).toUpperCase(Locale.US);
        date = TvLook.ui(date);
        cv.drawText(date, w - 4 * u - small.measureText(date), 21 * u, small);
        if (promo != null) { // NOW SHOWING preview of a random channel
            // The preview box spans 38%–64% of the width and 4u–36u vertically, between the title
            // block and the clock.
            float pw = w * .26f, px = w * .38f;
            cv.drawRect(px, 4 * u, px + pw, 36 * u, rowA);
            cv.drawText(TvLook.ui("NOW SHOWING ON"),
                    px + 2 * u, 10 * u, small);
            cv.drawText(TvLook.ui("CHANNEL ") + promo.num,
                    px + 2 * u, 17 * u, head);
            cv.drawText(TvLook.fit(promoP, promo.name, pw - 4 * u),
                    px + 2 * u, 23 * u, promoP);
            // When no show is found for this second, the line shows the channel's category label
            // instead.
            TvData.Show pp = host.data().at(promo, now);
            String sub = pp != null ? pp.title
                    : TvLook.ui(host.data().label(promo.primary)
                    .toUpperCase(Locale.US));
            cv.drawText(TvLook.fit(small, sub, pw - 4 * u), px + 2 * u, 28.5f * u, small);
            // gentle blink of the OK hint
            if ((ms / 600) % 2 == 0)
                cv.drawText(TvLook.ui("PRESS OK TO TUNE IN"),
                        px + 2 * u, 34 * u, small);
        }

        // ---- guide: head bar banner with the 3 half-hour column heads ----
        float gy = 40 * u, gh = 6 * u, gx = w * .30f;
        // The bar sits at 40u and is 6u high; the left 30% (`gx`) is the channel column, and the
        // rest holds the three time columns.
        cv.drawRect(0, gy, w, gy + gh, headBar);
        // Floors epoch seconds to a multiple of 1800; e.g. 10:47:12 becomes 10:30, so the columns
        // read 10:30, 11:00 and 11:30 where the zone offset is a whole number of half hours.
        long hh = now / 1800 * 1800;
        String day = new SimpleDateFormat("EEE MMM d", Locale.US)
                .format(new Date(ms)).toUpperCase(Locale.US);
        cv.drawText(TvLook.ui(day),
                3 * u, gy + 4.4f * u, head);
        // Each column is (w − gx)/3 wide; e.g. w=1920 gives gx=576 and 448 px columns.
        for (int i = 0; i < 3; i++)
            cv.drawText(TvLook.clock((hh + i * 1800) * 1000L, host.h24()),
                    gx + i * (w - gx) / 3f + 1.5f * u, gy + 4.4f * u, head);

        // ---- program rows ----
        float top = gy + gh + 0.4f * u, rh = (h - top) / VISIBLE;
        // When there are fewer entries than rows, the modulo repeats entries to fill the screen;
        // an empty list draws no rows.
        for (int i = 0; i < VISIBLE && !entries.isEmpty(); i++) {
            Object e = entries.get((offset + i) % entries.size());
            float ry = top + i * rh;
            // Headers use the divider colour and are centred across the full width.
            if (e instanceof String) { // category header
                cv.drawRect(0, ry, w, ry + rh - 0.3f * u, divider);
                String s = TvLook.ui((String) e);
                cv.drawText(s, (w - head.measureText(s)) / 2,
                        ry + rh * .65f, head);
                continue;
            }
            TvData.Channel c = (TvData.Channel) e;
            // Stripes follow the screen row `i`, not the entry index, so the colours stay in place
            // while the content scrolls.
            cv.drawRect(0, ry, w, ry + rh - 0.3f * u, i % 2 == 0 ? rowA : rowB);
            // Non-favourites get a space in place of the star so the columns line up, and %4d pads
            // the number to four characters.
            String ch = (host.fav(c) ? "\u2605" : " ")
                    + String.format(Locale.US, "%4d ", c.num) + c.call;
            cv.drawText(TvLook.fit(row, ch, gx - 3 * u),
                    2 * u, ry + rh * .66f, row);
            TvData.Show p = host.data().at(c, now);
            String info = p != null
                    ? p.title + "   " + TvLook.ui("TIL ")
                    + TvLook.clock(p.stop * 1000L, host.h24())
                    : c.name + "   " + TvLook.ui(host.data().label(c.primary)
                            .toUpperCase(Locale.US));
            // Heights of 720 or more are tagged HD, smaller positive heights SD, and 0 or less get
            // no tag.
            if (c.height > 0) info += c.height >= 720 ? "   HD" : "   SD";
            if (host.dead(c)) info += "   " + TvLook.ui("NO SIGNAL");
            // The text is fitted to the program area's width minus 3u and starts 1.5u right of the
            // column edge.
            cv.drawText(TvLook.fit(show, info, w - gx - 3 * u),
                    gx + 1.5f * u, ry + rh * .64f, show);
        }
    }
}
