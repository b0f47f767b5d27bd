/*
 * Runs a blackjack table through the phases lobby, bet, play, dealer and done, held in `phase` and
 * switched by phone commands in `op`, by `primary`, and by the timeouts in `frame`. `startBetting`
 * opens a round, `deal` takes the bets and deals, and each hand is then played until
 * `checkAllDone` finds every hand finished. That hands control to `dealerPlays`, which draws on a
 * timer and ends in `finish` to settle chips and schedule the next round. All of this shares the
 * shoe, the dealer's cards and the per-player `Seat` map, and `stateFor` turns that state into
 * each phone's own view.
 */
package com.tornelin.tv.games.blackjack;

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
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Blackjack party game for one to seven players: bets and hands are played on
 * each phone, the dealer and the table are drawn on the TV screen.
 */
public final class Blackjack extends Party {
    static final int START_CHIPS = 1000;
    static final long BET_MS = 20000, PLAY_MS = 30000, DEAL_GAP = 130;
    static final int DECKS = 6;

    /**
     * One player hand; `cards` and `at` are parallel lists, so every card must go through `add`
     * (or be removed from both lists at the same index, as a split does).
     */
    static final class Hand {
        final List<String> cards = new ArrayList<>();
        final List<Long> at = new ArrayList<>(); // deal timestamp of each card
        int bet;
        boolean done, doubled;
        String result; // BUST / LOSE / PUSH / WIN +n / BLACKJACK +n
        void add(String c, long t) { cards.add(c); at.add(t); }
    }

    static final class Seat {
        /**
         * `active` indexes the hand now being played in `hands`; `lastBet` pre-fills the next bet,
         * and `rebuys` counts automatic refills to `START_CHIPS`.
         */
        int chips = START_CHIPS, bet, lastBet = 25, active, rebuys;
        boolean ready;
        final List<Hand> hands = new ArrayList<>();
    }

    String phase = "lobby";
    int round;
    /**
     * Unlike `round`, which the new-game menu item zeroes, this count only grows, so a delayed
     * callback from an earlier deal can tell that a newer one happened.
     */
    int deals;                       // hands dealt this session, never reset
    final List<String> shoe = new ArrayList<>();
    /**
     * Shoe size at or below which `startBetting` reshuffles; it is 0 after `reset`, so the empty
     * shoe (0 <= 0) gets a fresh one on the first betting round.
     */
    int cut;

    final List<String> dealer = new ArrayList<>();
    final List<Long> dealerAt = new ArrayList<>();
    boolean holeShown;
    long holeAt;

    final Map<String, Seat> seats = new HashMap<>();

    long phaseAt;

    BlackjackTable table;

    public Blackjack(Game.Host host) { super(host); setup(); }

    @Override public String id() { return "blackjack"; }
    @Override public String title() { return "BLACKJACK"; }
    @Override protected String blurb() { return "Beat the dealer without going over 21. Bet chips on your phone, then everyone plays their own hand at the same time: hit, stand, double down or split. The dealer stands on soft 17, and blackjack pays 3 to 2."; }
    @Override protected String meta() { return "1-7 PLAYERS"; }
    @Override protected String welcome() { return "Welcome to the blackjack table! Scan the code and grab a seat."; }
    @Override protected String[] steps() { return new String[] {"SCAN", "TYPE YOUR NAME", "BET ON YOUR PHONE"}; }
    @Override protected String lobbyNote() { return "OK TO OPEN THE TABLE"; }
    @Override protected String phase() { return phase; }
    @Override protected int min() { return 1; }
    @Override protected int max() { return 7; }
    @Override protected int bpm() { return 92; }

    /**
     * The first character is the rank: an ace counts 11, T/J/Q/K count 10, and digits 2-9 count
     * their own value via `char - '0'`.
     */
    static int rankValue(String card) {
        char r = card.charAt(0);
        if (r == 'A') return 11;
        if (r == 'T' || r == 'J' || r == 'Q' || r == 'K') return 10;
        return r - '0';
    }

    static final class Total { int t; boolean soft, bj; }

    /**
     * Counts every ace as 11, then turns aces into 1 one at a time while the sum is over 21. For
     * example, A,A,9 = 31 becomes 21 with one ace still at 11, so the hand is soft. `bj` is true
     * only for a two-card 21.
     */
    static Total total(List<String> cards) {
        Total t = new Total(); int sum = 0, aces = 0;
        for (String c : cards) { sum += rankValue(c); if (c.charAt(0) == 'A') aces++; }
        while (sum > 21 && aces > 0) { sum -= 10; aces--; }
        t.t = sum; t.soft = aces > 0; t.bj = cards.size() == 2 && sum == 21; return t;
    }

    /**
     * Compares point values, not faces, so a ten and a king count as a pair for splitting.
     */
    private static boolean sameRank(String a, String b) { return rankValue(a) == rankValue(b); }

    /**
     * Builds 6 decks × 4 suits × 13 ranks = 312 two-character cards (rank then suit), adds them to
     * the shoe in shuffled index order, and sets the cut at floor(312 × 0.25) = 78 cards.
     */
    private void newShoe() {
        shoe.clear();
        List<String> deck = new ArrayList<>();
        for (int d = 0; d < DECKS; d++)
            for (int s = 0; s < 4; s++)
                for (int r = 0; r < 13; r++)
                    deck.add("" + "A23456789TJQK".charAt(r) + "shdc".charAt(s));
        for (int i : Kit.shuffle(Kit.range(0, deck.size() - 1))) shoe.add(deck.get(i));
        cut = (int) Math.floor(shoe.size() * 0.25);
    }

    /**
     * Cards come off the end of the list; an empty shoe is rebuilt mid-hand so a draw always
     * returns a card.
     */
    private String draw() {
        if (shoe.isEmpty()) newShoe();
        return shoe.remove(shoe.size() - 1);
    }

    @Override protected void reset() {
        phase = "lobby"; round = 0; shoe.clear(); cut = 0;
        dealer.clear(); dealerAt.clear(); holeShown = false;
        seats.clear(); phaseAt = 0;
    }

    /**
     * Creates a seat the first time a player is seen, so callers never get null.
     */
    Seat seatFor(PPlayer p) { Seat s = seats.get(p.id); if (s == null) seats.put(p.id, s = new Seat()); return s; }

    @Override protected void onJoin(PPlayer p) { seatFor(p); }
    @Override protected void onLeave(PPlayer p) {
        seats.remove(p.id);
        // A departing player's unfinished hands no longer block the round, so the all-done check
        // is run again once the removal has taken effect.
        if ("play".equals(phase)) later(0, () -> { checkAllDone(); render(); });
    }

    @Override protected void publicPlayer(Json pl, PPlayer p) { pl.set("chips", seatFor(p).chips); }

    @Override protected void stateFor(Json st, PPlayer viewer) {
        Seat me = seatFor(viewer);
        // After a split, `active` can point at either hand; it is null only when the seat has no
        // hands this round.
        Hand active = (me.active < me.hands.size()) ? me.hands.get(me.active) : null;
        boolean myTurn = "play".equals(phase) && active != null && !active.done;

        List<Json> handsJ = new ArrayList<>();
        for (int hi = 0; hi < me.hands.size(); hi++) {
            Hand hd = me.hands.get(hi); Total t = total(hd.cards);
            handsJ.add(Json.obj().set("cards", new ArrayList<>(hd.cards))
                    .set("total", t.t).set("soft", t.soft).set("bet", hd.bet)
                    .set("done", hd.done).set("result", hd.result == null ? "" : hd.result)
                    .set("active", hi == me.active && "play".equals(phase)));
        }

        Json can = null;
        // Doubling and splitting are offered only on a two-card hand with enough chips to match
        // the bet, and splitting only while the seat still has one hand.
        if (myTurn) {
            boolean two = active.cards.size() == 2;
            can = Json.obj().set("hit", true).set("stand", true)
                    .set("double", two && me.chips >= active.bet)
                    .set("split", two && me.hands.size() < 2 && sameRank(active.cards.get(0), active.cards.get(1)) && me.chips >= active.bet);
        }

        // the dealer's hand: the hole card is sent as null until it is revealed
        List<String> shown = new ArrayList<>();
        if (holeShown) shown.addAll(dealer);
        else if (!dealer.isEmpty()) { shown.add(dealer.get(0)); if (dealer.size() > 1) shown.add(null); }
        // While the hole card is hidden, the sent total is just the up card's value, so an ace
        // showing reports 11.
        int dTotal;
        if (holeShown) dTotal = total(dealer).t;
        else dTotal = dealer.isEmpty() ? 0 : rankValue(dealer.get(0));

        st.set("phase", phase)
          .set("chips", me.chips).set("bet", me.bet).set("lastBet", me.lastBet)
          .set("ready", me.ready)
          .set("hands", handsJ).set("can", can)
          .set("dealer", Json.obj().set("cards", shown).set("total", dTotal))
          .set("timeLeft", ("bet".equals(phase) || "play".equals(phase)) ? Math.max(0, (long) Math.ceil(clockLeft() / 1000.0)) : null)
          .set("rebuys", me.rebuys);
    }

    /**
     * Measured against `phaseAt`, which is set from the same wall clock in `startBetting` and
     * `deal`.
     */
    long clockLeft() { return ("bet".equals(phase) ? BET_MS : PLAY_MS) - (System.currentTimeMillis() - phaseAt); }

    @Override protected String op(PPlayer p, JSONObject c) {
        Seat me = seatFor(p);
        Object o = Json.field(c, "op");

        // Bets may be changed in the lobby or while betting. Each change clears `ready`, so a
        // player must confirm again after adjusting.
        if ("bet".equals(o)) {
            if (!"bet".equals(phase) && !"lobby".equals(phase)) return "WAIT FOR THE NEXT HAND";
            Object amt = Json.field(c, "amount");
            if ("clear".equals(amt)) me.bet = 0;
            else if ("again".equals(amt)) me.bet = Math.min(me.chips, me.lastBet);
            else {
                // A numeric amount is added to the current bet, with NaN and negatives treated as
                // 0 and the result capped at the player's chips. For example, chips 100 and bet 80
                // plus 50 gives 100.
                double add = Json.num(amt); if (Double.isNaN(add)) add = 0;
                me.bet = (int) Math.min(me.chips, me.bet + Math.max(0, add));
            }
            me.ready = false; click();
            return "";
        }
        if ("ready".equals(o)) {
            if (!"bet".equals(phase)) return "";
            if (me.bet == 0) return "PLACE A BET FIRST";
            me.ready = true;
            // Only seats holding a bet are counted, so players sitting out never hold up the deal.
            boolean any = false, all = true;
            for (PPlayer q : list()) {
                Seat s = seatFor(q);
                if (s.bet > 0) { any = true; if (!s.ready) all = false; }
            }
            if (any && all) deal();
            return "";
        }

        if (!"play".equals(phase)) return "";
        Hand h = (me.active < me.hands.size()) ? me.hands.get(me.active) : null;
        if (h == null || h.done) return "";
        // Card timestamps use the uptime clock, the same base `deal` uses for its staggered deal
        // times.
        long now = SystemClock.uptimeMillis();
        if ("hit".equals(o)) {
            h.add(draw(), now); click();
            int t = total(h.cards).t;
            // Reaching 21 ends the hand automatically; a bust also marks `result`, which `finish`
            // and `dealerPlays` later check.
            if (t > 21) { h.done = true; h.result = "BUST"; buzz(); news(p.name + " BUSTS WITH " + t); nextHand(me); }
            else if (t == 21) { h.done = true; nextHand(me); }
            dealt(450);
        } else if ("stand".equals(o)) {
            h.done = true; nextHand(me);
        } else if ("double".equals(o)) {
            if (h.cards.size() != 2 || me.chips < h.bet) return "YOU CAN'T DOUBLE NOW";
            // The extra stake comes straight out of chips, because the original bet was already
            // taken at the deal.
            me.chips -= h.bet; h.bet *= 2;
            h.add(draw(), now); h.done = true; h.doubled = true;
            news(p.name + " DOUBLES DOWN");
            if (total(h.cards).t > 21) { h.result = "BUST"; buzz(); }
            nextHand(me); dealt(450);
        } else if ("split".equals(o)) {
            if (h.cards.size() != 2 || me.hands.size() >= 2 || !sameRank(h.cards.get(0), h.cards.get(1)) || me.chips < h.bet)
                return "YOU CAN'T SPLIT NOW";
            // The second card moves to the new hand together with its timestamp, and each hand
            // then gets one fresh card, the new one stamped one `DEAL_GAP` later. Split aces get
            // only that one card and are both done at once.
            me.chips -= h.bet; boolean aces = h.cards.get(0).charAt(0) == 'A';
            Hand h2 = new Hand();
            h2.add(h.cards.remove(1), h.at.remove(1));
            h2.add(draw(), now + DEAL_GAP); h2.bet = h.bet; h2.done = aces;
            h.add(draw(), now); if (aces) h.done = true;
            me.hands.add(h2); news(p.name + " SPLITS");
            if (h.done) nextHand(me);
            dealt(600);
        }
        checkAllDone();
        return "";
    }

    private void dealt(long settle) { if (table != null) table.animateCards(settle); }

    @SuppressWarnings("unchecked")
    @Override protected Json cpuMove(Json st, Map<String, Object> bot) {
        String ph = st.text("phase");
        if ("bet".equals(ph)) {
            int chips = st.integer("chips", 0);
            if (st.integer("bet", 0) == 0)
                return Json.obj().set("op", "bet").set("amount", Math.max(10, Math.min(chips, Math.round(chips / 50f) * 5)));
            if (st.bool("ready")) return null;
            return Json.obj().set("op", "ready").set("think", 500L);
        }
        Object canObj = st.get("can");
        if ("play".equals(ph) && canObj instanceof Json) {
            Json c = (Json) canObj;
            Json h = null;
            for (Object ho : (List<?>) st.get("hands")) if (((Json) ho).bool("active")) { h = (Json) ho; break; }
            if (h == null) return null;
            // This is the dealer total from `stateFor`, which before the reveal is the up card
            // alone, with an ace counted as 11.
            int dUp = ((Json) st.get("dealer")).integer("total", 0);
            int t = h.integer("total", 0); boolean soft = h.bool("soft");
            List<String> cards = (List<String>) h.get("cards");
            // Pairs here are matched on the face character, so only true pairs such as 8-8 or A-A
            // qualify, unlike `sameRank`.
            String r = (cards.size() == 2 && cards.get(0).charAt(0) == cards.get(1).charAt(0)) ? cards.get(0).substring(0, 1) : "";

            if (c.bool("split") && (r.equals("A") || r.equals("8"))) return Json.obj().set("op", "split");
            if (c.bool("double") && !soft && (t == 11 || (t == 10 && dUp <= 9) || (t == 9 && dUp >= 3 && dUp <= 6)))
                return Json.obj().set("op", "double");
            if (c.bool("double") && soft && t >= 16 && t <= 18 && dUp >= 4 && dUp <= 6)
                return Json.obj().set("op", "double");
            boolean hit;
            // A basic-strategy table: soft hands hit up to 17 and on 18 against 9 or more; hard 12
            // hits unless the dealer shows 4 to 6, and hard 13-16 hit against 7 or more.
            if (soft) hit = t <= 17 || (t == 18 && dUp >= 9);
            else hit = t <= 11 || (t == 12 && (dUp < 4 || dUp > 6)) || (t >= 13 && t <= 16 && dUp >= 7);
            return Json.obj().set("op", hit ? "hit" : "stand");
        }
        return null;
    }
    @Override protected boolean cpuNext() { return "done".equals(phase); }

    @Override protected void primary() {
        switch (phase) {
            // From the lobby or after a result, this opens betting; during betting it deals at
            // once if anyone has a bet; during play it ends the round.
            case "lobby": case "done": startBetting(); break;
            case "bet":
                for (PPlayer p : list()) if (seatFor(p).bet > 0) { deal(); break; }
                break;
            case "play": // every hand still in play stands
                for (PPlayer p : list()) for (Hand h : seatFor(p).hands) h.done = true;
                checkAllDone();
                break;
        }
    }

    @Override public boolean clockOn() { return "bet".equals(phase) || "play".equals(phase); }

    @Override protected void frame(long now) {
        // When betting time runs out the deal happens only if someone has bet; otherwise the phase
        // simply stays open.
        if ("bet".equals(phase) && now - phaseAt > BET_MS)
            for (PPlayer p : list()) if (seatFor(p).bet > 0) { deal(); break; }
        if ("play".equals(phase) && now - phaseAt > PLAY_MS) {
            for (PPlayer p : list())
                for (Hand h : seatFor(p).hands)
                    if (!h.done) { h.done = true; tell(p, "TIME'S UP: YOU STAND"); }
            checkAllDone();
        }
    }

    private void startBetting() {
        if (list().isEmpty()) return;
        // Reshuffles before a round once 78 or fewer cards remain, never in the middle of a hand
        // unless the shoe runs completely empty.
        if (shoe.size() <= cut) { newShoe(); news("FRESH SHOE: SIX DECKS SHUFFLED"); rattle(0.8f); }
        phase = "bet"; phaseAt = System.currentTimeMillis();
        dealer.clear(); dealerAt.clear(); holeShown = false;
        for (PPlayer p : list()) {
            Seat s = seatFor(p); s.hands.clear(); s.ready = false;
            if (s.chips <= 0) {
                s.chips = START_CHIPS; s.rebuys++;
                tell(p, "OUT OF CHIPS: HERE'S A FRESH 1,000");
            }
            // Every seat starts with its previous bet pre-filled, capped at the chips it now has.
            s.bet = Math.min(s.chips, s.lastBet > 0 ? s.lastBet : 25);
        }
        banner("PLACE YOUR BETS", "gold");
    }

    /**
     * Bets are taken from chips here, so every later payout adds back stake plus winnings.
     */
    private void deal() {
        List<PPlayer> bettors = new ArrayList<>();
        for (PPlayer p : list()) if (seatFor(p).bet > 0) bettors.add(p);
        if (bettors.isEmpty()) return;
        round++; deals++; phase = "play"; phaseAt = System.currentTimeMillis();
        long t0 = SystemClock.uptimeMillis(); int n = 0;
        for (PPlayer p : list()) {
            Seat s = seatFor(p); s.hands.clear(); s.active = 0;
            if (s.bet > 0) {
                s.lastBet = s.bet; s.chips -= s.bet;
                Hand h = new Hand(); h.bet = s.bet; s.hands.add(h);
            }
            s.bet = 0;
        }
        dealer.clear(); dealerAt.clear();
        // Cards go round the table twice, one to each bettor and then one to the dealer, each
        // stamped `DEAL_GAP` later than the last. With 3 bettors that is 8 cards, the last at t0 +
        // 910 ms, and the animation settles after 8 × 130 + 450 = 1490 ms.
        for (int i = 0; i < 2; i++) {
            for (PPlayer p : bettors) { seatFor(p).hands.get(0).add(draw(), t0 + n * DEAL_GAP); n++; }
            dealer.add(draw()); dealerAt.add(t0 + n * DEAL_GAP); n++;
        }
        for (PPlayer p : bettors) {
            Hand h = seatFor(p).hands.get(0);
            // Player naturals are finished at once, so they are never asked to act.
            if (total(h.cards).bj) h.done = true;
        }
        rattle(0.5f); dealt(n * DEAL_GAP + 450);
        // A dealer natural skips the play phase entirely and goes straight to settlement.
        if (total(dealer).bj) { banner("DEALER BLACKJACK", "red"); finish(); return; }
        for (PPlayer p : bettors)
            if (total(seatFor(p).hands.get(0).cards).bj) news(p.name + " HAS BLACKJACK!");
        checkAllDone();
    }

    private void nextHand(Seat me) {
        while (me.active < me.hands.size() && me.hands.get(me.active).done) me.active++;
        if (me.active >= me.hands.size()) me.active = me.hands.size() - 1;
    }

    private void checkAllDone() {
        if (!"play".equals(phase)) return;
        for (PPlayer p : list()) for (Hand h : seatFor(p).hands) if (!h.done) return;
        dealerPlays();
    }

    private void dealerPlays() {
        phase = "dealer"; holeShown = true; holeAt = SystemClock.uptimeMillis();
        clack();
        // If every hand has busted, the dealer only reveals the hole card and draws nothing.
        boolean liveHand = false;
        for (PPlayer p : list())
            for (Hand h : seatFor(p).hands) if (!"BUST".equals(h.result)) liveHand = true;
        final boolean anyLive = liveHand;
        // Captured so a pending draw does nothing once a new game has reset the round or the phase
        // has moved on.
        final int rd = round;
        dealt(500);
        final Runnable draw = new Runnable() { @Override public void run() {
            if (round != rd || !"dealer".equals(phase)) return;
            Total dt = total(dealer);
            // The dealer stands on every 17, soft ones included, as the table and the blurb say.
            if (anyLive && dt.t < 17) {
                dealer.add(draw()); dealerAt.add(SystemClock.uptimeMillis()); click();
                dealt(450); render(); later(700, this); return;
            }
            finish(); render();
        } };
        render();
        later(800, draw);
    }

    private void finish() {
        if (!holeShown) { holeShown = true; holeAt = SystemClock.uptimeMillis(); }
        Total dt = total(dealer); double best = 0;
        for (PPlayer p : list()) {
            Seat s = seatFor(p); double net = 0;
            for (Hand h : s.hands) {
                Total t = total(h.cards);
                // A two-card 21 pays 3:2 only on an unsplit hand. A player natural against a
                // dealer natural falls through to the equal-totals push.
                boolean nat = t.bj && s.hands.size() == 1;
                if (!"BUST".equals(h.result)) {
                    if (nat && !dt.bj) {
                        // Floor of 1.5 × bet: a 25 bet wins 37, and chips get 25 + 37 back.
                        int win = (int) Math.floor(h.bet * 1.5); s.chips += h.bet + win;
                        h.result = "BLACKJACK +" + win; net += win;
                    } else if (dt.bj && !nat) { h.result = "LOSE"; net -= h.bet; }
                    else if (dt.t > 21 || t.t > dt.t) { s.chips += h.bet * 2; h.result = "WIN +" + h.bet; net += h.bet; }
                    else if (t.t == dt.t) { s.chips += h.bet; h.result = "PUSH"; }
                    else { h.result = "LOSE"; net -= h.bet; }
                } else net -= h.bet;
            }
            if (!s.hands.isEmpty())
                tell(p, net > 0 ? "YOU WIN " + Math.round(net) + "!" : net < 0 ? "YOU LOSE " + Math.round(-net) : "PUSH: YOUR BET COMES BACK");
            best = Math.max(best, net);
        }
        phase = "done";
        if (dt.t > 21) { banner("DEALER BUSTS!", "green"); fanfare(); speak("Dealer busts!"); }
        else if (best >= 200) { fanfare(); applause(2.5f); }
        render();
        final int rd = deals;
        // The next round starts after six seconds unless the phase has changed or another hand,
        // in this game or a new one, has been dealt in the meantime.
        later(6000, () -> { if ("done".equals(phase) && deals == rd) { startBetting(); render(); } });
    }

    @Override protected String info() { return round > 0 ? "HAND " + round : "BEAT THE DEALER TO 21"; }
    @Override protected String right() { return shoe.isEmpty() ? "" : "SHOE: " + shoe.size() + " CARDS"; }
    @Override protected String foot() {
        switch (phase) {
            case "bet": return "BET ON YOUR PHONES \u00b7 OK DEAL NOW";
            case "play": return "PLAY YOUR HAND ON YOUR PHONE \u00b7 OK EVERYONE STANDS";
            case "done": return "OK NEXT HAND";
            case "lobby": return "OK OPEN THE TABLE";
            default: return "";
        }
    }

    @Override protected List<GameMenu.Item> menu() {
        List<GameMenu.Item> m = new ArrayList<>();
        m.add(new GameMenu.Item("new", "NEW GAME (EVERYONE BACK TO 1,000)", null));
        return m;
    }
    @Override protected boolean chooseItem(String id, int opt) {
        if ("new".equals(id)) {
            // Shoe, `deals` and the dealer's hand state other than the cards are kept; only chips,
            // bets, hands, rebuys, the phase and the hand counter restart.
            for (PPlayer p : list()) { Seat s = seatFor(p); s.chips = START_CHIPS; s.bet = 0; s.hands.clear(); s.rebuys = 0; }
            phase = "lobby"; dealer.clear(); dealerAt.clear(); round = 0; return true;
        }
        return false;
    }

    /**
     * `layout` and `paintTable` use `table`, so they depend on this having run first, while
     * `dealt` checks for null itself.
     */
    @Override protected void buildLayers(PartyScreen s) { table = new BlackjackTable(this, s); }
    @Override protected void layout(PartyScreen s) { table.layout(); }
    @Override protected void paintTable(Canvas c, PartyScreen s) { table.paintFelt(c); }
}
