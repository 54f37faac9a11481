package MHMP;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The MHMP game canvas: plays the sheet's particle sequence at Layout's
 * coordsX/coordsY points; left soft buys (Controller.buy), right soft leaves (state 6).
 */
public final class Engine extends Canvas implements Runnable, Layout {
	// 6 ends the loop and returns to the launcher.
	static int state;
	// Added to every particle's x: centres the 240-wide layout on a wider screen.
	static int offsetX;
	SpriteSheet sheet;
	Particle[] particles;
	int pressedKey;

	Engine() {
		state = 0;
		setFullScreenMode(true);
	}

	/**
	 * Called once per launch on the launcher's thread: shows this canvas and starts its loop.
	 */
	final void show() {
		Display.getDisplay(Controller.midlet).setCurrent(this);
		new Thread(this).start();
	}

	public final void run() {
		offsetX = (getWidth() - 240) >> 1;
		sheet = new SpriteSheet("/MHMP/sheet");
		Particle[] list = new Particle[coordsX.length];
		for (int i = 0; i < list.length; ++i) {
			list[i] = new Particle(sheet);
		}
		particles = list;
		while (state != 6) {
			// Keys are handled here, not in keyPressed: the buy action sleeps for a second.
			int key = pressedKey;
			pressedKey = 0;
			if (key == -6) {
				Controller.buy();
			} else if (key == -7) {
				state = 6;
			}
			// A finished particle starts again at its point.
			for (int i = 0; i < particles.length; ++i) {
				if (particles[i].active) {
					particles[i].tick();
				} else {
					particles[i].spawn(0, new int[] { coordsX[i], coordsY[i] });
				}
			}
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(66L);
			} catch (Exception e) {
			}
		}
		particles = null;
		sheet = null;
		System.gc();
		Controller.midlet.destroyApp(true);
	}

	protected final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		Particle[] list = particles;
		if (list == null) {
			return;
		}
		SpriteSheet.graphics = g;
		for (int i = 0; i < list.length; ++i) {
			list[i].draw(0, 0);
		}
		g.setColor(0xFFFFFF);
		g.drawString("MHMP", getWidth() >> 1, 4, Graphics.TOP | Graphics.HCENTER);
		g.drawString("Buy", 2, getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("Back", getWidth() - 2, getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
	}

	protected final void keyPressed(int keyCode) {
		pressedKey = keyCode;
	}
}
