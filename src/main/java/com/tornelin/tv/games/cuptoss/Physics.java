package com.tornelin.tv.games.cuptoss;

import java.util.ArrayList;
import java.util.List;

/**
 * Cup Toss physics, in metres: the table runs x -0.305..0.305 and y 0 (thrower) to 2.44 (far
 * end), z is up and the top is z = 0. Pure and deterministic, so a phone replaying the same
 * power, aim and rack sees the same flight as the TV.
 */
final class Physics {

    private static final double TABLE_X = 0.305, TABLE_Y = 2.44;
    private static final double RIM = 0.12, BALL = 0.02, G = 9.8;
    /** The ball leaves the hand here, above the middle of the near edge. */
    private static final double HAND_Z = 0.35;
    /** Every throw leaves at this elevation; power sets only the speed. */
    private static final double ELEV = Math.toRadians(35);
    /** Speed in m/s at power 0 and its gain up to power 1: about 0.9 m (short of every rack)
     *  to 3.2 m (off the far end) before the ball comes down to rim height. */
    private static final double V0 = 2.6, VSPAN = 2.9;
    private static final double DT = 1 / 240.0;
    /** Where the ball's centre floats once it has dropped into the drink. */
    private static final double DRINK = 0.07;

    private Physics() { }

    /** One cup, by the centre of its foot. Compared by identity: the table caches art per object. */
    static final class Cup {
        final double x, y;
        Cup(double x, double y) { this.x = x; this.y = y; }
    }

    /** A finished simulation: the path of {t, x, y, z} points and how it ended. */
    static final class Throw {
        final List<double[]> path = new ArrayList<>();
        boolean in, bounced, rimmed;
        /** The index of the sunk cup in the rack passed to simulate, or -1. */
        int cup = -1;
        /** Seconds from launch: the ball drops below the rim, then hits the drink. */
        double splashAt, inAt;
        /** Why a miss missed ("SHORT", "WIDE LEFT"...); null for a hit. */
        String hint;
        double end() { return path.get(path.size() - 1)[0]; }
    }

    /** n cups as a touching triangle at the far end, apex toward the thrower: 10 is 4-3-2-1. */
    static List<Cup> rack(int n, double cupR) {
        List<Cup> out = new ArrayList<>();
        int rows = 0;
        while (rows * (rows + 1) / 2 < n) rows++;
        double back = TABLE_Y - cupR - 0.02, step = Math.sqrt(3) * cupR;
        for (int k = rows; k > 0 && out.size() < n; k--) {       // the back row has `rows` cups
            double y = back - (rows - k) * step;
            for (int i = 0; i < k && out.size() < n; i++) out.add(new Cup((i - (k - 1) / 2.0) * 2 * cupR, y));
        }
        return out;
    }

    /** Flies one throw at the rack: power 0..1 sets the speed, aim is the horizontal angle in
     *  radians (negative goes left). */
    static Throw simulate(double power, double aim, List<Cup> rack, double cupR) {
        Throw t = new Throw();
        double v = V0 + VSPAN * power, h = v * Math.cos(ELEV);
        double x = 0, y = 0, z = HAND_Z, vx = h * Math.sin(aim), vy = h * Math.cos(aim), vz = v * Math.sin(ELEV);
        double downX = 0, downY = 0;                  // where the ball first came down to rim height
        boolean down = false, rolling = false;
        t.path.add(new double[]{0, x, y, z});
        for (int step = 1; step <= 4 / DT && z > -0.6; step++) {
            double time = step * DT, pz = z;
            x += vx * DT; y += vy * DT; z += vz * DT - G / 2 * DT * DT; vz -= G * DT;
            if (!down && z < RIM) { down = true; downX = x; downY = y; }
            if (t.in) {                               // inside the cup: walls hold it, the drink stops it
                Cup c = rack.get(t.cup);
                double dx = x - c.x, dy = y - c.y, r = Math.hypot(dx, dy), in = cupR - BALL;
                if (r > in) { x = c.x + dx / r * in; y = c.y + dy / r * in; vx *= -0.3; vy *= -0.3; }
                if (z <= DRINK) {
                    t.splashAt = time;
                    t.path.add(new double[]{time, x, y, DRINK});
                    t.path.add(new double[]{time + 0.25, c.x, c.y, DRINK});
                    return t;
                }
                t.path.add(new double[]{time, x, y, z});
                continue;
            }
            for (int i = 0; i < rack.size() && !t.in; i++) {
                Cup c = rack.get(i);
                double dx = x - c.x, dy = y - c.y, r = Math.max(1e-9, Math.hypot(dx, dy));
                // the rim is a ring at z = RIM: bounce off its nearest point
                double nx = dx - dx / r * cupR, ny = dy - dy / r * cupR, nz = z - RIM;
                double d = Math.sqrt(nx * nx + ny * ny + nz * nz);
                if (d < BALL && d > 0) {
                    nx /= d; ny /= d; nz /= d;
                    double vn = vx * nx + vy * ny + vz * nz;
                    if (vn < 0) { vx -= 1.5 * vn * nx; vy -= 1.5 * vn * ny; vz -= 1.5 * vn * nz; }
                    x += nx * (BALL - d); y += ny * (BALL - d); z += nz * (BALL - d);
                    t.rimmed = true;
                    dx = x - c.x; dy = y - c.y; r = Math.max(1e-9, Math.hypot(dx, dy));
                }
                if (z < RIM && r < cupR && pz >= RIM) {           // dropped in through the mouth
                    t.in = true; t.cup = i; t.inAt = time;
                    vx *= 0.3; vy *= 0.3;
                } else if (z < RIM && z > 0 && r < cupR + BALL) {  // the cup's side pushes it back
                    double vr = (vx * dx + vy * dy) / r;
                    if (vr < 0) { vx -= 1.6 * vr * dx / r; vy -= 1.6 * vr * dy / r; }
                    x = c.x + dx / r * (cupR + BALL); y = c.y + dy / r * (cupR + BALL);
                }
            }
            boolean over = Math.abs(x) <= TABLE_X && y >= 0 && y <= TABLE_Y;
            if (!t.in && over && z < BALL && vz < 0) {       // the table top; off it the ball falls on
                z = BALL;
                vz = -vz * 0.55;
                if (!rolling) t.bounced = true;
                vx *= 0.85; vy *= 0.85;
                if (vz < 0.4) { vz = 0; rolling = true; }
            }
            if (rolling) { vx *= 0.98; vy *= 0.98; }
            t.path.add(new double[]{time, x, y, z});
            if (rolling && over && Math.hypot(vx, vy) < 0.05) break;   // came to rest on the table
        }
        if (!t.in) t.hint = hint(downX, downY, rack, cupR, t.rimmed);
        return t;
    }

    /** Names a miss by where it first came down to rim height, against the rack's box. */
    private static String hint(double x, double y, List<Cup> rack, double cupR, boolean rimmed) {
        if (rimmed) return "RIMMED OUT";
        if (rack.isEmpty()) return "MISSED";
        double x0 = 1e9, x1 = -1e9, y0 = 1e9, y1 = -1e9;
        for (Cup c : rack) {
            x0 = Math.min(x0, c.x - cupR); x1 = Math.max(x1, c.x + cupR);
            y0 = Math.min(y0, c.y - cupR); y1 = Math.max(y1, c.y + cupR);
        }
        double ex = Math.max(x0 - x, x - x1), ey = Math.max(y0 - y, y - y1);
        if (ey > 0 && ey >= ex) return y < y0 ? "SHORT" : "LONG";
        if (ex > 0) return x < x0 ? "WIDE LEFT" : "WIDE RIGHT";
        return "JUST MISSED";
    }

    /** The point of the path at time t, {t, x, y, z}, interpolated; t is clamped to the path. */
    static double[] at(List<double[]> path, double t) {
        if (path.isEmpty()) return new double[]{t, 0, 0, 0};
        int lo = 0, hi = path.size() - 1;
        if (t <= path.get(lo)[0]) return path.get(lo).clone();
        if (t >= path.get(hi)[0]) return path.get(hi).clone();
        while (hi - lo > 1) {
            int m = (lo + hi) >>> 1;
            if (path.get(m)[0] <= t) lo = m; else hi = m;
        }
        double[] a = path.get(lo), b = path.get(hi);
        double k = (t - a[0]) / (b[0] - a[0]);
        return new double[]{t, a[1] + (b[1] - a[1]) * k, a[2] + (b[2] - a[2]) * k, a[3] + (b[3] - a[3]) * k};
    }

    /** {power, aim} whose flight comes down to rim height right over (x, y): the launch model of
     *  simulate, solved for the speed. */
    static double[] aimAt(double x, double y) {
        double d = Math.hypot(x, y), c = Math.cos(ELEV);
        double v = Math.sqrt(G * d * d / (2 * c * c * (HAND_Z - RIM + d * Math.tan(ELEV))));
        return new double[]{(v - V0) / VSPAN, Math.atan2(x, y)};
    }

    static double orZero(double v) { return Double.isFinite(v) ? v : 0; }

    /**
     * The TV's view: an eye 1 m up behind the near end, pitched down the table, pulled back until
     * the table, the rack and a usual throw's arc fit a w × h view at the given focal length.
     */
    static final class Camera {
        final double[] C, f, r, up;

        Camera(double w, double h, double focal) {
            double eye = 1.0, back = 0.5, pitch = 0;
            // points that must show: near edge, launch, the arc's top, the far rims
            double[][] pts = {{0, 0}, {0, HAND_Z}, {1.0, 0.7}, {TABLE_Y, RIM}};
            double vLim = Math.atan(0.45 * h / focal);
            for (; back < 10; back += 0.02) {
                double lo = 9, hi = -9;               // angles below the horizon
                for (double[] p : pts) {
                    double a = Math.atan2(eye - p[1], p[0] + back);
                    lo = Math.min(lo, a); hi = Math.max(hi, a);
                }
                pitch = (lo + hi) / 2;
                double near = back * Math.cos(pitch) + eye * Math.sin(pitch);   // depth of the near edge
                if ((hi - lo) / 2 <= vLim && focal * TABLE_X / near <= 0.45 * w) break;
            }
            C = new double[]{0, -back, eye};
            f = new double[]{0, Math.cos(pitch), -Math.sin(pitch)};
            r = new double[]{1, 0, 0};
            up = new double[]{0, Math.sin(pitch), Math.cos(pitch)};
        }
    }
}
