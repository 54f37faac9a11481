package MMN;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The city view: camera, map buffer, objects and items of the current location, the game clock
 * and the progress bytes. Members are those PlayerCanvas uses.
 * Rooms (/5 entry 2 + location, res/mmn_world.py) are isometric cell grids. Positions are
 * fixed point: a cell is 4096 units (16 << 8) on each axis; on screen a cell is a 44 x 22 diamond.
 * The map buffer holds the 240 x 240 play area, drawn at y 38; cameraX/Y is the map pixel at its
 * top left.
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
    // Game time in ms; 1000 is one minute of the clock.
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
    // Per object: [0] type, [1] x, [2] y (map pixels of its cell's centre), [3] variant, [4] palette
    // or command, [5] cell x, [6] cell y, [10] upgrade id (home furniture, 1..64).
    static short[][] objects;
    // Camera targets, one a band of the room: [0] band, [1] cameraX, [2] cameraY.
    static short[][] targets;
    static SpriteNode[] objectSprites;
    static int[][] objectBounds;
    static byte[] objectWidth;
    static byte[] objectHeight;
    // [0] room tiles, [1] objects.
    static SpriteSheet[] sheets;
    static int[] counters = new int[72];
    static Image snapshot;
    // Released at exit only.
    static byte[] tileLayer;
    static byte[] mapObjects;
    static byte[] layerA;
    static byte[] layerB;
    static byte[] layerC;
    // The room's tile bytes: low 4 bits floor frame, 0x10 seat, 0x20 dance floor, 0x40 wall, 0x80 blocked.
    static byte[] tiles;
    static byte[][] tileData;
    // The room: {w, h, floor palette, start x, start y}.
    static byte[] tileIndex;
    static byte[] collision;
    static byte[] spawns;
    static byte[] paths;
    static byte[] triggers;
    static byte[] doors;
    // Items, 6 bytes each: u16 label, object type, hero animation, shop mode, category (res/mmn_world.py).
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
    // Item categories, 6 bytes each: [2] minutes a use takes, [4] minutes before the next use.
    static byte[] categories;
    // Object types, 4 bytes each: width, height (cells), levels of upgrades, 0.
    static byte[] objectTypes;
    static byte[] heights;
    static byte[] offsets;
    static byte[] sizes;
    static byte[] counts;
    static byte[] links;
    static String[] names;
    static int[][] indices;

    /**
     * Loads the font and the UI sheets from /2 (entry 0 the font, entries 1..4 gfxSets 0..3) and
     * makes the UI sprite nodes; uiSprites[5] draws from gfxSets[3], the others from gfxSets[2].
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
            PlayerCanvas.uiSprites[i] = new SpriteNode(PlayerCanvas.gfxSets[i == 5 ? 3 : 2], 0, 0, null);
            PlayerCanvas.uiSprites[i].frameIndex = -1;
        }
    }

    /** Reads the location tables of /4 that the title screens already need. */
    static void initTables() {
        SoundManager.openResource("/4");
        Actor.locationArea = SoundManager.readBytes(0);
        Actor.locationOrder = SoundManager.readBytes(1);
        Actor.travelTimes = SoundManager.readBytes(2);
        menuTree = SoundManager.readBytes(5);
        Actor.dialogueData = SoundManager.readBytes(6);
        items = SoundManager.readBytes(7);
        categories = SoundManager.readBytes(8);
        itemEffects = SoundManager.readBytes(9);
        objectTypes = SoundManager.readBytes(10);
        SoundManager.closeResource();
        // Where each category's block of effects starts: 6 header bytes, then count and pairs.
        categoryIndex = new int[categories.length / 6];
        for (int c = 0, p = 0; c < categoryIndex.length; c++) {
            categoryIndex[c] = p;
            p += 7 + (itemEffects[p + 6] & 0xFF) * 2;
        }
    }

    /** A new game: no room yet, the camera at the origin. */
    static void initCamera() {
        cameraX = 0;
        cameraY = 0;
        drawnX = -10000;
        drawnY = -10000;
        targets = null;
        resetPending = true;
    }

    /** A new game starts at 18:00. */
    static void initTimers() {
        gameTime = 18 * 60 * 1000L;
        dayEnd = 30 * 60 * 1000L;
        timeScale = 100;
        lastUse = new long[16];
        for (int i = 0; i < counters.length; i++) {
            counters[i] = 0;
        }
    }

    static void initEvents() {
        selectedActor = -1;
        selectedItem = -1;
        selectedEvent = -1;
        reachedX = true;
        reachedY = true;
    }

    /** The end of the new-game setup: no item use is pending. */
    static void initView() {
        PlayerCanvas.pendingState[0] = -1;
        clearView = false;
        fullRedraw = true;
    }

    /**
     * Loads a location, a step a call (mode 20 calls it each frame; step 0 alone frees the room
     * when the game is left). When done it sets nextMode 19 (fade in) and returns true.
     */
    static boolean loadLevel(Graphics g, int location) {
        if (loadStep == 0) {
            unloadObjects();
            if (g != null && PlayerCanvas.gameMode == 20) {
                // The loading screen (animation 47) shows the new-game background (/1 entry 1).
                if (PlayerCanvas.background == null) {
                    SoundManager.openResource("/1");
                    byte[] data = SoundManager.readEntry(1);
                    SoundManager.closeResource();
                    PlayerCanvas.background = Image.createImage(data, 0, data.length);
                }
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                SpriteNode title = PlayerCanvas.uiSprites[7];
                title.x = 30720;
                title.y = 40960;
                title.setAnimation(47);
                title.paint(g);
            }
        } else if (loadStep == 1) {
            SoundManager.openResource("/5");
            if (sheets == null) {
                sheets = new SpriteSheet[4];
            }
            if (sheets[0] == null) {
                PlayerCanvas.loadSprite(0, sheets, 0, false, false, -1, false);
            }
            if (sheets[1] == null) {
                PlayerCanvas.loadSprite(1, sheets, 1, false, false, -1, false);
            }
            byte[] room = SoundManager.readEntry(2 + location);
            SoundManager.closeResource();
            int w = room[0];
            int h = room[1];
            tiles = new byte[w * h];
            System.arraycopy(room, 2, tiles, 0, w * h);
            int p = 2 + w * h;
            tileIndex = new byte[] {(byte) w, (byte) h, room[p], room[p + 1], room[p + 2]};
            objectCount = room[p + 3];
            p += 4;
            objects = new short[objectCount][11];
            objectSprites = new SpriteNode[objectCount];
            objectBounds = new int[objectCount][4];
            objectWidth = new byte[objectCount];
            objectHeight = new byte[objectCount];
            animIndex = location == 1 ? 1 : 0;
            int upgrade = 1 + location * 3;
            for (int i = 0; i < objectCount; i++, p += 5) {
                short[] o = objects[i];
                o[0] = (short) (room[p] & 0xFF);
                o[5] = (short) (room[p + 1] & 0xFF);
                o[6] = (short) (room[p + 2] & 0xFF);
                o[1] = (short) mapX((o[5] << 12) + 2048, (o[6] << 12) + 2048);
                o[2] = (short) mapY((o[5] << 12) + 2048, (o[6] << 12) + 2048);
                o[3] = (short) (room[p + 3] & 0xFF);
                o[4] = room[p + 4];
                int level = 0;
                // The home's bed, fridge and sofa can be upgraded: upgradeStates keeps palette << 4 | level.
                if (location <= 1 && (o[0] == 1 || o[0] == 2 || o[0] == 4)) {
                    o[10] = (short) upgrade++;
                    o[4] = (short) ((PlayerCanvas.upgradeStates[o[10] - 1] & 0xF0) >> 4);
                    level = PlayerCanvas.upgradeStates[o[10] - 1] & 0x0F;
                }
                objectSprites[i] = new SpriteNode(sheets[1], 0, 0, null);
                objectSprites[i].setAnimation(objectAnim(o[0], level));
                objectWidth[i] = (byte) objectAttr(o[0], 1, o[3]);
                objectHeight[i] = (byte) objectAttr(o[0], 2, o[3]);
            }
            makeTargets(w, h);
            // A home's walls and floor are its decor (PlayerCanvas.outfitData, 4 bytes a home): their images.
            if (location <= 1) {
                byte[] decor = PlayerCanvas.outfitData;
                for (int k = 0; k < 3; k++) {
                    int f = (decor[animIndex * 4 + (k < 2 ? 0 : 2)] & 0xFF) + (k == 1 ? 1 : 0);
                    int pal = decor[animIndex * 4 + (k < 2 ? 1 : 3)] & 0xFF;
                    sheets[0].loadImages(pal, f, f, -1, pal);
                }
            }
        } else if (loadStep == 2) {
            Actor.placePeople(location);
        } else {
            Actor player = PlayerCanvas.actors[0];
            // Arrival: on the room's start cell.
            player.position[0] = (tileIndex[3] << 12) + 2048;
            player.position[1] = (tileIndex[4] << 12) + 2048;
            Actor.actorList.insertElementAt(player, 0);
            if (mapBuffer == null) {
                mapBuffer = Image.createImage(mapBufferWidth, mapBufferHeight);
                mapGraphics = mapBuffer.getGraphics();
            }
            resetPending = true;
            drawnX = -10000;
            drawnY = -10000;
            selectedActor = -1;
            selectedItem = -1;
            selectedEvent = -1;
            if (PlayerCanvas.tutorialPhase == 1) {
                // The tutorial shows each objective in turn (Actor.setObjective).
                PlayerCanvas.pendingState[5] = 5;
                PlayerCanvas.pendingState[6] = 0;
            } else if (PlayerCanvas.tutorialPhase == 2) {
                // The tutorial is over: the hint question follows (mode 76).
                PlayerCanvas.tutorialPhase = 0;
                PlayerCanvas.showHint = true;
            }
            PlayerCanvas.stateTimer = 0;
            PlayerCanvas.nextMode = 19;
            loadStep = 0;
            return true;
        }
        loadStep++;
        return false;
    }

    // One camera target a band of 88 map pixels across the room; the camera is centred on it.
    private static void makeTargets(int w, int h) {
        int bands = ((w + h) * 22 + 87) / 88;
        targets = new short[bands][3];
        int mapHeight = (w + h) * 11 + 50;
        for (int b = 0; b < bands; b++) {
            int x = b * 88 + 44 - 120;
            if (x > (w + h) * 22 - 240) {
                x = (w + h) * 22 - 240;
            }
            if (x < 0) {
                x = 0;
            }
            targets[b][0] = (short) b;
            targets[b][1] = (short) x;
            targets[b][2] = (short) ((mapHeight - 240) / 2);
        }
    }

    // Map pixel of a position: x across, y down; the room's left corner is at x 0, its top at y 50.
    static int mapX(int x, int y) {
        return ((x - y) * 22 >> 12) + tileIndex[1] * 22;
    }

    static int mapY(int x, int y) {
        return ((x + y) * 11 >> 12) + 50;
    }

    /**
     * A new game (not keep): no room objects; the people of the city are made (Actor.makePeople).
     * Leaves /1 open for the setup's next read.
     */
    static void resetObjects(boolean keep) {
        if (!keep) {
            objects = null;
            objectSprites = null;
            objectCount = 0;
            Actor.makePeople();
        }
        SoundManager.openResource("/1");
    }

    static void unloadObjects() {
        objects = null;
        objectSprites = null;
        objectBounds = null;
        objectCount = 0;
        Actor.removePeople();
    }

    static void unloadTiles() {
        tiles = null;
        targets = null;
        if (sheets != null) {
            sheets[0] = null;
            sheets[1] = null;
        }
    }

    static void reset() {
        unloadTiles();
        objects = null;
        objectSprites = null;
        mapBuffer = null;
        mapGraphics = null;
        snapshot = null;
    }

    static void setActive(boolean active) {
        isHidden = !active;
    }

    /** Drops the cached images of the room sheets. */
    static void resetState(int state) {
        if (sheets != null && sheets[0] != null) {
            sheets[0].releaseImages();
        }
    }

    /** Asks for the map to be drawn again in full (full) and the HUD to be repainted (hud). */
    static void redraw(Graphics g, boolean full, boolean hud) {
        if (full) {
            fullRedraw = true;
        }
        if (hud) {
            Actor.hudState = -1;
        }
    }

    /** Renders the room into the map buffer when the camera moved or a full redraw is asked. */
    static void prepareView() {
        if (mapGraphics == null || tiles == null || drawnX == cameraX && drawnY == cameraY && !fullRedraw) {
            return;
        }
        Graphics b = mapGraphics;
        b.setClip(0, 0, 240, 240);
        b.setColor(0);
        b.fillRect(0, 0, 240, 240);
        int w = tileIndex[0];
        int h = tileIndex[1];
        SpriteSheet sheet = sheets[0];
        sheet.palette = tileIndex[2];
        // Back to front: cells with a smaller x + y are further away.
        for (int sum = 0; sum <= w + h - 2; sum++) {
            for (int x = 0; x < w; x++) {
                int y = sum - x;
                if (y < 0 || y >= h) {
                    continue;
                }
                int t = tiles[y * w + x];
                int cx = (x << 12) + 2048;
                int cy = (y << 12) + 2048;
                int sx = mapX(cx, cy) - cameraX;
                int sy = mapY(cx, cy) - cameraY;
                if (PlayerCanvas.currentLocation <= 1) {
                    // a home: its decor, the floor and the two walls (x 0 the left one)
                    byte[] decor = PlayerCanvas.outfitData;
                    sheet.palette = decor[animIndex * 4 + 3] & 0xFF;
                    sheet.drawFrame(b, decor[animIndex * 4 + 2] & 0xFF, sx, sy, 0, 0, 0);
                    if ((t & 0x40) != 0) {
                        sheet.palette = decor[animIndex * 4 + 1] & 0xFF;
                        sheet.drawFrame(b, (decor[animIndex * 4] & 0xFF) + (x == 0 ? 0 : 1), sx + (x == 0 ? 11 : -11), sy + 11, 0, 0, 0);
                    }
                } else {
                if ((t & 0x0F) != 0) {
                    sheet.drawFrame(b, t & 0x0F, sx, sy, 0, 0, 0);
                }
                if ((t & 0x40) != 0) {
                    sheet.drawFrame(b, 3, sx, sy, 0, 0, 0);
                }
                }
                // Seats and the dance floor are marked on their cells.
                if ((t & 0x30) != 0) {
                    b.setColor((t & 0x10) != 0 ? 0x806040 : 0xE0E040);
                    b.drawRect(sx - 6, sy - 3, 12, 6);
                }
                // The tutorial draws no people over the map (renderScreen), so they are drawn here.
                for (int i = 0; PlayerCanvas.tutorialPhase == 1 && i < Actor.actorList.size(); i++) {
                    Actor a = (Actor) Actor.actorList.elementAt(i);
                    if (a.position[0] >> 12 == x && a.position[1] >> 12 == y) {
                        SpriteNode s = PlayerCanvas.actorSprites[a.attrs[5]];
                        s.x = mapX(a.position[0], a.position[1]) - cameraX << 8;
                        s.y = mapY(a.position[0], a.position[1]) - cameraY << 8;
                        s.sheet.palette = a.attrs[15];
                        s.paint(b);
                    }
                }
                for (int i = 0; i < objectCount; i++) {
                    if (objects[i][5] == x && objects[i][6] == y) {
                        SpriteNode node = objectSprites[i];
                        node.x = sx << 8;
                        node.y = sy << 8;
                        node.sheet.palette = objects[i][10] > 0 ? objects[i][4] : 0;
                        node.paint(b);
                        sheets[1].getAnimationFrameRect(objectBounds[i], node.frameIndex, 0, node.x, node.y + (38 << 8), 0, 0, 0);
                        for (int k = 0; k < 4; k++) {
                            objectBounds[i][k] >>= 8;
                        }
                    }
                }
            }
        }
    }

    /** Copies the map buffer to the play area: in full after a change, else on the frames that
     *  draw the characters again (renderScreen draws them every other frame). */
    static void drawMap(Graphics g) {
        if (mapBuffer == null || tiles == null) {
            return;
        }
        // The shop (screen 22) asks for the whole view again with clearView; it does not prepare it.
        if (clearView) {
            fullRedraw = true;
            prepareView();
            finishView();
            fullRedraw = true;
        }
        if (drawnX == cameraX && drawnY == cameraY && !fullRedraw && !PlayerCanvas.drawing
                && (PlayerCanvas.frameCounter % 10 & 1) != 0) {
            return;
        }
        g.setClip(0, 38, 240, 240);
        g.drawImage(mapBuffer, 0, 38, Graphics.TOP | Graphics.LEFT);
    }

    static void finishView() {
        if (tiles == null) {
            return;
        }
        drawnX = cameraX;
        drawnY = cameraY;
        fullRedraw = false;
        resetPending = false;
    }

    /** Blinks a frame round the selected object (blink); null g draws nothing. */
    static void drawObjects(Graphics g, boolean blink) {
        if (g == null || objects == null || selectedItem < 0 || !blink) {
            return;
        }
        int[] r = objectBounds[selectedItem];
        g.setClip(0, 38, 240, 240);
        g.setColor(0xFFFFFF);
        g.drawRect(r[0], r[1], r[2] - r[0], r[3] - r[1]);
    }

    /** Draws the people of the room, back to front. */
    static void drawCharacters(Graphics g) {
        if (tiles == null) {
            return;
        }
        int n = Actor.actorList.size();
        Actor[] order = new Actor[n];
        for (int i = 0; i < n; i++) {
            Actor a = (Actor) Actor.actorList.elementAt(i);
            int j = i;
            while (j > 0 && order[j - 1].position[0] + order[j - 1].position[1] > a.position[0] + a.position[1]) {
                order[j] = order[j - 1];
                j--;
            }
            order[j] = a;
        }
        g.setClip(0, 38, 240, 240);
        for (int i = 0; i < n; i++) {
            Actor a = order[i];
            SpriteNode s = PlayerCanvas.actorSprites[a.attrs[5]];
            s.x = mapX(a.position[0], a.position[1]) - cameraX << 8;
            s.y = mapY(a.position[0], a.position[1]) - cameraY + 38 << 8;
            s.sheet.palette = a.attrs[15];
            s.paint(g);
            s.advance();
            if (PlayerCanvas.actors[selectedActor < 0 ? 0 : selectedActor] == a && selectedActor > 0) {
                g.setColor(0xFFFF00);
                g.fillTriangle((s.x >> 8) - 4, (s.y >> 8) - 44, (s.x >> 8) + 4, (s.y >> 8) - 44, s.x >> 8, (s.y >> 8) - 39);
            }
        }
    }

    /** The clock and the money, on the strip above the play area. */
    static void drawHud(Graphics g, boolean item) {
        int minute = (int) (gameTime / 1000L);
        if (Actor.hudState == minute) {
            return;
        }
        Actor.hudState = minute;
        g.setClip(0, 16, 240, 22);
        Actor.drawPanel(g, 0, 16, 240, 22, 0x303050, 0xFFFFFF, 0);
        PlayerCanvas.font.drawString(g, formatTime(gameTime * 60L / 1000L, false), 6, 21, 20, 0);
        PlayerCanvas.font.drawString(g, formatMoney(PlayerCanvas.actors[0].stats[35]) + "$", 234, 21, 24, 0);
        g.setClip(0, 0, 240, 320);
    }

    /** Marks the door the player stands at. */
    static void drawEventMarker(Graphics g, Object a, boolean b, boolean c, boolean d, Object e) {
        if (objects == null || selectedEvent < 0) {
            return;
        }
        short[] o = objects[selectedEvent];
        int sx = o[1] - cameraX;
        int sy = o[2] - cameraY + 38;
        g.setClip(0, 38, 240, 240);
        g.setColor(PlayerCanvas.frameCounter % 10 < 5 ? 0xFFFF00 : 0xFF8000);
        g.fillTriangle(sx - 5, sy - 34, sx + 5, sy - 34, sx, sy - 28);
    }

    /**
     * The radial menu round the person (or item): option 0 above, 1 left, 2 right, 3 below; the
     * selected one is highlighted. Its labels are in names.
     */
    static void drawActionMenu(Graphics g, int mode) {
        if (names == null) {
            return;
        }
        int cx = 120;
        int cy = 150;
        int[] ox = {0, -62, 62, 0};
        int[] oy = {-44, 0, 0, 44};
        g.setClip(0, 38, 240, 240);
        for (int i = 0; i < PlayerCanvas.optionCount && i < 4; i++) {
            boolean on = i == PlayerCanvas.selectedIndex;
            Actor.drawPanel(g, cx + ox[i] - 50, cy + oy[i] - 10, 100, 20, on ? 0x0486FC : 0xFFFFFF, 0, 0);
            PlayerCanvas.font.drawString(g, names[i], cx + ox[i], cy + oy[i] - 5, 17, on ? 0 : 1);
        }
    }

    /** The list of a list node (mode 16): its entries, the selected one highlighted. */
    static void drawSubMenu(Graphics g, boolean open) {
        byte[] node = menuNode(PlayerCanvas.menuPath[PlayerCanvas.menuDepth - 2], PlayerCanvas.menuPath[PlayerCanvas.menuDepth - 1]);
        int count = node[5] & 0xFF;
        int label = (node[0] & 0xFF) | (node[1] & 0xFF) << 8;
        g.setClip(0, 38, 240, 240);
        for (int i = 0; i < count; i++) {
            boolean on = i == PlayerCanvas.selectedIndex;
            Actor.drawPanel(g, 60, 110 + i * 22, 120, 20, on ? 0x0486FC : 0xFFFFFF, 0, 0);
            PlayerCanvas.font.drawString(g, SoundManager.readString(label + 1 + i), 120, 115 + i * 22, 17, on ? 0 : 1);
        }
    }

    // The 8 bytes of menu tree node (a, b); b -1 is a top row option.
    private static byte[] menuNode(int a, int b) {
        byte[] node = new byte[8];
        System.arraycopy(menuTree, menuOffset((byte) a, (byte) b), node, 0, 8);
        return node;
    }

    /**
     * Mode 7, after a talk: the partner's relationship and the change (eventResult); after an
     * item, the player's mood, fun and money. Fire goes on (mode 15, back to the menu, or walking).
     */
    static void drawItemInfo(Graphics g) {
        if (selectedActor <= 0) {
            int[] stats = PlayerCanvas.actors[0].stats;
            g.setClip(0, 0, 240, 320);
            Actor.drawPanel(g, 30, 120, 180, 50, 0x4060A0, 0xFFFFFF, 0);
            PlayerCanvas.font.drawString(g, SoundManager.readString(216) + " " + stats[36] + "  "
                    + SoundManager.readString(217) + " " + stats[37], 120, 126, 17, 0);
            PlayerCanvas.font.drawString(g, SoundManager.readString(215) + " " + formatMoney(stats[35]) + "$", 120, 146, 17, 0);
        }
        if (selectedActor > 0) {
            Actor partner = PlayerCanvas.actors[selectedActor];
            int change = PlayerCanvas.eventResult;
            g.setClip(0, 0, 240, 320);
            Actor.drawPanel(g, 30, 120, 180, 50, change > 0 ? 0x40A040 : change < 0 ? 0xA04040 : 0x606060, 0xFFFFFF, 0);
            PlayerCanvas.font.drawString(g, SoundManager.readString(partner.stats[1]), 120, 126, 17, 0);
            PlayerCanvas.font.drawString(g, SoundManager.readString(492) + " " + partner.stats[39]
                    + " (" + (change > 0 ? "+" : "") + change + ")", 120, 146, 17, 0);
        }
        if (PlayerCanvas.fire && PlayerCanvas.frameCounter > 0) {
            PlayerCanvas.nextMode = selectedActor > 0 ? (byte) 15 : (byte) 0;
        }
    }

    /** The icon of a stat or an item at x, y: a square in a colour of its own. */
    static void drawItemIcon(Graphics g, int item, int x, int y, int anchor) {
        Actor.drawPanel(g, x, y, 12, 12, PlayerCanvas.colorPalette[item % 8], 0, 0);
    }

    /**
     * Opens the menu of the current menu path (mode 4, talking): the top row, or the options of a
     * radial sub menu (mode 4), or a list (mode 16); a talk option starts its dialogue (mode 11).
     */
    static void openMenu(Graphics g, int mode) {
        if (mode == 3) {
            // The selected object's items, as the options of the radial menu.
            int count = 0;
            itemSlots = new int[4];
            names = new String[4];
            for (int i = 0; i * 6 < items.length && count < 4; i++) {
                if (items[i * 6 + 2] == objects[selectedItem][0]) {
                    itemSlots[count] = i;
                    names[count++] = SoundManager.readString(itemAttr(i, 0) | itemAttr(i, 1) << 8);
                }
            }
            PlayerCanvas.optionCount = count;
            PlayerCanvas.selectedIndex = 0;
            PlayerCanvas.nextMode = 3;
            return;
        }
        int depth = PlayerCanvas.menuDepth;
        byte[] node = null;
        if (depth == 1) {
            node = menuNode(PlayerCanvas.menuPath[0], -1);
        } else if (depth >= 2) {
            node = menuNode(PlayerCanvas.menuPath[0], PlayerCanvas.menuPath[1]);
        }
        PlayerCanvas.selectedIndex = 0;
        if (node == null || node[2] == 2) {
            names = new String[4];
            int count = 0;
            for (int i = 0; i < 4; i++) {
                byte[] option = depth == 0 ? menuNode(i, -1) : menuNode(PlayerCanvas.menuPath[0], i);
                if (option[2] != 0) {
                    names[count++] = SoundManager.readString((option[0] & 0xFF) | (option[1] & 0xFF) << 8);
                }
            }
            PlayerCanvas.optionCount = count;
            PlayerCanvas.nextMode = 4;
        } else if (node[2] == 3) {
            PlayerCanvas.nextMode = 16;
        } else {
            startTalk(node[3]);
        }
    }

    /** Opens the menu round the selected person (open), or plays the chosen list entry. */
    static void openActorMenu(Graphics g, boolean open) {
        if (open) {
            PlayerCanvas.menuDepth = 0;
            openMenu(g, 4);
        } else {
            byte[] node = menuNode(PlayerCanvas.menuPath[0], PlayerCanvas.menuPath[1]);
            startTalk(node[3] + PlayerCanvas.menuPath[2]);
        }
    }

    // Plays the dialogue of a topic with the selected person: walk up (mode 11), reply, outcome.
    private static void startTalk(int topic) {
        dialogueActor = selectedActor;
        dialogueIndex = topic;
        reachedX = true;
        reachedY = true;
        PlayerCanvas.nextMode = 11;
    }

    /** Selects object item, whose items openMenu(g, 3) lists. */
    static void selectItem(int item) {
        selectedItem = item;
        openMenu(null, 3);
    }

    /**
     * Uses an item (apply): its category's effects, the minutes it takes on the clock, the hero
     * animation, then the use animation (mode 6); unready (not apply), a message says to wait.
     */
    static void useItem(int item, boolean apply) {
        int category = categoryAttr(itemAttr(item, 5), -1);
        if (!apply) {
            Actor.showTextId(493);
            PlayerCanvas.nextMode = 0;
            return;
        }
        // A shop item opens its shop (screen 22): 37 clothes, 58 wardrobe, 61 hair salon.
        int shop = itemAttr(item, 4);
        if (shop != 0) {
            PlayerCanvas.setState(22);
            PlayerCanvas.gameMode = 36;
            PlayerCanvas.loadStage = 0;
            PlayerCanvas.nextMode = (byte) shop;
            return;
        }
        int block = categoryIndex[category];
        applyEffects(PlayerCanvas.actors[0], itemEffects, block + 6, true, false);
        gameTime += (itemEffects[block] & 0xFF) * 1000L;
        lastUse[category] = gameTime;
        PlayerCanvas.actorSprites[0].setAnimation(itemAttr(item, 3));
        PlayerCanvas.eventResult = 0;
        PlayerCanvas.nextMode = 6;
    }

    /**
     * The item panel: open (from the item menu) shows it (mode 2), but not for a replayed use,
     * which is tried at once; later calls tell when it has been up two frames, when the item is tried.
     */
    static boolean updatePanel(boolean open, boolean replay) {
        if (open) {
            if (!replay) {
                PlayerCanvas.nextMode = 2;
            }
            return false;
        }
        return PlayerCanvas.frameCounter >= 2;
    }

    /** Tutorial (mode 5): the player walks to the objective's spot, then walking resumes. */
    static void updateExploration() {
        walkStep();
        if (reachedX && reachedY) {
            PlayerCanvas.nextMode = 0;
        }
    }

    /** Moves the player a step towards cell destX, destY; reachedX/Y tell when each axis is there. */
    static void walkStep() {
        Actor player = PlayerCanvas.actors[0];
        int tx = (destX << 12) + 2048;
        int ty = (destY << 12) + 2048;
        // In a talk the destination is a cell offset from the partner (8 = the partner's cell).
        if (dialogueActor > 0) {
            Actor partner = PlayerCanvas.actors[dialogueActor];
            tx = (partner.position[0] & ~4095) + (destX - 8 << 12) + 2048;
            ty = (partner.position[1] & ~4095) + (destY - 8 << 12) + 2048;
        }
        int dx = tx - player.position[0];
        int dy = ty - player.position[1];
        reachedX = dx > -512 && dx < 512;
        reachedY = dy > -512 && dy < 512;
        if (reachedX) {
            player.position[0] = tx;
            dx = 0;
        }
        if (reachedY) {
            player.position[1] = ty;
            dy = 0;
        }
        fullRedraw = PlayerCanvas.tutorialPhase == 1;
        if (!reachedX || !reachedY) {
            int sx = dx > 0 ? 512 : dx < 0 ? -512 : 0;
            int sy = dy > 0 ? 512 : dy < 0 ? -512 : 0;
            SpriteNode hero = PlayerCanvas.actorSprites[0];
            hero.setAnimation(sx + sy > 0 ? 4 : 6);
            hero.transform = sx - sy < 0 ? 1 : 0;
            player.position[0] += sx;
            player.position[1] += sy;
        } else {
            PlayerCanvas.actorSprites[0].setAnimation(0);
        }
    }

    /** Nothing to clear: checkItemAt and checkActorAt select afresh each frame. */
    static void clearSelection() {
    }

    /**
     * Selects the door, or else the object with items, next to x, y (a position). Returns true
     * when one is selected.
     */
    static boolean checkItemAt(int x, int y) {
        selectedEvent = -1;
        selectedItem = -1;
        int item = -1;
        if (objects == null) {
            return false;
        }
        int cx = x >> 12;
        int cy = y >> 12;
        for (int i = 0; i < objectCount; i++) {
            int dx = objects[i][5] - cx;
            int dy = objects[i][6] - cy;
            if (dx >= -1 && dx <= 1 && dy >= -1 && dy <= 1) {
                if (objects[i][0] == 0) {
                    selectedEvent = i;
                    selectedActor = -1;
                    return true;
                }
                item = i;
            }
        }
        selectedItem = item;
        if (item >= 0) {
            selectedActor = -1;
        }
        return item >= 0;
    }

    /** Selects the nearest person within a cell and a half of x, y. */
    static void checkActorAt(int x, int y) {
        selectedActor = -1;
        int best = 6144;
        for (int i = 1; i < Actor.actorList.size(); i++) {
            Actor a = (Actor) Actor.actorList.elementAt(i);
            int d = Math.abs(a.position[0] - x) + Math.abs(a.position[1] - y);
            if (d < best) {
                best = d;
                selectedActor = a.attrs[6];
            }
        }
    }

    /** Flags of the cell at x, y: 0x4000 seat, 0x8000 dance floor, 1 blocked (walls, outside). */
    static int tileFlags(int x, int y) {
        int cx = x >> 12;
        int cy = y >> 12;
        if (tiles == null || x < 0 || y < 0 || cx >= tileIndex[0] || cy >= tileIndex[1]) {
            return 1;
        }
        int t = tiles[cy * tileIndex[0] + cx];
        int f = (t & 0x80) != 0 || (t & 0x0F) == 0 ? 1 : 0;
        if ((t & 0x10) != 0) {
            f |= 0x4000;
        }
        if ((t & 0x20) != 0) {
            f |= 0x8000;
        }
        return f;
    }

    /**
     * An effect list at offset (u8 count, then count x (stat, change)) changes the actor's stats,
     * unless priceOnly. Returns the price: what it takes from the money (stat 35).
     */
    static int applyEffects(Actor actor, byte[] data, int offset, boolean shown, boolean priceOnly) {
        int price = 0;
        int count = data[offset] & 0xFF;
        for (int i = 0; i < count; i++) {
            int stat = data[offset + 1 + i * 2] & 0xFF;
            int change = data[offset + 2 + i * 2];
            if (stat == 35) {
                price -= change;
            }
            if (!priceOnly) {
                actor.stats[stat] += change;
            }
        }
        return price;
    }

    /** Byte attr of item (see items). */
    static int itemAttr(int item, int attr) {
        return items[item * 6 + attr] & 0xFF;
    }

    /** Byte attr of the category of item type; attr -1 gives the category's index. */
    static int categoryAttr(int category, int attr) {
        return attr < 0 ? category : categories[category * 6 + attr] & 0xFF;
    }

    /** The object sheet's animation of an object type at an upgrade level. */
    static int objectAnim(short type, int level) {
        return type * 16 + level;
    }

    /** Byte attr of an object type (see objectTypes): 1 width, 2 height, 3 levels. */
    static int objectAttr(short type, int attr, int variant) {
        return objectTypes[type * 4 + attr - 1];
    }

    /** Offset of menu tree node (a, b), b -1 for a top row option (res/mmn_world.py). */
    static int menuOffset(byte a, byte b) {
        return (a * 5 + b + 1) * 8;
    }

    /**
     * The index among the people in the room (Actor.actorList, the hero first) of the contact with
     * the key (attrs[13]), or -1 when that contact is not here.
     */
    static int findContact(byte key) {
        for (int i = 1; i < Actor.actorList.size(); i++) {
            if (((Actor) Actor.actorList.elementAt(i)).attrs[13] == key) {
                return i;
            }
        }
        return -1;
    }

    static String formatMoney(int value) {
        return "" + value;
    }

    /** "h:mm", or "h:mm:ss" with seconds, of a time in seconds. */
    static String formatTime(long time, boolean seconds) {
        long minutes = time / 60L;
        String text = minutes / 60L % 24L + ":" + (minutes % 60L < 10L ? "0" : "") + minutes % 60L;
        if (seconds) {
            text += ":" + (time % 60L < 10L ? "0" : "") + time % 60L;
        }
        return text;
    }

    private static int hour() {
        return (int) (gameTime / 60000L % 24L);
    }

    static boolean isMorning() {
        return hour() >= 6 && hour() < 12;
    }

    static boolean isNight() {
        return hour() >= 22 || hour() < 6;
    }

    static boolean isEvening() {
        return hour() >= 18 && hour() < 22;
    }

    /** Puts out (a position) on the cell in front of the object whose cell centre is at map pixel x, y. */
    static void centerOn(short x, short y, int[] out) {
        // Inverse of mapX/mapY: x - y from the pixel column, x + y from the row.
        int across = (x - tileIndex[1] * 22 << 12) / 22;
        int down = (y - 50 << 12) / 11;
        out[0] = (across + down) / 2 + 4096;
        out[1] = (down - across) / 2;
    }

    /** The cell of a position. */
    static void toCell(int x, int y, int[] out) {
        out[0] = x >> 12;
        out[1] = y >> 12;
    }

    /** The camera band that holds the cell, or -1 outside the room. */
    static int hitTest(int[] cell) {
        if (targets == null) {
            return -1;
        }
        int x = mapX((cell[0] << 12) + 2048, (cell[1] << 12) + 2048) / 88;
        return x < 0 ? 0 : x >= targets.length ? targets.length - 1 : x;
    }

    static int findTarget(int[] cell) {
        return hitTest(cell);
    }
}
