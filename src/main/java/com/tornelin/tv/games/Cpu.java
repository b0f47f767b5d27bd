package com.tornelin.tv.games;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The computer players: each CPU seat is a phone that never leaves. It joins, polls its state and
 * sends the moves the game's strategy picks, all through the same requests a phone makes.
 */
public final class Cpu {

    /** What a game gives its CPU players. */
    public interface Host {
        /** The game id every request carries. */
        String game();

        /** Answer one phone request, as the phone link would. */
        Json request(JSONObject in);

        /** The move for a seat's state, or null to wait; {@code mine} is that seat's memory. */
        Json strategy(Json state, Map<String, Object> mine);

        /** A CPU seat has joined under this id. */
        void seated(String id);

        /** Take this seat out of the game. */
        void remove(String id);

        /** The table waits for the host's OK. */
        boolean waiting();

        /** Press OK for the host. */
        void next();
    }

    /** Friendly names, each at most 11 characters so a " 2" suffix still fits a 14-character name. */
    private static final String[] ROSTER = {
        "ROBO", "PIXEL", "BLIP", "ZIGGY", "NOVA", "COSMO", "GIZMO", "SPARKY", "WIDGET", "ECHO",
    };
    /** How often the seats look at their state. */
    static final long TICK_MS = 400;
    /** The pause before a move that names no {@code think} time. */
    static final long PAUSE_MS = 700;
    /** How long the table must wait on the host before a CPU presses OK. */
    static final long NEXT_MS = 3000;

    private final Host host;
    private final Kit.Timers timers = new Kit.Timers();
    /** Seat ids, oldest first, so remove() takes the newest. */
    private final List<String> seats = new ArrayList<>();
    private final Map<String, String> names = new HashMap<>();
    private final Map<String, Map<String, Object>> memory = new HashMap<>();
    /** Seats with a move on its way; they skip their state polls until it is sent. */
    private final List<String> pending = new ArrayList<>();
    private boolean on;
    /** When the table started waiting on the host, or 0 while it isn't. */
    private long waitingSince;

    public Cpu(Host host) {
        this.host = host;
    }

    /** Start the think loop. */
    public void start() {
        if (on) {
            return;
        }
        on = true;
        timers.reopen();
        timers.later(TICK_MS, this::tick);
    }

    /** Stop the loop, drop pending moves and forget every seat (the game clears its players). */
    public void stop() {
        on = false;
        timers.close();
        seats.clear();
        names.clear();
        memory.clear();
        pending.clear();
        waitingSince = 0;
    }

    public int count() {
        return seats.size();
    }

    /** Seat a CPU under an unused roster name; returns the line to show, an error, or "". */
    public String add() {
        for (String n : ROSTER) {
            if (!used(n)) {
                return add(n);
            }
        }
        // Every roster name is out: the game numbers the repeat.
        return add(ROSTER[seats.size() % ROSTER.length]);
    }

    /** Seat a CPU under {@code name} at once; returns the line to show, an error, or "". */
    public String add(String name) {
        Json r = host.request(new JSONObject(Json.obj().set("game", host.game()).set("op", "join")
                .set("name", name).set("cpu", true)));
        if (!r.bool("ok")) {
            return r.text("error");
        }
        String id = r.text("id");
        seats.add(id);
        names.put(id, r.text("name"));
        memory.put(id, new HashMap<>());
        host.seated(id);
        return r.text("name") + " JOINS";
    }

    /** Take out the newest CPU; returns its name, or "" when there is none. */
    public String remove() {
        if (seats.isEmpty()) {
            return "";
        }
        String id = seats.get(seats.size() - 1);
        String name = names.get(id);
        forget(id);
        host.remove(id);
        return name;
    }

    /** A roster name is used when a seat has it, bare or numbered. */
    private boolean used(String n) {
        for (String name : names.values()) {
            if (name.equals(n) || name.startsWith(n + " ")) {
                return true;
            }
        }
        return false;
    }

    private void forget(String id) {
        seats.remove(id);
        names.remove(id);
        memory.remove(id);
        pending.remove(id);
    }

    private void tick() {
        if (!on) {
            return;
        }
        // A copy: a seat the game dropped is forgotten during the walk.
        for (String id : new ArrayList<>(seats)) {
            if (!pending.contains(id)) {
                think(id);
            }
        }
        if (!seats.isEmpty() && host.waiting()) {
            long now = SystemClock.uptimeMillis();
            if (waitingSince == 0) {
                waitingSince = now;
            } else if (now - waitingSince >= NEXT_MS) {
                waitingSince = 0;
                host.next();
            }
        } else {
            waitingSince = 0;
        }
        timers.later(TICK_MS, this::tick);
    }

    /** Read one seat's state and schedule the strategy's move, if any. */
    private void think(String id) {
        Json state = host.request(new JSONObject(Json.obj().set("game", host.game()).set("id", id)
                .set("op", "state")));
        if (state.bool("rejoin")) {
            forget(id);
            return;
        }
        if (!state.bool("ok")) {
            return;
        }
        Json move = host.strategy(state, memory.get(id));
        if (move == null) {
            return;
        }
        Object think = move.remove("think");
        pending.add(id);
        timers.later(think instanceof Number ? ((Number) think).longValue() : PAUSE_MS, () -> {
            pending.remove(id);
            // A seat removed while it thought sends nothing.
            if (seats.contains(id)) {
                host.request(new JSONObject(move.set("game", host.game()).set("id", id)));
            }
        });
    }
}
