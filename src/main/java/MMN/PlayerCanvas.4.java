package MMN;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas; its static fields hold the shared UI and game state that drawItemInfo reads.
 */
public final class PlayerCanvas extends GameCanvas implements Runnable
{

    static byte[][] byteTables;
    static byte[][][] frameData;
    static byte[] animFrames;
    /**
     * Twenty ints with -1 entries placed at a regular spacing, so positions are meaningful;
     * reordering them changes any reader's result.
     */
    static int[] thresholdTable = {0, 25, -1, 1, 25, 35, -1, 1, 35, 40, -1, 2, 40, 100, -1, 2, 50, 100, 100, 2};
    static short[] shortValues;
    static int screenId;
    static int loadStage;
    static byte pendingCode = -1;
    public static int currentChoice = -1;
    public static String statusText = "";
    static Image backImage = null;
    static SpriteNode[] sprites;
    static SpriteSheet[] buttons;
    static SpriteSheet[][] charSprites;
    static Actor[] actors;
    static SpriteNode[] extraSprites;
    static SpriteSheet[] gfxSets;
    static SpriteNode[] uiSprites;
    static byte previousMode;
    static byte gameMode;
    static byte moveMode;
    static byte pendingMode = -1;
    static int counter = 0;
    static int frameCounter;
    static SpriteSheet fontSheet;
    static Image background;
    static int[] slotValues = new int[6];
    static int[] menuCache = null;
    /**
     * Eight RGB colours in 0xRRGGBB form, indexed by actor attribute 12.
     */
    static int[] colorPalette = {16754176, 16777215, 0, 16725317, 16741375, 37119, 61440, 16776960};
    static int endPhase;
    static boolean stateFlag;
    static boolean updateFlag;
    static int[] dayOffsets = new int[32];
    static int lastSlotIndex;
    static String cachedTitle;
    static String cachedText;
    static boolean isFinalLevel;
    static boolean doneFlag;
    static int elapsedTicks = 0;
    static long animTimer = 0L;
    /**
     * One entry per language, in a fixed order; an index into it must stay in 0..4.
     */
    static String[] trialOverTexts = {"Trial over!", "D\u00e9mo termin\u00e9e !", "Testzeit vorbei!", "Prova finita!",
            "\u00a1Demo terminada!"};
    static int[] formSelection;
    static byte[] saveData2;

    /**
     * Draws the content of one panel item. The layout is chosen by a uiSprites frameIndex (h), and
     * selected is the item within it. Each branch sets at most one of a string id, a text or a
     * gfxSets[1] frame, and the shared code at the end draws it at (xFrac, yFrac) in pixels.
     */
    static void drawItemInfo(Graphics graphics, int selected, int type, int selEnd,
            int xFrac, int yFrac)
    {
        int frameIdx = -1;
        int toolType = -1;
        String textToDraw = null;
        int h;
        // Screen 22 uses uiSprites[13]'s layout, except while a list row is being painted, when
        // formSelection[0] is not -1.
        if(screenId == 22)
        {
            if(formSelection[0] == -1)
                h = uiSprites[13].frameIndex;
            else
                h = uiSprites[14].frameIndex;
        } else
            h = uiSprites[7].frameIndex;
        boolean isSelected = false;
        int textAlign;
        // MIDP anchors: 17 is HCENTER|TOP, 24 is RIGHT|TOP, 20 is LEFT|TOP. A value of 255 in type
        // or selEnd chooses centre or right alignment.
        if(type == 255)
            textAlign = 17;
        else
        if(selEnd == 255)
            textAlign = 24;
        else
            textAlign = 20;
        // Reset the clip to the full 240x320 screen so a clip left by earlier drawing does not cut
        // this item.
        graphics.setClip(0, 0, 240, 320);
        if(h != 24)
        {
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
                boolean isMysteryOffice = screenId == 21 && loadStage == 63;
                boolean isRaisedMaze = moveMode == 0 || gameMode == 0 || moveMode == 21;
                if(gameMode != 25)
                {
                    switch(selected)
                    {
                    case 1: // '\001'
                        if(isMysteryOffice)
                        {
                            toolType = 914;
                            break;
                        }
                        if((screenId == 20 || screenId == 19) && gameMode != 77)
                            toolType = 0;
                        break;

                    case 2: // '\002'
                        if(screenId != 20 && !isMysteryOffice && screenId != 19)
                        {
                            if(screenId != 21 && gameMode != 67)
                            {
                                uiSprites[10].setAnimation(3);
                                // Sprite positions are fixed point with 8 fractional bits. For
                                // example, x 120 becomes 30720.
                                uiSprites[10].x = xFrac << 8;
                                uiSprites[10].y = yFrac << 8;
                                uiSprites[10].paint(graphics);
                                if(screenId == 22 || gameMode == 3 || gameMode == 4 || gameMode == 34 || gameMode == 16)
                                {
                                    fontSheet.drawText(graphics, SoundManager.readString(0), 238, yFrac - 8, 40, 0);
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

                    case 3: // '\003'
                        // Item 3 draws frame 31 only when this whole condition is false.
                        if(gameMode != 67 && !isRaisedMaze && screenId == 12 || (gameMode != 27 || isFinalLevel || MapView.stats[31] != 0
                                || (Actor.unlocked[14] != 1 || Actor.seen[14]) && Actor.unlocked[7] != 1 && Actor.unlocked[28] != 1) && gameMode != 77
                                && screenId == 20)
                            break;
                        node.sheet.drawFrame(graphics, 31, 0, xFrac, yFrac, 0, 0, 0);
                        break;

                    case 4: // '\004'
                        if(screenId == 19) toolType = 401;
                        else if(screenId == 21 && loadStage == 63) toolType = 849;
                        else if(screenId == 21) toolType = 848;
                        else if(gameMode == 27 && MapView.stats[31] == 0)
                        {
                            // String 874 is shown only when at least one of entries 14, 7 or 28 is
                            // unlocked and this is not the final level.
                            if((Actor.unlocked[14] == 1 || Actor.unlocked[7] == 1 || Actor.unlocked[28] == 1) && !isFinalLevel)
                                toolType = 874;
                        } else
                        if(gameMode == 77) toolType = 849;
                        else if(gameMode == 67) toolType = 849;
                        else
                        if(screenId != 20 && isRaisedMaze)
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
                switch(selected)
                {
                case 2: // '\002'
                    // Anchor 20 is TOP|LEFT, so the background fills from the screen's top-left
                    // corner.
                    graphics.drawImage(background, 0, 0, 20);
                    break;

                case 3: // '\003'
                    if(screenId != 11 && !MapView.isHidden)
                    {
                        SpriteNode spr1 = sprites[0];
                        if(spr1.sheet.layers != null && spr1.sheet.layers[0] != null)
                        {
                            uiSprites[17].sheet.drawFrame(graphics, 86, 0, xFrac, yFrac, 0, 0, 0);
                            spr1.setAnimation(0);
                            spr1.x = xFrac << 8;
                            spr1.y = yFrac << 8;
                            // sheet.frame picks the row of sheet.colors used for drawing; the same
                            // field is read as a palette index in the player colour swatch case.
                            spr1.sheet.frame = actors[0].frameIndices[15];
                            spr1.paint(graphics);
                        }
                    }
                    break;

                case 4: // '\004'
                    if(Actor.message != null)
                    {
                        // With flag bit 0x100 set and endPhase 0, string 919 replaces the message.
                        // The text is centred at x 120, the middle of the screen.
                        if((Actor.flags & 0x100) == 256 && endPhase == 0)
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
                if(selected == 5)
                {
                    isSelected = true;
                    textToDraw = Actor.wrapText(SoundManager.readString(820), 229);
                }
            } else
            if(h == 49)
            {
                // Selected 0 shows 821. Other items count from 822 when attributes[0] is 0 and
                // from 931 otherwise. For example, selected 3 gives 824 or 933.
                if(selected > 0)
                    if(actors[0].attributes[0] == 0)
                        toolType = 822 + (selected - 1);
                    else
                        toolType = 931 + (selected - 1);
                else
                    toolType = 821;
            } else
            if(h == 50)
            {
                if(selected == 1)
                    drawActor(graphics, xFrac, yFrac - 21);
            } else
            if(h == 51)
            {
                if(selected == 2)
                    textToDraw = Actor.wrapText(SoundManager.readString(828), 229);
            } else
            {
                switch(screenId)
                {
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
                        if(MapView.inFirstPhase())
                            icon = 0;
                        else
                        if(MapView.inThirdPhase())
                            icon = 3;
                        else
                        if(MapView.inSecondPhase())
                            icon = 2;
                        gfxSets[5].drawFrame(graphics, icon, 0, xFrac, yFrac, 0, 0, 0);
                        break;
                    }

                    case 10: // '\n'
                        break;

                    default:
                    {
                        int frame = 22;
                        int subFrame = 0;
                        int activeCount = 0;
                        // count the unlocked, active entries at this location
                        for(int j = 0; j < 39; j++)
                            if(Actor.locations[j] == selected - 3 && Actor.unlocked[j] == 1 && Actor.states[j] == 1)
                                activeCount++;

                        // selected - 3 is the location index, so selected 3 is location 0. The
                        // current location (loadStage) takes priority over the target location.
                        if(loadStage == selected - 3)
                            frame = 23;
                        else
                        if(Actor.targetLoc == selected - 3)
                        {
                            // Blinks the target location: subFrame is 0 for 6 frames, then 1 for
                            // 6.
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
                            int[] bounds = {0, 0, 0, 0};
                            // measureFrame fills fixed-point bounds. The marker is centred
                            // horizontally on the frame and placed at its top edge.
                            gfxSets[0].measureFrame(bounds, frame, 0, xFrac << 8, yFrac << 8, 0, 0, 0);
                            SpriteNode marker = uiSprites[2];
                            marker.x = (bounds[0] + bounds[2]) / 2;
                            marker.y = bounds[1];
                            marker.paint(graphics);
                            marker.animate();
                            // When animation 2 finishes, the marker switches to 3, which then
                            // stays in effect on later frames.
                            if(marker.frameIndex == 2 && marker.hasAnimEnded())
                                marker.setAnimation(3);
                        }
                        // Drawn for 8 of every 12 animTimer ticks, so it flashes.
                        if(selected - 3 == Actor.locations[counter] && animTimer % 12L < 8L)
                            gfxSets[0].drawFrame(graphics, 26, 0, xFrac, yFrac, 0, 0, 0);
                        // Frame 25 marks location 2 once stats[0] reaches 30, and location 0 below
                        // that.
                        if(MapView.stats[0] >= 30 && selected - 3 == 2 || MapView.stats[0] < 30 && selected - 3 == 0)
                            gfxSets[0].drawFrame(graphics, 25, 0, xFrac, yFrac, 0, 0, 0);
                        // stats[25] of -1 turns the marker off. stats[24] picks the actor whose
                        // location gets frame 94.
                        if(MapView.stats[25] != -1)
                        {
                            byte trapIndex = MapView.stats[24];
                            if(selected - 3 == Actor.locations[trapIndex])
                                gfxSets[1].drawFrame(graphics, 94, 0, xFrac, yFrac, 0, 0, 0);
                        }
                        break;
                    }
                    }
                    break;

                case 20: // '\024'
                {
                    Actor actor = actors[0];
                    switch(gameMode)
                    {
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
                                textToDraw = SoundManager.readString(860) + " " + SoundManager.readString(actors[4].attributes[1]);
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
                                graphics.drawImage(image, xFrac - image.getWidth() / 2, yFrac - image.getHeight() / 2, 20);
                                break;
                            }

                            default:
                                break;
                            }
                        }
                        break;

                    case 25: // '\031'
                        if(h == 15)
                        {
                            // formSelection[0] picks one of the actors after actors[0], so it must
                            // be at least 0 here.
                            Actor act = actors[1 + formSelection[0]];
                            isSelected = true;
                            switch(selected)
                            {
                            case 14: // '\016'
                                isSelected = false;
                                toolType = 856;
                                break;

                            case 15: // '\017'
                                toolType = act.attributes[1];
                                break;

                            case 16: // '\020'
                                // String 857 appears only when formSelection[2..4] sum to 3, and
                                // 858 otherwise.
                                if(formSelection[2] + formSelection[3] + formSelection[4] == 3)
                                {
                                    toolType = 857;
                                    break;
                                }
                                toolType = 858;
                                break;

                            case 17: // '\021'
                            {
                                Image image = Actor.images[formSelection[0]];
                                graphics.drawImage(image, xFrac - image.getWidth() / 2, yFrac - image.getHeight() / 2, 20);
                                break;
                            }

                            case 18: // '\022'
                                // Two strings per entry, so index 1 reads 808. The wrap width 240
                                // - 2*xFrac leaves equal margins. For example, xFrac 20 gives 200.
                                textToDraw = Actor.wrapText(SoundManager.readString(806 + formSelection[0] * 2), 240 - xFrac * 2);
                                break;

                            default:
                                break;
                            }
                        }
                        break;

                    case 26: // '\032'
                    {
                        // Three four-row bands map selected onto menuCache, offset by
                        // formSelection[0]. For example, selected 22 with formSelection[0] = 1
                        // gives entry 23, then 3 after removing the band base. menuCache must hold
                        // at least formSelection[0]+4 entries.
                        int entry = selected + formSelection[0];
                        if(selected >= 20 && selected <= 23)
                        {
                            entry -= 20;
                            toolType = 180 + menuCache[entry];
                            break;
                        }
                        if(selected >= 24 && selected <= 27)
                        {
                            entry -= 24;
                            MapView.drawCell(graphics, menuCache[entry], xFrac, yFrac, 5);
                            break;
                        }
                        if(selected >= 33 && selected <= 36)
                        {
                            entry -= 33;
                            isSelected = true;
                            textToDraw = Integer.toString(actor.attributes[menuCache[entry]]);
                            break;
                        }
                        switch(selected)
                        {
                        case 19: // '\023'
                            textToDraw = cachedTitle;
                            break;

                        case 28: // '\034'
                            frameIdx = 84 + actor.attributes[0];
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

                        case 37: // '%'
                            isSelected = true;
                            textToDraw = MapView.getLabel(actor.attributes[35]);
                            break;

                        case 38: // '&'
                            toolType = 886;
                            break;

                        case 39: // '\''
                            textToDraw = Integer.toString(actor.attributes[36]);
                            break;

                        case 40: // '('
                            textToDraw = Integer.toString(actor.attributes[37]);
                            break;

                        case 41: // ')'
                            textToDraw = Integer.toString(actor.attributes[38]);
                            break;

                        case 42: // '*'
                            sprites[0].sheet.frame = actor.frameIndices[15];
                            sprites[0].sheet.drawFrame(graphics, 0, 0, xFrac, yFrac, 0, 0, 0);
                            break;

                        default:
                            break;
                        }
                        break;
                    }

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
                        // Actor.order maps the selected position to an actors index, so the list
                        // can be shown in a different order from the array.
                        Actor act = actors[Actor.order[formSelection[0]]];
                        switch(selected)
                        {
                        case 3: // '\003'
                            frameIdx = 84 + act.attributes[0];
                            break;

                        case 4: // '\004'
                            if(h == 21)
                                isSelected = true;
                            toolType = act.attributes[1];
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

                case 21: // '\025'
                {
                    Actor actor = actors[0];
                    // charIndex works out to attributes[0] itself. For example, attribute 2 gives
                    // baseFrame 11 and then (11-7)/2 = 2. It must be a valid first index of
                    // charSprites.
                    int baseFrame = 7 + actor.attributes[0] * 2;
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
                            frameIdx = 84 + actor.attributes[0];
                            break;

                        case 31: // '\037'
                            textToDraw = cachedTitle;
                            break;

                        case 33: // '!'
                            toolType = 884;
                            break;

                        case 35: // '#'
                            // Stored values start at 0 but are shown from 1, so 0 displays as "1".
                            // Attribute 8 is shown plus 2.
                            textToDraw = "" + (actor.attributes[4] + 1);
                            break;

                        case 36: // '$'
                            textToDraw = "" + (actor.attributes[6] + 1);
                            break;

                        case 37: // '%'
                            textToDraw = "" + (actor.attributes[8] + 2);
                            break;

                        case 38: // '&'
                            // Colour swatches read colors[set][component]. The attribute must be a
                            // valid set index for that charSprites entry.
                            graphics.setColor(charSprites[charIndex][5].colors[actor.attributes[5]][2]);
                            graphics.fillRect(xFrac, yFrac, 23, 12);
                            break;

                        case 39: // '\''
                            graphics.setColor(charSprites[charIndex][2].colors[actor.attributes[7]][5]);
                            graphics.fillRect(xFrac, yFrac, 23, 12);
                            break;

                        case 40: // '('
                            graphics.setColor(charSprites[charIndex][4].colors[actor.attributes[9]][5]);
                            graphics.fillRect(xFrac, yFrac, 23, 12);
                            break;

                        case 42: // '*'
                            toolType = 192;
                            break;

                        case 43: // '+'
                            // attributes[12] indexes the 8-entry colorPalette, so it must be 0..7.
                            graphics.setColor(colorPalette[actor.attributes[12]]);
                            graphics.fillRect(xFrac, yFrac, 23, 12);
                            break;

                        default:
                            break;
                        }
                        break;
                    }
                    if(h == 34 && selected == 1 || h == 41 && selected == 2)
                    {
                        SpriteNode spr1 = sprites[0];
                        spr1.x = xFrac << 8;
                        spr1.y = yFrac << 8;
                        spr1.sheet.frame = actor.frameIndices[15];
                        spr1.paint(graphics);
                        spr1.animate();
                        if(spr1.hasAnimEnded())
                        {
                            // cycle through the preview animation list
                            animFrames[0]++;
                            // animFrames[0] is a cursor and the remaining entries are animation
                            // ids. Taking it modulo length-1 keeps the cursor in 0..length-2, so
                            // the read at cursor+1 stays in bounds. For example, length 5 cycles
                            // through entries 1 to 4.
                            animFrames[0] %= animFrames.length - 1;
                            spr1.setAnimation(animFrames[animFrames[0] + 1]);
                        }
                        break;
                    }
                    if(loadStage == 0)
                    {
                        isSelected = true;
                        if(selected == 2)
                        {
                            toolType = 180;
                            break;
                        }
                        if(selected == 3)
                            frameIdx = 84 + actor.attributes[0];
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
                                graphics.setColor(charSprites[charIndex][5].colors[actor.attributes[5]][2]);
                                graphics.fillRect(xFrac, yFrac, 23, 12);
                                break;
                            }
                            if(selected == 6)
                            {
                                graphics.setColor(charSprites[charIndex][2].colors[actor.attributes[7]][5]);
                                graphics.fillRect(xFrac, yFrac, 23, 12);
                                break;
                            }
                            if(selected == 7)
                            {
                                graphics.setColor(charSprites[charIndex][4].colors[actor.attributes[9]][5]);
                                graphics.fillRect(xFrac, yFrac, 23, 12);
                            }
                            break;
                        }
                        if(h == 45)
                        {
                            if(selected == 3)
                            {
                                graphics.setColor(colorPalette[actor.attributes[12]]);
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
                    isSelected = true;
                    if(selected == 2)
                    {
                        toolType = 181;
                        break;
                    }
                    if(selected == 3)
                        textToDraw = cachedTitle;
                    break;
                }

                case 22: // '\026'
                {
                    Actor actor = actors[0];
                    int baseFrame = 7 + actor.attributes[0] * 2;
                    int charIndex = (baseFrame - 7) / 2;
                    int cursorSlot = formSelection[1];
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
                        // formSelection[2] picks one of two columns; 0 is the first.
                        boolean firstColumn = formSelection[2] == 0;
                        if(formSelection[0] == -1)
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
                                        // formSelection[1] is the cursor and uses anim 11. Its
                                        // pixel position is kept in formSelection[6] and [7]. Rows
                                        // are 22 pixels apart.
                                        if((slot = row + formSelection[3] * 9) == formSelection[1])
                                        {
                                            // highlight the cursor row and remember where it was drawn
                                            anim = 11;
                                            formSelection[6] = xFrac;
                                            formSelection[7] = yFrac + row * 22;
                                        }
                                        // Rows after lastSlotIndex are left empty, so a short last
                                        // page shows fewer than 9 rows.
                                        if(slot <= lastSlotIndex)
                                        {
                                            SpriteNode sprite = uiSprites[14];
                                            sprite.setAnimation(anim);
                                            sprite.x = xFrac << 8;
                                            sprite.y = yFrac + row * 22 << 8;
                                            // While a row is painted, formSelection[0] holds that
                                            // row's index. This method reads it in two places: a
                                            // non -1 value picks uiSprites[14] at the top, and the
                                            // per-row branch below takes the row from it. It must
                                            // be set back to -1 after the loop so later calls take
                                            // the list path again.
                                            formSelection[0] = row;
                                            sprite.paint(graphics);
                                        }
                                    }
                                    formSelection[0] = -1;
                                    // A reload only happens when formSelection[5] is exactly 2.
                                    // Slot 0 reloads index 0; other slots reload
                                    // dayOffsets[slot-1]+1. For example, slot 3 with dayOffsets[2]
                                    // = 7 reloads 8.
                                    if(formSelection[5] >= 2 && formSelection[5] == 2)
                                    {
                                        if(cursorSlot == 0)
                                            reloadAssets(0);
                                        else
                                            reloadAssets(dayOffsets[cursorSlot - 1] + 1);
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
                                        if((slot = row + formSelection[3] * 9) == formSelection[1])
                                        {
                                            anim = 11;
                                            formSelection[6] = xFrac;
                                            formSelection[7] = yFrac + row * 22;
                                        } else
                                        {
                                            anim = 10;
                                        }
                                        // Only slots below actors[0].frameIndices[1] are drawn
                                        // here.
                                        if(slot <= actors[0].frameIndices[1] - 1)
                                        {
                                            SpriteNode sprite = uiSprites[14];
                                            sprite.setAnimation(anim);
                                            sprite.x = xFrac << 8;
                                            sprite.y = yFrac + row * 22 << 8;
                                            formSelection[0] = row;
                                            sprite.paint(graphics);
                                        }
                                    }
                                    formSelection[0] = -1;
                                    break;

                                case 13: // '\r'
                                    if(formSelection[5] >= 2 && formSelection[5] == 2)
                                        reloadAssets(cursorSlot);
                                    break;

                                case 14: // '\016'
                                    if(gameMode == 63)
                                    {
                                        formSelection[0] = 1;
                                        SpriteNode sprite = uiSprites[14];
                                        sprite.setAnimation(14);
                                        sprite.x = xFrac << 8;
                                        sprite.y = yFrac << 8;
                                        sprite.paint(graphics);
                                        formSelection[0] = -1;
                                    }
                                    break;

                                case 15: // '\017'
                                    if(gameMode != 63)
                                    {
                                        int colorIndex = actor.attributes[5];
                                        graphics.setColor(charSprites[charIndex][5].colors[colorIndex][2]);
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
                                    textToDraw = MapView.getLabel(10);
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
                                        if((slot = row + formSelection[3] * 9) == formSelection[1])
                                        {
                                            anim = 11;
                                            formSelection[6] = xFrac;
                                            formSelection[7] = yFrac + row * 22;
                                        } else
                                        if(slot == 0 || firstColumn && Actor.findSlot(slot - 1, -1) != -1
                                                || !firstColumn && Actor.findSlot(-1, slot - 1) != -1)
                                        {
                                            anim = 10;
                                        }
                                        // Only slots below formSelection[4] are drawn here.
                                        if(slot < formSelection[4])
                                        {
                                            SpriteNode sprite = uiSprites[14];
                                            sprite.setAnimation(anim);
                                            sprite.x = xFrac << 8;
                                            sprite.y = yFrac + row * 22 << 8;
                                            formSelection[0] = row;
                                            sprite.paint(graphics);
                                        }
                                    }
                                    formSelection[0] = -1;
                                    break;

                                case 13: // '\r'
                                    if(formSelection[5] >= 2 && formSelection[5] == 2)
                                        reloadAssets(cursorSlot);
                                    break;

                                case 14: // '\016'
                                    if(gameMode == 42)
                                    {
                                        formSelection[0] = 1;
                                        SpriteNode sprite = uiSprites[14];
                                        sprite.setAnimation(14);
                                        sprite.x = xFrac << 8;
                                        sprite.y = yFrac << 8;
                                        sprite.paint(graphics);
                                        formSelection[0] = -1;
                                    }
                                    break;

                                case 15: // '\017'
                                    if(gameMode != 42)
                                    {
                                        int slotId;
                                        // Colour set for the cursor slot, searched the same way as
                                        // the list rows. If nothing is found (-1), it falls back
                                        // to the actor's own attribute 7 or 9 for that column.
                                        if(formSelection[2] == 0)
                                            slotId = Actor.findSlot(cursorSlot - 1, -1);
                                        else
                                            slotId = Actor.findSlot(-1, cursorSlot - 1);
                                        if(slotId == -1)
                                        {
                                            if(formSelection[2] == 0)
                                                slotId = actor.attributes[7];
                                            else
                                                slotId = actor.attributes[9];
                                        }
                                        // The & 0xff keeps the colour set index in 0..255 before
                                        // it indexes colors.
                                        graphics.setColor(charSprites[charIndex][2].colors[slotId & 0xff][5]);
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
                                    if(formSelection[1] != 0)
                                    {
                                        // frameData is indexed as
                                        // [actors[0].attributes[0]][formSelection[2]][slot]. Slot
                                        // 0 has no entry used here and shows label 0 instead.
                                        textToDraw = MapView.getLabel(frameData[actors[0].attributes[0]][formSelection[2]][formSelection[1]]);
                                        break;
                                    }
                                    textToDraw = MapView.getLabel(0);
                                    break;

                                case 19: // '\023'
                                {
                                    int slot;
                                    if((slot = formSelection[1]) > 0)
                                    {
                                        int slotId;
                                        if(formSelection[2] == 0)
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
                                // comes from formSelection[10].
                                if(gameMode == 42)
                                    graphics.setColor(charSprites[charIndex][2].colors[formSelection[10]][5]);
                                else
                                if(gameMode == 63)
                                    graphics.setColor(charSprites[charIndex][5].colors[actor.attributes[5]][2]);
                                graphics.fillRect(xFrac, yFrac, 23, 12);
                            }
                            break;
                        }
                        // formSelection[0] is the row set by the list loop, and formSelection[3]
                        // the page of 9 rows. For example, page 2, row 4 gives slot 22.
                        int row = formSelection[0];
                        int slot = formSelection[3] * 9 + row;
                        isSelected = true;
                        // Slot 0 always shows string 854. In modes 59 and 60 other slots show
                        // dayOffsets[slot-1]; in the other list modes they show slot-1 with string
                        // 855 or 184.
                        if(gameMode == 59 || gameMode == 60)
                        {
                            if(slot == 0)
                                toolType = 854;
                            else
                                textToDraw = SoundManager.readString(855) + " " + dayOffsets[slot - 1];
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
                                // The player sprite is drawn over frame 86, which serves as its
                                // backdrop.
                                SpriteNode spr1 = MapView.playerSprites[MapView.playerIndex];
                                spr1.x = xFrac << 8;
                                spr1.y = yFrac << 8;
                                int[] bounds = spr1.renderToBuffer();
                                // stand the sprite centred on the slot
                                spr1.x -= bounds[0] - (xFrac << 8);
                                spr1.y -= bounds[1] - (yFrac << 8);
                                // Shift left by half the drawn width and up by the full height, so
                                // the sprite's bottom centre sits on the slot point.
                                spr1.x -= (bounds[2] - bounds[0]) / 2;
                                spr1.y -= bounds[3] - bounds[1];
                                // 3584 is 14 << 8, so after centring the sprite is lowered by 14
                                // pixels.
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
                                textToDraw = MapView.getLabel(formSelection[19]);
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
                                SpriteNode spr1 = MapView.playerSprites[MapView.playerIndex];
                                // The sprite's current colour set supplies the swatch, using
                                // component 1.
                                int paletteIndex = spr1.sheet.frame;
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
                                // saveData2 holds 4 unsigned bytes per animIndex: wall frame, wall
                                // colour set, floor frame, floor colour set. For animIndex 3 these
                                // are bytes 12 to 15. The & 0xff reads them as 0..255.
                                int floorFrame = saveData2[MapView.animIndex * 4 + 2] & 0xff;
                                sheet.frame = saveData2[MapView.animIndex * 4 + 3] & 0xff;
                                // Four (dx, dy) pairs that place floor tiles 22 or 44 pixels apart
                                // across and 11 or 22 down: (-22,0), (-22,22), (-44,11), (0,11).
                                int[] offsets = {-22, 0, -22, 22, -44, 11, 0, 11};
                                for(int j = 0; j < 4; j++)
                                    sheet.drawFrameAt(graphics, floorFrame, xFrac + offsets[j * 2 + 0],
                                            yFrac + offsets[j * 2 + 1], 0, 0, 0);

                                // Walls are drawn after the floor so they cover it. wallFrame and
                                // wallFrame+1 are the two wall faces, placed on either side of the
                                // slot point.
                                int wallFrame = saveData2[MapView.animIndex * 4 + 0] & 0xff;
                                sheet.frame = saveData2[MapView.animIndex * 4 + 1] & 0xff;
                                sheet.drawFrameAt(graphics, wallFrame, xFrac - 22, yFrac - 11, 0, 0, 0);
                                sheet.drawFrameAt(graphics, wallFrame, xFrac - 44, yFrac - 11 + 11, 0, 0, 0);
                                sheet.drawFrameAt(graphics, wallFrame + 1, xFrac, yFrac - 11, 0, 0, 0);
                                sheet.drawFrameAt(graphics, wallFrame + 1, xFrac + 22, yFrac - 11 + 11, 0, 0, 0);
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
                                textToDraw = MapView.getLabel(formSelection[16]);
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
                                // Picks the colour-set byte inside the 4-byte record: byte 1
                                // (walls) by default, byte 3 (floor) in mode 54.
                                int colorComponentId = 1;
                                if(gameMode == 54)
                                    colorComponentId = 3;
                                graphics.setColor(sheet.colors[saveData2[MapView.animIndex * 4 + colorComponentId] & 0xff][2]);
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
        // A string id takes priority over any text set above; the frame is drawn last, over the
        // text.
        if(toolType >= 0)
            textToDraw = SoundManager.readString(toolType);
        if(textToDraw != null)
            fontSheet.drawText(graphics, textToDraw, xFrac, yFrac, textAlign, isSelected ? 1 : 0);
        if(frameIdx >= 0)
            gfxSets[1].drawFrame(graphics, frameIdx, 0, xFrac, yFrac, 0, 0, 0);
    }
}
