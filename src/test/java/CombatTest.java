/*
 * Plays combat through real key presses: 5 casts the equipped skill, * steps to the next learned
 * skill, and 4 turns the player left. The tests place actors and set stats directly, then wait for
 * the game loop to apply damage, turns and deaths, since these happen on the game's own thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 8 and 9: casting, shots, enemies, kills and skill cycling. */
public class CombatTest {

    /**
     * Takes the first non-player actor and drops all the rest, leaving only the player at index 0
     * and this enemy.
     */
    private static Tower onlyEnemy() {
        Tower enemy = (Tower) GameCanvas.actors.elementAt(1);
        GameDriver.keepActors(2);
        return enemy;
    }

    @Test
    public void castsShootsAndKills() throws Exception {
        final GameCanvas game = GameDriver.start();
        GameDriver.newGame("Fighter");
        final Tower player = GameCanvas.player;

        // attack skills are refused in town
        int mana = player.mana;
        GameDriver.press(53);
        assertEquals("这边不行", player.messageLines[0]);
        assertEquals(0, GameCanvas.effects.size());
        assertEquals(mana, player.mana);

        // the heal skill restores hp for its mana
        while (GameCanvas.equippedSkill != 0) {
            GameDriver.press(42);
        }
        // maxHp is raised far above hp so that the heal's full amount shows in the result.
        player.maxHp = 1000;
        player.hp = 100;
        GameDriver.press(53);
        assertEquals(100 + game.getSkillDamage(0), player.hp);
        assertEquals(mana - GameCanvas.getSkillStat(0, 5), player.mana);
        while (GameCanvas.equippedSkill != 2) {
            GameDriver.press(42);
        }

        // in the dungeon a shot flies the way the player faces and hurts the enemy it hits
        GameDriver.toDungeon();
        final Tower enemy = onlyEnemy();
        // Speed 0 keeps the enemy on the spot where the test places it.
        enemy.speed = 0;
        GameDriver.press(52);
        player.hitRate = 100;
        // The enemy goes 48 pixels to the left on the player's row, the side the player faces
        // after 4.
        enemy.posX = player.posX - 48;
        enemy.posY = player.posY;
        GameDriver.press(53);
        assertEquals(1, GameCanvas.effects.size());
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return enemy.hp < enemy.maxHp;
            }
        });
        // The hit takes the skill's damage plus a tenth of the player's maxMana, rounded down by
        // integer division: with maxMana 105 the extra is 10.
        assertEquals(enemy.maxHp - game.getSkillDamage(2) - player.maxMana / 10, enemy.hp);
        assertTrue(enemy.healthBarTimer < 1000);

        // the kill bursts, runs the death script, gives exp and levels up
        Thread.sleep(500);
        GameDriver.press(53);
        GameDriver.waitState(14);
        assertEquals("升级至：1", game.messageBox.items[0]);
        assertEquals(1, GameCanvas.actors.size());
        // The kill's burst is the newest effect and has kind -1.
        assertEquals(-1, ((Attack) GameCanvas.effects.lastElement()).kind);
        assertEquals(enemy.maxHp / 2, player.exp);
        assertEquals(1, player.level);
        // Dismissing the message lets the death script finish, and that script sets the boss quest
        // to 1.
        GameDriver.press(53);
        GameDriver.waitPlay();
        assertEquals(1, GameDriver.quest("boss").value);
    }

    @Test
    public void enemiesTurnBumpAndShoot() throws Exception {
        GameCanvas game = GameDriver.start();
        GameDriver.newGame("Target");
        final Tower player = GameCanvas.player;
        GameDriver.toDungeon();
        final Tower enemy = onlyEnemy();
        enemy.speed = 0;
        enemy.posX = player.posX + 32;
        enemy.posY = player.posY + 8;
        // The wait passes only once the game turns the enemy from direction 1 to direction 2 by
        // itself.
        enemy.face(1);
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return enemy.direction == 2;
            }
        });
        final int hp = player.hp;
        // Moved to 14 pixels right of the player with speed 2, the enemy bumps into or shoots the
        // player, and the wait ends on any loss of hp.
        enemy.speed = 2;
        enemy.posX = player.posX + 14;
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return player.hp < hp;
            }
        });
    }

    @Test
    public void starCyclesThroughLearnedSkills() throws Exception {
        GameCanvas game = GameDriver.start();
        GameDriver.newGame("Mage");
        // Marking skill 5 as learned makes the cycle from the starting skill 2 run 5, 0, 2,
        // wrapping around.
        GameCanvas.skillLevels[5] = 1;
        int[] expected = {5, 0, 2};
        for (int i = 0; i < expected.length; i++) {
            Object icon = GameCanvas.skillIcon;
            GameDriver.press(42);
            assertEquals(expected[i], GameCanvas.equippedSkill);
            assertEquals(expected[i], GameCanvas.player.skill);
            // Each step must swap the HUD icon and leave infoTicks below 20.
            assertTrue(icon != GameCanvas.skillIcon);
            assertTrue(game.infoTicks < 20);
        }
    }
}

