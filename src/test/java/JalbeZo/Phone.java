package JalbeZo;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts CatMID in MicroEmulator's headless host, as the phone would, and presses its keys.
 */
class Phone
{
    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, OK = -6, BACK = -7;
    static GameController controller;
    static GameScene scene;

    static void boot() throws Exception
    {
        if (controller != null)
        {
            return;
        }
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "JalbeZo.CatMID"});
        controller = CatMID.controller;
        scene = (GameScene) get(controller, "scene");
        // Faster ticks; every rule still counts in ticks.
        set(controller, "frameDelay", 20);
    }

    static void title() throws Exception
    {
        boot();
        if (state() == 23)
        {
            key(OK);
        }
        await("title", () -> state() == 21 && (Boolean) get(controller, "menuOpen"));
    }

    /** Starts a new game from the title menu, or from the game menu while walking. */
    static void newGame() throws Exception
    {
        boot();
        if (state() == 22)
        {
            // The game menu answers only while walking, whose screen wants the map images.
            await("no message", () -> (Integer) get(scene, "messageTimer") == 0);
            scene.loadImages();
            scene.state = 0;
        }
        else
        {
            title();
        }
        pick(1);
        key(OK);
        await("walking", () -> state() == 22 && scene.state == 0 && scene.wipeSize <= 0);
    }

    /** Picks a row of the controller's menu, opening it first when it is closed. */
    static void pick(int row) throws Exception
    {
        if (!(Boolean) get(controller, "menuOpen"))
        {
            key(OK);
        }
        while ((Integer) get(controller, "menuCursor") != row)
        {
            key(DOWN);
        }
        key(OK);
    }

    static void key(int code) throws Exception
    {
        controller.keyPressed(code);
        Thread.sleep(50);
    }

    /** Holds a direction key until the condition holds, then releases it. */
    static void hold(int code, String what, Check until) throws Exception
    {
        controller.keyPressed(code);
        await(what, until);
        controller.keyReleased(code);
        Thread.sleep(50);
    }

    /** Dismisses any message, then presses the key. */
    static void answer(int code) throws Exception
    {
        await("no message", () -> (Integer) get(scene, "messageTimer") == 0);
        key(code);
    }

    static int state() throws Exception
    {
        return (Integer) get(controller, "state");
    }

    interface Check
    {
        boolean holds() throws Exception;
    }

    static void await(String what, Check check) throws Exception
    {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(10))
        {
            if (check.holds())
            {
                return;
            }
        }
        fail("timed out waiting for " + what + " (screen " + state() + ", scene " + scene.state + ")");
    }

    static Image screen()
    {
        Image image = Image.createImage(GameController.SCREEN_WIDTH, GameController.SCREEN_HEIGHT);
        controller.paint(image.getGraphics());
        return image;
    }

    static int pixel(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static Object get(Object owner, String name) throws Exception
    {
        return field(owner, name).get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception
    {
        field(owner, name).set(owner, value);
    }

    private static Field field(Object owner, String name) throws Exception
    {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
