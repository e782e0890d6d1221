/*
 * Creates a character named Hero and checks what the start scripts set up on arrival: the town map
 * and its actors, the player's cell, the quest counters, the HUD images, the starting skill and
 * the saved records.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Job 5: a character without a save runs /var.s and /start.s into the town. */
public class NewGameTest {

    @Test
    public void newCharacterReachesTheTownWithItsHud() throws Exception {
        GameCanvas game = GameDriver.start();
        GameDriver.newGame("Hero");
        assertEquals("/tn.pak", game.mapName);
        assertEquals("/1.s", game.currentMapName);
        assertEquals(30, game.mapColumns);
        assertEquals(3, GameCanvas.actors.size());
        assertEquals(1, ((Tower) GameCanvas.actors.elementAt(1)).id);
        assertEquals("/sh.s", ((Tower) GameCanvas.actors.elementAt(1)).talkScript);
        // Positions are in pixels, so dividing by 16 gives the start cell (5,8).
        assertEquals(5, GameCanvas.player.posX / 16);
        assertEquals(8, GameCanvas.player.posY / 16);
        assertEquals(0, GameDriver.quest("task").value);
        assertEquals(0, GameDriver.quest("BOSS").value);
        assertNotNull(GameCanvas.hudBarImage);
        assertEquals(3, game.healthBarImages.length);
        assertNotNull(GameCanvas.skillIcon);
        assertEquals("火球术", game.skillNames[GameCanvas.player.skill]);
        assertNotNull(GameDriver.record("S1", 1));
        // The roster record now holds the name followed by the level.
        assertEquals("Hero 0级", GameDriver.readUtf(GameDriver.record("RLS", 1)));
    }
}
