package MMN;

import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import jukebox.GameScreen;

/**
 * Drives every screen from static state. renderScreen runs once per frame and dispatches on
 * screenId. Each screen keeps its own progress in loadStage, gameMode, nextMode, frameCounter and
 * stateData, so these fields mean different things on different screens. Sprite coordinates are
 * fixed point with 8 fraction bits: 30720 is 120 << 8 and 40960 is 160 << 8, the centre of the
 * 240×320 screen.
 */
public final class PlayerCanvas extends GameCanvas implements Runnable {
    static byte[][] colorTables;
    static byte[][][] clothesPrices;
    static byte[] shopFlags;
    static int[] rangeTable = {0, 25, -1, 1, 25, 35, -1, 1, 35, 40, -1, 2, 40, 100, -1, 2, 50, 100, 100, 2};
    static byte[] saveBuffer = new byte[252];
    static short[] upgradeTable;
    static int screenId;
    static int loadStage;
    static boolean drawing;
    static boolean isPaused;
    static byte lastKey = -1;
    public static int pauseMenuState = -1;
    public static int[][] branchTable = {{1, 2}, {2}};
    /**
     * Trial budget in milliseconds: 120000 is two minutes.
     */
    public static int trialTimeLeft = 120000;
    public static String downloadUrl = "";
    public static String pendingUrl = null;
    static Image splashImage = null;
    static SpriteNode[] actorSprites;
    static SpriteSheet[] actorSheets;
    static SpriteSheet[][] partSheets;
    static byte[][] partMaps;
    static byte[][] partCounts;
    static Actor[] actors;
    static SpriteNode[] extraSprites;
    static SpriteSheet[] gfxSets;
    static SpriteNode[] uiSprites;
    static byte eventResult;
    static byte levelId;
    static byte gameMode;
    static byte nextMode;
    static byte pendingMode = -1;
    static byte selectedIndex;
    static int optionCount;
    static int menuDepth;
    /**
     * Menu path, up to three levels deep; mode 34 stops adding at depth 3.
     */
    static byte[] menuPath = {-1, -1, -1};
    static int lastLevel = -1;
    static int currentLocation = 0;
    static int savedLocation = -1;
    static boolean freeMapBuffer = true;
    static int frameCounter;
    static int stateTimer;
    static SpriteSheet font;
    /**
     * Pending game-screen state, as used by the game screen: [0] item to resume, [1] its slot, [3]
     * time pause, [4] forced animation, [5] objective count, [6] objective progress.
     */
    static int[] pendingState = {-1, -1, 1, 0, 0, 0, 0};
    static boolean openMapAfterEvent = false;
    static boolean openMapAfterMessage = false;
    static Image backgroundImage;
    /**
     * Menu entries. Builders append a closing entry at index count, so a menu holds at most 15
     * entries plus that one.
     */
    static int[] menuValues = new int[16];
    static int[] menuIcons = new int[16];
    static int[] menuParams = new int[6];
    static int[] statIndices = null;
    /**
     * RGB colours. The character creator only picks indices 1 to 7.
     */
    static int[] colorPalette = {16754176, 16777215, 0, 16725317, 16741375, 37119, 61440, 16776960};
    static int tutorialPhase;
    static boolean reloadOnExit;
    static boolean reloading;
    static boolean selectionChanged;
    /**
     * Owned clothing ids for the wardrobe list; at most 32 fit.
     */
    static int[] filteredIds = new int[32];
    static int filteredCount;
    /**
     * Pairs of object index and upgrade id, room for 32 objects.
     */
    static int[] upgradeSlots = new int[64];
    static String playerName;
    static String nameBackup;
    static byte hintLevel = 2;
    static boolean showHint;
    static boolean noContacts;
    static boolean creatorReady;
    static boolean graphicsReloaded;
    static byte[] saveData = null;
    static byte vibrateEnabled = 0;
    public static boolean keepName = false;
    static int language = 0;
    static Graphics g = null;
    static byte[] keyState;
    static long animTimer = 0L;
    static long frameDelta = 0L;
    public static int languageIndex = 0;
    public static Image backImage = null;
    /**
     * Font.getFont(0, 1, 8) is the bold system face at SIZE_SMALL; smallFont is the plain face at
     * the same size.
     */
    static Font largeFont = Font.getFont(0, 1, 8);
    static Font smallFont = Font.getFont(0, 0, 8);
    /**
     * Each text array lists English, French, German, Italian and Spanish, indexed by
     * languageIndex, so every array needs all five entries.
     */
    static String[] demoStr = {"Demo", "D\u00e9mo", "Demo", "Demo", "Demo"};
    static String[] freeTrialStr = {"Free trial", "D\u00e9mo gratuite", "Freie Testversion", "Prova gratuita", "Demo gratis"};
    static String[] trialLengthStr = {"120 seconds trial", "D\u00e9mo de 120 secondes", "120-Sekunden-Demo", "Demo di 120 secondi",
            "Demo de 120 segundos"};
    static String[] startStr = {"Start", "D\u00e9buter", "Starten", "Inizia", "Empezar"};
    static String[] exitStr = {"Exit", "Quitter", "Beenden", "Esci", "Salir"};
    static String[] getItStr = {"Get it", "T\u00e9l\u00e9charger", "Hol's dir", "Scarica", "Descargar"};
    static String[] menuStr = {"Menu", "Menu", "Hauptmen\u00fc", "Menu", "Men\u00fa"};
    static String[] downloadStr = {"Download the full game|now", "T\u00e9l\u00e9chargez le|jeu complet",
            "Hol dir die|Vollversion!", "Scarica il gioco|completo", "Descarga el juego|completo"};
    static String[] trialOverStr = {"Trial over!", "D\u00e9mo termin\u00e9e !", "Testzeit vorbei!", "Prova finita!",
            "\u00a1Demo terminada!"};
    static String exitMessage;
    static boolean suspended;
    static int repeatKey;
    static boolean fire;
    static boolean directInput;
    static int[] stateData;
    static byte[] outfitData;
    static int[] upperWearTable;
    static int[] lowerWearTable;

    /**
     * Draws and advances one frame of the current screen. The code treats a negative keyState
     * entry as a fresh press and a positive one as a key held down; fire is the select press.
     */
    private void renderScreen() {
        g.translate(0, 0);
        switch (screenId) {
            case 0:
                // Screen 0 hands straight over to the loading screen.
                setState(8);
                break;
            case 3:
                g.setColor(0);
                g.setClip(0, 0, 240, 320);
                g.fillRect(0, 0, 240, 320);
                // The sound setting is copied before the title screen starts any sound.
                SoundManager.soundOn = GameScreen.soundEnabled;
                setState(9);
                loadStage = 0;
                break;
            case 5:
                SoundManager.reset();
                g.setClip(0, 0, 240, 320);
                g.setColor(16777215);
                g.fillRect(0, 0, 240, 320);
                if (backImage != null) {
                    g.drawImage(backImage, 0, 0, 0);
                }
                g.setColor(8421504);
                g.setFont(largeFont);
                // Anchor 17 is HCENTER | TOP, so these lines are centred on x 120.
                g.drawString(demoStr[languageIndex] + " Miami Nights", 120, 20, 17);
                g.drawString("Singles in the City", 120, 40, 17);
                g.drawString(freeTrialStr[languageIndex], 120, 200, 17);
                // 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, placing the two labels in the
                // lower corners. keyState[14] answers the left label and keyState[13] the right
                // one.
                g.drawString(startStr[languageIndex], 12, 318, 36);
                g.drawString(exitStr[languageIndex], 228, 318, 40);
                g.setFont(smallFont);
                drawMultiline(g, trialLengthStr[languageIndex], 120, 245, 10, 17);
                // Starting drops the image and resets the trial budget to a full 120000 ms before
                // the game is loaded.
                if (keyState[14] < 0) {
                    backImage = null;
                    System.gc();
                    trialTimeLeft = 120000;
                    setState(11);
                }
                if (keyState[13] < 0) {
                    setState(-1);
                }
                break;
            case 6:
                SoundManager.reset();
                g.setClip(0, 0, 240, 320);
                g.setColor(16777215);
                g.fillRect(0, 0, 240, 320);
                if (backImage != null) {
                    g.drawImage(backImage, 0, 0, 0);
                }
                g.setColor(8421504);
                g.setFont(largeFont);
                g.drawString(demoStr[languageIndex] + " Miami Nights", 120, 20, 17);
                g.drawString("Singles in the City", 120, 40, 17);
                g.drawString(freeTrialStr[languageIndex], 120, 195, 17);
                g.drawString(trialOverStr[languageIndex], 120, 210, 17);
                g.drawString(getItStr[languageIndex], 12, 318, 36);
                g.drawString(menuStr[languageIndex], 228, 318, 40);
                g.setFont(smallFont);
                drawMultiline(g, downloadStr[languageIndex], 120, 238, 14, 17);
                // The left key opens the download link. The right key reloads from the loading
                // screen, following the same steps as mode 82.
                if (keyState[14] < 0) {
                    pendingUrl = downloadUrl;
                }
                if (keyState[13] < 0) {
                    backImage = null;
                    System.gc();
                    reloading = true;
                    setState(8);
                    MapView.loadStep = 0;
                    MapView.loadLevel(g, currentLocation);
                    MapView.unloadObjects();
                    MapView.unloadTiles();
                    loadStage = 0;
                    gameMode = -1;
                }
                break;
            case 7:
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                drawMultiline(g, exitMessage, 120, 23, 17, 17);
                g.drawString("OK", 3, 318, 36);
                g.drawString("EXIT", 237, 318, 40);
                if (keyState[14] < 0) {
                    System.out.println("drea[pta");
                    setState(8);
                }
                if (keyState[13] < 0) {
                    System.out.println("stanga");
                    setState(-1);
                }
                break;
            case 8:
                // A full redraw request restarts loading from stage 0.
                if (drawing) {
                    loadStage = 0;
                }
                // Progress bar 226 pixels wide, filled in fifths: at stage 3 it is 226 * 3 / 5 =
                // 135 pixels.
                if (loadStage >= 0 && loadStage <= 5) {
                    g.setColor(7763594);
                    g.fillRect(7, 276, 226, 3);
                    g.setColor(16711680);
                    g.fillRect(7, 276, 226 * loadStage / 5, 3);
                }
                // One stage per frame, so the progress bar is repainted between the heavy steps.
                switch (loadStage) {
                    case 0: {
                        // Every earlier graphics reference is dropped first, so that memory can be
                        // reclaimed before new images are created.
                        actors = null;
                        actorSheets = null;
                        actorSprites = null;
                        partSheets = null;
                        gfxSets = null;
                        font = null;
                        extraSprites = null;
                        Actor.portraitData = null;
                        Actor.portraitFrames = null;
                        Actor.portraitImages = new Image[4];
                        Actor.bubbleImage = null;
                        Actor.bubbleDelay = 10;
                        MapView.activeArea = -1;
                        actorSheets = new SpriteSheet[2];
                        actorSprites = new SpriteNode[2];
                        actorSprites = null;
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        SoundManager.openResource("/0");
                        byte[] data = SoundManager.readEntry(0);
                        try {
                            backgroundImage = Image.createImage(data, 0, data.length);
                        } catch (Exception ex) {
                            System.out.println("!!!!!!!! " + ex);
                        }
                        // On a reload the background is decoded but not drawn.
                        if (!reloading) {
                            g.drawImage(backgroundImage, 120, 160, 3);
                        }
                        break;
                    }
                    case 1:
                        MapView.activeArea = -1;
                        frameCounter = 0;
                        for (int i = 0; i < pendingState.length; i++) {
                            pendingState[i] = 0;
                        }
                        break;
                    case 2: {
                        byte[] data = SoundManager.readEntry(1);
                        backgroundImage = Image.createImage(data, 0, data.length);
                        break;
                    }
                    case 3:
                        MapView.loadGraphics(true);
                        break;
                    case 4: {
                        MapView.initTables();
                        // Turns the language setting into an index into the text tables here.
                        // Settings 3 and 4 are swapped, and unknown values fall back to index 0.
                        switch (GameScreen.languageSetting) {
                            case 0:
                                language = 0;
                                break;
                            case 1:
                                language = 1;
                                break;
                            case 2:
                                language = 2;
                                break;
                            case 3:
                                language = 4;
                                break;
                            case 4:
                                language = 3;
                                break;
                            default:
                                language = 0;
                                break;
                        }
                        SoundManager.loadTable("/3", 1);
                        SoundManager.closeResource();
                        languageIndex = language;
                        SoundManager.openResource("/20");
                        Actor.unlockedFlags = SoundManager.readBytes(0);
                        colorTables = SoundManager.readByteArrays(1);
                        // First index is stats[0], second the shop tab in stateData[2], third the
                        // list row.
                        clothesPrices = new byte[2][][];
                        clothesPrices[0] = SoundManager.readByteArrays(2);
                        clothesPrices[1] = SoundManager.readByteArrays(3);
                        clothesPrices[1] = SoundManager.readByteArrays(3);
                        shopFlags = SoundManager.readBytes(4);
                        upgradeTable = SoundManager.readShorts(5);
                        SoundManager.closeResource();
                        // One outfit dirty flag for each value of stats[0].
                        Actor.outfitDirty = new byte[2];
                        break;
                    }
                    case 5: {
                        SoundManager.stop();
                        SoundManager.openResource("/18");
                        SoundManager.cacheSound(0);
                        SoundManager.cacheSound(1);
                        SoundManager.cacheSound(2);
                        SoundManager.cacheSound(3);
                        SoundManager.cacheSound(4);
                        SoundManager.closeResource();
                        // Set to -1 so the shared increment below leaves it at 0. The next screen
                        // then starts its own sequence from stage 0.
                        loadStage = -1;
                        setState(3);
                        if (reloading) {
                            setState(9);
                            reloading = false;
                        }
                        break;
                    }
                    default:
                        break;
                }
                loadStage++;
                break;
            case 9:
                // First frame only: caches sound 20 and starts loop 5.
                if (loadStage == 0) {
                    SoundManager.openResource("/19");
                    SoundManager.cacheSound(20);
                    SoundManager.closeResource();
                    SoundManager.playLoop(5, -1);
                    loadStage = 1;
                }
                g.drawImage(backgroundImage, 120, 160, 3);
                g.setColor(8421504);
                g.setFont(largeFont);
                g.drawString(freeTrialStr[languageIndex], 2, 1, 20);
                // The blinking prompt is drawn twice: first one pixel right and down with style 1,
                // then in place with style 0.
                if (animTimer % 4L < 2L) {
                    font.drawString(g, SoundManager.readString(1), 121, 281, 3, 1);
                    font.drawString(g, SoundManager.readString(1), 120, 280, 3, 0);
                }
                // Fire leaves for the main menu with loadStage -1, so its entries are built on the
                // next frame.
                if (fire) {
                    loadStage = -1;
                    setState(10);
                }
                break;
            case 10:
                // A full redraw request forces the menu entries to be rebuilt.
                if (drawing) {
                    loadStage = -1;
                }
                g.setColor(8421504);
                g.setFont(largeFont);
                g.drawString(freeTrialStr[languageIndex], 2, 1, 20);
                // While a prompt is pending, the menu only repaints behind it. screenId is set to
                // -1 and the frame ends here.
                if (Actor.pendingPrompt != null) {
                    if (drawing) {
                        g.drawImage(backgroundImage, 120, 160, 3);
                        drawMenu(g, false, false);
                    }
                    screenId = -1;
                    return;
                }
                if (loadStage == -1) {
                    g.drawImage(backgroundImage, 120, 160, 3);
                    boolean fullGame;
                    if (saveData == null) {
                        fullGame = isFullGame();
                    } else {
                        fullGame = isFullGame();
                    }
                    // Entry count: 6, minus one without the full game, plus one, giving 7 or 6
                    // entries.
                    loadStage = 6;
                    if (!fullGame) {
                        loadStage--;
                    }
                    loadStage++;
                    initMenu(loadStage, 0, false);
                    int count = 0;
                    // Item ids from 4 to 12. With the full game the menu holds 4, 5, 6, 9, 10, 11
                    // and 12; without it, 6 is left out.
                    for (int item = 4; item <= 12; item++) {
                        if (fullGame && item == 6 || item >= 9 || item == 4 || item == 5) {
                            menuValues[count] = item;
                            count++;
                        }
                    }
                    menuParams[2] = 13;
                    menuParams[3] = 14;
                    menuParams[5] = -1;
                    loadStage = 0;
                }
                updateMenu(false);
                drawMenu(g, false, false);
                if (fire) {
                    int choice = menuParams[0];
                    // without the full game the menu has one entry less
                    if (menuParams[1] == 5 && choice > 0) {
                        choice++;
                    }
                    // Choices: 0 opens the download link, 1 the trial start screen with the /vs
                    // image, 2 sub menu 30, 3 the two-page text screen and 4 the scrolling text
                    // screen.
                    switch (choice) {
                        case 0:
                            pendingUrl = downloadUrl;
                            break;
                        case 1:
                            try {
                                backImage = Image.createImage("/vs");
                            } catch (Exception ex) {}
                            setState(5);
                            SoundManager.unloadSound(5);
                            break;
                        case 2: {
                            runMenu(30, 1);
                            setState(23);
                            break;
                        }
                        case 3:
                            setState(25);
                            loadStage = -1;
                            break;
                        case 4:
                            setState(24);
                            loadStage = -1;
                            break;
                        case 5:
                            Actor.showPopup(SoundManager.readString(48), (byte) 40);
                            break;
                        default:
                            break;
                    }
                }
                // The prompt blinks. On the hidden half only the strip from y 280 down is
                // repainted with the background, which erases it.
                if (animTimer % 4L < 2L) {
                    font.drawString(g, SoundManager.readString(47), 121, 281, 17, 1);
                    font.drawString(g, SoundManager.readString(47), 120, 280, 17, 0);
                    break;
                }
                g.setClip(0, 280, 240, 40);
                g.drawImage(backgroundImage, 120, 160, 3);
                break;
            case 11:
                if (drawing) {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                }
                try {
                    g.setClip(0, 0, 240, 320);
                    if (loadStage == 0) {
                        tutorialPhase = 1;
                        g.setClip(0, 0, 240, 640);
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 640);
                    }
                    if (loadStage == 1) {
                        SoundManager.loadTable("/3", 0);
                        Actor.setStatusText(SoundManager.readString(!MapView.tutorial ? 752 : 753), 2);
                        if (MapView.tutorial) {
                            Actor.statusFlags &= ~0x100;
                        }
                        SoundManager.openResource("/1");
                        byte[] data = SoundManager.readEntry(1);
                        SoundManager.closeResource();
                        backgroundImage = Image.createImage(data, 0, data.length);
                        SpriteNode title;
                        (title = uiSprites[7]).x = 30720;
                        title.y = 40960;
                        title.setAnimation(47);
                        title.paint(g);
                    }
                    if (loadStage == 2) {
                        MapView.mapBufferWidth = 0;
                        // 28 slots each for actors and their sprites; actor 0 is the player.
                        actorSprites = new SpriteNode[28];
                        extraSprites = new SpriteNode[1];
                        actors = new Actor[28];
                    }
                    if (loadStage == 3) {
                        SoundManager.rand = new Random(System.currentTimeMillis());
                    }
                    if (loadStage == 4) {
                        // Size of the map buffer that is created later.
                        MapView.mapBufferWidth = 284;
                        MapView.mapBufferHeight = 284;
                    }
                    if (loadStage == 5) {
                        Actor.initStatics();
                        MapView.initCamera();
                        MapView.initTimers();
                        MapView.initEvents();
                        Actor.initInventory();
                        Actor.initStats();
                    }
                    if (loadStage == 6) {
                        partMaps = new byte[2][];
                        partCounts = new byte[2][];
                        // Resources 7 and 9 hold the two body sheets. (res - 7) / 2 turns them
                        // into index 0 and 1, and res + 1 (8 or 10) is the matching part map.
                        for (int res = 7; res <= 9; res += 2) {
                            int gender = (res - 7) / 2;
                            loadSprite(res + 0, actorSheets, gender, false, false, -1, false);
                            partMaps[gender] = SoundManager.readEntry(res + 1);
                            partCounts[gender] = new byte[6];
                            // Counts how many map entries belong to each of the 6 parts; negative
                            // entries belong to none. These counts later divide moduleCount into
                            // the number of styles per part, so a part with no entries would
                            // divide by zero.
                            for (int j = 0; j < partMaps[gender].length; j++) {
                                byte part;
                                if ((part = partMaps[gender][j]) >= 0) {
                                    partCounts[gender][part]++;
                                }
                            }
                        }
                        SoundManager.closeResource();
                        Actor.reloadGraphics(false);
                        actors[0] = new Actor(9, 0, 0, false, false);
                        SoundManager.closeResource();
                    }
                    if (loadStage == 7) {
                        MapView.resetObjects(false);
                        MapView.itemFlags = new byte[16];
                        MapView.progress = SoundManager.readEntry(6);
                        SoundManager.closeResource();
                    }
                    // The last stage leads either to the tutorial level load (mode 20) or to the
                    // character creator, which starts from loadStage -2.
                    if (loadStage == 8) {
                        tutorialPhase = 0;
                        MapView.initView();
                        MapView.loadGraphics(true);
                        if (MapView.tutorial) {
                            setState(12);
                            gameMode = 20;
                            stateTimer = 0;
                            nextMode = -1;
                        } else {
                            setState(21);
                            creatorReady = false;
                            loadStage = -2;
                        }
                    }
                } catch (Exception ex) {}
                // Bar width is 231 * loadStage / 30 in the tutorial and / 7 otherwise. After stage
                // 7 of the normal run the clip covers the full 231 pixels. The fill is 240 wide,
                // so the clip alone sets how much of it shows.
                if (MapView.tutorial) {
                    g.setClip(0, 0, 231 * loadStage / 30, 320);
                } else {
                    g.setClip(0, 0, 231 * loadStage / 7, 320);
                }
                g.setColor(16711680);
                g.fillRect(7, 276, 240, 3);
                loadStage++;
                break;
            case 12: {
                SpriteNode hero = actorSprites[0];
                Actor player = actors[0];
                // A pending item use is replayed once: pendingState[0] holds the item and [1] its
                // slot. It is then cleared to -1.
                if (!MapView.clearView && (gameMode == 0 || gameMode == 19)) {
                    if (pendingState[0] >= 0) {
                        MapView.selectedItem = pendingState[0];
                        MapView.selectItem(MapView.selectedItem);
                        selectedIndex = (byte) pendingState[1];
                        MapView.updatePanel(true, true);
                        MapView.useItem(MapView.itemSlots[selectedIndex], true);
                        gameMode = nextMode;
                        nextMode = -1;
                        pendingState[0] = -1;
                        MapView.redraw(g, true, true);
                    }
                    // A positive pendingState[4] forces the player animation and blocks walking in
                    // mode 0.
                    if (pendingState[4] > 0) {
                        actorSprites[0].setAnimation(pendingState[4]);
                    }
                }
                // Game time and actors advance only in walk mode (0) and exploration (5), and only
                // while pendingState[3] is 0. timeScale is a percentage: with frameDelta 50 and
                // timeScale 600, game time moves on by 300 ms.
                if (gameMode == 0 || gameMode == 5) {
                    if (pendingState[3] == 0) {
                        MapView.gameTime += frameDelta * MapView.timeScale / 100L;
                        // In exploration the clock stops at dayEnd.
                        if (gameMode == 5 && MapView.gameTime > MapView.dayEnd) {
                            MapView.gameTime = MapView.dayEnd;
                        }
                        player.updateMovement();
                        Actor.updateAll(false);
                    }
                    // Tutorial objectives: pendingState[6] counts steps up to pendingState[5].
                    // After the last step, location 1 is loaded and reloadOnExit is set.
                    if (tutorialPhase == 1) {
                        pendingState[6]++;
                        if (pendingState[6] >= pendingState[5]) {
                            pendingState[4] = -1;
                            tutorialPhase = 2;
                            currentLocation = 1;
                            stateTimer = 0;
                            gameMode = 20;
                            reloadOnExit = true;
                            nextMode = -1;
                        } else {
                            Actor.setObjective(pendingState[6]);
                            if (!MapView.clearView && Actor.messages.size() > 0) {
                                gameMode = 17;
                            }
                        }
                    }
                }
                // This switch handles input and logic; the second switch further down handles
                // drawing for the same modes.
                switch (gameMode) {
                    case 0:
                        if (pendingState[4] <= 0) {
                            Actor.idleTime += frameDelta;
                            boolean left = keyState[3] > 0;
                            boolean right = keyState[4] > 0;
                            boolean up = keyState[1] > 0;
                            boolean down = keyState[2] > 0;
                            // Movement is isometric. A single direction moves both axes by 512. A
                            // diagonal key moves one axis by 721, close to the length of (512,
                            // 512), which is about 724.
                            if (up && right || keyState[8] > 0) {
                                player.move(0, -721, 6, 0);
                            } else if (up && left || keyState[7] > 0) {
                                player.move(-721, 0, 6, 1);
                            } else if (down && right || keyState[10] > 0) {
                                player.move(721, 0, 4, 0);
                            } else if (down && left || keyState[9] > 0) {
                                player.move(0, 721, 4, 1);
                            } else if (right) {
                                player.move(512, -512, 4, 0);
                            } else if (left) {
                                player.move(-512, 512, 4, 1);
                            } else if (up) {
                                // Straight up and down keep the current mirror of the hero sprite.
                                player.move(-768, -768, 7, hero.mirror);
                            } else if (down) {
                                player.move(768, 768, 5, hero.mirror);
                            }
                        }
                        Actor.updateNpcs();
                        if (fire) {
                            // Fire acts on the first thing selected: an actor, then an item, then
                            // an event.
                            menuDepth = 0;
                            if (MapView.selectedActor >= 0) {
                                Actor target = actors[MapView.selectedActor];
                                byte rival;
                                // A rival recorded in progress[25] refuses to talk anywhere except
                                // at location progress[24], and text 780 is shown instead.
                                if ((rival = MapView.progress[25]) > 0 && target.attrs[6] == rival
                                        && MapView.progress[24] != currentLocation) {
                                    Actor.showTextId(780);
                                    Actor.dialogueDone = true;
                                } else {
                                    // An attrs[7] of -1 means no facing has been stored yet, so it
                                    // takes the sprite's current mirror when the talk starts.
                                    if (target.attrs[7] == -1) {
                                        target.attrs[7] = (byte) actorSprites[target.attrs[5]].mirror;
                                    }
                                    Actor.startDialogue(MapView.selectedActor);
                                    if (!Actor.dialogueDone) {
                                        MapView.openActorMenu(g, true);
                                    }
                                }
                            } else if (MapView.selectedItem >= 0) {
                                MapView.openMenu(g, 3);
                            } else if (MapView.selectedEvent >= 0) {
                                short command;
                                // A non-negative command is a location index, shown as menu value
                                // 141 + command and resolved by mode 21. -2 does nothing, and any
                                // other negative value opens the map screen.
                                if ((command = MapView.objects[MapView.selectedEvent][4]) >= 0) {
                                    initMenu(2, 0, true);
                                    menuValues[0] = 141 + command;
                                    menuValues[1] = 400;
                                } else if (command != -2) {
                                    loadStage = -1;
                                    setState(19);
                                    break;
                                }
                                if (command >= 0) {
                                    loadStage = 0;
                                    menuParams[2] = 401;
                                    menuParams[3] = 781;
                                    menuParams[5] = 21;
                                    nextMode = 22;
                                }
                            }
                        }
                        // This branch is left for the status screen below when the right soft key
                        // is pressed. It is also left once the 0x100 tutorial flag has been set
                        // for 5000 ms of game time. A fire press this frame keeps the player in
                        // walk mode either way.
                        if (keyState[13] >= 0 && ((Actor.statusFlags & 0x100) != 256
                                || MapView.gameTime - Actor.tutorialStart < 5000L) || fire) {
                            // The left key or a redraw request opens the pause menu. loadStage is
                            // set negative so the menu is built on its first frame.
                            if (keyState[14] < 0 || drawing) {
                                gameMode = 32;
                                if (drawing) {
                                    loadStage = -2;
                                } else {
                                    loadStage = -1;
                                }
                            }
                            // After 6000 ms idle, animation 3 plays. From 7000 ms a new one is
                            // drawn each time the frame finishes: a roll under 25 gives 3, under
                            // 50 gives 2, otherwise 0. Poses 85 and 91 have their own pair of
                            // animations.
                            if (Actor.idleTime > 0L) {
                                boolean walking = Actor.isWalkAnim(hero.animation);
                                if (Actor.pose == 85) {
                                    hero.setAnimation(walking ? 88 : 87);
                                } else if (Actor.pose == 91) {
                                    hero.setAnimation(walking ? 94 : 93);
                                } else {
                                    boolean posed = Actor.pose != 0;
                                    int offset = 0;
                                    // Posed characters use animations 8 higher than the unposed
                                    // ones.
                                    if (posed) {
                                        offset = 8;
                                    }
                                    if (!posed && Actor.idleTime >= 6000L) {
                                        if (Actor.idleTime < 7000L && hero.isFrameDone()) {
                                            hero.setAnimation(3);
                                        } else if (Actor.idleTime >= 7000L && hero.isFrameDone()) {
                                            int roll;
                                            if ((roll = SoundManager.randomInRange(0, 100)) < 25) {
                                                hero.setAnimation(3);
                                            } else if (roll < 50) {
                                                hero.setAnimation(2);
                                            } else {
                                                hero.setAnimation(0);
                                            }
                                        }
                                    } else if (Actor.isWalkAnim(hero.animation)) {
                                        hero.setAnimation(1 + offset);
                                    } else {
                                        hero.setAnimation(0 + offset);
                                    }
                                }
                            }
                            // Hit tests run only when no mode change is pending. Above pose 6
                            // nothing can be selected.
                            if (nextMode == -1) {
                                if (Actor.pose <= 6) {
                                    if (!MapView.checkItemAt(player.position[0], player.position[1])) {
                                        MapView.checkActorAt(player.position[0], player.position[1]);
                                    }
                                } else {
                                    MapView.selectedActor = -1;
                                    MapView.selectedItem = -1;
                                }
                            }
                            // Queued messages take priority over a pending prompt.
                            if (frameCounter > 0 && !MapView.clearView && Actor.messages.size() > 0) {
                                nextMode = 17;
                            } else if (Actor.pendingPrompt != null) {
                                loadStage = 0;
                                nextMode = 33;
                            }
                            // Tile flags set the pose. Bit 0x4000 gives pose 85, and any bit above
                            // 0x7FFF, such as 0x8000, gives pose 91. Any other tile restores the
                            // saved pose.
                            if (gameMode == 0 && nextMode == -1) {
                                int flags;
                                if (((flags = MapView.tileFlags(player.position[0], player.position[1])) & 0x4000) != 0) {
                                    // Only poses up to 6 are saved, so entering a second special
                                    // tile never overwrites savedPose with 85 or 91.
                                    if (Actor.pose <= 6) {
                                        Actor.savedPose = Actor.pose;
                                    }
                                    Actor.pose = 85;
                                } else if ((flags & ~0x7fff) != 0) {
                                    if (Actor.pose <= 6) {
                                        Actor.savedPose = Actor.pose;
                                    }
                                    Actor.pose = 91;
                                } else {
                                    Actor.pose = Actor.savedPose;
                                }
                            }
                            // The hint is shown once, and only when hintLevel is not 0.
                            if (showHint && hintLevel != 0 && frameCounter > 0 && !drawing) {
                                nextMode = 76;
                                showHint = false;
                            }
                            break;
                        }
                        // Reached only when the condition at the top of this block fails.
                        SoundManager.playOnce(3);
                        setState(20);
                        gameMode = 24;
                        Actor.statusFlags &= ~0x100;
                        frameCounter = 0;
                        break;
                    case 2:
                        if (frameCounter == 0) {
                            MapView.redraw(g, false, true);
                        }
                        // Once the panel finishes, the item's price is checked against stats[35],
                        // the value that prices are compared with and taken from.
                        if (MapView.updatePanel(false, false)) {
                            int itemType = MapView.itemAttr(MapView.itemSlots[selectedIndex], 5);
                            int effectIndex = MapView.categoryIndex[MapView.categoryAttr(itemType, -1)];
                            if (MapView.applyEffects(actors[0], MapView.itemEffects, effectIndex + 6, false, true) > player.stats[35]) {
                                Actor.showMessage(SoundManager.readString(434));
                                nextMode = 0;
                            } else {
                                int item;
                                int type;
                                int category = MapView.categoryAttr(type = MapView.itemAttr(item = MapView.itemSlots[selectedIndex], 5), -1);
                                int cooldown = MapView.categoryAttr(type, 4);
                                long lastUse;
                                // The cooldown is cooldown * 60 * 1000 / 60, that is cooldown *
                                // 1000 ms of game time. A cooldown of 30 makes the item ready
                                // 30000 ms after lastUse. A lastUse of 0 means never used.
                                long readyTime = (lastUse = MapView.lastUse[category]) + cooldown * 60L * 1000L / 60L;
                                if (!Actor.canUse(type)) {
                                    nextMode = 0;
                                } else if (lastUse != 0L && MapView.gameTime < readyTime) {
                                    MapView.useItem(item, false);
                                } else {
                                    MapView.useItem(item, true);
                                }
                            }
                        }
                        break;
                    case 3:
                    case 4:
                    case 16:
                        if (gameMode == 16) {
                            // Entry count comes from menuTree at offset + 5, read unsigned.
                            // Reading menuPath here needs menuDepth to be at least 2.
                            int count = MapView.menuTree[MapView.menuOffset(menuPath[menuDepth - 2], menuPath[menuDepth - 1]) + 5] & 0xff;
                            if (keyState[1] < 0) {
                                selectedIndex--;
                                if (selectedIndex < 0) {
                                    selectedIndex += count;
                                }
                            } else if (keyState[2] < 0) {
                                selectedIndex++;
                                selectedIndex %= count;
                            } else if (keyState[13] >= 0 && keyState[6] >= 0) {
                                if (fire) {
                                    menuPath[menuDepth] = selectedIndex;
                                    MapView.openActorMenu(g, false);
                                }
                            } else {
                                SoundManager.playOnce(3);
                                menuDepth--;
                                MapView.openMenu(g, 4);
                            }
                        } else if (frameCounter >= 3) {
                            // Options sit around the centre: 0 up, 1 left, 2 right, 3 down. Only
                            // as many as optionCount can be picked.
                            if (keyState[3] < 0 && optionCount >= 2) {
                                if (selectedIndex != 1) {
                                    selectionChanged = true;
                                    selectedIndex = 1;
                                }
                            } else if (keyState[4] < 0 && optionCount >= 3) {
                                if (selectedIndex != 2) {
                                    selectedIndex = 2;
                                    selectionChanged = true;
                                }
                            } else if (keyState[1] < 0) {
                                if (selectedIndex != 0) {
                                    selectedIndex = 0;
                                    selectionChanged = true;
                                }
                            } else if (keyState[2] < 0 && optionCount >= 4) {
                                if (selectedIndex != 3) {
                                    selectedIndex = 3;
                                    selectionChanged = true;
                                }
                            } else if (fire) {
                                // loadStage carries the menu mode (3 or 4) into the animation of
                                // mode 34.
                                loadStage = gameMode;
                                nextMode = 34;
                            } else if (keyState[13] < 0 || keyState[6] < 0) {
                                SoundManager.playOnce(3);
                                if (gameMode == 3) {
                                    gameMode = 0;
                                    drawing = true;
                                } else if (menuDepth <= 0) {
                                    nextMode = 15;
                                } else {
                                    menuDepth--;
                                    MapView.openMenu(g, 4);
                                }
                            }
                        }
                        if (frameCounter == 0) {
                            MapView.redraw(g, false, true);
                        }
                        Actor.idleTime = 0L;
                        break;
                    case 5:
                        if (frameCounter == 0) {
                            MapView.redraw(g, false, true);
                        }
                        MapView.updateExploration();
                        break;
                    case 10:
                        if (MapView.updatePanel(false, false)) {
                            MapView.openMenu(g, 4);
                        }
                        break;
                    case 11: {
                        // Offsets into a dialogue record: 5 animation, 6 destination y, 7
                        // destination x, 8 outcome (signed) and 10 the effect list. The others are
                        // read unsigned.
                        int dialogue = Actor.findDialogue(MapView.dialogueActor, MapView.dialogueIndex);
                        byte outcome = Actor.dialogueData[dialogue + 8];
                        if (MapView.reachedX && MapView.reachedY) {
                            MapView.destY = Actor.dialogueData[dialogue + 6] & 0xff;
                            MapView.destX = Actor.dialogueData[dialogue + 7] & 0xff;
                            hero.animation = -1;
                            hero.setAnimation(Actor.dialogueData[dialogue + 5] & 0xff);
                            MapView.reachedX = false;
                            MapView.reachedY = false;
                            MapView.walkStep();
                            if (outcome > 0) {
                                Actor.talkTarget = -1;
                                Actor.setTalking(true, 76);
                                SoundManager.playOnce(0);
                            }
                            nextMode = 12;
                            break;
                        }
                        MapView.walkStep();
                        break;
                    }
                    case 12:
                        if (MapView.reachedX && MapView.reachedY) {
                            Actor.setTalking(false, 76);
                            nextMode = 14;
                            if (Actor.replyCount > 0) {
                                short reply;
                                // replyRepeat counts the same reply given in a row. It restarts
                                // when the conversation partner has changed.
                                if ((reply = Actor.replies[0]) == Actor.lastReply) {
                                    Actor.replyRepeat++;
                                } else {
                                    Actor.lastReply = reply;
                                    Actor.replyRepeat = 0;
                                }
                                Actor.findDialogue(MapView.dialogueActor, MapView.dialogueIndex);
                                if (Actor.lastPartner != MapView.selectedActor) {
                                    Actor.replyRepeat = 0;
                                }
                                Actor.replyText = null;
                                Actor.textProgress = 0;
                                Actor.lastReply = reply;
                                Actor.replyText = Actor.wrapText(SoundManager.readString(reply), 207);
                                nextMode = 13;
                            }
                            break;
                        }
                        MapView.walkStep();
                        break;
                    case 13:
                        if (fire) {
                            nextMode = 14;
                            if (Actor.replyText != null) {
                                // textProgress counts two steps per character, so a 40-character
                                // reply is complete at 80. The first fire completes the text; the
                                // second moves on to mode 14.
                                int fullLength = Actor.replyText.length() << 1;
                                if (Actor.textProgress < fullLength) {
                                    Actor.textProgress = fullLength;
                                    nextMode = 13;
                                }
                            }
                            if (nextMode == 14) {
                                Actor.textProgress = 0;
                                Actor.replyText = null;
                            }
                        }
                        break;
                    case 14: {
                        Actor.choices = null;
                        Actor partner = actors[MapView.selectedActor];
                        int dialogue = Actor.findDialogue(MapView.dialogueActor, MapView.dialogueIndex);
                        MapView.applyEffects(player, Actor.dialogueData, dialogue + 10, false, false);
                        // The outcome is added to the partner's stat 39, and any non-zero outcome
                        // vibrates.
                        eventResult = Actor.dialogueData[dialogue + 8];
                        partner.adjustStat(39, eventResult);
                        System.out.println("s_vibrateEnable=" + vibrateEnabled);
                        if (eventResult != 0) {
                            vibrate(1000);
                        }
                        selectedIndex = (byte) (optionCount - 1);
                        Actor.textProgress = 0;
                        // A negative outcome on menu path 2/2 at levelId 2 or more, or on path
                        // 3/0, may trigger event 13. chance is stats[24] - 20 but never below 10,
                        // so stats[24] of 50 gives 30. This only happens while progress[31] is 0.
                        if (eventResult < 0 && (menuPath[0] == 2 && menuPath[1] == 2 && levelId >= 2
                                || menuPath[0] == 3 && menuPath[1] == 0)) {
                            int roll = SoundManager.randomInRange(0, 100);
                            int chance;
                            if ((chance = actors[0].stats[24] - 20) < 10) {
                                chance = 10;
                            }
                            if (MapView.progress[31] == 0 && chance > 0 && roll <= chance) {
                                Actor.triggerEvent(13, 1);
                            }
                        }
                        nextMode = 7;
                        break;
                    }
                    case 15: {
                        Actor partner = actors[MapView.selectedActor];
                        Actor.lastPartner = MapView.selectedActor;
                        hero.setAnimation(0);
                        MapView.clearSelection();
                        Actor.choices = null;
                        uiSprites[18].animation = -1;
                        partner.busy = false;
                        // Leaving from the top level returns straight to walking. Otherwise the
                        // dialogue is ended and the next step is the map, queued messages,
                        // walking, or the menu again.
                        if (menuDepth <= 0) {
                            menuDepth = 0;
                            nextMode = 0;
                            drawing = true;
                            partner.resetState();
                            break;
                        }
                        Actor.endDialogue(partner);
                        menuDepth = 0;
                        if (openMapAfterEvent) {
                            partner.resetState();
                            screenId = 20;
                            gameMode = 27;
                            openMapAfterEvent = false;
                            Actor.dialogueDone = false;
                            break;
                        }
                        if (Actor.messages.size() > 0) {
                            nextMode = 17;
                            break;
                        }
                        if (Actor.dialogueDone) {
                            partner.resetState();
                            nextMode = 0;
                            drawing = true;
                            MapView.selectedActor = -1;
                            Actor.dialogueDone = false;
                            break;
                        }
                        MapView.openMenu(g, 4);
                        break;
                    }
                    case 17: {
                        int pending = Actor.messages.size();
                        // During the first 4 frames a fire press is remembered as loadStage 255.
                        // The message is then dismissed as soon as the delay ends, without a
                        // second press.
                        if (frameCounter < 4 && pending > 0) {
                            if (fire) {
                                loadStage = 255;
                            }
                            break;
                        }
                        if (pending > 0 && !fire && loadStage != 255) {
                            break;
                        }
                        loadStage = 0;
                        Actor.textProgress = 0;
                        Actor.replyText = null;
                        // Only the head message is removed. processMessages may change nextMode,
                        // so the map is redrawn only when it is still 0.
                        if (pending > 0) {
                            Actor.messages.removeElementAt(0);
                        }
                        if (openMapAfterMessage) {
                            openMapAfterMessage = false;
                            screenId = 20;
                            gameMode = 27;
                            Actor.dialogueDone = true;
                            nextMode = -1;
                            frameCounter = 0;
                            break;
                        }
                        if (tutorialPhase == 1) {
                            nextMode = 5;
                            break;
                        }
                        nextMode = 0;
                        Actor.processMessages(g);
                        if (nextMode == 0) {
                            MapView.redraw(g, false, true);
                        }
                        break;
                    }
                    case 22:
                        updateMenu(true);
                        if (nextMode >= 0) {
                            MapView.redraw(g, false, true);
                        }
                        break;
                    case 32:
                        if (loadStage < 0) {
                            pauseMenuState = 1;
                            initMenu(6, 0, true);
                            menuParams[2] = 790;
                            menuParams[3] = 791;
                            menuParams[5] = 0;
                            menuValues[0] = 937;
                            menuValues[1] = 400;
                            menuValues[2] = 792;
                            menuValues[3] = 889;
                            menuValues[4] = 794;
                            menuValues[5] = 795;
                            loadStage = 0;
                            MapView.redraw(g, false, true);
                        }
                        updateMenu(false);
                        if (drawing) {
                            loadStage = -2;
                            break;
                        }
                        if (fire) {
                            int choice = menuParams[0];
                            // Entry n becomes choice n - 1. pauseMenuState stays 1 only for
                            // choices 1, 3 and 4. Choice -1 opens the download link, 0 goes to the
                            // map, 2 opens sub menu 889, 3 exits with reload, and 4 exits without.
                            if (--choice != 1 && choice != 3 && choice != 4) {
                                pauseMenuState = -1;
                            }
                            if (choice == 2) {
                                runMenu(889, 1);
                                nextMode = 73;
                            } else if (choice != 1) {
                                if (choice == 0) {
                                    // The map is only reachable while progress[31] is 0; otherwise
                                    // text 908 is shown and walking resumes.
                                    if (MapView.progress[31] == 0) {
                                        loadStage = -1;
                                        setState(19);
                                    } else {
                                        Actor.showTextId(908);
                                        nextMode = 0;
                                    }
                                } else if (choice == 3) {
                                    reloadOnExit = true;
                                    nextMode = 74;
                                } else if (choice == 4) {
                                    reloadOnExit = false;
                                    nextMode = 74;
                                } else if (choice == -1) {
                                    pendingUrl = downloadUrl;
                                } else {
                                    drawing = true;
                                    MapView.fullRedraw = true;
                                    gameMode = 0;
                                    Actor.hudState = -1;
                                    MapView.redraw(g, true, true);
                                    pauseMenuState = -1;
                                }
                            }
                        }
                        break;
                    case 35:
                        if (frameCounter == 0) {
                            Actor.showPopup(SoundManager.readString(865), (byte) -56);
                        }
                        // loadStage 0 and 1 are the two answers. Stage 2 shows text 834 for one
                        // frame and then returns to walking.
                        if (loadStage < 2) {
                            updateConfirm(g);
                            if (fire) {
                                if (loadStage == 0) {
                                    loadStage = 0;
                                    nextMode = 0;
                                    drawing = true;
                                } else if (loadStage == 1) {
                                    loadStage = 2;
                                    frameCounter = 0;
                                }
                            }
                        }
                        if (loadStage >= 2) {
                            if (frameCounter == 0) {
                                g.setClip(0, 0, 240, 320);
                                g.setColor(0);
                                g.fillRect(0, 159, 240, SpriteSheet.textHeight + 5);
                                font.drawString(g, SoundManager.readString(834), 120, 160, 17, 0);
                            } else if (frameCounter != 1) {
                                nextMode = 0;
                                drawing = true;
                            }
                        }
                        break;
                    case 67: {
                        if (drawing) {
                            g.setColor(0);
                            g.fillRect(0, 0, 240, 36);
                        }
                        if (MapView.mapBuffer == null) {
                            MapView.mapBuffer = Image.createImage(MapView.mapBufferWidth, MapView.mapBufferHeight);
                            MapView.mapGraphics = MapView.mapBuffer.getGraphics();
                        }
                        // The buffer is translated by -38 and later drawn at y 38, so drawing into
                        // it uses screen coordinates. The translation is undone at the end of this
                        // mode.
                        Graphics buffer;
                        (buffer = MapView.mapGraphics).translate(0, -38);
                        SpriteNode screen = uiSprites[7];
                        boolean confirmed = fire || keyState[14] < 0;
                        SpriteNode marker = uiSprites[17];
                        if (loadStage != -2) {
                            if (frameCounter == 0) {
                                buffer.setColor(0);
                                buffer.fillRect(0, 0, 240, 320);
                                MapView.redraw(buffer, false, true);
                                screen.setAnimation(48);
                                screen.x = 30720;
                                screen.y = 40960;
                                screen.paint(buffer);
                                Actor.setStatusText(SoundManager.readString(828), 2);
                                Actor.statusFlags &= ~0x100;
                                loadStage = -1;
                            } else if (loadStage == -1) {
                                screen.setAnimation(51);
                                screen.paint(buffer);
                                if (confirmed) {
                                    loadStage = 0;
                                    buffer.setColor(0);
                                    buffer.fillRect(0, 38, 240, 240);
                                    screen.setAnimation(48);
                                    screen.paint(buffer);
                                }
                            } else {
                                buffer.setColor(0);
                                buffer.fillRect(0, 174, 240, 109);
                                if (keyState[1] < 0) {
                                    loadStage--;
                                } else if (keyState[2] < 0) {
                                    loadStage++;
                                }
                                // Six choices wrapping in both directions: -1 becomes 5, and 6
                                // becomes 0 through the modulo below.
                                if (loadStage < 0) {
                                    loadStage = 5;
                                }
                                loadStage %= 6;
                                screen.setAnimation(49);
                                int[] pos = screen.computePixels(1 + loadStage);
                                buffer.setColor(16545380);
                                // The highlight bar is 8 pixels tall and starts 3 pixels above
                                // pos[1] + 6, the same row where the marker is placed on
                                // selection.
                                buffer.fillRect(0, pos[1] + 6 - 3, 240, 8);
                                for (int half = 0; half < 2; half++) {
                                    gfxSets[1].drawFrame(buffer, 92 + half, 0, half * 240, pos[1] - 1, 0, 0, 0);
                                }
                                screen.paint(buffer);
                                if (confirmed) {
                                    SoundManager.playOnce(3);
                                    // The choice is kept in progress[29]. The marker is centred on
                                    // x 120 at row pos[1] + 6, stored in fixed point.
                                    MapView.progress[29] = (byte) loadStage;
                                    marker.setAnimation(89);
                                    marker.x = 30720;
                                    marker.y = pos[1] + 6 << 8;
                                    loadStage = -2;
                                }
                            }
                        }
                        if (loadStage != -2 && gameMode == 67) {
                            screen.setAnimation(50);
                            screen.paint(buffer);
                        }
                        g.drawImage(MapView.mapBuffer, 0, 38, 20);
                        // Once the marker animation finishes, the tutorial starts at location 36
                        // with stats[22] set to 41 and progress[30] set to 1.
                        if (loadStage == -2) {
                            marker.paint(g);
                            if (marker.isFrameDone()) {
                                g.setColor(0);
                                g.fillRect(0, 0, 240, 320);
                                tutorialPhase = 1;
                                actors[0].stats[22] = 41;
                                MapView.progress[30] = 1;
                                currentLocation = 36;
                                Actor.setStatusText(SoundManager.readString(753), 2);
                                Actor.statusFlags &= ~0x100;
                                stateTimer = 0;
                                gameMode = 20;
                                nextMode = -1;
                                MapView.clearView = true;
                            } else {
                                marker.advance();
                            }
                        }
                        buffer.translate(0, 38);
                        break;
                    }
                    default:
                        break;
                }
                // A handler above may already have switched screens; then the drawing below is
                // skipped.
                if (screenId != 12) {
                    break;
                }
                // The camera follows the player except while loading, in dialogue modes 11 to 16,
                // and in item info (7).
                if (gameMode != 20 && (gameMode < 11 || gameMode > 16) && gameMode != 7) {
                    followActor(player);
                }
                boolean firstFrame = frameCounter == 0;
                boolean redrawMap = false;
                // Full-screen modes paint their own screen, and the map is not drawn under them.
                boolean fullScreen = gameMode == 35 && !drawing || gameMode == 20 || gameMode == 8 || gameMode == 75
                        || gameMode == 67 || gameMode == 68;
                // The map is redrawn every frame in animated modes. The modes listed redraw it
                // only on their first frame.
                if (!fullScreen && gameMode != 15 && gameMode != 33 && gameMode != 3 && gameMode != 4
                        && gameMode != 16 && (firstFrame || gameMode != 7 && gameMode != 13 && gameMode != 17
                        && gameMode != 34 && gameMode != 32 && gameMode != 73 && gameMode != 74 && gameMode != 81)) {
                    redrawMap = true;
                }
                if (gameMode == 17 && nextMode == 17) {
                    redrawMap = true;
                }
                if (redrawMap || drawing && !fullScreen) {
                    if (drawing) {
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                    }
                    MapView.prepareView();
                    MapView.drawMap(g);
                    MapView.finishView();
                }
                switch (gameMode) {
                    case 0:
                        if (MapView.selectedEvent >= 0) {
                            MapView.drawEventMarker(g, null, false, true, false, null);
                        }
                        break;
                    case 3:
                    case 4:
                        if (nextMode < 0) {
                            MapView.drawActionMenu(g, gameMode);
                        }
                        break;
                    case 6:
                        if (frameCounter > 10) {
                            Actor.hudState = -1;
                            nextMode = 7;
                        }
                        break;
                    case 7:
                        MapView.drawItemInfo(g);
                        break;
                    case 8: {
                        SpriteNode sprite = actorSprites[0];
                        byte item = player.attrs[17];
                        int panelColor = 16751593;
                        // The panel colour depends on stats[0].
                        if (actors[0].stats[0] == 0) {
                            panelColor = 706047;
                        }
                        // The first frame builds the panel; later frames only animate it.
                        if (frameCounter != 0 && !drawing) {
                            g.setColor(4472414);
                            g.fillRect(4, 58, 226, 99);
                            // 29952 is 117 << 8 and 36608 is 143 << 8.
                            sprite.x = 29952;
                            sprite.y = 36608;
                            g.setColor(6117777);
                            g.fillRect(72, 59, 93, 83);
                            uiSprites[17].sheet.drawFrame(g, 86, 0, sprite.x >> 8, sprite.y >> 8, 0, 0, 0);
                            g.setColor(panelColor);
                            g.fillRect(5, 43, 41, 14);
                            g.fillRect(188, 43, 39, 14);
                            g.fillRect(5, 251, 226, 15);
                            sprite.paint(g);
                            sprite.advance();
                            SpriteNode overlay;
                            (overlay = uiSprites[19]).parent = sprite;
                            overlay.x = 0;
                            // -16128 is -63 << 8, which places the overlay 63 pixels above its
                            // parent sprite.
                            overlay.y = -16128;
                            overlay.paint(g);
                            overlay.advance();
                            SpriteNode sparkle;
                            (sparkle = uiSprites[17]).setAnimation(69);
                            // Sparkles at (3, 40), then 185 pixels further right, then at (98,
                            // 249), all in fixed point.
                            sparkle.x = 768;
                            sparkle.y = 10240;
                            sparkle.paint(g);
                            sparkle.x += 47360;
                            sparkle.paint(g);
                            sparkle.x = 25088;
                            sparkle.y = 63744;
                            sparkle.paint(g);
                            sparkle.advance();
                            if (sparkle.isFrameDone()) {
                                sparkle.animation = -1;
                            }
                            if (item > 0) {
                                font.drawString(g, SoundManager.readString(Actor.itemText(item, 0)), 120, 157, 17, 0);
                                MapView.drawItemIcon(g, item, 79, 171, 5);
                            }
                            boolean anyKey = false;
                            for (int key = 0; key < keyState.length; key++) {
                                if (keyState[key] < 0) {
                                    anyKey = true;
                                    break;
                                }
                            }
                            // Any fresh key press after 5 frames continues. A negative reward sets
                            // stats[6] and stats[7], with -reward - 1 as the index, so -3 gives 2.
                            // A positive reward sets stats[8] and stats[9] with reward - 1.
                            if (anyKey && frameCounter >= 5) {
                                if (Actor.reward != 0) {
                                    if (Actor.reward < 0) {
                                        actors[0].stats[6] = -Actor.reward - 1;
                                        actors[0].stats[7] = Actor.rewardColor & 0xff;
                                    } else {
                                        actors[0].stats[8] = Actor.reward - 1;
                                        actors[0].stats[9] = Actor.rewardColor & 0xff;
                                    }
                                    Actor.reward = 0;
                                    // reward is cleared before the reload in mode 68, so that mode
                                    // then continues to mode 75.
                                    nextMode = 68;
                                    loadStage = 0;
                                } else {
                                    nextMode = 75;
                                }
                            }
                            break;
                        }
                        nextMode = -1;
                        // The current animation is saved in attrs[16] and restored in mode 75.
                        player.attrs[16] = (byte) sprite.animation;
                        sprite.setAnimation(43);
                        sprite.sheet.palette = player.attrs[15];
                        uiSprites[19].animation = -1;
                        uiSprites[19].setAnimation(75);
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        g.setClip(0, 38, 240, 240);
                        g.setColor(4472414);
                        g.fillRect(0, 38, 240, 240);
                        Actor.drawPanel(g, 3, 41, 229, 227, panelColor, 16777099, 16777099);
                        font.drawString(g, SoundManager.readString(657), 117, 43, 17, 0);
                        g.setColor(4472414);
                        g.fillRect(4, 58, 226, 127);
                        String message = (String) Actor.messages.elementAt(0);
                        // The first character of a queued message is not shown; the rest is
                        // wrapped at 196 pixels.
                        String text = Actor.wrapText(message.substring(1, message.length()), 196);
                        font.drawString(g, text, 120, 189, 17, 0);
                        g.setColor(16777099);
                        g.fillRect(4, 57, 226, 1);
                        if (!drawing) {
                            SoundManager.playOnce(1);
                        }
                        vibrate(1000);
                        break;
                    }
                    case 16:
                        if (nextMode < 0) {
                            MapView.drawSubMenu(g, false);
                        }
                        break;
                    case 21: {
                        int choice = menuParams[0];
                        // Menu values hold 141 + location. The last entry closes the menu and the
                        // second-last opens the map.
                        int location = menuValues[choice] - 141;
                        if (choice == menuParams[1] - 1) {
                            nextMode = 0;
                            break;
                        }
                        if (choice == menuParams[1] - 2) {
                            loadStage = -1;
                            setState(19);
                            break;
                        }
                        // A closed location shows its own text 435 + location, or text 866 when it
                        // has none.
                        if (Actor.locationOpen[location] == 0) {
                            String text;
                            if ((text = SoundManager.readString(435 + location)) != null) {
                                Actor.showMessage(text);
                            } else {
                                Actor.showTextId(866);
                            }
                            nextMode = 0;
                            break;
                        }
                        currentLocation = location;
                        nextMode = 18;
                        stateTimer = 0;
                        break;
                    }
                    case 22:
                    case 32:
                        if (loadStage >= 0) {
                            if (frameCounter == 0) {
                                MapView.redraw(g, false, true);
                            }
                            drawMenu(g, false, false);
                        }
                        break;
                    case 23:
                        if (menuParams[0] == 0) {
                            currentLocation = menuValues[2];
                            nextMode = 18;
                            stateTimer = 0;
                            break;
                        }
                        nextMode = 0;
                        break;
                    case 33:
                        if (frameCounter == 0) {
                            MapView.redraw(g, false, true);
                        }
                        updateConfirm(g);
                        if (fire) {
                            if (MapView.selectedActor != -1) {
                                actors[MapView.selectedActor].busy = false;
                            }
                            nextMode = 0;
                            MapView.redraw(g, false, true);
                        }
                        break;
                    case 34:
                        g.setClip(0, 38, 240, 240);
                        MapView.drawActionMenu(g, loadStage);
                        // When the menu animation ends, mode 3 opens the item panel; otherwise the
                        // path grows by one level, up to depth 3.
                        if (uiSprites[4].isFrameDone()) {
                            if (loadStage == 3) {
                                MapView.updatePanel(true, false);
                            } else if (menuDepth < 3) {
                                menuPath[menuDepth++] = selectedIndex;
                                MapView.openMenu(g, 4);
                            }
                        }
                        break;
                    case 68:
                        SoundManager.reset();
                        // One step per frame: notice, free buffers and sound, reload graphics,
                        // reload the look, then rebuild the map buffer.
                        if (loadStage == 0) {
                            g.setColor(0);
                            g.fillRect(0, 0, 240, 320);
                            font.drawString(g, SoundManager.readString(829), 120, 160, 3, 0);
                        } else if (loadStage == 1) {
                            MapView.mapBuffer = null;
                            MapView.mapGraphics = null;
                            SoundManager.players = null;
                            SoundManager.streams = null;
                            MapView.loadGraphics(false);
                        } else if (loadStage == 2) {
                            Actor.reloadGraphics(false);
                        } else if (loadStage == 3) {
                            int gender = actors[0].stats[0];
                            Actor.outfitDirty[gender] = 0;
                            actors[0].loadLook(7 + gender * 2, 0, true);
                        } else if (loadStage == 4) {
                            Actor.reloadGraphics(true);
                        } else {
                            graphicsReloaded = true;
                            MapView.mapBuffer = Image.createImage(MapView.mapBufferWidth, MapView.mapBufferHeight);
                            MapView.mapGraphics = MapView.mapBuffer.getGraphics();
                            SoundManager.loadTable("/3", 0);
                            MapView.loadGraphics(true);
                            if (Actor.reward == 0) {
                                nextMode = 75;
                            } else {
                                nextMode = 8;
                            }
                        }
                        loadStage++;
                        break;
                    case 73:
                        if (fire) {
                            MapView.drawMap(g);
                        }
                        if (runMenu(889, 2)) {
                            nextMode = 32;
                            loadStage = -1;
                        }
                        break;
                    case 74:
                        pauseMenuState = -1;
                        nextMode = 82;
                        break;
                    case 75: {
                        actorSprites[0].setAnimation(player.attrs[16]);
                        if (Actor.messages.size() > 0) {
                            Actor.messages.removeElementAt(0);
                        }
                        player.attrs[17] = 0;
                        nextMode = 0;
                        Actor.processMessages(g);
                        // Only modes 4 and 18 from processMessages are kept; anything else becomes
                        // walking.
                        if (nextMode != 4) {
                            if (nextMode == 17) {
                                nextMode = 0;
                            } else if (nextMode != 18) {
                                nextMode = 0;
                            }
                        }
                        if (nextMode == 18) {
                            stateTimer = 0;
                            gameMode = 20;
                            nextMode = -1;
                        } else {
                            MapView.clearView = true;
                            MapView.drawnX = -10000;
                            MapView.drawnY = -10000;
                            Actor.hudState = -1;
                        }
                        Actor.idleTime = 0L;
                        break;
                    }
                    case 76:
                        if (frameCounter == 0) {
                            // Hint text depends on hintLevel: level 2 gives 911 + 2 - 1 = 912.
                            Actor.showPopup(SoundManager.readString(911 + hintLevel - 1), (byte) -56);
                            loadStage = 0;
                            break;
                        }
                        if (frameCounter > 3) {
                            updateConfirm(g);
                            if (fire) {
                                if (loadStage == 0) {
                                    nextMode = 0;
                                    break;
                                }
                                if (loadStage == 1) {
                                    nextMode = 35;
                                }
                            }
                        }
                        break;
                    case 81:
                        nextMode = 82;
                        break;
                    case 82: {
                        if (!reloadOnExit) {
                            screenId = -1;
                            return;
                        }
                        reloading = true;
                        setState(8);
                        MapView.loadStep = 0;
                        MapView.loadLevel(g, currentLocation);
                        MapView.unloadObjects();
                        MapView.unloadTiles();
                        loadStage = 0;
                        gameMode = -1;
                        break;
                    }
                    case 83:
                        g.setClip(0, 0, 240, 320);
                        g.setColor(0);
                        g.fillRect(0, 159, 240, SpriteSheet.textHeight + 5);
                        font.drawString(g, SoundManager.readString(834), 120, 160, 17, 0);
                        if (frameCounter > 1) {
                            nextMode = 82;
                        }
                        break;
                    default:
                        break;
                }
                if (gameMode == -1) {
                    break;
                }
                // clearView blanks the play area, 240×240 from y 38, until no mode change is
                // pending.
                if (MapView.clearView && gameMode != 20) {
                    g.setClip(0, 38, 240, 240);
                    g.setColor(0);
                    g.fillRect(0, 38, 240, 240);
                    if (nextMode == -1) {
                        MapView.clearView = false;
                    }
                } else if (gameMode == 18) {
                    if (frameCounter == 0) {
                        g.setClip(0, 0, 240, 320);
                        uiSprites[5].sheet.drawFrame(g, 3, 0, uiSprites[5].x >> 8, uiSprites[5].y >> 8, 0, 0, 0);
                    }
                    // stateTimer collects elapsed milliseconds while drawFade returns false and no
                    // full redraw is requested. After that the level load (mode 20) follows.
                    if (!drawFade(stateTimer, 0) && !drawing) {
                        stateTimer += (int) frameDelta;
                    } else {
                        stateTimer = 0;
                        nextMode = 20;
                    }
                } else if (gameMode == 20) {
                    // The first frame resets loadStep, and every later frame calls loadLevel
                    // again.
                    if (stateTimer == 0) {
                        MapView.loadStep = 0;
                        stateTimer = 1;
                    } else if (stateTimer == 1) {
                        MapView.loadLevel(g, currentLocation);
                    }
                } else if (gameMode == 19) {
                    if (nextMode == -1) {
                        if (pendingState[0] >= 0) {
                            g.setClip(0, 0, 240, 320);
                            g.setColor(0);
                            g.fillRect(0, 0, 240, 320);
                        } else if (!drawFade(stateTimer, 1) && !drawing) {
                            stateTimer += (int) frameDelta;
                        } else {
                            nextMode = 0;
                            MapView.redraw(g, true, true);
                            uiSprites[6].paint(g);
                        }
                    }
                } else if (gameMode != 67) {
                    if (gameMode == 17) {
                        if (frameCounter == 0) {
                            MapView.redraw(g, false, true);
                        }
                        Actor.drawMessage(g);
                    }
                    boolean rewardScreen = gameMode == 8 || gameMode == 68;
                    if (tutorialPhase != 1 && !rewardScreen) {
                        // blink runs from 0 to 9. Characters are drawn on even values, and objects
                        // are drawn with the first flag set whenever blink is not 0.
                        int blink = frameCounter % 10;
                        if (drawing) {
                            MapView.redraw(g, true, true);
                        }
                        boolean tutorialActive = (Actor.statusFlags & 0x100) == 256;
                        g.setClip(0, 0, 240, 320);
                        SpriteNode hud = uiSprites[5];
                        SpriteNode tabs = uiSprites[6];
                        if (tutorialActive && gameMode == 0 && frameCounter != 0 && !drawing && nextMode <= 0) {
                            hud.sheet.drawFrame(g, 3, 0, uiSprites[5].x >> 8, uiSprites[5].y >> 8, 0, 0, 0);
                            hud.setAnimation(1);
                            hud.paint(g);
                            tabs.setAnimation(5);
                            tabs.frameIndex = hud.frameIndex;
                            tabs.frameTimer = hud.frameTimer;
                            tabs.paint(g);
                            hud.advance();
                        } else {
                            tabs.setAnimation(4);
                            if (gameMode != 3 && gameMode != 4 && gameMode != 16 && gameMode != 34 && gameMode != 75) {
                                if (hud.animation == 1 || frameCounter == 0) {
                                    hud.sheet.drawFrame(g, 3, 0, uiSprites[5].x >> 8, uiSprites[5].y >> 8, 0, 0, 0);
                                    hud.setAnimation(0);
                                    hud.paint(g);
                                }
                                g.setClip(0, 0, 240, 320);
                                tabs.paint(g);
                            }
                        }
                        if ((blink & 1) == 0 || drawing) {
                            MapView.drawCharacters(g);
                        }
                        MapView.clearSelection();
                        if (gameMode != 1 || pendingState[0] < 0) {
                            if (blink != 0 && gameMode != 5 && !drawing) {
                                MapView.drawObjects(g, true);
                            } else if (nextMode < 0) {
                                if (gameMode != 5 && !drawing) {
                                    MapView.drawObjects(g, frameCounter % 40 != 0);
                                } else {
                                    MapView.drawObjects(g, false);
                                }
                            }
                            // The trial budget only runs down in modes 0 to 17. When it drops
                            // below zero, the trial-over screen is shown with the /ve image and
                            // the frame ends.
                            if (gameMode >= 0 && gameMode <= 17) {
                                trialTimeLeft = (int) (trialTimeLeft - frameDelta);
                            }
                            if (trialTimeLeft < 0) {
                                try {
                                    backImage = Image.createImage("/ve");
                                } catch (Exception ex) {}
                                setState(6);
                                return;
                            }
                            // Remaining trial time as minutes and seconds. 75400 ms gives 1 and
                            // 15, shown as 1:15; seconds under 10 get a leading zero.
                            int minutes = trialTimeLeft / 60000;
                            int seconds = trialTimeLeft % 60000 / 1000;
                            int clipX = g.getClipX();
                            int clipY = g.getClipY();
                            int clipWidth = g.getClipWidth();
                            int clipHeight = g.getClipHeight();
                            g.setClip(0, 0, 240, 16);
                            g.setColor(0);
                            g.fillRect(0, 0, 240, 16);
                            font.drawString(g,
                                    SoundManager.readString(938) + minutes + ":" + (seconds < 10 ? "0" : "") + seconds,
                                    120, 3, 17, 0);
                            // The clip is saved before the 16-pixel timer strip and restored after
                            // it, so later drawing keeps the clip it had.
                            g.setClip(clipX, clipY, clipWidth, clipHeight);
                            if (nextMode < 0) {
                                MapView.drawHud(g, gameMode == 6);
                            }
                            if (gameMode == 0) {
                                Actor.drawTarget(g);
                            }
                        }
                        if (gameMode == 13) {
                            if (Actor.replyCount > 0) {
                                Actor.drawDialogue(g, false, 103, false);
                                Actor.drawDialogue(g, true, 103, false);
                            } else {
                                Actor.drawDialogue(g, false, 195, false);
                            }
                            Actor.textTimer = 0L;
                        } else if (gameMode == 11 || gameMode == 12 || gameMode == 14 || gameMode == 7 && MapView.selectedActor != -1
                                || Actor.idleTime != 0L && MapView.selectedActor != -1 && gameMode != 16 && gameMode != 17) {
                            if (gameMode == 0 && uiSprites[2].animation != 3) {
                                Actor.textTimer = 0L;
                            } else {
                                Actor.drawDialogue(g, false, 195, gameMode == 0);
                            }
                        }
                        // Cost panels for the selected item: category attribute 2 is shown as a
                        // time of cooldown * 60, and a positive price is shown with a minus sign.
                        if (MapView.selectedItem != -1 && gameMode == 3) {
                            g.setClip(0, 38, 240, 240);
                            int item;
                            int itemType = MapView.itemAttr(item = MapView.itemSlots[selectedIndex], 5);
                            int cooldown;
                            if ((cooldown = MapView.categoryAttr(MapView.itemAttr(item, 5), 2)) > 0) {
                                Actor.drawPanel(g, 0, 41, 120, 21, 13092848, 16777215, 0);
                                font.drawString(g, MapView.formatTime(cooldown * 60L, false), 3, 43, 20, 1);
                            }
                            int effectIndex = MapView.categoryIndex[MapView.categoryAttr(itemType, -1)];
                            int price;
                            if ((price = MapView.applyEffects(actors[0], MapView.itemEffects, effectIndex + 6, false, true)) > 0) {
                                Actor.drawPanel(g, 120, 41, 120, 21, 16768667, 16777215, 0);
                                font.drawString(g, "-" + MapView.formatMoney(price) + "$", 237, 43, 24, 1);
                            }
                        }
                    }
                }
                // Mode changes on the game screen take effect only here, at the end of the frame.
                // frameCounter is reset to 0 at the same time, so every mode handler can spot its
                // own first frame by frameCounter == 0.
                if (screenId == 12) {
                    frameCounter++;
                    if (nextMode >= 0) {
                        gameMode = nextMode;
                        nextMode = -1;
                        frameCounter = 0;
                    }
                }
                break;
            }
            case 19: {
                SpriteNode screen = uiSprites[7];
                SpriteNode cursor = uiSprites[2];
                if (drawing) {
                    MapView.redraw(g, true, true);
                    int anim = screen.animation;
                    MapView.drawObjects(g, false);
                    screen.setAnimation(anim);
                    screen.paint(g);
                }
                // Map screen states: -1 clears the screen, -2 loads the map graphics, 0 to 6 is
                // the selected area, and -3 or below means a message is showing.
                if (loadStage == -1) {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    loadStage = -2;
                    MapView.redraw(g, false, true);
                }
                if (loadStage == -2) {
                    MapView.unloadTiles();
                    MapView.mapBuffer = null;
                    MapView.mapGraphics = null;
                    int timeOfDay = 1;
                    // Checked in order: morning gives 0, night 3, evening 2, anything else 1.
                    if (MapView.isMorning()) {
                        timeOfDay = 0;
                    } else if (MapView.isNight()) {
                        timeOfDay = 3;
                    } else if (MapView.isEvening()) {
                        timeOfDay = 2;
                    }
                    SoundManager.openResource("/1");
                    // A temporary pixel buffer of 16384 ints is used only while the map sheet
                    // loads, and released right after.
                    SpriteSheet.pixelBuffer = new int[16384];
                    loadSprite(0, gfxSets, 5, false, true, 4, true);
                    gfxSets[5].loadImages(timeOfDay, 0, -1, -1, 0);
                    SpriteSheet.pixelBuffer = null;
                    SoundManager.closeResource();
                    // The cursor starts on the area of the current location.
                    loadStage = Actor.locationArea[currentLocation];
                    gameMode = 30;
                    MapView.redraw(g, true, true);
                    MapView.drawObjects(g, false);
                    screen.setAnimation(32);
                    screen.x = 30720;
                    screen.y = 40960;
                    cursor.animation = -1;
                } else if (loadStage <= -3) {
                    drawMenu(g, false, true);
                    Actor.drawMessage(g);
                    if (fire) {
                        SoundManager.playOnce(3);
                        gameMode = 30;
                        // Undoes the negative encoding made when a closed location was chosen.
                        // Area 2 was stored as -2 - 3 = -5, and -(-5) - 3 gives 2 again.
                        loadStage = -loadStage - 3;
                    }
                } else {
                    menuParams[2] = 783 + loadStage;
                    // The right key leaves the map and reloads the current location.
                    if (keyState[13] < 0) {
                        SoundManager.playOnce(3);
                        setState(12);
                        gameMode = 20;
                        reloadOnExit = true;
                        stateTimer = 0;
                    }
                    if (gameMode == 31) {
                        updateMenu(false);
                        drawMenu(g, false, true);
                        if (fire || keyState[14] < 0) {
                            if (menuParams[0] == menuParams[1] - 1) {
                                gameMode = 30;
                            } else {
                                int location = menuValues[menuParams[0]] - 141;
                                if (Actor.locationOpen[location] == 0) {
                                    // a negative state keeps the message on screen until confirmed
                                    loadStage *= -1;
                                    loadStage -= 3;
                                    Actor.showTextId(866);
                                } else {
                                    // Travel times form a 7×7 table indexed by current area * 7 +
                                    // target area, read unsigned. The value is turned into value *
                                    // 1000 ms of game time, so 15 gives 15000.
                                    int travelTime = Actor.travelTimes[Actor.locationArea[currentLocation] * 7 + loadStage] & 0xff;
                                    MapView.gameTime += travelTime * 60L * 1000L / 60L;
                                    MapView.drawObjects(null, true);
                                    currentLocation = location;
                                    setState(12);
                                    gameMode = 20;
                                    stateTimer = 0;
                                }
                            }
                        }
                    } else if (gameMode == 30) {
                        screen.paint(g);
                        boolean left = keyState[3] < 0;
                        boolean right = keyState[4] < 0;
                        boolean up = keyState[1] < 0;
                        boolean down = keyState[2] < 0;
                        // neighbouring area for each area, in the order left, right, up, down
                        byte[] neighbours = {6, 1, 3, 3, 0, 2, 0, 4, 1, 5, 1, 5, 0, 4, 0, 0, 3, 5, 1, 0, 4, 6, 2, 0, 5, 0,
                                2, 0};
                        int previous;
                        int area = previous = loadStage;
                        if (left) {
                            // From area 0, left leads to area 6, and up or down to area 3.
                            area = neighbours[loadStage * 4 + 0];
                        } else if (right) {
                            area = neighbours[loadStage * 4 + 1];
                        } else if (up) {
                            area = neighbours[loadStage * 4 + 2];
                        } else if (down) {
                            area = neighbours[loadStage * 4 + 3];
                        }
                        if (area != previous) {
                            cursor.animation = -1;
                            loadStage = area;
                        }
                        int count = 0;
                        // Two passes: the first counts the open locations in the area and sizes
                        // the menu, with the closing entry at index count. The second fills the
                        // entries in locationOrder.
                        for (int pass = 0; pass < 2; pass++) {
                            for (int index = 0; index < Actor.locationArea.length; index++) {
                                byte location = Actor.locationOrder[index];
                                if (Actor.locationArea[location] == loadStage && Actor.unlockedFlags[location] == 1) {
                                    if (pass == 1) {
                                        menuValues[count] = 141 + location;
                                        if (MapView.progress[25] != -1 && location == MapView.progress[24]) {
                                            // Icon 7 marks the meeting place in progress[24]; icon
                                            // 25, set after it, marks a closed location.
                                            menuIcons[count] = 7;
                                        }
                                        if (Actor.locationOpen[location] == 0) {
                                            menuIcons[count] = 25;
                                        }
                                    }
                                    count++;
                                }
                            }
                            if (pass == 0) {
                                initMenu(count, 0, true);
                                menuValues[count] = 400;
                                count = 0;
                            }
                        }
                        menuParams[3] = 401;
                        menuParams[5] = -1;
                        // Fire opens the location menu only when no direction was pressed this
                        // frame.
                        if ((fire || keyState[14] < 0) && !left && !up && !right && !down) {
                            gameMode = 31;
                        }
                        drawMenu(g, true, true);
                        byte currentArea = Actor.locationArea[currentLocation];
                        int targetArea = loadStage;
                        int travelTime;
                        if ((travelTime = Actor.travelTimes[currentArea * 7 + targetArea] & 0xff) > 0) {
                            Actor.drawPanel(g, 120, 251, 120, 21, 13092848, 16777215, 0);
                            font.drawString(g, MapView.formatTime(travelTime * 60L, false), 123, 253, 20, 1);
                        }
                    }
                }
                g.setClip(0, 0, 240, 320);
                if (cursor.animation == -1) {
                    cursor.setAnimation(2);
                }
                // Leaving the map frees its sheet and the background.
                if (screenId != 19) {
                    gfxSets[5] = null;
                    backgroundImage = null;
                    System.gc();
                }
                frameCounter++;
                break;
            }
            case 20: {
                SpriteNode screen = uiSprites[7];
                switch (gameMode) {
                    case -1:
                        SoundManager.playOnce(3);
                        setState(12);
                        gameMode = 0;
                        MapView.redraw(g, true, true);
                        Actor.idleTime = 1000L;
                        MapView.snapshot = null;
                        frameCounter = 0;
                        break;
                    case 24:
                        // Status page. The right key or fire closes it; when flag 0x200 is set,
                        // the three-panel mode 25 opens instead.
                        if (frameCounter == 0 || drawing) {
                            screen.x = 30720;
                            screen.y = 40960;
                            screen.setAnimation(13);
                            screen.paint(g);
                        }
                        if (keyState[13] >= 0 && !fire) {
                            break;
                        }
                        gameMode = -1;
                        if ((Actor.statusFlags & 0x200) != 0) {
                            stateData[2] = 0;
                            stateData[3] = 0;
                            stateData[4] = 0;
                            stateData[0] = 0;
                            stateData[1] = 0;
                            gameMode = 25;
                            frameCounter = -1;
                            Actor.statusFlags |= 0xfffffdff;
                        }
                        break;
                    case 25: {
                        if (frameCounter == 0 || drawing) {
                            screen.x = 30720;
                            screen.y = 40960;
                            screen.setAnimation(15);
                            screen.paint(g);
                        }
                        if (stateData[1] == 1) {
                            updateMenu(false);
                            drawMenu(g, false, false);
                            if (fire) {
                                Actor.triggerEvent(11, 1 + menuParams[0]);
                                gameMode = -1;
                            }
                            break;
                        }
                        SpriteNode panel;
                        (panel = uiSprites[9]).setAnimation(17);
                        panel.x = 30720;
                        panel.y = 40960;
                        panel.paint(g);
                        panel.advance();
                        // Marks the shown panel as visited. Once all three have been seen (sum 3),
                        // fire opens a menu of actors 1 to 3. Before that, fire acts as a right
                        // press through keyState[4] = -1.
                        stateData[2 + stateData[0]] = 1;
                        if (fire) {
                            if (stateData[2] + stateData[3] + stateData[4] == 3) {
                                initMenu(3, 0, false);
                                menuValues[0] = actors[1].stats[1];
                                menuValues[1] = actors[2].stats[1];
                                menuValues[2] = actors[3].stats[1];
                                menuParams[2] = 812;
                                menuParams[3] = 813;
                                menuParams[5] = 25;
                                stateData[1] = 1;
                            } else {
                                keyState[4] = -1;
                            }
                        }
                        // Panel index wraps within 0 to 2. frameCounter is set to -1 so the
                        // increment at the end leaves it at 0 and the page repaints.
                        if (keyState[3] < 0) {
                            frameCounter = -1;
                            stateData[0]--;
                            if (stateData[0] < 0) {
                                stateData[0] = 2;
                            }
                        }
                        if (keyState[4] < 0) {
                            frameCounter = -1;
                            stateData[0]++;
                            stateData[0] %= 3;
                        }
                        break;
                    }
                    case 26: {
                        g.setClip(0, 0, 240, 320);
                        boolean redraw = drawing;
                        if (frameCounter == 0) {
                            redraw = true;
                            stateData[0] = 0;
                        }
                        // Built once with two passes: count the stats whose itemText(stat, 1) has
                        // its low bit clear, size the array, then fill it.
                        if (statIndices == null) {
                            int count = 0;
                            for (int pass = 0; pass < 2; pass++) {
                                for (int stat = 0; stat < actors[0].stats.length; stat++) {
                                    if ((Actor.itemText(stat, 1) & 1) != 1) {
                                        if (pass == 1) {
                                            statIndices[count] = stat;
                                        }
                                        count++;
                                    }
                                }
                                if (pass == 0) {
                                    statIndices = new int[count];
                                    count = 0;
                                }
                            }
                        }
                        if (keyState[1] < 0) {
                            redraw = true;
                            stateData[0] -= 2;
                            if (stateData[0] < 0) {
                                stateData[0] = 0;
                            }
                        }
                        if (keyState[2] < 0) {
                            redraw = true;
                            stateData[0] += 2;
                            // The list scrolls two rows at a time, and the top index stops at
                            // length - 4. With 20 listed stats it stops at 16.
                            if (stateData[0] >= statIndices.length - 1 - 3) {
                                stateData[0] = statIndices.length - 1 - 3;
                            }
                        }
                        if (redraw) {
                            screen.x = 30720;
                            screen.y = 40960;
                            screen.setAnimation(18);
                            screen.paint(g);
                        }
                        SpriteNode panel;
                        (panel = uiSprites[9]).setAnimation(19);
                        panel.x = 30720;
                        panel.y = 40960;
                        panel.paint(g);
                        panel.advance();
                        if (keyState[13] >= 0 && keyState[6] >= 0) {
                            break;
                        }
                        gameMode = -1;
                        break;
                    }
                    case 27: {
                        Actor contact = null;
                        int selectedContact = stateData[1];
                        int contactId = -1;
                        // stateData[1] is the contact under the cursor, or -1 for none.
                        if (selectedContact >= 0) {
                            contactId = Actor.contacts[selectedContact];
                        }
                        if (contactId >= 0) {
                            contact = actors[contactId];
                        }
                        if (frameCounter != 0 && !drawing) {
                            // Sub-state in menuParams[1]: above 0, the location menu for a meeting
                            // is open; -1, the confirmation is pending; 0, the contact list is
                            // shown.
                            if (menuParams[1] > 0) {
                                drawMenu(g, false, false);
                                updateMenu(false);
                                if (keyState[14] >= 0 && !fire) {
                                    break;
                                }
                                if (menuParams[0] == menuParams[1] - 1) {
                                    frameCounter = -1;
                                    break;
                                }
                                // Menu values hold 141 + location, so subtracting 141 gives the
                                // location index.
                                stateData[3] = menuValues[menuParams[0]] - 141;
                                menuParams[1] = -1;
                                if (MapView.progress[25] > 0) {
                                    Actor.showPopup(SoundManager.readString(881), (byte) 40);
                                } else {
                                    Actor.showPopup(SoundManager.readString(877) + SoundManager.readString(contact.stats[1])
                                            + SoundManager.readString(876) + SoundManager.readString(141 + stateData[3])
                                            + SoundManager.readString(878), (byte) 40);
                                }
                                loadStage = 0;
                                break;
                            }
                            if (menuParams[1] < 0) {
                                updateConfirm(g);
                                if (fire) {
                                    if (loadStage == 0) {
                                        frameCounter = -1;
                                        break;
                                    }
                                    if (loadStage == 1) {
                                        MapView.progress[25] = (byte) contactId;
                                        MapView.progress[24] = (byte) stateData[3];
                                        Actor.showMessage(SoundManager.readString(contact.stats[1]) + SoundManager.readString(875)
                                                + SoundManager.readString(141 + stateData[3]));
                                        Actor.dialogueDone = true;
                                        gameMode = -1;
                                    }
                                }
                                break;
                            }
                            screen.x = 30720;
                            screen.y = 40960;
                            screen.setAnimation(20);
                            int[] listPos = screen.computePixels(11);
                            screen.x = listPos[0] << 8;
                            int shown = 0;
                            int index;
                            // The list ends at the first entry below 1. Only contacts for which
                            // findContact returns -1 are shown.
                            for (index = 0; index < Actor.contacts.length && Actor.contacts[index] >= 1; index++) {
                                g.setClip(0, 0, 240, 320);
                                Actor entry;
                                if (MapView.findContact((entry = actors[Actor.contacts[index]]).attrs[13]) == -1) {
                                    if (stateData[2] == shown) {
                                        screen.setAnimation(21);
                                        stateData[1] = index;
                                    } else {
                                        screen.setAnimation(22 + shown % 2);
                                    }
                                    int[] bounds = screen.getBounds();
                                    SoundManager.readString(entry.stats[1]);
                                    stateData[0] = index;
                                    screen.y = (listPos[1] << 8) + shown * (bounds[3] - bounds[1]);
                                    // A row is repainted only when it is under the cursor, was
                                    // under it before the last move, during the first 4 frames, or
                                    // right after the list was rebuilt.
                                    if (stateData[0] == stateData[1] || stateData[0] == stateData[4] || frameCounter <= 3
                                            || stateData[4] == -1) {
                                        screen.paint(g);
                                    }
                                    shown++;
                                }
                            }
                            if (stateData[4] == -1) {
                                stateData[4] = 0;
                            }
                            if (index == 0) {
                                noContacts = true;
                                font.drawString(g, SoundManager.readString(805), 120, 160, 3, 0);
                            } else {
                                noContacts = false;
                            }
                            if (shown > 0) {
                                if (keyState[1] < 0) {
                                    stateData[4] = stateData[1];
                                    stateData[2]--;
                                }
                                if (keyState[2] < 0) {
                                    stateData[4] = stateData[1];
                                    stateData[2]++;
                                }
                                if (stateData[2] < 0) {
                                    stateData[2] = shown - 1;
                                }
                                stateData[2] %= shown;
                                // Fire opens the meeting menu only while progress[31] is 0 and at
                                // least one of locations 7, 14 or 28 is open.
                                if (MapView.progress[31] == 0 && (Actor.locationOpen[14] == 1 || Actor.locationOpen[7] == 1
                                        || Actor.locationOpen[28] == 1) && (keyState[14] < 0 || fire)) {
                                    initMenu(2, 0, true);
                                    menuParams[2] = 802;
                                    menuParams[3] = 791;
                                    menuParams[5] = -1;
                                    menuValues[0] = 913;
                                    menuValues[1] = 914;
                                    nextMode = 77;
                                }
                            }
                            if (keyState[13] >= 0 && keyState[6] >= 0) {
                                break;
                            }
                            gameMode = -1;
                            break;
                        }
                        screen.x = 30720;
                        screen.y = 40960;
                        screen.setAnimation(20);
                        screen.paint(g);
                        if (!drawing) {
                            stateData[2] = 0;
                            menuParams[1] = 0;
                        }
                        int shown = 0;
                        for (int index = 0; index < Actor.contacts.length && Actor.contacts[index] >= 1; index++) {
                            Actor entry;
                            if (MapView.findContact((entry = actors[Actor.contacts[index]]).attrs[13]) == -1) {
                                shown++;
                            }
                        }
                        noContacts = shown == 0;
                        stateData[4] = -1;
                        break;
                    }
                    case 77: {
                        drawMenu(g, false, false);
                        updateMenu(false);
                        MapView.redraw(g, false, true);
                        if (keyState[14] >= 0 && !fire) {
                            break;
                        }
                        if (menuParams[0] == menuParams[1] - 1) {
                            menuParams[1] = 0;
                            drawing = true;
                            gameMode = 27;
                            frameCounter = -1;
                            break;
                        }
                        // The first entry builds the list of meeting places. The other entry
                        // removes the contact, except for those held in progress[25] or
                        // progress[26], which only get a message.
                        if (menuParams[0] == 0) {
                            initMenu(3, 0, true);
                            menuParams[2] = 913;
                            menuParams[3] = 781;
                            menuParams[5] = -1;
                            int count = 0;
                            if (MapView.progress[31] == 0) {
                                if (Actor.locationOpen[7] == 1) {
                                    menuValues[count++] = 148;
                                }
                                if (Actor.locationOpen[28] == 1) {
                                    menuValues[count++] = 169;
                                }
                                if (Actor.locationOpen[14] == 1 && !Actor.usedItems[14]) {
                                    menuValues[count++] = 155;
                                }
                                if (count != 0) {
                                    menuValues[count] = 0;
                                    menuIcons[count] = 21;
                                    count++;
                                }
                            }
                            menuParams[1] = count;
                            drawing = true;
                            gameMode = 27;
                            frameCounter = 0;
                            break;
                        }
                        int contactId = Actor.contacts[stateData[1]];
                        Actor contact = actors[contactId];
                        // Contacts stored in progress[25] or progress[26] cannot be removed.
                        if (contactId != MapView.progress[25] && contactId != MapView.progress[26]) {
                            loadStage = 0;
                            Actor.showPopup(SoundManager.readString(915) + "{" + SoundManager.readString(contact.stats[1]) + "}",
                                    (byte) 40);
                            gameMode = 78;
                        } else {
                            Actor.showMessage(SoundManager.readString(916) + "{" + SoundManager.readString(contact.stats[1]) + "} "
                                    + SoundManager.readString(917));
                            gameMode = 79;
                        }
                        frameCounter = 0;
                        break;
                    }
                    case 78:
                        updateConfirm(g);
                        if (fire) {
                            if (loadStage == 1) {
                                actors[Actor.contacts[stateData[1]]].contactData = null;
                                // Removal shifts the following slots down by one. This reads up to
                                // index 24, so contacts must have at least 25 entries; the last
                                // slot keeps its old value.
                                for (int slot = stateData[1]; slot < 24; slot++) {
                                    Actor.contacts[slot] = Actor.contacts[slot + 1];
                                }
                            }
                            gameMode = 27;
                            frameCounter = -1;
                            menuParams[1] = 0;
                            drawing = true;
                        }
                        break;
                    case 79:
                        Actor.drawMessage(g);
                        if (fire) {
                            Actor.messages.removeAllElements();
                            gameMode = 27;
                            frameCounter = -1;
                            menuParams[1] = 0;
                            drawing = true;
                        }
                        break;
                    default:
                        break;
                }
                g.setClip(0, 0, 240, 320);
                // The background and HUD are redrawn on a page's first frame or on a redraw
                // request. The title sprite's position and animation are saved and restored around
                // this.
                if (screenId != 12 && (frameCounter == 0 || drawing)) {
                    if (gameMode != 27 && gameMode < 77) {
                        MapView.redraw(g, true, true);
                    } else {
                        MapView.redraw(g, true, gameMode < 77 && menuParams[1] == 0);
                    }
                    SpriteNode title;
                    int savedX = (title = uiSprites[7]).x;
                    int savedY = title.y;
                    int savedAnim = title.animation;
                    title.x = 30720;
                    title.y = 40960;
                    MapView.hoverIndex = -1;
                    MapView.drawObjects(g, false);
                    Actor.hudState = -1;
                    MapView.drawHud(g, false);
                    title.x = savedX;
                    title.y = savedY;
                    title.animation = savedAnim;
                }
                if (screenId != 12 && gameMode >= 0 && gameMode != 77 && gameMode != 78 && gameMode != 79) {
                    if (gameMode != 25 && gameMode > 0) {
                        int page;
                        // Page header animation: mode 24 gives 8, 26 gives 10 and 27 gives 12.
                        // Mode 26 and above are shifted down one, so the slot for 25 is skipped.
                        if ((page = gameMode) > 25) {
                            page--;
                        }
                        uiSprites[8].setAnimation(8 + (page - 24) * 2);
                        uiSprites[8].x = 30720;
                        uiSprites[8].y = 40960;
                        uiSprites[8].sheet.drawFrame(g, uiSprites[8].animation - 1, 0, 120, 160, 0, 0, 0);
                        uiSprites[8].paint(g);
                        uiSprites[8].advance();
                    }
                    if ((Actor.statusFlags & 0x200) == 0 && gameMode != 25 && Actor.pendingPrompt == null) {
                        // Left and right cycle through pages 24, 26 and 27 and wrap around; 25 is
                        // never reached this way. This only reacts when the key entry equals 1,
                        // not to the negative press value.
                        if (keyState[3] == 1) {
                            nextMode = (byte) (gameMode - 1);
                            if (nextMode == 25) {
                                nextMode--;
                            }
                            if (nextMode < 24) {
                                nextMode = 27;
                            }
                        }
                        if (keyState[4] == 1) {
                            nextMode = (byte) (gameMode + 1);
                            if (nextMode == 25) {
                                nextMode++;
                            }
                            if (nextMode > 27) {
                                nextMode = 24;
                            }
                        }
                    }
                    if (nextMode >= 0) {
                        gameMode = nextMode;
                        nextMode = -1;
                        frameCounter = 0;
                        break;
                    }
                    frameCounter++;
                }
                break;
            }
            case 21: {
                Actor player = actors[0];
                SpriteNode hero = actorSprites[0];
                SpriteNode screen = uiSprites[7];
                SpriteNode cursor = uiSprites[8];
                g.setClip(0, 0, 240, 320);
                // First entry only: sets the default look and default name, and starts loop 5.
                if (!creatorReady) {
                    backgroundImage = null;
                    Actor.reloadGraphics(false);
                    for (int stat = 4; stat <= 10; stat += 2) {
                        player.stats[stat] = 0;
                        player.stats[stat + 1] = 0;
                    }
                    player.stats[6] = 0;
                    player.stats[4] = 0;
                    player.stats[5] = 9;
                    player.stats[9] = 17;
                    player.stats[7] = 41;
                    player.stats[12] = 1;
                    // Colours are stored as row * 8 + shade, and stats[12] supplies the shade. 17
                    // / 8 gives row 2, so 2 * 8 + 1 = 17. 41 / 8 gives row 5, so 5 * 8 + 1 = 41.
                    int lowerColorRow = player.stats[9] / 8;
                    player.stats[9] = lowerColorRow * 8 + player.stats[12];
                    int upperColorRow = player.stats[7] / 8;
                    player.stats[7] = upperColorRow * 8 + player.stats[12];
                    player.loadLook(7 + player.stats[0] * 2, 0, true);
                    playerName = SoundManager.readString(417);
                    loadStage = 0;
                    drawing = true;
                    try {
                        SoundManager.openResource("/18");
                        SoundManager.cacheSound(5);
                        SoundManager.closeResource();
                        SoundManager.playLoop(5, 1);
                    } catch (Exception ex) {}
                    creatorReady = true;
                }
                // -1 asks for a rebuild. A redraw also resets the name to the default for
                // stats[0], unless keepName was set.
                if (loadStage == -1 || drawing) {
                    g.setColor(9806814);
                    g.fillRect(0, 0, 240, 320);
                    if (drawing) {
                        if (!keepName) {
                            if (player.stats[0] == 0) {
                                playerName = SoundManager.readString(402);
                            } else {
                                playerName = SoundManager.readString(417);
                            }
                        } else {
                            keepName = false;
                        }
                    }
                    loadStage = 0;
                    screen.x = 30720;
                    screen.y = 40960;
                    screen.setAnimation(33);
                    screen.paint(g);
                    MapView.redraw(g, true, true);
                }
                Actor.outfitDirty[0] = 0;
                Actor.outfitDirty[1] = 0;
                boolean nameDone = false;
                if (loadStage == -1) {
                    break;
                }
                // Prompt opened by the left key: answer 0 returns to the rows; the other answer
                // starts the game through mode 67.
                if (Actor.pendingPrompt != null) {
                    updateConfirm(g);
                    g.setColor(0);
                    g.fillRect(0, 280, 240, 22);
                    if (fire) {
                        if (loadStage == 0) {
                            Actor.pendingPrompt = null;
                            loadStage = -1;
                            break;
                        }
                        SoundManager.unloadSound(5);
                        Actor.reloadGraphics(true);
                        setState(12);
                        gameMode = 67;
                        frameCounter = 0;
                        nextMode = -1;
                        loadStage = 0;
                    }
                    break;
                }
                int sheetId;
                int gender = ((sheetId = 7 + player.stats[0] * 2) - 7) / 2;
                // The creator reacts only when the key entry equals 1.
                boolean left = keyState[3] == 1;
                boolean right = keyState[4] == 1;
                boolean up = keyState[1] == 1;
                // Fire moves down one row, except on rows 1 and 2.
                boolean down = keyState[2] == 1 || fire && loadStage != 2 && loadStage != 1;
                // Row 1 with keyState[5] starts name entry (row 63): 10 dashes, cursor at 0,
                // nothing pending.
                if (loadStage == 1 && keyState[5] < 0) {
                    loadStage = 63;
                    stateData[2] = 0;
                    stateData[3] = -1;
                    stateData[4] = -1;
                    stateData[5] = -1;
                    playerName = "----------";
                    nameBackup = null;
                    refreshNameEntry();
                } else if (loadStage != 63) {
                    if (up) {
                        loadStage--;
                    }
                    if (down) {
                        loadStage++;
                    }
                    // Rows wrap within 0 to 9.
                    if (loadStage < 0) {
                        loadStage = 9;
                    }
                    if (loadStage > 9) {
                        loadStage = 0;
                    }
                }
                boolean lookChanged = false;
                int panelAnim = 0;
                int[] panelPos = null;
                screen.x = 30720;
                screen.y = 40960;
                screen.animation = -1;
                screen.setAnimation(33);
                int part = -1;
                int choices = -1;
                // Rows 3 and 6 edit part 5, rows 4 and 7 part 2, rows 5 and 8 part 4.
                if (loadStage == 3 || loadStage == 6) {
                    part = 5;
                }
                if (loadStage == 4 || loadStage == 7) {
                    part = 2;
                }
                if (loadStage == 5 || loadStage == 8) {
                    part = 4;
                }
                if (part != -1) {
                    // Number of styles for the part: moduleCount divided by the map entries for
                    // that part, plus one. With 30 modules and 6 entries that is 1 + 5 = 6. Part 5
                    // also adds the extra style list, less one.
                    choices = 1 + partSheets[gender][part].moduleCount / partCounts[gender][part];
                    if (part == 5) {
                        if (player.stats[0] == 0) {
                            choices += Actor.maleStyles.length - 1;
                        } else {
                            choices += Actor.femaleStyles.length - 1;
                        }
                    }
                    stateData[0] = choices;
                    stateData[1] = part;
                }
                if (loadStage == 0) {
                    panelAnim = 35;
                    panelPos = screen.computePixels(26);
                    if (left || right) {
                        // Changing stats[0] swaps a default name for the other default and resets
                        // the look.
                        if (player.stats[0] == 1 && playerName.compareTo(SoundManager.readString(417)) == 0) {
                            playerName = SoundManager.readString(402);
                        } else if (player.stats[0] == 0 && playerName.compareTo(SoundManager.readString(402)) == 0) {
                            playerName = SoundManager.readString(417);
                        }
                        player.stats[0] = (player.stats[0] + 1) % 2;
                        gender = ((sheetId = 7 + player.stats[0] * 2) - 7) / 2;
                        hero.sheet = actorSheets[gender];
                        for (int stat = 4; stat <= 10; stat += 2) {
                            player.stats[stat] = 0;
                            player.stats[stat + 1] = 0;
                        }
                        player.stats[4] = 0;
                        player.stats[5] = 9;
                        player.stats[9] = 17;
                        player.stats[7] = 41;
                        lookChanged = true;
                    }
                } else if (loadStage == 1) {
                    panelAnim = 37;
                    panelPos = screen.computePixels(28);
                } else if (loadStage == 63) {
                    // At the start of each frame the name is restored from nameBackup, which drops
                    // the '?' drawn for blinking on the previous frame.
                    if (nameBackup == null) {
                        nameBackup = playerName;
                    } else {
                        playerName = nameBackup;
                    }
                    // Letter groups follow a phone keypad laid over the direction keys. Up gives
                    // ABC, up-right DEF, left GHI, fire JKL, right MNO, down-left PQRS, down TUV
                    // and down-right WXYZ. keyState[6] gives a space.
                    char[][] keys = {{'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'},
                            {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}, {' '}};
                    panelAnim = 37;
                    panelPos = screen.computePixels(28);
                    MapView.redraw(g, false, true);
                    int pressedKey = -1;
                    // Name entry state: stateData[2] is the cursor (0 to 10), [3] the letter
                    // inside the current group, [4] the milliseconds since the last key, and [5]
                    // the current group, or -1 when no letter is pending.
                    if (stateData[2] <= 9) {
                        if (!directInput) {
                            if (keyState[1] < 0) {
                                pressedKey = 0;
                            }
                            if (keyState[8] < 0) {
                                pressedKey = 1;
                            }
                            if (keyState[3] < 0) {
                                pressedKey = 2;
                            }
                            if (fire) {
                                pressedKey = 3;
                            }
                            if (keyState[4] < 0) {
                                pressedKey = 4;
                            }
                            if (keyState[9] < 0) {
                                pressedKey = 5;
                            }
                            if (keyState[2] < 0) {
                                pressedKey = 6;
                            }
                            if (keyState[10] < 0) {
                                pressedKey = 7;
                            }
                            if (keyState[6] < 0) {
                                pressedKey = 8;
                            }
                        }
                        if (pressedKey == -1) {
                            stateData[4] = (int) (stateData[4] + frameDelta);
                        } else {
                            // pressing the same key again cycles through its letters
                            if (stateData[5] == pressedKey) {
                                stateData[3]++;
                                stateData[3] %= keys[pressedKey].length;
                            } else {
                                // Pressing a different key first commits the pending letter by
                                // moving the cursor on. With nothing pending ([5] is -1), the
                                // cursor stays put.
                                if (stateData[5] >= 0) {
                                    stateData[2]++;
                                }
                                stateData[3] = 0;
                            }
                            stateData[5] = pressedKey;
                            stateData[4] = 0;
                        }
                    }
                    if (stateData[2] <= 9 && stateData[5] >= 0) {
                        playerName = playerName.substring(0, stateData[2]) + keys[stateData[5]][stateData[3]]
                                + playerName.substring(stateData[2] + 1, playerName.length());
                        // After 1000 ms without a key the pending letter is committed and the
                        // cursor moves to the next position.
                        if (stateData[4] > 1000) {
                            stateData[2]++;
                            stateData[4] = 0;
                            stateData[5] = -1;
                        }
                    }
                    // While no letter is pending, a '?' blinks at the cursor, shown when animTimer
                    // % 4 is 0 or 1. nameBackup keeps the text without the '?'.
                    if (animTimer % 4L < 2L && stateData[5] < 0 && stateData[2] <= 9) {
                        playerName = playerName.substring(0, stateData[2]) + "?"
                                + playerName.substring(stateData[2] + 1, playerName.length());
                    } else {
                        nameBackup = playerName;
                    }
                    // Backspace. With the cursor at 10, past the last character, only the final
                    // character is reset. Otherwise the cursor moves back one and both that
                    // position and the next are reset to '-'.
                    if (keyState[13] < 0) {
                        if (stateData[2] > 0) {
                            if (stateData[2] == 10) {
                                stateData[2]--;
                                playerName = playerName.substring(0, playerName.length() - 1) + "-";
                            } else {
                                stateData[2]--;
                                playerName = playerName.substring(0, stateData[2]) + "--"
                                        + playerName.substring(stateData[2] + 2, playerName.length());
                            }
                            stateData[4] = 0;
                            stateData[5] = -1;
                            nameBackup = playerName;
                        }
                    } else if (keyState[14] < 0 || fire && directInput) {
                        // Confirming cuts the name at the first '?', or at the first '-' when
                        // there is no '?'.
                        int end = '-';
                        if (playerName.indexOf('?') >= 0) {
                            end = '?';
                        }
                        int endIndex;
                        if ((endIndex = playerName.indexOf(end)) >= 0) {
                            playerName = playerName.substring(0, endIndex);
                        }
                        // A name of two characters or fewer is replaced by the default name for
                        // the current stats[0], and the cursor goes back to row 1. A longer name
                        // moves on to row 2.
                        if (playerName.length() <= 2) {
                            if (player.stats[0] == 1) {
                                playerName = SoundManager.readString(417);
                            } else {
                                playerName = SoundManager.readString(402);
                            }
                            loadStage = 1;
                        } else {
                            loadStage = 2;
                        }
                        MapView.redraw(g, true, true);
                        refreshNameEntry();
                        nameDone = true;
                    }
                } else if (loadStage == 2) {
                    panelAnim = 38;
                    panelPos = screen.computePixels(32);
                    // maxStyle works out to the same upper value as row 3's wrap limit: styleCount
                    // plus the style list length minus 2, with one less when stats[0] is 0.
                    if (fire) {
                        int styleCount = 1 + partSheets[gender][5].moduleCount / partCounts[gender][5];
                        int maxStyle;
                        if (player.stats[0] == 0) {
                            maxStyle = styleCount + (Actor.maleStyles.length - 1);
                        } else {
                            maxStyle = styleCount + (Actor.femaleStyles.length - 1);
                        }
                        maxStyle--;
                        if (player.stats[0] == 0) {
                            maxStyle--;
                        }
                        player.stats[4] = SoundManager.randomInRange(0, maxStyle);
                        player.stats[5] = SoundManager.randomInRange(0, partSheets[gender][5].frameCount);
                        // The random colour uses the same count as row 4: table length / 3, less
                        // 4.
                        player.stats[6] = SoundManager.randomInRange(0, colorTables[gender].length / 3 - 4);
                        player.stats[7] = SoundManager.randomInRange(0, partSheets[gender][2].frameCount);
                        player.stats[8] = SoundManager.randomInRange(0, partSheets[gender][4].moduleCount / partCounts[gender][4]);
                        player.stats[9] = SoundManager.randomInRange(0, partSheets[gender][4].frameCount);
                        lookChanged = true;
                    }
                } else if (loadStage == 3) {
                    panelAnim = 39;
                    panelPos = screen.computePixels(34);
                    if (left) {
                        player.stats[4]--;
                    }
                    if (right) {
                        player.stats[4]++;
                    }
                    // Style range is 0 to choices - 2, or 0 to choices - 3 when stats[0] is 0.
                    // Going outside wraps to the other end.
                    int limitOffset = -2;
                    if (player.stats[0] == 0) {
                        limitOffset = -3;
                    }
                    if (player.stats[4] < 0) {
                        player.stats[4] = choices + limitOffset;
                    }
                    if (player.stats[4] > choices + limitOffset) {
                        player.stats[4] = 0;
                    }
                    if (left || right) {
                        lookChanged = true;
                    }
                } else if (loadStage == 4) {
                    panelAnim = 39;
                    int[] pos = screen.computePixels(34);
                    panelPos = pos;
                    pos[1] += 21;
                    // The colour table holds 3 bytes per colour and the last 4 colours are left
                    // out. A 36-byte table gives 12 colours, of which 8 can be chosen.
                    int colorCount = colorTables[gender].length / 3;
                    colorCount -= 4;
                    if (left) {
                        player.stats[6]--;
                    }
                    if (right) {
                        player.stats[6]++;
                    }
                    if (player.stats[6] < 0) {
                        player.stats[6] = colorCount - 1;
                    }
                    if (player.stats[6] > colorCount - 1) {
                        player.stats[6] = 0;
                    }
                    if (left || right) {
                        lookChanged = true;
                    }
                } else if (loadStage == 5) {
                    panelAnim = 39;
                    int[] pos = screen.computePixels(34);
                    panelPos = pos;
                    pos[1] += 42;
                    if (left) {
                        player.stats[8]--;
                    }
                    if (right) {
                        player.stats[8]++;
                    }
                    // This part ranges from -1 to choices - 2 and wraps at both ends.
                    if (player.stats[8] < -1) {
                        player.stats[8] = choices - 2;
                    }
                    if (player.stats[8] >= choices - 1) {
                        player.stats[8] = -1;
                    }
                    if (left || right) {
                        lookChanged = true;
                    }
                } else if (loadStage == 6) {
                    panelAnim = 42;
                    panelPos = screen.computePixels(34);
                    int frames = partSheets[gender][5].frameCount;
                    if (left) {
                        player.stats[5]--;
                    }
                    if (right) {
                        player.stats[5]++;
                    }
                    if (player.stats[5] < 0) {
                        player.stats[5] = frames - 1;
                    }
                    if (player.stats[5] > frames - 1) {
                        player.stats[5] = 0;
                    }
                    if (left || right) {
                        lookChanged = true;
                    }
                } else if (loadStage == 7) {
                    panelAnim = 42;
                    int[] pos = screen.computePixels(34);
                    panelPos = pos;
                    pos[1] += 21;
                    int frames = partSheets[gender][2].frameCount;
                    if (left) {
                        // Left and right step by 8, which moves one colour row and keeps the
                        // shade. Below 1 it wraps to frames - 7: with 48 frames, to 41. Above
                        // frames - 1 it wraps to 1.
                        player.stats[7] -= 8;
                    }
                    if (right) {
                        player.stats[7] += 8;
                    }
                    if (player.stats[7] < 1) {
                        player.stats[7] = frames - 8 + 1;
                    }
                    if (player.stats[7] > frames - 1) {
                        player.stats[7] = 1;
                    }
                    if (left || right) {
                        lookChanged = true;
                    }
                } else if (loadStage == 8) {
                    panelAnim = 42;
                    int[] pos = screen.computePixels(34);
                    panelPos = pos;
                    pos[1] += 42;
                    int frames = partSheets[gender][4].frameCount;
                    if (left) {
                        player.stats[9] -= 8;
                    }
                    if (right) {
                        player.stats[9] += 8;
                    }
                    if (player.stats[9] < 1) {
                        player.stats[9] = frames - 8 + 1;
                    }
                    if (player.stats[9] > frames - 1) {
                        player.stats[9] = 1;
                    }
                    if (left || right) {
                        lookChanged = true;
                    }
                } else if (loadStage == 9) {
                    panelAnim = 45;
                    panelPos = screen.computePixels(41);
                    if (left) {
                        player.stats[12]--;
                    }
                    if (right) {
                        player.stats[12]++;
                    }
                    // The shade cycles from 1 to 7 and is copied into both garment colours,
                    // keeping their rows. With shade 3, 41 becomes 5 * 8 + 3 = 43.
                    if (player.stats[12] < 1) {
                        player.stats[12] = colorPalette.length - 1;
                    }
                    if (player.stats[12] >= colorPalette.length) {
                        player.stats[12] = 1;
                    }
                    if (left || right) {
                        int lowerColorRow = player.stats[9] / 8;
                        player.stats[9] = lowerColorRow * 8 + player.stats[12];
                        int upperColorRow = player.stats[7] / 8;
                        player.stats[7] = upperColorRow * 8 + player.stats[12];
                        lookChanged = true;
                    }
                }
                if (loadStage != 63 && (up || down || lookChanged || nameDone)) {
                    screen.x = 30720;
                    screen.y = 40960;
                    screen.setAnimation(33);
                    screen.paint(g);
                }
                if (!nameDone) {
                    if (panelPos != null && panelAnim != 39 && panelAnim != 42) {
                        g.setClip(0, 0, 240, 320);
                        screen.x = panelPos[0] << 8;
                        screen.y = panelPos[1] << 8;
                        screen.animation = -1;
                        screen.setAnimation(panelAnim);
                        screen.paint(g);
                        if (loadStage == 0 || loadStage == 9) {
                            if (loadStage == 0) {
                                cursor.setAnimation(36);
                            } else {
                                cursor.setAnimation(46);
                            }
                            cursor.x = screen.x;
                            cursor.y = screen.y;
                            cursor.paint(g);
                            cursor.advance();
                        }
                    }
                    g.setClip(0, 0, 240, 320);
                    if (lookChanged) {
                        // Part images are cleared before loadLook rebuilds them.
                        for (int set = 0; set < partSheets.length; set++) {
                            for (int partIndex = 0; partIndex < partSheets[set].length; partIndex++) {
                                if (partSheets[gender][partIndex] != null) {
                                    partSheets[gender][partIndex].images = null;
                                }
                            }
                        }
                        player.loadLook(sheetId, 0, true);
                    }
                    screen.x = 30720;
                    screen.y = 40960;
                    if (panelAnim == 39) {
                        screen.setAnimation(41);
                    } else {
                        screen.setAnimation(34);
                    }
                    screen.paint(g);
                    if ((panelAnim == 39 || panelAnim == 42) && panelPos != null) {
                        g.setClip(0, 0, 240, 320);
                        if (panelAnim == 42) {
                            screen.setAnimation(44);
                            screen.paint(g);
                        }
                        screen.x = panelPos[0] << 8;
                        screen.y = panelPos[1] << 8;
                        screen.animation = -1;
                        screen.setAnimation(panelAnim);
                        screen.paint(g);
                        cursor.x = screen.x;
                        cursor.y = screen.y;
                        if (panelAnim == 39) {
                            cursor.setAnimation(40);
                        } else {
                            cursor.setAnimation(43);
                        }
                        cursor.paint(g);
                        cursor.advance();
                    }
                }
                // The left key asks whether to finish, using text 865.
                if (loadStage != 63 && keyState[14] < 0) {
                    Actor.showPopup(SoundManager.readString(865), (byte) -56);
                    loadStage = 0;
                }
                break;
            }
            case 22: {
                SpriteNode shopScreen = uiSprites[13];
                SpriteNode highlight = uiSprites[15];
                SpriteNode cursor = uiSprites[16];
                Actor player = actors[0];
                boolean skipOverlay = false;
                if (shopScreen != null) {
                    shopScreen.x = 30720;
                    shopScreen.y = 40960;
                }
                boolean changed = true;
                // List modes: 40 clothes, 59 wardrobe, 62 hair. Left and right switch tab, and
                // stateData[5] = 2 forces a repaint.
                if (gameMode == 40 || gameMode == 59 || gameMode == 62) {
                    if (keyState[3] < 0) {
                        stateData[1] = 0;
                        stateData[2] = 0;
                        stateData[5] = 2;
                    } else if (keyState[4] < 0) {
                        stateData[1] = 0;
                        stateData[2] = 1;
                        stateData[5] = 2;
                    }
                    // List length: hair uses attrs[1] - 1. Tab 0 has 43 or 48 rows and tab 1 has
                    // 12 or 15, by stats[0]. Modes 40 and 62 add one row for row 0.
                    if (gameMode == 62) {
                        stateData[4] = actors[0].attrs[1] - 1;
                    } else if (stateData[2] == 0) {
                        if (actors[0].stats[0] == 0) {
                            stateData[4] = 43;
                        } else {
                            stateData[4] = 48;
                        }
                    } else if (actors[0].stats[0] == 0) {
                        stateData[4] = 12;
                    } else {
                        stateData[4] = 15;
                    }
                    if (gameMode != 59) {
                        stateData[4]++;
                    }
                    // The wardrobe lists only owned ids, plus one row.
                    if (gameMode == 59) {
                        filteredCount = 0;
                        for (int id = 0; id < stateData[4]; id++) {
                            int owned;
                            if (stateData[2] == 0) {
                                owned = Actor.findOwnedClothes(id, -1);
                            } else {
                                owned = Actor.findOwnedClothes(-1, id);
                            }
                            if (owned != -1) {
                                filteredIds[filteredCount++] = id;
                            }
                        }
                        stateData[4] = filteredCount + 1;
                    }
                    // Up and down move one row, clamped at both ends. When nothing moved after the
                    // first frame, changed is cleared and the list is not repainted.
                    if (keyState[1] <= 2 && keyState[1] != 1 && repeatKey != 1) {
                        if (keyState[2] <= 2 && keyState[2] != 1 && repeatKey != 2) {
                            if (loadStage != 0 && keyState[3] >= 0 && keyState[4] >= 0) {
                                changed = false;
                            }
                        } else {
                            repeatKey = 0;
                            if (stateData[1] < stateData[4] - 1) {
                                stateData[5] = 0;
                                stateData[1]++;
                            }
                        }
                    } else {
                        repeatKey = 0;
                        if (stateData[1] > 0) {
                            stateData[5] = 0;
                            stateData[1]--;
                        }
                    }
                    boolean entered = false;
                    // The background is painted with screenId briefly set to 20 and then set back.
                    if (loadStage == 0 || drawing) {
                        screenId = 20;
                        MapView.redraw(g, true, true);
                        screenId = 22;
                        MapView.drawObjects(g, false);
                        MapView.drawHud(g, false);
                        loadStage = 1;
                        entered = true;
                    }
                    // 9 rows per page: row 20 is on page 2.
                    stateData[3] = stateData[1] / 9;
                    if (changed || stateData[5] == 2 || entered) {
                        if (gameMode == 59) {
                            shopScreen.setAnimation(2);
                        } else if (gameMode == 62) {
                            shopScreen.setAnimation(1);
                        } else {
                            shopScreen.setAnimation(0);
                        }
                        shopScreen.paint(g);
                    }
                    if (gameMode != 62) {
                        shopScreen.setAnimation(4 + stateData[2] * 2);
                        shopScreen.paint(g);
                    }
                    if (gameMode != 62) {
                        highlight.x = 30720;
                        highlight.y = 40960;
                        highlight.setAnimation(4 + stateData[2] * 2 + 1);
                        highlight.paint(g);
                        highlight.advance();
                    }
                    cursor.x = 30720;
                    cursor.y = 40960;
                    cursor.setAnimation(8);
                    cursor.paint(g);
                    cursor.advance();
                    stateData[5]++;
                }
                int variant = -1;
                int upgradeId = -1;
                int level = -1;
                int palette = -1;
                int row = -1;
                SpriteNode objectSprite = null;
                if (gameMode == 47 || gameMode == 48 || gameMode == 49 || gameMode == 50) {
                    int slot = stateData[12];
                    MapView.selectedItem = upgradeSlots[slot * 2 + 0];
                    objectSprite = MapView.objectSprites[MapView.selectedItem];
                    upgradeId = upgradeSlots[stateData[12] * 2 + 1];
                    // The state byte packs two values: the high nibble is the palette and the low
                    // nibble the level. For example, 0x23 gives palette 2 and level 3.
                    palette = ((variant = upgradeStates[upgradeId - 1] & 0xff) & 0xf0) >> 4;
                    objectSprite.sheet.palette = palette;
                    stateData[14] = palette;
                    level = variant & 0xf;
                    objectSprite.setAnimation(MapView.objectAnim(MapView.objects[MapView.selectedItem][0], level));
                    objectSprite.getBounds();
                    short price = -1;
                    int offset;
                    // upgradeTable is read as rows of 17 shorts: [0] location, [1] object type,
                    // [2] upgrade id, and [3 + level] the price for each level. At most 64 rows
                    // are scanned, and the scan stops early at the end of the table.
                    for (int entry = 0; entry < 64 && (offset = entry * 17) < upgradeTable.length; entry++) {
                        if (upgradeTable[offset + 2] == upgradeId) {
                            row = entry;
                            price = upgradeTable[offset + 3 + level];
                            break;
                        }
                    }
                    stateData[19] = price;
                    // Palette images are loaded only when missing.
                    if (objectSprite.sheet.images == null || objectSprite.sheet.images[palette] == null) {
                        objectSprite.sheet.images = null;
                        objectSprite.sheet.loadImages(palette, 0, -1, -1, palette);
                    }
                }
                switch (gameMode) {
                    case 36: {
                        if (loadStage == 0) {
                            g.setColor(0);
                            g.fillRect(0, 0, 240, 320);
                            font.drawString(g, SoundManager.readString(829), 120, 160, 3, 0);
                            loadStage++;
                            break;
                        }
                        loadStage = 0;
                        if (freeMapBuffer) {
                            MapView.mapBuffer = null;
                        }
                        SoundManager.openResource("/10");
                        loadSprite(4, gfxSets, 4, true, true, 1, true);
                        SoundManager.closeResource();
                        uiSprites[13] = new SpriteNode(gfxSets[4], 0, 0, null);
                        uiSprites[14] = new SpriteNode(gfxSets[4], 0, 0, null);
                        uiSprites[15] = new SpriteNode(gfxSets[4], 0, 0, null);
                        uiSprites[16] = new SpriteNode(gfxSets[4], 0, 0, null);
                        gameMode = nextMode;
                        // The location is saved on entry and restored in the last step of leaving
                        // the shop.
                        shopFlags[0] = 0;
                        savedLocation = currentLocation;
                        break;
                    }
                    case 37:
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        initMenu(3, 0, false);
                        for (int item = 0; item < 3; item++) {
                            menuValues[item] = 815 + item;
                        }
                        menuParams[2] = 818;
                        menuParams[3] = 819;
                        menuParams[5] = -1;
                        loadStage = 0;
                        gameMode = 38;
                        break;
                    case 38:
                        if (drawing) {
                            g.setColor(0);
                            g.fillRect(0, 0, 240, 320);
                        }
                        updateMenu(false);
                        drawMenu(g, false, false);
                        if (fire) {
                            g.setColor(0);
                            g.fillRect(0, 0, 240, 320);
                            font.drawString(g, SoundManager.readString(829), 120, 160, 3, 0);
                            int choice;
                            // 0 clothes, 1 upgrades (via mode 46), 2 outfits (via mode 52).
                            // stateData[20] keeps the current location.
                            if ((choice = menuParams[0]) == 0) {
                                gameMode = 39;
                                break;
                            }
                            stateData[20] = currentLocation;
                            loadStage = -1;
                            gameMode = 45;
                            if (choice == 1) {
                                nextMode = 46;
                                break;
                            }
                            nextMode = 52;
                        }
                        break;
                    case 39:
                    case 58:
                    case 61:
                        SoundManager.players = null;
                        SoundManager.streams = null;
                        MapView.unloadTiles();
                        Actor.reloadGraphics(false);
                        SoundManager.loadTable("/3", 0);
                        if (gameMode == 58) {
                            gameMode = 59;
                        } else if (gameMode == 61) {
                            // Hair mode saves stats[4] and stats[5] so that leaving restores them.
                            stateData[15] = player.stats[4];
                            stateData[16] = player.stats[5];
                            gameMode = 62;
                        } else {
                            gameMode = 40;
                        }
                        stateData[0] = -1;
                        stateData[1] = 0;
                        stateData[2] = 0;
                        stateData[5] = 2;
                        loadStage = 0;
                        break;
                    case 40:
                        if (fire) {
                            gameMode = 41;
                            int colorStat = 7;
                            if (stateData[2] == 1) {
                                colorStat = 9;
                            }
                            stateData[10] = actors[0].stats[colorStat];
                        }
                        break;
                    case 41:
                    case 60:
                    case 64: {
                        SpriteNode fitting = uiSprites[14];
                        // Visible row is list row minus page * 9.
                        int visibleIndex = stateData[1] - stateData[3] * 9;
                        stateData[0] = visibleIndex;
                        fitting.setAnimation(12);
                        fitting.x = stateData[6] << 8;
                        fitting.y = stateData[7] << 8;
                        fitting.paint(g);
                        fitting.advance();
                        stateData[0] = -1;
                        if (gameMode != 64) {
                            shopScreen.paint(g);
                        }
                        cursor.paint(g);
                        cursor.advance();
                        if (fitting.isFrameDone()) {
                            if (gameMode == 64) {
                                // A hair change costs a flat 10, the amount mode 65 shows.
                                if (player.stats[35] >= 10) {
                                    gameMode = 63;
                                    loadStage = 0;
                                    break;
                                }
                                gameMode = 57;
                                nextMode = 62;
                                Actor.showTextId(434);
                                break;
                            }
                            if (gameMode == 60) {
                                player.stats[8] = stateData[11];
                                player.stats[9] = stateData[12];
                                player.stats[6] = stateData[13];
                                player.stats[7] = stateData[14];
                                stateData[1] = 0;
                                gameMode = 59;
                                loadStage = 0;
                                MapView.progress[14] = 1;
                                break;
                            }
                            byte cost = clothesPrices[player.stats[0]][stateData[2]][stateData[1]];
                            if (player.stats[35] >= cost) {
                                gameMode = 42;
                                loadStage = 0;
                                break;
                            }
                            gameMode = 57;
                            nextMode = 40;
                            Actor.showTextId(434);
                        }
                        break;
                    }
                    case 42: {
                        boolean moved = true;
                        // The colour is again row * 8 + shade, and only the row changes. The row
                        // count is frameCount / 8, so 48 frames give 6 rows, wrapping at both
                        // ends.
                        int colorRow = stateData[10] / 8;
                        int shade = stateData[10] % 8;
                        if (keyState[3] < 0) {
                            colorRow--;
                        } else if (keyState[4] < 0) {
                            colorRow++;
                        } else {
                            moved = false;
                        }
                        SpriteSheet sheet;
                        if (stateData[2] == 1) {
                            sheet = partSheets[player.stats[0]][4];
                        } else {
                            sheet = partSheets[player.stats[0]][2];
                        }
                        // Rows are frameCount / 8; 48 frames give 6.
                        int rows = sheet.frameCount / 8;
                        if (colorRow >= rows) {
                            colorRow = 0;
                        }
                        if (colorRow < 0) {
                            colorRow = rows - 1;
                        }
                        stateData[10] = colorRow * 8 + shade;
                        if (moved || loadStage == 0) {
                            stateData[5] = 2;
                            loadStage = 1;
                            shopScreen.setAnimation(0);
                            shopScreen.paint(g);
                        }
                        shopScreen.setAnimation(4 + stateData[2] * 2);
                        shopScreen.paint(g);
                        cursor.setAnimation(15);
                        cursor.paint(g);
                        cursor.advance();
                        if (fire) {
                            gameMode = 43;
                            loadStage = -1;
                        }
                        break;
                    }
                    case 43: {
                        byte cost = clothesPrices[player.stats[0]][stateData[2]][stateData[1]];
                        if (loadStage == -1) {
                            Actor.showPopup(SoundManager.readString(864) + " $" + MapView.formatMoney(cost), (byte) -56);
                            loadStage = 0;
                            break;
                        }
                        updateConfirm(g);
                        if (fire) {
                            if (loadStage == 0) {
                                skipOverlay = true;
                                gameMode = 42;
                                break;
                            }
                            if (loadStage == 1) {
                                // Row 0 is not an item, so the clothing id is the row minus one.
                                int clothesId = stateData[1] - 1;
                                if (stateData[2] == 0) {
                                    Actor.buyClothes(clothesId, -1, (byte) stateData[10]);
                                } else {
                                    Actor.buyClothes(-1, clothesId, (byte) stateData[10]);
                                }
                                gameMode = 56;
                                nextMode = 44;
                                loadStage = -1;
                                frameCounter = 0;
                                // The balance before and after the purchase goes into counters 70
                                // and 71; mode 56 applies counters[71].
                                MapView.counters[70] = player.stats[35];
                                MapView.counters[71] = player.stats[35] - cost;
                            }
                        }
                        break;
                    }
                    case 44:
                        if (loadStage == -1) {
                            Actor.showPopup(SoundManager.readString(863), (byte) -56);
                            loadStage = 0;
                            break;
                        }
                        updateConfirm(g);
                        if (fire) {
                            if (loadStage != 0 && loadStage == 1) {
                                player.stats[8] = stateData[11];
                                player.stats[9] = stateData[12];
                                player.stats[6] = stateData[13];
                                player.stats[7] = stateData[14];
                                MapView.progress[14] = 1;
                            }
                            stateData[1] = 0;
                            gameMode = 40;
                            loadStage = 0;
                            skipOverlay = true;
                        }
                        break;
                    case 45:
                        if (loadStage == -1) {
                            g.setColor(0);
                            g.fillRect(0, 0, 240, 320);
                            initMenu(2, 0, true);
                            menuParams[2] = 830;
                            menuParams[3] = 831;
                            menuValues[0] = 832;
                            menuValues[1] = 833;
                            loadStage = 0;
                            break;
                        }
                        updateMenu(false);
                        drawMenu(g, false, false);
                        if (fire) {
                            g.setColor(0);
                            g.fillRect(0, 0, 240, 320);
                            font.drawString(g, SoundManager.readString(829), 120, 160, 3, 0);
                            int choice;
                            if ((choice = menuParams[0]) == 0) {
                                // progress[0] of 30 or more picks the later location pair, 22 or
                                // 34 instead of 0 or 1.
                                if (MapView.progress[0] >= 30) {
                                    stateData[11] = 22;
                                } else {
                                    stateData[11] = 0;
                                }
                                MapView.loadStep = 0;
                                gameMode = nextMode;
                                break;
                            }
                            if (choice == 1) {
                                if (MapView.progress[0] >= 30) {
                                    stateData[11] = 34;
                                } else {
                                    stateData[11] = 1;
                                }
                                MapView.loadStep = 0;
                                gameMode = nextMode;
                                break;
                            }
                            gameMode = 66;
                        }
                        break;
                    case 46:
                        currentLocation = stateData[11];
                        if (MapView.loadStep == 0) {
                            Actor.replyText = SoundManager.readString(829);
                        }
                        // loadLevel is called each frame until it reports completion.
                        if (MapView.loadLevel(g, currentLocation)) {
                            gameMode = 47;
                            MapView.clearView = true;
                            stateData[0] = -1;
                            stateData[12] = 0;
                            stateData[13] = 0;
                            int offset;
                            for (int entry = 0; entry < 64 && (offset = entry * 17) < upgradeTable.length; entry++) {
                                short location = upgradeTable[offset + 0];
                                short type = upgradeTable[offset + 1];
                                // An object is upgradable here when its type matches the low byte
                                // of objects[obj][0], the location matches, and the upgrade id
                                // equals objects[obj][10].
                                for (int obj = 0; obj < MapView.objectCount; obj++) {
                                    if ((MapView.objects[obj][0] & 0xff) == type && currentLocation == location
                                            && upgradeTable[offset + 2] == MapView.objects[obj][10]) {
                                        int count = stateData[13];
                                        upgradeSlots[count * 2 + 0] = obj;
                                        upgradeSlots[count * 2 + 1] = upgradeTable[offset + 2];
                                        stateData[13]++;
                                    }
                                }
                            }
                            screenId = 20;
                            MapView.redraw(g, true, true);
                            screenId = 22;
                            MapView.drawObjects(g, false);
                            MapView.drawHud(g, false);
                            Actor.replyText = null;
                            break;
                        }
                        if (MapView.loadStep == 1) {
                            g.setClip(0, 0, 240, 320);
                            font.drawString(g, Actor.replyText, 120, 160, 3, 0);
                        }
                        break;
                    case 47: {
                        short objX = MapView.objects[MapView.selectedItem][1];
                        short objY = MapView.objects[MapView.selectedItem][2];
                        MapView.centerOn(objX, objY, player.position);
                        followActor(player);
                        MapView.drawMap(g);
                        MapView.clearView = false;
                        // Screen position is world minus camera, with the play area starting at y
                        // 38, in fixed point.
                        objectSprite.x = objX - MapView.cameraX + 0 << 8;
                        objectSprite.y = objY - MapView.cameraY + 38 << 8;
                        int[] bounds = objectSprite.getBounds();
                        SpriteNode arrow;
                        (arrow = uiSprites[2]).x = bounds[2] + bounds[0] >> 1;
                        arrow.y = bounds[1];
                        arrow.setAnimation(27);
                        arrow.paint(g);
                        arrow.advance();
                        // The outline blinks, and is skipped for bounds of zero width.
                        if (animTimer % 4L < 2L && bounds[2] - bounds[0] != 0) {
                            int[] outline = objectSprite.getBounds();
                            g.setColor(16711680);
                            g.drawRect(outline[0] >> 8, outline[1] >> 8, outline[2] - outline[0] >> 8, outline[3] - outline[1] >> 8);
                        }
                        if (keyState[3] < 0) {
                            MapView.drawnX = -1000;
                            MapView.clearView = true;
                            stateData[12]--;
                        }
                        if (keyState[4] < 0) {
                            MapView.drawnX = -1000;
                            MapView.clearView = true;
                            stateData[12]++;
                        }
                        if (stateData[12] < 0) {
                            stateData[12] = stateData[13] - 1;
                        }
                        if (stateData[12] >= stateData[13]) {
                            stateData[12] = 0;
                        }
                        // Back returns to the location menu of the upgrade shop.
                        if (keyState[13] < 0 || keyState[11] < 0) {
                            SoundManager.playOnce(3);
                            gameMode = 45;
                            nextMode = 46;
                            loadStage = -1;
                        }
                        if (fire) {
                            // The original state byte is kept in stateData[18]. Every cancel path
                            // below writes it back, so a preview never becomes permanent without
                            // payment.
                            stateData[18] = variant;
                            gameMode = 48;
                        }
                        break;
                    }
                    case 48: {
                        int levels = MapView.objectAttr(MapView.objects[MapView.selectedItem][0], 3, -1);
                        // A negative price marks a level that is not on offer. Such levels are
                        // skipped when the screen opens and when stepping left or right.
                        while (upgradeTable[row * 17 + 3 + level] < 0) {
                            if (++level >= levels) {
                                level = 0;
                            }
                        }
                        shopScreen.setAnimation(16);
                        shopScreen.paint(g);
                        highlight.x = shopScreen.x;
                        highlight.y = shopScreen.y;
                        highlight.setAnimation(18);
                        highlight.paint(g);
                        highlight.advance();
                        shopScreen.setAnimation(19);
                        shopScreen.paint(g);
                        if (keyState[13] < 0) {
                            SoundManager.playOnce(3);
                            upgradeStates[upgradeId - 1] = (byte) stateData[18];
                            gameMode = 47;
                            break;
                        }
                        if (!fire && keyState[14] >= 0) {
                            if (keyState[3] < 0) {
                                do {
                                    if (--level < 0) {
                                        level = levels - 1;
                                    }
                                } while (upgradeTable[row * 17 + 3 + level] < 0);
                            }
                            if (keyState[4] < 0) {
                                do {
                                    if (++level >= levels) {
                                        level = 0;
                                    }
                                } while (upgradeTable[row * 17 + 3 + level] < 0);
                            }
                            // Only the low nibble changes here, so the palette chosen in mode 49
                            // is kept.
                            upgradeStates[upgradeId - 1] &= 0xf0;
                            upgradeStates[upgradeId - 1] |= level;
                            break;
                        }
                        gameMode = 49;
                        break;
                    }
                    case 49: {
                        shopScreen.setAnimation(16);
                        shopScreen.paint(g);
                        shopScreen.setAnimation(19);
                        shopScreen.paint(g);
                        highlight.x = shopScreen.x;
                        highlight.y = shopScreen.y;
                        highlight.setAnimation(20);
                        highlight.paint(g);
                        highlight.advance();
                        if (keyState[3] < 0 || keyState[4] < 0) {
                            if (keyState[3] < 0) {
                                palette--;
                            }
                            if (keyState[4] < 0) {
                                palette++;
                            }
                            // Palette count is frameCount / 3, wrapping at both ends.
                            if (palette >= objectSprite.sheet.frameCount / 3) {
                                palette = 0;
                            } else if (palette < 0) {
                                palette = objectSprite.sheet.frameCount / 3 - 1;
                            }
                            upgradeStates[upgradeId - 1] &= 0xf;
                            upgradeStates[upgradeId - 1] |= palette << 4;
                            // After switching palette, images are freed for every palette not used
                            // by this object or by another object on the same sheet. Only the new
                            // palette and those still shown elsewhere stay loaded.
                            byte[] inUse = new byte[objectSprite.sheet.images.length];
                            objectSprite.sheet.loadImages(palette, 0, -1, -1, palette);
                            inUse[palette] = 1;
                            for (int obj = 0; obj < MapView.objectSprites.length; obj++) {
                                SpriteNode other;
                                short otherPalette;
                                if ((other = MapView.objectSprites[obj]) != null && other.sheet == objectSprite.sheet
                                        && (otherPalette = MapView.objects[obj][4]) >= 0) {
                                    inUse[otherPalette] = 1;
                                }
                            }
                            for (int index = 0; index < objectSprite.sheet.images.length; index++) {
                                if (inUse[index] == 0) {
                                    objectSprite.sheet.images[index] = null;
                                }
                            }
                            System.gc();
                        }
                        if (keyState[13] < 0) {
                            SoundManager.playOnce(3);
                            upgradeStates[upgradeId - 1] = (byte) stateData[18];
                            gameMode = 48;
                        }
                        if (!fire && keyState[14] >= 0) {
                            break;
                        }
                        gameMode = 50;
                        loadStage = -1;
                        break;
                    }
                    case 50: {
                        int cost = stateData[19];
                        if (player.stats[35] < cost) {
                            if (loadStage == -1) {
                                Actor.showTextId(434);
                                loadStage = 0;
                            }
                            Actor.drawMessage(g);
                            if (fire) {
                                upgradeStates[upgradeId - 1] = (byte) stateData[18];
                                Actor.messages.removeAllElements();
                                gameMode = 47;
                            }
                            break;
                        }
                        if (loadStage == -1) {
                            Actor.showPopup(SoundManager.readString(864) + " $" + MapView.formatMoney(cost), (byte) -56);
                            loadStage = 0;
                            break;
                        }
                        updateConfirm(g);
                        if (fire) {
                            if (loadStage == 0) {
                                upgradeStates[upgradeId - 1] = (byte) stateData[18];
                                gameMode = 47;
                                break;
                            }
                            if (loadStage == 1) {
                                // Buying takes the cost from stats[35], stores the palette in
                                // objects[..][4], and recomputes the size and bounds.
                                player.stats[35] -= cost;
                                gameMode = 47;
                                short[] object;
                                (object = MapView.objects[MapView.selectedItem])[4] = (short) objectSprite.sheet.palette;
                                MapView.objectWidth[MapView.selectedItem] = (byte) MapView.objectAttr(object[0], 1, object[3]);
                                MapView.objectHeight[MapView.selectedItem] = (byte) MapView.objectAttr(object[0], 2, object[3]);
                                objectSprite.x = object[1] << 8;
                                objectSprite.y = object[2] << 8;
                                int[] bounds = objectSprite.getBounds();
                                // Bounds are fixed point, so >> 8 turns them into pixels.
                                MapView.objectBounds[MapView.selectedItem][0] = bounds[0] >> 8;
                                MapView.objectBounds[MapView.selectedItem][1] = bounds[1] >> 8;
                                MapView.objectBounds[MapView.selectedItem][2] = bounds[2] >> 8;
                                MapView.objectBounds[MapView.selectedItem][3] = bounds[3] >> 8;
                                MapView.drawHud(g, false);
                                MapView.drawnX = -1000;
                                MapView.clearView = true;
                                drawing = true;
                            }
                        }
                        break;
                    }
                    case 52:
                        currentLocation = stateData[11];
                        if (MapView.loadLevel(g, currentLocation)) {
                            gameMode = 53;
                            MapView.clearView = true;
                            stateData[0] = -1;
                            screenId = 20;
                            MapView.redraw(g, true, true);
                            screenId = 22;
                            MapView.drawObjects(g, false);
                            MapView.drawHud(g, false);
                            followActor(player);
                            MapView.drawMap(g);
                            MapView.clearView = false;
                            int base = MapView.playerSlot * 4;
                            // outfitData holds 4 bytes per player slot: top, top colour, bottom,
                            // bottom colour. The originals are copied into stateData[11] to [14]
                            // so a declined purchase can restore them.
                            stateData[11] = outfitData[base + 0] & 0xff;
                            stateData[12] = outfitData[base + 1] & 0xff;
                            stateData[13] = outfitData[base + 2] & 0xff;
                            stateData[14] = outfitData[base + 3] & 0xff;
                            stateData[15] = 0;
                            loadStage = 0;
                        }
                        break;
                    case 53: {
                        if (loadStage == -1) {
                            MapView.clearView = true;
                            MapView.drawMap(g);
                            MapView.clearView = false;
                            loadStage = 0;
                        }
                        shopScreen.setAnimation(16);
                        shopScreen.paint(g);
                        shopScreen.setAnimation(19);
                        shopScreen.paint(g);
                        highlight.x = shopScreen.x;
                        highlight.y = shopScreen.y;
                        // stateData[15] 0 means picking a garment, 1 means picking its colour.
                        if (stateData[15] == 1) {
                            highlight.setAnimation(20);
                        } else {
                            highlight.setAnimation(17);
                        }
                        highlight.paint(g);
                        highlight.advance();
                        int base = MapView.playerSlot * 4;
                        int top = outfitData[base + 0] & 0xff;
                        int topColor = outfitData[base + 1] & 0xff;
                        if (keyState[13] < 0) {
                            SoundManager.playOnce(3);
                            if (stateData[15] == 0) {
                                gameMode = 45;
                                nextMode = 52;
                                loadStage = -1;
                                // Back from choosing a garment restores only the top.
                                outfitData[base + 0] = (byte) stateData[11];
                                outfitData[base + 1] = (byte) stateData[12];
                                break;
                            }
                            stateData[15] = 0;
                            break;
                        }
                        if (!fire && keyState[14] >= 0) {
                            int entry = -1;
                            // upperWearTable has rows of 23: [0] id, [1] price, [2] default
                            // colour, [3] to [22] up to 20 colours. Negative colours are unused.
                            int entries = upperWearTable.length / 23;
                            for (int pos = 0; pos < upperWearTable.length; pos += 23) {
                                if (upperWearTable[pos + 0] == top) {
                                    entry = pos / 23;
                                    break;
                                }
                            }
                            // The price of the selected top, stored in stateData[16], is what mode
                            // 55 charges.
                            stateData[16] = upperWearTable[entry * 23 + 1];
                            boolean moved = true;
                            int oldTop = -1;
                            int oldColor = -1;
                            if (stateData[15] == 1) {
                                int colorPos = -1;
                                int colorCount = 0;
                                for (int index = 0; index < 20; index++) {
                                    int color;
                                    if ((color = upperWearTable[entry * 23 + 3 + index]) >= 0) {
                                        colorCount++;
                                    }
                                    if (topColor == color) {
                                        colorPos = index;
                                    }
                                }
                                if (keyState[3] < 0) {
                                    colorPos--;
                                } else if (keyState[4] < 0) {
                                    colorPos++;
                                } else {
                                    moved = false;
                                }
                                if (moved) {
                                    oldTop = top;
                                    oldColor = topColor;
                                    if (colorPos < 0) {
                                        colorPos = colorCount - 1;
                                    }
                                    if (colorPos >= colorCount) {
                                        colorPos = 0;
                                    }
                                    int newColor = upperWearTable[entry * 23 + 3 + colorPos];
                                    outfitData[base + 1] = (byte) newColor;
                                }
                            } else {
                                if (keyState[3] < 0) {
                                    entry--;
                                } else if (keyState[4] < 0) {
                                    entry++;
                                } else {
                                    moved = false;
                                }
                                if (entry < 0) {
                                    entry = entries - 1;
                                }
                                if (entry >= entries) {
                                    entry = 0;
                                }
                                if (moved) {
                                    oldTop = top;
                                    oldColor = topColor;
                                    int newTop = upperWearTable[entry * 23 + 0];
                                    int defaultColor = upperWearTable[entry * 23 + 2];
                                    outfitData[base + 0] = (byte) newTop;
                                    // Going back to the original top also restores its original
                                    // colour.
                                    if (newTop == stateData[11]) {
                                        outfitData[base + 1] = (byte) stateData[12];
                                    } else {
                                        outfitData[base + 1] = (byte) defaultColor;
                                    }
                                }
                            }
                            if (moved) {
                                // A top uses two consecutive frames, top and top + 1. Both are
                                // dropped and reloaded in the new colour.
                                for (int half = 0; half < 2; half++) {
                                    if (oldTop != -1 && oldColor != -1) {
                                        MapView.sheets[0].images[oldColor][oldTop + half] = null;
                                    }
                                    MapView.sheets[0].loadImages(outfitData[base + 1] & 0xff, (outfitData[base + 0] & 0xff) + half,
                                            (outfitData[base + 0] & 0xff) + half, -1, outfitData[base + 1] & 0xff);
                                    System.gc();
                                }
                            }
                            break;
                        }
                        if (stateData[15] == 0) {
                            stateData[15] = 1;
                            break;
                        }
                        stateData[15] = 0;
                        gameMode = 54;
                        break;
                    }
                    case 54: {
                        shopScreen.setAnimation(16);
                        shopScreen.paint(g);
                        shopScreen.setAnimation(19);
                        shopScreen.paint(g);
                        if (stateData[15] == 1) {
                            highlight.setAnimation(20);
                        } else {
                            highlight.setAnimation(18);
                        }
                        highlight.paint(g);
                        highlight.advance();
                        int base = MapView.playerSlot * 4;
                        int bottom = outfitData[base + 2] & 0xff;
                        int bottomColor = outfitData[base + 3] & 0xff;
                        if (keyState[13] < 0) {
                            SoundManager.playOnce(3);
                            if (stateData[15] == 0) {
                                stateData[15] = 1;
                                gameMode = 53;
                                break;
                            }
                            stateData[15] = 0;
                            break;
                        }
                        if (fire) {
                            if (stateData[15] == 0) {
                                stateData[15] = 1;
                                break;
                            }
                            gameMode = 55;
                            loadStage = -1;
                            break;
                        }
                        int entry = -1;
                        // lowerWearTable has rows of 22: [0] id, [1] default colour, [2] to [21]
                        // colours.
                        int entries = lowerWearTable.length / 22;
                        for (int pos = 0; pos < lowerWearTable.length; pos += 22) {
                            if (lowerWearTable[pos + 0] == bottom) {
                                entry = pos / 22;
                                break;
                            }
                        }
                        boolean moved = true;
                        int oldBottom = -1;
                        int oldColor = -1;
                        if (stateData[15] == 0) {
                            if (keyState[3] < 0) {
                                entry--;
                            } else if (keyState[4] < 0) {
                                entry++;
                            } else {
                                moved = false;
                            }
                            if (entry < 0) {
                                entry = entries - 1;
                            }
                            if (entry >= entries) {
                                entry = 0;
                            }
                            if (moved) {
                                oldBottom = bottom;
                                oldColor = bottomColor;
                                int newBottom = lowerWearTable[entry * 22 + 0];
                                int defaultColor = lowerWearTable[entry * 22 + 1];
                                outfitData[base + 2] = (byte) newBottom;
                                if (newBottom == stateData[13]) {
                                    outfitData[base + 3] = (byte) stateData[14];
                                } else {
                                    outfitData[base + 3] = (byte) defaultColor;
                                }
                            }
                        } else {
                            int colorPos = -1;
                            int colorCount = 0;
                            for (int index = 0; index < 20; index++) {
                                int color;
                                if ((color = lowerWearTable[entry * 22 + 2 + index]) >= 0) {
                                    colorCount++;
                                }
                                if (bottomColor == color) {
                                    colorPos = index;
                                }
                            }
                            if (keyState[3] < 0) {
                                colorPos--;
                            } else if (keyState[4] < 0) {
                                colorPos++;
                            } else {
                                moved = false;
                            }
                            if (moved) {
                                oldBottom = bottom;
                                oldColor = bottomColor;
                                if (colorPos < 0) {
                                    colorPos = colorCount - 1;
                                }
                                if (colorPos >= colorCount) {
                                    colorPos = 0;
                                }
                                int newColor = lowerWearTable[entry * 22 + 2 + colorPos];
                                outfitData[base + 3] = (byte) newColor;
                            }
                        }
                        if (moved) {
                            if (oldBottom != -1 && oldColor != -1) {
                                // A bottom uses a single frame.
                                MapView.sheets[0].images[oldColor][oldBottom] = null;
                            }
                            MapView.sheets[0].loadImages(outfitData[base + 3] & 0xff, outfitData[base + 2] & 0xff,
                                    outfitData[base + 2] & 0xff, -1, outfitData[base + 3] & 0xff);
                            System.gc();
                        }
                        break;
                    }
                    case 55: {
                        int cost = stateData[16];
                        if (player.stats[35] < cost) {
                            if (loadStage == -1) {
                                Actor.showTextId(434);
                                loadStage = 0;
                            }
                            Actor.drawMessage(g);
                            if (fire) {
                                Actor.messages.removeAllElements();
                                gameMode = 53;
                            }
                        } else if (loadStage == -1) {
                            Actor.showPopup(SoundManager.readString(864) + " $" + MapView.formatMoney(cost), (byte) -56);
                            loadStage = 0;
                        } else {
                            updateConfirm(g);
                            if (fire) {
                                if (loadStage == 0) {
                                    gameMode = 53;
                                } else if (loadStage == 1) {
                                    player.stats[35] -= cost;
                                    gameMode = 66;
                                }
                            }
                        }
                        if (gameMode == 53) {
                            // purchase declined: put the original outfit back
                            loadStage = -1;
                            int base = MapView.playerSlot * 4;
                            int top = outfitData[base + 0] & 0xff;
                            int topColor = outfitData[base + 1] & 0xff;
                            outfitData[base + 0] = (byte) stateData[11];
                            outfitData[base + 1] = (byte) stateData[12];
                            for (int half = 0; half < 2; half++) {
                                if (top != -1 && topColor != -1) {
                                    MapView.sheets[0].images[topColor][top + half] = null;
                                }
                                MapView.sheets[0].loadImages(outfitData[base + 1] & 0xff, (outfitData[base + 0] & 0xff) + half,
                                        (outfitData[base + 0] & 0xff) + half, -1, outfitData[base + 1] & 0xff);
                            }
                            int bottom = outfitData[base + 2] & 0xff;
                            int bottomColor = outfitData[base + 3] & 0xff;
                            outfitData[base + 2] = (byte) stateData[13];
                            outfitData[base + 3] = (byte) stateData[14];
                            if (bottom != -1 && bottomColor != -1) {
                                MapView.sheets[0].images[bottomColor][bottom] = null;
                            }
                            MapView.sheets[0].loadImages(outfitData[base + 3] & 0xff, outfitData[base + 2] & 0xff,
                                    outfitData[base + 2] & 0xff, -1, outfitData[base + 3] & 0xff);
                            System.gc();
                        }
                        break;
                    }
                    case 56:
                        // Applies the balance that mode 43 stored in counters[71].
                        player.stats[35] = MapView.counters[71];
                        loadStage = -1;
                        gameMode = nextMode;
                        nextMode = -1;
                        break;
                    case 57:
                        Actor.drawMessage(g);
                        if (fire) {
                            gameMode = nextMode;
                            loadStage = 0;
                        }
                        break;
                    case 59:
                        if (fire) {
                            gameMode = 60;
                        }
                        break;
                    case 62:
                        if (fire) {
                            gameMode = 64;
                        }
                        break;
                    case 63: {
                        boolean moved = true;
                        // Hair styles wrap within 0 to frameCount - 1.
                        int styles = partSheets[player.stats[0]][5].frameCount;
                        int style = player.stats[5];
                        if (keyState[3] < 0) {
                            style--;
                        } else if (keyState[4] < 0) {
                            style++;
                        } else {
                            moved = false;
                        }
                        if (style < 0) {
                            style = styles - 1;
                        }
                        if (style >= styles) {
                            style = 0;
                        }
                        player.stats[5] = style;
                        if (moved || loadStage == 0) {
                            stateData[5] = 2;
                            loadStage = 1;
                            shopScreen.setAnimation(1);
                            shopScreen.paint(g);
                        }
                        cursor.setAnimation(15);
                        cursor.paint(g);
                        cursor.advance();
                        if (fire) {
                            gameMode = 65;
                            loadStage = -1;
                        }
                        // Back, up or down cancel the hair change and restore stats[5].
                        if (keyState[13] >= 0 && keyState[1] >= 0 && keyState[2] >= 0) {
                            break;
                        }
                        SoundManager.playOnce(3);
                        gameMode = 62;
                        // The press is cleared so the back check below does not also leave the
                        // shop from mode 62.
                        keyState[13] = 0;
                        player.stats[5] = stateData[16];
                        break;
                    }
                    case 65:
                        if (loadStage == -1) {
                            Actor.showPopup(SoundManager.readString(864) + " $" + MapView.formatMoney(10), (byte) -56);
                            loadStage = 0;
                            break;
                        }
                        updateConfirm(g);
                        if (fire) {
                            if (loadStage == 0) {
                                player.stats[5] = stateData[16];
                                gameMode = 63;
                                break;
                            }
                            if (loadStage == 1) {
                                gameMode = 66;
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Overlay animation 3 is drawn in the list and choice modes, except on their first
                // frame.
                if (shopScreen != null && !skipOverlay && loadStage != 0
                        && (gameMode == 59 || gameMode == 62 || gameMode == 63 || gameMode > 39 && gameMode < 43)) {
                    int anim = shopScreen.animation;
                    shopScreen.setAnimation(3);
                    shopScreen.paint(g);
                    shopScreen.setAnimation(anim);
                }
                // From colour or hair choice, back, up or down return to the list.
                if (gameMode != 40 && gameMode != 59 && gameMode != 62) {
                    if ((gameMode == 42 || gameMode == 63) && (keyState[13] < 0 || keyState[1] < 0 || keyState[2] < 0)) {
                        SoundManager.playOnce(3);
                        if (gameMode == 42) {
                            gameMode = 40;
                            loadStage = 0;
                        } else {
                            gameMode = 62;
                        }
                    }
                } else if (keyState[13] < 0) {
                    SoundManager.playOnce(3);
                    if (gameMode != 40 && gameMode != 59) {
                        if (gameMode == 62) {
                            player.stats[4] = stateData[15];
                            player.stats[5] = stateData[16];
                        }
                    } else {
                        Actor.restoreLook();
                    }
                    gameMode = 66;
                }
                if (gameMode == 66) {
                    // leaving the shop: release its resources one step per frame
                    if (gfxSets[4] != null) {
                        loadStage = 0;
                        gfxSets[4] = null;
                        uiSprites[13] = null;
                        uiSprites[14] = null;
                        uiSprites[15] = null;
                        uiSprites[16] = null;
                    } else if (loadStage == 1) {
                        Actor.reloadGraphics(true);
                    } else if (loadStage == 2) {
                        partSheets[0] = null;
                        partSheets[1] = null;
                    } else if (loadStage == 3) {
                        MapView.unloadObjects();
                    } else if (loadStage == 4) {
                        if (MapView.sheets[0] != null) {
                            MapView.sheets[0].releaseImages();
                            MapView.sheets[0].dispose();
                            MapView.sheets[0] = null;
                        }
                    } else if (loadStage == 5) {
                        for (int index = 3; index < MapView.sheets.length; index++) {
                            if (MapView.sheets[index] != null) {
                                MapView.sheets[index].releaseImages();
                                MapView.sheets[index].dispose();
                                MapView.sheets[index] = null;
                            }
                        }
                    } else if (loadStage == 6) {
                        MapView.unloadTiles();
                    } else if (loadStage == 7) {
                        currentLocation = savedLocation;
                        setState(12);
                        gameMode = 20;
                        nextMode = -1;
                        stateTimer = 0;
                        MapView.loadStep = 0;
                    }
                    // Stage 7 is not advanced further, so the hand-over to the game screen happens
                    // only once.
                    if (loadStage != 7) {
                        loadStage++;
                    }
                }
                break;
            }
            case 23:
                if (runMenu(30, 2)) {
                    setState(10);
                    loadStage = -1;
                }
                g.setColor(8421504);
                g.setFont(largeFont);
                g.drawString(freeTrialStr[languageIndex], 2, 1, 20);
                break;
            case 24: {
                if (loadStage == -1) {
                    // loadStage counts the pixels the text has scrolled up. 640 is already past
                    // 320 + frameCounter (0), so the first frame renders the first page at once.
                    // gameMode alternates between text ids 0 and 1; starting from -1, the first
                    // increment gives 0.
                    loadStage = 640;
                    gameMode = -1;
                    stateTimer = 0;
                    frameCounter = 0;
                    SoundManager.loadTable("/3", 2);
                    SoundManager.closeResource();
                    MapView.mapBuffer = Image.createImage(240, 320);
                    MapView.mapGraphics = MapView.mapBuffer.getGraphics();
                }
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                // A page is finished once it has scrolled 320 plus its own height, which puts it
                // fully above the top edge. The next text is then drawn into the off-screen buffer
                // and scrolling restarts from 0.
                if (loadStage >= 320 + frameCounter) {
                    stateTimer = 0;
                    loadStage = 0;
                    gameMode++;
                    if (gameMode == 2) {
                        gameMode = 0;
                    }
                    Graphics buffer;
                    (buffer = MapView.mapGraphics).setColor(0);
                    buffer.fillRect(0, 0, 240, 320);
                    String text = SoundManager.readString(gameMode);
                    font.measure(text);
                    frameCounter = SpriteSheet.textHeight;
                    font.drawString(buffer, text, 120, 0, 17, 0);
                }
                boolean holding = false;
                // pause the scrolling text while it is centred on screen
                if (stateTimer < 1500 && 320 - loadStage + frameCounter / 2 <= 160) {
                    stateTimer += 83;
                    loadStage = 320 + frameCounter / 2 - 160;
                    holding = true;
                }
                font.drawString(g, SoundManager.readString(3), 238, 314, 40, 0);
                gfxSets[3].drawFrame(g, 31, 0, 223, 318, 0, 0, 0);
                g.setClip(0, 0, 240, 302);
                g.drawImage(MapView.mapBuffer, 0, 320 - loadStage, 20);
                if (!holding) {
                    // The text scrolls 5 pixels per frame when not paused.
                    loadStage += 5;
                }
                // The right key returns to the main menu and restores text table 1.
                if (keyState[13] < 0) {
                    loadStage = -1;
                    gameMode = -1;
                    stateTimer = -1;
                    setState(10);
                    SoundManager.loadTable("/3", 1);
                    SoundManager.closeResource();
                    MapView.mapBuffer = null;
                    MapView.mapGraphics = null;
                }
                break;
            }
            case 25: {
                // Two pages of text. The left key shows the next page, wrapping around; the right
                // key returns to the menu.
                short[] pages = {754, 755};
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                if (loadStage == -1) {
                    loadStage = 0;
                    SoundManager.loadTable("/3", 0);
                    SoundManager.closeResource();
                }
                font.drawString(g, Actor.wrapText(SoundManager.readString(pages[loadStage]), 192), 120, 160, 3, 0);
                font.drawString(g, SoundManager.readString(794), 238, 314, 40, 0);
                gfxSets[3].drawFrame(g, 31, 0, 223, 318, 0, 0, 0);
                font.drawString(g, SoundManager.readString(906), 1, 314, 36, 0);
                gfxSets[3].drawFrame(g, 31, 0, 17, 318, 0, 0, 0);
                if (keyState[14] < 0) {
                    loadStage++;
                    loadStage %= pages.length;
                }
                if (keyState[13] < 0) {
                    loadStage = -1;
                    setState(10);
                    SoundManager.loadTable("/3", 1);
                    SoundManager.closeResource();
                }
                break;
            }
            default:
                break;
        }
        if (screenId > 11) {
            g.setColor(0);
            g.fillRect(0, 0, 15, 2);
        }
    }
}
