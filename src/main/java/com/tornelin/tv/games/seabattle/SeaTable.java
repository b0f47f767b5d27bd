/*
 * Draws the two-board sea battle table on a party screen and sends taps on either board to the
 * game. SeaTable owns the shared geometry: layout() must run after the screen is measured, setting
 * unit, cell, side, lab, the two grid rects and the middle column that every layer and paintOceans
 * read. paintOceans draws the static cards, labels, water and grid. Each OceanLayer draws its
 * admiral's chip, shots, sunk ships and fleet strip, MidLayer draws phase text, the last shot and
 * the queue, and a ClockLayer shows the turn timer. All state is read from the SeaBattle instance
 * at paint time, and shot() re-checks the oceans and animates the targeted one.
 */
package com.tornelin.tv.games.seabattle;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import com.tornelin.tv.games.Art;
import com.tornelin.tv.games.Kit;
import com.tornelin.tv.games.Palette;
import com.tornelin.tv.games.party.ClockLayer;
import com.tornelin.tv.games.party.Layer;
import com.tornelin.tv.games.party.Party;
import com.tornelin.tv.games.party.PartyScreen;
import com.tornelin.tv.games.party.SeatChip;
import com.tornelin.tv.games.seabattle.SeaBattle.Board;
import com.tornelin.tv.games.seabattle.SeaBattle.Last;
import com.tornelin.tv.games.seabattle.SeaBattle.Ship;

import java.util.List;
import java.util.Map;

/**
 * The sea battle table: two ocean layers, a middle layer (VS / turn / last shot / next in line)
 * and the turn clock.
 * Geometry is known only after measure — recomputed in layout(); taps on either ocean go
 * through a single place (SeaBattle.tapTable).
 */
final class SeaTable {
    /**
     * Side of the square board in cells; a shot index i maps row-major to column i % N and row i /
     * N.
     */
    private static final int N = 10;
    /**
     * How long a shot counts as fresh: the target ocean pulses the cell and keeps animating for
     * this many milliseconds after last.at.
     */
    private static final long FRESH_MS = 1400L;

    private final SeaBattle g;
    private final PartyScreen sc;
    final OceanLayer[] oceans = new OceanLayer[2]; // [0] — the first admiral, [1] — the second
    final MidLayer mid;
    final ClockLayer clock;
    /**
     * Geometry filled by layout(): unit copies the screen's unit, cell is one square's size, side
     * is the grid edge (N cells) and lab is the width of the coordinate label strip on the top and
     * left.
     */
    float unit, cell, side, lab;
    /**
     * Water rectangles of the two boards, label strips excluded; the index matches oceans.
     */
    final RectF[] grid = new RectF[]{new RectF(), new RectF()};
    final RectF midR = new RectF();
    /**
     * Cached fire sprite and the pixel size it was drawn for; -1 means nothing has been built yet.
     */
    private Bitmap fire;
    private int fireFor = -1;

    /**
     * Registers the two oceans, the middle layer and the clock with the screen and keeps the
     * returned references; none has geometry until layout() runs.
     */
    SeaTable(SeaBattle game, PartyScreen s) {
        g = game;
        sc = s;
        oceans[0] = sc.addLayer(new OceanLayer(sc, 0));
        oceans[1] = sc.addLayer(new OceanLayer(sc, 1));
        mid = sc.addLayer(new MidLayer(sc));
        // The clock's source reports -1 while the game's clock is off, otherwise the remaining
        // time clamped at zero, against a total of turnSec seconds in milliseconds.
        clock = sc.addLayer(new ClockLayer(sc, new ClockLayer.Source() {
            public long left() {
                return g.clockOn() ? Math.max(0L, g.clockLeft()) : -1L;
            }

            public long total() {
                return g.turnSec * 1000L;
            }
        }));
    }

    /**
     * Derives all geometry from the screen width and unit: two ocean columns flank a 36-unit
     * middle column, with 3 units of margin at each edge and 2 units beside the middle. With unit
     * 10 and width 1920: oceanW = (1920 - 60 - 360 - 40) / 2 = 730, lab = 32, cell = min(56, (730
     * - 32 - 12) / 10.2 ≈ 67.3) = 56, so side = 560 and each board is 592 wide.
     */
    void layout() {
        unit = sc.u;
        int w = sc.W;
        float midW = 36f * unit, side0 = 3f * unit;
        float oceanW = (w - side0 * 2 - midW - 2 * unit * 2) / 2f;
        lab = 3.2f * unit;
        // The cell is capped at 5.6 units; the extra 0.2 cell in the divisor leaves slack beside
        // the grid when width is the limit.
        cell = Math.min(5.6f * unit, (oceanW - lab - unit * 1.2f) / (N + 0.2f));
        side = cell * N;
        float boardW = lab + side;
        float boardH = lab + side;
        float headerH = 1.6f * unit, captionH = 4.4f * unit, bottomH = 3.2f * unit, gap = 1.8f * unit;
        // Panel stack from top to bottom: caption, header, labelled board, gap, fleet strip. With
        // unit 10 and cell 56 that is 44 + 16 + 592 + 18 + 32 = 702.
        float panelH = captionH + headerH + boardH + gap + bottomH;
        // Centers the panel vertically in the main area, but never closer than one unit to its
        // top; when the panel is taller than the area it starts at main.top + unit.
        float top = sc.main.top + Math.max(unit, (sc.main.height() - panelH) / 2f);
        float colL = side0, colR = w - side0 - oceanW;
        // Centers the board inside its column; in the worked case pad = (730 - 592) / 2 = 69,
        // putting the board lefts at 99 and 1160 + 69 = 1229.
        float pad = (oceanW - boardW) / 2f;
        float[] xs = new float[]{colL + pad, colR + pad};
        for (int i = 0; i < 2; i++) {
            // The grid begins after the left label strip, and below the caption, header and top
            // label strip.
            float gx = xs[i] + lab, gy = top + captionH + headerH + lab;
            grid[i].set(gx, gy, gx + side, gy + side);
            // The layer frame is the board widened by 2 units each side and by 0.8 units above and
            // below the whole panel.
            oceans[i].frame.set(xs[i] - unit * 2, top - unit * 0.8f,
                    xs[i] + boardW + unit * 2, top + panelH + unit * 0.8f);
        }
        midR.set(w / 2f - midW / 2f, sc.main.top, w / 2f + midW / 2f, sc.main.bottom);
        mid.frame.set(midR);
        // The clock is a 7.4-unit square centered horizontally, 33.5 units below the main area's
        // top, between the middle column's headline and its last-shot box.
        float clD = unit * 7.4f, clY = sc.main.top + unit * 33.5f;
        clock.frame.set(w / 2f - clD / 2f, clY - clD / 2f, w / 2f + clD / 2f, clY + clD / 2f);
        sc.tableR.set(0, sc.main.top, w, sc.main.bottom);
        fire = null; // rebuild on the cell size change
    }

    /** Re-checks both oceans after a state change. */
    void shot() {
        for (OceanLayer o : oceans) o.check();
        // A shot is animated only on the board that just got it: g.last.target.
        if (g.last == null) return;
        // A shot whose target is the second admiral (g.secondAdmiral) animates ocean 1. Any other target,
        // including null, animates ocean 0. The extra 50 ms lets one frame paint after the shot
        // stops counting as fresh, so the settled look is drawn.
        int i = (g.last.target != null && g.last.target.equals(g.secondAdmiral)) ? 1 : 0;
        oceans[i].animateFor(FRESH_MS + 50);
    }

    /** Static background of both oceans: card, coordinates, water, waves and grid. */
    void paintOceans(Canvas c) {
        // One Paint is reused for both boards, so every shader, mask filter and style set below is
        // undone before the next shape.
        Palette pal = Palette.get();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        // Coordinate label paint: the palette's title font in a fixed light blue at 2.3 units.
        Paint lp = sc.sign(Art.text(pal.title, 0xFF8FC4FF, unit * 2.3f, true), 0.02f);
        for (int i = 0; i < 2; i++) {
            RectF gr = grid[i];
            // The card encloses the left and top label strips plus a margin of 1.2 units (1.0
            // above the letters), so it is larger than the grid on every side.
            RectF fr = new RectF(gr.left - lab - unit * 1.2f, gr.top - lab - unit * 1.0f,
                    gr.right + unit * 1.2f, gr.bottom + unit * 1.2f);
            // Corner radius follows the palette but is never under 1.2 units.
            float rad = Math.max(1.2f, pal.radius) * unit;
            // Under everything: a soft shadow (none on flat).
            if (!pal.flat) {
                paint.setColor(0x80000000);
                paint.setMaskFilter(new BlurMaskFilter(unit * 1.8f, BlurMaskFilter.Blur.NORMAL));
                // The shadow is the card shape shifted down 0.8 units and extended a further unit
                // at the bottom, blurred by 1.8 units.
                c.drawRoundRect(new RectF(fr.left, fr.top + unit * 0.8f,
                        fr.right, fr.bottom + unit * 1f), rad, rad, paint);
                paint.setMaskFilter(null);
            }
            // The card of the ocean — a dark gradient.
            paint.setColor(0xFF000000);
            paint.setShader(new LinearGradient(0, fr.top, 0, fr.bottom,
                    0xF0081A3A, 0xF0030A1C, Shader.TileMode.CLAMP));
            c.drawRoundRect(fr, rad, rad, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(unit * 0.25f);
            // The card border is solid grey on flat palettes and the accent at 45% alpha
            // otherwise.
            paint.setColor(Kit.alpha(pal.flat ? 0xFF3A3F49 : pal.accent, pal.flat ? 1f : 0.45f));
            c.drawRoundRect(fr, rad, rad, paint);
            paint.setStyle(Paint.Style.FILL);

            // Letters along the top, numbers down the side.
            for (int k = 0; k < N; k++) {
                // Column letters come from SeaBattle.COLS, so it must hold at least N characters.
                String L = String.valueOf(SeaBattle.COLS.charAt(k));
                // Letters sit centered over each column in the top strip; the numbers 1..N sit
                // centered in the left strip, nudged 0.2 units further left.
                c.drawText(L, gr.left + cell * (k + 0.5f), Art.mid(lp, gr.top - lab / 2f), lp);
                c.drawText(String.valueOf(k + 1), gr.left - lab / 2f - unit * 0.2f,
                        Art.mid(lp, gr.top + cell * (k + 0.5f)), lp);
            }

            // The water: radial lightening near the top.
            paint.setColor(0xFF000000);
            // The gradient's center is 30% down the grid with a radius of 0.85 side, so the lower
            // corners (about 0.86 side away) reach the darkest stop.
            paint.setShader(new RadialGradient(gr.centerX(), gr.top + side * 0.3f, side * 0.85f,
                    new int[]{0xFF1460A8, 0xFF0D4585, 0xFF082E5E},
                    new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
            c.drawRoundRect(gr, unit * 0.6f, unit * 0.6f, paint);
            paint.setShader(null);
            // Hand-drawn waves on the water — quadratic lines, half a cell apart (none on flat).
            if (!pal.flat) {
                c.save();
                // Clipping keeps every wave stroke, curved bumps included, inside the water
                // rectangle.
                c.clipRect(gr);
                Path wp = new Path();
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(unit * 0.18f);
                paint.setColor(0x1AFFFFFF);
                // Twenty rows half a cell apart fill the ten-cell height; the first sits 0.3 cell
                // below the top.
                for (int wv = 0; wv < 20; wv++) {
                    float y = gr.top + (wv + 0.6f) * cell / 2f;
                    wp.reset();
                    wp.moveTo(gr.left, y);
                    for (float x = gr.left; x < gr.right; x += cell / 2f) {
                        int p = (int) ((x - gr.left) / (cell / 2f));
                        // Each half-cell segment bends up or down by 0.35 units, alternating along
                        // the row, and adding wv flips the pattern on each row so neighbours are
                        // out of phase; row 0 starts with an upward bump (dir -1), row 1 with a
                        // downward one.
                        float dir = ((p + wv) % 2 == 0) ? -1 : 1;
                        wp.quadTo(x + cell / 4f, y + dir * unit * 0.35f, x + cell / 2f, y);
                    }
                    c.drawPath(wp, paint);
                }
                c.restore();
            }
            // The thin grid is over the sea.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, unit * 0.16f));
            paint.setColor(0xA6031028);
            // Only the N - 1 interior lines are drawn; the outer edge is the rounded border
            // stroked next.
            for (int k = 1; k < N; k++) {
                c.drawLine(gr.left + cell * k, gr.top, gr.left + cell * k, gr.bottom, paint);
                c.drawLine(gr.left, gr.top + cell * k, gr.right, gr.top + cell * k, paint);
            }
            paint.setStrokeWidth(unit * 0.3f);
            paint.setColor(0xFF2A5A8A);
            c.drawRoundRect(gr, unit * 0.6f, unit * 0.6f, paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    /** The fire sprite for hits, cached per size. */
    private Bitmap fireBitmap() {
        // The sprite is 10% wider than a cell so flames spill over the cell edges, with an 8 px
        // minimum; with cell 56 it is 62 px square. It is rebuilt only when that size differs from
        // fireFor.
        int s = Math.max(8, Math.round(cell * 1.1f));
        if (fire != null && fireFor == s) return fire;
        Bitmap b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        float cx = s / 2f, cy = s / 2f, r = s / 2f;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        // Orange glow fading to transparent edges, then a bright core.
        p.setShader(new RadialGradient(cx, cy, r,
                new int[]{0xCCFF7A20, 0x66FF3A10, 0x00FF2000},
                new float[]{0.3f, 0.6f, 1f}, Shader.TileMode.CLAMP));
        // The outer glow fills the whole radius and is fully transparent at its edge.
        c.drawCircle(cx, cy, r, p);
        // The core uses 62% of the radius with its center lifted by 5% of the size, fading from
        // pale yellow through orange and red to transparent.
        p.setShader(new RadialGradient(cx, cy - s * 0.05f, r * 0.62f,
                new int[]{0xFFFFF6B0, 0xFFFF7A20, 0xFFC0121F, 0x00C0121F},
                new float[]{0f, 0.45f, 0.8f, 1f}, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, r * 0.62f, p);
        fire = b;
        fireFor = s;
        return fire;
    }

    /** One ocean: the admiral's seat chip, incoming shots, sunk ships and the fleet strip. */
    final class OceanLayer extends Layer {
        final SeatChip chip = new SeatChip();
        /**
         * These paints are shared by ship, roster and the shot marks, so color, stroke width and
         * shader are set before each use.
         */
        final Paint hull = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint bmp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Path path = new Path();
        final RectF r = new RectF();
        final int index; // 0 — the first admiral, 1 — the second
        /**
         * Label paint rebuilt in restyle(), used for the ADMIRAL LEFT line.
         */
        Paint name;

        OceanLayer(PartyScreen s, int idx) {
            super(s);
            index = idx;
            edge.setStyle(Paint.Style.STROKE);
            // Taps on either ocean go to one place in the game.
            setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    g.tapTable();
                }
            });
        }

        protected void restyle() {
            Palette pal = sc.pal();
            name = sc.sign(Art.text(pal.title, pal.faint, unit * 2.4f, true), 0.1f);
        }

        /**
         * Maps the layer index to that admiral's id, which can be null when the seat is empty.
         */
        String owner() {
            return index == 0 ? g.firstAdmiral : g.secondAdmiral;
        }

        // A shot at this ocean keeps it animating for FRESH_MS.
        protected long movingUntil() {
            // Reads g.last once so both checks see the same shot. Returns 0 with no shot, no
            // target or a shot at the other ocean; a shot here at 5000 ms gives 6400.
            Last l = g.last;
            return (l != null && l.target != null && l.target.equals(owner()))
                    ? l.at + FRESH_MS : 0;
        }

        // Owner, phase, turn, winner, readiness, away state, shots and fleet.
        protected Object key() {
            // Fields are joined with '|', and the shot map's text form, ships left and each ship's
            // first cell follow, so a new shot, a sinking or a moved fleet gives a different
            // string.
            String owner = owner();
            Board b = g.boardOf(owner);
            Party.PPlayer p = g.player(owner);
            StringBuilder k = new StringBuilder(g.phase).append('|').append(owner)
                    .append('|').append(g.turn).append('|').append(g.winner)
                    .append('|').append(g.ready.contains(owner))
                    .append('|').append(p != null && g.isAway(p)).append('|');
            if (b != null) {
                k.append(b.shots).append('|').append(b.left()).append('|');
                // First cells are concatenated without separators; a repositioned fleet shows as a
                // changed sequence.
                for (Ship s : b.ships) k.append(s.cells[0]);
            }
            return k.toString();
        }

        protected void paint(Canvas c) {
            String owner = owner();
            Board b = g.boardOf(owner);
            Party.PPlayer p = g.player(owner);
            Palette pal = sc.pal();
            RectF gr = grid[index];
            // Phases are compared as the literal strings place, battle and over.
            boolean battle = "battle".equals(g.phase), over = "over".equals(g.phase);

            // Seat chip: "READY"/"PLACING..." while placing, otherwise the ships left.
            float chipW = Math.min(unit * 34, side + lab), chipH = unit * 4.4f;
            // The chip is centered across labels plus grid, at most 34 units wide, and sits 6
            // units above the letter strip.
            float chipX = gr.left - lab + (side + lab - chipW) / 2f, chipY = gr.top - lab - unit * 6;
            if (p != null) {
                String pip = "place".equals(g.phase) ? (g.ready.contains(owner) ? "READY" : "PLACING...")
                        : (b == null ? 0 : b.left()) + " SHIPS LEFT";
                // Chip colour index: 1 for the admiral on turn during battle, else 2 for the
                // winner, else 3 for a ready admiral while placing, else 0; earlier tests take
                // precedence.
                int col = (battle && owner.equals(g.turn)) ? 1
                        : owner.equals(g.winner) ? 2
                        : ("place".equals(g.phase) && g.ready.contains(owner)) ? 3 : 0;
                chip.draw(c, p, pip, col, g.isAway(p), chipX, chipY, chipW, chipH, unit);
            } else if (owner != null) {
                c.drawText(Palette.ui("ADMIRAL LEFT"), gr.centerX() - lab / 2f,
                        Art.mid(name, chipY + unit * 2.2f), name);
            }
            // Without a board nothing further is drawn: no frame, ships, shots or fleet strip.
            if (b == null) return;

            // During battle the board of the admiral not on turn (the one being fired at) gets a frame.
            if (battle && !owner.equals(g.turn)) {
                // Two strokes: a wide translucent halo half a unit outside the grid, then a thin
                // solid border on the grid itself.
                r.set(gr.left - unit * 0.5f, gr.top - unit * 0.5f,
                        gr.right + unit * 0.5f, gr.bottom + unit * 0.5f);
                edge.setStrokeWidth(unit * 1.1f);
                edge.setColor(0x55FF5A4A);
                c.drawRoundRect(r, unit, unit, edge);
                edge.setStrokeWidth(unit * 0.35f);
                edge.setColor(0xFFFF5A4A);
                c.drawRoundRect(gr, unit * 0.6f, unit * 0.6f, edge);
            }

            // Its own fleet: only sunk ships, or the whole fleet once the game is over.
            for (Ship s : b.ships) {
                // Ships still afloat stay hidden until the game is over, then all are drawn with
                // their real sunk state.
                if (s.sunk() || over) ship(c, gr, s, s.sunk(), pal);
            }

            // The shots against its own fleet:
            // - A miss is a pale dot.
            // - A hit is the fire sprite.
            // - A fresh shot pulses and sends out a fading ring (0–900 ms).
            Last last = g.last;
            long tNow = now();
            // Fresh only when this ocean is the shot's target and less than FRESH_MS has passed
            // since last.at.
            boolean fresh = last != null && owner.equals(last.target)
                    && tNow - last.at < FRESH_MS;
            // Fetched once per paint; it is redrawn only when the cell size changed.
            Bitmap fireB = fireBitmap();
            for (Map.Entry<Integer, String> e : b.shots.entrySet()) {
                int i = e.getKey();
                // Row-major index to cell center: i = 37 gives column 7, row 3, so the center is
                // 7.5 and 3.5 cells from the grid corner.
                float cx0 = gr.left + ((i % N) + 0.5f) * cell;
                float cy0 = gr.top + ((i / N) + 0.5f) * cell;
                float pulse = 1f;
                if (fresh && last.i == i) {
                    // The scale follows half a sine over each 700 ms, rising from 1 to 1.35 at 350
                    // ms and back, so a fresh shot pulses twice within FRESH_MS.
                    pulse = 1 + (float) Math.sin(((tNow - last.at) % 700) / 700f * Math.PI) * 0.35f;
                    // A ring spreading out around the fresh cell (0–900 ms).
                    float ring = Math.min(1f, (tNow - last.at) / 900f);
                    edge.setStrokeWidth(unit * 0.3f);
                    edge.setColor(Kit.alpha("hit".equals(e.getValue()) ? 0xFFFFB060 : 0xFFE8F4FF, (1 - ring) * 0.8f));
                    // The ring radius grows from 0.3 to 1.1 cells while alpha falls from 0.8 to 0;
                    // after 900 ms it stays full size but invisible until the shot stops being
                    // fresh.
                    c.drawCircle(cx0, cy0, cell * (0.3f + 0.8f * ring), edge);
                }
                if ("hit".equals(e.getValue())) {
                    // The whole sprite is stretched into a square scaled by pulse around the cell
                    // center.
                    float dd = fireB.getWidth() * pulse;
                    r.set(cx0 - dd / 2, cy0 - dd / 2, cx0 + dd / 2, cy0 + dd / 2);
                    c.drawBitmap(fireB, null, r, bmp);
                } else {
                    // A miss is a faint halo of 0.3 cell radius under a brighter 0.16-cell core,
                    // both scaled by pulse.
                    dot.setColor(0x40E8F4FF);
                    c.drawCircle(cx0, cy0, cell * 0.3f * pulse, dot);
                    dot.setColor(0xEEE8F4FF);
                    c.drawCircle(cx0, cy0, cell * 0.16f * pulse, dot);
                }
            }
            // Asks for the remaining fresh time: 400 ms after the shot this requests 1000 ms more.
            if (fresh) animateFor(FRESH_MS - (tNow - last.at)); // keep animating while the shot is fresh

            // The fleet strip below the board; sunk ships are struck through.
            roster(c, b, gr, pal);
        }

        /** One ship on the board: a rounded hull with a pointed bow, coloured by status. */
        private void ship(Canvas c, RectF gr, Ship sh, boolean sunk, Palette pal) {
            // Takes cells as ordered from first to last, so start is the top-left cell and end the
            // bottom-right; ax..by spans the whole ship inset by 14% of a cell.
            int start = sh.cells[0], end = sh.cells[sh.cells.length - 1];
            // Horizontal when the second cell is the first plus one; single-cell ships take the
            // vertical branch.
            boolean horizontal = sh.cells.length > 1 && sh.cells[1] - sh.cells[0] == 1;
            float m = cell * 0.14f;
            float ax = gr.left + (start % N) * cell + m, ay = gr.top + (start / N) * cell + m;
            float bx = gr.left + (end % N + 1) * cell - m, by = gr.top + (end / N + 1) * cell - m;
            path.reset();
            // thick is the hull width after both insets and tip the bow length; with cell 56, m ≈
            // 7.8, thick ≈ 40.3 and tip ≈ 28.2.
            float thick = cell - m * 2, tip = thick * 0.7f;
            if (horizontal) {
                // Horizontal ships point right: the rounded body stops 0.6 tip short of the right
                // edge and a triangle from bx - tip to bx forms the bow, overlapping the body.
                RectF body = new RectF(ax, ay, bx - tip * 0.6f, by);
                path.addRoundRect(body, thick / 2, thick / 2, Path.Direction.CW);
                path.moveTo(bx - tip, ay);
                path.lineTo(bx, (ay + by) / 2);
                path.lineTo(bx - tip, by);
                path.close();
            } else {
                // Vertical ships point up the same way: the body starts 0.6 tip down and the
                // triangle's apex sits at ay.
                RectF body = new RectF(ax, ay + tip * 0.6f, bx, by);
                path.addRoundRect(body, thick / 2, thick / 2, Path.Direction.CW);
                path.moveTo(ax, ay + tip);
                path.lineTo((ax + bx) / 2, ay);
                path.lineTo(bx, ay + tip);
                path.close();
            }
            // Sunk hulls are flat dark red; afloat hulls get a grey gradient across their width,
            // so the gradient axis depends on orientation.
            if (sunk) {
                hull.setShader(null);
                hull.setColor(0xFF3A1010);
            } else {
                hull.setColor(0xFF000000);
                hull.setShader(horizontal
                        ? new LinearGradient(0, ay, 0, by, 0xFF9AA6B6, 0xFF4E5868, Shader.TileMode.CLAMP)
                        : new LinearGradient(ax, 0, bx, 0, 0xFF9AA6B6, 0xFF4E5868, Shader.TileMode.CLAMP));
            }
            c.drawPath(path, hull);
            // Cleared at once because hull is reused for the flat deck, bridge and roster fills.
            hull.setShader(null);
            edge.setStrokeWidth(unit * 0.28f);
            edge.setColor(sunk ? 0xFFFF5A4A : 0xFF20262E);
            c.drawPath(path, edge);
            if (!sunk) { // deck stripe and bridge
                hull.setColor(0x66FFFFFF);
                // The deck stripe runs along the centerline up to the bow; the bridge is a block
                // near the stern, the left end for horizontal and the bottom end for vertical
                // ships.
                if (horizontal) {
                    c.drawRect(ax + thick * 0.4f, (ay + by) / 2 - unit * 0.1f,
                            bx - tip, (ay + by) / 2 + unit * 0.1f, hull);
                    hull.setColor(0xFF3A424E);
                    c.drawRoundRect(new RectF(ax + thick * 0.35f, ay + thick * 0.25f,
                                    ax + thick * 1.05f, by - thick * 0.25f),
                            unit * 0.3f, unit * 0.3f, hull);
                } else {
                    c.drawRect((ax + bx) / 2 - unit * 0.1f, ay + tip,
                            (ax + bx) / 2 + unit * 0.1f, by - thick * 0.4f, hull);
                    hull.setColor(0xFF3A424E);
                    c.drawRoundRect(new RectF(ax + thick * 0.25f, by - thick * 1.05f,
                                    bx - thick * 0.25f, by - thick * 0.35f),
                            unit * 0.3f, unit * 0.3f, hull);
                }
            }
        }

        /** The fleet strip: each ship as a rounded bar as long as its size, sunk ones struck through. */
        private void roster(Canvas c, Board b, RectF gr, Palette pal) {
            // cw is the length per ship cell, g0 the gap between bars and ch the bar height.
            float cw = unit * 1.5f, g0 = unit * 1.6f, ch = unit * 1.3f;
            float total = 0;
            for (Ship s : b.ships) total += s.size * cw;
            // Strip width is the sum of size × cw plus one gap fewer than the ships; sizes 4, 3
            // and 2 give 9 × 1.5 + 2 × 1.6 = 16.7 units, centered 2.6 units below the grid.
            total += (b.ships.size() - 1) * g0;
            float x = gr.centerX() - total / 2f, y = gr.bottom + unit * 2.6f;
            for (Ship s : b.ships) {
                float w = s.size * cw;
                r.set(x, y - ch / 2f, x + w, y + ch / 2f);
                hull.setShader(null);
                hull.setColor(s.sunk() ? 0xFF8A1020 : 0xFF8FA0B4);
                c.drawRoundRect(r, ch / 2f, ch / 2f, hull);
                if (s.sunk()) { // strike-through
                    edge.setStrokeWidth(unit * 0.25f);
                    edge.setColor(0xFFFF5A4A);
                    // The strike runs from lower left to upper right, reaching 0.3 units past each
                    // end of the bar.
                    c.drawLine(x - unit * 0.3f, y + unit * 0.9f, x + w + unit * 0.3f, y - unit * 0.9f, edge);
                }
                x += w + g0;
            }
        }
    }

    /** The middle of the battle: VS / turn / last shot / next in line — independent of the oceans. */
    final class MidLayer extends Layer {
        final SeatChip chip = new SeatChip();
        final Paint box = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF r = new RectF();
        /**
         * Text paints rebuilt in restyle(); paint() also changes lastP's size, so it resets that
         * size each time.
         */
        Paint vs, msg, who, lastP, head;

        MidLayer(PartyScreen s) {
            super(s);
            edge.setStyle(Paint.Style.STROKE);
        }

        protected void restyle() {
            Palette pal = sc.pal();
            vs = sc.sign(Art.text(pal.title, pal.accent, unit * 10, true), 0.06f);
            msg = sc.sign(Art.text(pal.title, pal.accent, unit * 4.2f, true), 0.08f);
            who = Art.text(pal.bodyBold, pal.text, unit * 3.2f, true);
            lastP = Art.text(pal.bodyBold, 0xFFC9E4FF, unit * 2.5f, true);
            head = sc.sign(Art.text(pal.title, pal.accent, unit * 2.6f, true), 0.16f);
        }

        // Every move changes the turn / the last shot / the seats on the next-in-line — the key catches it.
        protected Object key() {
            // Covers phase, turn, clock length and every field of the last shot, then for each
            // queue entry from index 2 on the first six characters of the id, an away mark and the
            // win count.
            StringBuilder k = new StringBuilder(g.phase).append('|').append(g.turn).append('|')
                    .append(g.turnSec).append('|');
            if (g.last != null)
                k.append(g.last.by).append(g.last.cell).append(g.last.hit).append(g.last.sunk);
            k.append('|');
            for (int i = 2; i < g.queue.size(); i++) {
                Party.PPlayer p = g.player(g.queue.get(i));
                if (p != null) k.append(p.id, 0, 6).append(g.isAway(p) ? 'a' : '-')
                        .append(g.wins.get(p.id));
            }
            return k.toString();
        }

        protected void paint(Canvas c) {
            Palette pal = sc.pal();
            float x = midR.centerX(), midW = midR.width();
            // Vertical slots below main.top in units: headline at 12, clock at 33.5 (set in
            // layout), last shot at 44, queue at 53.
            float cy = sc.main.top + unit * 12;
            if ("place".equals(g.phase)) {
                if (!pal.flat) {
                    // On non-flat palettes an offset copy of VS is drawn in signTop, 0.6 units
                    // right and down, then the shared paint is set back to the accent for the main
                    // VS.
                    vs.setColor(pal.signTop);
                    c.drawText("VS", x + unit * 0.6f, cy + unit * 0.6f, vs);
                    vs.setColor(pal.accent);
                }
                c.drawText("VS", x, cy, vs);
                c.drawText(Art.fit(msg, Palette.ui("HIDE YOUR FLEET"), midW), x, cy + unit * 9, msg);
            } else if ("battle".equals(g.phase)) {
                Party.PPlayer on = g.player(g.turn);
                // Shows the name of the player on turn, or nothing when that player is missing.
                c.drawText(Art.fit(who, on == null ? "" : on.name, midW), x, cy + unit * 2, who);
                c.drawText(Art.fit(msg, Palette.ui("FIRES!"), midW), x, cy + unit * 7.6f, msg);
            } else if ("over".equals(g.phase)) {
                c.drawText(Art.fit(msg, Palette.ui("BATTLE OVER"), midW), x, cy + unit * 7.6f, msg);
            }
            // The last shot, shrunk to fit the middle column.
            Last lst = g.last;
            float cy2 = sc.main.top + unit * 44;
            if (lst != null) {
                // Reads SUNK THE plus the ship name when sunk is non-empty, otherwise HIT! or
                // MISS.
                String txt = lst.by + " → " + lst.cell + ": "
                        + (!lst.sunk.isEmpty() ? "SUNK THE " + lst.sunk + "!" : lst.hit ? "HIT!" : "MISS");
                lastP.setColor(lst.hit ? 0xFFFFB08A : 0xFFC9E4FF);
                // The loop below shrinks the shared paint in place, 0.1 unit per step, until the
                // text fits midW - 3 units or the size reaches 1.7 units; with unit 10 and midW
                // 360 the text must fit 330 px starting from 25 px.
                lastP.setTextSize(unit * 2.5f);
                while (lastP.measureText(txt) > midW - unit * 3
                        && lastP.getTextSize() > unit * 1.7f)
                    lastP.setTextSize(lastP.getTextSize() - unit * 0.1f);
                // The box is 4.8 units high across the column less half a unit each side, and gets
                // a red border only for hits.
                r.set(midR.left + unit * 0.5f, cy2 - unit * 2.4f,
                        midR.right - unit * 0.5f, cy2 + unit * 2.4f);
                box.setColor(0x66000000);
                c.drawRoundRect(r, unit, unit, box);
                if (lst.hit) {
                    edge.setStrokeWidth(unit * 0.25f);
                    edge.setColor(0xFFFF5A4A);
                    c.drawRoundRect(r, unit, unit, edge);
                }
                c.drawText(Palette.ui(txt), x, Art.mid(lastP, cy2), lastP);
            }
            // Next in line — strip of the chips of the turn order.
            List<String> q = g.queue;
            // Queue entries 0 and 1 are skipped; the strip appears only with a third entry and
            // outside the lobby.
            if (q.size() > 2 && !"lobby".equals(g.phase)) {
                float cy3 = sc.main.top + unit * 53;
                c.drawText(Palette.ui("NEXT IN LINE"), x, cy3, head);
                float rY = cy3 + unit * 2, ch = unit * 4f;
                int shown = 0;
                // At most six chips are drawn; missing players are skipped without taking a slot,
                // so rows stay 1.2 chip heights apart with no holes.
                for (int i = 2; i < q.size() && shown < 6; i++) {
                    Party.PPlayer p = g.player(q.get(i));
                    if (p == null) continue;
                    // Players absent from wins show 0 wins.
                    int w = g.wins.containsKey(p.id) ? g.wins.get(p.id) : 0;
                    chip.draw(c, p, Kit.count(w, "WIN"), 0, g.isAway(p),
                            midR.left + unit * 0.5f, rY + shown * ch * 1.2f, midW - unit, ch, unit);
                    shown++;
                }
            }
        }
    }
}
