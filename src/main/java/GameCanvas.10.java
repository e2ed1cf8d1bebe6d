import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
  private Graphics graphics;
  private int counter;

  private int cursorY;

  private int[] keyQueue;
  private int keyQueueSize;

  private int columnCount;
  private int dealerSlot;
  private String infoText = "";
  private static String[] labels = { "", "", "", "" };

  public boolean musicEnabled;
  public static boolean exiting;

  private static Object[] resources;
  private Player player = null;
  public static int keysHeld;
  public static int keysPressed;
  public static int savedScore;
  public static int gameTime;
  public static int actionFlags;
  public static int[] stateValues = new int[16];
  private static Image[] cardImages = { null, null, null, null };
  private static int blinkTimer3;
  private static int animPhase;
  private static boolean showSoftKeys;
  private static boolean dirtyFooter;

  private static Random random;
  private static String statusText;
  private static byte phase;

  private static boolean backPressed;

  private static byte gameMode;
  private static byte cardFlags;
  private static byte cardCount;

  private static byte prevMode;

  private static int dirtyFlags;
  private static int pendingTimer;
  private static int returnScreen;
  private static int delayTimer;
  private static int holdTimer;
  private static int animFrame;
  private static int bonusTarget;
  private static int chips;
  private static int potValue;
  private static int betValue;
  private static boolean needsRedraw;
  private static boolean dirty2;

  private static int difficulty;
  private static int levelIndex;
  private static boolean confirmed2;

  private static byte levelCount2;
  private static byte[] progressBits;
  private static int codeIndex;

  private static byte cursor;
  private static byte drawStep;
  private static int idleTimer;

  private static String[] itemLabels;
  private static byte[] itemActions;
  private static byte itemTotal;
  private static int selectedItem;
  private static int panelY;
  private static int lastBet;
  private static int currentAction;
  private static byte bobDirection;
  private static int lastHint;

  private static int introPhase;
  private static int introStep;
  private static boolean fullRedraw;
  private static boolean inGameMenu;
  private int dragY;
  private static boolean hintShown2;
  private static int menuPrompt;

  public boolean dirty = true;
  public boolean skipTutorial = false;
  private static boolean running;
  private static boolean initialized;
  private static boolean confirmed;
  public Image offscreenImage = null;
  public Graphics canvasGraphics = null;

  private static boolean resumePending;
  private static long frameTime;
  private static long elapsedTime;
  private static int frameDelta;

  public static int blinkTimer2;
  private static Font font;
  private static boolean inputHandled;
  public static boolean firstVisit;
  public static boolean exitPending;
  private static byte menuMode;
  private static byte returnScene;
  private static byte nextStep;

  private static Command blankCommand;
  private static Command backCommand;
  private static Command backCommand2;
  private static Command cancelCommand;
  private static Command commandExit;
  private static Command backCmd;
  private static Command cmdPlay;
  private static Command aboutCommand;
  private static Command commandAlt3;
  private static Command commandAlt4;

  // Moves the menu cursor or runs the chosen item; returns true when the cursor moved.
  private boolean handleMenuInput2() {
    boolean moved = false;
    boolean acted = false;
    // A selection stored by an earlier action (cases 1, 2 and 27 set lastBet) is restored once
    // here and then cleared to -1, so it applies to the next menu build only.
    if (lastBet != -1) {
      selectedItem = lastBet;
      lastBet = -1;
    }
    // panelY keeps the selection as it was before this frame's input.
    panelY = selectedItem;
    // In step 2 a fresh key press is ignored unless keysPressed also has one of the 0x7c00e0 bits.
    // The method then returns before any cursor or action handling.
    if ((GameCanvas.keysPressed & ~GameCanvas.keysHeld) != 0 
      && nextStep == 2  && (GameCanvas.keysPressed & 0x7c00e0) == 0)
      return false;

    // newly pressed keys: next item, previous item, select
    if ((GameCanvas.keysPressed & ~GameCanvas.keysHeld & 0x300280) != 0 ||
        (GameCanvas.keysPressed & ~GameCanvas.keysHeld & 0xc0028) != 0 ||
        (GameCanvas.keysPressed & ~GameCanvas.keysHeld & 0x408040) != 0) {
      acted = true;
      if ((GameCanvas.keysPressed & ~GameCanvas.keysHeld & 0x300280) != 0) {
        moved = true;
        bobDirection = 1;
        selectedItem++;
        // Wraps forward. With itemTotal 5, index 4 becomes 0.
        if (selectedItem >= itemTotal)
          selectedItem = 0;
      } else if ((GameCanvas.keysPressed & ~GameCanvas.keysHeld & 0xc0028) != 0) {
        moved = true;
        bobDirection = -1;
        selectedItem--;
        if (selectedItem < 0)
          selectedItem = (byte) (itemTotal - 1);
      } else {
        // In scene 5 the 65536 key bit overrides the highlighted item and runs action 10.
        if (menuMode == 5 && (GameCanvas.keysPressed & ~GameCanvas.keysHeld & 65536) != 0) {
          currentAction = 10;
        } else {
          currentAction = itemActions[selectedItem];
        }

        int redraw = 1;
        switch (currentAction) {
        case 0: {
          skipTutorial = true;
          unloadImages();
          int lastLevel;
          // Stops at the first level with no progress, but never past levelCount2 - 1. With
          // progressBits {3, 2, 0, ...}, lastLevel is 2, so a level 0..2 is drawn.
          for (lastLevel = 0; lastLevel + 1 < levelCount2 && progressBits[lastLevel] > 0; lastLevel++) {
          }
          int unlocked = 0;
          if (progressBits[0] > 0)
            unlocked++;

          if (progressBits[levelCount2 >> 1] > 0)
            unlocked++;

          levelIndex = Math.abs(random.nextInt()) % (lastLevel + 1);
          // unlocked is 0..2, so difficulty is 0..2. That matches the three difficulty cases in
          // buildPauseMenu.
          difficulty = 0 + Math.abs(random.nextInt()) % (unlocked + 1);
          // cursor is one-based: levelIndex 0 gives cursor 1.
          cursor = (byte) (levelIndex + 1);
          setScene(3, 0);
          break;
        }

        case 1:
          skipTutorial = false;
          unloadImages();
          hintShown2 = false;
          lastBet = 1;
          drawStep = 0;
          setScene(3, 3);
          break;

        case 2:
          unloadImages();
          drawStep = 0;
          setScene(3, 3);
          hintShown2 = true;
          lastBet = 2;
          break;

        case 3:
          dirty = true;
          // Toggles the setting and stores it in record 5. acted takes the new value, so the
          // select sound at the end plays only when the setting is turned on. redraw 0 skips the
          // forced full redraw.
          confirmed = !confirmed;
          acted = confirmed;
          saveSettings();
          redraw = 0;
          if (confirmed) {
            clearPlaying();
            setMenuLabel(getString(3276814), 3);
            if (nextStep == 2)
              startSong(0, true);
            break;
          }

          stopSong();
          stopSong();
          setMenuLabel(getString(3276815), 3);
          break;

        case 4:
          setScene(6, 0);
          break;

        case 5:
          setScene(7, 0);
          break;

        case 6:
          openConfirm(3276810);
          break;

        case 7:
          handleConfirm(true);
          break;

        case 8:
          handleConfirm(false);
          break;

        case 9:
          openConfirm(3276818);
          break;

        case 10:
          // -1 means nothing is pending. A pending value becomes gameMode once and is then
          // cleared.
          if (cardFlags != -1) {
            gameMode = cardFlags;
            cardFlags = -1;
          }

          dirty2 = true;
          syncState();
          refreshGameView();
          dirty2 = true;
          setScene(3, 13);
          break;

        case 11:
          refreshGameView();
          syncState();
          openConfirm(3276816);
          break;

        case 14:
          setScene(3, 1);
          break;

        case 15:
          setScene(3, returnScene);
          break;

        case 16:
          setScene(3, returnScene);
          break;

        case 17:
          backPressed = true;
          syncState();
          setScene(3, 13);
          gameMode = 1;
          break;

        case 18:
          refreshGameView();
          syncState();
          openConfirm(3276822);
          break;

        case 22:
          lastHint = 2;
          syncState();
          setScene(7, 2);
          break;

        case 23:
          lastHint = 3;
          syncState();
          setScene(7, 2);
          break;

        case 24:
          lastHint = 5;
          syncState();
          setScene(7, 2);
          break;

        case 25:
          lastHint = 6;
          syncState();
          setScene(7, 2);
          break;

        case 26:
          lastHint = 4;
          syncState();
          setScene(7, 2);
          break;

        case 27:
          confirmed2 = false;
          lastBet = selectedItem;
          // Record 8 is the music setting, and loadSettings treats only 1 as on. Writing 0 turns
          // music off for later runs too.
          writeRecord(8, new byte[] { 0 }, 1);
          musicEnabled = false;
          filter(128, 143);
          setScene(10, 0);
          break;

        default:
          break;
        }

        if (redraw != 0) {
          fullRedraw = true;
        }
      }
    }

    if (acted) {
      startSong(7, false);
    }

    return moved;
  }

  /**
   * Relabels every item whose action id matches, for example after the toggle in case 3 flips.
   */
  private static void setMenuLabel(String label, int id) {
    for (int index = 0; index < itemTotal; index++) {
      if (itemActions[index] == id)
        itemLabels[index] = label;
    }
  }

  /**
   * Rebuilds from scratch. Up to nine items are added, and itemLabels and itemActions must be at
   * least that long because addMenuItem does no bounds check.
   */
  private void buildMainMenu() {
    itemTotal = 0;
    addMenuItem(getString(3276803), 0);
    addMenuItem(getString(3276804), 1);
    addMenuItem(getString(3276809), 2);
    if (confirmed)
      addMenuItem(getString(3276814), 3);
    else
      addMenuItem(getString(3276815), 3);

    addMenuItem(getString(3276808), 5);
    addMenuItem(getString(3276819), 27);
    addMenuItem(getString(3276807), 4);
    // Action 6 is listed only when record 1 or 3 holds data or the first level has progress.
    if (hasSaveRecord(1) || hasSaveRecord(3) || progressBits[0] != 0)
      addMenuItem(getString(3276810), 6);

    addMenuItem(getString(3276818), 9);
  }

  private void buildPauseMenu() {
    itemTotal = 0;
    if (menuMode == 10) {
      addMenuItem(getString(3276805), 10);
      addMenuItem(getString(3276817), 11);
      return;
    }

    addMenuItem(getString(3276805), 10);
    if (confirmed)
      addMenuItem(getString(3276814), 3);
    else
      addMenuItem(getString(3276815), 3);

    switch (difficulty) {
    case 0:
      addMenuItem(getString(3276830), 22);
      addMenuItem(getString(3276831), 23);
      break;

    case 1:
      addMenuItem(getString(3276832), 26);
      break;

    case 2:
      addMenuItem(getString(3276833), 24);
      addMenuItem(getString(3276834), 25);
      break;
    }

    addMenuItem(getString(3276823), 17);
    if (!skipTutorial)
      addMenuItem(getString(3276816), 11);

    addMenuItem(getString(3276822), 18);
  }

  /**
   * Ids are stored as bytes, so they must stay within -128..127.
   */
  private static void addMenuItem(String label, int id) {
    itemLabels[itemTotal] = label;
    itemActions[itemTotal] = (byte) id;
    itemTotal++;
  }

  private void drawSoftKeys() {
    // The frame covers rows 0..142. Rows 143..159 are left for the soft-key labels drawn in paint.
    canvasGraphics.setClip(0, 0, 128, 160);
    canvasGraphics.setColor(16777215);
    canvasGraphics.drawRect(0, 0, 127, 142);
    canvasGraphics.setColor(0);
    canvasGraphics.fillRect(1, 1, 126, 141);
    if (menuMode == 7)
      return;

    if (menuMode != 6) {
      Command leftCommand = cancelCommand;
      if (inGameMenu)
        leftCommand = blankCommand;

      if (menuMode == 6 && nextStep == 1)
        leftCommand = blankCommand;

      if (menuMode == 7) {
        if (lastHint == 0)
          leftCommand = backCommand2;
        else if (lastHint > 0 && lastHint <= 6 && !inGameMenu)
          leftCommand = cancelCommand;
      }

      // Labels are compared with ==, which is String identity: the same text in a different String
      // instance counts as a change.
      if (commandAlt3.getLabel() != leftCommand.getLabel() || commandAlt4.getLabel() != backCmd.getLabel())
        setSoftKeys(leftCommand, backCmd);
    }
  }

  /**
   * The current selection is kept in lastHint so a declined prompt can restore it. selectedItem 1
   * preselects the second entry, action 8, which declines.
   */
  private void openConfirm(int prompt) {
    menuPrompt = prompt;
    confirmed2 = false;
    lastHint = selectedItem;
    selectedItem = 1;
    fullRedraw = true;
    stopSong();
    playSong(7);
    itemTotal = 0;
    addMenuItem(getString(3276843), 7);
    addMenuItem(getString(3276844), 8);
    if (confirmed2)
      delayTimer = 7000;

    setScene(2, 5);
    setSoftKeys(backCommand2, blankCommand);
  }

  private void handleConfirm(boolean accepted) {
    // Prompts 3276816 and 3276822 return early and keep the current scene. The other prompts fall
    // through and rebuild the main menu.
    switch (menuPrompt) {
    case 3276810:
      if (accepted) {
        byte[] data;
        (data = new byte[1])[0] = -1;
        writeRecord(1, data, 1);
        writeRecord(2, data, 1);
        writeRecord(3, data, 1);
        loadLevelData();
        levelIndex = 0;
        cursor = 1;
        selectedItem = 0;
      } else {
        setSoftKeys(blankCommand, blankCommand);
      }

      startSong(0, true);
      break;

    case 3276818:
      if (accepted) {
        // With running false, run() calls destroyApp at the end of the current frame.
        running = false;
        return;
      }

      startSong(0, true);
      setSoftKeys(blankCommand, blankCommand);
      break;

    case 3276816:
      if (accepted) {
        releaseResources();
        setScene(2, 0);
      } else {
        refreshGameView();
        dirty2 = true;
        nextStep = 4;
      }

      menuPrompt = 0;
      syncState();
      return;

    case 3276822:
      if (accepted) {
        saveScores(true, false);
        if (!skipTutorial)
          saveProgress();

        if (!confirmed2) {
          releaseResources();
          drawStep = 0;
          setScene(2, 0);
        } else {
          syncState();
        }

        needsRedraw = false;
      } else {
        refreshGameView();
        dirty2 = true;
        nextStep = 4;
      }

      menuPrompt = 0;
      syncState();
      return;

    default:
      break;
    }

    if (!accepted)
      selectedItem = lastHint;

    buildMainMenu();
    setScene(2, 2);
    menuPrompt = 0;
    syncState();
  }

  /**
   * Returns false when the store or record is missing, when the first byte is -1, or when any RMS
   * call throws. Empty placeholder records count as absent because getRecord returns null for a
   * record with no data.
   */
  private boolean hasSaveRecord(int i) {
    boolean found = false;
    try {
      String[] names;
      if ((names = RecordStore.listRecordStores()) != null) {
        for (int k = 0; k < names.length; k++) {
          byte[] data;
          if (names[k].compareTo("SPMSave") == 0 && (data = readRecord(i)) != null && data[0] != -1)
            found = true;
        }
      }

    } catch (Exception ex) {
    }

    return found;
  }

  private static boolean writeRecord(int index, byte[] data, int length) {
    try {
      RecordStore store = RecordStore.openRecordStore("SPMSave", true);
      // Pads the store with empty records until it holds at least index + 1 records. RMS record
      // IDs start at 1, so ID index exists as long as IDs were handed out in sequence.
      while (store.getNumRecords() < index + 1) {
        store.addRecord(null, 0, 0);
      }

      store.setRecord(index, data, 0, length);
      store.closeRecordStore();
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  private static byte[] readRecord(int index) {
    byte[] data = null;

    try {
      RecordStore store;
      // Returns null when the store does not exist or when index is beyond the record count.
      if (index <= (store = RecordStore.openRecordStore("SPMSave", false)).getNumRecords() - 1) {
        data = store.getRecord(index);
      }

      store.closeRecordStore();
    } catch (Exception ex) {
    }

    return data;
  }

  public GameCanvas() {
    random = new Random(System.currentTimeMillis());
    setFullScreenMode(true);
    initResources();
    setScene(1, 0);
    Display.getDisplay(GameMidlet.instance).setCurrent(this);
    clearPlaying();
  }

  public final void start() {
    if (GameMidlet.running)
      Display.getDisplay(GameMidlet.instance).setCurrent(this);

    // The 128x160 back buffer is created once and kept across later start() calls.
    if (offscreenImage == null) {
      offscreenImage = Image.createImage(128, 160);
      canvasGraphics = offscreenImage.getGraphics();
      canvasGraphics.setFont(font);
    }

    if (!initialized)
      createCommands();

    // GameMidlet.running is set by hideNotify while the canvas is hidden. Clearing it lets paint
    // and run() draw again.
    GameMidlet.running = false;
    initialized = true;
    // run() schedules itself again every frame, so this one call starts the game loop.
    Display.getDisplay(GameMidlet.instance).callSerially(this);
  }

  public final void run() {
    System.currentTimeMillis();
    long startTime = System.currentTimeMillis();
    if (!GameMidlet.running) {
      repaint();
      serviceRepaints();
    }

    // Rescheduling happens before the sleep, so the next frame queues while this one pads its
    // time.
    Display.getDisplay(GameMidlet.instance).callSerially(this);

    // keep each frame at least 66 ms long
    try {
      Thread.yield();
      long elapsed = System.currentTimeMillis() - startTime;
      // Pads each frame to 66 ms: a 20 ms frame sleeps 46 ms, and a frame of 66 ms or more does
      // not sleep.
      if (66L - elapsed > 0L)
        Thread.sleep(66L - elapsed);
    } catch (Exception ex) {
    }

    if (!running && GameMidlet.instance != null)
      GameMidlet.instance.destroyApp(true);

  }

  /**
   * The scene update draws into offscreenImage first, then the buffer is copied to the screen, and
   * overlays and animations are drawn on top. Reordering these would hide the overlays.
   */
  public final void paint(Graphics graphics) {
    if (GameMidlet.running) {
      return;
    }
    Animation.resetAll();
    updateFrameTime();
    updateScene2();
    graphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    drawOverlay(graphics);
    Animation.link(null);
    Animation.paintAll(graphics);
    // 32768 and 65536 are the bits commandAction sends for the left and right soft keys.
    enqueueNote(32768, 0);
    enqueueNote(65536, 0);

    if (showSoftKeys) {
      graphics.setClip(0, 143, 128, 16);
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 143, 128, 16);
      graphics.setColor(255, 255, 255);
      if (commandAlt4 != null)
        graphics.drawString(commandAlt4.getLabel(), 126, 146, Graphics.TOP | Graphics.RIGHT);

      if (commandAlt3 != null)
        graphics.drawString(commandAlt3.getLabel(), 2, 146, Graphics.TOP | Graphics.LEFT);
    }

    if (dirtyFooter) {
      // The footer fill is 17 rows, reaching row 159, while the showSoftKeys fill above is 16
      // rows.
      graphics.setClip(0, 143, 128, 17);
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 143, 128, 17);
      graphics.setColor(255, 255, 255);
      if (commandAlt4 != null)
        graphics.drawString(commandAlt4.getLabel(), 126, 146, Graphics.TOP | Graphics.RIGHT);

      if (commandAlt3 != null)
        graphics.drawString(commandAlt3.getLabel(), 2, 146, Graphics.TOP | Graphics.LEFT);
    }

  }

  private void updateScene2() {
    inputHandled = false;
    tickNotes(true);
    switch (menuMode) {
    case 1:
      updateSplash();
      return;

    case 2:
      updateMenu();
      return;

    case 3:
      updatePlay();
      return;

    case 4:
      return;

    case 6:
      dirtyFooter = true;
      updateLoading();
      return;

    case 7:
      dirtyFooter = true;
      updateGame3();
      return;

    case 10:
      updateTitle();
      break;

    default:
      break;
    }

  }

  /**
   * Every scene change clears returnScene to -1, so callers that need it must set it after calling
   * this.
   */
  private static void setScene(int scene, int step) {
    menuMode = (byte) scene;
    nextStep = (byte) step;
    returnScene = -1;
  }

  private void updateSplash() {
    switch (nextStep) {
    case 0:
      if (delayTimer == 0) {
        acquireResource(32);
        loadResources();
        drawBackground(0);
        // On the first frame of step 0 the splash is loaded and held for 3000 ms, counted down by
        // frameDelta.
        delayTimer = 3000;
      } else {
        delayTimer -= frameDelta;
        if (delayTimer <= 0) {
          delayTimer = 0;
          nextStep = 1;
        }
      }
      break;
    case 1:
      loadSettings();
      nextStep = 2;
      phase = 0;
      break;
    case 2:
      switch (phase) {
        case 0:
          loadFonts();
          resetSceneFlags();
          break;
        case 1:
          releaseResource(32);
          acquireResource(50);
          loadLevelData();
          break;
        case 2:
          clearPlaying();
          preloadSounds();
          if (exitPending)
            playSong(0);
          acquireResource(45);
          loadResources();
          break;
      }

      // Loading is split over three frames (phases 0, 1 and 2), with a progress box drawn after
      // each. Phase 3 moves on.
      if (phase < 3) {
        drawCodeBox(phase);
        phase++;
      } else {
        cardCount = 2;
        returnScene = 9;
        confirmed = false;
        updateScene();
      }
    }
  }

  private void updateMenu() {
    switch (nextStep) {
    case 0:
      phase = 0;
      codeIndex = -1;
      cardCount = 2;
      returnScene = 2;
      nextStep = 1;
      break;

    case 1:
      updateScene();
      break;

    case 2:
      refreshAndDraw();
      break;

    case 3:
      updateTitle2();
      break;

    case 4:
      openOptionsMenu();
      break;

    case 5:
      drawMenu();
      break;

    case 9:
      showConfirmDialog();
      break;
    }

    if (menuMode != 2) {
      stopSong();
      stopSong();
    }

  }

  private void updateLoading() {
    switch (nextStep) {
    case 1:
      scrollCredits();
      break;

    case 2:
      startCredits();
      return;

    case 0:
      openMenuView();
      nextStep = 2;
      return;
    }

  }

  private void updateGame3() {
    switch (nextStep) {
    case 1:
      updateSubMenu();
      return;

    case 2:
      drawIntro();
      nextStep = 1;
      break;

    case 0:
      initCredits();
      nextStep = 1;
      return;
    }

  }

  private void updatePlay() {

    // Both timers count down by the frame time and stop at 0, never going negative.
    if (delayTimer > 0) {
      delayTimer -= frameDelta;
      if (delayTimer < 0)
        delayTimer = 0;
    }

    if (idleTimer > 0) {
      idleTimer -= frameDelta;
      if (idleTimer < 0)
        idleTimer = 0;
    }

    switch (nextStep) {
    case 0:
      initLevel();
      return;

    case 1:
      loadGame();
      return;

    case 2:
      canvasGraphics.setColor(16777215);
      nextStep = 12;
      break;

    case 3:
      dirtyFooter = true;
      updateRound();
      return;

    case 4:
      dirtyFooter = true;
      setSoftKeys(backCommand2, backCommand);
      handleGameInput();
      return;

    case 5:
      updateTimers();
      return;

    case 6:
      dirtyFooter = true;
      updateResults();
      return;

    case 7:
      dirtyFooter = true;
      handleLevelInput();
      drawDirtyLayers();
      return;

    case 8:
      advanceLevelIntro();
      return;

    case 9:
      handleConfirmInput();
      return;

    case 10:
      initMenuOptions();
      return;

    case 11:
      handleMenuInput();
      return;

    case 12:
      runStateMachine();
      return;

    case 13:
      updateGame2();
      return;

    case 14:
      showGameOver();
      return;

    case 15:
      // Any freshly pressed key clears all input state and returns to the main menu.
      if ((GameCanvas.keysPressed & ~GameCanvas.keysHeld) != 0) {
        savedScore = GameCanvas.gameTime;
        GameCanvas.keysPressed = 0;
        GameCanvas.keysHeld = 0;
        GameCanvas.actionFlags = 0;
        setScene(2, 0);
      }
      break;

    case 16:
      updateHighScores();
      return;

    case 17:
      updateSummary();
      return;
    }

  }

  private static void updateFrameTime() {
    blinkTimer2++;
    elapsedTime = frameTime;
    frameTime = System.currentTimeMillis();
    // frameDelta is the number of milliseconds between two paints. frameTime starts at 0, so the
    // very first delta equals the whole clock value.
    frameDelta = (int) (frameTime - elapsedTime);
  }

  private static void ensureLoaded() {
    if (resources[31] != null)
      return;

    acquireResource(31);
    loadResources();
  }

  private static void reloadImage() {
    releaseResource(31);
    loadResources();
  }

  private void drawBackground(int index) {
    canvasGraphics.setClip(0, 0, 128, 160);
    switch (index) {
    case 0:
      canvasGraphics.setColor(0);
      canvasGraphics.fillRect(0, 0, 128, 160);
      canvasGraphics.drawImage(getImage(32), 64, 80, Graphics.VCENTER | Graphics.HCENTER);
      break;

    case 1:
    case 2:
      canvasGraphics.drawImage(getImage(31), 0, 0, Graphics.TOP | Graphics.LEFT);
      break;
    }
  }

  public final void hideNotify() {
    if (!GameMidlet.running) {
      // While this flag is set, paint and run() skip drawing until showNotify clears it.
      GameMidlet.running = true;
      firstVisit = true;
      stopSong();
      if (menuMode == 3 && nextStep == 13) {
        // During play (scene 3, step 13), and only for modes outside the per-difficulty list, the
        // state is saved and gameMode switches to 2. prevMode and returnScreen keep what is needed
        // to go back.
        if (difficulty == 0 && gameMode != 1 && gameMode != 2 && gameMode != 5 &&
          gameMode != 14 && gameMode != 15 || difficulty == 1 && gameMode != 1 &&
          gameMode != 5 && gameMode != 7 || difficulty == 2 && gameMode != 1 &&
          gameMode != 5) {
          syncState();
          returnScreen = dirtyFlags;
          prevMode = gameMode;
          backPressed = false;
          gameMode = 2;
        }

        if (menuMode == 2 && nextStep == 9)
          delayTimer = 0;
      }

      if (menuMode == 10 && dealerSlot == 1) {
        resumePending = true;
        setState(9);
      }
    }

  }

  public final void showNotify() {
    if (initialized) {
      GameMidlet.running = false;
      savedScore = GameCanvas.gameTime;
      // Clears all key state so a key held while the canvas was hidden does not stay pressed.
      GameCanvas.keysPressed = 0;
      GameCanvas.keysHeld = 0;
      GameCanvas.actionFlags = 0;
    }

  }

  public final void keyPressed(int key) {
    // In scene 10 raw key codes go to queueCommand instead of the key-bit queue.
    if (menuMode == 10) {
      queueCommand(key);
      return;
    }

    enqueueNote(keyToBit(key), 1);
  }

  public final void keyReleased(int key) {
    // Any key release clears all key state, not only the key that was released.
    savedScore = GameCanvas.gameTime;
    GameCanvas.keysPressed = 0;
    GameCanvas.keysHeld = 0;
    GameCanvas.actionFlags = 0;
  }

  private void loadSettings() {
    if (hasSaveRecord(8)) {
      byte[] data;
      // Only a stored 1 turns music on. When the record is missing, music defaults to on and that
      // default is written.
      if ((data = readRecord(8))[0] == 1)
        musicEnabled = true;
      else
        musicEnabled = false;
    } else {
      byte[] data = { 1 };
      musicEnabled = true;
      writeRecord(8, data, 1);
    }

    if (hasSaveRecord(5)) {
      byte[] data;
      // A nonzero first byte means on. The default is on when record 5 is missing.
      confirmed = (data = readRecord(5))[0] != 0;
    } else {
      confirmed = true;
    }

  }

  private void saveSettings() {
    byte[] data;
    (data = new byte[1])[0] = (byte) (confirmed ? 1 : 0);
    writeRecord(5, data, data.length);
  }

  private void updateTitle() {
    pollKey();
    paintScreen(canvasGraphics);
    if (isDone()) {
      setScene(2, 0);
    }

    if (isCreditsState()) {
      running = false;
    }
  }

  private static void createCommands() {
    acquireResource(50);
    loadResources();
    blankCommand = new Command(" ", Command.SCREEN, 1);
    new Command(getString(3276821), Command.SCREEN, 1);
    cancelCommand = new Command("Dal\u0161\u00ed", Command.SCREEN, 1);
    backCommand = new Command("Zp\u011bt", Command.SCREEN, 1);
    cmdPlay = new Command("Zp\u011bt", Command.SCREEN, 1);
    aboutCommand = new Command("N\u00e1pov\u011bda", Command.SCREEN, 1);
    backCommand2 = new Command(getString(3276828), Command.SCREEN, 1);
    commandExit = new Command(getString(3276824), Command.SCREEN, 1);
    backCmd = new Command(getString(3276827), Command.SCREEN, 1);
  }

  private void setSoftKeys(Command left, Command right) {
    // Both labels are compared with String identity, as in drawSoftKeys. If both already match,
    // the commands are left as they are.
    if (commandAlt3 != null && commandAlt4 != null && commandAlt3.getLabel() == left.getLabel() && commandAlt4.getLabel() == right.getLabel())
      return;

    if (commandAlt4 != null) {
      removeCommand(commandAlt4);
      commandAlt4 = blankCommand;
    }

    if (commandAlt3 != null) {
      removeCommand(commandAlt3);
      commandAlt3 = blankCommand;
    }

    // blankCommand is never added to the canvas. It only fills an empty slot; commandAlt3 is the
    // left key and commandAlt4 the right, as paint draws them.
    if (left != blankCommand) {
      addCommand(left);
      commandAlt3 = left;
    }

    if (right != blankCommand) {
      addCommand(right);
      commandAlt4 = right;
    }
  }

  public final void commandAction(Command command, Displayable displayable) {
    if (command == blankCommand) {
      return;
    }
    // Soft keys feed the same bits into the input queue that paint releases each frame.
    if (command == commandAlt3) {
      enqueueNote(32768, 1);
      return;
    }
    if (command == commandAlt4)
      enqueueNote(65536, 1);
  }
}
