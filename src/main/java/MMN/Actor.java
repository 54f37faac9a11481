package MMN;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A game character (the player and the NPCs), plus the class-wide state of dialogue, messages,
 * contacts, locations and clothes. Members are those PlayerCanvas uses.
 */
final class Actor {
    // Per actor: [0] gender, [1] name string id, [4..9,12] look, [35] money, [39] relationship.
    int[] stats = new int[40];
    // Per actor: [1] hair count, [2..4] home location and cell (people), [5] sprite index, [6] id,
    // [7] facing, [13] contact key, [15] palette.
    byte[] attrs = new byte[18];
    int[] position = new int[2];
    boolean busy;
    Object contactData;

    static Vector messages = new Vector();
    static Vector actorList = new Vector();
    static String pendingPrompt;
    static byte saveSlot;
    static int statusFlags;
    static long idleTime;
    static int pose;
    static int savedPose;
    static boolean dialogueDone;
    static long tutorialStart;
    static short[] replies;
    static int replyCount;
    static int lastReply;
    static int replyRepeat;
    static int lastPartner;
    static String replyText;
    static int textProgress;
    static long textTimer;
    static byte[] choices;
    static int talkTarget;
    static byte[] dialogueData;
    static int reward;
    static byte rewardColor;
    static int hudState;
    static byte[] locationOpen;
    static boolean[] usedItems;
    static byte[] locationArea;
    static byte[] locationOrder;
    static byte[] travelTimes;
    static byte[] contacts;
    static byte[] unlockedFlags;
    static byte[] outfitDirty;
    static byte[] portraitData;
    static byte[] portraitFrames;
    static Image[] images;
    static Image bubbleImage;
    static int bubbleDelay;
    static byte[] maleStyles;
    static byte[] femaleStyles;
    static String message;
    static byte iconIndex;
    static int targetLoc;
    // Released at exit only.
    static byte[] mapData;
    static byte[] spriteData;
    static byte[] itemData;
    static byte[] menuData;
    static byte[] dirTable;
    // Owned clothes: colour + 1 per top and per bottom id, 0 = not owned.
    static byte[] ownedTops;
    static byte[] ownedBottoms;
    static byte[] rules;
    static byte[] stateTable;
    static byte[] pathData;

    /**
     * A person drawn from the people sheet sheetId (7 male, 9 female) at position x, y; it takes
     * the first free sprite slot, which is also its palette of the sheet.
     */
    Actor(int sheetId, int x, int y, boolean npc, boolean hidden) {
        stats[0] = (sheetId - 7) / 2;
        position[0] = x;
        position[1] = y;
        attrs[7] = -1;
        // The first free sprite slot (actor n gets slot n) is also its palette of the sheet.
        SpriteNode[] sprites = PlayerCanvas.actorSprites;
        int slot = 0;
        while (sprites[slot] != null) {
            slot++;
        }
        attrs[5] = (byte) slot;
        attrs[15] = (byte) slot;
        sprites[slot] = new SpriteNode(PlayerCanvas.actorSheets[stats[0]], 0, 0, null);
        sprites[slot].setAnimation(0);
        attrs[6] = attrs[5];
        if (!npc) {
            stats[35] = 150;
        }
    }

    /**
     * Walks by dx, dy (position units) with animation anim, mirrored when mirror is 1; a blocked
     * cell stops the step on that axis.
     */
    void move(int dx, int dy, int anim, int mirror) {
        idleTime = 0L;
        SpriteNode sprite = PlayerCanvas.actorSprites[attrs[5]];
        sprite.setAnimation(anim + (pose != 0 && pose <= 6 ? 8 : 0));
        sprite.transform = mirror;
        if (free(position[0] + dx, position[1] + dy)) {
            position[0] += dx;
            position[1] += dy;
        } else if (free(position[0] + dx, position[1])) {
            position[0] += dx;
        } else if (free(position[0], position[1] + dy)) {
            position[1] += dy;
        }
    }

    // A position is free when its cell is open floor and no other person stands within half a cell.
    private boolean free(int x, int y) {
        if ((MapView.tileFlags(x, y) & 1) != 0) {
            return false;
        }
        for (int i = 0; i < actorList.size(); i++) {
            Actor a = (Actor) actorList.elementAt(i);
            if (a != this && Math.abs(a.position[0] - x) < 2048 && Math.abs(a.position[1] - y) < 2048
                    && Math.abs(a.position[0] - position[0]) + Math.abs(a.position[1] - position[1])
                    > Math.abs(a.position[0] - x) + Math.abs(a.position[1] - y)) {
                return false;
            }
        }
        return true;
    }

    /** Keeps the player on open floor: a player left on a blocked cell goes back to the start cell. */
    void updateMovement() {
        if ((MapView.tileFlags(position[0], position[1]) & 1) != 0 && MapView.tileIndex != null) {
            position[0] = (MapView.tileIndex[3] << 12) + 2048;
            position[1] = (MapView.tileIndex[4] << 12) + 2048;
        }
    }

    void adjustStat(int stat, byte change) {
        stats[stat] += change;
    }

    /** Back to standing, no longer talking. */
    void resetState() {
        busy = false;
        if (MapView.dialogueActor == attrs[6]) {
            MapView.dialogueActor = 0;
        }
        attrs[7] = -1;
        SpriteNode sprite = PlayerCanvas.actorSprites[attrs[5]];
        if (sprite != null) {
            sprite.setAnimation(0);
        }
    }

    /**
     * Dresses the person: its palette of the people sheet sheetId takes the hair (stats[5]), top
     * (stats[7]) and bottom (stats[9]) colours of the part sheets; build makes the frame images
     * again. attrs[1] = the number of hair styles + 1.
     */
    void loadLook(int sheetId, int slot, boolean build) {
        int gender = (sheetId - 7) / 2;
        SpriteSheet sheet = PlayerCanvas.actorSheets[gender];
        SpriteSheet[] parts = PlayerCanvas.partSheets[gender];
        PlayerCanvas.actorSprites[attrs[5]].sheet = sheet;
        int[] colors = sheet.colors[attrs[15]];
        colors[5] = parts[5].colors[stats[5]][2];
        colors[2] = parts[2].colors[stats[7] & 0xFF][5];
        colors[4] = parts[4].colors[stats[9] & 0xFF][5];
        if (sheet.images != null && attrs[15] < sheet.images.length) {
            sheet.images[attrs[15]] = null;
        }
        if (build) {
            sheet.loadImages(attrs[15], 0, -1, -1, attrs[15]);
        }
        attrs[1] = (byte) (1 + parts[5].moduleCount / PlayerCanvas.partCounts[gender][5]);
    }

    /** A new game: no messages, no people met, the locations open now (/4 entry 3). */
    static void initStatics() {
        if (messages == null) {
            messages = new Vector();
        }
        messages.removeAllElements();
        actorList.removeAllElements();
        pendingPrompt = null;
        statusFlags = 0;
        pose = 0;
        savedPose = 0;
        idleTime = 0L;
        dialogueDone = false;
        hudState = -1;
        SoundManager.openResource("/4");
        locationOpen = SoundManager.readBytes(3);
        SoundManager.closeResource();
        usedItems = new boolean[locationOpen.length];
        contacts = new byte[25];
        maleStyles = new byte[1];
        femaleStyles = new byte[1];
        ownedTops = new byte[64];
        ownedBottoms = new byte[64];
    }

    static void initInventory() {
        reward = 0;
    }

    /** Opens /1 for the people sheets the next setup stage reads. */
    static void initStats() {
        SoundManager.openResource("/1");
    }

    /**
     * Loads the part colour sheets (/1 entries 11 + gender * 6 + part) once; leaves /1 open. full
     * (the game starts) drops their cached images.
     */
    static void reloadGraphics(boolean full) {
        SoundManager.openResource("/1");
        if (PlayerCanvas.partSheets == null) {
            PlayerCanvas.partSheets = new SpriteSheet[2][6];
        }
        for (int gender = 0; gender < 2; gender++) {
            // leaving the shop (mode 66) drops partSheets[0] and [1]
            if (PlayerCanvas.partSheets[gender] == null) {
                PlayerCanvas.partSheets[gender] = new SpriteSheet[6];
            }
            for (int part = 0; part < 6; part++) {
                if (PlayerCanvas.partSheets[gender][part] == null) {
                    PlayerCanvas.loadSprite(11 + gender * 6 + part, PlayerCanvas.partSheets[gender], part, false, false, -1, false);
                } else if (full) {
                    PlayerCanvas.partSheets[gender][part].releaseImages();
                }
            }
        }
    }

    /**
     * Makes the people of the city, actors 1..27, from /4 entry 4 (res/mmn_world.py): gender,
     * location, cell x, y, hair, top and bottom colours, top style. attrs[2..4] keep location and cell.
     */
    static void makePeople() {
        SoundManager.openResource("/4");
        byte[] people = SoundManager.readBytes(4);
        SoundManager.closeResource();
        for (int n = 1; n * 8 <= people.length; n++) {
            int row = (n - 1) * 8;
            Actor a = PlayerCanvas.actors[n] = new Actor(7 + people[row] * 2, 0, 0, true, false);
            a.attrs[2] = people[row + 1];
            a.attrs[3] = people[row + 2];
            a.attrs[4] = people[row + 3];
            a.stats[1] = 600 + n;
            a.stats[5] = people[row + 4];
            a.stats[7] = people[row + 5];
            a.stats[9] = people[row + 6];
            a.stats[6] = people[row + 7];
            a.loadLook(7 + a.stats[0] * 2, 0, false);
            PlayerCanvas.actorSprites[a.attrs[5]].transform = n % 2;
        }
    }

    /**
     * Puts the people of a location in the room, on their cells; the contact met here (progress[25]
     * at progress[24]) waits next to the room's start cell.
     */
    static void placePeople(int location) {
        for (int n = 1; n < PlayerCanvas.actors.length; n++) {
            Actor a = PlayerCanvas.actors[n];
            if (a != null && MapView.progress[25] == n && MapView.progress[24] == location) {
                a.position[0] = (MapView.tileIndex[3] - 1 << 12) + 2048;
                a.position[1] = (MapView.tileIndex[4] << 12) + 2048;
                a.resetState();
                actorList.addElement(a);
            } else if (a != null && a.attrs[2] == location) {
                a.position[0] = (a.attrs[3] << 12) + 2048;
                a.position[1] = (a.attrs[4] << 12) + 2048;
                a.resetState();
                actorList.addElement(a);
            }
        }
    }

    /** Takes the people out of the room. */
    static void removePeople() {
        actorList.removeAllElements();
    }

    static void setStatusText(String text, int lines) {
        message = text;
    }

    /**
     * Tutorial objective n: its text (string 700 + n) is queued and the player walks to its spot
     * (updateExploration): the room's middle, the person there, the door.
     */
    static void setObjective(int count) {
        showTextId(700 + count);
        byte[] room = MapView.tileIndex;
        MapView.destX = room[3];
        MapView.destY = room[4] + 1;
        if (count == 2 && actorList.size() > 1) {
            Actor a = (Actor) actorList.elementAt(1);
            MapView.destX = (a.position[0] >> 12) + 1;
            MapView.destY = a.position[1] >> 12;
        } else if (count >= 3 && MapView.objectCount > 0) {
            MapView.destX = MapView.objects[0][5] - 1;
            MapView.destY = MapView.objects[0][6];
        }
        MapView.reachedX = false;
        MapView.reachedY = false;
    }

    /** People idle: now and then one turns round. */
    static void updateAll(boolean paused) {
        for (int i = 1; i < actorList.size(); i++) {
            Actor a = (Actor) actorList.elementAt(i);
            if (!a.busy && SoundManager.randomInRange(0, 200) == 0) {
                SpriteNode s = PlayerCanvas.actorSprites[a.attrs[5]];
                s.transform ^= 1;
            }
        }
    }

    /** The selected person turns to the player. */
    static void updateNpcs() {
        if (MapView.selectedActor > 0) {
            Actor a = PlayerCanvas.actors[MapView.selectedActor];
            Actor player = PlayerCanvas.actors[0];
            PlayerCanvas.actorSprites[a.attrs[5]].transform =
                    (a.position[0] - a.position[1]) > (player.position[0] - player.position[1]) ? 1 : 0;
        }
    }

    /** Walking animations: 4..7, the posed 12..15, and 88, 94 (walks on seats and dance floors). */
    static boolean isWalkAnim(int anim) {
        return anim >= 4 && anim <= 7 || anim >= 12 && anim <= 15 || anim == 88 || anim == 94;
    }

    static void showTextId(int id) {
        showMessage(SoundManager.readString(id));
    }

    /** Fire on a person: it stops and turns to the player; a busy person does not talk. */
    static void startDialogue(int actor) {
        Actor partner = PlayerCanvas.actors[actor];
        if (partner.busy) {
            dialogueDone = true;
            return;
        }
        partner.busy = true;
        dialogueDone = false;
        talkTarget = actor;
        MapView.dialogueActor = actor;
        updateNpcs();
    }

    /** Queues a message (shown in mode 17). */
    static void showMessage(String text) {
        messages.addElement(text);
    }

    /** An item of the category can be used when none of its effects takes a stat of the hero below 0. */
    static boolean canUse(int category) {
        int block = MapView.categoryIndex[category] + 6;
        byte[] effects = MapView.itemEffects;
        int[] stats = PlayerCanvas.actors[0].stats;
        for (int i = 0; i < (effects[block] & 0xFF); i++) {
            if (stats[effects[block + 1 + i * 2] & 0xFF] + effects[block + 2 + i * 2] < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The dialogue of topic index with the person: the last record (16 bytes) of the topic whose
     * lowest relationship the person has reached. Its reply goes to replies.
     */
    static int findDialogue(int actor, int index) {
        int found = -1;
        for (int d = 0; d + 16 <= dialogueData.length; d += 16) {
            if (dialogueData[d] == index && dialogueData[d + 1] <= PlayerCanvas.actors[actor].stats[39]) {
                found = d;
            }
        }
        replies = new short[] {(short) ((dialogueData[found + 2] & 0xFF) | (dialogueData[found + 3] & 0xFF) << 8)};
        replyCount = 1;
        return found;
    }

    /** The partner plays animation anim while the player walks up (talking), then stands. */
    static void setTalking(boolean talking, int anim) {
        Actor partner = PlayerCanvas.actors[MapView.dialogueActor];
        PlayerCanvas.actorSprites[partner.attrs[5]].setAnimation(talking ? anim : 0);
    }

    /** Breaks text into lines ('\n') at spaces so that each fits width pixels in the font. */
    static String wrapText(String text, int width) {
        if (text == null) {
            return null;
        }
        StringBuffer out = new StringBuffer();
        String line = "";
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf(' ', start);
            int nl = text.indexOf('\n', start);
            if (end < 0 || nl >= 0 && nl < end) {
                end = nl;
            }
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            PlayerCanvas.font.layoutText(joined);
            if (SpriteSheet.textWidth > width && line.length() > 0) {
                out.append(line).append('\n');
                line = word;
            } else {
                line = joined;
            }
            if (end < text.length() && text.charAt(end) == '\n') {
                out.append(line).append('\n');
                line = "";
            }
            start = end + 1;
        }
        return out.append(line).toString();
    }

    /**
     * Event 13: the partner has had enough and the talk ends; event 11: the partner chosen on the
     * status pages (value: actor 1..3) is kept in progress[26].
     */
    static void triggerEvent(int event, int value) {
        if (event == 13) {
            Actor partner = PlayerCanvas.actors[MapView.dialogueActor];
            showMessage(SoundManager.readString(partner.stats[1]) + " " + SoundManager.readString(490));
            dialogueDone = true;
        } else if (event == 11) {
            MapView.progress[26] = (byte) value;
        }
    }

    /**
     * After a talk: a partner liked enough (relationship 3) gives the phone number: a contact, and
     * a present.
     * One liked a lot (5) makes it time to choose a partner: the status page opens by itself 5 s
     * later (0x100), then the partner choice (0x200).
     */
    static void endDialogue(Actor partner) {
        MapView.dialogueActor = 0;
        if (partner.stats[39] >= 5 && MapView.progress[26] <= 0 && (statusFlags & 0x200) == 0) {
            statusFlags |= 0x300;
            tutorialStart = MapView.gameTime;
        }
        if (partner.stats[39] < 3) {
            return;
        }
        int i = 0;
        while (contacts[i] >= 1 && contacts[i] != partner.attrs[6]) {
            i++;
        }
        if (contacts[i] < 1) {
            contacts[i] = partner.attrs[6];
            partner.attrs[13] = (byte) (partner.attrs[6] + 1);
            showMessage(SoundManager.readString(partner.stats[1]) + " " + SoundManager.readString(491));
            // And a present: a top (reward -1 - top style) in the partner's top colour (mode 8).
            reward = -1 - partner.attrs[6] % 12;
            rewardColor = (byte) partner.stats[7];
            PlayerCanvas.actors[0].attrs[17] = 0;
            showMessage("#" + SoundManager.readString(494));
        }
    }

    /**
     * After a message: the next queued one is shown (mode 17), or, when it starts with '#', the
     * present screen (mode 8) shows the rest of it.
     */
    static void processMessages(Graphics g) {
        if (messages.size() > 0) {
            PlayerCanvas.nextMode = ((String) messages.elementAt(0)).charAt(0) == '#' ? (byte) 8 : (byte) 17;
        }
    }

    /**
     * kind 1: flags of stat item (bit 0 = not on the stats page: all but money, mood, fun and
     * charm); kind 0: the name string of item.
     */
    static int itemText(int item, int kind) {
        if (kind == 1) {
            return item >= 35 && item <= 38 ? 0 : 1;
        }
        return MapView.itemAttr(item, 0) | MapView.itemAttr(item, 1) << 8;
    }

    /** A box filled with fill, outlined with border; a non-zero shade draws an inner outline. */
    static void drawPanel(Graphics g, int x, int y, int w, int h, int fill, int border, int shade) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(border);
        g.drawRect(x, y, w - 1, h - 1);
        if (shade != 0) {
            g.setColor(shade);
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
        }
    }

    static void showPopup(String text, byte slot) {
        pendingPrompt = text;
        saveSlot = slot;
    }

    /** The first queued message, in a box at the foot of the play area. */
    static void drawMessage(Graphics g) {
        if (messages == null || messages.size() == 0) {
            return;
        }
        String text = wrapText((String) messages.elementAt(0), 224);
        PlayerCanvas.font.layoutText(text);
        int h = SpriteSheet.textHeight + 10;
        g.setClip(0, 0, 240, 320);
        drawPanel(g, 0, 278 - h, 240, h, 0x202040, 0xFFFFFF, 0);
        PlayerCanvas.font.drawString(g, text, 120, 283 - h, 17, 0);
    }

    /** The name of the selected person, under the play area. */
    static void drawTarget(Graphics g) {
        g.setClip(0, 278, 240, 20);
        g.setColor(0);
        g.fillRect(0, 278, 240, 20);
        if (MapView.selectedActor > 0) {
            PlayerCanvas.font.drawString(g, SoundManager.readString(PlayerCanvas.actors[MapView.selectedActor].stats[1]),
                    120, 282, 17, 0);
        } else if (MapView.selectedEvent >= 0) {
            PlayerCanvas.font.drawString(g, SoundManager.readString(400), 120, 282, 17, 0);
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * The partner's reply typed out in a bubble (top, at y), or the selected person's name and
     * relationship (not top, at y) while walking (active) or talking.
     */
    static void drawDialogue(Graphics g, boolean top, int y, boolean active) {
        g.setClip(0, 38, 240, 240);
        if (top) {
            if (replyText == null) {
                return;
            }
            if (textProgress < replyText.length() << 1) {
                textProgress++;
            }
            String shown = replyText.substring(0, textProgress >> 1);
            PlayerCanvas.font.layoutText(replyText);
            drawPanel(g, 8, y + 24, 224, SpriteSheet.textHeight + 8, 0xFFFFFF, 0, 0);
            PlayerCanvas.font.drawString(g, shown, 16, y + 28, 20, 1);
        } else if (MapView.selectedActor > 0 && (active || PlayerCanvas.gameMode >= 11 && PlayerCanvas.gameMode <= 14)) {
            Actor a = PlayerCanvas.actors[MapView.selectedActor];
            drawPanel(g, 60, y, 120, 20, 0xFFE0F0, 0, 0);
            PlayerCanvas.font.drawString(g, SoundManager.readString(a.stats[1]) + " " + a.stats[39], 120, y + 5, 17, 1);
        }
    }

    /** The colour of an owned top (or, with top -1, bottom), or -1 when it is not owned. */
    static int findSlot(int top, int bottom) {
        int owned = top >= 0 ? ownedTops[top] : bottom >= 0 ? ownedBottoms[bottom] : 0;
        return owned == 0 ? -1 : (owned & 0xFF) - 1;
    }

    /** Records a bought top (or, with top -1, bottom) in colour color. */
    static void buyClothes(int top, int bottom, byte color) {
        if (top >= 0) {
            ownedTops[top] = (byte) (color + 1);
        } else {
            ownedBottoms[bottom] = (byte) (color + 1);
        }
    }

    /** The player's look again, after the shop's previews. */
    static void restoreLook() {
        Actor player = PlayerCanvas.actors[0];
        player.loadLook(7 + player.stats[0] * 2, 0, true);
    }

    /** A person standing at x, y (pixels), in its colours (the contacts page). */
    static void paintActor(Graphics g, Actor actor, int x, int y) {
        SpriteNode sprite = PlayerCanvas.actorSprites[actor.attrs[5]];
        int sx = sprite.x;
        int sy = sprite.y;
        sprite.x = x << 8;
        sprite.y = y << 8;
        sprite.sheet.palette = actor.attrs[15];
        sprite.paint(g);
        sprite.x = sx;
        sprite.y = sy;
    }

    /** The answer to a prompt goes to the save data, at the slot the prompt was shown with. */
    static void writeSave(int slot, boolean yes) {
        if (PlayerCanvas.saveData == null) {
            PlayerCanvas.saveData = new byte[256];
        }
        PlayerCanvas.saveData[slot] = (byte) (yes ? 1 : 0);
    }
}
