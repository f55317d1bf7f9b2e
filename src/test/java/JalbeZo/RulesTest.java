/*
 * Checks the game's rules by calling GameScene methods directly on a scene that newScene builds
 * for each test; no game loop drives it, so every result can be read right after the call. boot
 * still runs, because the scene is built around Phone's shared controller. dice swaps the scene's
 * Random for one whose nextInt() always gives the same roll, battle starts a battle of a given
 * kind with roll 0, and place moves a unit while keeping unitMap in step with its tile. Later
 * tests cover enemy choices, skill targets, save and load through byte arrays, and image loading
 * through a stream that arrives in small chunks.
 */
package JalbeZo;

import static JalbeZo.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on, on a scene of its own that no loop drives. */
public class RulesTest
{
    /**
     * A new scene for each test, built by freshGame, so values changed in one test never reach
     * another.
     */
    GameScene game;

    @Before
    public void freshGame() throws Exception
    {
        // The scene's constructor takes the controller, which exists only after the phone has
        // started.
        boot();
        game = newScene();
    }

    GameScene newScene() throws Exception
    {
        GameScene scene = new GameScene(Font.getDefaultFont(), controller);
        // newGame fills in the heroes, the items, the schedule and the walking map that the tests
        // read.
        scene.newGame();
        return scene;
    }

    /** Every roll of the dice comes up with this number. */
    void dice(final int roll)
    {
        // Only nextInt() is overridden, so every call to it returns the fixed roll while the rest
        // of Random is left unchanged.
        game.random = new Random()
        {
            public int nextInt()
            {
                return roll;
            }
        };
    }

    void battle(int kind)
    {
        // A roll of 0 makes the battle that startBattle sets up the same on every run.
        dice(0);
        game.battleKind = (byte) kind;
        game.startBattle();
        // inBattle is set by hand; battle-only rules, such as units blocking moves in moveCost,
        // test this flag.
        game.inBattle = true;
    }

    void place(Unit unit, int x, int y, int code)
    {
        // The old cell is cleared before the move, or the unit would also be left standing on its
        // old tile; the code is positive for allies and negative for enemies.
        game.unitMap[unit.tileY][unit.tileX] = 0;
        unit.setTile(x, y);
        game.unitMap[y][x] = (byte) code;
    }

    @Test
    public void damageIsHalfAtEqualAttackAndDefenceCappedAndNeverZero()
    {
        Unit attacker = game.heroes[0];
        Unit target = game.heroes[1];
        game.activeUnit = attacker;
        game.targetUnit = target;
        attacker.weapon = null;
        attacker.strength = 100;
        target.endurance = 100;
        // Equal strength and endurance of 100 give 50 damage, half the attack; targetHp is the
        // target's 100 hp minus that, 50.
        assertEquals(50, game.computeDamage());
        assertEquals(50, game.targetHp);
        attacker.strength = 1200;
        target.endurance = 0;
        // 1200 strength against 0 endurance is capped at 999 damage, and targetHp stops at 0
        // instead of going negative.
        assertEquals(999, game.computeDamage());
        assertEquals(0, game.targetHp);
        attacker.strength = 0;
        target.endurance = 100;
        // With no strength the damage is raised to 1, yet targetHp is still the full 100.
        assertEquals("a hit does at least 1", 1, game.computeDamage());
        assertEquals("but the hp stays", 100, game.targetHp);
    }

    @Test
    public void hitChanceDecidesHitOrDodge()
    {
        Unit attacker = game.heroes[0];
        Unit target = game.heroes[1];
        game.activeUnit = attacker;
        game.targetUnit = target;
        dice(95);
        attacker.agility = 60;
        target.agility = 50;
        // Agility 60 against 50 gives a 92 % chance, and a roll of 95 is above it, so the target
        // dodges.
        attacker.act(10);
        assertEquals("92 % misses a roll of 95", Unit.STATE_DODGED, target.STATE);
        attacker.agility = 101;
        // 101 is over twice the target's 50, so even a roll of 95 lands.
        attacker.act(10);
        assertEquals("over twice the agility always hits", Unit.STATE_DAMAGED, target.STATE);
        // The target's state is reset, or the check below would still see the hit from the call
        // above.
        target.STATE = Unit.STATE_IDLE;
        attacker.agility = 1;
        // Once skillIndex picks a skill, agility 1 still hits.
        game.skillIndex = 0;
        attacker.act(10);
        assertEquals("a skill always hits", Unit.STATE_DAMAGED, target.STATE);
    }

    @Test
    public void stepCostsTerrainObjectsWallsEdgesAndTheOtherSide()
    {
        // The arguments are x, y, a budget, whether terrain is ignored, and whether the mover is
        // an ally; plain ground at (0,0) costs 4.
        assertEquals(4, game.moveCost(0, 0, 5, false, true));
        assertEquals("the wall above the master", -95, game.moveCost(4, 2, 5, false, true));
        assertEquals("off the map", -1, game.moveCost(-1, 2, 5, false, true));
        // With the fourth argument true the wall tile costs like ground, 4, instead of -95.
        assertEquals("ranges ignore terrain", 4, game.moveCost(4, 2, 5, true, true));
        game.mapTiles[0][1] = GameScene.OBJECT_8;
        assertEquals("an object's own cost", 3, game.moveCost(1, 0, 5, false, true));
        game.inBattle = true;
        // An empty unitMap of 10 by 10 replaces the scene's own, so only the two units set here
        // can block.
        game.unitMap = new byte[10][10];
        game.unitMap[0][0] = 1;
        game.unitMap[0][2] = -1;
        // The last argument false checks the step as an enemy would take it, and the ally at (0,0)
        // blocks it; as an ally the same step costs the usual 4.
        assertEquals("an ally blocks enemies", -1, game.moveCost(0, 0, 5, false, false));
        assertEquals(4, game.moveCost(0, 0, 5, false, true));
        // unitMap is [y][x], so the enemy set at [0][2] stands on (2,0).
        assertEquals("an enemy blocks allies", -1, game.moveCost(2, 0, 5, false, true));
    }

    @Test
    public void floodRangeKeepsTheBestBudgetAndStopsAtWalls()
    {
        byte[][] area = new byte[10][10];
        // The start tile gets the budget plus one, 3; each step on this ground lowers the value by
        // 1 and ends at 1.
        game.floodRange(4, 4, 2, area, false, true);
        assertEquals(3, area[4][4]);
        assertEquals(2, area[3][4]);
        assertEquals(1, area[3][5]);
        assertEquals(1, area[4][6]);
        // The wall at (4,2) keeps 0 though it is two steps away, just as (7,4), three steps off,
        // is out of reach.
        assertEquals("the wall", 0, area[2][4]);
        assertEquals("out of reach", 0, area[4][7]);
    }

    @Test
    public void computePathClimbsTheFloodFromTheUnit()
    {
        game.unitMap = new byte[10][10];
        Unit unit = game.player;
        byte[][] area = new byte[10][10];
        game.floodRange(4, 4, 3, area, false, true);
        // With a budget of 3 the path from (4,4) to (6,4) holds three entries, start included,
        // each {x, y, 2}.
        assertTrue(unit.computePath(6, 4, 4, 4, 3, area));
        assertArrayEquals(new byte[][] {{4, 4, 2}, {5, 4, 2}, {6, 4, 2}}, unit.path);
        assertFalse("the same tile", unit.computePath(4, 4, 4, 4, 3, area));
        assertFalse("out of reach", unit.computePath(9, 9, 4, 4, 3, area));
        // A unit at (6,4) makes the target taken, so no path is made even though the flood reaches
        // it.
        game.unitMap[4][6] = -1;
        assertFalse("taken", unit.computePath(6, 4, 4, 4, 3, area));
    }

    @Test
    public void itemPagesStayFullAndMarkTheirEnds()
    {
        // Items 0 to 7 get a stock of 1, so the list has eight entries and pages of five.
        for (int i = 0; i < 8; i++)
        {
            game.items[i].level = 1;
        }
        game.itemScroll = 0;
        game.fillItemList(false);
        game.updateScrollMarks(false);
        assertSame(game.items[4], game.visibleItems[4]);
        assertTrue(game.atListStart);
        assertFalse(game.atListEnd);
        // A scroll of 4 would show only items 4 to 7, so it steps back to 3 to fill the page with
        // items 3 to 7.
        game.itemScroll = 4;
        game.fillItemList(false);
        game.updateScrollMarks(false);
        assertEquals("a short page steps back", 3, game.itemScroll);
        assertSame(game.items[7], game.visibleItems[4]);
        assertFalse(game.atListStart);
        assertTrue(game.atListEnd);
        game.itemScroll = 5;
        // The shop list skips items that have no price, so at scroll 5 the first row is items[10].
        game.fillItemList(true);
        game.updateScrollMarks(true);
        assertSame("the shop skips unpriced items", game.items[10], game.visibleItems[0]);
        assertFalse("亮银甲 is still below", game.atListEnd);
    }

    @Test
    public void shopChecksMoneyAndCapsStockAt99()
    {
        game.itemScroll = 0;
        game.fillItemList(true);
        game.state = GameScene.STATE_SHOP_QUANTITY;
        game.money = 25;
        game.buyCount = 3;
        // 3 at 10 each costs 30, more than the 25 held, so nothing is paid, the stock stays at the
        // new game's 2 and the quantity screen stays open.
        game.confirm();
        assertEquals(25, game.money);
        assertEquals(2, game.items[0].level);
        assertEquals(GameScene.STATE_SHOP_QUANTITY, game.state);
        game.money = 990;
        game.items[0].level = 30;
        game.buyCount = 99;
        // 99 × 10 = 990 is paid even though the stock stops at 99 after 69 more.
        game.confirm();
        assertEquals(99, game.items[0].level);
        assertEquals("the full price is paid", 0, game.money);
        assertEquals(GameScene.STATE_SHOP, game.state);
    }

    /**
     * Puts an item with the given stock in the first visible row, selects that row and returns
     * what useItem reports.
     */
    boolean use(ItemInfo item, int count)
    {
        item.level = (byte) count;
        game.visibleItems[0] = item;
        game.selection = 0;
        return game.useItem();
    }

    @Test
    public void useItemRefusesWrongWeaponsSwapsEquipmentAndRestores()
    {
        Unit hero = game.player;
        ItemInfo[] items = game.items;
        // 岳飞 cannot use a blade, so useItem returns false and the blade stays in stock.
        assertFalse("a blade is not for 岳飞", use(items[7], 1));
        assertEquals(1, items[7].level);
        // Equipping 沥泉枪 takes it from stock and returns the spear he held to items[6].
        assertTrue(use(items[5], 1));
        assertEquals("沥泉枪", hero.weapon.name);
        assertEquals("the old spear comes back", 1, items[6].level);
        assertEquals(0, items[5].level);
        // Equipping items[14] after items[10] sends the armour from items[10] back to stock, so
        // its count is 1 again.
        assertTrue(use(items[10], 1));
        assertTrue(use(items[14], 1));
        assertEquals("锁子连环甲", hero.armor.name);
        assertEquals(80, hero.armor.amount);
        assertEquals(1, items[10].level);
        // 130 hp plus the 馒头 heal is capped at maxHp, 150.
        hero.hp = 130;
        use(items[0], 1);
        assertEquals("hp up to its maximum", 150, game.targetHp);
        hero.mp = 0;
        use(items[1], 1);
        assertEquals(30, game.targetMp);
        hero.stress = 90;
        use(items[4], 1);
        assertEquals(0, hero.stress);
    }

    @Test
    public void trainingPaysOffExceptForTiredHeroesAndHuntingCanMeetBeasts()
    {
        // Roll 0 makes the hunting day meet beasts in the second loop.
        dice(0);
        Unit rested = game.heroes[0];
        Unit tired = game.heroes[1];
        // Stress 151 is high enough that this hero's training gives no gain.
        tired.stress = 151;
        int strength = rested.strength;
        int tiredStrength = tired.strength;
        game.schedule[0] = GameScene.TRAIN_WATER;
        game.schedule[1] = GameScene.TRAIN_HUNTING;
        game.trainingIndex = 0;
        game.startTraining();
        // Each step ticks the player and then the training, the order the game loop would use; the
        // cap of 100 keeps the loop from running forever if training never ends.
        for (int i = 0; i < 100 && !game.trainingDone; i++)
        {
            game.player.update();
            game.updateTraining();
        }
        assertEquals(strength + 3, rested.strength);
        assertEquals(7, rested.stress);
        assertEquals("too tired to gain", tiredStrength, tired.strength);
        // One day of training adds 1 to the new game's 300 money.
        assertEquals(301, game.money);
        for (int i = 0; i < 100 && game.state != GameScene.STATE_BATTLE_TALK; i++)
        {
            game.player.update();
            game.updateTraining();
        }
        // The hunting day, the second in the schedule, starts a battle of kind -2 instead of
        // ending quietly, and dayCount has reached 2.
        assertEquals("a roll of 0 meets beasts", -2, game.battleKind);
        assertEquals(GameScene.STATE_BATTLE_TALK, game.state);
        assertEquals(2, game.dayCount);
    }

    /**
     * Writes the scene's save into memory, so tests need no record store.
     */
    byte[] saved(GameScene scene) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        scene.save(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    GameScene loaded(byte[] data) throws Exception
    {
        // The save is read into a fresh new game, so any field it leaves out would keep the new
        // game's value and show up as a failed assert.
        GameScene scene = newScene();
        scene.load(new DataInputStream(new ByteArrayInputStream(data)));
        return scene;
    }

    @Test
    public void saveThenLoadWalkingAndInBattle() throws Exception
    {
        // Each value differs from what a new game starts with, so only a working load can restore
        // it.
        game.money = 999;
        game.items[2].level = 5;
        game.heroes[2].maxHp = 321;
        game.schedule[3] = 9;
        GameScene copy = loaded(saved(game));
        assertEquals(999, copy.money);
        assertEquals(5, copy.items[2].level);
        assertEquals(321, copy.heroes[2].maxHp);
        assertEquals(9, copy.schedule[3]);
        assertEquals("点钢枪", copy.player.weapon.name);
        assertFalse(copy.inBattle);
        // Kind -1 is the random encounter; after it the save must also carry the units, unitMap
        // and the cursor.
        battle(-1);
        game.cursorX = 3;
        game.enemies[1].hp = 5;
        copy = loaded(saved(game));
        assertTrue(copy.inBattle);
        assertEquals(GameScene.STATE_BATTLE_CURSOR, copy.state);
        assertEquals(game.enemies.length, copy.enemies.length);
        assertEquals(5, copy.enemies[1].hp);
        assertArrayEquals(game.unitMap, copy.unitMap);
        assertEquals(3, copy.cursorX);
        assertEquals(16, copy.mapTiles.length);
        // The allies are loaded as the same objects as the heroes, not copies, so changes in
        // battle reach the heroes.
        assertSame("the allies are the heroes", copy.heroes[1], copy.allies[1]);
    }

    @Test
    public void enemyAttacksTheWeakestAdjacentAlly()
    {
        battle(-3);
        Unit foe = game.enemies[0];
        // The enemy at (2,3) has 岳飞 above it at (2,2) and 汤怀 at (1,3) to its left, where the
        // battle placed allies, so both are beside it.
        place(foe, 2, 3, -1);
        place(game.allies[0], 2, 2, 1);
        game.allies[0].hp = 80;
        game.allies[1].hp = 30;
        game.activeUnit = foe;
        // Of the two allies beside it, the weaker, with 30 hp, is chosen as the target.
        foe.think(8);
        assertSame(game.allies[1], game.targetUnit);
        assertEquals(GameScene.STATE_ATTACKING, game.state);
    }

    @Test
    public void enemyApproachesTheWeakestAllyInReach()
    {
        battle(-3);
        Unit foe = game.enemies[0];
        game.activeUnit = foe;
        // With no ally beside it, the enemy moves; its path ends one step from 王贵, the ally it
        // picks.
        foe.think(8);
        assertEquals(GameScene.STATE_MOVING, game.state);
        byte[] end = foe.path[foe.path.length - 1];
        Unit ally = game.allies[3];
        assertEquals("beside 王贵", 1, Math.abs(end[0] - ally.tileX) + Math.abs(end[1] - ally.tileY));
    }

    @Test
    public void weakEnemyRetreatsFromTheNearestAlly()
    {
        battle(-3);
        Unit foe = game.enemies[0];
        place(foe, 2, 3, -1);
        game.allies[1].hp = 30;
        // At hp 10 the enemy moves away instead of attacking, and its path ends more than one step
        // from 汤怀.
        foe.hp = 10;
        game.activeUnit = foe;
        foe.think(8);
        assertNull("no attack", game.targetUnit);
        byte[] end = foe.path[foe.path.length - 1];
        Unit ally = game.allies[1];
        assertTrue("away from 汤怀", Math.abs(end[0] - ally.tileX) + Math.abs(end[1] - ally.tileY) > 1);
    }

    @Test
    public void lineSkillsStrikeEnemiesAndPassAllies()
    {
        battle(-3);
        Unit tangHuai = game.allies[1];
        place(tangHuai, 5, 5, 2);
        place(game.enemies[0], 6, 5, -1);
        place(game.enemies[1], 4, 5, -2);
        // Aimed at (6,5), east of 汤怀, the skill also finds the enemy west of him at (4,5).
        tangHuai.markSkillTargets(0, new byte[16][16], 6, 5);
        assertSame(game.enemies[0], game.pendingTargets[0]);
        assertSame("回马枪 strikes behind", game.enemies[1], game.pendingTargets[1]);
        place(game.enemies[1], 9, 9, -2);
        place(game.allies[0], 4, 5, 1);
        tangHuai.markSkillTargets(0, new byte[16][16], 6, 5);
        // With an ally on the tile behind, that slot stays empty.
        assertNull("and passes an ally", game.pendingTargets[1]);
        Unit wangGui = game.allies[3];
        place(wangGui, 10, 10, 4);
        place(game.enemies[0], 11, 10, -1);
        place(game.enemies[1], 11, 9, -2);
        place(game.allies[0], 11, 11, 1);
        // For 王贵 aimed at (11,10), the skill also finds the enemy above the target at (11,9) and
        // skips the ally below it at (11,11).
        wangGui.markSkillTargets(0, new byte[16][16], 11, 10);
        assertSame("蚀月斩 strikes beside", game.enemies[1], game.pendingTargets[1]);
        assertNull("and passes an ally", game.pendingTargets[2]);
    }

    @Test
    public void itemsAndTheEnemyTurnForgetTheLastSkill() throws Exception
    {
        battle(-3);
        Unit yueFei = game.allies[0];
        Unit wangGui = game.allies[3];
        game.activeUnit = yueFei;
        // skillIndex is left at 2 while the action menu's third row, items, is picked; the first
        // confirm opens the list and the second takes 馒头.
        game.skillIndex = 2;
        game.state = GameScene.STATE_ACTION_MENU;
        game.menuIndex = 2;
        game.confirm();
        game.confirm();
        game.cursorX = wangGui.tileX;
        game.cursorY = wangGui.tileY;
        game.confirm();
        // 馒头 stock goes from 2 to 1 and 岳飞's mp stays full, so the item was used and no skill cost
        // was paid.
        assertEquals("馒头 used, not 气疗术", 1, game.items[0].level);
        assertEquals(yueFei.maxMp, yueFei.mp);
        for (Unit ally : game.allies)
        {
            ally.acted = true;
        }
        // With every ally done, one update ends the player's turn; skillIndex is set to 1 first to
        // show the enemy turn clears it.
        game.skillIndex = 1;
        game.state = GameScene.STATE_BATTLE_CURSOR;
        game.targetHp = -1;
        game.update(controller);
        assertFalse(game.playerTurn);
        game.activeUnit = game.enemies[0];
        game.targetUnit = yueFei;
        yueFei.agility = 999;
        dice(95);
        game.enemies[0].act(10);
        // Agility 999 against a roll of 95 dodges, which a skill never allows, so the enemy's
        // attack was a plain one.
        assertEquals("the enemy's plain attack can miss", Unit.STATE_DODGED, yueFei.STATE);
    }

    @Test
    public void theUnitBesideTheActiveOneIsFoundUpToTheMapsEdge()
    {
        battle(-3);
        Unit foe = game.enemies[0];
        // (15,15) is the corner of the 16 by 16 battle map, and the ally to its left at (14,15) is
        // still found.
        place(foe, 15, 15, -1);
        place(game.allies[0], 14, 15, 1);
        game.activeUnit = foe;
        assertSame(game.allies[0], game.findAdjacentUnit());
    }

    /** Loaded by a class loader whose resources come a few bytes at a time. */
    public static class Owner
    {
    }

    @Test
    public void packedImagesLoadFromAStreamThatComesInChunks() throws Exception
    {
        final ClassLoader parent = RulesTest.class.getClassLoader();
        // A null parent means Owner is not found through the usual loader; findClass here defines
        // it, so its class loader is this one.
        ClassLoader chunks = new ClassLoader(null)
        {
            protected Class<?> findClass(String name)
            {
                try
                {
                    // The class bytes come from the test's own loader in one read.
                    byte[] code = parent.getResourceAsStream(name.replace('.', '/') + ".class").readAllBytes();
                    return defineClass(name, code, 0, code.length);
                }
                catch (IOException exc)
                {
                    throw new IllegalStateException(exc);
                }
            }

            public InputStream getResourceAsStream(String name)
            {
                return new FilterInputStream(parent.getResourceAsStream(name))
                {
                    public int read(byte[] data, int offset, int length) throws IOException
                    {
                        // Each bulk read returns at most 7 bytes, so the image loader must keep
                        // reading until it has the whole resource.
                        return super.read(data, offset, Math.min(length, 7));
                    }
                };
            }
        };
        Object owner = chunks.loadClass(Owner.class.getName()).getConstructor().newInstance();
        // The image must still load in full from the 7-byte reads.
        assertNotNull(GameController.loadImage(9, owner));
    }
}
