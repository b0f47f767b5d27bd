package com.tornelin.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

// The grown-up PIN pad: four numbers chosen on first run and asked before the settings or
// leaving. A 3x4 grid of tiles (1-9, backspace, 0, close). Keys and taps are handed in by the
// parent view, so it works with a remote, a keyboard or the touchscreen.
final class TvPin extends View {
    interface Host {
        String pin();               // the current PIN
        void setPin(String p);      // save the new PIN
        void done(String purpose);  // entered / set correctly - whatever was asked
        void cancel();              // backed out of a cancellable ask
        void error();               // wrong PIN, mismatch or still waiting
        void click();               // a key was pressed
    }

    private final Host host;
    private String purpose = "menu";   // menu / exit / change / setup
    private String step = "enter";     // enter / new / again
    private String typed = "";
    private String first = "";
    private String message = "";
    private boolean bad = false;
    private int wrong = 0;
    /**
     * wrong and waitUntil are not reset by open(), so a running count of failed tries and any
     * pause carry over when the pad is closed and opened again. uptimeMillis does not advance
     * during deep sleep.
     */
    private long waitUntil = 0;
    private static final int TRIES_BEFORE_WAIT = 5;
    private static final long WAIT_MS = 30000;
    private int sel = 4; // start on 5 - the centre

    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "del", "0", "close"};

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    TvPin(Context ctx, Host host) {
        super(ctx);
        this.host = host;
        ring.setStyle(Paint.Style.STROKE);
        setVisibility(GONE);
    }

    boolean isOpen() { return getVisibility() == VISIBLE; }
    boolean mandatory() { return "setup".equals(purpose); } // the required first-run flow can't be cancelled

    void open(String forWhat) {
        purpose = forWhat;
        step = "setup".equals(forWhat) ? "new" : "enter"; // first run goes straight to CHOOSE
        typed = "";
        first = "";
        sel = 4;
        say("", false);
        setVisibility(VISIBLE);
    }
    void close() { setVisibility(GONE); }

    // d<KEY> = a digit typed directly -> jump the cursor there and press it.
    boolean key(String k) {
        if (k.length() == 2 && k.charAt(0) == 'd') { // a digit: press its tile, and keep the cursor there
            // A key that is not in KEYS puts the cursor on 5, index 4, which is indexOf's
            // fallback.
            sel = indexOf(k.substring(1));
            press(k.substring(1));
            return true;
        }
        // Tiles are numbered row by row, three to a row, 0-11. A move past an edge leaves the
        // cursor where it is.
        int col = sel % 3;
        switch (k) {
            case "left":  if (col > 0) sel--; break;
            case "right": if (col < 2) sel++; break;
            case "up":    if (sel >= 3) sel -= 3; break;
            case "down":  if (sel < 9) sel += 3; break;
            case "ok":    press(KEYS[sel]); return true;
            case "last":  press("del"); return true; // acts as backspace
            default:      return false;
        }
        invalidate();
        return true;
    }

    private static int indexOf(String key) {
        for (int i = 0; i < KEYS.length; i++) if (KEYS[i].equals(key)) return i;
        return 4;
    }

    private void press(String key) {
        if (key.equals("close")) {
            if (!mandatory()) host.cancel(); // the required first-time flow has no x
        } else if (key.equals("del")) {
            if (!typed.isEmpty()) typed = typed.substring(0, typed.length() - 1);
            host.click();
            invalidate();
        } else if (SystemClock.uptimeMillis() < waitUntil) { // still in the pause after too many tries
            // Remaining seconds round up, so 29500 ms left shows 30 and 1 ms left shows 1. The
            // count never reads 0 while digits are still refused.
            say("TOO MANY TRIES \u00b7 WAIT " + ((waitUntil - SystemClock.uptimeMillis()) / 1000 + 1) + " SECONDS", true);
            host.error();
        } else if (typed.length() < 4) {
            typed += key;
            host.click();
            invalidate();
            // Once four digits are in, further digits are ignored until submit() clears typed.
            if (typed.length() == 4) postDelayed(this::submit, 180); // let the fourth dot show first
        }
    }

    private void submit() {
        // typed is cleared before the check, so the dots empty whatever the outcome.
        String got = typed;
        typed = "";
        if (step.equals("enter")) {
            if (got.equals(host.pin())) { // right: the counter is "wrong tries in a row"
                wrong = 0;
                // For a change, the old PIN only opens the new/again steps. done() comes later,
                // once the new PIN is confirmed.
                if (purpose.equals("change")) { step = "new"; say("", false); }
                else host.done(purpose);
            } else {
                wrong++;
                host.error();
                if (wrong >= TRIES_BEFORE_WAIT) { // too many - hold everything on the pad until the wait is up
                    // The counter restarts at zero, so after the pause another five wrong tries
                    // are allowed before the next one.
                    wrong = 0;
                    waitUntil = SystemClock.uptimeMillis() + WAIT_MS;
                    say("TOO MANY TRIES \u00b7 WAIT 30 SECONDS", true);
                } else say("THAT'S NOT IT \u00b7 TRY AGAIN", true);
            }
        } else if (step.equals("new")) {
            first = got;
            step = "again";
            say("", false);
        } else {
            if (got.equals(first)) {
                host.setPin(got);
                say("", false);
                host.done(purpose);
            } else {
                // A mismatch goes back to choosing. first is overwritten by the next four digits
                // typed.
                step = "new";
                host.error();
                say("THOSE DIDN'T MATCH \u00b7 START OVER", true);
            }
        }
    }

    private void say(String msg, boolean bad) {
        this.message = msg;
        this.bad = bad;
        invalidate();
    }

    @Override protected void onDraw(Canvas c) {
        // Every size is a fraction of the view height (u is 1% of it), so the pad scales with the
        // screen. The width only centres it.
        float w = getWidth(), u = getHeight() / 100f;
        TvLook.Look L = TvLook.L;
        c.drawColor(0x99100830);
        float cardW = 36 * u;
        rect.set((w - cardW) / 2, 9 * u, (w + cardW) / 2, 91 * u);
        fill.setColor(L.menuBody);
        c.drawRoundRect(rect, 3 * u, 3 * u, fill);
        // The outline turns red while an error message is shown.
        ring.setColor(bad ? 0xFFFF4F6A : L.menuEdge);
        ring.setStrokeWidth(0.6f * u);
        c.drawRoundRect(rect, 3 * u, 3 * u, ring);

        // The wording depends on the step and on what the PIN is asked for.
        String title, sub;
        if (step.equals("new")) {
            title = "CHOOSE A GROWN-UP PIN";
            sub = purpose.equals("setup") ? "FOUR NUMBERS \u00b7 GROWN-UPS USE IT FOR THE SETTINGS AND TO LEAVE"
                    : "FOUR NUMBERS FOR THE NEW PIN";
        } else if (step.equals("again")) {
            title = "ONE MORE TIME";
            sub = "TYPE THE SAME FOUR NUMBERS AGAIN";
        } else {
            title = "GROWN-UPS ONLY";
            sub = purpose.equals("exit") ? "ENTER THE PIN TO LEAVE TORNELIN KIDS"
                    : purpose.equals("change") ? "ENTER THE OLD PIN FIRST" : "ENTER THE PIN FOR THE SETTINGS";
        }
        text.setTextSize(5 * u);
        c.drawText("\uD83D\uDD12", w / 2 - text.measureText("\uD83D\uDD12") / 2, 17 * u, text);
        text.setTypeface(L.title);
        text.setColor(L.text);
        text.setTextSize(4.4f * u);
        String t = TvLook.ui(title);
        c.drawText(t, w / 2 - text.measureText(t) / 2, 24.5f * u, text);
        text.setTypeface(L.body);
        text.setColor(L.textSoft);
        text.setTextSize(2.2f * u);
        String s = TvLook.fit(text, TvLook.ui(sub), cardW - 4 * u);
        c.drawText(s, w / 2 - text.measureText(s) / 2, 28.6f * u, text);

        for (int i = 0; i < 4; i++) { // the four dots
            // Dots are 5.4u apart and centred, at offsets -8.1u, -2.7u, 2.7u and 8.1u from the
            // middle.
            float cx = w / 2 + (i - 1.5f) * 5.4f * u;
            ring.setColor(L.menuSel);
            ring.setStrokeWidth(0.45f * u);
            c.drawCircle(cx, 34.5f * u, 1.6f * u, ring);
            if (i < typed.length()) {
                fill.setColor(L.menuSel);
                c.drawCircle(cx, 34.5f * u, 1.6f * u, fill);
            }
        }
        if (!message.isEmpty()) {
            text.setColor(bad ? 0xFFFFB0BC : L.textSoft);
            text.setTextSize(2.3f * u);
            String msg = TvLook.fit(text, TvLook.ui(message), cardW - 4 * u);
            c.drawText(msg, w / 2 - text.measureText(msg) / 2, 40 * u, text);
        }

        // The numbers + controls: a 3x4 pad of tiles.
        float kw = 9 * u, gap = 1.6f * u, x = w / 2 - (3 * kw + 2 * gap) / 2, y = 43 * u;
        // The pad is 3*9u + 2*1.6u = 30.2u wide, inside the 36u card. The last row ends at 43u +
        // 3*10.6u + 9u = 83.8u, above the card's 91u bottom.
        for (int i = 0; i < KEYS.length; i++) {
            float kx = x + (i % 3) * (kw + gap), ky = y + (i / 3) * (kw + gap);
            boolean hot = i == sel;
            // During setup the close tile is dimmed, since pressing it does nothing.
            boolean quiet = KEYS[i].equals("close") && mandatory();
            rect.set(kx, ky, kx + kw, ky + kw);
            fill.setColor(hot ? L.menuSel : quiet ? 0x33FFFFFF : 0xFF5B3FD6);
            c.drawRoundRect(rect, 1.4f * u, 1.4f * u, fill);
            String label = KEYS[i].equals("del") ? "\u232B" : KEYS[i].equals("close") ? "\u2715" : KEYS[i];
            text.setTypeface(L.title);
            text.setTextSize(4.6f * u);
            text.setColor(hot ? L.menuSelText : quiet ? 0x66FFFFFF : 0xFFFFFFFF);
            c.drawText(label, rect.centerX() - text.measureText(label) / 2, rect.centerY() + 1.6f * u, text);
        }
    }

    // A touch handed in by the parent view: a release on a tile (or half a gap around it) presses it.
    void touch(MotionEvent e) {
        // Only the release presses, so a touch-down or a drag alone does nothing.
        if (e.getActionMasked() != MotionEvent.ACTION_UP) return;
        // These sizes must match the layout in onDraw, or taps land on the wrong tile.
        float u = getHeight() / 100f, kw = 9 * u, gap = 1.6f * u, x = getWidth() / 2f - (3 * kw + 2 * gap) / 2, y = 43 * u;
        for (int i = 0; i < KEYS.length; i++) {
            float kx = x + (i % 3) * (kw + gap), ky = y + (i / 3) * (kw + gap);
            // Each hit area reaches half a gap past its tile, so neighbouring areas meet with no
            // dead strip. On a shared edge the lower index wins.
            if (e.getX() >= kx - gap / 2 && e.getX() <= kx + kw + gap / 2
                    && e.getY() >= ky - gap / 2 && e.getY() <= ky + kw + gap / 2) {
                // The cursor follows the tap, so remote or keyboard moves continue from the tapped
                // tile.
                sel = i;
                press(KEYS[i]);
                invalidate();
                return;
            }
        }
    }
}
