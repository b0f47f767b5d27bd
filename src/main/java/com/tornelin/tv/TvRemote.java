package com.tornelin.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The on-screen remote control: a panel of buttons named by action.
 *
 * Used two ways, one widget:
 *   - TOUCH: buttons are tapped directly; the panel is centered and a
 *     tap outside it closes it.
 *   - D-PAD: the panel sits against the right edge; the d-pad drives
 *     the highlight, OK presses.
 */
final class TvRemote extends View {

    /** One button: what it does (the caller dispatches on this string) and
     *  what it says. */
    static final class Btn {
        final String act, label;
        Btn(String a, String l) { act = a; label = l; }
    }

    /** True for actions after which the panel should stay open. */
    static boolean staysOpen(String act) {
        // String.matches needs the whole action to match, so "d" plus one digit covers d0 to d9,
        // and "favnext" does not count as "fav".
        return act.matches("d\\d|fav|mute|info|sleep|cc|sap");
    }

    private final boolean touch;

    private List<Btn[]> rows = new ArrayList<>();
    /**
     * Row 1, column 1 is the "2" key. The cursor is indexed into rows, so no key handling may run
     * before open() has filled rows.
     */
    private int row = 1, col = 1;          // d-pad cursor
    /**
     * Empty rather than null, so it never equals a button's action and nothing flashes.
     */
    private String pressed = "";           // touch feedback flash

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG),
            text = new Paint(Paint.ANTI_ALIAS_FLAG),
            ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF(), panel = new RectF();

    TvRemote(Context c, boolean touchMode) {
        super(c);
        touch = touchMode;
        ring.setStyle(Paint.Style.STROKE);
        setVisibility(GONE);
    }

    boolean isOpen() { return getVisibility() == VISIBLE; }

    /**
     * Rebuilds every row, so the layout follows the current games and local flags on each open.
     */
    void open(boolean games, boolean local) {
        // Power row, a 1-9-0 number pad, then channel controls. When LOCAL
        // or GAMES are present they share a row with FIND; otherwise FIND
        // joins the sleep/cc/sap row and NIGHT moves to the last row.
        rows = new ArrayList<>();
        rows.add(new Btn[]{mk("power", "PWR"), mk("mute", "MUTE"), mk("info", "INFO"), mk("menu", "MENU")});
        rows.add(new Btn[]{mk("d1", "1"), mk("d2", "2"), mk("d3", "3")});
        rows.add(new Btn[]{mk("d4", "4"), mk("d5", "5"), mk("d6", "6")});
        rows.add(new Btn[]{mk("d7", "7"), mk("d8", "8"), mk("d9", "9")});
        rows.add(new Btn[]{mk("fav", "★"), mk("d0", "0"), mk("enter", "ENT")});
        rows.add(new Btn[]{mk("favnext", "FAV ▶"), mk("last", "LAST"), mk("guide", "GUIDE")});
        List<Btn> bottom = new ArrayList<>();
        if (local) bottom.add(mk("local", "LOCAL"));
        bottom.add(mk("find", "FIND"));
        if (games) bottom.add(mk("games", "GAMES"));
        // More than one entry means LOCAL or GAMES is present. That gives 9 rows, otherwise 8, and
        // FIND never appears twice.
        if (bottom.size() > 1) {
            rows.add(bottom.toArray(new Btn[0]));
            rows.add(new Btn[]{mk("sleep", "SLEEP"), mk("cc", "CC"), mk("sap", "SAP"), mk("night", "NIGHT")});
            rows.add(new Btn[]{mk("help", "HELP"), mk("close", "CLOSE")});
        } else {
            rows.add(new Btn[]{mk("sleep", "SLEEP"), mk("cc", "CC"), mk("sap", "SAP"), mk("find", "FIND")});
            rows.add(new Btn[]{mk("night", "NIGHT"), mk("help", "HELP"), mk("close", "CLOSE")});
        }
        // The cursor and the flash are reset because the new rows may differ in shape from the
        // last ones.
        row = 1; col = 1;
        pressed = "";
        setVisibility(VISIBLE);
        invalidate();
    }

    void close() { setVisibility(GONE); }

    /** How far from the right edge the panel reaches in d-pad mode; zero
     *  in touch mode. Uses the same margin and width cap as layoutPanel. */
    float coverRight() {
        // Mirrors layoutPanel. With a height of 1000 the unit is 10, so the margin is 40 and the
        // card is min(360, w - 40). That gives 400 on a wide screen.
        float unit = getHeight() / 100f;
        if (touch) return 0f;
        float margin = unit * 4f;
        return margin + Math.min(unit * 36f, getWidth() - margin);
    }

    /** D-pad: move the highlight / press. Returns an action to forward, or null. */
    String key(String name) {
        switch (name) {
            case "left":  move(0, -1); return null;
            case "right": move(0, 1); return null;
            case "up":    move(-1, 0); return null;
            case "down":  move(1, 0); return null;
            case "ok":
            case "hold":  return press();
        }
        return null;
    }

    private void move(int dr, int dc) {
        if (dr != 0) {
            // Rows differ in width; keep the column in proportion.
            int oldN = rows.get(row).length;
            // The row is clamped at both ends. At an end the row stays the same, the widths match,
            // and the column is kept.
            row = Math.max(0, Math.min(rows.size() - 1, row + dr));
            int newN = rows.get(row).length;
            // Example: column 3 of a 4-wide row maps to round(3 * 2 / 3) = 2 in a 3-wide row. The
            // max(1, ...) guards a one-button row from dividing by zero.
            col = (oldN == newN) ? col : Math.round((float) col * (newN - 1) / Math.max(1, oldN - 1));
        } else {
            col = Math.max(0, Math.min(rows.get(row).length - 1, col + dc));
        }
        invalidate();
    }

    private String press() {
        // Pressing also starts the flash. The action is returned now, before the delayed clear
        // runs.
        pressed = rows.get(row)[col].act;
        invalidate();
        // Clear the press flash shortly after.
        postDelayed(() -> { pressed = ""; invalidate(); }, 140);
        return pressed;
    }

    /** The panel: a column of buttons, centered horizontally in touch
     *  mode and against the right edge in d-pad mode. */
    private void layoutPanel() {
        float w = getWidth(), unit = getHeight() / 100f;
        float cardW = Math.min(unit * 36f, w - unit * 4f);
        float x2 = touch ? (w + cardW) / 2f : w - unit * 4f;
        // The panel spans 3% to 97% of the height. The card is never wider than the view minus a
        // 4-unit margin.
        panel.set(x2 - cardW, unit * 3f, x2, unit * 97f);
    }

    @Override protected void onDraw(Canvas c) {
        float h = getHeight(), unit = h / 100f;
        TvLook.Look L = TvLook.L;
        layoutPanel();
        float corner = L.sentence ? L.radius * 1.4f * unit : unit * 2.4f;
        fill.setColor(L.menuBody);
        c.drawRoundRect(panel, corner * 2, corner * 2, fill);
        ring.setColor(L.menuEdge);
        ring.setStrokeWidth(Math.max(2f, unit * 0.35f));
        c.drawRoundRect(panel, corner * 2, corner * 2, ring);

        // Header: a small dark bar at the top of the panel.
        float cx = panel.centerX();
        r.set(cx - unit * 3f, panel.top + unit * 1.6f, cx + unit * 3f, panel.top + unit * 3f);
        fill.setColor(0xFF3A0A0A);
        c.drawRoundRect(r, unit * 0.7f, unit * 0.7f, fill);

        // Button grid: rows shaped by the button lists above.
        float top = panel.top + unit * 5f, bottom = panel.bottom - unit * 8.5f;
        float pad = unit * 1.1f;
        int rn = rows.size();
        // Example: with a unit of 10 and 9 rows, the grid is 940 - 50 - 85 = 805 px tall, so rowH
        // = (805 - 8 * 11) / 9 ≈ 79.7.
        float rowH = (bottom - top - pad * (rn - 1)) / rn;
        float usable = panel.width() - unit * 4f;
        for (int i = 0; i < rn; i++) {
            Btn[] rb = rows.get(i);
            float cellW = (usable - pad * (rb.length - 1)) / rb.length;
            for (int j = 0; j < rb.length; j++) {
                Btn b = rb[j];
                float x = panel.left + unit * 2f + j * (cellW + pad);
                float y = top + i * (rowH + pad);
                r.set(x, y, x + cellW, y + rowH);
                boolean hot = !touch && i == row && j == col;
                boolean flash = b.act.equals(pressed);
                // Power is red; digits get a brighter tint than the rest.
                int body = b.act.equals("power") ? 0xFFB3263A
                        : (b.act.startsWith("d") && b.act.length() == 2) ? 0x40FFFFFF : 0x26FFFFFF;
                fill.setColor(hot ? L.menuSel : body);
                if (flash) r.inset(unit * 0.3f, unit * 0.3f);
                c.drawRoundRect(r, unit * 1.2f, unit * 1.2f, fill);

                // Only two-character actions starting with 'd' are digits, so "done"-style names
                // never use the digit font.
                boolean digit = b.act.length() == 2 && b.act.charAt(0) == 'd';
                text.setTypeface(digit ? L.digits : L.sentence ? L.bodyBold : L.title);
                float ts = rowH * (digit ? 0.62f : 0.42f);
                text.setTextSize(ts);
                text.setColor(hot ? L.menuSelText : b.act.equals("fav") ? 0xFFFFD34D : L.text);
                // Digits and the star are drawn as given, not passed through TvLook.ui.
                String t = (digit || b.act.equals("fav")) ? b.label : TvLook.ui(b.label);
                float max = cellW - unit * 1.2f;
                float tw = text.measureText(t);
                // Shrinks the text by width ratio so the label fits the cell with a 1.2-unit
                // margin.
                if (tw > max) text.setTextSize(ts * max / tw);
                Paint.FontMetrics fm = text.getFontMetrics();
                c.drawText(t, r.centerX() - text.measureText(t) / 2f,
                        r.centerY() - (fm.ascent + fm.descent) / 2f, text);
            }
        }
        // Footer: wordmark and key hint.
        text.setTypeface(L.sentence ? L.bodyBold : L.title);
        text.setColor(L.menuSection);
        text.setTextSize(unit * 3f);
        String lbl = L.sentence ? TvLook.ui("TORNELIN KIDS") : "TORNELIN KIDS";
        c.drawText(lbl, cx - text.measureText(lbl) / 2f, panel.bottom - unit * 4.6f, text);
        text.setTypeface(L.body);
        text.setColor(L.menuKeys);
        text.setTextSize(unit * 2.1f);
        String hint = TvLook.fit(text, TvLook.ui(touch
                ? "TAP A BUTTON · TAP OUTSIDE TO CLOSE" : "OK PRESS · BACK CLOSE"), panel.width() - unit * 3f);
        c.drawText(hint, cx - text.measureText(hint) / 2f, panel.bottom - unit * 1.7f, text);
    }

    /** Touch a button. A tap outside the panel returns "close". */
    String touch(MotionEvent e) {
        // Only the finger lift counts, so one tap gives one press.
        if (e.getActionMasked() != MotionEvent.ACTION_UP) return null;
        // Recomputed here so hits match the current size even before a draw.
        layoutPanel();
        if (!panel.contains(e.getX(), e.getY())) return "close";
        float unit = getHeight() / 100f;
        float top = panel.top + unit * 5f, bottom = panel.bottom - unit * 8.5f;
        float pad = unit * 1.1f;
        int rn = rows.size();
        float rowH = (bottom - top - pad * (rn - 1)) / rn;
        float usable = panel.width() - unit * 4f;
        for (int i = 0; i < rn; i++) {
            Btn[] rb = rows.get(i);
            float cellW = (usable - pad * (rb.length - 1)) / rb.length;
            for (int j = 0; j < rb.length; j++) {
                float x = panel.left + unit * 2f + j * (cellW + pad);
                float y = top + i * (rowH + pad);
                // Half a pad of slack on each side means taps in the gaps still hit. Where two
                // slack areas touch, the earlier button wins.
                if (e.getX() >= x - pad / 2 && e.getX() <= x + cellW + pad / 2
                        && e.getY() >= y - pad / 2 && e.getY() <= y + rowH + pad / 2) {
                    // Moving the cursor here keeps the d-pad highlight on the tapped button.
                    row = i; col = j;
                    return press();
                }
            }
        }
        // This point is inside the panel but outside every button, such as the header or footer,
        // and it does nothing.
        return null;
    }

    private static Btn mk(String act, String l) { return new Btn(act, l); }
}
