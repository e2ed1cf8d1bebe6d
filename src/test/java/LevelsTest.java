/*
 * Drives level selection through key presses and reflection. Each test starts from home(), which
 * returns to the main menu, rewrites records 1 to 3 (saved game, best scores, progress) and has
 * the game reload them. It then walks the carousel, level page, game menu and table while reading
 * canvas fields. Records are written and read through the canvas's own writeRecord and readRecord
 * on the event thread, so the byte layouts checked here are the ones the game produces. The first
 * home() call boots the game; later calls reuse the running game, so test order only changes the
 * path home() takes.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Issue 5: carousel, level page and game menu, continue, quick game, free choice, progress and best scores. */
public class LevelsTest extends GameHarness {
    /**
     * Set once toMainMenu has run in this JVM; after that home() backs out by releasing resources
     * instead of booting again.
     */
    static boolean booted;

    /**
     * Pairs must alternate a String name and a value; an odd count throws on the last name. Runs
     * on whatever thread calls it, so setAll and the quick-game loop wrap it in an event-thread
     * run.
     */
    static void put(Object... pairs) throws Exception {
        for (int i = 0; i < pairs.length; i += 2) {
            set((String) pairs[i], pairs[i + 1]);
        }
    }

    /** Sets name/value pairs between two frames. */
    static void setAll(Object... pairs) throws Exception {
        // Checked exceptions are wrapped because the runnable cannot throw them; all the pairs
        // land in one event-thread run.
        onEventThread(() -> {
            try {
                put(pairs);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Takes explicit parameter types so methods with primitive parameters, such as
     * writeRecord(int, byte[], int), can be looked up when the boxed arguments would not match.
     * The result and any exception travel back through out, so this relies on onEventThread having
     * finished the runnable before it returns. A failure inside the game arrives as the reflective
     * InvocationTargetException, not as the game's own exception.
     */
    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        Object[] out = new Object[2];
        onEventThread(() -> {
            try {
                out[0] = m.invoke(GameMidlet.gameCanvas, args);
            } catch (Exception e) {
                out[1] = e;
            }
        });
        if (out[1] != null) {
            throw (Exception) out[1];
        }
        return out[0];
    }

    /**
     * Always writes the whole array, passing data.length as the count.
     */
    static void record(int index, byte... data) throws Exception {
        call("writeRecord", new Class<?>[] {int.class, byte[].class, int.class}, index, data, data.length);
    }

    static byte[] record(int index) throws Exception {
        return (byte[]) call("readRecord", new Class<?>[] {int.class}, index);
    }

    /**
     * Big-endian: only the top byte keeps its sign, so bytes 0, 0, 2, 43 give 2 * 256 + 43 = 555.
     */
    static int intAt(byte[] b, int at) {
        return (b[at] << 24) | ((b[at + 1] & 255) << 16) | ((b[at + 2] & 255) << 8) | (b[at + 3] & 255);
    }

    /**
     * No bound check: callers must pass an action the menu lists, or the scan walks past itemTotal
     * into stale slots or off the array.
     */
    static int item(int action) throws Exception {
        byte[] actions = (byte[]) get("itemActions");
        int i = 0;
        while (actions[i] != action) {
            i++;
        }
        return i;
    }

    /** The main menu with no saved game or best scores and this progress (record 3), reloaded by the game. */
    static void home(int... progress) throws Exception {
        // After the first boot, a run already at the main menu skips the release step and only
        // rewrites the records.
        if (!booted) {
            toMainMenu(false);
            booted = true;
        } else if (!at(2, 2)) {
            // what the pause menu's quit does, with the carousel caches dropped too
            Method release = GameCanvas.class.getDeclaredMethod("releaseResources");
            Method caches = GameCanvas.class.getDeclaredMethod("releaseCaches", boolean.class);
            release.setAccessible(true);
            caches.setAccessible(true);
            // Both releases and the scene change happen in one event-thread run, so the next frame
            // starts the main menu scene with the caches already gone.
            onEventThread(() -> {
                try {
                    caches.invoke(GameMidlet.gameCanvas, true);
                    release.invoke(GameMidlet.gameCanvas);
                    set("currentScene", (byte) 2);
                    set("sceneStep", (byte) 0);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            waitFor("the main menu", () -> at(2, 2), 10000);
        }
        // A lone -1 byte in records 1 and 2 is the same first byte the game's reset leaves, which
        // MainMenuTest checks after a confirmed reset.
        record(1, (byte) -1);
        record(2, (byte) -1);
        // Without arguments record 3 is also a lone -1; otherwise it is 7 bytes, one per level
        // from the first, with the given values and zeros after, so home(1, 1, 1) marks the first
        // three levels.
        byte[] bits = progress.length == 0 ? new byte[] {-1} : new byte[7];
        for (int i = 0; i < progress.length; i++) {
            bits[i] = (byte) progress[i];
        }
        record(3, bits);
        // loadLevelData makes the game reread the records just written; the frames let the menu
        // catch up with them.
        call("loadLevelData", new Class<?>[0]);
        frames(3);
    }

    /**
     * Sets selectedItem directly rather than stepping to the item with keys.
     */
    static void menuAction(int action) throws Exception {
        set("selectedItem", item(action));
        press(FIRE);
    }

    static void toCarousel(int action) throws Exception {
        menuAction(action);
        waitFor("the carousel", () -> at(3, 4), 20000);
    }

    /**
     * at(3, 5) marks the slide itself, as the first test shows, so waiting for at(3, 4) waits for
     * the animation to finish.
     */
    static void slide(int key) throws Exception {
        press(key);
        waitFor("the end of the slide", () -> at(3, 4), 5000);
    }

    /**
     * Only slides right, with no limit, so reaching a lower level relies on the carousel wrapping,
     * as the free-choice test's move from level 3 back to 1 does.
     */
    static void toLevel(int n) throws Exception {
        while (num("cursor") != n) {
            slide(RIGHT);
        }
    }

    static void step(int key, int step, String what) throws Exception {
        press(key);
        waitFor(what, () -> at(3, step), 20000);
    }

    @Test
    public void careerCarouselSlidesAndKeepsTheNextLevelLocked() throws Exception {
        home();
        toCarousel(1);
        toLevel(1);
        // Wall-clock timing: the bounds accept a slide of roughly one to two and a half seconds.
        long start = System.currentTimeMillis();
        press(RIGHT);
        // Straight after the press the cursor has already moved to 2 while the slide is still
        // running and flashing.
        assertTrue(at(3, 5) && (Boolean) get("flashing"));
        assertEquals(2, num("cursor"));
        waitFor("the end of the slide", () -> at(3, 4), 5000);
        long took = System.currentTimeMillis() - start;
        assertTrue("slide took " + took, took >= 950 && took < 2500);
        // level 2 is locked until level 1 has progress: FIRE stays on the carousel
        press(FIRE);
        frames(3);
        assertTrue(at(3, 4));
        slide(LEFT);
        assertEquals(1, num("cursor"));
        press(SOFT_RIGHT);
        waitFor("the main menu", () -> at(2, 2), 10000);
        // Leaving the carousel puts the main menu back on the item that opened it.
        assertEquals(item(1), num("selectedItem"));
    }

    @Test
    public void levelPageOpensTheGameMenuAndStartsTheChosenGame() throws Exception {
        home(1);
        toCarousel(1);
        toLevel(1);
        step(FIRE, 9, "the level page");
        assertEquals(2, num("pageStyle"));
        step(SOFT_RIGHT, 4, "the carousel");
        step(FIRE, 9, "the level page");
        step(FIRE, 11, "the game menu");
        // level 1 has progress: poker and blackjack; the middle level has none: no video poker
        assertEquals(2, num("optionCount"));
        String[] labels = (String[]) get("optionLabels");
        assertSame(string(3276859), labels[1]);
        assertSame(string(3276861), labels[2]);
        press(DOWN);
        press(DOWN);
        assertEquals(0, num("prevCursor"));
        press(UP);
        assertEquals(1, num("prevCursor"));
        step(FIRE, 13, "the table");
        // gameType 1 is blackjack, as InGameTest's table helper names it, and the first level
        // starts with a bankroll of 300.
        assertEquals(1, num("gameType"));
        assertEquals(0, num("levelIndex"));
        assertEquals(300, num("bankroll"));
    }

    @Test
    public void continueLoadsTheSavedGameOfItsLevel() throws Exception {
        home(1);
        // video poker on level 2, step 3, bankroll 450
        record(1, (byte) 2, (byte) 1, (byte) 3, (byte) 0, (byte) 0xC2, (byte) 1);
        toCarousel(1);
        // The carousel opens on the saved level: level index 1 is cursor 2.
        assertEquals(2, num("cursor"));
        step(FIRE, 13, "the table");
        assertEquals(2, num("gameType"));
        assertEquals(1, num("levelIndex"));
        assertEquals(3, num("levelNumber"));
        assertEquals(450, num("bankroll"));
    }

    @Test
    public void quickGameGoesStraightToAnOpenTable() throws Exception {
        home(1);
        menuAction(0);
        waitFor("the table", () -> at(3, 13), 20000);
        // With progress only on level 1, a quick game can only pick level index 0 or 1 and game
        // type 0 or 1.
        assertTrue(num("levelIndex") <= 1 && num("gameType") <= 1);
        assertEquals(num("levelIndex") + 1, num("cursor"));
        assertTrue((Boolean) get("skipTutorial"));
    }

    @Test
    public void freeChoiceOpensEveryLevelAndStepsItsLevelNumber() throws Exception {
        home(1);
        toCarousel(2);
        // level 3 is locked in the career, open here; with no progress its step cannot go lower
        toLevel(3);
        step(FIRE, 7, "the chooser");
        assertEquals(4, num("levelNumber"));
        press(DOWN);
        assertEquals(4, num("levelNumber"));
        assertSame(string(3276846), ((String[]) get("bubbleTexts"))[0]);
        step(SOFT_RIGHT, 4, "the carousel");
        assertEquals(3, num("cursor"));
        // level 1 has progress: its step goes from the top (3) down to 0 and back up to the top
        toLevel(1);
        step(FIRE, 7, "the chooser");
        assertSame(string(3276845), ((String[]) get("bubbleTexts"))[0]);
        assertEquals(0, num("minLevel"));
        assertEquals(3, num("levelNumber"));
        // From 3, two DOWNs reach 1, and three UPs from 1 end on 3, so the step stops at its top
        // instead of passing it.
        press(DOWN);
        press(DOWN);
        assertEquals(1, num("levelNumber"));
        press(UP);
        press(UP);
        press(UP);
        assertEquals(3, num("levelNumber"));
        step(SOFT_RIGHT, 4, "the carousel");
        assertEquals(1, num("cursor"));
        // and the main menu comes back on the free-choice item, as it does from the career
        press(SOFT_RIGHT);
        waitFor("the main menu", () -> at(2, 2), 10000);
        assertEquals(item(2), num("selectedItem"));
    }

    @Test
    public void wonLevelUnlocksTheNextAndTheBestBankrollIsSaved() throws Exception {
        home();
        toCarousel(1);
        toLevel(1);
        step(FIRE, 9, "the level page");
        step(FIRE, 11, "the game menu");
        assertEquals(1, num("optionCount"));
        step(FIRE, 13, "the table");
        // the opponent's step reaches 0 at the level screen: the level is won
        setAll("currentLevel", (byte) 0, "countdown", 0, "gameMode", (byte) 5);
        frames(2);
        step(FIRE, 16, "the win screen");
        byte[] bits = record(3);
        assertEquals(7, bits.length);
        assertEquals(1, bits[0]);
        // Presses FIRE up to 30 times, 300 ms apart, until at(3, 17), since the win screen and
        // what follows each wait for a key.
        for (int i = 0; i < 30 && !at(3, 17); i++) {
            press(FIRE);
            Thread.sleep(300);
        }
        // play on, then quit with save from the pause menu with a bankroll of 555
        if (num("selectedOption") == -1) {
            press(FIRE);
        }
        assertEquals(0, num("selectedOption"));
        step(FIRE, 13, "the table");
        set("bankroll", 555);
        press(SOFT_RIGHT);
        waitFor("the pause menu", () -> at(2, 5), 10000);
        menuAction(18);
        press(UP);
        press(FIRE);
        assertTrue(at(2, 5) && (Boolean) get("newRecord"));
        // 76 bytes: a 4-byte header, then 18 ints, three games per level, so level 0 game 0 sits
        // at offset 4.
        byte[] best = record(2);
        assertEquals(76, best.length);
        assertEquals(555, intAt(best, 4));
        // Waits out the new-record message before the key that leaves it.
        Thread.sleep(3500);
        press(FIRE);
        waitFor("the main menu", () -> at(2, 2), 20000);
        // level 2 is open now, with blackjack in its game menu; level 1's page shows the best result
        toCarousel(1);
        assertEquals(1, num("cursor"));
        slide(RIGHT);
        step(FIRE, 9, "the level page");
        assertEquals(555, ((int[][]) get("bestTimes"))[0][0]);
        step(FIRE, 11, "the game menu");
        assertEquals(2, num("optionCount"));
    }

    @Test
    public void middleLevelOpensTheLastLevelAndVideoPoker() throws Exception {
        home(1, 1, 1);
        toCarousel(1);
        toLevel(4);
        step(FIRE, 9, "the level page");
        step(FIRE, 11, "the game menu");
        assertEquals(3, num("optionCount"));
        assertSame(string(3276860), ((String[]) get("optionLabels"))[2]);
    }

    @Test
    public void quickGameDrawsOnlyOpenLevelsAndGameTypes() throws Exception {
        // open[p] gives the number of levels and of game types a quick game may draw from with
        // progress[p]: none gives 1 and 1, {1} gives 2 and 2, and {1, 2, 1} gives 4 and 3.
        int[][] progress = {{}, {1}, {1, 2, 1}};
        int[][] open = {{1, 1}, {2, 2}, {4, 3}};
        Method input = GameCanvas.class.getDeclaredMethod("handleMenuInput");
        input.setAccessible(true);
        for (int p = 0; p < progress.length; p++) {
            home(progress[p]);
            int quick = item(0);
            Set<Integer> seen = new HashSet<>();
            onEventThread(() -> {
                try {
                    // Each of the 300 calls resets the scene, selection and keys (keysPressed
                    // 0x400000 on the quick-game item) before handleMenuInput, so every call
                    // starts a fresh quick game. The draws collected as levelIndex * 10 + gameType
                    // must cover exactly the open pairs, and 300 draws make a missed pair
                    // unlikely.
                    for (int i = 0; i < 300; i++) {
                        put("currentScene", (byte) 2, "sceneStep", (byte) 2, "selectionToRestore", -1, "selectedItem", quick,
                                "keysPressed", 0x400000, "keysHeld", 0);
                        input.invoke(GameMidlet.gameCanvas);
                        seen.add(num("levelIndex") * 10 + num("gameType"));
                    }
                    // Clears the keys and returns to main menu step 0, so the waitFor below finds
                    // the menu.
                    put("keysPressed", 0, "currentScene", (byte) 2, "sceneStep", (byte) 0);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            waitFor("the main menu", () -> at(2, 2), 10000);
            Set<Integer> expected = new HashSet<>();
            for (int level = 0; level < open[p][0]; level++) {
                for (int game = 0; game < open[p][1]; game++) {
                    expected.add(level * 10 + game);
                }
            }
            assertEquals(expected, seen);
        }
    }

    @Test
    public void bestScoreRecordKeepsTheHigherBankrollInItsSlot() throws Exception {
        home();
        int[][] best = (int[][]) get("bestTimes");
        // Bankroll 400 stays below the 500 already in level 1, game 2, so the first save sets no
        // new record; 600 then beats it.
        best[1][0] = 100;
        best[1][2] = 500;
        setAll("levelIndex", 1, "gameType", 2, "bankroll", 400, "newRecord", false);
        Class<?>[] flags = {boolean.class, boolean.class};
        call("saveScores", flags, true, false);
        assertFalse((Boolean) get("newRecord"));
        set("bankroll", 600);
        call("saveScores", flags, true, false);
        assertTrue((Boolean) get("newRecord"));
        byte[] data = record(2);
        assertEquals(76, data.length);
        // a header int kept from the record, then levels x games
        assertEquals(0, intAt(data, 0));
        assertEquals(100, intAt(data, 4 + 3 * 4));
        assertEquals(600, intAt(data, 4 + 5 * 4));
        // read back: each level adds the sum of its results times their number
        call("loadLevelData", new Class<?>[0]);
        assertEquals(600, ((int[][]) get("bestTimes"))[1][2]);
        // Level 1 holds 100 and 600, sum 700, with two results, giving 1400; every other slot is
        // 0.
        assertEquals(700 * 2, num("totalScore"));
    }
}
