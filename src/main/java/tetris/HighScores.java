/*
 * Keeps a table of five names and scores in a record store and shows it as a form. gameOver
 * reloads the table and, for a score above the fifth, asks for a name in a TextBox whose OK comes
 * back to commandAction. That inserts the entry, writes the table and shows it. Back returns to
 * the main menu.
 */
package tetris;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class HighScores extends Form implements CommandListener
{
  String[] names = {"", "", "", "", ""};
  int[] scores = new int[5];
  /**
   * The score waiting for its name.
   */
  int newScore;

  public HighScores ()
  {
    super ("High scores");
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
    this.addCommand (new Command ("Back", Command.BACK, 1));
  }

  /**
   * Record 1 of the store "scores" holds five names and scores, best first.
   */
  public void updateScores ()
  {
    try
    {
      RecordStore rs = RecordStore.openRecordStore ("scores", true);
      // A new, empty store leaves the arrays as they are, which at first means five empty names
      // with score 0.
      if (rs.getNumRecords () > 0)
      {
        DataInputStream dis = new DataInputStream (new ByteArrayInputStream (rs.getRecord (1)));
        for (int i = 0; i < 5; i++)
        {
          names[i] = dis.readUTF ();
          scores[i] = dis.readInt ();
        }
      }
      rs.closeRecordStore ();
    }
    catch (Exception e)
    {
      e.printStackTrace ();
    }
    this.deleteAll ();
    // Listing stops at the first zero score, so empty places are not shown.
    for (int i = 0; i < 5 && scores[i] > 0; i++)
      this.append ((i + 1) + ". " + names[i] + "  " + scores[i] + "\n");
  }

  /**
   * A score that makes the table first asks for the player's name.
   */
  void gameOver (int score)
  {
    updateScores ();
    newScore = score;
    Displayable next = this;
    // The score must be strictly above the fifth: a tie with it, or any score of 0, is not
    // entered.
    if (score > scores[4])
    {
      next = new TextBox ("Your name", "", 12, TextField.ANY);
      next.addCommand (new Command ("OK", Command.OK, 1));
      next.setCommandListener (this);
    }
    Display.getDisplay (TetrisMIDlet.instance).setCurrent (next);
  }

  public void commandAction (Command command, Displayable displayable)
  {
    if (command.getCommandType () == Command.BACK)
    {
      Display.getDisplay (TetrisMIDlet.instance).setCurrent (TetrisMIDlet.mainMenu);
      return;
    }
    int i = 4;
    // Entries with a lower score move down one place and the fifth drops out; the new entry goes
    // below equal scores. E.g. with scores 300, 0, 0, 0, 0 and a new 400, all shift and 400 lands
    // at index 0.
    for (; i > 0 && scores[i - 1] < newScore; i--)
    {
      scores[i] = scores[i - 1];
      names[i] = names[i - 1];
    }
    scores[i] = newScore;
    // Any command but Back comes from the name box.
    names[i] = ((TextBox) displayable).getString ();
    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream ();
      DataOutputStream dos = new DataOutputStream (baos);
      for (int k = 0; k < 5; k++)
      {
        dos.writeUTF (names[k]);
        dos.writeInt (scores[k]);
      }
      byte[] record = baos.toByteArray ();
      RecordStore rs = RecordStore.openRecordStore ("scores", true);
      // The table stays a single record 1.
      if (rs.getNumRecords () > 0)
        rs.setRecord (1, record, 0, record.length);
      else
        rs.addRecord (record, 0, record.length);
      rs.closeRecordStore ();
    }
    catch (Exception e)
    {
      e.printStackTrace ();
    }
    updateScores ();
    Display.getDisplay (TetrisMIDlet.instance).setCurrent (this);
  }
}
