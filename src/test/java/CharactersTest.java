/*
 * Drives the character list from the title screen: GameDriver presses keys as a player would, the
 * name form is answered by calling commandAction directly, and saved names are read back from the
 * RLS record store. Each step relies on the list and records that the step before it left, so the
 * order matters.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 4: the character list and the name form. */
public class CharactersTest {

    /**
     * Presses 5 on the current list entry and waits until the display switches to a Form, the name
     * entry.
     */
    private static void openForm(final GameCanvas game) throws Exception {
        GameDriver.press(53);
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return GameMidlet.display.getCurrent() instanceof Form;
            }
        });
    }

    @Test
    public void listsCharactersAndAddsThemByName() throws Exception {
        final GameCanvas game = GameDriver.start();
        GameDriver.titleMenu();
        GameDriver.press(53);
        GameDriver.waitState(38);
        assertArrayEquals(new String[] {"新建角色"}, game.saveSlotMenu.items);

        openForm(game);
        Form form = (Form) GameMidlet.display.getCurrent();
        game.nameField.setString("   ");
        game.commandAction(game.okCommand, form);
        // A rejected name changes nothing the test could wait for, so a fixed pause gives the game
        // time to react first.
        Thread.sleep(200);
        assertSame(form, GameMidlet.display.getCurrent());
        assertNull(GameDriver.record("RLS", 1));

        game.nameField.setString("Alice");
        game.commandAction(game.okCommand, form);
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return GameMidlet.display.getCurrent() == game;
            }
        });
        // An accepted name is appended after 新建角色 and saved as a UTF string in record 1.
        assertArrayEquals(new String[] {"新建角色", "Alice"}, game.saveSlotMenu.items);
        assertEquals("Alice", GameDriver.readUtf(GameDriver.record("RLS", 1)));

        game.saveSlotMenu.cursor = 0;
        openForm(game);
        game.nameField.setString("Bob");
        // Back throws away the typed name, so the list keeps two entries and no record 2 appears.
        game.commandAction(game.backCommand, GameMidlet.display.getCurrent());
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return GameMidlet.display.getCurrent() == game;
            }
        });
        assertEquals(2, game.saveSlotMenu.items.length);
        assertNull(GameDriver.record("RLS", 2));

        // Leaving returns to state 104, where titleMenu ends, and drops the list.
        GameDriver.press(-7);
        assertEquals(104, GameCanvas.state);
        assertNull(game.saveSlotMenu);
    }
}
