/*
 * Checks the splash, the title menu and exit against the one MIDlet that Phone boots for the whole
 * run; JUnit runs the tests in name order. The first test needs the splash still showing, because
 * boot starts the MIDlet only once, and the last test picks exit, which stops the loop and
 * destroys the MIDlet.
 */
package JalbeZo;

import static JalbeZo.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, the title menu and exit in one run of the MIDlet; the names sort in that order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest
{
    @Test
    public void startShowsSplashThenTitleMenu() throws Exception
    {
        boot();
        // State 23 is seen only when this test is the first to boot the phone.
        assertEquals("splash first", 23, state());
        key(OK);
        assertTrue("a key shortens the splash", (Integer) get(controller, "splashCountdown") <= 1);
        await("title", () -> state() == 21);
        assertTrue((Integer) get(controller, "menuHeight") > 0);
        await("the title opens its menu", () -> (Boolean) get(controller, "menuOpen"));
        Image image = screen();
        // The corner pixel shows the title background, while a point 20 by 4 inside the menu shows
        // something else, so the menu is drawn.
        assertEquals("title background", 0xB3A8CA, pixel(image, 2, 2));
        int menuX = (Integer) get(controller, "menuX") + 20;
        int menuY = (Integer) get(controller, "menuY") + 4;
        assertNotEquals("menu drawn", 0xB3A8CA, pixel(image, menuX, menuY));
    }

    @Test
    public void titleMenuWrapsIgnoresCancelAndPicksRow() throws Exception
    {
        title();
        key(UP);
        // The title menu has six rows, 0 to 5, so UP from the first row wraps to row 5.
        assertEquals("wraps to the last row", 5, get(controller, "menuCursor"));
        key(DOWN);
        assertEquals(0, get(controller, "menuCursor"));
        key(BACK);
        assertTrue("cancel is ignored on the title", (Boolean) get(controller, "menuOpen"));
        assertEquals(21, state());
        pick(3);
        // With no game running, a key on the credits goes back to the title.
        assertEquals("工作组 opens the credits", 4, state());
        key(UP);
        assertEquals("no game: back to the title", 21, state());
    }

    @Test
    public void whenExitIsPickedTheLoopStopsAndTheMidletIsDestroyed() throws Exception
    {
        title();
        pick(5);
        assertEquals(GameController.STOP_STATE, get(controller, "phase"));
        // The game thread sets gameThread to null once its loop ends, so the test waits for that
        // before checking the MIDlet.
        await("loop ended", () -> get(controller, "gameThread") == null);
        assertNull("MIDlet destroyed", CatMID.instance);
    }
}
