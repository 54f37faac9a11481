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
    // Per actor: [1] hair count, [5] sprite index, [6] id, [7] facing, [13] contact key, [15] palette.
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
    static byte[] frames;
    static byte[] lookup;
    static byte[] rules;
    static byte[] stateTable;
    static byte[] pathData;

    Actor(int sheetId, int x, int y, boolean npc, boolean hidden) {
    }

    void move(int dx, int dy, int anim, int mirror) {
    }

    void updateMovement() {
    }

    void adjustStat(int stat, byte change) {
    }

    void resetState() {
    }

    void loadLook(int sheetId, int palette, boolean build) {
    }

    static void initStatics() {
    }

    static void initInventory() {
    }

    static void initStats() {
    }

    static void reloadGraphics(boolean full) {
    }

    static void setStatusText(String text, int lines) {
        message = text;
    }

    static void setObjective(int count) {
    }

    static void updateAll(boolean paused) {
    }

    static void updateNpcs() {
    }

    static boolean isWalkAnim(int anim) {
        return false;
    }

    static void showTextId(int id) {
    }

    static void startDialogue(int actor) {
    }

    static void showMessage(String text) {
    }

    static boolean canUse(int item) {
        return true;
    }

    static int findDialogue(int actor, int index) {
        return -1;
    }

    static void setTalking(boolean talking, int anim) {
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

    static void triggerEvent(int event, int value) {
    }

    static void endDialogue(Actor partner) {
    }

    static void processMessages(Graphics g) {
    }

    static int itemText(int item, int kind) {
        return 0;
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

    static void drawMessage(Graphics g) {
    }

    static void drawTarget(Graphics g) {
    }

    static void drawDialogue(Graphics g, boolean top, int y, boolean active) {
    }

    static int findSlot(int top, int bottom) {
        return -1;
    }

    static void buyClothes(int top, int bottom, byte color) {
    }

    static void restoreLook() {
    }

    static void paintActor(Graphics g, Actor actor, int x, int y) {
    }

    static void writeSave(int slot, boolean yes) {
    }
}
