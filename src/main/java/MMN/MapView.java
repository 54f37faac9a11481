package MMN;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The city view: camera, map buffer, objects and items of the current location, the game clock
 * and the progress bytes. Members are those PlayerCanvas uses.
 */
final class MapView {
    static boolean clearView;
    static boolean fullRedraw;
    static boolean tutorial;
    static boolean reachedX;
    static boolean reachedY;
    static boolean resetPending;
    static boolean isHidden;
    static int drawnX = -10000;
    static int drawnY = -10000;
    static int cameraX;
    static int cameraY;
    static int selectedActor = -1;
    static int selectedItem = -1;
    static int selectedEvent = -1;
    static int dialogueActor;
    static int dialogueIndex;
    static int destX;
    static int destY;
    static int loadStep;
    static int activeArea = -1;
    static int hoverIndex = -1;
    static int objectCount;
    static int animIndex;
    static int mapBufferWidth;
    static int mapBufferHeight;
    static Image mapBuffer;
    static Graphics mapGraphics;
    static long gameTime;
    static long dayEnd;
    static long timeScale = 100;
    // [24] meeting location, [25] contact (-1 none), [29] questionnaire, [31] 0 = map allowed.
    static byte[] progress;
    static byte[] itemFlags;
    static int[] itemSlots;
    static long[] lastUse;
    static int[] categoryIndex;
    static byte[] itemEffects;
    static byte[] menuTree;
    // Per object: [0] type, [1] x, [2] y, [3] variant, [4] palette or command, [10] upgrade id.
    static short[][] objects;
    static short[][] targets;
    static SpriteNode[] objectSprites;
    static int[][] objectBounds;
    static byte[] objectWidth;
    static byte[] objectHeight;
    static SpriteSheet[] sheets;
    static int[] counters = new int[72];
    static Image snapshot;
    // Released at exit only.
    static byte[] tileLayer;
    static byte[] mapObjects;
    static byte[] layerA;
    static byte[] layerB;
    static byte[] layerC;
    static byte[] tiles;
    static byte[][] tileData;
    static byte[] tileIndex;
    static byte[] collision;
    static byte[] spawns;
    static byte[] paths;
    static byte[] triggers;
    static byte[] doors;
    static byte[] items;
    static byte[] enemies;
    static byte[] exits;
    static byte[] cameraData;
    static byte[] scripts;
    static byte[] events;
    static byte[] moveTable;
    static short[][] shortLayers;
    static int[] palette;
    static byte[] mask;
    static byte[] cursor;
    static byte[] scrollData;
    static byte[] flags;
    static byte[] animData;
    static byte[] cells;
    static byte[] widths;
    static byte[] heights;
    static byte[] offsets;
    static byte[] sizes;
    static byte[] counts;
    static byte[] links;
    static String[] names;
    static int[][] indices;

    /**
     * Loads the font and the UI sheets from /2 (entry 0 the font, entries 1..4 gfxSets 0..3) and
     * makes the UI sprite nodes; uiSprites[5] draws from gfxSets[3], the others from gfxSets[1].
     */
    static void loadGraphics(boolean first) {
        SoundManager.openResource("/2");
        SpriteSheet[] font = new SpriteSheet[1];
        PlayerCanvas.loadSprite(0, font, 0, false, false, -1, false);
        PlayerCanvas.font = font[0];
        PlayerCanvas.gfxSets = new SpriteSheet[6];
        for (int i = 0; i < 4; i++) {
            PlayerCanvas.loadSprite(1 + i, PlayerCanvas.gfxSets, i, true, false, -1, false);
        }
        SoundManager.closeResource();
        PlayerCanvas.uiSprites = new SpriteNode[20];
        for (int i = 0; i < PlayerCanvas.uiSprites.length; i++) {
            PlayerCanvas.uiSprites[i] = new SpriteNode(PlayerCanvas.gfxSets[i == 5 ? 3 : 1], 0, 0, null);
            PlayerCanvas.uiSprites[i].frameIndex = -1;
        }
    }

    static void initTables() {
    }

    static void initCamera() {
    }

    static void initTimers() {
    }

    static void initEvents() {
    }

    static void initView() {
    }

    static boolean loadLevel(Graphics g, int location) {
        return true;
    }

    static void resetObjects(boolean keep) {
    }

    static void unloadObjects() {
    }

    static void unloadTiles() {
    }

    static void reset() {
    }

    static void setActive(boolean active) {
    }

    static void resetState(int state) {
    }

    static void redraw(Graphics g, boolean full, boolean hud) {
    }

    static void prepareView() {
    }

    static void drawMap(Graphics g) {
    }

    static void finishView() {
    }

    static void drawObjects(Graphics g, boolean animate) {
    }

    static void drawCharacters(Graphics g) {
    }

    static void drawHud(Graphics g, boolean item) {
    }

    static void drawEventMarker(Graphics g, Object a, boolean b, boolean c, boolean d, Object e) {
    }

    static void drawActionMenu(Graphics g, int mode) {
    }

    static void drawSubMenu(Graphics g, boolean open) {
    }

    static void drawItemInfo(Graphics g) {
    }

    static void drawItemIcon(Graphics g, int item, int x, int y, int anchor) {
    }

    static void openMenu(Graphics g, int mode) {
    }

    static void openActorMenu(Graphics g, boolean open) {
    }

    static void selectItem(int item) {
    }

    static void useItem(int item, boolean apply) {
    }

    static boolean updatePanel(boolean a, boolean b) {
        return false;
    }

    static void updateExploration() {
    }

    static void walkStep() {
    }

    static void clearSelection() {
    }

    static boolean checkItemAt(int x, int y) {
        return false;
    }

    static void checkActorAt(int x, int y) {
    }

    static int tileFlags(int x, int y) {
        return 0;
    }

    static int applyEffects(Actor actor, byte[] data, int offset, boolean a, boolean b) {
        return 0;
    }

    static int itemAttr(int item, int attr) {
        return 0;
    }

    static int categoryAttr(int category, int attr) {
        return 0;
    }

    static int objectAnim(short type, int level) {
        return 0;
    }

    static int objectAttr(short type, int attr, int variant) {
        return 0;
    }

    static int menuOffset(byte a, byte b) {
        return 0;
    }

    static int findContact(byte key) {
        return -1;
    }

    static String formatMoney(int value) {
        return "" + value;
    }

    static String formatTime(long time, boolean seconds) {
        return "";
    }

    static boolean isMorning() {
        return false;
    }

    static boolean isNight() {
        return false;
    }

    static boolean isEvening() {
        return false;
    }

    static void centerOn(short x, short y, int[] out) {
    }

    static void toCell(int x, int y, int[] out) {
    }

    static int hitTest(int[] cell) {
        return -1;
    }

    static int findTarget(int[] cell) {
        return -1;
    }
}
