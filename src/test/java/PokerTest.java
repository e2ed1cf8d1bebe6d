import static org.junit.Assert.*;


import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 6: heads-up five-card draw poker against the opponent (game type 0), whole rounds. Each
 * test starts a game of its own; the name order only lets the round test walk the menus by keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PokerTest extends GameHarness {

    static int mode() throws Exception {
        return num("gameMode");
    }

    static String bubble() throws Exception {
        return ((String[]) get("bubbleTexts"))[0];
    }

    interface Step {
        void run() throws Exception;
    }

    /** Runs between two frames, so the game sees all of it at once. */
    static void atomically(Step s) throws Exception {
        Exception[] error = {null};
        onEventThread(() -> {
            try {
                s.run();
            } catch (Exception e) {
                error[0] = e;
            }
        });
        if (error[0] != null) {
            throw error[0];
        }
    }

    /**
     * A new poker game at level 1, left in the deal (mode 4). The first time through the menus by
     * keys (career, level 1, its page, game menu entry 0); later through the level start that the
     * game itself runs (scene 3, step 0 = initLevel).
     */
    static void newGame() throws Exception {
        startGame();
        if (num("currentScene") != 3) {
            toMainMenu(false);
            careerTable(0);
        } else {
            atomically(() -> set("sceneStep", (byte) 0));
        }
        waitFor("the deal", () -> at(3, 13) && mode() == 4, 20000);
        assertEquals(0, num("gameType"));
    }

    /** Fixes both hands during the deal (the deck keeps the 42 other cards) and seeds the game's RNG. */
    static void fixCards(int[] opponent, int[] player, long seed) throws Exception {
        atomically(() -> {
            set("random", new java.util.Random(seed));
            System.arraycopy(opponent, 0, (int[]) get("dealerCards"), 0, 5);
            System.arraycopy(player, 0, (int[]) get("playerCards"), 0, 5);
            byte[] deck = (byte[]) get("deck");
            int n = 0;
            for (int c = 0; c < 52; c++) {
                boolean used = false;
                for (int i = 0; i < 5; i++) {
                    used |= opponent[i] == c || player[i] == c;
                }
                if (!used) {
                    deck[n++] = (byte) c;
                }
            }
            set("deckRemaining", n);
        });
    }

    /** Your turn in a betting round, nothing pending: the six buttons are up. */
    static boolean myTurn() throws Exception {
        int m = mode();
        return (m == 10 || m == 13) && num("betUnit") == 1 && !(Boolean) get("waitingResult")
                && !(Boolean) get("finishing") && num("countdown") == 0;
    }

    /** Calls or checks at each of your turns and keeps all five cards, up to the showdown. */
    static void callDown() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (mode() != 3 && mode() != 15 && System.currentTimeMillis() < end) {
            if (myTurn()) {
                while (num("selectedOption") != 1) {
                    press(LEFT);
                }
                press(FIRE);
            } else if (mode() == 11 && !(Boolean) get("finishing")) {
                press(DOWN);
                press(FIRE);
            }
            Thread.sleep(20);
        }
    }

    static final int[] FOUR_ACES = {12, 25, 38, 51, 0};      // A A A A 2
    static final int[] KINGS_QUEENS = {11, 24, 10, 23, 1};  // K K Q Q 3
    static final int[] STRAIGHT = {1, 15, 29, 43, 5};       // 3 4 5 6 7, mixed suits

    @Test
    public void aWholeRoundFromTheMainMenuThroughKeys() throws Exception {
        newGame();
        fixCards(KINGS_QUEENS, FOUR_ACES, 2);
        assertEquals(string(3276918), bubble());
        assertEquals(290, num("bankroll"));
        assertEquals(90, num("chips"));
        assertEquals(20, num("bet"));

        // The opponent opens the first round of a game and answers first.
        waitFor("the opener message", () -> string(3276919).equals(bubble()), 10000);
        waitFor("your first turn", PokerTest::myTurn, 15000);
        int raised = num("losses") - num("pot");
        assertTrue(bubble().startsWith(raised > 0 ? string(3276924) : string(3276923)));
        assertEquals(90 - raised, num("chips"));
        assertEquals(20 + raised, num("bet"));

        // UP goes to the second row: $25. You pay the raise and what you owe.
        press(UP);
        assertEquals(4, num("selectedOption"));
        int bank = num("bankroll");
        int pot = num("bet");
        press(FIRE);
        assertEquals(bank - 25 - raised, num("bankroll"));
        assertEquals(pot + 25 + raised, num("bet"));
        assertEquals(string(3276942) + " $25." + string(3276922), bubble());

        // The opponent calls or raises again; you call. Its two pair draws one card.
        waitFor("the end of round 1", () -> mode() == 11 || myTurn(), 15000);
        if (mode() != 11) {
            assertTrue(bubble().startsWith(string(3276925)));
            press(LEFT);
            press(LEFT);
            press(LEFT);
            press(FIRE);
            assertEquals(string(3276943), bubble());
        }
        assertEquals(num("pot"), num("losses"));
        waitFor("the exchange", () -> mode() == 11 && bubble() != null, 10000);
        assertEquals(string(3276932), bubble());

        // LEFT twice: card 1 -> DEAL -> card 5; FIRE turns it face-down; DOWN, FIRE deals.
        press(LEFT);
        press(LEFT);
        press(FIRE);
        waitFor("the flip", () -> mode() == 11, 5000);
        int[] held = (int[]) get("playerTarget");
        assertArrayEquals(new int[] {1, 1, 1, 1, 0}, java.util.Arrays.copyOf(held, 5));
        press(DOWN);
        press(FIRE);
        waitFor("the second betting round", () -> mode() == 12 || mode() == 13, 10000);
        int[] hand = (int[]) get("playerCards");
        assertEquals(1, held[4]);
        assertNotEquals(0, hand[4]);
        for (int c : (int[]) get("dealerCards")) {
            assertNotEquals(c, hand[4]);
        }

        // Showdown: four aces beat whatever two pair drew; the whole pot is yours.
        callDown();
        assertEquals(3, mode());
        assertEquals(7000012, num("playerTotal"));
        assertTrue(num("dealerTotal") < 7000000);
        bank = num("bankroll");
        pot = num("bet");
        int theirs = num("chips");
        assertEquals(400, bank + pot + theirs);
        waitFor("the payout", () -> mode() == 15, 10000);
        assertEquals(bank + pot, num("bankroll"));
        assertEquals(theirs, num("chips"));
        assertEquals(0, num("bet"));

        // The next round: antes again, the opener changes to you.
        waitFor("the next deal", () -> mode() == 4, 15000);
        assertEquals(bank + pot - 10, num("bankroll"));
        assertEquals(theirs - 10, num("chips"));
        assertEquals(20, num("bet"));
        waitFor("the opener message", () -> string(3276920).equals(bubble()), 10000);
    }

    @Test
    public void foldAtYourFirstTurnLeavesThePotToTheOpponent() throws Exception {
        newGame();
        waitFor("your first turn", PokerTest::myTurn, 15000);
        press(RIGHT);
        assertEquals(2, num("selectedOption"));
        press(FIRE);
        assertEquals(15, mode());
        assertEquals(7, num("pendingMode"));
        assertEquals(290, num("bankroll"));
        assertEquals(110, num("chips"));
    }

    @Test
    public void handoutsArePausedRetriedAndPaidBackThenTheLevelGoesDown() throws Exception {
        newGame();
        fixCards(STRAIGHT, FOUR_ACES, 7);
        // Both sides are broke after the ante. The opponent's first answer in a deal is a raise.
        atomically(() -> {
            set("chips", 0);
            set("bankroll", 0);
        });
        waitFor("the opponent's handout", () -> mode() == 0, 15000);
        assertEquals(string(3276929) + "$200", bubble());
        assertEquals(200, num("chips"));
        assertEquals(20, num("bet"));
        assertEquals(10, num("pendingMode"));
        waitFor("the retried raise", PokerTest::myTurn, 10000);
        int x = num("bet") - 20;
        assertEquals(200 - x, num("chips"));

        press(FIRE);
        assertEquals(string(3276946), bubble());
        assertEquals(0, mode());
        assertEquals(300, num("bankroll"));
        waitFor("the retried call", () -> mode() == 10 && num("bankroll") == 300 - x, 10000);
        assertEquals(string(3276943), bubble());

        callDown();
        assertEquals(3, mode());
        int pot = num("bet");
        int y = pot / 2 - 10 - x;
        assertTrue(y > 0);
        assertEquals(200 - x - y, num("chips"));
        waitFor("the payout", () -> mode() == 15, 10000);
        // You won the pot and gave back $300; the opponent gave back $200 and fell below 0.
        assertEquals(300 - x - y + pot - 300, num("bankroll"));
        assertEquals(2, num("currentLevel"));
        assertEquals(1, num("bonusLevel"));
        assertEquals(200 - x - y - 200 + 200, num("chips"));
        assertEquals(0, num("handoutFlags"));

        waitFor("the level message", () -> string(3276930).equals(bubble()), 15000);
        waitFor("the level screen", () -> mode() == 5, 10000);
        press(FIRE);
        assertEquals(2, num("levelNumber"));
        waitFor("the next deal", () -> mode() == 4, 10000);
    }

    @Test
    public void settlementPaysATieToYouAndRaisesTheLevel() throws Exception {
        newGame();
        int[] mine = {0, 16, 33, 48, 11};    // 2 5 9 J K
        int[] theirs = {13, 29, 46, 9, 24};  // the same ranks in other suits
        atomically(() -> {
            set("handoutFlags", (byte) 0);
            set("playerTotal", call("classifyHand", (Object) mine));
            set("dealerTotal", call("classifyHand", (Object) theirs));
            set("bet", 60);
            set("bankroll", 250);
            set("chips", 90);
            call("settleRound", false);
        });
        assertEquals(num("playerTotal"), num("dealerTotal"));
        assertEquals(310, num("bankroll"));
        assertEquals(90, num("chips"));
        assertEquals(6, num("pendingMode"));

        // One level below the top, the opponent wins past 100 + 1 * 50 + betLimit 50 = 200.
        atomically(() -> {
            set("currentLevel", (byte) 2);
            set("levelNumber", (byte) 2);
            set("bonusLevel", 1);
            set("needsRedraw", false);
            set("playerTotal", 0);
            set("dealerTotal", 1);
            set("bet", 60);
            set("chips", 180);
            call("settleRound", false);
        });
        assertEquals(7, num("pendingMode"));
        assertEquals(3, num("currentLevel"));
        assertEquals(0, num("bonusLevel"));
        assertEquals(40, num("chips"));
        boolean changed = (Boolean) get("needsRedraw");
        atomically(() -> set("needsRedraw", false));
        assertTrue(changed);
    }

    /** The line above each row names that hand (showdown, layer 8). */
    @Test
    public void showdownNamesFollowTheHands() throws Exception {
        newGame();
        int[][] shots = new int[3][];
        int[][] totals = {{0, 0}, {1000000, 0}, {1000000, 3000000}};
        atomically(() -> {
            Object saved = get("canvasGraphics");
            int savedMode = mode();
            try {
                set("gameMode", (byte) 14);
                for (int i = 0; i < 3; i++) {
                    Image img = Image.createImage(128, 160);
                    Graphics g = img.getGraphics();
                    set("canvasGraphics", g);
                    set("dealerTotal", totals[i][0]);
                    set("playerTotal", totals[i][1]);
                    call("drawTable");
                    shots[i] = new int[128 * 160];
                    img.getRGB(shots[i], 0, 128, 0, 0, 128, 160);
                }
            } finally {
                set("canvasGraphics", saved);
                set("gameMode", (byte) savedMode);
            }
        });
        // The opponent's name line (y 66..74) follows dealerTotal, yours (y 124..132) playerTotal.
        assertFalse(sameRows(shots[0], shots[1], 66, 74));
        assertTrue(sameRows(shots[0], shots[1], 124, 132));
        assertFalse(sameRows(shots[1], shots[2], 124, 132));
    }

    static boolean sameRows(int[] a, int[] b, int from, int to) {
        for (int i = from * 128; i < (to + 1) * 128; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }
}
