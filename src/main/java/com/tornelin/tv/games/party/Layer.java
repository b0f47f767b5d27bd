package com.tornelin.tv.games.party;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import com.tornelin.tv.TvLook;

/**
 * A piece of the table. Visible layers repaint when their key changes, and keep redrawing while they animate.
 */
public abstract class Layer extends View {

    /** Where this layer sits. */
    public final RectF frame = new RectF();

    /** The table this belongs to. */
    protected final PartyScreen s;

    /** The key this layer showed when it was last drawn. */
    private Object shown;

    /** The theme it was last styled for. */
    private int version = -1;

    private long animUntil;

    protected Layer(PartyScreen screen) {
        super(screen.getContext());
        this.s = screen;
    }

    /** What is drawn - when this changes, the layer repaints. */
    protected abstract Object key();

    /** Whether this layer is on the table. */
    public boolean wanted() {
        return true;
    }

    /** Repaint if anything this layer shows, or the theme, has changed. */
    public void check() {
        if (getVisibility() != VISIBLE) {
            return;
        }
        Object k = key();
        // Repaint is skipped only when the theme is unchanged and the key equals the one last
        // drawn; a null shown, as after reset(), always repaints.
        if (version == TvLook.version() && shown != null && shown.equals(k)) {
            return;
        }
        shown = k;
        invalidate();
    }

    /** Draw again next time. */
    public void reset() {
        shown = null;
        invalidate();
    }

    /** Keep redrawing for a while, even if the key stays the same. */
    public void animateFor(long ms) {
        long until = SystemClock.uptimeMillis() + ms;
        // Keep the later deadline, so a short animateFor cannot cut off a longer one still
        // running.
        if (until > animUntil) {
            animUntil = until;
        }
        invalidate();
    }

    public void stopAnimating() {
        animUntil = 0;
    }

    protected static long now() {
        return SystemClock.uptimeMillis();
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    /** Reload anything taken from the style before the first draw on a new theme. */
    protected void restyle() {
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        // Returns before the theme check, so a draw while s.W is zero leaves version stale and
        // restyle() still runs on the first real draw.
        if (s.W == 0) {
            return;
        }
        if (version != TvLook.version()) {
            version = TvLook.version();
            restyle();
        }
        if (shown == null) {
            // After reset() the key is taken here, so the next check() compares against what was
            // actually drawn.
            shown = key();
        }
        canvas.save();
        // Shift by this view's offset so paint() can draw in the parent's coordinates.
        canvas.translate(-getLeft(), -getTop());
        paint(canvas);
        canvas.restore();

        // Re-posts every frame until both animUntil and movingUntil() have passed, then stops on
        // its own.
        if (SystemClock.uptimeMillis() < Math.max(animUntil, movingUntil())) {
            postInvalidateOnAnimation();
        }
    }

    /** Draw the layer itself, in the parent's coordinates. */
    protected abstract void paint(Canvas canvas);

    /**
     * Until when the layer keeps redrawing on its own; the later of this and animateFor counts.
     */
    protected long movingUntil() {
        return 0;
    }
}
