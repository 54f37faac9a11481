/*
 * Runs the whole game on one full-screen canvas. run loops at roughly 66 ms per frame; renderFrame
 * times the frame and calls renderScreen, then updateKeys turns the raw counters written by
 * keyPressed and keyReleased into the keyState snapshot and the fire flag that the next frame
 * reads. renderScreen switches on screenId, which covers loading, trial pages, title and menus,
 * play, travel map, info pages, character creator, shop, options, credits and help; the larger
 * screens switch again on gameMode, which takes nextMode at the end of a frame. Nearly all state
 * is static and shared with Actor, MapView, SoundManager and SpriteSheet. loadStage, stateData,
 * menuParams and menuValues are scratch whose meaning depends on the screen. drawItemInfo fills
 * single layout elements, and decompress unpacks an LZMA stream into dataBuffer.
 */
package MMN;

import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import jukebox.GameScreen;

public final class PlayerCanvas extends GameCanvas implements Runnable {
	static int[] levelRanges = new int[] {
		0, 25, -1, 1,
		25, 35, -1, 1,
		35, 40, -1, 2,
		40, 100, -1, 2,
		50, 100, 100, 2,
	};
	static byte[] saveBuffer = new byte[252];
	/**
	 * Packed state per upgrade, indexed by upgrade id minus one. The shop reads the high nibble as
	 * the object's palette and the low nibble as its level, and writes them back the same way; a
	 * byte 0x23 would mean palette 2, level 3.
	 */
	static byte[] upgradeStates = new byte[] {
		22, 16, 0, 0, 7, 2, 1, 3, 1, 0, 2, 5, -1, -1, -1, -1, -1, -1, -1, 0, 0, 4, 0, 6, 3, -1, -1, -1, -1, 18, 24, 6, 0, 8, 16, 4, 4, 1, 2, 5,
		2, 1, 7, 1, 7, 7, 7, 1, -1, 0, 1, 5, 6, 5, 7, 6, 4, 4, 4, -1, -1, -1, -1, -1
	};
	/**
	 * Current screen. renderScreen switches on it, and run keeps looping only while it is 0 or
	 * more, so any negative value ends the game after the current frame.
	 */
	static int screenId;
	/**
	 * Per-screen step counter or selection. It is a load step on loading screens, the chosen
	 * button (0 or 1) for updateConfirm, the highlighted row in the creator, the scroll offset in
	 * the credits, and so on; each screen sets it when it is entered.
	 */
	static int loadStage;
	/**
	 * One-frame request for a full repaint. showNotify and many transitions set it, and
	 * renderFrame clears it after every frame, so code that tests it sees it for exactly one
	 * frame.
	 */
	static boolean drawing;
	/**
	 * Set by showNotify and cleared after the next frame; while it is set, updateConfirm moves its
	 * selection back to button 0.
	 */
	static boolean isPaused;
	static byte lastKey = -1;
	/**
	 * Row of branchTable whose rows drawMenu marks with a lock icon. runMenu sets 0 and the pause
	 * menu (gameMode 32) sets 1; -1 or any value outside the table draws no locks.
	 */
	public static int currentLevel = -1;
	/**
	 * Row lists per currentLevel. drawMenu walks each list with a single cursor as it draws rows
	 * top to bottom, so every list must be in increasing order. Level 0 marks rows 1 and 2, level
	 * 1 marks row 2.
	 */
	public static int[][] branchTable = {
		{1, 2}, {2}
	};
	/**
	 * Any non-null value makes the next pass of run call stopMusic and then reset this field to
	 * null.
	 */
	public static String errorText = null;
	/**
	 * Loaded from /lock.png on first use by drawLock.
	 */
	static Image lockImage = null;
	/**
	 * Shared sprite sheets by slot. Slot 4 is loaded only while the shop is open and slot 5 only
	 * while the travel map is shown; each is set to null when that screen is left.
	 */
	static SpriteSheet[] gfxSets;
	/**
	 * Interface sprite nodes by fixed slot. Slot 7 is the full-screen panel that most screens
	 * position at the screen centre; slots 13 to 16 exist only while the shop's sheet is loaded.
	 */
	static SpriteNode[] uiSprites;
	/**
	 * Sub-state of screens 12, 19, 20 and 22. Screens 12 and 20 replace it with nextMode at the
	 * end of a frame; other screens set it directly.
	 */
	static byte gameMode;
	/**
	 * Mode to return to when a camera scroll started by followActor reaches its target; -1 means
	 * mode 0.
	 */
	static byte modeAfterScroll = -1;
	/**
	 * Camera target of the current or last scroll. -1 means none, so the first trigger found
	 * always differs from it.
	 */
	static int scrollTargetX = -1;
	static int scrollTargetY = -1;
	/**
	 * Frames spent in the current gameMode. It is reset to 0 on every switch, so many modes do
	 * one-time drawing when it is 0; setting it to -1 makes the next frame count as the first
	 * again.
	 */
	static int frameCounter;
	/**
	 * Full-screen image drawn centred by the title, menus and travel map; released when the travel
	 * map is left.
	 */
	static Image background;
	/**
	 * Per-row icon frame in gfxSets[1], drawn left of the row, or -1 for none.
	 */
	static int[] menuIcons = new int[16];
	/**
	 * Per-row text appended to the row's string, or null; runMenu uses it for ": on" style values.
	 */
	static String[] menuLabels = new String[16];
	/**
	 * Menu layout: [0] highlighted row, [1] row count, [2] title string id, [3] subtitle string
	 * id. [4] and [5] are used only by updateMenu(true), where [4] equal to -1 makes a confirm
	 * copy [5] into nextMode.
	 */
	static int[] menuParams = new int[6];
	static int[] touchPos = new int[2];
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
	/**
	 * Only tested for null when the main menu is built.
	 */
	static byte[] saveData = null;
	/**
	 * vibrate does nothing unless this is exactly 1.
	 */
	static byte vibration = 0;
	/**
	 * Language of the loaded string table, 0 to languageCount - 1. Values 3 and 4 are swapped
	 * against GameScreen.langIndex, both when loading in screen 8 and when runMenu saves.
	 */
	static int textLanguage = 0;
	static int languageCount = 5;
	/**
	 * Start time of the frame being paced in run.
	 */
	private long frameStart;
	/**
	 * Snapshot taken by updateKeys after each frame and read during the next one. 0 is idle, a
	 * positive value counts frames held (1 on the first), and a negative value appears on the one
	 * frame after release. Indices 13 and 14 read positive for one frame after a press and
	 * negative for the next, even while still held.
	 */
	static byte[] keyState;
	/**
	 * Live counters written by keyPressed and keyReleased on the event thread and aged by
	 * updateKeys.
	 */
	static byte[] keyStates;
	/**
	 * True while the canvas is hidden: run then sleeps a second at a time and renderFrame draws
	 * nothing until showNotify clears it.
	 */
	static boolean suspended = true;
	/**
	 * Set when run starts; renderFrame returns at once before that.
	 */
	private boolean running = false;
	/**
	 * Frame count, raised by one in each renderFrame. Blink effects test it modulo 4 or 12, so a
	 * blink lasts a fixed number of frames rather than a fixed time.
	 */
	static long animTimer = 0;
	/**
	 * Time of the previous frame, used to compute frameDelta. showNotify resets it so the time
	 * spent hidden is not seen as one long frame.
	 */
	private static long frameTime = 0l;
	/**
	 * Image behind the trial pages 5 and 6; set to null once they are left.
	 */
	public static Image backgroundImage = null;
	static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Shown by screen 7; each '|' starts a new line in drawMultiline.
	 */
	static String exitMessage = "You are about to use a third|party application that is|not owned or developed by|Nokia. Nokia shall have no|liability for any aspect of|the application whatsoever,|including without limitation|its performance, intellectual|property rights or support.|By continuing to play|the game you acknowledge|that you have read and|understand, and that you|agree to be bound|by the terms above.";
	/**
	 * True while the canvas is wider than 240 pixels; paint then shows helpText instead of the
	 * game buffer and the game stays suspended.
	 */
	static boolean landscape = false;
	/**
	 * One array of lines per language, chosen by helpIndex.
	 */
	static String[][] helpText = {
		{"This game cannot run","in landscape mode.","Please switch your screen","back to portrait mode."},
		{"Ce jeu ne peut fonctionner","en mode paysage. Veuillez","changer la configuration","de votre \u00e9cran","pour le mode portrait."},
		{"Dieses Spiel funktioniert","nicht im Querformat.","Stelle das Display","auf Hochformat um."},
		{"Questo gioco non pu\u00f2","funzionare in mod. laterale.","Usa il telefono in modalit\u00e0","pieghevole aperto."},
		{"El juego no funciona","en modo horizontal.","Por favor, pon tu","pantalla en modo vertical."},
		{"N\u00e3o pode rodar este","jogo no modo paisagem.","Favor voltar ao","modo retrato."},
		{"Este jogo n\u00e3o pode","ser executado em modo","panor\u00e2mico. Por favor,","rep\u00f5e o teu ecr\u00e3","em modo retrato."},
	};
	/**
	 * Frames left before SoundManager player 0 is resumed after hideNotify stopped playback, or -1
	 * when nothing is pending. run lowers it each frame and resumes at 0, so 3 resumes on the
	 * third frame after the game is shown again.
	 */
	public static int resumeCountdown = -1;
	/**
	 * Set by mapKey for key codes whose absolute value is 1 to 5 and cleared by every other mapped
	 * key. Name entry ignores such presses as letters, and a fire press with it set finishes the
	 * name.
	 */
	static boolean navKeyUsed;
	/**
	 * Scratch slots whose meaning depends on the screen and gameMode; the shop, the info pages and
	 * the creator each give them their own roles.
	 */
	static int[] stateData = new int[21];
	/**
	 * Four bytes per MapView.animIndex, read as unsigned: [0] an upperWearTable id, [1] its
	 * colour, [2] a lowerWearTable id, [3] its colour. Shop modes 52 to 55 edit them and restore
	 * them on cancel.
	 */
	static byte[] outfitData = {67,10,16,66,47,70,2,0,69,-56,19,66,47,-56,2,70};
	/**
	 * Rows of 23 ints: [0] item id, also a frame of MapView.sheets[0] that is drawn together with
	 * the next frame; [1] price; [2] default colour; [3..22] the selectable colours, padded with
	 * -1. Mode 53 finds a row by [0].
	 */
	static int[] upperWearTable = {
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
	 * Rows of 22 ints: [0] item id, [1] default colour, [2..21] the selectable colours, padded
	 * with -1. Mode 55 charges only the price taken from upperWearTable.
	 */
	static int[] lowerWearTable = {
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

	/**
	 * Changes the screen. The current case of renderScreen still runs to its end, so code after a
	 * setState call in the same case runs once more under the old screen.
	 */
	static void setState(int state) {
		screenId = state;
	}

	/**
	 * Loads the image lazily, then applies the anchor bits itself and draws with anchor 0
	 * (top-left). This way the image exists before its size is needed. For example, HCENTER with a
	 * 16 pixel wide image moves x left by 8.
	 */
	private static void drawLock(Graphics graphics, int x, int y, int anchor) {
		try{           if (lockImage == null) {
				lockImage = Image.createImage("/lock.png");
			}
	
			if ((anchor & Graphics.HCENTER) != 0) { x -= lockImage.getWidth() >> 1; }
			if ((anchor & Graphics.RIGHT) != 0) { x -= lockImage.getWidth(); }
			if ((anchor & Graphics.VCENTER) != 0) { y -= lockImage.getHeight() >> 1; }
			if ((anchor & Graphics.BOTTOM) != 0) { y -= lockImage.getHeight(); }
			
			if (lockImage != null) {
				graphics.drawImage(lockImage, x, y, 0);
			}
		} catch (Exception e) {
			// Dropping the image makes the next call try to load it again.
			lockImage = null;
		}
	}

	/**
	 * Hands control to GameScreen.onBuyAction and ends the game loop when that leaves
	 * GameScreen.exitFlag set.
	 */
	private static void stopMusic() {
		jukebox.GameScreen.onBuyAction();
		if (jukebox.GameScreen.exitFlag) {
			screenId = -1;
		}
	}

	/**
	 * Reads entry id from the resource most recently opened with SoundManager.openResource, so
	 * callers open the resource before this call and close it after.
	 */
	static void loadSprite(int id, SpriteSheet[] target, int index, boolean cacheFirst, boolean cacheAll, int delay, boolean keep) {
		byte[] data = SoundManager.readEntry(id);
		target[index] = new SpriteSheet();
		target[index].load(data, 0, delay, keep);
		// cacheImages runs only with cacheFirst, and build needs both flags. The delay overrides the
		// sprite's own value only when it is positive.
		if (cacheFirst) target[index].cacheImages(0, 0, -1, -1, 0);
		if (cacheFirst && cacheAll) target[index].build();
		if (delay > 0) target[index].delay = delay;
	}

	
	/**
	 * Wipes black over the 240 by 320 screen in proportion to progress, in milliseconds, capped at
	 * 500. Mode 0 grows a bar from the left; mode 1 fills only the part on the right not yet
	 * uncovered. Returns true once progress has reached 500. Example: progress 250 gives width 128
	 * of 256, so mode 0 fills 0 to 120 and mode 1 fills 120 to 240.
	 */
	private static boolean drawFade(int progress, int mode) {
		Graphics g = PlayerCanvas.g;
		g.setClip(0, 0, 240, 320);
		g.setColor(0);

		if (progress > 500) progress = 500;
		// Scales to 0..256 so the pixel width below is an 8-bit fixed-point product.
		int width = progress << 8;
		width /= 500;

		if (mode == 0) {
			g.fillRect(0, 0, width * 240 >> 8, 320);
		} else if (mode == 1) {
			int rest = 240 - (width * 240 >> 8);
			g.fillRect(240 - rest, 0, rest, 320);
		}

		if (progress >= 500) return true;
		return false;
	}
	/**
	 * Resets the first count rows to string 226 with no icon or label and selects row `selected`.
	 * Callers then fill menuValues and menuParams[2], [3] and [5].
	 */
	private static void initMenu(int count, int selected, boolean hasExtra) {
		// The extra row is appended after the caller's rows. The total must stay within the 16
		// slots of menuValues, menuIcons and menuLabels.
		if (hasExtra) count++;

		// The row count includes the extra row, so with hasExtra a call with 3 gives 4 rows, and
		// the extra row is index 3.
		menuParams[1] = count;
		menuParams[0] = selected;
		for (int i = 0; i < count; i++) {
			menuValues[i] = 226;
			menuIcons[i] = -1;
			menuLabels[i] = null;
		}

		if (hasExtra) {
			// The extra row is string 0 with icon 21; several callers overwrite its string
			// afterwards.
			menuValues[count - 1] = 0;
			menuIcons[count - 1] = 21;
		}

		// [4] at -1 is what lets updateMenu(true) copy [5] into nextMode.
		menuParams[4] = -1;
		menuParams[5] = -1;
	}
	/**
	 * Draws the boxed menu described by menuParams, menuValues, menuLabels and menuIcons. With
	 * hasBack only the title strip is drawn. With hasTitle the box is aligned to point 10 of
	 * uiSprites[7] instead of the screen centre.
	 */
	private static void drawMenu(Graphics graphics, boolean hasBack, boolean hasTitle) {
		graphics.setClip(0, 0, 240, 320);

		// The box is sized to the widest of the rows, the subtitle and the title. layoutText
		// reports its result through the static SpriteSheet.textWidth, so it must be read right after
		// each call.
		int maxWidth = 0;
		for (int i = 0; i < menuParams[1]; i++) {
			if (menuValues[i] >= 0) {
				String text = SoundManager.readString(menuValues[i]);
				if (menuLabels[i] != null) text = text + menuLabels[i];
				font.layoutText(text);
				if (SpriteSheet.textWidth > maxWidth) maxWidth = SpriteSheet.textWidth;
			}
		}

		if (!hasBack) {
			font.layoutText(SoundManager.readString(menuParams[3]));
			if (SpriteSheet.textWidth > maxWidth) maxWidth = SpriteSheet.textWidth;
		}

		font.layoutText(SoundManager.readString(menuParams[2]));
		if (SpriteSheet.textWidth > maxWidth) maxWidth = SpriteSheet.textWidth;

		// Rows are 7/4 of the text height. Text 12 pixels high gives 21 pixel rows, so four rows
		// make a box 36 + 84 + 1 = 121 pixels high, and the width adds 25 pixels of margin on each
		// side plus 2.
		int rowHeight = SpriteSheet.textHeight * 7 / 4;
		int listHeight = menuParams[1] * rowHeight;
		int boxHeight = 18 + 18 + listHeight + 1;
		int boxWidth = maxWidth + 25 + 25 + 2;
		// Centred on the 240 by 320 screen and moved 5 pixels down.
		int boxX = (240 - boxWidth) / 2 + 0;
		int boxY = (320 - boxHeight) / 2 + 5;

		if (hasTitle) {
			SpriteNode actor = uiSprites[7];
			int[] pos = actor.computePixels(10);
			boxY = pos[1];
			// The box's right edge sits 2 pixels right of the anchor point.
			boxX = pos[0] - boxWidth + 2;
		}

		if (!hasBack) {
			Actor.drawPanel(graphics, boxX, boxY, boxWidth, boxHeight, 0xFFB796, 0xFFFFFF, 0);
		}

		// The panel includes a 1-pixel border on each side; the inner strips are 2 pixels
		// narrower.
		boxWidth -= 2;

		graphics.setColor(0xFFFFFF);
		if (hasBack) {
			Actor.drawPanel(graphics, boxX, boxY, boxWidth + 1, 18, 0xFFFFFF, 0xFFFFFF, 0);
		} else {
			graphics.fillRect(boxX + 1, boxY + 1, boxWidth, 18);
		}
		font.drawString(graphics, SoundManager.readString(menuParams[2]), boxX + boxWidth / 2, boxY + 1, 0x11, 1);

		// With hasBack nothing below the title is drawn, so the rows are left to the caller.
		if (hasBack) return;

		graphics.setColor(0xC7A29B);
		graphics.fillRect(boxX + 1, boxY + 18, boxWidth, 18);
		font.drawString(graphics, SoundManager.readString(menuParams[3]), boxX + 1 + 25, boxY + 18 + 1, 0x14, 0);

		graphics.setColor(0xFFDE99);
		// The highlight alternates colour: one colour for 6 of every 8 frames, the other for 2.
		if (frameCounter % 8 < 6) graphics.setColor(0xFFF89B);
		graphics.fillRect(boxX + 1, boxY + 18 + 18 + menuParams[0] * rowHeight, boxWidth, rowHeight);

		// hits steps through branchTable[currentLevel] in step with the rows, so a row gets a lock
		// only if it equals the next unused entry.
		int hits = 0;
		for (int i = 0; i < menuParams[1]; i++) {
			int rowY = boxY + 18 + 18 + i * rowHeight;
			String text = SoundManager.readString(menuValues[i]);
			if (menuLabels[i] != null) text = text + menuLabels[i];

			font.drawString(graphics, text, boxX + 1 + 25, rowY + 1, 0x14, 1);

			if (currentLevel >= 0 && currentLevel < branchTable.length) {
				if (hits < branchTable[currentLevel].length && i == branchTable[currentLevel][hits]){
					drawLock(graphics, boxX - 1 - 25 + boxWidth + 10, rowY + 1 + 2, 0x14);
					hits++;
				}
			}

			if (menuIcons[i] != -1) {
				// The icon is drawn just left of the box, 7 pixels above the row.
				gfxSets[1].drawFrame(graphics, menuIcons[i], 0, boxX - 2, rowY - 7, 0, 0, 0);
			}
		}
	}
	/**
	 * Moves menuParams[0] when up (keyState[1]) or down (keyState[2]) reads negative, which for
	 * these keys is the frame after release. The cursor wraps at both ends: up from row 0 goes to
	 * the last row.
	 */
	private static void updateMenu(boolean fire) {

		// initMenu sets menuParams[4] and [5] to -1, so confirming copies -1 into nextMode unless
		// [5] was set afterwards.
		if (fire && PlayerCanvas.fire) {
			if (menuParams[4] == -1) {
				nextMode = (byte) menuParams[5];
			}
		}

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

	/**
	 * Big-endian: bytes 0, 0, 1, 2 give 258.
	 */
	static int readInt(byte[] data, int offset) {
		int result = 0;
		result |= (data[offset] & 0xFF) << 24;
		result |= (data[offset + 1] & 0xFF) << 16;
		result |= (data[offset + 2] & 0xFF) << 8;
		result |= (data[offset + 3] & 0xFF);
		return result;
	}

	/**
	 * Big-endian over eight bytes. Each byte is widened to long before shifting, so the shifts by
	 * 32 to 56 are not taken modulo 32 as they would be for an int.
	 */
	static long readLong(byte[] data, int offset) {
		long result = 0l;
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

	/**
	 * Constant false, so the main menu never adds item 6.
	 */
	private static boolean isFullGame() {
		return false;
	}

	/**
	 * Draws the two-button confirm box with Actor.pendingPrompt as its message and reads its
	 * input. Left (keyState[3]) selects button 1, right (keyState[4]) button 0, and loadStage
	 * holds the choice. On every screen except 10, fire also calls Actor.writeSave, so callers
	 * that only want the answer still cause that call. Each drawing step sits in its own try block
	 * so one failure does not stop the rest.
	 */
	private static void updateConfirm(Graphics graphics) {
		try {
			// Screen 20 also blanks the strip from y 278 to the bottom.
			if (screenId == 20) {
				graphics.setColor(0);
				graphics.fillRect(0, 278, 240, 42);
			}

			Actor.drawPanel(graphics, 3, 111, 233, 90, 0xFFFFFF, 0, 0);

			graphics.setColor(0x0486FC);
			graphics.fillRect(4, 112, 231, 18);

			graphics.setColor(0xFFFFFF);
			// A fresh showNotify puts the selection back on button 0.
			if (isPaused) {
				loadStage = 0;
			}

			// The selected button is filled blue and the other white; loadStage 1 is the left
			// half, 0 the right.
			if (loadStage == 1) graphics.setColor(0x0486FC);
			graphics.fillRect(4, 179, 115, 21);
			if (loadStage == 0) graphics.setColor(0x0486FC);
			else graphics.setColor(0xFFFFFF);
			graphics.fillRect(120, 179, 115, 21);

			graphics.setColor(0);
			graphics.fillRect(3, 111 + 19, 233, 1);
		} catch (Exception e) { System.out.println("Exceptie 1" + e); }

		try {
			// Strings 835 for the title and 276/275 for the buttons; screen 10 uses 49, 15 and 16.
			// The message wraps at 213 pixels.
			int titleId = 668 + 167;
			int leftId = 192 + 84;
			int rightId = 192 + 83;

			if (10 == screenId) {
				titleId = 33 + 16;
				leftId = 6 + 9;
				rightId = 7 + 9;
			}

			try {
				font.drawString(graphics, SoundManager.readString(titleId), 120, 112, 0x11, 0);
			} catch (Exception e) { System.out.println("Exceptie 3" + e); }

			try {
				if (Actor.pendingPrompt != null) {
					String s = Actor.wrapText(Actor.pendingPrompt, 192 + 21);
					font.drawString(graphics, s, 120, 112 + 19, 0x11, 1);
				}
			} catch (Exception e) { System.out.println("Exceptie 4" + e); }

			try {
				// The last argument is the text style; the selected button gets style 1 and the
				// other style 0.
				font.drawString(graphics, SoundManager.readString(leftId), 5 + 12, 180, 0x14, 1 - loadStage);
				font.drawString(graphics, SoundManager.readString(rightId), 239 - 17, 180, 0x18, loadStage);
			} catch (Exception e) { System.out.println("Exceptie 5" + e); }

			// The cursor sits at x 10 for button 1 and x 228 for button 0, and blinks for 8 of
			// every 12 frames.
			int cursorX = 4 + 6;
			if (loadStage == 0) cursorX = 239 - 11;
			if (animTimer % 12 < 8) uiSprites[5].sheet.drawFrame(graphics, 31, 0, cursorX, 174, 0,0,0);

			if (keyState[3] < 0) loadStage = 1;
			if (keyState[4] < 0) loadStage = 0;
			if (fire && 10 != screenId) {
				// The slot is masked to 0..255. Clearing pendingPrompt stops the message line from
				// being drawn on later frames.
				Actor.writeSave(Actor.saveSlot & 0xff, loadStage == 1);
				Actor.pendingPrompt = null;
			}
		} catch (Exception e) { System.out.println("Exceptie 2" + e); }
	}

//	-----Static initializer-----
	static {
		String[] remainingSuffixes = {" seconds remaining", " seconde(s) restante(s)", " segundos", " Sekunden \u00fcbrig",
				" secondi rimasti"};
		String[] remainingPrefixes = {"", "", "Quedan ", "", ""};
	}
    /**
     * Per gender, read from /20 entry 1. The creator treats every 3 bytes as one colour and offers
     * all but the last 4.
     */
    static byte[][] colorTables;
    /**
     * [gender][column][slot] prices from /20 entries 2 and 3. Slot 0 is the empty choice, and slot
     * n is item n - 1.
     */
    static byte[][][] clothesPrices;
    /**
     * Rows of 17 shorts from /20 entry 5: [0] location, [1] object type byte, [2] upgrade id, [3 +
     * level] price for each level, negative where that level cannot be chosen.
     */
    static short[] upgradeTable;
    /**
     * Trial time left in milliseconds. It counts down during gameModes 0 to 17 and, once below 0,
     * switches to screen 6.
     */
    public static int trialTimeLeft = 120000;
    /**
     * Copied into errorText by the download choices.
     */
    public static String downloadUrl = "";
    /**
     * Sprite nodes for actors, 28 slots; slot 0 is the player's and is repositioned by several
     * screens for previews.
     */
    static SpriteNode[] actorSprites;
    /**
     * Base sheet per gender (0 and 1), read from resources 7 and 9.
     */
    static SpriteSheet[] actorSheets;
    /**
     * [gender][part] sheets; the creator and shop use parts 2, 4 and 5.
     */
    static SpriteSheet[][] partSheets;
    /**
     * Per gender, one byte per module naming its part (or negative for none). Read from resources
     * 8 and 10.
     */
    static byte[][] partMaps;
    /**
     * [gender][part] number of modules belonging to each of the 6 parts, counted from partMaps;
     * the creator divides a sheet's moduleCount by it to get the number of choices.
     */
    static byte[][] partCounts;
    /**
     * Actors by index; 0 is the player, 1 to 3 the candidates on info page 25.
     */
    static Actor[] actors;
    static SpriteNode[] extraSprites;
    /**
     * Outcome byte of the last dialogue entry: non-zero vibrates, negative may start event 13.
     */
    static byte eventResult;
    static byte levelId;
    /**
     * Mode requested for the next frame, or -1 to stay. Screens 12 and 20 apply it at the end of
     * the frame and reset frameCounter; several modes read it earlier in the same frame to
     * suppress drawing.
     */
    static byte nextMode;
    /**
     * Highlighted option in the action menus (modes 3, 4 and 16).
     */
    static byte selectedIndex;
    /**
     * Options offered by the current action menu; left, right and down can only select options 1,
     * 2 and 3 when it is at least 2, 3 and 4.
     */
    static int optionCount;
    /**
     * Depth in nested action menus; menuPath[d] holds the choice taken at depth d, for depths 0 to
     * 2.
     */
    static int menuDepth;
    static byte[] menuPath = {-1, -1, -1};
    static int lastLevel = -1;
    /**
     * Location passed to MapView.loadLevel when a level is loaded.
     */
    static int currentLocation = 0;
    /**
     * Location stored when the shop opens and restored when it closes.
     */
    static int savedLocation = -1;
    /**
     * When true, the shop drops MapView.mapBuffer while it loads its sheet.
     */
    static boolean freeMapBuffer = true;
    /**
     * Milliseconds into a fade (modes 18 and 19) or into the credits hold; in mode 20 it is a 0/1
     * step flag.
     */
    static int stateTimer;
    static SpriteSheet font;
    /**
     * [0] item to restore, with [1] its slot (negative when none); [3] non-zero stops the clock
     * and movement; [4] animation forced on the player; [5] number of tutorial objectives and [6]
     * the one reached.
     */
    static int[] pendingState = {-1, -1, 1, 0, 0, 0, 0};
    /**
     * When set, the end of a dialogue (mode 15) opens info page 27 instead of returning to play;
     * cleared when used.
     */
    static boolean openMapAfterEvent = false;
    /**
     * Same as openMapAfterEvent, for the end of a message in mode 17.
     */
    static boolean openMapAfterMessage = false;
    /**
     * String id per menu row. Location lists store 141 + location index, so callers subtract 141
     * to recover the location.
     */
    static int[] menuValues = new int[16];
    /**
     * Built once on info page 26 and kept: indices of the stats whose Actor.itemText(stat, 1) is
     * even.
     */
    static int[] statIndices = null;
    /**
     * RGB swatches for stats[12]. The creator cycles 1 to 7, so entry 0 is shown only when
     * stats[12] is 0.
     */
    static int[] colorPalette = {16754176, 16777215, 0, 16725317, 16741375, 37119, 61440, 16776960};
    /**
     * 0 in normal play, 1 while tutorial objectives run (set at game load and after the start
     * choice in mode 67), 2 once the objectives are complete.
     */
    static int tutorialPhase;
    /**
     * Mode 82 reloads the game at currentLocation when true, and ends it when false.
     */
    static boolean reloadOnExit;
    /**
     * True while screen 8 reruns for a reload; it skips the splash image, and step 5 then goes to
     * screen 9 instead of 3.
     */
    static boolean reloading;
    static boolean selectionChanged;
    /**
     * In shop mode 59, the item ids that Actor.findSlot reports as owned, filteredCount of them.
     */
    static int[] ownedClothes = new int[32];
    static int filteredCount;
    /**
     * Pairs of (object index, upgrade id) for the upgradeable objects at the loaded location;
     * stateData[13] counts the pairs, at most 32.
     */
    static int[] upgradeSlots = new int[64];
    /**
     * Name shown in the creator. During name entry it is a 10-character field padded with '-'.
     */
    static String playerName;
    /**
     * Copy of playerName without the blinking '?', restored at the start of each name-entry frame.
     */
    static String nameBackup;
    /**
     * Hints use string 910 + hintLevel and the options label menuType + 8 + hintLevel; 0 turns
     * hints off.
     */
    static byte hintLevel = 2;
    /**
     * When set, mode 0 opens the hint popup (mode 76) once and clears it.
     */
    static boolean showHint;
    /**
     * True when page 27 shows no contacts; drawItemInfo hides actions that need one.
     */
    static boolean noContacts;
    /**
     * False makes screen 21 reset the player's look and name on its next frame.
     */
    static boolean creatorReady;
    static boolean graphicsReloaded;
    /**
     * Set by showNotify so that the creator's repaint keeps the typed name instead of resetting it
     * to the default.
     */
    public static boolean keepName = false;
    /**
     * Graphics of the current frame, set by renderFrame before renderScreen runs.
     */
    static Graphics g = null;
    /**
     * Milliseconds since the previous frame.
     */
    static long frameDelta = 0L;
    /**
     * Picks from the built-in string arrays below, 0 to 4.
     */
    public static int languageIndex = 0;
    /**
     * One string per built-in language, indexed by languageIndex.
     */
    static String[] demoStr = {"Demo", "D\u00e9mo", "Demo", "Demo", "Demo"};
    static String[] freeTrialStr = {"Free trial", "D\u00e9mo gratuite", "Freie Testversion", "Prova gratuita", "Demo gratis"};
    static String[] trialLengthStr = {"120 seconds trial", "D\u00e9mo de 120 secondes", "120-Sekunden-Demo", "Demo di 120 secondi",
            "Demo de 120 segundos"};
    static String[] startStr = {"Start", "D\u00e9buter", "Starten", "Inizia", "Empezar"};
    static String[] exitStr = {"Exit", "Quitter", "Beenden", "Esci", "Salir"};
    static String[] getItStr = {"Get it", "T\u00e9l\u00e9charger", "Hol's dir", "Scarica", "Descargar"};
    static String[] menuStr = {"Menu", "Menu", "Hauptmen\u00fc", "Menu", "Men\u00fa"};
    static String[] downloadStr = {"Download the full game|now", "T\u00e9l\u00e9chargez le|jeu complet",
            "Hol dir die|Vollversion!", "Scarica il gioco|completo", "Descarga el juego|completo"};
    static String[] trialOverStr = {"Trial over!", "D\u00e9mo termin\u00e9e !", "Testzeit vorbei!", "Prova finita!",
            "\u00a1Demo terminada!"};
    /**
     * Index of the last key released before updateKeys ever aged its press, so a quick tap is not
     * lost. Only the shop list reads it and resets it to 0.
     */
    static int tappedKey;
    /**
     * True for one frame when key 5 was pressed since the previous updateKeys.
     */
    static boolean fire;

    /**
     * Runs one frame of the current screen. Each case both reads input and draws, and a screen
     * change takes effect on the next frame. All coordinates assume a 240 by 320 screen.
     */
    private void renderScreen() {
        g.translate(0, 0);
        switch (screenId) {
            // The first frame goes straight to the loading screen 8.
            case 0:
                setState(8);
                break;
            // Clears the screen, copies GameScreen's sound setting and opens the title screen 9 at
            // loadStage 0, where its music starts.
            case 3:
                g.setColor(0);
                g.setClip(0, 0, 240, 320);
                g.fillRect(0, 0, 240, 320);
                SoundManager.soundEnabled = GameScreen.soundEnabled;
                setState(9);
                loadStage = 0;
                break;
            // Trial start page. Key 14 starts the game load (screen 11) with a fresh 120000 ms
            // trial; key 13 ends the game.
            case 5:
                SoundManager.reset();
                g.setClip(0, 0, 240, 320);
                g.setColor(16777215);
                g.fillRect(0, 0, 240, 320);
                if (backgroundImage != null) {
                    g.drawImage(backgroundImage, 0, 0, 0);
                }
                g.setColor(8421504);
                g.setFont(largeFont);
                g.drawString(demoStr[languageIndex] + " Miami Nights", 120, 20, 17);
                g.drawString("Singles in the City", 120, 40, 17);
                g.drawString(freeTrialStr[languageIndex], 120, 200, 17);
                g.drawString(startStr[languageIndex], 12, 318, 36);
                g.drawString(exitStr[languageIndex], 228, 318, 40);
                g.setFont(smallFont);
                // Lines are 10 pixels apart, centred at x 120.
                drawMultiline(g, trialLengthStr[languageIndex], 120, 245, 10, 17);
                if (keyState[14] < 0) {
                    backgroundImage = null;
                    System.gc();
                    trialTimeLeft = 120000;
                    setState(11);
                }
                if (keyState[13] < 0) {
                    setState(-1);
                }
                break;
            // Trial-over page. Key 14 sets errorText for the download, and key 13 reloads the game
            // through screen 8 the same way mode 82 does.
            case 6:
                SoundManager.reset();
                g.setClip(0, 0, 240, 320);
                g.setColor(16777215);
                g.fillRect(0, 0, 240, 320);
                if (backgroundImage != null) {
                    g.drawImage(backgroundImage, 0, 0, 0);
                }
                g.setColor(8421504);
                g.setFont(largeFont);
                g.drawString(demoStr[languageIndex] + " Miami Nights", 120, 20, 17);
                g.drawString("Singles in the City", 120, 40, 17);
                g.drawString(freeTrialStr[languageIndex], 120, 195, 17);
                g.drawString(trialOverStr[languageIndex], 120, 210, 17);
                g.drawString(getItStr[languageIndex], 12, 318, 36);
                g.drawString(menuStr[languageIndex], 228, 318, 40);
                g.setFont(smallFont);
                drawMultiline(g, downloadStr[languageIndex], 120, 238, 14, 17);
                if (keyState[14] < 0) {
                    errorText = downloadUrl;
                }
                if (keyState[13] < 0) {
                    backgroundImage = null;
                    System.gc();
                    reloading = true;
                    setState(8);
                    MapView.loadStep = 0;
                    MapView.loadLevel(g, currentLocation);
                    MapView.unloadObjects();
                    MapView.unloadTiles();
                    loadStage = 0;
                    gameMode = -1;
                }
                break;
            // Shows exitMessage; key 14 continues to loading, key 13 quits.
            case 7:
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                drawMultiline(g, exitMessage, 120, 23, 17, 17);
                g.drawString("OK", 3, 318, 36);
                g.drawString("EXIT", 237, 318, 40);
                if (keyState[14] < 0) {
                    System.out.println("drea[pta");
                    setState(8);
                }
                if (keyState[13] < 0) {
                    System.out.println("stanga");
                    setState(-1);
                }
                break;
            // Loads in six steps, one per frame, so the progress bar repaints between them.
            case 8:
                // A repaint request (for example after showNotify) restarts the load at step 0.
                if (drawing) {
                    loadStage = 0;
                }
                if (loadStage >= 0 && loadStage <= 5) {
                    g.setColor(7763594);
                    g.fillRect(7, 276, 226, 3);
                    g.setColor(16711680);
                    // The bar is 226 * step / 5 pixels wide: step 3 gives 135 of 226.
                    g.fillRect(7, 276, 226 * loadStage / 5, 3);
                }
                switch (loadStage) {
                    // Step 0 drops everything a previous session may hold, so a reload through
                    // this screen starts clean, then shows entry 0 of /0 as a splash unless
                    // reloading.
                    case 0: {
                        actors = null;
                        actorSheets = null;
                        actorSprites = null;
                        partSheets = null;
                        gfxSets = null;
                        font = null;
                        extraSprites = null;
                        Actor.portraitData = null;
                        Actor.portraitFrames = null;
                        Actor.images = new Image[4];
                        Actor.bubbleImage = null;
                        Actor.bubbleDelay = 10;
                        MapView.activeArea = -1;
                        actorSheets = new SpriteSheet[2];
                        actorSprites = new SpriteNode[2];
                        actorSprites = null;
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        SoundManager.openResource("/0");
                        byte[] data = SoundManager.readEntry(0);
                        try {
                            background = Image.createImage(data, 0, data.length);
                        } catch (Exception ex) {
                            System.out.println("!!!!!!!! " + ex);
                        }
                        if (!reloading) {
                            g.drawImage(background, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        break;
                    }
                    // Step 1 clears pendingState to zeros, so no item restore or animation
                    // override carries over.
                    case 1:
                        MapView.activeArea = -1;
                        frameCounter = 0;
                        for (int i = 0; i < pendingState.length; i++) {
                            pendingState[i] = 0;
                        }
                        break;
                    // Reads entry 1 of resource /0, which is still open from step 0.
                    case 2: {
                        byte[] data = SoundManager.readEntry(1);
                        background = Image.createImage(data, 0, data.length);
                        break;
                    }
                    case 3:
                        MapView.loadGraphics(true);
                        break;
                    case 4: {
                        MapView.initTables();
                        // GameScreen.langIndex 3 and 4 map to text languages 4 and 3, which
                        // runMenu reverses when saving.
                        switch (GameScreen.langIndex) {
                            case 0:
                                textLanguage = 0;
                                break;
                            case 1:
                                textLanguage = 1;
                                break;
                            case 2:
                                textLanguage = 2;
                                break;
                            case 3:
                                textLanguage = 4;
                                break;
                            case 4:
                                textLanguage = 3;
                                break;
                            default:
                                textLanguage = 0;
                                break;
                        }
                        // Title and menu screens use string table 1 of /3. Play loads table 0 and
                        // the credits table 2, and both switch back to 1 when they return to the
                        // menu.
                        SoundManager.loadTable("/3", 1);
                        SoundManager.closeResource();
                        languageIndex = textLanguage;
                        // Resource /20 holds the unlock flags, colour tables, clothes prices,
                        // preview animation list and upgrade table.
                        SoundManager.openResource("/20");
                        Actor.unlockedFlags = SoundManager.readBytes(0);
                        colorTables = SoundManager.readByteArrays(1);
                        clothesPrices = new byte[2][][];
                        clothesPrices[0] = SoundManager.readByteArrays(2);
                        clothesPrices[1] = SoundManager.readByteArrays(3);
                        clothesPrices[1] = SoundManager.readByteArrays(3);
                        animFrames = SoundManager.readBytes(4);
                        upgradeTable = SoundManager.readShorts(5);
                        SoundManager.closeResource();
                        Actor.outfitDirty = new byte[2];
                        break;
                    }
                    // Step 5 caches sounds 0 to 4 from /18 and leaves the loading screen.
                    case 5: {
                        SoundManager.reset();
                        SoundManager.openResource("/18");
                        SoundManager.cacheSound(0);
                        SoundManager.cacheSound(1);
                        SoundManager.cacheSound(2);
                        SoundManager.cacheSound(3);
                        SoundManager.cacheSound(4);
                        SoundManager.closeResource();
                        // -1 here becomes 0 after the increment below, so the next screen starts
                        // at 0.
                        loadStage = -1;
                        setState(3);
                        if (reloading) {
                            setState(9);
                            reloading = false;
                        }
                        break;
                    }
                    default:
                        break;
                }
                loadStage++;
                break;
            // Title screen; the first frame starts the looping title music.
            case 9:
                // First frame only: caches sound 20 and starts it looping.
                if (loadStage == 0) {
                    SoundManager.openResource("/19");
                    SoundManager.cacheSound(20);
                    SoundManager.closeResource();
                    SoundManager.playLoop(20, -1);
                    loadStage = 1;
                }
                g.drawImage(background, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                g.setColor(8421504);
                g.setFont(largeFont);
                g.drawString(freeTrialStr[languageIndex], 2, 1, 20);
                // String 1 blinks for 2 of every 4 frames; it is drawn with style 1 and then with
                // style 0 one pixel up and left, on top.
                if (animTimer % 4L < 2L) {
                    font.drawString(g, SoundManager.readString(1), 121, 281, 3, 1);
                    font.drawString(g, SoundManager.readString(1), 120, 280, 3, 0);
                }
                // Fire opens the main menu with loadStage -1 so its rows are built on entry.
                if (fire) {
                    loadStage = -1;
                    setState(10);
                }
                break;
            // Main menu. loadStage -1 rebuilds it, and the exit prompt from choice 5 takes over
            // input while Actor.pendingPrompt is set.
            case 10:
                // A repaint request forces the rebuild below.
                if (drawing) {
                    loadStage = -1;
                }
                g.setColor(8421504);
                g.setFont(largeFont);
                g.drawString(freeTrialStr[languageIndex], 2, 1, 20);
                // While the Exit prompt is pending, the menu only repaints behind it. Yes (the left
                // button, loadStage 1) sets screenId to -1; No closes the prompt. The frame ends here.
                if (Actor.pendingPrompt != null) {
                    if (drawing) {
                        g.drawImage(background, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                        drawMenu(g, false, false);
                    }
                    updateConfirm(g);
                    if (fire) {
                        if (loadStage == 1) {
                            screenId = -1;
                        }
                        Actor.pendingPrompt = null;
                        loadStage = -1;
                    }
                    return;
                }
                // Rows come from items 4 to 12: 4, 5 and 9 to 12 always, and 6 only with fullGame.
                // loadStage ends at 6, or 7 with fullGame, matching the number of items added, and
                // is then set to 0.
                if (loadStage == -1) {
                    g.drawImage(background, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                    boolean fullGame;
                    if (saveData == null) {
                        fullGame = isFullGame();
                    } else {
                        fullGame = isFullGame();
                    }
                    loadStage = 6;
                    if (!fullGame) {
                        loadStage--;
                    }
                    loadStage++;
                    initMenu(loadStage, 0, false);
                    int count = 0;
                    for (int item = 4; item <= 12; item++) {
                        if (fullGame && item == 6 || item >= 9 || item == 4 || item == 5) {
                            menuValues[count] = item;
                            count++;
                        }
                    }
                    menuParams[2] = 13;
                    menuParams[3] = 14;
                    menuParams[5] = -1;
                    loadStage = 0;
                }
                updateMenu(false);
                drawMenu(g, false, false);
                // Choice 0 opens the download link, 1 loads the /vs image and opens trial page 5,
                // 2 opens options (screen 23), 3 help (screen 25), 4 credits (screen 24), and 5
                // shows the exit prompt.
                if (fire) {
                    int choice = menuParams[0];
                    // without the full game the menu has one entry less
                    if (menuParams[1] == 5 && choice > 0) {
                        choice++;
                    }
                    switch (choice) {
                        case 0:
                            errorText = downloadUrl;
                            break;
                        case 1:
                            // If the image cannot be loaded, page 5 is drawn over plain white.
                            try {
                                backgroundImage = Image.createImage("/vs");
                            } catch (Exception ex) {}
                            setState(5);
                            SoundManager.unloadSound(20);
                            break;
                        case 2: {
                            runMenu(30, 1);
                            setState(23);
                            break;
                        }
                        case 3:
                            setState(25);
                            loadStage = -1;
                            break;
                        case 4:
                            setState(24);
                            loadStage = -1;
                            break;
                        case 5:
                            Actor.showPopup(SoundManager.readString(48), (byte) 40);
                            break;
                        default:
                            break;
                    }
                }
                // The hint string blinks in the bottom strip; on the off frames only the strip
                // from y 280 down is repainted with the background.
                if (animTimer % 4L < 2L) {
                    font.drawString(g, SoundManager.readString(47), 121, 281, 17, 1);
                    font.drawString(g, SoundManager.readString(47), 120, 280, 17, 0);
                    break;
                }
                g.setClip(0, 280, 240, 40);
                g.drawImage(background, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                break;
            // Loads a game in steps 0 to 8, one per frame. Exceptions inside a step are swallowed
            // and the step still counts, so a failure shows up later as missing data rather than
            // here.
            case 11:
                if (drawing) {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                }
                try {
                    g.setClip(0, 0, 240, 320);
                    if (loadStage == 0) {
                        tutorialPhase = 1;
                        g.setClip(0, 0, 240, 640);
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 640);
                    }
                    if (loadStage == 1) {
                        SoundManager.loadTable("/3", 0);
                        // Status text is string 752, or 753 in the tutorial, where flag 0x100 is
                        // also cleared.
                        Actor.setStatusText(SoundManager.readString(!MapView.tutorial ? 752 : 753), 2);
                        if (MapView.tutorial) {
                            Actor.statusFlags &= ~0x100;
                        }
                        SoundManager.openResource("/1");
                        byte[] data = SoundManager.readEntry(1);
                        SoundManager.closeResource();
                        background = Image.createImage(data, 0, data.length);
                        SpriteNode title;
                        (title = uiSprites[7]).x = 30720;
                        // (30720, 40960) is (120, 160) shifted left by 8, the screen centre in the
                        // sprites' fixed-point units.
                        title.y = 40960;
                        title.setAnimation(47);
                        title.paint(g);
                    }
                    // Step 2 allocates 28 actor slots; every actor index must stay below 28.
                    if (loadStage == 2) {
                        MapView.mapBufferWidth = 0;
                        actorSprites = new SpriteNode[28];
                        extraSprites = new SpriteNode[1];
                        actors = new Actor[28];
                    }
                    if (loadStage == 3) {
                        SoundManager.random = new Random(System.currentTimeMillis());
                    }
                    // Step 4 sets the map buffer to 284 by 284 pixels; the buffer itself is
                    // created later when needed.
                    if (loadStage == 4) {
                        MapView.mapBufferWidth = 284;
                        MapView.mapBufferHeight = 284;
                    }
                    if (loadStage == 5) {
                        Actor.initStatics();
                        MapView.initCamera();
                        MapView.initTimers();
                        MapView.initEvents();
                        Actor.initInventory();
                        Actor.initStats();
                    }
                    if (loadStage == 6) {
                        partMaps = new byte[2][];
                        partCounts = new byte[2][];
                        // Resources 7 and 9 give the sheets for gender 0 and 1, and 8 and 10 their
                        // part maps. partCounts tallies how many modules belong to each of the 6
                        // parts and skips negative entries.
                        for (int res = 7; res <= 9; res += 2) {
                            int gender = (res - 7) / 2;
                            loadSprite(res + 0, actorSheets, gender, false, false, -1, false);
                            partMaps[gender] = SoundManager.readEntry(res + 1);
                            partCounts[gender] = new byte[6];
                            for (int j = 0; j < partMaps[gender].length; j++) {
                                byte part;
                                if ((part = partMaps[gender][j]) >= 0) {
                                    partCounts[gender][part]++;
                                }
                            }
                        }
                        SoundManager.closeResource();
                        Actor.reloadGraphics(false);
                        actors[0] = new Actor(9, 0, 0, false, false);
                        SoundManager.closeResource();
                    }
                    if (loadStage == 7) {
                        MapView.resetObjects(false);
                        MapView.itemFlags = new byte[16];
                        MapView.progress = SoundManager.readEntry(6);
                        SoundManager.closeResource();
                    }
                    // Step 8 starts play. The tutorial goes to screen 12 loading a level (mode
                    // 20); otherwise the creator (screen 21) opens with loadStage -2, which is -1
                    // after the increment and makes the creator repaint.
                    if (loadStage == 8) {
                        tutorialPhase = 0;
                        MapView.initView();
                        MapView.loadGraphics(true);
                        if (MapView.tutorial) {
                            setState(12);
                            gameMode = 20;
                            stateTimer = 0;
                            nextMode = -1;
                        } else {
                            setState(21);
                            creatorReady = false;
                            loadStage = -2;
                        }
                    }
                } catch (Exception ex) {}
                // The red bar's clip grows with the step: 231 * step / 7 reaches full width at
                // step 7, while the tutorial's divisor of 30 reaches only 61 pixels at step 8.
                if (MapView.tutorial) {
                    g.setClip(0, 0, 231 * loadStage / 30, 320);
                } else {
                    g.setClip(0, 0, 231 * loadStage / 7, 320);
                }
                g.setColor(16711680);
                g.fillRect(7, 276, 240, 3);
                loadStage++;
                break;
            // Play. The first switch runs logic and input for gameMode. The second draws the
            // per-mode overlay after the map. Then come shared layers (fades, level load, HUD,
            // dialogue, trial timer), and finally nextMode is applied.
            case 12: {
                SpriteNode hero = actorSprites[0];
                Actor player = actors[0];
                // A pending restore in pendingState[0] reselects the item and its slot, uses it
                // again and switches to nextMode. This runs only in modes 0 and 19 while the view
                // is not being cleared.
                if (!MapView.clearView && (gameMode == 0 || gameMode == 19)) {
                    if (pendingState[0] >= 0) {
                        MapView.selectedItem = pendingState[0];
                        MapView.selectItem(MapView.selectedItem);
                        selectedIndex = (byte) pendingState[1];
                        MapView.updatePanel(true, true);
                        MapView.useItem(MapView.itemSlots[selectedIndex], true);
                        gameMode = nextMode;
                        nextMode = -1;
                        pendingState[0] = -1;
                        MapView.redraw(g, true, true);
                    }
                    if (pendingState[4] > 0) {
                        actorSprites[0].setAnimation(pendingState[4]);
                    }
                }
                // Game time advances by frameDelta scaled by MapView.timeScale percent: 66 ms at a
                // scale of 600 adds 396 ms. A non-zero pendingState[3] freezes the clock and
                // movement, and in mode 5 the clock stops at dayEnd.
                if (gameMode == 0 || gameMode == 5) {
                    if (pendingState[3] == 0) {
                        MapView.gameTime += frameDelta * MapView.timeScale / 100L;
                        if (gameMode == 5 && MapView.gameTime > MapView.dayEnd) {
                            MapView.gameTime = MapView.dayEnd;
                        }
                        player.updateMovement();
                        Actor.updateAll(false);
                    }
                    // During the tutorial each frame in mode 0 or 5 raises pendingState[6]. When
                    // it reaches pendingState[5] the tutorial ends by loading location 1 (mode
                    // 20); otherwise that objective is set, and queued messages switch to mode 17.
                    if (tutorialPhase == 1) {
                        pendingState[6]++;
                        if (pendingState[6] >= pendingState[5]) {
                            pendingState[4] = -1;
                            tutorialPhase = 2;
                            currentLocation = 1;
                            stateTimer = 0;
                            gameMode = 20;
                            reloadOnExit = true;
                            nextMode = -1;
                        } else {
                            Actor.setObjective(pendingState[6]);
                            if (!MapView.clearView && Actor.messages.size() > 0) {
                                gameMode = 17;
                            }
                        }
                    }
                }
                switch (gameMode) {
                    // Mode 0 is free walking. Movement keys count while held (positive keyState).
                    // A diagonal pair or keys 7 to 10 take precedence over single directions, and
                    // a pendingState[4] above 0 blocks walking.
                    case 0:
                        if (pendingState[4] <= 0) {
                            Actor.idleTime += frameDelta;
                            boolean left = keyState[3] > 0;
                            boolean right = keyState[4] > 0;
                            boolean up = keyState[1] > 0;
                            boolean down = keyState[2] > 0;
                            // Diagonal input moves along one axis by 721 units, single directions
                            // along both axes by 512 or 768. The third argument picks the walk
                            // animation and the fourth the facing transform; up and down keep the
                            // current one.
                            if (up && right || keyState[8] > 0) {
                                player.move(0, -721, 6, 0);
                            } else if (up && left || keyState[7] > 0) {
                                player.move(-721, 0, 6, 1);
                            } else if (down && right || keyState[10] > 0) {
                                player.move(721, 0, 4, 0);
                            } else if (down && left || keyState[9] > 0) {
                                player.move(0, 721, 4, 1);
                            } else if (right) {
                                player.move(512, -512, 4, 0);
                            } else if (left) {
                                player.move(-512, 512, 4, 1);
                            } else if (up) {
                                player.move(-768, -768, 7, hero.transform);
                            } else if (down) {
                                player.move(768, 768, 5, hero.transform);
                            }
                        }
                        Actor.updateNpcs();
                        // Fire acts on what was selected at the end of the previous frame. An
                        // actor starts dialogue unless it is the booked contact and the player is
                        // elsewhere; an item opens action menu 3; an event with a command offers
                        // it in a menu, and any other event except command -2 opens the travel
                        // map.
                        if (fire) {
                            menuDepth = 0;
                            if (MapView.selectedActor >= 0) {
                                Actor target = actors[MapView.selectedActor];
                                byte rival;
                                // progress[25] is the contact chosen on page 27 and progress[24]
                                // the location chosen with it. Talking to that contact anywhere
                                // else shows string 780 instead of a dialogue.
                                if ((rival = MapView.progress[25]) > 0 && target.attrs[6] == rival
                                        && MapView.progress[24] != currentLocation) {
                                    Actor.showTextId(780);
                                    Actor.dialogueDone = true;
                                } else {
                                    // The actor's facing is stored on first contact so it can be
                                    // restored later.
                                    if (target.attrs[7] == -1) {
                                        target.attrs[7] = (byte) actorSprites[target.attrs[5]].transform;
                                    }
                                    Actor.startDialogue(MapView.selectedActor);
                                    if (!Actor.dialogueDone) {
                                        MapView.openActorMenu(g, true);
                                    }
                                }
                            } else if (MapView.selectedItem >= 0) {
                                MapView.openMenu(g, 3);
                            } else if (MapView.selectedEvent >= 0) {
                                short command;
                                if ((command = MapView.objects[MapView.selectedEvent][4]) >= 0) {
                                    // Rows are the event's command string (141 + command), string
                                    // 400 and the extra row. Mode 22 confirms with
                                    // updateMenu(true), which moves to menuParams[5], mode 21,
                                    // where the choice is handled.
                                    initMenu(2, 0, true);
                                    menuValues[0] = 141 + command;
                                    menuValues[1] = 400;
                                } else if (command != -2) {
                                    loadStage = -1;
                                    setState(19);
                                    break;
                                }
                                if (command >= 0) {
                                    loadStage = 0;
                                    menuParams[2] = 401;
                                    menuParams[3] = 781;
                                    menuParams[5] = 21;
                                    nextMode = 22;
                                }
                            }
                        }
                        // Normal processing runs when fire is pressed, or when key 13 is not
                        // negative and either flag 0x100 is clear or less than 5000 ms of game
                        // time have passed since Actor.tutorialStart. Otherwise the block is
                        // skipped and info page 24 opens below.
                        if (keyState[13] >= 0 && ((Actor.statusFlags & 0x100) != 256
                                || MapView.gameTime - Actor.tutorialStart < 5000L) || fire) {
                            // Key 14, or a repaint request, opens the pause menu (mode 32), which
                            // builds its rows while loadStage is negative; -2 on a repaint waits a
                            // frame before building.
                            if (keyState[14] < 0 || drawing) {
                                gameMode = 32;
                                if (drawing) {
                                    loadStage = -2;
                                } else {
                                    loadStage = -1;
                                }
                            }
                            if (Actor.idleTime > 0L) {
                                boolean walking = Actor.isWalkAnim(hero.frameIndex);
                                if (Actor.pose == 85) {
                                    hero.setAnimation(walking ? 88 : 87);
                                } else if (Actor.pose == 91) {
                                    hero.setAnimation(walking ? 94 : 93);
                                } else {
                                    boolean posed = Actor.pose != 0;
                                    int offset = 0;
                                    // Special poses use the animations 8 higher.
                                    if (posed) {
                                        offset = 8;
                                    }
                                    // After 6 s idle the player plays animation 3. From 7 s on,
                                    // each time an animation ends one is picked from a roll
                                    // between 0 and 100: below 25 gives animation 3, below 50
                                    // animation 2, otherwise 0.
                                    if (!posed && Actor.idleTime >= 6000L) {
                                        if (Actor.idleTime < 7000L && hero.isFrameDone()) {
                                            hero.setAnimation(3);
                                        } else if (Actor.idleTime >= 7000L && hero.isFrameDone()) {
                                            int roll;
                                            if ((roll = SoundManager.randomInRange(0, 100)) < 25) {
                                                hero.setAnimation(3);
                                            } else if (roll < 50) {
                                                hero.setAnimation(2);
                                            } else {
                                                hero.setAnimation(0);
                                            }
                                        }
                                    } else if (Actor.isWalkAnim(hero.frameIndex)) {
                                        hero.setAnimation(1 + offset);
                                    } else {
                                        hero.setAnimation(0 + offset);
                                    }
                                }
                            }
                            // Finds what is under the player for the next frame, items first, then
                            // actors; in a special pose (above 6) nothing is selected.
                            if (nextMode == -1) {
                                if (Actor.pose <= 6) {
                                    if (!MapView.checkItemAt(player.position[0], player.position[1])) {
                                        MapView.checkActorAt(player.position[0], player.position[1]);
                                    }
                                } else {
                                    MapView.selectedActor = -1;
                                    MapView.selectedItem = -1;
                                }
                            }
                            // Queued messages lead to mode 17, and a pending prompt to confirm
                            // mode 33; frameCounter above 0 keeps this off the first frame of the
                            // mode.
                            if (frameCounter > 0 && !MapView.clearView && Actor.messages.size() > 0) {
                                nextMode = 17;
                            } else if (Actor.pendingPrompt != null) {
                                loadStage = 0;
                                nextMode = 33;
                            }
                            if (gameMode == 0 && nextMode == -1) {
                                int flags;
                                // Bit 0x4000 of the tile flags sets pose 85 and any bit above
                                // 0x7fff sets pose 91; otherwise the saved pose returns. savedPose
                                // is only taken from ordinary poses, so staying on such a tile
                                // does not overwrite it.
                                if (((flags = MapView.tileFlags(player.position[0], player.position[1])) & 0x4000) != 0) {
                                    if (Actor.pose <= 6) {
                                        Actor.savedPose = Actor.pose;
                                    }
                                    Actor.pose = 85;
                                } else if ((flags & ~0x7fff) != 0) {
                                    if (Actor.pose <= 6) {
                                        Actor.savedPose = Actor.pose;
                                    }
                                    Actor.pose = 91;
                                } else {
                                    Actor.pose = Actor.savedPose;
                                }
                            }
                            // The hint popup opens once, on a later frame, and not during a
                            // repaint.
                            if (showHint && hintLevel != 0 && frameCounter > 0 && !drawing) {
                                nextMode = 76;
                                showHint = false;
                            }
                            break;
                        }
                        // Opens info page 24 and clears flag 0x100.
                        SoundManager.playOnce(3);
                        setState(20);
                        gameMode = 24;
                        Actor.statusFlags &= ~0x100;
                        frameCounter = 0;
                        break;
                    // Mode 2 uses the selected item once MapView.updatePanel reports it is done. A
                    // cost above the money in stats[35] shows string 434, a type Actor.canUse
                    // rejects returns to mode 0, and an item still cooling down is used with
                    // false.
                    case 2:
                        if (frameCounter == 0) {
                            MapView.redraw(g, false, true);
                        }
                        if (MapView.updatePanel(false, false)) {
                            int itemType = MapView.itemAttr(MapView.itemSlots[selectedIndex], 5);
                            int effectIndex = MapView.categoryIndex[MapView.categoryAttr(itemType, -1)];
                            if (MapView.applyEffects(actors[0], MapView.itemEffects, effectIndex + 6, false, true) > player.stats[35]) {
                                Actor.showMessage(SoundManager.readString(434));
                                nextMode = 0;
                            } else {
                                int item;
                                int type;
                                int category = MapView.categoryAttr(type = MapView.itemAttr(item = MapView.itemSlots[selectedIndex], 5), -1);
                                int cooldown = MapView.categoryAttr(type, 4);
                                long lastUse;
                                // readyTime is lastUse + cooldown * 1000 ms of game time, so
                                // cooldown 30 gives 30000; lastUse 0 means never used and skips
                                // the wait.
                                long readyTime = (lastUse = MapView.lastUse[category]) + cooldown * 60L * 1000L / 60L;
                                if (!Actor.canUse(type)) {
                                    nextMode = 0;
                                } else if (lastUse != 0L && MapView.gameTime < readyTime) {
                                    MapView.useItem(item, false);
                                } else {
                                    MapView.useItem(item, true);
                                }
                            }
                        }
                        break;
                    // Mode 16 is a nested actor menu; modes 3 and 4 choose among up to four
                    // options with the direction keys.
                    case 3:
                    case 4:
                    case 16:
                        if (gameMode == 16) {
                            // The row count is byte 5 of the menuTree node reached through the
                            // last two menuPath entries, and up and down wrap within it.
                            int count = MapView.menuTree[MapView.menuOffset(menuPath[menuDepth - 2], menuPath[menuDepth - 1]) + 5] & 0xff;
                            if (keyState[1] < 0) {
                                selectedIndex--;
                                if (selectedIndex < 0) {
                                    selectedIndex += count;
                                }
                            } else if (keyState[2] < 0) {
                                selectedIndex++;
                                selectedIndex %= count;
                            } else if (keyState[13] >= 0 && keyState[6] >= 0) {
                                // Fire records this row at the current depth and opens the next
                                // level of the actor menu; key 13 or 6 going negative goes back
                                // one depth.
                                if (fire) {
                                    menuPath[menuDepth] = selectedIndex;
                                    MapView.openActorMenu(g, false);
                                }
                            } else {
                                SoundManager.playOnce(3);
                                menuDepth--;
                                MapView.openMenu(g, 4);
                            }
                        } else if (frameCounter >= 3) {
                            // Left, right and down reach options 1, 2 and 3; up reaches option 0.
                            // Input here is ignored for the first three frames of the mode.
                            if (keyState[3] < 0 && optionCount >= 2) {
                                if (selectedIndex != 1) {
                                    selectionChanged = true;
                                    selectedIndex = 1;
                                }
                            } else if (keyState[4] < 0 && optionCount >= 3) {
                                if (selectedIndex != 2) {
                                    selectedIndex = 2;
                                    selectionChanged = true;
                                }
                            } else if (keyState[1] < 0) {
                                if (selectedIndex != 0) {
                                    selectedIndex = 0;
                                    selectionChanged = true;
                                }
                            } else if (keyState[2] < 0 && optionCount >= 4) {
                                if (selectedIndex != 3) {
                                    selectedIndex = 3;
                                    selectionChanged = true;
                                }
                            } else if (fire) {
                                // Fire plays the chosen action in mode 34; loadStage records
                                // whether it came from mode 3 or 4.
                                loadStage = gameMode;
                                nextMode = 34;
                            } else if (keyState[13] < 0 || keyState[6] < 0) {
                                // Back from mode 3 returns to play; from mode 4 it leaves the
                                // dialogue (mode 15) at the top level, or goes up one level.
                                SoundManager.playOnce(3);
                                if (gameMode == 3) {
                                    gameMode = 0;
                                    drawing = true;
                                } else if (menuDepth <= 0) {
                                    nextMode = 15;
                                } else {
                                    menuDepth--;
                                    MapView.openMenu(g, 4);
                                }
                            }
                        }
                        if (frameCounter == 0) {
                            MapView.redraw(g, false, true);
                        }
                        // Keeping idleTime at 0 stops the idle animations from starting while a
                        // menu is open.
                        Actor.idleTime = 0L;
                        break;
                    // Mode 5 is exploration, where MapView.updateExploration drives the player.
                    case 5:
                        if (frameCounter == 0) {
                            MapView.redraw(g, false, true);
                        }
                        MapView.updateExploration();
                        break;
                    // Mode 10 reopens actor menu 4 once the panel animation finishes.
                    case 10:
                        if (MapView.updatePanel(false, false)) {
                            MapView.openMenu(g, 4);
                        }
                        break;
                    // Mode 11 walks the player to the dialogue entry's spot. When both axes are
                    // reached, bytes 6 and 7 of the entry give the next target and byte 5 the
                    // animation, and the mode becomes 12; a positive outcome byte (8) also starts
                    // the talking animation and sound 0.
                    case 11: {
                        int dialogue = Actor.findDialogue(MapView.dialogueActor, MapView.dialogueIndex);
                        byte outcome = Actor.dialogueData[dialogue + 8];
                        if (MapView.reachedX && MapView.reachedY) {
                            MapView.destY = Actor.dialogueData[dialogue + 6] & 0xff;
                            MapView.destX = Actor.dialogueData[dialogue + 7] & 0xff;
                            hero.frameIndex = -1;
                            hero.setAnimation(Actor.dialogueData[dialogue + 5] & 0xff);
                            MapView.reachedX = false;
                            MapView.reachedY = false;
                            MapView.walkStep();
                            if (outcome > 0) {
                                Actor.talkTarget = -1;
                                Actor.setTalking(true, 76);
                                SoundManager.playOnce(0);
                            }
                            nextMode = 12;
                            break;
                        }
                        MapView.walkStep();
                        break;
                    }
                    // Mode 12 waits for the second walk, then shows the first reply (mode 13), or
                    // goes straight to mode 14 when there is none.
                    case 12:
                        if (MapView.reachedX && MapView.reachedY) {
                            Actor.setTalking(false, 76);
                            nextMode = 14;
                            // replyRepeat counts how often the same reply came in a row; it
                            // restarts for a different reply or a different partner than last
                            // time.
                            if (Actor.replyCount > 0) {
                                short reply;
                                if ((reply = Actor.replies[0]) == Actor.lastReply) {
                                    Actor.replyRepeat++;
                                } else {
                                    Actor.lastReply = reply;
                                    Actor.replyRepeat = 0;
                                }
                                Actor.findDialogue(MapView.dialogueActor, MapView.dialogueIndex);
                                if (Actor.lastPartner != MapView.selectedActor) {
                                    Actor.replyRepeat = 0;
                                }
                                Actor.replyText = null;
                                Actor.textProgress = 0;
                                Actor.lastReply = reply;
                                Actor.replyText = Actor.wrapText(SoundManager.readString(reply), 207);
                                nextMode = 13;
                            }
                            break;
                        }
                        MapView.walkStep();
                        break;
                    // Mode 13 reveals the reply up to textProgress, which runs to twice the text
                    // length. The first fire completes it and a second fire moves on to mode 14.
                    case 13:
                        if (fire) {
                            nextMode = 14;
                            if (Actor.replyText != null) {
                                int fullLength = Actor.replyText.length() << 1;
                                if (Actor.textProgress < fullLength) {
                                    Actor.textProgress = fullLength;
                                    nextMode = 13;
                                }
                            }
                            if (nextMode == 14) {
                                Actor.textProgress = 0;
                                Actor.replyText = null;
                            }
                        }
                        break;
                    // Mode 14 applies the dialogue entry's effects (from byte 10 on) to the player
                    // and adds the outcome byte to the partner's stat 39.
                    case 14: {
                        Actor.choices = null;
                        Actor partner = actors[MapView.selectedActor];
                        int dialogue = Actor.findDialogue(MapView.dialogueActor, MapView.dialogueIndex);
                        MapView.applyEffects(player, Actor.dialogueData, dialogue + 10, false, false);
                        eventResult = Actor.dialogueData[dialogue + 8];
                        partner.adjustStat(39, eventResult);
                        System.out.println("s_vibrateEnable=" + vibration);
                        if (eventResult != 0) {
                            vibrate(1000);
                        }
                        selectedIndex = (byte) (optionCount - 1);
                        Actor.textProgress = 0;
                        // A negative outcome on menu path 2-2 (with levelId 2 or more) or 3-0 may
                        // trigger event 13, only while progress[31] is 0. The chance is stats[24]
                        // - 20, at least 10, and the event fires when a roll from 0 to 100 is at
                        // or below it; stats[24] 45 gives 25.
                        if (eventResult < 0 && (menuPath[0] == 2 && menuPath[1] == 2 && levelId >= 2
                                || menuPath[0] == 3 && menuPath[1] == 0)) {
                            int roll = SoundManager.randomInRange(0, 100);
                            int chance;
                            if ((chance = actors[0].stats[24] - 20) < 10) {
                                chance = 10;
                            }
                            if (MapView.progress[31] == 0 && chance > 0 && roll <= chance) {
                                Actor.triggerEvent(13, 1);
                            }
                        }
                        nextMode = 7;
                        break;
                    }
                    // Mode 15 closes the dialogue and picks where to go: back to play at the top
                    // level, to page 27 when openMapAfterEvent is set, to queued messages, to play
                    // when the dialogue is done, or back to actor menu 4.
                    case 15: {
                        Actor partner = actors[MapView.selectedActor];
                        Actor.lastPartner = MapView.selectedActor;
                        hero.setAnimation(0);
                        MapView.clearSelection();
                        Actor.choices = null;
                        uiSprites[18].frameIndex = -1;
                        partner.busy = false;
                        if (menuDepth <= 0) {
                            menuDepth = 0;
                            nextMode = 0;
                            drawing = true;
                            partner.resetState();
                            break;
                        }
                        Actor.endDialogue(partner);
                        menuDepth = 0;
                        if (openMapAfterEvent) {
                            partner.resetState();
                            screenId = 20;
                            gameMode = 27;
                            openMapAfterEvent = false;
                            Actor.dialogueDone = false;
                            break;
                        }
                        if (Actor.messages.size() > 0) {
                            nextMode = 17;
                            break;
                        }
                        if (Actor.dialogueDone) {
                            partner.resetState();
                            nextMode = 0;
                            drawing = true;
                            MapView.selectedActor = -1;
                            Actor.dialogueDone = false;
                            break;
                        }
                        MapView.openMenu(g, 4);
                        break;
                    }
                    // Mode 17 shows the first queued message until fire, then removes it and
                    // returns to play or processes the next.
                    case 17: {
                        int pending = Actor.messages.size();
                        // For the first 4 frames a fire press is stored as loadStage 255, so it
                        // still closes the message once input is accepted.
                        if (frameCounter < 4 && pending > 0) {
                            if (fire) {
                                loadStage = 255;
                            }
                            break;
                        }
                        if (pending > 0 && !fire && loadStage != 255) {
                            break;
                        }
                        loadStage = 0;
                        Actor.textProgress = 0;
                        Actor.replyText = null;
                        if (pending > 0) {
                            Actor.messages.removeElementAt(0);
                        }
                        // A flagged message ends on info page 27 instead of play.
                        if (openMapAfterMessage) {
                            openMapAfterMessage = false;
                            screenId = 20;
                            gameMode = 27;
                            Actor.dialogueDone = true;
                            nextMode = -1;
                            frameCounter = 0;
                            break;
                        }
                        // During the tutorial the message returns to exploration mode 5.
                        if (tutorialPhase == 1) {
                            nextMode = 5;
                            break;
                        }
                        nextMode = 0;
                        // processMessages may replace nextMode; the map is redrawn only when it
                        // stays 0.
                        Actor.processMessages(g);
                        if (nextMode == 0) {
                            MapView.redraw(g, false, true);
                        }
                        break;
                    }
                    // Mode 22 runs the event command menu built in mode 0; confirming moves to
                    // menuParams[5].
                    case 22:
                        updateMenu(true);
                        if (nextMode >= 0) {
                            MapView.redraw(g, false, true);
                        }
                        break;
                    // Mode 32 is the pause menu: strings 790/791 over six rows plus the extra row,
                    // with currentLevel 1 marking row 2 with a lock.
                    case 32:
                        if (loadStage < 0) {
                            currentLevel = 1;
                            initMenu(6, 0, true);
                            menuParams[2] = 790;
                            menuParams[3] = 791;
                            menuParams[5] = 0;
                            menuValues[0] = 937;
                            menuValues[1] = 400;
                            menuValues[2] = 792;
                            menuValues[3] = 889;
                            menuValues[4] = 794;
                            menuValues[5] = 795;
                            loadStage = 0;
                            MapView.redraw(g, false, true);
                        }
                        updateMenu(false);
                        // During a repaint the menu is rebuilt on the next frame instead.
                        if (drawing) {
                            loadStage = -2;
                            break;
                        }
                        if (fire) {
                            int choice = menuParams[0];
                            // Entry n becomes choice n - 1. currentLevel stays 1 only for
                            // choices 1, 3 and 4. Choice -1 opens the download link, 0 goes to the
                            // map, 2 opens sub menu 889, 3 exits with reload, and 4 exits without.
                            if (--choice != 1 && choice != 3 && choice != 4) {
                                currentLevel = -1;
                            }
                            // Row 3 (string 889) opens the options from play (mode 73).
                            if (choice == 2) {
                                runMenu(889, 1);
                                nextMode = 73;
                            } else if (choice != 1) {
                                if (choice == 0) {
                                    if (MapView.progress[31] == 0) {
                                        loadStage = -1;
                                        setState(19);
                                    } else {
                                        Actor.showTextId(908);
                                        nextMode = 0;
                                    }
                                } else if (choice == 3) {
                                    reloadOnExit = true;
                                    nextMode = 74;
                                } else if (choice == 4) {
                                    reloadOnExit = false;
                                    nextMode = 74;
                                } else if (choice == -1) {
                                    // Row 0 (string 937) opens the download link.
                                    errorText = downloadUrl;
                                } else {
                                    // The last row, the extra one, resumes play with a full
                                    // redraw.
                                    drawing = true;
                                    MapView.fullRedraw = true;
                                    gameMode = 0;
                                    Actor.hudState = -1;
                                    MapView.redraw(g, true, true);
                                    currentLevel = -1;
                                }
                            }
                        }
                        break;
                    // Mode 35 asks for confirmation (string 865). Button 0 returns to play; button
                    // 1 shows string 834 for two frames before returning. updateConfirm itself
                    // calls Actor.writeSave on that fire press.
                    case 35:
                        if (frameCounter == 0) {
                            Actor.showPopup(SoundManager.readString(865), (byte) -56);
                        }
                        if (loadStage < 2) {
                            updateConfirm(g);
                            if (fire) {
                                if (loadStage == 0) {
                                    loadStage = 0;
                                    nextMode = 0;
                                    drawing = true;
                                } else if (loadStage == 1) {
                                    loadStage = 2;
                                    frameCounter = 0;
                                }
                            }
                        }
                        if (loadStage >= 2) {
                            if (frameCounter == 0) {
                                g.setClip(0, 0, 240, 320);
                                g.setColor(0);
                                g.fillRect(0, 159, 240, SpriteSheet.textHeight + 5);
                                font.drawString(g, SoundManager.readString(834), 120, 160, 17, 0);
                            } else if (frameCounter != 1) {
                                nextMode = 0;
                                drawing = true;
                            }
                        }
                        break;
                    // Mode 67 is the start choice after the creator. loadStage -1 waits for a
                    // confirm, 0 to 5 is the highlighted choice, and -2 plays the marker and
                    // starts the tutorial.
                    case 67: {
                        if (drawing) {
                            g.setColor(0);
                            g.fillRect(0, 0, 240, 36);
                        }
                        // The map buffer is created on demand because the shop and travel map may
                        // have released it.
                        if (MapView.mapBuffer == null) {
                            MapView.mapBuffer = Image.createImage(MapView.mapBufferWidth, MapView.mapBufferHeight);
                            MapView.mapGraphics = MapView.mapBuffer.getGraphics();
                        }
                        // The buffer is drawn at y 38, so its origin is moved up by 38 and drawing
                        // into it uses screen coordinates; the shift is undone at the end of the
                        // case.
                        Graphics buffer;
                        (buffer = MapView.mapGraphics).translate(0, -38);
                        SpriteNode screen = uiSprites[7];
                        boolean confirmed = fire || keyState[14] < 0;
                        SpriteNode marker = uiSprites[17];
                        if (loadStage != -2) {
                            if (frameCounter == 0) {
                                buffer.setColor(0);
                                buffer.fillRect(0, 0, 240, 320);
                                MapView.redraw(buffer, false, true);
                                screen.setAnimation(48);
                                screen.x = 30720;
                                screen.y = 40960;
                                screen.paint(buffer);
                                Actor.setStatusText(SoundManager.readString(828), 2);
                                Actor.statusFlags &= ~0x100;
                                loadStage = -1;
                            } else if (loadStage == -1) {
                                screen.setAnimation(51);
                                screen.paint(buffer);
                                if (confirmed) {
                                    loadStage = 0;
                                    buffer.setColor(0);
                                    buffer.fillRect(0, 38, 240, 240);
                                    screen.setAnimation(48);
                                    screen.paint(buffer);
                                }
                            } else {
                                buffer.setColor(0);
                                buffer.fillRect(0, 174, 240, 109);
                                if (keyState[1] < 0) {
                                    loadStage--;
                                } else if (keyState[2] < 0) {
                                    loadStage++;
                                }
                                // Up and down wrap over six choices: -1 becomes 5 and 6 becomes 0.
                                if (loadStage < 0) {
                                    loadStage = 5;
                                }
                                loadStage %= 6;
                                screen.setAnimation(49);
                                // The highlight band follows point 1 + choice of animation 49.
                                int[] pos = screen.computePixels(1 + loadStage);
                                buffer.setColor(16545380);
                                buffer.fillRect(0, pos[1] + 6 - 3, 240, 8);
                                for (int half = 0; half < 2; half++) {
                                    gfxSets[1].drawFrame(buffer, 92 + half, 0, half * 240, pos[1] - 1, 0, 0, 0);
                                }
                                screen.paint(buffer);
                                if (confirmed) {
                                    SoundManager.playOnce(3);
                                    // The choice is stored in progress[29], and the marker then
                                    // animates at that row.
                                    MapView.progress[29] = (byte) loadStage;
                                    marker.setAnimation(89);
                                    marker.x = 30720;
                                    marker.y = pos[1] + 6 << 8;
                                    loadStage = -2;
                                }
                            }
                        }
                        if (loadStage != -2 && gameMode == 67) {
                            screen.setAnimation(50);
                            screen.paint(buffer);
                        }
                        g.drawImage(MapView.mapBuffer, 0, 38, Graphics.TOP | Graphics.LEFT);
                        // When the marker animation ends, the tutorial starts by loading location
                        // 36 with stats[22] set to 41 and progress[30] to 1.
                        if (loadStage == -2) {
                            marker.paint(g);
                            if (marker.isFrameDone()) {
                                g.setColor(0);
                                g.fillRect(0, 0, 240, 320);
                                tutorialPhase = 1;
                                actors[0].stats[22] = 41;
                                MapView.progress[30] = 1;
                                currentLocation = 36;
                                Actor.setStatusText(SoundManager.readString(753), 2);
                                Actor.statusFlags &= ~0x100;
                                stateTimer = 0;
                                gameMode = 20;
                                nextMode = -1;
                                MapView.clearView = true;
                            } else {
                                marker.advance();
                            }
                        }
                        buffer.translate(0, 38);
                        break;
                    }
                    default:
                        break;
                }
                // A mode above may have left the screen; the rest of this case is for play only.
                if (screenId != 12) {
                    break;
                }
                // The camera follows the player except while loading (20), in dialogue modes 11 to
                // 16, and in mode 7.
                if (gameMode != 20 && (gameMode < 11 || gameMode > 16) && gameMode != 7) {
                    followActor(player);
                }
                boolean firstFrame = frameCounter == 0;
                boolean redrawMap = false;
                // Full-screen modes draw their own background, so the map is not drawn under them.
                boolean fullScreen = gameMode == 35 && !drawing || gameMode == 20 || gameMode == 8 || gameMode == 75
                        || gameMode == 67 || gameMode == 68;
                // The map is redrawn every frame except in menu and dialogue modes. Modes 7, 13,
                // 17, 32, 34, 73, 74 and 81 redraw only on their first frame, and modes 3, 4, 15,
                // 16 and 33 never here.
                if (!fullScreen && gameMode != 15 && gameMode != 33 && gameMode != 3 && gameMode != 4
                        && gameMode != 16 && (firstFrame || gameMode != 7 && gameMode != 13 && gameMode != 17
                        && gameMode != 34 && gameMode != 32 && gameMode != 73 && gameMode != 74 && gameMode != 81)) {
                    redrawMap = true;
                }
                // Mode 17 also redraws when it chains straight into another message.
                if (gameMode == 17 && nextMode == 17) {
                    redrawMap = true;
                }
                if (redrawMap || drawing && !fullScreen) {
                    if (drawing) {
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                    }
                    MapView.prepareView();
                    MapView.drawMap(g);
                    MapView.finishView();
                }
                // Per-mode drawing on top of the map; some branches also pick nextMode.
                switch (gameMode) {
                    case 0:
                        if (MapView.selectedEvent >= 0) {
                            MapView.drawEventMarker(g, null, false, true, false, null);
                        }
                        break;
                    case 3:
                    case 4:
                        if (nextMode < 0) {
                            MapView.drawActionMenu(g, gameMode);
                        }
                        break;
                    // Mode 6 waits 10 frames and then shows item info (mode 7).
                    case 6:
                        if (frameCounter > 10) {
                            Actor.hudState = -1;
                            nextMode = 7;
                        }
                        break;
                    case 7:
                        MapView.drawItemInfo(g);
                        break;
                    // Mode 8 is a reward panel. The first frame (or a repaint) draws the frame and
                    // the message; later frames animate the player and sparkles. After at least 5
                    // frames any released key applies Actor.reward and reloads graphics through
                    // mode 68, or returns through mode 75 when there is no reward.
                    case 8: {
                        SpriteNode sprite = actorSprites[0];
                        byte item = player.attrs[17];
                        int panelColor = 16751593;
                        if (actors[0].stats[0] == 0) {
                            panelColor = 706047;
                        }
                        if (frameCounter != 0 && !drawing) {
                            g.setColor(4472414);
                            g.fillRect(4, 58, 226, 99);
                            sprite.x = 29952;
                            sprite.y = 36608;
                            g.setColor(6117777);
                            g.fillRect(72, 59, 93, 83);
                            uiSprites[17].sheet.drawFrame(g, 86, 0, sprite.x >> 8, sprite.y >> 8, 0, 0, 0);
                            g.setColor(panelColor);
                            g.fillRect(5, 43, 41, 14);
                            g.fillRect(188, 43, 39, 14);
                            g.fillRect(5, 251, 226, 15);
                            sprite.paint(g);
                            sprite.advance();
                            SpriteNode overlay;
                            (overlay = uiSprites[19]).parent = sprite;
                            overlay.x = 0;
                            overlay.y = -16128;
                            overlay.paint(g);
                            overlay.advance();
                            SpriteNode sparkle;
                            (sparkle = uiSprites[17]).setAnimation(69);
                            sparkle.x = 768;
                            sparkle.y = 10240;
                            sparkle.paint(g);
                            sparkle.x += 47360;
                            sparkle.paint(g);
                            sparkle.x = 25088;
                            sparkle.y = 63744;
                            sparkle.paint(g);
                            sparkle.advance();
                            if (sparkle.isFrameDone()) {
                                sparkle.frameIndex = -1;
                            }
                            if (item > 0) {
                                font.drawString(g, SoundManager.readString(Actor.itemText(item, 0)), 120, 157, 17, 0);
                                MapView.drawItemIcon(g, item, 79, 171, 5);
                            }
                            boolean anyKey = false;
                            for (int key = 0; key < keyState.length; key++) {
                                if (keyState[key] < 0) {
                                    anyKey = true;
                                    break;
                                }
                            }
                            if (anyKey && frameCounter >= 5) {
                                if (Actor.reward != 0) {
                                    // A negative reward sets stats 6 and 7, a positive one stats 8
                                    // and 9, with the item id one less than the magnitude: a
                                    // reward of -3 gives stats[6] = 2.
                                    if (Actor.reward < 0) {
                                        actors[0].stats[6] = -Actor.reward - 1;
                                        actors[0].stats[7] = Actor.rewardColor & 0xff;
                                    } else {
                                        actors[0].stats[8] = Actor.reward - 1;
                                        actors[0].stats[9] = Actor.rewardColor & 0xff;
                                    }
                                    Actor.reward = 0;
                                    nextMode = 68;
                                    loadStage = 0;
                                } else {
                                    nextMode = 75;
                                }
                            }
                            break;
                        }
                        // First frame: the player's animation is saved in attrs[16] so mode 75 can
                        // restore it.
                        nextMode = -1;
                        player.attrs[16] = (byte) sprite.frameIndex;
                        sprite.setAnimation(43);
                        sprite.sheet.palette = player.attrs[15];
                        uiSprites[19].frameIndex = -1;
                        uiSprites[19].setAnimation(75);
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        g.setClip(0, 38, 240, 240);
                        g.setColor(4472414);
                        g.fillRect(0, 38, 240, 240);
                        Actor.drawPanel(g, 3, 41, 229, 227, panelColor, 16777099, 16777099);
                        font.drawString(g, SoundManager.readString(657), 117, 43, 17, 0);
                        g.setColor(4472414);
                        g.fillRect(4, 58, 226, 127);
                        // The message text is shown without its first character.
                        String message = (String) Actor.messages.elementAt(0);
                        String text = Actor.wrapText(message.substring(1, message.length()), 196);
                        font.drawString(g, text, 120, 189, 17, 0);
                        g.setColor(16777099);
                        g.fillRect(4, 57, 226, 1);
                        if (!drawing) {
                            SoundManager.playOnce(1);
                        }
                        // vibrate does nothing unless vibration is 1.
                        vibrate(1000);
                        break;
                    }
                    case 16:
                        if (nextMode < 0) {
                            MapView.drawSubMenu(g, false);
                        }
                        break;
                    // Mode 21 handles the event command menu. The last row returns to play and the
                    // one before it opens the travel map. Otherwise the row's location (menuValues
                    // - 141) is loaded through a fade, or a closed location shows its own string
                    // 435 + location, or 866 when that string is null.
                    case 21: {
                        int choice = menuParams[0];
                        int location = menuValues[choice] - 141;
                        if (choice == menuParams[1] - 1) {
                            nextMode = 0;
                            break;
                        }
                        if (choice == menuParams[1] - 2) {
                            loadStage = -1;
                            setState(19);
                            break;
                        }
                        if (Actor.locationOpen[location] == 0) {
                            String text;
                            if ((text = SoundManager.readString(435 + location)) != null) {
                                Actor.showMessage(text);
                            } else {
                                Actor.showTextId(866);
                            }
                            nextMode = 0;
                            break;
                        }
                        currentLocation = location;
                        nextMode = 18;
                        stateTimer = 0;
                        break;
                    }
                    case 22:
                    case 32:
                        if (loadStage >= 0) {
                            if (frameCounter == 0) {
                                MapView.redraw(g, false, true);
                            }
                            drawMenu(g, false, false);
                        }
                        break;
                    // Row 0 travels to the location in menuValues[2]; any other row returns to
                    // play.
                    case 23:
                        if (menuParams[0] == 0) {
                            currentLocation = menuValues[2];
                            nextMode = 18;
                            stateTimer = 0;
                            break;
                        }
                        nextMode = 0;
                        break;
                    // Mode 33 shows the pending prompt; fire frees the selected actor and returns
                    // to play.
                    case 33:
                        if (frameCounter == 0) {
                            MapView.redraw(g, false, true);
                        }
                        updateConfirm(g);
                        if (fire) {
                            if (MapView.selectedActor != -1) {
                                actors[MapView.selectedActor].busy = false;
                            }
                            nextMode = 0;
                            MapView.redraw(g, false, true);
                        }
                        break;
                    // Once uiSprites[4]'s animation ends, an item action (from mode 3) refreshes
                    // the panel, and an actor action records the choice in menuPath and opens the
                    // next menu level, up to depth 3.
                    case 34:
                        g.setClip(0, 38, 240, 240);
                        MapView.drawActionMenu(g, loadStage);
                        if (uiSprites[4].isFrameDone()) {
                            if (loadStage == 3) {
                                MapView.updatePanel(true, false);
                            } else if (menuDepth < 3) {
                                menuPath[menuDepth++] = selectedIndex;
                                MapView.openMenu(g, 4);
                            }
                        }
                        break;
                    // Mode 68 reloads graphics in steps, one per frame. It frees the map buffer
                    // and sounds, reloads map and actor graphics, rebuilds the player's look, then
                    // recreates the map buffer and string table 0. It ends in mode 8 when a reward
                    // is pending, else in mode 75.
                    case 68:
                        SoundManager.reset();
                        if (loadStage == 0) {
                            g.setColor(0);
                            g.fillRect(0, 0, 240, 320);
                            font.drawString(g, SoundManager.readString(829), 120, 160, 3, 0);
                        } else if (loadStage == 1) {
                            MapView.mapBuffer = null;
                            MapView.mapGraphics = null;
                            SoundManager.players = null;
                            SoundManager.soundData = null;
                            MapView.loadGraphics(false);
                        } else if (loadStage == 2) {
                            Actor.reloadGraphics(false);
                        } else if (loadStage == 3) {
                            int gender = actors[0].stats[0];
                            Actor.outfitDirty[gender] = 0;
                            actors[0].loadLook(7 + gender * 2, 0, true);
                        } else if (loadStage == 4) {
                            Actor.reloadGraphics(true);
                        } else {
                            graphicsReloaded = true;
                            MapView.mapBuffer = Image.createImage(MapView.mapBufferWidth, MapView.mapBufferHeight);
                            MapView.mapGraphics = MapView.mapBuffer.getGraphics();
                            SoundManager.loadTable("/3", 0);
                            MapView.loadGraphics(true);
                            if (Actor.reward == 0) {
                                nextMode = 75;
                            } else {
                                nextMode = 8;
                            }
                        }
                        loadStage++;
                        break;
                    // Mode 73 runs the options menu opened from the pause menu and returns to the
                    // pause menu when its back row is chosen.
                    case 73:
                        if (fire) {
                            MapView.drawMap(g);
                        }
                        if (runMenu(889, 2)) {
                            nextMode = 32;
                            loadStage = -1;
                        }
                        break;
                    // Modes 74 and 81 lead to mode 82, the exit or reload.
                    case 74:
                        currentLevel = -1;
                        nextMode = 82;
                        break;
                    // Mode 75 restores the player's animation from attrs[16], drops the shown
                    // message and processes the rest. Only modes 4 and 18 survive from
                    // processMessages; anything else becomes 0, and 18 starts a level load at
                    // once, skipping the fade.
                    case 75: {
                        actorSprites[0].setAnimation(player.attrs[16]);
                        if (Actor.messages.size() > 0) {
                            Actor.messages.removeElementAt(0);
                        }
                        player.attrs[17] = 0;
                        nextMode = 0;
                        Actor.processMessages(g);
                        if (nextMode != 4) {
                            if (nextMode == 17) {
                                nextMode = 0;
                            } else if (nextMode != 18) {
                                nextMode = 0;
                            }
                        }
                        if (nextMode == 18) {
                            stateTimer = 0;
                            gameMode = 20;
                            nextMode = -1;
                        } else {
                            MapView.clearView = true;
                            MapView.drawnX = -10000;
                            MapView.drawnY = -10000;
                            Actor.hudState = -1;
                        }
                        Actor.idleTime = 0L;
                        break;
                    }
                    // Mode 76 pops up hint string 910 + hintLevel and waits 3 frames before
                    // reading the confirm; button 1 goes on to mode 35.
                    case 76:
                        if (frameCounter == 0) {
                            Actor.showPopup(SoundManager.readString(911 + hintLevel - 1), (byte) -56);
                            loadStage = 0;
                            break;
                        }
                        if (frameCounter > 3) {
                            updateConfirm(g);
                            if (fire) {
                                if (loadStage == 0) {
                                    nextMode = 0;
                                    break;
                                }
                                if (loadStage == 1) {
                                    nextMode = 35;
                                }
                            }
                        }
                        break;
                    case 81:
                        nextMode = 82;
                        break;
                    // Mode 82 ends the game when reloadOnExit is false; otherwise it reloads
                    // through screen 8, unloading the level first.
                    case 82: {
                        if (!reloadOnExit) {
                            screenId = -1;
                            return;
                        }
                        reloading = true;
                        setState(8);
                        MapView.loadStep = 0;
                        MapView.loadLevel(g, currentLocation);
                        MapView.unloadObjects();
                        MapView.unloadTiles();
                        loadStage = 0;
                        gameMode = -1;
                        break;
                    }
                    // Mode 83 shows string 834 for two frames and then leaves through mode 82.
                    case 83:
                        g.setClip(0, 0, 240, 320);
                        g.setColor(0);
                        g.fillRect(0, 159, 240, SpriteSheet.textHeight + 5);
                        font.drawString(g, SoundManager.readString(834), 120, 160, 17, 0);
                        if (frameCounter > 1) {
                            nextMode = 82;
                        }
                        break;
                    default:
                        break;
                }
                if (gameMode == -1) {
                    break;
                }
                // While clearView is set the map area stays black until nextMode is -1.
                if (MapView.clearView && gameMode != 20) {
                    g.setClip(0, 38, 240, 240);
                    g.setColor(0);
                    g.fillRect(0, 38, 240, 240);
                    if (nextMode == -1) {
                        MapView.clearView = false;
                    }
                } else if (gameMode == 18) {
                    // Mode 18 fades out over 500 ms of stateTimer; a repaint ends it early. It
                    // then goes to mode 20 to load the level.
                    if (frameCounter == 0) {
                        g.setClip(0, 0, 240, 320);
                        uiSprites[5].sheet.drawFrame(g, 3, 0, uiSprites[5].x >> 8, uiSprites[5].y >> 8, 0, 0, 0);
                    }
                    if (!drawFade(stateTimer, 0) && !drawing) {
                        stateTimer += (int) frameDelta;
                    } else {
                        stateTimer = 0;
                        nextMode = 20;
                    }
                } else if (gameMode == 20) {
                    // Mode 20 resets MapView.loadStep on its first frame and then calls loadLevel
                    // on each following frame.
                    if (stateTimer == 0) {
                        MapView.loadStep = 0;
                        stateTimer = 1;
                    } else if (stateTimer == 1) {
                        MapView.loadLevel(g, currentLocation);
                    }
                } else if (gameMode == 19) {
                    // Mode 19 fades the view back in; a pending item restore keeps the screen
                    // black until it is applied.
                    if (nextMode == -1) {
                        if (pendingState[0] >= 0) {
                            g.setClip(0, 0, 240, 320);
                            g.setColor(0);
                            g.fillRect(0, 0, 240, 320);
                        } else if (!drawFade(stateTimer, 1) && !drawing) {
                            stateTimer += (int) frameDelta;
                        } else {
                            nextMode = 0;
                            MapView.redraw(g, true, true);
                            uiSprites[6].paint(g);
                        }
                    }
                } else if (gameMode != 67) {
                    if (gameMode == 17) {
                        if (frameCounter == 0) {
                            MapView.redraw(g, false, true);
                        }
                        Actor.drawMessage(g);
                    }
                    // HUD, characters, objects and dialogue are skipped during the tutorial's
                    // objective phase and on the reward screens.
                    boolean rewardScreen = gameMode == 8 || gameMode == 68;
                    if (tutorialPhase != 1 && !rewardScreen) {
                        int blink = frameCounter % 10;
                        if (drawing) {
                            MapView.redraw(g, true, true);
                        }
                        boolean tutorialActive = (Actor.statusFlags & 0x100) == 256;
                        g.setClip(0, 0, 240, 320);
                        SpriteNode hud = uiSprites[5];
                        SpriteNode tabs = uiSprites[6];
                        // While tutorial flag 0x100 is set in mode 0, the HUD plays animation 1
                        // with the tabs locked to the same cell and tick. Otherwise the static HUD
                        // is redrawn when its frame changes or on the first frame, and menus hide
                        // the tabs.
                        if (tutorialActive && gameMode == 0 && frameCounter != 0 && !drawing && nextMode <= 0) {
                            hud.sheet.drawFrame(g, 3, 0, uiSprites[5].x >> 8, uiSprites[5].y >> 8, 0, 0, 0);
                            hud.setAnimation(1);
                            hud.paint(g);
                            tabs.setAnimation(5);
                            tabs.cell = hud.cell;
                            tabs.tick = hud.tick;
                            tabs.paint(g);
                            hud.advance();
                        } else {
                            tabs.setAnimation(4);
                            if (gameMode != 3 && gameMode != 4 && gameMode != 16 && gameMode != 34 && gameMode != 75) {
                                if (hud.frameIndex == 1 || frameCounter == 0) {
                                    hud.sheet.drawFrame(g, 3, 0, uiSprites[5].x >> 8, uiSprites[5].y >> 8, 0, 0, 0);
                                    hud.setAnimation(0);
                                    hud.paint(g);
                                }
                                g.setClip(0, 0, 240, 320);
                                tabs.paint(g);
                            }
                        }
                        // Characters are redrawn on even frames of the 10-frame cycle.
                        if ((blink & 1) == 0 || drawing) {
                            MapView.drawCharacters(g);
                        }
                        MapView.clearSelection();
                        // Objects are drawn with their flag set on most frames; every 40th frame,
                        // and in mode 5 or a repaint, they are drawn with it clear.
                        if (gameMode != 1 || pendingState[0] < 0) {
                            if (blink != 0 && gameMode != 5 && !drawing) {
                                MapView.drawObjects(g, true);
                            } else if (nextMode < 0) {
                                if (gameMode != 5 && !drawing) {
                                    MapView.drawObjects(g, frameCounter % 40 != 0);
                                } else {
                                    MapView.drawObjects(g, false);
                                }
                            }
                            // Trial time runs only in modes 0 to 17; when it drops below 0 the
                            // trial-over page 6 opens at once.
                            if (gameMode >= 0 && gameMode <= 17) {
                                trialTimeLeft = (int) (trialTimeLeft - frameDelta);
                            }
                            if (trialTimeLeft < 0) {
                                try {
                                    backgroundImage = Image.createImage("/ve");
                                } catch (Exception ex) {}
                                setState(6);
                                return;
                            }
                            // Shown as minutes:seconds with the seconds padded, so 65000 ms shows
                            // 1:05. The clip is saved and restored so drawing the 16 pixel strip
                            // at the top does not affect later drawing.
                            int minutes = trialTimeLeft / 60000;
                            int seconds = trialTimeLeft % 60000 / 1000;
                            int clipX = g.getClipX();
                            int clipY = g.getClipY();
                            int clipWidth = g.getClipWidth();
                            int clipHeight = g.getClipHeight();
                            g.setClip(0, 0, 240, 16);
                            g.setColor(0);
                            g.fillRect(0, 0, 240, 16);
                            font.drawString(g,
                                    SoundManager.readString(938) + minutes + ":" + (seconds < 10 ? "0" : "") + seconds,
                                    120, 3, 17, 0);
                            g.setClip(clipX, clipY, clipWidth, clipHeight);
                            if (nextMode < 0) {
                                MapView.drawHud(g, gameMode == 6);
                            }
                            if (gameMode == 0) {
                                Actor.drawTarget(g);
                            }
                        }
                        // Mode 13 draws the reply in two boxes when there are replies; otherwise
                        // one tall box.
                        if (gameMode == 13) {
                            if (Actor.replyCount > 0) {
                                Actor.drawDialogue(g, false, 103, false);
                                Actor.drawDialogue(g, true, 103, false);
                            } else {
                                Actor.drawDialogue(g, false, 195, false);
                            }
                            Actor.textTimer = 0L;
                        } else if (gameMode == 11 || gameMode == 12 || gameMode == 14 || gameMode == 7 && MapView.selectedActor != -1
                                || Actor.idleTime != 0L && MapView.selectedActor != -1 && gameMode != 16 && gameMode != 17) {
                            // In play the speech line is shown only while uiSprites[2] is on frame
                            // 3.
                            if (gameMode == 0 && uiSprites[2].frameIndex != 3) {
                                Actor.textTimer = 0L;
                            } else {
                                Actor.drawDialogue(g, false, 195, gameMode == 0);
                            }
                        }
                        // In action menu 3 the item's cooldown (category attribute 2) and price
                        // are shown in panels at the top.
                        if (MapView.selectedItem != -1 && gameMode == 3) {
                            g.setClip(0, 38, 240, 240);
                            int item;
                            int itemType = MapView.itemAttr(item = MapView.itemSlots[selectedIndex], 5);
                            int cooldown;
                            if ((cooldown = MapView.categoryAttr(MapView.itemAttr(item, 5), 2)) > 0) {
                                Actor.drawPanel(g, 0, 41, 120, 21, 13092848, 16777215, 0);
                                font.drawString(g, MapView.formatTime(cooldown * 60L, false), 3, 43, 20, 1);
                            }
                            int effectIndex = MapView.categoryIndex[MapView.categoryAttr(itemType, -1)];
                            int price;
                            if ((price = MapView.applyEffects(actors[0], MapView.itemEffects, effectIndex + 6, false, true)) > 0) {
                                Actor.drawPanel(g, 120, 41, 120, 21, 16768667, 16777215, 0);
                                font.drawString(g, "-" + MapView.formatMoney(price) + "$", 237, 43, 24, 1);
                            }
                        }
                    }
                }
                // Applying nextMode here, after drawing, means a mode always draws at least one
                // frame before it changes.
                if (screenId == 12) {
                    frameCounter++;
                    if (nextMode >= 0) {
                        gameMode = nextMode;
                        nextMode = -1;
                        frameCounter = 0;
                    }
                }
                break;
            }
            // Travel map. loadStage -1 blanks the screen and falls into -2 in the same frame,
            // which loads the sheet for the time of day and sets loadStage to the current area.
            // Then 0 to 6 is the highlighted area, and -3 or below holds a closed-location
            // message. gameMode 30 picks an area and 31 a location in it.
            case 19: {
                SpriteNode screen = uiSprites[7];
                SpriteNode cursor = uiSprites[2];
                // A repaint redraws the map and the panel at its current animation.
                if (drawing) {
                    MapView.redraw(g, true, true);
                    int anim = screen.frameIndex;
                    MapView.drawObjects(g, false);
                    screen.setAnimation(anim);
                    screen.paint(g);
                }
                if (loadStage == -1) {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    loadStage = -2;
                    MapView.redraw(g, false, true);
                }
                if (loadStage == -2) {
                    MapView.unloadTiles();
                    MapView.mapBuffer = null;
                    MapView.mapGraphics = null;
                    // Time of day 0 to 3 picks which images of the sheet are loaded; drawItemInfo
                    // uses the same order for the icon.
                    int timeOfDay = 1;
                    if (MapView.isMorning()) {
                        timeOfDay = 0;
                    } else if (MapView.isNight()) {
                        timeOfDay = 3;
                    } else if (MapView.isEvening()) {
                        timeOfDay = 2;
                    }
                    SoundManager.openResource("/1");
                    // A temporary pixel buffer of 16384 ints is used while the sheet is built,
                    // then dropped.
                    SpriteSheet.pixelBuffer = new int[16384];
                    loadSprite(0, gfxSets, 5, false, true, 4, true);
                    gfxSets[5].loadImages(timeOfDay, 0, -1, -1, 0);
                    SpriteSheet.pixelBuffer = null;
                    SoundManager.closeResource();
                    loadStage = Actor.locationArea[currentLocation];
                    gameMode = 30;
                    MapView.redraw(g, true, true);
                    MapView.drawObjects(g, false);
                    screen.setAnimation(32);
                    screen.x = 30720;
                    screen.y = 40960;
                    cursor.frameIndex = -1;
                } else if (loadStage <= -3) {
                    drawMenu(g, false, true);
                    Actor.drawMessage(g);
                    if (fire) {
                        SoundManager.playOnce(3);
                        gameMode = 30;
                        // -loadStage - 3 recovers the area: area 2 was stored as -5.
                        loadStage = -loadStage - 3;
                    }
                } else {
                    // The subtitle is string 783 + area.
                    menuParams[2] = 783 + loadStage;
                    // Key 13 leaves the map by reloading the current location.
                    if (keyState[13] < 0) {
                        SoundManager.playOnce(3);
                        setState(12);
                        gameMode = 20;
                        reloadOnExit = true;
                        stateTimer = 0;
                    }
                    if (gameMode == 31) {
                        updateMenu(false);
                        drawMenu(g, false, true);
                        if (fire || keyState[14] < 0) {
                            // The last row goes back to area selection.
                            if (menuParams[0] == menuParams[1] - 1) {
                                gameMode = 30;
                            } else {
                                int location = menuValues[menuParams[0]] - 141;
                                // A closed location stores the area as -area - 3 and shows string
                                // 866.
                                if (Actor.locationOpen[location] == 0) {
                                    // a negative state keeps the message on screen until confirmed
                                    loadStage *= -1;
                                    loadStage -= 3;
                                    Actor.showTextId(866);
                                } else {
                                    // travelTimes is read at [fromArea * 7 + toArea], and
                                    // travelTime * 1000 ms are added to the clock, so 15 adds
                                    // 15000.
                                    int travelTime = Actor.travelTimes[Actor.locationArea[currentLocation] * 7 + loadStage] & 0xff;
                                    MapView.gameTime += travelTime * 60L * 1000L / 60L;
                                    MapView.drawObjects(null, true);
                                    currentLocation = location;
                                    setState(12);
                                    gameMode = 20;
                                    stateTimer = 0;
                                }
                            }
                        }
                    } else if (gameMode == 30) {
                        screen.paint(g);
                        boolean left = keyState[3] < 0;
                        boolean right = keyState[4] < 0;
                        boolean up = keyState[1] < 0;
                        boolean down = keyState[2] < 0;
                        // neighbouring area for each area, in the order left, right, up, down
                        byte[] neighbours = {6, 1, 3, 3, 0, 2, 0, 4, 1, 5, 1, 5, 0, 4, 0, 0, 3, 5, 1, 0, 4, 6, 2, 0, 5, 0,
                                2, 0};
                        // neighbours holds four entries per area for 7 areas, 28 in all; moving to
                        // a new area restarts the cursor animation.
                        int previous;
                        int area = previous = loadStage;
                        if (left) {
                            area = neighbours[loadStage * 4 + 0];
                        } else if (right) {
                            area = neighbours[loadStage * 4 + 1];
                        } else if (up) {
                            area = neighbours[loadStage * 4 + 2];
                        } else if (down) {
                            area = neighbours[loadStage * 4 + 3];
                        }
                        if (area != previous) {
                            cursor.frameIndex = -1;
                            loadStage = area;
                        }
                        // Two passes over the locations. The first counts the area's unlocked ones
                        // to size the menu (plus the back row, string 400). The second fills their
                        // string ids in locationOrder order, marking the meeting place with icon 7
                        // and closed ones with icon 25.
                        int count = 0;
                        for (int pass = 0; pass < 2; pass++) {
                            for (int index = 0; index < Actor.locationArea.length; index++) {
                                byte location = Actor.locationOrder[index];
                                if (Actor.locationArea[location] == loadStage && Actor.unlockedFlags[location] == 1) {
                                    if (pass == 1) {
                                        menuValues[count] = 141 + location;
                                        if (MapView.progress[25] != -1 && location == MapView.progress[24]) {
                                            menuIcons[count] = 7;
                                        }
                                        if (Actor.locationOpen[location] == 0) {
                                            menuIcons[count] = 25;
                                        }
                                    }
                                    count++;
                                }
                            }
                            if (pass == 0) {
                                initMenu(count, 0, true);
                                menuValues[count] = 400;
                                count = 0;
                            }
                        }
                        menuParams[3] = 401;
                        menuParams[5] = -1;
                        // Fire or key 14 without a direction opens the location list (mode 31).
                        if ((fire || keyState[14] < 0) && !left && !up && !right && !down) {
                            gameMode = 31;
                        }
                        drawMenu(g, true, true);
                        byte currentArea = Actor.locationArea[currentLocation];
                        int targetArea = loadStage;
                        int travelTime;
                        // A travel time above 0 to the highlighted area is shown in a panel.
                        if ((travelTime = Actor.travelTimes[currentArea * 7 + targetArea] & 0xff) > 0) {
                            Actor.drawPanel(g, 120, 251, 120, 21, 13092848, 16777215, 0);
                            font.drawString(g, MapView.formatTime(travelTime * 60L, false), 123, 253, 20, 1);
                        }
                    }
                }
                g.setClip(0, 0, 240, 320);
                if (cursor.frameIndex == -1) {
                    cursor.setAnimation(2);
                }
                // Leaving the map frees its sheet and background.
                if (screenId != 19) {
                    gfxSets[5] = null;
                    background = null;
                    System.gc();
                }
                frameCounter++;
                break;
            }
            // Info pages. gameMode 24, 26 and 27 are pages switched with left and right, 25 is a
            // choice page reached from 24, 77 to 79 are steps within page 27, and -1 returns to
            // play in mode 0 with a redraw.
            case 20: {
                SpriteNode screen = uiSprites[7];
                switch (gameMode) {
                    // Returning sets idleTime to 1000 so the idle animation logic restarts.
                    case -1:
                        SoundManager.playOnce(3);
                        setState(12);
                        gameMode = 0;
                        MapView.redraw(g, true, true);
                        Actor.idleTime = 1000L;
                        MapView.snapshot = null;
                        frameCounter = 0;
                        break;
                    case 24:
                        if (frameCounter == 0 || drawing) {
                            screen.x = 30720;
                            screen.y = 40960;
                            screen.setAnimation(13);
                            screen.paint(g);
                        }
                        // Stays until key 13 goes negative or fire. With status flag 0x200 set it
                        // opens the choice page 25 instead of returning, clearing the flag so this
                        // happens once.
                        if (keyState[13] >= 0 && !fire) {
                            break;
                        }
                        gameMode = -1;
                        if ((Actor.statusFlags & 0x200) != 0) {
                            stateData[2] = 0;
                            stateData[3] = 0;
                            stateData[4] = 0;
                            stateData[0] = 0;
                            stateData[1] = 0;
                            gameMode = 25;
                            frameCounter = -1;
                            Actor.statusFlags &= ~0x200;
                        }
                        break;
                    // Page 25 shows the three candidates one at a time; stateData[0] is the one
                    // shown, and stateData[2..4] mark each one seen. Fire before all three are
                    // seen acts as a right press. Once all are seen, fire opens a menu of their
                    // names, and the chosen row triggers event 11 with 1 + row.
                    case 25: {
                        if (frameCounter == 0 || drawing) {
                            screen.x = 30720;
                            screen.y = 40960;
                            screen.setAnimation(15);
                            screen.paint(g);
                        }
                        if (stateData[1] == 1) {
                            updateMenu(false);
                            drawMenu(g, false, false);
                            if (fire) {
                                Actor.triggerEvent(11, 1 + menuParams[0]);
                                gameMode = -1;
                            }
                            break;
                        }
                        SpriteNode panel;
                        (panel = uiSprites[9]).setAnimation(17);
                        panel.x = 30720;
                        panel.y = 40960;
                        panel.paint(g);
                        panel.advance();
                        stateData[2 + stateData[0]] = 1;
                        if (fire) {
                            if (stateData[2] + stateData[3] + stateData[4] == 3) {
                                initMenu(3, 0, false);
                                menuValues[0] = actors[1].stats[1];
                                menuValues[1] = actors[2].stats[1];
                                menuValues[2] = actors[3].stats[1];
                                menuParams[2] = 812;
                                menuParams[3] = 813;
                                menuParams[5] = 25;
                                stateData[1] = 1;
                            } else {
                                // Writing -1 makes the right-press check below fire on this frame.
                                keyState[4] = -1;
                            }
                        }
                        // Left and right wrap over the three candidates; frameCounter -1 makes the
                        // next frame repaint.
                        if (keyState[3] < 0) {
                            frameCounter = -1;
                            stateData[0]--;
                            if (stateData[0] < 0) {
                                stateData[0] = 2;
                            }
                        }
                        if (keyState[4] < 0) {
                            frameCounter = -1;
                            stateData[0]++;
                            stateData[0] %= 3;
                        }
                        break;
                    }
                    // Page 26 lists stats. stateData[0] is the first one shown, moved by 2 per up
                    // or down and kept within 0 to length - 4.
                    case 26: {
                        g.setClip(0, 0, 240, 320);
                        boolean redraw = drawing;
                        if (frameCounter == 0) {
                            redraw = true;
                            stateData[0] = 0;
                        }
                        // Two passes: count the stats to show, allocate, then fill.
                        if (statIndices == null) {
                            int count = 0;
                            for (int pass = 0; pass < 2; pass++) {
                                for (int stat = 0; stat < actors[0].stats.length; stat++) {
                                    if ((Actor.itemText(stat, 1) & 1) != 1) {
                                        if (pass == 1) {
                                            statIndices[count] = stat;
                                        }
                                        count++;
                                    }
                                }
                                if (pass == 0) {
                                    statIndices = new int[count];
                                    count = 0;
                                }
                            }
                        }
                        if (keyState[1] < 0) {
                            redraw = true;
                            stateData[0] -= 2;
                            if (stateData[0] < 0) {
                                stateData[0] = 0;
                            }
                        }
                        if (keyState[2] < 0) {
                            redraw = true;
                            stateData[0] += 2;
                            if (stateData[0] >= statIndices.length - 1 - 3) {
                                stateData[0] = statIndices.length - 1 - 3;
                            }
                        }
                        if (redraw) {
                            screen.x = 30720;
                            screen.y = 40960;
                            screen.setAnimation(18);
                            screen.paint(g);
                        }
                        SpriteNode panel;
                        (panel = uiSprites[9]).setAnimation(19);
                        panel.x = 30720;
                        panel.y = 40960;
                        panel.paint(g);
                        panel.advance();
                        // Key 13 or 6 going negative returns to play.
                        if (keyState[13] >= 0 && keyState[6] >= 0) {
                            break;
                        }
                        gameMode = -1;
                        break;
                    }
                    // Page 27 lists contacts. stateData[1] is the contact under the cursor, [2]
                    // the cursor among shown rows, and [4] the previous cursor index, where -1
                    // forces every row to paint. menuParams[1] above 0 means a location menu is
                    // open; below 0 means its confirm prompt is up.
                    case 27: {
                        Actor contact = null;
                        int selectedContact = stateData[1];
                        int contactId = -1;
                        if (selectedContact >= 0) {
                            contactId = Actor.contacts[selectedContact];
                        }
                        if (contactId >= 0) {
                            contact = actors[contactId];
                        }
                        if (frameCounter != 0 && !drawing) {
                            if (menuParams[1] > 0) {
                                drawMenu(g, false, false);
                                updateMenu(false);
                                if (keyState[14] >= 0 && !fire) {
                                    break;
                                }
                                // The last row closes the menu and repaints the list.
                                if (menuParams[0] == menuParams[1] - 1) {
                                    frameCounter = -1;
                                    break;
                                }
                                // The location is the row's string id minus 141. The prompt names
                                // the contact and the location, or shows string 881 when a meeting
                                // is already set.
                                stateData[3] = menuValues[menuParams[0]] - 141;
                                menuParams[1] = -1;
                                if (MapView.progress[25] > 0) {
                                    Actor.showPopup(SoundManager.readString(881), (byte) 40);
                                } else {
                                    Actor.showPopup(SoundManager.readString(877) + SoundManager.readString(contact.stats[1])
                                            + SoundManager.readString(876) + SoundManager.readString(141 + stateData[3])
                                            + SoundManager.readString(878), (byte) 40);
                                }
                                loadStage = 0;
                                break;
                            }
                            if (menuParams[1] < 0) {
                                updateConfirm(g);
                                if (fire) {
                                    if (loadStage == 0) {
                                        frameCounter = -1;
                                        break;
                                    }
                                    // Confirming sets progress[25] to the contact and progress[24]
                                    // to the location, and returns to play.
                                    if (loadStage == 1) {
                                        MapView.progress[25] = (byte) contactId;
                                        MapView.progress[24] = (byte) stateData[3];
                                        Actor.showMessage(SoundManager.readString(contact.stats[1]) + SoundManager.readString(875)
                                                + SoundManager.readString(141 + stateData[3]));
                                        Actor.dialogueDone = true;
                                        gameMode = -1;
                                    }
                                }
                                break;
                            }
                            screen.x = 30720;
                            screen.y = 40960;
                            screen.setAnimation(20);
                            int[] listPos = screen.computePixels(11);
                            screen.x = listPos[0] << 8;
                            int shown = 0;
                            int index;
                            // Contacts are listed up to the first entry below 1, and only those
                            // for which MapView.findContact returns -1 are shown.
                            for (index = 0; index < Actor.contacts.length && Actor.contacts[index] >= 1; index++) {
                                g.setClip(0, 0, 240, 320);
                                Actor entry;
                                if (MapView.findContact((entry = actors[Actor.contacts[index]]).attrs[13]) == -1) {
                                    if (stateData[2] == shown) {
                                        screen.setAnimation(21);
                                        stateData[1] = index;
                                    } else {
                                        screen.setAnimation(22 + shown % 2);
                                    }
                                    int[] bounds = screen.getBounds();
                                    SoundManager.readString(entry.stats[1]);
                                    stateData[0] = index;
                                    screen.y = (listPos[1] << 8) + shown * (bounds[3] - bounds[1]);
                                    // After the first frames only the old and new cursor rows are
                                    // painted again.
                                    if (stateData[0] == stateData[1] || stateData[0] == stateData[4] || frameCounter <= 3
                                            || stateData[4] == -1) {
                                        screen.paint(g);
                                    }
                                    shown++;
                                }
                            }
                            if (stateData[4] == -1) {
                                stateData[4] = 0;
                            }
                            if (index == 0) {
                                noContacts = true;
                                font.drawString(g, SoundManager.readString(805), 120, 160, 3, 0);
                            } else {
                                noContacts = false;
                            }
                            if (shown > 0) {
                                if (keyState[1] < 0) {
                                    stateData[4] = stateData[1];
                                    stateData[2]--;
                                }
                                if (keyState[2] < 0) {
                                    stateData[4] = stateData[1];
                                    stateData[2]++;
                                }
                                if (stateData[2] < 0) {
                                    stateData[2] = shown - 1;
                                }
                                stateData[2] %= shown;
                                // With progress[31] at 0 and location 7, 14 or 28 open, key 14 or
                                // fire opens sub-menu 77.
                                if (MapView.progress[31] == 0 && (Actor.locationOpen[14] == 1 || Actor.locationOpen[7] == 1
                                        || Actor.locationOpen[28] == 1) && (keyState[14] < 0 || fire)) {
                                    initMenu(2, 0, true);
                                    menuParams[2] = 802;
                                    menuParams[3] = 791;
                                    menuParams[5] = -1;
                                    menuValues[0] = 913;
                                    menuValues[1] = 914;
                                    nextMode = 77;
                                }
                            }
                            if (keyState[13] >= 0 && keyState[6] >= 0) {
                                break;
                            }
                            gameMode = -1;
                            break;
                        }
                        // First frame: draws the page and counts the shown contacts so
                        // drawItemInfo knows whether the list is empty.
                        screen.x = 30720;
                        screen.y = 40960;
                        screen.setAnimation(20);
                        screen.paint(g);
                        if (!drawing) {
                            stateData[2] = 0;
                            menuParams[1] = 0;
                        }
                        int shown = 0;
                        for (int index = 0; index < Actor.contacts.length && Actor.contacts[index] >= 1; index++) {
                            Actor entry;
                            if (MapView.findContact((entry = actors[Actor.contacts[index]]).attrs[13]) == -1) {
                                shown++;
                            }
                        }
                        noContacts = shown == 0;
                        stateData[4] = -1;
                        break;
                    }
                    // Mode 77. Row 0 builds a menu of the open meeting places among locations 7,
                    // 28 and 14 (14 only while its item is unused) and returns to page 27 with it,
                    // and the last row closes. Row 1 acts on the selected contact: one who is
                    // neither progress[25] nor progress[26] gets a remove prompt (78), otherwise
                    // messages 916 and 917 (79).
                    case 77: {
                        drawMenu(g, false, false);
                        updateMenu(false);
                        MapView.redraw(g, false, true);
                        if (keyState[14] >= 0 && !fire) {
                            break;
                        }
                        if (menuParams[0] == menuParams[1] - 1) {
                            menuParams[1] = 0;
                            drawing = true;
                            gameMode = 27;
                            frameCounter = -1;
                            break;
                        }
                        if (menuParams[0] == 0) {
                            initMenu(3, 0, true);
                            menuParams[2] = 913;
                            menuParams[3] = 781;
                            menuParams[5] = -1;
                            int count = 0;
                            if (MapView.progress[31] == 0) {
                                if (Actor.locationOpen[7] == 1) {
                                    menuValues[count++] = 148;
                                }
                                if (Actor.locationOpen[28] == 1) {
                                    menuValues[count++] = 169;
                                }
                                if (Actor.locationOpen[14] == 1 && !Actor.usedItems[14]) {
                                    menuValues[count++] = 155;
                                }
                                // The extra row is added only when a place was listed, so with
                                // none the menu has 0 rows and page 27 shows the contact list
                                // again.
                                if (count != 0) {
                                    menuValues[count] = 0;
                                    menuIcons[count] = 21;
                                    count++;
                                }
                            }
                            menuParams[1] = count;
                            drawing = true;
                            gameMode = 27;
                            frameCounter = 0;
                            break;
                        }
                        int contactId = Actor.contacts[stateData[1]];
                        Actor contact = actors[contactId];
                        if (contactId != MapView.progress[25] && contactId != MapView.progress[26]) {
                            loadStage = 0;
                            Actor.showPopup(SoundManager.readString(915) + "{" + SoundManager.readString(contact.stats[1]) + "}",
                                    (byte) 40);
                            gameMode = 78;
                        } else {
                            Actor.showMessage(SoundManager.readString(916) + "{" + SoundManager.readString(contact.stats[1]) + "} "
                                    + SoundManager.readString(917));
                            gameMode = 79;
                        }
                        frameCounter = 0;
                        break;
                    }
                    // Mode 78: button 1 clears the contact's data and shifts the later entries of
                    // Actor.contacts down by one. Indices up to 24 are read, so the array must
                    // hold at least 25.
                    case 78:
                        updateConfirm(g);
                        if (fire) {
                            if (loadStage == 1) {
                                actors[Actor.contacts[stateData[1]]].contactData = null;
                                for (int slot = stateData[1]; slot < 24; slot++) {
                                    Actor.contacts[slot] = Actor.contacts[slot + 1];
                                }
                            }
                            gameMode = 27;
                            frameCounter = -1;
                            menuParams[1] = 0;
                            drawing = true;
                        }
                        break;
                    case 79:
                        Actor.drawMessage(g);
                        if (fire) {
                            Actor.messages.removeAllElements();
                            gameMode = 27;
                            frameCounter = -1;
                            menuParams[1] = 0;
                            drawing = true;
                        }
                        break;
                    default:
                        break;
                }
                g.setClip(0, 0, 240, 320);
                // Repaints the map behind the page on its first frame or on a repaint, saving and
                // restoring uiSprites[7], which drawObjects repositions. In mode 27 and from 77
                // on, the map's last flag is set only while no menu is open.
                if (screenId != 12 && (frameCounter == 0 || drawing)) {
                    if (gameMode != 27 && gameMode < 77) {
                        MapView.redraw(g, true, true);
                    } else {
                        MapView.redraw(g, true, gameMode < 77 && menuParams[1] == 0);
                    }
                    SpriteNode title;
                    int savedX = (title = uiSprites[7]).x;
                    int savedY = title.y;
                    int savedAnim = title.frameIndex;
                    title.x = 30720;
                    title.y = 40960;
                    MapView.hoverIndex = -1;
                    MapView.drawObjects(g, false);
                    Actor.hudState = -1;
                    MapView.drawHud(g, false);
                    title.x = savedX;
                    title.y = savedY;
                    title.frameIndex = savedAnim;
                }
                if (screenId != 12 && gameMode >= 0 && gameMode != 77 && gameMode != 78 && gameMode != 79) {
                    // Header animation 8 + (page - 24) * 2 after closing the gap at 25: 24 gives
                    // 8, 26 gives 10, 27 gives 12.
                    if (gameMode != 25 && gameMode > 0) {
                        int page;
                        if ((page = gameMode) > 25) {
                            page--;
                        }
                        uiSprites[8].setAnimation(8 + (page - 24) * 2);
                        uiSprites[8].x = 30720;
                        uiSprites[8].y = 40960;
                        uiSprites[8].sheet.drawFrame(g, uiSprites[8].frameIndex - 1, 0, 120, 160, 0, 0, 0);
                        uiSprites[8].paint(g);
                        uiSprites[8].advance();
                    }
                    // Left and right cycle 24, 26, 27 with wrap, skipping 25. They act only on the
                    // first frame of a press (keyState 1) and while no prompt or flag 0x200 is
                    // pending.
                    if ((Actor.statusFlags & 0x200) == 0 && gameMode != 25 && Actor.pendingPrompt == null) {
                        if (keyState[3] == 1) {
                            nextMode = (byte) (gameMode - 1);
                            if (nextMode == 25) {
                                nextMode--;
                            }
                            if (nextMode < 24) {
                                nextMode = 27;
                            }
                        }
                        if (keyState[4] == 1) {
                            nextMode = (byte) (gameMode + 1);
                            if (nextMode == 25) {
                                nextMode++;
                            }
                            if (nextMode > 27) {
                                nextMode = 24;
                            }
                        }
                    }
                    if (nextMode >= 0) {
                        gameMode = nextMode;
                        nextMode = -1;
                        frameCounter = 0;
                        break;
                    }
                    frameCounter++;
                }
                break;
            }
            // Character creator. loadStage 0 to 9 is the highlighted row, 63 is name entry, and -1
            // asks for a full repaint. Up and down move between rows with wrap, left and right
            // change the row's value, and every change reloads the player's look. Key 14 asks for
            // confirmation; accepting it starts the game at the start choice (screen 12, mode 67).
            case 21: {
                Actor player = actors[0];
                SpriteNode hero = actorSprites[0];
                SpriteNode screen = uiSprites[7];
                SpriteNode cursor = uiSprites[8];
                g.setClip(0, 0, 240, 320);
                // Default look: style 0, stats[5] 9, with shade stats[12] 1 written into both
                // colour rows. 41 / 8 = 5, and 5 * 8 + 1 = 41; 17 / 8 = 2, and 2 * 8 + 1 = 17.
                if (!creatorReady) {
                    background = null;
                    Actor.reloadGraphics(false);
                    for (int stat = 4; stat <= 10; stat += 2) {
                        player.stats[stat] = 0;
                        player.stats[stat + 1] = 0;
                    }
                    player.stats[6] = 0;
                    player.stats[4] = 0;
                    player.stats[5] = 9;
                    player.stats[9] = 17;
                    player.stats[7] = 41;
                    player.stats[12] = 1;
                    int lowerColorRow = player.stats[9] / 8;
                    player.stats[9] = lowerColorRow * 8 + player.stats[12];
                    int upperColorRow = player.stats[7] / 8;
                    player.stats[7] = upperColorRow * 8 + player.stats[12];
                    player.loadLook(7 + player.stats[0] * 2, 0, true);
                    playerName = SoundManager.readString(417);
                    loadStage = 0;
                    drawing = true;
                    try {
                        SoundManager.openResource("/18");
                        SoundManager.cacheSound(5);
                        SoundManager.closeResource();
                        SoundManager.playLoop(5, 1);
                    } catch (Exception ex) {}
                    creatorReady = true;
                }
                if (loadStage == -1 || drawing) {
                    g.setColor(9806814);
                    g.fillRect(0, 0, 240, 320);
                    if (drawing) {
                        // A repaint resets the name to the gender's default unless showNotify set
                        // keepName.
                        if (!keepName) {
                            if (player.stats[0] == 0) {
                                playerName = SoundManager.readString(402);
                            } else {
                                playerName = SoundManager.readString(417);
                            }
                        } else {
                            keepName = false;
                        }
                    }
                    loadStage = 0;
                    screen.x = 30720;
                    screen.y = 40960;
                    screen.setAnimation(33);
                    screen.paint(g);
                    MapView.redraw(g, true, true);
                }
                // The look is kept out of date here, so loadLook is always asked to rebuild it.
                Actor.outfitDirty[0] = 0;
                Actor.outfitDirty[1] = 0;
                boolean nameDone = false;
                if (loadStage == -1) {
                    break;
                }
                // With a prompt open, button 0 cancels and repaints. Button 1 releases the
                // creator's music, reloads graphics and enters mode 67.
                if (Actor.pendingPrompt != null) {
                    updateConfirm(g);
                    g.setColor(0);
                    g.fillRect(0, 280, 240, 22);
                    if (fire) {
                        if (loadStage == 0) {
                            Actor.pendingPrompt = null;
                            loadStage = -1;
                            break;
                        }
                        SoundManager.unloadSound(5);
                        Actor.reloadGraphics(true);
                        setState(12);
                        gameMode = 67;
                        frameCounter = 0;
                        nextMode = -1;
                        loadStage = 0;
                    }
                    break;
                }
                int sheetId;
                // sheetId is 7 or 9, and gender 0 or 1.
                int gender = ((sheetId = 7 + player.stats[0] * 2) - 7) / 2;
                boolean left = keyState[3] == 1;
                boolean right = keyState[4] == 1;
                boolean up = keyState[1] == 1;
                // Fire also moves down, except on rows 1 and 2, which use fire themselves.
                boolean down = keyState[2] == 1 || fire && loadStage != 2 && loadStage != 1;
                // Row 1: releasing key 5 starts name entry (row 63) with an empty 10-character
                // field and no pending key.
                if (loadStage == 1 && keyState[5] < 0) {
                    loadStage = 63;
                    stateData[2] = 0;
                    stateData[3] = -1;
                    stateData[4] = -1;
                    stateData[5] = -1;
                    playerName = "----------";
                    nameBackup = null;
                    refreshNameEntry();
                } else if (loadStage != 63) {
                    if (up) {
                        loadStage--;
                    }
                    if (down) {
                        loadStage++;
                    }
                    if (loadStage < 0) {
                        loadStage = 9;
                    }
                    if (loadStage > 9) {
                        loadStage = 0;
                    }
                }
                boolean lookChanged = false;
                int panelAnim = 0;
                int[] panelPos = null;
                screen.x = 30720;
                screen.y = 40960;
                screen.frameIndex = -1;
                screen.setAnimation(33);
                int part = -1;
                int choices = -1;
                // Rows 3 and 6 edit part 5, rows 4 and 7 part 2, rows 5 and 8 part 4. choices is 1
                // + modules / modules per choice, plus the extra styles for part 5; 24 modules at
                // 4 per choice give 7.
                if (loadStage == 3 || loadStage == 6) {
                    part = 5;
                }
                if (loadStage == 4 || loadStage == 7) {
                    part = 2;
                }
                if (loadStage == 5 || loadStage == 8) {
                    part = 4;
                }
                if (part != -1) {
                    choices = 1 + partSheets[gender][part].moduleCount / partCounts[gender][part];
                    if (part == 5) {
                        if (player.stats[0] == 0) {
                            choices += Actor.maleStyles.length - 1;
                        } else {
                            choices += Actor.femaleStyles.length - 1;
                        }
                    }
                    stateData[0] = choices;
                    stateData[1] = part;
                }
                if (loadStage == 0) {
                    panelAnim = 35;
                    panelPos = screen.computePixels(26);
                    if (left || right) {
                        // Switching gender swaps a default name for the other gender's default,
                        // then resets the look.
                        if (player.stats[0] == 1 && playerName.compareTo(SoundManager.readString(417)) == 0) {
                            playerName = SoundManager.readString(402);
                        } else if (player.stats[0] == 0 && playerName.compareTo(SoundManager.readString(402)) == 0) {
                            playerName = SoundManager.readString(417);
                        }
                        player.stats[0] = (player.stats[0] + 1) % 2;
                        gender = ((sheetId = 7 + player.stats[0] * 2) - 7) / 2;
                        hero.sheet = actorSheets[gender];
                        for (int stat = 4; stat <= 10; stat += 2) {
                            player.stats[stat] = 0;
                            player.stats[stat + 1] = 0;
                        }
                        player.stats[4] = 0;
                        player.stats[5] = 9;
                        player.stats[9] = 17;
                        player.stats[7] = 41;
                        lookChanged = true;
                    }
                } else if (loadStage == 1) {
                    panelAnim = 37;
                    panelPos = screen.computePixels(28);
                } else if (loadStage == 63) {
                    if (nameBackup == null) {
                        nameBackup = playerName;
                    } else {
                        playerName = nameBackup;
                    }
                    // Letters per key index 0 to 8. Repeated presses of the same key cycle through
                    // its letters, so two presses of index 1 give 'E'.
                    char[][] keys = {{'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'},
                            {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}, {' '}};
                    panelAnim = 37;
                    panelPos = screen.computePixels(28);
                    MapView.redraw(g, false, true);
                    int pressedKey = -1;
                    // stateData[2] is the cursor position (0 to 10), [3] the letter within the
                    // key, [4] milliseconds since the last press, and [5] the last key index, or
                    // -1 when no letter is pending.
                    if (stateData[2] <= 9) {
                        // Presses flagged by navKeyUsed are not taken as letters.
                        if (!navKeyUsed) {
                            if (keyState[1] < 0) {
                                pressedKey = 0;
                            }
                            if (keyState[8] < 0) {
                                pressedKey = 1;
                            }
                            if (keyState[3] < 0) {
                                pressedKey = 2;
                            }
                            if (fire) {
                                pressedKey = 3;
                            }
                            if (keyState[4] < 0) {
                                pressedKey = 4;
                            }
                            if (keyState[9] < 0) {
                                pressedKey = 5;
                            }
                            if (keyState[2] < 0) {
                                pressedKey = 6;
                            }
                            if (keyState[10] < 0) {
                                pressedKey = 7;
                            }
                            if (keyState[6] < 0) {
                                pressedKey = 8;
                            }
                        }
                        if (pressedKey == -1) {
                            stateData[4] = (int) (stateData[4] + frameDelta);
                        } else {
                            // pressing the same key again cycles through its letters
                            if (stateData[5] == pressedKey) {
                                stateData[3]++;
                                stateData[3] %= keys[pressedKey].length;
                            } else {
                                // A different key first moves the cursor past the previous letter.
                                if (stateData[5] >= 0) {
                                    stateData[2]++;
                                }
                                stateData[3] = 0;
                            }
                            stateData[5] = pressedKey;
                            stateData[4] = 0;
                        }
                    }
                    // The pending letter is written at the cursor; after 1000 ms without a press
                    // it is committed and the cursor moves on.
                    if (stateData[2] <= 9 && stateData[5] >= 0) {
                        playerName = playerName.substring(0, stateData[2]) + keys[stateData[5]][stateData[3]]
                                + playerName.substring(stateData[2] + 1, playerName.length());
                        if (stateData[4] > 1000) {
                            stateData[2]++;
                            stateData[4] = 0;
                            stateData[5] = -1;
                        }
                    }
                    // With no pending letter the cursor blinks as '?' for 2 of every 4 frames. The
                    // copy without '?' is kept in nameBackup and restored at the start of the next
                    // frame.
                    if (animTimer % 4L < 2L && stateData[5] < 0 && stateData[2] <= 9) {
                        playerName = playerName.substring(0, stateData[2]) + "?"
                                + playerName.substring(stateData[2] + 1, playerName.length());
                    } else {
                        nameBackup = playerName;
                    }
                    // Key 13 deletes. At position 10 only the last character is cleared; elsewhere
                    // the cursor moves back and the character there and the one after are replaced
                    // by '--'.
                    if (keyState[13] < 0) {
                        if (stateData[2] > 0) {
                            if (stateData[2] == 10) {
                                stateData[2]--;
                                playerName = playerName.substring(0, playerName.length() - 1) + "-";
                            } else {
                                stateData[2]--;
                                playerName = playerName.substring(0, stateData[2]) + "--"
                                        + playerName.substring(stateData[2] + 2, playerName.length());
                            }
                            stateData[4] = 0;
                            stateData[5] = -1;
                            nameBackup = playerName;
                        }
                    } else if (keyState[14] < 0 || fire && navKeyUsed) {
                        // Finishing cuts the name at the first '?', or else at the first '-'. Two
                        // characters or fewer fall back to the gender's default and return to row
                        // 1; otherwise row 2 is highlighted.
                        int end = '-';
                        if (playerName.indexOf('?') >= 0) {
                            end = '?';
                        }
                        int endIndex;
                        if ((endIndex = playerName.indexOf(end)) >= 0) {
                            playerName = playerName.substring(0, endIndex);
                        }
                        if (playerName.length() <= 2) {
                            if (player.stats[0] == 1) {
                                playerName = SoundManager.readString(417);
                            } else {
                                playerName = SoundManager.readString(402);
                            }
                            loadStage = 1;
                        } else {
                            loadStage = 2;
                        }
                        MapView.redraw(g, true, true);
                        refreshNameEntry();
                        nameDone = true;
                    }
                } else if (loadStage == 2) {
                    panelAnim = 38;
                    panelPos = screen.computePixels(32);
                    // Row 2: fire randomizes the look. stats[4] draws from the styles (one fewer
                    // for gender 0), and stats[5] to stats[9] from the sheets' palette and module
                    // counts.
                    if (fire) {
                        int styleCount = 1 + partSheets[gender][5].moduleCount / partCounts[gender][5];
                        int maxStyle;
                        if (player.stats[0] == 0) {
                            maxStyle = styleCount + (Actor.maleStyles.length - 1);
                        } else {
                            maxStyle = styleCount + (Actor.femaleStyles.length - 1);
                        }
                        maxStyle--;
                        if (player.stats[0] == 0) {
                            maxStyle--;
                        }
                        player.stats[4] = SoundManager.randomInRange(0, maxStyle);
                        player.stats[5] = SoundManager.randomInRange(0, partSheets[gender][5].paletteCount);
                        player.stats[6] = SoundManager.randomInRange(0, colorTables[gender].length / 3 - 4);
                        player.stats[7] = SoundManager.randomInRange(0, partSheets[gender][2].paletteCount);
                        player.stats[8] = SoundManager.randomInRange(0, partSheets[gender][4].moduleCount / partCounts[gender][4]);
                        player.stats[9] = SoundManager.randomInRange(0, partSheets[gender][4].paletteCount);
                        lookChanged = true;
                    }
                } else if (loadStage == 3) {
                    panelAnim = 39;
                    panelPos = screen.computePixels(34);
                    if (left) {
                        player.stats[4]--;
                    }
                    if (right) {
                        player.stats[4]++;
                    }
                    // Hair style ranges 0 to choices - 2, or choices - 3 for gender 0, wrapping
                    // both ways.
                    int limitOffset = -2;
                    if (player.stats[0] == 0) {
                        limitOffset = -3;
                    }
                    if (player.stats[4] < 0) {
                        player.stats[4] = choices + limitOffset;
                    }
                    if (player.stats[4] > choices + limitOffset) {
                        player.stats[4] = 0;
                    }
                    if (left || right) {
                        lookChanged = true;
                    }
                } else if (loadStage == 4) {
                    panelAnim = 39;
                    int[] pos = screen.computePixels(34);
                    panelPos = pos;
                    pos[1] += 21;
                    // colorTables uses 3 bytes per colour and the last 4 colours are not offered,
                    // so 36 bytes give 12 - 4 = 8 colours.
                    int colorCount = colorTables[gender].length / 3;
                    colorCount -= 4;
                    if (left) {
                        player.stats[6]--;
                    }
                    if (right) {
                        player.stats[6]++;
                    }
                    if (player.stats[6] < 0) {
                        player.stats[6] = colorCount - 1;
                    }
                    if (player.stats[6] > colorCount - 1) {
                        player.stats[6] = 0;
                    }
                    if (left || right) {
                        lookChanged = true;
                    }
                } else if (loadStage == 5) {
                    panelAnim = 39;
                    int[] pos = screen.computePixels(34);
                    panelPos = pos;
                    pos[1] += 42;
                    if (left) {
                        player.stats[8]--;
                    }
                    if (right) {
                        player.stats[8]++;
                    }
                    // stats[8] ranges -1 to choices - 2 with wrap; -1 is the empty choice, which
                    // drawItemInfo shows as 1.
                    if (player.stats[8] < -1) {
                        player.stats[8] = choices - 2;
                    }
                    if (player.stats[8] >= choices - 1) {
                        player.stats[8] = -1;
                    }
                    if (left || right) {
                        lookChanged = true;
                    }
                } else if (loadStage == 6) {
                    panelAnim = 42;
                    panelPos = screen.computePixels(34);
                    // Row 6 cycles stats[5] over all palettes of part 5 with wrap.
                    int palettes = partSheets[gender][5].paletteCount;
                    if (left) {
                        player.stats[5]--;
                    }
                    if (right) {
                        player.stats[5]++;
                    }
                    if (player.stats[5] < 0) {
                        player.stats[5] = palettes - 1;
                    }
                    if (player.stats[5] > palettes - 1) {
                        player.stats[5] = 0;
                    }
                    if (left || right) {
                        lookChanged = true;
                    }
                } else if (loadStage == 7) {
                    panelAnim = 42;
                    int[] pos = screen.computePixels(34);
                    panelPos = pos;
                    pos[1] += 21;
                    int palettes = partSheets[gender][2].paletteCount;
                    if (left) {
                        // Left and right step by 8, which moves one colour row and keeps the
                        // shade. Below 1 it wraps to palettes - 7: with 48 palettes, to 41. Above
                        // palettes - 1 it wraps to 1.
                        player.stats[7] -= 8;
                    }
                    if (right) {
                        player.stats[7] += 8;
                    }
                    if (player.stats[7] < 1) {
                        player.stats[7] = palettes - 8 + 1;
                    }
                    if (player.stats[7] > palettes - 1) {
                        player.stats[7] = 1;
                    }
                    if (left || right) {
                        lookChanged = true;
                    }
                } else if (loadStage == 8) {
                    panelAnim = 42;
                    int[] pos = screen.computePixels(34);
                    panelPos = pos;
                    pos[1] += 42;
                    // Row 8 steps stats[9] by 8 in the same way row 7 steps stats[7].
                    int palettes = partSheets[gender][4].paletteCount;
                    if (left) {
                        player.stats[9] -= 8;
                    }
                    if (right) {
                        player.stats[9] += 8;
                    }
                    if (player.stats[9] < 1) {
                        player.stats[9] = palettes - 8 + 1;
                    }
                    if (player.stats[9] > palettes - 1) {
                        player.stats[9] = 1;
                    }
                    if (left || right) {
                        lookChanged = true;
                    }
                } else if (loadStage == 9) {
                    panelAnim = 45;
                    panelPos = screen.computePixels(41);
                    if (left) {
                        player.stats[12]--;
                    }
                    if (right) {
                        player.stats[12]++;
                    }
                    // Shade 1 to 7 over colorPalette's 8 entries, with wrap. A change rewrites
                    // both colour rows: stats[9] 17 with shade 4 becomes 2 * 8 + 4 = 20.
                    if (player.stats[12] < 1) {
                        player.stats[12] = colorPalette.length - 1;
                    }
                    if (player.stats[12] >= colorPalette.length) {
                        player.stats[12] = 1;
                    }
                    if (left || right) {
                        int lowerColorRow = player.stats[9] / 8;
                        player.stats[9] = lowerColorRow * 8 + player.stats[12];
                        int upperColorRow = player.stats[7] / 8;
                        player.stats[7] = upperColorRow * 8 + player.stats[12];
                        lookChanged = true;
                    }
                }
                // The panel is redrawn only when the row or the look changed, to limit repainting.
                if (loadStage != 63 && (up || down || lookChanged || nameDone)) {
                    screen.x = 30720;
                    screen.y = 40960;
                    screen.setAnimation(33);
                    screen.paint(g);
                }
                if (!nameDone) {
                    // Rows other than the colour rows draw their own highlight here, and rows 0
                    // and 9 add an animated cursor.
                    if (panelPos != null && panelAnim != 39 && panelAnim != 42) {
                        g.setClip(0, 0, 240, 320);
                        screen.x = panelPos[0] << 8;
                        screen.y = panelPos[1] << 8;
                        screen.frameIndex = -1;
                        screen.setAnimation(panelAnim);
                        screen.paint(g);
                        if (loadStage == 0 || loadStage == 9) {
                            if (loadStage == 0) {
                                cursor.setAnimation(36);
                            } else {
                                cursor.setAnimation(46);
                            }
                            cursor.x = screen.x;
                            cursor.y = screen.y;
                            cursor.paint(g);
                            cursor.advance();
                        }
                    }
                    g.setClip(0, 0, 240, 320);
                    if (lookChanged) {
                        // Drops the cached images of every part sheet of the current gender (the
                        // outer loop repeats this per set) so loadLook builds them in the new
                        // colours.
                        for (int set = 0; set < partSheets.length; set++) {
                            for (int partIndex = 0; partIndex < partSheets[set].length; partIndex++) {
                                if (partSheets[gender][partIndex] != null) {
                                    partSheets[gender][partIndex].images = null;
                                }
                            }
                        }
                        player.loadLook(sheetId, 0, true);
                    }
                    screen.x = 30720;
                    screen.y = 40960;
                    if (panelAnim == 39) {
                        screen.setAnimation(41);
                    } else {
                        screen.setAnimation(34);
                    }
                    screen.paint(g);
                    if ((panelAnim == 39 || panelAnim == 42) && panelPos != null) {
                        g.setClip(0, 0, 240, 320);
                        if (panelAnim == 42) {
                            screen.setAnimation(44);
                            screen.paint(g);
                        }
                        screen.x = panelPos[0] << 8;
                        screen.y = panelPos[1] << 8;
                        screen.frameIndex = -1;
                        screen.setAnimation(panelAnim);
                        screen.paint(g);
                        cursor.x = screen.x;
                        cursor.y = screen.y;
                        if (panelAnim == 39) {
                            cursor.setAnimation(40);
                        } else {
                            cursor.setAnimation(43);
                        }
                        cursor.paint(g);
                        cursor.advance();
                    }
                }
                // Outside name entry, key 14 asks whether the look is final; loadStage 0 puts the
                // choice on button 0.
                if (loadStage != 63 && keyState[14] < 0) {
                    Actor.showPopup(SoundManager.readString(865), (byte) -56);
                    loadStage = 0;
                }
                break;
            }
            // Shop. gameMode 36 loads its sheet; 37 and 38 show the three-way menu; 39 to 44 and
            // 56 to 65 are the clothes and hair lists with fitting, colour and payment steps; 45
            // to 50 choose and pay for object upgrades at a location; 52 to 55 edit the outfitData
            // entry for MapView.animIndex; 66 releases everything and returns to play at
            // savedLocation.
            case 22: {
                SpriteNode shopScreen = uiSprites[13];
                SpriteNode highlight = uiSprites[15];
                SpriteNode cursor = uiSprites[16];
                Actor player = actors[0];
                boolean skipOverlay = false;
                // uiSprites[13] is null until mode 36 has created it.
                if (shopScreen != null) {
                    shopScreen.x = 30720;
                    shopScreen.y = 40960;
                }
                boolean changed = true;
                // List modes 40, 59 and 62 share this block. Left and right switch the column
                // (stateData[2]), up and down move the cursor stateData[1] within stateData[4]
                // rows, and stateData[5] reaching 2 asks drawItemInfo to rebuild the preview.
                if (gameMode == 40 || gameMode == 59 || gameMode == 62) {
                    if (keyState[3] < 0) {
                        stateData[1] = 0;
                        stateData[2] = 0;
                        stateData[5] = 2;
                    } else if (keyState[4] < 0) {
                        stateData[1] = 0;
                        stateData[2] = 1;
                        stateData[5] = 2;
                    }
                    // Row counts: mode 62 lists attrs[1] styles; columns 0 and 1 list 44 or 49 and
                    // 13 or 16 entries by gender, which includes the empty row; mode 59 lists only
                    // owned ids, filteredCount + 1.
                    if (gameMode == 62) {
                        stateData[4] = actors[0].attrs[1] - 1;
                    } else if (stateData[2] == 0) {
                        if (actors[0].stats[0] == 0) {
                            stateData[4] = 43;
                        } else {
                            stateData[4] = 48;
                        }
                    } else if (actors[0].stats[0] == 0) {
                        stateData[4] = 12;
                    } else {
                        stateData[4] = 15;
                    }
                    if (gameMode != 59) {
                        stateData[4]++;
                    }
                    if (gameMode == 59) {
                        filteredCount = 0;
                        for (int id = 0; id < stateData[4]; id++) {
                            int owned;
                            if (stateData[2] == 0) {
                                owned = Actor.findSlot(id, -1);
                            } else {
                                owned = Actor.findSlot(-1, id);
                            }
                            if (owned != -1) {
                                ownedClothes[filteredCount++] = id;
                            }
                        }
                        stateData[4] = filteredCount + 1;
                    }
                    // Up moves on its first frame (1), on every frame once held past 2 frames, or
                    // after a tap; down works the same way. changed turns false only when nothing
                    // moved and the screen was already drawn.
                    if (keyState[1] <= 2 && keyState[1] != 1 && tappedKey != 1) {
                        if (keyState[2] <= 2 && keyState[2] != 1 && tappedKey != 2) {
                            if (loadStage != 0 && keyState[3] >= 0 && keyState[4] >= 0) {
                                changed = false;
                            }
                        } else {
                            tappedKey = 0;
                            if (stateData[1] < stateData[4] - 1) {
                                stateData[5] = 0;
                                stateData[1]++;
                            }
                        }
                    } else {
                        tappedKey = 0;
                        if (stateData[1] > 0) {
                            stateData[5] = 0;
                            stateData[1]--;
                        }
                    }
                    boolean entered = false;
                    // On entry the map is redrawn as on screen 20 by switching screenId for that
                    // call.
                    if (loadStage == 0 || drawing) {
                        screenId = 20;
                        MapView.redraw(g, true, true);
                        screenId = 22;
                        MapView.drawObjects(g, false);
                        MapView.drawHud(g, false);
                        loadStage = 1;
                        entered = true;
                    }
                    // Pages hold nine rows: slot 22 is on page 2.
                    stateData[3] = stateData[1] / 9;
                    if (changed || stateData[5] == 2 || entered) {
                        if (gameMode == 59) {
                            shopScreen.setAnimation(2);
                        } else if (gameMode == 62) {
                            shopScreen.setAnimation(1);
                        } else {
                            shopScreen.setAnimation(0);
                        }
                        shopScreen.paint(g);
                    }
                    if (gameMode != 62) {
                        shopScreen.setAnimation(4 + stateData[2] * 2);
                        shopScreen.paint(g);
                    }
                    if (gameMode != 62) {
                        highlight.x = 30720;
                        highlight.y = 40960;
                        highlight.setAnimation(4 + stateData[2] * 2 + 1);
                        highlight.paint(g);
                        highlight.advance();
                    }
                    cursor.x = 30720;
                    cursor.y = 40960;
                    cursor.setAnimation(8);
                    cursor.paint(g);
                    cursor.advance();
                    // Counts frames since the cursor moved; drawItemInfo rebuilds the preview only
                    // on the frame it equals 2.
                    stateData[5]++;
                }
                int variant = -1;
                int upgradeId = -1;
                int level = -1;
                int palette = -1;
                int row = -1;
                SpriteNode objectSprite = null;
                // For modes 47 to 50 the current slot's object and upgrade id come from
                // upgradeSlots. Its state byte gives the palette (high nibble) and level (low
                // nibble). The price comes from the upgradeTable row with that id: row 2 starts at
                // 34, so level 1 is entry 38.
                if (gameMode == 47 || gameMode == 48 || gameMode == 49 || gameMode == 50) {
                    int slot = stateData[12];
                    MapView.selectedItem = upgradeSlots[slot * 2 + 0];
                    objectSprite = MapView.objectSprites[MapView.selectedItem];
                    upgradeId = upgradeSlots[stateData[12] * 2 + 1];
                    palette = ((variant = upgradeStates[upgradeId - 1] & 0xff) & 0xf0) >> 4;
                    objectSprite.sheet.palette = palette;
                    stateData[14] = palette;
                    level = variant & 0xf;
                    objectSprite.setAnimation(MapView.objectAnim(MapView.objects[MapView.selectedItem][0], level));
                    objectSprite.getBounds();
                    short price = -1;
                    int offset;
                    for (int entry = 0; entry < 64 && (offset = entry * 17) < upgradeTable.length; entry++) {
                        if (upgradeTable[offset + 2] == upgradeId) {
                            row = entry;
                            price = upgradeTable[offset + 3 + level];
                            break;
                        }
                    }
                    stateData[19] = price;
                    // The palette's images are loaded if the sheet does not hold them yet.
                    if (objectSprite.sheet.images == null || objectSprite.sheet.images[palette] == null) {
                        objectSprite.sheet.images = null;
                        objectSprite.sheet.loadImages(palette, 0, -1, -1, palette);
                    }
                }
                switch (gameMode) {
                    // Mode 36 takes two frames: the first shows string 829, the second loads
                    // gfxSets[4] from /10, creates the four shop sprites and enters nextMode.
                    case 36: {
                        if (loadStage == 0) {
                            g.setColor(0);
                            g.fillRect(0, 0, 240, 320);
                            font.drawString(g, SoundManager.readString(829), 120, 160, 3, 0);
                            loadStage++;
                            break;
                        }
                        loadStage = 0;
                        if (freeMapBuffer) {
                            MapView.mapBuffer = null;
                        }
                        SoundManager.openResource("/10");
                        loadSprite(4, gfxSets, 4, true, true, 1, true);
                        SoundManager.closeResource();
                        uiSprites[13] = new SpriteNode(gfxSets[4], 0, 0, null);
                        uiSprites[14] = new SpriteNode(gfxSets[4], 0, 0, null);
                        uiSprites[15] = new SpriteNode(gfxSets[4], 0, 0, null);
                        uiSprites[16] = new SpriteNode(gfxSets[4], 0, 0, null);
                        gameMode = nextMode;
                        // Restarts the preview animation sequence used by drawActor.
                        animFrames[0] = 0;
                        savedLocation = currentLocation;
                        break;
                    }
                    // Mode 37 builds the shop menu from strings 815 to 817.
                    case 37:
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        initMenu(3, 0, false);
                        for (int item = 0; item < 3; item++) {
                            menuValues[item] = 815 + item;
                        }
                        menuParams[2] = 818;
                        menuParams[3] = 819;
                        menuParams[5] = -1;
                        loadStage = 0;
                        gameMode = 38;
                        break;
                    case 38:
                        if (drawing) {
                            g.setColor(0);
                            g.fillRect(0, 0, 240, 320);
                        }
                        updateMenu(false);
                        drawMenu(g, false, false);
                        if (fire) {
                            g.setColor(0);
                            g.fillRect(0, 0, 240, 320);
                            font.drawString(g, SoundManager.readString(829), 120, 160, 3, 0);
                            int choice;
                            // Row 0 opens the clothes list (39); rows 1 and 2 go to the location
                            // choice 45, which continues to 46 (upgrades) or 52.
                            if ((choice = menuParams[0]) == 0) {
                                gameMode = 39;
                                break;
                            }
                            stateData[20] = currentLocation;
                            loadStage = -1;
                            gameMode = 45;
                            if (choice == 1) {
                                nextMode = 46;
                                break;
                            }
                            nextMode = 52;
                        }
                        break;
                    // Modes 39, 58 and 61 free sounds and tiles, reload actor graphics and string
                    // table 0, then enter list 40, 59 or 62. Mode 61 also saves the worn style and
                    // colour in stateData[15] and [16] for a cancel.
                    case 39:
                    case 58:
                    case 61:
                        SoundManager.players = null;
                        SoundManager.soundData = null;
                        MapView.unloadTiles();
                        Actor.reloadGraphics(false);
                        SoundManager.loadTable("/3", 0);
                        if (gameMode == 58) {
                            gameMode = 59;
                        } else if (gameMode == 61) {
                            stateData[15] = player.stats[4];
                            stateData[16] = player.stats[5];
                            gameMode = 62;
                        } else {
                            gameMode = 40;
                        }
                        stateData[0] = -1;
                        stateData[1] = 0;
                        stateData[2] = 0;
                        stateData[5] = 2;
                        loadStage = 0;
                        break;
                    // Fire starts the fitting (41) and keeps the current colour of that column in
                    // stateData[10]: stats[7] for column 0, stats[9] for column 1.
                    case 40:
                        if (fire) {
                            gameMode = 41;
                            int colorStat = 7;
                            if (stateData[2] == 1) {
                                colorStat = 9;
                            }
                            stateData[10] = actors[0].stats[colorStat];
                        }
                        break;
                    // Plays the fitting animation at the cursor position stored by drawItemInfo in
                    // stateData[6] and [7]. When it ends, mode 64 needs 10 money for the hair
                    // change, mode 60 wears an owned item at no cost, and mode 41 checks the price
                    // before the colour step 42. Too little money shows string 434 through mode
                    // 57.
                    case 41:
                    case 60:
                    case 64: {
                        SpriteNode fitting = uiSprites[14];
                        // stateData[0] is the visible row only while the fitting sprite paints,
                        // then back to -1.
                        int visibleIndex = stateData[1] - stateData[3] * 9;
                        stateData[0] = visibleIndex;
                        fitting.setAnimation(12);
                        fitting.x = stateData[6] << 8;
                        fitting.y = stateData[7] << 8;
                        fitting.paint(g);
                        fitting.advance();
                        stateData[0] = -1;
                        if (gameMode != 64) {
                            shopScreen.paint(g);
                        }
                        cursor.paint(g);
                        cursor.advance();
                        if (fitting.isFrameDone()) {
                            if (gameMode == 64) {
                                if (player.stats[35] >= 10) {
                                    gameMode = 63;
                                    loadStage = 0;
                                    break;
                                }
                                gameMode = 57;
                                nextMode = 62;
                                Actor.showTextId(434);
                                break;
                            }
                            // stateData[11] to [14] hold the look reloadAssets built for the
                            // preview, and copying them into stats makes it the worn look.
                            if (gameMode == 60) {
                                player.stats[8] = stateData[11];
                                player.stats[9] = stateData[12];
                                player.stats[6] = stateData[13];
                                player.stats[7] = stateData[14];
                                stateData[1] = 0;
                                gameMode = 59;
                                loadStage = 0;
                                MapView.progress[14] = 1;
                                break;
                            }
                            byte cost = clothesPrices[player.stats[0]][stateData[2]][stateData[1]];
                            if (player.stats[35] >= cost) {
                                gameMode = 42;
                                loadStage = 0;
                                break;
                            }
                            gameMode = 57;
                            nextMode = 40;
                            Actor.showTextId(434);
                        }
                        break;
                    }
                    case 42: {
                        boolean moved = true;
                        // The colour is again row * 8 + shade, and only the row changes. The row
                        // count is paletteCount / 8, so 48 palettes give 6 rows, wrapping at both
                        // ends.
                        int colorRow = stateData[10] / 8;
                        int shade = stateData[10] % 8;
                        if (keyState[3] < 0) {
                            colorRow--;
                        } else if (keyState[4] < 0) {
                            colorRow++;
                        } else {
                            moved = false;
                        }
                        SpriteSheet sheet;
                        if (stateData[2] == 1) {
                            sheet = partSheets[player.stats[0]][4];
                        } else {
                            sheet = partSheets[player.stats[0]][2];
                        }
                        // Rows are paletteCount / 8; 48 palettes give 6.
                        int rows = sheet.paletteCount / 8;
                        if (colorRow >= rows) {
                            colorRow = 0;
                        }
                        if (colorRow < 0) {
                            colorRow = rows - 1;
                        }
                        stateData[10] = colorRow * 8 + shade;
                        // The panel is redrawn when the row changed or on entry; stateData[5] = 2
                        // makes drawItemInfo rebuild the preview in the new colour.
                        if (moved || loadStage == 0) {
                            stateData[5] = 2;
                            loadStage = 1;
                            shopScreen.setAnimation(0);
                            shopScreen.paint(g);
                        }
                        shopScreen.setAnimation(4 + stateData[2] * 2);
                        shopScreen.paint(g);
                        cursor.setAnimation(15);
                        cursor.paint(g);
                        cursor.advance();
                        if (fire) {
                            gameMode = 43;
                            loadStage = -1;
                        }
                        break;
                    }
                    // Mode 43 shows the price. Button 1 buys with Actor.buyClothes (slot - 1 is
                    // the item id), stores old and new money in MapView.counters[70] and [71], and
                    // passes through mode 56, which sets the money, to mode 44.
                    case 43: {
                        byte cost = clothesPrices[player.stats[0]][stateData[2]][stateData[1]];
                        if (loadStage == -1) {
                            Actor.showPopup(SoundManager.readString(864) + " $" + MapView.formatMoney(cost), (byte) -56);
                            loadStage = 0;
                            break;
                        }
                        updateConfirm(g);
                        if (fire) {
                            if (loadStage == 0) {
                                skipOverlay = true;
                                gameMode = 42;
                                break;
                            }
                            if (loadStage == 1) {
                                int clothesId = stateData[1] - 1;
                                if (stateData[2] == 0) {
                                    Actor.buyClothes(clothesId, -1, (byte) stateData[10]);
                                } else {
                                    Actor.buyClothes(-1, clothesId, (byte) stateData[10]);
                                }
                                gameMode = 56;
                                nextMode = 44;
                                loadStage = -1;
                                frameCounter = 0;
                                MapView.counters[70] = player.stats[35];
                                MapView.counters[71] = player.stats[35] - cost;
                            }
                        }
                        break;
                    }
                    // Mode 44 asks (string 863) whether to wear the purchase; button 1 copies the
                    // preview look into stats. Either way it returns to list 40.
                    case 44:
                        if (loadStage == -1) {
                            Actor.showPopup(SoundManager.readString(863), (byte) -56);
                            loadStage = 0;
                            break;
                        }
                        updateConfirm(g);
                        if (fire) {
                            if (loadStage != 0 && loadStage == 1) {
                                player.stats[8] = stateData[11];
                                player.stats[9] = stateData[12];
                                player.stats[6] = stateData[13];
                                player.stats[7] = stateData[14];
                                MapView.progress[14] = 1;
                            }
                            stateData[1] = 0;
                            gameMode = 40;
                            loadStage = 0;
                            skipOverlay = true;
                        }
                        break;
                    // Mode 45 is the location choice. Row 0 gives location 22 when progress[0] is
                    // 30 or more, else 0; row 1 gives 34 or 1; the last row leaves the shop (66).
                    case 45:
                        if (loadStage == -1) {
                            g.setColor(0);
                            g.fillRect(0, 0, 240, 320);
                            initMenu(2, 0, true);
                            menuParams[2] = 830;
                            menuParams[3] = 831;
                            menuValues[0] = 832;
                            menuValues[1] = 833;
                            loadStage = 0;
                            break;
                        }
                        updateMenu(false);
                        drawMenu(g, false, false);
                        if (fire) {
                            g.setColor(0);
                            g.fillRect(0, 0, 240, 320);
                            font.drawString(g, SoundManager.readString(829), 120, 160, 3, 0);
                            int choice;
                            if ((choice = menuParams[0]) == 0) {
                                if (MapView.progress[0] >= 30) {
                                    stateData[11] = 22;
                                } else {
                                    stateData[11] = 0;
                                }
                                MapView.loadStep = 0;
                                gameMode = nextMode;
                                break;
                            }
                            if (choice == 1) {
                                if (MapView.progress[0] >= 30) {
                                    stateData[11] = 34;
                                } else {
                                    stateData[11] = 1;
                                }
                                MapView.loadStep = 0;
                                gameMode = nextMode;
                                break;
                            }
                            gameMode = 66;
                        }
                        break;
                    // Mode 46 loads the location, showing string 829 meanwhile, and then lists its
                    // upgradeable objects.
                    case 46:
                        currentLocation = stateData[11];
                        if (MapView.loadStep == 0) {
                            Actor.replyText = SoundManager.readString(829);
                        }
                        if (MapView.loadLevel(g, currentLocation)) {
                            gameMode = 47;
                            MapView.clearView = true;
                            stateData[0] = -1;
                            stateData[12] = 0;
                            stateData[13] = 0;
                            int offset;
                            for (int entry = 0; entry < 64 && (offset = entry * 17) < upgradeTable.length; entry++) {
                                short location = upgradeTable[offset + 0];
                                short type = upgradeTable[offset + 1];
                                // An object qualifies when its type byte and upgrade id
                                // (objects[obj][10]) match a row for this location; each match
                                // appends one pair.
                                for (int obj = 0; obj < MapView.objectCount; obj++) {
                                    if ((MapView.objects[obj][0] & 0xff) == type && currentLocation == location
                                            && upgradeTable[offset + 2] == MapView.objects[obj][10]) {
                                        int count = stateData[13];
                                        upgradeSlots[count * 2 + 0] = obj;
                                        upgradeSlots[count * 2 + 1] = upgradeTable[offset + 2];
                                        stateData[13]++;
                                    }
                                }
                            }
                            screenId = 20;
                            MapView.redraw(g, true, true);
                            screenId = 22;
                            MapView.drawObjects(g, false);
                            MapView.drawHud(g, false);
                            Actor.replyText = null;
                            break;
                        }
                        if (MapView.loadStep == 1) {
                            g.setClip(0, 0, 240, 320);
                            font.drawString(g, Actor.replyText, 120, 160, 3, 0);
                        }
                        break;
                    // Mode 47 centres on the chosen object with a blinking outline and an arrow.
                    // Left and right step through the stateData[13] slots with wrap, key 13 or 11
                    // returns to the location choice, and fire saves the state byte in
                    // stateData[18] before picking a level (48).
                    case 47: {
                        short objX = MapView.objects[MapView.selectedItem][1];
                        short objY = MapView.objects[MapView.selectedItem][2];
                        MapView.centerOn(objX, objY, player.position);
                        followActor(player);
                        MapView.drawMap(g);
                        MapView.clearView = false;
                        // Map coordinates become screen coordinates under the 38 pixel top bar,
                        // then 8-bit fixed point.
                        objectSprite.x = objX - MapView.cameraX + 0 << 8;
                        objectSprite.y = objY - MapView.cameraY + 38 << 8;
                        int[] bounds = objectSprite.getBounds();
                        SpriteNode arrow;
                        (arrow = uiSprites[2]).x = bounds[2] + bounds[0] >> 1;
                        arrow.y = bounds[1];
                        arrow.setAnimation(27);
                        arrow.paint(g);
                        arrow.advance();
                        if (animTimer % 4L < 2L && bounds[2] - bounds[0] != 0) {
                            int[] outline = objectSprite.getBounds();
                            g.setColor(16711680);
                            g.drawRect(outline[0] >> 8, outline[1] >> 8, outline[2] - outline[0] >> 8, outline[3] - outline[1] >> 8);
                        }
                        if (keyState[3] < 0) {
                            MapView.drawnX = -1000;
                            MapView.clearView = true;
                            stateData[12]--;
                        }
                        if (keyState[4] < 0) {
                            MapView.drawnX = -1000;
                            MapView.clearView = true;
                            stateData[12]++;
                        }
                        if (stateData[12] < 0) {
                            stateData[12] = stateData[13] - 1;
                        }
                        if (stateData[12] >= stateData[13]) {
                            stateData[12] = 0;
                        }
                        if (keyState[13] < 0 || keyState[11] < 0) {
                            SoundManager.playOnce(3);
                            gameMode = 45;
                            nextMode = 46;
                            loadStage = -1;
                        }
                        if (fire) {
                            stateData[18] = variant;
                            gameMode = 48;
                        }
                        break;
                    }
                    // Mode 48 skips levels with a negative price in both directions and writes the
                    // level into the low nibble at once so the preview shows it. Key 13 restores
                    // the saved byte.
                    case 48: {
                        int levels = MapView.objectAttr(MapView.objects[MapView.selectedItem][0], 3, -1);
                        while (upgradeTable[row * 17 + 3 + level] < 0) {
                            if (++level >= levels) {
                                level = 0;
                            }
                        }
                        shopScreen.setAnimation(16);
                        shopScreen.paint(g);
                        highlight.x = shopScreen.x;
                        highlight.y = shopScreen.y;
                        highlight.setAnimation(18);
                        highlight.paint(g);
                        highlight.advance();
                        shopScreen.setAnimation(19);
                        shopScreen.paint(g);
                        if (keyState[13] < 0) {
                            SoundManager.playOnce(3);
                            upgradeStates[upgradeId - 1] = (byte) stateData[18];
                            gameMode = 47;
                            break;
                        }
                        if (!fire && keyState[14] >= 0) {
                            if (keyState[3] < 0) {
                                do {
                                    if (--level < 0) {
                                        level = levels - 1;
                                    }
                                } while (upgradeTable[row * 17 + 3 + level] < 0);
                            }
                            if (keyState[4] < 0) {
                                do {
                                    if (++level >= levels) {
                                        level = 0;
                                    }
                                } while (upgradeTable[row * 17 + 3 + level] < 0);
                            }
                            upgradeStates[upgradeId - 1] &= 0xf0;
                            upgradeStates[upgradeId - 1] |= level;
                            break;
                        }
                        gameMode = 49;
                        break;
                    }
                    // Mode 49 picks the palette the same way, writing the high nibble; key 13 goes
                    // back to the level, fire to payment (50).
                    case 49: {
                        shopScreen.setAnimation(16);
                        shopScreen.paint(g);
                        shopScreen.setAnimation(19);
                        shopScreen.paint(g);
                        highlight.x = shopScreen.x;
                        highlight.y = shopScreen.y;
                        highlight.setAnimation(20);
                        highlight.paint(g);
                        highlight.advance();
                        if (keyState[3] < 0 || keyState[4] < 0) {
                            if (keyState[3] < 0) {
                                palette--;
                            }
                            if (keyState[4] < 0) {
                                palette++;
                            }
                            // Palette count is paletteCount / 3, wrapping at both ends.
                            if (palette >= objectSprite.sheet.paletteCount / 3) {
                                palette = 0;
                            } else if (palette < 0) {
                                palette = objectSprite.sheet.paletteCount / 3 - 1;
                            }
                            upgradeStates[upgradeId - 1] &= 0xf;
                            upgradeStates[upgradeId - 1] |= palette << 4;
                            // After loading the new palette, images of palettes no object on the
                            // same sheet uses are dropped; objects[obj][4] holds each object's
                            // palette.
                            byte[] inUse = new byte[objectSprite.sheet.images.length];
                            objectSprite.sheet.loadImages(palette, 0, -1, -1, palette);
                            inUse[palette] = 1;
                            for (int obj = 0; obj < MapView.objectSprites.length; obj++) {
                                SpriteNode other;
                                short otherPalette;
                                if ((other = MapView.objectSprites[obj]) != null && other.sheet == objectSprite.sheet
                                        && (otherPalette = MapView.objects[obj][4]) >= 0) {
                                    inUse[otherPalette] = 1;
                                }
                            }
                            for (int index = 0; index < objectSprite.sheet.images.length; index++) {
                                if (inUse[index] == 0) {
                                    objectSprite.sheet.images[index] = null;
                                }
                            }
                            System.gc();
                        }
                        if (keyState[13] < 0) {
                            SoundManager.playOnce(3);
                            upgradeStates[upgradeId - 1] = (byte) stateData[18];
                            gameMode = 48;
                        }
                        if (!fire && keyState[14] >= 0) {
                            break;
                        }
                        gameMode = 50;
                        loadStage = -1;
                        break;
                    }
                    // Mode 50: without enough money it shows string 434 and restores the saved
                    // byte on fire; otherwise it confirms the price.
                    case 50: {
                        int cost = stateData[19];
                        if (player.stats[35] < cost) {
                            if (loadStage == -1) {
                                Actor.showTextId(434);
                                loadStage = 0;
                            }
                            Actor.drawMessage(g);
                            if (fire) {
                                upgradeStates[upgradeId - 1] = (byte) stateData[18];
                                Actor.messages.removeAllElements();
                                gameMode = 47;
                            }
                            break;
                        }
                        if (loadStage == -1) {
                            Actor.showPopup(SoundManager.readString(864) + " $" + MapView.formatMoney(cost), (byte) -56);
                            loadStage = 0;
                            break;
                        }
                        updateConfirm(g);
                        if (fire) {
                            if (loadStage == 0) {
                                upgradeStates[upgradeId - 1] = (byte) stateData[18];
                                gameMode = 47;
                                break;
                            }
                            if (loadStage == 1) {
                                player.stats[35] -= cost;
                                gameMode = 47;
                                // The paid palette is stored in objects[][4], and the object's
                                // size and bounds are recomputed for the new level, with the
                                // bounds turned from 8-bit fixed point into pixels.
                                short[] object;
                                (object = MapView.objects[MapView.selectedItem])[4] = (short) objectSprite.sheet.palette;
                                MapView.objectWidth[MapView.selectedItem] = (byte) MapView.objectAttr(object[0], 1, object[3]);
                                MapView.objectHeight[MapView.selectedItem] = (byte) MapView.objectAttr(object[0], 2, object[3]);
                                objectSprite.x = object[1] << 8;
                                objectSprite.y = object[2] << 8;
                                int[] bounds = objectSprite.getBounds();
                                MapView.objectBounds[MapView.selectedItem][0] = bounds[0] >> 8;
                                MapView.objectBounds[MapView.selectedItem][1] = bounds[1] >> 8;
                                MapView.objectBounds[MapView.selectedItem][2] = bounds[2] >> 8;
                                MapView.objectBounds[MapView.selectedItem][3] = bounds[3] >> 8;
                                MapView.drawHud(g, false);
                                MapView.drawnX = -1000;
                                MapView.clearView = true;
                                drawing = true;
                            }
                        }
                        break;
                    }
                    // Mode 52 loads the location and saves the current outfitData entry in
                    // stateData[11] to [14] so a cancel can restore it.
                    case 52:
                        currentLocation = stateData[11];
                        if (MapView.loadLevel(g, currentLocation)) {
                            gameMode = 53;
                            MapView.clearView = true;
                            stateData[0] = -1;
                            screenId = 20;
                            MapView.redraw(g, true, true);
                            screenId = 22;
                            MapView.drawObjects(g, false);
                            MapView.drawHud(g, false);
                            followActor(player);
                            MapView.drawMap(g);
                            MapView.clearView = false;
                            int base = MapView.animIndex * 4;
                            stateData[11] = outfitData[base + 0] & 0xff;
                            stateData[12] = outfitData[base + 1] & 0xff;
                            stateData[13] = outfitData[base + 2] & 0xff;
                            stateData[14] = outfitData[base + 3] & 0xff;
                            stateData[15] = 0;
                            loadStage = 0;
                        }
                        break;
                    // Mode 53 edits the upperWearTable entry. stateData[15] 0 picks the item and 1
                    // its colour. Key 13 while picking the item cancels, restoring the upper pair
                    // and returning to the location choice; during colour it returns to item
                    // picking. Fire steps from item to colour and then to mode 54.
                    case 53: {
                        if (loadStage == -1) {
                            MapView.clearView = true;
                            MapView.drawMap(g);
                            MapView.clearView = false;
                            loadStage = 0;
                        }
                        shopScreen.setAnimation(16);
                        shopScreen.paint(g);
                        shopScreen.setAnimation(19);
                        shopScreen.paint(g);
                        highlight.x = shopScreen.x;
                        highlight.y = shopScreen.y;
                        if (stateData[15] == 1) {
                            highlight.setAnimation(20);
                        } else {
                            highlight.setAnimation(17);
                        }
                        highlight.paint(g);
                        highlight.advance();
                        int base = MapView.animIndex * 4;
                        int top = outfitData[base + 0] & 0xff;
                        int topColor = outfitData[base + 1] & 0xff;
                        if (keyState[13] < 0) {
                            SoundManager.playOnce(3);
                            if (stateData[15] == 0) {
                                gameMode = 45;
                                nextMode = 52;
                                loadStage = -1;
                                outfitData[base + 0] = (byte) stateData[11];
                                outfitData[base + 1] = (byte) stateData[12];
                                break;
                            }
                            stateData[15] = 0;
                            break;
                        }
                        if (!fire && keyState[14] >= 0) {
                            int entry = -1;
                            // Finds the row whose id is the current item; stateData[16] takes that
                            // row's price, which mode 55 charges.
                            int entries = upperWearTable.length / 23;
                            for (int pos = 0; pos < upperWearTable.length; pos += 23) {
                                if (upperWearTable[pos + 0] == top) {
                                    entry = pos / 23;
                                    break;
                                }
                            }
                            stateData[16] = upperWearTable[entry * 23 + 1];
                            boolean moved = true;
                            int oldTop = -1;
                            int oldColor = -1;
                            if (stateData[15] == 1) {
                                int colorPos = -1;
                                int colorCount = 0;
                                for (int index = 0; index < 20; index++) {
                                    int color;
                                    if ((color = upperWearTable[entry * 23 + 3 + index]) >= 0) {
                                        colorCount++;
                                    }
                                    if (topColor == color) {
                                        colorPos = index;
                                    }
                                }
                                if (keyState[3] < 0) {
                                    colorPos--;
                                } else if (keyState[4] < 0) {
                                    colorPos++;
                                } else {
                                    moved = false;
                                }
                                if (moved) {
                                    oldTop = top;
                                    oldColor = topColor;
                                    if (colorPos < 0) {
                                        colorPos = colorCount - 1;
                                    }
                                    if (colorPos >= colorCount) {
                                        colorPos = 0;
                                    }
                                    int newColor = upperWearTable[entry * 23 + 3 + colorPos];
                                    outfitData[base + 1] = (byte) newColor;
                                }
                            } else {
                                if (keyState[3] < 0) {
                                    entry--;
                                } else if (keyState[4] < 0) {
                                    entry++;
                                } else {
                                    moved = false;
                                }
                                if (entry < 0) {
                                    entry = entries - 1;
                                }
                                if (entry >= entries) {
                                    entry = 0;
                                }
                                if (moved) {
                                    oldTop = top;
                                    oldColor = topColor;
                                    int newTop = upperWearTable[entry * 23 + 0];
                                    int defaultColor = upperWearTable[entry * 23 + 2];
                                    outfitData[base + 0] = (byte) newTop;
                                    // Going back to the original item brings back its original
                                    // colour; any other item starts with its row's default colour.
                                    if (newTop == stateData[11]) {
                                        outfitData[base + 1] = (byte) stateData[12];
                                    } else {
                                        outfitData[base + 1] = (byte) defaultColor;
                                    }
                                }
                            }
                            // Drops the old colour's images of the old frame pair and loads the
                            // new pair.
                            if (moved) {
                                for (int half = 0; half < 2; half++) {
                                    if (oldTop != -1 && oldColor != -1) {
                                        MapView.sheets[0].images[oldColor][oldTop + half] = null;
                                    }
                                    MapView.sheets[0].loadImages(outfitData[base + 1] & 0xff, (outfitData[base + 0] & 0xff) + half,
                                            (outfitData[base + 0] & 0xff) + half, -1, outfitData[base + 1] & 0xff);
                                    System.gc();
                                }
                            }
                            break;
                        }
                        if (stateData[15] == 0) {
                            stateData[15] = 1;
                            break;
                        }
                        stateData[15] = 0;
                        gameMode = 54;
                        break;
                    }
                    // Mode 54 edits the lowerWearTable entry with the same item and colour steps.
                    // Key 13 at item level returns to colour editing in mode 53; fire from colour
                    // goes to payment (55).
                    case 54: {
                        shopScreen.setAnimation(16);
                        shopScreen.paint(g);
                        shopScreen.setAnimation(19);
                        shopScreen.paint(g);
                        if (stateData[15] == 1) {
                            highlight.setAnimation(20);
                        } else {
                            highlight.setAnimation(18);
                        }
                        highlight.paint(g);
                        highlight.advance();
                        int base = MapView.animIndex * 4;
                        int bottom = outfitData[base + 2] & 0xff;
                        int bottomColor = outfitData[base + 3] & 0xff;
                        if (keyState[13] < 0) {
                            SoundManager.playOnce(3);
                            if (stateData[15] == 0) {
                                stateData[15] = 1;
                                gameMode = 53;
                                break;
                            }
                            stateData[15] = 0;
                            break;
                        }
                        if (fire) {
                            if (stateData[15] == 0) {
                                stateData[15] = 1;
                                break;
                            }
                            gameMode = 55;
                            loadStage = -1;
                            break;
                        }
                        int entry = -1;
                        int entries = lowerWearTable.length / 22;
                        for (int pos = 0; pos < lowerWearTable.length; pos += 22) {
                            if (lowerWearTable[pos + 0] == bottom) {
                                entry = pos / 22;
                                break;
                            }
                        }
                        boolean moved = true;
                        int oldBottom = -1;
                        int oldColor = -1;
                        if (stateData[15] == 0) {
                            if (keyState[3] < 0) {
                                entry--;
                            } else if (keyState[4] < 0) {
                                entry++;
                            } else {
                                moved = false;
                            }
                            if (entry < 0) {
                                entry = entries - 1;
                            }
                            if (entry >= entries) {
                                entry = 0;
                            }
                            if (moved) {
                                oldBottom = bottom;
                                oldColor = bottomColor;
                                int newBottom = lowerWearTable[entry * 22 + 0];
                                int defaultColor = lowerWearTable[entry * 22 + 1];
                                outfitData[base + 2] = (byte) newBottom;
                                // The original item again brings back its original colour.
                                if (newBottom == stateData[13]) {
                                    outfitData[base + 3] = (byte) stateData[14];
                                } else {
                                    outfitData[base + 3] = (byte) defaultColor;
                                }
                            }
                        } else {
                            int colorPos = -1;
                            int colorCount = 0;
                            for (int index = 0; index < 20; index++) {
                                int color;
                                if ((color = lowerWearTable[entry * 22 + 2 + index]) >= 0) {
                                    colorCount++;
                                }
                                if (bottomColor == color) {
                                    colorPos = index;
                                }
                            }
                            if (keyState[3] < 0) {
                                colorPos--;
                            } else if (keyState[4] < 0) {
                                colorPos++;
                            } else {
                                moved = false;
                            }
                            if (moved) {
                                oldBottom = bottom;
                                oldColor = bottomColor;
                                if (colorPos < 0) {
                                    colorPos = colorCount - 1;
                                }
                                if (colorPos >= colorCount) {
                                    colorPos = 0;
                                }
                                int newColor = lowerWearTable[entry * 22 + 2 + colorPos];
                                outfitData[base + 3] = (byte) newColor;
                            }
                        }
                        if (moved) {
                            if (oldBottom != -1 && oldColor != -1) {
                                MapView.sheets[0].images[oldColor][oldBottom] = null;
                            }
                            MapView.sheets[0].loadImages(outfitData[base + 3] & 0xff, outfitData[base + 2] & 0xff,
                                    outfitData[base + 2] & 0xff, -1, outfitData[base + 3] & 0xff);
                            System.gc();
                        }
                        break;
                    }
                    // Mode 55 charges stateData[16]. Declining, or lacking money, returns to mode
                    // 53 with the saved entry restored; paying leaves the shop (66).
                    case 55: {
                        int cost = stateData[16];
                        if (player.stats[35] < cost) {
                            if (loadStage == -1) {
                                Actor.showTextId(434);
                                loadStage = 0;
                            }
                            Actor.drawMessage(g);
                            if (fire) {
                                Actor.messages.removeAllElements();
                                gameMode = 53;
                            }
                        } else if (loadStage == -1) {
                            Actor.showPopup(SoundManager.readString(864) + " $" + MapView.formatMoney(cost), (byte) -56);
                            loadStage = 0;
                        } else {
                            updateConfirm(g);
                            if (fire) {
                                if (loadStage == 0) {
                                    gameMode = 53;
                                } else if (loadStage == 1) {
                                    player.stats[35] -= cost;
                                    gameMode = 66;
                                }
                            }
                        }
                        if (gameMode == 53) {
                            // purchase declined: put the original outfit back
                            loadStage = -1;
                            int base = MapView.animIndex * 4;
                            int top = outfitData[base + 0] & 0xff;
                            int topColor = outfitData[base + 1] & 0xff;
                            outfitData[base + 0] = (byte) stateData[11];
                            outfitData[base + 1] = (byte) stateData[12];
                            // Each upper id is drawn as a pair of frames, so both are reloaded.
                            for (int half = 0; half < 2; half++) {
                                if (top != -1 && topColor != -1) {
                                    MapView.sheets[0].images[topColor][top + half] = null;
                                }
                                MapView.sheets[0].loadImages(outfitData[base + 1] & 0xff, (outfitData[base + 0] & 0xff) + half,
                                        (outfitData[base + 0] & 0xff) + half, -1, outfitData[base + 1] & 0xff);
                            }
                            int bottom = outfitData[base + 2] & 0xff;
                            int bottomColor = outfitData[base + 3] & 0xff;
                            outfitData[base + 2] = (byte) stateData[13];
                            outfitData[base + 3] = (byte) stateData[14];
                            if (bottom != -1 && bottomColor != -1) {
                                MapView.sheets[0].images[bottomColor][bottom] = null;
                            }
                            MapView.sheets[0].loadImages(outfitData[base + 3] & 0xff, outfitData[base + 2] & 0xff,
                                    outfitData[base + 2] & 0xff, -1, outfitData[base + 3] & 0xff);
                            System.gc();
                        }
                        break;
                    }
                    // Mode 56 sets the money to the value stored by mode 43 and continues to
                    // nextMode.
                    case 56:
                        player.stats[35] = MapView.counters[71];
                        loadStage = -1;
                        gameMode = nextMode;
                        nextMode = -1;
                        break;
                    // Mode 57 shows a message until fire, then goes to nextMode.
                    case 57:
                        Actor.drawMessage(g);
                        if (fire) {
                            // the message is read: not shown again after the shop (as in modes 50, 55)
                            Actor.messages.removeAllElements();
                            gameMode = nextMode;
                            loadStage = 0;
                        }
                        break;
                    case 59:
                        if (fire) {
                            gameMode = 60;
                        }
                        break;
                    case 62:
                        if (fire) {
                            gameMode = 64;
                        }
                        break;
                    // Mode 63 picks stats[5] for the hair change. Key 13, up or down cancels back
                    // to list 62, restoring stats[5] from stateData[16]; fire goes to payment
                    // (65).
                    case 63: {
                        boolean moved = true;
                        // Hair styles wrap within 0 to paletteCount - 1.
                        int styles = partSheets[player.stats[0]][5].paletteCount;
                        int style = player.stats[5];
                        if (keyState[3] < 0) {
                            style--;
                        } else if (keyState[4] < 0) {
                            style++;
                        } else {
                            moved = false;
                        }
                        if (style < 0) {
                            style = styles - 1;
                        }
                        if (style >= styles) {
                            style = 0;
                        }
                        player.stats[5] = style;
                        if (moved || loadStage == 0) {
                            stateData[5] = 2;
                            loadStage = 1;
                            shopScreen.setAnimation(1);
                            shopScreen.paint(g);
                        }
                        cursor.setAnimation(15);
                        cursor.paint(g);
                        cursor.advance();
                        if (fire) {
                            gameMode = 65;
                            loadStage = -1;
                        }
                        if (keyState[13] >= 0 && keyState[1] >= 0 && keyState[2] >= 0) {
                            break;
                        }
                        SoundManager.playOnce(3);
                        gameMode = 62;
                        keyState[13] = 0;
                        player.stats[5] = stateData[16];
                        break;
                    }
                    // Mode 65 asks to pay the flat 10; button 0 restores the colour and returns to
                    // mode 63.
                    case 65:
                        if (loadStage == -1) {
                            Actor.showPopup(SoundManager.readString(864) + " $" + MapView.formatMoney(10), (byte) -56);
                            loadStage = 0;
                            break;
                        }
                        updateConfirm(g);
                        if (fire) {
                            if (loadStage == 0) {
                                player.stats[5] = stateData[16];
                                gameMode = 63;
                                break;
                            }
                            if (loadStage == 1) {
                                // the flat 10 shown above is paid
                                player.stats[35] -= 10;
                                gameMode = 66;
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Overlay 3 covers the panel in the list and colour modes, except on frames where
                // a mode asked to skip it.
                if (shopScreen != null && !skipOverlay && loadStage != 0
                        && (gameMode == 59 || gameMode == 62 || gameMode == 63 || gameMode > 39 && gameMode < 43)) {
                    int anim = shopScreen.frameIndex;
                    shopScreen.setAnimation(3);
                    shopScreen.paint(g);
                    shopScreen.setAnimation(anim);
                }
                // In modes 42 and 63, key 13, up or down leaves the colour step. In the list
                // modes, key 13 leaves the shop after restoring the look: Actor.restoreLook for
                // clothes, the saved style and colour for hair.
                if (gameMode != 40 && gameMode != 59 && gameMode != 62) {
                    if ((gameMode == 42 || gameMode == 63) && (keyState[13] < 0 || keyState[1] < 0 || keyState[2] < 0)) {
                        SoundManager.playOnce(3);
                        if (gameMode == 42) {
                            gameMode = 40;
                            loadStage = 0;
                        } else {
                            gameMode = 62;
                        }
                    }
                } else if (keyState[13] < 0) {
                    SoundManager.playOnce(3);
                    if (gameMode != 40 && gameMode != 59) {
                        if (gameMode == 62) {
                            player.stats[4] = stateData[15];
                            player.stats[5] = stateData[16];
                        }
                    } else {
                        Actor.restoreLook();
                    }
                    gameMode = 66;
                }
                if (gameMode == 66) {
                    // leaving the shop: release its resources one step per frame
                    if (gfxSets[4] != null) {
                        loadStage = 0;
                        gfxSets[4] = null;
                        uiSprites[13] = null;
                        uiSprites[14] = null;
                        uiSprites[15] = null;
                        uiSprites[16] = null;
                    } else if (loadStage == 1) {
                        Actor.reloadGraphics(true);
                    } else if (loadStage == 2) {
                        partSheets[0] = null;
                        partSheets[1] = null;
                    } else if (loadStage == 3) {
                        MapView.unloadObjects();
                    } else if (loadStage == 4) {
                        if (MapView.sheets[0] != null) {
                            MapView.sheets[0].releaseImages();
                            MapView.sheets[0].dispose();
                            MapView.sheets[0] = null;
                        }
                    } else if (loadStage == 5) {
                        for (int index = 3; index < MapView.sheets.length; index++) {
                            if (MapView.sheets[index] != null) {
                                MapView.sheets[index].releaseImages();
                                MapView.sheets[index].dispose();
                                MapView.sheets[index] = null;
                            }
                        }
                    } else if (loadStage == 6) {
                        MapView.unloadTiles();
                    } else if (loadStage == 7) {
                        SoundManager.reset();
                        currentLocation = savedLocation;
                        setState(12);
                        gameMode = 20;
                        nextMode = -1;
                        stateTimer = 0;
                        MapView.loadStep = 0;
                    }
                    // Step 7 changes the screen, so loadStage stays at 7 there.
                    if (loadStage != 7) {
                        loadStage++;
                    }
                }
                break;
            }
            // Options from the title. runMenu returns true when its back row is confirmed, which
            // rebuilds the main menu.
            case 23:
                if (runMenu(30, 2)) {
                    setState(10);
                    loadStage = -1;
                }
                g.setColor(8421504);
                g.setFont(largeFont);
                g.drawString(freeTrialStr[languageIndex], 2, 1, 20);
                break;
            // Credits. Pages are drawn one at a time into a 240 by 320 buffer and scrolled up;
            // loadStage is the scroll offset and gameMode the page.
            case 24: {
                if (loadStage == -1) {
                    // Starting at 640 makes the first frame load a page at once.
                    loadStage = 640;
                    gameMode = -1;
                    stateTimer = 0;
                    frameCounter = 0;
                    SoundManager.loadTable("/3", 2);
                    SoundManager.closeResource();
                    MapView.mapBuffer = Image.createImage(240, 320);
                    MapView.mapGraphics = MapView.mapBuffer.getGraphics();
                }
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                // A page has scrolled off when loadStage reaches 320 + its height. Pages alternate
                // between strings 0 and 1, each drawn once into mapBuffer, and frameCounter keeps
                // its height.
                if (loadStage >= 320 + frameCounter) {
                    stateTimer = 0;
                    loadStage = 0;
                    gameMode++;
                    if (gameMode == 2) {
                        gameMode = 0;
                    }
                    Graphics buffer;
                    (buffer = MapView.mapGraphics).setColor(0);
                    buffer.fillRect(0, 0, 240, 320);
                    String text = SoundManager.readString(gameMode);
                    font.layoutText(text);
                    frameCounter = SpriteSheet.textHeight;
                    font.drawString(buffer, text, 120, 0, 17, 0);
                }
                boolean holding = false;
                // pause the scrolling text while it is centred on screen
                if (stateTimer < 1500 && 320 - loadStage + frameCounter / 2 <= 160) {
                    // For a page 100 pixels high the hold starts when loadStage reaches 210, with
                    // the text's middle at y 160. Adding 83 per frame, the hold lasts 19 frames.
                    stateTimer += 83;
                    loadStage = 320 + frameCounter / 2 - 160;
                    holding = true;
                }
                font.drawString(g, SoundManager.readString(3), 238, 314, 40, 0);
                gfxSets[3].drawFrame(g, 31, 0, 223, 318, 0, 0, 0);
                g.setClip(0, 0, 240, 302);
                // The clip keeps the scrolling text above y 302, clear of the bottom label.
                g.drawImage(MapView.mapBuffer, 0, 320 - loadStage, Graphics.TOP | Graphics.LEFT);
                if (!holding) {
                    // Scrolls 5 pixels per frame.
                    loadStage += 5;
                }
                // Key 13 returns to the main menu, restores string table 1 and frees the buffer.
                if (keyState[13] < 0) {
                    loadStage = -1;
                    gameMode = -1;
                    stateTimer = -1;
                    setState(10);
                    SoundManager.loadTable("/3", 1);
                    SoundManager.closeResource();
                    MapView.mapBuffer = null;
                    MapView.mapGraphics = null;
                }
                break;
            }
            // Help: two pages (strings 754 and 755) cycled with key 14; key 13 returns to the main
            // menu.
            case 25: {
                short[] pages = {754, 755};
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                if (loadStage == -1) {
                    loadStage = 0;
                    SoundManager.loadTable("/3", 0);
                    SoundManager.closeResource();
                }
                font.drawString(g, Actor.wrapText(SoundManager.readString(pages[loadStage]), 192), 120, 160, 3, 0);
                font.drawString(g, SoundManager.readString(794), 238, 314, 40, 0);
                gfxSets[3].drawFrame(g, 31, 0, 223, 318, 0, 0, 0);
                font.drawString(g, SoundManager.readString(906), 1, 314, 36, 0);
                gfxSets[3].drawFrame(g, 31, 0, 17, 318, 0, 0, 0);
                if (keyState[14] < 0) {
                    loadStage++;
                    loadStage %= pages.length;
                }
                if (keyState[13] < 0) {
                    loadStage = -1;
                    setState(10);
                    SoundManager.loadTable("/3", 1);
                    SoundManager.closeResource();
                }
                break;
            }
            default:
                break;
        }
        // On every screen above 11 a 15 by 2 black strip is painted at the top-left corner.
        if (screenId > 11) {
            g.setColor(0);
            g.fillRect(0, 0, 15, 2);
        }
    }
	/**
	 * Time at the start of the current frame.
	 */
	static long currentTime;


	/**
	 * Read from /20 entry 4: [0] is the position in the preview sequence, and [1..] are the
	 * animation ids played in turn.
	 */
	static byte animFrames[];
	static byte selection = -1;
	static int stateCounter;

	// Per-key state: positive while held (frames held), negative once released

	PlayerCanvas()
	{
		// super(false) keeps key events coming to keyPressed and keyReleased. The shared pixel
		// buffer of 5571 ints and both key arrays of 15 are allocated before the first frame,
		// which starts on screen 0.
		super(false);

		setFullScreenMode(true);

		SpriteSheet.pixelBuffer = new int[5571];

		keyState = new byte[15];
		keyStates = new byte[15];

		setState(0);
	}

	/**
	 * Vibrates only when vibration is 1; any exception from the display is ignored.
	 */
	private static void vibrate(int duration)
	{
		if (vibration == 1)
		{
			try { Display.getDisplay(SoundManager.midlet).vibrate(duration); }
			catch (Exception e) { }
		}
	}

	// Draws text split into lines at each '|'
	private static void drawMultiline(Graphics g, String text, int x, int y, int lineHeight, int anchor)
	{
		// lineHeight is added for each '|': exitMessage's 15 lines, 17 pixels apart from y 23, end
		// at y 261.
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

	/**
	 * Called when the canvas is hidden. It suspends the loop, clears keys so none stay held, and
	 * stops the playing sound slot, arming resumeCountdown so sound resumes 3 frames after the
	 * game is shown again.
	 */
	@Override
	public final void hideNotify()
	{
		suspended = true;
		clearKeys();
		if (SoundManager.currentSlot >= 0)
			if (SoundManager.isStarted(SoundManager.currentSlot))
			{
				SoundManager.stopPlayer(SoundManager.currentSlot);
				resumeCountdown = 3;
			}
	}
	/**
	 * Called when the canvas is shown. The next frame repaints fully, keeps the creator's name and
	 * puts confirm boxes on button 0.
	 */
	@Override
	public final void showNotify()
	{
		drawing = true;
		PlayerCanvas.keepName = true;
		suspended = false;
		isPaused = true;
		frameTime = System.currentTimeMillis();
	}

	/**
	 * Game loop on its own thread, running until screenId goes negative. Afterwards sounds are
	 * stopped and cleared, resources are dropped and the MIDlet is destroyed.
	 */
	public final void run()
	{
		running = true;
		while (screenId >= 0)
		{
			// paint sets landscape while the screen is wider than 240. Returning to width 240
			// resumes through showNotify.
			if (this.getWidth() == 240 && landscape)
			{
				// Back to 240 wide, so the game restarts drawing with a full repaint.
				landscape = false;
				this.showNotify();
			}
			if (errorText != null)
			{
				stopMusic();
				errorText = null;
			}
			if (suspended)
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
				// Each frame is padded to at least 66 ms with 10 ms sleeps; a frame that already
				// took 1000 ms or more, or a clock that went backwards, skips the wait.
				frameStart = System.currentTimeMillis();
				if (!suspended)
				{
					if (resumeCountdown >= 0)
					{
						--resumeCountdown;
					}
					// Reaches 0 on the third frame after hideNotify set it to 3.
					if (resumeCountdown == 0)
					{
						SoundManager.resumePlayer(0);
					}
					renderFrame(getGraphics());
					this.flushGraphics();
				}
				long l = System.currentTimeMillis() - frameStart;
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
		SoundManager.queueStopAll();
		SoundManager.processQueue();
		SoundManager.clearAll();
		releaseResources();
		SoundManager.midlet.destroyApp(true);
	}

	/**
	 * Drops references for garbage collection and marks the game stopped (screenId -1, suspended).
	 */
	private static void releaseResources()
	{
		suspended = true;
		SoundManager.display = null;
		screenId = -1;
		loadStage = 0;
		MapView.reset();
		MapView.setActive(false);
		Actor.actorList.removeAllElements();
		dataBuffer = null;
		Actor.mapData = null;
		uiSprites = null;
		actors = null;
		actorSheets = null;
		actorSprites = null;
		partSheets = null;
		gfxSets = null;
		font = null;
		extraSprites = null;
		Actor.spriteData = null;
		Actor.itemData = null;
		Actor.menuData = null;
		background = null;
		background = null;
		SoundManager.stringOffsets = null;
		clothesPrices = null;
		Actor.dirTable = null;
		SoundManager.dataStream = null;
		extraSprites = null;
		actors = null;
		MapView.tileLayer = null;
		MapView.mapObjects = null;
		Actor.ownedTops = null;
		Actor.ownedBottoms = null;
		MapView.layerA = null;
		MapView.layerB = null;
		MapView.layerC = null;
		Actor.rules = null;
		Actor.stateTable = null;
		partMaps = null;
		partCounts = null;
		actors = null;
		MapView.tiles = null;
		MapView.tileData = null;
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
		MapView.tileData = null;
		MapView.shortLayers = null;
		MapView.triggers = null;
		MapView.palette = null;
		MapView.tiles = null;
		MapView.mask = null;
		MapView.cursor = null;
		Actor.pathData = null;
		MapView.cameraData = null;
		Actor.messages = null;
		saveData = null;
		actorSprites = null;
		MapView.scrollData = null;
		MapView.paths = null;
		upgradeTable = null;
		MapView.flags = null;
		MapView.animData = null;
		MapView.categories = null;
		MapView.objectTypes = null;
		MapView.heights = null;
		MapView.offsets = null;
		MapView.sizes = null;
		MapView.counts = null;
		MapView.links = null;
		MapView.names = null;
		MapView.indices = null;
		SpriteSheet.pixelBuffer = null;
		System.gc();
	}

	/**
	 * When the canvas is wider than 240 it suspends the game once (hideNotify) and draws helpText
	 * centred, 30 pixels per line. 4 lines on a 320 high canvas sit at y 105, 135, 165 and 195.
	 */
	public final void paint(Graphics g)
	{
		if (getWidth() > 240)
		{
			if (!landscape)
			{
				hideNotify();
			}
			landscape = true;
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
		// Early screens without a background get a black screen under the buffer.
		if (screenId < 9 && background == null)
		{
			g.setColor(0);
			g.setClip(0, 0, 240, 320);
			g.fillRect(0, 0, 240, 320);
		}
		// GameCanvas.paint shows the off-screen buffer; MicroEmulator's flushGraphics paints through here.
		if (!landscape)
		{
			super.paint(g);
		}
	}

	/**
	 * Draws one frame. renderScreen's exceptions are printed and do not stop the loop; the keys
	 * are aged and the sound queue processed every frame either way.
	 */
	private void renderFrame(Graphics g)
	{
		// running is set only once run starts, so frames are not drawn before that.
		if (!running)
		{
			return;
		}
		if (suspended)
		{
			return;
		}
		currentTime = System.currentTimeMillis();
		// frameDelta is the time since the previous frame, or since showNotify after a pause.
		frameDelta = currentTime - frameTime;
		frameTime = currentTime;
		animTimer += 1;
		try
		{
			PlayerCanvas.g = g;
			renderScreen();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Keys are aged after drawing, so renderScreen always reads the snapshot taken at the end
		// of the previous frame.
		updateKeys();
		SoundManager.processQueue();
		// drawing and isPaused last exactly one frame.
		drawing = false;
		isPaused = false;
	}

	/**
	 * Repeated press events for a held key are ignored. A new press sets the counter to 1, even if
	 * the key was released but not yet aged.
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
		// recorded in tappedKey.
		if (keyStates[key] > 0)
		{
			if (keyStates[key] == 1)
			{
				tappedKey = key;
			}
			keyStates[key] *= -1;
		}
	}

	// Maps a device key code to the game's key index
	private static byte mapKey(int keyCode)
	{
		// navKeyUsed describes only the latest key event.
		navKeyUsed = false;
		// Codes -6, -21 and 21 map to 14, and -7, -22 and 22 to 13. The number keys 48 to 57 and
		// 35/42 (Canvas.KEY_NUM0 to KEY_NUM9, KEY_POUND, KEY_STAR) map to indices 1 to 12, with 2,
		// 4, 6 and 8 doubling as 1, 3, 4 and 2. Any other code maps to 0.
		if (keyCode != -6 && keyCode != -21 && keyCode != 21)
		{
			if (keyCode != -7 && keyCode != -22 && keyCode != 22)
			{
				// Digit 5 returns before the abs checks, so it never sets navKeyUsed. A code of plus
				// or minus 5 does set it.
				if (keyCode == 53)
				{
					return 5;
				}
				int abs = Math.abs(keyCode);
				if (abs == 1)
				{
					navKeyUsed = true;
					return 1;
				}
				if (abs == 3)
				{
					navKeyUsed = true;
					return 3;
				}
				if (abs == 4)
				{
					navKeyUsed = true;
					return 4;
				}
				if (abs == 2)
				{
					navKeyUsed = true;
					return 2;
				}
				if (abs == 5)
				{
					navKeyUsed = true;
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
		// The snapshot is taken before aging, so a press shows as 1 in keyState on its first
		// frame.
		for (int i = 0; i < 15; i++)
		{
			keyState[i] = keyStates[i];
			if (i == 5)
			{
				// fire is true when key 5 went from idle to pressed since the last pass (1), or
				// was pressed and released in between (-1).
				fire = false;
				if (keyStates[i] == 1 || keyStates[i] == -1)
				{
					fire = true;
				}
			}
			// A released key (negative) goes back to 0 after one frame; a held key counts up to
			// 126.
			if (keyStates[i] != 0)
			{
				if (keyStates[i] < 0)
				{
					keyStates[i] = 0;
				}
				else if (keyStates[i] < 126)
				{
					keyStates[i]++;
					// Indices 13 and 14 are negated right after their first frame. A press reads
					// 1, then -2 on the next frame, then 0, even while the key is still held.
					if (i >= 13)
					{
						keyStates[i] *= -1;
					}
				}
			}
		}
	}

	/**
	 * Clears both the snapshot and the live counters, so no key stays held after the canvas is
	 * hidden.
	 */
	private static void clearKeys()
	{
		for (int i = 0; i < 15; i++)
		{
			keyState[i] = 0;
			keyStates[i] = 0;
		}
	}

	/**
	 * Draws frame 86 of uiSprites[17]'s sheet under the player and plays the player's sprite there
	 * in the player's palette. When an animation ends the next id from animFrames follows: with 5
	 * bytes, position 0 to 3 picks animFrames[1] to [4].
	 */
	private static void drawActor(Graphics g, int x, int y)
	{
		uiSprites[17].sheet.drawFrame(g, 86, 0, x, y, 0, 0, 0);
		SpriteNode node = actorSprites[0];
		// Node positions are kept shifted left by 8 bits
		node.x = x << 8;
		node.y = y << 8;
		node.sheet.palette = actors[0].attrs[15];
		node.paint(g);
		node.advance();
		if (node.isFrameDone())
		{
			// animFrames[0] is the current position in the sequence that follows it
			animFrames[0]++;
			animFrames[0] %= animFrames.length - 1;
			node.setAnimation(animFrames[animFrames[0] + 1]);
		}
	}


	public static int helpIndex = 0;


    /**
     * Fills one element of the layout being painted. h is the frame of uiSprites[7], or of
     * uiSprites[13]/[14] in the shop, and selected is the element number. Each branch either draws
     * directly or sets a string id (toolType), a literal string (textToDraw) or an icon of
     * gfxSets[1] (frameIdx), which the end of the method draws at (xFrac, yFrac). These are pixel
     * positions, shifted by 8 where sprites are placed.
     */
    static void drawItemInfo(Graphics graphics, int selected, int type, int selEnd,
            int xFrac, int yFrac)
    {
        int frameIdx = -1;
        int toolType = -1;
        String textToDraw = null;
        int h;
        // Screen 22 uses uiSprites[13]'s layout, except while a list row is being painted, when
        // stateData[0] is not -1.
        if(screenId == 22)
        {
            if(stateData[0] == -1)
                h = uiSprites[13].frameIndex;
            else
                h = uiSprites[14].frameIndex;
        } else
            h = uiSprites[7].frameIndex;
        boolean isSelected = false;
        // type 255 centres the text, selEnd 255 right-aligns it, and otherwise it is left-aligned,
        // in anchor values 17, 24 and 20.
        int textAlign;
        if(type == 255)
            textAlign = 17;
        else
        if(selEnd == 255)
            textAlign = 24;
        else
            textAlign = 20;
        graphics.setClip(0, 0, 240, 320);
        // Layout 24 has no dynamic elements.
        if(h != 24)
        {
            // Layout 25 is the bottom bar, laid out from the right. Its elements are labels and
            // icons that depend on the screen and mode.
            if(h == 25)
            {
                SpriteNode node = uiSprites[5];
                if(type == 255)
                    textAlign = 17;
                else
                if(selEnd == 255)
                    textAlign = 20;
                else
                    textAlign = 24;
                // this panel is laid out mirrored
                xFrac = 240 - xFrac;
                // nameEntry and walking pick which labels make sense at this moment.
                boolean nameEntry = screenId == 21 && loadStage == 63;
                boolean walking = nextMode == 0 || gameMode == 0 || nextMode == 21;
                if(gameMode != 25)
                {
                    switch(selected)
                    {
                    // Element 1 shows string 914 during name entry, and string 0 on the travel map
                    // or info pages outside sub-menu 77.
                    case 1: // '\001'
                        if(nameEntry)
                        {
                            toolType = 914;
                            break;
                        }
                        if((screenId == 20 || screenId == 19) && gameMode != 77)
                            toolType = 0;
                        break;

                    // Element 2 outside the map, info pages and name entry draws uiSprites[10]. In
                    // menus it adds string 0 and an icon; in play it restarts uiSprites[5]'s
                    // animation there.
                    case 2: // '\002'
                        if(screenId != 20 && !nameEntry && screenId != 19)
                        {
                            if(screenId != 21 && gameMode != 67)
                            {
                                uiSprites[10].setAnimation(3);
                                uiSprites[10].x = xFrac << 8;
                                uiSprites[10].y = yFrac << 8;
                                uiSprites[10].paint(graphics);
                                if(screenId == 22 || gameMode == 3 || gameMode == 4 || gameMode == 34 || gameMode == 16)
                                {
                                    font.drawString(graphics, SoundManager.readString(0), 238, yFrac - 8, 40, 0);
                                    node.sheet.drawFrame(graphics, 31, 0, xFrac, yFrac, 0, 0, 0);
                                    break;
                                }
                                node.frameIndex = -1;
                                node.setAnimation(0);
                                node.x = xFrac << 8;
                                node.y = yFrac << 8;
                                node.paint(graphics);
                            }
                            break;
                        }
                        if(gameMode != 77)
                            node.sheet.drawFrame(graphics, 31, 0, xFrac, yFrac, 0, 0, 0);
                        break;

                    // Element 3 is hidden during play outside walking modes. On the info pages,
                    // outside sub-menu 77, it shows only on page 27 with contacts listed and a
                    // meeting place available, the same test that opens menu 77.
                    case 3: // '\003'
                        if(gameMode != 67 && !walking && screenId == 12 || (gameMode != 27 || noContacts || MapView.progress[31] != 0
                                || (Actor.locationOpen[14] != 1 || Actor.usedItems[14]) && Actor.locationOpen[7] != 1 && Actor.locationOpen[28] != 1) && gameMode != 77
                                && screenId == 20)
                            break;
                        node.sheet.drawFrame(graphics, 31, 0, xFrac, yFrac, 0, 0, 0);
                        break;

                    // Element 4's label depends on the screen: 401 on the map, 849 or 848 in the
                    // creator, 874 on page 27 when a meeting can be set, 849 in modes 77 and 67,
                    // and 796 while walking in play.
                    case 4: // '\004'
                        if(screenId == 19) toolType = 401;
                        else if(screenId == 21 && loadStage == 63) toolType = 849;
                        else if(screenId == 21) toolType = 848;
                        else if(gameMode == 27 && MapView.progress[31] == 0)
                        {
                            if((Actor.locationOpen[14] == 1 || Actor.locationOpen[7] == 1 || Actor.locationOpen[28] == 1) && !noContacts)
                                toolType = 874;
                        } else
                        if(gameMode == 77) toolType = 849;
                        else if(gameMode == 67) toolType = 849;
                        else
                        if(screenId != 20 && walking)
                            toolType = 796;
                        break;

                    default:
                        break;
                    }
                }
            } else
            if(h == 27 && selected == 1)
                frameIdx = 39;
            else
            if(h == 29 && selected == 2)
                frameIdx = 40;
            else
            if(h == 26 && selected == 2)
                frameIdx = Actor.iconIndex & 0xff;
            else
            if(h == 47)
            {
                // Layout 47 is the game-load screen: element 2 draws the background, 3 the player,
                // and 4 the status message.
                switch(selected)
                {
                case 2: // '\002'
                    graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                    break;

                case 3: // '\003'
                    // The player preview needs its images loaded, so it is skipped until they
                    // exist.
                    if(screenId != 11 && !MapView.isHidden)
                    {
                        SpriteNode spr1 = actorSprites[0];
                        if(spr1.sheet.images != null && spr1.sheet.images[0] != null)
                        {
                            uiSprites[17].sheet.drawFrame(graphics, 86, 0, xFrac, yFrac, 0, 0, 0);
                            spr1.setAnimation(0);
                            spr1.x = xFrac << 8;
                            spr1.y = yFrac << 8;
                            // sheet.palette picks the row of sheet.colors used for drawing; the same
                            // field is read as a palette index in the player colour swatch case.
                            spr1.sheet.palette = actors[0].attrs[15];
                            spr1.paint(graphics);
                        }
                    }
                    break;

                case 4: // '\004'
                    if(Actor.message != null)
                    {
                        // With flag bit 0x100 set and tutorialPhase 0, string 919 replaces the message.
                        // The text is centred at x 120, the middle of the screen.
                        if((Actor.statusFlags & 0x100) == 256 && tutorialPhase == 0)
                            textToDraw = Actor.wrapText(SoundManager.readString(919), 215);
                        else
                            textToDraw = Actor.wrapText(Actor.message, 215);
                        textAlign = 17;
                        xFrac = 120;
                    }
                    break;

                default:
                    break;
                }
            } else
            if(h == 48)
            {
                // Layout 48, element 5: wrapped string 820.
                if(selected == 5)
                {
                    isSelected = true;
                    textToDraw = Actor.wrapText(SoundManager.readString(820), 229);
                }
            } else
            if(h == 49)
            {
                // Layout 49 labels the start choices: 821 for element 0, then 822 and up for
                // gender 0 or 931 and up for gender 1.
                if(selected > 0)
                    if(actors[0].stats[0] == 0)
                        toolType = 822 + (selected - 1);
                    else
                        toolType = 931 + (selected - 1);
                else
                    toolType = 821;
            } else
            if(h == 50)
            {
                // Layout 50 shows the player 21 pixels above the anchor.
                if(selected == 1)
                    drawActor(graphics, xFrac, yFrac - 21);
            } else
            if(h == 51)
            {
                // Layout 51, element 2: wrapped string 828.
                if(selected == 2)
                    textToDraw = Actor.wrapText(SoundManager.readString(828), 229);
            } else
            {
                // Remaining layouts are resolved by screen and mode.
                switch(screenId)
                {
                // Travel map elements: 1 is the title string 862, 2 the time-of-day icon, and from
                // 3 up the area markers.
                case 19: // '\023'
                    isSelected = false;
                    switch(selected)
                    {
                    case 1: // '\001'
                        toolType = 862;
                        break;

                    case 2: // '\002'
                    {
                        int icon = 1;
                        if(MapView.isMorning())
                            icon = 0;
                        else
                        if(MapView.isNight())
                            icon = 3;
                        else
                        if(MapView.isEvening())
                            icon = 2;
                        gfxSets[5].drawFrame(graphics, icon, 0, xFrac, yFrac, 0, 0, 0);
                        break;
                    }

                    case 10: // '\n'
                        break;

                    // Element n is area n - 3. Its frame is 23 when highlighted, 24 blinking for
                    // Actor.targetLoc, 96 from gfxSets[1] when no location there is open and
                    // unlocked, and 22 otherwise. Extra marks show the current area (8 of 12
                    // frames), the start area (2 once progress[0] reaches 30, else 0) and the
                    // meeting area.
                    default:
                    {
                        int frame = 22;
                        int subFrame = 0;
                        int activeCount = 0;
                        // count the unlocked, active entries at this location
                        for(int j = 0; j < 39; j++)
                            if(Actor.locationArea[j] == selected - 3 && Actor.locationOpen[j] == 1 && Actor.unlockedFlags[j] == 1)
                                activeCount++;

                        // The count covers locations 0 to 38.
                        if(loadStage == selected - 3)
                            frame = 23;
                        else
                        if(Actor.targetLoc == selected - 3)
                        {
                            subFrame = frameCounter % 12 < 6 ? 0 : 1;
                            frame = 24;
                        } else
                        if(activeCount == 0)
                            frame = 96;
                        if(frame == 96)
                            gfxSets[1].drawFrame(graphics, 96, 0, xFrac, yFrac, 0, 0, 0);
                        else
                            gfxSets[0].drawFrame(graphics, frame, subFrame, xFrac, yFrac, 0, 0, 0);
                        if(frame == 24)
                            gfxSets[1].drawFrame(graphics, 88, subFrame, xFrac, yFrac, 0, 0, 0);
                        if(frame == 23)
                        {
                            // The cursor arrow stands at the top centre of the highlighted marker,
                            // moving from animation 2 to 3 once 2 has played.
                            int[] bounds = {0, 0, 0, 0};
                            gfxSets[0].getAnimationFrameRect(bounds, frame, 0, xFrac << 8, yFrac << 8, 0, 0, 0);
                            SpriteNode marker = uiSprites[2];
                            marker.x = (bounds[0] + bounds[2]) / 2;
                            marker.y = bounds[1];
                            marker.paint(graphics);
                            marker.advance();
                            if(marker.frameIndex == 2 && marker.isFrameDone())
                                marker.setAnimation(3);
                        }
                        if(selected - 3 == Actor.locationArea[currentLocation] && animTimer % 12L < 8L)
                            gfxSets[0].drawFrame(graphics, 26, 0, xFrac, yFrac, 0, 0, 0);
                        if(MapView.progress[0] >= 30 && selected - 3 == 2 || MapView.progress[0] < 30 && selected - 3 == 0)
                            gfxSets[0].drawFrame(graphics, 25, 0, xFrac, yFrac, 0, 0, 0);
                        if(MapView.progress[25] != -1)
                        {
                            byte meetingLocation = MapView.progress[24];
                            if(selected - 3 == Actor.locationArea[meetingLocation])
                                gfxSets[1].drawFrame(graphics, 94, 0, xFrac, yFrac, 0, 0, 0);
                        }
                        break;
                    }
                    }
                    break;

                // Info page elements, by page.
                case 20: // '\024'
                {
                    Actor actor = actors[0];
                    switch(gameMode)
                    {
                    // Page 24: string 859, string 860 with the name of actors[4], the status
                    // message centred at x 112, and Actor.images[3] centred on the anchor.
                    case 24: // '\030'
                        if(h == 13)
                        {
                            switch(selected)
                            {
                            case 12: // '\f'
                                toolType = 859;
                                break;

                            case 13: // '\r'
                                isSelected = true;
                                textToDraw = SoundManager.readString(860) + " " + SoundManager.readString(actors[4].stats[1]);
                                break;

                            case 14: // '\016'
                                isSelected = true;
                                Actor.wrapText(Actor.message, 240 - xFrac * 2);
                                textAlign = 17;
                                xFrac = 112;
                                textToDraw = Actor.wrapText(Actor.message, 212);
                                break;

                            case 15: // '\017'
                            {
                                Image image = Actor.images[3];
                                graphics.drawImage(image, xFrac - image.getWidth() / 2, yFrac - image.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                                break;
                            }

                            default:
                                break;
                            }
                        }
                        break;

                    // Page 25: the candidate's name and picture, its description string 806 + 2 *
                    // index, and the prompt string.
                    case 25: // '\031'
                        if(h == 15)
                        {
                            // stateData[0] picks one of the actors after actors[0], so it must
                            // be at least 0 here.
                            Actor act = actors[1 + stateData[0]];
                            isSelected = true;
                            switch(selected)
                            {
                            case 14: // '\016'
                                isSelected = false;
                                toolType = 856;
                                break;

                            case 15: // '\017'
                                toolType = act.stats[1];
                                break;

                            case 16: // '\020'
                                // String 857 appears only when stateData[2..4] sum to 3, and
                                // 858 otherwise.
                                if(stateData[2] + stateData[3] + stateData[4] == 3)
                                {
                                    toolType = 857;
                                    break;
                                }
                                toolType = 858;
                                break;

                            case 17: // '\021'
                            {
                                Image image = Actor.images[stateData[0]];
                                graphics.drawImage(image, xFrac - image.getWidth() / 2, yFrac - image.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                                break;
                            }

                            case 18: // '\022'
                                textToDraw = Actor.wrapText(SoundManager.readString(806 + stateData[0] * 2), 240 - xFrac * 2);
                                break;

                            default:
                                break;
                            }
                        }
                        break;

                    case 26: // '\032'
                    {
                        // Three four-row bands map selected onto menuCache, offset by
                        // stateData[0]. For example, selected 22 with stateData[0] = 1
                        // gives entry 23, then 3 after removing the band base. menuCache must hold
                        // at least stateData[0]+4 entries.
                        int entry = selected + stateData[0];
                        // Stat names are string 180 + stat index.
                        if(selected >= 20 && selected <= 23)
                        {
                            entry -= 20;
                            toolType = 180 + statIndices[entry];
                            break;
                        }
                        if(selected >= 24 && selected <= 27)
                        {
                            entry -= 24;
                            MapView.drawItemIcon(graphics, statIndices[entry], xFrac, yFrac, 5);
                            break;
                        }
                        if(selected >= 33 && selected <= 36)
                        {
                            entry -= 33;
                            isSelected = true;
                            textToDraw = Integer.toString(actor.stats[statIndices[entry]]);
                            break;
                        }
                        switch(selected)
                        {
                        case 19: // '\023'
                            textToDraw = playerName;
                            break;

                        // Icon 84 + stats[0] shows gender 0 or 1.
                        case 28: // '\034'
                            frameIdx = 84 + actor.stats[0];
                            break;

                        case 29: // '\035'
                            frameIdx = 79;
                            break;

                        case 30: // '\036'
                            frameIdx = 92;
                            break;

                        case 31: // '\037'
                            frameIdx = 62;
                            break;

                        case 32: // ' '
                            frameIdx = 95;
                            break;

                        // Money is formatted from stats[35].
                        case 37: // '%'
                            isSelected = true;
                            textToDraw = MapView.formatMoney(actor.stats[35]);
                            break;

                        case 38: // '&'
                            toolType = 886;
                            break;

                        case 39: // '\''
                            textToDraw = Integer.toString(actor.stats[36]);
                            break;

                        case 40: // '('
                            textToDraw = Integer.toString(actor.stats[37]);
                            break;

                        case 41: // ')'
                            textToDraw = Integer.toString(actor.stats[38]);
                            break;

                        // Element 42 draws frame 0 of the player's sheet in the player's palette.
                        case 42: // '*'
                            actorSprites[0].sheet.palette = actor.attrs[15];
                            actorSprites[0].sheet.drawFrame(graphics, 0, 0, xFrac, yFrac, 0, 0, 0);
                            break;

                        default:
                            break;
                        }
                        break;
                    }

                    // Page 27: labels for layout 20, and otherwise per-row fields of the contact
                    // in row stateData[0].
                    case 27: // '\033'
                    {
                        if(h == 20)
                        {
                            isSelected = true;
                            switch(selected)
                            {
                            case 8: // '\b'
                                isSelected = false;
                                toolType = 802;
                                break;

                            case 9: // '\t'
                                toolType = 873;
                                break;

                            case 10: // '\n'
                                toolType = 803;
                                break;

                            default:
                                break;
                            }
                            break;
                        }
                        // Actor.contacts maps the selected position to an actors index, so the list
                        // can be shown in a different order from the array.
                        Actor act = actors[Actor.contacts[stateData[0]]];
                        switch(selected)
                        {
                        // Gender icon, name (highlighted in layout 21) and portrait of the
                        // contact.
                        case 3: // '\003'
                            frameIdx = 84 + act.stats[0];
                            break;

                        case 4: // '\004'
                            if(h == 21)
                                isSelected = true;
                            toolType = act.stats[1];
                            break;

                        case 5: // '\005'
                            Actor.paintActor(graphics, act, xFrac, yFrac);
                            break;

                        default:
                            break;
                        }
                        break;
                    }

                    default:
                        break;
                    }
                    break;
                }

                // Creator elements. Numbers are shown from 1 (stats[4] + 1, stats[6] + 1), and
                // stats[8] + 2 because it starts at -1. Swatches sample column 2 or 5 of the part
                // sheet's colour row.
                case 21: // '\025'
                {
                    Actor actor = actors[0];
                    int baseFrame = 7 + actor.stats[0] * 2;
                    int charIndex = (baseFrame - 7) / 2;
                    if(h == 33)
                    {
                        switch(selected)
                        {
                        case 25: // '\031'
                            toolType = 814;
                            break;

                        case 27: // '\033'
                            toolType = 180;
                            break;

                        case 29: // '\035'
                            toolType = 181;
                            break;

                        case 30: // '\036'
                            frameIdx = 84 + actor.stats[0];
                            break;

                        case 31: // '\037'
                            textToDraw = playerName;
                            break;

                        case 33: // '!'
                            toolType = 884;
                            break;

                        case 35: // '#'
                            textToDraw = "" + (actor.stats[4] + 1);
                            break;

                        case 36: // '$'
                            textToDraw = "" + (actor.stats[6] + 1);
                            break;

                        case 37: // '%'
                            textToDraw = "" + (actor.stats[8] + 2);
                            break;

                        case 38: // '&'
                            graphics.setColor(partSheets[charIndex][5].colors[actor.stats[5]][2]);
                            graphics.fillRect(xFrac, yFrac, 23, 12);
                            break;

                        case 39: // '\''
                            graphics.setColor(partSheets[charIndex][2].colors[actor.stats[7]][5]);
                            graphics.fillRect(xFrac, yFrac, 23, 12);
                            break;

                        case 40: // '('
                            graphics.setColor(partSheets[charIndex][4].colors[actor.stats[9]][5]);
                            graphics.fillRect(xFrac, yFrac, 23, 12);
                            break;

                        case 42: // '*'
                            toolType = 192;
                            break;

                        case 43: // '+'
                            graphics.setColor(colorPalette[actor.stats[12]]);
                            graphics.fillRect(xFrac, yFrac, 23, 12);
                            break;

                        default:
                            break;
                        }
                        break;
                    }
                    // The live preview plays the player's sprite and cycles through animFrames
                    // like drawActor.
                    if(h == 34 && selected == 1 || h == 41 && selected == 2)
                    {
                        SpriteNode spr1 = actorSprites[0];
                        spr1.x = xFrac << 8;
                        spr1.y = yFrac << 8;
                        spr1.sheet.palette = actor.attrs[15];
                        spr1.paint(graphics);
                        spr1.advance();
                        if(spr1.isFrameDone())
                        {
                            // cycle through the preview animation list
                            animFrames[0]++;
                            animFrames[0] %= animFrames.length - 1;
                            spr1.setAnimation(animFrames[animFrames[0] + 1]);
                        }
                        break;
                    }
                    // Rows 0 to 2 show their own labels; the colour rows use layouts 44 and 45.
                    if(loadStage == 0)
                    {
                        isSelected = true;
                        if(selected == 2)
                        {
                            toolType = 180;
                            break;
                        }
                        if(selected == 3)
                            frameIdx = 84 + actor.stats[0];
                        break;
                    }
                    if(loadStage != 1 && loadStage != 63)
                    {
                        if(loadStage == 2)
                        {
                            isSelected = true;
                            toolType = 884;
                            break;
                        }
                        if(h == 44)
                        {
                            if(selected == 5)
                            {
                                graphics.setColor(partSheets[charIndex][5].colors[actor.stats[5]][2]);
                                graphics.fillRect(xFrac, yFrac, 23, 12);
                                break;
                            }
                            if(selected == 6)
                            {
                                graphics.setColor(partSheets[charIndex][2].colors[actor.stats[7]][5]);
                                graphics.fillRect(xFrac, yFrac, 23, 12);
                                break;
                            }
                            if(selected == 7)
                            {
                                graphics.setColor(partSheets[charIndex][4].colors[actor.stats[9]][5]);
                                graphics.fillRect(xFrac, yFrac, 23, 12);
                            }
                            break;
                        }
                        if(h == 45)
                        {
                            if(selected == 3)
                            {
                                graphics.setColor(colorPalette[actor.stats[12]]);
                                graphics.fillRect(xFrac, yFrac, 23, 12);
                                break;
                            }
                            if(selected == 4)
                            {
                                isSelected = true;
                                toolType = 192;
                            }
                        }
                        break;
                    }
                    // Rows 1 and name entry show string 181 and the name.
                    isSelected = true;
                    if(selected == 2)
                    {
                        toolType = 181;
                        break;
                    }
                    if(selected == 3)
                        textToDraw = playerName;
                    break;
                }

                // Shop elements, by mode.
                case 22: // '\026'
                {
                    Actor actor = actors[0];
                    int baseFrame = 7 + actor.stats[0] * 2;
                    int charIndex = (baseFrame - 7) / 2;
                    // cursorSlot is the list slot under the cursor.
                    int cursorSlot = stateData[1];
                    switch(gameMode)
                    {
                    case 40: // '('
                    case 41: // ')'
                    case 42: // '*'
                    case 56: // '8'
                    case 59: // ';'
                    case 60: // '<'
                    case 62: // '>'
                    case 63: // '?'
                    case 64: // '@'
                    {
                        // stateData[2] picks one of two columns; 0 is the first.
                        boolean firstColumn = stateData[2] == 0;
                        // stateData[0] at -1 means the whole panel is being painted; any other
                        // value means one list row is being painted, handled by the per-row branch
                        // further down.
                        if(stateData[0] == -1)
                        {
                            if(h == 2)
                            {
                                switch(selected)
                                {
                                case 10: // '\n'
                                    for(int row = 0; row < 9; row++)
                                    {
                                        int anim = 9;
                                        int slot;
                                        // Slot is the row plus 9 per page. The row equal to
                                        // stateData[1] is the cursor and uses anim 11. Its
                                        // pixel position is kept in stateData[6] and [7]. Rows
                                        // are 22 pixels apart.
                                        if((slot = row + stateData[3] * 9) == stateData[1])
                                        {
                                            // highlight the cursor row and remember where it was drawn
                                            anim = 11;
                                            stateData[6] = xFrac;
                                            stateData[7] = yFrac + row * 22;
                                        }
                                        // Mode 59's list has filteredCount + 1 rows, slots 0 to
                                        // filteredCount.
                                        if(slot <= filteredCount)
                                        {
                                            SpriteNode sprite = uiSprites[14];
                                            sprite.setAnimation(anim);
                                            sprite.x = xFrac << 8;
                                            sprite.y = yFrac + row * 22 << 8;
                                            // While a row is painted, stateData[0] holds that
                                            // row's index. This method reads it in two places: a
                                            // non -1 value picks uiSprites[14] at the top, and the
                                            // per-row branch below takes the row from it. It must
                                            // be set back to -1 after the loop so later calls take
                                            // the list path again.
                                            stateData[0] = row;
                                            sprite.paint(graphics);
                                        }
                                    }
                                    stateData[0] = -1;
                                    // A reload only happens when stateData[5] is exactly 2.
                                    // Slot 0 reloads index 0; other slots reload
                                    // ownedClothes[slot-1]+1. For example, slot 3 with ownedClothes[2]
                                    // = 7 reloads 8.
                                    if(stateData[5] >= 2 && stateData[5] == 2)
                                    {
                                        if(cursorSlot == 0)
                                            reloadAssets(0);
                                        else
                                            reloadAssets(ownedClothes[cursorSlot - 1] + 1);
                                    }
                                    break;

                                default:
                                    break;
                                }
                                break;
                            }
                            if(h == 1)
                            {
                                switch(selected)
                                {
                                case 12: // '\f'
                                    for(int row = 0; row < 9; row++)
                                    {
                                        int slot;
                                        int anim;
                                        if((slot = row + stateData[3] * 9) == stateData[1])
                                        {
                                            anim = 11;
                                            stateData[6] = xFrac;
                                            stateData[7] = yFrac + row * 22;
                                        } else
                                        {
                                            anim = 10;
                                        }
                                        // Only slots below actors[0].attrs[1] are drawn
                                        // here.
                                        if(slot <= actors[0].attrs[1] - 1)
                                        {
                                            SpriteNode sprite = uiSprites[14];
                                            sprite.setAnimation(anim);
                                            sprite.x = xFrac << 8;
                                            sprite.y = yFrac + row * 22 << 8;
                                            stateData[0] = row;
                                            sprite.paint(graphics);
                                        }
                                    }
                                    stateData[0] = -1;
                                    break;

                                case 13: // '\r'
                                    if(stateData[5] >= 2 && stateData[5] == 2)
                                        reloadAssets(cursorSlot);
                                    break;

                                case 14: // '\016'
                                    if(gameMode == 63)
                                    {
                                        stateData[0] = 1;
                                        SpriteNode sprite = uiSprites[14];
                                        sprite.setAnimation(14);
                                        sprite.x = xFrac << 8;
                                        sprite.y = yFrac << 8;
                                        sprite.paint(graphics);
                                        stateData[0] = -1;
                                    }
                                    break;

                                case 15: // '\017'
                                    if(gameMode != 63)
                                    {
                                        int colorIndex = actor.stats[5];
                                        graphics.setColor(partSheets[charIndex][5].colors[colorIndex][2]);
                                        graphics.fillRect(xFrac, yFrac, 23, 12);
                                    }
                                    break;

                                case 16: // '\020'
                                    isSelected = true;
                                    toolType = 850;
                                    break;

                                case 17: // '\021'
                                    frameIdx = 79;
                                    break;

                                case 18: // '\022'
                                    isSelected = true;
                                    textToDraw = MapView.formatMoney(10);
                                    break;

                                case 20: // '\024'
                                    isSelected = true;
                                    toolType = 170;
                                    break;

                                default:
                                    break;
                                }
                                break;
                            }
                            if(h == 0)
                            {
                                switch(selected)
                                {
                                case 12: // '\f'
                                    for(int row = 0; row < 9; row++)
                                    {
                                        int anim = 9;
                                        int slot;
                                        if((slot = row + stateData[3] * 9) == stateData[1])
                                        {
                                            anim = 11;
                                            stateData[6] = xFrac;
                                            stateData[7] = yFrac + row * 22;
                                        } else
                                        if(slot == 0 || firstColumn && Actor.findSlot(slot - 1, -1) != -1
                                                || !firstColumn && Actor.findSlot(-1, slot - 1) != -1)
                                        {
                                            anim = 10;
                                        }
                                        // Only slots below stateData[4] are drawn here.
                                        if(slot < stateData[4])
                                        {
                                            SpriteNode sprite = uiSprites[14];
                                            sprite.setAnimation(anim);
                                            sprite.x = xFrac << 8;
                                            sprite.y = yFrac + row * 22 << 8;
                                            stateData[0] = row;
                                            sprite.paint(graphics);
                                        }
                                    }
                                    stateData[0] = -1;
                                    break;

                                case 13: // '\r'
                                    if(stateData[5] >= 2 && stateData[5] == 2)
                                        reloadAssets(cursorSlot);
                                    break;

                                case 14: // '\016'
                                    if(gameMode == 42)
                                    {
                                        stateData[0] = 1;
                                        SpriteNode sprite = uiSprites[14];
                                        sprite.setAnimation(14);
                                        sprite.x = xFrac << 8;
                                        sprite.y = yFrac << 8;
                                        sprite.paint(graphics);
                                        stateData[0] = -1;
                                    }
                                    break;

                                case 15: // '\017'
                                    if(gameMode != 42)
                                    {
                                        int slotId;
                                        if(stateData[2] == 0)
                                            slotId = Actor.findSlot(cursorSlot - 1, -1);
                                        else
                                            slotId = Actor.findSlot(-1, cursorSlot - 1);
                                        if(slotId == -1)
                                        {
                                            if(stateData[2] == 0)
                                                slotId = actor.stats[7];
                                            else
                                                slotId = actor.stats[9];
                                        }
                                        graphics.setColor(partSheets[charIndex][2].colors[slotId & 0xff][5]);
                                        graphics.fillRect(xFrac, yFrac, 23, 12);
                                    }
                                    break;

                                case 16: // '\020'
                                    isSelected = true;
                                    toolType = 850;
                                    break;

                                case 17: // '\021'
                                    frameIdx = 79;
                                    break;

                                case 18: // '\022'
                                    isSelected = true;
                                    if(stateData[1] != 0)
                                    {
                                        // frameData is indexed as
                                        // [actors[0].stats[0]][stateData[2]][slot]. Slot
                                        // 0 has no entry used here and shows label 0 instead.
                                        textToDraw = MapView.formatMoney(clothesPrices[actors[0].stats[0]][stateData[2]][stateData[1]]);
                                        break;
                                    }
                                    textToDraw = MapView.formatMoney(0);
                                    break;

                                case 19: // '\023'
                                {
                                    int slot;
                                    if((slot = stateData[1]) > 0)
                                    {
                                        int slotId;
                                        if(stateData[2] == 0)
                                            slotId = Actor.findSlot(slot - 1, -1);
                                        else
                                            slotId = Actor.findSlot(-1, slot - 1);
                                        if(slotId != -1)
                                            toolType = 851;
                                    }
                                    break;
                                }

                                default:
                                    break;
                                }
                                break;
                            }
                            if(h == 3)
                            {
                                if(selected == 1)
                                    drawActor(graphics, xFrac, yFrac);
                                break;
                            }
                            if(h != 4 && h != 6)
                                break;
                            isSelected = true;
                            toolType = 852 + (selected - 1);
                            break;
                        }
                        if(h == 14)
                        {
                            if(selected == 3)
                            {
                                // Only modes 42 and 63 set a colour here. In mode 42 the set index
                                // comes from stateData[10].
                                if(gameMode == 42)
                                    graphics.setColor(partSheets[charIndex][2].colors[stateData[10]][5]);
                                else
                                if(gameMode == 63)
                                    graphics.setColor(partSheets[charIndex][5].colors[actor.stats[5]][2]);
                                graphics.fillRect(xFrac, yFrac, 23, 12);
                            }
                            break;
                        }
                        // stateData[0] is the row set by the list loop, and stateData[3]
                        // the page of 9 rows. For example, page 2, row 4 gives slot 22.
                        int row = stateData[0];
                        int slot = stateData[3] * 9 + row;
                        isSelected = true;
                        // Slot 0 always shows string 854. In modes 59 and 60 other slots show
                        // ownedClothes[slot-1]; in the other list modes they show slot-1 with string
                        // 855 or 184.
                        if(gameMode == 59 || gameMode == 60)
                        {
                            if(slot == 0)
                                toolType = 854;
                            else
                                textToDraw = SoundManager.readString(855) + " " + ownedClothes[slot - 1];
                            break;
                        }
                        if(gameMode != 62 && gameMode != 64 && gameMode != 63)
                        {
                            if(slot == 0)
                            {
                                toolType = 854;
                                break;
                            }
                            textToDraw = SoundManager.readString(855) + " " + (slot - 1);
                            break;
                        }
                        if(slot == 0)
                        {
                            toolType = 854;
                            break;
                        }
                        textToDraw = SoundManager.readString(184) + " " + (slot - 1);
                        break;
                    }

                    case 48: // '0'
                    case 49: // '1'
                        if(h == 16)
                        {
                            switch(selected)
                            {
                            case 6: // '\006'
                            {
                                uiSprites[17].sheet.drawFrame(graphics, 86, 0, xFrac, yFrac, 0, 0, 0);
                                SpriteNode spr1 = MapView.objectSprites[MapView.selectedItem];
                                spr1.x = xFrac << 8;
                                spr1.y = yFrac << 8;
                                int[] bounds = spr1.getBounds();
                                // stand the sprite centred on the slot
                                spr1.x -= bounds[0] - (xFrac << 8);
                                spr1.y -= bounds[1] - (yFrac << 8);
                                spr1.x -= (bounds[2] - bounds[0]) / 2;
                                spr1.y -= bounds[3] - bounds[1];
                                spr1.y += 3584;
                                spr1.paint(graphics);
                                break;
                            }

                            case 8: // '\b'
                                isSelected = true;
                                toolType = 850;
                                break;

                            case 9: // '\t'
                                frameIdx = 79;
                                break;

                            case 10: // '\n'
                                isSelected = true;
                                textToDraw = MapView.formatMoney(stateData[19]);
                                break;

                            default:
                                break;
                            }
                            break;
                        }
                        if(h == 19)
                        {
                            switch(selected)
                            {
                            case 3: // '\003'
                            {
                                SpriteNode spr1 = MapView.objectSprites[MapView.selectedItem];
                                int paletteIndex = spr1.sheet.palette;
                                graphics.setColor(spr1.sheet.colors[paletteIndex][1]);
                                graphics.fillRect(xFrac, yFrac, 23, 12);
                                break;
                            }

                            default:
                                break;
                            }
                        }
                        break;

                    case 53: // '5'
                    case 54: // '6'
                    {
                        SpriteSheet sheet = MapView.sheets[0];
                        if(h == 16)
                        {
                            switch(selected)
                            {
                            case 6: // '\006'
                            {
                                // outfitData holds 4 unsigned bytes per animIndex: wall frame, wall
                                // colour set, floor frame, floor colour set. For animIndex 3 these
                                // are bytes 12 to 15. The & 0xff reads them as 0..255.
                                int floorFrame = outfitData[MapView.animIndex * 4 + 2] & 0xff;
                                sheet.palette = outfitData[MapView.animIndex * 4 + 3] & 0xff;
                                int[] offsets = {-22, 0, -22, 22, -44, 11, 0, 11};
                                for(int j = 0; j < 4; j++)
                                    sheet.drawFrame(graphics, floorFrame, xFrac + offsets[j * 2 + 0],
                                            yFrac + offsets[j * 2 + 1], 0, 0, 0);

                                int wallFrame = outfitData[MapView.animIndex * 4 + 0] & 0xff;
                                sheet.palette = outfitData[MapView.animIndex * 4 + 1] & 0xff;
                                sheet.drawFrame(graphics, wallFrame, xFrac - 22, yFrac - 11, 0, 0, 0);
                                sheet.drawFrame(graphics, wallFrame, xFrac - 44, yFrac - 11 + 11, 0, 0, 0);
                                sheet.drawFrame(graphics, wallFrame + 1, xFrac, yFrac - 11, 0, 0, 0);
                                sheet.drawFrame(graphics, wallFrame + 1, xFrac + 22, yFrac - 11 + 11, 0, 0, 0);
                                break;
                            }

                            case 8: // '\b'
                                isSelected = true;
                                toolType = 850;
                                break;

                            case 9: // '\t'
                                frameIdx = 79;
                                break;

                            case 10: // '\n'
                                isSelected = true;
                                textToDraw = MapView.formatMoney(stateData[16]);
                                break;

                            default:
                                break;
                            }
                            break;
                        }
                        if(h == 19)
                        {
                            switch(selected)
                            {
                            case 3: // '\003'
                            {
                                int colorComponentId = 1;
                                if(gameMode == 54)
                                    colorComponentId = 3;
                                graphics.setColor(sheet.colors[outfitData[MapView.animIndex * 4 + colorComponentId] & 0xff][2]);
                                graphics.fillRect(xFrac, yFrac, 23, 12);
                                break;
                            }

                            default:
                                break;
                            }
                        }
                        break;
                    }

                    default:
                        break;
                    }
                    break;
                }

                default:
                    break;
                }
            }
        }
        if(toolType >= 0)
            textToDraw = SoundManager.readString(toolType);
        if(textToDraw != null)
            font.drawString(graphics, textToDraw, xFrac, yFrac, textAlign, isSelected ? 1 : 0);
        if(frameIdx >= 0)
            gfxSets[1].drawFrame(graphics, frameIdx, 0, xFrac, yFrac, 0, 0, 0);
    }



    // LZMA range decoder state
    static int inputLength;
    static byte[] inputBuffer;
    static int inputPos;
    static long range;
    static long code;
    static byte[] dataBuffer;
    private static short[] probs;

    // Offsets into the LZMA probability table
    private static final int P_IS_REP = 192;
    private static final int P_IS_REP0 = 204;
    private static final int P_IS_REP1 = 216;
    private static final int P_IS_REP2 = 228;
    private static final int P_LEN_ENC = 818;
    private static final int P_REP_LEN = 1332;
    private static final int P_SLOT = 432;
    private static final int P_SPEC_POS = 688;
    private static final int P_ALIGN = 802;
    private static final int P_LITERAL = 1846;










    private static final int SCROLL_SPEED = 22;








    private static void reloadAssets(int type) {
        Actor actor = actors[0];
        int charType = 7 + actor.stats[0] * 2;
        int spriteIndex = (charType - 7) / 2;
        int savedTop = actor.stats[6];
        int savedBottom = actor.stats[8];
        int savedTopColor = actor.stats[7] & 0xFF;
        int savedBottomColor = actor.stats[9] & 0xFF;

        if (type > 0) {
            if (gameMode >= 62 && gameMode <= 64) {
                actor.stats[4] = type - 1;
            } else if (stateData[2] == 0) {
                if (gameMode == 42) {
                    actor.stats[7] = stateData[10];
                } else {
                    int action = Actor.findSlot(type - 1, -1);
                    if (action != -1) {
                        actor.stats[7] = action;
                    }
                }
                actor.stats[6] = type - 1;
            } else {
                if (gameMode == 42) {
                    actor.stats[9] = stateData[10];
                } else {
                    int action = Actor.findSlot(-1, type - 1);
                    if (action != -1) {
                        actor.stats[9] = action;
                    }
                }
                actor.stats[8] = type - 1;
            }
        }

        stateData[11] = actor.stats[8];
        stateData[12] = actor.stats[9] & 0xFF;
        stateData[13] = actor.stats[6];
        stateData[14] = actor.stats[7] & 0xFF;

        Actor.outfitDirty[spriteIndex] = 0;
        MapView.resetState(0);

        for (int i = 0; i < partSheets.length; i++) {
            if (partSheets[i] != null) {
                for (int j = 0; j < partSheets[i].length; j++) {
                    if (partSheets[i][j] != null && partSheets[i][j].images != null) {
                        partSheets[i][j].images = null;
                    }
                }
            }
        }

        System.gc();
        actor.loadLook(charType, 0, true);

        // Restore the values that were temporarily overridden for loading
        actor.stats[6] = savedTop;
        actor.stats[8] = savedBottom;
        actor.stats[7] = savedTopColor;
        actor.stats[9] = savedBottomColor;
    }

    private static void followActor(Actor actor) {
        int[] coords = new int[2];
        MapView.toCell(actor.position[0], actor.position[1], coords);
        int targetId = -1;
        short[] target = null;

        if (screenId != 22 && gameMode == 1) {
            int deltaX = scrollTargetX - MapView.cameraX;
            int deltaY = scrollTargetY - MapView.cameraY;

            int distance = SoundManager.sqrt(deltaX * deltaX + deltaY * deltaY);

            if (distance >= SCROLL_SPEED) {
                // Step the camera towards the target in 8.8 fixed point
                int scale = deltaX << 8;
                int offsetX = scale / distance;
                offsetX *= SCROLL_SPEED;
                int offsetY = (deltaY << 8) / distance;
                offsetY *= SCROLL_SPEED;

                MapView.cameraX += offsetX >> 8;
                MapView.cameraY += offsetY >> 8;
            } else {
                MapView.cameraX = scrollTargetX;
                MapView.cameraY = scrollTargetY;

                if (modeAfterScroll == -1) {
                    nextMode = 0;
                } else {
                    nextMode = modeAfterScroll;
                }

                modeAfterScroll = -1;
            }
        } else {
            if (gameMode != 20 && gameMode != 67) {
                int inTrigger = MapView.hitTest(coords);

                if (MapView.resetPending || inTrigger != -1) {
                    targetId = MapView.findTarget(coords);

                    if (targetId != -1) {
                        target = MapView.targets[targetId];
                        if (target[1] != scrollTargetX || target[2] != scrollTargetY) {

                            scrollTargetX = target[1];
                            scrollTargetY = target[2];

                            modeAfterScroll = gameMode;
                            nextMode = 1;
                        }
                    }

                    if (MapView.resetPending) {

                        MapView.drawnX = -10000;
                        MapView.drawnY = -10000;

                        if (target != null) {
                            scrollTargetX = target[1];
                            scrollTargetY = target[2];
                            MapView.cameraX = scrollTargetX;
                            MapView.cameraY = scrollTargetY;
                        } else {
                            scrollTargetX = -1;
                            scrollTargetY = -1;
                        }

                        if (gameMode == 0) {
                            MapView.redraw(g, true, true);
                        }
                    }
                }
            }
        }
    }

    private static boolean runMenu(int menuType, int action) {
        g.setClip(0, 0, 240, 320);
        drawing = true;

        if (action == 1) {
            currentLevel = 0;
            int startIndex = 0;
            if (screenId == 12) {
                startIndex = -1;
            }
            initMenu(4 + startIndex, 0, true);
            menuParams[2] = menuType + 0;
            menuParams[3] = menuType + 1;

            for (int i = 0; i < 4 + startIndex; i++) {
                menuValues[i] = menuType + 2 + i;
            }

            menuValues[4 + startIndex] = menuType + 16;
            menuParams[5] = -1;
        }

        int selectedIdx = menuParams[0];

        if (action != 1 && fire) {

            if (screenId == 23) {
                g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
            }

            if (selectedIdx == 0) {
                SoundManager.soundEnabled = !SoundManager.soundEnabled;
                if (SoundManager.soundEnabled && menuType == 30) {
                    SoundManager.playLoop(20, -1);
                } else {
                    SoundManager.queueStopAll();
                }
            } else {

                if (selectedIdx == 4 || (screenId == 12 && selectedIdx == 3)) {
                    currentLevel = -1;
                    return true;
                }
            }
        }

        // Cycle the option on row 3 with the left/right keys
        if (screenId != 12 &&
                action != 1 && (keyState[4] < 0 || keyState[3] < 0) &&
                selectedIdx == 3) {

            if (keyState[4] < 0) {

                // Row 3 wraps around in both directions within 0 to languageCount - 1.
                if (textLanguage == languageCount - 1) {
                    textLanguage = 0;
                } else {
                    textLanguage++;
                }
            }

            if (keyState[3] < 0) {

                if (textLanguage == 0) {
                    textLanguage = languageCount - 1;
                } else {
                    textLanguage--;
                }
            }

            if (screenId == 23) {
                SoundManager.loadTable("/3", 1);
            } else {
                SoundManager.loadTable("/3", 0);

                MapView.prepareView();

                MapView.drawMap(g);

                MapView.finishView();
            }

            SoundManager.closeResource();

            languageIndex = textLanguage;
            drawing = true;

            switch (textLanguage) {
                case 0:
                    GameScreen.langIndex = 0;
                    break;
                case 1:
                    GameScreen.langIndex = 1;
                    break;
                case 2:
                    GameScreen.langIndex = 2;
                    break;
                case 3:
                    GameScreen.langIndex = 4;
                    break;
                case 4:
                    GameScreen.langIndex = 3;
                    break;
                default:
                    GameScreen.langIndex = 0;
                    break;
            }
            GameScreen.saveRecord(true);
        }

        int pos = 7;
        if (SoundManager.soundEnabled) pos = 6;
        menuLabels[0] = ": " + SoundManager.readString(menuType + pos);

        pos = 7;
        if (vibration == 1) pos = 6;
        menuLabels[1] = ": " + SoundManager.readString(menuType + pos);

        pos = 8 + hintLevel;
        menuLabels[2] = ": " + SoundManager.readString(menuType + pos);

        if (screenId != 12)
            menuLabels[3] = ": " + SoundManager.readString(menuType + 11 + textLanguage);

        if ((action == 1 || drawing) && background != null) {
            g.drawImage(background, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
        }

        updateMenu(false);
        drawMenu(g, false, false);

        return false;
    }

    private static int readInputByte() {
        if (inputPos == inputLength) return 0xFF;
        return inputBuffer[inputPos++] & 0xFF;
    }

    private static void initRangeDecoder(byte[] buffer, int inputLength) {
        inputBuffer = buffer;
        PlayerCanvas.inputLength = inputLength;
        inputPos = 0;
        code = 0;
        range = 0xFFFFFFFFL;
        for (int i = 0; i < 5; i++) {
            code = (code << 8) | readInputByte();
        }
    }

    private static int decodeBit(int probIdx) {
        long threshold = (range >> 11) * probs[probIdx];
        if (code < threshold) {
            range = threshold;
            probs[probIdx] += (short) ((2048 - probs[probIdx]) >> 5);
            if (range < 0x1000000) {
                code = (code << 8) | readInputByte();
                range <<= 8;
            }
            return 0;
        } else {
            range -= threshold;
            code -= threshold;
            probs[probIdx] -= (short) (probs[probIdx] >> 5);
            if (range < 0x1000000) {
                code = (code << 8) | readInputByte();
                range <<= 8;
            }
            return 1;
        }
    }

    private static int decodeMatchedByte(int probBase, byte matchByteVal) {
        int symbol = 1;
        int matchByte = matchByteVal & 0xFF;
        do {
            int matchBit = (matchByte >> 7) & 1;
            matchByte <<= 1;
            int bit = decodeBit(probBase + ((1 + matchBit) << 8) + symbol);
            symbol = (symbol << 1) | bit;
            if (matchBit != bit) {
                while (symbol < 256) {
                    symbol = (symbol << 1) | decodeBit(probBase + symbol);
                }
                return symbol;
            }
        } while (symbol < 256);
        return symbol;
    }

    private static int decodeByte(int probBase) {
        int symbol = 1;
        do {
            symbol = (symbol << 1) | decodeBit(probBase + symbol);
        } while (symbol < 256);
        return symbol;
    }

    private static int decodeBitTree(int probBase, int terminal) {
        int m = 1;
        for (int i = terminal; i > 0; i--) {
            m = (m << 1) + decodeBit(probBase + m);
        }
        return m - (1 << terminal);
    }

    private static int decodeLength(int probBase, int posState) {
        if (decodeBit(probBase + 0) == 0)
            return decodeBitTree(probBase + 2 + (posState << 3), 3);
        if (decodeBit(probBase + 1) == 0)
            return 8 + decodeBitTree(probBase + 2 + 128 + (posState << 3), 3);
        return 16 + decodeBitTree(probBase + 2 + 256, 8);
    }

    private static int decodeReverseBits(int probBase, int terminal) {
        int m = 1, symbol = 0;
        for (int i = 0; i < terminal; i++) {
            int bit = decodeBit(probBase + m);
            m = (m << 1) + bit;
            symbol |= bit << i;
        }
        return symbol;
    }

    private static int decodeDirectBits(int numBits) {
        long localRange = range;
        long localCode = code;
        int result = 0;
        for (int i = numBits; i > 0; i--) {
            localRange >>= 1;
            result <<= 1;
            if (localCode >= localRange) {
                localCode -= localRange;
                result |= 1;
            }
            if (localRange < 0x1000000) {
                localRange <<= 8;
                localCode = (localCode << 8) | readInputByte();
            }
        }
        range = localRange;
        code = localCode;
        return result;
    }

    private static void decodeLzma(int propsSize, int lc, int lp, int pb, byte[] buffer, int outSize) {
        int inputSize = buffer.length;
        int numProbs = P_LITERAL + (768 << (lc + lp));
        short[] probs = PlayerCanvas.probs;

        int state = 0, rep1 = 1, rep2 = 1, rep3 = 1;
        int prevByte = 0;
        int posMask = (1 << pb) - 1;
        int lpMask = (1 << lp) - 1;
        int outPos = 0;

        if (propsSize < numProbs * 2) {
            return;
        }
        for (int i = 0; i < numProbs; i++) probs[i] = 1024;

        initRangeDecoder(buffer, inputSize);
        // afterMatch is set after a match so the next literal is decoded against the match byte
        int rep4 = 1, afterMatch = 0;

        while (outPos < outSize) {
            int posState = outPos & posMask;
            if (decodeBit((state << 4) + posState + 0) == 0) {
                // The literal context mixes the low lp bits of the output position with the top lc
                // bits of the previous byte, held in prevByte; each context owns 768 probabilities.
                int literalBase = P_LITERAL + ((((outPos & lpMask) << lc) + ((prevByte & 0xFF) >> (8 - lc))) * 768);
                if (state < 4) state = 0;
                else if (state < 10) state -= 3;
                else state -= 6;
                if (afterMatch != 0) {
                    prevByte = decodeMatchedByte(literalBase, dataBuffer[outPos - rep1]) & 0xFF;
                    afterMatch = 0;
                } else {
                    prevByte = decodeByte(literalBase) & 0xFF;
                }
                dataBuffer[outPos++] = (byte) prevByte;
                continue;
            }

            afterMatch = 1;
            if (decodeBit(P_IS_REP + state) == 1) {
                if (decodeBit(P_IS_REP0 + state) == 0) {
                    if (decodeBit(240 + (state << 4) + posState) == 0) {
                        if (state < 7) state = 9;
                        else state = 11;
                        prevByte = dataBuffer[outPos - rep1] & 0xFF;
                        dataBuffer[outPos++] = (byte) prevByte;
                        continue;
                    }
                } else {
                    int distance;
                    if (decodeBit(P_IS_REP1 + state) == 0) {
                        distance = rep2;
                    } else {
                        if (decodeBit(P_IS_REP2 + state) == 0) distance = rep3;
                        else {
                            distance = rep4;
                            rep4 = rep3;
                        }
                        rep3 = rep2;
                    }
                    rep2 = rep1;
                    rep1 = distance;
                }

                int len = decodeLength(P_REP_LEN, posState);
                if (state < 7) state = 8;
                else state = 11;
                len += 2;
                do {
                    prevByte = dataBuffer[outPos - rep1] & 0xFF;
                    dataBuffer[outPos++] = (byte) prevByte;
                } while (--len > 0 && outPos < outSize);
                continue;
            }

            rep4 = rep3;
            rep3 = rep2;
            rep2 = rep1;
            if (state < 7) state = 7;
            else state = 10;

            int len = decodeLength(P_LEN_ENC, posState);
            int posSlot = decodeBitTree(P_SLOT + (((len < 4 ? len : 3) << 6)), 6);

            if (posSlot >= 4) {
                int numDirectBits = (posSlot >> 1) - 1;
                int base = ((2 | (posSlot & 1)) << numDirectBits);
                if (posSlot < 14) {
                    rep1 = base + decodeReverseBits(P_SPEC_POS + base - posSlot - 1, numDirectBits);
                } else {
                    rep1 = base + (decodeDirectBits(numDirectBits - 4) << 4);
                    rep1 += decodeReverseBits(P_ALIGN, 4);
                }
            } else {
                rep1 = posSlot;
            }
            rep1++;

            len += 2;
            do {
                prevByte = dataBuffer[outPos - rep1] & 0xFF;
                dataBuffer[outPos++] = (byte) prevByte;
            } while (--len > 0 && outPos < outSize);
        }

    }

    // Input: 13-byte header (properties byte, 4-byte little-endian output size, 4 more bytes) then the LZMA stream
    public static byte[] decompress(byte[] input) {
        byte[] props = new byte[13];
        byte[] compressedData = new byte[input.length - 13];
        System.arraycopy(input, 0, props, 0, 13);
        System.arraycopy(input, 13, compressedData, 0, compressedData.length);

        int[] unsignedProps = new int[5];
        for (int i = 0; i < 5; i++) unsignedProps[i] = props[i] & 0xFF;
        int outSize = 0;
        for (int i = 0; i < 4; i++) outSize += (props[i + 5] & 0xFF) << (i << 3);
        int lc = unsignedProps[0], lp = 0, pb = 0, d = lc;
        while (d >= 45) {
            d -= 45;
            pb++;
        }
        while (d >= 9) {
            d -= 9;
            lp++;
        }
        lc = d;
        int numProbs = P_LITERAL + (768 << (lc + lp));

        dataBuffer = new byte[outSize];
        probs = new short[numProbs];
        decodeLzma(numProbs * 2, lc, lp, pb, compressedData, outSize);

        probs = null;
        inputBuffer = null;
        System.gc();

        return dataBuffer;
    }


    // Called after the name in the character creator changes; inferred: a full repaint shows it.
    private static void refreshNameEntry() {
        drawing = true;
    }
}
