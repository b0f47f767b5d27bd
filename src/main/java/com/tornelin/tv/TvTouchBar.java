/*
 * Shows a row of translucent tap buttons with two round channel buttons at the right edge. The
 * constructor fixes the button order. layout() recomputes every rectangle from the view size and
 * current look, and both hit() and onDraw() call it, so hit areas and drawing always match. hit()
 * turns a touch into a button key, and press() flashes that button until a delayed reset.
 */
package com.tornelin.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of translucent tap buttons along the top of the screen, with a
 * pair of round channel up/down buttons at the right edge.
 */
final class TvTouchBar extends View {

    /**
     * Round buttons are skipped by the row pass in layout() and placed separately at the right
     * edge.
     */
    private static final class Button {
        final String key, label;
        final boolean round;
        final RectF r = new RectF();
        Button(String k, String l, boolean rd) { key = k; label = l; round = rd; }
    }

    private final List<Button> buttons = new ArrayList<>();
    /**
     * Key of the button being flashed, or null; onDraw compares each button key against it.
     */
    private String pressed;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG),
            edge = new Paint(Paint.ANTI_ALIAS_FLAG), text = new Paint(Paint.ANTI_ALIAS_FLAG);

    TvTouchBar(Context c, boolean gamesOn) {
        super(c);
        // GAMES joins only when games are on.
        buttons.add(new Button("guide", "GUIDE", false));
        buttons.add(new Button("last", "LAST", false));
        buttons.add(new Button("fav", "★", false));
        buttons.add(new Button("cc", "CC", false));
        if (gamesOn) buttons.add(new Button("games", "GAMES", false));
        buttons.add(new Button("menu", "MENU", false));
        // The round channel buttons must stay last: layout places the
        // final two at the right edge.
        buttons.add(new Button("chup", "CH ▲", true));
        buttons.add(new Button("chdown", "CH ▼", true));
        edge.setStyle(Paint.Style.STROKE);
        setVisibility(GONE);
    }

    /** The key of the button under (x, y), with a little slack around
     *  each button, or null if none. */
    String hit(float x, float y) {
        float unit = getHeight() / 100f;
        layout(getWidth(), unit);
        for (Button b : buttons) {
            // Copy so the slack does not change the drawn rectangle; with unit 10, each side grows
            // by 12 px.
            RectF hot = new RectF(b.r);
            hot.inset(-unit * 1.2f, -unit * 1.2f);
            if (hot.contains(x, y)) return b.key;
        }
        return null;
    }

    /** Flash a button briefly. */
    void press(String key) {
        pressed = key;
        invalidate();
        // A second press within 160 ms is cleared early by the first press's pending reset.
        postDelayed(() -> { pressed = null; invalidate(); }, 160);
    }

    private void layout(float w, float unit) {
        TvLook.Look L = TvLook.L;
        text.setTypeface(L.sentence ? L.bodyBold : L.title);
        float x = unit * 3f, y = unit * 3f, h = unit * 12f;
        text.setTextSize(unit * 4.6f);
        for (Button b : buttons) {
            if (b.round) continue;
            // Width is the larger of 15 units and label width plus 7 units; with unit 10 and a 60
            // px label, max(150, 130) gives 150.
            float bw = Math.max(15f * unit, text.measureText(TvLook.ui(b.label)) + 7f * unit);
            b.r.set(x, y, x + bw, y + h);
            x += bw + unit * 2f;
        }
        float d = unit * 21f;
        // These are taken by position, not by the round flag, so the constructor order matters.
        Button up = buttons.get(buttons.size() - 2), dn = buttons.get(buttons.size() - 1);
        up.r.set(w - d - unit * 4f, unit * 20f, w - unit * 4f, unit * 20f + d);
        // The gap between the two equals y (3 units); with unit 10, up spans 200–410 and down
        // 440–650.
        dn.r.set(w - d - unit * 4f, unit * 20f + d + y, w - unit * 4f, unit * 20f + 2f * d + y);
    }

    @Override protected void onDraw(Canvas c) {
        float w = getWidth(), unit = getHeight() / 100f;
        TvLook.Look L = TvLook.L;
        layout(w, unit);
        edge.setStrokeWidth(unit * 0.3f);
        edge.setColor(L.menuEdge);
        text.setTypeface(L.sentence ? L.bodyBold : L.title);
        for (Button b : buttons) {
            boolean flash = b.key.equals(pressed);
            // Keeps the menu body's RGB but forces alpha to 0xE0 for translucency.
            fill.setColor(flash ? L.menuSel : ((L.menuBody & 0xFFFFFF) | 0xE0000000));
            // Round buttons are d by d, so half the width makes a circle.
            float r = b.round ? b.r.width() / 2f : unit * 1.6f;
            c.drawRoundRect(b.r, r, r, fill);
            c.drawRoundRect(b.r, r, r, edge);
            String t = TvLook.ui(b.label);
            text.setTextSize(unit * (b.round ? 5.2f : 4.6f));
            text.setColor(flash ? L.menuSelText : L.text);
            c.drawText(t, b.r.centerX() - text.measureText(t) / 2f,
                    b.r.centerY() + text.getTextSize() * 0.36f, text);
        }
    }
}
