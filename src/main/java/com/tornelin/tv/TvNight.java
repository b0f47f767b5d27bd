package com.tornelin.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * NIGHT MODE — a black screen with a clock, a background sound and a sleep timer. The controls show
 * for a few seconds after any input, then fade back to the clock alone.
 */
final class TvNight extends View {

    /**
     * Each pair is {id, label}. The id goes to soundId() and the label is drawn.
     */
    static final String[][] SOUNDS = {
            {"rain", "RAIN"}, {"ocean", "OCEAN WAVES"}, {"fan", "BOX FAN"}, {"brown", "BROWN NOISE"},
            {"crickets", "CRICKETS"}, {"fire", "CRACKLING FIRE"}, {"static", "TV STATIC"},
    };
    /**
     * The timer field indexes this table.
     */
    static final int[] TIMERS = {0, 15, 30, 60, 90, 120, 240};   // minutes; 0 = NO TIMER

    int sound = 0;
    /**
     * Ten pips are drawn, and pip i is lit when i < level.
     */
    int level = 5;          // lit pips out of ten
    /**
     * This is an index, so 3 picks TIMERS[3] = 60 minutes.
     */
    int timer = 3;          // start on 60
    /**
     * An uptime-clock deadline in ms, where 0 means no timer is running.
     */
    long endsAt;
    boolean touchHints;

    private boolean h24;
    private long showControlsUntil;
    private final Paint clock = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Redraws every second while the controls show, every thirty seconds otherwise. */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            invalidate();
            // The tick reschedules itself only while the view is visible. close() also removes any
            // pending tick.
            if (getVisibility() == VISIBLE) {
                postDelayed(this, SystemClock.uptimeMillis() < showControlsUntil ? 1000 : 30_000);
            }
        }
    };

    TvNight(Context c) {
        super(c);
        setVisibility(GONE);
    }

    void open(boolean h24) {
        this.h24 = h24;
        setVisibility(VISIBLE);
        poke();
    }

    void close() {
        removeCallbacks(tick);
        setVisibility(GONE);
    }

    /** Bring the controls back, then let them fade to a clock. */
    void poke() {
        showControlsUntil = SystemClock.uptimeMillis() + 6000;
        // Removing the pending tick first keeps a single chain running, so repeated pokes never
        // stack up timers.
        removeCallbacks(tick);
        post(tick);
        invalidate();
    }

    String soundId() {
        return SOUNDS[sound][0];
    }

    void restartTimer() {
        int m = TIMERS[timer];
        // For example, 90 minutes gives 5,400,000 ms, computed in long arithmetic.
        endsAt = m == 0 ? 0 : SystemClock.uptimeMillis() + m * 60_000L;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        float unit = h / 100f;
        TvLook.Look d = TvLook.L;
        canvas.drawColor(Color.BLACK);

        boolean show = SystemClock.uptimeMillis() < showControlsUntil;

        // The clock brightens while the controls are showing.
        clock.setTypeface(d.clock);
        clock.setTextSize(14f * unit);
        clock.setColor(show ? 0xFF8890B8 : 0xFF2A2E40);
        String time = TvLook.clock(System.currentTimeMillis(), h24);
        canvas.drawText(time, (w - clock.measureText(time)) / 2f, 46f * unit, clock);

        if (!show) return;

        // Controls sit below the clock.
        text.setTypeface(d.sentence ? d.body : d.title);
        text.setTextSize(3.4f * unit);
        text.setColor(0xFFB8C0E0);
        String cap = TvLook.ui("NIGHT MODE · " + SOUNDS[sound][1]);
        canvas.drawText(cap, (w - text.measureText(cap)) / 2f, 58f * unit, text);

        // Ten level pips, lit up to the current level.
        float px = 2.2f * unit, gap = 0.8f * unit;
        // Ten pips and nine gaps. With unit 10, that is 220 + 72 = 292 px, centred.
        float total = 10 * px + 9 * gap;
        float bx = (w - total) / 2f;
        for (int i = 0; i < 10; i++) {
            bar.setColor(i < level ? 0xFF8890B8 : 0xFF23263A);
            float x = bx + i * (px + gap);
            canvas.drawRect(x, 62f * unit, x + px, 65.5f * unit, bar);
        }

        // Adding one counts a partial minute as a whole: 30 s left shows 1, and 90 s shows 2.
        long left = endsAt == 0 ? 0 : Math.max(0, (endsAt - SystemClock.uptimeMillis()) / 60_000 + 1);
        String mins = TvLook.ui(endsAt == 0 ? "NO TIMER" : ("OFF IN " + left + " MIN"));
        canvas.drawText(mins, (w - text.measureText(mins)) / 2f, 71f * unit, text);

        // Touch hints or key hints, as the host chooses.
        text.setTextSize(2.6f * unit);
        text.setColor(0xFF6A7090);
        String hints = TvLook.ui(touchHints
                ? "TAP THE SIDES: SOUND  ·  TOP: LOUDER  ·  BOTTOM: QUIETER  ·  MIDDLE: TIMER  ·  BACK: WAKE UP"
                : "◀▶ SOUND  ·  ▲▼ LEVEL  ·  OK TIMER  ·  BACK WAKE UP");
        canvas.drawText(hints, (w - text.measureText(hints)) / 2f, 78f * unit, text);

        // Date, small, just under the clock.
        String date = new SimpleDateFormat("EEE MMM d", Locale.US).format(new Date());
        text.setTextSize(2.4f * unit);
        String du = TvLook.ui(date.toUpperCase(Locale.US));
        canvas.drawText(du, (w - text.measureText(du)) / 2f, 51f * unit, text);
    }

    /**
     * Touch mirrors the keys while the controls show: the side bands pick the sound, the top and
     * bottom change the level, the middle sets the timer.
     */
    String touch(android.view.MotionEvent ev) {
        if (ev.getActionMasked() != android.view.MotionEvent.ACTION_UP) return null;
        // Taps while only the clock shows return null here.
        if (SystemClock.uptimeMillis() >= showControlsUntil) return null;   // controls hidden
        float x = ev.getX() / getWidth(), y = ev.getY() / getHeight();
        // Widths and heights are taken as fractions. The side bands are tested first, so the
        // corners pick the sound.
        if (x < 0.28f) return "left";
        if (x > 0.72f) return "right";
        if (y < 0.33f) return "up";
        if (y > 0.67f) return "down";
        return "ok";
    }
}
