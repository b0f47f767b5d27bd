/*
 * Draws the hot potato table as three layers registered with the screen: a room layer with the
 * category card and seats, a boom layer whose wanted() is true only in the "boom" phase, and a
 * potato layer whose wanted() is true only in "play". The room and boom layers repaint from game
 * state, while the potato is moved, turned and scaled through view properties. layout() must run
 * before any drawing, because it sets unit and potatoD and drops the cached bitmaps. The game then
 * calls placePotato, fly, tick and boom, which share flightAnim and shakeAnim so that a new
 * animation cancels the one still running. Seats and potato spots use the same angles, starting at
 * the top of the ring and going clockwise.
 */
package com.tornelin.tv.games.hotpotato;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.animation.OvershootInterpolator;

import com.tornelin.tv.games.Art;
import com.tornelin.tv.games.Kit;
import com.tornelin.tv.games.Palette;
import com.tornelin.tv.games.party.Cards;
import com.tornelin.tv.games.party.Layer;
import com.tornelin.tv.games.party.Party;
import com.tornelin.tv.games.party.PartyScreen;
import com.tornelin.tv.games.party.SeatChip;
import com.tornelin.tv.games.party.Text;

import java.util.List;

/**
 * The HOT POTATO set, drawn as a stack of dedicated {@link Layer}s.
 *
 * <p>Only the potato itself is animated, so it is isolated in {@link PotatoLayer}:
 * it moves by translation and turns by rotation, while the room around it is only
 * redrawn when its key changes.</p>
 */
final class PotatoTable {

    private final HotPotato game;
    private final PartyScreen screen;

    // Set during layout().
    float unit, potatoD;
    /**
     * Kept so the next call can cancel a running animation; on Android, cancel() also fires
     * onAnimationEnd, which resets rotation, scale or translation.
     */
    private ValueAnimator flightAnim, shakeAnim;

    final RoomLayer room;
    final PotatoLayer potato;
    final BoomLayer boomL;

    PotatoTable(HotPotato game, PartyScreen screen) {
        this.game = game;
        this.screen = screen;
        // Registration order is z-order; the potato flies over everything.
        room = screen.addLayer(new RoomLayer(screen));
        // Added between the room and the potato, so the burst covers the seats while the potato
        // stays on top.
        boomL = screen.addLayer(new BoomLayer(screen));
        potato = screen.addLayer(new PotatoLayer(screen));
    }

    // ---- layout ---------------------------------------------------------

    void layout() {
        // Every size below scales from unit, so all sizes follow the screen's scale.
        unit = screen.u;
        room.frame.set(screen.main);
        potatoD = unit * 15;
        // The frame sits at the origin, so the potato is placed only through translation, in
        // moveTo.
        potato.frame.set(0, 0, potatoD, potatoD);
        // A centred pivot makes the rotation and the scale in fly and tick act around the potato's
        // middle.
        potato.setPivotX(potatoD / 2);
        potato.setPivotY(potatoD / 2);

        float cx = screen.W / 2f, cy = centerY();
        // The burst box is 120 by 32 units, centred on the ring centre.
        boomL.frame.set(cx - unit * 60, cy - unit * 16, cx + unit * 60, cy + unit * 16);

        // Nulling the caches makes the next paint rebuild them at the new size.
        potato.bmp = null;
        boomL.rays = null;
    }

    /** The vertical centre of the ring, in grid coordinates. */
    float centerY() {
        // 0.52 is the same centre factor used by seatAt and potatoAt, so the card, the seats and
        // the potato share one centre.
        return screen.main.top + screen.main.height() * 0.52f;
    }

    float[] seatAt(int idx, int n) {
        // Angle -π/2 is the top of the ring; max(1, n) avoids dividing by zero. For example, with
        // n=4 and idx=1, a=0, so the seat is at x=0.9W and y=top+0.52h.
        double a = -Math.PI / 2 + idx * 2 * Math.PI / Math.max(1, n);
        float x = screen.W * (0.5f + 0.40f * (float) Math.cos(a));
        float y = screen.main.top + screen.main.height()
                * (0.52f + 0.36f * (float) Math.sin(a));
        return new float[]{x, y};
    }

    /**
     * Uses the same angles as seatAt but a smaller ellipse (0.26W by 0.22h), so the potato sits
     * between its seat and the centre. An id not in the list falls back to index 0, the top seat.
     */
    float[] potatoAt(String id) {
        List<Party.PPlayer> pl = game.list();
        int n = pl.size(), at = 0;
        // There is no break, so if an id repeats, the last match wins.
        for (int i = 0; i < n; i++) if (pl.get(i).id.equals(id)) at = i;
        double a = -Math.PI / 2 + at * 2 * Math.PI / Math.max(1, n);
        float x = screen.W * (0.5f + 0.26f * (float) Math.cos(a));
        float y = screen.main.top + screen.main.height()
                * (0.52f + 0.22f * (float) Math.sin(a));
        return new float[]{x, y};
    }

    // ---- the animated layer -----------------------------------------------

    private void moveTo(float x, float y) {
        // Subtracts half the diameter because the translation moves the frame's top-left corner,
        // not its centre.
        potato.setTranslationX(x - potatoD / 2);
        potato.setTranslationY(y - potatoD / 2);
    }

    void placePotato() {
        // Cancelling first means a finishing flight can't overwrite the position set here. With no
        // holder, the potato stays where it was.
        if (flightAnim != null) flightAnim.cancel();
        if (game.holder == null) return;
        float[] p = potatoAt(game.holder);
        // Clears any hop left by tick so the potato settles upright at normal size.
        potato.animate().cancel();
        potato.setRotation(0);
        potato.setScaleX(1);
        potato.setScaleY(1);
        moveTo(p[0], p[1]);
    }

    void fly(String fromId, String toId, long ms) {
        if (flightAnim != null) flightAnim.cancel();
        // Both ends are worked out once, at the start; the flight does not follow seats that move
        // while it runs.
        float[] from = potatoAt(fromId);
        float[] to = potatoAt(toId);
        flightAnim = ValueAnimator.ofFloat(0, 1);
        flightAnim.setDuration(ms);
        flightAnim.addUpdateListener(a -> {
            float t = (float) a.getAnimatedValue();
            // sin(tπ) is 0 at both ends and 1 halfway. At t=0.5 the potato is at the midpoint,
            // raised 8 units, scaled to 1.2 and turned 180°, so one flight makes a full 360° turn.
            float arc = (float) Math.sin(t * Math.PI);
            moveTo(from[0] + (to[0] - from[0]) * t,
                    from[1] + (to[1] - from[1]) * t - arc * unit * 8);
            potato.setRotation(t * 360);
            float s = 1 + 0.20f * arc;
            potato.setScaleX(s);
            potato.setScaleY(s);
        });
        flightAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                // Runs on both finish and cancel, so an interrupted flight never leaves the potato
                // tilted or enlarged.
                potato.setRotation(0);
                potato.setScaleX(1);
                potato.setScaleY(1);
            }
        });
        flightAnim.start();
    }

    void tick() {
        // The parity of flicker switches the spark radius in PotatoLayer.paint. The layer's key is
        // only the phase, so invalidate() is what forces the redraw on each tick.
        potato.flicker++;
        potato.invalidate();
        // A quick hop on each tick, unless the potato is in flight.
        if (flightAnim != null && flightAnim.isRunning()) return;
        // Cancelling first stops hops from piling up; each hop grows to 1.14 and tilts -6° in 90
        // ms, then returns in another 90 ms.
        potato.animate().cancel();
        potato.animate().scaleX(1.14f).scaleY(1.14f).rotation(-6).setDuration(90)
                .withEndAction(() -> potato.animate().scaleX(1).scaleY(1).rotation(0)
                        .setDuration(90).start())
                .start();
    }

    void boom() {
        // Stops the flight and any hop, so the potato freezes where it is when it explodes.
        if (flightAnim != null) flightAnim.cancel();
        potato.animate().cancel();

        // The word zooms out of a point, slightly over-cooked.
        boomL.setScaleX(0.2f);
        boomL.setScaleY(0.2f);
        boomL.setAlpha(0f);
        boomL.animate().scaleX(1).scaleY(1).alpha(1).setDuration(600)
                .setInterpolator(new OvershootInterpolator(2.2f)).start();

        // The whole room shudders, fading out over the animation.
        if (shakeAnim != null) shakeAnim.cancel();
        // Over 500 ms, sin(8πt) makes 4 sideways cycles of up to 1.5 units and cos(6πt) makes 3
        // vertical cycles of up to 1 unit; both shrink to zero as fade goes from 1 to 0.
        shakeAnim = ValueAnimator.ofFloat(0, 1);
        shakeAnim.setDuration(500);
        shakeAnim.addUpdateListener(a -> {
            float t = (float) a.getAnimatedValue();
            float fade = 1 - t;
            room.setTranslationX((float) Math.sin(t * Math.PI * 8) * 1.5f * unit * fade);
            room.setTranslationY((float) Math.cos(t * Math.PI * 6) * unit * fade);
        });
        shakeAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                // Puts the room back exactly at rest, also when a new boom cancels this shake.
                room.setTranslationX(0);
                room.setTranslationY(0);
            }
        });
        shakeAnim.start();
    }

    // ---- the potato itself ------------------------------------------------

    private static Bitmap paintPotato(int d) {
        // Builds a d×d image once per size. The heat glow has radius 0.5d, centred slightly left
        // of and below the middle, and fades to fully transparent at its rim.
        Bitmap bmp = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas cv = new android.graphics.Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        float cx = d * 0.48f, cy = d * 0.56f, r = d * 0.50f;
        // Red-hot: it leaks its own heat around itself.
        p.setShader(new RadialGradient(cx, cy, r,
                new int[]{0x99FF7A20, 0x40FF5A00, 0x00FF5A00},
                new float[]{0.30f, 0.70f, 1f}, Shader.TileMode.CLAMP));
        cv.drawCircle(cx, cy, r, p);

        // The body, eyes and highlight are drawn under one -18° rotation so they tilt together;
        // restore() comes before the stem, so the stem is drawn unrotated.
        cv.save();
        cv.rotate(-18, cx, cy);
        float bw = d * 0.33f, bh = d * 0.23f;
        RectF body = new RectF(cx - bw, cy - bh, cx + bw, cy + bh);
        p.setShader(new RadialGradient(cx - d * 0.10f, cy - d * 0.10f, d * 0.40f,
                new int[]{0xFFE8B070, 0xFFB87830, 0xFF6A3E14},
                new float[]{0, 0.55f, 1}, Shader.TileMode.CLAMP));
        // An oval plus an overlapping circle, both clockwise, so the default winding fill paints
        // their union as one lumpy shape.
        Path blob = new Path();
        blob.addOval(body, Path.Direction.CW);
        blob.addCircle(cx + d * 0.20f, cy - d * 0.06f, d * 0.17f, Path.Direction.CW);
        cv.drawPath(blob, p);
        p.setShader(null);

        p.setColor(0xFF5A3410);
        // Eye offsets are fractions of d from the centre; each eye is a 0.05d by 0.03d oval.
        float[][] eyes = {{-0.18f, -0.06f}, {0.02f, 0.10f}, {0.16f, -0.08f},
                {-0.05f, -0.12f}, {0.24f, 0.06f}};
        for (float[] e : eyes)
            cv.drawOval(new RectF(cx + d * e[0] - d * 0.025f,
                    cy + d * e[1] - d * 0.015f, cx + d * e[0] + d * 0.025f,
                    cy + d * e[1] + d * 0.015f), p);

        p.setColor(0x55FFFFFF);
        cv.drawOval(new RectF(cx - d * 0.22f, cy - d * 0.17f, cx - d * 0.02f,
                cy - d * 0.09f), p);
        cv.restore();

        p.setStyle(Paint.Style.STROKE);
        // The floor of 2 pixels keeps the stem visible when d is small.
        p.setStrokeWidth(Math.max(2, d * 0.035f));
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setColor(0xFF3A2A1A);
        Path stem = new Path();
        stem.moveTo(d * 0.66f, d * 0.36f);
        stem.quadTo(d * 0.70f, d * 0.16f, d * 0.80f, d * 0.12f);
        cv.drawPath(stem, p);
        return bmp;
    }

    /**
     * The room: the category card, who holds the potato, and the seats.
     */
    final class RoomLayer extends Layer {
        /**
         * Set from the palette in restyle and null until it has run.
         */
        Paint cat, catLabel, holderP, outP;
        final SeatChip chip = new SeatChip();
        final Paint card = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
        final android.graphics.Paint heart = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
        final RectF r = new RectF();

        RoomLayer(PartyScreen s) {
            super(s);
            edge.setStyle(Paint.Style.STROKE);
            // Taps anywhere on the room are passed to the game.
            setOnClickListener(v -> game.tapTable());
        }

        @Override protected void restyle() {
            Palette pal = screen.pal();
            cat = screen.sign(Art.text(pal.title, pal.accent, unit * 6, true), 0.06f);
            catLabel = screen.sign(Art.text(pal.bodyBold, pal.soft, unit * 2.2f, true), 0.3f);
            holderP = Art.text(pal.bodyBold, 0xFFFFB070, unit * 3.6f, true);
            outP = screen.sign(Art.text(pal.title, pal.faint, unit * 2.4f, true), 0.1f);
        }

        @Override protected Object key() {
            // The holder only counts while the potato is not in flight.
            StringBuilder s = new StringBuilder(game.phase).append('|').append(game.category)
                    .append('|').append(game.flight == null ? game.holder : "~")
                    .append('|').append(game.boomed).append('|').append(game.winner)
                    .append('|');
            for (Party.PPlayer pp : game.list())
                s.append(pp.id, 0, 6).append(game.livesOf(pp.id))
                        .append(game.isAway(pp) ? 'a' : '-');
            return s.toString();
        }

        @Override protected void paint(android.graphics.Canvas cv) {
            Palette pal = screen.pal();
            float cx = screen.W / 2f;
            float cy = centerY();

            // The category card.
            boolean play = "play".equals(game.phase);
            if (play) {
                // The size is reset before fitting on every paint, and the line height is read
                // back from the paint after Text.fit returns.
                cat.setTextSize(unit * 6);
                List<String> lines = Text.fit(cat, Palette.ui(game.category), unit * 60,
                        3, unit * 3.6f);
                float lh = cat.getTextSize() * 1.15f;
                float block = lines.size() * lh;
                float w = Text.widest(cat, lines) + unit * 7;
                // The text block is centred on the ring centre, then the card is raised 6.2 units;
                // it is 7 units wider than the widest line and 5.4 units taller than the block.
                float top = cy - block / 2 - unit * 6.2f;
                r.set(cx - w / 2, top, cx + w / 2, top + block + unit * 5.4f);
                card.setColor(0xB3000000);
                cv.drawRoundRect(r, unit * 1.4f, unit * 1.4f, card);
                edge.setStrokeWidth(unit * 0.3f);
                edge.setColor(pal.flat ? 0xFF3A3F49 : 0xFFFF7A20);
                cv.drawRoundRect(r, unit * 1.4f, unit * 1.4f, edge);
                cv.drawText(Palette.ui("THE CATEGORY"), cx, r.top - unit * 1.2f, catLabel);
                Text.lines(cv, lines, cx,
                        Art.mid(cat, r.top + unit * 2.7f + lh / 2), lh, cat);
                // Hidden during a flight, matching the "~" in key().
                if (game.flight == null && game.holder != null)
                    cv.drawText(Palette.ui(game.nameOf(game.holder) + " HAS IT!"),
                            cx, r.bottom + unit * 4.6f, holderP);
            }

            // Seats. Lives are heart pips under each name.
            List<Party.PPlayer> pl = game.list();
            for (int i = 0; i < pl.size(); i++) {
                Party.PPlayer pp = pl.get(i);
                float[] ps = seatAt(i, pl.size());
                int lives = game.livesOf(pp.id);
                boolean holding = play && game.flight == null
                        && pp.id.equals(game.holder);
                boolean blown = "boom".equals(game.phase) && pp.id.equals(game.boomed);
                // Chip state: 1 while holding, 2 when blown up or winning, else 0.
                int state = holding ? 1
                        : (blown || pp.id.equals(game.winner) ? 2 : 0);
                float chipW = unit * 22, chipH = unit * 4.4f;
                // Operator precedence makes the flag (no lives and not the one just blown up) or
                // away, so the blown-up player is not dimmed.
                chip.draw(cv, pp, null, state,
                        lives <= 0 && !pp.id.equals(game.boomed) || game.isAway(pp),
                        ps[0] - chipW / 2, ps[1] - chipH / 2, chipW, chipH, unit);
                float py = ps[1] + chipH / 2 + unit * 2.2f;
                // A player with no lives left shows NEXT GAME when listed in game.late, and OUT
                // otherwise.
                if (lives <= 0) {
                    cv.drawText(Palette.ui(game.late.contains(pp.id) ? "NEXT GAME"
                            : "OUT"), ps[0], Art.mid(outP, py), outP);
                } else {
                    float hs = unit * 2.4f, hg = unit * 0.5f;
                    // Centres a row of three hearts. With unit=10, hs=24 and hg=5, the row is 82
                    // wide and x0 is ps[0]-29, so the hearts sit at -29, 0 and +29. Only three
                    // pips are drawn even if lives is higher.
                    float x0 = ps[0] - (3 * hs + 2 * hg) / 2 + hs / 2;
                    for (int h = 0; h < 3; h++) {
                        heart.setColor(h < lives ? 0xFFFF4A5A : 0x40FFFFFF);
                        Cards.suit(cv, 'h', x0 + h * (hs + hg), py, hs, heart);
                    }
                }
            }

        }
    }

    /** The hot spud itself: the whole of what is worth moving. */
    final class PotatoLayer extends Layer {
        final Paint spark = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint plain = new Paint(Paint.FILTER_BITMAP_FLAG);
        /**
         * Cached; layout() nulls it so it is rebuilt at the new diameter.
         */
        Bitmap bmp;
        int flicker;
        /**
         * A unit-radius gradient at the origin, built once and scaled into place on each paint
         * through its local matrix.
         */
        RadialGradient flame;

        PotatoLayer(PartyScreen s) { super(s); }

        @Override public boolean wanted() { return "play".equals(game.phase); }

        @Override protected Object key() { return game.phase; }

        @Override protected void paint(android.graphics.Canvas cv) {
            float d = potatoD;
            // Rebuilding the bitmap also drops the flame gradient, so both are made again
            // together.
            if (bmp == null) {
                bmp = paintPotato(Math.round(d));
                flame = null;
            }
            cv.drawBitmap(bmp, 0, 0, plain);
            float fx = d * 0.8f, fy = d * 0.12f;
            // The spark sits at (0.8d, 0.12d), the end of the stem drawn in paintPotato. Its
            // radius switches between 0.13d and 0.09d as flicker changes parity.
            float fr = d * (flicker % 2 == 0 ? 0.13f : 0.09f);
            if (flame == null)
                flame = new RadialGradient(0, 0, 1,
                        new int[]{0xFFFFFFFF, 0xFFFFD84A, 0xFFFF5A00, 0x00FF5A00},
                        new float[]{0, 0.30f, 0.65f, 1f}, Shader.TileMode.CLAMP);
            android.graphics.Matrix m = SPARK_M;
            // Scales the unit gradient to radius fr, then moves it to the spark's centre, so the
            // circle drawn next holds the whole gradient.
            m.setScale(fr, fr);
            m.postTranslate(fx, fy);
            flame.setLocalMatrix(m);
            spark.setShader(flame);
            cv.drawCircle(fx, fy, fr, spark);
        }
    }

    /** Shared local matrix for the spark's shader. */
    private static final android.graphics.Matrix SPARK_M =
            new android.graphics.Matrix();

    /**
     * Draws the sunburst, the BOOM! word and who was blown up, inside the box set in layout(); its
     * key is the phase plus the boomed id.
     */
    final class BoomLayer extends Layer {
        Paint sub;
        Bitmap rays;
        Paint word;

        BoomLayer(PartyScreen s) { super(s); }

        @Override public boolean wanted() { return "boom".equals(game.phase); }

        @Override protected void restyle() {
            Palette pal = screen.pal();
            word = screen.sign(Art.text(pal.title, 0xFFFFF1A0, unit * 16, true), 0.04f);
            sub = Art.text(pal.bodyBold, 0xFFFFB070, unit * 3.8f, true);
            // Paints may change, so the cached rays are dropped and redrawn on the next paint.
            rays = null;
        }

        @Override protected Object key() {
            return game.phase + "|" + game.boomed;
        }

        @Override protected void paint(android.graphics.Canvas cv) {
            RectF f = frame;
            Palette pal = screen.pal();
            // Sunburst.
            if (!pal.flat) {
                if (rays == null)
                    rays = paintRays(Math.round(f.width()), Math.round(f.height()));
                cv.drawBitmap(rays, f.left, f.top, null);
            }
            float cx = f.centerX(), cy = f.centerY() + unit * 2;
            if (!pal.flat) {
                word.setColor(0xFFC0120F);
                // The red shadow is drawn 0.7 units down and right first, then the yellow word on
                // top; the colour is set back because both draws share one paint.
                cv.drawText("BOOM!", cx + unit * 0.7f, cy + unit * 0.7f, word);
            }
            word.setColor(0xFFFFF1A0);
            cv.drawText("BOOM!", cx, cy, word);
            String who = game.nameOf(game.boomed);
            // With an empty name, only the word is shown; otherwise the line is fitted to the box
            // width.
            if (!who.isEmpty())
                cv.drawText(Art.fit(sub, Palette.ui(who + " GOT TOASTED"), f.width()),
                        cx, cy + unit * 7.4f, sub);
        }

        private Bitmap paintRays(int w, int h) {
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            android.graphics.Canvas cv = new android.graphics.Canvas(bmp);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            float cx = w / 2f, cy = h / 2f;
            Path ray = new Path();
            // 24 wedges, each 6 degrees wide, every 15 degrees.
            for (int i = 0; i < 24; i++) {
                int deg = i * 15;
                double a0 = Math.toRadians(deg);
                double a1 = Math.toRadians(deg + 6);
                ray.moveTo(cx, cy);
                // Each wedge reaches cx, half the width, so the rays first fill a circle as wide
                // as the box.
                ray.lineTo(cx + (float) (cx * Math.cos(a0)), cy + (float) (cx * Math.sin(a0)));
                ray.lineTo(cx + (float) (cx * Math.cos(a1)), cy + (float) (cx * Math.sin(a1)));
                ray.close();
            }
            android.graphics.Matrix squash = new android.graphics.Matrix();
            // Squashing about the centre by h/w turns that circle into an ellipse that fills the
            // box; for a 120×32 box the factor is about 0.27.
            squash.setScale(1, h / (float) w, cx, cy);
            ray.transform(squash);
            p.setShader(new RadialGradient(cx, cy, w / 2f,
                    new int[]{0xAAFF7A20, 0x55FF5A00, 0x00FF2A00},
                    new float[]{0, 0.45f, 1f}, Shader.TileMode.CLAMP));
            android.graphics.Matrix m = new android.graphics.Matrix();
            // The gradient gets the same squash, so the fade follows the ellipse and clears at the
            // rays' tips.
            m.setScale(1, h / (float) w, cx, cy);
            p.getShader().setLocalMatrix(m);
            cv.drawPath(ray, p);
            // A softer round glow of radius 0.45h, laid over the rays' centre.
            p.setShader(new RadialGradient(cx, cy, h * 0.45f, Kit.alpha(0xFFFF8A20, 0.5f),
                    0x00FF5A00, Shader.TileMode.CLAMP));
            cv.drawCircle(cx, cy, h * 0.45f, p);
            return bmp;
        }
    }
}
