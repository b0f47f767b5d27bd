package com.tornelin.tv.games;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tornelin.tv.TvLook;

import java.util.ArrayList;
import java.util.List;

/**
 * The in-game menu: a full-screen scrim with a panel of rows, drawn in the games' look. The game
 * owns the values; the menu pulls its rows from the {@link Host} and reports choices back.
 */
public final class GameMenu extends View {

    /** One row; a null {@code value} makes it an action row rather than a setting. */
    public static final class Item {
        public final String id, label, value;

        public Item(String id, String label, String value) {
            this.id = id;
            this.label = label;
            this.value = value;
        }
    }

    /** The game behind the menu. */
    public interface Host {
        /** The rows as they stand now; pulled on open and on every refresh. */
        List<Item> items();

        /** Step a setting by {@code dir} (±1), or run an action row ({@code dir} +1). */
        void choose(String id, int dir);

        /** Close the menu and redraw the game. */
        void close();
    }

    private static final long SAY_MS = 3500;

    private final Host host;
    private List<Item> items = new ArrayList<>();
    private int sel, first;
    private boolean open;
    private String title = "", model = "", line;
    private long lineUntil;

    /** Geometry of the last paint, so taps map onto what was drawn. */
    private final RectF box = new RectF(), area = new RectF(), signR = new RectF(), r = new RectF();
    private float listTop, rowH;
    private int shown;

    private final Paint hi = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint modelP, itemP, lineP, keysP, signP;
    private int styled = -1;
    private float styledU = -1;

    public GameMenu(Context c, Host host) {
        super(c);
        this.host = host;
        setVisibility(GONE);
    }

    public boolean isOpen() {
        return open;
    }

    /** Shows the menu with {@code model} as its subtitle, the first row selected. */
    public void open(String title, String model) {
        this.title = title == null ? "" : title;
        this.model = model == null ? "" : model;
        items = host.items();
        sel = 0;
        first = 0;
        line = null;
        open = true;
        setVisibility(VISIBLE);
        invalidate();
    }

    /** Hides the menu; while gone it takes no touches, so the table below gets them. */
    public void close() {
        open = false;
        line = null;
        setVisibility(GONE);
    }

    /** Every key is taken while open. Action rows run on OK only, so ◀▶ can't exit by accident. */
    public boolean key(String cmd) {
        Item it = items.isEmpty() ? null : items.get(sel);
        switch (cmd) {
            case "up" -> move(-1);
            case "down" -> move(+1);
            case "left" -> { if (it != null && it.value != null) host.choose(it.id, -1); }
            case "right" -> { if (it != null && it.value != null) host.choose(it.id, +1); }
            case "ok" -> { if (it != null) host.choose(it.id, +1); }
            case "back", "menu" -> host.close();
            default -> { }
        }
        return true;
    }

    /** Moves the selection, wrapping; the game plays the click. */
    private void move(int dir) {
        if (items.isEmpty()) return;
        sel = (sel + dir + items.size()) % items.size();
        invalidate();
    }

    /** Re-pulls the rows, keeping the selected row by id; a row that is gone leaves the index clamped. */
    public void refresh() {
        if (!open) return;
        String keep = items.isEmpty() ? null : items.get(sel).id;
        items = host.items();
        for (int i = 0; i < items.size(); i++) if (items.get(i).id.equals(keep)) sel = i;
        sel = Math.max(0, Math.min(sel, items.size() - 1));
        invalidate();
    }

    /** A line under the rows for a few seconds; it outlives the refresh that usually follows. */
    public void say(String text) {
        line = text;
        lineUntil = SystemClock.uptimeMillis() + SAY_MS;
        invalidate();
        postInvalidateDelayed(SAY_MS + 50);
    }

    /** Changes the subtitle under the title. */
    public void setModel(String model) {
        this.model = model == null ? "" : model;
        invalidate();
    }

    private void style(Palette p, float u) {
        styled = TvLook.version();
        styledU = u;
        signP = Art.text(p.title, 0, u * 4.4f, false);
        signP.setLetterSpacing(p.sentence ? 0.02f : 0.12f);   // as Art.sign spaces it
        modelP = Art.text(p.title, p.soft, u * 2.8f, true);
        modelP.setLetterSpacing(p.sentence ? 0f : 0.1f);
        itemP = Art.text(p.bodyBold, p.text, u * 3.2f, false);
        lineP = Art.text(p.bodyBold, p.accent, u * 2.8f, true);
        keysP = Art.text(p.title, p.dim, u * 2.3f, true);
        keysP.setLetterSpacing(p.sentence ? 0f : 0.08f);
    }

    @Override protected void onDraw(Canvas c) {
        if (!open) return;
        Palette p = Palette.get();
        int w = getWidth(), h = getHeight();
        float u = h / 100f;
        if (styled != TvLook.version() || styledU != u) style(p, u);
        c.drawColor(p.scrim);

        // The sign straddles the panel's top edge; head and foot leave room for the subtitle,
        // the said line and the key hints.
        float headH = u * 10f, footH = u * 10f;
        rowH = u * 5.4f;
        shown = Math.min(items.size(), Math.max(1, (int) ((h - u * 12f - headH - footH) / rowH)));
        if (sel < first) first = sel;
        if (sel >= first + shown) first = sel - shown + 1;
        first = Math.max(0, Math.min(first, items.size() - shown));
        float bw = Math.min(w - u * 4f, u * 100f), bh = headH + shown * rowH + footH;
        box.set((w - bw) / 2f, (h - bh) / 2f + u * 2f, (w + bw) / 2f, (h + bh) / 2f + u * 2f);
        Art.panel(c, box, p, u);
        float sw = Math.min(bw - u * 4f, signP.measureText(Palette.title(title)) + u * 6f);
        signR.set(box.centerX() - sw / 2f, box.top - u * 4f, box.centerX() + sw / 2f, box.top + u * 4f);
        Art.sign(c, signR, title, p, u, u * 4.4f);
        area.set(box);
        area.union(signR);
        String sub = Palette.ui(model);
        c.drawText(Art.fit(modelP, sub, bw - u * 6f), box.centerX(), box.top + u * 7.6f, modelP);

        listTop = box.top + headH;
        float left = box.left + u * 3f, right = box.right - u * 3f;
        for (int i = first; i < first + shown; i++) {
            Item it = items.get(i);
            float top = listTop + (i - first) * rowH, base = Art.mid(itemP, top + rowH / 2f);
            boolean on = i == sel;
            if (on) {
                hi.setColor(p.accent);
                r.set(left - u * 1.2f, top + u * 0.3f, right + u * 1.2f, top + rowH - u * 0.3f);
                c.drawRoundRect(r, p.radius * u, p.radius * u, hi);
            }
            String val = it.value == null ? "" : Palette.ui(it.value);
            if (on && it.value != null) val = "\u25c0 " + val + " \u25b6";
            itemP.setColor(on ? p.accentInk : p.soft);
            float vw = itemP.measureText(val);
            c.drawText(val, right - vw, base, itemP);
            itemP.setColor(on ? p.accentInk : p.text);
            c.drawText(Art.fit(itemP, Palette.ui(it.label), right - left - vw - u * 2f), left, base, itemP);
        }

        float bottom = box.bottom;
        if (line != null && SystemClock.uptimeMillis() < lineUntil) {
            c.drawText(Art.fit(lineP, Palette.ui(line), bw - u * 6f), box.centerX(), bottom - u * 6f, lineP);
        }
        String keys = isInTouchMode() ? "TAP A ROW   \u00b7   TAP OUTSIDE TO CLOSE"
                : "\u25b2\u25bc MOVE   \u00b7   \u25c0\u25b6 CHANGE   \u00b7   OK SELECT   \u00b7   BACK CLOSE";
        c.drawText(Art.fit(keysP, Palette.ui(keys), bw - u * 6f), box.centerX(), bottom - u * 2f, keysP);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (!open) return false;
        if (e.getActionMasked() != MotionEvent.ACTION_UP) return true;
        float x = e.getX(), y = e.getY();
        if (!area.contains(x, y)) {
            host.close();
        } else if (rowH > 0 && y >= listTop && y < listTop + shown * rowH) {
            int i = first + (int) ((y - listTop) / rowH);
            if (i < items.size()) {
                sel = i;
                host.choose(items.get(i).id, +1);
            }
        }
        return true;
    }
}
