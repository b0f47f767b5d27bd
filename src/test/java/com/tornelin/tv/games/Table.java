package com.tornelin.tv.games;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.tornelin.tv.games.party.Party;
import com.tornelin.tv.games.party.PartyScreen;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Test helper: a party game opened as rc.game opens it, with phones' requests sent to its handler. */
public final class Table {
    public final Party game;
    private final GamesActivity activity;

    public Table(String id) {
        activity = Robolectric.buildActivity(GamesActivity.class, new Intent().putExtra("rc.game", id)).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        game = ((PartyScreen) root.getChildAt(root.getChildCount() - 1)).game();
    }

    /** A phone joins under this name; its player id. */
    public String join(String name) throws Exception {
        return send(null, "join", "name", name).getString("id");
    }

    /** OK on the TV's remote, which starts the round once the phones are in. */
    public void ok() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
    }

    /** One phone request, {game, id, op} and an optional field, that must not be refused. */
    public JSONObject send(String id, String op, Object... field) throws Exception {
        JSONObject out = answer(id, op, field);
        assertEquals(op + ": " + out.optString("error"), "", out.optString("error"));
        return out;
    }

    /** One phone request, and the answer as it comes, refusals included. */
    public JSONObject answer(String id, String op, Object... field) throws Exception {
        JSONObject in = new JSONObject().put("game", game.id()).put("op", op);
        if (id != null) in.put("id", id);
        if (field.length > 0) in.put((String) field[0], field[1]);
        return new JSONObject(game.handle(in));
    }
}
