/*
 * Builds a character with chosen level, stats, items, equipment, skills, a quest value and a
 * checkpoint, standing on a known dungeon cell. It then leaves through the title menu's
 * save-and-exit and continues that character from the save-slot menu. After play resumes, each
 * value must match, including map names, position and view scroll. Skill 3, which is never set,
 * must still be 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 15: saving and continuing a character. */
public class SaveTest {

    @Test
    public void continuingRestoresTheSavedCharacter() throws Exception {
        GameCanvas game = GameDriver.start();
        GameDriver.newGame("Saver");
        Tower player = GameCanvas.player;
        GameDriver.toDungeon();
        // Only one actor is kept, so the walk to cell (6,3) is not stopped by monsters.
        GameDriver.keepActors(1);
        GameDriver.walkTo(6, 3);
        int x = player.posX;
        int y = player.posY;
        // The view offset is recorded as well, since continuing must also restore the scroll, not
        // only the player's position.
        int viewX = game.viewOffsetX;
        player.level = 3;
        player.exp = 1234;
        player.gold = 567;
        player.statPoints = 4;
        player.strength = 2;
        player.attack = 130;
        player.maxHp = 150;
        player.maxMana = 120;
        GameCanvas.itemSlotIds[4] = 20;
        GameCanvas.itemSlotQualities[4] = 3;
        GameCanvas.equipSlotIds[1] = 8;
        GameCanvas.skillLevels[7] = 2;
        GameDriver.quest("task").value = 1;
        game.checkpointX = 9;
        game.checkpointY = 10;

        // 保存并退出, then the character's row
        GameDriver.titleMenu();
        GameDriver.press(53);
        // State 38 shows the save-slot menu, whose row 1 is the name followed by the level, as in
        // "Saver 3级".
        GameDriver.waitState(38);
        assertEquals("Saver 3级", game.saveSlotMenu.items[1]);
        // -2 moves to that row, and 53 (the 5 key) continues it.
        GameDriver.press(-2);
        GameDriver.press(53);
        GameDriver.waitPlay();
        // The player is read again from GameCanvas, so the checks see the restored character
        // rather than relying on the old reference.
        player = GameCanvas.player;
        assertEquals("/dg.pak", game.mapName);
        assertEquals("/2.s", game.currentMapName);
        assertEquals(x, player.posX);
        assertEquals(y, player.posY);
        assertEquals(viewX, game.viewOffsetX);
        assertEquals(3, player.level);
        assertEquals(1234, player.exp);
        assertEquals(567, player.gold);
        assertEquals(4, player.statPoints);
        assertEquals(2, player.strength);
        assertEquals(130, player.attack);
        assertEquals(150, player.maxHp);
        assertEquals(120, player.maxMana);
        // Skill 3 was never set, so it must still be 0 after loading.
        assertEquals(0, GameCanvas.skillLevels[3]);
        assertEquals(20, GameCanvas.itemSlotIds[4]);
        assertEquals(3, GameCanvas.itemSlotQualities[4]);
        assertEquals(8, GameCanvas.equipSlotIds[1]);
        assertEquals(2, GameCanvas.skillLevels[7]);
        assertEquals(1, GameDriver.quest("task").value);
        assertEquals(9, game.checkpointX);
        assertEquals(10, game.checkpointY);
    }
}
