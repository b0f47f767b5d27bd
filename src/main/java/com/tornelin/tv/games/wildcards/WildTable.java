/*
 * Draws the card table: a felt oval, the draw and discard piles, the seat panels, a turn timer
 * ring and cards flying between them, plus a ranked score panel drawn onto a caller-supplied
 * canvas. The constructor registers four layers on the PartyScreen, and layout() then derives
 * every size and position from the screen's unit u and its main rect. The layers read that shared
 * geometry (u, cardW, cardH, seatW, seatH and the pile centres) together with live game state, so
 * layout() has to run before any of them paints or any flight is started. Seat centres come from
 * seatAt(), which places players on an ellipse. The flight methods queue Flight records that
 * FlyLayer animates frame by frame.
 */
package com.tornelin.tv.games.wildcards;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.animation.PathInterpolator;

import com.tornelin.tv.games.Art;
import com.tornelin.tv.games.Kit;
import com.tornelin.tv.games.Palette;
import com.tornelin.tv.games.party.Layer;
import com.tornelin.tv.games.party.Party;
import com.tornelin.tv.games.party.PartyScreen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** All the table drawing: felt, card piles, seat rings, flights,
 *  and the score panel. */
final class WildTable {

    /**
     * Duration of draw and reshuffle flights. PLAY_MS also sets the delay before game.landed is
     * called after a played card.
     */
    private static final long DRAW_MS = 420L;
    private static final long PLAY_MS = 520L;

    private final WildCards game;
    private final PartyScreen screen;
    /**
     * The four layers are package-visible so the game can reach them directly, for example
     * fly.flights.
     */
    final CenterLayer center;
    final SeatsLayer seatsL;
    final RingLayer ring;
    final FlyLayer fly;

    /**
     * Felt oval in screen space, inset 13% of main's size on every side; set in layout() and
     * painted by paintTable().
     */
    final RectF felt = new RectF();

    // layout unit, copied from the screen
    float u;
    // crazy state the felt was last painted for
    private boolean tableCrazy;

    // --- card-sized box used for the center piles ---
    float cardW, cardH;         // 13u x 19.2u
    /**
     * Full panel size; seatAt() gives the panel's centre, so each panel spans half of these each
     * side of it.
     */
    float seatW, seatH;         // 21 x 17.4u seat panel

    // center pile positions (screen space)
    float drawX, drawY, discX, discY;

    /**
     * Curve for play flights: it rises steeply and then settles gently, which gives a quick toss
     * and a soft landing.
     */
    private final PathInterpolator playEase =
            new PathInterpolator(0.3f, 0.6f, 0.3f, 1f);
    /**
     * Ease-in curve for draw and reshuffle flights: it starts slowly and accelerates toward the
     * end point.
     */
    private final PathInterpolator drawEase =
            new PathInterpolator(0.42f, 0f, 1f, 1f);

    /**
     * Each layer is created against the same screen and registered in this order: center, seats,
     * ring, then fly.
     */
    WildTable(WildCards game, PartyScreen screen) {
        this.game = game;
        this.screen = screen;
        center = screen.addLayer(new CenterLayer(screen));
        seatsL = screen.addLayer(new SeatsLayer(screen));
        ring = screen.addLayer(new RingLayer(screen));
        fly = screen.addLayer(new FlyLayer(screen));
    }

    /** (Re)compute table geometry. */
    void layout() {
        // The local copy shadows the field only to keep the arithmetic below short; both hold the
        // same value.
        this.u = screen.u;
        float u = this.u;
        cardW = 13f * u;
        // The height follows the card art's aspect ratio, so the piles match the bitmaps WildFaces
        // produces.
        cardH = cardW * WildFaces.RATIO;
        seatW = 21f * u;
        seatH = 17.4f * u;

        // Every layer frame is the whole main rect, so all layers share one screen-space
        // coordinate system with seatAt() and the pile centres.
        screen.tableR.set(screen.main);
        center.frame.set(screen.main);
        seatsL.frame.set(screen.main);
        ring.frame.set(screen.main);
        fly.frame.set(screen.main);
        // Example: main at 0,0 and 1000x600 gives a felt from 130,78 to 870,522.
        felt.set(screen.main.left + screen.main.width() * 0.13f,
                screen.main.top + screen.main.height() * 0.13f,
                screen.main.right - screen.main.width() * 0.13f,
                screen.main.bottom - screen.main.height() * 0.13f);

        // decks centered on the felt, side by side
        float cx = screen.main.centerX(), cy = screen.main.centerY();
        // Each pile sits half a card plus 2.5u from the centre, which leaves a 5u gap between the
        // piles. With u=10, cardW=130, so drawX=cx-90 and discX=cx+90.
        drawX = cx - (cardW / 2f + u * 2.5f);
        discX = cx + (cardW / 2f + u * 2.5f);
        discY = drawY = cy;
        // seat bitmap cache is geometry sized - rebuild on demand
        seatsL.fan = null;
    }

    /** A new deal: repaint the felt if the crazy state flipped, and
     *  drop any flights still in the air. */
    void dealt() {
        // tableCrazy records what paintTable last painted, so the costly felt repaint happens only
        // when the round's crazy flag differs from it.
        if (tableCrazy != game.crazyRound) {
            screen.repaintTable();
        }
        // Stale flights would otherwise keep animating over the new deal. Any game.later callback
        // already scheduled by flyPlay still fires.
        fly.flights.clear();
    }

    /** Center of seat {@code seat} out of {@code count}, placed on an
        ellipse around the table starting at the bottom. */
    float[] seatAt(int seat, int count) {
        // Seat 0 sits at π/2, which is the bottom because y grows downward, and rising indices go
        // clockwise. With 4 seats the order is bottom, left, top, right. Math.max keeps count 0
        // from dividing by zero.
        double ang = seat * 2 * Math.PI / Math.max(count, 1)
                + Math.PI / 2;
        // a generous ellipse, inset so panels stay on-screen
        RectF main = screen.main;
        // The ellipse radii are 40% of main's width and 37% of its height. Example: main 1000x600
        // at the origin puts seat 0 at (500, 522).
        return new float[] {
            main.left + main.width() * ((float) Math.cos(ang) * 0.40f + 0.5f),
            main.top + main.height() * ((float) Math.sin(ang) * 0.37f + 0.5f)
        };
    }

    /**
     * Maps a player id to its position in game.order. It returns null for unseated ids, and
     * callers treat null as nothing to draw.
     */
    private float[] seatOf(String pid) {
        int seat = game.order.indexOf(pid);
        if (seat < 0) return null;
        return seatAt(seat, game.order.size());
    }

    /** The felt with its rail, shading and rim line. */
    void paintTable(Canvas c) {
        // Recording the crazy flag here is what lets dealt() detect a flip on the next deal.
        Palette pal = screen.pal();
        tableCrazy = game.crazyRound;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.DITHER_FLAG);
        // grow is the width of the lit rail around the felt; pad adds a darker band outside it.
        float grow = u * 1.3f;
        float pad = u * 0.4f;
        RectF under = new RectF(felt.left - grow - pad,
                felt.top - grow - pad, felt.right + grow + pad,
                felt.bottom + grow + pad);
        // Flat palettes skip every soft effect: this shadow, the rail highlight, the felt
        // gradients and the glows.
        if (!pal.flat) {
            // one soft blurred shadow gives real depth
            p.setColor(0x99000000);
            // The shadow is the outer band shifted 2u down and blurred with a 2.5u radius.
            p.setMaskFilter(new BlurMaskFilter(u * 2.5f,
                    BlurMaskFilter.Blur.NORMAL));
            c.drawOval(new RectF(under.left,
                    under.top + u * 2f, under.right,
                    under.bottom + u * 2f), p);
            // The mask filter must be cleared or every later oval on this paint would be blurred
            // too.
            p.setMaskFilter(null);
        }
        // bumper rail
        p.setColor(0xFF2E1808);
        // The dark outer band is painted first, and the lighter rail oval is painted over it, so
        // only a pad-wide dark rim shows.
        c.drawOval(under, p);
        p.setColor(0xFF6B3F1C);
        c.drawOval(new RectF(felt.left - grow, felt.top - grow,
                felt.right + grow, felt.bottom + grow), p);
        if (!pal.flat) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(u * 0.25f);
            p.setColor(0x33FFFFFF);
            // The highlight stroke lies at 55% of the rail width out from the felt edge.
            float hilite = grow * 0.55f;
            c.drawOval(new RectF(felt.left - hilite, felt.top - hilite,
                    felt.right + hilite, felt.bottom + hilite), p);
            p.setStyle(Paint.Style.FILL);
        }
        // the felt: its own colours in the crazy round; flat palettes
        // get the middle colour as a solid fill
        int inner = tableCrazy ? 0xFF8A2FC4 : 0xFF23A079;
        int mid = tableCrazy ? 0xFF5D1A92 : 0xFF137155;
        int out = tableCrazy ? 0xFF3C0F63 : 0xFF0B4D3A;
        // The gradient is defined on a unit circle at the origin. The matrix below stretches it to
        // the felt's half width and half height and moves it to the felt centre, so the colour
        // rings follow the oval.
        RadialGradient grad =
                new RadialGradient(0, 0, 1,
                new int[] {inner, mid, out},
                new float[] {0f, 0.65f, 1f},
                Shader.TileMode.CLAMP);
        Matrix gm = new Matrix();
        gm.setScale(felt.width() / 2, felt.height() / 2);
        gm.postTranslate(felt.centerX(), felt.centerY());
        grad.setLocalMatrix(gm);
        // Opaque black matters because the paint's alpha scales the shader. In a flat palette, the
        // next line's solid mid colour replaces the shader.
        p.setColor(0xFF000000);
        p.setShader(pal.flat ? null : grad);
        if (pal.flat) p.setColor(mid);
        c.drawOval(felt, p);
        p.setShader(null);
        // soft center highlight
        if (!pal.flat) {
            RadialGradient glow =
                    new RadialGradient(0, 0, 1,
                    new int[] {0x14FFFFFF, 0x00FFFFFF},
                    new float[] {0f, 1f},
                    Shader.TileMode.CLAMP);
            Matrix gm2 = new Matrix();
            // The faint highlight is centred 40% down the felt, with radii of 40% of the felt's
            // size, so it lights the upper middle.
            gm2.setScale(felt.width() * 0.4f, felt.height() * 0.4f);
            gm2.postTranslate(felt.centerX(), felt.top + felt.height() * 0.4f);
            glow.setLocalMatrix(gm2);
            p.setShader(glow);
            c.drawOval(felt, p);
            // vignette
            RadialGradient vig =
                    new RadialGradient(0, 0, 1,
                    new int[] {0x00000000, 0x00000000, 0x73000000},
                    new float[] {0f, 0.82f, 1f},
                    Shader.TileMode.CLAMP);
            // The vignette reuses gm so its rings match the felt oval. It stays clear to 82% of
            // the radius and then darkens toward the rim.
            vig.setLocalMatrix(gm);
            p.setShader(vig);
            c.drawOval(felt, p);
            p.setShader(null);
        }
        // inner rim line
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(u * 0.3f);
        p.setColor(0x59FFD84A);
        // The rim line is inset 0.15u so the stroke stays on the felt instead of over the rail.
        c.drawOval(new RectF(felt.left + u * 0.15f, felt.top + u * 0.15f,
                felt.right - u * 0.15f, felt.bottom - u * 0.15f), p);
    }

    /** A deterministic resting tilt for a card on the table, fixed
        per card so a redraw snaps nothing. */
    private static float tilt(WildCards.Card c) {
        // For a non-negative id this gives a whole number of degrees from -12 to 11. Example: id 5
        // gives 185 % 24 = 17, minus 12 is 5°.
        return (c.id * 37) % 24 - 12;
    }

    /* =======================================================
       FLY ALONG
       ======================================================= */

    static final class Flight {
        /**
         * Positions are screen coordinates and start is in uptime milliseconds. A flight with
         * neither shuffle nor play set follows the draw path. spin is the final resting angle of a
         * play flight.
         */
        Bitmap bmp;
        float startX, startY, endX, endY;
        long start, durationMs;
        boolean shuffle, play;
        float spin;
    }

    /** Card flies from seat to discard, face up (play). */
    boolean flyPlay(String pid, WildCards.Card card) {
        // It returns false, and schedules nothing, when the player has no seat, the screen has no
        // width yet or the game is not open. Callers must then handle landing themselves.
        float[] from = seatOf(pid);
        if (from == null || screen.W == 0
                || !game.isOpen()) return false;
        Flight fl = new Flight();
        // The face bitmap is rendered at the card width, the same size CenterLayer uses for the
        // discard.
        fl.bmp = WildFaces.face(card, Math.round(cardW));
        fl.startX = from[0]; fl.startY = from[1];
        fl.endX = discX; fl.endY = discY;
        // Ending at the card's own tilt means the discard pile, which uses the same tilt, shows no
        // jump when the flight is removed.
        fl.spin = tilt(card);
        fl.play = true; fl.durationMs = PLAY_MS;
        fl.start = SystemClock.uptimeMillis();
        fly.add(fl);
        // tell the game once the card has landed
        game.later(PLAY_MS, game::landed);
        return true;
    }

    /** Card flies from the deck to a seat, face down (draw). */
    void flyDraw(String pid, int n) {
        float[] to = seatOf(pid);
        // Unlike flyPlay, this needs no open game, and nothing is called back when the card
        // arrives.
        if (to == null || screen.W == 0) return;
        Flight fl = new Flight();
        fl.bmp = WildFaces.back(Math.round(cardW));
        fl.startX = drawX; fl.startY = drawY;
        fl.endX = to[0]; fl.endY = to[1];
        fl.durationMs = DRAW_MS;
        fl.start = SystemClock.uptimeMillis();
        fly.add(fl);
    }

    /** A handful of cards whisk from the discard back to the deck
        (reshuffle). */
    void flyReshuffle(int count) {
        // Between 1 and 6 cards fly, whatever the count: 0 gives 1 and 40 gives 6. All of them
        // share one back bitmap.
        if (screen.W == 0 || !game.isOpen()) return;
        Bitmap back = WildFaces.back(Math.round(cardW));
        int cards = Math.min(6, Math.max(1, count));
        for (int i = 0; i < cards; i++) {
            Flight fl = new Flight();
            fl.bmp = back;
            fl.startX = discX; fl.startY = discY;
            fl.endX = drawX; fl.endY = drawY;
            fl.shuffle = true; fl.durationMs = DRAW_MS;
            // Each card starts 90 ms after the previous one, so the sixth leaves 450 ms after the
            // first. FlyLayer skips a flight until its start time arrives.
            fl.start = SystemClock.uptimeMillis() + i * 90L;
            fly.add(fl);
        }
    }

    /* =======================================================
       SCORES
       ======================================================= */

    /** Height the score panel needs at the given unit. */
    float scoresHeight(float unit) {
        // The height matches paintScores: 4.1u per row, plus 4.4u for the goal line when there is
        // one. Example: 4 players at u=10 give 164 + 44 = 208.
        return game.order.size() * 4.1f * unit
                + (game.goal() > 0 ? unit * 4.4f : 0f);
    }

    /** Ranked score rows: chip, name, bar and points, plus the goal
        line when the game has one. */
    void paintScores(Canvas c, RectF box, float unit) {
        Palette pal = screen.pal();
        List<Party.PPlayer> ranked = new ArrayList<>(game.list());
        // The list is copied before sorting, so the game's own order stays untouched. The
        // comparator sorts from the highest score down.
        Collections.sort(ranked, (a, b) ->
                game.seat(b.id).score - game.seat(a.id).score);
        // best starts at 1, so the bar division never divides by zero; when every score is 0,
        // every bar is empty.
        int best = 1;
        for (Party.PPlayer pl : ranked) {
            best = Math.max(best, game.seat(pl.id).score);
        }
        // The rows are at most 80u wide and are centred in the box.
        float w = Math.min(box.width(), 80f * unit);
        float left = box.centerX() - w / 2f;
        float y = box.top;
        Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
        Typeface bold = pal.bodyBold;
        float nameSize = unit * 2.6f;
        Paint namePaint = Art.text(bold, pal.text, nameSize, false);
        Paint pts = Art.text(pal.title, pal.text, unit * 3.2f, false);
        float initSize = 1.9f * unit;
        Paint init = Art.text(pal.bodyBold, 0xFFFFFFFF, initSize, true);
        pts.setTextAlign(Paint.Align.RIGHT);
        for (Party.PPlayer pl : ranked) {
            boolean winner = pl.id.equals(game.winPid);
            float chipR = 1.7f * unit;
            float cy = y + chipR;
            dot.setColor(pl.color);
            float cx = left + chipR;
            c.drawCircle(cx, cy, chipR, dot);
            init.setTextSize(initSize);
            Art.face(c, pl, cx, cy, 1.55f * unit, init);
            namePaint.setColor(winner ? 0xFFFFD84A : pal.text);
            String label = Art.fit(namePaint, pl.name, 22f * unit);
            // The name column starts 4.6u in, just past the chip, and is trimmed to 22u.
            float nx = 4.6f * unit + left;
            c.drawText(label, nx, Art.mid(namePaint, cy), namePaint);
            // The bar runs from 27.8u to w-9.2u, which leaves the right 9.2u for the right-aligned
            // points.
            float bx = nx + 23.2f * unit;
            float bw = w - 37f * unit;
            bar.setShader(null);
            bar.setColor(0x1FFFFFFF);
            float half = 0.8f * unit;
            float top = cy - half;
            float bottom = half + cy;
            c.drawRoundRect(bx, top, bx + bw, bottom, unit, unit, bar);
            int score = game.seat(pl.id).score;
            // The length is proportional to the leader's score. Example: a score of 30 against a
            // best of 60 on a 40u bar fills 20u.
            float fill = bw * score / best;
            if (fill > 0f) {
                bar.setColor(0xFF000000);
                // Opaque black lets the gradient draw at full alpha. Math.max keeps the gradient's
                // end at least 1 px past its start.
                bar.setShader(new LinearGradient(bx, 0f,
                        bx + Math.max(fill, 1f), 0f, 0xFFFFD84A, 0xFFFF3B55,
                        Shader.TileMode.CLAMP));
                c.drawRoundRect(bx, top, bx + fill, bottom, unit, unit, bar);
                bar.setShader(null);
            }
            pts.setColor(winner ? 0xFFFFD84A : pal.text);
            c.drawText(String.valueOf(score), left + w, Art.mid(pts, cy), pts);
            y += 4.1f * unit;
        }
        // The goal line sits 3u below the last row, inside the 4.4u that scoresHeight reserves for
        // it.
        if (game.goal() > 0) {
            Paint goal = screen.sign(Art.text(pal.title, pal.soft,
                    nameSize, true), 0.1f);
            c.drawText(Palette.ui("FIRST TO " + game.goal()
                    + " POINTS WINS THE GAME"), box.centerX(),
                    y + 3f * unit, goal);
        }
    }

    final class FlyLayer extends Layer {
        final List<Flight> flights = new ArrayList<>();
        final Matrix m = new Matrix();
        final Paint fp = new Paint(Paint.FILTER_BITMAP_FLAG);
        private long until;

        FlyLayer(PartyScreen s) { super(s); }
        /**
         * The layer always reports itself as wanted, even when there are no flights.
         */
        @Override public boolean wanted() { return true; }

        /**
         * until tracks the latest end time of any flight. The animation request covers any future
         * start delay plus the duration and 20 ms of slack. Example: a reshuffle card starting 450
         * ms ahead asks for 450 + 420 + 20 = 890 ms.
         */
        void add(Flight fl) {
            flights.add(fl);
            until = Math.max(until, fl.start + fl.durationMs);
            animateFor(Math.max(0, fl.start - SystemClock.uptimeMillis())
                    + fl.durationMs + 20);
        }

        /**
         * The key changes only when flights are added or removed; motion between those frames is
         * covered by movingUntil.
         */
        @Override protected Object key() { return flights.size(); }
        @Override protected long movingUntil() { return until; }

        @Override protected void paint(Canvas c) {
            long now = now();
            // Finished flights are removed here, walking backward so removal by index does not
            // skip elements.
            for (int i = flights.size() - 1; i >= 0; i--) {
                Flight fl = flights.get(i);
                if (now >= fl.start + fl.durationMs)
                    flights.remove(i);
            }
            for (Flight fl : flights) {
                if (now < fl.start) continue;
                // Clamping keeps the interpolators inside their 0 to 1 domain.
                float t = (now - fl.start) / (float) fl.durationMs;
                t = Math.max(0, Math.min(1, t));
                float x, y, sc, a, rot;
                // The lift is sin(pπ)·4u, which peaks 4u above the straight line at the midpoint.
                // The rotation unwinds from 12° to 0.
                if (fl.shuffle) {
                    // sweep to the deck, lift through the middle
                    float p = drawEase.getInterpolation(t);
                    x = fl.startX + (fl.endX - fl.startX) * p;
                    y = fl.startY + (fl.endY - fl.startY) * p
                            - (float) Math.sin(p * Math.PI) * 4f * u;
                    sc = 1; a = 1; rot = (1 - p) * 12;
                } else if (fl.play) {
                    float p = playEase.getInterpolation(t);
                    // The first 80% of eased progress covers the travel: scale grows from 0.45 to
                    // 1.15 and rotation turns from -30° to spin. Example: p=0.4 gives k=0.5 and
                    // scale 0.8.
                    if (p < 0.8f) {
                        float k = p / 0.8f;
                        x = fl.startX + (fl.endX - fl.startX) * k;
                        y = fl.startY + (fl.endY - fl.startY) * k;
                        sc = 0.45f + 0.7f * k;
                        rot = -30 + (30 + fl.spin) * k;
                        a = 1;
                    } else {
                        // The last 20% holds the card at the discard and settles its scale from
                        // 1.15 to 1, like a small bounce.
                        float k = (p - 0.8f) / 0.2f;
                        x = fl.endX; y = fl.endY;
                        sc = 1.15f - 0.15f * k;
                        rot = fl.spin; a = 1;
                    }
                } else {
                    // A drawn card shrinks to 40%, fades to 60% alpha and turns 20° as it reaches
                    // the seat.
                    float p = drawEase.getInterpolation(t);
                    x = fl.startX + (fl.endX - fl.startX) * p;
                    y = fl.startY + (fl.endY - fl.startY) * p;
                    sc = 1 - 0.6f * p;
                    rot = 20 * p;
                    a = 1 - 0.4f * p;
                }
                int pad = WildFaces.pad(Math.round(cardW));
                // The bitmap's transparent padding is left out of the scale, so the visible card
                // body measures cardW times sc, matching CenterLayer.card().
                float k = (cardW / (fl.bmp.getWidth() - pad * 2)) * sc;
                // Order matters: the bitmap centre is moved to the origin, then the card is scaled
                // and rotated about that centre, then placed at x,y.
                m.reset();
                m.postTranslate(-fl.bmp.getWidth() / 2f,
                        -fl.bmp.getHeight() / 2f);
                m.postScale(k, k);
                m.postRotate(rot);
                m.postTranslate(x, y);
                fp.setAlpha(Math.round(a * 255));
                c.drawBitmap(fl.bmp, m, fp);
            }
            // When no flights remain, until is reset, so movingUntil no longer reports motion.
            if (flights.isEmpty()) until = 0;
        }
    }

    /* =======================================================
       SEATS - fan + chips + badges, as its own cacheable layer
       ======================================================= */

    /** The seat panels: chip, name, card fan with count, score and
        at most one badge. */
    final class SeatsLayer extends Layer {
        /**
         * r holds the current panel rect and is reused for each seat.
         */
        final RectF r = new RectF();
        Paint name;
        Paint initial;
        Paint cnt;
        Paint score;
        Paint badge;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
        /* The seat fan's card back, painted once at the fan's size
            and copied for every fanned card. */
        Bitmap fan;

        SeatsLayer(PartyScreen s) {
            super(s);
            edge.setStyle(Paint.Style.STROKE);
        }

        /**
         * The text paints depend on u and the palette, so they are rebuilt here rather than once
         * in the constructor.
         */
        @Override protected void restyle() {
            Palette pal = screen.pal();
            name = Art.text(pal.bodyBold, 0xFFFFFFFF, u * 2.3f, true);
            initial = Art.text(pal.bodyBold, 0xFFFFFFFF,
                    u * 2.8f, true);
            cnt = Art.text(pal.title, 0xFFFFFFFF, u * 3f, false);
            score = screen.sign(Art.text(pal.title, 0xFFB9D8E6,
                    u * 2.2f, true), 0.05f);
            badge = screen.sign(Art.text(pal.title, 0xFF1A1200,
                    u * 2.2f, true), 0.07f);
        }

        /** Everything the seat panels show, so the layer only
            repaints when one of them changes. */
        @Override protected Object key() {
            // The key joins the phase, current player, winner and last-card player with, for each
            // seat, the first six characters of the id, hand size, score and the called, away and
            // cpu flags.
            StringBuilder k = new StringBuilder(game.phase).append('|')
                    .append(game.cur() == null ? ""
                            : game.cur().id).append('|')
                    .append(game.winPid).append('|')
                    .append(game.lastCard).append('|');
            for (Party.PPlayer pl : game.list()) {
                WildCards.Seat s = game.seat(pl.id);
                if (s == null) continue;
                k.append(pl.id, 0, 6).append(s.hand.size())
                        .append(':').append(s.score)
                        .append(s.called ? 'c' : '-')
                        .append(game.isAway(pl) ? 'a' : '-')
                        .append(pl.cpu ? 'p' : '-').append(';');
            }
            return k.toString();
        }

        /**
         * The bitmap is built lazily and cached; layout() clears it, so a new u rebuilds it. pad
         * enlarges the bitmap so the shadow and stroke are not clipped.
         */
        private Bitmap fan() {
            if (fan != null) return fan;
            int w = Math.round(u * 2.2f);
            int h = Math.round(u * 3.2f);
            int pad = Math.max(1, Math.round(u * 0.2f));
            fan = Bitmap.createBitmap(w + pad * 2, h + pad * 2,
                    Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(fan);
            c.translate(pad, pad);
            Paint pa = new Paint(Paint.ANTI_ALIAS_FLAG);
            RectF body = new RectF(0, 0, w, h);
            float round = u * 0.35f;
            pa.setColor(0x66000000);
            // The shadow is the card shape shifted 0.2u down, which fits inside the pad border.
            c.drawRoundRect(new RectF(0, u * 0.2f, w,
                    h + u * 0.2f), round, round, pa);
            pa.setColor(0xFF14183A);
            c.drawRoundRect(body, round, round, pa);
            // diagonal stripe, clipped to the card
            c.save();
            Path clip = new Path();
            clip.addRoundRect(body, round, round, Path.Direction.CW);
            c.clipPath(clip);
            // The stripe is a wide band rotated -20° about the card centre; the clip keeps it
            // inside the rounded corners.
            c.rotate(-20, w / 2f, h / 2f);
            pa.setColor(0xFFFF3B55);
            c.drawRect(-w, h * 0.42f, w * 2, h * 0.6f, pa);
            c.restore();
            pa.setStyle(Paint.Style.STROKE);
            pa.setStrokeWidth(u * 0.15f);
            pa.setColor(0xFFFFFFFF);
            // The border is inset by half its 0.15u stroke so the whole line stays inside the
            // bitmap.
            c.drawRoundRect(new RectF(u * 0.075f, u * 0.075f,
                    w - u * 0.075f, h - u * 0.075f), round, round, pa);
            return fan;
        }

        @Override protected void paint(Canvas c) {
            if ("lobby".equals(game.phase)) return;
            Palette pal = screen.pal();
            List<Party.PPlayer> list = game.list();
            int n = list.size();
            Party.PPlayer cur = game.cur();
            boolean playing = "playing".equals(game.phase);

            for (int i = 0; i < n; i++) {
                Party.PPlayer pl = list.get(i);
                WildCards.Seat seat = game.seat(pl.id);
                if (seat == null) continue;
                // Seats are placed by their index in game.list() out of the list's size.
                float[] pos = seatAt(i, n);
                boolean turn = playing && cur == pl;
                boolean leader = pl.id.equals(game.winPid) && !playing;
                boolean away = game.isAway(pl);

                c.save();
                // The current seat is drawn 10% larger about its centre. RingLayer repeats this
                // factor to line up with the chip.
                if (turn) c.scale(1.1f, 1.1f, pos[0], pos[1]);
                // an away seat is drawn at half opacity
                int alpha = away ? 128 : 255;
                // The alpha layer spans the full seatW and seatH on each side of the centre, twice
                // the panel, so the halo and badge are dimmed too. The restore at the end of the
                // loop must pair with this save.
                if (away) c.saveLayerAlpha(pos[0] - seatW, pos[1] - seatH,
                        pos[0] + seatW, pos[1] + seatH, alpha);
                r.set(pos[0] - seatW / 2, pos[1] - seatH / 2,
                        pos[0] + seatW / 2, pos[1] + seatH / 2);
                float rad = u * 1.4f;
                // The outline uses the accent colour on the current turn, red for the winner
                // outside play, and otherwise a faint white.
                int stroke = turn ? pal.accent
                        : (leader ? 0xFFFF3B55 : 0x24FFFFFF);
                // The halo extends 1.2u beyond the panel at 28% of the outline colour.
                if ((turn || leader) && !pal.flat) {
                    p.setColor(Kit.alpha(stroke, 0.28f));
                    c.drawRoundRect(new RectF(r.left - u * 1.2f,
                            r.top - u * 1.2f, r.right + u * 1.2f,
                            r.bottom + u * 1.2f), rad + u * 1.2f,
                            rad + u * 1.2f, p);
                }
                p.setColor(turn ? 0xB8281E00 : 0x9E000A0E);
                c.drawRoundRect(r, rad, rad, p);
                edge.setStrokeWidth(u * 0.25f);
                edge.setColor(stroke);
                c.drawRoundRect(r, rad, rad, edge);

                // player chip at the top of the panel
                float avR = u * 2.5f;
                float avCx = pos[0];
                // The chip centre is 4.1u below the panel top: 0.8u of margin plus 3.3u.
                float avCy = r.top + u * 0.8f + u * 3.3f;
                p.setColor(pl.color);
                c.drawCircle(avCx, avCy, avR, p);
                p.setColor(0x40000000);     // the chip's lower shade
                // With fill style and no centre, the 20° to 160° arc paints the segment across the
                // chip's lower part, since angles run clockwise from three o'clock.
                c.drawArc(avCx - avR, avCy - avR, avCx + avR, avCy + avR,
                        20, 140, false, p);
                initial.setTextSize(u * 2.8f);
                Art.face(c, pl, avCx, avCy, u * 2.3f, initial);

                // The name baseline falls 9.8u below the panel top, under the chip area.
                float ny = r.top + u * 0.8f + u * 6.6f + u * 0.3f
                        + u * 2.1f;
                c.drawText(Art.fit(name, pl.name, seatW - u * 1.6f),
                        pos[0], ny, name);

                float ry = ny + u * 0.5f + u * 1.8f;
                int n2 = seat.hand.size();
                String cn = String.valueOf(n2);
                Bitmap fanBmp = fan();
                // At most 12 small backs are fanned, 0.7u apart, with the count text 0.8u to the
                // right. The group is centred as a whole. Example: 12 cards give a 9.9u fan.
                int shown = Math.min(n2, 12);
                float fanW = shown == 0 ? 0
                        : u * 2.2f + (shown - 1) * 0.7f * u;
                float cntW = cnt.measureText(cn);
                float fx = pos[0] - ((shown > 0 ? u * 0.8f : 0) + fanW
                        + cntW) / 2f;
                int pad = Math.max(1, Math.round(u * 0.2f));
                for (int j = 0; j < shown; j++) {
                    // Subtracting pad aligns the card body, not the padded bitmap, with fx and
                    // with 1.6u above ry.
                    c.drawBitmap(fanBmp,
                            u * (j * 0.7f) + fx - pad,
                            ry - u * 1.6f - pad, null);
                }
                // With an empty hand the fan and gap take no space, so only the count is drawn,
                // centred.
                c.drawText(cn, fx + fanW + (shown > 0 ? u * 0.8f : 0),
                        Art.mid(cnt, ry), cnt);

                c.drawText(Palette.ui(seat.score + " PTS"), pos[0],
                        ry + u * 1.8f + u * 0.5f + u * 1.9f, score);

                /* One badge at most: LAST CARD, then NOT CALLED,
                   then AWAY. */
                String tagTxt = null;
                int tagFill = 0, tagInk = 0;
                // LAST CARD needs the called flag and exactly one card. The later branches apply
                // only when that fails.
                if (seat.called && n2 == 1) {
                    tagTxt = "LAST CARD!";
                    tagFill = 0xFFFFD84A; tagInk = 0xFF1A1200;
                } else if (pl.id.equals(game.lastCard)) {
                    tagTxt = "1 CARD \u00b7 NOT CALLED";
                    tagFill = 0xFFFF3B55; tagInk = 0xFFFFFFFF;
                } else if (away) {
                    tagTxt = "AWAY";
                    tagFill = 0xFF4A5560; tagInk = 0xFFFFFFFF;
                }
                if (tagTxt != null) {
                    String label = Palette.ui(tagTxt);
                    // The badge is 2u wider than its text and straddles the panel's top edge, from
                    // 1.8u above it to 1.1u below.
                    float bw = badge.measureText(label) + u * 2f;
                    float by = r.top;
                    p.setColor(tagFill);
                    c.drawRoundRect(pos[0] - bw / 2, by - u * 1.8f,
                            pos[0] + bw / 2, by + u * 1.1f,
                            u * 0.6f, u * 0.6f, p);
                    badge.setColor(tagInk);
                    c.drawText(label, pos[0], Art.mid(badge,
                            by - u * 0.35f), badge);
                }
                if (away) c.restore();
                c.restore();
            }
        }
    }

    /* =======================================================
       TURN RING
       ======================================================= */

    /** The turn timer: a progress arc above the current seat that
        turns amber in the last five seconds. */
    final class RingLayer extends Layer {
        final RectF track = new RectF();
        final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);

        RingLayer(PartyScreen s) {
            super(s);
            arc.setStyle(Paint.Style.STROKE);
            arc.setStrokeCap(Paint.Cap.ROUND);
        }

        /**
         * The ring layer is wanted only while play is on.
         */
        @Override public boolean wanted() { return "playing".equals(game.phase); }

        /** The arc steps twice a second; -1 when no turn timer runs. */
        private int step() {
            long ms = game.turnLeft();
            if (ms < 0) return -1;
            int halves = Math.max(1, game.timer * 2);
            return Math.round(ms / (game.timer * 1000f)
                    * halves);
        }

        /**
         * Including step in the key makes the ring repaint when a half second passes, not every
         * frame.
         */
        @Override protected Object key() {
            Party.PPlayer cur = game.cur();
            return game.phase + "|" + (cur == null ? "" : cur.id)
                    + "|" + game.order.size() + "|"
                    + game.order.indexOf(cur != null ? cur.id : "")
                    + "|" + step();
        }

        @Override protected void paint(Canvas c) {
            Party.PPlayer cur = game.cur();
            if (!"playing".equals(game.phase) || cur == null) return;
            float[] pos = seatOf(cur.id);
            if (pos == null) return;
            int step = step();
            // With no timer running the ring draws as a full circle. Example: step 15 of 40 halves
            // draws 37.5%.
            float frac = step < 0 ? 1
                    : step / (float) Math.max(1, game.timer * 2);
            // center just inside this seat's top, sized to hug the chip
            float cy = pos[1] + (pos[1] - seatH / 2f + u * 4.1f
                    - pos[1]) * 1.1f;
            // The ring is sized to the chip slot and scaled by the same 1.1. Its radius is 46% of
            // the diameter, with a stroke of 7% of the diameter.
            float dia = u * 6.6f * 1.1f;
            float half = dia * 0.46f;
            arc.setStrokeWidth(dia * 0.07f);
            // amber over the last five seconds
            long left = game.turnLeft();
            // The warning colour applies only while a timer runs and 5000 ms or less remain.
            arc.setColor(left >= 0 && left <= 5000
                    ? 0xFFFF5A4A : screen.pal().accent);
            track.set(pos[0] - half, cy - half,
                    pos[0] + half, cy + half);
            // The arc starts at twelve o'clock and sweeps clockwise; a fraction of 0 draws
            // nothing.
            if (frac > 0) c.drawArc(track, -90, 360 * frac, false,
                    arc);
        }
    }

    /* =======================================================
       CENTER PILES
       ======================================================= */

    /** Draw pile, the exposed stack under a tilted discard, and the
        active color - tapping the table goes to the game. */
    final class CenterLayer extends Layer {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint cardPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        final RectF r = new RectF();
        final Path path = new Path();
        final Matrix m = new Matrix();
        Paint count, now, stackP;

        CenterLayer(PartyScreen s) {
            super(s);
            // Any tap on this layer goes to the game, wherever on the table it lands.
            setOnClickListener(v -> game.tapTable());
        }

        @Override protected void restyle() {
            Palette pal = screen.pal();
            count = screen.sign(Art.text(pal.title, 0xFFD9FFF0,
                    u * 2.4f, true), 0.06f);
            now = screen.sign(Art.text(pal.title, 0xFFFFFFFF,
                    u * 3f, true), 0.06f);
            stackP = Art.text(pal.title, 0xFFFFFFFF,
                    u * 4.2f, true);
        }


        /**
         * The key covers everything this layer shows: phase, colour and direction, stack,
         * draw-pile size, the shown top card (-1 if none) and the ids of the cards under it.
         */
        @Override protected Object key() {
            StringBuilder k = new StringBuilder(game.phase).append('|')
                    .append(game.color).append(game.dir).append('|')
                    .append(game.stack).append('|')
                    .append(game.drawPile.size()).append('|')
                    .append(game.shownTop == null ? -1
                            : game.shownTop.id).append('|');
            for (WildCards.Card cc : under()) k.append(cc.id).append(',');
            return k.toString();
        }

        /** Up to two cards peeking out under the top discard, never
            the shown top card itself. */
        private List<WildCards.Card> under() {
            // It looks only at the three cards below the last discard and skips the shown top
            // card, then keeps the newest two. Example: with 10 discards it checks indices 6, 7
            // and 8 and keeps 7 and 8.
            List<WildCards.Card> dp = game.discard;
            List<WildCards.Card> out = new ArrayList<>();
            for (int i = Math.max(0, dp.size() - 4); i < dp.size() - 1; i++) {
                WildCards.Card cc = dp.get(i);
                if (game.shownTop == null
                        || cc.id != game.shownTop.id) out.add(cc);
            }
            while (out.size() > 2) out.remove(0);
            return out;
        }

        /**
         * It uses the same padding-aware scale and the same centre, scale, rotate, place order as
         * the flight layer, so pile cards and landed flights match.
         */
        void card(Canvas c, Bitmap b, float cx, float cy, float rot) {
            int pad = WildFaces.pad(Math.round(cardW));
            float k = cardW / (b.getWidth() - pad * 2);
            m.reset();
            m.postTranslate(-b.getWidth() / 2f, -b.getHeight() / 2f);
            m.postScale(k, k);
            m.postRotate(rot);
            m.postTranslate(cx, cy);
            c.drawBitmap(b, m, cardPaint);
        }

        @Override protected void paint(Canvas c) {
            if ("lobby".equals(game.phase)) return;
            Palette pal = screen.pal();
            float cxp = screen.main.centerX();
            float cyp = screen.main.centerY();
            // The active colour's glow tints the discard halo, the top card frame and the colour
            // word.
            int glow = WildFaces.glow(game.color);

            // turn-direction ring
            float ringR = u * 21.2f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(u * 0.37f);
            paint.setColor(0x33FFFFFF);
            paint.setPathEffect(new DashPathEffect(
                    new float[] {u * 0.92f, u * 1.38f}, 0));
            c.drawCircle(cxp, cyp, ringR, paint);
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x99FFFFFF);
            // Four arrowheads sit on the ring at 90° steps. At the top they point right, or
            // clockwise. A negative dir mirrors them horizontally, so they point
            // counter-clockwise.
            for (int i = 0; i < 4; i++) {
                c.save();
                c.rotate(i * 90, cxp, cyp);
                int d = game.dir < 0 ? -1 : 1;
                if (d < 0) c.scale(-1, 1, cxp, cyp);
                float w = u * 0.46f;
                path.reset();
                path.moveTo(cxp, cyp - ringR - w * 3.6f);
                path.lineTo(cxp + w * 8f, cyp - ringR - w * 0.6f);
                path.lineTo(cxp, cyp - ringR + w * 3.4f);
                path.close();
                c.drawPath(path, paint);
                c.restore();
            }

            int n = game.drawPile.size();
            // draw pile
            if (n == 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(u * 0.37f);
                paint.setColor(0x55FFFFFF);
                paint.setPathEffect(new DashPathEffect(
                        new float[] {u * 0.92f, u * 0.92f}, 0));
                float er = cardW * 0.12f;
                c.drawRoundRect(drawX - cardW / 2, drawY - cardH / 2,
                        drawX + cardW / 2, drawY + cardH / 2,
                        er, er, paint);
                paint.setPathEffect(null);
                paint.setStyle(Paint.Style.FILL);
            } else {
                Bitmap back = WildFaces.back(Math.round(cardW));
                // Up to two extra backs, offset 0.5u and 1u down and right, suggest a thick pile;
                // they are drawn first so the top back covers them.
                if (n >= 3) card(c, back, drawX + u, drawY + u, 0);
                if (n >= 2) card(c, back, drawX + u * 0.5f,
                        drawY + u * 0.5f, 0);
                card(c, back, drawX, drawY, 0);
            }
            c.drawText(Palette.ui(n == 0 ? "DECK EMPTY" : n + " LEFT"),
                    drawX, drawY + cardH / 2 + u * 3.6f, count);

            // discard felt glow
            if (!pal.flat) {
                // The glow reaches half a card height plus 4u and fades to nothing by 68% of that
                // radius.
                float grow = cardH / 2 + u * 4f;
                paint.setColor(0xFF000000);
                paint.setShader(new RadialGradient(
                        discX, discY, grow,
                        new int[] {Kit.alpha(glow, 0.45f),
                                Kit.alpha(glow, 0f)},
                        new float[] {0f, 0.68f}, Shader.TileMode.CLAMP));
                c.drawCircle(discX, discY, grow, paint);
                paint.setShader(null);
            }
            // exposed under-stack
            for (WildCards.Card cc : under())
                card(c, WildFaces.face(cc, Math.round(cardW)),
                        discX, discY, tilt(cc));
            // The shown top card takes priority, and game.top() is used only when none is set.
            WildCards.Card topC = game.shownTop != null
                    ? game.shownTop : game.top();
            if (topC != null) {
                // The canvas rotation serves only the two frames. It is restored before card(),
                // which applies the tilt itself, so the card is not rotated twice.
                c.save();
                c.rotate(tilt(topC), discX, discY);
                r.set(discX - cardW / 2, discY - cardH / 2,
                        discX + cardW / 2, discY + cardH / 2);
                float er = cardW * 0.12f;
                if (!pal.flat) {
                    paint.setColor(Kit.alpha(glow, 0.35f));
                    c.drawRoundRect(r.left - u * 1.4f,
                            r.top - u * 1.4f, r.right + u * 1.4f,
                            r.bottom + u * 1.4f, er + u * 1.4f,
                            er + u * 1.4f, paint);
                }
                paint.setColor(glow);
                c.drawRoundRect(r.left - u * 0.5f, r.top - u * 0.5f,
                        r.right + u * 0.5f, r.bottom + u * 0.5f,
                        er + u * 0.5f, er + u * 0.5f, paint);
                c.restore();
                card(c, WildFaces.face(topC, Math.round(cardW)),
                        discX, discY, tilt(topC));
            }
            // stack shield
            if (game.stack > 0) {
                float sr = u * 4.2f;
                float sx = discX + cardW / 2 + u * 0.2f;
                float sy = discY - cardH / 2 + u * 0.8f;
                if (!pal.flat) {
                    paint.setColor(0x66FF3B55);
                    c.drawCircle(sx, sy, sr + u * 1.6f, paint);
                }
                paint.setColor(0xFFFFFFFF);
                c.drawCircle(sx, sy, sr + u * 0.4f, paint);
                paint.setShader(new RadialGradient(
                        sx - sr * 0.3f, sy - sr * 0.4f, sr * 1.3f,
                        new int[] {0xFFFF7A8C, 0xFFE5314B, 0xFF9D0F24},
                        new float[] {0f, 0.6f, 1f}, Shader.TileMode.CLAMP));
                c.drawCircle(sx, sy, sr, paint);
                paint.setShader(null);
                stackP.setTextSize(u * 4.2f);
                String s = "+" + game.stack;
                // shrink the number until it fits the shield
                while (stackP.measureText(s) > sr * 1.7f)
                    stackP.setTextSize(stackP.getTextSize() * 0.92f);
                c.drawText(s, sx, Art.mid(stackP, sy), stackP);
            }
            // active color word
            now.setColor(glow);
            // The glow shadow is cleared after drawing, so a switch to a flat palette does not
            // keep it.
            if (!pal.flat) now.setShadowLayer(u * 1.4f, 0, 0, glow);
            c.drawText(Palette.ui(WildCards.colorName(game.color)), discX,
                    discY + cardH / 2 + u * 4.2f, now);
            now.setShadowLayer(0, 0, 0, 0);
        }
    }
}
