package com.tornelin.tv.games.blackjack;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tornelin.tv.games.Table;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dealer's drawing rule and the payouts, over phones' requests at a stacked shoe. */
@RunWith(RobolectricTestRunner.class)
public class BlackjackRulesTest {

    @Test
    public void dealerHitsSoft16StandsOnSoft17AndPaysBlackjackPushAndBust() throws Exception {
        Table t = new Table("blackjack");
        Blackjack bj = (Blackjack) t.game;
        String ann = t.join("ANN");
        String bo = t.join("BO");
        String cy = t.join("CY");
        t.ok();
        assertEquals("bet", t.send(ann, "state").getString("phase"));
        // Drawn from the end: ANN T 7, BO A K, CY T 6, the dealer A 5 (soft 16); then CY's hit K,
        // the dealer's hit A (soft 17, where the table says it stands), and a T that only a dealer
        // hitting soft 17 would take.
        bj.shoe.clear();
        bj.shoe.addAll(Arrays.asList("5d", "Tc", "Ac", "Kd", "5h", "6d", "Ks", "7s", "Ah", "Td", "As", "Ts"));
        for (String id : new String[]{ann, bo, cy}) {
            t.send(id, "bet", "amount", "clear");
            t.send(id, "bet", "amount", 100);
            t.send(id, "ready");
        }
        t.send(ann, "stand");
        t.send(cy, "hit");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        JSONObject s = t.send(ann, "state");
        assertEquals("done", s.getString("phase"));
        assertEquals("[\"Ah\",\"5h\",\"Ac\"]", s.getJSONObject("dealer").getJSONArray("cards").toString());
        assertEquals("PUSH", hand(s).getString("result"));
        assertEquals(1000, s.getInt("chips"));
        s = t.send(bo, "state");
        assertEquals("BLACKJACK +150", hand(s).getString("result"));   // 3:2
        assertEquals(1150, s.getInt("chips"));
        s = t.send(cy, "state");
        assertEquals("BUST", hand(s).getString("result"));
        assertEquals(900, s.getInt("chips"));
    }

    @Test
    public void aNaturalOnAnOddBetTellsTheChipsItPays() throws Exception {
        Table t = new Table("blackjack");
        Blackjack bj = (Blackjack) t.game;
        String ann = t.join("ANN");
        t.ok();
        // Drawn from the end: ANN A, the dealer 9, ANN K, the dealer 8.
        bj.shoe.clear();
        bj.shoe.addAll(Arrays.asList("8h", "Kd", "9c", "As"));
        t.send(ann, "bet", "amount", "clear");
        t.send(ann, "bet", "amount", 25);
        t.send(ann, "ready");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        JSONObject s = t.send(ann, "state");
        assertEquals("BLACKJACK +37", hand(s).getString("result"));   // 3:2 rounded down
        assertEquals(1037, s.getInt("chips"));
        assertEquals("YOU WIN 37!", s.getJSONObject("message").getString("text"));
    }

    private static JSONObject hand(JSONObject state) throws Exception {
        return state.getJSONArray("hands").getJSONObject(0);
    }
}
