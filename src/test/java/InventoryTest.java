import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 11 and 13: the item box and the shop. */
public class InventoryTest {

    private static void give(int slot, int id, int quality) {
        GameCanvas.itemSlotIds[slot] = (byte) id;
        GameCanvas.itemSlotQualities[slot] = (byte) quality;
    }

    /** 5 on the cell at the cursor, then 5 or down-5 in the confirm menu. */
    private static void choose(ItemGrid grid, int cell, boolean second) throws Exception {
        grid.cursor = cell;
        GameDriver.press(53);
        if (second) {
            GameDriver.press(-2);
        }
        GameDriver.press(53);
    }

    @Test
    public void usesEquipsUnequipsDiscardsAndSorts() throws Exception {
        GameCanvas game = GameDriver.start();
        GameDriver.newGame("Bag");
        Tower player = GameCanvas.player;
        give(0, 0, 0);   // 红药水
        give(1, 16, 4);  // 短剑, dark gold
        give(2, 18, 0);  // 弯刀, level 2
        give(3, 7, 0);   // 皮帽
        give(5, 1, 0);   // 蓝药水
        GameDriver.press(35);
        assertEquals(24, GameCanvas.state);
        assertTrue(game.itemMenu.hasFocus());
        assertEquals(0xbe0707, game.itemMenu.colorForCode(game.itemMenu.colorCodes[1]));

        // a potion restores hp and is used up
        player.maxHp = 1000;
        player.hp = 100;
        choose(game.itemMenu, 0, false);
        assertEquals(600, player.hp);
        assertEquals(-1, GameCanvas.itemSlotIds[0]);

        // the sword is worn at its quality: attack 50 * 150%
        choose(game.itemMenu, 1, false);
        assertEquals(16, GameCanvas.equipSlotIds[3]);
        assertEquals(175, player.attack);
        assertEquals(-1, GameCanvas.itemSlotIds[1]);

        // a plain sword in its place takes off the worn one's bonus at that one's quality, and back
        give(1, 16, 0);
        choose(game.itemMenu, 1, false);
        assertEquals(150, player.attack);
        assertEquals(4, GameCanvas.itemSlotQualities[1]);
        choose(game.itemMenu, 1, false);
        assertEquals(175, player.attack);
        give(1, -1, 0);

        // too low a level for the scimitar
        choose(game.itemMenu, 2, false);
        GameDriver.waitState(14);
        assertEquals("等级未达到", game.messageBox.items[0]);
        GameDriver.press(53);
        assertEquals(18, GameCanvas.itemSlotIds[2]);
        assertEquals(175, player.attack);

        // the helmet adds to the maxima
        choose(game.itemMenu, 3, false);
        assertEquals(1100, player.maxHp);
        assertEquals(10, player.defense);

        // unequip the sword from its slot: back in the bag with its quality
        game.itemMenu.cursor = 0;
        GameDriver.press(-3);
        assertTrue(game.equipMenu.hasFocus());
        choose(game.equipMenu, 3, false);
        assertEquals(-1, GameCanvas.equipSlotIds[3]);
        assertEquals(100, player.attack);
        assertEquals(16, GameCanvas.itemSlotIds[0]);
        assertEquals(4, GameCanvas.itemSlotQualities[0]);

        // discard the blue potion
        GameDriver.press(-4);
        assertTrue(game.itemMenu.hasFocus());
        choose(game.itemMenu, 5, true);
        assertEquals(-1, GameCanvas.itemSlotIds[5]);

        // # sorts the bag by id, qualities along
        give(4, 2, 0);
        GameDriver.press(35);
        assertArrayEquals(new byte[] {2, 16, 18, -1}, new byte[] {GameCanvas.itemSlotIds[0], GameCanvas.itemSlotIds[1], GameCanvas.itemSlotIds[2], GameCanvas.itemSlotIds[3]});
        assertEquals(4, GameCanvas.itemSlotQualities[1]);

        GameDriver.press(-7);
        assertEquals(11, GameCanvas.state);
        assertNull(game.itemMenu);
    }

    @Test
    public void shopBuysSellsAndRefusesWithoutGold() throws Exception {
        GameCanvas game = GameDriver.start();
        GameDriver.newGame("Buyer");
        Tower player = GameCanvas.player;
        GameDriver.walkTo(8, 7);
        GameDriver.walkTo(8, 4);
        GameDriver.waitState(14);
        GameDriver.press(53);
        GameDriver.waitShop();

        // buy a 红药水 for 50 and a 短剑 (cell 10) for 150
        player.gold = 300;
        choose(game.shopMenu, 0, false);
        assertEquals(250, player.gold);
        assertEquals(0, GameCanvas.itemSlotIds[0]);
        choose(game.shopMenu, 10, false);
        assertEquals(100, player.gold);
        assertEquals(16, GameCanvas.itemSlotIds[1]);
        assertTrue(game.shopMenu.hasFocus());

        // too little gold for a 皮甲 (cell 12)
        choose(game.shopMenu, 12, false);
        GameDriver.waitState(14);
        assertEquals("金钱不足！", game.messageBox.items[0]);
        GameDriver.press(53);
        assertEquals(100, player.gold);
        assertEquals(-1, GameCanvas.itemSlotIds[2]);

        // right from the shop's edge into the bag, sell the sword for half its price
        game.shopMenu.cursor = 2;
        GameDriver.press(-4);
        assertTrue(game.itemMenu.hasFocus());
        choose(game.itemMenu, 1, false);
        assertEquals(175, player.gold);
        assertEquals(-1, GameCanvas.itemSlotIds[1]);

        // left from the bag's edge back into the shop
        game.itemMenu.cursor = 0;
        GameDriver.press(-3);
        assertTrue(game.shopMenu.hasFocus());
        GameDriver.press(-7);
        assertEquals(11, GameCanvas.state);
    }
}
