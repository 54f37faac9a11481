package BRBO;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The screens of the game that are not mini-games: loading, menus, options, profile, results,
 * statistics and the pause menu. Game.dispatch sends each state id its events: 0 on entry, 1 to
 * update, 2 to draw, 3 on exit, 6 after showNotify.
 * States: 1 sets up the load for the next queued state and starts the loader thread, 0 shows
 * its progress; 3 logo; 6 main menu; 7 categories; 12 games of a category; 42 starts the chosen
 * game (loaded from 12, as paintScreen expects); 9 difficulty; 10 challenges; 13 results; 14
 * unlocks; 11 statistics; 43 profile; 44 name; 55 birth date; 60 options; 61 reset; 40 pause;
 * 41 quit-game question. The other ids Game dispatches have no role in this code: they pass on.
 */
public final class Items {
   static boolean menuTheme;
   static boolean overlayActive;
   static boolean practiceMode;
   static boolean quizOnly;
   static int currentCategory;
   static int[] daysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
   // Reward games of the two challenges, as game state ids; entry 0 is preset by resetSave.
   static int[] firstChallengeGames = {27, 20};
   static int[] secondChallengeGames = {31, 17, 26};

   // The game states that have a handler, by game index (state - 15).
   static final int[] PLAYABLE = {17, 20, 26, 27, 31};
   // Labels of the menus: strings 570 to 606 of the string table.
   static final int MAIN_TITLE = 605;
   static final int CATEGORY_TITLE = 606;
   static final int[] MAIN_ENTRIES = {570, 571, 572, 573, 574, 575};
   static final int[] DIFFICULTY_ENTRIES = {576, 577, 578, 586};
   static final int[] CHALLENGE_ENTRIES = {579, 580, 581, 586};
   static final int[] PAUSE_ENTRIES = {591, 592};
   static final int[] YES_NO = {593, 594};

   static Thread loader;
   static int pendingGame;
   static int stateTimer;
   static boolean unlocked;
   static int previousLevel;
   static int comment;
   // The menu a finished game goes back to: 12 (a chosen game) or 10 (a challenge).
   static int returnMenu = 12;

   public Items() {
   }

   // Game index is category * 4 + game, and game states start at 15.
   static int categoryOfGame(int state) {
      return (state - 15) / 4;
   }

   static boolean isPlayable(int state) {
      for(int i = 0; i < PLAYABLE.length; i++) {
         if(PLAYABLE[i] == state) {
            return true;
         }
      }
      return false;
   }

   // ---------------------------------------------------------------- save (record store)

   /**
    * Reads the save buffer from the game's record store; false when there is none yet. The
    * language of this start is kept at byte 20.
    */
   static boolean readSave() {
      try {
         RecordStore store = RecordStore.openRecordStore("BRBO", true);
         boolean found = store.getNumRecords() > 0;
         if(found) {
            byte[] data = store.getRecord(1);
            System.arraycopy(data, 0, Game.saveData, 0, Math.min(data.length, Game.saveData.length));
            Game.putByte(20, Game.languageIndex);
         }
         store.closeRecordStore();
         return found;
      } catch(Exception e) {
         return false;
      }
   }

   static void writeSave() {
      if(Game.saveData == null) {
         return;
      }
      try {
         RecordStore store = RecordStore.openRecordStore("BRBO", true);
         if(store.getNumRecords() > 0) {
            store.setRecord(1, Game.saveData, 0, Game.saveData.length);
         } else {
            store.addRecord(Game.saveData, 0, Game.saveData.length);
         }
         store.closeRecordStore();
      } catch(Exception e) {
         System.out.println("ERROR save");
      }
   }

   // ---------------------------------------------------------------- loading

   static final int ALL = 0xffff;

   /**
    * Fills Game's type tables for the assets the target state draws: the bank group once, then
    * background and header, the state's main sprites, the strings and tuning, COMMON_DATA and
    * the sounds (the menu set with the music, or the in-game set).
    */
   static void setupLoad(int target) {
      Game.clearState();
      if(Game.bankSprites == null) {
         // Slot 11 holds asset 14 (the host); fonts 5, 9 and 7 go to slots 1, 3 and 5. The gauge
         // (slot 0) is drawn while the loader thread builds the others, so it is one of the lazy
         // ids 3..9, which are usable as soon as they are built.
         Game.bankTypes = new int[] {4, 0, 5, 0, 2, ALL, 9, 0, 3, 0, 7, 0, 6, 0, 1, ALL, 8, 0, 10, ALL, 11, ALL, 14, ALL, 12, ALL, 13, ALL, 16, ALL, 21, ALL};
         Game.bankSpriteCount = 16;
      }
      Game.screenTypes = new int[] {22, 0, -1, 0, 23, ALL};
      Game.screenSpriteCount = 3;
      int[] main;
      boolean inGame = target == 42;
      if(target == 3) {
         main = new int[] {0};
      } else if(!inGame) {
         main = new int[] {50, 51};
      } else if(pendingGame == 17) {
         main = new int[] {29};
      } else if(pendingGame == 20) {
         main = new int[] {34, 35, 36, 37, 38};
      } else if(pendingGame == 27) {
         main = new int[] {30, 31, 32};
      } else if(pendingGame == 31) {
         main = new int[] {52};
      } else {
         main = new int[0];
      }
      Game.spriteTypes = new int[main.length * 2];
      for(int i = 0; i < main.length; i++) {
         Game.spriteTypes[i * 2] = main[i];
         Game.spriteTypes[i * 2 + 1] = ALL;
      }
      Game.spriteCount = main.length;
      Game.objectTypes = new int[] {41 + Game.languageIndex, 53};
      Game.objectCount = 2;
      Game.dataTypes = new int[] {54};
      Game.dataCount = 1;
      if(inGame) {
         // 0..10 as the timer and answers use them, 11 and 12 the countdown cues.
         Game.soundTypes = new int[] {55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68};
      } else {
         Game.soundTypes = new int[] {27, 56, 57, 58, 59};
      }
      Game.soundCount = Game.soundTypes.length;
      Game.loadTotal = Game.bankSpriteCount + Game.screenSpriteCount + Game.spriteCount + Game.objectCount + Game.dataCount + Game.soundCount;
   }

   /**
    * The loader thread builds the bank sprites while the progress is drawn: a slot is drawn only
    * once prepare has given it its image cache.
    */
   static boolean ready(int slot) {
      TextCanvas[] bank = Game.bankSprites;
      return bank == null || bank[slot] == null || bank[slot].imageCache != null;
   }

   static void drawProgress() {
      if(ready(0) && ready(1)) {
         Game.paintScreen(Game.graphics);
      }
   }

   static void handleState1(int event) {
      if(event == 0) {
         setupLoad(Game.nextQueuedState());
         loader = null;
      } else if(event == 1) {
         // Game.run makes a second thread the loader only once the frame loop has set runFlags;
         // the first paint can come before that.
         if(loader == null && (Game.runFlags & 1) != 0) {
            loader = new Thread(ScreenManager.game);
            loader.start();
            Game.advance();
         }
      } else if(event == 2) {
         drawProgress();
      }
   }

   static void handleState0(int event) {
      if(event == 1) {
         if(loader == null || !loader.isAlive()) {
            loader = null;
            Game.loading = false;
            Game.advance();
         }
      } else if(event == 2) {
         drawProgress();
      }
   }

   // ---------------------------------------------------------------- helpers

   static void clearScreen(int color) {
      Game.graphics.setClip(0, 0, 240, 320);
      Game.graphics.setColor(color);
      Game.graphics.fillRect(0, 0, 240, 320);
   }

   static String text(int index) {
      return Game.readString(Game.textData, index);
   }

   /**
    * Starts a menu of count entries; mask marks the entries that can be chosen.
    */
   static void startMenu(int count, int index, int mask) {
      Game.initSelection(0, count, index, mask);
      Game.setSoftKeys(-2, -3);
   }

   /**
    * Buttons 34 pixels apart from y, the chosen one blinking; entries outside mask are dimmed.
    */
   static void drawMenu(String[] entries, int y, int mask) {
      for(int i = 0; i < entries.length; i++) {
         boolean enabled = (mask & 1 << i) != 0;
         Game.drawButton(120, y + i * 34, enabled ? 0 : 5, i == Game.selectIndex);
         Game.bankSprites[1].currentPalette = enabled ? 6 : 11;
         Game.bankSprites[1].drawText(Game.graphics, entries[i], 120, y + i * 34 + 10, 3);
      }
      Game.drawSoftKeys();
   }

   static String[] labels(int[] ids) {
      String[] out = new String[ids.length];
      for(int i = 0; i < ids.length; i++) {
         out[i] = text(ids[i]);
      }
      return out;
   }

   /**
    * Reads this frame's soft key and selection: -1 back (right soft key), the chosen index once
    * confirmed, or -2.
    */
   static int menuInput() {
      if(Game.readSoftKey() && Game.softKeyPressed == 1) {
         Game.playMenuSound(1);
         return -1;
      }
      if(Game.updateSelection()) {
         Game.playMenuSound(0);
         return Game.selectIndex;
      }
      return -2;
   }

   // Replaces the head with the given menu; menus share one load, so no transition.
   static void goTo(int state) {
      Game.pushState(state, false);
      Game.advance();
   }

   static void goToLoaded(int state) {
      Game.pushState(state, true);
      Game.advance();
   }

   static void drawScreen(int title) {
      Game.drawBackground(Game.graphics, text(title));
   }

   // ---------------------------------------------------------------- logo and main menu

   static void handleState3(int event) {
      if(event == 0) {
         stateTimer = 0;
         // Each launch starts with this state: statics a previous launch left set start over.
         Game.musicStarted = false;
         Game.gaugeLoops = 2;
      } else if(event == 1) {
         stateTimer = (int)(stateTimer + Game.frameDelta);
         if(stateTimer > 2500 || stateTimer > 500 && Game.keys != 0) {
            Game.stageIndex = 6;
            goToLoaded(6);
         }
      } else if(event == 2) {
         clearScreen(0xffffff);
         Game.sprites[0].drawParts(Game.graphics, 0, 120, 160, 0, 0, 0);
      }
   }

   static void handleState6(int event) {
      if(event == 0) {
         menuTheme = true;
         Game.stageIndex = 6;
         startMenu(MAIN_ENTRIES.length, 0, 63);
      } else if(event == 1) {
         int choice = menuInput();
         if(choice == 0) {
            Game.gameMode = 0;
            Game.difficulty = -1;
            Game.challenge = 0;
            returnMenu = 12;
            goTo(7);
         } else if(choice == 1) {
            goTo(9);
         } else if(choice == 2) {
            goTo(11);
         } else if(choice == 3) {
            goTo(43);
         } else if(choice == 4) {
            goTo(60);
         } else if(choice == 5) {
            // Ends the frame loop; Game.run then releases everything and returns to the launcher.
            writeSave();
            Game.runFlags &= ~1;
         }
      } else if(event == 2) {
         drawScreen(MAIN_TITLE);
         Game.bankSprites[1].currentPalette = 6;
         Game.readClock();
         Game.bankSprites[1].drawText(Game.graphics, Game.getGreeting(), 120, 40, 17);
         drawMenu(labels(MAIN_ENTRIES), 62, 63);
      }
   }

   // ---------------------------------------------------------------- choosing a game

   static void handleState7(int event) {
      if(event == 0) {
         startMenu(5, currentCategory >= 0 && currentCategory < 5 ? currentCategory : 0, 31);
      } else if(event == 1) {
         int choice = menuInput();
         if(choice == -1) {
            goTo(Game.gameMode == 1 ? 10 : 6);
         } else if(choice >= 0) {
            currentCategory = choice;
            goTo(12);
         }
      } else if(event == 2) {
         drawScreen(CATEGORY_TITLE);
         String[] names = new String[5];
         for(int i = 0; i < 5; i++) {
            names[i] = text(63 + i);
         }
         drawMenu(names, 50, 31);
      }
   }

   // Entries of the game menu that have a handler.
   static int gameMask() {
      int mask = 0;
      for(int g = 0; g < 4; g++) {
         if(isPlayable(15 + currentCategory * 4 + g)) {
            mask |= 1 << g;
         }
      }
      return mask;
   }

   static int firstBit(int mask) {
      for(int i = 0; i < 32; i++) {
         if((mask & 1 << i) != 0) {
            return i;
         }
      }
      return 0;
   }

   // Sets what startGame, finishGame and drawInstructions read, then loads the game via 42.
   static void startChosenGame(int state) {
      pendingGame = state;
      Game.stageIndex = categoryOfGame(state);
      Game.gameInCategory = (state - 15) % 4;
      menuTheme = false;
      goToLoaded(42);
   }

   static void handleState12(int event) {
      if(event == 0) {
         Game.stageIndex = currentCategory;
         startMenu(4, firstBit(gameMask()), gameMask());
      } else if(event == 1) {
         int choice = menuInput();
         if(choice == -1) {
            Game.stageIndex = 6;
            goTo(7);
         } else if(choice >= 0) {
            Game.challenge = 0;
            returnMenu = 12;
            startChosenGame(15 + currentCategory * 4 + choice);
         }
      } else if(event == 2) {
         drawScreen(63 + currentCategory);
         String[] names = new String[4];
         for(int g = 0; g < 4; g++) {
            names[g] = text(currentCategory * 4 + g);
         }
         drawMenu(names, 60, gameMask());
      }
   }

   // Queues the chosen game and the results after it; the assets are loaded by now.
   static void handleState42(int event) {
      if(event == 0) {
         Game.timerState = 1;
         Game.pushState(pendingGame, false);
         Game.pushState(13, true);
         Game.advance();
      } else if(event == 2) {
         drawProgress();
      }
   }

   static void handleState9(int event) {
      if(event == 0) {
         startMenu(4, Game.difficulty >= 0 && Game.difficulty < 3 ? Game.difficulty : 0, 15);
      } else if(event == 1) {
         int choice = menuInput();
         if(choice == -1 || choice == 3) {
            goTo(6);
         } else if(choice >= 0) {
            Game.gameMode = 1;
            Game.difficulty = choice;
            goTo(10);
         }
      } else if(event == 2) {
         drawScreen(571);
         drawMenu(labels(DIFFICULTY_ENTRIES), 70, 15);
      }
   }

   /**
    * Free play goes to the categories; a challenge plays one of the reward games it has earned
    * (bits of save byte 695 or 696), picked at random.
    */
   static void handleState10(int event) {
      if(event == 0) {
         startMenu(4, 0, 15);
      } else if(event == 1) {
         int choice = menuInput();
         if(choice == -1 || choice == 3) {
            goTo(9);
         } else if(choice == 0) {
            Game.challenge = 0;
            returnMenu = 12;
            goTo(7);
         } else if(choice > 0) {
            Game.challenge = choice;
            returnMenu = 10;
            int[] rewards = choice == 1 ? firstChallengeGames : secondChallengeGames;
            int flags = Game.getByte(choice == 1 ? 695 : 696) & 0xff;
            int earned = 0;
            while(earned < rewards.length && (flags & 1 << earned) != 0) {
               earned++;
            }
            if(earned == 0) {
               earned = 1;
            }
            int game = rewards[Game.randomBetween(0, earned - 1)];
            currentCategory = categoryOfGame(game);
            startChosenGame(game);
         }
      } else if(event == 2) {
         drawScreen(571);
         Game.bankSprites[1].currentPalette = 6;
         Game.bankSprites[1].drawText(Game.graphics, text(DIFFICULTY_ENTRIES[Game.difficulty]), 120, 40, 17);
         drawMenu(labels(CHALLENGE_ENTRIES), 70, 15);
      }
   }

   // ---------------------------------------------------------------- results

   /**
    * Entered after a game ends on time: unlocks, the day of this play (for "days since"), the
    * comment on the level change, then the save is written.
    */
   static void handleState13(int event) {
      if(event == 0) {
         menuTheme = false;
         unlocked = Game.checkUnlocks();
         Game.putInt(937, (int)(System.currentTimeMillis() / 1000L / 60L / 60L) / 24);
         Game.putByte(804, 1);
         previousLevel = Game.baseLevel;
         int newLevel = Game.gameMode == 0 ? Game.saveData[631 + Game.stageIndex] : Game.level;
         comment = Game.pickComment(newLevel, previousLevel);
         writeSave();
         Game.setSoftKeys(-5, -3);
      } else if(event == 1) {
         if(Game.keys != 0) {
            Game.playMenuSound(0);
            if(unlocked) {
               goTo(14);
            } else {
               goTo(returnMenu);
            }
         }
      } else if(event == 2) {
         drawScreen(596);
         Graphics g = Game.graphics;
         TextCanvas font = Game.bankSprites[1];
         font.currentPalette = 6;
         font.drawText(g, text(Game.stageIndex * 4 + Game.gameInCategory), 120, 34, 17);
         Game.sprites[0].drawParts(g, 1 + Game.grade, 120, 90, 0, 0, 0);
         font.currentPalette = 6;
         font.drawText(g, text(597) + " " + Game.points, 120, 140, 17);
         int newLevel = Game.gameMode == 0 ? Game.saveData[631 + Game.stageIndex] : Game.level;
         font.drawText(g, text(598) + " " + (previousLevel + 1) + " > " + (newLevel + 1), 120, 160, 17);
         font.drawWrapped(g, text(comment), 120, 190, 216, 60, 0, false);
         Game.drawPressKey(font, 120, 290, 3);
         Game.drawSoftKeys();
      }
   }

   static void handleState14(int event) {
      if(event == 1) {
         Game.stepAnimation();
         if(Game.keys != 0) {
            Game.playMenuSound(0);
            goTo(returnMenu);
         }
      } else if(event == 2) {
         // drawUnlocks draws the title.
         Game.drawBackground(Game.graphics, "");
         Game.drawUnlocks();
         // The text starts right of the host, which stands at x 30.
         Game.drawDialog(Game.graphics, Game.stageIndex, 56);
      }
   }

   // ---------------------------------------------------------------- statistics

   static void handleState11(int event) {
      if(event == 0) {
         Game.loadStats();
         Game.setSoftKeys(-2, -5);
      } else if(event == 1) {
         if(Game.readSoftKey() && Game.softKeyPressed == 1 || (Game.keys & 0x40020) != 0) {
            Game.playMenuSound(1);
            goTo(6);
         }
      } else if(event == 2) {
         drawScreen(572);
         Graphics g = Game.graphics;
         // Saved level per category as bars over a 0..100 chart.
         Game.drawChart(34, 140, 175, 100, true, true, 5, 5, 8, 8, true, 1, 2, "", text(598));
         for(int c = 0; c < 5; c++) {
            int level = Game.saveData[631 + c];
            g.setColor(Game.palettePrimary[c]);
            g.fillRect(35 + c * 35 + 8, 139 - level, 19, level);
         }
         TextCanvas font = Game.bankSprites[1];
         font.currentPalette = 6;
         String favourite = Game.favoriteGamePlays > 0 ? text(Game.favoriteGame) : "-";
         String[] lines = {text(599) + " " + Game.playTime / 60 + " MIN", text(600) + " " + Game.totalAnswers,
               text(601) + " " + Game.totalCorrect, text(602) + " " + favourite, text(603) + " " + Game.daysText,
               text(604) + " " + Game.remainingText};
         for(int i = 0; i < lines.length; i++) {
            font.drawText(g, lines[i], 120, 168 + i * 20, 17);
         }
         Game.drawSoftKeys();
      }
   }

   // ---------------------------------------------------------------- profile

   static String dateText() {
      int day = Game.getByte(17);
      int month = Game.getByte(16);
      return (day < 10 ? "0" : "") + day + "/" + (month < 10 ? "0" : "") + month + "/" + Game.getShort(14);
   }

   static void handleState43(int event) {
      if(event == 0) {
         startMenu(3, 0, 7);
      } else if(event == 1) {
         int choice = menuInput();
         if(choice == -1 || choice == 2) {
            goTo(6);
         } else if(choice == 0) {
            goTo(44);
         } else if(choice == 1) {
            goTo(55);
         }
      } else if(event == 2) {
         drawScreen(573);
         drawMenu(new String[] {text(589) + ": " + Game.getName(7), text(590) + ": " + dateText(), text(586)}, 70, 7);
      }
   }

   /**
    * Multi-tap name entry (Game.handleNameInput); fire or the left soft key keeps the name.
    */
   static void handleState44(int event) {
      if(event == 0) {
         Game.playerName = Game.getName(7).toLowerCase();
         Game.resetNameEntry();
         Game.setSoftKeys(-2, -3);
      } else if(event == 1) {
         boolean soft = Game.readSoftKey();
         if(soft && Game.softKeyPressed == 1) {
            goTo(43);
         } else if(soft && Game.softKeyPressed == 2 || (Game.keys & 0x40000) != 0) {
            Game.putName(7, Game.namePreview);
            writeSave();
            Game.playMenuSound(0);
            goTo(43);
         } else {
            Game.handleNameInput();
         }
      } else if(event == 2) {
         drawScreen(589);
         Game.drawButton(120, 120, 0, false);
         Game.bankSprites[3].currentPalette = 4;
         String shown = Game.namePreview.toUpperCase();
         if(Game.blinkTick % 20 < 10 && shown.length() < 6) {
            shown = shown + "_";
         }
         Game.bankSprites[3].drawText(Game.graphics, shown, 120, 130, 3);
         Game.drawSoftKeys();
      }
   }

   /**
    * Birth date: dateDigits[0] is the cursor over the eight digits MMDDYYYY at dateDigits[3..10];
    * each digit is checked by validateDate.
    */
   static void handleState55(int event) {
      int[] d = Game.dateDigits;
      if(event == 0) {
         Game.dateDigits = d = new int[11];
         int month = Game.getByte(16);
         int day = Game.getByte(17);
         int year = Game.getShort(14);
         d[3] = month / 10;
         d[4] = month % 10;
         d[5] = day / 10;
         d[6] = day % 10;
         d[7] = year / 1000;
         d[8] = year / 100 % 10;
         d[9] = year / 10 % 10;
         d[10] = year % 10;
         Game.setSoftKeys(-2, -3);
      } else if(event == 1) {
         boolean soft = Game.readSoftKey();
         if(soft && Game.softKeyPressed == 1) {
            goTo(43);
            return;
         }
         if(soft && Game.softKeyPressed == 2 || (Game.keys & 0x40000) != 0) {
            Game.validateDate(4);
            Game.putShort(14, d[7] * 1000 + d[8] * 100 + d[9] * 10 + d[10]);
            Game.putByte(16, d[3] * 10 + d[4]);
            Game.putByte(17, d[5] * 10 + d[6]);
            writeSave();
            Game.playMenuSound(0);
            goTo(43);
            return;
         }
         Game.setNumberInput(0);
         int digit = Game.readDigit(10);
         if(digit >= 0) {
            d[3 + d[0]] = digit;
            // A year is checked once all four digits are in.
            if(d[0] < 4 || d[0] == 7) {
               Game.validateDate(d[0]);
            }
            if(d[0] < 7) {
               d[0]++;
            }
         } else if((Game.keys & 0x8000) != 0 && d[0] > 0) {
            d[0]--;
         } else if((Game.keys & 0x10000) != 0 && d[0] < 7) {
            d[0]++;
         }
      } else if(event == 2) {
         drawScreen(590);
         Game.drawButton(120, 120, 0, false);
         String shown = "" + d[5] + d[6] + "/" + d[3] + d[4] + "/" + d[7] + d[8] + d[9] + d[10];
         TextCanvas font = Game.bankSprites[3];
         font.currentPalette = 4;
         font.drawText(Game.graphics, shown, 120, 130, 3);
         // The digit under the cursor: DD first on screen, then MM, then YYYY.
         int[] column = {3, 4, 0, 1, 6, 7, 8, 9};
         font.measureText(shown);
         int left = 120 - TextCanvas.textWidth / 2;
         int width = TextCanvas.textWidth / 10;
         if(Game.blinkTick % 20 < 10) {
            Game.graphics.setColor(0xffffff);
            Game.graphics.fillRect(left + column[d[0]] * width, 142, width - 1, 2);
         }
         Game.drawSoftKeys();
      }
   }

   // ---------------------------------------------------------------- options

   static void handleState60(int event) {
      if(event == 0) {
         startMenu(5, 0, 31);
      } else if(event == 1) {
         int choice = menuInput();
         if(choice == -1 || choice == 4) {
            goTo(6);
         } else if(choice == 0) {
            Game.soundOn = !Game.soundOn;
            if(!Game.soundOn) {
               Game.stopSound();
            }
         } else if(choice == 1) {
            Game.vibrationOn = !Game.vibrationOn;
            Game.vibrate();
         } else if(choice == 2) {
            Game.putByte(732, Game.getByte(732) == 1 ? 0 : 1);
            writeSave();
         } else if(choice == 3) {
            goTo(61);
         }
      } else if(event == 2) {
         drawScreen(574);
         String on = text(587);
         String off = text(588);
         drawMenu(new String[] {text(582) + ": " + (Game.soundOn ? on : off), text(583) + ": " + (Game.vibrationOn ? on : off),
               text(584) + ": " + (Game.getByte(732) == 1 ? off : on), text(585), text(586)}, 62, 31);
      }
   }

   // Reset progress: levels, unlocks and statistics; the profile stays.
   static void handleState61(int event) {
      if(event == 0) {
         startMenu(2, 1, 3);
      } else if(event == 1) {
         int choice = menuInput();
         if(choice == 0) {
            Game.resetSave(false);
            writeSave();
            goTo(60);
         } else if(choice == -1 || choice == 1) {
            goTo(60);
         }
      } else if(event == 2) {
         drawScreen(585);
         Game.bankSprites[1].currentPalette = 6;
         Game.bankSprites[1].drawText(Game.graphics, text(595), 120, 60, 17);
         drawMenu(labels(YES_NO), 100, 3);
      }
   }

   // ---------------------------------------------------------------- pause

   /**
    * Inserted ahead of a running game. Continue drops this state, so the game goes on where it
    * was and shows its paused phase (Game.pauseRequested); quitting asks first (state 41).
    */
   static void handleState40(int event) {
      if(event == 0) {
         overlayActive = false;
         Game.stopSound();
         startMenu(2, 0, 3);
      } else if(event == 1) {
         int choice = menuInput();
         if(choice == 0 || choice == -1) {
            Game.pausePending = true;
            Game.dropCurrentState();
         } else if(choice == 1) {
            Game.insertState(41);
         }
      } else if(event == 2) {
         drawScreen(Game.stageIndex * 4 + Game.gameInCategory);
         Game.drawTimer();
         drawMenu(labels(PAUSE_ENTRIES), 100, 3);
      }
   }

   static void handleState41(int event) {
      if(event == 0) {
         startMenu(2, 1, 3);
      } else if(event == 1) {
         int choice = menuInput();
         if(choice == 0) {
            // The game is left without results: back to the menu with the menu assets.
            Game.timerState = 1;
            Game.clearQueue();
            Game.stageIndex = 6;
            menuTheme = true;
            goToLoaded(6);
         } else if(choice == -1 || choice == 1) {
            Game.dropCurrentState();
         }
      } else if(event == 2) {
         drawScreen(592);
         Game.bankSprites[1].currentPalette = 6;
         Game.bankSprites[1].drawText(Game.graphics, text(595), 120, 60, 17);
         drawMenu(labels(YES_NO), 100, 3);
      }
   }

   // ---------------------------------------------------------------- states with no role here

   static void passOn(int event) {
      if(event == 1) {
         Game.advance();
      }
   }

   static void handleState2(int event) {
      passOn(event);
   }

   static void handleState5(int event) {
      passOn(event);
   }

   static void handleState8(int event) {
      passOn(event);
   }

   static void handleState101(int event) {
      passOn(event);
   }

   static void handleState106(int event) {
      passOn(event);
   }

   static void handleState141(int event) {
      passOn(event);
   }

   static void handleState1000(int event) {
      passOn(event);
   }
}
