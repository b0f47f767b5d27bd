package com.tornelin.tv.games.holdem;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import com.tornelin.tv.games.Art;
import com.tornelin.tv.games.Kit;
import com.tornelin.tv.games.Palette;
import com.tornelin.tv.games.party.Cards;
import com.tornelin.tv.games.party.ClockLayer;
import com.tornelin.tv.games.party.Layer;
import com.tornelin.tv.games.party.Party;
import com.tornelin.tv.games.party.PartyScreen;
import com.tornelin.tv.games.party.SeatChip;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The felt and everything sitting on it: board cards, pot, seats, bets, hole
 * cards and results.
 */
final class HoldemTable {

    private final Holdem game;
    private final PartyScreen screen;

    final TableLayer layer;
    final ClockLayer clock;

    /// Table ellipse centre and radii plus the screen unit, set in layout().
    float centerX, centerY, radiusX, radiusY, unit;

    HoldemTable(Holdem game, PartyScreen screen) {
        this.game = game;
        this.screen = screen;

        layer = screen.addLayer(new TableLayer(screen));

        /// Turn clock; -1 when no clock is running.
        clock = screen.addLayer(new ClockLayer(screen, new ClockLayer.Source() {
            @Override
            public long total() { return Holdem.ACTION_MS; }
            @Override
            public long left() {
                // Reports -1 while no clock runs, otherwise the remaining time clamped at zero so
                // an overdue turn shows an empty clock instead of a negative one.
                return game.clockOn() ? Math.max(0L, game.clockLeft()) : -1L;
            }
        }));
    }

    void layout() {
        unit = screen.u;
        centerX = screen.W / 2f;
        centerY = screen.main.centerY();
        radiusX = screen.W * 0.36f;
        radiusY = screen.main.height() * 0.36f;
        // The hit rect pads the ellipse by four units and by five at the bottom, where the drop
        // shadow is offset downward.
        screen.tableR.set(centerX - radiusX - unit * 4, centerY - radiusY - unit * 4,
            centerX + radiusX + unit * 4, centerY + radiusY + unit * 5);
        layer.frame.set(screen.main);
        // The clock is a 5.8-unit square centred 12.6 units right of and 10.6 units below the
        // table centre; the turn text is aligned against its left edge.
        float cx = centerX + unit * 12.6f, cy = centerY + unit * 10.6f, s = unit * 5.8f;
        clock.frame.set(cx - s / 2, cy - s / 2, cx + s / 2, cy + s / 2);
    }

    /**
     * Keeps the table layer animating for the given time while cards are dealt.
     */
    void dealt(long ms) {
        layer.animateFor(ms);
    }

    /** Y of the community-card row. */
    float boardTop() { return centerY - unit * 12.4f; }

    /**
     * The table, from the rail inward: shadow, rail, cloth, weave, trim,
     * printed ring, wordmark and the five board slots.
     */
    void paintFelt(Canvas canvas) {
        Palette p = Palette.get();
        Cards.Felt f = Cards.felt();
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

        float lip = unit * 2;
        RectF outer = new RectF(centerX - radiusX - lip, centerY - radiusY - lip,
                centerX + radiusX + lip, centerY + radiusY + lip);

        /// Drop shadow under the rail; skipped in flat mode.
        if (!p.flat) {
            fill.setColor(0x99000000);
            // The blur is removed right after the shadow so the rail and cloth stay sharp.
            fill.setMaskFilter(new BlurMaskFilter(unit * 2.4f, BlurMaskFilter.Blur.NORMAL));
            canvas.drawOval(new RectF(outer.left, outer.top + unit * 1.4f,
                outer.right, outer.bottom + unit * 1.6f), fill);
            fill.setMaskFilter(null);
        }

        // Opaque black because the shader supplies the colour while the paint's alpha still
        // applies; flat mode then overrides the colour.
        fill.setColor(0xff000000);
        // The rail stays railB out to 93% of its radius, brightens to railA at 96.5% and returns
        // to railB at the edge, giving a thin highlight band.
        fill.setShader(p.flat ? null : ellipse(
            new int[] { f.railB, f.railB, f.railA, f.railB }, new float[] { 0, 0.93f, 0.965f, 1 },
            radiusX + lip, radiusY + lip, centerX, centerY));
        if (p.flat) fill.setColor(f.railA);
        canvas.drawOval(outer, fill);

        RectF face = new RectF(centerX - radiusX, centerY - radiusY,
            centerX + radiusX, centerY + radiusY);
        fill.setColor(0xff000000);
        /// Lit from above: a brighter centre, shifted slightly upward.
        fill.setShader(p.flat ? null : ellipse(
            new int[] { Kit.mix(f.a, 0xffffffff, 0.06f), f.b, f.c },
            new float[] { 0f, 0.62f, 1f }, radiusX, radiusY, centerX, centerY - radiusY * 0.15f));
        if (p.flat) fill.setColor(f.b);
        canvas.drawOval(face, fill);
        // The shader is cleared so the trim, ring and slots below use plain colours.
        fill.setShader(null);

        /// The weave: a dot grid clipped to the cloth.
        if (!p.flat) {
            // The clip is wrapped in save/restore so it only bounds the dot grid.
            canvas.save();
            Path clip = new Path();
            clip.addOval(face, Path.Direction.CW);
            canvas.clipPath(clip);
            fill.setColor(0x16000000);
            float step = unit * 0.8f, dot = unit * 0.14f;
            // About (2·radiusX/step)·(2·radiusY/step) dots are drawn per paint; raising the
            // 0.8-unit step thins the weave and the cost with it.
            for (float y = face.top; y < face.bottom; y += step)
                for (float x = face.left; x < face.right; x += step)
                    canvas.drawCircle(x, y, dot, fill);
            canvas.restore();
        }

        /// Inner trim line.
        fill.setStyle(Paint.Style.STROKE);
        fill.setStrokeWidth(unit * 0.3f);
        fill.setColor(Kit.alpha(f.trim, 0.55f));
        canvas.drawOval(new RectF(face.left + unit * 1.4f, face.top + unit * 1.4f,
            face.right - unit * 1.4f, face.bottom - unit * 1.4f), fill);

        /// Faint printed ring in the print colour.
        fill.setStrokeWidth(unit * 0.2f);
        fill.setColor(Kit.alpha(f.print, 0.35f));
        canvas.drawOval(new RectF(centerX - radiusX * 0.62f, centerY - radiusY * 0.62f,
            centerX + radiusX * 0.62f, centerY + radiusY * 0.62f), fill);
        fill.setStyle(Paint.Style.FILL);

        /// The table's wordmark, in the print colour.
        Paint mark = screen.sign(Art.text(p.title, f.print, unit * 3f, true), 0.30f);
        canvas.drawText(Palette.ui("TEXAS HOLD'EM"), centerX, centerY - unit * 15.2f, mark);

        /// The five slots for the board; the cards land on them.
        Paint slot = Cards.slotPaint(unit);
        float sw = unit * 9.6f;
        // Five 9.6-unit slots with four one-unit gaps make a 52-unit row centred on the table;
        // boardAndPot uses the same geometry so cards land on the slots.
        float left = centerX - (5 * sw + 4 * unit) / 2f;
        for (int i = 0; i < 5; i++) {
            float x = left + i * (sw + unit);
            Cards.slot(canvas, x, boardTop(), sw, unit, slot);
        }
    }

    private static RadialGradient ellipse(int[] colors, float[] stops,
                                          float rx, float ry, float cx, float cy) {
        // A unit-radius gradient at the origin, scaled by rx and ry and then translated, becomes
        // an ellipse; the translate is applied after the scale so the centre is not scaled.
        RadialGradient g = new RadialGradient(0, 0, 1, colors, stops, Shader.TileMode.CLAMP);
        Matrix m = new Matrix();
        m.setScale(rx, ry);
        m.postTranslate(cx, cy);
        g.setLocalMatrix(m);
        return g;
    }

    /**
     * The moving parts drawn over the felt.
     */
    final class TableLayer extends Layer {

        TableLayer(PartyScreen s) {
            super(s);
            /// Taps anywhere on the table go to the game.
            setOnClickListener(v -> game.tapTable());
        }

        Paint potPaint, turnPaint, resultPaint, chipsPaint, betPaint, handPaint, dealerPaint;

        @Override protected void restyle() {
            Palette p = screen.pal();
            potPaint = screen.sign(
                Art.text(p.title, p.accent, unit * 3.6f, false), 0.06f);
            /// Right-aligned so the text ends just left of the clock.
            turnPaint = screen.sign(
                Art.text(p.title, p.accent, unit * 3.4f, false), 0.08f);
            turnPaint.setTextAlign(Paint.Align.RIGHT);
            resultPaint = Art.text(p.bodyBold, 0xffffe9a0, unit * 2.4f, true);
            chipsPaint = screen.sign(
                Art.text(p.title, p.accent, unit * 2.6f, false), 0.04f);
            betPaint = screen.sign(
                Art.text(p.title, 0xffffffff, unit * 2.4f, false), 0.04f);
            /// Hand names.
            handPaint = Art.text(p.bodyBold, p.accent, unit * 2f, true);
            /// The letter on the dealer button.
            dealerPaint = Art.text(Palette.get().bodyBold, 0xff111111, unit * 2f, true);
        }

        @Override protected long movingUntil() {
            /// Latest time at which a board or hole card is still in flight.
            long u = 0;
            // Each board card flies for 350 ms, matching the cutoff in card().
            for (long at : game.boardAt) u = Math.max(u, at + 350L);
            int seats = game.inHand.size();
            for (String id : game.inHand) {
                Holdem.Seat s = game.seats.get(id);
                // Mirrors the stagger in seat(): the second hole card (i = 1) starts seats·110 ms
                // after dealtAt and flies 350 ms. With four seats that is 440 + 350 = 790 ms after
                // dealtAt. Change both places together.
                if (s != null) u = Math.max(u, s.dealtAt + seats * Holdem.DEAL_GAP + 350L);
            }
            return u;
        }

        /// Changes on: any move, any deal, the street, who is to act.
        @Override protected Object key() {
            StringBuilder sb = new StringBuilder();
            sb.append(game.phase).append('|').append(game.hand).append('|')
                .append(game.board).append('|').append(game.toAct)
                .append('|').append(game.button).append('|');
            if (game.results != null)
                for (Holdem.Result r : game.results) sb.append(r.text).append(';');
            sb.append('|');
            for (Party.PPlayer p : game.list()) {
                Holdem.Seat s = game.seat(p);
                // Takes the first six characters of the id, so ids must be at least six long or
                // append throws.
                sb.append(p.id, 0, 6).append(game.isAway(p) ? 'a' : '-')
                    .append(s.chips).append('/').append(s.bet)
                    .append(s.folded ? 'f' : '-').append(s.allin ? 'A' : '-')
                    .append(s.last).append(s.hand).append(';');
            }
            return sb.toString();
        }

        @Override protected void paint(Canvas canvas) {
            long time = now();
            Palette p = screen.pal();

            boardAndPot(canvas, time, p);

            /// Seats around the rim, in seat order.
            List<String> order = game.order;
            int seated = 0;
            for (String id : order) if (game.players.containsKey(id)) seated++;
            // Faces are revealed only in these two phases.
            boolean showing = "showdown".equals(game.phase) || "over".equals(game.phase);
            Set<String> winners = new HashSet<>();
            if (game.results != null)
                for (Holdem.Result r : game.results) winners.addAll(r.winners);
            // Players not folded, from live().
            int liveCount = game.live().size();

            int i = 0;
            for (String id : order) {
                Party.PPlayer pl = game.players.get(id);
                if (pl == null) continue;
                /// Evenly spaced on an ellipse, starting at the bottom.
                double a = i * 2 * Math.PI / Math.max(seated, 1) + Math.PI / 2;
                float x = screen.W * (0.5f + 0.41f * (float) Math.cos(a));
                float y = screen.main.top + screen.main.height() * (0.5f + 0.38f * (float) Math.sin(a));
                /// Hole cards show face up at showdown or game over, when more
                /// than one player is live.
                seat(canvas, pl, x, y, time, p, showing && liveCount > 1, winners.contains(id));
                i++;
            }
        }

        /// Community cards, the pot, who is to act and the results.
        private void boardAndPot(Canvas canvas, long time, Palette p) {
            float cw = unit * 9.6f, gap = unit;
            float left = centerX - (5 * cw + 4 * gap) / 2f;
            float top = boardTop();
            // At most five cards are drawn, even if the board list is longer.
            for (int i = 0; i < game.board.size() && i < 5; i++) {
                // A board card without a start time gets age = now, so it is drawn already
                // settled.
                long startedAt = i < game.boardAt.size() ? game.boardAt.get(i) : 0;
                card(canvas, game.board.get(i), left + i * (cw + gap), top, cw, time - startedAt);
            }

            int pot = game.potTotal();
            float potY = centerY + unit * 4.8f;
            /// Once results are in, an empty pot is not drawn.
            if (pot == 0 && game.results != null) pot = -1;
            if (pot >= 0) drawPot(canvas, pot, potY);

            if ("hand".equals(game.phase) && game.toAct != null) {
                String t = Palette.ui(game.name(game.toAct) + " TO ACT");
                /// Ends just short of the clock, vertically centred on it.
                canvas.drawText(Art.fit(turnPaint, t, unit * 60),
                    clock.frame.left - unit * 1.4f,
                    Art.mid(turnPaint, clock.frame.centerY()), turnPaint);
            }

            /// Results sit below the pot, or higher up when no pot is drawn.
            results(canvas, centerY + (pot >= 0 ? unit * 8.4f : unit * 2.4f));
        }

        /// The pot: a chip stack and its total.
        private void drawPot(Canvas canvas, int pot, float potY) {
            String ps = Palette.ui("POT " + pot);
            float tw = potPaint.measureText(ps);
            float chips = unit * 3.2f, total = chips + unit * 1.2f + tw;
            float pl = centerX - total / 2f;
            // A positive pot gets a stack of chips; an empty pot during play gets one red chip.
            if (pot > 0)
                Cards.stack(canvas, pot, pl + chips / 2, potY + unit * 0.6f, chips, null);
            else
                Cards.drawChip(canvas, Cards.chip(0xffd0122f, Math.round(chips)),
                    pl + chips / 2, potY, null);
            canvas.drawText(ps, pl + chips + unit * 1.2f,
                Art.mid(potPaint, potY), potPaint);
        }

        /// The hand's results, one line each in a dark box.
        private void results(Canvas canvas, float resultsY) {
            if (game.results == null || game.results.isEmpty()) return;
            float rowH = unit * 3.2f;
            /// Wide enough for the longest line, capped to the felt.
            float need = 0;
            for (Holdem.Result r : game.results)
                need = Math.max(need, resultPaint.measureText(r.text));
            // Lines are fitted to the box width less two units, so text past the 1.3·radiusX cap
            // is shortened rather than overflowing.
            float rw = Math.min(need + unit * 3.2f, radiusX * 1.3f);
            bounds.set(centerX - rw / 2, resultsY,
                centerX + rw / 2, resultsY + game.results.size() * rowH + unit * 1.4f);
            // box and bounds are shared across results, bets and hand names, so each use sets its
            // own colour and rect first.
            box.setColor(0x8c000000);
            canvas.drawRoundRect(bounds, unit, unit, box);
            for (int i = 0; i < game.results.size(); i++) {
                String line = Art.fit(resultPaint, Palette.ui(game.results.get(i).text),
                    rw - unit * 2);
                canvas.drawText(line, centerX,
                    Art.mid(resultPaint, resultsY + unit * 0.7f + (i + 0.5f) * rowH), resultPaint);
            }
        }

        /**
         * One card on its flight. A negative age means it is not dealt yet, so
         * nothing is drawn.
         */
        private void card(Canvas canvas, String code, float x, float y, float w, long age) {
            if (age < 0) return;
            if (age >= 350L) {
                Cards.draw(canvas, code, x, y, w, null);
                return;
            }
            /// Ease out: drops in from above, rotated, and fades in.
            float t = age / 350.0F;
            // Quadratic ease-out. At t = 0.5, e = 0.75: the card sits 1.25 units high, turned -2°,
            // and already fully opaque. Alpha reaches 255 once e ≥ 1/1.4, about 163 ms in.
            float e = 1 - (1 - t) * (1 - t);
            canvas.save();
            canvas.translate(0, -unit * 5 * (1 - e));
            canvas.rotate(-8 * (1 - e), x + w / 2, y + Cards.height(w) / 2);
            fade.setAlpha(Math.round(255 * Math.min(1, e * 1.4f)));
            Cards.draw(canvas, code, x, y, w, fade);
            canvas.restore();
        }
        final Paint fade = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Paint box = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint disc = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF bounds = new RectF();

        final SeatChip chip = new SeatChip();

        /**
         * One seat at the rim: hole cards, the dealer button, the name tag,
         * the chip count with any bet, and the hand name at showdown.
         */
        private void seat(Canvas canvas, Party.PPlayer pl, float x, float y,
                          long time, Palette p, boolean showdown, boolean winner) {
            Holdem.Seat s = game.seat(pl);
            boolean inHand = game.inHand.contains(pl.id);
            boolean face = showdown && inHand && !s.folded;

            /// Hole cards first, so the tag is drawn over them; each card's
            /// deal is staggered by the number of players in the hand.
            float w = unit * 25f;
            float hCard = unit * 6f;
            float cardTop = y - unit * 9.8f;
            if (inHand && !s.folded && !s.cards.isEmpty()) {
                float cw2 = hCard, g = unit * 0.4f;
                float cl = x - (cw2 * 2 + g) / 2f;
                int live = Math.max(1, game.inHand.size());
                for (int i = 0; i < s.cards.size(); i++) {
                    // Card i of this seat starts i·110·live ms after dealtAt, e.g. with three in
                    // hand the second card starts 330 ms after the first.
                    long at = s.dealtAt + i * Holdem.DEAL_GAP * live;
                    // Face-down hole cards pass a null code.
                    card(canvas, face ? s.cards.get(i) : null, cl + i * (cw2 + g), cardTop, cw2,
                        time - at);
                }
            }

            /// The dealer button, on the seat at the button index.
            if (game.button >= 0 && game.button < game.inHand.size()
                    && pl.id.equals(game.inHand.get(game.button))) {
                float r = unit * 1.7f;
                float dx = x + w / 2 - unit - r, dy = cardTop + unit * 2.6f + r;
                disc.setColor(0x66000000);
                canvas.drawCircle(dx, dy + unit * 0.3f, r, disc);
                disc.setColor(0xffffffff);
                canvas.drawCircle(dx, dy, r, disc);
                canvas.drawText("D", dx, Art.mid(dealerPaint, dy), dealerPaint);
            }

            /// The seat's current state in plain words.
            String action = s.allin ? "ALL IN"
                : !s.last.isEmpty() ? s.last
                : inHand ? "" : (s.chips > 0 ? "NEXT HAND" : "OUT");
            // A winner mark (2) takes precedence over the to-act mark (1), which only applies
            // during the hand phase.
            int mark = winner ? 2 : (pl.id.equals(game.toAct)
                && "hand".equals(game.phase) ? 1 : 0);
            /// Away is dimmed like folded; winners are never dimmed by folding
            /// or sitting out of the hand.
            boolean out = (s.folded || !inHand) && !winner || game.isAway(pl);
            float tagH = unit * 4.2f;
            float tagY = y - unit * 1f;
            chip.draw(canvas, pl, action, mark, out, x - w / 2, tagY, w, tagH, unit);

            /// Chips and any bet on one centred line beneath the tag.
            float bandY = tagY + tagH + unit * 1.9f;
            String stack = String.valueOf(s.chips);
            float ch = unit * 2.2f;
            float sw = chipsPaint.measureText(stack);
            // Bets are shown only during the hand phase; at showdown or after they are left out.
            String bet = s.bet > 0 && "hand".equals(game.phase) ? String.valueOf(s.bet) : null;
            float bw = bet == null ? 0 : betPaint.measureText(bet) + ch + unit * 2.2f;
            // Chip, 0.7-unit gap and stack text, plus a 1.6-unit gap and the bet pill when there
            // is a bet. The whole band is centred on the seat.
            float band = ch + unit * 0.7f + sw + (bet == null ? 0 : unit * 1.6f + bw);
            float bl = x - band / 2f;
            Bitmap peg = Cards.chip(0xffd0122f, Math.round(ch));
            Cards.drawChip(canvas, peg, bl + ch / 2, bandY, null);
            canvas.drawText(stack, bl + ch + unit * 0.7f, Art.mid(chipsPaint, bandY), chipsPaint);
            if (bet != null) {
                float bx = bl + ch + unit * 0.7f + sw + unit * 1.6f;
                bounds.set(bx, bandY - unit * 1.5f, bx + bw, bandY + unit * 1.5f);
                box.setColor(0x99000000);
                canvas.drawRoundRect(bounds, unit * 1.5f, unit * 1.5f, box);
                Cards.drawChip(canvas, Cards.chip(Cards.chipColor(s.bet), Math.round(ch)),
                    bx + unit * 0.4f + ch / 2, bandY, null);
                canvas.drawText(bet, bx + ch + unit * 1.1f,
                    Art.mid(betPaint, bandY), betPaint);
            }

            /// The hand name, shown only when the cards are face up.
            if (face && !s.hand.isEmpty()) {
                String h = Palette.ui(s.hand);
                float hw = handPaint.measureText(h) + unit * 2f, hy = bandY + unit * 3.4f;
                bounds.set(x - hw / 2, hy - unit * 1.4f, x + hw / 2, hy + unit * 1.4f);
                box.setColor(0x99000000);
                canvas.drawRoundRect(bounds, unit * 0.8f, unit * 0.8f, box);
                canvas.drawText(h, x, Art.mid(handPaint, hy), handPaint);
            }
        }
    }

}
