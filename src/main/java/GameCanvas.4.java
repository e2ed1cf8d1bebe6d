import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    private Graphics graphics;
    private int counter;
    private int cursorY;
    private int[] keyQueue;
    private int keyQueueSize;
    private int cardCount2;
    private int dealerSlot;
    private static String[] labels = {"", "", "", ""};
    public static int actionFlags;
    private static Object[] resources;
    private Player music = null;
    private int currentSong = -1;
    public static int keysHeld;
    public static int keysPressed;
    public static int gameTime;
    public static int frameCount;
    public static int[] colorBuffer = new int[16];
    private static Image[] cardImages = {null, null, null, null};
    private static int currentFont;
    private static int blinkTimer3;
    private static int animPhase;
    private static boolean dirtyFooter;
    private static Random random;
    private static String statusMessage;
    private static byte phase;
    private static byte gameMode;
    private static byte targetMode;
    private static byte previousMode;
    private static int dirtyFlags;
    private static int drawnFlags;
    private static int returnScreen;
    private static int animStep;
    private static int pendingTimer;
    private static int animFrame;
    private static int chips;
    private static int losses;
    private static int levelTimer;
    private static byte speedLevel;
    private static int stateTimer;
    private static int stateCounter;
    private static int scrollOffset;
    private static int scrollTarget;
    private static int popupTimer;
    private static int popupValue;
    private static int highlightIndex;
    private static int highlightTimer;
    private static int resultValue;
    private static int totalValue;
    private static int[] totals;
    private static int[] rowPositions;
    private static int[] rowTargets;
    private static int[] columnValues;
    private static int[] columnPositions;
    private static int[] columnTargets;
    private static byte selectedOption;
    private static boolean redrawPending;
    private static Animation deckView;
    private static Animation menuHandler;
    private static Animation buttonPanel;
    private static boolean needsRedraw;
    private static String[] messageLines;
    private static byte messageLineCount;
    private static int[][] levelData;
    private static int difficulty;
    private static int levelIndex;
    private static boolean confirmed2;
    private static boolean cancelled;
    private static byte levelCount;
    private static byte[] progressBits;
    private static int[][] bestTimes;
    private static int totalScore;
    private static int lastSound;
    private static int listOffset;
    private static int listCount;
    private static int listSelection;
    private static boolean soundPlayed;
    private static boolean flashing;
    private static long flashStart;
    private static boolean slideForward;
    private static int carouselIndex;
    private static Image[] thumbs;
    private static Image[] nextThumbs;
    private static int[] fromPixels;
    private static int[] toPixels;
    private static int[] blendPixels;
    private static int cardOffset;
    private static int blinkTimer;
    private static int effectTicks;
    private static int hitCount;
    private static byte cursor;
    private static byte prevCursor;
    private static byte drawStep;
    private static int pageStyle;
    private static byte hintState;
    private static boolean lockHold;
    private static String titleText;
    private static String[] optionLabels;
    private static int optionCount;
    private boolean needsLoad;
    private static byte bobOffset;
    private static boolean hintShown;
    public Graphics canvasGraphics = null;
    private static long frameTime;
    private static int frameDelta;
    private static byte nextStep;
    private static Command backCommand;
    private static Command backCommand2;
    private static Command cancelCommand;

    /**
     * Handles the level carousel: left and right move the cursor with wrap, select enters an
     * unlocked level, and back returns to the title menu.
     */
    private void handleGameInput() {
        // enable the inputs for the cancel/select buttons
        setSoftKeys(backCommand2, backCommand);

        drawPressHint();

        // check if any of the keys were newly pressed
        if ((keysPressed & ~keysHeld) != 0) {

            boolean changedInput = true;

            // go to the previous level
            if ((keysPressed & ~keysHeld & 0xc0028) != 0) {

                prevCursor = cursor;

                // decrement the current highlighted item
                cursor--;

                // wrap around to the last level
                if (cursor <= 0) {
                    cursor = levelCount;
                }

                flashStart = frameTime;
                flashing = true;
                slideForward = false;
                carouselIndex = cursor - 1;
                needsLoad = true;

                nextStep = 5;
            }
            // go to the next level
            else if ((keysPressed & ~keysHeld & 0x300280) != 0) {

                prevCursor = cursor;

                // move to the next item
                cursor++;

                // wrap around to the first level
                if (cursor > levelCount) {
                    cursor = 1;
                }

                flashStart = frameTime;
                flashing = true;
                slideForward = true;
                carouselIndex = cursor - 1;
                needsLoad = true;

                nextStep = 5;
            }

            // select the current item
            else if ((keysPressed & ~keysHeld & 0x408040) != 0) {

                // a level can be entered once the one before it has progress
                if (hintShown || cursor == 1 || progressBits[cursor - 2] > 0) {

                    confirmSelection();

                    if (!hintShown) {
                        // the selected level is the one stored in the save record
                        if (hasSaveRecord(1) && readRecord(1)[1] == cursor - 1) {
                            setScene(3, 1);
                        } else {
                            nextStep = 8;
                        }
                    } else {
                        phase = 0;
                        nextStep = 6;
                    }

                    // prevCursor is reused as the cursor of the option menu, so it must start at
                    // the first option.
                    prevCursor = 0;
                    finishSelection();
                    return;
                }
            }

            else {
                // cancel & return to the title menu
                if ((keysPressed & ~keysHeld & 0x10000) != 0) {
                    setSuspendTicks(10);
                    openMainMenu();
                    return;
                }

                changedInput = false;
            }

            // Any handled key, including select on a locked level, plays cue 7 and ends the frame.
            if (changedInput) {
                startSong(7, true);
                return;
            }

        } else {
            // Redrawn every idle frame so the badges keep bobbing.
            drawLevelCard(cursor - 1);
        }
    }

    private void updateTimers() {
        // the slide animation lasts one second
        if (flashing && frameTime - flashStart >= 1000L) {
            flashing = false;
        }
        if (!flashing) {
            nextStep = 4;
        }
        drawSlideTransition();
    }

    private void advanceLevelIntro() {

        // cursor is 1-based, so the level index is one lower.
        levelIndex = (byte) (cursor - 1);

        // load the level step by step, one step per call
        switch (drawStep) {

            case 1:
                playCue(levelData[levelIndex][19]);
                break;

            case 2:
                loadLevelAssets(levelIndex, 4);
                break;

            case 3:
                loadLevelAssets(levelIndex, 1);
                break;

            case 4:
                loadLevelAssets(levelIndex, 2);
                // The card art is drawn right-aligned at 128 - width in drawLevelInfo, so the deck
                // is placed relative to that edge. For example, an 80 px card puts it at 48 plus
                // column 4.
                deckView.setPosition(
                    levelData[levelIndex][4] + (128 - getImage(levelData[levelIndex][0]).getWidth()),
                    levelData[levelIndex][5]
                );
                break;

            default:
                break;
        }

        drawStep++;

        // drawStep runs 0..6 over seven calls. The code box is drawn for 0..5, and the seventh
        // call finishes the intro and resets drawStep for the next time.
        if (drawStep <= 6) {
            drawCodeBox(drawStep - 1);
            return;
        }

        drawStep = 0;

        // pageStyle picks the footer text: 0 (no progress yet) uses column 23, 2 uses column 27.
        if (progressBits[levelIndex] == 0) {
            pageStyle = 0;
        } else {
            pageStyle = 2;
        }

        nextStep = 9;

        drawLevelInfo();
        drawMenuFooter();

        startSong(3, true);
    }

    private void handleConfirmInput() {

        // only do something if one of the directional pad, select or back
        // buttons were newly pressed
        if ((keysPressed & ~keysHeld & 0x408040) != 0
                || (keysPressed & ~keysHeld & 0x10000) != 0
                || (keysPressed & ~keysHeld & 0xc0028) != 0
                || (keysPressed & ~keysHeld & 0x300280) != 0) {

            // updateHold returns true for left or right. In that case back and confirm are skipped
            // and only the info page is redrawn.
            if (!updateHold()) {

                // go back to the level list menu
                if ((keysPressed & ~keysHeld & 0x10000) != 0) {
                    goBack();
                    return;
                }

                // Both page styles go on to the option menu. Any other value only redraws the
                // page.
                switch (pageStyle) {
                    case 0:
                    case 2:
                        nextStep = 10;
                        return;

                    default:
                        break;
                }
            }

            drawLevelInfo();
            drawMenuFooter();
        }
    }

    private void initMenuOptions() {

        boolean hasToken1 = progressBits[0] > 0;

        // The last option needs progress on the middle level. For example, with 6 levels that is
        // index 3.
        boolean hasToken2 = progressBits[levelCount >> 1] > 0;

        // set the title of the description box
        titleText = getString(3276881);

        pageStyle = 2;

        // create the menu items
        optionLabels[0] = getString(3276858);
        // optionCount bounds the cursor wrap in handleMenuInput. All three labels are still drawn.
        optionCount = 1;

        if (hasToken1) {
            optionLabels[1] = getString(3276859);
            optionCount++;
        } else {
            optionLabels[1] = getString(3276861);
        }

        if (hasToken2) {
            optionLabels[2] = getString(3276860);
            optionCount++;
        } else {
            optionLabels[2] = getString(3276861);
        }

        drawLevelInfo();
        drawOptionMenu();

        nextStep = 11;
    }

    private void handleMenuInput() {

        // user pressed a button on the keypad?
        if ((keysPressed & ~keysHeld) != 0) {

            // go back to the level list menu
            if ((keysPressed & ~keysHeld & 0x10000) != 0) {
                goBack();
                return;
            }

            if ((keysPressed & ~keysHeld & 0x300280) != 0) {

                prevCursor = (byte) ((prevCursor + 1) % optionCount);

            } else if ((keysPressed & ~keysHeld & 0xc0028) != 0) {

                // Adding optionCount - 1 instead of subtracting 1 keeps the left operand
                // non-negative, so % stays in 0..optionCount-1. For example, with 3 options index
                // 0 becomes (0 + 2) % 3 = 2.
                prevCursor = (byte) ((prevCursor + (optionCount - 1)) % optionCount);
            }

            // start the level
            else if ((keysPressed & ~keysHeld & 0x408040) != 0) {

                stopSong();
                stopSong();

                // the chosen option sets the mode that will be launched
                difficulty = (byte) (0 + prevCursor);

                confirmed2 = false;
                cancelled = false;

                // The level is reloaded before the scene switch, so the new scene starts with
                // fresh data.
                reloadLevel(true);

                setScene(3, 0);

                return;
            }
        }

        // redraw the menu options
        drawOptionMenu();
    }

    /**
     * Left lowers hintState but never below 0. Right raises it unless lockHold is set. Any other
     * key resets it to 0. Returns whether left or right was pressed.
     */
    private static boolean updateHold() {

        boolean moved = false;

        if ((keysPressed & ~keysHeld & 0xc0028) != 0) {

            moved = true;

            if (hintState > 0) {
                hintState--;
            }
        }

        else if ((keysPressed & ~keysHeld & 0x300280) != 0) {

            moved = true;

            if (!lockHold) {
                hintState++;
            }
        }

        if (!moved) {
            hintState = 0;
        }

        return moved;
    }

    // draws the level badge, the level name and its difficulty
    private void drawLevelCard(int level) {

        // draw the background behind the left badge
        canvasGraphics.setClip(25 + bobOffset, 9, SpriteSheet.partX(1, 4), SpriteSheet.partY(1, 4));
        // The clip uses bobOffset from the last frame, so only the old badge area is repainted
        // with the backdrop before updateBobOffset moves it. Updating the offset first would leave
        // a trail of the previous badge.
        canvasGraphics.drawImage(getImage(30), 0, 0, Graphics.TOP | Graphics.LEFT);

        // draw the background behind the right badge
        canvasGraphics.setClip(128 - SpriteSheet.partX(1, 3) - 25 - bobOffset, 9,
                SpriteSheet.partX(1, 3), SpriteSheet.partY(1, 3));
        canvasGraphics.drawImage(getImage(30), 0, 0, Graphics.TOP | Graphics.LEFT);

        // bob the badges up and down
        updateBobOffset();

        SpriteSheet.drawFrame(1, 4, 25 + bobOffset, 9, 0, canvasGraphics);

        SpriteSheet.drawFrame(1, 3, 128 - SpriteSheet.partX(1, 3) - 25 - bobOffset, 9, 0, canvasGraphics);

        // restore the drawable area
        canvasGraphics.setClip(0, 0, 128, 160);

        // draw the name of the level
        drawTextCentered("_0" + getString(levelData[level][21]), 64, 9, 0);

        drawTextCentered("_2" + levelData[cursor - 1][14] + " " + getString(3276866), 64, 25, 0);

        if (!hintShown) {

            // total width of the difficulty graphic
            int lstarpx = SpriteSheet.partX(1, 6) * levelData[cursor - 1][18];

            int strikeWidth = textWidth(getString(3276867));
            // The subtraction happens before the shift, so the whole remaining width is halved.
            // For example, 3 stars of 10 px, 40 px of text and a 5 px gap give (128 - 75) >> 1 =
            // 26.
            int rankStarX = 128 - (lstarpx + strikeWidth + 5) >> 1;

            // draw the text representing the level's difficulty
            drawText("_2" + getString(3276867), rankStarX, 110, 0);

            // draw the difficulty graphic
            for (int i = 0; i < 4; i++) {
                if (i < levelData[cursor - 1][18]) {
                    SpriteSheet.drawFrame(1, 6, rankStarX + strikeWidth + 5 + i * SpriteSheet.partX(1, 6), 109,
                            0, canvasGraphics);
                }
            }
        } else {
            drawTextCentered("_2" + getString(3276857), 64, 110, 0);
        }
    }

    /**
     * Maps an index into 0..size-1, also from below zero. For example, wrapIndex(-1, 6) is 6 - 1 =
     * 5 and wrapIndex(7, 6) is 1. Callers pass values down to -2.
     */
    private static int wrapIndex(int value, int size) {
        if (value < 0) {
            return size - -value % size;
        }
        return value % size;
    }

    private void prepareSlideImages() {
        // Pixels are read once per slide. needsLoad is set again only when the cursor moves.
        if (!needsLoad) {
            return;
        }
        int curIdx;
        int nextIdx;
        // Forward: from is the old centre, to is the new one. Backward: from is the new centre
        // coming in from the left, to is the old centre.
        if (slideForward) {
            curIdx = wrapIndex(carouselIndex - 1, levelCount);
            nextIdx = carouselIndex;
        } else {
            curIdx = carouselIndex;
            nextIdx = wrapIndex(carouselIndex + 1, levelCount);
        }
        // These four fields carry the from and to sizes into drawSlideTransition.
        cardOffset = thumbs[curIdx].getWidth();
        blinkTimer = thumbs[curIdx].getHeight();
        effectTicks = thumbs[nextIdx].getWidth();
        hitCount = thumbs[nextIdx].getHeight();
        int maxW = Math.max(cardOffset, effectTicks);
        int maxH = Math.max(blinkTimer, hitCount);
        // The buffers only grow and are reused across slides. blendPixels takes the larger size
        // because the scaled sizes never exceed either original.
        if (fromPixels == null || fromPixels.length < cardOffset * blinkTimer) {
            fromPixels = new int[cardOffset * blinkTimer];
        }
        if (toPixels == null || toPixels.length < effectTicks * hitCount) {
            toPixels = new int[effectTicks * hitCount];
        }
        if (blendPixels == null || blendPixels.length < maxW * maxH) {
            blendPixels = new int[maxW * maxH];
        }
        thumbs[curIdx].getRGB(fromPixels, 0, cardOffset, 0, 0, cardOffset, blinkTimer);
        thumbs[nextIdx].getRGB(toPixels, 0, effectTicks, 0, 0, effectTicks, hitCount);
        needsLoad = false;
    }

    /**
     * Integer interpolation. t is expected in 0..duration, and the result truncates toward zero.
     * For example, lerp(0, -47, 500, 1000) is -23.
     */
    private static int lerp(int from, int to, int t, int duration) {
        return from + (to - from) * t / duration;
    }

    private void drawSlideTransition() {
        canvasGraphics.setClip(0, 0, 128, 160);
        canvasGraphics.drawImage(getImage(30), 0, 0, Graphics.TOP | Graphics.LEFT);

        if (flashing) {
            prepareSlideImages();
            // Milliseconds since the slide began. updateTimers clears flashing at 1000 ms before
            // calling here, so from there it stays below the 1000 duration.
            int elapsed = (int) (frameTime - flashStart);

            if (slideForward) {
                // 47 px is the distance between the slots at x 17, 64 and 111, so after one second
                // every image has moved exactly one slot left.
                int dx = lerp(0, -47, elapsed, 1000);

                // the old center image shrinks, the new one grows
                int w1 = lerp(cardOffset, cardOffset / 2, elapsed, 1000);
                int h1 = lerp(blinkTimer, blinkTimer / 2, elapsed, 1000);
                blendRegion(fromPixels, cardOffset, blinkTimer, blendPixels, w1, h1, elapsed, 1000);
                Image imgA = Image.createRGBImage(blendPixels, w1, h1, true);
                // Images are bottom-aligned on y 108, so shrinking keeps them on the same
                // baseline.
                canvasGraphics.drawImage(imgA, 64 + dx - imgA.getWidth() / 2, 108 - h1, 0);

                int w2 = lerp(effectTicks / 2, effectTicks, elapsed, 1000);
                int h2 = lerp(hitCount / 2, hitCount, elapsed, 1000);
                // The incoming image uses the mirrored factor 1000 - elapsed, so one image fades
                // out while the other fades in.
                blendRegion(toPixels, effectTicks, hitCount, blendPixels, w2, h2, 1000 - elapsed, 1000);
                // blendPixels is refilled for this image only after imgA has already been built
                // from it.
                Image imgB = Image.createRGBImage(blendPixels, w2, h2, true);
                canvasGraphics.drawImage(imgB, 111 + dx - imgB.getWidth() / 2, 108 - h2, 0);

                Image imgC = nextThumbs[wrapIndex(carouselIndex - 2, levelCount)];
                canvasGraphics.drawImage(imgC, dx - imgC.getWidth() / 2 + 17, 108 - imgC.getHeight(), 0);

                Image imgD = nextThumbs[wrapIndex(carouselIndex + 1, levelCount)];
                // 158 is one slot (47 px) right of 111, so this image enters from off screen.
                canvasGraphics.drawImage(imgD, 158 + dx - imgD.getWidth() / 2, 108 - imgD.getHeight(), 0);
            } else {
                int dx = lerp(0, 47, elapsed, 1000);

                // the new center image grows, the old one shrinks
                int w1 = lerp(cardOffset / 2, cardOffset, elapsed, 1000);
                int h1 = lerp(blinkTimer / 2, blinkTimer, elapsed, 1000);
                blendRegion(fromPixels, cardOffset, blinkTimer, blendPixels, w1, h1, 1000 - elapsed, 1000);
                Image imgA = Image.createRGBImage(blendPixels, w1, h1, true);
                canvasGraphics.drawImage(imgA, 17 + dx - imgA.getWidth() / 2, 108 - h1, 0);

                int w2 = lerp(effectTicks, effectTicks / 2, elapsed, 1000);
                int h2 = lerp(hitCount, hitCount / 2, elapsed, 1000);
                blendRegion(toPixels, effectTicks, hitCount, blendPixels, w2, h2, elapsed, 1000);
                Image imgB = Image.createRGBImage(blendPixels, w2, h2, true);
                canvasGraphics.drawImage(imgB, 64 + dx - imgB.getWidth() / 2, 108 - h2, 0);

                Image imgC = nextThumbs[wrapIndex(carouselIndex - 1, levelCount)];
                // -30 is one slot left of 17, so this image enters from off screen on the left.
                canvasGraphics.drawImage(imgC, -30 + dx - imgC.getWidth() / 2, 108 - imgC.getHeight(), 0);

                Image imgD = nextThumbs[wrapIndex(carouselIndex + 2, levelCount)];
                canvasGraphics.drawImage(imgD, 111 + dx - imgD.getWidth() / 2, 108 - imgD.getHeight(), 0);
            }
        } else {
            // Resting layout: small neighbours at x 17 and 111, the full-size current thumbnail at
            // 64.
            Image imgA = nextThumbs[wrapIndex(cursor - 2, levelCount)];
            canvasGraphics.drawImage(imgA, 17 - imgA.getWidth() / 2, 108 - imgA.getHeight(), 0);
            Image imgB = thumbs[cursor - 1];
            canvasGraphics.drawImage(imgB, 64 - imgB.getWidth() / 2, 108 - imgB.getHeight(), 0);
            Image imgC = nextThumbs[wrapIndex(cursor, levelCount)];
            canvasGraphics.drawImage(imgC, 111 - imgC.getWidth() / 2, 108 - imgC.getHeight(), 0);
        }

        drawLevelCard(cursor - 1);
    }

    // draws a blinking hint while the current level is still locked
    private void drawPressHint() {
        if (!hintShown && cursor != 1 && progressBits[cursor - 2] <= 0) {
            // Blinks with a 660 ms period, visible style for the first 330 ms.
            drawTextCentered(getString(3276862), 64, 127, frameTime % 660L < 330L ? 0 : 1);
        }
    }

    private void drawLevelInfo() {
        canvasGraphics.setClip(0, 0, 128, 160);
        canvasGraphics.setColor(0);

        Image cardImage = getImage(levelData[cursor - 1][0]);

        canvasGraphics.drawImage(cardImage, 128 - cardImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);

        deckView.paintFrame(0, canvasGraphics);

        // y-pos of the score rows
        int y = 1;

        // the text goes on the side of the screen that the level art leaves free
        int textX = levelData[levelIndex][8] + 6 > 64 ? 32 : 96;

        // draw the name of the level
        drawTextCentered("_0" + getString(levelData[cursor - 1][21]), textX, 1, 0);

        y += 9;

        drawTextCentered("_1" + levelData[cursor - 1][14] + " " + getString(3276866), textX, 10, 0);

        y += 9;

        drawTextCentered("_1" + getString(3276867), textX, 20, 0);

        y += 9;

        // half the width of the difficulty graphic
        int x = SpriteSheet.partX(1, 6) << 1;

        for (int i = 0; i < 4; i++) {
            if (i < levelData[cursor - 1][18]) {
                SpriteSheet.drawFrame(1, 6, textX - x + i * SpriteSheet.partX(1, 6), 28, 0, canvasGraphics);
            }
        }

        y += 18;

        if (levelIndex != 2) {
            drawTextCentered("_0" + getString(3276868), textX - 2, 46, 0);
        } else {
            drawTextCentered("_0" + getString(3276868), textX + 2, 46, 0);
        }

        y += 9;

        int columnX = levelData[levelIndex][8] + 6 > 64 ? 2 : 66;

        // draw the three best results of the level
        for (int i = 0; i < 3; i++) {
            int stringOfs = 0;

            // make room for large values
            if (bestTimes[cursor - 1][i] >= 100000) {
                stringOfs = textWidth("aaa");
            }

            drawText("_1" + getString(3276863 + i) + ":", columnX - (columnX == 66 ? stringOfs : 0), y, 0);

            // draw the value right-aligned
            String value;
            int width = textWidth(value = "_1$" + bestTimes[cursor - 1][i]);
            // Values end 2 px before the right edge of their half, at 128 or 64.
            drawText(value, (columnX == 66 ? 128 : 64 + stringOfs) - width - 2, y, 0);

            y += 9;
        }
    }

    // shows a short remark about the state of the current level
    private void drawMenuFooter() {
        // Any page style other than 0 or 2 shows text id 0.
        int dialogueTextId = 0;

        switch (pageStyle) {
            case 0:
                dialogueTextId = levelData[cursor - 1][23];
                break;

            case 2:
                dialogueTextId = levelData[cursor - 1][27];
                break;

            default:
                break;
        }

        // clear the dialog box
        canvasGraphics.setClip(0, 0, 128, 160);
        canvasGraphics.setColor(0);
        fillArea(0, 98, 128, 45);

        drawDialogText(getString(dialogueTextId), 98, 126, 45, 1);

        resetTextMetrics();

        dirtyFooter = true;

        // refresh the softkeys
        setSoftKeys(cancelCommand, backCommand);
    }

    private void drawOptionMenu() {

        int maxWidth = 0;
        int currentOptionEndY = 0;
        int startY = 98;

        // clear the description box
        if (nextStep == 10) {
            fillArea(0, 96, 128, 47);
        }

        // draw the option title
        drawTextCentered(titleText, 64, 99, 0);

        startY += 9;

        // run through each of the options and draw them
        for (int i = 0; i < 3; i++) {

            String blink = optionLabels[i];

            if (prevCursor == i) {

                // the selected option blinks
                if (frameTime % 660L < 330L) {
                    blink = "_1" + optionLabels[i];
                }

                currentOptionEndY = startY;
            }

            int width;

            if ((width = drawTextCentered(blink, 64, startY + 8, 0)) > maxWidth) {
                maxWidth = width;
            }

            startY += 9;
        }

        // The cursor sits at the left edge of the widest label, so it lines up for every option.
        drawOptionCursor(64 - (maxWidth >> 1), currentOptionEndY + 8, false);

        drawSelectionBox();

        dirtyFooter = true;

        // refresh the softkeys
        setSoftKeys(backCommand2, backCommand);
    }

    // loads the level table, the level progress and the best results
    private void acquireLevelData() {

        // unload the data of the old levels
        levelData = (int[][]) null;

        acquireResource(66);
        loadResources();

        byte[] levelDocument = getBytes2(66);

        // the first byte holds the level count
        int offset = 1;

        levelCount = levelDocument[0];

        levelData = new int[levelCount][29];

        for (int level = 0; level < levelCount; level++) {
            // Each level record is 3 ints, 2 bytes, 2 ints, 11 bytes and 2 ints, which is 41
            // bytes. The document therefore holds 1 + 41 * levelCount bytes. Columns 3, 22, 24 and
            // 28 are not read from it.
            levelData[level][0] = readIntBe(levelDocument, offset); offset += 4;
            levelData[level][1] = readIntBe(levelDocument, offset); offset += 4;
            levelData[level][2] = readIntBe(levelDocument, offset); offset += 4;

            // Single bytes are masked to 0..255 so values above 127 do not turn negative.
            levelData[level][4] = levelDocument[offset++] & 0xff;
            levelData[level][5] = levelDocument[offset++] & 0xff;

            levelData[level][6] = readIntBe(levelDocument, offset); offset += 4;
            levelData[level][7] = readIntBe(levelDocument, offset); offset += 4;

            levelData[level][8] = levelDocument[offset++] & 0xff;
            levelData[level][9] = levelDocument[offset++] & 0xff;
            levelData[level][10] = levelDocument[offset++] & 0xff;
            levelData[level][11] = levelDocument[offset++] & 0xff;
            levelData[level][12] = levelDocument[offset++] & 0xff;
            levelData[level][13] = levelDocument[offset++] & 0xff;
            levelData[level][14] = levelDocument[offset++] & 0xff;
            levelData[level][15] = levelDocument[offset++] & 0xff;
            levelData[level][16] = levelDocument[offset++] & 0xff;
            levelData[level][17] = levelDocument[offset++] & 0xff;
            levelData[level][18] = levelDocument[offset++] & 0xff;

            levelData[level][19] = readIntBe(levelDocument, offset); offset += 4;
            levelData[level][20] = readIntBe(levelDocument, offset); offset += 4;

            // location of the text strings in the language file
            levelData[level][21] = 3407873 + level;
            levelData[level][23] = 3407877 + level;
            levelData[level][25] = 3407881 + level;
            levelData[level][26] = 3407885 + level;
            levelData[level][27] = 3407889 + level;
        }

        releaseResource(66);

        // restore the level progress
        if (hasSaveRecord(3)) {
            progressBits = readRecord(3);
        } else {
            // Without a save, levels 0..5 start with no progress and entry 6 is seeded from column
            // 13 of the first level, so progressBits must hold at least 7 entries.
            for (int j = 0; j < 6; j++) {
                progressBits[j] = 0;
            }
            progressBits[6] = (byte) levelData[0][13];
        }

        // restore the best results
        if (hasSaveRecord(2)) {
            byte[] recordData = readRecord(2);
            int recordOffset = 0;
            // The record holds one int followed by 6 levels of 3 ints, 76 bytes in all.
            lastSound = readIntBe(recordData, 0);
            recordOffset += 4;
            for (int i = 0; i < 6; i++) {
                for (int j = 0; j < 3; j++) {
                    bestTimes[i][j] = readIntBe(recordData, recordOffset);
                    recordOffset += 4;
                }
            }
        } else {
            lastSound = 0;
            for (int i = 0; i < 6; i++) {
                for (int j = 0; j < 3; j++) {
                    bestTimes[i][j] = 0;
                }
            }
        }

        // each level adds the sum of its results times the number of results
        totalScore = 0;
        for (int i = 0; i < 6; i++) {
            int completedRankingCount = 0;
            int timeTotal = 0;
            for (int j = 0; j < 3; j++) {
                if (bestTimes[i][j] > 0) {
                    completedRankingCount++;
                    timeTotal += bestTimes[i][j];
                }
            }
            totalScore += timeTotal * completedRankingCount;
        }
    }

    // draws every layer whose flag is set in dirtyFlags
    private void drawLayers() {
        if ((dirtyFlags & 1) != 0) {
            drawBackdrop();
        }
        if ((dirtyFlags & 2) != 0) {
            // Flag 2 draws the columns at fixed speed 5, and flag 4 draws them at the current
            // speedLevel.
            drawColumns(columnValues, columnPositions, columnTargets, 92, 5);
        }
        if ((dirtyFlags & 4) != 0) {
            drawColumns(columnValues, columnPositions, columnTargets, 92, speedLevel);
        }
        if ((dirtyFlags & 0x10) != 0) {
            drawTable();
        }
        if ((dirtyFlags & 0x40) != 0) {
            drawScoreBoard();
        }
        if ((dirtyFlags & 0x80) != 0) {
            drawBonusBar();
        }
        if ((dirtyFlags & 0x400) != 0) {
            canvasGraphics.setClip(0, 0, 128, 160);
            int y = 84;
            for (int line = 0; line < messageLineCount; line++) {
                if (messageLines[line] != null) {
                    drawTextCentered(messageLines[line], 64, y, 0);
                }
                y += 9;
            }
            if (gameMode == 15) {
                buttonPanel.setPosition(12, 135);
                buttonPanel.paintFrame(4, canvasGraphics);
                drawTextCentered("_0" + getString(3276915), 64, 134, 0);
            }
        }
        // The status bar is drawn after the message lines and before the overlay, so it stays
        // above the first and below the second.
        if ((dirtyFlags & 8) != 0) {
            drawStatusBar();
        }
        if (gameMode != 1 || nextStep == 7) {
            drawOverlay();
        }
        // drawnFlags records which layers this frame actually painted.
        drawnFlags = dirtyFlags;
    }

    private void checkTransitionDone() {
        if (redrawPending) {
            needsRedraw = true;
            redrawPending = false;
        }
        // In target mode 11, left and right cycle selectedOption through 1..6 while the transition
        // runs.
        if (targetMode == 11 && (keysPressed & ~keysHeld) != 0) {
            if ((keysPressed & ~keysHeld & 0x80020) != 0) {
                selectedOption--;
                if (selectedOption < 1) {
                    selectedOption = 6;
                }
                refreshSelection();
            }
            if ((keysPressed & ~keysHeld & 0x100080) != 0) {
                selectedOption++;
                if (selectedOption > 6) {
                    selectedOption = 1;
                }
                refreshSelection();
            }
        }
        // wait until everything has reached its target
        for (int i = 0; i < 5; i++) {
            if (rowPositions[i] != rowTargets[i]) {
                return;
            }
        }
        for (int i = 0; i < 5; i++) {
            if (columnPositions[i] != columnTargets[i]) {
                return;
            }
        }
        if (animStep == 0) {
            needsRedraw = true;
            previousMode = gameMode;
            gameMode = targetMode;
        }
    }

    private void updateLevelTimer() {
        if (animStep == 0) {
            updateAnimations();
            // levelTimer is exactly 200 only on the frame after a speed step. There, the backdrop
            // bit is dropped and a full redraw is requested.
            if (levelTimer == 200) {
                dirtyFlags &= ~1;
                drawnFlags = dirtyFlags;
                needsRedraw = true;
            }
            // raise the speed each time the timer runs out
            if (levelTimer <= 0) {
                if (speedLevel < 5) {
                    speedLevel++;
                    levelTimer = 200;
                }
            } else {
                levelTimer -= frameDelta;
            }
            if (redrawPending) {
                needsRedraw = true;
                redrawPending = false;
            }
            for (int i = 0; i < 5; i++) {
                if (columnPositions[i] != columnTargets[i]) {
                    return;
                }
            }
            totalValue = sumValues(totals);
            // Below 1000000 effect 2 runs for 2500, above 3000000 effect 1 runs for 2000, and in
            // between neither runs.
            if (totalValue < 1000000) {
                startEffect(2, 2500, false);
            }
            if (totalValue > 3000000) {
                startEffect(1, 2000, false);
            }
            previousMode = gameMode;
            gameMode = targetMode;
            return;
        }
        // While animStep is non-zero the menu is inactive, and song 1 starts once per soundPlayed
        // reset.
        menuHandler.setActive(false);
        if (!soundPlayed) {
            startSong(1, true);
            soundPlayed = true;
        }
    }
}
