package com.tornelin.tv.games.party;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.tornelin.tv.games.Art;
import com.tornelin.tv.games.Kit;
import com.tornelin.tv.games.Palette;

/**
 * A countdown clock.
 *
 * It is a filled disc, a track ring with a sweep quantised to STEPS, and the whole seconds
 * left, rounded up, in the middle. It reads [Source] afresh on every key and paint, and the
 * key is the pixel state, so the layer redraws only when the picture changes.
 */
public class ClockLayer extends Layer {

    /** Supplies the time. */
    public interface Source {
        /** Milliseconds left, a negative number when no clock is running. */
        long left();
        /** The whole window in milliseconds, a denominator only. */
        long total();
    }

    private static final int STEPS = 60;

    private final Source src;

    private Paint disc, track, arc;
    private Paint num;
    private final RectF r = new RectF();

    public ClockLayer(PartyScreen screen, Source src) {
        super(screen);
        this.src = src;
    }

    @Override
    protected void restyle() {
        Palette p = s.pal();
        disc = new Paint(Paint.ANTI_ALIAS_FLAG); disc.setColor(Kit.alpha(p.disc, 0.9f));
        track = new Paint(Paint.ANTI_ALIAS_FLAG); track.setStyle(Paint.Style.STROKE);
        track.setColor(p.ringTrack);
        arc = new Paint(Paint.ANTI_ALIAS_FLAG); arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeCap(Paint.Cap.ROUND);
        num = Art.text(p.title, 0xFFFFFFFF, 1f, true);
    }

    @Override
    protected Object key() {
        long ms = src.left();
        if (ms < 0) return "off";
        // Keyed by the shown seconds and the quantised sweep step, so it redraws only when
        // either changes.
        long ceil = (long) Math.ceil(ms / 1000.0);
        // The formulas must match paint() exactly, or the key would miss a visible change. max(1,
        // total) keeps a zero total from dividing by zero, and min(1) caps the sweep when more
        // than the total remains. For example, 15000 of 30000 gives step 30.
        int step = Math.round(Math.min(1f, ms / (float) Math.max(1, src.total())) * STEPS);
        return ceil + "|" + step;
    }

    @Override
    protected void paint(Canvas c) {
        long ms = src.left();
        if (ms < 0) return;
        Palette p = s.pal();
        float side = Math.min(frame.width(), frame.height());
        float cx = frame.centerX(), cy = frame.centerY();
        float stroke = side * 0.09f;
        // The radius is inset by half the stroke plus 1px so the ring stays inside the frame.
        float radius = side / 2f - stroke / 2f - 1f;
        c.drawCircle(cx, cy, radius, disc);
        track.setStrokeWidth(stroke);
        c.drawCircle(cx, cy, radius, track);

        // The number and the sweep come from the same reading.
        long ceil = (long) Math.ceil(ms / 1000.0);
        float frac = Math.min(1f, ms / (float) Math.max(1L, src.total()));
        int step = Math.round(frac * STEPS);
        // Step 0 draws no arc, including in the last 1/120 of the window.
        if (step > 0) {
            arc.setStrokeWidth(stroke);
            arc.setColor(ceil <= 5 ? p.ringRapid : p.ringFg);
            r.set(cx - radius, cy - radius, cx + radius, cy + radius);
            // The sweep starts at twelve o'clock and runs counter-clockwise.
            c.drawArc(r, -90, -360f * step / STEPS, false, arc);
        }

        // Three-digit counts get a smaller size so they fit the disc.
        num.setTextSize(side * (ceil >= 100 ? 0.36f : 0.46f));
        num.setColor(ceil <= 5 ? Kit.mix(p.ringRapid, 0xFFFFFFFF, 0.35f) : 0xFFFFFFFF);
        c.drawText(String.valueOf(ceil), cx, Art.mid(num, cy), num);
    }
}
