package tetris;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TetrisMIDlet extends MIDlet
{
  static TetrisMIDlet instance;
  static MainMenu mainMenu;
  static Options options;
  static GameScreen gameScreen;
  static HighScores highScores;

  /**
   * The game screen comes first: Options asks it for key names. Where no keys are stored, the
   * custom keys start as the default ones.
   */
  public void startApp ()
  {
    if (instance == this)
    {
      Display.getDisplay (this).setCurrent (Display.getDisplay (this).getCurrent ());
      return;
    }
    instance = this;
    gameScreen = new GameScreen ();
    options = new Options ();
    if (!Options.readKeys ())
    {
      Options.keyLeft = gameScreen.getKeyCode (Canvas.UP);
      Options.keyRight = gameScreen.getKeyCode (Canvas.DOWN);
      Options.keyUp = Canvas.KEY_NUM5;
      Options.keyDown = gameScreen.getKeyCode (Canvas.LEFT);
    }
    highScores = new HighScores ();
    mainMenu = new MainMenu ();
    Display.getDisplay (this).setCurrent (mainMenu);
  }

  public void pauseApp ()
  {
  }

  /**
   * A game running or paused is stored, to be offered as Continue on the next start.
   */
  public void destroyApp (boolean unconditional)
  {
    gameScreen.saveGame ();
  }

  static void quitApp ()
  {
    instance.destroyApp (true);
    instance.notifyDestroyed ();
  }
}
