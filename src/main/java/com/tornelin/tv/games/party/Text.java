package com.tornelin.tv.games.party;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.List;

/**
 * Text that must not collide with its neighbours — measured first, placed second. Every block is
 * wrapped against the width it will be drawn at.
 */
public final class Text {

    /** Supplies each player chip's status word, tone and dimming. */
    public interface Chip {
        String status(Party.PPlayer p);

        int tone(Party.PPlayer p);

        boolean dim(Party.PPlayer p);
    }

    private Text() {
    }

    /**
     * Wraps {@code s} to {@code width}, and if that needs more than {@code maxLines} — or any single
     * line is still wider than {@code width} — shrinks the paint and tries again, down to {@code minPx}.
     * The paint is left at the size it ends on, so the caller's centring measures the same text it will
     * draw.
     */
    public static List<String> fit(Paint paint, String s, float width, int maxLines, float minPx) {
        List<String> lines = PartyScreen.wrap(paint, s, width);
        // Shrinking stops at minPx even if the text still overflows, so the result may exceed
        // maxLines.
        while (paint.getTextSize() > minPx && (lines.size() > maxLines || widest(paint, lines) > width)) {
            // The clamp makes the last step land exactly on minPx, which ends the loop.
            paint.setTextSize(Math.max(minPx, paint.getTextSize() * .94f));
            lines = PartyScreen.wrap(paint, s, width);
        }
        return lines;
    }

    public static float widest(Paint paint, List<String> lines) {
        float w = 0;
        for (String line : lines) w = Math.max(w, paint.measureText(line));
        return w;
    }

    /** Draws and returns the y of the last line's baseline. */
    public static float lines(Canvas canvas, List<String> lines, float x, float y, float lead, Paint paint) {
        for (int i = 0; i < lines.size(); i++) canvas.drawText(lines.get(i), x, y + i * lead, paint);
        // An empty list returns y − lead.
        return y + (lines.size() - 1) * lead;
    }

    /**
     * Lays the players out in as few rows as fit, most-even first — five chips is 3+2, never 4+1.
     * Returns the y just below the block.
     */
    public static float chips(Canvas canvas, SeatChip chip, List<Party.PPlayer> players, Chip as,
                              float centerX, float top, float spanW, float chipW, float chipH, float gap, float u) {
        // Without this guard, rows would be 0 and the next division would fail.
        if (players.isEmpty()) return top;
        // n chips need n × chipW + (n − 1) × gap, hence the extra gap on both sides. At least one
        // chip fits even when it is wider than the span.
        int perRow = Math.max(1, (int) ((spanW + gap) / (chipW + gap)));
        int rows = (players.size() + perRow - 1) / perRow;
        // Five chips with four per row give 2 rows of 3, so 3+2.
        int per = (players.size() + rows - 1) / rows; // even, with the remainder at the end
        for (int i = 0; i < players.size(); i++) {
            int row = i / per, col = i % per;
            // The last row may be shorter, so it is centred on its own count.
            int cols = Math.min(per, players.size() - row * per);
            float x = centerX - (cols * chipW + (cols - 1) * gap) / 2f + col * (chipW + gap);
            Party.PPlayer p = players.get(i);
            chip.draw(canvas, p, as.status(p), as.tone(p), as.dim(p), x, top + row * (chipH + gap), chipW, chipH, u);
        }
        return top + rows * chipH + (rows - 1) * gap;
    }
}
