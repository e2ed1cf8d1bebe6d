import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 3: from the start to the main menu, and the loader that every screen rests on. */
public class StartTest extends GameHarness {

    @Test
    public void startReachesTheMainMenuWithItsItemsInOrder() throws Exception {
        toMainMenu(false);
        byte[] actions = (byte[]) get("itemActions");
        String[] labels = (String[]) get("itemLabels");
        int total = num("itemTotal");
        byte[] expected = {0, 1, 2, 3, 5, 27, 4, 9};
        assertEquals(expected.length, total);
        int[] ids = {3276803, 3276804, 3276809, 3276815, 3276808, 3276819, 3276807, 3276818};
        for (int i = 0; i < total; i++) {
            assertEquals(expected[i], actions[i]);
            assertSame(string(ids[i]), labels[i]);
        }
        // RIGHT moves to the next item, LEFT back, and LEFT on the first wraps to the last.
        assertEquals(0, num("selectedItem"));
        press(RIGHT);
        assertEquals(1, num("selectedItem"));
        press(LEFT);
        press(LEFT);
        assertEquals(total - 1, num("selectedItem"));
    }

    @Test
    public void loaderDecodesEachRecordType() throws Exception {
        startGame();
        waitFor("the menu scene", () -> num("currentScene") == 2, 20000);
        // type 3: a string table; type 5: a packed PNG; other types: raw bytes (the level table)
        onEventThread(() -> {
            GameCanvas.acquireResource(13);
            GameCanvas.acquireResource(66);
            GameCanvas.loadResources();
        });
        assertTrue(string(3276803).length() > 0);
        javax.microedition.lcdui.Image cards = GameCanvas.getImage(13);
        assertTrue(cards.getWidth() >= 15 && cards.getHeight() >= 21);
        byte[] table = GameCanvas.getBytes(66);
        assertTrue(table.length > 4);
        assertEquals(4, GameCanvas.readShortLe(new byte[] {4, 0}, 0));
    }

    @Test
    public void spriteSequenceOf128PartsKeepsTheBoxesAligned() {
        // kind 99, no frames, one sequence of 128 parts (3 bytes each), one box of 2 entries
        byte[] data = new byte[5 + 2 + 128 * 3 + 3];
        data[0] = 99;
        data[3] = 1;
        data[4] = 1;
        data[6] = (byte) 128;
        data[7 + 127 * 3 + 2] = 5;
        data[7 + 128 * 3] = 2;
        data[7 + 128 * 3 + 2] = 9;
        SpriteSheet sheet = SpriteSheet.load(data, -1);
        assertEquals(5, sheet.parts[0][127][2]);
        assertArrayEquals(new byte[] {2, 0, 9}, sheet.boxes[0]);
    }
}
