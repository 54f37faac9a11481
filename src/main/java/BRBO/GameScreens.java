/*
 * Runs five timed mini-games (a row-pattern puzzle, a coin-total comparison, a jumping-figure
 * question, a word-memory test and a digit-flash test), each as a run*Game(state) method where
 * state 0 loads level tables from /BRBO/levels.dat and allocates Game.vars, 1 updates, 2 draws and
 * 3 drops references. Each handleStateNN method pairs one game with roundTimer, which ends the
 * game when the shared clock runs out. Every update copies Game.nextState into Game.gamePhase
 * first, so a phase set during a frame takes effect on the next one; in all five games phases 0, 1
 * and 2 are the shared quiz, pause and ready screens. Difficulty values come from interpolateByte,
 * interpolateShort and interpolateInt, which blend table entries linearly by level, and all state
 * is static: the coin and jump games both load levelIndexTable, so whichever game ran state 0 last
 * owns it.
 */
package BRBO;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScreens {
   /**
    * Incremented once per jump-game update; its low bit alternates the highlight palette in
    * drawJumpGame, so highlighted jumpers flash every other frame.
    */
   static long frameCount;
   /**
    * Ascending level breakpoints for the coin and jump tables; each of those games loads it from
    * its own offset in levels.dat during state 0.
    */
   static byte[] levelIndexTable;
   /**
    * Index in optionGrid of the option equal to the hidden row; every other option differs from
    * it.
    */
   static int answerIndex;
   /**
    * Jumper drawn with the flashing palette 0/1; -1 at the start of each round, then set to
    * answerJumper once a key is pressed, so the right jumper is shown.
    */
   static int highlightIndex;
   static byte[] patternLevelTable;
   static byte[] rowCountTable;
   static byte[] extraTable;
   static byte[] optionCountTable;
   static byte[] slotCountTable;
   static int frameTicks;
   /**
    * Rows of four slot values; a slot holds a sprite frame (variant * 4 + slot) or -1 when empty.
    */
   static int[][] patternRows;
   /**
    * One entry per gap between adjacent rows, each 12, 13 or 14; the same number is both the
    * splitRow operator and the sprite frame drawn in that gap.
    */
   static int[] rowOperators;
   static int hiddenRow;
   /**
    * Number of candidate rows offered, taken from optionCountTable.
    */
   static int optionCount;
   static int[][] optionGrid;
   /**
    * Drop distance of the wrong options in phase 8; each draw multiplies it by 1.8, so from 2 it
    * runs 3, 5, 9, 16.
    */
   static int optionOffset;
   /**
    * Number of sprite variants per slot; randomSlot draws a variant in -1..slotCount-1.
    */
   static int slotCount;
   static short minAmount;
   static byte amountSpread;
   static byte[] tableG;
   static byte[] tableH;
   static byte[] tableI;
   static byte[] tableJ;
   static short[] minAmountTable;
   static byte[] amountSpreadTable;
   /**
    * Face values by coin type, ascending; coinBreakdown scans them from the end, so its greedy
    * split needs this order.
    */
   static int[] coinValues;
   /**
    * Palette index per coin type, applied to sprites[0] and sprites[1] when a coin is drawn.
    */
   static int[] cellColorIndex;
   static int coinTicks;
   /**
    * Per-mille factor applied to every jump speed and acceleration step: 62 means each step moves
    * by 6.2% of the stored value.
    */
   static int physicsScale;
   static int itemCount;
   static int wobbleRange;
   static int minDistance;
   static int maxDistance;
   static int massScale;
   static int randRange;
   /**
    * Index of the jumper whose key counts as correct; chosen by buildJumpPaths.
    */
   static int answerJumper;
   /**
    * Jumper that was pressed wrongly, drawn with palette 2/3; -1 when none.
    */
   static int wrongJumper;
   static byte[] itemCountTable;
   static byte[] wobbleRangeTable;
   static byte[] minDistanceTable;
   static byte[] maxDistanceTable;
   static int[] massScaleTable;
   static short[] randRangeTable;
   /**
    * Rising arcs of all jumpers stored back to back as screen y values; jumper i owns entries
    * startPhase[i]..endPhase[i]. The 9-entry phase arrays cap a round at nine jumpers, and all
    * arcs together must fit the 180 entries.
    */
   static short[] waveTable;
   static short[] startPhase;
   static short[] endPhase;
   /**
    * First jumper pressed this round; while it is not -1 further key presses are ignored.
    */
   static int hitIndex;
   static boolean vanishing;
   static int vanishTicks;
   static int vanishIndex;
   /**
    * Question type: 0 the apex highest on screen, 1 the lowest, 2 the largest key number, 3 the
    * smallest, 4..8 the jumper given one fixed key, named through jumpColorName.
    */
   static int mode;
   static byte[] wordLevelTable;
   static byte[] wordCountTable;
   static byte[] choiceCountTable;
   static byte[] wordModeTable;
   static byte[] timeLimitTable;
   static byte[] minLengthTable;
   static byte[] maxLengthTable;
   static int pageTicks;
   /**
    * Words from the text table grouped by length, with the index equal to the length; lengths
    * without words stay null. Built on first use and kept until state 3 clears it.
    */
   static String[][] wordBuckets;
   /**
    * Words shown for memorizing, all distinct.
    */
   static String[] wordList;
   /**
    * Screen positions of the shown words; x alternates between the left and right half.
    */
   static int[] xPositions;
   static int[] yPositions;
   /**
    * Words offered after the reveal; exactly one, at correctChoice, is the answer.
    */
   static String[] choiceWords;
   static int correctChoice;
   /**
    * When true the answer is the one choice that was shown; when false it is the one choice that
    * was not shown.
    */
   static boolean wordMode;
   /**
    * False while the word list is on screen, true once drawWordGame has switched to the choices.
    */
   static boolean revealed;
   /**
    * Memorizing time: table value * 100, compared with elapsedTicks, which sums Game.frameDelta.
    */
   static int timeLimit;
   static int elapsedTicks;
   /**
    * 0 when idle, set to 1 by updateWordSelection to ask drawWordGame for the reveal, then -240
    * halved on each draw toward 0: -240, -120, -60, -30, -15, -7, -3, -1, 0. Answers are taken
    * only at 0.
    */
   static int scrollOffset;
   static byte[] digitLevelTable;
   static byte[] digitCountTable;
   static byte[] swapCountTable;
   static int digitTicks;
   /**
    * Three rows of digits; row answerRow holds the digits that are flashed.
    */
   static int[][] digitRows;
   static int answerRow;
   /**
    * The answer row's digits in random order, flashed one at a time.
    */
   static int[] shuffledDigits;
   /**
    * Position in shuffledDigits of the digit currently flashed.
    */
   static int shownIndex;
   /**
    * Updates left before the next flashed digit; reset to 15.
    */
   static int countdown;
   static int idleTicks;
   static int scrollAmount;
   /**
    * Labels in use, at most 10 because the three label arrays have 10 entries.
    */
   static int labelCount;
   /**
    * Cell contents for drawLabelRow: a String for style 1; labelStyles selects 1 (text) or 3
    * (fraction), and labelValues holds the packed fraction.
    */
   static Object[] labels;
   static int[] labelStyles;
   static long[] labelValues;
   static TextCanvas activeCanvas;
   static int activeColor;
   static TextCanvas normalCanvas;
   static int normalColor;
   static TextCanvas selectedCanvas;
   static int selectedColor;
   /**
    * 1 draws arrows above and below the selected cell, 2 draws arrows at both ends of the row.
    */
   static int layoutMode;
   static int cellWidth;
   static int cellHeight;
   static int cellGap;
   static int originY;
   static int originX;
   static int selectedBorderColor;
   static int cellColor;
   static int headerColor;
   static int frameColor;
   static int frameInset;
   static int selectedIndex;
   /**
    * 1 starts the row at originX, 0 centers it on the 240 px screen.
    */
   static int alignMode;

   static {
      frameCount = 0L;
      highlightIndex = 0;
      frameTicks = 0;
      minAmount = 2;
      amountSpread = 2;
      coinValues = new int[]{1, 5, 10, 25, 50, 100, 500, 1000};
      cellColorIndex = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 0};
      coinTicks = 0;
      physicsScale = 62;
      itemCount = 2;
      wobbleRange = 20;
      minDistance = 10;
      maxDistance = 80;
      // 64 in 16.16 fixed point; setupJumpRound replaces it each round from massScaleTable.
      massScale = 4194304;
      randRange = 10;
      answerJumper = -1;
      wrongJumper = -1;
      waveTable = new short[180];
      startPhase = new short[9];
      endPhase = new short[9];
      hitIndex = -1;
      vanishing = false;
      vanishTicks = 0;
      vanishIndex = -1;
      pageTicks = 0;
      digitTicks = 0;
      labels = new Object[10];
      labelStyles = new int[10];
      labelValues = new long[10];
      cellWidth = 0;
      cellHeight = 0;
      cellGap = 0;
      originY = 0;
      originX = 0;
      selectedBorderColor = 0;
      cellColor = 0;
      headerColor = 0;
      frameColor = 0;
      selectedIndex = 0;
      alignMode = 1;
   }

   /**
    * Linear map of value from [inLow, inHigh] onto [outLow, outHigh] with integer division. The
    * swap only orders the bounds for the range check; the formula uses the arguments as given, so
    * a reversed input range still maps correctly. Example: mapRange(25, 1, 50, 2, 6) = 2 + 24 * 4
    * / 49 = 3.
    */
   private static long mapRange(final long value, final long inLow, final long inHigh, final long outLow, final long outHigh) {
      long low = inLow;
      long high = inHigh;
      if(low > high) {
         final long swap = low;
         low = high;
         high = swap;
      }
      long mapped = 0L;
      // A value outside the range, or a zero-width range that would divide by zero, throws with
      // all arguments in the message.
      if(value < low || value > high || low == high) {
         throw new RuntimeException(new StringBuffer().append("Invalid Arguments: ").append("Value ").append(value).append(" in [").append(inLow).append(",").append(inHigh).append("], to [").append(outLow).append(",").append(outHigh).append("]").toString());
      }

      mapped = outLow + (value - inLow) * (outHigh - outLow) / (inHigh - inLow);
      return mapped;
   }

   /**
    * Piecewise-linear lookup: levels must be ascending and as long as values. The loop stops at
    * the first breakpoint above level; past the last one the last value is returned, otherwise the
    * two neighbours are blended by mapRange. With levels {1, 50, 100} and values {2, 6, 10}, level
    * 25 gives 3 and level 120 gives 10.
    */
   private static byte interpolateByte(final byte level, final byte[] levels, final byte[] values) {
      if(levels.length != values.length) {
         throw new RuntimeException("Invalid Arguments");
      }

      int i = 0;
      // Levels below the first breakpoint have no value and throw; a level equal to it returns the
      // first value.
      if(level < levels[0]) {
         throw new RuntimeException(new StringBuffer().append("First Level lower than specified level: ").append(levels[0]).append(" < ").append(level).toString());
      }

      // Equal breakpoints are stepped over by the <= test, so afterwards levels[i - 1] <= level <
      // levels[i] and mapRange never sees a zero-width range.
      while(i < levels.length && levels[i] <= level) {
         ++i;
      }

      byte result = 0;
      if(i == levels.length) {
         result = values[i - 1];
      } else {
         result = (byte)mapRange(level, levels[i - 1], levels[i], values[i - 1], values[i]);
      }

      return result;
   }

   /**
    * Same lookup as interpolateByte, for short values.
    */
   private static short interpolateShort(final byte level, final byte[] levels, final short[] values) {
      if(levels.length != values.length) {
         throw new RuntimeException("Invalid Arguments");
      }

      int i = 0;
      if(level < levels[0]) {
         throw new RuntimeException(new StringBuffer().append("First Level lower than specified level: ").append(levels[0]).append(" < ").append(level).toString());
      }

      while(i < levels.length && levels[i] <= level) {
         ++i;
      }

      short result = 0;
      if(i == levels.length) {
         result = values[i - 1];
      } else {
         result = (short)mapRange(level, levels[i - 1], levels[i], values[i - 1], values[i]);
      }

      return result;
   }

   /**
    * Same lookup for int values such as 16.16 masses; mapRange works in long, so the product of
    * two large int differences does not wrap before the division.
    */
   private static int interpolateInt(final byte level, final byte[] levels, final int[] values) {
      if(levels.length != values.length) {
         throw new RuntimeException("Invalid Arguments");
      }

      int i = 0;
      if(level < levels[0]) {
         throw new RuntimeException(new StringBuffer().append("First Level lower than specified level: ").append(levels[0]).append(" < ").append(level).toString());
      }

      while(i < levels.length && levels[i] <= level) {
         ++i;
      }

      int result = 0;
      if(i == levels.length) {
         result = values[i - 1];
      } else {
         result = (int)mapRange(level, levels[i - 1], levels[i], values[i - 1], values[i]);
      }

      return result;
   }

   /**
    * Draws one label cell: palette 11 when dimmed, stageIndex + 6 when selected, otherwise
    * stageIndex. The sprite is drawn at x + 120 inside a clip of the cell's width and 41 px
    * height, so only the cell's slice shows; the clip is then reset to the full 240x320 screen,
    * and border adds a beveled frame.
    */
   private static void drawButton(final int x, final int y, final int width, final boolean selected, final boolean dimmed, final boolean border) {
      Game.bankSprites[15].currentPalette = dimmed ? 11 : selected ? Game.stageIndex + 6 : Game.stageIndex;
      Game.graphics.getClipX();
      Game.graphics.getClipY();
      Game.graphics.getClipWidth();
      Game.graphics.getClipHeight();
      Game.graphics.setClip(x, y, width, 41);
      Game.bankSprites[15].drawParts(Game.graphics, 0, x + 120, y, 0, 0, 0);
      Game.graphics.setClip(0, 0, 240, 320);
      if(border) {
         Game.drawBeveledFrame(x, y, width, 41, 2, 15658734);
      }

   }

   // Returns the first "count" values of [min, max) in random order, or null if the range is too small.
   private static int[] pickRandomDistinct(final int min, final int max, final int count) {
      int total;
      // A count larger than the range size returns null. Callers that index the result must keep
      // minDistance + count within the range.
      if((total = max - min) < count) {
         return null;
      }

      // Each candidate gets a random key 0..999; sorting the keys below carries the candidates
      // along, so their final order is random.
      final int[] rndIdx = new int[total];
      final int[] rndVal = new int[total];
      int k = 0;
      for(int i = min; i < max; ++i) {
         rndIdx[k] = i;
         rndVal[k] = (Game.random.nextInt() & Integer.MAX_VALUE) % 1000 + 0;
         ++k;
      }

      // Each pass swaps the first out-of-order pair and starts over; the loop ends when a full
      // pass finds none, leaving the keys ascending. Equal keys keep their relative order.
      boolean swapped;
      do {
         swapped = false;

         for(int i = 0; i < total - 1; ++i) {
            if(rndVal[i] > rndVal[i + 1]) {
               int temp = rndIdx[i];
               rndIdx[i] = rndIdx[i + 1];
               rndIdx[i + 1] = temp;
               temp = rndVal[i];
               rndVal[i] = rndVal[i + 1];
               rndVal[i + 1] = temp;
               swapped = true;
               break;
            }
         }
      } while(swapped);

      // Only the first count shuffled values are returned; they are distinct because each
      // candidate appears once.
      final int[] out = new int[count];

      for(int i = 0; i < count; ++i) {
         out[i] = rndIdx[i];
      }

      return out;
   }

   /**
    * alpha is a percentage: 100 gives 255, 50 gives 127. Every pixel of a w x h buffer gets the
    * color's RGB with that alpha, and drawRGB blends the buffer onto g.
    */
   static void fillTranslucent(final Graphics g, final int color, final int x, final int y, final int w, final int h, final int alpha) {
      final int alpha255 = 255 * alpha / 100;
      final int[] temp = new int[w * h];

      for(int px = 0; px < w; ++px) {
         for(int py = 0; py < h; ++py) {
            temp[py * w + px] = (color & 16777215 | alpha255 << 24);
         }
      }

      drawRGB(g, temp, 0, w, x, y, w, h, true);
   }

   /**
    * With roundedAlpha the alpha falls off with the square of the distance from the center column:
    * for w = 240, column 120 is opaque, column 60 gets 255 - 3600 * 255 / 14400 = 192 and column 0
    * is fully clear. Without it every pixel is color unchanged, alpha byte included. A width below
    * 2 makes rSquare 0, and the division throws when roundedAlpha is set.
    */
   private static void fillGradient(final Graphics g, final int color, final int x, final int y, final int w, final int h, final boolean roundedAlpha) {
      final int[] temp = new int[w * h];
      final int halfW = w / 2;
      final int rSquare = halfW * halfW;

      for(int px = 0; px < w; ++px) {
         for(int py = 0; py < h; ++py) {
            final int pos = py * w + px;
            if(roundedAlpha) {
               final int lx = Math.abs(px - halfW);
               final int alpha = (255 - lx * lx * 255 / rSquare) << 24;
               temp[pos] = (color & 16777215 | alpha);
            } else {
               temp[pos] = color;
            }
         }
      }

      drawRGB(g, temp, 0, w, x, y, w, h, true);
   }

   private static void drawRGB(final Graphics g, final int[] data, final int offset, final int scanlength, final int x, final int y, final int width, final int height, final boolean processAlpha) {
      g.drawRGB(data, offset, scanlength, x, y, width, height, processAlpha);
   }

   /**
    * Draws a full-width band of the stage's primary color, centered vertically on y and fading
    * toward both sides, then wraps text in palette 6 within 216 px around x 120. A null text draws
    * only the band.
    */
   private static void drawBannerWithHeight(final String text, final int y, final int height) {
      final int color = Game.palettePrimary[Game.stageIndex];
      fillGradient(Game.graphics, color, 0, y - height / 2, 240, height, true);
      if(text != null) {
         Game.bankSprites[1].currentPalette = 6;
         Game.bankSprites[1].drawWrapped(Game.graphics, text, 120, y + 0, 216, 320, 3, true);
      }

   }

   private static void drawBanner(final String text, final int y) {
      drawBannerWithHeight(text, y, 32);
   }

   /**
    * frameTicks is set to -1 so the increment at the start of the next update makes it 0 on the
    * first frame of the new phase.
    */
   private static void setPatternState(final int state) {
      Game.nextState = state;
      frameTicks = -1;
   }

   /**
    * After Game.moveCursor has updated the cursor, a press of any key in mask 262176 judges it
    * against answerIndex and moves to phase 7 for a right answer or 8 for a wrong one.
    */
   private static void updatePatternSelection() {
      Game.moveCursor(0, optionCount);
      if(Game.hintActive) {
         Game.showHint(7);
      }

      if((Game.keys & 262176) != 0) {
         if(Game.cursor == answerIndex) {
            Game.answer(true);
            setPatternState(7);
         } else {
            Game.answer(false);
            setPatternState(8);
         }
      }

   }

   /**
    * Builds one pattern round. Row 0 is a random 4-slot pattern. Each following row is derived
    * from the previous one by the operator in rowOperators. One row is hidden, and optionCount
    * candidates are produced, exactly one of which equals the hidden row.
    */
   private static void buildPatternPuzzle() {
      // Every table lookup uses Game.level + 1 as the level; it must be at least the first entry
      // of patternLevelTable or interpolateByte throws.
      final byte level = (byte)(Game.level + 1);
      final byte rowCount = interpolateByte(level, patternLevelTable, rowCountTable);
      Game.randomBetween(0, 1);
      final boolean hasExtra = interpolateByte(level, patternLevelTable, extraTable) != 0;
      optionCount = Game.randomBetween(3, 4);
      optionCount = interpolateByte(level, patternLevelTable, optionCountTable);
      slotCount = 4;
      slotCount = interpolateByte(level, patternLevelTable, slotCountTable);
      patternRows = new int[rowCount][];

      for(int i = 0; i < patternRows.length; ++i) {
         patternRows[i] = new int[4];
      }

      // One operator per gap, so rowCount rows have rowCount - 1 operators.
      rowOperators = new int[rowCount - 1];

      for(int i = 0; i < rowOperators.length; ++i) {
         rowOperators[i] = Game.randomBetween(12, 14);
      }

      boolean retry = true;

      while(retry) {
         retry = false;
         // typeIdx picks the gap after which the next row restarts as a copy of the base pattern;
         // that gap gets operator 14.
         final int typeIdx = Game.randomBetween(0, rowOperators.length - 1);
         int partialIdx;

         // With hasExtra a second, different gap is picked for operator 13, which needs at least
         // two gaps to exist. Without hasExtra partialIdx stays -1 and no gap gets 13.
         for(partialIdx = -1; hasExtra && (partialIdx < 0 || partialIdx == typeIdx); partialIdx = Game.randomBetween(0, rowOperators.length - 1)) {
         }

         for(int i = 0; i < rowOperators.length; ++i) {
            int type;
            if(i == typeIdx) {
               type = 14;
            } else if(i == partialIdx) {
               type = 13;
            } else {
               type = 12;
            }

            rowOperators[i] = type;
         }

         // Row 0 is a fresh random pattern; each later row is produced from the row before it,
         // except the row after typeIdx, which restarts from the base.
         final int[] base = randomPattern();
         System.arraycopy(base, 0, patternRows[0], 0, 4);

         for(int row = 0; row < patternRows.length - 1; ++row) {
            if(row == typeIdx) {
               System.arraycopy(base, 0, patternRows[row + 1], 0, 4);
            } else {
               // splitRow rewrites the current row as well as the next one, so a row's final
               // contents depend on both the gap before it and the gap after it.
               splitRow(patternRows[row], rowOperators[row], patternRows[row], patternRows[row + 1]);
            }
         }

         // Any row, the first and last included, can be hidden.
         hiddenRow = Game.randomBetween(0, patternRows.length - 1);
         final int[] answer = patternRows[hiddenRow];
         optionGrid = new int[optionCount][];

         // Every option starts as a copy of the answer; the wrong ones are then changed below.
         for(int option = 0; option < optionCount; ++option) {
            optionGrid[option] = new int[4];
            System.arraycopy(answer, 0, optionGrid[option], 0, 4);
         }

         answerIndex = Game.randomBetween(0, optionCount - 1);

         for(int option = 0; option < optionCount; ++option) {
            if(option != answerIndex) {
               boolean duplicate = true;

               // A wrong option gets one slot changed to a value unlike the answer's slot. Changes
               // accumulate across retries and each changed slot keeps a value unlike the
               // answer's, so the option always differs from the answer; the retry repeats while
               // it equals an earlier option.
               while(duplicate) {
                  final int randomIndex = Game.randomBetween(0, 3);
                  int value;

                  // Redraws until the value differs; randomSlot can always produce at least two
                  // values (-1 and variant 0) when slotCount is 1 or more.
                  while((value = randomSlot(randomIndex)) == answer[randomIndex]) {
                  }

                  optionGrid[option][randomIndex] = value;
                  duplicate = false;

                  for(int other = 0; other < option; ++other) {
                     if(optionGrid[option][0] == optionGrid[other][0] && optionGrid[option][1] == optionGrid[other][1] && optionGrid[option][2] == optionGrid[other][2] && optionGrid[option][3] == optionGrid[other][3]) {
                        duplicate = true;
                        break;
                     }
                  }
               }
            }
         }

         // The whole round is rebuilt if any row or option has all four slots empty.
         for(int row = 0; row < patternRows.length; ++row) {
            if(patternRows[row][0] == -1 && patternRows[row][1] == -1 && patternRows[row][2] == -1 && patternRows[row][3] == -1) {
               retry = true;
               break;
            }
         }

         for(int option = 0; option < optionCount; ++option) {
            if(optionGrid[option][0] == -1 && optionGrid[option][1] == -1 && optionGrid[option][2] == -1 && optionGrid[option][3] == -1) {
               retry = true;
               break;
            }
         }
      }

      // optionOffset restarts at 2 for the phase-8 drop; the cursor starts on the middle option,
      // e.g. option 2 of 4 or option 1 of 3.
      optionOffset = 2;
      Game.cursor = optionCount / 2;
   }

   /**
    * Computes the rows on both sides of one gap. desc is copied to buff first because callers pass
    * the same array as desc and rowA, and writing rowA would otherwise change later reads. Per
    * slot: operator 12 gives a filled slot to just one of the two rows, chosen at random; 13 keeps
    * it in rowA and empties it in rowB, and fills an empty slot in both rows with one new value
    * when randomBetween(0, 1) returns 0; 14 copies the slot to both. Under 12 an empty slot stays
    * empty in both.
    */
   private static void splitRow(final int[] desc, final int type, final int[] rowA, final int[] rowB) {
      final int[] buff = new int[4];
      System.arraycopy(desc, 0, buff, 0, 4);

      for(int i = 0; i < 4; ++i) {
         if(buff[i] < 0) {
            if(type == 12) {
               rowA[i] = -1;
               rowB[i] = -1;
            } else if(type == 13) {
               if(Game.randomBetween(0, 1) == 0) {
                  final int value = randomSlot(i);
                  rowA[i] = value;
                  rowB[i] = value;
               } else {
                  rowA[i] = -1;
                  rowB[i] = -1;
               }
            } else {
               rowA[i] = buff[i];
               rowB[i] = buff[i];
            }
         } else if(type == 12) {
            if(Game.randomBetween(0, 1) == 0) {
               rowA[i] = buff[i];
               rowB[i] = -1;
            } else {
               rowA[i] = -1;
               rowB[i] = buff[i];
            }
         } else if(type == 13) {
            rowA[i] = buff[i];
            rowB[i] = -1;
         } else {
            rowA[i] = buff[i];
            rowB[i] = buff[i];
         }
      }

   }

   /**
    * answerTime is reset before building, so the answer is timed from the new round.
    */
   private static void startPatternRound() {
      Game.answerTime = 0;
      buildPatternPuzzle();
   }

   private static void drawPatternGame() {
      // Rows are laid out from x = 120 - 65 * (rows - 1) / 2, each next row 64 px further (32 to
      // the operator, 32 more); with three rows the centers are 55, 119 and 183.
      int x = 120 - 65 * (patternRows.length - 1) / 2;

      for(int row = 0; row < patternRows.length; ++row) {
         // The hidden row shows placeholder frame 15 except in phase 7, where it is revealed.
         if(row == hiddenRow && Game.gamePhase != 7) {
            Game.sprites[0].drawParts(Game.graphics, 15, x, 96, 0, 0, 0);
         } else {
            drawPattern(patternRows[row], x, 96);
         }

         Game.graphics.setColor(11579568);
         Game.graphics.drawRect(x - 21, 75, 41, 41);
         final int operatorX = x + 32;
         if(row < rowOperators.length) {
            Game.sprites[0].drawParts(Game.graphics, rowOperators[row], operatorX, 96, 0, 0, 0);
         }

         x = operatorX + 32;
      }

      // Options sit 60 px apart around x 120: four options at 30, 90, 150 and 210.
      int optionX = 120 - 60 * (optionGrid.length - 1) / 2;

      for(int option = 0; option < optionGrid.length; ++option) {
         int height = 240;
         int frame;
         // The cursor option blinks between frames 16 and 17 every 10 blinkTick steps and shows 19
         // after a right answer; the others use 18.
         if(option == Game.cursor && Game.gamePhase != 8) {
            if(Game.gamePhase == 7) {
               frame = 19;
            } else {
               frame = Game.blinkTick % 20 < 10 ? 16 : 17;
            }
         } else {
            frame = 18;
         }

         // After a wrong answer the right option gets frame 17, while every other option loses its
         // frame and sinks by optionOffset.
         if(Game.gamePhase == 8) {
            if(option == answerIndex) {
               frame = 17;
            } else {
               height = 240 + optionOffset;
               frame = -1;
            }
         }

         if(frame != -1) {
            Game.sprites[0].drawParts(Game.graphics, frame, optionX, height, 0, 0, 0);
         }

         drawPattern(optionGrid[option], optionX, height);
         optionX += 60;
      }

      if(Game.gamePhase == 8) {
         // Grows the drop by 80% per draw, so the wrong options speed up as they leave the screen.
         optionOffset = optionOffset * 180 / 100;
      }

      drawBanner(Game.readString(Game.textData, 553), 169);
   }

   private static int[] randomPattern() {
      final int[] pattern = new int[4];

      for(int slot = 0; slot < 4; ++slot) {
         pattern[slot] = randomSlot(slot);
      }

      return pattern;
   }

   // Picks a random sprite index for the given slot, or -1 for an empty slot.
   private static int randomSlot(final int slot) {
      int value;
      // The value is variant * 4 + slot, so the four slots' frames interleave; variant -1 gives a
      // negative number, stored as -1 for empty. Example for slot 2: variant 1 gives 6, variant -1
      // gives -2 and becomes -1.
      if((value = Game.randomBetween(-1, slotCount - 1) * 4 + slot) < 0) {
         value = -1;
      }

      return value;
   }

   /**
    * The four slot frames are drawn over one another at one position; empty slots are skipped.
    */
   private static void drawPattern(final int[] pattern, final int x, final int y) {
      for(int slot = 0; slot < 4; ++slot) {
         int frame;
         if((frame = pattern[slot]) >= 0) {
            Game.sprites[0].drawParts(Game.graphics, frame, x, y, 0, 0, 0);
         }
      }

   }

   /**
    * The state argument selects the phase: 0 loads tables, 1 updates, 2 draws and 3 frees.
    * Game.gamePhase is the mini-game's own sub-state.
    */
   public static void runPatternGame(final int state) {
      if(state == 0) {
         // vars[0] is set to 0, vars[1] gets Game.level * 9 / 100 each round and vars[2] measures
         // paused time.
         Game.vars = new int[3];
         Game.startGame();

         try {
            // Five 100-byte tables at consecutive offsets; any read failure stops the game with a
            // RuntimeException.
            patternLevelTable = ResourceReader.readBytes("/BRBO/levels.dat", 1666, 100);
            rowCountTable = ResourceReader.readBytes("/BRBO/levels.dat", 1766, 100);
            extraTable = ResourceReader.readBytes("/BRBO/levels.dat", 1866, 100);
            optionCountTable = ResourceReader.readBytes("/BRBO/levels.dat", 1966, 100);
            slotCountTable = ResourceReader.readBytes("/BRBO/levels.dat", 2066, 100);
         } catch(Exception ex) {
            throw new RuntimeException("levels.dat not found");
         }

         Game.vars[0] = 0;
         Game.startQuiz(2, 0);
         CountdownScene.resetColors();
      }

      if(state == 1) {
         // Phase flow: 0 quiz, 2 ready, 3 builds a round, 4 passes straight to 9 where input is
         // read, 7 or 8 shows the result until Game.updateFlash reports done, then 3 builds the
         // next round.
         Game.gamePhase = Game.nextState;
         ++frameTicks;
         // Outside the pause phase, a granted pause request switches to phase 1 and restarts the
         // pause clock in vars[2].
         if(Game.gamePhase != 1) {
            if(Game.pauseRequested(true)) {
               Game.nextState = 1;
               Game.gamePhase = 1;
               Game.vars[2] = 0;
               Game.setSoftKeys(-5, -5);
               Game.onPause();
            }

            Game.updateGame();
         }

         switch(Game.gamePhase) {
         case 0:
            if(Game.updateQuiz()) {
               setPatternState(2);
            }
            break;
         case 1:
            // The pause ends after 1500 units of accumulated Game.frameDelta or on any key.
            Game.vars[2] = (int)(Game.vars[2] + Game.frameDelta);
            if(Game.vars[2] >= 1500 || (Game.keys | Game.repeatKeys) != 0) {
               Game.resume();
            }
            break;
         case 2:
            if(Game.updateReady()) {
               setPatternState(3);
            }
            break;
         case 3:
            Game.vars[1] = Game.level * 9 / 100;
            startPatternRound();
            setPatternState(4);
            break;
         case 4:
            setPatternState(9);
            break;
         case 7:
         case 8:
            if(Game.updateFlash()) {
               setPatternState(3);
            }
            break;
         case 9:
            updatePatternSelection();
            break;
         default:
            break;
         }
      }

      if(state == 2) {
         Game.drawBackground(Game.graphics, Game.readString(Game.textData, 2));
         Game.drawTimer();
         Game.drawGameHud();
         if(Game.gamePhase > 0) {
            Game.drawSoftKeys();
         }

         // Only phases 0, 1 and 2 draw the shared overlays; every other phase draws the puzzle,
         // and 7 and 8 add the result on top.
         if((Game.gamePhase == 2 || Game.gamePhase == 1 || Game.gamePhase == 0) && Game.gamePhase != 7 && Game.gamePhase != 8) {
            if(Game.gamePhase == 1) {
               Game.drawMessageBox();
            } else if(Game.gamePhase == 0) {
               Game.drawQuiz();
            } else {
               Game.drawReady();
            }
         } else {
            drawPatternGame();
         }

         if(Game.gamePhase == 7) {
            Game.drawResult(true);
         } else if(Game.gamePhase == 8) {
            Game.drawResult(false);
         }
      }

      // Drops the tables and round arrays before TextCanvas.collectGarbage; the next state 0 loads
      // everything again.
      if(state == 3) {
         patternLevelTable = null;
         rowCountTable = null;
         extraTable = null;
         optionCountTable = null;
         slotCountTable = null;
         patternRows = null;
         rowOperators = null;
         optionGrid = null;
         TextCanvas.collectGarbage();
      }

   }

   // Shuffles Game.vars[low..high) into random order.
   private static void sortRandomRange(final int low, final int high) {
      // Same random-key sort as pickRandomDistinct, moving the Game.vars entries in step with
      // their keys; an empty range changes nothing.
      final int off = low;
      final int len = high - low;
      final int[] values = new int[len];

      int swapped;
      int temp;
      int i;
      for(swapped = 0; swapped < values.length; ++swapped) {
         values[swapped] = (Game.random.nextInt() & Integer.MAX_VALUE) % 1000 + 0;
      }

      do {
         swapped = 0;

         for(temp = 0; temp < values.length - 1; ++temp) {
            if(values[temp] > values[temp + 1]) {
               i = values[temp];
               values[temp] = values[temp + 1];
               values[temp + 1] = i;
               i = Game.vars[off + temp];
               Game.vars[off + temp] = Game.vars[off + temp + 1];
               Game.vars[off + temp + 1] = i;
               swapped = 1;
               break;
            }
         }
      } while(swapped != 0);

   }

   // Splits an amount into coin indices, largest coins first; unused entries are -1.
   private static int[] coinBreakdown(final int amount) {
      // Greedy: each step takes the largest coin not above the remainder. For 68 that is 50, 10,
      // 5, 1, 1, 1, stored as types 4, 2, 1, 0, 0, 0. An amount of 0 or less returns all -1; the
      // caller redraws any split that reaches entry 10.
      final int types = coinValues.length;
      final int[] result = new int[20];

      for(int i = 0; i < 20; ++i) {
         result[i] = -1;
      }

      int pos = 0;
      int remaining = amount;

      // The 1-unit coin always fits a positive remainder, so every pass of the while loop takes
      // one coin.
      while(remaining > 0) {
         for(int j = 0; j < types; ++j) {
            final int value = coinValues[types - j - 1];
            if(value <= remaining) {
               remaining -= value;
               result[pos] = types - j - 1;
               ++pos;
               break;
            }
         }
      }

      return result;
   }

   // Replaces some coins with several smaller ones of the same total value while there is room.
   private static int mergeCoinSlots(final int[] slots) {
      // cnt is the number of coins, counted up to the first -1 among the first 10 entries.
      int cnt;
      for(cnt = 0; cnt < 10 && slots[cnt] >= 0; ++cnt) {
      }

      // Each case replaces a coin with smaller coins of equal total, appending them after cnt: a
      // 10 becomes 5 plus five 1s, or 5 plus 5 when there is less room; a 500 becomes four 100s
      // and two 50s, or five 100s. Appended coins are visited later in the same loop and may split
      // again. Example {10}: cnt goes from 1 to 6 and the slots read 5, 1, 1, 1, 1, 1.
      for(int i = 0; i < 10; ++i) {
         switch(slots[i]) {
         case 1:
            if(cnt + 5 < 10) {
               slots[i] = 0;
               slots[cnt++] = 0;
               slots[cnt++] = 0;
               slots[cnt++] = 0;
               slots[cnt++] = 0;
            }
            break;
         case 2:
            if(cnt + 6 < 10) {
               slots[i] = 1;
               slots[cnt++] = 0;
               slots[cnt++] = 0;
               slots[cnt++] = 0;
               slots[cnt++] = 0;
               slots[cnt++] = 0;
            } else if(cnt + 2 < 10) {
               slots[i] = 1;
               slots[cnt++] = 1;
            }
            break;
         case 3:
            if(cnt + 5 < 10) {
               slots[i] = 1;
               slots[cnt++] = 1;
               slots[cnt++] = 1;
               slots[cnt++] = 1;
               slots[cnt++] = 1;
            } else if(cnt + 2 < 10) {
               slots[i] = 2;
               slots[cnt++] = 1;
               slots[cnt++] = 1;
               slots[cnt++] = 1;
            } else if(cnt + 3 < 10) {
               slots[i] = 2;
               slots[cnt++] = 2;
               slots[cnt++] = 1;
            }
            break;
         case 4:
            if(cnt + 5 < 10) {
               slots[i] = 2;
               slots[cnt++] = 2;
               slots[cnt++] = 2;
               slots[cnt++] = 2;
               slots[cnt++] = 2;
            } else if(cnt + 3 < 10) {
               slots[i] = 3;
               slots[cnt++] = 2;
               slots[cnt++] = 2;
               slots[cnt++] = 1;
            } else if(cnt + 2 < 10) {
               slots[i] = 3;
               slots[cnt++] = 3;
            }
            break;
         case 5:
            if(cnt + 5 < 10) {
               slots[i] = 4;
               slots[cnt++] = 3;
               slots[cnt++] = 2;
               slots[cnt++] = 2;
               slots[cnt++] = 1;
            } else if(cnt + 3 < 10) {
               slots[i] = 4;
               slots[cnt++] = 3;
               slots[cnt++] = 3;
            } else if(cnt + 2 < 10) {
               slots[i] = 4;
               slots[cnt++] = 4;
            }
            break;
         case 6:
            if(cnt + 6 < 10) {
               slots[i] = 5;
               slots[cnt++] = 5;
               slots[cnt++] = 5;
               slots[cnt++] = 5;
               slots[cnt++] = 4;
               slots[cnt++] = 4;
            } else if(cnt + 5 < 10) {
               slots[i] = 5;
               slots[cnt++] = 5;
               slots[cnt++] = 5;
               slots[cnt++] = 5;
               slots[cnt++] = 5;
            }
            break;
         case 7:
            if(cnt + 5 < 2) {
               slots[i] = 6;
               slots[cnt++] = 6;
            }
            break;
         default:
            break;
         }
      }

      return cnt;
   }

   /**
    * Maps a coin type to two frame numbers: first selects the frame drawn 2 px offset on
    * sprites[4], otherwise the frame on sprites[0]. Types 0 to 2 give 2/0, 3 gives 3/1, 4 and 6
    * give 4/2, 5 gives 5/3, any other 0/0.
    */
   private static int coinSpriteFrame(final int level, final boolean first) {
      if(first) {
         if(level <= 2) {
            return 2;
         } else if(level == 3) {
            return 3;
         } else if(level == 4) {
            return 4;
         } else if(level == 6) {
            return 4;
         } else {
            return level == 5 ? 5 : 0;
         }
      } else if(level <= 2) {
         return 0;
      } else if(level == 3) {
         return 1;
      } else if(level == 4) {
         return 2;
      } else if(level == 6) {
         return 2;
      } else {
         return level == 5 ? 3 : 0;
      }
   }

   // Places the coins of one side at their resting positions before they fall.
   private static void scatterCoins(final int side) {
      if(side == 0) {
         // Side 0 uses the left count vars[2] and panel x vars[24]; side 1 uses vars[3] and
         // vars[25]. Coins sit in two columns 42 px apart, with 16.16 x at vars[28..], y at 38..,
         // x speed at 48.. and y speed at 58..; both sides share these slots, so only one side can
         // fall at a time. With vars[24] = 0, coin 3 starts at column 1, row 1: x 71, y 96.
         final int left = Game.vars[24] + 4 + 4 + 21;
         for(int i = 0; i < Game.vars[2]; ++i) {
            final int col = i & 1;
            final int row = i >> 1;
            final int x = left + col * 42;
            final int y = 54 + row * 42;
            Game.vars[28 + i] = toFixed(x);
            Game.vars[38 + i] = toFixed(y);
            Game.vars[48 + i] = 0;
            Game.vars[58 + i] = 0;
         }
         return;
      }

      final int left = Game.vars[25] + 4 + 4 + 21;
      for(int i = 0; i < Game.vars[3]; ++i) {
         final int col = i & 1;
         final int row = i >> 1;
         final int x = left + col * 42;
         final int y = 54 + row * 41;
         Game.vars[28 + i] = toFixed(x);
         Game.vars[38 + i] = toFixed(y);
         Game.vars[48 + i] = 0;
         Game.vars[58 + i] = 0;
      }

   }

   public static void runCoinGame(final int state) {
      if(state == 0) {
         // vars layout: 1 pause clock, 2 and 3 coin counts of the left and right side, 4..13 and
         // 14..23 their coin types, 24 and 25 panel x positions, 26 and 27 side totals, 28..67
         // falling-coin physics, 68 a draw counter.
         Game.vars = new int[69];

         try {
            // Seven tables of 98 entries; a read failure is only printed, and setup continues with
            // whatever the fields hold.
            levelIndexTable = ResourceReader.readBytes("/BRBO/levels.dat", 882, 98);
            tableG = ResourceReader.readBytes("/BRBO/levels.dat", 980, 98);
            tableH = ResourceReader.readBytes("/BRBO/levels.dat", 1078, 98);
            tableI = ResourceReader.readBytes("/BRBO/levels.dat", 1176, 98);
            tableJ = ResourceReader.readBytes("/BRBO/levels.dat", 1274, 98);
            minAmountTable = ResourceReader.readShorts("/BRBO/levels.dat", 1372, 98);
            amountSpreadTable = ResourceReader.readBytes("/BRBO/levels.dat", 1568, 98);
         } catch(Exception ex) {
            System.out.println(new StringBuffer().append("An exception ocurred: ").append(ex.getMessage()).toString());
         }

         System.gc();
         Game.startGame();
         Game.vars[0] = 0;
         Game.startQuiz(2, 0);
         CountdownScene.resetColors();
         // Two answer cells 40x41 at y 267 with a 60 px gap, centered (align 0) so they start at x
         // 50 and 150, labelled with texts 304 and 305; arrow mode 1 puts arrows above and below
         // the selected cell.
         setupLabels(0, 267, 40, 41, 60, 0, 65280, 3234923, 4622781, 12969983, 0, Game.bankSprites[3], 4, Game.bankSprites[3], 4, 1);
         addLabel(Game.readString(Game.textData, 304));
         addLabel(Game.readString(Game.textData, 305));
         Game.setSoftKeys(-5, -5);
      }

      if(state == 1) {
         // Phase flow: 0 quiz, 2 ready, 3 deals a round, 4 moves the panels on screen, 6 reads the
         // answer, 7 or 8 animates falling coins until Game.updateFlash reports done, 5 moves the
         // panels away and returns to 3.
         Game.gamePhase = Game.nextState;
         if(Game.gamePhase != 1) {
            if(Game.pauseRequested(Game.gamePhase == 6)) {
               Game.nextState = 1;
               Game.gamePhase = 1;
               Game.vars[1] = 0;
               Game.setSoftKeys(-5, -5);
               Game.onPause();
            }

            Game.updateGame();
         }

         switch(Game.gamePhase) {
         case 0:
            if(Game.updateQuiz()) {
               Game.nextState = 2;
            }
            break;
         case 1:
            Game.vars[1] = (int)(Game.vars[1] + Game.frameDelta);
            if(Game.vars[1] >= 1500 || (Game.keys | Game.repeatKeys) != 0) {
               Game.resume();
            }
            break;
         case 2:
            if(Game.updateReady()) {
               Game.nextState = 3;
            }
            break;
         case 3: {
            // Table key level * 98 / 100 + 1: level 50 gives 50, level 0 gives 1.
            final byte tier = (byte)(Game.level * tableG.length / 100 + 1);
            interpolateByte(tier, levelIndexTable, tableG);
            interpolateByte(tier, levelIndexTable, tableH);
            interpolateByte(tier, levelIndexTable, tableI);
            interpolateByte(tier, levelIndexTable, tableJ);
            minAmount = interpolateShort(tier, levelIndexTable, minAmountTable);
            amountSpread = interpolateByte(tier, levelIndexTable, amountSpreadTable);

            int[] leftCoins;
            int[] rightCoins;
            do {
               int leftAmount;
               int rightAmount;
               // Both amounts are drawn from minAmount..minAmount+amountSpread inclusive and redrawn
               // until they differ, so the round always has a correct answer. If amountSpread is 0
               // this never ends. Amounts that take more than 10 coins on either side are drawn
               // again.
               for(rightAmount = leftAmount = minAmount + ((Game.random.nextInt() & Integer.MAX_VALUE) % (amountSpread + 1 - 0) + 0); leftAmount == rightAmount; rightAmount = minAmount + ((Game.random.nextInt() & Integer.MAX_VALUE) % (amountSpread + 1 - 0) + 0)) {
               }

               leftCoins = coinBreakdown(leftAmount);
               rightCoins = coinBreakdown(rightAmount);
            } while(leftCoins[10] >= 0 || rightCoins[10] >= 0);

            // From level 34 one side's coins are split into smaller ones; random % 20 above 10
            // (11..19) picks the left side.
            if(Game.level >= 34) {
               if((Game.random.nextInt() & Integer.MAX_VALUE) % 20 + 0 > 10) {
                  mergeCoinSlots(leftCoins);
               } else {
                  mergeCoinSlots(rightCoins);
               }
            }

            Game.vars[2] = 0;
            Game.vars[3] = 0;
            Game.vars[26] = 0;
            Game.vars[27] = 0;

            // Totals are summed from the coins themselves; mergeCoinSlots keeps values, so they
            // still equal the drawn amounts.
            for(int i = 0; i < 10 && leftCoins[i] >= 0; ++i) {
               Game.vars[4 + i] = leftCoins[i];
               Game.vars[26] += coinValues[Game.vars[4 + i]];
               ++Game.vars[2];
            }

            for(int i = 0; i < 10 && rightCoins[i] >= 0; ++i) {
               Game.vars[14 + i] = rightCoins[i];
               Game.vars[27] += coinValues[Game.vars[14 + i]];
               ++Game.vars[3];
            }

            if(Game.level >= 67) {
               // From level 67 each side's coins are shuffled, so they are no longer ordered by
               // size.
               sortRandomRange(4, 4 + Game.vars[2]);
               sortRandomRange(14, 14 + Game.vars[3]);
            }

            // Panels start off screen at x -100 and 240; phase 4 places them at 0 and 143 and
            // resets the answer timer.
            Game.vars[24] = -100;
            Game.vars[25] = 240;
            Game.nextState = 4;
            break;
         }
         case 4:
            Game.vars[24] = 0;
            Game.vars[25] = 143;
            Game.answerTime = 0;
            Game.nextState = 6;
            break;
         case 5:
            Game.vars[24] = -100;
            Game.vars[25] = 240;
            Game.nextState = 3;
            break;
         case 6:
            Game.moveCursor(0, 2);
            if(Game.hintActive) {
               Game.showHint(7);
            }

            if((Game.keys & 262176) != 0) {
               Game.idleTime = 0;
               // Cursor 0 is right when the left total is larger, cursor 1 when it is smaller;
               // with a hint active cursor 1 always counts as right. Outside that case the coins
               // that fall are those of the side with the smaller total.
               if(Game.cursor == 0) {
                  if(Game.vars[26] > Game.vars[27]) {
                     Game.nextState = 7;
                     Game.answer(true);
                     scatterCoins(1);
                  } else {
                     Game.nextState = 8;
                     Game.answer(false);
                     scatterCoins(0);
                  }
               } else if(Game.vars[26] < Game.vars[27] || Game.hintActive) {
                  Game.nextState = 7;
                  Game.answer(true);
                  scatterCoins(0);
               } else {
                  Game.nextState = 8;
                  Game.answer(false);
                  scatterCoins(1);
               }
            }
            break;
         case 7:
         case 8:
            // Each step coin i gains (i + 1) * 8 px of downward speed, so later coins fall faster.
            // At the floor y 222 the speed reverses at 0.8 of its size (52428 / 65536) but never
            // below 5 px upward; 40 px down becomes about 32 px up. The first bounce also gives a
            // random sideways speed of 10..20 px in either direction.
            for(int i = 0; i < 10; ++i) {
               Game.vars[58 + i] += toFixed((i + 1) * 8);
               Game.vars[38 + i] += Game.vars[58 + i];
               Game.vars[28 + i] += Game.vars[48 + i];
               if(fromFixed(Game.vars[38 + i]) > 222) {
                  Game.vars[38 + i] = toFixed(222);
                  int bounce;
                  if((bounce = -fixedMul(Game.vars[58 + i], 52428)) > -327680) {
                     bounce = -327680;
                  }

                  Game.vars[58 + i] = bounce;
                  if(Game.vars[48 + i] == 0) {
                     int speed = (Game.random.nextInt() & Integer.MAX_VALUE) % 11 + 10;
                     if((Game.random.nextInt() & Integer.MAX_VALUE) % 11 + 0 < 5) {
                        speed = -speed;
                     }

                     Game.vars[48 + i] = toFixed(speed);
                  }
               }
            }

            if(Game.updateFlash()) {
               Game.nextState = 5;
            }
            break;
         default:
            break;
         }
      }

      if(state == 2) {
         Game.drawBackground(Game.graphics, Game.readString(Game.textData, 5));
         Game.drawTimer();
         Game.drawGameHud();
         // Phases 3 to 8 draw the scene; 0, 1 and 2 draw only their overlay.
         if(Game.gamePhase != 4 && Game.gamePhase != 5 && Game.gamePhase != 6 && Game.gamePhase != 7 && Game.gamePhase != 8 && Game.gamePhase != 3) {
            if(Game.gamePhase == 1) {
               Game.drawMessageBox();
            } else if(Game.gamePhase == 0) {
               Game.drawQuiz();
            } else if(Game.gamePhase == 2) {
               Game.drawReady();
            }
         } else {
            ++Game.vars[68];
            drawLabelRow(false);
            Game.graphics.setClip(0, 0, 240, 320);
            Game.sprites[2].drawParts(Game.graphics, 0, Game.vars[24], 28, 0, 0, 0);
            // Each panel draws its coins at rest in a grid of two columns 42 px apart and rows 41
            // px apart from y 49, except that in phases 7 and 8 the side with the smaller total is
            // drawn at its falling positions, clipped to its 100 px panel, and in phase 5 that
            // side is not drawn.
            if(Game.gamePhase != 8 && Game.gamePhase != 7 || Game.vars[26] >= Game.vars[27]) {
               if(Game.vars[26] >= Game.vars[27] || Game.gamePhase != 5) {
                  final int left = Game.vars[24] + 4 + 21 - 1;

                  for(int i = 0; i < Game.vars[2]; ++i) {
                     final int col = i & 1;
                     final int row = i >> 1;
                     final int x = left + col * 42;
                     final int y = 49 + row * 41;
                     final int coin = Game.vars[4 + i];
                     final int color = cellColorIndex[coin];
                     Game.sprites[4].drawParts(Game.graphics, coinSpriteFrame(0 + coin, true), x + 2, y + 2, 0, 0, 0);
                     Game.sprites[0].currentPalette = color;
                     Game.sprites[0].drawParts(Game.graphics, coinSpriteFrame(0 + coin, false), x, y, 0, 0, 0);
                     Game.sprites[1].currentPalette = color;
                     Game.sprites[1].drawParts(Game.graphics, 0 + coin, x, y, 0, 0, 0);
                  }
               }
            } else {
               Game.graphics.setClip(Game.vars[24] + 0, 28, 100, 219);

               for(int i = 0; i < Game.vars[2]; ++i) {
                  final int coin = Game.vars[4 + i];
                  final int color = cellColorIndex[coin];
                  Game.sprites[0].currentPalette = color;
                  Game.sprites[4].drawParts(Game.graphics, coinSpriteFrame(0 + coin, true), fromFixed(Game.vars[28 + i]) + 2 + 0, fromFixed(Game.vars[38 + i]) + 2, 0, 0, 0);
                  Game.sprites[0].drawParts(Game.graphics, coinSpriteFrame(0 + coin, false), fromFixed(Game.vars[28 + i]) + 0, fromFixed(Game.vars[38 + i]), 0, 0, 0);
                  Game.sprites[1].drawParts(Game.graphics, 0 + coin, fromFixed(Game.vars[28 + i]) + 0, fromFixed(Game.vars[38 + i]), 0, 0, 0);
               }

               Game.graphics.setClip(0, 0, 240, 320);
            }

            Game.sprites[3].drawParts(Game.graphics, 0, Game.vars[25], 28, 0, 0, 0);
            if(Game.gamePhase != 8 && Game.gamePhase != 7 || Game.vars[26] <= Game.vars[27]) {
               if(Game.vars[26] <= Game.vars[27] || Game.gamePhase != 5) {
                  final int left = Game.vars[25] + 4 + 4 + 21 - 0 + 0;

                  for(int i = 0; i < Game.vars[3]; ++i) {
                     final int col = i & 1;
                     final int row = i >> 1;
                     final int x = left + col * 42;
                     final int y = 49 + row * 41;
                     final int coin = Game.vars[14 + i];
                     final int color = cellColorIndex[coin];
                     Game.sprites[4].drawParts(Game.graphics, coinSpriteFrame(0 + coin, true), x + 2, y + 2, 0, 0, 0);
                     Game.sprites[0].currentPalette = color;
                     Game.sprites[0].drawParts(Game.graphics, coinSpriteFrame(0 + coin, false), x, y, 0, 0, 0);
                     Game.sprites[1].currentPalette = color;
                     Game.sprites[1].drawParts(Game.graphics, 0 + coin, x, y, 0, 0, 0);
                  }
               }
            } else {
               Game.graphics.setClip(Game.vars[25] - 0 + 0, 28, 100, 219);

               for(int i = 0; i < Game.vars[3]; ++i) {
                  final int coin = Game.vars[14 + i];
                  final int color = cellColorIndex[coin];
                  Game.sprites[4].drawParts(Game.graphics, coinSpriteFrame(0 + coin, true), fromFixed(Game.vars[28 + i]) + 2 - 0, fromFixed(Game.vars[38 + i]) + 2, 0, 0, 0);
                  Game.sprites[0].currentPalette = color;
                  Game.sprites[0].drawParts(Game.graphics, coinSpriteFrame(0 + coin, false), fromFixed(Game.vars[28 + i]) - 0, fromFixed(Game.vars[38 + i]), 0, 0, 0);
                  Game.sprites[1].currentPalette = color;
                  Game.sprites[1].drawParts(Game.graphics, 0 + coin, fromFixed(Game.vars[28 + i]) - 0, fromFixed(Game.vars[38 + i]), 0, 0, 0);
               }

               Game.graphics.setClip(0, 0, 240, 320);
            }

            if(Game.gamePhase == 7) {
               Game.drawResult(true);
            } else if(Game.gamePhase == 8) {
               Game.drawResult(false);
            }

            if(Game.gamePhase == 6) {
               // The question banner shows only while an answer is awaited.
               drawBannerWithHeight(Game.readString(Game.textData, 238), 252, TextCanvas.textHeight - 2);
            }
         }

         if(Game.gamePhase > 0) {
            Game.drawSoftKeys();
         }

         ++coinTicks;
      }

      if(state == 3) {
         tableG = null;
         tableH = null;
         tableI = null;
         tableJ = null;
         TextCanvas.collectGarbage();
      }

   }

   private static void setupJumpRound() {
      // Table key level * itemCountTable.length / 100 + 1, the same formula as the coin game.
      final byte tier = (byte)(Game.level * itemCountTable.length / 100 + 1);
      itemCount = interpolateByte(tier, levelIndexTable, itemCountTable);
      wobbleRange = interpolateByte(tier, levelIndexTable, wobbleRangeTable);
      minDistance = interpolateByte(tier, levelIndexTable, minDistanceTable);
      maxDistance = interpolateByte(tier, levelIndexTable, maxDistanceTable);
      massScale = interpolateInt(tier, levelIndexTable, massScaleTable);
      randRange = interpolateShort(tier, levelIndexTable, randRangeTable);
      if(tier >= 25) {
         Game.random.nextInt();
      }

      // In gameMode 1 any question type may come up: a draw of 4 becomes 4..8 and limits the round
      // to five jumpers, and above level 89 the key-order types 2 and 3 are drawn again. Other
      // game modes use type 0, or 0 or 1 from table key 25.
      if(Game.gameMode == 1) {
         do {
            mode = Game.randomBetween(0, 4);
            if(mode == 4) {
               mode += Game.randomBetween(0, 4);
               itemCount = Math.min(itemCount, 5);
            }
         } while(Game.level > 89 && (mode == 2 || mode == 3));
      } else if(tier >= 25) {
         mode = Game.randomBetween(0, 1) == 0 ? 0 : 1;
      } else {
         mode = 0;
      }

      // Clearing hitIndex lets the new round accept one press.
      hitIndex = -1;
      final int count = itemCount;
      // vars layout per jumper i (nine at most): 3+i x, 12+i y, 21+i x speed, 30+i vertical speed,
      // 39+i animation, 48+i animation frame, 57+i start y, 66+i distance copy, 75+i position in
      // waveTable, 84+i kind, 102+i key, 111+i acceleration; vars[2] holds the count.
      Game.vars[2] = count;
      int upper;
      // Distances are drawn without repeats from [minDistance, 90% of maxDistance]. The upper bound
      // is widened so that at least count values exist and pickRandomDistinct cannot return null.
      if((upper = maxDistance * 90 / 100 + 1) < minDistance + count + 1) {
         // Example: minDistance 10, maxDistance 10 and 5 jumpers give 10 * 90 / 100 + 1 = 10,
         // raised to 16, so the candidates are 10..15.
         upper = minDistance + count + 1;
      }

      final int[] distances = pickRandomDistinct(minDistance, upper, count);

      // A distance turns negative when random % 1000 exceeds 500.
      for(int i = 0; i < count; ++i) {
         if((Game.random.nextInt() & Integer.MAX_VALUE) % 1000 + 0 > 500) {
            distances[i] = -distances[i];
         }
      }

      for(int i = 0; i < count; ++i) {
         // Acceleration is massScale plus a random whole number 0..randRange-1 shifted into 16.16;
         // randRange must be positive or the modulo divides by zero.
         Game.vars[111 + i] = massScale + ((Game.random.nextInt() & Integer.MAX_VALUE) % (randRange - 0) + 0 << 16);
      }

      int farthest = -1;
      int farthestSquare = -9999;

      // The jumper with the largest distance magnitude is found by comparing squares; on a tie the
      // first one wins.
      for(int i = 0; i < count; ++i) {
         if(distances[i] * distances[i] > farthestSquare) {
            farthest = i;
            farthestSquare = distances[i] * distances[i];
         }
      }

      // The farthest jumper is pushed out to exactly maxDistance, keeping its sign.
      if(distances[farthest] > 0) {
         distances[farthest] = maxDistance;
      } else {
         distances[farthest] = -maxDistance;
      }

      for(int i = 0; i < count; ++i) {
         // x is random in 24..215 and kind selects one of two sprite sets; every jumper starts at
         // y 132.
         final int x = (Game.random.nextInt() & Integer.MAX_VALUE) % 192 + 24;
         final int kind = (Game.random.nextInt() & Integer.MAX_VALUE) % 1000 + 0 < 500 ? 0 : 1;
         final int fixedX = x << 16;
         final int fixedY = 132 << 16;
         Game.vars[3 + i] = fixedX;
         Game.vars[12 + i] = fixedY;
         Game.vars[57 + i] = fixedY;
         if(wobbleRange > 0) {
            // A signed horizontal speed in -wobbleRange..wobbleRange.
            Game.vars[21 + i] = (Game.random.nextInt() & Integer.MAX_VALUE) % (wobbleRange * 2 + 1) - wobbleRange << 16;
         } else {
            Game.vars[21 + i] = 0;
         }

         // Vertical speed starts at 130 + distance in 16.16, since the shift applies after the
         // addition: distance -40 gives 90 px.
         Game.vars[30 + i] = 130 + distances[i] << 16;
         Game.vars[66 + i] = Game.vars[30 + i];
         Game.vars[84 + i] = kind;
         Game.vars[75 + i] = 0;
         Game.vars[93 + i] = 0;
         if(Game.vars[84 + i] == 0) {
            // Idle animation 2 for kind 0 and 0 for kind 1; drawJumpGame returns to these after
            // every other animation.
            Game.vars[39 + i] = 2;
         } else {
            Game.vars[39 + i] = 0;
         }

         Game.vars[48 + i] = 0;
      }

      // Sets phase 4 at once; buildJumpPaths must still run afterwards because it turns the speeds
      // in vars[30..] into paths.
      Game.nextState = 4;
      Game.gamePhase = 4;
      vanishing = false;
   }

   // Precomputes each jumper's arc into waveTable and picks the jumper that answers the current question.
   private static void buildJumpPaths() {
      short pathPos = 0;
      // A random permutation of the jumper indices, used to stagger where each jumper starts on
      // its arc.
      final int[] order = pickRandomDistinct(0, Game.vars[2], Game.vars[2]);
      final int[] keys = new int[9];

      // keys becomes a permutation of 0..8 through 50 random swaps; key k responds to bit k + 1 of
      // Game.keys (2 << k).
      for(int i = 0; i < keys.length; ++i) {
         keys[i] = i;
      }

      for(int i = 0; i < 50; ++i) {
         final int first = Game.randomBetween(0, keys.length - 1);
         final int second = Game.randomBetween(0, keys.length - 1);
         final int temp = keys[first];
         keys[first] = keys[second];
         keys[second] = temp;
      }

      // For question types 4..8, each entry holding 3, 6, 7 or 8 is swapped with later entries
      // until it holds another key, so the first five keys are 0, 1, 2, 4 and 5 in some order;
      // these rounds have at most five jumpers.
      if(mode >= 4) {
         for(int i = 0; i < keys.length; ++i) {
            for(int j = i + 1; j < keys.length && (keys[i] == 3 || keys[i] == 6 || keys[i] == 7 || keys[i] == 8); ++j) {
               final int temp = keys[i];
               keys[i] = keys[j];
               keys[j] = temp;
            }
         }
      }

      for(int i = 0; i < Game.vars[2]; ++i) {
         // Each arc starts at the ground, 240 px in 16.16, raised by 18 px for kind 0 or 24 px for
         // kind 1.
         startPhase[i] = pathPos;
         final int ground = 15728640;
         Game.vars[30 + i] = -Game.vars[30 + i];
         int y;
         if(Game.vars[84 + i] == 0) {
            y = ground - 1179648;
         } else {
            y = ground - 1572864;
         }

         // The speed is made upward and one y per step is recorded until it stops rising, so an
         // arc holds only the climb and updateJump plays it backwards for the fall. Speed 90 px
         // with acceleration 64 px gains about 3.97 px per step and records 23 entries, positions
         // 0..22.
         do {
            waveTable[pathPos] = (short)(y >> 16);
            Game.vars[30 + i] += Game.vars[111 + i] * physicsScale / 1000;
            y += Game.vars[30 + i] * physicsScale / 1000;
            ++pathPos;
         } while(Game.vars[30 + i] < 0);

         endPhase[i] = (short)(pathPos - 1);
         // Start position = startPhase + order * length / count: with three jumpers and an arc of
         // 0..22, order 2 starts at 14.
         Game.vars[75 + i] = startPhase[i] + order[i] * (endPhase[i] - startPhase[i]) / Game.vars[2];
         Game.vars[12 + i] = waveTable[Game.vars[75 + i]] << 16;
      }

      answerJumper = -1;
      int lowestTop = 999;
      int highestTop = -999;
      int lowestKey = 999;
      int highestKey = -999;

      // Mode 0 takes the jumper whose apex top is highest on screen (smallest y), mode 1 the
      // lowest, modes 2 and 3 the largest and smallest key, first one winning ties. Modes 4..8
      // make jumper 0 the answer with a fixed key, handing keys[0]'s old value to whichever later
      // entry held that key, so all keys stay distinct.
      for(int i = 0; i < Game.vars[2]; ++i) {
         Game.vars[102 + i] = keys[i];
         final int halfHeight = Game.vars[84 + i] == 0 ? 18 : 24;
         if(mode == 0 && waveTable[endPhase[i]] - halfHeight < lowestTop) {
            lowestTop = waveTable[endPhase[i]] - halfHeight;
            answerJumper = i;
         } else if(mode == 1 && waveTable[endPhase[i]] + halfHeight > highestTop) {
            highestTop = waveTable[endPhase[i]] + halfHeight;
            answerJumper = i;
         } else if(mode == 2 && Game.vars[102 + i] > highestKey) {
            highestKey = Game.vars[102 + i];
            answerJumper = i;
         } else if(mode == 3 && Game.vars[102 + i] < lowestKey) {
            lowestKey = Game.vars[102 + i];
            answerJumper = i;
         } else if(i == 0) {
            if(mode == 4) {
               answerJumper = i;
               Game.vars[102 + i] = 0;
            } else if(mode == 7) {
               answerJumper = i;
               Game.vars[102 + i] = 5;
            } else if(mode == 8) {
               answerJumper = i;
               Game.vars[102 + i] = 4;
            } else if(mode == 6) {
               answerJumper = i;
               Game.vars[102 + i] = 2;
            } else if(mode == 5) {
               answerJumper = i;
               Game.vars[102 + i] = 1;
            }

            for(int j = 1; j < keys.length; ++j) {
               if(keys[j] == Game.vars[102 + i]) {
                  keys[j] = keys[0];
                  break;
               }
            }
         }
      }

   }

   private static void drawJumpGame() {
      Game.sprites[2].drawParts(Game.graphics, 0, 0, 232, 0, 0, 0);
      final int clipX = Game.graphics.getClipX();
      final int clipY = Game.graphics.getClipY();
      final int clipWidth = Game.graphics.getClipWidth();
      final int clipHeight = Game.graphics.getClipHeight();
      // Figures are clipped to the play area above the water line.
      Game.graphics.setClip(0, 26, 240, 239);

      for(int i = 0; i < Game.vars[2]; ++i) {
         // Animation -1 marks a jumper that has vanished.
         if(Game.vars[39 + i] != -1) {
            final int x = Game.vars[3 + i] >> 16;
            final int y = Game.vars[12 + i] >> 16;
            // Key label frame 21 + key for kind 0, 12 + key for kind 1.
            int label = 12 + Game.vars[102 + i];
            if(Game.vars[84 + i] == 0) {
               label = 21 + Game.vars[102 + i];
            }

            final int animFrame = Game.vars[48 + i] % Game.sprites[0].getAnimLength(Game.vars[39 + i]);
            Game.sprites[0].drawFrame(Game.graphics, Game.vars[39 + i], animFrame, x, y, 0, 0, 0);
            if(Game.vars[39 + i] != 4) {
               Game.sprites[0].drawParts(Game.graphics, label, x, y, 0, 0, 0);
            }

            // The highlighted jumper flashes palette 0/1 only while its animation id is below 4; a
            // wrongly pressed jumper flashes 2/3.
            if(i == highlightIndex) {
               if(Game.vars[39 + i] < 4) {
                  Game.sprites[1].currentPalette = (int)(0L + (frameCount & 1L));
                  Game.sprites[1].drawFrame(Game.graphics, Game.vars[39 + i], animFrame, x, y, 0, 0, 0);
               }
            } else if(i == wrongJumper) {
               Game.sprites[1].currentPalette = (int)(2L + (frameCount & 1L));
               Game.sprites[1].drawFrame(Game.graphics, Game.vars[39 + i], animFrame, x, y, 0, 0, 0);
            }
         }
      }

      // Mirrored reflection below the water line.
      Game.graphics.setClip(0, 232, 240, 37);
      final int savedPalette = Game.sprites[0].currentPalette;
      Game.sprites[0].currentPalette = 1;

      for(int i = 0; i < Game.vars[2]; ++i) {
         if(Game.vars[39 + i] != -1) {
            final int x = Game.vars[3 + i] >> 16;
            // Reflection y mirrors around y 240: a jumper at 200 is drawn at 280.
            final int y = 240 + (240 - (Game.vars[12 + i] >> 16));
            int label = 12 + Game.vars[102 + i];
            if(Game.vars[84 + i] == 0) {
               label = 21 + Game.vars[102 + i];
            }

            Game.sprites[0].drawFrame(Game.graphics, Game.vars[39 + i], Game.vars[48 + i] % Game.sprites[0].getAnimLength(Game.vars[39 + i]), x, y, 0, 0, 0);
            if(Game.vars[39 + i] != 4) {
               Game.sprites[0].drawParts(Game.graphics, label, x, y, 2, 0, 0);
            }

            // Reaching the start of its arc starts the take-off animation, 3 for kind 0 and 1 for
            // kind 1; this check sits in the reflection loop, so it runs once per draw.
            if(Game.vars[39 + i] != -1 && Game.vars[39 + i] != 4 && Game.vars[75 + i] == startPhase[i]) {
               Game.vars[39 + i] = Game.vars[84 + i] == 0 ? 3 : 1;
               Game.vars[48 + i] = 0;
            }
         }
      }

      Game.sprites[0].currentPalette = savedPalette;
      Game.graphics.setClip(clipX, clipY, clipWidth, clipHeight);

      // Advances animations: when one ends, animation 4 removes the jumper (-1) and any other
      // returns to its idle animation.
      for(int i = 0; i < Game.vars[2]; ++i) {
         if(Game.vars[39 + i] != -1) {
            int animFrame = Game.vars[48 + i];
            ++animFrame;
            if(animFrame >= Game.sprites[0].getAnimLength(Game.vars[39 + i])) {
               if(Game.vars[39 + i] == 4) {
                  Game.vars[39 + i] = -1;
               } else {
                  Game.vars[39 + i] = Game.vars[84 + i] == 0 ? 2 : 0;
               }

               animFrame = 0;
            }

            Game.vars[48 + i] = animFrame;
         }
      }

      drawBanner(jumpHint(), 290);
   }

   /**
    * Types 4..8 share text 243 with "%1" replaced by the marked-up name from jumpColorName.
    */
   private static String jumpHint() {
      switch(mode) {
      case 0:
         return Game.readString(Game.textData, 239);
      case 1:
         return Game.readString(Game.textData, 240);
      case 2:
         return Game.readString(Game.textData, 241);
      case 3:
         return Game.readString(Game.textData, 242);
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
         return Game.replaceFirst(Game.readString(Game.textData, 243), "%1", jumpColorName());
      default:
         return "?";
      }
   }

   /**
    * Wraps the name in "^" markers followed by a hex palette index, switching back to 6
    * afterwards; type 6 gives "^a" + name + "^6".
    */
   private static String jumpColorName() {
      int textId = -1;
      int color = 6;
      switch(mode) {
      case 4:
         textId = 272;
         color = 2;
         break;
      case 5:
         textId = 270;
         color = 4;
         break;
      case 6:
         textId = 266;
         color = 10;
         break;
      case 7:
         textId = 267;
         color = 12;
         break;
      case 8:
         textId = 269;
         color = 3;
         break;
      default:
         break;
      }

      return new StringBuffer().append("^").append(Integer.toHexString(color)).append(Game.readString(Game.textData, textId)).append("^").append(Integer.toHexString(6)).toString();
   }

   /**
    * Each jumper's phase runs from startPhase to startPhase + 2 * length; past endPhase the arc is
    * read mirrored (2 * end - phase + 1), so the figure falls back. With an arc 0..22, phase 23
    * reads 22, phase 30 reads 15, and phase 44 reads 1 and then wraps to 0.
    */
   private static void updateJump() {
      for(int i = 0; i < Game.vars[2]; ++i) {
         if(Game.vars[39 + i] != -1) {
            int phase;
            if((phase = Game.vars[75 + i]) > endPhase[i]) {
               phase = endPhase[i] + endPhase[i] - phase + 1;
            }

            Game.vars[12 + i] = waveTable[phase] << 16;
            if(Game.vars[75 + i] >= startPhase[i] + (endPhase[i] - startPhase[i]) * 2) {
               Game.vars[75 + i] = startPhase[i];
            } else {
               ++Game.vars[75 + i];
            }

            // Jumpers reverse horizontally at x 24 and 216 and are clamped back to that edge.
            if(Game.vars[3 + i] >> 16 < 24) {
               Game.vars[3 + i] = 1572864;
               Game.vars[21 + i] = -Game.vars[21 + i];
            } else if(Game.vars[3 + i] >> 16 > 216) {
               Game.vars[3 + i] = 14155776;
               Game.vars[21 + i] = -Game.vars[21 + i];
            }

            Game.vars[3 + i] += Game.vars[21 + i] * physicsScale / 1000;
         }
      }

      int hit = -1;

      // The first jumper whose key bit is down is taken; presses are ignored once hitIndex is set,
      // and keys that no jumper holds do nothing.
      for(int i = 0; i < Game.vars[2]; ++i) {
         if((Game.keys & 2 << Game.vars[102 + i]) != 0 && hitIndex == -1) {
            Game.idleTime = 0;
            hit = i;
            break;
         }
      }

      if(hit >= 0) {
         hitIndex = hit;
         if(hit == answerJumper) {
            Game.answer(true);
            Game.nextState = 5;
            Game.gamePhase = 5;
            wrongJumper = -1;
         } else {
            Game.answer(false);
            Game.nextState = 6;
            Game.gamePhase = 6;
            wrongJumper = hit;
         }

         highlightIndex = answerJumper;

         // Vanishing starts whenever at least one jumper other than the answer exists.
         for(int i = 0; i < Game.vars[2]; ++i) {
            if(i != answerJumper) {
               vanishing = true;
               vanishTicks = 0;
               vanishIndex = -1;
            }
         }
      }

      // Every second tick the next jumper index starts vanish animation 4, skipping the answer and
      // the pressed jumper.
      if(vanishing) {
         ++vanishTicks;
         if(vanishTicks % 2 == 0) {
            ++vanishIndex;
            // vanishIndex keeps rising past the jumper count; only the jumpers' own slots are
            // written.
            if(vanishIndex < Game.vars[2] && vanishIndex != answerJumper && vanishIndex != hitIndex) {
               Game.vars[39 + vanishIndex] = 4;
               Game.vars[48 + vanishIndex] = 0;
            }
         }
      }

   }

   public static void runJumpGame(final int state) {
      if(state == 0) {
         // 120 entries cover the per-jumper slots up to 111 + 8.
         Game.vars = new int[120];
         short[] massTable = null;

         try {
            levelIndexTable = ResourceReader.readBytes("/BRBO/levels.dat", 0, 98);
            itemCountTable = ResourceReader.readBytes("/BRBO/levels.dat", 98, 98);
            wobbleRangeTable = ResourceReader.readBytes("/BRBO/levels.dat", 196, 98);
            minDistanceTable = ResourceReader.readBytes("/BRBO/levels.dat", 294, 98);
            maxDistanceTable = ResourceReader.readBytes("/BRBO/levels.dat", 392, 98);
            massTable = ResourceReader.readShorts("/BRBO/levels.dat", 490, 98);
            randRangeTable = ResourceReader.readShorts("/BRBO/levels.dat", 686, 98);
         } catch(Exception ex) {
         }

         // Mass values are whole pixels, converted to 16.16 by the shift.
         massScaleTable = new int[massTable.length];

         for(int i = 0; i < massTable.length; ++i) {
            massScaleTable[i] = massTable[i] << 16;
         }

         TextCanvas.collectGarbage();
         Game.startGame();
         Game.vars[0] = 0;
         Game.startQuiz(2, 0);
         CountdownScene.resetColors();
      }

      if(state == 1) {
         ++frameCount;
         Game.gamePhase = Game.nextState;
         if(Game.gamePhase != 1) {
            if(Game.pauseRequested(true)) {
               Game.nextState = 1;
               Game.gamePhase = 1;
               Game.vars[1] = 0;
               Game.setSoftKeys(-5, -5);
               Game.onPause();
            }

            Game.updateGame();
         }

         // Phase flow: 0 quiz, 2 ready, 3 deals a round and enters 4, where jumpers move and a key
         // answers; 5 (right) and 6 (wrong) keep the figures moving until Game.updateFlash reports
         // done, then 3 again.
         switch(Game.gamePhase) {
         case 0:
            if(Game.updateQuiz()) {
               Game.nextState = 2;
            }
            break;
         case 1:
            Game.vars[1] = (int)(Game.vars[1] + Game.frameDelta);
            if(Game.vars[1] >= 1500 || (Game.keys | Game.repeatKeys) != 0) {
               Game.resume();
            }
            break;
         case 2:
            if(Game.updateReady()) {
               Game.nextState = 3;
            }
            break;
         case 3:
            setupJumpRound();
            buildJumpPaths();
            Game.answerTime = 0;
            Game.nextState = 4;
            highlightIndex = -1;
            wrongJumper = -1;
            break;
         case 4:
            if(Game.hintActive) {
               Game.showHint(5);
            }

            updateJump();
            break;
         case 5:
         case 6:
            updateJump();
            if(Game.updateFlash()) {
               Game.nextState = 3;
            }
            break;
         default:
            break;
         }
      }

      if(state == 2) {
         Game.drawBackground(Game.graphics, Game.readString(Game.textData, 12));
         Game.drawTimer();
         Game.drawGameHud();
         if((Game.gamePhase == 2 || Game.gamePhase == 1 || Game.gamePhase == 0) && Game.gamePhase != 5 && Game.gamePhase != 6) {
            if(Game.gamePhase == 1) {
               // During the pause the scene stays visible beneath the message box.
               drawJumpGame();
               Game.drawMessageBox();
            } else if(Game.gamePhase == 0) {
               Game.drawQuiz();
            } else {
               Game.drawReady();
            }
         } else {
            drawJumpGame();
         }

         if(Game.gamePhase == 5) {
            Game.drawResult(true);
         } else if(Game.gamePhase == 6) {
            Game.drawResult(false);
         }

         if(Game.gamePhase > 0) {
            Game.drawSoftKeys();
         }
      }

      if(state == 3) {
         levelIndexTable = null;
         itemCountTable = null;
         wobbleRangeTable = null;
         maxDistanceTable = null;
         massScaleTable = null;
         randRangeTable = null;
         TextCanvas.collectGarbage();
      }

   }

   /**
    * Also restarts elapsedTicks, so each phase measures its own time.
    */
   private static void setWordState(final int state) {
      Game.nextState = state;
      pageTicks = -1;
      elapsedTicks = 0;
   }

   /**
    * Answers count only after the reveal and once scrollOffset has decayed back to 0.
    */
   private static void updateWordSelection() {
      Game.moveCursor(1, choiceWords.length);
      if(Game.hintActive) {
         Game.showHint(7);
      }

      if((Game.keys & 262176) != 0 && scrollOffset == 0 && revealed) {
         if(Game.cursor == correctChoice) {
            Game.answer(true);
            setWordState(7);
         } else {
            Game.answer(false);
            setWordState(8);
         }
      }

      // When the memorizing time is up, scrollOffset 1 asks drawWordGame for the reveal, which
      // therefore happens in the next draw rather than here.
      elapsedTicks = (int)(elapsedTicks + Game.frameDelta);
      if(elapsedTicks > timeLimit && scrollOffset == 0 && !revealed) {
         scrollOffset = 1;
      }

   }

   /**
    * Reads the word count from text 541, ignoring everything from the first "."; "12.0" gives 12.
    * Any failure leaves 0, which means no words.
    */
   private static int wordCount() {
      int parsed = 0;

      try {
         String label;
         int dot;
         if((dot = (label = Game.readString(Game.textData, 541)).indexOf(".")) != -1) {
            label = label.substring(0, dot);
         }

         parsed = Integer.parseInt(label);
      } catch(Exception ex) {
      }

      return parsed;
   }

   /**
    * Word i is text 511 + i, upper-cased, so words differing only in case compare as equal.
    */
   private static String wordAt(final int index) {
      return Game.readString(Game.textData, 511 + index).toUpperCase();
   }

   /**
    * Picks a length in minLength..min(maxLength, longest length) and then a word of that length,
    * retrying while that length has no words; at least one word must exist in the range or the
    * loop cannot end.
    */
   private static String randomWord() {
      final byte tier = (byte)(Game.level + 1);
      final byte minLength = interpolateByte(tier, wordLevelTable, minLengthTable);
      final byte maxLength = interpolateByte(tier, wordLevelTable, maxLengthTable);
      final int limit = Math.min(wordBuckets.length - 1, maxLength);
      String word = null;

      do {
         final int length = Game.randomBetween(minLength, limit);
         if(wordBuckets[length] != null) {
            final int idx = Game.randomBetween(0, wordBuckets[length].length - 1);
            word = wordBuckets[length][idx];
         }
      } while(word == null || word.length() == 0);

      return word;
   }

   /**
    * Plain equality scan; null entries never match because equals is called on value.
    */
   private static boolean contains(final String value, final String[] values) {
      for(int i = 0; i < values.length; ++i) {
         if(value.equals(values[i])) {
            return true;
         }
      }

      return false;
   }

   // Groups the word list by word length.
   private static void buildWordBuckets() {
      final int count = wordCount();
      int maxLength = 1;

      for(int i = 0; i < count; ++i) {
         final int len = wordAt(i).length();
         if(len > maxLength) {
            maxLength = len;
         }
      }

      // One extra slot lets a word's length index its bucket directly: a longest word of 7 letters
      // gives buckets 0..7.
      maxLength++;
      final Vector[] buckets = new Vector[maxLength];

      for(int i = 0; i < maxLength; ++i) {
         buckets[i] = new Vector<>();
      }

      for(int i = 0; i < count; ++i) {
         final String word;
         buckets[(word = wordAt(i)).length()].addElement(word);
      }

      wordBuckets = new String[maxLength][];

      for(int i = 0; i < maxLength; ++i) {
         final int size;
         if((size = buckets[i].size()) != 0) {
            wordBuckets[i] = new String[size];
            buckets[i].copyInto(wordBuckets[i]);
         }
      }

   }

   private static void buildWordPuzzle() {
      if(wordBuckets == null) {
         buildWordBuckets();
      }

      Game.randomBetween(3, 6);
      // Shown word count for Game.level + 1 from wordCountTable.
      final byte shownCount = interpolateByte((byte)(Game.level + 1), wordLevelTable, wordCountTable);
      Game.randomBetween(3, shownCount);
      int choiceCount = interpolateByte((byte)(Game.level + 1), wordLevelTable, choiceCountTable);
      wordMode = interpolateByte((byte)(Game.level + 1), wordLevelTable, wordModeTable) != 0;
      timeLimit = interpolateByte((byte)(Game.level + 1), wordLevelTable, timeLimitTable) * 100;
      revealed = false;
      wordList = new String[shownCount];
      choiceWords = new String[choiceCount];

      // Shown words are distinct; a repeated draw is redrawn.
      for(int i = 0; i < wordList.length; ++i) {
         String word;
         while(contains(word = randomWord(), wordList)) {
         }

         wordList[i] = word;
      }

      // Word mode: every choice is an unseen word except one, replaced by a randomly chosen shown
      // word, which is the answer.
      if(wordMode) {
         for(int i = 0; i < choiceWords.length; ++i) {
            String word;
            while(contains(word = randomWord(), wordList) || contains(word, choiceWords)) {
            }

            choiceWords[i] = word;
         }

         final int source = Game.randomBetween(0, wordList.length - 1);
         correctChoice = Game.randomBetween(0, choiceWords.length - 1);
         choiceWords[correctChoice] = wordList[source];
      } else {
         // Other mode: the choices are the shown words shuffled by 4 * n random swaps and cut to
         // choiceCount, then one is replaced by an unseen word, which becomes the answer.
         choiceWords = new String[wordList.length];

         for(int i = 0; i < wordList.length; ++i) {
            choiceWords[i] = wordList[i];
         }

         for(int i = 0; i < choiceWords.length * 4; ++i) {
            final int first = Game.randomBetween(0, choiceWords.length - 1);
            final int second = Game.randomBetween(0, choiceWords.length - 1);
            if(first != second) {
               final String temp = choiceWords[first];
               choiceWords[first] = choiceWords[second];
               choiceWords[second] = temp;
            }
         }

         choiceCount = Math.min(wordList.length, choiceCount);
         final String[] shuffled = choiceWords;
         choiceWords = new String[choiceCount];

         for(int i = 0; i < choiceCount; ++i) {
            choiceWords[i] = shuffled[i];
         }

         String word;
         while(contains(word = randomWord(), wordList)) {
         }

         correctChoice = Game.randomBetween(0, choiceWords.length - 1);
         choiceWords[correctChoice] = word;
      }

      xPositions = new int[shownCount];
      yPositions = new int[shownCount];
      // Vertical spacing is 190 / n but at most 30: five words get 30, eight words get 23.
      final int spacing = Math.min(30, 190 / wordList.length);
      // Words alternate between the left (30..119) and right (121..210) columns, starting from a
      // random side.
      int side = Game.randomBetween(0, 1);

      for(int i = 0; i < shownCount; ++i) {
         if(side == 0) {
            xPositions[i] = Game.randomBetween(30, 119);
            side = 1;
         } else {
            xPositions[i] = Game.randomBetween(121, 210);
            side = 0;
         }

         yPositions[i] = 100 + i * spacing;
      }

      scrollOffset = 0;
      // The cursor starts on the middle choice.
      Game.cursor = choiceCount / 2;
   }

   private static void startWordRound() {
      Game.answerTime = 0;
      buildWordPuzzle();
   }

   private static void drawWordGame() {
      if(!revealed) {
         if(elapsedTicks <= timeLimit) {
            // The time bar's parameter shrinks from 240 to 0 as elapsedTicks approaches timeLimit;
            // half the time gives 120.
            Game.setGradient(Game.palettePrimary[2], Game.paletteNight[2], 0, 240 - 240 * elapsedTicks / timeLimit, 25, 30, 1);
            Game.paintGradientRows();
         }

         Game.bankSprites[1].currentPalette = 6;
         drawBanner(Game.readString(Game.textData, 508), 60);

         for(int i = 0; i < wordList.length; ++i) {
            final int x = xPositions[i];
            final int y = yPositions[i];
            Game.bankSprites[3].measureText(wordList[i]);
            final int width = TextCanvas.textWidth;
            // Each word is clamped so its full width stays between x 30 and 210: a 60 px word
            // placed at 40 is drawn at 60.
            final int drawX = Math.min(Math.max(30 + width / 2, x), 210 - width / 2) + scrollOffset * 0;
            Game.bankSprites[3].currentPalette = 4;
            Game.bankSprites[3].drawText(Game.graphics, wordList[i], drawX, y + 0, 3);
         }
      } else {
         String title;
         if(wordMode) {
            title = Game.readString(Game.textData, 509);
         } else {
            title = Game.readString(Game.textData, 510);
         }

         Game.bankSprites[1].currentPalette = 6;
         drawBanner(title, 60);
         final int x = 50 + scrollOffset * 0;
         int y = 100;
         final int spacing = Math.min(30, 190 / wordList.length);

         for(int i = 0; i < choiceWords.length; ++i) {
            // After a wrong answer the right choice is drawn in palette 1.
            if(Game.gamePhase == 8 && i == correctChoice) {
               Game.bankSprites[3].currentPalette = 1;
            } else {
               Game.bankSprites[3].currentPalette = 4;
            }

            Game.bankSprites[3].drawText(Game.graphics, choiceWords[i], x, y + 0, 6);
            if(Game.cursor == i) {
               // The cursor arrow steps 0, 1, 2 px every 100 ms of Game.elapsedMs.
               final int bounce = Game.elapsedMs % 300 / 100;
               final int arrowX = 30 + scrollOffset * 0;
               Game.bankSprites[10].drawParts(Game.graphics, 2, arrowX + bounce, y + 0, 0, 0, 0);
            }

            y += spacing;
         }
      }

      // Negative offsets halve toward 0; Java division truncates, so -1 / 2 is 0.
      if(scrollOffset < 0) {
         scrollOffset /= 2;
         return;
      }

      // The reveal: switch to the choices, start the offset at -240 and restart answerTime so the
      // answer is timed from the reveal.
      if(scrollOffset > 0) {
         scrollOffset *= 2;
         revealed = true;
         scrollOffset = -240;
         Game.answerTime = 0;
      }

   }

   public static void runWordGame(final int state) {
      if(state == 0) {
         Game.vars = new int[3];
         Game.startGame();

         try {
            final String path = "/BRBO/levels.dat";
            // Seven 100-byte tables; any read failure stops the game with a RuntimeException.
            wordLevelTable = ResourceReader.readBytes("/BRBO/levels.dat", 8689, 100);
            wordCountTable = ResourceReader.readBytes(path, 8789, 100);
            choiceCountTable = ResourceReader.readBytes(path, 8889, 100);
            wordModeTable = ResourceReader.readBytes(path, 8989, 100);
            timeLimitTable = ResourceReader.readBytes(path, 9089, 100);
            minLengthTable = ResourceReader.readBytes(path, 9189, 100);
            maxLengthTable = ResourceReader.readBytes(path, 9289, 100);
         } catch(Exception ex) {
            throw new RuntimeException("levels.dat not found");
         }

         Game.vars[0] = 0;
         Game.startQuiz(2, 0);
         CountdownScene.resetColors();
      }

      if(state == 1) {
         Game.gamePhase = Game.nextState;
         ++pageTicks;
         if(Game.gamePhase != 1) {
            if(Game.pauseRequested(true)) {
               Game.nextState = 1;
               Game.gamePhase = 1;
               Game.vars[2] = 0;
               Game.setSoftKeys(-5, -5);
               Game.onPause();
            }

            Game.updateGame();
         }

         // Same phase flow as the pattern game: 3 builds a round, 4 leads to 9 for input, 7 and 8
         // show the result and return to 3.
         switch(Game.gamePhase) {
         case 0:
            if(Game.updateQuiz()) {
               setWordState(2);
            }
            break;
         case 1:
            Game.vars[2] = (int)(Game.vars[2] + Game.frameDelta);
            if(Game.vars[2] >= 1500 || (Game.keys | Game.repeatKeys) != 0) {
               Game.resume();
            }
            break;
         case 2:
            if(Game.updateReady()) {
               setWordState(3);
            }
            break;
         case 3:
            Game.vars[1] = Game.level * 9 / 100;
            startWordRound();
            setWordState(4);
            break;
         case 4:
            setWordState(9);
            break;
         case 7:
         case 8:
            if(Game.updateFlash()) {
               setWordState(3);
            }
            break;
         case 9:
            updateWordSelection();
            break;
         default:
            break;
         }
      }

      if(state == 2) {
         Game.drawBackground(Game.graphics, Game.readString(Game.textData, 11));
         Game.drawTimer();
         Game.drawGameHud();
         if(Game.gamePhase > 0) {
            Game.drawSoftKeys();
         }

         if((Game.gamePhase == 2 || Game.gamePhase == 1 || Game.gamePhase == 0) && Game.gamePhase != 7 && Game.gamePhase != 8) {
            if(Game.gamePhase == 1) {
               Game.drawMessageBox();
            } else if(Game.gamePhase == 0) {
               Game.drawQuiz();
            } else {
               Game.drawReady();
            }
         } else {
            drawWordGame();
         }

         if(Game.gamePhase == 7) {
            Game.drawResult(true);
         } else if(Game.gamePhase == 8) {
            Game.drawResult(false);
         }
      }

      if(state == 3) {
         wordLevelTable = null;
         wordCountTable = null;
         choiceCountTable = null;
         wordModeTable = null;
         timeLimitTable = null;
         minLengthTable = null;
         maxLengthTable = null;
         // wordBuckets is cleared too, so the next start rebuilds it from the text table.
         wordBuckets = null;
         wordList = null;
         xPositions = null;
         yPositions = null;
         choiceWords = null;
         TextCanvas.collectGarbage();
      }

   }

   /**
    * -1 so the next update starts the new phase at 0.
    */
   private static void setDigitState(final int state) {
      Game.nextState = state;
      digitTicks = -1;
   }

   private static void updateDigitSelection() {
      final int previous = Game.cursor;
      Game.moveCursor(1, digitRows.length);
      // idleTicks counts updates since the cursor last moved.
      ++idleTicks;
      if(Game.cursor != previous) {
         idleTicks = 0;
      }

      if(Game.hintActive) {
         Game.showHint(7);
      }

      if((Game.keys & 262176) != 0) {
         if(Game.cursor == answerRow) {
            Game.answer(true);
            setDigitState(7);
         } else {
            Game.answer(false);
            setDigitState(8);
         }
      }

      // The flashed digit advances every 15 updates, cycling through the answer row. The digit is
      // drawn only while countdown exceeds 1, so with one draw after each update it shows for 13
      // updates, followed by a 2-update gap.
      if(countdown <= 0) {
         final int[] row = digitRows[answerRow];
         ++shownIndex;
         if(shownIndex >= row.length) {
            shownIndex = 0;
         }

         countdown = 15;
      }

      --countdown;
      if(scrollAmount > 0) {
         scrollAmount /= 2;
      }

   }

   /**
    * buckets receives how often each digit appears; every data value must lie in 0..buckets.length
    * - 1.
    */
   private static void countDigits(final int[] data, final int[] buckets) {
      for(int i = 0; i < buckets.length; ++i) {
         buckets[i] = 0;
      }

      for(int i = 0; i < data.length; ++i) {
         ++buckets[data[i]];
      }

   }

   private static boolean sameCounts(final int[] a, final int[] b) {
      for(int i = 0; i < a.length; ++i) {
         if(a[i] != b[i]) {
            return false;
         }
      }

      return true;
   }

   private static void buildDigitPuzzle() {
      Game.answerTime = 0;
      idleTicks = 0;
      shownIndex = 0;
      countdown = 0;
      final byte digitCount = interpolateByte((byte)(Game.level + 1), digitLevelTable, digitCountTable);
      final byte changeCount = interpolateByte((byte)(Game.level + 1), digitLevelTable, swapCountTable);
      // Any of the three rows can hold the answer; its digits are random 0..9.
      answerRow = Game.randomBetween(0, 2);
      digitRows = new int[3][digitCount];

      for(int row = 0; row < 3; ++row) {
         digitRows[row] = new int[digitCount];
      }

      shuffledDigits = new int[digitCount];

      for(int i = 0; i < digitCount; ++i) {
         digitRows[answerRow][i] = Game.randomBetween(0, 9);
      }

      final int[][] counts = new int[3][10];
      boolean duplicate;

      // Rows must differ from the answer in their digit counts, not only in digit order.
      do {
         duplicate = false;

         for(int row = 0; row < 3; ++row) {
            if(row != answerRow) {
               for(int i = 0; i < digitCount; ++i) {
                  digitRows[row][i] = digitRows[answerRow][i];
               }

               // Each decoy copies the answer and changes changeCount randomly chosen positions to
               // a different digit; a position picked twice already differs, so it changes once.
               // changeCount must be at least 1, or decoys keep the answer's counts and the outer
               // loop repeats without end.
               for(int i = 0; i < changeCount; ++i) {
                  final int pos = Game.randomBetween(0, digitCount - 1);
                  while(digitRows[row][pos] == digitRows[answerRow][pos]) {
                     digitRows[row][pos] = Game.randomBetween(0, 9);
                  }
               }
            }

            countDigits(digitRows[row], counts[row]);

            // Example: answer 1 2 and a decoy changed to 2 1 have equal counts, so all decoys are
            // dealt again.
            for(int other = 0; other < row; ++other) {
               if(sameCounts(counts[row], counts[other])) {
                  duplicate = true;
                  break;
               }
            }

            if(duplicate) {
               break;
            }
         }
      } while(duplicate);

      // The flashed sequence is the answer row in shuffled order, so only digit counts identify
      // the answer; this is why decoys must differ in counts.
      for(int i = 0; i < digitCount; ++i) {
         shuffledDigits[i] = digitRows[answerRow][i];
      }

      for(int i = 0; i < digitCount; ++i) {
         final int first = Game.randomBetween(0, digitCount - 1);
         final int second = Game.randomBetween(0, digitCount - 1);
         final int temp = shuffledDigits[first];
         shuffledDigits[first] = shuffledDigits[second];
         shuffledDigits[second] = temp;
      }

      scrollAmount = 240;
      // The cursor starts on the middle row.
      Game.cursor = 1;
   }

   private static void drawDigitGame() {
      for(int row = 0; row < digitRows.length; ++row) {
         // Rows sit at y 155, 217 and 279; the cursor row blinks frames 0/1, and after a wrong
         // answer the answer row shows frame 3 with palette 1.
         int y = 155 + row * 62;
         int frame = 2;
         int color = 4;
         if(Game.cursor == row && Game.gamePhase != 8) {
            frame = Game.blinkTick % 20 < 10 ? 1 : 0;
         }

         if(Game.gamePhase == 8 && row == answerRow) {
            color = 1;
            frame = 3;
         }

         Game.sprites[0].drawParts(Game.graphics, frame, 120, y, 0, 0, 0);
         Game.bankSprites[5].currentPalette = color;
         // Digits are spaced 200 / n and centered: five digits sit at 40, 80, 120, 160 and 200.
         final int spacing = 200 / digitRows[row].length;
         final int startX = 120 - (digitRows[row].length - 1) * spacing / 2;
         y += 0;

         for(int i = 0; i < digitRows[row].length; ++i) {
            final int digit = digitRows[row][i];
            int slide = scrollAmount * 0;
            if(i < digitRows[row].length / 2) {
               slide *= -1;
            }

            Game.bankSprites[5].drawText(Game.graphics, new StringBuffer().append("").append(digit).toString(), startX + i * spacing + slide, y + 0, 3);
         }
      }

      // The flashed digit shows only while countdown exceeds 1.
      if(countdown > 1) {
         Game.bankSprites[4].currentPalette = 1;
         final int digit = shuffledDigits[shownIndex];
         Game.bankSprites[4].drawText(Game.graphics, new StringBuffer().append("").append(digit).toString(), 120, 56, 3);
      }

      drawBannerWithHeight(Game.readString(Game.textData, 554), 104, 40);
   }

   public static void runDigitGame(final int state) {
      if(state == 0) {
         Game.vars = new int[3];
         Game.startGame();

         try {
            // Three 100-byte tables; any read failure stops the game with a RuntimeException.
            digitLevelTable = ResourceReader.readBytes("/BRBO/levels.dat", 9389, 100);
            digitCountTable = ResourceReader.readBytes("/BRBO/levels.dat", 9489, 100);
            swapCountTable = ResourceReader.readBytes("/BRBO/levels.dat", 9589, 100);
         } catch(Exception ex) {
            throw new RuntimeException("levels.dat not found");
         }

         Game.vars[0] = 0;
         Game.startQuiz(2, 0);
         CountdownScene.resetColors();
      }

      if(state == 1) {
         Game.gamePhase = Game.nextState;
         ++digitTicks;
         if(Game.gamePhase != 1) {
            if(Game.pauseRequested(true)) {
               Game.nextState = 1;
               Game.gamePhase = 1;
               Game.vars[2] = 0;
               Game.setSoftKeys(-5, -5);
               Game.onPause();
            }

            Game.updateGame();
         }

         // Same phase flow as the pattern game: 3 builds, 4 leads to 9 for input, 7 and 8 show the
         // result and return to 3.
         switch(Game.gamePhase) {
         case 0:
            if(Game.updateQuiz()) {
               setDigitState(2);
            }
            break;
         case 1:
            Game.vars[2] = (int)(Game.vars[2] + Game.frameDelta);
            if(Game.vars[2] >= 1500 || (Game.keys | Game.repeatKeys) != 0) {
               Game.resume();
            }
            break;
         case 2:
            if(Game.updateReady()) {
               setDigitState(3);
            }
            break;
         case 3:
            Game.vars[1] = Game.level * 9 / 100;
            buildDigitPuzzle();
            setDigitState(4);
            break;
         case 4:
            setDigitState(9);
            break;
         case 7:
         case 8:
            if(Game.updateFlash()) {
               setDigitState(3);
            }
            break;
         case 9:
            updateDigitSelection();
            break;
         default:
            break;
         }
      }

      if(state == 2) {
         Game.drawBackground(Game.graphics, Game.readString(Game.textData, 16));
         Game.drawTimer();
         Game.drawGameHud();
         if(Game.gamePhase > 0) {
            Game.drawSoftKeys();
         }

         if((Game.gamePhase == 2 || Game.gamePhase == 1 || Game.gamePhase == 0) && Game.gamePhase != 7 && Game.gamePhase != 8) {
            if(Game.gamePhase == 1) {
               Game.drawMessageBox();
            } else if(Game.gamePhase == 0) {
               Game.drawQuiz();
            } else {
               Game.drawReady();
            }
         } else {
            drawDigitGame();
         }

         if(Game.gamePhase == 7) {
            Game.drawResult(true);
         } else if(Game.gamePhase == 8) {
            Game.drawResult(false);
         }
      }

      if(state == 3) {
         digitLevelTable = null;
         digitCountTable = null;
         swapCountTable = null;
         digitRows = null;
         shuffledDigits = null;
         TextCanvas.collectGarbage();
      }

   }

   // 16.16 fixed point helpers.
   private static int fromFixed(final int value) {
      // The arithmetic shift floors: -1.5 in 16.16 gives -2.
      return value >> 16;
   }

   private static int toFixed(final int value) {
      return value << 16;
   }

   private static int fixedMul(final int a, final int b) {
      // Multiplying in long keeps the full intermediate product; 10 px times 52428 (about 0.8)
      // gives 524280, just under 8 px.
      final long product = (long)a * b;
      return (int)(product >> 16);
   }

   private static void setupLabels(final int x, final int y, final int width, final int height, final int gap, final int inset, final int selectedBorder, final int cell, final int header, final int frame, final int align, final TextCanvas normal, final int normalTextColor, final TextCanvas selected, final int selectedTextColor, final int arrowMode) {
      originY = y;
      originX = x;
      cellWidth = width;
      cellHeight = height;
      // A gap of 0 or less becomes 1.
      cellGap = gap > 0 ? gap : 1;
      selectedBorderColor = selectedBorder;
      cellColor = cell;
      headerColor = header;
      frameColor = frame;
      frameInset = inset;
      alignMode = align;
      normalCanvas = normal;
      normalColor = normalTextColor;
      selectedCanvas = selected;
      selectedColor = selectedTextColor;
      // The active canvas starts as the normal one; drawLabelRow switches it per cell.
      activeCanvas = normal;
      activeColor = normalTextColor;
      layoutMode = arrowMode;
      clearLabels();
   }

   /**
    * New labels are text (style 1); no more than 10 fit before clearLabels empties the arrays.
    */
   private static void addLabel(final String label) {
      labels[labelCount] = label;
      labelStyles[labelCount] = 1;
      labelValues[labelCount] = 0L;
      ++labelCount;
   }

   private static void clearLabels() {
      labelCount = 0;
      selectedIndex = 0;

      for(int i = 0; i < 10; ++i) {
         labels[i] = null;
         labelStyles[i] = 0;
         labelValues[i] = 0L;
      }

   }

   private static void drawLabelRow(final boolean drawFrame) {
      Game.graphics.setClip(0, 0, 240, 320);
      // The selected cell follows Game.cursor.
      selectedIndex = Game.cursor;
      int startX = 0;
      if(alignMode == 1) {
         startX = originX;
      } else if(alignMode == 0) {
         // Centering: two 40 px cells with a 60 px gap give (240 - 140) >> 1 = 50, so the cells
         // start at 50 and 150.
         startX = 240 - (labelCount * cellWidth + (labelCount - 1) * cellGap) >> 1;
      }

      if(drawFrame) {
         Game.graphics.setColor(frameColor);
         Game.graphics.fillRect(0, originY, 240, frameInset - 1);
         Game.graphics.fillRect(0, originY + frameInset + cellHeight + 1, 240, frameInset - 1);
         Game.graphics.setColor(headerColor);
         Game.graphics.fillRect(0, originY + frameInset - 1, 240, cellHeight + 2);
      }

      if(layoutMode == 2) {
         Game.drawJitter(Game.bankSprites[10], 3, startX - 7, originY + frameInset + (cellHeight >> 1), -1, 0, 8);
         Game.drawJitter(Game.bankSprites[10], 2, startX + labelCount * (cellGap + cellWidth) - cellGap + 7, originY + frameInset + (cellHeight >> 1), 1, 0, 8);
      }

      for(int i = 0; i < labelCount; ++i) {
         if(drawFrame) {
            Game.graphics.setColor(cellColor);
            Game.graphics.fillRect(startX, originY + frameInset, cellWidth, cellHeight);
         }

         // This press-feedback state is updated once per cell, so confirmDelay drops by labelCount
         // per frame, not by 1.
         if((Game.keys & 262176) != 0) {
            Game.selectConfirmed = true;
            Game.confirmDelay = 8;
         }

         Game.buttonPressed = Game.confirmDelay > 4;
         // A pressed, selected cell is drawn 1 px right and 1 px down.
         final int xOffset = Game.buttonPressed && selectedIndex == i ? 1 : 0;
         --Game.confirmDelay;
         if((Game.keys | Game.repeatKeys) != 0) {
            // Any key restarts the blink, so the selected cell shows its highlight at once.
            Game.blinkTick = 0;
         }

         // Cells other than the selected one are dimmed; the selected one lights up during the
         // first 10 ticks of each 20-tick blink cycle.
         drawButton(startX + xOffset, originY + xOffset, cellWidth, selectedIndex == i && Game.blinkTick % 20 < 10, selectedIndex != i, true);
         if(selectedIndex == i) {
            activeCanvas = selectedCanvas;
            activeColor = selectedColor;
            if(drawFrame) {
               Game.graphics.setColor(selectedBorderColor);
               Game.graphics.drawRect(startX, originY + frameInset, cellWidth - 1, cellHeight - 1);
            }

            if(layoutMode == 1) {
               Game.drawJitter(Game.bankSprites[10], 1, startX + (cellWidth >> 1) - 1, originY + frameInset - 8, 0, -1, 8);
               Game.drawJitter(Game.bankSprites[10], 0, startX + (cellWidth >> 1) - 1, originY + cellHeight + frameInset + 8, 0, 1, 8);
            }
         } else {
            activeCanvas = normalCanvas;
            activeColor = normalColor;
            if(drawFrame) {
               Game.graphics.setColor(frameColor);
               Game.graphics.drawRect(startX, originY + frameInset, cellWidth - 1, cellHeight - 1);
            }
         }

         switch(labelStyles[i]) {
         case 1: {
            final String text = (String)labels[i];
            activeCanvas.measureText(text);
            // Text is centered in the cell, with padding held at 0 when the text is larger than
            // the cell.
            int xPadding = cellWidth - TextCanvas.textWidth >> 1;
            int yPadding = cellHeight - TextCanvas.textHeight >> 1;
            if(xPadding < 0) {
               xPadding = 0;
            }

            if(yPadding < 0) {
               yPadding = 0;
            }

            activeCanvas.currentPalette = activeColor;
            activeCanvas.drawText(Game.graphics, text, startX + xPadding + 1, originY + frameInset + yPadding, 20);
            break;
         }
         case 3: {
            // Fraction: numerator in the high bits, denominator in the low byte.
            final String numerator = new StringBuffer().append("").append(labelValues[i] >> 8).toString();
            final String denominator = new StringBuffer().append("").append(labelValues[i] & 255L).toString();
            // A two-digit part switches to the wider bar: frame 124 and 30 px instead of 123 and
            // 19.
            final int barFrame = denominator.length() != 2 && numerator.length() != 2 ? 123 : 124;
            final int barWidth = denominator.length() != 2 && numerator.length() != 2 ? 19 : 30;
            activeCanvas.currentPalette = activeColor;
            activeCanvas.measureText(numerator);
            final int numeratorWidth = TextCanvas.textWidth;
            final int numeratorHeight = TextCanvas.textHeight;
            activeCanvas.measureText(denominator);
            final int denominatorWidth = TextCanvas.textWidth;
            final int denominatorHeight = TextCanvas.textHeight;
            final int numeratorPadding = cellWidth - numeratorWidth >> 1;
            // Centers numerator, 5 px bar space and denominator together in the cell height.
            final int topPadding = cellHeight - (numeratorHeight + 1 + 5 + 1 + denominatorHeight) >> 1;
            // A numerator of "1" is nudged 1 px left.
            activeCanvas.drawText(Game.graphics, numerator, numerator.equals("1") ? startX + numeratorPadding - 1 : startX + numeratorPadding, originY + frameInset + topPadding + 1, 20);
            int barShift = 0;
            if(numerator.length() == 2 || denominator.length() == 2) {
               barShift = 1;
            }

            // A denominator of 1 draws only the numerator: value (3 << 8) | 1 shows "3".
            if((labelValues[i] & 255L) != 1L) {
               final int barPadding = cellWidth - barWidth >> 1;
               activeCanvas.drawParts(Game.graphics, barFrame, startX + barPadding + barShift, originY + frameInset + topPadding + denominatorHeight + 1, 0, 0, 0);
               final int denominatorPadding = cellWidth - denominatorWidth >> 1;
               activeCanvas.drawText(Game.graphics, denominator, denominator.equals("1") ? startX + denominatorPadding - 3 : startX + denominatorPadding, originY + frameInset + topPadding + numeratorHeight + 5 + 1, 20);
            }
            break;
         }
         default:
            break;
         }

         startX += cellGap + cellWidth;
      }

   }

   /**
    * The round clock of every mini-game: 60 s in level mode, 90 s in difficulty mode (the play
    * time finishGame adds). When it runs out the game is finished and the queue moves on to the
    * results.
    */
   private static void roundTimer(final int event) {
      if(event == 0) {
         Game.startTimer(1, Game.gameMode == 0 ? 60 : 90);
      } else if(event == 1 && Game.updateTimer(false)) {
         Game.finishGame();
         Game.advance();
      }
   }

   // Queue states 17, 20, 26, 27 and 31 (game index = state - 15) run the five mini-games.
   public static void handleState17(final int event) {
      // The game handles each event before the timer, so on the update where the clock runs out
      // the game still runs once before finishGame.
      runPatternGame(event);
      roundTimer(event);
   }

   public static void handleState20(final int event) {
      runCoinGame(event);
      roundTimer(event);
   }

   public static void handleState26(final int event) {
      runWordGame(event);
      roundTimer(event);
   }

   public static void handleState27(final int event) {
      runJumpGame(event);
      roundTimer(event);
   }

   public static void handleState31(final int event) {
      runDigitGame(event);
      roundTimer(event);
   }
}
