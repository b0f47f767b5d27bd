package com.tornelin.tv.games;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/**
 * A few seconds of falling, spinning, fading paper over the whole screen on a win. Draws nothing
 * when idle and never takes a touch.
 */
public final class Confetti extends View {
    private static final int COUNT = 120;
    private static final long DURATION_MS = 4200;

    /**
     * Per piece: x and y as fractions of the view (so a burst before layout still lands right),
     * fall speed in heights per second, sway in widths, starting angle, spin in degrees per
     * second, size in hundredths of the height, and colour.
     */
    private final float[] x = new float[COUNT], y = new float[COUNT], fall = new float[COUNT],
            sway = new float[COUNT], phase = new float[COUNT], spin = new float[COUNT], size = new float[COUNT];
    private final int[] colour = new int[COUNT];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long start;                    // 0 while idle

    public Confetti(Context c) {
        super(c);
    }

    /** Throws a fresh handful of paper from above the top edge. */
    public void burst() {
        Palette p = Palette.get();
        int[] colours = {p.accent, p.warn, p.beamA, p.beamB, p.cellOnB, p.cellNowB, p.signTop, p.text};
        for (int i = 0; i < COUNT; i++) {
            x[i] = (float) Kit.random();
            // Staggered above the screen so the pieces arrive over the first second, not as a wall.
            y[i] = -0.05f - (float) Kit.random() * 0.6f;
            fall[i] = 0.25f + (float) Kit.random() * 0.25f;
            sway[i] = 0.01f + (float) Kit.random() * 0.03f;
            phase[i] = (float) (Kit.random() * Math.PI * 2);
            spin[i] = (float) (Kit.random() * 2 - 1) * 360f;
            size[i] = 0.8f + (float) Kit.random() * 0.8f;
            colour[i] = colours[Kit.rand(colours.length)];
        }
        start = SystemClock.uptimeMillis();
        postInvalidateOnAnimation();
    }

    /** Clears the screen at once. */
    public void stop() {
        start = 0;
        invalidate();
    }

    @Override protected void onDraw(Canvas c) {
        if (start == 0) return;
        long e = SystemClock.uptimeMillis() - start;
        if (e >= DURATION_MS) { start = 0; return; }
        float t = e / 1000f, w = getWidth(), h = getHeight(), u = h / 100f;
        // Full colour for the first 60%, then a linear fade to nothing.
        float life = e / (float) DURATION_MS;
        float fade = life < 0.6f ? 1f : (1f - life) / 0.4f;
        for (int i = 0; i < COUNT; i++) {
            float py = (y[i] + fall[i] * t) * h;
            if (py < -2 * u || py > h + 2 * u) continue;
            float px = (x[i] + sway[i] * (float) Math.sin(phase[i] + t * 3f)) * w;
            paint.setColor(Kit.alpha(colour[i], fade * (colour[i] >>> 24) / 255f));
            c.save();
            c.translate(px, py);
            c.rotate((float) Math.toDegrees(phase[i]) + spin[i] * t);
            // The width shrinks and grows like a paper strip turning over as it falls.
            float half = size[i] * u * 0.6f * Math.abs((float) Math.cos(phase[i] + t * 5f));
            c.drawRect(-half, -size[i] * u * 0.35f, half, size[i] * u * 0.35f, paint);
            c.restore();
        }
        postInvalidateOnAnimation();
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // Lies over the tables, so every touch passes through to them.
        return false;
    }
}
