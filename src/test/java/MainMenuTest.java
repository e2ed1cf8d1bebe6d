/*
 * Exercises the main menu's side screens by pressing keys on the canvas and reading its fields:
 * help and its section pages, about and the looping credits, the sound item kept in record 5, the
 * link screen with its banners, key queue and small menu, and the reset of records 1 to 3. home()
 * boots once and keeps what the sound question and the blinking item looked like at start in
 * static fields, because later tests change both. Records are read straight from the SPMSave
 * RecordStore, while game methods run on the event thread through call. choose and tap hold a key
 * only until a given condition holds, so each press acts once.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Issue 4: the main menu's help, about and credits, sound, more games and reset progress. */
public class MainMenuTest extends GameHarness {
    /**
     * Null until the first boot, so it doubles as the boot flag for home().
     */
    static Boolean soundAnswer;
    static String soundLabel;
    /**
     * Captured at boot because visiting the link screen writes 0 into record 8 and clears
     * musicEnabled, which would hide the start state from later tests.
     */
    static boolean blinkAtStart;

    /** Each test starts at the main menu; the first one answers the sound question with no. */
    static void home() throws Exception {
        if (soundAnswer == null) {
            toMainMenu(false);
            soundAnswer = (Boolean) get("soundOn");
            soundLabel = label(3);
            blinkAtStart = (Boolean) get("musicEnabled") && record(8)[0] == 1;
        }
        // a failed test may leave help or about open
        for (int n = 0; n < 4 && (num("currentScene") == 6 || num("currentScene") == 7); n++) {
            press(SOFT_RIGHT);
        }
        waitFor("the main menu", () -> at(2, 2), 10000);
    }

    /**
     * Null when the menu has no item with this action.
     */
    static String label(int action) throws Exception {
        int i = index(action);
        return i < 0 ? null : ((String[]) get("itemLabels"))[i];
    }

    /**
     * Scans only the first itemTotal entries, so stale slots beyond them never match; -1 lets
     * tests check that an item has gone.
     */
    static int index(int action) throws Exception {
        byte[] actions = (byte[]) get("itemActions");
        for (int i = 0; i < num("itemTotal"); i++) {
            if (actions[i] == action) {
                return i;
            }
        }
        return -1;
    }

    /** Moves the main-menu selector to the item with this action and presses FIRE. */
    static void choose(int action, Check done) throws Exception {
        int i = index(action);
        assertTrue("item " + action + " listed", i >= 0);
        // At most 12 presses, so a selector that never reaches the item stops and the assertion
        // below reports it.
        for (int n = 0; num("selectedItem") != i && n < 12; n++) {
            press(RIGHT);
        }
        assertEquals(i, num("selectedItem"));
        tap(FIRE, done);
    }

    /**
     * Holds the key until the game has acted on it, then lets go at once from this thread: a frame
     * slowed by setting up MIDI with no sound device would otherwise let the auto-repeat act on it
     * a second time.
     */
    static void tap(int key, Check done) throws Exception {
        onEventThread(() -> GameMidlet.gameCanvas.keyPressed(key));
        waitFor("key " + key + " to act", done, 5000);
        GameMidlet.gameCanvas.keyReleased(key);
        // The frames let the release be handled before the next step.
        frames(3);
    }

    /**
     * Opens without creating the store; closing in finally balances this open even when getRecord
     * throws.
     */
    static byte[] record(int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("SPMSave", false);
        try {
            return rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }

    /**
     * Same event-thread pattern as LevelsTest.call, without arguments; the caught exception is
     * rethrown on this thread.
     */
    static void call(String method) throws Exception {
        java.lang.reflect.Method m = GameCanvas.class.getDeclaredMethod(method);
        m.setAccessible(true);
        Exception[] err = {null};
        onEventThread(() -> {
            try {
                m.invoke(GameMidlet.gameCanvas);
            } catch (Exception e) {
                err[0] = e;
            }
        });
        if (err[0] != null) {
            throw err[0];
        }
    }

    @Test
    public void helpListAndSectionPagesScrollAndLeadBack() throws Exception {
        home();
        int item = index(5);
        choose(5, () -> num("currentScene") == 7);
        waitFor("the help list", () -> at(7, 1), 5000);
        assertEquals(0, num("lastHint"));
        // Six sections, items 0 to 5: UP from 0 wraps to 5, and three DOWNs from 5 go to 0, 1 and
        // 2.
        press(UP);
        assertEquals("UP wraps to the last section", 5, num("selectedItem"));
        press(DOWN);
        press(DOWN);
        press(DOWN);
        assertEquals(2, num("selectedItem"));
        // lastHint counts sections from 1 while items count from 0, so item 2 opens section 3.
        press(FIRE);
        assertEquals("section 3: hands with card rows", 3, num("lastHint"));
        frames(2);
        assertTrue(get("canScrollDown").equals(true));
        press(SOFT_LEFT);
        assertEquals(3, num("helpScroll"));
        press(SOFT_LEFT);
        press(SOFT_RIGHT);
        assertEquals("the right soft key scrolls back", 3, num("helpScroll"));
        press(SOFT_LEFT);
        press(SOFT_LEFT);
        assertEquals("past the last page: back to the list", 0, num("lastHint"));
        press(UP);
        press(SOFT_LEFT);
        assertEquals("section 2: wrapped text", 2, num("lastHint"));
        frames(2);
        assertTrue(get("canScrollDown").equals(true));
        press(SOFT_LEFT);
        assertEquals(12, num("helpScroll"));
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        assertEquals("back on the first page returns to the list", 0, num("lastHint"));
        // From item 1, two UPs wrap through 0 to 5, which opens as section 6.
        press(UP);
        press(UP);
        press(FIRE);
        assertEquals("section 6: two columns", 6, num("lastHint"));
        frames(2);
        assertTrue(get("canScrollDown").equals(false));
        press(SOFT_RIGHT);
        assertEquals(0, num("lastHint"));
        press(SOFT_RIGHT);
        waitFor("the main menu", () -> at(2, 2), 5000);
        assertEquals(item, num("selectedItem"));
    }

    @Test
    public void helpTextPageScrollsByTheLinesItShows() throws Exception {
        home();
        choose(5, () -> num("currentScene") == 7);
        waitFor("the help list", () -> at(7, 1), 5000);
        press(DOWN);
        press(FIRE);
        assertEquals("section 2: wrapped text", 2, num("lastHint"));
        frames(3);
        // text rows are 10 px apart from y 20; count the rows that hold ink on the first page
        int[] shown = {0};
        onEventThread(() -> {
            javax.microedition.lcdui.Image img = GameMidlet.gameCanvas.offscreenImage;
            int[] px = new int[124 * 7];
            // Rows at y 20, 30, up to 130, the last whose 7-pixel strip ends by 142, give twelve
            // strips 124 wide from x 2; a row counts once as soon as one pixel is not black.
            for (int y = 20; y + 7 <= 142; y += 10) {
                img.getRGB(px, 0, 124, 2, y, 124, 7);
                for (int p : px) {
                    if ((p & 0xffffff) != 0) {
                        shown[0]++;
                        break;
                    }
                }
            }
        });
        assertTrue(shown[0] > 5);
        press(SOFT_LEFT);
        assertEquals("no line is skipped between pages", shown[0], num("helpScroll"));
        // Back a page, back to the list, then back to the main menu.
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        waitFor("the main menu", () -> at(2, 2), 5000);
    }

    @Test
    public void aboutShowsTheVersionAndCreditsLoopBackToTheMenu() throws Exception {
        home();
        int item = index(4);
        choose(4, () -> num("currentScene") == 6);
        waitFor("the about page", () -> at(6, 2) && num("introPhase") == 0, 5000);
        assertEquals("1.0.0", get("appVersion"));
        press(SOFT_LEFT);
        waitFor("the credits", () -> at(6, 1) && num("creditsLine") >= 2, 5000);
        // jump near the end of table 51: the scroll must pass the last line and start over
        onEventThread(() -> {
            try {
                set("creditsLine", 48);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Waiting for 52, then 0, then 2 in turn shows the scroll passing the end and restarting
        // on its own.
        waitFor("the last credits line", () -> num("creditsLine") == 52, 10000);
        waitFor("the credits to start over", () -> num("creditsLine") == 0, 10000);
        waitFor("the first lines again", () -> num("creditsLine") == 2, 5000);
        press(SOFT_RIGHT);
        waitFor("the main menu", () -> at(2, 2), 5000);
        assertEquals(item, num("selectedItem"));
    }

    @Test
    public void soundItemFlipsMusicAndKeepsTheChoiceInRecord5() throws Exception {
        home();
        assertEquals("the sound question answered no", Boolean.FALSE, soundAnswer);
        assertSame(string(3276815), soundLabel);
        choose(3, () -> get("soundOn").equals(true));
        assertSame(string(3276814), label(3));
        assertNotNull("music started", get("music"));
        assertEquals(63, num("currentSong"));
        assertEquals(1, record(5)[0]);
        // what the next start reads back
        set("soundOn", false);
        call("loadSettings");
        assertEquals(true, get("soundOn"));
        tap(FIRE, () -> get("soundOn").equals(false));
        assertSame(string(3276815), label(3));
        assertNull("music stopped", get("music"));
        assertEquals(0, record(5)[0]);
        set("soundOn", true);
        call("loadSettings");
        assertEquals(false, get("soundOn"));
    }

    @Test
    public void moreGamesLinkScreenBrowsesBannersAndItsMenu() throws Exception {
        home();
        assertTrue("the item blinks before its first visit", blinkAtStart);
        int item = index(27);
        choose(27, () -> num("currentScene") == 10);
        waitFor("the link screen", () -> num("linkScreenState") == 1, 5000);
        frames(2);
        // The first visit clears record 8 and musicEnabled, which is why the blink state was
        // captured at boot.
        assertEquals(0, record(8)[0]);
        assertEquals(false, get("musicEnabled"));
        assertEquals(128, num("screenWidth"));
        assertEquals(143, num("screenHeight"));
        String[] labels = (String[]) get("linkUrls");
        assertEquals("file:///etc/os-release", labels[0]);
        assertNull("NO hides the link", labels[1]);
        assertEquals("file:///etc/hostname", labels[2]);
        assertNull(labels[3]);
        assertEquals(0, num("linkIndex"));
        assertSame(string(3276828), ((javax.microedition.lcdui.Command) get("leftKeyCommand")).getLabel());
        press(LEFT);
        assertEquals("LEFT wraps to the last banner", 3, num("linkIndex"));
        assertNotNull(GameCanvas.getImage(44));
        assertNull(GameCanvas.getImage(41));
        // From 3, two RIGHTs wrap to 0 and then 1; banner 1 has no link, so the left soft key
        // shows a blank and FIRE does nothing.
        press(RIGHT);
        press(RIGHT);
        assertEquals(1, num("linkIndex"));
        assertEquals(" ", ((javax.microedition.lcdui.Command) get("leftKeyCommand")).getLabel());
        press(FIRE);
        assertEquals("FIRE without a link stays", 1, num("linkScreenState"));
        // State 9 is a two-item menu: action 10 returns to the banners, and the exits below use
        // DOWN to reach action 11, which leads back to the main menu.
        press(SOFT_RIGHT);
        assertEquals(9, num("linkScreenState"));
        assertArrayEquals(new byte[] {10, 11}, java.util.Arrays.copyOf((byte[]) get("itemActions"), num("itemTotal")));
        press(FIRE);
        assertEquals("item 10 returns to the links", 1, num("linkScreenState"));
        assertEquals(1, num("linkIndex"));
        press(SOFT_RIGHT);
        press(DOWN);
        press(FIRE);
        waitFor("the main menu", () -> at(2, 2), 5000);
        assertEquals(item, num("selectedItem"));
        assertEquals(false, get("musicEnabled"));
    }

    @Test
    public void linkScreenQueueHoldsTwoKeys() throws Exception {
        home();
        choose(27, () -> num("currentScene") == 10);
        waitFor("the link screen", () -> num("linkScreenState") == 1, 5000);
        frames(2);
        int start = num("linkIndex");
        // three presses between two frames: the third finds the queue full
        onEventThread(() -> {
            for (int i = 0; i < 3; i++) {
                GameMidlet.gameCanvas.keyPressed(RIGHT);
            }
        });
        frames(8);
        // Only two RIGHTs count, so from banner 1 the index ends on 3 of the four banners.
        assertEquals((start + 2) % 4, num("linkIndex"));
        press(SOFT_RIGHT);
        press(DOWN);
        press(FIRE);
        waitFor("the main menu", () -> at(2, 2), 5000);
    }

    @Test
    public void resetProgressAsksDefaultsToNoAndYesClearsRecords123() throws Exception {
        home();
        RecordStore rs = RecordStore.openRecordStore("SPMSave", true);
        // Record 1 starts with 0, record 2 holds 50 in its first int after the header (byte 7),
        // and record 3 starts with 2; the loads below show these as progressBits[0] == 2 and
        // bestTimes[0][0] == 50.
        rs.setRecord(1, new byte[] {0, 2, 3, 0, 0, 0, 10, 0, 100, 0}, 0, 10);
        byte[] best = new byte[76];
        best[7] = 50;
        rs.setRecord(2, best, 0, 76);
        rs.setRecord(3, new byte[] {2, 1, 0, 0, 0, 0, 4}, 0, 7);
        rs.closeRecordStore();
        call("loadLevelData");
        // the menu is rebuilt on the way back from help
        choose(5, () -> num("currentScene") == 7);
        waitFor("help", () -> at(7, 1), 5000);
        press(SOFT_RIGHT);
        waitFor("the main menu", () -> at(2, 2), 5000);
        int item = index(6);
        // The reset item is listed only now that progress exists.
        assertSame(string(3276810), label(6));
        choose(6, () -> num("menuPrompt") != 0);
        waitFor("the confirm dialog", () -> at(2, 5), 5000);
        assertEquals("no is preselected", 1, num("selectedItem"));
        press(FIRE);
        waitFor("the main menu", () -> at(2, 2), 5000);
        assertEquals(item, num("selectedItem"));
        assertEquals(2, record(3)[0]);
        assertEquals(0, record(1)[0]);
        assertEquals(2, ((byte[]) get("progressBits"))[0]);
        assertEquals(50, ((int[][]) get("bestTimes"))[0][0]);
        set("cursor", (byte) 3);
        set("levelIndex", 2);
        choose(6, () -> num("menuPrompt") != 0);
        waitFor("the confirm dialog", () -> at(2, 5), 5000);
        press(UP);
        press(FIRE);
        waitFor("the main menu", () -> at(2, 2), 5000);
        // Each record now starts with -1, the same first byte LevelsTest.home writes for an empty
        // state.
        for (int r = 1; r <= 3; r++) {
            assertEquals("record " + r, -1, record(r)[0]);
        }
        assertEquals(0, ((byte[]) get("progressBits"))[0]);
        assertEquals(0, ((int[][]) get("bestTimes"))[0][0]);
        assertEquals(1, num("cursor"));
        assertEquals(0, num("levelIndex"));
        assertEquals("the item is gone", -1, index(6));
        assertEquals(0, num("selectedItem"));
        assertEquals("no stale soft key on the menu", " ", ((javax.microedition.lcdui.Command) get("leftKeyCommand")).getLabel());
    }
}
