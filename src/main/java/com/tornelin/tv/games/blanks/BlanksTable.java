/*
 * Draws the board for a fill-in-the-blank party round on a PartyScreen, reading its state (phase,
 * prompt, reading order, submissions, pick, scores) from BadAnswers. The constructor registers one
 * table layer and two countdown layers, and layout() then places them using the screen unit. The
 * table layer repaints the prompt card and then the phase's content: player status chips while
 * answers are being picked, or the lettered answer grid while judging and afterwards. paintStage
 * and stageHeight draw and measure the results stage (winning sentence over score chips) for a
 * rect the caller gives, so their sizes must stay in step. The unit field and card rect are set
 * only in layout(), which must run before the table layer restyles or paints.
 */
package com.tornelin.tv.games.blanks;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.animation.OvershootInterpolator;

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

final class BlanksTable {

    private final BadAnswers game;
    private final PartyScreen screen;
    final TableLayer layer;
    final ClockLayer pickClock;
    final ClockLayer judgeClock;
    /**
     * Screen unit copied in layout(); every size on the table is a multiple of it, including the
     * paints built in restyle().
     */
    float unit;
    /**
     * Prompt card bounds from layout(); the pick clock and the answer grid are placed relative to
     * its bottom edge.
     */
    final RectF card = new RectF();
    /**
     * A tension of 2 makes a freshly revealed answer grow past full size before it settles.
     */
    private final OvershootInterpolator pop = new OvershootInterpolator(2f);
    /**
     * Used only by paintStage; the table layer draws its chips with its own SeatChip.
     */
    private final SeatChip stageChip = new SeatChip();

    BlanksTable(BadAnswers game, PartyScreen screen) {
        this.game = game;
        this.screen = screen;
        layer = screen.addLayer(new TableLayer(screen));
        pickClock = screen.addLayer(new Clock(screen, "pick"));
        judgeClock = screen.addLayer(new Clock(screen, "judge"));
    }

    void layout() {
        unit = screen.u;
        // The card is 16 units narrower than the screen but never wider than 132 units and always
        // 20 units tall, e.g. unit 10 on a 1920-wide screen gives min(1760, 1320) = 1320.
        float cw = Math.min(screen.W - unit * 16f, unit * 132f);
        float cx = screen.W / 2f;
        card.set(cx - cw / 2, screen.main.top + unit * 2.5f,
                 cx + cw / 2, screen.main.top + unit * 22.5f);
        layer.frame.set(screen.main);
        float cs = unit * 9f;
        float cy = card.bottom + unit * 7.5f;
        // The pick clock is a 9-unit square centred 7.5 units below the card.
        pickClock.frame.set(cx - cs / 2, cy - cs / 2, cx + cs / 2, cy + cs / 2);
        // The judge's countdown sits low on the board, right of centre.
        float jx = cx + unit * 30f;
        float jy = screen.main.bottom - unit * 4.6f;
        float js = unit * 7f;
        judgeClock.frame.set(jx - js / 2, jy - js / 2, jx + js / 2, jy + js / 2);
    }

    void revealed() {
        layer.animateFor(450);
    }

    // The prompt filled in with the winning answer once a result is in; null otherwise.

    private String winning() {
        // A winner exists only in the result phase with a pick; pick indexes game.reading, which
        // maps answer position to player id.
        if (!"result".equals(game.phase) || game.pick == null) return null;
        List<String> subs = game.subs.get(game.reading.get(game.pick));
        // A player with no stored submission fills the blanks from an empty list rather than null.
        return BadAnswers.fill(game.prompt,
                subs == null ? Collections.<String>emptyList() : subs);
    }

    private Paint winP;
    private int winStyled = -1;

    private List<String> winLines(float unit, float width) {
        // The paint is rebuilt whenever TvLook.version() changes, so a style switch takes effect
        // on the next call.
        if (winP == null || winStyled != TvLook.version()) {
            winP = Art.text(Palette.get().bodyBold, 0xFF1A1015, unit * 4f, true);
            winStyled = TvLook.version();
        }
        // The size is set on every call because callers may pass a different unit each time.
        winP.setTextSize(unit * 4f);
        String won = winning();
        // An empty list means no winning sentence, which is how stageHeight and paintStage decide
        // whether to draw the sentence box at all.
        return won == null ? new ArrayList<String>()
                : Text.fit(winP, won, width - unit * 8f, 4, unit * 2.6f);
    }

    private List<Party.PPlayer> byScore() {
        ArrayList<Party.PPlayer> order = new ArrayList<>(game.list());
        // Orders by descending score; Collections.sort is stable, so tied players keep their
        // game.list() order.
        Collections.sort(order, (a, b) -> game.scoreOf(b.id) - game.scoreOf(a.id));
        return order;
    }

    /** The seat-chip grid's height: every player, in rows. */
    private float chipsHeight(float unit, float width, int players) {
        float chipW = unit * 26f, chipH = unit * 4.4f, gap = unit * 1.2f;
        // Fits as many chips per row as the width allows, at least one; e.g. unit 10, width 1000:
        // (1000+12)/(260+12) = 3.7, so 3 per row, and 7 players need 3 rows, giving 3*44 + 2*12 =
        // 156.
        int perRow = Math.max(1, (int)((width + gap) / (chipW + gap)));
        int rows = (players + perRow - 1) / perRow;
        // With no players rows is 0, so the result is minus one gap.
        return rows * chipH + (rows - 1) * gap;
    }

    /**
     * The stage's height: the winning sentence (when there is one) stacked
     * over every player's score chip.
     */
    float stageHeight(float unit, float width) {
        // The sums must match paintStage: a box of lines × 1.3 × text size plus 4.4 units, then a
        // 2.6-unit gap before the chips.
        List<String> won = winLines(unit, width);
        float chips = chipsHeight(unit, width, game.list().size());
        if (won.isEmpty()) return chips;
        // winP was refreshed by the winLines call above, so its size matches the lines that were
        // measured.
        return chips + won.size() * (winP.getTextSize() * 1.3f)
                + unit * 4.4f + unit * 2.6f;
    }

    /** Paints the whole stage into a rect: the winning sentence over the scores. */
    void paintStage(Canvas canvas, RectF frame, float unit) {
        List<String> won = winLines(unit, frame.width());
        float y = frame.top;
        if (!won.isEmpty()) {
            float step = winP.getTextSize() * 1.3f;
            float h = won.size() * step + unit * 4.4f;
            // The cream box hugs the widest line plus 4 units of padding per side, capped at the
            // frame width, and is centred.
            float w = Math.min(frame.width(), Text.widest(winP, won) + unit * 8f);
            cream.setColor(0xFFF8EFDC);
            canvas.drawRoundRect(frame.centerX() - w / 2, y, frame.centerX() + w / 2,
                    y + h, unit * 1.6f, unit * 1.6f, cream);
            // The first line is centred at 2.2 units plus half a step below the box top.
            Text.lines(canvas, won, frame.centerX(),
                    Art.mid(winP, y + unit * 2.2f + step / 2f), step, winP);
            y += h + unit * 2.6f;
        }
        // The round winner's id, used to highlight their chip; null outside the result phase.
        final String wonBy = game.pick != null && "result".equals(game.phase)
                ? game.reading.get(game.pick) : null;
        // Chip size and gap (26, 4.4 and 1.2 units) must equal those in chipsHeight, or
        // stageHeight will not fit what is drawn here.
        Text.chips(canvas, stageChip, byScore(), new Text.Chip() {
            @Override public String status(Party.PPlayer p) {
                return String.valueOf(game.scoreOf(p.id));
            }
            @Override public int tone(Party.PPlayer p) {
                // The match champion and this round's winner both get tone 2.
                if (p.id.equals(game.champion) || p.id.equals(wonBy)) return 2;
                return 0;
            }
            @Override public boolean dim(Party.PPlayer p) {
                return false;
            }
        }, frame.centerX(), y, frame.width(), unit * 26f, unit * 4.4f,
            unit * 1.2f, unit);
    }

    /** A countdown shown only during its own phase. */
    private final class Clock extends ClockLayer {
        final String when;
        Clock(PartyScreen screen, String when) {
            // The Source reads the constructor parameter rather than the field, which is only
            // assigned after super() returns.
            super(screen, new Source() {
                @Override public long left() {
                    // Reports -1 when the clock is off or another phase is running, and otherwise
                    // never less than 0.
                    return game.clockOn() && when.equals(game.phase)
                            ? Math.max(0L, game.clockLeft()) : -1L;
                }
                // Both the pick and the judge clock take their total from pickSec.
                @Override public long total() { return game.pickSec * 1000L; }
            });
            this.when = when;
        }
        @Override public boolean wanted() { return when.equals(game.phase); }
    }

    final class TableLayer extends Layer {

        final SeatChip chip = new SeatChip();
        final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint badge = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint promptP, pickN, ansP, letterP, subP, authorP, hidden;
        final RectF slot = new RectF();
        LinearGradient pink;
        /**
         * The card.top the cached gradient was built for; -1 forces a rebuild.
         */
        float pinkFor = -1;

        TableLayer(PartyScreen s) {
            super(s);
            edge.setStyle(Paint.Style.STROKE);
            // Any tap on the table is handed to the game.
            setOnClickListener(v -> game.tapTable());
        }

        @Override protected void restyle() {
            Palette pal = screen.pal();
            promptP = Art.text(pal.bodyBold, 0xFFFFFFFF, unit * 4.6f, true);
            pickN = screen.sign(Art.text(pal.title, 0xFFFFE0F0, unit * 2.6f, false), .1f);
            pickN.setTextAlign(Paint.Align.RIGHT);
            ansP = Art.text(pal.bodyBold, 0xFF1A1015, unit * 3.2f, false);
            letterP = Art.text(pal.title, 0xFFFFFFFF, unit * 3f, true);
            subP = Art.text(pal.bodyBold, 0xFFFFB0D8, unit * 3f, false);
            authorP = Art.text(pal.bodyBold, pal.accent, unit * 2.2f, true);
            hidden = screen.sign(Art.text(pal.title, 0xFF8A6A7C, unit * 4f, false), .1f);
            // Restyling clears the gradient cache as well, so the card is redrawn with a fresh
            // gradient.
            pinkFor = -1;
        }

        @Override protected long movingUntil() {
            // During judging, keeps the layer moving 420 ms past the last reveal so the 400 ms pop
            // animation can finish.
            return "judge".equals(game.phase) ? game.shownAt + 420 : 0;
        }

        @Override protected Object key() {
            // The key joins every value the paint reads, so a change in phase, round, reveals,
            // pick, judge, submissions or away status yields a different string.
            StringBuilder sb = new StringBuilder(game.phase)
                .append('|').append(game.round).append('|').append(game.prompt).append('|')
                .append(game.shown).append('|').append(game.pick).append('|')
                .append(game.judge).append('|');
            for (Party.PPlayer p : game.list()) {
                // Only the first six characters of each id are used, so every id must be at least
                // six characters long or append throws.
                sb.append(p.id, 0, 6)
                  .append(game.subs.containsKey(p.id) ? 'p' : '-')
                  .append(game.isAway(p) ? 'a' : '-');
            }
            return sb.toString();
        }

        @Override protected void paint(Canvas canvas) {
            Palette p = screen.pal();
            promptCard(canvas, p);
            // While answers are being picked, only the prompt and each player's status are shown.
            if ("pick".equals(game.phase)) {
                Text.chips(canvas, chip, game.list(), new Text.Chip() {
                    @Override public String status(Party.PPlayer pl) {
                        if (pl.id.equals(game.judge)) return "JUDGE";
                        if (game.subs.containsKey(pl.id)) return "PLAYED";
                        return "THINKING...";
                    }
                    @Override public int tone(Party.PPlayer pl) {
                        if (pl.id.equals(game.judge)) return 1;
                        if (game.subs.containsKey(pl.id)) return 3;
                        return 0;
                    }
                    @Override public boolean dim(Party.PPlayer pl) { return game.isAway(pl); }
                }, screen.W / 2f, pickClock.frame.bottom + unit * 4f,
                   Math.min(screen.W - unit * 12f, unit * 150f),
                   unit * 30f, unit * 5f, unit * 1.4f, unit);
                return;
            }
            if ("judge".equals(game.phase) || "result".equals(game.phase) || "over".equals(game.phase)) {
                answers(canvas, p);
                if ("judge".equals(game.phase)) {
                    // The line names the judge once every answer has been revealed, falling back
                    // to a generic label when the judge's name is empty.
                    String line = Palette.ui(game.shown >= game.reading.size()
                            ? (game.nameOf(game.judge).isEmpty() ? "THE JUDGE" : game.nameOf(game.judge))
                                + " IS PICKING A WINNER..." : "READING THE ANSWERS...");
                    float jy = judgeClock.frame.centerY();
                    if (game.judgeClock()) {
                        // the clock is showing: the line ends just left of it
                        subP.setTextAlign(Paint.Align.RIGHT);
                        // Right-aligned so the text ends 1.6 units left of the clock, trimmed to
                        // 60% of the screen width.
                        canvas.drawText(Art.fit(subP, line, screen.W * 0.6f),
                                judgeClock.frame.left - unit * 1.6f, Art.mid(subP, jy), subP);
                    } else {
                        // no clock: the line centres on the screen
                        subP.setTextAlign(Paint.Align.CENTER);
                        canvas.drawText(line, screen.W / 2f, Art.mid(subP, jy), subP);
                    }
                }
            }
        }

        private void promptCard(Canvas canvas, Palette pal) {
            float r = unit * 2f;
            // The flat palette gets a solid pink card with no shadow; otherwise a translucent
            // black shadow is drawn first, offset slightly downward.
            if (pal.flat) {
                fill.setShader(null);
                fill.setColor(0xFFD81B78);
            } else {
                fill.setShader(null);
                fill.setColor(0x80000000);
                canvas.drawRoundRect(card.left, card.top + unit * 0.9f,
                        card.right, card.bottom + unit * 1.2f, r, r, fill);
                // The gradient depends on card geometry, so it is rebuilt only when the card has
                // moved (keyed on its top).
                if (pinkFor != card.top) {
                    pink = new LinearGradient(card.left, card.top,
                            card.right * 0.6f, card.bottom, 0xFFFF3AA0, 0xFFC4106C, Shader.TileMode.CLAMP);
                    pinkFor = card.top;
                }
                // With a shader set, the paint colour supplies only alpha; opaque black lets the
                // gradient draw at full strength.
                fill.setColor(0xFF000000);
                fill.setShader(pink);
            }
            canvas.drawRoundRect(card, r, r, fill);
            // Clearing the shader here leaves fill plain for answers(), whose closed-slot branch
            // only sets a colour.
            fill.setShader(null);
            edge.setStrokeWidth(unit * 0.35f);
            edge.setColor(0x4DFFFFFF);
            // A faint white outline is drawn half a unit inside the card edge.
            canvas.drawRoundRect(card.left + unit * 0.5f, card.top + unit * 0.5f,
                    card.right - unit * 0.5f, card.bottom - unit * 0.5f, r, r, edge);

            // Each three-underscore blank is widened to six so it reads as a gap.
            String shown = game.prompt.replace("___", "______");
            promptP.setTextSize(unit * 4.6f);
            List<String> lines = Text.fit(promptP, shown, card.width() - unit * 10f, 3, unit * 2.8f);
            float step = promptP.getTextSize() * 1.25f;
            // Centres the block vertically, e.g. three lines of step s start one step above the
            // card's centre.
            float top = card.centerY() - (lines.size() - 1) * step / 2f;
            Text.lines(canvas, lines, card.centerX(), Art.mid(promptP, top), step, promptP);
            if (game.need > 1) {
                canvas.drawText(Palette.ui("PICK " + game.need),
                        card.right - unit * 2f, card.bottom - unit * 1.3f, pickN);
            }
        }

        private void answers(Canvas canvas, Palette pal) {
            int n = game.reading.size();
            if (n == 0) return;
            // Up to three answers stack in one column; more use two, e.g. five answers give 2
            // columns and 3 rows.
            int cols = n <= 3 ? 1 : 2;
            int rows = (n + cols - 1) / cols;
            float cellW = Math.min(screen.W - unit * 12f, unit * (cols == 1 ? 110f : 156f));
            float gap = unit * 1.6f;
            float top = card.bottom + unit * 3.4f;
            float bottom = screen.main.bottom - unit * 9.5f;
            // Rows share the space between the card and the bottom margin, but are never taller
            // than 12.5 units.
            float cellH = Math.min(unit * 12.5f, (bottom - top - (rows - 1) * gap) / rows);
            float slotW = (cellW - (cols - 1) * gap) / cols;
            float left0 = screen.W / 2f - cellW / 2f;
            long now = SystemClock.uptimeMillis();
            boolean judging = "judge".equals(game.phase);

            for (int i = 0; i < n; i++) {
                int col = i % cols, row = i / cols;
                float sx = left0 + col * (slotW + gap);
                float sy = top + row * (cellH + gap);
                slot.set(sx, sy, sx + slotW, sy + cellH);
                // Answers with an index below game.shown have been revealed; the rest show a
                // question mark.
                boolean open = i < game.shown;
                float scale = 1f;
                // Only the most recent reveal during judging pops, scaling from 0.8 to 1 with
                // overshoot over 400 ms.
                if (open && i == game.shown - 1 && "judge".equals(game.phase)) {
                    float t = Math.min(1f, (now - game.shownAt) / 400f);
                    scale = 0.8f + 0.2f * pop.getInterpolation(t);
                }
                canvas.save();
                // The scale is saved and restored per slot so it applies to that slot's badge,
                // text and pill alone.
                canvas.scale(scale, scale, slot.centerX(), slot.centerY());

                float radius = unit * 1.4f;
                if (open) {
                    fill.setShader(null);
                    fill.setColor(0xFFF8EFDC);
                } else {
                    fill.setColor(0xFF3A1A2C);
                }
                canvas.drawRoundRect(slot, radius, radius, fill);

                // The winning slot's outline appears only after judging; pick is unboxed here, and
                // the null check above guards it.
                if (!judging && game.pick != null && game.pick == i) {
                    edge.setStrokeWidth(unit * 0.5f);
                    edge.setColor(pal.accent);
                    canvas.drawRoundRect(slot, radius, radius, edge);
                }

                // the answer's letter badge, on the left
                float lw = unit * 4.4f;
                float lx = slot.left + unit * 1.4f;
                badge.setColor(0xFFFF2D95);
                canvas.drawCircle(lx + lw / 2, slot.centerY(), lw / 2, badge);
                // Letters follow reading order: A for the first answer, B for the second, and so
                // on.
                canvas.drawText(String.valueOf((char)('A' + i)), lx + lw / 2,
                        Art.mid(letterP, slot.centerY()), letterP);

                float tx = lx + lw + unit * 1.4f;
                float tw = slot.right - unit * 1.6f - tx;
                if (open) {
                    List<String> subs = game.subs.get(game.reading.get(i));
                    String text = subs == null ? "" : TextUtils.join("  /  ", subs);
                    ansP.setTextSize(unit * 3.2f);
                    // Taller cells allow a third line of answer text.
                    int maxLines = cellH > unit * 10f ? 3 : 2;
                    List<String> lines = Text.fit(ansP, text, tw,
                            maxLines, unit * 2.1f);
                    float step = ansP.getTextSize() * 1.2f;
                    float bTop = slot.centerY() - (lines.size() - 1) * step / 2f;
                    // Draws every fitted line, up to one more than maxLines.
                    for (int l = 0; l < lines.size() && l < maxLines + 1; l++) {
                        canvas.drawText(lines.get(l), tx, Art.mid(ansP, bTop + l * step), ansP);
                    }
                } else {
                    canvas.drawText("?", tx, Art.mid(hidden, slot.centerY()), hidden);
                }

                if (!judging && open) {
                    String who = game.nameOf(game.reading.get(i));
                    if (!who.isEmpty()) {
                        float pw = authorP.measureText(who) + unit * 2f;
                        // The author pill sits at the slot's top-right corner, straddling its top
                        // edge, and is shown only after judging and only for a non-empty name.
                        RectF pill = new RectF(slot.right - unit * 1.2f - pw, slot.top - unit * 1.3f,
                                slot.right - unit * 1.2f, slot.top + unit * 1.5f);
                        badge.setColor(0xFF1A1015);
                        canvas.drawRoundRect(pill, unit * 0.8f, unit * 0.8f, badge);
                        canvas.drawText(who, pill.centerX(), Art.mid(authorP, pill.centerY()), authorP);
                    }
                }
                canvas.restore();
            }
        }

    }

    /**
     * Used only for the winning sentence's background box in paintStage.
     */
    private final Paint cream = new Paint(Paint.ANTI_ALIAS_FLAG);

}
