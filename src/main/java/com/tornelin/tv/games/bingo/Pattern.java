/*
 * Defines the bingo patterns as sets of cell indexes on a 5x5 card. Cells are numbered row by row,
 * so cell = row * 5 + column, from 0 at top-left to 24 at bottom-right. Each pattern holds one or
 * more alternative cell sets, and the ten patterns are built once into ALL and found by id through
 * byId. Their ids match the keys CallerLines uses for spoken names.
 */
package com.tornelin.tv.games.bingo;

import java.util.ArrayList;
import java.util.List;

/** The ten classic TV-bingo patterns. Each pattern lists one or more
 * alternative cell sets on the 5x5 card. */
final class Pattern {
    static final int SIZE = 5;
    /**
     * Center cell, 2*5+2. It lies in the X, T, plus and blackout, in the middle row and column,
     * and in both diagonals, but not in the diamond, frame, L, corners or stamp.
     */
    static final int FREE = 12; // 5x5 center

    final String id;
    final String label;
    final int[][] alts;

    private Pattern(String id, String label, int[][] alts) {
        this.id = id;
        this.label = label;
        this.alts = alts;
    }

    /**
     * Filled once by the static block, in the order the patterns are added below.
     */
    static final List<Pattern> ALL = new ArrayList<>();
    static {
        // Each r adds row r and then column r. For r=1 that is row {5..9} and column
        // {1,6,11,16,21}, and with the two diagonals the line pattern has 12 sets.
        List<int[]> line = new ArrayList<>();
        for (int r = 0; r < SIZE; r++) {
            int[] row = new int[SIZE];
            int[] col = new int[SIZE];
            for (int c = 0; c < SIZE; c++) {
                row[c] = r * SIZE + c;
                col[c] = c * SIZE + r;
            }
            line.add(row);
            line.add(col);
        }
        // d1 runs top-left to bottom-right {0,6,12,18,24}, and d2 runs top-right to bottom-left
        // {4,8,12,16,20}.
        int[] d1 = new int[SIZE];
        int[] d2 = new int[SIZE];
        for (int i = 0; i < SIZE; i++) {
            d1[i] = i * SIZE + i;
            d2[i] = i * SIZE + (SIZE - 1 - i);
        }
        line.add(d1);
        line.add(d2);

        int[] all = new int[SIZE * SIZE];
        for (int i = 0; i < all.length; i++) all[i] = i;

        ALL.add(new Pattern("line",     "STRAIGHT LINE", line.toArray(new int[0][])));
        ALL.add(new Pattern("corners",  "FOUR CORNERS",  new int[][]{ { 0, 4, 20, 24 } }));
        ALL.add(new Pattern("x",        "THE BIG X",     new int[][]{ { 0, 6, 12, 18, 24, 4, 8, 16, 20 } }));
        // Four 2x2 blocks, one in each corner of the card.
        ALL.add(new Pattern("stamp",    "POSTAGE STAMP", new int[][]{
            { 0, 1, 5, 6 }, { 3, 4, 8, 9 }, { 15, 16, 20, 21 }, { 18, 19, 23, 24 }
        }));
        ALL.add(new Pattern("t",        "LETTER T",      new int[][]{ { 0, 1, 2, 3, 4, 7, 12, 17, 22 } }));
        ALL.add(new Pattern("plus",     "BIG PLUS",      new int[][]{ { 2, 7, 12, 17, 22, 10, 11, 13, 14 } }));
        ALL.add(new Pattern("l",        "LETTER L",      new int[][]{ { 0, 5, 10, 15, 20, 21, 22, 23, 24 } }));
        ALL.add(new Pattern("diamond",  "DIAMOND",       new int[][]{ { 2, 6, 8, 10, 14, 16, 18, 22 } }));
        ALL.add(new Pattern("frame",    "PICTURE FRAME", new int[][]{ { 0, 1, 2, 3, 4, 5, 9, 10, 14, 15, 19, 20, 21, 22, 23, 24 } }));
        ALL.add(new Pattern("blackout", "BLACKOUT",      new int[][]{ all }));
    }

    /**
     * Linear scan; returns null for an unknown id.
     */
    static Pattern byId(String id) {
        for (Pattern p : ALL) if (p.id.equals(id)) return p;
        return null;
    }

    /**
     * Builds a new list on each call, but it holds the same arrays as alts, so writing into an
     * element changes the pattern.
     */
    List<int[]> altList() {
        List<int[]> l = new ArrayList<>(alts.length);
        for (int[] a : alts) l.add(a);
        return l;
    }
}
