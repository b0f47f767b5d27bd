package com.tornelin.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

/**
 * The start-up ident: the look's intro sound under a short animation of the name. A band sweeps
 * across, the letters drop in one by one, the service line follows, then the screen fades out.
 */
final class TvIntro extends View {

    private static final long LENGTH_MS = 3000;

    private final Paint band = TvLook.fill(0);
    private final Paint shade = TvLook.fill(0);
    private Paint name, line;
    private boolean playing;
    private long start;
    private int stream;
    private Runnable done;
    private final Runnable end = this::finish;

    TvIntro(Context c) {
        super(c);
    }

    /** Plays the ident for {@code look}, then runs {@code then}. */
    void play(String look, Runnable then) {
        done = then;
        playing = true;
        TvLook.Look L = TvLook.L;
        name = TvLook.text(L.title, L.text, 10);
        line = TvLook.text(L.title, L.numDigits, 10);
        line.setLetterSpacing(0.3f);
        // The neon look is the 80s one; modern and kids are both present-day looks.
        stream = Sounds.get(getContext()).playTv("neon".equals(look) ? "intro_80s" : "intro_modern");
        start = SystemClock.uptimeMillis();
        setVisibility(VISIBLE);
        postDelayed(end, LENGTH_MS);
        invalidate();
    }

    boolean playing() {
        return playing;
    }

    /** Cuts the ident short: the sound stops and {@code done} runs as at the end. */
    void skip() {
        if (!playing) {
            return;
        }
        removeCallbacks(end);
        Sounds.get(getContext()).stopStream(stream, 200);
        finish();
    }

    /** playing is cleared and the view hidden before done runs, since done applies the lineup. */
    private void finish() {
        if (!playing) {
            return;
        }
        playing = false;
        setVisibility(GONE);
        Runnable d = done;
        done = null;
        d.run();
    }

    @Override
    protected void onDraw(Canvas c) {
        if (!playing) {
            return;
        }
        TvLook.Look L = TvLook.L;
        float w = getWidth(), u = getHeight() / 100f;
        // t runs from 0 to 1 over the ident.
        float t = Math.min(1f, (SystemClock.uptimeMillis() - start) / (float) LENGTH_MS);
        c.drawColor(L.oneBg);

        // The band grows out from the middle over the first quarter.
        float grow = Math.min(1f, t / 0.25f);
        band.setColor(L.oneHead);
        c.drawRect(w / 2 * (1 - grow), 38 * u, w / 2 * (1 + grow), 60 * u, band);

        // Each letter drops from above and lands between 15% and 55% of the way through.
        String s = TvLook.ui("TORNELIN");
        name.setTextSize(15 * u);
        float x = (w - name.measureText(s)) / 2;
        for (int i = 0; i < s.length(); i++) {
            String ch = s.substring(i, i + 1);
            float at = 0.15f + 0.3f * i / s.length();
            float p = Math.max(0f, Math.min(1f, (t - at) / 0.1f));
            if (p > 0) {
                name.setAlpha((int) (255 * p));
                c.drawText(ch, x, 55 * u - (1 - p) * 12 * u, name);
            }
            x += name.measureText(ch);
        }

        // The service line fades in after the name.
        float q = Math.max(0f, Math.min(1f, (t - 0.55f) / 0.15f));
        if (q > 0) {
            line.setTextSize(4.4f * u);
            line.setAlpha((int) (255 * q));
            String sub = TvLook.ui("CABLE TV SERVICE");
            c.drawText(sub, (w - line.measureText(sub)) / 2, 70 * u, line);
        }

        // The last 15% fades to black, so the first channel comes up from a dark screen.
        float f = Math.max(0f, (t - 0.85f) / 0.15f);
        shade.setColor(0xFF000000);
        shade.setAlpha((int) (255 * f));
        c.drawRect(0, 0, w, getHeight(), shade);
        postInvalidateOnAnimation();
    }
}
