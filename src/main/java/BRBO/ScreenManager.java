/*
 * Keeps one Game canvas on the MIDlet's Display. The constructor sets midlet, which show() needs.
 * The first show() creates the Game and starts it on a new thread, and later calls only make it
 * current.
 */
package BRBO;

import javax.microedition.lcdui.Display;

import jukebox.CMIDlet;

public final class ScreenManager {

	public static Game game = null;
	public static CMIDlet midlet;
	public static Display display = null;

	public ScreenManager() {
		System.gc();
		midlet = CMIDlet.instance;
	}

	public static void show() {
		if (ScreenManager.display == null) {
			ScreenManager.display = Display.getDisplay(midlet);
		}

		if (ScreenManager.game == null) {
			ScreenManager.game = new Game();
			ScreenManager.display.setCurrent(ScreenManager.game);
			new Thread(game).start();
		} else {
			ScreenManager.display.setCurrent(ScreenManager.game);
		}
	}

	public static void release() {
		if (game != null) {
			game = null;
		}
	}
}
