/*
 * Runs one game scene as a state machine kept in the byte field state. Non-negative codes cover
 * walking the home map, menus, the shop, dialogues and a seven-day training routine, where the
 * codes 7 to 17 double as training kinds. Negative codes cover a turn-based battle on a tile grid.
 * Input arrives through keyPressed and releaseKey, logic through update once per tick, and drawing
 * through paint. Timers shared by these paths (messageTimer, effectDelay, wipeSize, blinkTimer)
 * gate input and animation. Maps and texts come from an offset-indexed binary resource, and save
 * and load write and read the same field sequence.
 */
package JalbeZo;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All scene state lives in package-visible fields that input handlers, update and paint change
 * directly. The Unit objects in heroes are reused as battle allies and, in some battles, as
 * enemies, so battle code flips their enemy and alive flags and the victory path in update sets
 * them back.
 */
public class GameScene {
    /**
     * Item type codes. Values below this one are weapon types, which must equal a unit's
     * weaponType to be equipped. This value marks armour, and the larger codes mark the
     * consumables that useItem handles.
     */
    public static final byte ITEM_ARMOR = 50;
    /**
     * Negative state codes belong to the battle screen. paint draws the battle cursor for codes
     * between STATE_BATTLE_GOALS and zero while inBattle, and update aims the camera at the cursor
     * for codes at or below STATE_BATTLE_CURSOR. STATE_CONFIRM_TRAINING is negative too, but it is
     * only entered on the home map.
     */
    public static final byte STATE_ATTACKING = -17;
    public static final byte STATE_BATTLE_GOALS = -20;
    public static final byte STATE_BATTLE_WAIT = -19;
    public static final byte STATE_AFTER_MOVE_MENU = -14;
    public static final byte STATE_SELECT_MOVE = -12;
    public static final byte STATE_TURN_MENU = -18;
    public static final byte STATE_ACTION_MENU = -11;
    public static final byte STATE_MOVING = -13;
    public static final byte STATE_BATTLE_CURSOR = -10;
    public static final byte STATE_SELECT_ATTACK = -15;
    public static final byte STATE_SELECT_ALLY = -16;
    static final int DIR_DOWN = 3;
    /**
     * Non-negative state codes are home-map screens. The codes 7 to 17, between STATE_RETURN and
     * STATE_TRAINING_PLAN, are taken by the TRAIN_* values, which startTraining copies straight
     * into state.
     */
    public static final byte STATE_SHOP = 23;
    public static final byte STATE_SHOP_QUANTITY = 24;
    public static final byte STATE_RETURN = 6;
    public static final byte STATE_TRAINING_PLAN = 18;
    public static final byte STATE_MAIN_MENU = 1;
    public static final byte STATE_WALK = 0;
    public static final byte STATE_STATUS = 20;
    public static final byte STATE_SKILLS = 21;
    public static final byte STATE_ITEMS = 22;
    public static final byte STATE_ITEM_TARGET = 19;
    /**
     * Side of one map cell in pixels. Tile coordinates become pixels by multiplying by it, and
     * centerCamera adds 12 to aim at a cell's centre.
     */
    static final int TILE_SIZE = 25;
    public static final byte ITEM_MP = 70;
    public static final byte ITEM_HP = 60;
    public static final byte ITEM_STRESS = 80;
    static final int DIR_LEFT = 0;
    static final int TERRAIN_5 = 5;
    /**
     * Each OBJECT_n equals n * 256. A map cell keeps its terrain tile index in the low byte and an
     * object id in the bits above, which drawMap and moveCost extract with >> 8 and use as a
     * 1-based row of objectInfo.
     */
    static final int OBJECT_10 = 2560;
    static final int TERRAIN_0 = 0;
    static final int TERRAIN_2 = 2;
    static final int OBJECT_1 = 256;
    static final int OBJECT_6 = 1536;
    static final int OBJECT_7 = 1792;
    static final int TERRAIN_1 = 1;
    static final int TERRAIN_7 = 7;
    static final int TERRAIN_8 = 8;
    static final int OBJECT_11 = 2816;
    static final int OBJECT_15 = 3840;
    static final int OBJECT_8 = 2048;
    static final int OBJECT_2 = 512;
    static final int OBJECT_12 = 3072;
    static final int OBJECT_4 = 1024;
    static final int OBJECT_9 = 2304;
    static final int OBJECT_3 = 768;
    static final int TERRAIN_3 = 3;
    static final int TERRAIN_4 = 4;
    static final int TERRAIN_6 = 6;
    static final int OBJECT_14 = 3584;
    static final int OBJECT_13 = 3328;
    /**
     * Holds heroes[4]. newGame creates it with alive false, and confirm sets it alive when stage
     * reaches 4; startBattle also revives it when it fights on the enemy side in battle kind 3.
     */
    Unit niuGao;
    static final int DIR_RIGHT = 2;
    /**
     * Training codes run from 7 to 17 in the order of the training-plan menu. addTraining stores
     * menuIndex + TRAIN_ARCHERY in schedule, and drawTrainingPlan subtracts it again to pick the
     * icon row in trainingImage.
     */
    public static final byte TRAIN_ARCHERY = 7;
    public static final byte TRAIN_WOOD = 15;
    public static final byte TRAIN_PLANTING = 8;
    public static final byte TRAIN_HORSE = 13;
    public static final byte TRAIN_HUNTING = 12;
    public static final byte TRAIN_KUNGFU = 17;
    public static final byte TRAIN_PATROL = 10;
    public static final byte TRAIN_BREATHING = 16;
    public static final byte TRAIN_SLEEP = 11;
    public static final byte TRAIN_WATER = 14;
    public static final byte TRAIN_WINDMILL = 9;
    public static final byte STATE_BATTLE_TALK = -22;
    public static final byte STATE_CONFIRM_TRAINING = -4;
    public static final byte STATE_VICTORY = -21;
    public static final byte STATE_MASTER_CHALLENGE = 26;
    public static final byte STATE_MASTER_REFUSE = 25;
    Unit tangHuai;
    static final int DIR_UP = 1;
    /**
     * Passed to the Unit constructor in place of a weapon type for monsters, and for every enemy
     * that load rebuilds.
     */
    public static final byte UNIT_MONSTER = 20;
    /**
     * Weapon type codes, all below ITEM_ARMOR. useItem only equips a weapon whose type equals the
     * unit's weaponType, drawHeroList greys heroes that fail this test, and drawStatus picks the
     * weapon-skill label by the same code.
     */
    public static final byte WEAPON_BLADE = 11;
    public static final byte WEAPON_HOOK = 13;
    public static final byte WEAPON_MACE = 14;
    public static final byte WEAPON_SPEAR = 12;
    /**
     * Height of the map viewport. centerCamera clamps the camera against it and drawTile clips
     * tiles at it.
     */
    static final int VIEW_HEIGHT = GameController.SCREEN_HEIGHT;
    Unit wangGui;
    Unit player;
    Unit zhangXian;
    int mapPixelHeight;
    int mapPixelWidth;
    /**
     * Units on the player's side in the current battle, in the order startBattle placed them;
     * unitMap stores ally i as the code i + 1.
     */
    Unit[] allies;
    /**
     * Additional hits queued by a multi-hit skill. confirm sets it from the skill level, update
     * calls act again on activeUnit while it is positive, and a kill resets it to 0.
     */
    byte extraShots;
    /**
     * Reach grid for attacks, skills and items, shaped like mapTiles. A positive cell is a tile
     * the cursor may jump to in the select-attack and select-ally states.
     */
    byte[][] attackArea;
    /**
     * computeDamage clears it, and it is set again when the post-hit countdown of effectDelay ends
     * or when a unit dies. Until then the next hit, the turn menu and enemy moves all wait.
     */
    boolean canAct;
    boolean atListEnd;
    /**
     * Set once a training day's effect has been applied; the next updateTraining call consumes it
     * to advance trainingIndex and dayCount.
     */
    boolean trainingDone;
    boolean finished;
    /**
     * Player tile stored by startBattle and restored by update when the battle is won, so the
     * player returns to where the fight began.
     */
    int savedX;
    int savedY;
    /**
     * Becomes true on leaving the goals screen and stays true through the victory text. Shared
     * screens use it to choose between heroes[heroIndex] and the battle's activeUnit or
     * targetUnit.
     */
    boolean inBattle;
    /**
     * Checked by update only once any message has timed out. update then releases units and images
     * and returns true.
     */
    private boolean quitRequested;
    /**
     * keyPressed ignores every key while this is false in a battle. update flips it each time
     * every unit on one side has acted or fallen.
     */
    boolean playerTurn;
    boolean battleWon;
    boolean waiting;
    /**
     * Computed by updateScrollMarks. drawItems shows the up arrow while this is false and the down
     * arrow while atListEnd is false.
     */
    boolean atListStart;
    /**
     * Negative for random fights: -1 comes from facing a trigger tile, -2 from hunting and -3 from
     * patrol. A positive value is the stage of a challenge to the master. startBattle builds
     * allies and enemies from it, and confirm raises stage only when it equals stage.
     */
    byte battleKind;
    boolean muted;
    boolean loading;
    Unit[] heroes;
    boolean verticalWipe;
    /**
     * Quantity in the shop's count box; moveUp and moveDown keep it between 1 and 99.
     */
    byte buyCount;
    /**
     * Last direction key pressed while walking, or -1. update replays it through keyPressed
     * whenever the player is not mid-step, which makes walking continue until releaseKey.
     */
    int heldKey;
    /**
     * The unit whose action is being chosen or played. In the battle-cursor state keyPressed
     * resets it to whatever stands under the cursor, possibly null.
     */
    Unit activeUnit;
    /**
     * Index of the schedule slot being trained; it and dayCount rise together in updateTraining
     * and when patrol or hunting turns into a battle.
     */
    int trainingIndex;
    Unit targetUnit;
    int dayCount;
    GameController controller;
    /**
     * Window of up to five entries from items, built by fillItemList. selection indexes this
     * array, not items.
     */
    ItemInfo[] visibleItems;
    int lastColumn;
    int lastRow;
    Unit[] enemies;
    int frameCount;
    private Font font;
    private Image arrowImage;
    private Image objectImage;
    /**
     * Entries of whichever menu is open. cancel tells the five-entry action menu from the
     * two-entry after-move menu by this array's length.
     */
    String[] menuItems;
    private Image tileImage;
    int money;
    /**
     * Movement grid from floodRange in STATE_SELECT_MOVE, or the splash preview of a skill in
     * STATE_SELECT_ATTACK. Cells hold the points left plus one, so 0 means unreachable.
     */
    byte[][] moveArea;
    int[][] objectInfo;
    /**
     * Map cells indexed [row][column], filled by loadMap. The low byte indexes tileInfo and the
     * bits above hold an object id.
     */
    int[][] mapTiles;
    private int[][] tileInfo;
    /**
     * While positive, update only counts it down and a key press only clears it, so a message
     * pauses the game. Every setter here uses 10 ticks.
     */
    private int messageTimer;
    /**
     * Occupancy grid shaped like mapTiles: 0 for an empty cell, i + 1 for allies[i], and -(i + 1)
     * for enemies[i]. moveCost reads the sign to block the other side.
     */
    byte[][] unitMap;
    /**
     * Earned by kills in updateEffects; moveUp compares it with stage * 500 to decide between the
     * master's challenge and a refusal.
     */
    private int merit = 0;
    private Image digitImage;
    public Image unitImage;
    public Image battleImage;
    /**
     * Screen position of the map's top-left corner; centerCamera keeps it at 0 or below.
     */
    int cameraX;
    int cameraY;
    /**
     * Saved by confirm on every press and by the menu key; cancel in STATE_RETURN goes back to it.
     */
    byte previousState;
    /**
     * Negative values count up to 0 as a pause before a hit shows. Positive values count down
     * after an HP or MP change finishes, and reaching 0 that way sets canAct. HP and MP only
     * animate while it is exactly 0.
     */
    int effectDelay;
    int listRows;
    /**
     * Counts down from 20 to 1 in the screens listed in updateEffects and in battle, and sits at 0
     * elsewhere. Drawing code takes blink phases from it with modulo.
     */
    int blinkTimer;
    public Random random;
    int selection;
    /**
     * Visible range of map cells computed by centerCamera; drawMap walks only the cells from
     * firstColumn and firstRow up to, but not including, lastColumn and lastRow.
     */
    int firstColumn;
    int firstRow;
    int menuIndex;
    /**
     * Hero shown in the status, skills and item-target screens outside battle. switchHero skips
     * heroes whose alive flag is false.
     */
    int heroIndex;
    int shopCursor;
    /**
     * Thickness of the screen wipe, lowered by 8 per update. While it is positive keyPressed
     * ignores keys and enemies do not act.
     */
    int wipeSize;
    /**
     * Seven training days. 0 marks an empty slot and any other value is a TRAIN_* code.
     */
    byte[] schedule;
    byte skillIndex;
    ItemInfo[] items;
    /**
     * Story stage, starting at 1. Enemy statistics and kill rewards scale with it, and it picks
     * the challenge battle's map and the loaded texts.
     */
    byte stage;
    int offsetX;
    int offsetY;
    byte state;
    /**
     * These texts are filled by loadTexts for the current stage; drawDialogue shows them in the
     * matching states.
     */
    String battleText;
    private String message;
    String declineText;
    String victoryText;
    String challengeText;
    String refuseText;
    String acceptText;
    int targetMp;
    /**
     * HP value that updateEffects animates toward, or -1 when none. In battle it belongs to
     * targetUnit, elsewhere to heroes[heroIndex].
     */
    int targetHp;
    /**
     * Further units for an attack that hits several targets. update hits each entry that is not
     * the current target in turn and drops the list once none is left.
     */
    Unit[] pendingTargets;
    /**
     * The tables below are read by position. terrainCost rows are {terrain type, cost}, and a cost
     * of 100 acts as a wall for any movement budget under 100. objectInfo rows are addressed by
     * object id minus one.
     */
    int[][] terrainCost;
    int itemScroll;
    private Image trainingImage;
    /**
     * Battle cursor position in tile coordinates.
     */
    int cursorX;
    int cursorY;

    /**
     * Sets up the fixed item catalogue and lookup tables. Heroes, maps and images stay empty until
     * newGame or load fills them.
     */
    public GameScene(Font font, GameController controller) throws Exception {
        quitRequested = false;
        dayCount = 0;
        money = 0;
        battleWon = false;
        waiting = false;
        finished = false;
        buyCount = 1;
        skillIndex = -1;
        battleKind = 1;
        canAct = true;
        extraShots = 0;
        loading = false;
        heroIndex = 0;
        selection = 0;
        shopCursor = 0;
        itemScroll = 0;
        listRows = 5;
        targetHp = -1;
        targetMp = -1;
        atListStart = false;
        atListEnd = false;
        muted = false;
        verticalWipe = false;
        inBattle = false;
        playerTurn = false;
        stage = 1;
        trainingDone = false;
        visibleItems = new ItemInfo[5];
        schedule = new byte[7];
        activeUnit = null;
        targetUnit = null;
        // Catalogue of every item. Each entry's first constructor argument equals its position,
        // because updateScrollMarks and useItem index items by an item's category. The held count
        // lives in each entry's level, so this one array serves as both shop list and inventory.
        items = new ItemInfo[]{new ItemInfo((byte) 0, ITEM_HP, "\u9992\u5934", 50, 10, (byte) 2),
                new ItemInfo((byte) 1, ITEM_MP, "\u5927\u67a3", 30, 10, (byte) 0),
                new ItemInfo((byte) 2, ITEM_HP, "\u91d1\u521b\u836f", 150, 100, (byte) 0),
                new ItemInfo((byte) 3, ITEM_MP, "\u5c0f\u8fd8\u4e39", 80, 300, (byte) 0),
                new ItemInfo((byte) 4, ITEM_STRESS, "\u5341\u5168\u5927\u8865\u4e38", 100, 1000, (byte) 0),
                new ItemInfo((byte) 5, WEAPON_SPEAR, "\u6ca5\u6cc9\u67aa", 100, 0, (byte) 0),
                new ItemInfo((byte) 6, WEAPON_SPEAR, "\u70b9\u94a2\u67aa", 75, 0, (byte) 0),
                new ItemInfo((byte) 7, WEAPON_BLADE, "\u5927\u5173\u5200", 65, 0, (byte) 0),
                new ItemInfo((byte) 8, WEAPON_HOOK, "\u94a9\u8fde\u67aa", 70, 0, (byte) 0),
                new ItemInfo((byte) 9, WEAPON_MACE, "\u53cc\u950f", 95, 0, (byte) 0),
                new ItemInfo((byte) 10, ITEM_ARMOR, "\u7d20\u767d\u7ea2\u80a9\u6218\u888d", 30, 1200, (byte) 0),
                new ItemInfo((byte) 11, ITEM_ARMOR, "\u7d20\u767d\u7ee3\u82b1\u6218\u888d", 40, 1500, (byte) 0),
                new ItemInfo((byte) 12, ITEM_ARMOR, "\u7eff\u7f0e\u7ee3\u82b1\u6218\u888d", 40, 1500, (byte) 0),
                new ItemInfo((byte) 13, ITEM_ARMOR, "\u5927\u7ea2\u767d\u82b1\u6218\u888d", 40, 1500, (byte) 0),
                new ItemInfo((byte) 14, ITEM_ARMOR, "\u9501\u5b50\u8fde\u73af\u7532", 80, 4500, (byte) 0),
                new ItemInfo((byte) 15, ITEM_ARMOR, "\u4eae\u94f6\u7532", 85, 5000, (byte) 0)};
        menuItems = new String[]{"\u72b6\u6001", "\u6280\u80fd", "\u7269\u54c1"};
        // The first wipe starts fully closed, so input is ignored until it has opened.
        wipeSize = GameController.SCREEN_HEIGHT;
        // terrain type -> movement cost
        terrainCost = new int[][]{{0, 1}, {1, 2}, {2, 2}, {3, 100}, {4, 100}, {5, 1}, {6, 100}, {7, 1}, {8, 1}};
        // object id, sprite x, sprite y, width, height, movement cost
        objectInfo = new int[][]{{256, 0, 0, 33, 30, 100}, {512, 120, 0, 36, 30, 100}, {768, 98, 0, 23, 30, 100},
                {1024, 32, 16, 18, 15, 100}, {1024, 32, 16, 18, 15, 100}, {1536, 155, 14, 17, 17, 1},
                {1792, 82, 16, 17, 15, 1}, {2048, 82, 0, 16, 16, 2}, {2304, 156, 0, 14, 14, 2},
                {2560, 65, 0, 16, 13, 1}, {2816, 33, 0, 13, 16, 100}, {3072, 48, 0, 17, 15, 100},
                {3328, 65, 13, 17, 16, 100}, {3584, 49, 15, 17, 15, 100}, {3840, 171, 0, 15, 16, 3}};
        // image column, rotation, terrain type
        tileInfo = new int[][]{{0, 0, 0}, {1, 0, 1}, {2, 0, 2}, {2, 0, 2}, {3, 0, 3}, {3, 90, 3}, {3, 180, 3}, {3, 270, 3},
                {4, 0, 4}, {4, 90, 4}, {4, 180, 4}, {4, 270, 4}, {5, 0, 5}, {5, 90, 5}, {6, 0, 6}, {6, 90, 6},
                {6, 180, 6}, {6, 270, 6}, {7, 0, 7}, {7, 90, 7}, {7, 180, 7}, {7, 270, 7}, {8, 0, 8}, {8, 90, 8},
                {8, 180, 8}, {8, 270, 8}};
        mapTiles = null;
        unitMap = null;
        moveArea = null;
        attackArea = null;
        random = new Random();
        messageTimer = 0;
        message = "";
        // Five hero slots, filled by newGame; save and load walk all five, so they must be filled
        // before either runs.
        heroes = new Unit[]{null, null, null, null, null};
        enemies = null;
        pendingTargets = null;
        allies = null;
        this.controller = null;
        this.font = font;
        this.controller = controller;
    }

    /**
     * Dispatches one key code: 0 to 3 move left, right, up and down, 4 confirms, and 5 cancels or,
     * while walking, opens the main menu. These key codes are not the DIR_* codes passed to
     * Unit.walk. After the handler runs, three checks react to the new state: facing a trigger
     * tile starts a fight, the battle cursor refreshes activeUnit, and aiming a skill rebuilds its
     * preview.
     */
    void keyPressed(int key) {
        // Keys are dropped while a wipe is still showing and during the whole enemy turn.
        if (wipeSize > 0 || inBattle && !playerTurn) {
            return;
        }
        // The first press after a message only dismisses it.
        if (messageTimer > 0) {
            messageTimer = 0;
            return;
        }
        // Only direction keys in the walking state are remembered, so update repeats steps but
        // never menu actions.
        if (key < 4 && state == STATE_WALK) {
            heldKey = key;
        }
        switch (key) {
            case 0:
                moveLeft();
                break;
            case 1:
                moveRight();
                break;
            case 2:
                moveUp();
                break;
            case 3:
                moveDown();
                break;
            case 4:
                confirm();
                break;
            case 5:
                if (state != STATE_WALK) {
                    cancel();
                    break;
                }
                previousState = state;
                menuIndex = 0;
                menuItems = new String[]{"\u72b6\u6001", "\u6280\u80fd", "\u7269\u54c1"};
                state = STATE_MAIN_MENU;
                break;
            default:
                break;
        }
        if (state == STATE_WALK && wipeSize <= 0) {
            // facing one of these tiles starts a random encounter
            int[][] triggers = {{-1, 2}, {5, 0}, {5, 10}};
            // Indexed by facing in DIR_* order (left, up, right, down), giving the tile in front
            // of the player. The trigger at column -1 lies off the map and is reached by facing
            // left from (0, 2).
            int[][] offsets = {{-1, 0}, {0, -1}, {1, 0}, {0, 1}};
            int x = player.tileX + offsets[player.facing][0];
            int y = player.tileY + offsets[player.facing][1];
            for (int i = 0; i < triggers.length; i++) {
                if (x == triggers[i][0] && y == triggers[i][1]) {
                    battleKind = -1;
                    startBattle();
                }
            }
        }
        // In the cursor state activeUnit follows whatever stands under the cursor, and is null
        // over an empty cell; confirm and cancel then read it.
        if (state == STATE_BATTLE_CURSOR && wipeSize <= 0 && playerTurn) {
            activeUnit = unitAt(cursorX, cursorY);
        }
        // moveArea is reused as the splash preview of the chosen skill. It is only built while the
        // cursor rests on an enemy, and paint draws it when skillIndex is set.
        if (state == STATE_SELECT_ATTACK && wipeSize <= 0 && playerTurn && skillIndex >= 0) {
            Unit target = unitAt(cursorX, cursorY);
            moveArea = null;
            if (target != null && target.enemy) {
                moveArea = new byte[mapTiles.length][mapTiles[0].length];
                activeUnit.markSkillTargets(skillIndex, moveArea, cursorX, cursorY);
            }
        }
    }

    /**
     * Returns the damage activeUnit deals to targetUnit and primes updateEffects: targetHp gets
     * the HP to animate to, effectDelay gets a 10-tick pause, and canAct is cleared until the
     * animation ends. Returns -1, changing nothing, when there is no target.
     */
    public int computeDamage() {
        if (targetUnit == null) {
            return -1;
        }
        // Attack is strength plus the weapon's amount, and a skill then rescales it. The bonus
        // term only grows once per 100 full skill levels, because skillLevels / 100 is integer
        // division. With 50 strength, a 75-amount weapon and the first compared skill at level 10,
        // attack becomes 125 / 2 + 12 * 0 = 62.
        int attack = activeUnit.strength;
        if (activeUnit.weapon != null) {
            attack += activeUnit.weapon.amount;
        }
        if (skillIndex >= 0 && activeUnit.skillNames != null) {
            String skill = activeUnit.skillNames[skillIndex];
            if (skill.compareTo("\u4e39\u51e4\u671d\u9633") == 0)
                attack = attack / 2 + (attack / 10) * ((activeUnit.skillLevels[skillIndex]) / 100);
            else if (skill.compareTo("\u8fde\u73e0\u7bad") == 0 || skill.compareTo("\u8fde\u73af\u7bad") == 0)
                attack = attack / 3 + (attack / 10) * ((activeUnit.skillLevels[skillIndex]) / 100);
            else if (skill.compareTo("\u94a9\u9b42\u9501") == 0)
                attack = (attack * 2) / 5 + (attack / 10) * ((activeUnit.skillLevels[skillIndex]) / 100);
            else if (skill.compareTo("\u8680\u6708\u65a9") == 0)
                attack = attack / 3 + (attack / 20) * ((activeUnit.skillLevels[skillIndex]) / 100);
            else if (skill.compareTo("\u56de\u9a6c\u67aa") == 0)
                attack = attack / 2 + (attack / 20) * ((activeUnit.skillLevels[skillIndex]) / 100);
            else if (skill.compareTo("\u4e0b\u5c71\u864e") == 0)
                attack = (attack * 3) / 2 + (attack / 10) * ((activeUnit.skillLevels[skillIndex]) / 100);
        }
        // Defense is endurance plus the armour's amount.
        int defense = targetUnit.endurance;
        if (targetUnit.armor != null) {
            defense += targetUnit.armor.amount;
        }
        // Damage falls off as defense nears attack: attack * a² / (a² + d²), kept in thousandths
        // so it stays in integers. For attack 125 against defense 40, 15625000 / 17225 = 907, and
        // 125 * 907 / 1000 = 113. Equal attack and defense give half the attack.
        int damage = (attack * ((attack * attack * 1000) / (attack * attack + defense * defense))) / 1000;
        // A negative result comes from attack * attack * 1000 overflowing int, which starts once
        // attack exceeds 1465. Both that case and any value above 999 are shown as 999.
        if (damage > 999 || damage < 0) {
            damage = 999;
        }
        targetHp = targetUnit.hp - damage;
        if (damage == 0) {
            damage = 1;
        }
        // The negative delay makes updateEffects wait 10 ticks before the HP bar starts moving,
        // and makes paint hold back the HP panel and messages until then.
        effectDelay = -10;
        if (targetHp < 0) {
            targetHp = 0;
        }
        canAct = false;
        return damage;
    }

    /**
     * Fills visibleItems with up to five qualifying entries from items, starting at itemScroll and
     * moving itemScroll onto the first one shown. An entry qualifies with a price above 0 in the
     * shop, or a held count above 0 in the bag. A short page not at the top is rebuilt from one
     * qualifying entry earlier, so scrolling past the end pulls the window back. Always returns
     * true.
     */
    public boolean fillItemList(boolean shop) {
        int count = 0;
        // itemScroll is clamped first because moveDown and moveUp change it without bounds.
        if (itemScroll < 0) {
            itemScroll = 0;
        } else if (itemScroll > items.length - 1) {
            itemScroll = items.length - 1;
        }
        for (int i = 0; i < visibleItems.length; i++) {
            visibleItems[i] = null;
        }

        for (int index = itemScroll; index < items.length; index++) {
            ItemInfo item = items[index];
            if (count >= visibleItems.length) {
                break;
            }
            int value;
            if (shop) {
                value = item.price;
            } else {
                value = item.level;
            }
            if (value > 0) {
                if (count == 0) {
                    itemScroll = index;
                }
                visibleItems[count] = items[index];
                count++;
            }
        }

        // count % 5 is 0 only when all five rows were filled, so this tests for a full page. With
        // held items at 0, 2, 5, 6, 7 and 9, itemScroll 3 snaps to 5 and shows four rows. The code
        // below then steps back to 2 and refills with 2, 5, 6, 7 and 9.
        if (visibleItems[count % visibleItems.length] != null || itemScroll == 0) {
            return true;
        }
        int value;
        // Stepping back stops at index 0 even if entry 0 does not qualify; the refill below then
        // skips it.
        do {
            itemScroll--;
            if (itemScroll < 0) {
                itemScroll = 0;
                break;
            }
            if (shop) {
                value = items[itemScroll].price;
            } else {
                value = items[itemScroll].level;
            }
        } while (value == 0);
        count = 0;
        for (int i = 0; i < visibleItems.length; i++) {
            visibleItems[i] = null;
        }

        for (int index = itemScroll; index < items.length; index++) {
            ItemInfo item = items[index];
            if (count >= visibleItems.length) {
                return true;
            }
            int itemValue;
            if (shop) {
                itemValue = item.price;
            } else {
                itemValue = item.level;
            }
            if (itemValue > 0) {
                if (count == 0) {
                    itemScroll = index;
                }
                visibleItems[count] = items[index];
                count++;
            }
        }
        return true;
    }

    /**
     * Returns the first unit of either side next to activeUnit, checking below, right, above and
     * left in that order, or null. Neighbours off the map are skipped before unitAt is called.
     */
    Unit findAdjacentUnit() {
        int[][] offsets = new int[][]{
                new int[]{0, 1}, new int[]{1, 0}, new int[]{0, -1}, new int[]{-1, 0}
        };
        for (int i = 0; i < offsets.length; i++) {
            int x = activeUnit.tileX + offsets[i][0];
            int y = activeUnit.tileY + offsets[i][1];
            Unit unit = x < 0 || y < 0 || y >= unitMap.length || x >= unitMap[0].length ? null : unitAt(x, y);
            if (unit != null) {
                return unit;
            }
        }

        return null;
    }

    /**
     * Returns the points left after stepping onto (x, y) with remaining points, or -1 when the
     * cell is off the map or held by the other side during a battle. floodRange treats any result
     * of 0 or more as reachable.
     */
    public int moveCost(int x, int y, int remaining, boolean ignoreTerrain, boolean friendly) {
        // Both coordinates are checked against the row count, so maps are expected to be square
        // here; mapPixelWidth is also derived from the row count.
        if (x < 0 || x >= mapTiles.length || y < 0 || y >= mapTiles.length) {
            return -1;
        }
        // Attack and item reach ignores terrain and units, so every step costs exactly one point.
        if (ignoreTerrain) {
            remaining--;
            return remaining;
        }
        // the other side blocks the way
        if (inBattle && ((friendly ? 1 : -1) * unitMap[y][x]) < 0) {
            return -1;
        }
        // A cell below 255 holds only a terrain tile, and a higher value carries an object whose
        // cost replaces the terrain's. Cell 769 is object 3 on tile 1 and costs objectInfo[2][5] =
        // 100. Cell 1 alone is terrain 1 at cost 2, so 3 points leave 1.
        int tile = mapTiles[y][x];
        int cost;
        if (tile < 255) {
            int terrain = tileInfo[tile][2];
            cost = terrainCost[terrain][1];
        } else {
            cost = objectInfo[(tile >> 8) - 1][5];
        }
        return remaining - cost;
    }

    /**
     * Clears the last filled slot of schedule. It returns false when every slot is already empty,
     * and cancel then leaves the training plan.
     */
    boolean removeLastTraining() {
        for (int i = schedule.length - 1; i >= 0; i--) {
            if (schedule[i] != 0) {
                schedule[i] = 0;
                return true;
            }
        }

        return false;
    }

    /**
     * Advances the per-tick timers and plays HP and MP changes. Each tick moves the shown value
     * about halfway to targetHp or targetMp, plus one point. When HP reaches its goal a 5-tick
     * effectDelay follows. A unit brought to 0 leaves unitMap, and an enemy then pays money and
     * merit by kind.
     */
    void updateEffects() {
        if (wipeSize > 0) {
            // The wipe shrinks 8 px per tick, so a 200-px screen height clears in 25 ticks.
            wipeSize -= 8;
        }
        if (effectDelay > 0) {
            effectDelay--;
            if (effectDelay == 0) {
                canAct = true;
            }
        } else if (effectDelay < 0) {
            effectDelay++;
        }
        // Battle states are all negative, so they and the listed menu screens keep blinkTimer
        // cycling; every other home-map state holds it at 0.
        if (state != STATE_STATUS && state != STATE_SKILLS && state != STATE_RETURN && state != STATE_ITEMS
                && state != STATE_SHOP && state >= 0 && state != STATE_TRAINING_PLAN
                && state != STATE_MASTER_REFUSE && state != STATE_MASTER_CHALLENGE) {
            blinkTimer = 0;
        } else {
            blinkTimer--;
            if (blinkTimer <= 0) {
                blinkTimer = 20;
            }
        }
        if (effectDelay != 0) {
            return;
        }
        if (targetHp >= 0) {
            Unit unit = heroes[heroIndex];
            if (inBattle) {
                unit = targetUnit;
            }
            if (unit == null || !unit.alive) {
                targetHp = -1;
                return;
            }
            // hp <= targetHp is also true at once when targetHp is above hp, so gains jump
            // straight to the goal and only losses animate. A loss from 150 to 37 shows 93, 64,
            // 50, 43, 39 and then 37.
            if (unit.hp <= targetHp) {
                unit.hp = targetHp;
                targetHp = -1;
                effectDelay = 5;
                if (unit.hp <= 0) {
                    unit.alive = false;
                    // Clearing the cell frees the tile for movement and makes unitAt return null
                    // there, while the Unit stays in its array with alive false.
                    unitMap[unit.tileY][unit.tileX] = 0;
                    if (unit.enemy) {
                        // Rewards follow how startBattle marked the enemy: shielded units (the
                        // first monster group and the kind-1 boss), mirrored units (the second
                        // group), units named like the third group, and any other enemy, such as a
                        // hero fighting the player. At stage 2 a shielded kill pays 80 money and
                        // 60 merit.
                        if (unit.shielded) {
                            merit += 30 * stage;
                            money += 40 * stage;
                            message = new StringBuffer().append("\u6740\u6b7b").append(unit.name)
                                    .append("\u5f97\u5230\u91d1\u94b1").append(40 * stage).append("\uff0c")
                                    .append("\u5f97\u5230\u6218\u7ee9").append(30 * stage).toString();
                        } else if (unit.mirrored) {
                            merit += 40 * stage;
                            money += 50 * stage;
                            message = new StringBuffer().append("\u6740\u6b7b").append(unit.name)
                                    .append("\u5f97\u5230\u91d1\u94b1").append(50 * stage).append("\uff0c")
                                    .append("\u5f97\u5230\u6218\u7ee9").append(40 * stage).toString();
                        } else if (unit.name.compareTo("\u5f3a\u76d7") == 0) {
                            merit += 50 * stage;
                            money += 60 * stage;
                            message = new StringBuffer().append("\u6740\u6b7b").append(unit.name)
                                    .append("\u5f97\u5230\u91d1\u94b1").append(60 * stage).append("\uff0c")
                                    .append("\u5f97\u5230\u6218\u7ee9").append(50 * stage).toString();
                        } else {
                            merit += 100 * stage;
                            money += 150 * stage;
                            message = new StringBuffer().append("\u51fb\u9000").append(unit.name)
                                    .append("\u5f97\u5230\u91d1\u94b1").append(150 * stage).append("\uff0c")
                                    .append("\u5f97\u5230\u6218\u7ee9").append(100 * stage).toString();
                        }
                        messageTimer = 10;
                        // extraShots and canAct are reset so an attack sequence does not go on
                        // hitting a dead target.
                        extraShots = 0;
                        canAct = true;
                    } else {
                        message = new StringBuffer().append(unit.name).append("\u5148\u64a4\u9000\u4e86\uff01").toString();
                        messageTimer = 10;
                        canAct = true;
                        extraShots = 0;
                    }
                }
            } else {
                // diff / Math.abs(diff) is the sign of diff, so each step moves at least one point
                // and the value never passes the goal.
                int diff = targetHp - unit.hp;
                unit.hp += diff / 2 + diff / Math.abs(diff);
            }
        }
        if (targetMp >= 0) {
            Unit unit = heroes[heroIndex];
            if (inBattle) {
                unit = targetUnit;
            }
            if (unit == null) {
                targetMp = -1;
                return;
            }
            // MP is tested for equality, so both raising and lowering MP animate step by step.
            if (unit.mp == targetMp) {
                unit.mp = targetMp;
                targetMp = -1;
                effectDelay = 5;
            } else {
                int diff = targetMp - unit.mp;
                unit.mp += diff / 2 + diff / Math.abs(diff);
            }
        }
    }

    /**
     * Puts the training picked in the plan menu into the first empty schedule slot. A false return
     * means all seven slots are full, which confirm turns into the start prompt.
     */
    boolean addTraining() {
        for (int i = 0; i < schedule.length; i++) {
            if (schedule[i] == 0) {
                schedule[i] = (byte) (menuIndex + TRAIN_ARCHERY);
                return true;
            }
        }

        return false;
    }

    /**
     * Backs out of the current state by one step, mirroring confirm. Inside a battle it returns to
     * the previous menu and puts the cursor back on activeUnit.
     */
    void cancel() {
        switch (state) {
            case STATE_BATTLE_GOALS:
                state = STATE_BATTLE_CURSOR;
                inBattle = true;
                break;

            case STATE_TURN_MENU:
                state = STATE_BATTLE_CURSOR;
                break;

            case STATE_SELECT_ALLY:
                // The action menu has five entries and the after-move menu two, so the length
                // tells which menu led here.
                if (menuItems.length > 3) {
                    state = STATE_ACTION_MENU;
                } else {
                    state = STATE_AFTER_MOVE_MENU;
                }
                cursorX = activeUnit.tileX;
                cursorY = activeUnit.tileY;
                break;

            case STATE_SELECT_ATTACK:
                if (menuItems.length > 3) {
                    state = STATE_ACTION_MENU;
                } else {
                    state = STATE_AFTER_MOVE_MENU;
                }
                cursorX = activeUnit.tileX;
                cursorY = activeUnit.tileY;
                break;

            case STATE_AFTER_MOVE_MENU:
                state = STATE_ACTION_MENU;
                menuItems = new String[]{"\u79fb\u52a8", "\u653b\u51fb", "\u9053\u5177", "\u6280\u80fd", "\u4f11\u606f"};
                // Undoes a move: confirming the move stored the start tile in lastTileX and
                // lastTileY, so the unit jumps back and the full action menu returns.
                activeUnit.setTile(activeUnit.lastTileX, activeUnit.lastTileY);
                cursorX = activeUnit.lastTileX;
                cursorY = activeUnit.lastTileY;
                break;

            case STATE_SELECT_MOVE:
                menuItems = new String[]{"\u79fb\u52a8", "\u653b\u51fb", "\u9053\u5177", "\u6280\u80fd", "\u4f11\u606f"};
                state = STATE_ACTION_MENU;
                cursorX = activeUnit.tileX;
                cursorY = activeUnit.tileY;
                break;

            case STATE_ACTION_MENU:
                state = STATE_BATTLE_CURSOR;
                cursorX = activeUnit.tileX;
                cursorY = activeUnit.tileY;
                break;

            // With a hero under the cursor the status screen opens. Otherwise the cursor jumps to
            // the first living ally that has not acted.
            case STATE_BATTLE_CURSOR:
                if (activeUnit != null && !activeUnit.enemy) {
                    state = STATE_STATUS;
                    break;
                }
                for (int i = 0; i < allies.length; i++) {
                    if (allies[i].alive && !allies[i].acted) {
                        activeUnit = allies[i];
                        cursorX = activeUnit.tileX;
                        cursorY = activeUnit.tileY;
                        break;
                    }
                }
                break;

            case STATE_MAIN_MENU:
                state = STATE_WALK;
                break;

            case STATE_RETURN:
                state = previousState;
                break;

            // Each cancel removes the last planned day, and with nothing planned it leaves the
            // plan.
            case STATE_TRAINING_PLAN:
                if (!removeLastTraining()) {
                    state = STATE_WALK;
                }
                break;

            // The bag is rebuilt because a use may have emptied the chosen entry.
            case STATE_ITEM_TARGET:
                fillItemList(false);
                state = STATE_ITEMS;
                break;

            case STATE_STATUS:
                if (inBattle) {
                    state = STATE_BATTLE_CURSOR;
                    break;
                }
                state = STATE_MAIN_MENU;
                break;

            case STATE_SKILLS:
                if (inBattle) {
                    state = STATE_ACTION_MENU;
                    break;
                }
                state = STATE_MAIN_MENU;
                break;

            case STATE_ITEMS:
                if (inBattle) {
                    state = STATE_ACTION_MENU;
                    break;
                }
                state = STATE_MAIN_MENU;
                break;

            case STATE_SHOP:
                state = STATE_WALK;
                break;

            case STATE_SHOP_QUANTITY:
                state = STATE_SHOP;
                break;

            case STATE_MASTER_REFUSE:
                state = STATE_WALK;
                break;

            default:
                break;
        }
    }

    /**
     * Acts on the confirm key for the current state. Each branch either moves to the next state or
     * sets a 10-tick message explaining why not. previousState is recorded first so that
     * STATE_RETURN can come back here.
     */
    void confirm() {
        previousState = state;
        switch (state) {
            case STATE_BATTLE_TALK:
                state = STATE_BATTLE_GOALS;
                break;

            // Marks the battle as won, and update performs the teardown on its next tick. Winning
            // the master's challenge (battleKind equal to stage) raises stage, adds one held copy
            // of items[5] at stage 2, revives heroes[4] at stage 4, and reloads texts while stage
            // is at most 3.
            case STATE_VICTORY:
                battleWon = true;
                if (battleKind == stage) {
                    stage++;
                    if (stage == 2) {
                        items[5].level++;
                    } else if (stage == 4) {
                        niuGao.alive = true;
                    }
                    try {
                        if (stage <= 3) {
                            loadTexts(stage - 1);
                        }
                    } catch (Exception exception) {
                    }
                }
                break;

            // The two images that only the home map draws are dropped once the battle begins;
            // update loads them again after victory.
            case STATE_BATTLE_GOALS:
                state = STATE_BATTLE_CURSOR;
                releaseImages(false);
                inBattle = true;
                break;

            case STATE_TURN_MENU:
                // Ends the turn by calling moveToTile on every ally, as the other ways of
                // finishing a unit's action do, then returns to the cursor. update decides whether
                // the turn actually passes.
                if (menuIndex == 0) {
                    for (int i = 0; i < allies.length; i++) {
                        allies[i].moveToTile();
                    }

                    state = STATE_BATTLE_CURSOR;
                    break;
                }
                if (menuIndex == 1) {
                    controller.saveGame();
                    state = STATE_BATTLE_CURSOR;
                    break;
                }
                // The quit itself is carried out by update, after any message has timed out.
                quitRequested = true;
                break;

            case STATE_SELECT_ALLY:
                targetUnit = unitAt(cursorX, cursorY);
                if (targetUnit == null || targetUnit.enemy != activeUnit.enemy) {
                    message = "\u6b64\u5904\u65e0\u53cb\u519b\uff01";
                    messageTimer = 10;
                    cursorX = activeUnit.tileX;
                    cursorY = activeUnit.tileY;
                    break;
                }
                // the third skill of every hero heals
                if (skillIndex == 2) {
                    // Heals 50, plus 0 to 9 at random, plus 20 per full 100 skill levels, capped
                    // at maxHp. At level 250, a unit with 100 of 300 HP gets a goal of 190 to 199.
                    targetHp = targetUnit.hp + ((activeUnit.skillLevels[skillIndex]) / 100) * 20 + 50
                            + Math.abs(random.nextInt() % 10);
                    if (targetHp > targetUnit.maxHp) {
                        targetHp = targetUnit.maxHp;
                    }
                    activeUnit.mp -= activeUnit.skillCost(skillIndex);
                    state = STATE_BATTLE_CURSOR;
                    activeUnit.moveToTile();
                    selectNextAlly();
                    break;
                }
                // Otherwise the choice came from the items screen, where skillIndex was set to -1.
                // On failure useItem has already set a message, and the state stays as it is.
                if (useItem()) {
                    activeUnit.moveToTile();
                    selectNextAlly();
                    state = STATE_BATTLE_CURSOR;
                    break;
                } else {
                    state = STATE_SELECT_ALLY;
                    break;
                }

            case STATE_SELECT_ATTACK:
                targetUnit = unitAt(cursorX, cursorY);
                if (targetUnit == null || targetUnit.enemy == activeUnit.enemy) {
                    message = "\u65e0\u53ef\u653b\u51fb\u76ee\u6807\uff01";
                    messageTimer = 10;
                    cursorX = activeUnit.tileX;
                    cursorY = activeUnit.tileY;
                    break;
                }
                state = STATE_ATTACKING;
                // A plain attack, with skillIndex -1, costs no MP and queues no extra hits.
                if (skillIndex < 0) {
                    activeUnit.act(10);
                    break;
                }
                String skill = activeUnit.skillNames[skillIndex];
                // Multi-hit skills set extraShots from the skill level. The first two names
                // compared give 3 above level 500 and 2 otherwise. The third gives 2 plus one per
                // 100 levels, capped at 9, so level 10 gives 2 and level 750 gives 9.
                if (skill.compareTo("\u94a9\u9b42\u9501") == 0 || skill.compareTo("\u8fde\u73af\u7bad") == 0) {
                    extraShots = activeUnit.skillLevels[skillIndex] > 500 ? (byte) 3 : (byte) 2;
                } else if (skill.compareTo("\u8fde\u73e0\u7bad") == 0) {
                    extraShots = (byte) (activeUnit.skillLevels[skillIndex] / 100 + 2);
                    if (extraShots > 9) {
                        extraShots = 9;
                    }
                }
                activeUnit.act(10);
                activeUnit.mp -= activeUnit.skillCost(skillIndex);
                break;

            case STATE_AFTER_MOVE_MENU:
                // Attack after moving: the reach is every cell within two steps of the unit,
                // regardless of terrain. The cursor starts on the first adjacent enemy found to
                // the left, above, right, then below, if there is one.
                if (menuIndex == 0) {
                    moveArea = null;
                    skillIndex = -1;
                    state = STATE_SELECT_ATTACK;
                    attackArea = new byte[mapTiles.length][mapTiles[0].length];
                    floodRange(activeUnit.targetX, activeUnit.targetY, 2, attackArea, true, true);
                    int[][] offsets = new int[][]{
                            new int[]{-1, 0}, new int[]{0, -1}, new int[]{1, 0}, new int[]{0, 1}
                    };
                    for (int i = 0; i < offsets.length; i++) {
                        int x = activeUnit.tileX + offsets[i][0];
                        int y = activeUnit.tileY + offsets[i][1];
                        if (x < 0 || x >= mapTiles.length || y < 0 || y >= mapTiles.length) {
                            continue;
                        }
                        if (attackArea[y][x] > 0 && unitMap[y][x] < 0) {
                            cursorX = x;
                            cursorY = y;
                            targetUnit = unitAt(x, y);
                            break;
                        }
                    }

                    break;
                } else if (menuIndex == 1) {
                    activeUnit.moveToTile();
                    selectNextAlly();
                    state = STATE_BATTLE_CURSOR;
                    menuIndex = 0;
                    break;
                } else {
                    break;
                }

            // computePath decides whether the cursor tile can be reached within moveArea. The
            // unit's tile is stored first so that cancel in the after-move menu can put it back.
            case STATE_SELECT_MOVE:
                if (activeUnit.computePath(cursorX, cursorY, activeUnit.targetX, activeUnit.targetY, activeUnit.range,
                        moveArea)) {
                    activeUnit.lastTileX = activeUnit.targetX;
                    activeUnit.lastTileY = activeUnit.targetY;
                    state = STATE_MOVING;
                    break;
                } else {
                    message = "\u4e0d\u80fd\u79fb\u52a8\u81f3\u6b64\uff01";
                    messageTimer = 10;
                    cursorX = activeUnit.targetX;
                    cursorY = activeUnit.targetY;
                    break;
                }

            case STATE_ACTION_MENU:
                // The movement budget is range plus one point per 300 agility, minus one. A unit
                // with range 4 and agility 80 floods with 3 points, so it can cross three cost-1
                // cells, or one cost-2 cell and then one cost-1 cell.
                if (menuIndex == 0) {
                    state = STATE_SELECT_MOVE;
                    moveArea = null;
                    moveArea = new byte[mapTiles.length][mapTiles[0].length];
                    floodRange(cursorX, cursorY, activeUnit.range + activeUnit.agility / 300 - 1, moveArea, false,
                            true);
                    break;
                }
                // Attacking straight from the action menu uses the same two-step reach and the
                // same choice of first adjacent enemy as the after-move menu.
                if (menuIndex == 1) {
                    skillIndex = -1;
                    state = STATE_SELECT_ATTACK;
                    moveArea = null;
                    attackArea = null;
                    attackArea = new byte[mapTiles.length][mapTiles[0].length];
                    floodRange(activeUnit.targetX, activeUnit.targetY, 2, attackArea, true, true);
                    int[][] offsets = new int[][]{
                            new int[]{-1, 0}, new int[]{0, -1}, new int[]{1, 0}, new int[]{0, 1}
                    };
                    for (int i = 0; i < offsets.length; i++) {
                        int x = activeUnit.tileX + offsets[i][0];
                        int y = activeUnit.tileY + offsets[i][1];
                        if (x < 0 || x >= mapTiles.length || y < 0 || y >= mapTiles.length) {
                            continue;
                        }
                        if (attackArea[y][x] > 0 && unitMap[y][x] < 0) {
                            cursorX = x;
                            cursorY = y;
                            targetUnit = unitAt(x, y);
                            break;
                        }
                    }

                    break;
                }
                // Items and skills both reset skillIndex, so a later ally selection is read as an
                // item use unless a skill is picked.
                if (menuIndex == 2) {
                    selection = 0;
                    skillIndex = -1;
                    fillItemList(false);
                    updateScrollMarks(false);
                    state = STATE_ITEMS;
                    break;
                }
                if (menuIndex == 3) {
                    selection = 0;
                    skillIndex = -1;
                    state = STATE_SKILLS;
                    break;
                }
                if (menuIndex == 4) {
                    state = STATE_BATTLE_CURSOR;
                    activeUnit.moveToTile();
                    selectNextAlly();
                    menuIndex = 0;
                    break;
                } else {
                    break;
                }

            // On a hero that has not acted, the action menu opens. Anywhere else the turn menu
            // opens, but not while a hit is still animating.
            case STATE_BATTLE_CURSOR:
                if (activeUnit != null && !activeUnit.acted && !activeUnit.enemy) {
                    String[] options = {
                            "\u79fb\u52a8", "\u653b\u51fb", "\u9053\u5177", "\u6280\u80fd", "\u4f11\u606f"
                    };
                    menuIndex = 0;
                    menuItems = options;
                    state = STATE_ACTION_MENU;
                    break;
                }
                if (!canAct) {
                    return;
                }
                menuItems = new String[]{
                        "\u56de\u5408\u7ed3\u675f", "\u4fdd\u5b58\u8fdb\u5ea6", "\u9000\u51fa"
                };
                menuIndex = 0;
                state = STATE_TURN_MENU;
                break;

            // Starting the week resets trainingIndex so the schedule runs from its first day.
            case STATE_CONFIRM_TRAINING:
                if (menuIndex == 0) {
                    trainingIndex = 0;
                    startTraining();
                    break;
                }
                state = STATE_WALK;
                break;

            case STATE_MAIN_MENU:
                if (menuIndex == 0) {
                    state = STATE_STATUS;
                    break;
                }
                if (menuIndex == 1) {
                    selection = 0;
                    state = STATE_SKILLS;
                    break;
                }
                if (menuIndex == 2) {
                    selection = 0;
                    itemScroll = 0;
                    fillItemList(false);
                    updateScrollMarks(false);
                    state = STATE_ITEMS;
                    break;
                }
                break;

            case STATE_TRAINING_PLAN:
                if (!addTraining()) {
                    state = STATE_CONFIRM_TRAINING;
                    menuIndex = 0;
                }
                break;

            case STATE_ITEM_TARGET:
                useItem();
                break;

            // Outside battle the skills screen only shows information. In battle the skill must be
            // affordable; applySkillArea lays out its reach, index 2 aims at allies, and the
            // others aim at enemies.
            case STATE_SKILLS:
                if (!inBattle) {
                    state = STATE_WALK;
                    break;
                }
                if (activeUnit.skillCost(selection) > activeUnit.mp) {
                    message = "\u5185\u529b\u4e0d\u8db3\uff01";
                    messageTimer = 10;
                    return;
                }
                attackArea = null;
                skillIndex = (byte) selection;
                moveArea = null;
                attackArea = new byte[mapTiles.length][mapTiles[0].length];
                activeUnit.applySkillArea(selection, attackArea, cursorX, cursorY);
                if (selection == 2) {
                    state = STATE_SELECT_ALLY;
                    break;
                } else {
                    state = STATE_SELECT_ATTACK;
                    break;
                }

            case STATE_ITEMS:
                if (!inBattle) {
                    if (visibleItems[selection] != null && visibleItems[selection].level > 0) {
                        heroIndex = 0;
                        state = STATE_ITEM_TARGET;
                    }
                    break;
                }
                // In battle, items reach targets within two steps of the unit, ignoring terrain.
                if (visibleItems[selection] != null && visibleItems[selection].level > 0) {
                    attackArea = new byte[mapTiles.length][mapTiles[0].length];
                    floodRange(activeUnit.targetX, activeUnit.targetY, 2, attackArea, true, true);
                    state = STATE_SELECT_ALLY;
                    break;
                } else {
                    message = "\u65e0\u9053\u5177\uff01";
                    messageTimer = 10;
                    break;
                }

            case STATE_SHOP:
                if (visibleItems[selection] != null && visibleItems[selection].price > 0) {
                    heroIndex = 0;
                    buyCount = 1;
                    state = STATE_SHOP_QUANTITY;
                }
                break;

            // Buying adds buyCount to the held count, capped at 99, and takes price times buyCount
            // from money. Three of an item priced 150 cost 450, which is refused when money is
            // 300.
            case STATE_SHOP_QUANTITY:
                ItemInfo item = visibleItems[selection];
                if (item != null) {
                    if (item.price * buyCount > money) {
                        message = "\u94b1\u4e0d\u591f\u4e86\uff01";
                        messageTimer = 10;
                        break;
                    }
                    if (item.level + buyCount > 99) {
                        item.level = 99;
                    } else {
                        item.level += buyCount;
                    }
                    money -= item.price * buyCount;
                    state = STATE_SHOP;
                    message = (new StringBuffer()).append("\u82b1\u4e86").append(item.price * buyCount)
                            .append("\u4e24\u94f6\u5b50\uff0c").append("\u4e70\u4e86").append(buyCount)
                            .append("\u4e2a").append(item.name).toString();
                    messageTimer = 10;
                    buyCount = 1;
                }
                break;

            // After the master's refusal, confirm leads into planning the week's training.
            case STATE_MASTER_REFUSE:
                state = STATE_TRAINING_PLAN;
                menuIndex = 0;
                break;

            case STATE_MASTER_CHALLENGE:
                if (menuIndex == 0) {
                    battleKind = stage;
                    startBattle();
                    break;
                }
                state = STATE_WALK;
                break;

            default:
                break;
        }
    }

    /**
     * Handles the down key: cycles or steps menu selections, moves the walking player or the
     * battle cursor, scrolls lists, and lowers the shop quantity. In the two-option prompts it
     * only moves from the first option to the second.
     */
    void moveDown() {
        if (state == STATE_MAIN_MENU) {
            menuIndex++;
            if (menuIndex >= menuItems.length) {
                menuIndex = 0;
            }
        } else if (state == STATE_ITEM_TARGET) {
            switchHero(false);
        } else if (state == STATE_SKILLS) {
            // The count comes from heroes[heroIndex]'s skill list; every hero built by newGame has
            // three skills.
            selection++;
            Unit hero = heroes[heroIndex];
            if (selection >= hero.skillLevels.length) {
                selection = 0;
            }
        } else if (state == STATE_ITEMS) {
            // The window is refreshed from itemScroll before the selection moves. Reaching the
            // last row raises itemScroll by one, which the next fillItemList call applies, and the
            // selection is kept off empty rows.
            fillItemList(false);
            selection++;
            if (selection >= visibleItems.length - 1) {
                selection = visibleItems.length - 1;
                itemScroll++;
                if (visibleItems[selection] == null) {
                    selection--;
                }
            }
            if (visibleItems[selection] == null) {
                selection--;
            }
            updateScrollMarks(false);
        } else if (state == STATE_WALK) {
            player.walk(DIR_DOWN);
        } else if (state == STATE_TRAINING_PLAN) {
            if (menuIndex < 10) {
                menuIndex++;
            }
        } else if (state != STATE_CONFIRM_TRAINING && state != STATE_MASTER_CHALLENGE) {
            if ((state == STATE_BATTLE_CURSOR || state == STATE_SELECT_MOVE) && cursorY < mapTiles.length - 1) {
                cursorY++;
            } else if (state == STATE_ACTION_MENU || state == STATE_AFTER_MOVE_MENU || state == STATE_TURN_MENU) {
                menuIndex++;
                if (menuIndex > menuItems.length - 1) {
                    menuIndex = 0;
                }
            } else if (state == STATE_SELECT_ATTACK || state == STATE_SELECT_ALLY) {
                // The cursor only jumps to marked reach cells: straight down first, then
                // down-right, then down-left. If none is marked it stays.
                int[][] offsets = new int[][]{
                        new int[]{0, 1}, new int[]{1, 1}, new int[]{-1, 1}
                };
                for (int i = 0; i < offsets.length; i++) {
                    int x = cursorX + offsets[i][0];
                    int y = cursorY + offsets[i][1];
                    if (y > attackArea.length - 1 || y < 0 || x > attackArea[0].length - 1 || x < 0)
                        continue;
                    if (attackArea[y][x] > 0) {
                        cursorX = x;
                        cursorY = y;
                        break;
                    }
                }

            } else if (state == STATE_SHOP) {
                fillItemList(true);
                selection++;
                if (selection >= visibleItems.length - 1) {
                    selection = visibleItems.length - 1;
                    itemScroll++;
                } else if (visibleItems[selection] == null) {
                    selection--;
                }
                updateScrollMarks(true);
            } else if (state == STATE_SHOP_QUANTITY && buyCount > 1) {
                buyCount--;
            }
        } else if (menuIndex < 1) {
            menuIndex++;
        }
    }

    /**
     * Left key: shows the previous hero in the status and skills screens and takes a step left
     * while walking. Otherwise it moves the cursor within the map, or to marked reach cells tried
     * left, then down-left, then up-left.
     */
    void moveLeft() {
        if (state == STATE_STATUS || state == STATE_SKILLS) {
            switchHero(true);
        } else if (state == STATE_WALK) {
            player.walk(DIR_LEFT);
        } else if ((state == STATE_BATTLE_CURSOR || state == STATE_SELECT_MOVE) && cursorX > 0) {
            cursorX--;
        } else if (state == STATE_SELECT_ATTACK || state == STATE_SELECT_ALLY) {
            int[][] offsets = new int[][]{
                    new int[]{-1, 0}, new int[]{-1, 1}, new int[]{-1, -1}
            };
            for (int i = 0; i < offsets.length; i++) {
                int x = cursorX + offsets[i][0];
                int y = cursorY + offsets[i][1];
                if (y > attackArea.length - 1 || y < 0 || x > attackArea[0].length - 1 || x < 0)
                    continue;
                if (attackArea[y][x] > 0) {
                    cursorX = x;
                    cursorY = y;
                    break;
                }
            }

        }
    }

    /**
     * Right key: mirror of moveLeft. It shows the next hero, steps right, or moves the cursor
     * within the map's column count or to marked cells tried right, then up-right, then
     * down-right.
     */
    void moveRight() {
        if (state == STATE_STATUS || state == STATE_SKILLS) {
            switchHero(false);
        } else if (state == STATE_WALK) {
            player.walk(DIR_RIGHT);
        } else if ((state == STATE_BATTLE_CURSOR || state == STATE_SELECT_MOVE) && cursorX < mapTiles[0].length - 1) {
            cursorX++;
        } else if (state == STATE_SELECT_ATTACK || state == STATE_SELECT_ALLY) {
            int[][] offsets = new int[][]{
                    new int[]{1, 0}, new int[]{1, -1}, new int[]{1, 1}
            };
            for (int i = 0; i < offsets.length; i++) {
                int x = cursorX + offsets[i][0];
                int y = cursorY + offsets[i][1];
                if (y > attackArea.length - 1 || y < 0 || x > attackArea[0].length - 1 || x < 0)
                    continue;
                if (attackArea[y][x] > 0) {
                    cursorX = x;
                    cursorY = y;
                    break;
                }
            }

        }
    }

    /**
     * Up key: mirror of moveDown for menus, lists and the cursor. While walking it then checks
     * whether the player has reached the master or the shop.
     */
    void moveUp() {
        if (state == STATE_MAIN_MENU) {
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = menuItems.length - 1;
            }
        } else if (state == STATE_ITEM_TARGET) {
            switchHero(true);
        } else if (state == STATE_SKILLS) {
            selection--;
            Unit hero = heroes[heroIndex];
            if (selection < 0) {
                selection = hero.skillLevels.length - 1;
            }
        } else if (state == STATE_ITEMS) {
            // At the top row the window steps back to the previous held item before it is rebuilt.
            selection--;
            if (selection < 0) {
                selection = 0;
                do {
                    itemScroll--;
                    if (itemScroll < 0) {
                        itemScroll = 0;
                        break;
                    }
                } while (items[itemScroll].level == 0);
            }
            fillItemList(false);
            updateScrollMarks(false);
        } else if (state == STATE_WALK) {
            player.walk(DIR_UP);
        } else if (state == STATE_TRAINING_PLAN) {
            if (menuIndex > 0) {
                menuIndex--;
            }
        } else if (state != STATE_CONFIRM_TRAINING && state != STATE_MASTER_CHALLENGE) {
            if ((state == STATE_BATTLE_CURSOR || state == STATE_SELECT_MOVE) && cursorY > 0) {
                cursorY--;
            } else if (state == STATE_ACTION_MENU || state == STATE_AFTER_MOVE_MENU || state == STATE_TURN_MENU) {
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = menuItems.length - 1;
                }
            } else if (state == STATE_SELECT_ATTACK || state == STATE_SELECT_ALLY) {
                int[][] offsets = new int[][]{
                        new int[]{0, -1}, new int[]{-1, -1}, new int[]{1, -1}
                };
                for (int i = 0; i < offsets.length; i++) {
                    int x = cursorX + offsets[i][0];
                    int y = cursorY + offsets[i][1];
                    if (y > attackArea.length - 1 || y < 0 || x > attackArea[0].length - 1 || x < 0)
                        continue;
                    if (attackArea[y][x] > 0) {
                        cursorX = x;
                        cursorY = y;
                        break;
                    }
                }

            } else if (state == STATE_SHOP) {
                selection--;
                if (selection < 0) {
                    selection = 0;
                    do {
                        itemScroll--;
                        if (itemScroll < 0) {
                            itemScroll = 0;
                            break;
                        }
                    } while (items[itemScroll].price == 0);
                }
                fillItemList(true);
                updateScrollMarks(true);
            } else if (state == STATE_SHOP_QUANTITY && buyCount < 99) {
                buyCount++;
            }
        } else if (menuIndex > 0) {
            menuIndex--;
        }
        // walking up to the master or to the shop counter
        if (player.pixelX >= 92 && player.pixelX < 110 && player.pixelY > 70 && player.pixelY < 80
                && state == STATE_WALK) {
            // The challenge needs 500 merit per stage, so stage 2 asks for 1000. Below that the
            // master refuses, and confirm on the refusal opens the training plan.
            menuIndex = 0;
            int required = stage * 500;
            if (merit >= required) {
                state = STATE_MASTER_CHALLENGE;
            } else {
                state = STATE_MASTER_REFUSE;
            }
        } else if (player.tileX == 7 && player.tileY == 5 && state == STATE_WALK) {
            // The shop opens from tile (7, 5) with its list scrolled to the top.
            shopCursor = 0;
            selection = 0;
            itemScroll = 0;
            fillItemList(true);
            updateScrollMarks(true);
            state = STATE_SHOP;
        }
    }

    /**
     * Draws a left-pointing and a right-pointing yellow triangle, five pixels deep, at height y.
     * They shift 2 px inward during part of each 5-tick blink cycle. The status and skills screens
     * show them outside battle, where left and right switch heroes.
     */
    void drawSideArrows(Graphics graphics, int y) {
        int left = 1;
        int right = GameController.SCREEN_WIDTH - 1;
        if (blinkTimer % 5 > 2) {
            left += 2;
            right -= 2;
        }
        graphics.setColor(255, 255, 0);
        for (int i = 0; i < 5; i++) {
            graphics.drawLine(left + i, y - i, left + i, y + i);
            graphics.drawLine(right - i, y - i, right - i, y + i);
        }

    }

    /**
     * Draws an up triangle with its tip gap pixels above y, a down triangle with its tip gap
     * pixels below y, or both, centred on x. The gap grows by one during part of each blink cycle
     * so the arrows bob.
     */
    void drawScrollArrows(Graphics graphics, int y, boolean up, boolean down, int x) {
        int gap = 6;
        if (blinkTimer % 5 > 2) {
            gap++;
        }
        graphics.setColor(255, 255, 0);
        for (int i = 0; i < 5; i++) {
            if (up) {
                graphics.drawLine(x - i, (y - gap) + i, x + i, (y - gap) + i);
            }
            if (down) {
                graphics.drawLine(x - i, (y + gap) - i, x + i, (y + gap) - i);
            }
        }

    }

    /**
     * Shades every positive attackArea cell except the unit's own tile. The colour cycles through
     * four values with blinkTimer and is passed to DirectGraphics.fillPolygon as ARGB; the 24-px
     * width leaves a one-pixel gap between columns.
     */
    void drawAttackRange(Graphics graphics, DirectGraphics direct) {
        int width = 24;
        int height = 25;
        int color = (new int[]{-2147483548, -2147483520, -2147483498, -2147483520})[blinkTimer % 4];
        for (int row = 0; row < attackArea.length; row++) {
            for (int column = 0; column < attackArea[0].length; column++) {
                if (attackArea[row][column] <= 0 || row == activeUnit.tileY && column == activeUnit.tileX) {
                    continue;
                }
                int x = cameraX + column * TILE_SIZE;
                int y = cameraY + row * TILE_SIZE;
                // The same array serves as the x list (its first four values) and the y list (from
                // offset 4).
                int[] points = {
                        x, x + width, x + width, x, y, y, y + height, y + height
                };
                direct.fillPolygon(points, 0, points, 4, 4, color);
            }

        }

    }

    /**
     * Draws the 9x9 next-page arrow near the bottom-right corner. It moves 2 px up and left during
     * part of each 6-tick cycle. The image is placed 9 px left of the clip, so the clip shows its
     * second 9-px cell.
     */
    void drawNextIndicator(Graphics graphics) {
        int dx = 9;
        int dy = 9;
        if (blinkTimer % 6 > 3) {
            dx = 11;
            dy = 11;
        }
        graphics.setClip(GameController.SCREEN_WIDTH - dx, GameController.SCREEN_HEIGHT - dy, 9, 9);
        graphics.drawImage(arrowImage, (GameController.SCREEN_WIDTH - dx) - 9, GameController.SCREEN_HEIGHT - dy, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, GameController.SCREEN_WIDTH, GameController.SCREEN_HEIGHT);
    }

    /**
     * Full-screen panel shown before a battle: win condition in the upper half and loss condition
     * from mid-screen, each a label with its text one font line lower and 60 px further right.
     */
    void drawBattleGoals(Graphics graphics) {
        graphics.setColor(82, 48, 16);
        graphics.fillRect(0, 0, GameController.SCREEN_WIDTH, GameController.SCREEN_HEIGHT);
        GameController.drawOutlinedText("\u80dc\u5229\u6761\u4ef6\uff1a", 5, 5, graphics, 65280, 0);
        GameController.drawOutlinedText("\u654c\u5168\u706d\uff01", 65, 5 + font.getHeight(), graphics, 65280, 0);
        graphics.setColor(255, 0, 0);
        GameController.drawOutlinedText("\u5931\u8d25\u6761\u4ef6\uff1a", 5, GameController.SCREEN_HEIGHT / 2, graphics,
                16711680, 0);
        GameController.drawOutlinedText("\u5df1\u65b9\u5168\u706d\uff01", 65,
                GameController.SCREEN_HEIGHT / 2 + font.getHeight(), graphics, 16711680, 0);
        drawFrame(graphics, 0, 0, GameController.SCREEN_WIDTH, GameController.SCREEN_HEIGHT);
        drawNextIndicator(graphics);
    }

    /**
     * Blinks a question mark at the bottom-left corner, alternating with a thin vertical line.
     */
    void drawHelpMark(Graphics graphics) {
        int x = 2;
        int height = font.getHeight();
        graphics.setColor(255, 255, 0);
        if (blinkTimer % 6 > 2) {
            graphics.drawString("?", x, GameController.SCREEN_HEIGHT - height, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawLine(x + 1, GameController.SCREEN_HEIGHT - height, x + 1, GameController.SCREEN_HEIGHT);
        }
    }

    /**
     * Centres the shop's count box, whose width grows by 6 px per digit: buyCount 12 gives 24 + 15
     * + 12 + 12 = 63 px. The up and down arrows sit just right of the number.
     */
    void drawQuantityBox(Graphics graphics) {
        graphics.setColor(82, 48, 16);
        int pad = 3;
        String count = String.valueOf(buyCount);
        int width = 24 + 5 * pad + count.length() * 6 + 12;
        int x = GameController.SCREEN_WIDTH / 2 - width / 2;
        int y = GameController.SCREEN_HEIGHT / 2 - 18;
        graphics.fillRect(x, y, width, 24);
        drawFrame(graphics, x, y, width, 24);
        graphics.setColor(255, 255, 0);
        graphics.drawString("\u6570\u91cf:", x + 2 * pad, y + 2 * pad, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(255, 255, 255);
        graphics.drawString(count, x + 2 * pad + 30, y + 2 * pad + 1, Graphics.TOP | Graphics.LEFT);
        drawScrollArrows(graphics, y + 12, true, true, x + 2 * pad + 30 + count.length() * 6 + 6);
    }

    /**
     * Shows the name and the HP and MP bars of the unit under the cursor in a translucent 64-px
     * panel. The bars are 60 px at full value, so 75 of 150 HP draws 30 px. Nothing is drawn over
     * an empty cell.
     */
    void drawUnitInfo(Graphics graphics, DirectGraphics direct) {
        int x = 0;
        int y = 0;
        int pad = 1;
        int width = 64;
        int height = pad * 4 + font.getHeight() + 8;
        // keep the panel away from the cursor
        if (cursorX * TILE_SIZE - cameraX < GameController.SCREEN_WIDTH / 2) {
            x = 65;
        }
        if (cursorY * TILE_SIZE - cameraY < GameController.SCREEN_HEIGHT / 2) {
            y = GameController.SCREEN_HEIGHT - height;
        }
        Unit unit = unitAt(cursorX, cursorY);
        if (unit == null) {
            return;
        }
        String name = unit.name;
        graphics.setColor(82, 48, 16);
        int color = -2134376448;
        int[] points = {
                x, x + width, x + width, x, y, y, y + height, y + height
        };
        direct.fillPolygon(points, 0, points, 4, 4, color);
        graphics.setColor(255, 210, 71);
        graphics.drawString(name, x + width / 2, y, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0, 0, 0);
        int hpX = x + 2;
        int mpX = x + 2;
        int hpY = y + pad * 2 + font.getHeight();
        int mpY = y + pad * 3 + font.getHeight() + 4;
        graphics.fillRect(hpX, hpY, 60, 4);
        graphics.fillRect(mpX, mpY, 60, 4);
        graphics.setColor(0, 208, 0);
        graphics.fillRect(hpX, hpY, (unit.hp * 60) / unit.maxHp, 4);
        graphics.setColor(208, 208, 0);
        graphics.fillRect(mpX, mpY, (unit.mp * 60) / unit.maxMp, 4);
    }

    /**
     * Draws the battle cursor from battleImage, clipped to one tile, switching between two frames
     * 25 px apart every two ticks of blinkTimer.
     */
    void drawCursor(Graphics graphics, int x, int y) {
        graphics.setClip(x, y, TILE_SIZE, TILE_SIZE);
        if (blinkTimer % 4 > 1) {
            graphics.drawImage(battleImage, x - 55, y - 63, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawImage(battleImage, x - 80, y - 63, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, GameController.SCREEN_WIDTH, GameController.SCREEN_HEIGHT);
    }

    /**
     * Wraps text by character width into at most ten rows and draws them in a box along the bottom
     * of the screen. A row ends before the character that brings its width to SCREEN_WIDTH - 6,
     * and that character starts the next row. Text up to the speaker marker is redrawn in green;
     * without a marker, indexOf gives -1 and the green part is empty.
     */
    void drawDialog(Graphics graphics, String text, boolean noIndicator) {
        if (text == "") {
            return;
        }
        int lines = 0;
        int lineWidth = 0;
        int start = 0;
        int breakAt = 0;
        String[] rows = new String[10];
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int charWidth = font.charWidth(ch);
            lineWidth += charWidth;
            if (lineWidth >= GameController.SCREEN_WIDTH - 6) {
                lineWidth = charWidth;
                breakAt = i;
                rows[lines] = text.substring(start, breakAt);
                lines++;
                start = i;
            }
        }

        if (breakAt < text.length()) {
            rows[lines] = text.substring(breakAt, text.length());
        }
        // The box is one font line per row plus 8 px, so text that wraps once is two lines and 8
        // px tall.
        int height = (lines + 1) * font.getHeight() + 8;
        graphics.setColor(82, 48, 16);
        graphics.fillRect(0, GameController.SCREEN_HEIGHT - height, GameController.SCREEN_WIDTH, height);
        drawFrame(graphics, 1, GameController.SCREEN_HEIGHT - height, GameController.SCREEN_WIDTH - 3, height - 2);
        graphics.setColor(255, 255, 255);
        for (int i = 0; i < lines + 1; i++) {
            graphics.drawString(rows[i], 4, (GameController.SCREEN_HEIGHT - height) + i * font.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
        }

        // the speaker's name before the full-width colon is drawn in green
        String speaker = rows[0].substring(0, rows[0].indexOf("\uff1a") + 1);
        graphics.setColor(0, 255, 0);
        graphics.drawString(speaker, 4, GameController.SCREEN_HEIGHT - height + 2, Graphics.TOP | Graphics.LEFT);
        if (!noIndicator) {
            drawNextIndicator(graphics);
        }
    }

    /**
     * Draws the training menu, eleven entries with four rows visible, and below it the seven
     * schedule slots. Slot i is placed leftward from the right edge but shows schedule[6 - i], so
     * the slots read left to right in schedule order. A filled slot shows the icon (code - 7) rows
     * down a 12-px strip; TRAIN_HORSE (13) is drawn 72 px up.
     */
    void drawTrainingPlan(Graphics graphics) {
        drawMenu(graphics,
                new String[]{"\u5c04\u7bad", "\u63d2\u79e7", "\u6570\u98ce\u8f66", "\u5de1\u903b", "\u7761\u89c9",
                        "\u6253\u730e", "\u8bad\u9a6c", "\u6253\u6c34", "\u6253\u67f4", "\u5410\u7eb3", "\u7ec3\u529f"},
                3, menuIndex, 60, 30, 4);
        int size = 12;
        int pad = 3;
        int top = GameController.SCREEN_HEIGHT - size - 4 * pad;
        graphics.setColor(82, 48, 16);
        graphics.fillRect(0, top, GameController.SCREEN_WIDTH, size + 4 * pad);
        graphics.setColor(132, 98, 66);
        for (int i = 0; i < schedule.length; i++) {
            int x = (GameController.SCREEN_WIDTH - size * (i + 1)) - (i + 2) * pad;
            int y = top + 2 * pad;
            graphics.setClip(x, y, size, size);
            graphics.fillRect(x, y, size, size);
            if (schedule[schedule.length - 1 - i] != 0) {
                graphics.drawImage(trainingImage, x, y - (schedule[schedule.length - 1 - i] - TRAIN_ARCHERY) * size, Graphics.TOP | Graphics.LEFT);
            }
        }

        graphics.setClip(0, 0, GameController.SCREEN_WIDTH, GameController.SCREEN_HEIGHT);
        graphics.setColor(255, 255, 255);
        GameController.drawOutlinedText("\u7ec3", 3, GameController.SCREEN_HEIGHT - 19, graphics, 6579208, 15790320);
    }

    /**
     * Draws the bevelled three-line border, with extra shading lines along its edges, that frames
     * every panel in this scene.
     */
    void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(239, 223, 115);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(173, 138, 49);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(0);
        graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
        graphics.setColor(173, 138, 49);
        graphics.drawLine(x, y, x, y + height);
        graphics.drawLine(x + 2, (y + height) - 2, (x + width) - 2, (y + height) - 2);
        graphics.drawLine(x + 3, (y + height) - 3, (x + width) - 3, (y + height) - 3);
        graphics.drawLine((x + width) - 3, y + 3, (x + width) - 3, (y + height) - 3);
        graphics.setColor(239, 223, 115);
        graphics.drawLine(x + 1, y, x + 1, y + height);
    }

    /**
     * Large HP and MP panel shown while a change animates. Each bar is 80 px wide at full value
     * and painted as eight one-pixel rows, each in its own shade from the two tables. 93 of 150 HP
     * draws 49 px. The unit is targetUnit in battle and heroes[heroIndex] elsewhere.
     */
    void drawHpMpPanel(Graphics graphics) {
        int pad = 3;
        int width = 110;
        int height = pad * 4 + font.getHeight() * 3 + 6;
        int x = 10;
        int y = GameController.SCREEN_HEIGHT / 2 - height / 2;
        Unit unit;
        if (inBattle) {
            unit = targetUnit;
        } else {
            unit = heroes[heroIndex];
        }
        graphics.setColor(82, 48, 16);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0, 0, 0);
        int hpX = x + 20;
        int mpX = x + 20;
        int hpY = y + pad * 2 + font.getHeight() * 2 - 8;
        int mpY = y + pad * 3 + font.getHeight() * 3 - 8;
        graphics.fillRect(hpX, hpY, 80, 8);
        graphics.fillRect(mpX, mpY, 80, 8);
        int[][] hpColors = {{0, 208, 0}, {96, 240, 96}, {192, 240, 192}, {96, 240, 96}, {0, 208, 0}, {0, 208, 0},
                {0, 160, 0}, {0, 96, 0}};
        int[][] mpColors = {{208, 208, 0}, {240, 240, 0}, {240, 240, 176}, {240, 240, 0}, {208, 208, 0},
                {208, 208, 0}, {176, 176, 0}, {128, 128, 0}};
        for (int i = 0; i < 8; i++) {
            graphics.setColor(hpColors[i][0], hpColors[i][1], hpColors[i][2]);
            graphics.drawRect(hpX, hpY + i, unit.hp * 80 / unit.maxHp, 1);
            graphics.setColor(mpColors[i][0], mpColors[i][1], mpColors[i][2]);
            graphics.drawRect(mpX, mpY + i, unit.mp * 80 / unit.maxMp, 1);
        }

        graphics.setColor(255, 210, 71);
        graphics.drawString(unit.name, x + width / 2, y + pad, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(255, 255, 255);
        String hpText = (new StringBuffer()).append(unit.hp).append("/").append(unit.maxHp).toString();
        drawNumber(hpX + 40, y + 2 * pad + font.getHeight(), graphics, hpText, Graphics.LEFT);
        String mpText = (new StringBuffer()).append(unit.mp).append("/").append(unit.maxMp).toString();
        drawNumber(mpX + 40, y + 3 * pad + font.getHeight() * 2, graphics, mpText, Graphics.LEFT);
        drawFrame(graphics, x, y, width, height);
    }

    /**
     * Graphics.setColor(int) takes 0xRRGGBB, so this value only sets the blue component. It pulses
     * from 106 to 220 as blinkTimer runs 1 to 20, and is 100 when blinkTimer is 0.
     */
    void drawHighlight(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(100 + blinkTimer * 6);
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Draws one frame in layers: the map, the home-map figures, the overlay for the current state,
     * the battle cursor or the counters, the wipe, and last the HP panel or unit info and any
     * message. Nothing is drawn while load is rebuilding the scene.
     */
    void paint(Graphics graphics) {
        if (loading) {
            return;
        }
        DirectGraphics direct = DirectUtils.getDirectGraphics(graphics);
        if (state != STATE_STATUS || state == STATE_SKILLS && mapTiles != null) {
            drawMap(graphics, direct, firstColumn, firstRow, lastColumn, lastRow, cameraX, cameraY, mapTiles);
        }
        if (!inBattle) {
            if (state != STATE_BATTLE_TALK) {
                drawTeacher(graphics);
            }
            // Training states use the player's working animation in place of the normal sprite.
            if (state >= TRAIN_ARCHERY && state <= TRAIN_KUNGFU) {
                player.drawEffect(graphics, direct, state);
            } else {
                player.paint(graphics, direct, (byte) 0);
            }
        }
        if (state != STATE_WALK) {
            if (state == STATE_MAIN_MENU) {
                drawMenu(graphics, menuItems, 2, menuIndex, 5, 5, 4);
            } else if (state == STATE_STATUS) {
                drawStatus(graphics);
            } else if (state == STATE_SKILLS) {
                drawSkills(graphics);
                Unit unit = this.activeUnit;
                if (!inBattle) {
                    unit = heroes[heroIndex];
                }
                String description = unit.skillDescs[selection];
                drawDialog(graphics, (new StringBuffer()).append(description).append("\u8017\u8d39\u5185\u529b")
                        .append(unit.skillCost(selection)).toString(), false);
            } else if (state == STATE_SHOP) {
                drawItems(graphics, true);
            } else if (state == STATE_ITEMS) {
                drawItems(graphics, false);
            } else if (state == STATE_ITEM_TARGET) {
                drawItems(graphics, false);
                drawHeroList(graphics);
            } else if (state == STATE_SHOP_QUANTITY) {
                drawItems(graphics, true);
                drawQuantityBox(graphics);
            } else if (state != STATE_MASTER_REFUSE && state != STATE_CONFIRM_TRAINING && state != STATE_BATTLE_TALK
                    && state != STATE_MASTER_CHALLENGE && state != STATE_VICTORY) {
                if (state == STATE_TRAINING_PLAN) {
                    drawTrainingPlan(graphics);
                } else if (state == STATE_BATTLE_CURSOR || state == STATE_ATTACKING || state == STATE_MOVING) {
                    for (int i = 0; i < allies.length; i++) {
                        allies[i].paint(graphics, direct, (byte) 1);
                    }

                    for (int i = 0; i < enemies.length; i++) {
                        enemies[i].paint(graphics, direct, (byte) 1);
                    }

                } else if (state == STATE_ACTION_MENU) {
                    for (int i = 0; i < allies.length; i++) {
                        allies[i].paint(graphics, direct, (byte) 1);
                    }

                    for (int i = 0; i < enemies.length; i++) {
                        enemies[i].paint(graphics, direct, (byte) 1);
                    }

                    drawMenu(graphics, menuItems, 2, menuIndex, 0, 0, 5);
                } else if (state == STATE_SELECT_MOVE) {
                    drawMoveRange(graphics, direct, false);
                    for (int i = 0; i < allies.length; i++) {
                        allies[i].paint(graphics, direct, (byte) 1);
                    }

                    for (int i = 0; i < enemies.length; i++) {
                        enemies[i].paint(graphics, direct, (byte) 1);
                    }

                } else if (state == STATE_AFTER_MOVE_MENU) {
                    for (int i = 0; i < allies.length; i++) {
                        allies[i].paint(graphics, direct, (byte) 1);
                    }

                    for (int i = 0; i < enemies.length; i++) {
                        enemies[i].paint(graphics, direct, (byte) 1);
                    }

                    drawMenu(graphics, menuItems, 2, menuIndex, 0, 0, 5);
                } else if (state == STATE_SELECT_ATTACK) {
                    drawAttackRange(graphics, direct);
                    if (skillIndex != -1 && moveArea != null) {
                        drawMoveRange(graphics, direct, true);
                    }
                    for (int i = 0; i < allies.length; i++) {
                        allies[i].paint(graphics, direct, (byte) 1);
                    }

                    for (int i = 0; i < enemies.length; i++) {
                        enemies[i].paint(graphics, direct, (byte) 1);
                    }

                } else if (state == STATE_SELECT_ALLY) {
                    drawAttackRange(graphics, direct);
                    for (int i = 0; i < allies.length; i++) {
                        allies[i].paint(graphics, direct, (byte) 1);
                    }

                    for (int i = 0; i < enemies.length; i++) {
                        enemies[i].paint(graphics, direct, (byte) 1);
                    }

                } else if (state == STATE_TURN_MENU) {
                    for (int i = 0; i < allies.length; i++) {
                        allies[i].paint(graphics, direct, (byte) 1);
                    }

                    for (int i = 0; i < enemies.length; i++) {
                        enemies[i].paint(graphics, direct, (byte) 1);
                    }

                    drawMenu(graphics, menuItems, 4, menuIndex, 0, 0, 5);
                } else if (state == STATE_BATTLE_GOALS) {
                    drawBattleGoals(graphics);
                }
            } else {
                drawDialogue(graphics);
            }
        }
        // The cursor is drawn for battle states from STATE_BATTLE_WAIT up to -1, which leaves out
        // the goals, talk and victory screens.
        if (state < 0 && state > STATE_BATTLE_GOALS && inBattle) {
            drawCursor(graphics, cursorX * TILE_SIZE + cameraX, cursorY * TILE_SIZE + cameraY);
        } else if (state == STATE_WALK || state == STATE_MASTER_CHALLENGE || state == STATE_CONFIRM_TRAINING
                || state == STATE_MASTER_REFUSE || state == STATE_TRAINING_PLAN || state == STATE_MAIN_MENU) {
            drawCounters(graphics);
        }
        if (wipeSize > 0) {
            drawWipe(graphics);
        }
        // During the pause before a hit shows, the HP panel, unit info and message are all held
        // back.
        if (effectDelay < 0) {
            return;
        }
        if (targetHp >= 0 || targetMp >= 0 || effectDelay > 0) {
            drawHpMpPanel(graphics);
        } else if ((activeUnit != null || targetUnit != null) && wipeSize <= 0 && state < 0
                && state != STATE_ACTION_MENU && state != STATE_AFTER_MOVE_MENU && state != STATE_TURN_MENU
                && state != STATE_VICTORY) {
            drawUnitInfo(graphics, direct);
        }
        if (messageTimer > 0 && message.length() > 0) {
            drawMessage(graphics, message);
        }
    }

    /**
     * Draws the visible cells in two passes, terrain first and objects second, so an object sprite
     * hanging over its cell is not covered by the next cell's terrain. Objects are centred in
     * their cell and clipped to the size in objectInfo. Cell 1287 is tile 7 (image column 3 turned
     * 270 degrees) carrying object 5.
     */
    private void drawMap(Graphics graphics, DirectGraphics direct, int fromColumn, int fromRow, int toColumn, int toRow,
            int left, int top, int[][] tiles) {
        int y = top + fromRow * TILE_SIZE;
        for (int row = fromRow; row < toRow; row++) {
            int x = left + fromColumn * TILE_SIZE;
            for (int column = fromColumn; column < toColumn; column++) {
                int tile = tiles[row][column] & 0xff;
                if (tile < tileInfo.length && tile >= 0) {
                    drawTile(x, y, tile, graphics, direct, VIEW_HEIGHT);
                }
                x += TILE_SIZE;
            }

            y += TILE_SIZE;
        }

        // objects are stored in the upper bits of a tile
        y = top + fromRow * TILE_SIZE;
        for (int row = fromRow; row < toRow; row++) {
            int x = left + fromColumn * TILE_SIZE;
            for (int column = fromColumn; column < toColumn; column++) {
                int tile = tiles[row][column] & 0xff;
                if (tile < tileInfo.length && tile >= 0) {
                    int object = tiles[row][column] >> 8;
                    if (object != 0) {
                        int objectX = x + (TILE_SIZE - objectInfo[object - 1][3]) / 2;
                        int objectY = y + (TILE_SIZE - objectInfo[object - 1][4]) / 2;
                        graphics.setClip(objectX, objectY, objectInfo[object - 1][3], objectInfo[object - 1][4]);
                        graphics.drawImage(objectImage, objectX - objectInfo[object - 1][1],
                                objectY - objectInfo[object - 1][2], Graphics.TOP | Graphics.LEFT);
                    }
                }
                x += TILE_SIZE;
            }

            y += TILE_SIZE;
        }

        graphics.setClip(0, 0, GameController.SCREEN_WIDTH, GameController.SCREEN_HEIGHT);
    }

    /**
     * Draws one 25-px terrain tile from a horizontal strip image and clips it at bottom. For a
     * rotated tile the whole strip is rotated, so the offset is recomputed to bring the wanted
     * column under the clip. With a 225-px strip, column 3 turned 90 degrees is drawn 225 - 100 =
     * 125 px above y.
     */
    private void drawTile(int x, int y, int tile, Graphics graphics, DirectGraphics direct, int bottom) {
        if (y >= bottom) {
            return;
        }
        // A tile that reaches past bottom is cut to the part above it.
        if (y + TILE_SIZE < bottom) {
            graphics.setClip(x, y, TILE_SIZE, TILE_SIZE);
        } else {
            graphics.setClip(x, y, TILE_SIZE, bottom - y);
        }
        int width = tileImage.getWidth();
        int column = tileInfo[tile][0];
        switch (tileInfo[tile][1]) {
            case 0:
                graphics.drawImage(tileImage, x - column * TILE_SIZE, y, Graphics.TOP | Graphics.LEFT);
                break;

            case DirectGraphics.ROTATE_90:
                direct.drawImage(tileImage, x, y - width + (column + 1) * TILE_SIZE, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_90);
                break;

            case DirectGraphics.ROTATE_180:
                direct.drawImage(tileImage, x - width + (column + 1) * TILE_SIZE, y, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_180);
                break;

            case DirectGraphics.ROTATE_270:
                direct.drawImage(tileImage, x, y - column * TILE_SIZE, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_270);
                break;

            case DirectGraphics.FLIP_HORIZONTAL:
                direct.drawImage(tileImage, x - width + (column + 1) * TILE_SIZE, y, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                break;

            case DirectGraphics.FLIP_VERTICAL:
                direct.drawImage(tileImage, x - column * TILE_SIZE, y, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
                break;

            default:
                break;
        }
        graphics.setClip(0, 0, GameController.SCREEN_WIDTH, GameController.SCREEN_HEIGHT);
    }

    /**
     * Draws a menu box placed right px from the right edge and bottom px from the bottom,
     * widthChars + 2 twelve-pixel cells wide, showing at most rows entries. Arrows mark entries
     * hidden above or below the window.
     */
    void drawMenu(Graphics graphics, String[] entries, int widthChars, int selected, int right, int bottom,
            int rows) {
        int gap = 3;
        int width = 12 * (widthChars + 2);
        int height = font.getHeight() * (rows + 1) + gap * rows;
        if (entries.length < rows) {
            height = font.getHeight() * (entries.length + 1) + gap * entries.length;
        }
        int x = (GameController.SCREEN_WIDTH - width) - right;
        int y = (GameController.SCREEN_HEIGHT - height) - bottom;
        graphics.setColor(82, 48, 16);
        graphics.fillRect(x, y, width, height);
        int textY = y + font.getHeight() / 2;
        int textX = x + 18;
        int first = 0;
        // The window scrolls so the selected entry is the last visible row: with four rows and
        // entry 6 selected, entries 3 to 6 show.
        if (selected > rows - 1) {
            first = selected - (rows - 1);
        }
        int last = first + rows;
        if (last > entries.length) {
            last = entries.length;
        }
        for (int i = first; i < last; i++) {
            int color = 16777215;
            if (selected == i) {
                color = 16773476;
            }
            graphics.setColor(0);
            graphics.fillRect(textX - 8, textY + 5 + font.getHeight() * (i - first) + (i - first) * gap, 4, 4);
            graphics.setColor(color);
            graphics.fillRect(textX - 9, textY + 4 + font.getHeight() * (i - first) + (i - first) * gap, 4, 4);
            GameController.drawOutlinedText(entries[i], textX, textY + (i - first) * font.getHeight() + (i - first) * gap,
                    graphics, color, 0);
        }

        drawFrame(graphics, x, y, width, height);
        boolean more = last < entries.length;
        boolean earlier = first > 0;
        drawScrollArrows(graphics, (GameController.SCREEN_HEIGHT - bottom) - 6, false, more,
                GameController.SCREEN_WIDTH - right - width / 2);
        drawScrollArrows(graphics, y + 6, earlier, false, GameController.SCREEN_WIDTH - right - width / 2);
    }

    /**
     * Wraps a message the same way drawDialog does and centres it vertically across the full
     * width. The text is drawn in the border colour.
     */
    void drawMessage(Graphics graphics, String text) {
        if (text == "") {
            return;
        }
        int lines = 0;
        int lineWidth = 0;
        int start = 0;
        int breakAt = 0;
        String[] rows = new String[10];
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int charWidth = font.charWidth(ch);
            lineWidth += charWidth;
            if (lineWidth >= GameController.SCREEN_WIDTH - 6) {
                lineWidth = charWidth;
                breakAt = i;
                rows[lines] = text.substring(start, breakAt);
                lines++;
                start = i;
            }
        }

        if (breakAt < text.length()) {
            rows[lines] = text.substring(breakAt, text.length());
        }
        int height = (lines + 1) * font.getHeight() + 8;
        // messages ending with a full-width exclamation mark are warnings
        if (text.endsWith("\uff01")) {
            graphics.setColor(255, 0, 0);
        } else {
            graphics.setColor(239, 223, 115);
        }
        graphics.fillRect(0, GameController.SCREEN_HEIGHT / 2 - height / 2, GameController.SCREEN_WIDTH, height);
        if (text.endsWith("\uff01")) {
            graphics.setColor(255, 255, 255);
        } else {
            graphics.setColor(82, 48, 16);
        }
        graphics.drawRect(0, GameController.SCREEN_HEIGHT / 2 - height / 2, GameController.SCREEN_WIDTH, height);
        for (int i = 0; i < lines + 1; i++) {
            graphics.drawString(rows[i], 4, (GameController.SCREEN_HEIGHT / 2 - height / 2) + i * font.getHeight() + 2,
                    Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Shades the cells in moveArea that the unit can go to, except its target tile. In move mode
     * the colour blinks; in attack mode it stays fixed.
     */
    void drawMoveRange(Graphics graphics, DirectGraphics direct, boolean attack) {
        graphics.setColor(0, 0, 255);
        int width = 24;
        int height = 25;
        boolean visible = false;
        int color = -6946816;
        if (!attack) {
            color = (new int[]{-2140929948, -2139094912, -2137653098, -2139094912})[blinkTimer % 4];
        }
        for (int row = 0; row < moveArea.length; row++) {
            for (int column = 0; column < moveArea[0].length; column++) {
                visible = false;
                if (attack) {
                    // In attack mode only empty or enemy tiles are marked, and in move mode only
                    // empty tiles are marked.
                    if (unitMap[row][column] <= 0) {
                        visible = true;
                    }
                } else if (unitMap[row][column] == 0) {
                    visible = true;
                }
                if (moveArea[row][column] <= 0 || row == activeUnit.targetY && column == activeUnit.targetX || !visible) {
                    continue;
                }
                int x = cameraX + column * TILE_SIZE;
                int y = cameraY + row * TILE_SIZE;
                int[] points = {
                        x, x + width, x + width, x, y, y, y + height, y + height
                };
                direct.fillPolygon(points, 0, points, 4, 4, color);
            }

        }

    }

    /**
     * Draws the master at a fixed map position from unitImage, using a different sprite cell from
     * stage 3 on.
     */
    void drawTeacher(Graphics graphics) {
        int x = cameraX + 100;
        int y = cameraY + 50 + 10;
        if (stage < 3) {
            graphics.setClip(x, y, 13, 26);
            graphics.drawImage(unitImage, x - 51, y - 62, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setClip(x, y + 2, 11, 25);
            graphics.drawImage(unitImage, x - 96, y + 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Lists the living heroes as targets for the selected item. Rows are packed, so a dead hero
     * leaves no gap. Heroes whose weaponType does not match a weapon item are greyed.
     */
    void drawHeroList(Graphics graphics) {
        int gap = 3;
        int row = 0;
        int width = 48;
        int x = 10;
        int y = 20;
        int height = font.getHeight() * (listRows + 1) + gap * (listRows + 1);
        ItemInfo item = visibleItems[selection];
        int textY = y + font.getHeight() / 2;
        int textX = x + 18;
        graphics.setColor(82, 48, 16);
        graphics.fillRect(x, y, width, height);
        for (int i = 0; i < heroes.length; i++) {
            Unit hero = heroes[i];
            if (!hero.alive) {
                continue;
            }
            if (heroIndex == i) {
                graphics.setColor(255, 210, 71);
            } else if (item.type < ITEM_ARMOR && item.type != hero.weaponType) {
                graphics.setColor(150, 150, 150);
            } else {
                graphics.setColor(255, 255, 255);
            }
            graphics.fillRect(textX - 9, textY + 4 + font.getHeight() * row + row * gap, 4, 4);
            graphics.drawString(hero.name, textX, textY + row * font.getHeight() + row * gap, Graphics.TOP | Graphics.LEFT);
            row++;
        }

        drawFrame(graphics, x, y, width, height);
        drawNextIndicator(graphics);
    }

    /**
     * Full-screen statistics of heroes[heroIndex] outside battle, or of activeUnit inside it; an
     * enemy or an empty cell shows nothing. The portrait alternates between two 27-px cells of
     * battleImage, each for half of blinkTimer's 20-tick cycle.
     */
    void drawStatus(Graphics graphics) {
        int left = 0;
        int pad = 3;
        int column = 30;
        int height = font.getHeight();
        Unit unit;
        if (!inBattle) {
            unit = heroes[heroIndex];
        } else {
            unit = activeUnit;
        }
        if (unit == null || unit.enemy) {
            return;
        }
        graphics.setColor(82, 48, 16);
        graphics.fillRect(left, 0, GameController.SCREEN_WIDTH, GameController.SCREEN_HEIGHT);
        graphics.setClip(left + 6, pad + font.getHeight(), 27, 31);
        if (blinkTimer > 10) {
            graphics.drawImage(battleImage, left + 6 - unit.spriteOffsetX, pad + font.getHeight() - unit.spriteOffsetY, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawImage(battleImage, left + 6 - unit.spriteOffsetX - 27, pad + font.getHeight() - unit.spriteOffsetY,
                    Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, GameController.SCREEN_WIDTH, GameController.SCREEN_HEIGHT);
        graphics.setColor(255, 255, 0);
        graphics.drawString(unit.name, GameController.SCREEN_WIDTH / 2, pad, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(255, 255, 255);
        graphics.drawString((new StringBuffer()).append("\u4f53\u529b\uff1a").append(String.valueOf(unit.hp)).append("/")
                .append(String.valueOf(unit.maxHp)).toString(), left + column + 10, 2 * pad + height, Graphics.TOP | Graphics.LEFT);
        graphics.drawString((new StringBuffer()).append("\u5185\u529b\uff1a").append(String.valueOf(unit.mp)).append("/")
                .append(String.valueOf(unit.maxMp)).toString(), left + column + 10, 3 * pad + 2 * height, Graphics.TOP | Graphics.LEFT);
        graphics.drawString((new StringBuffer()).append("\u81c2\u529b\uff1a").append(String.valueOf(unit.strength))
                .toString(), left + 4, 4 * pad + 3 * height, Graphics.TOP | Graphics.LEFT);
        graphics.drawString((new StringBuffer()).append("\u8170\u529b\uff1a").append(String.valueOf(unit.agility))
                .toString(), left + 2 * column, 4 * pad + 3 * height, Graphics.TOP | Graphics.LEFT);
        graphics.drawString((new StringBuffer()).append("\u8010\u529b\uff1a").append(String.valueOf(unit.endurance))
                .toString(), left + 4, 5 * pad + 4 * height, Graphics.TOP | Graphics.LEFT);
        graphics.drawString((new StringBuffer()).append("\u773c\u529b\uff1a").append(String.valueOf(unit.eyesight))
                .toString(), left + 2 * column, 5 * pad + 4 * height, Graphics.TOP | Graphics.LEFT);
        String text = (new StringBuffer()).append("\u538b\u529b\uff1a").append(String.valueOf(unit.stress)).toString();
        graphics.drawString(text, left + 4, 6 * pad + 5 * height, Graphics.TOP | Graphics.LEFT);
        // The weapon-skill label is chosen by weaponType; a type matching none of the four keeps
        // the previous text.
        if (unit.weaponType == WEAPON_SPEAR) {
            text = (new StringBuffer()).append("\u67aa\u6cd5\uff1a").append(String.valueOf(unit.weaponSkill)).toString();
        } else if (unit.weaponType == WEAPON_BLADE) {
            text = (new StringBuffer()).append("\u5200\u6cd5\uff1a").append(String.valueOf(unit.weaponSkill)).toString();
        } else if (unit.weaponType == WEAPON_MACE) {
            text = (new StringBuffer()).append("\u950f\u6cd5\uff1a").append(String.valueOf(unit.weaponSkill)).toString();
        } else if (unit.weaponType == WEAPON_HOOK) {
            text = (new StringBuffer()).append("\u94a9\u9570\uff1a").append(String.valueOf(unit.weaponSkill)).toString();
        }
        graphics.drawString(text, left + 2 * column, 6 * pad + 5 * height, Graphics.TOP | Graphics.LEFT);
        String weaponText;
        if (unit.weapon == null) {
            weaponText = "\u6b66\u5668\uff1a\u672a\u88c5\u5907";
        } else {
            weaponText = (new StringBuffer()).append("\u6b66\u5668\uff1a").append(unit.weapon.name).toString();
        }
        graphics.drawString(weaponText, left + 4, 7 * pad + 6 * height, Graphics.TOP | Graphics.LEFT);
        String armorText;
        if (unit.armor == null) {
            armorText = "\u9632\u5177\uff1a\u672a\u88c5\u5907";
        } else {
            armorText = (new StringBuffer()).append("\u9632\u5177\uff1a").append(unit.armor.name).toString();
        }
        graphics.drawString(armorText, left + 4, 8 * pad + 7 * height, Graphics.TOP | Graphics.LEFT);
        drawFrame(graphics, 0, 0, GameController.SCREEN_WIDTH, GameController.SCREEN_HEIGHT);
        drawNextIndicator(graphics);
        if (!inBattle) {
            drawSideArrows(graphics, 6);
        }
    }

    /**
     * Draws two black bars, each wipeSize / 2 thick, that shrink toward opposite edges as wipeSize
     * falls, revealing the screen from the middle. verticalWipe puts them at the left and right
     * instead of the top and bottom.
     */
    void drawWipe(Graphics graphics) {
        int size = wipeSize / 2;
        graphics.setColor(0, 0, 0);
        if (!verticalWipe) {
            graphics.fillRect(0, 0, GameController.SCREEN_WIDTH, size);
            graphics.fillRect(0, GameController.SCREEN_HEIGHT - size, GameController.SCREEN_WIDTH, size);
        } else {
            graphics.fillRect(0, 0, size, GameController.SCREEN_HEIGHT);
            graphics.fillRect(GameController.SCREEN_WIDTH - size, 0, size, GameController.SCREEN_HEIGHT);
        }
    }

    /**
     * Draws three icon-and-number counters from unitImage: merit right-aligned to x 36 at the top
     * left, dayCount at the top right, and money under merit.
     */
    void drawCounters(Graphics graphics) {
        graphics.setClip(0, 0, 10, 10);
        graphics.drawImage(unitImage, -82, -78, Graphics.TOP | Graphics.LEFT);
        drawNumber(36, 0, graphics, String.valueOf(merit), Graphics.RIGHT);
        graphics.setClip(GameController.SCREEN_WIDTH - 40, 0, 10, 10);
        graphics.drawImage(unitImage, GameController.SCREEN_WIDTH - 40 - 72, -78, Graphics.TOP | Graphics.LEFT);
        drawNumber(GameController.SCREEN_WIDTH, 0, graphics, String.valueOf(dayCount), Graphics.RIGHT);
        graphics.setClip(0, 10, 10, 10);
        graphics.drawImage(unitImage, -62, -68, Graphics.TOP | Graphics.LEFT);
        drawNumber(36, 10, graphics, String.valueOf(money), Graphics.RIGHT);
        graphics.setClip(0, 0, GameController.SCREEN_WIDTH, GameController.SCREEN_HEIGHT);
    }

    /**
     * Lists the shown unit's skills, adding their levels outside battle, over a pulsing highlight
     * on the selected row. Row i sits at (i + 2) times the padding plus the font height.
     */
    void drawSkills(Graphics graphics) {
        int left = 0;
        int pad = 3;
        graphics.setColor(82, 48, 16);
        graphics.fillRect(0, 0, GameController.SCREEN_WIDTH, GameController.SCREEN_HEIGHT);
        Unit unit;
        if (!inBattle) {
            unit = heroes[heroIndex];
        } else {
            unit = activeUnit;
        }
        drawHighlight(graphics, left + 2, (selection + 2) * pad + (selection + 2) * font.getHeight() - 2,
                GameController.SCREEN_WIDTH - 5, font.getHeight() + 4);
        graphics.setColor(255, 255, 0);
        graphics.drawString(unit.name, GameController.SCREEN_WIDTH / 2, pad, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(255, 255, 255);
        graphics.drawLine(left + 4, pad + font.getHeight() * 3 / 2, GameController.SCREEN_WIDTH - 5,
                pad + font.getHeight() * 3 / 2);
        for (int i = 0; i < unit.skillNames.length; i++) {
            String text = unit.skillNames[i];
            if (!inBattle) {
                text = (new StringBuffer()).append(text).append("\uff1a").append(unit.skillLevels[i]).toString();
            }
            graphics.drawString(text, left + 4, (i + 2) * pad + (i + 2) * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }

        drawFrame(graphics, 0, 0, GameController.SCREEN_WIDTH, GameController.SCREEN_HEIGHT);
        drawHelpMark(graphics);
        drawNextIndicator(graphics);
        if (!inBattle) {
            drawSideArrows(graphics, 6);
        }
    }

    /**
     * Draws the item window with prices in shop mode or held counts otherwise, the selected item's
     * effect text in the dialog box, and scroll arrows from atListStart and atListEnd. With no
     * rows it draws only the next-page arrow.
     */
    void drawItems(Graphics graphics, boolean shop) {
        graphics.setColor(82, 48, 16);
        graphics.fillRect(0, 0, GameController.SCREEN_WIDTH, GameController.SCREEN_HEIGHT);
        drawFrame(graphics, 0, 0, GameController.SCREEN_WIDTH, GameController.SCREEN_HEIGHT);
        int x = 10;
        int gap = 5;
        String text = "";
        int count = 0;
        drawHighlight(graphics, x - 3, gap * (selection + 1) + font.getHeight() * selection - 2,
                GameController.SCREEN_WIDTH - 15, font.getHeight() + 4);
        for (int i = 0; i < visibleItems.length; i++) {
            ItemInfo item = visibleItems[i];
            if (item != null) {
                count++;
                String name = item.name;
                graphics.setColor(255, 210, 71);
                graphics.drawString(name, x, gap * count + font.getHeight() * (count - 1), Graphics.TOP | Graphics.LEFT);
                if (!shop) {
                    text = (new StringBuffer()).append("x").append(item.level).toString();
                } else {
                    text = (new StringBuffer()).append(item.price).append("\u4e24").toString();
                }
                graphics.setColor(255, 255, 255);
                graphics.drawString(text, GameController.SCREEN_WIDTH - 40, gap * count + font.getHeight() * (count - 1),
                        Graphics.TOP | Graphics.LEFT);
            }
        }

        if (count == 0) {
            drawNextIndicator(graphics);
            return;
        }
        if (visibleItems[selection] != null) {
            text = visibleItems[selection].getEffectText();
        }
        drawScrollArrows(graphics, gap * count + font.getHeight() * count, !atListStart, !atListEnd,
                GameController.SCREEN_WIDTH / 2);
        drawDialog(graphics, text, false);
        drawNextIndicator(graphics);
    }

    /**
     * Draws text with the 6x10 digit strip and returns its width at 6 px per character. A '/'
     * (code 47) gives -1 and falls back to the last glyph, so 93/150 is six glyphs and 36 px wide.
     * Spaces are skipped but still take their 6 px.
     */
    int drawNumber(int x, int y, Graphics graphics, String text, int anchor) {
        // RIGHT right-aligns at x, HCENTER centres on it, and anything else left-aligns.
        switch (anchor) {
            case Graphics.HCENTER:
                x -= text.length() * 3;
                break;

            case Graphics.RIGHT:
                x -= text.length() * 6;
                break;

            default:
                break;
        }
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch != ' ') {
                // digits 0-9, everything else uses the eleventh glyph
                int glyph = ch - 48;
                if (glyph < 0 || glyph > 10) {
                    glyph = 10;
                }
                graphics.setClip(x, y, 6, 10);
                graphics.drawImage(digitImage, x - glyph * 6, y, Graphics.TOP | Graphics.LEFT);
            }
            x += 6;
        }

        graphics.setClip(0, 0, GameController.SCREEN_WIDTH, GameController.SCREEN_HEIGHT);
        return text.length() * 6;
    }

    /**
     * Draws the dialogue for the talk, victory and master states. Negative battleKind values have
     * their own fixed lines, and other battles use the texts from loadTexts. The challenge menu is
     * sized by declineText's length.
     */
    void drawDialogue(Graphics graphics) {
        String[] options = new String[2];
        switch (state) {
            case STATE_BATTLE_TALK: {
                String text;
                if (battleKind == -1) {
                    text = "\u90a3\u4e9b\u662f\u4ec0\u4e48\uff1f";
                } else if (battleKind == -2) {
                    text = "\u597d\u591a\u730e\u7269\uff01";
                } else if (battleKind == -3) {
                    text = "\u6bdb\u8d3c\u522b\u8dd1\uff01";
                } else {
                    text = battleText;
                }
                drawDialog(graphics, text, true);
                break;
            }

            case STATE_VICTORY: {
                String text;
                if (battleKind < 0) {
                    text = "\u4f17\u5144\u5f1f\u51ef\u65cb\u800c\u5f52";
                } else {
                    text = victoryText;
                }
                drawDialog(graphics, text, true);
                break;
            }

            case STATE_CONFIRM_TRAINING:
                drawDialog(graphics, "\u5468\u4f97\uff1a\u51c6\u5907\u597d\u5c31\u5f00\u59cb\u7f62\uff1f", true);
                options[0] = "\u662f";
                options[1] = "\u5426";
                drawMenu(graphics, options, 1, menuIndex, 80, 50, 2);
                break;

            case STATE_MASTER_REFUSE:
                drawDialog(graphics, (new StringBuffer()).append("\u5468\u4f97\uff1a").append(refuseText).toString(), true);
                break;

            case STATE_MASTER_CHALLENGE:
                drawDialog(graphics, (new StringBuffer()).append("\u5468\u4f97\uff1a").append(challengeText).toString(),
                        true);
                options[0] = acceptText;
                options[1] = declineText;
                drawMenu(graphics, options, declineText.length(), menuIndex, 10, 70, 2);
                break;

            default:
                break;
        }
    }

    /**
     * Moves activeUnit and the cursor to the first living ally that has not acted. When none is
     * left both stay as they were, and update's turn check takes over.
     */
    void selectNextAlly() {
        for (int i = 0; i < allies.length; i++) {
            if (allies[i].alive && !allies[i].acted) {
                cursorX = allies[i].tileX;
                cursorY = allies[i].tileY;
                activeUnit = allies[i];
                break;
            }
        }

    }

    /**
     * Marks every cell reachable from (x, y) with remaining points, storing the points left plus
     * one. Neighbours are first collected against the current grid, then visited depth-first.
     * Radius 2 ignoring terrain marks the start 3, adjacent cells 2 and cells two steps away 1.
     */
    void floodRange(int x, int y, int remaining, byte[][] area, boolean ignoreTerrain, boolean friendly) {
        int[][] offsets = new int[][]{
                new int[]{0, 1}, new int[]{1, 0}, new int[]{0, -1}, new int[]{-1, 0}
        };
        int[][] next = new int[4][3];
        for (int i = 0; i < next.length; i++) {
            next[i][0] = -1;
        }

        // Storing points plus one keeps 0 meaning unreached while a cell reached with nothing left
        // still reads 1.
        if (remaining + 1 >= area[y][x]) {
            area[y][x] = (byte) (remaining + 1);
        }
        for (int i = 0; i < offsets.length; i++) {
            int nextX = x + offsets[i][0];
            int nextY = y + offsets[i][1];
            int left = moveCost(nextX, nextY, remaining, ignoreTerrain, friendly);
            // area <= left means the stored value, earlier points plus one, is not above the new
            // points, so only a strictly better path re-enters a cell; this is what ends the
            // recursion.
            if (left >= 0 && area[nextY][nextX] <= left) {
                next[i][0] = nextX;
                next[i][1] = nextY;
                next[i][2] = left;
            }
        }

        for (int i = 0; i < next.length; i++) {
            if (next[i][0] >= 0) {
                floodRange(next[i][0], next[i][1], next[i][2], area, ignoreTerrain, friendly);
            }
        }

    }

    /**
     * Turns a unitMap code into its Unit. It has no range check, so callers check bounds first.
     */
    Unit unitAt(int x, int y) {
        Unit unit;
        // positive entries are allies, negative entries are enemies
        if (unitMap[y][x] > 0) {
            unit = allies[unitMap[y][x] - 1];
        } else if (unitMap[y][x] < 0) {
            unit = enemies[Math.abs(unitMap[y][x]) - 1];
        } else {
            unit = null;
        }
        return unit;
    }

    /**
     * Sets atListStart and atListEnd by whether any qualifying entry of items lies before the
     * first row shown or after the last, using each entry's category as its index in items. Held
     * items at 0, 2, 5, 6, 7 and 9 with rows 2 to 9 shown give atListStart false, since item 0 is
     * earlier, and atListEnd true.
     */
    public void updateScrollMarks(boolean shop) {
        int first = 0;
        int last = 0;
        for (int i = 0; i < visibleItems.length; i++) {
            ItemInfo item = visibleItems[i];
            if (item != null) {
                last = item.category;
                if (i == 0) {
                    first = item.category;
                }
            }
        }
        // Both categories being 0 means either an empty window or a window holding only item 0.
        if (last == 0 && first == 0) {
            if (visibleItems[0] == null) {
                atListEnd = false;
                atListStart = false;
            } else {
                atListEnd = true;
                atListStart = true;
            }
            return;
        }
        while (--first >= 0) {
            int value;
            if (shop) {
                value = items[first].price;
            } else {
                value = items[first].level;
            }
            if (value != 0) {
                break;
            }
        }
        if (first >= 0) {
            atListStart = false;
        } else {
            atListStart = true;
        }
        int value;
        // Running past the last array index means no later entry qualifies: the end of the list.
        do {
            last++;
            if (last > items.length - 1) {
                last = items.length;
                break;
            }
            if (shop) {
                value = items[last].price;
            } else {
                value = items[last].level;
            }
        } while (value == 0);
        if (last < items.length) {
            atListEnd = false;
        } else {
            atListEnd = true;
        }
    }

    /**
     * Loads each missing image by resource number through GameController.loadImage, so only images
     * dropped by releaseImages are fetched again. A failure skips every image after it in this
     * list.
     */
    void loadImages() {
        try {
            if (battleImage == null) {
                battleImage = GameController.loadImage(8, this);
            }
            if (unitImage == null) {
                unitImage = GameController.loadImage(9, this);
            }
            if (tileImage == null) {
                tileImage = GameController.loadImage(4, this);
            }
            if (objectImage == null) {
                objectImage = GameController.loadImage(5, this);
            }
            if (digitImage == null) {
                digitImage = GameController.loadImage(6, this);
            }
            if (trainingImage == null) {
                trainingImage = GameController.loadImage(7, this);
            }
            if (arrowImage == null) {
                arrowImage = GameController.loadImage(1, this);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Reads map number index from the /data.png resource as binary data. After the entry is read
     * the stream is at index * 4 + 4, and the entry's offset is skipped from there, so offsets
     * count from the end of their own entry. The map is a row count, then each row's length and
     * its cells as ints.
     */
    void loadMap(int index) throws Exception {
        InputStream input = getClass().getResourceAsStream("/data.png");
        DataInputStream stream = new DataInputStream(input);
        mapTiles = null;
        try {
            // the file starts with a table of offsets
            stream.skip(index * 4);
            stream.skip(stream.readInt());
            // Cells keep the terrain in the low byte and any object in the bits above, as drawMap
            // and moveCost expect.
            mapTiles = new int[stream.readShort()][];
            for (int row = 0; row < mapTiles.length; row++) {
                mapTiles[row] = new int[stream.readShort()];
                for (int column = 0; column < mapTiles[row].length; column++) {
                    mapTiles[row][column] = stream.readInt();
                }

            }

        } catch (Exception exception) {
        }
        stream.close();
    }

    /**
     * Loads one stage's dialogue lines from the same resource. It passes five 4-byte map entries,
     * follows the sixth to a second offset table, and follows entry index of that table to a line
     * count and that many UTF strings.
     */
    void loadTexts(int index) throws Exception {
        InputStream input = getClass().getResourceAsStream("/data.png");
        DataInputStream stream = new DataInputStream(input);
        try {
            stream.skip(20L);
            stream.skip(stream.readInt());
            stream.skip(index * 4);
            stream.skip(stream.readInt());
            short count = stream.readShort();
            // the first character tells which text a line belongs to
            for (int i = 0; i < count; i++) {
                String line = stream.readUTF();
                if (line.startsWith("\uff0c")) {
                    refuseText = line.substring(1, line.length());
                } else if (line.startsWith("\u3002")) {
                    challengeText = line.substring(1, line.length());
                } else if (line.startsWith("\uff01")) {
                    acceptText = line.substring(1, line.length());
                } else if (line.startsWith("\uff1a")) {
                    declineText = line.substring(1, line.length());
                } else if (line.startsWith("\uff1f")) {
                    battleText = line.substring(1, line.length());
                } else if (line.startsWith("\uff1b")) {
                    victoryText = line.substring(1, line.length());
                }
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
        stream.close();
    }

    /**
     * Restores a saved game in exactly the order save writes it, with loading set so paint draws
     * nothing meanwhile. A saved battle comes back on the player's turn with the cursor where it
     * was, and its map is chosen from battleKind as startBattle does.
     */
    void load(DataInputStream stream) {
        try {
            loading = true;
            dayCount = stream.readInt();
            merit = stream.readInt();
            money = stream.readInt();
            stage = stream.readByte();
            savedX = stream.readInt();
            savedY = stream.readInt();
            trainingIndex = stream.readInt();
            for (int i = 0; i < schedule.length; i++) {
                schedule[i] = stream.readByte();
            }

            // Each hero reads its own block here; in a battle the allies then read a second block
            // into these same objects.
            for (int i = 0; i < heroes.length; i++) {
                heroes[i].load(stream);
            }

            for (int i = 0; i < items.length; i++) {
                items[i].category = stream.readByte();
                items[i].type = stream.readByte();
                items[i].name = stream.readUTF();
                items[i].amount = stream.readInt();
                items[i].level = stream.readByte();
            }

            inBattle = stream.readBoolean();
            if (inBattle) {
                releaseImages(false);
                unitMap = new byte[stream.readByte()][];
                for (int row = 0; row < unitMap.length; row++) {
                    unitMap[row] = new byte[stream.readByte()];
                    for (int column = 0; column < unitMap[row].length; column++) {
                        unitMap[row][column] = stream.readByte();
                    }

                }

                battleKind = stream.readByte();
                byte allyCount = stream.readByte();
                allies = new Unit[allyCount];
                for (int i = 0; i < allyCount; i++) {
                    // The allies are heroes[0..n-1] in order, as startBattle sets them.
                    allies[i] = heroes[i];
                    allies[i].load(stream);
                }

                // Enemies are rebuilt as new monster units from their saved data.
                byte enemyCount = stream.readByte();
                enemies = new Unit[enemyCount];
                for (int i = 0; i < enemyCount; i++) {
                    enemies[i] = new Unit(this, "", UNIT_MONSTER);
                    enemies[i].load(stream);
                }

                cursorX = stream.readInt();
                cursorY = stream.readInt();
                // The only save path shown is the turn menu, which opens on the player's turn, so
                // the turn is restored as the player's.
                playerTurn = true;
                if (battleKind < 0) {
                    loadMap(1);
                } else {
                    loadMap(stage + 1);
                }
                mapPixelWidth = TILE_SIZE * mapTiles.length;
                mapPixelHeight = TILE_SIZE * mapTiles.length;
                centerCamera(cursorX, cursorY, true, true);
                state = STATE_BATTLE_CURSOR;
            } else {
                loadMap(0);
                loadImages();
                menuItems = new String[]{
                        "\u72b6\u6001", "\u6280\u80fd", "\u9053\u5177"
                };
                allies = null;
                enemies = null;
                activeUnit = null;
                targetUnit = null;
                mapPixelWidth = TILE_SIZE * mapTiles.length;
                mapPixelHeight = TILE_SIZE * mapTiles.length;
                centerCamera(player.pixelX, player.pixelY, true, false);
                state = STATE_WALK;
            }
            loadTexts(stage - 1);
            loading = false;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Drops image references. With all false only unitImage and trainingImage, which only the home
     * map draws, are dropped; with all true the battle, tile, object, digit and arrow images go as
     * well.
     */
    void releaseImages(boolean all) {
        if (all) {
            battleImage = null;
            digitImage = null;
            tileImage = null;
            objectImage = null;
            arrowImage = null;
        }
        trainingImage = null;
        unitImage = null;
    }

    /**
     * Starts a new game: resets counters, with 300 money and two of items[0], builds the five
     * heroes with their skills, weapons and sprite cells, and loads the home map and the stage-1
     * texts. Only the player gets explicit statistics here, and heroes[4] starts outside the
     * party.
     */
    void newGame() {
        loadImages();
        messageTimer = 0;
        merit = 0;
        money = 300;
        quitRequested = false;
        dayCount = 0;
        inBattle = false;
        stage = 1;
        state = STATE_WALK;
        previousState = STATE_WALK;
        heroIndex = 0;
        menuIndex = 0;
        atListStart = false;
        atListEnd = false;
        heldKey = -1;
        startWipe();
        for (int i = 0; i < items.length; i++) {
            items[i].level = 0;
        }

        items[0].level = 2;
        heroes[0] = player = new Unit(this, "\u5cb3\u98de", WEAPON_SPEAR);
        // Each skill string is a name and a description joined by '|'. The same array is rewritten
        // for each later hero after the previous setSkills call.
        String[] skills = {
                "\u4e39\u51e4\u671d\u9633|\u5cb3\u98de\u7684\u7edd\u62db\uff0c\u53ef\u653b\u51fb\u76f4\u7ebf3\u683c\u7684\u654c\u4eba\u3002",
                "\u8fde\u73e0\u7bad|\u5cb3\u98de\u7684\u7edd\u6280\u6700\u5f3a\u65f6\u53ef\u8fde\u53d1\u4e5d\u7bad\u3002",
                "\u6c14\u7597\u672f|\u4f7f\u7528\u5185\u529b\u6062\u590d\u4f53\u529b\u7684\u4e00\u79cd\u6280\u80fd\u3002"
        };
        player.setSkills(skills);
        player.equipWeapon(items[6]);
        player.setTile(4, 4);
        player.maxHp = 150;
        player.hp = 150;
        player.maxMp = 30;
        player.mp = 30;
        for (int i = 0; i < player.skillLevels.length; i++) {
            player.skillLevels[i] = 10;
        }

        player.weaponSkill = 10;
        player.eyesight = 15;
        player.strength = 50;
        player.agility = 80;
        player.endurance = 40;
        player.facing = DIR_UP;
        player.spriteOffsetX = 54;
        player.spriteOffsetY = 32;
        heroes[1] = tangHuai = new Unit(this, "\u6c64\u6000", WEAPON_SPEAR);
        skills[0] = "\u56de\u9a6c\u67aa|\u6c64\u6000\u7684\u7edd\u62db\uff0c\u53ef\u540c\u65f6\u653b\u51fb\u524d\u65b9\u548c\u540e\u65b9\u7684\u654c\u4eba\u3002";
        skills[1] = "\u8fde\u73af\u7bad|\u5bf9\u76ee\u6807\u8fde\u5c04\u591a\u7bad\u7684\u6280\u80fd\u3002";
        skills[2] = "\u6c14\u7597\u672f|\u4f7f\u7528\u5185\u529b\u6062\u590d\u4f53\u529b\u7684\u4e00\u79cd\u6280\u80fd\u3002";
        tangHuai.setSkills(skills);
        tangHuai.equipWeapon(items[6]);
        tangHuai.spriteOffsetX = 0;
        tangHuai.spriteOffsetY = 62;
        heroes[2] = zhangXian = new Unit(this, "\u5f20\u663e", WEAPON_HOOK);
        skills[0] = "\u94a9\u9b42\u9501|\u5f20\u663e\u7684\u7edd\u62db\uff0c\u53ef\u8fde\u7eed\u4e24\u6b21\u653b\u51fb\u76ee\u6807\u3002";
        skills[1] = "\u8fde\u73af\u7bad|\u5bf9\u76ee\u6807\u8fde\u5c04\u591a\u7bad\u7684\u6280\u80fd\u3002";
        skills[2] = "\u6c14\u7597\u672f|\u4f7f\u7528\u5185\u529b\u6062\u590d\u4f53\u529b\u7684\u4e00\u79cd\u6280\u80fd\u3002";
        zhangXian.setSkills(skills);
        zhangXian.equipWeapon(items[8]);
        zhangXian.spriteOffsetX = 0;
        zhangXian.spriteOffsetY = 31;
        heroes[3] = wangGui = new Unit(this, "\u738b\u8d35", WEAPON_BLADE);
        skills[0] = "\u8680\u6708\u65a9|\u738b\u8d35\u7684\u7edd\u62db\uff0c\u53ef\u540c\u65f6\u653b\u51fb\u6a2a\u63923\u683c\u654c\u4eba\u3002";
        skills[1] = "\u8fde\u73af\u7bad|\u5bf9\u76ee\u6807\u8fde\u5c04\u591a\u7bad\u7684\u6280\u80fd\u3002";
        skills[2] = "\u6c14\u7597\u672f|\u4f7f\u7528\u5185\u529b\u6062\u590d\u4f53\u529b\u7684\u4e00\u79cd\u6280\u80fd\u3002";
        wangGui.setSkills(skills);
        wangGui.equipWeapon(items[7]);
        wangGui.spriteOffsetX = 54;
        wangGui.spriteOffsetY = 0;
        heroes[4] = niuGao = new Unit(this, "\u725b\u768b", WEAPON_MACE);
        skills[0] = "\u4e0b\u5c71\u864e|\u725b\u768b\u7684\u7edd\u62db,\u8303\u56f4\u5e7f\uff0c\u4f24\u5bb3\u5f3a\u3002";
        skills[1] = "\u8fde\u73af\u7bad|\u5bf9\u76ee\u6807\u8fde\u5c04\u591a\u7bad\u7684\u6280\u80fd\u3002";
        skills[2] = "\u6c14\u7597\u672f|\u4f7f\u7528\u5185\u529b\u6062\u590d\u4f53\u529b\u7684\u4e00\u79cd\u6280\u80fd\u3002";
        niuGao.setSkills(skills);
        niuGao.equipWeapon(items[9]);
        niuGao.spriteOffsetX = 0;
        niuGao.spriteOffsetY = 123;
        niuGao.alive = false;
        lastColumn = (GameController.SCREEN_WIDTH - cameraX + TILE_SIZE - 1) / TILE_SIZE;
        lastRow = (VIEW_HEIGHT - cameraY + TILE_SIZE - 1) / TILE_SIZE;
        try {
            loadMap(0);
            loadTexts(stage - 1);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        mapPixelWidth = TILE_SIZE * mapTiles.length;
        mapPixelHeight = TILE_SIZE * mapTiles.length;
        centerCamera(player.pixelX, player.pixelY, true, false);
    }

    /**
     * Runs one tick and returns true only once a quit has been carried out. A showing message
     * freezes everything else. Otherwise it advances effects, finishes a won battle, replays held
     * keys and moves the camera; in battle it also updates units, resolves multi-hit attacks,
     * checks for defeat and victory, and alternates turns.
     */
    boolean update(GameController controller) {
        if (messageTimer > 0) {
            messageTimer--;
            controller.flushRepaint();
            return false;
        }
        // Teardown after a quit or a loss: units, heroes and images are released and the state
        // returns to walking.
        if (quitRequested) {
            activeUnit = null;
            targetUnit = null;
            for (int i = 0; i < heroes.length; i++) {
                heroes[i] = null;
            }

            enemies = null;
            allies = null;
            player = null;
            state = STATE_WALK;
            releaseImages(true);
            return true;
        }
        updateEffects();
        // A message raised inside updateEffects, such as a kill notice, cancels the follow-up
        // delay so the next step is not held back after the message.
        if (messageTimer > 0) {
            effectDelay = 0;
            return false;
        }
        // After a victory everyone is healed and revived, heroes borrowed as foes go back to the
        // player's side, and the home map and images return. The week's training resumes if the
        // battle interrupted it. From stage 2 on a final message is shown and the game quits.
        if (battleWon && messageTimer == 0) {
            battleWon = false;
            if (stage > 1) {
                message = "\u5cb3\u98de\u4f20I DEMO\u5230\u6b64\u7ed3\u675f\uff0c\u8bf7\u5bc6\u5207\u5173\u6ce8\u767e\u5b9d\u7bb1\u4e4b\u6e38\u620f\u8baf\u606f\u3002";
                messageTimer = 10;
                quitRequested = true;
            }
            player.setTile(savedX, savedY);
            player.STATE = Unit.STATE_IDLE;
            for (int i = 0; i < allies.length; i++) {
                allies[i].hp = allies[i].maxHp;
                allies[i].mp = allies[i].maxMp;
                allies[i].alive = true;
            }

            for (int i = 0; i < enemies.length; i++) {
                enemies[i].hp = enemies[i].maxHp;
                enemies[i].mp = enemies[i].maxMp;
                enemies[i].enemy = false;
                enemies[i].alive = true;
            }

            for (int i = 0; i < 4; i++) {
                heroes[i].enemy = false;
            }

            enemies = null;
            allies = null;
            activeUnit = null;
            targetUnit = null;
            try {
                loadMap(0);
            } catch (Exception exception) {
            }
            menuItems = new String[]{
                    "\u72b6\u6001", "\u6280\u80fd", "\u9053\u5177"
            };
            mapPixelWidth = TILE_SIZE * mapTiles.length;
            mapPixelHeight = TILE_SIZE * mapTiles.length;
            centerCamera(player.pixelX, player.pixelY, true, false);
            loadImages();
            // Patrol and hunting raise trainingIndex before startBattle, so a fight on the third
            // day resumes with the fourth.
            if (trainingIndex > 0 && trainingIndex < schedule.length) {
                startTraining();
            } else {
                state = STATE_WALK;
            }
            startWipe();
            inBattle = false;
            return false;
        }
        controller.flushRepaint();
        // Held keys repeat only between steps, so walking advances one tile per completed step.
        if (heldKey != -1 && player.STATE != Unit.STATE_MOVING) {
            keyPressed(heldKey);
        }
        // The camera follows the player outside battle, the walking unit while it moves, and the
        // cursor in every other battle state.
        if (state > STATE_BATTLE_CURSOR) {
            if (!inBattle) {
                updateTraining();
                centerCamera(player.pixelX, player.pixelY, true, false);
            }
        } else if (state == STATE_MOVING) {
            centerCamera(activeUnit.pixelX, activeUnit.pixelY, true, false);
        } else {
            centerCamera(cursorX, cursorY, true, true);
        }
        if (inBattle) {
            if (state == STATE_BATTLE_TALK || state == STATE_BATTLE_GOALS) {
                return false;
            }
            int alliesDone = 0;
            int enemiesDone = 0;
            int alliesAlive = 0;
            int enemiesAlive = 0;
            for (int i = 0; i < allies.length; i++) {
                if (allies[i].acted || !allies[i].alive) {
                    alliesDone++;
                }
                if (allies[i].alive) {
                    allies[i].update();
                    allies[i].animate();
                    alliesAlive++;
                }
            }

            // A running attack only continues once the previous hit's animation has given canAct
            // back.
            if (activeUnit != null && state == STATE_ATTACKING && canAct) {
                Unit next = null;
                if (pendingTargets != null) {
                    for (int i = 0; i < pendingTargets.length; i++) {
                        if (pendingTargets[i] == null) {
                            continue;
                        }
                        if (pendingTargets[i] != targetUnit) {
                            next = pendingTargets[i];
                            break;
                        }
                        pendingTargets[i] = null;
                    }

                    if (next == null) {
                        pendingTargets = null;
                    }
                }
                if (skillIndex >= 0 && next != null) {
                    if (effectDelay == 0) {
                        targetUnit = next;
                        targetUnit.setDamaged(computeDamage(), 10);
                    }
                } else if (extraShots > 0) {
                    activeUnit.act(10);
                } else {
                    state = STATE_BATTLE_CURSOR;
                    activeUnit = null;
                }
            }
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].acted || !enemies[i].alive) {
                    enemiesDone++;
                }
                if (enemies[i].alive) {
                    enemies[i].update();
                    enemies[i].animate();
                    enemiesAlive++;
                }
            }

            if (alliesAlive == 0) {
                message = "\u4f60\u6302\u4e86\uff01";
                messageTimer = 10;
                quitRequested = true;
                return false;
            }
            // Victory keeps inBattle set, so the battle stays drawn behind the victory text.
            if (enemiesAlive == 0) {
                inBattle = true;
                state = STATE_VICTORY;
                return false;
            }
            // The turn passes once every ally has acted or fallen and no HP change is in progress.
            if (alliesDone == allies.length && playerTurn && targetHp < 0 && effectDelay == 0) {
                message = "\u654c\u65b9\u884c\u52a8\uff01";
                messageTimer = 10;
                skillIndex = -1;
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i].acted = false;
                }

                playerTurn = false;
                activeUnit = null;
                return false;
            }
            // Only one enemy moves at a time. The loop stops at the first enemy still walking its
            // path, and otherwise starts the first idle living one.
            for (int i = 0; i < enemies.length && !enemies[i].pathing; i++) {
                if (!enemies[i].acted && !enemies[i].pathing && !playerTurn && wipeSize <= 0 && canAct && targetHp < 0
                        && targetMp < 0 && enemies[i].alive) {
                    activeUnit = enemies[i];
                    enemies[i].think(8);
                    break;
                }
            }

            // When every enemy is done the player's turn starts, with the cursor on the last
            // living ally in array order.
            if (enemiesDone == enemies.length && !playerTurn && targetHp < 0 && effectDelay == 0) {
                message = "\u6211\u65b9\u884c\u52a8";
                messageTimer = 10;
                for (int i = 0; i < allies.length; i++) {
                    allies[i].acted = false;
                    if (allies[i].alive) {
                        cursorX = allies[i].tileX;
                        cursorY = allies[i].tileY;
                        activeUnit = allies[i];
                    }
                }

                playerTurn = true;
            }
        } else {
            player.update();
            player.animate();
        }
        // When a moved hero arrives, the after-move menu opens on the attack entry if an enemy is
        // adjacent, and on the rest entry otherwise.
        if (activeUnit != null && state == STATE_MOVING && activeUnit.path == null
                && activeUnit.STATE == Unit.STATE_IDLE && !activeUnit.enemy) {
            state = STATE_AFTER_MOVE_MENU;
            String[] options = {
                    "\u653b\u51fb", "\u4f11\u606f"
            };
            int[][] offsets = new int[][]{
                    new int[]{-1, 0}, new int[]{0, -1}, new int[]{1, 0}, new int[]{0, 1}
            };
            boolean enemyNear = false;
            for (int i = 0; i < offsets.length; i++) {
                int x = activeUnit.tileX + offsets[i][0];
                int y = activeUnit.tileY + offsets[i][1];
                if (x < 0 || x >= mapTiles.length || y < 0 || y >= mapTiles.length) {
                    continue;
                }
                if (unitMap[y][x] < 0) {
                    enemyNear = true;
                    break;
                }
            }

            menuItems = options;
            menuIndex = enemyNear ? 0 : 1;
            return false;
        }
        return false;
    }

    /**
     * Plays the current training day. Most kinds call player.startWork and apply their effect once
     * player.frame has run down while casting, then set a message and trainingDone. The next call
     * moves to the next day or ends the week. A hero with stress above 150 gains nothing, and the
     * tiredness message replaces the day's text.
     */
    void updateTraining() {
        if (state < TRAIN_ARCHERY || state > TRAIN_KUNGFU) {
            return;
        }
        // The day's message has already run its 10 ticks, because update skips this call while
        // messageTimer is positive.
        if (trainingDone) {
            trainingIndex++;
            dayCount++;
            player.STATE = Unit.STATE_IDLE;
            if (trainingIndex == schedule.length) {
                state = STATE_WALK;
                player.STATE = Unit.STATE_IDLE;
                trainingIndex = 0;
                trainingDone = false;
                return;
            }
            startTraining();
        }
        trainingDone = false;
        boolean tired = false;
        switch (state) {
            case TRAIN_ARCHERY:
                if (player.STATE != Unit.STATE_CASTING) {
                    player.startWork(40);
                    break;
                }
                if (player.frame <= 0) {
                    // Math.abs(random.nextInt() % 4) is 0 to 3, so three days in four succeed.
                    // random.nextInt() % 2 can be -1, 0 or 1, because Java's remainder keeps the
                    // sign of a negative int, so 5 + it gives 4 to 6 and 1 + it gives 0 to 2.
                    if (Math.abs(random.nextInt() % 4) != 0) {
                        message = "\u547d\u4e2d\u7387\u4e0d\u9519\u561b\uff0c\u54c8\u54c8\uff0c\u4f17\u5144\u5f1f\u5f13\u672f\u4e0a\u5347\u5c11\u8bb8";
                        for (int i = 0; i < heroes.length; i++) {
                            if (heroes[i].alive) {
                                if (heroes[i].stress > 150) {
                                    tired = true;
                                } else {
                                    heroes[i].maxHp -= 1 + random.nextInt() % 2;
                                    heroes[i].skillLevels[1] += 5 + random.nextInt() % 2;
                                    if (heroes[i].skillLevels[1] > 999) {
                                        heroes[i].skillLevels[1] = 999;
                                    }
                                    if (heroes[i].maxHp < 0) {
                                        heroes[i].maxHp = 0;
                                    }
                                    heroes[i].hp = heroes[i].maxHp;
                                    heroes[i].stress += 10;
                                }
                            }
                        }
                    } else {
                        message = "\u600e\u4e48\u5168\u5c04\u504f\u4e86\u2026";
                    }
                    if (tired) {
                        message = "\u6709\u4eba\u75b2\u52b3\u5ea6\u8fc7\u9ad8\uff0c\u8bad\u7ec3\u6beb\u65e0\u6548\u679c\uff01";
                    }
                    messageTimer = 10;
                    trainingDone = true;
                }
                break;

            case TRAIN_PLANTING:
                // Planting works on column 9, walks left once that work is over, and applies its
                // gain after a second bout of work on column 8.
                if (player.tileX == 9) {
                    if (player.frame > 0) {
                        break;
                    }
                    if (player.STATE == Unit.STATE_CASTING) {
                        player.walk(DIR_LEFT);
                        break;
                    }
                    player.startWork(10);
                    break;
                }
                if (player.tileX == 8) {
                    if (player.STATE != Unit.STATE_CASTING) {
                        player.startWork(10);
                    }
                    if (player.STATE == Unit.STATE_CASTING && player.frame <= 0) {
                        for (int i = 0; i < heroes.length; i++) {
                            if (heroes[i].alive) {
                                if (heroes[i].stress > 150) {
                                    tired = true;
                                } else {
                                    heroes[i].agility += 4;
                                    if (heroes[i].agility > 999) {
                                        heroes[i].agility = 999;
                                    }
                                    heroes[i].endurance++;
                                    if (heroes[i].endurance > 999) {
                                        heroes[i].endurance = 999;
                                    }
                                    heroes[i].stress += 10;
                                }
                            }
                        }
                        if (tired) {
                            message = "\u6709\u4eba\u75b2\u52b3\u5ea6\u8fc7\u9ad8\uff0c\u8bad\u7ec3\u6beb\u65e0\u6548\u679c\uff01";
                        } else {
                            message = "\u563f\u54bb\u2026\u4e86\u4e00\u5929\uff0c\u603b\u7b97\u7ed3\u675f\u4e86\u3002\u4f17\u5144\u5f1f\u7684\u8170\u529b\u3001\u8010\u529b\u4e0a\u5347\u5c11\u8bb8";
                        }
                        money++;
                        messageTimer = 10;
                        trainingDone = true;
                    }
                }
                break;

            case TRAIN_WINDMILL:
                if (player.STATE != Unit.STATE_CASTING) {
                    player.startWork(40);
                }
                if (player.STATE == Unit.STATE_CASTING && player.frame <= 0) {
                    if (Math.abs(random.nextInt() % 4) != 0) {
                        message = "\u4eca\u5929\u611f\u89c9\u4e0d\u9519\uff0c\u53ef\u4ee5\u79bb\u8fdc\u70b9\u518d\u6570\u4e86\u2026\u4f17\u5144\u5f1f\u7684\u773c\u529b\u4e0a\u5347\u5c11\u8bb8";
                        for (int i = 0; i < heroes.length; i++) {
                            if (heroes[i].alive) {
                                if (heroes[i].stress > 150) {
                                    tired = true;
                                } else {
                                    heroes[i].eyesight += 5 + random.nextInt() % 2;
                                    if (heroes[i].eyesight > 999) {
                                        heroes[i].eyesight = 999;
                                    }
                                    heroes[i].stress += 10;
                                    if (heroes[i].stress > 999) {
                                        heroes[i].stress = 999;
                                    }
                                }
                            }
                        }
                    } else {
                        message = "\u4eca\u5929\u72b6\u6001\u4e0d\u4f73\uff0c\u773c\u90fd\u82b1\u4e86\u2026.\u8bad\u7ec3\u5931\u8d25\u4e86";
                    }
                    if (tired) {
                        message = "\u6709\u4eba\u75b2\u52b3\u5ea6\u8fc7\u9ad8\uff0c\u8bad\u7ec3\u6beb\u65e0\u6548\u679c\uff01";
                    }
                    messageTimer = 10;
                    trainingDone = true;
                }
                break;

            case TRAIN_PATROL:
                // Patrol walks right to column 8, turns back and walks to column 3. There, three
                // days in four bring a battle of kind -3 that uses up the day; otherwise the gain
                // is applied.
                if (player.facing == DIR_RIGHT) {
                    if (player.tileX < 8) {
                        player.walk(DIR_RIGHT);
                        break;
                    }
                    if (player.tileX == 8) {
                        player.walk(DIR_LEFT);
                    }
                    break;
                }
                if (player.facing == DIR_LEFT) {
                    if (player.tileX > 3) {
                        player.walk(DIR_LEFT);
                        break;
                    }
                    if (player.tileX == 3) {
                        if (Math.abs(random.nextInt() % 4) > 0) {
                            message = "\u524d\u9762\u662f\u4e0d\u662f\u53d1\u751f\u4ec0\u4e48\u4e8b\u4e86?";
                            messageTimer = 10;
                            battleKind = -3;
                            trainingIndex++;
                            startBattle();
                            dayCount++;
                            return;
                        }
                        message = "\u4eca\u5929\u5f88\u592a\u5e73\u561b\u2026.\u4f17\u5144\u5f1f\u7684\u4f53\u529b\u4e0a\u5347\u5c11\u8bb8";
                        for (int i = 0; i < heroes.length; i++) {
                            if (heroes[i].alive) {
                                if (heroes[i].stress > 150) {
                                    tired = true;
                                } else {
                                    heroes[i].endurance -= 1 + random.nextInt() % 2;
                                    if (heroes[i].endurance < 0) {
                                        heroes[i].endurance = 0;
                                    }
                                    heroes[i].maxHp += 2 + random.nextInt() % 2;
                                    if (heroes[i].maxHp > 999) {
                                        heroes[i].maxHp = 999;
                                    }
                                    heroes[i].hp = heroes[i].maxHp;
                                    heroes[i].stress += 5;
                                }
                            }
                        }
                        if (tired) {
                            message = "\u6709\u4eba\u75b2\u52b3\u5ea6\u8fc7\u9ad8\uff0c\u8bad\u7ec3\u6beb\u65e0\u6548\u679c\uff01";
                        }
                        money += 10;
                        messageTimer = 10;
                        trainingDone = true;
                    }
                }
                break;

            case TRAIN_SLEEP:
                if (player.STATE != Unit.STATE_CASTING) {
                    player.startWork(40);
                    break;
                }
                // Rest lowers stress by 80, floored at 0, with no tiredness check.
                if (player.frame <= 0) {
                    message = "\u6062\u590d\u4e86,\u4f17\u5144\u5f1f\u7684\u538b\u529b\u51cf\u8f7b\u4e86";
                    for (int i = 0; i < heroes.length; i++) {
                        if (heroes[i].alive) {
                            heroes[i].stress -= 80;
                            if (heroes[i].stress < 0) {
                                heroes[i].stress = 0;
                            }
                        }
                    }
                    messageTimer = 10;
                    trainingDone = true;
                }
                break;

            case TRAIN_HUNTING:
                if (player.STATE != Unit.STATE_CASTING) {
                    player.startWork(40);
                    break;
                }
                if (player.frame <= 0) {
                    // The roll is 0 to 4. A 0, one day in five, starts a battle of kind -2; a 1
                    // brings nothing; 2 to 4 apply the gain and one money.
                    int roll = Math.abs(random.nextInt() % 5);
                    if (roll == 0) {
                        message = "\u6709\u52a8\u9759\uff0c\u5144\u5f1f\u4eec\u51c6\u5907\u2026?";
                        messageTimer = 10;
                        battleKind = -2;
                        trainingIndex++;
                        startBattle();
                        dayCount++;
                        return;
                    }
                    if (roll != 1) {
                        message = "\u4eca\u5929\u5927\u4e30\u6536\uff0c\u9001\u4e86\u5e08\u7236\u4e0d\u80fd\u5fd8\u4e86\u5a18\u3002\u4f17\u5144\u5f1f\u7684\u8010\u529b\u4e0a\u5347\u5c11\u8bb8";
                        for (int i = 0; i < heroes.length; i++) {
                            if (heroes[i].alive) {
                                if (heroes[i].stress > 150) {
                                    tired = true;
                                } else {
                                    heroes[i].maxHp -= 2 + random.nextInt() % 2;
                                    heroes[i].skillLevels[2] += 5 + random.nextInt() % 2;
                                    if (heroes[i].skillLevels[2] > 999) {
                                        heroes[i].skillLevels[2] = 999;
                                    }
                                    if (heroes[i].maxHp < 0) {
                                        heroes[i].maxHp = 0;
                                    }
                                    heroes[i].hp = heroes[i].maxHp;
                                    heroes[i].endurance += 10 + random.nextInt() % 2;
                                    heroes[i].stress += 10;
                                }
                            }
                        }
                        money++;
                    } else {
                        message = "\u4eca\u5929\u8fd0\u6c14\u4e0d\u597d\uff0c\u4ec0\u4e48\u90fd\u6ca1\u78b0\u5230";
                    }
                    if (tired) {
                        message = "\u6709\u4eba\u75b2\u52b3\u5ea6\u8fc7\u9ad8\uff0c\u8bad\u7ec3\u6beb\u65e0\u6548\u679c\uff01";
                    }
                    messageTimer = 10;
                    trainingDone = true;
                }
                break;

            case TRAIN_HORSE:
                if (player.STATE != Unit.STATE_CASTING) {
                    player.startWork(40);
                }
                if (player.STATE == Unit.STATE_CASTING && player.frame <= 0) {
                    message = "\u4eca\u5929\u641e\u5b9a\u4f60\u5c31\u4e0d\u7528\u626b\u8305\u5395\u2026.\u4f17\u5144\u5f1f\u7684\u4f53\u529b\u3001\u8170\u529b\u4e0a\u5347\u5c11\u8bb8";
                    for (int i = 0; i < heroes.length; i++) {
                        if (heroes[i].alive) {
                            if (heroes[i].stress > 150) {
                                tired = true;
                            } else {
                                heroes[i].strength -= 1 + random.nextInt() % 2;
                                if (heroes[i].strength < 0) {
                                    heroes[i].strength = 0;
                                }
                                heroes[i].maxHp += 1 + random.nextInt() % 2;
                                if (heroes[i].maxHp > 999) {
                                    heroes[i].maxHp = 999;
                                }
                                heroes[i].agility += 5 + random.nextInt() % 2;
                                if (heroes[i].agility > 999) {
                                    heroes[i].agility = 999;
                                }
                                heroes[i].hp = heroes[i].maxHp;
                                heroes[i].stress += 5;
                            }
                        }
                    }
                    if (tired) {
                        message = "\u6709\u4eba\u75b2\u52b3\u5ea6\u8fc7\u9ad8\uff0c\u8bad\u7ec3\u6beb\u65e0\u6548\u679c\uff01";
                    }
                    money += 5;
                    messageTimer = 10;
                    trainingDone = true;
                }
                break;

            case TRAIN_WATER:
                // Water has no work timer, and the gain is applied as soon as the player has
                // walked left to column 4. random.nextInt() % 1 is always 0, so maxHp drops by
                // exactly 2.
                if (player.tileX > 4) {
                    player.walk(DIR_LEFT);
                    break;
                }
                for (int i = 0; i < heroes.length; i++) {
                    if (heroes[i].alive) {
                        if (heroes[i].stress > 150) {
                            tired = true;
                        } else {
                            heroes[i].strength += 3 + random.nextInt() % 2;
                            if (heroes[i].strength > 999) {
                                heroes[i].strength = 999;
                            }
                            heroes[i].maxHp -= 2 + random.nextInt() % 1;
                            if (heroes[i].maxHp < 0) {
                                heroes[i].maxHp = 0;
                            }
                            heroes[i].hp = heroes[i].maxHp;
                            heroes[i].stress += 7;
                        }
                    }
                }
                if (tired) {
                    message = "\u6709\u4eba\u75b2\u52b3\u5ea6\u8fc7\u9ad8\uff0c\u8bad\u7ec3\u6beb\u65e0\u6548\u679c\uff01";
                } else {
                    message = "\u4e0b\u6876\u8be5\u6362\u4eba\u4e86\u5427\u2026\u2026\u4f17\u5144\u5f1f\u7684\u81c2\u529b\u6709\u6240\u4e0a\u5347";
                }
                money++;
                messageTimer = 10;
                trainingDone = true;
                break;

            case TRAIN_WOOD:
                // Wood raises strength by 2 to 4, lowers endurance by 0 to 2 and adds the largest
                // stress of any training, 20, for 2 money.
                if (player.STATE != Unit.STATE_CASTING) {
                    player.startWork(40);
                    break;
                }
                if (player.frame <= 0) {
                    message = "\u4e0d\u4f1a\u7d2f\u5662\uff0c\u771f\u7684\u4e0d\u4f1a\u7d2f\u5662\u2026\u4f17\u5144\u5f1f\u7684\u81c2\u529b\u4e0a\u5347\u5c11\u8bb8";
                    for (int i = 0; i < heroes.length; i++) {
                        if (heroes[i].alive) {
                            if (heroes[i].stress > 150) {
                                tired = true;
                            } else {
                                heroes[i].strength += 3 + random.nextInt() % 2;
                                if (heroes[i].strength > 999) {
                                    heroes[i].strength = 999;
                                }
                                heroes[i].endurance -= 1 + random.nextInt() % 2;
                                if (heroes[i].endurance < 0) {
                                    heroes[i].endurance = 0;
                                }
                                heroes[i].stress += 20;
                            }
                        }
                    }
                    if (tired) {
                        message = "\u6709\u4eba\u75b2\u52b3\u5ea6\u8fc7\u9ad8\uff0c\u8bad\u7ec3\u6beb\u65e0\u6548\u679c\uff01";
                    }
                    money += 2;
                    messageTimer = 10;
                    trainingDone = true;
                }
                break;

            case TRAIN_BREATHING:
                if (player.STATE != Unit.STATE_CASTING) {
                    player.startWork(40);
                    break;
                }
                if (player.frame <= 0) {
                    message = "\u5410\u7eb3\u5b8c\u6bd5\u771f\u662f\u795e\u6e05\u6c14\u723d\uff0c\u4f17\u5144\u5f1f\u7684\u5185\u529b\u4e0a\u5347\u5c11\u8bb8";
                    for (int i = 0; i < heroes.length; i++) {
                        if (heroes[i].alive) {
                            if (heroes[i].stress > 150) {
                                tired = true;
                            } else {
                                // Breathing raises maxMp by 4 to 6, refills MP, and lowers stress
                                // by one instead of raising it.
                                heroes[i].maxMp += 5 + random.nextInt() % 2;
                                if (heroes[i].maxMp > 999) {
                                    heroes[i].maxMp = 999;
                                }
                                heroes[i].mp = heroes[i].maxMp;
                                heroes[i].stress--;
                            }
                        }
                    }
                    if (tired) {
                        message = "\u6709\u4eba\u75b2\u52b3\u5ea6\u8fc7\u9ad8\uff0c\u8bad\u7ec3\u6beb\u65e0\u6548\u679c\uff01";
                    }
                    messageTimer = 10;
                    trainingDone = true;
                }
                break;

            case TRAIN_KUNGFU:
                if (player.STATE != Unit.STATE_CASTING) {
                    player.startWork(40);
                    break;
                }
                if (player.frame <= 0) {
                    message = "\u6211\u6253...\u6211\u6253\u2026\u4f17\u5144\u5f1f\u7684\u529f\u592b\u3001\u8010\u529b\u4e0a\u5347\u5c11\u8bb8";
                    for (int i = 0; i < heroes.length; i++) {
                        if (heroes[i].alive) {
                            if (heroes[i].stress > 150) {
                                tired = true;
                            } else {
                                // Kung fu trades 1 to 3 strength and maxMp for weapon skill, the
                                // first skill's level and endurance, with 15 stress.
                                heroes[i].strength -= 2 + random.nextInt() % 2;
                                heroes[i].weaponSkill += 5 + random.nextInt() % 2;
                                if (heroes[i].weaponSkill > 999) {
                                    heroes[i].weaponSkill = 999;
                                }
                                heroes[i].skillLevels[0] += 5 + random.nextInt() % 2;
                                if (heroes[i].skillLevels[0] > 999) {
                                    heroes[i].skillLevels[0] = 999;
                                }
                                if (heroes[i].strength < 0) {
                                    heroes[i].strength = 0;
                                }
                                heroes[i].endurance += 2 + random.nextInt() % 2;
                                if (heroes[i].endurance > 999) {
                                    heroes[i].endurance = 999;
                                }
                                heroes[i].maxMp -= 2 + random.nextInt() % 2;
                                if (heroes[i].maxMp < 0) {
                                    heroes[i].maxMp = 0;
                                }
                                heroes[i].mp = heroes[i].maxMp;
                                heroes[i].stress += 15;
                            }
                        }
                    }
                    if (tired) {
                        message = "\u6709\u4eba\u75b2\u52b3\u5ea6\u8fc7\u9ad8\uff0c\u8bad\u7ec3\u6beb\u65e0\u6548\u679c\uff01";
                    }
                    messageTimer = 10;
                    trainingDone = true;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Points the camera at (x, y), given in pixels or, with inTiles, as a cell whose centre is
     * used. It clamps so no space beyond the map shows, then recomputes the visible cell range.
     * With a 176-px-wide screen and a 500-px map, x = 100 gives cameraX = 88 - 100 = -12,
     * firstColumn 0 and lastColumn (176 + 12 + 24) / 25 = 8.
     */
    boolean centerCamera(int x, int y, boolean force, boolean inTiles) {
        if (inTiles) {
            x = x * TILE_SIZE + 12;
            y = y * TILE_SIZE + 12;
        }
        int oldX = cameraX;
        int oldY = cameraY;
        cameraX = (GameController.SCREEN_WIDTH >> 1) - x;
        if (cameraX > 0) {
            cameraX = 0;
        }
        if (GameController.SCREEN_WIDTH - cameraX > mapPixelWidth) {
            cameraX = GameController.SCREEN_WIDTH - mapPixelWidth;
        }
        cameraY = (VIEW_HEIGHT >> 1) - y;
        if (cameraY > 0) {
            cameraY = 0;
        }
        if (VIEW_HEIGHT - cameraY > mapPixelHeight) {
            cameraY = VIEW_HEIGHT - mapPixelHeight;
        }
        if (!force && oldX == cameraY && oldY == cameraY) {
            return false;
        }
        // -cameraX / TILE_SIZE is the first cell at least partly visible, and adding TILE_SIZE - 1
        // rounds the last one up.
        firstColumn = -cameraX / TILE_SIZE;
        lastColumn = (GameController.SCREEN_WIDTH - cameraX + TILE_SIZE - 1) / TILE_SIZE;
        if (lastColumn > mapTiles.length) {
            lastColumn = mapTiles.length;
        }
        firstRow = -cameraY / TILE_SIZE;
        lastRow = (VIEW_HEIGHT - cameraY + TILE_SIZE - 1) / TILE_SIZE;
        if (lastRow > mapTiles.length) {
            lastRow = mapTiles.length;
        }
        return true;
    }

    /**
     * Sets up a battle from battleKind. It saves the player's tile, chooses allies among heroes,
     * loads the battle map, spawns enemies with stage-scaled random statistics, fills unitMap and
     * opens the pre-battle talk. The state becomes STATE_BATTLE_TALK even if setup threw.
     */
    void startBattle() {
        savedX = player.tileX;
        savedY = player.tileY;
        allies = null;
        startWipe();
        battleWon = false;
        playerTurn = true;
        effectDelay = 0;
        targetUnit = null;
        // Random fights take the first four heroes before stage 3 and all five afterwards. Kinds 1
        // and 3 take four, and kind 2 sends the player alone.
        if (battleKind < 0) {
            if (stage < 3) {
                allies = new Unit[4];
                for (int i = 0; i < allies.length; i++) {
                    allies[i] = heroes[i];
                }

            } else {
                allies = new Unit[5];
                for (int i = 0; i < allies.length; i++) {
                    allies[i] = heroes[i];
                }

            }
        } else if (battleKind == 1 || battleKind == 3) {
            allies = new Unit[4];
            for (int i = 0; i < allies.length; i++) {
                allies[i] = heroes[i];
            }

        } else if (battleKind == 2) {
            allies = new Unit[1];
            allies[0] = player;
        }
        try {
            player.frame = 0;
            int snakes = 0;
            int bandits = 0;
            int bosses = 0;
            int boars = 0;
            // Kinds -1, -2 and 1 field 5 to 7 of the first monster group and 3 or 4 of the second.
            // Kinds -3 and 3 field 3 or 4 of the third group. Kind 1 adds a boss, kind 3 uses
            // heroes[4] as its last enemy, and kind 2 fights three heroes.
            if (battleKind == -1 || battleKind == -2 || battleKind == 1) {
                snakes = 5 + Math.abs(random.nextInt() % 3);
                boars = 3 + Math.abs(random.nextInt() % 2);
            }
            if (battleKind == -3 || battleKind == 3) {
                bandits = 3 + Math.abs(random.nextInt() % 2);
            }
            if (battleKind == 1) {
                bosses = 1;
            } else if (battleKind == 2) {
                bosses = 3;
            } else if (battleKind == 3) {
                bosses = 1;
            }
            if (battleKind > 0) {
                loadMap(stage + 1);
            } else {
                loadMap(1);
            }
            unitMap = null;
            unitMap = new byte[mapTiles.length][mapTiles[0].length];
            mapPixelWidth = TILE_SIZE * mapTiles.length;
            mapPixelHeight = TILE_SIZE * mapTiles.length;
            activeUnit = null;
            enemies = null;
            int total = snakes + boars + bandits + bosses;
            enemies = new Unit[total];
            for (int i = 0; i < snakes; i++) {
                enemies[i] = new Unit(this, "\u87d2\u86c7", UNIT_MONSTER);
                enemies[i].setTile(mapTiles[0].length - 8, i + 5);
                // Statistics are a stage-based base plus a signed random spread. At stage 1 the
                // first group gets 71 to 129 HP, because random.nextInt() % 30 lies in -29..29.
                enemies[i].hp = enemies[i].maxHp = stage * 100 + random.nextInt() % 30;
                enemies[i].spriteOffsetX = 56;
                enemies[i].spriteOffsetY = 88;
                enemies[i].range = 6;
                enemies[i].strength = stage * 30 + random.nextInt() % 10;
                enemies[i].endurance = stage * 10 + random.nextInt() % 5;
                enemies[i].agility = stage * 80 + random.nextInt() % 5;
                enemies[i].enemy = true;
                enemies[i].shielded = true;
                unitMap[i + 5][mapTiles[0].length - 8] = (byte) ((i + 1) * -1);
            }

            for (int i = snakes; i < snakes + boars; i++) {
                enemies[i] = new Unit(this, "\u91ce\u732a", UNIT_MONSTER);
                if (battleKind < 0) {
                    enemies[i].setTile(i - snakes + 4, 9);
                } else if (battleKind == 1) {
                    enemies[i].setTile(i - snakes + 7, 10);
                }
                enemies[i].hp = enemies[i].maxHp = stage * 150 + random.nextInt() % 20;
                enemies[i].spriteOffsetX = 79;
                enemies[i].spriteOffsetY = 105;
                enemies[i].range = 4;
                enemies[i].strength = stage * 50 + random.nextInt() % 10;
                enemies[i].endurance = stage * 30 + random.nextInt() % 5;
                enemies[i].agility = stage * 20 + random.nextInt() % 5;
                enemies[i].enemy = true;
                enemies[i].mirrored = true;
                if (battleKind < 0) {
                    unitMap[9][i - snakes + 4] = (byte) ((i + 1) * -1);
                } else {
                    unitMap[10][i - snakes + 7] = (byte) ((i + 1) * -1);
                }
            }

            for (int i = snakes + boars; i < snakes + boars + bandits; i++) {
                enemies[i] = new Unit(this, "\u5f3a\u76d7", WEAPON_BLADE);
                enemies[i].equipWeapon(items[7]);
                enemies[i].setTile(4, i + 5);
                enemies[i].hp = enemies[i].maxHp = stage * 120 + random.nextInt() % 20;
                enemies[i].spriteOffsetX = 0;
                enemies[i].spriteOffsetY = 0;
                enemies[i].range = 5;
                enemies[i].strength = stage * 10 + random.nextInt() % 10;
                enemies[i].endurance = stage * 30 + random.nextInt() % 5;
                enemies[i].agility = stage * 30 + random.nextInt() % 5;
                enemies[i].enemy = true;
                unitMap[i + 5][4] = (byte) ((i + 1) * -1);
            }

            if (battleKind == 1) {
                enemies[total - 1] = new Unit(this, "\u86c7\u738b", UNIT_MONSTER);
                enemies[total - 1].setTile(mapTiles[0].length - 2, 10);
                enemies[total - 1].maxHp = 200;
                enemies[total - 1].hp = 200;
                enemies[total - 1].spriteOffsetX = 56;
                enemies[total - 1].spriteOffsetY = 88;
                enemies[total - 1].range = 6;
                enemies[total - 1].strength = 100;
                enemies[total - 1].endurance = 50;
                enemies[total - 1].agility = 70;
                enemies[total - 1].enemy = true;
                enemies[total - 1].shielded = true;
                unitMap[10][mapTiles[0].length - 2] = (byte) (total * -1);
            } else if (battleKind == 2) {
                // the leader fights his own sworn brothers
                for (int i = 0; i < 3; i++) {
                    enemies[i] = heroes[i + 1];
                    // These Unit objects stay in heroes, so update clears their enemy flag again
                    // when the battle is won.
                    enemies[i].enemy = true;
                    enemies[i].setTile(i * 2 + 7, 5);
                    unitMap[5][i * 2 + 7] = (byte) ((i + 1) * -1);
                }

            } else if (battleKind == 3) {
                enemies[total - 1] = heroes[4];
                enemies[total - 1].setTile(mapTiles[0].length - 1, 10);
                enemies[total - 1].alive = true;
                enemies[total - 1].enemy = true;
                unitMap[10][mapTiles[0].length - 1] = (byte) (total * -1);
            }
            // Allies line up in column 1 from row 2 downward, facing right, with their turn and
            // animation state reset. The player, allies[0], takes (1, 2), where the cursor starts.
            for (int i = 0; i < allies.length; i++) {
                allies[i].setTile(1, i + 2);
                allies[i].facing = DIR_RIGHT;
                allies[i].acted = false;
                allies[i].STATE = Unit.STATE_IDLE;
                allies[i].frame = 0;
                unitMap[i + 2][1] = (byte) (i + 1);
            }

            cursorX = player.tileX;
            cursorY = player.tileY;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        state = STATE_BATTLE_TALK;
    }

    /**
     * Enters the training in schedule[trainingIndex] by making its code the state and placing the
     * player on that training's start tile; patrol, hunting and water also start a walk. An empty
     * slot holds 0, which is STATE_WALK.
     */
    void startTraining() {
        state = schedule[trainingIndex];
        player.STATE = Unit.STATE_IDLE;
        switch (state) {
            case TRAIN_ARCHERY:
                player.setTile(5, 7);
                break;

            case TRAIN_PLANTING:
                player.setTile(9, 7);
                player.frame = 0;
                break;

            case TRAIN_WINDMILL:
                player.setTile(3, 3);
                break;

            case TRAIN_PATROL:
                player.setTile(3, 8);
                player.walk(DIR_RIGHT);
                break;

            case TRAIN_SLEEP:
                player.setTile(2, 4);
                break;

            case TRAIN_HUNTING:
                player.setTile(3, 8);
                player.walk(DIR_RIGHT);
                break;

            case TRAIN_HORSE:
                player.setTile(5, 5);
                break;

            case TRAIN_WATER:
                player.setTile(6, 3);
                player.walk(DIR_LEFT);
                break;

            case TRAIN_WOOD:
                player.setTile(4, 4);
                break;

            case TRAIN_BREATHING:
                player.setTile(2, 4);
                break;

            case TRAIN_KUNGFU:
                player.setTile(5, 6);
                break;

            default:
                break;
        }
    }

    /**
     * Stops the key repeat that update performs from heldKey.
     */
    void releaseKey() {
        heldKey = -1;
    }

    /**
     * Moves heroIndex to the previous or next living hero, wrapping around, and resets menuIndex.
     * It does nothing in battle, where the screens show activeUnit.
     */
    void switchHero(boolean previous) {
        if (inBattle) {
            return;
        }
        if (previous) {
            heroIndex--;
            if (heroIndex < 0) {
                heroIndex = heroes.length - 1;
            }
            while (!heroes[heroIndex].alive) {
                heroIndex--;
                if (heroIndex < 0) {
                    heroIndex = heroes.length - 1;
                }
            }
        } else {
            heroIndex++;
            if (heroIndex >= heroes.length) {
                heroIndex = 0;
            }
            while (!heroes[heroIndex].alive) {
                heroIndex++;
                if (heroIndex >= heroes.length) {
                    heroIndex = 0;
                }
            }
        }
        menuIndex = 0;
    }

    /**
     * Starts a wipe, choosing its orientation from the parity of a random int, with negative odd
     * values counted as odd. It starts at the full screen size along that axis, so the screen
     * begins fully covered.
     */
    void startWipe() {
        if (random.nextInt() % 2 == 0) {
            verticalWipe = true;
            wipeSize = GameController.SCREEN_WIDTH;
        } else {
            verticalWipe = false;
            wipeSize = GameController.SCREEN_HEIGHT;
        }
    }

    /**
     * Applies visibleItems[selection] to the chosen hero outside battle, or to targetUnit inside
     * it, and uses one up. Returns false with a message if a weapon does not fit the unit's
     * weaponType or none is held. Equipping over existing gear rewrites the equipped ItemInfo in
     * place and returns one of the old kind to the bag. HP and MP items set a capped goal, and the
     * stress item clears stress.
     */
    boolean useItem() {
        Unit unit;
        if (!inBattle) {
            unit = heroes[heroIndex];
        } else {
            unit = targetUnit;
        }
        ItemInfo item = visibleItems[selection];
        // types below ITEM_ARMOR are weapons for the matching weapon type
        if (item.type < ITEM_ARMOR && item.type != unit.weaponType) {
            message = (new StringBuffer()).append(unit.name).append("\u4e0d\u80fd\u88c5\u5907\u6b64\u6b66\u5668\uff01").toString();
            messageTimer = 10;
            return false;
        }
        if (item.level <= 0) {
            message = "\u6b64\u9053\u5177\u6ca1\u6709\u4e86\uff01";
            messageTimer = 10;
            return false;
        }
        if (item.type < ITEM_ARMOR) {
            if (unit.weapon == null) {
                unit.equipWeapon(items[item.category]);
            } else {
                unit.weapon.type = item.type;
                unit.weapon.amount = item.amount;
                unit.weapon.name = item.name;
                // Swapping a category-6 weapon for item 5 raises items[6].level by one here, and
                // the code below lowers items[5].level by one.
                items[unit.weapon.category].level++;
                unit.weapon.category = item.category;
            }
            message = (new StringBuffer()).append(unit.name).append("\u88c5\u5907\u4e86").append(unit.weapon.name).toString();
            messageTimer = 10;
        } else if (item.type == ITEM_ARMOR) {
            if (unit.armor == null) {
                unit.setSubStats(items[item.category]);
            } else {
                unit.armor.type = item.type;
                unit.armor.amount = item.amount;
                unit.armor.name = item.name;
                items[unit.armor.category].level++;
                unit.armor.category = item.category;
            }
            message = (new StringBuffer()).append(unit.name).append("\u88c5\u5907\u4e86").append(unit.armor.name).toString();
            messageTimer = 10;
        } else if (item.type == ITEM_HP) {
            if (unit.hp <= unit.maxHp) {
                targetHp = unit.hp + item.amount;
                if (targetHp > unit.maxHp) {
                    targetHp = unit.maxHp;
                }
            }
        } else if (item.type == ITEM_MP) {
            if (unit.mp <= unit.maxMp) {
                targetMp = unit.mp + item.amount;
                if (targetMp > unit.maxMp) {
                    targetMp = unit.maxMp;
                }
            }
        } else if (item.type == ITEM_STRESS) {
            unit.stress = 0;
        }
        item.level--;
        if (item.level < 0) {
            item.level = 0;
        }
        return true;
    }

    /**
     * Writes the game in the order load reads it: counters, schedule, every hero and every item,
     * then, for a battle in progress, unitMap, battleKind, allies, enemies and the cursor. Each
     * ally is one of the heroes, so its data is written twice.
     */
    void save(DataOutputStream stream) {
        try {
            stream.writeInt(dayCount);
            stream.writeInt(merit);
            stream.writeInt(money);
            stream.writeByte(stage);
            stream.writeInt(savedX);
            stream.writeInt(savedY);
            stream.writeInt(trainingIndex);
            for (int i = 0; i < schedule.length; i++) {
                stream.writeByte(schedule[i]);
            }

            for (int i = 0; i < heroes.length; i++) {
                heroes[i].save(stream);
            }

            for (int i = 0; i < items.length; i++) {
                stream.writeByte(items[i].category);
                stream.writeByte(items[i].type);
                stream.writeUTF(items[i].name);
                stream.writeInt(items[i].amount);
                stream.writeByte(items[i].level);
            }

            stream.writeBoolean(inBattle);
            if (inBattle) {
                stream.writeByte(unitMap.length);
                for (int row = 0; row < unitMap.length; row++) {
                    stream.writeByte(unitMap[row].length);
                    for (int column = 0; column < unitMap[row].length; column++) {
                        stream.writeByte(unitMap[row][column]);
                    }

                }

                stream.writeByte(battleKind);
                stream.writeByte(allies.length);
                for (int i = 0; i < allies.length; i++) {
                    allies[i].save(stream);
                }

                stream.writeByte(enemies.length);
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i].save(stream);
                }

                stream.writeInt(cursorX);
                stream.writeInt(cursorY);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

}
