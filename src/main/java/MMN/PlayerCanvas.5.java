package MMN;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import jukebox.JukeboxState;

public final class PlayerCanvas extends GameCanvas implements Runnable {

    static byte lastKey = -1;
    static byte flag;

    public static int currentLevel = -1;
    public static String statusText = "";
    public static int highScore = 0;

    // LZMA range decoder state
    static int dialogId;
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
    private static final int P_LEN_1 = 1332;
    private static final int P_SLOT = 432;
    private static final int P_ALIGN = 688;
    private static final int P_POS = 802;
    private static final int P_LM_CHOICE = 1846;

    static short[] shortTable;
    static int[] formSelection;
    static byte[] animFrames;

    static int screenId;
    static Image background;
    static Sprite[][] charSprites;

    static int loadStage;
    static int counter = 0;

    static int[] menuIds = new int[16];
    static String[] menuLabels = new String[16];
    static int[] menuParams = new int[6];

    static byte difficulty = 2;

    static int chosenOption = 0;
    static int maxItems = 5;

    static Graphics graphics = null;

    static byte[] keyState;

    static boolean confirmPressed;

    static int frameCounter;
    static int cursorTick;
    private static final int SCROLL_SPEED = 22;

    static PlayerData[] actors;

    static byte moveMode;
    static byte lastDirection = -1;

    static boolean isPaused;

    static int scrollIndex = -1;
    static int focusIndex = -1;

    static boolean drawing;

    static byte fadeLevel = 0;
    static byte sequenceMode;


    private static void reloadAssets(int type) {
        PlayerData actor = actors[0];
        int charType = 7 + actor.stats[0] * 2;
        int spriteIndex = (charType - 7) / 2;
        int savedId1 = actor.stats[6];
        int savedId2 = actor.stats[8];
        int savedAction1 = actor.stats[7] & 0xFF;
        int savedAction2 = actor.stats[9] & 0xFF;

        // Type 0 keeps the current ids, and any other type selects index type - 1 for the layout
        // load only.
        if (type > 0) {
            if (sequenceMode >= 62 && sequenceMode <= 64) {
                actor.stats[4] = type - 1;
            } else if (formSelection[2] == 0) {
                if (sequenceMode == 42) {
                    actor.stats[7] = formSelection[10];
                } else {
                    int action = PlayerData.findSlot(type - 1, -1);
                    if (action != -1) {
                        actor.stats[7] = action;
                    }
                }
                actor.stats[6] = type - 1;
            } else {
                if (sequenceMode == 42) {
                    actor.stats[9] = formSelection[10];
                } else {
                    int action = PlayerData.findSlot(-1, type - 1);
                    if (action != -1) {
                        actor.stats[9] = action;
                    }
                }
                actor.stats[8] = type - 1;
            }
        }

        formSelection[11] = actor.stats[8];
        formSelection[12] = actor.stats[9] & 0xFF;
        formSelection[13] = actor.stats[6];
        formSelection[14] = actor.stats[7] & 0xFF;

        // Dropping every sprite's images before System.gc frees their memory before applyLayout
        // loads the new set.
        PlayerData.slotFlags[spriteIndex] = 0;
        GameState.resetState(0);

        for (int i = 0; i < charSprites.length; i++) {
            if (charSprites[i] != null) {
                for (int j = 0; j < charSprites[i].length; j++) {
                    if (charSprites[i][j] != null && charSprites[i][j].images != null) {
                        charSprites[i][j].images = null;
                    }
                }
            }
        }

        System.gc();
        actor.applyLayout(charType, 0, true);

        // Restore the values that were temporarily overridden for loading
        actor.stats[6] = savedId1;
        actor.stats[8] = savedId2;
        actor.stats[7] = savedAction1;
        actor.stats[9] = savedAction2;
    }

    private static void moveActor(PlayerData actor) {
        int[] coords = new int[2];
        GameState.toCell(actor.position[0], actor.position[1], coords);
        int targetId = -1;
        short[] target = null;

        if (screenId != 22 && sequenceMode == 1) {
            int deltaX = scrollIndex - GameState.cameraX;
            int deltaY = focusIndex - GameState.cameraY;

            int distance = SoundManager.sqrt((long) (deltaX * deltaX + deltaY * deltaY));

            if (distance >= SCROLL_SPEED) {
                // Step the camera towards the target in 8.8 fixed point
                int scale = deltaX << 8;
                int offsetX = scale / distance;
                offsetX *= SCROLL_SPEED;
                int offsetY = (deltaY << 8) / distance;
                offsetY *= SCROLL_SPEED;

                GameState.cameraX += offsetX >> 8;
                GameState.cameraY += offsetY >> 8;
            } else {
                GameState.cameraX = scrollIndex;
                GameState.cameraY = focusIndex;

                if (lastDirection == -1) {
                    moveMode = 0;
                } else {
                    moveMode = lastDirection;
                }

                lastDirection = -1;
            }
        } else {
            if (sequenceMode != 20 && sequenceMode != 67) {
                int moveCount = 0;
                int inTrigger = GameState.hitTest(coords);

                if (GameState.resetPending || inTrigger != -1) {
                    targetId = GameState.findTarget(coords);

                    if (targetId != -1) {
                        target = GameState.targets[targetId];
                        // A new scroll starts only when the target differs from the current one,
                        // and the current mode is saved so it can be restored on arrival.
                        if (target[1] != scrollIndex || target[2] != focusIndex) {

                            scrollIndex = target[1];
                            focusIndex = target[2];

                            lastDirection = sequenceMode;
                            moveMode = 1;
                        }
                    }

                    if (GameState.resetPending) {

                        GameState.targetX = -10000;
                        GameState.targetY = -10000;

                        if (target != null) {
                            scrollIndex = target[1];
                            focusIndex = target[2];
                            GameState.cameraX = scrollIndex;
                            GameState.cameraY = focusIndex;
                        } else {
                            scrollIndex = -1;
                            focusIndex = -1;
                        }

                        if (sequenceMode == 0) {
                            GameState.drawMenu(graphics, true, true);
                        }
                    }
                }
            }
        }
    }

    private static boolean runMenu(int menuType, int action) {
        graphics.setClip(0, 0, 240, 320);
        drawing = true;

        if (action == 1) {
            currentLevel = 0;
            int startIndex = 0;
            if (screenId == 12) {
                // Screen 12 shows one row fewer, so the row after the last option moves up by one.
                startIndex = -1;
            }
            initMenu(4 + startIndex, 0, true);
            menuParams[2] = menuType + 0;
            menuParams[3] = menuType + 1;

            for (int i = 0; i < 4 + startIndex; i++) {
                menuIds[i] = menuType + 2 + i;
            }

            menuIds[4 + startIndex] = menuType + 16;
            menuParams[5] = -1;
        }

        int selectedIdx = menuParams[0];

        if (action != 1 && confirmPressed) {

            if (screenId == 23) {
                graphics.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
            }

            if (selectedIdx == 0) {
                SoundManager.soundEnabled = !SoundManager.soundEnabled;
                if (SoundManager.soundEnabled && menuType == 30) {
                    SoundManager.playOnce(5);
                } else {
                    SoundManager.queueStopAll();
                }
            } else {

                // The last row leaves the menu; it is row 3 on screen 12 and row 4 elsewhere.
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

                // Row 3 wraps around in both directions within 0 to maxItems - 1.
                if (chosenOption == maxItems - 1) {
                    chosenOption = 0;
                } else {
                    chosenOption++;
                }
            }

            if (keyState[3] < 0) {

                if (chosenOption == 0) {
                    chosenOption = maxItems - 1;
                } else {
                    chosenOption--;
                }
            }

            if (screenId == 23) {
                SoundManager.loadTable("/3", 1);
            } else {
                SoundManager.loadTable("/3", 0);

                GameState.beginDraw();

                GameState.paintAll(graphics);

                GameState.endDraw();
            }

            SoundManager.closeResource();

            highScore = chosenOption;
            drawing = true;

            switch (chosenOption) {
                case 0:
                    JukeboxState.langIndex = 0;
                    break;
                case 1:
                    JukeboxState.langIndex = 1;
                    break;
                case 2:
                    JukeboxState.langIndex = 2;
                    break;
                // Options 3 and 4 map to language indexes 4 and 3, not in order.
                case 3:
                    JukeboxState.langIndex = 4;
                    break;
                case 4:
                    JukeboxState.langIndex = 3;
                    break;
                default:
                    JukeboxState.langIndex = 0;
                    break;
            }
            JukeboxState.saveRecord(true);
        }

        int pos = 7;
        // The on and off labels are the strings at menuType + 6 and menuType + 7.
        if (SoundManager.soundEnabled) pos = 6;
        menuLabels[0] = ": " + SoundManager.readString(menuType + pos);

        pos = 7;
        if (fadeLevel == 1) pos = 6;
        menuLabels[1] = ": " + SoundManager.readString(menuType + pos);

        pos = 8 + difficulty;
        menuLabels[2] = ": " + SoundManager.readString(menuType + pos);

        if (screenId != 12)
            menuLabels[3] = ": " + SoundManager.readString(menuType + 11 + chosenOption);

        if ((action == 1 || drawing) && background != null) {
            graphics.drawImage(background, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
        }

        updateMenu(false);
        drawMenu(graphics, false, false);

        return false;
    }

    private static int readInputByte() {
        // Reading past the end of input yields 0xFF instead of throwing.
        if (inputPos == dialogId) return 0xFF;
        return inputBuffer[inputPos++] & 0xFF;
    }

    private static void initRangeDecoder(byte[] buffer, int dialogId) {
        inputBuffer = buffer;
        PlayerCanvas.dialogId = dialogId;
        inputPos = 0;
        code = 0;
        range = 0xFFFFFFFFL;
        // The first of the five bytes is zero in a valid LZMA stream, so code still fits in 32
        // bits.
        for (int i = 0; i < 5; i++) {
            code = (code << 8) | readInputByte();
        }
    }

    private static int decodeBit(int probIdx) {
        // Probabilities are 11-bit, out of 2048, and the long keeps the 32-bit range unsigned.
        long threshold = (range >> 11) * (long) probs[probIdx];
        if (code < threshold) {
            range = threshold;
            // Each decoded bit moves its probability one 32nd of the way toward the value seen.
            probs[probIdx] += (short) ((2048 - probs[probIdx]) >> 5);
            // Renormalising whenever range drops below 2^24 keeps at least 24 bits of precision
            // for the next split.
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
            // While the decoded bits agree with the match byte, the 0x100 or 0x200 sub-table
            // picked by the match bit is used; after the first mismatch the plain tree takes over.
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
        // The symbol is returned as 256 to 511 with the marker bit still set.
        return symbol;
    }

    private static int decodeBitTree(int probBase, int terminal) {
        int m = 1;
        for (int i = terminal; i > 0; i--) {
            m = (m << 1) + decodeBit(probBase + m);
        }
        // With terminal 3 the tree yields 0 to 7.
        return m - (1 << terminal);
    }

    private static int decodeLength(int lcpmType, int posState) {
        // Length codes: 0 to 7 from a 3-bit tree per posState, 8 to 15 from a second set, and 16
        // to 271 from one 8-bit tree; callers add 2.
        if (decodeBit(lcpmType + 0) == 0)
            return decodeBitTree(lcpmType + 2 + (posState << 3), 3);
        if (decodeBit(lcpmType + 1) == 0)
            return 8 + decodeBitTree(lcpmType + 2 + 128 + (posState << 3), 3);
        return 16 + decodeBitTree(lcpmType + 2 + 256, 8);
    }

    private static int decodeReverseBits(int probBase, int terminal) {
        int m = 1, symbol = 0;
        for (int i = 0; i < terminal; i++) {
            int bit = decodeBit(probBase + m);
            m = (m << 1) + bit;
            // Bits arrive least significant first.
            symbol |= bit << i;
        }
        return symbol;
    }

    private static int decodeDirectBits(int numBits) {
        // Direct bits halve the range with no probability model, working on local copies until the
        // end.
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

    private static void decodeLzma(int propsSize, int lc, int lp, int pb, byte[] buffer, int dialogId) {
        int writeSize = buffer.length;
        int numProbs = P_LM_CHOICE + (768 << (lc + lp));
        short[] probs = PlayerCanvas.probs;

        int state = 0, rep0 = 0, rep1 = 1, rep2 = 1, rep3 = 1;
        int prevByte = 0;
        int posMask = (1 << pb) - 1;
        int lpMask = (1 << lp) - 1;
        int dialogPos = 0;

        if (propsSize < numProbs * 2) {
            return;
        }
        for (int i = 0; i < numProbs; i++) probs[i] = 1024;

        initRangeDecoder(buffer, writeSize);
        // rep6 is set after a match so the next literal is decoded against the match byte
        int rep4 = 1, rep6 = 0;

        while (dialogPos < dialogId) {
            int posState = dialogPos & posMask;
            if (decodeBit((state << 4) + posState + 0) == 0) {
                // The literal context mixes the low lp bits of the output position with the top lc
                // bits of the previous byte, held in rep0; each context owns 768 probabilities.
                int lsType = P_LM_CHOICE + ((((dialogPos & lpMask) << lc) + ((rep0 & 0xFF) >> (8 - lc))) * 768);
                if (state < 4) state = 0;
                else if (state < 10) state -= 3;
                else state -= 6;
                // After any match the next literal is decoded against the byte one distance back,
                // and only that one literal.
                if (rep6 != 0) {
                    // Masking drops the 256 marker bit that the bit-tree decoders leave on the
                    // symbol.
                    rep0 = decodeMatchedByte(lsType, dataBuffer[dialogPos - rep1]) & 0xFF;
                    rep6 = 0;
                } else {
                    rep0 = decodeByte(lsType) & 0xFF;
                }
                dataBuffer[dialogPos++] = (byte) rep0;
                continue;
            }

            rep6 = 1;
            if (decodeBit(P_IS_REP + state) == 1) {
                if (decodeBit(P_IS_REP0 + state) == 0) {
                    // A zero here is a one-byte copy at the last distance with no length field.
                    if (decodeBit(240 + (state << 4) + posState) == 0) {
                        if (state < 7) state = 9;
                        else state = 11;
                        rep0 = dataBuffer[dialogPos - rep1] & 0xFF;
                        dataBuffer[dialogPos++] = (byte) rep0;
                        continue;
                    }
                } else {
                    int rep1Val;
                    // Picking an older distance moves it to the front and shifts the newer ones
                    // back one slot.
                    if (decodeBit(P_IS_REP1 + state) == 0) {
                        rep1Val = rep2;
                    } else {
                        if (decodeBit(P_IS_REP2 + state) == 0) rep1Val = rep3;
                        else {
                            rep1Val = rep4;
                            rep4 = rep3;
                        }
                        rep3 = rep2;
                    }
                    rep2 = rep1;
                    rep1 = rep1Val;
                }

                int len = decodeLength(P_LEN_1, posState);
                if (state < 7) state = 8;
                else state = 11;
                len += 2;
                do {
                    rep0 = dataBuffer[dialogPos - rep1] & 0xFF;
                    dataBuffer[dialogPos++] = (byte) rep0;
                } while (--len > 0 && dialogPos < dialogId);
                continue;
            }

            rep4 = rep3;
            rep3 = rep2;
            rep2 = rep1;
            if (state < 7) state = 7;
            else state = 10;

            int len = decodeLength(P_LEN_ENC, posState);
            // The slot tree is chosen by length, capped at 3, so lengths 3 and up share one tree.
            int posSlot = decodeBitTree(P_SLOT + (((len < 4 ? len : 3) << 6)), 6);

            if (posSlot >= 4) {
                // For posSlot 9 there are 3 extra bits on base 24, giving distances 24 to 31.
                int numDirectBits = (posSlot >> 1) - 1;
                int base = ((2 | (posSlot & 1)) << numDirectBits);
                if (posSlot < 14) {
                    rep1 = base + decodeReverseBits(P_ALIGN + base - posSlot - 1, numDirectBits);
                } else {
                    // From slot 14 up, the upper bits are read without probabilities and the low 4
                    // bits come reversed from a fixed tree; slot 14 gives base 128 plus 2 direct
                    // bits shifted by 4.
                    rep1 = base + (decodeDirectBits(numDirectBits - 4) << 4);
                    rep1 += decodeReverseBits(P_POS, 4);
                }
            } else {
                rep1 = posSlot;
            }
            // The decoded distance is zero-based, and 1 means the byte just written.
            rep1++;

            len += 2;
            do {
                rep0 = dataBuffer[dialogPos - rep1] & 0xFF;
                dataBuffer[dialogPos++] = (byte) rep0;
            } while (--len > 0 && dialogPos < dialogId);
        }

    }

    // Input: 13-byte header (properties byte, 4-byte little-endian output size, 4 more bytes) then the LZMA stream
    public static byte[] decompress(byte[] input) {
        byte[] props = new byte[13];
        // Input shorter than 13 bytes makes a negative array size and throws.
        byte[] compressedData = new byte[input.length - 13];
        System.arraycopy(input, 0, props, 0, 13);
        System.arraycopy(input, 13, compressedData, 0, compressedData.length);

        int[] unsignedProps = new int[5];
        for (int i = 0; i < 5; i++) unsignedProps[i] = props[i] & 0xFF;
        int dict = 0;
        // Bytes 5 to 8, read little-endian, give the output length; the output buffer is sized
        // exactly to it and decoding stops when it is full.
        for (int i = 0; i < 4; i++) dict += (props[i + 5] & 0xFF) << (i << 3);
        // The properties byte packs pb*45 + lp*9 + lc; for 93 this gives pb=2, lp=0, lc=3 and 1846
        // + (768 << 3) = 7990 probabilities.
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
        int numProbs = P_LM_CHOICE + (768 << (lc + lp));

        dataBuffer = new byte[dict];
        probs = new short[numProbs];
        // Passing numProbs * 2 as propsSize always satisfies the size check in decodeLzma.
        decodeLzma(numProbs * 2, lc, lp, pb, compressedData, dict);

        probs = null;
        inputBuffer = null;
        System.gc();

        // The result is the shared static buffer, so the next decompress call replaces it instead
        // of reusing it.
        return dataBuffer;
    }

}
