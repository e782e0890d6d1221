/*
 * Checks the rules other tests depend on by calling GameCanvas and ItemGrid methods directly,
 * without driving the game by key presses. One game is started once and shared by every test.
 * Tests that change static state, such as quests, skill levels, player level or scriptMode, set it
 * for their check and mostly put it back afterwards. The final kill test leaves the player at
 * level 40 with a huge nextLevelExp.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: scripts, levels, skills, items, movement, grids and text. */
public class RulesTest {

    /**
     * Set once in play() before any test runs, so every test reads and changes the same GameCanvas
     * and the same static player.
     */
    static GameCanvas game;

    @BeforeClass
    public static void play() throws Exception {
        game = GameDriver.start();
        GameDriver.newGame("Rules");
    }

    @Test
    public void scriptArgumentsAndFields() {
        // Script arguments are counted from 1 after the leading character, so field 1 of
        // "4Hello,500,true" is Hello. One field past the end gives "" (and so 0 as an int), while
        // two past it gives null. Booleans match "true" in any case, and anything else, such as
        // yes, is false.
        assertEquals("Hello", game.parseArg("4Hello,500,true", 1));
        assertEquals(500, game.parseIntArg("4Hello,500,true", 2));
        assertTrue(game.parseBoolArg("4Hello,500,TRUE", 3));
        assertNull(game.parseArg("4Hello", 3));
        assertEquals("", game.parseArg("4Hello", 2));
        assertEquals(0, game.parseIntArg("4Hello", 2));
        assertFalse(game.parseBoolArg("4Hello,yes", 2));
        // A trailing separator does not add a real field: "a,b," has no field 4. The separator can
        // be any string, such as the space that splits "Hero 3级".
        assertEquals("b", GameCanvas.splitField("a,b,c,", 2, ","));
        assertEquals("c", GameCanvas.splitField("a,b,c", 3, ","));
        assertEquals("Hero", GameCanvas.splitField("Hero 3级", 1, " "));
        assertNull(GameCanvas.splitField("a,b,", 4, ","));
        // Non-numeric text parses to 0 instead of throwing.
        assertEquals(0, GameCanvas.parseInt("x"));
    }

    @Test
    public void conditionsOnQuestValues() {
        // The quest list is swapped for an empty Vector so only the values set here are seen, then
        // restored at the end.
        Vector saved = GameCanvas.quests;
        GameCanvas.quests = new Vector();
        // Quest names match regardless of case (Door, DOOR, door, dOOr). The value ends at 4
        // rather than 3 + 4, so the "8" line replaces the value.
        game.runScriptLine("7Door,3");
        game.runScriptLine("8DOOR,4");
        assertEquals(4, game.getQuestValue("door"));
        // Comparisons are strict: with door at 4, door<5 holds but door<4 does not, and ! means
        // not equal.
        assertTrue(game.checkCondition("door<5"));
        assertFalse(game.checkCondition("door<4"));
        assertTrue(game.checkCondition("dOOr=4"));
        assertFalse(game.checkCondition("door=3"));
        assertTrue(game.checkCondition("door>3"));
        assertFalse(game.checkCondition("door>4"));
        assertTrue(game.checkCondition("door!3"));
        assertFalse(game.checkCondition("door!4"));
        // An unknown quest counts as 0 in a condition, and checking it does not add it, as
        // findQuestIndex still returns -1.
        assertTrue(game.checkCondition("ghost=0"));
        assertEquals(-1, game.findQuestIndex("ghost"));
        GameCanvas.quests = saved;
    }

    @Test
    public void nextLevelExpAcrossItsBands() {
        Tower player = GameCanvas.player;
        int level = player.level;
        // Pairs of {player level, expected getNextLevelExp()}, taken with nextLevelExp set to
        // 1000. The values are not monotonic (1904 at level 3, 1619 at level 6), so both sides of
        // each band edge, 6/7, 10/11, 19/20 and 29/30, are checked.
        int[][] bands = {{0, 100}, {1, 400}, {2, 1000}, {3, 1904}, {6, 1619}, {7, 1542}, {10, 1314}, {11, 1421}, {19, 1029},
            {20, 1219}, {29, 1047}, {30, 1020}};
        game.nextLevelExp = 1000;
        for (int i = 0; i < bands.length; i++) {
            player.level = bands[i][0];
            assertEquals("level " + bands[i][0], bands[i][1], game.getNextLevelExp());
        }
        player.level = level;
    }

    @Test
    public void skillDamageGrowsPerLevelAndArmorScalesWithQuality() {
        byte level = GameCanvas.skillLevels[2];
        GameCanvas.skillLevels[2] = 0;
        // Levels 0 and 1 both give 100, so growth starts above level 1; level 3 gives 121.
        assertEquals(100, game.getSkillDamage(2));
        GameCanvas.skillLevels[2] = 1;
        assertEquals(100, game.getSkillDamage(2));
        GameCanvas.skillLevels[2] = 3;
        assertEquals(121, game.getSkillDamage(2));
        GameCanvas.skillLevels[2] = level;
        // Expected armour stat for item 16, field 6, at qualities 0 to 5. Quality 5 gives 50
        // again, the same as quality 0.
        int[] attack = {50, 52, 59, 60, 75, 50};
        for (int quality = 0; quality < attack.length; quality++) {
            assertEquals(attack[quality], GameCanvas.getArmorStat(16, 6, quality));
        }
        // Item 35 lies in no category, so the lookup returns -1.
        assertEquals(3, game.findItemCategory(15));
        assertEquals(4, game.findItemCategory(16));
        assertEquals(-1, game.findItemCategory(35));
    }

    @Test
    public void wallsAndActorsStopMoves() {
        Tower player = GameCanvas.player;
        // isWalkable takes a cell index. A large index such as 10000 returns false rather than
        // failing.
        assertFalse(game.isWalkable(0));
        assertTrue(game.isWalkable(8 * 30 + 5));
        assertFalse(game.isWalkable(10000));
        int mode = GameCanvas.scriptMode;
        // Moves are checked with scriptMode at 4, which is restored at the end.
        GameCanvas.scriptMode = 4;
        // A separate Tower built from the player is placed by hand, so the player's own position
        // is never moved.
        Tower probe = new Tower(player);
        probe.posX = 16;
        probe.posY = 8 * 16;
        probe.face(2);
        // A wall stop sets blocked. An actor stop, checked below, leaves blocked false and records
        // that actor's id in targetActorId instead.
        assertFalse(game.canMove(probe));
        assertTrue(game.blocked);
        probe.face(4);
        assertTrue(game.canMove(probe));
        // Actor 2 serves as the obstacle; the probe stands 12 units below it, facing direction 3.
        Tower elder = (Tower) GameCanvas.actors.elementAt(2);
        probe.posX = elder.posX;
        probe.posY = elder.posY + 12;
        probe.face(3);
        assertFalse(game.canMove(probe));
        assertFalse(game.blocked);
        assertEquals(elder.id, game.targetActorId);
        GameCanvas.scriptMode = mode;
    }

    @Test
    public void gridEdgesWithAndWithoutWrap() {
        // Six items in a grid built with 2 and 3. Until reset(), nothing is selected and
        // getSelected() is -1.
        ItemGrid grid = new ItemGrid(new Image[6], 0, 0, 2, 3);
        assertEquals(-1, grid.getSelected());
        grid.reset();
        // With wrap off, -3 on the first item jumps to the last (5), -4 on the last returns to the
        // first, and two -2 presses bring 0 back to 0.
        grid.handleKey(-3);
        assertEquals(5, grid.getSelected());
        grid.handleKey(-4);
        assertEquals(0, grid.getSelected());
        grid.handleKey(-2);
        grid.handleKey(-2);
        assertEquals(0, grid.getSelected());
        // With wrap on, 54 at index 2 and 52 at index 3 leave the cursor in place, and -1 on item
        // 0 stays at 0.
        grid.wrap = true;
        grid.cursor = 2;
        grid.handleKey(54);
        assertEquals(2, grid.getSelected());
        grid.cursor = 3;
        grid.handleKey(52);
        assertEquals(3, grid.getSelected());
        grid.handleKey(-1);
        assertEquals(0, grid.getSelected());
        grid.handleKey(-1);
        assertEquals(0, grid.getSelected());
        // A non-interactive grid ignores keys, so the cursor stays at 0.
        grid.interactive = false;
        grid.handleKey(-4);
        assertEquals(0, grid.getSelected());
    }

    @Test
    public void gridKeepsTheCursorOnAShownItem() {
        ItemGrid grid = new ItemGrid(new Image[9], 0, 0, 2, 3);
        grid.reset();
        for (int i = 0; i < 6; i++) {
            grid.handleKey(-4);
        }
        // Nine items in three columns with two rows shown: six -4 presses reach item 6 on row 2,
        // so scrollRow becomes 1. Four -3 presses back to item 2 scroll to row 0 again.
        assertEquals(6, grid.cursor);
        assertEquals(1, grid.scrollRow);
        for (int i = 0; i < 4; i++) {
            grid.handleKey(-3);
        }
        assertEquals(2, grid.cursor);
        assertEquals(0, grid.scrollRow);
        // -1 on the top row jumps to the last item, 8, and scrolls so it is shown.
        grid.handleKey(-1);
        assertEquals(8, grid.cursor);
        assertEquals(1, grid.scrollRow);
        // Four visible rows are more than the two rows six items fill, so scrollRow stays 0 even
        // on the last item.
        ItemGrid tall = new ItemGrid(new Image[6], 0, 0, 4, 3);
        tall.reset();
        tall.handleKey(-3);
        assertEquals(5, tall.cursor);
        assertEquals(0, tall.scrollRow);
        tall.cursor = 1;
        tall.handleKey(-1);
        assertEquals(5, tall.cursor);
        assertEquals(0, tall.scrollRow);
    }

    @Test
    public void wrapTextBreaksAtWidthAndNewlines() {
        int w = GameCanvas.smallFont.charWidth('a');
        // Seven a's at a width of just over three characters break after the third. An empty line
        // between two newlines is kept, and an empty string gives one empty line.
        assertArrayEquals(new String[] {"aaa", "aaaa"}, GameCanvas.wrapText("aaaaaaa", 3 * w + 1));
        assertArrayEquals(new String[] {"ab", "", "c"}, GameCanvas.wrapText("ab\n\nc", 100));
        assertArrayEquals(new String[] {""}, GameCanvas.wrapText("", 100));
    }

    @Test
    public void killsGiveExpAndGoldOrItems() {
        Tower player = GameCanvas.player;
        player.level = 40;
        // The huge threshold keeps the 1500 exp from each kill from causing a level-up during the
        // loop.
        game.nextLevelExp = 1000000000;
        int gold = 0;
        int items = 0;
        for (int i = 0; i < 40; i++) {
            int goldBefore = player.gold;
            int expBefore = player.exp;
            // The slot index addItem returns is cleared to -1, so a dropped item landing there can
            // be seen.
            int free = game.addItem((byte) 0, false);
            GameCanvas.itemSlotIds[free] = -1;
            Tower enemy = game.spawnActor(1, 1, 5, 12);
            // Rewards are checked against these stats: 1500 exp on every kill and, when gold
            // drops, between 93 and 267.
            enemy.attack = 300;
            enemy.maxHp = 3000;
            int size = GameCanvas.actors.size();
            game.killActor(enemy, enemy.id);
            assertEquals(size - 1, GameCanvas.actors.size());
            assertEquals(expBefore + 1500, player.exp);
            if (player.gold > goldBefore) {
                assertTrue(player.gold - goldBefore >= 93 && player.gold - goldBefore <= 267);
                gold++;
            }
            if (GameCanvas.itemSlotIds[free] >= 0) {
                items++;
            }
        }
        // Over 40 random kills, both a gold drop and an item drop must happen at least once.
        assertTrue(gold > 0);
        assertTrue(items > 0);
    }
}
