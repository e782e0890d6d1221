import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

/**
 * Test helper: starts GameMidlet once per test JVM in MicroEmulator's Headless host, then plays
 * it as a player does, by the MIDP key codes.
 */
final class GameDriver {

    interface Condition {
        boolean holds() throws Exception;
    }

    static GameCanvas game;

    static GameCanvas start() throws Exception {
        if (game == null) {
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
            waitUntil(new Condition() {
                public boolean holds() {
                    return GameMidlet.game != null;
                }
            });
            game = GameMidlet.game;
        }
        return game;
    }

    static void waitUntil(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static void waitState(final int state) throws Exception {
        waitUntil(new Condition() {
            public boolean holds() {
                return GameCanvas.state == state;
            }
        });
    }

    /** Waits until the player is in control and no script runs. */
    static void waitPlay() throws Exception {
        waitUntil(new Condition() {
            public boolean holds() {
                return GameCanvas.state == 11 && GameCanvas.scriptMode == 5 && !game.paused;
            }
        });
    }

    /**
     * Waits until the game loop has run a frame's script line and logic and waits out the rest of
     * the frame, where a player's key lands without meeting the loop halfway.
     */
    static void nextFrame() throws Exception {
        final int tick = game.tickCount;
        waitUntil(new Condition() {
            public boolean holds() {
                return game.tickCount != tick;
            }
        });
        Thread.sleep(5);
    }

    static void press(int key) throws Exception {
        nextFrame();
        game.keyPressed(key);
        game.keyReleased(key);
    }

    static void titleMenu() throws Exception {
        start();
        for (int i = 0; i < 5 && GameCanvas.state != 11 && GameCanvas.state != 101 && GameCanvas.state != 104; i++) {
            press(-7);
        }
        if (GameCanvas.state == 11) {
            // 保存并退出 from the pause menu
            press(-7);
            press(53);
        }
        if (GameCanvas.state != 104) {
            waitState(101);
            press(53);
            waitState(104);
        }
    }

    /** From the title: 开始游戏, 新建角色 with the name, then plays the new character. */
    static void newGame(String name) throws Exception {
        titleMenu();
        game.titleMenu.cursor = 0;
        press(53);
        waitState(38);
        press(53);
        waitUntil(new Condition() {
            public boolean holds() {
                return game.nameField != null && GameMidlet.display.getCurrent() != game;
            }
        });
        game.nameField.setString(name);
        game.commandAction(game.okCommand, GameMidlet.display.getCurrent());
        for (int i = 1; i < game.saveSlotMenu.itemCount; i++) {
            press(-2);
        }
        press(53);
        waitPlay();
    }

    static int cellX() {
        return (GameCanvas.player.posX + GameCanvas.player.hitOffsetX + GameCanvas.player.hitWidth / 2) / 16;
    }

    static int cellY() {
        return (GameCanvas.player.posY + GameCanvas.player.hitOffsetY + GameCanvas.player.hitHeight / 2) / 16;
    }

    /**
     * Walks along straight lines, X first, until the player's centre is in the cell or a dialog or
     * notice takes over.
     */
    static void walkTo(int col, int row) throws Exception {
        for (int i = 0; i < 500; i++) {
            nextFrame();
            if ((cellX() == col && cellY() == row) || GameCanvas.state != 11) {
                return;
            }
            int key = cellX() < col ? 54 : cellX() > col ? 52 : cellY() < row ? 56 : 50;
            game.keyPressed(key);
            game.keyReleased(key);
        }
    }

    /** Through the town's door cell into the dungeon. */
    static void toDungeon() throws Exception {
        walkTo(27, 10);
        press(54);
        waitPlay();
    }

    /** Keeps the player and the first count - 1 other actors of the map. */
    static void keepActors(int count) {
        while (GameCanvas.actors.size() > count) {
            GameCanvas.actors.removeElementAt(count);
        }
    }

    /** Waits for the shop that the merchant's script opens. */
    static void waitShop() throws Exception {
        waitUntil(new Condition() {
            public boolean holds() {
                return game.shopMenu != null;
            }
        });
    }

    static byte[] record(String store, int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            return rs.getNumRecords() < id ? null : rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }

    static String readUtf(byte[] bytes) throws Exception {
        return new DataInputStream(new ByteArrayInputStream(bytes)).readUTF();
    }

    static LabelCount quest(String name) {
        return (LabelCount) GameCanvas.quests.elementAt(game.findQuestIndex(name));
    }
}
