package MMN;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class PlayerCanvas extends GameCanvas implements Runnable {
	static byte[][] tileData;
	static byte[][][] frameData;
	static byte[] menuSprites;
	/**
	 * Five rows of four values each.
	 */
	static int[] levelRanges = new int[] {
		0, 25, -1, 1,
		25, 35, -1, 1,
		35, 40, -1, 2,
		40, 100, -1, 2,
		50, 100, 100, 2,
	};
	static byte[] saveBuffer = new byte[252];
	static byte[] tileMap = new byte[] {
		22, 16, 0, 0, 7, 2, 1, 3, 1, 0, 2, 5, -1, -1, -1, -1, -1, -1, -1, 0, 0, 4, 0, 6, 3, -1, -1, -1, -1, 18, 24, 6, 0, 8, 16, 4, 4, 1, 2, 5,
		2, 1, 7, 1, 7, 7, 7, 1, -1, 0, 1, 5, 6, 5, 7, 6, 4, 4, 4, -1, -1, -1, -1, -1
	};
	static short[] shortTable;
	static int screenId;
	static int loadStage;
	static boolean drawing;
	static boolean isPaused;
	static byte lastKey = -1;
	public static int currentLevel = -1;
	public static int[][] branchTable = {
		{1, 2}, {2}
	};
	public static int timeLimit = 120000;
	public static String statusText = "";
	public static String errorText = null;
	static Image backImage = null;
	static Actor[] sprites;
	static Sprite[] backdrops;
	static Sprite[][] charSprites;
	static byte[][] levelData;
	static byte[][] chunkCounts;
	static PlayerData[] actors;
	static Actor[] buttons;
	static Sprite[] gfxSets;
	static Actor[] uiSprites;
	static byte difficulty;
	static byte lives;
	static byte gameMode;
	static byte moveMode;
	static byte lastDirection = -1;
	static byte flag;
	static int pauseCounter;
	static int lastFrame;
	static byte[] direction = new byte[]{-1,-1,-1};
	static int scrollIndex = -1;
	static int focusIndex = -1;
	static int counter = 0;
	static int hoverIndex = -1;
	static boolean running = true;
	static int frameCounter;
	static int cursorTick;
	static Sprite fontSheet;
	static int[] lineWidths = {-1,-1,1,0,0,0,0};
	static boolean gameOverFlag = false;
	static boolean restartFlag = false;
	static Image background;
	static int[] menuIds = new int[16];
	static int[] menuIcons = new int[16];
	static String[] menuLabels = new String[16];
	static int[] menuParams = new int[6];
	static int[] menuCache = null;
	static int[] colorPalette = {0xFFA600, 0xFFFFFF,0x000000, 0xFF3545, 0xFF73FF, 0x0090FF, 0x00F000, 0xFFFF00};
	static int endPhase;
	static boolean soundOn;
	static boolean isPaused2;
	static boolean dirtyFlag;
	static int[] dayOffsets = new int[32];
	static int keyCount;
	static int[] cursorSlots = new int[64];
	static int[] touchPos = new int[2];
	static String cachedTitle;
	static String cachedMessage;
	static byte difficulty2 = 2;
	static boolean menuOpen;
	static byte[] fontData = {
		12,11,1
		,18,11,1
		,11,10,1
		,11,11,1
		,11,9,1
		,11,6,5
		,11,7,5
		,11,8,4
		,28,9,1
		,28,6,5
		,28,7,5
		,28,8,4
		,30,9,1
		,30,10,1
		,30,6,5
		,30,7,5
		,30,8,4
		,31,9,1
		,31,6,5
		,31,7,5
		,31,8,4
		,6,11,1
		,25,1,1
		,25,2,1
		,23,3,4
		,23,5,4
		,14,4,1
		,14,9,1
		,19,4,1
	};
	static boolean isFinalLevel;
	static boolean initDone;
	static boolean bossActive;
	static byte[] saveData = null;
	static byte fadeLevel = 0;
	public static boolean debugMode = false;
	static int chosenOption = 0;
	static int maxItems = 5;
	static Graphics graphics = null;
	private long frameStart;
	static byte[] keyState;
	static byte[] keyStates;
	static boolean loaded = true;
	static long time;
	private boolean exiting = false;
	static long animTimer = 0;
	static long startTime = 0l;
	private static long frameTime = 0l;
	public static int highScore = 0;
	public static Image backgroundImage = null;
	static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * The localized label arrays share one language order, so an index picks the same language in
	 * each. helpText has two more entries than the others.
	 */
	static String[] demoLabels = {"Demo","D\u00e9mo","Demo","Demo","Demo"};
	static String[] subtitleLabels = {"Free trial","D\u00e9mo gratuite","Freie Testversion","Prova gratuita","Demo gratis"};
	static String[] trialLabels = {"120 seconds trial","D\u00e9mo de 120 secondes","120-Sekunden-Demo","Demo di 120 secondi","Demo de 120 segundos"};
	static String[] startLabels = {"Start","D\u00e9buter","Starten","Inizia","Empezar"};
	static String[] exitLabels = {"Exit","Quitter","Beenden","Esci","Salir"};
	static String[] buyLabels = {"Get it","T\u00e9l\u00e9charger","Hol's dir","Scarica","Descargar"};
	static String[] menuLabels2 = {"Menu","Menu","Hauptmen\u00fc","Menu","Men\u00fa"};
	static String[] downloadLabels = {"Download the full game|now","T\u00e9l\u00e9chargez le|jeu complet","Hol dir die|Vollversion!","Scarica il gioco|completo","Descarga el juego|completo"};
	static String[] trialMessages = {"Trial over!","D\u00e9mo termin\u00e9e !","Testzeit vorbei!","Prova finita!","\u00a1Demo terminada!"};
	static String disclaimerText = "You are about to use a third|party application that is|not owned or developed by|Nokia. Nokia shall have no|liability for any aspect of|the application whatsoever,|including without limitation|its performance, intellectual|property rights or support.|By continuing to play|the game you acknowledge|that you have read and|understand, and that you|agree to be bound|by the terms above.";
	static boolean pauseFlag = false;
	static String[][] helpText = {
		{"This game cannot run","in landscape mode.","Please switch your screen","back to portrait mode."},
		{"Ce jeu ne peut fonctionner","en mode paysage. Veuillez","changer la configuration","de votre \u00e9cran","pour le mode portrait."},
		{"Dieses Spiel funktioniert","nicht im Querformat.","Stelle das Display","auf Hochformat um."},
		{"Questo gioco non pu\u00f2","funzionare in mod. laterale.","Usa il telefono in modalit\u00e0","pieghevole aperto."},
		{"El juego no funciona","en modo horizontal.","Por favor, pon tu","pantalla en modo vertical."},
		{"N\u00e3o pode rodar este","jogo no modo paisagem.","Favor voltar ao","modo retrato."},
		{"Este jogo n\u00e3o pode","ser executado em modo","panor\u00e2mico. Por favor,","rep\u00f5e o teu ecr\u00e3","em modo retrato."},
	};
	public static int lastScreenId = -1;
	static int lastKeyPressed;
	static boolean confirmPressed;
	static boolean altInput;
	static int[] formSelection = new int[21];
	static byte[] saveData2 = {67,10,16,66,47,70,2,0,69,-56,19,66,47,-56,2,70};
	/**
	 * Rows are a fixed 23 ints wide, with -1 filling unused slots. Any new row must keep that
	 * width or every later row shifts.
	 */
	static int[] itemTable = {
		41,10,71,13,64,71,80,98,130,148,160,194,201,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1
		,43,10,128,9,13,64,80,85,97,101,128,136,137,146,160,192,194,195,200,201,-1,-1,-1
		,45,10,97,9,13,64,80,97,101,136,137,146,160,192,194,195,200,201,-1,-1,-1,-1,-1
		,47,10, 1, 1,10,12,13,64,70,71,80,82,85,98,101,132,200,-1,-1,-1,-1,-1,-1
		,49,10,86,10,70,81,85,86,98,101,128,136,137,147,163,194,196,197,200,201,-1,-1,-1
		,51,10,13,13,64,80,97,101,137,146,192,194,196,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1
		,53,10,13,13,64,80,97,131,136,146,160,192,194,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1
		,55,10, 9, 9,13,64,81,96,101,131,136,137,146,160,192,194,196,201,-1,-1,-1,-1,-1
		,57,10,13,13, 8,64,81,98,101,136,137,147,160,192,194,196,201,-1,-1,-1,-1,-1,-1
		,61,10,13, 4,13,64,71,81,97,101,135,136,137,145,146,193,194,196,197,201,-1,-1,-1
		,65,10,199,12,13,64,80,97,136,137,146,160,192,194,196,199,201,-1,-1,-1,-1,-1,-1
		,67,10,10,10, 4,13,64,71,81,82,97,147,160,192,194,196,200,-1,-1,-1,-1,-1,-1
		,69,10,200, 1,10,64,81,82,85,98,128,136,137,146,160,194,196,197,200,201,-1,-1,-1
	};
	/**
	 * Rows are a fixed 22 ints wide, with -1 filling unused slots.
	 */
	static int[] skillTable = {
		2,0,0,13,70, 80, 82, 86, 97,100,101, 136,144,145,148,162,163, 192,196,-1,-1,-1,
		6,6,5, 6,10, 64, 70, 71, 80, 82, 98, 101,148,194,201,-1,-1,-1,-1,-1,-1,-1,
		9,81,6, 9,13, 81, 97,100,101,148,-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
		14,100,13, 98,100,148,194,197,-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 
		16,66,5, 9,13, 66,72,80,83,97,100, 101,136,144, 148, 160,  192, 194, 197,-1,-1, -1, 
		19,66,5, 9,13, 66,72,80,83,97,100, 101,136,144, 148, 160,  192, 194, 197,-1,-1, -1, 
		29,132,4, 13,64, 81, 101 , 132, 134, 136, 137, 148, 162, 194, 196, 197,-1,-1,-1,-1,-1,-1,
		30, 81,4, 13, 64, 81, 101, 132, 134,136,137, 148,162, 194, 196,197,  -1,  -1,  -1,  -1, -1, -1,
		32, 136,4, 9, 13,64, 80, 97, 100, 136,148, 160, 194, 198, 201,-1,-1,-1,-1,-1,-1,-1,
		33, 101, 1, 13, 12,12, 80, 97,100, 101,135, 136,148, 162, 194,-1,-1,-1,-1,-1,-1,-1
	};
	static byte[] inputBuffer;
	static int dialogId;
	static long range;
	static long code;
	static byte[] dataBuffer;
	static int inputPos;
	private static short[] probs;

	static void setState(int state) {
		screenId = state;
	}

	private static void drawLock(Graphics graphics, int x, int y, int anchor) {
		try{           if (backImage == null) {
				backImage = Image.createImage("/lock.png");
			}
	
			// The anchor bits are the MIDP Graphics values: 1 is HCENTER, 8 RIGHT, 2 VCENTER and
			// 0x20 BOTTOM. The image is shifted by hand so that it can then be drawn with anchor 0
			// (top-left).
			if ((anchor & 1) != 0) { x -= backImage.getWidth() >> 1; }
			if ((anchor & 8) != 0) { x -= backImage.getWidth(); }
			if ((anchor & 2) != 0) { y -= backImage.getHeight() >> 1; }
			if ((anchor & 0x20) != 0) { y -= backImage.getHeight(); }
			
			if (backImage != null) {
				graphics.drawImage(backImage, x, y, 0);
			}
		} catch (Exception e) {
			backImage = null;
		}
	}

	private static void stopMusic() {
		jukebox.GameScreen.onBuyAction();
		// screenId -1 is set only when the call has raised exitFlag.
		if (jukebox.GameScreen.exitFlag) {
			screenId = -1;
		}
	}

	static void loadSprite(int id, Sprite[] target, int index, boolean flagA, boolean flagB, int delay, boolean flagC) {
		byte[] data = Resources.readEntry(id);
		target[index] = new Sprite();
		target[index].load(data, 0, delay, flagC);
		// setBounds runs only with flagA, and build needs both flags. The delay overrides the
		// sprite's own value only when it is positive.
		if (flagA) target[index].setBounds(0, 0, -1, -1, 0);
		if (flagA && flagB) target[index].build();
		if (delay > 0) target[index].delay = delay;
	}

	
	private static boolean drawProgress(int progress, int mode) {
		Graphics g = graphics;
		g.setClip(0, 0, 240, 320);
		g.setColor(0);

		// Progress is capped at 500, then scaled to 0..256 in fixed point and mapped onto the
		// 240-pixel width. For example, 250 gives 250<<8/500 = 128, and 128*240>>8 = 120 pixels.
		if (progress > 500) progress = 500;
		int width = progress << 8;
		width /= 500;

		g.fillRect(0, 0, width * 240 >> 8, 320);
		if (mode == 0) {
			g.fillRect(0, 0, width * 240 >> 8, 320);
		} else if (mode == 1) {
			int rest = 240 - (width * 240 >> 8);
			g.fillRect(240 - rest, 0, rest, 320);
		}

		// This returns true once progress has reached the 500 cap.
		if (progress >= 500) return true;
		return false;
	}
	private static void initMenu(int count, int selected, boolean hasExtra) {
		// The extra row is appended after the caller's rows. The total must stay within the 16
		// slots of menuIds, menuIcons and menuLabels.
		if (hasExtra) count++;

		// menuParams[0] holds the selected row and menuParams[1] the row count. Each row starts as
		// string 226 with no icon and no suffix.
		menuParams[1] = count;
		menuParams[0] = selected;
		for (int i = 0; i < count; i++) {
			menuIds[i] = 226;
			menuIcons[i] = -1;
			menuLabels[i] = null;
		}

		if (hasExtra) {
			menuIds[count - 1] = 0;
			menuIcons[count - 1] = 21;
		}

		menuParams[4] = -1;
		menuParams[5] = -1;
	}
	private static void drawMenu(Graphics graphics, boolean hasBack, boolean hasTitle) {
		graphics.setClip(0, 0, 240, 320);

		// The box is sized to the widest of the rows, the subtitle and the title. layoutText
		// reports its result through the static Sprite.textWidth, so it must be read right after
		// each call.
		int maxWidth = 0;
		for (int i = 0; i < menuParams[1]; i++) {
			if (menuIds[i] >= 0) {
				String text = Resources.readString(menuIds[i]);
				if (menuLabels[i] != null) text = text + menuLabels[i];
				fontSheet.layoutText(text);
				if (Sprite.textWidth > maxWidth) maxWidth = Sprite.textWidth;
			}
		}

		if (!hasBack) {
			fontSheet.layoutText(Resources.readString(menuParams[3]));
			if (Sprite.textWidth > maxWidth) maxWidth = Sprite.textWidth;
		}

		fontSheet.layoutText(Resources.readString(menuParams[2]));
		if (Sprite.textWidth > maxWidth) maxWidth = Sprite.textWidth;

		// Rows are 7/4 of the text height. With textHeight 12, a row is 21 pixels. The height is
		// two 18-pixel header bars plus the rows plus a 1-pixel border.
		int rowHeight = Sprite.textHeight * 7 / 4;
		int listHeight = menuParams[1] * rowHeight;
		int boxHeight = 18 + 18 + listHeight + 1;
		// There is a 25-pixel margin on each side plus a 2-pixel border. For example, maxWidth 100
		// gives a box 152 wide, centred at x = 44 on the 240-pixel screen.
		int boxWidth = maxWidth + 25 + 25 + 2;
		int boxX = (240 - boxWidth) / 2 + 0;
		int boxY = (320 - boxHeight) / 2 + 5;

		// With a title sprite, the box hangs from the point uiSprites[7] reports, so its right
		// edge sits at that x.
		if (hasTitle) {
			Actor actor = uiSprites[7];
			int[] pos = actor.computePixels(10);
			boxY = pos[1];
			boxX = pos[0] - boxWidth + 2;
		}

		if (!hasBack) {
			PlayerData.drawBox(graphics, boxX, boxY, boxWidth, boxHeight, 0xFFB796, 0xFFFFFF, 0);
		}

		boxWidth -= 2;

		graphics.setColor(0xFFFFFF);
		if (hasBack) {
			PlayerData.drawBox(graphics, boxX, boxY, boxWidth + 1, 18, 0xFFFFFF, 0xFFFFFF, 0);
		} else {
			graphics.fillRect(boxX + 1, boxY + 1, boxWidth, 18);
		}
		fontSheet.drawText(graphics, Resources.readString(menuParams[2]), boxX + boxWidth / 2, boxY + 1, 0x11, 1);

		// With hasBack only the title bar is drawn, with no subtitle, rows or highlight.
		if (hasBack) return;

		graphics.setColor(0xC7A29B);
		graphics.fillRect(boxX + 1, boxY + 18, boxWidth, 18);
		fontSheet.drawText(graphics, Resources.readString(menuParams[3]), boxX + 1 + 25, boxY + 18 + 1, 0x14, 0);

		graphics.setColor(0xFFDE99);
		// The highlight uses the lighter colour for 6 of every 8 frames, which makes it blink.
		if (frameCounter % 8 < 6) graphics.setColor(0xFFF89B);
		graphics.fillRect(boxX + 1, boxY + 18 + 18 + menuParams[0] * rowHeight, boxWidth, rowHeight);

		int hits = 0;
		for (int i = 0; i < menuParams[1]; i++) {
			int rowY = boxY + 18 + 18 + i * rowHeight;
			String text = Resources.readString(menuIds[i]);
			if (menuLabels[i] != null) text = text + menuLabels[i];

			fontSheet.drawText(graphics, text, boxX + 1 + 25, rowY + 1, 0x14, 1);

			// branchTable[currentLevel] lists row indices in ascending order. hits only moves
			// forward when row i matches the next entry, so an unsorted entry would never get its
			// lock.
			if (currentLevel >= 0 && currentLevel < branchTable.length) {
				if (hits < branchTable[currentLevel].length && i == branchTable[currentLevel][hits]){
					drawLock(graphics, boxX - 1 - 25 + boxWidth + 10, rowY + 1 + 2, 0x14);
					hits++;
				}
			}

			if (menuIcons[i] != -1) {
				gfxSets[1].drawFrame(graphics, menuIcons[i], 0, boxX - 2, rowY - 7, 0, 0, 0);
			}
		}
	}
	private static void updateMenu(boolean fire) {

		// initMenu sets menuParams[4] and [5] to -1, so confirming copies -1 into moveMode unless
		// [5] was set afterwards.
		if (fire && confirmPressed) {
			if (menuParams[4] == -1) {
				moveMode = (byte) menuParams[5];
			}
		}

		// A negative key state moves the selection one row. Past the first or last row it wraps to
		// the other end.
		if (keyState[1] < 0) {
			if (menuParams[0] > 0) {
				menuParams[0]--;
			} else {
				menuParams[0] = menuParams[1] - 1;
			}
		}

		if (keyState[2] < 0) {
			if (menuParams[0] < menuParams[1] - 1) {
				menuParams[0]++;
			} else {
				menuParams[0] = 0;
			}
		}
	}

	static int readInt(byte[] data, int offset) {
		int result = 0;
		// The value is big-endian, and & 0xFF stops negative bytes from sign-extending. For
		// example, bytes 0x01 0x02 0x03 0x04 give 0x01020304. Four bytes from offset must exist.
		result |= (data[offset] & 0xFF) << 24;
		result |= (data[offset + 1] & 0xFF) << 16;
		result |= (data[offset + 2] & 0xFF) << 8;
		result |= (data[offset + 3] & 0xFF);
		return result;
	}

	static long readLong(byte[] data, int offset) {
		long result = 0l;
		// Each byte is cast to long before shifting. An int shift uses only the low five bits of
		// the distance, so shifting by 56 would act as a shift by 24.
		result |= (long) (data[offset + 0] & 0xFF) << 56;
		result |= (long) (data[offset + 1] & 0xFF) << 48;
		result |= (long) (data[offset + 2] & 0xFF) << 40;
		result |= (long) (data[offset + 3] & 0xFF) << 32;
		result |= (long) (data[offset + 4] & 0xFF) << 24;
		result |= (long) (data[offset + 5] & 0xFF) << 16;
		result |= (long) (data[offset + 6] & 0xFF) << 8;
		result |= (long) (data[offset + 7] & 0xFF);
		return result;
	}

	private static boolean isFullGame() {
		return false;
	}

	private static void drawTitle(Graphics graphics) {
		try {
			// Screen 20 also blanks the bottom 42-pixel strip, from y 278 down to 320.
			if (screenId == 20) {
				graphics.setColor(0);
				graphics.fillRect(0, 278, 240, 42);
			}

			PlayerData.drawBox(graphics, 3, 111, 233, 90, 0xFFFFFF, 0, 0);

			graphics.setColor(0x0486FC);
			graphics.fillRect(4, 112, 231, 18);

			graphics.setColor(0xFFFFFF);
			// While paused, the left-hand choice is forced.
			if (isPaused) {
				loadStage = 0;
			}

			// loadStage selects one of two 115-pixel buttons, at x 4 and x 120. The chosen one is
			// filled blue, the other white.
			if (loadStage == 1) graphics.setColor(0x0486FC);
			graphics.fillRect(4, 179, 115, 21);
			if (loadStage == 0) graphics.setColor(0x0486FC);
			else graphics.setColor(0xFFFFFF);
			graphics.fillRect(120, 179, 115, 21);

			graphics.setColor(0);
			graphics.fillRect(3, 111 + 19, 233, 1);
		} catch (Exception e) { System.out.println("Exceptie 1" + e); }

		try {
			// Screen 10 uses its own title and button strings, and on that screen confirming does
			// not write a save.
			int titleId = 668 + 167;
			int leftId = 192 + 84;
			int rightId = 192 + 83;

			if (10 == screenId) {
				titleId = 33 + 16;
				leftId = 6 + 9;
				rightId = 7 + 9;
			}

			// Each text step has its own try block, so one failing string lookup does not stop the
			// rest of the dialog from drawing.
			try {
				fontSheet.drawText(graphics, Resources.readString(titleId), 120, 112, 0x11, 0);
			} catch (Exception e) { System.out.println("Exceptie 3" + e); }

			try {
				if (PlayerData.messageBytes != null) {
					String s = PlayerData.decodeString(PlayerData.messageBytes, 192 + 21);
					fontSheet.drawText(graphics, s, 120, 112 + 19, 0x11, 1);
				}
			} catch (Exception e) { System.out.println("Exceptie 4" + e); }

			try {
				fontSheet.drawText(graphics, Resources.readString(leftId), 5 + 12, 180, 0x14, 1 - loadStage);
				fontSheet.drawText(graphics, Resources.readString(rightId), 239 - 17, 180, 0x18, loadStage);
			} catch (Exception e) { System.out.println("Exceptie 5" + e); }

			int cursorX = 4 + 6;
			if (loadStage == 0) cursorX = 239 - 11;
			// The cursor is visible for 8 of every 12 animTimer ticks.
			if (animTimer % 12 < 8) uiSprites[5].sheet.drawFrame(graphics, 31, 0, cursorX, 174, 0,0,0);

			if (keyState[3] < 0) loadStage = 1;
			if (keyState[4] < 0) loadStage = 0;
			if (confirmPressed && 10 != screenId) {
				// The slot is masked to 0..255. Clearing messageBytes stops the message line from
				// being drawn on later frames.
				PlayerData.writeSave(PlayerData.saveSlot & 0xff, loadStage == 1);
				PlayerData.messageBytes = null;
			}
		} catch (Exception e) { System.out.println("Exceptie 2" + e); }
	}

//	-----Static initializer-----
	static {
		String[] remainingSuffixes = {" seconds remaining", " seconde(s) restante(s)", " segundos", " Sekunden \u00fcbrig",
				" secondi rimasti"};
		String[] remainingPrefixes = {"", "", "Quedan ", "", ""};
	}
}
