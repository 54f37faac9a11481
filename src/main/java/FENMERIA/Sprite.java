package FENMERIA;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The FENMERIA game canvas: shows the package's bitmap font and one looping
 * animation from the /FENMERIA banks; any key returns to the launcher.
 */
public final class Sprite extends Canvas implements Runnable {

    SpriteBank      font;
    AnimationPlayer player;
    boolean         ready;
    boolean         quit;

    Sprite() {
        setFullScreenMode(true);
    }

    /**
     * Called once per launch on the launcher's thread: shows this canvas and starts its loop.
     */
    final void show() {
        Display.getDisplay(GameHost.midlet).setCurrent(this);
        new Thread(this).start();
    }

    public final void run() {
        // SpriteBank never allocates its pixel buffer; this size holds any frame (u8 x u8).
        SpriteBank.pixelBuffer = new int[255 * 255];
        font = new SpriteBank("/font");
        player = new AnimationPlayer(new SpriteBank("/anim"));
        // spriteId -1 makes the player run sequence 0 instead of showing frame 0.
        player.spriteId = -1;
        player.setPosition(getWidth() >> 1, FontConfig.screenBottom);
        ready = true;
        while (!quit) {
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(66L);
            } catch (final Exception e) {
            }
        }
        ready = false;
        font = null;
        player = null;
        SpriteBank.pixelBuffer = null;
        SpriteBank.fileBuffer = null;
        System.gc();
        GameHost.midlet.destroyApp(true);
    }

    protected final void paint(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (!ready) {
            return;
        }
        font.drawText(g, "PSOL", getWidth() >> 1, FontConfig.titleHeight, Graphics.HCENTER);
        font.drawText(g, "PRESS ANY KEY", getWidth() >> 1, FontConfig.buttonY, Graphics.HCENTER);
        player.draw(g);
    }

    protected final void keyPressed(final int keyCode) {
        quit = true;
    }
}
