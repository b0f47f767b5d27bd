package com.tornelin.tv.games.wildcards;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.tornelin.tv.games.GamesActivity;
import com.tornelin.tv.games.party.PartyScreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** +2s stack onto the next player while STACKING is on; with it off the next player draws at once. */
@RunWith(RobolectricTestRunner.class)
public class WildStackingTest {

    @Test
    public void plusTwosStackWhenOnAndHitAtOnceWhenOff() throws Exception {
        GamesActivity a = Robolectric.buildActivity(GamesActivity.class,
                new Intent().putExtra("rc.game", "cards")).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        WildCards w = (WildCards) ((PartyScreen) root.getChildAt(root.getChildCount() - 1)).game();
        String ann = send(w, null, "join", "name", "ANN").getString("id");
        String bo = send(w, null, "join", "name", "BO").getString("id");
        String cy = send(w, null, "join", "name", "CY").getString("id");
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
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

        play(w, ann, annRed2);
        JSONObject s = send(w, bo, "state");
        assertEquals(2, s.getInt("stack"));
        assertEquals("only a +2 goes on a +2", "[211]", s.getJSONArray("playable").toString());
        assertEquals("STACK A +2 OR +4, OR TAKE 2", send(w, bo, "play", "card", boGreen5.id).getString("error"));
        play(w, bo, boBlue2);
        assertEquals(4, send(w, cy, "state").getInt("stack"));
        send(w, cy, "draw");                   // CY can't stack: takes all four, loses the turn
        s = send(w, cy, "state");
        assertEquals(6, s.getJSONArray("hand").length());
        assertEquals(0, s.getInt("stack"));
        assertEquals(ann, s.getString("turn"));

        w.choose("stack", +1);                            // the menu's STACKING +2 / +4: off
        play(w, ann, annBlue2);                          // BO draws two at once and is skipped
        s = send(w, bo, "state");
        assertEquals(4, s.getJSONArray("hand").length());
        assertEquals(0, s.getInt("stack"));
        assertEquals(cy, s.getString("turn"));
    }

    private static void hand(WildCards w, String id, WildCards.Card... cards) {
        w.seats.get(id).hand.clear();
        w.seats.get(id).hand.addAll(Arrays.asList(cards));
    }

    private static void play(WildCards w, String id, WildCards.Card c) throws Exception {
        assertEquals("", send(w, id, "play", "card", c.id).optString("error"));
    }

    /** One phone request: {game, id, op} and an optional field. */
    private static JSONObject send(WildCards w, String id, String op, Object... field) throws Exception {
        JSONObject in = new JSONObject().put("game", "cards").put("op", op);
        if (id != null) in.put("id", id);
        if (field.length > 0) in.put((String) field[0], field[1]);
        return new JSONObject(w.handle(in));
    }
}
