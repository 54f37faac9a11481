/*
 * Entry point: startApp builds the single GameScreen once, runs it on its own thread and shows its
 * canvas. destroyApp is reused as a state switch driven by GameScreen.launched. It either ends the
 * app, starts one embedded game in place of the launcher, or tears that game down and restarts the
 * launcher thread. startGameThread resets launched to 0, so a later destroyApp exits unless the
 * engine sets it to 1 again.
 */
package jukebox;

import javax.microedition.midlet.MIDlet;

/**
 * Hosts a launcher and several embedded games; GameScreen.launched selects how destroyApp behaves: 0
 * exits, 1 hands control to a selected game, 2 returns from that game to the launcher.
 */
public class CMIDlet extends MIDlet {
    public static CMIDlet instance;

    static GameScreen engine;

    public CMIDlet() {
        super();
        instance = this;
    }

    public void startApp() {
        // The engine is created only once; when startApp runs again after a pause, only the canvas
        // is shown again.
        if (engine == null) {
            engine = new GameScreen();
            startGameThread();
        }
        engine.showCanvas();
    }

    public static void startGameThread() {
        // Set before the thread starts, so the new run never sees a stale 1 or 2 left from the
        // previous game.
        GameScreen.launched = 0;
        new Thread(engine).start();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        switch (GameScreen.launched) {
            case 0:
                if (GameScreen.returnedFromBuy) {
                    // Resources are released and memory is settled before the purchase URL is
                    // opened.
                    GameScreen.releaseAll();
                    settleMemory();
                    GameScreen.openUrl(GameScreen.purchaseUrl);
                }
                notifyDestroyed();
                return;
            case 1:
                // Set first, so the next destroyApp call takes the return path below.
                GameScreen.launched = 2;
                // The key suffix comes from row 0 of gameCodes; for example, itemIndices[0] = 2
                // gives the key ending in "MHMP".
                GameScreen.purchaseUrl = instance.getAppProperty("Voda-URL-DEMO-" + GameCatalog.gameCodes[0][GameScreen.itemIndices[0]]);
                FlipCard.engine = null;
                // Only values 1 to 4 show a game; any other value returns with nothing shown.
                switch (GameScreen.selectedGame) {
                    case 1:
                        GameScreen.screenManager = new BRBO.ScreenManager();
                        BRBO.ScreenManager.show();
                        return;
                    case 2:
                        GameScreen.gameHost = new FENMERIA.GameHost();
                        FENMERIA.GameHost.show();
                        return;
                    case 3:
                        GameScreen.controller = new MHMP.Controller();
                        MHMP.Controller.show();
                        return;
                    case 4:
                        GameScreen.soundManager = new MMN.SoundManager();
                        MMN.SoundManager.show();
                        return;
                }
                return;
            case 2:
                // Each game's static object is nulled, and GameScreen's handle only when that
                // object existed; the midlet links are always cleared.
                if (BRBO.ScreenManager.game != null) {
                    BRBO.ScreenManager.game = null;
                    GameScreen.screenManager = null;
                }
                BRBO.ScreenManager.midlet = null;
                if (FENMERIA.GameHost.game != null) {
                    FENMERIA.GameHost.game = null;
                    GameScreen.gameHost = null;
                }
                FENMERIA.GameHost.midlet = null;
                if (MHMP.Controller.engine != null) {
                    MHMP.Controller.engine = null;
                    GameScreen.controller = null;
                }
                MHMP.Controller.midlet = null;
                if (MMN.SoundManager.canvas != null) {
                    MMN.SoundManager.canvas = null;
                    GameScreen.soundManager = null;
                }
                MMN.SoundManager.midlet = null;
                System.gc();
                // Screen 15 is kept when it is current or pending; otherwise the launcher resumes
                // at screen 3.
                if (GameScreen.nextScreenId != 15 && GameScreen.screenId != 15) {
                    GameScreen.setNextScreen(3);
                }
                // A pending buy link overrides the choice above and resumes at screen 0.
                if (GameScreen.returnedFromBuy) {
                    GameScreen.setNextScreen(0);
                }
                // Restarting the thread also resets launched to 0, so the next destroyApp exits.
                startGameThread();
                engine.showCanvas();
                return;
        }
    }

    // Runs the garbage collector repeatedly for about one second.
    static void settleMemory() {
        // The loop always runs at least once and busy-waits for the full second.
        long m = System.currentTimeMillis();
        do {
            System.gc();
            Thread.yield();
        } while (System.currentTimeMillis() - m < 1000);
    }
}
