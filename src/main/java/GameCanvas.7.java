import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    private Graphics graphics;
    private int frameCount;
    private int[] buffer;
    private int posX;
    private int posY;
    private int step;
    private static String[] labels = {"", "", "", ""};
    private static int loadCount;
    public static boolean running;
    public static int screenState;
    private static byte[] resourceData;
    private Player player = null;
    private int currentTrack = -1;
    public static int keysHeld;
    public static int keysPressed;
    public static int keyCode;
    public static int[] resourceSlots = new int[16];
    private static Image[] images = {null, null, null, null};
    private static boolean dirtyFooter;
    private static Random random;
    private static String statusText;
    private static byte phase;
    private static boolean exitRequested2;
    private static boolean backPressed;
    private static byte gameMode;
    private static byte cardFlags;
    private static byte cardCount;
    private static byte prevMode;
    private static int dirtyFlags;
    private static int flags;
    private static int returnScreen;
    private static int animStep;
    private static int delayTimer;
    private static int animFrame;
    private static int holdTimer;
    private static int dealTimer;
    private static byte cardsDealt;
    private static byte difficulty2;
    private static byte betUnit;
    private static int bet;
    private static int bonusTarget;
    private static byte levelNumber;
    private static int chips;
    private static int bonusLevel;
    private static int pendingBid;
    private static int dealerTotal;
    private static int extraCountFunds;
    private static int losses;
    private static int[] dealerCards;
    private static int[] dealerHeld;
    private static int[] dealerFlags;
    private static int bankroll;
    private static int pot;
    private static int pendingCost;
    private static int dealerTotal2;
    private static int[] dealerCardIds;
    private static int[] dealerHandFlags;
    private static int[] dealerHandOld;
    private static byte cursorXByte;
    private static byte cursorY2Byte;
    private static int animFrame2;
    private static boolean dirtyFlag;
    private static Animation deckView;
    private static Animation menuHandler;
    private static Animation buttonPanel;
    private static Animation gauge;
    private static Animation menuItemE;
    private static byte nextState;
    private static byte stateCode;
    private static int cursorX;
    private static int cursorY;
    private static boolean dirty2;
    private static int[][] levelData;
    private static int difficulty;
    private static int levelIndex;
    private static boolean hintShown;
    private static boolean inputHandled;
    private static byte cheatMode;
    private static byte[] progressBits;
    private static int cardOffsetZ;
    private static boolean exitRequested;
    private static int afterState;
    private static int codeIndex;
    private static int betLimit;
    private static boolean tableReady;
    private static int deckRemaining;
    private static int dealDelay;
    private static int dealStep;
    private static int dealIndex;
    private static int cardOffset;
    private static int blinkTimer;
    private static int effectTicks;
    private static int hitCount;
    private static int pageStyle;
    private static byte levelDisplay;
    private static int optionCount;
    private static int menuOffset;
    private static int menuScroll;
    private static int idleTimer;
    private static byte playerHandCount;
    private static byte dealerHandCount;
    private byte[] codeDigits = new byte[5];
    private int codeLength = 0;
    private static int selectedItem;
    private static int lastBet;
    private static int lastHint;
    private static int currentAction;
    private static int iconSize;
    private static int introPhase;
    private static int introTimer;
    private int touchX;
    private int touchY;
    private int dragX;
    private int dragY;
    private static int menuPrompt;
    public Graphics canvasGraphics = null;
    private static int frameDelta;
    private static Font font;
    private static boolean hudVisible;
    public static boolean paused;
    private static byte nextStep;
    private static Command blankCommand;
    private static Command cancelCommand;
    private static Command commandExit;
    private static Command backCmd;
    private static Command commandAlt3;

    private void drawScoreboard() {
        if (!hudVisible) {
            return;
        }
        String bonusLabel;
        String bonus;
        if (levelNumber > 0) {
            // The bonus grows by betLimit for each step levelNumber falls below its starting value
            // from column 13, so at the start it is 300 + betLimit. With column 13 at 5,
            // levelNumber 3 and betLimit 50 it is 300 + 3 × 50 = 450.
            bonus = String.valueOf(300 + (levelData[levelIndex][13] - levelNumber + 1) * betLimit);
        } else {
            bonus = "---";
        }
        String bankrollText = getString(3276893) + ": $" + bankroll + "";
        String betText = getString(3276907) + ": $" + bet + "";
        // cheatMode 1 blanks both bonus strings, which also skips their background frames below.
        if (cheatMode != 1) {
            bonusLabel = getString(3276825) + ": ";
            bonus = "$" + bonus + "";
        } else {
            bonusLabel = bonus = "";
        }
        setTextMetrics(-1, 1, 8);
        textWidth(bankrollText);
        int labelWidth = textWidth(bonusLabel);
        int bonusWidth = textWidth(bonus);
        textWidth(betText);
        buttonPanel.setPosition(-10, 2);
        if (bankrollText != "") {
            buttonPanel.paintFrame(2, canvasGraphics);
        }
        buttonPanel.setPosition(94, 2);
        if (bonusLabel != "") {
            buttonPanel.paintFrame(3, canvasGraphics);
        }
        buttonPanel.setPosition(94, 11);
        if (bonus != "") {
            buttonPanel.paintFrame(3, canvasGraphics);
        }
        drawText(bankrollText, 1, 1, 0);
        drawText(bonusLabel, 127 - labelWidth - 1, 1, 0);
        drawText(bonus, 127 - bonusWidth - 1, 10, 0);
        buttonPanel.setPosition(-10, 11);
        if (betText != "") {
            buttonPanel.paintFrame(2, canvasGraphics);
        }
        drawText(betText, 1, 10, 0);
        // Restores the full 128×160 clip for later drawing.
        canvasGraphics.setClip(0, 0, 128, 160);
        resetTextMetrics();
    }

    private void drawTotals() {
        // Skipped while flags equals dirtyFlags.
        if (flags == dirtyFlags) {
            return;
        }
        String label;
        int labelWidth = textWidth(label = getString(3276893));
        int statusWidth = textWidth(statusText);
        buttonPanel.setPosition(89, 103);
        if (label != "") {
            buttonPanel.paintFrame(3, canvasGraphics);
        }
        buttonPanel.setPosition(89, 79);
        if (statusText != "") {
            buttonPanel.paintFrame(3, canvasGraphics);
        }
        buttonPanel.setPosition(107, 114);
        if (label != "") {
            buttonPanel.paintFrame(3, canvasGraphics);
        }
        buttonPanel.setPosition(107, 90);
        if (statusText != "") {
            buttonPanel.paintFrame(3, canvasGraphics);
        }
        drawText(label, 128 - labelWidth - 1, 102, 0);
        drawText(statusText, 128 - statusWidth - 1, 78, 0);
        canvasGraphics.setClip(0, 0, 128, 160);
        // Totals pass force false, so only cards flagged 1 count toward the shown value.
        drawNumber(scoreHand(dealerCards, dealerHeld, playerHandCount, false), 127, 87, 8);
        drawNumber(scoreHand(dealerCardIds, dealerHandFlags, dealerHandCount, false), 127, 111, 8);
    }

    private void updateDealing() {
        flags = 0;
        if (animStep != 0) {
            menuHandler.register(false);
            if (!exitRequested) {
                startSong(1, true);
                exitRequested = true;
            }
            return;
        }
        stopSong();
        clearDirtyState();
        // dealTimer is still 200 only on the frame right after a card was dealt, so each new card
        // requests one redraw.
        if (dealTimer == 200) {
            dirty2 = true;
        }
        if (dealTimer <= 0) {
            // the first four cards are dealt alternately to both hands
            if (cardsDealt < 4) {
                // The deal order is dealerCardIds[0], dealerCards[0], dealerCardIds[1],
                // dealerCards[1]. The shift binds after the subtraction, so odd indices 1 and 3
                // map to slots 0 and 1.
                if ((cardsDealt & 1) == 0) {
                    dealerHandCount = (byte) (dealerHandCount + 1);
                    dealerCardIds[cardsDealt >> 1] = drawCard();
                } else {
                    playerHandCount = (byte) (playerHandCount + 1);
                    dealerCards[cardsDealt - 1 >> 1] = drawCard();
                }
                cardsDealt = (byte) (cardsDealt + 1);
                // The next card waits until frameDelta has taken 200 units off the timer.
                dealTimer = 200;
                flags = 0;
            }
        } else {
            dealTimer -= frameDelta;
        }
        if (dirtyFlag) {
            dirty2 = true;
            dirtyFlag = false;
        }
        // The mode moves to cardCount only once the first two flag entries of both hands match the
        // arrays they are compared with. Any difference returns and retries on the next frame.
        int index = 0;
        while (index < 2) {
            if (dealerHandFlags[index] != dealerHandOld[index]) {
                return;
            }
            ++index;
        }
        index = 0;
        while (index < 2) {
            if (dealerHeld[index] != dealerFlags[index]) {
                return;
            }
            ++index;
        }
        // prevMode keeps the mode being left, so updateGame2 can restore it.
        prevMode = gameMode;
        gameMode = cardCount;
    }

    private void drawHands() {
        if (flags == dirtyFlags) {
            return;
        }
        drawHandRow(dealerCardIds, dealerHandFlags, dealerHandOld, 103, dealerHandCount);
        drawHandRow(dealerCards, dealerHeld, dealerFlags, 79, playerHandCount);
    }

    /**
     * Blackjack value of the first {@code limit} cards; only cards flagged 1 count unless
     * {@code force} is set. Aces count 1, one of them 11 if the total stays at 21 or below.
     */
    private int scoreHand(int[] buffer, int[] flags, int limit, boolean force) {
        int aceCount = 0;
        int sum = 0;

        int idx = 0;
        while (idx < limit) {
            // A card counts only when its flag is exactly 1. limit must not exceed the length of
            // either array.
            if (flags[idx] != 1 && !force) {
                idx = idx + 1;
            } else {
                int card;
                // Rank 12 is treated as the ace. Ranks below 8 score rank plus 2 (0 scores 2, 7
                // scores 9), and every other rank scores 10.
                if ((card = rankOf(buffer[idx])) == 12) {
                    ++aceCount;
                } else if (card < 8) {
                    sum += card + 2;
                } else {
                    sum += 10;
                }

                ++idx;
            }
        }

        // At most one ace can count 11, since two would already make 22. With 9, A, A the sum is 9
        // and 9 + 11 + 1 = 21, so the hand is 21. With 10, A, A that would be 22, so both aces
        // count 1 and the hand is 12. The first two branches give the same result; only the last
        // counts an ace as 11.
        if (aceCount > 0) {
            if (sum + 11 > 21) {
                sum += aceCount;
            } else if (sum + 11 + (aceCount - 1) > 21) {
                sum += aceCount;
            } else {
                sum += 11 + (aceCount - 1);
            }
        }

        return sum;
    }

    private void beginRound(int message, int textId) {
        dirtyFlags = 53;
        clearDirtyState();
        if (message != -1) {
            showNotice(0, getString(message), textId);
        }

        bet = 0;
        afterState = 5;
        gauge.queueSequence(2);
        gauge.looping = false;
        markDirty();
    }

    private void beginDoubleDown(int message, int textId) {
        dirtyFlags = 53;
        clearDirtyState();
        if (message != -1) {
            showNotice(0, getString(message), textId);
        }

        if (message == 3276885) {
            // This message returns the stake plus one and a half times it: bet 20 returns 40 + 10
            // = 50. The shift truncates, so bet 15 returns 30 + 7 = 37. Every other message
            // returns twice the bet.
            bankroll += (bet << 1) + (bet >> 1);
        } else {
            bankroll += bet << 1;
        }

        bet = 0;
        afterState = 6;
        gauge.queueSequence(0);
        gauge.looping = false;
        markDirty();
    }

    private static void setBetLimit() {
        // Column 18 is 1-based, so a value of 1 gives level 0. With column 18 at 3, difficulty 0
        // gives 100, difficulty 1 gives 100 and difficulty 2 gives 200. Any other difficulty keeps
        // the previous limit.
        int level = levelData[levelIndex][18] - 1;
        switch (difficulty) {
            case 0:
                betLimit = level * 50;
                break;
            case 1:
                betLimit = 50 + level * 25;
                break;
            case 2:
                betLimit = 100 + level * 50;
                break;
            default:
                break;
        }

        hintShown = false;
        inputHandled = false;
        lastHint = -1;
    }

    private void initLevel() {
        exitRequested2 = false;
        dirtyFlags = 0;
        gameMode = 0;
        clearPlaying();
        switch (difficulty) {
            case 0:
                bankroll = 300;
                chips = 100;
                bonusLevel = 0;
                levelNumber = (byte) levelData[levelIndex][13];
                gameMode = 8;
                difficulty2 = 1;
                betUnit = 1;
                dealerCards = new int[5];
                dealerCardIds = new int[5];
                break;
            case 1:
                bankroll = 300;
                chips = 0;
                levelNumber = (byte) levelData[levelIndex][13];
                gameMode = 8;
                dealerCards = new int[11];
                dealerCardIds = new int[11];
                break;
            case 2:
                bankroll = 300;
                chips = 0;
                levelNumber = (byte) levelData[levelIndex][13];
                gameMode = 8;
                dealerCardIds = new int[5];
                break;
            default:
                break;
        }

        codeLength = 0;
        setBetLimit();
        applyFlag(1, true);
        applyFlag(2, true);
        cardsDealt = 0;
        losses = 0;
        bonusTarget = 0;
        cheatMode = 0;
        cursorY2Byte = 1;
        cursorXByte = 1;
        showStartScreen();
    }

    private void loadGame() {
        drawCardFrame();
        stopSong();
        exitRequested2 = false;
        dirtyFlags = 0;
        gameMode = 0;
        acquireResource(52);
        loadResources();
        // Record 1 must match the layout written by saveGame. Difficulty 0 holds 10 bytes:
        // difficulty, levelIndex, levelNumber, difficulty2, cheatMode, bonusLevel, chips,
        // bankroll, with the last two low byte first. Difficulties 1 and 2 hold 6 bytes:
        // difficulty, levelIndex, levelNumber, cheatMode, bankroll. The single-byte fields are
        // read signed, so stored values above 127 come back negative.
        byte[] data = readRecord(1);
        difficulty = data[0];

        clearPlaying();
        switch (difficulty) {
            case 0:
                levelIndex = data[1];
                levelNumber = data[2];
                difficulty2 = data[3];
                cheatMode = data[4];
                bonusLevel = data[5];
                // Masking with 255 undoes sign extension: bytes 0x2C, 0x01 give 44 + 256 = 300.
                chips = (data[6] & 255) + ((data[7] & 255) << 8);
                bankroll = (data[8] & 255) + ((data[9] & 255) << 8);
                gameMode = 8;
                // betUnit is not stored. It is rebuilt from difficulty2: 1 when that is 1,
                // otherwise 2.
                if (difficulty2 == 1) {
                    betUnit = 1;
                } else {
                    betUnit = 2;
                }

                dealerCards = new int[5];
                dealerCardIds = new int[5];
                break;
            case 1:
                levelIndex = data[1];
                levelNumber = data[2];
                cheatMode = data[3];
                bankroll = (data[4] & 255) + ((data[5] & 255) << 8);
                gameMode = 8;
                dealerCards = new int[11];
                dealerCardIds = new int[11];
                break;
            case 2:
                levelIndex = data[1];
                levelNumber = data[2];
                cheatMode = data[3];
                bankroll = (data[4] & 255) + ((data[5] & 255) << 8);
                gameMode = 8;
                dealerCardIds = new int[5];
                break;
            default:
                break;
        }

        setBetLimit();
        applyFlag(1, true);
        applyFlag(2, true);
        levelDisplay = (byte) (levelIndex + 1);
        cardsDealt = 0;
        losses = 0;
        bonusTarget = 0;
        cursorY2Byte = 1;
        cursorXByte = 1;
        showStartScreen();
    }

    /** Writes the low 16 bits of {@code value}, low byte first. */
    private static void writeShort(ByteArrayOutputStream stream, int value) {
        // For example, 300 writes 0x2C and then 0x01.
        stream.write(value & 255);
        stream.write(value >> 8 & 255);
    }

    private void saveRecord() {
        // progressBits[6] keeps the lowest levelNumber reached. It is lowered only while the entry
        // for the current level is 0, and then all seven bytes are written back.
        if (progressBits[levelIndex] == 0 && levelNumber < progressBits[6]) {
            progressBits[6] = levelNumber;
            writeRecord(3, progressBits, 7);
        }
    }

    private void saveGame() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write keeps only the low 8 bits of each value. The field order
        // must stay in step with loadGame.
        stream.write(difficulty);
        switch (difficulty) {
            case 0:
                stream.write(levelIndex);
                stream.write(levelNumber);
                stream.write(difficulty2);
                stream.write(cheatMode);
                stream.write(bonusLevel);
                // chips and bankroll keep only 16 bits, so 70000 is stored and reloaded as 4464.
                writeShort(stream, chips);
                writeShort(stream, bankroll);
                break;
            case 1:
            case 2:
                stream.write(levelIndex);
                stream.write(levelNumber);
                stream.write(cheatMode);
                writeShort(stream, bankroll);
                break;
            default:
                break;
        }

        byte[] data = stream.toByteArray();
        writeRecord(1, data, data.length);
    }

    private void showStartScreen() {
        paused = true;
        // Reseeded at each start, so the loading cards differ between sessions.
        random = new Random(System.currentTimeMillis());
        canvasGraphics.setClip(0, 0, 128, 160);
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(0, 0, 128, 160);
        playSong(1);
        nextStep = 2;
        dirtyFooter = true;
        clearDirtyState();
        resetInput();
    }

    private void releaseResources() {
        dirtyFooter = false;
        stopSong();
        stopSong();
        stopAllSounds();
        clearCache();
        // Each view is released and nulled, so the loading steps in runStateMachine build it
        // again.
        if (menuHandler != null) {
            menuHandler.release();
            menuHandler = null;
        }

        if (menuItemE != null) {
            menuItemE.release();
            menuItemE = null;
        }

        if (gauge != null) {
            gauge.release();
            gauge = null;
        }

        SpriteSheet.unload(5);
        releaseResource(38);
        releaseResource(0);
        releaseResource(52);
        releaseResource(13);
        loadResources();
        System.gc();
    }

    /** Loading screen: draws up to {@code state} of five distinct random cards. */
    private void drawCodeBox(int state) {
        int index;
        int duplicate;
        // Nothing is drawn unless state is at most 5 and differs from the number of cards already
        // shown. State 0, or codeIndex -1, clears the box and picks a new set.
        if (state <= 5 && codeIndex != state) {
            setSoftKeys(blankCommand, blankCommand);
            if (codeIndex == -1 || state == 0) {
                setSoftKeys(blankCommand, blankCommand);
                codeIndex = 0;
                canvasGraphics.setColor(0);
                tableReady = false;
                canvasGraphics.setClip(0, 0, 128, 160);
                canvasGraphics.fillRect(0, 0, 128, 160);
                canvasGraphics.setColor(16777215);
                canvasGraphics.drawRect(25, 68, 78, 24);
                drawTextCentered(getString(3276835), 64, 97, 0);
                codeDigits[0] = (byte) (Math.abs(random.nextInt()) % 52);
                index = 1;

                // Rejection sampling: a draw equal to any earlier card is redrawn, so the five
                // values are distinct within 0 to 51.
                while (index < 5) {
                    do {
                        codeDigits[index] = (byte) (Math.abs(random.nextInt()) % 52);
                        int other = 0;
                        duplicate = 0;

                        while (other < index) {
                            if (codeDigits[index] == codeDigits[other]) {
                                duplicate = 1;
                            }

                            ++other;
                        }
                    } while (duplicate != 0);

                    ++index;
                }
            }

            // Cards are added one at a time from codeIndex, at x = 27 + 15 × index, so the fifth
            // card sits at x 87. A lower nonzero state draws nothing and leaves the earlier cards
            // on screen.
            while (codeIndex < state) {
                drawCodeCard(codeDigits[codeIndex], 27 + codeIndex * 15, 70, false);
                ++codeIndex;
            }

        }
    }

    private void runStateMachine() {
        switch (phase) {
            case -1:
                break;
            case 0:
                nextState = -1;
                clearPlaying();
                // Difficulty 2 allocates no dealerCards array in initLevel or loadGame, so the
                // opening draw is skipped there.
                if (difficulty != 2) {
                    int index = 0;

                    while (index < 5) {
                        dealerCards[index] = drawCard();
                        ++index;
                    }
                }

                setNextLevelState();
                break;
            case 1:
                loadLevelAssets(levelIndex, 1);
                break;
            case 2:
                loadLevelAssets(levelIndex, 2);
                break;
            case 3:
                loadLevelAssets(levelIndex, 4);
                break;
            case 4:
                loadLevelAssets(levelIndex, 8);
                break;
            case 5:
                loadLevelAssets(levelIndex, 16);
                break;
            case 6:
                acquireResource(52);
                acquireResource(1);
                acquireResource(0);
                loadResources();
                break;
            case 7:
                gauge = new Animation(1, 33);
                gauge.looping = false;
                break;
            case 8:
                menuHandler = new Animation(0, 13, false);
                menuHandler.queueSequence(0);
                menuHandler.looping = true;
                menuHandler.setPosition(64, 100);
                break;
            case 9:
                // The sheet is built only once. Resource 11 is held just long enough to read its
                // bytes.
                if (SpriteSheet.sheets[5] == null) {
                    acquireResource(11);
                    loadResources();
                    SpriteSheet.load(getBytes2(11), 38);
                    releaseResource(11);
                    loadResources();
                } else {
                    loadResources();
                }
                break;
            case 10:
                switch (difficulty) {
                    case 0:
                    case 2:
                        gauge.setPosition(64, 65);
                        break;
                    case 1:
                        gauge.setPosition(64, 92);
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                playAnimation(levelData[levelIndex][19]);
                break;
            default:
                nextStep = 13;
                phase = -2;
                statusText = getString(3407873 + levelIndex);
                if (difficulty == 2) {
                    tableReady = true;
                }

                setSoftKeys(commandExit, backCmd);
        }

        // phase advances after every step, and every two phases add one loading card: phase 2
        // shows one, phase 10 shows five. The default case sets -2, so the increment lands on -1,
        // which stops both the steps and the progress drawing.
        if (++phase != -1) {
            drawCodeBox(phase >> 1);
        }

    }

    /** Loads the parts of a level's assets selected by the bits of {@code flags}. */
    private static void loadLevelAssets(int level, int flags) {
        // Each bit runs one part, so runStateMachine can spread loading over several frames. The
        // null checks skip acquiring and creating views that already exist. The menuItemE parts
        // run only when column 6 is nonzero.
        if ((flags & 1) != 0 && deckView == null) {
            acquireResource(levelData[level][1]);
            acquireResource(levelData[level][2]);
            loadResources();
        }

        if ((flags & 2) != 0) {
            if (deckView == null) {
                deckView = new Animation(levelData[level][1], levelData[level][2]);
            }

            deckView.looping = true;
            deckView.setPosition(levelData[level][4], levelData[level][5]);
        }

        if ((flags & 4) != 0) {
            acquireResource(levelData[level][0]);
            loadResources();
        }

        if ((flags & 8) != 0 && levelData[level][6] != 0 && menuItemE == null) {
            acquireResource(levelData[level][6]);
            acquireResource(levelData[level][7]);
            loadResources();
        }

        if ((flags & 8) != 0 && levelData[level][6] != 0) {
            if (menuItemE == null) {
                menuItemE = new Animation(levelData[level][6], levelData[level][7]);
            }

            menuItemE.setPosition(levelData[level][8], levelData[level][9]);
            menuItemE.looping = false;
        }

    }

    private void updateGame2() {
        dirty2 = false;
        // Restores the screen and mode saved when mode 2 was entered. Leaving mode 1 this way also
        // refunds the bet.
        if (exitRequested2) {
            if (!backPressed) {
                setSoftKeys(commandExit, backCmd);
            }

            resetInput();
            exitRequested2 = false;
            boolean wasStanding = false;
            if (gameMode == 1) {
                wasStanding = true;
            }

            dirtyFlags = returnScreen;
            gameMode = prevMode;
            if (wasStanding) {
                refundBet();
                dirty2 = true;
            }

            switch (difficulty) {
                case 0:
                case 2:
                    dirtyFlags |= 1;
                    break;
                case 1:
                    clearHints();
                    dirtyFlags |= 1;
                    break;
                default:
                    break;
            }

            dirty2 = true;
        }

        switch (difficulty) {
            case 0:
                switch (gameMode) {
                    case 0:
                        resetRound();
                        break;
                    case 1:
                        handleStand();
                        break;
                    case 2:
                        handleBust();
                        break;
                    case 3:
                        handleSubMenuInput();
                        break;
                    case 4:
                        updateGame();
                        break;
                    case 5:
                        updateSettle();
                        break;
                    case 6:
                        updateDealAnimation();
                        break;
                    case 7:
                        updateDealAnimation();
                        break;
                    case 8:
                        updateLevelSelect();
                        break;
                    case 9:
                        updatePayoutScreen();
                        break;
                    case 10:
                        playTurn();
                        break;
                    case 11:
                        resolveShowdown();
                        break;
                    case 12:
                        updateScoreReveal();
                        break;
                    case 13:
                        runDealerRound();
                        break;
                    case 14:
                        updateBetMenu();
                        break;
                    case 15:
                        updateBetSelect();
                        break;
                    default:
                        break;
                }

                drawDirtyLayers();
                updateHudState();
                break;
            case 1:
                switch (gameMode) {
                    case 0:
                        resetRound();
                        break;
                    case 1:
                        handleStand();
                        break;
                    case 2:
                        handleBust();
                        break;
                    case 3:
                        openBetScreen();
                        break;
                    case 4:
                        updateDealing();
                        break;
                    case 5:
                        updateSettings();
                        break;
                    case 7:
                        updateBonusRound();
                        break;
                    case 8:
                        updateDealing2();
                        break;
                    case 9:
                        processStep(10);
                        break;
                    case 10:
                        finishRound();
                        break;
                    case 11:
                        settleBonusRound();
                        break;
                    case 12:
                        startBonusRound();
                        break;
                    case 13:
                        startDealRound();
                        break;
                    case 14:
                        drawFrame2();
                        break;
                    default:
                        break;
                }

                drawBetFrame();
                updateHudState();
                break;
            case 2:
                switch (gameMode) {
                    case 0:
                        resetRound();
                        break;
                    case 1:
                        handleStand();
                        break;
                    case 2:
                        handleBust();
                        break;
                    case 3:
                        handleSubMenuInput();
                        break;
                    case 4:
                        updateDrawDealing();
                        break;
                    case 5:
                        updateSettings();
                        break;
                    case 8:
                        resetToTitle();
                        break;
                    case 9:
                        processStep(10);
                        break;
                    case 10:
                        startNewGame();
                        break;
                    case 11:
                        resolveShowdown();
                        break;
                    case 12:
                        resetBetLimit();
                        break;
                    case 13:
                        compareFinalHands();
                        break;
                    default:
                        break;
                }

                drawDrawPanel();
                updateHudState();
                break;
            default:
                break;
        }

        boolean keyPressed = false;
        // Key handling is skipped in these modes. Outside them, the soft keys are set again every
        // frame.
        if (gameMode != 1 && gameMode != 6 && gameMode != 7 && gameMode != 5 && gameMode != 5 && gameMode != 15 && gameMode != 6 && gameMode != 7 && gameMode != 14 && gameMode != 2) {
            // keys newly pressed since the last frame
            if ((keysPressed & ~keysHeld) != 0) {
                keyPressed = true;
                if ((keysPressed & ~keysHeld & 0x8000) != 0 && gameMode != 1) {
                    if (commandAlt3.getLabel() != getString(3276825)) {
                        refundBet();
                    }
                } else if ((keysPressed & ~keysHeld & 0x10000) != 0) {
                    // The current screen and mode are saved so the exitRequested2 branch can
                    // return to them.
                    resetInput();
                    returnScreen = dirtyFlags;
                    prevMode = gameMode;
                    gameMode = 2;
                }
            }

            setSoftKeys(commandExit, backCmd);
        } else if (gameMode != 1) {
            setSoftKeys(cancelCommand, blankCommand);
        }

        // The idle timer runs only on frames with no new key and nothing left to redraw. Any input
        // resets it and cancels a running animFrame; states 3 to 5 then start a transition and
        // skip the rest of the frame.
        if (!keyPressed && dirtyFlags == flags) {
            delayTimer += frameDelta;
            tickFrame();
        } else {
            delayTimer = 0;
            holdTimer = 0;
            if (animFrame != -1) {
                animFrame = -1;
                switch (stateCode) {
                    case 3:
                    case 4:
                    case 5:
                        startTransition(0, 0, true);
                        break;
                    default:
                        break;
                }
                return;
            }
        }
    }

    private void showGameOver() {
        releaseResources();
        canvasGraphics.setClip(0, 0, 128, 160);
        // The text is centred on (64, 80) using the font's width and height. The +1 shifts it one
        // pixel to the right.
        drawOutlinedText("Konec Hry!", 64 - (font.stringWidth("Konec Hry!") >> 1) + 1, 80 - (font.getHeight() >> 1), 16776960, 16711680, 20);

        if (!dirtyFooter) {
            dirtyFooter = true;
        }

        setSoftKeys(cancelCommand, blankCommand);
        idleTimer = 2000;
        setScene(3, 15);
    }
}
