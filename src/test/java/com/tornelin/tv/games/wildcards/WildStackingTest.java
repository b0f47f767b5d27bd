package com.tornelin.tv.games.wildcards;

import static org.junit.Assert.assertEquals;

import com.tornelin.tv.games.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** +2s stack onto the next player while STACKING is on; with it off the next player draws at once. */
@RunWith(RobolectricTestRunner.class)
public class WildStackingTest {

    @Test
    public void plusTwosStackWhenOnAndHitAtOnceWhenOff() throws Exception {
        Table t = new Table("cards");
        WildCards w = (WildCards) t.game;
        String ann = t.join("ANN");
        String bo = t.join("BO");
        String cy = t.join("CY");
        t.ok();
        // A known deal, ANN to play on a red 3.
        WildCards.Card annRed2 = new WildCards.Card(201, "r", "draw2"), annBlue2 = new WildCards.Card(202, "b", "draw2");
        WildCards.Card boBlue2 = new WildCards.Card(211, "b", "draw2"), boGreen5 = new WildCards.Card(212, "g", "5");
        hand(w, ann, annRed2, annBlue2, new WildCards.Card(203, "r", "7"));
        hand(w, bo, boBlue2, boGreen5, new WildCards.Card(213, "y", "2"));
        hand(w, cy, new WildCards.Card(221, "g", "9"), new WildCards.Card(222, "y", "4"));
        w.discard = new ArrayList<>(List.of(new WildCards.Card(200, "r", "3")));
        w.color = "r";
        w.drawPile = new ArrayList<>();
        for (int i = 0; i < 20; i++) w.drawPile.add(new WildCards.Card(300 + i, "y", String.valueOf(i % 10)));
        w.turn = 0;
        w.dir = 1;
        w.stacking = true;

        play(t, ann, annRed2);
        JSONObject s = t.send(bo, "state");
        assertEquals(2, s.getInt("stack"));
        assertEquals("only a +2 goes on a +2", "[211]", s.getJSONArray("playable").toString());
        assertEquals("STACK A +2 OR +4, OR TAKE 2", t.answer(bo, "play", "card", boGreen5.id).getString("error"));
        play(t, bo, boBlue2);
        assertEquals(4, t.send(cy, "state").getInt("stack"));
        t.send(cy, "draw");                   // CY can't stack: takes all four, loses the turn
        s = t.send(cy, "state");
        assertEquals(6, s.getJSONArray("hand").length());
        assertEquals(0, s.getInt("stack"));
        assertEquals(ann, s.getString("turn"));

        w.choose("stack", +1);                            // the menu's STACKING +2 / +4: off
        play(t, ann, annBlue2);                          // BO draws two at once and is skipped
        s = t.send(bo, "state");
        assertEquals(4, s.getJSONArray("hand").length());
        assertEquals(0, s.getInt("stack"));
        assertEquals(cy, s.getString("turn"));
    }

    private static void hand(WildCards w, String id, WildCards.Card... cards) {
        w.seats.get(id).hand.clear();
        w.seats.get(id).hand.addAll(Arrays.asList(cards));
    }

    /** A card played, which must not be refused. */
    private static void play(Table t, String id, WildCards.Card c) throws Exception {
        t.send(id, "play", "card", c.id);
    }
}
