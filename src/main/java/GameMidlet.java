/*
 * MIDlet entry point. The constructor stores itself and a new GameCanvas in static fields,
 * startApp shows that canvas, and exit() lets other code end the application through the static
 * instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{

    public static GameCanvas game;

    public static Display display;

    public static GameMidlet instance;


    public GameMidlet()
    {
      super();
      instance = this;
      game = new GameCanvas();
      display = Display.getDisplay(this);
    }

    protected final void startApp()
    {
      display.setCurrent(game);
    }

    protected final void pauseApp()
    {
    }

    protected final void destroyApp(boolean unconditional)
    {
    }

    public static final void exit()
    {
      instance.notifyDestroyed();
      instance = null;
    }
}
