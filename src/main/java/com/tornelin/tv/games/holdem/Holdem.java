package com.tornelin.tv.games.holdem;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.SystemClock;

import com.tornelin.tv.games.Game;
import com.tornelin.tv.games.GameMenu;
import com.tornelin.tv.games.Json;
import com.tornelin.tv.games.Kit;
import com.tornelin.tv.games.party.Party;
import com.tornelin.tv.games.party.PartyScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.json.JSONObject;

/**
 * Texas hold'em - no-limit, 2-9 phones. The TV is the table; every action happens on a phone.
 *
 * State machine:
 *   lobby    - host presses OK to deal
 *   hand     - a betting round; toAct is the seat on the clock (30s, then auto check/fold)
 *   showdown - between hands: the pot is awarded; OK deals the next hand
 *   over     - one player holds every chip; OK for a new game
 */
public final class Holdem extends Party {

    // ---- Blind levels and starting stacks, chosen from the menu ----
    static final int[][] BLINDS = {{5, 10}, {10, 20}, {25, 50}, {50, 100}};
    static final int[] STACKS = {500, 1000, 2000, 5000};
    static final long ACTION_MS = 30000L;
    /** Deal pacing, ms per card. */
    static final long DEAL_GAP = 110;
    int blindsPref = 1, stackPref = 1000;

    // ---- Session state ----
    String phase = "lobby";
    int hand = 0;                    // hand number, 0 until dealt
    int deals = 0;                   // hands dealt this session, never reset
    final List<String> deck = new ArrayList<>();
    final List<String> board = new ArrayList<>();
    /** Per-board-card reveal time, for the staggered flip. */
    final List<Long> boardAt = new ArrayList<>();
    int street = 0;                  // 0 pre-flop, 1 flop, 2 turn, 3 river (4 = showdown)
    int button = -1;                 // index into inHand of the dealer; advances per hand
    /** Per-seat round/hand state, reset each hand. */
    static final class Seat {
        int chips, bet, put;         // bet = this round's amount (building toward `bet`); put = all-hand total
        final List<String> cards = new ArrayList<>();
        boolean folded = true, allin, acted;
        String last = "";            // "CHECK", "CALL 40", "FOLD" ... shown next to the seat
        String hand = "";            // score name at showdown
        /** When this seat's hole cards leave the dealer, for the staggered deal flight. */
        long dealtAt;
    }
    final Map<String, Seat> seats = new HashMap<>();
    List<String> inHand = new ArrayList<>();   // players dealt in, in seat order
    int bet;                         // the current round's bet everyone must match
    int minRaise;                    // size of the last full raise (re-raise rule)
    String toAct;                    // whose turn to act, this phase
    long actionAt;                   // when toAct's clock started
    boolean runout;                  // no betting possible: the board runs out on its own
    List<Result> results;            // showdown/last-standing summary, { winners, text }
    String champion;                 // id, set when the game is over

    public Holdem(Game.Host host) {
        super(host);
        setup();
    }

    @Override public String id() { return "holdem"; }
    @Override public String title() { return "HOLD'EM"; }
    @Override protected String blurb() {
        return "No-limit Texas hold'em. Your two cards are on your phone; the TV is the table. "
                + "The blinds move round with the dealer button, all-ins make side pots, and the last "
                + "player with chips wins the game.";
    }
    @Override protected String meta() { return "2-9 PLAYERS"; }
    @Override protected String welcome() { return "Welcome to Hold'em night. Scan the code and take a seat."; }
    @Override protected String[] steps() { return new String[]{"SCAN", "TYPE YOUR NAME", "TAKE A SEAT"}; }
    @Override protected String lobbyNote() { return "OK TO DEAL THE FIRST HAND"; }

    @Override protected int bpm() { return 84; }
    @Override protected int min() { return 2; }
    @Override protected int max() { return 9; }

    @Override protected String phase() { return phase; }

    @Override protected void loadPrefs(SharedPreferences p) {
        blindsPref = p.getInt("holdem.blinds", 1);
        stackPref = p.getInt("holdem.stack", 1000);
    }
    @Override protected void savePrefs(SharedPreferences.Editor e) {
        e.putInt("holdem.blinds", blindsPref).putInt("holdem.stack", stackPref);
    }

    @Override protected void reset() {
        phase = "lobby"; hand = 0; deck.clear(); board.clear(); boardAt.clear(); button = -1;
        seats.clear(); inHand = new ArrayList<>(); street = 0; toAct = null; bet = 0;
        minRaise = 0; actionAt = 0; results = null; champion = null; runout = false;
    }

    Seat seat(PPlayer p) { return seat(p.id); }
    Seat seat(String id) {
        Seat s = seats.get(id);
        if (s == null) { s = new Seat(); seats.put(id, s); }
        return s;
    }

    int[] blinds() {
        int b = blindsPref;
        // An out-of-range saved pref falls back to 10/20.
        return (b >= 0 && b < BLINDS.length) ? BLINDS[b] : BLINDS[1];
    }

    /** inHand players who haven't folded (all-in players included). */
    List<String> live() {
        List<String> out = new ArrayList<>();
        for (String id : inHand) if (!seat(id).folded) out.add(id);
        return out;
    }

    /** Can still make a decision this round (not folded, not all-in). */
    private boolean canAct(String id) { Seat s = seat(id); return !s.folded && !s.allin; }

    /** Total in the pot right now = everyone's put. */
    int potTotal() { int t = 0; for (String id : inHand) t += seat(id).put; return t; }

    /** Next seat after `id` in seat order (wrapping) matching `pred`, or null. */
    private String nextFrom(String id, Test pred) {
        int n = inHand.size();
        if (n == 0) return null;
        int i = inHand.indexOf(id);
        for (int k = 1; k <= n; k++) {
            // The double modulo keeps the index non-negative. An id not in inHand gives i = -1, so
            // the scan starts from the first seat.
            String cand = inHand.get(((i + k) % n + n) % n);
            if (pred.ok(cand)) return cand;
        }
        return null;
    }

    @FunctionalInterface private interface Test { boolean ok(String id); }

    String name(String id) { PPlayer p = player(id); return p == null ? "?" : p.name; }

    // ---- Seating ----
    @Override protected void onJoin(PPlayer p) {
        Seat s = seat(p);
        // A fresh seat mid-hand waits (it's never dealt in); chips are set for the next deal.
        if ("lobby".equals(phase) || s.chips == 0) s.chips = stackPref;
    }
    @Override protected void onLeave(PPlayer p) {
        Seat s = seats.get(p.id);
        if (s == null) return;
        // Walked mid-hand: they fold if dealt in; the action moves on if it was their turn.
        if (inHand.contains(p.id) && !s.folded) {
            s.folded = true;
            if (p.id.equals(toAct) || ("hand".equals(phase) && live().size() == 1)) advance();
        }
    }

    @Override protected void publicPlayer(Json o, PPlayer p) {
        Seat s = seat(p);
        o.set("chips", s.chips).set("bet", s.bet).set("folded", s.folded).set("allin", s.allin)
                .set("last", s.last);
    }

    @Override protected void stateFor(Json o, PPlayer p) {
        Seat me = seat(p);
        boolean yourTurn = p.id.equals(toAct) && "hand".equals(phase);
        int toCall = Math.max(0, bet - me.bet);
        int big = blinds()[1];
        int maxTo = me.bet + me.chips;
        // This matches the check in op(). After a new street minRaise is 0, so the minimum becomes
        // the big blind. It is capped at the stack, so a short seat sees its all-in.
        int minTo = Math.min(maxTo, bet + Math.max(minRaise, big));
        List<Json> res = null;
        if (results != null) {
            res = new ArrayList<>();
            for (Result r : results) res.add(Json.obj().set("winners", new ArrayList<>(r.winners))
                    .set("text", r.text));
        }
        o.set("phase", phase).set("hand", hand)
                .set("street", street >= 0 && street < STREETS.length ? STREETS[street] : "")
                .set("cards", new ArrayList<>(me.cards))
                .set("board", new ArrayList<>(board))
                .set("chips", me.chips).set("myBet", me.bet).set("pot", potTotal())
                .set("folded", me.folded).set("inHand", inHand.contains(p.id))
                .set("yourTurn", yourTurn)
                .set("toActName", toAct != null && player(toAct) != null ? player(toAct).name : "")
                .set("toCall", toCall).set("canCheck", yourTurn && toCall == 0)
                .set("minRaiseTo", minTo).set("maxRaiseTo", maxTo)
                .set("canRaise", yourTurn && me.chips > toCall)
                .set("bb", big)
                .set("results", res)
                .set("champion", champion != null && player(champion) != null ? player(champion).name : "");
    }

    static final String[] STREETS = {"PRE-FLOP", "THE FLOP", "THE TURN", "THE RIVER"};

    // ---- Hand lifecycle ----
    @Override protected void primary() {
        if ("lobby".equals(phase) || "showdown".equals(phase)) startHand();
        else if ("over".equals(phase)) newGame();
    }

    @Override public boolean clockOn() { return "hand".equals(phase) && toAct != null; }
    long clockLeft() { return ACTION_MS - (System.currentTimeMillis() - actionAt); }

    @Override protected void frame(long now) {
        // The action clock: time's up means a fold, or a free check if nothing was being bet at you.
        if ("hand".equals(phase) && toAct != null && now - actionAt > ACTION_MS) {
            PPlayer p = player(toAct);
            Seat s = seat(toAct);
            // A departed player can't send an op, so the fold is applied directly.
            if (p == null) { s.folded = true; advance(); return; }
            tell(p, "TIME'S UP");
            JSONObject o = new JSONObject();
            // JSONObject.put declares a checked JSONException.
            try { o.put("op", bet - s.bet > 0 ? "fold" : "check"); } catch (Exception ignored) {}
            op(p, o);   // routes back through advance() via the normal action path
        }
    }

    private void newGame() {
        for (PPlayer p : list()) {
            Seat s = seat(p);
            s.chips = stackPref; s.bet = 0; s.put = 0; s.cards.clear();
            s.folded = true; s.allin = false; s.last = "";
        }
        hand = 0; button = -1; champion = null; results = null;
        phase = "lobby";
        // hand is 0 here, so with fewer than two stacks the table stays in the lobby with a notice
        // instead of crowning anyone.
        startHand();
    }

    private void startHand() {
        // Eligible: seated and with chips. Out of chips sits out until the next full game.
        List<String> eligible = new ArrayList<>();
        for (String id : order) if (players.containsKey(id) && seat(id).chips > 0) eligible.add(id);
        if (eligible.size() < 2) {
            // hand > 0 stops a lone seated player from being crowned before any hand is dealt.
            if (eligible.size() == 1 && hand > 0) {
                champion = eligible.get(0); phase = "over"; fanfare(); applause(4f); confetti();
                speak(name(eligible.get(0)) + " is the champion!");
            } else news("HOLD'EM NEEDS TWO PLAYERS WITH CHIPS");
            return;
        }
        // Advance the button to the next still-eligible seat after the last dealer.
        String dealer = button >= 0 && button < inHand.size() ? inHand.get(button) : null;
        inHand = eligible;
        int n = order.size();
        // No previous dealer, or one no longer in order, gives -1, so the first eligible seat in
        // order takes the button.
        int start = dealer == null ? -1 : order.indexOf(dealer);
        int bIdx = 0;
        for (int k = 1; k <= n; k++) {
            String cand = order.get(((start + k) % n + n) % n);
            if (eligible.contains(cand)) { bIdx = eligible.indexOf(cand); break; }
        }
        button = bIdx;
        hand++; deals++;
        phase = "hand";
        street = 0;
        board.clear(); boardAt.clear(); results = null; runout = false;
        deck.clear();
        List<String> d = new ArrayList<>();
        char[] ranks = {'2','3','4','5','6','7','8','9','T','J','Q','K','A'};
        for (char r : ranks) for (char s : new char[]{'s','h','d','c'}) d.add("" + r + s);
        for (int i : Kit.shuffle(Kit.range(0, d.size() - 1))) deck.add(d.get(i));

        // Deal: two rounds, one card each round, in seat order.
        long t0 = SystemClock.uptimeMillis();
        for (PPlayer p : list()) { Seat s = seat(p); s.bet = 0; s.put = 0; s.cards.clear();
            // Seats not dealt in are marked folded, so live(), canAct() and showdown skip them.
            // acted is cleared here and blinds don't set it, so the big blind still gets its
            // option when everyone calls.
            s.folded = !eligible.contains(p.id); s.allin = false; s.acted = false; s.last = ""; s.hand = ""; }
        for (int round = 0; round < 2; round++)
            for (String id : eligible) seat(id).cards.add(pop());
        for (int i = 0; i < eligible.size(); i++) seat(eligible.get(i)).dealtAt = t0 + i * DEAL_GAP;

        // Blinds: heads-up the button posts the small blind; otherwise small blind is left of the button.
        int sb = blinds()[0], bb = blinds()[1];
        String sbId = eligible.get(bIdx);
        String bbId;
        // Heads-up the button is the small blind and the other seat the big blind. Pre-flop the
        // button acts first; post-flop it acts last.
        if (eligible.size() == 2) { bbId = nextFrom(sbId, u -> true); }
        else {
            // The blinds are always the two seats immediately LEFT OF THE BUTTON.
            sbId = nextFrom(sbId, u -> true);
            bbId = nextFrom(sbId, u -> true);
        }
        postBlind(sbId, sb);
        postBlind(bbId, bb);
        // The bet is the full big blind even when the big blind seat was short and went all in for
        // less.
        bet = bb;
        minRaise = bb;
        // Action opens with the seat left of the big blind.
        toAct = nextFrom(bbId, this::canAct);
        actionAt = System.currentTimeMillis();

        rattle(0.6f);
        banner("HAND " + hand, "gold");
        // This is the flight time of the whole deal: the last card leaves after (2n - 1) gaps,
        // plus 450 ms to land. Four players give 7 * 110 + 450 = 1220 ms.
        if (table != null) table.dealt((eligible.size() * 2L - 1L) * DEAL_GAP + 450);
        if (toAct != null) tell(player(toAct), "YOUR TURN");
        // The blinds can put everyone all in; then nobody acts and the board runs out at once.
        if (toAct == null || roundDone()) advance();   // nobody left to bet: straight through
    }

    private String pop() { return deck.remove(deck.size() - 1); }

    private void postBlind(String id, int amt) {
        Seat s = seat(id);
        int put = Math.min(amt, s.chips);
        s.chips -= put; s.bet += put; s.put += put;
        // A short stack posts what it has and is all in.
        if (s.chips == 0) s.allin = true;
        s.last = "BLIND " + put;
    }

    /** The round is done when everyone who can act has acted and matched the bet. */
    private boolean roundDone() {
        for (String id : inHand) {
            if (!canAct(id)) continue;
            Seat s = seat(id);
            // Folded and all-in seats are skipped. Posting a blind doesn't set acted, so the round
            // can't close before each blind has had its turn.
            if (!s.acted || s.bet != bet) return false;
        }
        return true;
    }

    // ---- Betting ----
    @Override protected String op(PPlayer p, JSONObject o) {
        if (!"hand".equals(phase) || !p.id.equals(toAct)) {
            return "hand".equals(phase) ? "IT'S NOT YOUR TURN" : "";
        }
        Seat s = seat(p);
        int toCall = bet - s.bet;
        Object op = Json.field(o, "op");

        if ("fold".equals(op)) {
            s.folded = true; s.last = "FOLD"; click();
        } else if ("check".equals(op)) {
            if (toCall > 0) return "IT'S " + toCall + " TO CALL";
            s.last = "CHECK"; click();
        } else if ("call".equals(op)) {
            if (toCall <= 0) return "NOTHING TO CALL: CHECK";
            put(s, toCall);
            s.last = s.allin ? "ALL IN" : "CALL " + toCall;
            clack();
        } else if ("raise".equals(op) || "allin".equals(op)) {
            int big = blinds()[1];
            long to;
            if ("allin".equals(op)) {
                to = s.bet + s.chips;
            } else {
                // Clamped before the long cast; NaN or 0 means no amount.
                double num = Json.num(Json.field(o, "to"));
                // The clamp keeps huge or infinite amounts inside long range before the cast; the
                // next line caps the amount at the stack anyway.
                to = Double.isNaN(num) || num == 0.0 ? 0L
                        : (long) Math.max(-2.305843009213694E18, Math.min(2.305843009213694E18, Math.floor(num)));
            }
            to = Math.min(to, s.bet + s.chips);     // `to` is always the TOTAL this round - never trust a client
            int maxTo = s.bet + s.chips;
            int minTo = bet + Math.max(minRaise, big);
            // An explicit raise at or below the bet is refused while the stack could raise. When
            // it can't, the request falls through and is treated as a call.
            if (to <= bet && "raise".equals(op) && maxTo > bet) {
                return "THE SMALLEST RAISE IS TO " + Math.min(minTo, maxTo);
            }
            if (to <= bet) {
                // Not above the bet: a call, or a check if nothing is owed.
                if (toCall > 0) { put(s, toCall); s.last = s.allin ? "ALL IN" : "CALL " + toCall; }
                else s.last = "CHECK";
            } else if (to < minTo && to < maxTo) {
                return "THE SMALLEST RAISE IS TO " + minTo;
            } else {
                int raiseBy = (int) to - bet;
                put(s, (int) to - s.bet);
                // With bet 20 and minRaise 20, a raise to 60 has raiseBy 40 and moves the bar, so
                // the next minimum is to 100. A short all-in leaves minRaise as it was.
                if (raiseBy >= Math.max(minRaise, big)) minRaise = raiseBy;   // full raises only move the bar
                bet = (int) to;
                // Any raise, full or short, makes every other seat act again; roundDone waits for
                // their acted flag.
                for (String id : inHand) if (!id.equals(p.id)) seat(id).acted = false;
                s.last = s.allin ? "ALL IN" : "RAISE TO " + to;
                banner(p.name + (s.allin ? " ALL IN!" : " RAISES"), s.allin ? "red" : "gold");
                clack();
                if (s.allin) speak(p.name + " is all in!");
            }
        } else {
            return "";
        }
        s.acted = true;
        news(p.name + ": " + s.last);
        advance();
        return "";
    }

    private int put(Seat s, int amt) {
        int p = Math.min(amt, s.chips);
        s.chips -= p; s.bet += p; s.put += p;
        if (s.chips == 0) s.allin = true;
        return p;
    }

    /** Win chance of the hole cards against one random hand over `trials` random runouts; ties count half. */
    static double equity(List<String> hole, List<String> board, int trials) {
        Set<Integer> known = new HashSet<>();
        for (String c : hole) known.add(Poker.code(c));
        for (String c : board) known.add(Poker.code(c));
        // Every card not in the hole or on the board. With a full board restCount is 52 - 7 = 45.
        // Exactly two hole cards are expected.
        int[] rest = new int[52];
        int restCount = 0;
        for (int rank = 0; rank < 13; rank++) {
            for (int suit = 0; suit < 4; suit++) {
                int code = rank * 4 + suit;
                if (!known.contains(code)) rest[restCount++] = code;
            }
        }
        int boardSize = board.size();
        int[] mine = new int[7];
        int[] theirs = new int[7];
        for (int i = 0; i < 2; i++) mine[i] = Poker.code(hole.get(i));
        for (int i = 0; i < boardSize; i++) theirs[i + 2] = mine[i + 2] = Poker.code(board.get(i));
        // Two opponent cards plus the rest of the board.
        int draw = 7 - boardSize;
        double wins = 0.0;
        for (int t = 0; t < trials; t++) {
            // Partial shuffle: the first `draw` entries are a random pick.
            for (int i = 0; i < draw; i++) {
                // Partial Fisher-Yates: after this loop rest[0..draw-1] is a uniform random pick
                // from the restCount unseen cards, and the array still holds every unseen card, so
                // the next trial can shuffle it again.
                int j = (int) Math.floor(Math.random() * (restCount - i)) + i;
                int tmp = rest[i];
                rest[i] = rest[j];
                rest[j] = tmp;
            }
            // rest[0] and rest[1] go to the opponent; rest[2..draw-1] complete the shared board in
            // both arrays, at indexes boardSize + 2 through 6.
            for (int i = 2; i < draw; i++) {
                mine[boardSize + i] = rest[i];
                theirs[boardSize + i] = rest[i];
            }
            theirs[0] = rest[0];
            theirs[1] = rest[1];
            int myScore = Poker.best(mine, 7).score;
            int theirScore = Poker.best(theirs, 7).score;
            wins += myScore > theirScore ? 1.0 : myScore == theirScore ? 0.5 : 0.0;
        }
        // trials must be positive; zero gives NaN.
        return wins / trials;
    }

    /** CPU seat: estimates equity once per street, then raises, checks, calls or folds on pot odds. */
    @Override protected Json cpuMove(Json state, Map<String, Object> memo) {
        if (!state.bool("yourTurn")) return null;
        List<String> boardCards = (List<String>) state.get("board");
        // Keyed by hand number and board size, so the equity estimate and the bluff roll happen
        // once per street, not on every move.
        String key = state.integer("hand", 0) + "/" + boardCards.size();
        if (!key.equals(memo.get("key"))) {
            String me = state.text("id");
            int opponents = 0;
            for (String id : inHand) {
                Seat s = seats.get(id);
                if (s != null && !s.folded && !id.equals(me)) opponents++;
            }
            memo.put("key", key);
            // Equity is against one random hand, so it is shrunk per opponent, capped at three.
            // For example, 0.6 against two opponents becomes 0.6^1.7, about 0.42.
            memo.put("eq", Math.pow(equity((List<String>) state.get("cards"), boardCards, 120),
                    Math.min(3, Math.max(1, opponents)) * 0.85));
            memo.put("bluff", Math.random() < 0.07);
        }
        double eq = (Double) memo.get("eq");
        int toCall = state.integer("toCall", 0);
        int pot = state.integer("pot", 0);
        int big = state.integer("bb", 10);
        int total = pot + toCall;
        // Pot odds are the share of the final pot this call pays: 40 to call into 120 is 40 / 160
        // = 0.25. The guard stops a divide by zero when the pot is empty.
        double odds = (double) toCall / (total != 0 ? total : 1);
        double roll = Math.random();
        boolean bluff = Boolean.TRUE.equals(memo.get("bluff"));
        if (state.bool("canRaise") && (eq > 0.75 || eq > 0.55 && roll < 0.3
                || bluff && !"THE RIVER".equals(state.text("street")))) {
            if (eq > 0.9 && roll < 0.25) return Json.obj().set("op", "allin");
            // Raise size in whole big blinds. Pot 300, big 20 and eq 0.7 give round(300 * 0.55 /
            // 20) = 8, so 160 on top of the call, then clamped to the legal range.
            long units = Math.round(pot * (eq > 0.8 ? 0.85 : 0.55) / big);
            long to = Math.max(state.integer("minRaiseTo", 0),
                    Math.min(state.integer("maxRaiseTo", 0),
                            state.integer("myBet", 0) + toCall + Math.max(big, units * big)));
            // One bluff raise per street at most; the flag is only rolled again when the street
            // key changes.
            memo.put("bluff", false);
            return Json.obj().set("op", "raise").set("to", to);
        }
        if (toCall == 0) return Json.obj().set("op", "check");
        // Fold when equity is short of pot odds plus a 0.06 margin, unless equity is above 0.4 and
        // the call is at most two big blinds.
        if (!(eq >= odds + 0.06) && (!(eq > 0.4) || toCall > big * 2)) return Json.obj().set("op", "fold");
        return Json.obj().set("op", "call");
    }

    @Override protected boolean cpuNext() { return "showdown".equals(phase); }

    /** Move to the next thing: next actor, next street, or showdown. Runs the board if nobody can bet. */
    private void advance() {
        // live() includes all-in seats. One left means the pot is awarded without a showdown.
        if (live().size() == 1) { award(); return; }   // everyone else folded - the rest is dead money
        if (!roundDone()) {
            // With no one on the clock, the search starts after the button seat.
            toAct = nextFrom(toAct == null ? inHand.get(button) : toAct,
                    id -> canAct(id) && (!seat(id).acted || seat(id).bet != bet));
            if (toAct != null) {
                actionAt = System.currentTimeMillis();
                Seat s = seat(toAct);
                tell(player(toAct), bet > s.bet ? "YOUR TURN: " + (bet - s.bet) + " TO CALL" : "YOUR TURN");
                render();
                return;
            }
        }
        nextStreet();
    }

    private void nextStreet() {
        // last is kept for folded and all-in seats, so their FOLD or ALL IN label stays on the
        // table across streets.
        for (String id : inHand) { Seat s = seat(id); s.bet = 0; s.acted = false; if (!s.folded && !s.allin) s.last = ""; }
        bet = 0; minRaise = 0;
        street++;
        if (street > 3) { showdown(); return; }
        // Burn one, then turn three cards for the flop or one for the turn and river.
        pop();   // burn
        long t0 = SystemClock.uptimeMillis();
        if (street == 1) {
            for (int i = 0; i < 3; i++) { board.add(pop()); boardAt.add(t0 + i * 160L); }
        } else {
            board.add(pop()); boardAt.add(t0);
        }
        clack();
        banner(STREETS[street], "blue");
        if (table != null) table.dealt(900);
        // If fewer than two can still bet, there's nothing to decide - run it out on a timer.
        int actorsLeft = 0; for (String id : inHand) if (canAct(id)) actorsLeft++;
        // With one or zero seats still able to bet there are no decisions left, so each street
        // follows after 1.4 s.
        if (actorsLeft < 2) {
            toAct = null; runout = true; render();
            int h = deals;
            // The timer checks phase and deal count, so a runout step scheduled for an earlier
            // hand does nothing once a new hand or game has begun.
            later(1400, () -> { if ("hand".equals(phase) && this.deals == h) { nextStreet(); render(); } });
            return;
        }
        // Post-flop action opens with the first live seat left of the button.
        toAct = nextFrom(inHand.get(button), this::canAct);
        actionAt = System.currentTimeMillis();
        if (toAct != null) tell(player(toAct), "YOUR TURN");
        render();
    }

    // ---- Showdown + pots ----
    private void award() {
        // Everyone else folded: the live player takes the whole pot.
        String w = live().get(0);
        int pot = potTotal();
        seat(w).chips += pot;
        for (String id : inHand) seat(id).put = 0;
        results = new ArrayList<>();
        List<String> winners = new ArrayList<>();
        winners.add(w);
        results.add(new Result(winners, (player(w) == null ? "?" : player(w).name) + " WINS " + pot));
        toAct = null;
        phase = "showdown";
        fanfare(); afterHand();
    }

    private void showdown() {
        toAct = null;
        List<String> live = live();
        // Score every live hand.
        Map<String, Poker.Best> best = new HashMap<>();
        for (String id : live) {
            Seat s = seat(id);
            List<String> seven = new ArrayList<>(s.cards); seven.addAll(board);
            Poker.Best b = Poker.best(seven);
            best.put(id, b); s.hand = b.name();
        }
        // Split the money into layers by how deep each one is in.
        LinkedHashMap<String, Integer> puts = new LinkedHashMap<>();
        for (String id : inHand) puts.put(id, seat(id).put);
        // puts keeps inHand's seat order. Folded seats' chips count toward the layers, but only
        // live seats can win them.
        List<Poker.Pot> pots = Poker.pots(puts, new HashSet<>(live));
        results = new ArrayList<>();
        for (int i = 0; i < pots.size(); i++) {
            Poker.Pot pot = pots.get(i);
            // Best eligible hand wins this layer (ties split evenly).
            int topScore = Integer.MIN_VALUE;
            // Seats tied on the top score all win and split the layer.
            for (String id : pot.eligible) topScore = Math.max(topScore, best.get(id).score);
            List<String> winners = new ArrayList<>();
            for (String id : pot.eligible) if (best.get(id).score == topScore) winners.add(id);
            payout(winners, pot.amount);
            List<String> names = new ArrayList<>();
            for (String id : winners) names.add(player(id) == null ? "?" : player(id).name);
            String pre = i > 0 ? "SIDE POT" : pots.size() > 1 ? "MAIN POT" : "POT";
            results.add(new Result(winners, pre + " " + pot.amount + ": "
                    + String.join(" & ", names) + " · " + best.get(winners.get(0)).name()));
        }
        for (String id : inHand) seat(id).put = 0;
        phase = "showdown";
        drumroll(1.2f);
        // The winner is announced 1.3s after the drumroll starts.
        String firstLine = results.isEmpty() ? "" : results.get(0).text.replaceFirst("^.*?: ", "")
                .replaceFirst(" · ", Matcher.quoteReplacement(" wins with "));
        later(1300, () -> { fanfare(); speak(firstLine); });
        afterHand();
    }

    /** Splits a layer across its winners, odd chips handed out one at a time from the dealer's left. */
    private void payout(List<String> winners, int amount) {
        // Seat order left of the button so the remainder is deterministic.
        List<String> seatOrder = new ArrayList<>(inHand.subList(Math.min(button + 1, inHand.size()), inHand.size()));
        seatOrder.addAll(inHand.subList(0, Math.min(button + 1, inHand.size())));
        List<String> ordered = new ArrayList<>();
        for (String id : seatOrder) if (winners.contains(id)) ordered.add(id);
        if (ordered.isEmpty()) return;
        // Odd chips go one each to the earliest winners left of the button: 101 split three ways
        // gives 34, 34, 33.
        int share = amount / ordered.size(), rem = amount - share * ordered.size();
        for (String id : ordered) { seat(id).chips += share + (rem > 0 ? 1 : 0); rem--; }
    }

    /** A result line; winners is the list of ids who take this layer. */
    static final class Result {
        final List<String> winners; final String text;
        Result(List<String> w, String t) { winners = w; text = t; }
    }

    private void afterHand() {
        // Tell anyone who just got knocked out (or picked up chips) where they stand.
        for (PPlayer p : list()) {
            Seat s = seat(p);
            boolean won = false;
            if (results != null) {
                for (Result r : results) if (r.winners.contains(p.id)) won = true;
            }
            if (won) tell(p, "YOU WIN THE POT!");
            else if (inHand.contains(p.id) && s.chips == 0) tell(p, "YOU'RE OUT OF CHIPS");
        }
        int left = 0;
        for (PPlayer p : list()) if (seat(p).chips > 0) left++;
        int h = deals;
        // When one player holds every chip, the next startHand crowns the champion after 2.5 s.
        // The deal count check drops the timer if a new hand or game started meanwhile.
        if (left == 1) later(2500, () -> { if ("showdown".equals(phase) && this.deals == h) { startHand(); render(); } });
        render();
    }

    // ---- Rendering ----
    @Override protected String info() {
        int[] b = blinds();
        return hand > 0 ? "HAND " + hand + " \u00B7 BLINDS " + b[0] + "/" + b[1]
                : "BLINDS " + b[0] + "/" + b[1];
    }
    @Override protected String right() {
        return "hand".equals(phase) && street < STREETS.length ? STREETS[street] : "";
    }
    @Override protected String foot() {
        switch (phase) {
            case "lobby": return "OK DEAL";
            case "hand": return "PLAY ON YOUR PHONES";
            case "showdown": return "OK NEXT HAND";
            case "over": return "OK NEW GAME";
            default: return "";
        }
    }

    @Override protected List<GameMenu.Item> menu() {
        int[] b = blinds();
        List<GameMenu.Item> out = new ArrayList<>();
        out.add(new GameMenu.Item("new", "NEW GAME (FRESH STACKS)", null));
        out.add(new GameMenu.Item("blinds", "BLINDS", b[0] + " / " + b[1]));
        out.add(new GameMenu.Item("stack", "STARTING CHIPS", String.valueOf(stackPref)));
        return out;
    }

    @Override protected boolean chooseItem(String key, int dir) {
        switch (key) {
            // Wraps in both directions.
            case "blinds": blindsPref = ((blindsPref + dir) % BLINDS.length + BLINDS.length) % BLINDS.length; return false;
            case "stack":
                int idx = -1;
                for (int i = 0; i < STACKS.length; i++) if (STACKS[i] == stackPref) idx = i;
                // A stack pref not in STACKS gives idx -1, so right lands on 500 and left on 2000.
                stackPref = STACKS[((idx + dir) % STACKS.length + STACKS.length) % STACKS.length];
                return false;
            case "new": newGame(); return true;
        }
        return false;
    }

    @Override protected String[] stage() {
        if ("over".equals(phase) && champion != null) {
            PPlayer c = player(champion);
            return new String[]{"CHAMPION!", (c == null ? "?" : c.name) + " TOOK EVERY CHIP AT THE TABLE",
                    "OK NEW GAME", "TAP FOR A NEW GAME"};
        }
        return null;
    }

    // ---- Table layer creation & layout ----
    HoldemTable table;
    @Override protected void buildLayers(PartyScreen s) { table = new HoldemTable(this, s); }
    @Override protected void layout(PartyScreen s) { table.layout(); }
    @Override protected void paintTable(Canvas c, PartyScreen s) { table.paintFelt(c); }
}
