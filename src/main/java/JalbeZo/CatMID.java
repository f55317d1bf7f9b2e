/*
 * MIDlet entry point that shares itself and one GameController through static fields; startApp
 * creates and shows the controller, and quit stops it before ending the MIDlet.
 */
package JalbeZo;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet
{
    static GameController controller = null;
    static CatMID instance;

    public CatMID()
    {
        instance = this;
    }

	public void destroyApp(boolean b)
	{

	}

	static Display getDisplay()
	{
		return Display.getDisplay(instance);
	}

	public void pauseApp()
	{

	}

	public static void quit()
    {
		controller.requestExit();
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

	public void startApp()
	{
		// startApp runs again after a pause, so the controller is built only once.
		if (controller == null)
		{
			controller = new GameController(this);
			controller.showScreen(controller);
		}
	}
	
}
