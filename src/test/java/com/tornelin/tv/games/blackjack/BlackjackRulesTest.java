package com.tornelin.tv.games.blackjack;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.tornelin.tv.games.GamesActivity;
import com.tornelin.tv.games.party.PartyScreen;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The dealer's drawing rule and the payouts, over phones' requests at a stacked shoe. */
@RunWith(RobolectricTestRunner.class)
public class BlackjackRulesTest {

    @Test
    public void dealerHitsSoft16StandsOnSoft17AndPaysBlackjackPushAndBust() throws Exception {
        GamesActivity a = Robolectric.buildActivity(GamesActivity.class,
                new Intent().putExtra("rc.game", "blackjack")).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        Blackjack bj = (Blackjack) ((PartyScreen) root.getChildAt(root.getChildCount() - 1)).game();
        String ann = send(bj, null, "join", "name", "ANN").getString("id");
        String bo = send(bj, null, "join", "name", "BO").getString("id");
        String cy = send(bj, null, "join", "name", "CY").getString("id");
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals("bet", send(bj, ann, "state").getString("phase"));
        // Drawn from the end: ANN T 7, BO A K, CY T 6, the dealer A 5 (soft 16); then CY's hit K,
        // the dealer's hit A (soft 17, where the table says it stands), and a T that only a dealer
        // hitting soft 17 would take.
        bj.shoe.clear();
        bj.shoe.addAll(Arrays.asList("5d", "Tc", "Ac", "Kd", "5h", "6d", "Ks", "7s", "Ah", "Td", "As", "Ts"));
        for (String id : new String[]{ann, bo, cy}) {
            send(bj, id, "bet", "amount", "clear");
            send(bj, id, "bet", "amount", 100);
            send(bj, id, "ready");
        }
        send(bj, ann, "stand");
        send(bj, cy, "hit");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        JSONObject s = send(bj, ann, "state");
        assertEquals("done", s.getString("phase"));
        assertEquals("[\"Ah\",\"5h\",\"Ac\"]", s.getJSONObject("dealer").getJSONArray("cards").toString());
        assertEquals("PUSH", hand(s).getString("result"));
        assertEquals(1000, s.getInt("chips"));
        s = send(bj, bo, "state");
        assertEquals("BLACKJACK +150", hand(s).getString("result"));   // 3:2
        assertEquals(1150, s.getInt("chips"));
        s = send(bj, cy, "state");
        assertEquals("BUST", hand(s).getString("result"));
        assertEquals(900, s.getInt("chips"));
    }

    private static JSONObject hand(JSONObject state) throws Exception {
        return state.getJSONArray("hands").getJSONObject(0);
    }

    /** One phone request: {game, id, op} and an optional field. */
    private static JSONObject send(Blackjack bj, String id, String op, Object... field) throws Exception {
        JSONObject in = new JSONObject().put("game", "blackjack").put("op", op);
        if (id != null) in.put("id", id);
        if (field.length > 0) in.put((String) field[0], field[1]);
        JSONObject out = new JSONObject(bj.handle(in));
        assertEquals(op + ": " + out.optString("error"), "", out.optString("error"));
        return out;
    }
}
