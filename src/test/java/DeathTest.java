/*
 * Covers death, the town portal and the reload key by walking the player with GameDriver and
 * letting the game's scripts move it between maps. Results are read from the map name, the
 * checkpoint fields and the player's cell, which is its pixel position divided by 16.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 16: death, the town portal and reloading the scene. */
public class DeathTest {

    /**
     * Finds the portal as the first non-player actor with hp 30000, or returns null when there is
     * none.
     */
    private static Tower portal() {
        for (int i = 1; i < GameCanvas.actors.size(); i++) {
            Tower actor = (Tower) GameCanvas.actors.elementAt(i);
            if (actor.hp == 30000) {
                return actor;
            }
        }
        return null;
    }

    @Test
    public void deathRunsEndScriptBackToTown() throws Exception {
        GameDriver.start();
        GameDriver.newGame("Dying");
        final Tower player = GameCanvas.player;
        GameDriver.toDungeon();
        GameDriver.keepActors(2);
        Tower enemy = (Tower) GameCanvas.actors.elementAt(1);
        player.gold = 300;
        // With hp 1 and an enemy placed beside it, the player dies without any key press.
        player.hp = 1;
        enemy.posX = player.posX + 32;
        enemy.posY = player.posY + 8;
        GameDriver.waitState(14);
        assertTrue(player.hp < 0);
        assertEquals("你被打倒了……", GameDriver.game.messageBox.items[0]);
        GameDriver.press(53);
        GameDriver.waitPlay();
        // Being beaten costs 100 of the 300 gold, refills hp and sends the player back to the town
        // map /1.s.
        assertEquals(200, player.gold);
        assertTrue(player.hp > 0);
        assertEquals("/1.s", GameDriver.game.currentMapName);
    }

    @Test
    public void townPortalGoesToTownAndBack() throws Exception {
        GameCanvas game = GameDriver.start();
        GameDriver.newGame("Portal");
        Tower player = GameCanvas.player;
        GameDriver.toDungeon();
        // Only the player stays, so no enemy can interrupt the walk.
        GameDriver.keepActors(1);
        GameDriver.walkTo(6, 5);
        int cellX = player.posX / 16;
        int cellY = player.posY / 16;

        // the scroll opens a portal beside the player
        GameCanvas.itemSlotIds[0] = 5;
        // Slot 0 now holds item 5, the scroll. # opens the bag, and 5 twice uses the scroll.
        GameDriver.press(35);
        GameDriver.press(53);
        GameDriver.press(53);
        assertEquals(11, GameCanvas.state);
        assertEquals(-1, GameCanvas.itemSlotIds[0]);
        assertEquals(0, game.checkpointPhase);
        assertEquals("/2.s", game.checkpointScript);
        Tower portal = portal();
        // The target cell is taken from the portal's position with y moved 8 pixels down, and
        // stepping in starts the trip to town.
        GameDriver.walkTo(portal.posX / 16, (portal.posY + 8) / 16);
        GameDriver.waitPlay();
        assertEquals("/1.s", game.currentMapName);
        // checkpointPhase goes from 0 to 2 on arrival in town.
        assertEquals(2, game.checkpointPhase);

        // the portal at (19,8) in town brings the player back to the spot
        portal = portal();
        assertEquals(19 * 16, portal.posX);
        assertEquals(8 * 16, portal.posY);
        // Going through (18,8) first brings the player onto the portal cell from its left side.
        GameDriver.walkTo(18, 8);
        GameDriver.walkTo(19, 8);
        GameDriver.waitPlay();
        assertEquals("/2.s", game.currentMapName);
        // The return sets checkpointPhase to -1 and puts the player back in the cell where the
        // scroll was used.
        assertEquals(-1, game.checkpointPhase);
        assertEquals(cellX, player.posX / 16);
        assertEquals(cellY, player.posY / 16);

        // back in the dungeon an attack skill casts again
        while (GameCanvas.equippedSkill != 2) {
            GameDriver.press(42);
        }
        int mana = player.mana;
        GameDriver.press(53);
        assertTrue(player.mana < mana);
    }

    @Test
    public void zeroReloadsTheScene() throws Exception {
        GameCanvas game = GameDriver.start();
        GameDriver.newGame("Reload");
        Tower player = GameCanvas.player;
        // 0 reloads the town from its start: wherever the player walked, it is back at cell (5,8)
        // and the map has its 3 actors again.
        GameDriver.walkTo(3, 12);
        GameDriver.press(48);
        GameDriver.waitPlay();
        assertEquals("/1.s", game.currentMapName);
        assertEquals(5, player.posX / 16);
        assertEquals(8, player.posY / 16);
        assertEquals(3, GameCanvas.actors.size());
    }
}
