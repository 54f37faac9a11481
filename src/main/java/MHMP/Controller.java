/*
 * Lazily creates one shared Engine and shows it, and passes buy actions to GameScreen.
 */
package MHMP;

import jukebox.CMIDlet;
import jukebox.GameScreen;

public final class Controller {
	public static CMIDlet midlet;
	public static Engine engine;

	public Controller() {
		System.gc();
		// The field is static, so each new Controller overwrites it for all callers.
		midlet = CMIDlet.instance;
	}

	public static void show() {
		if (engine == null) {
			engine = new Engine();
		}

		engine.show();
	}

	/**
	 * An exit request from GameScreen forces Engine into state 6.
	 */
	public static void buy() {
		GameScreen.onBuyAction();
		if (GameScreen.exitFlag) {
			Engine.state = 6;
		}
	}
}
