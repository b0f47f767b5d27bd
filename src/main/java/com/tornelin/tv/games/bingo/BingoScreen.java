/*
 * Draws a TV bingo game as a ViewGroup whose children are layers of one picture, each measured and
 * placed against a rectangle that geometry() derives from 1% of the screen height. The Bingo game
 * drives it by calling render(), renderPlayers(), renderFoot() and tick() after its state changes.
 * Each Part child then rebuilds a key from that state and repaints only when the key or the TvLook
 * version moves. spin(), fly(), reveal() and celebrate() start the animations, and fly() reports
 * back through its two callbacks. Cached bitmaps are dropped in geometry() when the size changes
 * and rebuilt on the next draw.
 */
package com.tornelin.tv.games.bingo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.view.animation.PathInterpolator;

import com.tornelin.tv.TvLook;
import com.tornelin.tv.games.Art;
import com.tornelin.tv.games.Confetti;
import com.tornelin.tv.games.GameMenu;
import com.tornelin.tv.games.Kit;
import com.tornelin.tv.games.Lobby;
import com.tornelin.tv.games.Palette;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * The bingo board: the cage that drops each ball, the called ball in the center, the win
 * pattern and players on the side, the 75-number board below and the key hints in the footer.
 *
 * Every part is its own child view, measured and laid out manually against the unit
 * u = 1% of the screen height; the add order is the z-order.
 */
final class BingoScreen extends ViewGroup {

    // Geometry: everything derives from unit. Recomputed when the board size changes.
    int width, height;
    /**
     * unit is height / 100, so a 1080 px tall screen gives 10.8 px per unit; width and height keep
     * the last size geometry() accepted, so a repeated measure pass at the same size does no work.
     */
    float unit;

    /**
     * Every part reads this game's fields (phase, called, pattern, players, claim, winner, flash)
     * to build its key or to paint, and taps on the ball, the stage and the panel are sent back
     * through game.tap().
     */
    private final Bingo game;

    /**
     * The whole-screen frame: frameOf gives it to the background, the scrim, the panel, the
     * confetti, the menu and any child it does not recognise.
     */
    private final RectF full = new RectF();
    final RectF head = new RectF();      // the top strip
    final RectF sign = new RectF();      //   the TV BINGO sign
    final RectF cageR = new RectF();     // the cage
    /**
     * At unit 10.8, cageS is 540 / 290 ≈ 1.862 px per cage unit, which makes the 220 × 290 cage
     * about 410 × 540 px.
     */
    float cageS;                         //   its scale: cage units -> screen px
    /**
     * A square of 200 cage units centred on the hub at cage point (110, 100); the spinning
     * children are laid out in it, so their default rotation pivot, the view centre, is the hub.
     */
    final RectF drumR = new RectF();     //   the drum's frame inside it
    final RectF sideR = new RectF();     // the side panel
    final RectF centerR = new RectF();   // the call stage
    final RectF patternR = new RectF();  //   the current win-pattern card (top-right)
    final RectF boardR = new RectF();    // the called-number board
    final RectF footR = new RectF();     // the footer
    final RectF burstR = new RectF();    // the flash around the ball stage
    final RectF bigR = new RectF();      // the ball, at rest
    final RectF xR = new RectF();        //   the X "MENU" corner button
    /**
     * Sits at the board origin with the big ball's size; the flying ball is moved only by
     * translation and scale (see place), never by a new layout.
     */
    private final RectF spriteR = new RectF();

    // Ball animation geometry
    float ringCx, ringCy, ringR, ballD;

    private final BgView bg;
    // Cage layering: balls inside the cage, glass over them, the wire drum over the glass,
    // the front stand on top.
    private final SpinView[] layers = new SpinView[3];   // three layers of balls inside the cage
    private final GlassView glass;
    private final SpinView drum;
    private final FrontView front;
    private final HeaderView header;
    private final BulbsView bulbs;
    private final CenterView center;
    private final BurstView burst;
    private final BallView big;
    private final PatternView patternView;
    private final SideView side;
    private final BoardView board;
    private final FootView foot;
    private final BallView sprite;
    private final StageView stage;
    private final StagePanel panel;
    private final Confetti confetti;
    /**
     * Added after every part except the X button, so the menu covers the board while the X button,
     * drawn above it, still gets touches first.
     */
    final GameMenu menu;
    private final XButton xButton;

    /**
     * The join QR and the url it was made for; setUrl compares against qrFor so the bitmap is
     * regenerated only for a different url.
     */
    private Bitmap qr;
    private String qrFor;

    /**
     * Each child is created once here; those shown only for an event (flying ball, burst, bulbs,
     * scrim and panel) start GONE and are made visible by the code that plays that event.
     */
    BingoScreen(Context c, Bingo game) {
        super(c);
        this.game = game;
        // This group draws nothing itself; every pixel comes from the children, starting with the
        // BgView bitmap.
        setWillNotDraw(true);

        bg = add(new BgView(c));
        for (int i = 0; i < 3; i++) layers[i] = add(new SpinView(c, i));
        glass = add(new GlassView(c));
        drum = add(new SpinView(c, 3));
        front = add(new FrontView(c));
        header = add(new HeaderView(c));
        bulbs = add(new BulbsView(c));     // over the sign; on while a win is celebrated
        center = add(new CenterView(c));
        burst = add(new BurstView(c));    // light behind the big ball when it is revealed
        big = add(new BallView(c));       // at the ball stage center
        patternView = add(new PatternView(c));  // the small win-pattern card, top-right of the side panel
        side = add(new SideView(c));
        board = add(new BoardView(c));
        foot = add(new FootView(c));
        sprite = add(new BallView(c));    // the flying ball
        stage = add(new StageView(c));    // the scrim behind the claim/win panel
        panel = add(new StagePanel(c));   // the claim/win/over panel
        confetti = add(new Confetti(c));
        menu = add(new GameMenu(c, game));  // the in-game menu, covers the whole board
        xButton = add(new XButton(c));     // "✕ MENU" in the header; only shown when the host is touch
        sprite.setVisibility(GONE);
        burst.setVisibility(GONE);
        bulbs.setVisibility(GONE);
        stage.setVisibility(GONE);
        panel.setVisibility(GONE);
        // The X button's visibility is set once, from the host's touch flag; HeaderView and
        // FootView read the same flag on every paint to leave room for it or to change their
        // hints.
        xButton.setVisibility(game.host().touch() ? VISIBLE : GONE);
    }

    /**
     * Returns its argument so a field can be created, added and assigned in one line.
     */
    private <T extends View> T add(T v) { addView(v); return v; }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec sizes whatever their mode, so the board fills the space the parent
        // offers.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);
        // Must run before the loop: frameOf reads the rectangles geometry() sets.
        geometry(w, h);
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            RectF f = frameOf(c);
            // Every child is measured exactly to its frame rounded to whole pixels; at unit 10.8
            // the big ball's frame is 27.5 × 10.8 = 297 px square.
            c.measure(
                    MeasureSpec.makeMeasureSpec(Math.round(f.width()), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.round(f.height()), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            RectF f = frameOf(c);
            // Only the frame's rounded left and top are used here; the size comes from the measure
            // pass, so layout cannot disagree with onMeasure.
            int left = Math.round(f.left);
            int top = Math.round(f.top);
            c.layout(left, top, left + c.getMeasuredWidth(), top + c.getMeasuredHeight());
        }
    }

    /** Where {@code c} sits; children are matched by identity, not by their add order. */
    private RectF frameOf(View c) {
        // Matching is by identity, so the order of these tests matters only where a child could
        // match twice.
        if (c == bg || c == stage || c == panel || c == confetti || c == menu) return full;
        // the ball layers, the glass and the drum all spin about the drum's center
        if (c == drum || c == glass || c instanceof SpinView) return drumR;
        if (c == front) return cageR;
        if (c == header) return head;
        if (c == bulbs) return sign;
        if (c == center) return centerR;
        if (c == burst) return burstR;
        if (c == big) return bigR;
        if (c == sprite) return spriteR;
        if (c == patternView) return patternR;
        if (c == side) return sideR;
        if (c == board) return boardR;
        if (c == foot) return footR;
        if (c == xButton) return xR;
        return full;
    }

    private void geometry(int w, int h) {
        // Returns early on an unchanged size, which keeps the cached bitmaps alive across repeated
        // measure passes.
        if (w == width && h == height) return;
        width = w;
        height = h;
        unit = h / 100f;
        full.set(0, 0, w, h);
        head.set(0, 0, w, unit * 9f);
        // Measured with the sign's own font and spacing so the plate fits the word.
        Palette pal = Palette.get();
        // The sign plate is sized from the title text's width in the current palette's font and
        // spacing: 3u in from the left, then the word, then 6u more.
        Paint p = Art.text(pal.title, 0, unit * 5.6f, false);
        p.setLetterSpacing(pal.sentence ? 0.02f : 0.12f);
        float logoW = p.measureText(Palette.title("TV BINGO"));
        sign.set(unit * 3, unit * 1.3f, unit * 3 + logoW + unit * 6, unit * 7.7f);

        // The cage is drawn in 220x290 cage units, scaled to half the screen height.
        cageS = (50f * unit) / 290f;
        // The cage sits 4u from the left and 10.4u from the top, 220 × 290 cage units scaled by
        // cageS, so its height is exactly 50u.
        cageR.set(unit * 4, unit * 10.4f, unit * 4 + 220f * cageS, unit * 10.4f + 290f * cageS);
        // First collapses drumR to the hub point (cage 110, 100); the next call grows it by 100
        // cage units each way, a square of about 372 px at cageS 1.862.
        drumR.set(cageR.left + cageS * 110, cageR.top + cageS * 100,
                  cageR.left + cageS * 110, cageR.top + cageS * 100);
        drumR.set(drumR.left - cageS * 100, drumR.top - cageS * 100,
                  drumR.left + cageS * 100, drumR.top + cageS * 100);

        // The side panel is 40u wide, 3u in from the right edge, and runs from 10.5u to 61.5u.
        sideR.set(w - unit * 43, unit * 10.5f, w - unit * 3, unit * 61.5f);
        // The call stage fills the gap between the cage and the side panel with 1u margins; its
        // width and the ring's x centre follow the screen's aspect ratio, while every height stays
        // fixed in units.
        centerR.set(cageR.right + unit * 1f, unit * 9.4f, sideR.left - unit * 1f, unit * 62.8f);
        ringCx = centerR.centerX();
        // The ring centre is fixed at 29.6u; the 18u ring radius and 27.5u ball diameter leave
        // room for the 60 ticks drawn outside the ring in CenterView.makeDecor.
        ringCy = unit * 29.6f;
        ringR = unit * 18f;
        ballD = unit * 27.5f;
        // The big ball's frame is a ballD square centred on the ring centre, which is where fly()
        // lands the sprite at scale 1.
        bigR.set(ringCx - ballD / 2, ringCy - ballD / 2, ringCx + ballD / 2, ringCy + ballD / 2);
        spriteR.set(0, 0, ballD, ballD);

        // The burst is a 50u square about the ring centre, larger than the 27.5u ball so its rays
        // reach out past the ball's edge.
        burstR.set(ringCx - unit * 25, ringCy - unit * 25, ringCx + unit * 25, ringCy + unit * 25);
        // The win-pattern card sits in the side panel's top-right corner.
        float patB = unit * 11.4f;
        // The pattern card is an 11.4u square inset 1.4u from the side panel's top and right
        // edges; SideView limits the pattern label to the space left of it.
        patternR.set(sideR.right - unit * 1.4f - patB, sideR.top + unit * 1.4f,
                sideR.right - unit * 1.4f, sideR.top + unit * 1.4f + patB);
        // The number board spans the width less 3u margins, from 63.6u to 94.6u; the footer takes
        // everything from 95u down.
        boardR.set(unit * 3, unit * 63.6f, w - unit * 3, unit * 94.6f);
        footR.set(0, unit * 95f, w, h);
        // The X button is 11u wide and 6.2u tall in the header's top-right corner.
        xR.set(w - unit * 13, unit * 1.4f, w - unit * 2, unit * 7.6f);

        // Any frame change invalidates the cached art.
        bg.bmp = null;
        // Each cached bitmap is nulled so its owner rebuilds it at the new size on its next draw.
        board.bmp = null;
        center.decor = null;
        burst.rays = null;
    }

    /**
     * Resets the board for a new game: the pattern cycle restarts at the first alternative, any
     * flight is cancelled, the big ball goes blank and confetti and bulbs stop.
     */
    void newGame() {
        altShown = 0;
        cancelFlight();
        // 0 draws a blank ball until the first reveal.
        big.setNumber(0);
        sprite.setVisibility(GONE);
        confetti.stop();
        bulbs.stop();
    }

    /**
     * Restarts the alternative cycle at 0, so the new pattern's card opens on its first
     * alternative, then rerenders.
     */
    void newPattern() {
        altShown = 0;
        render();
    }

    void setUrl(String url) {
        // A null url keeps the previous QR; only a url different from qrFor regenerates it.
        if (url != null && !url.equals(qrFor)) {
            qr = Art.qr(url);
            qrFor = url;
        }
        render();
    }

    /** State changed (called ball, phase): recheck the parts whose signature moved. */
    void render() {
        // Each check() compares its part's key with the one it last drew and invalidates only on a
        // change, so calling render() often is cheap.
        header.check();
        center.check();
        side.check();
        patternView.check();
        board.check();
        foot.check();
        stage.check();
        // Hidden in the lobby; in a game it shows the last called number, or a blank ball (0)
        // before the first call.
        big.setVisibility("lobby".equals(game.phase) ? GONE : VISIBLE);
        if (!"lobby".equals(game.phase)) {
            big.setNumber(game.called.isEmpty() ? 0 : game.called.get(game.called.size() - 1));
        }
        // The menu is refreshed only while open; otherwise it picks up state when it next opens.
        if (menu.isOpen()) menu.refresh();
        // Runs last so the pattern cycle sees the phase and menu state just rendered.
        altTimer();
    }

    void renderPlayers() {
        side.check();
    }

    void renderFoot() {
        foot.check();
    }

    /** just the countdown ring and status line */
    void tick() {
        // Only CenterView's key holds the time-derived ring step and seconds text, so a tick
        // repaints it only when one of them moves.
        center.check();
    }

    /**
     * Spins the ball layers and the drum for {@code ms}, then lets them coast to a stop over a
     * 420ms tail. Each run starts from the current rotations.
     */
    void spin(long ms) {
        // Cancelling leaves every layer at its current rotation, and the new run reads those as
        // its start, so a restart never jumps.
        if (spinAnim != null) spinAnim.cancel();
        final float[] from = new float[4];
        for (int i = 0; i < 3; i++) from[i] = layers[i].getRotation();
        from[3] = drum.getRotation();
        // one full turn per ms/3; each layer at its own rate and direction
        float sp = 360f / (ms / 3f);
        // Example: ms = 1200 gives one turn per 400 ms, sp = 0.9 °/ms, and layer speeds of -1.215,
        // 0.765, 1.44 and 0.9 °/ms; the negative one turns counterclockwise.
        final float[] v = { sp * -1.35f, sp * 0.85f, sp * 1.6f, sp };
        // The tail adds 420 ms; because the animated range equals the duration, the value read
        // back is elapsed milliseconds.
        float total = ms + 420f;
        ValueAnimator a = ValueAnimator.ofFloat(0, total);
        // The duration is cast to long after adding the 420 ms tail, so a fractional ms never
        // shortens it.
        a.setDuration((long) total);
        a.setInterpolator(null);        // linear: the easing comes from the time curve below
        a.addUpdateListener(anim -> {
            // In the tail, with x = raw - ms, t = ms + x - x²/840; its slope 1 - x/420 falls from
            // 1 to 0 at x = 420, so each layer slows linearly and the tail adds 210 ms of
            // full-speed turning.
            float raw = (float) anim.getAnimatedValue();
            // past ms the speed falls linearly to zero at the end of the tail
            float t = raw <= ms ? raw : ms + (raw - ms) * (1f - (raw - ms) / 840f);
            // The modulo keeps the stored rotation within one turn in either direction.
            for (int i = 0; i < 3; i++) layers[i].setRotation((from[i] + v[i] * t) % 360f);
            drum.setRotation((from[3] + v[3] * t) % 360f);
        });
        spinAnim = a;
        a.start();
    }

    /**
     * The running spin, kept so a new spin or stopAnimations can cancel it.
     */
    private ValueAnimator spinAnim;

    /**
     * The ball's flight: it drops from the cage mouth into the tray, bounces once, then arcs
     * up into the center ring. onDown runs when it reaches the tray, onDone when it arrives.
     */
    void fly(final int n, int fallMs, int thenMs, Runnable onDown, final Runnable onDone) {
        cancelFlight();
        sprite.setNumber(n);
        // d is the ball's size in the cage, 3.8u; s0 = d / ballD is the scale that shrinks the
        // full-size sprite to it, 3.8 / 27.5 ≈ 0.138.
        float d = unit * 3.8f;      // the ball's size in the cage
        // x0 is the cage's centre line (cage x 110); y0 is just above the neck's lower end at cage
        // y 206, and yTray lies inside the tray FrontView draws between cage y 232 and 258.
        float x0 = cageR.left + cageS * 110f, y0 = cageR.top + cageS * 206f - d * 0.3f;
        float yTray = cageR.top + cageS * 241.1f;
        // The flight ends at the ring centre, where the big ball sits.
        float sx = ringCx, sy = ringCy;
        // The arc's peak is 12% of the screen height above whichever is higher on screen of the
        // tray and the ring centre.
        float yPeak = Math.min(yTray, sy) - height * 0.12f;
        float s0 = d / ballD;
        // Pivots at the centre so scaling and rotation happen about the ball's middle, matching
        // place(), which positions by the centre.
        sprite.setPivotX(ballD / 2f);
        sprite.setPivotY(ballD / 2f);
        sprite.setRotation(0f);
        place(sprite, x0, y0, s0 * 0.7f);
        sprite.setAlpha(0.4f);
        sprite.setVisibility(VISIBLE);

        // drop into the tray, then one small bounce
        ValueAnimator fall = ValueAnimator.ofFloat(0, 1);
        // The fall uses EASE_IN, so the ball starts slowly and speeds up like a drop.
        fall.setDuration(fallMs);
        fall.setInterpolator(EASE_IN);
        fall.addUpdateListener(anim -> {
            float p = (float) anim.getAnimatedValue();
            float y, sc = s0, a;
            // For the first 72% the ball moves straight down to the tray, growing from 70% to 100%
            // of s0 and fading in to full opacity.
            if (p < 0.72f) {
                y = y0 + (yTray - y0) * (p / 0.72f);
                sc *= 0.7f + 0.3f * (p / 0.72f);
                a = 0.4f + 0.6f * (p / 0.72f);
            } else {
                // From 0.72 to 0.86 ph rises 0→1 and from 0.86 to 1 it falls back, a bounce of
                // 0.45 of the in-cage ball's diameter; the scale stays at s0.
                float ph = p < 0.86f ? (p - 0.72f) / 0.14f : 1f - (p - 0.86f) / 0.14f;
                y = yTray - d * 0.45f * ph;
                a = 1f;
            }
            sprite.setAlpha(a);
            place(sprite, x0, y, sc);
        });
        fall.addListener(new AnimatorListenerAdapter() {
            // onAnimationEnd also fires after a cancel, so this flag keeps a cancelled fall from
            // running onDown and starting the rise.
            boolean cancelled;
            @Override public void onAnimationCancel(Animator an) { cancelled = true; }
            @Override public void onAnimationEnd(Animator anim) {
                if (cancelled) return;
                // onDown runs first, as the ball lands in the tray, before the rise is built.
                onDown.run();
                // arc up, arc down to the ring center, growing to the big ball size
                ValueAnimator rise = ValueAnimator.ofFloat(0, 1);
                // The rise uses RISE, which eases in and out so the arc slows near its peak and
                // its end.
                rise.setDuration(thenMs);
                rise.setInterpolator(RISE);
                // mx is halfway across and s1 halfway between the cage scale and full size; the
                // rise reaches (mx, yPeak, s1) at p = 0.5 and (ringCx, ringCy, 1) at p = 1.
                final float yT = yTray, yP = yPeak, tx = x0,
                        mx = (tx + sx) / 2f, s1 = (s0 + 1f) / 2f, tS = 1f;
                rise.addUpdateListener(anim2 -> {
                    float p = (float) anim2.getAnimatedValue();
                    float x, y, sc, rot;
                    if (p < 0.5f) {
                        float q = p / 0.5f;
                        x = tx + (mx - tx) * q;
                        y = yT + (yP - yT) * q;
                        sc = s0 + (s1 - s0) * q;
                        // The ball turns 200° on the way up and 160° more on the way down, 360° in
                        // all, so its number ends upright like the big ball's.
                        rot = 200f * q;
                    } else {
                        float q = (p - 0.5f) / 0.5f;
                        x = mx + (sx - mx) * q;
                        y = yP + (sy - yP) * q;
                        sc = s1 + (tS - s1) * q;
                        rot = 200f + 160f * q;     // keeps tumbling on the way in
                    }
                    sprite.setRotation(rot);
                    place(sprite, x, y, sc);
                });
                rise.addListener(new AnimatorListenerAdapter() {
                    // Same guard as the fall: a cancelled rise never calls onDone.
                    boolean cancelled;
                    @Override public void onAnimationCancel(Animator an) { cancelled = true; }
                    @Override public void onAnimationEnd(Animator anim2) {
                        if (cancelled) return;
                        // Cleared before onDone so cancelFlight no longer targets the finished
                        // rise.
                        flyAnim = null;
                        onDone.run();
                        sprite.setVisibility(GONE);
                    }
                });
                // flyAnim always points at the stage now running, so cancelFlight stops whichever
                // one it is.
                flyAnim = rise;
                rise.start();
            }
        });
        flyAnim = fall;
        fall.start();
    }

    /** center the sprite on (x,y) at scale s, via scale + translation */
    private void place(View v, float x, float y, float s) {
        // The sprite is laid out at spriteR (origin, ballD square), so translating by (x -
        // ballD/2, y - ballD/2) puts its centre on (x, y), and scaling about the centre pivot
        // keeps it there.
        v.setScaleX(s);
        v.setScaleY(s);
        v.setTranslationX(x - ballD / 2f);
        v.setTranslationY(y - ballD / 2f);
    }

    /**
     * EASE_IN starts slow and ends at full speed; RISE eases both in and out.
     */
    private static final PathInterpolator EASE_IN = new PathInterpolator(0.42f, 0f, 1f, 1f);
    private static final PathInterpolator RISE = new PathInterpolator(0.45f, 0.05f, 0.35f, 1f);
    private ValueAnimator flyAnim;

    private void cancelFlight() {
        // Cancelling triggers the listeners' cancel flags, so neither callback runs after this.
        if (flyAnim != null) flyAnim.cancel();
        flyAnim = null;
        // Hidden here as well, since a cancelled flight never reaches the rise's end that would
        // hide it.
        sprite.setVisibility(GONE);
    }

    /** shows the called ball with a pop and a flash of light */
    void reveal(int n) {
        // Pops from 82% to full size with a 2.6 overshoot over 550 ms and flashes the burst behind
        // it.
        big.setNumber(n);
        big.setVisibility(VISIBLE);
        big.setScaleX(0.82f);
        big.setScaleY(0.82f);
        big.animate().scaleX(1f).scaleY(1f).setDuration(550)
                .setInterpolator(new OvershootInterpolator(2.6f)).start();
        burst.flash();
    }

    /**
     * Confetti and chasing bulbs play together; bulbs skip themselves on flat palettes.
     */
    void celebrate() { confetti.burst(); bulbs.chase(); }

    /** Cancels every running animation and timer of the board. */
    void stopAnimations() {
        // Cancels the spin, the flight, the reveal pop, confetti, bulbs, the panel's animation and
        // the pattern cycle.
        if (spinAnim != null) spinAnim.cancel();
        cancelFlight();
        big.animate().cancel();
        confetti.stop();
        bulbs.stop();
        panel.stopAnim();
        removeCallbacks(altCycle);
        altRunning = false;
    }

    // The pattern card cycles through the pattern's alternatives: every 2.2s in the lobby,
    // every 1.1s during a game; stopped on claims, at game over and while the menu is open.
    private int altShown;
    /**
     * True while a nextAlt callback is posted; it keeps altTimer from posting a second one.
     */
    private boolean altRunning;
    /**
     * Held once so removeCallbacks matches the same Runnable instance that was posted.
     */
    private final Runnable altCycle = this::nextAlt;

    /**
     * The cycle is live only with an open game, two or more alternatives, no claim or game over
     * and the menu closed; a render that finds it already running leaves the pending step alone,
     * so frequent renders do not reset the interval.
     */
    private void altTimer() {
        boolean live = game.open && game.pattern.alts.length > 1
                && !"claim".equals(game.phase) && !"over".equals(game.phase) && !menu.isOpen();
        if (live && !altRunning) {
            altRunning = true;
            postDelayed(altCycle, "lobby".equals(game.phase) ? 2200 : 1100);
        } else if (!live && altRunning) {
            removeCallbacks(altCycle);
            altRunning = false;
        }
    }

    private void nextAlt() {
        // Cleared first so the altTimer call below can post the next step; with three alternatives
        // altShown runs 0, 1, 2, 0.
        altRunning = false;
        altShown = (altShown + 1) % game.pattern.alts.length;
        patternView.check();
        altTimer();
    }

    /**
     * Read fresh each call, so every part picks up a palette change on its next draw.
     */
    private Palette pal() { return Palette.get(); }

    /** sentence-case palettes get no letter spacing */
    private Paint sign(Paint p, float spacingEm) {
        // Sets the spacing on the given paint and returns it, so paint creation and spacing chain
        // in one expression.
        p.setLetterSpacing(pal().sentence ? 0 : spacingEm);
        return p;
    }

    /** The chrome gradient's stop colors. */
    private static int chrome(int i) {
        // The four stops of the metal gradient, indexed 0 to 3.
        return new int[]{ 0xFF5D6470, 0xFFF2F4F8, 0xFF9AA1AD, 0xFF4A505B }[i];
    }

    private Shader chromeShader(float x0, float x1) {
        // A horizontal gradient clamped between x0 and x1, with stops at 0, 35, 60 and 100% of
        // that span.
        return new LinearGradient(x0, 0, x1, 0, new int[]{
                chrome(0), chrome(1), chrome(2), chrome(3)
        }, new float[]{ 0f, 0.35f, 0.6f, 1f }, Shader.TileMode.CLAMP);
    }

    /** Twenty radiating stripes fading out toward radius r. */
    private static void drawRays(Canvas c, float cx, float cy, float r, int color, Paint p) {
        Path path = new Path();
        // Twenty wedges, each 7° wide and starting every 18°, go into one path so they are filled
        // in a single draw.
        for (int i = 0; i < 20; i++) {
            double a0 = Math.toRadians(i * 18), a1 = Math.toRadians(i * 18 + 7);
            path.moveTo(cx, cy);
            path.lineTo(cx + (float) (Math.cos(a0) * r), cy + (float) (Math.sin(a0) * r));
            path.lineTo(cx + (float) (Math.cos(a1) * r), cy + (float) (Math.sin(a1) * r));
            path.close();
        }
        // The colour is full strength out to 30% of r, then fades to transparent at r.
        p.setShader(new RadialGradient(cx, cy, r, new int[]{
                color, color, Kit.alpha(color, 0f)
        }, new float[]{ 0f, 0.3f, 1f }, Shader.TileMode.CLAMP));
        c.drawPath(path, p);
        // Cleared so the caller's paint carries no shader into its next draw.
        p.setShader(null);
    }

    // Consume every touch that reaches the board itself.
    @Override public boolean onTouchEvent(MotionEvent e) { return true; }

    /** "✕ MENU" in the header's top-right corner, for touch hosts. */
    private final class XButton extends View {
        final Paint bgP = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint label;
        /**
         * A tap opens the in-game menu through the game.
         */
        XButton(Context c) {
            super(c);
            setOnClickListener(v -> game.touchMenu());
        }
        @Override protected void onDraw(Canvas cv) {
            // Built on first draw, once unit is known.
            if (label == null) label = sign(Art.text(pal().title, 0xFFFFFFFF, unit * 3f, true), 0.1f);
            bgP.setColor(0x99000000);
            float h = getHeight(), w = getWidth();
            // A corner radius of half the height makes the background a pill.
            cv.drawRoundRect(0, 0, w, h, h / 2f, h / 2f, bgP);
            cv.drawText(Palette.ui("\u2715 MENU"), getWidth() / 2f, Art.mid(label, h / 2f), label);
        }
    }

    /**
     * The scrim over the whole board while a claim is checked or a game is over; it is also
     * the tap target. The content is drawn by [StagePanel].
     */
    private final class StageView extends View {
        /**
         * "checking", "bad", "win", "over" or empty; check() compares it to decide between a
         * refresh and a show or hide.
         */
        String mode = "";
        final Paint scrim = new Paint();

        StageView(Context c) {
            super(c);
            // The scrim is also a tap target, sending taps to the game like the panel and the
            // balls.
            setOnClickListener(v -> game.tap());
        }

        /** state changed: show the panel for the new mode, hide it when leaving one */
        void check() {
            // Example: phase "claim" with a finished claim gives "bad"; phase "over" with no
            // winner gives "over"; any other phase gives the empty mode.
            String m = "claim".equals(game.phase) && game.claim != null
                    ? (game.claim.done ? "bad" : "checking")
                    : "over".equals(game.phase) ? (game.winner != null ? "win" : "over") : "";
            // Same mode: only the content may have moved, so the panel is re-prepared without
            // replaying its entrance.
            if (m.equals(mode)) {
                // same mode, but the content may have changed
                if (!m.isEmpty()) panel.refresh();
                return;
            }
            String was = mode;
            mode = m;
            // Leaving a mode hides the scrim and the panel together.
            if (m.isEmpty()) {
                setVisibility(GONE);
                panel.hide();
                return;
            }
            setVisibility(VISIBLE);
            panel.show(m, was);
        }

        @Override protected void onDraw(Canvas c) {
            // The scrim colour comes from the palette on every draw, so a look change needs no
            // restyle.
            scrim.setColor(pal().scrim);
            c.drawRect(0, 0, getWidth(), getHeight(), scrim);
        }
    }

    /**
     * The claim/win/game-over panel: a title, a line of detail, the claimed or winning card
     * with its daubs stamped one by one, and the key hint.
     */
    private final class StagePanel extends View {
        /**
         * The entrance pop's length in ms.
         */
        static final int POP_MS = 450;
        /** the first daub lands this many ms after the panel shows, the rest 160ms apart */
        static final int DAUB_BASE = 300;
        String mode = "";
        /**
         * Set when the panel is shown; onDraw measures elapsed time from it for the daubs, hops
         * and bulbs.
         */
        private long t0;
        /**
         * True while onDraw must keep scheduling frames; cleared once the elapsed time passes
         * until.
         */
        boolean animating;
        private long until;             // how long {@link #animating} keeps redrawing

        StagePanel(Context c) {
            super(c);
            setOnClickListener(v -> game.tap());
        }

        /**
         * Restarts the clock, rebuilds the content and plays the entrance for the new mode.
         */
        void show(String m, String from) {
            mode = m;
            t0 = SystemClock.uptimeMillis();
            prepare();
            setVisibility(VISIBLE);
            // start from rest even if a previous entrance is still running
            animate().cancel();
            setTranslationX(0f);
            if ("bad".equals(m)) {
                // a bad Bingo shakes instead of popping in
                ValueAnimator sh = ValueAnimator.ofFloat(0f, 1f);
                sh.setDuration(500);
                sh.addUpdateListener(anim -> setTranslationX(
                        (float) Math.sin((float) anim.getAnimatedValue() * Math.PI * 4) * 1.4f * unit
                        * (1f - (float) anim.getAnimatedValue())));
                sh.start();
            } else {
                // The panel is laid out full-screen, so this pivot pops it in from the screen
                // centre.
                setPivotX(getWidth() / 2f);
                setPivotY(getHeight() / 2f);
                setScaleX(0.6f);
                setScaleY(0.6f);
                animate().scaleX(1f).scaleY(1f).setDuration(POP_MS)
                        .setInterpolator(new OvershootInterpolator(1.8f)).start();
            }
            // Only "checking" (daubs stamping) and "win" (hops and bulbs) redraw every frame;
            // "bad" and "over" draw once.
            animating = "checking".equals(m) || "win".equals(m);
            invalidate();
        }

        void refresh() {
            // Re-prepares the content for a changed state without restarting the clock or the
            // entrance.
            prepare();
            invalidate();
        }

        void hide() {
            // Stops animating before hiding; mode is then emptied so onDraw and prepare do
            // nothing.
            stopAnim();
            setVisibility(GONE);
            mode = "";
        }

        /**
         * Stops the redraw loop and any pop; the shake animator is not tracked here.
         */
        void stopAnim() { animating = false; animate().cancel(); }

        private Paint txP, subP, inkP, headP, numP, freeP;
        private final Paint edgeP = new Paint(Paint.ANTI_ALIAS_FLAG);

        private final Paint cellP = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint splatP = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * The TvLook version these paints were made for; prepare restyles when it differs.
         */
        int styledFor = -1;

        /**
         * Rebuilds every text paint for the current palette at sizes in units.
         */
        private void style() {
            Palette p = pal();
            styledFor = TvLook.version();
            txP = sign(Art.text(p.title, p.accent, unit * 9.5f, true), 0.08f);
            subP = sign(Art.text(p.bodyBold, p.text, unit * 3.2f, true), 0.06f);
            inkP = sign(Art.text(p.title, p.soft, unit * 2.8f, true), 0.1f);
            headP = Art.text(p.title, 0, unit * 5f, true);
            numP = Art.text(p.ball, 0xFF111111, unit * 3.6f, true);
            freeP = Art.text(p.bodyBold, 0xFF5A4200, unit * 2f, true);
            edgeP.setStyle(Paint.Style.STROKE);
            // force the cell shaders to be rebuilt
            shadersFor = -1;
        }

        private final RectF box = new RectF();
        private final RectF inf = new RectF();
        private final RectF r = new RectF();
        private final Paint cardP = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Card geometry recomputed in prepare: cell size, gap and the card's overall width and
         * height.
         */
        float cell, cellGap, cardW, cardH;
        /**
         * Which cells are marked on the shown card.
         */
        private final boolean[] daub = new boolean[25];
        /**
         * For each marked cell, the ms after show when its daub starts to appear.
         */
        private final int[] stampAt = new int[25];
        /**
         * The winner's line cells, outlined on the card.
         */
        private final boolean[] line = new boolean[25];
        /**
         * The 25 numbers of the card on show, or null when no card applies, which leaves the card
         * out of the panel.
         */
        int[] card;
        private final String[] nums = new String[25];
        /**
         * One slot per character of the win title, so each letter can hop on its own; slots past
         * the title's length stay empty and are skipped.
         */
        private final String[] hop = new String[6];
        /**
         * The whole win title's width, used to centre the letter row.
         */
        float hopW;
        String titleUi, subUi, keysUi, freeUi;
        boolean keysOn;
        /**
         * Reused to shift the cell and free shaders onto each cell without allocating.
         */
        private final Matrix m = new Matrix();
        private LinearGradient cellShader;
        private RadialGradient freeShader;
        /**
         * The cell size the shaders were built for; -1 forces a rebuild.
         */
        private float shadersFor = -1;

        /**
         * The overshoot curve for the daubs popping in.
         */
        private final OvershootInterpolator pop = new OvershootInterpolator(2.4f);

        /**
         * Rebuilds everything onDraw needs from the game state and sets until: for "checking"
         * n·160 + 600 ms, so with 3 daubs the last starts at 620 ms, is fully in by 900 ms and
         * redrawing stops at 1080 ms; "win" keeps 4600 ms, past the 4500 ms of hops.
         */
        private void prepare() {
            // Nothing to prepare without a mode or before the first layout gives a width.
            if (mode.isEmpty() || width == 0) return;
            if (styledFor != TvLook.version()) style();
            Palette p = pal();
            boolean checking = "checking".equals(mode), bad = "bad".equals(mode),
                    win = "win".equals(mode);
            // the first claimed card, or the winner's card
            Bingo.BPlayer player = game.claim != null && !game.claim.entries.isEmpty()
                    ? game.claim.entries.get(0).player : null;
            // A win shows the winner's card; otherwise the first claimed card, or none.
            card = win ? game.winner.card : (player == null ? null : player.card);
            Set<Integer> marks = win ? game.winner.marks
                    : (player == null ? null : game.daubed(player));
            // Cleared each time, since a refresh may follow a change of card.
            Arrays.fill(daub, false);
            Arrays.fill(line, false);
            int n = 0;
            // Stamp times follow cell order: marks on cells 0, 12 and 24 get 300, 460 and 620 ms.
            for (int i = 0; i < 25; i++) {
                if (marks != null && marks.contains(i)) {
                    daub[i] = true;
                    stampAt[i] = DAUB_BASE + n * 160;
                    n++;
                }
                if (card != null) nums[i] = String.valueOf(card[i]);
            }
            // Only a win outlines a line, and only when the winner has one.
            if (win && game.winner.line != null)
                for (int i : game.winner.line) line[i] = true;
            String elected;
            // Two or more entries read "2 CARDS (" then the names joined with commas; a single
            // entry reads the player's name plus "'S CARD".
            if (checking) {
                int cards = game.claim.entries.size();
                StringBuilder names = new StringBuilder();
                for (Bingo.Entry e : game.claim.entries) {
                    names.append(names.length() > 0 ? ", " : "").append(e.player.name);
                }
                elected = cards > 1 ? cards + " CARDS (" + names + ")" : player.name + "'S CARD";
            } else elected = null;
            // Title and detail for each mode; a shared win says SHARE, a single winner WINS.
            String t = checking ? (game.claim.entries.size() > 1
                    ? game.claim.entries.size() + " BINGOS CALLED!" : "BINGO CALLED!")
                    : bad ? "NOT A BINGO" : win ? "BINGO!" : "GAME OVER",
                s = checking ? "CHECKING " + elected + " FOR " + game.pattern.label + "..."
                    : bad ? "SO CLOSE! THE GAME CONTINUES"
                    : win ? game.winner.name + " " + (game.winner.ids.size() > 1 ? "SHARE" : "WINS")
                            + " GAME " + game.game + " \u00b7 " + game.pattern.label
                    : "ALL 75 BALLS CALLED";
            titleUi = Palette.ui(t);
            subUi = Palette.ui(s);
            // The key hint follows the host's touch flag.
            keysUi = Palette.ui(game.host().touch()
                    ? "TAP FOR THE NEXT GAME" : "OK NEXT GAME");
            freeUi = Palette.ui("FREE");

            // the win title's letters, so each one can hop on its own
            String bw = Palette.ui("BINGO!");
            // Fills the hop slots one character each from the localised title.
            for (int i = 0; i < hop.length; i++)
                hop[i] = i < bw.length() ? bw.substring(i, i + 1) : "";
            hopW = txP.measureText(bw);

            // The card is 5 cells of 7.6u plus 4 gaps of 0.6u plus 1u padding each side, 42.4u
            // wide.
            cell = unit * 7.6f;
            cellGap = unit * 0.6f;
            cardW = card == null ? 0 : cell * 5 + cellGap * 4 + unit * 2;
            // Its height adds a 5u letter header and 0.8u to the same grid and padding: 5 + 0.8 +
            // 40.4 + 2 = 48.2u.
            cardH = card == null ? 0 : unit * 5 + unit * 0.8f + cell * 5 + cellGap * 4 + unit * 2;
            keysOn = win || "over".equals(mode);
            // boxH stacks 3u top, 10u title, 1.2u + 4u detail, then the card with a 1.4u gap, the
            // 4.6u hint and 3u bottom; with a card and the hint that is 75.4u.
            float boxW = cardW, boxH = unit * 3 + unit * 10 + unit * 1.2f + unit * 4
                    + (card != null ? unit * 1.4f + cardH : 0) + (keysOn ? unit * 4.6f : 0)
                    + unit * 3;
            // The panel is never wider than the screen less 12u.
            float maxW = width - unit * 12;
            // shrink the detail line until it fits, down to 2.2u
            subP.setTextSize(unit * 3.2f);
            // Shrinks the detail line in 0.1u steps from 3.2u, at most ten steps; a line still too
            // long at 2.2u is drawn at that size.
            while (subP.measureText(subUi) > maxW - unit * 8 && subP.getTextSize() > unit * 2.2f)
                subP.setTextSize(subP.getTextSize() - unit * 0.1f);
            // The box is as wide as the widest of the card, the detail line and the title, plus
            // 10u, capped at maxW.
            boxW = Math.min(maxW, Math.max(Math.max(boxW, subP.measureText(subUi)),
                    txP.measureText(titleUi)) + unit * 10);
            // Centred on the screen.
            box.set((width - boxW) / 2, (height - boxH) / 2, (width + boxW) / 2, (height + boxH) / 2);
            // An inner rectangle 0.4u in from the box edge, where the bulbs are drawn.
            inf.set(box.left + unit * 0.4f, box.top + unit * 0.4f,
                    box.right - unit * 0.4f, box.bottom - unit * 0.4f);
            // The panel fill is a radial gradient centred high in the box, sized from its larger
            // side.
            cardP.setShader(new RadialGradient(box.centerX(), box.top + boxH * 0.2f,
                    Math.max(boxW, boxH) * 0.8f, p.stageA, p.stageB, Shader.TileMode.CLAMP));
            // The cell shaders depend only on the cell size, so they are rebuilt just when it
            // changes or style() resets shadersFor.
            if (shadersFor != cell) {
                shadersFor = cell;
                cellShader = new LinearGradient(0, 0, 0, cell, p.cardCell, p.cardCellB,
                        Shader.TileMode.CLAMP);
                freeShader = new RadialGradient(0, 0, cell * 0.7f, 0xFFFFF6C8, 0xFFFFD84A,
                        Shader.TileMode.CLAMP);
                freeCell.setShader(freeShader);
            }

            // how long to keep redrawing: until the last daub has landed, or the win hops end
            until = checking ? n * 160L + 600 : win ? 4600 : 0;
        }

        @Override protected void onDraw(Canvas c) {
            // titleUi is null until the first prepare that had a mode and a width, so nothing
            // draws before then.
            if (mode.isEmpty() || titleUi == null) return;
            Palette p = pal();
            // Elapsed ms since show, driving the daubs, hops and bulbs.
            long e = SystemClock.uptimeMillis() - t0;
            boolean bad = "bad".equals(mode), win = "win".equals(mode);
            // The corner radius follows the palette but never drops below 1.6u.
            float rr = Math.max(1.6f, p.radius * 1.4f) * unit;
            c.drawRoundRect(box, rr, rr, cardP);
            edgeP.setStrokeWidth(unit * 0.5f);
            edgeP.setColor(bad ? 0xFF8A92B8 : p.stageEdge);
            c.drawRoundRect(box, rr, rr, edgeP);
            // Bulbs frame the panel for a win or game over on non-flat palettes; during a win's
            // first 4.5 s they get a step that advances every 150 ms, and -1 otherwise.
            if (!p.flat && (win || "over".equals(mode)))
                // bulbs around the panel, chasing while the win plays
                Art.drawBulbs(c, inf, unit, p, win && e < 4500 ? (int) (e / 150) : -1);
            float cx = box.centerX();
            // The title's baseline: the 3u top margin plus 8.4u.
            float y = box.top + unit * 3 + unit * 8.4f;
            if (win) {
                // BINGO! letters hop one after another (i*90ms apart) on a 900ms period,
                // for the first 4.5s
                float hx = cx - hopW / 2;
                // Letters are placed one by one from hx, so the paint is switched to left
                // alignment for the row.
                txP.setTextAlign(Paint.Align.LEFT);
                for (int i = 0; i < hop.length; i++) {
                    if (hop[i].isEmpty()) continue;
                    float dy = 0, rot = 0;
                    // Letter i starts i·90 ms late.
                    long et = e - i * 90L;                 // stagger
                    if (et > 0 && e < 4500) {
                        // Example at e = 1000 ms: letter 0 has lp ≈ 0.11 and u ≈ 0.37, so it is
                        // raised 0.89u and turned -2.2°; letter 2 has et = 820, lp ≈ 0.91, past
                        // 0.6, so it rests.
                        float lp = (et % 900) / 900f;      // 0..1 within the period
                        if (lp < 0.6f) {
                            // u climbs 0→1 over the first 0.3 of the period and back to 0 by 0.6;
                            // the letter then rests for the remaining 0.4.
                            float u = lp < 0.3f ? lp / 0.3f : (0.6f - lp) / 0.3f;
                            dy = -unit * 2.4f * u;
                            rot = -6f * u;
                        }
                    }
                    float lw = txP.measureText(hop[i]);
                    c.save();
                    // Rotates about the letter's own centre at the baseline.
                    c.rotate(rot, hx + lw / 2, y);        // pivot each letter on its own center
                    if (!p.flat) {
                        // A dark copy 0.5u down and right acts as a shadow, left out on flat
                        // palettes.
                        txP.setColor(0xFF7A0A26);
                        c.drawText(hop[i], hx + unit * 0.5f, y + dy + unit * 0.5f, txP);
                    }
                    // The first five letters take the per-letter glow colours; any sixth takes the
                    // accent.
                    txP.setColor(i < 5 ? Art.LETTER_GLOW[i] : p.accent);
                    c.drawText(hop[i], hx, y + dy, txP);
                    c.restore();
                    // Advances by this letter's width so the row keeps the title's natural
                    // spacing.
                    hx += lw;
                }
                // Back to centred, which every other text drawn with txP relies on.
                txP.setTextAlign(Paint.Align.CENTER);
            } else {
                if (!p.flat) {
                    // The title's shadow, offset 0.6u, is black for a bad claim and red otherwise.
                    txP.setColor(bad ? 0xFF000000 : 0xFFC0123A);
                    c.drawText(titleUi, cx + unit * 0.6f, y + unit * 0.6f, txP);
                }
                txP.setColor(bad ? 0xFFC9D6FF : p.accent);
                c.drawText(titleUi, cx, y, txP);
            }
            // Steps past the 1.2u gap and the 4u detail line, matching the heights prepare summed
            // for boxH.
            y += unit * 1.2f + unit * 4;
            c.drawText(subUi, cx, y - unit * 0.2f, subP);
            if (card != null) {
                y += unit * 1.4f;
                // Only "checking" passes the clock, so daubs stamp one by one; a win or a bad
                // claim shows every daub at once.
                drawCard(c, cx - cardW / 2, y, "checking".equals(mode) ? e : -1, p);
                y += cardH;
            }
            // The key hint appears only for a win or game over.
            if (keysOn)
                c.drawText(keysUi, cx, y + unit * 3.6f, inkP);
            if (animating) {
                // Schedules the next frame until until is reached, then stops the loop; show() or
                // hide() start or end it.
                if (e < until) postInvalidateOnAnimation();
                else animating = false;
            }
        }

        /**
         * The paint for the FREE cell; prepare gives it the radial shader.
         */
        private final Paint freeCell = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * One card. [revealSince] >= 0 stamps each daub once that clock reaches its time;
         * below 0 every daub is shown at once.
         */
        private void drawCard(Canvas c, float x0, float y0, long revealSince, Palette p) {
            // The card's background and faint edge.
            r.set(x0, y0, x0 + cardW, y0 + cardH);
            cellP.setShader(null);
            cellP.setColor(p.cardBg);
            c.drawRoundRect(r, unit * 1.2f, unit * 1.2f, cellP);
            edgeP.setStrokeWidth(unit * 0.3f);
            edgeP.setColor(0x26FFFFFF);
            c.drawRoundRect(r, unit * 1.2f, unit * 1.2f, edgeP);
            float y = y0 + unit * 1;
            // The five letters over the columns, one character each, each in its column's glow
            // colour.
            for (int i = 0; i < 5; i++) {
                float hx = x0 + unit + i * (cell + cellGap);
                headP.setColor(Art.LETTER_GLOW[i]);
                c.drawText("BINGO", i, i + 1, hx + cell / 2, y + unit * 4.2f, headP);
            }
            // The grid starts 5.8u below the header's top, under the letters.
            float gy = y + unit * 5.8f;
            cellP.setShader(cellShader);
            // The daub colour is the palette's daub at 78% alpha.
            splatP.setColor(Kit.alpha(p.daub, 0.78f));
            for (int i = 0; i < 25; i++) {
                // Cell i sits in column i % 5 and row i / 5.
                float cx = x0 + unit + (i % 5) * (cell + cellGap);
                float cy = gy + (i / 5) * (cell + cellGap);
                r.set(cx, cy, cx + cell, cy + cell);
                boolean free = i == Bingo.FREE;
                if (free) {
                    // The free shader is centred on the free cell.
                    m.setTranslate(r.centerX(), r.centerY());
                    freeShader.setLocalMatrix(m);
                    c.drawRoundRect(r, unit * 0.8f, unit * 0.8f, freeCell);
                } else {
                    // The cell gradient is defined from 0 to cell, so shifting it to the row top
                    // spans it over each cell top to bottom.
                    m.setTranslate(0, cy);
                    cellShader.setLocalMatrix(m);
                    c.drawRoundRect(r, unit * 0.8f, unit * 0.8f, cellP);
                }
                if (daub[i]) {
                    // hidden until the clock reaches the daub, then it pops in
                    float grow = 1f;
                    // Without a clock (revealSince < 0) grow stays 1 and every daub shows fully.
                    if (revealSince >= 0) {
                        long go = stampAt[i];
                        // Example: a daub stamped at 460 ms, drawn at 600 ms, is 140 / 280 = 0.5
                        // through its pop; the outer min caps the overshoot at full size, so it
                        // grows fast and then holds.
                        grow = revealSince < go ? 0f
                                : Math.min(1f, pop.getInterpolation(
                                        Math.min(1f, (revealSince - go) / 280f)));
                    }
                    if (grow > 0f) {
                        // a slightly oval blob, turned a different way on each cell
                        float g = cell * 0.4f * grow;
                        // The rotation is saved and restored so it touches only this blob.
                        c.save();
                        // Each cell turns its oval by (i · 73) mod 360: cell 1 by 73°, cell 2 by
                        // 146°, cell 5 by 5°.
                        c.rotate((i * 73) % 360, r.centerX(), r.centerY());
                        c.drawOval(r.centerX() - g * 1.04f, r.centerY() - g * 0.96f,
                                r.centerX() + g * 1.04f, r.centerY() + g * 0.96f, splatP);
                        c.restore();
                    }
                }
                // A winning-line cell gets a wide translucent stroke under a thin solid one in the
                // accent colour.
                if (line[i]) {
                    edgeP.setColor(Kit.alpha(p.accent, 0.45f));
                    edgeP.setStrokeWidth(unit * 1.2f);
                    c.drawRoundRect(r, unit * 0.8f, unit * 0.8f, edgeP);
                    edgeP.setColor(p.accent);
                    edgeP.setStrokeWidth(unit * 0.45f);
                    c.drawRoundRect(r, unit * 0.8f, unit * 0.8f, edgeP);
                }
                // The free cell shows the FREE text instead of a number.
                if (free) c.drawText(freeUi, r.centerX(), Art.mid(freeP, r.centerY()), freeP);
                else c.drawText(nums[i], r.centerX(), Art.mid(numP, r.centerY()), numP);
            }
            // Cleared so the next caller's fill of cellP is plain.
            cellP.setShader(null);
        }
    }

    /**
     * The balls inside the cage (kinds 0-2, six balls each) or the wire drum (kind 3), drawn in
     * cage units about the drum's center.
     */
    private final class SpinView extends View {
        /**
         * The drum's wire path in cage units, built on the first draw.
         */
        private Path wires;
        /**
         * One paint serves both kinds: bitmap filtering for the balls, stroke and fill for the
         * drum.
         */
        private final Paint g = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF r = new RectF();
        /**
         * The cageS the wire path was built at; a different scale rebuilds it.
         */
        private float styledFor = -1f;
        /**
         * 0–2 select a ball layer, 3 the drum.
         */
        final int kind;

        SpinView(Context c, int kind) {
            super(c);
            this.kind = kind;
        }

        @Override protected void onDraw(Canvas c) {
            // Nothing to draw before geometry() has set the scale.
            if (cageS <= 0f) return;
            c.save();
            // Maps cage point (110, 100) to the view centre, so the view's rotation, pivoting on
            // its centre, turns everything about the hub.
            c.translate(getWidth() / 2f, getHeight() / 2f);
            c.scale(cageS, cageS);
            c.translate(-110f, -100f);
            if (kind < 3) {
                // The ball bitmap is about 18 cage units in pixels but never smaller than 8 px,
                // then drawn into an 18-unit square.
                int px = Math.max(8, Math.round(cageS * 18f));
                // Layer kind draws balls k = kind, kind + 3, … below 18, six of the 18; layer 1
                // draws 1, 4, 7, 10, 13 and 16.
                for (int k = kind; k < 18; k += 3) {
                    // Example k = 1: number 38, angle 137.5°, 43 cage units from the hub;
                    // distances run 14 to 69, so with a 9-unit radius each ball stays within 78
                    // units, inside the 82-unit globe.
                    int n = k * 37 % 75 + 1;
                    double a = Math.toRadians(k * 137.5);
                    double d = k * 29 % 56 + 14;
                    float x = (float) (Math.cos(a) * d) + 110f;
                    float y = (float) (d * Math.sin(a)) + 100f;
                    r.set(x - 9f, y - 9f, x + 9f, y + 9f);
                    c.drawBitmap(Art.ball(Art.letterOf(n), px, 0), null, r, g);
                }
            } else {
                // Built once, then only when cageS changes.
                if (wires == null || styledFor != cageS) {
                    styledFor = cageS;
                    wires = new Path();
                    // The globe circle, then a horizontal and a vertical oval across it.
                    wires.addCircle(110f, 100f, 82f, Path.Direction.CW);
                    wires.addOval(new RectF(28f, 72f, 192f, 128f), Path.Direction.CW);
                    wires.addOval(new RectF(82f, 18f, 138f, 182f), Path.Direction.CW);
                    // Six spokes every 30° from 0° to 150°, each a full diameter through the hub.
                    for (int deg = 0; deg < 180; deg += 30) {
                        double a = Math.toRadians(deg);
                        wires.moveTo((float) (Math.sin(a) * 82.0) + 110f,
                                100f - (float) (Math.cos(a) * 82.0));
                        wires.lineTo(110f - (float) (Math.sin(a) * 82.0),
                                (float) (Math.cos(a) * 82.0) + 100f);
                    }
                    // the crank
                    wires.moveTo(110f, 100f);
                    // The crank runs from the hub out to cage x 200, then down to where the knob
                    // is drawn.
                    wires.lineTo(200f, 100f);
                    wires.lineTo(200f, 116f);
                }
                // Drawn twice: a wider dark stroke as an outline, then a thinner stroke with the
                // metal gradient on top.
                g.setStyle(Paint.Style.STROKE);
                g.setStrokeCap(Paint.Cap.ROUND);
                g.setStrokeJoin(Paint.Join.ROUND);
                g.setShader(null);
                g.setColor(0x99202530);
                g.setStrokeWidth(3.6f);
                c.drawPath(wires, g);
                g.setColor(0xFF000000);
                g.setShader(chromeShader(28f, 192f));
                g.setStrokeWidth(2.2f);
                c.drawPath(wires, g);
                g.setShader(null);
                g.setStyle(Paint.Style.FILL);
                // The crank's knob in the palette's warn colour, with a small highlight up and to
                // the left.
                g.setColor(pal().warn);
                c.drawCircle(200f, 120f, 7f, g);
                g.setColor(0x66FFFFFF);
                c.drawCircle(198f, 118f, 2.6f, g);
            }
            c.restore();
        }

        /**
         * Tells the framework the view has no overlapping drawing, so rotation and alpha changes
         * need no offscreen layer.
         */
        @Override public boolean hasOverlappingRendering() { return false; }
    }

    /** The side panel: the win pattern's name, the player chips and the QR to join. */
    private final class SideView extends Part {
        private final Paint rule = new Paint();
        Paint small, title, more, patLabel, qrText;
        private final Paint qrBox = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Art.Chip chip = new Art.Chip();
        private final RectF r = new RectF();

        SideView(Context c) { super(c); }

        /**
         * Text paints are rebuilt for the current palette whenever the look's version changes.
         */
        @Override void restyle() {
            Palette p = pal();
            small = sign(Art.text(p.bodyBold, p.dim, unit * 1.8f, false), 0.1f);
            patLabel = sign(Art.text(p.title, p.accent, unit * 3.2f, false), 0.08f);
            title = sign(Art.text(p.title, p.accent, unit * 3f, false), 0.16f);
            more = sign(Art.text(p.title, p.faint, unit * 2.5f, true), 0.08f);
            qrText = sign(Art.text(p.title, p.soft, unit * 2.4f, false), 0.1f);
            rule.setColor(Kit.alpha(p.accent, 0.3f));
            qrBox.setColor(0xFFFFFFFF);
        }

        /** phase, pattern, url and each player's chip state */
        @Override Object key() {
            // Phase, pattern and url, then per ranked player the first six characters of the id, a
            // CPU flag, the distance to a win (-1 in the lobby) and a winner mark, so any chip
            // change repaints the panel.
            StringBuilder k = new StringBuilder(game.phase).append('|').append(game.pattern.id)
                    .append('|').append(game.url).append('|');
            boolean lobby = "lobby".equals(game.phase);
            for (Bingo.BPlayer pl : game.ranked()) {
                k.append(pl.id, 0, 6).append(pl.cpu ? 'c' : 'p')
                        .append(lobby ? -1 : game.away(pl))
                        .append(game.winner != null && game.winner.ids.contains(pl.id) ? 'w' : '-')
                        .append(',');
            }
            return k.toString();
        }

        @Override void paint(Canvas c) {
            Palette p = pal();
            boolean lobby = "lobby".equals(game.phase);
            // x and xr are the panel's inner edges, 1.4u in.
            float x = sideR.left + unit * 1.4f, xr = sideR.right - unit * 1.4f;
            // The label may run only up to 1.2u left of the pattern card.
            float patMaxW = patternR.left - unit * 1.2f - x;
            c.drawText(Art.fit(small, Palette.ui(lobby ? "THIS GAME WINS WITH" : "WIN PATTERN"),
                    patMaxW), x, sideR.top + unit * 4.4f, small);
            String patText = Palette.ui(game.pattern.label);
            // shrink the label until it fits left of the pattern card, down to 2.2u
            patLabel.setTextSize(unit * 3.2f);
            // Shrinks the pattern label in 0.1u steps from 3.2u until it fits patMaxW, stopping at
            // 2.2u.
            while (patLabel.measureText(patText) > patMaxW && patLabel.getTextSize() > unit * 2.2f)
                patLabel.setTextSize(patLabel.getTextSize() - unit * 0.1f);
            c.drawText(patText, x, sideR.top + unit * 8.8f, patLabel);
            float y = patternR.bottom + unit * 1.2f;
            // The rule under the pattern card is at least 1 px thick.
            c.drawRect(x, y, xr, y + Math.max(1, unit * 0.2f), rule);
            c.drawText(Palette.ui("PLAYERS"), x, y + unit * 4.4f, title);
            if (!game.players.isEmpty()) {
                // The player count is drawn right-aligned, then the paint goes back to centred for
                // the other lines that use it.
                more.setTextAlign(Paint.Align.RIGHT);
                c.drawText(String.valueOf(game.players.size()), xr, y + unit * 4.4f, more);
                more.setTextAlign(Paint.Align.CENTER);
            }
            y += unit * 6.2f;
            // A chip is 3.6u tall and each one starts 4.1u after the previous.
            float chipStep = unit * 4.1f, chipH = unit * 3.6f;
            // room below the list: the join QR during a game, a small margin in the lobby
            float qBottom = sideR.bottom - (lobby ? unit * 1.2f : unit * 10.2f);
            // Chips list players in the game's ranked order.
            List<Bingo.BPlayer> ranked = game.ranked();
            // Chips that fit above qBottom, counting the last chip without its trailing gap; in a
            // game the list starts 20.2u into the 51u panel and must end at 40.8u, giving (20.6 +
            // 0.5) / 4.1 → 5 chips, and in the lobby (29.6 + 0.5) / 4.1 → 7.
            int fit = Math.max(1, (int) ((qBottom - y + (chipStep - chipH)) / chipStep));
            // With 7 players and room for 5, 4 chips show and the fifth row reads "+3 MORE
            // PLAYERS".
            int shown = ranked.size() > fit ? fit - 1 : Math.min(fit, ranked.size());    // room for the "+n more" line
            if (ranked.isEmpty()) c.drawText(Palette.ui("NOBODY YET"), sideR.centerX(), y + unit * 2.6f, more);
            for (int i = 0; i < shown; i++) {
                Bingo.BPlayer pl = ranked.get(i);
                Integer away = lobby ? null : game.away(pl);
                boolean w = game.winner != null && game.winner.ids.contains(pl.id);
                // READY in the lobby; during a game BINGO! for a winner, 1 AWAY! or "n AWAY".
                String status = away == null ? "READY"
                        : w ? "BINGO!" : away == 1 ? "1 AWAY!" : away + " AWAY";
                // The chip's tone: 2 for a winner, 1 for one away, 0 otherwise.
                int t = w ? 2 : away != null && away == 1 ? 1 : 0;
                chip.draw(c, pl, status, t, x, y + i * chipStep, xr - x, chipH, unit);
            }
            // The more line needs at least one chip above it; with room for a single row and more
            // than one player neither is drawn.
            if (ranked.size() > shown && shown > 0)
                c.drawText(Palette.ui("+" + (ranked.size() - shown) + " MORE PLAYERS"), sideR.centerX(), y + shown * chipStep + unit * 2.6f, more);
            if (!lobby && qr != null) {
                // join QR
                float qs = unit * 8.4f, qy = sideR.bottom - unit * 1.4f - qs;
                // During a game the QR sits in an 8.4u white square at the panel's bottom-left,
                // inset 0.5u, with its caption to the right.
                r.set(x, qy, x + qs, qy + qs);
                c.drawRoundRect(r, unit * 0.8f, unit * 0.8f, qrBox);
                Art.drawQr(c, qr, x + unit * 0.5f, qy + unit * 0.5f, qs - unit * 1);
                c.drawText(Palette.ui("SCAN TO JOIN"), x + qs + unit * 1.4f,
                        Art.mid(qrText, qy + qs / 2), qrText);
            }
        }
    }

    /** The small win-pattern card at the top-right of the side panel, showing one alternative. */
    private final class PatternView extends Part {
        private final Paint card = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint cell = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();

        PatternView(Context c) { super(c); }

        /**
         * The modulo keeps the index in range even when altShown was counted against a pattern
         * with more alternatives.
         */
        @Override Object key() {
            return game.pattern.id + "|" + altShown % game.pattern.alts.length;
        }

        @Override void paint(Canvas c) {
            // The alternative currently shown, as a list of cell indices that are set in a 5 × 5
            // grid.
            int[] alt = game.pattern.alts[altShown % game.pattern.alts.length];
            boolean[] g = new boolean[25];
            for (int a : alt) g[a] = true;
            float pad = unit * 0.6f, gap = unit * 0.3f;
            // Cell size: (11.4u - 1.2u padding - 1.2u of gaps) / 5 = 1.8u.
            float gs = (patternR.width() - pad * 2 - gap * 4) / 5f;
            card.setColor(0xFFFFFFFF);
            c.drawRoundRect(patternR, unit * 0.8f, unit * 0.8f, card);
            for (int i = 0; i < 25; i++) {
                float x = patternR.left + pad + (i % 5) * (gs + gap);
                float y = patternR.top + pad + (i / 5) * (gs + gap);
                r.set(x, y, x + gs, y + gs);
                // Pattern cells red, the FREE cell yellow, the rest grey.
                cell.setColor(g[i] ? 0xFFE3122D
                        : i == Bingo.FREE ? 0xFFFFD84A : 0xFFDFE3EC);
                c.drawRoundRect(r, unit * 0.3f, unit * 0.3f, cell);
                if (g[i]) {
                    // a thin shade along the bottom of the pattern's cells
                    cell.setColor(0x40000000);
                    c.drawRect(r.left, r.bottom - unit * 0.3f, r.right, r.bottom, cell);
                }
            }
        }
    }

    /**
     * A region that repaints only when its key changes or the look changes. It draws in board
     * coordinates.
     */
    private abstract class Part extends View {
        /**
         * shown holds the key last accepted by check() and drawn; version the look the part was
         * last styled for.
         */
        Object shown;
        int version = -1;

        Part(Context c) { super(c); }

        void check() {
            Object k = key();
            // Skips only when the look is unchanged and the key equal; before the first check
            // shown is null, so the first call always invalidates.
            if (version == TvLook.version() && shown != null && shown.equals(k)) return;
            shown = k;
            invalidate();
        }

        /**
         * Restyling happens here on the first draw after a look change, before paint() uses the
         * paints.
         */
        @Override protected final void onDraw(Canvas c) {
            if (version != TvLook.version()) {
                version = TvLook.version();
                restyle();
            }
            // A part drawn before any check() fills its key here, so paint() can rely on shown.
            if (shown == null) shown = key();
            c.save();
            // Shifting by the view's own position lets paint() work in board coordinates, using
            // the shared frame rectangles directly.
            c.translate(-getLeft(), -getTop());
            paint(c);
            c.restore();
        }

        abstract Object key();

        abstract void paint(Canvas c);

        void restyle() {}
    }

    /** The header strip: game and pattern, the ball count and the rapid-call badge. */
    private final class HeaderView extends Part {
        Paint badge, badgeText, count, info;
        private final RectF r = new RectF();

        HeaderView(Context c) { super(c); }

        /**
         * Paints rebuilt on each look change; the ball count is right-aligned.
         */
        @Override void restyle() {
            Palette p = pal();
            info = sign(Art.text(p.bodyBold, p.soft, unit * 2.7f, false), 0.12f);
            count = sign(Art.text(p.digits, p.text, unit * 4.2f, false), 0.12f);
            count.setTextAlign(Paint.Align.RIGHT);
            badge = new Paint(Paint.ANTI_ALIAS_FLAG);
            badgeText = sign(Art.text(p.title, 0xFFFFFFFF, unit * 3f, true), 0.12f);
        }

        /**
         * Game number, pattern, rapid flag and the number of calls (-1 in the lobby).
         */
        @Override Object key() {
            return game.game + "|" + game.pattern.id + "|" + game.rapid + "|"
                    + ("lobby".equals(game.phase) ? -1 : game.called.size());
        }

        @Override void paint(Canvas c) {
            Palette p = pal();
            float cy = head.centerY();
            String s = Palette.ui("GAME " + game.game + " \u00b7 " + game.pattern.label);
            // Game and pattern are drawn 3u right of the sign, centred on the header's middle.
            c.drawText(s, sign.right + unit * 3f, Art.mid(info, cy), info);
            String balls = Palette.ui("lobby".equals(game.phase) ? "WAITING"
                    : "BALL " + game.called.size() + " OF 75");
            // right-aligned, left of the menu button when there is one
            float right = game.host().touch() ? xR.left - unit * 2f : width - unit * 3f;
            // The ball count ends 2u left of the X button on touch hosts, else 3u from the screen
            // edge.
            c.drawText(balls, right, Art.mid(count, cy), count);
            if (game.rapid) {
                String rapid = Palette.ui("RAPID CALL");
                float bw = badgeText.measureText(rapid) + unit * 3.4f;
                // The rapid badge ends 2.4u left of the count text and is as wide as its label
                // plus 3.4u.
                float bx = right - count.measureText(balls) - unit * 2.4f;
                r.set(bx - bw, cy - unit * 2.4f, bx, cy + unit * 2.4f);
                badge.setColor(p.warn);
                // Flat palettes get a pill, the others slightly rounded corners.
                float rr = p.flat ? unit * 2.4f : unit * 0.8f;
                c.drawRoundRect(r, rr, rr, badge);
                c.drawText(rapid, r.centerX(), Art.mid(badgeText, cy), badgeText);
            }
        }
    }

    /** The cage's glass globe and its highlight, over the balls. */
    private final class GlassView extends View {
        private final Paint g = new Paint(Paint.ANTI_ALIAS_FLAG);

        GlassView(Context c) { super(c); }

        @Override protected void onDraw(Canvas c) {
            // Nothing to draw before the cage scale exists.
            if (cageS <= 0f) return;
            c.save();
            // The same hub-centred cage transform as SpinView, since the glass shares the drum's
            // frame.
            c.translate(getWidth() / 2f, getHeight() / 2f);
            c.scale(cageS, cageS);
            c.translate(-110f, -100f);
            g.setColor(0xFF000000);
            // A faint tinted fill whose gradient centre sits up and left of the hub at (98, 88).
            g.setShader(new RadialGradient(98f, 88f, 90f, new int[]{ 0x2EFFFFFF, 0x08A0B4FF }, null,
                    Shader.TileMode.CLAMP));
            c.drawCircle(110f, 100f, 82f, g);
            g.setShader(null);
            g.setStyle(Paint.Style.STROKE);
            g.setStrokeWidth(4f);
            g.setStrokeCap(Paint.Cap.ROUND);
            g.setColor(0x40FFFFFF);
            // The highlight is a 55° arc starting at 200°.
            c.drawArc(new RectF(38f, 28f, 182f, 172f), 200f, 55f, false, g);
            g.setStyle(Paint.Style.FILL);
            c.restore();
        }
    }

    /** The cage's neck, the tray the ball lands in and the hub, in front of everything else. */
    private final class FrontView extends View {
        private final Paint g = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

        FrontView(Context c) { super(c); }

        @Override protected void onDraw(Canvas c) {
            // Laid out in cageR, so it draws in cage units from the cage's own origin, with no
            // centring step.
            if (cageS <= 0f) return;
            c.save();
            c.scale(cageS, cageS);
            Path neck = new Path();
            // The neck tapers from cage y 176 to 206, where fly() starts the ball.
            neck.moveTo(96f, 176f);
            neck.lineTo(124f, 176f);
            neck.lineTo(117f, 206f);
            neck.lineTo(103f, 206f);
            neck.close();
            g.setShader(chromeShader(96f, 124f));
            c.drawPath(neck, g);
            Path tray = new Path();
            // The tray is a bowl from cage y 232 to 258; fly() lands the ball at 241.1.
            tray.moveTo(84f, 232f);
            tray.lineTo(136f, 232f);
            tray.quadTo(136f, 258f, 110f, 258f);
            tray.quadTo(84f, 258f, 84f, 232f);
            tray.close();
            g.setShader(chromeShader(84f, 136f));
            c.drawPath(tray, g);
            g.setShader(null);
            g.setStyle(Paint.Style.STROKE);
            g.setStrokeWidth(1.2f);
            g.setColor(0xFF2C3038);
            // Both shapes get a dark outline over their metal fill.
            c.drawPath(tray, g);
            c.drawPath(neck, g);
            g.setStrokeWidth(3f);
            g.setStrokeCap(Paint.Cap.ROUND);
            g.setColor(0xFFEEF1F6);
            // A light line marks the tray's rim.
            c.drawLine(82f, 232f, 138f, 232f, g);
            g.setStyle(Paint.Style.FILL);
            // The hub: a radial fill from a pale centre through the accent to a darkened accent,
            // drawn at the drum's centre over the spinning drum.
            g.setShader(new RadialGradient(106f, 96f, 12f,
                    new int[]{ 0xFFFFF6C8, pal().accent, Kit.mix(pal().accent, 0xFF000000, 0.4f) },
                    new float[]{ 0f, 0.55f, 1f }, Shader.TileMode.CLAMP));
            c.drawCircle(110f, 100f, 10f, g);
            g.setShader(null);
            c.restore();
        }
    }

    /** The footer: a flash message while one is up, else the key hints for the phase. */
    private final class FootView extends Part {
        Paint text;

        FootView(Context c) { super(c); }

        @Override void restyle() {
            text = sign(Art.text(pal().title, pal().soft, unit * 2.8f, true), 0.08f);
        }

        private String footText() {
            // Touch hosts get fixed tap hints; the others get key hints per phase.
            if (game.host().touch()) {
                if ("lobby".equals(game.phase))
                    return "TAP THE CODE TO START WHEN EVERYONE HAS JOINED  \u00b7  \u2715 MENU";
                return "TAP THE BALL TO PAUSE  \u00b7  \u2715 MENU";
            }
            // The speed part reads REGULAR SPEED when rapid is on, else the current speed; the
            // RAPID CALL hint is dropped while rapid is on.
            String speed = game.rapid ? "\u25c0 REGULAR SPEED" : "\u25c0 SPEED " + game.speed + "s";
            String rapid = game.rapid ? "" : "   \u00b7   \u25b2 RAPID CALL";
            // Any phase not listed, such as game over, falls to the next-game hint.
            switch (game.phase) {
                case "paused":
                    return "OK RESUME   \u00b7   \u25b6 NEXT BALL NOW   \u00b7   " + speed + rapid + "   \u00b7   BACK MENU";
                case "claim":
                    return "THE TV IS CHECKING A CARD...   \u00b7   BACK MENU";
                case "lobby":
                    return "OK START THE GAME   \u00b7   " + speed + rapid + "   \u00b7   BACK MENU";
                case "calling":
                    return "OK PAUSE   \u00b7   \u25b6 NEXT BALL NOW   \u00b7   " + speed + rapid + "   \u00b7   BACK MENU";
                default:
                    return "OK NEXT GAME   \u00b7   BACK MENU";
            }
        }

        /** "N" + a flash message, or "F" + the key hints */
        @Override Object key() {
            // A flash wins while flashUntil is ahead; the time is checked only when check() runs,
            // so the message clears at the next render after it expires.
            if (!game.flash.isEmpty() && System.currentTimeMillis() < game.flashUntil)
                return "N" + game.flash;
            return "F" + footText();
        }

        @Override void paint(Canvas c) {
            // Paints from the cached key: its first letter chooses the colour, the rest is the
            // text.
            String s = (String) shown;
            text.setColor(s.startsWith("N") ? pal().accent : pal().soft);
            // The text is fitted to the screen width less 6u and centred in the footer.
            c.drawText(Art.fit(text, Palette.ui(s.substring(1)), width - unit * 6f), width / 2f,
                    Art.mid(text, footR.centerY()), text);
        }
    }

    /**
     * The call stage: in the lobby the join instructions, during a game the countdown ring,
     * the status line and the previous balls.
     */
    private final class CenterView extends Part {
        private final RectF ringBox = new RectF();
        private final RectF r = new RectF();
        private final Art.BallText bt = new Art.BallText();
        /**
         * The static ring art, cached because it changes only with the size or look.
         */
        Bitmap decor;                   // the static ring art, built once per size/look
        Paint arc, status, label;
        /**
         * Draws the lobby's join instructions.
         */
        final Lobby lobby = new Lobby();
        /** ms left to the next call when the game was paused; the ring holds it while paused */
        long pausedLeft;
        /** the phase seen by the last key(), to catch the moment of pausing */
        String lastPhase = "";

        CenterView(Context c) {
            super(c);
            // Taps on the call stage go to the game.
            setOnClickListener(v -> game.tap());
        }

        @Override
        void restyle() {
            Palette p = pal();
            // The arc paint is stroked with round caps, so the countdown's ends are rounded.
            arc = new Paint(Paint.ANTI_ALIAS_FLAG);
            arc.setStyle(Paint.Style.STROKE);
            arc.setStrokeWidth(unit * 1.9f);
            arc.setStrokeCap(Paint.Cap.ROUND);
            status = sign(Art.text(p.title, 0xFFE6EBFF, unit * 3.3f, true), 0.14f);
            label = sign(Art.text(p.title, p.soft, unit * 2.6f, false), 0.1f);
            label.setTextAlign(Paint.Align.RIGHT);
            decor = null;   // the ring art follows the palette
        }

        /** arc sweep 0..200 for the remaining time (0 when idle: no arc) */
        private int ringStep() {
            // No arc outside "calling" and "paused", or while a ball is in flight.
            if (!("calling".equals(game.phase) || "paused".equals(game.phase)) || game.busy) return 0;
            // The remaining time is scaled to 0–200 steps, so the key changes at most 200 times
            // per interval; with a 5000 ms interval and 2500 ms left the step is 100, half the
            // ring.
            long left = Math.max(0, game.nextAt - System.currentTimeMillis());
            return Math.round(Math.min(1f, (float) ("paused".equals(game.phase) ? pausedLeft : left)
                    / game.interval()) * 200);
        }

        private String statusText() {
            // While a ball is in flight this message wins over the phase.
            if (game.busy) return "HERE COMES THE BALL...";
            if ("paused".equals(game.phase)) return "PAUSED";
            // Seconds are rounded up: 2300 ms left reads 3.
            if ("calling".equals(game.phase))
                return "NEXT BALL IN " + (long) Math.ceil(Math.max(0,
                        game.nextAt - System.currentTimeMillis()) / 1000.0);
            return "";
        }

        @Override Object key() {
            // The time left is captured on the first key() after entering "paused" and held, so
            // the ring freezes where the pause happened.
            if ("paused".equals(game.phase) && !"paused".equals(lastPhase))
                pausedLeft = Math.max(0, game.nextAt - System.currentTimeMillis());
            lastPhase = game.phase;
            // The lobby key covers everything the join instructions show.
            if ("lobby".equals(game.phase))
                return "L|" + game.url + "|" + game.linkError + "|" + game.players.size()
                        + "|" + game.host().touch();
            // The game key holds the ring step, the status text, rapid, phase, busy and the newest
            // balls.
            StringBuilder k = new StringBuilder("G|").append(ringStep()).append('|')
                    .append(statusText()).append('|').append(game.rapid).append('|')
                    .append(game.phase).append('|').append(game.busy).append('|');
            // only the six newest balls are drawn
            for (int i = Math.max(0, game.called.size() - 6); i < game.called.size(); i++)
                k.append(game.called.get(i)).append(',');
            return k.toString();
        }

        @Override
        void paint(Canvas c) {
            Palette p = pal();
            if ("lobby".equals(game.phase)) {
                // The players line reads WAITING FOR PLAYERS when the list is empty, else the
                // counted players plus READY.
                String count = game.players.isEmpty() ? "WAITING FOR PLAYERS..."
                        : Kit.count(game.players.size(), "PLAYER") + " READY";
                // the address to type, or why phones can't connect
                String typed = game.url != null ? Lobby.typed(game.url)
                        : game.linkError != null ? "PHONES CAN'T CONNECT: " + game.linkError.toUpperCase()
                        : null;
                // Drawn from the stage's top centre, 28u wide, with the QR only when there is a
                // url.
                lobby.draw(c, centerR.centerX(), centerR.top + unit * 1.2f, unit * 28f,
                        game.url != null ? qr : null, typed,
                        new String[]{ "SCAN", "TYPE YOUR NAME", "DAUB YOUR CARD" }, count,
                        "WANT COMPANY? ADD CPU PLAYERS IN THE MENU ("
                                + (game.host().touch() ? "\u2715" : "BACK") + ")", unit);
                return;
            }
            // Built on first use after geometry() or restyle() nulled it.
            if (decor == null) decor = makeDecor();
            c.drawBitmap(decor, centerR.left, centerR.top, null);
            // the countdown arc
            int step = ringStep();
            // Step 0 draws no arc.
            if (step > 0) {
                // The arc colour shows the state: paused, rapid or normal.
                arc.setColor("paused".equals(game.phase) ? p.ringPaused : game.rapid ? p.ringRapid : p.ringFg);
                ringBox.set(ringCx - ringR, ringCy - ringR, ringCx + ringR, ringCy + ringR);
                // The arc starts at the top and sweeps counterclockwise, step / 200 of a full
                // turn.
                c.drawArc(ringBox, -90, -360f * (step / 200f), false, arc);
            }
            if (game.busy) {
                // a thin ring around the stage while the ball is in flight
                arc.setColor(Kit.alpha(p.accent, 0.55f));
                // The in-flight ring is thinner, so the stroke width is restored to 1.9u after it.
                arc.setStrokeWidth(unit * 0.5f);
                c.drawCircle(ringCx, ringCy, ringR + unit * 1.3f, arc);
                arc.setStrokeWidth(unit * 1.9f);
            }
            c.drawText(Palette.ui(statusText()), ringCx, unit * 52.8f, status);
            // up to five previous balls, newest first
            int n0 = game.called.size();
            // The newest ball is the big one, so this keeps at most five of the others; with 3
            // called, keep = 2.
            int keep = Math.min(5, Math.max(0, n0 - 1));    // newest is shown big, no dupe
            if (keep > 0) {
                float sz = unit * 5.6f, gap = unit * 1.0f, y = unit * 58.6f;
                String pu = Palette.ui("PREVIOUS");
                // The row's width: the label, 1.2u, the balls and their gaps, centred on the ring;
                // the right-aligned label ends at x0.
                float rowW = label.measureText(pu) + unit * 1.2f + keep * sz + (keep - 1) * gap;
                float x0 = ringCx - rowW / 2 + label.measureText(pu);
                c.drawText(pu, x0, Art.mid(label, y), label);
                float cx = x0 + unit * 1.2f;
                for (int i = 0; i < keep; i++) {
                    // Counts back from the second newest: i = 0 takes called[n0 - 2].
                    int n = game.called.get(n0 - 2 - i);
                    r.set(cx, y - sz / 2, cx + sz, y + sz / 2);
                    Bitmap face = Art.ball(Art.letterOf(n), Math.round(sz), Art.FACE);
                    c.drawBitmap(face, null, r, null);
                    Art.ballText(c, n, cx + sz / 2, y, sz, bt);
                    cx += sz + gap;
                }
            }
        }

        /** The static ring art: rays and glow, the dark disc, the track, its rim and the ticks. */
        private Bitmap makeDecor() {
            Palette p = pal();
            // A bitmap the size of the stage, drawn once per size and look.
            Bitmap bmp = Bitmap.createBitmap(Math.round(centerR.width()), Math.round(centerR.height()), Bitmap.Config.ARGB_8888);
            Canvas bc = new Canvas(bmp);
            // Drawing in board coordinates lets the ring use ringCx and ringCy directly.
            bc.translate(-centerR.left, -centerR.top);  // drawn in board coordinates
            Paint cp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            // Rays and glow are left out on flat palettes.
            if (!p.flat) {
                drawRays(bc, ringCx, ringCy, unit * 29f, Kit.alpha(p.accent, 0.13f), cp);
                cp.setShader(new RadialGradient(ringCx, ringCy, ringR + unit * 3,
                        new int[] { Kit.alpha(p.accent, 0.1f), Kit.alpha(p.accent, 0f) },
                        null, Shader.TileMode.CLAMP));
                bc.drawCircle(ringCx, ringCy, ringR + unit * 3, cp);
                cp.setShader(null);
            }
            // dark disc
            cp.setColor(Kit.alpha(p.disc, 0.85f));
            bc.drawCircle(ringCx, ringCy, ringR - unit * 1, cp);
            // ring track and disc rim
            cp.setStyle(Paint.Style.STROKE);
            // The track under the countdown arc, the same width as the arc.
            cp.setStrokeWidth(unit * 1.9f);
            cp.setColor(p.ringTrack);
            bc.drawCircle(ringCx, ringCy, ringR, cp);
            cp.setStrokeWidth(unit * 0.22f);
            cp.setColor(p.discEdge);
            bc.drawCircle(ringCx, ringCy, ringR - unit, cp);
            // 60 ticks outside the ring, every 5th one longer
            cp.setStrokeCap(Paint.Cap.ROUND);
            // Sixty ticks 6° apart just outside the ring; every fifth is longer, thicker and
            // brighter.
            for (int i = 0; i < 60; i++) {
                boolean long_ = i % 5 == 0;
                cp.setStrokeWidth((long_ ? 0.42f : 0.24f) * unit);
                cp.setColor(Kit.alpha(p.flat ? p.dim : p.accent, long_ ? 0.75f : 0.35f));
                double a = Math.toRadians(i * 6);
                float r0 = ringR + unit * 1.6f, r1 = ringR + (long_ ? 3f : 2.4f) * unit;
                // Angle 0 is at the top and grows clockwise, since x uses sin and y uses -cos.
                bc.drawLine(ringCx + (float) (r0 * Math.sin(a)), ringCy - (float) (r0 * Math.cos(a)),
                        ringCx + (float) (r1 * Math.sin(a)), ringCy - (float) (r1 * Math.cos(a)), cp);
            }
            return bmp;
        }
    }

    /** The burst of rays behind a newly revealed ball. */
    private final class BurstView extends View {
        /**
         * The rays bitmap and the look it was built for.
         */
        Bitmap rays;
        int built = -1;

        BurstView(Context c) { super(c); }

        void flash() {
            // Flat palettes get no burst.
            if (pal().flat) return;
            // A second reveal restarts the burst from its start values.
            animate().cancel();
            setScaleX(0.6f);
            setScaleY(0.6f);
            setAlpha(1f);
            setRotation(0f);
            setVisibility(VISIBLE);
            // Grows from 60% to 105%, fades out and turns 12° over 900 ms, then hides itself.
            animate().scaleX(1.05f).scaleY(1.05f).alpha(0f).rotation(12f).setDuration(900)
                    .withEndAction(() -> setVisibility(GONE)).start();
        }

        @Override protected void onDraw(Canvas c) {
            // Built lazily at the laid-out width, and rebuilt when the look changes.
            if (rays == null || built != TvLook.version()) {
                int w = getWidth();
                if (w <= 0) return;
                built = TvLook.version();
                rays = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
                Canvas rc = new Canvas(rays);
                float half = w / 2f;
                // Rays across the whole square, in the accent at 38% alpha.
                drawRays(rc, half, half, half, Kit.alpha(pal().accent, 0.38f),
                        new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG));
            }
            c.drawBitmap(rays, 0f, 0f, null);
        }

        @Override public boolean hasOverlappingRendering() { return false; }
    }

    /** The chasing bulbs around the sign: 30 steps of 150ms. */
    private final class BulbsView extends View {
        /**
         * The current bulb step and how many to play.
         */
        int step, steps;
        final Runnable next = new Runnable() {
            // Each run advances one step and reposts itself every 150 ms; after the last it hides
            // the view.
            @Override public void run() {
                step++;
                if (step >= steps) {
                    setVisibility(GONE);
                    return;
                }
                invalidate();
                postDelayed(this, 150);
            }
        };

        BulbsView(Context c) { super(c); }

        void chase() {
            // Flat palettes skip the bulbs.
            if (pal().flat) return;
            step = 0;
            steps = 30;
            setVisibility(VISIBLE);
            // Clearing a pending step first keeps repeated chases from running two chains at once.
            removeCallbacks(next);
            postDelayed(next, 150);
        }

        void stop() {
            // Removing the callback ends the chain before hiding.
            removeCallbacks(next);
            setVisibility(GONE);
        }

        @Override protected void onDraw(Canvas c) {
            c.save();
            // Drawn in board coordinates around the sign rectangle, which is this view's frame.
            c.translate(-getLeft(), -getTop());
            Art.drawBulbs(c, sign, unit, pal(), step);
            c.restore();
        }
    }

    /** The board of all 75 numbers, a row per letter, with the called ones lit. */
    private final class BoardView extends Part {
        /**
         * Cell bitmaps for off, on and the newest call, and the whole board's bitmap.
         */
        private Bitmap on, off, now, bmp;   // now = the newest ball's cell
        /**
         * The key bmp was last drawn for.
         */
        String builtFor;

        BoardView(Context c) { super(c); }

        @Override void restyle() {
            // A look change drops the board and cell bitmaps so both are rebuilt in the new
            // palette.
            bmp = null;
            off = null;
        }

        @Override Object key() {
            // Lobby or game, the count of calls, the last number and the game number.
            return ("lobby".equals(game.phase) ? "L" : "G") + game.called.size() + "|"
                    + (game.called.isEmpty() ? 0 : game.called.get(game.called.size() - 1)) + "|"
                    + game.game;
        }

        @Override void paint(Canvas c) {
            String s = (String) shown;
            // Redraws into the bitmap only for a new key or after the bitmap was dropped.
            if (bmp == null || !s.equals(builtFor)) refresh(s);
            c.drawBitmap(bmp, boardR.left, boardR.top, null);
        }

        private void refresh(String forKey) {
            builtFor = forKey;
            Palette p = pal();
            int w = Math.round(boardR.width()), h = Math.round(boardR.height());
            // Reuses the bitmap when its size still matches, else allocates one.
            if (bmp == null || bmp.getWidth() != w || bmp.getHeight() != h)
                bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // Cleared to transparent so the rounded corners show what is behind.
            bmp.eraseColor(0);
            Canvas c = new Canvas(bmp);
            Paint pp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            RectF r = new RectF(0, 0, w, h);
            // The corner radius follows the palette but never drops below 1.2u.
            float rr = Math.max(1.2f, p.radius) * unit;
            pp.setShader(new LinearGradient(0, 0, 0, h, p.boardTop, p.boardBottom, Shader.TileMode.CLAMP));
            c.drawRoundRect(r, rr, rr, pp);
            pp.setShader(null);
            pp.setStyle(Paint.Style.STROKE);
            pp.setStrokeWidth(unit * 0.3f);
            pp.setColor(p.boardEdge);
            // The edge stroke is inset half its width so it stays inside the bitmap.
            r.inset(unit * 0.15f, unit * 0.15f);
            c.drawRoundRect(r, rr, rr, pp);
            pp.setStyle(Paint.Style.FILL);

            float pad = unit * 0.9f, gap = unit * 0.45f;
            // The left column holds the letter balls.
            float labW = unit * 6f;         // the letter-ball column

            // Five rows and fifteen columns share the space left after padding and gaps; the 31u
            // board gives cells (31 - 1.8 - 1.8) / 5 = 5.48u tall.
            float cellH = (h - pad * 2 - gap * 4) / 5f;
            float cellW = (w - pad * 2 - labW - gap * 15) / 15f;
            // the cell bitmaps carry this much room around the cell for the glow
            float bpad = unit * 1.2f;
            // The cell bitmaps are made when missing or when the cell height changes.
            if (off == null || off.getHeight() != Math.round(bpad * 2 + cellH)) {
                makeCells(cellW, cellH, p);
            }
            // In the lobby no cell is marked as the newest.
            boolean lobby = forKey.startsWith("L");
            int last = game.called.isEmpty() ? 0 : game.called.get(game.called.size() - 1);
            Paint nP = Art.text(p.digits, 0, unit * 3.4f, true);
            Paint bP = Art.text(p.ball, 0, unit * 2.6f, true);
            // only the classic and neon looks use the digits face for the numbers
            if (!p.id.equals("classic") && !p.id.equals("neon")) nP = bP;
            // Each row carries a letter ball and fifteen numbers.
            for (int i = 0; i < 5; i++) {
                float y = pad + i * (cellH + gap);
                float hs = Math.min(unit * 5f, cellH);
                float mx = (labW - hs) / 2f;
                // The letter ball is at most 5u, centred in its column and row.
                c.drawBitmap(Art.ball(i, Math.round(hs), 2), mx + pad, (cellH - hs) / 2 + y, null);
                for (int j = 0; j < 15; j++) {
                    // Row i holds i·15 + 1 to i·15 + 15: row 0 is 1–15, row 4 is 61–75.
                    int n = i * 15 + j + 1;
                    float cx = pad + labW + gap + j * (cellW + gap);
                    boolean called = game.isCalled[n];
                    boolean cur = called && n == last && !lobby;
                    // Cell bitmaps carry bpad of room for the glow, so they are drawn bpad up and
                    // left of the cell.
                    c.drawBitmap(cur ? now : called ? on : off, cx - bpad, y - bpad, null);
                    nP.setColor(cur ? p.cellNowText : called ? p.cellOnText : p.cellOffText);
                    c.drawText(String.valueOf(n), cx + cellW / 2, Art.mid(nP, y + cellH / 2), nP);
                }
            }
        }

        private void makeCells(float w, float h, Palette p) {
            float ins = unit * 1.2f;
            // Off cells have no glow; on and now cells glow on non-flat palettes.
            off = cell(w, h, ins, p.cellOffA, p.cellOffB, p.cellOffB, 0, p);
            on = cell(w, h, ins, p.cellOnA, p.cellOnB, p.cellOnC,
                    p.flat ? 0 : Kit.alpha(p.cellOnB, 0.7f), p);
            now = cell(w, h, ins, p.cellNowA, p.cellNowB, p.cellNowC,
                    p.flat ? 0 : Kit.alpha(p.cellNowB, 0.9f), p);
        }

        private Bitmap cell(float w, float h, float ins, int hi, int mid, int lo,
                int glow, Palette p) {
            // The bitmap is the cell plus ins on every side, so the blurred glow is not clipped.
            Bitmap b = Bitmap.createBitmap(Math.round(w + ins * 2), Math.round(ins * 2 + h), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            RectF r = new RectF(ins, ins, ins + w, ins + h);
            float rr = (p.flat ? 0.7f : 0.5f) * unit;
            Paint cp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            // The glow is the cell shape blurred by 0.9u in the glow colour.
            if (glow != 0) {
                cp.setColor(glow);
                cp.setMaskFilter(new BlurMaskFilter(unit * 0.9f, BlurMaskFilter.Blur.NORMAL));
                c.drawRoundRect(r, rr, rr, cp);
                cp.setMaskFilter(null);
                cp.setColor(0xFF000000);
            }
            // The face is a radial gradient centred 40% down the cell, light to dark.
            cp.setShader(new RadialGradient(r.centerX(), r.top + h * 0.4f,
                    Math.max(w, h) * 0.75f, new int[] { hi, mid, lo }, new float[] { 0, 0.55f, 1 }, Shader.TileMode.CLAMP));
            c.drawRoundRect(r, rr, rr, cp);
            cp.setShader(null);
            cp.setStyle(Paint.Style.STROKE);
            cp.setStrokeWidth(Math.max(1, unit * 0.12f));
            // A faint light edge around the cell.
            cp.setColor(0x0DFFFFFF);
            c.drawRoundRect(r, rr, rr, cp);
            return b;
        }
    }

    /** The static background: hall, header, sign, side panel, footer, board shadow and the cage's back. */
    private final class BgView extends View {
        /**
         * The background bitmap and the look it was built for.
         */
        Bitmap bmp;
        int built = -1;

        BgView(Context c) { super(c); }

        @Override protected void onDraw(Canvas c) {
            // Nothing to draw before the first geometry.
            if (width == 0) return;
            // Rebuilt when dropped by geometry() or when the look changes.
            if (bmp == null || built != TvLook.version()) build();
            c.drawBitmap(bmp, 0f, 0f, null);
        }

        private void build() {
            built = TvLook.version();
            Palette p = pal();
            // The bitmap is reused at the same size.
            if (bmp == null || bmp.getWidth() != width || bmp.getHeight() != height)
                bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            // Hall, header, sign, side panel and footer are painted in that order.
            Art.hall(c, width, height, p);
            Art.header(c, width, head.bottom, p, unit);
            Art.sign(c, sign, "TV BINGO", p, unit, unit * 5.6f);
            Art.panel(c, sideR, p, unit);
            Art.footer(c, width, height, unit * 5.6f, p);
            if (!p.flat) {
                // the board's drop shadow
                Paint sp = new Paint(Paint.ANTI_ALIAS_FLAG);
                // A soft shadow a little below the board.
                sp.setColor(0x80000000);
                sp.setMaskFilter(new BlurMaskFilter(unit * 1.8f, BlurMaskFilter.Blur.NORMAL));
                c.drawRoundRect(new RectF(boardR.left, boardR.top + unit * 0.8f, boardR.right,
                        boardR.bottom + unit * 1f), unit * 1.4f, unit * 1.4f, sp);
            }
            // The cage's back goes last, over the hall.
            cageBack(c, p);
        }

        /** The cage's shadow, stand, base and the globe's interior, behind the balls. */
        private void cageBack(Canvas c, Palette p) {
            // Drawn in cage units from the cage's top-left.
            c.save();
            c.translate(cageR.left, cageR.top);
            c.scale(cageS, cageS);
            Paint cp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            cp.setColor(0x73000000);
            cp.setMaskFilter(new BlurMaskFilter(6f, BlurMaskFilter.Blur.NORMAL));
            // A blurred oval shadow under the cage's base.
            c.drawOval(new RectF(32f, 269f, 188f, 287f), cp);
            cp.setMaskFilter(null);
            Path stand = new Path();
            // The stand is an A shape from the base up to cage y 150, drawn dark and then with the
            // metal gradient.
            stand.moveTo(62f, 272f);
            stand.lineTo(110f, 150f);
            stand.lineTo(158f, 272f);
            cp.setStyle(Paint.Style.STROKE);
            cp.setStrokeWidth(8f);
            cp.setStrokeJoin(Paint.Join.ROUND);
            cp.setStrokeCap(Paint.Cap.ROUND);
            cp.setColor(0xFF3A3F4A);
            c.drawPath(stand, cp);
            cp.setStrokeWidth(5.5f);
            cp.setShader(chromeShader(56f, 164f));
            c.drawPath(stand, cp);
            cp.setShader(null);
            cp.setStyle(Paint.Style.FILL);
            // The base plate with a vertical light-to-dark gradient.
            cp.setShader(new LinearGradient(0f, 264f, 0f, 280f,
                    new int[]{ 0xFFF4F6FA, 0xFFA2A9B5, 0xFF505662 }, null, Shader.TileMode.CLAMP));
            c.drawRoundRect(new RectF(38f, 264f, 182f, 279f), 7f, 7f, cp);
            cp.setShader(null);
            // The globe's interior, a darkened blend of the palette's background colours, behind
            // the balls and glass.
            cp.setShader(new RadialGradient(100f, 86f, 92f,
                    new int[]{ Kit.mix(p.bgTop, 0xFFFFFFFF, 0.1f), Kit.mix(p.bgMid, 0xFF000000, 0.15f),
                            Kit.mix(p.bgBottom, 0xFF000000, 0.35f) }, new float[]{ 0f, 0.6f, 1f },
                    Shader.TileMode.CLAMP));
            c.drawCircle(110f, 100f, 82f, cp);
            cp.setShader(null);
            c.restore();
        }
    }

    /** A ball with its number; 0 or less shows a blank ball. */
    private final class BallView extends View {
        /**
         * Starts at -1 so the first setNumber, even to 0, invalidates.
         */
        int n = -1;
        final Art.BallText bt = new Art.BallText();
        final RectF r = new RectF();

        BallView(Context c) {
            super(c);
            // Taps on a ball go to the game.
            setOnClickListener(v -> game.tap());
        }

        void setNumber(int n) {
            // An unchanged number skips the redraw.
            if (this.n == n) return;
            this.n = n;
            invalidate();
        }

        @Override protected void onDraw(Canvas c) {
            float d = getWidth();
            if (d <= 0f) return;
            int px = Math.round(d);
            r.set(0f, 0f, d, d);
            // Zero or less draws a blank ball.
            if (n <= 0) {
                c.drawBitmap(Art.ball(5, px, 0), null, r, null);
                return;
            }
            // Otherwise the ball for the number's letter, with the number drawn on it.
            c.drawBitmap(Art.ball(Art.letterOf(n), px, 1), null, r, null);
            Art.ballText(c, n, d / 2f, d / 2f, d, bt);
        }

        @Override public boolean hasOverlappingRendering() { return false; }
    }
}
