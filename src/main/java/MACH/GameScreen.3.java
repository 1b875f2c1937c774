package MACH;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Game canvas: menus, level views, score tables and the transitions between them.
public class GameScreen
extends GameCanvas implements Runnable, PlayerListener {
    public long delay;
    public boolean paused = false;
    public long startTime = 0L;
    /**
     * Screen size. Most screens keep the bottom 26 pixels out of their drawing area.
     */
    public static int screenWidth = 208;
    public static int screenHeight = 208;
    public int messagePending = 0;
    public StringBuffer textBuffer = null;
    public StringBuffer bottomText = null;
    public int phase = 0;
    public Graphics graphics;
    public Graphics bufferGraphics;
    public int choice = 1;
    public byte currentTrack;
    public byte mode2;
    public byte[] dataBytes;
    public StringBuffer[] labels;
    public Player[] players;
    public static Font font;
    public static StringBuffer[] labels2;
    public int scrollStep;
    public int actionPressed;
    public int lastKeyCode;
    public int[] activeMap;
    public int skyColor;
    public byte activeRow;
    public long lastTickMillis;
    /**
     * Indexed by activeRow 0..2 on screen 1.
     */
    public int[] bannerColors = {1966080, -1, 1966081};
    /**
     * Milliseconds each screen 1 banner stays up, also indexed by activeRow.
     */
    public int[] bannerDurations = {2000, 2000, 2000};
    public RandomSource clock;
    /**
     * Id of the screen drawFrame draws. It changes to activeRowLimit after the leave phase, or at
     * once where both are assigned together.
     */
    public int lineHeight = 26;
    /**
     * Screen requested next. Setting it different from lineHeight starts the leave phase at the
     * end of the frame.
     */
    public int activeRowLimit = 26;
    public int lastSpawnTick;
    public int flags = 0;
    public int bestScore = 0;
    /**
     * 0 entry, 1 active (selection arrows drawn), 2 leaving.
     */
    public byte drawMode = 0;
    public byte enterFlag = 0;
    public byte inputShift;
    public byte clipMode = 0;
    public byte fadeLevel = 0;
    public int cursorRow = 0;
    public int cursorCol = 0;
    public int dropCount = 0;
    public int returnScreen = 0;
    public int multiplier = 1;
    public int baseMultiplier = 1;
    public int itemOffset = 0;
    public int pendingPosition = -1;
    public int itemIndex = 0;
    public int[] itemPositions;
    public int[] itemScreenPos;
    public Image[] images;
    public int[] itemSizes;
    public int[] menuMemory;
    public int checkedCount = 0;
    public int recoveryTimer = 0;
    public int scrollOffset;
    public int inputState = 0;
    public int[] dataTable;
    public int cursorPos;
    public StringBuffer inputText;
    /**
     * Compared one by one with lastKeyCode on screen 3. frameTick holds how many have matched.
     */
    public int[] cheatCodes = {56, 52, 56, 51, 54, 51, 49, 54};
    public int frameTick;
    public byte mode = 0;
    public byte gameMode = 0;
    public int difficultyLevel = 0;
    public int attempts = 0;
    public int bulletCount;
    public int lastItem;
    public int cursor;
    public int lastIndex;
    public int ammo;
    public int currentLevel;
    public int[] enemyHealth;
    public int[] shuffled;
    public int enemyCount = 0;
    public int textColor;
    public int rowCount;
    public int highlightColor;
    /**
     * Indexed by the car chosen on screen 19, so it needs an entry for each of the 8 cars.
     */
    public int[] comboLengths = {3, 4, 5, 5, 6, 6, 8, 8};
    public char[] charBuffer;
    public int[] levelStats;
    public char[][] entries;
    public int[] playerSlots;
    public int[] highScores;
    public int[] order;
    public int flags2;
    public int[] flagMasks;
    public byte cursor3;
    public byte[] lookup;
    public int alertLevel;
    public int[] drawCommands;
    public int[] hazardIds;
    public int menuIndex = 0;
    public int needsRedraw;
    public int cursorIndex = -1;
    /**
     * Cycled with cursorRow % 4 on the loading screens.
     */
    public StringBuffer[] dotFrames = {new StringBuffer(""), new StringBuffer("."), new StringBuffer(".."),
            new StringBuffer("...")};
    public int[] defaultTable;
    public StringBuffer[][] dialogLines;
    public MainMidlet midlet;

    // Runs one frame of the screen state machine: reads input, draws the current screen and switches screens.
    public void drawFrame() {
        // enterFlag is cleared every frame and set only in the phase 0 block below. Screen
        // branches test it for their one-time setup.
        enterFlag = 0;
        activeMap = defaultTable;
        delay = 40L;
        // A reset restarts the current screen in the entry phase with cursorRow 0.
        if (phase == 0) {
            resetMenu(fadeLevel);
            cursorRow = 0;
            clipMode = 0;
            drawMode = 0;
            enterFlag = 1;
        }
        // drawMode 0 is the entry phase, and inputState is reloaded from dataTable for the current
        // screen on every frame of it. The screen turns active (drawMode 1) only after its setup
        // sets clipMode to 1 and more than one frame has passed. A key press or bit 0x80 skips
        // that wait. A screen that holds clipMode at 0, as screen 10 does while building its text,
        // stays in entry.
        if (drawMode == 0) {
            if (inputState == 1024) {
                inputState = 0;
            }
            inputState = dataTable[lineHeight];
            if (clipMode == 1 && (cursorRow > 1 || actionPressed != 0 || (inputState & 0x80) != 0)) {
                resetKeyState();
                drawMode = 1;
                // Clearing the key keeps the press that ended the entry wait from also counting as
                // a choice on this frame.
                actionPressed = 0;
            }
        } else if (drawMode == 2 && (cursorRow == 1 || actionPressed != 0 || (inputState & 0x100) != 0)) {
            cursorRow = 1;
            actionPressed = 0;
        }
        // Unless inputState has bit 0x200 or 0x800, the bottom 26 pixels stay outside the drawing
        // area.
        int clipHeight = screenHeight;
        if ((inputState & 0xa00) == 0) {
            clipHeight = screenHeight - 26;
        }
        setClipArea(0, 0, screenWidth, clipHeight);
        graphics.setClip(0, 0, screenWidth, clipHeight);
        // Screens 1, 17, 26, 27 and 29 are not cleared every frame. 17 and 29 paint their
        // background only on entry and rely on it staying.
        if (lineHeight != 1 && lineHeight != 29 && lineHeight != 27 && lineHeight != 26 && lineHeight != 17) {
            setClipArea(0, 0, screenWidth, screenHeight - 26);
            graphics.setClip(0, 0, screenWidth, screenHeight - 26);
            graphics.setColor(2427917);
            graphics.fillRect(0, 0, screenWidth, clipHeight);
        }
        if ((inputState & 2) != 0) {
            drawSprite(screenWidth >> 1, screenHeight - 26 >> 1, 1703936, graphics, bufferGraphics);
        }
        setClipArea(0, 0, screenWidth, clipHeight);
        graphics.setClip(0, 0, screenWidth, clipHeight);
        // Bit 0x800 clips from the top. Otherwise drawing starts at itemOffset - 4, which leaves
        // the area above untouched.
        if ((inputState & 0x800) != 0) {
            int areaHeight = screenHeight;
            if ((inputState & 0x200) == 0) {
                areaHeight -= 26;
            }
            graphics.setClip(0, 0, screenWidth, areaHeight);
            setClipArea(0, 0, screenWidth, areaHeight);
        } else {
            int areaHeight = screenHeight - (itemOffset - 4);
            if ((inputState & 0x200) == 0) {
                areaHeight -= 26;
            }
            graphics.setClip(0, itemOffset - 4, screenWidth, areaHeight);
            setClipArea(0, itemOffset - 4, screenWidth, areaHeight);
        }
        // Steps run at frames 0, 2 and 4 of this screen, and frame 4 requests screen 1.
        if (lineHeight == 26) {
            if (cursorRow == 0) {
                goToScreen(30);
            } else if (cursorRow == 2) {
                goToScreen(28);
            } else if (cursorRow == 4) {
                activeRowLimit = 1;
            }
        } else if (lineHeight == 1) {
            if (activeRow == 3) {
                if (activeRow != 3) {
                    activeRow = 0;
                }
                activeRowLimit = 13;
                goToScreen(29);
                // cursor3 0 skips screen 13 and goes straight to 15.
                if (cursor3 == 0) {
                    playEffect(1);
                    resetMenu(fadeLevel);
                    activeRowLimit = 15;
                }
            } else if (cursorRow == 1 && activeRow == 1) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                Image image = loadImage("D.png");
                if (image != null) {
                    graphics.drawImage(image, screenWidth >> 1, screenHeight >> 1, 1 | 2);
                }
                lastTickMillis = System.currentTimeMillis();
            } else if (cursorRow == 1 && drawMode == 0 && activeRow != 1) {
                setHeaderAndMessage(null, null);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawSprite(screenWidth >> 1, screenHeight >> 1, bannerColors[activeRow], graphics, bufferGraphics);
                lastTickMillis = System.currentTimeMillis();
            } else if (cursorRow > 0 && System.currentTimeMillis() - lastTickMillis >= bannerDurations[activeRow]) {
                activeRow++;
                cursorRow = 0;
            }
        } else if (lineHeight == 2) {
            if (enterFlag == 1) {
                setHeaderAndMessage(null, null);
            }
            cursorIndex = 0;
            drawSprite(screenWidth >> 1, screenHeight - 26 >> 1, 1900544, graphics, bufferGraphics);
            drawSprite(screenWidth >> 1, 4, 1835008, graphics, bufferGraphics);
            drawWrappedText(getText(7), graphics, screenWidth >> 1, screenHeight - 26 - 24 - 4 - 0, 65, 0, 0, 0, 24,
                    screenWidth - 8, 0, 15656940, 1, 0, 0);
            if (actionPressed != 0) {
                returnScreen = 3;
                activeRowLimit = 27;
            }
        } else if (lineHeight == 13) {
            if (enterFlag == 1) {
                cursor = fadeLevel;
                loadDialogLines();
                for (int line = 2; line < 7; line++) {
                    labels2[line] = new StringBuffer().append(dialogLines[0][line - 2]);
                }
                // labels2[1] mirrors the option under the cursor. Options sit at labels2[2..6], so
                // cursor must stay in 0..4.
                labels2[1] = labels2[cursor + 2];
                if (lastSpawnTick == 5) {
                    setHeaderAndMessage(getText(2), getText(3));
                } else {
                    setHeaderAndMessage(getText(2), null);
                }
                labels2[0] = new StringBuffer().append(getText(15));
                lastItem = cursor;
                checkedCount = 5;
                recoveryTimer = 5;
            }
            if (cursor != lastItem) {
                labels2[1] = labels2[cursor + 2];
                buildItemImage(graphics, 27, 1, itemPositions[3], 1, screenWidth - 10, screenWidth);
                lastItem = cursor;
            }
            dropCount = paintMenu(graphics, getMenuItems(24), 0, 2, 1);
            if (drawMode == 1) {
                drawSprite(18 + (cursorRow >> 2 & 1) * 2, itemPositions[3] + (itemSizes[3] >> 1), 1572865, graphics,
                        bufferGraphics);
                drawSprite(screenWidth - 18 - (cursorRow >> 2 & 1) * 2, itemPositions[3] + (itemSizes[3] >> 1), 1572864,
                        graphics, bufferGraphics);
            }
            lastItem = cursor;
            if ((actionPressed & 1) != 0) {
                cursor--;
                if (cursor < 0) {
                    cursor = 4;
                }
            } else if ((actionPressed & 2) != 0) {
                cursor = (cursor + 1) % 5;
            }
            // A paintMenu result of -1 means back, which is taken only when opened from screen 5.
            // -1 has bit 0x80 set, so it never counts as a confirm below.
            if (dropCount == -1 && lastSpawnTick == 5) {
                playEffect(1);
                activeRowLimit = 5;
            } else if ((dropCount & 0x80) == 0) {
                playEffect(1);
                fadeLevel = (byte) cursor;
                resetMenu(fadeLevel);
                if (lastSpawnTick == 5) {
                    activeRowLimit = 5;
                } else {
                    activeRowLimit = 15;
                }
                saveSettings();
            }
        } else if (lineHeight == 14) {
            if (enterFlag == 1) {
                setHeaderAndMessage(getText(2), getText(3));
                recoveryTimer = checkedCount = getMenuItems(5).length;
                lastItem = -1;
                cursor = inputShift;
                clipMode = 1;
            }
            if (cursor != lastItem) {
                buildItemImage(graphics, 18 + cursor, 0, (screenHeight - 26 >> 1) - 12 + 25 + 12, 1, screenWidth - 10,
                        screenWidth);
            }
            paintItem(0);
            if (drawMode == 1) {
                drawSprite(18 + (cursorRow >> 2 & 1) * 2, itemPositions[1] + (itemSizes[1] >> 1), 1572865, graphics,
                        bufferGraphics);
                drawSprite(screenWidth - 18 - (cursorRow >> 2 & 1) * 2, itemPositions[1] + (itemSizes[1] >> 1), 1572864,
                        graphics, bufferGraphics);
            }
            lastItem = cursor;
            if ((actionPressed & 1) != 0) {
                cursor--;
                if (cursor < 0) {
                    cursor = checkedCount - 1;
                }
            } else if ((actionPressed & 2) != 0) {
                cursor = (cursor + 1) % checkedCount;
            } else if (actionPressed == 16) {
                // inputShift keeps the selection for the next visit.
                inputShift = (byte) cursor;
                saveSettings();
                activeRowLimit = lastSpawnTick;
            } else if (actionPressed == 128) {
                activeRowLimit = lastSpawnTick;
            }
        } else if (lineHeight == 15) {
            if (enterFlag == 1) {
                if (lastSpawnTick != 5 && lastSpawnTick != 18) {
                    setHeaderAndMessage(getText(2), null);
                } else {
                    setHeaderAndMessage(getText(2), getText(3));
                }
                // choice and cursor are stored inverted: choice 1 shows as cursor 0 and the
                // reverse.
                cursor = (choice + 1) % 2;
                labels2[0] = new StringBuffer().append(getText(17));
                lastItem = cursor;
                labels2[1] = new StringBuffer().append(getText(4 + cursor));
                recoveryTimer = checkedCount = getMenuItems(4).length;
            }
            if (cursor != lastItem) {
                labels2[1] = new StringBuffer().append(getText(4 + cursor));
                buildItemImage(graphics, 27, 1, itemPositions[3], 1, screenWidth - 10, screenWidth);
                lastItem = cursor;
            }
            dropCount = paintMenu(graphics, getMenuItems(24), 0, 2, 1);
            if (drawMode == 1) {
                drawSprite(18 + (cursorRow >> 2 & 1) * 2, itemPositions[3] + (itemSizes[3] >> 1), 1572865, graphics,
                        bufferGraphics);
                drawSprite(screenWidth - 18 - (cursorRow >> 2 & 1) * 2, itemPositions[3] + (itemSizes[3] >> 1), 1572864,
                        graphics, bufferGraphics);
            }
            lastItem = cursor;
            if ((actionPressed & 1) != 0) {
                cursor--;
                if (cursor < 0) {
                    cursor = 1;
                }
            }
            if ((actionPressed & 2) != 0) {
                cursor = (cursor + 1) % 2;
            }
            if (dropCount == -1) {
                if (lastSpawnTick == 5 || lastSpawnTick == 18) {
                    activeRowLimit = lastSpawnTick;
                }
            } else if ((dropCount & 0x80) == 0) {
                choice = (cursor + 1) % 2;
                // Reached from anywhere but screens 5 and 18, a confirm restarts the music and
                // moves on to screen 2.
                if (lastSpawnTick != 5 && lastSpawnTick != 18) {
                    stopTrack(false);
                    loadTrack(0);
                    activeRowLimit = 2;
                } else {
                    activeRowLimit = lastSpawnTick;
                }
                saveSettings();
            }
        } else if (lineHeight == 27) {
            if (cursorRow == 0) {
                setHazardState(5);
                cursorIndex = -1;
                addOption(30);
                addOption(29);
            } else if (cursorRow == 1) {
                stopTrack(false);
            } else if (cursorRow == 2) {
                loadTrack(-1);
            } else if (cursorRow == 3) {
                goToScreen(0);
            } else if (cursorRow == 4) {
                goToScreen(16);
            } else if (cursorRow == 5) {
                goToScreen(27);
            } else if (cursorRow == 6) {
                goToScreen(24);
            } else if (cursorRow == 7) {
                goToScreen(26);
            } else if (cursorRow == 9) {
                goToScreen(2);
            } else if (cursorRow == 10) {
                goToScreen(4);
            } else if (cursorRow == 11) {
                goToScreen(6);
            } else if (cursorRow == 12) {
                goToScreen(8);
            } else if (cursorRow == 13) {
                goToScreen(10);
            } else if (cursorRow == 14) {
                goToScreen(12);
            } else if (cursorRow == 15) {
                goToScreen(14);
            } else if (cursorRow == 16) {
                goToScreen(25);
            } else if (cursorRow == 17) {
                goToScreen(21);
            } else if (cursorRow == 18) {
                cursorIndex = -1;
            } else if (cursorRow == 19) {
                // Step 19 enters returnScreen by setting lineHeight and activeRowLimit together.
                // That skips the leave phase and leaves lastSpawnTick unchanged.
                lineHeight = activeRowLimit = returnScreen;
            }
            needsRedraw = 1;
        } else if (lineHeight == 3) {
            if (enterFlag == 1) {
                setHeaderAndMessage(getText(2), null);
                frameTick = 0;
                recoveryTimer = checkedCount = getMenuItems(0).length;
                lastItem = -1;
                cursor = 0;
                clipMode = 1;
            }
            if (cursor != lastItem) {
                buildItemImage(graphics, getMenuItems(0)[cursor], 0, (screenHeight - 26 >> 1) - 12 + 25 + 12, 1,
                        screenWidth - 10, screenWidth);
            }
            paintItem(0);
            // Key sequence that unlocks all levels.
            if (actionPressed != 0) {
                // Any key outside the sequence starts the match over.
                if (lastKeyCode == cheatCodes[frameTick]) {
                    frameTick++;
                    if (frameTick == 8) {
                        mode = 2;
                        gameMode = 3;
                        saveSettings();
                        frameTick = 0;
                    }
                } else {
                    frameTick = 0;
                }
            }
            if (drawMode == 1) {
                drawSprite(18 + (cursorRow >> 2 & 1) * 2, itemPositions[1] + (itemSizes[1] >> 1), 1572865, graphics,
                        bufferGraphics);
                drawSprite(screenWidth - 18 - (cursorRow >> 2 & 1) * 2, itemPositions[1] + (itemSizes[1] >> 1), 1572864,
                        graphics, bufferGraphics);
            }
            lastItem = cursor;
            if ((actionPressed & 1) != 0) {
                cursor--;
                if (cursor < 0) {
                    cursor = checkedCount - 1;
                }
            } else if ((actionPressed & 2) != 0) {
                cursor = (cursor + 1) % checkedCount;
            } else if (actionPressed == 16) {
                // Menu items open screens 4 + cursor. Items 0, 3 and 4 are redirected below.
                activeRowLimit = 4 + cursor;
                if (cursor == 3) {
                    cursorCol = 11;
                } else if (cursor == 0 && cursor3 != 0) {
                    setHazardState(1);
                    cursorCol = 7;
                    activeRowLimit = 12;
                } else if (cursor == 4) {
                    labels2[0] = getText(25);
                    activeRowLimit = 16;
                    returnScreen = -1;
                }
            }
        } else if (lineHeight == 4) {
            if (enterFlag == 1) {
                setHeaderAndMessage(getText(2), getText(3));
                recoveryTimer = checkedCount = getMenuItems(1).length;
                lastItem = -1;
                cursor = 0;
                clipMode = 1;
                flags2 = 0;
            }
            if (cursor != lastItem) {
                buildItemImage(graphics, 327680 + cursor, 0, (screenHeight - 26 >> 1) - 12 + 25 + 12, 1,
                        screenWidth - 10, screenWidth);
            }
            paintItem(0);
            if (drawMode == 1) {
                drawSprite(18 + (cursorRow >> 2 & 1) * 2, itemPositions[1] + (itemSizes[1] >> 1) + 0, 1572865, graphics,
                        bufferGraphics);
                drawSprite(screenWidth - 18 - (cursorRow >> 2 & 1) * 2, itemPositions[1] + (itemSizes[1] >> 1) + 0,
                        1572864, graphics, bufferGraphics);
            }
            lastItem = cursor;
            if ((actionPressed & 1) != 0) {
                cursor--;
                if (cursor < 0) {
                    cursor = checkedCount - 1;
                }
            } else if ((actionPressed & 2) != 0) {
                cursor = (cursor + 1) % checkedCount;
            } else if (actionPressed == 16) {
                // Items open screens 8 + cursor, and 128 goes back to screen 3.
                activeRowLimit = 8 + cursor;
            } else if (actionPressed == 128) {
                activeRowLimit = 3;
            }
        } else if (lineHeight == 16) {
            if (enterFlag == 1) {
                setHeaderAndMessage(getText(4), getText(5));
                menuMemory[lineHeight] = 0;
                pendingPosition = (screenHeight - 26 >> 1) - 12 + 25 + 12;
            }
            dropCount = paintMenu(graphics, getMenuItems(24), 0, 1, 1);
            if (dropCount == -1) {
                activeRowLimit = lastSpawnTick;
            } else if (dropCount == 0) {
                // Confirming after screen 18 drops the running level: bit 1 of flags2 is cleared
                // and assets are released first.
                if (lastSpawnTick == 18) {
                    flags2 &= ~1;
                    releaseAssets();
                    setHeaderAndMessage(null, null);
                }
                // returnScreen -1 marks a request to quit, set by main menu item 4 and screen 18
                // item 1, and leads to screen 29. Any other value goes back through screen 27,
                // whose last step enters returnScreen. Setting lineHeight too makes the switch
                // immediate.
                if (returnScreen == -1) {
                    activeRowLimit = 29;
                    lineHeight = 29;
                } else {
                    if (returnScreen == 3) {
                        rowCount = 0;
                    }
                    resetKeyState();
                    activeRowLimit = 27;
                    lineHeight = 27;
                }
            }
        } else if (lineHeight == 20) {
            int pendingResult = 0;
            if (cursorRow == 0) {
                if (lastSpawnTick == 19) {
                    setHeaderAndMessage(getText(2), getText(3));
                } else {
                    setHeaderAndMessage(getText(2), null);
                }
            }
            dropCount = handleTextInput(charBuffer, 3);
            if ((dropCount & 0x80) == 0) {
                if ((inputState & 1) != 0) {
                    itemOffset = 31;
                } else {
                    itemOffset = 6;
                }
                if (rowCount != -1) {
                    buildItemImage(graphics, 327713, 0, (screenHeight - 26 >> 1) - 12 + 25 + 12 + 1, 1,
                            screenWidth - 10, screenWidth);
                } else {
                    buildItemImage(graphics, 327719, 0, (screenHeight - 26 >> 1) - 12 + 25 + 12 + 1, 1,
                            screenWidth - 10, screenWidth);
                }
                flags |= 1;
                int textY = itemPositions[1] + itemSizes[1] + 10;
                if (rowCount != -1) {
                    textY = ((screenHeight - 26 >> 1) - 12 + 25 + 12 - 25 - itemSizes[1] >> 1) + 25 - 0;
                }
                labels2[1] = inputText;
                buildItemImage(graphics, 27, 1, textY, 1, screenWidth - 10, screenWidth);
                itemPositions[2] = 29;
                clipMode = 1;
            }
            paintItem(0);
            drawHeader(playerSlots[bulletCount * 3 + 1], playerSlots[bulletCount * 3], highlightColor,
                    ((screenHeight - 26 >> 1) - 12 + 25 + 12 - 25 - itemSizes[1] >> 1) + 25 - 0, 0, 1);
            // Blinking underline under the character being edited.
            if (drawMode == 1 && (cursorRow & 2) == 2) {
                font = Font.getFont(0, 0, 0);
                graphics.setFont(font);
                int textWidth = font.stringWidth(inputText.toString());
                // cursorPos must stay below inputText.length(). The substring(cursorPos, cursorPos
                // + 1) below throws StringIndexOutOfBoundsException otherwise.
                int caretOffset = font.stringWidth(inputText.toString().substring(0, cursorPos));
                int boxHeight = itemSizes[3];
                // The underline drops below a box at least 25 pixels high, so short glyphs still
                // leave it clear.
                if (boxHeight < 23) {
                    boxHeight = 23;
                }
                boxHeight += 2;
                int caretY = ((screenHeight - 26 >> 1) - 12 + 25 + 12 - 25 - itemSizes[1] >> 1) + 25 - 0
                        + (boxHeight - itemSizes[3] >> 1);
                int caretX = caretOffset + (itemPositions[2] - 1 + (itemSizes[2] - textWidth >> 1));
                graphics.setColor(-1);
                graphics.fillRect(caretX - 0 + 0 - 3, caretY + 1 + itemSizes[3] - 0,
                        font.stringWidth(inputText.toString().substring(cursorPos, cursorPos + 1)) + 2, 2);
            }
            if (dropCount == 1) {
                // Exactly three characters are copied back, so inputText must hold at least three
                // here.
                for (int index = 0; index < 3; index++) {
                    charBuffer[index] = inputText.charAt(index);
                }
                // rowCount -1 means the name was asked before a championship; screen 19 sets it.
                // attempts -1 marks a new one: standings are cleared, and attempts becomes 0 for
                // the first race. Otherwise the name belongs to a record and is saved with the
                // value in rowCount.
                if (rowCount == -1) {
                    if (attempts == -1) {
                        for (int slot = 0; slot < 8; slot++) {
                            highScores[slot] = 0;
                            order[slot] = slot;
                        }
                    }
                    attempts++;
                    activeRowLimit = 24;
                } else {
                    saveSlot(rowCount);
                    if ((flags2 & 3) != 0) {
                        activeRowLimit = 21;
                    } else {
                        activeRowLimit = 10;
                    }
                }
            } else if (dropCount == -1 && lastSpawnTick == 19) {
                activeRowLimit = 19;
            }
        } else if (lineHeight == 28) {
            // mode, the top open difficulty, ranges 0..2. A step to 3 is folded back, and
            // enemyCount 1 records that the top was already reached.
            if (mode == 3) {
                mode = 2;
                enemyCount = 1;
            }
            saveSettings();
            labels2[0] = new StringBuffer();
            if (enemyCount == 0) {
                labels2[0].append(getText(327709)).append("@").append(getText(327712));
                cursorCol = 24;
                activeRowLimit = 23;
            } else {
                activeRowLimit = 17;
            }
        } else if (lineHeight == 29) {
            if (enterFlag == 1) {
                setHeaderAndMessage(null, null);
                lastTickMillis = System.currentTimeMillis();
                activeRow = 0;
                graphics.setClip(0, 0, screenWidth, screenHeight - 26);
                setClipArea(0, 0, screenWidth, screenHeight - 26);
                graphics.setColor(2427917);
                graphics.fillRect(0, 0, screenWidth, screenHeight - 26);
                drawSprite(screenWidth >> 1, screenHeight - 26 >> 1, 1900544, graphics, bufferGraphics);
                drawSprite(screenWidth >> 1, 4, 1835008, graphics, bufferGraphics);
                drawWrappedText(getText(327698), graphics, screenWidth >> 1, screenHeight - 26 >> 1, 65, 0, 0, 0, 24,
                        screenWidth - 8, 0, -1, 1, 0, 0);
            }
            // After 2 s the message is set once, guarded by activeRow. Key 128 then sets
            // midlet.menuState to 0.
            if (System.currentTimeMillis() - lastTickMillis >= 2000L) {
                if (activeRow == 0) {
                    cursorRow = 1;
                    setHeaderAndMessage(null, getText(1));
                    activeRow++;
                }
                if (actionPressed == 128) {
                    midlet.menuState = 0;
                }
            }
        } else if (lineHeight == 23) {
            if (enterFlag == 1) {
                setHeaderAndMessage(getText(2), null);
                menuMemory[lineHeight] = -1;
                // Entering from a page of a sequence (cursorCol 6-8 or 13-15) advances to the next
                // page. Screen 12 shows pages and comes back here on confirm, so a run from 6 goes
                // up to 9 and one from 13 up to 16, then returns to screen 6.
                if (6 <= cursorCol && cursorCol <= 8 || 13 <= cursorCol && cursorCol <= 15) {
                    cursorCol++;
                }
            }
            dropCount = paintMenu(graphics, getMenuItems(cursorCol), 0, 1, 1);
            if (cursorCol == 20 && drawMode == 1) {
                drawSprite(itemPositions[0] + itemSizes[0], itemPositions[1] + itemSizes[1], 1769476, graphics,
                        bufferGraphics);
            }
            if (dropCount == 0 || (actionPressed & 0x10) != 0) {
                if (cursorCol != 9 && cursorCol != 16) {
                    if (6 <= cursorCol && cursorCol <= 8 || 13 <= cursorCol && cursorCol <= 15) {
                        lineHeight = 12;
                        activeRowLimit = 12;
                    } else if (cursorCol == 20) {
                        enemyCount = 0;
                        // Winning at the highest open difficulty (difficultyLevel equal to mode)
                        // opens the next one through screen 28. Otherwise the flow returns to the
                        // main menu.
                        if (difficultyLevel == mode) {
                            mode++;
                            activeRowLimit = 28;
                        } else {
                            activeRowLimit = 3;
                        }
                    } else if (cursorCol == 21) {
                        activeRowLimit = 0;
                    } else if (enemyCount == 1) {
                        activeRowLimit = 17;
                    } else {
                        activeRowLimit = 3;
                    }
                } else {
                    playEffect(1);
                    playEffect(2);
                    activeRowLimit = 6;
                    // cursorCol 9 with cursor3 at 1 clears cursor3 and goes to screen 4 instead.
                    if (cursorCol == 9 && cursor3 == 1) {
                        cursor3 = 0;
                        activeRowLimit = 4;
                        lastSpawnTick = 3;
                    }
                }
            }
        } else if (lineHeight == 25) {
            if ((flags2 & 1) != 0) {
                int points = 10;
                int slotIndex = 0;
                for (int slot = 0; slot < 8; slot++) {
                    int player = playerSlots[slot * 3] - lastIndex;
                    // Car ids are rotated so the player's car (lastIndex) always lands in
                    // highScores[0]. With lastIndex 5, car 3 gives 3 - 5 + 8 = 6.
                    if (player < 0) {
                        player += 8;
                    }
                    if (playerSlots[slot * 3 + 2] == 0 && points > 0) {
                        highScores[player] += points;
                    }
                    playerSlots[slot * 3 + 2] = 0;
                    // Points for finishing slots run 10, 8, 6, 4, 2, 1, -1, -3. Because of the
                    // points > 0 test, only the first six slots score, and only when their third
                    // entry is 0. That entry is cleared for every slot afterwards.
                    points = points == 2 ? points - 1 : points - 2;
                }
                // Sort the ranking by score, highest first.
                int swapped = 1;
                while (swapped == 1) {
                    swapped = 0;
                    for (int rank = 0; rank < 7; rank++) {
                        // The strict < keeps equal scores in their current order, so the sort is
                        // stable. The XOR swap works because the two entries are different array
                        // elements.
                        if (highScores[order[rank]] < highScores[order[rank + 1]]) {
                            order[rank] = order[rank] ^ order[rank + 1];
                            order[rank + 1] = order[rank + 1] ^ order[rank];
                            order[rank] = order[rank] ^ order[rank + 1];
                            swapped = 1;
                        }
                    }
                }
                int playerRank = 0;
                int topScore = -1;
                // topScore ends as the highest score, and playerRank as the place where index 0,
                // the player, sits in order.
                for (int rank = 0; rank < 8; rank++) {
                    if (topScore < highScores[rank]) {
                        topScore = highScores[rank];
                    }
                    if (order[rank] == 0) {
                        playerRank = rank;
                    }
                }
                // When the player ties the highest score, the player moves to first place. The car
                // that was first takes the player's old place.
                if (topScore == highScores[0] && order[0] != 0) {
                    order[playerRank] = order[0];
                    order[0] = 0;
                }
            }
            int newRecord = 0;
            rowCount = 0;
            int level = currentLevel * 1;
            for (int slot = 0; slot < 8; slot++) {
                if (lastIndex == playerSlots[slot * 3 + 0]) {
                    bulletCount = slot;
                    rowCount = playerSlots[slot * 3 + 1];
                }
            }
            // Bit 0x20 of flags2 turns record checks off. Levels with bit value 2 or 4 set (mask
            // 6) need a smaller value than levelStats[level * 3] for a record. Levels with 8 or 16
            // (mask 0x18) need a larger one. On equal values, highlightColor must beat the third
            // entry.
            if ((flags2 & 0x20) == 0) {
                if ((flags2 & 6) != 0) {
                    if (rowCount < levelStats[level * 3]) {
                        newRecord = 1;
                    } else if (rowCount == levelStats[level * 3] && highlightColor > levelStats[level * 3 + 2]) {
                        newRecord = 1;
                    }
                } else if ((flags2 & 0x18) != 0) {
                    if (rowCount > levelStats[level * 3]) {
                        newRecord = 1;
                    } else if (rowCount == levelStats[level * 3] && highlightColor > levelStats[level * 3 + 2]) {
                        newRecord = 1;
                    }
                }
                // With bit 1 of flags2 set, the record is saved at once without asking for a name.
                // newRecord is cleared so the flow continues to screen 21.
                if ((flags2 & 1) != 0 && newRecord == 1) {
                    saveSlot(rowCount);
                    newRecord = 0;
                }
            }
            // Other records go to name entry, screen 20. lastSpawnTick is set by hand because the
            // direct switch skips the leave phase that normally sets it.
            if (newRecord == 1) {
                lastSpawnTick = 25;
                lineHeight = 20;
                activeRowLimit = 20;
            } else if ((flags2 & 1) != 0) {
                lineHeight = 21;
                activeRowLimit = 21;
            } else if ((flags2 & 2) != 0 && (flags2 & 0x20) == 0) {
                lineHeight = 21;
                activeRowLimit = 21;
            } else {
                lineHeight = 9;
                activeRowLimit = 9;
            }
        } else if (lineHeight == 22) {
            if (enterFlag == 1) {
                setHeaderAndMessage(getText(2), getText(6));
                labels2[0] = new StringBuffer().append(getText(327714));
                // attempts -1 still marks a fresh championship here, so the standings shown start
                // from zero.
                if (attempts == -1) {
                    for (int slot = 0; slot < 8; slot++) {
                        highScores[slot] = 0;
                        order[slot] = slot;
                    }
                }
                for (int rank = 0; rank < 8; rank++) {
                    labels2[1 + rank] = new StringBuffer().append(highScores[order[rank]]).append(" ")
                            .append(getText(327718));
                }
                textColor = 1572873;
            }
            dropCount = paintMenu(graphics, getMenuItems(24), 0, 9, 1);
            if (dropCount == -1) {
                labels2[0] = getText(23);
                activeRowLimit = 16;
                returnScreen = 3;
            } else if ((dropCount & 0x80) == 0) {
                multiplier = -1;
                // attempts counts finished races 0..3, so the championship ends after its fourth
                // race. If the player (index 0) leads order, gameMode is raised to one above
                // difficultyLevel. It is never lowered.
                if (attempts == 3) {
                    if (order[0] == 0) {
                        if (gameMode < (byte) (difficultyLevel + 1)) {
                            gameMode = (byte) (difficultyLevel + 1);
                        }
                        cursorCol = 20;
                        activeRowLimit = 23;
                    } else {
                        cursorCol = 19;
                        activeRowLimit = 23;
                    }
                } else {
                    attempts++;
                    activeRowLimit = 24;
                }
            }
        } else if (lineHeight == 21) {
            if (enterFlag == 1) {
                setHeaderAndMessage(getText(2), null);
                if ((inputState & 1) != 0) {
                    itemOffset = 31;
                } else {
                    itemOffset = 4;
                }
                buildItemImage(graphics, 327724, 0, itemOffset + 6, 1, screenWidth - 10, screenWidth);
                clipMode = 1;
                scrollOffset = 0;
            }
            if (drawMode == 1) {
                paintItem(0);
                int rowY = itemPositions[1] + itemSizes[1] + 10 + 0;
                for (int slot = 0; slot < 3; slot++) {
                    int highlight = 0;
                    // Taking Math.abs after the remainder keeps it in 0..2, so rows other than the
                    // player's get 2, 3 or 4.
                    int value = 2 + Math.abs(clock.nextValue() % 3);
                    if (playerSlots[slot * 3] == lastIndex) {
                        highlight++;
                        value = highlightColor;
                    }
                    drawHeader(playerSlots[slot * 3 + 1], playerSlots[slot * 3], value, rowY + scrollOffset, highlight,
                            -1);
                    rowY += 33;
                }
                // Rows scroll 2 pixels per frame while scrollStep is 8 and they reach past the
                // bottom band, and back while scrollOffset is below 0 and scrollStep is 4.
                if (rowY + scrollOffset > screenHeight - 26) {
                    drawSprite(screenWidth - 5, screenHeight - 26 - 5 - 10, 1638408, graphics, bufferGraphics);
                    if (scrollStep == 8) {
                        scrollOffset -= 2;
                    }
                }
                if (scrollOffset < 0) {
                    drawSprite(screenWidth - 5, itemPositions[1] + itemSizes[1] + 10 - 0, 1638407, graphics,
                            bufferGraphics);
                    if (scrollStep == 4) {
                        scrollOffset += 2;
                    }
                }
            }
            // Key 16 goes to the standings (22) in a championship, and otherwise to screen 9.
            if (actionPressed == 16) {
                if ((flags2 & 1) != 0) {
                    activeRowLimit = 22;
                } else {
                    activeRowLimit = 9;
                }
            }
        } else if (lineHeight == 17) {
            enemyCount = 0;
            if (enterFlag == 1) {
                lastTickMillis = System.currentTimeMillis();
                activeRow = 0;
                setHeaderAndMessage(getText(2), null);
                graphics.setClip(0, 0, screenWidth, screenHeight - 26);
                setClipArea(0, 0, screenWidth, screenHeight - 26);
                graphics.setColor(2427917);
                graphics.fillRect(0, 0, screenWidth, screenHeight - 26);
                drawSprite(screenWidth >> 1, screenHeight - 26 >> 1, 2031616, graphics, bufferGraphics);
            }
            // The text is drawn once, 2 s after entry, and stays since this screen is not cleared
            // each frame.
            if (System.currentTimeMillis() - lastTickMillis >= 2000L && activeRow == 0) {
                drawWrappedText(getText(327699), graphics, screenWidth >> 1, screenHeight - 26 >> 2, 65, 0, 0, 0, 24,
                        screenWidth - 8, 0, -1, 1, 0, 0);
                activeRow++;
            }
            if ((actionPressed & 0x10) != 0) {
                activeRowLimit = 3;
            }
        } else if (lineHeight == 18) {
            if (enterFlag == 1) {
                setHeaderAndMessage(getText(2), getText(3));
                returnScreen = 0;
                recoveryTimer = checkedCount = getMenuItems(21).length;
                if ((flags2 & 1) == 0) {
                    recoveryTimer = checkedCount = getMenuItems(22).length;
                }
                lastItem = -1;
                cursor = 0;
                clipMode = 1;
                cursorIndex = -1;
            }
            if (cursor != lastItem) {
                // While this screen is open, returnScreen holds the menu list id: 21, or 22
                // without bit 1 of flags2. It is cleared on confirm, and items 14 and 1 set it
                // again for screen 16.
                returnScreen = 21;
                if ((flags2 & 1) == 0) {
                    returnScreen = 22;
                }
                buildItemImage(graphics, getMenuItems(returnScreen)[cursor], 0, (screenHeight - 26 >> 1) - 12 + 25 + 12,
                        1, screenWidth - 10, screenWidth);
            }
            paintItem(0);
            if (drawMode == 1) {
                drawSprite(18 + (cursorRow >> 2 & 1) * 2, itemPositions[1] + (itemSizes[1] >> 1) + 0, 1572865, graphics,
                        bufferGraphics);
                drawSprite(screenWidth - 18 - (cursorRow >> 2 & 1) * 2, itemPositions[1] + (itemSizes[1] >> 1) + 0,
                        1572864, graphics, bufferGraphics);
            }
            lastItem = cursor;
            if ((actionPressed & 1) != 0) {
                cursor--;
                if (cursor < 0) {
                    cursor = checkedCount - 1;
                }
            } else if ((actionPressed & 2) != 0) {
                cursor = (cursor + 1) % checkedCount;
            } else if (actionPressed == 16) {
                // dropCount is reused for the id of the chosen item.
                dropCount = getMenuItems(returnScreen)[cursor];
                returnScreen = 0;
                if (dropCount == 12) {
                    activeRowLimit = 0;
                    cursorIndex = -1;
                } else if (dropCount == 16) {
                    activeRowLimit = 14;
                } else if (dropCount == 13) {
                    alertLevel = 0;
                    menuIndex = 0;
                    restartLevel(currentLevel, lastIndex, ammo);
                    activeRowLimit = 0;
                } else if (dropCount == 17) {
                    activeRowLimit = 15;
                } else if (dropCount == 14) {
                    if ((flags2 & 1) != 0) {
                        labels2[0] = getText(23);
                    } else {
                        labels2[0] = getText(24);
                    }
                    activeRowLimit = 16;
                    returnScreen = 3;
                } else if (dropCount == 1) {
                    labels2[0] = getText(25);
                    activeRowLimit = 16;
                    returnScreen = -1;
                }
            } else if (actionPressed == 128) {
                activeRowLimit = 0;
                cursorIndex = -1;
            }
        } else if (lineHeight == 5) {
            if (enterFlag == 1) {
                setHeaderAndMessage(getText(2), getText(3));
                recoveryTimer = checkedCount = getMenuItems(3).length;
                lastItem = -1;
                cursor = 0;
                clipMode = 1;
            }
            if (cursor != lastItem) {
                buildItemImage(graphics, 15 + cursor, 0, (screenHeight - 26 >> 1) - 12 + 25 + 12, 1, screenWidth - 10,
                        screenWidth);
            }
            paintItem(0);
            if (drawMode == 1) {
                drawSprite(18 + (cursorRow >> 2 & 1) * 2, itemPositions[1] + (itemSizes[1] >> 1), 1572865, graphics,
                        bufferGraphics);
                drawSprite(screenWidth - 18 - (cursorRow >> 2 & 1) * 2, itemPositions[1] + (itemSizes[1] >> 1), 1572864,
                        graphics, bufferGraphics);
            }
            lastItem = cursor;
            if ((actionPressed & 1) != 0) {
                cursor--;
                if (cursor < 0) {
                    cursor = checkedCount - 1;
                }
            } else if ((actionPressed & 2) != 0) {
                cursor = (cursor + 1) % checkedCount;
            } else if (actionPressed == 16) {
                // Items open screens 13 + cursor, and 128 goes back to screen 3.
                activeRowLimit = 13 + cursor;
            } else if (actionPressed == 128) {
                activeRowLimit = 3;
            }
        } else if (lineHeight == 6) {
            if (enterFlag == 1) {
                setHeaderAndMessage(getText(2), getText(3));
                recoveryTimer = checkedCount = getMenuItems(2).length;
                lastItem = -1;
                cursor = 0;
                clipMode = 1;
            }
            if (cursor != lastItem) {
                buildItemImage(graphics, 327684 + cursor, 0, (screenHeight - 26 >> 1) - 12 + 25 + 12, 1,
                        screenWidth - 10, screenWidth);
            }
            paintItem(0);
            if (drawMode == 1) {
                drawSprite(18 + (cursorRow >> 2 & 1) * 2, itemPositions[1] + (itemSizes[1] >> 1) - 0, 1572865, graphics,
                        bufferGraphics);
                drawSprite(screenWidth - 18 - (cursorRow >> 2 & 1) * 2, itemPositions[1] + (itemSizes[1] >> 1) - 0,
                        1572864, graphics, bufferGraphics);
            }
            lastItem = cursor;
            if ((actionPressed & 1) != 0) {
                cursor--;
                if (cursor < 0) {
                    cursor = checkedCount - 1;
                }
            } else if ((actionPressed & 2) != 0) {
                cursor = (cursor + 1) % checkedCount;
            } else if (actionPressed == 16) {
                // The sums match cursor 1 (cursorCol 10) and cursor 2 (cursorCol 13). Cursor 0
                // starts the sequence at 6 and clears cursor3.
                cursorCol = 6;
                if (327684 + cursor == 327685) {
                    cursorCol = 10;
                } else if (327684 + cursor == 327686) {
                    cursorCol = 13;
                } else {
                    cursor3 = 0;
                }
                if (cursorCol == 6) {
                    setHazardState(1);
                } else {
                    setHazardState(2);
                }
                lastSpawnTick = lineHeight;
                activeRowLimit = 12;
            } else if (actionPressed == 128) {
                activeRowLimit = 3;
            }
        }
        if (lineHeight != 12 && lineHeight != 7) {
            if (lineHeight == 8) {
                if (enterFlag == 1) {
                    setHeaderAndMessage(getText(2), getText(3));
                    lastItem = -1;
                    cursor = 0;
                    flags2 |= 1;
                    if ((inputState & 1) != 0) {
                        itemOffset = 31;
                    } else {
                        itemOffset = 6;
                    }
                    labels2[0] = new StringBuffer().append(getText(327715 + cursor));
                    bestScore = buildItemImage(graphics, 26, 0, screenHeight - 26 - (screenHeight - 26 >> 2), 1,
                            screenWidth - 10, screenWidth);
                    pendingPosition = (screenHeight - 26 - (74 + itemOffset + 2) >> 1) + 74 + itemOffset + 2
                            - (bestScore >> 1);
                    recoveryTimer = 3;
                    // Only difficulties up to mode can be chosen.
                    checkedCount = mode + 1;
                    clipMode = 1;
                }
                if (cursor != lastItem) {
                    labels2[0] = new StringBuffer().append(getText(327715 + cursor));
                    buildItemImage(graphics, 26, 0,
                            (screenHeight - 26 - (74 + itemOffset + 2) >> 1) + 74 + itemOffset + 2 - (bestScore >> 1),
                            1, screenWidth - 10, screenWidth);
                    lastItem = cursor;
                }
                paintItem(0);
                int arrowY = itemScreenPos[1] >> 1;
                int centerX = itemScreenPos[0] + (itemSizes[0] >> 1);
                if (drawMode == 1 && checkedCount > 1) {
                    int arrowFrame = 1572864;
                    drawSprite(18 + (cursorRow >> 2 & 1) * 2, arrowY, arrowFrame + 1, graphics, bufferGraphics);
                    drawSprite(screenWidth - 18 - (cursorRow >> 2 & 1) * 2, arrowY, arrowFrame, graphics,
                            bufferGraphics);
                }
                arrowY -= 37;
                drawSprite(centerX - 30, arrowY, 1769472 + cursor % 4, graphics, bufferGraphics);
                // gameMode counts won difficulties: gameMode 2 marks difficulties 0 and 1.
                if (cursor + 1 <= gameMode) {
                    drawSprite(centerX + 30 - 7, arrowY + 74 - 9, 1769476, graphics, bufferGraphics);
                }
                lastItem = cursor;
                if ((actionPressed & 1) != 0) {
                    cursor--;
                    if (cursor < 0) {
                        cursor = checkedCount - 1;
                    }
                } else if ((actionPressed & 2) != 0) {
                    cursor = (cursor + 1) % checkedCount;
                }
                if (actionPressed == 128) {
                    activeRowLimit = 4;
                } else if (actionPressed == 16) {
                    difficultyLevel = cursor;
                    // attempts -1 marks a fresh championship for screens 20 and 22.
                    attempts = -1;
                    activeRowLimit = 19;
                }
            } else if (lineHeight == 9) {
                if (enterFlag == 1) {
                    setHeaderAndMessage(getText(2), getText(3));
                    lastItem = -1;
                    cursor = menuMemory[lineHeight];
                    flags2 = 0;
                    if ((inputState & 1) != 0) {
                        itemOffset = 31;
                    } else {
                        itemOffset = 6;
                    }
                    recoveryTimer = 12;
                    // Levels open in fours: mode 0 lists 4 and mode 2 all 12.
                    checkedCount = 4 * (mode + 1);
                    clipMode = 1;
                }
                int track = cursor % 4;
                if (enterFlag == 1) {
                    labels2[0] = new StringBuffer().append(getText(327715 + ammo)).append(" ").append(track + 1);
                    bestScore = buildItemImage(graphics, 26, 0,
                            (screenHeight - 26 - (74 + itemOffset + 2) >> 1) + 74 + itemOffset + 2 - (bestScore >> 1),
                            1, screenWidth - 10, screenWidth);
                }
                if (cursor != lastItem) {
                    // cursor 6 gives ammo 1 and track 2, shown as number 3.
                    ammo = cursor / 4;
                    buildStatusText(cursor);
                    buildItemImage(graphics, 26, 0,
                            (screenHeight - 26 - (74 + itemOffset + 2) >> 1) + 74 + itemOffset + 2 - (bestScore >> 1),
                            1, screenWidth - 10, screenWidth);
                    lastItem = cursor;
                }
                paintItem(0);
                int centerX = itemScreenPos[0] + (itemSizes[0] >> 1);
                int arrowY = itemScreenPos[1] >> 1;
                if (drawMode == 1) {
                    int arrowFrame = 1572864;
                    drawSprite(18 + (cursorRow >> 2 & 1) * 2, arrowY, arrowFrame + 1, graphics, bufferGraphics);
                    drawSprite(screenWidth - 18 - (cursorRow >> 2 & 1) * 2, arrowY, arrowFrame, graphics,
                            bufferGraphics);
                }
                arrowY -= 37;
                drawSprite(centerX - 30, arrowY, 1769472 + ammo % 4, graphics, bufferGraphics);
                if (drawMode == 1) {
                    int levelCount = 4 * (mode + 1);
                    // Only the exact values 1 and 2 move the choice here, not single bits as on
                    // other screens.
                    if (actionPressed == 1) {
                        cursor--;
                        if (cursor < 0) {
                            cursor = levelCount - 1;
                        }
                    } else if (actionPressed == 2) {
                        cursor = (cursor + 1) % levelCount;
                    }
                }
                if (actionPressed == 128) {
                    activeRowLimit = 4;
                } else if (actionPressed == 16) {
                    menuMemory[lineHeight] = cursor;
                    currentLevel = cursor;
                    flags2 |= flagMasks[cursor];
                    activeRowLimit = 19;
                }
            } else if (lineHeight == 24) {
                if (enterFlag == 1) {
                    setHeaderAndMessage(getText(2), null);
                    ammo = difficultyLevel;
                    int attemptIndex = attempts;
                    // Championship levels come in groups of four: difficultyLevel 1 with attempts
                    // 2 gives level 6. Clearing 0x1e drops the previous level's rule bits but
                    // keeps bit 1 and 0x20.
                    currentLevel = difficultyLevel * 4 + attempts;
                    flags2 &= ~0x1e;
                    flags2 |= flagMasks[currentLevel];
                    buildStatusText(currentLevel);
                    pendingPosition = (screenHeight - 26 >> 1) - 12 + 25 + 12;
                }
                dropCount = paintMenu(graphics, getMenuItems(24), 0, 1, 1);
                if (drawMode == 1) {
                    int iconY = itemScreenPos[1] >> 1;
                    iconY -= 37;
                    drawSprite((screenWidth >> 1) - 30, iconY, 1769472 + ammo, graphics, bufferGraphics);
                }
                // A confirm clears alertLevel and menuIndex and goes through loading screen 30 to
                // the level.
                if ((dropCount & 0x80) == 0) {
                    alertLevel = 0;
                    menuIndex = 0;
                    setHeaderAndMessage(null, null);
                    activeRowLimit = 30;
                }
            } else if (lineHeight == 30) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                setClipArea(0, 0, screenWidth, screenHeight);
                labels2[0] = dotFrames[cursorRow % dotFrames.length];
                drawWrappedText(getText(22), graphics, screenWidth >> 1, screenHeight - 26 - 24 - 4 + 0, 65, 0, 0, 0,
                        24, screenWidth - 8, 0, 15656940, 1, 0, 0);
                // Dots cycle with cursorRow % 4, and screen 0 follows after five frames.
                if (cursorRow > 4) {
                    activeRowLimit = 0;
                }
            } else if (lineHeight == 19) {
                // + binds tighter than <<, so this is (gameMode + 1) * 2. gameMode 0 offers 2 cars
                // and gameMode 3 offers 8.
                int carCount = gameMode + 1 << 1;
                if (enterFlag == 1) {
                    setHeaderAndMessage(getText(2), getText(3));
                    lastIndex = -1;
                    bulletCount = 0;
                    clipMode = 1;
                    if ((inputState & 1) != 0) {
                        itemOffset = 31;
                    } else {
                        itemOffset = 6;
                    }
                    bestScore = buildItemImage(graphics, 26, 0, screenHeight - 26 - (screenHeight - 26 >> 2), 1,
                            screenWidth - 10, screenWidth);
                    recoveryTimer = 8;
                    checkedCount = carCount;
                }
                int changed = 0;
                // lastIndex is -1 on entry, so the first frame always builds the label.
                if (lastIndex != bulletCount) {
                    lastIndex = bulletCount;
                    changed = 1;
                }
                if (drawMode == 1 && actionPressed == 16) {
                    if ((flags2 & 1) != 0) {
                        rowCount = -1;
                        activeRowLimit = 20;
                        playerSlots[bulletCount * 3] = lastIndex;
                    } else {
                        setHeaderAndMessage(null, null);
                        alertLevel = 0;
                        menuIndex = 0;
                        activeRowLimit = 30;
                    }
                }
                if (changed == 1) {
                    labels2[0] = new StringBuffer().append(getText(327701 + bulletCount));
                    buildItemImage(graphics, 26, 0, screenHeight - 26 - 48 + 0, 1, screenWidth - 10, screenWidth);
                }
                paintItem(0);
                if (drawMode != 2) {
                    int frameBase = bulletCount * 131072;
                    int maxWidth = 0;
                    // The widest frame of all eight cars sets the box size, so the box does not
                    // change as the selection moves.
                    for (int car = 0; car < 8; car++) {
                        if (maxWidth < getSegmentWidth(3 + car * 131072)) {
                            maxWidth = getSegmentWidth(3 + car * 131072);
                        }
                    }
                    for (int x = (screenWidth >> 1) - (maxWidth >> 1) - 9;
                            x < (screenWidth >> 1) - (maxWidth >> 1) - 9 + 18 + maxWidth; x += 9) {
                        // Tiles are 9 pixels wide, and the last is cut to what is left. With
                        // maxWidth 40 the run is 58 wide, tiles start at offsets 0, 9, ..., 54,
                        // and the last is drawn 4 wide.
                        if (x + 9 > (screenWidth >> 1) - (maxWidth >> 1) - 9 + 18 + maxWidth) {
                            drawSpriteRegion(x, (screenHeight - 26 >> 1) - 0, 1638400, graphics, bufferGraphics, 0, 0,
                                    (screenWidth >> 1) - (maxWidth >> 1) - 9 + 18 + maxWidth - x, 40);
                        } else {
                            drawSprite(x, (screenHeight - 26 >> 1) - 0, 1638400, graphics, bufferGraphics);
                        }
                    }
                    for (int row = 0; row < 3; row++) {
                        drawSprite((screenWidth >> 1) - (maxWidth >> 1) - 9 + 18 + maxWidth,
                                (screenHeight - 26 >> 1) - 0 - 19 - 9 + 0 + row * 14 - row, 1572882, graphics,
                                bufferGraphics);
                        drawSprite((screenWidth >> 1) - (maxWidth >> 1) - 9,
                                (screenHeight - 26 >> 1) - 0 - 19 - 9 + 0 + row * 14 - row, 1572881, graphics,
                                bufferGraphics);
                    }
                    drawSprite((screenWidth >> 1) - (maxWidth >> 1) - 9 - 12, (screenHeight - 26 >> 1) - 0 - 19 - 20,
                            1572881, graphics, bufferGraphics);
                    drawSprite((screenWidth >> 1) - (maxWidth >> 1) - 9 - 12, (screenHeight - 26 >> 1) - 0 - 19 - 20,
                            1572883, graphics, bufferGraphics);
                    drawSprite((screenWidth >> 1) - (maxWidth >> 1) - 9 - 12, (screenHeight - 26 >> 1) - 0 - 19 - 20,
                            1572873 + bulletCount, graphics, bufferGraphics);
                    drawSprite((screenWidth >> 1) - (maxWidth >> 1) - 9 - 12 + 38 - 5,
                            (screenHeight - 26 >> 1) - 0 - 19 - 20 + 16 - 7, 1572899, graphics, bufferGraphics);
                    for (int bar = 0; bar < comboLengths[bulletCount]; bar++) {
                        drawSprite((screenWidth >> 1) - (maxWidth >> 1) - 9 - 12 + 38 - 5 + bar * 8,
                                (screenHeight - 26 >> 1) - 0 - 19 - 20 + 16 - 7, 1638401, graphics, bufferGraphics);
                    }
                    drawSprite(screenWidth >> 1,
                            (screenHeight - 26 >> 1) - 0 + getSegmentY(3 + frameBase)
                                    - (getSegmentHeight(3 + frameBase) >> 1) + 0,
                            3 + frameBase, graphics, bufferGraphics);
                    if (drawMode == 1) {
                        drawSprite(18 - (cursorRow >> 2 & 1) * 2, (screenHeight - 26 >> 1) - 0, 1572865, graphics,
                                bufferGraphics);
                        drawSprite(screenWidth - 18 + (cursorRow >> 2 & 1) * 2, (screenHeight - 26 >> 1) - 0, 1572864,
                                graphics, bufferGraphics);
                    }
                }
                // The car choice wraps at both ends within carCount.
                if (actionPressed == 1) {
                    bulletCount--;
                    if (bulletCount < 0) {
                        bulletCount = carCount - 1;
                    }
                } else if (actionPressed == 2) {
                    bulletCount++;
                    if (bulletCount == carCount) {
                        bulletCount = 0;
                    }
                }
                cursor = bulletCount;
                if (actionPressed == 128) {
                    if ((flags2 & 1) == 0) {
                        activeRowLimit = 9;
                    } else {
                        activeRowLimit = 8;
                    }
                }
            } else if (lineHeight == 10) {
                if (enterFlag == 1) {
                    if (lastSpawnTick == 4) {
                        setHeaderAndMessage(null, getText(3));
                    } else {
                        setHeaderAndMessage(getText(2), null);
                    }
                    lastItem = -1;
                    cursor = 0;
                    clipMode = 0;
                    itemIndex = 0;
                    scrollOffset = 0;
                    rowCount = 0;
                    lastTickMillis = System.currentTimeMillis();
                    cursor = currentLevel;
                    labels2[0] = new StringBuffer().append(getText(327715 + cursor / 3));
                    buildItemImage(graphics, 26 + itemIndex, itemIndex, screenHeight - 26 - 24 - 6 - 4 + scrollOffset, 1,
                            screenWidth - 10, screenWidth);
                    recoveryTimer = 12;
                    checkedCount = 4 * (mode + 1);
                }
                int track = cursor % 4;
                // The level description is built over two frames, one line per frame.
                if (cursor != lastItem) {
                    // flags2 is replaced with the level's bits, not merged.
                    flags2 = 0;
                    flags2 |= flagMasks[cursor];
                    ammo = cursor / 4;
                    // itemIndex 0 frees the 15 cached images and builds the status text. itemIndex
                    // 1 builds line 1 from entries[cursor]. clipMode turns 1 only after both,
                    // which lets the entry phase end.
                    if (itemIndex == 0) {
                        for (int image = 0; image < 15; image++) {
                            images[image] = null;
                        }
                        System.gc();
                        buildStatusText(cursor);
                        if ((inputState & 1) != 0) {
                            itemOffset = 31;
                        } else {
                            itemOffset = 16;
                        }
                    } else {
                        int entry = cursor * 1;
                        labels2[itemIndex] = new StringBuffer().append(entries[entry + itemIndex - 1][0])
                                .append(entries[entry + itemIndex - 1][1]).append(entries[entry + itemIndex - 1][2]);
                    }
                    flags |= 1;
                    buildItemImage(graphics, 26 + itemIndex, itemIndex, screenHeight - 26 - 48 - 6 - 4 + 0 + scrollOffset,
                            1, screenWidth - 10, screenWidth);
                    itemIndex++;
                    if (itemIndex == 2) {
                        lastItem = cursor;
                        clipMode = 1;
                    }
                }
                int contentBottom = 0;
                if (clipMode == 1) {
                    contentBottom = itemOffset + 10;
                    int level = cursor * 1;
                    int headerOffset = 0;
                    int statIndex = level * 3;
                    drawHeader(levelStats[statIndex], levelStats[statIndex + 1], levelStats[statIndex + 2],
                            itemOffset + 10 - 1 + scrollOffset + 1, 0, 1);
                    paintItem(0);
                }
                if (drawMode == 1) {
                    // When browsing from screen 4, arrows appear and left or right is taken only
                    // 750 ms after the last change. Each change sends the text build back to its
                    // first frame.
                    if (lastSpawnTick == 4 && System.currentTimeMillis() - lastTickMillis >= 750L && clipMode == 1) {
                        drawSprite(9 + (cursorRow >> 2 & 1), (screenHeight - 26 >> 1) + 1, 1572865, graphics,
                                bufferGraphics);
                        drawSprite(screenWidth - 9 - (cursorRow >> 2 & 1), (screenHeight - 26 >> 1) + 1, 1572864,
                                graphics, bufferGraphics);
                    }
                    int levelCount = 4 * (mode + 1);
                    if (lastSpawnTick == 4 && System.currentTimeMillis() - lastTickMillis >= 750L) {
                        if (actionPressed == 1) {
                            clipMode = 0;
                            itemIndex = 0;
                            lastTickMillis = System.currentTimeMillis();
                            cursor--;
                            if (cursor < 0) {
                                cursor = levelCount - 1;
                            }
                        } else if (actionPressed == 2) {
                            clipMode = 0;
                            itemIndex = 0;
                            lastTickMillis = System.currentTimeMillis();
                            cursor = (cursor + 1) % levelCount;
                        }
                    }
                    if (contentBottom + scrollOffset > screenHeight - 26) {
                        drawSprite(screenWidth - 5, screenHeight - 26 - 5 - 10, 1638408, graphics, bufferGraphics);
                        if (scrollStep == 8) {
                            scrollOffset -= 2;
                        }
                    }
                    if (scrollOffset < 0) {
                        drawSprite(screenWidth - 5, itemPositions[1] + itemSizes[1] + 10, 1638407, graphics,
                                bufferGraphics);
                        if (scrollStep == 4) {
                            scrollOffset += 2;
                        }
                    }
                }
                // Browsing from screen 4 leaves with key 128. Reached from screen 20, only key 16
                // leaves, to screen 9.
                if (lastSpawnTick == 4) {
                    if (actionPressed == 128) {
                        activeRowLimit = 4;
                    }
                } else if (actionPressed == 16) {
                    activeRowLimit = 9;
                }
            } else if (lineHeight == 11) {
                if (enterFlag == 1) {
                    setHeaderAndMessage(null, getText(3));
                    labels2[0] = new StringBuffer().append(getText(327683));
                    pendingPosition = (screenHeight - 26 >> 1) - 12 + 25 + 12;
                }
                dropCount = paintMenu(graphics, getMenuItems(24), 0, 1, 1);
                drawSprite((screenWidth >> 1) - 36, ((screenHeight - 26 >> 1) - 12 + 25 + 12 - 25 - 14 >> 1) + 25,
                        1572899, graphics, bufferGraphics);
                int totalTime = 0;
                // Only odd levels (1, 3, ..., 11) are summed, six values in all.
                for (int level = 0; level < 12; level++) {
                    if (level % 2 == 1) {
                        totalTime += levelStats[level * 3];
                    }
                }
                // The cap keeps drawTime from getting more than 48600.
                if (totalTime > 48600) {
                    totalTime = 48600;
                }
                drawTime(totalTime, (screenWidth >> 1) - 36 + 73 - 5,
                        ((screenHeight - 26 >> 1) - 12 + 25 + 12 - 25 - 14 >> 1) + 25 + 2);
                if (actionPressed == 128) {
                    activeRowLimit = 4;
                }
            }
        } else {
            if (enterFlag == 1) {
                setHeaderAndMessage(getText(2), null);
                menuMemory[lineHeight] = -1;
                pendingPosition = -1;
                if (lineHeight == 7) {
                    setHazardState(3);
                }
            }
            if (cursorCol == 11) {
                labels2[0] = new StringBuffer().append("MACH");
                labels2[1] = new StringBuffer().append("0.5.1");
            }
            dropCount = paintMenu(graphics, getMenuItems(cursorCol), 0, 1, 1);
            // For cursorCol 11, any press with bit 0x10 returns to the main menu.
            if (cursorCol == 11 && (actionPressed & 0x10) != 0) {
                playEffect(3);
                activeRowLimit = 3;
            } else if (dropCount == 1) {
                activeRowLimit = 23;
                // cursorCol 10 is a single page that returns to the screen it came from instead of
                // screen 23.
                if (cursorCol == 10) {
                    activeRowLimit = lastSpawnTick;
                }
            }
        }
        // The top sprite is drawn last so it stays over the screen content. Screens use itemOffset
        // 31 instead of 6 with bit 1 set to leave room for it.
        if ((inputState & 1) != 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight - 26);
            setClipArea(0, 0, screenWidth, screenHeight - 26);
            if ((inputState & 4) != 0 && (inputState & 4) == 0) {
                drawSprite(screenWidth >> 1, (screenHeight - 26 >> 1) - 12, 1835008, graphics, bufferGraphics);
            } else {
                drawSprite(screenWidth >> 1, 4, 1835008, graphics, bufferGraphics);
            }
        }
        // The screen switch happens here, at the end of the frame, so the outgoing screen draws
        // once more while it leaves. The screen just left is kept in lastSpawnTick. Screens
        // compare it to know where they came from, and many go back with activeRowLimit =
        // lastSpawnTick. Without a key press, the leave starts with cursorRow at 0, the next frame
        // ends with cursorRow at 1, and the frame after that switches. A key press sets cursorRow
        // to 1 at once, so the switch happens in that same frame.
        if (drawMode == 2 && cursorRow == 1) {
            scrollOffset = 0;
            clipMode = 0;
            lastSpawnTick = lineHeight;
            lineHeight = activeRowLimit;
            cursorRow = 0;
            drawMode = 0;
            itemIndex = 0;
        }
        // cursorRow counts frames within the current phase. It is raised after the switch, so a
        // new screen sees 1 on its first frame.
        cursorRow++;
        // Screen 0 has no branch above. This block prepares and starts the level.
        if (lineHeight == 0) {
            inputState = 1024;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            setClipArea(0, 0, screenWidth, screenHeight);
            releaseImages();
            playEffect(5);
            // Coming back from screen 18 keeps the running level: no new order and no restart.
            if (lastSpawnTick != 18) {
                setHeaderAndMessage(null, null);
                setHazardState(4);
                messagePending = 0;
                graphics.setColor(2427917);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                labels2[0] = dotFrames[cursorRow % dotFrames.length];
                drawWrappedText(getText(22), graphics, screenWidth >> 1, screenHeight - 26 - 24 - 4 + 0, 65, 0, 0, 0,
                        24, screenWidth - 8, 0, 15656940, 1, 0, 0);
                addOption(25);
                addOption(27);
                addOption(26);
                addOption(28);
                // A new starting order is drawn before every single race. In a championship it is
                // drawn only before the first race, so later races keep it.
                if ((flags2 & 1) == 0 || attempts == 0) {
                    // Random starting order; the player's car is always first.
                    shuffled[0] = lastIndex;
                    enemyHealth[0] = lastIndex;
                    for (int slot = 1; slot < 8; slot++) {
                        shuffled[slot] = -1;
                        // A draw equal to an earlier slot is thrown away and redrawn, so shuffled
                        // becomes an arrangement of 0..7 with lastIndex first. Math.abs of
                        // Integer.MIN_VALUE stays negative, but its remainder by 8 is 0, so the
                        // value stays in 0..7.
                        while (shuffled[slot] == -1) {
                            shuffled[slot] = Math.abs(clock.nextValue()) % 8;
                            for (int previous = 0; previous < slot && shuffled[slot] != -1; previous++) {
                                if (shuffled[slot] == shuffled[previous]) {
                                    shuffled[slot] = -1;
                                }
                            }
                        }
                        // The first four slots are copied to enemyHealth. Every car not among them
                        // is passed to addOption as car << 1, so car 5 gives 10.
                        if (slot < 4) {
                            enemyHealth[slot] = shuffled[slot];
                        }
                    }
                    int car = 0;
                    int found = 0;
                    while (car < 8) {
                        for (int slot = 0; slot < 4 && found != -1; slot++) {
                            if (enemyHealth[slot] == car) {
                                found = -1;
                            }
                        }
                        if (found != -1) {
                            addOption(0 + (car << 1));
                        }
                        car++;
                        found = 0;
                    }
                }
            }
            if (lastSpawnTick != 18) {
                restartLevel(currentLevel, lastIndex, ammo);
            }
        } else if (activeRowLimit != lineHeight) {
            if (drawMode != 2) {
                drawMode = 2;
                cursorRow = 0;
            }
        } else if (multiplier != baseMultiplier) {
            baseMultiplier = multiplier;
        }
    }
}
