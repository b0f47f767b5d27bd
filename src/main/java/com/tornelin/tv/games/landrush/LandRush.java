/*
 * Runs a board game about buying lots, collecting rent and building, on top of the Party lobby and
 * phone framework, in three phases: "lobby", "play" and "over". During play a step string names
 * what the current player may do. Phone ops and the frame() timeouts move the turn along a fixed
 * path: startTurn, doRoll or jailRoll, walk, land, charge and settle, afterLanding, then endTurn
 * and nextTurn. Each delayed continuation goes through after(), which drops it once setStep bumps
 * seq or a new game bumps gameNo. Money owed is paid at once when the payer has the cash;
 * otherwise it waits in the debt queue until the debtor pays, raises the money or goes bust. CPU
 * players read the same JSON that stateFor builds for the phones and answer with the same ops.
 */
package com.tornelin.tv.games.landrush;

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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * LAND RUSH - a property game around Lake Livingston. Players roll on their phones,
 * buy lots, build cabins and lodges, trade, and pay rent to each other.
 * Two games, one set of rules (Land.java has the tables behind the board):
 *   FULL  - unsold lots go to auction, lots can be put on loan, and the lockup holds
 *           you until bond or doubles. No clock: last one standing wins.
 *   QUICK - everyone is dealt two lots, no auctions or loans, and the game runs to a
 *           clock; after the last lap the richest on the lake wins.
 *
 * Everything anyone owes goes through one timed debt queue; a debtor who can't raise
 * the money goes bust.
 */
public final class LandRush extends Party {
    static final int START_CASH = 1500;
    static final int PAYDAY = 200;
    static final int CABINS = 32;      // the bank's cabin stock
    static final int LODGES = 12;
    /**
     * The level value that marks a lodge. It is the top index into LOT_RENT and the cap in
     * buildBlock, and sellCabin breaks a lodge back down to at most four cabins.
     */
    static final int LODGE = 5;
    /**
     * Charged when a jailed player posts bond from the phone, and charged automatically after a
     * third try at doubles fails in jailRoll.
     */
    static final int BOND = 50;
    static final int BOOKING = 100;
    static final int WARDEN_FINE = 100;
    static final int CAMPOUT_SHARE = 20;        // each player chips in to whoever lands there
    private static final String BAD_TRADE = "THAT TRADE DOESN'T WORK";

    /**
     * The only quick-game lengths the menu cycles through, in minutes. loadPrefs resets any stored
     * value not in this list to 30.
     */
    static final int[] LENGTHS = {20, 30, 45, 60};

    /**
     * All durations are in milliseconds. Step deadlines, debts, dues, offers and auctions are
     * measured against System.currentTimeMillis. AWAY_ACT_MS is how long an away player's step,
     * debt or fee waits before the TV acts for them.
     */
    static final long LOST_MS = 20000, DUE_MS = 30000, DICE_MS = 750, HOP_MS = 140,
            FAST_HOP_MS = 80, CARD_MS = 3000, SOLD_MS = 1800, ROLL_MS = 30000,
            OFFER_MS = 60000, BUY_MS = 25000, RAISE_MS = 60000, AWAY_ACT_MS = 2000,
            AUC_FIRST_MS = 10000, AUC_BID_MS = 8000, JUMP_MS = 700, END_MS = 45000;

    /**
     * Rent on a built lot is the lot's base rent times LOT_RENT[level]. For example, base 10 with
     * two cabins gives 10 * 15 = 150, and a lodge gives 10 * 60 = 600. Bare lots do not read this
     * table: rent() charges base, or double base when the owner holds the whole group.
     */
    static final int[] LOT_RENT = {1, 5, 15, 40, 50, 60}; // multiplier by level, bare to lodge
    /**
     * Indexed by how many ramps the owner holds, so an owner of two ramps collects 50.
     */
    static final int[] RAMP_RENT = {0, 25, 50, 100, 200};

    // Booking outcomes for one die (full | quick)
    static final String[] BOOK_EFFECT_FULL = {"LOCKED UP: BOND OR DOUBLES", "PAY $15 \u00b7 LOCKED UP",
            "PAY $20 \u00b7 LOCKED UP", "WALK OUT FREE", "LOCKED UP: BOND OR DOUBLES", "WALK OUT FREE"};
    /**
     * Indexed by the booking die minus one (0 to 5). effectLine clamps the index into that range
     * before reading this table or BOOK_EFFECT_FULL.
     */
    static final String[] BOOK_EFFECT = {"LOSE YOUR NEXT TURN", "PAY $15 \u00b7 LOSE YOUR NEXT TURN",
            "PAY $20 \u00b7 LOSE YOUR NEXT TURN", "NO LOST TURN", "LOSE 2 TURNS", "NO LOST TURN"};

    /**
     * Per-player state, keyed by player id in seats, kept across games. lost counts the turns
     * still to skip in the quick game, and lostWhy ("lockup" or "truck") only picks the wording.
     * jailed and tries are used only by the full game. bustOrder ranks busted players at the end,
     * and worth is filled in by finish().
     */
    static final class Seat {
        boolean cpu; String name = ""; int token = -1;
        int cash, pos, doubles, lost; String lostWhy = ""; // truck stops must not read as a lockup
        boolean jailed; int tries;       // full game: the lockup state, not a faked turn count
        boolean playing, busted; int bustOrder, worth;
    }

    /** One unpaid obligation to a person or the bank, due within RAISE_MS. */
    static final class Debt {
        final String from, to;     // to == null -> the bank
        final int amount;
        final long since, until;
        /**
         * until is always since + RAISE_MS. Because both are final, frame() rebuilds each Debt
         * with a shifted since to push its deadline after a stall.
         */
        Debt(String f, String t, int a, long now) {
            from = f; to = t; amount = a; since = now; until = now + RAISE_MS;
        }
    }

    /** The 10% fee a new owner owes on a lot that came with a loan; paid for them
     *  when it runs out. */
    static final class Due {
        /**
         * One pending fee for one player on one lot. payFee drops it without charging when the lot
         * has since been sold, seized or paid off.
         */
        final String id; final int lot; final long since, until;
        Due(String id, int lot, long now) { this.id = id; this.lot = lot; since = now; until = now + DUE_MS; }
    }

    static final class Offer {
        /**
         * get lists lots that move from `to` to `from`, and give lists lots that move from `from`
         * to `to`. accept() applies them exactly that way and moves pay from `from` to `to`.
         */
        final String from, to; final int[] get, give; final int pay;   // pay: + from pays to, - to pays from
        final long since, until;
        Offer(String f, String t, int[] g, int[] h, int p, long now) {
            from = f; to = t; get = g; give = h; pay = p; since = now; until = now + OFFER_MS;
        }
    }

    /**
     * mins is the quick-game length. fullPref is the lobby's mode choice, and newGame copies it
     * into full for the game being played.
     */
    int mins = 30;
    boolean full, fullPref, byClock;
    String phase = "lobby";
    String winner;
    final Map<String, Seat> seats = new HashMap<>();
    final List<String> turnOrder = new ArrayList<>();
    /**
     * Index into turnOrder of the player whose turn it is; -1 outside a game.
     */
    int cur = -1;
    int round;
    String step = "";
    /**
     * seq increases on every setStep and on finish; gameNo on every new game, resume and stop.
     * after() compares both, so a callback scheduled before either change never runs.
     */
    int gameNo, seq;
    /**
     * stepAt is when the current step began and is read by the away-player check. deadline is 0
     * when the step has no timeout. touched() can push deadline later without changing stepAt.
     */
    long stepAt, stepTotal, deadline;

    // game state: owner[]/level[] over the 32 spaces.
    // level: 0 bare, 1-4 cabins, 5 LODGE. The bank holds 32 cabins and 12 lodges.
    final String[] owner = new String[32];
    final int[] level = new int[32];
    final boolean[] loan = new boolean[32];  // FULL game: borrowed half the price; loaned lots pay NO rent
    /**
     * rentMult is set to 2 by the next-ramp card and is read and reset to 1 on the very next
     * land(). offerAt is the lot on offer during the "buy" step, or -1. oneDie holds the single
     * die shown for the weigh-in and for booking.
     */
    int rentMult = 1, d1, d2, oneDie, offerAt = -1;
    long rolledAt;
    final List<Debt> debts = new ArrayList<>();
    Runnable afterDebts;                        // what to do once the queue empties
    final LinkedHashMap<String, Offer> offers = new LinkedHashMap<>();

    // full-game finance
    final List<Due> dues = new ArrayList<>();

    // shuffled card indexes, drawn from the end
    final List<Integer> talkDeck = new ArrayList<>(), courtDeck = new ArrayList<>();
    /**
     * card is the card waiting for applyCard and is cleared the moment it is applied. lastCard
     * stays set so phones can keep showing the last card drawn. cardSerial increases with each
     * card shown.
     */
    Land.Card card, lastCard; int cardSerial;
    String lastCardWho = "", lastCardEffect = "";
    final List<String> log = new ArrayList<>();
    final List<String> ranking = new ArrayList<>();
    /**
     * ending is set when a bust leaves one player alive. It stops afterLanding, nextTurn and the
     * game clock until the delayed finish() runs.
     */
    boolean lastDouble, lastLap, ending;
    long playedMs, lastFrame;
    int bustCount;

    // auction. The queue holds lots handed back to the bank (full game).
    int aucLot = -1, aucBid; String aucHigh;
    final Set<String> aucOut = new HashSet<>();
    /**
     * aucDone keeps endAuction from running twice. The two aucSaid flags limit "going once" and
     * "going twice" to once per bid window, and every new bid clears them.
     */
    long aucEnds; boolean aucDone, aucSaid1, aucSaid2;
    final List<Integer> aucQueue = new ArrayList<>();
    private Runnable aucThen;

    /** Debtors already told how much they must raise. */
    private final Map<String, Boolean> raiseTold = new HashMap<>();

    LandBoard table;
    /** The saved game on file, or null when there is none. */
    JSONObject saved;
    /** While true: waiting for the saved game's players to join under the same names. */
    boolean resuming;
    /** Seat index -> the live player who claimed it; null = empty for now. */
    String[] resumeIds = new String[0];

    public LandRush(Game.Host host) { super(host); setup(); }

    public String id() { return "landrush"; }
    public String title() { return "LAND RUSH"; }
    protected String lobbyTitle() { return "LAKE LIVINGSTON LAND RUSH"; }
    protected String blurb() {
        return "Buy up Lake Livingston, build cabins and charge rent. Roll on your phone, "
                + "buy lots, trade with each other, and watch out for the County Lockup. "
                + "QUICK: two lots each and a clock, richest wins. FULL: auctions and bank "
                + "loans, last one standing.";
    }
    protected String meta() { return "2-6 PLAYERS"; }
    protected String welcome() { return "Welcome to the Lake Livingston Land Rush! Scan the code to play."; }
    protected String[] steps() { return new String[] {"SCAN", "TYPE YOUR NAME", "BUY UP THE LAKE"}; }
    @Override
    protected String lobbyNote() {
        // Checked in order: a resume in progress, then a saved game on file, then the player
        // count. With fewer than two players there is no note.
        if (resuming) {
            List<String> away = waitingFor();
            if (away.isEmpty()) return "EVERYONE'S BACK";
            return "WAITING FOR " + String.join(", ", away) + " \u00b7 OK TO GO ON WITHOUT THEM";
        }
        if (saved != null) return LandSave.summary(saved) + " \u00b7 OK CONTINUE";
        int n = list().size();
        String len = fullPref ? "FULL GAME" : "QUICK " + mins + " MIN";
        return n < 2 ? null : n + " PLAYERS \u00b7 OK TO START \u00b7 " + len;
    }
    protected String phase() { return phase; }

    // ---- prefs - the lobby game length ----
    @Override
    protected void loadPrefs(SharedPreferences p) {
        // An unknown stored length falls back to 30; for example, a stored 25 is not in LENGTHS,
        // so lengthIndex() returns -1 and mins becomes 30.
        mins = p.getInt("landrush.mins", 30);
        if (lengthIndex() < 0) mins = 30;
        fullPref = "full".equals(p.getString("landrush.mode", "quick"));
    }
    @Override
    protected void savePrefs(SharedPreferences.Editor e) {
        e.putInt("landrush.mins", mins).putString("landrush.mode", fullPref ? "full" : "quick");
    }

    private int lengthIndex() {
        for (int i = 0; i < LENGTHS.length; i++) if (LENGTHS[i] == mins) return i;
        return -1;
    }

    // ---- state ----
    protected void reset() {
        // gameNo is left alone here, so callbacks from the previous game are cancelled only by
        // whatever bumped it. The saved game is reloaded from preferences so the lobby can offer
        // to continue it.
        phase = "lobby"; step = ""; turnOrder.clear(); cur = -1; round = 0;
        clearBoard(); winner = null; ranking.clear();
        seats.clear();
        resuming = false; resumeIds = new String[0];
        saved = LandSave.read(host.prefs());
    }

    /** Empty the board and the floor: everything a new game forgets. */
    private void clearBoard() {
        // Resets only board and queue state. Seats, turnOrder, cur and phase are set separately by
        // newGame and finishResume.
        for (int i = 0; i < 32; i++) { owner[i] = null; level[i] = 0; loan[i] = false; }
        debts.clear(); afterDebts = null; offers.clear(); dues.clear();
        raiseTold.clear(); card = null; lastCard = null; lastCardWho = ""; lastCardEffect = "";
        log.clear(); d1 = d2 = oneDie = 0; offerAt = -1;
        lastLap = ending = false; playedMs = lastFrame = 0; bustCount = 0;
        aucLot = -1; aucThen = null; aucQueue.clear();
    }

    /**
     * Creates an empty Seat for any id it has not seen, so a lookup also adds an entry to seats.
     * inGame and nameOf read seats.get directly to avoid that.
     */
    Seat seat(String id) {
        Seat s = seats.get(id);
        if (s == null) { s = new Seat(); seats.put(id, s); }
        return s;
    }
    /**
     * Null when no turn is active or cur is out of range.
     */
    String curId() { return cur >= 0 && cur < turnOrder.size() ? turnOrder.get(cur) : null; }
    Party.PPlayer curPlayer() { return player(curId()); }
    Seat curSeat() { String id = curId(); return id == null ? null : seat(id); }

    /**
     * Prefers the live player's current name, falls back to the name stored on the seat, and gives
     * "?" when neither exists.
     */
    String nameOf(String id) {
        Party.PPlayer p = player(id);
        if (p != null) return p.name;
        Seat s = id == null ? null : seats.get(id);
        return s == null || s.name.isEmpty() ? "?" : s.name;
    }

    /**
     * In the game means: seated in this game, not busted, and still present in the party.
     */
    boolean inGame(String id) {
        Seat s = id == null ? null : seats.get(id);
        return s != null && s.playing && !s.busted && player(id) != null;
    }

    /**
     * Keeps turn order, so debts and charges to "everyone" are raised in seat order.
     */
    List<String> alive() {
        List<String> out = new ArrayList<>();
        for (String id : turnOrder) if (inGame(id)) out.add(id);
        return out;
    }

    // ---- money ---- play money: thousands separators keep the cash pile honest

    static String money(int n) {
        // Formats with US grouping and puts the sign before the dollar sign; for example, -1500
        // becomes "-$1,500".
        String s = String.format(Locale.US, "%,d", Math.abs(n));
        return (n < 0 ? "-$" : "$") + s;
    }

    // ---- rules helpers ----

    boolean ownsGroup(String who, int group) {
        // A group index of 0 or below never counts as owned.
        if (who == null || group <= 0) return false;
        for (int lot : Land.LOTS_OF[group]) if (!who.equals(owner[lot])) return false;
        return true;
    }

    boolean groupBuilt(int group) {
        if (group <= 0) return false;
        for (int lot : Land.LOTS_OF[group]) if (level[lot] > 0) return true;
        return false;
    }

    /** Full game: no building on a group while any lot in it is on loan. */
    boolean groupLoaned(int group) {
        if (group <= 0) return false;
        for (int lot : Land.LOTS_OF[group]) if (loan[lot]) return true;
        return false;
    }

    /** Lots a player holds from a small set - ramps and utilities. */
    int countOwned(String who, int[] set) {
        int n = 0;
        for (int lot : set) if (who != null && who.equals(owner[lot])) n++;
        return n;
    }

    /** What landing here costs, at the given dice total. 0 = nothing owed. */
    int rent(int lot, int sum) {
        // Examples: a bare lot with base 10 costs 10, or 20 when its owner holds the whole group.
        // A utility with dice total 8 costs 32 when the owner has one utility and 80 with two. A
        // ramp costs RAMP_RENT of its owner's ramp count. Unowned and loaned spaces cost nothing.
        String who = owner[lot];
        if (who == null) return 0;
        if (loan[lot]) return 0;               // a lot on loan collects nothing
        switch (Land.KIND[lot]) {
            case Land.LOT:
                int base = Land.base(lot);
                if (level[lot] == 0) return ownsGroup(who, Land.GROUP[lot]) ? base * 2 : base;
                // Math.min keeps any level above LODGE from reading past the end of LOT_RENT.
                return base * LOT_RENT[Math.min(LODGE, level[lot])];
            case Land.RAMP: return RAMP_RENT[countOwned(who, Land.RAMPS)];
            case Land.UTIL: return sum * (countOwned(who, Land.UTILS) >= 2 ? 10 : 4);
        }
        return 0;
    }

    /** Printable rent for a lot; utilities read as a multiple of the dice. */
    String rentText(int lot) {
        // The 7 passed to rent() is never read for lots and ramps, because only utility rent
        // depends on the dice total.
        if (owner[lot] == null) return "";
        if (loan[lot]) return "NONE: ON LOAN";
        if (Land.KIND[lot] == Land.UTIL)
            return (countOwned(owner[lot], Land.UTILS) >= 2 ? "10" : "4") + "x THE DICE";
        return money(rent(lot, 7));
    }

    /** What the buildings at a level cost on [lot]. A lodge counts as five. */
    static int built(int lot, int lvl) { return lvl * Land.CABIN[Land.GROUP[lot]]; }

    /** FULL game money: a loan is half the price; the fee is 10% of it and paying it
     *  off costs 110%, both rounded up to $10. */
    static int loanValue(int lot) { return Land.PRICE[lot] / 2; }
    /**
     * With a loan of 175: 175 * 11 = 1925, plus 99 = 2024, divided by 100 = 20, times 10 = $200.
     * That is 110% of 192.5 rounded up to the next $10. loanFee does the same with 100%: (175 +
     * 99) / 100 * 10 = $20.
     */
    static int payoffCost(int lot) { return (loanValue(lot) * 11 + 99) / 100 * 10; }
    static int loanFee(int lot) { return (loanValue(lot) + 99) / 100 * 10; }
    /**
     * Counts only levels 1 to 4. Once a lot reaches LODGE its four cabins stop counting here and
     * the lot counts once in lodgesUsed, so building a lodge frees four cabins in the bank's
     * stock.
     */
    int cabinsUsed() { int c = 0; for (int i = 0; i < 32; i++) if (level[i] > 0 && level[i] < LODGE) c += level[i]; return c; }
    int lodgesUsed() { int c = 0; for (int i = 0; i < 32; i++) if (level[i] == LODGE) c++; return c; }
    /**
     * These per-owner counters call who.equals, so who must not be null.
     */
    int lotsOf(String who) { int n = 0; for (int i = 0; i < 32; i++) if (who.equals(owner[i])) n++; return n; }
    int cabinsOf(String who) { int n = 0; for (int i = 0; i < 32; i++) if (who.equals(owner[i]) && level[i] > 0 && level[i] < LODGE) n += level[i]; return n; }
    int lodgesOf(String who) { int n = 0; for (int i = 0; i < 32; i++) if (who.equals(owner[i]) && level[i] == LODGE) n++; return n; }

    /**
     * Keeps only the six most recent lines for the phones and also flashes the line on screen for
     * five seconds.
     */
    private void addLog(String line) {
        log.add(line);
        while (log.size() > 6) log.remove(0);
        news(line, 5000);
    }

    /** Why [who] can't build on [lot], or null when they can. */
    String buildBlock(String who, int lot) {
        // The checks run in order, and the first failure is the message shown. The full-game
        // checks add loans, even building and the bank's limited stock. The cash check uses the
        // group's cabin price, which is also the cost of a lodge step.
        if (lot < 0 || lot >= 32 || Land.KIND[lot] != Land.LOT) return "YOU CAN ONLY BUILD ON LOTS";
        if (!who.equals(owner[lot])) return "THAT'S NOT YOUR LOT";
        int group = Land.GROUP[lot];
        if (!ownsGroup(who, group)) return "YOU NEED ALL OF " + Land.GROUP_NAME[group] + " FIRST";
        if (level[lot] >= LODGE) return "IT ALREADY HAS A LODGE";
        if (full) {
            if (groupLoaned(group)) return "PAY OFF THE LOANS ON " + Land.GROUP_NAME[group] + " FIRST";
            int low = lot;
            // low starts at the target lot, so ties keep it; only a lot strictly lower blocks. For
            // example, with levels 2, 1, 1, building on the lot at 2 names a lot at level 1.
            for (int other : Land.LOTS_OF[group]) if (level[other] < level[low]) low = other;
            if (level[low] < level[lot]) return "BUILD EVENLY: " + Land.NAME[low] + " NEEDS ONE FIRST";
            // Below level 4 the next build is a cabin; at level 4 it is a lodge, so each checks
            // its own stock.
            if (level[lot] < 4 && cabinsUsed() >= CABINS) return "THE BANK'S OUT OF CABINS";
            if (level[lot] == 4 && lodgesUsed() >= LODGES) return "THE BANK'S OUT OF LODGES";
        }
        if (seat(who).cash < Land.CABIN[group]) return "YOU NEED " + money(Land.CABIN[group]);
        return null;
    }

    /** Why [who] can't sell a cabin off [lot], or null when they can. */
    String sellBlock(String who, int lot) {
        // Even selling applies only in the full game: the cabin must come off a lot at the group's
        // highest level.
        if (lot < 0 || lot >= 32 || !who.equals(owner[lot])) return "THAT'S NOT YOUR LOT";
        if (level[lot] == 0) return "NO CABINS THERE TO SELL";
        if (full) {
            int high = lot;
            for (int other : Land.LOTS_OF[Land.GROUP[lot]]) if (level[other] > level[high]) high = other;
            if (level[high] > level[lot]) return "SELL EVENLY: SELL FROM " + Land.NAME[high] + " FIRST";
        }
        return null;
    }

    /** Why [who] can't sell [lot] back or take a loan on it, or null when they can. */
    String backBlock(String who, int lot) {
        // Any building anywhere in the lot's group blocks a sell-back or loan, not only a building
        // on this lot. Ramps and utilities have no group check.
        if (lot < 0 || lot >= 32 || !Land.ownable(lot) || !who.equals(owner[lot])) return "THAT'S NOT YOURS";
        if (Land.KIND[lot] == Land.LOT && groupBuilt(Land.GROUP[lot]))
            return "SELL THE CABINS ON " + Land.GROUP_NAME[Land.GROUP[lot]] + " FIRST";
        if (full && loan[lot]) return "IT'S ALREADY ON LOAN";
        return null;
    }

    // ---- rendering ----

    @Override
    public boolean clockOn() { return "play".equals(phase); }

    @Override
    protected void frame(long now) {
        if (!"play".equals(phase)) return;
        long dt = lastFrame == 0 ? 0 : now - lastFrame;
        lastFrame = now;
        // Example: a 5000 ms gap shifts every deadline by 4750 ms and counts only 250 ms of play,
        // so nobody times out because the screen froze.
        if (dt > 1500) {                        // a long stall: shift the deadlines instead of eating them
            long lost = dt - 250;
            if (deadline > 0) deadline += lost;
            stepAt += lost;
            aucEnds += lost;
            for (int i = 0; i < debts.size(); i++) {
                Debt d = debts.get(i);
                debts.set(i, new Debt(d.from, d.to, d.amount, d.since + lost));
            }
            for (int i = 0; i < dues.size(); i++) {
                Due d = dues.get(i); dues.set(i, new Due(d.id, d.lot, d.since + lost));
            }
            for (Map.Entry<String, Offer> e : offers.entrySet()) {
                Offer o = e.getValue();
                e.setValue(new Offer(o.from, o.to, o.get, o.give, o.pay, o.since + lost));
            }
            dt = 250;
        }
        if (!ending) {
            playedMs += dt;
            // Only the quick game runs to a clock, and the last lap starts once; nextTurn then
            // ends the game at the next round boundary.
            if (!lastLap && clockLeft() <= 0 && !full) startLastLap();
        }
        Party.PPlayer me = curPlayer();
        boolean away = me == null || isAway(me);
        // idle is true when the acting player has gone away, or is no longer present, and the step
        // has waited AWAY_ACT_MS; the TV then acts for them without the time's-up message.
        boolean idle = away && now - stepAt >= AWAY_ACT_MS;
        boolean timeout = deadline > 0 && now >= deadline;

        switch (step) {
            case "roll":
                if (timeout || idle) { if (timeout) tell(me, "TIME'S UP: THE TV ROLLED FOR YOU"); doRoll(); }
                break;
            case "jail":
                if (timeout || idle) { if (timeout) tell(me, "TIME'S UP: THE TV ROLLED FOR DOUBLES FOR YOU"); jailRoll(); }
                break;
            case "buy":
                if (timeout || idle) { if (timeout) tell(me, "TIME'S UP: YOU PASSED"); pass(me); }
                break;
            case "auction":
                if (!aucDone) {
                    long left = aucEnds - now;
                    if (aucHigh != null && left <= 3000 && !aucSaid1) { aucSaid1 = true; speak("Going once!"); }
                    if (aucHigh != null && left <= 2000 && !aucSaid2) { aucSaid2 = true; speak("Going twice!"); }
                    // With no bids, the auction closes at aucEnds. Otherwise checkAuctionEnd
                    // closes it early once nobody but the high bidder can still bid.
                    if (left <= 0) endAuction(); else checkAuctionEnd();
                }
                break;
            case "end":
            case "lost":
                if (timeout || idle) endTurn();
                break;
        }

        // debt court: anyone past their deadline, gone, or away too long gets sold out by the TV
        if (!debts.isEmpty()) {
            // A debtor is handled when their deadline has passed, when they are no longer present,
            // or when they have been away for AWAY_ACT_MS since the debt was queued. The set holds
            // each debtor once, in queue order.
            Set<String> due = new LinkedHashSet<>();
            for (Debt d : debts) {
                Party.PPlayer pl = player(d.from);
                if (now >= d.until || pl == null || isAway(pl) && now - d.since >= AWAY_ACT_MS)
                    due.add(d.from);
            }
            for (String from : due) {
                Party.PPlayer p = player(from);
                // Only a real timeout gets the message; an away or departed debtor is sold out
                // silently.
                if (p != null && now >= debtUntil(from))
                    tell(p, "TIME'S UP: THE TV SOLD WHAT IT HAD TO");
                autoRaise(from);
            }
            if (!due.isEmpty()) checkDebts();
        }
        // loan fees that came due get paid
        if (!dues.isEmpty()) {
            // Iterates over a copy because payFee removes the Due from dues.
            for (Due d : new ArrayList<>(dues)) {
                Party.PPlayer pl = player(d.id);
                if (now >= d.until || pl == null || isAway(pl) && now - d.since >= AWAY_ACT_MS)
                    payFee(d);
            }
        }
        // stale offers drop quietly
        if (!offers.isEmpty()) {
            List<Offer> dead = new ArrayList<>();
            // An offer dies when it expires, when its target has been away for ten seconds
            // (AWAY_ACT_MS * 5), or when either side is no longer in the game.
            for (Offer o : offers.values())
                if (now >= o.until || player(o.to) != null && isAway(player(o.to))
                        && now - o.since >= AWAY_ACT_MS * 5 || !inGame(o.to) || !inGame(o.from)) dead.add(o);
            // Offers are keyed by sender, so removing by o.from drops exactly this one.
            for (Offer o : dead) { offers.remove(o.from); tell(player(o.from), "YOUR OFFER TO " + nameOf(o.to) + " RAN OUT"); }
        }
        if (table != null) table.syncTokens();
    }

    /**
     * The earliest deadline among this player's debts, or Long.MAX_VALUE when they owe nothing.
     */
    long debtUntil(String from) {
        long t = Long.MAX_VALUE;
        for (Debt d : debts) if (d.from.equals(from)) t = Math.min(t, d.until);
        return t;
    }

    /**
     * Example: 30 minutes is 1,800,000 ms; after 1,200,000 ms played, 600,000 ms (10:00) remain.
     * Never negative.
     */
    long clockLeft() { return Math.max(0, mins * 60000L - playedMs); }

    /**
     * Only sets the flag and announces it; nextTurn ends the game when the turn order next wraps
     * around.
     */
    private void startLastLap() {
        lastLap = true;
        banner("LAST LAP", "red");
        sting(); speak("Last lap!");
        addLog("TIME'S UP! THIS ROUND FINISHES, THEN THE RICHEST WINS");
        for (String id : alive()) tell(player(id), "LAST LAP: THIS ROUND FINISHES, THEN NET WORTH WINS");
    }

    // ---- game start ----

    private void newGame() {
        // Seats the lobby's players in list order, up to max(), and refuses to start below min().
        // Starting a game deletes any saved game on file.
        List<Party.PPlayer> people = list();
        if (people.size() < min()) { news("LAND RUSH NEEDS AT LEAST " + min() + " PLAYERS"); return; }
        gameNo++;
        full = fullPref;
        clearBoard();
        LandSave.clear(host.prefs());
        saved = null; resuming = false;
        turnOrder.clear();
        for (Party.PPlayer p : people) {
            if (turnOrder.size() >= max()) break;
            Seat s = seat(p.id);
            // A returning player keeps the token they already have; only a new seat takes the
            // lowest free one.
            if (s.token < 0) s.token = freeToken();
            s.name = p.name; s.cpu = p.cpu; s.cash = START_CASH;
            s.pos = 0; s.doubles = 0; s.lost = 0; s.lostWhy = "";
            s.jailed = false; s.tries = 0;
            s.playing = true; s.busted = false; s.bustOrder = 0;
            turnOrder.add(p.id);
        }
        // Anyone in seats who did not make the turn order watches this game.
        for (Map.Entry<String, Seat> e : seats.entrySet()) if (!turnOrder.contains(e.getKey())) e.getValue().playing = false;
        shuffle(talkDeck, Land.TALK_CARDS.length); shuffle(courtDeck, Land.COURT_CARDS.length);
        if (!full) deal();
        phase = "play"; round = 1; cur = 0; winner = null; ranking.clear();
        rattle(0.6f);
        banner(full ? "THE FULL LAND RUSH IS ON!" : "THE LAND RUSH IS ON!", "gold");
        speak("The land rush is on!");
        if (table != null) table.newGame();
        startTurn();
    }

    /**
     * The lowest token index 0 to 5 that no present player holds, or 0 when all six are taken.
     */
    private int freeToken() {
        boolean[] used = new boolean[6];
        for (Party.PPlayer p : list()) { Seat s = seats.get(p.id); if (s != null && s.token >= 0 && s.token < used.length) used[s.token] = true; }
        for (int i = 0; i < used.length; i++) if (!used[i]) return i;
        return 0;
    }

    /**
     * Fills the deck with a shuffled 0..n-1; cards are drawn from the end.
     */
    private static void shuffle(List<Integer> deck, int n) {
        deck.clear();
        for (int i : Kit.shuffle(Kit.range(0, n - 1))) deck.add(i);
    }

    /** Quick game: deal two lots to each player, round by round. */
    private void deal() {
        // Only plain lots are dealt. Each pass walks the turn order once, so with three players
        // the deals go A, B, C, A, B, C, and the deal stops early if lots run out.
        List<Integer> free = new ArrayList<>();
        for (int lot : Kit.shuffle(Kit.range(0, 31))) if (Land.KIND[lot] == Land.LOT) free.add(lot);
        for (int pass = 0; pass < 2; pass++) for (String id : turnOrder) {
            if (free.isEmpty()) return;
            int grab = 0;
            // prefer a lot in a group they hold no piece of yet
            for (int i = 0; i < free.size(); i++) {
                int g = Land.GROUP[free.get(i)];
                boolean has = false;
                for (int lot : Land.LOTS_OF[g]) if (id.equals(owner[lot])) has = true;
                if (!has) { grab = i; break; }
            }
            int lot = free.remove(grab);
            owner[lot] = id;
        }
        for (String id : turnOrder) {
            List<String> names = new ArrayList<>();
            for (int lot = 0; lot < 32; lot++) if (id.equals(owner[lot])) names.add(Land.NAME[lot]);
            tell(player(id), "YOU START WITH " + String.join(" AND ", names));
        }
    }

    // ---- turn engine ----

    /** Start taking the saved game's seats back: each player rejoins under the same name. */
    private void beginResume() {
        // Maps each saved seat that has not busted to a present player with the same name, through
        // resumeIds, which finishResume then hands to LandSave.restore. CPU seats are matched to
        // CPU players and human seats to humans.
        if (saved == null) return;
        resuming = true;
        int n = LandSave.seats(saved);
        resumeIds = new String[n];
        for (int i = 0; i < n; i++) {
            if (LandSave.busted(saved, i)) continue;
            String name = LandSave.name(saved, i);
            if (LandSave.cpu(saved, i)) {
                // CPU seats come back as the same CPU, added if it isn't here yet
                for (Party.PPlayer q : list()) if (q.cpu && q.name.equals(name) && !taken(q.id))
                    resumeIds[i] = q.id;
                // When no CPU player of that name is here yet, one is added and the list is
                // searched again.
                if (resumeIds[i] == null) {
                    cpu.add(name);
                    for (Party.PPlayer q : list()) if (q.cpu && q.name.equals(name) && !taken(q.id))
                        resumeIds[i] = q.id;
                }
            } else {
                for (Party.PPlayer p : list()) if (!p.cpu && p.name.equals(name) && !taken(p.id))
                    resumeIds[i] = p.id;
            }
        }
        news("PHONES: SCAN THE CODE AND JOIN WITH THE SAME NAME TO TAKE YOUR SEAT", 8000);
        speak("Welcome back! Join with the same name to take your seat.");
        checkResume();
    }
    /**
     * True when the id already fills some seat in resumeIds, so one player never claims two seats.
     */
    private boolean taken(String id) {
        for (String s : resumeIds) if (id.equals(s)) return true; return false; }

    /** Names we are still waiting on. */
    List<String> waitingFor() {
        // Busted seats are never waited on.
        List<String> out = new ArrayList<>();
        if (saved == null) return out;
        for (int i = 0; i < resumeIds.length; i++)
            if (!LandSave.busted(saved, i) && resumeIds[i] == null)
                out.add(LandSave.name(saved, i));
        return out;
    }

    /** Everyone is back: pick the game up. */
    private void checkResume() { if (resuming && waitingFor().isEmpty()) finishResume(); }

    /**
     * Rebuilds the board from the saved game, busts every unclaimed seat and hands its land to the
     * bank (queued for auction in the full game), gives non-seated players free tokens, and
     * resumes with the queued auctions before the turn starts. Seat i is paired with turnOrder
     * entry i.
     */
    private void finishResume() {
        if (saved == null) return;
        gameNo++;
        clearBoard();
        LandSave.restore(this, saved, resumeIds);
        List<String> lost = new ArrayList<>();
        for (int i = 0; i < resumeIds.length; i++) {
            String id = turnOrder.get(i);
            Seat s = seat(id);
            if (!s.busted && resumeIds[i] == null) {
                s.busted = true; s.bustOrder = ++bustCount;
                lost.add(s.name);
                for (int lot = 0; lot < 32; lot++) if (id.equals(owner[lot])) toBank(lot);
            }
        }
        // no two seats share a token
        boolean[] tokTaken = new boolean[6];
        // Tokens held by the restored seats are reserved first; spectators then take the lowest
        // free ones.
        for (String id : turnOrder) if (seat(id).token >= 0 && seat(id).token < tokTaken.length)
            tokTaken[seat(id).token] = true;
        for (Party.PPlayer p : list()) {                   // waiting in the lobby: out of this game
            if (turnOrder.contains(p.id)) continue;
            Seat s = seat(p.id); s.playing = false;
            for (int i = 0; i < tokTaken.length; i++) if (!tokTaken[i]) { s.token = i; tokTaken[i] = true; break; }
        }
        resuming = false; saved = null; phase = "play"; winner = null; ranking.clear();
        banner("WELCOME BACK!", "gold");
        if (!lost.isEmpty()) {
            addLog(String.join(", ", lost) + " DIDN'T COME BACK. THE LAND GOES TO THE BANK");
        }
        if (table != null) table.newGame();
        // With one or no survivors the resumed game ends at once.
        if (alive().size() <= 1) { finish(false); return; }
        // If the saved current player is out, the turn passes to the next player still in,
        // wrapping around the order.
        if (!inGame(curId())) for (int step2 = 1; step2 <= turnOrder.size(); step2++) {
            int i = (cur + step2) % turnOrder.size();
            if (inGame(turnOrder.get(i))) { cur = i; break; }
        }
        runAuctions(this::startTurn);
    }

    /**
     * Saves the game, clears per-turn state, and then chooses the step: a jailed full-game player
     * tries for doubles, a quick-game player with lost turns serves one, and anyone else rolls.
     */
    private void startTurn() {
        Seat s = curSeat(); Party.PPlayer me = curPlayer();
        if (s == null || me == null || !inGame(curId())) { nextTurn(); return; }
        LandSave.write(this, host.prefs());    // save at the start of every turn
        s.doubles = 0; lastDouble = false; rentMult = 1; offerAt = -1;
        if (full && s.jailed) {
            setStep("jail", ROLL_MS);
            addLog(me.name + " IS IN THE COUNTY LOCKUP: TRY " + (s.tries + 1) + " OF 3");
            tell(me, "LOCKED UP: POST BOND " + money(BOND) + " AND ROLL, OR ROLL FOR DOUBLES"
                    + " (TRY " + (s.tries + 1) + " OF 3)");
            return;
        }
        // The "lost" step still lets the player build and trade before ending the turn; the
        // countdown drops by one here.
        if (s.lost > 0) {
            s.lost--; setStep("lost", LOST_MS);
            boolean locked = "lockup".equals(s.lostWhy);
            String left = s.lost > 0 ? " (" + s.lost + " MORE TO GO)" : "";
            addLog(me.name + (locked ? " IS STILL IN THE COUNTY LOCKUP" + left : " IS STILL STUCK BEHIND A LOG TRUCK"));
            tell(me, (locked ? "LOCKED UP: NO ROLL THIS TURN" + left
                    : "STUCK BEHIND A LOG TRUCK: NO ROLL THIS TURN") + ". BUILD OR TRADE, THEN END TURN.");
            return;
        } else s.lostWhy = "";
        setStep("roll", ROLL_MS);
        tell(me, "YOUR TURN! ROLL THE DICE");
    }

    /**
     * Three doubles in a row skip the move and send the player to the lockup through the same card
     * path as a drawn card.
     */
    private void doRoll() {
        Seat s = curSeat(); Party.PPlayer me = curPlayer();
        if (s == null || me == null) return;
        // rolledAt is only a timestamp for the board's dice animation; it is separate from the
        // step clock.
        d1 = Kit.rand(6) + 1; d2 = Kit.rand(6) + 1; oneDie = 0; rolledAt = SystemClock.uptimeMillis();
        lastDouble = d1 == d2; if (lastDouble) s.doubles++;
        boolean three = lastDouble && s.doubles >= 3;
        setStep("moving", 0);
        roll(0.7f);
        if (table != null) table.rolled();
        final String name = me.name; final int total = d1 + d2;
        // The dice animate for DICE_MS before the log line and the move, so the board shows the
        // roll first.
        after(DICE_MS, () -> {
            addLog(name + " ROLLED " + d1 + " + " + d2 + (lastDouble ? ": DOUBLES!" : ""));
            if (three) showCard(new Land.Card(0, Land.THREE_DOUBLES, Land.GO_LOCKUP, 0, 0));
            else walk(total, HOP_MS, this::land);
        });
    }

    /**
     * Each call uses up one of three tries. Doubles free the player and move them. A third miss
     * posts bond through the debt queue and then moves them. Otherwise the turn ends in the
     * lockup.
     */
    private void jailRoll() {
        final String id = curId(); final Seat s = curSeat(); final Party.PPlayer me = curPlayer();
        if (s == null || me == null) return;
        d1 = Kit.rand(6) + 1; d2 = Kit.rand(6) + 1; oneDie = 0; rolledAt = SystemClock.uptimeMillis();
        s.tries++;
        final boolean dbl = d1 == d2; final int total = d1 + d2;
        setStep("moving", 0); roll(0.7f);
        if (table != null) table.rolled();
        after(DICE_MS, () -> {
            lastDouble = false; s.doubles = 0;
            if (dbl) {
                addLog(me.name + " ROLLED " + d1 + " + " + d2 + ": DOUBLES! OUT OF THE LOCKUP");
                tell(me, "DOUBLES! YOU'RE OUT");
                fanfare(); freed(s);
                walk(total, HOP_MS, this::land);
            } else if (s.tries >= 3) {
                addLog(me.name + " ROLLED " + d1 + " + " + d2 + ". THIRD TRY: BOND PAID (" + money(BOND) + "), OUT OF THE LOCKUP");
                tell(me, "NO DOUBLES ON THE THIRD TRY: YOU POSTED BOND AND YOU'RE OUT");
                freed(s);
                charge(id, null, BOND, "BOND");
                // The bond may leave the player bust; if so, no move happens and afterLanding
                // passes the turn.
                settle(() -> { if (s.busted) { afterLanding(); return; } walk(total, HOP_MS, this::land); });
            } else {
                addLog(me.name + " ROLLED " + d1 + " + " + d2 + ": NO DOUBLES. STILL LOCKED UP (TRY " + s.tries + " OF 3)");
                tell(me, "NO DOUBLES. STILL LOCKED UP");
                setStep("end", END_MS);
            }
        });
    }
    private static void freed(Seat s) { s.jailed = false; s.tries = 0; s.lostWhy = ""; }

    /**
     * Moves the current player by steps, which may be negative, wrapping mod 32. For example, from
     * 30 forward 5 lands on 3 and pays PAYDAY; from 1 back 3 lands on 30 with no payday.
     */
    private void walk(int steps, long hop, Runnable then) {
        final String id = curId(); final Seat s = curSeat();
        if (s == null || steps == 0) { then.run(); return; }
        final int from = s.pos; final int to = ((from + steps) % 32 + 32) % 32;
        final boolean passGo = steps > 0 && from + steps >= 32;
        setStep("moving", 0);
        if (table != null) table.hop(id, from, steps, hop);
        // Waits for every hop plus 120 ms before the position really changes, so rent and cards
        // apply after the token arrives.
        after(Math.abs(steps) * hop + 120, () -> {
            s.pos = to;
            if (passGo) payday(id);
            if (table != null) table.syncTokens();
            then.run();
        });
    }

    private void payday(String id) {
        seat(id).cash += PAYDAY; clack();
        addLog("PAYDAY AT THE DAM! " + nameOf(id) + " GETS " + money(PAYDAY));
        speak("Payday at the dam!");
        tell(player(id), "PAYDAY! YOU GOT " + money(PAYDAY));
    }

    /** Landed: settle the space. Everything that needs a tap goes through setStep + after(). */
    private void land() {
        // Settles the space under the current player. Paths that need a tap or a delay return
        // early, and the others end in afterLanding directly or through settle.
        final String id = curId(); final Seat s = curSeat(); final Party.PPlayer me = curPlayer();
        if (s == null || me == null) return;
        // The doubled-rent multiplier from the next-ramp card applies to this landing only and is
        // cleared at once.
        final int pos = s.pos; final int mult = rentMult; rentMult = 1;
        switch (Land.KIND[pos]) {
            case Land.CORNER:                                  // corners: weigh-in, cookout, the lockup
                if (pos == Land.WEIGH_IN) weighIn();
                else if (pos == Land.CAMPOUT) campout();
                else {
                    if (pos == Land.LOCKUP) addLog(me.name + " IS JUST DRIVING BY THE COUNTY LOCKUP");
                    afterLanding();
                }
                break;
            case Land.LOT: case Land.RAMP: case Land.UTIL: {
                String own = owner[pos];
                if (own == null) { offerBuy(pos); return; }               // tap-to-buy window
                // Landing on your own space, or on one whose owner is out, costs nothing.
                if (own.equals(id) || !inGame(own)) { afterLanding(); return; }
                if (loan[pos]) { addLog(Land.NAME[pos] + " IS ON LOAN: NO RENT"); afterLanding(); return; }
                charge(id, own, rent(pos, d1 + d2) * mult, "RENT ON " + Land.NAME[pos]);
                settle(this::afterLanding);
                break;
            }
            case Land.TALK: drawCard(Land.TALK); break;
            case Land.COURT: drawCard(Land.COURT); break;
            case Land.WARDEN:
                addLog("GAME WARDEN: FISHING WITHOUT A LICENSE! " + me.name + " PAYS " + money(WARDEN_FINE));
                charge(id, null, WARDEN_FINE, "THE GAME WARDEN");
                settle(this::afterLanding);
                break;
            default:
                afterLanding();
                break;
        }
    }

    /** Turn ends (or doubles rerolls). */
    private void afterLanding() {
        if (!"play".equals(phase) || ending) return;
        Seat s = curSeat(); Party.PPlayer me = curPlayer();
        if (s == null || me == null || s.busted) { setStep("moving", 0); after(1500, this::nextTurn); return; }
        if (lastDouble && s.doubles > 0 && s.doubles < 3) {
            setStep("roll", ROLL_MS); tell(me, "DOUBLES! ROLL AGAIN");
        } else setStep("end", END_MS);
    }

    private void endTurn() {
        Seat s = curSeat();
        if (s != null && "lost".equals(step) && s.lost == 0) s.lostWhy = "";  // serving out ends with the countdown
        nextTurn();
    }

    /** Auction every queued lot that is still unowned, then go on. */
    private void runAuctions(final Runnable then) {
        while (!aucQueue.isEmpty() && owner[aucQueue.get(0)] != null) aucQueue.remove(0);
        if (aucQueue.isEmpty() || alive().size() < 2) { aucQueue.clear(); then.run(); return; }
        startAuction(aucQueue.remove(0), () -> runAuctions(then));
    }

    /**
     * Pending auctions run before the next turn. The turn goes to the next player still in;
     * wrapping past the end of the order starts a new round, and during the last lap that wrap
     * ends the game. Example with four players: cur=3, step2=1 gives i=0, and 3+1 >= 4 counts a
     * new round.
     */
    private void nextTurn() {
        if (!"play".equals(phase) || ending) return;
        if (!aucQueue.isEmpty()) { runAuctions(this::nextTurn); return; }
        int n = turnOrder.size();
        for (int step2 = 1; step2 <= n; step2++) {
            int i = (cur + step2) % n;
            if (!inGame(turnOrder.get(i))) continue;
            if (cur + step2 >= n) { round++; if (lastLap) { finish(true); return; } }
            cur = i;
            startTurn(); render(); return;
        }
        finish(false);
    }

    // ---- step clock ----

    private void after(long ms, final Runnable r) {
        final int s = seq, g = gameNo;
        later(ms, () -> { if (s != seq || g != gameNo || !"play".equals(phase)) return; r.run(); render(); });
    }

    /**
     * A total of 0 means the step has no timeout; frame() then waits for a phone op or the away
     * check.
     */
    private void setStep(String s, long total) {
        step = s; seq++; stepAt = System.currentTimeMillis(); stepTotal = total;
        deadline = total > 0 ? stepAt + total : 0;
    }

    /** The acting player did something: restart the end/lost clock. */
    private void touched(Party.PPlayer me) {
        if (me == null || !me.id.equals(curId())) return;
        if ("end".equals(step) || "lost".equals(step)) {
            long total = "end".equals(step) ? END_MS : LOST_MS;
            deadline = System.currentTimeMillis() + total; stepTotal = total;
        }
    }

    /** Milliseconds left for the acting step. -1: clock's off. */
    long timerLeft() {
        if (!"play".equals(phase)) return -1;
        long now = System.currentTimeMillis();
        if ("settle".equals(step)) {                              // auto-raise fires at the earliest due
            long t = Long.MAX_VALUE;
            for (Debt d : debts) t = Math.min(t, d.until);
            return t == Long.MAX_VALUE ? -1 : Math.max(0, t - now);
        }
        if ("auction".equals(step)) return aucDone ? -1 : Math.max(0, aucEnds - now);
        return deadline > 0 ? Math.max(0, deadline - now) : -1;
    }

    /**
     * The full length of the current timer, for drawing its bar; the step total is floored at 1.
     */
    long timerTotal() {
        if ("settle".equals(step)) return RAISE_MS;
        if ("auction".equals(step)) return aucHigh == null ? AUC_FIRST_MS : AUC_BID_MS;
        return Math.max(1, stepTotal);
    }

    // ---- spaces ----

    private void offerBuy(int lot) {
        offerAt = lot; setStep("buy", BUY_MS);
        if (table != null) table.deedShown();
        tell(curPlayer(), "BUY " + Land.NAME[lot] + " FOR " + money(Land.PRICE[lot]) + "?");
    }

    /**
     * Passing in the full game puts the lot up for auction if nobody owns it yet; in the quick
     * game the lot stays open.
     */
    private void pass(Party.PPlayer me) {
        int lot = offerAt; offerAt = -1;
        if (lot >= 0) addLog(me.name + " PASSED ON " + Land.NAME[lot]);
        if (full && lot >= 0 && owner[lot] == null) startAuction(lot, this::afterLanding);
        else afterLanding();
    }

    // ---- auction (full game) ----

    /** Open bidding: +$10, +$50 or +$100 at a time; ten seconds to open, eight more
     *  after each bid. Dropping out is for good. */
    private void startAuction(final int lot, final Runnable then) {
        aucLot = lot; aucBid = 0; aucHigh = null; aucOut.clear(); aucThen = then; aucDone = false;
        aucSaid2 = false; aucSaid1 = false;
        aucEnds = System.currentTimeMillis() + AUC_FIRST_MS;
        setStep("auction", 0);
        sting();
        addLog("AUCTION: " + Land.NAME[lot] + " \u00b7 BIDS START AT $10");
        for (String id : alive()) tell(player(id), "AUCTION! BID ON " + Land.NAME[lot] + " ON YOUR PHONE");
        if (table != null) table.auctionShown();
    }

    /**
     * Away players count as out of the bidding, so they cannot hold an auction open.
     */
    private boolean bidding(String id) {
        Party.PPlayer p = player(id);
        return inGame(id) && !aucOut.contains(id) && p != null && !isAway(p);
    }

    /**
     * Closes as soon as nobody other than the high bidder can still bid. With no bids at all, it
     * closes when nobody can bid.
     */
    private void checkAuctionEnd() {
        if (aucDone) return;
        int bidders = 0;
        for (String id : alive()) if (!id.equals(aucHigh) && bidding(id)) bidders++;
        if (bidders == 0) endAuction();
    }

    /**
     * The high bidder's cash and the lot's ownership are checked again at the close. If either
     * fails, nothing sells and the lot stays unowned.
     */
    private void endAuction() {
        if (aucDone) return;
        aucDone = true;
        int lot = aucLot; String who = aucHigh;
        if (who != null && inGame(who) && seat(who).cash >= aucBid && owner[lot] == null) {
            seat(who).cash -= aucBid;
            owner[lot] = who; loan[lot] = false; level[lot] = 0;  // a fresh lot never arrives on loan
            clack(); fanfare();
            addLog("SOLD! " + Land.NAME[lot] + " TO " + nameOf(who) + " FOR " + money(aucBid));
            speak("Sold, to " + nameOf(who) + "!");
            tell(player(who), "YOU WON " + Land.NAME[lot] + " FOR " + money(aucBid));
        } else {
            aucHigh = null; addLog("NO SALE: " + Land.NAME[lot] + " STAYS OPEN");
        }
        setStep("sold", 0);
        if (table != null) table.auctionShown();
        after(SOLD_MS, () -> {
            aucLot = -1;
            if (table != null) table.auctionShown();
            LandSave.write(this, host.prefs());
            // aucThen is cleared before it runs, so a continuation that starts the next auction
            // can set its own.
            Runnable t = aucThen; aucThen = null;
            if (t != null) t.run();
        });
    }

    /** Hand a lot back to the bank; in the full game it is queued for auction. */
    private void toBank(int lot) {
        owner[lot] = null; level[lot] = 0; loan[lot] = false;
        if (full && !aucQueue.contains(lot)) aucQueue.add(lot);
    }

    // ---- triggers ----

    private void weighIn() {
        setStep("weighin", 0); oneDie = Kit.rand(6) + 1; rolledAt = SystemClock.uptimeMillis(); roll(0.6f);
        if (table != null) table.rolled();
        final Party.PPlayer me = curPlayer();
        addLog("BASS TOURNAMENT WEIGH-IN: THE TV ROLLS FOR " + me.name);
        after(1000, () -> {
            int win = oneDie == 1 ? 0 : oneDie <= 3 ? 50 : oneDie <= 5 ? 100 : 200;
            curSeat().cash += win;
            if (oneDie == 1) { addLog("THE BIG ONE GOT AWAY! " + me.name + " GETS NOTHING"); sadTrombone(); }
            else if (oneDie == 6) {
                addLog("LUNKER! " + me.name + " WINS " + money(win)); banner("LUNKER!", "green"); fanfare(); speak("Lunker!");
            } else { addLog("NICE BAG! " + me.name + " WINS " + money(win)); clack(); }
            tell(me, oneDie == 1 ? "THE BIG ONE GOT AWAY" : "YOU GOT " + money(win) + " AT THE WEIGH-IN");
            setStep("moving", 0); after(1400, this::afterLanding);
        });
    }

    /**
     * Each other player still in owes CAMPOUT_SHARE to the lander through the debt queue, so
     * anyone short can raise the money or bust.
     */
    private void campout() {
        String boss = curId();
        addLog("COOKOUT AT THE STATE PARK! EVERYONE CHIPS IN " + money(CAMPOUT_SHARE) + " TO " + nameOf(boss));
        for (String id : alive()) if (!id.equals(boss)) charge(id, boss, CAMPOUT_SHARE, "THE COOKOUT");
        settle(this::afterLanding);
    }

    /**
     * An empty deck is reshuffled from all of its cards before drawing.
     */
    private void drawCard(int deck) {
        List<Integer> d = deck == Land.TALK ? talkDeck : courtDeck;
        Land.Card[] all = deck == Land.TALK ? Land.TALK_CARDS : Land.COURT_CARDS;
        if (d.isEmpty()) shuffle(d, all.length);
        showCard(all[d.remove(d.size() - 1)]);
    }

    /**
     * Shows the card for CARD_MS and then applies it. The host's OK button can apply it sooner
     * through primary().
     */
    private void showCard(Land.Card c) {
        card = c; cardSerial++; lastCard = c;
        Party.PPlayer me = curPlayer();
        lastCardWho = me == null ? "" : me.name; lastCardEffect = effectLine(c, curId());
        setStep("card", CARD_MS);
        sting();
        if (table != null) table.cardShown();
        if (c.type == Land.LOSE_TURN) speak("Stuck behind a log truck!");
        after(CARD_MS, this::applyCard);
    }

    /** The printed effect line, with per-player amounts filled in. */
    String effectLine(Land.Card c, String id) {
        switch (c.type) {
            case Land.MONEY: return c.a >= 0 ? "COLLECT " + money(c.a) : "PAY " + money(-c.a);
            case Land.MOVE_TO: return "\u25b6 " + Land.NAME[c.a];
            case Land.MOVE_BY: return "\u25c0 BACK " + (-c.a) + " SPACES";
            case Land.LOSE_TURN: return "LOSE YOUR NEXT TURN";
            case Land.GO_LOCKUP: return "STRAIGHT THERE \u00b7 NO PAYDAY";
            case Land.NEXT_RAMP: return "\u25b6 THE NEXT BOAT RAMP";
            case Land.COLLECT_EACH: return "COLLECT " + money(c.a) + " FROM EVERYONE";
            case Land.PAY_EACH: return "PAY EVERYONE " + money(c.a);
            case Land.REPAIRS: {
                int a = id == null ? 0 : cabinsOf(id), l = id == null ? 0 : lodgesOf(id);
                int bill = a * c.a + l * c.b;
                return bill == 0 ? "NO CABINS? YOU PAY NOTHING" : "YOU PAY " + money(bill);
            }
            // Booking cards use this class's BOOKING as their type, with the die index in a.
            case BOOKING: return (full ? BOOK_EFFECT_FULL : BOOK_EFFECT)[Math.max(0, Math.min(5, c.a))];
        }
        return "";
    }

    /**
     * The step and card checks let only one of the timer and the host's OK apply a card; whichever
     * comes second finds card already null.
     */
    private void applyCard() {
        if (!"card".equals(step) || card == null) return;
        final Land.Card c = card; card = null;
        final String id = curId(); final Seat s = curSeat(); final Party.PPlayer me = curPlayer();
        if (s == null || me == null) return;
        setStep("moving", 0);
        if (table != null) table.cardShown();
        switch (c.type) {
            case Land.MONEY:
                if (c.a >= 0) { s.cash += c.a; clack(); addLog(me.name + " COLLECTS " + money(c.a));
                    tell(me, "YOU GOT " + money(c.a)); afterLanding(); }
                else { addLog(me.name + " PAYS " + money(-c.a)); charge(id, null, -c.a, "THE CARD"); settle(this::afterLanding); }
                break;
            case Land.MOVE_TO: {
                // Forward distance to the target, wrapped; from 28 to 5, (5 - 28) % 32 is -23, and
                // adding 32 gives 9 spaces. Walks longer than 12 use the faster hop.
                int dist = ((c.a - s.pos) % 32 + 32) % 32;
                walk(dist, dist > 12 ? FAST_HOP_MS : HOP_MS, this::land);
                break;
            }
            case Land.MOVE_BY:
                walk(c.a, HOP_MS, this::land);
                break;
            case Land.LOSE_TURN:
                // A lost turn also cancels a doubles reroll.
                s.lost += c.a; s.lostWhy = "truck"; lastDouble = false;
                addLog(me.name + " IS STUCK BEHIND A LOG TRUCK: NEXT TURN LOST");
                afterLanding();
                break;
            case Land.GO_LOCKUP: goLockup(); break;
            case Land.NEXT_RAMP: {
                // dist starts at 1, so a player already on a ramp goes on to the next one. Whoever
                // owns it is paid double rent.
                int dist = 1;
                while (Land.KIND[(s.pos + dist) % 32] != Land.RAMP) dist++;
                rentMult = 2;
                walk(dist, HOP_MS, this::land);
                break;
            }
            case Land.COLLECT_EACH:
                addLog(me.name + " COLLECTS " + money(c.a) + " FROM EVERYONE");
                for (String id2 : alive()) if (!id2.equals(id)) charge(id2, id, c.a, "THE CARD");
                settle(this::afterLanding);
                break;
            case Land.PAY_EACH:
                addLog(me.name + " PAYS EVERYONE " + money(c.a));
                for (String id2 : alive()) if (!id2.equals(id)) charge(id, id2, c.a, "THE CARD");
                settle(this::afterLanding);
                break;
            case Land.REPAIRS: {
                int bill = cabinsOf(id) * c.a + lodgesOf(id) * c.b;
                if (bill > 0) { addLog(me.name + " PAYS " + money(bill) + " FOR THE CABINS");
                    charge(id, null, bill, "THE CARD"); }
                else addLog(me.name + " HAS NO CABINS: NOTHING TO PAY");
                settle(this::afterLanding);
                break;
            }
            case BOOKING: applyBooking(c.a); break;
            default: afterLanding(); break;
        }
    }

    /**
     * The token jumps straight to the lockup without walk(), so no payday is paid. Booking then
     * rolls one die and shows the result as a card.
     */
    private void goLockup() {
        final String id = curId(); final Seat s = curSeat(); final Party.PPlayer me = curPlayer();
        s.doubles = 0; lastDouble = false;
        setStep("lockup", 0);
        addLog(me.name + " IS HEADED TO THE COUNTY LOCKUP");
        banner("TO THE COUNTY LOCKUP!", "red");
        if (table != null) table.jump(id, s.pos, Land.LOCKUP, JUMP_MS);
        after(1000, () -> {
            s.pos = Land.LOCKUP; if (table != null) table.syncTokens();
            setStep("booking", 0);
            oneDie = Kit.rand(6) + 1; rolledAt = SystemClock.uptimeMillis(); roll(0.6f);
            if (table != null) table.rolled();
            addLog("BOOKING: THE TV ROLLS FOR " + me.name);
            after(1000, () -> showCard(new Land.Card(0, Land.BOOKING[oneDie - 1], BOOKING, oneDie - 1, 0)));
        });
    }

    /**
     * Full game: die faces 4 and 6 (indexes 3 and 5) walk out; the others set jailed with zero
     * tries. Quick game: BOOKING_TURNS gives how many turns are lost. Either way, the booking cost
     * goes through the debt queue and the turn ends.
     */
    private void applyBooking(int i) {
        final String id = curId(); final Seat s = curSeat(); final Party.PPlayer me = curPlayer();
        if (full) {
            boolean out = i == 3 || i == 5;
            s.lost = 0; s.jailed = !out; s.tries = 0; s.lostWhy = out ? "" : "lockup"; lastDouble = false;
            addLog(me.name + (out ? " WALKS RIGHT OUT" : " IS LOCKED UP: BOND OR DOUBLES")
                    + (Land.BOOKING_COST[i] > 0 ? " AND PAYS " + money(Land.BOOKING_COST[i]) : ""));
            tell(me, out ? "YOU WALK RIGHT OUT"
                    : "LOCKED UP: NEXT TURN, POST BOND " + money(BOND) + " AND ROLL, OR ROLL FOR DOUBLES");
            if (!out) sadTrombone();
        } else {
            s.lost = Land.BOOKING_TURNS[i]; s.lostWhy = s.lost > 0 ? "lockup" : ""; lastDouble = false;
            String what = s.lost == 0 ? "WALKS RIGHT OUT" : s.lost == 1 ? "LOSES A TURN" : "LOSES " + s.lost + " TURNS";
            addLog(me.name + " " + what + (Land.BOOKING_COST[i] > 0 ? " AND PAYS " + money(Land.BOOKING_COST[i]) : ""));
            tell(me, s.lost == 0 ? "YOU WALK RIGHT OUT"
                    : "LOCKED UP: " + (s.lost == 1 ? "YOU LOSE YOUR NEXT TURN" : "YOU LOSE " + s.lost + " TURNS"));
            if (s.lost > 0) sadTrombone();
        }
        if (Land.BOOKING_COST[i] > 0) charge(id, null, Land.BOOKING_COST[i], "BOOKING");
        // Booking always ends the turn, even on a doubles roll.
        settle(() -> { setStep("moving", 0); after(1300, this::nextTurn); });
    }

    // ---- the debt queue ----

    private void charge(String from, String to, int amount, String why) {
        if (amount <= 0 || !inGame(from) || to != null && !inGame(to)) return;
        Seat s = seat(from);
        if (s.cash >= amount && owedBy(from) == 0) {
            s.cash -= amount; if (to != null) seat(to).cash += amount;
            paid(from, to, amount);
        } else debts.add(new Debt(from, to, amount, System.currentTimeMillis()));
    }

    private void paid(String from, String to, int amount) {
        if (to != null) {
            buzz();
            addLog("-" + money(amount) + "  " + nameOf(from) + " \u2192 " + nameOf(to));
            tell(player(from), "YOU PAID " + nameOf(to) + " " + money(amount));
            tell(player(to), "YOU GOT " + money(amount) + " FROM " + nameOf(from));
        } else tell(player(from), "YOU PAID " + money(amount));
    }

    /**
     * Sets the single continuation for when the queue empties; a later settle replaces it. With
     * nothing owed it runs straight away.
     */
    private void settle(Runnable next) {
        afterDebts = next;
        if (!debts.isEmpty()) setStep("settle", 0);
        checkDebts();
    }

    /**
     * For each debtor, in order of their first debt: if they can pay the total, every debt of
     * theirs is paid. If cash plus half-value sales can cover it, they are warned once. Otherwise
     * they go bust. Once nobody owes anything, the continuation runs.
     */
    private void checkDebts() {
        List<String> owed = new ArrayList<>();
        for (Debt d : debts) if (!owed.contains(d.from)) owed.add(d.from);
        for (String who : owed) {
            if (!inGame(who)) { dropDebts(who); continue; }
            Seat s = seat(who);
            int need = owedBy(who);
            if (s.cash >= need) {
                // pay oldest-first, each to its own creditor
                for (Debt d : new ArrayList<>(debts)) {
                    if (!d.from.equals(who)) continue;
                    debts.remove(d); s.cash -= d.amount;
                    // Money owed to a creditor who has since left goes to the bank instead.
                    if (d.to != null && inGame(d.to)) seat(d.to).cash += d.amount;
                    paid(who, d.to != null && inGame(d.to) ? d.to : null, d.amount);
                }
            } else if (s.cash + raisable(who) >= need) {
                // tell once; the TV raises it for them when their time runs out
                if (!Boolean.TRUE.equals(raiseTold.get(who))) {
                    raiseTold.put(who, true);
                    tell(player(who), "YOU OWE " + money(need) + ". RAISE " + money(need - s.cash)
                            + (full ? ": SELL CABINS OR TAKE LOANS" : ": SELL CABINS OR LAND BACK"));
                    addLog(nameOf(who) + " MUST RAISE " + money(need - s.cash));
                }
            } else { bust(who); }
        }
        if (debts.isEmpty()) {
            raiseTold.clear();          // every hand clean: the next debt earns its warning
            Runnable n = afterDebts; afterDebts = null;
            if (n != null) n.run();
        }
    }

    /**
     * Removes debts owed by who and also debts owed to who, so the creditor's claims end along
     * with them.
     */
    private void dropDebts(String who) {
        for (int i = debts.size() - 1; i >= 0; i--) {
            Debt d = debts.get(i);
            if (d.from.equals(who) || who.equals(d.to)) debts.remove(i);
        }
    }

    /**
     * Sells one thing at a time, chosen by sellChoice, until the cash covers the total owed or
     * nothing is left. guard caps the loop at 200 sales.
     */
    private void autoRaise(String who) {
        Seat s = seat(who);
        int guard = 0;
        while (s.cash < owedBy(who) && guard++ < 200) {
            int[] pick = sellChoice(who);
            if (pick == null) break;
            if (pick[1] == 1) sellCabin(who, pick[0]);
            else if (full) takeLoan(who, pick[0]); else sellBack(who, pick[0]);
        }
    }

    /** [lot, 1] to sell a cabin, [lot, 0] to sell back or loan a lot. Cabins go first,
     *  from the cheapest group; then the cheapest lot, keeping full groups until last. */
    int[] sellChoice(String who) {
        int cab = -1;
        for (int i = 0; i < 32; i++) {
            if (!who.equals(owner[i]) || level[i] == 0) continue;
            if (cab < 0 || Land.GROUP[i] < Land.GROUP[cab]
                    || Land.GROUP[i] == Land.GROUP[cab] && level[i] > level[cab]) cab = i;
        }
        if (cab >= 0) return new int[] {cab, 1};
        for (int pass = 0; pass < 2; pass++) {        // first pass skips lots in a full group
            int pick = -1;
            for (int i = 0; i < 32; i++) {
                if (!who.equals(owner[i]) || loan[i]) continue;   // one loan per lot
                boolean inFullGroup = Land.KIND[i] == Land.LOT && ownsGroup(who, Land.GROUP[i]);
                if (pass == 0 && inFullGroup) continue;
                if (pick < 0 || Land.PRICE[i] < Land.PRICE[pick]) pick = i;
            }
            if (pick >= 0) return new int[] {pick, 0};
        }
        return null;
    }

    private void sellCabin(String who, int lot) {
        // Selling is always half the cabin price.
        int group = Land.GROUP[lot], refund = Land.CABIN[group] / 2;
        if (level[lot] == LODGE) {     // a lodge goes back to four cabins; in the full game the bank must HAVE them
            // Example: 30 cabins already in use leaves 2 returnable, so the lot drops to level 2
            // and pays half the cabin price times 3 (5 - 2), for the three cabins the bank keeps.
            int returnable = full ? Math.max(0, Math.min(4, CABINS - cabinsUsed())) : 4;
            refund *= 5 - returnable;
            level[lot] = returnable;
            seat(who).cash += refund;
            addLog(nameOf(who) + " SOLD THE LODGE ON " + Land.NAME[lot] + " FOR " + money(refund)
                    + (returnable < 4 ? " (THE BANK HAD " + returnable + " CABINS)" : ""));
        } else {
            level[lot]--;
            seat(who).cash += refund;
            addLog(nameOf(who) + " SOLD A CABIN ON " + Land.NAME[lot] + " FOR " + money(refund));
        }
    }

    /**
     * The lot goes back to the bank at half price without being queued for auction, so it stays
     * open to whoever lands on it.
     */
    private void sellBack(String who, int lot) {
        owner[lot] = null; level[lot] = 0;
        seat(who).cash += Land.PRICE[lot] / 2;
        addLog(nameOf(who) + " SOLD " + Land.NAME[lot] + " BACK FOR " + money(Land.PRICE[lot] / 2));
        pruneOffers();
    }

    /** FULL game: borrow half the price against a lot that stays yours; it collects
     *  no rent until paid off. */
    private void takeLoan(String who, int lot) {
        loan[lot] = true;
        seat(who).cash += loanValue(lot);
        addLog(nameOf(who) + " TOOK A LOAN ON " + Land.NAME[lot] + ": +" + money(loanValue(lot)));
    }

    // ---- loan interest ----

    private void dropDues(String who) {
        for (int i = dues.size() - 1; i >= 0; i--) if (dues.get(i).id.equals(who)) dues.remove(i);
    }

    /** A lot that changes hands on loan: the new owner owes the 10% fee within DUE_MS,
     *  or can pay the loan off. */
    private void inheritLoan(String who, int lot) {
        if (!loan[lot] || !inGame(who)) return;
        dues.add(new Due(who, lot, System.currentTimeMillis()));
        tell(player(who), Land.NAME[lot] + " CAME WITH A LOAN: PAY 10% (" + money(loanFee(lot))
                + ") OR PAY IT OFF (" + money(payoffCost(lot)) + ")");
    }

    /**
     * The Due is removed first, so a second call for the same Due finds nothing. The fee goes
     * through the debt queue, and checkDebts may then pay it, warn or bust.
     */
    private void payFee(Due d) {
        dues.remove(d);
        if (!inGame(d.id) || !d.id.equals(owner[d.lot]) || !loan[d.lot]) return;   // sold, seized or paid off
        addLog(nameOf(d.id) + " PAID THE 10% ON " + Land.NAME[d.lot] + "'S LOAN");
        charge(d.id, null, loanFee(d.lot), "THE LOAN");    // may raise: same queue as everything
        checkDebts();
    }

    /** Bust: buildings sell at half, that cash pays the debts in order, and the land
     *  goes to the creditor when there is exactly one, else back to the bank (to
     *  auction in the full game). */
    private void bust(String who) {
        Seat s = seat(who);
        Party.PPlayer me = player(who);
        // gather the debts first - single creditor inherits, else nobody does
        List<Debt> owe = new ArrayList<>(); Set<String> to = new LinkedHashSet<>();
        for (Debt d : debts) if (d.from.equals(who)) { owe.add(d); to.add(d.to == null ? "" : d.to); }
        // An empty string stands for the bank in to, so any debt to the bank rules out an heir.
        String heir = to.size() == 1 && !to.contains("") ? to.iterator().next() : null;
        if (heir != null && !inGame(heir)) heir = null;
        // buildings sell at half
        for (int i = 0; i < 32; i++) if (who.equals(owner[i]) && level[i] > 0) {
            s.cash += built(i, level[i]) / 2; level[i] = 0;
        }
        // debts settle oldest-first with what's there
        for (Debt d : owe) {
            int give = Math.min(s.cash, d.amount); s.cash -= give;
            if (d.to != null && inGame(d.to)) seat(d.to).cash += give;
        }
        s.cash = 0; s.busted = true; s.lost = 0; s.lostWhy = ""; s.jailed = false;
        s.bustOrder = ++bustCount;
        dropDebts(who); dropDues(who);
        for (int i = 0; i < 32; i++) if (who.equals(owner[i])) {
            if (heir != null) { owner[i] = heir; if (full && loan[i]) inheritLoan(heir, i); }
            else toBank(i);
        }
        for (Offer o : new ArrayList<>(offers.values()))
            if (o.from.equals(who) || o.to.equals(who)) offers.remove(o.from);
        pruneOffers();
        String name = me == null ? s.name : me.name;
        crash();
        banner(name + " IS BUSTED!", "red");
        speak(name + " went bust!");
        addLog(name + " IS BUSTED!" + (heir != null ? " THE LAND GOES TO " + nameOf(heir)
                : full ? " THE LAND GOES TO AUCTION" : " THE LAND GOES BACK TO THE BANK"));
        tell(me, "BUSTED! YOU'RE OUT. WATCH THE TV.");
        if (table != null) table.syncTokens();
        // The last survivor wins after 2.6 seconds, and the gameNo check skips the finish if a new
        // game has started by then.
        if (alive().size() <= 1) { ending = true; setStep("moving", 0);
            final int g = gameNo; later(2600, () -> { if (g == gameNo && "play".equals(phase)) { finish(false); render(); } }); }
    }

    /** Mid-game exit: their land goes back to the bank, and their debts and the
     *  offers touching them just stop. */
    private void forfeit(String id) {
        Seat s = seats.get(id);
        if (s == null || !s.playing || s.busted || !"play".equals(phase)) return;
        boolean byTurn = id.equals(curId());
        for (int i = 0; i < 32; i++) if (id.equals(owner[i])) toBank(i);
        s.busted = true; s.bustOrder = ++bustCount;
        dropDebts(id); dropDues(id);
        for (Offer o : new ArrayList<>(offers.values())) if (o.from.equals(id) || o.to.equals(id)) offers.remove(o.from);
        addLog(nameOf(id) + " LEFT THE GAME. THE LAND GOES BACK TO THE BANK");
        if (alive().size() <= 1) { finish(false); return; }
        if (!byTurn && (!"auction".equals(step) || !id.equals(aucHigh))) {
            checkDebts();                                         // the queue loses its deadbeat and moves on
            return;
        }
        // On the leaver's own turn, the debt queue's continuation is dropped, and the
        // turn is moved on below.
        if (byTurn) { afterDebts = null; }                        // their own debts were dropped above
        if ("auction".equals(step)) {
            if (id.equals(aucHigh)) { aucHigh = null; aucBid = 0; }   // their bid dies with them
        } else {
            setStep("moving", 0); after(800, this::nextTurn);     // let go of any modal
        }
    }

    // ---- game over ----

    private void finish(boolean byClock) {
        phase = "over"; step = ""; seq++; ending = false; card = null; aucLot = -1; debts.clear();
        afterDebts = null; offers.clear(); dues.clear();
        this.byClock = byClock;
        // A finished game can no longer be continued.
        LandSave.clear(host.prefs());          // a finished game can't be continued
        saved = null;
        List<String> rank = new ArrayList<>(turnOrder);
        for (String id : rank) seat(id).worth = worth(id);
        Collections.sort(rank, (a, b) -> {
            Seat A = seat(a), B = seat(b);
            if (A.busted != B.busted) return A.busted ? 1 : -1;                // survivors first
            return A.busted ? B.bustOrder - A.bustOrder : B.worth - A.worth;
        });
        ranking.clear(); ranking.addAll(rank);
        winner = !rank.isEmpty() && !seat(rank.get(0)).busted ? rank.get(0) : null;
        fanfare(); applause(4); confetti();
        if (winner != null) {
            speak(nameOf(winner) + (byClock ? " is the richest on the lake!" : " owns the lake!"));
            for (String id : ranking) tell(player(id), id.equals(winner) ? "YOU WIN! NET WORTH " + money(seat(id).worth)
                    : nameOf(winner) + " WINS");
        }
        if (table != null) { table.auctionShown(); table.finalShown(); }
    }

    /** Net worth: cash plus each lot's price (less any loan) and what its buildings cost. */
    int worth(String id) {
        Seat s = seat(id);
        if (s.busted) return 0;
        int w = s.cash;
        for (int i = 0; i < 32; i++) if (id.equals(owner[i]))
            w += Land.PRICE[i] - (loan[i] ? loanValue(i) : 0) + built(i, level[i]);
        return w;
    }

    /** Cash a player could still raise: buildings at half, unloaned lots at half their price. */
    int raisable(String who) {
        int v = 0;
        for (int i = 0; i < 32; i++) if (who.equals(owner[i])) v += built(i, level[i]) / 2
                + (loan[i] ? 0 : Land.PRICE[i] / 2);       // a loaned lot has nothing left to raise
        return v;
    }

    int owedBy(String who) { int n = 0; for (Debt d : debts) if (d.from.equals(who)) n += d.amount; return n; }

    /**
     * Seconds round up, so 61,001 ms left shows as 1:02.
     */
    String clockText() {
        if (full) return "FULL \u00b7 " + LandSave.clockWord(playedMs);
        if (lastLap) return "LAST LAP";
        long s = (clockLeft() + 999) / 1000;
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /**
     * The going-once and going-twice text only shows after a bid, during the last three and two
     * seconds.
     */
    String goingText() {
        if (aucLot < 0) return "";
        if (aucDone) return aucHigh != null ? "SOLD!" : "NO SALE";
        if (aucHigh == null) return "";
        long left = aucEnds - System.currentTimeMillis();
        return left <= 2000 ? "GOING TWICE..." : left <= 3000 ? "GOING ONCE..." : "";
    }

    /**
     * A one-line summary of the current step for the phones.
     */
    String status() {
        if (!"play".equals(phase)) return "";
        Party.PPlayer me = curPlayer(); String n = me == null ? "" : me.name;
        switch (step) {
            case "roll": return n + ": ROLL THE DICE";
            case "buy": return offerAt >= 0 ? n + ": BUY " + Land.NAME[offerAt] + " FOR " + money(Land.PRICE[offerAt]) + "?" : "";
            case "card": return n + " DREW A CARD";
            case "lost": return "lockup".equals(curSeat().lostWhy) ? n + " IS LOCKED UP: NO ROLL" : n + " IS STUCK: NO ROLL";
            case "lockup": return n + " IS HEADED TO THE LOCKUP";
            case "weighin": return "THE WEIGH-IN";
            case "booking": return "BOOKING " + n;
            case "jail": return n + ": POST BOND OR ROLL FOR DOUBLES";
            case "end": return n + ": BUILD, TRADE OR END TURN";
            case "settle": {
                List<String> who = new ArrayList<>();
                for (Debt d : debts) if (!who.contains(nameOf(d.from))) who.add(nameOf(d.from));
                return String.join(" AND ", who) + " MUST RAISE MONEY";
            }
            case "auction": return aucLot >= 0 ? "AUCTION: " + Land.NAME[aucLot] : "AUCTION";
            case "sold": return aucHigh != null ? "SOLD TO " + nameOf(aucHigh) : "NO SALE";
        }
        return n + "'S TURN";
    }

    // ---- players coming and going ----

    @Override
    protected void onJoin(Party.PPlayer p) {
        Seat s = seat(p.id);
        s.token = freeToken(); s.name = p.name; s.playing = false; s.busted = false;
        if (resuming && saved != null && !p.cpu) {
            for (int i = 0; i < resumeIds.length; i++) {
                if (resumeIds[i] == null && !LandSave.busted(saved, i) && !LandSave.cpu(saved, i)
                        && LandSave.name(saved, i).equals(p.name)) {
                    resumeIds[i] = p.id;
                    tell(p, "WELCOME BACK! YOU'RE IN YOUR SEAT");
                    break;
                }
            }
            final int g = gameNo;
            later(300, () -> { if (g == gameNo && resuming) { checkResume(); render(); } });
        }
        if (table != null) table.syncTokens();
    }

    @Override
    protected void onLeave(Party.PPlayer p) {
        forfeit(p.id);
        offers.remove(p.id);
        for (Offer o : new ArrayList<>(offers.values())) if (o.to.equals(p.id)) offers.remove(o.from);
        for (int i = 0; i < resumeIds.length; i++) if (p.id.equals(resumeIds[i])) resumeIds[i] = null;
        if (!turnOrder.contains(p.id)) seats.remove(p.id);
        if (table != null) table.syncTokens();
    }

    // ---- what the phones see ----

    @Override
    protected void publicPlayer(Json j, Party.PPlayer p) {
        // A lodge counts as four in the cabins figure shown to everyone.
        Seat s = seat(p.id);
        j.set("token", s.token).set("cash", s.cash).set("lots", lotsOf(p.id))
                .set("cabins", cabinsOf(p.id) + lodgesOf(p.id) * 4).set("playing", s.playing)
                .set("busted", s.busted).set("lost", s.lost)
                .set("turn", p.id.equals(curId()) && "play".equals(phase));
    }

    @Override
    protected void stateFor(Json j, Party.PPlayer p) {
        Seat s = seat(p.id);
        String turn = curId();
        boolean yours = "play".equals(phase) && p.id.equals(turn);
        long left = timerLeft();
        long now = System.currentTimeMillis();
        List<Json> spaces = new ArrayList<>(32);
        for (int i = 0; i < 32; i++) {
            Json sp = Json.obj().set("name", Land.NAME[i]).set("kind", Land.KIND_ID[Land.KIND[i]])
                    .set("price", Land.PRICE[i]).set("group", Land.GROUP[i]).set("owner", owner[i])
                    .set("level", level[i]).set("loan", loan[i]);
            if (owner[i] != null) sp.set("rent", rentText(i));
            if (Land.FLAVOR[i] != null) sp.set("flavor", Land.FLAVOR[i]);
            // The owner alone gets the build, sell and sell-back/loan checks. null means allowed,
            // and cpuBuild looks for a null "b".
            if (p.id.equals(owner[i])) {
                sp.set("b", Land.KIND[i] == Land.LOT ? buildBlock(p.id, i) : "NO CABINS ON THIS");
                sp.set("s", sellBlock(p.id, i));
                sp.set("l", backBlock(p.id, i));
                // "back" is what a loan pays in the full game, or what a sell-back pays in the
                // quick game: half the price either way.
                sp.set("back", full ? loanValue(i) : Land.PRICE[i] / 2);
                if (loan[i]) sp.set("payoff", payoffCost(i));
            }
            spaces.add(sp);
        }
        List<Json> groups = new ArrayList<>();
        for (int g = 0; g <= 7; g++)
            groups.add(Json.obj().set("name", Land.GROUP_NAME[g]).set("color", Land.GROUP_CSS[g])
                    .set("cabin", Integer.valueOf(Land.CABIN[g])));
        List<Json> incoming = new ArrayList<>();
        for (Offer o : offers.values()) {
            if (!o.to.equals(p.id)) continue;
            // The offer is turned round for its receiver: what the sender gives is what they get.
            incoming.add(Json.obj().set("from", o.from).set("name", nameOf(o.from)).set("youGet", o.give)
                    .set("youGive", o.get).set("cash", Integer.valueOf(o.pay))
                    .set("secs", Long.valueOf(Math.max(0L, (o.until - now + 999L) / 1000L))));
        }
        Offer myOffer = offers.get(p.id);
        int owe = owedBy(p.id);
        List<String> oweTo = new ArrayList<>();
        for (Debt d : debts) if (d.from.equals(p.id)) oweTo.add(d.to == null ? "THE BANK" : nameOf(d.to));
        List<Json> rank = new ArrayList<>();
        for (String id : ranking) {
            Seat r = seat(id);
            rank.add(Json.obj().set("id", id).set("name", nameOf(id)).set("token", Integer.valueOf(r.token))
                    .set("worth", Integer.valueOf(r.worth)).set("busted", Boolean.valueOf(r.busted)));
        }
        List<Json> myDues = new ArrayList<>();
        for (Due d : dues) {
            if (!d.id.equals(p.id)) continue;
            myDues.add(Json.obj().set("lot", Integer.valueOf(d.lot)).set("name", Land.NAME[d.lot])
                    .set("fee", Integer.valueOf(loanFee(d.lot))).set("payoff", Integer.valueOf(payoffCost(d.lot)))
                    .set("secs", Long.valueOf(Math.max(0L, (d.until - now + 999L) / 1000L))));
        }
        Json auction = null;
        if (aucLot >= 0 && ("auction".equals(step) || "sold".equals(step)))
            auction = Json.obj().set("lot", aucLot).set("name", Land.NAME[aucLot]).set("price", Land.PRICE[aucLot])
                    .set("bid", aucBid).set("high", aucHigh).set("highName", aucHigh == null ? "" : nameOf(aucHigh))
                    .set("secs", aucDone ? 0L : Math.max(0L, (aucEnds - now + 999L) / 1000L))
                    .set("out", aucOut.contains(p.id)).set("done", aucDone).set("going", goingText());
        Json resume = null;
        if (resuming || saved != null) {
            boolean seated = false;
            for (String id : resumeIds) if (p.id.equals(id)) seated = true;
            resume = Json.obj().set("summary", saved != null ? LandSave.summary(saved) : "").set("waiting", waitingFor())
                    .set("resuming", resuming).set("seated", seated);
        }
        // canBuild follows the build op's rules: the player's own turn, nothing owed, and a roll,
        // end, lost or jail step.
        Json out = j.set("phase", phase).set("full", "lobby".equals(phase) ? fullPref : full).set("step", step)
                .set("round", round).set("lastLap", lastLap).set("clock", "play".equals(phase) ? clockText() : "")
                .set("token", s.token).set("cash", s.cash).set("pos", s.pos).set("playing", s.playing)
                .set("busted", s.busted).set("lost", s.lost).set("lostWhy", s.lostWhy)
                .set("worth", s.playing ? worth(p.id) : 0).set("turn", turn == null ? "" : turn)
                .set("turnName", turn == null ? "" : nameOf(turn)).set("yourTurn", yours)
                .set("secs", left < 0L ? -1L : (left + 999L) / 1000L).set("dice", new int[] {d1, d2})
                .set("doubles", yours && s.doubles > 0 && "roll".equals(step))
                .set("canBuild", yours && owe == 0
                        && ("roll".equals(step) || "end".equals(step) || "lost".equals(step) || "jail".equals(step)))
                .set("canBond", yours && full && "jail".equals(step) && s.jailed).set("jailed", s.jailed)
                .set("tries", s.tries)
                .set("buy", "buy".equals(step) && offerAt >= 0
                        ? Json.obj().set("lot", Integer.valueOf(offerAt)).set("name", Land.NAME[offerAt])
                        .set("price", Integer.valueOf(Land.PRICE[offerAt])).set("flavor", Land.FLAVOR[offerAt]) : null)
                .set("auction", auction).set("dues", myDues)
                .set("supply", full
                        ? Json.obj().set("cabins", Integer.valueOf(CABINS - cabinsUsed()))
                        .set("lodges", Integer.valueOf(LODGES - lodgesUsed())) : null).set("owe", owe)
                .set("oweTo", String.join(" AND ", new LinkedHashSet<>(oweTo)))
                .set("oweSecs", owe > 0 ? Math.max(0L, (debtUntil(p.id) - now + 999L) / 1000L) : 0L)
                .set("status", status())
                .set("card", lastCard == null ? null
                        : Json.obj().set("deck", Land.deckName(lastCard.deck)).set("text", lastCard.text.replace(" / ", " "))
                        .set("effect", lastCardEffect).set("who", lastCardWho).set("live", Boolean.valueOf(card != null)))
                .set("log", new ArrayList<>(log)).set("spaces", spaces).set("groups", groups).set("offers", incoming);
        // The sender's own offer, with cash from their side: a positive pay is money they give, so
        // it is negated.
        Json mine = myOffer == null ? null
                : Json.obj().set("to", myOffer.to).set("name", nameOf(myOffer.to)).set("youGet", myOffer.get)
                .set("youGive", myOffer.give).set("cash", -myOffer.pay)
                .set("secs", Math.max(0L, (myOffer.until - now + 999L) / 1000L));
        out.set("myOffer", mine).set("ranking", rank)
                .set("winner", winner == null ? "" : nameOf(winner)).set("resume", resume);
    }

    // ---- phone moves ----

    @Override
    protected String op(Party.PPlayer p, JSONObject msg) {
        String what = Json.str(Json.field(msg, "op"));
        if (!"play".equals(phase)) return "THE GAME HASN'T STARTED";
        Seat s = seat(p.id);
        if (!s.playing) return "YOU'RE WATCHING THIS GAME. YOU'RE IN THE NEXT ONE";
        if (s.busted) return "YOU'RE BUSTED. WATCH THE TV";
        boolean mine = p.id.equals(curId());
        switch (what) {
            case "accept":
                return accept(p, msg);
            case "cancel":
                if (offers.remove(p.id) == null) return "NO OFFER TO CANCEL";
                return "";
            case "payoff": {
                int lot = lot(msg, "lot");
                if (lot < 0) return "NO SUCH LOT";
                if (!p.id.equals(owner[lot])) return "THAT'S NOT YOURS";
                if (!loan[lot]) return "THAT ISN'T ON LOAN";
                int cost = payoffCost(lot);
                if (s.cash < cost) return "YOU NEED " + money(cost);
                s.cash -= cost;
                loan[lot] = false;
                for (Due d : new ArrayList<>(dues)) if (d.lot == lot) dues.remove(d);
                clack();
                addLog(p.name + " PAID OFF THE LOAN ON " + Land.NAME[lot] + " (" + money(cost) + ")");
                touched(p);
                return "";
            }
            case "bid": {
                if (!"auction".equals(step) || aucDone) return "NO AUCTION RIGHT NOW";
                double add = Json.num(Json.field(msg, "add"));
                // Only the three fixed raises are allowed, each added to the current high bid.
                if (add != 10 && add != 50 && add != 100) return "BID +$10, +$50 OR +$100";
                if (aucOut.contains(p.id)) return "YOU DROPPED OUT";
                if (p.id.equals(aucHigh)) return "YOU HAVE THE HIGH BID";
                // A bid can't exceed the bidder's cash. Each bid reopens the eight-second window
                // and resets the going-once and going-twice calls.
                int bid = aucBid + (int) add;
                if (bid > s.cash) return "YOU ONLY HAVE " + money(s.cash);
                aucBid = bid; aucHigh = p.id;
                aucEnds = System.currentTimeMillis() + AUC_BID_MS;
                aucSaid2 = false; aucSaid1 = false;
                click();
                news(p.name + " BIDS " + money(bid), 3000);
                return "";
            }
            case "buy": {
                if (!mine) return "IT'S NOT YOUR TURN";
                if (!"buy".equals(step) || offerAt < 0) return "NOTHING TO BUY RIGHT NOW";
                int lot = offerAt, price = Land.PRICE[lot];
                // Buying never goes through the debt queue: the player must hold the full price
                // first.
                if (s.cash < price)
                    return "YOU NEED " + money(price) + ". " + (full ? "SELL OR BORROW FIRST" : "SELL SOMETHING FIRST");
                s.cash -= price;
                owner[lot] = p.id;
                offerAt = -1;
                clack();
                addLog(p.name + " BOUGHT " + Land.NAME[lot] + " FOR " + money(price));
                speak(p.name + " bought " + titleCase(Land.NAME[lot]) + "!");
                int group = Land.GROUP[lot];
                if (Land.KIND[lot] == Land.LOT && ownsGroup(p.id, group))
                    banner(p.name + " OWNS " + Land.GROUP_NAME[group] + "!", "green");
                pruneOffers();
                afterLanding();
                return "";
            }
            case "end":
                if (!mine) return "IT'S NOT YOUR TURN";
                if (!"end".equals(step) && !"lost".equals(step)) return "NOT YET";
                endTurn();
                return "";
            case "bond":
                if (!full) return "THERE'S NO BOND IN THE QUICK GAME";
                if (!mine || !"jail".equals(step) || !s.jailed) return "YOU'RE NOT LOCKED UP";
                if (s.cash < BOND) return "YOU NEED " + money(BOND);
                s.cash -= BOND;
                freed(s);
                clack();
                addLog(p.name + " POSTED BOND (" + money(BOND) + ") AND IS OUT OF THE LOCKUP");
                setStep("roll", ROLL_MS);
                tell(p, "YOU'RE OUT ON BOND. ROLL!");
                return "";
            case "drop":
                if (!"auction".equals(step) || aucDone) return "NO AUCTION RIGHT NOW";
                if (p.id.equals(aucHigh)) return "YOU HAVE THE HIGH BID";
                if (!aucOut.add(p.id)) return "YOU ALREADY DROPPED OUT";
                news(p.name + " DROPS OUT", 3000);
                checkAuctionEnd();
                return "";
            case "loan": {
                int lot = lot(msg, "lot");
                if (lot < 0) return "NO SUCH LOT";
                if (!full) return "IN THE QUICK GAME, SELL LAND BACK INSTEAD";
                String block = backBlock(p.id, lot);
                if (block != null) return block;
                takeLoan(p.id, lot);
                clack();
                touched(p);
                // Raising money mid-settle may clear the player's debts, so the queue is checked
                // again.
                checkDebts();
                return "";
            }
            case "pass":
                if (!mine) return "IT'S NOT YOUR TURN";
                if (!"buy".equals(step)) return "NOTHING TO PASS ON";
                pass(p);
                return "";
            case "roll":
                if (!mine) return "IT'S NOT YOUR TURN";
                if ("jail".equals(step)) { jailRoll(); return ""; }
                if (!"roll".equals(step)) return "lost".equals(step) ? "NO ROLL THIS TURN" : "NOT NOW";
                // No roll while anything is owed, so the player can't move away from a debt.
                if (owedBy(p.id) > 0) return "PAY WHAT YOU OWE FIRST";
                doRoll();
                return "";
            case "sell": {
                int lot = lot(msg, "lot");
                if (lot < 0) return "NO SUCH LOT";
                String block = sellBlock(p.id, lot);
                if (block != null) return block;
                sellCabin(p.id, lot);
                touched(p);
                checkDebts();
                return "";
            }
            case "build": {
                int lot = lot(msg, "lot");
                if (lot < 0) return "NO SUCH LOT";
                if (!mine || !("roll".equals(step) || "end".equals(step) || "lost".equals(step) || "jail".equals(step)))
                    return "BUILD ON YOUR OWN TURN";
                if (owedBy(p.id) > 0) return "PAY WHAT YOU OWE FIRST";
                String block = buildBlock(p.id, lot);
                if (block != null) return block;
                int cost = Land.CABIN[Land.GROUP[lot]];
                s.cash -= cost;
                level[lot]++;
                clack();
                if (level[lot] == LODGE) {
                    addLog(p.name + " BUILT A LODGE ON " + Land.NAME[lot] + "!");
                    banner("A LODGE ON " + Land.NAME[lot] + "!", "gold");
                } else addLog(p.name + " BUILT A CABIN ON " + Land.NAME[lot]);
                pruneOffers();
                touched(p);
                return "";
            }
            case "offer":
                return offer(p, msg);
            case "loanfee": {
                int lot = lot(msg, "lot");
                // Pays the fee at once rather than waiting for the deadline.
                for (Due d : dues) if (d.id.equals(p.id) && d.lot == lot) { payFee(d); return ""; }
                return "NOTHING TO PAY ON THAT";
            }
            case "sellback": {
                int lot = lot(msg, "lot");
                if (lot < 0) return "NO SUCH LOT";
                if (full) return "IN THE FULL GAME, TAKE A LOAN INSTEAD";
                String block = backBlock(p.id, lot);
                if (block != null) return block;
                sellBack(p.id, lot);
                touched(p);
                checkDebts();
                return "";
            }
            case "decline": {
                Offer o = offers.get(Json.str(Json.field(msg, "from")));
                if (o == null || !o.to.equals(p.id)) return "THAT OFFER IS GONE";
                offers.remove(o.from);
                tell(player(o.from), p.name + " SAID NO THANKS");
                return "";
            }
        }
        return "THAT'S NOT A MOVE";
    }

    /** A lot index from the message, or -1. */
    private static int lot(JSONObject msg, String key) {
        double n = Json.num(Json.field(msg, key));
        return Json.isInteger(n) && !(n < 0) && !(n >= 32) ? (int) n : -1;
    }

    /** A list of distinct lot indexes from the message; empty when missing, null when bad. */
    private static int[] lots(JSONObject msg, String key) {
        Object o = Json.field(msg, key);
        if (o == null || o == JSONObject.NULL) return new int[0];
        if (!(o instanceof JSONArray)) return null;
        JSONArray arr = (JSONArray) o;
        if (arr.length() > 32) return null;
        int[] out = new int[arr.length()];
        for (int i = 0; i < arr.length(); i++) {
            Object v = arr.opt(i);
            if (!(v instanceof Number)) return null;
            double n = ((Number) v).doubleValue();
            if (!Json.isInteger(n) || n < 0 || n >= 32) return null;
            out[i] = (int) n;
            for (int k = 0; k < i; k++) if (out[k] == out[i]) return null;
        }
        return out;
    }

    /** All owned by [who], and no cabins on their groups. */
    private boolean tradable(int[] lots, String who) {
        for (int lot : lots) {
            if (!Land.ownable(lot) || !who.equals(owner[lot])) return false;
            if (Land.KIND[lot] == Land.LOT && groupBuilt(Land.GROUP[lot])) return false;
        }
        return true;
    }

    /**
     * Each player may have one offer out at a time. Ownership, buildings and cash are checked now
     * and again at acceptance, and pay is limited to plus or minus 1,000,000.
     */
    private String offer(Party.PPlayer p, JSONObject msg) {
        String to = Json.truthy(Json.field(msg, "to")) ? Json.str(Json.field(msg, "to")) : "";
        if (to.equals(p.id) || !inGame(to)) return "PICK A PLAYER WHO'S STILL IN";
        int[] get = lots(msg, "get"), give = lots(msg, "give");
        if (get == null || give == null) return BAD_TRADE;
        Object raw = Json.field(msg, "pay");
        double d = raw == null ? 0 : Json.num(raw);
        if (!Json.isInteger(d) || Math.abs(d) > 1e6) return BAD_TRADE;
        int pay = (int) d;
        if (get.length == 0 && give.length == 0) return "PICK AT LEAST ONE LOT";
        for (int lot : get) if (!Land.ownable(lot)) return "ONLY LOTS, RAMPS AND UTILITIES CHANGE HANDS";
        for (int lot : give) if (!Land.ownable(lot)) return "ONLY LOTS, RAMPS AND UTILITIES CHANGE HANDS";
        if (!tradable(get, to)) return "THEY CAN'T TRADE ONE OF THOSE (NOT THEIRS, OR CABINS ON THE GROUP)";
        if (!tradable(give, p.id)) return "YOU CAN'T TRADE ONE OF THOSE (NOT YOURS, OR CABINS ON THE GROUP)";
        if (offers.containsKey(p.id)) return "YOU ALREADY HAVE AN OFFER OUT. CANCEL IT FIRST";
        if (pay > 0 && seat(p.id).cash < pay) return "YOU DON'T HAVE " + money(pay);
        if (pay < 0 && seat(to).cash < -pay) return nameOf(to) + " DOESN'T HAVE " + money(-pay);
        offers.put(p.id, new Offer(p.id, to, get, give, pay, System.currentTimeMillis()));
        tell(player(to), p.name + " SENT YOU A TRADE OFFER");
        news(p.name + " OFFERED " + nameOf(to) + " A DEAL");
        touched(p);
        return "";
    }

    /**
     * Checks again, at acceptance, everything offer() checked, since the board or either player's
     * cash may have changed since.
     */
    private boolean stillGood(Offer o) {
        if (!inGame(o.from) || !inGame(o.to) || !tradable(o.get, o.to) || !tradable(o.give, o.from)) return false;
        if (o.pay > 0 && seat(o.from).cash < o.pay) return false;
        return o.pay >= 0 || seat(o.to).cash >= -o.pay;
    }

    /**
     * The offer is removed before the check, so a failed offer is gone either way. Lots that come
     * with a loan start a fee for their new owner. The game is saved after every deal.
     */
    private String accept(Party.PPlayer p, JSONObject msg) {
        Offer o = offers.get(Json.str(Json.field(msg, "from")));
        if (o == null || !o.to.equals(p.id)) return "THAT OFFER IS GONE";
        offers.remove(o.from);
        if (!stillGood(o)) {
            tell(player(o.from), "YOUR DEAL WITH " + p.name + " DOESN'T WORK ANYMORE");
            return "THAT DEAL DOESN'T WORK ANYMORE";
        }
        for (int lot : o.get) { owner[lot] = o.from; if (loan[lot]) inheritLoan(o.from, lot); }
        for (int lot : o.give) { owner[lot] = o.to; if (loan[lot]) inheritLoan(o.to, lot); }
        seat(o.from).cash -= o.pay;
        seat(o.to).cash += o.pay;
        clack();
        String from = nameOf(o.from), name = p.name;
        addLog(from + " AND " + name + " MADE A DEAL");
        banner("IT'S A DEAL!", "green");
        tell(player(o.from), name + " TOOK YOUR DEAL!");
        pruneOffers();
        touched(p);
        touched(player(o.from));
        checkDebts();
        LandSave.write(this, host.prefs());
        return "";
    }

    /** Drop every offer the board no longer supports. */
    private void pruneOffers() {
        for (Offer o : new ArrayList<>(offers.values())) {
            if (inGame(o.from) && inGame(o.to) && tradable(o.get, o.to) && tradable(o.give, o.from)) continue;
            offers.remove(o.from);
            tell(player(o.from), "YOUR OFFER TO " + nameOf(o.to) + " WAS CANCELLED: THE LAND CHANGED");
        }
    }

    // ---- CPU players ----

    @Override
    @SuppressWarnings("unchecked")
    protected Json cpuMove(Json me, Map<String, Object> memory) {
        if (!"play".equals(me.text("phase")) || !me.bool("playing") || me.bool("busted")) return null;
        String id = me.text("id");
        int cash = me.integer("cash", 0);
        boolean fullGame = me.bool("full");
        List<Object> spaces = (List<Object>) me.get("spaces");
        String[] owners = new String[32];
        int[] levels = new int[32];
        for (int i = 0; i < 32 && i < spaces.size(); i++) {
            Json sp = (Json) spaces.get(i);
            Object o = sp.get("owner");
            owners[i] = o == null ? null : String.valueOf(o);
            levels[i] = sp.integer("level", 0);
        }
        // The pause before the CPU acts, between 0.8 and 2 seconds.
        long think = (long) (Kit.random() * 1200 + 800);
        int owe = me.integer("owe", 0);
        if (owe > 0) {
            if (cash >= owe) return null;
            // Uses the same sale order as the TV's forced sales, read from live board state.
            int[] pick = sellChoice(id);
            if (pick == null) return null;
            String op = pick[1] == 1 ? "sell" : fullGame ? "loan" : "sellback";
            return Json.obj().set("op", op).set("lot", pick[0]).set("think", think / 2);
        }
        List<Object> myDues = (List<Object>) me.get("dues");
        if (!myDues.isEmpty())
            return Json.obj().set("op", "loanfee").set("lot", ((Json) myDues.get(0)).integer("lot", -1)).set("think", think);
        Object a = me.get("auction");
        if (a instanceof Json && "auction".equals(me.text("step"))) {
            Json auc = (Json) a;
            if (auc.bool("done") || auc.bool("out") || id.equals(auc.get("high"))) return null;
            int lot = auc.integer("lot", -1), bid = auc.integer("bid", 0);
            if (lot < 0) return null;
            // A lot worth 200 that joins one the CPU already owns is valued at 280. With 400 cash
            // the cap is min(280, 250) = 250; at a bid of 100, +100 would pass 60% of the cap
            // (150), but +50 stays within 80% (200), so it bids 50.
            double value = Land.PRICE[lot] * (cpuExtends(id, owners, lot) ? 1.4 : 1.0);
            int top = (int) Math.min(value, cash - 150);   // keep $150 back
            if (bid + 10 > top) return Json.obj().set("op", "drop").set("think", think / 2);
            int add = bid + 100 <= 0.6 * top ? 100 : bid + 50 <= 0.8 * top ? 50 : 10;
            return Json.obj().set("op", "bid").set("add", add).set("think", think);
        }
        List<Object> incoming = (List<Object>) me.get("offers");
        if (!incoming.isEmpty()) {
            Json o = (Json) incoming.get(0);
            boolean likes = cpuLikes(id, owners, (int[]) o.get("youGet"), (int[]) o.get("youGive"),
                    o.integer("cash", 0), cash, String.valueOf(o.get("from")));
            return Json.obj().set("op", likes ? "accept" : "decline").set("from", o.get("from")).set("think", think);
        }
        if (!me.bool("yourTurn")) return null;
        String theirStep = me.text("step");
        // Posts bond only while keeping at least 300 in cash afterwards.
        if (me.bool("canBond") && cash - BOND >= 300) return Json.obj().set("op", "bond").set("think", think);
        if (me.bool("canBuild")) {
            int lot = cpuBuild(id, spaces, cash);
            if (lot >= 0) return Json.obj().set("op", "build").set("lot", lot).set("think", think);
            if (fullGame) {
                for (int i = 0; i < 32; i++) {
                    Json sp = (Json) spaces.get(i);
                    // Pays off a loan only with at least 700 left afterwards.
                    if (id.equals(owners[i]) && sp.bool("loan") && cash - sp.integer("payoff", 0) >= 700)
                        return Json.obj().set("op", "payoff").set("lot", i).set("think", think);
                }
            }
        }
        switch (theirStep) {
            case "buy": {
                Object b = me.get("buy");
                if (!(b instanceof Json)) return null;
                int lot = ((Json) b).integer("lot", -1);
                return Json.obj().set("op", lot < 0 || !cpuBuys(id, owners, lot, cash) ? "pass" : "buy")
                        .set("think", think);
            }
            case "end":
            case "lost":
                return Json.obj().set("op", "end").set("think", think);
            case "jail":
            case "roll":
                return Json.obj().set("op", "roll").set("think", think);
        }
        return null;
    }

    /** [id] already owns another lot of the same group, ramps or utilities. */
    static boolean cpuExtends(String id, String[] owners, int lot) {
        int[] set = Land.KIND[lot] == Land.LOT ? Land.LOTS_OF[Land.GROUP[lot]]
                : Land.KIND[lot] == Land.RAMP ? Land.RAMPS : Land.UTILS;
        for (int other : set) if (other != lot && id.equals(owners[other])) return true;
        return false;
    }

    /**
     * Example: with 500 cash, a 200 lot is bought, since 300 would be left. A ramp needs 250 left
     * over, or only 100 when the CPU already owns another ramp.
     */
    static boolean cpuBuys(String id, String[] owners, int lot, int cash) {
        int left = cash - Land.PRICE[lot];
        if (left < 0) return false;
        if (Land.KIND[lot] == Land.LOT) return cpuExtends(id, owners, lot) || left >= 300;
        return cpuExtends(id, owners, lot) ? left >= 100 : left >= 250;
    }

    /** The lowest buildable lot in the priciest group it can afford with $250 to spare, or -1. */
    static int cpuBuild(String id, List<Object> spaces, int cash) {
        for (int g = 7; g >= 1; g--) {
            if (cash - Land.CABIN[g] < 250) continue;
            int pick = -1, low = 99;
            for (int lot : Land.LOTS_OF[g]) {
                Json sp = (Json) spaces.get(lot);
                if (id.equals(String.valueOf(sp.get("owner"))) && sp.containsKey("b") && sp.get("b") == null
                        && sp.integer("level", 0) < low) {
                    low = sp.integer("level", 0);
                    pick = lot;
                }
            }
            if (pick >= 0) return pick;
        }
        return -1;
    }

    /** Take the deal when what comes in is worth more than what goes out; a lot that
     *  completes a group counts half again. */
    static boolean cpuLikes(String id, String[] owners, int[] get, int[] give, int pay, int cash, String from) {
        if (get == null || give == null) return false;
        if (pay < 0 && cash < -pay) return false;
        String[] after = owners.clone();
        for (int lot : get) after[lot] = id;
        for (int lot : give) after[lot] = from;
        double gain = Math.max(0, pay), loss = Math.max(0, -pay);
        for (int lot : get) {
            double v = Land.PRICE[lot];
            if (Land.KIND[lot] == Land.LOT && completes(after, id, Land.GROUP[lot]) && !completes(owners, id, Land.GROUP[lot]))
                v *= 1.5;
            gain += v;
        }
        for (int lot : give) {
            double v = Land.PRICE[lot];
            if (Land.KIND[lot] == Land.LOT && completes(after, from, Land.GROUP[lot])) v *= 1.5;
            loss += v;
        }
        return gain > loss;
    }

    /**
     * Works on a snapshot owner array rather than the live board, so cpuLikes can test the board
     * before and after a deal.
     */
    private static boolean completes(String[] owners, String who, int group) {
        if (group <= 0) return false;
        for (int lot : Land.LOTS_OF[group]) if (!who.equals(owners[lot])) return false;
        return true;
    }

    // ---- host + player controls ----

    @Override
    protected void primary() {
        if ("lobby".equals(phase)) {
            if (resuming) finishResume();
            else if (saved != null) beginResume();
            else { newGame(); }
            return;
        }
        if ("over".equals(phase)) { newGame(); return; }
        if ("card".equals(step)) applyCard();
    }

    @Override
    protected String info() {
        if ("play".equals(phase)) {
            Party.PPlayer me = curPlayer();
            return "ROUND " + round + (me != null ? " \u00b7 " + me.name + "'S TURN" : "");
        }
        if ("over".equals(phase)) return byClock ? "TIME'S UP \u00b7 NET WORTH DECIDES" : "LAST ONE STANDING";
        if (resuming) return "CONTINUING A SAVED GAME";
        return "LAKE LIVINGSTON, TEXAS";
    }

    @Override
    protected String right() {
        if (!"play".equals(phase)) {
            if ("lobby".equals(phase) && !resuming && saved == null) return fullPref ? "FULL GAME" : "QUICK GAME";
            return "";
        }
        return full ? "FULL \u00b7 " + LandSave.clockWord(playedMs)
                : lastLap ? "LAST LAP" : "TIME " + clockText();
    }

    @Override
    protected String foot() {
        switch (phase) {
            case "lobby": return resuming ? "OK GO ON WITHOUT THE OTHERS"
                    : saved != null ? "OK CONTINUE" : "OK START";
            case "play": return "card".equals(step) ? "PLAY ON YOUR PHONES   \u00b7   OK GO ON" : "PLAY ON YOUR PHONES";
            case "over": return "OK NEW GAME";
        }
        return "";
    }

    @Override
    protected List<GameMenu.Item> menu() {
        List<GameMenu.Item> out = new ArrayList<>();
        boolean canResume = "lobby".equals(phase) && saved != null && !resuming;
        if (canResume)
            out.add(new GameMenu.Item("continue", "CONTINUE SAVED GAME", null));
        out.add(new GameMenu.Item("new",
                "play".equals(phase) ? "NEW GAME (START OVER)" : "NEW GAME", null));
        out.add(new GameMenu.Item("mode", "GAME", fullPref ? "FULL" : "QUICK"));
        if (!fullPref)
            out.add(new GameMenu.Item("length", "GAME LENGTH", mins + " MIN"));
        return out;
    }

    @Override
    protected boolean chooseItem(String itemId, int dir) {
        switch (itemId) {
            case "mode": fullPref = !fullPref; return false;
            case "continue": beginResume(); return true;
            case "new":
                // A new game that starts discards the saved game (newGame clears it); one refused
                // for too few players changes nothing.
                newGame(); return true;
            case "length": {
                int i = Math.max(0, lengthIndex());
                // Wraps in both directions; from 20 minutes with dir -1 the index goes from 0 to
                // 3, giving 60.
                mins = LENGTHS[((i + dir) % LENGTHS.length + LENGTHS.length) % LENGTHS.length];
                return false;
            }
        }
        return false;
    }


    @Override
    protected void buildLayers(PartyScreen table) { this.table = new LandBoard(this, table); }
    @Override
    protected void layout(PartyScreen table) { this.table.layout(); }
    @Override
    protected void paintTable(Canvas g, PartyScreen table) { this.table.paintBoard(g); }

    /**
     * Bumping gameNo makes every pending after() callback and the delayed finish after a bust do
     * nothing.
     */
    @Override
    public void stop() { super.stop(); gameNo++; }

    /** Title case for speech: the first letter and any after a space or a hyphen keep
     *  their case; the rest go down. */
    static String titleCase(String name) {
        StringBuilder s = new StringBuilder(name.length());
        boolean up = true;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            s.append(up ? c : Character.toLowerCase(c));
            up = c == ' ' || c == '-';
        }
        return s.toString();
    }

    @Override
    protected int bpm() { return 100; }

    @Override
    protected boolean cpuNext() { return false; }

    @Override
    protected int max() { return 6; }

    @Override
    protected int min() { return 2; }
}
