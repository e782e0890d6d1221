/*
 * Runs a tile-based action RPG on a MIDP Canvas: a thread started by the constructor loops in
 * run(), stepping one script line, doing the work of the mode held in the static byte state, and
 * repainting, while paint() draws by the same state code. Key events set movement flags read by
 * handleMovementKeys or feed ItemGrid menus, whose selections come back through onMenuAction. The
 * player and other actors are Tower objects in the shared actors vector, with the player at index
 * 0 after loadMap, and canMove, updateActor and drawWorld all read that vector and the map bytes.
 * Item and skill stats come from byte tables read through getArmorStat and getSkillStat. Scripts
 * loaded from PakArchive packs drive maps, dialogs, spawns and saves; scriptMode 3 runs a line per
 * tick, 4 holds and 5 is idle. Settings, character names and per-slot saves go to RecordStores,
 * and loadGame must read fields in exactly the order saveGame writes them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Runnable supplies the game loop in run(), and CommandListener receives the OK and back commands
 * of the new-character form built in onMenuAction.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * Name entry on the new-character form; commandAction reads it and ignores the OK command
     * while it holds only spaces.
     */
    TextField nameField;
    /**
     * Both commands are added to the name form; only OK with a non-blank name writes a record, and
     * any other command just returns to this canvas.
     */
    Command backCommand = new Command("返回", Command.BACK, 0);
    Command okCommand = new Command("确定", Command.OK, 0);

    // Help text and about text shown from the title menu
    static final String[] introTexts = {
        "     魔界之王黑暗破坏神一心想以黑暗统治世界，此时人类开始觉醒，为了世界的光明与魔界展开了惊心动魄的血战！\n\n"
        + "        - 游戏说明 -\n\n"
        + "     游戏中装备分为4种属性青铜、水晶、黄金、暗金，分别以4种颜色来表示绿色、蓝色、黄色、暗红，这4种有色装备各提升5%、10%、20%、50%的能力。\n\n"
        + "        - 按键说明 -\n "
        + "\n"
        + "*键：切换魔法\n"
        + "#键：打开物品箱\n"
        + "5键：攻击及确定\n"
        + "数字键：8方向行走\n"
        + "0键：重新加载当前场景\n"
        + "左软键：游戏菜单\n"
        + "右软键：系统菜单\n",

        "版本号：1.1\n"
        + "示例游戏盒\n"
        + "更多精彩请访问：\n"
        + "http://games.example\n"
        + "客服电话：\n"
        + "000-00000000\n"
        + "客服E-mail：\n"
        + "support@games.example\n\n"
        + "示例工作室\n"
        + "EXAMPLE版权所有\n"
        + "www.studio.example\n"
    };
    /**
     * Order matters: keyPressed in state 104 treats index 0 as the save-slot list, 1 and 2 as the
     * two introTexts entries (introTexts[choice - 1]) and 3 as exit.
     */
    static final String[] mainMenuItems = {"开始游戏", "游戏帮助", "关于游戏", "退出游戏"};
    /**
     * Index 0 is the label shown while settings[0] (sound) is non-zero, index 1 while it is 0;
     * updateSoundLabel appends one of them to pause item 1.
     */
    static final String[] onOffLabels = {"开", "关"};
    /**
     * Badges for the four icons of the in-game menu; onMenuAction maps selections 0 to 3 to the
     * stats screen, inventory, skill tree and the /ms.s script.
     */
    static final String[] menuTabs = {"人物", "装备", "技能", "任务"};
    /**
     * Index order matches the pointsMenu cases in onMenuAction: 0 raises attack by 3%, 1 defense
     * by 2% plus hit rate, 2 max stamina and max HP by 4%, 3 max mana by 3%.
     */
    static final String[] attributeNames = {"力量", "敏捷", "活力", "能量"};
    /**
     * buildStatStrings fills one string per label in this order, so adding a label needs a
     * matching line there.
     */
    static final String[] statLabels = {"等级", "经验", "下级", "生命", "魔法", "体力", "伤害", "防御", "命中率", "剩余点数"};
    /**
     * Index 1 is rewritten by updateSoundLabel to carry the on/off suffix, so keyPressed hands the
     * pause menu a copy instead of this array.
     */
    static final String[] pauseMenuItems = {"保存并退出", "音效：", "返回游戏"};
    /**
     * The four option pairs below are told apart by confirmMenu.items.equals, which for arrays
     * compares references; each pair is recognised only while the grid keeps the very array
     * showItemConfirm passed it.
     */
    static final String[] itemUseOptions = {"使用", "丢弃"};
    static final String[] unequipOptions = {"卸下", "丢弃"};
    static final String[] buyOptions = {"买进", "取消"};
    static final String[] sellOptions = {"卖出", "取消"};
    /**
     * Index 0 means the skill can be raised (keyPressed compares skillDetailMenu.items[0] with it
     * before spending a point), 1 that it is at its cap, 2 that the level or prerequisite is not
     * met.
     */
    static final String[] skillUpgradeLabels = {"可以升级", "最高级别", "暂时不能升级"};
    /**
     * Indexed by armor stat column minus 3, so column 3 (level requirement) uses entry 0 and
     * column 9 (stamina) entry 6.
     */
    static final String[] itemStatLabels = {"等级要求", "增加生命", "增加法力", "增加攻击", "增加防御", "增加命中率", "增加耐力"};
    /**
     * showSkillDetail uses entry 0 for the required level, 1 for the current level, 3 for mana
     * cost, and 4 to 8 for the value line chosen by the skill's effect type.
     */
    static final String[] skillInfoLabels = {"要求等级", "技能等级", "最高", "消耗法力", "攻击伤害", "回复生命", "回复魔法", "回复体力", "回复所有"};
    /**
     * Armor stat columns listed in the item dialog; showItemConfirm reads column 3 unscaled and
     * the rest scaled by the item's quality.
     */
    static final int[] attrTypes = {3, 4, 5, 6, 7, 8, 9};
    /**
     * Item ids run through the categories in order, 35 in all: category 0 holds ids 0-6, category
     * 1 ids 7-9, category 2 ids 10-12 and so on. findItemCategory and categoryOffset convert
     * between an id and (category, entry).
     */
    static final int[] categoryCounts = {7, 3, 3, 3, 6, 4, 6, 3};
    /**
     * equipX, equipY, equipWidth and equipHeight give the on-screen rectangle of each of the seven
     * equipment cells, in the same order as equipSlotIds and slotTypes.
     */
    static final int[] equipX = {32, 48, 67, 32, 47, 65, 48};
    /**
     * Left and right walk the skill tree in this order; keyPressed finds the selected skill's
     * position and moves one step, so from skill 0 (position 1) left lands on skill 2.
     */
    static final int[] skillOrder = {2, 0, 3, 5, 1, 4, 6, 7};
    static final int[] equipY = {42, 31, 40, 75, 55, 76, 109};
    static final int[] equipWidth = {13, 15, 14, 14, 17, 16, 15};
    static final int[] equipHeight = {13, 15, 14, 19, 19, 16, 15};
    /**
     * Top-left corners of the eight skill cells; paint also uses them to lay the shade image over
     * unlearned skills.
     */
    static final int[] skillX = {48, 48, 97, 84, 84, 110, 110, 110};
    static final int[] skillY = {62, 87, 35, 62, 87, 62, 87, 112};
    /**
     * Item ids laid into the shop grid cell by cell; -1 leaves a cell empty and is skipped by
     * imagesFromIds and by the buy action.
     */
    static final byte[] shopItemIds = {0, 1, 2, 3, 4, 5, 6, 7, 10, 13, 16, 17, 22, 26, 27, 32, -1, -1};
    /**
     * Item category accepted by each equipment slot: slot 0 takes category 3, slot 1 category 1
     * and so on. Category 0 has no slot, so findSlotIndex returns -1 for it and using such an item
     * consumes it.
     */
    static final byte[] slotTypes = {3, 1, 2, 4, 5, 6, 7};
    /**
     * Set to 0 when the name form opens; commandAction saves a new name only in mode 0.
     */
    static byte dialogMode;
    /**
     * Screen mode shared by run, paint and keyPressed: 100 splash, 101 title waiting for a key,
     * 104 title menu, 102 help text, 38 save-slot list, 13 loading transition, 11 play, 14 timed
     * dialog, 16 game menu, 17 stats, 18 pause, 24 inventory or shop, 28 skill tree, -1 exiting.
     */
    static byte state;
    /**
     * Mode to go back to when the timed dialog closes; closeDialog falls back to play (11) when it
     * equals the current state, as when one dialog opens from another.
     */
    byte returnState;
    /**
     * Direction flags set by keyPressed and all cleared by any keyReleased; handleMovementKeys
     * turns pairs of them into diagonal moves.
     */
    boolean keyUp;
    boolean keyDown;
    boolean keyLeft;
    boolean keyRight;
    /**
     * Set by showNotice and cleared by finishScriptEvent; while true keyPressed ignores every key.
     */
    boolean paused;
    boolean keyFire;
    static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    static final Font bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    /**
     * These codes match the cases of drawRotatedImage; flipMode (8192) mirrors left-right, and the
     * 16384 case mirrors top-bottom.
     */
    static int rotate90 = 90;
    static int rotate180 = 180;
    static int rotate270 = 270;
    static int flipMode = 8192;
    /**
     * Cell size used to split /q.i into the HUD orb images; the margins place those orbs from the
     * bottom corners.
     */
    static int healthBarWidth = 16;
    static int healthBarHeight = 16;
    static int barMarginX = 5;
    static int barMarginY = 6;
    /**
     * Height in pixels of the bottom HUD strip, also subtracted from panel heights so panels end
     * above it.
     */
    static int hudHeight = 9;
    private Thread gameThread;
    /**
     * Milliseconds per loop tick (80); run waits out each tick to this, dialogs add it per tick,
     * and mana regenerates every frameDelay / 10 = 8 ticks.
     */
    public static int frameDelay;
    /**
     * mainPak is replaced as the game moves from splash to menus to each map (changeMap,
     * loadMenuAssets, resetToTitle); commonPak, opened once, holds shared images, sounds and
     * scripts and is the fallback in loadScript.
     */
    static PakArchive mainPak;
    static PakArchive commonPak;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Path of the tune last started; playMusic creates a new Player only when the path differs,
     * and the initial single space matches no tune path.
     */
    String currentMusic = " ";
    static Player musicPlayer;
    Random random = new Random();
    static Image splashImage;
    static Image backgroundImage;
    static Image adImage;
    /**
     * Frame pieces cut from /r.i in 8-pixel cells: drawPanel uses 0, 2, 6 and 8 as corners, 1 and
     * 7 as top and bottom edges, 3 and 5 as sides.
     */
    static Image[] panelImages;
    static Image hudBarImage;
    static Image skillIcon;
    static Image playerPortrait;
    static Image skillBackground;
    static Image skillShadeImage;
    /**
     * After loadGame these are cells of /q.i: drawHud fills from index 0 for HP and 1 for mana,
     * and drawBar draws index 2 behind each.
     */
    Image[] healthBarImages = new Image[2];
    int mainMenuChoice;
    int animFrame;
    ItemGrid helpMenu;
    ItemGrid titleMenu;
    /**
     * Kept in record 1 of the ST store: byte 0 is sound on (1) or off (0), byte 1 turns vibration
     * off when 0.
     */
    byte[] settings = new byte[3];
    /**
     * Map bytes: 4 header bytes (columns, rows, tile width, tile height), then one layerCount-byte
     * group per cell, then the trigger table, then the spawn tile value. A negative cell byte
     * marks the tile as not walkable, and its absolute value is the tile number.
     */
    byte[] mapData;
    public static byte[] actorData;
    public static byte volumeLevel = 44;
    Image[] tileImages;
    /**
     * The controlled character, created in loadGame with side 1; it is element 0 of actors after
     * loadMap and is moved by movePlayer rather than updateActor.
     */
    static Tower player;
    /**
     * All Towers on the current map; run updates from index 1 up and canMove treats index 0 as the
     * player.
     */
    static Vector actors = new Vector();
    /**
     * Attack effects: run updates each and removes it once finished, drawWorld renders them.
     */
    static Vector effects = new Vector();
    byte layerCount = 2;
    /**
     * Camera offset in pixels, 0 or negative: a world point x is drawn at x + viewOffsetX.
     * moveCamera keeps it between the map's far edge and 0.
     */
    int viewOffsetX;
    int viewOffsetY;
    /**
     * Holds the script path current when loadMap ran; key 0 reloads it, saveGame stores it and
     * checkpoints compare against it.
     */
    String currentMapName;
    /**
     * Parallel to triggerCells: the script to run when the player's centre enters that cell index.
     */
    String[] triggerScripts;
    int[] triggerCells;
    int mapColumns;
    int mapRows;
    int tileWidth;
    int tileHeight;
    int viewColumns;
    int viewRows;
    /**
     * Number of filled entries in cachedNames and cachedImages; clearResourceCache resets it to 0.
     */
    static byte cacheCount;
    static byte cacheSize = 6;
    static String[] cachedNames = new String[cacheSize];
    static Image[][] cachedImages = new Image[cacheSize][1];
    /**
     * Id of the actor canMove last found in the way; -1 after removeActor or when the player walks
     * off the map edge.
     */
    int targetActorId;
    /**
     * blockedTile, blocked and blockedByEnemy are outputs of the latest canMove call: the last
     * probed cell, whether a map cell stopped the move, and whether a mover bumped into the
     * player. Each call resets them, so read them right after canMove.
     */
    int blockedTile;
    boolean blocked;
    boolean blockedByEnemy;
    /**
     * Read cursor for readMapByte while loadMap parses the header, triggers and spawn tile.
     */
    int mapReadPos;
    /**
     * Frames since the last showNotice; the splash schedule in run and the notice timer in paint
     * (shown while under 20) read it.
     */
    int tickCount;
    /**
     * Frames since the info line was reset: under 20 paint shows the skill name, 20-39 the
     * floatingText, then clears it. killActor sets 20 so loot text shows at once.
     */
    int infoTicks;
    int idleTicks;
    /**
     * Map pack named by the latest changeMap; startScript copies it into mapName when the next
     * script starts.
     */
    String pendingMapName = null;
    /**
     * Cell index of the player's centre on the previous move, so a trigger fires only on entering
     * its cell.
     */
    int lastCell;
    /**
     * Tileset path kept so screens that free tileImages can reload them on exit.
     */
    String tilesetPath;
    /**
     * Map pack path saved with the game and reloaded by key 0.
     */
    String mapName;
    /**
     * Pack currently open as mainPak for a map; changeMap skips reloading when asked for the same
     * one, and resetToTitle clears it so the next map always loads.
     */
    String loadedMapName = " ";
    /**
     * Source of actor ids: spawnActor increments it before each spawn, so spawned actors are
     * numbered from 1 after loadMap resets it.
     */
    int actorCounter;
    /**
     * True while a loaded save still waits to have its saved camera and player position put back;
     * finishScriptEvent does that once and clears it.
     */
    boolean loadedFromSave;
    int savedViewX;
    int savedViewY;
    int savedPlayerX;
    int savedPlayerY;
    int savedOffsetX;
    int savedOffsetY;
    byte savedDirection;
    /**
     * Up to pendingEventCapacity - 1 (4) spawnEnemies calls are recorded as type and count; later
     * calls still spawn but are not recorded.
     */
    int pendingEventCapacity = 5;
    int[] pendingEventIds = new int[pendingEventCapacity];
    int[] pendingEventCounts = new int[pendingEventCapacity];
    int pendingEventCount;
    /**
     * Base-layer tile value on which spawnEnemies may place enemies; the minimap dots every such
     * tile.
     */
    int spawnTile;
    /**
     * armorData and skillData each start with a 2-byte big-endian record count, followed by
     * records of fieldCount × fieldBytes = 20 bytes holding ten big-endian signed shorts.
     */
    static byte[] armorData;
    static byte recordSize = 44;
    static byte skillFieldCount = 10;
    static byte skillFieldBytes = 2;
    static byte armorFieldCount = 10;
    static byte armorFieldBytes = 2;
    String[] armorNames;
    String[] armorDescriptions;
    static byte[] skillData;
    String[] skillNames;
    String[] skillDescriptions;
    Image[] itemIcons;
    public static int equippedSkill;
    /**
     * Index chosen in the save-slot list; since entry 0 is the new-character line, it equals the
     * RLS record id of the name and picks the store S followed by this number.
     */
    int saveSlot;
    boolean shopMode;
    /**
     * Set by showNotice and cleared by the f script command; while set, the action key never talks
     * to a blocking actor and never stops with the message for skills whose stat 1 is non-zero.
     */
    boolean scriptBlocked;
    /**
     * Checkpoint state: checkpointPhase -1 means none, 0 a checkpoint recorded by saveCheckpoint,
     * 1 and 2 the steps after the g command restarted from /start.s, 3 a pending return to tile
     * (checkpointX, checkpointY) when finishScriptEvent runs.
     */
    String checkpointMap = " ";
    String checkpointScript = " ";
    int checkpointX;
    int checkpointY;
    int checkpointPhase = -1;
    String floatingText = "";
    /**
     * Starts at 3000 so the minimap is hidden; an item whose stat 0 is 6 sets it to 0 to show the
     * minimap for about 3 seconds.
     */
    long minimapTimer = 3000L;
    int fireHoldTicks;
    /**
     * Bag contents, 30 slots after loadGame: item id or -1 for empty, with a parallel quality 0-4
     * that scales stats through getArmorStat.
     */
    static byte[] itemSlotIds;
    static byte[] itemSlotQualities;
    static byte equipSlotCount = 7;
    /**
     * Worn items by equipment slot (see slotTypes), -1 for empty, with the matching quality.
     */
    static byte[] equipSlotIds = new byte[equipSlotCount];
    static byte[] equipSlotQualities = new byte[equipSlotCount];
    /**
     * Stored experience threshold; getNextLevelExp derives the following one from it, so it is
     * saved and restored with the level.
     */
    int nextLevelExp;
    /**
     * Level of each skill, indexed like skillNames; 0 or less means not learned.
     */
    static byte[] skillLevels;
    /**
     * Text of the chosen save-slot entry; saveGame keeps its first space-separated word and
     * appends the current level.
     */
    String saveName;
    ItemGrid mainMenu;
    ItemGrid statsMenu;
    ItemGrid pointsMenu;
    ItemGrid pauseMenu;
    ItemGrid messageBox;
    ItemGrid confirmMenu;
    ItemGrid skillDetailMenu;
    ItemGrid itemMenu;
    ItemGrid equipMenu;
    ItemGrid shopMenu;
    ItemGrid skillMenu;
    ItemGrid extraMenu;
    ItemGrid saveSlotMenu;
    /**
     * Timed dialog: run adds frameDelay to scriptElapsed each tick in state 14 and closes the
     * dialog once it reaches scriptDelay.
     */
    int scriptDelay;
    int scriptElapsed;
    static String[] dialogLines;
    String notice;
    /**
     * Script queue and cursor: stepScript executes scriptLines[scriptLineIndex] and then
     * increments it, so commands that replace the queue set the index one before where execution
     * should continue.
     */
    private static int scriptLineIndex;
    private static Vector scriptLines;
    /**
     * Script variables (LabelCount name and value) created by 7 commands, normally from /var.s;
     * saves store only their values by position, so loading relies on /var.s declaring them in the
     * same order.
     */
    public static Vector quests;
    /**
     * 3 runs one script line per tick, 4 holds the queue while a command is in progress or a
     * dialog is open, 5 means no script is running; several checks in play act only in mode 5.
     */
    public static int scriptMode;
    String currentScriptName;

    /**
     * Screen size is fixed at 176×208 rather than read from the canvas. Settings come from record
     * 1 of ST; on first run sound and vibration default to on and the record is created. The
     * thread starts last, after the splash image and state 100 are in place, because run reads
     * them at once.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        screenWidth = 176;
        screenHeight = 208;
        PakArchive.init();
        try {
            RecordStore settingsStore;
            if ((settingsStore = RecordStore.openRecordStore("ST", true)).getNumRecords() > 0) {
                settings = settingsStore.getRecord(1);
            } else {
                settings[0] = settings[1] = 1;
                settingsStore.addRecord(settings, 0, settings.length);
            }
            settingsStore.closeRecordStore();
        } catch (Exception e1) {}
        mainPak = new PakArchive("/ma.pak", true);
        commonPak = new PakArchive("/co.pak", true);
        splashImage = mainPak.getImage("/sp.i");
        state = 100;
        frameDelay = 80;
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    /**
     * Stores the flag at once through saveSettings; a tune already playing is not stopped here.
     */
    public final void setSoundEnabled(boolean isSet) {
        if (isSet) {
            settings[0] = 1;
        } else {
            settings[0] = 0;
        }
        saveSettings();
    }

    /**
     * Overwrites record 1 of ST, which the constructor creates on first run; any RecordStore
     * failure is ignored.
     */
    private void saveSettings() {
        try {
            RecordStore settingsStore;
            (settingsStore = RecordStore.openRecordStore("ST", true)).setRecord(1, settings, 0, settings.length);
            settingsStore.closeRecordStore();
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * Vibrates for 200 ms unless settings[1] is 0.
     */
    private void vibrate() {
        if (settings[1] == 0) {
            return;
        }
        try {
            GameMidlet.display.vibrate(200);
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * Returns at once when sound is off. For a new path the old Player is stopped, closed and
     * released before a MIDI player is built from commonPak; for the same path the existing player
     * is restarted. settings[0] is cleared during the switch, so a call arriving meanwhile returns
     * early, and it is set back to 1 at the end.
     */
    public final void playMusic(String path) {
        if (settings[0] == 0) {
            return;
        }
        if (path.compareTo(this.currentMusic) != 0) {
            settings[0] = 0;
            try {
                if (musicPlayer != null) {
                    musicPlayer.stop();
                    musicPlayer.close();
                    musicPlayer = null;
                    System.gc();
                }
                musicPlayer = Manager.createPlayer(commonPak.openStream(path), "audio/midi");
            } catch (MediaException e1) {
            } catch (IOException e1) {
            }
        }
        // A media or I/O error leaves musicPlayer as it was or null, and the block below plays
        // whatever is there.
        Thread.yield();
        if (musicPlayer != null) {
            try {
                musicPlayer.stop();
                musicPlayer.realize();
                musicPlayer.start();
            } catch (MediaException e1) {
            }
        }
        settings[0] = 1;
        this.currentMusic = path;
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            if (nameField.getString().trim().length() <= 0) {
                return;
            }
            switch (dialogMode) {
                case 0:
                    saveRecord(nameField.getString(), false, 0);
                    showSaveSlots();
                    break;
                default:
                    break;
            }
        }
        GameMidlet.display.setCurrent(this);
    }

    /**
     * Writes a character name as one UTF record in RLS: replace false appends a new record (ids
     * start at 1), replace true overwrites recordId. Errors are ignored.
     */
    public final void saveRecord(String name, boolean replace, int recordId) {
        ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(outBuffer);
        try {
            RecordStore gameStore = RecordStore.openRecordStore("RLS", true);
            dataOut.writeUTF(name);
            byte[] bytes = outBuffer.toByteArray();
            if (!replace) {
                gameStore.addRecord(bytes, 0, bytes.length);
            } else {
                gameStore.setRecord(recordId, bytes, 0, bytes.length);
            }
            gameStore.closeRecordStore();
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * Frees the splash image before opening /oe.pak, which replaces mainPak, then loads the
     * bobbing marker image and the panel pieces and moves to state 101.
     */
    public final void loadMenuAssets() {
        splashImage = null;
        System.gc();
        mainPak = new PakArchive("/oe.pak", true);
        adImage = mainPak.getImage("/ad.i");
        panelImages = splitImageGrid(mainPak.getImage("/r.i"), 8, 8, -1);
        mainMenuChoice = 0;
        state = 101;
    }

    /**
     * Each pass runs one script step and counts ticks, does the per-state work, repaints, then
     * yields until frameDelay ms have passed since the pass began; a slow pass is not made up
     * later.
     */
    public final void run() {
        while (true) {
            long startTime = System.currentTimeMillis();
            stepScript();
            tickCount++;
            infoTicks++;
            switch (state) {
                case 11:
                    handleMovementKeys();
                    // Regeneration while playing: mana gains level + 1 every frameDelay / 10 ticks
                    // (8 at 80 ms, about 0.64 s) and stamina gains agility / 10 + 1 every 3 ticks;
                    // both stop at their maxima.
                    if (tickCount % (frameDelay / 10) == 0) {
                        addMana(player.level + 1);
                    }
                    if (tickCount % 3 == 0) {
                        addStamina(player.agility / 10 + 1);
                    }
                    for (int i = 0; i < effects.size(); i++) {
                        Attack effect;
                        if ((effect = (Attack) effects.elementAt(i)).finished) {
                            // The i-- keeps the loop from skipping the effect that slides into the
                            // removed index.
                            effects.removeElementAt(i--);
                        } else {
                            effect.update();
                        }
                    }
                    // Index 0 is the player, handled by handleMovementKeys; other actors update
                    // only while inView, so off-screen enemies stay put.
                    for (int i = 1; i < actors.size(); i++) {
                        if (inView((Tower) actors.elementAt(i))) {
                            updateActor((Tower) actors.elementAt(i));
                        }
                    }
                    break;

                case 14:
                    scriptElapsed += frameDelay;
                    messageBox.tick();
                    if (scriptElapsed >= scriptDelay) {
                        closeDialog();
                    }
                    break;

                // Splash timeline: at tick 5 the next splash and the title background load, at
                // tick 12 a third image, at tick 14 the menu assets; paint puts white behind the
                // images before tick 12 and black after.
                case 100:
                    if (tickCount == 5) {
                        splashImage = mainPak.getImage("/mo.i");
                        backgroundImage = mainPak.getImage("/m.i");
                    }
                    if (tickCount == 12) {
                        splashImage = mainPak.getImage("/m8.i");
                    }
                    if (tickCount == 14) {
                        loadMenuAssets();
                    }
                    repaint();
                    break;

                case 101:
                case 104:
                    repaint();
                    serviceRepaints();
                    break;

                case 102:
                    helpMenu.tick();
                    repaint();
                    break;

                default:
                    break;
            }
            // State -1 is set just before exit, so no repaint is requested then.
            if (state != -1) {
                refresh();
            }
            while (System.currentTimeMillis() - startTime < frameDelay) {
                Thread.yield();
            }
        }
    }

    /**
     * Losing the display drops every held direction; in play it also simulates the right soft key
     * (-7), which opens the pause menu so the game waits for the player on return.
     */
    protected final void hideNotify() {
        keyFire = false;
        keyRight = false;
        keyLeft = false;
        keyDown = false;
        keyUp = false;
        if (state == 11) {
            keyPressed(-7);
        }
    }

    /**
     * Sums the per-character widths of the given font.
     */
    public static final int textWidth(String string, Font font) {
        int size = 0;
        for (int i = 0; i < string.length(); i++) {
            size += font.charWidth(string.charAt(i));
        }
        return size;
    }

    public static final void drawImage(Graphics g, Image img, int x, int y) {
        if (img != null) {
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Builds a transformed copy through getRGB and createRGBImage and draws it top-left at (x, y);
     * an unknown mode draws the image unchanged. For 90 and 270 the result is height wide and
     * width tall. A new image is made on each call, and drawHud makes one every frame.
     */
    public static final void drawRotatedImage(Graphics g, Image img, int x, int y, int mode) {
        int width = img.getWidth();
        int height = img.getHeight();
        int[] pixelBuf = new int[width];
        int[] pixelBuf2;
        int[] pixelBuf3 = new int[(pixelBuf2 = new int[height * width]).length];
        switch (mode) {
            case 90:
                img.getRGB(pixelBuf2, 0, width, 0, 0, width, height);
                // 90: source pixel (width-1-x2, y2) goes to output column y2, row x2; for a 3×2
                // source, pixel (2, 0) lands at (0, 0).
                for (int y2 = 0; y2 < height; y2++) {
                    for (int x2 = 0; x2 < width; x2++) {
                        pixelBuf[x2] = pixelBuf2[(y2 * width) + x2];
                    }
                    for (int x2 = 0; x2 < width; x2++) {
                        pixelBuf3[(height * x2) + y2] = pixelBuf[(width - x2) - 1];
                    }
                }
                img = Image.createRGBImage(pixelBuf3, height, width, true);
                break;

            case 180:
                img.getRGB(pixelBuf2, 0, width, 0, 0, width, height);
                // 180: reversing the pixel array turns the image half round; pixel 0 becomes the
                // last pixel.
                for (int i = 0; i < width * height; i++) {
                    pixelBuf3[((width * height) - i) - 1] = pixelBuf2[i];
                }
                img = Image.createRGBImage(pixelBuf3, width, height, true);
                break;

            case 270:
                img.getRGB(pixelBuf2, 0, width, 0, 0, width, height);
                // 270: source pixel (x2, y2) goes to output row x2, column height-1-y2.
                for (int y2 = 0; y2 < height; y2++) {
                    for (int x2 = 0; x2 < width; x2++) {
                        pixelBuf[x2] = pixelBuf2[(y2 * width) + x2];
                    }
                    for (int x2 = 0; x2 < width; x2++) {
                        pixelBuf3[(height * x2) + (height - y2) - 1] = pixelBuf[x2];
                    }
                }
                img = Image.createRGBImage(pixelBuf3, height, width, true);
                break;

            case 8192:
                img.getRGB(pixelBuf2, 0, width, 0, 0, width, height);
                // Left-right mirror done in place in pixelBuf2, one row at a time through
                // pixelBuf.
                for (int y2 = 0; y2 < height; y2++) {
                    for (int x2 = 0; x2 < width; x2++) {
                        pixelBuf[x2] = pixelBuf2[(y2 * width) + x2];
                    }
                    for (int x2 = 0; x2 < width; x2++) {
                        pixelBuf2[(y2 * width) + x2] = pixelBuf[(width - x2) - 1];
                    }
                }
                img = Image.createRGBImage(pixelBuf2, width, height, true);
                break;

            case 16384:
                img.getRGB(pixelBuf2, 0, width, 0, 0, width, height);
                // Top-bottom mirror: row y2 is copied to row height-1-y2.
                for (int y2 = 0; y2 < height; y2++) {
                    for (int x2 = 0; x2 < width; x2++) {
                        pixelBuf[x2] = pixelBuf2[(y2 * width) + x2];
                    }
                    for (int x2 = 0; x2 < width; x2++) {
                        pixelBuf3[((height - y2) - 1) * width + x2] = pixelBuf[x2];
                    }
                }
                img = Image.createRGBImage(pixelBuf3, width, height, true);
                break;

            default:
                break;
        }
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Walks the running totals of categoryCounts: for id 11 the totals are 7, 10, 13, and 13 is
     * the first above 11, so category 2. Ids of 35 or more give -1.
     */
    public final int findItemCategory(int itemId) {
        int itemsUpToCategory = 0;
        for (int i = 0; i < categoryCounts.length; i++) {
            if ((itemsUpToCategory += categoryCounts[i]) > itemId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Type 0 builds the 5×3 bag grid on the right, with itemSlotQualities as its marks. Any other
     * type builds the shop grid on the left, where -1 ids leave empty cells.
     */
    private ItemGrid createItemGrid(int gridType) {
        ItemGrid menu;
        if (gridType == 0) {
            (menu = new ItemGrid(imagesFromIds(itemSlotIds), screenWidth / 2 + 2, 32, 5, 3)).colorCodes = itemSlotQualities;
        } else {
            menu = new ItemGrid(imagesFromIds(shopItemIds), screenWidth / 2 - 62, 32, 5, 3);
        }
        menu.cellWidth = 17;
        menu.cellHeight = 17;
        menu.inset = 1;
        menu.filled = false;
        menu.autoCenter = false;
        menu.focus();
        menu.wrap = true;
        menu.reset();
        return menu;
    }

    /**
     * Seven-cell grid laid over the portrait with one hand-placed rectangle per equipment slot; it
     * takes equipSlotQualities as its colour codes.
     */
    private ItemGrid createEquipGrid() {
        ItemGrid bar;
        (bar = new ItemGrid(imagesFromIds(equipSlotIds), 0, 0, equipSlotCount, 1)).colorCodes = equipSlotQualities;
        bar.setCellBounds(equipX, equipY, equipWidth, equipHeight);
        bar.filled = false;
        bar.autoCenter = false;
        bar.setVisible(true);
        bar.wrap = true;
        bar.pulseHighlight = true;
        bar.reset();
        return bar;
    }

    /**
     * Null for negative ids; any other id must be below itemIcons.length, so itemIcons has to be
     * loaded first, as openInventory does.
     */
    private Image[] imagesFromIds(byte[] ids) {
        Image[] images = new Image[ids.length];
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] >= 0) {
                images[i] = itemIcons[ids[i]];
            }
        }
        return images;
    }

    /**
     * Draws the text four times offset by one pixel in outlineColor, then once on top in
     * textColor.
     */
    public static final void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int textColor) {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(textColor);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Cuts source into cellWidth × cellHeight cells in row-major order and turns opaque white
     * pixels (-1) transparent. With cellIndex ≥ 0 it returns a one-element array holding only that
     * cell.
     */
    public static final Image[] splitImageGrid(Image source, int cellWidth, int cellHeight, int cellIndex) {
        // offset runs negative so the whole source is drawn shifted onto each cell
        int offset = 0;
        int columns = source.getWidth() / cellWidth;
        int rows = source.getHeight() / cellHeight;
        Image[] cells = new Image[columns * rows];
        for (int i = 0; i < columns * rows; i++) {
            cells[i] = Image.createImage(cellWidth, cellHeight);
            // With offset = -cellWidth·i, Java's remainder and truncating division give the
            // negated column and row: width 32, cell 8, i = 5 gives offset -40, srcX -8 and srcY
            // -cellHeight, i.e. column 1, row 1.
            int srcX = offset % source.getWidth();
            int srcY = offset / source.getWidth() * cellHeight;
            if (cellIndex >= 0 && cellIndex == i) {
                Image[] single;
                (single = new Image[1])[0] = Image.createImage(cellWidth, cellHeight);
                single[0].getGraphics().drawImage(source, srcX, srcY, Graphics.TOP | Graphics.LEFT);
                int[] rgb = new int[cellWidth * cellHeight];
                single[0].getRGB(rgb, 0, cellWidth, 0, 0, cellWidth, cellHeight);
                for (int k = 0; k < rgb.length; k++) {
                    if (rgb[k] == -1) {
                        rgb[k] = 0;
                    }
                }
                single[0] = Image.createRGBImage(rgb, cellWidth, cellHeight, true);
                return single;
            }
            cells[i].getGraphics().drawImage(source, srcX, srcY, Graphics.TOP | Graphics.LEFT);
            int[] rgb = new int[cellWidth * cellHeight];
            cells[i].getRGB(rgb, 0, cellWidth, 0, 0, cellWidth, cellHeight);
            for (int k = 0; k < rgb.length; k++) {
                if (rgb[k] == -1) {
                    rgb[k] = 0;
                }
            }
            cells[i] = Image.createRGBImage(rgb, cellWidth, cellHeight, true);
            offset -= cellWidth;
        }
        System.gc();
        return cells;
    }

    /**
     * Breaks text into lines for smallFont: a line ends at each newline or at the character that
     * brings its width to maxWidth, and that character starts the next line with the width count
     * back at 0. A newline is appended first so the last line is always emitted; an empty string
     * gives one empty line.
     */
    public static final String[] wrapText(String text, int maxWidth) {
        int lineStart = 0;
        int lineWidth = 0;
        Vector lines = new Vector();
        String str = new StringBuffer().append(text).append('\n').toString();
        for (int i = 0; i < str.length(); i++) {
            if ((lineWidth += smallFont.charWidth(str.charAt(i))) >= maxWidth || str.charAt(i) == '\n') {
                lines.addElement(new String(str.substring(lineStart, i)));
                lineStart = i;
                if (str.charAt(i) == '\n') {
                    lineStart++;
                }
                lineWidth = 0;
            }
        }
        String[] result = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    /**
     * The order of steps matters. The player must exist before getNextLevelExp reads its level,
     * and the name tables must be loaded before skillLevels is sized from them. The bag has 30
     * slots. A new game starts with skills 0 and 2 at level 1 and skill 2 equipped.
     */
    public final void loadGame(boolean fromSave) {
        showNotice("");
        actorData = mainPak.getData("/x.spr");
        player = new Tower(0, 0);
        player.side = 1;
        nextLevelExp = getNextLevelExp();
        hudBarImage = mainPak.getImage("/bar.i");
        healthBarImages = splitImageGrid(mainPak.getImage("/q.i"), healthBarWidth, healthBarHeight, -1);
        armorData = mainPak.getData("/arm.g");
        // Record count from the 2-byte big-endian header: bytes 0x00, 0x23 give 35.
        int armorCount = armorData[0] << 8 | (armorData[1] & 0xFF);
        armorNames = new String[armorCount];
        armorDescriptions = new String[armorCount];
        loadNameTable("/arm.ini", armorCount, armorNames, armorDescriptions);
        skillData = mainPak.getData("/sk.g");
        int skillCount = skillData[0] << 8 | (skillData[1] & 0xFF);
        skillNames = new String[skillCount];
        skillDescriptions = new String[skillCount];
        loadNameTable("/sk.ini", skillCount, skillNames, skillDescriptions);
        viewOffsetY = 0;
        viewOffsetX = 0;
        checkpointPhase = -1;
        checkpointY = -1;
        checkpointX = -1;
        skillLevels = new byte[skillNames.length];
        itemSlotIds = new byte[30];
        itemSlotQualities = new byte[30];
        for (int i = 0; i < itemSlotIds.length; i++) {
            itemSlotIds[i] = -1;
            itemSlotQualities[i] = 0;
        }
        for (int i = 0; i < equipSlotIds.length; i++) {
            equipSlotIds[i] = -1;
            equipSlotQualities[i] = 0;
        }
        for (int i = 1; i < skillNames.length; i++) {
            skillLevels[i] = 0;
        }
        skillLevels[0] = 1;
        skillLevels[2] = 1;
        equippedSkill = 2;
        // State 13 shows the loading transition while runScript executes /var.s synchronously,
        // which creates the quest variables that the save below refers to by index.
        state = 13;
        refresh();
        runScript();

        if (fromSave) {
            try {
                RecordStore saveStore;
                // With no record in the slot store the method only sets queue mode and returns.
                if ((saveStore = RecordStore.openRecordStore(new StringBuffer().append("S").append(saveSlot).toString(), true)).getNumRecords() <= 0) {
                    scriptMode = 3;
                    saveStore.closeRecordStore();
                    return;
                }
                // Mode 5 keeps stepScript from running lines while loading; the queue is emptied
                // and loadedMapName reset so the M line queued below really reopens the map pack.
                scriptMode = 5;
                scriptLines.removeAllElements();
                loadedMapName = " ";
                showNotice("");
                refresh();
                byte[] bytes = saveStore.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                DataInputStream dis;
                // fields come in the order saveGame writes them
                short questCount = (dis = new DataInputStream(bais)).readShort();
                for (int i = 0; i < questCount; i++) {
                    LabelCount quest;
                    (quest = (LabelCount) quests.elementAt(i)).value = dis.readInt();
                }
                viewOffsetX = dis.readShort();
                viewOffsetY = dis.readShort();
                player.level = dis.readShort();
                player.exp = dis.readInt();
                player.gold = dis.readInt();
                nextLevelExp = dis.readInt();
                player.hp = dis.readInt();
                player.maxHp = dis.readInt();
                player.mana = dis.readInt();
                player.maxMana = dis.readInt();
                player.attack = dis.readInt();
                player.defense = dis.readInt();
                player.posX = dis.readShort();
                player.posY = dis.readShort();
                player.offsetX = dis.readShort();
                player.offsetY = dis.readShort();
                player.direction = dis.readByte();
                player.stamina = dis.readInt();
                player.maxStamina = dis.readInt();
                player.statPoints = dis.readShort();
                player.skillPoints = dis.readShort();
                player.strength = dis.readShort();
                player.agility = dis.readShort();
                player.vitality = dis.readShort();
                player.energy = dis.readShort();
                player.hitRate = dis.readByte();
                checkpointPhase = dis.readByte();
                equippedSkill = dis.readByte();
                for (int i = 0; i < skillLevels.length; i++) {
                    skillLevels[i] = dis.readByte();
                }
                for (int i = 0; i < itemSlotIds.length; i++) {
                    itemSlotIds[i] = dis.readByte();
                    itemSlotQualities[i] = dis.readByte();
                }
                for (int i = 0; i < equipSlotIds.length; i++) {
                    equipSlotIds[i] = dis.readByte();
                    equipSlotQualities[i] = dis.readByte();
                }
                byte[] mapNameBytes = new byte[dis.readByte()];
                dis.read(mapNameBytes);
                mapName = new String(mapNameBytes);
                byte[] scriptNameBytes = new byte[dis.readByte()];
                dis.read(scriptNameBytes);
                String scriptName = new String(scriptNameBytes);
                // The saved camera and positions are set aside because the M and 6 lines queued
                // below reload the map, and loadMap resets the player; finishScriptEvent puts them
                // back once the script ends.
                savedViewX = viewOffsetX;
                savedViewY = viewOffsetY;
                savedPlayerX = player.posX;
                savedPlayerY = player.posY;
                savedOffsetX = player.offsetX;
                savedOffsetY = player.offsetY;
                savedDirection = player.direction;
                checkpointX = dis.readShort();
                checkpointY = dis.readShort();
                checkpointPhase = dis.readByte();
                byte[] checkpointMapBytes = new byte[dis.readByte()];
                dis.read(checkpointMapBytes);
                checkpointMap = new String(checkpointMapBytes);
                byte[] checkpointScriptBytes = new byte[dis.readByte()];
                dis.read(checkpointScriptBytes);
                checkpointScript = new String(checkpointScriptBytes);
                scriptLineIndex = 0;
                // Queued after scriptLineIndex is reset, so the next ticks run M (changeMap to the
                // saved pack) and then 6 (start the saved script).
                queueScriptLine(new StringBuffer().append("M").append(mapName).toString());
                queueScriptLine(new StringBuffer().append("6").append(scriptName).toString());
                dis.close();
                saveStore.closeRecordStore();
            } catch (Exception e1) {}
            System.gc();
            // Both paths end in mode 3 so run's stepScript starts the queued lines.
            scriptMode = 3;
        } else {
            loadScript(commonPak, "/start.s");
            scriptMode = 3;
        }

        player.skill = equippedSkill;
        // Cell player.skill of the 12-pixel /mf.i sheet becomes the HUD skill icon.
        skillIcon = splitImageGrid(commonPak.getImage("/mf.i"), 12, 12, player.skill)[0];
    }

    /**
     * Parses a comma-separated list alternating name, description, name, description; field k goes
     * to names[k/2] when k is even and descs[k/2] when odd. Text after the last comma is dropped,
     * so the data must end with a comma: "A,a,B,b," fills names {A, B} and descs {a, b}.
     */
    private void loadNameTable(String path, int count, String[] names, String[] descs) {
        String data = mainPak.getString(path);
        int index = 0;
        int prevChar = 0;
        for (int i = 0; i < data.length(); i++) {
            if (data.charAt(i) == ',') {
                if (index % 2 == 0) {
                    names[index / 2] = new String(data.substring(prevChar, i));
                } else {
                    descs[index / 2] = new String(data.substring(prevChar, i));
                }
                index++;
                prevChar = i + 1;
            }
        }
    }

    /**
     * Rewrites the slot's name record as the name's first word plus the current level, then
     * serialises the state to record 1 of the slot store, adding the record on first save. The
     * field order is the read order in loadGame; changing one needs the same change in the other.
     * Errors are ignored, leaving the previous save.
     */
    public final void saveGame() {
        saveRecord(new StringBuffer().append(splitField(saveName, 1, " ")).append(" ").append(player.level).append("级").toString(), true, saveSlot);
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos;
            (dos = new DataOutputStream(baos)).writeShort(quests.size());
            for (int i = 0; i < quests.size(); i++) {
                dos.writeInt(((LabelCount) quests.elementAt(i)).value);
            }
            dos.writeShort(viewOffsetX);
            dos.writeShort(viewOffsetY);
            dos.writeShort(player.level);
            dos.writeInt(player.exp);
            dos.writeInt(player.gold);
            dos.writeInt(nextLevelExp);
            dos.writeInt(player.hp);
            dos.writeInt(player.maxHp);
            dos.writeInt(player.mana);
            dos.writeInt(player.maxMana);
            dos.writeInt(player.attack);
            dos.writeInt(player.defense);
            dos.writeShort(player.posX);
            dos.writeShort(player.posY);
            dos.writeShort(player.offsetX);
            dos.writeShort(player.offsetY);
            dos.writeByte(player.direction);
            dos.writeInt(player.stamina);
            dos.writeInt(player.maxStamina);
            dos.writeShort(player.statPoints);
            dos.writeShort(player.skillPoints);
            dos.writeShort(player.strength);
            dos.writeShort(player.agility);
            dos.writeShort(player.vitality);
            dos.writeShort(player.energy);
            dos.writeByte(player.hitRate);
            dos.writeByte(checkpointPhase);
            dos.writeByte(equippedSkill);
            for (int i = 0; i < skillLevels.length; i++) {
                dos.writeByte(skillLevels[i]);
            }
            for (int i = 0; i < itemSlotIds.length; i++) {
                dos.writeByte(itemSlotIds[i]);
                dos.writeByte(itemSlotQualities[i]);
            }
            for (int i = 0; i < equipSlotIds.length; i++) {
                dos.writeByte(equipSlotIds[i]);
                dos.writeByte(equipSlotQualities[i]);
            }
            // Strings are stored as a length byte (the char count) followed by getBytes();
            // currentMapName goes where loadGame reads the script name to start.
            dos.writeByte(mapName.length());
            dos.write(mapName.getBytes());
            dos.writeByte(currentMapName.length());
            dos.write(currentMapName.getBytes());
            dos.writeShort(checkpointX);
            dos.writeShort(checkpointY);
            dos.writeByte(checkpointPhase);
            dos.writeByte(checkpointMap.length());
            dos.write(checkpointMap.getBytes());
            dos.writeByte(checkpointScript.length());
            dos.write(checkpointScript.getBytes());
            RecordStore saveStore;
            if ((saveStore = RecordStore.openRecordStore(new StringBuffer().append("S").append(saveSlot).toString(), true)).getNumRecords() > 0) {
                saveStore.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
            } else {
                saveStore.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            }
            dos.close();
            saveStore.closeRecordStore();
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * Drops every actor as well as the cached sheets; callers such as loadMap re-add the player
     * afterwards.
     */
    public static final void clearResourceCache() {
        actors.removeAllElements();
        cachedNames = null;
        cachedImages = null;
        System.gc();
        cachedNames = new String[cacheSize];
        cachedImages = new Image[cacheSize][1];
        cacheCount = 0;
    }

    /**
     * Caches split sheets by name, at most cacheSize (6) distinct names between clears, with no
     * eviction.
     */
    public static final Image[] loadCachedImages(PakArchive pack, String name, int cellWidth, int cellHeight) {
        int index = -1;
        for (int i = 0; i < cacheCount; i++) {
            if (name.compareTo(cachedNames[i]) == 0) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            cachedNames[cacheCount] = name;
            cachedImages[cacheCount] = splitImageGrid(pack.getImage(name), cellWidth, cellHeight, -1);
            cacheCount++;
            return cachedImages[cacheCount - 1];
        }
        return cachedImages[index];
    }

    /**
     * True only when the store opens and holds at least one record; opening creates an empty store
     * when none exists.
     */
    private boolean hasSaveRecord(String storeName) {
        try {
            RecordStore rs;
            if ((rs = RecordStore.openRecordStore(storeName, true)).getNumRecords() <= 0) {
                rs.closeRecordStore();
                return false;
            }
            rs.closeRecordStore();
            return true;
        } catch (Exception e1) {
            return false;
        }
    }

    /**
     * Thresholds for levels 0-2 are fixed (100, 400, 1000); beyond that the value grows from the
     * stored nextLevelExp by a factor that shrinks with level, and exp is cumulative. levelUp
     * stores the result before raising the level, so the stored value is the threshold just
     * passed: at level 3 with 1000 stored, the next threshold is 1000·200/105 = 1904; after that
     * level-up 1904 is stored and level 4 needs 1904·190/105 = 3445.
     */
    public final int getNextLevelExp() {
        if (player.level == 0) {
            return 100;
        }
        if (player.level == 1) {
            return 400;
        }
        if (player.level == 2) {
            return 1000;
        }
        if (player.level > 2 && player.level < 7) {
            return nextLevelExp * (200 - (player.level - 3) * 10) / 105;
        }
        // Bands: levels 7-10 use (170 - 8·(level-6))/105, 11-19 use (150 - 5·(level-10))/102,
        // 20-29 use (130 - 2·(level-19))/105, and 30 or above add 2%.
        if (player.level >= 7 && player.level <= 10) {
            return nextLevelExp * (170 - (player.level - 6) * 8) / 105;
        }
        if (player.level >= 11 && player.level < 20) {
            return nextLevelExp * (150 - (player.level - 10) * 5) / 102;
        }
        if (player.level >= 20 && player.level < 30) {
            return nextLevelExp * (130 - (player.level - 19) * 2) / 105;
        }
        return nextLevelExp * 102 / 100;
    }

    /**
     * Computes the next threshold at the old level, then raises max HP and mana by 3% and max
     * stamina by 5% and refills all three, grants 5 stat points and 1 skill point, plays the level
     * tune and saves. Example: max HP 200 becomes 206.
     */
    public final void levelUp() {
        nextLevelExp = getNextLevelExp();
        player.maxHp = player.maxHp * 103 / 100;
        player.hp = player.maxHp;
        player.maxMana = player.maxMana * 103 / 100;
        player.mana = player.maxMana;
        player.maxStamina = player.maxStamina * 105 / 100;
        player.stamina = player.maxStamina;
        player.statPoints += 5;
        player.skillPoints++;
        player.level++;
        if (player.hitRate > 100) {
            player.hitRate = 100;
        }
        playMusic("/l.mid");
        saveGame();
    }

    /**
     * Always enters the loading state and records the pack for startScript; the pack is reopened
     * only when it differs from the loaded one, after effects, tiles, actors and the image cache
     * are freed.
     */
    public final void changeMap(String mapName) {
        state = 13;
        this.pendingMapName = mapName;
        if (loadedMapName.compareTo(mapName) == 0) {
            return;
        }
        clearEffects();
        clearResourceCache();
        mainPak = null;
        System.gc();
        loadedMapName = mapName;
        mainPak = new PakArchive(mapName, true);
    }

    /**
     * First tile column under the camera; viewOffsetX is 0 or negative, so -40 with 16-pixel tiles
     * gives column 2.
     */
    public final int getViewColumn() {
        if (tileWidth <= 0) {
            return 0;
        }
        return Math.abs(viewOffsetX) / tileWidth;
    }

    public final int getViewRow() {
        if (tileHeight <= 0) {
            return 0;
        }
        return Math.abs(viewOffsetY) / tileHeight;
    }

    /**
     * Columns to draw: one extra to cover a partly visible tile, except when the map's right edge
     * sits exactly on the screen edge. With 16-pixel tiles on 176 pixels that is 11 or 12.
     */
    public final int tileSpanX() {
        if (mapColumns * tileWidth + viewOffsetX == screenWidth) {
            return viewColumns;
        }
        return viewColumns + 1;
    }

    public final int tileSpanY() {
        if (mapRows * tileHeight + viewOffsetY == screenHeight) {
            return viewRows;
        }
        return viewRows + 1;
    }

    /**
     * Cells are stored row-major from byte 4, two bytes per cell (one per layer); the absolute
     * value strips the not-walkable sign.
     */
    public final byte tileAt(int x, int y, int layer) {
        return cellByte((mapColumns * y) + x, layer);
    }

    public final byte cellByte(int index, int layer) {
        return (byte) Math.abs(mapData[(index * 2) + layer + 4]);
    }

    public final byte readMapByte() {
        byte b = mapData[mapReadPos];
        mapReadPos++;
        return b;
    }

    /**
     * Resets camera, actor list (only the reset player remains) and cache, then parses mapPath
     * from mainPak: header, cell data skipped and later read in place, triggers of 2-byte cell
     * index, length byte and name bytes, and the spawn tile. Scripts are held (mode 4) meanwhile.
     * View size in tiles follows from tile size, e.g. 176/16 = 11 columns.
     */
    public final boolean loadMap(String mapPath, String tileset) {
        scriptMode = 4;
        viewOffsetY = 0;
        viewOffsetX = 0;
        // Records the script being run, which is the one that issued this load.
        currentMapName = currentScriptName;
        triggerScripts = null;
        clearResourceCache();
        System.gc();
        actorCounter = 0;
        actors.addElement(player);
        player.reset();
        mapReadPos = 0;
        mapData = mainPak.getData(mapPath);
        mapColumns = readMapByte();
        mapRows = readMapByte();
        tileWidth = readMapByte();
        tileHeight = readMapByte();
        // Cell data is not copied; tileAt and isWalkable index mapData directly.
        mapReadPos += mapColumns * mapRows * layerCount;
        byte count = readMapByte();
        triggerScripts = new String[count];
        triggerCells = new int[count];
        for (int i = 0; i < count; i++) {
            int cell = readMapByte() << 8 | (readMapByte() & 0xFF);
            byte nameLength = readMapByte();
            triggerCells[i] = cell;
            String script = new String(mapData, mapReadPos, nameLength);
            mapReadPos += nameLength;
            triggerScripts[i] = script;
        }
        spawnTile = readMapByte();
        loadTileImages(tileset);
        tilesetPath = tileset;
        viewColumns = screenWidth / tileWidth;
        viewRows = screenHeight / tileHeight;
        scriptMode = 3;
        return true;
    }

    /**
     * Also drops tileImages so a following split can reuse the memory.
     */
    public final void clearEffects() {
        effects.removeAllElements();
        tileImages = null;
        System.gc();
    }

    public final void loadTileImages(String tileset) {
        System.gc();
        clearEffects();
        tileImages = splitImageGrid(mainPak.getImage(tileset), tileWidth, tileHeight, -1);
        System.gc();
    }

    /**
     * Index of the first trigger whose cell matches and whose script is set, else -1.
     */
    public final int findTrigger(int cell) {
        for (int i = 0; i < triggerCells.length; i++) {
            if (cell == triggerCells[i] && triggerScripts[i] != null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Left soft key (-6), select (-5) or the 5 key count as action.
     */
    public static final boolean isActionKey(int keyCode) {
        if (keyCode != -6 && keyCode != KEY_NUM5 && keyCode != -5) {
            return false;
        }
        return true;
    }

    /**
     * Key -11 quits from any state. Otherwise the key is routed by state: movement, skills and
     * menus in play (11), and navigation of whichever ItemGrid the current state shows.
     */
    public final void keyPressed(int keyCode) {
        System.out.println(new StringBuffer().append("keyCode = ").append(keyCode).toString());
        if (paused) {
            return;
        }
        if (keyCode == -11) {
            state = -1;
            GameMidlet.exit();
            return;
        }
        switch (state) {
            case 11:
                switch (keyCode) {
                    case -7: {
                        // The pause menu gets a copy of the labels because updateSoundLabel
                        // rewrites item 1.
                        String[] pauseEntries = new String[pauseMenuItems.length];
                        for (int i = 0; i < pauseMenuItems.length; i++) {
                            pauseEntries[i] = pauseMenuItems[i];
                        }
                        pauseMenu = new ItemGrid(null, pauseEntries, 22, 12, pauseMenuItems.length, 1, 86);
                        updateSoundLabel();
                        pauseMenu.centerVertically();
                        pauseMenu.focus();
                        pauseMenu.setVisible(true);
                        state = 18;
                        break;
                    }
                    case -6: {
                        // Game menu: four 16-pixel icons from /i.i in one column, with the
                        // menuTabs labels as badges.
                        Image[] menuIcons = splitImageGrid(commonPak.getImage("/i.i"), 16, 16, -1);
                        mainMenu = new ItemGrid(menuIcons, 40, 165, 1, 4);
                        mainMenu.reset();
                        mainMenu.cellWidth = 18;
                        mainMenu.cellHeight = 18;
                        mainMenu.badges = menuTabs;
                        mainMenu.focus();
                        state = 16;
                        break;
                    }
                    case -5:
                    case KEY_NUM5: {
                        // An action starts only while busy is 0. Talking to an actor that
                        // blocks the way, when no script runs, takes priority over casting.
                        if (player.busy == 0) {
                            if (!canMove(player) && !scriptBlocked && scriptMode == 5 && !blocked && findActor(targetActorId) != null
                                    && blockedTile >= 0 && blockedTile < mapColumns * mapRows) {
                                if (findActor(targetActorId).talkScript != null) {
                                    loadScript(mainPak, findActor(targetActorId).talkScript);
                                }
                                scriptMode = 3;
                                break;
                            }
                            if (!scriptBlocked && getSkillStat(player.skill, 1) != 0) {
                                player.showMessage("这边不行", 500);
                                break;
                            }
                            // Healing skills apply their value at once when mana covers the cost
                            // (stat 5): effect 1 restores HP, effect 4 restores HP, mana and
                            // stamina, each capped. The action itself starts in either case with
                            // stat 9 as its parameter; mana is not changed in this method.
                            if (player.skill >= 0) {
                                int effect = getSkillStat(player.skill, 8);
                                int val = getSkillDamage(player.skill);
                                if (player.mana >= getSkillStat(player.skill, 5)) {
                                    switch (effect) {
                                        case 1:
                                            addHp(val);
                                            break;
                                        case 4:
                                            addHp(val);
                                            addMana(val);
                                            addStamina(val);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                player.performAction((byte) 3, getSkillStat(player.skill, 9));
                            }
                        }
                        return;
                    }
                    case -4:
                    case KEY_NUM6:
                        keyRight = true;
                        break;
                    case -3:
                    case KEY_NUM4:
                        keyLeft = true;
                        break;
                    case -2:
                    case KEY_NUM8:
                        keyDown = true;
                        break;
                    case -1:
                    case KEY_NUM2:
                        keyUp = true;
                        break;
                    case KEY_POUND:
                        openInventory();
                        break;
                    case KEY_STAR:
                        // cycle to the next learned skill
                        for (int si = 0; si < skillLevels.length; si++) {
                            // Starting after the current skill, it wraps past the end and stops at
                            // the first skill with level above 0; after a full lap with none found
                            // it is back on the starting index.
                            equippedSkill++;
                            if (equippedSkill >= skillLevels.length) {
                                equippedSkill = 0;
                            }
                            if (skillLevels[equippedSkill] > 0) {
                                break;
                            }
                        }
                        player.skill = equippedSkill;
                        // Only the new skill's icon is cut; infoTicks 0 shows its name for 20
                        // ticks.
                        skillIcon = splitImageGrid(commonPak.getImage("/mf.i"), 12, 12, player.skill)[0];
                        infoTicks = 0;
                        break;
                    // Reopens the current map pack if needed and restarts the script that loaded
                    // it, which rebuilds the map and its actors.
                    case KEY_NUM0:
                        changeMap(mapName);
                        loadScript(mainPak, currentMapName);
                        refresh();
                        break;
                    // Corner keys set two flags at once, which handleMovementKeys turns into the
                    // diagonal directions 5-8.
                    case KEY_NUM1:
                        keyUp = true;
                        keyLeft = true;
                        break;
                    case KEY_NUM3:
                        keyUp = true;
                        keyRight = true;
                        break;
                    case KEY_NUM7:
                        keyDown = true;
                        keyLeft = true;
                        break;
                    case KEY_NUM9:
                        keyDown = true;
                        keyRight = true;
                        break;
                    default:
                        break;
                }
                // Moves once immediately so a quick tap still moves; idleTicks counts from here.
                handleMovementKeys();
                idleTicks = 0;
                return;

            // State 12 returns to play on any key.
            case 12:
                scriptMode = 3;
                state = 11;
                return;

            case 14:
                closeDialog();
                return;

            case 16:
                mainMenu.handleKey(keyCode);
                if (keyCode == -7) {
                    mainMenu = null;
                    state = 11;
                    return;
                }
                break;

            // The stats screen shows 7 rows from row 0, or 3 rows from row 7 with the attribute
            // list below. Points are spent only in the 3-row view, with -4 or 5; the left soft key
            // toggles the views, the right soft key frees both lists and reloads the tileset.
            case 17:
                if (statsMenu.visibleRows == 3) {
                    if (keyCode == -1 || keyCode == -2) {
                        pointsMenu.handleKey(keyCode);
                    }
                    if (keyCode == -4 || keyCode == KEY_NUM5) {
                        onMenuAction(pointsMenu, 0, pointsMenu.getSelected());
                    }
                }
                if (keyCode == -6) {
                    if (statsMenu.visibleRows == 7) {
                        statsMenu.visibleRows = 3;
                        statsMenu.scrollRow = 7;
                        pointsMenu.focus();
                        return;
                    }
                    statsMenu.visibleRows = 7;
                    statsMenu.scrollRow = 0;
                    statsMenu.focus();
                    return;
                }
                if (keyCode == -7) {
                    statsMenu = null;
                    pointsMenu = null;
                    loadTileImages(tilesetPath);
                    state = 11;
                    return;
                }
                break;

            case 18:
                pauseMenu.handleKey(keyCode);
                if (keyCode == -7) {
                    pauseMenu = null;
                    state = 11;
                    return;
                }
                break;

            // Inventory and shop. An open confirm dialog takes every key; its right soft key
            // closes it and returns focus to the grid that opened it.
            case 24:
                if (confirmMenu != null) {
                    confirmMenu.handleKey(keyCode);
                    if (keyCode == -7) {
                        if (confirmMenu.items.equals(itemUseOptions)) {
                            itemMenu.focus();
                        } else if (confirmMenu.items.equals(unequipOptions)) {
                            equipMenu.focus();
                        } else if (confirmMenu.items.equals(buyOptions)) {
                            shopMenu.focus();
                        } else if (confirmMenu.items.equals(sellOptions)) {
                            itemMenu.focus();
                        }
                        confirmMenu = null;
                        return;
                    }
                    break;
                }
                if (!shopMode) {
                    // In play, -4 moves focus from the equipment cells to the bag.
                    if (equipMenu.hasFocus()) {
                        if (keyCode == -4) {
                            itemMenu.focus();
                        }
                        equipMenu.handleKey(keyCode);
                    }
                } else if (shopMenu.hasFocus()) {
                    shopMenu.handleKey(keyCode);
                }
                if (itemMenu.hasFocus()) {
                    if (keyCode == KEY_POUND) {
                        // sort the bag by item id, empty slots last
                        for (int i = 0; i < itemSlotIds.length; i++) {
                            if (itemSlotIds[i] == -1) {
                                itemSlotIds[i] = 127;
                            }
                        }
                        for (int si = 0; si < itemSlotIds.length - 1; si++) {
                            byte min = itemSlotIds[si];
                            byte tempQuality = itemSlotQualities[si];
                            int index = si;
                            for (int q = si + 1; q < itemSlotIds.length; q++) {
                                if (itemSlotIds[q] < min) {
                                    min = itemSlotIds[q];
                                    index = q;
                                    tempQuality = itemSlotQualities[q];
                                }
                            }
                            itemSlotQualities[index] = itemSlotQualities[si];
                            itemSlotQualities[si] = tempQuality;
                            itemSlotIds[index] = itemSlotIds[si];
                            itemSlotIds[si] = min;
                        }
                        for (int i = 0; i < itemSlotIds.length; i++) {
                            if (itemSlotIds[i] == 127) {
                                itemSlotIds[i] = -1;
                            }
                        }
                        itemMenu = createItemGrid(0);
                    }
                    itemMenu.handleKey(keyCode);
                }
                // Leaving frees portrait, grids and icons, clears shop mode and reloads the
                // tileset.
                if (keyCode == -7) {
                    playerPortrait = null;
                    itemMenu = null;
                    equipMenu = null;
                    shopMenu = null;
                    itemIcons = null;
                    shopMode = false;
                    System.gc();
                    loadTileImages(tilesetPath);
                    state = 11;
                    return;
                }
                break;

            case 28:
                // With the detail box open, an action key spends one skill point when the first
                // option is the can-upgrade label; a level of -1 is lifted to 0 first so the skill
                // reaches level 1. The box is then rebuilt.
                if (skillDetailMenu != null) {
                    if (isActionKey(keyCode)) {
                        if (player.skillPoints > 0 && skillDetailMenu.items[0].compareTo(skillUpgradeLabels[0]) == 0) {
                            player.skillPoints--;
                            if (skillLevels[skillMenu.getSelected()] == -1) {
                                skillLevels[skillMenu.getSelected()]++;
                            }
                            skillLevels[skillMenu.getSelected()]++;
                            showSkillDetail();
                            return;
                        }
                        break;
                    }
                    // Closing the detail box rebuilds the tree and restores the cursor.
                    if (keyCode == -7) {
                        skillDetailMenu = null;
                        int lastFocus = skillMenu.getSelected();
                        createSkillTree();
                        skillMenu.cursor = lastFocus;
                        skillMenu.focus();
                        return;
                    }
                    break;
                }
                if (isActionKey(keyCode)) {
                    skillMenu.handleKey(keyCode);
                }
                // Up and down go to the grid's own navigation at the end. Every other key moves
                // along skillOrder: position is where the selected skill sits, and left and right
                // step by one without wrapping. Example: skill 0 sits at position 1, so left
                // selects skill 2.
                if (keyCode != -1 && keyCode != -2 && keyCode != KEY_NUM2 && keyCode != KEY_NUM8) {
                    int position = 0;
                    for (int si = 0; si < skillOrder.length; si++) {
                        if (skillOrder[si] == skillMenu.getSelected()) {
                            position = si;
                        }
                    }
                    if ((keyCode == -3 || keyCode == KEY_NUM4) && position > 0) {
                        position--;
                    }
                    if ((keyCode == -4 || keyCode == KEY_NUM6) && position < skillOrder.length - 1) {
                        position++;
                    }
                    skillMenu.cursor = skillOrder[position];
                    // The right soft key leaves the tree, freeing its images and reloading the
                    // tileset.
                    if (keyCode == -7) {
                        skillMenu = null;
                        skillBackground = null;
                        skillShadeImage = null;
                        System.gc();
                        loadTileImages(tilesetPath);
                        state = 11;
                    }
                    return;
                }
                skillMenu.handleKey(keyCode);
                return;

            case 38:
                saveSlotMenu.handleKey(keyCode);
                if (keyCode == -7) {
                    saveSlotMenu = null;
                    state = 104;
                    return;
                }
                break;

            // Any key on the title screen builds the title menu and moves to 104.
            case 101:
                titleMenu = new ItemGrid(null, mainMenuItems, 23, 22, mainMenuItems.length, 1, 80);
                titleMenu.textAlign = 1;
                titleMenu.centerVertically();
                state = 104;
                repaint();
                return;

            // Help or about text: an action key or the right soft key goes back to the title menu.
            case 102:
                helpMenu.handleKey(keyCode);
                if (isActionKey(keyCode)) {
                    titleMenu.focus();
                    state = 104;
                }
                if (keyCode == -7) {
                    helpMenu = null;
                    state = 104;
                }
                repaint();
                break;

            case 104:
                titleMenu.handleKey(keyCode);
                mainMenuChoice = titleMenu.getSelected();
                switch (keyCode) {
                    case -7:
                        state = 101;
                        break;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        switch (mainMenuChoice) {
                            case 0:
                                showSaveSlots();
                                state = 38;
                                break;
                            case 1:
                            case 2: {
                                // Help (1) and about (2) show introTexts[choice - 1] wrapped to
                                // the screen width less 20, 11 lines at a time.
                                String[] lines = wrapText(introTexts[mainMenuChoice - 1], screenWidth - 20);
                                helpMenu = new ItemGrid(null, lines, -2, 5, 11, 1, screenWidth);
                                helpMenu.interactive = false;
                                helpMenu.textColor = 16777215;
                                helpMenu.filled = false;
                                helpMenu.clipped = true;
                                state = 102;
                                break;
                            }
                            case 3:
                                state = -1;
                                GameMidlet.exit();
                                return;
                            default:
                                break;
                        }
                        if (state != -1) {
                            repaint();
                            serviceRepaints();
                        }
                        break;
                    default:
                        break;
                }
                return;

            default:
                break;
        }
    }

    /**
     * Lists the new-character entry followed by every name in RLS, record i at index i, with at
     * most 4 rows visible at once. A read error stops the listing.
     */
    private void showSaveSlots() {
        String[] slots = new String[1];
        slots[0] = "新建角色";
        try {
            RecordStore saveStore;
            if ((saveStore = RecordStore.openRecordStore("RLS", true)).getNumRecords() > 0) {
                slots = new String[saveStore.getNumRecords() + 1];
                slots[0] = "新建角色";
                for (int i = 0; i < saveStore.getNumRecords(); i++) {
                    byte[] data = saveStore.getRecord(i + 1);
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    slots[i + 1] = new DataInputStream(bais).readUTF();
                }
            }
            saveStore.closeRecordStore();
        } catch (Exception e1) {}
        int num;
        if ((num = slots.length) > 4) {
            num = 4;
        }
        saveSlotMenu = new ItemGrid("选择角色", slots, 0, 0, num, 1, screenWidth - 40);
        saveSlotMenu.textAlign = 1;
        saveSlotMenu.centerVertically();
        saveSlotMenu.focus();
    }

    /**
     * Any release clears every direction and the fire flag, so releasing one of two held keys
     * stops movement entirely.
     */
    protected final void keyReleased(int keyCode) {
        keyRight = false;
        keyLeft = false;
        keyDown = false;
        keyUp = false;
        keyFire = false;
        switch (keyCode) {
            case -4:
            case KEY_NUM6:
                keyRight = false;
                return;
            case -3:
            case KEY_NUM4:
                keyLeft = false;
                return;
            case -2:
            case KEY_NUM8:
                keyDown = false;
                return;
            case -1:
            case KEY_NUM2:
                keyUp = false;
                return;
            case KEY_STAR:
                keyFire = false;
                return;
            case KEY_NUM1:
                keyUp = false;
                keyLeft = false;
                return;
            case KEY_NUM3:
                keyUp = false;
                keyRight = false;
                return;
            case KEY_NUM7:
                keyDown = false;
                keyLeft = false;
                return;
            case KEY_NUM9:
                keyDown = false;
                keyRight = false;
                break;
            default:
                break;
        }
    }

    /**
     * base × (offset + r) / 100 with r = nextInt % range in -(range-1)..range-1, made
     * non-negative. For offset 60 and range 30 the factor runs 31-89%: base 100 yields 31 to 89.
     */
    private int randomPercent(int base, int offset, int range) {
        return Math.abs(base * (offset + random.nextInt() % range) / 100);
    }

    /**
     * Resolves contact for actor: a copy with doubled speed probes twice as far ahead, and canMove
     * on it sets targetActorId when another actor is in the way. On the player's side a 1-100 roll
     * within hitRate removes player.attack HP, killing at 0 or below. Otherwise the target's
     * attack minus defense (a third of the attack when that is not positive) hits the player on
     * about three calls in four, since nextInt % 2 is 0, 1 or -1 and only 1 misses.
     */
    public final void hitActor(Tower actor) {
        Tower attacker;
        (attacker = new Tower(actor)).speed = attacker.speed * 2;
        if (!canMove(attacker) && targetActorId > 0) {
            Tower enemy = findActor(targetActorId);
            if (attacker.side == 1 && targetActorId > 0) {
                if (enemy.attack > 0) {
                    enemy.showHealthBar();
                }
                if (Math.abs(random.nextInt() % 100) + 1 <= player.hitRate) {
                    enemy.hp -= player.attack;
                }
                if (enemy.hp <= 0) {
                    killActor(enemy, targetActorId);
                    return;
                }
            } else if (player.hp >= 0 && !blocked) {
                vibrate();
                int dmg;
                if ((dmg = enemy.attack - player.defense) <= 0) {
                    dmg = enemy.attack / 3;
                }
                if (random.nextInt() % 2 != 1) {
                    player.hp -= dmg;
                }
                checkGameOver();
            }
        }
    }

    /**
     * Death is HP below 0, not at 0. It runs /end.s, closes the game menu and keeps two thirds of
     * the gold, dividing first: 100 becomes 33·2 = 66.
     */
    public final void checkGameOver() {
        if (player.hp < 0) {
            loadScript(commonPak, "/end.s");
            mainMenu = null;
            player.gold = player.gold / 3 * 2;
        }
    }

    /**
     * Roll 0-9: 0-5 (60%) gives gold of 31-89% of the target's attack, 6 (10%) an item, 7-9
     * nothing extra. Every kill then grants maxHp / 2 experience, runs the target's death script,
     * adds a burst effect at its centre, frees the player to act, removes the actor and checks for
     * a level-up.
     */
    public final void killActor(Tower target, int actorId) {
        int roll = Math.abs(random.nextInt() % 10);
        int giveItem = 0;
        if (roll <= 5) {
            int goldGained = randomPercent(target.attack, 60, 30);
            player.gold += goldGained;
            infoTicks = 20;
            floatingText = new StringBuffer().append("得到：").append(goldGained).append("金币").toString();
        } else if (roll == 6) {
            int itemReady = 0;
            int index = 0;
            int type = 0;
            // pick a random drop no more than 3 levels above the player
            while (itemReady == 0) {
                type = Math.abs(random.nextInt() % categoryCounts.length);
                index = Math.abs(random.nextInt() % categoryCounts[type]);
                if (getArmorStat(categoryOffset(type, index), 3, 0) - player.level <= 3) {
                    itemReady = 1;
                }
            }
            playMusic("/g.mid");
            giveItem = 1;
            // addItem returns -1 when the bag is full, after its own message; the quality is then
            // not stored.
            int itemIndex = addItem((byte) categoryOffset(type, index), false);
            int qualityRoll = Math.abs(random.nextInt() % 100);
            int quality = 0;
            if (type != 0 && itemIndex >= 0) {
                // qualityRoll 61-74 gives quality 1, 76-84 quality 2, 86-91 quality 3, and 96-99
                // quality 4. Every other roll, and every category-0 item, stays at quality 0.
                if (qualityRoll > 60 && qualityRoll < 75) {
                    quality = 1;
                } else if (qualityRoll > 75 && qualityRoll < 85) {
                    quality = 2;
                } else if (qualityRoll > 85 && qualityRoll < 92) {
                    quality = 3;
                } else if (qualityRoll > 95 && qualityRoll < 100) {
                    quality = 4;
                }
                itemSlotQualities[itemIndex] = (byte) quality;
            }
            infoTicks = 20;
            floatingText = new StringBuffer().append("得到：").append(armorNames[categoryOffset(type, index)]).toString();
        }
        if (giveItem == 0) {
            playMusic("/w.mid");
        }
        player.exp += target.maxHp / 2;
        if (target != null) {
            loadScript(mainPak, target.deathScript);
        }
        target.skill = -1;
        Attack fx = new Attack((byte) 0, target, this, target.posX + target.width / 2, target.posY + target.height / 2);
        effects.addElement(fx);
        player.busy = 0;
        removeActor(actorId);
        // Only one level is gained per kill, even when the experience covers more.
        if (player.exp >= getNextLevelExp()) {
            levelUp();
            showDialog(new StringBuffer().append("升级至：").append(player.level).toString(), 500, false);
        }
    }

    /**
     * Inverse of findItemCategory: category 2, entry 1 is id 7 + 3 + 1 = 11.
     */
    private int categoryOffset(int category, int value) {
        int offset = 0;
        for (int i = 0; i < category; i++) {
            offset += categoryCounts[i];
        }
        return offset + value;
    }

    /**
     * Reads big-endian signed short statType of armor record armorIndex at index·20 + statType·2 +
     * 2 (the 2 skips the count header); armor 3, stat 2 is at 66. Multiplier is the quality code:
     * 1-4 scale by 105%, 118%, 120% and 150%, anything else leaves the value. Columns: 0 use
     * effect (5 checkpoint, 6 minimap), 1 zero to restore current values or non-zero to raise
     * maxima, 2 price, 3 level requirement, 4 HP, 5 mana, 6 attack, 7 defense, 8 hit rate, 9
     * stamina.
     */
    public static final int getArmorStat(int armorIndex, int statType, int multiplier) {
        int offset = armorIndex * armorFieldCount * armorFieldBytes + (statType * armorFieldBytes) + (1 * armorFieldBytes);
        int value = armorData[offset] << 8 | (armorData[offset + 1] & 0xFF);
        switch (multiplier) {
            case 1:
                return value * 105 / 100;
            case 2:
                return value * 118 / 100;
            case 3:
                return value * 120 / 100;
            case 4:
                return value * 150 / 100;
            default:
                return value;
        }
    }

    /**
     * Same record layout as getArmorStat, unscaled. Columns as used here: 1 type (2 adds skill
     * damage on the stats screen, non-zero can stop the action key), 2 prerequisite skill or 999,
     * 3 required level, 4 maximum level, 5 mana cost, 6 base value, 7 percent growth per level, 8
     * effect type, 9 action parameter.
     */
    public static final int getSkillStat(int skillIndex, int statType) {
        int offset = skillIndex * skillFieldCount * skillFieldBytes + (statType * skillFieldBytes) + (1 * skillFieldBytes);
        return skillData[offset] << 8 | (skillData[offset + 1] & 0xFF);
    }

    /**
     * Eight 12-pixel skill icons from /mf.i placed at skillX/skillY in 15-pixel cells; grid index
     * equals skill index.
     */
    private void createSkillTree() {
        Image[] cursors = splitImageGrid(commonPak.getImage("/mf.i"), 12, 12, -1);
        int[] sizes = new int[8];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = 15;
        }
        skillMenu = new ItemGrid(cursors, 0, 0, 8, 1);
        skillMenu.setCellBounds(skillX, skillY, sizes, sizes);
        skillMenu.reset();
        skillMenu.filled = false;
        skillMenu.pulseHighlight = true;
        skillMenu.setVisible(true);
        skillMenu.focus();
    }

    /**
     * Damage shows as 80%-120% of attack plus the skill's value for type-2 skills: attack 50 with
     * no skill bonus reads 40-60. The next-level figure comes from getNextLevelExp, the same
     * threshold killActor checks.
     */
    private String[] buildStatStrings() {
        String[] items = new String[statLabels.length];
        items[0] = new StringBuffer().append(statLabels[0]).append("：").append(player.level).toString();
        items[1] = new StringBuffer().append(statLabels[1]).append("：").append(player.exp).toString();
        items[2] = new StringBuffer().append(statLabels[2]).append("：").append(getNextLevelExp()).toString();
        items[3] = new StringBuffer().append(statLabels[3]).append("：").append(player.hp).append("/").append(player.maxHp).toString();
        items[4] = new StringBuffer().append(statLabels[4]).append("：").append(player.mana).append("/").append(player.maxMana).toString();
        items[5] = new StringBuffer().append(statLabels[5]).append("：").append(player.stamina).append("/").append(player.maxStamina).toString();
        int skillDamage = 0;
        if (getSkillStat(player.skill, 1) == 2) {
            skillDamage = getSkillDamage(player.skill);
        }
        items[6] = new StringBuffer().append(statLabels[6]).append("：").append(player.attack * 80 / 100 + skillDamage).append("-")
                .append(player.attack * 120 / 100 + skillDamage).toString();
        items[7] = new StringBuffer().append(statLabels[7]).append("：").append(player.defense).toString();
        items[8] = new StringBuffer().append(statLabels[8]).append("：").append(player.hitRate).append("%").toString();
        items[9] = new StringBuffer().append(statLabels[9]).append("：").append(player.statPoints).toString();
        return items;
    }

    private String[] buildAttributeStrings() {
        String[] items = new String[attributeNames.length];
        items[0] = new StringBuffer().append(attributeNames[0]).append(" - ").append(player.strength).toString();
        items[1] = new StringBuffer().append(attributeNames[1]).append(" - ").append(player.agility).toString();
        items[2] = new StringBuffer().append(attributeNames[2]).append(" - ").append(player.vitality).toString();
        items[3] = new StringBuffer().append(attributeNames[3]).append(" - ").append(player.energy).toString();
        return items;
    }

    /**
     * Passes through state 13 so a transition frame can show while the 16-pixel item icons are
     * cut; icons must exist before createItemGrid maps ids to them. The shop leaves out the
     * portrait and equipment grid.
     */
    private void openInventory() {
        state = 13;
        System.gc();
        itemIcons = splitImageGrid(commonPak.getImage("/a.i"), 16, 16, -1);
        if (!shopMode) {
            playerPortrait = commonPak.getImage("/p.i");
        }
        itemMenu = createItemGrid(0);
        if (!shopMode) {
            equipMenu = createEquipGrid();
        }
        state = 24;
    }

    /**
     * Handles actions of every ItemGrid, telling them apart by comparing sender with each menu
     * field; index carries grid codes, where -2 from the shop grid and -1 from the bag move focus
     * to the other grid.
     */
    public final void onMenuAction(Object sender, int index, int selected) {
        ItemGrid menu = (ItemGrid) sender;
        if (menu == mainMenu) {
            switch (selected) {
                case 0:
                    // Stats screen: 7 of the 10 stat lines visible at first, attribute list below
                    // them in the scrolled view.
                    statsMenu = new ItemGrid(null, buildStatStrings(), 30, 24, 7, 1, 120);
                    statsMenu.setVisible(true);
                    statsMenu.textColor = 16777215;
                    statsMenu.interactive = false;
                    statsMenu.filled = false;
                    pointsMenu = new ItemGrid(null, buildAttributeStrings(), 25, 80, 4, 1, 60);
                    pointsMenu.setVisible(true);
                    pointsMenu.filled = false;
                    state = 17;
                    break;
                case 1:
                    openInventory();
                    break;
                case 2:
                    skillBackground = commonPak.getImage("/sk.i");
                    createSkillTree();
                    skillShadeImage = commonPak.getImage("/mk.i");
                    state = 28;
                    break;
                case 3:
                    state = 11;
                    loadScript(commonPak, "/ms.s");
                    break;
                default:
                    break;
            }
            // The game menu is discarded whichever entry was chosen; openShop relies on this to
            // drop its placeholder menu.
            mainMenu.images = null;
            mainMenu = null;
            System.gc();
            return;
        }
        if (menu == pauseMenu) {
            switch (selected) {
                case 0:
                    // Save and quit: the dialog is painted once through refresh before saveGame
                    // runs, then the game returns to the title.
                    showDialog("正在保存数据...", 5000, false);
                    refresh();
                    saveGame();
                    resetToTitle();
                    break;
                case 1:
                    if (settings[0] == 1) {
                        setSoundEnabled(false);
                    } else {
                        setSoundEnabled(true);
                    }
                    updateSoundLabel();
                    break;
                case 2:
                    pauseMenu = null;
                    state = 11;
                    break;
                default:
                    break;
            }
            return;
        }
        // Spending one point raises the chosen attribute by 1 and scales its linked stats
        // (strength: attack ×1.03, 100 → 103); both lists are rebuilt to show the new values. With
        // no points left nothing happens.
        if (menu == pointsMenu && player.statPoints > 0) {
            switch (pointsMenu.getSelected()) {
                case 0:
                    player.attack = player.attack * 103 / 100;
                    player.strength++;
                    break;
                case 1:
                    player.defense = player.defense * 102 / 100;
                    if (player.hitRate < 100) {
                        player.hitRate++;
                    }
                    player.agility++;
                    break;
                case 2:
                    player.maxStamina = player.maxStamina * 104 / 100;
                    player.maxHp = player.maxHp * 104 / 100;
                    player.vitality++;
                    break;
                case 3:
                    player.maxMana = player.maxMana * 103 / 100;
                    player.energy++;
                    break;
                default:
                    break;
            }
            player.statPoints--;
            statsMenu.items = buildStatStrings();
            pointsMenu.items = buildAttributeStrings();
            return;
        }
        // Entry 0 opens the name form; any other entry loads that character, from the slot store
        // when it holds a record, else as a new game.
        if (menu == saveSlotMenu) {
            if (saveSlotMenu.getSelected() == 0) {
                Form form = new Form("新建角色");
                nameField = new TextField("输入玩家名字：", "", 10, TextField.ANY);
                form.append(nameField);
                form.addCommand(okCommand);
                form.addCommand(backCommand);
                form.setCommandListener(this);
                GameMidlet.display.setCurrent(form);
                dialogMode = 0;
                return;
            }
            saveSlot = saveSlotMenu.getSelected();
            loadedFromSave = hasSaveRecord(new StringBuffer().append("S").append(saveSlot).toString());
            saveName = saveSlotMenu.items[saveSlot];
            saveSlotMenu = null;
            backgroundImage = null;
            titleMenu = null;
            System.gc();
            loadGame(loadedFromSave);
            // State 99 has no case in run, paint or keyPressed; the queued script moves the game
            // on from it.
            state = 99;
            return;
        }
        if (menu == shopMenu) {
            if (index == -2) {
                itemMenu.focus();
                return;
            }
            // A buy dialog opens only on a cell holding an item.
            if (index >= 0 && shopItemIds[shopMenu.getSelected()] >= 0) {
                showItemConfirm(shopItemIds[shopMenu.getSelected()]);
                return;
            }
        } else if (menu == itemMenu) {
            if (index == -1) {
                if (!shopMode) {
                    equipMenu.focus();
                    return;
                }
                shopMenu.focus();
                return;
            }
            // A use or sell dialog opens only on a filled bag slot.
            if (index >= 0 && itemSlotIds[itemMenu.getSelected()] >= 0) {
                showItemConfirm(itemSlotIds[itemMenu.getSelected()]);
                return;
            }
        } else if (menu == equipMenu) {
            if (equipSlotIds[equipMenu.getSelected()] >= 0) {
                showItemConfirm(equipSlotIds[equipMenu.getSelected()]);
                return;
            }
        } else {
            if (menu == skillMenu) {
                showSkillDetail();
                return;
            }
            if (menu == confirmMenu) {
                switch (confirmMenu.getSelected()) {
                    case 0:
                        if (confirmMenu.items.equals(itemUseOptions)) {
                            int itemSlot = itemMenu.getSelected();
                            // The equipment slot is found from the item's category; category 0 has
                            // none, so those items are applied once and removed.
                            int slotIndex = findSlotIndex((byte) findItemCategory(itemSlotIds[itemSlot]));
                            byte itemId = itemSlotIds[itemSlot];
                            if (slotIndex < 0) {
                                // items without an equipment slot are used up
                                applyItemBonus(itemSlotIds[itemSlot], 1, itemSlot);
                                itemSlotIds[itemSlot] = -1;
                                itemMenu.images[itemSlot] = null;
                                itemSlotQualities[itemSlot] = 0;
                            } else if (player.level < getArmorStat(itemSlotIds[itemSlot], 3, 0)) {
                                showDialog("等级未达到", 1000, false);
                            } else {
                                byte oldItem = -1;
                                Image oldIcon = null;
                                byte oldQuality = 0;
                                if (equipSlotIds[slotIndex] > 0) {
                                    oldItem = equipSlotIds[slotIndex];
                                    oldIcon = equipMenu.images[slotIndex];
                                    oldQuality = equipSlotQualities[slotIndex];
                                    applyItemBonus(oldItem, -1, slotIndex);
                                }
                                equipSlotIds[slotIndex] = itemSlotIds[itemSlot];
                                equipMenu.images[slotIndex] = itemMenu.images[itemSlot];
                                equipSlotQualities[slotIndex] = itemSlotQualities[itemSlot];
                                applyItemBonus(itemSlotIds[itemSlot], 1, itemSlot);
                                if (oldItem >= 0) {
                                    itemSlotIds[itemSlot] = oldItem;
                                    itemSlotQualities[itemSlot] = oldQuality;
                                    itemMenu.images[itemSlot] = oldIcon;
                                } else {
                                    itemSlotIds[itemSlot] = -1;
                                    itemMenu.images[itemSlot] = null;
                                    itemSlotQualities[itemSlot] = 0;
                                }
                            }
                            confirmMenu = null;
                            itemMenu.focus();
                            // Use effects by stat 0: 5 records a checkpoint at the player's
                            // current tile, 6 shows the minimap; both close the inventory by
                            // simulating the right soft key.
                            if (getArmorStat(itemId, 0, 0) == 5) {
                                checkpointPhase = -1;
                                checkpointY = -1;
                                checkpointX = -1;
                                saveCheckpoint();
                                keyPressed(-7);
                            }
                            if (getArmorStat(itemId, 0, 0) == 6) {
                                minimapTimer = 0L;
                                keyPressed(-7);
                            }
                            return;
                        }
                        if (confirmMenu.items.equals(unequipOptions)) {
                            int slot = equipMenu.getSelected();
                            int freeSlot;
                            // Unequipping needs a free bag slot; when addItem finds none the item
                            // stays worn.
                            if ((freeSlot = addItem(equipSlotIds[slot], false)) >= 0) {
                                applyItemBonus(equipSlotIds[slot], -1, slot);
                                equipSlotIds[slot] = -1;
                                itemMenu.images[freeSlot] = equipMenu.images[slot];
                                equipMenu.images[slot] = null;
                                itemSlotQualities[freeSlot] = equipSlotQualities[slot];
                                equipSlotQualities[slot] = 0;
                            }
                            confirmMenu = null;
                            equipMenu.focus();
                            return;
                        }
                        if (confirmMenu.items.equals(buyOptions)) {
                            byte itemId = shopItemIds[shopMenu.getSelected()];
                            // Buying costs stat 2 at quality 0 and is charged only when a bag slot
                            // is free; the bag icons are rebuilt from the ids afterwards.
                            if (player.gold >= getArmorStat(itemId, 2, 0)) {
                                int freeSlot;
                                if ((freeSlot = addItem(itemId, false)) >= 0) {
                                    player.gold -= getArmorStat(itemId, 2, 0);
                                    itemSlotQualities[freeSlot] = 0;
                                }
                                itemMenu.images = imagesFromIds(itemSlotIds);
                            } else {
                                showDialog("金钱不足！", 500, false);
                            }
                            confirmMenu = null;
                            shopMenu.focus();
                            return;
                        }
                        if (confirmMenu.items.equals(sellOptions)) {
                            int slot = itemMenu.getSelected();
                            // Selling pays half the quality-scaled price: price 100 at quality 4
                            // gives 150 / 2 = 75.
                            player.gold += getArmorStat(itemSlotIds[slot], 2, itemSlotQualities[slot]) / 2;
                            itemSlotIds[slot] = -1;
                            itemSlotQualities[slot] = 0;
                            itemMenu.images[slot] = null;
                            confirmMenu = null;
                            itemMenu.focus();
                            return;
                        }
                        break;
                    case 1:
                        // Option 1 discards the item for use and unequip dialogs and cancels for
                        // buy and sell.
                        if (confirmMenu.items.equals(itemUseOptions)) {
                            itemSlotIds[itemMenu.getSelected()] = -1;
                            itemSlotQualities[itemMenu.getSelected()] = 0;
                            itemMenu.images[itemMenu.getSelected()] = null;
                            itemMenu.focus();
                        } else if (confirmMenu.items.equals(unequipOptions)) {
                            equipSlotQualities[equipMenu.getSelected()] = 0;
                            equipSlotIds[equipMenu.getSelected()] = -1;
                            equipMenu.images[equipMenu.getSelected()] = null;
                            equipMenu.focus();
                        } else if (confirmMenu.items.equals(buyOptions)) {
                            shopMenu.focus();
                        } else if (confirmMenu.items.equals(sellOptions)) {
                            itemMenu.focus();
                        }
                        confirmMenu = null;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Equipment slot index accepting the category, or -1.
     */
    private int findSlotIndex(int equipType) {
        for (int i = 0; i < slotTypes.length; i++) {
            if (equipType == slotTypes[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds (multiplier 1) or removes (-1) an item's bonuses. The quality comes from the bag slot
     * when adding and the equipment slot when removing, so itemSlot must index the matching array.
     * Items with stat 1 equal to 0 restore current HP, mana and stamina (capped), others change
     * the maxima; attack, defense and hit rate change either way, hit rate capped at 100.
     */
    private void applyItemBonus(int itemId, int multiplier, int itemSlot) {
        byte quality = itemSlotQualities[itemSlot];
        if (multiplier < 0) {
            quality = equipSlotQualities[itemSlot];
        }
        if (getArmorStat(itemId, 1, 0) == 0) {
            addHp(multiplier * getArmorStat(itemId, 4, quality));
            addMana(multiplier * getArmorStat(itemId, 5, quality));
            addStamina(multiplier * getArmorStat(itemId, 9, quality));
        } else {
            player.maxHp += multiplier * getArmorStat(itemId, 4, quality);
            player.maxMana += multiplier * getArmorStat(itemId, 5, quality);
            player.maxStamina += multiplier * getArmorStat(itemId, 9, quality);
        }
        player.attack += multiplier * getArmorStat(itemId, 6, quality);
        player.defense += multiplier * getArmorStat(itemId, 7, quality);
        player.hitRate += multiplier * getArmorStat(itemId, 8, quality);
        if (player.hitRate > 100) {
            player.hitRate = 100;
        }
    }

    /**
     * Checks in order: player level below stat 3 gives cannot-yet; skill level at or above stat 4
     * gives maximum; prerequisite (stat 2, 999 for none) not learned gives cannot-yet; otherwise
     * upgradable.
     */
    private String skillUpgradeStatus(int skillIndex) {
        if (player.level < getSkillStat(skillIndex, 3)) {
            return skillUpgradeLabels[2];
        }
        if (skillLevels[skillIndex] >= getSkillStat(skillIndex, 4)) {
            return skillUpgradeLabels[1];
        }
        int requiredSkill;
        if ((requiredSkill = getSkillStat(skillIndex, 2)) != 999 && skillLevels[requiredSkill] <= 0) {
            return skillUpgradeLabels[2];
        }
        return skillUpgradeLabels[0];
    }

    /**
     * Compounds stat 7 percent per level above 1 with integer truncation: base 20, growth 10%,
     * level 3 gives 20 → 22 → 24. Levels 0 and 1 give the base.
     */
    public final int getSkillDamage(int index) {
        int dmg = getSkillStat(index, 6);
        for (int si = 1; si < skillLevels[index]; si++) {
            dmg = dmg * (100 + getSkillStat(index, 7)) / 100;
        }
        return dmg;
    }

    /**
     * A skill whose description is longer than one character shows that text and one option;
     * otherwise the text lists the level (or, if unlearned, a second option with the required
     * level), mana cost and a value line labelled by effect type. cursor -1 leaves no option
     * highlighted.
     */
    private void showSkillDetail() {
        int index = skillMenu.getSelected();
        String info = "";
        String[] options = new String[1];
        if (skillDescriptions[index].length() > 1) {
            info = new StringBuffer().append(info).append(skillDescriptions[index]).toString();
            options[0] = skillUpgradeStatus(index);
        } else {
            if (skillLevels[index] > 0) {
                options[0] = skillUpgradeStatus(index);
                info = new StringBuffer().append(info).append(skillInfoLabels[1]).append("：").append(skillLevels[index]).append("\n").toString();
            } else {
                (options = new String[2])[0] = skillUpgradeStatus(index);
                options[1] = new StringBuffer().append(skillInfoLabels[0]).append("：").append(getSkillStat(index, 3)).toString();
            }
            if (getSkillStat(index, 5) > 0) {
                info = new StringBuffer().append(info).append(skillInfoLabels[3]).append("：").append(getSkillStat(index, 5)).toString();
            }
            int effectType;
            if ((effectType = getSkillStat(index, 8)) <= 0 && getSkillStat(index, 6) > 0) {
                info = new StringBuffer().append(info).append("\n").append(skillInfoLabels[4]).append("：").append(getSkillDamage(index)).toString();
            } else if (effectType == 1 && getSkillStat(index, 6) > 0) {
                info = new StringBuffer().append(info).append("\n").append(skillInfoLabels[5]).append("：").append(getSkillDamage(index)).toString();
            } else if (effectType == 2 && getSkillStat(index, 6) > 0) {
                info = new StringBuffer().append(info).append("\n").append(skillInfoLabels[6]).append("：").append(getSkillDamage(index)).toString();
            } else if (effectType == 3 && getSkillStat(index, 6) > 0) {
                info = new StringBuffer().append(info).append("\n").append(skillInfoLabels[7]).append("：").append(getSkillDamage(index)).toString();
            } else if (effectType == 4 && getSkillStat(index, 6) > 0) {
                info = new StringBuffer().append(info).append("\n").append(skillInfoLabels[8]).append("：").append(getSkillDamage(index)).toString();
            }
        }
        skillDetailMenu = new ItemGrid(new StringBuffer().append(skillNames[index]).append("\n").append(info).toString(), options, 0, 0, options.length, 1, screenWidth - 40);
        skillDetailMenu.textColor = 16777215;
        skillDetailMenu.setVisible(true);
        skillDetailMenu.centerVertically();
        skillDetailMenu.cursor = -1;
        skillDetailMenu.focus();
    }

    /**
     * Chooses options from focus and mode: bag in play gives use/discard, bag in shop gives sell
     * with the price shown halved, equipment gives unequip/discard, shop grid gives buy at quality
     * 0. Positive stats are listed with the level requirement unscaled; with none, the item's
     * description shows. The text takes the colour of the quality.
     */
    private void showItemConfirm(int itemId) {
        byte quality = 0;
        int divisor = 1;
        String[] options;
        if (itemMenu.hasFocus()) {
            if (!shopMode) {
                options = itemUseOptions;
            } else {
                options = sellOptions;
                divisor = 2;
            }
            quality = itemSlotQualities[itemMenu.getSelected()];
        } else if (!shopMode) {
            options = unequipOptions;
            quality = equipSlotQualities[equipMenu.getSelected()];
        } else {
            options = buyOptions;
        }
        String info = "";
        for (int si = 0; si < attrTypes.length; si++) {
            int statValue;
            if (si == 0) {
                statValue = getArmorStat(itemId, attrTypes[si], 0);
            } else {
                statValue = getArmorStat(itemId, attrTypes[si], quality);
            }
            if (statValue > 0) {
                info = new StringBuffer().append(info).append(itemStatLabels[attrTypes[si] - 3]).append("：").append(statValue).append("\n")
                        .toString();
            }
        }
        String armorInfo;
        if (info.length() <= 1) {
            armorInfo = armorDescriptions[itemId];
        } else {
            armorInfo = info.substring(0, info.length() - 1);
        }
        String text;
        if (!shopMode) {
            text = new StringBuffer().append(armorNames[itemId]).append('\n').append(armorInfo).toString();
        } else {
            text = new StringBuffer().append(armorNames[itemId]).append("\n").append("价格：")
                    .append(getArmorStat(itemId, 2, quality) / divisor).append("金币")
                    .append('\n').append(armorInfo).toString();
        }
        confirmMenu = new ItemGrid(text, options, 0, 0, 2, 1, 125);
        confirmMenu.centerVertically();
        confirmMenu.reset();
        confirmMenu.textAlign = 1;
        confirmMenu.textColor = confirmMenu.colorForCode(quality);
        confirmMenu.focus();
    }

    /**
     * Raises HP up to maxHp; negative values lower it with no floor.
     */
    public final void addHp(int val) {
        player.hp += val;
        if (player.hp > player.maxHp) {
            player.hp = player.maxHp;
        }
    }

    public final void addStamina(int val) {
        player.stamina += val;
        if (player.stamina > player.maxStamina) {
            player.stamina = player.maxStamina;
        }
    }

    public final void addMana(int val) {
        player.mana += val;
        if (player.mana > player.maxMana) {
            player.mana = player.maxMana;
        }
    }

    /**
     * Requests a repaint and waits for it to finish, so callers can show a frame before slow work.
     */
    public final void refresh() {
        repaint();
        serviceRepaints();
    }

    /**
     * Diagonals take precedence over single directions; codes 5-8 are the four pairs, 1-4 single
     * keys. With no direction held but fire held, the idle counters advance. player.update runs on
     * every call.
     */
    public final void handleMovementKeys() {
        if (keyUp && keyLeft) {
            movePlayer(5);
        } else if (keyUp && keyRight) {
            movePlayer(6);
        } else if (keyDown && keyLeft) {
            movePlayer(7);
        } else if (keyDown && keyRight) {
            movePlayer(8);
        } else if (keyDown) {
            movePlayer(3);
        } else if (keyUp) {
            movePlayer(1);
        } else if (keyRight) {
            movePlayer(2);
        } else if (keyLeft) {
            movePlayer(4);
        } else if (keyFire) {
            idleTicks++;
            fireHoldTicks++;
        }
        player.update();
    }

    /**
     * One tick of an enemy or NPC. Within 1-2 tiles on x (else on y) it turns toward the player
     * and, about one time in six (nextInt % 3 is 1 for a sixth of values) and only with attack and
     * over 1000 HP (5000 on y), starts action 3. Blocked by the player with a target set, it may
     * start action 1 and returns true; otherwise it turns randomly and advances when the way is
     * clear, then turns at random about once in 30 ticks.
     */
    public final boolean updateActor(Tower actor) {
        actor.update();
        if (!actor.active) {
            return false;
        }
        int tileDistX = Math.abs(actor.posX - player.posX) / tileWidth;
        int tileDistY = Math.abs(actor.posY - player.posY) / tileHeight;
        byte oldDir = actor.direction;
        if (tileDistX <= 2 && tileDistX > 0) {
            if (actor.posX > player.posX) {
                actor.face(2);
            } else if (actor.posX < player.posX) {
                actor.face(4);
            }
            if (random.nextInt() % 3 == 1 && actor.attack > 0 && actor.hp > 1000) {
                actor.performAction((byte) 3, 2000 - actor.attack * 2);
            }
        } else if (tileDistY <= 2 && tileDistY > 0) {
            if (actor.posY > player.posY) {
                actor.face(3);
            } else if (actor.posY < player.posY) {
                actor.face(1);
            }
            if (random.nextInt() % 3 == 1 && actor.attack > 0 && actor.hp > 5000) {
                actor.performAction((byte) 3, 2000 - actor.attack * 2);
            }
        }
        if (!canMove(actor)) {
            if (!blocked && blockedByEnemy) {
                if (targetActorId > 0) {
                    if (random.nextInt() % 3 == 1 && actor.attack > 0) {
                        actor.performAction((byte) 1, 200);
                    }
                    return true;
                }
                actor.direction = oldDir;
                randomTurn(actor, 1);
                return false;
            }
            randomTurn(actor, 1);
            if (canMove(actor)) {
                advanceActor(actor);
            }
        } else {
            advanceActor(actor);
        }
        if (actor.active) {
            randomTurn(actor, 30);
        }
        return false;
    }

    /**
     * Resets the dialog timer, resumes scripts and returns to the saved state.
     */
    private void closeDialog() {
        scriptElapsed = 0;
        messageBox = null;
        scriptMode = 3;
        if (state == returnState) {
            state = 11;
        } else {
            state = returnState;
        }
        refresh();
    }

    /**
     * Draws by state; play states layer the world, skill icon box, any open menu, the info line, a
     * notice while tickCount < 20, and the HUD. The title states call repaint again, so they
     * redraw continuously.
     */
    protected final void paint(Graphics g) {
        g.setFont(smallFont);
        switch (state) {
            case 11:
            case 16:
            case 18:
                drawWorld(g);
                g.setColor(16776960);
                g.drawRoundRect(2, 2, 15, 15, 3, 3);
                g.setColor(0);
                g.fillRect(3, 3, 14, 14);
                drawImage(g, skillIcon, 4, 4);
                if (mainMenu != null) {
                    mainMenu.paint(g);
                }
                if (pauseMenu != null) {
                    pauseMenu.paint(g);
                }
                if (extraMenu != null) {
                    extraMenu.paint(g);
                }
                if (infoTicks < 20) {
                    drawOutlinedText(g, skillNames[player.skill], 20, 4, 0, 0xFFFFFF);
                } else if (infoTicks >= 20 && infoTicks < 40) {
                    drawOutlinedText(g, floatingText, screenWidth - textWidth(floatingText, smallFont) - 5, 4, 0, 0xFFFFFF);
                } else {
                    floatingText = "";
                }
                if (tickCount < 20 && notice != null) {
                    g.setFont(bigFont);
                    drawOutlinedText(g, notice, screenWidth - textWidth(notice, bigFont) - 3, 2, 0, 0xFF0000);
                    g.setFont(smallFont);
                }
                drawHud(g);
                break;

            // Loading transition: horizontal black lines every 8 pixels shifted by tickCount;
            // nothing else is drawn.
            case 13:
                g.setColor(0);
                for (int y = 0; y < screenHeight; y += 8) {
                    g.drawLine(0, y + tickCount - 1, screenWidth, y + tickCount - 1);
                }
                return;

            case 14:
                if (messageBox != null) {
                    messageBox.paint(g);
                    return;
                }
                break;

            case 17:
                drawWorld(g);
                // animFrame cycles through 1, 2, 3, 0 at draw time, bobbing the marker image by a
                // few pixels.
                if (animFrame++ >= 3) {
                    animFrame = 0;
                }
                drawPanel(g, screenWidth / 2 - 64, 24, 128, 150);
                statsMenu.paint(g);
                if (statsMenu.scrollRow == 7) {
                    pointsMenu.paint(g);
                }
                if (adImage != null) {
                    g.drawImage(adImage, screenWidth / 2 - 64 + 3, 142 + animFrame + 20, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                break;

            case 24:
                drawWorld(g);
                // Two side-by-side panels: the left holds the portrait and equipment or the shop
                // grid, the right the bag and gold.
                drawPanel(g, 25, 24, 64, 128 - hudHeight);
                drawPanel(g, screenWidth / 2, 24, 64, 128 - hudHeight);
                drawImage(g, playerPortrait, screenWidth / 2 - 50 - 6, 31);
                g.setColor(16776960);
                g.drawString(new StringBuffer().append(player.gold).append("").toString(), screenWidth / 2 + 8, 122, Graphics.TOP | Graphics.LEFT);
                itemMenu.paint(g);
                if (equipMenu != null) {
                    equipMenu.paint(g);
                }
                if (shopMenu != null) {
                    shopMenu.paint(g);
                }
                if (confirmMenu != null) {
                    confirmMenu.paint(g);
                }
                drawHud(g);
                return;

            case 28:
                drawWorld(g);
                drawPanel(g, 25, 24, 128, 128 - hudHeight);
                drawImage(g, skillBackground, screenWidth / 2 - 39, 36);
                g.setColor(16777215);
                g.drawString(new StringBuffer().append("技能点：").append(player.skillPoints).toString(), 31, 32, Graphics.TOP | Graphics.LEFT);
                skillMenu.paint(g);
                // shade skills not learned yet
                for (int i = 0; i < skillLevels.length; i++) {
                    if (skillLevels[i] <= 0) {
                        drawImage(g, skillShadeImage, skillX[i] + 1, skillY[i] + 1);
                    }
                }
                if (skillDetailMenu != null) {
                    skillDetailMenu.paint(g);
                }
                drawHud(g);
                return;

            case 38:
            case 104:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                titleMenu.paint(g);
                if (saveSlotMenu != null) {
                    saveSlotMenu.paint(g);
                }
                repaint();
                return;

            case 100:
                if (splashImage != null) {
                    if (tickCount < 12) {
                        g.setColor(255, 255, 255);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    } else {
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    g.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                }
                break;

            case 101:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                if (animFrame++ >= 3) {
                    animFrame = 0;
                }
                if (adImage != null) {
                    g.drawImage(adImage, screenWidth - 10, (screenHeight - 9) + animFrame, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                break;

            case 102:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                helpMenu.paint(g);
                return;

            default:
                break;
        }
    }

    /**
     * Bottom strip: a stamina bar 98 pixels wide when full (stamina 30 of 60 fills 49), end caps
     * from hudBarImage with the right one mirrored, and the mana and HP orbs. Orb fill in pixels
     * is value / (max / orb height): max HP 160, orb 16, HP 80 fills 8.
     */
    public final void drawHud(Graphics g) {
        g.setColor(2695707);
        int margin = hudBarImage.getWidth();
        g.fillRect(margin, screenHeight - hudHeight, screenWidth - margin * 2, hudHeight);
        g.setColor(10592673);
        g.drawLine(margin, screenHeight - hudHeight, screenWidth - margin, screenHeight - hudHeight);
        g.drawLine(screenWidth - margin - 1, (screenHeight - hudHeight) + 3, screenWidth - margin - 1, (screenHeight - hudHeight) + 7);
        g.setColor(7500402);
        g.drawLine(margin, (screenHeight - hudHeight) + 1, screenWidth - margin, (screenHeight - hudHeight) + 1);
        g.drawLine(margin, (screenHeight - hudHeight) + 7, screenWidth - margin, (screenHeight - hudHeight) + 7);
        g.setColor(5963776);
        g.fillRect(margin + 1, (screenHeight - hudHeight) + 2, (screenWidth - margin * 2) - 2, hudHeight - 5);
        g.setColor(16776960);
        int staminaWidth;
        if ((staminaWidth = player.stamina * 98 / player.maxStamina) < 0) {
            staminaWidth = 0;
        }
        g.fillRect(margin + 1, (screenHeight - hudHeight) + 3, staminaWidth, hudHeight - 5);
        drawImage(g, hudBarImage, 0, screenHeight - hudBarImage.getHeight());
        drawRotatedImage(g, hudBarImage, screenWidth - margin, screenHeight - hudBarImage.getHeight(), flipMode);
        drawBar(g, healthBarImages[1], player.mana / (player.maxMana / healthBarImages[0].getHeight()), screenWidth - healthBarImages[2].getWidth() - barMarginX);
        drawBar(g, healthBarImages[0], player.hp / (player.maxHp / healthBarImages[1].getHeight()), barMarginX);
    }

    /**
     * Draws the empty orb, then the full one clipped to its bottom amount rows so the fill rises
     * from below; the clip is reset to the whole screen.
     */
    private void drawBar(Graphics g, Image icon, int amount, int x) {
        drawImage(g, healthBarImages[2], x, screenHeight - icon.getHeight() - barMarginY);
        g.setClip(x, (icon.getHeight() - amount) + screenHeight - icon.getHeight() - barMarginY, icon.getWidth(), icon.getHeight());
        drawImage(g, icon, x, screenHeight - icon.getHeight() - barMarginY);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Trigger cells are checked from the current centre before moving. lastCell keeps a trigger
     * from firing again until the player leaves its cell. Diagonals step along each of the
     * player's two diagonalSteps in turn and then face the heading.
     */
    public final void movePlayer(int dir) {
        player.setDirection(dir);
        int cellIdx = cellIndexAt(player.posX + player.hitOffsetX + player.hitWidth / 2, player.posY + player.hitOffsetY + player.hitHeight / 2);
        int itemIdx;
        // Triggers fire only when no script is running (mode 5).
        if ((itemIdx = findTrigger(cellIdx)) != -1 && lastCell != cellIdx && scriptMode == 5) {
            loadScript(mainPak, new StringBuffer().append("/").append(triggerScripts[itemIdx]).toString());
            scriptMode = 3;
        }
        lastCell = cellIdx;
        if (state == 11) {
            // running drains stamina, slow down when it gets low
            if (player.stamina > 0 && player.speed == 6) {
                player.stamina--;
            }
            // Speed drops to 4 once stamina is at or below a fifth of the maximum: max 100 and
            // stamina 20 walks at 4.
            if (player.stamina > player.maxStamina / 5) {
                player.speed = 6;
            } else {
                player.speed = 4;
            }
        }
        if (dir <= 4) {
            player.heading = dir;
            if (canMove(player)) {
                stepPlayer(dir);
                return;
            }
            steerAround(dir);
            return;
        }
        player.heading = dir;
        // heading stays on the diagonal, so canMove and moveCamera halve the y steps for it.
        for (int si = 0; si < player.diagonalSteps.length; si++) {
            player.setDirection(player.diagonalSteps[si]);
            if (canMove(player)) {
                stepPlayer(player.diagonalSteps[si]);
            } else {
                steerAround(player.diagonalSteps[si]);
            }
        }
        player.face(player.heading);
    }

    /**
     * Acts only after canMove stopped the player on a map cell. If the cell just ahead of the hit
     * box, probed at speed 4, is walkable, the player steps sideways at speed 4 depending on where
     * it sits against the tile grid, so it lines up with the opening; the speed is restored
     * afterwards.
     */
    public final void steerAround(int dir) {
        if (!blocked) {
            return;
        }
        int px = player.posX + player.hitOffsetX;
        int py = player.posY + player.hitOffsetY;
        int cx = px + player.hitWidth / 2;
        int cy = py + player.hitHeight / 2;
        int rx = px + player.hitWidth;
        int by = py + player.hitHeight;
        int playerSpeed = player.speed;
        player.speed = 4;
        switch (dir) {
            case 1:
                if (isWalkable(cellIndexAt(cx, py - player.speed))) {
                    int snapX = cx / tileWidth * tileWidth;
                    if (player.posX - snapX < 0) {
                        stepPlayer(2);
                        break;
                    }
                    stepPlayer(4);
                }
                break;
            case 2:
                if (isWalkable(cellIndexAt(rx + player.speed, cy))) {
                    int snapY = (cy / tileHeight - 1) * tileHeight;
                    if (player.posY - snapY < 0) {
                        stepPlayer(3);
                        break;
                    }
                    stepPlayer(1);
                }
                break;
            case 3:
                if (isWalkable(cellIndexAt(cx, by + player.speed))) {
                    int snapX = cx / tileWidth * tileWidth;
                    if (player.posX - snapX < 0) {
                        stepPlayer(2);
                        break;
                    }
                    stepPlayer(4);
                }
                break;
            case 4:
                if (isWalkable(cellIndexAt(px - player.speed, cy))) {
                    int snapY = (cy / tileHeight - 1) * tileHeight;
                    if (player.posY - snapY < 0) {
                        stepPlayer(3);
                        break;
                    }
                    stepPlayer(1);
                }
                break;
            default:
                break;
        }
        player.speed = playerSpeed;
    }

    /**
     * Tests whether actor can take one step in its direction without moving it. The step is speed
     * pixels, halved on y for diagonal headings, and the moved box must stay on the map. Nine
     * points of the hit box (mid-edges, corners, centre) are probed with isWalkable, then actors
     * within a tile are tested for overlap.
     */
    public final boolean canMove(Tower actor) {
        blockedTile = -1;
        blocked = false;
        blockedByEnemy = false;
        int px = actor.posX + actor.hitOffsetX;
        int py = actor.posY + actor.hitOffsetY;
        int nx = actor.posX;
        int ny = actor.posY;
        int speed = actor.speed;
        if (actor.heading > 4) {
            speed /= 2;
        }
        switch (actor.direction) {
            case 1:
                py += speed;
                ny += speed;
                break;
            case 2:
                px -= actor.speed;
                nx -= actor.speed;
                break;
            case 3:
                py -= speed;
                ny -= speed;
                break;
            case 4:
                px += actor.speed;
                nx += actor.speed;
                break;
            default:
                break;
        }
        // Leaving the map fails without setting blocked; for the player (id 0) it also clears the
        // target.
        if (nx >= 0 && ny >= 0 && nx + actor.width < mapColumns * tileWidth && ny + actor.height < mapRows * tileHeight) {
            // probe the hit box edges, corners and centre against the map
            int cell = cellIndexAt(px + actor.hitWidth / 2, py);
            blockedTile = cell;
            if (!isWalkable(cell)) {
                blocked = true;
                return false;
            }
            cell = cellIndexAt(px + actor.hitWidth / 2, py + actor.hitHeight);
            blockedTile = cell;
            if (!isWalkable(cell)) {
                blocked = true;
                return false;
            }
            cell = cellIndexAt(px, py + actor.hitHeight / 2);
            blockedTile = cell;
            if (!isWalkable(cell)) {
                blocked = true;
                return false;
            }
            cell = cellIndexAt(px + actor.hitWidth, py + actor.hitHeight / 2);
            blockedTile = cell;
            if (!isWalkable(cell)) {
                blocked = true;
                return false;
            }
            cell = cellIndexAt(px, py);
            blockedTile = cell;
            if (!isWalkable(cell)) {
                blocked = true;
                return false;
            }
            cell = cellIndexAt(px + actor.hitWidth, py);
            blockedTile = cell;
            if (!isWalkable(cell)) {
                blocked = true;
                return false;
            }
            cell = cellIndexAt(px + actor.hitWidth, py + actor.hitHeight);
            blockedTile = cell;
            if (!isWalkable(cell)) {
                blocked = true;
                return false;
            }
            cell = cellIndexAt(px, py + actor.hitHeight);
            blockedTile = cell;
            if (!isWalkable(cell)) {
                blocked = true;
                return false;
            }
            cell = cellIndexAt(px + actor.hitWidth / 2, py + actor.hitHeight / 2);
            blockedTile = cell;
            if (!isWalkable(cell)) {
                blocked = true;
                return false;
            }
            // Bumping starts talk scripts as a side effect, only while no script runs: an
            // interactive actor walking into the player (index 0) runs its own talk script and
            // sets blockedByEnemy, and the player walking into an interactive actor sets it to the
            // player's direction and runs its script.
            int freePath = 1;
            for (int i = 0; i < actors.size(); i++) {
                Tower other;
                int distX = Math.abs((other = (Tower) actors.elementAt(i)).posX - actor.posX) / tileWidth;
                int distY = Math.abs(other.posY - actor.posY) / tileHeight;
                if (other.id != actor.id && distX < 2 && distY < 2) {
                    if (other.contains(px, py)) {
                        freePath = 0;
                    } else if (other.contains(px + actor.hitWidth, py)) {
                        freePath = 0;
                    } else if (other.contains(px, py + actor.hitHeight)) {
                        freePath = 0;
                    } else if (other.contains(px + actor.hitWidth, py + actor.hitHeight)) {
                        freePath = 0;
                    } else if (other.contains(px + actor.hitWidth / 2, py + actor.hitHeight / 2)) {
                        freePath = 0;
                    }
                    if (freePath == 0) {
                        if (actor.side != 1 && i == 0 && actor.interactive && actor.hp > 0 && scriptMode == 5) {
                            blockedByEnemy = true;
                            targetActorId = actor.id;
                            if (player.hp > 0) {
                                loadScript(mainPak, actor.talkScript);
                            }
                            scriptMode = 3;
                        }
                        if (actor.side == 1) {
                            targetActorId = ((Tower) actors.elementAt(i)).id;
                            if (findActor(targetActorId) != null && scriptMode == 5 && findActor(targetActorId).interactive) {
                                findActor(targetActorId).setDirection(player.direction);
                                if (player.hp > 0) {
                                    loadScript(mainPak, findActor(targetActorId).talkScript);
                                }
                                scriptMode = 3;
                            }
                        }
                        return false;
                    }
                }
            }
            return true;
        }
        if (actor.id == 0) {
            targetActorId = -1;
        }
        return false;
    }

    /**
     * Writes the sound label into item 1 of the pause menu from settings[0].
     */
    public final void updateSoundLabel() {
        String volumeStr = onOffLabels[0];
        if (settings[0] == 0) {
            volumeStr = onOffLabels[1];
        }
        pauseMenu.items[1] = new StringBuffer().append(pauseMenuItems[1]).append(volumeStr).toString();
    }

    /**
     * With probability about 1/chance, since nextInt % chance is 0 for about that share of values,
     * turns the actor to a random direction 1-4; chance 1 always turns, 30 about once in 30 calls.
     */
    public final void randomTurn(Tower actor, int chance) {
        int direction = 0;
        if (random.nextInt() % chance == 0) {
            direction = Math.abs(random.nextInt() % 4) + 1;
        }
        switch (direction) {
            case 1:
                actor.face(1);
                break;
            case 2:
                actor.face(2);
                return;
            case 3:
                actor.face(3);
                return;
            case 4:
                actor.face(4);
                return;
            default:
                break;
        }
    }

    /**
     * Moves an active, living actor speed pixels in its direction and advances its animation
     * frame, wrapping to 0.
     */
    public final void advanceActor(Tower actor) {
        if (actor.active && actor.alive) {
            switch (actor.direction) {
                case 1:
                    actor.posY += actor.speed;
                    break;
                case 2:
                    actor.posX -= actor.speed;
                    break;
                case 3:
                    actor.posY -= actor.speed;
                    break;
                case 4:
                    actor.posX += actor.speed;
                    break;
                default:
                    break;
            }
            if (++actor.frameIndex >= actor.frameCount) {
                actor.frameIndex = 0;
            }
        }
    }

    /**
     * A cell is walkable when its base-layer byte is non-zero and no layer byte is negative; an
     * index outside mapData also counts as not walkable.
     */
    public final boolean isWalkable(int index) {
        try {
            if (mapData[(index * 2) + 4] == 0) {
                return false;
            }
            for (int layer = 0; layer < layerCount; layer++) {
                if (mapData[(index * 2) + layer + 4] < 0) {
                    return false;
                }
            }
            return true;
        } catch (Exception e1) {
            return false;
        }
    }

    /**
     * Row-major cell index: with 16-pixel tiles and 40 columns, (35, 50) is row 3, column 2, index
     * 122. Bounds are not checked here; isWalkable's catch covers indices off the array.
     */
    public final int cellIndexAt(int x, int y) {
        return (y / tileHeight) * mapColumns + (x / tileWidth);
    }

    /**
     * True when the actor's box overlaps the screen window, whose world-space left and top edges
     * are the absolute view offsets.
     */
    public final boolean inView(Tower actor) {
        if (actor.posX + actor.width <= Math.abs(viewOffsetX) || actor.posY + actor.height <= Math.abs(viewOffsetY)
                || actor.posX >= Math.abs(viewOffsetX) + screenWidth || actor.posY >= Math.abs(viewOffsetY) + screenHeight) {
            return false;
        }
        return true;
    }

    /**
     * Tells whether the player's on-screen centre (offsetX, offsetY) has reached the screen centre
     * for the direction given, in which case stepPlayer scrolls the camera instead of moving the
     * sprite.
     */
    public final boolean isPastCentre(int direction) {
        boolean clear = true;
        int px = player.offsetX + player.width / 2;
        int py = player.offsetY + player.height / 2;
        int cx = screenWidth / 2;
        int cy = screenHeight / 2;
        if (direction == 2) {
            if (px < cx) {
                clear = false;
            }
        } else if (direction == 4) {
            if (px > cx) {
                clear = false;
            }
        } else if (direction == 3) {
            if (py < cy) {
                clear = false;
            }
        } else if (direction == 1) {
            if (py > cy) {
                clear = false;
            }
        }
        return clear;
    }

    /**
     * Null when no actor has the id, through the exception elementAt(-1) throws.
     */
    public final Tower findActor(int id) {
        try {
            int index = findActorIndex(id);
            return (Tower) actors.elementAt(index);
        } catch (Exception e1) {
            return null;
        }
    }

    public final int findActorIndex(int actorId) {
        for (int index = 0; index < actors.size(); index++) {
            if (((Tower) actors.elementAt(index)).id == actorId) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Scrolls while the offset stays within the map: viewOffsetX between screenWidth minus map
     * width and 0, likewise for y; 40 columns of 16 pixels on 176 gives -464 to 0. The y step is
     * halved for diagonal headings, and an unknown direction reports success.
     */
    public final boolean moveCamera(int dir, int speed) {
        int baseSpeed = speed;
        if (player.heading > 4) {
            baseSpeed = speed / 2;
        }
        switch (dir) {
            case 1:
                if (viewOffsetY < 0) {
                    viewOffsetY += baseSpeed;
                    return true;
                }
                return false;
            case 2:
                if (viewOffsetX - speed > screenWidth - mapColumns * tileWidth - speed) {
                    viewOffsetX -= speed;
                    return true;
                }
                return false;
            case 3:
                if (viewOffsetY - baseSpeed > screenHeight - mapRows * tileHeight - baseSpeed) {
                    viewOffsetY -= baseSpeed;
                    return true;
                }
                return false;
            case 4:
                if (viewOffsetX < 0) {
                    viewOffsetX += speed;
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    /**
     * At the screen centre with room to scroll, the camera moves and player.step runs; otherwise
     * player.moveWithin moves the sprite inside the screen bounds.
     */
    private void stepPlayer(int dir) {
        if (isPastCentre(dir)) {
            if (moveCamera(dir, player.speed)) {
                player.step(dir);
                return;
            }
            player.moveWithin(dir, 0, 0, screenWidth, screenHeight);
            return;
        }
        player.moveWithin(dir, 0, 0, screenWidth, screenHeight);
    }

    /**
     * Places the player at tile (xCells, yCells) by resetting to the map origin and replaying
     * whole-tile steps in directions 2 and 3, so camera and screen offsets follow the same rules
     * as walking. Heading 1 keeps steps unhalved, and scripts are held meanwhile.
     */
    public final void teleportTo(int xCells, int yCells) {
        scriptMode = 4;
        viewOffsetY = 0;
        viewOffsetX = 0;
        player.reset();
        player.heading = 1;
        int savedSpeed = player.speed;
        player.speed = tileWidth;
        for (int i = 0; i < xCells * tileWidth; i += player.speed) {
            stepPlayer(2);
        }
        player.speed = tileHeight;
        for (int i = 0; i < yCells * tileHeight; i += player.speed) {
            stepPlayer(3);
        }
        player.speed = savedSpeed;
        scriptMode = 3;
    }

    /**
     * Remembers the caller's state and holds scripts (mode 4) until closeDialog. Centred
     * text gets two leading blank lines, and at most 4 lines show.
     */
    public final void showDialog(String message, int delay, boolean centered) {
        this.scriptDelay = delay;
        if (centered) {
            message = new StringBuffer().append("\n\n").append(message).toString();
        }
        dialogLines = wrapText(message, screenWidth - 40);
        int visibleLines;
        if ((visibleLines = dialogLines.length) >= 5) {
            visibleLines = 4;
        }
        // The initial y centres the full text; centerVertically then repositions the box.
        messageBox = new ItemGrid(null, dialogLines, 8, (screenHeight - dialogLines.length * 17) / 2, visibleLines, 1, screenWidth - 26);
        messageBox.interactive = false;
        messageBox.clipped = centered;
        messageBox.setVisible(true);
        messageBox.centerVertically();
        // Opened from another dialog, returnState becomes 14, and closeDialog then returns to
        // play.
        returnState = state;
        state = 14;
        scriptMode = 4;
    }

    /**
     * Frees map state and reopens /ma.pak for the title background before loadMenuAssets switches
     * mainPak to /oe.pak.
     */
    public final void resetToTitle() {
        effects.removeAllElements();
        loadedMapName = " ";
        tilesetPath = null;
        tileImages = null;
        triggerScripts = null;
        clearResourceCache();
        mapData = null;
        pauseMenu = null;
        System.gc();
        mainPak = new PakArchive("/ma.pak", true);
        backgroundImage = mainPak.getImage("/m.i");
        loadMenuAssets();
    }

    /**
     * Places count enemies of enemyType, each facing a random direction, on random tiles in rows 1
     * to mapRows - 3 where the tile and the one below both hold the spawn tile value, are walkable
     * and hold no actor's top-left corner. Each enemy redraws positions until one passes.
     */
    public final void spawnEnemies(int enemyType, int count) {
        if (pendingEventCount + 1 < pendingEventCapacity) {
            pendingEventIds[pendingEventCount] = enemyType;
            pendingEventCounts[pendingEventCount] = count;
            pendingEventCount++;
        }
        int spawnY = 0;
        int spawnX = 0;
        boolean isValid = false;
        for (int i = 0; i < count; i++) {
            // look for a free two-tile tall spot on the spawn tile type
            while (!isValid) {
                spawnX = Math.abs(random.nextInt() % mapColumns);
                spawnY = Math.abs(random.nextInt() % (mapRows - 3)) + 1;
                if (tileAt(spawnX, spawnY, 0) == spawnTile && tileAt(spawnX, spawnY + 1, 0) == spawnTile
                        && isWalkable(spawnY * mapColumns + spawnX) && isWalkable((spawnY + 1) * mapColumns + spawnX)
                        && !isOccupied(spawnX, spawnY)) {
                    isValid = true;
                }
            }
            spawnActor(enemyType, Math.abs(random.nextInt() % 4) + 1, spawnX, spawnY);
            isValid = false;
        }
    }

    /**
     * Compares each actor's top-left tile with (x, y) and (x, y + 1).
     */
    private boolean isOccupied(int x, int y) {
        for (int i = 0; i < actors.size(); i++) {
            Tower a;
            if ((a = (Tower) actors.elementAt(i)).posX / tileWidth == x && a.posY / tileHeight == y) {
                return true;
            }
            if (a.posX / tileWidth == x && a.posY / tileHeight == y + 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates an actor with the next id at tile coordinates. Actors with 30000 HP and no attack
     * blocked where placed move by one hit-box size below, above, right or left of the current
     * target or requested spot; an enemy over the player's saved position is pushed a tile down,
     * up, right or left. scriptMode 4 keeps these canMove tests from starting talk scripts.
     */
    public final Tower spawnActor(int enemyType, int direction, int spawnTileX, int spawnTileY) {
        actorCounter++;
        scriptMode = 4;
        Tower actor;
        (actor = new Tower(enemyType, actorCounter)).face(direction);
        actor.posX = spawnTileX * tileWidth;
        actor.posY = spawnTileY * tileHeight;
        if (actor.hp == 30000 && actor.attack == 0) {
            if (!canMove(actor)) {
                Tower t;
                if ((t = findActor(targetActorId)) != null) {
                    actor.posY = t.posY + actor.hitHeight;
                    if (!canMove(actor)) {
                        actor.posY = t.posY - actor.hitHeight;
                    }
                    if (!canMove(actor)) {
                        actor.posX = t.posX + actor.hitWidth;
                        actor.posY = t.posY;
                    }
                    if (!canMove(actor)) {
                        actor.posX = t.posX - actor.hitWidth;
                        actor.posY = t.posY;
                    }
                } else {
                    int px = actor.posX;
                    int py = actor.posY;
                    actor.posY = py + actor.hitHeight;
                    if (!canMove(actor)) {
                        actor.posY = py - actor.hitHeight;
                    }
                    if (!canMove(actor)) {
                        actor.posX = px + actor.hitWidth;
                        actor.posY = py;
                    }
                    if (!canMove(actor)) {
                        actor.posX = px - actor.hitWidth;
                        actor.posY = py;
                    }
                }
            }
        } else if (actor.side != 1 && (actor.contains(savedPlayerX + player.hitOffsetX, savedPlayerY + player.hitOffsetY)
                || actor.contains(savedPlayerX + player.hitOffsetX, savedPlayerY + player.hitOffsetY + player.hitHeight)
                || actor.contains(savedPlayerX + player.hitOffsetX + player.hitWidth, savedPlayerY + player.hitOffsetY + player.hitHeight)
                || actor.contains(savedPlayerX + player.hitOffsetX + player.hitWidth, savedPlayerY + player.hitOffsetY))) {
            // do not spawn on top of the restored player position
            actor.posY += tileHeight;
            if (!canMove(actor)) {
                actor.posY -= tileHeight * 2;
            }
            if (!canMove(actor)) {
                actor.posX += tileWidth;
                actor.posY = player.posY;
            }
            if (!canMove(actor)) {
                actor.posX -= tileWidth * 2;
                actor.posY = player.posY;
            }
        }
        actors.addElement(actor);
        scriptMode = 3;
        return actor;
    }

    /**
     * Clears the target before removing; the id must be present in actors.
     */
    public final void removeActor(int actorId) {
        targetActorId = -1;
        actors.removeElementAt(findActorIndex(actorId));
    }

    /**
     * Reuses the game-menu path: a placeholder menu is passed to onMenuAction as selection 1
     * (inventory) with shopMode already set, so openInventory skips portrait and equipment; the
     * shop grid is then added on the left.
     */
    public final void openShop() {
        mainMenu = new ItemGrid(null, null, 1, 1, 1, 1, 0);
        mainMenu.cursor = 1;
        shopMode = true;
        onMenuAction(mainMenu, 0, 1);
        shopMenu = createItemGrid(1);
    }

    /**
     * Puts item in the first empty bag slot and returns its index, or -1 with a bag-full dialog.
     * The slot's quality is left as it was, so callers set it.
     */
    public final int addItem(byte item, boolean showMessage) {
        int slotIndex = -1;
        for (int i = 0; i < itemSlotIds.length; i++) {
            if (itemSlotIds[i] == -1) {
                slotIndex = i;
                break;
            }
        }
        if (slotIndex >= 0) {
            itemSlotIds[slotIndex] = item;
            if (showMessage) {
                showDialog(new StringBuffer().append("得到：").append(armorNames[item]).toString(), 1000, false);
            }
        } else {
            showDialog("物品箱已满", 1000, false);
        }
        return slotIndex;
    }

    public final void showNotice(String text) {
        this.notice = text;
        tickCount = 0;
        state = 13;
        paused = true;
        scriptBlocked = true;
    }

    /**
     * Ends a scripted scene. A loaded save gets its camera and position back once. Phase 0 on the
     * checkpoint's script records it and its marker actor again, phase 1 becomes 2, phase 2 on
     * /1.s places a marker actor at tile (19, 8), phase 3 moves the player to the checkpoint tile
     * and clears it. HP is floored at 0, the game saved and play resumed.
     */
    public final void finishScriptEvent() {
        if (loadedFromSave) {
            loadedFromSave = false;
            viewOffsetX = savedViewX;
            viewOffsetY = savedViewY;
            player.posX = savedPlayerX;
            player.posY = savedPlayerY;
            player.offsetX = savedOffsetX;
            player.offsetY = savedOffsetY;
            player.direction = savedDirection;
        }
        if (checkpointPhase == 0 && currentMapName.compareTo(checkpointScript) == 0) {
            saveCheckpoint();
        }
        if (checkpointPhase == 1) {
            checkpointPhase = 2;
        }
        if (checkpointPhase == 2 && currentMapName.compareTo("/1.s") == 0) {
            spawnActor(4, 1, 19, 8).active = false;
        }
        if (checkpointPhase == 3) {
            teleportTo(checkpointX, checkpointY);
            checkpointPhase = -1;
            checkpointX = -1;
            checkpointY = -1;
        }
        if (player.hp < 0) {
            player.hp = 0;
        }
        saveGame();
        state = 11;
        paused = false;
    }

    /**
     * Creates fresh quest and line stores and runs /var.s to the end synchronously, one line per
     * stepScript call, before anything else reads them.
     */
    public final void runScript() {
        quests = new Vector();
        scriptLines = new Vector();
        loadScript(mainPak, "/var.s");
        scriptMode = 3;
        while (scriptMode != 5) {
            stepScript();
        }
    }

    private void queueScriptLine(String line) {
        scriptLines.addElement(line);
    }

    private boolean loadScript(PakArchive pack, String scriptPath) {
        if (scriptPath == null) {
            return false;
        }
        if (pack.indexOf(scriptPath) < 0) {
            pack = commonPak;
        }
        scriptMode = 4;
        this.currentScriptName = scriptPath;
        String scriptText = new StringBuffer().append(pack.getString(scriptPath)).append('\r').toString();
        int lineStart = 0;
        scriptLineIndex = 0;
        scriptLines.removeAllElements();
        for (int i = 0; i < scriptText.length(); i++) {
            if (scriptText.charAt(i) == '\r') {
                String line = new String(scriptText.substring(lineStart, i).trim());
                lineStart = i;
                if (line.trim().length() > 0) {
                    scriptLines.addElement(line);
                }
            }
        }
        System.gc();
        scriptMode = 3;
        return true;
    }

    /**
     * Sets mapName and loads the new lines, leaving mode 3, then sets the index to -1 because
     * stepScript increments after the current line: the 6 line runs, the index becomes -1, the
     * increment makes it 0, and the new script's first line runs next tick.
     */
    private void startScript(String scriptPath) {
        mapName = pendingMapName;
        scriptMode = 5;
        loadScript(mainPak, scriptPath);
        scriptLineIndex = -1;
    }

    // Executes one script line; the first character selects the command
    public final boolean runScriptLine(String line) {
        // Lines ending in ':' are labels and do nothing. Arguments follow the command character,
        // comma-separated and numbered from 1 by parseArg.
        if (line.charAt(line.length() - 1) == ':') {
            return true;
        }
        LabelCount quest = new LabelCount();
        switch (line.charAt(0)) {
            case '0':
                teleportTo(parseIntArg(line, 1), parseIntArg(line, 2));
                break;
            case '2':
                saveGame();
                resetToTitle();
                break;
            case '3':
                loadMap(parseArg(line, 1), parseArg(line, 2));
                break;
            case '4': {
                int delay;
                // Dialog arguments: text, duration in ms (1000 when missing or not positive),
                // centred flag.
                if ((delay = parseIntArg(line, 2)) <= 0) {
                    delay = 1000;
                }
                showDialog(parseArg(line, 1), delay, parseBoolArg(line, 3));
                break;
            }
            case '6':
                startScript(parseArg(line, 1));
                break;
            case '7': {
                String name = parseArg(line, 1);
                int value = parseIntArg(line, 2);
                quest.name = name;
                quest.value = value;
                quests.addElement(quest);
                break;
            }
            case '8': {
                LabelCount existing;
                (existing = (LabelCount) quests.elementAt(findQuestIndex(parseArg(line, 1)))).value = parseIntArg(line, 2);
                break;
            }
            case '9':
                // skip ahead to the next "a" line when the condition fails
                if (!checkCondition(parseArg(line, 1))) {
                    // Trace: the 9 line sits at index k; the index advances to the first later
                    // line that is exactly "a" (or the end), then stepScript's increment resumes
                    // after it. When the condition holds, the "a" line later runs as a no-op.
                    for (int i = scriptLineIndex; i < scriptLines.size() && ((String) scriptLines.elementAt(i)).compareTo("a") != 0; i++) {
                        scriptLineIndex++;
                    }
                }
                break;
            case ';':
                // Moves past the last line so stepScript goes idle.
                scriptMode = 5;
                scriptLineIndex = scriptLines.size();
                break;
            case '<':
                spawnActor(parseIntArg(line, 1), parseDirection(parseArg(line, 2).toLowerCase()), parseIntArg(line, 3), parseIntArg(line, 4));
                break;
            case '>':
                player.face(parseDirection(parseArg(line, 1).toLowerCase()));
                break;
            case 'C':
                findActor(parseIntArg(line, 1)).active = parseBoolArg(line, 2);
                break;
            case 'G':
                openShop();
                break;
            case 'H':
                showNotice(parseArg(line, 1));
                break;
            case 'I':
                finishScriptEvent();
                break;
            case 'M':
                changeMap(parseArg(line, 1));
                break;
            case 'O':
                addItem((byte) parseIntArg(line, 1), parseBoolArg(line, 2));
                break;
            case 'V':
                addHp(player.maxHp);
                addMana(player.maxMana);
                addStamina(player.maxStamina);
                break;
            case ']':
                levelUp();
                break;
            case 'd':
                spawnEnemies(parseIntArg(line, 1), parseIntArg(line, 2));
                break;
            case 'f':
                scriptBlocked = false;
                break;
            case 'g':
                // With a checkpoint just recorded (phase 0), restart from /start.s and go to phase
                // 1; otherwise reload the checkpoint map and script, and phase 3 makes
                // finishScriptEvent move the player there.
                if (checkpointPhase == 0) {
                    startScript("/start.s");
                    checkpointPhase = 1;
                    break;
                }
                changeMap(checkpointMap);
                startScript(checkpointScript);
                checkpointPhase = 3;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Records map, script and, when not already set, the player's tile as the checkpoint, then
     * adds an inactive type-4 actor at that tile.
     */
    private void saveCheckpoint() {
        checkpointMap = mapName;
        checkpointScript = currentMapName;
        if (checkpointX == -1) {
            checkpointX = player.posX / tileWidth;
        }
        if (checkpointY == -1) {
            checkpointY = player.posY / tileHeight;
        }
        checkpointPhase = 0;
        spawnActor(4, 1, checkpointX, checkpointY).active = false;
    }

    /**
     * First letter l gives 2, r gives 4, u gives 3, anything else 1.
     */
    public final int parseDirection(String dir) {
        char c;
        if ((c = dir.charAt(0)) == 'l') {
            return 2;
        }
        if (c == 'r') {
            return 4;
        }
        if (c == 'u') {
            return 3;
        }
        return 1;
    }

    /**
     * Evaluates name<op>value on script variables, trying operators in the order < = > ! and using
     * the first found: "q1<3" gives getQuestValue("q1") < 3. Unknown names and bad numbers read as
     * 0.
     */
    public final boolean checkCondition(String expr) {
        String[] operators = {"<", "=", ">", "!"};
        int op = 0;
        int opPos = 0;
        for (int i = 0; i < operators.length; i++) {
            if ((opPos = expr.indexOf(operators[i])) >= 0) {
                op = i;
                break;
            }
        }
        int result = getQuestValue(expr.substring(0, opPos));
        int target = parseInt(expr.substring(opPos + 1, expr.length()));
        if (opPos < 0) {
            return false;
        }
        switch (op) {
            case 0:
                if (result < target) {
                    return true;
                }
                return false;
            case 1:
                if (result == target) {
                    return true;
                }
                return false;
            case 2:
                if (result > target) {
                    return true;
                }
                return false;
            case 3:
                if (result != target) {
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    /**
     * Case-insensitive lookup; -1 when absent.
     */
    public final int findQuestIndex(String questName) {
        for (int i = 0; i < quests.size(); i++) {
            if (((LabelCount) quests.elementAt(i)).name.toLowerCase().compareTo(questName.toLowerCase()) == 0) {
                return i;
            }
        }
        return -1;
    }

    public final int getQuestValue(String questName) {
        for (int i = 0; i < quests.size(); i++) {
            LabelCount quest;
            if ((quest = (LabelCount) quests.elementAt(i)).name.toLowerCase().compareTo(questName.toLowerCase()) == 0) {
                return quest.value;
            }
        }
        return 0;
    }

    /**
     * Argument index (from 1) of a command line: the command character is dropped, the rest
     * trimmed and split on commas. "4hello,2000,true" gives hello, 2000 and true for 1-3; a
     * missing argument gives null.
     */
    public final String parseArg(String line, int index) {
        try {
            String args = new String(line.substring(1, line.length()).trim());
            return splitField(new StringBuffer().append(args).append(",").toString(), index, ",");
        } catch (Exception e) {
            return null;
        }
    }

    public final boolean parseBoolArg(String line, int index) {
        try {
            if (parseArg(line, index).toLowerCase().compareTo("true") != 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final int parseIntArg(String line, int index) {
        try {
            return parseInt(parseArg(line, index));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Runs at most one line per call while in mode 3; when the queue is exhausted it switches to
     * idle (5) and empties it.
     */
    public final void stepScript() {
        if (scriptMode == 3) {
            if (scriptLineIndex < scriptLines.size()) {
                runScriptLine((String) scriptLines.elementAt(scriptLineIndex));
                scriptLineIndex++;
                return;
            }
            scriptMode = 5;
            scriptLines.removeAllElements();
        }
    }

    /**
     * Draws a framed box: a dark fill, edge pieces tiled under clips so they stop short of the
     * corners, then the four corners on top.
     */
    public static final void drawPanel(Graphics g, int x, int y, int width, int height) {
        g.setColor(2236962);
        g.fillRect(x + 3, y + 3, width - 6, height - 6);
        g.setClip(x - 3, y, width - 4, height);
        for (int i = 0; i < width / panelImages[1].getWidth() + 1; i++) {
            drawImage(g, panelImages[1], x + panelImages[1].getWidth() * i + 4, y);
            drawImage(g, panelImages[7], x + panelImages[1].getWidth() * i + 4, y + height - panelImages[7].getHeight());
        }
        g.setClip(x, y + 3, width, height - 6);
        for (int i = 0; i < height / panelImages[3].getHeight() + 1; i++) {
            drawImage(g, panelImages[3], x, y + panelImages[3].getHeight() * i);
            drawImage(g, panelImages[5], x + width - panelImages[5].getWidth(), y + panelImages[5].getHeight() * i);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        drawImage(g, panelImages[0], x, y);
        drawImage(g, panelImages[2], x + width - panelImages[2].getWidth(), y);
        drawImage(g, panelImages[6], x, y + height - panelImages[6].getHeight());
        drawImage(g, panelImages[8], x + width - panelImages[8].getWidth(), y + height - panelImages[8].getHeight());
    }

    /**
     * Field n (from 1) of s between delimiters, or null when s has fewer fields:
     * splitField("a,b,c", 2, ",") is "b".
     */
    public static final String splitField(String s, int n, String delimiter) {
        int start;
        if ((start = findSeparator(s, n, delimiter)) == -1) {
            return null;
        }
        return new String(s.substring(start, findSeparatorEnd(s, n, delimiter)));
    }

    /**
     * Start index of field n, just after the (n-1)th delimiter; -1 when there are fewer.
     */
    public static final int findSeparator(String s, int n, String delimiter) {
        if (n == 1) {
            return 0;
        }
        int index = 0;
        int count = 1;
        do {
            int newIndex = s.indexOf(delimiter, index);
            count++;
            if (newIndex == -1) {
                return -1;
            }
            index = newIndex + delimiter.length();
        } while (count != n);
        return index;
    }

    /**
     * End index of field n: the position of the nth delimiter, or the string length when there are
     * fewer.
     */
    public static final int findSeparatorEnd(String s, int n, String delimiter) {
        int index = 0;
        int from = 0;
        while (true) {
            int newIndex = s.indexOf(delimiter, from);
            index++;
            if (newIndex == -1) {
                return s.length();
            }
            if (index == n) {
                return newIndex;
            }
            from = newIndex + delimiter.length();
        }
    }

    /**
     * Decimal parse that yields 0 for null or malformed text.
     */
    public static final int parseInt(String s) {
        try {
            return Integer.valueOf(s);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Paints the map in passes: base tiles, upper-layer tiles on blocked cells, actors sorted by
     * bottom edge so lower ones overlap, then upper-layer tiles on walkable cells over the actors.
     * Tile value n draws tileImages[n-1] and 0 draws nothing. Minimap and actor messages follow,
     * effects come last even while loading, and any exception ends the frame silently.
     */
    public final void drawWorld(Graphics g) {
        try {
            if (tileWidth != 0 && tileHeight != 0 && state != 13) {
                // minimapTimer grows by frameDelay on every paint, and the minimap shows
                // while it is under 3000 ms. Setting it to 0 shows the map for about three
                // seconds.
                minimapTimer += frameDelay;
                boolean showMinimap = true;
                if (minimapTimer >= 3000L) {
                    showMinimap = false;
                }
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                for (int row = getViewRow(); row < getViewRow() + tileSpanY(); row++) {
                    for (int col = getViewColumn(); col < getViewColumn() + tileSpanX(); col++) {
                        if (row < mapRows && col < mapColumns && row >= 0 && col >= 0) {
                            if (tileAt(col, row, 0) != 0) {
                                drawImage(g, tileImages[tileAt(col, row, 0) - 1], col * tileWidth + viewOffsetX, row * tileHeight + viewOffsetY);
                            }
                            if (!isWalkable(row * mapColumns + col) && tileAt(col, row, 1) > 0) {
                                drawImage(g, tileImages[tileAt(col, row, 1) - 1], col * tileWidth + viewOffsetX, row * tileHeight + viewOffsetY);
                            }
                        }
                    }
                }
                // draw visible actors sorted by their bottom edge
                int[] keys = new int[actors.size()];
                int[] indices = new int[actors.size()];
                int count = 0;
                for (int i = 0; i < keys.length; i++) {
                    Tower actor = (Tower) actors.elementAt(i);
                    if (inView(actor)) {
                        keys[count] = actor.posY + actor.height;
                        indices[count] = i;
                        count++;
                    }
                }
                // Selection sort on the bottom-edge keys, carrying the actor indices along.
                for (int i = 0; i < count - 1; i++) {
                    int minKey = keys[i];
                    int minIndex = indices[i];
                    int minPos = i;
                    for (int j = i + 1; j < count; j++) {
                        if (keys[j] < minKey) {
                            minKey = keys[j];
                            minIndex = indices[j];
                            minPos = j;
                        }
                    }
                    keys[minPos] = keys[i];
                    keys[i] = minKey;
                    indices[minPos] = indices[i];
                    indices[i] = minIndex;
                }
                for (int i = 0; i < count; i++) {
                    ((Tower) actors.elementAt(indices[i])).draw(g, viewOffsetX, viewOffsetY);
                }
                for (int row = getViewRow(); row < getViewRow() + tileSpanY(); row++) {
                    for (int col = getViewColumn(); col < getViewColumn() + tileSpanX(); col++) {
                        if (row < mapRows && col < mapColumns && row >= 0 && col >= 0 && tileAt(col, row, 1) != 0
                                && isWalkable(row * mapColumns + col)) {
                            drawImage(g, tileImages[tileAt(col, row, 1) - 1], col * tileWidth + viewOffsetX, row * tileHeight + viewOffsetY);
                        }
                    }
                }
                // Minimap at 2 pixels per tile, centred on screen; the player's dot divides its
                // position by 16.
                int rx = (screenWidth - mapColumns * 2) / 2;
                int ry = (screenHeight - mapRows * 2) / 2;
                for (int row = 0; row < mapRows; row++) {
                    for (int col = 0; col < mapColumns; col++) {
                        if (showMinimap && tileAt(col, row, 0) == spawnTile) {
                            g.setColor(16777215);
                            g.fillRect(col * 2 + rx, row * 2 + ry, 1, 1);
                        }
                    }
                }
                if (showMinimap) {
                    g.setColor(16711680);
                    g.fillRect(player.posX / 16 * 2 + rx, player.posY / 16 * 2 + ry, 3, 3);
                }
                for (int i = 0; i < actors.size(); i++) {
                    ((Tower) actors.elementAt(i)).drawMessage(g);
                }
            }
            for (int i = 0; i < effects.size(); i++) {
                ((Attack) effects.elementAt(i)).render(g, viewOffsetX, viewOffsetY);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }
}
