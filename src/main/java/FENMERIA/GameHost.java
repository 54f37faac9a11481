/*
 * Constructing it stores the CMIDlet and a new Sprite in statics; show() needs that done first.
 */
package FENMERIA;

import jukebox.CMIDlet;

public final class GameHost {

    public GameHost() {
        midlet = CMIDlet.instance;
        game = new Sprite();
    }

    public static void show() {
        game.show();
    }

    public static CMIDlet midlet;
    public static Sprite  game      = null;
}
