import java.io.DataInputStream;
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
	private int counter;
	private int cursorY;
	private int[] keyQueue;
	private int itemCount;
	private int tickCount;
	private int frameCount;
	private int dealerSlot;
	private String[] infoLines = {"", "", ""};
	private String infoText = "";
	private static String[] labels = {"", "", "", ""};
	public boolean canvasActive;
	public boolean leftArrowPressed = false;
	public boolean rightArrowPressed = false;
	private static int deckSize;
	public static boolean exiting;
	public static int levelCount;
	private static Object[] resources;
	private static byte[] resourceFlags;
	private static int[] resourceCounts;
	private Player player = null;
	private boolean playerRunning = false;
	private int currentTrack = -1;
	public static int gameMode;
	public static int gameLevel;
	public static int gameScore;
	public static int gameLives;
	public static int gameTime;
	public static int gameStage;
	public static int[] statValues = new int[16];
	public static final byte[] glyphIndex = {56, 63, 64, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 99, 99, 99, 99,
			99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 50, 42, 54, 36, 99, 52, 43, 37, 38, 55, 45, 40, 44, 39,
			41, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 47, 48, 99, 46, 99, 49, 51, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
			11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 99, 99, 99, 99, 99, 99, 0, 1, 2, 3, 4, 5, 6, 7,
			8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 99, 99, 99, 99, 99, 99, 99, 99, 99,
			99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99,
			99, 99, 80, 99, 99, 99, 99, 99, 99, 99, 79, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99,
			99, 99, 99, 99, 99, 81, 58, 66, 74, 73, 63, 99, 57, 56, 59, 67, 75, 99, 60, 68, 99, 99, 99, 69, 61, 70, 77,
			76, 64, 99, 99, 62, 71, 99, 65, 99, 99, 78, 58, 66, 74, 73, 63, 99, 57, 56, 59, 67, 75, 99, 60, 68, 99, 99,
			99, 69, 61, 70, 77, 77, 74, 99, 99, 62, 71, 99, 65, 99, 99, 99};
	private static Image[] fontImages = {null, null, null, null};
	private static int pendingLevel;
	private static byte roundIndex;
	private static byte turnIndex;
	private static byte phaseIndex;
	private static int scoreTotal;
	private static int bonusTotal;
	private static boolean soundEnabled;
	private static boolean vibrationEnabled;
	private static Random random;
	private static String playerName;
	private static byte lastWinner;
	private static boolean exitRequested2;
	private static boolean roundOver;
	private static byte dealerIndex;
	private static byte activePlayer;
	private static byte cardsLeft;
	private static byte handSize;
	private static int timerStart;
	private static int timerElapsed;
	private static int animFrame;
	private static int animX;
	private static int animY;
	private static int targetX;
	private static int selectedCard;
	private static int cardX;
	private static int cardY;
	private static byte trumpSuit;
	private static boolean trumpShown;
	private static boolean hintShown;
	private static byte leadSuit;
	private static byte winningSuit;
	private static boolean paused;
	private static int messageTimer;
	private static int messageX;
	private static int messageY;
	private static byte messageType;
	private static int scrollOffset;
	private static int scrollSpeed;
	private static int scrollLimit;
	private static byte cursorColumn;
	private static byte cursorRow;
	private static byte cursorPage;
	private static int boardLeft;
	private static int boardTop;
	private static int boardWidth;
	private static int boardHeight;
	private static int cellWidth;
	private static int cellHeight;
	private static int[] handCards;
	private static int[] slotX;
	private static int[] slotY;
	private static byte slotCount;
	private static boolean slotsDirty;
	private static int tableX;
	private static int tableY;
	private static int tableWidth;
	private static int tableHeight;
	private static int tableCount;
	private static int[] tableCards;
	private static int[] pileX;
	private static int[] pileY;
	private static byte pileCount;
	private static byte pileTop;
	private static int pileOffset;
	private static boolean pileDirty;
	private static Actor cardSprite;
	private static Actor dealerSprite;
	private static Actor cursorSprite;
	private static String statusText;
	private static Actor arrowSprite;
	private static Actor chipSprite;
	private static boolean spritesLoaded;
	private static byte highlightIndex;
	private static byte highlightCount;
	private static int highlightX;
	private static int highlightY;
	private static String[] playerNames;
	private static int[] playerScores;
	private static boolean dirty2;
	private static String[] scoreLabels;
	private static byte scoreRow;
	private static int[][] scoreTable;
	private static int scoreX;
	private static int scoreY;
	private static boolean scoreShown;
	private static boolean scoreSaved;
	private static byte optionIndex;
	private static byte optionCount;
	private static byte[] optionValues;
	private static int[][] optionRanges;
	private static int sliderX;
	private static int sliderY;
	private static int sliderWidth;
	private static int sliderStep;
	private static int sliderValue;
	private static int sliderMax;
	private static boolean sliderActive;
	private static boolean sliderChanged;
	private static String helpText;
	private static int helpPage;
	private static int helpPageCount;
	private static boolean helpShown;
	private static boolean helpScrolled;
	private static int helpLine;
	private static int helpLineCount;
	private static int helpScroll;
	private static boolean deckShuffled;
	private static byte[] deck;
	private static int deckPosition;
	private static byte suitCount;
	private static byte rankCount;
	private static byte[] rankValues;
	private static byte[] suitValues;
	private static boolean deckReady;
	private static int dealX;
	private static int dealY;
	private static int dealStep;
	private static int dealDelay;
	private static int dealTarget;
	private static boolean dealing;
	private static long lastDealTime;
	private static boolean loading;
	private static int loadProgress;
	private static Image[] cardImages;
	private static Image[] suitImages;
	private static int[] cardWidths;
	private static int[] cardHeights;
	private static int[] cardOffsets;
	private static int dragIndex;
	private static int dragX;
	private static int dragY;
	private static int dropIndex;
	private static byte speed;
	private static byte difficulty;
	private static byte language;
	private static int languageIndex;
	private static byte languageCount;
	private static boolean languageChanged;
	private static String titleText;
	private static String[] titleLines;
	private static int titleY;
	private static Image titleImage;
	private static int titleFrame;
	private static Actor titleSprite;
	private boolean layoutReady;
	private static boolean gameOver;
	private static int gameOverTimer;
	private static boolean gameWon;
	private static int winCount;
	public boolean pointerDown = false;
	private static byte touchColumn;
	private static byte touchRow;
	private static boolean touchActive;
	private static boolean touchMoved;
	private static byte pageNumber;
	private static byte pageCount;
	private byte[] inputDigits = new byte[5];
	private int inputLength = 0;
	private static String[] itemLabels;
	private static byte[] itemActions;
	private static byte itemTotal;
	private static int selectedItem;
	private static int panelY;
	private static int panelTop;
	private static int currentAction;
	private static byte bobOffset;
	private static byte bobDirection;
	private static int bobTimer;
	private static int lastKey;
	private static int repeatKey;
	private static boolean fullRedraw;
	private static String messageText;
	private static boolean messageShown;
	private Image offscreenImage;
	private Graphics offscreenGraphics;
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;
	public static boolean hasPointer;
	private static boolean fullScreen;
	private static int softKeyHeight;
	public boolean repaintNeeded = true;
	public boolean hidden = false;
	public boolean interrupted = false;
	public boolean resumed = false;
	private static boolean firstFrame;
	private static boolean splashDone;
	private static boolean introDone;
	private static boolean menuLoaded;
	public Image bufferImage = null;
	public Graphics bufferGraphics = null;
	private static boolean menuNeedsRedraw;
	private static long frameStart;
	private static long frameEnd;
	private static int frameDelay;
	public static int fps;
	private static Font font;
	private static boolean fontLoaded;
	public static boolean musicOn;
	public static boolean effectsOn;
	public static boolean vibrateOn;
	private static int[] translucentPixels;
	private static int[] shadePixels;
	private static byte alertType;
	private static byte alertTimer;
	private static byte alertStep;
	private static Command blankCommand;
	private static Command okCommand;
	private static Command backCommand2;
	private static Command selectCommand;
	private static Command exitCommand;
	private static Command backCmd;
	private static Command menuCommand;
	private static Command helpCommand;
	private static Command yesCommand;
	private static Command noCommand;

	static {
		short[][] ss = {null, null};
		pendingLevel = -1;
		scoreTotal = 0;
		bonusTotal = 0;
		soundEnabled = true;
		vibrationEnabled = false;
		lastWinner = -1;
		activePlayer = -1;
		selectedCard = -1;
		slotX = new int[11];
		slotY = new int[11];
		pileX = new int[11];
		pileY = new int[11];
		statusText = "";
		highlightIndex = -1;
		playerNames = new String[4];
		playerScores = new int[4];
		scoreLabels = new String[4];
		optionValues = new byte[7];
		optionRanges = new int[6][3];
		sliderStep = 1;
		helpPage = -1;
		helpPageCount = -1;
		helpShown = false;
		helpLine = -1;
		helpLineCount = -1;
		deck = new byte[52];
		rankValues = new byte[13];
		suitValues = new byte[4];
		dealing = false;
		lastDealTime = 0L;
		loading = false;
		loadProgress = 0;
		cardImages = null;
		suitImages = null;
		cardWidths = null;
		cardHeights = null;
		cardOffsets = null;
		dragIndex = -1;
		dragX = -1;
		dragY = -1;
		dropIndex = -1;
		speed = 1;
		languageIndex = -1;
		titleLines = new String[3];
		titleFrame = -1;
		gameOver = false;
		winCount = 0;
		pageNumber = 1;
		itemLabels = new String[10];
		itemActions = new byte[10];
		selectedItem = 0;
		panelTop = -1;
		lastKey = -1;
		repeatKey = -1;
		fullRedraw = true;
		firstFrame = true;
		splashDone = false;
		introDone = false;
		frameStart = 0L;
		frameEnd = 0L;
		fps = 0;
		// Monospace, bold, large in MIDP's Font constants.
		font = Font.getFont(32, 1, 16);
		musicOn = false;
		effectsOn = true;
		vibrateOn = false;
		// translucent white (alpha 0x80)
		translucentPixels = new int[256];
		for (int i = 0; i < 256; i++) {
			translucentPixels[i] = -2130706433;
		}
		// translucent white (alpha 0xC8)
		shadePixels = new int[256];
		for (int i = 0; i < 256; i++) {
			shadePixels[i] = -922746881;
		}
		blankCommand = null;
		okCommand = null;
		backCommand2 = null;
		selectCommand = null;
		exitCommand = null;
		backCmd = null;
		menuCommand = null;
		helpCommand = null;
		yesCommand = null;
		noCommand = null;
	}

	/**
	 * counter holds the width and cursorY the height. State 5 makes the first handleInput load the
	 * links and images.
	 */
	private void setDimensions(int width, int height) {
		this.counter = width;
		this.cursorY = height;
		this.keyQueue = new int[2];
		this.itemCount = 0;
		exiting = false;

		dealerSlot = 5;
		this.frameCount = 0;
	}

	private void queueCommand(int commandCode) {
		// The sign is dropped, so -3 and 3 queue the same mask.
		pushKeyEntry(keyCodeToMask(Math.abs(commandCode)), false);
	}

	private void paintScreen(Graphics g) {

		// take the next queued key mask for this frame
		tickCount = pollKey();

		++frameCount;

		graphics = g;

		g.setClip(0, 0, this.counter, this.cursorY);
		switch (this.dealerSlot) {
			case 1:
			{
				drawBackdrop();
				// Entry 3 is drawn from the top of the screen with its text at y 56. The other
				// entries are centred vertically, with text at y 125.
				if (deckSize == 3) {
					graphics.drawImage(getImage(41 + deckSize), this.counter >> 1, 3, Graphics.HCENTER | Graphics.TOP);
				} else {
					graphics.drawImage(getImage(41 + deckSize), this.counter >> 1, this.cursorY >> 1, Graphics.HCENTER | Graphics.VCENTER);
				}
				int lly = this.cursorY >> 1;
				updateBobOffset();
				if (leftArrowPressed) {
					// Image 47 is the pressed left arrow and 46 the normal one, and likewise 49
					// and 48 on the right. Clearing the flag shows the pressed image for one
					// frame.
					graphics.drawImage(getImage(47), 1 + bobOffset, lly, Graphics.LEFT | Graphics.VCENTER);
					this.leftArrowPressed = false;
				} else {
					graphics.drawImage(getImage(46), 1 + bobOffset, lly, Graphics.LEFT | Graphics.VCENTER);
				}
				if (rightArrowPressed) {
					graphics.drawImage(getImage(49), this.counter - 2 - bobOffset, lly, Graphics.RIGHT | Graphics.VCENTER);
					this.rightArrowPressed = false;
				} else {
					graphics.drawImage(getImage(48), this.counter - 2 - bobOffset, lly, Graphics.RIGHT | Graphics.VCENTER);
				}
				// blink the link hint every other pair of frames
				if (frameCount % 4 >> 1 == 0) {
					if (deckSize <= 3 && labels[deckSize] != null) {
						if (deckSize == 3) {
							int iw = measureText(getString(3276951));
							graphics.setColor(255, 0, 0);
							graphics.fillRect(64 - (iw >> 1) - 2, lly + 35 - 3, iw + 4, 14);
							drawLines(getString(3276951), 64, lly + 35, Graphics.HCENTER | Graphics.VCENTER);
						} else {
							int iw = measureText(getString(3276950));
							graphics.setColor(255, 0, 0);
							graphics.fillRect(64 - (iw >> 1) - 2, lly - 5 - 3, iw + 4, 21);
							drawLines(getString(3276950), 64, lly - 5, Graphics.HCENTER | Graphics.VCENTER);
						}
					}
				}
				if (deckSize == 3) {
					drawLines(infoText, 64, 56, Graphics.HCENTER | Graphics.VCENTER);
				} else if (infoLines[deckSize] != null) {
					drawLines(infoLines[deckSize], 64, 125, Graphics.HCENTER | Graphics.VCENTER);
				}
				if (labels[deckSize] != null) {
					setSoftKeys(backCommand2, backCmd);
				} else {
					setSoftKeys(blankCommand, backCmd);
				}
				break;
			}

			case 9:
			{
				// The backdrop and banner are drawn only on the first frame after entering state
				// 9. The menu is painted every frame.
				if (menuNeedsRedraw) {
					menuNeedsRedraw = false;
					repaintNeeded = true;

					g.setClip(0, 0, this.counter, this.cursorY);
					drawBackdrop();
					if (deckSize == 3) {
						graphics.drawImage(getImage(41 + deckSize), this.counter >> 1, 3, Graphics.HCENTER | Graphics.TOP);
					} else {
						graphics.drawImage(getImage(41 + deckSize), this.counter >> 1, this.cursorY >> 1, Graphics.HCENTER | Graphics.VCENTER);
					}
					setSoftKeys(backCommand2, blankCommand);
				}

				paintFrame();

				break;
			}

			default:
				break;
		}
	}

	private void paintFrame() {
		drawMenu();
	}

	private void handleMenuInput3() {

		// panelY keeps the selection from before this key.
		panelY = selectedItem;
		// 0x404 is code 1 or '2', 0x900 is code 2 or '8', and 0xc020 is code 5, code 6 or '5'.
		// Down is tested before up, so a mask holding both moves down.
		if ((tickCount & 0x404) != 0 || (tickCount & 0x900) != 0 || (tickCount & 0xc020) != 0) {

			if ((tickCount & 0x900) != 0) {
				bobDirection = 1;

				++selectedItem;
				// Wrapping returns at once: past the last item goes to 0, and before the first
				// goes to the last.
				if (selectedItem >= itemTotal) {
					selectedItem = 0;
					return;
				}
			} else if ((tickCount & 0x404) != 0) {
				bobDirection = -1;

				--selectedItem;
				if (selectedItem < 0) {
					selectedItem = (byte) (itemTotal - 1);
					return;
				}
			} else if ((tickCount & 0xc020) != 0) {
				currentAction = itemActions[selectedItem];
				switch (currentAction) {
					case 10: {
						if (labels[deckSize] != null) {
							setSoftKeys(backCommand2, backCmd);
						} else {
							setSoftKeys(blankCommand, backCmd);
						}

						resetSelection();
						dealerSlot = 1;
						return;
					}

					case 11: {
						setState(4);
					}
					break;

					default:
						break;
				}
			}
		}
	}

	private void drawBackdrop() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, counter, cursorY);
		int alpha = 0xff;
		// blue gradient fading out from the middle of the screen
		for (int i = 0; i < 16; i += 1) {

			// Only the low byte is set, so the colour is pure blue.
			graphics.setColor(0 | alpha);

			graphics.fillRect(0, (cursorY >> 1) + ((cursorY >> 1) * i / 16), counter, (cursorY / 16) + 1);
			graphics.fillRect(0, (cursorY >> 1) - ((cursorY >> 1) * (i + 1) / 16), counter, (cursorY / 16) + 1);

			alpha -= 0x0f;
		}
	}

	private int pollKey() {

		int retVal = 0;
		// keyQueue is null after setState(4) or setState(6), so this check lets painting continue
		// with no key.
		if (itemCount > 0 && keyQueue != null) {
			retVal = keyQueue[0];
			// Shifts the remaining entries forward so the oldest key is always at index 0.
			System.arraycopy(keyQueue, 1, keyQueue, 0, --itemCount);
		}

		return retVal;
	}

	/**
	 * Queue holds at most two entries. Without reset, a third key or a zero mask is dropped and 0
	 * is returned. With reset the queue is emptied and the entry is stored even if it is 0.
	 */
	private int pushKeyEntry(int keyEntry, boolean reset) {

		if (reset) {
			itemCount = 0;
		} else {
			if (itemCount >= 2 || keyEntry == 0) {
				return 0;
			}
		}

		keyQueue[itemCount++] = keyEntry;

		return keyEntry;
	}

	/**
	 * Codes 48-57 are the digit keys '0'-'9' and map to bits 1-512. 35 ('#') and 42 ('*') get bits
	 * 19 and 18, and codes 1-7 and 23 get bits 10-17. Any other code yields 0, which pushKeyEntry
	 * refuses to queue.
	 */
	private static int keyCodeToMask(int keyCode) {
		switch (keyCode) {
			case 1:
				return 1024;
			case 2:
				return 2048;
			case 3:
				return 4096;
			case 4:
				return 8192;
			case 5:
				return 16384;
			case 6:
				return 32768;
			case 7:
				return 65536;
			case 23:
				return 131072;
			case 35:
				return 524288;
			case 42:
				return 262144;
			case 48:
				return 1;
			case 49:
				return 2;
			case 50:
				return 4;
			case 51:
				return 8;
			case 52:
				return 16;
			case 53:
				return 32;
			case 54:
				return 64;
			case 55:
				return 128;
			case 56:
				return 256;
			case 57:
				return 512;
		}
		return 0;
	}

	private boolean isCreditsState() {
		return (dealerSlot == 6);
	}

	private boolean isOptionsState() {
		return (dealerSlot == 4);
	}

	private void initMenu() {
		itemTotal = 0;
		// Action 10 returns to the link screen and action 11 enters state 4.
		addMenuItem(getString(3276806), 10);
		addMenuItem(getString(3276817), 11);
	}

	private void setState(int newState) {
		switch (newState) {
			case 1:
				try {
					for (int i = 0; i < 4; i++) {
						releaseResource(41 + i);
					}
					// Loading after the releases and again after the acquire keeps the old banners
					// and the new one from being requested together. A Throwable here, including
					// running out of memory, is swallowed and the state still becomes 1.
					loadResources();
					System.gc();

					acquireResource(41 + deckSize);

					loadResources();
				} catch (Throwable e) {
					System.gc();
				}
				break;
			case 6:
				// Exiting sets its flag and then releases everything exactly like state 4.
				exiting = true;
				// falls through to release everything
			case 4:
				releaseResource(46);
				releaseResource(48);
				releaseResource(47);
				releaseResource(49);

				for (int i = 0; i < 4; i++) {
					releaseResource(41 + i);
				}
				loadResources();

				// These are nulled once the screen is left. pollKey and paintScreen's switch do
				// not touch them in states 4 and 6.
				infoLines = null;
				infoText = null;
				keyQueue = null;

				System.gc();
				for (int i = 0; i < 20; i++) {
					Thread.yield();
				}
				break;
			case 9:
				resetSelection();
				dirty2 = true;
				exitRequested2 = true;
				fullRedraw = true;
				selectedItem = 0;
				initMenu();
				break;
			default:
				break;
		}
		// The new state is stored only after the switch, so code run inside a case still sees the
		// old dealerSlot.
		this.dealerSlot = newState;
	}

	private void handleInput() {
		switch (dealerSlot) {

			case 1:
				// 0x1010 is code 3 or '4', 0x2040 is code 4 or '6', and 0x10000 is code 7. Select
				// only leaves this screen when the current entry has a link.
				if ((tickCount & 0xc020) != 0) {
					if (labels[deckSize] != null) {
						setState(3);
						return;
					}
				} else if ((tickCount & 0x1010) != 0) {
					leftArrowPressed = true;
					deckSize--;
					if (deckSize < 0) {
						deckSize = 3;
					}
					// deckSize cycles 0..3. setState(1) swaps in banner image 41 + deckSize, and
					// the arrow flag makes the next paint draw the pressed arrow once.
					setState(1);
					return;
				} else if ((tickCount & 0x2040) != 0) {
					rightArrowPressed = true;
					deckSize++;
					if (deckSize >= 4) {
						deckSize = 0;
					}
					setState(1);
					return;
				} else if ((tickCount & 0x10000) != 0) {
					graphics.setClip(0, 0, this.counter, this.cursorY);
					drawBackdrop();
					if (deckSize == 3) {
						graphics.drawImage(getImage(41 + deckSize), this.counter >> 1, 3, Graphics.HCENTER | Graphics.TOP);
					} else {
						graphics.drawImage(getImage(41 + deckSize), this.counter >> 1, this.cursorY >> 1, Graphics.HCENTER | Graphics.VCENTER);
					}
					setSoftKeys(backCommand2, blankCommand);
					setState(9);
					return;
				}
				break;

			case 3:
				setState(6);
				return;

			case 5:
				System.gc();
				try {
					// An absent property, an empty one, or one equal to "NO" in any case leaves
					// its label null. A null label hides the link hint and gives the blank soft
					// key.
					String[] si = {"URL-ASP2", "URL-MDPL", "URL-RF06", "URL-OPERATOR"};
					String sins;
					for (int i = 0; i < 4; ++i) {
						sins = si[i];
						labels[i] = GameMidlet.instance.getAppProperty(sins);
						if (labels[i] != null) {
							labels[i] = labels[i].trim();
							if (labels[i].toUpperCase().equals("NO") || labels[i].length() == 0) {
								labels[i] = null;
							}
						}
					}
					infoLines = new String[3];
					for (int i = 0; i < 3; ++i) {
						infoLines[i] = getString(3276952 + i);
						// A missing info string becomes a single space so drawLines always gets
						// text.
						if (infoLines[i] == null) {
							infoLines[i] = " ";
						}
					}
					infoText = getString(3276955);
					acquireResource(46);
					acquireResource(48);
					acquireResource(47);
					acquireResource(49);
					loadResources();
				} catch (Throwable e) {
					System.gc();
				}
				// The link screen always opens on entry 0, even if loading above failed.
				deckSize = 0;
				setState(1);
				return;

			case 7:
			case 8:
				setState(1);
				break;

			case 9:
				handleMenuInput3();
				return;

			default:
				break;
		}
	}

	public static void openUrl() {
		try {
			GameMidlet.instance.platformRequest(labels[deckSize]);
		} catch (Exception e) {}
	}

	public static byte[] getBytes2(int resId) {
		return (byte[]) resources[resId];
	}

	public static Image getImage(int resId) {
		return (Image) resources[resId];
	}

	// high 16 bits select the string table, low 16 bits the entry
	private static String getString(int index) {
		// 3276951 is 50 << 16 | 151, so it reads entry 151 of the string table stored at
		// resources[50].
		return ((String[]) resources[index >>> 16])[index & 0xffff];
	}

	/**
	 * Maps a flat resource id to its group by subtracting each group's size until the remainder
	 * goes negative. With sizes 13, 1, 3: id 0 gives group 0, id 13 gives group 1, id 14 gives
	 * group 2 (14-13=1, 1-1=0, 0-3<0). The first 11 sizes sum to 69, the length of resources, so
	 * every id from 0 to 68 stops before entry 11.
	 */
	private static int getResourceIndex(int id) {
		int i = -1;
		do {
			i++;
		} while ((id -= resourceCounts[i]) >= 0);
		return i;
	}

	// reads a big-endian varint with 7 bits per byte
	private static int readCompressedInt(DataInputStream d) {
		int retVal = 0;
		try {
			byte cur;
			do {
				cur = d.readByte();
				// Each byte adds 7 payload bits below the earlier ones, and a byte with its top
				// bit set (negative as a Java byte) means another byte follows. For example 0x81
				// 0x05 gives 1 << 7 | 5 = 133. A read error ends the loop and returns the bits
				// gathered so far.
				retVal <<= 0x07;
				retVal |= cur & 0x7f;
			} while (cur < 0);
		} catch (Exception ignored) {}

		return retVal;
	}

	/**
	 * Byte count readCompressedInt would consume for this value. 0 needs 1 byte, 133 needs 2, and
	 * any negative value needs 5 because the unsigned shift treats it as 32 bits.
	 */
	private static int countVarintBytes(int value) {
		int n = 0;
		do {
			n++;
		} while ((value >>>= 0x07) > 0);
		return n;
	}

	/**
	 * Writes v big-endian at pos. It returns the byte count 4, not the new position.
	 */
	private static int writeInt(byte[] buf, int pos, int v) {
		buf[pos++] = (byte) (v >>> 0x18);
		buf[pos++] = (byte) (v >>> 0x10);
		buf[pos++] = (byte) (v >>> 0x08);
		buf[pos] = (byte) v;

		return 4;
	}

	private static void initResources() {
		levelCount = 1;
		resources = new Object[69];
		resourceFlags = new byte[69];
		// Three rows of 11 entries. Entries 0-10 are group sizes, 11-21 and 22-32 are per-group
		// counters that acquireResource and releaseResource move.
		resourceCounts = new int[33];
		resourceCounts[0] = 13;
		resourceCounts[1] = 1;
		resourceCounts[2] = 3;
		resourceCounts[3] = 3;
		resourceCounts[4] = 3;
		resourceCounts[5] = 3;
		resourceCounts[6] = 7;
		resourceCounts[7] = 8;
		resourceCounts[8] = 9;
		resourceCounts[9] = 17;
		resourceCounts[10] = 2;
	}

	public static void acquireResource(int id) {

		// Bit 0x1 marks the id as requested. Testing it first makes a repeated acquire a no-op, so
		// the group counters cannot be counted twice.
		if ((resourceFlags[id] & 0x1) == 0) {

			resourceFlags[id] |= 0x1;

			int t = getResourceIndex(id);

			// Which counter moves depends on bit 0x2. An acquire followed by a release of the same
			// id moves the same counter up and back down.
			if ((resourceFlags[id] & 0x2) == 0) {
				resourceCounts[t + 11]++;
			} else {
				resourceCounts[t + 22]--;
			}

			// mark the resource set as changed
			if (levelCount == 1) {
				levelCount = 2;
			}
		}
	}

	public static void releaseResource(int id) {

		// Releasing an id that was never acquired changes nothing.
		if ((resourceFlags[id] & 0x1) != 0) {

			resourceFlags[id] &= ~0x1;

			int t = getResourceIndex(id);

			if ((resourceFlags[id] & 0x2) != 0) {
				resourceCounts[t + 22]++;
			} else {
				resourceCounts[t + 11]--;
			}

			if (levelCount == 1) {
				levelCount = 2;
			}
		}
	}

}
