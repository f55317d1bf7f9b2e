/*
 * Plays whole battles through the headless phone that Phone boots once and shares: each test
 * resets with newGame, reaches a fight through encounter() or through the master's challenge, then
 * presses keys and waits on scene fields. Asserts check scene.state against the game's screen
 * numbers, for example -10 for the battle cursor and -21 once every enemy is down. Private fields
 * such as message and merit go through Phone's reflective get and set. Moves, kills and turn
 * changes play out over ticks, so results are awaited rather than read at once.
 */
package JalbeZo;

import static JalbeZo.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 10 to 12 and 14's battle, played from a random encounter or the master's challenge. */
public class BattleTest
{
    /** Walks into the encounter above tile (5,1) and reads the talk and the goals. */
    static void encounter() throws Exception
    {
        // A fresh game before the player is moved keeps each battle independent of what earlier
        // tests left in the one shared scene.
        newGame();
        scene.player.setTile(5, 2);
        // Holding UP from (5,2) walks into the encounter; the wait also needs the wipe to finish,
        // so the OK presses that follow reach the battle talk and not the transition.
        hold(UP, "encounter", () -> scene.state == -22 && scene.wipeSize <= 0);
        // The two OK presses step through the talk and the goals; after them the scene must be on
        // the battle cursor.
        key(OK);
        key(OK);
        assertEquals("battle cursor", -10, scene.state);
        assertTrue(scene.inBattle);
    }

    /**
     * Ends a battle without fighting by marking every enemy dead; the scene's own loop must
     * notice, so the test waits up to Phone's 30 seconds for state -21.
     */
    static void killEnemies() throws Exception
    {
        for (int i = 0; i < scene.enemies.length; i++)
        {
            scene.enemies[i].alive = false;
        }
        await("victory", () -> scene.state == -21);
    }

    @Test
    public void moveThenAttackKillsForMeritAndMoney() throws Exception
    {
        encounter();
        Unit hero = scene.player;
        Unit foe = scene.enemies[0];
        // The enemy is moved by hand to (3,2), right of the tile beside the hero: its old unitMap
        // cell is cleared and the new one gets -1, since move ranges read unitMap codes and a
        // stale cell would still block its old tile.
        scene.unitMap[foe.tileY][foe.tileX] = 0;
        foe.setTile(3, 2);
        scene.unitMap[2][3] = -1;
        // With hp 1 one hit kills; agility 1000 is far over twice any foe's, which the rules tests
        // show always hits, so the kill cannot be dodged.
        foe.hp = 1;
        hero.agility = 1000;
        key(OK);
        assertEquals("action menu", -11, scene.state);
        key(OK);
        assertEquals("move range", -12, scene.state);
        // moveArea is indexed [y][x]; (2,2) is inside the range while (3,2), now holding the
        // enemy, stays 0.
        assertTrue(scene.moveArea[2][2] > 0);
        assertEquals("the enemy blocks his way", 0, scene.moveArea[2][3]);
        // The hero stands at (1,2), so RIGHT puts the cursor on (2,2), beside the enemy at (3,2).
        key(RIGHT);
        key(OK);
        // The walk is animated over ticks, so the test waits for the after-move menu, state -14,
        // instead of checking at once.
        await("after-move menu", () -> scene.state == -14);
        assertEquals(2, hero.tileX);
        assertEquals("an enemy is beside him: attack first", 0, scene.menuIndex);
        key(OK);
        assertEquals("the cursor jumps to the enemy", 3, scene.cursorX);
        key(OK);
        // The kill message and the rewards appear only after the attack plays out; message is
        // private and read by reflection.
        await("the kill", () -> String.valueOf(get(scene, "message")).startsWith("杀死蟒蛇"));
        assertFalse(foe.alive);
        assertEquals(30, get(scene, "merit"));
        // From the new game's 300 money, this kill adds 40.
        assertEquals(340, scene.money);
        await("his turn is done", () -> hero.acted);
        // Code 1 is the first ally, the hero; his cell moved from (1,2) to (2,2), and the old one
        // is left empty.
        assertEquals("he stands on his new tile", 1, scene.unitMap[2][2]);
        assertEquals(0, scene.unitMap[2][1]);
    }

    @Test
    public void skillNeedsMpHealsAllyThenRestAndTurnMenu() throws Exception
    {
        encounter();
        Unit hero = scene.player;
        Unit ally = scene.allies[1];
        // With mp 0 the first skill is refused with 内力不足！, which the next asserts check before mp
        // is given back.
        hero.mp = 0;
        key(OK);
        // Three DOWNs move the action menu to its fourth row, which opens the skill list, state
        // 21.
        key(DOWN);
        key(DOWN);
        key(DOWN);
        key(OK);
        assertEquals("skills", 21, scene.state);
        key(OK);
        assertEquals("内力不足！", get(scene, "message"));
        hero.mp = 30;
        // answer waits until the refusal message is gone, so this DOWN moves the skill cursor
        // rather than landing while the message shows.
        answer(DOWN);
        key(DOWN);
        key(OK);
        assertEquals("pick an ally", -16, scene.state);
        // The ally's hp is lowered only now, after the skill is picked and before it lands, so the
        // heal from 10 to at least 60 is measured on this cast.
        ally.hp = 10;
        key(DOWN);
        key(OK);
        await("healed", () -> ally.hp >= 60);
        // 30 mp before the cast and 10 after: the heal costs 20.
        assertEquals(10, hero.mp);
        assertTrue(hero.acted);
        assertSame("the next ally", ally, scene.activeUnit);
        // The second ally's action menu opens; UP wraps to its last row, 休息, and choosing it ends
        // that ally's turn.
        key(OK);
        key(UP);
        key(OK);
        assertTrue("休息", ally.acted);
        // RIGHT moves the battle cursor off the units, and OK there opens the turn menu, state
        // -18.
        key(RIGHT);
        key(OK);
        assertEquals("turn menu", -18, scene.state);
        // The second row of the turn menu saves, which writes one record to the YFS record store.
        key(DOWN);
        key(OK);
        RecordStore store = RecordStore.openRecordStore("YFS", false);
        assertEquals("保存进度", 1, store.getNumRecords());
        store.closeRecordStore();
        // OK clears the save message, and the third row, 退出, leaves the battle for the title
        // screen, state 21.
        key(OK);
        key(DOWN);
        key(DOWN);
        key(OK);
        await("退出 to the title", () -> state() == 21);
    }

    @Test
    public void endTurnLetsEveryEnemyActThenThePlayer() throws Exception
    {
        encounter();
        // Enemy columns are kept so that after the enemy turn at least one move can be seen.
        int[] startX = new int[scene.enemies.length];
        for (int i = 0; i < startX.length; i++)
        {
            startX[i] = scene.enemies[i].tileX;
        }
        // RIGHT and OK open the turn menu, and its first row ends the player's turn.
        key(RIGHT);
        key(OK);
        key(OK);
        assertEquals("敌方行动！", get(scene, "message"));
        assertFalse(scene.playerTurn);
        // Enemies act one after another over ticks; the wait lasts until the turn comes back to
        // the player.
        await("our turn", () -> scene.playerTurn);
        assertEquals("我方行动", get(scene, "message"));
        boolean moved = false;
        for (int i = 0; i < startX.length; i++)
        {
            assertTrue(scene.enemies[i].acted);
            // |= keeps any enemy that changed column, so one mover is enough for the check below.
            moved |= scene.enemies[i].tileX != startX[i];
        }
        assertTrue("enemies approached", moved);
    }

    @Test
    public void victoryReturnsToTheSavedTileRestored() throws Exception
    {
        encounter();
        Unit hero = scene.player;
        // hp 1 shows that winning restores hp to maxHp.
        hero.hp = 1;
        killEnemies();
        key(OK);
        await("walking", () -> scene.state == 0 && !scene.inBattle);
        // Back at (5,1), the encounter's tile, not (5,2) where the walk began.
        assertEquals(5, hero.tileX);
        assertEquals(1, hero.tileY);
        assertEquals(hero.maxHp, hero.hp);
        // 10 rows is the walking map; battle maps here have 13 or 16.
        assertEquals(10, scene.mapTiles.length);
    }

    @Test
    public void challengeWonRaisesTheStageAndEndsTheDemo() throws Exception
    {
        newGame();
        set(scene, "merit", 500);
        // With merit raised to 500, walking UP into the master brings his challenge, state 26.
        hold(UP, "challenge", () -> scene.state == 26);
        key(OK);
        await("talk", () -> scene.wipeSize <= 0);
        key(OK);
        key(OK);
        killEnemies();
        key(OK);
        // Winning the challenge raises the stage to 2 and puts one 沥泉枪 in stock at items[5].
        assertEquals(2, scene.stage);
        assertEquals("a spear for stage 2", 1, scene.items[5].level);
        // indexOf > 0 needs DEMO to appear inside the message, not at its start.
        await("demo end", () -> ((String) get(scene, "message")).indexOf("DEMO") > 0);
        await("title", () -> state() == 21);
    }

    @Test
    public void allAlliesDownIsDefeat() throws Exception
    {
        encounter();
        // Only allies are marked dead; the loop must see that none is left and show the loss
        // message before it goes back to the title.
        for (int i = 0; i < scene.allies.length; i++)
        {
            scene.allies[i].alive = false;
        }
        await("你挂了！", () -> "你挂了！".equals(get(scene, "message")));
        await("title", () -> state() == 21);
    }

    @Test
    public void battleSavedThenLoadedWithItsUnitsAndCursor() throws Exception
    {
        encounter();
        int enemies = scene.enemies.length;
        // hp 7 marks this enemy so the loaded battle can be told apart from a new one.
        scene.enemies[2].hp = 7;
        // RIGHT leaves the cursor at (2,2) for the load to restore; then the turn menu's second
        // row saves, OK clears the message, and its third row quits to the title.
        key(RIGHT);
        key(OK);
        key(DOWN);
        key(OK);
        key(OK);
        key(DOWN);
        key(DOWN);
        key(OK);
        await("title", () -> state() == 21);
        // The title menu's first row loads the record just written.
        pick(0);
        await("battle back", () -> state() == 22 && scene.inBattle && scene.state == -10);
        assertEquals(enemies, scene.enemies.length);
        assertEquals(7, scene.enemies[2].hp);
        assertEquals(2, scene.cursorX);
        assertEquals(2, scene.cursorY);
        // 16 rows confirm that the encounter's battle map was restored, not the walking map.
        assertEquals(16, scene.mapTiles.length);
        // Painting the loaded battle checks that drawing it does not throw.
        screen();
    }
}
