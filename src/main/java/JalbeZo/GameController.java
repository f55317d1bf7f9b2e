/*
 * Runs the game's canvas: a background thread ticks a state machine at about one step per 60 ms,
 * and paint draws whichever screen that state selects (splash, story, title menu, load, credits or
 * play). Key presses first go through a centered pop-up menu of six rows, where each row's
 * position plus one is its action code; keys the menu does not take are mapped through keyCodes to
 * the scene. The state field picks the screen, while phase gates the loop: the thread calls update
 * only while phase is 1, and phase 5 ends it. Saves and loads serialize the scene into a single
 * record of the YFS record store, and every image comes from one packed resource file.
 */
package JalbeZo;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * FullCanvas gives a screen without soft-key labels, so the menu draws its own corner arrows and
 * reads raw key codes.
 */
public class GameController extends FullCanvas implements Runnable, CommandListener
{
    /**
     * Phase value that ends the run loop; requestExit and a frameDelay of zero set it.
     */
    public static final byte STOP_STATE = 5;
    /**
     * The credits action code and the credits screen state share the value 4, so keyPressed can
     * store the chosen action straight into state; LOAD_ACTION and NEW_GAME_ACTION are reused as
     * states in the same way.
     */
    public static final int CREDITS_STATE = 4;
    public static final int HELP_ACTION = 5;
    /**
     * Action codes 1 to 6 are what toggleMenu returns for menu rows 0 to 5, so they must follow
     * the order of menuItems.
     */
    public static final int LOAD_ACTION = 1;
    static final int CREDITS_ACTION = 4;
    static final int NEW_GAME_ACTION = 2;
    static final int SAVE_ACTION = 3;
    static final int LOADING_STATE = 0;
    static final int NONE_ACTION = 1;
    public static final int CONTINUE_ACTION = 2;
    public static final byte OPTION_ACTION = 2;
    public static final int EXIT_ACTION = 6;
    public static final byte CREDITS_MODE = 4;
    public static final byte LOAD_MODE = 1;
    public static final byte SAVE_MODE = 3;
    public static final byte NONE_MODE = 0;
    public static final int SELECT_MODE = 3;
    /**
     * Screen state values 21, 22 and 23 sit above the action codes, so the two ranges never
     * collide in state.
     */
    private static final int TITLE_STATE = 21;
    private static final int GAME_STATE = 22;
    private static final int SPLASH_STATE = 23;
    /**
     * Set by hideNotify and showHelp and cleared by showNotify; while it is true the run loop only
     * sleeps in 10 ms steps.
     */
    private boolean paused;
    private boolean soundEnabled;
    private boolean loaded;
    /**
     * While the menu is open the run loop skips update, so the scene is frozen until the menu
     * closes.
     */
    private boolean menuOpen;
    public static boolean running = true;
    /**
     * When set, the next refresh repaints the whole screen once instead of just the menu box;
     * toggleMenu sets it so that opening or closing the menu replaces the old image.
     */
    private boolean fullRepaint;
    private Image tileImage;
    /**
     * Defaults, replaced by the canvas size in the constructor; they are static so that the
     * drawing helpers can reset the clip to the full screen.
     */
    public static int SCREEN_HEIGHT = 128;
    public static int SCREEN_WIDTH = 128;
    /**
     * Ticks left on the new-game story screen; update counts it down from 100, and a key press
     * cuts it to 1.
     */
    byte splashTimer;
    private Font font;
    private GameScene scene;
    private String[] slotNames;
    private int[] slotData;
    private CatMID midlet;
    private Image logoImage;
    private Image arrowImage;
    private int itemHeight;
    /**
     * Horizontal offsets, cycled one per frame, that make the menu arrows slide 0 to 4 pixels
     * outward and back.
     */
    private int[] pulseOffsets;
    /**
     * Height of arrowImage, which is also the width of each frame in that strip of frames.
     */
    private int arrowSize;
    /**
     * Stays 0 until layoutMenu runs; processKey and the run loop treat 0 as meaning there is no
     * menu yet.
     */
    private int menuHeight;
    private short spareShort;
    private int blinkCounter;
    private int menuX;
    private int menuY;
    private int state;
    private int spareIndex;
    private short spareCounter;
    /**
     * Raw key codes whose position is the index passed to scene.keyPressed; for example, -1 gives
     * index 2.
     */
    private int[] keyCodes;
    private int menuCursor;
    /**
     * Splash screen ticks, counting down from 60; the player sees this value divided by 6.
     */
    private int splashCountdown;
    /**
     * Loop phase: 0 before loading, 1 while updates run, 2 after beginPlaying, and 5 to stop the
     * thread.
     */
    private byte phase;
    private int pulseIndex;
    /**
     * Target milliseconds per loop step; a value of 0 would make the run loop set the stop phase
     * after one step.
     */
    private int frameDelay;
    private int lastKey;
    private int menuWidth;
    private int cursorMode;
    private Command okCommand;
    /**
     * Row i returns action i + 1 from toggleMenu, so this order must match the action constants.
     */
    private String[] menuItems=new String[]{
        "\u8bfb\u53d6\u6e38\u620f","\u65b0\u6e38\u620f","\u4fdd\u5b58\u6e38\u620f","\u5de5\u4f5c\u7ec4","\u5e2e\u52a9","\u9000\u51fa"};
    private String gameName;
    private String[] buttonLabels;
    private TextField nameField;
    private Thread gameThread;

    public GameController(CatMID mid)
    {
        keyCodes=new int[]{-3,-4,-1,-2,-6,-7};
        buttonLabels=new String[]{"\u597d\u5566","\u4fee\u6539","\u5b8c\u6210"};
        cursorMode=0;
        gameName="JalbeZo";
        slotData=new int[10];
        slotData[0]=0;
        slotData[1]=0;
        slotData[2]=0;
        slotData[3]=0;
        slotData[4]=0;
        slotData[5]=0;
        slotData[6]=0;
        slotData[7]=0;
        slotData[8]=0;
        slotData[9]=0;
        slotNames=new String[10];
        slotNames[0]="";
        slotNames[1]="";
        slotNames[2]="";
        slotNames[3]="";
        slotNames[4]="";
        slotNames[5]="";
        slotNames[6]="";
        slotNames[7]="";
        slotNames[8]="";
        slotNames[9]="";
        font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
        state=SPLASH_STATE;
        spareShort=0;
        spareCounter=0;
        loaded=false;
        lastKey=0;
        spareIndex=0;
        logoImage=null;
        // At 60 ms per tick, 60 ticks give about 3.6 s of splash before the logo swaps and the
        // assets load.
        splashCountdown=60;
        splashTimer=100;
        gameThread=null;
        phase=0;
        frameDelay=0;
        paused=false;
        menuHeight=0;
        menuCursor=0;
        pulseOffsets=new int[]
        {
            0,-1,-2,-3,-4,-3,-2,-1,0
        };
        pulseIndex=0;
        menuOpen=false;
        soundEnabled=true;
        fullRepaint=true;

        try
        {
            // The real canvas size overrides the 128 by 128 defaults before any layout uses it.
            SCREEN_WIDTH = getWidth();
            SCREEN_HEIGHT = getHeight();
            frameDelay=60;
            logoImage=loadImage(2,this);
            midlet = mid;
            // The thread starts while phase is still 0, so it only sleeps until beginLoading moves
            // phase to 1 a few lines later; the scene already exists by then.
            gameThread=new Thread(this);
            scene=new GameScene(font,this);
            gameThread.start();
            beginLoading();
        }
        catch (Exception exc)
        {
        }
    }

    /**
     * Tells whether a mode may be entered from the current phase: 0 needs phase 1 or 2, 2 needs
     * phase 1, 3 needs phase 0, 4 needs phase 2, and any other value is always allowed.
     */
    private boolean isPhaseAllowed(byte mode)
    {
        switch (mode)
        {
        case 0:
            if ((phase != 1) && (phase != 2))
            {
                return false;
            }

            break;

        case 2:
            if (phase != 1)
            {
                return false;
            }

            break;

        case 3:
            if (phase != 0)
            {
                return false;
            }

            break;

        case 4:
            if (phase != 2)
            {
                return false;
            }

            break;

        default:
            break;
        }

        return true;
    }

    /**
     * Any command brings the canvas back, and that makes showNotify clear paused so the loop
     * resumes.
     */
    public void commandAction(Command command, Displayable displayable)
    {
        if (command == okCommand)
        {
            okCommand = null;
            nameField=null;
        }

        showScreen(this);
    }

    private void showHelp()
    {
        // Pausing first keeps the loop idle while the form covers the canvas; showNotify undoes
        // this when commandAction switches back.
        pause();
        Form helpForm = new Form("\u5e2e\u52a9");
        helpForm.append(new StringItem("","\u3010\u63cf\u8ff0\u3011\n\u5357\u5b8b\u6297\u51fb\u91d1\u519b\u7684\u7231\u56fd\u540d\u5c06\u3001\u6c11\u65cf\u82f1\u96c4\u5cb3\u98de\u5fe0\u5fc3\u62a5\u56fd\u7684\u611f\u4eba\u4e8b\u8ff9\u5bb6\u55bb\u6237\u6653\u3002\u8fdb\u5165\u6e38\u620f\uff0c\u56de\u987e\u5386\u53f2\uff0c\u6210\u4e3a\u5cb3\u98de\uff0c\u5f53\u56de\u82f1\u96c4\uff0c\u4f60\u4e0d\u60f3\u8bd5\u8bd5\u5417\uff1f\n\u3010\u89c4\u5219\u3011\n\u6e38\u620f\u4ee5\u5cb3\u98de\u8003\u6b66\u72b6\u5143\u524d\u7684\u4e00\u6bb5\u6545\u4e8b\u4e3a\u80cc\u666f\u3002\u76ee\u7684\u5c31\u662f\u57f9\u517b\u5cb3\u98de\u7684\u80fd\u529b\uff0c\u6700\u7ec8\u987a\u5229\u8003\u4e0a\u6b66\u72b6\u5143\u3002\u7c7b\u578b\u91c7\u7528\u517b\u6210\u578b\u4e0e\u6218\u68cb\u5f0f\u76f8\u7ed3\u5408\u3002\u6e38\u620f\u91cc\u73a9\u5bb6\u9700\u8981\u5bf9\u5cb3\u98de\u7b49\u56db\u4eba\u8fdb\u884c\u57f9\u517b\uff0c\u4eba\u7269\u7684\u5347\u7ea7\u9700\u8981\u5b89\u6392\u65e5\u7a0b\u8bad\u7ec3\u6765\u63d0\u9ad8\u5c5e\u6027\u3002\u6bcf\u573a\u6218\u6597\u90fd\u80fd\u63d0\u9ad8\u6218\u7ee9\uff0c\u968f\u7740\u6218\u7ee9\u7684\u589e\u957f\uff0c\u80fd\u5f97\u5230\u4e0d\u540c\u7684\u4efb\u52a1\u3002\n\u3010\u64cd\u4f5c\u3011\n\u6e38\u620f\uff1a\u5de6\u529f\u80fd\u952e:\u6e38\u620f\u83dc\u5355/\u786e\u8ba4\uff1b\u53f3\u529f\u80fd\u952e:\u5c5e\u6027/\u53d6\u6d88\u3002\u65b9\u5411\u952e\u63a7\u5236\u4e0a\u4e0b\u5de6\u53f3\u3002\u5b89\u6392\u8bfe\u7a0b\uff1a\u901a\u8fc7\u5de6\u529f\u80fd\u952e\u7f16\u6392\u8bfe\u7a0b\uff0c\u53f3\u529f\u80fd\u952e\u66f4\u6539\u8bfe\u7a0b\uff0c\u4ee5\u63d0\u9ad8\u9700\u8981\u589e\u957f\u7684\u5c5e\u6027\uff0c\u8fbe\u5230\u57f9\u517b\u7684\u76ee\u7684\n\u3010\u63d0\u793a\u3011\n\u83b7\u53d6\u6e38\u620f\u653b\u7565\uff0c\u67e5\u627e\u66f4\u591a\u4fe1\u606f\u8bf7\u7528\u624b\u673a\u8bbf\u95ee\uff1ahttp://wap.studio.example\n\u3010\u5ba2\u670d\u3011\nExampleNet \u4e92\u8054\u7f51\u5728\u7ebf\u96c6\u56e2\uff0c\u660e\u65e5\u5728\u7ebf\uff0c\u4eca\u65e5\u518d\u73b0\u3002www.publisher.example\u3002 \u5ba2\u670d\u7535\u8bdd\uff1a010-00000000\uff0cE\uff0dmail\uff1aservice@publisher.example\u3002 \u5185\u5bb9\u63d0\u4f9b\uff1a\u6837\u672c\u79d1\u6280\u3002"));
        helpForm.setCommandListener(this);
        // Its only effect is handled in commandAction.
        helpForm.addCommand(new Command("\u4e86\u89e3",Command.CANCEL,1));
        showScreen(helpForm);
    }

    private int processKey(int key)
    {
        // Keys reach the menu only after layoutMenu has given it a height; before that, every key
        // returns 0 and falls through to the scene mapping.
        if (menuHeight > 0)
        {
            return handleMenuKey(key);
        }

        return 0;
    }

    // Returns the chosen menu action, -1 when the key was consumed by the menu, 0 otherwise
    private int handleMenuKey(int key)
    {
        // While the scene has a dialog up, the menu ignores keys and they go to the scene instead.
        if (scene.state != GameScene.STATE_WALK)
        {
            return 0;
        }

        switch (key)
        {
        // Key -10 confirms only when the menu is open, and closing the menu returns the row's
        // action.
        case -10:
            if (menuOpen)
            {
                return toggleMenu();
            }

            break;

        // Key -7 closes the menu without an action: toggleMenu's return value is dropped, and -1
        // reports that the key was used.
        case -7:
            if (menuOpen)
            {
                toggleMenu();
                return -1;
            }

            break;

        // Key -6 works both ways: opening returns -1, and closing returns the highlighted row's
        // action.
        case -6:
            return toggleMenu();

        case -2:
            if (menuOpen)
            {
                moveCursorDown();
                return -1;
            }

            break;

        case -1:
            if (menuOpen)
            {
                moveCursorUp();
                return -1;
            }
        }

        // Any other key is swallowed while the menu is open, so it never reaches the scene.
        return menuOpen ? -1 : 0;
    }

    /**
     * One tick of the current screen state; run calls this only while phase is 1 and the menu is
     * closed.
     */
    protected void update()
    {
        try
        {
            switch (state)
            {
            // Load screen: starts a new game if there is no scene data, so that load has
            // characters to fill, then overwrites them from the record store and switches to play.
            case LOAD_ACTION:
                logoImage=null;

                if (scene.player == null)
                {
                    scene.newGame();
                }

                loadGame();
                state = GAME_STATE;
                break;

            // Story screen: waits out splashTimer (100 ticks of 60 ms, about 6 s), then starts a
            // fresh game.
            case NEW_GAME_ACTION:
                if (splashTimer > 0)
                {
                    --splashTimer;
                    break;
                }

                // Dropping logoImage frees it; later screens reload image 3 when they need it.
                logoImage=null;
                scene.newGame();
                repaint();
                state = GAME_STATE;
                break;

            case CREDITS_STATE:
                repaint();
                break;

            // The title screen always shows the menu; if the menu was closed, a synthetic -6
            // reopens it on this tick.
            case TITLE_STATE:
                if (!menuOpen)
                {
                    processKey(-6);
                }

                break;

            case GAME_STATE:
                // A true result from scene.update ends the session, so the title image is reloaded
                // if it is missing and the title screen returns.
                if (scene.update(this))
                {
                    if (logoImage == null)
                    {
                        try
                        {
                            logoImage = loadImage(3,this);
                        }
                        catch (Exception exc)
                        {
                        }
                    }

                    state = TITLE_STATE;
                }

                break;

            case SPLASH_STATE:
                playIntro();
            }
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
        }
    }

    private void moveCursorDown()
    {
        // Wraps past the last row back to row 0; with six rows, row 5 goes to row 0.
        ++menuCursor;

        if (menuCursor>=menuItems.length)
        {
            menuCursor=0;
        }
    }

    /**
     * Draws the shadow one pixel down and to the right, then the text on top, both anchored
     * top-left.
     */
    static void drawOutlinedText(String text,int x,int y,Graphics graphics,int color,int shadowColor)
    {
        graphics.setColor(shadowColor);
        graphics.drawString(text,x + 1,y + 1,Graphics.TOP|Graphics.LEFT);
        graphics.setColor(color);
        graphics.drawString(text,x,y,Graphics.TOP|Graphics.LEFT);
    }

    /**
     * Fills the box, tiles tileImage over it with one-pixel gaps, outlines it in black, centers
     * the text with a white shadow, and adds a raised bevel unless the button is selected.
     */
    void drawButton(int x,int y,int width,int height,Graphics graphics,String text,int textColor,boolean selected)
    {
        graphics.setColor(218,172,154);
        graphics.fillRect(x,y,width,height);
        // The clip keeps the last row and column of tiles inside the box; it is reset to the full
        // screen before the outline is drawn, because the outline lies one pixel outside the box.
        graphics.setClip(x,y,width,height);
        int tileWidth=tileImage.getWidth() + 1;
        int tileHeight=tileImage.getHeight() + 1;
        int right=x + width;
        int bottom=y + height;

        for (int tileY=y; tileY < bottom; tileY +=tileHeight)
        {
            for (int tileX=x; tileX < right; tileX +=tileWidth)
            {
                graphics.drawImage(tileImage,tileX,tileY,Graphics.TOP|Graphics.LEFT);
            }
        }

        graphics.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
        graphics.setColor(0);
        graphics.drawRect(x - 1,y - 1,width + 1,height + 1);
        drawWrappedText(graphics,text,x,y,width,height,textColor,16777215);

        // Light top and left edges with dark bottom and right edges give the raised look; a
        // selected button lacks them and looks pressed.
        if (!selected)
        {
            graphics.setColor(255,230,230);
            graphics.drawLine(x,y + 1,x,y + height - 2);
            graphics.drawLine(x + 1,y,x + width - 2,y);
            graphics.setColor(120,90,90);
            graphics.drawLine(x + 1,y + height - 1,x + width - 2,y + height - 1);
            graphics.drawLine(x + width - 1,y + 1,x + width - 1,y + height - 2);
        }
    }

    private void drawMenuItem(int x,int y,int width,int height,Graphics graphics,boolean selected,String text)
    {
        // Selected rows get red text and an arrow on each side of the text.
        drawButton(x,y,width,height,graphics,text,selected ? 16711680 : 0,selected);

        if (selected)
        {
            int textWidth=font.stringWidth(text);
            // The left arrow sits arrowSize + 2 pixels left of the centered text, and adding the
            // negative pulse offset moves it further left; the right arrow subtracts the same
            // offset and moves right, so both slide outward together.
            int arrowX=x + (width - textWidth >> 1) - arrowSize - 2 + pulseOffsets[pulseIndex];
            int arrowY=y + (height >> 1) - (arrowSize >> 1);
            graphics.setClip(arrowX,arrowY,arrowSize,arrowSize);
            // arrowImage is a horizontal strip of square frames; clipping to one cell and shifting
            // the image left by 4 * arrowSize shows the fifth frame.
            graphics.drawImage(arrowImage,arrowX-4*arrowSize,arrowY,Graphics.TOP|Graphics.LEFT);
            arrowX=x+(width-textWidth>>1)+textWidth+2-pulseOffsets[pulseIndex];
            graphics.setClip(arrowX,arrowY,arrowSize,arrowSize);
            graphics.drawImage(arrowImage,arrowX-4*arrowSize,arrowY,Graphics.TOP|Graphics.LEFT);
            graphics.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
        }
    }

    /**
     * When the menu is closed, draws only the corner hints; when it is open, draws the hints plus
     * the panel and every row. The mode argument picks the right-corner hint.
     */
    private void drawMenu(Graphics graphics,int mode)
    {
        int size=arrowSize;
        int rightX=SCREEN_WIDTH-size;
        int bottomY=SCREEN_HEIGHT-size;

        if (!menuOpen)
        {
            // The left-corner cell starts at x 1; frame 2 appears there only when no scene dialog
            // is up, since the menu ignores keys during a dialog.
            graphics.setClip(1,bottomY,size,size);

            if (scene.state == GameScene.STATE_WALK)
            {
                graphics.drawImage(arrowImage,1-2*arrowSize,bottomY,Graphics.LEFT|Graphics.TOP);
            }

            graphics.setClip(rightX,bottomY,size,size);

            // Modes 0 and 2 show frame 0 in the right corner; mode 1, the running phase, shows
            // nothing there.
            switch (mode)
            {
            case 0:
            case 2:
                graphics.drawImage(arrowImage,rightX-0*size,bottomY,Graphics.LEFT|Graphics.TOP);
                break;

            case 1:
                if (soundEnabled)
                {
                }
            }

            graphics.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
        }
        else
        {
            // The open menu shows frame 0 on the left and, unless mode is 0, frame 1 on the right.
            graphics.setClip(1,bottomY,size,size);
            graphics.drawImage(arrowImage,1-0*size,bottomY,Graphics.LEFT|Graphics.TOP);

            if (mode != 0)
            {
                graphics.setClip(rightX,bottomY,size,size);
                graphics.drawImage(arrowImage,rightX-1*size,bottomY,Graphics.LEFT|Graphics.TOP);
            }

            graphics.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
            // A dark grey block offset by 2 pixels acts as a drop shadow behind the black frame
            // drawn next.
            graphics.setColor(4144959);
            graphics.fillRect(menuX + 2,menuY + 2,menuWidth - 2,menuHeight - 2);
            graphics.setColor(0);
            graphics.drawRect(menuX,menuY,menuWidth - 3,menuHeight - 3);
            int itemX = menuX + 1;
            int itemY = menuY + 1;
            graphics.setFont(font);

            // Rows stack from one pixel inside the frame, each itemHeight tall; their total plus 4
            // equals menuHeight as set in layoutMenu.
            for (int index=0; index < menuItems.length; ++index)
            {
                drawMenuItem(itemX,itemY,menuWidth-4,itemHeight,graphics,index==menuCursor,menuItems[index]);
                itemY +=itemHeight;
            }
        }
    }

    // Draws the text centered in the box, breaking it into lines that fit the width
    static void drawWrappedText(Graphics graphics,String text,int x,int y,int width,int height,int color,int shadowColor)
    {
        if (text == null)
        {
            return;
        }

        Font textFont=graphics.getFont();
        String line=text;

        if ((text != null) &&(text.length() > 0))
        {
            int textWidth;
            // Estimates the line count from the total width; for example, 300 pixels of text in a
            // 128-wide box gives 300 / 124 + 1 = 3, and the loop stops after that many lines.
            int lines=textFont.stringWidth(text)/(width-4)+1;
            // Subtraction binds before the shift, so this centers the block as (height minus block
            // height) / 2, then clamps it to at least 2 pixels below the top.
            int lineY=y+(height-(textFont.getHeight()+1)*lines>>1);
            int lineWidth;
            int partWidth;
            String part;

            if (lineY < y+2)
            {
                lineY=y+2;
            }

            for (;lines>0 && (text.length()>0);--lines)
            {
                textWidth=textFont.stringWidth(text);

                // The text is too wide for one line, so characters are taken while each still fits
                // with a 4-pixel margin, and the rest is kept for the next line.
                if (textWidth+4>width)
                {
                    partWidth=0;
                    part="";
                    int index=0;
                    int charWidth;

                    for (;partWidth < width && index < text.length(); index++)
                    {
                        char ch=text.charAt(index);
                        charWidth=textFont.charWidth(ch);

                        if ((partWidth +charWidth+4)>width)
                        {
                            break;
                        }

                        part=new StringBuffer().append(part).append(ch).toString();
                        partWidth+=charWidth;
                    }

                    lineWidth=partWidth;
                    text=text.substring(index);
                    line=part;
                }
                else
                {
                    // The remainder fits, so it becomes the last line, and zeroing the counter
                    // ends the loop.
                    lineWidth=textWidth;
                    line=text;
                    lines=0;
                }

                // Each line is centered on its own width.
                drawOutlinedText(line,x+((width-lineWidth)>>1),lineY,graphics,color,shadowColor);
                lineY+=textFont.getHeight()+1;
            }
        }
    }

    private void drawSplash(Graphics graphics)
    {
        int width=SCREEN_WIDTH;
        int height=SCREEN_HEIGHT;

        // Nothing is drawn until logoImage is loaded; the background changes from white to the
        // title colour once the countdown reaches 0.
        if (logoImage != null)
        {
            if (splashCountdown <= 0)
            {
                graphics.setColor(179,168,202);
            }
            else
            {
                graphics.setColor(16777215);
            }

            graphics.fillRect(0,0,width,height);
            graphics.drawImage(logoImage,width/2,height/2,Graphics.HCENTER|Graphics.VCENTER);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
            int bottomMargin=font.getHeight()+5;

            if (splashCountdown <= 0)
            {
                drawOutlinedText("\u8f7d\u5165\u4e2d\uff0c\u8bf7\u7b49\u5f85....",4,height-bottomMargin,graphics,0,-1);
            }
            else
            {
                // Shows the remaining count divided by 6, so 60 ticks read 10 and a count of 5
                // reads 0.
                drawOutlinedText(new StringBuffer().append("\u6309\u952e\u7ee7\u7eed(").append(splashCountdown/6).append(")").toString(),4,height-bottomMargin,graphics,0,-1);
            }

            if (splashCountdown > 40)
            {
                // Fade in by covering the screen with a shrinking alpha overlay
                int alpha=(splashCountdown-40)*255/20;
                // For counts 41 to 60, alpha runs from 12 to 255; for example, 50 gives 127, which
                // moves into the top byte to make a half-transparent black fill over the whole
                // screen.
                alpha<<=24;
                DirectGraphics directGraphics=DirectUtils.getDirectGraphics(graphics);
                directGraphics.fillPolygon(new int[]
                {
                    0,width,width,0
                },0,new int[]
                {
                    0,0,height,height
                },0,4,alpha);
            }
        }
    }

    protected void hideNotify()
    {
        // Stops updates while another screen is shown in place of the canvas.
        paused = true;
    }

    /**
     * True when the current clip starts at the menu's corner, which is how a menu-only repaint
     * from refresh begins.
     */
    boolean isClipAtMenu(Graphics graphics)
    {
        int clipX=graphics.getClipX();
        int clipY=graphics.getClipY();
        return clipX==menuX && clipY ==menuY;
    }

    private void pause()
    {
        // Sets the same flag as hideNotify; only showNotify clears it.
        paused = true;
    }

    /**
     * Handles a key according to state: the story and splash screens only shorten their timers,
     * credits returns to play or the title, and every other state passes the key to the menu and
     * then to the scene.
     */
    protected void keyPressed(int key)
    {
        switch (state)
        {
        case NEW_GAME_ACTION:
            if (splashTimer > 1)
            {
                // Cutting the timer to 1 lets the next update tick finish the story screen.
                splashTimer = 1;
            }

            return;

        case CREDITS_STATE:
            // Any key leaves credits: back into the suspended game if one exists, otherwise to the
            // title.
            if (scene.player != null)
            {
                logoImage = null;
                scene.loadImages();
                state = GAME_STATE;
                return;
            }

            state = TITLE_STATE;
            return;

        case TITLE_STATE:
            // On the title, key -7 is dropped so the menu cannot be cancelled there.
            if (key == -7)
            {
                return;
            }

            // falls through to the menu handling
        default:
            // A positive code is a menu action, -1 means the menu used the key, and 0 means the
            // key goes on to the scene.
            int code = processKey(key);

            switch (code)
            {
            case LOAD_ACTION:
                // State 1 makes the next update tick perform the load.
                state = LOAD_ACTION;
                break;

            case NEW_GAME_ACTION:
                // The timer is reset first, so the loop never sees the story with the last one.
                splashTimer = 100;
                state = NEW_GAME_ACTION;
                // The scene is suspended and the story screen starts with a full timer; resume
                // changes phase only if it was 2.
                scene.releaseImages(true);

                if (logoImage == null)
                {
                    try
                    {
                        logoImage = loadImage(3,this);
                    }
                    catch (Exception exc)
                    {
                    }
                }

                resume();
                break;

            case SAVE_ACTION:
                saveGame();
                break;

            case CREDITS_ACTION:
                scene.releaseImages(true);

                if (logoImage == null)
                {
                    try
                    {
                        logoImage = loadImage(3,this);
                    }
                    catch (Exception exc)
                    {
                    }
                }

                state = CREDITS_STATE;
                break;

            case HELP_ACTION:
                showHelp();
                break;

            case EXIT_ACTION:
                // Setting the stop phase ends the run loop before the MIDlet quits.
                requestExit();
                CatMID.quit();
            }

            if (code != 0)
            {
                return;
            }

            switch (key)
            {
            default:
                // Maps the raw key to its position in keyCodes; keys not in the table are dropped.
                for (int index = 0; index < keyCodes.length; ++index)
                {
                    if (keyCodes[index] == key)
                    {
                        scene.keyPressed(index);
                        break;
                    }
                }

                return;
            }

        case SPLASH_STATE:
            // On the splash, a key cuts the countdown to 1 so that the next tick finishes it.
            if (splashCountdown > 1)
            {
                splashCountdown = 1;
            }

            return;
        }
    }

    protected void keyReleased(int key)
    {
        // Only the play state forwards key releases; the null check covers a release that arrives
        // before the scene exists.
        if ((state == GAME_STATE) && (scene != null))
        {
            scene.releaseKey();
        }
    }

    /**
     * Reads the first non-empty record of the YFS store into the scene; RMS record ids start at 1.
     */
    void loadGame()
    {
        RecordStore store=null;
        String storeName= "YFS";

        try
        {
            // Passing true creates an empty store if none exists; in that case the loop finds no
            // records and the scene keeps its new-game data.
            store=RecordStore.openRecordStore(storeName,true);

            for (int id=1; id < store.getNextRecordID(); id++)
            {
                if (store.getRecordSize(id) > 0)
                {
                    byte[] record=store.getRecord(id);

                    if (record != null)
                    {
                        ByteArrayInputStream byteStream=new ByteArrayInputStream(record,0,record.length);
                        DataInputStream dataStream=new DataInputStream(byteStream);

                        try
                        {
                            // The scene loads only into existing character slots, which is why
                            // update calls newGame first when there is no data.
                            if (scene.heroes[0] != null)
                            {
                                scene.load(dataStream);
                            }
                        }
                        catch (Exception exc)
                        {
                        }

                        dataStream.close();
                        // Only the first record is used; saveGame recreates the store with a
                        // single record.
                        break;
                    }
                }
            }

            store.closeRecordStore();
        }
        catch (Exception exc){}
    }

    // Images are packed in /js.png behind a table of (offset, length) shorts
    static Image loadImage(int index, Object owner)
    {
        InputStream resource=owner.getClass().getResourceAsStream("/js.png");
        DataInputStream stream=new DataInputStream(resource);
        Image image=null;

        try
        {
            // Skips to this image's 4-byte table entry; for example, index 3 skips 12 bytes and
            // then reads bytes 12 to 15.
            stream.skip(index*4);
            short offset=stream.readShort();
            short length=stream.readShort();
            // The offset counts from just past that entry, not from the start of the file.
            stream.skip(offset);
            byte[] data=new byte[length];
            stream.readFully(data);
            image=Image.createImage(data,0,length);
            stream.close();
        }
        catch (Exception exc)
        {
            // On any read or decode failure the method returns null, so callers get no image.
        }

        return image;
    }

    protected void paint(Graphics graphics)
    {
        // The menu font is set before drawing the screen for the current state.
        graphics.setFont(font);

        switch (state)
        {
        case NEW_GAME_ACTION:
            if (splashTimer>0)
            {
                // Story screen: the logo is centered, and the story text is wrapped over the full
                // screen on top of it.
                graphics.drawImage(logoImage,SCREEN_WIDTH/2,SCREEN_HEIGHT/2,Graphics.HCENTER|Graphics.VCENTER);
                drawWrappedText(graphics,"\u5cb3\u98de\uff0c\u5b57\u9e4f\u4e3e\uff0c\u5b8b\u671d\u8457\u540d\u7684\u6297\u91d1\u5c06\u9886\uff0c\u4e2d\u56fd\u5386\u53f2\u4e0a\u6770\u51fa\u7684\u6c11\u65cf\u82f1\u96c4\u3002\u4ed6\u751f\u6027\u521a\u76f4\uff0c\u52e4\u594b\u597d\u5b66\uff0c\u5e74\u5c11\u65f6\u4e0e\u7ed3\u4e49\u5144\u5f1f\u6c64\u6000\uff0c\u738b\u8d35\uff0c\u5f20\u663e\u6c42\u5e08\u4e8e\u5468\u4f97\uff0c\u81f3\u6b64\u4e3a\u65e5\u540e\u5927\u7834\u91d1\u519b\u5960\u5b9a\u4e86\u575a\u5b9e\u7684\u57fa\u7840\u3002",0,0,SCREEN_WIDTH,SCREEN_HEIGHT,10676479,0);
            }
            return;

        case CREDITS_STATE:
            graphics.drawImage(logoImage,SCREEN_WIDTH/2,SCREEN_HEIGHT/2,Graphics.HCENTER|Graphics.VCENTER);

            String[] credits = new String[]
            {
                "\u793a\u4f8b\u5c0f\u7ec4","\u7b56\u5212\uff1a\u5f20\u4e09","\u7f8e\u5de5\uff1a\u674e\u56db","\u7a0b\u5e8f\uff1a\u738b\u4e94","\u6d4b\u8bd5\uff1a\u8d75\u516d\u3001\u94b1\u4e03"
            };

            for (int i = 0; i < credits.length; ++i)
            {
                // Lines start 20 pixels down and are spaced a font height plus 5 pixels apart.
                drawOutlinedText(credits[i],0,20+(font.getHeight()+5)*i,graphics,10676479,0);
            }

            return;

        case TITLE_STATE:
            graphics.setColor(179,168,202);
            graphics.fillRect(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
            graphics.drawImage(logoImage,SCREEN_WIDTH/2,SCREEN_HEIGHT/2,Graphics.HCENTER|Graphics.VCENTER);
            drawMenu(graphics,0);
            return;

        case GAME_STATE:
            // Play: the scene is drawn first, then the menu over it, with phase choosing the
            // corner hints.
            scene.paint(graphics);
            drawMenu(graphics,phase);
            return;

        case SPLASH_STATE:
            drawSplash(graphics);
            break;
        }
    }

    /**
     * Moves phase from 1 to 2 and reports whether it did; in phase 2 the run loop stops calling
     * update.
     */
    private boolean beginPlaying()
    {
        if (phase != 1)
        {
            return false;
        }

        phase = 2;
        return true;
    }

    /**
     * Called by the run loop: repaints the full screen once after fullRepaint is set, then only
     * the menu box, so the pulsing arrows don't redraw the scene every frame.
     */
    void refresh()
    {
        if (fullRepaint)
        {
            repaint(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            fullRepaint = false;
        }

        else
        {
            repaint(menuX, menuY, menuWidth, menuHeight);
        }
    }

    /**
     * Reverses beginPlaying by moving phase from 2 back to 1, which restarts updates.
     */
    private boolean resume()
    {
        if (phase != 2)
        {
            return false;
        }

        phase = 1;
        return true;
    }

    /**
     * Paces the loop to frameDelay: sleeps while paused, animates and repaints the menu, ticks
     * update only in phase 1 with the menu closed, then sleeps whatever remains of the frame.
     */
    public void run()
    {
        long lastTime = System.currentTimeMillis();

        while (phase != STOP_STATE)
        {
            try
            {
                if (paused)
                {
                    Thread.sleep(10L);
                    continue;
                }

                if (menuHeight > 0)
                {
                    if (menuOpen)
                    {
                        advancePulse();
                        refresh();
                    }
                    else if (fullRepaint)
                    {
                        refresh();
                    }
                }

                // With the menu open nothing else happens on this pass, but the frame timing below
                // still runs.
                if (menuHeight>0&&menuOpen);
                else if (phase != 1)
                {
                    // Outside phase 1 the loop just sleeps one frame and retries; this is how it
                    // waits for beginLoading after the thread starts.
                    if (frameDelay>0)
                    {
                        Thread.sleep(frameDelay);
                    }
                    else
                    {
                        Thread.sleep(50);
                    }

                    continue;
                }
                else
                {
                    update();
                }

                if (frameDelay > 0)
                {
                    long now = System.currentTimeMillis();

                    // Sleeps only the remainder of the frame; for example, a 15 ms step with a 60
                    // ms delay sleeps 45 ms.
                    if ((now - lastTime) < frameDelay)
                    {
                        Thread.sleep(frameDelay-(now-lastTime));
                    }

                    lastTime = System.currentTimeMillis();
                }
                else
                {
                    // A delay of 0 or less ends the loop after this step.
                    phase=STOP_STATE;
                }
            }
            catch (Exception exc)
            {
                // Exceptions are printed, and the loop carries on with the next pass.
                exc.printStackTrace();
            }
        }

        gameThread = null;
    }

    private void advancePulse()
    {
        if (!menuOpen)
        {
            return;
        }

        // Steps through pulseOffsets and wraps from the last entry, index 8, back to 0.
        if (pulseIndex + 1 < pulseOffsets.length)
        {
            ++pulseIndex;
        }

        else
        {
            pulseIndex = 0;
        }
    }

    /**
     * Counts the splash down one tick per call; at 0 the logo switches to image 3, and on the
     * following tick the tune plays and the assets load, which leaves the splash state.
     */
    private void playIntro()
    {
        if (splashCountdown > 0)
        {
            try
            {
                --splashCountdown;

                // Image 3 is loaded at the moment the count reaches 0, so drawSplash shows it
                // alongside the loading message.
                if (splashCountdown == 0)
                {
                    logoImage = null;
                    logoImage = loadImage(3, this);
                }

                repaint();
            }

            catch (Exception exc)
            {
            }

            return;
        }

        byte[] tune = new byte[]
        {
            2, 74, 58, 64, 4, 0, 49, 38, 70, 36, 98, 69, -92, 32, -125, 13, 33, 4, -107, -119, 88, -107, 105, 8, 17, 105, 8, 17, -119, 88, -104, 105, 8, 24, 105, 8, 22, -119, 88, -109, 72, 0
        };
        // Format 1 is the tone format; the gain is set before a single play.
        Sound sound = new Sound(tune,1);
        sound.setGain(240);
        sound.play(1);
        loadAssets();
    }

    /**
     * Serializes the scene into memory first, then replaces the YFS store with a new store holding
     * that single record.
     */
    void saveGame()
    {
        if (scene.heroes[0] == null)
        {
            return;
        }

        try
        {
            String storeName="YFS";
            ByteArrayOutputStream byteStream=new ByteArrayOutputStream();
            DataOutputStream dataStream=new DataOutputStream(byteStream);

            try
            {
                scene.save(dataStream);
                // The store is dropped only after scene.save returns; on the first save there is
                // no store, so the delete throws, and the catch lets the record still be written.
                RecordStore.deleteRecordStore(storeName);
            }
            catch (Exception exc)
            {
            }

            dataStream.close();
            byte[] data=byteStream.toByteArray();
            // Passing true recreates the store that was just deleted.
            RecordStore store=RecordStore.openRecordStore(storeName,true);
            store.addRecord(data,0,data.length);
            store.closeRecordStore();
        }
        catch (Exception exc){}
    }

    void requestExit()
    {
        // The stop phase ends the run loop at its next check; clearing gameThread drops this
        // field's reference to the thread.
        phase = STOP_STATE;
        gameThread=null;
    }

    void showScreen(Displayable screen)
    {
        Display.getDisplay(midlet).setCurrent(screen);
    }

    /**
     * Sizes the menu to its widest row plus room on each side for an arrow and 8 pixels of gap,
     * then centers it; for example, a 48-pixel row with 8-pixel arrows gives 48 + 32 + 2 = 82
     * wide, placed at x (128 - 82) >> 1 = 23 on a 128-pixel screen.
     */
    private void layoutMenu()
    {
        arrowSize=arrowImage.getHeight();
        int maxWidth = 0;

        for (int index = 0; index < menuItems.length; ++index)
        {
            int itemWidth=menuItems[index].length()>0?font.stringWidth(menuItems[index]):0;
            if (maxWidth<itemWidth)
            {
                maxWidth=itemWidth;
            }
        }

        menuWidth=maxWidth+(arrowSize+8)*2+2;
        // Row height is the font height plus 6, so six rows with a 12-pixel font give a menuHeight
        // of 18 * 6 + 4 = 112.
        itemHeight=font.getHeight()+6;
        menuHeight=itemHeight*menuItems.length+4;
        // Subtraction binds before the shift, so this halves the free space.
        menuX=SCREEN_WIDTH-menuWidth>>1;
        menuY=SCREEN_HEIGHT-menuHeight>>1;
    }

    // Opening the menu returns -1; closing it returns the chosen item's action (cursor + 1)
    private int toggleMenu()
    {
        // Every toggle forces one full repaint, so the panel appears or disappears completely.
        fullRepaint = true;

        if (menuOpen)
        {
            menuOpen = false;
            return menuCursor + 1;
        }
        else
        {
            menuOpen = true;
            return -1;
        }
    }

    protected void showNotify()
    {
        paused = false;
    }

    /**
     * Moves phase from 0 to 1, which lets the run loop start calling update; this has an effect
     * only once.
     */
    private boolean beginLoading()
    {
        if (phase != 0)
        {
            return false;
        }

        phase = 1;
        return true;
    }

    /**
     * Loads the tile and arrow images, sizes the menu and moves to the title; if anything throws,
     * state stays on the splash, and playIntro retries on the next tick, playing the tune again.
     */
    private void loadAssets()
    {
        try
        {
            tileImage = loadImage(0,this);
            arrowImage = loadImage(1,this);
            layoutMenu();
            state = TITLE_STATE;
            return;
        }
        catch (Exception exc)
        {
            return;
        }
    }

    /**
     * Returns phase to 0 from any other value and reports whether it changed.
     */
    private boolean resetPhase()
    {
        if (phase == 0)
        {
            return false;
        }

        phase = 0;
        return true;
    }

    /**
     * Keeps the text before the first space, so "ab cd" becomes "ab"; text with no space comes
     * back unchanged.
     */
    private String trimAtSpace(String text)
    {
        for (int index = 0; index < text.length(); ++index)
        {
            if (text.charAt(index) == ' ')
            {
                return text.substring(0, index);
            }
        }

        return text;
    }

    private void moveCursorUp()
    {
        // Wraps from row 0 to the last row.
        --menuCursor;

        if (menuCursor < 0)
        {
            menuCursor = menuItems.length - 1;
        }
    }

    void flushRepaint()
    {
        // Unlike refresh, this calls serviceRepaints so the full-screen paint finishes before the
        // method returns.
        repaint(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        serviceRepaints();
    }
}
