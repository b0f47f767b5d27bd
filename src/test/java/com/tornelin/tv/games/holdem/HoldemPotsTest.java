package com.tornelin.tv.games.holdem;

import static org.junit.Assert.assertEquals;

import com.tornelin.tv.games.Table;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A short stack's all-in makes a main pot it can win and a side pot it can't; a lone seat left takes the pot. */
@RunWith(RobolectricTestRunner.class)
public class HoldemPotsTest {

    @Test
    public void allInSplitsMainAndSidePots() throws Exception {
        Table t = new Table("holdem");
        Holdem h = (Holdem) t.game;
        String ann = t.join("ANN");
        String bo = t.join("BO");
        String cy = t.join("CY");
        h.seats.get(ann).chips = 100;                 // the short stack; BO and CY hold 1,000
        t.ok();
        // ANN deals; BO and CY post 10/20 and ANN acts first. ANN's aces beat CY's kings beat BO.
        hole(h, ann, "As", "Ad");
        hole(h, bo, "7c", "2d");
        hole(h, cy, "Kc", "Kd");
        h.deck.clear();   // popped from the end: burn, flop Ah Kh 5s, burn, turn 8d, burn, river 3c
        h.deck.addAll(Arrays.asList("3c", "Jd", "8d", "Tc", "5s", "Kh", "Ah", "9s"));
        t.send(ann, "allin");
        t.send(bo, "call");
        t.send(cy, "call");
        t.send(bo, "raise", "to", 200);               // the flop: only BO and CY can still bet
        t.send(cy, "call");
        for (int street = 0; street < 2; street++) {
            t.send(bo, "check");
            t.send(cy, "check");
        }

        JSONObject s = t.send(ann, "state");
        assertEquals("showdown", s.getString("phase"));
        JSONArray results = s.getJSONArray("results");
        assertEquals(2, results.length());
        assertEquals("MAIN POT 300: ANN · THREE OF A KIND", results.getJSONObject(0).getString("text"));
        assertEquals("SIDE POT 400: CY · THREE OF A KIND", results.getJSONObject(1).getString("text"));
        assertEquals(300, s.getInt("chips"));
        assertEquals(700, t.send(bo, "state").getInt("chips"));
        assertEquals(1100, t.send(cy, "state").getInt("chips"));

        // A folded seat's chips feed the layers it reached but it can win none of them.
        LinkedHashMap<String, Integer> put = new LinkedHashMap<>();
        put.put("A", 100);
        put.put("B", 300);
        put.put("C", 300);
        put.put("D", 50);
        List<Poker.Pot> pots = Poker.pots(put, new HashSet<>(Arrays.asList("A", "B", "C")));
        assertEquals(2, pots.size());
        assertEquals(350, pots.get(0).amount);
        assertEquals(Arrays.asList("A", "B", "C"), pots.get(0).eligible);
        assertEquals(400, pots.get(1).amount);
        assertEquals(Arrays.asList("B", "C"), pots.get(1).eligible);
    }

    @Test
    public void headsUpTheSeatLeftTakesThePotWhenTheOtherLeaves() throws Exception {
        Table t = new Table("holdem");
        Holdem h = (Holdem) t.game;
        String ann = t.join("ANN");
        String bo = t.join("BO");
        t.ok();
        // The seat not on the clock leaves, and its blind goes to the one on the clock.
        String stays = h.toAct, leaves = stays.equals(ann) ? bo : ann;
        int blind = h.seats.get(leaves).put;
        h.remove(leaves);

        JSONObject s = t.send(stays, "state");
        assertEquals("showdown", s.getString("phase"));
        assertEquals(1000 + blind, s.getInt("chips"));
    }

    private static void hole(Holdem h, String id, String c1, String c2) {
        h.seats.get(id).cards.clear();
        h.seats.get(id).cards.addAll(Arrays.asList(c1, c2));
    }
}
