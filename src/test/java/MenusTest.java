/*
 * Walks the game menu and the skill tree with keys: -6 opens the menu, -4 and -3 move right and
 * left, 5 picks, and -7 closes. Each step asserts the state the game enters and the stats or
 * levels it changes, and later steps build on earlier ones, so their order matters.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 10 and 12: the game menu and the skill tree. */
public class MenusTest {

    /**
     * Opens the menu, moves right tab times and picks that tab, so tab 0 is 人物 and tab 3 is 任务.
     */
    private static void openTab(int tab) throws Exception {
        GameDriver.press(-6);
        assertEquals(16, GameCanvas.state);
        for (int i = 0; i < tab; i++) {
            GameDriver.press(-4);
        }
        GameDriver.press(53);
    }

    @Test
    public void gameMenuTabs() throws Exception {
        final GameCanvas game = GameDriver.start();
        GameDriver.newGame("Menus");
        Tower player = GameCanvas.player;
        GameDriver.press(-6);
        assertEquals(16, GameCanvas.state);
        assertEquals(4, game.mainMenu.images.length);
        // The menu's badges are the same array as GameCanvas.menuTabs.
        assertArrayEquals(GameCanvas.menuTabs, game.mainMenu.badges);
        GameDriver.press(-7);
        assertEquals(11, GameCanvas.state);

        // 人物: the stats list, then the points list where points are spent
        openTab(0);
        assertEquals(17, GameCanvas.state);
        assertEquals("等级：0", game.statsMenu.items[0]);
        assertEquals("生命：300/300", game.statsMenu.items[3]);
        player.statPoints = 3;
        // While the stats list has focus, 5 spends no point.
        GameDriver.press(53);
        assertEquals(0, player.strength);
        // -6 moves focus to the points list, which narrows the stats list to 3 visible rows;
        // pressing -6 again later restores 7.
        GameDriver.press(-6);
        assertEquals(3, game.statsMenu.visibleRows);
        GameDriver.press(53);
        // One strength point adds 3 to attack, so 100 becomes 103.
        assertEquals(1, player.strength);
        assertEquals(103, player.attack);
        GameDriver.press(-2);
        GameDriver.press(-2);
        // Two steps down reach 活力, where -4 also spends a point: maxHp goes from 300 to 312 while
        // hp stays at 300, as the stats line then shows.
        GameDriver.press(-4);
        assertEquals(1, player.vitality);
        assertEquals(312, player.maxHp);
        assertEquals(104, player.maxStamina);
        assertEquals("生命：300/312", game.statsMenu.items[3]);
        assertEquals("活力 - 1", game.pointsMenu.items[2]);
        // Two of the three points are spent, so one remains.
        assertEquals(1, player.statPoints);
        GameDriver.press(-6);
        assertEquals(7, game.statsMenu.visibleRows);
        GameDriver.press(-7);
        assertEquals(11, GameCanvas.state);
        assertNull(game.statsMenu);

        // 装备: the inventory
        openTab(1);
        assertEquals(24, GameCanvas.state);
        assertNotNull(game.equipMenu);
        GameDriver.press(-7);

        // 技能: the skill tree
        openTab(2);
        assertEquals(28, GameCanvas.state);
        GameDriver.press(-7);
        assertEquals(11, GameCanvas.state);

        // 任务: the quest log script
        openTab(3);
        // The quest tab runs a script, and the test waits for its message box.
        GameDriver.waitState(14);
        assertEquals("任务：和村里的长老谈谈。", game.messageBox.items[0]);
    }

    @Test
    public void skillTreeShowsDetailsAndUpgrades() throws Exception {
        final GameCanvas game = GameDriver.start();
        GameDriver.newGame("Skills");
        Tower player = GameCanvas.player;
        openTab(2);
        assertEquals(28, GameCanvas.state);
        assertEquals(8, game.skillMenu.images.length);
        // The tree opens on 治疗术 at index 0.
        assertEquals(0, game.skillMenu.getSelected());

        // 治疗术 has a description; with no skill point 5 changes nothing
        GameDriver.press(53);
        assertEquals("治疗术", game.skillDetailMenu.headingLines[0]);
        assertEquals("可以升级", game.skillDetailMenu.items[0]);
        // Without skill points, 5 leaves the level at 1. With 2 points it spends one and raises
        // the level to 2.
        GameDriver.press(53);
        assertEquals(1, GameCanvas.skillLevels[0]);
        player.skillPoints = 2;
        GameDriver.press(53);
        assertEquals(2, GameCanvas.skillLevels[0]);
        assertEquals(1, player.skillPoints);
        GameDriver.press(-7);
        assertNull(game.skillDetailMenu);

        // the tree's order: left of 治疗术 stands 火球术
        GameDriver.press(-3);
        assertEquals(2, game.skillMenu.getSelected());
        GameDriver.press(53);
        assertEquals("技能等级：1", game.skillDetailMenu.headingLines[1]);
        GameDriver.press(-7);

        // 恢复术 wants level 2: the detail says why not and 5 does not upgrade it
        game.skillMenu.cursor = 1;
        // 恢复术 at index 1 needs player level 2. The detail shows that requirement, and 5 keeps both
        // its level 0 and the remaining point.
        GameDriver.press(53);
        assertEquals("暂时不能升级", game.skillDetailMenu.items[0]);
        assertEquals("要求等级：2", game.skillDetailMenu.items[1]);
        GameDriver.press(53);
        assertEquals(0, GameCanvas.skillLevels[1]);
        assertEquals(1, player.skillPoints);
    }
}
