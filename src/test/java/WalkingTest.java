import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: walking, scrolling, blocking, corners, stamina and trigger cells. */
public class WalkingTest {

    @Test
    public void walksScrollsIsBlockedAndTakesTriggers() throws Exception {
        final GameCanvas game = GameDriver.start();
        GameDriver.newGame("Walker");
        final Tower player = GameCanvas.player;

        // diagonals move on both axes: 3 is up and right
        int x = player.posX;
        int y = player.posY;
        GameDriver.press(51);
        assertTrue(player.posX > x && player.posY < y);

        // past the centre the view scrolls while the sprite stays
        int screenX = player.offsetX;
        for (int i = 0; i < 5; i++) {
            GameDriver.press(54);
        }
        assertTrue(game.viewOffsetX < 0);
        assertEquals(screenX, player.offsetX);

        // the wall on the top row stops the player
        GameDriver.walkTo(3, 7);
        for (int i = 0; i < 40; i++) {
            GameDriver.press(50);
        }
        int top = player.posY;
        GameDriver.press(50);
        assertEquals(top, player.posY);
        assertEquals(1, GameDriver.cellY());

        // below the house's left corner, walking up slides around it
        GameDriver.walkTo(13, 7);
        while (player.posX + player.hitOffsetX + player.hitWidth < 14 * 16) {
            GameDriver.press(54);
        }
        x = player.posX;
        for (int i = 0; i < 15; i++) {
            GameDriver.press(-1);
        }
        assertTrue(player.posX < x);
        assertTrue(player.posY + player.hitOffsetY < 6 * 16);

        // running drains stamina and slows the player once it is low
        GameDriver.walkTo(3, 8);
        player.speed = 6;
        player.stamina = 21;
        GameDriver.press(54);
        assertEquals(20, player.stamina);
        assertEquals(4, player.speed);

        // stamina and mana come back over time
        player.stamina = 0;
        player.mana = 0;
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return player.stamina > 0 && player.mana > 0;
            }
        });

        // the door cell runs go.s into the dungeon, and the dungeon's exit leads back
        GameDriver.toDungeon();
        assertEquals("/dg.pak", game.mapName);
        assertEquals("/2.s", game.currentMapName);
        assertEquals(5, GameCanvas.actors.size());
        GameDriver.keepActors(1);
        GameDriver.walkTo(2, 16);
        GameDriver.press(50);
        GameDriver.waitPlay();
        assertEquals("/tn.pak", game.mapName);
        assertEquals("/1.s", game.currentMapName);
    }
}
