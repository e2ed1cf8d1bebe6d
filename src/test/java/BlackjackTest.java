import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/** Issue 7: blackjack (game type 1), whole rounds from the bet to the next bet. */
public class BlackjackTest extends GameHarness {

    /** drawCard takes deck[pick] with pick = |nextInt()| % deckRemaining: always the last card. */
    static class LastCard extends java.util.Random {
        public int nextInt() {
            try {
                return num("deckRemaining") - 1;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Cards (suit * 13 + rank, rank 0 = two .. 12 = ace) dealt in this order: you, dealer, you, dealer, then draws. */
    static void stack(int... cards) throws Exception {
        byte[] deck = (byte[]) get("deck");
        boolean[] used = new boolean[52];
        for (int c : cards) {
            used[c] = true;
        }
        int k = 0;
        for (int c = 0; c < 52; c++) {
            if (!used[c]) {
                deck[k++] = (byte) c;
            }
        }
        for (int i = cards.length - 1; i >= 0; i--) {
            deck[k++] = (byte) cards[i];
        }
        set("deckRemaining", 52);
        set("random", new LastCard());
    }

    static int mode() throws Exception {
        return num("gameMode");
    }

    /** To the blackjack bet screen (mode 9), from the start if need be. */
    static void toBetScreen() throws Exception {
        if (GameMidlet.gameCanvas == null || !at(3, 13) || num("gameType") != 1) {
            toMainMenu(false);
            ((byte[]) get("progressBits"))[0] = 1;
            careerTable(1);
        }
        // a round left half-played by a failed test: stand and take keys to the next bet
        waitFor("the bet screen", () -> {
            if (mode() == 12) {
                set("selectedOption", (byte) 3);
            }
            if (mode() != 9) {
                press(FIRE);
            }
            return at(3, 13) && num("gameType") == 1 && mode() == 9;
        }, 40000);
    }

    /** At the bet screen: bankroll set, cursor on $10, cards stacked, FIRE; waits for your turn or the result. */
    static void deal(int bankroll, int... cards) throws Exception {
        toBetScreen();
        set("bankroll", bankroll);
        set("selectedOption", (byte) 1);
        stack(cards);
        press(FIRE);
        waitFor("the deal", () -> mode() == 12 || mode() == 7, 10000);
    }

    /** From the result (mode 7) through the animation to the next bet screen. */
    static void nextBet() throws Exception {
        waitFor("the result", () -> mode() == 7, 15000);
        press(FIRE);
        frames(20);
        press(FIRE);
        waitFor("the next bet", () -> mode() == 9 || mode() == 5, 15000);
    }

    static void act(int... keys) throws Exception {
        for (int k : keys) {
            press(k);
        }
    }

    // card numbers: rank r of suit s is s * 13 + r; tens: 8, 21, 34, 47; aces: 12, 25, 38, 51
    static final int TWO = 0, THREE = 1, FIVE = 3, SIX = 4, SEVEN = 5, EIGHT = 6, NINE = 7, TEN = 8;

    @Test
    public void roundThroughKeysHitThenStandWins() throws Exception {
        // you 10 + 3, dealer (hole 10) + 7; hit 5 -> 18; stand; dealer 17 stands: win
        deal(300, TEN, 21, THREE, SEVEN, FIVE);
        assertEquals(290, num("bankroll"));
        assertEquals(10, num("bet"));
        assertEquals(13, num("playerTotal"));
        assertEquals(0, ((int[]) get("dealerShown"))[0]); // hole card face-down
        press(FIRE); // cursor starts on hit
        waitFor("the hit card", () -> mode() == 12 && num("playerCardCount") == 3, 5000);
        frames(3);
        assertEquals(18, num("playerTotal"));
        act(RIGHT, FIRE); // stand
        waitFor("the result", () -> mode() == 7, 10000);
        assertEquals(310, num("bankroll"));
        assertEquals(1, ((int[]) get("dealerShown"))[0]); // hole card turned
        nextBet();
        assertEquals(9, mode());
        assertEquals(310, num("bankroll"));
        // saved after the round: type 1, level index, level, endless flag, bankroll low byte first
        Method read = GameCanvas.class.getDeclaredMethod("readRecord", int.class);
        read.setAccessible(true);
        byte[] saved = (byte[]) read.invoke(null, 1);
        assertArrayEquals(new byte[] {1, (byte) num("levelIndex"), (byte) num("levelNumber"), 0, (byte) (310 & 255), 1}, saved);
    }

    @Test
    public void naturals() throws Exception {
        // you A + 10 only: 2.5x
        deal(300, 12, TEN, 21, SEVEN);
        assertEquals(7, mode());
        assertEquals(315, num("bankroll"));
        nextBet();
        // both 21: push, the hole card turns
        deal(300, 12, 25, 21, 34);
        waitFor("the result", () -> mode() == 7, 15000);
        assertEquals(300, num("bankroll"));
        assertEquals(1, ((int[]) get("dealerShown"))[0]);
        nextBet();
        // dealer only: lost
        deal(300, TEN, 12, NINE, 21);
        waitFor("the result", () -> mode() == 7, 15000);
        assertEquals(290, num("bankroll"));
        nextBet();
    }

    @Test
    public void bustPushAndDealerBust() throws Exception {
        // you 10 + 6, hit 10: bust, the hole card stays down
        deal(300, TEN, 21, SIX, SEVEN, 34);
        press(FIRE);
        waitFor("the result", () -> mode() == 7, 10000);
        assertEquals(290, num("bankroll"));
        assertEquals(26, num("playerTotal"));
        assertEquals(0, ((int[]) get("dealerShown"))[0]);
        nextBet();
        // you 10 + 8 stand, dealer 10 + 8: push
        deal(300, TEN, 21, EIGHT, 19);
        act(RIGHT, FIRE);
        waitFor("the result", () -> mode() == 7, 10000);
        assertEquals(300, num("bankroll"));
        nextBet();
        // you 10 + 8 stand, dealer 10 + 6 draws (below 17) a 10: dealer bust
        deal(300, TEN, 21, EIGHT, SIX, 34);
        act(RIGHT, FIRE);
        waitFor("the result", () -> mode() == 7, 10000);
        assertEquals(310, num("bankroll"));
        assertEquals(3, num("dealerCardCount"));
        nextBet();
    }

    @Test
    public void doubleTakesExactlyOneCard() throws Exception {
        // you 6 + 5 double, one card 2 -> 13 and stand; dealer 10 + 7 stands: doubled loss
        deal(300, SIX, 21, FIVE, SEVEN, TWO, THREE);
        act(LEFT, FIRE);
        waitFor("the result", () -> mode() == 7, 15000);
        assertEquals(280, num("bankroll"));
        assertEquals(3, num("playerCardCount"));
        nextBet();
        // you 6 + 5 double, one card 10 -> 21; dealer 10 + 7: doubled win
        deal(300, SIX, 21, FIVE, SEVEN, 34);
        act(LEFT, FIRE);
        waitFor("the result", () -> mode() == 7, 15000);
        assertEquals(320, num("bankroll"));
        nextBet();
        // bankroll below the bet: no double, LEFT wraps from hit to stand; dealer 10 + 6 draws 10
        deal(15, SIX, 21, FIVE, 30, 34);
        assertEquals(5, num("bankroll"));
        act(LEFT, FIRE);
        waitFor("the result", () -> mode() == 7, 15000);
        assertEquals(25, num("bankroll"));
        assertEquals(2, num("playerCardCount"));
        nextBet();
    }

    @Test
    public void scoreHandCountsOneAceAsElevenWhenItFits() throws Exception {
        startGame();
        Method m = GameCanvas.class.getDeclaredMethod("scoreHand", int[].class, int[].class, int.class, boolean.class);
        m.setAccessible(true);
        int[] up = {1, 1, 1, 1};
        Object c = GameMidlet.gameCanvas;
        assertEquals(17, m.invoke(c, new int[] {12, SIX}, up, 2, false));     // A 6 soft 17
        assertEquals(17, m.invoke(c, new int[] {12, SIX, TEN}, up, 3, false)); // A 6 10 hard 17
        assertEquals(21, m.invoke(c, new int[] {12, 25, NINE}, up, 3, false)); // A A 9
        assertEquals(12, m.invoke(c, new int[] {12, 25, TEN}, up, 3, false));  // A A 10
        assertEquals(21, m.invoke(c, new int[] {12, 11}, up, 2, false));       // A K
        // face-down cards count only when forced
        assertEquals(7, m.invoke(c, new int[] {TEN, SEVEN}, new int[] {0, 1}, 2, false));
        assertEquals(17, m.invoke(c, new int[] {TEN, SEVEN}, new int[] {0, 1}, 2, true));
    }

    @Test
    public void levelChangesWhenTheBankrollPassesTheTarget() throws Exception {
        toBetScreen();
        int top = num("levelNumber");
        int limit = num("betLimit");
        // win $10 to reach 300 + betLimit: one level down
        deal(290 + limit, TEN, 21, EIGHT, SEVEN);
        act(RIGHT, FIRE);
        waitFor("the level animation", () -> mode() == 5, 20000);
        frames(10);
        press(FIRE);
        waitFor("the next bet", () -> mode() == 9, 10000);
        assertEquals(top - 1, num("levelNumber"));
        assertEquals(300 + limit, num("bankroll"));
    }

    @Test
    public void reshufflesBelowTwentyCards() throws Exception {
        toBetScreen();
        set("deckRemaining", 19);
        set("random", new java.util.Random(1));
        press(FIRE);
        waitFor("the deal", () -> mode() == 12 || mode() == 7, 10000);
        assertEquals(48, num("deckRemaining"));
    }
}
