import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
/**
 * Runnable lets start and run keep the frame loop going through callSerially. CommandListener
 * receives the soft-key Commands, and commandAction turns them into key bits 32768 and 65536 on
 * the same input path as the keypad.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {

	/**
	 * The Graphics handed to paintScreen, kept so that drawBackdrop and the link branch of
	 * handleInput can draw outside paintScreen. handleInput uses the one stored on the previous
	 * frame.
	 */
	private Graphics graphics;
	/**
	 * Size of the link screen as set by setDimensions (128 by 143 from the menu action), not the
	 * 128 by 160 board.
	 */
	private int screenWidth;
	private int screenHeight;
	/**
	 * Two-slot FIFO of key masks for the link screen. queueCommand appends through pushKeyEntry,
	 * pollKey removes the oldest once per paintScreen, and setState 4 or 6 drops the array.
	 */
	private int[] keyQueue;
	private int keyQueueLength;
	/**
	 * Mask taken from keyQueue at the start of paintScreen. updateMoreGames calls handleInput
	 * before paintScreen, so handleInput always acts on the mask polled during the previous frame.
	 */
	private int frameKeys;
	/**
	 * Counts link-screen frames; only its low bits are used, for the hint blink.
	 */
	private int frameCount;
	/**
	 * Link-screen state read by paintScreen and handleInput. 5 loads links and images, 1 shows one
	 * link, 3 turns into 6 on the next frame, 6 ends the program, 4 closes the screen, 9 shows the
	 * two-item menu, and 7 and 8 return to 1.
	 */
	private int linkScreenState;
	private String[] infoLines = {"", "", ""};
	private String infoText = "";
	/**
	 * Static so that the static openUrl can reach it. An entry is null when its application
	 * property is absent, empty or NO.
	 */
	private static String[] linkUrls = {"", "", "", ""};
	public boolean musicEnabled;
	public boolean leftArrowPressed = false;
	public boolean rightArrowPressed = false;
	/**
	 * Index 0..3 of the link on show; image slot 41 + linkIndex holds its banner.
	 */
	private static int linkIndex;
	public static boolean exiting;
	/**
	 * 1 when no change is pending, 2 after acquireResource or releaseResource changed a request,
	 * and 3 and 4 while loadResources frees and loads.
	 */
	public static int loaderState;
	/**
	 * 69 slots, one per packed resource. Each holds a String[] table, an Image or a raw byte[],
	 * depending on the entry's type byte, and is null while not loaded.
	 */
	private static Object[] resources;
	/**
	 * Per slot: bit 1 means requested and bit 2 means loaded. loadResources also sets bit 4
	 * whenever it loads a slot.
	 */
	private static byte[] resourceFlags;
	/**
	 * Entries 0..10 hold how many consecutive slots each group file /0 to /10 contains (69 in
	 * all). Entries 11..21 count slots of each group waiting to load, and 22..32 count slots
	 * waiting to be freed.
	 */
	private static int[] resourceCounts;
	private Player music = null;
	private boolean musicStarted = false;
	private int currentSong = -1;
	/**
	 * keysHeld is keysPressed as it was before the last tickNotes, so keysPressed & ~keysHeld
	 * gives the keys that went down this frame. On auto-repeat frames tickNotes sets it to
	 * ~keysPressed instead.
	 */
	public static int keysHeld;
	public static int keysPressed;
	/**
	 * savedScore and gameTime are the read and write positions (0..15) of the key ring in
	 * colorBuffer. Setting savedScore to gameTime discards every queued entry, which several
	 * screens do to drop input.
	 */
	public static int savedScore;
	public static int gameTime;
	/**
	 * Milliseconds a key has been held toward the next 400 ms auto-repeat step; every enqueue
	 * resets it.
	 */
	public static int actionFlags;
	/**
	 * Frames left during which tickNotes throws all input away, set by setSuspendTicks.
	 */
	public static int delay;
	/**
	 * Ring of queued key entries. The low bits hold the key bit from keyToBit, and bit 31 holds
	 * the flag passed to enqueueNote.
	 */
	public static int[] colorBuffer = new int[16];
	/**
	 * Indexed by a character's unsigned byte value. 99 means no glyph, and the character only
	 * advances by spaceWidth; any other value is the frame number drawn from sprite sheet 2.
	 */
	public static final byte[] charWidthTable = {56, 63, 64, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 99, 99, 99, 99,
			99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 50, 42, 54, 36, 99, 52, 43, 37, 38, 55, 45, 40, 44, 39,
			41, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 47, 48, 99, 46, 99, 49, 51, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
			11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 99, 99, 99, 99, 99, 99, 0, 1, 2, 3, 4, 5, 6, 7,
			8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 99, 99, 99, 99, 99, 99, 99, 99, 99,
			99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99,
			99, 99, 80, 99, 99, 99, 99, 99, 99, 99, 79, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99,
			99, 99, 99, 99, 99, 81, 58, 66, 74, 73, 63, 99, 57, 56, 59, 67, 75, 99, 60, 68, 99, 99, 99, 69, 61, 70, 77,
			76, 64, 99, 99, 62, 71, 99, 65, 99, 99, 78, 58, 66, 74, 73, 63, 99, 57, 56, 59, 67, 75, 99, 60, 68, 99, 99,
			99, 69, 61, 70, 77, 77, 74, 99, 99, 62, 71, 99, 65, 99, 99, 99};
	/**
	 * The four images that setFont swaps into sprite sheet 2, one per font chosen by _0 to _3 in
	 * text. loadFonts fills them once.
	 */
	private static Image[] cardImages = {null, null, null, null};
	/**
	 * Starts at -1 so that the first setFont call always swaps an image in.
	 */
	private static int currentFont;
	private static byte charSpacing;
	private static byte spaceWidth;
	private static byte lineSpacing;
	/**
	 * Shared parsing position of nextToken. measureText, drawLines, beginNameEntry and
	 * loadMessageText reset tokenPos to 0 before splitting.
	 */
	private static int tokenPos;
	private static int tokenStart;
	private static boolean showSoftKeys;
	/**
	 * When set, paint repaints the soft-key strip on top of the board every frame.
	 */
	private static boolean dirtyFooter;
	private static Random random;
	private static String statusText;
	/**
	 * Step counter shared by stepPhase, runStateMachine, loadMainMenuStep and updateSplash. Each
	 * loader advances it once per frame, so only one of them can be mid-run at a time.
	 */
	private static byte phase;
	private static boolean restoreRequested;
	private static boolean backPressed;
	/**
	 * Current step of the round, dispatched by updateGameScene for the current gameType. 0 waits
	 * on countdown, 1 is paused, 2 opens the pause menu, and 3 waits for card flips in every game
	 * type.
	 */
	private static byte gameMode;
	private static byte cardFlags;
	/**
	 * Mode that resetRound, checkAllDealt and the other waiting modes switch to once their
	 * condition is met.
	 */
	private static byte pendingMode;
	/**
	 * Mode left by the last switch. handleBust, handleStand and updatePlayerTurn test it to find
	 * the first frame after a switch, and the pause paths use it to resume.
	 */
	private static byte prevMode;
	/**
	 * Bit set of parts to draw this frame. It is read by drawDirtyLayers, drawFrame or
	 * drawBetFrame for the current gameType, and each drawer compares it with drawnFlags to skip
	 * unchanged parts.
	 */
	private static int dirtyFlags;
	/**
	 * dirtyFlags as stored by the last drawer. Any mismatch, or a reset to 0, makes each part draw
	 * again.
	 */
	private static int drawnFlags;
	/**
	 * dirtyFlags saved when the pause menu or level screen opens, restored on return.
	 */
	private static int returnScreen;
	/**
	 * Milliseconds, counted down by updatePlay and clamped at 0. Several modes wait for exactly 0.
	 * stepPhase uses -10 as a marker, and updateWinScreen uses -1.
	 */
	private static int countdown;
	/**
	 * Delay that resetRound and checkAllDealt copy into countdown when they switch to pendingMode;
	 * they clear it after one use.
	 */
	private static int pendingTimer;
	/**
	 * Milliseconds without new keys or redraws; updateIdle uses it to pick the character's bored
	 * frames.
	 */
	private static int idleTime;
	private static int idleCycle;
	private static int annoyed;
	/**
	 * Milliseconds until the next dealt card; reset to 200 after each card.
	 */
	private static int dealTimer;
	/**
	 * Cards dealt so far in the current deal animation: at most 5, or 4 for the blackjack opening.
	 */
	private static byte cardsDealt;
	private static boolean waitingResult;
	private static boolean finishing;
	/**
	 * Who opens the five-card round, 1 or 2, swapped by startGame every round. betUnit copies it
	 * for the second round.
	 */
	private static byte opener;
	/**
	 * Whose turn it is in playTurn: 1 for the keypad player, 2 for the computer.
	 */
	private static byte betUnit;
	private static boolean warned;
	/**
	 * Total stake on the table in gameType 0, and the wager in gameTypes 1 and 2.
	 */
	private static int bet;
	/**
	 * Stake value last shown by drawStatusPanel, used to skip redraws.
	 */
	private static int prevBet;
	/**
	 * bonusTimer paces the payout tally in 25 ms steps. bonusStage picks where the tally goes (1
	 * bankroll, 2 chips) and counts the blink steps of advanceLevel. bonusPayout, bonusCredits and
	 * bonusTarget hold the animated bankroll, chips and remaining stake.
	 */
	private static int bonusTimer;
	private static byte bonusStage;
	private static int bonusPayout;
	private static int bonusCredits;
	private static int bonusTarget;
	/**
	 * Level value the table shows. It counts down toward 0, which wins the level, and starts from
	 * column 13 of levelData.
	 */
	private static byte levelNumber;
	/**
	 * Lowest level value reached so far. advanceLevel blinks between it and currentLevel, and it
	 * is the floor for the free-choice level-down key.
	 */
	private static byte minLevel;
	/**
	 * Level value the round is moving to. settleRound, updateSettle and updateResults change it,
	 * and updateLevelSelect or updateSettings copy it into levelNumber.
	 */
	private static byte currentLevel;
	/**
	 * Money of the computer side in gameType 0, charged by tryCharge with source 2.
	 */
	private static int chips;
	/**
	 * Shifts the computer's cap of 100 + bonusLevel * 50 + betLimit. settleRound raises it on each
	 * buy-in and lowers it on each promotion.
	 */
	private static int bonusLevel;
	/**
	 * The computer side's stake in the current gameType 0 round; pot - losses is what that side
	 * must add to call.
	 */
	private static int losses;
	/**
	 * Raise saved when tryCharge paused the computer's turn; -1 when none is saved.
	 */
	private static int pendingBid;
	/**
	 * Score of the computer hand (five-card or blackjack), or a 0/1 marker after a fold.
	 */
	private static int dealerTotal;
	/**
	 * Handouts given to chips since the last pay-back.
	 */
	private static int chipHandouts;
	/**
	 * The computer's hand. The Shown and Target arrays hold 0 (face down) or 1 (face up) for each
	 * card, and drawCardRow flips a card until shown matches target.
	 */
	private static int[] dealerCards;
	private static int[] dealerShown;
	private static int[] dealerTarget;
	/**
	 * Bit 1 marks a bankroll handout, bit 2 a chips handout, and bit 4 is kept for one round after
	 * the no-funds path of startGame.
	 */
	private static byte handoutFlags;
	/**
	 * Set by settleRound when the level must change or the bankroll is gone; updateDealAnimation
	 * reacts to it.
	 */
	private static boolean needsRedraw;
	/**
	 * Money of the keypad player. tryCharge source 1 charges it in gameType 0, and gameTypes 1 and
	 * 2 charge it directly.
	 */
	private static int bankroll;
	/**
	 * The player's stake in the current gameType 0 round.
	 */
	private static int pot;
	/**
	 * A bet paused for lack of funds: positive is a raise, negative is minus a call, and 0 means
	 * none.
	 */
	private static int pendingCost;
	private static int playerTotal;
	/**
	 * Count of 300-point bankroll handouts since the last pay-back.
	 */
	private static int bankrollHandouts;
	private static int[] playerCards;
	private static int[] playerShown;
	private static int[] playerTarget;
	/**
	 * Selection last drawn by the choice buttons; a mismatch with selectedOption forces a redraw.
	 */
	private static byte cursorX;
	/**
	 * Current choice, 1-based, in the betting, exchange, stake and blackjack menus. The end menu
	 * uses -1 for "not shown yet" and 0 or 1 for its two options.
	 */
	private static byte selectedOption;
	/**
	 * Extra pixels between cards; the card pitch is cardGap + 15.
	 */
	private static int cardGap;
	/**
	 * Set by drawCardFlip while a card is flipping. The mode handlers clear it each frame, which
	 * lets drawCardRow start the next flip.
	 */
	private static boolean cardFlipping;
	/**
	 * Shows the level artwork frame matching the level value. loadLevelAssets creates it and
	 * releaseAll releases it.
	 */
	private static Animation deckView;
	private static Animation menuHandler;
	private static Animation buttonPanel;
	/**
	 * Bubble text drawn last, compared by reference in drawBubble.
	 */
	private static String lastBubbleText;
	private static Animation gauge;
	private static Animation characterView;
	/**
	 * True on frames where drawCharacter repainted the character, so that bubbles drawn over it
	 * are drawn again.
	 */
	private static boolean characterChanged;
	/**
	 * deckView frame last drawn by redrawScreen; -1 before any.
	 */
	private static byte backgroundFrame;
	/**
	 * Frame the character should show; drawCharacter puts it back to 0 when characterTimer runs
	 * out.
	 */
	private static byte characterFrame;
	/**
	 * Frame counter of the current card flip in drawCardFlip.
	 */
	private static int stateTimer;
	private static int characterTimer;
	/**
	 * Up to four speech bubbles with their y. A negative y attaches the bubble to the character.
	 */
	private static String[] bubbleTexts;
	private static int[] bubbleY;
	/**
	 * Forces the drawers to repaint this frame even when dirtyFlags equals drawnFlags.
	 * updateGameScene clears it at the start of every play frame.
	 */
	private static boolean tableDirty;
	/**
	 * Up to four text lines that drawDirtyLayers draws under flag 0x400.
	 */
	private static String[] inputText;
	private static byte inputLength;
	/**
	 * One row of 29 ints per level, filled by loadLevelData.
	 */
	private static int[][] levelData;
	/**
	 * 0 is five-card draw against the computer, 1 is blackjack, and 2 is the wild-card draw game.
	 * It is chosen in the level option menu or at random by quick play.
	 */
	private static int gameType;
	private static int levelIndex;
	/**
	 * Set by saveScores when a new best bankroll is stored; drawMenu and updateEndMenu then show
	 * the record text.
	 */
	private static boolean newRecord;
	/**
	 * True when the level was won for the first time; updateWinScreen then shows the unlock
	 * banner.
	 */
	private static boolean firstWin;
	/**
	 * 1 after choosing to keep playing a won level. Chips become unlimited, and level changes
	 * stop.
	 */
	private static byte playOn;
	private static byte levelCount;
	/**
	 * Entries 0..5 count wins per level, capped at 2. Entry 6 holds the level value remembered for
	 * the next level not yet won.
	 */
	private static byte[] progressBits;
	/**
	 * Best bankroll per level (6 rows) and gameType (3 columns); 0 means no result yet.
	 */
	private static int[][] bestTimes;
	private static int totalScore;
	/**
	 * Holds the first int of record 2, as written by saveScores.
	 */
	private static int cardLayoutX;
	/**
	 * Cursor swing in milliseconds (0..660) and its direction.
	 */
	private static int cursorOffset;
	private static int cursorDirection;
	private static int cardOffsetX;
	private static int cardOffsetY;
	private static boolean cursorInside;
	private static boolean cursorVisible;
	/**
	 * The button that updateBlinkingButton redraws every frame; blinkSlot -1 means none.
	 */
	private static String blinkLabel;
	private static int blinkSlot;
	private static int blinkStyle;
	/**
	 * In gameType 2, shows the finished hand's name and marks rank 0 cards.
	 */
	private static boolean showHint;
	/**
	 * Keeps song 1 from restarting every frame while a deal waits on countdown.
	 */
	private static boolean roundSongStarted;
	/**
	 * Song track for the payout tally: 5 after a loss, 6 after a win.
	 */
	private static int afterState;
	/**
	 * Loading cards already drawn by drawLoadingCards; -1 forces a fresh set.
	 */
	private static int loadingCardsShown;
	/**
	 * Money step per level from setBetLimit, used in handout amounts and level thresholds.
	 */
	private static int betLimit;
	private static boolean tableReady;
	/**
	 * Card numbers 0..51; only the first deckRemaining entries are still in the deck.
	 */
	private static byte[] deck;
	private static int deckRemaining;
	/**
	 * Working data written by classifyHand and classifyWildHand and read afterwards by the discard
	 * helpers.
	 */
	private static byte minRank;
	private static byte maxRank;
	private static byte[] rankCounts;
	private static byte[] suitCounts;
	/**
	 * Whether computeWager has fixed its plan for this betting round.
	 */
	private static boolean decided;
	/**
	 * Bluff decision of computeWager: -1 undecided, 1 bluffing, 0 not bluffing.
	 */
	private static int scrollY;
	/**
	 * Percent chance that the computer folds to a large bet, set by computeWager.
	 */
	private static int animationCount;
	/**
	 * dealDelay caps the computer's total stake, dealStep limits how many raises it may make, and
	 * dealIndex counts the computeWager calls in this round.
	 */
	private static int dealDelay;
	private static int dealStep;
	private static int dealIndex;
	/**
	 * Carousel slide state: flashing while a slide runs, flashStart for its start time,
	 * slideForward for its direction, and carouselIndex for the level moving to the centre.
	 */
	private static boolean flashing;
	private static long flashStart;
	private static boolean slideForward;
	private static int carouselIndex;
	/**
	 * Full-colour level thumbnails and their half-size grey copies, indexed by level.
	 */
	private static Image[] thumbs;
	private static Image[] nextThumbs;
	/**
	 * Pixel buffers kept between frames and grown only when too small.
	 */
	private static int[] fromPixels;
	private static int[] toPixels;
	private static int[] blendPixels;
	/**
	 * Widths and heights of the two thumbnails in the running slide, set by prepareSlideImages.
	 */
	private static int cardOffset;
	private static int blinkTimer;
	private static int effectTicks;
	private static int hitCount;
	/**
	 * 1-based level highlighted in the carousel.
	 */
	private static byte cursor;
	/**
	 * Level before the last carousel move. The level option menu reuses it as the 0-based option
	 * index.
	 */
	private static byte prevCursor;
	/**
	 * Step counter of stepDrawState and advanceLevelIntro.
	 */
	private static byte drawStep;
	/**
	 * Which remark drawMenuFooter shows: 0 for a level without wins, 2 for a won one.
	 */
	private static int pageStyle;
	/**
	 * Line offset of the text-box scroll, moved by handleSoftKey.
	 */
	private static byte hintState;
	/**
	 * Last result of wrapText in drawDialogText. It is true when the whole text fitted, which
	 * stops further scrolling.
	 */
	private static boolean lockHold;
	private static String titleText;
	private static String[] optionLabels;
	private static int optionCount;
	private static Image pattern;
	private static int patternId;
	private static Animation menuItemF;
	/**
	 * Makes prepareSlideImages read the two thumbnails' pixels once per slide.
	 */
	private boolean needsLoad;
	/**
	 * True while the payout gauge is running.
	 */
	private static boolean gaugeActive;
	/**
	 * Milliseconds during which keys cannot leave a result screen.
	 */
	private static int idleTimer;
	/**
	 * Set by updateTurn so that updateResultPause settles the round exactly once.
	 */
	private static boolean playingResults;
	/**
	 * Counts 2, 1, 0 in handleLevelInput, so song 3 starts on the second frame of the level
	 * screen.
	 */
	private static int lastSound;
	public boolean repaintNeeded = false;
	private static byte dealerCardCount;
	private static byte playerCardCount;
	/**
	 * In blackjack, roundWon marks a push so that no gauge plays, and roundLost marks a doubled
	 * hand, which gets one more card and then stands.
	 */
	private static boolean roundWon;
	private static boolean roundLost;
	/**
	 * Last bet choice in blackjack, restored by startBonusRound.
	 */
	private static byte savedSelection;
	/**
	 * Number of bet choices the bankroll allows, 1 to 3.
	 */
	private static byte maxBetLevel;
	/**
	 * Five distinct random cards shown while loading.
	 */
	private byte[] loadingCards = new byte[5];
	/**
	 * Pixel shift added to every card row; startBonusRound sets it to 2 and initLevel and loadGame
	 * reset it.
	 */
	private int codeLength = 0;
	/**
	 * Menu entries: label and action code. itemTotal counts the entries in use.
	 */
	private static String[] itemLabels;
	private static byte[] itemActions;
	private static byte itemTotal;
	private static int selectedItem;
	/**
	 * Selection before the last input; drawMenu compares it to spot a change.
	 */
	private static int panelY;
	/**
	 * Menu selection to restore once, on the next build; -1 means none.
	 */
	private static int selectionToRestore;
	private static int currentAction;
	/**
	 * Arrow bob offset (0..5) and its direction: 0 moves up, any other value moves down.
	 */
	private static byte bobOffset;
	private static byte bobDirection;
	/**
	 * Help section shown, where 0 is the section list. openConfirm also parks the menu selection
	 * here.
	 */
	private static int lastHint;
	/**
	 * Help scroll offset; -1 asks drawHelpScreen to start at the top.
	 */
	private static int helpScroll;
	/**
	 * -1 makes drawAboutScreen draw its page; it is 0 after that.
	 */
	private static int introPhase;
	private static boolean fullRedraw;
	private static String appVersion;
	/**
	 * Set when help is opened from the pause menu, so that leaving help returns to the round
	 * instead of the front menu.
	 */
	private static boolean inGameMenu;
	/**
	 * Ring buffer for the credits scroll, 126 by 120. drawText draws into it while drawToBuffer is
	 * set.
	 */
	private Image backImage;
	private Graphics backGraphics;
	private int creditsRow;
	private int creditsLineTop;
	private int creditsLine;
	private int creditsGap;
	public static boolean drawToBuffer;
	/**
	 * Free choice from the main menu: any level may be entered, and its level value can be changed
	 * with keys.
	 */
	private static boolean freePlay;
	/**
	 * String id of the question above a confirm menu; 0 means none.
	 */
	private static int menuPrompt;
	public boolean dirty = true;
	public boolean canScrollUp = false;
	public boolean canScrollDown = false;
	/**
	 * Set by the random quick-play item. It hides the quit item of the pause menu and skips saving
	 * the game on exit.
	 */
	public boolean skipTutorial = false;
	/**
	 * Cleared to end the program; run then calls destroyApp.
	 */
	private static boolean running;
	private static boolean initialized;
	/**
	 * Sound preference; startSong plays nothing while it is false.
	 */
	private static boolean soundOn;
	/**
	 * Enables the fixed-cards key in handleLevelInput.
	 */
	private static boolean debugMode;
	/**
	 * The 128 by 160 offscreen board that all scene code draws on; paint copies it to the screen.
	 */
	public Image offscreenImage = null;
	public Graphics canvasGraphics = null;
	/**
	 * Set by hideNotify so that case 9 of paintScreen repaints the link banner once.
	 */
	private static boolean menuNeedsRedraw;
	/**
	 * Frame clock: the time of this paint and the last, and their difference in ms, which every
	 * timer subtracts.
	 */
	private static long frameTime;
	private static long elapsedTime;
	private static int frameDelta;
	/**
	 * Incremented once per paint; used for frame-count blinks.
	 */
	public static int menuBlinkTimer;
	/**
	 * System font used only by drawStringOutline and its centring; all other text uses sprite
	 * glyphs.
	 */
	private static Font font;
	/**
	 * Set by redrawScreen when the table backdrop is painted. updateCurrentScene clears it every
	 * frame, and drawScoreboard draws only while it is set.
	 */
	private static boolean hudVisible;
	/**
	 * Set by hideNotify. drawMenu then moves a yes/no menu off its first item once.
	 */
	public static boolean skipFirstItem;
	public static boolean effectsOn;
	/**
	 * True after the first answer to the sound question. From then on, song 0 plays at the menu.
	 */
	public static boolean soundAnswered;
	private static int[] translucentPixels;
	private static int[] shadePixels;
	/**
	 * currentScene picks the updater in updateCurrentScene: 1 splash, 2 menu, 3 play, 6 about, 7
	 * help, 10 links. sceneStep is the step inside that scene, and returnScene is the step
	 * loadMainMenuStep ends on.
	 */
	private static byte currentScene;
	private static byte returnScene;
	private static byte sceneStep;
	/**
	 * Placeholder for an empty soft key; setSoftKeys never adds it to the canvas.
	 */
	private static Command blankCommand;
	private static Command backCommand;
	private static Command selectCommand;
	private static Command nextCommand;
	private static Command pauseCommand;
	private static Command menuCommand;
	private static Command pageBackCommand;
	private static Command helpCommand;
	/**
	 * Commands currently shown on the left and right soft keys, painted by paint.
	 */
	private static Command leftKeyCommand;
	private static Command rightKeyCommand;

	static {
		short[][] ss = {null, null};
		currentFont = -1;
		tokenPos = 0;
		tokenStart = 0;
		showSoftKeys = true;
		dirtyFooter = false;
		phase = -1;
		// -1 means menu action 10 has no saved mode to restore.
		cardFlags = -1;
		idleCycle = -1;
		// Eleven entries, so blackjack hands can hold up to 11 cards.
		dealerShown = new int[11];
		dealerTarget = new int[11];
		playerShown = new int[11];
		playerTarget = new int[11];
		lastBubbleText = "";
		backgroundFrame = -1;
		bubbleTexts = new String[4];
		bubbleY = new int[4];
		inputText = new String[4];
		progressBits = new byte[7];
		bestTimes = new int[6][3];
		cursorDirection = 1;
		blinkSlot = -1;
		blinkStyle = -1;
		showHint = false;
		afterState = -1;
		loadingCardsShown = -1;
		deck = new byte[52];
		rankCounts = new byte[13];
		suitCounts = new byte[4];
		flashing = false;
		flashStart = 0L;
		slideForward = false;
		carouselIndex = 0;
		thumbs = null;
		nextThumbs = null;
		fromPixels = null;
		toPixels = null;
		blendPixels = null;
		cardOffset = -1;
		blinkTimer = -1;
		effectTicks = -1;
		hitCount = -1;
		cursor = 1;
		pageStyle = -1;
		optionLabels = new String[3];
		patternId = -1;
		gaugeActive = false;
		lastSound = 0;
		savedSelection = 1;
		itemLabels = new String[10];
		itemActions = new byte[10];
		selectedItem = 0;
		selectionToRestore = -1;
		helpScroll = -1;
		introPhase = -1;
		fullRedraw = true;
		running = true;
		initialized = false;
		soundOn = false;
		frameTime = 0L;
		elapsedTime = 0L;
		menuBlinkTimer = 0;
		// Face 32, style 1 and size 16 are the MIDP monospace, bold and large constants.
		font = Font.getFont(32, 1, 16);
		skipFirstItem = false;
		effectsOn = true;
		soundAnswered = false;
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
		// The commands stay null until start calls createCommands, which needs string table 50
		// loaded.
		blankCommand = null;
		backCommand = null;
		selectCommand = null;
		nextCommand = null;
		pauseCommand = null;
		menuCommand = null;
		pageBackCommand = null;
		helpCommand = null;
		leftKeyCommand = null;
		rightKeyCommand = null;
	}

	/**
	 * State 5 makes the first handleInput load the links and images.
	 */
	private void setDimensions(int width, int height) {
		this.screenWidth = width;
		this.screenHeight = height;
		// Room for two pending masks; a third press before the next frame is dropped.
		this.keyQueue = new int[2];
		this.keyQueueLength = 0;
		exiting = false;

		// The link screen restarts from its loading state every time this runs.
		linkScreenState = 5;
		this.frameCount = 0;
	}

	private void queueCommand(int commandCode) {
		// Math.abs folds game-action codes onto small codes: -5 and 5 both give 16384, and the
		// digit key 53 gives 32.
		pushKeyEntry(keyCodeToMask(Math.abs(commandCode)), false);
	}

	private void paintScreen(Graphics g) {

		// take the next queued key mask for this frame
		frameKeys = pollKey();

		++frameCount;

		graphics = g;

		// Resets the clip, since other drawing on the board leaves smaller clips behind.
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		switch (this.linkScreenState) {
			case 1:
			{
				drawBackdrop();
				// Banner 3 is drawn from the top edge; the other banners are centred.
				if (linkIndex == 3) {
					graphics.drawImage(getImage(41 + linkIndex), this.screenWidth >> 1, 3, Graphics.HCENTER | Graphics.TOP);
				} else {
					graphics.drawImage(getImage(41 + linkIndex), this.screenWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				}
				// Arrows sit at mid height and move inward with bobOffset, 0..5 pixels.
				int lly = this.screenHeight >> 1;
				updateBobOffset();
				// A pressed arrow image (47 or 49) shows for one frame, and the flag is cleared
				// right here.
				if (leftArrowPressed) {
					graphics.drawImage(getImage(47), 1 + bobOffset, lly, Graphics.LEFT | Graphics.VCENTER);
					this.leftArrowPressed = false;
				} else {
					graphics.drawImage(getImage(46), 1 + bobOffset, lly, Graphics.LEFT | Graphics.VCENTER);
				}
				if (rightArrowPressed) {
					graphics.drawImage(getImage(49), this.screenWidth - 2 - bobOffset, lly, Graphics.RIGHT | Graphics.VCENTER);
					this.rightArrowPressed = false;
				} else {
					graphics.drawImage(getImage(48), this.screenWidth - 2 - bobOffset, lly, Graphics.RIGHT | Graphics.VCENTER);
				}
				// blink the link hint every other pair of frames
				if (frameCount % 4 >> 1 == 0) {
					// Shown when frameCount % 4 is 0 or 1, since % binds before >>. The red box
					// behind the hint is centred on the fixed x 64.
					if (linkIndex <= 3 && linkUrls[linkIndex] != null) {
						if (linkIndex == 3) {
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
				// Link 3 shows infoText near the top; links 0..2 show their own infoLines entry
				// near the bottom.
				if (linkIndex == 3) {
					drawLines(infoText, 64, 56, Graphics.HCENTER | Graphics.VCENTER);
				} else if (infoLines[linkIndex] != null) {
					drawLines(infoLines[linkIndex], 64, 125, Graphics.HCENTER | Graphics.VCENTER);
				}
				// Select is offered only when the link has a URL.
				if (linkUrls[linkIndex] != null) {
					setSoftKeys(selectCommand, menuCommand);
				} else {
					setSoftKeys(blankCommand, menuCommand);
				}
				break;
			}

			case 9:
			{
				if (menuNeedsRedraw) {
					menuNeedsRedraw = false;
					dirty = true;

					g.setClip(0, 0, this.screenWidth, this.screenHeight);
					drawBackdrop();
					if (linkIndex == 3) {
						graphics.drawImage(getImage(41 + linkIndex), this.screenWidth >> 1, 3, Graphics.HCENTER | Graphics.TOP);
					} else {
						graphics.drawImage(getImage(41 + linkIndex), this.screenWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
					}
					setSoftKeys(selectCommand, blankCommand);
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

	private void handleLinkMenuInput() {

		panelY = selectedItem;
		if ((frameKeys & 0x404) != 0 || (frameKeys & 0x900) != 0 || (frameKeys & 0xc020) != 0) {

			if ((frameKeys & 0x900) != 0) {
				bobDirection = 1;

				++selectedItem;
				if (selectedItem >= itemTotal) {
					selectedItem = 0;
					return;
				}
			} else if ((frameKeys & 0x404) != 0) {
				bobDirection = -1;

				--selectedItem;
				if (selectedItem < 0) {
					selectedItem = itemTotal - 1;
					return;
				}
			} else if ((frameKeys & 0xc020) != 0) {
				currentAction = itemActions[selectedItem];
				switch (currentAction) {
					case 10: {
						if (linkUrls[linkIndex] != null) {
							setSoftKeys(selectCommand, menuCommand);
						} else {
							setSoftKeys(blankCommand, menuCommand);
						}

						syncState();
						linkScreenState = 1;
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
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		int alpha = 0xff;
		// blue gradient fading out from the middle of the screen
		for (int i = 0; i < 16; i += 1) {

			graphics.setColor(0 | alpha);

			graphics.fillRect(0, (screenHeight >> 1) + ((screenHeight >> 1) * i / 16), screenWidth, (screenHeight / 16) + 1);
			graphics.fillRect(0, (screenHeight >> 1) - ((screenHeight >> 1) * (i + 1) / 16), screenWidth, (screenHeight / 16) + 1);

			alpha -= 0x0f;
		}
	}

	private int pollKey() {

		int retVal = 0;
		if (keyQueueLength > 0 && keyQueue != null) {
			retVal = keyQueue[0];
			System.arraycopy(keyQueue, 1, keyQueue, 0, --keyQueueLength);
		}

		return retVal;
	}

	private int pushKeyEntry(int keyEntry, boolean reset) {

		if (reset) {
			keyQueueLength = 0;
		} else {
			if (keyQueueLength >= 2 || keyEntry == 0) {
				return 0;
			}
		}

		keyQueue[keyQueueLength++] = keyEntry;

		return keyEntry;
	}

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

	private boolean isExitState() {
		return (linkScreenState == 6);
	}

	private boolean isClosedState() {
		return (linkScreenState == 4);
	}

	private void initMenu() {
		itemTotal = 0;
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
					loadResources();
					System.gc();

					acquireResource(41 + linkIndex);

					loadResources();
				} catch (Throwable e) {
					System.gc();
				}
				break;
			case 6:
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

				infoLines = null;
				infoText = null;
				keyQueue = null;

				System.gc();
				for (int i = 0; i < 20; i++) {
					Thread.yield();
				}
				break;
			case 9:
				syncState();
				tableDirty = true;
				restoreRequested = true;
				fullRedraw = true;
				selectedItem = 0;
				initMenu();
				break;
			default:
				break;
		}
		// The new state is stored only after the switch, so code run inside a case still sees the
		// old linkScreenState.
		this.linkScreenState = newState;
	}

	private void handleInput() {
		switch (linkScreenState) {

			case 1:
				if ((frameKeys & 0xc020) != 0) {
					if (linkUrls[linkIndex] != null) {
						setState(3);
						return;
					}
				} else if ((frameKeys & 0x1010) != 0) {
					leftArrowPressed = true;
					linkIndex--;
					if (linkIndex < 0) {
						linkIndex = 3;
					}
					// linkIndex cycles 0..3. setState(1) swaps in banner image 41 + linkIndex, and
					// the arrow flag makes the next paint draw the pressed arrow once.
					setState(1);
					return;
				} else if ((frameKeys & 0x2040) != 0) {
					rightArrowPressed = true;
					linkIndex++;
					if (linkIndex >= 4) {
						linkIndex = 0;
					}
					setState(1);
					return;
				} else if ((frameKeys & 0x10000) != 0) {
					graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
					drawBackdrop();
					if (linkIndex == 3) {
						graphics.drawImage(getImage(41 + linkIndex), this.screenWidth >> 1, 3, Graphics.HCENTER | Graphics.TOP);
					} else {
						graphics.drawImage(getImage(41 + linkIndex), this.screenWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
					}
					setSoftKeys(selectCommand, blankCommand);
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
					// its URL null. A null URL hides the link hint and gives the blank soft
					// key.
					String[] linkProperties = {"URL-ASP2", "URL-MDPL", "URL-RF06", "URL-OPERATOR"};
					for (int i = 0; i < 4; ++i) {
						linkUrls[i] = GameMidlet.instance.getAppProperty(linkProperties[i]);
						if (linkUrls[i] != null) {
							linkUrls[i] = linkUrls[i].trim();
							if (linkUrls[i].toUpperCase().equals("NO") || linkUrls[i].length() == 0) {
								linkUrls[i] = null;
							}
						}
					}
					infoLines = new String[3];
					for (int i = 0; i < 3; ++i) {
						infoLines[i] = getString(3276952 + i);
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
				linkIndex = 0;
				setState(1);
				return;

			case 7:
			case 8:
				setState(1);
				break;

			case 9:
				handleLinkMenuInput();
				return;

			default:
				break;
		}
	}

	public static void openUrl() {
		try {
			GameMidlet.instance.platformRequest(linkUrls[linkIndex]);
		} catch (Exception e) {}
	}

	public static byte[] getBytes(int resId) {
		return (byte[]) resources[resId];
	}

	public static Image getImage(int resId) {
		return (Image) resources[resId];
	}

	// high 16 bits select the string table, low 16 bits the entry
	private static String getString(int index) {
		return ((String[]) resources[index >>> 16])[index & 0xffff];
	}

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
				retVal <<= 0x07;
				retVal |= cur & 0x7f;
			} while (cur < 0);
		} catch (Exception ignored) {}

		return retVal;
	}

	private static int countVarintBytes(int value) {
		int n = 0;
		do {
			n++;
		} while ((value >>>= 0x07) > 0);
		return n;
	}

	private static int writeInt(byte[] buf, int pos, int v) {
		buf[pos++] = (byte) (v >>> 0x18);
		buf[pos++] = (byte) (v >>> 0x10);
		buf[pos++] = (byte) (v >>> 0x08);
		buf[pos] = (byte) v;

		return 4;
	}

	private static void initResources() {
		loaderState = 1;
		resources = new Object[69];
		resourceFlags = new byte[69];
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

		if ((resourceFlags[id] & 0x1) == 0) {

			resourceFlags[id] |= 0x1;

			int t = getResourceIndex(id);

			if ((resourceFlags[id] & 0x2) == 0) {
				resourceCounts[t + 11]++;
			} else {
				resourceCounts[t + 22]--;
			}

			// mark the resource set as changed
			if (loaderState == 1) {
				loaderState = 2;
			}
		}
	}

	public static void releaseResource(int id) {

		if ((resourceFlags[id] & 0x1) != 0) {

			resourceFlags[id] &= ~0x1;

			int t = getResourceIndex(id);

			if ((resourceFlags[id] & 0x2) != 0) {
				resourceCounts[t + 22]++;
			} else {
				resourceCounts[t + 11]--;
			}

			if (loaderState == 1) {
				loaderState = 2;
			}
		}
	}

    // Frees resources marked for release, then loads the requested ones from the
    // resource group files; packed images are rebuilt into PNG data first.
    public static void loadResources() {
        // loaderState is 3 while releasing, 4 while loading and 1 when done.
        loaderState = 3;
        int index = 0;
        for (int group = 0; group < 11; group++) {
            int remaining = resourceCounts[group];
            while (resourceCounts[group + 22] > 0) {
                if ((resourceFlags[index] & 3) == 2) {
                    resources[index] = null;
                    resourceFlags[index] &= ~2;
                    resourceCounts[group + 22]--;
                }
                index++;
                remaining--;
            }
            index += remaining;
        }
        System.gc();
        loaderState = 4;
        int entry = 0;
        for (int group = 0; group < 11; group++) {
            int remaining = resourceCounts[group];
            if (resourceCounts[group + 11] > 0) {
                try {
                    final DataInputStream dataInputStream = new DataInputStream(GameCanvas.class.getResourceAsStream("/" + String.valueOf(group)));
                    while (resourceCounts[group + 11] > 0) {
                        int size = readCompressedInt(dataInputStream);
                        if ((resourceFlags[entry] & 0x3) == 0x1) {
                            int left = size;
                            int type = dataInputStream.readUnsignedByte();
                            left--;
                            switch (type) {
                                case 3: {
                                    final String[] strings = new String[readCompressedInt(dataInputStream)];
                                    for (int j = 0; j < strings.length; ++j) {
                                        byte[] bs = new byte[readCompressedInt(dataInputStream)];
                                        dataInputStream.readFully(bs);
                                        strings[j] = new String(bs);
                                    }
                                    resources[entry] = strings;
                                    break;
                                }
                                case 5: {
                                    int extraLength = readCompressedInt(dataInputStream);
                                    left -= countVarintBytes(extraLength);
                                    byte[] bs = new byte[left + extraLength];
                                    // PNG signature and IHDR header
                                    int pos = 0;
                                    pos += writeInt(bs, pos, -1991225785);
                                    pos += writeInt(bs, pos, 218765834);
                                    pos += writeInt(bs, pos, 13);
                                    pos += writeInt(bs, pos, 1229472850);
                                    int imageWidth = readCompressedInt(dataInputStream);
                                    left -= countVarintBytes(imageWidth);
                                    pos += writeInt(bs, pos, imageWidth);
                                    int imageHeight = readCompressedInt(dataInputStream);
                                    left -= countVarintBytes(imageHeight);
                                    pos += writeInt(bs, pos, imageHeight);
                                    int format = dataInputStream.readUnsignedByte();
                                    left--;
                                    bs[pos++] = (byte) (1 << (format >>> 4));
                                    int colorMode = format & 3;
                                    bs[pos++] = (byte) (colorMode == 0 ? 0 : 3);
                                    pos += 3;
                                    writeInt(bs, pos, dataInputStream.readInt());
                                    left -= 4;
                                    pos += 4;
                                    if (colorMode == 1) {
                                        pos += writeInt(bs, pos, 9);
                                        pos += writeInt(bs, pos, 1347179589);
                                        pos += 5;
                                        pos += writeInt(bs, pos, 16777215);
                                        writeInt(bs, pos, -2082615342);
                                        pos += 4;
                                    }
                                    if (colorMode == 2) {
                                        // palette stored as 4-bit RGB entries
                                        int paletteLength = dataInputStream.readUnsignedByte() * 3;
                                        left--;
                                        if (paletteLength == 0) {
                                            paletteLength = 768;
                                        }
                                        pos += writeInt(bs, pos, paletteLength);
                                        pos += writeInt(bs, pos, 1347179589);
                                        for (; paletteLength > 0; paletteLength -= 3) {
                                            int rgb = dataInputStream.readUnsignedShort();
                                            left -= 2;
                                            bs[pos++] = (byte) ((rgb >>> 8) * 255 / 15);
                                            bs[pos++] = (byte) ((rgb >>> 4 & 0xF) * 255 / 15);
                                            bs[pos++] = (byte) ((rgb & 0xF) * 255 / 15);
                                        }
                                        writeInt(bs, pos, dataInputStream.readInt());
                                        left -= 4;
                                        pos += 4;
                                    }
                                    if ((format & 0x4) != 0x0) {
                                        pos += writeInt(bs, pos, 1);
                                        pos += writeInt(bs, pos, 1951551059);
                                        pos++;
                                        writeInt(bs, pos, 1088870502);
                                        pos += 4;
                                    }
                                    int dataLength = left - 4;
                                    pos += writeInt(bs, pos, dataLength);
                                    pos += writeInt(bs, pos, 1229209940);
                                    dataInputStream.readFully(bs, pos, dataLength);
                                    pos += dataLength;
                                    writeInt(bs, pos, dataInputStream.readInt());
                                    pos += 4;
                                    pos += writeInt(bs, pos, 0);
                                    pos += writeInt(bs, pos, 1229278788);
                                    writeInt(bs, pos, -1371381630);
                                    pos += 4;
                                    resources[entry] = Image.createImage(bs, 0, pos);
                                    break;
                                }
                                default: {
                                    byte[] bs = new byte[left];
                                    dataInputStream.readFully(bs);
                                    resources[entry] = bs;
                                    break;
                                }
                            }
                            resourceFlags[entry] |= 6;
                            resourceCounts[group + 11]--;
                            System.gc();
                            Thread.yield();
                        } else {
                            dataInputStream.skipBytes(size);
                        }
                        entry++;
                        remaining--;
                    }
                    dataInputStream.close();
                    System.gc();
                } catch (Exception ex) {}
            }
            entry += remaining;
        }
        loaderState = 1;
    }

    private void clearPlaying() {
        musicStarted = false;
    }

    private static Player createPlayer(final int id) {
        Player player = null;
        final ByteArrayInputStream stream = new ByteArrayInputStream(getBytes(id));
        try {
            player = Manager.createPlayer(stream, "audio/midi");
            stream.close();
        } catch (Exception ex) {}
        return player;
    }

    private void playSong(final int track) {
        final int songId = songIdFor(track);
        prepare: {
            if (songId == -1) {
                break prepare;
            }
            if (currentSong == songId && music != null) {
                try {
                    music.stop();
                } catch (Exception ex) {
                    return;
                }
                return;
            }
            try {
                stopSong();
                if (music == null) {
                    music = createPlayer(songId);
                    music.realize();
                    music.prefetch();
                    currentSong = songId;
                }
                return;
            } catch (Exception ex2) {
                return;
            }
        }
        stopSong();
    }

    private void startSong(final int track, final boolean force) {
        // Music plays only once soundOn is set. Without force, a player already marked started
        // and still running is left alone.
        if (soundOn && track != -1) {
            if (music != null) {
                if (!force && musicStarted) {
                    if (music.getState() == Player.STARTED) {
                        return;
                    }
                    musicStarted = false;
                }
                if (music.getState() == Player.STARTED && currentSong == songIdFor(track)) {
                    return;
                }
            }
            try {
                playSong(track);
                if (music != null) {
                    musicStarted = true;
                    music.start();
                }
                return;
            } catch (Exception ex) {}
        }
    }

    private void stopSong() {
        try {
            if (music != null) {
                music.stop();
                music.close();
            }
            music = null;
            return;
        } catch (Exception ex) {}
    }

    private static void preloadSounds() {
        acquireResource(63);
        acquireResource(55);
        acquireResource(62);
        for (int i = 0; i < levelCount; ++i) {
            if (levelData[i][20] > 0) {
                acquireResource(levelData[i][20]);
            }
        }
        acquireResource(64);
        acquireResource(60);
        acquireResource(65);
        acquireResource(61);
        loadResources();
    }

    private static int songIdFor(final int track) {
        int songId = -1;
        switch (track) {
            case 0: {
                songId = 63;
                break;
            }
            case 1: {
                songId = 62;
                break;
            }
            case 2: {
                songId = 55;
                break;
            }
            case 3: {
                songId = levelData[cursor - 1][20];
                break;
            }
            case 4: {
                songId = 64;
                break;
            }
            case 5: {
                songId = 60;
                break;
            }
            case 6: {
                songId = 65;
                break;
            }
            case 7: {
                songId = 61;
                break;
            }
        }
        return songId;
    }

    // Queues a key event; bit 31 of an entry marks a release.
    private static void enqueueNote(final int bits, final int release) {
        if (delay > 0) {
            return;
        }
        actionFlags = 0;
        if ((gameTime + 1 & 0xF) == savedScore) {
            return;
        }
        if (bits > 1) {
            if (bits < 16777216) {
                colorBuffer[gameTime] = (release << 31 | bits);
                gameTime = (gameTime + 1 & 0xF);
                return;
            }
        }
    }

    private static void setSuspendTicks(final int ticks) {
        delay = ticks;
    }

    // Applies the queued key events to the pressed state and flags auto-repeat.
    private static void tickNotes(final boolean force) {
        int toggled = 0;
        boolean stop = false;
        boolean repeat = false;
        if (delay > 0) {
            --delay;
            savedScore = gameTime;
            keysPressed = 0;
            keysHeld = 0;
            actionFlags = 0;
            return;
        }
        if (keysPressed != 0) {
            actionFlags += frameDelta;
            while (actionFlags >= 400) {
                actionFlags -= 400;
                repeat = true;
            }
        }
        while (savedScore != gameTime && !stop) {
            int release = colorBuffer[savedScore] >>> 31;
            int bits = colorBuffer[savedScore] & 0x7FFFFFFF;
            if ((toggled & bits) != 0 && !force) {
                if (release == 1) {
                    if (((keysPressed ^ toggled) & bits) == 0) {
                        toggled ^= bits;
                    }
                    savedScore = (savedScore + 1 & 0xF);
                    continue;
                }
                int next;
                for (next = savedScore + 1 & 0xF; next != gameTime && colorBuffer[next] != colorBuffer[savedScore]; next = (next + 1 & 0xF)) {
                }
                if (next == gameTime) {
                    stop = true;
                    continue;
                }
                savedScore = (savedScore + 1 & 0xF);
                continue;
            }
            if (((keysPressed ^ toggled) & bits) != (release == 1 ? bits : 0)) {
                toggled ^= bits;
            }
            savedScore = (savedScore + 1 & 0xF);
        }
        keysHeld = keysPressed;
        keysPressed ^= toggled;
        if (repeat) {
            keysHeld = (~keysPressed);
        }
    }

    private static int keyToBit(final int keyCode) {
        switch (keyCode) {
            default: {
                return 1;
            }
            case -1: {
                return 262144;
            }
            case -2: {
                return 2097152;
            }
            case -3: {
                return 524288;
            }
            case -4: {
                return 1048576;
            }
            case -5: {
                return 4194304;
            }
            case -6: {
                return 32768;
            }
            case -7: {
                return 65536;
            }
            case 42: {
                return 4096;
            }
            case 35: {
                return 2048;
            }
            case 57: {
                return 1024;
            }
            case 56: {
                return 512;
            }
            case 55: {
                return 256;
            }
            case 54: {
                return 128;
            }
            case 53: {
                return 64;
            }
            case 52: {
                return 32;
            }
            case 51: {
                return 16;
            }
            case 50: {
                return 8;
            }
            case 49: {
                return 4;
            }
            case 48: {
                return 2;
            }
        }
    }

    public static int readShortLe(final byte[] array, final int offset) {
        return ((array[offset] & 0xFF) << 0) + ((array[offset + 1] & 0xFF) << 8);
    }

    private static int readIntBe(final byte[] array, final int offset) {
        return ((array[offset] & 0xFF) << 24) + ((array[offset + 1] & 0xFF) << 16) + ((array[offset + 2] & 0xFF) << 8) + ((array[offset + 3] & 0xFF) << 0);
    }

    private static int countSeparators(final String s) {
        int count = 0;
        final byte[] bytes = s.getBytes();
        for (int i = 0; i < bytes.length; ++i) {
            if (bytes[i] == 124) {
                ++count;
            }
        }
        return count;
    }

    // Returns the next '|'-separated piece of s, or null after the last one.
    private static String nextToken(final String s) {
        // Parsing state lives in the static tokenPos and tokenStart. Callers set tokenPos to
        // 0 to start over, and only one string can be split at a time. Example: "a||b" gives "a",
        // "", "b", then null; "a|" gives "a", "", then null.
        if (tokenPos == 0) {
            tokenStart = 0;
        }
        if (tokenStart == -1) {
            return null;
        }
        String substring = null;
        boolean found = false;
        final byte[] bytes = s.getBytes();
        tokenPos = tokenStart;
        while (tokenPos < bytes.length) {
            if (bytes[tokenPos] == 124) {
                found = true;
                break;
            }
            ++tokenPos;
        }
        if (found) {
            if (tokenPos - tokenStart == 0) {
                substring = "";
                tokenStart = tokenPos + 1;
                // With a leading '|', tokenPos would otherwise stay 0, and the next call would
                // restart from the beginning and return the same empty piece forever.
                ++tokenPos;
            } else {
                substring = s.substring(tokenStart, tokenPos);
                tokenStart = tokenPos + 1;
            }
        } else {
            substring = s.substring(tokenStart, bytes.length);
            tokenStart = -1;
        }
        return substring;
    }

    private int measureText(final String s) {
        int widest = 0;
        tokenPos = 0;
        String nextToken;
        while ((nextToken = nextToken(s)) != null) {
            final int textWidth;
            if ((textWidth = textWidth(nextToken)) > widest) {
                widest = textWidth;
            }
        }
        return widest;
    }

    private int drawLines(final String s, int x, int y, int font) {
        int lines = 0;
        tokenPos = 0;
        String nextToken;
        while ((nextToken = nextToken(s)) != null) {
            drawTextCentered(nextToken, x, y, font);
            font = currentFont;
            y += lineSpacing + 1;
            ++lines;
        }
        return lines;
    }

    private int drawTextCentered(final String s, final int x, final int y, final int font) {
        final int textWidth = textWidth(s);
        drawText(s, x - (textWidth >> 1), y, font);
        return textWidth;
    }

    private static void setFont(final int currentFont) {
        if (GameCanvas.currentFont == currentFont) {
            return;
        }
        GameCanvas.currentFont = currentFont;
        if (GameCanvas.currentFont == 0) {
            SpriteSheet.setImage(2, GameCanvas.cardImages[0]);
        } else if (GameCanvas.currentFont == 1) {
            SpriteSheet.setImage(2, GameCanvas.cardImages[1]);
        } else if (GameCanvas.currentFont == 2) {
            SpriteSheet.setImage(2, GameCanvas.cardImages[2]);
        } else {
            SpriteSheet.setImage(2, GameCanvas.cardImages[3]);
        }
    }

    // '_' followed by a digit switches the font, '|' starts a new line.
    private void drawText(final String s, final int x, final int y, final int font) {
        Graphics target;
        if (drawToBuffer) {
            target = backGraphics;
        } else {
            target = canvasGraphics;
        }
        int offsetX = 0;
        int offsetY = 0;
        setFont(font);
        final byte[] bytes = s.getBytes();
        for (int i = 0; i < bytes.length; ++i) {
            if (bytes[i] < 128) {
                if (bytes[i] == 95) {
                    if (++i >= bytes.length) {
                        return;
                    }
                    switch (bytes[i]) {
                        default: {
                            setFont(0);
                            break;
                        }
                        case 49: {
                            setFont(1);
                            break;
                        }
                        case 50: {
                            setFont(2);
                            break;
                        }
                        case 51: {
                            setFont(3);
                            break;
                        }
                    }
                } else if (bytes[i] == 124) {
                    offsetX = 0;
                    offsetY += lineSpacing;
                } else {
                    byte glyph;
                    if ((glyph = charWidthTable[bytes[i] & 0xFF]) != 99) {
                        int shift;
                        if (glyph >= 36 && glyph < 39 || (glyph > 56 && glyph < 76) || glyph == 77 || glyph == 80 || glyph == 81) {
                            shift = -1;
                        } else {
                            shift = 0;
                        }
                        SpriteSheet.drawFrame(2, glyph, x + offsetX, y + offsetY + shift, 0, target);
                        offsetX += SpriteSheet.partX(2, glyph) + charSpacing;
                    } else {
                        offsetX += spaceWidth;
                    }
                }
            }
        }
    }

    private static int textWidth(final String s) {
        int width = 0;
        final byte[] bytes = s.getBytes();
        for (int i = 0; i < bytes.length; ++i) {
            if (bytes[i] != 95) {
                byte glyph;
                if ((glyph = charWidthTable[bytes[i] & 0xFF]) != 99) {
                    width += SpriteSheet.partX(2, glyph) + charSpacing;
                } else {
                    width += spaceWidth;
                }
            } else {
                ++i;
            }
        }
        return width;
    }

    private static void setTextMetrics(final int spacing, final int space, final int line) {
        charSpacing = (byte)spacing;
        spaceWidth = (byte)space;
        lineSpacing = (byte)line;
    }

    private static void resetTextMetrics() {
        charSpacing = 0;
        spaceWidth = 2;
        lineSpacing = 8;
    }

    // Word-wraps s into lines drawn centred at x 64, skipping the first skipLines
    // lines; '#' forces a line break. Returns false when the text ran past maxHeight.
    private boolean wrapText(final String s, final int x, int y, final int maxWidth, final int maxHeight, final int skipLines, final int font) {
        final int bottom = y + maxHeight;
        int slots = 0;
        if (s.length() == 0) {
            return true;
        }
        final byte[] bytes;
        for (int i = (bytes = s.getBytes()).length - 1; i >= 0; --i) {
            if (bytes[i] == 124) {
                bytes[i] = 32;
                ++slots;
            } else if (bytes[i] == 32) {
                ++slots;
            } else if (bytes[i] == 35) {
                slots += 2;
            }
        }
        if (bytes[bytes.length - 1] != 32) {
            ++slots;
        }
        final String flatText = new String(bytes);
        if (slots == 0) {
            return true;
        }
        // three ints per word: first index (-1 for a forced break), last index, width
        final int[] words = new int[slots * 3];
        int inWord = 0;
        int pos = 0;
        int wordCount = 0;
        for (int j = 0; j < bytes.length; ++j) {
            if (bytes[j] != 32) {
                if (bytes[j] != 35) {
                    if (inWord == 0) {
                        words[pos] = j;
                        inWord = 1;
                    }
                    continue;
                }
            }
            if (inWord == 1) {
                words[pos + 1] = j - 1;
                pos += 3;
                ++wordCount;
                inWord = 0;
            }
            if (bytes[j] == 35) {
                words[pos] = -1;
                pos += 3;
                ++wordCount;
            }
        }
        if (inWord != 0) {
            words[pos + 1] = bytes.length - 1;
            ++wordCount;
        }
        for (int k = 0; k < wordCount; ++k) {
            final int base = k * 3;
            int wordWidth = 0;
            if (words[base] != -1) {
                for (int l = words[base]; l <= words[base + 1]; ++l) {
                    byte glyph;
                    if ((glyph = charWidthTable[bytes[l] & 0xFF]) != 99) {
                        wordWidth += SpriteSheet.partX(2, glyph);
                        wordWidth += 0;
                    } else {
                        wordWidth += 0;
                    }
                }
            }
            words[base + 2] = wordWidth;
        }
        String line = "";
        int lineWords = 0;
        int lineIndex = 0;
        int lineWidth = 0;
        int breaks = 0;
        int drawFont;
        if (font == -1) {
            drawFont = 0;
        } else {
            drawFont = font;
        }
        for (int w = 0; w < wordCount; ++w) {
            final int base = w * 3;
            if (words[base] == -1) {
                ++breaks;
                lineWidth = maxWidth + 1;
            } else if (lineWidth + ((lineWords + 1) * 1 + 1) + words[base + 2] < maxWidth) {
                lineWidth += words[base + 2];
                String prefix;
                if (lineWords > 0) {
                    prefix = new StringBuffer().append(line).append(" ").toString();
                } else {
                    prefix = "";
                }
                line = new StringBuffer().append(prefix).append(flatText.substring(words[base], words[base + 1] + 1)).toString();
                ++lineWords;
            } else {
                if (lineIndex >= skipLines) {
                    if (lineWords == 0) {
                        resetTextMetrics();
                        drawTextCentered(flatText.substring(words[base], words[base + 1] + 1), 64, y, drawFont);
                    } else {
                        resetTextMetrics();
                        drawTextCentered(line, 64, y, drawFont);
                        --w;
                    }
                    for (; breaks > 1; --breaks) {
                        y += 10;
                    }
                    y += 10;
                    if (y + 7 >= bottom) {
                        resetTextMetrics();
                        return false;
                    }
                } else {
                    --w;
                }
                breaks = 0;
                lineWidth = 0;
                lineWords = 0;
                ++lineIndex;
            }
        }
        if (lineWidth > 0) {
            resetTextMetrics();
            drawTextCentered(line, 64, y, drawFont);
        }
        return true;
    }

    private void loadFonts() {
        if (cardImages[0] == null) {
            acquireResource(2);
            acquireResource(34);
            loadResources();
            cardImages[0] = getImage(34);
            SpriteSheet.load(getBytes(2), -1);
            releaseResource(34);
            releaseResource(2);
            acquireResource(35);
            loadResources();
            cardImages[1] = getImage(35);
            acquireResource(37);
            loadResources();
            cardImages[2] = getImage(37);
            acquireResource(36);
            loadResources();
            cardImages[3] = getImage(36);
            resetTextMetrics();
        }
    }

    // Replaces spaces with '|' so that no line is wider than maxWidth.
    private static String wrapString(final String s, final int maxWidth) {
        final byte[] bytes = new StringBuffer().append(s).append(" ").toString().getBytes();
        int breakAt = -1;
        int lineWidth = 0;
        int wordWidth = 0;
        for (int i = 0; i < bytes.length; ++i) {
            if (bytes[i] == 124) {
                lineWidth = (wordWidth = 0);
                breakAt = -1;
            } else if (bytes[i] == 95) {
                ++i;
            } else {
                byte glyph;
                if ((glyph = charWidthTable[bytes[i] & 0xFF]) != 99) {
                    wordWidth += SpriteSheet.partX(2, glyph) + charSpacing;
                } else if (breakAt + 1 == i) {
                    ++breakAt;
                } else if (lineWidth + spaceWidth + wordWidth > maxWidth) {
                    if (breakAt < 0) {
                        while (bytes[i] != 32 && i < bytes.length) {
                            ++i;
                        }
                        if (i >= bytes.length) {
                            continue;
                        }
                        breakAt = i;
                    }
                    bytes[breakAt] = 124;
                    breakAt = -1;
                    lineWidth = spaceWidth + wordWidth;
                    wordWidth = 0;
                } else {
                    breakAt = i;
                    lineWidth += spaceWidth + wordWidth;
                    wordWidth = 0;
                }
            }
        }
        return new String(bytes);
    }

    private static String insertLineBreak(final String s) {
        final int length = s.length();
        if (s.indexOf(124) == -1 && length > 15) {
            final int index;
            if ((index = s.indexOf(32, length / 2 - 3)) == -1) {
                return s;
            }
            return String.valueOf(new StringBuffer().append(s.substring(0, index)).append("|").toString()) + s.substring(index + 1);
        } else {
            return s;
        }
    }

    private static void initDeck() {
        deckRemaining = 52;
        for (int i = deckRemaining - 1; i >= 0; --i) {
            deck[i] = (byte)i;
        }
    }

    private static int drawCard() {
        final int pick = Math.abs(GameCanvas.random.nextInt()) % deckRemaining;
        final byte card = GameCanvas.deck[pick];
        if (pick < deckRemaining - 1) {
            GameCanvas.deck[pick] = GameCanvas.deck[deckRemaining - 1];
        }
        --deckRemaining;
        return card;
    }

    private static int rankOf(final int card) {
        return card % 13;
    }

    private static int suitOf(final int card) {
        return card / 13;
    }

    private void sortByRank(final int[] array) {
        boolean swapped = true;
        while (swapped) {
            swapped = false;
            for (int i = 0; i < array.length - 1; ++i) {
                if (rankOf(array[i]) - rankOf(array[i + 1]) > 0) {
                    final int tmp = array[i];
                    array[i] = array[i + 1];
                    array[i + 1] = tmp;
                    swapped = true;
                }
            }
        }
    }

    // Scores a five-card hand: category * 1000000 plus a tie-break value.
    private int classifyHand(int[] hand) {
        boolean flush = false;
        boolean straight = true;
        boolean quad = false;
        int quadRank = 0;
        boolean trip = false;
        int tripRank = 0;
        int[] pairRanks = {0, 0};
        int pairCount = 0;
        minRank = 100;
        maxRank = 0;
        for (int r = 0; r < 13; r++) {
            rankCounts[r] = 0;
        }
        for (int s = 0; s < 4; s++) {
            suitCounts[s] = 0;
        }
        for (int c = 0; c < 5; c++) {
            int rank = rankOf(hand[c]);
            int suit = suitOf(hand[c]);
            rankCounts[rank]++;
            suitCounts[suit]++;
            if (rank < minRank) {
                minRank = (byte) rank;
            }
            if (rank > maxRank) {
                maxRank = (byte) rank;
            }
        }
        int last = -1;
        for (int s = 0; s < 4; s++) {
            if (suitCounts[s] == 5) {
                flush = true;
            }
        }
        for (int r = 0; r < 13; r++) {
            switch (rankCounts[r]) {
                case 1:
                    if (last == -1 && straight) {
                        last = r;
                    } else if (r == last + 1) {
                        last = r;
                    } else {
                        straight = false;
                    }
                    break;
                case 2:
                    straight = false;
                    pairRanks[pairCount] = r;
                    pairCount++;
                    break;
                case 3:
                    straight = false;
                    trip = true;
                    tripRank = r;
                    break;
                case 4:
                    straight = false;
                    quad = true;
                    quadRank = r;
                    break;
            }
        }
        if (straight && flush && maxRank == 12) {
            return 9000000;
        }
        if (straight && flush) {
            return 8000000 + maxRank;
        }
        if (quad) {
            return 7000000 + quadRank;
        }
        if (trip && pairCount == 1) {
            return 6000000 + tripRank;
        }
        if (flush) {
            return 5000000 + encodeHand(hand);
        }
        if (straight) {
            return 4000000 + maxRank;
        }
        if (trip) {
            return 3000000 + tripRank;
        }
        if (pairCount == 2) {
            if (pairRanks[0] > pairRanks[1]) {
                return 2000000 + (pairRanks[0] * 13) + pairRanks[1];
            }
            return 2000000 + (pairRanks[1] * 13) + pairRanks[0];
        } else if (pairCount == 1) {
            return 1000000 + encodeHandExcluding(hand, pairRanks[0]);
        } else {
            return 0 + encodeHand(hand);
        }
    }

    // Scores a hand in which cards of rank 0 are wild; returns the category only.
    private int classifyWildHand(int[] hand) {
        boolean flush = false;
        boolean straight = true;
        boolean fiveKind = false;
        boolean quad = false;
        boolean trip = false;
        int pairCount = 0;
        int[] pairRanks = {0, 0};
        minRank = 100;
        maxRank = 0;
        for (int r = 0; r < 13; r++) {
            rankCounts[r] = 0;
        }
        for (int s = 0; s < 4; s++) {
            suitCounts[s] = 0;
        }
        for (int c = 0; c < 5; c++) {
            int rank = rankOf(hand[c]);
            int suit = suitOf(hand[c]);
            rankCounts[rank]++;
            if (rank > 0) {
                suitCounts[suit]++;
                if (rank < minRank) {
                    minRank = (byte) rank;
                }
                if (rank > maxRank) {
                    maxRank = (byte) rank;
                }
            }
        }
        int last = -1;
        byte wild = rankCounts[0];
        for (int gaps = 0, r = 1; r < 13; r++) {
            switch (rankCounts[r]) {
                case 1:
                    if (last == -1 && straight) {
                        last = r;
                        break;
                    }
                    if (r == last + 1) {
                        last = r;
                        break;
                    }
                    if ((gaps += r - (last + 1)) > wild) {
                        straight = false;
                        break;
                    }
                    last = r;
                    break;
                case 2:
                    straight = false;
                    pairRanks[pairCount] = r;
                    pairCount++;
                    break;
                case 3:
                    straight = false;
                    trip = true;
                    break;
                case 4:
                    straight = false;
                    quad = true;
                    break;
            }
        }
        for (int s = 0; s < 4; s++) {
            if (suitCounts[s] == 5 || suitCounts[s] + wild == 5) {
                flush = true;
            }
        }
        if (wild > 0) {
            int kicker = 1;
            if (quad) {
                kicker = 4;
            } else if (trip) {
                kicker = 3;
            } else if (pairCount > 0) {
                kicker = 2;
            }
            int total;
            switch (total = kicker + wild) {
                case 3:
                    trip = true;
                    if (pairCount > 0) {
                        pairCount--;
                    }
                    break;
                case 4:
                    quad = true;
                    break;
                case 5:
                    fiveKind = true;
                    break;
            }
        }
        if (straight && flush && maxRank == 12 && wild == 0) {
            return 9000000;
        }
        if (wild == 4) {
            return 8750000;
        }
        // minRank 8 or more means every natural card lies in 8..12, so the wilds complete the same
        // top run as maxRank 12 (J Q K and two wilds are 10 J Q K A).
        if (straight && flush && (maxRank == 12 || minRank >= 8)) {
            return 8500000;
        }
        if (fiveKind) {
            return 8250000;
        }
        if (straight && flush) {
            return 8000000;
        }
        if (quad) {
            return 7000000;
        }
        if (trip && pairCount == 1) {
            return 6000000;
        }
        if (flush) {
            return 5000000;
        }
        if (straight) {
            return 4000000;
        }
        if (trip) {
            return 3000000;
        }
        if (pairCount == 2) {
            return 2000000;
        }
        return 0;
    }

    private int findFourKicker(int[] hand) {
        for (int s = 0; s < 4; s++) {
            if (suitCounts[s] == 4) {
                for (int c = 0; c < 5; c++) {
                    if (suitOf(hand[c]) != s) {
                        return c;
                    }
                }
            }
        }
        return -1;
    }

    private int[] pairKickers(int[] hand) {
        int[] kickers = new int[3];
        int pairRank = -1;
        int n = 0;
        for (int r = 0; r < 13; r++) {
            if (rankCounts[r] == 2) {
                pairRank = r;
                break;
            }
        }
        for (int c = 0; c < 5; c++) {
            if (rankOf(hand[c]) != pairRank) {
                kickers[n] = c;
                n++;
            }
        }
        return kickers;
    }

    private int[] tripKickers(int[] hand) {
        int[] kickers = new int[2];
        int tripRank = -1;
        int n = 0;
        for (int r = 0; r < 13; r++) {
            if (rankCounts[r] == 3) {
                tripRank = r;
                break;
            }
        }
        for (int c = 0; c < 5; c++) {
            if (rankOf(hand[c]) != tripRank) {
                kickers[n] = c;
                n++;
            }
        }
        return kickers;
    }

    private int singleIndex(int[] hand) {
        int single = -1;
        for (int r = 0; r < 13; r++) {
            if (rankCounts[r] == 1) {
                single = r;
                break;
            }
        }
        for (int c = 0; c < 5; c++) {
            if (rankOf(hand[c]) == single) {
                return c;
            }
        }
        return 0;
    }

    private int straightIndex(int[] hand) {
        int low;
        int high = low = -1;
        int run = 0;
        boolean gap = false;
        boolean ace = false;
        int pick = -1;
        for (int r = 0; r < 13; r++) {
            if (high == -1) {
                if (rankCounts[r] > 0) {
                    if (rankCounts[r] > 1) {
                        ace = true;
                        pick = r;
                    }
                    low = r;
                    high = r;
                    run++;
                }
            } else if (rankCounts[r] > 0) {
                if (rankCounts[r] > 1) {
                    ace = true;
                    pick = r;
                }
                if (r == high + 1) {
                    high = r;
                    run++;
                } else if (run == 1 && !gap) {
                    pick = high;
                    gap = true;
                    high = r;
                    low = r;
                } else {
                    if (run != 4) {
                        pick = -1;
                        break;
                    }
                    pick = r;
                }
            }
        }
        if (pick == -1 && (!ace || run != 4)) {
            return -1;
        }
        if (run == 4 && low != 0 && high != 12) {
            for (int c = 0; c < 5; c++) {
                if (rankOf(hand[c]) == pick) {
                    return c;
                }
            }
            return pick;
        }
        return -1;
    }

    private int flushIndex(int[] hand) {
        if (rankCounts[0] != 0 && rankCounts[1] != 0 && rankCounts[2] != 0 && rankCounts[3] != 0) {
            for (int c = 0; c < 5; c++) {
                if (rankOf(hand[c]) > 3) {
                    return c;
                }
            }
            for (int r = 0; r < 4; r++) {
                if (rankCounts[r] > 1) {
                    for (int c = 0; c < 5; c++) {
                        if (rankOf(hand[c]) == r) {
                            return c;
                        }
                    }
                }
            }
        } else if (rankCounts[9] != 0 && rankCounts[10] != 0 && rankCounts[11] != 0 && rankCounts[12] != 0) {
            for (int c = 0; c < 5; c++) {
                if (rankOf(hand[c]) < 9) {
                    return c;
                }
            }
            for (int r = 9; r < 13; r++) {
                if (rankCounts[r] > 1) {
                    for (int c = 0; c < 5; c++) {
                        if (rankOf(hand[c]) == r) {
                            return c;
                        }
                    }
                }
            }
        } else {
            int top = -1;
            int gaps = 0;
            int present = 0;
            boolean found = false;
            for (int r = 0; r < 13; r++) {
                if (rankCounts[r] > 0) {
                    if (!found) {
                        top = r;
                    }
                    present++;
                    found = true;
                } else if (found && ++gaps > 1 && present < 4) {
                    return -1;
                }
            }
            for (int c = 0; c < 5; c++) {
                if (rankOf(hand[c]) == top) {
                    return c;
                }
            }
        }
        return -1;
    }

    private void replaceCard(int[] hand, int index) {
        hand[index] = drawCard();
    }

    private static void resetDeal(int mode) {
        if (mode == 9) {
            scrollY = -1;
        }
        decided = false;
        dealStep = 0;
        dealIndex = 0;
    }

    // Decides the opponent's next raise: 10, 25, 50 or 100, otherwise 0 or -1.
    private static int computeWager(int value, int flag, int streak) {
        if (streak < 0) {
            streak = 0;
        }
        int spread = levelData[levelIndex][17];
        int half = levelData[levelIndex][17] >> 1;
        if (spread == 0) {
            spread = 1;
        }
        if (half == 0) {
            half = 1;
        }
        if (!decided) {
            int category;
            int bias = Math.abs((category = value - value % 1000000) / 1000000 - 5);
            int scale;
            if (value < 4000000) {
                scale = 16;
            } else {
                scale = 50;
            }
            int base = value * scale / 9000000 + 1;
            decided = true;
            if (scrollY == -1) {
                scrollY = Math.abs(random.nextInt()) % 60 < levelData[levelIndex][15] + bias ? 1 : 0;
            }
            if (scrollY == 1) {
                if (category < 4000000) {
                    dealDelay = (base + half + Math.abs(random.nextInt()) % half + bias) * 20;
                    dealStep = spread + 1;
                } else {
                    dealDelay = (base + half + Math.abs(random.nextInt()) % half - bias) * 20;
                    if (dealDelay < 100) {
                        dealDelay = 100;
                    }
                    dealStep = Math.abs(random.nextInt()) % spread + 1;
                }
            } else {
                dealDelay = (base + half + Math.abs(random.nextInt()) % half) * 20;
                dealStep = half + 1;
            }
            animationCount = 60 + levelData[levelIndex][16] * -4;
            animationCount -= category / 1000000 * 8;
            if (animationCount < 0) {
                animationCount = 0;
            }
        }
        int roll;
        if ((roll = Math.abs(random.nextInt()) % (spread * 12)) < 10) {
            roll = 10;
        }
        if (streak >= 100) {
            if (Math.abs(random.nextInt()) % 100 < animationCount) {
                roll = -1;
            }
        } else if (streak >= 50) {
            if (Math.abs(random.nextInt()) % 100 < animationCount >> 1) {
                roll = -1;
            }
            if (roll == -1 && streak < Math.abs(random.nextInt()) % (bet - streak)) {
                roll = 0;
            }
        }
        if (roll > 0) {
            if (flag == 0 && Math.abs(random.nextInt()) % 100 < animationCount) {
                if (streak == 0) {
                    animationCount *= 2;
                    roll = 0;
                } else {
                    roll = -1;
                }
            } else if (dealIndex >= dealStep) {
                roll = 0;
            } else if (flag + streak > dealDelay) {
                roll = 0;
            }
        }
        dealIndex++;
        if (roll > 0) {
            if (roll < streak) {
                roll += streak;
            }
            if (roll <= 15) {
                return 10;
            } else if (roll <= 45) {
                return 25;
            } else if (roll <= 90) {
                return 50;
            } else {
                return 100;
            }
        }
        return roll;
    }

    private int chooseDiscards(int[] hand) {
        sortByRank(hand);
        int category;
        int kind = (category = classifyHand(hand)) % 1000000;
        int group;
        switch (group = category - kind) {
            case 0:
            case 1000000:
                int discards = 0;
                int quadIndex;
                if ((quadIndex = findFourKicker(hand)) != -1) {
                    replaceCard(hand, quadIndex);
                    discards = 1;
                } else {
                    int straightIndex;
                    if ((straightIndex = straightIndex(hand)) != -1) {
                        replaceCard(hand, straightIndex);
                        discards = 1;
                    } else {
                        int flushIndex;
                        if ((flushIndex = flushIndex(hand)) != -1) {
                            replaceCard(hand, flushIndex);
                            discards = 1;
                        } else {
                            if (group == 1000000) {
                                int[] kickers = pairKickers(hand);
                                int count = 3;
                                if (scrollY == 1) {
                                    count = Math.abs(random.nextInt()) % 3;
                                }
                                for (int k = 0; k < count; k++) {
                                    replaceCard(hand, kickers[k]);
                                }
                                return count;
                            }
                            if (scrollY == 0 || Math.abs(random.nextInt()) % 10 < levelData[levelIndex][15]) {
                                for (int c = 0; c < 5; c++) {
                                    if (rankOf(hand[c]) < 9) {
                                        discards++;
                                        replaceCard(hand, c);
                                    }
                                }
                            }
                        }
                    }
                }
                return discards;
            case 2000000:
                replaceCard(hand, singleIndex(hand));
                return 1;
            case 3000000:
                int[] kickers = tripKickers(hand);
                replaceCard(hand, kickers[0]);
                replaceCard(hand, kickers[1]);
                return 2;
        }
        return 0;
    }

    private int encodeHand(int[] hand) {
        int value = 0;
        int place = 1;
        for (int c = 0; c < hand.length; c++) {
            value += rankOf(hand[c]) * place;
            place *= 13;
        }
        return value;
    }

    private int encodeHandExcluding(int[] hand, int rank) {
        int value = 0;
        int place = 1;
        for (int c = 0; c < hand.length; c++) {
            if (rankOf(hand[c]) != rank) {
                value += rankOf(hand[c]) * place;
                place *= 13;
            }
        }
        int result;
        return result = value + rank * place;
    }

    private void releaseCaches(boolean keep) {
        confirmSelection();
        if (!keep) {
            releaseAll();
        }
        loadResources();
        System.gc();
    }

    // Scales src into dst, moving each opaque pixel toward grey by blendNum / blendDen.
    private static void blendRegion(int[] src, int srcW, int srcH, int[] dst, int dstW, int dstH, int blendNum, int blendDen) {
        for (int y = 0; y < dstH; y++) {
            int srcRow = y * srcH / dstH;
            int dstRow = y * dstW;
            for (int x = 0; x < dstW; x++) {
                int pixel;
                if (((pixel = src[x * srcW / dstW + srcRow * srcW]) & ~0xffffff) == 0) {
                    dst[x + dstRow] = 0;
                } else {
                    int red = (pixel & 0xff0000) >> 16;
                    int green = (pixel & 0xff00) >> 8;
                    int blue = pixel & 0xff;
                    int gray = (red + green + blue) / 3;
                    dst[x + dstRow] = 0xff000000 | ((red + (gray - red) * blendNum / blendDen) << 16) | ((green + (gray - green) *
                            blendNum / blendDen) << 8) | (blue + (gray - blue) * blendNum / blendDen);
                }
            }
        }
    }

    private static void releaseAll() {
        if (levelData != null) {
            for (int i = 0; i < levelCount; i++) {
                releaseResource(levelData[i][0]);
            }
        }
        if (deckView != null) {
            deckView.release();
            deckView = null;
            loadResources();
        }
        System.gc();
    }

    private static void loadBonusImages(int mask) {
        if ((mask & 1) != 0 && menuItemF == null) {
            acquireResource(27);
            loadResources();
            acquireResource(26);
            loadResources();
            acquireResource(29);
            loadResources();
            acquireResource(28);
            loadResources();
            thumbs = new Image[levelCount];
            nextThumbs = new Image[levelCount];
            // Only slots 0 to 3 are filled, so the loop below relies on levelCount being at most
            // 4.
            thumbs[2] = getImage(28);
            thumbs[1] = getImage(29);
            thumbs[3] = getImage(26);
            thumbs[0] = getImage(27);
            for (int index = 0; index < levelCount; index++) {
                int width = thumbs[index].getWidth();
                int height = thumbs[index].getHeight();
                if (fromPixels == null || fromPixels.length < width * height) {
                    fromPixels = new int[width * height];
                }
                if (toPixels == null || toPixels.length < width / 2 * (height / 2)) {
                    toPixels = new int[width / 2 * (height / 2)];
                }
                thumbs[index].getRGB(fromPixels, 0, width, 0, 0, width, height);
                blendRegion(fromPixels, width, height, toPixels, width / 2, height / 2, 1, 1);
                nextThumbs[index] = Image.createRGBImage(toPixels, width / 2, height / 2, true);
            }
        }
        if ((mask & 2) != 0) {
            acquireResource(30);
            loadResources();
        }
        System.gc();
    }

    private static void confirmSelection() {
        nextThumbs = null;
        thumbs = null;
        blendPixels = null;
        toPixels = null;
        fromPixels = null;
        if (menuItemF != null) {
            menuItemF.release();
            menuItemF = null;
            System.gc();
        }
        releaseResource(27);
        releaseResource(26);
        releaseResource(29);
        releaseResource(28);
        releaseResource(30);
        loadResources();
    }

    private void restartGame() {
        stopSong();
        stopSong();
        startSong(7, true);
        releaseResource(52);
        loadResources();
        releaseCaches(false);
        setScene(2, 0);
        syncState();
    }

    private void goBack() {
        stopSong();
        stopSong();
        releaseAll();
        releasePattern();
        syncState();
        cursor = (byte) (levelIndex + 1);
        sceneStep = 3;
    }

    /**
     * phase rises by one after each call and case 1 also sets it to 2, so calls run 1, 3, 4 (no
     * work), then 5. drawLoadingCards gets phase before the increment.
     */
    private void stepPhase() {
        switch (phase) {
            case 1:
                // cursor is 1-based; handleMenuInput stores levelIndex + 1.
                levelIndex = cursor - 1;
                setupLevel();
                boolean justUnlocked = true;
                if (levelIndex > 0) {
                    justUnlocked = progressBits[levelIndex] == 0 && progressBits[levelIndex - 1] > 0;
                }
                if (progressBits[levelIndex] > 0) {
                    minLevel = 0;
                } else if (justUnlocked) {
                    minLevel = progressBits[6];
                } else {
                    minLevel = (byte) levelData[levelIndex][13];
                }
                countdown = -10;
                if (minLevel < levelData[levelIndex][13]) {
                    showMessage(0, getString(3276845), -1);
                } else {
                    showMessage(0, getString(3276846), -1);
                }
                phase = 2;
                break;
            case 3:
                loadLevelAssets(levelIndex, 6);
                break;
            case 5:
                levelNumber = (byte) levelData[levelIndex][13];
                sceneStep = 7;
                dirtyFlags = 513;
                tableDirty = true;
                returnScreen = 0;
                prevMode = 3;
                lastSound = 2;
                break;
        }
        drawLoadingCards(phase);
        phase++;
    }

    /**
     * Sets up the level chosen in the free choice: no bubble left over from an earlier screen.
     */
    private static void setupLevel() {
        clearRound();
    }

    private void stepDrawState() {
        menuBlinkTimer = 0;
        switch (drawStep) {
            case 0:
                reloadImage();
                syncState();
                resetSceneFlags();
                drawLoadingCards(0);
                break;
            case 1:
                drawLoadingCards(1);
                acquireResource(52);
                loadResources();
                break;
            case 3:
                drawLoadingCards(2);
                loadBonusImages(1);
                break;
            case 4:
                drawLoadingCards(3);
                loadBonusImages(2);
                break;
            case 5:
                drawLoadingCards(5);
                break;
            case 6:
                if (hasSaveRecord(1)) {
                    cursor = (byte) (readRecord(1)[1] + 1);
                }
                currentAction = -1;
                sceneStep = 5;
                drawStep = 0;
                bobOffset = 0;
                drawSlideTransition();
                break;
        }
        // drawStep stops advancing once sceneStep is 5, and step 6 also resets it to 0. Step 2 has
        // no case, so one call passes without work.
        if (sceneStep != 5) {
            drawStep++;
        }
    }

    private void handleGameInput() {
        // enable the inputs for the cancel/select buttons
        setSoftKeys(selectCommand, backCommand);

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

                sceneStep = 5;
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

                sceneStep = 5;
            }

            // select the current item
            else if ((keysPressed & ~keysHeld & 0x408040) != 0) {

                // a level can be entered once the one before it has progress
                if (freePlay || cursor == 1 || progressBits[cursor - 2] > 0) {

                    confirmSelection();

                    if (!freePlay) {
                        // the selected level is the one stored in the save record
                        if (hasSaveRecord(1) && readRecord(1)[1] == cursor - 1) {
                            setScene(3, 1);
                        } else {
                            sceneStep = 8;
                        }
                    } else {
                        phase = 0;
                        sceneStep = 6;
                    }

                    prevCursor = 0;
                    finishSelection();
                    return;
                }
            }

            else {
                // cancel & return to the title menu
                if ((keysPressed & ~keysHeld & 0x10000) != 0) {
                    setSuspendTicks(10);
                    restartGame();
                    return;
                }

                changedInput = false;
            }

            if (changedInput) {
                startSong(7, true);
                return;
            }

        } else {
            drawLevelCard(cursor - 1);
        }
    }

    /**
     * The select cue that the other keys of the carousel play too.
     */
    private void finishSelection() {
        startSong(7, true);
    }

    private void updateTimers() {
        // the slide animation lasts one second
        if (flashing && frameTime - flashStart >= 1000L) {
            flashing = false;
        }
        if (!flashing) {
            sceneStep = 4;
        }
        drawSlideTransition();
    }

    private void advanceLevelIntro() {

        levelIndex = cursor - 1;

        // load the level step by step, one step per call
        switch (drawStep) {

            case 1:
                loadPattern(levelData[levelIndex][19]);
                break;

            case 2:
                loadLevelAssets(levelIndex, 4);
                break;

            case 3:
                loadLevelAssets(levelIndex, 1);
                break;

            case 4:
                loadLevelAssets(levelIndex, 2);
                deckView.setPosition(
                    levelData[levelIndex][4] + (128 - getImage(levelData[levelIndex][0]).getWidth()),
                    levelData[levelIndex][5]
                );
                break;

            default:
                break;
        }

        drawStep++;

        if (drawStep <= 6) {
            drawLoadingCards(drawStep - 1);
            return;
        }

        drawStep = 0;

        if (progressBits[levelIndex] == 0) {
            pageStyle = 0;
        } else {
            pageStyle = 2;
        }

        sceneStep = 9;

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

            // handleSoftKey returns true for left or right. In that case back and confirm are skipped
            // and only the info page is redrawn.
            if (!handleSoftKey()) {

                // go back to the level list menu
                if ((keysPressed & ~keysHeld & 0x10000) != 0) {
                    goBack();
                    return;
                }

                switch (pageStyle) {
                    case 0:
                    case 2:
                        sceneStep = 10;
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

        boolean hasToken2 = progressBits[levelCount >> 1] > 0;

        // set the title of the description box
        titleText = getString(3276881);

        pageStyle = 2;

        // create the menu items
        optionLabels[0] = getString(3276858);
        // optionCount bounds the cursor wrap in handleLevelMenuInput. All three labels are still drawn.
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

        sceneStep = 11;
    }

    private void handleLevelMenuInput() {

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

                prevCursor = (byte) ((prevCursor + (optionCount - 1)) % optionCount);
            }

            // start the level
            else if ((keysPressed & ~keysHeld & 0x408040) != 0) {

                stopSong();
                stopSong();

                // the chosen option sets the mode that will be launched
                gameType = prevCursor;

                newRecord = false;
                firstWin = false;

                releaseCaches(true);

                setScene(3, 0);

                return;
            }
        }

        // redraw the menu options
        drawOptionMenu();
    }

    private static boolean handleSoftKey() {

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
        canvasGraphics.setClip(0, 0, BOARD_W, BOARD_H);

        // draw the name of the level
        drawTextCentered("_0" + getString(levelData[level][21]), 64, 9, 0);

        drawTextCentered("_2" + levelData[cursor - 1][14] + " " + getString(3276866), 64, 25, 0);

        if (!freePlay) {

            // total width of the difficulty graphic
            int starsWidth = SpriteSheet.partX(1, 6) * levelData[cursor - 1][18];

            int strikeWidth = textWidth(getString(3276867));
            int rankStarX = 128 - (starsWidth + strikeWidth + 5) >> 1;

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

    private static int wrapIndex(int value, int size) {
        if (value < 0) {
            return size - -value % size;
        }
        return value % size;
    }

    private void prepareSlideImages() {
        if (!needsLoad) {
            return;
        }
        int curIdx;
        int nextIdx;
        if (slideForward) {
            curIdx = wrapIndex(carouselIndex - 1, levelCount);
            nextIdx = carouselIndex;
        } else {
            curIdx = carouselIndex;
            nextIdx = wrapIndex(carouselIndex + 1, levelCount);
        }
        cardOffset = thumbs[curIdx].getWidth();
        blinkTimer = thumbs[curIdx].getHeight();
        effectTicks = thumbs[nextIdx].getWidth();
        hitCount = thumbs[nextIdx].getHeight();
        int maxW = Math.max(cardOffset, effectTicks);
        int maxH = Math.max(blinkTimer, hitCount);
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

    private static int lerp(int from, int to, int t, int duration) {
        return from + (to - from) * t / duration;
    }

    private void drawSlideTransition() {
        canvasGraphics.setClip(0, 0, BOARD_W, BOARD_H);
        canvasGraphics.drawImage(getImage(30), 0, 0, Graphics.TOP | Graphics.LEFT);

        if (flashing) {
            prepareSlideImages();
            int elapsed = (int) (frameTime - flashStart);

            if (slideForward) {
                int dx = lerp(0, -47, elapsed, 1000);

                // the old center image shrinks, the new one grows
                int w1 = lerp(cardOffset, cardOffset / 2, elapsed, 1000);
                int h1 = lerp(blinkTimer, blinkTimer / 2, elapsed, 1000);
                blendRegion(fromPixels, cardOffset, blinkTimer, blendPixels, w1, h1, elapsed, 1000);
                Image imgA = Image.createRGBImage(blendPixels, w1, h1, true);
                canvasGraphics.drawImage(imgA, 64 + dx - imgA.getWidth() / 2, 108 - h1, 0);

                int w2 = lerp(effectTicks / 2, effectTicks, elapsed, 1000);
                int h2 = lerp(hitCount / 2, hitCount, elapsed, 1000);
                blendRegion(toPixels, effectTicks, hitCount, blendPixels, w2, h2, 1000 - elapsed, 1000);
                Image imgB = Image.createRGBImage(blendPixels, w2, h2, true);
                canvasGraphics.drawImage(imgB, 111 + dx - imgB.getWidth() / 2, 108 - h2, 0);

                Image imgC = nextThumbs[wrapIndex(carouselIndex - 2, levelCount)];
                canvasGraphics.drawImage(imgC, dx - imgC.getWidth() / 2 + 17, 108 - imgC.getHeight(), 0);

                Image imgD = nextThumbs[wrapIndex(carouselIndex + 1, levelCount)];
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
                canvasGraphics.drawImage(imgC, -30 + dx - imgC.getWidth() / 2, 108 - imgC.getHeight(), 0);

                Image imgD = nextThumbs[wrapIndex(carouselIndex + 2, levelCount)];
                canvasGraphics.drawImage(imgD, 111 + dx - imgD.getWidth() / 2, 108 - imgD.getHeight(), 0);
            }
        } else {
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
        if (!freePlay && cursor != 1 && progressBits[cursor - 2] <= 0) {
            drawTextCentered(getString(3276862), 64, 127, frameTime % 660L < 330L ? 0 : 1);
        }
    }

    private void drawLevelInfo() {
        canvasGraphics.setClip(0, 0, BOARD_W, BOARD_H);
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
            drawText(value, (columnX == 66 ? 128 : 64 + stringOfs) - width - 2, y, 0);

            y += 9;
        }
    }

    // shows a short remark about the state of the current level
    private void drawMenuFooter() {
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
        canvasGraphics.setClip(0, 0, BOARD_W, BOARD_H);
        canvasGraphics.setColor(0);
        fillBackground(0, 98, 128, 45);

        drawDialogText(getString(dialogueTextId), 98, 126, 45, 1);

        resetTextMetrics();

        dirtyFooter = true;

        // refresh the softkeys
        setSoftKeys(nextCommand, backCommand);
    }

    private void drawOptionMenu() {

        int maxWidth = 0;
        int currentOptionEndY = 0;
        int startY = 98;

        // clear the description box
        if (sceneStep == 10) {
            fillBackground(0, 96, 128, 47);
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

        setCursor(64 - (maxWidth >> 1), currentOptionEndY + 8, false);

        showCursor();

        dirtyFooter = true;

        // refresh the softkeys
        setSoftKeys(selectCommand, backCommand);
    }

    // loads the level table, the level progress and the best results
    private void loadLevelData() {

        // unload the data of the old levels
        levelData = (int[][]) null;

        acquireResource(66);
        loadResources();

        byte[] levelDocument = getBytes(66);

        // the first byte holds the level count
        int offset = 1;

        levelCount = levelDocument[0];

        levelData = new int[levelCount][29];

        for (int level = 0; level < levelCount; level++) {
            // Each level record is 3 ints, 2 bytes, 2 ints, 11 bytes and 2 ints, which is 41
            // bytes. The document therefore holds 1 + 41 * loaderState bytes. Columns 3, 22, 24 and
            // 28 are not read from it.
            levelData[level][0] = readIntBe(levelDocument, offset); offset += 4;
            levelData[level][1] = readIntBe(levelDocument, offset); offset += 4;
            levelData[level][2] = readIntBe(levelDocument, offset); offset += 4;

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
            for (int j = 0; j < 6; j++) {
                progressBits[j] = 0;
            }
            progressBits[6] = (byte) levelData[0][13];
        }

        // restore the best results
        if (hasSaveRecord(2)) {
            byte[] recordData = readRecord(2);
            int recordOffset = 0;
            cardLayoutX = readIntBe(recordData, 0);
            recordOffset += 4;
            for (int i = 0; i < 6; i++) {
                for (int j = 0; j < 3; j++) {
                    bestTimes[i][j] = readIntBe(recordData, recordOffset);
                    recordOffset += 4;
                }
            }
        } else {
            cardLayoutX = 0;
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
    private void drawDirtyLayers() {
        if ((dirtyFlags & 1) != 0) {
            redrawScreen();
        }
        if ((dirtyFlags & 2) != 0) {
            // Flag 2 draws the columns at fixed speed 5, and flag 4 draws them at the current
            // cardsDealt.
            drawCardRow(playerCards, playerShown, playerTarget, 92, 5);
        }
        if ((dirtyFlags & 4) != 0) {
            drawCardRow(playerCards, playerShown, playerTarget, 92, cardsDealt);
        }
        if ((dirtyFlags & 0x10) != 0) {
            drawHandOptions();
        }
        if ((dirtyFlags & 0x40) != 0) {
            drawStatusPanel();
        }
        if ((dirtyFlags & 0x80) != 0) {
            drawBetButtons();
        }
        if ((dirtyFlags & 0x400) != 0) {
            canvasGraphics.setClip(0, 0, BOARD_W, BOARD_H);
            int y = 84;
            for (int line = 0; line < inputLength; line++) {
                if (inputText[line] != null) {
                    drawTextCentered(inputText[line], 64, y, 0);
                }
                y += 9;
            }
            if (gameMode == 15) {
                buttonPanel.setPosition(12, 135);
                buttonPanel.paintFrame(4, canvasGraphics);
                drawTextCentered("_0" + getString(3276915), 64, 134, 0);
            }
        }
        if ((dirtyFlags & 8) != 0) {
            drawTable();
        }
        if (gameMode != 1 || sceneStep == 7) {
            drawDealerStatus();
        }
        drawnFlags = dirtyFlags;
    }

    private void handleSubMenuInput() {
        if (cardFlipping) {
            tableDirty = true;
            cardFlipping = false;
        }
        if (pendingMode == 11 && (keysPressed & ~keysHeld) != 0) {
            if ((keysPressed & ~keysHeld & 0x80020) != 0) {
                selectedOption--;
                if (selectedOption < 1) {
                    selectedOption = 6;
                }
                drawSelector();
            }
            if ((keysPressed & ~keysHeld & 0x100080) != 0) {
                selectedOption++;
                if (selectedOption > 6) {
                    selectedOption = 1;
                }
                drawSelector();
            }
        }
        // wait until everything has reached its target
        for (int i = 0; i < 5; i++) {
            if (dealerShown[i] != dealerTarget[i]) {
                return;
            }
        }
        for (int i = 0; i < 5; i++) {
            if (playerShown[i] != playerTarget[i]) {
                return;
            }
        }
        if (countdown == 0) {
            tableDirty = true;
            prevMode = gameMode;
            gameMode = pendingMode;
        }
    }

    private void updateLevelTimer() {
        if (countdown == 0) {
            clearRound();
            // dealTimer is exactly 200 only on the frame after a speed step. There, the backdrop
            // bit is dropped and a full redraw is requested.
            if (dealTimer == 200) {
                dirtyFlags &= ~1;
                drawnFlags = dirtyFlags;
                tableDirty = true;
            }
            // raise the speed each time the timer runs out
            if (dealTimer <= 0) {
                if (cardsDealt < 5) {
                    cardsDealt++;
                    dealTimer = 200;
                }
            } else {
                dealTimer -= frameDelta;
            }
            if (cardFlipping) {
                tableDirty = true;
                cardFlipping = false;
            }
            for (int i = 0; i < 5; i++) {
                if (playerShown[i] != playerTarget[i]) {
                    return;
                }
            }
            dealerTotal = classifyHand(dealerCards);
            if (dealerTotal < 1000000) {
                showCharacterFrame(2, 2500, false);
            }
            if (dealerTotal > 3000000) {
                showCharacterFrame(1, 2000, false);
            }
            prevMode = gameMode;
            gameMode = pendingMode;
            return;
        }
        // While countdown is non-zero the menu is inactive, and song 1 starts once per roundSongStarted
        // reset.
        menuHandler.register(false);
        if (!roundSongStarted) {
            startSong(1, true);
            roundSongStarted = true;
        }
    }

    /******************************************
    COMPUTER PLAYS
    *******************************************/
    private void startGame() {
        setSoftKeys(pauseCommand, menuCommand);

        // Playing on after the win: chips are unlimited
        if (playOn == 1) {
            chips = 1000000;
        }

        // Both sides must afford the ante of 10
        if (chips >= 10 && bankroll >= 10) {
            if ((handoutFlags & 4) == 0) {
                handoutFlags = 0;
            }
            handoutFlags &= ~4;
            if (roundSongStarted) {
                roundSongStarted = false;
            }

            // Reset money counters
            bonusTarget = 0;
            bonusPayout = 0;
            bonusCredits = 0;
            bonusStage = 0;
            bet = 20;
            currentLevel = levelNumber;
            chips -= 10;
            losses = 10;
            pendingBid = -1;
            bankroll -= 10;
            pot = 10;

            setSpreadStyle(3);

            // Build and shuffle deck
            initDeck();

            clearRound();
            for (int i = 0; i < 5; i++) {
                dealerCards[i] = drawCard();
                playerCards[i] = drawCard();
            }

            // Alternate who opens the round
            if (opener == 2) {
                opener = 1;
                betUnit = 1;
            } else {
                opener = 2;
                betUnit = 2;
            }

            waitingResult = false;
            finishing = false;
            setPhase(1);
            showCharacterFrame(0, 0, true);
            showMessage(0, getString(3276918), -1);

            dirtyFlags = 0x45;
            drawnFlags = 0;
            countdown = 1500;
            stateTimer = 0;
            dealTimer = 200;
            cardsDealt = 0;
            gameMode = 4;
            pendingMode = 9;
            warned = false;
        } else {
            // Not enough funds: hand out extra money before the next round
            handoutFlags = 0;

            if (chips < 10) {
                handoutFlags |= 6;
                chipHandouts++;
                // Example: bonusLevel 0, betLimit 0 and chipHandouts raised to 1 give 150. The
                // increment must come first, because the amount uses the new count.
                chips += 100 + (bonusLevel + chipHandouts) * 50 + betLimit;
                showMessage(0, getString(3276929) + "$" + (100 + (bonusLevel + chipHandouts) * 50 + betLimit) + "", -1);
            }

            if (bankroll < 10) {
                handoutFlags |= 5;
                bankrollHandouts++;
                bankroll += 300;
                showMessage(0, getString(3276946), -1);
            }

            dirtyFlags = 0x45;
            drawnFlags = 0;
            countdown = 1500;

            // pendingMode holds the mode to enter after the message, as pauseGame does.
            pendingMode = 8;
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
                    if ((keysPressed & ~keysHeld) != 0 || countdown == 0) {
                        countdown = 0;
                        finishing = true;
                    }

                } else {
                    int action = 0;
                    boolean doubledDown = warned;
                    int preSelection = -1;
                    int betAmount = losses - pot;
                    boolean checkChosen = false;
                    boolean foldChosen = false;

                    showCursor();

                    if (pendingCost == 0) {
                        // Menu entries 1..6; selectedOption is the current selection

                        // UP
                        if ((keysPressed & ~keysHeld & 0x80020) != 0) {
                            if (selectedOption == 1) {
                                selectedOption = 6;
                            } else {
                                selectedOption--;
                            }
                        }

                        // DOWN
                        if ((keysPressed & ~keysHeld & 0x100080) != 0) {
                            if (selectedOption == 6) {
                                selectedOption = 1;
                            } else {
                                selectedOption++;
                            }
                        }

                        // LEFT
                        if ((keysPressed & ~keysHeld & 0x40008) != 0) {
                            selectedOption = (byte) ((selectedOption + 9) % 6);
                            if (selectedOption == 0) {
                                selectedOption = 6;
                            }
                        }

                        // RIGHT
                        if ((keysPressed & ~keysHeld & 0x200200) != 0) {
                            selectedOption = (byte) ((selectedOption + 3) % 6);
                            if (selectedOption == 0) {
                                selectedOption = 6;
                            }
                        }

                        // CONFIRM
                        if ((keysPressed & ~keysHeld & 0x400040) != 0) {
                            switch (selectedOption) {
                                case 1: checkChosen = true;  break;
                                case 2: foldChosen = true;   break;
                                case 3: preSelection = 10;   break;
                                case 4: preSelection = 25;   break;
                                case 5: preSelection = 50;   break;
                                case 6: preSelection = 100;  break;
                                default: break;
                            }
                        }

                        // A confirm press always clears bit 0x80 of drawnFlags, whatever entry is
                        // selected.
                        if ((keysPressed & ~keysHeld & 0x400040) != 0) {
                            drawnFlags &= ~0x80;
                        }

                        if (checkChosen) {
                            clearRound();
                            if (opener == 1 && !warned) {
                                showMessage(0, getString(3276940) + getString(3276922), -1);
                                warned = true;
                                countdown = 2000;
                                betUnit = 2;
                                tableDirty = true;
                            } else {
                                if (!tryCharge(1, betAmount)) {
                                    pendingCost = -betAmount;
                                    pauseGame();
                                    return;
                                }
                                if (gameMode == 10) {
                                    showMessage(0, getString(3276943), -1);
                                } else {
                                    showMessage(0, getString(3276944), -1);
                                }
                                countdown = 2000;
                                finishing = true;
                            }
                            startSong(7, true);
                        }

                        if (foldChosen) {
                            beginNameEntry(1);
                        }

                        if (preSelection != -1) {
                            if (preSelection == 100) {
                                showCharacterFrame(6, 2000, true);
                            }
                            if (!tryCharge(1, preSelection + betAmount)) {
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
                            tryCharge(1, preSelection + betAmount);
                            action = 1;
                        } else {
                            tryCharge(1, -pendingCost);
                            if (gameMode == 10) {
                                showMessage(0, getString(3276943), -1);
                            } else {
                                showMessage(0, getString(3276944), -1);
                            }
                            countdown = 2000;
                            finishing = true;
                            startSong(7, true);
                        }

                        pendingCost = 0;
                        tableDirty      = true;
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
                        countdown = 1500;
                    }
                }

            } else {
                // Opponent's turn
                syncState();

                if (countdown > 0) {
                    return;
                }

                tableDirty = true;

                dealerTotal = classifyHand(dealerCards);

                int penalty;

                if (pendingBid == -1) {
                    penalty = computeWager(dealerTotal, losses, pot - losses);
                } else {
                    // A bid saved by a paused charge replaces a fresh computeWager call; -1 means
                    // none is saved.
                    penalty = pendingBid;
                    pendingBid = -1;
                }

                if (penalty != -1 && !warned) {
                    if (dealerTotal < 1000000) {
                        showCharacterFrame(2, 2500, false);
                    }

                    if (dealerTotal > 3000000) {
                        showCharacterFrame(1, 2000, false);
                    }
                }

                if (penalty == -1) {
                    // Opponent folds
                    beginNameEntry(2);
                    showCharacterFrame(2, 0, true);

                } else if (penalty > 0) {
                    // Opponent raises
                    int finalBid = penalty;

                    if (warned) {
                        showMessage(0, getString(3276925) + " " + "$" + finalBid + "" + "." + getString(3276921), -1);
                    } else {
                        showMessage(0, getString(3276924) + " " + "$" + finalBid + "" + "." + getString(3276921), -1);
                    }

                    if (pot - losses > 0) {
                        finalBid += pot - losses;
                    }

                    if (!tryCharge(2, finalBid)) {
                        pendingBid = finalBid - (pot - losses);
                        pauseGame();
                        return;
                    }

                    betUnit = 1;

                } else if (!warned && opener == 2) {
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
                        // computeWager.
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
                    countdown = 2000;
                    betUnit = 1;
                }
            }
        }

        if (countdown > 0) {
            syncState();
            return;
        }

        if (finishing && countdown == 0) {
            clearRound();
            syncState();

            if (gameMode == 10) {
                int scoreStringSelector;
                if ((scoreStringSelector = chooseDiscards(dealerCards))
                    == 0) {
                    showMessage(0, getString(3276935), -1);
                } else if (scoreStringSelector == 1) {
                    showMessage(0, getString(3276932), -1);
                } else {
                    showMessage(0, getString(3276933) + scoreStringSelector + getString(3276934), -1);
                }

                tableDirty = true;
            }

            if (gameMode == 10) {
                playSong(2);
            }

            gameMode = 11;
            selectedOption = 1;
            waitingResult = false;
            finishing = false;
        }
    }

    /**
     * Entry to the first betting round.
     */
     private void handleBust() {
        warned = false;
        selectedOption = 1;

        if (prevMode == 4) {
            // When opener is 2, the round waits for the message timer; otherwise mode 10
            // starts at once.
            if (opener == 2) {
                tableDirty = true;
                clearDealerCards();
                showMessage(0, getString(3276919), -1);
                countdown = 2000;
            } else {
                tableDirty = true;
                clearDealerCards();
                showMessage(0, getString(3276920), -1);
                gameMode = 10;
            }
            prevMode = 0;

        } else if (countdown == 0) {
            playSong(7);
            gameMode = 10;
        }

        resetDeal(9);
        return;
    }

    /**
     * The opponent's cards stay face-down through the betting.
     */
    private static void clearDealerCards() {
        faceDownRows(2, true);
    }
    /**
     * Entry to the second betting round.
     */
    private void handleStand() {
        warned = false;
        finishing = false;
        selectedOption = 1;

        if (prevMode == 3) {
            dirtyFlags = 0x2C1;

            if (opener == 2) {
                showMessage(0, getString(3276919), -1);
                countdown = 2000;
            } else {
                showMessage(0, getString(3276920), -1);
                gameMode = 13;
            }
            prevMode = 0;

        } else if (countdown == 0) {
            playSong(7);
            gameMode = 13;
        }

        resetDeal(12);
        return;
    }

    /**
     * Runs the betting turn and, once it is over, scores both hands.
     */
    private void updateTurn() {
        playTurn();
        if (gameMode == 11) {
            sortByRank(playerCards);
            sortByRank(dealerCards);
            playerTotal = classifyHand(playerCards);
            dealerTotal = classifyHand(dealerCards);
            clearRound();
            repaintNeeded = true;
            dirtyFlags = 0x49;
            setPhase(3);
            countdown = 1500;
            stateTimer = 0;
            gameMode = 3;
            pendingMode = 14;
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
        if (playerTarget[index] == 1) {
            playerTarget[index] = 0;
        } else {
            playerTarget[index] = 1;
        }

        startSong(2, true);

        if (gameType == 0) {
            stateTimer = 0;
            gameMode = 3;
            pendingMode = 11;
        } else {
            stateTimer = 0;
            gameMode = 3;
            pendingMode = 11;
        }
    }

    /**
     * Card exchange menu: cards 1-5 toggle held, entry 6 deals.
     */
    private void updateBetMenu() {
        if (gameType == 0) {
            dirtyFlags = 0x51;
        } else {
            dirtyFlags = 0x45;
        }
        syncState();

        if (!finishing) {
            if ((keysPressed & ~keysHeld) != 0) {
                // DOWN
                if ((keysPressed & ~keysHeld & 0x100080) != 0) {
                    if (selectedOption < 6) {
                        selectedOption++;
                    } else {
                        selectedOption = 1;
                    }
                }

                // UP
                if ((keysPressed & ~keysHeld & 0x80020) != 0) {
                    if (selectedOption > 1) {
                        selectedOption--;
                    } else {
                        selectedOption = 6;
                    }
                }

                // RIGHT: jump to DEAL
                if ((keysPressed & ~keysHeld & 0x200200) != 0) {
                    selectedOption = 6;
                }

                // LEFT: from DEAL go to card 3
                if ((keysPressed & ~keysHeld & 0x40008) != 0 && selectedOption == 6) {
                    selectedOption = 3;
                }
            }

            // CONFIRM / FIRE
            boolean dealPressed = false;
            if ((keysPressed & ~keysHeld & 0x400040) != 0) {
                if (selectedOption != 6) {
                    toggleHeld(selectedOption - 1);
                } else {
                    dealPressed = true;
                }
                tableDirty = true;
            }

            if (dealPressed) {
                clearRound();
                syncState();
                tableDirty = true;
                finishing = true;
                countdown = 2000;
                startSong(7, true);
            } else {
                if (gameType == 2) {
                    showMessage(0, getString(3276880), -1);
                }
                showCursor();
            }
        }

        if (finishing && countdown == 0) {
            tableDirty = true;
            syncState();

            // Replace every card that is not held
            for (int d = 0; d < 5; d++) {
                if (playerTarget[d] == 0) {
                    playerCards[d] = drawCard();
                    playerTarget[d] = 1;
                }
            }
            betUnit = opener;

            if (gameType == 0) {
                stateTimer = 0;
                gameMode = 3;
                pendingMode = 12;
            } else {
                stateTimer = 0;
                gameMode = 3;
                pendingMode = 12;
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
        tableDirty = true;

        bonusTarget = bet;
        bet = 0;

        startSong(afterState, true);

        return;
    }

    /**
     * Payout tally screen; any key or the timeout skips it.
     */
    private void updatePayoutScreen() {
        if (prevMode != 15) {
            prevMode = 15;
            startBonusTally();
            gaugeActive = true;
            dirtyFlags = 0x441;
            countdown = 5000;
            idleTimer = 600;
        }

        if ((keysPressed & ~keysHeld) != 0 || (countdown <= 0 && bonusTarget <= 0)) {
            clearRound();
            bonusTarget = 0;
            bonusPayout = 0;
            bonusCredits = 0;
            bonusStage = 0;
            bet = 0;
            // pendingMode was set by settleRound or pauseGame to the mode that follows.
            gameMode = pendingMode;
            gaugeActive = false;
            return;
        }

        if (gaugeActive) {
            boolean mismatch = bonusTarget > 0 || prevBet != bonusTarget;
            tableDirty = mismatch;

            if (!gauge.isAtEnd()) {
                tableDirty = true;
                gauge.register(false);
                return;
            }

            gauge.register(false);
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
            countdown = 5000;

            if (repaintNeeded) {
                repaintNeeded = false;
                countdown = 5000;
            }
        }

        dirtyFlags = 0x49;
        prevMode = 14;

        if (((keysPressed & ~keysHeld) != 0 || countdown <= 0) && idleTimer <= 0) {
            clearRound();
            gameMode = 15;
        }

        return;
    }

    /**
     * Score comparison after a round, then level change or the next round.
     */
    private void updateDealAnimation() {
        dirtyFlags = 0x241;

        if (needsRedraw) {
            // Opponent is broke
            if (bankroll <= 0) {
                needsRedraw = false;
                dirtyFlags = 1;
                resetSavedGame();
                setScene(3, 14);
                return;
            }

            if (playerTotal != dealerTotal) {
                if (playerTotal > dealerTotal) {
                    showMessage(0, getString(3276930), -1);
                } else {
                    showMessage(0, getString(3276931), -1);
                }
                tableDirty = true;
                playerTotal = dealerTotal;
                countdown = 3000;
                idleTimer = 2000;
            }
        } else {
            countdown = 0;
        }

        if (((keysPressed & ~keysHeld) != 0 || countdown <= 0) && idleTimer <= 0) {
            tableDirty = true;
            bonusTarget = 0;
            clearRound();

            faceDownRows(1, true);
            faceDownRows(2, true);

            if (needsRedraw) {
                needsRedraw = false;
                showCharacterFrame(0, 0, true);

                if (levelNumber > currentLevel) {
                    if (currentLevel == 0) {
                        startSong(3, true);
                    } else {
                        startSong(4, true);
                    }
                }

                minLevel = levelNumber;
                countdown = 900;
                dirtyFlags = 1;
                gameMode = 5;
            } else {
                saveGame();
                playSong(1);
                dirtyFlags = 0x45;
                cardsDealt = 0;
                gameMode = 8;
                drawnFlags = 0;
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
        setSoftKeys(nextCommand, blankCommand);
        advanceLevel();

        if ((keysPressed & ~keysHeld) == 0) {
            return;
        }

        if (levelNumber != currentLevel) {
            tableDirty = true;
        }

        levelNumber = currentLevel;
        savedScore = gameTime;

        keysPressed = 0;
        keysHeld = 0;
        actionFlags = 0;
        faceDownRows(2, true);
        faceDownRows(1, true);

        dirtyFlags = 1;
        drawnFlags = 0;
        cardsDealt = 0;
        gameMode = 8;

        if (levelNumber == 0) {
            resetSavedGame();
            resetCounters();
            countdown = 5000;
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
        stopSong();
        dirtyFlags = 1;
        tableDirty = true;
        restoreRequested = true;
        setScene(2, 4);
    }

    /**
     * Input on the level / help screen.
     */
    private void handleLevelInput() {
        if (lastSound == 2) {
            lastSound = 1;
        } else if (lastSound == 1) {
            startSong(3, false);
            lastSound = 0;
        }

        dirtyFlags |= 0x1000;
        setSoftKeys(blankCommand, backCommand);

        // Debug cheat: fixed cards
        if ((keysPressed & ~keysHeld & 0x40) != 0 && debugMode && !freePlay) {
            for (int i = 0; i < 5; i++) {
                playerCards[4 - i] = 25 - i;
            }
        }

        if (countdown == -10) {
            countdown = 3000;
        }

        // Level down
        if ((keysPressed & ~keysHeld & 0x600240) != 0 && freePlay) {
            if (levelNumber > minLevel) {
                levelNumber--;
                drawnFlags = 0;
                savedScore = gameTime;
                keysPressed = 0;
                keysHeld = 0;
                actionFlags = 0;
                clearRound();
                return;
            } else if (levelNumber > 0) {
                countdown = 3000;
                showMessage(0, getString(3276846), -1);
            }
            return;
        }

        // Level up, capped by the level table
        if ((keysPressed & ~keysHeld & 0x40008) != 0 && freePlay) {
            clearRound();
            levelNumber++;
            if (levelNumber > (byte) levelData[levelIndex][13]) {
                levelNumber = (byte) levelData[levelIndex][13];
            }
        }

        if (freePlay && bubbleTexts[0] != null && countdown == 0) {
            clearRound();
            drawnFlags = 0;
            return;
        }

        if ((keysPressed & ~keysHeld & 0x10000) != 0) {
            tickNotes(true);
            if (freePlay) {
                stopSong();
                releasePattern();
                goBack();
                dirtyFlags = 0;
                tableDirty     = false;
            } else {
                dirtyFlags = returnScreen;
                if (backPressed) {
                    gameMode   = 2;
                    backPressed = false;
                    tableDirty     = false;
                    dirtyFlags = 0;
                } else {
                    gameMode = prevMode;
                    setSoftKeys(pauseCommand, menuCommand);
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
        tokenPos = 0;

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
            dealerTotal = 0;
            playerTotal = 1;
        } else {
            showMessage(0, getString(3276945), -1);
            dealerTotal = 1;
            playerTotal = 0;
        }

        gameMode = 15;
        settleRound(true);
        faceDownRows(3, true);
        inputLength = 3;
        countdown = 2000;
        gaugeActive = false;
        dirtyFlags = 0x41;
    }

    /**
     * Settle round outcome - the bet goes to the winner, then handouts are
     * paid back and the level is adjusted to the remaining chips.
     */
    private void settleRound(boolean skipSound) {
        prevBet = bet;
        bonusPayout = bankroll;
        bonusCredits = chips;

        if (playerTotal >= dealerTotal) {
            if (playerTotal < 2000000) {
                showCharacterFrame(2, 0, true);
            } else if (playerTotal > 3000000 || bet >= 100) {
                showCharacterFrame(6, 0, true);
            }
            gauge.queueSequence(0);
            afterState  = 6;
            bankroll += bet;
            bonusStage = 1;
            pendingMode = 6;
        } else if (playerTotal < dealerTotal) {
            if (skipSound) {
                showCharacterFrame(7, 0, false);
            } else if (bet >= 100) {
                showCharacterFrame(7, 0, true);
            } else if (bet <= 60) {
                showCharacterFrame(1, 0, true);
            }
            gauge.queueSequence(2);
            afterState  = 5;
            chips += bet;
            bonusStage  = 2;
            pendingMode = 7;
        }
        gauge.looping = false;

        if (bankroll <= 0 || chips <= 0 || bankroll > 300
                || chips > 100 + bonusLevel * 50 + betLimit || handoutFlags != 0) {
            // Pay back the handouts
            if ((handoutFlags & 2) != 0) {
                // Handouts are paid back with the same formula, counting chipHandouts down. The
                // amounts match those given only while bonusLevel and betLimit are unchanged.
                while (chipHandouts > 0) {
                    chips -= 100 + (bonusLevel + chipHandouts) * 50 + betLimit;
                    chipHandouts--;
                }
            }

            if ((handoutFlags & 1) != 0) {
                while (bankrollHandouts > 0) {
                    bankroll -= 300;
                    bankrollHandouts--;
                }
            }

            handoutFlags = 0;

            if (bankroll <= 0) {
                needsRedraw = true;
            }

            if (playOn == 0) {
                // Demote level for negative chips
                while (chips < 0) {
                    if (currentLevel <= 0) {
                        break;
                    }
                    currentLevel--;
                    needsRedraw = true;
                    tableDirty = true;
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
                        tableDirty = true;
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
        countdown = 3000;
        // The current mode is kept in pendingMode so the paused state can be resumed from it.
        pendingMode = gameMode;
        gameMode = 0;
        dirtyFlags &= ~0x80;
        dirtyFlags |= 2;
        syncState();

        return;
    }

    /**
     * Try charging a bet - source 2 pays from chips, source 1 from the bankroll.
     * When the payer cannot afford it, a handout is given instead and nothing is charged.
     */
    private boolean tryCharge(int source, int amount) {
        boolean canAfford = true;

        if (source == 2) {
            if (amount > chips) {
                handoutFlags |= 2;
                chipHandouts++;
                chips += 100 + (bonusLevel + chipHandouts) * 50 + betLimit;
                showMessage(0, getString(3276929) + "$" + (100 + (bonusLevel + chipHandouts) * 50 + betLimit) + "", -1);
                canAfford = false;
            } else {
                bet += amount;
                losses += amount;
                chips -= amount;
            }
        }

        if (source == 1) {
            if (amount > bankroll) {
                handoutFlags |= 1;
                bankrollHandouts++;
                bankroll += 300;
                showMessage(0, getString(3276946), -1);
                canAfford = false;
            } else {
                bet += amount;
                pot += amount;
                bankroll -= amount;
            }
        }

        if (!warned && canAfford) {
            drawnFlags = 0;
            warned = true;
        }

        if (!canAfford) {
            tableDirty = true;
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

  private void drawHandOptions() {
    if (selectedOption != 6) {
      drawSelector();
    }
    if (dirtyFlags == drawnFlags && !tableDirty) {
      if (!finishing) {
        drawChoice(8, 4, getString(3276878), selectedOption == 6);
      }
    } else {
      if (gameType == 2) {
        drawCardRow(
            playerCards,
            playerShown,
            playerTarget,
            102,
            5);
      } else {
        drawCardRow(
            playerCards,
            playerShown,
            playerTarget,
            92,
            5);
      }
      if (!finishing) {
        drawChoice(8, 4, getString(3276878), selectedOption == 6);
      }
    }
  }

  private void drawStatusPanel() {
    if (bonusStage == 0 && dirtyFlags == drawnFlags && prevBet == bet) {
      return;
    }

    int dealerBank = bonusTarget == 0 ? bet : bonusTarget;
    int playerBank = bonusPayout == 0 ? bankroll : bonusPayout;
    int bonusBank = bonusCredits == 0 ? chips : bonusCredits;

    prevBet = dealerBank;

    if (bonusStage != 0 && bonusTarget > 0) {
      bonusTimer -= frameDelta;
      if (bonusTimer <= 0) {
        bonusTimer = 25;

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
    if (playOn == 1) {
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
    // This is a reference comparison. Only the "" literals from the playOn 1 branch skip a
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
    if (dirtyFlags != drawnFlags || cursorX != selectedOption) {
      if (betUnit == 1) {
        if (!warned) {
          drawChoice(
              0,
              0,
              getString(3276872),
              selectedOption == 1);
        } else {
          drawChoice(
              0,
              0,
              getString(3276873),
              selectedOption == 1);
        }
        drawChoice(
            1,
            1,
            getString(3276874),
            selectedOption == 2);
        drawChoice(2,
            2,
            "$10",
            selectedOption == 3);
        drawChoice(6,
            3,
            "$25",
            selectedOption == 4);
        drawChoice(7,
            4,
            "$50",
            selectedOption == 5);
        drawChoice(8,
            5,
            "$100",
            selectedOption == 6);
      }
      drawCardRow(
          playerCards,
          playerShown,
          playerTarget,
          92,
          5);
      cursorX = selectedOption;
    }
  }

  private void loadMessageText() {
    int key;
    if ((bonusStage & 2) == 0) {
      key = 3407946 + Math.abs(random.nextInt()) % 52;
    } else {
      key = 3407893 + Math.abs(random.nextInt()) % 52;
    }
    String text = wrapString(
        getString(key),
        96);
    inputText[0] = "";
    inputText[1] = "";
    inputText[2] = "";
    inputText[3] = "";
    inputLength = 0;
    tokenPos = 0;
    for (int slot = 0; slot < 4; slot++) {
      String word;
      if ((word = nextToken(text)) != null) {
        inputText[slot] = word;
      }
      inputLength++;
    }
  }

  private static void advanceLevel() {
    if (countdown == 0) {
      if (bonusStage != 7) {
        if (levelNumber == currentLevel) {
          levelNumber = minLevel;
        } else {
          levelNumber = currentLevel;
        }

        if (bonusStage == 6) {
          levelNumber = currentLevel;
        } else {
          countdown = 450;
        }

        bonusStage++;
        tableDirty = true;
      }

    }
  }

  private void drawSelector() {
    if (gameType == 2) {
      setCursor(
          20 + 18 * selectedOption - 15,
          112,
          false);
    } else {
      setCursor(
          20 + 18 * selectedOption - 15,
          102,
          false);
    }
  }

  private void drawFrame() {
    if ((dirtyFlags & 1) != 0) {
      redrawScreen();
    }
    if ((dirtyFlags & 8) != 0) {
      drawBetChips();
    }
    if ((dirtyFlags & 4) != 0) {
      drawScoreboard();
    }
    if ((dirtyFlags & 0x10) != 0) {
      drawDealtCards();
    }
    if ((dirtyFlags & 0x40) != 0) {
      drawHandOptions();
    }
    if (gameMode != 1) {
      drawDealerStatus();
    }
    if (showHint && gameMode != 1
        && currentScene != 2) {
      buttonPanel.setPosition(
          12,
          131);
      buttonPanel.paintFrame(4, canvasGraphics);
      drawTextCentered(new StringBuffer()
          .append("_0").append(formatAmount(
              playerTotal,
              true))
          .toString(), 64, 130, 0);
    }
    // Each drawer compares drawnFlags against dirtyFlags to skip unchanged parts. Storing drawnFlags here
    // means the next frame redraws only what changed, and setting dirtyFlags to 0 elsewhere forces
    // a full redraw.
    drawnFlags = dirtyFlags;
  }

  private void resetToTitle() {
    showHint = false;
    dirtyFlags = 13;
    showMessage(0, getString(3276917), -1);
    showCharacterFrame(0, 0, true);
    playSong(7);
    gameMode = 9;
    selectedOption = cursorX;
    setSoftKeys(
        pauseCommand,
        menuCommand);
  }

  private void startNewGame() {
    setSpreadStyle(3);
    clearRound();
    faceDownRows(3, true);
    currentLevel = levelNumber;
    playerCardCount = 0;
    playerTotal = 0;
    for (int i = 0; i < 5; i++) {
      playerTarget[i] = 1;
    }
    initDeck();
    dirtyFlags = 21;
    drawnFlags = 0;
    stateTimer = 0;
    dealTimer = 200;
    cardsDealt = 0;
    gameMode = 4;
    pendingMode = 11;
    selectedOption = 1;
    countdown = 0;
    warned = false;
    roundWon = false;
    roundLost = false;
    finishing = false;
  }

  private void updateVideoPokerDeal() {
    drawnFlags = 0;
    if (countdown == 0) {
      stopSong();
      clearRound();
      if (dealTimer == 200) {
        tableDirty = true;
      }
      if (dealTimer <= 0) {
        if (cardsDealt < 5) {
          playerCardCount++;
          playerCards[cardsDealt]
              = drawCard();
          cardsDealt++;
          dealTimer = 200;
          drawnFlags = 0;
        }
      } else {
        dealTimer -= frameDelta;
      }
      if (cardFlipping) {
        tableDirty = true;
        cardFlipping = false;
      }
      for (int i = 0; i < 5; i++) {
        if (playerShown[i]
            != playerTarget[i]) {
          return;
        }
      }
      prevMode = gameMode;
      gameMode = pendingMode;
    } else {
      menuHandler.register(false);
    }
  }

  private void finishRound() {
    finishing = false;
    playerTotal = classifyWildHand(playerCards);
    // payout multiplier for the hand's rank
    int multiplier = 0;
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
    clearRound();
    if (multiplier > 0) {
      showMessage(0, new StringBuffer()
          .append(getString(3276879))
          .append("$")
          .append(multiplier * bet)
          .append("").append(".")
          .toString(), -1);
      bankroll += bet * multiplier;
    }
    bet = 0;
    showHint = true;
    dirtyFlags = 21;
    tableDirty = true;
    setPhase(1);
    gameMode = 13;
    countdown = 5000;
    idleTimer = 2000;
  }

  private void updateSettle() {
    if (((keysPressed & ~keysHeld) != 0
        || countdown <= 0)
        && idleTimer <= 0) {
      clearRound();
      if (playOn == 0
          && (bankroll - 300) / betLimit
          > levelData[levelIndex][13] - levelNumber
          && levelNumber > 0) {
        currentLevel = (byte) (levelData[levelIndex][13] - (bankroll - 300) / betLimit);
        minLevel = levelNumber;
        countdown = 900;
        bonusStage = 0;
        if (currentLevel < 0) {
          currentLevel = 0;
        }
        tableDirty = true;
        needsRedraw = false;
        showCharacterFrame(
            0,
            0,
            true);
        startSong(
            4,
            true);
        dirtyFlags = 1;
        showHint = false;
        gameMode = 5;
        pendingMode = 8;
        setSoftKeys(
            nextCommand,
            blankCommand);
        return;
      }
      saveGame();
      if (bankroll < 10) {
        resetSavedGame();
        dirtyFlags = 1;
        showHint = false;
        setScene(3, 14);
        return;
      }
      gameMode = 8;
    }
  }

  private void drawDealtCards() {
    if (drawnFlags != dirtyFlags) {
      drawCardRow(playerCards,
          playerShown,
          playerTarget,
          102, playerCardCount
      );
    }
  }

  private void drawBetFrame() {
    if ((dirtyFlags & 1) != 0) {
      redrawScreen();
    }
    if ((dirtyFlags & 8) != 0) {
      drawBetChips();
    }
    if ((dirtyFlags & 4) != 0) {
      drawScoreboard();
    }
    if ((dirtyFlags & 0x10) != 0) {
      drawHands();
    }
    if ((dirtyFlags & 0x40) != 0) {
      drawDrawPanel();
    }
    if ((dirtyFlags & 0x20) != 0) {
      drawTotals();
      lastBubbleText = "";
    }
    if (gameMode != 1) {
      drawDealerStatus();
    }
    drawnFlags = dirtyFlags;
  }

  private void startBonusRound() {
    dirtyFlags = 13;
    showMessage(0, getString(3276917), -1);
    codeLength = 2;
    setSpreadStyle(2);
    showCharacterFrame(0, 0, true);
    playSong(7);
    gameMode = 9;
    selectedOption = savedSelection;
  }

  private void processStep(int nextMode) {
    showCursor();
    if (bankroll >= 40) {
      maxBetLevel = 3;
    } else if (bankroll >= 20) {
      maxBetLevel = 2;
    } else {
      maxBetLevel = 1;
    }
    if (selectedOption > maxBetLevel) {
      selectedOption = maxBetLevel;
    }
    if ((keysPressed & ~keysHeld) != 0) {
      int confirmed = 0;
      if ((keysPressed & ~keysHeld & 0x80020) != 0) {
        if (selectedOption == 1) {
          selectedOption = maxBetLevel;
        } else {
          selectedOption--;
        }
      }
      if ((keysPressed & ~keysHeld & 0x100080) != 0) {
        if (selectedOption == maxBetLevel) {
          selectedOption = 1;
        } else {
          selectedOption++;
        }
      }
      if ((keysPressed & ~keysHeld & 0x400040) != 0) {
        confirmed = 1;
      }
      if (confirmed != 0) {
        syncState();
        startSong(7, true);
        switch (selectedOption) {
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
        savedSelection = selectedOption;
        gameMode = (byte) nextMode;
        tableDirty = true;
        dirtyFlags &= ~8;
        drawnFlags = 0;
      }
    }
  }

  private void startDealRound() {
    roundSongStarted = false;
    clearRound();
    faceDownRows(3, true);
    currentLevel = levelNumber;
    dealerCardCount = 0;
    playerCardCount = 0;
    dealerTotal = 0;
    playerTotal = 0;
    playerTarget[0] = 1;
    playerTarget[1] = 1;
    dealerTarget[0] = 0;
    dealerTarget[1] = 1;
    if (deckRemaining < 20) {
      initDeck();
      showMessage(0, getString(3276916), -1);
      countdown = 1500;
    } else {
      countdown = 0;
    }
    dirtyFlags = 53;
    drawnFlags = 0;
    stateTimer = 0;
    dealTimer = 200;
    cardsDealt = 0;
    gameMode = 4;
    pendingMode = 11;
    warned = false;
    roundWon = false;
    roundLost = false;
  }

  private void updateCardSpacing() {
    int maxCount;
    if ((maxCount = Math.max(dealerCardCount, playerCardCount)) > 5) {
      setSpreadStyle((89 - 15 * (maxCount + 1)) / maxCount);
    } else {
      setSpreadStyle(2);
    }
  }

  private void resolveShowdown() {
    dirtyFlags = 101;
    dealerTotal = scoreHand(dealerCards, dealerShown, dealerCardCount, true);
    playerTotal = scoreHand(playerCards, playerShown, playerCardCount, false);
    showMessage(0, new StringBuffer()
        .append(getString(3276891)).append(playerTotal).append(".|")
        .append(getString(3276892))
        .toString(), -1);
    if (playerTotal == 21) {
      tableDirty = true;
      if (dealerTotal == 21) {
        roundWon = true;
        bankroll += bet;
        bet = 0;
        clearRound();
        showMessage(0, getString(3276886), 92);
        showMessage(1, getString(3276885), 116);
        showMessage(2, getString(3276887), -1);
        dirtyFlags = 53;
        dealerTarget[0] = 1;
        stateTimer = 0;
        pendingTimer = 10000;
        gameMode = 3;
        pendingMode = 7;
        countdown = 0;
      } else {
        showCharacterFrame(6, 0, true);
        beginDoubleDown(3276885, -1);
      }
    } else if (dealerTotal == 21) {
      showCharacterFrame(7, 0, true);
      dealerTarget[0] = 1;
      beginRound(3276886, -1);
      stateTimer = 0;
      gameMode = 3;
      pendingMode = 7;
      countdown = 0;
      pendingTimer = 5000;
    } else {
      dealerTotal = scoreHand(dealerCards, dealerShown, dealerCardCount, true);
      gameMode = 12;
      selectedOption = 2;
    }
  }

  private void updatePlayerTurn() {
    int handDone = 0;
    int actionTaken = 0;
    dirtyFlags = 101;
    showCursor();
    if (prevMode == 3) {
      tableDirty = true;
      prevMode = 0;
      playerTotal = scoreHand(playerCards, playerShown, playerCardCount, false);
      showMessage(0, new StringBuffer()
          .append(getString(3276891)).append(playerTotal).append(".|")
          .append(getString(3276892))
          .toString(), -1);
      if (playerTotal == 21) {
        handDone = 1;
        selectedOption = 3;
      } else if (playerTotal > 21) {
        showCharacterFrame(7, 0, true);
        beginRound(3276883, -1);
        syncState();
      } else if (roundLost) {
        handDone = 1;
        selectedOption = 3;
      }
    } else if (prevMode == 0) {
      if (roundLost) {
        handDone = 1;
        selectedOption = 2;
      }
    }
    int maxSlot = 1;
    if (playerCardCount > 2
            ||
            bankroll < bet
    ) {
      maxSlot = 2;
      if (selectedOption == 1) {
        selectedOption = 2;
      }
    }
    if ((keysPressed & ~keysHeld) != 0 && handDone == 0) {
      actionTaken = 1;
      if ((keysPressed & ~keysHeld & 0x80020) != 0) {
        if (selectedOption == maxSlot) {
          selectedOption = 3;
        } else {
          selectedOption--;
        }
      }
      if ((keysPressed & ~keysHeld & 0x100080) != 0) {
        if (selectedOption == 3) {
          selectedOption = (byte) maxSlot;
        } else {
          selectedOption++;
        }
      }
      if ((keysPressed & ~keysHeld & 0x400040) != 0) {
        handDone = 1;
        tableDirty = true;
      }
    }
    if (handDone != 0) {
      syncState();
      if (actionTaken != 0) {
        startSong(7, true);
      }
      switch (selectedOption) {
        case 1:
          if (bankroll >= bet) {
            bankroll -= bet;
            bet = bet << 1;
            roundLost = true;
            showMessage(0, getString(3276882), -1);
            showCharacterFrame(6, 2000, true);
            countdown = 2000;
            gameMode = 0;
            pendingMode = 12;
            return;
          }
          break;
        case 2:
          if (playerCardCount < 11
              && playerTotal <= 21
          ) {
            playerCards[playerCardCount] = drawCard();
            playerTarget[playerCardCount] = 1;
            playerCardCount++;
            updateCardSpacing();
            stateTimer = 0;
            gameMode = 3;
            pendingMode = 12;
            return;
          }
          break;
        case 3:
          showMessage(0, getString(3276888), -1);
          dirtyFlags = 53;
          countdown = 2000;
          stateTimer = 0;
          dealerTarget[0] = 1;
          cardFlipping = true;
          gameMode = 3;
          pendingMode = 13;
          break;
      }
    }
  }

  private void dealerDraw() {
    if (countdown > 0) {
      return;
    }
    clearRound();
    dealerTotal = scoreHand(dealerCards, dealerShown, dealerCardCount, true);
    if (dealerTotal < 17) {
      dealerCards[dealerCardCount] = drawCard();
      dealerTarget[dealerCardCount] = 1;
      dealerCardCount++;
      updateCardSpacing();
      stateTimer = 0;
      pendingTimer = 1000;
      gameMode = 3;
      pendingMode = 13;
    } else if (dealerTotal > 21) {
      showCharacterFrame(2, 0, true);
      beginDoubleDown(3276884, -1);
    } else {
      gameMode = 14;
    }
    drawnFlags = 0;
    tableDirty = true;
  }

  private void compareFinalHands() {
    dealerTotal = scoreHand(dealerCards, dealerShown, dealerCardCount, false);
    playerTotal = scoreHand(playerCards, playerShown, playerCardCount, false);
    if (playerTotal > dealerTotal) {
      showCharacterFrame(2, 0, true);
      beginDoubleDown(3276890, -1);
    } else if (playerTotal < dealerTotal) {
      showCharacterFrame(1, 0, true);
      beginRound(3276889, -1);
    } else {
      dirtyFlags = 53;
      roundWon = true;
      bankroll += bet;
      bet = 0;
      showMessage(0, getString(3276887), -1);
      countdown = 10000;
      gameMode = 7;
    }
    drawnFlags = 0;
    tableDirty = true;
  }

  private static void checkAllDealt() {
    if (countdown > 0) {
      cardFlipping = true;
      return;
    }
    if (cardFlipping) {
      tableDirty = true;
      cardFlipping = false;
    }
    drawnFlags = 0;
    for (int i = 0; i < playerCardCount; i++) {
      if (playerShown[i]
          != playerTarget[i]) {
        return;
      }
    }
    for (int i = 0; i < dealerCardCount; i++) {
      if (dealerShown[i]
          != dealerTarget[i]) {
        return;
      }
    }
    prevMode = gameMode;
    // checkAllDealt treats pendingMode as the mode to enter once every card has settled, and
    // cardOffset as the delay to start that mode with. Callers set both before switching to mode
    // 3, for example pendingMode 12 with no delay after a hit, or 7 with a 10000 delay after a push.
    gameMode = pendingMode;
    countdown = pendingTimer;
    pendingTimer = 0;
  }

  private static void markDirty() {
    countdown = 5000;
    gaugeActive = false;
    gameMode = 7;
  }

  private void updateResults() {
    dirtyFlags |= 4;
    if (!roundWon) {
      if (!gaugeActive
          && ((keysPressed & ~keysHeld) != 0
          || countdown <= 0)
      ) {
        startSong(afterState, true);
        tableDirty = true;
        clearRound();
        gauge.restart();
        idleTimer = 1000;
        countdown = 5000;
        gaugeActive = true;
        dirtyFlags = 5;
      }
      if (gaugeActive) {
        gauge.register(false);
      }
    }
    if (prevMode == 3) {
      prevMode = gameMode;
      countdown = 5000;
    }
    if (idleTimer <= 0 && !gaugeActive) {
      buttonPanel.setPosition(12, 131);
      buttonPanel.paintFrame(4, canvasGraphics);
      drawTextCentered(new StringBuffer().append("_0")
          .append(getString(3276915)).toString(),
          64, 130, 0);
    }
    if (((keysPressed & ~keysHeld) != 0 || countdown == 0)
        && idleTimer <= 0
    ) {
      clearRound();
      if (playOn == 0
          && (bankroll - 300) / betLimit
          > levelData[levelIndex][13] - levelNumber
          && levelNumber > 0) {
        currentLevel = (byte) (levelData[levelIndex][13] - (bankroll - 300) / betLimit);
        minLevel = levelNumber;
        countdown = 900;
        bonusStage = 0;
        if (currentLevel < 0) {
          currentLevel = 0;
        }
        tableDirty = true;
        needsRedraw = false;
        showCharacterFrame(0, 0, true);
        startSong(4, true);
        dirtyFlags = 1;
        gameMode = 5;
        pendingMode = 8;
        setSoftKeys(nextCommand, blankCommand);
        return;
      }
      saveGame();
      if (bankroll < 10) {
        resetSavedGame();
        dirtyFlags = 1;
        setScene(3, 14);
        return;
      }
      gameMode = 8;
    }
  }

  private void updateSettings() {
    setSoftKeys(
        nextCommand,
        blankCommand);
    advanceLevel();
    if ((keysPressed & ~keysHeld) != 0) {
      if (levelNumber != currentLevel) {
        tableDirty = true;
      }
      bonusStage = 0;
      levelNumber = currentLevel;
      stopSong();
      savedScore = gameTime;
      keysPressed = 0;
      keysHeld = 0;
      actionFlags = 0;
      if (levelNumber == 0) {
        resetSavedGame();
        resetCounters();
        dirtyFlags = gameType == 2 ? 1 : 1;
        drawnFlags = 0;
        countdown = 5000;
        setScene(3, 16);
      } else {
        saveGame();
        saveRecord();
        gameMode = pendingMode;
        setSoftKeys(
            pauseCommand,
            menuCommand);
      }
    }
  }

  private void drawBetChips() {
    if (drawnFlags != dirtyFlags || cursorX != selectedOption) {
      if (selectedOption < 1
          || selectedOption > 3) {
        selectedOption = 1;
      }
      drawChoice(3, 3, "$10", selectedOption == 1);
      if (bankroll >= 20) {
        drawChoice(4, 4, "$20", selectedOption == 2);
      }
      if (bankroll >= 40) {
        drawChoice(5, 5, "$40", selectedOption == 3);
      }
      cursorX = selectedOption;
    }
  }

  private void drawDrawPanel() {
    if (drawnFlags != dirtyFlags || cursorX != selectedOption) {
      if (playerCardCount <= 2 && bankroll >= bet) {
        drawChoice(
            0,
            3,
            getString(3276876),
            selectedOption == 1);
      }
      drawChoice(
          1,
          4,
          getString(3276875),
          selectedOption == 2);
      drawChoice(
          2,
          5,
          getString(3276877),
          selectedOption == 3);
      drawCardRow(
          playerCards,
          playerShown,
          playerTarget,
          103, playerCardCount
      );
      drawCardRow(
          dealerCards,
          dealerShown,
          dealerTarget,
          79,
          dealerCardCount);
      cursorX = selectedOption;
    }
  }

    private void drawScoreboard() {
        if (!hudVisible) {
            return;
        }
        String bonusLabel;
        String bonus;
        if (levelNumber > 0) {
            bonus = String.valueOf(300 + (levelData[levelIndex][13] - levelNumber + 1) * betLimit);
        } else {
            bonus = "---";
        }
        String bankrollText = getString(3276893) + ": $" + bankroll + "";
        String betText = getString(3276907) + ": $" + bet + "";
        // playOn 1 blanks both bonus strings, which also skips their background frames below.
        if (playOn != 1) {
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
        canvasGraphics.setClip(0, 0, BOARD_W, BOARD_H);
        resetTextMetrics();
    }

    private void drawTotals() {
        // Skipped while drawnFlags equals dirtyFlags.
        if (drawnFlags == dirtyFlags) {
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
        canvasGraphics.setClip(0, 0, BOARD_W, BOARD_H);
        drawNumber(scoreHand(dealerCards, dealerShown, dealerCardCount, false), 127, 87, 8);
        drawNumber(scoreHand(playerCards, playerShown, playerCardCount, false), 127, 111, 8);
    }

    private void updateBlackjackDeal() {
        drawnFlags = 0;
        if (countdown != 0) {
            menuHandler.register(false);
            if (!roundSongStarted) {
                startSong(1, true);
                roundSongStarted = true;
            }
            return;
        }
        stopSong();
        clearRound();
        if (dealTimer == 200) {
            tableDirty = true;
        }
        if (dealTimer <= 0) {
            // the first four cards are dealt alternately to both hands
            if (cardsDealt < 4) {
                // The deal order is playerCards[0], dealerCards[0], playerCards[1],
                // dealerCards[1]. The shift binds after the subtraction, so odd indices 1 and 3
                // map to slots 0 and 1.
                if ((cardsDealt & 1) == 0) {
                    playerCardCount = (byte) (playerCardCount + 1);
                    playerCards[cardsDealt >> 1] = drawCard();
                } else {
                    dealerCardCount = (byte) (dealerCardCount + 1);
                    dealerCards[cardsDealt - 1 >> 1] = drawCard();
                }
                cardsDealt = (byte) (cardsDealt + 1);
                dealTimer = 200;
                drawnFlags = 0;
            }
        } else {
            dealTimer -= frameDelta;
        }
        if (cardFlipping) {
            tableDirty = true;
            cardFlipping = false;
        }
        // The mode moves to pendingMode only once the first two flag entries of both hands match the
        // arrays they are compared with. Any difference returns and retries on the next frame.
        int index = 0;
        while (index < 2) {
            if (playerShown[index] != playerTarget[index]) {
                return;
            }
            ++index;
        }
        index = 0;
        while (index < 2) {
            if (dealerShown[index] != dealerTarget[index]) {
                return;
            }
            ++index;
        }
        // prevMode keeps the mode being left, so updateGameScene can restore it.
        prevMode = gameMode;
        gameMode = pendingMode;
    }

    private void drawHands() {
        if (drawnFlags == dirtyFlags) {
            return;
        }
        drawCardRow(playerCards, playerShown, playerTarget, 103, playerCardCount);
        drawCardRow(dealerCards, dealerShown, dealerTarget, 79, dealerCardCount);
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
            if (flags[idx] != 1 && !force) {
                idx = idx + 1;
            } else {
                int card;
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
        clearRound();
        if (message != -1) {
            showMessage(0, getString(message), textId);
        }

        bet = 0;
        afterState = 5;
        gauge.queueSequence(2);
        gauge.looping = false;
        markDirty();
    }

    private void beginDoubleDown(int message, int textId) {
        dirtyFlags = 53;
        clearRound();
        if (message != -1) {
            showMessage(0, getString(message), textId);
        }

        if (message == 3276885) {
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
        // Column 18 is 1-based, so a value of 1 gives level 0. With column 18 at 3, gameType 0
        // gives 100, gameType 1 gives 100 and gameType 2 gives 200. Any other gameType keeps
        // the previous limit.
        int level = levelData[levelIndex][18] - 1;
        switch (gameType) {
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

        newRecord = false;
        firstWin = false;
        selectionToRestore = -1;
    }

    private void initLevel() {
        restoreRequested = false;
        dirtyFlags = 0;
        gameMode = 0;
        initDeck();
        switch (gameType) {
            case 0:
                bankroll = 300;
                chips = 100;
                bonusLevel = 0;
                levelNumber = (byte) levelData[levelIndex][13];
                gameMode = 8;
                opener = 1;
                betUnit = 1;
                dealerCards = new int[5];
                playerCards = new int[5];
                break;
            case 1:
                bankroll = 300;
                chips = 0;
                levelNumber = (byte) levelData[levelIndex][13];
                gameMode = 8;
                dealerCards = new int[11];
                playerCards = new int[11];
                break;
            case 2:
                bankroll = 300;
                chips = 0;
                levelNumber = (byte) levelData[levelIndex][13];
                gameMode = 8;
                playerCards = new int[5];
                break;
            default:
                break;
        }

        codeLength = 0;
        setBetLimit();
        faceDownRows(1, true);
        faceDownRows(2, true);
        cardsDealt = 0;
        chipHandouts = 0;
        bonusTarget = 0;
        playOn = 0;
        selectedOption = 1;
        cursorX = 1;
        showStartScreen();
    }

    private void loadGame() {
        confirmSelection();
        stopSong();
        restoreRequested = false;
        dirtyFlags = 0;
        gameMode = 0;
        acquireResource(52);
        loadResources();
        // Record 1 must match the layout written by saveGame. Game type 0 holds 10 bytes:
        // gameType, levelIndex, levelNumber, opener, playOn, bonusLevel, chips,
        // bankroll, with the last two low byte first. Game types 1 and 2 hold 6 bytes:
        // gameType, levelIndex, levelNumber, playOn, bankroll. The single-byte fields are
        // read signed, so stored values above 127 come back negative.
        byte[] data = readRecord(1);
        gameType = data[0];

        initDeck();
        switch (gameType) {
            case 0:
                levelIndex = data[1];
                levelNumber = data[2];
                opener = data[3];
                playOn = data[4];
                bonusLevel = data[5];
                chips = (data[6] & 255) + ((data[7] & 255) << 8);
                bankroll = (data[8] & 255) + ((data[9] & 255) << 8);
                gameMode = 8;
                // betUnit is not stored. It is rebuilt from opener: 1 when that is 1,
                // otherwise 2.
                if (opener == 1) {
                    betUnit = 1;
                } else {
                    betUnit = 2;
                }

                dealerCards = new int[5];
                playerCards = new int[5];
                break;
            case 1:
                levelIndex = data[1];
                levelNumber = data[2];
                playOn = data[3];
                bankroll = (data[4] & 255) + ((data[5] & 255) << 8);
                gameMode = 8;
                dealerCards = new int[11];
                playerCards = new int[11];
                break;
            case 2:
                levelIndex = data[1];
                levelNumber = data[2];
                playOn = data[3];
                bankroll = (data[4] & 255) + ((data[5] & 255) << 8);
                gameMode = 8;
                playerCards = new int[5];
                break;
            default:
                break;
        }

        setBetLimit();
        faceDownRows(1, true);
        faceDownRows(2, true);
        cursor = (byte) (levelIndex + 1);
        cardsDealt = 0;
        chipHandouts = 0;
        bonusTarget = 0;
        selectedOption = 1;
        cursorX = 1;
        showStartScreen();
    }

    /** Writes the low 16 bits of {@code value}, low byte first. */
    private static void writeShort(ByteArrayOutputStream stream, int value) {
        stream.write(value & 255);
        stream.write(value >> 8 & 255);
    }

    private void saveRecord() {
        if (progressBits[levelIndex] == 0 && levelNumber < progressBits[6]) {
            progressBits[6] = levelNumber;
            writeRecord(3, progressBits, 7);
        }
    }

    private void saveGame() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(gameType);
        switch (gameType) {
            case 0:
                stream.write(levelIndex);
                stream.write(levelNumber);
                stream.write(opener);
                stream.write(playOn);
                stream.write(bonusLevel);
                writeShort(stream, chips);
                writeShort(stream, bankroll);
                break;
            case 1:
            case 2:
                stream.write(levelIndex);
                stream.write(levelNumber);
                stream.write(playOn);
                writeShort(stream, bankroll);
                break;
            default:
                break;
        }

        byte[] data = stream.toByteArray();
        writeRecord(1, data, data.length);
    }

    private void showStartScreen() {
        effectsOn = true;
        random = new Random(System.currentTimeMillis());
        canvasGraphics.setClip(0, 0, BOARD_W, BOARD_H);
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(0, 0, BOARD_W, BOARD_H);
        playSong(1);
        sceneStep = 2;
        dirtyFooter = true;
        clearRound();
        syncState();
    }

    private void releaseResources() {
        dirtyFooter = false;
        stopSong();
        stopSong();
        releasePattern();
        releaseAll();
        if (menuHandler != null) {
            menuHandler.release();
            menuHandler = null;
        }

        if (characterView != null) {
            characterView.release();
            characterView = null;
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
    private void drawLoadingCards(int state) {
        int index;
        int duplicate;
        // Nothing is drawn unless state is at most 5 and differs from the number of cards already
        // shown. State 0, or loadingCardsShown -1, clears the box and picks a new set.
        if (state <= 5 && loadingCardsShown != state) {
            setSoftKeys(blankCommand, blankCommand);
            if (loadingCardsShown == -1 || state == 0) {
                setSoftKeys(blankCommand, blankCommand);
                loadingCardsShown = 0;
                canvasGraphics.setColor(0);
                tableReady = false;
                canvasGraphics.setClip(0, 0, BOARD_W, BOARD_H);
                canvasGraphics.fillRect(0, 0, BOARD_W, BOARD_H);
                canvasGraphics.setColor(16777215);
                canvasGraphics.drawRect(25, 68, 78, 24);
                drawTextCentered(getString(3276835), 64, 97, 0);
                loadingCards[0] = (byte) (Math.abs(random.nextInt()) % 52);
                index = 1;

                while (index < 5) {
                    do {
                        loadingCards[index] = (byte) (Math.abs(random.nextInt()) % 52);
                        int other = 0;
                        duplicate = 0;

                        while (other < index) {
                            if (loadingCards[index] == loadingCards[other]) {
                                duplicate = 1;
                            }

                            ++other;
                        }
                    } while (duplicate != 0);

                    ++index;
                }
            }

            // Cards are added one at a time from loadingCardsShown, at x = 27 + 15 × index, so the fifth
            // card sits at x 87. A lower nonzero state draws nothing and leaves the earlier cards
            // on screen.
            while (loadingCardsShown < state) {
                drawCardFace(loadingCards[loadingCardsShown], 27 + loadingCardsShown * 15, 70, false);
                ++loadingCardsShown;
            }

        }
    }

    private void runStateMachine() {
        switch (phase) {
            case -1:
                break;
            case 0:
                backgroundFrame = -1;
                initDeck();
                // Game type 2 allocates no dealerCards array in initLevel or loadGame, so the
                // opening draw is skipped there.
                if (gameType != 2) {
                    int index = 0;

                    while (index < 5) {
                        dealerCards[index] = drawCard();
                        ++index;
                    }
                }

                resetSceneFlags();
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
                if (SpriteSheet.sheets[5] == null) {
                    acquireResource(11);
                    loadResources();
                    SpriteSheet.load(getBytes(11), 38);
                    releaseResource(11);
                    loadResources();
                } else {
                    loadResources();
                }
                break;
            case 10:
                switch (gameType) {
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
                loadPattern(levelData[levelIndex][19]);
                break;
            default:
                sceneStep = 13;
                phase = -2;
                statusText = getString(3407873 + levelIndex);
                if (gameType == 2) {
                    tableReady = true;
                }

                setSoftKeys(pauseCommand, menuCommand);
        }

        if (++phase != -1) {
            drawLoadingCards(phase >> 1);
        }

    }

    /** Loads the parts of a level's assets selected by the bits of {@code flags}. */
    private static void loadLevelAssets(int level, int flags) {
        // Each bit runs one part, so runStateMachine can spread loading over several frames. The
        // null checks skip acquiring and creating views that already exist. The characterView parts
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

        if ((flags & 8) != 0 && levelData[level][6] != 0 && characterView == null) {
            acquireResource(levelData[level][6]);
            acquireResource(levelData[level][7]);
            loadResources();
        }

        if ((flags & 8) != 0 && levelData[level][6] != 0) {
            if (characterView == null) {
                characterView = new Animation(levelData[level][6], levelData[level][7]);
            }

            characterView.setPosition(levelData[level][8], levelData[level][9]);
            characterView.looping = false;
        }

    }

    private void updateGameScene() {
        tableDirty = false;
        // Restores the screen and mode saved when mode 2 was entered. Leaving mode 1 this way pauses
        // the round again.
        if (restoreRequested) {
            if (!backPressed) {
                setSoftKeys(pauseCommand, menuCommand);
            }

            syncState();
            restoreRequested = false;
            boolean wasPaused = false;
            if (gameMode == 1) {
                wasPaused = true;
            }

            dirtyFlags = returnScreen;
            gameMode = prevMode;
            if (wasPaused) {
                pauseRound();
                tableDirty = true;
            }

            switch (gameType) {
                case 0:
                case 2:
                    dirtyFlags |= 1;
                    break;
                case 1:
                    updateCardSpacing();
                    dirtyFlags |= 1;
                    break;
                default:
                    break;
            }

            tableDirty = true;
        }

        switch (gameType) {
            case 0:
                switch (gameMode) {
                    case 0:
                        resetRound();
                        break;
                    case 1:
                        handleLevelInput();
                        break;
                    case 2:
                        showHelpScreen();
                        break;
                    case 3:
                        handleSubMenuInput();
                        break;
                    case 4:
                        updateLevelTimer();
                        break;
                    case 5:
                        updateLevelSelect();
                        break;
                    case 6:
                        updateDealAnimation();
                        break;
                    case 7:
                        updateDealAnimation();
                        break;
                    case 8:
                        startGame();
                        break;
                    case 9:
                        handleBust();
                        break;
                    case 10:
                        playTurn();
                        break;
                    case 11:
                        updateBetMenu();
                        break;
                    case 12:
                        handleStand();
                        break;
                    case 13:
                        updateTurn();
                        break;
                    case 14:
                        updateResultPause();
                        break;
                    case 15:
                        updatePayoutScreen();
                        break;
                    default:
                        break;
                }

                drawDirtyLayers();
                updateBlinkingButton();
                break;
            case 1:
                switch (gameMode) {
                    case 0:
                        resetRound();
                        break;
                    case 1:
                        handleLevelInput();
                        break;
                    case 2:
                        showHelpScreen();
                        break;
                    case 3:
                        checkAllDealt();
                        break;
                    case 4:
                        updateBlackjackDeal();
                        break;
                    case 5:
                        updateSettings();
                        break;
                    case 7:
                        updateResults();
                        break;
                    case 8:
                        startBonusRound();
                        break;
                    case 9:
                        processStep(10);
                        break;
                    case 10:
                        startDealRound();
                        break;
                    case 11:
                        resolveShowdown();
                        break;
                    case 12:
                        updatePlayerTurn();
                        break;
                    case 13:
                        dealerDraw();
                        break;
                    case 14:
                        compareFinalHands();
                        break;
                    default:
                        break;
                }

                drawBetFrame();
                updateBlinkingButton();
                break;
            case 2:
                switch (gameMode) {
                    case 0:
                        resetRound();
                        break;
                    case 1:
                        handleLevelInput();
                        break;
                    case 2:
                        showHelpScreen();
                        break;
                    case 3:
                        handleSubMenuInput();
                        break;
                    case 4:
                        updateVideoPokerDeal();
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
                        updateBetMenu();
                        break;
                    case 12:
                        finishRound();
                        break;
                    case 13:
                        updateSettle();
                        break;
                    default:
                        break;
                }

                drawFrame();
                updateBlinkingButton();
                break;
            default:
                break;
        }

        boolean keyPressed = false;
        if (gameMode != 1 && gameMode != 6 && gameMode != 7 && gameMode != 5 && gameMode != 5 && gameMode != 15 && gameMode != 6 && gameMode != 7 && gameMode != 14 && gameMode != 2) {
            // keys newly pressed since the last frame
            if ((keysPressed & ~keysHeld) != 0) {
                keyPressed = true;
                if ((keysPressed & ~keysHeld & 0x8000) != 0 && gameMode != 1) {
                    if (leftKeyCommand.getLabel() != getString(3276825)) {
                        pauseRound();
                    }
                } else if ((keysPressed & ~keysHeld & 0x10000) != 0) {
                    // The current screen and mode are saved so the restoreRequested branch can
                    // return to them.
                    syncState();
                    returnScreen = dirtyFlags;
                    prevMode = gameMode;
                    gameMode = 2;
                }
            }

            setSoftKeys(pauseCommand, menuCommand);
        } else if (gameMode != 1) {
            setSoftKeys(nextCommand, blankCommand);
        }

        // The idle timer runs only on frames with no new key and nothing left to redraw. Any input
        // resets it and cancels a running idleCycle; states 3 to 5 then start a transition and
        // skip the rest of the frame.
        if (!keyPressed && dirtyFlags == drawnFlags) {
            idleTime += frameDelta;
            updateIdle();
        } else {
            idleTime = 0;
            annoyed = 0;
            if (idleCycle != -1) {
                idleCycle = -1;
                switch (characterFrame) {
                    case 3:
                    case 4:
                    case 5:
                        showCharacterFrame(0, 0, true);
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
        canvasGraphics.setClip(0, 0, BOARD_W, BOARD_H);
        drawStringOutline("Konec Hry!", 64 - (font.stringWidth("Konec Hry!") >> 1) + 1, 80 - (font.getHeight() >> 1), 16776960, 16711680, Graphics.TOP | Graphics.LEFT);

        if (!dirtyFooter) {
            dirtyFooter = true;
        }

        setSoftKeys(nextCommand, blankCommand);
        idleTimer = 2000;
        setScene(3, 15);
    }

    /**
     * Runs every frame on the win screen. The first frame after a state change draws the greeting,
     * sets both timers and uses dirtyFlags -1 to mean waiting for the first input.
     */
    private void updateWinScreen() {
        if (prevMode != gameMode) {
            redrawScreen();
            drawStringOutline("Blahop\u0159eji!", 64 - (font.stringWidth(getString(3276847)) >> 1) - 1, 80 - (font.getHeight() >> 1),
                    16776960, 16711680, Graphics.TOP | Graphics.LEFT);
            prevMode = gameMode;
            idleTimer = 2000;
            countdown = 10000;
            dirtyFlags = -1;
            setSoftKeys(nextCommand, blankCommand);
        }
        // wait for a key or for the timers to run out
        if (((keysPressed & ~keysHeld) == 0 && countdown > 0 || idleTimer > 0) && dirtyFlags == -1) {
            return;
        }
        // First pass after the wait. Clearing the key latches keeps the key that ended the wait
        // from also acting on the next step. countdown -1 makes the block below re-arm the
        // timers.
        if (dirtyFlags == -1) {
            redrawScreen();
            savedScore = gameTime;
            keysPressed = 0;
            keysHeld = 0;
            actionFlags = 0;
            countdown = -1;
        }
        if (firstWin && levelIndex + 1 < levelCount) {
            String unlockText = "";
            String title = "";
            String instruction = "";
            String colorTag;
            if (frameTime % 1000L < 250L) {
                colorTag = "_0";
            } else {
                colorTag = "_1";
            }
            if (firstWin) {
                title = title + getString(3276848) + " " + getString(3276849);
            }
            if (levelIndex == 0) {
                unlockText = unlockText + "##_0 " + getString(3276850) + " " + getString(3276848) + " " + getString(3276851);
                instruction = instruction + "   " + getString(3276859);
            }
            if (levelIndex == 2) {
                unlockText = unlockText + "##_0 " + getString(3276850) + " " + getString(3276848) + " " + getString(3276851);
                instruction = instruction + "   " + getString(3276860);
            }
            String message = title + colorTag + "   " + getString(levelData[cursor][21]) + unlockText
                    + colorTag + instruction;
            if (dirtyFlags == -2) {
                drawBanner(message);
                dirtyFlags = 0;
            } else if (dirtyFlags == 0) {
                redrawBanner(message);
            }
            // countdown is negative only just after the reset above. Setting dirtyFlags to -2
            // makes the next frame draw the full banner, and later frames take the redrawBanner
            // path (dirtyFlags 0).
            if (countdown < 0) {
                idleTimer = 2000;
                countdown = 10000;
                dirtyFlags = -2;
            }
            if ((keysPressed & ~keysHeld & 0xc0028) != 0 || (keysPressed & ~keysHeld & 0x300280) != 0) {
                handleSoftKey();
                tableDirty = true;
                redrawScreen();
                drawBanner(message);
                countdown = 10000;
                return;
            }
        }
        if ((keysPressed & ~keysHeld) == 0 && countdown > 0 || idleTimer > 0) {
            return;
        }
        // selectedOption -1 means no option chosen yet, which updateEndMenu checks before accepting
        // the first select key.
        hintState = 0;
        savedScore = gameTime;
        keysPressed = 0;
        keysHeld = 0;
        actionFlags = 0;
        tableDirty = true;
        showCommandBanner();
        selectedOption = -1;
        cursorX = 0;
        setScene(3, 17);
    }

    private void showCommandBanner() {
        redrawScreen();
        int textId;
        if (progressBits[levelIndex] == 1) {
            textId = levelData[levelIndex][25];
        } else {
            textId = levelData[levelIndex][26];
        }
        setSoftKeys(nextCommand, blankCommand);
        drawBanner(getString(textId));
    }

    private void drawBanner(String text) {
        int height = 70 - SpriteSheet.partY(1, 9) + 1;
        fillBackground(0, 73, 128, height);
        drawDialogText(text, 73, 125, height, -1);
        setSoftKeys(nextCommand, blankCommand);
    }

    /**
     * Unlike drawBanner, this restores the area by drawing offscreenImage at the origin, not the
     * pattern fill, and leaves the soft keys as they are.
     */
    private void redrawBanner(String text) {
        int height = 70 - SpriteSheet.partY(1, 9) + 1;
        canvasGraphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawDialogText(text, 73, 125, height, -1);
    }

    private void updateEndMenu() {
        int menuChanged = 0;
        if (newRecord) {
            String text = getString(3276852);
            int lines = 1;
            int pos = 0;
            // one more line for every '|' separator
            while ((pos = text.indexOf(124, pos) + 1) > 0) {
                lines++;
            }
            int height = 7 * (2 + lines) + lines - 1;
            redrawScreen();
            fillBackground(1, 73, 126, 21);
            drawLines(getString(3276852), 64, 80 - height / 2 + 3 + 7, frameTime % 660L < 330L ? 0 : 1);
            setSoftKeys(nextCommand, blankCommand);
            // Leaves only once countdown has dropped below 4000, and then on a new key or when
            // the timer runs out.
            if (countdown < 4000 && ((keysPressed & ~keysHeld) != 0 || countdown <= 0)) {
                resetSavedGame();
                releaseResources();
                drawStep = 0;
                setScene(3, 3);
            }
            return;
        }
        if ((keysPressed & ~keysHeld) != 0) {
            if (selectedOption == -1) {
                if (handleSoftKey()) {
                    showCommandBanner();
                    return;
                }
                if ((keysPressed & ~keysHeld & 0x408040) != 0) {
                    selectedOption = 0;
                    menuChanged = 1;
                }
            } else if ((keysPressed & ~keysHeld & 0x240208) != 0) {
                menuChanged = 1;
                // (selectedOption + 1) & 1 toggles between the two options, 0 and 1.
                selectedOption = (byte) (selectedOption + 1 & 1);
            } else if ((keysPressed & ~keysHeld & 0x408040) != 0) {
                syncState();
                if (selectedOption == 0) {
                    playOn = 1;
                    gameMode = 8;
                    saveGame();
                    setScene(3, 13);
                    setSoftKeys(pauseCommand, menuCommand);
                } else {
                    // When newRecord is set, the menu is not left, so the next frame shows the
                    // new-record text.
                    saveScores(true, false);
                    resetSavedGame();
                    if (!newRecord) {
                        releaseResources();
                        drawStep = 0;
                        setScene(3, 3);
                        return;
                    }
                }
            }
        }
        if (menuChanged != 0) {
            setSoftKeys(selectCommand, blankCommand);
            tableDirty = true;
            redrawScreen();
            fillBackground(0, 82, 128, 79 - SpriteSheet.partY(1, 9));
            drawTextCentered(getString(3276840), 64, 89, 0);
            drawTextCentered(getString(3276841), 64, 97, 0);
            String firstOption;
            int width;
            if ((width = textWidth(firstOption = getString(3276843))) < textWidth(getString(3276844))) {
                width = textWidth(getString(3276844));
            }
            drawTextCentered(firstOption, 64, 110, 0);
            drawTextCentered(getString(3276844), 64, 124, 0);
            showCursor();
            setCursor(64 - (width >> 1), 82 + 7 * (4 + (selectedOption << 1)), false);
        }
    }

    /**
     * Fires only when countdown is exactly 0, never on negative values. pendingTimer is used
     * once and then cleared.
     */
    private static void resetRound() {
        if (countdown == 0) {
            prevMode = gameMode;
            gameMode = pendingMode;
            countdown = pendingTimer;
            pendingTimer = 0;
        }
    }

    /**
     * returnScreen keeps the current screen for resuming. Pausing from mode 2 leaves prevMode as it
     * was.
     */
    private void pauseRound() {
        setSoftKeys(blankCommand, backCommand);
        returnScreen = dirtyFlags;
        if (gameMode != 2) {
            prevMode = gameMode;
        }
        gameMode = 1;
        dirtyFlags = 1;
        if (freePlay) {
            clearRound();
        }
        syncState();
    }

    private void drawStringOutline(String text, int x, int y, int color, int outlineColor, int anchor) {
        canvasGraphics.setClip(0, 0, BOARD_W, BOARD_H);
        canvasGraphics.setColor(outlineColor);
        canvasGraphics.drawString(text, x + 1, y, anchor);
        canvasGraphics.drawString(text, x, y + 1, anchor);
        canvasGraphics.drawString(text, x - 1, y, anchor);
        canvasGraphics.drawString(text, x, y - 1, anchor);
        canvasGraphics.setColor(color);
        canvasGraphics.drawString(text, x, y, anchor);
    }

    private static void showCharacterFrame(int frame, int duration, boolean force) {
        if (characterView != null) {
            if (gameMode == 1 && annoyed == 1 && frame != 0) {
                frame = 7;
            }
            if (force || characterTimer == 0 || characterView.frameIndex >= 3 && characterView.frameIndex >= 5) {
                characterFrame = (byte) frame;
                characterTimer = duration;
            }
        }
    }

    private static void drawCharacter(Graphics g, boolean force) {
        if (characterView != null && !freePlay) {
            int expired = 0;
            if (characterTimer > 0) {
                characterTimer -= frameDelta;
                if (characterTimer <= 0) {
                    characterTimer = 0;
                    expired = 1;
                    characterFrame = 0;
                }
            }
            if (characterView != null && (force || expired != 0 || characterView.frameIndex != characterFrame)) {
                characterView.frameIndex = (short) characterFrame;
                characterView.paintFrame(characterFrame, g);
                characterChanged = true;
                return;
            }
            characterChanged = false;
        }
    }

    private void redrawScreen() {
        if (drawnFlags == dirtyFlags && !tableDirty) {
            drawCharacter(canvasGraphics, false);
            return;
        }
        hudVisible = true;
        canvasGraphics.setClip(0, 0, BOARD_W, BOARD_H);
        canvasGraphics.drawImage(getImage(levelData[levelIndex][0]), 0, 0, Graphics.TOP | Graphics.LEFT);
        backgroundFrame = (byte) (levelData[levelIndex][13] - levelNumber);
        deckView.paintFrame(backgroundFrame, canvasGraphics);
        drawCharacter(canvasGraphics, true);
        drawnFlags = 0;
        lastBubbleText = "";
    }

    private void drawCardFace(int card, int x, int y, boolean shadow) {
        int rank;
        int column;
        if ((rank = rankOf(card)) == 12) {
            column = 1;
        } else {
            column = rank + 2;
        }
        // position of the card inside the card sheet image
        int srcX = (column - 1) % 8 * 15;
        int srcY = suitOf(card) * 42 + column / 9 * 21;
        if (shadow) {
            SpriteSheet.drawFrame(3, 6, x + 2, y + 2, 0, canvasGraphics);
        }
        canvasGraphics.setClip(x, y, 15, 21);
        canvasGraphics.drawImage(getImage(13), x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        if (showHint && rank == 0) {
            SpriteSheet.drawFrame(1, 6, x + 7 - (SpriteSheet.partX(1, 6) >> 1), y + 10 - (SpriteSheet.partY(1, 6) >> 1), 0, canvasGraphics);
        }
    }

    private void drawPack(int x, int y) {
        SpriteSheet.drawFrame(3, 6, x + 2, y + 2, 0, canvasGraphics);
        SpriteSheet.drawFrame(3, 0, x, y, 0, canvasGraphics);
        canvasGraphics.setClip(0, 0, BOARD_W, BOARD_H);
    }

    private boolean drawCardFlip(int card, int faceUp, int x, int y) {
        boolean done = false;
        cardFlipping = true;
        int frame;
        // Face-down cards count frames up from 2 and face-up cards count down from 4. Suits above
        // 1 use frame 5 in place of 4. The method returns true once stateTimer reaches 0, and only
        // then does the caller commit shown = target.
        if (faceUp == 0) {
            frame = 2 + stateTimer;
        } else {
            frame = 4 - stateTimer;
        }
        if (frame == 4 && suitOf(card) > 1) {
            frame++;
        }
        SpriteSheet.drawFrame(3, frame, x, y, 0, canvasGraphics);
        canvasGraphics.setClip(0, 0, BOARD_W, BOARD_H);
        if (stateTimer <= 0) {
            stateTimer = 0;
            done = true;
        } else {
            stateTimer--;
        }
        return done;
    }

    private void drawCardRow(int[] cards, int[] shown, int[] target, int y, int count) {
        if (drawnFlags != dirtyFlags || tableDirty) {
            int start;
            if (gameType == 1) {
                if ((start = cardGap >> 1) < 2) {
                    start = 2;
                }
            } else {
                start = 20;
            }
            int x = start + codeLength;
            if (count > 0) {
                if (gameType == 1) {
                    if (cards == dealerCards) {
                        buttonPanel.setPosition(31, y + 4);
                        buttonPanel.paintFrame(1, canvasGraphics);
                    } else {
                        buttonPanel.setPosition(35, y + 4);
                        buttonPanel.paintFrame(0, canvasGraphics);
                    }
                } else if (gameType == 2) {
                    buttonPanel.setPosition(64, y + 4);
                    buttonPanel.paintFrame(0, canvasGraphics);
                } else {
                    buttonPanel.setPosition(64, y + 4);
                    if (cards == dealerCards) {
                        buttonPanel.paintFrame(1, canvasGraphics);
                    } else {
                        buttonPanel.paintFrame(0, canvasGraphics);
                    }
                }
            }
            for (int n = 0; n < count; n++) {
                if (shown[n] != target[n] && !cardFlipping) {
                    if (drawCardFlip(cards[n], target[n], x, y)) {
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

    private static void setSpreadStyle(int gap) {
        cardGap = gap;
    }

    private void drawTable() {
        canvasGraphics.setClip(0, 0, BOARD_W, BOARD_H);
        drawCardRow(dealerCards, dealerShown, dealerTarget, 75, 5);
        drawCardRow(playerCards, playerShown, playerTarget, 100, 5);
        if (gameMode != 3) {
            String playerLine = getString(3276913) + formatAmount(dealerTotal, false);
            String opponentLine = getString(3276914) + formatAmount(playerTotal, false);
            int playerWidth = textWidth(playerLine);
            int opponentWidth = textWidth(opponentLine);
            int playerPanelX;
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
            buttonPanel.setPosition(playerPanelX, 67);
            buttonPanel.paintFrame(5, canvasGraphics);
            drawText("_0" + playerLine, 1, 66, 0);
            buttonPanel.setPosition(opponentPanelX, 125);
            buttonPanel.paintFrame(6, canvasGraphics);
            drawText("_0" + opponentLine, 1, 124, 0);
            buttonPanel.setPosition(12, 135);
            buttonPanel.paintFrame(4, canvasGraphics);
            drawTextCentered("_0" + getString(3276915), 64, 134, 0);
        }
    }

    /**
     * The previous pattern is unloaded before the new one is loaded. The image is fetched only
     * after loadResources.
     */
    private static void loadPattern(int id) {
        if (patternId != -1) {
            releaseResource(patternId);
        }
        patternId = id;
        acquireResource(patternId);
        loadResources();
        pattern = getImage(patternId);
    }

    private void fillBackground(int x, int y, int width, int height) {
        canvasGraphics.setClip(x, y, width, height);
        int bottom = y + height;
        for (; y < bottom; y += 2) {
            canvasGraphics.drawImage(pattern, 0, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static void releasePattern() {
        if (patternId != -1) {
            releaseResource(patternId);
            loadResources();
        }
        pattern = null;
    }

    private void drawBubble(String text, int y) {
        if (text == lastBubbleText && !characterChanged) {
            return;
        }
        lastBubbleText = text;
        canvasGraphics.setClip(0, 0, BOARD_W, BOARD_H);
        int attached = 0;
        // a negative position attaches the bubble to the character
        if (y < 0) {
            attached = 1;
            y = levelData[levelIndex][11];
        }
        if (attached != 0) {
            text = insertLineBreak(text);
        }
        int height = 7 * (countSeparators(text) + 1) + 4;
        int width = measureText(text) + 9;
        int top = y - 2;
        int left = 0;
        if (attached != 0) {
            switch (levelData[levelIndex][12]) {
                case 0:
                    if (width < 64) {
                        left = levelData[levelIndex][10] - 15;
                        break;
                    }
                    left = 128 - width - 15;
                    break;
                case 1:
                    left = levelData[levelIndex][10];
                    top = levelData[levelIndex][11] - (height >> 1);
                    break;
                case 2:
                    left = levelData[levelIndex][10] - width;
                    top = levelData[levelIndex][11] - (height >> 1);
                    if (left <= 1) {
                        left = 1;
                    }
                    break;
                case 3:
                    if ((left = levelData[levelIndex][10] - width + 10) < 2) {
                        left = 2;
                    }
                    top = levelData[levelIndex][11] - height;
                    break;
                default:
                    break;
            }
        } else {
            left = 128 - width >> 1;
        }
        if (left < 1) {
            left = 1;
        }
        canvasGraphics.setColor(3539135);
        canvasGraphics.fillRoundRect(left - 1, top - 1, width + 2, height + 2, 6, 6);
        canvasGraphics.setColor(16777215);
        canvasGraphics.fillRoundRect(left, top, width, height, 5, 5);
        setTextMetrics(0, 2, 7);
        drawLines(text, left + (width >> 1), top + 2, 0);
        resetTextMetrics();
        if (attached != 0) {
            // the bubble's pointer toward the speaker
            switch (levelData[levelIndex][12]) {
                case 0:
                    {
                        int pointerX = levelData[levelIndex][10] - (SpriteSheet.partX(1, 17) >> 1);
                        if (levelIndex == 2) {
                            pointerX += 32;
                        }
                        SpriteSheet.drawFrame(1, 17, pointerX, top - SpriteSheet.partY(1, 17), 0, canvasGraphics);
                        return;
                    }
                case 1:
                    SpriteSheet.drawFrame(1, 18, left - SpriteSheet.partX(1, 18), levelData[levelIndex][11] - (SpriteSheet.partY(1, 19) >> 1), 0, canvasGraphics);
                    return;
                case 2:
                    SpriteSheet.drawFrame(1, 19, left + width, levelData[levelIndex][11] - (SpriteSheet.partY(1, 19) >> 1), 0, canvasGraphics);
                    return;
                case 3:
                    SpriteSheet.drawFrame(1, 33, levelData[levelIndex][10] - (SpriteSheet.partX(1, 33) >> 1), top + height, 0, canvasGraphics);
                    break;
                default:
                    break;
            }
        }
    }

    private void drawChoice(int style, int slot, String label, boolean blink) {
        int buttonHeight = SpriteSheet.partY(5, 12);
        int buttonWidth = SpriteSheet.partX(5, 12);
        int top = 139 - (buttonHeight << 1) + slot / 3 * buttonHeight;
        int spare;
        int margin = (spare = 128 - buttonWidth * 3) >> 2;
        int left = margin + slot % 3 * (buttonWidth + (spare - (margin << 1) >> 1));
        if (slot >= 3) {
            top += 2;
        }
        int frame;
        if (style < 0) {
            frame = 12;
        } else {
            if (blink) {
                setBlinkingButton(style, slot, label);
                setCursor(left + SpriteSheet.partX(5, 0) + 2, top + 3, false);
            }
            if (style < 2) {
                frame = 11;
            } else {
                frame = 10;
            }
        }
        SpriteSheet.drawFrame(5, frame, left, top, 0, canvasGraphics);
        drawTextCentered(label, left + (buttonWidth >> 1), top + (buttonHeight - 7 >> 1), 0);
    }

    private static void setCursor(int x, int y, boolean inside) {
        cardOffsetX = x;
        cardOffsetY = y;
        cursorInside = inside;
    }

    private static void showCursor() {
        cursorVisible = true;
    }

    private static void syncState() {
        cursorVisible = false;
        blinkSlot = -1;
    }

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
                x = cardOffsetX - 2;
                frame = 11;
            } else {
                x = cardOffsetX - SpriteSheet.partX(1, 5) - 2;
                frame = 5;
            }
            SpriteSheet.drawFrame(1, frame, x + cursorOffset * 2 / 660, cardOffsetY, 0, g);
        }
    }

    private static void setBlinkingButton(int style, int slot, String label) {
        blinkSlot = slot;
        blinkStyle = style;
        blinkLabel = label;
    }

    private void updateBlinkingButton() {
        if (blinkSlot >= 0) {
            if (frameTime % 1000L < 500L) {
                drawChoice(-1, blinkSlot, blinkLabel, true);
                return;
            }
            drawChoice(blinkStyle, blinkSlot, blinkLabel, true);
        }
    }

    private void drawDealerStatus() {
        if (gameMode != 2 && currentScene == 3 || freePlay) {
            for (int n = 0; n < bubbleTexts.length; n++) {
                if (bubbleTexts[n] != null) {
                    drawBubble(bubbleTexts[n], bubbleY[n]);
                }
            }
            return;
        }
    }

    private static void clearRound() {
        for (int n = 0; n < bubbleTexts.length; n++) {
            bubbleTexts[n] = null;
        }
    }

    private void showMessage(int slot, String text, int y) {
        if (bubbleTexts[slot] != null && bubbleTexts[slot] != text) {
            tableDirty = true;
            redrawScreen();
        }
        bubbleTexts[slot] = text;
        bubbleY[slot] = y;
    }

    private void updateIdle() {
        idleTime += frameDelta;
        idleCycle += frameDelta;
        if (idleTime > 45000) {
            annoyed = 1;
            showCharacterFrame(5, 0, true);
            return;
        }
        if (idleTime > 20000) {
            if (idleCycle % 10000 < 2000) {
                annoyed = 1;
                if (idleCycle % 1000 < 500) {
                    showCharacterFrame(3, 0, true);
                    return;
                }
                showCharacterFrame(4, 0, true);
                return;
            }
            annoyed = 0;
            showCharacterFrame(0, 0, true);
        }
    }

    private static void faceDownRows(int rows, boolean hide) {
        if ((rows & 2) != 0) {
            for (int n = 0; n < 5; n++) {
                dealerTarget[n] = 0;
                if (hide) {
                    dealerShown[n] = 0;
                }
            }
        }
        if ((rows & 1) != 0) {
            for (int n = 0; n < 5; n++) {
                playerTarget[n] = 0;
                if (hide) {
                    playerShown[n] = 0;
                }
            }
        }
    }

    private static void setPhase(int rows) {
        if ((rows & 2) != 0) {
            for (int n = 0; n < 5; n++) {
                dealerTarget[n] = 1;
            }
        }
        if ((rows & 1) != 0) {
            for (int n = 0; n < 5; n++) {
                playerTarget[n] = 1;
            }
        }
    }

    private void resetSavedGame() {
        byte[] data = new byte[1];
        data[0] = -1;
        writeRecord(1, data, 1);
    }

    private void resetCounters() {
        if (progressBits[levelIndex] < 2) {
            firstWin = progressBits[levelIndex] == 0;
            if (levelIndex + 1 < levelCount) {
                progressBits[6] = (byte) levelData[levelIndex + 1][13];
            }
            progressBits[levelIndex]++;
        } else {
            firstWin = false;
        }
        writeRecord(3, progressBits, 7);
    }

    // CANVAS SIZE CONSTANTS
    private static final int BOARD_W = 128;
    private static final int BOARD_H = 160;
    private static final int BOARD_HALF_W = BOARD_W / 2;

    // Store the best scores (and their running total) into record 2
    private void saveScores(boolean f, boolean d) {

        // The layout is 4 bytes of header followed by 6 levels times 3 games, each a
        // big-endian int, which is 76 bytes in all.
        byte[] b = new byte[(18*4)+4];
        int i=0;
        // The current bankroll replaces the record only when f is set and it beats the stored one.
        // Setting countdown to 7000 starts the new-record message timer that drawMenu counts down.
        if ((f) && (bankroll>bestTimes[levelIndex][gameType])) {
            bestTimes[levelIndex][gameType] = bankroll;
            newRecord=true;
            countdown = 9000-2000;
        }
        totalScore=0;
        for (int j=0; j<6; j++) {
            for (int k=0; k<3; k++) {
                totalScore+=bestTimes[j][k];
            }
        }
        if (d) {
            cardLayoutX=totalScore;
        }
        b[0] = (byte)(cardLayoutX>>>24);
        b[1] = (byte)(cardLayoutX>>>16);
        b[2] = (byte)(cardLayoutX>>>8);
        b[3] = (byte)cardLayoutX;
        i = i + 4;
        for (int j=0; j<6; j++) {
            for (int k=0; k<3; k++) {
                b[i+0] = (byte)(bestTimes[j][k]>>>24);
                b[i+1] = (byte)(bestTimes[j][k]>>>16);
                b[i+2] = (byte)(bestTimes[j][k]>>>8);
                b[i+3] = (byte)(bestTimes[j][k]);
                i = i + 4;
            }
        }
        writeRecord(2, b, b.length);
    }

    //
    // Draw a number with digit sprites; bit 1 of a centers it on x, bit 8 right-aligns it
    //
    private void drawNumber(int value, int x, int y,int a) {

        int w = SpriteSheet.partX(5,0);
        int remaining=value;
        int digitCount=0;
        // Zero still takes one digit. Negative values give digitCount = 0 and draw nothing.
        if (value==0) digitCount=1;

        while (remaining>0) {
            remaining/=10;
            digitCount++;
        }

        // For 407 with digits 6 px wide, digitCount is 3; centring moves x back by 9 and right-alignment
        // moves it back by 18.
        if ((a&1)!=0) {
            x-=((digitCount*w)>>1);
        } else if ((a&8)!=0) {
            x-=(digitCount*w);
        }

        int p1=1;
        for (int k=0; k<(digitCount-1); k++) {
            p1*=10;
        }

        boolean d=false;
        for (int k=0; k<digitCount; k++) {
            int digit=value/p1;
            value%=p1;
            p1/=10;
            // leading zeros are skipped, the last digit is always drawn
            if ((digit!=0) || (d) || (p1==0)) {
                d=true;
                SpriteSheet.drawFrame(5,digit,x,y,0,canvasGraphics);
            }
            x+=w;
        }
    }

    // Draw a multi-line text dialog box with the message given
    private void drawDialogText(String s, int y, int w, int h,int a) {
        int arrowSize=SpriteSheet.partX(1,13);
        int arrowSizeNext=SpriteSheet.partY(1,13);
        int th;

        setFont(0);
        int textY=y+arrowSizeNext+1+1;
        th=h-(arrowSizeNext<<1)-4;
        int oy_t;
        if ((oy_t=th%8>>1)<0) oy_t=0;
        lockHold =wrapText(s,((BOARD_W-w)>>1)+1,textY+oy_t,w-2,th,hintState,a);

        if (hintState>0) SpriteSheet.drawFrame(1,13,BOARD_HALF_W-(arrowSize>>1),y+1,0,canvasGraphics);

        if (!lockHold) {
            SpriteSheet.drawFrame(1,12,BOARD_HALF_W-(arrowSize>>1),y+h-arrowSizeNext-1,0,canvasGraphics);
        }
    }

    // Load the resources shared by all scenes
    private static void resetSceneFlags() {
        acquireResource(0);
        acquireResource(13);
        loadResources();
    }

    //
    // Load the main menu one step per call
    //
    private void loadMainMenuStep() {

        switch (phase) {
            case 0:
                syncState();
                dirtyFlags = 0;
                resetSceneFlags();
                // fall through
            case 1:
            case 2:
                phase = 2;
                break;
            case 3:
                fullRedraw = true;
                acquireResource(12);
                loadResources();
                break;
            case 4:
                ensureLoaded();
                acquireResource(39);
                loadResources();
                break;
            case 5:
                SpriteSheet.load(getBytes(12),40);

                if (buttonPanel==null) buttonPanel = new Animation(12,40);
                releaseResource(12);

                buildMainMenu();

                freePlay = false;
                // selectionToRestore holds a selection saved when a sub-screen was opened. It is restored
                // once, and -1 means there is nothing to restore.
                if (selectionToRestore!=-1) {
                    selectedItem = selectionToRestore;
                    selectionToRestore = -1;
                    break;
                }
                selectedItem = 0;
                break;
            case 6:
                setSoftKeys(blankCommand,blankCommand);

                phase=0;

                if (soundAnswered) {
                    startSong(0,true);
                }
                setScene(pendingMode,returnScene);
                return;
            default:
                break;
        }
        drawLoadingCards(phase);
        phase++;
    }

    //
    // Open the pause menu
    //
    private void openOptionsMenu() {
        setSoftKeys(selectCommand,blankCommand);
        fullRedraw=true;
        if (selectionToRestore!=-1) {
            selectedItem = selectionToRestore;
            selectionToRestore = -1;
        } else {
            selectedItem = 0;
        }

        buildPauseMenu();
        playSong(7);

        sceneStep = 5;
    }

    // Prepare the about screen and the off-screen buffer of the scrolling credits
    private void initCredits() {
        unloadImages();

        syncState();
        acquireResource(51);

        if (appVersion==null) {
            appVersion = GameMidlet.instance.getAppProperty("MIDlet-Version");
        }
        introPhase=-1;

        selectionToRestore = selectedItem;

        loadResources();

        try {
            backImage = Image.createImage(126,120);
            backGraphics = backImage.getGraphics();
        } catch (Exception e2) {
        }

        backGraphics.setClip(0, 0, 126, 120);

        backGraphics.setColor(0x000000);
        backGraphics.fillRect(0, 0, 126, 120);


        // These fields hold the credits scroll state. creditsRow is the ring write row, creditsLineTop is the
        // top of the current line, creditsLine is the line index past the first string, and creditsGap is the
        // gap before the next line.
        creditsRow=0;
        creditsLineTop=0;
        creditsLine=0;
        creditsGap=9;

        setSoftKeys(nextCommand,menuCommand);
    }

    private void openHelpInGame() {
        inGameMenu = true;

        openHelp();

    }

    // Open the help screens
    private void openHelp() {
        drawSoftKeys();
        acquireResource(53);

        loadResources();

        fullRedraw=true;
        selectionToRestore = selectedItem;
        selectedItem=0;
        if (!inGameMenu) lastHint=0;
        helpScroll=-1;
    }

    //
    // Release the menu resources; the shared one stays while in the in-game menu
    //
    private static void unloadImages() {
        if (!inGameMenu) releaseResource(13);
        releaseResource(39);
        releaseResource(51);
        releaseResource(53);
        loadResources();
    }

    private void drawPressKeyScreen() {
        int y;

        dirtyFooter=false;

        drawBackground(1);

        updateBobOffset();

        if ((menuBlinkTimer%20)<10) {
            y=143-SpriteSheet.partY(2,0)*3-48;
            drawTextCentered("_0" + getString(3276811),BOARD_HALF_W,y,0);
        }

        if ((keysPressed&~keysHeld)!=0) {
            setSoftKeys(blankCommand,blankCommand);
            sceneStep = 2;
        }
        if (countdown>0) countdown-=frameDelta;
        if (countdown<=0) countdown=0;
    }

    private void showSoundQuestion() {
        // Bit 0x8000 answers yes and bit 0x10000 answers no. countdown set to 1 marks the prompt as
        // drawn, so it is painted only once while waiting.
        if (((keysPressed&~keysHeld)&0x8000)!=0 || ((keysPressed&~keysHeld)&0x10000)!=0) {
            soundOn = ((keysPressed&~keysHeld)&0x8000)!=0;

            setMenuLabel(getString(soundOn?3276814:3276815),3);
            setSoftKeys(blankCommand,blankCommand);
            // The first answer only sets soundAnswered. Later answers restart song 0.
            if (soundAnswered) {
                startSong(0,true);
            } else {
                soundAnswered = true;
            }
            countdown = 0;
            dirtyFooter=true;
            setScene(2,3);
        } else if (countdown<=0) {
            Command leftCommand = new Command(getString(3276843),Command.SCREEN, 1 );
            Command rightCommand = new Command(getString(3276844),Command.SCREEN, 1 );

            drawBackground(1);
            drawLines(getString(3276801),BOARD_HALF_W,143-SpriteSheet.partY(2,0)*3-48,0);

            setSoftKeys(leftCommand,rightCommand);

            countdown=1;
        }
    }

    private void refreshAndDraw() {
        drawMainMenuItem();

        fullRedraw=false;
        handleMenuInput();
    }

    private void drawMenu() {
        if (newRecord) {
            String currText = getString(3276852);
            int msgLines=1;
            int sPos=0;
            while ((sPos=currText.indexOf('|',sPos)+1)>0) {
                msgLines++;
            }
            int panelHeight=7*(2+msgLines)+msgLines-1;

            redrawScreen();
            fillBackground(1, 73, 126,21);
            drawLines(getString(3276852), BOARD_HALF_W, 80-panelHeight/2+3+7, frameTime%660L<330L?0:1);
            setSoftKeys(nextCommand,blankCommand);
            if (countdown>0) {
                countdown-=frameDelta;
                if (countdown<0) countdown=0;
            }
            // The message cannot be dismissed until countdown has fallen 3000 below its start of
            // 7000. After that, any new key closes it, and it also closes by itself at zero.
            if ((countdown<4000) && (((keysPressed&~keysHeld)!=0) || (countdown<=0))) {
                releaseResources();
                drawStep = 0;
                setScene(2,0);
            }
            return;
        }
        if (panelY!=selectedItem) dirty=true;

        int charSpriteY=SpriteSheet.partY(2,0);
        int itemSpacing=charSpriteY<<1;
        int promptLines=0;
        int panelWidth=0;
        if (menuPrompt!=0) {
            promptLines=2;
            panelWidth = textWidth(getString(menuPrompt)+" ?");
        }
        int panelHeight=itemSpacing*(itemTotal+1+promptLines);
        int panelY=80-(panelHeight>>1);
        int cursorY=panelY+(itemSpacing>>1)+3;
        if (fullRedraw || dirty) {
            for (int j=0; j < itemTotal; j++) {
                int w1;
                if ((w1 = textWidth(itemLabels[j]))>panelWidth)
                    panelWidth= w1;
            }
            panelWidth+=(SpriteSheet.partX(1,5)<<1)+4;
            if (panelWidth>=BOARD_W) panelWidth=BOARD_W-3;
            int panelX=BOARD_HALF_W-(panelWidth>>1)-1;
            canvasGraphics.setClip(0,0,BOARD_W,BOARD_H);
            canvasGraphics.setColor(0x010082);
            canvasGraphics.fillRoundRect(panelX,panelY,panelWidth,panelHeight,10,10);

            canvasGraphics.setColor(0xFFFFFF);
            canvasGraphics.drawRoundRect(panelX,panelY,panelWidth,panelHeight,10,10);

        }
        if (menuPrompt!=0) {
            drawTextCentered(getString(menuPrompt)+" ?",BOARD_HALF_W,cursorY,0);
            cursorY+=itemSpacing<<1;
        }
        for (int j=0; j < itemTotal; j++) {
            if (j==selectedItem) {
                int z=textWidth(itemLabels[j]);
                // the selected item blinks
                if ((frameTime%1000L)<500L) {
                    drawTextCentered(itemLabels[j],BOARD_HALF_W,cursorY,0);
                } else {
                    canvasGraphics.setColor(0x010082);
                    canvasGraphics.setClip(0,0,BOARD_W,BOARD_H);
                    canvasGraphics.fillRect(BOARD_HALF_W-(z>>1),cursorY-1,z+1,itemSpacing-1);
                }
                if (itemLabels[0].equals(getString(3276843)) && skipFirstItem) {
                    skipFirstItem=false;
                    if (selectedItem==0) {
                        drawTextCentered(itemLabels[0],BOARD_HALF_W,cursorY,0);
                        selectedItem=1;
                    }
                }
                setCursor(BOARD_HALF_W-(z>>1)+1-2,cursorY,false);
                showCursor();
            } else if (fullRedraw || dirty) {
                drawTextCentered(itemLabels[j],BOARD_HALF_W,cursorY,0);
            }
            cursorY+=itemSpacing;
        }

        dirty=false;
        fullRedraw=false;
        // When currentScene is 10, the menu is drawn but input is not read.
        if (currentScene != 10) handleMenuInput();
    }

    // Draw the selected main menu item between two bobbing arrows
    private void drawMainMenuItem() {

        int selWidth;

        dirtyFooter=false;
        dirty=true;

        updateBobOffset();
        drawBackground(2);

        canvasGraphics.setClip(0,0,BOARD_W,BOARD_H);
        int charSpriteY=SpriteSheet.partY(2,0);
        int textY=143-charSpriteY*3-48;
        int arrowSize=SpriteSheet.partX(1,4);
        int arrowSizeNext=SpriteSheet.partY(1,4);
        if (selectedItem==5 && ((menuBlinkTimer%8)>>2)==0 && musicEnabled) {
            canvasGraphics.setClip(0,0,BOARD_W,BOARD_H);
            canvasGraphics.drawImage(getImage(45),106,textY-1,Graphics.TOP | Graphics.LEFT);
        }

        if (selectedItem==5) {
            canvasGraphics.drawImage(getImage(39),59,textY-1,17);

            selWidth=textWidth(itemLabels[selectedItem]);
        } else {
            selWidth = drawTextCentered(itemLabels[selectedItem],BOARD_HALF_W,textY,0);
        }
        if ((menuBlinkTimer%20)<10) {
            drawTextCentered(getString(3276812),BOARD_HALF_W,textY+charSpriteY+(charSpriteY>>1)+2,0);
        }

        SpriteSheet.drawFrame(1,4,BOARD_HALF_W-(selWidth>>1)-(arrowSize>>1)-arrowSize-bobOffset,textY+(charSpriteY>>1)-(arrowSizeNext>>1),0,canvasGraphics);
        SpriteSheet.drawFrame(1,3,BOARD_HALF_W+(selWidth>>1)+(arrowSize>>1)+bobOffset,textY+(charSpriteY>>1)-(arrowSizeNext>>1),0,canvasGraphics);
        dirty=false;
    }

    // Draw the about screen
    private void drawAboutScreen() {
        if (introPhase==-1) {
            drawSoftKeys();
            drawTextCentered("_1" + getString(3276807),BOARD_HALF_W,5,0);
            drawTextCentered(getString(3342336),BOARD_HALF_W,19,0);
            drawTextCentered(getString(3342337),BOARD_HALF_W,28,0);
            drawTextCentered(getString(3342338),BOARD_HALF_W,37,0);
            drawTextCentered(getString(3342339),BOARD_HALF_W,46,0);
            drawTextCentered(getString(3342340),BOARD_HALF_W,55,0);
            drawTextCentered(getString(3342341),BOARD_HALF_W,64,0);
            drawTextCentered(getString(3342342),BOARD_HALF_W,73,0);
            drawTextCentered(getString(3342343),BOARD_HALF_W,82,0);
            drawTextCentered(getString(3342344),BOARD_HALF_W,91,0);
            drawTextCentered(getString(3342345),BOARD_HALF_W,100,0);
            drawTextCentered(getString(3342346),BOARD_HALF_W,109,0);
            drawTextCentered(getString(3342347) + appVersion,BOARD_HALF_W,127,0);
        }
        introPhase=0;
        if ((keysPressed&~keysHeld&0x10000)!=0) {
            setSuspendTicks(5);
            exitCredits();
        }
        if ((keysPressed&~keysHeld&0x8000)!=0) {
            sceneStep = 1;
            setSoftKeys(blankCommand,menuCommand);
        }
    }

    // Leave the about and help screens, back to the game or to the front end
    private void exitCredits() {
        unloadImages();
        if (inGameMenu) {
            showHelpScreen();
            redrawScreen();
        } else {
            setScene(2,0);
        }
        hintState=0;
        dirty=true;
        fullRedraw=true;
        inGameMenu=false;
    }

    // Scroll the credits through the off-screen buffer, one line at a time
    private void drawCreditsScroll() {
        drawTextCentered("_1" + getString(3276807),BOARD_HALF_W,5,0);
        backGraphics.setClip(0, 0, 126, 120);
        // The 120-row buffer is a ring: creditsRow is the write row and advances 2 per frame. On wrap,
        // creditsLineTop moves by the same amount so the current line keeps its distance from creditsRow;
        // creditsRow 120 and creditsLineTop 110 give creditsRow 2 and creditsLineTop -10.
        if (creditsRow+2>120) {
            int lineOffset=creditsRow-creditsLineTop;
            creditsRow=(creditsRow+2)%120;
            creditsLineTop=creditsRow-lineOffset-2;
        } else {
            creditsRow+=2;
        }
        int lineHeight=SpriteSheet.partY(2,0);
        if (creditsLineTop+creditsGap<creditsRow) {
            if (3342348+creditsLine==3342400) {
                // last line reached: start over
                creditsLine=0;
                creditsLineTop=0;
                creditsRow=0;
                creditsGap=12;
                backGraphics.setClip(0, 0, 126, 120);
                backGraphics.setColor(0x000000);
                backGraphics.fillRect(0, 0, 126, 120);
            } else {
                creditsLine++;
                backGraphics.setClip(0,creditsLineTop+lineHeight,126,creditsGap-lineHeight);
                backGraphics.setColor(0x000000);
                backGraphics.fillRect(0,creditsLineTop+lineHeight,126,creditsGap-lineHeight);
                creditsLineTop+=creditsGap;
                if (3342348+creditsLine==3342400) {
                    creditsGap=118;
                }
            }
        }
        backGraphics.setClip(0,creditsLineTop,126,creditsRow-creditsLineTop);
        backGraphics.setColor(0x000000);
        backGraphics.fillRect(0,creditsLineTop,126,creditsRow-creditsLineTop);
        drawToBuffer=true;
        drawTextCentered(getString(3342348+creditsLine),BOARD_HALF_W,creditsLineTop,0);
        drawToBuffer=false;
        // The ring is drawn in two pieces. Rows creditsRow..119 go at the top, then rows 0..creditsRow-1
        // below them, so the oldest line is always at the top.
        canvasGraphics.setClip(1,15,BOARD_W,120-creditsRow);
        canvasGraphics.drawImage(backImage,1,15-creditsRow,Graphics.TOP | Graphics.LEFT);
        canvasGraphics.setClip(1,15+(120-creditsRow),BOARD_W,creditsRow);
        canvasGraphics.drawImage(backImage,1,15+(120-creditsRow),Graphics.TOP | Graphics.LEFT);
        if ((keysPressed&~keysHeld&0x10000)!=0) {
            backGraphics=null;
            backImage=null;
            exitCredits();
        }
    }

    // Draw the row of icons shown under a bonus help line
    private void drawIconRow(int icon,int by) {
        int draws[]={0,1,2,3,4};
        switch (icon) {
            case 3473430:
                draws[0]=8;
                draws[1]=9;
                draws[2]=10;
                draws[3]=11;
                draws[4]=12;
                break;

            case 3473431:
                draws[0]=29;
                draws[1]=30;
                draws[2]=31;
                draws[3]=32;
                draws[4]=33;
                break;

            case 3473432:
                draws[0]=10;
                draws[1]=23;
                draws[2]=36;
                draws[3]=49;
                draws[4]=13;
                break;

            case 3473433:
                draws[0]=11;
                draws[1]=37;
                draws[2]=24;
                draws[3]=29;
                draws[4]=3;
                break;

            case 3473434:
                draws[0]=27;
                draws[1]=29;
                draws[2]=32;
                draws[3]=37;
                draws[4]=38;
                break;

            case 3473435:
                draws[0]=4;
                draws[1]=31;
                draws[2]=19;
                draws[3]=20;
                draws[4]=47;
                break;

            case 3473436:
                draws[0]=5;
                draws[1]=31;
                draws[2]=18;
                draws[3]=19;
                draws[4]=48;
                break;

            case 3473437:
                draws[0]=10;
                draws[1]=36;
                draws[2]=16;
                draws[3]=42;
                draws[4]=40;
                break;

            case 3473438:
                draws[0]=12;
                draws[1]=38;
                draws[2]=43;
                draws[3]=2;
                draws[4]=34;
                break;

            default:
                break;
        }
        int curr=19;
        for (int j=0; j<draws.length; j++) {
            drawCardFace(draws[j],curr,by,false);
            curr+=18;
        }

    }

    //
    // Draw a help screen: the section list or one section's pages
    //
    private void drawHelpScreen() {
        if (fullRedraw || dirty) {
            int op=0;
            int firstLine=0;
            int lastLine=0;
            drawSoftKeys();
            int lineSpacing=9;
            int bottomMargin=9;
            int picY=0;
            int chY=0;
            fullRedraw=false;
            dirty=false;
            switch (lastHint) {
                case 0:
                    firstLine=3473408;
                    lastLine=3473414;
                    lineSpacing=15;
                    break;
                case 1:
                    firstLine=3473415;
                    lastLine=3473426;
                    break;
                case 2:
                    firstLine=3473427;
                    lastLine=3473428;
                    break;
                case 3:
                    firstLine=3473429;
                    lastLine=3473438;
                    bottomMargin+=25;
                    break;
                case 4:
                    firstLine=3473439;
                    lastLine=3473440;
                    break;
                case 5:
                    firstLine=3473441;
                    lastLine=3473442;
                    break;
                case 6:
                    firstLine=3473443;
                    lastLine=3473455;
                    break;
                default:
                    break;
            }
            // helpScroll is the scroll offset in entries. A value of -1 asks for a fresh start at
            // the top of the section.
            if (helpScroll==-1) helpScroll=0;
            canScrollUp=(helpScroll!=0);
            canScrollDown=false;
            int y=18;
            if (lastHint==0) y=25;
            for (int j=0; j<lastLine-firstLine; j++) {
                if ((y>0) && (y+bottomMargin<143)) { //is inside the draw area
                    if (lastHint==0) {
                        drawText(getString(firstLine+1+j),20,y,0);
                    } else if (lastHint==1) {
                        drawTextCentered(getString(firstLine+1+helpScroll+j),BOARD_HALF_W,y,0);
                    } else if (lastHint==3) {
                        drawTextCentered(getString(firstLine+1+helpScroll+j),BOARD_HALF_W,y,0);
                        y+=lineSpacing;
                        drawIconRow(firstLine+1+helpScroll+j,y);
                        y+=25;
                    } else if (lastHint==6) {
                        drawText(getString(firstLine+1+helpScroll+j),5,y-5,0);
                        if ((j>=1) && (j<=lastLine-firstLine-0)) {
                            int valueId;
                            int valueWidth=textWidth(getString(valueId=3473456+(firstLine+j-3473443-2)+1));
                            drawText(getString(valueId),BOARD_W-valueWidth-5,y-5,0);
                        }
                    } else {
                        setFont(0);
                        // Sections 2, 4 and 5 wrap a single string from line offset helpScroll.
                        // wrapText returns false while text is left over, and that enables
                        // scrolling down.
                        canScrollDown=!wrapText(getString(firstLine+1),6,y+2,116,143-y-4,helpScroll,-1);
                    }
                    if (lastHint!=3) y+=lineSpacing;
                } else {
                    if ((lastHint==3) && ((j+helpScroll+1)<=lastLine-firstLine)) {
                        canScrollDown=true;
                    }
                    break;
                }
            }
            resetTextMetrics();
            drawTextCentered(getString(firstLine),BOARD_HALF_W,2,0);
            if (canScrollUp && canScrollDown) setSoftKeys(nextCommand,pageBackCommand);
            else if (!canScrollUp && !canScrollDown) {
                if (inGameMenu) setSoftKeys(blankCommand,backCommand); else setSoftKeys(blankCommand,backCommand);
            } else if (!canScrollUp) {
                if (inGameMenu) setSoftKeys(nextCommand,backCommand); else setSoftKeys(nextCommand,backCommand);
            } else if (!canScrollDown) {
                if (inGameMenu) setSoftKeys(helpCommand,pageBackCommand); else setSoftKeys(helpCommand,pageBackCommand);
            }
        }
        if (lastHint==0) {

            setCursor(SpriteSheet.partX(1,5)+15-5,selectedItem*15+3+15+1+7,false);
            showCursor();
            if ((keysPressed&~keysHeld&0x40008)!=0) {
                selectedItem--;
                if (selectedItem < 0) selectedItem=5;
            } else if ((keysPressed&~keysHeld&0x200200)!=0) {
                selectedItem=(selectedItem + 1) % 6;
            } else if ((keysPressed&~keysHeld&0x400040)==0 && (keysPressed&~keysHeld&0x8000)==0) {
                if ((keysPressed&~keysHeld&0x10000)!=0) {
                    exitCredits();
                    return;
                }
            } else {
                helpScroll=-1;
                lastHint=selectedItem+1;
                dirty=true;
            }
            setSoftKeys(selectCommand,menuCommand);

            return;
        }
        syncState();

        if ((keysPressed&~keysHeld&0x8000)==0 && (keysPressed&~keysHeld&0x100000)==0) {
            if ((keysPressed&~keysHeld&0x10000)==0 && (keysPressed&~keysHeld&0x80000)==0) {
                return;
            }
            dirty=true;
            if (canScrollUp) {
                // A scroll step is 3 entries in section 3 and 12 lines elsewhere. At the edge, the
                // same key leaves the section: it closes the help in the in-game menu and returns
                // to the list otherwise.
                helpScroll-=lastHint==3?3:12;
                return;
            }
            if (inGameMenu) {
                exitCredits();
                return;
            }
            lastHint=0;
            return;
        }
        dirty=true;
        if (canScrollDown) {
            helpScroll+=lastHint==3?3:12;
            return;
        }
        if (inGameMenu) {
            exitCredits();
            return;
        }
        lastHint=0;
    }

    // Move the menu arrows back and forth between 0 and 5
    private static void updateBobOffset() {
        if (bobDirection==0) {
            bobOffset++;
            if (bobOffset > 5) {
                bobOffset=5;
                bobDirection=1;
                return;
            }
        } else {
            bobOffset--;
            if (bobOffset<0) {
                bobOffset=0;
                bobDirection=0;
            }
        }
    }

  // Moves the menu cursor or runs the chosen item; returns true when the cursor moved.
  private boolean handleMenuInput() {
    boolean moved = false;
    boolean acted = false;
    // A selection stored by an earlier action (cases 1, 2 and 27 set selectionToRestore) is restored once
    // here and then cleared to -1, so it applies to the next menu build only.
    if (selectionToRestore != -1) {
      selectedItem = selectionToRestore;
      selectionToRestore = -1;
    }
    panelY = selectedItem;
    if ((GameCanvas.keysPressed & ~GameCanvas.keysHeld) != 0 
      && sceneStep == 2  && (GameCanvas.keysPressed & 0x7c00e0) == 0)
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
        if (selectedItem >= itemTotal)
          selectedItem = 0;
      } else if ((GameCanvas.keysPressed & ~GameCanvas.keysHeld & 0xc0028) != 0) {
        moved = true;
        bobDirection = -1;
        selectedItem--;
        if (selectedItem < 0)
          selectedItem = itemTotal - 1;
      } else {
        if (currentScene == 5 && (GameCanvas.keysPressed & ~GameCanvas.keysHeld & 65536) != 0) {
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
          // Stops at the first level with no progress, but never past levelCount - 1. With
          // progressBits {3, 2, 0, ...}, lastLevel is 2, so a level 0..2 is drawn.
          for (lastLevel = 0; lastLevel + 1 < levelCount && progressBits[lastLevel] > 0; lastLevel++) {
          }
          int unlocked = 0;
          if (progressBits[0] > 0)
            unlocked++;

          if (progressBits[levelCount >> 1] > 0)
            unlocked++;

          levelIndex = Math.abs(random.nextInt()) % (lastLevel + 1);
          // unlocked is 0..2, so gameType is 0..2. That matches the three gameType cases in
          // buildPauseMenu.
          gameType = Math.abs(random.nextInt()) % (unlocked + 1);
          cursor = (byte) (levelIndex + 1);
          setScene(3, 0);
          break;
        }

        case 1:
          skipTutorial = false;
          unloadImages();
          freePlay = false;
          selectionToRestore = 1;
          drawStep = 0;
          setScene(3, 3);
          break;

        case 2:
          unloadImages();
          drawStep = 0;
          setScene(3, 3);
          freePlay = true;
          selectionToRestore = 2;
          break;

        case 3:
          dirty = true;
          soundOn = !soundOn;
          acted = soundOn;
          saveSettings();
          redraw = 0;
          if (soundOn) {
            clearPlaying();
            setMenuLabel(getString(3276814), 3);
            if (sceneStep == 2)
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
          if (cardFlags != -1) {
            gameMode = cardFlags;
            cardFlags = -1;
          }

          tableDirty = true;
          syncState();
          redrawScreen();
          tableDirty = true;
          setScene(3, 13);
          break;

        case 11:
          redrawScreen();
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
          redrawScreen();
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
          newRecord = false;
          selectionToRestore = selectedItem;
          writeRecord(8, new byte[] { 0 }, 1);
          musicEnabled = false;
          setDimensions(128, 143);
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

  private static void setMenuLabel(String label, int id) {
    for (int index = 0; index < itemTotal; index++) {
      if (itemActions[index] == id)
        itemLabels[index] = label;
    }
  }

  private void buildMainMenu() {
    itemTotal = 0;
    addMenuItem(getString(3276803), 0);
    addMenuItem(getString(3276804), 1);
    addMenuItem(getString(3276809), 2);
    if (soundOn)
      addMenuItem(getString(3276814), 3);
    else
      addMenuItem(getString(3276815), 3);

    addMenuItem(getString(3276808), 5);
    addMenuItem(getString(3276819), 27);
    addMenuItem(getString(3276807), 4);
    if (hasSaveRecord(1) || hasSaveRecord(3) || progressBits[0] != 0)
      addMenuItem(getString(3276810), 6);

    addMenuItem(getString(3276818), 9);
  }

  private void buildPauseMenu() {
    itemTotal = 0;
    if (currentScene == 10) {
      addMenuItem(getString(3276805), 10);
      addMenuItem(getString(3276817), 11);
      return;
    }

    addMenuItem(getString(3276805), 10);
    if (soundOn)
      addMenuItem(getString(3276814), 3);
    else
      addMenuItem(getString(3276815), 3);

    switch (gameType) {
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

  private static void addMenuItem(String label, int id) {
    itemLabels[itemTotal] = label;
    itemActions[itemTotal] = (byte) id;
    itemTotal++;
  }

  private void drawSoftKeys() {
    canvasGraphics.setClip(0, 0, BOARD_W, BOARD_H);
    canvasGraphics.setColor(16777215);
    canvasGraphics.drawRect(0, 0, 127, 142);
    canvasGraphics.setColor(0);
    canvasGraphics.fillRect(1, 1, 126, 141);
    if (currentScene == 7)
      return;

    if (currentScene != 6) {
      Command leftCommand = nextCommand;
      if (inGameMenu)
        leftCommand = blankCommand;

      if (currentScene == 6 && sceneStep == 1)
        leftCommand = blankCommand;

      if (currentScene == 7) {
        if (lastHint == 0)
          leftCommand = selectCommand;
        else if (lastHint > 0 && lastHint <= 6 && !inGameMenu)
          leftCommand = nextCommand;
      }

      if (leftKeyCommand.getLabel() != leftCommand.getLabel() || rightKeyCommand.getLabel() != menuCommand.getLabel())
        setSoftKeys(leftCommand, menuCommand);
    }
  }

  private void openConfirm(int prompt) {
    menuPrompt = prompt;
    newRecord = false;
    lastHint = selectedItem;
    selectedItem = 1;
    fullRedraw = true;
    stopSong();
    playSong(7);
    itemTotal = 0;
    addMenuItem(getString(3276843), 7);
    addMenuItem(getString(3276844), 8);
    if (newRecord)
      countdown = 7000;

    setScene(2, 5);
    setSoftKeys(selectCommand, blankCommand);
  }

  private void handleConfirm(boolean accepted) {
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
      }

      startSong(0, true);
      setSoftKeys(blankCommand, blankCommand);
      break;

    case 3276818:
      if (accepted) {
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
        redrawScreen();
        tableDirty = true;
        sceneStep = 4;
      }

      menuPrompt = 0;
      syncState();
      return;

    case 3276822:
      if (accepted) {
        saveScores(true, false);
        if (!skipTutorial)
          saveGame();

        if (!newRecord) {
          releaseResources();
          drawStep = 0;
          setScene(2, 0);
        } else {
          syncState();
        }

        needsRedraw = false;
      } else {
        redrawScreen();
        tableDirty = true;
        sceneStep = 4;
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
    clearPlaying();
  }

  public final void start() {
    if (GameMidlet.running)
      Display.getDisplay(GameMidlet.instance).setCurrent(this);

    if (offscreenImage == null) {
      offscreenImage = Image.createImage(128, 160);
      canvasGraphics = offscreenImage.getGraphics();
      canvasGraphics.setFont(font);
    }

    if (!initialized)
      createCommands();

    GameMidlet.running = false;
    initialized = true;
    Display.getDisplay(GameMidlet.instance).callSerially(this);
  }

  public final void run() {
    System.currentTimeMillis();
    long startTime = System.currentTimeMillis();
    if (!GameMidlet.running) {
      repaint();
      serviceRepaints();
    }

    Display.getDisplay(GameMidlet.instance).callSerially(this);

    // keep each frame at least 66 ms long
    try {
      Thread.yield();
      long elapsed = System.currentTimeMillis() - startTime;
      if (66L - elapsed > 0L)
        Thread.sleep(66L - elapsed);
    } catch (Exception ex) {
    }

    if (!running && GameMidlet.instance != null)
      GameMidlet.instance.destroyApp(true);

  }

  public final void paint(Graphics graphics) {
    if (GameMidlet.running) {
      return;
    }
    Animation.resetAll();
    updateFrameTime();
    updateCurrentScene();
    graphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    drawCursor(graphics);
    Animation.paintAll(null);
    Animation.paintAll(graphics);
    enqueueNote(32768, 0);
    enqueueNote(65536, 0);

    if (showSoftKeys) {
      graphics.setClip(0, 143, 128, 16);
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 143, 128, 16);
      graphics.setColor(255, 255, 255);
      if (rightKeyCommand != null)
        graphics.drawString(rightKeyCommand.getLabel(), 126, 146, Graphics.TOP | Graphics.RIGHT);

      if (leftKeyCommand != null)
        graphics.drawString(leftKeyCommand.getLabel(), 2, 146, Graphics.TOP | Graphics.LEFT);
    }

    if (dirtyFooter) {
      graphics.setClip(0, 143, 128, 17);
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 143, 128, 17);
      graphics.setColor(255, 255, 255);
      if (rightKeyCommand != null)
        graphics.drawString(rightKeyCommand.getLabel(), 126, 146, Graphics.TOP | Graphics.RIGHT);

      if (leftKeyCommand != null)
        graphics.drawString(leftKeyCommand.getLabel(), 2, 146, Graphics.TOP | Graphics.LEFT);
    }

  }

  private void updateCurrentScene() {
    hudVisible = false;
    tickNotes(true);
    switch (currentScene) {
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
      updateAboutScene();
      return;

    case 7:
      dirtyFooter = true;
      updateHelpScene();
      return;

    case 10:
      updateMoreGames();
      break;

    default:
      break;
    }

  }

  private static void setScene(int scene, int step) {
    currentScene = (byte) scene;
    sceneStep = (byte) step;
    returnScene = -1;
  }

  private void updateSplash() {
    switch (sceneStep) {
    case 0:
      if (countdown == 0) {
        acquireResource(32);
        loadResources();
        drawBackground(0);
        countdown = 3000;
      } else {
        countdown -= frameDelta;
        if (countdown <= 0) {
          countdown = 0;
          sceneStep = 1;
        }
      }
      break;
    case 1:
      loadSettings();
      sceneStep = 2;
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
          if (soundAnswered)
            playSong(0);
          acquireResource(45);
          loadResources();
          break;
      }

      if (phase < 3) {
        drawLoadingCards(phase);
        phase++;
      } else {
        pendingMode = 2;
        returnScene = 9;
        soundOn = false;
        loadMainMenuStep();
      }
    }
  }

  private void updateMenu() {
    switch (sceneStep) {
    case 0:
      phase = 0;
      loadingCardsShown = -1;
      pendingMode = 2;
      returnScene = 2;
      sceneStep = 1;
      break;

    case 1:
      loadMainMenuStep();
      break;

    case 2:
      refreshAndDraw();
      break;

    case 3:
      drawPressKeyScreen();
      break;

    case 4:
      openOptionsMenu();
      break;

    case 5:
      drawMenu();
      break;

    case 9:
      showSoundQuestion();
      break;
    }

    if (currentScene != 2) {
      stopSong();
      stopSong();
    }

  }

  private void updateAboutScene() {
    switch (sceneStep) {
    case 1:
      drawCreditsScroll();
      break;

    case 2:
      drawAboutScreen();
      return;

    case 0:
      initCredits();
      sceneStep = 2;
      return;
    }

  }

  private void updateHelpScene() {
    switch (sceneStep) {
    case 1:
      drawHelpScreen();
      return;

    case 2:
      openHelpInGame();
      sceneStep = 1;
      break;

    case 0:
      openHelp();
      sceneStep = 1;
      return;
    }

  }

  private void updatePlay() {

    if (countdown > 0) {
      countdown -= frameDelta;
      if (countdown < 0)
        countdown = 0;
    }

    if (idleTimer > 0) {
      idleTimer -= frameDelta;
      if (idleTimer < 0)
        idleTimer = 0;
    }

    switch (sceneStep) {
    case 0:
      initLevel();
      return;

    case 1:
      loadGame();
      return;

    case 2:
      canvasGraphics.setColor(16777215);
      sceneStep = 12;
      break;

    case 3:
      dirtyFooter = true;
      stepDrawState();
      return;

    case 4:
      dirtyFooter = true;
      setSoftKeys(selectCommand, backCommand);
      handleGameInput();
      return;

    case 5:
      updateTimers();
      return;

    case 6:
      dirtyFooter = true;
      stepPhase();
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
      handleLevelMenuInput();
      return;

    case 12:
      runStateMachine();
      return;

    case 13:
      updateGameScene();
      return;

    case 14:
      showGameOver();
      return;

    case 15:
      if ((GameCanvas.keysPressed & ~GameCanvas.keysHeld) != 0) {
        savedScore = GameCanvas.gameTime;
        GameCanvas.keysPressed = 0;
        GameCanvas.keysHeld = 0;
        GameCanvas.actionFlags = 0;
        setScene(2, 0);
      }
      break;

    case 16:
      updateWinScreen();
      return;

    case 17:
      updateEndMenu();
      return;
    }

  }

  private static void updateFrameTime() {
    menuBlinkTimer++;
    elapsedTime = frameTime;
    frameTime = System.currentTimeMillis();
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
    canvasGraphics.setClip(0, 0, BOARD_W, BOARD_H);
    switch (index) {
    case 0:
      canvasGraphics.setColor(0);
      canvasGraphics.fillRect(0, 0, BOARD_W, BOARD_H);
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
      GameMidlet.running = true;
      skipFirstItem = true;
      stopSong();
      if (currentScene == 3 && sceneStep == 13) {
        // During play (scene 3, step 13), and only for modes outside the per-gameType list, the
        // state is saved and gameMode switches to 2. prevMode and returnScreen keep what is needed
        // to go back.
        if (gameType == 0 && gameMode != 1 && gameMode != 2 && gameMode != 5 &&
          gameMode != 14 && gameMode != 15 || gameType == 1 && gameMode != 1 &&
          gameMode != 5 && gameMode != 7 || gameType == 2 && gameMode != 1 &&
          gameMode != 5) {
          syncState();
          returnScreen = dirtyFlags;
          prevMode = gameMode;
          backPressed = false;
          gameMode = 2;
        }

        if (currentScene == 2 && sceneStep == 9)
          countdown = 0;
      }

      if (currentScene == 10 && linkScreenState == 1) {
        menuNeedsRedraw = true;
        setState(9);
      }
    }

  }

  public final void showNotify() {
    if (initialized) {
      GameMidlet.running = false;
      savedScore = GameCanvas.gameTime;
      GameCanvas.keysPressed = 0;
      GameCanvas.keysHeld = 0;
      GameCanvas.actionFlags = 0;
    }

  }

  public final void keyPressed(int key) {
    if (currentScene == 10) {
      queueCommand(key);
      return;
    }

    enqueueNote(keyToBit(key), 1);
  }

  public final void keyReleased(int key) {
    savedScore = GameCanvas.gameTime;
    GameCanvas.keysPressed = 0;
    GameCanvas.keysHeld = 0;
    GameCanvas.actionFlags = 0;
  }

  private void loadSettings() {
    if (hasSaveRecord(8)) {
      byte[] data;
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
      soundOn = (data = readRecord(5))[0] != 0;
    } else {
      soundOn = true;
    }

  }

  private void saveSettings() {
    byte[] data;
    (data = new byte[1])[0] = (byte) (soundOn ? 1 : 0);
    writeRecord(5, data, data.length);
  }

  private void updateMoreGames() {
    handleInput();
    paintScreen(canvasGraphics);
    if (isClosedState()) {
      setScene(2, 0);
    }

    if (isExitState()) {
      running = false;
    }
  }

  private static void createCommands() {
    acquireResource(50);
    loadResources();
    blankCommand = new Command(" ", Command.SCREEN, 1);
    new Command(getString(3276821), Command.SCREEN, 1);
    nextCommand = new Command("Dal\u0161\u00ed", Command.SCREEN, 1);
    backCommand = new Command("Zp\u011bt", Command.SCREEN, 1);
    pageBackCommand = new Command("Zp\u011bt", Command.SCREEN, 1);
    helpCommand = new Command("N\u00e1pov\u011bda", Command.SCREEN, 1);
    selectCommand = new Command(getString(3276828), Command.SCREEN, 1);
    pauseCommand = new Command(getString(3276824), Command.SCREEN, 1);
    menuCommand = new Command(getString(3276827), Command.SCREEN, 1);
  }

  private void setSoftKeys(Command left, Command right) {
    if (leftKeyCommand != null && rightKeyCommand != null && leftKeyCommand.getLabel() == left.getLabel() && rightKeyCommand.getLabel() == right.getLabel())
      return;

    if (rightKeyCommand != null) {
      removeCommand(rightKeyCommand);
      rightKeyCommand = blankCommand;
    }

    if (leftKeyCommand != null) {
      removeCommand(leftKeyCommand);
      leftKeyCommand = blankCommand;
    }

    // blankCommand is never added to the canvas. It only fills an empty slot; leftKeyCommand is the
    // left key and rightKeyCommand the right, as paint draws them.
    if (left != blankCommand) {
      addCommand(left);
      leftKeyCommand = left;
    }

    if (right != blankCommand) {
      addCommand(right);
      rightKeyCommand = right;
    }
  }

  public final void commandAction(Command command, Displayable displayable) {
    if (command == blankCommand) {
      return;
    }
    if (command == leftKeyCommand) {
      enqueueNote(32768, 1);
      return;
    }
    if (command == rightKeyCommand)
      enqueueNote(65536, 1);
  }
}
