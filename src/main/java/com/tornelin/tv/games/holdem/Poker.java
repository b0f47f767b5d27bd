/*
 * Encodes cards as ints (rank index times four plus suit index) and scores five-card hands into a
 * single int where a larger value is a better hand. The best method tries every five-card subset
 * through score5 and keeps the highest score, and pots splits committed chips into main and side
 * pots. Because score5 reuses the static scratch arrays R, GC and GR, calls must not run
 * concurrently from several threads.
 */
package com.tornelin.tv.games.holdem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Card utilities and poker hand evaluation. No dependencies. */
final class Poker {
    private Poker() {}

    static final String RANKS = "23456789TJQKA";
    static final String SUITS = "shdc";
    static final String[] NAMES = {"HIGH CARD", "A PAIR", "TWO PAIR", "THREE OF A KIND",
            "A STRAIGHT", "A FLUSH", "A FULL HOUSE", "FOUR OF A KIND", "A STRAIGHT FLUSH"};

    static int code(String c) {
        // For example "7h" gives 5 * 4 + 1 = 21, and card(21) turns it back into "7h". Valid codes
        // run from 0 to 51.
        return RANKS.indexOf(c.charAt(0)) * 4 + SUITS.indexOf(c.charAt(1));
    }

    static String card(int c) {
        return "" + RANKS.charAt(c / 4) + SUITS.charAt(c % 4);
    }

    /**
     * Reused on every score5 call to avoid allocation: R holds the ranks sorted descending, and GC
     * and GR hold the size and rank of each group of equal ranks.
     */
    private static final int[] R = new int[5];
    private static final int[] GC = new int[5], GR = new int[5];

    /**
     * Score a 5-card hand into out = {category, topRankIfStraightFlush}.
     * Returns a comparable score; out[1] is -1 unless the hand is a straight flush.
     */
    static int score5(int a, int b, int c, int d, int e, int[] out) {
        R[0] = a / 4; R[1] = b / 4; R[2] = c / 4; R[3] = d / 4; R[4] = e / 4;
        for (int i = 1; i < 5; i++) {            // insertion sort descending — no allocation
            int k = R[i], j = i - 1;
            while (j >= 0 && R[j] < k) { R[j + 1] = R[j]; j--; }
            R[j + 1] = k;
        }
        boolean flush = (a % 4) == (b % 4) && (a % 4) == (c % 4)
                && (a % 4) == (d % 4) && (a % 4) == (e % 4);
        boolean distinct = R[0] != R[1] && R[1] != R[2] && R[2] != R[3] && R[3] != R[4];
        int top = -1;
        if (distinct) {
            // Five distinct ranks spanning exactly 4 form a straight. The wheel sorts as
            // 12,3,2,1,0, so its top is the five (3), which ranks it below a six-high straight.
            if (R[0] - R[4] == 4) top = R[0];
            else if (R[0] == 12 && R[1] == 3) top = 3; // wheel A-5
        }
        // R is sorted, so equal ranks sit next to each other and one pass groups them. uc ends as
        // the number of distinct ranks.
        int uc = 0;
        for (int i = 0; i < 5;) {
            int j = i;
            while (j < 5 && R[j] == R[i]) j++;
            GC[uc] = j - i; GR[uc] = R[i]; uc++;
            i = j;
        }
        // Only count is compared and the shift is stable, so equal counts keep the descending rank
        // order from R. For K K 7 7 2 this gives (2,K), (2,7), (1,2).
        for (int i = 1; i < uc; i++) {           // groups descending by (count, rank)
            int k = GC[i], r = GR[i], j = i - 1;
            while (j >= 0 && GC[j] < k) { GC[j + 1] = GC[j]; GR[j + 1] = GR[j]; j--; }
            GC[j + 1] = k; GR[j + 1] = r;
        }
        int cat, r0 = 0, r1 = 0, r2 = 0, r3 = 0, r4 = 0;
        if (top >= 0 && flush) { cat = 8; r0 = top; }
        else if (GC[0] == 4) { cat = 7; r0 = GR[0]; r1 = GR[1]; }
        else if (GC[0] == 3 && GC[1] == 2) { cat = 6; r0 = GR[0]; r1 = GR[1]; }
        else if (flush) { cat = 5; r0 = R[0]; r1 = R[1]; r2 = R[2]; r3 = R[3]; r4 = R[4]; }
        else if (top >= 0) { cat = 4; r0 = top; }
        else if (GC[0] == 3) { cat = 3; r0 = GR[0]; r1 = GR[1]; r2 = GR[2]; }
        else if (GC[0] == 2 && GC[1] == 2) { cat = 2; r0 = GR[0]; r1 = GR[1]; r2 = GR[2]; }
        else if (GC[0] == 2) { cat = 1; r0 = GR[0]; r1 = GR[1]; r2 = GR[2]; r3 = GR[3]; }
        else { cat = 0; r0 = R[0]; r1 = R[1]; r2 = R[2]; r3 = R[3]; r4 = R[4]; }
        out[0] = cat;
        out[1] = cat == 8 ? top : -1;
        // Packs the category and five ranks as base-13 digits. Every rank is below 13, so any
        // higher category beats any lower one, and ties are broken rank by rank; unused slots stay
        // 0.
        return ((((cat * 13 + r0) * 13 + r1) * 13 + r2) * 13 + r3) * 13 + r4;
    }

    static final class Best {
        int score = -1, cat, high = -1;
        String name() {
            // A royal flush is a straight flush whose top rank is the ace (12).
            return cat == 8 && high == 12 ? "A ROYAL FLUSH" : NAMES[cat];
        }
    }

    /**
     * Checks all C(n,5) subsets, so 7 cards give 21 scorings. With fewer than 5 cards the loops
     * never run and score stays -1. On equal scores the first subset found is kept.
     */
    static Best best(int[] cards, int n) {
        Best b = new Best();
        int[] out = new int[2];
        for (int i = 0; i < n; i++)
            for (int j = i + 1; j < n; j++)
                for (int k = j + 1; k < n; k++)
                    for (int l = k + 1; l < n; l++)
                        for (int m = l + 1; m < n; m++) {
                            int s = score5(cards[i], cards[j], cards[k], cards[l], cards[m], out);
                            if (s > b.score) { b.score = s; b.cat = out[0]; b.high = out[1]; }
                        }
        return b;
    }

    static Best best(List<String> cards) {
        int n = cards.size();
        int[] c = new int[n];
        for (int i = 0; i < n; i++) c[i] = code(cards.get(i));
        return best(c, n);
    }

    static final class Pot {
        int amount;
        final List<String> eligible;
        Pot(int amount, List<String> eligible) { this.amount = amount; this.eligible = eligible; }
    }

    /**
     * Put committed chips into main/side pots. Input is insertion-ordered
     * name → chips committed; {@code liveIds} names those still eligible
     * to win.
     */
    static List<Pot> pots(LinkedHashMap<String, Integer> contrib, Set<String> liveIds) {
        LinkedHashMap<String, Integer> left = new LinkedHashMap<>(contrib);
        List<Pot> pots = new ArrayList<>();
        while (true) {
            List<String> active = new ArrayList<>();
            boolean any = false;
            for (Map.Entry<String, Integer> e : left.entrySet()) {
                if (e.getValue() > 0) {
                    any = true;
                    if (liveIds.contains(e.getKey())) active.add(e.getKey());
                }
            }
            if (!any) break;
            if (active.isEmpty()) {            // only folded chips remain
                int dust = 0;
                for (int v : left.values()) dust += v;
                if (!pots.isEmpty()) pots.get(pots.size() - 1).amount += dust;
                break;
            }
            // Each pass skims the smallest remaining stake of any live player from every entry,
            // folded ones included. With A 100 and B 50 live and C 30 folded, the first pot is 130
            // for A and B, and the second is 50 for A alone.
            int cut = Integer.MAX_VALUE;
            for (String id : active) cut = Math.min(cut, left.get(id));
            int amt = 0;
            for (Map.Entry<String, Integer> e : left.entrySet()) {
                int take = Math.min(e.getValue(), cut);
                e.setValue(e.getValue() - take);
                amt += take;
            }
            pots.add(new Pot(amt, active));
        }
        return pots;
    }
}
