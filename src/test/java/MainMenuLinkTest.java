import static org.junit.Assert.*;

import java.util.List;
import java.util.Vector;

import org.junit.Test;

/** Issue 4: FIRE on a linked "more games" banner ends the MIDlet, so it runs in a JVM of its own. */
public class MainMenuLinkTest extends GameHarness {

    @Test
    public void fireOnALinkedBannerEndsTheGameAndOpensItsLink() throws Exception {
        List<String> shown = new Vector<>();
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> shown.add(text));
        toMainMenu(false);
        MainMenuTest.choose(27, () -> num("currentScene") == 10);
        waitFor("the link screen", () -> num("linkScreenState") == 1, 5000);
        press(RIGHT);
        press(RIGHT);
        assertEquals(2, num("linkIndex"));
        // no key release: the MIDlet may be gone before it could be sent
        onEventThread(() -> GameMidlet.gameCanvas.keyPressed(FIRE));
        waitFor("destroyApp and notifyDestroyed", MainMenuExitTest::destroyed, 5000);
        assertTrue(GameCanvas.exiting);
        waitFor("the platform request", () -> shown.toString().contains("file:///etc/hostname"), 5000);
        frames(10);
        assertEquals("the link is requested once", 1, shown.stream().filter(m -> m.contains("file:")).count());
    }
}
