import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

/** Issue 9: pause menu, view mode, save and continue, interruption, win screen, game over. */
public class InGameTest extends GameHarness {

    /** Runs game code between two frames. */
    static void inGame(Check body) throws Exception {
        onEventThread(() -> {
            try {
                body.ok();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    static byte[] record(int i) throws Exception {
        return (byte[]) call("readRecord", i);
    }

    static int best(int level, int game) throws Exception {
        return java.nio.ByteBuffer.wrap(record(2), 4 + 12 * level + 4 * game, 4).getInt();
    }

    /** From wherever the last test stopped to the main menu: no save, both games open, cursor on level 1. */
    static void mainMenu() throws Exception {
        if (GameMidlet.gameCanvas == null) {
            toMainMenu(false);
        }
        inGame(() -> {
            GameMidlet.gameCanvas.showNotify();
            call("releaseResources");
            call("resetSavedGame");
            call("setScene", 2, 0);
            return true;
        });
        waitFor("the main menu", () -> at(2, 2), 10000);
        set("cursor", (byte) 1);
        byte[] progress = (byte[]) get("progressBits");
        progress[0] = (byte) Math.max(1, progress[0]);
        progress[2] = (byte) Math.max(1, progress[2]);
    }

    /** Career, level 1, blackjack (1) or video poker (2), at the bet screen. */
    static void table(int game) throws Exception {
        mainMenu();
        careerTable(game);
        waitFor("the bet screen", () -> at(3, 13) && num("gameType") == game && num("gameMode") == 9, 20000);
    }

    /** The next drawCard calls deal these cards while the deck holds them; other draws stay random. */
    static void deal(int... cards) throws Exception {
        set("random", new Random() {
            int next;

            @Override
            public int nextInt() {
                if (next < cards.length && "drawCard".equals(Thread.currentThread().getStackTrace()[2].getMethodName())) {
                    try {
                        byte[] deck = (byte[]) get("deck");
                        for (int i = num("deckRemaining") - 1; i >= 0; i--) {
                            if (deck[i] == cards[next]) {
                                next++;
                                return i;
                            }
                        }
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
                return super.nextInt();
            }
        });
    }

    /** Video poker from the bet screen: $10, keep the dealt 5, 7, 9, J, K (nothing), draw. */
    static void playLosingVideoPokerRound() throws Exception {
        deal(3, 18, 33, 48, 11);
        press(FIRE);
        waitFor("the hold screen", () -> num("gameMode") == 11, 15000);
        press(DOWN);
        press(FIRE);
        waitFor("the result", () -> num("gameMode") == 13, 15000);
        frames(40);
        press(FIRE);
    }

    @Test
    public void pauseMenuContinuesRulesViewSoundAndQuit() throws Exception {
        table(1);
        int screen = num("dirtyFlags");
        press(SOFT_RIGHT);
        waitFor("the pause menu", () -> at(2, 5), 5000);
        byte[] actions = (byte[]) get("itemActions");
        assertArrayEquals(new byte[] {10, 3, 26, 17, 11, 18}, java.util.Arrays.copyOf(actions, num("itemTotal")));
        // sound: toggles the setting and relabels the item
        press(DOWN);
        press(FIRE);
        assertTrue((Boolean) get("soundOn"));
        assertSame(string(3276814), ((String[]) get("itemLabels"))[1]);
        press(FIRE);
        assertFalse((Boolean) get("soundOn"));
        // rules of blackjack: help section 4, and back to the pause menu on that item
        press(DOWN);
        press(FIRE);
        waitFor("the rules", () -> at(7, 1) && num("lastHint") == 4, 5000);
        press(SOFT_RIGHT);
        waitFor("the pause menu again", () -> at(2, 5) && num("selectedItem") == 2, 5000);
        // view from the menu: mode 1 until the right soft key, which reopens the menu
        press(DOWN);
        press(FIRE);
        waitFor("the view", () -> at(3, 13) && num("gameMode") == 1, 5000);
        press(SOFT_RIGHT);
        waitFor("the pause menu after the view", () -> at(2, 5) && num("selectedItem") == 0, 5000);
        // continue: the bet screen and its layers as they were
        press(FIRE);
        waitFor("the table again", () -> at(3, 13) && num("gameMode") == 9, 5000);
        assertEquals(screen | 1, num("dirtyFlags"));
        // left soft key: view, right soft key: back to the same mode
        press(SOFT_LEFT);
        waitFor("the view", () -> num("gameMode") == 1 && num("dirtyFlags") == 0x1001, 5000);
        press(SOFT_RIGHT);
        waitFor("the bet screen", () -> num("gameMode") == 9, 5000);
        assertEquals(300, num("bankroll"));
        // quit, confirmed: main menu
        press(SOFT_RIGHT);
        waitFor("the pause menu", () -> at(2, 5), 5000);
        press(UP);
        press(UP);
        press(FIRE);
        waitFor("the quit question", () -> num("menuPrompt") == 3276816, 5000);
        press(FIRE);
        waitFor("the pause menu after no", () -> at(2, 5) && num("itemTotal") == 6, 5000);
        press(UP);
        press(UP);
        press(FIRE);
        waitFor("the quit question", () -> num("menuPrompt") == 3276816, 5000);
        press(UP);
        press(FIRE);
        waitFor("the main menu", () -> at(2, 2), 10000);
    }

    @Test
    public void saveAndQuitIsContinuedFromTheCarousel() throws Exception {
        table(1);
        set("bankroll", 777);
        press(SOFT_RIGHT);
        waitFor("the pause menu", () -> at(2, 5), 5000);
        press(UP);
        press(FIRE);
        waitFor("the save question", () -> num("menuPrompt") == 3276822, 5000);
        press(UP);
        press(FIRE);
        // 777 beats the stored best: the new-record message, then the main menu
        waitFor("the new-record message", () -> (Boolean) get("newRecord") && at(2, 5), 5000);
        assertEquals(777, best(0, 1));
        assertArrayEquals(new byte[] {1, 0, 3, 0, (byte) 777, 3}, record(1));
        frames(55);
        press(FIRE);
        waitFor("the main menu", () -> at(2, 2), 10000);
        // the carousel opens on the saved level and FIRE continues the saved game
        set("cursor", (byte) 3);
        press(RIGHT);
        press(FIRE);
        waitFor("the carousel", () -> at(3, 4), 15000);
        assertEquals(1, num("cursor"));
        press(FIRE);
        waitFor("the saved game", () -> at(3, 13) && num("gameMode") == 9, 20000);
        assertEquals(1, num("gameType"));
        assertEquals(777, num("bankroll"));
        assertEquals(3, num("levelNumber"));
        // saved again below the best: no message, straight to the main menu
        set("bankroll", 500);
        press(SOFT_RIGHT);
        waitFor("the pause menu", () -> at(2, 5), 5000);
        press(UP);
        press(FIRE);
        waitFor("the save question", () -> num("menuPrompt") == 3276822, 5000);
        press(UP);
        press(FIRE);
        waitFor("the main menu", () -> at(2, 2), 10000);
        assertEquals(777, best(0, 1));
        assertEquals(500, ((record(1)[5] & 255) << 8) + (record(1)[4] & 255));
    }

    @Test
    public void loadGameReadsWhatSaveGameWroteForEachGame() throws Exception {
        mainMenu();
        // game, level index, level counter, opponent chips (poker only), bankroll: 16 bits unsigned
        int[][] cases = {{0, 2, 1, 40064, 65535}, {1, 3, 2, 0, 1200}, {2, 1, 4, 0, 54400}};
        for (int[] c : cases) {
            inGame(() -> {
                set("gameType", c[0]);
                set("levelIndex", c[1]);
                set("levelNumber", (byte) c[2]);
                set("chips", c[3]);
                set("bankroll", c[4]);
                set("playOn", (byte) 1);
                set("opener", (byte) 2);
                set("bonusLevel", 5);
                call("saveGame");
                for (String f : new String[] {"gameType", "levelIndex", "chips", "bankroll", "bonusLevel"}) {
                    set(f, 0);
                }
                for (String f : new String[] {"levelNumber", "playOn", "opener"}) {
                    set(f, (byte) 0);
                }
                call("loadGame");
                return true;
            });
            assertEquals(c[0], num("gameType"));
            assertEquals(c[1] + 1, num("cursor"));
            assertEquals(c[1], num("levelIndex"));
            assertEquals(c[2], num("levelNumber"));
            assertEquals(c[4], num("bankroll"));
            assertEquals(1, num("playOn"));
            assertEquals(8, num("gameMode"));
            if (c[0] == 0) {
                assertEquals(c[3], num("chips"));
                assertEquals(2, num("betUnit"));
                assertEquals(5, num("bonusLevel"));
            }
        }
    }

    @Test
    public void interruptionOpensThePauseMenuAndResumeDrawsAgain() throws Exception {
        table(2);
        onEventThread(() -> GameMidlet.gameCanvas.keyPressed(DOWN));
        frames(3);
        org.microemu.MIDletAccess phone = org.microemu.MIDletBridge.getMIDletAccess(GameMidlet.instance);
        phone.pauseApp();
        assertTrue(GameMidlet.running);
        assertEquals(2, num("gameMode"));
        assertEquals(9, num("prevMode"));
        phone.startApp();
        waitFor("the pause menu", () -> at(2, 5), 5000);
        int frame = num("menuBlinkTimer");
        frames(10);
        assertFalse(GameMidlet.running);
        assertTrue(num("menuBlinkTimer") > frame + 5);
        assertEquals(0, num("keysPressed"));
        press(FIRE);
        waitFor("the bet screen", () -> at(3, 13) && num("gameMode") == 9, 5000);
    }

    @Test
    public void gameOverShowsAndAnyKeyReturnsToTheMainMenu() throws Exception {
        table(2);
        set("bankroll", 10);
        playLosingVideoPokerRound();
        waitFor("game over", () -> at(3, 15), 10000);
        assertTrue(yellowTextAcrossTheMiddle());
        assertEquals(0, num("bankroll"));
        assertEquals(-1, record(1)[0]);
        frames(40);
        press(FIRE);
        waitFor("the main menu", () -> at(2, 2), 10000);
    }

    @Test
    public void winIsRecordedThenContinueOrStop() throws Exception {
        table(2);
        ((byte[]) get("progressBits"))[0] = 0;
        set("bankroll", 1000);
        playLosingVideoPokerRound();
        // (990 - 300) / 150 = 4 steps: the level counter falls from 3 to 0
        waitFor("the level change", () -> num("gameMode") == 5, 10000);
        frames(20);
        press(FIRE);
        waitFor("the win screen", () -> at(3, 16), 5000);
        assertTrue(yellowTextAcrossTheMiddle());
        assertEquals(1, record(3)[0]);
        assertEquals(-1, record(1)[0]);
        // the first win of level 1 unlocks blackjack: its text stays until the next key
        frames(40);
        press(FIRE);
        waitFor("the unlock text", () -> at(3, 16) && num("dirtyFlags") == 0, 5000);
        frames(40);
        press(FIRE);
        waitFor("the continue question", () -> at(3, 17), 5000);
        press(FIRE);
        press(FIRE);
        waitFor("endless play", () -> at(3, 13) && num("gameMode") == 9, 5000);
        assertEquals(1, num("playOn"));
        assertEquals(990, num("bankroll"));
        assertArrayEquals(new byte[] {2, 0, 0, 1, (byte) 990, 3}, record(1));
        // the second win: no unlock text; no: the best score, its message, then the carousel
        set("playOn", (byte) 0);
        set("levelNumber", (byte) 1);
        playLosingVideoPokerRound();
        waitFor("the level change", () -> num("gameMode") == 5, 10000);
        frames(20);
        press(FIRE);
        waitFor("the win screen", () -> at(3, 16), 5000);
        assertEquals(2, record(3)[0]);
        frames(40);
        press(FIRE);
        waitFor("the continue question", () -> at(3, 17), 5000);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertTrue((Boolean) get("newRecord"));
        assertEquals(980, best(0, 2));
        waitFor("the carousel", () -> at(3, 4), 20000);
        assertEquals(-1, record(1)[0]);
    }

    /** "Konec Hry!" and "Blahopřeji!" are yellow (0xFFFF00) text centred on y 80. */
    static boolean yellowTextAcrossTheMiddle() throws Exception {
        int[] rgb = new int[128 * 20];
        ((javax.microedition.lcdui.Image) get("offscreenImage")).getRGB(rgb, 0, 128, 0, 70, 128, 20);
        int yellow = 0;
        for (int p : rgb) {
            yellow += (p & 0xFFFFFF) == 0xFFFF00 ? 1 : 0;
        }
        return yellow > 30;
    }
}
