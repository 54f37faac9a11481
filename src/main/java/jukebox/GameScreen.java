/*
 * Runs a menu front end on a 240×320 canvas that loads packed resources in stages, shows intro and
 * title screens, and presents items of two categories as textured M3G cards on a seven-slot
 * carousel. The run thread calls repaint and serviceRepaints once per frame, and paint does all
 * the work for that frame: it latches keys, switches to any screen queued with setNextScreen, runs
 * that screen's update and then draws it. All state is static and shared between these steps, and
 * screenId selects both the update and the drawing. Resource packs are read into chunks that
 * callers take one at a time, and releaseAll drops everything before the loop ends to launch a
 * game or the front end leaves for a purchase URL. Music plays through MMAPI, and the intro flag
 * and language are kept in a record store.
 */
package jukebox;

import BRBO.ScreenManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import FENMERIA.GameHost;
import MHMP.Controller;
import MMN.SoundManager;

public final class GameScreen extends Canvas implements Runnable {

  static String sourceName;
  static int recordCount;
  /**
   * Chunks of the pack currently loaded, by index; takeChunk hands each one out once and nulls its
   * slot, so taking the same index again yields null.
   */
  static byte[][] chunks;
  /**
   * Raw string bytes for each of five languages, indexed by langIndex; textOffsets splits each
   * entry into strings.
   */
  public static byte[][] textData = new byte[5][];

  /**
   * Per language, the end offset of each string, one past its terminator byte; string n runs from
   * entry n-1 (or 0 for n = 0) up to entry n minus one.
   */
  public static short[][] textOffsets = new short[5][];

  public static int langIndex = 0;

  /**
   * Flags from keyToFlag for keys counted as down in the current frame.
   */
  static int keyState;

  /**
   * Read by every screen's update; a key held across frames appears here only in the frame it went
   * down.
   */
  static int keyEdges;

  /**
   * Presses gathered by keyPressed between frames; updateKeys folds them into keyState and clears
   * them.
   */
  private static int keysDown;

  /**
   * Releases gathered by keyReleased; a release that arrived together with a press stays here one
   * more frame, so a press and release within one frame still shows the key for a frame.
   */
  private static int keysHeld;

  static final String[] trackMimeTypes = { "audio/midi", "audio/wav" };

  /**
   * Per track: time in ms that counts as busy, a priority compared by playTrack, and an index into
   * trackMimeTypes. Track 0 is MIDI, busy for 42 s, with priority 9.
   */
  static final int[][] trackInfo = { { 42000, 9, 0 }
  };

  static Player currentPlayer;

  /**
   * In-memory data for each track, filled by preloadTrack and rewound before each new Player reads
   * it.
   */
  static ByteArrayInputStream[] trackStreams = new ByteArrayInputStream[1];

  static int currentTrack = -1;

  static long trackStartTime = 0;

  /**
   * Vertical position in pixels of each entry of the scrolling text, 13 apart; drawRoll skips
   * entries marked -1.
   */
  static int[] rollOffsets;

  static int rollLength;

  /**
   * Scroll position in pixels, advanced by rollSpeed >> 8 each frame and reset to 0 at rollLength.
   */
  static int rollPos;

  static int lastRollRow;

  /**
   * Slot of the seven-row ring in rollImage that holds the newest row.
   */
  static int rollTextIndex;

  static int rollCount;

  /**
   * Scroll speed in 1/256 pixel per frame; 512 is two pixels.
   */
  static int rollSpeed;

  static Camera camera;


  static Transform cameraTransform = new Transform();

  static int blinkFrame = 0;

  /**
   * Screen to return to when the pause menu is left, and the scene the menu draws behind itself.
   */
  static int savedScreen;

  static int overlayIndex;

  static int menuIndex;

  static short[] descriptionLines;

  /**
   * Frames before the center card starts its idle turn on screen 7.
   */
  static int idleTimer = 7;

  static int spinAngle = 0;

  public static int launched = 0;

  static int transitionTimer = 0;

  /**
   * On screen 8, true moves the next item into the center and false the previous one.
   */
  static boolean rotateDirection;

  static int fadeTimer;

  /**
   * On screen 9, true decrements the category and starts the incoming cards at positive y; false
   * increments it and starts them at negative y.
   */
  static boolean spinDirection;

  /**
   * Game number chosen on screen 14, the category-0 item index plus one; -1 until then.
   */
  static int selectedGame = -1;

  static int exitTimer = 0;

  /**
   * With exitViaPlatform and returnToGame, decides how onBuyAction leaves the detail screen;
   * returnToGame is tested first, then this flag.
   */
  public static boolean exitFlag = false;

  public static boolean exitViaPlatform = true;

  public static boolean returnToGame = false;

  static boolean returnedFromBuy = false;

  /**
   * Step of the staged load on screen 3; loadStep runs one step per frame and finishes when the
   * count reaches 18.
   */
  static int loadPhase = 0;


  // x/z position of each of the seven carousel slots
  static final int[][] slotPositions =
    { { -140, -220 }, { -75, -120 }, { -75, -120 }, { 0, -70 }, { 75, -120 }, { 75, -120 }, { 140, -220 } };


  /**
   * Yaw in degrees per carousel slot: +45 on the left slots, 0 in the center, -45 on the right.
   * Slots 1 and 5 share position and angle with slots 2 and 4, so their cards wait hidden there
   * until a rotation reveals one.
   */
  static final int[] slotAngles = { 45, 45, 45, 0, -45, -45, -45 };


  // vertical distance each slot travels when switching category
  static final int[] slotSpinOffsets = { 238, 172, 172, 132, 172, 172, 238 };


  /**
   * Set while the canvas is hidden; paint then returns at once, so no logic or animation advances.
   */
  static boolean hidden = false;


  static SpriteSheet spriteSetMain;


  static SpriteSheet spriteSetUi;


  static SpriteSheet spriteSetInfo;


  static GameScreen instance;

  static Graphics3D graphics3D = Graphics3D.getInstance();


  /**
   * Cleared into the 3D viewport each scene frame; its image is set in load phase 4.
   */
  static Background background = new Background();


  static Image topBackdrop;


  static Image bottomBackdrop;


  static Image menuBackdrop;


  static Image titleImage;


  static Image splashImage;


  static Image topPlate;


  static Image bottomPlate;


  static Image iconLeft;


  static Image iconRight;


  static Image footerBar;


  static Image logoImage;


  static Image menuBackground;


  static Image cursorImage;


  static Image panelTop;


  static Image panelMiddle;


  static Image panelBottom;


  public static Graphics screenGraphics;


  /**
   * Ring buffer for the scrolling text, 272 by 182 pixels, seven rows of 26 pixels.
   */
  static Image rollImage;


  static Graphics rollGraphics;


  /**
   * Nonzero asks drawRoll to clear the whole screen and draw its label once.
   */
  static int needsClear;


  /**
   * Current screen: 0 ends the run loop; 1 logo, 2 language list, 3 loading, 4 sound choice, 5 and
   * 6 title screens, 7 to 10 carousel states, 11 pause menu, 12 quit question, 13 scrolling text,
   * 14 game launch, 15 countdown to a URL.
   */
  static int screenId;


  /**
   * Screen queued by setNextScreen, -1 when none; applyScreen switches to it at the start of the
   * next paint, so the last request made in a frame wins.
   */
  static int nextScreenId = -1;


  /**
   * Screen left by the last switch; the language list uses it to offer a way back only when opened
   * from the pause menu.
   */
  static int previousScreenId = -1;


  /**
   * Per category, one pair of Appearances per item; load phase 2 sizes category 0 to 4 items and
   * category 1 to 7.
   */
  static Appearance[][][] appearances = new Appearance[2][][];


  /**
   * One Appearance stored at both indexes, given to the outer slots 0 and 6.
   */
  static Appearance[] fallbackAppearances = new Appearance[2];


  /**
   * Cards on the seven carousel slots for the current category.
   */
  static FlipCard[] figuresA = new FlipCard[7];


  /**
   * Cards of the incoming category, moved into place during the spin on screen 9.
   */
  static FlipCard[] figuresB = new FlipCard[7];


  static FlipCard centerFigure;


  static int category = 0;


  static int pendingCategory = 0;


  /**
   * Center item per category, kept across category switches.
   */
  static int[] itemIndices = new int[2];


  static int introTimer = 30;


  public static boolean soundEnabled;


  static long frameCounter = 0;


  static String versionText = "x.x.x";


  /**
   * Application property whose value is appended to entry 2 of the scrolling text.
   */
  private static String versionKey = "MIDlet-Version";


  /**
   * Read each frame on screen 10; a value longer than three characters enables the blinking
   * purchase box and openUrl.
   */
  static String purchaseUrl = null;


  static boolean sizeWarningShown = false;


  /**
   * True until the first full load ends; decides whether the splash image is loaded, whether
   * choices are reset, and whether loading ends at screen 4 or 7.
   */
  static boolean firstLoad = true;

  public static int spareIndex = 0;


  /**
   * Lines of the wide-screen notice for each langIndex, drawn with the standard font by
   * paintScreen.
   */
  public static String[][] localizedTexts =
    { { "This game cannot run", "in landscape mode.", "Please switch your screen", "back to portrait mode.", }, { "Ce jeu ne peut fonctionner",
                                                                                                                  "en mode paysage. Veuillez",
                                                                                                                  "changer la configuration",
                                                                                                                  "de votre \u00e9cran",
                                                                                                                  "pour le mode portrait.", }, { "Dieses Spiel funktioniert",
                                                                                                                                                 "nicht im Querformat.",
                                                                                                                                                 "Stelle das Display",
                                                                                                                                                 "auf Hochformat um.", }, { "El juego no funciona",
                                                                                                                                                                            "en modo horizontal.",
                                                                                                                                                                            "Por favor, pon tu",
                                                                                                                                                                            "pantalla en modo vertical.", }, { "Questo gioco non pu\u00F2",
                                                                                                                                                                                                               "funzionare in mod. laterale.",
                                                                                                                                                                                                               "Usa il telefono in modalit\u00e0",
                                                                                                                                                                                                               "pieghevole aperto.", }, { "N\u00e3o pode rodar este",
                                                                                                                                                                                                                                          "jogo no modo paisagem.",
                                                                                                                                                                                                                                          "Favor voltar ao",
                                                                                                                                                                                                                                          "modo retrato.", }, { "Este jogo n\u00e3o pode",
                                                                                                                                                                                                                                                                "ser executado em modo",
                                                                                                                                                                                                                                                                "panor\u00e2mico. Por favor,",
                                                                                                                                                                                                                                                                "rep\u00F5e o teu ecr\u00e3",
                                                                                                                                                                                                                                                                "em modo retrato.", } };

  public static ScreenManager screenManager;

  public static GameHost gameHost;
  public static Controller controller;
  public static SoundManager soundManager;

  static long lastFrameTime = 0;

  /**
   * Makes this canvas current only while launched is 0, so after launchGame it no longer takes the
   * display back.
   */
  public final void showCanvas() {
    if (launched == 0)
      Display.getDisplay(CMIDlet.instance).setCurrent(this);
  }

  /**
   * Loads every chunk of a pack; the mask -1 has all 64 bits set.
   */
  private static void loadSection(String path) {
    loadData(path, -1L);
  }

  /**
   * Reads a pack: a little-endian 16-bit count, that many little-endian 32-bit offsets, then the
   * chunk bytes. Chunk i spans offsets[i] to offsets[i+1], so the last offset only marks the end
   * and recordCount-1 chunks exist; offsets 0, 10, 25 give chunks of 10 and 15 bytes. Bit i of
   * loadMask keeps chunk i and other chunks are skipped. A read error is swallowed, leaving the
   * chunks read so far.
   */
  private static void loadData(String path, long loadMask) {
    // The path is matched as a substring of sourceName, so repeated requests for the open pack
    // keep its remaining chunks; loadStep relies on this to use one pack over several frames.
    if (sourceName != null && sourceName.indexOf(path) != -1)
      return;
    clearData();
    sourceName = path;
    try {
      InputStream in;
      // The stream is read strictly in order, so the count and offset table are consumed before
      // any chunk bytes.
      recordCount = (in = path.getClass().getResourceAsStream(path)).read() & 0xFF;
      recordCount += (in.read() & 0xFF) << 8;

      int[] offsets = new int[recordCount];
      for (int i = 0; i < recordCount; i++) {
        offsets[i] = in.read() & 0xFF;
        offsets[i] += (in.read() & 0xFF) << 8;
        offsets[i] += (in.read() & 0xFF) << 16;
        offsets[i] += (in.read() & 0xFF) << 24;
      }


      chunks = new byte[recordCount][];

      for (int i = 0; i < recordCount - 1; i++) {

        int size;
        // A chunk of zero or negative size is neither read nor skipped and stays null.
        if ((size = offsets[i + 1] - offsets[i]) > 0)
          if ((loadMask & (1L << i)) != 0L) {
            chunks[i] = new byte[size];
            // readFully waits for the whole chunk, where a single read may return fewer bytes.
            new DataInputStream(in).readFully(chunks[i]);
          } else {
            in.skip(size);
          }
      }
      in.close();
    } catch (Exception e) {
    }
    System.gc();
  }

  private static void clearData() {
    sourceName = null;
    chunks = null;
    recordCount = 0;
    System.gc();
  }

  /**
   * Hands out a chunk and drops the pack's reference to it, so its memory can be reclaimed once
   * the caller lets go.
   */
  private static byte[] takeChunk(int index) {
    byte[] data = chunks[index];
    chunks[index] = null;
    return data;
  }

  /**
   * Builds string tables for five languages from the text pack: chunk 2i holds language i's bytes
   * and chunk 2i+1 an optional table of a 16-bit count followed by that many 16-bit little-endian
   * end offsets.
   */
  private static void buildTables() {
    for (int i = 0; i < 5; i++) {
      byte[] text = takeChunk(2 * i);
      byte[] meta = takeChunk(2 * i + 1);

      textData[i] = text;
      if (meta != null) {
        int count = (meta[0] & 0xFF) | ((meta[1] & 0xFF) << 8);
        textOffsets[i] = new short[count];
        int pos = 2;
        for (int j = 0; j < count; j++)
          textOffsets[i][j] = (short) ((meta[pos++] & 0xFF) + ((meta[pos++] & 0xFF) << 8));
      } else {
        // no offset table: strings are zero-terminated
        int count = 0;
        // Each zero byte ends a string and its offset is stored one past the zero; bytes A B 0 C 0
        // give offsets 3 and 5.
        for (int j = 0; j < textData[i].length; j++)
          if (textData[i][j] == 0)
            count++;
        textOffsets[i] = new short[count];
        int pos = 0;
        for (int j = 0; j < textData[i].length; j++)
          if (textData[i][j] == 0)
            textOffsets[i][pos++] = (short) (j + 1);
      }
    }
  }

  private static String getText(int index) {
    return getString(langIndex, index);
  }

  private static String getString(int lang, int n) {
    // String n starts at string n-1's end offset and its length drops the terminator: with offsets
    // 3 and 5, string 1 starts at 3 with length 5-3-1 = 1, giving C. Offsets are read unsigned, so
    // a table can address up to 65535 bytes; the bytes are decoded with the platform default
    // encoding.
    int start = (n == 0) ? 0 : (textOffsets[lang][n - 1] & 0xFFFF);
    int length = (textOffsets[lang][n] & 0xFFFF) - start - 1;
    return new String(textData[lang], start, length);
  }

  /**
   * Only records the press; updateKeys applies presses once per frame so every update sees one
   * consistent key set.
   */
  protected final void keyPressed(int keyCode) {
    keysDown |= keyToFlag(keyCode);
  }


  protected final void keyReleased(int keyCode) {
    keysHeld |= keyToFlag(keyCode);
  }

  /**
   * Maps key codes to distinct bits 0 to 21. Screens test pairs such as 0x404 (code -1 or
   * KEY_NUM2), 0x900 (-2 or KEY_NUM8), 0x1010 (-3 or KEY_NUM4), 0x2040 (-4 or KEY_NUM6), 0x4020
   * (-5 or KEY_NUM5), and single keys 0x8000 (-6) and 0x10000 (-7). Unknown codes give 0.
   */
  private static int keyToFlag(int keyCode) {
    switch (keyCode) {
      case KEY_NUM1:
        return 2;
      case -2:
        return 2048;
      case KEY_NUM3:
        return 8;
      case -1:
        return 1024;
      case -5:
        return 16384;
      case -4:
        return 8192;
      case KEY_NUM2:
        return 4;
      case -3:
        return 4096;
      case KEY_NUM7:
        return 128;
      case -7:
        return 65536;
      case KEY_NUM5:
        return 32;
      case -6:
        return 32768;
      case KEY_NUM9:
        return 512;
      case KEY_NUM4:
        return 16;
      case KEY_NUM0:
        return 1;
      case KEY_NUM6:
        return 64;
      case KEY_STAR:
        return 262144;
      case 10:
        return 1048576;
      case 11:
        return 2097152;
      case KEY_POUND:
        return 524288;
      case 5:
        return 131072;
      case KEY_NUM8:
        return 256;
    }
    return 0;
  }

  // keyEdges holds the keys that went down since the previous frame
  private static void updateKeys() {
    // Releases clear keys first and presses set them after, so a key pressed and released within
    // one frame is still down for this frame.
    int k = keyState;
    keyState &= keysHeld ^ 0xFFFFFFFF;
    keyState |= keysDown;
    // A release that came with a press stays pending and clears the key next frame; any other
    // release is dropped here.
    keysHeld &= keysDown;
    keysDown = 0;
    // Edges are keys down now that were not down before: old state 0x20 and new state 0x4020 give
    // 0x4000.
    keyEdges = keyState & (k ^ 0xFFFFFFFF);
  }

  /**
   * Starts a looping track unless sound is off, the index is out of range or its data was not
   * preloaded. While the current track is inside its busy time, a track of equal or lower priority
   * is ignored, so with one track a repeat call within 42 s of its start does nothing. Errors are
   * swallowed.
   */
  private static void playTrack(int trackIndex) {
    try {
      if (!soundEnabled || trackIndex < 0 || trackIndex >= 1 || trackStreams[trackIndex] == null)
        return;
      if (isTrackBusy() && trackInfo[trackIndex][1] <= trackInfo[currentTrack][1])
        return;
      stopTrack();
      currentTrack = trackIndex;
      trackStartTime = System.currentTimeMillis();
      // Rewinds the stream so each new Player reads the track from its start.
      trackStreams[trackIndex].reset();
      currentPlayer = Manager.createPlayer(trackStreams[trackIndex], trackMimeTypes[trackInfo[trackIndex][2]]);
      currentPlayer.realize();
      // A loop count of -1 repeats until the player is stopped.
      currentPlayer.setLoopCount(-1);
      ((VolumeControl) currentPlayer.getControl("VolumeControl")).setLevel(100);
      currentPlayer.start();
      return;
    } catch (Exception exception) {
      return;
    }
  }

  /**
   * Closes any player and resets currentTrack and the start time, so isTrackBusy reports false and
   * the next playTrack starts afresh.
   */
  private static void stopTrack() {
    try {
      if (currentTrack > -1 && currentTrack < 1 && currentPlayer != null) {
        currentPlayer.stop();
        currentPlayer.close();
        currentPlayer = null;
      }
      currentTrack = -1;
      trackStartTime = 0L;
      return;
    } catch (Exception exception) {
      return;
    }
  }

  private static void preloadTrack(int index) {
    currentTrack = -1;
    // The int mask 1 << index is widened to long, selecting just that chunk of the sound pack,
    // which is wrapped in a stream and then the pack is dropped.
    loadData("/d_snd", (1 << index));
    try {
      if (trackStreams[index] == null) {
        byte[] data = takeChunk(index);
        trackStreams[index] = new ByteArrayInputStream(data);
      }
    } catch (Exception exception) {
    }
    clearData();
  }

  private static void releaseTrack(int index) {
    if (currentTrack == index)
      stopTrack();
    if (trackStreams != null)
      trackStreams[index] = null;
  }

  /**
   * True while sound is on and less than the track's busy time, trackInfo column 0, has passed
   * since playTrack started it.
   */
  private static boolean isTrackBusy() {
    if (soundEnabled && currentTrack >= 0 &&
      System.currentTimeMillis() - trackStartTime < trackInfo[currentTrack][0])
      return true;
    return false;
  }

  /**
   * Lays out the 17 entries, texts 49 to 65, at 13-pixel steps: offsets 0 to 208, ending at 221.
   * rollLength rounds 221 + 160 = 381 down to whole 26-pixel rows, 14 × 26 = 364, where rollPos
   * wraps.
   */
  private static void initRoll() {
    getText(48);


    rollCount = 17;
    rollOffsets = new int[rollCount];

    int offset = 0;
    for (int n = 0; n < rollCount; n++) {
      rollOffsets[n] = -1;
      getText(49 + n);
      rollOffsets[n] = offset;

      offset += 13;
    }
    rollLength = ((offset + 160) / 26) * 26;
    rollPos = 0;
    lastRollRow = -1;
    rollTextIndex = 0;
    // Starts at the resting speed of two pixels per frame that drawRoll eases back toward.
    rollSpeed = 512;
    setNextScreen(13);
    needsClear = 1;
    // Clears the ring buffer so no rows from an earlier pass show through.
    rollGraphics.setClip(0, 0, 240, 320);
    rollGraphics.setColor(0);
    rollGraphics.fillRect(0, 0, 240, 320);
  }

  /**
   * Key 0x10000 returns to the pause menu; the scrolling itself is done in drawRoll.
   */
  private static void updateRoll() {
    if ((keyEdges & 0x10000) != 0) {
      System.gc();
      setNextScreen(11);
      return;
    }
  }

  /**
   * Scrolls the text through a ring of seven 26-pixel rows in rollImage: whenever rollPos enters a
   * new row, one slot is cleared and every entry overlapping that row is drawn into it, and the
   * ring is then copied into a window from y 120 to 250.
   */
  private static void drawRoll() {
    if (needsClear != 0) {
      needsClear = 0;
      screenGraphics.setClip(0, 0, 240, 320);
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 240, 320);
      spriteSetUi.drawString(getText(9), 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
    }
    // Key 0x800 sets a target of 2048 (8 px per frame) and 0x400 halves the target, 256 alone or
    // 1024 with both. keyEdges holds only first-frame presses, so the target lasts one frame and
    // the speed then eases back.
    int target = 512;
    if ((keyEdges & 0x800) != 0)
      target = 2048;
    if ((keyEdges & 0x400) != 0)
      target >>= 1;
    // The shift binds after the addition, so this is (3 × speed + target) / 4: from 512 toward
    // 2048 the next value is (1536 + 2048) >> 2 = 896. Within 4 of the target the speed snaps to
    // it and settles exactly.
    rollSpeed = 3 * rollSpeed + target >> 2;
    if (Math.abs(rollSpeed - target) < 4)
      rollSpeed = target;
    rollPos += rollSpeed >> 8;
    if (rollPos >= rollLength) {
      lastRollRow = -1;
      rollPos = 0;
    }
    // rollPos 62 gives row 2 and an offset of 10 pixels inside it.
    int row = rollPos / 26;
    int offsetInRow = rollPos % 26;
    if (row != lastRollRow) {
      lastRollRow = row;
      rollTextIndex++;
      // rollTextIndex wraps at 7 rows, the cycle of the buffer slot position.
      if (rollTextIndex == 7)
        rollTextIndex = 0;

      int clearY;
      // A negative slot (index 0) wraps to 182, seven rows down in the 182-pixel-high buffer.
      if ((clearY = (rollTextIndex - 1) * 26) < 0)
        clearY += 182;

      rollGraphics.setClip(0, clearY, 240, 26);
      rollGraphics.setColor(0);
      rollGraphics.fillRect(0, clearY, 240, 26);

      int rowTop = row * 26;
      int drawn = 0;
      // Entries are in ascending order, so the loop stops at the first one starting more than a
      // row below rowTop.
      for (int e = 0; e < rollCount; e++) {
        int entryY;
        if ((entryY = rollOffsets[e]) >= 0)
          if (entryY + 13 >= rowTop) {
            if (entryY > rowTop + 26)
              break;

            // SpriteSheet draws to one static target, so it is pointed at the buffer for this
            // entry and back at the screen afterward.
            spriteSetUi.setPalette(1);


            SpriteSheet.setGraphics(rollGraphics);

            if (e == 2) {
              // Entry 2 carries the application version text after its label.
              String s = (new StringBuffer()).append(getText(49 + e)).append("").append(versionText).toString();
              // Entries are placed relative to the row top inside the cleared slot, 3 pixels down;
              // the slot clip cuts off parts that spill outside it.
              spriteSetUi.drawString(s, 120, clearY + entryY - rowTop + 3, Graphics.TOP | Graphics.HCENTER);
            } else {
              spriteSetUi.drawString(getText(49 + e), 120, clearY + entryY - rowTop + 3,
                Graphics.TOP | Graphics.HCENTER);
            }

            SpriteSheet.setGraphics(screenGraphics);
          }
      }
    }
    int scrollBase = rollTextIndex * 26;
    int visible;
    // The buffer is shown in two parts, the part below the current slot and then the wrapped part,
    // clipped to a 130-pixel window, five rows of the seven-row ring.
    if ((visible = 182 - scrollBase - offsetInRow) > 0) {
      if (visible > 130)
        visible = 130;
      screenGraphics.setClip(0, 120, 240, visible);
      // Slot 2 with offset 10 gives visible 182 - 52 - 10 = 120: the image is drawn at y 58,
      // clipped to 120–240, and the second part fills 240–250 from the buffer's top.
      screenGraphics.drawImage(rollImage, 0, 120 - offsetInRow - scrollBase, Graphics.TOP | Graphics.LEFT);
      if (120 - offsetInRow - scrollBase + rollImage.getHeight() < 0)
        setNextScreen(11);
    }
    if (visible < 130) {
      screenGraphics.setClip(0, 120 + visible, 240, 130 - visible);
      screenGraphics.drawImage(rollImage, 0, 120 + visible, Graphics.TOP | Graphics.LEFT);
      if (120 + visible + rollImage.getHeight() < 0)
        setNextScreen(11);
    }
    screenGraphics.setClip(0, 0, 240, 320);
    spriteSetUi.drawString(getText(9), 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
  }

  /**
   * The aspect 1.2631578 is 240/190, the viewport set in paintScene. The camera sits at z 160
   * while the carousel slots lie between z -70 and -220.
   */
  private static void initCamera() {
    camera = new Camera();
    camera.setPerspective(45.0F, 1.2631578F, 1.0F, 1000.0F);
    cameraTransform.setIdentity();
    cameraTransform.postTranslate(0.0F, 0.0F, 160.0F);
  }

  /**
   * Draws the current screenId; on the loading screen it runs one load step instead, and loadStep
   * draws its own progress bar.
   */
  private void paintScreen(Graphics graphics) {
    switch (screenId) {
      case 1:
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(logoImage, (240 - logoImage.getWidth()) / 2, (320 - logoImage.getHeight()) / 2 - 2, 0);
        break;

      case 2:
        paintTitle(graphics);
        break;

      case 3:
        loadStep();
        break;

      case 4:
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        spriteSetUi.setPalette(0);
        spriteSetUi.drawString(getText(2), 120, 80, Graphics.TOP | Graphics.HCENTER);
        spriteSetUi.drawString(getText(3), 2, 318, Graphics.BOTTOM | Graphics.LEFT);
        spriteSetUi.drawString(getText(4), 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
        break;

      case 5:
        // blinkFrame cycles 0 to 15 and the text shows while it is below 10, ten frames in every
        // sixteen.
        if (++blinkFrame > 15)
          blinkFrame = 0;
        graphics.drawImage(splashImage, 0, 0, 0);
        if (blinkFrame < 10) {
          // Four copies one pixel off in palette 1 under a centered copy in palette 0 give the
          // text an outline.
          spriteSetUi.setPalette(1);
          spriteSetUi.drawString(getText(1), 119, 213, Graphics.TOP | Graphics.HCENTER);
          spriteSetUi.drawString(getText(1), 121, 213, Graphics.TOP | Graphics.HCENTER);
          spriteSetUi.drawString(getText(1), 120, 212, Graphics.TOP | Graphics.HCENTER);
          spriteSetUi.drawString(getText(1), 120, 214, Graphics.TOP | Graphics.HCENTER);
          spriteSetUi.setPalette(0);
          spriteSetUi.drawString(getText(1), 120, 213, Graphics.TOP | Graphics.HCENTER);
        }
        break;

      case 6:
        if (++blinkFrame > 15)
          blinkFrame = 0;
        graphics.drawImage(splashImage, 0, 0, 0);
        paintRing(graphics, titleImage, 120, 160);
        spriteSetUi.setPalette(0);
        spriteSetUi.drawText(getText(69), 120, 71, Graphics.HCENTER | Graphics.VCENTER);
        spriteSetUi.drawText(getText(71), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        if (blinkFrame < 10)
          spriteSetUi.drawString(getText(72), 120, 257, Graphics.BOTTOM | Graphics.HCENTER);
        break;

      case 7:
      case 8:
      case 9:
        paintScene(graphics, screenId);
        spriteSetUi.setPalette(1);
        spriteSetUi.drawString(getText(7), 2, 318, Graphics.BOTTOM | Graphics.LEFT);
        break;

      case 10:
        paintScene(graphics, screenId);
        spriteSetUi.setPalette(1);
        spriteSetUi.drawString(getText(7), 2, 318, Graphics.BOTTOM | Graphics.LEFT);
        break;


      case 15:
      case 14:
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);
        break;


      case 13:
        drawRoll();
        break;

      // The pause menu draws the interrupted scene underneath; the scene stays still because its
      // update does not run.
      case 11:
        paintScene(graphics, savedScreen);
        paintMenu(graphics);
        break;

      case 12:
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        spriteSetUi.setPalette(0);
        spriteSetUi.drawText(getText(10), 120, 80, Graphics.TOP | Graphics.HCENTER);
        spriteSetUi.drawString(getText(3), 2, 318, Graphics.BOTTOM | Graphics.LEFT);
        spriteSetUi.drawString(getText(4), 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
        break;
    }


    // the layout only fits a 240 pixel wide screen
    if (getWidth() > 240) {
      // hideNotify runs only on the first wide frame; it sets hidden, so later paint calls return
      // at once until run sees a width of 240 again and calls showNotify.
      if (!sizeWarningShown)
        hideNotify();
      sizeWarningShown = true;
      graphics.setColor(0);
      graphics.setClip(0, 0, getWidth(), getHeight());
      graphics.fillRect(0, 0, getWidth(), getHeight());
      graphics.setColor(16777215);
      // Lines are 30 pixels apart and centered by half the line count in whole lines: with 4 lines
      // the first sits at height/2 - 60 + 5.
      for (int i = 0; i < localizedTexts[langIndex].length; i++)
        graphics.drawString(localizedTexts[langIndex][i], getWidth() / 2, getHeight() / 2 -
          localizedTexts[langIndex].length / 2 * 30 + i * 30 + 5, Graphics.TOP | Graphics.HCENTER);
    }
  }

  /**
   * Pause menu: a five-row panel with entries 11 to 15; row 2 shows the sound state.
   */
  private static void paintMenu(Graphics graphics) {
    graphics.drawImage(menuBackground, 0, 0, 0);
    paintStack(graphics, 5);
    paintList(graphics, 11, 5);
    spriteSetUi.setPalette(0);
    spriteSetUi.drawString(getText(8), 2, 318, Graphics.BOTTOM | Graphics.LEFT);
    spriteSetUi.drawString(getText(9), 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
  }

  /**
   * Language list with entries 74 to 78; the right label appears only when opened from the pause
   * menu, the only case in which updateMenu lets the player back out.
   */
  private static void paintTitle(Graphics graphics) {
    paintStack(graphics, 5);
    paintList(graphics, 74, 5);
    spriteSetUi.setPalette(0);
    spriteSetUi.drawString(getText(8), 2, 318, Graphics.BOTTOM | Graphics.LEFT);
    if (previousScreenId == 11)
      spriteSetUi.drawString(getText(9), 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
  }

  /**
   * Renders the cards into a 240×190 viewport starting at y 65, then overlays the 2D frame and
   * HUD. Render errors are swallowed, and bound lets releaseTarget run only when it was set.
   */
  private static void paintScene(Graphics graphics, int screen) {
    switch (screen) {
      case 7:
      case 8:
      case 9:
      case 10:
        if (background != null) {
          boolean bound = false;
          try {
            graphics3D.bindTarget(graphics, true, Graphics3D.ANTIALIAS);
            graphics3D.setViewport(0, 65, 240, 190);
            bound = true;
            graphics3D.clear(background);
            graphics3D.setCamera(camera, cameraTransform);
            drawFigures(graphics3D, screen);
          } catch (Exception exception) {

          } finally {
            if (bound)
              graphics3D.releaseTarget();
          }
          paintBackdrop(graphics);
          paintHud(graphics, screen);
          return;
        }
        break;
    }

  }

  /**
   * The bottom image starts at y 255, where the 3D viewport ends (65 + 190).
   */
  private static void paintBackdrop(Graphics graphics) {
    graphics.drawImage(topBackdrop, 0, 0, 0);
    graphics.drawImage(bottomBackdrop, 0, 255, 0);
  }

  /**
   * Slots 1 and 5 sit on slots 2 and 4 and are hidden at rest. During rotation the one under the
   * card moving away is shown: slot 1 when cards move toward higher slots, slot 5 when they move
   * toward lower ones.
   */
  private static void drawFigures(Graphics3D g3d, int screen) {
    try {
      switch (screen) {
        case 7:
          for (int k = 0; k < 7; k++) {
            if (k != 1 && k != 5)
              figuresA[k].render(g3d);
          }
          break;

        case 8:
          for (int k = 0; k < 7; k++) {
            if ((k == 1 || k == 5) && transitionTimer >= 7)
              continue;
            if (k == 1 && rotateDirection)
              continue;
            if (k == 5 && !rotateDirection)
              continue;
            figuresA[k].render(g3d);
          }
          break;

        // The spin draws both rows, with slots 1 and 5 hidden in each.
        case 9:
          for (int k = 0; k < 7; k++) {
            if (k == 1 || k == 5)
              continue;
            figuresA[k].render(g3d);
            figuresB[k].render(g3d);
          }
          return;

        case 10:
          centerFigure.render(g3d);
          break;
      }
    } catch (Exception exception) {
    }
  }

  private static void paintHud(Graphics graphics, int screen) {
    if (screen == 9)
      graphics.drawImage(menuBackdrop, 0, 65, 0);

    spriteSetMain.setPalette(0);
    if (screen == 10) {
      spriteSetMain.drawText(getText(20 + category), 120, 43, Graphics.HCENTER | Graphics.VCENTER);
    } else {
      spriteSetMain.drawText(getText(20 + category), 120, 52, Graphics.HCENTER | Graphics.VCENTER);
    }

    spriteSetUi.setPalette(1);
    if (screen == 10)
      spriteSetUi.drawString(getText(19), 120, 67, Graphics.TOP | Graphics.HCENTER);
    spriteSetUi.setPalette(1);
    if (screen == 10)
      spriteSetUi.drawString(getText(19), 120, 250, Graphics.TOP | Graphics.HCENTER);
    graphics.drawImage(logoImage, (240 - logoImage.getWidth()) / 2, 2, 0);

    int bob;
    // bob follows the triangle wave 0, 1, 2, 3, 4, 3, 2, 1 over eight frames; the top plate rises
    // by it and the bottom plate sinks by it.
    if ((bob = (int) (frameCounter % 8L)) > 4)
      bob = 8 - bob;
    graphics.drawImage(topPlate, (240 - topPlate.getWidth()) / 2, 96 - topPlate.getHeight() - 3 - bob, 0);
    graphics.drawImage(bottomPlate, (240 - bottomPlate.getWidth()) / 2, 227 + bob, 0);
    graphics.drawImage(footerBar, 0, 270, 0);
    graphics.drawImage(iconLeft, 4, 279, 0);
    graphics.drawImage(iconRight, 240 - iconRight.getWidth() - 4, 279, 0);

    int baseText = 0;
    int hintIndex = 0;
    // Category 0 item names start at text 23 with hint 47, category 1 at 27 with hint 45; any
    // other category leaves both at 0.
    switch (category) {
      case 0:
        baseText = 23;
        hintIndex = 47;
        break;
      case 1:
        baseText = 27;
        hintIndex = 45;
        break;
    }

    int textIndex = baseText + itemIndices[category];
    spriteSetUi.setPalette(1);
    spriteSetUi.drawText(getText(textIndex), 120, 290, Graphics.HCENTER | Graphics.VCENTER);
    if (screen == 10) {
      spriteSetInfo.setPalette(0);
      // descriptionLines was split to width 130 whenever the item or the language changed.
      spriteSetInfo.drawLines(getText(37 + itemIndices[category]), descriptionLines, 172, 160, 0, -1,
        Graphics.HCENTER | Graphics.VCENTER);
      // The purchase box shows for frames 0–9 of every 30, and only when a URL of more than three
      // characters exists.
      if (purchaseUrl != null && purchaseUrl.length() > 3 &&
        frameCounter % 30L < 10L) {
        graphics.setColor(0);
        graphics.fillRect(7, 142, 94, 36);
        graphics.setColor(1744619);
        graphics.fillRect(8, 143, 92, 34);
        spriteSetInfo.setPalette(1);
        spriteSetInfo.drawText(getText(44), 54, 160, Graphics.HCENTER | Graphics.VCENTER);
      }
    }

    // Tests screenId rather than screen, so the hint is not drawn while screen 7 sits behind the
    // pause menu. The box width allows 7 pixels per character plus 4.
    if (screenId == 7 && frameCounter % 30L < 10L) {
      int hintWidth = getText(hintIndex).length() * 7 + 4;
      graphics.setColor(0);
      graphics.fillRect((240 - hintWidth) / 2, 145, hintWidth, 30);
      graphics.setColor(1744619);
      graphics.fillRect((240 - hintWidth) / 2 + 1, 146, hintWidth - 2, 28);
      spriteSetInfo.setPalette(1);
      spriteSetInfo.drawString(getText(hintIndex), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
    }
  }

  /**
   * Builds a symmetric picture from one quarter image, with all four copies meeting at (x, y):
   * unflipped at upper left, mirrored at upper right, flipped vertically at lower left and turned
   * 180 degrees at lower right.
   */
  private static void paintRing(Graphics graphics, Image image, int x, int y) {
    graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_NONE, x, y,
      Graphics.BOTTOM | Graphics.RIGHT);
    graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y,
      Graphics.BOTTOM | Graphics.LEFT);
    graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR_ROT180, x, y,
      Graphics.TOP | Graphics.RIGHT);
    graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_ROT180, x, y,
      Graphics.TOP | Graphics.LEFT);
  }

  /**
   * The top and bottom pieces together cover four rows, and one middle piece is added per row
   * beyond four, so count 5 uses one middle piece; the stack is centered vertically.
   */
  private static void paintStack(Graphics graphics, int count) {
    int stackHeight = panelTop.getHeight() + panelBottom.getHeight();
    if (count > 4)
      stackHeight += (count - 4) * panelMiddle.getHeight();
    graphics.drawImage(panelTop, 120, (320 - stackHeight) / 2, Graphics.TOP | Graphics.HCENTER);
    for (int k = 0; k < count - 4; k++)
      graphics.drawImage(panelMiddle, 120, (320 - stackHeight) / 2 +
        panelTop.getHeight() + panelMiddle.getHeight() * k, Graphics.TOP | Graphics.HCENTER);
    graphics.drawImage(panelBottom, 120, (320 - stackHeight) / 2 +
      panelTop.getHeight() + panelMiddle.getHeight() * (count - 4), Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * Rows are 20 pixels apart and centered: with 5 rows startY is (320 - 100) / 2 + 3 = 113. The
   * cursor sits at x 61, 6 pixels above the selected row's text.
   */
  private static void paintList(Graphics graphics, int first, int count) {
    int startY = (320 - count * 20) / 2 + 3;
    spriteSetUi.setPalette(0);
    for (int row = 0; row < count; row++) {
      String s = getText(first + row);
      if (row == 2 && screenId == 11)
        s = (new StringBuffer()).append(s).append(getText(5 + (soundEnabled ? 0 : 1))).toString();
      spriteSetUi.drawString(s, 120, startY + row * 20, Graphics.TOP | Graphics.HCENTER);
    }
    int selected;
    switch (screenId) {
      case 2:
        selected = menuIndex;
        break;
      case 11:
        selected = overlayIndex;
        break;
      default:
        selected = 0;
        break;
    }

    graphics.drawImage(cursorImage, 61, startY + selected * 20 - 6, 0);
  }

  /**
   * Runs one frame of logic for the current screen from keyEdges. Screen changes go through
   * setNextScreen and take effect at the next paint, except for the pause-menu resume, which
   * assigns screenId directly.
   */
  private static void updateMenu() {
    switch (screenId) {
      case 1:
        // After 30 frames the saved record is read; without a stored intro flag the language list
        // is shown once, and the flag is written when a language is chosen.
        if (--introTimer < 0) {
          saveRecord(false);
          if (!introShown) {
            setNextScreen(2);
            introShown = true;
          } else {
            setNextScreen(3);
          }
        }
        break;
      case 2:
        if (previousScreenId == 11 &&
          (keyEdges & 0x10000) != 0)
          setNextScreen(11);
        if ((keyEdges & 0x404) != 0)
          menuIndex--;
        if ((keyEdges & 0x900) != 0)
          menuIndex++;
        // menuIndex wraps over the five languages: up from 0 gives 4, down from 4 gives 0.
        if (menuIndex < 0)
          menuIndex = 4;
        if (menuIndex >= 5)
          menuIndex = 0;
        if ((keyEdges & 0x8000) != 0 || (keyEdges & 0x4020) != 0) {
          langIndex = menuIndex;
          saveRecord(true);
          // The language changed while paused, so the description is split again before returning
          // to the menu.
          if (previousScreenId == 11) {
            descriptionLines = spriteSetInfo.splitLines(getText(37 + itemIndices[category]), 130, -1);
            setNextScreen(11);
          } else {
            setNextScreen(3);
          }
        }
        break;

      case 4:
        if ((keyEdges & 0x8000) != 0) {
          soundEnabled = true;
          setNextScreen(5);
          playTrack(0);
        }
        if ((keyEdges & 0x10000) != 0) {
          soundEnabled = false;
          setNextScreen(5);
        }
        break;

      case 5:
        if ((keyEdges & 0x4020) != 0) {
          setNextScreen(6);
          return;
        }
        break;
      case 6:
        // 0x3FFFFF covers all 22 bits keyToFlag can return, so any mapped key continues.
        if ((keyEdges & 0x3FFFFF) != 0) {
          setNextScreen(7);
          return;
        }
        break;
      case 7:
        updateSelect();
        return;
      case 8:
        updateRotate();
        if ((keyEdges & 0x8000) != 0) {
          savedScreen = screenId;
          setNextScreen(11);
        }
        break;
      case 9:
        updateSpin();
        if ((keyEdges & 0x8000) != 0) {
          savedScreen = screenId;
          setNextScreen(11);
        }
        break;
      case 10:
        if ((keyEdges & 0x404) != 0 || (keyEdges & 0x900) != 0) {
          idleTimer = 7;
          setNextScreen(7);
        }
        if ((keyEdges & 0x8000) != 0) {
          savedScreen = screenId;
          setNextScreen(11);
        }
        // The property name is a fixed prefix plus the code of category 1's current item, read
        // again every frame.
        purchaseUrl = CMIDlet.instance.getAppProperty(
          (new StringBuffer()).append("Voda-URL-CAT-").append(GameCatalog.gameCodes[1][itemIndices[1]]).toString());
        // Left and right cycle items in place with wrap-around at both ends, changing only the
        // center card and its description.
        if (((keyEdges & 0x1010) != 0 || (keyEdges & 0x2040) != 0) && appearances[category].length > 1) {
          if ((keyEdges & 0x1010) != 0) {
            itemIndices[category]++;
          } else {
            itemIndices[category]--;
          }
          if (itemIndices[category] < 0)
            itemIndices[category] = appearances[category].length - 1;
          if (itemIndices[category] >= appearances[category].length)
            itemIndices[category] = 0;

          centerFigure.setAppearances(appearances[category][itemIndices[category]]);
          descriptionLines = spriteSetInfo.splitLines(getText(37 + itemIndices[category]), 130, -1);
        }
        // Music stops before onBuyAction, which may open a URL or leave the screen.
        if ((keyEdges & 0x4020) != 0) {
          stopTrack();
          onBuyAction();
          return;
        }
        break;
      case 11:
        if ((keyEdges & 0x10000) != 0) {
          // Resuming sets screenId directly, bypassing applyScreen, so the scene continues with
          // its card positions and timers as they were.
          playTrack(0);
          screenId = savedScreen;
        }

        if ((keyEdges & 0x404) != 0)
          overlayIndex--;
        if ((keyEdges & 0x900) != 0)
          overlayIndex++;
        if (overlayIndex < 0)
          overlayIndex = 4;
        if (overlayIndex >= 5)
          overlayIndex = 0;
        if ((keyEdges & 0x8000) != 0 || (keyEdges & 0x4020) != 0)
          applyOverlay();
        break;
      case 12:
        if ((keyEdges & 0x8000) != 0) {
          // Screen 0 ends run's loop, which then destroys the application.
          setNextScreen(0);
          saveRecord(true);
        }
        if ((keyEdges & 0x10000) != 0)
          setNextScreen(11);
        break;
      case 13:
        updateRoll();
        return;
      case 14:
        releaseAll();
        // Choosing a category-0 item frees all resources and ends the loop with game number item +
        // 1.
        launchGame(itemIndices[0] + 1);
        return;
      case 15:
        // exitTimer starts at 3: the URL opens on the frame it reaches 1 and the reload starts
        // when it falls below 1. Leaving screen 15 releases every resource, so screen 3 then loads
        // from scratch.
        if (--exitTimer == 1)
          openUrl(purchaseUrl);
        if (exitTimer < 1) {
          setNextScreen(3);
          return;
        }
        break;
    }
  }

  /**
   * Idle animation: once the center card is enabled and idleTimer runs out, it turns 20 degrees
   * per frame, pausing 45 frames after nine frames at 180 and again at 360, where it resets to 0.
   */
  private static void updateSelect() {
    if (figuresA[3].enabled)
      idleTimer--;
    if (idleTimer <= 0) {
      spinAngle += 20;
      figuresA[3].setAngle(spinAngle);
      // The second test picks out the single frame that first reaches 180, since spinAngle moves
      // in steps of 20.
      if (spinAngle >= 180 && spinAngle - 20 < 180) {
        figuresA[3].setAngle(180);
        idleTimer = 45;
      } else if (spinAngle >= 360) {
        spinAngle = 0;
        figuresA[3].setAngle(0);
        idleTimer = 45;
      }
    }
    // Rotation needs more than one item. When several keys arrive in one frame, each calls
    // setNextScreen and the last call wins.
    if ((keyEdges & 0x1010) != 0 && appearances[category].length > 1) {
      rotateDirection = false;
      setNextScreen(8);

    }
    if ((keyEdges & 0x2040) != 0 && appearances[category].length > 1) {
      rotateDirection = true;
      setNextScreen(8);

    }
    if ((keyEdges & 0x404) != 0) {
      spinDirection = true;
      setNextScreen(9);

    }
    if ((keyEdges & 0x900) != 0) {
      spinDirection = false;
      setNextScreen(9);

    }
    if ((keyEdges & 0x8000) != 0) {
      savedScreen = screenId;
      setNextScreen(11);

    }
    // Selecting in category 0 goes to the launch screen, in category 1 to the detail screen.
    if ((keyEdges & 0x4020) != 0)
      switch (category) {
        case 0:
          setNextScreen(14);
          return;
        case 1:
          setNextScreen(10);
          break;
      }
  }

  /**
   * Counts down from 7; at 0 it returns to screen 7, and applyScreen then commits the item change.
   * Direction true moves cards 4 and 3 one slot lower, false moves cards 2 and 3 one slot higher.
   */
  private static void updateRotate() {
    transitionTimer--;
    if (transitionTimer <= 0) {
      setNextScreen(7);
    } else if (rotateDirection) {
      moveFigure(4, -1, 7);
      moveFigure(3, -1, 7);
    } else {
      moveFigure(2, 1, 7);
      moveFigure(3, 1, 7);
    }
  }

  /**
   * Moves a card from its slot toward slot index + delta in position and angle by the fraction
   * (steps - transitionTimer) / steps. With index 3, delta 1 and timer 6: x = 75/7 ≈ 10.7, z = -70
   * - 50/7 ≈ -77.1, angle = (int)(-45/7) = -6.
   */
  private static void moveFigure(int index, int delta, int steps) {
    if (transitionTimer > steps)
      return;
    float startX = slotPositions[index][0];
    float x = startX + ((slotPositions[index + delta][0] - startX) * (steps - transitionTimer)) / steps;
    float startZ = slotPositions[index][1];
    float z = startZ + ((slotPositions[index + delta][1] - startZ) * (steps - transitionTimer)) / steps;
    figuresA[index].setPosition(x, 0.0F, z);

    float startAngle = slotAngles[index];
    int angle = (int) (startAngle + ((slotAngles[index + delta] - startAngle) * (steps - transitionTimer)) / steps);
    figuresA[index].setAngle(angle);
  }

  /**
   * Counts down from 15; at 0 the pending category takes over and screen 7 rebuilds the slots,
   * while spinFigures still runs that frame with the final positions.
   */
  private static void updateSpin() {
    fadeTimer--;
    if (fadeTimer <= 0) {
      category = pendingCategory;
      setNextScreen(7);
    }
    if (spinDirection) {
      spinFigures(1);
    } else {
      spinFigures(-1);
    }
  }

  /**
   * Moves both rows vertically over 15 frames: figuresB from y = offset × direction to 0 and
   * figuresA from 0 to -offset × direction, where the value named x is the y coordinate. Slot 3,
   * direction 1, fadeTimer 10 gives B at 132 - 132 × 5/15 = 88 and A at -44.
   */
  private static void spinFigures(int direction) {
    for (int k = 0; k < 7; k++) {
      float startX = (slotSpinOffsets[k] * direction);
      float startZ = (-slotSpinOffsets[k] * direction);
      float x = startX + ((0.0F - startX) * (15 - fadeTimer)) / 15.0F;
      float z = 0.0F + ((startZ - 0.0F) * (15 - fadeTimer)) / 15.0F;
      figuresB[k].setPosition(figuresB[k].posX, x, figuresB[k].posZ);
      figuresA[k].setPosition(figuresB[k].posX, z, figuresB[k].posZ);
    }
  }

  /**
   * Pause menu choices: 0 resume with music, 1 language list, 2 toggle sound while the menu stays
   * open, 3 scrolling text, 4 quit question.
   */
  private static void applyOverlay() {
    switch (overlayIndex) {
      case 0:
        playTrack(0);
        screenId = savedScreen;
        return;
      case 1:
        setNextScreen(2);
        return;
      case 2:
        soundEnabled = !soundEnabled;
        return;
      case 3:
        initRoll();
        return;
      case 4:
        setNextScreen(12);
        break;
    }
  }

  /**
   * Ends the run loop through screen 0 with the game number in selectedGame; launched stops
   * showCanvas from taking the display back.
   */
  private static void launchGame(int game) {
    selectedGame = game;
    setNextScreen(0);
    launched = 1;
  }

  /**
   * Skips null and strings of three characters or fewer; half-second sleeps and yields surround
   * platformRequest, and any error is swallowed.
   */
  public static void openUrl(String url) {
    if (url == null || url.length() <= 3)
      return;
    try {
      Thread.sleep(500L);
      Thread.yield();
      CMIDlet.instance.platformRequest(url);
      Thread.yield();
      Thread.sleep(500L);
    } catch (Exception exception) {
    }
  }

  /**
   * Three exits are tested in order: returnToGame ends the loop with returnedFromBuy set, exitFlag
   * starts the three-frame countdown on screen 15, and otherwise the URL opens either on a new
   * thread while this one sleeps a second, or directly through openUrl.
   */
  public static void onBuyAction() {
    if (returnToGame) {
      setNextScreen(0);
      returnedFromBuy = true;
      return;
    }

    if (exitFlag) {
      exitTimer = 3;
      setNextScreen(15);
      return;
    }

    if (exitViaPlatform) {
      new Thread(new Runnable() {
        public final void run() {
          try {
            CMIDlet.instance.platformRequest(GameScreen.purchaseUrl);
          } catch (Exception exception) {
          }
        }
      }).start();
      Thread.yield();
      try {
        Thread.sleep(1000L);
      } catch (Exception exception) {
      }
    } else {
      openUrl(purchaseUrl);
    }
  }

  /**
   * Runs one phase per frame from paint and then draws the bar: 1 core data and music, 2 camera
   * and card objects, 3 to 5 images and the fallback texture from pack /d_jb, 6 frees the sprite
   * work buffer, 7 to 17 one item texture each. The /d_jb pack stays open from phase 3 to 5
   * because loadSection skips a path already loaded.
   */
  private static void loadStep() {
    switch (loadPhase) {
      case 1:
        loadCore();
        preloadTrack(0);
        break;
      case 2:
        initCamera();
        FlipCard.linkSharedState();
        // These sizes fix the item counts, 4 in category 0 and 7 in category 1, matching texture
        // slots 0–3 and 4–10.
        appearances[0] = new Appearance[4][2];
        appearances[1] = new Appearance[7][2];

        // Only the first load resets the category and item choices; later reloads keep them.
        if (firstLoad) {
          category = 0;
          int k;
          for (k = 0; k < 2; k++)
            itemIndices[k] = 0;
          versionText = CMIDlet.instance.getAppProperty(versionKey);
        }
        for (int k = 0; k < 7; k++) {
          figuresA[k] = new FlipCard();
          figuresB[k] = new FlipCard();
        }
        centerFigure = new FlipCard();
        break;
      case 3:
        loadSection("/d_jb");
        topBackdrop = loadImage(1);
        bottomBackdrop = loadImage(3);
        // Chunk 0 is taken only on the first load; leaving screen 6 frees the splash and title
        // images again.
        if (firstLoad)
          splashImage = loadImage(0);
        menuBackground = loadImage(4);
        menuBackdrop = loadImage(5);
        titleImage = loadImage(12);
        break;
      case 4:
        Image image = loadImage(2);

        Image2D image2D = new Image2D(Image2D.RGB, image);

        background.setImage(image2D);
        topPlate = loadImage(7);
        bottomPlate = loadImage(8);
        iconLeft = loadImage(9);
        iconRight = loadImage(10);
        footerBar = loadImage(11);
        break;
      case 5:
        loadAppearanceSet(fallbackAppearances, 6);
        clearData();
        break;
      case 6:
        SpriteSheet.buffer = null;
        break;
      default:
        break;
    }
    // phases 7 and up load one catalogue texture each
    if (loadPhase > 6)
      loadAppearance(loadPhase - 7);
    System.gc();
    loadPhase++;
    drawProgress();
    // Phase 17 is the last; the first load goes on to the sound choice, later loads go straight to
    // the carousel with music.
    if (loadPhase >= 18) {
      if (firstLoad) {
        setNextScreen(4);
      } else {
        playTrack(0);
        setNextScreen(7);
      }
      firstLoad = false;
    }
  }

  /**
   * Each index can be loaded once per pack load, since takeChunk nulls it.
   */
  private static Image loadImage(int index) {
    byte[] data = takeChunk(index);

    return Image.createImage(data, 0, data.length);
  }


  /**
   * Does nothing while sprites exist, so the constructor and load phase 1 share it and it only
   * runs again after releaseAll. It loads the sprite data and menu images, the text tables, three
   * sprite sheets from chunks 0 to 2, and the scroll buffer; SpriteSheet.buffer is a 16384-int
   * work area freed in load phase 6.
   */
  private static void loadCore() {
    if (spriteSetMain != null)
      return;
    SpriteSheet.buffer = new int[16384];
    loadSection("/d_init");
    SpriteSheet.data = takeChunk(0);
    logoImage = loadImage(1);
    panelTop = loadImage(2);
    panelMiddle = loadImage(3);
    panelBottom = loadImage(4);
    cursorImage = loadImage(5);
    clearData();

    loadSection("/d_jb_texts");
    buildTables();
    clearData();
    loadSection("/d_jb_sprite");
    byte[] mainData = takeChunk(0);

    spriteSetMain = new SpriteSheet();
    spriteSetMain.load(mainData, 0);
    for (int k = 0; k < spriteSetMain.spriteCount; k++)
      spriteSetMain.prepareSprite(k, 0, -1, -1);
    spriteSetMain.finishLoading();
    spriteSetMain.layer = 1;
    byte[] uiData = takeChunk(1);
    spriteSetUi = new SpriteSheet();
    spriteSetUi.load(uiData, 0);
    for (int k = 0; k < spriteSetUi.spriteCount; k++)
      spriteSetUi.prepareSprite(k, 0, -1, -1);
    spriteSetUi.finishLoading();
    spriteSetUi.layer = 1;
    spriteSetUi.lineSpacing = 10;
    byte[] infoData = takeChunk(2);
    spriteSetInfo = new SpriteSheet();
    spriteSetInfo.load(infoData, 0);
    for (int k = 0; k < spriteSetInfo.spriteCount; k++)
      spriteSetInfo.prepareSprite(k, 0, -1, -1);
    spriteSetInfo.finishLoading();
    spriteSetInfo.layer = 1;
    spriteSetInfo.lineSpacing = 3;

    // Seven rows of 26 pixels for drawRoll's ring.
    rollImage = Image.createImage(272, 182);
    rollGraphics = rollImage.getGraphics();

    clearData();
  }

  /**
   * Fills the bar up to 235 × loadPhase / 18 one column at a time, fading from (196, 237, 255) at
   * x 0 toward (1, 93, 132) at x 235; phase 9 fills columns 5 to 116.
   */
  private static void drawProgress() {
    screenGraphics.setClip(0, 0, 240, 320);
    screenGraphics.setColor(0);
    screenGraphics.fillRect(0, 0, 240, 320);
    screenGraphics.setColor(89476);
    screenGraphics.drawRect(3, 188, 233, 13);
    for (int x = 5; x < 235 * loadPhase / 18; x++) {
      int red = 196 + -195 * x / 235;
      int green = 237 + -144 * x / 235;
      int blue = 255 + -123 * x / 235;
      screenGraphics.setColor(red, green, blue);
      screenGraphics.fillRect(x, 190, 1, 10);
    }
    screenGraphics.setClip(0, 0, 240, 320);
    try {
      spriteSetUi.setPalette(1);
      spriteSetUi.drawString(getText(0), 120, 175, Graphics.TOP | Graphics.HCENTER);
    } catch (Exception exception) {
    }
  }

  /**
   * Slots 0–3 map to category 0 items and 4–10 to category 1 items 0–6. If another item in this or
   * an earlier category has the same catalog code, its Appearance pair is shared and nothing is
   * read; otherwise pack /d_jb_ plus the code supplies chunks 0 and 1 as the textures of
   * appearances 0 and 1.
   */
  private static void loadAppearance(int slot) {
    if (slot >= 11)
      return;
    int setIndex;
    int itemIndex;
    int sourceSet;
    int sourceIndex;
    if (slot >= 11) {
      setIndex = 2;
      itemIndex = slot - 7 - 4;
    } else if (slot >= 4) {
      setIndex = 1;
      itemIndex = slot - 4;
    } else {
      setIndex = 0;
      itemIndex = slot;
    }
    // reuse an already loaded texture for the same catalogue code
    int found = 0;
    for (sourceSet = 0; sourceSet <= setIndex; sourceSet++) {
      for (sourceIndex = 0; sourceIndex < appearances[sourceSet].length; sourceIndex++) {
        if ((sourceSet != setIndex || sourceIndex != itemIndex) &&
          GameCatalog.gameCodes[sourceSet][sourceIndex] == GameCatalog.gameCodes[setIndex][itemIndex]) {
          found = 1;
          appearances[setIndex][itemIndex] = appearances[sourceSet][sourceIndex];
        }
      }
    }
    if (found != 0)
      return;
    // One PolygonMode is shared by both appearances of the item.
    PolygonMode mode = new PolygonMode();
    loadSection((new StringBuffer()).append("/d_jb_").append(GameCatalog.gameCodes[setIndex][itemIndex]).toString());
    Image image = loadImage(0);


    Image2D image2D = new Image2D(Image2D.RGB, image);

    Texture2D texture = new Texture2D(image2D);
    texture.setFiltering(Texture2D.FILTER_LINEAR, Texture2D.FILTER_LINEAR);
    appearances[setIndex][itemIndex][0] = new Appearance();
    mode.setPerspectiveCorrectionEnable(true);
    // Both faces of a card are drawn.
    mode.setCulling(PolygonMode.CULL_NONE);
    appearances[setIndex][itemIndex][0].setPolygonMode(mode);
    appearances[setIndex][itemIndex][0].setTexture(0, texture);
    image = loadImage(1);


    image2D = new Image2D(Image2D.RGB, image);

    Texture2D texture2 = new Texture2D(image2D);
    texture2.setFiltering(Texture2D.FILTER_LINEAR, Texture2D.FILTER_LINEAR);
    appearances[setIndex][itemIndex][1] = new Appearance();
    mode.setPerspectiveCorrectionEnable(true);
    mode.setCulling(PolygonMode.CULL_NONE);
    appearances[setIndex][itemIndex][1].setPolygonMode(mode);
    appearances[setIndex][itemIndex][1].setTexture(0, texture2);
    clearData();
  }

  /**
   * Builds one textured Appearance from the given chunk of the open pack and stores it at both
   * indexes of the set.
   */
  private static void loadAppearanceSet(Appearance[] set, int index) {
    PolygonMode mode = new PolygonMode();
    Image image = loadImage(index);


    Image2D image2D = new Image2D(Image2D.RGB, image);

    Texture2D texture = new Texture2D(image2D);
    texture.setFiltering(Texture2D.FILTER_LINEAR, Texture2D.FILTER_LINEAR);
    set[0] = new Appearance();
    mode.setPerspectiveCorrectionEnable(true);
    mode.setCulling(PolygonMode.CULL_NONE);
    set[0].setPolygonMode(mode);
    set[0].setTexture(0, texture);
    set[1] = set[0];
  }

  /**
   * Drops every loaded resource so the garbage collector can reclaim it; loadCore and loadStep
   * rebuild everything, loadCore because spriteSetMain is null again.
   */
  static void releaseAll() {
    stopTrack();
    releaseTrack(0);
    rollImage = null;
    rollGraphics = null;
    for (int k = 0; k < appearances.length; k++)
      appearances[k] = null;
    for (int k = 0; k < 7; k++) {
      figuresA[k] = null;
      figuresB[k] = null;
    }
    centerFigure = null;
    topBackdrop = null;
    bottomBackdrop = null;
    menuBackdrop = null;
    topPlate = null;
    bottomPlate = null;
    iconLeft = null;
    iconRight = null;
    footerBar = null;
    logoImage = null;
    menuBackground = null;
    panelTop = null;
    panelMiddle = null;
    panelBottom = null;
    cursorImage = null;
    titleImage = null;
    background.setImage(null);
    for (int k = 0; k < fallbackAppearances.length; k++)
      fallbackAppearances[k] = null;
    spriteSetMain = null;
    spriteSetInfo = null;
    spriteSetUi = null;
    SpriteSheet.data = null;
    for (int k = 0; k < 5; k++) {
      textData[k] = null;
      textOffsets[k] = null;
    }
    System.gc();
  }

  /**
   * Only queues the change; nothing switches until applyScreen runs at the start of the next
   * paint.
   */
  public static void setNextScreen(int screen) {
    nextScreenId = screen;
  }

  /**
   * First handles the screen being left, then sets up the one entered. Leaving 6 frees the title
   * images, leaving 8 for 7 commits the rotation to itemIndices with wrap-around, and leaving 15
   * releases everything.
   */
  private static void applyScreen() {
    if (nextScreenId < 0)
      return;
    switch (screenId) {
      case 6:
        splashImage = null;
        titleImage = null;
        System.gc();
        break;
      case 8:
        if (nextScreenId == 7) {
          if (rotateDirection) {
            itemIndices[category]++;
          } else {
            itemIndices[category]--;
          }
          if (itemIndices[category] < 0)
            itemIndices[category] = appearances[category].length - 1;
          if (itemIndices[category] >= appearances[category].length)
            itemIndices[category] = 0;
        }
        break;
      case 15:
        releaseAll();
        break;
    }

    previousScreenId = screenId;
    screenId = nextScreenId;
    nextScreenId = -1;
    switch (screenId) {
      case 1:
        introTimer = 30;
        return;

      case 2:
        menuIndex = 0;
        break;
      case 3:
        loadPhase = 0;
        return;
      // Puts each card back at its slot and assigns textures around the current item.
      case 7:
        for (int k = 0; k < 7; k++) {
          figuresA[k].setPosition(slotPositions[k][0], 0.0F, slotPositions[k][1]);
          figuresA[k].setAngle(slotAngles[k]);
        }
        assignFigures(figuresA, category, itemIndices[category]);
        return;
      // Case 8 falls through into case 9, so entering the rotation also resets the spin timer,
      // pendingCategory and figuresB.
      case 8:
        figuresA[3].setAngle(0);
        idleTimer = 7;
        spinAngle = 0;
        transitionTimer = 7;
      case 9:
        figuresA[3].setAngle(0);
        idleTimer = 7;
        spinAngle = 0;
        fadeTimer = 15;
        pendingCategory = category;
        if (spinDirection) {
          pendingCategory--;
        } else {
          pendingCategory++;
        }
        // With two categories, a step either way from 0 or 1 gives the other one.
        if (pendingCategory < 0)
          pendingCategory = 1;
        if (pendingCategory >= 2)
          pendingCategory = 0;
        for (int k = 0; k < 7; k++) {
          if (spinDirection) {
            figuresB[k].setPosition(slotPositions[k][0], slotSpinOffsets[k], slotPositions[k][1]);
          } else {
            figuresB[k].setPosition(slotPositions[k][0], -slotSpinOffsets[k], slotPositions[k][1]);
          }
          figuresB[k].setAngle(slotAngles[k]);
        }
        assignFigures(figuresB, pendingCategory, itemIndices[pendingCategory]);
        return;
      case 10:
        // The detail card sits left of center at x -66, with the center slot's depth and angle.
        centerFigure.setPosition(-66.0F, 0.0F, slotPositions[3][1]);
        centerFigure.setAngle(slotAngles[3]);
        centerFigure.setAppearances(appearances[category][itemIndices[category]]);
        descriptionLines = spriteSetInfo.splitLines(getText(37 + itemIndices[category]), 130, -1);
        return;
      case 11:
        // Entering the pause menu stops music and starts at the first choice.
        stopTrack();
        overlayIndex = 0;
        return;
    }

  }

  /**
   * Slot 3 gets item itemIndex, slots 4 and 5 the following items and slots 2 and 1 the preceding
   * ones, wrapping around; slots 0 and 6 get the fallback texture. With 4 items and item 3, slots
   * 1 to 5 get items 1, 2, 3, 0, 1.
   */
  private static void assignFigures(FlipCard[] figures, int cat, int itemIndex) {
    for (int k = 0; k < 7; k++)
      figures[k].enabled = true;
    int index = itemIndex;
    for (int k = 3; k < 6; k++) {
      if (index >= appearances[cat].length)
        index -= appearances[cat].length;
      figures[k].setAppearances(appearances[cat][index]);
      index++;
    }
    int prev = itemIndex - 1;
    for (int k = 2; k > 0; k--) {
      if (prev < 0)
        prev += appearances[cat].length;
      figures[k].setAppearances(appearances[cat][prev]);
      prev--;
    }
    figures[0].setAppearances(fallbackAppearances);
    figures[6].setAppearances(fallbackAppearances);
  }

  /**
   * Loads core data before the first frame so the logo, texts and progress bar have their
   * resources, and queues the logo screen.
   */
  GameScreen() {
    setFullScreenMode(true);
    instance = this;
    loadCore();
    setNextScreen(1);
  }

  /**
   * Applies the queued first screen, then repaints synchronously every frame until screenId is 0;
   * serviceRepaints makes paint, and with it all logic, finish before the wait.
   */
  public final void run() {
    applyScreen();
    while (screenId != 0) {
      // Leaves the wide-screen pause once the width is back to 240.
      if (getWidth() == 240 && sizeWarningShown) {
        sizeWarningShown = false;
        showNotify();
      }
      repaint();
      serviceRepaints();
      frameCounter++;
      // Yields until 66 ms have passed since the previous frame ended, then sleeps 10 ms, so
      // frames start at least 66 ms apart, about 15 per second.
      do {
        Thread.yield();
      } while (System.currentTimeMillis() - lastFrameTime < 66L);
      try {
        Thread.sleep(10L);
      } catch (Exception exception) {
      }
      lastFrameTime = System.currentTimeMillis();
    }
    CMIDlet.instance.destroyApp(true);
  }

  /**
   * Each frame latches keys, points SpriteSheet at this Graphics, switches to any queued screen,
   * updates it and draws it; a screen queued during the update shows from the next frame.
   */
  public final void paint(Graphics graphics) {
    if (hidden)
      return;
    updateKeys();

    screenGraphics = graphics;

    SpriteSheet.setGraphics(graphics);
    applyScreen();
    updateMenu();

    paintScreen(graphics);
  }

  /**
   * Stops music and, on the carousel screens 7 to 10, queues the pause menu so play resumes only
   * on request.
   */
  protected final void hideNotify() {
    hidden = true;
    stopTrack();
    if (screenId >= 7 && screenId <= 10) {
      savedScreen = screenId;
      setNextScreen(11);
    }
  }

  /**
   * Restarts music only on the title screens 5 and 6; on other screens the pause menu's resume
   * restarts it.
   */
  protected final void showNotify() {
    hidden = false;
    if (screenId == 5 || screenId == 6)
      playTrack(0);
  }

  /**
   * Kept in byte 0 of the record; once true, the language list is skipped at start.
   */
  private static boolean introShown;

  private static byte[] recordBuffer = new byte[2];

  /**
   * Record store GS holds one two-byte record: the intro flag and langIndex. With save true it
   * adds or overwrites record 1; with false it reads record 1, or does nothing if the store is
   * empty. Errors are swallowed.
   */
  public static void saveRecord(boolean save) {
    try {
      RecordStore store;
      if ((store = RecordStore.openRecordStore("GS", true)).getNumRecords() <= 0) {
        if (!save) {
          store.closeRecordStore();
          return;
        }
        recordBuffer[0] = (byte) (introShown ? 1 : 0);
        recordBuffer[1] = (byte) langIndex;
        store.addRecord(recordBuffer, 0, 2);
      } else if (save) {
        recordBuffer[0] = (byte) (introShown ? 1 : 0);
        recordBuffer[1] = (byte) langIndex;
        store.setRecord(1, recordBuffer, 0, 2);
      } else {
        store.getRecord(1, recordBuffer, 0);
        introShown = (recordBuffer[0] != 0);
        langIndex = recordBuffer[1];
      }
      store.closeRecordStore();
    } catch (Exception exception) {
    }
  }
}
