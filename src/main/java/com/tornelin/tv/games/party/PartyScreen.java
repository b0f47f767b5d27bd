/*
 * Hosts a party game on screen: fixed chrome (background, header, footer, lobby, banner, stage
 * card, confetti, menu) around a game-painted table and game-owned layers. The constructor adds
 * children in drawing order. onMeasure recomputes the shared regions through geometry once per
 * size and sizes every child exactly to its frame, and onLayout places it there. render and tick
 * switch between lobby and table by the game's phase and ask each layer to check itself.
 * Background and table images are cached bitmaps rebuilt when TvLook.version() changes or the size
 * changes, and every size is a multiple of u.
 */
package com.tornelin.tv.games.party;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;

import com.tornelin.tv.TvLook;
import com.tornelin.tv.games.Art;
import com.tornelin.tv.games.Confetti;
import com.tornelin.tv.games.GameMenu;
import com.tornelin.tv.games.Kit;
import com.tornelin.tv.games.Lobby;
import com.tornelin.tv.games.Palette;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shared chrome for party games: lobby, header, footer, banner and stage.
 * Games paint their own table and layers; everything else is here.
 */
public final class PartyScreen extends ViewGroup {
    /**
     * The game drives everything shown here: phase, texts, table painting, stage content and tap
     * handling.
     */
    final Party g;
    public final GameMenu menu;

    /**
     * Screen regions in pixels, set by geometry and read directly by the inner views and by game
     * layers.
     */
    public final RectF head = new RectF();
    public final RectF sign = new RectF();
    public final RectF main = new RectF();
    public final RectF footR = new RectF();
    public final RectF xR = new RectF();
    public final RectF tableR = new RectF();
    /**
     * Last measured size. geometry compares against it to skip work, and several onDraw methods
     * treat W == 0 as not yet measured.
     */
    public int W, H;
    /**
     * One percent of the height. At 1000 px tall u is 10 px, so the 9u header is 90 px.
     */
    public float u;

    private final Confetti confettiView;
    private final BgView bg;
    private final TableBg table;
    private final BannerView banner;
    private final StageView stage;
    private final StagePanel panel;
    private final XButton xButton;
    private final LobbyLayer lobby;
    private final HeaderLayer header;
    private final FootLayer foot;
    /**
     * Only layers registered through addLayer; they are hidden in the lobby and stopped by
     * stopAnimations.
     */
    private final List<Layer> layers = new ArrayList<>();
    /**
     * Frames for children without their own rect: full covers the whole screen, bannerR the banner
     * strip.
     */
    private final RectF full = new RectF();
    private final RectF bannerR = new RectF();

    /**
     * URL the current qr bitmap was made from, so an unchanged URL does not regenerate the code.
     */
    private String qrFor;
    Bitmap qr;

    PartyScreen(Context c, Party g) {
        super(c);
        this.g = g;
        // The group paints nothing itself; all drawing comes from its children.
        setWillNotDraw(true);
        // Children are added in drawing order, each later one on top: background, table, game
        // layers, lobby, header, footer, banner, stage scrim, stage card, confetti, menu and
        // finally the menu button.
        bg = add(new BgView(c));
        table = add(new TableBg(c));
        // Anything the game adds through addLayer during this call lands between the table and the
        // lobby.
        g.buildLayers(this);
        lobby = add(new LobbyLayer(this));
        header = add(new HeaderLayer(this));
        foot = add(new FootLayer(this));
        banner = add(new BannerView(c));
        stage = add(new StageView(c));
        panel = add(new StagePanel(c));
        confettiView = add(new Confetti(c));
        menu = add(new GameMenu(c, g));
        xButton = add(new XButton(c));
        // These three appear only through banner(), StageView.check and StagePanel.show.
        banner.setVisibility(GONE);
        stage.setVisibility(GONE);
        panel.setVisibility(GONE);
        // only touch hosts get the on-screen menu button
        xButton.setVisibility(g.host().touch() ? VISIBLE : GONE);
    }

    private <T extends View> T add(T v) { addView(v); return v; }

    /** Adds a game-owned layer above the table. */
    public <T extends Layer> T addLayer(T l) {
        layers.add(l);
        addView(l);
        return l;
    }

    public Party game() { return g; }

    public Palette pal() { return Palette.get(); }

    /** Applies letter spacing unless the palette uses sentence case. */
    public Paint sign(Paint p, float spacing) {
        p.setLetterSpacing(pal().sentence ? 0f : spacing);
        return p;
    }

    /** On touch hosts, swaps "OK ..." prompts for tap prompts. */
    public String keys(String text) {
        // "OK TO " must be replaced first, or "OK TO START" would become "TAP: TO START" instead
        // of "TAP HERE TO START". "OK NEXT" becomes "TAP: NEXT".
        if (!g.host().touch() || text == null) return text;
        return text.replace("OK TO ", "TAP HERE TO ").replace("OK ", "TAP: ");
    }

    @Override protected void onMeasure(int w, int h) {
        // The spec sizes are taken as they are whatever the mode, because the screen always fills
        // what it is given.
        int sw = MeasureSpec.getSize(w), sh = MeasureSpec.getSize(h);
        setMeasuredDimension(sw, sh);
        // Geometry must come before the child measures because every frame depends on it.
        geometry(sw, sh);
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            RectF r = frameOf(v);
            // Each child is measured exactly to its frame, rounded, with negative sizes clamped to
            // zero. An empty tableR gives the table a 0x0 size.
            v.measure(MeasureSpec.makeMeasureSpec(
                            Math.max(0, Math.round(r.width())), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(
                            Math.max(0, Math.round(r.height())), MeasureSpec.EXACTLY));
        }
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            RectF f = frameOf(v);
            // Right and bottom come from the measured size, so the view keeps the width chosen in
            // onMeasure rather than a separately rounded frame edge.
            v.layout(Math.round(f.left), Math.round(f.top),
                    Math.round(f.left) + v.getMeasuredWidth(),
                    Math.round(f.top) + v.getMeasuredHeight());
        }
    }

    /**
     * Layers carry their own frame. Table, banner and menu button have fixed rects, and every
     * other child (background, stage, panel, confetti, menu) spans the full screen.
     */
    private RectF frameOf(View v) {
        if (v instanceof Layer) return ((Layer) v).frame;
        if (v == table) return tableR;
        if (v == banner) return bannerR;
        if (v == xButton) return xR;
        return full;
    }

    private void geometry(int w, int h) {
        // Same size means caches and frames stay valid, so repeated measure passes cost nothing.
        if (w == W && h == H) return;
        W = w; H = h;
        // With h = 1000: header 0 to 90, main 90 to 954, footer 954 to 1000, banner strip 130 to
        // 350, menu pill 130 px wide from w - 130.
        u = h / 100f;
        full.set(0, 0, w, h);

        head.set(0, 0, w, u * 9f);

        // the sign is sized from the measured title text
        Paint mp = Art.text(pal().title, 0, u * 5.6f, false);
        mp.setLetterSpacing(pal().sentence ? 0.02f : 0.12f);
        // The sign box matches the title as the background will render it, with the same letter
        // spacing choice as the palette.
        float logoW = mp.measureText(Palette.title(g.title()));
        // The sign starts 3u from the left and is the text width plus 6u of padding, between 1.3u
        // and 7.7u vertically.
        sign.set(u * 3f, u * 1.3f, u * 3f + logoW + u * 6f, u * 7.7f);

        main.set(0, u * 9f, w, u * 95.4f);
        footR.set(0, u * 95.4f, w, h);
        // menu pill, top right
        xR.set(w - u * 13f, u * 1.4f, w - u * 2f, u * 7.6f);
        bannerR.set(0, u * 13f, w, u * 35f);

        lobby.frame.set(main);
        header.frame.set(head);
        foot.frame.set(footR);
        // Cleared before the game's layout so a game that sets no table gets an empty rect, and
        // the table then draws nothing.
        tableR.setEmpty();
        // The game lays out its table and layers after the chrome rects are final, so it can read
        // main, head and footR.
        g.layout(this);

        // Every cached image and layer is reset so nothing drawn for the old size survives.
        bg.bmp = null;
        table.bmp = null;
        lobby.deco = null;
        for (Layer l : layers) l.reset();
        lobby.reset();
        header.reset();
        foot.reset();
    }

    void setUrl(String url) {
        // A null URL keeps the previous code bitmap; a new URL replaces it.
        if (url != null && !url.equals(qrFor)) {
            qr = Art.qr(url);
            qrFor = url;
        }
        render();
    }

    /** Updates visibility for the current phase and checks every layer. */
    void render() {
        // The phase string "lobby" picks the lobby; any other phase shows the table and the game
        // layers that report wanted().
        boolean lobby = "lobby".equals(g.phase());
        show(this.lobby, lobby);
        show(table, !lobby);
        for (Layer l : layers) show(l, !lobby && l.wanted());
        // Checks run after visibility has been settled for this pass.
        this.lobby.check();
        header.check();
        foot.check();
        for (Layer l : layers) l.check();
        stage.check();
        // The menu is refreshed only while open, so a closed menu costs nothing here.
        if (menu.isOpen()) menu.refresh();
    }

    /**
     * Acts only on a real change, so a layer already visible is not reset every tick.
     */
    private void show(View v, boolean vis) {
        int o = vis ? VISIBLE : GONE;
        if (v.getVisibility() != o) {
            v.setVisibility(o);
            // A layer that comes back into view is reset before its next check.
            if (vis && v instanceof Layer) ((Layer) v).reset();
        }
    }

    /** Periodic refresh; while the menu is open only the layers are checked. */
    void tick() {
        // With the menu closed this is a full render. With it open, visibility and menu refresh
        // are skipped and only the checks run.
        if (!menu.isOpen()) { render(); return; }
        lobby.check();
        header.check();
        foot.check();
        for (Layer l : layers) l.check();
        stage.check();
    }

    /** Re-checks only the footer. */
    void renderFoot() { foot.check(); }

    void banner(String text, String color) {
        banner.show(text, color);
    }

    /** Drops the cached table image so it is rebuilt on the next draw. */
    public void repaintTable() {
        table.bmp = null;
        table.invalidate();
    }

    void confetti() {
        confettiView.burst();
    }

    /** Builds the table bitmap ahead of its first draw. */
    void prebuild() {
        // Requires a measured screen, no cached bitmap yet and a table region from the game.
        if (W > 0 && table.bmp == null && !tableR.isEmpty()) table.build();
    }

    void stopAnimations() {
        banner.stop();
        confettiView.stop();
        panel.hide();
        stage.setVisibility(GONE);
        // Clearing the stage signature makes the next StageView.check treat the stage as new, so
        // an open stage reappears with a fresh pop.
        stage.mode = null;
        for (Layer l : layers) l.stopAnimating();
    }

    /** Word-wrapping against an actual paint. */
    public static List<String> wrap(Paint p, String text, float max) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // Splitting on single spaces means double spaces yield empty words. Empty text gives an
        // empty list, because the only word is empty and never added.
        for (String w : text.split(" ")) {
            String t = line.length() == 0 ? w : line + " " + w;
            // The non-empty check lets the first word of a line overflow instead of emitting an
            // empty line. If "AB CD" fits but "AB CD EF" does not, the result is "AB CD", then
            // "EF".
            if (p.measureText(t) > max && line.length() > 0) {
                lines.add(line.toString());
                line.setLength(0);
                line.append(w);
            } else {
                line.setLength(0);
                line.append(t);
            }
        }
        if (line.length() > 0) lines.add(line.toString());
        return lines;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // consume every touch so nothing falls through the screen
        return true;
    }

    /** Rounded dark pill in the top-right corner that opens the menu. */
    private final class XButton extends View {
        Paint label;
        final Paint bgP = new Paint(Paint.ANTI_ALIAS_FLAG);
        XButton(Context c) {
            super(c);
            // Taps on the pill go to the game's touch menu handler.
            setOnClickListener(v -> g.touchMenu());
        }
        @Override protected void onDraw(Canvas c) {
            // Created on the first draw, when u is already known from measurement.
            if (label == null) label = sign(Art.text(pal().title, 0xffffffff, u * 3f, true), 0.1f);
            bgP.setColor(0x99000000);
            float h = getHeight();
            float w = getWidth();
            // A corner radius of half the height gives fully round ends.
            c.drawRoundRect(0, 0, w, h, h / 2f, h / 2f, bgP);
            c.drawText(Palette.ui("\u2715 MENU"), getWidth() / 2f, Art.mid(label, h / 2f), label);
        }
    }

    /** Cached bitmap of the game's table, rebuilt when the look changes. */
    private final class TableBg extends View {
        /**
         * built is the TvLook version the bitmap was made for; -1 forces a build on first draw.
         */
        Bitmap bmp; int built = -1;

        TableBg(Context c) {
            super(c);
            // Taps on the table area go to the game.
            setOnClickListener(v -> g.tapTable());
        }
        void build() {
            this.built = TvLook.version();
            // At least 1x1, since Bitmap.createBitmap rejects zero sizes.
            int w = Math.max(1, Math.round(tableR.width()));
            int h = Math.max(1, Math.round(tableR.height()));
            // The bitmap is reused when the size is unchanged, otherwise replaced.
            if (bmp == null || bmp.getWidth() != w || bmp.getHeight() != h)
                bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // Cleared to transparent so a rebuild does not paint over the previous table.
            bmp.eraseColor(0);
            Canvas c = new Canvas(bmp);
            // Shifting by the table origin lets the game paint in screen coordinates. With tableR
            // at (40, 120), a shape the game draws at (40, 120) lands at the bitmap's (0, 0).
            c.translate(-Math.round(tableR.left), -Math.round(tableR.top));
            g.paintTable(c, PartyScreen.this);
        }
        @Override protected void onDraw(Canvas c) {
            // Nothing is drawn before measurement or when the game has no table region.
            if (W == 0 || tableR.isEmpty()) return;
            if (bmp == null || built != TvLook.version()) build();
            c.drawBitmap(bmp, 0, 0, null);
        }
    }

    /** Cached background: hall, header, title sign and footer. */
    private final class BgView extends View {
        Bitmap bmp;
        int built = -1;

        BgView(Context c) { super(c); }

        @Override protected void onDraw(Canvas c) {
            if (W == 0) return;
            // Built on the first draw and again whenever the look version changes.
            if (bmp == null || built != TvLook.version()) build();
            c.drawBitmap(bmp, 0, 0, null);
        }

        private void build() {
            built = TvLook.version();
            Palette p = pal();
            if (bmp == null || bmp.getWidth() != W || bmp.getHeight() != H)
                bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            // Drawn back to front: hall, then header band, title sign and footer on top.
            Art.hall(c, W, H, p);
            Art.header(c, W, head.bottom, p, u);
            Art.sign(c, sign, g.title(), p, u, u * 5.6f);
            Art.footer(c, W, H, u * 5.6f, p);
        }
    }

    /** Centered banner sign that pops in, holds, then fades out. One at a time. */
    private final class BannerView extends View {
        /**
         * label is the text paint, restyled when the look version changes. wildShader is the
         * rainbow gradient, cached by the box's left edge.
         */
        final Paint box = new Paint(Paint.ANTI_ALIAS_FLAG), edge = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint label;
        final RectF r = new RectF();
        String text = "";
        int tone;
        boolean wild;
        ValueAnimator anim;
        int styled = -1;
        LinearGradient wildShader;
        float wildFor = Float.NaN;

        BannerView(Context c) {
            super(c);
            edge.setStyle(Paint.Style.STROKE);
        }

        void show(String t, String color) {
            text = Palette.ui(t);
            tone = toneOf(color);
            wild = "wild".equals(color);
            // Cancels any running banner first, so a new banner replaces the old one at once.
            stop();
            setVisibility(VISIBLE);
            // The hardware layer lets the per-frame scale, alpha and lift changes reuse one
            // rendering. It is dropped again when the banner hides.
            setLayerType(LAYER_TYPE_HARDWARE, null);
            invalidate();
            // The pivot is the strip's center, so the pop grows from the middle of the banner.
            setPivotX(W / 2f);
            setPivotY(bannerR.height() / 2f);
            // Over 1800 ms: growing from 0.5x to 1.1x while fading in (first 14%, 252 ms),
            // settling to 1.0x (to 24%), holding (to 80%), then fading out while rising 4u (last
            // 360 ms). At f = 0.07 the ease gives 0.75, so scale is 0.95 and alpha 0.75.
            anim = ValueAnimator.ofFloat(0f, 1f);
            anim.setDuration(1800);
            anim.setInterpolator(null); // we shape the curve ourselves
            anim.addUpdateListener(a -> {
                float f = (float) a.getAnimatedValue();
                float scale, alpha, lift;
                if (f < 0.14f) {
                    // grow in and fade up, overshooting the final size
                    float phase = f / 0.14f;
                    scale = 0.5f + 0.6f * ease(phase);
                    alpha = ease(phase);
                    lift = 0f;
                } else if (f < 0.24f) {
                    float phase = (f - 0.14f) / 0.1f;
                    scale = 1.1f - 0.1f * ease(phase);
                    alpha = 1f;
                    lift = 0f;
                } else if (f < 0.8f) {
                    scale = 1f;
                    alpha = 1f;
                    lift = 0f;
                } else {
                    float phase = ease((f - 0.8f) / 0.2f);
                    scale = 1f;
                    alpha = 1f - phase;
                    lift = -u * 4f * phase;
                }
                setScaleX(scale);
                setScaleY(scale);
                setAlpha(alpha);
                setTranslationY(lift);
            });
            // cancel() also delivers onAnimationEnd. The flag makes a cancelled run skip the hide
            // and leave it to stop().
            anim.addListener(new AnimatorListenerAdapter() {
                boolean off;
                @Override public void onAnimationCancel(Animator a) { off = true; }
                @Override public void onAnimationEnd(Animator a) {
                    if (off) return;
                    setVisibility(GONE);
                    setLayerType(LAYER_TYPE_NONE, null);
                }
            });
            anim.start();
        }

        void stop() {
            // Works with no animation running; the view still ends hidden with no hardware layer.
            if (anim != null) anim.cancel();
            anim = null;
            setVisibility(GONE);
            setLayerType(LAYER_TYPE_NONE, null);
        }

        /** Maps a tone name to a banner color; null or unknown names fall back to gold. */
        private int toneOf(String color) {
            final Palette p = pal();
            // Null is turned into "gold" first, because switching on a null String throws. "wild"
            // also falls to the default tone, which the gradient then covers.
            switch (color == null ? "gold" : color) {
                case "red": return p.flat ? 0xffE5262E : 0xffD0122F;
                case "green": return 0xff12916A;
                case "blue": return p.id.equals("neon") ? 0xff6A1BB5 : 0xff2F6FE4;
                case "purple": return 0xff8A2FC4;
                case "gold":
                default: return p.id.equals("neon") ? 0xff1A9FC8
                        : p.id.equals("kids") ? 0xffE0A800
                        : p.flat ? 0xff2A2E36 : 0xffC08A00;
            }
        }

        @Override protected void onDraw(Canvas c) {
            // Empty text, the state before any show, draws nothing.
            if (text.isEmpty()) return;
            Palette p = pal();
            if (label == null || styled != TvLook.version()) {
                styled = TvLook.version();
                label = sign(Art.text(p.title, 0xffffffff, u * 8f, true), 0.06f);
            }
            // Text width capped at W - 16u, plus 6u padding. With W = 1920 and u = 10, a 500 px
            // text gives a 560 px box and a 2000 px text is capped to 1820.
            float w = Math.min(label.measureText(text), W - u * 16f) + u * 6f;
            float h = u * 9.4f;
            float cx = W / 2f, cy = getHeight() / 2f;
            r.set(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f);
            // The radius depends on the palette's flat style.
            float rad = (p.flat ? 1.6f : 1.4f) * u;
            if (!p.flat) {
                box.setColor(0x66000000); // drop shadow
                // The shadow extends 1.1u below the top and 1.4u below the bottom, so it shows
                // mostly under the box.
                c.drawRoundRect(r.left, r.top + u * 1.1f, r.right, r.bottom + u * 1.4f, rad, rad, box);
            }
            box.setColor(tone);
            if (wild) {
                // rebuilt only when the banner's left edge moves
                if (wildFor != r.left) {
                    // The box is centered, so r.left moves whenever the text or screen width
                    // changes, and the gradient is rebuilt to span the new box.
                    wildShader = new LinearGradient(r.left, 0, r.right, 0,
                            new int[]{0xffE5314B, 0xffD99A00, 0xff12916A, 0xff2F6FE4},
                            null, Shader.TileMode.CLAMP);
                    wildFor = r.left;
                }
                // Opaque so the gradient draws at full alpha; the paint's alpha would otherwise
                // scale the shader.
                box.setColor(0xff000000);
                box.setShader(wildShader);
            }
            c.drawRoundRect(r, rad, rad, box);
            // Removed right away so the next draw's shadow uses a plain color.
            box.setShader(null);
            if (!p.flat) {
                edge.setStrokeWidth(u * 0.45f);
                edge.setColor(0xffffffff);
                c.drawRoundRect(r, rad, rad, edge);
                // On non-flat looks a translucent copy 0.4u down and right acts as the text
                // shadow.
                label.setColor(0x66000000);
                c.drawText(Art.fit(label, text, W - u * 16f), cx + u * 0.4f,
                        Art.mid(label, cy) + u * 0.4f, label);
            }
            label.setColor(0xffffffff);
            // The same fitted text is drawn in white over its shadow.
            c.drawText(Art.fit(label, text, W - u * 16f), cx, Art.mid(label, cy), label);
        }

        /**
         * Quadratic ease-out: 0 gives 0, 0.5 gives 0.75, 1 gives 1.
         */
        private float ease(float f) { return 1f - (1f - f) * (1f - f); }
    }

    /** Full-screen scrim behind the stage panel; taps go to the game. */
    private final class StageView extends View {
        final Paint scrim = new Paint();
        String mode;

        StageView(Context c) {
            super(c);
            // Taps anywhere on the scrim go to the game.
            setOnClickListener(v -> g.tap());
        }

        void check() {
            // The signature joins title, subtitle and the game's stageKey. It is null when the
            // game has no open stage.
            String[] part = g.isOpen() ? g.stage() : null;
            String sig = part == null ? null : part[0] + "|" + part[1] + "|" + g.stageKey();
            // An unchanged signature, including null to null, does nothing, so the card pops only
            // when the stage content changes.
            if (sig == null ? mode == null : sig.equals(mode)) return;
            mode = sig;
            if (sig == null) { setVisibility(GONE); panel.hide(); return; }
            setVisibility(VISIBLE);
            // Touch hosts get the fourth hint entry, others the third.
            panel.show(part[0], part[1], g.host().touch() ? part[3] : part[2]);
        }

        @Override protected void onDraw(Canvas c) {
            scrim.setColor(pal().scrim);
            c.drawRect(0, 0, getWidth(), getHeight(), scrim);
        }
    }

    /** Stage card: hopping title, subtitle, optional game-drawn extra, then the key hint. */
    private final class StagePanel extends View {
        String titleS = "", subS = "", keysS = "";
        final RectF box = new RectF(), inner = new RectF();
        final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint title, sub, keysP;
        int styled = -1;
        long startTime;
        float titleBase, subBase, keysBase;
        String[] hop = new String[0];
        float[] hopW = new float[0];
        float hopTotal;

        StagePanel(Context c) {
            super(c);
            edge.setStyle(Paint.Style.STROKE);
            setOnClickListener(v -> g.tap());
        }

        void show(String t, String s, String k) {
            // A look change restyles all three paints before any measuring.
            boolean styleChanged = styled != TvLook.version();
            if (styleChanged) style();
            titleS = Palette.ui(t);
            subS = Palette.ui(s);
            keysS = Palette.ui(k);
            // per-letter advances, so the hop can stagger characters
            hop = new String[titleS.length()];
            // Title characters are measured one by one so onDraw can move each letter separately.
            hopW = new float[titleS.length()];

            // shrink the title until it fits the screen width
            title.setTextSize(u * 10f);
            // Each try starts from 10u and shrinks by 0.25u until the letters fit W - 22u,
            // stopping at 4.5u even if still too wide.
            float pan = u * 22f;
            for (;;) {
                // Unless the palette uses sentence case, letter spacing is 6% of the current size,
                // added after each letter.
                float ls = pal().sentence ? 0f : title.getTextSize() * 0.06f;
                hopTotal = 0;
                for (int i = 0; i < hop.length; i++) {
                    hop[i] = titleS.substring(i, i + 1);
                    hopW[i] = title.measureText(hop[i]) + ls;
                    hopTotal += hopW[i];
                }
                hopTotal -= ls; // no trailing gap on the last letter
                if (hopTotal <= W - pan || title.getTextSize() <= u * 4.5f) break;
                title.setTextSize(title.getTextSize() - u * 0.25f);
            }

            final Palette p = pal();
            sub.setTextSize(u * 3.4f);
            float subPad = u * 24f;
            // The subtitle shrinks in 0.1u steps from 3.4u until it fits W - 24u, down to 2.2u.
            while (sub.measureText(subS) > W - subPad && sub.getTextSize() > u * 2.2f)
                sub.setTextSize(sub.getTextSize() - u * 0.1f);

            // Card width is the widest text plus 12u, never more than W - 10u.
            float cardW = Math.min(W - u * 10f,
                    Math.max(hopTotal, sub.measureText(subS)) + u * 12f);
            float designW = Math.min(W - u * 18f, u * 120f);
            // A positive height means the game draws something between subtitle and hint, and the
            // card widens to fit its design width plus 8u.
            float extraH = g.stageExtraHeight(u, designW);
            if (extraH > 0) {
                cardW = Math.min(W - u * 10f, Math.max(cardW, u * 8f + designW));
            }
            // Positions are measured from the card top, then shifted once the card is centered.
            // With a 10u title and no subtitle or extra: title baseline 11.6u, hint baseline
            // 16.2u, card height 19.8u.
            float padTop = u * 3f;
            titleBase = padTop + title.getTextSize() * 0.86f;
            subBase = subS.isEmpty() ? titleBase : titleBase + u * 6.4f;
            float extraTop = subBase + (subS.isEmpty() ? u * 3f : u * 2.6f);
            keysBase = (extraH > 0 ? extraTop + extraH + u * 1.2f : subBase) + u * 4.6f;
            float cardH = keysBase + u * 3.6f;
            // never taller than the screen
            float maxH = H - u * 4f;
            if (cardH > maxH) cardH = maxH;
            // center the card vertically
            float top = (H - cardH) / 2f;
            titleBase += top;
            subBase += top;
            keysBase += top;
            // The extra area is designW wide and centered. A zero height makes onDraw skip the
            // game's extra painting.
            extra.set(W / 2f - designW / 2f, extraTop + top, W / 2f + designW / 2f, extraTop + top + extraH);
            box.set((W - cardW) / 2f, top, (W + cardW) / 2f, top + cardH);
            inner.set(box.left + u * 0.5f, box.top + u * 0.5f, box.right - u * 0.5f, box.bottom - u * 0.5f);
            // gradient sized to the card
            float lit = Math.max(cardW, cardH) * 0.8f;
            fill.setShader(new RadialGradient(box.centerX(), top + cardH * 0.2f,
                    lit, p.stageA, p.stageB, Shader.TileMode.CLAMP));

            // The start time drives both the letter hop and the bulb chase in onDraw.
            startTime = SystemClock.uptimeMillis();
            setVisibility(VISIBLE);
            // scale-in pop
            setPivotX(W / 2f); setPivotY(H / 2f);
            // The card pops from 0.6x to full size with an overshoot over 450 ms.
            setScaleX(0.6f); setScaleY(0.6f);
            animate().scaleX(1f).scaleY(1f).setDuration(450)
                    .setInterpolator(new OvershootInterpolator(1.8f)).start();
            invalidate();
        }

        /**
         * Cancelling stops a pop still running before the card hides.
         */
        void hide() { animate().cancel(); setVisibility(GONE); }
        private final RectF extra = new RectF();

        /**
         * Records the look version the paints were built for, so show restyles only after a
         * change.
         */
        private void style() {
            Palette p = pal();
            styled = TvLook.version();
            title = Art.text(p.title, p.accent, u * 10f, false);
            title.setLetterSpacing(0f); // reintroduced per letter when hopping
            sub = sign(Art.text(p.bodyBold, p.text, u * 3.4f, true), 0.06f);
            keysP = sign(Art.text(p.title, p.soft, u * 2.8f, true), 0.1f);
        }

        @Override protected void onDraw(Canvas c) {
            if (titleS.isEmpty() || title == null) return;
            Palette p = pal();
            long e = SystemClock.uptimeMillis() - startTime;
            // The corner radius is never below 1.6u.
            float r = Math.max(1.6f, p.radius * 1.4f) * u;
            c.drawRoundRect(box, r, r, fill);
            edge.setStrokeWidth(u * 0.5f);
            edge.setColor(p.stageEdge);
            c.drawRoundRect(box, r, r, edge);
            // For the first 4.5 s the bulbs get a chase step that advances every 150 ms. After
            // that they get -1.
            if (!p.flat) Art.drawBulbs(c, inner, u, p, e < 4500 ? (int) (e / 150) : -1);

            // for the first 4.5 s each letter hops in turn
            float tw = hopTotal, ty = titleBase;
            // Letters are laid out from the card's center using the widths and spacing computed in
            // show.
            float x = box.centerX() - tw / 2f;
            for (int i = 0; i < hop.length; i++) {
                float dy = 0;
                if (e < 4500) {
                    // Each letter starts 90 ms after the previous one.
                    long slam = e - i * 90;
                    if (slam > 0) {
                        // Each hop rises for 270 ms, falls for 270 ms and rests for 360 ms,
                        // peaking 2.4u up. At e = 1000 the first letter is at 0.111 of its cycle,
                        // so it is 0.89u up.
                        float cyc = (slam % 900) / 900f; // 0.9 s hop cycle
                        if (cyc < 0.6f) {
                            float land = cyc < 0.3f ? (cyc / 0.3f) : (0.6f - cyc) / 0.3f;
                            dy = -u * 2.4f * land;
                        }
                    }
                }
                if (!p.flat) {
                    // drop shadow; the color is set per letter since the face color follows
                    title.setColor(p.signShadow == 0 ? 0xff7A0A26 : p.signShadow);
                    // The shadow sits 0.6u down and right of the glyph.
                    c.drawText(hop[i], x + u * 0.6f, ty + dy + u * 0.6f, title);
                }
                // and the real glyph in the house color
                title.setColor(p.accent);
                c.drawText(hop[i], x, ty + dy, title);
                x += hopW[i];
            }

            if (!subS.isEmpty())
                c.drawText(subS, box.centerX(), subBase, sub);
            // Game painting happens only when show reserved an extra area.
            if (extra.height() > 0)
                g.paintStageExtra(c, extra, u);
            // The key hint is drawn last. Redrawing continues until 4.6 s, a little past the end
            // of the hop, so a final frame shows the letters at rest and the bulbs in their idle
            // state.
            c.drawText(keysS, box.centerX(), keysBase, keysP);

            // keep animating while the hop and bulb chase run
            if (e < 4600) postInvalidateOnAnimation();
        }
    }

    /** QR on the left, roster board on the right. */
    private final class LobbyLayer extends Layer {
        /**
         * code draws the QR column, chip draws each roster row.
         */
        final Lobby code = new Lobby();
        final SeatChip chip = new SeatChip();
        final RectF panelR = new RectF();
        Paint label, count, empty;
        /**
         * deco caches the board's header, meta text, blurb and rule. decoH is where that content
         * ends, measured from the panel top.
         */
        Bitmap deco; float decoH;

        LobbyLayer(PartyScreen s) {
            super(s);
            // Taps anywhere in the lobby go to the game.
            setOnClickListener(v -> g.tap());
        }

        @Override protected void restyle() {
            Palette p = pal();
            label = sign(Art.text(p.title, p.accent, u * 3f, false), 0.16f);
            count = sign(Art.text(p.title, p.faint, u * 2.6f, false), 0.08f);
            count.setTextAlign(Paint.Align.RIGHT);
            empty = sign(Art.text(p.title, p.faint, u * 2.8f, true), 0.08f);
            // Dropping the board image makes the next paint rebuild it in the new look.
            deco = null;
        }

        @Override protected Object key() {
            // The key joins link, link error, CPU count and, per player, the first six id
            // characters plus CPU and away flags. Player ids must be at least six characters long,
            // as append with 0 to 6 requires.
            StringBuilder sb = new StringBuilder().append(g.url).append('|').append(g.linkError)
                    .append('|').append(g.cpu.count()).append('|');
            for (Party.PPlayer p : g.list()) sb.append(p.id, 0, 6).append(p.cpu ? 'c' : 'p')
                    .append(g.isAway(p) ? 'a' : '-');
            return sb.toString();
        }

        /**
         * The QR column takes 47% of the width, at most W - 92u and at least 60u. With W = 1920
         * and u = 10 that is 902.4 px.
         */
        private float split() { return Math.max(u * 60f, Math.min(W * 0.47f, W - u * 92f)); }

        @Override protected void paint(Canvas c) {
            float split = split();
            List<Party.PPlayer> list = g.list();
            int min = g.min();
            // a game-supplied note replaces the player count
            String note = g.lobbyNote();
            // The status is the note if given, else a ready message once the minimum is reached,
            // else the shortfall. With a minimum of 3 and 2 players it reads NEED 1 MORE PLAYER.
            String status = note != null ? keys(note)
                    : list.size() >= min
                    ? list.size() + " PLAYERS \u00b7 " + (g.host().touch()
                    ? "TAP HERE" : "OK") + " TO START"
                    : "NEED " + (min - list.size()) + " MORE PLAYER"
                    + (min - list.size() == 1 ? "" : "S");
            // The join line is the typed link, else the link error in upper case, else nothing.
            String join = g.url != null ? Lobby.typed(g.url)
                    : g.linkError != null ? "PHONES CAN'T CONNECT: " + g.linkError.toUpperCase(Locale.US) : null;
            float qrSize = Math.min(u * 42f, split - u * 12f);
            float qrStepsH = u * 26f;
            // The code plus 26u of steps are centered in main, at least 3u below its top.
            float qrTop = main.top + Math.max(u * 3f, (main.height() - qrSize - qrStepsH) / 2f);
            String nudge = g.hasCpu() ? "PLAYING SOLO? ADD CPU PLAYERS IN THE MENU ("
                    + (g.host().touch() ? "\u2715" : "BACK") + ")" : null;
            // The QR bitmap is passed only while a URL exists, so a lost link hides the old code.
            this.code.draw(c, u * 1.5f + split / 2f, qrTop, qrSize,
                    g.url == null ? null : qr, join, g.steps(), status, nudge, u);

            // board
            panelR.set(split + u * 3f, main.top + u * 4f, W - u * 4f, main.bottom - u * 4f);
            // The board bitmap is 3u larger on each side, so it is drawn 3u up and left of the
            // panel.
            if (deco == null) deco = makeDeco();
            c.drawBitmap(deco, panelR.left - u * 3f, panelR.top - u * 3f, null);

            float pad = u * 3f;
            float colL = panelR.left + pad;
            float colR = panelR.right - pad;
            // The roster heading sits 4.4u below the end of the board content.
            float top = panelR.top + decoH + u * 4.4f;
            c.drawText(Palette.ui("PLAYERS"), colL, top, label);
            c.drawText(list.size() + " / " + g.max(), colR, top, count);
            top += u * 2.4f;

            // An empty roster shows only the waiting line.
            if (list.isEmpty()) {
                c.drawText(Palette.ui("WAITING FOR PLAYERS..."), (colL + colR) / 2f, top + u * 5f, empty);
                return;
            }

            float gap = u * 1.6f;
            float colW = (colR - colL - gap) / 2f;
            float rowH = u * 4.2f;
            float rowStep = u * 5f;
            // Rows are 5u apart in two columns, at least one row. A 400 px space at u = 10 holds 8
            // rows, and players beyond 16 are not drawn.
            int rows = (int) Math.max(1, (panelR.bottom - u * 2f - top) / rowStep);
            for (int i = 0; i < list.size() && i < rows * 2; i++) {
                Party.PPlayer q = list.get(i);
                // Even indices go in the left column, odd in the right, filling row by row.
                float x = colL + (i % 2) * (colW + gap);
                float y = top + (i / 2) * rowStep;
                String role = q.cpu ? "CPU" : "";
                chip.draw(c, q, role, SeatChip.NORMAL, g.isAway(q), x, y, colW, rowH, u);
            }
        }

        private Bitmap makeDeco() {
            Palette p = pal();
            // 3u of margin on every side, matching the offset used in paint.
            int dw = Math.round(panelR.width() + u * 6f), dh = Math.round(panelR.height() + u * 6f);
            Bitmap bmp = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            c.translate(u * 3f, u * 3f);
            RectF r = new RectF(0, 0, panelR.width(), panelR.height());
            Art.panel(c, r, p, u);

            float pad = u * 3f;
            float x = pad, x2 = r.width() - pad;
            Paint t = sign(Art.text(p.title, p.accent, u * 8.4f, false), 0.06f);
            // The header shrinks in 0.2u steps from 8.4u until it fits the panel width less
            // padding, down to 4u.
            String hdr = Palette.title(g.lobbyTitle());
            while (t.measureText(hdr) > x2 - x && t.getTextSize() > u * 4f) t.setTextSize(t.getTextSize() - u * 0.2f);
            float ty = u * 9.2f;
            // Non-flat looks get an offset copy in signTop under the accent title.
            if (!p.flat) {
                t.setColor(p.signTop);
                c.drawText(hdr, x + u * 0.5f, ty + u * 0.5f, t);
                t.setColor(p.accent);
            }
            c.drawText(hdr, x, ty, t);

            Paint m = sign(Art.text(p.bodyBold, p.soft, u * 2.4f, false), 0.1f);
            float y = ty + u * 4.4f;
            c.drawText(Palette.ui(g.meta()), x, y, m);

            Paint b = Art.text(p.body, p.text, u * 2.6f, false);
            y += u * 2.6f;
            // Each wrapped blurb line moves y down 3.6u before it is drawn.
            for (String l : wrap(b, Palette.ui(g.blurb()), x2 - x))
                c.drawText(l, x, y += u * 3.6f, b);

            y += u * 2.6f;
            Paint rule = new Paint();
            rule.setColor(Kit.alpha(p.accent, 0.3f));
            c.drawRect(x, y, x2, y + Math.max(1, u * 0.2f), rule);
            // Records where the rule ends so paint starts the roster below it.
            decoH = y;
            return bmp;
        }
    }

    /** Header strip: info text after the sign, the game's right-hand text at the right edge. */
    private final class HeaderLayer extends Layer {
        Paint info, right;

        HeaderLayer(PartyScreen s) {
            super(s);
        }

        @Override protected void restyle() {
            Palette p = pal();
            info = sign(Art.text(p.bodyBold, p.soft, u * 2.7f, false), 0.12f);
            right = sign(Art.text(p.title, p.accent, u * 3.4f, false), 0.1f);
            right.setTextAlign(Paint.Align.RIGHT);
        }

        @Override protected Object key() {
            // Both texts are in the key, so a change in either one changes the key.
            return g.info() + "|" + g.right();
        }

        @Override protected void paint(Canvas c) {
            float cy = head.centerY();
            // The right text ends left of the menu pill on touch hosts, otherwise 3u from the
            // screen edge.
            float div = g.host().touch() ? xR.left - u * 2f : W - u * 3f;
            String rt = Palette.ui(g.right());
            // A null or empty right text takes no width, so the info text can use the whole strip.
            float rw = rt == null || rt.isEmpty() ? 0 : right.measureText(rt);
            if (rw > 0) c.drawText(rt, div, Art.mid(right, cy), right);
            float x = sign.right + u * 3f;
            float gap = u * 3f;
            // The info text is fitted between the sign's right edge plus 3u and the right text
            // less a 3u gap.
            c.drawText(Art.fit(info, Palette.ui(g.info()), div - rw - gap - x),
                    x, Art.mid(info, cy), info);
        }
    }

    /** Bottom strip: permanent key hint; a news line overrides it when present. */
    private final class FootLayer extends Layer {
        Paint text;

        FootLayer(PartyScreen s) {
            super(s);
        }

        @Override protected void restyle() {
            text = sign(Art.text(pal().title, pal().soft, u * 2.8f, true), 0.08f);
        }

        /** The game's footer followed by the menu hint. */
        private String footText() {
            // Touch hosts name the on-screen button; others name the BACK key.
            String menu = g.host().touch() ? "\u2715 MENU" : "BACK MENU";
            String f = keys(g.foot());
            return f == null || f.isEmpty() ? menu : f + "   \u00b7   " + menu;
        }

        /** The news line, or the footer hint when there is no news. */
        @Override protected Object key() {
            // The F and N prefixes keep a news line and footer text apart even when they read the
            // same. newsNow must not return null.
            String n = g.newsNow();
            if (n.isEmpty()) return "F" + footText();
            return "N" + n;
        }

        @Override protected void paint(Canvas c) {
            // paint rebuilds the key and strips its prefix. News is shown in the accent color, the
            // footer hint in the soft color.
            String s = (String) key();
            boolean on = s.startsWith("N");
            text.setColor(on ? pal().accent : pal().soft);
            c.drawText(Art.fit(text, Palette.ui(s.substring(1)), W - u * 6f),
                    W / 2f, Art.mid(text, footR.centerY()), text);
        }
    }
}
