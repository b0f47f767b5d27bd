package com.tornelin.tv.games.cuptoss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Cup Toss flights: aimed shots sink, a short one misses, and a replay flies the same path. */
public class PhysicsTest {

    @Test
    public void aimedShotsSinkTheirCupShortOnesMissAndReplaysMatch() {
        for (double cupR : new double[]{0.048, 0.06}) {   // regular and big cups
            List<Physics.Cup> rack = Physics.rack(10, cupR);
            for (int i = 0; i < rack.size(); i++) {
                double[] a = Physics.aimAt(rack.get(i).x, rack.get(i).y);
                Physics.Throw t = Physics.simulate(a[0], a[1], rack, cupR);
                assertTrue("cup " + i + " sinks", t.in);
                assertEquals("the aimed cup", i, t.cup);
                assertTrue("splash after the drop", t.splashAt >= t.inAt);
                same(t, Physics.simulate(a[0], a[1], rack, cupR));
            }
            Physics.Throw shortShot = Physics.simulate(0, 0, rack, cupR);
            assertFalse(shortShot.in);
            assertEquals("SHORT", shortShot.hint);
            same(shortShot, Physics.simulate(0, 0, rack, cupR));
        }
    }

    /** Phones replay a shot from its launch, so a second run must match point for point. */
    private static void same(Physics.Throw a, Physics.Throw b) {
        assertEquals(a.in, b.in);
        assertEquals(a.cup, b.cup);
        assertEquals(a.hint, b.hint);
        assertEquals(a.path.size(), b.path.size());
        for (int i = 0; i < a.path.size(); i++) assertArrayEquals(a.path.get(i), b.path.get(i), 0);
    }
}
