import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

  private Graphics offscreenGraphics;
  private int frameCounter;
  private int keyQueueLength;
  private int loopState;
  private String inputBuffer = "";
  private static int totalResources;
  public static boolean exiting;
  private static byte[] resourceFlags;
  private Player music = null;
  public static int keysPressed;
  public static int keysHeld;
  public static int savedScore;
  public static int gameTime;
  public static int actionFlags;
  private static Image[] cardImages = {null, null, null, null};
  private static int currentFont;
  private static byte charSpacing;
  private static int messageScroll;
  private static Random random;
  private static String statusText;
  private static byte gameMode;
  private static byte cardCount;
  private static byte prevMode;
  private static int flags;
  private static int dirtyFlags;
  private static int animStep;
  private static int cardOffset;
  private static int dealTimer;
  private static byte cardsDealt;
  private static boolean finishing;
  private static byte betUnit;
  private static boolean warned;
  private static int bet;
  private static int prevBet;
  private static int bonusTimer;
  private static byte bonusStage;
  private static int bonusPayout;
  private static int bonusCredits;
  private static int bonusTarget;
  private static byte levelNumber;
  private static byte minLevel;
  private static byte currentLevel;
  private static int chips;
  private static int dealerTotal;
  private static int[] dealerCards;
  private static int[] dealerHeld;
  private static int[] dealerFlags;
  private static boolean needsRedraw;
  private static int bankroll;
  private static int playerTotal;
  private static int[] dealerCardIds;
  private static int[] dealerHandFlags;
  private static int[] dealerHandOld;
  private static byte cursorX;
  private static byte cursorY2;
  private static boolean dealerTurnActive;
  private static Animation menuHandler;
  private static Animation buttonPanel;
  private static String statusText2;
  private static Animation gauge;
  private static int stateTimer;
  private static boolean dirty2;
  private static String[] inputText;
  private static byte inputLength;
  private static int[][] levelData;
  private static int difficulty;
  private static int levelIndex;
  private static byte cheatMode;
  private static int cardLayoutX;
  private static int cardLayoutY;
  private static int cardSpacingX;
  private static int cardSpacingY;
  private static int cardOffsetX;
  private static int cardOffsetY;
  private static int cardOffsetZ;
  private static boolean showHint;
  private static boolean exitRequested;
  private static int afterState;
  private static int codeIndex2;
  private static int betLimit;
  private static int deckRemaining;
  private static int scrollY;
  private static int animationCount;
  private static int dealDelay;
  private static int dealStep;
  private static int dealIndex;
  private static int carouselIndex;
  private static int queuedOffset;
  private static int blinkTimer;
  private static int effectTicks;
  private static int hitCount;
  private static int pageStyle;
  private static int optionCount;
  private static int shakeTicks;
  private static boolean gaugeActive;
  private static int pendingTimer;
  private static int idleTimer;
  private static byte playerHandCount;
  private static byte dealerHandCount;
  private static boolean roundWon;
  private static boolean roundLost;
  private static byte savedSelection;
  private static byte maxBetLevel;
  private int codeLength = 0;
  private static int scrollPosition;
  private static int scrollTarget;
  private static int scrollSpeed;
  private int touchX;
  private int touchY;
  public Graphics canvasGraphics = null;
  private static int frameDelta;
  private static byte currentAction;
  private static Command blankCommand;
  private static Command cancelCommand;
  private static Command commandExit;
  private static Command backCmd;

  private void drawHandOptions() {
    // On slot 6 the choice's own highlight marks the cursor, so the selector is not drawn.
    if (cursorY2 != 6) {
      drawSelector();
    }
    if (flags == dirtyFlags && !dirty2) {
      if (!finishing) {
        drawChoice(8, 4, getString(3276878), cursorY2 == 6);
      }
    } else {
      if (difficulty == 2) {
        drawCardRow(
            dealerCardIds,
            dealerHandFlags,
            dealerHandOld,
            102,
            5);
      } else {
        drawCardRow(
            dealerCardIds,
            dealerHandFlags,
            dealerHandOld,
            92,
            5);
      }
      if (!finishing) {
        drawChoice(8, 4, getString(3276878), cursorY2 == 6);
      }
    }
  }

  private void drawStatusPanel() {
    // Nothing is redrawn when no bonus is running, flags are unchanged and the shown amount equals
    // the last one drawn.
    if (bonusStage == 0 && flags == dirtyFlags && prevBet == bet) {
      return;
    }

    // A nonzero bonus field replaces the live value, so the panel counts down a stored transfer
    // instead of the bet.
    int dealerBank = bonusTarget == 0 ? bet : bonusTarget;
    int playerBank = bonusPayout == 0 ? bankroll : bonusPayout;
    int bonusBank = bonusCredits == 0 ? chips : bonusCredits;

    prevBet = dealerBank;

    if (bonusStage != 0 && bonusTarget > 0) {
      bonusTimer -= frameDelta;
      if (bonusTimer <= 0) {
        // Every 25 ticks one step moves from the dealer amount to the others. Stage 3 moves 10
        // split 5 and 5. Bits 1 and 2 each move up to 15.
        bonusTimer = 25;

        // With dealerBank 40 in stage 3, four steps leave 0, each side having gained 20.
        if (bonusStage == 3) {
          if (dealerBank >= 10) {
            bonusBank += 5;
            playerBank += 5;
            dealerBank -= 10;
          } else {
            bonusBank += dealerBank / 2;
            playerBank += dealerBank / 2;
            dealerBank = 0;
          }
        } else {
          if ((bonusStage & 0x01) != 0) {
            if (dealerBank >= 15) {
              playerBank += 15;
              dealerBank -= 15;
            } else {
              playerBank += dealerBank;
              dealerBank = 0;
            }
          }
          if ((bonusStage & 0x02) != 0) {
            if (dealerBank >= 15) {
              bonusBank += 15;
              dealerBank -= 15;
            } else {
              bonusBank += dealerBank;
              dealerBank = 0;
            }
          }
        }
      }
      if (dealerBank <= 0) {
        dealerBank = 0;
      }
    }
    // Writing the results back keeps the transfer going over later frames. It stops once
    // bonusTarget reaches 0.
    if (bonusTarget > 0) {
      bonusTarget = dealerBank;
      bonusPayout = playerBank;
      bonusCredits = bonusBank;
    }
    int shownPlayer = playerBank;
    if (playerBank < 0) {
      shownPlayer = 0;
    }
    int shownBonus = bonusBank;
    if (bonusBank < 0) {
      shownBonus = 0;
    }

    String leftLabel;
    String leftValue;
    if (cheatMode == 1) {
      leftLabel = "";
      leftValue = "";
    } else {
      leftLabel = new StringBuffer()
          .append(statusText)
          .append(":")
          .toString();
      leftValue = new StringBuffer()
          .append("$")
          .append(shownBonus)
          .append("")
          .toString();
    }
    String playerLine = new StringBuffer()
        .append(getString(3276893))
        .append(": ")
        .append("$")
        .append(shownPlayer)
        .append("")
        .toString();
    String dealerLine = new StringBuffer()
        .append(getString(3276906))
        .append(": ")
        .append("$")
        .append(dealerBank)
        .append("")
        .toString();

    setTextMetrics(
        -1,
        1,
        8);
    textWidth(playerLine);
    textWidth(dealerLine);
    int leftLabelWidth = textWidth(leftLabel);
    int leftValueWidth = textWidth(leftValue);

    buttonPanel.setPosition(-10, 2);
    // This is a reference comparison. Only the "" literals from the cheatMode 1 branch skip a
    // frame, while built strings are always new objects and always paint.
    if (playerLine != "") {
      buttonPanel.paintFrame(2, canvasGraphics);
    }

    buttonPanel.setPosition(-10, 11);
    if (dealerLine != "") {
      buttonPanel.paintFrame(2, canvasGraphics);
    }

    buttonPanel.setPosition(94, 2);
    if (leftLabel != "") {
      buttonPanel.paintFrame(3, canvasGraphics);
    }

    buttonPanel.setPosition(94, 11);
    if (leftValue != "") {
      buttonPanel.paintFrame(3, canvasGraphics);
    }

    drawText(
        playerLine,
        1,
        1,
        0);
    drawText(
        dealerLine,
        1,
        10,
        0);
    drawText(
        leftLabel,
        127 - leftLabelWidth - 1,
        1,
        0);
    drawText(
        leftValue,
        127 - leftValueWidth - 1,
        10,
        0);
    resetTextMetrics();
  }

  private void drawBetButtons() {
    if (flags != dirtyFlags || cursorX != cursorY2) {
      if (betUnit == 1) {
        if (!warned) {
          drawChoice(
              0,
              0,
              getString(3276872),
              cursorY2 == 1);
        } else {
          drawChoice(
              0,
              0,
              getString(3276873),
              cursorY2 == 1);
        }
        drawChoice(
            1,
            1,
            getString(3276874),
            cursorY2 == 2);
        drawChoice(2,
            2,
            "$10",
            cursorY2 == 3);
        drawChoice(6,
            3,
            "$25",
            cursorY2 == 4);
        drawChoice(7,
            4,
            "$50",
            cursorY2 == 5);
        drawChoice(8,
            5,
            "$100",
            cursorY2 == 6);
      }
      drawCardRow(
          dealerCardIds,
          dealerHandFlags,
          dealerHandOld,
          92,
          5);
      cursorX = cursorY2;
    }
  }

  private void loadMessageText() {
    int key;
    if ((bonusStage & 2) == 0) {
      // The key picks one of 52 message strings from one of two banks, chosen by bit 2 of
      // bonusStage.
      key = 3407946 + Math.abs(random.nextInt()) % 52;
    } else {
      key = 3407893 + Math.abs(random.nextInt()) % 52;
    }
    String text = setDialogText(
        getString(key),
        96);
    inputText[0] = "";
    inputText[1] = "";
    inputText[2] = "";
    inputText[3] = "";
    inputLength = 0;
    messageScroll = 0;
    // All four slots are always counted, so inputLength ends at 4. A slot stays "" once the tokens
    // run out.
    for (int slot = 0; slot < 4; slot++) {
      String word;
      if ((word = nextToken(text)) != null) {
        inputText[slot] = word;
      }
      inputLength++;
    }
  }

  private static void advanceLevel() {
    if (animStep == 0) {
      // Each step swaps levelNumber between currentLevel and minLevel every 450, so the level
      // shown alternates. Stage 6 settles on currentLevel with no delay, and stage 7 ends the
      // animation.
      if (bonusStage != 7) {
        if (levelNumber == currentLevel) {
          levelNumber = minLevel;
        } else {
          levelNumber = currentLevel;
        }

        if (bonusStage == 6) {
          levelNumber = currentLevel;
        } else {
          animStep = 450;
        }

        bonusStage++;
        dirty2 = true;
      }

    }
  }

  private void drawSelector() {
    if (difficulty == 2) {
      drawHighlight(
          20 + 18 * cursorY2 - 15,
          112,
          false);
    } else {
      drawHighlight(
          20 + 18 * cursorY2 - 15,
          102,
          false);
    }
  }

  private void drawFrame() {
    if ((flags & 1) != 0) {
      drawBankroll();
    }
    if ((flags & 8) != 0) {
      drawBetChips();
    }
    if ((flags & 4) != 0) {
      drawScoreboard();
    }
    if ((flags & 0x10) != 0) {
      drawDealtCards();
    }
    if ((flags & 0x40) != 0) {
      drawHandOptions();
    }
    if (gameMode != 1) {
      drawDealerStatus();
    }
    if (showHint && gameMode != 1
        && currentAction != 2) {
      buttonPanel.setPosition(
          12,
          131);
      buttonPanel.paintFrame(4, canvasGraphics);
      drawCenteredText(new StringBuffer()
          .append("_0").append(formatAmount(
              playerTotal,
              true))
          .toString(), 64, 130, 0);
    }
    // Each drawer compares flags against dirtyFlags to skip unchanged parts. Storing flags here
    // means the next frame redraws only what changed, and setting dirtyFlags to 0 elsewhere forces
    // a full redraw.
    dirtyFlags = flags;
  }

  private void resetToTitle() {
    showHint = false;
    // 13 sets bits 1, 4 and 8: bankroll, scoreboard and bet chips.
    flags = 13;
    showMessage(0, getString(3276917), -1);
    setOptionState(0, 0, true);
    playSong(7);
    gameMode = 9;
    cursorY2 = cursorX;
    setSoftKeys(
        commandExit,
        backCmd);
  }

  private void startNewGame() {
    setSpreadStyle(3);
    clearBetRound();
    setLevelMode(3, true);
    currentLevel = levelNumber;
    dealerHandCount = 0;
    playerTotal = 0;
    for (int i = 0; i < 5; i++) {
      dealerHandOld[i] = 1;
    }
    initDeck();
    // 21 sets bits 1, 4 and 0x10: bankroll, scoreboard and dealt cards.
    flags = 21;
    dirtyFlags = 0;
    stateTimer = 0;
    dealTimer = 200;
    cardsDealt = 0;
    gameMode = 4;
    cardCount = 11;
    cursorY2 = 1;
    animStep = 0;
    warned = false;
    roundWon = false;
    roundLost = false;
    finishing = false;
  }

  private void updateDealing2() {
    dirtyFlags = 0;
    if (animStep == 0) {
      stopSong();
      clearBetRound();
      // dealTimer is 200 only on entry or right after a card, so the redraw is requested once per
      // card.
      if (dealTimer == 200) {
        dirty2 = true;
      }
      // Cards come one per 200 of frame time until five are out. Then the mode waits for every
      // flag to settle.
      if (dealTimer <= 0) {
        if (cardsDealt < 5) {
          dealerHandCount++;
          dealerCardIds[cardsDealt]
              = drawCard();
          cardsDealt++;
          dealTimer = 200;
          dirtyFlags = 0;
        }
      } else {
        dealTimer -= frameDelta;
      }
      if (dealerTurnActive) {
        dirty2 = true;
        dealerTurnActive = false;
      }
      // Returns until all five cards match their target flags.
      for (int i = 0; i < 5; i++) {
        if (dealerHandFlags[i]
            != dealerHandOld[i]) {
          return;
        }
      }
      prevMode = gameMode;
      gameMode = cardCount;
    } else {
      menuHandler.register(false);
    }
  }

  private void finishRound() {
    finishing = false;
    playerTotal = handTotal(dealerCardIds);
    // payout multiplier for the hand's rank
    int multiplier = 0;
    // The hand value encodes its rank. Only the listed ranks pay, at bet times the multiplier. For
    // example, a 10 bet with 8000000 credits 90. The stake was already taken when the bet was
    // placed.
    switch (playerTotal) {
      case 2000000:
        multiplier = 1;
        break;
      case 3000000:
        multiplier = 2;
        break;
      case 4000000:
      case 5000000:
        multiplier = 3;
        break;
      case 6000000:
        multiplier = 4;
        break;
      case 7000000:
        multiplier = 5;
        break;
      case 8000000:
        multiplier = 9;
        break;
      case 8250000:
        multiplier = 15;
        break;
      case 8500000:
        multiplier = 25;
        break;
      case 8750000:
        multiplier = 150;
        break;
      case 9000000:
        multiplier = 250;
        break;
    }
    clearBetRound();
    if (multiplier > 0) {
      showMessage(0, new StringBuffer()
          .append(getString(3276879))
          .append("$")
          .append(multiplier * bet)
          .append("").append(".")
          .toString(), -1);
      bankroll += bet * multiplier;
    }
    // The bet is cleared whether the hand paid or not.
    bet = 0;
    showHint = true;
    flags = 21;
    dirty2 = true;
    setDealMode(1);
    gameMode = 13;
    animStep = 5000;
    pendingTimer = 2000;
  }

  private void updateSettle() {
    if (((keysHeld & ~keysPressed) != 0
        || animStep <= 0)
        && pendingTimer <= 0) {
      clearBetRound();
      if (cheatMode == 0
          && (bankroll - 300) / betLimit
          > levelData[levelIndex][13] - levelNumber
          && levelNumber > 0) {
        // The level falls by one for every betLimit above 300 in the bankroll. For example, with
        // levelData[..][13] at 10, betLimit 100, bankroll 800 and levelNumber 6, (800-300)/100 = 5
        // is greater than 4, so currentLevel becomes 5. betLimit must not be zero.
        currentLevel = (byte) (levelData[levelIndex][13] - (bankroll - 300) / betLimit);
        minLevel = levelNumber;
        animStep = 900;
        bonusStage = 0;
        if (currentLevel < 0) {
          currentLevel = 0;
        }
        dirty2 = true;
        needsRedraw = false;
        setOptionState(
            0,
            0,
            true);
        startSong(
            4,
            true);
        flags = 1;
        showHint = false;
        gameMode = 5;
        cardCount = 8;
        setSoftKeys(
            cancelCommand,
            blankCommand);
        return;
      }
      saveGame();
      if (bankroll < 10) {
        resetBetCount();
        flags = 1;
        showHint = false;
        setScene(3, 14);
        return;
      }
      gameMode = 8;
    }
  }

  private void drawDealtCards() {
    if (dirtyFlags != flags) {
      drawCardRow(dealerCardIds,
          dealerHandFlags,
          dealerHandOld,
          102, dealerHandCount
      );
    }
  }

  private void drawBetFrame() {
    if ((flags & 1) != 0) {
      drawBankroll();
    }
    if ((flags & 8) != 0) {
      drawBetChips();
    }
    if ((flags & 4) != 0) {
      drawScoreboard();
    }
    if ((flags & 0x10) != 0) {
      drawHands();
    }
    if ((flags & 0x40) != 0) {
      drawDrawPanel();
    }
    if ((flags & 0x20) != 0) {
      drawTotals();
      statusText2 = "";
    }
    if (gameMode != 1) {
      drawDealerStatus();
    }
    dirtyFlags = flags;
  }

  private void startBonusRound() {
    flags = 13;
    showMessage(0, getString(3276917), -1);
    codeLength = 2;
    setSpreadStyle(2);
    setOptionState(0, 0, true);
    playSong(7);
    gameMode = 9;
    cursorY2 = savedSelection;
  }

  private void handleBetSelection(int nextMode) {
    pollKeys();
    // These thresholds match the options drawBetChips shows, so the cursor cannot rest on a stake
    // the bankroll cannot cover.
    if (bankroll >= 40) {
      maxBetLevel = 3;
    } else if (bankroll >= 20) {
      maxBetLevel = 2;
    } else {
      maxBetLevel = 1;
    }
    if (cursorY2 > maxBetLevel) {
      cursorY2 = maxBetLevel;
    }
    // The keys counted here are the bits held but not in keysPressed. 0x80020 moves up, 0x100080
    // moves down and 0x400040 confirms, each wrapping at the ends.
    if ((keysHeld & ~keysPressed) != 0) {
      int confirmed = 0;
      if ((keysHeld & ~keysPressed & 0x80020) != 0) {
        if (cursorY2 == 1) {
          cursorY2 = maxBetLevel;
        } else {
          cursorY2--;
        }
      }
      if ((keysHeld & ~keysPressed & 0x100080) != 0) {
        if (cursorY2 == maxBetLevel) {
          cursorY2 = 1;
        } else {
          cursorY2++;
        }
      }
      if ((keysHeld & ~keysPressed & 0x400040) != 0) {
        confirmed = 1;
      }
      if (confirmed != 0) {
        clearKeys();
        startSong(7, true);
        switch (cursorY2) {
          case 1:
            bankroll -= 10;
            bet = 10;
            break;
          case 2:
            if (bankroll >= 20) {
              bankroll -= 20;
              bet = 20;
              break;
            }
            // If the bankroll fails its check, confirmed is reset so the mode stays on selection.
            confirmed = 0;
            break;
          case 3:
            if (bankroll >= 40) {
              bankroll -= 40;
              bet = 40;
              break;
            }
            confirmed = 0;
            break;
          default:
            break;
        }
      }
      if (confirmed != 0) {
        savedSelection = cursorY2;
        gameMode = (byte) nextMode;
        dirty2 = true;
        // Clearing bit 8 removes the chip row, and dirtyFlags 0 forces the rest to redraw.
        flags &= ~8;
        dirtyFlags = 0;
      }
    }
  }

  private void startDealRound() {
    exitRequested = false;
    clearBetRound();
    setLevelMode(3, true);
    currentLevel = levelNumber;
    playerHandCount = 0;
    dealerHandCount = 0;
    dealerTotal = 0;
    playerTotal = 0;
    dealerHandOld[0] = 1;
    dealerHandOld[1] = 1;
    dealerFlags[0] = 0;
    // The first dealer card targets state 0 until a stand or showdown sets it to 1.
    dealerFlags[1] = 1;
    // The deck is rebuilt when fewer than 20 cards remain. The 1500 delay lets the notice show
    // before dealing.
    if (deckRemaining < 20) {
      initDeck();
      showMessage(0, getString(3276916), -1);
      animStep = 1500;
    } else {
      animStep = 0;
    }
    // 53 sets bits 1, 4, 0x10 and 0x20: bankroll, scoreboard, hands and totals.
    flags = 53;
    dirtyFlags = 0;
    stateTimer = 0;
    dealTimer = 200;
    cardsDealt = 0;
    gameMode = 4;
    cardCount = 11;
    warned = false;
    roundWon = false;
    roundLost = false;
  }

  private void updateCardSpacing() {
    int maxCount;
    if ((maxCount = Math.max(playerHandCount, dealerHandCount)) > 5) {
      // From six cards on, the spread shrinks to fit. Six cards give (89-90)/6 = 0, and seven give
      // (89-120)/7 = -4 with Java truncation, so cards overlap more as the hand grows.
      setSpreadStyle((89 - 15 * (maxCount + 1)) / maxCount);
    } else {
      setSpreadStyle(2);
    }
  }

  private void resolveShowdown() {
    // 101 sets bits 1, 4, 0x20 and 0x40, which adds the action panel and drops the dealt-hand row.
    flags = 101;
    dealerTotal = scoreHand(dealerCards, dealerHeld, playerHandCount, true);
    playerTotal = scoreHand(dealerCardIds, dealerHandFlags, dealerHandCount, false);
    showMessage(0, new StringBuffer()
        .append(getString(3276891)).append(playerTotal).append(".|")
        .append(getString(3276892))
        .toString(), -1);
    // If both sides hold 21 after the deal, it is a push and the stake returns to the bankroll. If
    // only the player holds 21, the payout path runs. If only the dealer holds 21, the loss path
    // runs.
    if (playerTotal == 21) {
      dirty2 = true;
      if (dealerTotal == 21) {
        roundWon = true;
        bankroll += bet;
        bet = 0;
        clearBetRound();
        showMessage(0, getString(3276886), 92);
        showMessage(1, getString(3276885), 116);
        showMessage(2, getString(3276887), -1);
        flags = 53;
        // Setting the first dealer card's target to 1 makes checkAllDealt wait for that card to
        // change before the next mode.
        dealerFlags[0] = 1;
        stateTimer = 0;
        cardOffset = 10000;
        gameMode = 3;
        cardCount = 7;
        animStep = 0;
      } else {
        setOptionState(6, 0, true);
        beginDoubleDown(3276885, -1);
      }
    } else if (dealerTotal == 21) {
      setOptionState(7, 0, true);
      dealerFlags[0] = 1;
      beginRound(3276886, -1);
      stateTimer = 0;
      gameMode = 3;
      cardCount = 7;
      animStep = 0;
      cardOffset = 5000;
    } else {
      dealerTotal = scoreHand(dealerCards, dealerHeld, playerHandCount, true);
      gameMode = 12;
      cursorY2 = 2;
    }
  }

  private void updatePlayerTurn() {
    int handDone = 0;
    int actionTaken = 0;
    flags = 101;
    pollKeys();
    if (prevMode == 3) {
      dirty2 = true;
      prevMode = 0;
      playerTotal = scoreHand(dealerCardIds, dealerHandFlags, dealerHandCount, false);
      showMessage(0, new StringBuffer()
          .append(getString(3276891)).append(playerTotal).append(".|")
          .append(getString(3276892))
          .toString(), -1);
      if (playerTotal == 21) {
        handDone = 1;
        cursorY2 = 3;
      } else if (playerTotal > 21) {
        setOptionState(7, 0, true);
        beginRound(3276883, -1);
        clearKeys();
      } else if (roundLost) {
        handDone = 1;
        cursorY2 = 3;
      }
    } else if (prevMode == 0) {
      // Right after doubling, the hand takes exactly one card automatically by forcing the hit
      // slot.
      if (roundLost) {
        handDone = 1;
        cursorY2 = 2;
      }
    }
    int maxSlot = 1;
    // Slot 1 (double) is offered only on the first two cards and only when the bankroll can match
    // the bet. drawDrawPanel uses the same condition to show it.
    if (dealerHandCount > 2
            ||
            bankroll < bet
    ) {
      maxSlot = 2;
      if (cursorY2 == 1) {
        cursorY2 = 2;
      }
    }
    if ((keysHeld & ~keysPressed) != 0 && handDone == 0) {
      actionTaken = 1;
      if ((keysHeld & ~keysPressed & 0x80020) != 0) {
        // The cursor wraps between maxSlot and 3, so a hidden double option is skipped.
        if (cursorY2 == maxSlot) {
          cursorY2 = 3;
        } else {
          cursorY2--;
        }
      }
      if ((keysHeld & ~keysPressed & 0x100080) != 0) {
        if (cursorY2 == 3) {
          cursorY2 = (byte) maxSlot;
        } else {
          cursorY2++;
        }
      }
      if ((keysHeld & ~keysPressed & 0x400040) != 0) {
        handDone = 1;
        dirty2 = true;
      }
    }
    if (handDone != 0) {
      clearKeys();
      if (actionTaken != 0) {
        startSong(7, true);
      }
      switch (cursorY2) {
        case 1:
          if (bankroll >= bet) {
            bankroll -= bet;
            // Doubling moves a second stake from the bankroll. With bet 20, the bankroll drops by
            // 20 and bet becomes 40. roundLost then marks the doubled hand.
            bet = bet << 1;
            roundLost = true;
            showMessage(0, getString(3276882), -1);
            setOptionState(6, 2000, true);
            animStep = 2000;
            gameMode = 0;
            cardCount = 12;
            return;
          }
          break;
        case 2:
          // At most 11 cards are held. The new card's target flag is 1, so checkAllDealt waits for
          // it to settle before returning to mode 12.
          if (dealerHandCount < 11
              && playerTotal <= 21
          ) {
            dealerCardIds[dealerHandCount] = drawCard();
            dealerHandOld[dealerHandCount] = 1;
            dealerHandCount++;
            updateCardSpacing();
            stateTimer = 0;
            gameMode = 3;
            cardCount = 12;
            return;
          }
          break;
        case 3:
          showMessage(0, getString(3276888), -1);
          flags = 53;
          animStep = 2000;
          stateTimer = 0;
          dealerFlags[0] = 1;
          dealerTurnActive = true;
          gameMode = 3;
          cardCount = 13;
          break;
      }
    }
  }

  private void dealerDraw() {
    if (animStep > 0) {
      return;
    }
    clearBetRound();
    dealerTotal = scoreHand(dealerCards, dealerHeld, playerHandCount, true);
    // The dealer keeps drawing while the total is below 17 and stands on 17 or more. Each draw
    // goes through mode 3 and comes back to mode 13 after a 1000 delay.
    if (dealerTotal < 17) {
      dealerCards[playerHandCount] = drawCard();
      dealerFlags[playerHandCount] = 1;
      playerHandCount++;
      updateCardSpacing();
      stateTimer = 0;
      cardOffset = 1000;
      gameMode = 3;
      cardCount = 13;
    } else if (dealerTotal > 21) {
      setOptionState(2, 0, true);
      beginDoubleDown(3276884, -1);
    } else {
      gameMode = 14;
    }
    dirtyFlags = 0;
    dirty2 = true;
  }

  private void compareFinalHands() {
    dealerTotal = scoreHand(dealerCards, dealerHeld, playerHandCount, false);
    playerTotal = scoreHand(dealerCardIds, dealerHandFlags, dealerHandCount, false);
    if (playerTotal > dealerTotal) {
      setOptionState(2, 0, true);
      beginDoubleDown(3276890, -1);
    } else if (playerTotal < dealerTotal) {
      setOptionState(1, 0, true);
      beginRound(3276889, -1);
    } else {
      flags = 53;
      // A tie returns the stake to the bankroll.
      roundWon = true;
      bankroll += bet;
      bet = 0;
      showMessage(0, getString(3276887), -1);
      animStep = 10000;
      gameMode = 7;
    }
    dirtyFlags = 0;
    dirty2 = true;
  }

  private static void checkAllDealt() {
    if (animStep > 0) {
      dealerTurnActive = true;
      return;
    }
    if (dealerTurnActive) {
      dirty2 = true;
      dealerTurnActive = false;
    }
    dirtyFlags = 0;
    // Waits until every shown card's current flag equals its target flag. Any mismatch returns and
    // keeps the mode, so a target left unmatched blocks the round.
    for (int i = 0; i < dealerHandCount; i++) {
      if (dealerHandFlags[i]
          != dealerHandOld[i]) {
        return;
      }
    }
    for (int i = 0; i < playerHandCount; i++) {
      if (dealerHeld[i]
          != dealerFlags[i]) {
        return;
      }
    }
    prevMode = gameMode;
    // checkAllDealt treats cardCount as the mode to enter once every card has settled, and
    // cardOffset as the delay to start that mode with. Callers set both before switching to mode
    // 3, for example cardCount 12 with no delay after a hit, or 7 with a 10000 delay after a push.
    gameMode = cardCount;
    animStep = cardOffset;
    cardOffset = 0;
  }

  private static void resetTimer() {
    animStep = 5000;
    gaugeActive = false;
    gameMode = 7;
  }

  private void updateResults() {
    // Bit 4 keeps the scoreboard shown during results.
    flags |= 4;
    if (!roundWon) {
      if (!gaugeActive
          && ((keysHeld & ~keysPressed) != 0
          || animStep <= 0)
      ) {
        startSong(afterState, true);
        dirty2 = true;
        clearBetRound();
        gauge.restart();
        pendingTimer = 1000;
        animStep = 5000;
        gaugeActive = true;
        flags = 5;
      }
      // While the gauge runs, the prompt and the settle step below wait, because settling needs
      // gaugeActive false or pendingTimer expired.
      if (gaugeActive) {
        gauge.register(false);
      }
    }
    if (prevMode == 3) {
      prevMode = gameMode;
      animStep = 5000;
    }
    if (pendingTimer <= 0 && !gaugeActive) {
      buttonPanel.setPosition(12, 131);
      buttonPanel.paintFrame(4, canvasGraphics);
      drawCenteredText(new StringBuffer().append("_0")
          .append(getString(3276915)).toString(),
          64, 130, 0);
    }
    if (((keysHeld & ~keysPressed) != 0 || animStep == 0)
        && pendingTimer <= 0
    ) {
      clearBetRound();
      if (cheatMode == 0
          && (bankroll - 300) / betLimit
          > levelData[levelIndex][13] - levelNumber
          && levelNumber > 0) {
        // This follows the same level rule as updateSettle. A bankroll under 300 gives a quotient
        // of zero or less, which never passes the test for a positive difference.
        currentLevel = (byte) (levelData[levelIndex][13] - (bankroll - 300) / betLimit);
        minLevel = levelNumber;
        animStep = 900;
        bonusStage = 0;
        if (currentLevel < 0) {
          currentLevel = 0;
        }
        dirty2 = true;
        needsRedraw = false;
        setOptionState(0, 0, true);
        startSong(4, true);
        flags = 1;
        gameMode = 5;
        cardCount = 8;
        setSoftKeys(cancelCommand, blankCommand);
        return;
      }
      saveGame();
      // Below 10 the bankroll cannot cover the smallest $10 bet, so play leaves to scene 14
      // instead of starting another round.
      if (bankroll < 10) {
        resetBetCount();
        flags = 1;
        setScene(3, 14);
        return;
      }
      gameMode = 8;
    }
  }

  private void returnToMenu() {
    setSoftKeys(
        cancelCommand,
        blankCommand);
    advanceLevel();
    // A key press cuts the level animation short and fixes the level at currentLevel.
    if ((keysHeld & ~keysPressed) != 0) {
      if (levelNumber != currentLevel) {
        dirty2 = true;
      }
      bonusStage = 0;
      levelNumber = currentLevel;
      stopSong();
      savedScore = gameTime;
      keysHeld = 0;
      keysPressed = 0;
      actionFlags = 0;
      // At level 0 the run ends: bets and scores reset before scene 16. Otherwise progress is
      // saved first.
      if (levelNumber == 0) {
        resetBetCount();
        resetScores();
        flags = difficulty == 2 ? 1 : 1;
        dirtyFlags = 0;
        animStep = 5000;
        setScene(3, 16);
      } else {
        saveGame();
        saveRecord();
        gameMode = cardCount;
        setSoftKeys(
            commandExit,
            backCmd);
      }
    }
  }

  private void drawBetChips() {
    if (dirtyFlags != flags || cursorX != cursorY2) {
      // This keeps the cursor in 1..3 before drawing. $20 and $40 appear only when affordable.
      if (cursorY2 < 1
          || cursorY2 > 3) {
        cursorY2 = 1;
      }
      drawChoice(3, 3, "$10", cursorY2 == 1);
      if (bankroll >= 20) {
        drawChoice(4, 4, "$20", cursorY2 == 2);
      }
      if (bankroll >= 40) {
        drawChoice(5, 5, "$40", cursorY2 == 3);
      }
      cursorX = cursorY2;
    }
  }

  private void drawDrawPanel() {
    if (dirtyFlags != flags || cursorX != cursorY2) {
      if (dealerHandCount <= 2 && bankroll >= bet) {
        drawChoice(
            0,
            3,
            getString(3276876),
            cursorY2 == 1);
      }
      drawChoice(
          1,
          4,
          getString(3276875),
          cursorY2 == 2);
      drawChoice(
          2,
          5,
          getString(3276877),
          cursorY2 == 3);
      drawCardRow(
          dealerCardIds,
          dealerHandFlags,
          dealerHandOld,
          103, dealerHandCount
      );
      drawCardRow(
          dealerCards,
          dealerHeld,
          dealerFlags,
          79,
          playerHandCount);
      cursorX = cursorY2;
    }
  }

}
