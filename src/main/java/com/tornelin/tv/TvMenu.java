/*
 * Shows a scrollable, remote-driven menu of section headers, toggles, choices and action rows,
 * drawn in units of one hundredth of the view height. Focus, scroll offset, a one-line message and
 * a pending confirmation are shared by the key methods (move, change, ok) and by touch(). Row
 * values, changes, actions and the footer come from a Host. onDraw records the box and row
 * geometry that touch() then reads, so taps only map to rows after at least one paint.
 */
package com.tornelin.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The full menu, drawn as a view and measured entirely against the screen's own height so it keeps
 * its proportions in any orientation.
 */
final class TvMenu extends View {

    /**
     * Row kinds; SECTION rows are headers that never take focus and are skipped by every
     * navigation path.
     */
    static final int SECTION = 0, TOGGLE = 1, CHOICE = 2, ACTION = 3;

    static final class Item {
        final int type;
        final String id, label;
        /**
         * When true, an ACTION row needs two consecutive OK presses before the host runs it.
         */
        final boolean confirm;

        Item(int t, String id, String label, boolean confirm) {
            type = t; this.id = id; this.label = label; this.confirm = confirm;
        }

        /** Already-composed line: drawn as given, without ui() conversion. */
        boolean raw;

        /**
         * Returns this so a row can be marked raw inline while building a list.
         */
        Item raw() { raw = true; return this; }
    }

    /**
     * value gives the right-hand text for a row, change receives the nudge direction, act returns
     * the message shown after an action, and footer gives the bottom line.
     */
    interface Host {
        String value(String id);
        void change(String id, int dir);
        String act(String id);
        String footer();
    }

    private final Host host;
    private final List<Item> items = new ArrayList<>();
    /**
     * Index of the focused row; equals items.size() when the list is empty or all headers, which
     * every accessor checks.
     */
    private int pos;
    /**
     * Index of the first visible row, re-clamped around pos on each draw.
     */
    private int top;
    private String title;
    private String message = "";
    /**
     * Id of the confirm-action waiting for its second OK; cleared by any focus change.
     */
    private String confirming;

    TvMenu(Context c, Host host) {
        super(c);
        this.host = host;
        edge.setStyle(Paint.Style.STROKE);
    }

    void setItems(List<Item> next, String title) {
        this.title = title;
        items.clear();
        items.addAll(next);
        // Focus starts on the first non-header row.
        pos = 0;
        while (pos < items.size() && items.get(pos).type == SECTION) pos++;
        top = 0;
        message = "";
        confirming = null;
        invalidate();
    }

    void setItems(List<Item> next) {
        setItems(next, null);
    }

    /**
     * Replaces the rows but keeps place: same row selected (read by id, never by index), same scroll,
     * same message.
     */
    void updateItems(List<Item> next) {
        String keep = selectedId();
        int k = top;
        String msg = message;
        setItems(next, title);          // resets pos/top/message/confirming
        // If the old id is gone, pos stays on the first selectable row chosen by setItems; with
        // duplicate ids the last match wins.
        for (int i = 0; i < items.size(); i++) if (items.get(i).type != SECTION && items.get(i).id.equals(keep)) pos = i;
        // The restored scroll is re-clamped on the next draw, so a shorter list cannot leave pos
        // off-screen.
        top = k;
        message = msg;
        invalidate();
    }

    void say(String text) {
        message = text == null ? "" : text;
        invalidate();
    }

    /** The row that holds focus, by id, so a menu can refresh and keep your place. */
    String selectedId() {
        return pos < items.size() ? items.get(pos).id : null;
    }

    /** One row down (dir=+1) or up (dir=-1), wrapping, skipping section headers. */
    void move(int dir) {
        // With no selectable row there is nothing to select, so pos is left alone.
        if (items.isEmpty() || pos >= items.size()) return;
        // Adding items.size() keeps the modulus non-negative: with 5 rows, pos 0 and dir -1 gives
        // (0-1+5)%5 = 4, the last row.
        int p = pos;
        do {
            p = (p + dir + items.size()) % items.size();
        } while (items.get(p).type == SECTION && p != pos);
        pos = p;
        confirming = null;
        message = "";
        invalidate();
    }

    /** Nudge the selected row by dir; an action row runs on a forward nudge. */
    void change(int dir) {
        if (pos >= items.size()) return;
        Item it = items.get(pos);
        if (it.type == TOGGLE || it.type == CHOICE) {
            message = "";
            host.change(it.id, dir);
            invalidate();
        } else if (it.type == ACTION && dir > 0) {
            // A backward nudge on an action row does nothing.
            ok();
        }
    }

    /** Toggle it, enter it, or run it. */
    void ok() {
        if (pos >= items.size()) return;
        Item it = items.get(pos);
        if (it.type == TOGGLE || it.type == CHOICE) {
            // OK on a toggle or choice acts as a forward nudge.
            change(+1);
        } else if (it.type == ACTION) {
            // The first OK only stores the id and prompts. Because move, step and tap-select clear
            // confirming, the second OK counts only if nothing moved in between.
            if (it.confirm && !it.id.equals(confirming)) {
                confirming = it.id;
                say("PRESS OK AGAIN TO CONFIRM");
                return;
            }
            confirming = null;
            // Whatever act returns becomes the message; say turns null into an empty message.
            say(host.act(it.id));
        }
    }

    // ---- drawing ----
    // One body for both skins; the head-bar skin adds a gradient banner, dotted section rules and a
    // shadowed title. Everything rides one gutter so the skins change look, not layout.

    private final Paint body = TvLook.fill(Color.TRANSPARENT), edge = TvLook.fill(Color.TRANSPARENT),
            head = TvLook.fill(0xFF000000), sel = TvLook.fill(Color.TRANSPARENT), rule = TvLook.fill(Color.TRANSPARENT);
    /**
     * Text paints are rebuilt by style() whenever the height or the look version changes.
     */
    private Paint titleP, model, item, section, msg, keys, foot;
    private final RectF r = new RectF();
    /**
     * styled holds the TvLook.version the paints were built for; -1 forces a build on the first
     * draw.
     */
    private int styled = -1, lastH;
    /**
     * Set by the owner; scales every size by 1.35 and stretches the box nearly to full height.
     */
    boolean big;

    /**
     * Every size is a multiple of unit, so the layout scales with view height alone.
     */
    private void style(float unit) {
        TvLook.Look d = TvLook.L;
        boolean headBar = d.menuHeadBar;
        body.setColor(d.menuBody);
        edge.setColor(d.menuEdge);
        edge.setStrokeWidth((headBar ? 0.35f : 0.2f) * unit);
        sel.setColor(d.menuSel);
        rule.setColor(d.menuRule);
        titleP = TvLook.text(d.title, 0xFFFFFFFF, (headBar ? 5.6f : 5.0f) * unit);
        titleP.setLetterSpacing(headBar ? 0.16f : 0);
        model = TvLook.text(headBar ? d.title : d.body, headBar ? 0xFFDDE4FF : d.menuKeys, (headBar ? 3.6f : 2.4f) * unit);
        model.setLetterSpacing(headBar ? 0.08f : 0);
        item = TvLook.text(headBar ? d.title : d.body, d.menuItem, (headBar ? 3.9f : 3.1f) * unit);
        item.setLetterSpacing(headBar ? 0.04f : 0);
        section = TvLook.text(headBar ? d.title : d.bodyBold, d.menuSection, (headBar ? 3.4f : 2.2f) * unit);
        section.setLetterSpacing(headBar ? 0.18f : 0.1f);
        msg = TvLook.text(headBar ? d.title : d.body, d.menuMsg, (headBar ? 3.6f : 2.8f) * unit);
        keys = TvLook.text(headBar ? d.title : d.body, d.menuKeys, (headBar ? 3.2f : 2.3f) * unit);
        keys.setLetterSpacing(headBar ? 0.06f : 0);
        foot = TvLook.text(headBar ? d.title : d.body, headBar ? 0xFF8890B8 : d.menuKeys, (headBar ? 2.9f : 2.1f) * unit);
        foot.setLetterSpacing(headBar ? 0.06f : 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // With h = 1080, unit is 10.8 px, or 14.58 px when big.
        float unit = h / 100f;
        if (big) unit *= 1.35f;             // the big menu draws at a larger scale
        boolean styleNow = h != lastH || styled != TvLook.version;
        if (styleNow) {
            style(unit);
            lastH = h;
            styled = TvLook.version;
        }
        TvLook.Look d = TvLook.L;
        boolean headBar = d.menuHeadBar;

        float pad = 6f * unit;
        // The box is capped by the view width minus one pad, so a narrow view shrinks it rather
        // than clipping it.
        float boxW = Math.min((headBar ? 118 : 84) * unit, w - pad);
        float left = (w - boxW) / 2f, right = left + boxW;
        float top = big ? 2f * unit : 9.9f * unit;
        // The big menu runs nearly full height.
        float bottom = big ? h - 2f * unit : 89.8f * unit;
        float radius = headBar ? 0 : d.radius * 1.4f * unit;
        float inset = headBar ? 2.4f * unit : 3f * unit;
        float rowLeft = left + inset, rowRight = right - inset;
        float y = top;

        r.set(left, top, right, bottom);
        canvas.drawRoundRect(r, radius, radius, body);

        // The title block: a gradient banner with a shadowed title and model line, or a plain title line.
        String name = title == null ? d.menuTitle : title;
        if (headBar) {
            head.setShader(new LinearGradient(left, 0, right, 0,
                    new int[]{d.menuHeadA, d.menuHeadB, d.menuHeadC}, null, Shader.TileMode.CLAMP));
            canvas.drawRect(left, y, right, y + 6.8f * unit, head);
            TvLook.shadowText(canvas, name, left + 2.4f * unit, y + 5.1f * unit, titleP, 0.3f * unit);
            TvLook.shadowText(canvas, d.menuModel, right - 2.6f * unit - model.measureText(d.menuModel),
                    y + 4.8f * unit, model, 0.25f * unit);
            y += 7.6f * unit;
        } else {
            canvas.drawText(TvLook.ui(name), rowLeft, y + 6.6f * unit, titleP);
            canvas.drawText(d.menuModel, rowRight - model.measureText(d.menuModel), y + pad, model);
            y += 9.6f * unit;
        }
        float listTop = y;
        float rowH = (headBar ? 4.15f : 3.9f) * unit;
        // Example, plain skin, h = 1000: top 99, listTop 195, bottom 898, rowH 39. (898 - 90 -
        // 195) / 39 = 15.7, so 15 rows fit. At least one row is always allowed.
        int maxRows = Math.max(1, (int) ((bottom - (headBar ? 10.5f : 9f) * unit - listTop) / rowH));
        int first = this.top;
        // Keeps one row of context above the focus. If pos is 20, top is 0 and 15 rows fit, the
        // next check sets first to 6.
        if (pos < first + 1) first = Math.max(0, pos - 1);
        if (pos >= first + maxRows) first = pos - maxRows + 1;
        // A section header just above the first visible row stays in view with its group.
        if (first > 0 && pos == first && items.get(first - 1).type == SECTION) first--;
        // Stored back so the scroll persists between draws and updateItems can restore it.
        this.top = first;

        // Geometry saved for touch(), which has no layout of its own.
        boxR.set(left, top, right, bottom);
        listTopY = listTop;
        rowHgt = rowH;
        visibleRows = maxRows;

        final String leftMark = headBar ? "◀ " : "‹ ", rightMark = headBar ? " ▶" : " ›";
        for (int i = this.top; i < items.size() && i < this.top + maxRows; i++) {
            Item it = items.get(i);
            float rowTop = listTop + (i - this.top) * rowH;
            // Text sits at 72% of the row height.
            float baseline = rowTop + rowH * 0.72f;
            if (it.type == SECTION) {
                canvas.drawText(it.label, rowLeft, baseline + 0.2f * unit, section);
                if (headBar) {              // a hairline dots out to the inset line
                    for (float dx = rowLeft; dx < rowRight; dx += 1.2f * unit) {
                        canvas.drawRect(dx, rowTop + rowH - 0.25f * unit, dx + 0.6f * unit,
                                rowTop + rowH - 0.05f * unit, rule);
                    }
                }
                continue;
            }
            boolean selected = i == pos;
            if (selected) {
                if (headBar) {              // a flat highlight bar
                    canvas.drawRect(rowLeft - 0.8f * unit, rowTop + 0.2f * unit,
                            rowRight + 0.8f * unit, rowTop + rowH - 0.2f * unit, sel);
                } else {
                    r.set(rowLeft - 1.2f * unit, rowTop + 0.25f * unit,
                            rowRight + 1.2f * unit, rowTop + rowH - 0.25f * unit);
                    canvas.drawRoundRect(r, 0.8f * unit, 0.8f * unit, sel);
                }
            }
            item.setColor(selected ? d.menuSelText : d.menuItem);
            String label = it.raw ? it.label : TvLook.ui(it.label);
            // The label gets 70% of the row width, which leaves the right side for the value.
            float labelMax = (rowRight - rowLeft) * 0.7f;
            canvas.drawText(TvLook.fit(item, label, labelMax), rowLeft + (headBar ? 1.2f : 0.4f) * unit, baseline, item);

            String val = host.value(it.id);
            // Toggles and choices show their value between arrows. Actions show their value, or a
            // lone arrow when it is null or empty.
            String sVal = it.type == TOGGLE || it.type == CHOICE
                    ? leftMark + (val == null ? "" : TvLook.ui(val)) + rightMark
                    : (val == null || val.isEmpty() ? "▶" : TvLook.ui(val));
            canvas.drawText(sVal, rowRight - item.measureText(sVal), baseline, item);
        }

        // Message, key hints and footer.
        float fy = bottom - 7.4f * unit;
        // The message line sits above the key hints, clipped to the box width less margins.
        if (!message.isEmpty()) {
            canvas.drawText(TvLook.fit(msg, TvLook.ui(message), boxW - 4.8f * unit), rowLeft, fy, msg);
        }
        // A thin rule separates the list from the hints in the head-bar skin.
        if (headBar) canvas.drawRect(left, bottom - 6.4f * unit, right, bottom - 6.25f * unit, rule);
        String hint = headBar ? "▲▼ SELECT   ◀▶ CHANGE   OK ENTER   BACK CLOSE"
                : "▲▼ MOVE  ·  ◀▶ CHANGE  ·  OK SELECT  ·  BACK CLOSE";
        canvas.drawText(TvLook.ui(hint), rowLeft, bottom - 3.6f * unit, keys);
        canvas.drawText(TvLook.fit(foot, TvLook.ui(host.footer()), boxW - 4.8f * unit), rowLeft, bottom - 1.2f * unit, foot);

        r.set(left, top, right, bottom);
        // The edge stroke is drawn last so it lies over the banner and highlight.
        canvas.drawRoundRect(r, radius, radius, edge);
    }

    // ---- touch: tap to select, second tap to act, drag to flick ----
    // Geometry recorded by the last paint.
    private final RectF boxR = new RectF();
    /**
     * listTopY, rowHgt and visibleRows are copies of the last paint's layout; rowHgt stays 0 until
     * the first draw, which makes taps and drags do nothing.
     */
    private float listTopY, rowHgt;
    private int visibleRows;
    /**
     * downY is where the press began; lastY advances by whole rows as a drag is consumed.
     */
    private float downY, lastY;
    private boolean dragging;

    /**
     * Unlike move, this does not wrap. If only headers lie past the end in that direction, focus
     * stays where it is.
     */
    private void step(int dir) {
        int p = pos;
        do {
            p += dir;
        } while (p >= 0 && p < items.size() && items.get(p).type == SECTION);
        if (p >= 0 && p < items.size()) {
            pos = p;
            confirming = null;
            message = "";
            invalidate();
        }
    }

    /**
     * Returns "close" for a tap outside the box, "tap" when a row was selected or run, and null
     * otherwise.
     */
    String touch(android.view.MotionEvent ev) {
        // Unlike onDraw, this unit ignores the big scale, so the drag threshold is the same in
        // both sizes.
        float unit = getHeight() / 100f;
        float x = ev.getX(), y = ev.getY();
        switch (ev.getActionMasked()) {
            case android.view.MotionEvent.ACTION_DOWN:
                downY = lastY = y;
                dragging = false;
                return null;
            case android.view.MotionEvent.ACTION_MOVE: {
                // A drag starts once the finger has moved 2.5 units from the press, 25 px at h =
                // 1000.
                if (Math.abs(y - downY) > 2.5f * unit) dragging = true;
                if (dragging && rowHgt > 0) {
                    // Dragging up one full row height moves focus down one row. The leftover
                    // fraction stays in lastY for the next move event.
                    while (lastY - y >= rowHgt) { step(+1); lastY -= rowHgt; }
                    while (y - lastY >= rowHgt) { step(-1); lastY += rowHgt; }
                }
                return null;
            }
            case android.view.MotionEvent.ACTION_UP: {
                if (dragging) return null;
                if (!boxR.contains(x, y)) return "close";
                if (y < listTopY || rowHgt <= 0) return null;
                // Example: listTopY 195, rowHgt 39, y 300 gives (105 / 39) = 2, so row top + 2.
                int i = top + (int) ((y - listTopY) / rowHgt);
                // Taps below the last visible row or past the list end are ignored.
                if (i >= items.size() || i >= top + visibleRows) return null;
                Item it = items.get(i);
                if (it.type == SECTION) return null;
                // A first tap selects the row; a second tap on it acts like OK, confirm step included.
                if (i != pos) {
                    pos = i;
                    confirming = null;
                    message = "";
                    invalidate();
                } else {
                    ok();
                }
                return "tap";
            }
            default:
                return null;
        }
    }
}
