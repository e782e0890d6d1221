/*
 * Drives one game session through the pause menu: it opens the menu, flips the second item from
 * 音效：开 to 音效：关, returns to play, and then uses save-and-exit. Each step is checked through
 * GameCanvas's static state and the records read back with GameDriver.record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

/** Job 14: the pause menu. */
public class PauseTest {

    @Test
    public void soundSettingReturnAndSaveAndExit() throws Exception {
        GameCanvas game = GameDriver.start();
        GameDriver.newGame("Pause");
        GameDriver.press(-7);
        assertEquals(18, GameCanvas.state);
        assertEquals("音效：开", game.pauseMenu.items[1]);
        GameDriver.press(-2);
        GameDriver.press(53);
        assertEquals("音效：关", game.pauseMenu.items[1]);
        // The toggle is already stored: record 1 of ST reads 0 before the menu is even closed.
        assertEquals(0, GameDriver.record("ST", 1)[0]);
        GameDriver.press(-2);
        GameDriver.press(53);
        assertEquals(11, GameCanvas.state);
        assertNull(game.pauseMenu);

        // The S1 snapshot is taken before gold changes, so a differing record afterwards shows
        // that save-and-exit wrote fresh data.
        byte[] saved = GameDriver.record("S1", 1);
        GameCanvas.player.gold = 1234;
        GameDriver.press(-7);
        GameDriver.press(53);
        GameDriver.waitState(101);
        assertNull(game.pauseMenu);
        assertFalse(Arrays.equals(saved, GameDriver.record("S1", 1)));

        // the next start reads the setting back
        assertEquals(0, new GameCanvas().settings[0]);
    }
}
