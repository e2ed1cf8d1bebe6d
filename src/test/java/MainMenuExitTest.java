import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 4: exit ends the MIDlet, so it runs in a JVM of its own. */
public class MainMenuExitTest extends GameHarness {

    static boolean destroyed() throws Exception {
        java.lang.reflect.Field f = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        f.setAccessible(true);
        return f.getBoolean(GameMidlet.instance);
    }

    @Test
    public void exitAsksDefaultsToNoAndYesEndsTheMidlet() throws Exception {
        toMainMenu(false);
        MainMenuTest.choose(9, () -> num("menuPrompt") != 0);
        int item = num("lastHint");
        waitFor("the exit question", () -> at(2, 5), 5000);
        assertEquals(3276818, num("menuPrompt"));
        assertEquals("no is preselected", 1, num("selectedItem"));
        press(FIRE);
        waitFor("the main menu", () -> at(2, 2), 5000);
        assertEquals(item, num("selectedItem"));
        frames(5);
        assertFalse(destroyed());
        MainMenuTest.choose(9, () -> num("menuPrompt") != 0);
        waitFor("the exit question", () -> at(2, 5), 5000);
        press(UP);
        // no key release: the MIDlet may be gone before it could be sent
        onEventThread(() -> GameMidlet.gameCanvas.keyPressed(FIRE));
        waitFor("destroyApp and notifyDestroyed", MainMenuExitTest::destroyed, 5000);
        assertFalse("no link is opened", GameCanvas.exiting);
    }
}
