import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    private Graphics graphics;
    private int counter;
    private int[] keyQueue;
    private int keyQueueSize;
    private int dealerSlot;
    private static String[] labels = {"", "", "", ""};
    public static boolean exiting;
    private static Object[] resources;
    private static byte[] resourceFlags;
    private Player music = null;
    private int currentSong = -1;
    public static int keysHeld;
    public static int gameTime;
    public static int actionFlags;
    public static int delay;
    public static int[] colorBuffer = new int[16];
    private static Image[] cardImages = {null, null, null, null};
    private static int currentFont;
    private static int blinkTimer3;
    private static int animPhase;
    private static Random random;
    private static String statusText;
    private static byte phase;
    private static byte cardFlags;
    private static byte cardCount;
    private static byte prevMode;
    private static int dirtyFlags;
    private static int flags;
    private static int returnScreen;
    private static int animStep;
    private static int bet;
    private static byte levelNumber;
    private static byte minLevel;
    private static Animation deckView;
    private static boolean dirty2;
    private static int[][] levelData;
    private static int levelIndex;
    private static byte levelCount2;
    private static byte[] progressBits;
    private static byte minRank;
    private static byte maxRank;
    private static byte[] rankCounts;
    private static byte[] suitCounts;
    private static boolean decided;
    private static int scrollY;
    private static int animationCount;
    private static int dealDelay;
    private static int dealStep;
    private static int dealIndex;
    private static long flashStart;
    private static Image[] thumbs;
    private static Image[] nextThumbs;
    private static int[] fromPixels;
    private static int[] toPixels;
    private static int[] blendPixels;
    private static byte cursor;
    private static byte drawStep;
    private static Animation menuItemF;
    private static int idleStep;
    private static int currentAction;
    private static byte bobOffset;
    public Image offscreenImage = null;
    public static int blinkTimer2;
    private static byte nextStep;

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
        // Also overwrites the shared rankCounts, suitCounts, minRank and maxRank that the discard
        // helpers read afterwards.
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
        // A straight needs five ranks held once each in an unbroken run within 0..12; 12 does not
        // wrap to 0.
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
                    // Five cards hold at most two pairs, so two slots suffice.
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
            // encodeHand is at most 12 * (1 + 13 + 169 + 2197 + 28561) = 371292, so a tie-break
            // never reaches the next category.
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
                // Higher pair first: pairs 9 and 5 give 2000000 + 9 * 13 + 5 = 2000122.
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
    private int classifyHandAlt(int[] hand) {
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
            // Wild cards are left out of suit counts and min/max rank, so the flush and straight
            // tests see natural cards only.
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
                    // gaps adds up over the whole hand, and each missing rank between natural
                    // cards uses one wild. Ranks 3, 5 and 7 with two wilds reach gaps 2 and still
                    // count as a straight.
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
            // The wilds join the largest natural group. A pair plus one wild makes 3 and uses up
            // the pair, so two pairs plus one wild end as trip with pairCount 1, which scores as a
            // full house. A total of 2 sets nothing.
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
        // Only a royal with no wilds reaches 9000000.
        if (straight && flush && maxRank == 12 && wild == 0) {
            return 9000000;
        }
        // Four wilds score 8750000 whatever the fifth card, above five of a kind.
        if (wild == 4) {
            return 8750000;
        }
        // minRank 8 means every natural card lies in 8..12, the same top run as maxRank 12.
        if (straight && flush && (maxRank == 12 || minRank == 8)) {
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

    /**
     * Reads suitCounts from the last classify call; returns the index of the one card off a
     * four-card suit, or -1.
     */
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

    /**
     * Expects rankCounts to hold exactly one pair; returns the indices of the other three cards in
     * hand order.
     */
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

    /**
     * Same rule for three of a kind, returning the other two cards.
     */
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

    /**
     * Index of the card whose rank is the lowest held once; 0 when no rank is held once.
     */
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

    /**
     * Picks one card to discard so the rest form four consecutive ranks touching neither 0 nor 12,
     * and returns its index, or -1. Ranks 2,5,6,7,8 pick the 2; 3,4,5,6,10 pick the 10; 3,4,4,5,6
     * pick a 4. run is not reset when the lone card is passed over, so in the first case it still
     * reaches 4.
     */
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
        // A run with low 0 or high 12 gives -1 here; flushIndex tests ranks 0..3 and 9..12
        // separately.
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

    /**
     * With ranks 0..3 all present it picks the card above 3, or one of a duplicated rank; 9..12
     * works the same with the card below 9. Otherwise it picks the lowest card, unless a second
     * empty rank comes before four ranks are seen: 2,4,5,6,7 picks the 2, 2,3,5,7,9 gives -1.
     */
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

    /**
     * decided, dealStep and dealIndex are cleared for every mode; mode 9 also makes the next
     * computeWager reroll scrollY.
     */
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
        // Both serve as divisors of random values below, so they are kept at least 1.
        if (spread == 0) {
            spread = 1;
        }
        if (half == 0) {
            half = 1;
        }
        // Runs once per deal, until resetDeal clears decided. It fixes the budget dealDelay, the
        // call cap dealStep and the percentage animationCount used by the chance rolls below.
        if (!decided) {
            int category;
            // bias is the distance of the category from 5, e.g. 3 for two pair, 4 for a royal
            // flush.
            int bias = Math.abs((category = value - value % 1000000) / 1000000 - 5);
            int scale;
            if (value < 4000000) {
                scale = 16;
            } else {
                scale = 50;
            }
            // Scores top out at 9000000, so value * 50 stays at 450000000, inside int range. Two
            // pair 2000122 gives 2000122 * 16 / 9000000 + 1 = 4.
            int base = value * scale / 9000000 + 1;
            decided = true;
            // -1 means not yet chosen. Only resetDeal(9) sets it back, so otherwise the choice
            // carries over between deals.
            if (scrollY == -1) {
                scrollY = Math.abs(random.nextInt()) % 60 < levelData[levelIndex][15] + bias ? 1 : 0;
            }
            if (scrollY == 1) {
                if (category < 4000000) {
                    dealDelay = (base + half + Math.abs(random.nextInt()) % half + bias) * 20;
                    dealStep = spread + 1;
                } else {
                    dealDelay = (base + half + Math.abs(random.nextInt()) % half - bias) * 20;
                    // This branch subtracts bias, so the budget is floored at 100.
                    if (dealDelay < 100) {
                        dealDelay = 100;
                    }
                    dealStep = Math.abs(random.nextInt()) % spread + 1;
                }
            } else {
                dealDelay = (base + half + Math.abs(random.nextInt()) % half) * 20;
                dealStep = half + 1;
            }
            // With 5 at index 16 and a two-pair hand: 60 - 20 - 16 = 24 percent.
            animationCount = 60 + levelData[levelIndex][16] * -4;
            animationCount -= category / 1000000 * 8;
            if (animationCount < 0) {
                animationCount = 0;
            }
        }
        int roll;
        // The roll is raised to at least 10 so it always maps to a raise size.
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
            // With flag 0, a raise at streak 0 becomes 0 and doubles animationCount, so later
            // percentage rolls return -1 more often.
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
        // Counts every call, including those returning 0 or -1.
        dealIndex++;
        if (roll > 0) {
            // A roll below streak is lifted by it: roll 20 with streak 30 becomes 50 and returns
            // 50.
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

    /**
     * Sorts, then replaces cards in place and returns how many were drawn. Straights and better
     * return 0 with only the sort applied.
     */
    private int chooseDiscards(int[] hand) {
        sortByRank(hand);
        int category;
        // classifyHand must run first: findFourKicker, straightIndex, flushIndex, singleIndex and
        // the kicker helpers all read the rankCounts and suitCounts it leaves behind, and those
        // counts go stale once a card is replaced.
        int kind = (category = classifyHand(hand)) % 1000000;
        int group;
        // Subtracting the tie-break leaves the category, e.g. 2000122 becomes 2000000.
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
                            // A pair is kept and three cards are drawn, or with scrollY 1 a random
                            // 0 to 2.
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
                            // High card replaces every card ranked below 9, always when scrollY is
                            // 0, otherwise with chance levelData[levelIndex][15] in 10.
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

    /**
     * Base-13 number with the first card as the lowest digit, so on a rank-sorted hand the highest
     * card weighs most.
     */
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
        // The excluded rank takes the top digit: 5s with 2, 7, 9 give 2 + 7 * 13 + 9 * 169 + 5 *
        // 2197 = 12599.
        return result = value + rank * place;
    }

    /**
     * keep true drops only the bonus images and keeps the per-level resources.
     */
    private void releaseCaches(boolean keep) {
        unloadImages();
        if (!keep) {
            releaseAll();
        }
        loadResources();
        System.gc();
    }

    // Scales src into dst, moving each opaque pixel toward grey by blendNum / blendDen.
    private static void desaturate(int[] src, int srcW, int srcH, int[] dst, int dstW, int dstH, int blendNum, int blendDen) {
        for (int y = 0; y < dstH; y++) {
            // Nearest-neighbour sampling; at half size destination x reads source 2x.
            int srcRow = y * srcH / dstH;
            int dstRow = y * dstW;
            for (int x = 0; x < dstW; x++) {
                int pixel;
                // Zero alpha gives a fully transparent pixel; any other alpha becomes 0xff.
                if (((pixel = src[x * srcW / dstW + srcRow * srcW]) & ~0xffffff) == 0) {
                    dst[x + dstRow] = 0;
                } else {
                    int red = (pixel & 0xff0000) >> 16;
                    int green = (pixel & 0xff00) >> 8;
                    int blue = pixel & 0xff;
                    // With blend 1/1 the result is plain grey: (200,100,0) becomes (100,100,100).
                    int gray = (red + green + blue) / 3;
                    dst[x + dstRow] = 0xff000000 | ((red + (gray - red) * blendNum / blendDen) << 16) | ((green + (gray - green) *
                            blendNum / blendDen) << 8) | (blue + (gray - blue) * blendNum / blendDen);
                }
            }
        }
    }

    private static void releaseAll() {
        if (levelData != null) {
            for (int i = 0; i < levelCount2; i++) {
                // Index 0 of each level row holds that level's resource id.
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
        // Builds thumbs and half-size grey copies in nextThumbs; skipped while menuItemF is set.
        if ((mask & 1) != 0 && menuItemF == null) {
            acquireResource(27);
            loadResources();
            acquireResource(26);
            loadResources();
            acquireResource(29);
            loadResources();
            acquireResource(28);
            loadResources();
            thumbs = new Image[levelCount2];
            nextThumbs = new Image[levelCount2];
            // Only slots 0 to 3 are filled, so the loop below relies on levelCount2 being at most
            // 4.
            thumbs[2] = getImage(28);
            thumbs[1] = getImage(29);
            thumbs[3] = getImage(26);
            thumbs[0] = getImage(27);
            for (int index = 0; index < levelCount2; index++) {
                int width = thumbs[index].getWidth();
                int height = thumbs[index].getHeight();
                // Pixel buffers only grow and are reused across images; unloadImages drops them.
                if (fromPixels == null || fromPixels.length < width * height) {
                    fromPixels = new int[width * height];
                }
                if (toPixels == null || toPixels.length < width / 2 * (height / 2)) {
                    toPixels = new int[width / 2 * (height / 2)];
                }
                thumbs[index].getRGB(fromPixels, 0, width, 0, 0, width, height);
                desaturate(fromPixels, width, height, toPixels, width / 2, height / 2, 1, 1);
                nextThumbs[index] = Image.createRGBImage(toPixels, width / 2, height / 2, true);
            }
        }
        if ((mask & 2) != 0) {
            acquireResource(30);
            loadResources();
        }
        System.gc();
    }

    private static void unloadImages() {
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
        // Releases the same ids loadBonusImages acquires.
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
        // Matches acquireResource(52) in stepDrawState step 1.
        releaseResource(52);
        loadResources();
        releaseCaches(false);
        setScene(2, 0);
        resetScreen();
    }

    private void beginNewLevel() {
        stopSong();
        stopSong();
        releaseAll();
        resetLevelState();
        resetScreen();
        cursor = (byte) (levelIndex + 1);
        nextStep = 3;
    }

    /**
     * phase rises by one after each call and case 1 also sets it to 2, so calls run 1, 3, 4 (no
     * work), then 5. drawCodeBox gets phase before the increment.
     */
    private void stepPhase() {
        switch (phase) {
            case 1:
                // cursor is 1-based; beginNewLevel stores levelIndex + 1.
                levelIndex = (byte) (cursor - 1);
                setupLevel();
                boolean justUnlocked = true;
                // Level 0 always counts as just unlocked; others only when they have no progress
                // but the level before has.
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
                animStep = -10;
                if (minLevel < levelData[levelIndex][13]) {
                    // The message depends on whether minLevel is below the level's own value at
                    // index 13.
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
                nextStep = 7;
                dirtyFlags = 513;
                dirty2 = true;
                returnScreen = 0;
                prevMode = 3;
                idleStep = 2;
                break;
        }
        drawCodeBox(phase);
        phase++;
    }

    private void stepDrawState() {
        blinkTimer2 = 0;
        switch (drawStep) {
            case 0:
                reloadImage();
                resetScreen();
                resetSceneFlags();
                drawCodeBox(0);
                break;
            case 1:
                drawCodeBox(1);
                acquireResource(52);
                loadResources();
                break;
            case 3:
                drawCodeBox(2);
                loadBonusImages(1);
                break;
            case 4:
                drawCodeBox(3);
                loadBonusImages(2);
                break;
            case 5:
                drawCodeBox(5);
                break;
            case 6:
                if (hasSaveRecord(1)) {
                    // The saved index is 0-based, cursor 1-based.
                    cursor = (byte) (readRecord(1)[1] + 1);
                }
                currentAction = -1;
                nextStep = 5;
                drawStep = 0;
                bobOffset = 0;
                drawSlideTransition();
                break;
        }
        // drawStep stops advancing once nextStep is 5, and step 6 also resets it to 0. Step 2 has
        // no case, so one call passes without work.
        if (nextStep != 5) {
            drawStep++;
        }
    }
}
