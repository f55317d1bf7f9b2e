/*
 * Plays walking-mode jobs through the phone Phone shares, each test from a new game or the title:
 * moving and the camera, the game menu, the shop, the master's training and challenge, random
 * encounters, save and load, the credits, the help form and pausing. Keys go to the controller as
 * the phone would send them; results animated over ticks are awaited, and private fields are read
 * or set by reflection. Save and load go through the YFS record store, which Phone keeps in
 * memory.
 */
package JalbeZo;

import static JalbeZo.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 3 to 9 and 13 to 16 and 18, played from a new game. */
public class WalkingTest
{
    @Test
    public void newGameShowsStoryThenWalkingMap() throws Exception
    {
        title();
        pick(1);
        // The title's second row shows the story first, state 2; a key cuts its timer, then
        // walking begins.
        assertEquals("story screen", 2, state());
        key(UP);
        assertTrue("a key shortens the story", (Byte) get(controller, "splashTimer") <= 1);
        await("walking", () -> state() == 22);
        Unit player = scene.player;
        assertEquals(0, scene.state);
        // A new game puts the player at (4,4) with 300 money, five heroes of whom the fifth is not
        // yet alive, and the 10-row walking map.
        assertEquals(4, player.tileX);
        assertEquals(4, player.tileY);
        assertEquals(300, scene.money);
        assertEquals(5, scene.heroes.length);
        assertTrue(scene.heroes[3].alive);
        assertFalse("the fifth hero is not yet alive", scene.heroes[4].alive);
        assertEquals(10, scene.mapTiles.length);
    }

    @Test
    public void heldKeyWalksCameraFollowsEdgeStops() throws Exception
    {
        newGame();
        Unit player = scene.player;
        // Holding RIGHT walks until pixelX reaches 160; the camera then has a negative offset to
        // keep him in view.
        hold(RIGHT, "walked right", () -> player.pixelX >= 160);
        assertTrue("the camera follows", scene.cameraX < 0);
        int x = player.pixelX;
        Thread.sleep(200);
        assertEquals("released: he stops", x, player.pixelX);
        // At the left edge a further held LEFT leaves him at 0, and the camera returns to 0.
        hold(LEFT, "the map's left edge", () -> player.pixelX == 0);
        controller.keyPressed(LEFT);
        Thread.sleep(200);
        controller.keyReleased(LEFT);
        assertEquals("the edge stops him", 0, player.pixelX);
        assertEquals(0, scene.cameraX);
        assertEquals("merit counter drawn", 0xFFFFFF, pixel(screen(), 32, 5));
    }

    @Test
    public void gameMenuStatusSkillsAndItems() throws Exception
    {
        newGame();
        // The spear and the blade are put in stock, and hp is cut to 100 so that a heal shows.
        scene.items[5].level = 1;
        scene.items[7].level = 1;
        scene.player.hp = 100;
        // BACK while walking opens the game menu, state 1; its rows lead to status, skills and
        // items.
        key(BACK);
        assertEquals("game menu", 1, scene.state);
        key(OK);
        assertEquals("status", 20, scene.state);
        key(RIGHT);
        assertEquals("next hero", 1, scene.heroIndex);
        assertEquals("status page drawn", 0x523010, pixel(screen(), 100, 190));
        key(BACK);
        key(DOWN);
        key(OK);
        assertEquals("skills", 21, scene.state);
        screen();
        key(BACK);
        key(DOWN);
        key(OK);
        assertEquals("items", 22, scene.state);
        key(OK);
        assertEquals("choose a hero", 19, scene.state);
        key(OK);
        // The first item, 馒头, heals the chosen hero to 150 and its stock drops from 2 to 1.
        await("馒头 heals", () -> scene.player.hp == 150);
        assertEquals(1, scene.items[0].level);
        key(BACK);
        key(DOWN);
        key(OK);
        key(OK);
        assertEquals("沥泉枪", scene.player.weapon.name);
        assertEquals("the old spear returns to stock", 1, scene.items[6].level);
        // answer waits until the equip message is gone, so the presses after it move the list and
        // do not land on the message.
        answer(BACK);
        key(DOWN);
        key(OK);
        key(OK);
        // The blade is refused for 岳飞 and its stock of 1 stays.
        assertEquals("岳飞不能装备此武器！", get(scene, "message"));
        assertEquals(1, scene.items[7].level);
    }

    @Test
    public void shopBuysAndRefusesWhenShort() throws Exception
    {
        newGame();
        // From (7,6) walking UP reaches the shop, state 23.
        scene.player.setTile(7, 6);
        hold(UP, "shop", () -> scene.state == 23);
        key(OK);
        assertEquals("quantity", 24, scene.state);
        // Two UPs raise the quantity to 3; at 10 each 300 money drops to 270 and 馒头 stock goes
        // from 2 to 5.
        key(UP);
        key(UP);
        key(OK);
        assertEquals(270, scene.money);
        assertEquals(5, scene.items[0].level);
        // Each DOWN waits for the last message to clear; four of them reach items[4], which costs
        // more than the 270 left, so it is refused and nothing is paid.
        for (int i = 0; i < 4; i++)
        {
            answer(DOWN);
        }
        key(OK);
        key(OK);
        assertEquals("钱不够了！", get(scene, "message"));
        assertEquals(270, scene.money);
        assertEquals(0, scene.items[4].level);
    }

    @Test
    public void masterRefusesThenTheWeekOfTrainingRuns() throws Exception
    {
        newGame();
        // The plan keeps the days of the last week, across games too.
        java.util.Arrays.fill(scene.schedule, (byte) 0);
        Unit player = scene.player;
        hold(UP, "master", () -> scene.state == 25);
        // The wall above the master stops him at pixelY 76.
        assertEquals("the wall stops him", 76, player.pixelY);
        key(OK);
        assertEquals("training plan", 18, scene.state);
        // Seven DOWNs pick one activity, code 14, and seven OKs put it on every day of the week.
        for (int i = 0; i < 7; i++)
        {
            key(DOWN);
        }
        for (int i = 0; i < 7; i++)
        {
            key(OK);
        }
        // BACK clears the seventh day, then three UPs pick activity 11 for it.
        key(BACK);
        assertEquals("cancel removes the last day", 0, scene.schedule[6]);
        key(UP);
        key(UP);
        key(UP);
        key(OK);
        assertArrayEquals(new byte[] {14, 14, 14, 14, 14, 14, 11}, scene.schedule);
        // OK on the full plan asks yes or no, state -4, and OK agrees, so the week runs.
        key(OK);
        assertEquals("是/否", -4, scene.state);
        int strength = player.strength;
        key(OK);
        await("the week", () -> scene.dayCount == 7 && scene.state == 0);
        assertTrue("carrying water builds strength", player.strength >= strength + 12);
        assertEquals("sleep lifts the stress", 0, player.stress);
        // The week adds 6 to the new game's 300 money.
        assertEquals(306, scene.money);
    }

    @Test
    public void masterChallengeDeclinedThenAccepted() throws Exception
    {
        newGame();
        set(scene, "merit", 500);
        hold(UP, "challenge", () -> scene.state == 26);
        // DOWN and OK turn the challenge down, and walking UP into the master offers it again.
        key(DOWN);
        key(OK);
        assertEquals("declined", 0, scene.state);
        key(UP);
        assertEquals(26, scene.state);
        key(OK);
        assertEquals("battle talk", -22, scene.state);
        // The challenge is a battle of kind 1 on a 13-row map.
        assertEquals(1, scene.battleKind);
        assertEquals(13, scene.mapTiles.length);
        Unit boss = scene.enemies[scene.enemies.length - 1];
        assertEquals("蛇王", boss.name);
        // The boss is the last enemy, so its code is -length; it stands at (11,10).
        assertEquals(-scene.enemies.length, scene.unitMap[10][11]);
        assertEquals(11, boss.tileX);
    }

    @Test
    public void randomEncounterPlacesEveryUnit() throws Exception
    {
        newGame();
        scene.player.setTile(5, 2);
        hold(UP, "encounter", () -> scene.state == -22);
        assertEquals(-1, scene.battleKind);
        assertEquals(16, scene.mapTiles.length);
        for (int i = 0; i < scene.enemies.length; i++)
        {
            Unit enemy = scene.enemies[i];
            // Enemy i has code -(i + 1) on its own tile.
            assertEquals(enemy.name, -(i + 1), scene.unitMap[enemy.tileY][enemy.tileX]);
        }
        for (int i = 0; i < scene.allies.length; i++)
        {
            // Ally i stands in column 1, row i + 2, with code i + 1.
            assertEquals(i + 1, scene.unitMap[i + 2][1]);
        }
    }

    @Test
    public void saveThenLoadFromTheTitleMenu() throws Exception
    {
        newGame();
        // Each value differs from a new game's, so only the load can bring them back.
        scene.money = 1234;
        set(scene, "merit", 77);
        scene.dayCount = 3;
        scene.stage = 2;
        scene.schedule[0] = 7;
        scene.heroes[1].strength = 99;
        scene.items[3].level = 4;
        // The game menu's third row saves, and the store must hold exactly one record afterwards.
        pick(2);
        RecordStore store = RecordStore.openRecordStore("YFS", false);
        assertEquals("one record", 1, store.getNumRecords());
        store.closeRecordStore();
        // A new game resets money to 300, so the 1234 seen later can only come from the load.
        newGame();
        assertEquals(300, scene.money);
        pick(0);
        await("loaded", () -> scene.money == 1234 && state() == 22);
        assertEquals(77, get(scene, "merit"));
        assertEquals(3, scene.dayCount);
        assertEquals(2, scene.stage);
        assertEquals(7, scene.schedule[0]);
        assertEquals(99, scene.heroes[1].strength);
        assertEquals(4, scene.items[3].level);
        assertEquals(0, scene.state);
    }

    @Test
    public void creditsReturnToTheGame() throws Exception
    {
        newGame();
        pick(3);
        assertEquals("credits", 4, state());
        // While the credits show, the battle images are not loaded; going back to the game must
        // load them again.
        assertNull(scene.battleImage);
        screen();
        key(LEFT);
        assertEquals(22, state());
        assertNotNull("images back", scene.battleImage);
    }

    @Test
    public void helpFormReturnsToTheCanvas() throws Exception
    {
        newGame();
        // The fifth row replaces the canvas with the 帮助 form and pauses the controller.
        pick(4);
        Displayable help = CatMID.getDisplay().getCurrent();
        assertTrue(help instanceof Form);
        assertEquals("帮助", help.getTitle());
        assertTrue((Boolean) get(controller, "paused"));
        // The form's command is sent with a null command, and the wait lasts until the canvas is
        // current and running again.
        controller.commandAction(null, help);
        await("canvas resumes", () -> CatMID.getDisplay().getCurrent() == controller
                && !(Boolean) get(controller, "paused"));
    }

    @Test
    public void hiddenCanvasIdlesUntilShown() throws Exception
    {
        newGame();
        Unit player = scene.player;
        // While hidden the controller idles, so a held RIGHT moves nothing until showNotify; after
        // that the same held key walks him.
        controller.hideNotify();
        Thread.sleep(100);
        controller.keyPressed(RIGHT);
        int x = player.pixelX;
        Thread.sleep(300);
        assertEquals("paused: the held key does nothing", x, player.pixelX);
        controller.showNotify();
        await("resumed", () -> player.pixelX > x);
        controller.keyReleased(RIGHT);
    }
}
