package MMN;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class PlayerCanvas extends GameCanvas implements Runnable
{
	private long frameStart;
	private boolean exiting = false;
	static long animTimer = 0;
	static long frameDelta = 0;
	static long currentTime;
	private static long frameTime = 0;

	static byte fadeLevel = 0;
	static boolean loaded = true;
	static int loadStage;
	static boolean drawing;
	static boolean isPaused;
	static boolean pauseFlag;
	static int screenId;

	static Graphics graphics = null;
	static Image background;
	static SpriteSheet[] backdrops;
	static SpriteNode[] sprites;
	static Actor[] actors;
	static SpriteSheet[][] charSprites;
	static SpriteNode[] buttons;
	static SpriteSheet sheet;
	static SpriteSheet[] gfxSets;
	static SpriteNode[] uiSprites;
	static byte animFrames[];
	static byte[][] levelData;
	static byte[][][] frameData;
	static byte[][] chunkCounts;
	public static int[][] branchTable = new int[][] { {1,2}, {2} };
	static byte[] dataBuffer;
	static short[] shortTable;
	static int[] levelRanges = new int[] { 0, 25, -1, 1, 25, 35, -1, 1, 35, 40, -1, 2, 40, 100, -1, 2, 50, 100, 100, 2 };
	static byte[] saveData = null;
	static byte selection = -1;
	static int highScore = 0;
	static int stateCounter;
	public static int lastScreenId;
	static int lastKeyPressed;
	static boolean confirmPressed;
	static boolean altInput;
	public static String errorText = null;

	// Per-key state: positive while held (frames held), negative once released
	static byte[] keyState;
	static byte[] keyStates;

	PlayerCanvas()
	{
		// Passing false keeps keyPressed and keyReleased callbacks delivered.
		super(false);

		setFullScreenMode(true);

		SpriteSheet.pixelBuffer = new int[5571];

		keyState = new byte[15];
		keyStates = new byte[15];

		setState(0);
	}

	private static void vibrate2(int duration)
	{
		if (fadeLevel == 1)
		{
			try { Display.getDisplay(SoundManager.midlet).vibrate(duration); }
			catch (Exception e) { }
		}
	}

	// Draws text split into lines at each '|'
	private static void drawMultiline(Graphics g, String text, int x, int y, int lineHeight, int anchor)
	{
		// For example, "A|B" draws two lines; a trailing '|' draws an empty last line.
		int start = 0;

		while (true)
		{
			int sep = text.indexOf("|", start);
			if (sep < 0)
			{
				g.drawString(text.substring(start), x, y, anchor);
				return;
			}
			g.drawString(text.substring(start, sep), x, y, anchor);
			y += lineHeight;
			start = sep + 1;
		}
	}

	@Override
	public final void hideNotify()
	{
		// Makes run sleep instead of rendering. Keys are cleared so a key held when hidden does
		// not stay pressed.
		loaded = true;
		clearKeys();
		if (SoundManager.currentSlot >= 0)
			if (SoundManager.isEndOfMedia(SoundManager.currentSlot))
			{
				SoundManager.stopPlayer(SoundManager.currentSlot);
				lastScreenId = 3;
			}
	}
	@Override
	public final void showNotify()
	{
		drawing = true;
		PlayerCanvas.debugMode = true;
		loaded = false;
		isPaused = true;
		// Resetting frameTime keeps the time spent hidden out of the next frameDelta.
		frameTime = System.currentTimeMillis();
	}

	public final void run()
	{
		exiting = true;
		while (screenId >= 0)
		{
			// paint sets pauseFlag while the screen is wider than 240. Returning to width 240
			// resumes through showNotify.
			if (this.getWidth() == 240 && pauseFlag)
			{
				pauseFlag = false;
				this.showNotify();
			}
			if (errorText != null)
			{
				stopMusic();
				errorText = null;
			}
			if (loaded)
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (Exception ex)
				{}
			}
			else
			{
				frameStart = System.currentTimeMillis();
				if (!loaded)
				{
					// hideNotify sets this to 3, so the loop restarts on the third rendered frame
					// and the counter then settles at -1.
					if (lastScreenId >= 0)
					{
						--lastScreenId;
					}
					if (lastScreenId == 0)
					{
						SoundManager.playLoop(SoundManager.soundIds[0], SoundManager.loopCounts[0]);
					}
					renderFrame(getGraphics());
					this.flushGraphics();
				}
				long l = System.currentTimeMillis() - frameStart;
				// The wait brings each frame to about 66 ms, roughly 15 fps. It is skipped when
				// the elapsed time is negative or at least a second, as after a clock jump.
				if (l < 1000 && l >= 0)
					while (System.currentTimeMillis() - frameStart < 66)
					{
						try
						{
							Thread.sleep(10);
						}
						catch (Exception ex2)
						{}
					}
			}
		}
		// Sound is stopped before resources are released, and the midlet is destroyed last.
		SoundManager.queueStopAll();
		SoundManager.processQueue();
		SoundManager.clearAll();
		releaseResources();
		SoundManager.midlet.destroyApp(true);
	}

	private static void releaseResources()
	{
		loaded = true;
		SoundManager.display = null;
		// A negative screenId ends the run loop.
		screenId = -1;
		loadStage = 0;
		MapView.reset();
		MapView.setActive(false);
		Actor.actorList.removeAllElements();
		dataBuffer = null;
		Actor.mapData = null;
		uiSprites = null;
		actors = null;
		backdrops = null;
		sprites = null;
		charSprites = null;
		gfxSets = null;
		sheet = null;
		buttons = null;
		Actor.spriteData = null;
		Actor.itemData = null;
		Actor.menuData = null;
		background = null;
		background = null;
		SoundManager.stringOffsets = null;
		frameData = (byte[][][])null;
		Actor.dirTable = null;
		SoundManager.dataStream = null;
		buttons = null;
		actors = null;
		MapView.tileLayer = null;
		MapView.mapObjects = null;
		Actor.frames = null;
		Actor.lookup = null;
		MapView.layerA = null;
		MapView.layerB = null;
		MapView.layerC = null;
		Actor.rules = null;
		Actor.stateTable = null;
		levelData = (byte[][])null;
		chunkCounts = (byte[][])null;
		actors = null;
		MapView.tiles = null;
		MapView.tileData = (byte[][])null;
		MapView.tileIndex = null;
		MapView.collision = null;
		MapView.spawns = null;
		MapView.paths = null;
		MapView.triggers = null;
		MapView.doors = null;
		MapView.items = null;
		MapView.enemies = null;
		MapView.exits = null;
		MapView.cameraData = null;
		background = null;
		SoundManager.stringData = null;
		SoundManager.stringOffsets = null;
		MapView.scripts = null;
		MapView.events = null;
		MapView.moveTable = null;
		MapView.tileIndex = null;
		MapView.tileData = (byte[][])null;
		MapView.shortLayers = (short[][])null;
		MapView.triggers = null;
		MapView.palette = null;
		MapView.tiles = null;
		MapView.mask = null;
		MapView.cursor = null;
		Actor.pathData = null;
		MapView.cameraData = null;
		Actor.messages = null;
		saveData = null;
		sprites = null;
		MapView.scrollData = null;
		MapView.paths = null;
		shortTable = null;
		MapView.flags = null;
		MapView.animData = null;
		MapView.cells = null;
		MapView.widths = null;
		MapView.heights = null;
		MapView.offsets = null;
		MapView.sizes = null;
		MapView.counts = null;
		MapView.links = null;
		MapView.names = null;
		MapView.indices = (int[][])null;
		SpriteSheet.pixelBuffer = null;
		System.gc();
	}

	public final void paint(Graphics g)
	{
		if (getWidth() > 240)
		{
			if (!pauseFlag)
			{
				hideNotify();
			}
			pauseFlag = true;
			g.setColor(0);
			g.setClip(0, 0, getWidth(), getHeight());
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(16777215);
			for (int i = 0; i < helpText[helpIndex].length; i++)
			{
				g.drawString(helpText[helpIndex][i], getWidth() / 2,
						getHeight() / 2 - helpText[helpIndex].length / 2 * 30 + i * 30 + 5, 17);
			}
		}
		if (screenId < 9 && background == null)
		{
			g.setColor(0);
			g.setClip(0, 0, 240, 320);
			g.fillRect(0, 0, 240, 320);
		}
	}

	private void renderFrame(Graphics g)
	{
		// exiting is set only once run starts, so frames are not drawn before that.
		if (!exiting)
		{
			return;
		}
		if (loaded)
		{
			return;
		}
		currentTime = System.currentTimeMillis();
		frameDelta = currentTime - frameTime;
		frameTime = currentTime;
		animTimer += 1;
		try
		{
			PlayerCanvas.graphics = g;
			updateFrame();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		updateKeys();
		SoundManager.processQueue();
		drawing = false;
		isPaused = false;
	}

	/**
	 * Ignores auto-repeat while the key is held. A key released but not yet aged (negative)
	 * restarts at 1, so a quick re-press counts as a new press. The cap of 126 keeps the count
	 * inside a byte.
	 */
	protected final void keyPressed(int keyCode)
	{
		byte key = mapKey(keyCode);
		if (keyStates[key] > 0)
		{
			return;
		}
		if (keyStates[key] < 0)
		{
			keyStates[key] = 0;
		}
		if (keyStates[key] < 126)
		{
			keyStates[key]++;
		}
	}

	protected final void keyReleased(int keyCode)
	{
		byte key = mapKey(keyCode);
		// Only held keys are released. The sign flip leaves the key negative for exactly one
		// updateKeys pass. A key still at 1 was released before any frame aged it, so that tap is
		// recorded in lastKeyPressed.
		if (keyStates[key] > 0)
		{
			if (keyStates[key] == 1)
			{
				lastKeyPressed = key;
			}
			keyStates[key] *= -1;
		}
	}

	// Maps a device key code to the game's key index
	private static byte mapKey(int keyCode)
	{
		altInput = false;
		// Unmapped codes return 0, so slot 0 collects every unknown key. Codes 48 to 57 are the
		// digit keys '0' to '9', and 35 and 42 are '#' and '*'.
		if (keyCode != -6 && keyCode != -21 && keyCode != 21)
		{
			if (keyCode != -7 && keyCode != -22 && keyCode != 22)
			{
				// Digit 5 returns before the abs checks, so it never sets altInput. A code of plus
				// or minus 5 does set it.
				if (keyCode == 53)
				{
					return 5;
				}
				int abs = Math.abs(keyCode);
				if (abs == 1)
				{
					altInput = true;
					return 1;
				}
				if (abs == 3)
				{
					altInput = true;
					return 3;
				}
				if (abs == 4)
				{
					altInput = true;
					return 4;
				}
				if (abs == 2)
				{
					altInput = true;
					return 2;
				}
				if (abs == 5)
				{
					altInput = true;
					return 5;
				}
				if (abs == 35)
				{
					return 12;
				}
				if (abs == 42)
				{
					return 11;
				}
				if (abs == 48)
				{
					return 6;
				}
				if (abs == 49)
				{
					return 7;
				}
				if (abs == 50)
				{
					return 1;
				}
				if (abs == 51)
				{
					return 8;
				}
				if (abs == 52)
				{
					return 3;
				}
				if (abs == 54)
				{
					return 4;
				}
				if (abs == 55)
				{
					return 9;
				}
				if (abs == 56)
				{
					return 2;
				}
				if (abs == 57)
				{
					return 10;
				}
				return 0;
			}
			return 13;
		}
		return 14;
	}

	// Copies the key states for this frame and ages them; soft keys are released after one frame
	private static void updateKeys()
	{
		// keyState is the snapshot the frame reads; keyStates keeps changing from key events
		// between frames.
		for (int i = 0; i < 15; i++)
		{
			keyState[i] = keyStates[i];
			if (i == 5)
			{
				confirmPressed = false;
				// Confirm fires on the first frame of a press (1) or on a tap released within that
				// frame (-1), never while the key is held longer.
				if (keyStates[i] == 1 || keyStates[i] == -1)
				{
					confirmPressed = true;
				}
			}
			if (keyStates[i] != 0)
			{
				if (keyStates[i] < 0)
				{
					keyStates[i] = 0;
				}
				else if (keyStates[i] < 126)
				{
					keyStates[i]++;
					// Indices 13 and 14 are the soft keys from mapKey. Negating them after one
					// frame makes them reset on the next pass even while still held.
					if (i >= 13)
					{
						keyStates[i] *= -1;
					}
				}
			}
		}
	}

	private static void clearKeys()
	{
		for (int i = 0; i < 15; i++)
		{
			keyState[i] = 0;
			keyStates[i] = 0;
		}
	}

	private static void drawAnimatedIcon(Graphics g, int x, int y)
	{
		uiSprites[17].sprite.drawFrame(g, 86, 0, x, y, 0, 0, 0);
		SpriteNode node = sprites[0];
		// Node positions are kept shifted left by 8 bits
		node.x = x << 8;
		node.y = y << 8;
		node.sprite.frameSet = actors[0].frameSets[15];
		node.draw(g);
		node.advance();
		if (node.isFinished())
		{
			// animFrames[0] is the current position in the sequence that follows it
			animFrames[0]++;
			// animFrames[0] cycles from 0 to length-2. With length 4 it plays entries 1, 2 and 3.
			animFrames[0] %= animFrames.length - 1;
			node.setAnimation(animFrames[animFrames[0] + 1]);
		}
	}

	public static boolean debugMode = false;

	public static int helpIndex = 0;
	static String[][] helpText;
}
