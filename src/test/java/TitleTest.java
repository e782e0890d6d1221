/*
 * Walks the title flow from a fresh start: splash screens until state 101, key 42 into the title
 * menu at state 104, the help and about pages, and exit. NAME_ASCENDING runs a_, b_ and c_ in that
 * order, so the exit test, which leaves GameMidlet.instance null, comes last.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1 to 3: launch, help and about, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {

    @Test
    public void a_launchShowsSplashesThenTitleMenu() throws Exception {
        GameCanvas game = GameDriver.start();
        java.util.Vector splashes = new java.util.Vector();
        // Polls every 5 ms while the splashes run and counts each distinct image seen in state
        // 100.
        while (GameCanvas.state != 101) {
            Image splash = GameCanvas.splashImage;
            if (GameCanvas.state == 100 && splash != null && !splashes.contains(splash)) {
                splashes.addElement(splash);
            }
            Thread.sleep(5);
        }
        assertEquals(3, splashes.size());
        assertNotNull(GameCanvas.backgroundImage);
        assertNotNull(GameCanvas.adImage);
        // 42 is the MIDP * key code; pressing it moves on to state 104, where the title menu lists
        // its four items.
        GameDriver.press(42);
        GameDriver.waitState(104);
        assertArrayEquals(new String[] {"开始游戏", "游戏帮助", "关于游戏", "退出游戏"}, game.titleMenu.items);
    }

    @Test
    public void b_helpAndAboutShowIntroTextsScrollingAndGoBack() throws Exception {
        GameCanvas game = GameDriver.start();
        GameDriver.titleMenu();
        GameDriver.press(-2);
        GameDriver.press(53);
        GameDriver.waitState(102);
        // The help page holds introTexts[0] wrapped to the screen width less 20, drawn in white,
        // and it ignores cursor keys.
        assertArrayEquals(GameCanvas.wrapText(GameCanvas.introTexts[0], GameCanvas.screenWidth - 20), game.helpMenu.items);
        assertEquals(0xFFFFFF, game.helpMenu.textColor);
        assertFalse(game.helpMenu.interactive);
        final ItemGrid help = game.helpMenu;
        // No key is pressed here, so the page must scroll past row 1 on its own.
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return help.scrollRow > 1;
            }
        });
        GameDriver.press(53);
        assertEquals(104, GameCanvas.state);

        // One -2 step moves to the next title item, whose page holds introTexts[1]. -7 closes it
        // and clears helpMenu.
        GameDriver.press(-2);
        GameDriver.press(53);
        GameDriver.waitState(102);
        assertArrayEquals(GameCanvas.wrapText(GameCanvas.introTexts[1], GameCanvas.screenWidth - 20), game.helpMenu.items);
        GameDriver.press(-7);
        assertEquals(104, GameCanvas.state);
        assertNull(game.helpMenu);
    }

    @Test
    public void c_exitEndsTheMidlet() throws Exception {
        GameCanvas game = GameDriver.start();
        GameDriver.titleMenu();
        // Starting from cursor 2, one -2 step selects the fourth item. Choosing it sets state to
        // -1 and clears GameMidlet.instance.
        game.titleMenu.cursor = 2;
        GameDriver.press(-2);
        GameDriver.press(53);
        assertEquals(-1, GameCanvas.state);
        assertNull(GameMidlet.instance);
    }
}
