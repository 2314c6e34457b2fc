/*
 * Builds the game's start menu and acts on each selection: starting or continuing a game on the
 * shared game screen, showing high scores and options, redefining keys, and showing help and about
 * forms. An optional Continue entry is appended after the six fixed items and is present only
 * while a game can be resumed. savedGame records whether that game must first be loaded from
 * storage. The menu also listens for the Back commands of the help and about forms it creates, so
 * returning from them passes through the same commandAction.
 */
package tetris;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

public class MainMenu extends List implements CommandListener
{

  /**
   * Index of Continue: the six fixed entries take indexes 0 to 5, so an appended Continue lands at
   * 6, and changing the fixed list means changing this value too.
   */
  static byte continueMenuItemNr = 6;
  boolean savedGame = false;

  public MainMenu ()
  {
    super ("HTetris", List.IMPLICIT);
    try
    {
      jbInit ();
    }
    catch (Exception e)
    {
      e.printStackTrace ();
    }
  }

  private void jbInit () throws Exception
  {
    this.setCommandListener (this);
    this.addCommand (new Command ("Exit", Command.EXIT, 1));
    this.append ("New game", null);
    this.append ("High scores", null);
    this.append ("Options", null);
    this.append ("Redefine keys", null);
    this.append ("Help", null);
    this.append ("About", null);
    // A game stored from an earlier session is offered at once, and Continue is preselected.
    if (GameScreen.existsSavedGame ())
    {
      savedGame = true;
      this.addContinue ();
    }
  }

  public void addContinue ()
  {
    this.append ("Continue", null);
    this.setSelectedIndex (continueMenuItemNr, true);
  }

  /**
   * Clears the default-keys flag both in memory and in the options checkbox, and persists the
   * options record. It then shows a GetKey built with d, the screen the request came from.
   */
  public void redefineKeys (Displayable d)
  {
    Options.optDefaultKeys = false;
    Options.keysChoice.setSelectedIndex (0, false);
    Options.openStore ();
    Options.saveOptions ();
    Options.closeStore ();
    Display.getDisplay (TetrisMIDlet.instance).setCurrent (new GetKey (d));
  }

  public void commandAction (Command command, Displayable displayable)
  {
    if (command.getCommandType () == Command.EXIT)
      TetrisMIDlet.quitApp ();
    if (command.getCommandType () == Command.BACK)
      Display.getDisplay (TetrisMIDlet.instance).setCurrent (this);
    if (command == List.SELECT_COMMAND)
      switch (this.getSelectedIndex ())
      {
      case 0:
        // Starting a new game discards any resumable one, so the Continue entry is removed and the
        // selection is reset to the first item.
        if (this.size () > continueMenuItemNr)
        {
          this.delete (continueMenuItemNr);
          this.setSelectedIndex (0, true);
        }
        savedGame = false;
        Display.getDisplay (TetrisMIDlet.instance).setCurrent (TetrisMIDlet.gameScreen);
        TetrisMIDlet.gameScreen.startGame ();
        break;
      case 1:
        TetrisMIDlet.highScores.updateScores ();
        Display.getDisplay (TetrisMIDlet.instance).setCurrent (TetrisMIDlet.highScores);
        break;
      case 2:
        Display.getDisplay (TetrisMIDlet.instance).setCurrent (TetrisMIDlet.options);
        break;

      case 3:
        redefineKeys (this);
        break;

      case 4:
        Form help = new Form ("Help");

        help.append ("This is a classic tetris game. Your aim is to put the falling blocks in the way they form full rows, which will dissappear.");
        help.append ("\n\n" + Options.currentKeys (true));

        help.setCommandListener (this);
        help.addCommand (new Command ("Back", Command.BACK, 1));
        Display.getDisplay (TetrisMIDlet.instance).setCurrent (help);
        break;
      case 5:
        Form about = new Form ("About");
        // getAppProperty may return null when the attribute is absent, and the title then shows no
        // version.
        String version = TetrisMIDlet.instance.getAppProperty ("MIDlet-Version");
        about.append ("HTetris " + (version == null ? "" : version));
        about.append (
          "\n(c) 2002\nCopyrights by\nAlex Sample");
        about.setCommandListener (this);
        about.addCommand (new Command ("Back", Command.BACK, 1));
        Display.getDisplay (TetrisMIDlet.instance).setCurrent (about);
        break;
      case 6:
        this.delete (continueMenuItemNr);
        this.setSelectedIndex (0, true);
        // A stored game must load first; if loading fails, the menu stays current with Continue
        // already removed. Otherwise, the game already held by gameScreen is resumed as it is.
        if (savedGame)
          if (!TetrisMIDlet.gameScreen.loadGame ())
            break;
        savedGame = false;
        Display.getDisplay (TetrisMIDlet.instance).setCurrent (TetrisMIDlet.gameScreen);
        TetrisMIDlet.gameScreen.resumeGame ();
        break;
      }
  }
}
