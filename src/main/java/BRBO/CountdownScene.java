/*
 * Plays a countdown animation from an M3G scene drawn over the current screen. init() loads and
 * adjusts the world, and it must run first. resetColors() tints both meshes for the current stage
 * and restarts the clock. update() advances the animation, signals Game.countdownTick at four
 * points and returns true at the end, and render() draws the world. frame and stage are static
 * state shared by these calls.
 */
package BRBO;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

public final class CountdownScene {

	static Graphics3D graphics3D;
	static World world;
	static Camera camera;

	static int frame = 0;
	static int stage = 0;

	static final int[] colors = {0x0467E5, 0xC6232A, 0xC45915, 0x019846, 0x8643DE};

	public static void init() {
		graphics3D = Graphics3D.getInstance();
		try {
			world = (World) Loader.load("/BRBO/countdown.m3g")[0];
		} catch (Exception e) {
			System.out.println("Error loading M3G");
		}
		((Background) world.find(1000)).setColorClearEnable(false);
		camera = (Camera) world.find(3000);
		float[] p = new float[4];
		// The array holds field of view, aspect, near and far, and aspect 0.75 matches the 240 by
		// 320 viewport set in render().
		camera.getProjection(p);
		p[1] = 0.75f;
		p[2] = 100.0f;
		p[3] = 250f;
		camera.setPerspective(p[0], p[1], p[2], p[3]);
		camera.getTranslation(p);
		p[1] -= 100;
		camera.setTranslation(p[0], p[1], p[2]);
		Mesh meshx = (Mesh) world.find(4000);
		VertexBuffer vb = meshx.getVertexBuffer();
		vb.setDefaultColor(0xFFFF0000);
		Appearance ap = (Appearance) world.find(5000);
		Texture2D texx = ap.getTexture(0);
		texx.setFiltering(Texture2D.FILTER_LINEAR, Texture2D.FILTER_LINEAR);
		texx.setBlending(Texture2D.FUNC_DECAL);
		PolygonMode pm = ap.getPolygonMode();
		pm.setCulling(PolygonMode.CULL_BACK);

		Mesh mesh = (Mesh) world.find(4001);
		vb = mesh.getVertexBuffer();
		vb.setDefaultColor(0x800000FF);
		ap = (Appearance) world.find(5001);
		ap.setTexture(0, texx);
		CompositingMode cma = new CompositingMode();
		cma.setBlending(CompositingMode.ALPHA);
		ap.setCompositingMode(cma);
		pm = ap.getPolygonMode();
		pm.setCulling(PolygonMode.CULL_BACK);
	}

	/**
	 * colors is indexed by Game.stageIndex, which must lie in 0..4; the solid mesh gets full alpha
	 * and the overlay mesh alpha 0x40.
	 */
	public static void resetColors() {
		frame = 0;
		Mesh mesh = (Mesh) world.find(4000);
		VertexBuffer vb = mesh.getVertexBuffer();
		int co = colors[Game.stageIndex];
		vb.setDefaultColor(0xFF000000 | co);
		mesh = (Mesh) world.find(4001);
		vb = mesh.getVertexBuffer();
		vb.setDefaultColor(0x40000000 | co);
	}

	public static boolean update() {
		// Frame 1000 gives time 1300, and time is taken before frame advances.
		int time = frame * 1300 / 1000;
		world.animate(time);
		frame += Game.frameDelta;

		// Only one branch runs per call, so stages skipped by a large frameDelta catch up one call
		// at a time; only the last tick passes 1.
		if (frame >= 2807 && stage == 3) {
			Game.countdownTick(1);
			stage = 4;
		} else if (frame >= 2038 && stage == 2) {
			Game.countdownTick(0);
			stage = 3;
		} else if (frame >= 1269 && stage == 1) {
			Game.countdownTick(0);
			stage = 2;
		} else if (frame >= 500 && stage == 0) {
			Game.countdownTick(0);
			stage = 1;
		}

		// Because time lags frame by one call, this fires on the call after frame reaches 3462
		// (3462 * 1300 / 1000 = 4500).
		if (time >= 4500) {
			frame = 0;
			stage = 0;
			return true;
		}

		return false;
	}

	public static void render(Graphics g) {
		try {
			// The finally block releases the bound target even if rendering fails, and any
			// exception is drawn as text at the top left.
			graphics3D.bindTarget(g, true, Graphics3D.DITHER | Graphics3D.TRUE_COLOR);
			try {
				graphics3D.setViewport(0, 0, 240, 320);
				graphics3D.render(world);
			} finally {
				graphics3D.releaseTarget();
			}
		} catch (Exception me) {
			g.drawString(me.toString(), 0, 0, 0);
		}
	}
}
