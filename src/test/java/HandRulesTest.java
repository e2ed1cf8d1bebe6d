import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

/** Issues 2 and 6: poker hand ranking (classifyHand) and the opponent's answer (computeWager). */
public class HandRulesTest extends GameHarness {

    /** card = suit * 13 + rank, rank 0 = 2 .. 12 = ace; "7h" style: ranks 23456789TJQKA, suits shdc. */
    static int[] hand(String cards) {
        String[] parts = cards.split(" ");
        int[] h = new int[5];
        for (int i = 0; i < 5; i++) {
            h[i] = "shdc".indexOf(parts[i].charAt(1)) * 13 + "23456789TJQKA".indexOf(parts[i].charAt(0));
        }
        return h;
    }

    static int value(String cards) throws Exception {
        int[] h = hand(cards);
        // the game sorts both hands by rank before it scores them (updateTurn)
        call("sortByRank", (Object) h);
        return (Integer) call("classifyHand", (Object) h);
    }

    @Test
    public void handsRankFromHighCardToRoyalFlush() throws Exception {
        startGame();
        String[] ascending = {
            "2s 4h 6d 8c Ts",   // high card
            "3s 4h 6d 8c Ks",   // higher high card
            "2s 2h 6d 8c Ts",   // pair of twos
            "3s 3h 4d 5c 7s",   // pair of threes beats twos with higher kickers
            "3s 3h 4d 4c Ks",   // two pairs
            "2s 2h 5d 5c 3s",   // higher top pair
            "2s 2h 2d 5c 9s",   // three of a kind
            "2s 3h 4d 5c 6s",   // straight
            "9s Th Jd Qc Ks",   // higher straight
            "2s 4s 6s 8s Ts",   // flush
            "3s 3h 3d 2c 2s",   // full house
            "4s 4h 4d 4c 2s",   // four of a kind
            "5h 6h 7h 8h 9h",   // straight flush
            "Tc Jc Qc Kc Ac",   // royal flush
        };
        int last = -1;
        for (String h : ascending) {
            int v = value(h);
            assertTrue(h, v > last);
            last = v;
        }
        assertEquals(9000000, last);
        // The ace is only high: A-2-3-4-5 is no straight, just ace high.
        assertEquals(0, value("As 2h 3d 4c 5s") / 1000000);
        assertEquals(4000012, value("Ts Jh Qd Kc As"));
        // The same ranks in other suits score the same: a tie.
        assertEquals(value("2s 5h 9d Jc Ks"), value("2h 5d 9c Js Kh"));
    }

    /** One computeWager call on a fresh deal (resetDeal(9)) with a constant random source. */
    static int wager(int value, int flag, int streak, int randomValue) throws Exception {
        int[] out = new int[1];
        Exception[] error = {null};
        onEventThread(() -> {
            try {
                Object saved = field("random").get(null);
                field("random").set(null, new Random() {
                    @Override
                    public int nextInt() {
                        return randomValue;
                    }
                });
                field("bet").set(null, 20 + 2 * flag + streak);
                try {
                    call("resetDeal", 9);
                    out[0] = (Integer) call("computeWager", value, flag, streak);
                } finally {
                    field("random").set(null, saved);
                }
            } catch (Exception e) {
                error[0] = e;
            }
        });
        if (error[0] != null) {
            throw error[0];
        }
        return out[0];
    }

    @Test
    public void opponentFoldsChecksOrRaisesTenToHundred() throws Exception {
        startGame();
        waitFor("the menus", () -> num("currentScene") == 2, 20000);
        onEventThread(() -> {
            try {
                if (get("levelData") == null) {
                    call("loadLevelData");
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        field("levelIndex").set(null, 0);
        // level 1: raise column 17 = 2, so a roll is 10..23 and a small roll raises $10
        assertEquals(10, wager(0, 10, 0, 0));
        // a roll below what the opponent owes is lifted by it: 10 + 20 -> $25
        assertEquals(25, wager(0, 10, 20, 0));
        // four of a kind never folds: 10 + 60 -> $50, 10 + 95 -> $100
        assertEquals(50, wager(7000012, 10, 60, 0));
        assertEquals(100, wager(7000012, 10, 95, 0));
        // a weak hand owing 100 or more folds when the percentage roll is low
        assertEquals(-1, wager(0, 10, 100, 0));
        // once what it has put in plus what it owes passes its budget, it only checks or calls
        assertEquals(0, wager(0, 300, 0, 0));
    }
}
