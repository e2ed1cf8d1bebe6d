import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * GameCanvas.java
 * The main game canvas.
 */

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    /******************************************
    FIELDS
    *******************************************/

    // Canvas
    private Graphics        graphics;
    private int             counter;
    private int             keyQueueSize;
    private int             columnCount;
    private static int      deckSize;
    private static byte[]   resourceFlags;

    private Player          music                   = null;
    private int             currentSong             = -1;

    public static  int      keysHeld, keysPressed, savedScore,
                            gameTime, actionFlags, delay;
    private static Image[]  cardImages          = { null, null, null, null };

    private static int      currentFont;
    private static byte     charSpacing;
    private static int      blinkTimer3, animPhase;
    private static boolean  exitRequested2, hintShown2;
    private static byte     gameMode, cardCount, prevMode;
    private static int      dirtyFlags, flags, returnScreen, animStep;
    private static int      dealTimer;
    private static byte     cardsDealt;
    private static boolean  waitingResult, finishing;
    private static byte     difficulty2;
    private static byte     betUnit;
    private static boolean  warned;

    private static int      bet, prevBet;
    private static byte     bonusStage;
    private static int      bonusPayout, bonusCredits, bonusTarget;
    private static byte     levelNumber, minLevel, currentLevel;
    private static int
        chips,
        bonusLevel, losses,
        pendingBid,
        dealerTotal,
        extraCountFunds,
        dealerCards[];
    private static byte     warningFlags;
    private static boolean  needsRedraw;
    private static int
        bankroll,
        pot,
        pendingCost,
        playerTotal,
        dealerTotal2,
        dealerCardIds[],
        dealerHandOld[];
    private static byte     cursorY2;
    private static int      animFrame2;

    // Animations and sprites
    private static Animation        deckView, gauge;

    // Misc
    private static int      stateTimer, lastMenu;
    private static String[] messages;
    private static boolean  dirty2;
    private static String[] inputText;
    private static byte     inputLength;
    private static int[][]  levelData;
    private static int      difficulty, levelIndex;
    private static byte     cheatMode;
    private static int      cardSpacingY, cardOffsetX, cardOffsetY;
    private static boolean  exitRequested;
    private static int      afterState, betLimit;
    private static long     flashStart;
    private static boolean  dealerTurnActive;
    private static int      idleTimer;
    private static boolean  playingResults;
    private static int      lastSound;
    public boolean          repaintNeeded = false;
    private int             touchX, touchY;

    // Debug flag
    private static boolean  backPressed, debugMode;

    // Shared font
    private static Font     font;

    /* Command Action Constants */
    private static Command  backCommand, cancelCommand, blankCommand, commandExit, backCmd;

    /******************************************
    COMPUTER PLAYS
    *******************************************/
    private void startGame() {
        setSoftKeys(commandExit, backCmd);

        // Unlimited bankroll cheat
        if (cheatMode == 1) {
            chips = 1000000;
        }

        // Both sides must afford the ante of 10
        if (chips >= 10 && bankroll >= 10) {
            // Bit 4 marks that the last startGame handed out money. When it is set, the other bits
            // survive so settleRound can still pay back the handout. For example, 6 keeps 2 and 5
            // keeps 1. Otherwise every bit is cleared.
            if ((warningFlags & 4) == 0) {
                warningFlags = 0;
            }
            warningFlags &= ~4;
            if (exitRequested) {
                exitRequested = false;
            }

            // Reset money counters
            bonusTarget = 0;
            bonusPayout = 0;
            bonusCredits = 0;
            bonusStage = 0;
            // Both antes of 10 are already in the bet.
            bet = 20;
            currentLevel = levelNumber;
            chips -= 10;
            // losses and pot record what each side has put in; playTurn compares them to find the
            // amount owed.
            losses = 10;
            // -1 means no opponent bid is waiting from a paused charge.
            pendingBid = -1;
            bankroll -= 10;
            pot = 10;

            setStage(3);

            // Build and shuffle deck
            initDeck();

            clearRound();
            // Cards alternate between the two hands, five each, so both arrays need at least five
            // entries.
            for (int i = 0; i < 5; i++) {
                dealerCards[i] = drawCard();
                dealerCardIds[i] = drawCard();
            }

            // Alternate who opens the round
            if (difficulty2 == 2) {
                difficulty2 = 1;
                betUnit = 1;
            } else {
                difficulty2 = 2;
                betUnit = 2;
            }

            waitingResult = false;
            finishing = false;
            setPhase(1);
            playEffect(0, 0, true);
            showMessage(0, getString(3276918), -1);

            dirtyFlags = 0x45;
            flags = 0;
            animStep = 1500;
            stateTimer = 0;
            dealTimer = 200;
            cardsDealt = 0;
            gameMode = 4;
            cardCount = 9;
            warned = false;
        } else {
            // Not enough funds: hand out extra money before the next round
            warningFlags = 0;

            if (chips < 10) {
                // Bit 2 marks a chip handout to repay and bit 4 keeps it through the next
                // startGame.
                warningFlags |= 6;
                extraCountFunds++;
                // Example: bonusLevel 0, betLimit 0 and extraCountFunds raised to 1 give 150. The
                // increment must come first, because the amount uses the new count.
                chips += 100 + (bonusLevel + extraCountFunds) * 50 + betLimit;
                // This must repeat the formula above so the shown amount equals the amount added.
                showMessage(0, getString(3276929) + "$" + (100 + (bonusLevel + extraCountFunds) * 50 + betLimit) + "", -1);
            }

            if (bankroll < 10) {
                // Bit 1 marks a bankroll handout to repay and bit 4 keeps it through the next
                // startGame.
                warningFlags |= 5;
                // Counts bankroll handouts of 300 each, which settleRound takes back.
                dealerTotal2++;
                bankroll += 300;
                showMessage(0, getString(3276946), -1);
            }

            dirtyFlags = 0x45;
            flags = 0;
            animStep = 1500;

            // cardCount holds the mode to enter after the message, as pauseGame does.
            cardCount = 8;
            gameMode = 0;
        }

        return;
    }

    /******************************************
    TAKING A TURN
    *******************************************/
    /**
     * Betting turn: the player picks from a 6-entry menu, or the opponent answers.
     */
    private void playTurn() {
        dirtyFlags = 0x2C1;

        if (!finishing) {

            if (betUnit == 1) {
                if (waitingResult) {
                    // Any new key press or the end of the animation finishes the round.
                    if ((keysPressed & ~keysHeld) != 0 || animStep == 0) {
                        animStep = 0;
                        finishing = true;
                    }

                } else {
                    int action = 0;
                    // This is read before tryCharge can set warned, so the message reflects the
                    // state before this action.
                    boolean doubledDown = warned;
                    int preSelection = -1;
                    // This is what the bankroll side must add to match the chips side. For
                    // example, losses 30 and pot 10 give 20 to call.
                    int betAmount = losses - pot;
                    boolean checkChosen = false;
                    boolean foldChosen = false;

                    pollInput();

                    // pendingCost 0 means no charge is paused. A positive value is a paused raise
                    // of that size, and a negative value is a paused call of minus that value.
                    if (pendingCost == 0) {
                        // Menu entries 1..6; cursorY2 is the current selection

                        // UP
                        if ((keysPressed & ~keysHeld & 0x80020) != 0) {
                            if (cursorY2 == 1) {
                                cursorY2 = 6;
                            } else {
                                cursorY2--;
                            }
                        }

                        // DOWN
                        if ((keysPressed & ~keysHeld & 0x100080) != 0) {
                            if (cursorY2 == 6) {
                                cursorY2 = 1;
                            } else {
                                cursorY2++;
                            }
                        }

                        // LEFT
                        if ((keysPressed & ~keysHeld & 0x40008) != 0) {
                            // (c + 9) % 6 equals (c + 3) % 6, so LEFT and RIGHT both jump three
                            // entries between 1-3 and 4-6. For example, 2 gives 5, 5 gives 2, and
                            // 3 gives 0, which becomes 6.
                            cursorY2 = (byte) ((cursorY2 + 9) % 6);
                            if (cursorY2 == 0) {
                                cursorY2 = 6;
                            }
                        }

                        // RIGHT
                        if ((keysPressed & ~keysHeld & 0x200200) != 0) {
                            cursorY2 = (byte) ((cursorY2 + 3) % 6);
                            if (cursorY2 == 0) {
                                cursorY2 = 6;
                            }
                        }

                        // CONFIRM
                        if ((keysPressed & ~keysHeld & 0x400040) != 0) {
                            switch (cursorY2) {
                                case 1: checkChosen = true;  break;
                                case 2: foldChosen = true;   break;
                                case 3: preSelection = 10;   break;
                                case 4: preSelection = 25;   break;
                                case 5: preSelection = 50;   break;
                                case 6: preSelection = 100;  break;
                                default: break;
                            }
                        }

                        // A confirm press always clears bit 0x80 of flags, whatever entry is
                        // selected.
                        if ((keysPressed & ~keysHeld & 0x400040) != 0) {
                            flags &= ~0x80;
                        }

                        if (checkChosen) {
                            clearRound();
                            // The opener's first check, before anyone has bet, only passes the
                            // turn and charges nothing.
                            if (difficulty2 == 1 && !warned) {
                                showMessage(0, getString(3276940) + getString(3276922), -1);
                                warned = true;
                                animStep = 2000;
                                betUnit = 2;
                                dirty2 = true;
                            } else {
                                if (!tryCharge(1, betAmount)) {
                                    // The negative sign marks this as a call, so the resume branch
                                    // charges -pendingCost without adding a raise.
                                    pendingCost = -betAmount;
                                    pauseGame();
                                    return;
                                }
                                if (gameMode == 10) {
                                    showMessage(0, getString(3276943), -1);
                                } else {
                                    showMessage(0, getString(3276944), -1);
                                }
                                animStep = 2000;
                                finishing = true;
                            }
                            startSong(7, true);
                        }

                        if (foldChosen) {
                            beginNameEntry(1);
                        }

                        if (preSelection != -1) {
                            if (preSelection == 100) {
                                playEffect(6, 2000, true);
                            }
                            // A raise also pays whatever is owed to match, so the charge is the
                            // raise plus betAmount.
                            if (!tryCharge(1, preSelection + betAmount)) {
                                // Only the raise is stored; the call part is recomputed from
                                // losses and pot when the charge resumes.
                                pendingCost = preSelection;
                                startSong(7, true);
                                pauseGame();
                                return;
                            }
                            action = 1;
                        }
                    } else {
                        // Resume a charge that was paused for lack of funds
                        if (pendingCost > 0) {
                            preSelection = pendingCost;
                            // Retries the raise after the handout given by the failed attempt.
                            tryCharge(1, preSelection + betAmount);
                            action = 1;
                        } else {
                            tryCharge(1, -pendingCost);
                            if (gameMode == 10) {
                                showMessage(0, getString(3276943), -1);
                            } else {
                                showMessage(0, getString(3276944), -1);
                            }
                            animStep = 2000;
                            finishing = true;
                            startSong(7, true);
                        }

                        pendingCost = 0;
                        dirty2      = true;
                    }

                    // A raise was placed: hand the turn to the opponent
                    if (action != 0) {
                        pendingCost = 0;
                        if (pendingCost == 0) {
                            startSong(7, true);
                        }

                        if (doubledDown) {
                            showMessage(0, getString(3276942) + " " + "$" + preSelection + "" + "." + getString(3276922), -1);
                        } else {
                            showMessage(0, getString(3276941) + " " + "$" + preSelection + "" + "." + getString(3276922), -1);
                        }

                        betUnit = 2;
                        animStep = 1500;
                    }
                }

            } else {
                // Opponent's turn
                advanceAnimation();

                if (animStep > 0) {
                    return;
                }

                dirty2 = true;

                dealerTotal = handTotal(dealerCards);

                int penalty;

                if (pendingBid == -1) {
                    penalty = resolvePayout(dealerTotal, losses, pot - losses);
                } else {
                    // A bid saved by a paused charge replaces a fresh resolvePayout call; -1 means
                    // none is saved.
                    penalty = pendingBid;
                    pendingBid = -1;
                }

                if (penalty != -1 && !warned) {
                    if (dealerTotal < 1000000) {
                        playEffect(2, 2500, false);
                    }

                    if (dealerTotal > 3000000) {
                        playEffect(1, 2000, false);
                    }
                }

                // -1 is handled as a fold, a positive value as a raise and 0 as a check or call.
                if (penalty == -1) {
                    // Opponent folds
                    beginNameEntry(2);
                    playEffect(2, 0, true);

                } else if (penalty > 0) {
                    // Opponent raises
                    int finalBid = penalty;

                    if (warned) {
                        showMessage(0, getString(3276925) + " " + "$" + finalBid + "" + "." + getString(3276921), -1);
                    } else {
                        showMessage(0, getString(3276924) + " " + "$" + finalBid + "" + "." + getString(3276921), -1);
                    }

                    // pot - losses is what the chips side owes to match, and it is added on top of
                    // the raise.
                    if (pot - losses > 0) {
                        finalBid += pot - losses;
                    }

                    if (!tryCharge(2, finalBid)) {
                        // Only the raise part is stored, so the call part is added again from the
                        // current pot and losses on retry. For example, a raise of 25 with 10 owed
                        // charges 35 and stores 25.
                        pendingBid = finalBid - (pot - losses);
                        pauseGame();
                        return;
                    }

                    betUnit = 1;

                } else if (!warned && difficulty2 == 2) {
                    // Opponent opened and checks
                    showMessage(0, getString(3276923) + getString(3276921), -1);
                    warned = true;
                    betUnit = 1;

                } else {
                    // Opponent calls
                    int finalBid = 0;

                    if (pot - losses > 0) {
                        finalBid = pot - losses;
                    }

                    if (!tryCharge(2, finalBid)) {
                        // 0 makes the retry take the non-raise path instead of calling
                        // resolvePayout.
                        pendingBid = 0;
                        pauseGame();
                        return;
                    }

                    if (gameMode == 10) {
                        showMessage(0, getString(3276926), -1);
                    } else {
                        showMessage(0, getString(3276927), -1);
                    }

                    waitingResult = true;
                    animStep = 2000;
                    betUnit = 1;
                }
            }
        }

        // Scoring waits until the message animation has run out.
        if (animStep > 0) {
            advanceAnimation();
            return;
        }

        if (finishing && animStep == 0) {
            clearRound();
            advanceAnimation();

            if (gameMode == 10) {
                int scoreStringSelector;
                if ((scoreStringSelector = countWinningHands(dealerCards))
                    == 0) {
                    showMessage(0, getString(3276935), -1);
                } else if (scoreStringSelector == 1) {
                    showMessage(0, getString(3276932), -1);
                } else {
                    showMessage(0, getString(3276933) + scoreStringSelector + getString(3276934), -1);
                }

                dirty2 = true;
            }

            if (gameMode == 10) {
                playSong(2);
            }

            // Mode 11 makes updateTurn sort and total the hands.
            gameMode = 11;
            cursorY2 = 1;
            waitingResult = false;
            finishing = false;
        }
    }

    /**
     * Entry to the first betting round.
     */
     private void handleBust() {
        warned = false;
        cursorY2 = 1;

        // Only the first call after mode 4 sets up the round. Later calls wait for the animation
        // to end before entering mode 10.
        if (prevMode == 4) {
            // When difficulty2 is 2, the round waits for the message timer; otherwise mode 10
            // starts at once.
            if (difficulty2 == 2) {
                dirty2 = true;
                clearDealerCards();
                showMessage(0, getString(3276919), -1);
                animStep = 2000;
            } else {
                dirty2 = true;
                clearDealerCards();
                showMessage(0, getString(3276920), -1);
                gameMode = 10;
            }
            prevMode = 0;

        } else if (animStep == 0) {
            playSong(7);
            gameMode = 10;
        }

        setScene(9);
        return;
    }
    /**
     * Entry to the second betting round.
     */
    private void handleStand() {
        warned = false;
        finishing = false;
        cursorY2 = 1;

        // Only the first call after mode 3 sets up the round. Later calls wait for the animation
        // to end before entering mode 13.
        if (prevMode == 3) {
            dirtyFlags = 0x2C1;

            if (difficulty2 == 2) {
                showMessage(0, getString(3276919), -1);
                animStep = 2000;
            } else {
                showMessage(0, getString(3276920), -1);
                gameMode = 13;
            }
            prevMode = 0;

        } else if (animStep == 0) {
            playSong(7);
            gameMode = 13;
        }

        setScene(12);
        return;
    }

    /**
     * Runs the betting turn and, once it is over, scores both hands.
     */
    private void updateTurn() {
        playTurn();
        if (gameMode == 11) {
            // The hands are sorted before their totals are taken.
            sortHand(dealerCardIds);
            sortHand(dealerCards);
            playerTotal = handTotal(dealerCardIds);
            dealerTotal = handTotal(dealerCards);
            clearRound();
            repaintNeeded = true;
            dirtyFlags = 0x49;
            setPhase(3);
            animStep = 1500;
            stateTimer = 0;
            gameMode = 3;
            cardCount = 14;
            playingResults = true;
        }
    }

    /******************************************
    CARD EXCHANGE
    *******************************************/

    /**
     * Toggle whether a card in the hand is held.
     */
    private void toggleHeld(int index) {
        // 1 marks a held card; replacement only draws for entries that are 0.
        if (dealerHandOld[index] == 1) {
            dealerHandOld[index] = 0;
        } else {
            dealerHandOld[index] = 1;
        }

        startSong(2, true);

        if (difficulty == 0) {
            stateTimer = 0;
            gameMode = 3;
            cardCount = 11;
        } else {
            stateTimer = 0;
            gameMode = 3;
            cardCount = 11;
        }
    }

    /**
     * Card exchange menu: cards 1-5 toggle held, entry 6 deals.
     */
    private void updateBetMenu() {
        if (difficulty == 0) {
            dirtyFlags = 0x51;
        } else {
            dirtyFlags = 0x45;
        }
        advanceAnimation();

        if (!finishing) {
            if ((keysPressed & ~keysHeld) != 0) {
                // DOWN
                if ((keysPressed & ~keysHeld & 0x100080) != 0) {
                    if (cursorY2 < 6) {
                        cursorY2++;
                    } else {
                        cursorY2 = 1;
                    }
                }

                // UP
                if ((keysPressed & ~keysHeld & 0x80020) != 0) {
                    if (cursorY2 > 1) {
                        cursorY2--;
                    } else {
                        cursorY2 = 6;
                    }
                }

                // RIGHT: jump to DEAL
                if ((keysPressed & ~keysHeld & 0x200200) != 0) {
                    cursorY2 = 6;
                }

                // LEFT: from DEAL go to card 3
                if ((keysPressed & ~keysHeld & 0x40008) != 0 && cursorY2 == 6) {
                    cursorY2 = 3;
                }
            }

            // CONFIRM / FIRE
            boolean dealPressed = false;
            if ((keysPressed & ~keysHeld & 0x400040) != 0) {
                if (cursorY2 != 6) {
                    // Menu entries 1 to 5 map to card indexes 0 to 4.
                    toggleHeld(cursorY2 - 1);
                } else {
                    dealPressed = true;
                }
                dirty2 = true;
            }

            if (dealPressed) {
                clearRound();
                advanceAnimation();
                dirty2 = true;
                finishing = true;
                animStep = 2000;
                startSong(7, true);
            } else {
                if (difficulty == 2) {
                    showMessage(0, getString(3276880), -1);
                }
                pollInput();
            }
        }

        if (finishing && animStep == 0) {
            dirty2 = true;
            advanceAnimation();

            // Replace every card that is not held
            for (int d = 0; d < 5; d++) {
                if (dealerHandOld[d] == 0) {
                    dealerCardIds[d] = drawCard();
                    // Replaced cards are marked held, so the next exchange starts with every card
                    // held.
                    dealerHandOld[d] = 1;
                }
            }
            // The opener of the round acts first in the next betting round.
            betUnit = difficulty2;

            if (difficulty == 0) {
                stateTimer = 0;
                gameMode = 3;
                cardCount = 12;
            } else {
                stateTimer = 0;
                gameMode = 3;
                cardCount = 12;
            }
        }
    }

    /******************************************
    RESULTS
    *******************************************/

    /**
     * Moves the bet into the tally and starts the result song.
     */
    private void startBonusTally() {
        clearRound();
        dirty2 = true;

        bonusTarget = bet;
        bet = 0;

        startSong(afterState, true);

        return;
    }

    /**
     * Payout tally screen; any key or the timeout skips it.
     */
    private void updatePayoutScreen() {
        // The prevMode check runs the setup once; updateResultPause sets prevMode to 14 so the
        // next entry sets up again.
        if (prevMode != 15) {
            prevMode = 15;
            startBonusTally();
            dealerTurnActive = true;
            dirtyFlags = 0x441;
            animStep = 5000;
            idleTimer = 600;
        }

        if ((keysPressed & ~keysHeld) != 0 || (animStep <= 0 && bonusTarget <= 0)) {
            clearRound();
            bonusTarget = 0;
            bonusPayout = 0;
            bonusCredits = 0;
            bonusStage = 0;
            bet = 0;
            // cardCount was set by settleRound or pauseGame to the mode that follows.
            gameMode = cardCount;
            dealerTurnActive = false;
            return;
        }

        if (dealerTurnActive) {
            // The screen keeps redrawing while the tally still has an amount or differs from the
            // previous bet.
            boolean mismatch = bonusTarget > 0 || prevBet != bonusTarget;
            dirty2 = mismatch;

            if (!gauge.isFinished()) {
                dirty2 = true;
                gauge.advance(false);
                return;
            }

            gauge.advance(false);
        }
    }

    /**
     * Shows the hands after the showdown before the payout.
     */
    private void updateResultPause() {
        if (playingResults) {
            playingResults = false;
            settleRound(false);
            idleTimer = 500;
            animStep = 5000;

            if (repaintNeeded) {
                repaintNeeded = false;
                animStep = 5000;
            }
        }

        dirtyFlags = 0x49;
        prevMode = 14;

        // Both timers must run out; a key press alone only skips the animation part.
        if (((keysPressed & ~keysHeld) != 0 || animStep <= 0) && idleTimer <= 0) {
            clearRound();
            gameMode = 15;
        }

        return;
    }

    /**
     * Score comparison after a round, then level change or the next round.
     */
    private void updateScoreReveal() {
        dirtyFlags = 0x241;

        if (needsRedraw) {
            // Opponent is broke
            if (bankroll <= 0) {
                needsRedraw = false;
                dirtyFlags = 1;
                resetProgress();
                setScene(3, 14);
                return;
            }

            if (playerTotal != dealerTotal) {
                if (playerTotal > dealerTotal) {
                    showMessage(0, getString(3276930), -1);
                } else {
                    showMessage(0, getString(3276931), -1);
                }
                dirty2 = true;
                // Equalising the totals shows the comparison message only once.
                playerTotal = dealerTotal;
                animStep = 3000;
                idleTimer = 2000;
            }
        } else {
            animStep = 0;
        }

        if (((keysPressed & ~keysHeld) != 0 || animStep <= 0) && idleTimer <= 0) {
            dirty2 = true;
            bonusTarget = 0;
            clearRound();

            setSoundChannel(1, true);
            setSoundChannel(2, true);

            // needsRedraw was set by settleRound when the level changed or the bankroll ran out.
            if (needsRedraw) {
                needsRedraw = false;
                playEffect(0, 0, true);

                if (levelNumber > currentLevel) {
                    if (currentLevel == 0) {
                        startSong(3, true);
                    } else {
                        startSong(4, true);
                    }
                }

                minLevel = levelNumber;
                animStep = 900;
                dirtyFlags = 1;
                gameMode = 5;
            } else {
                saveGame();
                playSong(1);
                dirtyFlags = 0x45;
                cardsDealt = 0;
                gameMode = 8;
                flags = 0;
            }
        }

        return;
    }

    /******************************************
    LEVEL SELECT
    *******************************************/

    /**
     * Level screen: any key applies the level and continues.
     */
    private void updateLevelSelect() {
        setSoftKeys(blankCommand, backCommand);
        updateLevelScreen();

        if ((keysPressed & ~keysHeld) == 0) {
            return;
        }

        if (levelNumber != currentLevel) {
            dirty2 = true;
        }

        levelNumber = currentLevel;
        savedScore = gameTime;

        keysPressed = 0;
        keysHeld = 0;
        actionFlags = 0;
        setSoundChannel(2, true);
        setSoundChannel(1, true);

        dirtyFlags = 1;
        flags = 0;
        cardsDealt = 0;
        gameMode = 8;

        // Level 0 restarts progress instead of saving.
        if (levelNumber == 0) {
            resetProgress();
            resetCounters();
            animStep = 5000;
            setScene(3, 16);
        } else {
            saveGame();
            saveRecord();
        }

        return;
    }

    /**
     * Opens the help screen.
     */
    private void showHelpScreen() {
        resetAudio();
        dirtyFlags = 1;
        dirty2 = true;
        exitRequested2 = true;
        setScene(2, 4);
    }

    /**
     * Input on the level / help screen.
     */
    private void handleLevelInput() {
        // lastSound counts 2, then 1, then 0, so the song starts one update after it was
        // requested.
        if (lastSound == 2) {
            lastSound = 1;
        } else if (lastSound == 1) {
            startSong(3, false);
            lastSound = 0;
        }

        dirtyFlags |= 0x1000;
        setSoftKeys(backCommand, cancelCommand);

        // Debug cheat: fixed cards
        if ((keysPressed & ~keysHeld & 0x40) != 0 && debugMode && !backPressed) {
            for (int i = 0; i < 5; i++) {
                // Indexes 0 to 4 get 21 to 25.
                dealerCardIds[4 - i] = 25 - i;
            }
        }

        if (animStep == -10) {
            animStep = 3000;
        }

        // Level down
        if ((keysPressed & ~keysHeld & 0x600240) != 0 && backPressed) {
            // Levels cannot go below minLevel. The message appears only while a level above 0 was
            // blocked.
            if (levelNumber > minLevel) {
                levelNumber--;
                flags = 0;
                savedScore = gameTime;
                keysPressed = 0;
                keysHeld = 0;
                actionFlags = 0;
                clearRound();
                return;
            } else if (levelNumber > 0) {
                animStep = 3000;
                showMessage(0, getString(3276846), -1);
            }
            return;
        }

        // Level up, capped by the level table
        if ((keysPressed & ~keysHeld & 0x40008) != 0 && backPressed) {
            clearRound();
            levelNumber++;
            // levelData[levelIndex][13] is the top level.
            if (levelNumber > (byte) levelData[levelIndex][13]) {
                levelNumber = (byte) levelData[levelIndex][13];
            }
        }

        if (backPressed && messages[0] != null && animStep == 0) {
            clearRound();
            flags = 0;
            return;
        }

        if ((keysPressed & ~keysHeld & 0x10000) != 0) {
            tickNotes(true);
            if (backPressed) {
                resetAudio();
                resetVisuals();
                clearSceneFlags();
                dirtyFlags = 0;
                dirty2     = false;
            } else {
                dirtyFlags = returnScreen;
                if (hintShown2) {
                    gameMode   = 2;
                    hintShown2 = false;
                    dirty2     = false;
                    dirtyFlags = 0;
                } else {
                    gameMode = prevMode;
                    setSoftKeys(commandExit, backCmd);
                }
            }
        }
    }

    private void beginNameEntry(int state) {
        clearRound();
        inputText[0] = "";
        inputText[1] = "";
        inputText[2] = "";
        inputText[3] = "";
        inputLength = 0;
        blinkTimer3 = 0;

        // The text is wrapped at width 96, and at most three lines are kept; missing lines become
        // empty strings.
        String summary = wrapString(
            getString(state == 2 ? 3276939 : 3276938), 96);

        for (int i = 0; i < 3; i++) {
            inputText[i] = nextToken(summary);
            if (inputText[i] == null) {
                inputText[i] = "";
            }
            inputLength++;
        }

        if (state == 2) {
            showMessage(0, getString(3276928), -1);
            // The totals are forced so that settleRound pays the winner. For state 2, playerTotal
            // 1 beats dealerTotal 0 and the bet goes to the bankroll. Otherwise it goes to chips.
            dealerTotal = 0;
            playerTotal = 1;
        } else {
            showMessage(0, getString(3276945), -1);
            dealerTotal = 1;
            playerTotal = 0;
        }

        gameMode = 15;
        settleRound(true);
        setSoundChannel(3, true);
        // The count from the loop is overwritten; three lines are always reported.
        inputLength = 3;
        animStep = 2000;
        dealerTurnActive = false;
        dirtyFlags = 0x41;
    }

    /**
     * Settle round outcome - the bet goes to the winner, then handouts are
     * paid back and the level is adjusted to the remaining chips.
     */
    private void settleRound(boolean skipSound) {
        // These are recorded before any money moves, so the tally can show the values from before
        // settling.
        prevBet = bet;
        bonusPayout = bankroll;
        bonusCredits = chips;

        // Ties fall into this branch, so equal totals pay the bet to the bankroll.
        if (playerTotal >= dealerTotal) {
            if (playerTotal < 2000000) {
                playEffect(2, 0, true);
            } else if (playerTotal > 3000000 || bet >= 100) {
                playEffect(6, 0, true);
            }
            gauge.setFrame(0);
            afterState  = 6;
            bankroll += bet;
            bonusStage = 1;
            cardCount = 6;
        } else if (playerTotal < dealerTotal) {
            if (skipSound) {
                playEffect(7, 0, false);
            } else if (bet >= 100) {
                playEffect(7, 0, true);
            } else if (bet <= 60) {
                playEffect(1, 0, true);
            }
            gauge.setFrame(2);
            afterState  = 5;
            chips += bet;
            bonusStage  = 2;
            cardCount = 7;
        }
        gauge.active = false;

        if (bankroll <= 0 || chips <= 0 || bankroll > 300
                || chips > 100 + bonusLevel * 50 + betLimit || warningFlags != 0) {
            // Pay back the handouts
            if ((warningFlags & 2) != 0) {
                // Handouts are paid back with the same formula, counting extraCountFunds down. The
                // amounts match those given only while bonusLevel and betLimit are unchanged.
                while (extraCountFunds > 0) {
                    chips -= 100 + (bonusLevel + extraCountFunds) * 50 + betLimit;
                    extraCountFunds--;
                }
            }

            if ((warningFlags & 1) != 0) {
                while (dealerTotal2 > 0) {
                    bankroll -= 300;
                    dealerTotal2--;
                }
            }

            warningFlags = 0;

            if (bankroll <= 0) {
                needsRedraw = true;
            }

            if (cheatMode == 0) {
                // Demote level for negative chips
                while (chips < 0) {
                    if (currentLevel <= 0) {
                        break;
                    }
                    currentLevel--;
                    needsRedraw = true;
                    dirty2 = true;
                    if (currentLevel <= 0) {
                        break;
                    }
                    bonusLevel++;
                    chips += 100 + bonusLevel * 50 + betLimit;
                }

                // Promote level for large chips
                while (chips > 100 + bonusLevel * 50 + betLimit && currentLevel < levelData[levelIndex][13]) {
                    currentLevel++;
                    chips -= 100 + bonusLevel * 50 + betLimit;
                    bonusLevel--;

                    if (levelNumber < levelData[levelIndex][13]) {
                        needsRedraw = true;
                        dirty2 = true;
                    }
                }
            }
        }

        if (!skipSound) {
            loadMessageText();
        }

        return;
    }

    /**
     * Pause the game to show a message, remembering the current state.
     */
    private void pauseGame() {
        animStep = 3000;
        // The current mode is kept in cardCount so the paused state can be resumed from it.
        cardCount = gameMode;
        gameMode = 0;
        dirtyFlags &= ~0x80;
        dirtyFlags |= 2;
        advanceAnimation();

        return;
    }

    /**
     * Try charging a bet - source 2 pays from chips, source 1 from the bankroll.
     * When the payer cannot afford it, a handout is given instead and nothing is charged.
     */
    private boolean tryCharge(int source, int amount) {
        boolean canAfford = true;

        // Source 2 charges chips and adds to losses; source 1 charges the bankroll and adds to
        // pot.
        if (source == 2) {
            if (amount > chips) {
                warningFlags |= 2;
                extraCountFunds++;
                chips += 100 + (bonusLevel + extraCountFunds) * 50 + betLimit;
                showMessage(0, getString(3276929) + "$" + (100 + (bonusLevel + extraCountFunds) * 50 + betLimit) + "", -1);
                canAfford = false;
            } else {
                bet += amount;
                losses += amount;
                chips -= amount;
            }
        }

        if (source == 1) {
            if (amount > bankroll) {
                warningFlags |= 1;
                dealerTotal2++;
                bankroll += 300;
                showMessage(0, getString(3276946), -1);
                canAfford = false;
            } else {
                bet += amount;
                pot += amount;
                bankroll -= amount;
            }
        }

        // The first successful charge of a betting round sets warned; later messages read warned
        // to choose their wording.
        if (!warned && canAfford) {
            flags = 0;
            warned = true;
        }

        // After a failed charge the handout has been paid but nothing is added to bet, so the
        // caller must pause and retry.
        if (!canAfford) {
            dirty2 = true;
        }

        return canAfford;
    }

    /**
     * Name of a hand value; unless exact, the value is rounded down to millions.
     */
    private static String formatAmount(int amount, boolean exact) {
        int rounded;

        if (exact) {
            rounded = amount;
        } else {
            int millions;
            // Integer division truncates, so 8,250,000 rounds to 8,000,000. The quarter-million
            // names are only reached when exact is true, and any value without a case gives an
            // empty string.
            millions = amount / 1000000;
            rounded = millions * 1000000;
        }

        switch (rounded) {
            case 0:       return getString(3276905);
            case 1000000: return getString(3276904);
            case 2000000: return getString(3276903);
            case 3000000: return getString(3276902);
            case 4000000: return getString(3276901);
            case 5000000: return getString(3276900);
            case 6000000: return getString(3276899);
            case 7000000: return getString(3276898);
            case 8000000: return getString(3276895);
            case 8250000: return getString(3276896);
            case 8500000:
            case 9000000: return getString(3276894);
            case 8750000: return getString(3276897);
            default:      return "";
        }
    }

}
