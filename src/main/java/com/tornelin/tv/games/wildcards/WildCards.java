/*
 * Runs a turn-based matching card game for a shared screen, where phones send ops and get back a
 * per-player JSON view. Player actions arrive through op() and pass through play, drawCard, keep,
 * callLast or catchPlayer, which check the phase and turn first and then change the shared deck,
 * discard, standing color, direction, stack and turn fields. frame() forces a move through
 * autoMove when the turn timer runs out or the current player is away, and cpuMove and turnMove
 * choose moves for computer seats from the same ownState view a phone receives. A game moves from
 * lobby to playing to roundover or gameover: startRound deals, endRound scores, and primary()
 * starts the next deal only once overlayReady is set. The table's fly hooks let shownTop lag
 * behind the real discard top until landed() catches it up.
 */
package com.tornelin.tv.games.wildcards;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.tornelin.tv.games.Game;
import com.tornelin.tv.games.GameMenu;
import com.tornelin.tv.games.Json;
import com.tornelin.tv.games.Kit;
import com.tornelin.tv.games.party.Party;
import com.tornelin.tv.games.party.PartyScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** WILD CARDS: match the top card's color or number, or play a wild.
 *  SKIP / FLIP / +2 are action cards and +4 is a wild; +2 and +4 can
 *  stack onto the next player. Down to one card, call LAST CARD before
 *  someone catches you. Empty your hand first to score everyone else's
 *  cards. Up to 10 players. */
public final class WildCards extends Party {

    /**
     * Color keys in a fixed order; colorFor indexes its vote array by this order, so on a tie the
     * earlier key wins (red beats gold).
     */
    static final String[] COLORS = {"r", "y", "g", "b"};

    /**
     * Passed to p.away in isAway; frame() then lets an away current player sit only 3000 ms before
     * acting for them.
     */
    static final long AWAY = 12000;   // ms without contact before a player counts as away
    /**
     * Read by closeCatch: for a computer seat, another player's action closes the catch window
     * only once this many ms have passed since lastCardAt.
     */
    static final long FINAL_MS = 5000; // how long a CPU's uncalled last card stays catchable
    // turn timer choices in seconds; 0 = off
    static final int[] TIMERS = {15, 30, 60, 0};
    /**
     * Stored as the target itself, so goal(), fixGoal and chooseItem must each turn it into points
     * through autoGoal.
     */
    static final int AUTO = -1;     // sentinel for the auto point goal (scales with player count)
    // first-to-N target ladder; AUTO scales with the room size, 0 = no limit
    static final int[] TARGETS = {AUTO, 250, 500, 1000, 2000, 0};
    /**
     * Indexed by skill, which is also the index into FORGET, CATCH and CATCH_WAIT, so the three
     * arrays and the EASY/NORMAL/HARD values must stay aligned.
     */
    static final String[] SKILLS = {"EASY", "NORMAL", "HARD"};
    static final int EASY = 0, NORMAL = 1, HARD = 2;
    // CPU instincts per skill: chance to forget calling last card, chance to catch, catch reaction delay
    private static final double[] FORGET = {0.35, 0.12, 0.02};
    /**
     * Chance that a computer seat tries to catch a human with an uncalled last card; rolled once
     * per catch target in cpuMove.
     */
    private static final double[] CATCH = {0.30, 0.65, 0.95};
    /**
     * Base delay in ms before a catch is sent; cpuMove adds up to 1600 ms of random wait, so a
     * NORMAL catch lands 1200 to 2800 ms later.
     */
    private static final long[] CATCH_WAIT = {2200, 1200, 600};

    /**
     * Seconds per turn; 0 disables the timeout in frame(). It must be one of TIMERS, which
     * loadPrefs enforces and cycle relies on.
     */
    int timer = 30;
    /**
     * One of TARGETS; AUTO and 0 are special values, not point totals.
     */
    int target = AUTO;
    int skill = NORMAL;
    /** +2 and +4 stack onto the next player instead of being drawn at once */
    boolean stacking = true;
    /** CRAZY MODE: the deck carries 16 +2s and 12 +4s */
    boolean crazy;
    /** is the current round running on a crazy deck (menu toggles
     *  apply to the next deal, never mid-hand) */
    boolean crazyRound;

    /**
     * Compared as literal strings throughout, so a new phase name has to be matched in every check
     * that reads it.
     */
    String phase = "lobby";           // lobby | playing | roundover | gameover
    int round;
    /**
     * Keyed by player id; onJoin adds a Seat and onLeave removes it, and hand(), seat() and
     * ownState assume every id in order has one.
     */
    final Map<String, Seat> seats = new HashMap<>();
    /**
     * The last element is the top of the deck, since pop takes from the end.
     */
    List<Card> drawPile = new ArrayList<>();
    /**
     * The last element is the face-up card; top() reads it and refill keeps it when recycling the
     * rest.
     */
    List<Card> discard = new ArrayList<>();
    /**
     * Can differ from top().color: after a wild it holds the picked color, and canPlay matches
     * against this field.
     */
    String color = "r";               // standing color
    /**
     * Set at once by flyPlay when no flight runs; otherwise updated only when landed() fires, so
     * the drawn table can show an older card than top().
     */
    Card shownTop;                    // the discard top as the table actually shows it (mid-fly lag)
    int dir = 1;                      // 1 clockwise, -1 counterclockwise
    /**
     * stack is the number of cards owed by the current player while +2/+4 stacking is open (0 when
     * none). deckSize is the card count at the last deal (108, or 124 crazy) for phones.
     */
    int turn, startSeat, stack, deckSize = 108;

    /**
     * Time of the last refill; setNews adds a reshuffle note to any headline posted within 250 ms
     * of it.
     */
    private long reshuffledAt;        // cue for the news banner

    /**
     * Per-player round state; score and wins survive between rounds and are zeroed only by newGame
     * or reset.
     */
    static final class Seat {
        final List<Card> hand = new ArrayList<>();
        /**
         * score totals the points won across rounds, and endRound compares it with roundGoal to
         * decide the champion.
         */
        int score, wins;
        /**
         * Cleared by give whenever the hand grows past one card, so a call covers only the current
         * one-card stretch.
         */
        boolean called;               // declared last card for their final play
    }

    WildTable table;
    boolean overlayReady;
    /**
     * Holds at most one player id; play sets it when a hand drops to one uncalled card, and
     * callLast, catchPlayer, closeCatch and onLeave clear it.
     */
    String lastCard;                  // a player with one card who may still be caught
    /**
     * Start of the catch window, compared against FINAL_MS for computer seats.
     */
    long lastCardAt;
    /**
     * While set, playable() offers only this card and play rejects every other id until the card
     * is played or kept.
     */
    Card pendingCard;                 // drawn card that may be played instead of passing
    /**
     * Owner of pendingCard; advance() clears both fields, so an offer never outlives the turn.
     */
    String pendingPid;
    String winPid, winName;
    int winGained;
    boolean champion;
    long turnAt;
    /**
     * frame() forces no second move within 800 ms of this time, which gives the first forced move
     * time to settle.
     */
    long lastAuto;                    // throttle: one timeout action per decision

    public WildCards(Game.Host host) { super(host); setup(); }
    @Override public String id() { return "cards"; }
    @Override public String title() { return "WILD CARDS"; }

    @Override protected int min() { return 2; }
    @Override protected int max() { return 10; }
    @Override protected float crowd() { return 0.03f; }
    @Override protected int bpm() { return 100; }
    @Override protected String blurb() {
        return "Match the top card's color or number, or play a WILD. "
                + "SKIP, FLIP and +2 shake things up, and +2s and +4s stack "
                + "onto the next player. Down to one card? Hit LAST CARD! "
                + "before someone catches you. Empty your hand first to "
                + "score everyone else's cards.";
    }
    @Override protected String meta() { return "2-10 PLAYERS \u00b7 MATCH COLORS OR NUMBERS"; }
    @Override protected String welcome() { return "Welcome to Wild Cards! Scan the code to take a seat."; }
    @Override protected String[] steps() { return new String[] {"SCAN", "TYPE YOUR NAME", "PLAY YOUR CARDS"}; }
    /**
     * Counts seats in order, e.g. 3 players give "3 PLAYERS · OK TO DEAL" and 1 gives "NEED ONE
     * MORE PLAYER".
     */
    @Override protected String lobbyNote() {
        int n = order.size();
        if (n >= 2) return n + " PLAYERS \u00b7 OK TO DEAL";
        if (n > 0) return "NEED ONE MORE PLAYER";
        return "WAITING FOR PLAYERS...";
    }
    @Override protected String fullError() { return "THE TABLE IS FULL"; }
    @Override protected String phonePath() { return "cards"; }

    @Override protected void joined(String name) {
        setNews(name + " SAT DOWN AT THE TABLE");
    }
    @Override protected void rejoined(PPlayer p) {
        setNews(p.name + " IS BACK AT THE TABLE");
        tell(p, "WELCOME BACK! YOUR CARDS ARE RIGHT WHERE YOU LEFT THEM");
    }
    @Override protected String phase() { return phase; }
    @Override protected String menuModel() { return round > 0 ? "ROUND " + round : "MENU"; }
    @Override public boolean isAway(PPlayer p) { return p.away(AWAY); }

    /**
     * Each stored value is checked against its option list and falls back to its default when it
     * isn't listed, so menu cycling always starts from a known entry.
     */
    @Override protected void loadPrefs(SharedPreferences p) {
        timer = p.getInt("cards.timer", 30);
        boolean okT = false;
        for (int t : TIMERS) if (t == timer) { okT = true; break; }
        if (!okT) timer = 30;
        target = p.getInt("cards.goal", AUTO);
        boolean okTg = false;
        for (int t : TARGETS) if (t == target) { okTg = true; break; }
        if (!okTg) target = AUTO;
        // Clamped into 0..2 because skill indexes the per-skill arrays directly.
        skill = Math.max(EASY, Math.min(HARD, p.getInt("cards.skill", NORMAL)));
        stacking = p.getBoolean("cards.stack", true);
        crazy = p.getBoolean("cards.crazy", false);
    }
    @Override protected void savePrefs(SharedPreferences.Editor ed) {
        ed.putInt("cards.timer", timer).putInt("cards.goal", target)
                .putInt("cards.skill", skill).putBoolean("cards.stack", stacking)
                .putBoolean("cards.crazy", crazy);
    }

    /** auto goal: scales with the room so big games don't end instantly */
    static int autoGoal(int n, boolean crazy) {
        // Worked numbers: 4 players give max(250, 375) = 375, rounded up to 400; crazy mode makes
        // it 562 and then 600; 10 players give 1125, then 1150.
        int g = Math.max(250, (n - 1) * 125);
        if (crazy) g = g * 3 / 2; // a crazy deck piles plus cards everywhere: games run longer
        // Rounds up to the next multiple of 50 with integer division: (375 + 49) / 50 * 50 = 400.
        return (g + 49) / 50 * 50;
    }
    /** the score a game plays to: in the lobby the menu's setting,
     *  otherwise the goal locked in at the last deal */
    int goal() {
        // In the lobby this shows the goal the next deal would lock, using the menu's crazy toggle
        // rather than crazyRound.
        if ("lobby".equals(phase)) {
            return target == AUTO ? autoGoal(order.size(), crazy) : target;
        }
        return roundGoal;
    }

    /**
     * 0 means no limit; endRound only crowns a champion when this is positive.
     */
    int roundGoal;        // the goal locked in at the last deal
    /** lock the goal at deal time: an auto goal resolves by the current
     *  player count and, after the first round, only ever rises */
    private void fixGoal() {
        // Uses crazyRound, which startRound sets just before calling this, so a crazy deal raises
        // an auto goal by half.
        int now = target == AUTO ? autoGoal(order.size(), crazyRound) : target;
        // Example: in round 3 on auto, a 6-player goal of 650 stays 650 after two players leave,
        // even though 4 players alone would give 400. A fixed target always replaces the old goal.
        roundGoal = round <= 1 || target != AUTO ? now : Math.max(roundGoal, now);
    }

    /**
     * Returns every round, deck and catch field to its lobby value and empties seats, so scores go
     * with it.
     */
    @Override protected void reset() {
        phase = "lobby";
        round = 0; startSeat = 0; turn = 0; dir = 1;
        stack = 0; deckSize = 108;
        seats.clear();
        drawPile = new ArrayList<>(); discard = new ArrayList<>();
        color = "r"; pendingPid = null; pendingCard = null;
        lastCard = null; crazyRound = false; overlayReady = false;
        turnAt = 0; lastAuto = 0; winPid = null;
        shownTop = null; roundGoal = 0;
        reshuffledAt = 0;
    }

    private void setNews(String n) {
        // a reshuffle just happened? say so
        if (System.currentTimeMillis() - reshuffledAt < 250 && !n.contains("RESHUFFL")) {
            n += " \u00b7 DECK RESHUFFLED";
        }
        news(n, 4000);
    }

    Seat seat(String pid) { return seats.get(pid); }

    List<Card> hand(PPlayer p) { return seats.get(p.id).hand; }

    /**
     * Returns null when turn is out of range, for example before a deal; callers such as frame()
     * and ownState check for that.
     */
    PPlayer cur() {
        if (turn >= 0 && turn < order.size()) return player(order.get(turn));
        return null;
    }

    /**
     * Null before the first deal; canPlay and canStack call top().value without a check, so they
     * are only reached while a round is playing.
     */
    Card top() {
        if (discard.isEmpty()) return null;
        return discard.get(discard.size() - 1);
    }

    // ---------- cards & deck ----------
    /** face value -> display word */
    static String word(String v) {
        // Number cards pass through unchanged, so "7" displays as 7.
        switch (v) {
            case "skip": return "SKIP";
            case "flip": return "FLIP";
            case "wild": return "WILD";
            case "draw2": return "+2";
            case "wild4": return "WILD +4";
            default: return v; // number card: "7"
        }
    }

    /** one real card */
    static final class Card {
        /**
         * Numbered 0 upward by newDeck, so ids are unique within one deck; phones, play() and
         * find() all refer to cards by this id.
         */
        final int id;
        /** color key: r,y,g,b, or 'w' for the wilds */
        final String color;
        /** face value: "0"-"9", "skip", "flip", "draw2", "wild", "wild4" */
        final String value;
        Card(int id, String c, String v) { this.id = id; color = c; value = v; }
        /**
         * True only for a single digit character, so "skip" or "draw2" never counts as a number.
         */
        boolean isNumber() { return value.length() == 1 && value.charAt(0) >= '0' && value.charAt(0) <= '9'; }
        /** score value when banked as a hand */
        int points() {
            // Number cards score their face (a 7 is worth 7), wilds 50, and colored actions (skip,
            // flip, +2) 20.
            if (isNumber()) return value.charAt(0) - '0';
            if ("w".equals(color)) return 50;
            return 20;
        }
        /** "GOLD 7", "WILD", "GREEN SKIP" */
        String say() {
            // Wilds carry color "w", so they show only their word; colored cards get the color
            // name first, e.g. "GREEN SKIP".
            if ("w".equals(color)) return word(value);
            return colorName(color) + " " + word(value);
        }
        Json json() {
            return Json.obj().set("id", id).set("color", color).set("value", value);
        }
    }

    /** display name for a color key */
    static String colorName(String c) {
        switch (c) {
            case "r": return "RED";
            case "y": return "GOLD";
            case "g": return "GREEN";
            case "b": return "BLUE";
            default: return "undefined";
        }
    }

    /** build a 108-card deck: per color a 0, two of 1-9, two skip, two flip, two +2;
     *  four wilds and four wild plus fours. a crazy deck has four +2s per color (16)
     *  and twelve wild 4s. */
    private static List<Card> newDeck(boolean crazy) {
        // Per color: one 0, two each of 1-9, skip and flip (23 cards) plus two +2, giving 25 × 4 =
        // 100; add 4 wilds and 4 wild +4 for 108. Crazy mode gives 27 × 4 + 4 + 12 = 124.
        List<Card> d = new ArrayList<>();
        int id = 0;
        for (String c : COLORS) {
            d.add(new Card(id++, c, "0"));
            for (String v : new String[] {"1", "2", "3", "4", "5", "6", "7", "8", "9", "skip", "flip"}) {
                for (int k = 0; k < 2; k++) d.add(new Card(id++, c, v));
            }
            // n is declared in the loop header, so the count is read once per color.
            for (int k = 0, n = crazy ? 4 : 2; k < n; k++) d.add(new Card(id++, c, "draw2"));
        }
        for (int k = 0; k < 4; k++) d.add(new Card(id++, "w", "wild"));
        for (int k = 0, n = crazy ? 12 : 4; k < n; k++) d.add(new Card(id++, "w", "wild4"));
        // Shuffled before returning, so startRound can pop from the end right away.
        return shuffle(d);
    }

    private static List<Card> shuffle(List<Card> d) {
        // Fisher–Yates pass: each position i, from the last down, swaps with a random index in
        // 0..i. The list is shuffled in place and the same list is returned.
        for (int i = d.size() - 1; i > 0; i--) {
            int j = com.tornelin.tv.games.Kit.rand(i + 1);
            Card t = d.get(i); d.set(i, d.get(j)); d.set(j, t);
        }
        return d;
    }

    /**
     * Takes from the end, which is the top for both piles; throws on an empty list, which give
     * avoids by checking first.
     */
    private static Card pop(List<Card> d) { return d.remove(d.size() - 1); }

    /**
     * A +4 stacks on anything open; a +2 only on a +2 top, so once a +4 is on the pile only
     * another +4 can extend the stack.
     */
    boolean canStack(Card c) {
        if ("wild4".equals(c.value)) return true;
        return "draw2".equals(c.value) && "draw2".equals(top().value);
    }

    boolean canPlay(Card c) {
        if (stack > 0) return canStack(c);
        // With no stack open a card matches when it is a wild, matches the standing color, or
        // matches the top value. Example: a blue 7 is playable on a red 7 even if the standing
        // color is red.
        return "w".equals(c.color) || c.color.equals(color) || c.value.equals(top().value);
    }

    /** card ids the given player may lay right now (only the
     *  drawn card while a draw offer is open) */
    List<Object> playable(PPlayer p) {
        List<Object> out = new ArrayList<>();
        // Empty for anyone but the current player, and outside play; turnMove treats an empty list
        // as "draw".
        if (!"playing".equals(phase) || !p.id.equals(order.get(turn))) return out;
        // During a draw offer only the drawn card may be listed, matching the rule play()
        // enforces.
        if (pendingCard != null) {
            if (p.id.equals(pendingPid) && canPlay(pendingCard)) out.add(pendingCard.id);
        } else {
            for (Card c : hand(p)) if (canPlay(c)) out.add(c.id);
        }
        return out;
    }

    /** if the deck is out of cards, shuffle the discard pile back in */
    private void refill() {
        // Does nothing while cards remain or when the discard holds only its top; with an empty
        // deck and 10 discards, the top stays and the other 9 become the new deck.
        if (!drawPile.isEmpty() || discard.size() < 2) return;
        // The face-up card is lifted off first so it is never shuffled back in.
        Card top = pop(discard);
        // The old discard list becomes the deck itself; a fresh list is then built for the pile.
        drawPile = shuffle(discard);
        discard = new ArrayList<>();
        discard.add(top);
        rattle(0.6f);
        setNews("RESHUFFLED THE DISCARD PILE: " + drawPile.size()
                + (drawPile.size() == 1 ? " CARD" : " CARDS") + " IN THE DECK");
        // Set after this headline, so only later news in the same action picks up the reshuffle
        // suffix.
        reshuffledAt = System.currentTimeMillis();
        if (table != null) table.flyReshuffle(drawPile.size()); // cards physically glide back into the deck
    }

    /** cards available via draw (deck plus reshuffleable pile) */
    int drawable() { return drawPile.size() + Math.max(0, discard.size() - 1); }

    /** draw n cards to a player (reshuffling as needed). returns
     *  drawn cards. */
    private List<Card> give(PPlayer p, int n) {
        // Each draw first tries a refill, so one draw can cross a reshuffle; when nothing is left
        // the loop stops early and got is shorter than n, which callers report.
        List<Card> got = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            refill();
            if (drawPile.isEmpty()) break;
            got.add(pop(drawPile));
        }
        // Keeps the deck non-empty after the last draw when the pile allows it, so drawLeft in
        // ownState doesn't show 0 while cards could still be recycled.
        refill(); // a draw that empties the deck reshuffles the pile right away
        Seat s = seat(p.id);
        s.hand.addAll(got);
        // Growing past one card cancels an earlier last-card call.
        if (s.hand.size() > 1) s.called = false;
        flyDraw(p, got.size());
        return got;
    }

    // ---------- rounds ----------
    private void startRound() {
        // With fewer than 2 seated players the deal is refused and the phase stays as it was.
        if (order.size() < 2) {
            news("WILD CARDS NEEDS AT LEAST 2 PLAYERS", 3000);
            return;
        }
        // round counts deals across a game; fixGoal and startSeat both use it, so it is
        // incremented before either.
        round++;
        phase = "playing";
        overlayReady = false; stack = 0; dir = 1;
        pendingPid = null; pendingCard = null; lastCard = null;
        winPid = null;
        // The menu toggle is copied here, so changing crazy mid-round takes effect only at the
        // next deal.
        crazyRound = crazy;
        fixGoal();
        drawPile = newDeck(crazyRound);
        deckSize = drawPile.size();
        discard = new ArrayList<>();
        for (String pid : order) {
            Seat s = seat(pid);
            s.hand.clear(); s.called = false;
            player(pid).msgText = null; // clear any callout from last round
        }
        // Seven passes around the table deal one card per player per pass, taking from the top of
        // the fresh deck.
        for (int i = 0; i < 7; i++) for (String pid : order) seat(pid).hand.add(pop(drawPile));
        // flip a number card for the opening discard; wilds and action
        // cards go back into the deck at a random spot
        Card start = pop(drawPile);
        // Action cards and wilds are put back at a random index and the next top is tried, so the
        // opening card is always a number and sets the standing color.
        while (!start.isNumber()) {
            drawPile.add(com.tornelin.tv.games.Kit.rand(drawPile.size()), start);
            start = pop(drawPile);
        }
        discard.add(start);
        color = start.color;
        shownTop = start;
        // The first round picks a random starter; later rounds move one seat clockwise in order.
        if (round == 1) startSeat = com.tornelin.tv.games.Kit.rand(order.size());
        else startSeat = (startSeat + 1) % order.size();
        turn = startSeat;
        turnAt = System.currentTimeMillis();
        rattle(0.9f);
        // Scheduled with later at 700 and 1200 ms; the spoken line re-reads cur() when it fires,
        // so it names whoever holds the turn then.
        later(700, this::sting);
        setNews("ROUND " + round + ": " + cur().name + " GOES FIRST");
        if (crazyRound) cardBanner("CRAZY MODE!", "w");
        final int rn = round;
        final boolean crazyVoice = crazyRound;
        // rn and crazyVoice are copied into finals so the delayed voice line uses this deal's
        // values.
        later(1200, () -> {
            PPlayer first = cur();
            speak("Round " + rn + (crazyVoice ? ", crazy mode! Watch out for the draw cards" : "")
                    + ". " + (first != null ? first.name : "") + ", you're up first.");
        });
        if (table != null) table.dealt();
        render();
    }

    private void endRound(PPlayer winner) {
        // The winner scores the other hands' points. Example: opponents holding a wild (50), a
        // skip (20) and a 4 earn the winner 74.
        int pts = 0;
        for (String pid : order) {
            if (pid.equals(winner.id)) continue;
            for (Card c : seat(pid).hand) pts += c.points();
        }
        Seat ws = seat(winner.id);
        ws.score += pts; ws.wins++;
        // Champion only when a goal exists and is reached; with no limit every round ends as
        // roundover.
        champion = roundGoal > 0 && ws.score >= roundGoal;
        winPid = winner.id; winName = winner.name; winGained = pts;
        phase = champion ? "gameover" : "roundover";
        pendingPid = null; pendingCard = null;
        lastCard = null; stack = 0;
        for (PPlayer pl : players.values()) {
            String msg;
            if (pl == winner) msg = champion ? "YOU WIN THE GAME!" : "YOU WIN THE ROUND!";
            else msg = winner.name + " WINS " + (champion ? "THE GAME" : "THE ROUND");
            tell(pl, msg);
        }
        render();
        // overlayReady turns true only after 650 ms, and primary() and cpuNext wait for it, so the
        // next deal can't start before the results show.
        later(650, () -> { overlayReady = true; crash(); fanfare(); applause(4f); render(); confetti(); });
        final String wn = winner.name;
        final boolean ch = champion;
        final int gained = pts;
        later(1500, () -> speak(ch ? wn + " wins the game!"
                : wn + " wins the round, and scores " + gained + " points!"));
    }

    private void newGame() {
        // round goes back to 0 so startRound picks a random starter again and fixGoal takes a
        // fresh auto goal.
        round = 0;
        for (Seat s : seats.values()) { s.score = 0; s.wins = 0; }
        startRound();
    }

    // ---------- moves ----------
    private String play(PPlayer p, double cardId, Object colorPick) {
        // Each rejection returns a message and changes nothing, and the checks come in order:
        // phase, turn, card owned, draw offer, match, color pick.
        if (!"playing".equals(phase)) return "THE ROUND ISN'T GOING";
        if (!order.get(turn).equals(p.id)) return "IT'S NOT YOUR TURN";
        List<Card> h = hand(p);
        int idx = -1;
        // cardId arrives as a double from JSON and is compared with the int id through widening.
        for (int i = 0; i < h.size(); i++) if (h.get(i).id == cardId) { idx = i; break; }
        if (idx < 0) return "THAT CARD ISN'T IN YOUR HAND";
        Card c = h.get(idx);
        // While a drawn card is on offer, any other card from the hand is refused even if it would
        // match.
        if (pendingCard != null && pendingCard.id != cardId) return "PLAY THE CARD YOU DREW, OR KEEP IT";
        if (!canPlay(c)) {
            // Names the allowed answers: "+2 OR" only appears when a +2 is on top, since a +4
            // stack can only be met by a +4.
            if (stack > 0) return "STACK A " + ("draw2".equals(top().value) ? "+2 OR " : "") + "+4, OR TAKE " + stack;
            return "THAT CARD DOESN'T MATCH";
        }
        // A pick counts only when it is one of the four color keys as a String; a wild without one
        // is refused before anything changes.
        boolean colorOk = colorPick instanceof String
                && ("r".equals(colorPick) || "y".equals(colorPick)
                || "g".equals(colorPick) || "b".equals(colorPick));
        if ("w".equals(c.color) && !colorOk) return "PICK A COLOR";

        // the play sticks
        closeCatch(p);
        // closeCatch runs before the card leaves the hand, so this action ends another player's
        // catch window; for this player's own window it returns at once.
        h.remove(idx);
        discard.add(c);
        // The cast is checked by colorOk for wilds; colored cards take their own color.
        color = "w".equals(c.color) ? (String) colorPick : c.color;
        pendingPid = null; pendingCard = null;
        flyPlay(p, c);
        // The discard just grew, so an empty deck can now be refilled from the pile.
        refill();
        // Going down to one card without a prior call opens a catch window; a call made earlier
        // with two cards on this turn prevents it.
        if (h.size() == 1 && !seat(p.id).called) {
            lastCard = p.id; lastCardAt = System.currentTimeMillis();
        }
        // Emptying the hand ends the round at once; no action effects or turn change apply.
        if (h.isEmpty()) { endRound(p); return ""; }

        int n = order.size();
        // The next player is found before any direction change, so skip and the +2/+4 messages
        // name the player just after the mover.
        PPlayer next = nextPlayer();
        switch (c.value) {
            case "skip":
                cardBanner("SKIP!", c.color);
                setNews(p.name + " SKIPPED " + next.name);
                tell(next, p.name + " SKIPPED YOU");
                // Two steps pass over the skipped player.
                advance(2);
                break;
            case "flip":
                dir = -dir;
                cardBanner("FLIP!", c.color);
                setNews(p.name + " FLIPPED THE DIRECTION");
                // With two players the reversed direction lands back on the mover, so the advance
                // skips the opponent.
                advance(n == 2 ? 2 : 1); // with two players, flip acts like skip
                break;
            case "draw2":
                // With stacking the next player is made to respond instead of drawing now; without
                // it they draw 2 and addToStack is bypassed, and advance(2) skips them.
                if (stacking) addToStack(p, next, 2, c.color);
                else { give(next, 2); cardBanner("+2 " + next.name, c.color);
                    setNews(p.name + " MADE " + next.name + " DRAW 2");
                    tell(next, p.name + " MADE YOU DRAW 2"); buzz(); advance(2); }
                break;
            case "wild4":
                // Uses color, which already holds the picked color, so the banner tint shows the
                // chosen color rather than wild.
                if (stacking) addToStack(p, next, 4, color);
                else { give(next, 4); cardBanner("+4 " + next.name, color);
                    setNews(p.name + " PLAYED WILD +4 (" + colorName(color) + ") ON " + next.name);
                    tell(next, p.name + " MADE YOU DRAW 4"); buzz(); advance(2); }
                break;
            case "wild":
                cardBanner("WILD \u00b7 " + colorName(color), color);
                setNews(p.name + " PLAYED A WILD: " + colorName(color));
                advance(1);
                break;
            default:
                setNews(p.name + " PLAYED " + c.say());
                advance(1);
                break;
        }
        // Posted after the card's own headline, so it replaces it.
        if (p.id.equals(lastCard)) setNews(p.name + " HAS ONE CARD LEFT...");
        render();
        return "";
    }

    private String drawCard(PPlayer p) {
        if (!"playing".equals(phase)) return "THE ROUND ISN'T GOING";
        if (!order.get(turn).equals(p.id)) return "IT'S NOT YOUR TURN";
        // A second draw is refused while the first drawn card is still on offer.
        if (pendingCard != null) return "PLAY THE CARD YOU DREW, OR KEEP IT";
        closeCatch(p);
        // With a stack open, drawing means taking the whole stack, not a single card.
        if (stack > 0) { takeStack(p); return ""; }
        List<Card> got = give(p, 1);
        click();
        // A playable drawn card opens an offer and the turn stays; otherwise the turn passes at
        // once. An empty draw also passes, so play can't stall with every card held.
        if (!got.isEmpty() && canPlay(got.get(0))) {
            pendingPid = p.id; pendingCard = got.get(0);
            setNews(p.name + " DREW A CARD");
        } else if (got.isEmpty()) {
            // nothing left to draw or reshuffle: the player passes
            setNews("THE DECK IS EMPTY (EVERY CARD IS IN SOMEONE'S HAND): " + p.name + " PASSES");
            tell(p, "THE DECK IS EMPTY, SO YOU PASS");
            advance(1);
        } else {
            setNews(p.name + " DREW AND PASSED");
            advance(1);
        }
        render();
        return "";
    }

    private void addToStack(PPlayer p, PPlayer next, int amount, String color) {
        // Caps the stack at what can still be drawn, but never below this card's amount. Example:
        // stack 2, a +4, and 3 drawable cards give min(6, max(4, 3)) = 4.
        stack = Math.min(stack + amount, Math.max(amount, drawable()));
        cardBanner(stack > amount ? "STACK! +" + stack : "+" + amount, color);
        setNews(stack > amount
                ? p.name + " STACKED IT: " + next.name + " OWES " + stack
                    + " UNLESS THEY STACK TOO"
                : p.name + " PLAYED +" + amount + ": " + next.name + ", STACK IT OR TAKE " + stack);
        tell(next, "+" + stack + " COMING YOUR WAY! STACK IT OR TAKE " + stack);
        buzz();
        // brag on the big ones
        if (stack >= 6) later(300, () -> speak("Stack! That's " + stack + " cards!"));
        advance(1);
    }

    private void takeStack(PPlayer p) {
        // stack is zeroed before the draw, so nothing in give or refill sees a stack still open.
        int n = stack;
        stack = 0;
        List<Card> got = give(p, n);
        int taken = got.size();
        cardBanner(p.name + " TAKES " + taken, "r");
        setNews(p.name + " TOOK " + taken + (taken == 1 ? " CARD" : " CARDS")
                + (taken < n ? " (ALL THAT WAS LEFT)" : "") + " AND LOSES A TURN");
        tell(p, "YOU TOOK " + taken + (taken == 1 ? " CARD" : " CARDS")
                + (taken < n ? " (ALL THAT WAS LEFT)" : ""));
        buzz();
        if (taken >= 6) { sadTrombone(); later(300, () -> speak(p.name + " takes " + taken + "!")); }
        advance(1);
        render();
    }

    private String keep(PPlayer p) {
        // Returns an empty string without acting when there is no offer or the caller doesn't own
        // it.
        if (pendingCard == null || !p.id.equals(pendingPid)) return "";
        setNews(p.name + " KEPT IT AND PASSED");
        advance(1);
        render();
        return "";
    }

    private String callLast(PPlayer p) {
        if (!"playing".equals(phase)) return "";
        int n = hand(p).size();
        boolean mine = order.get(turn).equals(p.id);
        // Allowed with one card, or with two on your own turn so you can call before playing down
        // to one. Example: 3 cards is refused, and 2 off-turn is refused.
        if (n != 1 && !(n == 2 && mine)) return "YOU HAVE MORE THAN ONE CARD TO GO";
        seat(p.id).called = true;
        // Calling inside the catch window closes it.
        if (p.id.equals(lastCard)) lastCard = null;
        cardBanner("LAST CARD!", "w");
        setNews(p.name + " CALLED LAST CARD!");
        sting();
        later(300, () -> speak(p.name + ": last card!"));
        render();
        return "";
    }

    private String catchPlayer(PPlayer p, String targetId) {
        PPlayer t = player(targetId);
        // Every condition must still hold: the target is the open window, isn't the catcher, still
        // has exactly one card, and hasn't called. Otherwise the catch is refused as late.
        if (lastCard == null || !lastCard.equals(targetId) || t == null || t == p
                || hand(t).size() != 1 || seat(t.id).called) return "TOO LATE!";
        lastCard = null;
        // lastCard is cleared first, so only one catch can succeed per window.
        give(t, 2);
        tell(t, p.name + " CAUGHT YOU! DRAW 2");
        tell(p, "YOU CAUGHT " + t.name + "!");
        cardBanner("CAUGHT! " + t.name + " +2", "r");
        setNews(p.name + " CAUGHT " + t.name + " WITHOUT A LAST CARD CALL");
        sadTrombone();
        later(400, () -> speak("Caught! " + t.name + " draws two."));
        render();
        return "";
    }

    // ---------- turns ----------
    private void advance(int steps) {
        int n = order.size();
        // The double modulo keeps the index non-negative. Example: 4 players, turn 0, dir -1, one
        // step: (0 - 1) % 4 = -1, then (-1 + 4) % 4 = 3.
        turn = ((turn + steps * dir) % n + n) % n;
        turnAt = System.currentTimeMillis();
        pendingPid = null; pendingCard = null;
    }
    @Override public boolean clockOn() { return "playing".equals(phase); }

    private PPlayer nextPlayer() {
        int n = order.size();
        return player(order.get(((turn + dir) % n + n) % n));
    }

    // ---------- catching the last card ----------
    /** the catch window closes when anyone else acts; a CPU's
     *  uncalled last card stays catchable for FINAL_MS */
    private void closeCatch(PPlayer actor) {
        // The window's owner acting never closes it.
        if (lastCard == null || lastCard.equals(actor.id)) return;
        PPlayer c = player(lastCard);
        if (c == null || !c.cpu || System.currentTimeMillis() - lastCardAt >= FINAL_MS) lastCard = null;
    }

    /** who is one step from going out, eligible to be caught */
    private PPlayer catchable() {
        // Checks the hand again, so a window whose owner has since drawn or called isn't offered
        // even if lastCard is still set.
        Seat s = lastCard == null ? null : seat(lastCard);
        if (s != null && s.hand.size() == 1 && !s.called) return player(lastCard);
        return null;
    }

    /** banner tint for a color key */
    private static String tone(String c) {
        // null and "w" both give the "wild" tint.
        if (c == null) c = "w";
        switch (c) {
            case "r": return "red";
            case "y": return "gold";
            case "g": return "green";
            case "b": return "blue";
            default: return "wild";
        }
    }
    /** a banner tinted with the card's color */
    private void cardBanner(String text, String clr) {
        banner(text, tone(clr));
    }

    // ---------- callbacks ----------
    @Override protected void onJoin(PPlayer p) {
        // A mid-round joiner is dealt 7 through give, which can reshuffle and can come up short
        // when the deck runs low.
        seats.put(p.id, new Seat());
        if ("playing".equals(phase)) {
            give(p, 7);
            tell(p, "YOU JOINED MID-ROUND WITH 7 CARDS");
        }
    }

    @Override protected void onLeave(PPlayer p) {
        // Only a seated player in order is handled; a returning leaver's hand goes to the bottom
        // of the deck (index 0), not to the top.
        int idx = order.indexOf(p.id);
        Seat lv = seats.remove(p.id);
        if (idx < 0 || lv == null) return;
        // their cards go back under the deck
        drawPile.addAll(0, lv.hand);
        boolean wasTurn = (idx == turn);
        int sizeAfter = order.size() - 1;
        if (p.id.equals(lastCard)) lastCard = null;
        if (p.id.equals(pendingPid)) { pendingPid = null; pendingCard = null; }
        // The indices are worked out as if the leaver's entry drops out of order. Example: order
        // A,B,C,D with C to play (2); B (1) leaves, so turn becomes 1, which is C again.
        if (idx < turn) turn--;
        // Counterclockwise, the turn passes to the seat before the leaver.
        if (wasTurn && dir < 0 && sizeAfter > 0) turn = (idx - 1 + sizeAfter) % sizeAfter;
        // Covers the last seat leaving in clockwise play, which wraps the turn to seat 0.
        if (turn >= sizeAfter) turn = 0;
        if (wasTurn) turnAt = System.currentTimeMillis();
        // A round left with one player drops back to the lobby with no winner scored.
        if ("playing".equals(phase) && sizeAfter < 2) {
            phase = "lobby";
            setNews("NOT ENOUGH PLAYERS. WAITING FOR MORE");
        }
    }

    /** the table as one player's phone sees it */
    @Override protected Json ownState(PPlayer p) {
        // The same view feeds phones, cpuMove and awayMove, so any field renamed here must also
        // change in turnMove, nextThreat and hardPick.
        boolean room = "playing".equals(phase);
        String turnPid = turn >= 0 && turn < order.size() ? order.get(turn) : null;
        boolean mine = room && p.id.equals(turnPid);
        Seat s = seat(p.id);
        PPlayer catchable = catchable();
        // A player never sees their own open window as catchable.
        if (catchable == p) catchable = null; // can't catch yourself

        List<Object> h = new ArrayList<>();
        for (Card c : s.hand) h.add(c.json());
        List<Object> ps = new ArrayList<>();
        for (String pid : order) {
            PPlayer pl = player(pid); Seat ss = seat(pid);
            // called is shown only while the player is at one card, since a call matters only
            // there.
            ps.add(Json.obj().set("id", pid).set("name", pl.name)
                    .set("count", ss.hand.size()).set("score", ss.score)
                    .set("called", ss.called && ss.hand.size() == 1)
                    .set("away", isAway(pl)).set("cpu", pl.cpu));
        }
        Card top = top();
        PPlayer curP = cur();
        int sz = s.hand.size();
        // turnLeft rounds up to whole seconds and is null when off or between rounds. Example: a
        // 30 s timer and 12.3 s elapsed give ceil(17.7) = 18.
        return Json.obj().set("ok", true).set("game", "cards")
                .set("crazy", crazyLook()).set("deckSize", deckSize)
                .set("id", p.id).set("name", p.name).set("phase", phase)
                .set("round", round).set("target", goal())
                .set("hand", h).set("playable", playable(p))
                .set("pending", pendingCard != null && p.id.equals(pendingPid)
                        ? pendingCard.id : null)
                .set("top", top == null ? null : top.json())
                .set("stack", stack).set("stackOn", stack > 0 ? top.value : null)
                .set("drawLeft", drawPile.size()).set("pileCount", discard.size()).set("color", color)
                .set("dir", dir).set("turn", turnPid)
                .set("turnName", curP != null ? curP.name : "").set("yourTurn", mine)
                .set("turnLeft",
                        room && timer > 0
                                ? (long) Math.max(0, Math.ceil(
                                        (timer * 1000 - (System.currentTimeMillis() - turnAt)) / 1000.0))
                                : null)
                // the call button only shows with one card, or two on your own turn
                .set("canCall", room && !s.called && (sz == 1 || (sz == 2 && mine)))
                .set("called", s.called && sz <= 2)
                .set("catchable", catchable != null
                        ? Json.obj().set("id", catchable.id).set("name", catchable.name) : null)
                .set("players", ps)
                .set("winner", winPid != null
                        ? Json.obj().set("name", winName).set("you", winPid.equals(p.id))
                            .set("gained", winGained).set("champion", champion)
                        : null)
                .set("news", newsNow())
                .set("message", p.msgText != null
                        ? Json.obj().set("text", p.msgText).set("at", p.msgAt) : null);
    }

    @Override protected void stateFor(Json out, PPlayer p) {
    }

    /**
     * Unknown ops return an empty string and change nothing.
     */
    @Override protected String op(PPlayer p, JSONObject msg) {
        Object op = Json.field(msg, "op");
        if ("play".equals(op)) return play(p, Json.num(Json.field(msg, "card")), Json.field(msg, "color"));
        if ("draw".equals(op)) return drawCard(p);
        if ("keep".equals(op)) return keep(p);
        if ("last".equals(op)) return callLast(p);
        if ("catch".equals(op)) {
            Object tg = Json.field(msg, "target");
            // A missing or falsy target becomes an empty id, which catchPlayer refuses because no
            // player matches it.
            return catchPlayer(p, Json.truthy(tg) ? Json.str(tg) : "");
        }
        return "";
    }

    @Override protected void frame(long now) {
        PPlayer cur = cur();
        if (!"playing".equals(phase) || cur == null) return;
        // The timer fires after timer × 1000 ms; an away player is moved after 3000 ms even with
        // the timer off.
        long elapsed = now - turnAt;
        // at most one forced move per 0.8s; the timer or an away player triggers it
        if (now - lastAuto >= 800
                && ((timer > 0 && elapsed > timer * 1000L)
                    || (isAway(cur) && elapsed > 3000))) {
            autoMove(cur);
        }
    }

    /** finish a turn that ran out of time or whose player is away:
     *  draw if needed, then keep the drawn card */
    private void autoMove(PPlayer p) {
        // Stamped first, so frame() can't fire another forced move within 800 ms whatever this one
        // does.
        lastAuto = System.currentTimeMillis();
        if (isAway(p)) { awayMove(p); return; }
        tell(p, stack > 0 ? "TIME'S UP: YOU TOOK THE " + stack + " CARD STACK"
                : "TIME'S UP! YOU DREW AND PASSED");
        // An open offer is kept, which passes; otherwise drawCard takes the stack or draws, and a
        // playable drawn card is then kept.
        if (pendingCard != null && p.id.equals(pendingPid)) keep(p);
        else {
            // Two cases end here without an offer: when drawCard took a stack or passed, advance()
            // has already moved the turn.
            drawCard(p);
            if (pendingCard != null && p.id.equals(pendingPid)) keep(p);
        }
    }

    // ---------- phone moves ----------
    /** look up a card in a hand by id */
    private static Card find(List<Card> hand, int id) {
        for (Card c : hand) if (c.id == id) return c;
        return null;
    }

    /** tv-driven move for an away player */
    private void awayMove(PPlayer p) {
        // Plays for an away player with HARD logic, using their own ownState view.
        Json m = turnMove(ownState(p), HARD);
        Json st;
        String what = "THE TV DREW FOR YOU";
        if ("play".equals(m.text("op"))) {
            Card c = find(hand(p), (int) Json.num(m.get("card")));
            String err = c == null ? "gone"
                    : play(p, c.id, m.get("color"));
            // If the chosen play is refused or the card is gone, it falls back to drawing and
            // keeping, so the turn still ends.
            if (!err.isEmpty()) { drawCard(p); if (pendingCard != null && p.id.equals(pendingPid)) keep(p); }
            else what = "THE TV PLAYED YOUR " + c.say()
                    + ("w".equals(c.color) ? " (" + colorName(color) + ")" : "");
        } else if ("keep".equals(m.text("op"))) {
            keep(p); what = "THE TV KEPT YOUR DRAWN CARD";
        } else {
            // stack is saved before the draw because takeStack zeroes it; the hand size difference
            // gives the number of cards actually taken.
            int n0 = stack, before = hand(p).size();
            drawCard(p);
            int taken = hand(p).size() - before;
            if (n0 > 0) what = "YOU TOOK THE " + taken + " CARD STACK";
            else if (taken <= 0) what = "THE DECK WAS EMPTY, SO YOU PASSED";
            // A drawn card on offer is judged again with a fresh view, so HARD can still hold a
            // +4; a refused play falls back to keep.
            if (pendingCard != null && p.id.equals(pendingPid)) {
                st = ownState(p);
                m = turnMove(st, HARD);
                Card d = pendingCard;
                if ("play".equals(m.text("op")) && play(p, d.id, m.get("color")).isEmpty()) {
                    what = "THE TV DREW YOUR " + d.say() + " AND PLAYED IT";
                } else if (pendingCard != null && p.id.equals(pendingPid)) keep(p);
            }
        }
        // an away player down to one card gets last card called for them
        Seat s = seat(p.id);
        // After the move, an away player left with one uncalled card has last card called for
        // them, and their catch window is closed.
        if ("playing".equals(phase) && s != null) {
            if (s.hand.size() == 1 && !s.called) {
                s.called = true;
                if (p.id.equals(lastCard)) lastCard = null;
            }
            tell(p, "YOU WERE AWAY: " + what);
        }
    }

    // ---------- CPU ----------

    private static List<Object> list(Json st, String k) {
        // Any missing or non-list value becomes an empty list, so the move logic handles an absent
        // hand or players field as empty.
        Object v = st.get(k);
        return v instanceof List ? (List<Object>) v : new ArrayList<>();
    }

    private static int idOf(Object c) { return (int) Json.num(((Json) c).get("id")); }

    private static String str(Object c, String k) { return Json.str(((Json) c).get(k)); }

    /** scoring value of a held card (number = face; action = 20; wild = 50) */
    private static int points(Object c) {
        String v = str(c, "value");
        if (v.length() == 1 && v.charAt(0) >= '0' && v.charAt(0) <= '9') return v.charAt(0) - '0';
        return "w".equals(str(c, "color")) ? 50 : 20;
    }

    /** pick a color for a wild: the color most held in the rest of
     *  the hand; EASY often picks at random */
    private static String colorFor(List<Object> h, Object wild, int skill) {
        // EASY picks randomly half the time. Otherwise each held colored card votes for its color,
        // skipping the wild being played; wilds carry "w" and never vote.
        if (skill == EASY && Math.random() < 0.5) return COLORS[com.tornelin.tv.games.Kit.rand(4)];
        double[] votes = new double[COLORS.length];
        for (Object c : h) {
            if (idOf(c) == idOf(wild)) continue;
            String col = str(c, "color");
            for (int j = 0; j < COLORS.length; j++) if (COLORS[j].equals(col)) {
                // On HARD a card votes 1 + points/40, so a skip counts 1.5 and a 9 counts 1.225;
                // this leans the pick toward colors holding costly cards.
                votes[j] += skill == HARD ? 1 + points(c) / 40.0 : 1.0; // high-value cards count more
            }
        }
        int best = 0;
        for (int j = 1; j < COLORS.length; j++) if (votes[j] > votes[best]) best = j;
        // With no colored cards left to vote, the color is random.
        return votes[best] > 0 ? COLORS[best] : COLORS[com.tornelin.tv.games.Kit.rand(4)];
    }

    @Override protected Json cpuMove(Json st, Map<String, Object> mem) {
        List<Object> h = list(st, "hand");
        long now = System.currentTimeMillis();
        // mem lasts across calls for one seat. Leaving one card resets the forget roll and the
        // time the hand reached one card, so each single-card stretch gets fresh rolls.
        if (h.size() > 1) {
            mem.remove("forget");
            mem.remove("oneAt");
        } else if (!(mem.get("oneAt") instanceof Long)) {
            mem.put("oneAt", now);
        }
        // a freshly single card waits a beat before calling or moving
        boolean fresh = h.size() == 1 && now - (Long) mem.get("oneAt") < 5000;
        // fresh holds back both the call and the turn move for 5000 ms after reaching one card,
        // which opens a window where humans can catch a computer seat.
        if (st.bool("canCall") && !st.bool("called") && h.size() == 1) {
            // Rolled once per stretch; a seat that forgets never calls until its hand grows and
            // mem is reset.
            if (!mem.containsKey("forget")) mem.put("forget", Math.random() < FORGET[skill]);
            if (!(Boolean) mem.get("forget") && !fresh) {
                return Json.obj().set("op", "last").set("think", 0L);
            }
        }
        // Catch checks come after calling, so a seat that needs to call does so before trying a
        // catch.
        Object c = st.get("catchable");
        if (c instanceof Json) {
            String targetId = Json.str(((Json) c).get("id"));
            boolean targetCpu = false;
            for (Json pl : (List<Json>) (List) list(st, "players")) {
                if (targetId.equals(Json.str(pl.get("id")))) targetCpu = pl.bool("cpu");
            }
            // decide once per catch window; CPUs never catch each other
            if (!targetId.equals(mem.get("catchFor"))) {
                // Stored per target id, so a seat decides once per window instead of re-rolling on
                // every call.
                mem.put("catchFor", targetId);
                mem.put("willCatch", !targetCpu && Math.random() < CATCH[skill]);
            }
            if (Boolean.TRUE.equals(mem.get("willCatch"))) {
                return Json.obj().set("op", "catch").set("target", targetId)
                        .set("think", (long) (CATCH_WAIT[skill] + Math.random() * 1600.0));
            }
        } else {
            // Clearing catchFor means the next window against the same player is decided afresh.
            mem.put("catchFor", null);
        }
        // A null return means no move this call.
        if (st.bool("yourTurn") && !fresh) return turnMove(st, skill);
        return null;
    }

    /** is the next player in turn order down to two cards or fewer */
    private static boolean nextThreat(Json st) {
        // Reports whether the player after this one in the current direction holds two cards or
        // fewer. Example: 3 players, me at index 0, dir -1 gives index 2.
        List<Object> ps = list(st, "players");
        String me = st.text("id");
        int mine = -1;
        for (int i = 0; i < ps.size(); i++) {
            if (me.equals(Json.str(((Json) ps.get(i)).get("id")))) mine = i;
        }
        if (!ps.isEmpty() && mine >= 0) {
            int step = Json.num(st.get("dir")) > 0 ? 1 : -1;
            Json next = (Json) ps.get(((mine + step) % ps.size() + ps.size()) % ps.size());
            if (!me.equals(Json.str(next.get("id"))) && Json.num(next.get("count")) <= 2) return true;
        }
        return false;
    }

    /** choose a turn move from the phone state at the given skill */
    Json turnMove(Json st, int skill) {
        // Returns an op object in the same form phones send: play with card and maybe color, keep,
        // or draw.
        List<Object> h = list(st, "hand");
        boolean threat = nextThreat(st);
        Object pending = st.get("pending");
        if (pending != null) {
            int pendingId = (int) Json.num(pending);
            for (Object c : h) {
                if (idOf(c) == pendingId) {
                    // HARD holds on to a drawn +4 unless the next player is close to going out
                    if (skill == HARD && "wild4".equals(str(c, "value")) && !threat && h.size() > 2) {
                        // HARD keeps a drawn +4 for later unless the next player is close or this
                        // hand is down to two cards.
                        return Json.obj().set("op", "keep");
                    }
                    return Json.obj().set("op", "play").set("card", pendingId).set("color", colorFor(h, c, skill));
                }
            }
            // Keeps when the pending id isn't in the hand view.
            return Json.obj().set("op", "keep");
        }
        // Options are hand entries whose ids appear in playable, so they carry the color and value
        // fields the pickers read.
        List<Object> ids = list(st, "playable");
        List<Object> options = new ArrayList<>();
        for (Object c : h) {
            for (Object id : ids) {
                if (Json.num(id) == idOf(c)) options.add(c);
            }
        }
        // No playable card means draw, which also takes an open stack.
        if (options.isEmpty()) return Json.obj().set("op", "draw");
        int stackNow = (int) Json.num(st.get("stack"));
        Object pick;
        if (skill == EASY) {
            // EASY sometimes draws with a legal play in hand, but never while a stack is open,
            // where drawing would take the whole stack.
            if (stackNow == 0 && Math.random() < 0.15) return Json.obj().set("op", "draw");
            pick = options.get(Kit.rand(options.size()));
        } else if (skill == HARD) {
            pick = hardPick(st, h, options, threat, stackNow);
        } else {
            pick = normalPick(h, options, threat);
        }
        Json out = Json.obj().set("op", "play").set("card", idOf(pick));
        if ("w".equals(str(pick, "color"))) out.set("color", colorFor(h, pick, skill));
        return out;
    }

    /** NORMAL: save the plus cards for a threatening next player, otherwise follow the most-held color */
    private static Object normalPick(List<Object> h, List<Object> options, boolean threat) {
        // Scores each option and adds up to 0.8 of random noise. Example: with no threat, a red 5
        // with two other reds scores 2.0 and a +4 scores -3, so plain cards win.
        Object best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (Object c : options) {
            String v = str(c, "value");
            String col = str(c, "color");
            int same = 0;
            for (Object o : h) {
                if (col.equals(str(o, "color")) && idOf(o) != idOf(c)) same++;
            }
            double score;
            // A +4 is held back (negative) unless the next player is close; then it scores
            // highest.
            if ("wild4".equals(v)) {
                score = threat ? 6.0 : -3.0;
            } else if ("wild".equals(v)) {
                score = threat ? 1.0 : -2.0;
            } else if ("draw2".equals(v) || "skip".equals(v) || "flip".equals(v)) {
                score = (threat ? 5 : 1) + same * 0.5;
            } else {
                score = same * 0.5 + 1.0;
            }
            // The noise is wide enough to reorder options scored less than 0.8 apart.
            double r = score + Math.random() * 0.8;
            if (r > bestScore) {
                best = c;
                bestScore = r;
            }
        }
        return best;
    }

    /** HARD: weighs stacks, threats, color control, dumping points when
     *  someone is close, and keeping a wild for the last card */
    private static Object hardPick(Json st, List<Object> h, List<Object> options, boolean threat, int stackNow) {
        // danger is true when any other player holds two or fewer cards, not just the next one.
        String me = st.text("id");
        String standing = st.text("color");
        boolean danger = false;
        for (Json pl : (List<Json>) (List) list(st, "players")) {
            if (!me.equals(Json.str(pl.get("id"))) && Json.num(pl.get("count")) <= 2) danger = true;
        }
        // Counts colored options, so wilds are only held back when a colored card could be played
        // instead.
        int plain = 0;
        for (Object c : options) {
            if (!"w".equals(str(c, "color"))) plain++;
        }
        // Counts held cards in the standing color, including the candidate itself.
        int onColor = 0;
        for (Object c : h) {
            if (standing.equals(str(c, "color"))) onColor++;
        }
        Object best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (Object c : options) {
            String v = str(c, "value");
            String col = str(c, "color");
            boolean wild = "w".equals(col);
            int same = 0;
            for (Object o : h) {
                if (idOf(o) != idOf(c) && col.equals(str(o, "color"))) same++;
            }
            double score;
            // Facing a stack the options are already stack cards, and +2 scores above +4, so the
            // cheaper card goes first.
            if (stackNow > 0) {
                score = "draw2".equals(v) ? 3.0 : 2.0;
            } else if ("wild4".equals(v)) {
                if (threat) score = 8.0;
                else score = plain > 0 ? -5.0 : 1.0;
            } else if (!wild) {
                if ("draw2".equals(v) || "skip".equals(v) || "flip".equals(v)) {
                    score = (threat ? 6.0 : 1.2) + same * 0.6;
                } else {
                    score = same * 0.6 + 1.0;
                    // Off-color numbers gain when their color is held more than the standing one.
                    // Example: 4 blues against 2 reds standing adds (3 - 2) × 0.4 = 0.4 to a blue.
                    if (!col.equals(standing)) score += (same - onColor) * 0.4;
                }
            } else if (!threat) {
                score = plain > 0 ? -4.0 : 1.5;
            } else {
                score = 2.0;
            }
            // When someone is close, costly cards get a bonus to unload them: a +4 (50) adds 2 and
            // a 5 adds 0.2.
            if (danger) score += points(c) / 25.0;
            // With two cards left, playing the colored one while holding a wild adds 4 per wild,
            // so the wild is saved as the final card.
            if (h.size() == 2 && !wild) {
                for (Object o : h) {
                    if (idOf(o) != idOf(c) && "w".equals(str(o, "color"))) score += 4.0;
                }
            }
            // Smaller noise than normalPick, so HARD follows its scores more closely.
            double r = score + Math.random() * 0.2;
            if (r > bestScore) {
                bestScore = r;
                best = c;
            }
        }
        return best;
    }

    /**
     * True only in roundover after the results overlay is up, never in gameover.
     */
    @Override protected boolean cpuNext() { return "roundover".equals(phase) && overlayReady; }

    /**
     * Milliseconds left on the turn, or -1 when the timer is off.
     */
    long turnLeft() {
        if (timer > 0) return Math.max(0, timer * 1000L - (System.currentTimeMillis() - turnAt));
        return -1;
    }
    // ---------- input ----------
    @Override protected void primary() {
        // Until the results overlay is ready, both post-round phases ignore the press.
        if ("roundover".equals(phase) || "gameover".equals(phase)) {
            if (!overlayReady) return; // let the scores land first
        }
        if ("lobby".equals(phase) || "roundover".equals(phase)) { startRound(); return; }
        if ("gameover".equals(phase)) { newGame(); return; }
    }

    @Override protected String info() {
        if ("lobby".equals(phase)) return order.size() + " AT THE TABLE \u00b7 2-10 PLAYERS";
        int goal = goal();
        return "ROUND " + round + (goal > 0 ? " \u00b7 FIRST TO " + goal : "");
    }

    @Override protected String right() {
        String crz = crazyLook() ? "CRAZY MODE" : "";
        if (!"playing".equals(phase)) return crz;
        return (crz.isEmpty() ? "" : crz + " \u00b7 ")
                + (dir > 0 ? "\u21bb CLOCKWISE" : "\u21ba COUNTERCLOCKWISE");
    }

    /** crazy cards are in play right now: mid-round follows the deal
     *  in progress, pre-deal the menu's toggle */
    boolean crazyLook() { return "lobby".equals(phase) ? crazy : crazyRound; }

    @Override protected String foot() {
        if ("lobby".equals(phase)) return "OK DEAL THE CARDS";
        if ("playing".equals(phase)) return "PLAY ON YOUR PHONES";
        return "OK " + ("gameover".equals(phase) ? "NEW GAME" : "NEXT ROUND");
    }

    @Override protected String[] stage() {
        // Returns null unless a finished round has a winner and its overlay is ready.
        if (!("roundover".equals(phase) || "gameover".equals(phase)) || winPid == null || !overlayReady) {
            return null;
        }
        String head = champion ? "CHAMPION!" : "ROUND OVER";
        String line = champion ? winName + " WINS THE GAME!"
                : winName + " WINS ROUND " + round + " \u00b7 +" + winGained + " POINTS";
        return new String[] {head, line, champion ? "OK NEW GAME" : "OK DEAL THE NEXT ROUND",
                "TAP TO DEAL THE NEXT ROUND"};
    }

    /**
     * Changes whenever the goal or any score changes; each id contributes its first four
     * characters.
     */
    @Override protected String stageKey() {
        StringBuilder b = new StringBuilder();
        b.append(goal()).append('|');
        for (String pid : order) {
            b.append(pid, 0, 4).append(seat(pid).score).append(';');
        }
        return b.toString();
    }

    @Override protected float stageExtraHeight(float unit, float width) {
        return table.scoresHeight(unit);
    }

    @Override protected void paintStageExtra(Canvas canvas, RectF area, float unit) {
        table.paintScores(canvas, area, unit);
    }

    // ---------- menu ----------
    @Override public List<GameMenu.Item> items() {
        List<GameMenu.Item> out = new ArrayList<>();
        out.add(new GameMenu.Item("resume", "BACK TO THE TABLE", null));
        out.add(new GameMenu.Item("new", "NEW GAME (SCORES TO 0)", null));
        out.add(new GameMenu.Item("cpu", "CPU PLAYERS", cpu.count() > 0 ? String.valueOf(cpu.count()) : "NONE"));
        out.add(new GameMenu.Item("skill", "CPU SKILL", SKILLS[skill]));
        out.add(new GameMenu.Item("timer", "TURN TIMER", timer > 0 ? timer + " SECONDS" : "OFF"));
        String goalText;
        // In the lobby AUTO shows the room's current auto goal; mid-game it shows the locked
        // roundGoal.
        if (target == AUTO) goalText = "AUTO: " + goal() + " POINTS";
        else if (target <= 0) goalText = "NO LIMIT";
        else goalText = target + " POINTS";
        out.add(new GameMenu.Item("target", "PLAY TO", goalText));
        out.add(new GameMenu.Item("stack", "STACKING +2 / +4", stacking ? "ON" : "OFF"));
        out.add(new GameMenu.Item("crazy", "CRAZY MODE", crazy ? "ON: 16 \u00d7 +2, 12 \u00d7 +4" : "OFF"));
        out.add(new GameMenu.Item("music", "MUSIC", music ? "ON" : "OFF"));
        out.add(new GameMenu.Item("voice", "ANNOUNCER", voice ? "ON" : "OFF"));
        out.add(new GameMenu.Item("away", "REMOVE AWAY PLAYERS", null));
        out.add(new GameMenu.Item("exit", "EXIT WILD CARDS", null));
        return out;
    }

    /**
     * Steps to the neighbouring entry with wraparound; a value not in the list counts as index 0.
     * Example: TIMERS with 0 and step 1 gives 15.
     */
    private static int cycle(int[] steps, int cur, int dir) {
        int idx = 0;
        for (int i = 0; i < steps.length; i++) if (steps[i] == cur) idx = i;
        return steps[(idx + dir + steps.length) % steps.length];
    }

    @Override protected boolean chooseItem(String key, int step) {
        switch (key) {
            case "target":
                target = cycle(TARGETS, target, step);
                if (!"lobby".equals(phase)) {
                    // Mid-game, a new target replaces roundGoal at once, without fixGoal's rule
                    // that an auto goal only rises.
                    roundGoal = target == AUTO ? autoGoal(order.size(), crazyRound) : target;
                }
                return false;
            case "new":
                // With fewer than 2 players it can't deal, so it returns to the lobby with the
                // round count cleared.
                if (order.size() >= 2) {
                    newGame();
                } else {
                    phase = "lobby";
                    round = 0;
                }
                return true;
            case "crazy": {
                crazy = !crazy;
                // Only the note changes here; startRound copies crazy into crazyRound at the next
                // deal.
                String when = "playing".equals(phase) ? " WITH THE NEXT DEAL" : "";
                setNews(crazy ? "CRAZY MODE ON" + when + ": DOUBLE +2s, TRIPLE +4s" : "CRAZY MODE OFF" + when);
                if (crazy) sting();
                return false;
            }
            case "skill":
                // Wraps both ways across the three skills.
                skill = (skill + (step < 0 ? -1 : 1) + SKILLS.length) % SKILLS.length;
                setNews("CPU PLAYERS: " + SKILLS[skill]);
                return false;
            case "stack": {
                stacking = !stacking;
                // Switching stacking off while a stack is open makes the current player take it at
                // once, so no stack is left that can't be answered.
                PPlayer p = cur();
                // turning stacking off settles any open stack right away
                if (!stacking && stack > 0 && p != null) takeStack(p);
                setNews(stacking ? "STACKING ON: PASS +2 AND +4 ALONG" : "STACKING OFF");
                return false;
            }
            case "timer":
                timer = cycle(TIMERS, timer, step);
                // Restarts the turn clock so the new length counts from the change.
                turnAt = System.currentTimeMillis();
                return false;
            default:
                return false;
        }
    }

    /**
     * table is built here, and stageExtraHeight and paintStageExtra use it without a null check,
     * while the fly methods do check for null.
     */
    @Override protected void buildLayers(PartyScreen s) { table = new WildTable(this, s); }
    @Override protected void layout(PartyScreen s) { table.layout(); }
    @Override protected void paintTable(Canvas g, PartyScreen s) { table.paintTable(g); }

    /** fly one played card from the mover to the pile; without a
     *  flight the top card shows at once */
    private void flyPlay(PPlayer mover, Card c) {
        // When table.flyPlay reports no flight, shownTop updates at once; otherwise it waits for
        // landed().
        clack(); // the slap: the second the card leaves the hand
        if (table == null || !table.flyPlay(mover.id, c)) shownTop = c;
    }

    /** the flight touched down: flip the discard top to this card
     *  (the server already knows it; the table learns here) */
    void landed() {
        // Uses the real top, so if another card was played during the flight the table jumps
        // straight to it.
        shownTop = top();
        render();
    }

    /** deal n cards out to a player's hand in a staggered little
     *  bundle, with a click on each */
    private void flyDraw(PPlayer p, int n) {
        if (table == null || n <= 0) return;
        // Draws of more than 6 animate only 6 cards, spaced 140 ms apart, e.g. 6 cards over 700
        // ms.
        int show = Math.min(n, 6); // animate at most 6 cards
        for (int i = 0; i < show; i++) {
            final int k = i;
            later(i * 140L, () -> { click(); table.flyDraw(p.id, k); });
        }
    }
}
