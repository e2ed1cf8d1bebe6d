import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
    private Graphics screenGraphics;
    private int screenMode;
    private int[] workValues;
    private int menuIndex;
    private static String[] textLines = {"", "", "", ""};
    public boolean hidden = false;
    private static int loadStep;
    private static Object[] imageCache;
    private Player player = null;
    private int playingSound = -1;
    public static int keyState;
    public static int keysPressed;
    public static int keyTimer;
    public static int keyTimerStart;
    public static int keyCode;
    public static int[] slotValues = new int[16];
    private static int seedValue;
    private static byte volumeLevel;
    private static Random random;
    private static byte gameState;
    private static byte prevState;
    private static byte returnState;
    private static byte dirtyState;
    private static int activeOpt;
    private static int renderedOpt;
    private static int savedOpt;
    private static int frameCounter;
    private static int pendingTimer;
    private static int idleTime;
    private static int idleCycle;
    private static int annoyed;
    private static byte backgroundFrameOffset;
    private static int playerMoney;
    private static int[] playerCards;
    private static int[] playerCardShown;
    private static int[] playerCardTarget;
    private static int opponentMoney;
    private static int[] opponentCards;
    private static int[] opponentCardShown;
    private static int[] opponentCardTarget;
    private static byte menuPage;
    private static byte menuSelection;
    private static int cardGap;
    private static boolean cardFlipping;
    private static Sprite background;
    private static Sprite panel;
    private static String lastBubbleText;
    private static Sprite character;
    private static boolean characterChanged;
    private static byte backgroundFrame;
    private static byte characterFrame;
    private static int flipStep;
    private static int characterTimer;
    private static String[] bubbleTexts;
    private static int[] bubbleY;
    private static boolean fullRedraw;
    private static int[][] levelData;
    private static int layoutMode;
    private static int level;
    private static boolean allCompleted;
    private static boolean firstWin;
    private static byte continueFlag;
    private static byte levelCount;
    private static byte[] progress;
    private static int cursorOffset;
    private static int cursorDirection;
    private static int cursorX;
    private static int cursorY;
    private static boolean cursorInside;
    private static boolean cursorVisible;
    private static String blinkLabel;
    private static int blinkSlot;
    private static int blinkStyle;
    private static boolean markAces;
    private static byte opponentIndex;
    private static byte menuCursor;
    private static byte bannerState;
    private static Image pattern;
    private static int patternId;
    private static int stateCounter;
    private int cardOffsetX = 0;
    private int animationX;
    private int animationY;
    private static boolean tutorialMode;
    public Image heroImage = null;
    public Graphics graphics = null;
    private static long timeMillis;
    private static int frameDelta;
    private static Font font;
    private static boolean screenDirty;
    private static byte bubbleMode;
    private static Command cmdEmpty;
    private static Command cmdContinue;
    private static Command cmdOk;
    private static Command cmdMenu;
    private static Command cmdDeal;
    private static Command cmdExit;

    /**
     * Runs every frame on the win screen. The first frame after a state change draws the greeting,
     * sets both timers and uses activeOpt -1 to mean waiting for the first input.
     */
    private void updatePouzdra() {
        if (dirtyState != gameState) {
            redrawScreen();
            drawStringOutline("Blahop\u0159eji!", 64 - (font.stringWidth(getText(3276847)) >> 1) - 1, 80 - (font.getHeight() >> 1),
                    16776960, 16711680, 20);
            dirtyState = gameState;
            stateCounter = 2000;
            frameCounter = 10000;
            activeOpt = -1;
            setSoftKeys(cmdMenu, cmdEmpty);
        }
        // wait for a key or for the timers to run out
        if (((keysPressed & ~keyState) == 0 && frameCounter > 0 || stateCounter > 0) && activeOpt == -1) {
            return;
        }
        // First pass after the wait. Clearing the key latches keeps the key that ended the wait
        // from also acting on the next step. frameCounter -1 makes the block below re-arm the
        // timers.
        if (activeOpt == -1) {
            redrawScreen();
            keyTimer = keyTimerStart;
            keysPressed = 0;
            keyState = 0;
            keyCode = 0;
            frameCounter = -1;
        }
        // The unlock message shows only on the first win of a level that has a following level.
        if (firstWin && level + 1 < levelCount) {
            String unlockText = "";
            String title = "";
            String instruction = "";
            String colorTag;
            // The inline tag switches every second: "_0" for the first 250 ms, "_1" for the rest.
            if (timeMillis % 1000L < 250L) {
                colorTag = "_0";
            } else {
                colorTag = "_1";
            }
            if (firstWin) {
                title = title + getText(3276848) + " " + getText(3276849);
            }
            if (level == 0) {
                unlockText = unlockText + "##_0 " + getText(3276850) + " " + getText(3276848) + " " + getText(3276851);
                instruction = instruction + "   " + getText(3276859);
            }
            if (level == 2) {
                unlockText = unlockText + "##_0 " + getText(3276850) + " " + getText(3276848) + " " + getText(3276851);
                instruction = instruction + "   " + getText(3276860);
            }
            String message = title + colorTag + "   " + getText(levelData[opponentIndex][21]) + unlockText
                    + colorTag + instruction;
            if (activeOpt == -2) {
                drawBanner(message);
                activeOpt = 0;
            } else if (activeOpt == 0) {
                drawMaliger(message);
            }
            // frameCounter is negative only just after the reset above. Setting activeOpt to -2
            // makes the next frame draw the full banner, and later frames take the drawMaliger
            // path (activeOpt 0).
            if (frameCounter < 0) {
                stateCounter = 2000;
                frameCounter = 10000;
                activeOpt = -2;
            }
            // A key in either mask is passed to the soft-key handler, and this screen is repainted
            // with its 10 second timer restarted instead of being left.
            if ((keysPressed & ~keyState & 0xc0028) != 0 || (keysPressed & ~keyState & 0x300280) != 0) {
                handleSoftKey();
                fullRedraw = true;
                redrawScreen();
                drawBanner(message);
                frameCounter = 10000;
                return;
            }
        }
        if ((keysPressed & ~keyState) == 0 && frameCounter > 0 || stateCounter > 0) {
            return;
        }
        // menuSelection -1 means no option chosen yet, which updateEndMenu checks before accepting
        // the first select key.
        bannerState = 0;
        keyTimer = keyTimerStart;
        keysPressed = 0;
        keyState = 0;
        keyCode = 0;
        fullRedraw = true;
        showCommandBanner();
        menuSelection = -1;
        menuPage = 0;
        setGameState(3, 17);
    }

    private void showCommandBanner() {
        redrawScreen();
        int textId;
        if (progress[level] == 1) {
            textId = levelData[level][25];
        } else {
            textId = levelData[level][26];
        }
        setSoftKeys(cmdMenu, cmdEmpty);
        drawBanner(getText(textId));
    }

    /**
     * The text area starts at y 73, and its height shrinks by the height of sprite frame (1, 9).
     */
    private void drawBanner(String text) {
        int height = 70 - SpriteSheet.getFrameHeight(1, 9) + 1;
        fillBackground(0, 73, 128, height);
        drawParagraph(text, 73, 125, height, -1);
        setSoftKeys(cmdMenu, cmdEmpty);
    }

    /**
     * Unlike drawBanner, this restores the area by drawing heroImage at the origin, not the
     * pattern fill, and leaves the soft keys as they are.
     */
    private void drawMaliger(String text) {
        int height = 70 - SpriteSheet.getFrameHeight(1, 9) + 1;
        graphics.drawImage(heroImage, 0, 0, 20);
        drawParagraph(text, 73, 125, height, -1);
    }

    private void updateEndMenu() {
        int menuChanged = 0;
        if (allCompleted) {
            String text = getText(3276852);
            int lines = 1;
            int pos = 0;
            // one more line for every '|' separator
            while ((pos = text.indexOf(124, pos) + 1) > 0) {
                lines++;
            }
            // Three lines give 7 * 5 + 2 = 37.
            int height = 7 * (2 + lines) + lines - 1;
            redrawScreen();
            fillBackground(1, 73, 126, 21);
            drawMultiline(getText(3276852), 64, 80 - height / 2 + 3 + 7, timeMillis % 660L < 330L ? 0 : 1);
            setSoftKeys(cmdMenu, cmdEmpty);
            // Leaves only once frameCounter has dropped below 4000, and then on a new key or when
            // the timer runs out.
            if (frameCounter < 4000 && ((keysPressed & ~keyState) != 0 || frameCounter <= 0)) {
                resetSavedGame();
                returnToMenu();
                menuCursor = 0;
                setGameState(3, 3);
            }
            return;
        }
        if ((keysPressed & ~keyState) != 0) {
            if (menuSelection == -1) {
                if (handleSoftKey()) {
                    showCommandBanner();
                    return;
                }
                if ((keysPressed & ~keyState & 0x408040) != 0) {
                    menuSelection = 0;
                    menuChanged = 1;
                }
            } else if ((keysPressed & ~keyState & 0x240208) != 0) {
                menuChanged = 1;
                // (menuSelection + 1) & 1 toggles between the two options, 0 and 1.
                menuSelection = (byte) (menuSelection + 1 & 1);
            } else if ((keysPressed & ~keyState & 0x408040) != 0) {
                hideCursor();
                if (menuSelection == 0) {
                    continueFlag = 1;
                    gameState = 8;
                    prepareDeal();
                    setGameState(3, 13);
                    setSoftKeys(cmdDeal, cmdExit);
                } else {
                    // When allCompleted is set, the menu is not left, so the next frame shows the
                    // completion text.
                    resetGame(true, false);
                    resetSavedGame();
                    if (!allCompleted) {
                        returnToMenu();
                        menuCursor = 0;
                        setGameState(3, 3);
                        return;
                    }
                }
            }
        }
        if (menuChanged != 0) {
            setSoftKeys(cmdOk, cmdEmpty);
            fullRedraw = true;
            redrawScreen();
            fillBackground(0, 82, 128, 79 - SpriteSheet.getFrameHeight(1, 9));
            drawCentered(getText(3276840), 64, 89, 0);
            drawCentered(getText(3276841), 64, 97, 0);
            String firstOption;
            int width;
            // The cursor sits left of the wider option so both rows share the same x.
            if ((width = textWidth(firstOption = getText(3276843))) < textWidth(getText(3276844))) {
                width = textWidth(getText(3276844));
            }
            drawCentered(firstOption, 64, 110, 0);
            drawCentered(getText(3276844), 64, 124, 0);
            showCursor();
            // Selection 0 gives y 110 and selection 1 gives y 124, matching the two option rows.
            setCursor(64 - (width >> 1), 82 + 7 * (4 + (menuSelection << 1)), false);
        }
    }

    /**
     * Fires only when frameCounter is exactly 0, never on negative values. pendingTimer is used
     * once and then cleared.
     */
    private static void checkStateTimeout() {
        if (frameCounter == 0) {
            dirtyState = gameState;
            gameState = returnState;
            frameCounter = pendingTimer;
            pendingTimer = 0;
        }
    }

    /**
     * savedOpt keeps the current option for resuming. Pausing from state 2 leaves dirtyState as it
     * was.
     */
    private void pauseGame() {
        setSoftKeys(cmdEmpty, cmdContinue);
        savedOpt = activeOpt;
        if (gameState != 2) {
            dirtyState = gameState;
        }
        gameState = 1;
        activeOpt = 1;
        if (tutorialMode) {
            clearBubbles();
        }
        hideCursor();
    }

    /**
     * The text is drawn four times, shifted one pixel in each direction in outlineColor, then once
     * on top. This gives a one-pixel outline. The clip is reset first so an earlier clip cannot
     * cut it.
     */
    private void drawStringOutline(String text, int x, int y, int color, int outlineColor, int anchor) {
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(outlineColor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * While paused and annoyed, any non-zero frame becomes frame 7.
     */
    private static void setCharacterFrame(int frame, int duration, boolean force) {
        if (character != null) {
            if (gameState == 1 && annoyed == 1 && frame != 0) {
                frame = 7;
            }
            if (force || characterTimer == 0 || character.frame >= 3 && character.frame >= 5) {
                characterFrame = (byte) frame;
                characterTimer = duration;
            }
        }
    }

    /**
     * Counts the timed frame down by frameDelta and falls back to frame 0 when it expires.
     * characterChanged records whether the character was redrawn this frame.
     */
    private static void drawCharacter(Graphics g, boolean force) {
        if (character != null && !tutorialMode) {
            int expired = 0;
            if (characterTimer > 0) {
                characterTimer -= frameDelta;
                if (characterTimer <= 0) {
                    characterTimer = 0;
                    expired = 1;
                    characterFrame = 0;
                }
            }
            if (character != null && (force || expired != 0 || character.frame != characterFrame)) {
                character.frame = (short) characterFrame;
                character.draw(characterFrame, g);
                characterChanged = true;
                return;
            }
            characterChanged = false;
        }
    }

    /**
     * Without fullRedraw, or when the option has not changed, only the character is updated. A
     * full repaint clears lastBubbleText so bubbles are drawn again. fullRedraw is not cleared
     * here.
     */
    private void redrawScreen() {
        if (renderedOpt == activeOpt && !fullRedraw) {
            drawCharacter(graphics, false);
            return;
        }
        screenDirty = true;
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(getImage(levelData[level][0]), 0, 0, 20);
        backgroundFrame = (byte) (levelData[level][13] - backgroundFrameOffset);
        background.draw(backgroundFrame, graphics);
        drawCharacter(graphics, true);
        renderedOpt = 0;
        lastBubbleText = "";
    }

    private void drawCardFace(int card, int x, int y, boolean shadow) {
        int rank;
        int column;
        if ((rank = cardRank(card)) == 12) {
            column = 1;
        } else {
            column = rank + 2;
        }
        // position of the card inside the card sheet image
        int srcX = (column - 1) % 8 * 15;
        int srcY = cardSuit(card) * 42 + column / 9 * 21;
        if (shadow) {
            SpriteSheet.draw(3, 6, x + 2, y + 2, 0, graphics);
        }
        graphics.setClip(x, y, 15, 21);
        // The clip limits the whole-sheet draw to the one wanted cell. The clip stays set
        // afterwards, so callers reset it before full-screen drawing.
        graphics.drawImage(getImage(13), x - srcX, y - srcY, 20);
        if (markAces && rank == 0) {
            SpriteSheet.draw(1, 6, x + 7 - (SpriteSheet.getFrameWidth(1, 6) >> 1), y + 10 - (SpriteSheet.getFrameHeight(1, 6) >> 1), 0, graphics);
        }
    }

    private void drawPack(int x, int y) {
        SpriteSheet.draw(3, 6, x + 2, y + 2, 0, graphics);
        SpriteSheet.draw(3, 0, x, y, 0, graphics);
        graphics.setClip(0, 0, 128, 160);
    }

    private boolean drawCard(int card, int faceUp, int x, int y) {
        boolean done = false;
        // drawCardRow checks this flag, so no second card starts a flip in the same pass. It is
        // never cleared in this method.
        cardFlipping = true;
        int frame;
        // Face-down cards count frames up from 2 and face-up cards count down from 4. Suits above
        // 1 use frame 5 in place of 4. The method returns true once flipStep reaches 0, and only
        // then does the caller commit shown = target.
        if (faceUp == 0) {
            frame = 2 + flipStep;
        } else {
            frame = 4 - flipStep;
        }
        if (frame == 4 && cardSuit(card) > 1) {
            frame++;
        }
        SpriteSheet.draw(3, frame, x, y, 0, graphics);
        graphics.setClip(0, 0, 128, 160);
        if (flipStep <= 0) {
            flipStep = 0;
            done = true;
        } else {
            flipStep--;
        }
        return done;
    }

    private void drawCardRow(int[] cards, int[] shown, int[] target, int y, int count) {
        // Rows are painted only on a full repaint. Cards step by cardGap + 15: in layout 1 with
        // gap 8 the x positions are 4, 27, 50 and so on, plus cardOffsetX.
        if (renderedOpt != activeOpt || fullRedraw) {
            int start;
            if (layoutMode == 1) {
                if ((start = cardGap >> 1) < 2) {
                    start = 2;
                }
            } else {
                start = 20;
            }
            int x = start + cardOffsetX;
            if (count > 0) {
                if (layoutMode == 1) {
                    if (cards == playerCards) {
                        panel.setPosition(31, y + 4);
                        panel.draw(1, graphics);
                    } else {
                        panel.setPosition(35, y + 4);
                        panel.draw(0, graphics);
                    }
                } else if (layoutMode == 2) {
                    panel.setPosition(64, y + 4);
                    panel.draw(0, graphics);
                } else {
                    panel.setPosition(64, y + 4);
                    if (cards == playerCards) {
                        panel.draw(1, graphics);
                    } else {
                        panel.draw(0, graphics);
                    }
                }
            }
            for (int n = 0; n < count; n++) {
                // Only one card may flip at a time. While cardFlipping is set, other cards with a
                // pending target are drawn in their current shown state.
                if (shown[n] != target[n] && !cardFlipping) {
                    if (drawCard(cards[n], target[n], x, y)) {
                        shown[n] = target[n];
                    }
                } else if (shown[n] == 1) {
                    drawCardFace(cards[n], x, y, true);
                } else if (shown[n] == 0) {
                    drawPack(x, y);
                }
                x += cardGap + 15;
            }
        }
    }

    private static void setCardGap(int gap) {
        cardGap = gap;
    }

    private void drawTable() {
        graphics.setClip(0, 0, 128, 160);
        drawCardRow(playerCards, playerCardShown, playerCardTarget, 75, 5);
        drawCardRow(opponentCards, opponentCardShown, opponentCardTarget, 100, 5);
        if (gameState != 3) {
            String playerLine = getText(3276913) + formatNumber(playerMoney, false);
            String opponentLine = getText(3276914) + formatNumber(opponentMoney, false);
            int playerWidth = textWidth(playerLine);
            int opponentWidth = textWidth(opponentLine);
            int playerPanelX;
            // The panel's x is textWidth + 4 - 128, limited to the range -64 to 0. Width 70 gives
            // -54, and width 40 gives -64.
            if (playerWidth + 4 < 64) {
                playerPanelX = -64;
            } else {
                playerPanelX = playerWidth - 128 + 4;
            }
            int opponentPanelX;
            if (opponentWidth + 4 < 64) {
                opponentPanelX = -64;
            } else {
                opponentPanelX = opponentWidth - 128 + 4;
            }
            if (playerPanelX > 0) {
                playerPanelX = 0;
            }
            if (opponentPanelX > 0) {
                opponentPanelX = 0;
            }
            panel.setPosition(playerPanelX, 67);
            panel.draw(5, graphics);
            drawLeft("_0" + playerLine, 1, 66, 0);
            panel.setPosition(opponentPanelX, 125);
            panel.draw(6, graphics);
            drawLeft("_0" + opponentLine, 1, 124, 0);
            panel.setPosition(12, 135);
            panel.draw(4, graphics);
            drawCentered("_0" + getText(3276915), 64, 134, 0);
        }
    }

    /**
     * The previous pattern is unloaded before the new one is loaded. The image is fetched only
     * after updateImages.
     */
    private static void setPattern(int id) {
        if (patternId != -1) {
            unloadImage(patternId);
        }
        patternId = id;
        loadImage(patternId);
        updateImages();
        pattern = getImage(patternId);
    }

    /**
     * The pattern is drawn at x 0 every 2 pixels from y to the bottom, and the clip keeps it
     * inside the rectangle. The clip stays set afterwards.
     */
    private void fillBackground(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        int bottom = y + height;
        for (; y < bottom; y += 2) {
            graphics.drawImage(pattern, 0, y, 20);
        }
    }

    private static void releasePattern() {
        if (patternId != -1) {
            unloadImage(patternId);
            updateImages();
        }
        pattern = null;
    }

    private void drawBubble(String text, int y) {
        // Strings are compared by reference, so a different String with the same characters still
        // repaints. A redrawn character forces a repaint because it may cover the bubble.
        if (text == lastBubbleText && !characterChanged) {
            return;
        }
        lastBubbleText = text;
        graphics.setClip(0, 0, 128, 160);
        int attached = 0;
        // a negative position attaches the bubble to the character
        if (y < 0) {
            attached = 1;
            y = levelData[level][11];
        }
        if (attached != 0) {
            text = wrapText(text);
        }
        // Two lines give a height of 7 * 3 + 4 = 25.
        int height = 7 * (countLines(text) + 1) + 4;
        int width = maxLineWidth(text) + 9;
        int top = y - 2;
        int left = 0;
        if (attached != 0) {
            switch (levelData[level][12]) {
                case 0:
                    if (width < 64) {
                        left = levelData[level][10] - 15;
                        break;
                    }
                    left = 128 - width - 15;
                    break;
                case 1:
                    left = levelData[level][10];
                    top = levelData[level][11] - (height >> 1);
                    break;
                case 2:
                    left = levelData[level][10] - width;
                    top = levelData[level][11] - (height >> 1);
                    if (left <= 1) {
                        left = 1;
                    }
                    break;
                case 3:
                    if ((left = levelData[level][10] - width + 10) < 2) {
                        left = 2;
                    }
                    top = levelData[level][11] - height;
                    break;
                default:
                    break;
            }
        } else {
            // Subtraction binds before the shift, so this centres the bubble: (128 - width) / 2.
            left = 128 - width >> 1;
        }
        if (left < 1) {
            left = 1;
        }
        // The darker rectangle is one pixel larger on each side and forms the border.
        graphics.setColor(3539135);
        graphics.fillRoundRect(left - 1, top - 1, width + 2, height + 2, 6, 6);
        graphics.setColor(16777215);
        graphics.fillRoundRect(left, top, width, height, 5, 5);
        setTextStyle(0, 2, 7);
        drawMultiline(text, left + (width >> 1), top + 2, 0);
        resetTextStyle();
        if (attached != 0) {
            // the bubble's pointer toward the speaker
            switch (levelData[level][12]) {
                case 0:
                    {
                        int pointerX = levelData[level][10] - (SpriteSheet.getFrameWidth(1, 17) >> 1);
                        if (level == 2) {
                            pointerX += 32;
                        }
                        SpriteSheet.draw(1, 17, pointerX, top - SpriteSheet.getFrameHeight(1, 17), 0, graphics);
                        return;
                    }
                case 1:
                    SpriteSheet.draw(1, 18, left - SpriteSheet.getFrameWidth(1, 18), levelData[level][11] - (SpriteSheet.getFrameHeight(1, 19) >> 1), 0, graphics);
                    return;
                case 2:
                    SpriteSheet.draw(1, 19, left + width, levelData[level][11] - (SpriteSheet.getFrameHeight(1, 19) >> 1), 0, graphics);
                    return;
                case 3:
                    SpriteSheet.draw(1, 33, levelData[level][10] - (SpriteSheet.getFrameWidth(1, 33) >> 1), top + height, 0, graphics);
                    break;
                default:
                    break;
            }
        }
    }

    private void drawButton(int style, int slot, String label, boolean blink) {
        int buttonHeight = SpriteSheet.getFrameHeight(5, 12);
        int buttonWidth = SpriteSheet.getFrameWidth(5, 12);
        // Two rows end at y 139, with slot / 3 picking the row. The second row is pushed down 2
        // more pixels below.
        int top = 139 - (buttonHeight << 1) + slot / 3 * buttonHeight - 0 + 0;
        int spare;
        // Three buttons per row share the spare width. With buttonWidth 36: spare 20, margin 5,
        // gap (20 - 10) >> 1 = 5, giving lefts 5, 46 and 87.
        int margin = (spare = 128 - buttonWidth * 3) >> 2;
        int left = margin + slot % 3 * (buttonWidth + (spare - (margin << 1) >> 1));
        if (slot >= 3) {
            top += 2;
        }
        int frame;
        // A negative style draws the off frame and skips setBlinkingButton, so the stored
        // blinkStyle survives the blink's off phase.
        if (style < 0) {
            frame = 12;
        } else {
            if (blink) {
                setBlinkingButton(style, slot, label);
                setCursor(left + SpriteSheet.getFrameWidth(5, 0) + 2, top + 3, false);
            }
            if (style < 2) {
                frame = 11;
            } else {
                frame = 10;
            }
        }
        SpriteSheet.draw(5, frame, left, top, 0, graphics);
        drawCentered(label, left + (buttonWidth >> 1), top + (buttonHeight - 7 >> 1), 0);
    }

    private static void setCursor(int x, int y, boolean inside) {
        cursorX = x;
        cursorY = y;
        cursorInside = inside;
    }

    private static void showCursor() {
        cursorVisible = true;
    }

    private static void hideCursor() {
        cursorVisible = false;
        blinkSlot = -1;
    }

    /**
     * cursorOffset swings between 0 and 660 ms, moving the cursor 0 to 2 pixels (offset * 2 /
     * 660).
     */
    private static void drawCursor(Graphics g) {
        if (cursorVisible) {
            // swing the cursor back and forth
            if (cursorDirection > 0) {
                cursorOffset += frameDelta;
                if (cursorOffset >= 660) {
                    cursorOffset = 660;
                    cursorDirection = -1;
                }
            } else {
                cursorOffset -= frameDelta;
                if (cursorOffset <= 0) {
                    cursorOffset = 0;
                    cursorDirection = 1;
                }
            }
            int x;
            int frame;
            if (cursorInside) {
                x = cursorX - 2;
                frame = 11;
            } else {
                x = cursorX - SpriteSheet.getFrameWidth(1, 5) - 2;
                frame = 5;
            }
            SpriteSheet.draw(1, frame, x + cursorOffset * 2 / 660, cursorY, 0, g);
        }
    }

    private static void setBlinkingButton(int style, int slot, String label) {
        blinkSlot = slot;
        blinkStyle = style;
        blinkLabel = label;
    }

    /**
     * Blinks with a 1 second period: the off frame for the first 500 ms, then the real style.
     */
    private void drawBlinkingButton() {
        if (blinkSlot >= 0) {
            if (timeMillis % 1000L < 500L) {
                drawButton(-1, blinkSlot, blinkLabel, true);
                return;
            }
            drawButton(blinkStyle, blinkSlot, blinkLabel, true);
        }
    }

    private void drawBubbles() {
        if (gameState != 2 && bubbleMode == 3 || tutorialMode) {
            for (int n = 0; n < bubbleTexts.length; n++) {
                if (bubbleTexts[n] != null) {
                    drawBubble(bubbleTexts[n], bubbleY[n]);
                }
            }
            return;
        }
    }

    private static void clearBubbles() {
        for (int n = 0; n < bubbleTexts.length; n++) {
            bubbleTexts[n] = null;
        }
    }

    /**
     * Putting a different text in an occupied slot forces a full repaint so the old bubble is
     * erased.
     */
    private void setBubble(int slot, String text, int y) {
        if (bubbleTexts[slot] != null && bubbleTexts[slot] != text) {
            fullRedraw = true;
            redrawScreen();
        }
        bubbleTexts[slot] = text;
        bubbleY[slot] = y;
    }

    /**
     * After 45 s idle, frame 5 stays up. Between 20 and 45 s, the first 2 s of each 10 s cycle
     * alternate frames 3 and 4 every 500 ms, and the rest of the cycle shows frame 0.
     */
    private void updateIdle() {
        idleTime += frameDelta;
        idleCycle += frameDelta;
        if (idleTime > 45000) {
            annoyed = 1;
            setCharacterFrame(5, 0, true);
            return;
        }
        if (idleTime > 20000) {
            if (idleCycle % 10000 < 2000) {
                annoyed = 1;
                if (idleCycle % 1000 < 500) {
                    setCharacterFrame(3, 0, true);
                    return;
                }
                setCharacterFrame(4, 0, true);
                return;
            }
            annoyed = 0;
            setCharacterFrame(0, 0, true);
        }
    }

    /**
     * Bit 2 selects the player row and bit 1 the opponent row. With hide, shown is set at once, so
     * no flip is animated.
     */
    private static void resetCards(int rows, boolean hide) {
        if ((rows & 2) != 0) {
            for (int n = 0; n < 5; n++) {
                playerCardTarget[n] = 0;
                if (hide) {
                    playerCardShown[n] = 0;
                }
            }
        }
        if ((rows & 1) != 0) {
            for (int n = 0; n < 5; n++) {
                opponentCardTarget[n] = 0;
                if (hide) {
                    opponentCardShown[n] = 0;
                }
            }
        }
    }

    /**
     * Only the targets change, so drawCardRow flips each card over the following frames.
     */
    private static void revealCards(int rows) {
        if ((rows & 2) != 0) {
            for (int n = 0; n < 5; n++) {
                playerCardTarget[n] = 1;
            }
        }
        if ((rows & 1) != 0) {
            for (int n = 0; n < 5; n++) {
                opponentCardTarget[n] = 1;
            }
        }
    }

    private void resetSavedGame() {
        byte[] data = new byte[1];
        data[0] = -1;
        writeRecord(1, data, 1);
    }

    /**
     * progress[level] counts wins up to 2, and firstWin is set only when it was 0. All 7 bytes are
     * written, including progress[6], which takes the next level's column 13 value.
     */
    private void recordLevelWin() {
        if (progress[level] < 2) {
            firstWin = progress[level] == 0;
            if (level + 1 < levelCount) {
                progress[6] = (byte) levelData[level + 1][13];
            }
            progress[level]++;
        } else {
            firstWin = false;
        }
        writeRecord(3, progress, 7);
    }
}
