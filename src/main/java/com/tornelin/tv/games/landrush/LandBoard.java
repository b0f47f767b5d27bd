/*
 * Lays out and paints a square board of 32 spaces around a drawn map, and owns the layers added on
 * top of it for pieces, owner chips, the note pad, timer, player cards, dice, deed, card, auction
 * and final ranking. The constructor adds every layer to the screen once. layout() then derives
 * all geometry from the screen's unit and size, and it must run before anything is painted or
 * placed, because cells, anchors and piece size come from it. layout() also clears the bitmap
 * caches so they rebuild at the new size. Pieces either glide along a path through hop or jump, or
 * sit where syncTokens puts them, which the end of each glide calls again. Each other layer builds
 * a key string from game state and paints from the shared geometry and the game's fields.
 */
package com.tornelin.tv.games.landrush;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import com.tornelin.tv.TvLook;
import com.tornelin.tv.games.Kit;
import com.tornelin.tv.games.party.Layer;
import com.tornelin.tv.games.party.Party;
import com.tornelin.tv.games.party.PartyScreen;
import com.tornelin.tv.games.party.Text;

import java.util.List;

/**
 * Draws the Land Rush table: the board with the map in its middle, and the layers on top of it for
 * the pieces, owners, the note pad, the player cards, dice, deed, card, auction and final ranking.
 */
final class LandBoard {

  // Ink and paper colors used all over the board.
  static final int INK = 0xFF2A2218;
  static final int PAPER = 0xFFEFE6CF;
  /**
   * Italic serif face used for the flavor line on the deed.
   */
  static final Typeface SERIF_ITALIC = Typeface.create(Typeface.SERIF, Typeface.ITALIC);

  private final PartyScreen screen;
  private final LandRush game;
  /**
   * Base length copied from the screen in layout; every size, offset and stroke below is a
   * multiple of it or of cellSize.
   */
  float unit;
  /** The playing field: the square of cells. */
  final RectF board = new RectF();
  /** Inside the cells: the map. */
  final RectF inner = new RectF();
  /**
   * Note pad area, set in layout to the right of the board and above the player cards.
   */
  final RectF noteR = new RectF();
  /**
   * Player card area, filling the space under the note pad down to the bottom of the table.
   */
  final RectF cardsR = new RectF();
  /**
   * One rect per space, indexed by space number: 0 is the bottom right corner, and numbers run
   * clockwise along the bottom, up the left, across the top and down the right.
   */
  final RectF[] cell = new RectF[32];

  /**
   * One layer per token index 0..5, created whether or not a seat uses that token; wanted()
   * decides which ones take part.
   */
  final TokenLayer[] tokens = new TokenLayer[6];
  final OwnerLayer owners;
  final NoteLayer note;
  /** Cell size along the edge, band depth and corner size. */
  float cellSize, band, cellWidth;
  /** Color band of each space, and the side of the board it is on (-1 for corners). */
  final RectF[] bandR = new RectF[32];
  /**
   * 0 for the bottom row (spaces 1..7), 1 for the left column (9..15), 2 for the top row (17..23),
   * 3 for the right column (25..31).
   */
  final int[] side = new int[32];
  /** Anchor point the pieces on a space stand around. */
  final float[] anchorX = new float[32], anchorY = new float[32];

  /**
   * Built lazily at sizes derived from pieceD or cellSize, and set back to null by layout so the
   * next use rebuilds them.
   */
  Bitmap barsBmp, cabinBmp, lodgeBmp;
  /** Size of a piece on the board. */
  float pieceD;
  /**
   * Board piece per token at pieceD, built by piece().
   */
  final Bitmap[] pieceBmp = new Bitmap[6];
  /**
   * Caches for pieces drawn at other sizes; each holds one size per token, and a request at a
   * different rounded width replaces it.
   */
  final Bitmap[] rowPiece = new Bitmap[6], bigPiece = new Bitmap[6];

  /**
   * Allocates the cell and band rects once so layout can refill them with set() on every size
   * change, then adds each layer to the screen and keeps the returned reference for later layout
   * and animation calls.
   */
  LandBoard(LandRush game, PartyScreen screen) {
    this.game = game;
    this.screen = screen;
    for (int i = 0; i < 32; i++) {
      cell[i] = new RectF();
      bandR[i] = new RectF();
    }
    owners = screen.addLayer(new OwnerLayer(screen));
    note = screen.addLayer(new NoteLayer(screen));
    // The final fields declared after the constructor are still assigned here, which Java allows
    // because the constructor body runs after all field initializers.
    timer = screen.addLayer(new TimerLayer(screen));
    panel = screen.addLayer(new PanelLayer(screen));
    dice = screen.addLayer(new DiceLayer(screen));
    for (int t = 0; t < 6; t++) tokens[t] = screen.addLayer(new TokenLayer(screen, t));
    deedL = screen.addLayer(new DeedLayer(screen));
    cardL = screen.addLayer(new CardLayer(screen));
    aucL = screen.addLayer(new AuctionLayer(screen));
    finalL = screen.addLayer(new FinalLayer(screen));
  }

  final TimerLayer timer;
  final PanelLayer panel;
  final DiceLayer dice;
  final DeedLayer deedL;
  final CardLayer cardL;
  final AuctionLayer aucL;
  final FinalLayer finalL;

  /**
   * Every rect is rebuilt from scratch, so calling this again after a size change leaves no stale
   * geometry, apart from the piece positions that syncTokens must set afterwards.
   */
  void layout() {
    unit = screen.u;
    int W = screen.W;
    RectF main = screen.main;
    screen.tableR.set(main);
    // The board is square: as tall as the table allows, at most 56% of the width.
    float boardSize = Math.min(main.height() - unit * 5f, W * 0.56f);
    // Ten cell widths fill the side: two corners of 1.5 each plus seven edge cells, for example
    // boardSize 560 gives cellSize 56 and corners of 84, and 84 * 2 + 7 * 56 = 560.
    cellSize = boardSize / 10f;
    cellWidth = 1.5f * cellSize;
    // The color band takes 27% of a cell's depth, on the side facing the map.
    band = cellSize * 0.27f;
    // The board has a fixed left margin of 3.2 units and is centered vertically in the main area.
    float bl = unit * 3.2f, bt = main.top + (main.height() - boardSize) / 2f;
    board.set(bl, bt, bl + boardSize, bt + boardSize);

    // Payday corner
    cell[0].set(board.right - cellWidth, board.bottom - cellWidth, board.right, board.bottom);
    // Bottom row: 1..7 right to left.
    for (int c = 1; c <= 7; c++)
      cell[c].set(
          board.right - cellWidth - c * cellSize,
          board.bottom - cellWidth,
          board.right - cellWidth - (c - 1) * cellSize,
          board.bottom);
    // Weigh-in corner
    cell[8].set(board.left, board.bottom - cellWidth, board.left + cellWidth, board.bottom);
    // Left column: 9..15 going up.
    for (int c = 9; c <= 15; c++)
      cell[c].set(
          board.left,
          board.bottom - cellWidth - (c - 8) * cellSize,
          board.left + cellWidth,
          board.bottom - cellWidth - (c - 9) * cellSize);
    // Campout corner
    cell[16].set(board.left, board.top, board.left + cellWidth, board.top + cellWidth);
    // Top row: 17..23 left to right.
    for (int c = 17; c <= 23; c++)
      cell[c].set(
          board.left + cellWidth + (c - 17) * cellSize,
          board.top,
          board.left + cellWidth + (c - 16) * cellSize,
          board.top + cellWidth);
    // Lockup corner
    cell[24].set(board.right - cellWidth, board.top, board.right, board.top + cellWidth);
    // Right column 25..31 going down.
    for (int c = 25; c <= 31; c++)
      cell[c].set(
          board.right - cellWidth,
          board.top + cellWidth + (c - 25) * cellSize,
          board.right,
          board.top + cellWidth + (c - 24) * cellSize);

    // The color band sits on each cell's edge facing the middle of the board.
    for (int c = 0; c < 32; c++) {
      // Integer division picks the side: 1..7 give 0, 9..15 give 1, 17..23 give 2, 25..31 give 3.
      // Every multiple of 8 is a corner and gets -1, which leaves its band empty.
      side[c] = c == 0 || c % 8 == 0 ? -1 : c / 8;
      RectF r = cell[c];
      RectF b = bandR[c];
      switch (side[c]) {
        case 0:
          b.set(r.left, r.top, r.right, r.top + band);
          break;
        case 1:
          b.set(r.right - band, r.top, r.right, r.bottom);
          break;
        case 2:
          b.set(r.left, r.bottom - band, r.right, r.bottom);
          break;
        case 3:
          b.set(r.left, r.top, r.left + band, r.bottom);
          break;
        default:
          b.setEmpty();
          break;
      }
      // The anchor: the middle of the cell's field beside the band.
      float cx = r.centerX(), cy = r.centerY();
      // Bands on the right of the left column and the left of the right column shift the anchor
      // sideways, and bands on the top or bottom rows shift it vertically. Corners have no band,
      // so their anchor sits two thirds of the way down.
      switch (side[c]) {
        case 3:
          cx = r.left + band + (r.width() - band) * 0.5f;
          break;
        case 1:
          cx = r.left + (r.width() - band) * 0.5f;
          break;
        case 0:
          cy = r.top + band + (r.height() - band) * 0.52f;
          break;
        case 2:
          cy = r.top + (r.height() - band) * 0.55f;
          break;
        default:
          cy = r.top + r.height() * 0.66f;
          break;
      }
      anchorX[c] = cx;
      // Pieces are drawn with their foot 0.86 of their size below the top, so the extra 0.22 cell
      // lowers the point they stand on, below the field's middle.
      anchorY[c] = cy + cellSize * 0.22f;
    }

    // The map square spans 10 - 2 * 1.5 = 7 cell sizes, which is exactly the length of the seven
    // edge cells.
    inner.set(bl + cellWidth, bt + cellWidth, bl + boardSize - cellWidth, bt + boardSize - cellWidth);

    // Right of the board: the note pad on top, the player cards below.
    float pad0 = board.right + unit * 3.6f, pad1 = W - unit * 2.4f;
    // The note pad is 17 units tall, starting 1.4 units below the top of the main area.
    noteR.set(pad0, main.top + unit * 1.4f, pad1,
        main.top + unit * 1.4f + unit * 17f);
    cardsR.set(pad0, noteR.bottom + unit * 1.8f, pad1, main.bottom - unit * 1.2f);

    // Layer frames.
    owners.frame.set(board.left - unit * 3f, board.top - unit * 3f, board.right + unit * 3f,
        board.bottom + unit * 3f);
    note.frame.set(noteR.left - unit * 0.6f, noteR.top - unit * 1.4f, noteR.right + unit * 1.2f,
        noteR.bottom + unit * 1.6f);
    // The timer is a 10 unit square at the right end of the note pad, vertically centered on it.
    timer.frame.set(noteR.right - unit * 1.6f - unit * 10f, noteR.centerY() - unit * 5f,
        noteR.right - unit * 1.6f, noteR.centerY() + unit * 5f);
    panel.frame.set(cardsR.left - unit * 0.6f, cardsR.top - unit * 1.4f, cardsR.right + unit * 1.2f,
        cardsR.bottom + unit * 1.2f);
    // The dice land right of and below the map's center, in a frame 34 units wide and 18 tall.
    float dcx = inner.left + inner.width() * 0.6f, dcy = inner.top + inner.height() * 0.56f;
    dice.frame.set(dcx - unit * 17f, dcy - unit * 9f, dcx + unit * 17f, dcy + unit * 9f);

    // Each pop-up is capped by the map size minus a margin, so on a small board it shrinks instead
    // of spilling over the cells.
    center(cardL, Math.min(unit * 46f, inner.width() - unit * 4f),
        Math.min(unit * 30f, inner.height() - unit * 4f));
    center(deedL, Math.min(unit * 36f, inner.width() - unit * 4f),
        Math.min(unit * 52f, inner.height() - unit * 2f));
    center(aucL, Math.min(unit * 48f, inner.width() - unit * 4f),
        Math.min(unit * 34f, inner.height() - unit * 4f));
    // The ranking is centered on the whole board, not the map, and may cover the ring of spaces.
    float fw = Math.min(unit * 70f, board.width() - unit * 6f);
    float fh = Math.min(unit * 62f, board.height() - unit * 6f);
    finalL.frame.set(
        board.centerX() - fw / 2f, board.centerY() - fh / 2f,
        board.centerX() + fw / 2f, board.centerY() + fh / 2f);
    // Pivot at the frame's middle, so the scale-in in finalShown grows from the center.
    finalL.setPivotX(fw / 2f);
    finalL.setPivotY(fh / 2f);

    // A piece is 74% of a cell, which lets two or three stand side by side on one space.
    pieceD = cellSize * 0.74f;
    // Piece bitmaps are rebuilt at the new size on demand.
    for (TokenLayer tk : tokens) {
      tk.frame.set(0, 0, pieceD, pieceD);
      // Forgetting the placed space makes the next syncTokens move every still piece to its new
      // anchor even if its translation happens to match.
      tk.placedSpace = -1;
    }
    for (int t = 0; t < 6; t++) pieceBmp[t] = rowPiece[t] = bigPiece[t] = null;
    cabinBmp = lodgeBmp = barsBmp = null;
  }

  /**
   * Centers a layer on the map and sets its pivot to the middle. The camera distance scales with
   * width, twelve times it, so the rotationY flip in flipIn keeps the same perspective at every
   * size.
   */
  private void center(Layer l, float w, float h) {
    l.frame.set(inner.centerX() - w / 2f, inner.centerY() - h / 2f,
        inner.centerX() + w / 2f, inner.centerY() + h / 2f);
    l.setPivotX(w / 2f);
    l.setPivotY(h / 2f);
    l.setCameraDistance(w * 12f);
  }

  /** The board piece bitmap, built on first use. */
  Bitmap piece(int tk) {
    // The size is rounded to whole pixels; after layout clears the array, the next call builds it
    // at the new pieceD.
    if (pieceBmp[tk] == null) pieceBmp[tk] = LandPaper.piece(tk, Math.round(pieceD));
    return pieceBmp[tk];
  }

  /** A piece bitmap at the given size, cached per token. */
  Bitmap rowPieceOf(int tk, float sz) {
    // The cache is checked against the rounded width, so repeated calls at the same size reuse one
    // bitmap.
    if (rowPiece[tk] == null || rowPiece[tk].getWidth() != Math.round(sz))
      rowPiece[tk] = LandPaper.piece(tk, Math.round(sz));
    return rowPiece[tk];
  }

  /**
   * Same cache rule as rowPieceOf, kept apart so the note pad's large piece and the smaller row
   * pieces do not replace each other.
   */
  Bitmap bigPieceOf(int tk, float sz) {
    if (bigPiece[tk] == null || bigPiece[tk].getWidth() != Math.round(sz))
      bigPiece[tk] = LandPaper.piece(tk, Math.round(sz));
    return bigPiece[tk];
  }

  // MOTION

  void newGame() {
    // Stopping first clears every moving flag, so syncTokens can place all the pieces at their
    // seats straight away.
    for (TokenLayer tk : tokens) tk.stop();
    syncTokens();
  }

  /**
   * Asks the dice layer to animate for 810 ms, a little longer than the 750 ms tumble that
   * DiceLayer paints and reports in movingUntil.
   */
  void rolled() { dice.animateFor(810); }

  /**
   * Cancelling the running animation before setting the start values keeps an unfinished flip from
   * fighting this one. The layer then swings from -80 degrees around its vertical axis, at 85%
   * scale and 40% alpha, to rest in 380 ms, overshooting slightly. withLayer renders through a
   * hardware layer while it runs.
   */
  private static void flipIn(Layer l) {
    l.reset();
    l.animate().cancel();
    l.setRotationY(-80f);
    l.setScaleX(0.85f);
    l.setScaleY(0.85f);
    l.setAlpha(0.4f);
    l
        .animate()
        .rotationY(0f)
        .scaleX(1f)
        .scaleY(1f)
        .alpha(1f)
        .setDuration(380)
        .setInterpolator(new OvershootInterpolator(1.3f))
        .withLayer()
        .start();
  }

  void cardShown() {
    // The flip runs only while a card is actually held, matching CardLayer.wanted.
    if (game.card != null) flipIn(cardL);
  }

  void deedShown() { flipIn(deedL); }

  /** Game number and lot of the auction last flipped in, so each lot flips in once. */
  private int aucPopped = -1;

  void auctionShown() {
    int sig = game.gameNo * 64 + game.aucLot;
    // Flips in only while bidding is on and the pair differs from the last one, so repeated calls
    // during one auction do not restart the animation.
    if (game.aucLot >= 0 && "auction".equals(game.step) && sig != aucPopped) {
      aucPopped = sig;
      flipIn(aucL);
    }
    // Clearing the mark once no lot is open lets a later auction of the same lot in the same game
    // flip in again.
    if (game.aucLot < 0) aucPopped = -1;
  }

  /**
   * Like flipIn but without rotation: the ranking fades in from 60% scale over 450 ms with a
   * stronger overshoot.
   */
  void finalShown() {
    finalL.reset();
    finalL.animate().cancel();
    finalL.setScaleX(0.6f);
    finalL.setScaleY(0.6f);
    finalL.setAlpha(0f);
    finalL.animate()
        .scaleX(1f)
        .scaleY(1f)
        .alpha(1f)
        .setDuration(450)
        .setInterpolator(new OvershootInterpolator(1.5f))
        .withLayer()
        .start();
  }

  // TOKENS

  /** One player's piece; glides along its path while moving, else sits where syncTokens puts it. */
  final class TokenLayer extends Layer {
    /**
     * Index into tokens and into the piece bitmaps.
     */
    final int idx;
    /**
     * Spaces visited while moving; 34 entries hold a walk of up to 33 steps.
     */
    final int[] path = new int[34];
    /**
     * Number of filled entries in path.
     */
    int count;
    /**
     * Peak height of the hop between two spaces.
     */
    float arc;
    boolean clicks;
    boolean moving;
    boolean jailed;
    /**
     * Space the piece was last put on by syncTokens, -1 when unknown.
     */
    int placedSpace = -1;
    ValueAnimator anim;
    /**
     * Segment seen by the last step() call, used to click once per new segment.
     */
    int lastSeg;

    TokenLayer(PartyScreen s, int i) {
      super(s);
      idx = i;
    }

    /**
     * The drawing changes only when the bars appear or vanish, so the key carries just that flag.
     */
    @Override protected Object key() { return jailed ? "j" : "t"; }

    @Override protected void paint(Canvas c) {
      // The frame is fixed at the origin by layout; the piece's place on the board comes entirely
      // from its translation.
      c.drawBitmap(piece(idx), frame.left, frame.top, null);
      if (jailed) {
        // Bars are 86% of the piece, built once per layout and shared by all pieces.
        if (barsBmp == null) barsBmp = LandArt.bars(Math.round(pieceD * 0.86f));
        c.drawBitmap(barsBmp, frame.left + pieceD * 0.07f, frame.top + pieceD * 0.04f, null);
      }
    }

    /**
     * True only outside the lobby when a seat in turn order uses this token, is playing, is not
     * busted and has a player behind it.
     */
    @Override public boolean wanted() {
      if ("lobby".equals(game.phase)) return false;
      for (String t : game.turnOrder) {
        LandRush.Seat s = game.seats.get(t);
        if (s != null && s.token == idx && s.playing && !s.busted && game.player(t) != null)
          return true;
      }
      return false;
    }

    /**
     * Cancelling makes Android call the listener's onAnimationCancel before onAnimationEnd, so the
     * cancelled flag there keeps a stopped glide from resyncing.
     */
    void stop() {
      if (anim != null) anim.cancel();
      anim = null;
      moving = false;
    }

    /** Moves along {@link #path} over {@code segs} segments; clicks at each new segment when walking. */
    void run(long dur, int segs, boolean walk) {
      // Stopping first keeps an older glide from finishing later and snapping this piece back.
      stop();
      moving = true;
      clicks = walk;
      lastSeg = -1;
      // The animated value runs from 0 to segs: its whole part is the current segment and its
      // fraction the progress along it.
      anim = ValueAnimator.ofFloat(0f, segs);
      // A zero duration is raised to 1 ms so the animator still runs and its end still fires.
      anim.setDuration(Math.max(1, dur));
      anim.setInterpolator(new LinearInterpolator());
      anim.addUpdateListener(a -> step((Float) a.getAnimatedValue()));
      anim.addListener(
          new AnimatorListenerAdapter() {
            // One flag per run, since each run attaches a new listener.
            boolean cancelled;

            @Override public void onAnimationCancel(Animator a) { cancelled = true; }

            // A glide that finishes normally hands the piece back to syncTokens, which may spread
            // it out among others on the same space.
            @Override public void onAnimationEnd(Animator a) {
              if (cancelled) return;
              moving = false;
              // Forgetting the placed space forces syncTokens to set the translation even if it
              // equals the end of the glide.
              placedSpace = -1;
              syncTokens();
            }
          });
      anim.start();
    }

    /**
     * Worked example: a 3 step hop has count 4 and p runs to 3; at p = 3 the segment is clamped to
     * 2 and u to 1, so the piece ends exactly on path[3].
     */
    private void step(float p) {
      int seg = (int) p;
      if (seg > count - 2) seg = count - 2;
      float u = p - seg;
      if (u > 1) u = 1;
      int a = path[seg], b = path[seg + 1];
      float x = anchorX[a] + (anchorX[b] - anchorX[a]) * u;
      // The sine is 0 at both ends of a segment and peaks in its middle, so the piece lifts by arc
      // between spaces and lands on each anchor.
      float y =
          anchorY[a] + (anchorY[b] - anchorY[a]) * u - arc * (float) Math.sin(u * Math.PI);
      // The same offsets as syncTokens, so the glide ends where the still piece is drawn.
      setTranslationX(x - pieceD / 2f);
      setTranslationY(y - pieceD * 0.86f);
      // The click sounds on entering each segment but the first; a walk of n steps clicks n - 1
      // times, because the end is clamped into the last segment.
      if (seg != lastSeg) {
        if (clicks && lastSeg >= 0) game.click();
        lastSeg = seg;
      }
    }
  }

  /** The piece of a player, or null without a seat or a valid token. */
  private TokenLayer tokenOf(String playerId) {
    // Tokens outside 0..5 give null just like a missing seat, so callers only need one check.
    LandRush.Seat s = playerId == null ? null : game.seats.get(playerId);
    return s != null && s.token >= 0 && s.token <= 5 ? tokens[s.token] : null;
  }

  /** Walk a player's piece {@code steps} spaces from {@code fromPos}. */
  void hop(String playerId, int fromPos, int steps, long durMs) {
    TokenLayer t = tokenOf(playerId);
    if (t == null) return;
    // Negative steps walk backwards along the board.
    int n = Math.abs(steps), dir = steps > 0 ? 1 : -1;
    t.count = n + 1;
    // The double modulo wraps both ways: from 30 with 4 steps the path is 30, 31, 0, 1, 2, and
    // from 1 with -3 steps it is 1, 0, 31, 30.
    for (int i = 0; i <= n; i++) t.path[i] = ((fromPos + dir * i) % 32 + 32) % 32;
    // A low hop of about half a cell per space.
    t.arc = cellSize * 0.55f;
    // The duration is per space, so longer walks take proportionally longer.
    t.run(n * durMs, n, true);
  }

  /**
   * Moves straight from one space to another as a single high arc of 2.2 cells, without clicks,
   * whatever lies between them.
   */
  void jump(String playerId, int fromPos, int toPos, long durMs) {
    TokenLayer t = tokenOf(playerId);
    if (t == null) return;
    t.count = 2;
    t.path[0] = fromPos;
    t.path[1] = toPos;
    t.arc = cellSize * 2.2f;
    t.run(durMs, 1, false);
  }

  /** Puts every piece that is not moving on its seat's space. */
  void syncTokens() {
    // With no width yet, layout has not filled the anchors, so there is nothing to place.
    if (screen.W == 0) return;
    // Count live pieces per space first.
    final int[] perSpace = new int[32], slotTmp = new int[32];
    List<String> order = game.turnOrder;
    boolean lobby = "lobby".equals(game.phase);
    for (int i = 0; i < order.size(); i++) {
      LandRush.Seat s = game.seats.get(order.get(i));
      // Same filter as the placing loop below, so counts and slots agree.
      if (s != null && s.playing && !s.busted && s.token >= 0 && s.token < 6)
        perSpace[s.pos]++;
    }
    for (int i = 0; i < order.size(); i++) {
      String id = order.get(i);
      LandRush.Seat s = game.seats.get(id);
      if (s == null) continue;
      if (s.token < 0 || s.token > 5 || !s.playing || s.busted || lobby) continue;
      TokenLayer t = tokens[s.token];
      int space = s.pos;
      // Reading and bumping the slot in one step gives the first piece slot 0, the second slot 1,
      // and so on.
      int here = perSpace[space], slot = slotTmp[space]++;
      // Bars only for a piece held in the lockup corner.
      t.jailed = "lockup".equals(s.lostWhy) && space == Land.LOCKUP
          && (s.jailed || s.lost > 0 || (id.equals(game.curId()) && "lost".equals(game.step)));
      // Several pieces on one space spread out side by side; from four on, in two rows.
      if (!t.moving) {
        float cx = anchorX[space], cy = anchorY[space];
        if (here > 1) {
          // Up to three pieces share one line; from four on, the pieces split into two lines of
          // (here + 1) / 2. col (slot / perRow) picks the line and row (slot % perRow) the place
          // in it. For here = 5: perRow 3, slots 0..2 on the first line, 3 and 4 on the second.
          int perRow = here <= 3 ? here : (here + 1) / 2, col = slot / perRow, row = slot % perRow;
          // The last line may be short; for five pieces the second line holds two.
          int inRow = Math.min(perRow, here - col * perRow);
          // In the left and right columns the band eats into the width; on the top and bottom rows
          // it eats into the height instead, so the full width is free.
          float free = side[space] == 1 || side[space] == 3 ? cell[space].width() - band : cell[space].width();
          // Spacing is at most half a cell; otherwise the free width minus 70% of a piece is
          // shared across the gaps, with at least one gap assumed to avoid dividing by zero.
          float step = Math.min(cellSize * 0.5f, (free - pieceD * 0.7f) / Math.max(1, perRow - 1));
          // Offsets are centered on the anchor: three pieces sit at -1, 0 and +1 step, two at -0.5
          // and +0.5.
          cx += ((row - (inRow - 1) / 2f) * step);
          // Two lines stand 0.34 cell apart, centered on the anchor: the first 0.17 cell above,
          // the second 0.17 cell below.
          if (here > 3) cy += (col - 0.5f) * cellSize * 0.34f;
        }
        float tx = cx - pieceD / 2f, ty = cy - pieceD * 0.86f; // foot at the anchor
        // The translation is set only on a change, so calling this on every update leaves still
        // pieces untouched.
        if (t.placedSpace != space || t.getTranslationX() != tx || t.getTranslationY() != ty) {
          t.placedSpace = space;
          t.setTranslationX(tx);
          t.setTranslationY(ty);
        }
      }
    }
  }

  // BOARD PAINT

  void paintBoard(Canvas c) {
    // The wood and paper go down first, then the spaces, the grid and the rim on top of them, and
    // last the map, whose frame is stroked after it so the line covers the map's clipped edge.
    LandPaper.wood(c, screen.main, unit);
    LandPaper.paper(c, board, PAPER, unit * 0.5f, unit, 3, 2.4f);
    for (int i = 0; i < 32; i++) paintSpace(c, i);
    // the grid between the cells
    Paint g = LandArt.stroke(INK, unit * 0.14f);
    g.setStrokeCap(Paint.Cap.BUTT);
    for (RectF r : cell) c.drawRect(r, g);
    Paint rim = LandArt.stroke(INK, unit * 0.45f);
    rim.setStrokeJoin(Paint.Join.MITER);
    // The outer rim is inset by half its stroke so it lies fully inside the board.
    c.drawRect(board.left + unit * 0.25f, board.top + unit * 0.25f,
        board.right - unit * 0.25f, board.bottom - unit * 0.25f, rim);
    // inside the drawn map
    paintMap(c);
    c.drawRect(inner, LandArt.stroke(INK, unit * 0.32f));
  }

  /**
   * Corners are drawn by paintCorner. Lots get their color band, and txt shrinks to the field
   * beside it, so the names and prices below center in what is left.
   */
  private void paintSpace(Canvas c, int i) {
    RectF r = cell[i];
    int kind = Land.KIND[i];
    if (kind == Land.CORNER) {
      paintCorner(c, i, r);
      return;
    }
    final int side = this.side[i];
    // The text area: the cell without its color band.
    RectF txt = new RectF(r);
    if (kind == Land.LOT) {
      Paint band = LandArt.fill();
      band.setColor(Land.GROUP_COLOR[Land.GROUP[i]]);
      RectF b = bandR[i];
      c.drawRect(b, band);
      Paint bl = LandArt.stroke(INK, unit * 0.14f);
      // The ink line runs along the band's edge facing the text; side 3, the right column, falls
      // to the default branch.
      switch (side) {
        case 0:
          c.drawLine(b.left, b.bottom, b.right, b.bottom, bl);
          txt.top = b.bottom;
          break;
        case 1:
          c.drawLine(b.left, b.top, b.left, b.bottom, bl);
          txt.right = b.left;
          break;
        case 2:
          c.drawLine(b.left, b.top, b.right, b.top, bl);
          txt.bottom = b.top;
          break;
        default:
          c.drawLine(b.right, b.top, b.right, b.bottom, bl);
          txt.left = b.right;
          break;
      }
    }

    boolean horiz = side == 0 || side == 2; // bottom and top rows
    Paint nm = LandPaper.text(LandPaper.COND, INK, cellSize * 0.215f, true);
    Paint pr = LandPaper.text(LandPaper.COND, INK, cellSize * 0.200f, true);
    String nameTop = Land.SHORT[i][0], nameBot = Land.SHORT[i][1];
    // A second line is drawn only when the second short name is not empty.
    boolean two = !nameBot.isEmpty();
    // Every space but a property gets an icon.
    boolean icon = kind != Land.LOT;
    // In the side columns the icon sits beside the text, so the text keeps 62% of the width and
    // the icon the rest.
    float innerW = !horiz && icon ? txt.width() * 0.62f : txt.width();
    // Shrink the name until both lines fit.
    while ((nm.measureText(nameTop) > innerW - cellSize * 0.14f
        || nm.measureText(nameBot) > innerW - cellSize * 0.14f)
        && nm.getTextSize() > cellSize * 0.15f) nm.setTextSize(nm.getTextSize() * 0.96f);
    float lineH = nm.getTextSize() * 1.08f;
    // The warden space shows a fixed charge, the talk and court spaces show no price, and every
    // other space shows its list price.
    String price =
        kind == Land.WARDEN
            ? "PAY $100"
            : (kind == Land.TALK || kind == Land.COURT)
                ? null
                : "$" + Land.PRICE[i];
    if (horiz) {
      // Top and bottom rows: name, price and icon stacked.
      float topY = side == 0 ? txt.top + cellSize * 0.14f
          : txt.top + (price != null ? cellSize * 0.42f : cellSize * 0.12f);
      for (int l = 0; l < lineCount(two); l++) {
        String t = l == 0 ? nameTop : nameBot;
        c.drawText(t, txt.centerX(), topY - nm.ascent() + l * lineH, nm);
      }
      float py = topY + lineCount(two) * lineH;
      // On the bottom row the price sits near the outer edge, and on the top row it sits at the
      // cell's top above the name.
      if (price != null)
        c.drawText(price, txt.centerX(), (side == 0 ? txt.bottom - cellSize * 0.2f : txt.top + cellSize * 0.14f - pr.ascent()), pr);
      // The icon fills the gap between the name and the price or edge, and is skipped when that
      // gap is smaller than a fifth of a cell.
      if (icon) {
        float iTop = py + cellSize * 0.04f;
        float iBot = txt.bottom - (side == 0 ? (price != null ? cellSize * 0.42f : cellSize * 0.10f) : cellSize * 0.08f);
        float iSize = Math.min(iBot - iTop, txt.width() * 0.62f);
        if (iSize > cellSize * 0.2f) drawIcon(c, i, txt.centerX(), (iTop + iBot) / 2f, iSize);
        return;
      }
    } else {
      // Side columns: name and price centered in the text part, icon beside them.
      float lx = icon
          ? (side == 1 ? txt.left + innerW / 2f + cellSize * 0.06f : txt.right - innerW / 2f - cellSize * 0.06f)
          : txt.centerX();
      // The block's height covers the name lines plus the price line, so the whole block centers
      // vertically in the field.
      float blockH = lineCount(two) * lineH + (price != null ? pr.getTextSize() * 1.15f : 0);
      float firstY = txt.centerY() - blockH / 2f - nm.ascent();
      for (int l = 0; l < lineCount(two); l++)
        c.drawText(l == 0 ? nameTop : nameBot, lx, firstY + l * lineH, nm);
      // The price sits 1.2 price heights below the last name line's baseline.
      if (price != null) c.drawText(price, lx, firstY + (lineCount(two) - 1) * lineH + pr.getTextSize() * 1.2f, pr);
      if (icon) {
        // The icon gets the 38% of the width the text left free, kept from touching the edge and
        // from growing past two thirds of the height.
        float reserved = txt.width() - (innerW);
        float iCx = side == 1 ? txt.right - reserved / 2f - cellSize * 0.04f
            : txt.left + reserved / 2f + cellSize * 0.04f;
        float sizeVal = Math.min(reserved - cellSize * 0.06f, txt.height() * 0.66f);
        drawIcon(c, i, iCx, txt.centerY(), sizeVal);
      }
    }
  }

  private static int lineCount(boolean two) { return two ? 2 : 1; }

  /**
   * Lots fall through to the default and get no icon. The first utility listed in UTILS gets the
   * bolt and the other one the water tower.
   */
  private void drawIcon(Canvas c, int i, float cx, float cy, float s) {
    switch (Land.KIND[i]) {
      case Land.RAMP:
        LandPaper.inked(c, LandArt::ramp, cx, cy, s);
        break;
      case Land.UTIL:
        LandPaper.inked(c, i == Land.UTILS[0] ? LandArt::bolt : LandArt::waterTower, cx, cy, s);
        break;
      case Land.TALK:
        LandPaper.inked(c, (cc, x, y, ss) -> LandPaper.fish(cc, x, y, ss * 1.1f, 0xFF3A6E9A), cx, cy, s);
        break;
      case Land.COURT:
        LandPaper.inked(c, LandArt::courthouse, cx, cy, s);
        break;
      case Land.WARDEN:
        LandPaper.inked(c, LandArt::badge, cx, cy, s * 0.9f);
        break;
      default:
        break;
    }
  }

  /**
   * Space 0, the weigh-in and the campout are named; any other index, in practice the lockup at
   * 24, takes the default lines.
   */
  private void paintCorner(Canvas c, int i, RectF r) {
    String line1, line2;
    switch (i) {
      case 0: line1 = "AT THE DAM"; line2 = "PAYDAY"; break;
      case Land.WEIGH_IN: line1 = "BASS TOURNAMENT"; line2 = "WEIGH-IN"; break;
      case Land.CAMPOUT: line1 = "STATE PARK"; line2 = "CAMPOUT"; break;
      default: line1 = "THE COUNTY"; line2 = "LOCKUP"; break;
    }
    Paint head = LandPaper.text(LandPaper.COND, INK, cellSize * 0.17f, true);
    head.setLetterSpacing(0.06f);
    Paint name = LandPaper.text(LandPaper.SERIF, INK, cellSize * 0.30f, true);
    // The payday corner puts its big word first, then the small line, the icon and the bonus.
    if (i == 0) {
      // These loops have no lower limit, so the words always end up fitting the corner's width.
      while (name.measureText(line2) > r.width() - cellSize * 0.2f)
        name.setTextSize(name.getTextSize() * 0.96f);
      while (head.measureText(line1) > r.width() - cellSize * 0.16f)
        head.setTextSize(head.getTextSize() * 0.96f);
      float cx = r.centerX();
      c.drawText(line2, cx, r.top + cellSize * 0.10f - name.ascent(), name); // payday
      // The small line is placed just under the big word's baseline.
      float hy = r.top + cellSize * 0.10f - name.ascent() + cellSize * 0.04f;
      c.drawText(line1, cx, hy - head.ascent(), head); // at the dam
      // The icon fills what is left between the small line and a strip at the bottom kept for the
      // bonus text.
      float iconTop = hy + head.getTextSize() * 1.1f;
      float iconBot = r.bottom - cellSize * 0.32f;
      float s = Math.min(iconBot - iconTop, r.width() * 0.60f);
      LandPaper.inked(c, LandArt::dam, cx, (iconTop + iconBot) / 2f, s * 0.90f);
      Paint sub = LandPaper.text(LandPaper.COND, LandPaper.GREEN_INK, cellSize * 0.19f, true);
      c.drawText("COLLECT $200", cx, r.bottom - cellSize * 0.10f, sub);
      return;
    }
    while (name.measureText(line2) > r.width() - cellSize * 0.2f) name.setTextSize(name.getTextSize() * 0.96f);
    while (head.measureText(line1) > r.width() - cellSize * 0.16f) head.setTextSize(head.getTextSize() * 0.96f);
    float cx = r.centerX();
    // small line, title, icon
    c.drawText(line1, cx, r.top + cellSize * 0.10f - head.ascent(), head);
    c.drawText(line2, cx, r.top + cellSize * 0.10f + head.getTextSize() * 1.05f - name.ascent(), name);
    // The icon's top is the big word's top plus its size, so it starts right under the title.
    float iconTop = r.top + cellSize * 0.10f + head.getTextSize() * 1.05f + name.getTextSize() * 1.02f;
    float iconBot = r.bottom - cellSize * 0.10f;
    float s = Math.min(iconBot - iconTop, r.width() * 0.60f);
    float iconCy = (iconTop + iconBot) / 2f;
    switch (i) {
      case Land.WEIGH_IN: LandPaper.inked(c, LandArt::weighIn, cx, iconCy, s); break;
      case Land.CAMPOUT: LandPaper.inked(c, LandArt::campout, cx, iconCy, s * 0.9f); break;
      default: LandPaper.inked(c, LandArt::lockup, cx, iconCy, s * 0.95f); break;
    }
  }

  // THE MAP (all drawn relative to the inner square, so it holds at every size)

  /** Map coordinate (0..1) to a canvas point inside {@link #inner}. */
  private float mx(float u) { return inner.left + inner.width() * u; }

  /**
   * Same as mx for the vertical axis, measured from the top of the map.
   */
  private float my(float v) { return inner.top + inner.height() * v; }

  /**
   * Everything is clipped to the map square, so shapes that run past its edge are cut off there.
   * The save at the start pairs with the restore at the end, and the lake clip inside has its own
   * pair.
   */
  private void paintMap(Canvas c) {
    c.save();
    c.clipRect(inner);
    Paint p = LandArt.fill();
    // The ground: a diagonal wash over the whole map.
    p.setShader(
        new LinearGradient(inner.left, inner.top, inner.right, inner.bottom,
            new int[] {0xFFC7D39A, 0xFFB5C78A, 0xFFC9C48E}, new float[] {0f, 0.5f, 1f},
            Shader.TileMode.CLAMP));
    c.drawRect(inner, p);
    // Soft round tints on the ground.
    float[][] wash = {          // x, y, radius (share of inner width), tint
        {0.15f, 0.55f, 0.18f, 0}, {0.85f, 0.30f, 0.16f, 1}, {0.88f, 0.75f, 0.14f, 0},
        {0.30f, 0.12f, 0.12f, 1}, {0.55f, 0.92f, 0.14f, 1}, {0.20f, 0.85f, 0.16f, 0},
    };
    for (float[] w : wash) {
      // Masking out the alpha gives the same tint fully transparent, so each wash fades to nothing
      // at its radius.
      int col = w[3] == 0 ? 0x5A93B266 : 0x50DCCB96;
      p.setShader(new RadialGradient(mx(w[0]), my(w[1]), inner.width() * w[2], col,
          col & 0x00FFFFFF, Shader.TileMode.CLAMP));
      c.drawCircle(mx(w[0]), my(w[1]), inner.width() * w[2], p);
    }
    p.setShader(null);

    // US 190: a dark stroke with a light center line.
    Path road = new Path();
    // The road enters at the left edge halfway down, runs a straight stretch across the lake, and
    // leaves the right edge a little higher, at 39% down.
    road.moveTo(inner.left, my(0.50f));
    road.cubicTo(mx(0.20f), my(0.49f), mx(0.30f), my(0.47f), mx(0.36f), my(0.465f));
    road.lineTo(mx(0.66f), my(0.430f));
    road.cubicTo(mx(0.76f), my(0.420f), mx(0.88f), my(0.400f), inner.right, my(0.39f));
    Paint rd = LandArt.stroke(0xFF7A6A52, unit * 0.75f);
    c.drawPath(road, rd);
    // A wide dark stroke with a narrower light one on top leaves a dark edge on each side of a
    // pale center line.
    c.drawPath(road, LandArt.stroke(0xFFE8DCC0, unit * 0.4f));
    // The river running into the lake at the top left and out of it at the bottom right.
    Paint shore = LandArt.stroke(0xFF5B95CF, unit * 0.9f);
    Path northShore = new Path();
    // Both shore lines start or end one unit outside the map, so the clip cuts them at the edge
    // instead of showing a stroke end.
    northShore.moveTo(inner.left - unit, inner.top - unit);
    northShore.quadTo(mx(0.04f), my(0.02f), mx(0.075f), my(0.055f));
    c.drawPath(northShore, shore);
    Path southShore = new Path();
    southShore.moveTo(mx(0.80f), my(0.775f));
    southShore.cubicTo(mx(0.86f), my(0.84f), mx(0.84f), my(0.92f), mx(0.92f), my(0.97f));
    southShore.lineTo(inner.right + unit, inner.bottom + unit);
    c.drawPath(southShore, shore);

    // THE LAKE: a light rim, then the water.
    Path lake = smooth(LAKE);
    Paint lp = LandArt.stroke(0xFFD9CB98, unit * 1.3f);
    // The rim stroke is centered on the outline and the fill then covers its inner half, so only a
    // band outside the water shows.
    c.drawPath(lake, lp);
    p.setColor(0xFF7DB4E2);
    c.drawPath(lake, p);
    // The channel: blurred dark runs down the middle of the lake.
    c.save();
    // Clipping to the lake keeps the blurred channel and the wave marks inside the water.
    c.clipPath(lake);
    Paint ch = LandArt.stroke(0xFF1F5FA8, 1f);
    ch.setMaskFilter(new BlurMaskFilter(unit * 2.2f, BlurMaskFilter.Blur.NORMAL));
    // The channel is stored as points of three values; i + 5 stays in range only while a next
    // point exists, so seven points give six runs. Each run is as wide as the two half widths
    // added, for example 0.010 + 0.030 = 4% of the map width for the first.
    for (int i = 0; i + 5 < CHANNEL.length; i += 3) {
      ch.setStrokeWidth(inner.width() * (CHANNEL[i + 2] + CHANNEL[i + 5]));
      c.drawLine(mx(CHANNEL[i]), my(CHANNEL[i + 1]), mx(CHANNEL[i + 3]), my(CHANNEL[i + 4]), ch);
    }
    ch.setMaskFilter(null);
    // Small wave marks on the open water.
    Paint wave = LandArt.stroke(0x55FFFFFF, unit * 0.2f);
    float[][] waves = {{0.2f, 0.17f}, {0.32f, 0.3f}, {0.45f, 0.4f}, {0.52f, 0.5f}, {0.58f, 0.63f},
        {0.7f, 0.58f}, {0.76f, 0.7f}, {0.42f, 0.66f}, {0.62f, 0.53f}};
    Path wp = new Path();
    for (float[] at : waves) {
      // Each wave is a small tilde, 2.4 units wide, made of one curve up and one curve down.
      float wx = mx(at[0]), wy = my(at[1]), len = unit * 1.2f;
      wp.reset();
      wp.moveTo(wx - len, wy);
      wp.quadTo(wx - len / 2f, wy - unit * 0.5f, wx, wy);
      wp.quadTo(wx + len / 2f, wy + unit * 0.5f, wx + len, wy);
      c.drawPath(wp, wave);
    }
    c.restore();
    // The outline is drawn after the clip is removed so its full width shows on both sides of the
    // shoreline.
    c.drawPath(lake, LandArt.stroke(0x993E6E9A, unit * 0.16f));
    // Pine Island: a sandy ring, green ground and two pines.
    float isleX = mx(0.70f), isleY = my(0.665f), s = inner.width() * 0.028f;
    p.setColor(0xFFD9CB98);
    c.drawOval(new RectF(isleX - s * 1.35f, isleY - s, isleX + s * 1.35f, isleY + s), p);
    p.setColor(0xFF6E9A4E);
    c.drawOval(new RectF(isleX - s * 1.1f, isleY - s * 0.75f, isleX + s * 1.1f, isleY + s * 0.75f), p);
    Paint dk = LandArt.fill();
    dk.setColor(0xFF2E5A2A);
    LandArt.pine(c, isleX - s * 0.30f, isleY + s * 0.20f, s * 1.1f, dk);
    LandArt.pine(c, isleX + s * 0.45f, isleY + s * 0.30f, s * 0.9f, dk);

    // The road's stretch across the water, drawn over the lake.
    Paint roadInk = LandArt.stroke(0xFF4A4036, unit * 0.85f);
    roadInk.setStrokeCap(Paint.Cap.BUTT);
    // This line is a piece of the road's straight stretch, redrawn after the lake so the road
    // shows across the water.
    c.drawLine(mx(0.370f), my(0.464f), mx(0.650f), my(0.432f), roadInk);
    roadInk.setColor(0xFFEDE3CC);
    roadInk.setStrokeWidth(unit * 0.45f);
    c.drawLine(mx(0.370f), my(0.464f), mx(0.650f), my(0.432f), roadInk);

    // The dam, with short marks across its face.
    Paint damLine = LandArt.stroke(0xFF5A5650, unit * 1.3f);
    damLine.setStrokeCap(Paint.Cap.BUTT);
    c.drawLine(mx(0.845f), my(0.735f), mx(0.755f), my(0.805f), damLine);
    damLine.setColor(0xFFCFCAC0);
    damLine.setStrokeWidth(unit * 0.7f);
    c.drawLine(mx(0.845f), my(0.735f), mx(0.755f), my(0.805f), damLine);
    Paint rib = LandArt.stroke(0xCCFFFFFF, unit * 0.14f);
    // Four marks at 35%, 43%, 51% and 59% of the way along the dam, each a short slanted tick.
    for (int i = 0; i < 4; i++) {
      float t = 0.35f + i * 0.08f;
      float rx = mx(0.845f + (0.755f - 0.845f) * t), ry = my(0.735f + (0.805f - 0.735f) * t);
      c.drawLine(rx, ry, rx + unit * 0.6f, ry + unit * 0.7f, rib);
    }
    // Pines around the map.
    for (int i = 0; i < PINES.length; i += 2) {
      // Even entries start a pair, so i % 4 alternates the two greens pine by pine, and i % 6
      // cycles the sizes 1.9, 2.3 and 2.7 units.
      dk.setColor(i % 4 == 0 ? 0xFF2E5A2A : 0xFF3C6A30);
      LandArt.pine(c, mx(PINES[i]), my(PINES[i + 1]), (1.9f + (i % 6) * 0.2f) * unit, dk);
    }

    // Town names, each under its dot.
    Paint place = LandPaper.text(LandPaper.COND, INK, unit * 1.75f, true);
    place.setLetterSpacing(0.10f);
    Paint dot = LandArt.fill();
    townDot(c, "TRINITY", mx(0.22f), my(0.075f), place, dot);
    townDot(c, "ONALASKA", mx(0.20f), my(0.370f), place, dot);
    townDot(c, "POINT BLANK", mx(0.25f), my(0.560f), place, dot);
    townDot(c, "COLDSPRING", mx(0.13f), my(0.670f), place, dot);
    townDot(c, "LIVINGSTON", mx(0.87f), my(0.355f), place, dot);
    Paint label = LandPaper.text(LandPaper.COND_PLAIN, 0xFF3A3020, unit * 1.4f, true);
    label.setLetterSpacing(0.08f);
    c.drawText("US 190", mx(0.10f), my(0.490f) - unit * 0.9f, label);
    c.drawText("DAM", mx(0.86f), my(0.800f), label);
    // The island's name below it, with a light outline under the ink.
    Paint labelHalo = LandPaper.text(LandPaper.COND_PLAIN, 0xD9E8F2FA, unit * 1.4f, true);
    labelHalo.setLetterSpacing(0.08f);
    labelHalo.setStyle(Paint.Style.STROKE);
    labelHalo.setStrokeWidth(unit * 0.45f);
    labelHalo.setStrokeJoin(Paint.Join.ROUND);
    c.drawText("PINE ISLAND", isleX, isleY + s + unit * 1.8f, labelHalo);
    c.drawText("PINE ISLAND", isleX, isleY + s + unit * 1.8f, label);
    Paint lakeLabel = LandPaper.text(LandPaper.SERIF, 0xF2EEF6FF, unit * 1.55f, true);
    lakeLabel.setLetterSpacing(0.16f);
    float lx = mx(0.27f), ly = my(0.245f); // the lake's name runs along its upper arm
    c.save();
    // Rotating about the text's own anchor lays the lake's name along its upper arm; the ascent
    // and descent term centers the text on that point.
    c.rotate(44f, lx, ly);
    c.drawText("LAKE LIVINGSTON", lx, ly - (lakeLabel.ascent() + lakeLabel.descent()) / 2f, lakeLabel);
    c.restore();

    // The sign at the top of the map.
    LandPaper.sign(c, new RectF(mx(0.37f), my(0.035f), mx(0.95f), my(0.205f)), unit);

    // The two card decks in the lower left.
    float ldw = inner.width() * 0.15f, ldy = my(0.95f) - ldw * 1.4f;
    LandPaper.deck(c, new RectF(mx(0.06f), ldy, mx(0.06f) + ldw, ldy + ldw * 1.4f), true, unit);
    LandPaper.deck(c, new RectF(mx(0.06f) + ldw + unit * 1.8f, ldy,
        mx(0.06f) + ldw * 2 + unit * 1.8f, ldy + ldw * 1.4f), false, unit);

    // Removes the clip set at the start of paintMap.
    c.restore();
  }

  /** A town: a ringed dot with its name below. */
  private void townDot(Canvas c, String name, float x, float y, Paint serif, Paint dot) {
    dot.setColor(INK);
    c.drawCircle(x, y, unit * 0.55f, dot);
    dot.setColor(0xFFF2E8D2);
    c.drawCircle(x, y, unit * 0.28f, dot);
    c.drawText(name, x, y + unit * 2.3f, serif);
  }

  /** A smooth closed path through the midpoints between the given map points. */
  private Path smooth(float[] uv) {
    Path p = new Path();
    int count = uv.length / 2;
    // Each given point becomes a curve control, and the curve passes through the midpoints between
    // neighbors. For three points A, B and C: start at the midpoint of C and A, then curve past A
    // to the midpoint of A and B, past B to the midpoint of B and C, and past C back to the start.
    p.moveTo(
        (mx(uv[0]) + mx(uv[(count - 1) * 2])) / 2f,
        (my(uv[1]) + my(uv[(count - 1) * 2 + 1])) / 2f);
    for (int i = 0; i < count; i++) {
      // The index wraps, so the last point pairs with the first and the outline closes smoothly.
      int j = (i + 1) % count;
      float cxp = mx(uv[2 * i]), cyp = my(uv[2 * i + 1]);
      p.quadTo(cxp, cyp, (mx(uv[2 * j]) + cxp) / 2f, (my(uv[2 * j + 1]) + cyp) / 2f);
    }
    p.close();
    return p;
  }

  // The lake outline as {x, y} pairs in map fractions of {@link #inner} (x right, y down).
  private static final float[] LAKE = {
    0.075f, 0.045f, 0.130f, 0.075f, 0.180f, 0.130f, 0.240f, 0.180f, 0.310f, 0.225f,
    0.370f, 0.270f, 0.440f, 0.300f, 0.500f, 0.355f, 0.560f, 0.370f, 0.620f, 0.360f,
    0.665f, 0.395f, 0.635f, 0.450f, 0.665f, 0.500f, 0.730f, 0.550f, 0.790f, 0.610f,
    0.830f, 0.680f, 0.840f, 0.740f, 0.760f, 0.800f, 0.700f, 0.775f, 0.630f, 0.745f,
    0.560f, 0.730f, 0.500f, 0.700f, 0.440f, 0.710f, 0.380f, 0.690f, 0.400f, 0.640f,
    0.460f, 0.620f, 0.470f, 0.560f, 0.420f, 0.500f, 0.360f, 0.450f, 0.300f, 0.390f,
    0.240f, 0.320f, 0.180f, 0.250f, 0.120f, 0.160f, 0.070f, 0.090f, 0.050f, 0.055f,
  };

  // The channel as {x, y, half width} points; each run between two points is as wide as their
  // half widths together.
  private static final float[] CHANNEL = {
    0.070f, 0.060f, 0.010f, 0.200f, 0.180f, 0.030f, 0.380f, 0.340f, 0.050f,
    0.500f, 0.460f, 0.060f, 0.600f, 0.550f, 0.080f, 0.720f, 0.660f, 0.070f, 0.790f, 0.740f, 0.040f,
  };

  // The pines as {x, y} pairs.
  private static final float[] PINES = {
    0.42f, 0.25f, 0.49f, 0.27f, 0.74f, 0.26f, 0.90f, 0.28f, 0.96f, 0.47f, 0.90f, 0.55f, 0.97f, 0.63f,
    0.90f, 0.70f, 0.95f, 0.80f, 0.72f, 0.92f, 0.62f, 0.90f, 0.54f, 0.86f, 0.08f, 0.28f, 0.06f, 0.44f,
    0.07f, 0.54f, 0.31f, 0.60f, 0.36f, 0.34f, 0.84f, 0.48f, 0.50f, 0.95f, 0.04f, 0.60f, 0.28f, 0.08f,
  };

  // A PAPER CARD with two soft shadows, lifted by {@code lift}

  private void card(Canvas c, RectF r, int face, float lift, Paint p, Paint edge) {
    // Draws the soft shadows, then the face, then a thin edge. A higher lift pushes the shadows
    // further down: at lift 2.4 the outer shadow's top is 2.16 units below the card's.
    float rad = unit * 0.6f;
    p.setShader(null); // clear any shader left on the paint
    p.setColor(0x26000000);
    c.drawRoundRect(r.left + unit * 0.2f, r.top + lift * unit * 0.9f, r.right + unit * 0.5f,
        r.bottom + lift * unit * 1.3f, rad, rad, p);
    p.setColor(0x33000000);
    c.drawRoundRect(
        r.left + unit * 0.1f, r.top + lift * unit * 0.4f, r.right + unit * 0.25f,
        r.bottom + lift * unit * 0.6f, rad, rad, p);
    p.setColor(face);
    c.drawRoundRect(r, rad, rad, p);
    // The edge paint's style, width and color are set on every call, because callers reuse that
    // paint for other strokes between calls.
    edge.setStyle(Paint.Style.STROKE);
    edge.setStrokeWidth(unit * 0.12f);
    edge.setColor(0x40000000);
    c.drawRoundRect(r, rad, rad, edge);
  }

  /**
   * Ascent is negative and descent positive, so subtracting their average gives the baseline that
   * centers the glyphs on y.
   */
  private static float mid(Paint p, float y) { return y - (p.ascent() + p.descent()) / 2f; }

  // PANEL (one card per player)

  final class PanelLayer extends Layer {
    final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint mini = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint ribbon = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint nameP, money, sub, tag;
    final Paint stampT = new Paint(Paint.ANTI_ALIAS_FLAG), stampB = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF(), m = new RectF(), sr = new RectF();

    private final Paint dim = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Path rib = new Path();

    PanelLayer(PartyScreen s) {
      super(s);
      stampT.setTypeface(LandPaper.SERIF);
      stampT.setLetterSpacing(0.10f);
      // A tap on the player cards goes to the game like a tap on the table.
      setOnClickListener(vv -> game.tapTable());
    }

    /**
     * Builds the text paints from the current unit.
     */
    @Override protected void restyle() {
      nameP = LandPaper.text(LandPaper.COND, LandBoard.INK, unit * 3f, false);
      money = LandPaper.text(LandPaper.COND, LandPaper.GREEN_INK, unit * 4.6f, false);
      money.setTextAlign(Paint.Align.RIGHT);
      sub = LandPaper.text(LandPaper.COND_PLAIN, 0xFF5A4A34, unit * 1.9f, false);
      tag = LandPaper.text(LandPaper.COND, 0xFFFFF6DC, unit * 1.8f, true);
    }

    /**
     * The key combines phase, current player and, per seated player, the first four characters of
     * the id with cash, busted, lost turns, reason, jailed and away, followed by ownership and
     * loans of every space.
     */
    @Override protected Object key() {
      StringBuilder sb = new StringBuilder(200);
      sb.append(game.phase).append(game.curId()).append('|');
      for (String id : game.turnOrder) {
        Party.PPlayer pp = game.player(id);
        LandRush.Seat s = game.seats.get(id);
        if (s == null) continue;
        sb.append(id, 0, Math.min(4, id.length()))
            .append(s.cash).append('/').append(s.busted ? 'b' : '-').append(s.lost)
            .append(s.lostWhy)
            .append(s.jailed ? 'J' : '-').append(pp != null && game.isAway(pp) ? 'a' : '-')
            .append(';');
      }
      // Who holds each space, as a letter by turn order.
      for (int i = 0; i < 32; i++) {
        // Owners are written as a letter by turn order position; an owner not in turn order has
        // index -1, which max turns into 'A'.
        sb.append(game.owner[i] == null ? '.'
                : (char) (Math.max(0, game.turnOrder.indexOf(game.owner[i])) + 'A'))
            .append(game.loan[i] ? 'L' : '-');
      }
      return sb.toString();
    }

    @Override protected void paint(Canvas c) {
      List<String> order = game.turnOrder;
      int n = order.size();
      if (n == 0) return;
      // Two columns and up to three rows, each card at most 22 units tall; only the first six
      // players get a card.
      float gap = unit * 1.8f, cw = (cardsR.width() - gap) / 2f;
      float ch = Math.min(unit * 22f, (cardsR.height() - 2 * gap) / 3f);
      // Only mark a current player while playing.
      String curId = "play".equals(game.phase) ? game.curId() : null;
      for (int i = 0; i < n && i < 6; i++) {
        String id = order.get(i);
        LandRush.Seat s = game.seats.get(id);
        if (s == null) continue;
        Party.PPlayer pp = game.player(id);
        boolean me = id.equals(curId), out = s.busted;
        boolean away = pp != null && game.isAway(pp);
        // i % 2 picks the column and i / 2 the row, so player 3 goes in the right column of the
        // second row.
        float l = cardsR.left + (i % 2) * (cw + gap), t = cardsR.top + (i / 2) * (ch + gap);
        r.set(l, t, l + cw, t + ch);
        // The current player's card rises half a unit and gets a deeper shadow.
        if (me) r.offset(0, -unit * 0.5f);

        card(c, r, out ? 0xFFDCD3BE : 0xFFF6F0E0, me ? 2.2f : 1f, fill, edge);
        if (me) { // the current player's card: a frame and a TURN ribbon
          edge.setColor(0xFFC9961E);
          edge.setStrokeWidth(unit * 0.45f);
          c.drawRoundRect(r.left + unit * 0.3f, r.top + unit * 0.3f,
              r.right - unit * 0.3f, r.bottom - unit * 0.3f, unit * 0.4f, unit * 0.4f, edge);
          float bx = r.right - unit * 7f;
          rib.reset();
          rib.moveTo(bx, r.top - unit * 0.6f);
          rib.lineTo(bx + unit * 5.6f, r.top - unit * 0.6f);
          rib.lineTo(bx + unit * 5.6f, r.top + unit * 3.4f);
          rib.lineTo(bx + unit * 2.8f, r.top + unit * 2.4f);
          rib.lineTo(bx, r.top + unit * 3.4f);
          rib.close();
          ribbon.setColor(LandPaper.RED_INK);
          c.drawPath(rib, ribbon);
          c.drawText("TURN", bx + unit * 2.8f, r.top + unit * 1.6f, tag);
        }

        float pieceH = Math.min(ch * 0.62f, unit * 12f);
        if (s.token >= 0) {
          // Busted or away players get a faded piece.
          dim.setAlpha(out || away ? 110 : 255);
          c.drawBitmap(rowPieceOf(s.token, pieceH), r.left + unit * 0.8f, r.top + unit * 0.6f, dim);
        }
        float tx = r.left + unit * 0.8f + pieceH + unit * 0.6f;
        float right = r.right - unit * 1.4f;
        String nm = pp != null ? pp.name : s.name;
        nameP.setColor(out ? 0xFF7A6E5A : LandBoard.INK);
        nameP.setTextSize(unit * 3f);
        // The name shrinks in 5% steps down to 2 units, leaving 7.5 units for the TURN ribbon on
        // the current card.
        while (nameP.measureText(nm) > right - (me ? unit * 7.5f : 0) - tx
            && nameP.getTextSize() > unit * 2f) nameP.setTextSize(nameP.getTextSize() * 0.95f);
        c.drawText(nm, tx, r.top + unit * 4.2f, nameP);
        // Busted players show no cash.
        if (!out) c.drawText(LandRush.money(s.cash), right, r.top + unit * 11.8f, money);
        sub.setColor(0xFF5A4A34);
        // A missing token falls back to the first token's name.
        c.drawText(Land.TOKEN[s.token < 0 ? 0 : s.token], tx, r.top + unit * 6.6f, sub);

        // One mini deed per owned space: group color on top, tinted when under loan.
        float mx = r.left + unit * 1.2f, mw = unit * 2.6f, mh = unit * 4.2f;
        float my = r.bottom - unit * 1.1f - mh;
        int owned = 0;
        for (int j = 0; j < 32; j++) if (id.equals(game.owner[j])) owned++;
        // Mini deeds overlap to fit the card: the step is at most 62% of a deed and otherwise
        // shares the width that remains. With ten deeds on a card 30 units wide, (30 - 2.4 - 2.6)
        // / 9 = 2.78 units, capped at 1.61.
        float step = owned <= 1 ? 0 : Math.min(mw * 0.62f, (cw - unit * 2.4f - mw) / (owned - 1));
        for (int j = 0, k = 0; j < 32; j++) {
          if (!id.equals(game.owner[j])) continue;
          float x = mx + k++ * step;
          m.set(x, my, x + mw, my + mh);
          mini.setStyle(Paint.Style.FILL);
          // drop shadow
          mini.setColor(0x40000000);
          c.drawRect(m.left + unit * 0.15f, m.top + unit * 0.2f, m.right + unit * 0.15f,
              m.bottom + unit * 0.2f, mini);
          mini.setColor(0xFFFBF6E8);
          c.drawRect(m, mini);
          // Lots use their group color; ramps and utilities use fixed colors.
          int col = Land.KIND[j] == Land.LOT ? Land.GROUP_COLOR[Land.GROUP[j]]
              : Land.KIND[j] == Land.RAMP ? 0xFF2F6FD6 : 0xFF8A94A6;
          mini.setColor(col);
          c.drawRect(m.left + unit * 0.25f, m.top + unit * 0.25f, m.right - unit * 0.25f, m.top + unit * 1.2f, mini);
          // A loan tints the lower part of the deed below its color strip.
          if (game.loan[j]) {
            mini.setColor(0x66B3302A);
            c.drawRect(m.left, m.top + unit * 1.4f, m.right, m.bottom, mini);
          }
          mini.setStyle(Paint.Style.STROKE);
          mini.setStrokeWidth(unit * 0.10f);
          mini.setColor(0x66000000);
          c.drawRect(m, mini);
        }
        // The outline left the paint in stroke style, so it is set back to fill for the next
        // player.
        mini.setStyle(Paint.Style.FILL);
        if (owned == 0 && !out) {
          sub.setColor(0xFF8A7A60);
          c.drawText("NO LAND YET", mx, r.bottom - unit * 2.2f, sub);
        }

        // Only one stamp shows per card: busted first, then a lockup or log truck hold, then away.
        if (out)
          LandPaper.stamp(
              c, "BUSTED", r.right - unit * 11f, r.bottom - unit * 3.8f, unit * 4.4f, -10f,
              0xE6B3302A, stampT, stampB, sr);
        else if (s.jailed || s.lost > 0 || (me && "lost".equals(game.step))) {
          boolean lockup = "lockup".equals(s.lostWhy);
          LandPaper.stamp(
              c, lockup ? "LOCKUP" : "LOG TRUCK", r.right - unit * 9f, r.bottom - unit * 3.4f,
              unit * 3.4f, -10f, lockup ? 0xD9B3302A : 0xD96A3A1A, stampT, stampB, sr);
        } else if (away)
          LandPaper.stamp(
              c, "AWAY", r.right - unit * 6f, r.bottom - unit * 3.4f, unit * 3f, -8f,
              0xB35A5A5A, stampT, stampB, sr);
      }
    }
  }

  // OWNERS (owner chips beside the spaces, cabins, lodges, loans, the offered space)

  final class OwnerLayer extends Layer {
    final Paint chip = new Paint(Paint.ANTI_ALIAS_FLAG), rim = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint hi = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint stampT = new Paint(Paint.ANTI_ALIAS_FLAG), stampB = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF();

    OwnerLayer(PartyScreen s) {
      super(s);
      rim.setStyle(Paint.Style.STROKE);
      hi.setStyle(Paint.Style.STROKE);
      stampT.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
      stampT.setLetterSpacing(0.12f);
      stampT.setFakeBoldText(true);
      setOnClickListener(vv -> game.tapTable());
    }

    /**
     * Building both bitmaps from cellSize means a size change needs this to run again.
     */
    @Override protected void restyle() {
      cabinBmp = LandPaper.cabin(Math.round(cellSize * 0.24f));
      lodgeBmp = LandPaper.lodge(Math.round(cellSize * 0.42f));
    }

    /**
     * Per space the key holds the owner's token digit, the building level and the loan flag, plus
     * the offered space.
     */
    @Override protected Object key() {
      StringBuilder sb = new StringBuilder(160);
      sb.append(game.offerAt).append('|');
      for (int i = 0; i < 32; i++) {
        String id = game.owner[i];
        LandRush.Seat s = id == null ? null : game.seats.get(id);
        sb.append(s == null ? '-' : (char) (s.token + '0'))
            .append(game.level[i])
            .append(game.loan[i] ? 'L' : '-');
      }
      return sb.toString();
    }

    @Override protected void paint(Canvas c) {
      // layout clears the cabin bitmap, so if no restyle has run since then it is built here
      // before use.
      if (cabinBmp == null) restyle();
      for (int i = 0; i < 32; i++) {
        RectF f = cell[i];
        // The space on offer gets a red frame inside its cell.
        if (i == game.offerAt) {
          hi.setStrokeWidth(unit * 0.4f);
          hi.setColor(LandPaper.RED_INK);
          c.drawRect(f.left + unit * 0.25f, f.top + unit * 0.25f,
              f.right - unit * 0.25f, f.bottom - unit * 0.25f, hi);
        }
        String id = game.owner[i];
        LandRush.Seat s = id == null ? null : game.seats.get(id);
        // Unowned spaces and owners without a token get no chip.
        if (s == null || s.token < 0) continue;
        // The owner chip sits just outside the board edge of the space.
        float cx = f.centerX(), cy = f.centerY();
        float rad = cellSize * 0.12f;
        float off = unit * 0.22f + rad;
        switch (side[i]) {
          case 0: cy = f.bottom + off; break;
          case 1: cx = f.left - off; break;
          case 2: cy = f.top - off; break;
          case 3: cx = f.right + off; break;
          default: break;
        }
        // The modulo keeps the color index in range even for a token above 5.
        int col = Land.TOKEN_COLOR[s.token % 6];
        chip.setColor(0x66000000);
        c.drawCircle(cx + unit * 0.06f, cy + unit * 0.2f, rad, chip);
        chip.setColor(col);
        c.drawCircle(cx, cy, rad, chip);
        rim.setStrokeWidth(unit * 0.18f);
        // A darker rim and a lighter inner ring come from mixing the token color with black and
        // with white.
        rim.setColor(Kit.mix(col, 0xFF000000, 0.55f));
        c.drawCircle(cx, cy, rad, rim);
        rim.setColor(Kit.mix(col, 0xFFFFFFFF, 0.5f));
        rim.setStrokeWidth(unit * 0.12f);
        c.drawCircle(cx, cy, rad * 0.62f, rim);

        // Buildings on the color band: a lodge, or up to four cabins in a row.
        int level = game.level[i];
        RectF b = bandR[i];
        // A lodge replaces the cabins; levels from 1 up draw that many cabins.
        if (level == LandRush.LODGE) {
          c.drawBitmap(lodgeBmp, b.centerX() - lodgeBmp.getWidth() / 2f,
              b.centerY() - lodgeBmp.getHeight() * 0.62f, null);
        } else if (level > 0) {
          float bw = cabinBmp.getWidth(), bh = cabinBmp.getHeight();
          boolean along = side[i] == 0 || side[i] == 2;
          // The step fits four cabins along the band, the band length minus one cabin over three
          // gaps, and is capped so cabins barely overlap when the band is long.
          float step = Math.min(along ? 0.95f * bw : 0.92f * bh,
              (along ? b.width() - bw : b.height() - bh) / 3f);
          for (int k = 0; k < level; k++) {
            // Cabins center on the band: two sit at -0.5 and +0.5 step, three at -1, 0 and +1.
            float shift = (k - (level - 1) / 2f) * step;
            float x = b.centerX();
            if (along) x += shift;
            float y = along ? b.centerY() : b.centerY() + shift;
            // Buildings stand with 62% of their height above the band's center.
            c.drawBitmap(cabinBmp, x - bw / 2f, y - bh * 0.62f, null);
          }
        }
        // The loan stamp is sized to 36% of the cell's shorter side and tilted 32 degrees.
        if (game.loan[i]) {
          float size = Math.min(f.width(), f.height()) * 0.36f;
          LandPaper.stamp(c, "LOAN", f.centerX(), f.centerY(), size, -32f, 0xF2B3302A, stampT,
              stampB, r);
        }
      }
    }
  }

  // NOTE (the pad: whose turn, what to do, the last log line)

  final class NoteLayer extends Layer {
    private Paint head, what, logP;
    final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint tape = new Paint(Paint.ANTI_ALIAS_FLAG);

    NoteLayer(PartyScreen s) {
      super(s);
      // A tap on the note pad goes to the game like a tap on the table.
      setOnClickListener(vv -> game.tapTable());
    }

    @Override protected void restyle() {
      head = LandPaper.text(LandPaper.SERIF, LandBoard.INK, unit * 3.4f, false);
      what = LandPaper.text(LandPaper.COND, LandBoard.INK, unit * 2.6f, false);
      logP = LandPaper.text(LandPaper.COND_PLAIN, 0xFF5A4A34, unit * 2.1f, false);
    }

    /**
     * The key includes the full prompt text, so it also changes whenever the settle step's status
     * text changes.
     */
    @Override protected Object key() {
      int n = game.log.size();
      return new StringBuilder().append(game.phase).append('|').append(game.step)
          .append('|').append(game.curId()).append('|').append(prompt()).append('|')
          .append(n > 0 ? game.log.get(n - 1) : "")
          .toString();
    }

    @Override protected void paint(Canvas c) {
      // The pad is drawn as a paper card with two strips of tape across its top corners, each
      // rotated about its own end.
      card(c, noteR, LandPaper.PAPER_LIGHT, 1.2f, fill, edge);
      // two pieces of tape holding it to the table
      tape.setColor(0x8CE8DDB0);
      c.save();
      c.rotate(-8f, noteR.left + unit * 3f, noteR.top);
      c.drawRect(
          noteR.left + unit * 0.6f, noteR.top - unit * 0.9f, noteR.left + unit * 6f,
          noteR.top + unit * 0.9f, tape);
      c.restore();
      c.save();
      c.rotate(7f, noteR.right - unit * 3f, noteR.top);
      c.drawRect(
          noteR.right - unit * 6f, noteR.top - unit * 0.9f, noteR.right - unit * 0.6f,
          noteR.top + unit * 0.9f, tape);
      c.restore();

      boolean over = "over".equals(game.phase);
      // Text stops 1.4 units short of the timer so the two never overlap.
      float px = noteR.left + unit * 2f, rightEdge = timer.frame.left - unit * 1.4f;
      LandRush.Seat s = game.curSeat();

      Party.PPlayer pp = game.curPlayer();
      // The current player's large piece leads the heading, and the text after it moves right by
      // the piece's width.
      if (!over && s != null && s.token >= 0) {
        float pieceD = unit * 9.5f;
        c.drawBitmap(bigPieceOf(s.token, pieceD), px - unit * 0.6f, noteR.top + unit * 1.2f, null);
        px += pieceD + unit * 0.6f;
      }
      // The heading is empty when there is no current player.
      String heading = over ? "GAME OVER" : pp == null ? "" : pp.name + "'S TURN";
      head.setTextSize(unit * 3.4f);
      // The heading shrinks in 5% steps down to 2 units.
      while (head.measureText(heading) > rightEdge - px && head.getTextSize() > unit * 2f)
        head.setTextSize(head.getTextSize() * 0.95f);
      c.drawText(heading, px, noteR.top + unit * 4.6f, head);

      what.setTextSize(unit * 2.6f);
      // The prompt is wrapped into at most two lines across the width left beside the piece.
      List<String> lines =
          Text.fit(what, over ? "THE RANKING IS ON THE BOARD" : prompt(), rightEdge - px, 2, unit * 2f);
      for (int i = 0; i < lines.size() && i < 2; i++)
        c.drawText(lines.get(i), px, noteR.top + unit * 8f + i * what.getTextSize() * 1.15f, what);

      int n = game.log.size();
      // The latest log line runs along the bottom, cut to the pad's width.
      if (n > 0)
        c.drawText(
            TvLook.fit(logP, game.log.get(n - 1), noteR.width() - unit * 4f),
            noteR.left + unit * 2f, noteR.bottom - unit * 1.6f, logP);
    }

    /**
     * Maps the game's step to the line shown under the heading; an unknown step gives an empty
     * line.
     */
    private String prompt() {
      LandRush.Seat s = game.curSeat();
      switch (game.step) {
        case "roll": return s != null && s.doubles > 0
            ? "DOUBLES! ROLL AGAIN ON YOUR PHONE" : "ROLL ON YOUR PHONE";
        case "moving": return "ON THE MOVE";
        case "buy":
          return game.offerAt >= 0
              ? "BUY " + Land.NAME[game.offerAt] + " FOR "
                  + LandRush.money(Land.PRICE[game.offerAt]) + "?"
              : "";
        case "card": return "DREW A CARD";
        case "auction": return "AUCTION! BID ON YOUR PHONES";
        case "sold":
          return game.aucHigh != null
              ? "SOLD TO " + game.nameOf(game.aucHigh) : "NO SALE: IT STAYS OPEN";
        case "lockup": return "HEADED TO THE COUNTY LOCKUP";
        case "jail":
          // Attempts are shown counting from 1, so a seat with 0 tries reads as try 1 of 3.
          return "LOCKED UP: POST BOND OR ROLL FOR DOUBLES (TRY "
              + (s != null ? 1 + s.tries : 1) + " OF 3)";
        case "lost":
          return s != null && "lockup".equals(s.lostWhy)
              ? "LOCKED UP: NO ROLL THIS TURN"
              : "STUCK BEHIND A LOG TRUCK: NO ROLL";
        case "end": return "BUILD, SELL OR TRADE, THEN END TURN";
        case "booking": return "BOOKING AT THE COUNTY LOCKUP";
        case "weighin": return "BASS TOURNAMENT WEIGH-IN: THE TV ROLLS";
        case "settle": return game.status();
        default: return "";
      }
    }
  }

  // TIMER (the turn's clock, a draining ring)

  final class TimerLayer extends Layer {
    final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG), arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint num;
    final RectF r = new RectF();

    TimerLayer(PartyScreen s) {
      super(s);
      track.setStyle(Paint.Style.STROKE);
      arc.setStyle(Paint.Style.STROKE);
      arc.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override protected void restyle() {
      num = LandPaper.text(LandPaper.COND, LandBoard.INK, unit * 3.6f, true);
    }

    @Override
    protected Object key() {
      // Seconds round up: 4001 ms gives 5 and 4000 gives 4. The ring is quantized to fortieths,
      // and the max guards against a zero total.
      long ms = game.timerLeft();
      // The key changes with each second and each 1/40 of the ring.
      return ms < 0 ? "off"
          : ((ms + 999) / 1000) + "|"
              + Math.round(
                  Math.min(1f, (float) ms / Math.max(1, game.timerTotal())) * 40f);
    }

    @Override
    protected void paint(Canvas c) {
      long ms = game.timerLeft();
      // A negative time means no timer is running, so nothing is drawn.
      if (ms < 0) return;
      float d = Math.min(frame.width(), frame.height()), cx = frame.centerX(), cy = frame.centerY();
      // The stroke is 7% of the diameter, and the radius is pulled in by it so the ring stays
      // inside the frame.
      float w = d * 0.07f, rr = d / 2f - w;
      track.setStrokeWidth(w);
      track.setColor(0x33000000);
      c.drawCircle(cx, cy, rr, track);
      long sec = (ms + 999) / 1000;
      float frac =
          Math.round(Math.min(1f, (float) ms / Math.max(1, game.timerTotal())) * 40f) / 40f;
      arc.setStrokeWidth(w);
      arc.setColor(sec <= 5 ? LandPaper.RED_INK : LandBoard.INK);
      r.set(cx - rr, cy - rr, cx + rr, cy + rr);
      // The arc starts at twelve o'clock and sweeps counterclockwise, shrinking as time runs out.
      if (frac > 0) c.drawArc(r, -90f, -360f * frac, false, arc);
      num.setColor(sec > 5 ? LandBoard.INK : LandPaper.RED_INK);
      // Three digit counts get a smaller size so they fit inside the ring.
      num.setTextSize(d * (sec >= 100 ? 0.30f : 0.38f));
      c.drawText(String.valueOf(sec), cx, mid(num, cy), num);
    }
  }

  // DEED (the buy offer)

  final class DeedLayer extends Layer {
    final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint headP, nameP, rowL, rowR, rowC, smallP, smallL, flavorP, priceP;
    private Bitmap seal;
    private int sealFor = -1;
    private final RectF r = new RectF();

    DeedLayer(PartyScreen s) {
      super(s);
      edge.setStyle(Paint.Style.STROKE);
      setOnClickListener(vv -> game.tapTable());
    }

    /**
     * Shown only during play, in the buy step, while a space is on offer.
     */
    @Override public boolean wanted() {
      return "buy".equals(game.step) && game.offerAt >= 0 && "play".equals(game.phase);
    }

    @Override protected void restyle() {
      headP = LandPaper.text(LandPaper.SERIF, LandBoard.INK, unit * 2f, true);
      headP.setLetterSpacing(0.30f);
      nameP = LandPaper.text(LandPaper.SERIF, 0xFFFFFFFF, unit * 3.3f, true);
      rowL = LandPaper.text(LandPaper.COND, LandBoard.INK, unit * 2.3f, false);
      rowR = LandPaper.text(LandPaper.COND, LandBoard.INK, unit * 2.3f, false);
      rowR.setTextAlign(Paint.Align.RIGHT);
      rowC = LandPaper.text(LandPaper.COND, LandBoard.INK, unit * 2.3f, true);
      smallP = LandPaper.text(LandPaper.COND_PLAIN, 0xFF4A3C28, unit * 1.9f, true);
      smallL = LandPaper.text(LandPaper.COND_PLAIN, 0xFF4A3C28, unit * 1.9f, false);
      flavorP = LandPaper.text(SERIF_ITALIC, 0xFF6A5A40, unit * 1.9f, true);
      priceP = LandPaper.text(LandPaper.SERIF, LandBoard.INK, unit * 3.2f, false);
      sealFor = -1;
    }

    /**
     * Everything the deed shows depends on the offered space and the full flag.
     */
    @Override protected Object key() { return game.offerAt + "|" + game.full; }

    @Override protected void paint(Canvas c) {
      int i = game.offerAt;
      if (i < 0) return;
      r.set(frame);
      card(c, r, 0xFFF3EAD3, 2.4f, fill, edge);
      // A double inked border on cream.
      edge.setColor(0xFF6A5A40);
      edge.setStrokeWidth(unit * 0.18f);
      c.drawRect(
          r.left + unit * 1f, r.top + unit * 1f, r.right - unit * 1f, r.bottom - unit * 1f, edge);
      edge.setStrokeWidth(unit * 0.10f);
      c.drawRect(
          r.left + unit * 1.5f, r.top + unit * 1.5f, r.right - unit * 1.5f, r.bottom - unit * 1.5f, edge);

      float cx0 = r.centerX(), y = r.top + unit * 4.2f;
      c.drawText("LAND DEED", cx0, y, headP);
      int kind = Land.KIND[i];
      // Lots use their group color for the header strip, ramps and utilities fixed colors.
      int col =
          kind == Land.LOT
              ? Land.GROUP_COLOR[Land.GROUP[i]]
              : kind == Land.RAMP ? 0xFF2F6FD6 : 0xFF6A7488;
      y += unit * 1.6f;
      float colh = unit * 8.2f;
      fill.setColor(col);
      c.drawRect(r.left + unit * 2.4f, y, r.right - unit * 2.4f, y + colh, fill);
      edge.setStrokeWidth(unit * 0.16f);
      edge.setColor(LandBoard.INK);
      c.drawRect(r.left + unit * 2.4f, y, r.right - unit * 2.4f, y + colh, edge);
      smallP.setColor(0xFFFFFFFF);
      c.drawText(
          kind == Land.LOT
              ? Land.GROUP_NAME[Land.GROUP[i]]
              : kind == Land.RAMP ? "BOAT RAMP" : "UTILITY",
          cx0, y + unit * 2.6f, smallP);

      nameP.setTextSize(unit * 3.3f);
      // The space name shrinks until it fits with 3 units of margin on each side, down to 2 units.
      while (nameP.measureText(Land.NAME[i]) > r.width() - unit * 6f && nameP.getTextSize() > unit * 2f)
        nameP.setTextSize(nameP.getTextSize() * 0.95f);
      c.drawText(Land.NAME[i], cx0, y + unit * 6.6f, nameP);

      smallP.setColor(0xFF4A3C28);
      // The deed text.
      float ty = y + colh + unit * 3.4f;
      // Spaces with a flavor line push the rent table down by one line.
      if (Land.FLAVOR[i] != null) {
        c.drawText(Land.FLAVOR[i], cx0, ty, flavorP);
        ty += unit * 2.6f;
      }
      float lx = r.left + unit * 3.4f, rx = r.right - unit * 3.4f;
      float line = unit * 2.85f;
      y = ty + unit * 0.6f;
      if (kind == Land.LOT) {
        // Lot rents are fixed multiples of the base: 1, 2, 5, 15, 40, 50 and 60, so a base of 6
        // reads 6, 12, 30, 90, 240, 300 and 360.
        int base = Land.base(i);
        row(c, "RENT", base, lx, rx, y); y += line;
        row(c, "WITH THE WHOLE GROUP", base * 2, lx, rx, y); y += line;
        row(c, "WITH 1 CABIN", base * 5, lx, rx, y); y += line;
        row(c, "WITH 2 CABINS", base * 15, lx, rx, y); y += line;
        row(c, "WITH 3 CABINS", base * 40, lx, rx, y); y += line;
        row(c, "WITH 4 CABINS", base * 50, lx, rx, y); y += line;
        row(c, "WITH A LODGE", base * 60, lx, rx, y); y += line;
        smallL.setColor(0xFF4A3C28);
        c.drawText(
            "EACH CABIN " + LandRush.money(Land.CABIN[Land.GROUP[i]])
                + " \u00b7 THE LODGE " + LandRush.money(Land.CABIN[Land.GROUP[i]]),
            lx, y, smallL);
      } else if (kind == Land.RAMP) {
        row(c, "RENT WITH 1 RAMP", 25, lx, rx, y); y += line;
        row(c, "WITH 2 RAMPS", 50, lx, rx, y); y += line;
        row(c, "WITH 3 RAMPS", 100, lx, rx, y); y += line;
        row(c, "WITH ALL 4 RAMPS", 200, lx, rx, y);
      } else {
        c.drawText("RENT: 4 TIMES THE DICE", cx0, y, rowC);
        y += line;
        c.drawText("OWN BOTH: 10 TIMES THE DICE", cx0, y, rowC);
      }
      y += unit * 2.6f;
      // Half the price is shown either as the loan value or as the sell back amount, depending on
      // the full flag.
      c.drawText(
          (game.full ? "LOAN VALUE " : "SELLS BACK FOR ")
              + LandRush.money(Land.PRICE[i] / 2),
          lx, y, smallL);

      c.drawText("PRICE " + LandRush.money(Land.PRICE[i]), r.left + unit * 3.4f, r.bottom - unit * 3.6f, priceP);

      // The county seal, cached as a bitmap per size.
      float sealR = unit * 4.2f;
      // The seal is drawn once into a bitmap 2.4 radii wide and reused until the rounded radius
      // changes; restyle resets the size so it is redrawn.
      if (seal == null || sealFor != Math.round(sealR)) {
        sealFor = Math.round(sealR);
        int sz = Math.round(sealR * 2.4f);
        seal = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888);
        LandPaper.seal(new Canvas(seal), sz / 2f, sz / 2f, sealR, "POLK COUNTY", 0xCC8A2A20);
      }
      // The seal's center sits 3 units plus its radius in from the bottom right, and it is drawn
      // tilted 14 degrees about that point.
      float sx = r.right - unit * 3f - sealR, sy = r.bottom - unit * 3f - sealR;
      c.save();
      c.rotate(-14f, sx, sy);
      c.drawBitmap(seal, sx - seal.getWidth() / 2f, sy - seal.getHeight() / 2f, null);
      c.restore();
    }

    /**
     * Writes one rent row with the label at the left margin and the amount right aligned at the
     * right margin.
     */
    private void row(Canvas c, String label, int amt, float lx, float rx, float y) {
      c.drawText(label, lx, y, rowL);
      c.drawText(LandRush.money(amt), rx, y, rowR);
    }
  }

  // CARD (the drawn card)

  final class CardLayer extends Layer {
    final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint deckP, textP, effP, whoP;
    final Paint box = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap icon; // tinted once per deck
    /** Paints for the die shown on a booking card. */
    final Paint dieBody = new Paint(Paint.ANTI_ALIAS_FLAG), diePip = new Paint(Paint.ANTI_ALIAS_FLAG),
        dieShade = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int iconFor = -1;
    private int linesFor = -1;

    private final RectF r = new RectF(), tmp = new RectF();
    private List<String> lines;
    private float dieFor = -1f;

    CardLayer(PartyScreen s) {
      super(s);
      diePip.setColor(0xFF1E1A16);
      box.setStyle(Paint.Style.STROKE);
      setOnClickListener(vv -> game.tapTable());
    }

    @Override
    public boolean wanted() {
      // Shown only during play while a card is held.
      return game.card != null && "play".equals(game.phase);
    }

    @Override protected void restyle() {
      deckP = LandPaper.text(LandPaper.SERIF, 0xFFFFF6DC, unit * 3.2f, false);
      deckP.setLetterSpacing(0.12f);
      textP = LandPaper.text(LandPaper.COND, LandBoard.INK, unit * 3.3f, true);
      effP = LandPaper.text(LandPaper.COND, LandBoard.INK, unit * 2.7f, true);
      whoP = LandPaper.text(LandPaper.COND, 0xFFFFF6DC, unit * 2.2f, false);
      whoP.setTextAlign(Paint.Align.RIGHT);
      iconFor = -1;
      linesFor = -1;
    }

    @Override
    protected Object key() {
      // The key is only the card's serial number, so a redraw follows when a new card is drawn.
      return game.cardSerial;
    }

    @Override
    protected void paint(Canvas c) {
      Land.Card cd = game.card;
      if (cd == null) return;
      r.set(frame);
      card(c, r, 0xFFF8F1DE, 2.4f, fill, edge);

      // The header strip's color depends on the deck the card came from.
      int band =
          cd.deck == Land.TALK
              ? 0xFF1F5FA0
              : cd.deck == Land.COURT ? 0xFF7A1E2A : 0xFF3A3F4A;
      float sh = unit * 6.4f;
      fill.setColor(band);
      c.drawRoundRect(
          r.left + unit * 0.8f, r.top + unit * 0.8f, r.right - unit * 0.8f, r.top + unit * 0.8f + sh,
          unit * 0.5f, unit * 0.5f, fill);
      float cy = r.top + unit * 0.8f + sh / 2f;
      // A booking card shows the rolled die instead of the deck icon.
      boolean booking = cd.type == LandRush.BOOKING;
      float cx = r.left + unit * 2.2f;
      if (booking) {
        float dd = unit * 4.6f;
        // The ivory shader is rebuilt only when the die size changes.
        if (dieFor != dd) {
          dieBody.setShader(LandPaper.ivory(dd));
          dieFor = dd;
        }
        LandPaper.die(c, cx + dd / 2f, cy, dd, -6f, game.oneDie, dieBody, diePip, dieShade, tmp);
        cx += dd + unit * 1.6f;
      } else {
        // The glyph is drawn on a scratch bitmap, then copied through an SRC_IN tint so every
        // drawn pixel turns cream while keeping its alpha; the result is kept until the deck
        // changes or restyle resets it.
        if (iconFor != cd.deck) {
          int sz = Math.round(unit * 5.2f);
          icon = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888);
          Bitmap scratch = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888);
          // draw the glyph on a scratch bitmap, then keep only its shape
          Canvas g = new Canvas(scratch);
          if (cd.deck == Land.TALK) LandPaper.fish(g, sz / 2f, sz / 2f, sz * 0.95f, 0xFFFFFFFF);
          else if (cd.deck == Land.COURT) LandArt.courthouse(g, sz / 2f, sz / 2f, sz * 0.9f);
          else LandArt.lockup(g, sz / 2f, sz / 2f, sz * 0.9f);
          // recolor the glyph cream through an SRC_IN tint
          Paint keep = new Paint(Paint.FILTER_BITMAP_FLAG);
          keep.setColorFilter(new PorterDuffColorFilter(0xFFFFF6DC, PorterDuff.Mode.SRC_IN));
          new Canvas(icon).drawBitmap(scratch, 0, 0, keep);
          scratch.recycle();
          iconFor = cd.deck;
        }
        c.drawBitmap(icon, cx, cy - icon.getHeight() / 2f, null);
        cx += icon.getWidth() + unit * 1.4f;
      }
      c.drawText(booking ? "BOOKING" : Land.deckName(cd.deck), cx, mid(deckP, cy), deckP);
      Party.PPlayer pp = game.curPlayer();
      if (pp != null)
        c.drawText(pp.name, r.right - unit * 2f, mid(whoP, cy), whoP);

      // Wrapping is redone only for a new card or after restyle, which resets linesFor, since the
      // text size may have shrunk during the fit.
      if (linesFor != game.cardSerial) {
        textP.setTextSize(unit * 3.3f);
        lines = Text.fit(textP, cd.text.replace(" / ", " "), r.width() - unit * 7f, 4, unit * 2.2f);
        linesFor = game.cardSerial;
      }
      float lineH = textP.getTextSize() * 1.2f;
      float top = r.top + unit * 0.8f + sh;
      float bot = r.bottom - unit * 7.4f;
      // The text block centers between the header strip and the effect box; three lines start one
      // line height above the middle.
      float startY = (top + bot) / 2f - lineH * (lines.size() - 1) / 2f;
      for (int i = 0; i < lines.size(); i++)
        c.drawText(lines.get(i), r.centerX(), mid(textP, startY + i * lineH), textP);

      String fx = game.lastCardEffect;
      // The effect box is the text width plus 5 units, capped at the card width minus 4 units, and
      // the text is cut to fit inside it.
      float bw = Math.min(effP.measureText(fx) + unit * 5f, r.width() - unit * 4f);
      float by = r.bottom - unit * 3.8f;
      box.setStrokeWidth(unit * 0.25f);
      box.setColor(effectColor(cd));
      c.drawRoundRect(r.centerX() - bw / 2f, by - unit * 2.1f, r.centerX() + bw / 2f,
          by + unit * 2.1f, unit * 0.5f, unit * 0.5f, box);
      effP.setColor(effectColor(cd));
      c.drawText(TvLook.fit(effP, fx, bw - unit * 2f), r.centerX(), mid(effP, by), effP);
    }

    /** Green for a good outcome, red for a bad one, blue otherwise. */
    private int effectColor(Land.Card cd) {
      switch (cd.type) {
        case Land.MONEY: return cd.a >= 0 ? LandPaper.GREEN_INK : LandPaper.RED_INK;
        case Land.LOSE_TURN:
        case Land.GO_LOCKUP:
        case Land.PAY_EACH:
        case Land.REPAIRS: return LandPaper.RED_INK;
        case Land.COLLECT_EACH: return LandPaper.GREEN_INK;
        case LandRush.BOOKING: return cd.a == 3 || cd.a == 5
            ? LandPaper.GREEN_INK : LandPaper.RED_INK;
        default: return 0xFF1F4F80;
      }
    }
  }

  // AUCTION (the open lot)

  final class AuctionLayer extends Layer {
    final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint head, lotP, subP, bidP, whoP, hintP, secP;
    final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG), chipP = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint stampT = new Paint(Paint.ANTI_ALIAS_FLAG), stampB = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF(), sr = new RectF();

    AuctionLayer(PartyScreen s) {
      super(s);
      ring.setStyle(Paint.Style.STROKE);
      stampT.setTypeface(LandPaper.SERIF);
      stampT.setLetterSpacing(0.08f);
      setOnClickListener(vv -> game.tapTable());
    }

    /**
     * Shown only during play while a lot is open and the step is either bidding or sold.
     */
    @Override public boolean wanted() {
      return game.aucLot >= 0
          && ("auction".equals(game.step) || "sold".equals(game.step))
          && "play".equals(game.phase);
    }

    @Override protected void restyle() {
      head = LandPaper.text(LandPaper.SERIF, LandPaper.RED_INK, unit * 3.4f, false);
      head.setLetterSpacing(0.20f);
      lotP = LandPaper.text(LandPaper.SERIF, LandBoard.INK, unit * 3.8f, true);
      subP = LandPaper.text(LandPaper.COND_PLAIN, 0xFF4A3C28, unit * 2.1f, true);
      bidP = LandPaper.text(LandPaper.COND, LandPaper.GREEN_INK, unit * 6.6f, true);
      whoP = LandPaper.text(LandPaper.COND, LandBoard.INK, unit * 2.8f, false);
      hintP = LandPaper.text(LandPaper.COND_PLAIN, 0xFF4A3C28, unit * 2f, true);
      secP = LandPaper.text(LandPaper.COND, LandBoard.INK, unit * 4f, true);
    }

    /**
     * The key changes with the lot, bid, high bidder, each whole second left, the going text, the
     * done flag and the number of bidders who dropped out.
     */
    @Override protected Object key() {
      long ms = game.timerLeft();
      return game.aucLot + "|" + game.aucBid + "|" + game.aucHigh + "|"
          + (ms < 0 ? -1 : (ms + 999) / 1000) + "|" + game.goingText()
          + "|" + game.aucDone + "|" + game.aucOut.size();
    }

    @Override protected void paint(Canvas c) {
      int lot = game.aucLot;
      if (lot < 0) return;
      r.set(frame);
      card(c, r, 0xFFFBF5E3, 2.4f, fill, edge);
      float cx = r.centerX();
      c.drawText("AUCTION", r.left + unit * 2.4f, r.top + unit * 4.6f, head);

      // Seconds left in a ring at the top right; red for the last three.
      long ms = game.timerLeft();
      // The countdown ring appears only while bidding is still open and a timer runs; at 3000 ms
      // or less the count reads 3 or lower and turns red.
      if (!game.aucDone && ms >= 0) {
        float d = unit * 7.2f, rx = r.right - unit * 2f, sy = r.top + unit * 1.4f;
        boolean hot = ms <= 3000;
        ring.setStrokeWidth(unit * 0.4f);
        ring.setColor(hot ? LandPaper.RED_INK : LandBoard.INK);
        c.drawCircle(rx - d / 2f, sy + d / 2f, d / 2f - unit * 0.3f, ring);
        secP.setColor(hot ? LandPaper.RED_INK : LandBoard.INK);
        c.drawText(String.valueOf((ms + 999) / 1000), rx - d / 2f, mid(secP, sy + d / 2f), secP);
      }

      // Lot name with a color chip, the kind and list price below it.
      int col =
          Land.KIND[lot] == Land.LOT
              ? Land.GROUP_COLOR[Land.GROUP[lot]]
              : Land.KIND[lot] == Land.RAMP ? 0xFF2F6FD6 : 0xFF8A94A6;
      float ly = r.top + unit * 11.4f;
      lotP.setTextSize(unit * 3.8f);
      // The lot name shrinks in 5% steps down to 2.2 units, keeping 12 units free for the color
      // chip and margins.
      while (lotP.measureText(Land.NAME[lot]) > r.width() - unit * 12f
          && lotP.getTextSize() > unit * 2.2f) lotP.setTextSize(lotP.getTextSize() * 0.95f);
      float adv = lotP.measureText(Land.NAME[lot]);
      chipP.setColor(col);
      // The chip is placed left of the centered name using the name's measured width.
      c.drawRect(cx - adv / 2f - unit * 2.6f, ly - unit * 2.8f, cx - adv / 2f - unit * 1.1f, ly + unit * 0.4f, chipP);
      c.drawText(Land.NAME[lot], cx, ly, lotP);
      String kind =
          Land.KIND[lot] == Land.LOT
              ? Land.GROUP_NAME[Land.GROUP[lot]]
              : Land.KIND[lot] == Land.RAMP ? "BOAT RAMP" : "UTILITY";
      c.drawText(
          kind + " \u00b7 LIST PRICE " + LandRush.money(Land.PRICE[lot]),
          cx, ly + unit * 3.2f, subP);

      // The bid line sits two thirds of the way down the card.
      float by = r.top + r.height() * 0.66f;
      if (game.aucHigh != null) {
        c.drawText(LandRush.money(game.aucBid), cx, by, bidP);
        LandRush.Seat highSeat = game.seats.get(game.aucHigh);
        // The high bidder: small piece, then name.
        String who = game.nameOf(game.aucHigh);
        // The piece and name are centered together as one row, with 0.8 units between them.
        float nameW = whoP.measureText(who), piecePx = unit * 4.2f;
        float totalW = nameW + piecePx + unit * 0.8f;
        float sy = by + unit * 3.8f, x0 = cx - totalW / 2f;
        if (highSeat != null && highSeat.token >= 0)
          c.drawBitmap(rowPieceOf(highSeat.token, piecePx), x0, sy - piecePx * 0.8f, null);
        c.drawText(who, x0 + piecePx + unit * 0.8f, sy, whoP);
      } else if (!game.aucDone) {
        // The size is shrunk for the message and then set back to the 6.6 units restyle gave it,
        // because the same paint draws the bid amount.
        bidP.setTextSize(unit * 4.2f);
        c.drawText("NO BIDS YET", cx, by - unit * 0.6f, bidP);
        bidP.setTextSize(unit * 6.6f);
      }

      // The going state as a stamp; without one, how to bid.
      String going = game.goingText();
      if (!going.isEmpty()) {
        // The stamp is green only when bidding is done and someone won the lot.
        boolean sold = game.aucDone && game.aucHigh != null;
        LandPaper.stamp(
            c, going, cx, r.bottom - unit * 3.6f, unit * 4.2f, -5f,
            sold ? LandPaper.GREEN_INK : LandPaper.RED_INK, stampT, stampB, sr);
      } else {
        c.drawText(
            "+$10 \u00b7 +$50 \u00b7 +$100 OR DROP OUT ON YOUR PHONE", cx,
            r.bottom - unit * 2.4f, hintP);
      }
    }
  }

  // FINAL (the ranking)

  final class FinalLayer extends Layer {
    final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint title, sub, num, nameP, worthP, hint;
    final Paint rowBg = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint stampT = new Paint(Paint.ANTI_ALIAS_FLAG), stampB = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF(), sr = new RectF();

    FinalLayer(PartyScreen s) {
      super(s);
      stampT.setTypeface(LandPaper.SERIF);
      setOnClickListener(vv -> game.tapTable());
    }

    @Override public boolean wanted() {
      // Shown only when the game is over and a ranking exists.
      return "over".equals(game.phase) && !game.ranking.isEmpty();
    }

    @Override protected void restyle() {
      title = LandPaper.text(LandPaper.SERIF, LandPaper.RED_INK, unit * 5.2f, true);
      sub = LandPaper.text(LandPaper.COND, LandBoard.INK, unit * 3f, true);
      num = LandPaper.text(LandPaper.SERIF, LandBoard.INK, unit * 3.4f, true);
      nameP = LandPaper.text(LandPaper.COND, LandBoard.INK, unit * 3.2f, false);
      worthP = LandPaper.text(LandPaper.COND, LandPaper.GREEN_INK, unit * 3.4f, false);
      worthP.setTextAlign(Paint.Align.RIGHT);
      hint = LandPaper.text(LandPaper.COND_PLAIN, 0xFF4A3C28, unit * 2.3f, true);
    }

    @Override
    protected Object key() {
      // The key pairs the game number with the ranking list's string form.
      return game.gameNo + "|" + game.ranking;
    }

    @Override
    protected void paint(Canvas c) {
      r.set(frame);
      card(c, r, 0xFFF6EED8, 3f, fill, edge);
      edge.setColor(0xFF8A6A30);
      edge.setStrokeWidth(unit * 0.3f);
      c.drawRect(
          r.left + unit * 1.2f, r.top + unit * 1.2f, r.right - unit * 1.2f,
          r.bottom - unit * 1.2f, edge);
      edge.setStrokeWidth(unit * 0.12f);
      c.drawRect(
          r.left + unit * 1.9f, r.top + unit * 1.9f, r.right - unit * 1.9f,
          r.bottom - unit * 1.9f, edge);

      float cx = r.centerX(), y = r.top + unit * 8f;
      // The headline depends on whether the game ended by the clock.
      String headline = game.byClock ? "RICHEST ON THE LAKE!" : "LAST ONE STANDING!";
      title.setTextSize(unit * 5.2f);
      // The headline shrinks in 5% steps with no lower limit until it fits with 4 units of margin
      // on each side.
      while (title.measureText(headline) > r.width() - unit * 8f)
        title.setTextSize(title.getTextSize() * 0.95f);
      c.drawText(headline, cx, y, title);
      // Without a winner the second line is empty.
      String line2 = game.winner == null ? "" : game.nameOf(game.winner)
          + " WINS \u00b7 NET WORTH "
          + LandRush.money(game.seat(game.winner).worth);
      c.drawText(line2, cx, y + unit * 5f, sub);

      float top2 = y + unit * 5f + unit * 3f;
      // Rows share the space between the headline and 8 units above the bottom, at most 6 units
      // each; the max keeps an empty ranking from dividing by zero.
      float rowH = Math.min(unit * 6f, (r.bottom - unit * 8f - top2) / Math.max(1, game.ranking.size()));
      float lx = r.left + unit * 5f, rx = r.right - unit * 5f;
      for (int i = 0; i < game.ranking.size(); i++) {
        String id = game.ranking.get(i);
        LandRush.Seat s = game.seat(id);
        float ry = top2 + i * rowH;
        float cy = ry + rowH / 2f;

        // The winner's row gets a warm tint, even rows after it a light shade and odd rows none.
        rowBg.setColor(i == 0 ? 0x33C9961E : i % 2 == 0 ? 0x10000000 : 0x00000000);
        c.drawRect(lx - unit, ry + unit * 0.2f, rx + unit, ry + rowH - unit * 0.2f, rowBg);

        c.drawText("" + (i + 1), lx + unit * 1.2f, mid(num, cy), num);
        float pieceH = Math.min(rowH * 0.95f, unit * 5.6f);
        if (s.token >= 0)
          c.drawBitmap(rowPieceOf(s.token, pieceH), lx + unit * 3.4f, cy - pieceH * 0.62f, null);
        nameP.setColor(s.busted ? 0xFF7A6E5A : LandBoard.INK);
        c.drawText(game.nameOf(id), lx + unit * 4.4f + pieceH, mid(nameP, cy), nameP);

        // Busted players get a stamp in place of their net worth.
        if (s.busted)
          LandPaper.stamp(
              c, "BUSTED", rx - unit * 7f, cy, rowH * 0.62f, -6f, 0xD9B3302A, stampT,
              stampB, sr);
        else c.drawText(LandRush.money(s.worth), rx, mid(worthP, cy), worthP);
      }
      // The hint asks for a tap on touch hosts and for OK otherwise.
      c.drawText(game.host().touch() ? "TAP FOR A NEW GAME" : "OK: A NEW GAME",
          cx, r.bottom - unit * 3.6f, hint);
    }
  }

  // DICE (the roll, tumbling onto the map)

  final class DiceLayer extends Layer {
    final Paint body = new Paint(Paint.ANTI_ALIAS_FLAG), pip = new Paint(Paint.ANTI_ALIAS_FLAG),
        shade = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float shaderFor = -1f;
    private final RectF tmp = new RectF();

    DiceLayer(PartyScreen s) {
      super(s);
      pip.setColor(0xFF1E1A16);
    }

    /** Stays after the roll while the game is on. */
    @Override
    public boolean wanted() {
      // The dice stay up after the roll for the rest of play, once any die has a face.
      return "play".equals(game.phase) && (game.d1 > 0 || game.oneDie > 0);
    }

    /**
     * Including the roll time makes a new roll with the same faces still produce a different key.
     */
    @Override protected Object key() {
      return (game.oneDie > 0 ? "o" + game.oneDie : game.d1 + "|" + game.d2)
          + "|" + game.rolledAt;
    }

    /**
     * The layer reports movement for 750 ms after the roll, the same window the tumble in paint
     * uses.
     */
    @Override protected long movingUntil() { return game.rolledAt + 750; }

    @Override protected void paint(Canvas c) {
      // Each die is at most 48% of the frame height and 7.6 units.
      float d = Math.min(frame.height() * 0.48f, unit * 7.6f);
      if (shaderFor != d) {
        body.setShader(LandPaper.ivory(d));
        shaderFor = d;
      }
      long age = now() - game.rolledAt;
      // A negative age, a roll time in the future, counts as not rolling, so the dice then show at
      // rest.
      boolean rolling = age >= 0 && age < 750;
      int n = game.oneDie > 0 ? 1 : 2;
      float gap = unit * 1.6f, totalW = n * d + (n - 1) * gap;
      // x0 is the first die's center, chosen so the row of one or two dice is centered in the
      // frame.
      float x0 = frame.centerX() - totalW / 2f + d / 2f;
      float y0 = frame.centerY() + d * 0.3f;
      for (int i = 0; i < n; i++) {
        int face = n == 1 ? game.oneDie : i == 0 ? game.d1 : game.d2;
        float dx = x0 + i * (d + gap);
        float dy = y0;
        float ang = i == 0 ? -8f : 11f; // the two dice lean different ways
        if (rolling) {
          // Slide in from the left edge, bouncing lower each time and spinning down to rest;
          // random faces until near the end.
          float t = age / 750f;
          float left = 1f - t;
          float eased = 1f - left * left;
          // The slide starts at the frame's left edge, the second die 0.4 die widths further in.
          float ox = frame.left + d / 2f + i * d * 0.4f;
          dx = ox + (dx - ox) * eased;
          // The bounce touches down whenever t * 2.6 is a whole number, near t = 0.38 and 0.77;
          // multiplying by left makes each bounce lower.
          float bounce = (float) Math.abs(Math.sin(t * Math.PI * 2.6));
          dy = y0 - bounce * left * frame.height() * 0.55f;
          // The spin starts at 600 degrees and winds down to the resting lean, the two dice
          // turning opposite ways.
          ang += (1f - eased) * 600f * (i == 0 ? 1 : -1);
          // Until 85% of the roll, about 638 ms, the face changes every 65 ms and differs between
          // the dice; after that the real face shows.
          if (t < 0.85f) face = 1 + (int) ((age / 65 + i * 3 + face) % 6);
        }
        LandPaper.die(c, dx, dy, d, ang, face, body, pip, shade, tmp);
      }
    }
  }
}
