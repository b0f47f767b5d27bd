/*
 * Saves a game in progress as one JSON string under a single SharedPreferences key, then restores
 * it. write captures the game-wide fields, each seat in turn order, per-space owner, level and
 * loan arrays, and both deck orders. read hands that object back only when its version matches and
 * the seat and owner arrays exist. summary and the seat getters let a caller describe a save
 * before loading it. restore copies the object into a LandRush, rebuilding turnOrder before it
 * resolves owners, because owners are stored as positions in that order.
 */
package com.tornelin.tv.games.landrush;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Land Rush's mid-game save: one JSON slot in SharedPreferences.
 *
 * <p>Seats are stored in turn order; property ownership is stored as a seat
 * INDEX (-1 = bank), alongside each property's level and loan flag, in arrays
 * indexed by board space.</p>
 */
final class LandSave {

    private LandSave() {}

    static final String KEY = "landrush.save";
    /**
     * read rejects any save whose "v" differs from this, so a stored save with a different value
     * is treated as absent.
     */
    private static final int VERSION = 2;

    static void write(LandRush g, SharedPreferences prefs) {
        try {
            JSONObject root = new JSONObject();
            root.put("v", VERSION);
            root.put("full", g.full);
            root.put("mins", g.mins);
            root.put("played", g.playedMs);
            root.put("lastLap", g.lastLap);
            root.put("round", g.round);
            root.put("cur", g.cur);
            root.put("busts", g.bustCount);
            root.put("at", System.currentTimeMillis());

            List<String> ring = g.turnOrder;
            JSONArray seats = new JSONArray();
            for (String key : ring) {
                LandRush.Seat s = g.seat(key);
                JSONObject o = new JSONObject();
                o.put("name", s.name);
                o.put("cpu", s.cpu);
                o.put("token", s.token);
                o.put("cash", s.cash);
                o.put("pos", s.pos);
                o.put("lost", s.lost);
                o.put("why", s.lostWhy);
                o.put("jailed", s.jailed);
                o.put("tries", s.tries);
                o.put("busted", s.busted);
                o.put("order", s.bustOrder);
                seats.put(o);
            }
            root.put("seats", seats);

            JSONArray owner = new JSONArray(), level = new JSONArray(), loan = new JSONArray();
            for (int i = 0; i < Land.N; i++) {
                // A space's owner is written as its seat's position in turnOrder, or -1 for the
                // bank. indexOf also yields -1 for a key missing from turnOrder, and restore reads
                // that as bank.
                owner.put(g.owner[i] == null ? -1 : ring.indexOf(g.owner[i]));
                level.put(g.level[i]);
                loan.put(g.loan[i]);
            }
            root.put("owner", owner);
            root.put("level", level);
            root.put("loan", loan);
            root.put("talk", ints(g.talkDeck));
            root.put("court", ints(g.courtDeck));

            // apply() queues the write without blocking. Any exception while building the JSON is
            // caught and logged, so a failed save does not stop play.
            prefs.edit().putString(KEY, root.toString()).apply();
        } catch (Exception e) {
            Log.w("TorneLin", "landrush: save failed", e);
        }
    }

    private static JSONArray ints(List<Integer> list) {
        JSONArray a = new JSONArray();
        for (int v : list) a.put(v);
        return a;
    }

    /** The stored save, or null when absent/unreadable. */
    static JSONObject read(SharedPreferences prefs) {
        String raw = prefs.getString(KEY, null);
        if (raw == null) return null;
        try {
            JSONObject root = new JSONObject(raw);
            // A save with a different version, or one missing either array, returns null just like
            // a parse failure does.
            if (root.optInt("v") == VERSION
                    && root.optJSONArray("seats") != null
                    && root.optJSONArray("owner") != null) return root;
        } catch (Exception ignored) {}
        return null;
    }

    static void clear(SharedPreferences prefs) {
        prefs.edit().remove(KEY).apply();
    }

    // -------------------------------------------------------------- display

    static String summary(JSONObject root) {
        int alive = 0;
        JSONArray seats = root.optJSONArray("seats");
        for (int i = 0; seats != null && i < seats.length(); i++) {
            if (!seats.optJSONObject(i).optBoolean("busted")) alive++;
        }
        // For example, a "played" of 15,120,000 ms is 252 minutes, which prints as "4 HR 12 MIN".
        long mins = root.optLong("played") / 60000L;
        String played = mins >= 60 ? (mins / 60) + " HR " + (mins % 60) + " MIN" : mins + " MIN";
        return "SAVED " + (root.optBoolean("full") ? "FULL" : "QUICK")
                + " GAME · " + alive + " PLAYERS · " + played;
    }

    static String name(JSONObject root, int i) { return seat(root, i).optString("name"); }

    static boolean cpu(JSONObject root, int i) { return seat(root, i).optBoolean("cpu"); }

    static boolean busted(JSONObject root, int i) { return seat(root, i).optBoolean("busted"); }

    /**
     * Expects a root that passed read's checks, which guarantee the seats array exists.
     */
    static int seats(JSONObject root) { return root.optJSONArray("seats").length(); }

    private static JSONObject seat(JSONObject root, int i) {
        return root.optJSONArray("seats").optJSONObject(i);
    }

    // ------------------------------------------------------------- restore

    /**
     * Rebuild a game from {@code root}: {@code keys[i]} is the seat key for
     * seat {@code i}; a null gets a generated key.
     */
    static void restore(LandRush g, JSONObject root, String[] keys) {
        g.full = root.optBoolean("full");
        g.mins = root.optInt("mins", g.mins);
        g.playedMs = root.optLong("played");
        g.lastLap = root.optBoolean("lastLap");
        g.round = Math.max(1, root.optInt("round", 1));
        g.bustCount = root.optInt("busts");
        g.turnOrder.clear();
        int n = seats(root);
        for (int i = 0; i < n; i++) {
            JSONObject o = seat(root, i);
            // keys needs at least as many entries as there are saved seats. With a null entry,
            // seat 2 gets the key "seat-2-" followed by g.gameNo.
            String key = keys[i] != null ? keys[i] : "seat-" + i + "-" + g.gameNo;
            LandRush.Seat s = g.seat(key);
            s.name = o.optString("name");
            s.cpu = o.optBoolean("cpu");
            // A save without a token falls back to i % 6, so seats cycle through the six tokens.
            s.token = o.optInt("token", i % 6);
            s.cash = o.optInt("cash");
            s.pos = Math.max(0, Math.min(Land.N - 1, o.optInt("pos")));
            s.lost = o.optInt("lost");
            s.lostWhy = o.optString("why");
            s.jailed = o.optBoolean("jailed");
            s.tries = Math.max(0, Math.min(2, o.optInt("tries")));
            s.busted = o.optBoolean("busted");
            s.bustOrder = o.optInt("order");
            // Every restored seat is marked as playing. The doubles streak is not saved, so it
            // restarts at zero.
            s.playing = true;
            s.doubles = 0;
            g.turnOrder.add(key);
        }

        JSONArray owner = root.optJSONArray("owner");
        JSONArray level = root.optJSONArray("level");
        JSONArray loan = root.optJSONArray("loan");
        for (int i = 0; i < Land.N; i++) {
            int o = owner.optInt(i, -1);
            // An owner index outside 0..n-1, or a missing entry (read as -1), leaves the space
            // with the bank.
            g.owner[i] = (o >= 0 && o < n) ? g.turnOrder.get(o) : null;
            // Levels are clamped to 0..5, and a save without a level array restores every space to
            // 0.
            g.level[i] = level == null ? 0 : Math.max(0, Math.min(5, level.optInt(i)));
            g.loan[i] = loan != null && loan.optBoolean(i);
        }

        // Only ids that fit the deck are kept. With 16 Lake Talk cards, values 0 through 15
        // survive and any others are dropped.
        deck(root.optJSONArray("talk"), g.talkDeck, Land.TALK_CARDS.length);
        deck(root.optJSONArray("court"), g.courtDeck, Land.COURT_CARDS.length);
        // Clamps the current seat to 0..n-1. With zero seats, min(-1, cur) is -1 and max lifts it
        // to 0.
        g.cur = Math.max(0, Math.min(n - 1, root.optInt("cur")));
    }

    private static void deck(JSONArray ids, List<Integer> target, int max) {
        target.clear();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            int v = ids.optInt(i, -1);
            if (v >= 0 && v < max) target.add(v);
        }
    }

    /** Play time as "4 HR 12 MIN" or "12 MIN". */
    static String clockWord(long ms) {
        long m = ms / 60000L;
        // Produces the same text as the play time in summary, but formats it with Locale.US so the
        // digits stay ASCII.
        if (m >= 60) return String.format(Locale.US, "%d HR %d MIN", m / 60, m % 60);
        return m + " MIN";
    }
}
