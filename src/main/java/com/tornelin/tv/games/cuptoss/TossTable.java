/*
 * Draws a cup-toss match as three layers added to the party screen: a 3D scene of cups, ball and
 * splash drops, a 2D HUD, and a countdown clock. The table floor itself is painted separately by
 * paintTable(). layout() must run before any drawing, because it builds the camera and projection
 * constants that project() reads for every 3D point. Each layer builds its key() from the CupToss
 * state it shows. The rackChanged, launched and splashed hooks make the scene recheck that key or
 * start the splash animation.
 */
package com.tornelin.tv.games.cuptoss;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

import com.tornelin.tv.games.Art;
import com.tornelin.tv.games.Json;
import com.tornelin.tv.games.Kit;
import com.tornelin.tv.games.Palette;
import com.tornelin.tv.games.party.ClockLayer;
import com.tornelin.tv.games.party.Layer;
import com.tornelin.tv.games.party.Party;
import com.tornelin.tv.games.party.PartyScreen;
import com.tornelin.tv.games.party.SeatChip;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cup-toss table, drawn on a Canvas: the projected floor, the cups (each cached as a bitmap
 * per cup and cup size), the ball and the splash drops in flight, and the HUD on top.
 */
final class TossTable {

    /**
     * Lifetime of the splash drops; the scene's movingUntil() and the drops' fade both use it.
     */
    private static final long DROPS_MS = 700L;
    /**
     * The clock shows only the last 10 seconds of a throw.
     */
    private static final long HURRY_MS = 10000L;

    private final CupToss toss;
    private final PartyScreen screen;

    /**
     * Copied from the screen in layout(); scale is the screen width over 960, so a 1920-wide
     * screen gives 2.
     */
    float unit, scale;
    private Physics.Camera cam;
    /**
     * Screen centre of the main area and the focal length in pixels; focal is the same 1.5 × width
     * that the camera is built with.
     */
    private double ccx, ccy, focal;

    final SceneLayer scene;
    final HudLayer hud;
    final ClockLayer clock;

    TossTable(final CupToss toss, PartyScreen screen) {
        this.toss = toss;
        this.screen = screen;
        scene = screen.addLayer(new SceneLayer(screen));
        hud = screen.addLayer(new HudLayer(screen));
        clock = screen.addLayer(new ClockLayer(screen, new ClockLayer.Source() {
            public long total() { return HURRY_MS; }
            // Returns -1 when the clock is off or more than HURRY_MS remains, otherwise the time
            // left clamped at zero: 12000 gives -1, 4000 gives 4000 and -50 gives 0.
            public long left() {
                if (!toss.clockOn()) return -1;
                long l = toss.clockLeft();
                return l > HURRY_MS ? -1 : Math.max(0, l);   // hidden until the hurry window
            }
        }));
    }

    // ---- camera + projection (cached per layout) -------------------------------------------

    void layout() {
        // Must run whenever the screen is resized, before the layers paint, since cam is null
        // until then.
        unit = screen.u;
        scale = screen.W / 960f;
        screen.tableR.set(0, screen.main.top, screen.W, screen.main.bottom);
        scene.frame.set(screen.main);
        hud.frame.set(screen.main);
        // The clock is a 9-unit square centred 8.5 units in from the right edge and 7.5 units
        // below the top of the main area.
        float d = unit * 9, cx = screen.W - unit * 8.5f, cy = screen.main.top + unit * 7.5f;
        clock.frame.set(cx - d / 2, cy - d / 2, cx + d / 2, cy + d / 2);
        cam = new Physics.Camera(screen.W, screen.main.height(), screen.W * 1.5);
        ccx = screen.W / 2.0;
        ccy = screen.main.top + screen.main.height() / 2.0;
        focal = screen.W * 1.5;
        // Cup bitmaps and the ball are built in screen pixels from this projection, so they are
        // dropped and rebuilt lazily on the next paint.
        scene.forget();
    }

    /**
     * Perspective projection of a world point. Its offset from the camera position C gives the
     * depth zc along f and the sideways and vertical offsets along r and up; these are divided by
     * the depth and scaled by focal. Screen y is flipped because up points upward. out[2] is
     * pixels per world unit at that depth, which sizes the cups, ball and drops.
     */
    void project(double x, double y, double z, float[] out) {
        double dx = x - cam.C[0], dy = y - cam.C[1], dz = z - cam.C[2];
        double zc = cam.f[0] * dx + cam.f[1] * dy + cam.f[2] * dz;
        out[0] = (float) (ccx + focal * (cam.r[0] * dx + cam.r[1] * dy + cam.r[2] * dz) / zc);
        out[1] = (float) (ccy - focal * (cam.up[0] * dx + cam.up[1] * dy + cam.up[2] * dz) / zc);
        out[2] = (float) (focal / zc);
    }

    void rackChanged() { scene.check(); }
    void launched() { scene.check(); }
    void splashed() {
        CupToss.Flight f = toss.flight;
        // Bounds-checks the sim's cup index against the flight's own cup list, so a miss (index
        // -1) or a stale index starts no splash.
        if (f != null && f.sim.cup >= 0 && f.sim.cup < f.cups.size())
            scene.splash(f.cups.get(f.sim.cup));
    }

    /** Paints the table floor, its glow and shading, its outline and the centre line. */
    void paintTable(Canvas c) {
        Palette p = screen.pal();
        Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        float[] m = new float[3];
        // The four floor corners on z = 0: half-width 0.305 and length 2.44. overTable and
        // underTable test against the same rectangle.
        double[][] ck = {{-0.305, 0}, {0.305, 0}, {0.305, 2.44}, {-0.305, 2.44}};
        float[][] pr = new float[4][];
        for (int i = 0; i < 4; i++) { project(ck[i][0], ck[i][1], 0, m); pr[i] = new float[]{m[0], m[1]}; }
        Path floor = new Path();
        floor.moveTo(pr[0][0], pr[0][1]);
        for (int i = 1; i < 4; i++) floor.lineTo(pr[i][0], pr[i][1]);
        floor.close();

        // A flat palette skips the light spot, the shadow and the sheen, and keeps only the floor,
        // outline and centre line.
        if (!p.flat) {
            // a warm spot of light around the table
            float cx = screen.W / 2f, cy = screen.main.top + screen.main.height() * 0.3f;
            float wr = screen.W * 0.3f, hr = screen.main.height() * 0.5f;
            // The gradient is defined on a unit circle at the origin; the matrix below stretches
            // it to a wr × hr ellipse and moves it to (cx, cy), so a single gradient yields an
            // elliptical spot.
            RadialGradient rg = new RadialGradient(0, 0, 1, new int[]{0x1FFFC878, 0x0FFFC878, 0x00FFC878},
                    new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
            Matrix lm = new Matrix();
            lm.setScale(wr, hr);
            lm.postTranslate(cx, cy);
            rg.setLocalMatrix(lm);
            pt.setColor(0xFF000000); pt.setShader(rg);
            c.drawRect(cx - wr, cy - hr, cx + wr, cy + hr, pt);
            pt.setShader(null);
            // a soft shadow under the table, shifted down a little
            pt.setColor(0x99000000);
            // The blur softens the floor-shaped path into a shadow; the filter is cleared
            // afterwards because pt is reused for the floor fill.
            pt.setMaskFilter(new BlurMaskFilter(unit * 2.4f, BlurMaskFilter.Blur.NORMAL));
            c.save();
            c.translate(0, unit * 1.4f);
            c.drawPath(floor, pt);
            c.restore();
            pt.setMaskFilter(null);
        }
        // the floor: a vertical gradient from the near edge to the far edge
        pt.setColor(0xFF000000);
        // The gradient runs vertically between the projected y of corner 0 (y = 0) and corner 2 (y
        // = 2.44), clamped beyond them.
        pt.setShader(new LinearGradient(0, pr[0][1], 0, pr[2][1], 0xFF0F3D2A, 0xFF1D6B4A, Shader.TileMode.CLAMP));
        c.drawPath(floor, pt);
        pt.setShader(null);
        if (!p.flat) {
            // a faint white sheen over the far part of the floor, clipped to the table
            project(0, 1.952, 0, m);
            RadialGradient vig = new RadialGradient(0, 0, 1,
                    new int[]{0x22FFFFFF, 0x00FFFFFF}, new float[]{0f, 1f}, Shader.TileMode.CLAMP);
            Matrix vm = new Matrix();
            // Its width is 70% of the projected edge between corners 2 and 3; its height is 35% of
            // the main area.
            vm.setScale(Math.abs(pr[2][0] - pr[3][0]) * 0.7f, screen.main.height() * 0.35f);
            vm.postTranslate(m[0], m[1]);
            vig.setLocalMatrix(vm);
            c.save();
            c.clipPath(floor);
            pt.setColor(0xFF000000); pt.setShader(vig);
            c.drawRect(0, screen.main.top, screen.W, screen.main.bottom, pt);
            pt.setShader(null);
            c.restore();
        }
        pt.setStyle(Paint.Style.STROKE);
        pt.setStrokeJoin(Paint.Join.ROUND);
        pt.setColor(0xD9FFFFFF);
        // Stroke widths are multiplied by scale so the lines keep their weight relative to the
        // screen width.
        pt.setStrokeWidth(3f * scale);
        c.drawPath(floor, pt);
        // centre line: a thin rule down the length of the table
        float[] lB = new float[3];
        project(0, 0, 0, m);
        project(0, 2.44, 0, lB);
        pt.setColor(0x40FFFFFF);
        pt.setStrokeWidth(2f * scale);
        c.drawLine(m[0], m[1], lB[0], lB[1], pt);
    }

    // ---- the scene: cups, ball and splash drops ----------------------------------------------

    final class SceneLayer extends Layer {
        /**
         * Keyed by the cup object. Each entry also records the cup radius it was drawn for.
         */
        private final Map<Physics.Cup, CupArt> arts = new HashMap<>();   // strong refs: few cups
        private final Paint bmpP = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint glowP = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint drop = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Scratch outputs for project(), reused by every draw call to avoid allocating per frame.
         */
        private final float[] pt = new float[3], sh = new float[3];
        private final RectF rr = new RectF();
        private final Path clip = new Path();
        private Bitmap ball;
        /**
         * Cup indices sorted far to near for each paint; it grows when a rack has more than 16
         * cups.
         */
        private int[] order = new int[16];
        /**
         * dropsBorn starts at zero, so no drops are drawn until the first splash sets it.
         */
        private final double[] drops = new double[16 * 5];   // x,y,vx,vy,vertical speed
        private long dropsBorn;

        SceneLayer(PartyScreen s) {
            super(s);
            glowP.setColor(0xFFFFD84A);
            setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { toss.tapTable(); }
            });
        }

        /**
         * Bitmaps are rebuilt on demand by art() and ball().
         */
        void forget() { arts.clear(); ball = null; }

        /**
         * Every drop starts at the cup's centre with a sideways speed of ±0.25 on each axis and an
         * upward speed from 0.5 to 1.3. animateFor adds 30 ms past the fade so the frame where
         * they vanish is painted.
         */
        void splash(Physics.Cup cu) {
            for (int i = 0; i < 16; i++) {
                drops[i * 5] = cu.x;           // the drops spray out of the cup
                drops[i * 5 + 1] = cu.y;
                drops[i * 5 + 2] = (Math.random() - 0.5) * 0.5;
                drops[i * 5 + 3] = (Math.random() - 0.5) * 0.5;
                drops[i * 5 + 4] = 0.5 + Math.random() * 0.8;
            }
            dropsBorn = SystemClock.uptimeMillis();
            animateFor(DROPS_MS + 30);
        }

        /**
         * Combines phase, thrower, cup radius, glow index, the shot count (only while a ball
         * flies) and each target cup's position in thousandths; a cup at x 0.1234 contributes 123.
         */
        protected Object key() {
            List<Physics.Cup> rk = toss.targetRack();
            StringBuilder sb = new StringBuilder(toss.phase).append('|').append(toss.thrower)
                    .append('|').append(toss.cupR()).append('|').append(toss.glow)
                    .append('|').append(toss.flight == null ? 0 : toss.shots)
                    .append('|');
            if (rk != null)
                for (Physics.Cup cu : rk)   // rounded to thousandths: the key changes when the rack moves
                    sb.append(Math.round(cu.x * 1000)).append(',').append(Math.round(cu.y * 1000)).append(';');
            return sb.toString();
        }

        /**
         * The later of the drops' end and the flight's end plus 100 ms; f.end is in seconds and
         * startUp in milliseconds, so startUp 5000 with end 1.8 gives 6900.
         */
        protected long movingUntil() {
            CupToss.Flight f = toss.flight;
            long end = dropsBorn + DROPS_MS;
            if (f != null) end = Math.max(end, f.startUp + (long) (f.end * 1000) + 100);
            return end;
        }

        /**
         * Returns the cached bitmap only if it was drawn for the same cup radius. When more than
         * 40 entries pile up, the whole cache is cleared rather than pruned.
         */
        private CupArt art(Physics.Cup cu, double cupR) {
            CupArt a = arts.get(cu);
            if (a != null && a.cupR == cupR) return a;
            if (arts.size() > 40) forget();   // keeps the cache bounded
            a = new CupArt();
            a.cupR = cupR;
            double rh = 0.12;                     // height of the rim
            project(cu.x, cu.y, rh, pt);
            // The rim's horizontal radius in pixels is the projected pixels-per-unit at the rim
            // centre times cupR.
            float ccx = pt[0], rxT = (float) (pt[2] * cupR), rimTopY = pt[1];
            project(cu.x, cu.y + cupR, rh, sh);
            float frontY = sh[1];
            project(cu.x, cu.y - cupR, rh, sh);
            // The rim's on-screen depth comes from projecting its front and back points at y ±
            // cupR; half their vertical gap is the ellipse's half-height.
            float rimTb = Math.abs(sh[1] - frontY);
            float ryT = rimTb / 2f;
            project(cu.x, cu.y, 0, pt);
            // The foot is 72% of the rim in both radii, which gives the tapered side.
            float ccxB = pt[0], footY = pt[1], bry = (float) (ryT * 0.72), rxB = (float) (rxT * 0.72);
            // the contact shadow is part of the bitmap, so it scales with the cup
            float pad = rxT * 0.25f + 2;
            // Bounds cover the rim, the foot and its shadow (which reaches 1.3 foot radii), plus
            // padding. The floor makes left and top whole pixels.
            float x0 = (float) Math.floor(Math.min(ccx - rxT, ccxB - rxB * 1.3f) - pad);
            float y0 = (float) Math.floor(rimTopY - ryT - pad);
            float x1 = Math.max(ccx + rxT, ccxB + rxB * 1.3f) + pad;
            float y1 = footY + bry * 1.4f + pad;
            a.left = x0;
            a.top = y0;
            // At least 1 × 1 pixel, since createBitmap rejects a zero size.
            a.bmp = Bitmap.createBitmap(Math.max(1, (int) Math.ceil(x1 - x0)),
                    Math.max(1, (int) Math.ceil(y1 - y0)), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(a.bmp);
            // Shifting by the bitmap's origin lets screen coordinates be used directly; the bitmap
            // is later drawn back at (left, top), so it lines up.
            c.translate(-x0, -y0);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            // the contact shadow around the foot
            p.setColor(0x59000000);
            c.drawOval(ccxB - rxB * 1.25f, footY - bry * 1.05f, ccxB + rxB * 1.3f, footY + bry * 1.35f, p);
            // the cup's side: tapering from the rim to the foot, shaded across its width
            Path side = new Path();
            side.moveTo(ccx - rxT, rimTopY);                                // rim, down to the foot
            side.lineTo(ccxB - rxB, footY);
            // The arc goes from the foot's left point through its lowest point to its right point,
            // so the front curve of the foot closes the bottom of the side.
            side.arcTo(new RectF(ccxB - rxB, footY - bry, ccxB + rxB, footY + bry),
                    180, -180, false);
            side.lineTo(ccx + rxT, rimTopY);                                // back up to the rim
            side.close();
            p.setColor(0xFF000000);
            // Horizontal shading across the rim width, brightest at 35% and darkest at the right
            // edge.
            p.setShader(new LinearGradient(ccx - rxT, 0, ccx + rxT, 0,
                    new int[]{0xFF8A0D1A, 0xFFFF3B4A, 0xFFD0142A, 0xFF6A0A14},
                    new float[]{0f, 0.35f, 0.6f, 1f}, Shader.TileMode.CLAMP));
            c.drawPath(side, p);
            p.setShader(null);
            // the open mouth
            p.setColor(0xFFF4F4F4);
            c.drawOval(ccx - rxT, rimTopY - ryT, ccx + rxT, rimTopY + ryT, p);
            // the mouth's outline
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(1f, rxT * 0.04f));
            p.setColor(0x40000000);
            c.drawOval(ccx - rxT, rimTopY - ryT, ccx + rxT, rimTopY + ryT, p);
            p.setStyle(Paint.Style.FILL);
            // the drink: a dark oval inside the mouth
            a.drink.set(ccx - rxT * 0.84f, rimTopY + ryT * 0.12f - ryT * 0.78f,
                    ccx + rxT * 0.84f, rimTopY + ryT * 0.12f + ryT * 0.78f);
            p.setColor(0xFF3A2410);
            c.drawOval(a.drink, p);
            arts.put(cu, a);
            return a;
        }

        /**
         * Built once at 96 × 96 and scaled into place on each draw. The gradient centre at 31.2
         * puts the highlight toward the top-left.
         */
        private Bitmap ball() {
            if (ball != null) return ball;
            ball = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(ball);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            p.setColor(0xFF000000);
            p.setShader(new RadialGradient(31.2f, 31.2f, 62.4f,
                    new int[]{0xFFFFFFFF, 0xFFFFFFFF, 0xFFF1EFE6, 0xFFB8B4A6},
                    new float[]{0f, 0.08f, 0.6f, 1f}, Shader.TileMode.CLAMP));
            c.drawCircle(48, 48, 47.5f, p);
            return ball;
        }

        private void drawBall(Canvas c, double x, double y, double z, boolean overTable) {
            if (overTable) {   // the shadow only falls on the table
                project(x, y, 0, sh);
                // The ball's radius is 0.02 world units. The shadow's opacity falls with height:
                // 0.45 at z = 0, 0.15 at z = 0.5, and the 0.08 floor from about z = 0.62.
                float br = (float) (sh[2] * 0.02);
                shadow.setColor(Kit.alpha(0xFF000000, (float) Math.max(0.08, 0.45 - 0.6 * z)));
                c.drawOval(sh[0] - br * 1.3f, sh[1] - br * 0.5f, sh[0] + br * 1.3f, sh[1] + br * 0.5f, shadow);
            }
            project(x, y, z, pt);
            // The ball is never drawn smaller than 2 × scale pixels in radius.
            float r = Math.max(2 * scale, (float) (pt[2] * 0.02));
            rr.set(pt[0] - r, pt[1] - r, pt[0] + r, pt[1] + r);
            c.drawBitmap(ball(), null, rr, bmpP);
        }

        /** Whether a ball below the floor plane is hidden by the table top: the ray from the
         *  camera through the ball meets the floor plane inside the table. */
        private boolean underTable(double x, double y, double z) {
            if (z >= 0) return false;
            // t is where along the camera-to-ball ray it crosses z = 0. With the camera at height
            // 1 and the ball at -0.5, t = 1 / 1.5 ≈ 0.667.
            double t = cam.C[2] / (cam.C[2] - z);
            double wx = cam.C[0] + (x - cam.C[0]) * t, wy = cam.C[1] + (y - cam.C[1]) * t;
            return Math.abs(wx) <= 0.305 && wy >= 0 && wy <= 2.44;
        }

        protected void paint(Canvas c) {
            // Nothing is drawn in the lobby phase.
            if ("lobby".equals(toss.phase)) return;
            long now = now();
            CupToss.Flight f = toss.flight;
            // During a flight the cups come from the flight's own list, which the sim's cup index
            // refers to; otherwise they come from the current target rack.
            List<Physics.Cup> rk = f != null ? f.cups : toss.targetRack();
            int n = rk == null ? 0 : rk.size();
            double cupR = toss.cupR();
            double t = f != null ? (now - f.startUp) / 1000.0 : 0;
            // Indices 1, 2 and 3 of the sampled path are read as the ball's x, y and z below.
            double[] a = f != null ? Physics.at(f.sim.path, t) : null;
            // the cup the ball has dropped into, and the cup whose drink glows after the splash
            int inCup = a != null && f.sim.in && t >= f.sim.inAt ? f.sim.cup : -1;
            int splashCup = f != null && f.sim.in && t >= f.sim.splashAt ? f.sim.cup : -1;
            if (order.length < n) order = new int[n];
            // An insertion sort by y in descending order; cups with equal y keep their list order.
            for (int i = 0; i < n; i++) {   // far rows first: the nearer cups draw on top
                int j = i, v = i;
                while (j > 0 && rk.get(order[j - 1]).y < rk.get(v).y) order[j] = order[--j];
                order[j] = v;
            }
            // The ball needs no separate draw when there is no flight, when it sits in a cup, or
            // when the table top hides it.
            boolean ballDone = a == null || inCup >= 0 || underTable(a[1], a[2], a[3]);
            for (int k = 0; k < n; k++) {
                int i = order[k];
                Physics.Cup cu = rk.get(i);
                // the ball goes in before the first cup nearer than it
                if (!ballDone && cu.y < a[2]) { drawBall(c, a[1], a[2], a[3], overTable(a)); ballDone = true; }
                CupArt art = art(cu, cupR);
                c.drawBitmap(art.bmp, art.left, art.top, null);
                // glow and splashCup are compared with the index in rk, not the sorted position.
                if (toss.glow == i || splashCup == i) c.drawOval(art.drink, glowP);   // the drink lights up
                if (i == inCup) {   // the ball inside the cup, clipped to the drink
                    c.save();
                    clip.reset();
                    clip.addOval(art.drink, Path.Direction.CW);
                    c.clipPath(clip);
                    // Drawn without a shadow and clipped to the drink oval, so the ball looks sunk
                    // in the cup.
                    drawBall(c, a[1], a[2], a[3], false);
                    c.restore();
                }
            }
            // If no cup was nearer than the ball, it is drawn last, on top of every cup.
            if (!ballDone) drawBall(c, a[1], a[2], a[3], overTable(a));

            long since = now - dropsBorn;
            if (since < DROPS_MS) {
                double tt = since / 1000.0;
                // Opacity falls linearly over the lifetime: at 350 ms it is 0.5.
                drop.setColor(Kit.alpha(0xFFFFE68C, (float) Math.max(0, 1 - tt / DROPS_MS * 1000)));
                for (int i = 0; i < 16; i++) {
                    // Height is the rim height 0.12 plus upward speed times time, minus 4.9 t²
                    // (half of 9.8). Drops below 0.11 are skipped, so they vanish once they fall
                    // back just under the rim; a drop with speed 0.5 at 0.1 s is at 0.121.
                    double dz = drops[i * 5 + 4] * tt + 0.12 - 4.9 * tt * tt;
                    if (dz < 0.11) continue;
                    project(drops[i * 5] + drops[i * 5 + 2] * tt,
                            drops[i * 5 + 1] + drops[i * 5 + 3] * tt, dz, pt);
                    c.drawCircle(pt[0], pt[1], Math.max(1.5f * scale, pt[2] * 0.006f), drop);
                }
            }
        }

        /**
         * The same floor rectangle used by paintTable and underTable.
         */
        private boolean overTable(double[] a) {
            return Math.abs(a[1]) <= 0.305 && a[2] >= 0 && a[2] <= 2.44;
        }
    }

    // ---- 2D HUD: status, the last-shot read, the rack label, the two player chips --------

    final class HudLayer extends Layer {
        final SeatChip chip = new SeatChip();
        /**
         * Built in restyle(); paint() uses them without a null check.
         */
        Paint status, lastP, rackP;
        final Paint box = new Paint(Paint.ANTI_ALIAS_FLAG), edge = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF r = new RectF();
        final float[] pt = new float[3];

        HudLayer(PartyScreen s) { super(s); edge.setStyle(Paint.Style.STROKE); }

        /**
         * Title-style status text 4 units high with a drop shadow, the last-shot read at 2.8
         * units, and the rack label at 2.1 units in translucent white.
         */
        protected void restyle() {
            Palette p = screen.pal();
            status = screen.sign(Art.text(p.title, p.accent, unit * 4f, true), 0.06f);
            status.setShadowLayer(unit * 0.3f, unit * 0.3f, unit * 0.3f, 0xFF000000);
            lastP = Art.text(p.bodyBold, 0xFFFFD0D0, unit * 2.8f, true);
            // the rack label: shadow pushed down so it separates from the cups beneath it
            rackP = screen.sign(Art.text(p.bodyBold, 0xCCFFFFFF, unit * 2.1f, true), 0.2f);
            rackP.setShadowLayer(unit * 0.25f, 0, unit * 0.2f, 0xFF000000);
        }

        /**
         * Covers phase, thrower, balls left, winner, last shot, both seat ids, and each seated
         * player's name, cup count and away flag.
         */
        protected Object key() {
            StringBuilder sb = new StringBuilder(toss.phase).append('|').append(toss.thrower).append('|')
                    .append(toss.left).append('|').append(toss.winner).append('|').append(toss.last)
                    .append('|').append(toss.firstId).append(toss.secondId).append('|');
            for (String id : new String[]{toss.firstId, toss.secondId}) {
                Party.PPlayer pl = toss.player(id);
                List<Physics.Cup> rk = toss.racks.get(id);
                if (pl != null)
                    sb.append(pl.name).append(rk == null ? 0 : rk.size()).append(toss.isAway(pl) ? 'a' : '-');
                sb.append(';');
            }
            return sb.toString();
        }

        protected void paint(Canvas c) {
            screen.pal();
            float cx = screen.W / 2f, topY = screen.main.top;
            boolean trying = "play".equals(toss.phase);
            Party.PPlayer th = toss.player(toss.thrower);
            if (trying) {
                // "BALL" gets an "S" unless exactly one ball is left, e.g. "X THROWS · 1 BALL".
                // The text is fitted to the width minus 40 units.
                String line = (th == null ? "" : th.name) + " THROWS \u00B7 " + toss.left + " BALL" +
                        (toss.left != 1 ? "S" : "");
                status.setTextSize(unit * 4);
                c.drawText(Art.fit(status, Palette.ui(line), screen.W - unit * 40), cx,
                        topY + unit * 5.6f, status);
            }
            // the last-shot read: who threw and how it went
            Json le = toss.last;
            if (le != null) {
                boolean splash = le.bool("hit");
                // A hit reads "BOUNCE SHOT!" or "SPLASH!", and a miss shows the hint text; the
                // colour is green for a hit and pink for a miss.
                String txt = Palette.ui(le.text("by") + ": " + (splash
                        ? (le.bool("bounced") ? "BOUNCE SHOT!" : "SPLASH!") : le.text("hint")));
                lastP.setColor(splash ? 0xFFB8FFD0 : 0xFFFFD0D0);
                lastP.setTextSize(unit * 2.8f);
                // The box is the text's width, capped at the screen width less 50 units.
                float w = Math.min(lastP.measureText(txt), screen.W - unit * 50);
                String fit = Art.fit(lastP, txt, w);
                // While playing, it sits below the status line at 10.6 units; otherwise it takes
                // the status line's place at 5.6.
                float ly = topY + (trying ? 10.6f : 5.6f) * unit;
                r.set(cx - w / 2 - unit * 1.6f, ly - unit * 2.2f, cx + w / 2 + unit * 1.6f, ly + unit * 2.2f);
                box.setColor(0x73000000);
                c.drawRoundRect(r, unit, unit, box);
                if (splash) {
                    edge.setStrokeWidth(unit * 0.22f);
                    edge.setColor(0xFF57FF7A);
                    c.drawRoundRect(r, unit, unit, edge);
                }
                c.drawText(fit, cx, Art.mid(lastP, ly), lastP);
            }
            // the name of the player whose rack is being thrown at, just above that rack
            String targetId = toss.thrower == null ? null : toss.opponent(toss.thrower);
            Party.PPlayer target = toss.player(targetId);
            List<Physics.Cup> rk = toss.targetRack();
            if (trying && target != null && rk != null && !rk.isEmpty()) {
                double farY = 0;
                // The label is placed above the farthest cup: one cup radius beyond it, at rim
                // height, then 2.2 units higher.
                for (Physics.Cup cu : rk) farY = Math.max(farY, cu.y);
                project(0, farY + toss.cupR(), 0.12, pt);
                c.drawText(Art.fit(rackP, Palette.ui(target.name + "'S CUPS"), unit * 40),
                        cx, pt[1] - unit * 2.2f, rackP);
            }
            // the player chips, at the bottom
            float cardH = unit * 5.2f, cardW = unit * 38, cardY = screen.main.bottom - unit * 2.4f - cardH;
            for (int i = 0; i < 2; i++) {
                String id = i == 0 ? toss.firstId : toss.secondId;
                Party.PPlayer pl = toss.player(id);
                if (pl == null) continue;
                List<Physics.Cup> rack = toss.racks.get(id);
                int n = rack == null ? 0 : rack.size();
                // State 1 is the thrower during play and 2 the winner, otherwise 0; the thrower
                // check comes first.
                int state = id.equals(toss.thrower) && trying ? 1 : id.equals(toss.winner) ? 2 : 0;
                // The first chip sits 3 units from the left edge and the second 3 units from the
                // right edge.
                float x = i == 0 ? unit * 3 : screen.W - unit * 3 - cardW;
                chip.draw(c, pl, Kit.count(n, "CUP"), state, toss.isAway(pl), x, cardY, cardW, cardH, unit);
            }
        }
    }

    /** One cup rendered into a tight bitmap, placed at (left, top), with its drink oval. */
    static final class CupArt {
        /**
         * cupR records the radius the bitmap was drawn for, so a change in cup size forces a
         * redraw.
         */
        Bitmap bmp; float left, top; double cupR; final RectF drink = new RectF();
    }
}
