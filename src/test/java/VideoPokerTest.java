import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.Random;

import org.junit.Test;

/** Issue 8: video poker, deuces wild (game type 2): a whole round, and the hand rules it pays on. */
public class VideoPokerTest extends GameHarness {

    /** Cards are suit * 13 + rank, rank 0 = 2 (wild) .. 12 = ace. */
    static int card(int suit, int rank) {
        return suit * 13 + rank;
    }

    /** drawCard takes deck[random % deckRemaining]: make it take the planned cards in order. */
    static void planCards(final int... cards) throws Exception {
        final LinkedList<Integer> plan = new LinkedList<>();
        for (int c : cards) {
            plan.add(c);
        }
        field("random").set(null, new Random() {
            @Override
            public int nextInt() {
                StackTraceElement caller = new Throwable().getStackTrace()[1];
                if (plan.isEmpty() || !caller.getMethodName().equals("drawCard")) {
                    return super.nextInt();
                }
                try {
                    byte[] deck = (byte[]) field("deck").get(null);
                    int left = field("deckRemaining").getInt(null);
                    int want = plan.removeFirst();
                    for (int i = 0; i < left; i++) {
                        if (deck[i] == want) {
                            return i;
                        }
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                throw new AssertionError("planned card not in the deck");
            }
        });
    }

    /** Main menu -> levels -> level 1 -> game menu entry 2 (video poker) -> the bet screen. */
    static void toVideoPokerBet() throws Exception {
        toMainMenu(false);
        byte[] progress = (byte[]) get("progressBits");
        progress[0] = 1;
        progress[num("levelCount") >> 1] = 1;
        careerTable(2);
        waitFor("the bet", () -> at(3, 13) && num("gameMode") == 9, 20000);
        assertEquals(2, num("gameType"));
        assertEquals(300, num("bankroll"));
    }

    @Test
    public void roundOfTenOnAFullHousePaysFourTimes() throws Exception {
        toVideoPokerBet();
        // dealt 7 7 9 9 K, the K is thrown away and a third 9 drawn
        planCards(card(0, 5), card(1, 5), card(2, 7), card(3, 7), card(0, 11), card(1, 7));
        press(FIRE);
        assertEquals(290, num("bankroll"));
        waitFor("the dealt hand", () -> num("gameMode") == 11, 10000);
        int[] hand = (int[]) get("playerCards");
        assertEquals(card(0, 11), hand[4]);
        for (int i = 0; i < 4; i++) {
            press(RIGHT);
        }
        press(FIRE);
        waitFor("the card turned", () -> num("gameMode") == 11
                && ((int[]) get("playerShown"))[4] == 0, 10000);
        press(DOWN);
        press(FIRE);
        waitFor("the settled hand", () -> num("gameMode") == 13, 10000);
        assertEquals(card(1, 7), ((int[]) get("playerCards"))[4]);
        assertEquals(6000000, num("playerTotal"));
        assertEquals(330, num("bankroll"));
        waitFor("the next bet", () -> num("gameMode") == 9, 10000);
        assertEquals(330, num("bankroll"));
    }

    static int classify(int... cards) throws Exception {
        startGame();
        Method m = GameCanvas.class.getDeclaredMethod("classifyWildHand", int[].class);
        m.setAccessible(true);
        final int[] out = new int[1];
        final Exception[] err = new Exception[1];
        onEventThread(() -> {
            try {
                out[0] = (Integer) m.invoke(GameMidlet.gameCanvas, (Object) cards);
            } catch (Exception e) {
                err[0] = e;
            }
        });
        if (err[0] != null) {
            throw err[0];
        }
        return out[0];
    }

    @Test
    public void deucesFillStraightsFlushesAndKinds() throws Exception {
        // 3 5 7 and two wilds: the two gaps are filled, a straight
        assertEquals(4000000, classify(card(0, 1), card(1, 0), card(2, 3), card(3, 0), card(0, 5)));
        // a gap two wide with one wild is no straight
        assertEquals(0, classify(card(0, 3), card(1, 4), card(2, 0), card(3, 7), card(0, 8)));
        // four of one suit and a wild: flush
        assertEquals(5000000, classify(card(1, 3), card(1, 6), card(0, 0), card(1, 9), card(1, 11)));
        // a pair and a wild: three of a kind; two pairs and a wild: full house
        assertEquals(3000000, classify(card(0, 5), card(1, 5), card(2, 0), card(3, 9), card(0, 11)));
        assertEquals(6000000, classify(card(0, 5), card(1, 5), card(2, 0), card(3, 9), card(0, 9)));
        // three of a kind and two wilds: five of a kind; four deuces beat it
        assertEquals(8250000, classify(card(0, 5), card(1, 5), card(2, 0), card(3, 0), card(2, 5)));
        assertEquals(8750000, classify(card(0, 0), card(1, 0), card(2, 0), card(3, 0), card(2, 5)));
    }

    @Test
    public void royalsNaturalAndWild() throws Exception {
        // 10 J Q K A of spades: natural royal
        assertEquals(9000000, classify(card(0, 8), card(0, 9), card(0, 10), card(0, 11), card(0, 12)));
        // a wild in place of the ace, or of the ten: wild royal
        assertEquals(8500000, classify(card(0, 8), card(0, 9), card(0, 10), card(0, 11), card(1, 0)));
        assertEquals(8500000, classify(card(1, 0), card(0, 9), card(0, 10), card(0, 11), card(0, 12)));
        // J Q K of spades and two wilds are a royal too (the wilds as 10 and A)
        assertEquals(8500000, classify(card(0, 9), card(0, 10), card(0, 11), card(1, 0), card(2, 0)));
        // 9 J Q K of spades and a wild: a straight flush to the king, no royal
        assertEquals(8000000, classify(card(0, 7), card(0, 9), card(0, 10), card(0, 11), card(1, 0)));
        // not suited: only a straight
        assertEquals(4000000, classify(card(0, 8), card(1, 9), card(0, 10), card(0, 11), card(3, 0)));
    }
}
