package com.tornelin.tv.games.party;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.tornelin.tv.TvLook;
import com.tornelin.tv.games.Art;
import com.tornelin.tv.games.Kit;
import com.tornelin.tv.games.Palette;
import com.tornelin.tv.games.Player;

/**
 * One player row: avatar disc, name, and a status word on the right.
 *
 * <p>The corner radius is half the height, so the chip is fully rounded at any size.
 */
public final class SeatChip {

    /** Neutral fill. */
    public static final int NORMAL = 0;
    /** Accent fill. */
    public static final int ON = 1;
    /** Gradient fill. */
    public static final int WIN = 2;
    /** Neutral fill with an outline. */
    public static final int DONE = 3;

    private final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint avatar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF();

    private Paint initial, name, status;
    private LinearGradient win;
    private float winX = Float.NaN, winW;

    /**
     * Both start at -1 so the first draw always runs style().
     */
    private float unit = -1;
    private int version = -1;

    private void style(float u) {
        Palette t = Palette.get();
        unit = u;
        initial = Art.text(t.bodyBold, 0xFFFFFFFF, 2f * u, true);
        name = Art.text(t.bodyBold, t.text, 2.4f * u, false);
        status = Art.text(t.bodyBold, t.soft, 2.1f * u, false);
        status.setTextAlign(Paint.Align.RIGHT);
        edge.setStyle(Paint.Style.STROKE);
        version = TvLook.version();
        // NaN never equals a coordinate, so the next WIN draw rebuilds the gradient with the new
        // style.
        winX = Float.NaN;
    }

    /**
     * Scales only the alpha byte and keeps RGB, e.g. 0xFF at .45 gives 115 (0x73).
     */
    private static int fade(int color, float amount) {
        return (color & 0x00FFFFFF) | (Math.round(((color >>> 24) & 0xFF) * amount) << 24);
    }

    /**
     * Draws one chip at ({@code left}, {@code top}) sized {@code width} × {@code height}; returns
     * {@code width} so a caller can lay chips out in a row.
     */
    public float draw(Canvas canvas, Player p, String stat, int tone, boolean dim,
                      float left, float top, float width, float height, float u) {
        // Paints are rebuilt when the unit changes or TvLook's version moves on.
        if (u != unit || version != TvLook.version()) style(u);
        Palette t = Palette.get();
        // Dimmed chips are drawn at reduced alpha.
        float opacity = dim ? .45f : 1f;

        r.set(left, top, left + width, top + height);
        float rad = height / 2f;

        // bg is shared, so a gradient left from an earlier WIN chip must be cleared first.
        bg.setShader(null);
        if (tone == WIN) {
            // The gradient is in absolute x, so it is cached and rebuilt only when left or width
            // changes.
            if (winX != left || winW != width) {
                win = new LinearGradient(left, 0, left + width, 0, 0xFFC0123A, 0xFFFF3B55, Shader.TileMode.CLAMP);
                winX = left;
                winW = width;
            }
            bg.setShader(win);
            // The paint's alpha still applies over the shader, which is how a dimmed WIN chip
            // fades.
            bg.setColor(fade(0xFFFFFFFF, opacity));
        } else {
            bg.setColor(fade(tone == ON ? t.accent : 0x24FFFFFF, opacity));
        }
        // A faint glow under an accented chip, unless the palette is flat or the chip is dimmed.
        if (tone == ON && !t.flat && !dim) {
            bg.setColor(Kit.alpha(t.accent, .25f));
            float bleed = u * .5f;
            canvas.drawRoundRect(left - bleed, top - bleed, left + width + bleed, top + height + bleed,
                    rad + bleed, rad + bleed, bg);
            // Restores the body colour after the glow; the chip is not dimmed here, so no fade is
            // needed.
            bg.setColor(t.accent);
        }
        canvas.drawRoundRect(r, rad, rad, bg);
        bg.setShader(null);

        // DONE gets an inset outline.
        if (tone == DONE) {
            edge.setStrokeWidth(u * .3f);
            edge.setColor(fade(0xFF57FF7A, opacity));
            // The inset is half the stroke width, so the outline stays inside the chip.
            canvas.drawRoundRect(r.left + u * .15f, r.top + u * .15f, r.right - u * .15f, r.bottom - u * .15f,
                    rad, rad, edge);
        }

        // Avatar disc of radius .4 × height, with a shaded arc and the player's face on top.
        float discR = height * .4f, avatarCx = left + height * .5f, avatarCy = top + rad;
        avatar.setColor(fade(p.color, opacity));
        canvas.drawCircle(avatarCx, avatarCy, discR, avatar);
        avatar.setColor(fade(0x40000000, opacity));
        canvas.drawArc(avatarCx - discR, avatarCy - discR, avatarCx + discR, avatarCy + discR, 20f, 140f, false, avatar);
        // u cancels, so this is height × 2 / 4.2, e.g. 20px for a 42px chip.
        initial.setTextSize(u * 2f * height / (4.2f * u));
        initial.setColor(fade(0xFFFFFFFF, opacity));
        Art.face(canvas, p, avatarCx, avatarCy, discR * .92f, initial);

        int nameColor = tone == ON ? t.accentInk : t.text;
        // A null or empty status draws nothing and leaves tail at 0.
        String statusText = stat != null && !stat.isEmpty() ? Palette.ui(stat) : "";

        float tail = 0;
        if (!statusText.isEmpty()) {
            status.setColor(fade(tone == WIN ? 0xFFFFFFFF
                    : tone == ON ? Kit.mix(t.accentInk, t.accent, .3f) : t.soft, opacity));
            status.setTextSize(Math.min(u * 2.1f, height * .5f));
            tail = status.measureText(statusText);
            // Status may take at most half the width left after the avatar and padding, e.g. (200
            // − 40 − 24) × .5 = 68.
            float cap = (width - height - u * 2.4f) * .5f;
            if (tail > cap) {
                // Shrinks the size in proportion so the status lands on cap.
                status.setTextSize(status.getTextSize() * cap / tail);
                tail = cap;
            }
            canvas.drawText(statusText, left + width - u * 1.2f, Art.mid(status, avatarCy), status);
        }

        name.setColor(fade(nameColor, opacity));
        name.setTextSize(Math.min(u * 2.4f, height * .57f));
        // The name gets whatever width the avatar, status and padding leave.
        String label = Art.fit(name, p.name, width - height - tail - u * 2.4f);
        canvas.drawText(label, left + height + u * .3f, Art.mid(name, avatarCy), name);
        return width;
    }
}
