package MMN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emulator.Emulator;
import emulator.Launcher;

/** Jobs of the shop (screen 22): clothes, wardrobe, hair salon, home upgrades, decor, leaving. */
public class ShopTest {
    /** From the flat: by the door and the city map to the location (area keys, then rows down). */
    static void travel(Emulator e, int location, int[] areaKeys, int rows) {
        for (int i = 0; i < 30 && e.getInt(World.MV, "selectedEvent") < 0; i++) {
            e.key('9');
        }
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(5000, () -> Mmn.screen(e) == 19 && World.mode(e) == 30));
        e.keys(areaKeys);
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(2000, () -> World.mode(e) == 31));
        menu(e, rows);
        assertTrue(e.waitFor(10000, () -> Mmn.screen(e) == 12 && World.mode(e) == 0 && World.location(e) == location));
    }

    /** Walks next to the object of the type and uses its item: the shop opens at its first mode. */
    static void enter(Emulator e, int type, int mode) {
        for (int i = 0; i < 30 && Mmn.screen(e) == 12; i++) {
            short[][] objects = (short[][]) e.get(World.MV, "objects");
            int[] p = World.position(e);
            for (short[] o : objects) {
                if (o[0] == type) {
                    int dx = o[5] - (p[0] >> 12);
                    int dy = o[6] - (p[1] >> 12);
                    int selected = e.getInt(World.MV, "selectedItem");
                    if (selected >= 0 && objects[selected][0] == type) {
                        e.key(Emulator.FIRE);
                        if (e.waitFor(2000, () -> World.mode(e) == 3 && e.getInt(Mmn.PC, "frameCounter") > 3)) {
                            e.key(Emulator.FIRE);
                            e.waitFor(5000, () -> Mmn.screen(e) == 22);
                        }
                    } else {
                        e.key(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? '9' : '1') : (dy > 0 ? '7' : '3'));
                    }
                    break;
                }
            }
        }
        assertTrue("screen " + Mmn.screen(e) + " mode " + World.mode(e),
                e.waitFor(5000, () -> Mmn.screen(e) == 22 && World.mode(e) == mode));
    }

    /** Moves a menu's cursor (menuParams[0]) down to the row and fires. */
    static void menu(Emulator e, int target) {
        for (int i = 0; i < 20 && ((int[]) e.get(Mmn.PC, "menuParams"))[0] < target; i++) {
            int at = ((int[]) e.get(Mmn.PC, "menuParams"))[0];
            e.key(Emulator.DOWN);
            e.waitFor(1000, () -> ((int[]) e.get(Mmn.PC, "menuParams"))[0] != at);
        }
        assertEquals(target, ((int[]) e.get(Mmn.PC, "menuParams"))[0]);
        e.key(Emulator.FIRE);
    }

    /** Moves the list cursor (stateData[1]) to the row; a held key may step twice, so it checks each step. */
    static void row(Emulator e, int target) {
        for (int i = 0; i < 40; i++) {
            int at = ((int[]) e.get(Mmn.PC, "stateData"))[1];
            if (at == target) {
                return;
            }
            e.key(at < target ? Emulator.DOWN : Emulator.UP);
            e.waitFor(1000, () -> ((int[]) e.get(Mmn.PC, "stateData"))[1] != at);
        }
        assertEquals(target, ((int[]) e.get(Mmn.PC, "stateData"))[1]);
    }

    static int money(Emulator e) {
        return World.stats(e, 0)[35];
    }

    static Emulator inFlat() {
        Emulator e = World.toCreator();
        World.toTutorial(e);
        World.toFlat(e);
        World.noHints(e);
        return e;
    }

    /** The boutique (location 28): the city map's area 3 (up from home), fifth row. */
    static Emulator inBoutique() {
        Emulator e = inFlat();
        travel(e, 28, new int[] {Emulator.UP}, 4);
        enter(e, 6, 38);
        return e;
    }

    /** Job 1: a top bought in a colour (money taken) and put on; a dear bottom is refused. */
    @Test
    public void clothes() {
        Emulator e = inBoutique();
        menu(e, 0);
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 40));
        row(e, 2);
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 42));
        int worn = World.stats(e, 0)[7];
        e.key(Emulator.RIGHT);
        assertTrue(e.waitFor(2000, () -> ((int[]) e.get(Mmn.PC, "stateData"))[10] != worn));
        int colour = ((int[]) e.get(Mmn.PC, "stateData"))[10];
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 43));
        e.keys(Emulator.LEFT, Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 44));
        assertEquals(150 - 30, money(e));
        e.keys(Emulator.LEFT, Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 40));
        assertEquals(1, World.stats(e, 0)[6]);
        assertEquals(colour, World.stats(e, 0)[7]);
        // Bottoms, row 13: 124 is more than the 120 left.
        e.key(Emulator.RIGHT);
        assertTrue(e.waitFor(2000, () -> ((int[]) e.get(Mmn.PC, "stateData"))[2] == 1));
        row(e, 13);
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 57));
        assertEquals(120, money(e));
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 40));
    }

    /** Job 2: a top bought but not put on is in the wardrobe at home, and put on there. */
    @Test
    public void wardrobe() {
        Emulator e = inBoutique();
        menu(e, 0);
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 40));
        row(e, 2);
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 42));
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 43));
        e.keys(Emulator.LEFT, Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 44));
        e.keys(Emulator.RIGHT, Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 40));
        int top = World.stats(e, 0)[6];
        e.key(Emulator.SOFT_RIGHT);
        assertTrue(e.waitFor(10000, () -> Mmn.screen(e) == 12 && World.mode(e) == 0 && World.location(e) == 28));
        travel(e, 1, new int[] {Emulator.LEFT}, 1);
        enter(e, 8, 59);
        e.waitFor(2000, () -> e.getInt(Mmn.PC, "filteredCount") == 1);
        assertEquals(1, e.getInt(Mmn.PC, "filteredCount"));
        row(e, 1);
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 59 && World.stats(e, 0)[6] == 1));
        assertTrue(top != 1);
    }

    /** Job 3: the hair salon (location 29): a style and a colour for 10. */
    @Test
    public void hairSalon() {
        Emulator e = inFlat();
        travel(e, 29, new int[] {Emulator.UP, Emulator.RIGHT}, 4);
        enter(e, 7, 62);
        int colour = World.stats(e, 0)[5];
        row(e, 2);
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 63));
        e.key(Emulator.RIGHT);
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 65));
        e.keys(Emulator.LEFT, Emulator.FIRE);
        assertTrue(e.waitFor(10000, () -> Mmn.screen(e) == 12 && World.mode(e) == 0 && World.location(e) == 29));
        assertEquals(140, money(e));
        assertEquals(1, World.stats(e, 0)[4]);
        assertTrue(World.stats(e, 0)[5] != colour);
    }

    /** Job 6: leaving (right soft key) frees the shop and brings back the location; Quit then returns to the launcher. */
    @Test
    public void leaving() {
        Emulator e = inFlat();
        enter(e, 8, 59);
        assertTrue(e.get(Mmn.PC, "uiSprites") != null && ((Object[]) e.get(Mmn.PC, "gfxSets"))[4] != null);
        e.key(Emulator.SOFT_RIGHT);
        assertTrue(e.waitFor(10000, () -> Mmn.screen(e) == 12 && World.mode(e) == 0 && World.location(e) == 1));
        assertEquals(null, ((Object[]) e.get(Mmn.PC, "gfxSets"))[4]);
        assertEquals(null, ((Object[]) e.get(Mmn.PC, "uiSprites"))[13]);
        e.key(Emulator.SOFT_LEFT);
        assertTrue(e.waitFor(2000, () -> World.mode(e) == 32 && ((int[]) e.get(Mmn.PC, "menuParams"))[1] == 7));
        PauseTest.row(e, 5);
        assertTrue(Launcher.waitScreen(e, 7, 20000));
    }

    /** Job 4: in the flat the bed goes up a level in another palette, at the level's price. */
    @Test
    public void homeUpgrade() {
        Emulator e = inBoutique();
        menu(e, 1);
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 45 && e.getInt(Mmn.PC, "loadStage") == 0));
        menu(e, 1);
        assertTrue(e.waitFor(10000, () -> World.mode(e) == 47 && World.location(e) == 1));
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 48));
        e.keys(Emulator.RIGHT, Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 49));
        e.keys(Emulator.RIGHT, Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 50));
        e.keys(Emulator.LEFT, Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 47));
        assertEquals(150 - 40, money(e));
        assertEquals(0x11, ((byte[]) e.get(Mmn.PC, "upgradeStates"))[4 - 1]);
    }

    /** Job 5: the flat gets the next walls in another colour, at the walls' price. */
    @Test
    public void decor() {
        Emulator e = inBoutique();
        menu(e, 2);
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 45 && e.getInt(Mmn.PC, "loadStage") == 0));
        menu(e, 1);
        assertTrue(e.waitFor(10000, () -> World.mode(e) == 53 && World.location(e) == 1));
        e.keys(Emulator.RIGHT, Emulator.FIRE, Emulator.RIGHT, Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 54));
        e.keys(Emulator.FIRE, Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 55));
        e.keys(Emulator.LEFT, Emulator.FIRE);
        assertTrue(e.waitFor(10000, () -> Mmn.screen(e) == 12 && World.mode(e) == 0 && World.location(e) == 28));
        assertEquals(150 - 10, money(e));
        assertEquals(49, ((byte[]) e.get(Mmn.PC, "outfitData"))[4]);
    }
}

