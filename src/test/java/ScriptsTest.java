import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: talking to NPCs runs their scripts. */
public class ScriptsTest {

    private static String dialogAndClose() throws Exception {
        GameDriver.waitState(14);
        String text = GameDriver.game.messageBox.items[0];
        GameDriver.press(53);
        return text;
    }

    @Test
    public void eldersQuestAndMerchantsShop() throws Exception {
        GameCanvas game = GameDriver.start();
        GameDriver.newGame("Talker");
        Tower player = GameCanvas.player;

        // walking into the elder (11,4) starts the quest and gives a potion
        GameDriver.walkTo(11, 7);
        GameDriver.walkTo(11, 4);
        assertTrue(dialogAndClose().startsWith("地牢里的怪物"));
        assertEquals("得到：红药水", dialogAndClose());
        GameDriver.waitPlay();
        assertEquals(1, GameDriver.quest("task").value);
        assertEquals(0, GameCanvas.itemSlotIds[0]);
        assertEquals(-1, GameCanvas.itemSlotIds[1]);

        // with the monster beaten, 5 while facing him levels the player up
        GameDriver.quest("boss").value = 1;
        GameDriver.press(53);
        assertTrue(dialogAndClose().startsWith("你打败了"));
        GameDriver.waitPlay();
        assertEquals(1, player.level);
        assertEquals(5, player.statPoints);
        assertEquals(2, GameDriver.quest("task").value);
        assertEquals(0, GameDriver.quest("boss").value);

        // talked to again, nothing more happens
        GameDriver.press(53);
        GameDriver.waitPlay();
        assertEquals(1, player.level);

        // the merchant (8,4) opens the shop
        GameDriver.walkTo(8, 7);
        GameDriver.walkTo(8, 4);
        assertTrue(dialogAndClose().startsWith("欢迎光临"));
        GameDriver.waitShop();
        assertEquals(24, GameCanvas.state);
        assertTrue(game.shopMode);
        assertTrue(game.shopMenu.hasFocus());
    }
}
