/*
 * Draws the shared TV view of the imposter game: one main layer whose drawing switches on
 * game.phase (clues, vote and reveal, guess, result) and two countdown clocks, one for the clue
 * phase and one for the guess phase. The constructor registers all three layers with the
 * PartyScreen, and layout() must then run once screen sizes are known, since it copies the unit u
 * and places the clocks that the clue line aligns to. Separately, stageHeight and paintStage
 * measure and draw an end-of-round band with the true word, the decoy when undercover, and a
 * score-sorted board, in a rectangle and scale the caller supplies. Game state is only read from
 * the Imposter object; the table itself keeps paints and geometry.
 */
package com.tornelin.tv.games.imposter;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.tornelin.tv.TvLook;
import com.tornelin.tv.games.Art;
import com.tornelin.tv.games.Palette;
import com.tornelin.tv.games.party.ClockLayer;
import com.tornelin.tv.games.party.Layer;
import com.tornelin.tv.games.party.Party;
import com.tornelin.tv.games.party.PartyScreen;
import com.tornelin.tv.games.party.SeatChip;
import com.tornelin.tv.games.party.Text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What everyone watches: the category, the clue orders, and at reveal
 * the true word, the imposter's word, and the scoreboard.
 */
final class ImposterTable {

    private final Imposter game;
    private final PartyScreen screen;
    /**
     * Unit size copied from the screen in layout(); offsets and paint sizes in the main layer are
     * multiples of it, and it stays 0 until the first layout().
     */
    float u;
    final MainLayer layer;
    final ClockLayer clueClock;
    final ClockLayer guessClock;

    ImposterTable(Imposter game, PartyScreen screen) {
        this.game = game;
        this.screen = screen;
        layer = screen.addLayer(new MainLayer(screen));
        clueClock = screen.addLayer(new Clock(screen, "clues", true));
        guessClock = screen.addLayer(new Clock(screen, "guess", false));
    }

    void layout() {
        // Both clocks are 9u circles: the clue clock is centred 34u right of the screen centre at
        // main.top + 54u, the guess clock on the centre line at main.top + 52u.
        u = screen.u;
        layer.frame.set(screen.main);
        float cx = screen.W / 2f;
        float d = 9 * u;
        float cy = screen.main.top + 54 * u;
        clueClock.frame.set(cx + 34 * u - d / 2, cy - d / 2,
                cx + 34 * u + d / 2, cy + d / 2);
        float gy = screen.main.top + 52 * u;
        guessClock.frame.set(cx - d / 2, gy - d / 2, cx + d / 2, gy + d / 2);
    }

    private final SeatChip stageChip = new SeatChip();

    private List<Party.PPlayer> byScore() {
        // Sorts a copy so the game's own list order is untouched; the comparator puts higher
        // scores first (scores 3 and 7 give the 7 first), and because the sort is stable, tied
        // players keep their list order.
        List<Party.PPlayer> sorted = new ArrayList<>(game.list());
        Collections.sort(sorted,
                (one, other) -> game.scoreOf(other.id) - game.scoreOf(one.id));
        return sorted;
    }

    private float scoreboard(Canvas canvas, float cx, float top,
                             float width) {
        // Returns whatever Text.chips returns for a board of chips 26u wide, 4.4u tall and 1.2u
        // apart, with each chip showing the player's points.
        return Text.chips(canvas, stageChip, byScore(),
                new Text.Chip() {
                    @Override
                    public String status(Party.PPlayer p) {
                        return game.scoreOf(p.id) + " PTS";
                    }

                    @Override
                    public int tone(Party.PPlayer p) {
                        // Tone 2 singles out the imposter's chip; everyone else gets tone 0 and no
                        // chip is dimmed.
                        return p.id.equals(game.imposter) ? 2 : 0;
                    }

                    @Override
                    public boolean dim(Party.PPlayer p) {
                        return false;
                    }
                },
                cx, top, width, 26 * u, 4.4f * u, 1.2f * u, u);
    }

    private Paint wordLabel, wordP, decoyP;
    /**
     * Holds the TvLook version the stage paints were built for; -1 means they have not been built
     * yet.
     */
    private int styled = -1;

    private void styleStage(float scale) {
        // Rebuilds only when no paints exist or TvLook.version() changed; a new scale alone reuses
        // the existing paints, and paintStage resets wordP's size itself on each call.
        if (wordP != null && styled == TvLook.version()) return;
        Palette p = Palette.get();
        wordLabel = screen.sign(Art.text(p.bodyBold, p.soft, 2.4f * scale,
                true), 0.3f);
        wordP = screen.sign(Art.text(p.title, p.accent, 7f * scale, true),
                0.06f);
        decoyP = screen.sign(Art.text(p.title, p.soft, 2.8f * scale, true),
                0.08f);
        styled = TvLook.version();
    }

    /** Height of the chip rows for count players laid out in width. */
    private float chipsHeight(float scale, float width, int count) {
        float gap = 1.2f * scale;
        // Counts how many chips fit per row, at least one even when width is narrower than a chip;
        // for example width 100 and scale 1 give per = 101.2 / 27.2 = 3, so 7 players make 3 rows
        // and 3 × 4.4 + 2 × 1.2 = 15.6.
        int per = Math.max(1,
                (int) ((width + gap) / (26 * scale + gap)));
        int rows = (count + per - 1) / per;
        return rows * (4.4f * scale) + (rows - 1) * gap;
    }

    float stageHeight(float scale, float width) {
        styleStage(scale);
        float gap = 2.6f * scale;
        // Sums the band's parts in the order paintStage draws them: 8 units for the label and
        // word, a gap, 4 more units for the decoy line only when undercover, another gap, then the
        // chip rows.
        return 8 * scale + gap + (game.undercover() ? 4 * scale : 0) + gap
                + chipsHeight(scale, width, game.list().size());
    }

    void paintStage(Canvas canvas, RectF band, float scale) {
        styleStage(scale);
        float cx = band.centerX();
        float y = band.top + 2 * scale;
        canvas.drawText(Palette.ui("THE WORD WAS"), cx, y, wordLabel);

        // The size is reset before fitting because an earlier call may have shrunk this shared
        // paint for a longer word.
        wordP.setTextSize(7 * scale);
        // Shrinks in steps of 0.2 × scale until the word fits the band or the size reaches 3 ×
        // scale, so a size of 7 needs at most 20 steps.
        while (wordP.measureText(Palette.ui(game.word)) > band.width()
                && wordP.getTextSize() > 3 * scale) {
            wordP.setTextSize(wordP.getTextSize() - 0.2f * scale);
        }
        y += 0.6f * scale + wordP.getTextSize() * 0.9f;
        canvas.drawText(Palette.ui(game.word), cx, y, wordP);

        if (game.undercover()) {
            String who = game.nameOf(game.imposter);
            // Falls back to "THE IMPOSTER" when the game has no name for the imposter's id.
            canvas.drawText(Palette.ui((who.isEmpty() ? "THE IMPOSTER"
                            : who) + "'S WORD WAS " + game.decoy), cx,
                    y + 4 * scale, decoyP);
        }
        // Recomputes the same header height that stageHeight adds up, so the scoreboard starts
        // just below the word lines; the two must change together.
        y = band.top + 2.6f * scale + 8 * scale
                + (game.undercover() ? 4 * scale : 0) + 2.6f * scale;
        scoreboard(canvas, cx, y - 1 * scale, band.width());
    }

    /**
     * Main table layer whose paint() picks a drawing for the current phase and whose key()
     * collects the state that drawing reads.
     */
    final class MainLayer extends Layer {

        Paint label, cat, ask, big, now, sub;
        final SeatChip chip = new SeatChip();

        MainLayer(PartyScreen screen) {
            super(screen);
            // A tap anywhere on the table goes to game.tapTable().
            setOnClickListener(v -> game.tapTable());
        }

        @Override
        protected void restyle() {
            Palette p = screen.pal();
            label = screen.sign(Art.text(p.bodyBold, p.soft, 2.6f * u,
                    true), 0.3f);
            cat = screen.sign(Art.text(p.title, p.accent, 9f * u, true),
                    0.08f);
            ask = Art.text(p.bodyBold, p.text, 3.4f * u, true);
            big = screen.sign(Art.text(p.title, p.text, 7.4f * u, true),
                    0.04f);
            now = screen.sign(Art.text(p.title, p.accent, 5.4f * u,
                    false), 0.06f);
            now.setTextAlign(Paint.Align.RIGHT);
            sub = Art.text(p.bodyBold, p.soft, 3f * u, true);
        }

        @Override
        protected Object key() {
            // Joins phase, round, turn index, clue round, turn order, voter ids and accused with
            // '|' separators, then appends per player the first six characters of the id, 'a' or
            // '-' for away, and the score.
            StringBuilder sb = new StringBuilder(game.phase)
                    .append('|').append(game.round).append('|')
                    .append(game.turn).append('|').append(game.clueRound)
                    .append('|').append(game.turns).append('|')
                    .append(game.votes.keySet()).append('|')
                    .append(game.accused).append('|');
            for (Party.PPlayer p : game.list()) {
                sb.append(p.id, 0, 6).append(game.isAway(p) ? 'a' : '-')
                        .append(game.scoreOf(p.id));
            }
            return sb.toString();
        }

        /** Category label and name, shrunk to fit, shadowed unless flat. */
        private void category(Canvas canvas, float y, float size) {
            Palette p = screen.pal();
            float cx = screen.W / 2f;
            canvas.drawText(Palette.ui("CATEGORY"), cx, y, label);
            // Reset before fitting, since the clue phase uses 9u and the vote phase 6u on the same
            // paint and the loop below only shrinks it.
            cat.setTextSize(size);
            String word = Palette.ui(game.category);
            while (cat.measureText(word) > screen.W - 16 * u
                    && cat.getTextSize() > 4 * u) {
                cat.setTextSize(cat.getTextSize() - 0.2f * u);
            }
            float wy = y + 1.4f * u + cat.getTextSize() * 0.85f;
            // Unless the palette is flat, a copy in signTop colour is drawn 0.5u right and down as
            // a shadow, and the paint's colour is restored before the main pass.
            if (!p.flat) {
                int base = cat.getColor();
                cat.setColor(p.signTop);
                canvas.drawText(word, cx + 0.5f * u, wy + 0.5f * u,
                        cat);
                cat.setColor(base);
            }
            canvas.drawText(word, cx, wy, cat);
        }

        @Override
        protected void paint(Canvas canvas) {
            float cx = screen.W / 2f;
            float top = screen.main.top;
            List<Party.PPlayer> players = game.list();
            switch (game.phase) {
                case "clues": {
                    category(canvas, top + 6 * u, 9 * u);
                    canvas.drawText(Palette.ui(
                                    "SAY ONE WORD ABOUT THE SECRET WORD"),
                            cx, top + 24 * u, ask);
                    // Follows the turn order and skips ids whose player lookup is null, so the
                    // chips show only players the game still returns.
                    List<Party.PPlayer> order = new ArrayList<>();
                    for (String id : game.turns) {
                        if (game.player(id) != null) {
                            order.add(game.player(id));
                        }
                    }
                    Text.chips(canvas, chip, order,
                            new Text.Chip() {
                                @Override
                                public String status(Party.PPlayer p) {
                                    // With turn = 2, indices 0 and 1 show a check mark, index 2
                                    // shows YOUR TURN and later ones show nothing; tone below
                                    // marks the same split as 3, 1 and 0.
                                    int i = game.turns.indexOf(p.id);
                                    if (i < game.turn) return "✓";
                                    if (i == game.turn) return "YOUR TURN";
                                    return "";
                                }

                                @Override
                                public int tone(Party.PPlayer p) {
                                    int i = game.turns.indexOf(p.id);
                                    if (i == game.turn) return 1;
                                    if (i < game.turn) return 3;
                                    return 0;
                                }

                                @Override
                                public boolean dim(Party.PPlayer p) {
                                    return game.isAway(p);
                                }
                            },
                            cx, top + 29 * u,
                            Math.min(screen.W - 12 * u,
                                    160 * u), 28 * u,
                            4.8f * u, 1.2f * u, u);

                    String who = game.nameOf(game.turnId());
                    if (!who.isEmpty()) {
                        String line = Palette.ui(who + ", GIVE A CLUE");
                        float lineY = clueClock.frame.centerY();
                        // When a clue timer is set, the line is right-aligned to end 2u left of
                        // the clue clock and cut to fit the space before it; otherwise it is
                        // centred over the full width. The alignment is set on every draw because
                        // the two branches share one paint.
                        if (game.clueSec > 0) {
                            now.setTextAlign(Paint.Align.RIGHT);
                            String fitted = Art.fit(now, line,
                                    clueClock.frame.left - 8 * u);
                            canvas.drawText(fitted,
                                    clueClock.frame.left - 2 * u,
                                    Art.mid(now, lineY), now);
                        } else {
                            now.setTextAlign(Paint.Align.CENTER);
                            canvas.drawText(Art.fit(now, line,
                                            screen.W - 12 * u),
                                    cx, Art.mid(now, lineY), now);
                        }
                    }
                    canvas.drawText(Palette.ui("CLUE ROUND "
                                    + game.clueRound + " OF " + game.rounds),
                            cx, top + 64.5f * u, sub);
                    break;
                }
                case "reveal":
                case "vote": {
                    category(canvas, top + 6 * u, 6 * u);
                    boolean reveal = "reveal".equals(game.phase);
                    // Reset each time because the guess phase shrinks this shared paint to fit a
                    // long name.
                    big.setTextSize(7.4f * u);
                    canvas.drawText(Palette.ui(reveal ? "THE VOTES ARE IN..."
                                    : "WHO IS THE IMPOSTER?"), cx,
                            top + 30 * u, big);
                    float y = Text.chips(canvas, chip, players,
                            new Text.Chip() {
                                @Override
                                public String status(Party.PPlayer p) {
                                    return game.votes.containsKey(p.id)
                                            ? "VOTED" : "...";
                                }

                                @Override
                                public int tone(Party.PPlayer p) {
                                    return game.votes.containsKey(p.id)
                                            ? 3 : 0;
                                }

                                @Override
                                public boolean dim(Party.PPlayer p) {
                                    return game.isAway(p);
                                }
                            },
                            cx, top + 37 * u,
                            Math.min(screen.W - 12 * u,
                                    160 * u), 28 * u,
                            4.8f * u, 1.2f * u, u);
                    if (!reveal) {
                        canvas.drawText(Palette.ui("VOTE ON YOUR PHONE · "
                                        + game.votes.size() + " OF "
                                        + players.size() + " VOTED"), cx,
                                y + 7 * u, sub);
                    }
                    break;
                }
                case "guess": {
                    String who = game.nameOf(game.imposter);
                    big.setTextSize(7.4f * u);
                    String line = Palette.ui((who.isEmpty() ? "THE IMPOSTER"
                            : who) + " WAS THE IMPOSTER!");
                    while (big.measureText(line) > screen.W - 14 * u
                            && big.getTextSize() > 4 * u) {
                        big.setTextSize(big.getTextSize() - 0.2f * u);
                    }
                    canvas.drawText(line, cx, top + 30 * u, big);
                    canvas.drawText(Palette.ui(
                                    "ONE LAST CHANCE: THEY'RE GUESSING THE SECRET WORD..."),
                            cx, top + 39 * u, ask);
                    break;
                }
                case "result":
                    // The result phase shows only the score-sorted board, 30u below the top of the
                    // main area.
                    scoreboard(canvas, cx, top + 30 * u,
                            Math.min(screen.W - 12 * u,
                                    160 * u));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Countdown layer tied to one phase name, with its remaining and total time read from the
     * game.
     */
    private final class Clock extends ClockLayer {

        final String when;

        Clock(PartyScreen screen, String when, boolean clues) {
            // The Source captures the constructor parameter when, not the field, because the field
            // cannot be read before super() returns.
            super(screen, new ClockLayer.Source() {
                @Override
                public long left() {
                    // -1 means no countdown to show, either because the game's clock is off or
                    // because the phase is not this clock's phase.
                    if (!game.clockOn() || !when.equals(game.phase)) {
                        return -1L;
                    }
                    // Negative remaining time is clamped to 0 so an overdue clock reads as empty.
                    return Math.max(0L, game.clockLeft());
                }

                @Override
                public long total() {
                    // The clue clock's total is clueSec in milliseconds. The guess clock always
                    // runs GUESS_MS.
                    return clues ? game.clueSec * 1000L
                            : Imposter.GUESS_MS;
                }
            });
            this.when = when;
        }

        @Override
        public boolean wanted() {
            return when.equals(game.phase);
        }
    }
}
