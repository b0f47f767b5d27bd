/*
 * Paints a blackjack table for a party screen, in two parts. The first is a static felt backdrop
 * (rail, cloth, printed slogans, chip rack, shoe, discard pile) drawn by paintFelt. The second is
 * a TableLayer plus a ClockLayer that the constructor registers on the PartyScreen. All geometry
 * lives in fields that layout() derives from the screen's unit, width and main rect, so layout()
 * has to run before any painting. TableLayer reads the live Blackjack state (phase, dealer cards
 * and their deal times, the hole-card flags, seats and hands). It turns that state into the dealer
 * row, the phase line and one seat per player. It also supplies a state key string and an
 * animation deadline built from the same timestamps its card animations use.
 */
package com.tornelin.tv.games.blackjack;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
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

import java.util.Arrays;
import java.util.List;

// Draws the blackjack table: the felt with its markings, the chip rack, shoe and discards,
// the dealer's hand, and every seat around the rail (cards, status plate, bet, chips).
final class BlackjackTable {
    /**
     * Game state that every painter here reads; nothing in this class writes to it.
     */
    private final Blackjack blackjack;
    private final PartyScreen screen;

    final TableLayer layer;     // the dealer's hand, the phase line and the seats
    final ClockLayer clock;     // the bet/action countdown

    /**
     * Copied from screen.u in layout(); every size below is a multiple of it.
     */
    float unitScale;
    /**
     * top is the straight upper edge of the felt, which hangs down from it as the lower half of an
     * ellipse centred at (centerX, top).
     */
    float centerX, top;
    float feltRadiusX, feltRadiusY;
    /**
     * Inner ellipse on which the seats are placed, 15 units narrower and 12.6 units shorter than
     * the felt.
     */
    float tableRadiusX, tableRadiusY;

    BlackjackTable(Blackjack blackjack, PartyScreen screen) {
        this.blackjack = blackjack;
        this.screen = screen;
        layer = screen.addLayer(new TableLayer(screen));
        // Reports -1 when the clock is off; otherwise the remaining time is clamped so it never
        // goes below zero.
        clock = screen.addLayer(new ClockLayer(screen, new ClockLayer.Source() {
            public long left() { return blackjack.clockOn() ? Math.max(0L, blackjack.clockLeft()) : -1L; }

            // Full length of the countdown: BET_MS during the bet phase, PLAY_MS in any other
            // phase.
            public long total() { return "bet".equals(blackjack.phase) ? Blackjack.BET_MS : Blackjack.PLAY_MS; }
        }));
    }

    /**
     * Recomputes all geometry from the screen, so call it again after the screen is resized. The
     * felt width is capped at 120 units and kept 3 units from each side. The felt depth is chosen
     * so its lowest point lands at y = 93.6 units. Example with u = 10 and main.top = 0: top = 4,
     * feltRadiusY = 932, and the bottom sits at 936.
     */
    void layout() {
        unitScale = screen.u;
        centerX = screen.W / 2f;
        top = screen.main.top + unitScale * 0.4f;
        feltRadiusX = Math.min(centerX - unitScale * 3, unitScale * 120);
        feltRadiusY = unitScale * 93.6f - top;
        tableRadiusX = feltRadiusX - unitScale * 15;
        tableRadiusY = feltRadiusY - unitScale * 12.6f;
        // Publishes the felt's bounds, padded by 2 units on each side and spanning the full main
        // height, through screen.tableR.
        screen.tableR.set(centerX - feltRadiusX - unitScale * 2, screen.main.top,
                centerX + feltRadiusX + unitScale * 2, screen.main.bottom);
        layer.frame.set(screen.main);
        // This local centerX shadows the field. The clock is a square with a radius of 3.7 units,
        // centred 19 units right of the table centre and 49.4 units down.
        float centerX = this.centerX + unitScale * 19, centerY = unitScale * 49.4f, radius = unitScale * 3.7f;
        clock.frame.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
    }

    void animateCards(long milliseconds) { layer.animateFor(milliseconds); }

    // The felt: the rail, the cloth and its markings, the chip rack, the shoe and the discards.
    void paintFelt(Canvas canvas) {
        Palette palette = Palette.get();
        Cards.Felt felt = Cards.felt();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        float rail = unitScale * 2.8f;
        // rail: a ring drawn under the cloth, with a drop shadow unless the palette is flat
        Path outer = half(feltRadiusX + rail / 2, feltRadiusY + rail / 2);
        // Built on a unit circle and stretched onto the rail ellipse by the matrix. The stops at
        // .955 to 1 put the highlight in the outer few percent, where the rail actually shows.
        RadialGradient railShader = new RadialGradient(0, 0, 1, new int[]{
                felt.railB, felt.railB, felt.railA, felt.railB}, new float[]{0, .955f, .982f, 1},
                Shader.TileMode.CLAMP);
        Matrix railMatrix = new Matrix();
        railMatrix.setScale(feltRadiusX + rail / 2, feltRadiusY + rail / 2);
        railMatrix.postTranslate(centerX, top);
        railShader.setLocalMatrix(railMatrix);
        if (!palette.flat) {
            paint.setColor(0x80000000);
            paint.setMaskFilter(new BlurMaskFilter(unitScale * 2, BlurMaskFilter.Blur.NORMAL));
            canvas.save();
            canvas.translate(0, unitScale * 0.8f);
            canvas.drawPath(outer, paint);
            canvas.restore();
            paint.setMaskFilter(null);
        }
        paint.setShader(palette.flat ? null : railShader);
        // The colour only shows when the shader is null, which happens for flat palettes.
        paint.setColor(felt.railA);
        canvas.drawPath(outer, paint);
        // cloth
        Path cloth = half(feltRadiusX - rail / 2, feltRadiusY - rail / 2);
        RadialGradient clothShader = new RadialGradient(0, 0, 1, new int[]{
                felt.a, felt.b, felt.c}, new float[]{0, .6f, 1}, Shader.TileMode.CLAMP);
        Matrix clothMatrix = new Matrix();
        // Stretched .9 wide and 1.1 tall, with its centre shifted a quarter of the depth down, so
        // the bright centre sits lower on the cloth than the straight top edge.
        clothMatrix.setScale(feltRadiusX * .9f, feltRadiusY * 1.1f);
        clothMatrix.postTranslate(centerX, top + feltRadiusY * .25f);
        clothShader.setLocalMatrix(clothMatrix);
        paint.setShader(palette.flat ? null : clothShader);
        paint.setColor(felt.b);
        canvas.drawPath(cloth, paint);
        // Cleared so the stipple and later fills draw in solid colour.
        paint.setShader(null);
        // stipple texture, skipped in flat palettes
        if (!palette.flat) {
            canvas.save();
            canvas.clipPath(cloth);
            paint.setColor(0x1A000000);
            float spacing = unitScale * .8f;
            // Dots go on a 0.8-unit grid over the whole bounding rectangle; the clip to the cloth
            // path trims them to the ellipse.
            for (float y = top; y < top + feltRadiusY; y += spacing)
                for (float x = centerX - feltRadiusX; x < centerX + feltRadiusX; x += spacing)
                    canvas.drawCircle(x, y, unitScale * .14f, paint);
            canvas.restore();
        }
        // soft shadow along the top edge
        paint.setColor(0xFF000000);
        paint.setShader(new LinearGradient(0, top, 0, top + unitScale * 2, 0x66000000, 0x00000000, Shader.TileMode.CLAMP));
        canvas.drawRect(centerX - feltRadiusX, top, centerX + feltRadiusX, top + unitScale * 2, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(unitScale * .28f);
        paint.setColor(Kit.alpha(felt.trim, .7f));
        canvas.drawPath(arc(feltRadiusX - rail / 2 - unitScale * 1.2f, feltRadiusY - rail / 2 - unitScale * 1.2f), paint);
        paint.setStyle(Paint.Style.FILL);
        Paint mark = screen.sign(Art.text(palette.title, felt.print, unitScale * 3.6f, false), .18f);
        onArc(canvas, Palette.ui("BLACKJACK PAYS 3 TO 2"), unitScale * 50, unitScale * 30.6f, mark);
        // Shrinks the shared paint for the second, larger arc of text.
        mark.setTextSize(unitScale * 2.5f);
        onArc(canvas, Palette.ui("DEALER STANDS ON SOFT 17"), unitScale * 57, unitScale * 35, mark);
        // the chip rack
        rack(canvas, felt, palette);
        // the dealing shoe + the discard
        shoe(canvas, centerX + unitScale * 31, top + unitScale * 2.4f, palette);
        discards(canvas, centerX - unitScale * 43, top + unitScale * 1.6f);
    }

    /**
     * Returns a closed lower half-ellipse hanging below top. The arc starts at the left point and
     * sweeps -180 degrees through the bottom, and close() adds the straight top edge.
     */
    private Path half(float halfRadiusX, float halfRadiusY) {
        Path path = new Path();
        path.moveTo(centerX - halfRadiusX, top);
        path.arcTo(new RectF(centerX - halfRadiusX, top - halfRadiusY,
                centerX + halfRadiusX, top + halfRadiusY), 180, -180, false);
        path.close();
        return path;
    }

    /**
     * The same lower curve as half(), left open for strokes and text paths.
     */
    private Path arc(float halfRadiusX, float halfRadiusY) {
        Path path = new Path();
        path.addArc(new RectF(centerX - halfRadiusX, top - halfRadiusY,
                centerX + halfRadiusX, top + halfRadiusY), 180, -180);
        return path;
    }

    /**
     * Centres the text along the arc by offsetting it by half the difference between the arc's
     * measured length and the text width.
     */
    private void onArc(Canvas canvas, String text, float radiusX, float radiusY, Paint paint) {
        Path path = arc(radiusX, radiusY);
        canvas.drawTextOnPath(text, path, (new PathMeasure(path, false).getLength() - paint.measureText(text)) / 2, 0, paint);
    }

    /**
     * A tray 30 units wide at the top edge of the felt with ten slots of 3 units each. The colour
     * list mirrors itself around the middle. Each slot is inset 0.2 units and narrowed by 0.4
     * units, so slots have gaps between them.
     */
    private void rack(Canvas canvas, Cards.Felt felt, Palette palette) {
        float rackWidth = unitScale * 30, rackHeight = unitScale * 2.6f;
        float rackLeft = centerX - rackWidth / 2;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Kit.mix(felt.railB, 0xFF000000, .2f));
        canvas.drawRoundRect(rackLeft - unitScale * .5f, top, rackLeft + rackWidth + unitScale * .5f,
                top + rackHeight + unitScale * .5f, unitScale * .5f, unitScale * .5f, paint);
        int[] slots = {0xFFE8E8E8, 0xFFD0122F, 0xFF2F6FE4, 0xFF17A673, 0xFF1A1A1E,
                0xFF8A2FC4, 0xFF1A1A1E, 0xFF17A673, 0xFF2F6FE4, 0xFFD0122F};
        float width = rackWidth / slots.length;
        for (int index = 0; index < slots.length; index++) {
            float slotLeft = rackLeft + width * index + unitScale * .2f;
            paint.setColor(0xFF000000);
            // The dark-light-dark gradient across each slot gives the chip stacks a rounded look.
            paint.setShader(new LinearGradient(slotLeft, 0, slotLeft + width - unitScale * .4f, 0, new int[]{
                    Kit.mix(slots[index], 0xFF000000, .25f), Kit.mix(slots[index], 0xFFFFFFFF, .3f),
                    Kit.mix(slots[index], 0xFF000000, .25f)}, null, Shader.TileMode.CLAMP));
            canvas.drawRect(slotLeft, top, slotLeft + width - unitScale * .4f, top + rackHeight, paint);
            paint.setShader(null);
            paint.setColor(0x33FFFFFF);
            // Faint lines every 0.55 units, starting 0.5 units down, mark the chip edges within
            // each slot.
            for (float notch = top + unitScale * .5f; notch < top + rackHeight; notch += unitScale * .55f)
                canvas.drawRect(slotLeft, notch, slotLeft + width - unitScale * .4f, notch + unitScale * .08f, paint);
        }
    }

    /**
     * The whole shoe is tilted -6 degrees about its bottom-left corner. A face-down card, turned a
     * further -72 degrees, is drawn first so the box covers part of it.
     */
    private void shoe(Canvas canvas, float left, float shoeTop, Palette palette) {
        float width = unitScale * 13, shoeHeight = unitScale * 6.2f;
        Cards.Felt felt = Cards.felt();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.save();
        canvas.rotate(-6, left, shoeTop + shoeHeight);
        canvas.save();
        canvas.rotate(-72, left + unitScale * 1.2f, shoeTop + shoeHeight * .55f);
        Cards.draw(canvas, null, left - unitScale * 1.6f, shoeTop + shoeHeight * .55f - unitScale * 2.7f, unitScale * 3.9f, null);
        canvas.restore();
        // the box
        Path box = new Path();
        // The top-left corner is inset 2.2 units, which slants the box's left side.
        box.moveTo(left + unitScale * 2.2f, shoeTop);
        box.lineTo(left + width, shoeTop);
        box.lineTo(left + width, shoeTop + shoeHeight);
        box.lineTo(left, shoeTop + shoeHeight);
        box.close();
        // A translucent copy offset by (0.4, 0.6) units serves as the drop shadow.
        paint.setColor(0x66000000);
        canvas.save();
        canvas.translate(unitScale * .4f, unitScale * .6f);
        canvas.drawPath(box, paint);
        canvas.restore();
        paint.setColor(0xFF000000);
        paint.setShader(new LinearGradient(0, shoeTop, 0, shoeTop + shoeHeight,
                Kit.mix(felt.railA, 0xFFFFFFFF, .12f), felt.railB, Shader.TileMode.CLAMP));
        canvas.drawPath(box, paint);
        paint.setShader(null);
        // A light strip near the top of the box, ruled with thin dark ticks every half unit.
        paint.setColor(0xFFE8EBF2);
        canvas.drawRect(left + unitScale * 4, shoeTop + unitScale * .7f, left + width - unitScale * 1.2f,
                shoeTop + unitScale * 1.6f, paint);
        paint.setColor(0x33000000);
        for (float cut = left + unitScale * 4.4f; cut < left + width - unitScale * 1.2f; cut += unitScale * .5f)
            canvas.drawRect(cut, shoeTop + unitScale * .7f, cut + unitScale * .08f, shoeTop + unitScale * 1.6f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(unitScale * .25f);
        paint.setColor(Kit.alpha(felt.trim, .7f));
        canvas.drawPath(box, paint);
        canvas.restore();
    }

    /**
     * Four face-down cards tilted -14, -10, -6 and -2 degrees, each 0.18 units higher than the
     * last, so the pile builds upward.
     */
    private void discards(Canvas canvas, float left, float stackTop) {
        for (int index = 0; index < 4; index++) {
            canvas.save();
            canvas.rotate(index * 4 - 14, left + unitScale * 2.7f, stackTop + unitScale * 3.8f);
            Cards.draw(canvas, null, left, stackTop - index * unitScale * .18f, unitScale * 5.4f, null);
            canvas.restore();
        }
    }

    // The dealer's hand, the phase line and every seat around the rail: cards, the status plate,
    // the bet stack and the chip count.
    final class TableLayer extends Layer {
        /**
         * Draws each seat's name and status plate.
         */
        final SeatChip chip = new SeatChip();
        /**
         * Its alpha is changed per card while the card fades in during its deal animation.
         */
        final Paint fade = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Paint box = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Reused for every pill and active-hand ring, so drawing allocates no rectangles.
         */
        final RectF r = new RectF();
        /**
         * Null until restyle() runs.
         */
        Paint label, phaseP, tag, amount, chipsP, total;

        TableLayer(PartyScreen screen) {
            super(screen);
            edge.setStyle(Paint.Style.STROKE);
            ring.setStyle(Paint.Style.STROKE);
            // A tap anywhere on the layer is forwarded to the game.
            setOnClickListener(view -> blackjack.tapTable());
        }

        /**
         * Rebuilds the text paints from the current palette. Sizes are taken from unitScale, so
         * they follow the most recent layout().
         */
        protected void restyle() {
            Palette palette = screen.pal();
            label = screen.sign(Art.text(palette.title, Kit.mix(palette.accent, 0xFFFFFFFF, .45f), unitScale * 2.6f, true), .18f);
            phaseP = screen.sign(Art.text(palette.title, palette.accent, unitScale * 4.4f, false), .1f);
            phaseP.setTextAlign(Paint.Align.RIGHT);
            tag = screen.sign(Art.text(palette.title, 0xFFFFFFFF, unitScale * 2.4f, true), .04f);
            amount = screen.sign(Art.text(palette.title, 0xFFFFFFFF, unitScale * 2.5f, false), .04f);
            chipsP = screen.sign(Art.text(palette.title, palette.accent, unitScale * 2.6f, false), .04f);
            total = screen.sign(Art.text(palette.title, 0xFFFFFFFF, unitScale * 3.4f, true), .06f);
        }

        /**
         * Returns the latest moment any animation is still running. Each card needs 350 ms after
         * its deal time, and the hole card also needs its 320 ms flip. Example: dealerAt[1] = 1000
         * and holeAt = 1200 give a flip start of 1350 and a deadline of at least 1670.
         */
        protected long movingUntil() {
            // the cloth keeps animating until the last dealt card has landed
            long until = 0;
            for (long time : blackjack.dealerAt) until = Math.max(until, time + 350);
            for (Blackjack.Seat seat : blackjack.seats.values())
                for (Blackjack.Hand hand : seat.hands)
                    for (long time : hand.at) until = Math.max(until, time + 350);
            // ...and until the hole-card flip has finished
            if (blackjack.holeShown && blackjack.dealerAt.size() > 1)
                until = Math.max(until, Math.max(blackjack.holeAt, blackjack.dealerAt.get(1) + 350) + 320);
            return until;
        }

        /**
         * Encodes every state value the painting depends on except the clock. It covers phase,
         * hole flag and dealer cards, then per player the first six characters of the id, the away
         * flag, chips, bet, ready flag, active hand and each hand's cards, result, done flag and
         * bet.
         */
        protected Object key() {
            StringBuilder key = new StringBuilder(blackjack.phase).append('|').append(blackjack.holeShown)
                    .append('|').append(blackjack.dealer).append('|');
            for (Party.PPlayer player : blackjack.list()) {
                Blackjack.Seat seat = blackjack.seatFor(player);
                key.append(player.id, 0, 6).append(blackjack.isAway(player) ? 'a' : '-')
                        .append(seat.chips).append('/').append(seat.bet).append(seat.ready ? 'r' : '-').append(seat.active);
                for (Blackjack.Hand hand : seat.hands)
                    key.append('[').append(hand.cards).append(hand.result).append(hand.done).append(hand.bet).append(']');
                key.append(';');
            }
            return key.toString();
        }

        protected void paint(Canvas canvas) {
            long time = now();
            Palette palette = screen.pal();
            dealerArea(canvas, time, palette);
            // the phase line beside the clock
            if ("bet".equals(blackjack.phase) || "play".equals(blackjack.phase) || "dealer".equals(blackjack.phase)) {
                String phase = Palette.ui("bet".equals(blackjack.phase) ? "PLACE YOUR BETS"
                        : "play".equals(blackjack.phase) ? "PLAY YOUR HANDS" : "THE DEALER PLAYS");
                boolean clockOn = blackjack.clockOn();
                // With the clock running, the text is right-aligned to end 1.8 units left of the
                // clock; without it, the text is centred on the table.
                phaseP.setTextAlign(clockOn ? Paint.Align.RIGHT : Paint.Align.CENTER);
                float textLeft = clockOn ? clock.frame.left - unitScale * 1.8f : centerX;
                // The shadow copy is offset 0.3 units right and down, and is skipped in flat
                // palettes.
                if (!palette.flat) {
                    phaseP.setColor(0x99000000);
                    canvas.drawText(phase, textLeft + unitScale * .3f, Art.mid(phaseP, clock.frame.centerY()) + unitScale * .3f, phaseP);
                }
                phaseP.setColor(palette.accent);
                canvas.drawText(phase, textLeft, Art.mid(phaseP, clock.frame.centerY()), phaseP);
            }
            // seats, outermost first so the middle ones paint over
            List<Party.PPlayer> players = blackjack.list();
            int count = players.size();
            Integer[] order = new Integer[count];
            for (int seat = 0; seat < count; seat++) order[seat] = seat;
            // Sorts seats by distance from the middle index, farthest first. Arrays.sort on
            // objects is stable, so ties keep index order. Example with 4 seats: distances 1.5,
            // .5, .5, 1.5 give the order 0, 3, 1, 2.
            Arrays.sort(order, (left, right) -> -Float.compare(Math.abs(left - (count - 1) / 2f), Math.abs(right - (count - 1) / 2f)));
            for (int slot = 0; slot < count; slot++) {
                int seatIndex = order[slot];
                seat(canvas, players.get(seatIndex), seatIndex, count, time, palette);
            }
        }

        /**
         * Lays the dealer's cards out centred under the DEALER label. Cards whose deal time is
         * still in the future are skipped. A pill shows the up-card value until the hole card has
         * finished flipping, and the full total after that.
         */
        private void dealerArea(Canvas canvas, long time, Palette palette) {
            if (blackjack.dealer.isEmpty()) return;
            float cardWidth = unitScale * 11, cardHeight = Cards.height(cardWidth);
            float cardTop = top + unitScale * 6.4f;
            canvas.drawText(Palette.ui("DEALER"), centerX, top + unitScale * 5.2f, label);
            int count = blackjack.dealer.size();
            // Cards sit 1.2 units apart, but the gap shrinks so the whole row spans at most 64
            // units. Example with u = 10, card width 110 and 7 cards: min(122, 640 / 6) = 106.7,
            // so the cards overlap slightly.
            float gap = count <= 1 ? 0 : Math.min(cardWidth + unitScale * 1.2f, unitScale * 64f / (count - 1));
            float left = centerX - ((count - 1) * gap + cardWidth) / 2;
            int shown = 0;
            for (int index = 0; index < count; index++) {
                // A card without a timestamp counts as dealt at 0, so it is drawn already settled.
                long dealtAt = index < blackjack.dealerAt.size() ? blackjack.dealerAt.get(index) : 0;
                if (time < dealtAt) continue;
                shown++;
                String card = blackjack.dealer.get(index);
                float cardLeft = left + gap * index;
                if (index == 1) {
                    // the hole card: face down until it is revealed, then a 320 ms flip
                    long flipAt = Math.max(blackjack.holeAt, dealtAt + 350);
                    if (!blackjack.holeShown || time < flipAt) {
                        card(canvas, null, cardLeft, cardTop, cardWidth, time - dealtAt, 0);
                        // Keeps the layer animating through the flip, with 20 ms to spare past its
                        // 320 ms.
                        if (blackjack.holeShown) layer.animateFor(flipAt + 340 - time);
                    } else if (time - flipAt < 320) {
                        float t = (time - flipAt) / 320f;
                        // |cos(pi t)| narrows the card from 1 to 0 at the midpoint and back to 1.
                        // The face switches from back to front at t = .5, and the .02 floor avoids
                        // a zero-width scale.
                        float scaleX = Math.abs((float) Math.cos(t * Math.PI));
                        canvas.save();
                        canvas.scale(Math.max(.02f, scaleX), 1,
                                cardLeft + cardWidth / 2, cardTop + cardHeight / 2);
                        Cards.draw(canvas, t < .5f ? null : card, cardLeft, cardTop, cardWidth, null);
                        canvas.restore();
                    } else card(canvas, card, cardLeft, cardTop, cardWidth, time - dealtAt, 0);
                } else card(canvas, card, cardLeft, cardTop, cardWidth, time - dealtAt, 0);
            }
            if (shown == 0) return;
            String readout;
            // The same moment the flip ends, so the total never appears while the card still looks
            // face down.
            if (blackjack.holeShown && time >= Math.max(blackjack.holeAt, (blackjack.dealerAt.size() > 1
                    ? blackjack.dealerAt.get(1) : 0L) + 350) + 320) {
                Blackjack.Total total = Blackjack.total(blackjack.dealer);
                readout = total.t > 21 ? "BUST (" + total.t + ")"
                        : total.bj ? "BLACKJACK" : String.valueOf(total.t);
            } else readout = String.valueOf(Blackjack.rankValue(blackjack.dealer.get(0)));
            pill(canvas, Palette.ui(readout), centerX, cardTop + cardHeight + unitScale * 2.4f,
                    total, 0xB3000000, unitScale * 4);
        }

        /**
         * A negative time since the deal draws nothing, and 350 ms or more draws the card at rest.
         * In between, an ease-out curve 1-(1-t)² slides the card down from 6 units above, turns it
         * from -8 degrees to its final angle, and fades it in. The fade reaches full opacity at
         * eased = 1/1.4. Example: 175 ms gives t = .5, eased = .75, an offset of -1.5 units, -2
         * degrees and full alpha.
         */
        private void card(Canvas canvas, String card, float left, float cardTop, float width, long fromDeal, float angle) {
            if (fromDeal < 0) return;
            if (fromDeal >= 350) {
                if (angle == 0) Cards.draw(canvas, card, left, cardTop, width, null);
                else {
                    canvas.save();
                    canvas.rotate(angle, left + width / 2, cardTop + Cards.height(width) / 2);
                    Cards.draw(canvas, card, left, cardTop, width, null);
                    canvas.restore();
                }
                return;
            }
            float t = fromDeal / 350f, eased = 1 - (1 - t) * (1 - t);
            canvas.save();
            canvas.translate(0, unitScale * -6f * (1 - eased));
            canvas.rotate((1 - eased) * -8 + angle, left + width / 2, cardTop + Cards.height(width) / 2);
            fade.setAlpha(Math.round(Math.min(1, eased * 1.4f) * 255));
            Cards.draw(canvas, card, left, cardTop, width, fade);
            canvas.restore();
        }

        /**
         * Draws a rounded box sized to the text plus 2.4 units of padding, using the shared box
         * paint and rect.
         */
        private void pill(Canvas canvas, String text, float centerX, float centerY, Paint paint, int fill, float height) {
            float width = paint.measureText(text) + unitScale * 2.4f;
            r.set(centerX - width / 2, centerY - height / 2, centerX + width / 2, centerY + height / 2);
            box.setColor(fill);
            canvas.drawRoundRect(r, unitScale * .9f, unitScale * .9f, box);
            canvas.drawText(text, centerX, Art.mid(paint, centerY), paint);
        }

        private void seat(Canvas canvas, Party.PPlayer player, int index, int count, long time, Palette palette) {
            Blackjack.Seat seat = blackjack.seatFor(player);
            // Seats are 20 degrees apart, symmetric about the middle seat, on the inner ellipse.
            // Example with 3 seats: angles -20, 0 and 20; the outer seats sit at sin 20 ≈ .34 of
            // the radius sideways and cos 20 ≈ .94 of it down, so the middle seat is lowest.
            double angle = Math.toRadians((index - (count - 1) / 2.0) * 20);
            float seatX = centerX + tableRadiusX * (float) Math.sin(angle);
            float seatY = top + tableRadiusY * (float) Math.cos(angle);
            boolean away = blackjack.isAway(player);
            // the bet circle and the stack on it
            float signY = seatY - unitScale * 5.6f;
            float signR = unitScale * 2.6f;
            Cards.Felt felt = Cards.felt();
            box.setColor(Kit.alpha(felt.c, .6f));
            canvas.drawCircle(seatX, signY, signR, box);
            ring.setStrokeWidth(unitScale * .22f);
            ring.setColor(felt.print);
            canvas.drawCircle(seatX, signY, signR, ring);
            int betTotal;
            // During betting the pending seat bet is shown; afterwards it is the sum of the hands'
            // own bets.
            if ("bet".equals(blackjack.phase)) betTotal = seat.bet;
            else {
                betTotal = 0;
                for (Blackjack.Hand hand : seat.hands) betTotal += hand.bet;
            }
            if (betTotal > 0) {
                Cards.stack(canvas, betTotal, seatX, signY + unitScale * .7f, unitScale * 3.4f, null);
                String show = String.valueOf(betTotal);
                amount.setColor(0x99000000);
                // A dark copy offset 0.3 units right and 0.25 down sits under the white amount.
                canvas.drawText(show, seatX + signR + unitScale * .9f, Art.mid(amount, signY) + unitScale * .25f, amount);
                amount.setColor(0xFFFFFFFF);
                canvas.drawText(show, seatX + signR + unitScale * .6f, Art.mid(amount, signY), amount);
            }
            // the hand(s)
            int hands = seat.hands.size();
            if (hands > 0) {
                float cardWidth = unitScale * 6.6f, cardHeight = Cards.height(cardWidth);
                // The 23-unit width is split evenly among the hands, and each hand is centred in
                // its share. Example with u = 10 and 2 hands: spread 115, centres at seatX - 57.5
                // and seatX + 57.5.
                float spread = unitScale * 23 / hands;
                float baseline = seatY - unitScale * 11.4f;
                for (int hand = 0; hand < hands; hand++) {
                    Blackjack.Hand h = seat.hands.get(hand);
                    float centerOfHand = seatX - unitScale * 23 / 2 + spread * hand + spread / 2;
                    int cardCount = h.cards.size();
                    // The fan step is capped at 2.9 units and shrinks so the fanned cards, plus
                    // 0.6 units, fit inside the hand's share.
                    float fan = cardCount <= 1 ? 0 : Math.min(unitScale * 2.9f,
                            (spread - cardWidth - unitScale * .6f) / (cardCount - 1));
                    // Each later card is also raised half a unit, so the fan climbs.
                    float step = unitScale * .5f;
                    float fanLeft = centerOfHand - (cardWidth + fan * (cardCount - 1)) / 2;
                    float fanTop = baseline - cardHeight;
                    // active hand ring
                    if ("play".equals(blackjack.phase) && hand == seat.active && !h.done) {
                        r.set(fanLeft - unitScale * .7f, fanTop - step * (cardCount - 1) - unitScale * .7f,
                                fanLeft + cardWidth + fan * (cardCount - 1) + unitScale * .7f, baseline + unitScale * .7f);
                        box.setColor(Kit.alpha(palette.accent, .22f));
                        canvas.drawRoundRect(r, unitScale, unitScale, box);
                        edge.setStrokeWidth(unitScale * .3f);
                        edge.setColor(palette.accent);
                        canvas.drawRoundRect(r, unitScale, unitScale, edge);
                    }
                    // The total pill waits until every card in the hand has reached its deal time.
                    boolean settled = true;
                    for (int card = 0; card < cardCount; card++) {
                        long dealtAt = card < h.at.size() ? h.at.get(card) : 0;
                        if (time < dealtAt) settled = false;
                        long fromDeal = time - dealtAt;
                        String face = h.cards.get(card);
                        float cardLeft = fanLeft + fan * card, cardTop = fanTop - step * card;
                        card(canvas, face, cardLeft, cardTop, cardWidth, fromDeal, 0);
                    }
                    if (settled) {
                        Blackjack.Total total = Blackjack.total(h.cards);
                        // A result takes priority. A natural reads BLACKJACK only when the seat
                        // has a single hand, and a finished hand shows its plain total. Otherwise
                        // a soft total under 21 is prefixed with SOFT.
                        String mark = h.result != null ? h.result
                                : total.bj && hands == 1 ? "BLACKJACK"
                                : h.done ? String.valueOf(total.t)
                                : (total.soft && total.t < 21 ? "SOFT " : "") + total.t;
                        // Green for results starting WIN or BLACKJACK, red for BUST or LOSE, a
                        // darkened accent for an unresolved single-hand natural, and translucent
                        // black for everything else.
                        int fill = h.result != null && (h.result.startsWith("WIN") || h.result.startsWith("BLACKJACK")) ? 0xFF12916A
                                : h.result != null && (h.result.startsWith("BUST") || h.result.startsWith("LOSE")) ? 0xFF8A1020
                                : h.result == null && total.bj && hands == 1 ? Kit.mix(palette.accent, 0xFF000000, .35f)
                                : 0xB3000000;
                        pill(canvas, Palette.ui(mark), centerOfHand, baseline + unitScale * 1.6f, tag, fill, unitScale * 3);
                    }
                }
            }
            // status plate
            String status;
            if ("bet".equals(blackjack.phase))
                status = seat.bet <= 0 ? "NO BET" : "BET " + seat.bet + (seat.ready ? " \u2713" : "");
            else if (hands <= 0) status = "SITTING OUT";
            else status = "BET " + betTotal;
            boolean stillPlaying = "play".equals(blackjack.phase) && seat.hands.stream().anyMatch(hand -> !hand.done);
            // Passed to the plate as 1 while any hand is still unfinished in play, 3 once a seat
            // with a bet is ready in the bet phase, and 0 otherwise.
            int state = stillPlaying ? 1 : "bet".equals(blackjack.phase) && seat.ready && seat.bet > 0 ? 3 : 0;
            float plateWidth = unitScale * 22, plateHeight = unitScale * 4.2f;
            chip.draw(canvas, player, status, state, away,
                    seatX - plateWidth / 2, seatY - plateHeight / 2, plateWidth, plateHeight, unitScale);
            // chips
            String chips = String.valueOf(seat.chips);
            float chipWidth = chipsP.measureText(chips);
            float coinSize = unitScale * 2.2f;
            // Centres the coin, a 0.8-unit gap and the chip count as one block, 2.2 units below
            // the plate.
            float blockLeft = seatX - (coinSize + unitScale * .8f + chipWidth) / 2;
            float blockCenterY = seatY + plateHeight / 2 + unitScale * 2.2f;
            Cards.drawChip(canvas, Cards.chip(0xFFD0122F, Math.round(coinSize)), blockLeft + coinSize / 2, blockCenterY, null);
            canvas.drawText(chips, blockLeft + coinSize + unitScale * .8f, Art.mid(chipsP, blockCenterY), chipsP);
        }
    }
}
