/*
 * Holds the game's settings in static fields, persists them in a record store named options, and
 * provides a form for editing them. Record 1 holds six bytes: the sound, preview, default-keys and
 * progressive flags as 0 or 1, then the starting and garbage levels. Record 2 holds the four
 * custom key codes as ints. saveOptions and readOptions need the caller to have opened the store
 * with openStore and to close it afterwards, while saveKeys and readKeys open and close it
 * themselves. The form copies its widget state into the static fields only when its OK command,
 * typed BACK, is chosen.
 */
package tetris;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.rms.RecordStore;

public class Options extends Form implements CommandListener, ItemStateListener
{
  /**
   * Key codes used when optDefaultKeys is false; they are loaded from and saved to record 2.
   */
  static int keyLeft, keyRight, keyUp, keyDown;
  static boolean optSounds = false;
  static boolean optPreview = true;
  static boolean optDefaultKeys = true;
  static boolean optProgressive = true;
  static int startLevel = 0;
  static int garbageLevel = 0;

  static RecordStore optionsRS;

  /**
   * These are static so MainMenu.redefineKeys can uncheck keysChoice directly, and they exist only
   * after an Options form has been constructed.
   */
  static ChoiceGroup gameChoices;
  static ChoiceGroup keysChoice;
  static Gauge levelGauge, garbageGauge;

  public Options ()
  {
    super ("Options");
    try
    {
      jbInit ();
    }
    catch (Exception e)
    {
      e.printStackTrace ();
    }
  }

  /**
   * Creates the store if it is absent. On failure, openRecordStore throws before the assignment,
   * so optionsRS keeps its previous value and the error is only printed.
   */
  protected static void openStore ()
  {
    try
    {
      optionsRS = RecordStore.openRecordStore ("options", true);
    }
    catch (Exception e)
    {
      e.printStackTrace ();
    }
  }

  protected static void closeStore ()
  {
    try
    {
      optionsRS.closeRecordStore ();
    }
    catch (Exception e)
    {
      e.printStackTrace ();
    }
  }

  private void jbInit () throws Exception
  {
    this.setCommandListener (this);
    this.setItemStateListener (this);
    this.addCommand (new Command ("OK", Command.BACK, 1));

    // Stored values are read before the widgets are built, so the gauges and checkboxes start from
    // them.
    openStore ();
    readOptions ();
    closeStore ();

    gameChoices = new ChoiceGroup ("", ChoiceGroup.MULTIPLE, new String[]
    {
      "Preview", "Progressive"
    }
    , null);
    this.append (gameChoices);

    keysChoice = new ChoiceGroup ("", ChoiceGroup.MULTIPLE, new String[]
    {
      "Default keys"
    }
    , null);
    this.append (keysChoice);

    // Gauge values range from 0 to 4, which fits the single byte each level takes in record 1.
    levelGauge = new Gauge ("Starting level", true, 4, startLevel);
    this.append (levelGauge);

    garbageGauge = new Gauge ("Garbage level", true, 4, garbageLevel);
    this.append (garbageGauge);

    gameChoices.setSelectedFlags (new boolean[]
    {
      optPreview, optProgressive
    }
    );
    keysChoice.setSelectedFlags (new boolean[]
    {
      optDefaultKeys
    }
    );
  }

  public void commandAction (Command command, Displayable displayable)
  {
    // CANCEL and OK arrive from the Current keys form built in itemStateChanged. Its OK, typed
    // CANCEL, returns to this form, and Redefine starts key capture with this form as the origin.
    // BACK is this form's own OK command, which saves the settings.
    if (command.getCommandType () == Command.CANCEL)
      Display.getDisplay (TetrisMIDlet.instance).setCurrent (this);
    else if (command.getCommandType () == Command.OK)
      TetrisMIDlet.mainMenu.redefineKeys (this);
    else if (command.getCommandType () == Command.BACK)
    {
      optPreview = gameChoices.isSelected (0);
      optDefaultKeys = keysChoice.isSelected (0);
      optProgressive = gameChoices.isSelected (1);
      startLevel = levelGauge.getValue ();
      garbageLevel = garbageGauge.getValue ();
      openStore ();
      saveOptions ();
      closeStore ();
      Display.getDisplay (TetrisMIDlet.instance).setCurrent (TetrisMIDlet.mainMenu);
    }
  }

  public void itemStateChanged (Item item)
  {
    // Unchecking Default keys shows the active custom keys. optDefaultKeys is cleared at once so
    // that currentKeys names keyLeft and the other stored keys rather than the defaults; checking
    // the box takes effect only on save.
    if (item == keysChoice)
      if (!keysChoice.isSelected (0))
      {
        Form ck = new Form ("Current keys");
        optDefaultKeys = false;
        ck.append (currentKeys (false));
        ck.addCommand (new Command ("Redefine", Command.OK, 1));
        ck.addCommand (new Command ("OK", Command.CANCEL, 2));
        ck.setCommandListener (this);
        Display.getDisplay (TetrisMIDlet.instance).setCurrent (ck);
      }
  }

  public static void saveOptions ()
  {
    byte[] record = null;
    try
    {
      // This byte order must match readOptions exactly.
      record = new byte[6];
      int p = 0;
      record[p++] = (byte) (optSounds ? 1 : 0);
      record[p++] = (byte) (optPreview ? 1 : 0);
      record[p++] = (byte) (optDefaultKeys ? 1 : 0);
      record[p++] = (byte) (optProgressive ? 1 : 0);

      record[p++] = (byte) startLevel;
      record[p++] = (byte) garbageLevel;

      // The first addRecord in a fresh store gets ID 1, and later saves overwrite that record.
      if (optionsRS.getNumRecords () > 0)
	 optionsRS.setRecord (1, record, 0, record.length);
      else
	 optionsRS.addRecord (record, 0, record.length);
    }
    catch (Exception e)
    {
      e.printStackTrace ();
    }

  }

  public static void saveKeys ()
  {
    byte[] record = null;
    openStore ();

    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream ();
      DataOutputStream dos = new DataOutputStream (baos);

      dos.writeInt (keyLeft);
      dos.writeInt (keyRight);
      dos.writeInt (keyUp);
      dos.writeInt (keyDown);

      record = baos.toByteArray ();
      // The keys must be stored as record 2. With zero or one record present, saveOptions first
      // adds or overwrites record 1, so the following addRecord gets ID 2. For example, an empty
      // store gets the options added as 1 and the keys added as 2.
      if (optionsRS.getNumRecords () > 1)
        optionsRS.setRecord (2, record, 0, record.length);
      else
      {
	saveOptions ();
        optionsRS.addRecord (record, 0, record.length);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace ();
    }
    closeStore ();
  }

  public static void readOptions ()
  {

    try
    {
      // With an empty store, the static defaults stay in effect.
      if (optionsRS.getNumRecords () > 0)
      {
        byte[] record = optionsRS.getRecord (1);

        int p = 0;
        optSounds = (record[p++] == 1);
        optPreview = (record[p++] == 1);
        optDefaultKeys = (record[p++] == 1);
        optProgressive = (record[p++] == 1);

        // Bytes are signed, but levels from 0 to 4 read back unchanged.
        startLevel = record[p++];
        garbageLevel = record[p++];
      }
    }
    catch (Exception e)
    {
      e.printStackTrace ();
    }
  }

  public static boolean readKeys ()
  {
    openStore ();
    try
    {
      // Returns true only when record 2 exists and four ints were read; the store is closed on
      // both return paths.
      if (optionsRS.getNumRecords () > 1)
      {
        byte[] record = optionsRS.getRecord (2);
        ByteArrayInputStream bais = new ByteArrayInputStream (record);
        DataInputStream dis = new DataInputStream (bais);

        keyLeft = dis.readInt ();
        keyRight = dis.readInt ();
        keyUp = dis.readInt ();
        keyDown = dis.readInt ();
        closeStore ();
        return true;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace ();
    }
    closeStore ();
    return false;
  }

  static String currentKeys (boolean showHeader)
  {
    String left, right, rotate, drop;
    // Default keys are named from the canvas's game-action key codes, plus the 5 key for rotate;
    // custom keys are named from the stored codes.
    if (optDefaultKeys)
    {
      left = TetrisMIDlet.gameScreen.getKeyName (
          TetrisMIDlet.gameScreen.getKeyCode (Canvas.UP));
      right = TetrisMIDlet.gameScreen.getKeyName (TetrisMIDlet.gameScreen.getKeyCode (Canvas.DOWN));
      rotate = TetrisMIDlet.gameScreen.getKeyName (Canvas.KEY_NUM5);
      drop = TetrisMIDlet.gameScreen.getKeyName (
          TetrisMIDlet.gameScreen.getKeyCode (Canvas.LEFT));
    }
    else
    {
      left = TetrisMIDlet.gameScreen.getKeyName (keyLeft);
      right = TetrisMIDlet.gameScreen.getKeyName (keyRight);
      rotate = TetrisMIDlet.gameScreen.getKeyName (keyUp);
      drop = TetrisMIDlet.gameScreen.getKeyName (keyDown);
    }
    // With showHeader true, the text starts with a "Current keys:" line, followed by four lines of
    // the form "name - action".
    return (showHeader ? "Current keys:\n" : "") + left + " - left\n" +
			right + " - right\n" +
			rotate + " - rotate\n" +
			drop + " - drop";
  }

}
