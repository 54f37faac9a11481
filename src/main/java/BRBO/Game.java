/*
 * Runs a portrait 240x320 MIDP canvas game around a circular queue of numbered states. The frame
 * loop in run repaints, and paint calls update, which turns the buffered key events into bitmasks
 * and sends entry, per-frame and exit events to the handler of the state at the head of the queue.
 * Assets are read by id from packed resource files using the offset and size tables, one per step
 * by loadStep, while a progress screen is drawn. Static fields carry everything between calls: the
 * sprite banks, the string table, tuning numbers, the 945-byte save buffer, and the timer,
 * selection, dialog and score state. A round runs startGame, then answer once per reply, then
 * finishGame, which moves an adaptive level and writes the results into the save buffer.
 */
package BRBO;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import jukebox.GameScreen;

/**
 * Implements Runnable so one instance can drive both the frame loop and, from a second thread, the
 * asset loader; run tells the two apart by bit 1 of runFlags, which the first caller sets.
 */
public final class Game extends Canvas implements Runnable {
    static int baseDuration = 29000;
    /**
     * Created on the first update when null and set back to null by releaseAll.
     */
    public static Items menus;
    public static GameScreens renderer;

    /**
     * Index of the next asset loadStep reads, counted across the bank, screen and main sprite
     * groups, then objects, data and sounds in that order. releaseAll sets it to -1, after which
     * loadStep loads nothing and only counts up.
     */
    public static int loadIndex;
    /**
     * Sum of every group count, fixed by loadStep when loadIndex is 0; the loader thread in run
     * loops while loadIndex is below it.
     */
    public static int loadTotal;

    public static int spriteCount;
    /**
     * Two ints per slot: the asset id at slot*2, where a negative id leaves the slot empty, and
     * the animation argument for setAnimation at slot*2+1.
     */
    public static int[] spriteTypes;
    public static TextCanvas[] sprites;

    /**
     * Bank sprites load first. The array is only allocated while it is null and clearState never
     * clears it, so slots that are already filled survive a reload and are skipped by loadStep.
     */
    public static int bankSpriteCount;
    public static int[] bankTypes;
    public static TextCanvas[] bankSprites;

    /**
     * Screen sprites load after the bank group; loadStep allocates a new array each time the count
     * is positive, so earlier screen sprites are not reused.
     */
    public static int screenSpriteCount;
    public static int[] screenTypes;
    public static TextCanvas[] screenSprites;

    /**
     * Data assets are kept as raw byte arrays in dataValues, one per entry of dataTypes.
     */
    public static int dataCount;
    public static int[] dataTypes;
    public static Object[] dataValues;

    /**
     * Object slot 0 becomes textData and slot 1 becomes tuningData instead of being stored in
     * objects; later slots keep their raw bytes here.
     */
    public static int objectCount;
    public static int[] objectTypes;
    public static Object[] objects;

    /**
     * Returned by decodeString, by index, in place of the string table when the table bytes are
     * null.
     */
    public static String[] fallbackStrings;
    public static byte[] textData;
    /**
     * Big-endian 16-bit values read from object slot 1. startGame and processAnswer read a
     * per-game row that starts at 3 + tuningData[1] + tuningData[2] * (state - 15); indices 3 to
     * 10 hold shared percentages.
     */
    public static int[] tuningData;
    /**
     * Digits of a date being edited: month at 3 and 4, day at 5 and 6, year at 7 to 10, in the
     * order validateDate reads them.
     */
    public static int[] dateDigits;
    public static String[] labels;

    public static boolean loading;

    /**
     * Raw sound bytes form the last load group; once loading ends, loadSounds wraps each array in
     * a stream and records whether it is wave data.
     */
    public static int soundCount;
    public static int[] soundTypes;
    public static Object[] soundData;
    public static int[] soundIds;

    public static int hintCount;
    public static int tapCount;
    /**
     * Set by drawChart to the tips of the x and y axes, including the extra lengths passed in, so
     * callers can place marks at the axis ends.
     */
    public static int axisEndX;
    public static int axisTopY;

    /**
     * Only mode 1 counts down and plays warnings in updateTimer; drawTimer draws digits for modes
     * 1 to 3 and nothing for mode 0.
     */
    public static int timerMode;
    /**
     * Seconds, compared against elapsedMs / 1000 in whole seconds.
     */
    public static int timeLimit;
    public static int elapsedMs;
    /**
     * While true, updateTimer leaves elapsedMs unchanged; startGame sets it and updateReady clears
     * it when the countdown finishes.
     */
    public static boolean timerPaused;
    // 0 off, 1 normal, 2 paused, 3 bullet time
    static int timerState = 1;

    /**
     * selectMode 0 skips entries whose bit in selectMask is clear; bit value 1 wraps past either
     * end; bit value 2 makes up and down move two entries and keeps left and right inside a pair.
     */
    public static int selectMode;
    public static int selectCount;
    public static int selectIndex;
    public static int lastSelect;
    public static int selectMask;

    static boolean debugKeys;

    /**
     * Running sum of the per-answer gains from processAnswer, reset by startGame.
     */
    public static int scoreAccum;
    public static byte baseLevel;
    public static byte minLevel;
    public static byte maxLevel;
    /**
     * Current adaptive level, kept by setLevel between minLevel and maxLevel; thresholds and
     * points are interpolated by it over 0 to 99.
     */
    public static byte level;
    public static int fastMin;
    public static int fastMax;
    public static int slowMin;
    public static int slowMax;
    /**
     * Response-time limits in milliseconds: an answer faster than fastThreshold rates 1, slower
     * than slowThreshold rates -1, otherwise 0.
     */
    public static int fastThreshold;
    public static int slowThreshold;
    /**
     * Milliseconds since the current question started; -1 means not timing, and updateGame only
     * adds frameDelta while it is zero or more.
     */
    public static int answerTime;
    public static int streak;
    public static int speedRating;
    public static int pointsMin;
    public static int pointsMax;
    /**
     * Gain per difficulty band in difficulty mode, indexed by level / 34.
     */
    public static int[] modePoints;
    public static int dayOfMonth;
    public static int year;
    public static int month;
    public static int hour12;
    public static int amPm;
    /**
     * Number built digit by digit by readDigit; setNumberInput seeds or clears it.
     */
    public static int numberInput;

    /**
     * Negative values from -1 to -4 pick a soft-key label frame; -5 or any non-negative value
     * draws nothing.
     */
    public static int rightSoftKey;
    public static int leftSoftKey;
    /**
     * 1 or 2 after readSoftKey sees the matching soft-key bit this frame, 0 otherwise.
     */
    public static int softKeyPressed;

    /**
     * The 945-byte save image; all game records live at fixed offsets, written through putByte,
     * putShort, putInt and putName.
     */
    public static byte[] saveData;
    /**
     * Five colours per table, indexed by theme 0 to 4; the drawing helpers replace a negative
     * theme, 5 or 6 with 0 before indexing.
     */
    static final int[] palettePrimary = {3692177, 8794430, 7689500, 2973241, 9253345};
    static final int[] paletteSecondary = {3957247, 10892089, 14925343, 3397177, 10050038};
    static final int[] paletteAccent = {6210303, 16729689, 16765505, 9699169, 6098851};
    static final int[] paletteAlt = {435199, 14241374, 11824433, 1292120, 10050038};
    static final int[] paletteAltAccent = {418553, 12331838, 8668439, 166461, 6098851};
    static final int[] paletteNight = {7328255, 15967151, 15969657, 6091920, 13280255};

    /**
     * Gradient state written by setGradient and consumed by paintGradientRows; each channel is
     * stored scaled by 256 so fractional per-band steps accumulate without rounding drift.
     */
    static int gradStartR;
    static int gradStartG;
    static int gradStartB;
    static int gradEndR;
    static int gradEndG;
    static int gradEndB;
    static int stepSize;
    static int xLeft;
    static int xRight;
    static int yStart;
    static int yEnd;
    static int stepCount;
    static int stepR;
    static int stepG;
    static int stepB;

    public static int answerTimeout;
    /**
     * Milliseconds accumulated by updateFlash; flashing stays true until the total reaches 2000.
     */
    public static int flashTimer;
    public static boolean flashing;
    /**
     * Index chosen by moveCursor; -1 makes the next call start from the middle entry.
     */
    public static int cursor;
    /**
     * Even string index of the current quiz question, from 384 to 482; the string at quizQuestion
     * + 1 holds its answer.
     */
    public static int quizQuestion;
    /**
     * Line offset into scrolling text, advanced once per frame while the text box reports more
     * lines to show and reset to 0 when it does not.
     */
    public static int textScroll;
    /**
     * Set by each processAnswer so drawResult starts the result animation only once per answer.
     */
    static boolean resultAnimPending;
    static boolean quizAnswer;

    /**
     * Up to ten steps of an animation sequence: the animation id and how many times it plays,
     * where 0 means loop.
     */
    static int[] animIds;
    static int[] animRepeats;
    static int animIndex;
    static int animRemaining;
    static int animCount;
    /**
     * Sprite that plays the sequence; setSequence points it at bank slot 11 when asset 14 loads.
     */
    static TextCanvas animSprite;
    static int animX;
    static int animY;
    /**
     * animX and animY slide toward animTargetX and animTargetY, halving the gap each stepAnimation
     * call.
     */
    static int animTargetX;
    static int animTargetY;
    static boolean dialogVisible;
    static String dialogTitle;
    static String dialogText;
    static int animStepX;
    static int animStepY;
    /**
     * Remaining inset of the dialog panel on each side; halved every drawn frame so the panel
     * opens from its centre.
     */
    static int dialogGrow;
    static int dialogTop;
    static int dialogBottom;
    static TextCanvas titleFont;
    static int titlePalette;
    static TextCanvas textFont;
    static int textPalette;
    /**
     * Holds at most three pages, as allocated in setSequence, which nextPage shows one at a time.
     */
    static String[] dialogPages;
    static int pageCount;
    static int pageIndex;

    /**
     * Once fire is pressed, updateSelection counts confirmDelay down over eight calls and keeps
     * buttonPressed true for the first four, which shifts the selected button one pixel.
     */
    static boolean selectConfirmed;
    static boolean buttonPressed;
    static int confirmDelay;
    /**
     * In autoMode each answer decrements demoAnswers, which startGame sets to 3; drawResult ends
     * the game when it reaches 0.
     */
    static int demoAnswers;
    static int demoCorrect;
    static int hour24;
    static String dateText;
    static int minute;
    static String daysText;
    static String remainingText;
    static String infoText;
    static String detailText;
    static String footerText;
    static String headerText;
    static String captionText;
    static String noteText;

    /**
     * Lifetime statistics loaded by loadStats and written back by saveStats at fixed save offsets.
     */
    static int playTime;
    static int totalAnswers;
    static int answerCount;
    static int totalCorrect;
    static int correctCount;
    static int totalResponseTime;
    static int responseTimeSum;
    static int favoriteCategory;
    static int favoriteGame;
    static int favoriteGamePlays;
    static int favoriteCategoryPlays;
    /**
     * Play counts per game (category * 4 + game) and per category, used by finishGame to track the
     * most played.
     */
    static int[] gamePlays;
    static int[] categoryPlays;

    /**
     * Frame and tick counters of the progress gauge animation; gaugeLoops counts the full cycles
     * left before a fixed frame is shown.
     */
    static int gaugeFrame;
    static int gaugeTick;
    static int gaugeLoops;
    /**
     * Selects bank font 3 with palette 5 for the gauge percentage instead of font 1 with palette
     * 6.
     */
    static boolean bigPercentFont;
    /**
     * When set, setDialogText keeps textScroll, so a text that is set again every frame keeps
     * scrolling.
     */
    static boolean keepScroll;
    public static boolean musicStarted;
    /**
     * Currently highlighted quiz reply; isAnswerCorrect compares it with the expected reply.
     */
    static boolean answerYes;
    static boolean quizSkipped;
    /**
     * playerName is the committed name; namePreview adds the pending multi-tap letter;
     * nameKeyTimeout counts frames before that letter is committed.
     */
    static String playerName;
    static String namePreview;
    static int lastNameKey;
    static int nameCharIndex;
    static int nameKeyTimeout;
    static char[][] keyChars;

    public static Graphics graphics;
    /**
     * Bit 1 is set while the frame loop runs; clearing it ends the loop in run.
     */
    public static int runFlags;
    public static long lastFrameTime;
    /**
     * frameTime is when the current frame started; frameDelta is the milliseconds since the
     * previous one, used to advance every timer.
     */
    public static long frameTime;
    public static long frameDelta;
    public static int frameCount;

    /**
     * Circular queue of 32 state ids, with indices masked by 0x1f; the head is the running state,
     * and the queue is full when tail + 1 equals head, which leaves one slot unused.
     */
    public static int stateHead;
    public static int stateTail;
    public static int stateCount;
    /**
     * Set by advance or dropCurrentState; update then sends exit event 3 and moves the head
     * forward.
     */
    public static boolean advanceState;
    public static boolean enterState;
    public static int[] stateQueue;
    /**
     * Set by insertState; update then moves the head back one slot so the inserted state runs
     * first.
     */
    public static boolean stateInserted;
    public static boolean dropState;
    public static int spareValue;
    public static int quizStep;
    public static boolean quizAnswered;

    /**
     * keysPressed and keysReleased collect key-callback bits between frames; updateKeys copies
     * keysPressed into keys, which each frame then clears.
     */
    public static int keysPressed;
    public static int keysReleased;
    /**
     * Mask of the key last pressed, or -1 after a release; once it has been held for more than
     * four frames, repeatKeys repeats it.
     */
    public static int heldKey;
    public static int holdTicks;
    public static int keys;
    public static int repeatKeys;
    /**
     * Frames left, counting from 13 after gamePhase changes, during which drawPressKey stays
     * hidden.
     */
    public static int promptDelay;
    /**
     * Row of landscapeMessage and the case used by formatDate, from 0 to 6.
     */
    public static int languageIndex;
    public static boolean spareFlag;
    public static int gamePhase;
    public static int nextState;
    public static int gameMode;
    public static int stageIndex;
    public static int gameInCategory;
    public static int difficulty;
    public static int challenge;
    public static boolean autoMode;
    public static int spareTimer;
    /**
     * Points of the last finished round per category, written by finishGame in level mode.
     */
    public static int[] lastPoints;
    public static int hits;
    public static int misses;
    public static int points;
    public static int grade;
    public static boolean enabledFlag;
    public static int unlockedGame;
    /**
     * Up to five game indices unlocked by the last checkUnlocks, listed by drawUnlocks.
     */
    public static int[] unlockedGames;
    public static int unlockedCount;
    /**
     * Scratch values of the running mini-game; each game allocates its own size on entry.
     */
    public static int[] vars;
    /**
     * Set when the pause menu (state 40) ends; pauseRequested then hands the game its paused
     * phase once, and resume goes back to pausedPhase.
     */
    static boolean pausePending;
    static int pausedPhase;
    /**
     * Read by the mini-games; nothing in BRBO sets hintActive. idleTime is cleared on an answer.
     */
    public static boolean hintActive;
    public static int idleTime;

    /**
     * Index 0 is MIDI and index 1 is wave; playSound picks by soundIsWav.
     */
    static final String[] mimeTypes;
    /**
     * Only one Player exists at a time; playSound stops the previous one before it creates the
     * next.
     */
    static Player player;
    static ByteArrayInputStream[] soundStreams;
    static boolean[] soundIsWav;
    /**
     * Index of the sound being played, or -1 for none.
     */
    static int currentSound;
    public static Random random;
    /**
     * Stream of the currently open pack, the pack index, and how far it has been read.
     */
    public static InputStream resourceStream;
    public static int resourcePack;
    public static int resourcePos;
    /**
     * Frame counter for blinking; blink tests use blinkTick % 20 < 10, so items are shown for 10
     * frames out of 20.
     */
    static int blinkTick;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static boolean timeWarning;
    /**
     * Set by hideNotify; update does nothing while it is true.
     */
    static boolean hidden;
    /**
     * Time the last frame's pacing wait ended; run waits until at least 66 ms have passed since
     * it.
     */
    static long lastFrameEnd;
    /**
     * Sound that was playing when the canvas was hidden, restarted by showNotify; -1 when there is
     * none.
     */
    static int resumeSound;
    /**
     * True while the canvas is wider than 240; paint then draws the landscape message over the
     * game.
     */
    static boolean landscape;
    public static String[][] landscapeMessage;

    static {
        debugKeys = false;
        modePoints = new int[3];
        dialogVisible = true;
        gamePlays = new int[20];
        categoryPlays = new int[5];
        // The progress gauge animation runs two full cycles before drawProgress switches to its
        // fixed frame.
        gaugeLoops = 2;
        keepScroll = false;
        quizSkipped = false;
        playerName = "";
        // keyChars[k] lists the letters that digit key k cycles through in handleNameInput.
        namePreview = "";
        // letters reachable from keys 0..9
        keyChars = new char[][]{{' '}, {'.', ',', '-'}, {'a', 'b', 'c'}, {'d', 'e', 'f'}, {'g', 'h', 'i'}, {'j', 'k', 'l'},
                {'m', 'n', 'o'}, {'p', 'q', 'r', 's'}, {'t', 'u', 'v'}, {'w', 'x', 'y', 'z'}};
        lastPoints = new int[5];
        enabledFlag = true;
        unlockedGames = new int[5];
        // Order matches the soundIsWav test in playSound: false picks MIDI, true picks wave.
        mimeTypes = new String[]{"audio/midi", "audio/wav"};
        currentSound = -1;
        random = new Random();
        blinkTick = 0;
        soundOn = true;
        vibrationOn = false;
        timeWarning = false;
        hidden = false;
        resumeSound = -1;
        landscape = false;
        // One row of message lines per languageIndex value from 0 to 6.
        landscapeMessage = new String[][]{{"This game cannot run", "in landscape mode.", "Please switch your screen",
                "back to portrait mode."},
                {"Ce jeu ne peut fonctionner", "en mode paysage. Veuillez", "changer la configuration",
                "de votre \u00e9cran", "pour le mode portrait."},
                {"Dieses Spiel funktioniert", "nicht im Querformat.", "Stelle das Display", "auf Hochformat um."},
                {"Questo gioco non pu\u00f2", "funzionare in mod. laterale.", "Usa il telefono in modalit\u00e0",
                "pieghevole aperto."},
                {"El juego no funciona", "en modo horizontal.", "Por favor, pon tu", "pantalla en modo vertical."},
                {"N\u00e3o pode rodar este", "jogo no modo paisagem.", "Favor voltar ao", "modo retrato."},
                {"Este jogo n\u00e3o pode", "ser executado em modo", "panor\u00e2mico. Por favor,",
                "rep\u00f5e o teu ecr\u00e3", "em modo retrato."}};
    }

    /**
     * Maps an asset id to the index of the packed file that holds it; ids that share a pack have
     * consecutive offsets in that file, and an unknown id gives -1.
     */
    private static int packOf(int id) {
        switch (id) {
            case 0: return 0;
            case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9: case 10: case 11: case 12: case 13: case 14: case 15: case 16: case 17: case 18: case 19: case 20: case 21: return 1;
            case 22: case 23: case 24: return 2;
            case 25: case 26: return 3;
            case 27: case 28: return 4;
            case 29: return 5;
            case 30: case 31: case 32: case 33: return 6;
            case 34: case 35: case 36: case 37: case 38: case 39: return 7;
            case 40: return 8;
            case 41: case 42: case 43: case 44: case 45: case 46: case 47: return 9;
            case 48: case 49: return 10;
            case 50: case 51: return 11;
            case 52: return 12;
            case 53: return 13;
            case 54: return 14;
            case 55: case 56: case 57: case 58: case 59: case 60: case 61: case 62: case 63: case 64: case 65: case 66: case 67: case 68: case 69: case 70: case 71: case 72: case 73: case 74: case 75: return 15;
            default: return -1;
        }
    }

    /**
     * Resource file name for the pack holding the id, opened under /BRBO/ by loadAsset; its groups
     * must stay aligned with packOf.
     */
    private static String assetName(int id) {
        switch (id) {
            case 0: return "SPRITES_GAMELOFT";
            case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9: case 10: case 11: case 12: case 13: case 14: case 15: case 16: case 17: case 18: case 19: case 20: case 21: return "SPRITES_COMMON";
            case 22: case 23: case 24: return "SPRITES_BG";
            case 25: case 26: return "SPRITES_MENU";
            case 27: case 28: return "MUSICS";
            case 29: return "SPRITES_COMBINE";
            case 30: case 31: case 32: case 33: return "SPRITES_BUBBLES";
            case 34: case 35: case 36: case 37: case 38: case 39: return "SPRITES_CASINO";
            case 40: return "SPRITES_YESORNO";
            case 41: case 42: case 43: case 44: case 45: case 46: case 47: return "STRINGS";
            case 48: case 49: return "SPRITES_INTRO";
            case 50: case 51: return "SPRITES_GRADE";
            case 52: return "SPRITES_NUMBERS";
            case 53: return "BALANCEDB";
            case 54: return "COMMON_DATA";
            case 55: case 56: case 57: case 58: case 59: case 60: case 61: case 62: case 63: case 64: case 65: case 66: case 67: case 68: case 69: case 70: case 71: case 72: case 73: case 74: case 75: return "COMMON_GAMESOUNDS";
            default: return "";
        }
    }

    /**
     * Size in bytes of each asset; loadAsset reads exactly this many bytes.
     */
    private static int assetSize(int id) {
        switch (id) {
            case 0: return 29389;
            case 1: return 8668;
            case 2: return 33234;
            case 3: return 11660;
            case 4: return 2042;
            case 5: return 9342;
            case 6: return 12215;
            case 7: return 23158;
            case 8: return 6435;
            case 9: return 15550;
            case 10: return 4530;
            case 11: return 235;
            case 12: return 5213;
            case 13: return 2582;
            case 14: return 53850;
            case 15: return 575;
            case 16: return 502;
            case 17: return 1002;
            case 18: return 2170;
            case 19: return 2930;
            case 20: return 3228;
            case 21: return 57654;
            case 22: return 55837;
            case 23: return 6082;
            case 24: return 564;
            case 25: return 14418;
            case 26: return 6555;
            case 27: return 6104;
            case 28: return 6760;
            case 29: return 6077;
            case 30: return 19617;
            case 31: return 6450;
            case 32: return 9306;
            case 33: return 1602;
            case 34: return 9310;
            case 35: return 1492;
            case 36: return 21486;
            case 37: return 21498;
            case 38: return 1949;
            case 39: return 1602;
            case 40: return 9670;
            case 41: return 14029;
            case 42: return 15308;
            case 43: return 14804;
            case 44: return 14243;
            case 45: return 14542;
            case 46: return 14208;
            case 47: return 14683;
            case 48: return 47273;
            case 49: return 28941;
            case 50: return 4529;
            case 51: return 5387;
            case 52: return 17013;
            case 53: return 778;
            case 54: return 1710;
            case 55: return 849;
            case 56: return 605;
            case 57: return 289;
            case 58: return 1284;
            case 59: return 4844;
            case 60: return 1828;
            case 61: return 2420;
            case 62: return 4044;
            case 63: return 4680;
            case 64: return 2532;
            case 65: return 294;
            case 66: return 339;
            case 67: return 409;
            case 68: return 4844;
            case 69: return 4844;
            case 70: return 4844;
            case 71: return 444;
            case 72: return 312;
            case 73: return 698;
            case 74: return 4044;
            case 75: return 1257;
            default: return -1;
        }
    }

    /**
     * Byte offset of an asset within its pack. Each one is the previous asset's offset plus its
     * size, e.g. id 3 starts at 41902 = 8668 + 33234, the sizes of ids 1 and 2.
     */
    private static int assetOffset(int id) {
        switch (id) {
            case 0: return 0;
            case 1: return 0;
            case 2: return 8668;
            case 3: return 41902;
            case 4: return 53562;
            case 5: return 55604;
            case 6: return 64946;
            case 7: return 77161;
            case 8: return 100319;
            case 9: return 106754;
            case 10: return 122304;
            case 11: return 126834;
            case 12: return 127069;
            case 13: return 132282;
            case 14: return 134864;
            case 15: return 188714;
            case 16: return 189289;
            case 17: return 189791;
            case 18: return 190793;
            case 19: return 192963;
            case 20: return 195893;
            case 21: return 199121;
            case 22: return 0;
            case 23: return 55837;
            case 24: return 61919;
            case 25: return 0;
            case 26: return 14418;
            case 27: return 0;
            case 28: return 6104;
            case 29: return 0;
            case 30: return 0;
            case 31: return 19617;
            case 32: return 26067;
            case 33: return 35373;
            case 34: return 0;
            case 35: return 9310;
            case 36: return 10802;
            case 37: return 32288;
            case 38: return 53786;
            case 39: return 55735;
            case 40: return 0;
            case 41: return 0;
            case 42: return 14029;
            case 43: return 29337;
            case 44: return 44141;
            case 45: return 58384;
            case 46: return 72926;
            case 47: return 87134;
            case 48: return 0;
            case 49: return 47273;
            case 50: return 0;
            case 51: return 4529;
            case 52: return 0;
            case 53: return 0;
            case 54: return 0;
            case 55: return 0;
            case 56: return 849;
            case 57: return 1454;
            case 58: return 1743;
            case 59: return 3027;
            case 60: return 7871;
            case 61: return 9699;
            case 62: return 12119;
            case 63: return 16163;
            case 64: return 20843;
            case 65: return 23375;
            case 66: return 23669;
            case 67: return 24008;
            case 68: return 24417;
            case 69: return 29261;
            case 70: return 34105;
            case 71: return 38949;
            case 72: return 39393;
            case 73: return 39705;
            case 74: return 40403;
            case 75: return 44447;
            default: return -1;
        }
    }

    /**
     * Full-width (0 to 240) form of setGradient, used for horizontal bands.
     */
    private static void setRowGradient(int startColor, int endColor, int top, int bottom, int step) {
        setGradient(startColor, endColor, 0, 240, top, bottom, step);
    }

    /**
     * Prepares a vertical gradient; nothing changes when top equals bottom. Example: red from 0xff
     * to 0 over rows 0 to 100 with step 2 gives stepCount 50, gradStartR 0xff00 = 65280 and stepR
     * 1305, so red drops about 5 per band. bottom - top must be at least step, or stepCount is 0
     * and the division throws.
     */
    static void setGradient(int startColor, int endColor, int left, int right, int top, int bottom, int step) {
        if (top != bottom) {
            // channels kept in 8.8 fixed point
            gradStartR = (startColor & 0xff0000) >> 8;
            gradStartG = startColor & 0xff00;
            gradStartB = (startColor & 0xff) << 8;
            gradEndR = (endColor & 0xff0000) >> 8;
            gradEndG = endColor & 0xff00;
            gradEndB = (endColor & 0xff) << 8;
            // A step of 0 is treated as one-row bands.
            stepSize = step == 0 ? 1 : step;
            xLeft = left;
            xRight = right;
            yStart = top;
            yEnd = bottom;
            stepCount = (yEnd - yStart) / stepSize;
            stepCount = (yEnd - yStart) / stepSize;
            // Per-band decrement, which is negative when the end colour is brighter, so
            // subtracting it still moves toward the end colour.
            stepR = (gradStartR - gradEndR) / stepCount;
            stepG = (gradStartG - gradEndG) / stepCount;
            stepB = (gradStartB - gradEndB) / stepCount;
        }
    }

    /**
     * Fills bands of stepSize rows from yStart while rowY < yEnd, so a last band can reach up to
     * stepSize - 1 rows past yEnd.
     */
    static void paintGradientRows() {
        int red = gradStartR;
        int green = gradStartG;
        int blue = gradStartB;
        for (int rowY = yStart; rowY < yEnd; rowY += stepSize) {
            // Shifting right by 8 turns each scaled channel back into 0 to 255.
            graphics.setColor(red >> 8, green >> 8, blue >> 8);
            graphics.fillRect(xLeft, rowY, xRight - xLeft, stepSize);
            red -= stepR;
            green -= stepG;
            blue -= stepB;
        }
    }

    /**
     * Panel background: a 6-pixel white border above and below, with a gradient from the primary
     * colour through the secondary to the accent colour in one-row bands.
     */
    private static void drawPanel(int theme, int top, int bottom) {
        if (theme < 0 || theme == 5 || theme == 6)
            theme = 0;
        drawSplitGradient(0xffffff, 6, palettePrimary[theme], paletteSecondary[theme], paletteAccent[theme], top, bottom, 1);
    }

    /**
     * Coloured banner: a gradient from the secondary colour through their average to the accent
     * colour, edged with a coloured and a black line on each side.
     */
    static void drawBanner(int theme, int top, int bottom) {
        if (theme < 0 || theme == 5 || theme == 6)
            theme = 0;
        // average of the two colours, per channel
        int middle = (int) ((((paletteSecondary[theme] ^ paletteAccent[theme]) & 0xfffefefeL) >> 1) + (paletteSecondary[theme] & paletteAccent[theme]));
        // Example of the average: channels 0x10 and 0x30 give xor 0x20, halved to 0x10, plus and
        // 0x10, which is 0x20; the 0xfefefe mask drops each channel's low bit so the shift cannot
        // carry into the next channel.
        drawSplitGradient(0xffffff, 0, paletteSecondary[theme], middle, paletteAccent[theme], top, bottom, 2);
        graphics.setColor(paletteSecondary[theme]);
        // Outer lines sit two rows outside the gradient, and the black lines at top - 1 and bottom
        // sit between them and the fill.
        graphics.drawLine(0, top - 2, 240, top - 2);
        graphics.setColor(paletteAccent[theme]);
        graphics.drawLine(0, bottom + 1, 240, bottom + 1);
        graphics.setColor(0);
        graphics.drawLine(0, top - 1, 240, top - 1);
        graphics.drawLine(0, bottom, 240, bottom);
    }

    /**
     * Same layout as drawBanner but with the alternate palettes, and all four edge lines drawn
     * white.
     */
    private static void drawBannerAlt(int theme, int top, int bottom) {
        if (theme < 0 || theme == 5 || theme == 6)
            theme = 0;
        int middle = (int) ((((paletteAlt[theme] ^ paletteAltAccent[theme]) & 0xfffefefeL) >> 1) + (paletteAlt[theme] & paletteAltAccent[theme]));
        drawSplitGradient(0xffffff, 0, paletteAlt[theme], middle, paletteAltAccent[theme], top, bottom, 2);
        graphics.setColor(0xffffff);
        graphics.drawLine(0, top - 2, 240, top - 2);
        graphics.drawLine(0, bottom + 1, 240, bottom + 1);
        graphics.drawLine(0, top - 1, 240, top - 1);
        graphics.drawLine(0, bottom, 240, bottom);
    }

    /**
     * Draws a border strip above top and from bottom, then two gradients meeting at the middle.
     * Example: top 136, bottom 223 gives middle 136 + 43 = 179. When the height is under two rows
     * the middle is not strictly inside, and only the borders are drawn.
     */
    private static void drawSplitGradient(int borderColor, int borderSize, int topColor, int middleColor, int bottomColor, int top, int bottom, int step) {
        int middle = top + (bottom - top >> 1);
        graphics.setColor(borderColor);
        graphics.fillRect(0, top - borderSize, 240, borderSize);
        if (top < middle && middle < bottom) {
            setRowGradient(topColor, middleColor, top, middle, step);
            paintGradientRows();
            setRowGradient(middleColor, bottomColor, middle, bottom, step);
            paintGradientRows();
        }
        graphics.setColor(borderColor);
        graphics.fillRect(0, bottom, 240, borderSize);
    }

    /**
     * Prepares a new load: drops the main sprites, data values, text tables and sounds, zeroes
     * every count and turns on loading. The caller must set the counts and type arrays before
     * calling loadStep. Bank sprites are kept, so loadStep reuses them.
     */
    public static void clearState() {
        for (int index = 0; sprites != null && index < sprites.length; index++) {
            if (sprites[index] != null)
                sprites[index].imageCache = null;
        }
        sprites = null;
        spriteTypes = null;
        dataValues = null;
        dataTypes = null;
        clearTextData();
        stopSound();
        releaseSounds();
        soundCount = 0;
        soundData = null;
        soundIds = null;
        // Called after the references are dropped, so the freed images can be collected.
        TextCanvas.collectGarbage();
        loadIndex = 0;
        bankSpriteCount = 0;
        screenSpriteCount = 0;
        spriteCount = 0;
        objectCount = 0;
        dataCount = 0;
        // While loading is true, paintScreen draws only the progress screen.
        loading = true;
    }

    private static void clearTextData() {
        dateDigits = null;
        labels = null;
    }

    /**
     * Loads one asset per call and returns true once the last one is done. The first call
     * allocates every group array; later calls pick the group and slot from loadIndex. After the
     * last asset, loadSounds builds the sound streams, so the sound group must be fully loaded by
     * then.
     */
    public static boolean loadStep() {
        // A negative loadIndex, set by releaseAll, skips loading but still counts up below.
        if (loadIndex >= 0) {
            if (loadIndex == 0) {
                loadTotal = bankSpriteCount + screenSpriteCount + spriteCount + objectCount + dataCount + soundCount;
                if (bankSpriteCount > 0 && bankSprites == null)
                    bankSprites = new TextCanvas[bankSpriteCount];
                if (screenSpriteCount > 0)
                    screenSprites = new TextCanvas[screenSpriteCount];
                if (spriteCount > 0)
                    sprites = new TextCanvas[spriteCount];
                if (objectCount > 0)
                    objects = new Object[objectCount];
                if (dataCount > 0)
                    dataValues = new Object[dataCount];
                if (soundCount > 0)
                    soundData = new Object[soundCount];
            }
            // Tells loadAsset to close the pack after the final asset of the whole load.
            boolean lastStep = loadIndex == loadTotal - 1;
            if (loadIndex < bankSpriteCount + screenSpriteCount + spriteCount) {
                int slot;
                int[] types;
                TextCanvas[] group;
                if (loadIndex < bankSpriteCount) {
                    slot = loadIndex;
                    types = bankTypes;
                    group = bankSprites;
                } else if (loadIndex < bankSpriteCount + screenSpriteCount) {
                    slot = loadIndex - bankSpriteCount;
                    types = screenTypes;
                    group = screenSprites;
                } else {
                    slot = loadIndex - bankSpriteCount - screenSpriteCount;
                    types = spriteTypes;
                    group = sprites;
                }
                int assetId;
                // An entry with a negative id, or a slot that is already filled, such as a bank
                // sprite kept from an earlier load, is not read again.
                if ((assetId = types[slot << 1]) >= 0 && group[slot] == null) {
                    group[slot] = new TextCanvas(loadAsset(assetId, lastStep), 0);
                    // Asset 14 makes bank slot 11 the dialog animation sprite, so that bank slot
                    // must be loaded no later than asset 14.
                    if (assetId == 14)
                        setSequence(bankSprites[11]);
                    // Line-spacing settings for the bank fonts in slots 1, 5 and 3, applied when
                    // their assets load.
                    if (assetId == 5)
                        bankSprites[1].lineSpacing = 4;
                    if (assetId == 7)
                        bankSprites[5].lineSpacing = 6;
                    if (assetId == 9)
                        bankSprites[3].lineSpacing = 7;
                    if (assetId == 9)
                        group[slot].upperCaseOnly = true;
                    // Ids 3 to 9 pass true (lazy) to prepare; id 22 chooses its palette from the
                    // stage.
                    if (assetId != 3 && assetId != 4 && assetId != 5 && assetId != 6 && assetId != 7 && assetId != 8 && assetId != 9) {
                        if (assetId == 22) {
                            // A stage outside 0 to 4, such as the 6 set by init, falls back to
                            // theme 0; stage 2 gives palette 2 and animation mask 1 << 2 = 4.
                            int theme = stageIndex <= 4 && stageIndex >= 0 ? stageIndex : 0;
                            group[slot].currentPalette = theme;
                            group[slot].prepare(1 << theme, false);
                        } else {
                            group[slot].prepare(types[(slot << 1) + 1], false);
                        }
                    } else {
                        group[slot].prepare(types[(slot << 1) + 1], true);
                    }
                }
                // The shared pixel buffer is released once the last sprite of all three groups has
                // been built.
                if (loadIndex == bankSpriteCount + screenSpriteCount + spriteCount - 1)
                    TextCanvas.releasePixelBuffer();
            } else if (loadIndex < loadTotal) {
                int offset;
                int slot;
                int[] types;
                Object[] group;
                // offset counts from the first non-sprite asset; objects come first, then data,
                // then sounds.
                if ((offset = loadIndex - bankSpriteCount - screenSpriteCount - spriteCount) < objectCount) {
                    slot = offset;
                    types = objectTypes;
                    group = objects;
                } else if (offset < objectCount + dataCount) {
                    slot = offset - objectCount;
                    types = dataTypes;
                    group = dataValues;
                } else {
                    slot = offset - objectCount - dataCount;
                    types = soundTypes;
                    group = soundData;
                }
                int assetId = types[slot];
                if (offset < objectCount && slot == 0) {
                    textData = loadAsset(assetId, lastStep);
                } else if (offset < objectCount && slot == 1) {
                    // big-endian 16-bit values
                    byte[] bytes;
                    int length;
                    // Two bytes make each value, high byte first: bytes 0x01 0x2C give 300. An odd
                    // trailing byte is ignored by the halved length.
                    tuningData = new int[(length = (bytes = loadAsset(assetId, lastStep)).length) >> 1];
                    for (int pos = 0; pos < length; pos += 2)
                        tuningData[pos >> 1] = ((bytes[pos] & 0xff) << 8) + (bytes[pos + 1] & 0xff);
                } else {
                    group[slot] = loadAsset(assetId, lastStep);
                }
            }
        }
        // Each step sleeps 50 ms, so a load of n assets takes at least n * 50 ms and the frame
        // loop gets time to redraw progress.
        loadIndex++;
        try {
            Thread.sleep(50L);
            Thread.yield();
        } catch (Exception e) {
        }
        if (loadIndex >= loadTotal) {
            loadSounds();
            return true;
        }
        return false;
    }

    /**
     * Progress screen: banner, gauge frame 0, then a fill frame 16 + percent * 14 / 100, so 0 to
     * 100 percent maps to frames 16 to 30 (50% gives 23), the percentage, and string 222 once the
     * text table is loaded.
     */
    private static void drawLoading(Graphics gfx, int percent) {
        gfx.setClip(0, 0, 240, 320);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 240, 320);
        drawBanner(stageIndex, 136, 223);
        if (bankSprites != null) {
            if (bankSprites[0] != null) {
                bankSprites[0].drawParts(gfx, 0, 120, 157, 0, 0, 0);
                bankSprites[0].drawParts(gfx, 16 + percent * 14 / 100, 120, 157, 0, 0, 0);
            }
            if (bankSprites[1] != null) {
                bankSprites[1].currentPalette = 6;
                bankSprites[1].drawText(gfx, "" + percent + "%", 120, 157, 17);
            }
            if (bankSprites[1] != null && textData != null && readString(textData, 222) != null) {
                bankSprites[1].currentPalette = 6;
                bankSprites[1].drawText(gfx, readString(textData, 222), 120, 215, 3);
            }
        }
    }

    /**
     * Draws only progress while loading. Otherwise it also draws progress when the next real
     * queued state is 42 and the last real state before the head is 12.
     */
    public static void paintScreen(Graphics gfx) {
        if (loading) {
            int total;
            // Before loadTotal is set, loadIndex + 4 serves as the total to avoid dividing by
            // zero; loadIndex 2 then shows 2 * 100 / 6 = 33%.
            if ((total = loadTotal) <= 0)
                total = loadIndex + 4;
            int percent = loadIndex * 100 / total;
            drawLoading(gfx, percent > 100 ? 100 : percent);
            return;
        }
        if (nextQueuedState() == 42 && previousState() == 12) {
            int total;
            if ((total = loadTotal) <= 0)
                total = loadIndex + 4;
            int percent = loadIndex * 100 / total;
            // A finished count shows 0% rather than 100% on this screen.
            if (loadIndex == total)
                percent = 0;
            drawLoading(gfx, percent > 100 ? 100 : percent);
        }
    }

    /**
     * Draws the screen background and, except in state 8, the top bar, the language frame of the
     * header sprite, and the title. The title's x starts at 111 and is moved by the current state
     * and by whether the next slot in the queue holds 40.
     */
    public static void drawBackground(Graphics gfx, String title) {
        screenSprites[0].drawParts(gfx, 0, 120, 160, 0, 0, 0);
        if (stateQueue[stateHead] != 8) {
            drawTopBar(stageIndex);
            if (stateQueue[stateHead] != 13 && stateQueue[stateHead] != 14 && stateQueue[stateHead] != 140 && !autoMode)
                screenSprites[2].drawParts(gfx, languageIndex, 2, 3, 0, 0, 0);
        }
        int x = 111;
        if ((stateQueue[stateHead] == 141 || stateQueue[stateHead] == 140 || stateQueue[stateHead] < 15) && stateQueue[(stateHead + 1) % 32] != 40)
            x = 120;
        int state;
        if ((state = stateQueue[stateHead]) != 8) {
            bankSprites[1].currentPalette = 6;
            // States 15 to 34, 40 and 10 shift the title 8 pixels right.
            if (state >= 15 && state <= 34 || state == 40 || state == 10)
                x += 8;
            bankSprites[1].drawText(gfx, title, x, 6, 1);
        }
    }

    /**
     * When (frameCount & mask) is non-zero and the screen is not flashing, the frame is drawn
     * offset by dx and dy. With mask 8, frames 8 to 15 of every 16 are offset and frames 0 to 7
     * are not.
     */
    public static void drawJitter(TextCanvas sprite, int frame, int x, int y, int dx, int dy, int mask) {
        if ((frameCount & mask) != 0 && !flashing) {
            sprite.drawParts(graphics, frame, x + dx, y + dy, 0, 0, 0);
            return;
        }
        sprite.drawParts(graphics, frame, x, y, 0, 0, 0);
    }

    /**
     * Plays the result animation once per answer, then each frame draws it and, for a correct
     * answer, a white box with a speed line and, at every fifth streak, the streak count. In
     * autoMode the game ends when the animation finishes after the last demo answer.
     */
    public static void drawResult(boolean correct) {
        int anim = correct ? 1 : 0;
        if (resultAnimPending) {
            bankSprites[9].setAnimation(anim, false);
            resultAnimPending = false;
        }
        graphics.setClip(0, 0, 240, 320);
        int textY = 160;
        if (correct) {
            bankSprites[9].drawAnim(graphics, 120, 139, 0, 0, 0);
            int rating = speedRating;
            int streakCount;
            // Streak 10 shows the line "10 " followed by string 162; streak 7 shows no streak
            // line.
            boolean showStreak = (streakCount = streak) > 0 && streakCount % 5 == 0;
            int lines = 0;
            if (rating != 0)
                lines++;
            if (showStreak)
                lines++;
            if (lines > 0) {
                graphics.setColor(16777215);
                textY++;
                // Box height is 12 pixels per line plus 5: a speed rating with a streak line gives
                // 29.
                graphics.fillRect(55, 157, 130, lines * 12 + 5);
                graphics.setColor(0);
                graphics.drawRect(55, 157, 129, lines * 12 + 5);
                bankSprites[1].currentPalette = 6;
                textY++;
                if (rating == -1) {
                    bankSprites[1].drawText(graphics, readString(textData, 161), 120, 162, 17);
                    textY += 12;
                } else if (rating == 1) {
                    bankSprites[1].drawText(graphics, readString(textData, 160), 120, 162, 17);
                    textY += 12;
                }
                if (showStreak) {
                    String text = "" + streakCount;
                    text = text + " ";
                    text = text + readString(textData, 162);
                    bankSprites[1].drawText(graphics, text, 120, textY, 17);
                }
            }
        } else {
            bankSprites[9].drawAnim(graphics, 120, 139, 0, 0, 0);
        }
        // finishGame runs before advance so the demo round is scored before the state changes.
        if (bankSprites[9].isLastFrame() && autoMode && demoAnswers == 0) {
            finishGame();
            advance();
        }
    }

    /**
     * Measures string 95 first, then sizes a translucent box as twice the text width by six pixels
     * per line, centred at (120, 160); the soft keys are left as pause and resume set them.
     */
    public static void drawMessageBox() {
        graphics.setClip(0, 0, 240, 320);
        bankSprites[3].currentPalette = 4;
        bankSprites[3].measureText(readString(textData, 95));
        int width = TextCanvas.textWidth << 1;
        int height = TextCanvas.lineCount * 6;
        GameScreens.fillTranslucent(graphics, palettePrimary[stageIndex], 120 - TextCanvas.textWidth, 160 - height / 2, width, height, 50);
        graphics.setColor(0);
        graphics.drawRect(120 - TextCanvas.textWidth, 160 - height / 2, width - 1, height - 1);
        bankSprites[3].drawWrapped(graphics, readString(textData, 95), 120, 160, 216, 160, -1, true);
    }

    /**
     * Draws an optional white grid with black dots at the crossings, then axes with small
     * arrowheads, optional tick marks and labels, and the axis titles. Columns are width / xSteps
     * apart in integer pixels: width 140 with 7 steps puts lines at x+1, x+21, and so on up to
     * x+141.
     */
    public static void drawChart(int x, int y, int width, int height, boolean showXAxis, boolean showYAxis, int xSteps, int ySteps, int extraX, int extraY,
            boolean drawGrid, int firstXLabel, int yLabelMode, String xTitle, String yTitle) {
        axisEndX = x + width + extraX;
        axisTopY = y - height - extraY;
        if (drawGrid) {
            graphics.setColor(-1);
            graphics.fillRect(x, y - height - 2, width + 3, height + 2);
            graphics.setColor(11331071);
            for (int col = 0; col <= xSteps; col++) {
                graphics.drawLine(x + 1 + width / xSteps * col, y - 1, x + 1 + width / xSteps * col, y - height - 1);
            }
            for (int row = 0; row <= ySteps; row++) {
                graphics.setColor(11331071);
                graphics.drawLine(x + 1, y - 1 - height / ySteps * row, x + width, y - 1 - height / ySteps * row);
                graphics.setColor(0);
                // A zero-length line marks a single black pixel at each grid crossing.
                for (int col = 0; col <= xSteps; col++) {
                    graphics.drawLine(x + 1 + width / xSteps * col, y - 1 - height / ySteps * row, x + 1 + width / xSteps * col,
                            y - 1 - height / ySteps * row);
                }
            }
        }
        graphics.setColor(0);
        // The axes reach axisTopY and axisEndX, which extend past the grid by extraY and extraX;
        // the short lines after them form the arrowheads.
        graphics.drawLine(x - 1, y + 1, x - 1, axisTopY);
        graphics.drawLine(x - 1, y + 1, axisEndX, y + 1);
        graphics.drawLine(axisEndX - 1, y, axisEndX - 1, y + 2);
        graphics.drawLine(axisEndX - 2, y - 1, axisEndX - 2, y + 3);
        graphics.drawLine(x - 2, axisTopY + 1, x, axisTopY + 1);
        graphics.drawLine(x - 3, axisTopY + 2, x + 1, axisTopY + 2);
        graphics.setColor(9348032);
        if (showXAxis) {
            bankSprites[1].currentPalette = 6;
            for (int col = 0; col <= xSteps; col++) {
                graphics.fillRect(x + 1 + col * (width / xSteps), y + 3, 1, 2);
                if (firstXLabel >= 0) {
                    // A firstXLabel of 0 or more numbers the ticks from firstXLabel upward; a
                    // negative value leaves them unnumbered.
                    bankSprites[1].drawNumber(graphics, firstXLabel + col, x + 1 + col * (width / xSteps), y + 6, 17);
                }
            }
            bankSprites[1].drawText(graphics, xTitle, axisEndX + 1, y + 1, 6);
        }
        if (showYAxis) {
            bankSprites[1].currentPalette = 6;
            int rowHeight = height / ySteps;
            for (int row = 0; row <= ySteps; row++) {
                graphics.fillRect(x - 4, y - 1 - row * rowHeight, 2, 1);
                if (row > 0) {
                    // Mode 1 draws sprite frames 8 - row, so row 1 uses frame 7; mode 2 draws the
                    // numbers 20, 40, 60 and so on; row 0 is never labelled.
                    if (yLabelMode == 1) {
                        sprites[0].drawParts(graphics, 8 - row, x - 4 - 1 - 7, y - 1 - row * rowHeight, 0, 0, 0);
                    } else if (yLabelMode == 2) {
                        bankSprites[1].drawNumber(graphics, 20 + (row - 1) * 20, x - 4 - 1, y - row * rowHeight, 10);
                    }
                }
            }
            bankSprites[1].measureText(yTitle);
            int titleX;
            // The y title is centred on the axis but never starts left of x = 8.
            if ((titleX = x - TextCanvas.textWidth / 2) < 8) {
                titleX = 8;
            }
            bankSprites[1].drawText(graphics, yTitle, titleX, axisTopY - 1, 36);
        }
    }

    /**
     * Draws the stage instructions: title, game name string stageIndex * 4 + gameInCategory, and
     * the wrapped help string 163 + that index. Returns true while the wrapped text has more lines
     * past scroll, so callers advance textScroll.
     */
    private static boolean drawInstructions(int scroll) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16750848);
        drawBanner(stageIndex, 57, 263);
        bankSprites[1].currentPalette = 6;
        drawPressKey(bankSprites[1], 120, 291, 3);
        int titleId = 220;
        // Languages 5 and 6 use title string 221 instead of 220 for stage 3.
        if ((languageIndex == 5 || languageIndex == 6) && stageIndex == 3) {
            titleId = 221;
        }
        bankSprites[1].drawText(graphics, readString(textData, titleId) + readString(textData, 63 + stageIndex), 120, 66, 17);
        bankSprites[3].currentPalette = 4;
        bankSprites[3].drawText(graphics, readString(textData, stageIndex * 4 + gameInCategory), 120, 84, 17);
        if (bankSprites[1].drawWrapped(graphics, readString(textData, 163 + stageIndex * 4 + gameInCategory), 120, 180, 186, 130, scroll, true) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Draws thickness nested rectangles, each one pixel further out horizontally and closer in
     * vertically (with thickness 2: height + 2 at ring 0 and height at ring 1), then a dark
     * outline with cut corners around them.
     */
    public static void drawBeveledFrame(int x, int y, int width, int height, int thickness, int color) {
        graphics.setColor(color);
        for (int ring = 0; ring < thickness; ring++) {
            graphics.drawRect(x - ring, y - thickness + ring, width + ring * 2, height + (thickness - ring * 2));
        }
        graphics.setColor(4473924);
        graphics.drawLine(x - thickness, y + height - thickness, x - thickness, y);
        graphics.drawLine(x - thickness, y, x + 1, y - thickness - 1);
        graphics.drawLine(x + 1, y - thickness - 1, x + width - 1, y - thickness - 1);
        graphics.drawLine(x + width - 1, y - thickness - 1, x + width + thickness, y);
        graphics.drawLine(x + width + thickness, y, x + width + thickness, y + height - thickness);
        graphics.drawLine(x + width + thickness, y + height - thickness, x + width - 1, y + height + 1);
        graphics.drawLine(x + width - 1, y + height + 1, x + 1, y + height + 1);
        graphics.drawLine(x + 1, y + height + 1, x - thickness, y + height - thickness);
    }

    /**
     * Large button: frame 1 of bank sprite 15 with a 220x41 frame. Blinks between palette and 6 +
     * palette while selected and shifts one pixel while buttonPressed.
     */
    public static void drawLargeButton(int x, int y, int palette, boolean selected) {
        if (selected && buttonPressed) {
            x++;
            y++;
        }
        // Any input restarts the blink, so the selected button shows its highlighted palette right
        // after a key press.
        if ((keys | repeatKeys) != 0) {
            blinkTick = 0;
        }
        bankSprites[15].currentPalette = selected && blinkTick % 20 < 10 ? palette : 6 + palette;
        bankSprites[15].drawParts(graphics, 1, x, y, 0, 0, 0);
        int left = x - 110;
        drawBeveledFrame(left, y, 220, 41, 2, 15658734);
    }

    /**
     * Same as drawLargeButton with frame 2 and a 220x20 frame.
     */
    public static void drawButton(int x, int y, int palette, boolean selected) {
        if (selected && buttonPressed) {
            x++;
            y++;
        }
        if ((keys | repeatKeys) != 0) {
            blinkTick = 0;
        }
        bankSprites[15].currentPalette = selected && blinkTick % 20 < 10 ? palette : 6 + palette;
        bankSprites[15].drawParts(graphics, 2, x, y, 0, 0, 0);
        int left = x - 110;
        drawBeveledFrame(left, y, 220, 20, 2, 15658734);
    }

    /**
     * Same as drawLargeButton with frame 3 and a narrower 160x20 frame centred on x.
     */
    public static void drawSmallButton(int x, int y, int palette, boolean selected) {
        if (selected && buttonPressed) {
            x++;
            y++;
        }
        if ((keys | repeatKeys) != 0) {
            blinkTick = 0;
        }
        bankSprites[15].currentPalette = selected && blinkTick % 20 < 10 ? palette : 6 + palette;
        bankSprites[15].drawParts(graphics, 3, x, y, 0, 0, 0);
        int left = x - 80;
        drawBeveledFrame(left, y, 160, 20, 2, 15658734);
    }

    /**
     * Top bar from frame 4 of bank sprite 15, forced to palette 0 under the menu theme, with white
     * strips above and below it.
     */
    public static void drawTopBar(int palette) {
        if (Items.menuTheme) {
            palette = 0;
        }
        bankSprites[15].currentPalette = palette;
        bankSprites[15].drawParts(graphics, 4, 120, 2, 0, 0, 0);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 2);
        graphics.fillRect(0, 22, 240, 3);
    }

    /**
     * Starts a fresh countdown of seconds in the given mode; pausing is controlled separately by
     * timerPaused.
     */
    public static void startTimer(int mode, int seconds) {
        timerMode = mode;
        timeLimit = seconds;
        elapsedMs = 0;
    }

    /**
     * Called once per frame; returns true on the frame the time runs out. timerState 0 stops it,
     * and 2 stops it unless force is set. In timerState 3, without force, time runs at half speed.
     */
    public static boolean updateTimer(boolean force) {
        if (timerState != 0 && (timerState != 2 || force)) {
            // Whole seconds left: a 60-second limit with elapsedMs 45500 gives 60 - 45 = 15, which
            // starts the warning.
            int remaining = timeLimit - elapsedMs / 1000;
            long delta = frameDelta;
            if (timerState == 3 && !force) {
                delta = frameDelta >> 1;
            }
            switch (timerMode) {
                case 1:
                    // Runs every frame; under 5 seconds it plays sound 0, which playSound does not
                    // restart while it is still playing; the warning sound 1 starts only when no
                    // sound plays, so it cuts off neither itself nor an answer's sound.
                    if (remaining <= 5) {
                        playSound(0);
                    } else if (remaining <= 15) {
                        timeWarning = true;
                        if (!isPlaying())
                            playSound(1);
                    } else {
                        timeWarning = false;
                    }
                    if (!timerPaused) {
                        elapsedMs = (int) (elapsedMs + delta);
                    }
                    // Time runs out only once elapsedMs exceeds the limit in milliseconds, so a
                    // 60-second round ends after 60000 ms.
                    if (elapsedMs > timeLimit * 1000) {
                        playSound(2);
                        if (challenge == 0) {
                            // The play count of the stage's category only grows outside
                            // challenges.
                            incrementPlayCount();
                        }
                        return true;
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
        return false;
    }

    /**
     * Draws the remaining seconds as two digit frames of bank sprite 6, tens then ones, so only 0
     * to 99 displays correctly.
     */
    public static void drawTimer() {
        switch (timerMode) {
            case 0:
                return;
            case 1:
            case 2:
            case 3:
                {
                    int remaining;
                    int shown = (remaining = timeLimit - elapsedMs / 1000) < 0 ? 0 : remaining;
                    boolean hide = false;
                    if (shown <= 15) {
                        bankSprites[6].currentPalette = 2;
                        // blink while time is running out
                        if ((elapsedMs & 0x200) == 0) {
                            // Bit 0x200 of elapsedMs flips every 512 ms, so the digits are hidden
                            // for half of each 1024 ms.
                            hide = true;
                        }
                    } else {
                        bankSprites[6].currentPalette = 3;
                    }
                    if (!hide) {
                        bankSprites[6].drawParts(graphics, shown / 10, 2, 11, 0, 0, 0);
                        bankSprites[6].drawParts(graphics, shown % 10, 17, 11, 0, 0, 0);
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Allocates the ten-step sequence arrays and the three page slots once, then makes sprite the
     * animation target and resets the dialog.
     */
    private static void setSequence(TextCanvas sprite) {
        if (animIds == null) {
            animIds = new int[10];
            animRepeats = new int[10];
            dialogPages = new String[3];
        }
        animSprite = sprite;
        resetDialog();
    }

    private static void resetAnimation() {
        animIndex = 0;
        animCount = 0;
        animRemaining = 0;
    }

    /**
     * Puts the dialog back to its defaults: visible, no steps, both positions at 0, title in bank
     * font 3 with palette 4 and text in font 1 with palette 6. Both fonts must already be loaded.
     */
    public static void resetDialog() {
        resetAnimation();
        animX = 0;
        animY = 0;
        animTargetX = 0;
        animTargetY = 0;
        dialogVisible = true;
        animStepX = 1;
        animStepY = 1;
        titleFont = bankSprites[3];
        titlePalette = 4;
        textFont = bankSprites[1];
        textPalette = 6;
        pageIndex = 0;
        animCount = 0;
    }

    /**
     * Appends a step with no bounds check; at most ten steps fit between resets.
     */
    public static void addAnimStep(int anim, int repeats) {
        animIds[animCount] = anim;
        animRepeats[animCount] = repeats;
        animCount++;
    }

    /**
     * At least one step must have been added; the first step plays immediately and animRemaining
     * counts its extra repeats.
     */
    public static void startAnimation() {
        animIndex = 0;
        animRemaining = animRepeats[animIndex] - 1;
        animSprite.setAnimation(animIds[animIndex], false);
    }

    /**
     * Advances the sequence when the current animation ends. A step with repeat count n plays n
     * times, e.g. 2 plays, counts 1 down to 0, plays again, then moves on.
     */
    private static void drawAnimation(Graphics gfx, int x, int y) {
        if (!dialogVisible) {
            return;
        }
        if (animSprite.isLastFrame()) {
            // a repeat count of 0 keeps the step looping
            if (animRepeats[animIndex] > 0) {
                // The final step needs repeat count 0, because after a counted step the index
                // moves past it into the next slot.
                if (animRemaining == 0) {
                    animIndex++;
                    animRemaining = animRepeats[animIndex] - 1;
                } else {
                    animRemaining--;
                }
            }
            animSprite.setAnimation(animIds[animIndex], false);
        }
        animSprite.drawAnim(gfx, x, y, 0, 0, 0);
    }

    /**
     * Jumps to the point with no sliding, since position and target become equal.
     */
    public static void setAnimPosition(int x, int y) {
        animTargetX = x;
        animX = x;
        animTargetY = y;
        animY = y;
    }

    /**
     * Starts a slide: each step field is set to the whole distance, which stepAnimation then
     * halves toward the target.
     */
    public static void moveAnimTo(int x, int y) {
        animTargetX = x;
        animTargetY = y;
        if (animX > animTargetX) {
            animStepX = animX - animTargetX;
        } else {
            animStepX = animTargetX - animX;
        }
        if (animY > animTargetY) {
            animStepY = animY - animTargetY;
            return;
        }
        animStepY = animTargetY - animY;
    }

    /**
     * Resets the scroll unless keepScroll is set, so a text that is set again each frame keeps its
     * scroll position.
     */
    public static void setDialogText(String title, String text) {
        dialogTitle = title;
        dialogText = text;
        if (!keepScroll) {
            textScroll = 0;
        }
    }

    public static void setTitleFont(TextCanvas font, int palette) {
        titleFont = font;
        titlePalette = palette;
    }

    /**
     * The grow inset starts at the full height, so the panel opens from the middle over the next
     * frames.
     */
    public static void setDialogBounds(int top, int bottom) {
        dialogTop = top;
        dialogBottom = bottom;
        dialogGrow = dialogBottom - dialogTop;
    }

    public static String getDialogText() {
        return dialogText;
    }

    /**
     * Eases toward the target by halving the remaining gap. From y 480 to 270 the gap 210 gives
     * 375, 322, 296, 283, 276, 273, 271, then 270.
     */
    public static void stepAnimation() {
        // halve the remaining distance each frame
        if (animX < animTargetX) {
            animStepX >>= 1;
            animX = animTargetX - animStepX;
        } else if (animX > animTargetX) {
            animStepX >>= 1;
            animX = animTargetX + animStepX;
        }
        if (animY < animTargetY) {
            animStepY >>= 1;
            animY = animTargetY - animStepY;
            return;
        }
        if (animY > animTargetY) {
            animStepY >>= 1;
            animY = animTargetY + animStepY;
        }
    }

    /**
     * Draws the opening panel, the wrapped title, the body text and the animation. The inset
     * halves each frame: with bounds 230 to 300 it shows 300..230 (nothing between the borders),
     * 265..265, 247..283, 238..292, 234..296, 232..298, then the full 230..300.
     */
    public static void drawDialog(Graphics gfx, int theme, int left) {
        if (theme < 0 || theme == 5 || theme == 6) {
            theme = 0;
        }
        if (!dialogVisible) {
            return;
        }
        int top = dialogTop;
        int bottom = dialogBottom;
        if (dialogGrow > 1) {
            top = dialogTop + dialogGrow;
            bottom = dialogBottom - dialogGrow;
            dialogGrow >>= 1;
        }
        // The menu theme and practice mode always use theme 0 for the panel.
        if (!Items.menuTheme && !Items.practiceMode) {
            drawPanel(theme, top, bottom);
        } else {
            drawPanel(0, top, bottom);
        }
        top += 4;
        titleFont.currentPalette = titlePalette;
        // The title is drawn only when dialogTitle is not the same reference as the empty literal,
        // and then the body text starts below it.
        if (dialogTitle != "") {
            titleFont.drawWrapped(graphics, dialogTitle, left, top, 229 - left, bottom - top - ((titleFont.frameHeights[0] & 0xff) + titleFont.lineSpacing), 0, true, 20);
        }
        textFont.currentPalette = textPalette;
        // The body starts one text line below the top plus one title line per wrapped title line,
        // as counted in TextCanvas.lineCount by the title draw just above.
        int textOffset = dialogTitle == "" ? 0 : (textFont.frameHeights[0] & 0xff) + textFont.lineSpacing + TextCanvas.lineCount * ((titleFont.frameHeights[0] & 0xff) + titleFont.lineSpacing) - 1;
        TextCanvas.layoutCached = false;
        // textScroll grows by one each frame while the text box reports more lines and returns to
        // 0 once the end is shown, so long texts cycle.
        if (textFont.drawWrapped(graphics, dialogText, left, top + textOffset, 229 - left, bottom - top - ((textFont.frameHeights[0] & 0xff) + textFont.lineSpacing >> 1) - textOffset + textFont.lineSpacing, textScroll,
                true, 20) > 0) {
            textScroll++;
        } else {
            textScroll = 0;
        }
        drawAnimation(gfx, animX, animY);
    }

    private static boolean getQuizAnswer() {
        return quizAnswer;
    }

    private static void setQuizAnswer(boolean answer) {
        quizAnswer = answer;
    }

    static void setDialogVisible(boolean visible) {
        dialogVisible = visible;
    }

    public static void clearPages() {
        pageIndex = 0;
        pageCount = 0;
    }

    public static void addPage(String page) {
        dialogPages[pageCount] = page;
        pageCount++;
    }

    /**
     * Returns true once every added page has been shown; otherwise shows the next page as untitled
     * text.
     */
    public static boolean nextPage() {
        if (pageIndex >= pageCount) {
            return true;
        }
        setDialogText("", dialogPages[pageIndex++]);
        return false;
    }

    /**
     * Resets the confirm sequence so the next fire press gives eight calls of the pressed
     * animation before confirming.
     */
    public static void initSelection(int mode, int count, int index, int mask) {
        selectMode = mode;
        selectCount = count;
        selectIndex = index;
        selectMask = mask;
        selectConfirmed = false;
        buttonPressed = false;
        confirmDelay = 8;
    }

    /**
     * Returns true only on the frame the confirm delay runs out. A fire press sets
     * selectConfirmed, and the next calls count confirmDelay from 8 down to 0 with buttonPressed
     * true while it is above 4. Movement keys move selectIndex as selectMode prescribes.
     */
    public static boolean updateSelection() {
        if (selectConfirmed) {
            // If calls continue after the true result, the zero delay is reset to 8 here and a new
            // eight-call cycle begins.
            buttonPressed = confirmDelay > 4;
            if (confirmDelay == 0) {
                selectConfirmed = false;
                buttonPressed = false;
                confirmDelay = 8;
            }
            if (--confirmDelay == 0) {
                return true;
            }
            return false;
        }
        if ((keys | repeatKeys) != 0) {
            int previous = selectIndex;
            boolean moved = false;
            // up or 2
            if ((keys & 0x4004) != 0) {
                // In mode 0 the index skips entries whose mask bit is clear: with mask 0b1011,
                // moving up from 3 lands on 1, and when no allowed entry remains the index stays
                // put without a sound.
                moved = true;
                if (selectMode == 0) {
                    do {
                        if (--selectIndex < 0) {
                            selectIndex = previous;
                            moved = false;
                            break;
                        }
                    } while ((1 << selectIndex & selectMask) == 0);
                } else {
                    selectIndex--;
                }
                // With bit value 2, up moves one more entry, except from the last entry back to
                // the one it was entered from.
                if ((selectMode & 2) != 0 && (previous != selectCount - 1 || lastSelect != selectIndex)) {
                    selectIndex--;
                }
            // down or 8
            } else if ((keys & 0x20100) != 0) {
                moved = true;
                if (selectMode == 0) {
                    do {
                        if (++selectIndex >= selectCount) {
                            selectIndex = previous;
                            moved = false;
                            break;
                        }
                    } while ((1 << selectIndex & selectMask) == 0);
                } else {
                    selectIndex++;
                }
                if ((selectMode & 2) != 0) {
                    selectIndex++;
                }
            // left or 4
            } else if ((keys & 0x8010) != 0) {
                moved = true;
                // In pair mode, left on an even index either wraps to its partner at index + 1 or
                // stays, depending on bit value 1.
                if ((selectMode & 2) != 0 && (selectIndex & 1) == 0) {
                    if ((selectMode & 1) != 0) {
                        selectIndex++;
                    } else {
                        moved = false;
                    }
                } else if (selectMode == 0) {
                    do {
                        if (--selectIndex < 0) {
                            selectIndex = previous;
                            moved = false;
                            break;
                        }
                    } while ((1 << selectIndex & selectMask) == 0);
                } else {
                    selectIndex--;
                }
            // right or 6
            } else if ((keys & 0x10040) != 0) {
                moved = true;
                if ((selectMode & 2) != 0) {
                    if ((selectIndex & 1) != 0) {
                        if ((selectMode & 1) != 0) {
                            selectIndex--;
                        } else {
                            moved = false;
                        }
                    } else if (selectIndex == 4) {
                        moved = false;
                    } else {
                        selectIndex++;
                    }
                } else if (selectMode == 0) {
                    do {
                        if (++selectIndex >= selectCount) {
                            selectIndex = previous;
                            moved = false;
                            break;
                        }
                    } while ((1 << selectIndex & selectMask) == 0);
                } else {
                    selectIndex++;
                }
            // fire or 5, or the left soft key
            } else if ((keys & 0x40020) != 0 || softKeyPressed == 2) {
                // The move keys are not read while the confirm delay runs, since the first branch
                // returns early.
                selectConfirmed = true;
                return false;
            }
            // Past either end the index wraps when bit value 1 is set and is clamped otherwise;
            // clamping from 6 or from -2 plays no move sound.
            if (selectIndex >= selectCount) {
                if ((selectMode & 1) != 0) {
                    selectIndex = 0;
                    moved = true;
                } else {
                    if (selectIndex == 6) {
                        moved = false;
                    }
                    selectIndex = selectCount - 1;
                }
            } else if (selectIndex < 0) {
                if ((selectMode & 1) != 0) {
                    selectIndex = selectCount - 1;
                    moved = true;
                } else {
                    if (selectIndex == -2) {
                        moved = false;
                    }
                    selectIndex = 0;
                }
            }
            if (Items.overlayActive) {
                Items.overlayActive = false;
                Items.overlayActive = true;
            } else if (moved) {
                playSound(1);
            }
            // Keeps the entry left behind so the two-step up move can return to it.
            if (previous != selectIndex) {
                lastSelect = previous;
            }
        }
        return false;
    }

    /**
     * Picks string 367, 368 or 369 from the 12-hour clock and AM/PM (369 before 6 AM and after 10
     * PM), then appends the name stored at save offset 7. readClock must run first.
     */
    public static String getGreeting() {
        String text;
        if (amPm == 0) {
            String prefix = readString(textData, hour12 < 6 ? 369 : 367);
            text = prefix + getName(7);
        } else {
            String prefix = readString(textData, hour12 > 10 ? 369 : 368);
            text = prefix + getName(7);
        }
        return text;
    }

    /**
     * Sets up a round: reads this game's tuning row, sets the speed thresholds for the starting
     * level, clears the scores and picks the level window. The baseLevel lookup uses stageIndex as
     * it was before the last lines change it to the game's category.
     */
    public static void startGame() {
        answerCount = 0;
        correctCount = 0;
        responseTimeSum = 0;
        loadStats();
        elapsedMs = 0;
        timerPaused = true;
        // Row of the current state: 3 header and shared values, tuningData[1] more shared values,
        // then tuningData[2] values per game state counted from 15; offsets 0 to 11 hold gains,
        // mode points, points range and speed limits.
        fastMin = tuningData[3 + tuningData[1] + tuningData[2] * (stateQueue[stateHead] - 15) + 8];
        fastMax = tuningData[3 + tuningData[1] + tuningData[2] * (stateQueue[stateHead] - 15) + 9];
        slowMin = tuningData[3 + tuningData[1] + tuningData[2] * (stateQueue[stateHead] - 15) + 10];
        slowMax = tuningData[3 + tuningData[1] + tuningData[2] * (stateQueue[stateHead] - 15) + 11];
        pointsMin = tuningData[3 + tuningData[1] + tuningData[2] * (stateQueue[stateHead] - 15) + 6];
        pointsMax = tuningData[3 + tuningData[1] + tuningData[2] * (stateQueue[stateHead] - 15) + 7];
        modePoints[0] = tuningData[3 + tuningData[1] + tuningData[2] * (stateQueue[stateHead] - 15) + 3];
        modePoints[1] = tuningData[3 + tuningData[1] + tuningData[2] * (stateQueue[stateHead] - 15) + 4];
        modePoints[2] = tuningData[3 + tuningData[1] + tuningData[2] * (stateQueue[stateHead] - 15) + 5];
        // Linear interpolation by level: fastMin 1000, fastMax 500 and level 50 give 1000 + 50 *
        // -500 / 100 = 750 ms.
        fastThreshold = fastMin + level * (fastMax - fastMin) / 100;
        slowThreshold = slowMin + level * (slowMax - slowMin) / 100;
        scoreAccum = 0;
        answerTime = -1;
        streak = 0;
        hits = 0;
        misses = 0;
        points = 0;
        if (gameMode == 0) {
            baseLevel = 0;
            // The starting level comes from the six-byte record save byte 685 selects (record 0
            // is where finishGame writes); the window is then 10 levels below to 20 above,
            // clamped to 0 to 99.
            if (saveData[685] >= 0) {
                baseLevel = (byte) (saveData[631 + saveData[685] * 6 + stageIndex] - 0);
            }
            minLevel = (byte) (baseLevel - 10);
            maxLevel = (byte) (baseLevel + 20);
        } else {
            // Difficulty picks a third of the range: difficulty 1 gives base and minimum 33 and
            // maximum 2 * 100 / 3 - 1 = 65.
            baseLevel = (byte) (difficulty * 100 / 3);
            minLevel = baseLevel;
            maxLevel = (byte) ((difficulty + 1) * 100 / 3 - 1);
        }
        if (baseLevel < 0) {
            baseLevel = 0;
        }
        if (baseLevel > 99) {
            baseLevel = 99;
        }
        if (minLevel < 0) {
            minLevel = 0;
        }
        if (maxLevel >= 100) {
            maxLevel = 99;
        }
        level = baseLevel;
        grade = 5;
        answerTimeout = 3999;
        flashTimer = 0;
        quizStep = 4;
        stageIndex = Items.categoryOfGame(stateQueue[stateHead]);
        demoAnswers = 3;
        cursor = 0;
    }

    /**
     * Limits the value to -127 to 100 so it fits in a byte, then clamps it to the level window.
     */
    private static void setLevel(int value) {
        if (value > 100) {
            value = 100;
        }
        if (value < -127) {
            value = -127;
        }
        level = (byte) value;
        if (level < minLevel) {
            level = minLevel;
            return;
        }
        if (level > maxLevel) {
            level = maxLevel;
        }
    }

    public static void answer(boolean correct) {
        processAnswer(correct);
    }

    /**
     * Scores one answer: counts it, picks a gain by level band or difficulty band, scales it for
     * speed and streak, plays the matching sound, updates points, then moves the level one step
     * and recomputes the thresholds and grade.
     */
    private static void processAnswer(boolean correct) {
        answerCount++;
        responseTimeSum += answerTime;
        resultAnimPending = true;
        int gain;
        if (correct) {
            correctCount++;
            if (gameMode == 0) {
                // Level 0 to 33 uses row value 0, 34 to 66 value 1, and 67 and up value 2.
                if (level <= 33) {
                    gain = tuningData[3 + tuningData[1] + tuningData[2] * (stateQueue[stateHead] - 15) + 0];
                } else if (level <= 66) {
                    gain = tuningData[3 + tuningData[1] + tuningData[2] * (stateQueue[stateHead] - 15) + 1];
                } else {
                    gain = tuningData[3 + tuningData[1] + tuningData[2] * (stateQueue[stateHead] - 15) + 2];
                }
            } else {
                // level / 34 maps 0 to 33 to 0, 34 to 67 to 1 and 68 to 99 to 2.
                gain = modePoints[level / 34];
            }
            int sound = -1;
            int bonusPercent;
            // Speed multipliers are percentages at tuningData[3] and [4]; the point bonus
            // percentages come from [9] and [10], and a normal speed keeps 100.
            if (answerTime < fastThreshold) {
                speedRating = 1;
                gain = tuningData[3] * gain / 100;
                bonusPercent = tuningData[9];
                sound = 7;
            } else if (answerTime > slowThreshold) {
                speedRating = -1;
                gain = tuningData[4] * gain / 100;
                bonusPercent = tuningData[10];
            } else {
                speedRating = 0;
                bonusPercent = 100;
                sound = 6;
            }
            streak++;
            // Streaks of 5 to 9, 10 to 14, and 15 and up scale the gain by the percentages at
            // tuningData[5], [6] and [7].
            if (streak >= 5) {
                if (streak < 10) {
                    gain = tuningData[5] * gain / 100;
                } else if (streak < 15) {
                    gain = tuningData[6] * gain / 100;
                } else {
                    gain = tuningData[7] * gain / 100;
                }
            }
            int remaining;
            // With more than 15 seconds left, every fifth streak replaces the speed sound: streak
            // 5 plays 8, 10 plays 9, 15 and beyond play 10.
            if ((remaining = timeLimit - elapsedMs / 1000) > 15 && streak % 5 == 0 && timeLimit - elapsedMs / 1000 > 15) {
                sound = 8 + (streak > 15 ? 2 : streak / 5 - 1);
            }
            if (sound >= 0) {
                playSound(sound);
            }
            hits++;
            // Points per correct answer grow with level: pointsMin 10, pointsMax 30 and level 50
            // give 20, then the bonus percentage scales it.
            points += (pointsMin + (pointsMax - pointsMin) * level / 100) * bonusPercent / 100;
        } else {
            if (gameMode == 0) {
                if (level <= 33) {
                    gain = 0 - tuningData[3 + tuningData[1] + tuningData[2] * (stateQueue[stateHead] - 15) + 0];
                } else if (level <= 66) {
                    gain = 0 - tuningData[3 + tuningData[1] + tuningData[2] * (stateQueue[stateHead] - 15) + 1];
                } else {
                    gain = 0 - tuningData[3 + tuningData[1] + tuningData[2] * (stateQueue[stateHead] - 15) + 2];
                }
            } else {
                gain = 0 - modePoints[level / 34];
            }
            misses++;
            streak = 0;
            // A miss removes the unscaled amount for the level and never takes points below 0.
            points -= pointsMin + (pointsMax - pointsMin) * level / 100;
            if (points < 0) {
                points = 0;
            }
            playSound(5);
            vibrate();
        }
        scoreAccum += gain;
        if (correct) {
            if (autoMode) {
                demoAnswers--;
                demoCorrect++;
                // Demo answers raise the level by 10 without the window clamp of setLevel.
                level += 10;
            } else if (level < 99) {
                setLevel(level + 1);
            }
        } else if (autoMode) {
            demoAnswers--;
        } else if (level > 0) {
            setLevel(level - 1);
        }
        // The thresholds follow the new level, so the next answer is judged against them.
        fastThreshold = fastMin + level * (fastMax - fastMin) / 100;
        slowThreshold = slowMin + level * (slowMax - slowMin) / 100;
        answerTime = -1;
        grade = gradeFor(points);
    }

    /**
     * Maps points to grade 0 (1000 or more) through 5 (under 200) in steps of 200; 650 points
     * gives grade 2.
     */
    private static int gradeFor(int value) {
        if (value >= 1000) {
            return 0;
        }
        if (value >= 800) {
            return 1;
        }
        if (value >= 600) {
            return 2;
        }
        if (value >= 400) {
            return 3;
        }
        if (value >= 200) {
            return 4;
        }
        return 5;
    }

    /**
     * Advances answerTime only while a question is being timed, and inserts state 40 ahead of the
     * current state when soft key 2 is pressed during a game phase.
     */
    public static void updateGame() {
        if (answerTime >= 0) {
            answerTime = (int) (answerTime + frameDelta);
        }
        if (debugKeys && (repeatKeys & 1) != 0) {
            elapsedMs = 90000;
        }
        if (gamePhase > 0 && readSoftKey() && softKeyPressed == 2) {
            insertState(40);
        }
    }

    /**
     * True once, when allowed, after the pause menu; remembers the phase for resume.
     */
    public static boolean pauseRequested(boolean allowed) {
        if (allowed && pausePending) {
            pausePending = false;
            pausedPhase = gamePhase;
            return true;
        }
        return false;
    }

    public static void onPause() {
        timerState = 2;
    }

    public static void resume() {
        nextState = pausedPhase;
        timerState = 1;
        setSoftKeys(-5, -1);
    }

    // No hint is drawn in this code; the phase argument is the game's "correct" phase.
    public static void showHint(int phase) {
    }

    /**
     * The countdown cues: 0 for each of the three ticks, 1 for the start; free in-game sounds 11
     * and 12.
     */
    public static void countdownTick(int cue) {
        playSound(11 + cue);
    }

    /**
     * Draws the level as 1-based text at the right edge with the language label frame 90 +
     * languageIndex just left of it, then the soft keys unless an overlay is active.
     */
    public static void drawGameHud() {
        if (!autoMode) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setClip(0, 0, 240, 320);
            bankSprites[8].currentPalette = 4;
            bankSprites[8].drawText(graphics, "" + (level + 1), 238, 8, 8);
            bankSprites[8].measureText("" + (level + 1));
            int width = TextCanvas.textWidth;
            bankSprites[8].currentPalette = 4;
            bankSprites[8].drawParts(graphics, 90 + languageIndex, 240 - width - 2, 8, 0, 0, 0);
        }
        if (!Items.overlayActive) {
            drawSoftKeys();
        }
    }

    /**
     * In level mode it turns the points into a level change and saves it for the stage; in
     * difficulty mode it counts plays and tracks the favourites. Outside autoMode the answer
     * totals are added and everything is written to the save buffer.
     */
    public static void finishGame() {
        if (gameMode == 0) {
            int change;
            // Points above 200 raise the level and points below lower it twice as fast, rounded to
            // hundreds: 600 points gives (300 + 50) / 100 = 3, while 100 points gives -75, doubled
            // to -150, then (-150 + 50) / 100 = -1.
            if ((change = (points - 200) * 75 / 100) < 0) {
                change *= 2;
            }
            int rounded = (change + 50) / 100;
            int result;
            if ((result = baseLevel + rounded) > 100) {
                result = 100;
            }
            if (result < 0) {
                result = 0;
            }
            saveData[631 + stageIndex] = (byte) result;
            lastPoints[stageIndex] = points;
            if (!autoMode) {
                playTime += 60;
            }
        } else if (!autoMode) {
            playTime += 90;
            gamePlays[stageIndex * 4 + gameInCategory]++;
            categoryPlays[stageIndex]++;
            if (categoryPlays[stageIndex] > favoriteCategoryPlays) {
                favoriteCategoryPlays = categoryPlays[stageIndex];
                favoriteCategory = stageIndex;
            }
            if (gamePlays[stageIndex * 4 + gameInCategory] > favoriteGamePlays) {
                favoriteGamePlays = gamePlays[stageIndex * 4 + gameInCategory];
                favoriteGame = stageIndex * 4 + gameInCategory;
            }
        }
        if (!autoMode) {
            // A total that overflows past the int range goes negative and is reset to 0.
            totalAnswers += answerCount;
            if (totalAnswers < 0) {
                totalAnswers = 0;
            }
            totalCorrect += correctCount;
            if (totalCorrect < 0) {
                totalCorrect = 0;
            }
            totalResponseTime += responseTimeSum;
            if (totalResponseTime < 0) {
                totalResponseTime = 0;
            }
            saveStats();
        }
    }

    /**
     * Acts only while debugKeys is set: # adds 2000 points and finishes, * scores a correct
     * answer; both choose the next state.
     */
    public static void handleDebugKeys(int next) {
        if (debugKeys) {
            if ((keys & 0x400) != 0) {
                points += 2000;
                finishGame();
                nextState = 1;
            }
            if ((keys & 0x800) != 0) {
                answer(true);
                nextState = next;
            }
        }
    }

    /**
     * Reads the local calendar into the clock fields; Calendar.MONTH counts from 0 and
     * Calendar.HOUR from 0 to 11. The text table must be loaded because formatDate reads month
     * names from it.
     */
    public static void readClock() {
        Calendar calendar;
        dayOfMonth = (calendar = Calendar.getInstance()).get(Calendar.DAY_OF_MONTH);
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        hour12 = calendar.get(Calendar.HOUR);
        hour24 = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        dateText = formatDate();
        amPm = calendar.get(Calendar.AM_PM);
    }

    /**
     * Month names are strings 97 to 108 for months 0 to 11. Each language orders day and month
     * differently, e.g. case 4 gives "5 de <month>", and the year is appended after a space.
     */
    private static String formatDate() {
        String text = "";
        String monthName = readString(textData, 97 + month - 0);
        switch (languageIndex) {
            case 0:
                {
                    String withSpace = monthName + " ";
                    String withDay = withSpace + dayOfMonth;
                    text = withDay + ",";
                    break;
                }
            case 1:
                text = dayOfMonth + " " + monthName;
                break;
            case 2:
                text = dayOfMonth + ". " + monthName;
                break;
            case 3:
                text = dayOfMonth + " " + monthName;
                break;
            case 4:
                text = dayOfMonth + " de " + monthName;
                break;
            case 5:
                text = dayOfMonth + " de " + monthName + ",";
                break;
            case 6:
                text = dayOfMonth + " de " + monthName;
                break;
            default:
                break;
        }
        return text + " " + year;
    }

    /**
     * Rebuilds the statistics fields from the save buffer, including days since the stored day and
     * how many of the 20 games are still locked.
     */
    static void loadStats() {
        if (getByte(804) == 0) {
            daysText = readString(textData, 566);
        } else {
            int today;
            int days;
            // Milliseconds become days since the epoch, with any earlier day giving 0; the day
            // stored at 937 is subtracted.
            if ((days = (today = (int) (System.currentTimeMillis() / 1000L / 60L / 60L) / 24) - getInt(937)) < 0) {
                days = 0;
            }
            daysText = days + " " + readString(textData, 564);
        }
        int unlocked = 0;
        int flags = getInt(691);
        // Counts the set bits among the 20 unlock flags, so 5 unlocked games give remaining text
        // "15".
        for (int bit = 0; bit < 20; bit++) {
            unlocked += flags >> bit & 1;
        }
        remainingText = "" + (20 - unlocked);
        playTime = getInt(811);
        totalAnswers = getInt(815);
        totalCorrect = getInt(819);
        totalResponseTime = getInt(823);
        favoriteCategory = getByte(827);
        favoriteGame = getByte(828);
        favoriteGamePlays = getInt(929);
        favoriteCategoryPlays = getInt(933);
        for (int index = 0; index < gamePlays.length; index++) {
            gamePlays[index] = getInt(829 + index * 4);
        }
        for (int index = 0; index < categoryPlays.length; index++) {
            categoryPlays[index] = getInt(909 + index * 4);
        }
    }

    /**
     * Writes the statistics into the save buffer at the same offsets that loadStats reads.
     */
    private static void saveStats() {
        putInt(811, playTime);
        putInt(815, totalAnswers);
        putInt(819, totalCorrect);
        putInt(823, totalResponseTime);
        putByte(827, favoriteCategory);
        putByte(828, favoriteGame);
        putInt(933, favoriteCategoryPlays);
        putInt(929, favoriteGamePlays);
        for (int index = 0; index < gamePlays.length; index++) {
            putInt(829 + index * 4, gamePlays[index]);
        }
        for (int index = 0; index < categoryPlays.length; index++) {
            putInt(909 + index * 4, categoryPlays[index]);
        }
    }

    public static void setNumberInput(int value) {
        numberInput = value;
    }

    /**
     * Appends the first digit key found and restarts from that digit once the number reaches
     * limit: with limit 32, pressing 3 then 5 gives 3, then 35, which becomes 5. Returns -1 when
     * no digit was pressed.
     */
    public static int readDigit(int limit) {
        int mask = 1;
        for (int digit = 0; digit < 10; digit++) {
            if ((keys & mask) != 0) {
                numberInput = numberInput * 10 + digit;
                if (numberInput >= limit) {
                    numberInput = digit;
                }
                return numberInput;
            }
            mask <<= 1;
        }
        return -1;
    }

    /**
     * Field below 2 clamps the month to 1 to 12 and then rechecks the day; field 2 or 3 clamps the
     * day to the month's length; higher fields clamp the year into the allowed range and then
     * recheck the day.
     */
    public static void validateDate(int field) {
        int yearValue = dateDigits[7] * 1000 + dateDigits[8] * 100 + dateDigits[9] * 10 + dateDigits[10];
        int monthValue = dateDigits[3] * 10 + dateDigits[4];
        int dayValue = dateDigits[5] * 10 + dateDigits[6];
        if (field < 2) {
            if (monthValue > 12) {
                dateDigits[3] = 1;
                dateDigits[4] = 2;
            } else if (monthValue <= 0) {
                dateDigits[3] = 0;
                dateDigits[4] = 1;
            }
            validateDate(2);
            return;
        }
        if (field < 4) {
            if (monthValue == 2) {
                // Leap years are those divisible by 4 but not by 100, or by 400, so a century year
                // not divisible by 400 gets 28.
                int february = yearValue % 4 == 0 && yearValue % 100 != 0 || yearValue % 400 == 0 ? 29 : 28;
                if (dayValue > february) {
                    dayValue = february;
                } else if (dayValue <= 0) {
                    dayValue = 1;
                }
            } else if (dayValue > Items.daysInMonth[monthValue - 1]) {
                dayValue = Items.daysInMonth[monthValue - 1];
            } else if (dayValue <= 0) {
                dayValue = 1;
            }
            dateDigits[5] = dayValue / 10;
            dateDigits[6] = dayValue % 10;
            return;
        }
        if (yearValue > 2020) {
            dateDigits[7] = 2;
            dateDigits[8] = 0;
            dateDigits[9] = 2;
            dateDigits[10] = 0;
        } else if (yearValue < 1901) {
            dateDigits[7] = 1;
            dateDigits[8] = 9;
            dateDigits[9] = 0;
            dateDigits[10] = 1;
        }
        validateDate(2);
    }

    /**
     * Draws the gauge, its fill frame and the percentage. When animated, the base frame steps
     * every fourth call until gaugeLoops full cycles have passed, then stays on frame 14. In state
     * 0 the fill uses frames 16 + percent / 15; otherwise 3 + percent / 10.
     */
    public static void drawProgress(int x, int y, int percent, boolean animate) {
        if (animate) {
            gaugeTick++;
            if (gaugeTick % 4 == 0 && gaugeFrame < bankSprites[0].getAnimLength(0)) {
                gaugeFrame = (gaugeFrame + 1) % bankSprites[0].getAnimLength(0);
                if (gaugeFrame == 0 && gaugeLoops > 0) {
                    gaugeLoops--;
                }
            }
            if (gaugeLoops == 0) {
                bankSprites[0].drawParts(graphics, 14, x, y, 0, 0, 0);
            } else {
                bankSprites[0].drawFrame(graphics, 0, gaugeFrame, x, y, 0, 0, 0);
            }
        } else {
            bankSprites[0].drawParts(graphics, 0, x, y, 0, 0, 0);
        }
        if (currentState() != 0) {
            bankSprites[0].drawParts(graphics, 3 + percent / 10, x, y, 0, 0, 0);
        } else {
            bankSprites[0].drawParts(graphics, 16 + percent / 15, x, y, 0, 0, 0);
        }
        TextCanvas font;
        int palette;
        if (bigPercentFont) {
            font = bankSprites[3];
            palette = 5;
        } else {
            font = bankSprites[1];
            palette = 6;
        }
        font.currentPalette = palette;
        font.drawText(graphics, "" + (percent > 0 ? percent : 0) + "%", x, y, 17);
    }

    /**
     * Also clears softKeyPressed so a stale press does not carry into the new labels.
     */
    public static void setSoftKeys(int right, int left) {
        rightSoftKey = right;
        leftSoftKey = left;
        softKeyPressed = 0;
    }

    /**
     * Records which soft key was pressed this frame: key bit 0x1000 gives 1 and 0x2000 gives 2.
     */
    public static boolean readSoftKey() {
        if ((keys | repeatKeys) != 0) {
            if ((keys & 0x1000) != 0) {
                softKeyPressed = 1;
                return true;
            }
            if ((keys & 0x2000) != 0) {
                softKeyPressed = 2;
                return true;
            }
        }
        softKeyPressed = 0;
        return false;
    }

    /**
     * Values -1 to -4 draw label frames 0 to 3 at the bottom corners.
     */
    public static void drawSoftKeys() {
        if (rightSoftKey < 0 && rightSoftKey > -5) {
            bankSprites[2].drawParts(graphics, -rightSoftKey - 1, 223, 305, 0, 0, 0);
        }
        if (leftSoftKey >= 0) {
            return;
        }
        if (leftSoftKey > -5) {
            bankSprites[2].drawParts(graphics, -leftSoftKey - 1, 2, 305, 0, 0, 0);
        }
    }

    /**
     * Moves the cursor by arrows in layout 0 (left/right) or 1 (up/down), or sets it directly from
     * a digit key in layout 2, and then wraps it into 0 to count - 1. Always returns false.
     */
    public static boolean moveCursor(int layout, int count) {
        if (cursor == -1) {
            // A new cursor starts in the middle: count 5 gives 2.
            cursor = (count - 1) / 2;
        }
        if ((keys | repeatKeys) != 0) {
            if (layout == 0 && (keys & 0x8010) != 0 || layout == 1 && (keys & 0x4004) != 0) {
                cursor--;
            } else if (layout == 0 && (keys & 0x10040) != 0 || layout == 1 && (keys & 0x20100) != 0) {
                cursor++;
            } else if (layout == 2 && (keys & 0x3ff) != 0) {
                // digit keys pick the entry directly
                if ((keys & 1) != 0) {
                    cursor = 0;
                } else if ((keys & 2) != 0) {
                    cursor = 1;
                } else if ((keys & 4) != 0) {
                    cursor = 2;
                } else if ((keys & 8) != 0) {
                    cursor = 3;
                } else if ((keys & 0x10) != 0) {
                    cursor = 4;
                } else if ((keys & 0x20) != 0) {
                    cursor = 5;
                } else if ((keys & 0x40) != 0) {
                    cursor = 6;
                } else if ((keys & 0x80) != 0) {
                    cursor = 7;
                } else if ((keys & 0x100) != 0) {
                    cursor = 8;
                } else if ((keys & 0x200) != 0) {
                    cursor = 9;
                }
            }
            // Wraps both ways: -1 with count 5 becomes 4, and digit 7 with count 5 becomes 2.
            cursor = (cursor + count) % count;
        }
        return false;
    }

    public static void drawBand(int top, int height) {
        drawBannerAlt(stageIndex, top, top + height);
    }

    public static void playMenuSound(int kind) {
        if (kind == 0) {
            playSound(3);
            return;
        }
        if (kind == 1) {
            playSound(4);
        }
    }

    public static boolean updateReady() {
        if (CountdownScene.update()) {
            timerPaused = false;
            return true;
        }
        return false;
    }

    /**
     * Keeps flashing true for 2000 ms of frame time, then returns true once and resets.
     */
    public static boolean updateFlash() {
        flashing = true;
        flashTimer = (int) (flashTimer + frameDelta);
        if (flashTimer >= 2000) {
            flashTimer = 0;
            flashing = false;
            return true;
        }
        return false;
    }

    // save offset of the play counter of each category
    private static int playCountOffset(int category) {
        switch (category) {
            case 0:
                return 733;
            case 1:
                return 734;
            case 2:
                return 735;
            case 3:
                return 736;
            case 4:
                return 737;
            default:
                return -1;
        }
    }

    /**
     * Adds one to the play count of the current category; stageIndex must be a category from 0 to
     * 4.
     */
    private static void incrementPlayCount() {
        int offset;
        int count = getByte(offset = playCountOffset(stageIndex)) + 1;
        putByte(offset, count);
        TextCanvas.collectGarbage();
    }

    private static int getPlayCount(int category) {
        return getByte(playCountOffset(category));
    }

    /**
     * Level mode unlocks at most one game per category, the first locked one whose play count or
     * saved level reaches its threshold. Challenge mode counts the play and may award the next
     * reward game. Either way, an unlock opens the announcement dialog.
     */
    public static boolean checkUnlocks() {
        boolean unlocked = false;
        if (gameMode == 0) {
            unlockedCount = 0;
            for (int category = 0; category < 5; category++) {
                int plays = getPlayCount(category);
                for (int game = 0; game < 4; game++) {
                    // Game g needs g * 5 plays or a saved category level above g * 25: with 7
                    // plays, games 0 and 1 qualify, and since resetSave unlocks game 0, game 1 is
                    // the one unlocked.
                    boolean byPlays = game * 5 <= plays;
                    boolean byLevel = saveData[631 + category] > game * 25;
                    if ((byPlays || byLevel) && isLocked(category, game)) {
                        unlocked = true;
                        unlockedGame = unlockGame(category, game);
                        unlockedGames[unlockedCount++] = unlockedGame;
                        break;
                    }
                }
            }
        } else if (gameMode == 1 && challenge != 0) {
            int countOffset;
            int count = getByte(countOffset = challenge == 1 ? 738 : 739) & 0xff;
            count++;
            putByte(countOffset, count);
            int[] rewards = challenge == 1 ? Items.firstChallengeGames : Items.secondChallengeGames;
            int flagOffset;
            int flags = getByte(flagOffset = challenge == 1 ? 695 : 696) & 0xff;
            int earned = 0;
            int bit = 0;
            // earned counts the reward bits set from bit 0 upward; resetSave sets bit 0, so
            // counting starts at 1.
            while (bit < 3 && (flags & 1 << bit) != 0) {
                bit++;
                earned++;
            }
            boolean enoughPlays = count >= earned * 5;
            boolean topGrade = grade == 0 && difficulty != 0;
            // The first challenge can award up to two bits and the second up to three; a top grade
            // at a non-zero difficulty awards one regardless of play count.
            if ((enoughPlays || topGrade) && (challenge == 1 && earned < 2 || challenge == 2 && earned < 3)) {
                putByte(flagOffset, flags | 1 << earned);
                unlocked = true;
                // Reward entries are game state ids, so subtracting 15 gives the game index.
                unlockedGame = rewards[earned] - 15;
                unlockedCount = 0;
                unlockedGames[unlockedCount++] = unlockedGame;
            }
        }
        if (unlocked) {
            resetDialog();
            setDialogText("", readString(textData, 337));
            setDialogBounds(230, 300);
            // The animation starts below the screen at y 480 and slides up to y 270.
            setAnimPosition(30, 480);
            moveAnimTo(30, 270);
            addAnimStep(0, 0);
            startAnimation();
            setDialogVisible(true);
        }
        return unlocked;
    }

    /**
     * Sets the game's bit, at index category * 4 + game, in the 32-bit flags at save offset 691
     * and returns that index.
     */
    private static int unlockGame(int category, int game) {
        int index = category * 4 + game;
        putInt(691, getInt(691) | 1 << index);
        return index;
    }

    /**
     * Also leaves the index it checked in unlockedGame.
     */
    private static boolean isLocked(int category, int game) {
        unlockedGame = category * 4 + game;
        if ((getInt(691) & 1 << unlockedGame) == 0) {
            return true;
        }
        return false;
    }

    public static void drawReady() {
        CountdownScene.render(graphics);
    }

    /**
     * Drives the quiz and returns true when it is done. Step 0 asks and takes a yes or no reply,
     * step 1 confirms it, steps 2 and 3 show the question and then its answer with an animation,
     * and step 4 waits for any key. After each step change the key state is cleared so the same
     * press is not read again.
     */
    public static boolean updateQuiz() {
        // In difficulty mode a skipped quiz finishes at once.
        if (gameMode == 1 && quizSkipped) {
            quizSkipped = false;
            return true;
        }
        switch (quizStep) {
            case 0:
                keepScroll = true;
                // keepScroll holds textScroll while the same text is set again every frame.
                setDialogText(readString(textData, 374), readString(textData, quizQuestion));
                keepScroll = false;
                if (quizAnswered) {
                    return true;
                }
                if ((keys & 0x40020) == 0 && (keys & 0x2000) == 0) {
                    if (debugKeys && ((keys & 0x8010) != 0 || (keys & 0x10040) != 0)) {
                        if ((keys & 0x8010) != 0) {
                            if (quizQuestion == 384) {
                                quizQuestion = 482;
                                break;
                            }
                            quizQuestion -= 2;
                            break;
                        }
                        if ((keys & 0x10040) != 0) {
                            if (quizQuestion == 482) {
                                quizQuestion = 384;
                                break;
                            }
                            quizQuestion += 2;
                        }
                        break;
                    }
                    // Up selects yes and down selects no; pressing toward the side already chosen
                    // does nothing.
                    if ((keys & 0x4004) != 0 && !answerYes || (keys & 0x20100) != 0 && answerYes) {
                        answerYes = !answerYes;
                    }
                    break;
                }
                // The reply is judged at once; step 1 only shows the acknowledgement.
                setQuizAnswer(isAnswerCorrect());
                quizStep = 1;
                resetDialog();
                if (Items.practiceMode) {
                    setDialogText(readString(textData, 374), readString(textData, 376));
                } else {
                    setDialogText(readString(textData, 374), readString(textData, 375));
                }
                setAnimPosition(70, 270);
                addAnimStep(8, 1);
                startAnimation();
                repeatKeys = 0;
                keys = 0;
                holdTicks = 0;
                heldKey = 0;
                keysReleased = 0;
                keysPressed = 0;
                break;
            case 1:
                System.out.println("QUIZ_SCREEN_POST_QUESTION");
                if ((keys | repeatKeys) != 0) {
                    quizAnswered = true;
                    repeatKeys = 0;
                    keys = 0;
                    holdTicks = 0;
                    heldKey = 0;
                    keysReleased = 0;
                    keysPressed = 0;
                    // Outside practice and quiz-only modes, the acknowledgement leads to step 4,
                    // which waits for another key before finishing.
                    if (!Items.practiceMode && !Items.quizOnly) {
                        quizStep = 4;
                        break;
                    }
                    return true;
                }
                break;
            case 2:
                keepScroll = true;
                setDialogText(readString(textData, 374), readString(textData, quizQuestion));
                keepScroll = false;
                if (debugKeys && ((keys & 0x8010) != 0 || (keys & 0x10040) != 0)) {
                    if ((keys & 0x8010) != 0) {
                        if (quizQuestion == 384) {
                            quizQuestion = 482;
                            break;
                        }
                        quizQuestion -= 2;
                        break;
                    }
                    if ((keys & 0x10040) != 0) {
                        if (quizQuestion == 482) {
                            quizQuestion = 384;
                            break;
                        }
                        quizQuestion += 2;
                    }
                    break;
                }
                // Fire reveals the answer, with a longer animation sequence for a correct reply
                // than for a wrong one.
                if ((keys & 0x40020) != 0) {
                    quizAnswered = false;
                    quizStep = 3;
                    resetDialog();
                    setDialogText(readString(textData, 374), readString(textData, 375));
                    setDialogBounds(6, 181);
                    setAnimPosition(0, 270);
                    moveAnimTo(70, 270);
                    if (getQuizAnswer()) {
                        addAnimStep(0, 1);
                        addAnimStep(7, 1);
                        addAnimStep(8, 1);
                        addAnimStep(6, 1);
                        addAnimStep(0, 0);
                    } else {
                        addAnimStep(2, 1);
                        addAnimStep(5, 2);
                        addAnimStep(2, 0);
                    }
                    startAnimation();
                    repeatKeys = 0;
                    keys = 0;
                    holdTicks = 0;
                    heldKey = 0;
                    keysReleased = 0;
                    keysPressed = 0;
                }
                break;
            case 3:
                keepScroll = true;
                setDialogText(readString(textData, 374), readString(textData, quizQuestion + 1));
                keepScroll = false;
                if (debugKeys && ((keys & 0x8010) != 0 || (keys & 0x10040) != 0)) {
                    if ((keys & 0x8010) != 0) {
                        if (quizQuestion == 384) {
                            quizQuestion = 482;
                            break;
                        }
                        quizQuestion -= 2;
                        break;
                    }
                    if ((keys & 0x10040) != 0) {
                        if (quizQuestion == 482) {
                            quizQuestion = 384;
                            break;
                        }
                        quizQuestion += 2;
                    }
                    break;
                }
                if ((keys | repeatKeys) != 0) {
                    repeatKeys = 0;
                    keys = 0;
                    holdTicks = 0;
                    heldKey = 0;
                    keysReleased = 0;
                    keysPressed = 0;
                    return true;
                }
                break;
            case 4:
                if ((keys | repeatKeys) != 0) {
                    setSoftKeys(-5, -1);
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    // the answer string of these questions says "yes"
    private static boolean isAnswerCorrect() {
        switch (quizQuestion + 1) {
            case 385:
            case 389:
            case 391:
            case 397:
            case 399:
            case 401:
            case 403:
            case 407:
            case 409:
            case 411:
            case 415:
            case 417:
            case 425:
            case 427:
            case 437:
            case 439:
            case 445:
            case 447:
            case 449:
            case 453:
            case 459:
            case 461:
            case 465:
            case 469:
            case 471:
            case 473:
            case 479:
            case 481:
                return answerYes;
            default:
                // Every other question counts a no as the correct reply.
                if (!answerYes) {
                    return true;
                }
                return false;
        }
    }

    /**
     * True for the questions whose reply buttons use label strings 215 and 216 instead of 213 and
     * 214.
     */
    private static boolean usesAltLabels() {
        if (quizQuestion != 384 && quizQuestion != 386 && quizQuestion != 392 && quizQuestion != 396 && quizQuestion != 404 && quizQuestion != 406 && quizQuestion != 408 && quizQuestion != 410
                && quizQuestion != 412 && quizQuestion != 418 && quizQuestion != 428 && quizQuestion != 430 && quizQuestion != 432 && quizQuestion != 434 && quizQuestion != 436 && quizQuestion != 440
                && quizQuestion != 454 && quizQuestion != 456 && quizQuestion != 458 && quizQuestion != 460 && quizQuestion != 470 && quizQuestion != 482) {
            return false;
        }
        return true;
    }

    private static void drawBlinkingLines(String first, String second, int offsetY) {
        if (blinkTick % 20 < 10) {
            bankSprites[1].currentPalette = 6;
            bankSprites[1].drawText(graphics, first, 165, 228 + offsetY, 17);
            bankSprites[1].drawText(graphics, second, 165, 253 + offsetY, 17);
        }
    }

    /**
     * Level mode for stages other than 3 and 4 shows only the instructions; otherwise the current
     * quiz step is drawn, and for steps 0 to 3 the sliding animation and dialog panel as well.
     */
    public static void drawQuiz() {
        if (autoMode) {
            quizStep = 4;
        }
        graphics.setClip(0, 0, 240, 320);
        if (gameMode == 0 && stageIndex != 3 && stageIndex != 4) {
            if (drawInstructions(textScroll)) {
                textScroll++;
            } else {
                textScroll = 0;
            }
        } else {
            // Once answered, step 0 draws nothing more until the state moves on.
            if (quizAnswered && quizStep == 0) {
                return;
            }
            switch (quizStep) {
                case 0:
                    {
                        if (Items.practiceMode) {
                            // The chosen reply button takes the brighter palette of its stage
                            // pair: stage 2 gives palette 5 for the chosen button and 4 for the
                            // other.
                            bankSprites[13].currentPalette = answerYes ? 1 : 0;
                        } else {
                            bankSprites[13].currentPalette = answerYes ? 2 * stageIndex + 1 : 2 * stageIndex;
                        }
                        bankSprites[13].drawParts(graphics, 0, 76, 219, 0, 0, 0);
                        if (Items.practiceMode) {
                            bankSprites[13].currentPalette = answerYes ? 0 : 1;
                        } else {
                            bankSprites[13].currentPalette = answerYes ? 2 * stageIndex : 2 * stageIndex + 1;
                        }
                        bankSprites[13].drawParts(graphics, 0, 76, 244, 0, 0, 0);
                        setSoftKeys(-5, -3);
                        bankSprites[1].currentPalette = 6;
                        boolean altLabels = usesAltLabels();
                        bankSprites[1].drawText(graphics, readString(textData, altLabels ? 215 : 213), 227, 228, 24);
                        bankSprites[1].drawText(graphics, readString(textData, altLabels ? 216 : 214), 227, 253, 24);
                        if (blinkTick % 20 < 10) {
                            if (answerYes) {
                                if (altLabels) {
                                    bankSprites[1].measureText(readString(textData, 215));
                                } else {
                                    bankSprites[1].measureText(readString(textData, 213));
                                }
                            } else if (altLabels) {
                                bankSprites[1].measureText(readString(textData, 216));
                            } else {
                                bankSprites[1].measureText(readString(textData, 214));
                            }
                            int width = TextCanvas.textWidth;
                            // The pointer sits 10 pixels left of the chosen label, which is
                            // right-aligned at x 227.
                            drawJitter(bankSprites[10], 2, 227 - width - 10, 12 + (answerYes ? 219 : 244), 0, 0, 8);
                        }
                        break;
                    }
                case 1:
                    drawBlinkingLines(readString(textData, 379), readString(textData, 380), 0);
                    break;
                case 2:
                    setAnimPosition(32, 270);
                    drawBlinkingLines(readString(textData, 377), readString(textData, 378), 0);
                    break;
                case 3:
                    {
                        setAnimPosition(32, 270);
                        bankSprites[1].currentPalette = 6;
                        String heading = readString(textData, 381);
                        String text = heading + "|" + (getQuizAnswer() ? readString(textData, 382) : readString(textData, 383));
                        bankSprites[1].drawWrapped(graphics, text, 170, 209, 136, 42, 0, true);
                        bankSprites[9].drawParts(graphics, getQuizAnswer() ? 1 : 0, 165, 252, 0, 0, 0);
                        drawBlinkingLines(readString(textData, 379), readString(textData, 380), 55);
                        break;
                    }
                case 4:
                    if (drawInstructions(textScroll)) {
                        textScroll++;
                        break;
                    }
                    textScroll = 0;
                    break;
                default:
                    break;
            }
            if (quizStep != 4) {
                stepAnimation();
                drawDialog(graphics, stageIndex, 10);
            }
        }
        drawSoftKeys();
    }

    /**
     * Draws the header title (the challenge or the category), the unlock title and text, then one
     * line per newly unlocked game from its string index, and a challenge line in challenge mode.
     */
    public static void drawUnlocks() {
        String title;
        if (gameMode == 1 && challenge != 0) {
            title = readString(textData, 548);
        } else {
            title = readString(textData, 63 + stageIndex);
        }
        bankSprites[1].currentPalette = 6;
        bankSprites[1].drawText(graphics, title, 120, 6, 1);
        bankSprites[1].currentPalette = 8;
        bankSprites[1].drawText(graphics, readString(textData, 335), 120, 32, 17);
        bankSprites[1].currentPalette = 6;
        bankSprites[1].drawWrapped(graphics, readString(textData, 336), 120, 58, 240, 45, 0, true);
        bankSprites[1].currentPalette = 6;
        for (int index = 0; index < unlockedCount; index++) {
            bankSprites[1].drawText(graphics, readString(textData, unlockedGames[index]), 120, 75 + index * 15, 17);
        }
        if (gameMode == 1 && challenge != 0) {
            bankSprites[1].drawText(graphics, readString(textData, 608), 120, 135, 17);
        }
    }

    /**
     * Skips the quiz when save byte 732 is 1. Otherwise, unless a quiz was already answered, it
     * moves on to the next of 50 questions kept in save byte 810 and starts the host sliding in.
     */
    public static void startQuiz(int skipState, int quizState) {
        if (saveData[732] == 1) {
            nextState = skipState;
            setSoftKeys(-5, -1);
            return;
        }
        nextState = quizState;
        if (!quizAnswered) {
            int question = (getByte(810) + 1) % 50;
            putByte(810, question);
            // Question q uses string 384 + 2q; q 0 to 49 covers 384 to 482.
            quizQuestion = 384 + (question << 1);
            resetDialog();
            setDialogBounds(6, 181);
            setAnimPosition(0, 270);
            moveAnimTo(70, 270);
            addAnimStep(0, 1);
            addAnimStep(3, 2);
            addAnimStep(0, 0);
            startAnimation();
            textScroll = 0;
            setSoftKeys(-5, -5);
        }
    }

    /**
     * Chooses a comment string from the change between two levels, with a random one of each pair.
     * A rise of up to 5 gives 132 or 133 and more gives 134 or 135; equal levels give 130 or 131.
     * A drop gives, one time in three, 136 + previous / 20 (141 at 99 and up), otherwise 124 +
     * (drop - 1) / 5 * 2 plus 0 or 1, so a drop of 7 gives 126 or 127.
     */
    public static int pickComment(int current, int previous) {
        if (current > previous) {
            return (current - previous <= 5 ? 132 : 134) + (random.nextInt() & 0x7fffffff) % 2;
        }
        if (current == previous) {
            return 130 + (random.nextInt() & 0x7fffffff) % 2;
        }
        if ((random.nextInt() & 0x7fffffff) % 3 == 0) {
            if (previous < 99) {
                return 136 + previous / 20;
            }
            return 141;
        }
        return 124 + (previous - current - 1) / 5 * 2 + (random.nextInt() & 0x7fffffff) % 2;
    }

    /**
     * Inclusive range: min 3 and max 5 give 3, 4 or 5. Masking the sign bit keeps the remainder
     * non-negative.
     */
    public static int randomBetween(int min, int max) {
        return (random.nextInt() & 0x7fffffff) % (max - min + 1) + min;
    }

    /**
     * Zeroes every record from offset 21 to 944, unlocks the first game of each category and
     * starts both challenge flag bytes at 1. A full reset also clears the name and resets the
     * header bytes from 13 to 17 and bytes 804 and 809.
     */
    public static void resetSave(boolean full) {
        if (full) {
            putName(7, "");
            putByte(13, 2);
            putShort(14, 1900);
            putByte(16, 1);
            putByte(17, 1);
            putByte(804, 0);
            putByte(809, 0);
        }
        for (int pos = 21; pos < 945; pos++) {
            saveData[pos] = 0;
        }
        for (int category = 0; category < 5; category++) {
            unlockGame(category, 0);
        }
        putByte(695, 1);
        putByte(696, 1);
        putByte(738, 0);
        putByte(739, 0);
    }

    public static void putByte(int offset, int value) {
        saveData[offset] = (byte) value;
    }

    public static byte getByte(int offset) {
        return saveData[offset];
    }

    // little-endian
    public static void putShort(int offset, int value) {
        // Low byte first: 0x1234 is stored as 0x34, then 0x12.
        saveData[offset] = (byte) (value & 0xff);
        saveData[offset + 1] = (byte) (value >> 8 & 0xff);
    }

    public static short getShort(int offset) {
        // Read back as a signed short, so stored values above 32767 come back negative.
        return (short) ((saveData[offset] & 0xff) + ((saveData[offset + 1] & 0xff) << 8));
    }

    public static void putInt(int offset, int value) {
        // Four bytes, low first, read back by getInt in the same order.
        saveData[offset] = (byte) (value & 0xff);
        saveData[offset + 1] = (byte) (value >> 8 & 0xff);
        saveData[offset + 2] = (byte) (value >> 16 & 0xff);
        saveData[offset + 3] = (byte) (value >> 24 & 0xff);
    }

    public static int getInt(int offset) {
        return (saveData[offset] & 0xff) + ((saveData[offset + 1] & 0xff) << 8) + ((saveData[offset + 2] & 0xff) << 16)
                + ((saveData[offset + 3] & 0xff) << 24);
    }

    // up to 6 characters, stored as char - 32, zero padded
    public static void putName(int offset, String name) {
        int pos = 0;
        while (pos < 6) {
            if (pos >= name.length()) {
                putByte(offset, 0);
            } else {
                // Each character is stored as its code minus 32, so 'a' (97) is stored as 65 and a
                // space as 0.
                putByte(offset, name.charAt(pos) - 32);
            }
            pos++;
            offset++;
        }
    }

    /**
     * Reads up to six characters and stops at the first zero byte, so a stored space ends the
     * name.
     */
    public static String getName(int offset) {
        String name = "";
        for (int pos = 0; pos < 6 && getByte(offset) != 0; pos++, offset++) {
            name = name + (char) (getByte(offset) + 32);
        }
        return name;
    }

    public static boolean hasSave() {
        return Items.readSave();
    }

    /**
     * Drops any pending letter and shows the committed name.
     */
    static void resetNameEntry() {
        nameKeyTimeout = 0;
        lastNameKey = -1;
        nameCharIndex = 0;
        namePreview = playerName;
    }

    private static void commitName() {
        playerName = namePreview;
        resetNameEntry();
    }

    /**
     * Multi-tap entry: pressing the same digit key cycles its letters, e.g. 2 gives a, then b,
     * then c, then a again. A different key commits the pending letter first, and after 19 idle
     * frames the pending letter is committed. Left deletes the last committed letter when no
     * letter is pending.
     */
    static void handleNameInput() {
        int key = -1;
        if ((keys & 2) != 0) {
            key = 1;
        }
        if ((keys & 4) != 0) {
            key = 2;
        }
        if ((keys & 8) != 0) {
            key = 3;
        }
        if ((keys & 0x10) != 0) {
            key = 4;
        }
        if ((keys & 0x20) != 0) {
            key = 5;
        }
        if ((keys & 0x40) != 0) {
            key = 6;
        }
        if ((keys & 0x80) != 0) {
            key = 7;
        }
        if ((keys & 0x100) != 0) {
            key = 8;
        }
        if ((keys & 0x200) != 0) {
            key = 9;
        }
        // left deletes the last character
        if ((keys & 0x8000) != 0) {
            if (playerName.length() > 0 && nameKeyTimeout == 0) {
                playerName = playerName.substring(0, playerName.length() - 1);
            }
            resetNameEntry();
        }
        if (key >= 0) {
            if (key == lastNameKey) {
                nameCharIndex = (nameCharIndex + 1) % keyChars[lastNameKey].length;
            } else {
                commitName();
                nameCharIndex = 0;
            }
            lastNameKey = key;
            previewChar(keyChars[lastNameKey][nameCharIndex]);
            return;
        }
        if (nameKeyTimeout > 0) {
            nameKeyTimeout--;
            if (nameKeyTimeout == 0) {
                commitName();
            }
        }
    }

    /**
     * Shows a pending letter only while the name is under six characters and starts the 19-frame
     * commit timeout.
     */
    private static void previewChar(char letter) {
        if (playerName.length() < 6) {
            nameKeyTimeout = 19;
            namePreview = playerName + letter;
        }
    }

    private static boolean isPlaying() {
        if (player != null && player.getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    /**
     * Plays the sound from the start of its stream. Nothing happens when sound is off, the index
     * is outside the loaded sounds, the stream is missing, or sound 0 is still playing. Any
     * failure is caught and only printed.
     */
    static void playSound(int sound) {
        try {
            if (!soundOn || sound < 0 || sound >= soundCount || soundStreams[sound] == null || currentSound == 0 && isPlaying()) {
                return;
            }
            stopSound();
            currentSound = sound;
            // Moves the byte stream back to its start so the same bytes can be played again.
            soundStreams[sound].reset();
            player = Manager.createPlayer(soundStreams[sound], mimeTypes[soundIsWav[sound] ? 1 : 0]);
            player.realize();
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(100);
            player.start();
            return;
        } catch (Exception e) {
            System.out.println("ERROR Sound play: " + sound);
            return;
        }
    }

    public static void stopSound() {
        try {
            if (currentSound > -1 && currentSound < soundCount && player != null) {
                player.stop();
                player.close();
                player = null;
            }
            currentSound = -1;
            return;
        } catch (Exception e) {
            System.out.println("ERROR Sound stop!");
            return;
        }
    }

    /**
     * Wraps each loaded sound in a reusable stream and marks wave data by its header. Index 14 is
     * skipped, so its stream stays null and playSound ignores it.
     */
    private static void loadSounds() {
        soundStreams = new ByteArrayInputStream[soundCount];
        soundIsWav = new boolean[soundCount];
        currentSound = -1;
        for (int index = 0; index < soundCount; index++) {
            if (index != 14) {
                try {
                    byte[] bytes;
                    // "RIFF" header means wave data, otherwise midi
                    if ((bytes = (byte[]) soundData[index])[0] == 82 && bytes[1] == 73 && bytes[2] == 70 && bytes[3] == 70) {
                        soundIsWav[index] = true;
                    } else {
                        soundIsWav[index] = false;
                    }
                    soundStreams[index] = new ByteArrayInputStream(bytes);
                } catch (Exception e) {
                    System.out.println("ERROR Sound load! " + index);
                }
            }
        }
    }

    /**
     * Stops playback, then drops every stream so their bytes can be collected.
     */
    private static void releaseSounds() {
        stopSound();
        if (soundStreams != null) {
            for (int index = 0; index < soundCount; index++) {
                soundStreams[index] = null;
            }
        }
        soundStreams = null;
        soundIsWav = null;
        System.gc();
    }

    private static void freeSounds() {
        releaseSounds();
    }

    /**
     * Vibrates 300 ms when enabled; any failure is silently ignored.
     */
    public static void vibrate() {
        if (vibrationOn) {
            try {
                Display.getDisplay(ScreenManager.midlet).vibrate(300);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Puts the game in its starting state: no mode or stage chosen, an empty queue, the frame
     * clock started and the language stored at save byte 20. It then queues state 3 with its
     * transition states.
     */
    private static void init() {
        gameMode = -1;
        gameInCategory = -1;
        difficulty = -1;
        stageIndex = 6;
        Items.currentCategory = 6;
        stateHead = 0;
        stateTail = 0;
        stateCount = 0;
        advanceState = false;
        enterState = true;
        stateQueue = new int[32];
        for (int index = 0; index < 32; index++) {
            stateQueue[index] = -1;
        }
        frameTime = System.currentTimeMillis();
        frameCount = 0;
        // Screen languages 3 and 4 map to indices 4 and 3; anything unknown falls back to 0.
        switch (GameScreen.langIndex) {
            case 0:
                languageIndex = 0;
                break;
            case 1:
                languageIndex = 1;
                break;
            case 2:
                languageIndex = 2;
                break;
            case 3:
                languageIndex = 4;
                break;
            case 4:
                languageIndex = 3;
                break;
            default:
                languageIndex = 0;
                break;
        }
        putByte(20, languageIndex);
        if (!hasSave()) {
            resetSave(true);
        }
        // Queues 1, 0, then 3, since pushState puts the transition states first.
        pushState(3, true);
        CountdownScene.init();
    }

    /**
     * Sets this frame's keys and starts repeating the held key after four frames. Soft-key presses
     * release themselves at once so they never repeat.
     */
    private static void updateKeys(int pressed) {
        keys = pressed;
        if (heldKey != -1) {
            holdTicks++;
            if (holdTicks > 4) {
                repeatKeys = heldKey;
            } else {
                repeatKeys = 0;
            }
        } else {
            holdTicks = 0;
            repeatKeys = 0;
        }
        // keyReleased maps 4096 and 8192 to no bits but clears heldKey, so the soft key does not
        // enter repeatKeys.
        if (keys == 4096) {
            ScreenManager.game.keyReleased(4096);
            return;
        }
        if (keys == 8192) {
            ScreenManager.game.keyReleased(8192);
            return;
        }
    }

    // states 0 and 1 are queued in front of any other state as its transition
    public static boolean pushState(int state, boolean withTransition) {
        // Any state but 0 and 1, pushed with a transition, is preceded by state 1 and then state
        // 0.
        if (state != 0 && state != 1 && withTransition) {
            if (!pushState(1, true)) {
                return false;
            }
            if (!pushState(0, true)) {
                return false;
            }
        }
        // The queue holds at most 31 entries; when it is full the push is refused and false is
        // returned.
        if ((stateTail + 1 & 0x1f) == stateHead) {
            return false;
        }
        stateQueue[stateTail] = state;
        stateTail = stateTail + 1 & 0x1f;
        stateCount++;
        return true;
    }

    /**
     * Writes the state into the slot just before the head; update then moves the head back, so the
     * inserted state runs next and the current state is re-entered after it advances.
     */
    public static boolean insertState(int state) {
        if ((stateTail + 1 & 0x1f) == stateHead) {
            return false;
        }
        stateInserted = true;
        stateQueue[(stateHead + 32 - 1) % 32] = state;
        stateCount++;
        return true;
    }

    /**
     * The current state gets its exit event, then its slot is marked -1 and the next state is not
     * sent an entry event.
     */
    public static void dropCurrentState() {
        advanceState = true;
        dropState = true;
    }

    /**
     * Keeps only the head state and the slot after it in the queue.
     */
    public static void clearQueue() {
        stateTail = (stateHead + 1) % 32;
        stateCount = 1;
    }

    /**
     * Searches backward from the slot before the head, skipping transition states 0 and 1, and
     * returns -1 if none is found.
     */
    private static int previousState() {
        int pos = stateHead + 32 - 1 & 0x1f;
        int remaining = 32;
        while (remaining-- > 0) {
            if (stateQueue[pos] != 0 && stateQueue[pos] != 1) {
                return stateQueue[pos];
            }
            pos = pos + 32 - 1 & 0x1f;
        }
        return -1;
    }

    /**
     * Searches forward from the slot after the head to the tail, skipping transition states 0 and
     * 1.
     */
    public static int nextQueuedState() {
        if (stateHead != stateTail) {
            for (int pos = stateHead + 1 & 0x1f; pos != stateTail; pos = pos + 1 & 0x1f) {
                if (stateQueue[pos] != 0 && stateQueue[pos] != 1) {
                    return stateQueue[pos];
                }
            }
        }
        return -1;
    }

    private static int currentState() {
        return stateQueue[stateHead];
    }

    /**
     * Requests the move to the next state, which update carries out at the end of the frame;
     * returns false when the queue is empty.
     */
    public static boolean advance() {
        if (stateHead != stateTail) {
            advanceState = true;
            return true;
        }
        return false;
    }

    /**
     * Sends an event to the handler of the head state: update sends 0 on entry, then 1 and 2 every
     * frame, then 3 on exit, and showNotify sends 6. States with no handler here ignore events.
     */
    public static void dispatch(int event) {
        if (stateQueue[stateHead] == 0) {
            Items.handleState0(event);
            return;
        }
        if (stateQueue[stateHead] == 1) {
            Items.handleState1(event);
            return;
        }
        if (stateQueue[stateHead] == 2) {
            Items.handleState2(event);
            return;
        }
        if (stateQueue[stateHead] == 106) {
            Items.handleState106(event);
            return;
        }
        if (stateQueue[stateHead] == 42) {
            Items.handleState42(event);
            return;
        }
        if (stateQueue[stateHead] == 3) {
            Items.handleState3(event);
            return;
        }
        if (stateQueue[stateHead] == 60) {
            Items.handleState60(event);
            return;
        }
        if (stateQueue[stateHead] == 61) {
            Items.handleState61(event);
            return;
        }
        if (stateQueue[stateHead] == 5) {
            Items.handleState5(event);
            return;
        }
        if (stateQueue[stateHead] == 6) {
            Items.handleState6(event);
            return;
        }
        if (stateQueue[stateHead] == 40) {
            Items.handleState40(event);
            return;
        }
        if (stateQueue[stateHead] == 7) {
            Items.handleState7(event);
            return;
        }
        if (stateQueue[stateHead] == 1000) {
            Items.handleState1000(event);
            return;
        }
        if (stateQueue[stateHead] == 101) {
            Items.handleState101(event);
            return;
        }
        if (stateQueue[stateHead] == 8) {
            Items.handleState8(event);
            return;
        }
        if (stateQueue[stateHead] == 11) {
            Items.handleState11(event);
            return;
        }
        if (stateQueue[stateHead] == 12) {
            Items.handleState12(event);
            return;
        }
        if (stateQueue[stateHead] == 13) {
            Items.handleState13(event);
            return;
        }
        if (stateQueue[stateHead] == 141) {
            Items.handleState141(event);
            return;
        }
        if (stateQueue[stateHead] == 14) {
            Items.handleState14(event);
            return;
        }
        if (stateQueue[stateHead] == 17) {
            GameScreens.handleState17(event);
            return;
        }
        if (stateQueue[stateHead] == 20) {
            GameScreens.handleState20(event);
            return;
        }
        if (stateQueue[stateHead] == 27) {
            GameScreens.handleState27(event);
            return;
        }
        if (stateQueue[stateHead] == 26) {
            GameScreens.handleState26(event);
            return;
        }
        if (stateQueue[stateHead] == 31) {
            GameScreens.handleState31(event);
            return;
        }
        if (stateQueue[stateHead] == 10) {
            Items.handleState10(event);
            return;
        }
        if (stateQueue[stateHead] == 9) {
            Items.handleState9(event);
            return;
        }
        if (stateQueue[stateHead] == 41) {
            Items.handleState41(event);
            return;
        }
        if (stateQueue[stateHead] == 44) {
            Items.handleState44(event);
            return;
        }
        if (stateQueue[stateHead] == 43) {
            Items.handleState43(event);
            return;
        }
        if (stateQueue[stateHead] == 55) {
            Items.handleState55(event);
            return;
        }
    }

    /**
     * One frame of game logic: reads the keys, sends the entry event if one is due, runs both
     * per-frame events, handles an inserted state, then performs any requested advance. It also
     * starts music for some states. Nothing runs while hidden.
     */
    private static void update(Graphics gfx) {
        if (hidden) {
            return;
        }
        if (menus == null) {
            menus = new Items();
        }
        if (renderer == null) {
            renderer = new GameScreens();
        }
        blinkTick++;
        graphics = gfx;
        updateKeys(keysPressed);
        keysReleased = 0;
        keysPressed = 0;
        if (enterState) {
            dispatch(0);
            TextCanvas.layoutCached = false;
            enterState = false;
        }
        int phase = gamePhase;
        dispatch(1);
        dispatch(2);
        // A change of phase hides the press-key prompt for 13 frames.
        if (gamePhase != phase) {
            promptDelay = 13;
        }
        if (promptDelay > 0) {
            promptDelay--;
        }
        if (stateInserted) {
            stateInserted = false;
            // Steps the head back onto the slot filled by insertState and sends it an entry event
            // next frame.
            stateHead = (stateHead + 32 - 1) % 32;
            enterState = true;
        }
        if (advanceState) {
            dispatch(3);
            advanceState = false;
            if (!dropState) {
                enterState = true;
            } else {
                stateQueue[stateHead] = -1;
            }
            dropState = false;
            // The head only moves when something is queued after it.
            if (stateHead != stateTail) {
                stateHead = (stateHead + 1) % 32;
                stateCount--;
            }
        }
        frameCount++;
        int state;
        if ((state = stateQueue[stateHead]) >= 15 && state <= 34 && !timeWarning) {
            playSound(14);
        }
        if (state == 6 && !musicStarted) {
            playSound(0);
            musicStarted = true;
        }
    }

    /**
     * Shows the press-key text for 400 ms of every 800 ms, and not while promptDelay is counting
     * down.
     */
    public static void drawPressKey(TextCanvas font, int x, int y, int anchor) {
        if (promptDelay != 0) {
            return;
        }
        if (System.currentTimeMillis() % 800L > 400L) {
            font.drawText(graphics, readString(textData, 219), x, y, anchor);
        }
    }

    /**
     * Allocates the 945-byte save buffer and the shared wrap buffer before init, which writes into
     * the save buffer.
     */
    public Game() {
        setFullScreenMode(true);
        saveData = new byte[945];
        TextCanvas.lineBreaks = new int[200];
        init();
        TextCanvas.collectGarbage();
    }

    /**
     * The first caller runs the frame loop and the second caller runs only the loader. Each frame
     * records frameDelta, repaints, waits until 66 ms have passed since the previous frame ended,
     * then sleeps 10 ms. When the loop ends, sounds and references are released and the
     * application is destroyed.
     */
    public final void run() {
        // a second thread only runs the loader
        if ((runFlags & 1) != 0) {
            // Loads until done; a loadTotal below 0 stops the loader at once.
            while (loadTotal >= 0 && loadIndex < loadTotal) {
                loadStep();
                Thread.yield();
            }
            return;
        }
        runFlags |= 1;
        while ((runFlags & 1) != 0) {
            // A return to portrait width after a landscape frame resumes the game through
            // showNotify.
            if (getWidth() == 240 && landscape) {
                landscape = false;
                showNotify();
            }
            lastFrameTime = frameTime;
            frameTime = System.currentTimeMillis();
            frameDelta = frameTime - lastFrameTime;
            repaint();
            serviceRepaints();
            do {
                Thread.yield();
            } while (System.currentTimeMillis() - lastFrameEnd < 66L);
            lastFrameEnd = System.currentTimeMillis();
            try {
                Thread.sleep(10L);
            } catch (Exception e) {
            }
        }
        freeSounds();
        releaseAll();
        ScreenManager.release();
        ScreenManager.midlet.destroyApp(true);
    }

    /**
     * Drops every shared reference so memory can be collected, and sets loadIndex to -1 so a
     * leftover loader does no work.
     */
    private static void releaseAll() {
        saveData = null;
        ScreenManager.display = null;
        ScreenManager.game = null;
        renderer = null;
        menus = null;
        TextCanvas.lineBreaks = null;
        CountdownScene.world = null;
        animSprite = null;
        titleFont = null;
        TextCanvas.pixelBuffer = null;
        textFont = null;
        dialogTitle = null;
        dialogText = null;
        dialogPages = null;
        spriteTypes = null;
        sprites = null;
        bankTypes = null;
        bankSprites = null;
        screenTypes = null;
        screenSprites = null;
        dataTypes = null;
        dataValues = null;
        objectTypes = null;
        objects = null;
        fallbackStrings = null;
        textData = null;
        tuningData = null;
        dateDigits = null;
        labels = null;
        for (int index = 0; sprites != null && index < sprites.length; index++) {
            if (sprites[index] != null) {
                sprites[index].imageCache = null;
            }
        }
        sprites = null;
        spriteTypes = null;
        dataValues = null;
        dataTypes = null;
        stopSound();
        releaseSounds();
        soundData = null;
        soundIds = null;
        loadIndex = -1;
        bankSpriteCount = 0;
        screenSpriteCount = 0;
        spriteCount = 0;
        objectCount = 0;
        dataCount = 0;
        dateDigits = null;
        labels = null;
        for (int index = 0; screenSprites != null && index < screenSprites.length; index++) {
            if (screenSprites[index] != null) {
                screenSprites[index].imageCache = null;
            }
        }
        screenSprites = null;
        screenTypes = null;
        objects = null;
        System.gc();
    }

    /**
     * Runs one update per repaint, catching and printing Errors so a failure does not end the
     * loop. When the canvas is wider than 240, the game is paused once and a black screen with the
     * centred message is drawn over it.
     */
    public final void paint(Graphics gfx) {
        try {
            update(gfx);
        } catch (Error e) {
            System.out.println(e);
            e.printStackTrace();
        }
        if (getWidth() > 240) {
            if (!landscape) {
                hideNotify();
            }
            landscape = true;
            gfx.setColor(0);
            gfx.setClip(0, 0, getWidth(), getHeight());
            gfx.fillRect(0, 0, getWidth(), getHeight());
            gfx.setColor(16777215);
            for (int line = 0; line < landscapeMessage[languageIndex].length; line++) {
                // Lines are 30 pixels apart, centred on the screen: four lines start at height / 2
                // - 60 + 5.
                gfx.drawString(landscapeMessage[languageIndex][line], getWidth() / 2,
                        getHeight() / 2 - landscapeMessage[languageIndex].length / 2 * 30 + line * 30 + 5, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Clears any buffered input so keys pressed while hidden do not act, restarts the sound that
     * was interrupted, and sends event 6 to the current state.
     */
    protected final void showNotify() {
        hidden = false;
        if ((keysPressed | keysReleased | heldKey | holdTicks | keys | repeatKeys) != 0) {
            repeatKeys = 0;
            keys = 0;
            holdTicks = 0;
            heldKey = 0;
            keysReleased = 0;
            keysPressed = 0;
        }
        if (resumeSound >= 0) {
            playSound(resumeSound);
        }
        resumeSound = -1;
        dispatch(6);
    }

    protected final void hideNotify() {
        hidden = true;
        // A game state in a phase above 1 gets state 40 inserted in front of it.
        if (stateQueue[stateHead] >= 15 && stateQueue[stateHead] <= 34 && gamePhase > 1) {
            insertState(40);
        }
        // Remembers the playing sound so showNotify can restart it.
        if (isPlaying()) {
            resumeSound = currentSound;
        }
        stopSound();
        if (stateQueue[stateHead] == 40 && stateQueue[(stateHead + 32 - 1) % 32] != 41) {
            selectIndex = 0;
        }
        if (stateQueue[stateHead] == 55 && dateDigits != null) {
            dateDigits[0] = 0;
        }
    }

    /**
     * Ignores six device key codes, then adds the key's bit to this frame's presses and makes it
     * the held key.
     */
    protected final void keyPressed(int keyCode) {
        if (keyCode == -34) {
            return;
        }
        if (keyCode == -35) {
            return;
        }
        if (keyCode == -36) {
            return;
        }
        if (keyCode == -37) {
            return;
        }
        if (keyCode == -26) {
            return;
        }
        if (keyCode == -25) {
            return;
        }
        int mask = keyMask(keyCode);
        keysPressed |= mask;
        heldKey = mask;
    }

    /**
     * Ignores the same six codes as keyPressed, records the release and stops any key repeat.
     */
    protected final void keyReleased(int keyCode) {
        if (keyCode == -34) {
            return;
        }
        if (keyCode == -35) {
            return;
        }
        if (keyCode == -36) {
            return;
        }
        if (keyCode == -37) {
            return;
        }
        if (keyCode == -26) {
            return;
        }
        if (keyCode == -25) {
            return;
        }
        int mask = keyMask(keyCode);
        keysReleased |= mask;
        heldKey = -1;
    }

    // digits map to bits 0..9, the rest to the higher bits
    private static int keyMask(int keyCode) {
        // Negative codes are folded to positive: codes 1 to 4 map to the direction bits, 5 and 20
        // to fire, 6 and 7 to the soft keys, 35 and 42 (the # and * key codes) to 0x400 and 0x800,
        // and 48 to 57 (digits 0 to 9) to bits 0 to 9. Unknown codes give 0.
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        switch (keyCode) {
            case 1:
                return 16384;
            case 2:
                return 131072;
            case 3:
                return 32768;
            case 4:
                return 65536;
            case 5:
            case 20:
                return 262144;
            case 6:
                return 8192;
            case 7:
                return 4096;
            case 23:
                return 524288;
            case 24:
                return 1048576;
            case Canvas.KEY_POUND:
                return 1024;
            case Canvas.KEY_STAR:
                return 2048;
            case Canvas.KEY_NUM0:
                return 1;
            case Canvas.KEY_NUM1:
                return 2;
            case Canvas.KEY_NUM2:
                return 4;
            case Canvas.KEY_NUM3:
                return 8;
            case Canvas.KEY_NUM4:
                return 16;
            case Canvas.KEY_NUM5:
                return 32;
            case Canvas.KEY_NUM6:
                return 64;
            case Canvas.KEY_NUM7:
                return 128;
            case Canvas.KEY_NUM8:
                return 256;
            case Canvas.KEY_NUM9:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * Closes the pack stream and ignores any error, so the next loadAsset opens it again from
     * offset 0.
     */
    private static void closeResource() {
        try {
            resourceStream.close();
        } catch (Exception e) {
        }
        resourceStream = null;
        resourcePos = 0;
    }

    /**
     * Returns the upper-cased string from the table.
     */
    public static String readString(byte[] data, int index) {
        return decodeString(data, index, true);
    }

    // layout: offset width, string count, offset table, then zero-terminated strings
    public static String decodeString(byte[] data, int index, boolean upperCase) {
        // Strings start right after the offset table, at 3 + count * width; each table entry is an
        // offset from there. With width 2 and 500 strings, text starts at byte 1003. A string ends
        // at its zero byte and is decoded as ISO-8859-1.
        if (data == null) {
            return fallbackStrings[index];
        }
        byte width = data[0];
        int count = 0;
        for (int pos = 0; pos < width; pos++) {
            count = (count << 8) + (data[pos + 1] & 0xff);
        }
        int offset = 0;
        for (int pos = 0; pos < width; pos++) {
            offset = (offset << 8) + (data[pos + 3 + index * width] & 0xff);
        }
        int start;
        int end;
        for (end = start = offset + (count * width + 3); data[end] != 0; end++) {
        }
        String text;
        try {
            text = new String(data, start, end - start, "ISO-8859-1");
            if (upperCase) {
                text = text.toUpperCase();
            }
        } catch (Exception e) {
            text = e + "";
        }
        return text;
    }

    /**
     * target must occur in text, since indexOf would return -1 and the substring call would then
     * throw.
     */
    public static String replaceFirst(String text, String target, String replacement) {
        int index = text.indexOf(target);
        return text.substring(0, index) + replacement + text.substring(index + target.length());
    }

    /**
     * Reads size bytes at the asset's offset in its pack file. The stream is closed after every
     * read, so each call reopens the file, sets resourcePos to 0 and skips from the start; skip is
     * repeated until the whole distance is covered. Returns null on any I/O error.
     */
    public static byte[] loadAsset(int id, boolean closeAfter) {
        int pack = packOf(id);
        int offset = assetOffset(id);
        int size = assetSize(id);
        if (resourcePack != pack) {
            if (resourceStream != null) {
                closeResource();
            }
            resourcePack = pack;
        }
        if (resourceStream == null) {
            String path = "/BRBO/" + assetName(id);
            resourceStream = ScreenManager.midlet.getClass().getResourceAsStream(path);
            resourceStream.mark(0);
            resourcePos = 0;
        }
        int toSkip;
        if ((toSkip = offset - resourcePos) >= 0) {
            try {
                long skipped = resourceStream.skip(toSkip);
                // skip may move fewer bytes than asked, so it is called again for the remainder
                // until the full offset is reached.
                for (; skipped < toSkip; toSkip = (int) (toSkip - skipped), skipped = resourceStream.skip(toSkip)) {
                }
                byte[] bytes = new byte[size];
                new DataInputStream(resourceStream).readFully(bytes, 0, size);
                if (closeAfter) {
                    closeResource();
                } else {
                    resourcePos += toSkip + size;
                }
                closeResource();
                return bytes;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
