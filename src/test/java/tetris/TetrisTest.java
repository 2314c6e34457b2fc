/*
 * Launches the MIDlet in the headless MicroEmulator and drives it as a user would, firing menu
 * selections, commands and key presses on its screens. It then checks the fields of GameScreen,
 * HighScores and Options and the record stores. restart quits and relaunches inside one JVM, so
 * stored games, scores and keys carry over between launches as on a phone.
 */
package tetris;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.Test;
import org.microemu.app.Headless;

public class TetrisTest
{
  static final String DEFAULT_KEYS = "UP - left\nDOWN - right\n5 - rotate\nLEFT - drop";

  /** Quits as Exit does and starts as the emulator does, the options back at their defaults. */
  static void restart () throws Exception
  {
    // quitApp stores a running game, as Exit does.
    if (TetrisMIDlet.instance != null)
      TetrisMIDlet.quitApp ();
    // These Options fields are static and outlive a relaunch, so they are reset by hand.
    Options.optPreview = Options.optDefaultKeys = Options.optProgressive = true;
    Options.startLevel = Options.garbageLevel = 0;
    Headless.main (new String[] {"--rms", "file", "--appclassloader", "system",
      "tetris.TetrisMIDlet", "--propertiesjad", "target/test-classes/test.jad"});
    shown ("HTetris");
  }

  /** Waits for the screen with this title or class: the emulator shows it a moment later. */
  static Displayable shown (Object screen) throws Exception
  {
    // Makes up to 100 checks 20 ms apart, about 2 s. The sleep sits in the update, so the first
    // check comes at once.
    for (int i = 0; i < 100; i++, Thread.sleep (20))
    {
      Displayable d = Display.getDisplay (TetrisMIDlet.instance).getCurrent ();
      if (d != null && (screen.equals (d.getTitle ()) || screen == d.getClass ()))
        return d;
    }
    throw new AssertionError ("not shown: " + screen);
  }

  static Command command (int type)
  {
    return new Command ("", type, 1);
  }

  static GameScreen choose (int item)
  {
    TetrisMIDlet.mainMenu.setSelectedIndex (item, true);
    // Fires select as a tap on the item would; the returned screen only matters for items that
    // start or continue a game.
    TetrisMIDlet.mainMenu.commandAction (List.SELECT_COMMAND, TetrisMIDlet.mainMenu);
    return TetrisMIDlet.gameScreen;
  }

  static String text (Form form)
  {
    String s = "";
    for (int i = 0; i < form.size (); i++)
      s += ((StringItem) form.get (i)).getText ();
    return s;
  }

  static int blocks (byte[] row)
  {
    int n = 0;
    for (int x = 0; x < row.length; x++)
      n += row[x] == 0 ? 0 : 1;
    return n;
  }

  static void enterName (String name) throws Exception
  {
    TextBox box = (TextBox) shown ("Your name");
    box.setString (name);
    // The box's listener is the table, so OK is sent to it.
    TetrisMIDlet.highScores.commandAction (command (Command.OK), box);
    shown ("High scores");
  }

  @Before
  public void clean () throws Exception
  {
    // The first restart ends whatever the last test left running and gives a running app for
    // listing and deleting the stores. The second launches on empty stores.
    restart ();
    String[] names = RecordStore.listRecordStores ();
    for (int i = 0; names != null && i < names.length; i++)
      RecordStore.deleteRecordStore (names[i]);
    restart ();
  }

  @Test
  public void startShowsTheMenuAndExitQuits () throws Exception
  {
    assertEquals (6, TetrisMIDlet.mainMenu.size ());
    choose (0);
    TetrisMIDlet.mainMenu.commandAction (command (Command.EXIT), TetrisMIDlet.mainMenu);
    assertTrue (GameScreen.existsSavedGame ());
  }

  @Test
  public void newGamePlaysOnTheDefaultKeys () throws Exception
  {
    GameScreen game = choose (0);
    int px = game.px, py = game.py;
    // At level 0 a row falls every 800 ms.
    Thread.sleep (1000);
    assertTrue (game.py > py);
    game.keyPressed (game.getKeyCode (Canvas.UP));
    // Key 1 does nothing on default keys, so the piece stays one step left.
    game.keyPressed (Canvas.KEY_NUM1);
    assertEquals (px - 1, game.px);
    game.keyPressed (game.getKeyCode (Canvas.DOWN));
    game.keyPressed (game.getKeyCode (Canvas.DOWN));
    assertEquals (px + 1, game.px);
    int[] cells = game.cells;
    game.keyPressed (Canvas.KEY_NUM5);
    assertEquals (GameScreen.SIZES[game.type] - 1 - cells[1], game.cells[0]);
    game.keyPressed (game.getKeyCode (Canvas.LEFT));
    int landed = 0;
    for (int y = 0; y < GameScreen.H; y++)
      landed += blocks (game.well[y]);
    // The dropped piece's four blocks are the only ones in the well, and the next piece starts at
    // the top.
    assertEquals (4, landed);
    assertEquals (0, game.py);
  }

  @Test
  public void fullRowsClearScoreAndRaiseTheLevel () throws Exception
  {
    GameScreen game = choose (0);
    game.stopTimer ();
    game.lines = 9;
    for (int y = 18; y < GameScreen.H; y++)
      game.well[y] = new byte[] {0, 0, 8, 8, 8, 8, 8, 8, 8, 8};
    game.type = 1;
    game.cells = GameScreen.SHAPES[1];
    game.px = 0;
    game.py = 18;
    assertFalse (game.move (game.cells, -1, 0) || game.move (game.cells, 1, 0));
    // Two rows at level 0 give 100 points. Lines go from 9 to 11 and pass ten, so the level rises
    // and a new timer starts.
    game.tick ();
    assertEquals (0, blocks (game.well[19]));
    assertEquals (100, game.score);
    assertEquals (11, game.lines);
    assertEquals (1, game.level);
    assertNotNull (game.timer);
  }

  @Test
  public void pauseAndContinueResumeTheSameGame () throws Exception
  {
    choose (0);
    // The restart stores the first game, and starting a new one must delete it.
    restart ();
    GameScreen game = choose (0);
    assertFalse (GameScreen.existsSavedGame ());
    game.score = 77;
    game.commandAction (command (Command.STOP), game);
    shown ("HTetris");
    assertNull (game.timer);
    // The menu now has Continue at index 6, selected.
    assertEquals (6, TetrisMIDlet.mainMenu.getSelectedIndex ());
    choose (6);
    shown (GameScreen.class);
    assertEquals (77, game.score);
    assertNotNull (game.timer);
  }

  @Test
  public void aStoredGameComesBackThroughContinue () throws Exception
  {
    GameScreen game = choose (0);
    game.score = 77;
    game.well[19][0] = 8;
    // The restart stores this game; Continue loads it, and the store is deleted.
    restart ();
    assertEquals (6, TetrisMIDlet.mainMenu.getSelectedIndex ());
    GameScreen loaded = choose (6);
    assertEquals (77, loaded.score);
    assertEquals (8, loaded.well[19][0]);
    assertArrayEquals (game.cells, loaded.cells);
    assertFalse (GameScreen.existsSavedGame ());
    // Quitting stores the continued game again. Cutting its record to 3 bytes makes loading fail,
    // so the menu stays, and with the store deleted Continue is gone.
    restart ();
    RecordStore store = RecordStore.openRecordStore ("game", false);
    store.setRecord (1, new byte[3], 0, 3);
    store.closeRecordStore ();
    restart ();
    choose (6);
    Thread.sleep (200);
    assertSame (TetrisMIDlet.mainMenu, shown ("HTetris"));
    assertEquals (6, TetrisMIDlet.mainMenu.size ());
  }

  @Test
  public void aScoreThatMakesTheTableIsEnteredWithAName () throws Exception
  {
    GameScreen game = choose (0);
    game.stopTimer ();
    game.score = 300;
    // Rows 2 to 19 are full but for x 9. Every shape covers cell (4, 1) where it appears, so the
    // piece lands at once and the next can't fit: game over with 300, which beats the empty table.
    for (int y = 2; y < GameScreen.H; y++)
      game.well[y] = new byte[] {8, 8, 8, 8, 8, 8, 8, 8, 8, 0};
    game.tick ();
    assertFalse (game.inGame);
    enterName ("Ann");
    restart ();
    // 0 doesn't beat the fifth score of 0, so no name is asked.
    TetrisMIDlet.highScores.gameOver (0);
    shown ("High scores");
    TetrisMIDlet.highScores.gameOver (400);
    enterName ("Eve");
    assertEquals ("1. Eve  400\n2. Ann  300\n", text (TetrisMIDlet.highScores));
    TetrisMIDlet.highScores.commandAction (command (Command.BACK), TetrisMIDlet.highScores);
    shown ("HTetris");
  }

  @Test
  public void optionsAreStoredAndHoldForTheNextGame () throws Exception
  {
    choose (2);
    Options.gameChoices.setSelectedFlags (new boolean[] {false, false});
    Options.levelGauge.setValue (3);
    Options.garbageGauge.setValue (2);
    TetrisMIDlet.options.commandAction (command (Command.BACK), TetrisMIDlet.options);
    shown ("HTetris");
    restart ();
    assertFalse (Options.gameChoices.isSelected (0) || Options.optProgressive);
    GameScreen game = choose (0);
    assertEquals (3, game.level);
    // Garbage level 2 touches rows 16 to 19 only, each with a hole.
    assertEquals (0, blocks (game.well[15]));
    for (int y = 16; y < GameScreen.H; y++)
      assertTrue (blocks (game.well[y]) < GameScreen.W);
    assertTrue (blocks (game.well[16]) + blocks (game.well[19]) > 0);
  }

  @Test
  public void untickingDefaultKeysShowsTheCurrentKeys () throws Exception
  {
    choose (2);
    Options.keysChoice.setSelectedIndex (0, false);
    TetrisMIDlet.options.itemStateChanged (Options.keysChoice);
    Form keys = (Form) shown ("Current keys");
    assertEquals (DEFAULT_KEYS, text (keys));
    TetrisMIDlet.options.commandAction (command (Command.CANCEL), keys);
    shown ("Options");
    TetrisMIDlet.options.commandAction (command (Command.OK), keys);
    GetKey getKey = (GetKey) shown (GetKey.class);
    // Codes 49 to 52, the keys 1 to 4, answer the four questions.
    for (int key = 49; key < 53; key++)
      getKey.keyPressed (key);
    shown ("Options");
  }

  @Test
  public void redefinedKeysAreStoredAndPlay () throws Exception
  {
    choose (3);
    GetKey getKey = (GetKey) shown (GetKey.class);
    // Codes 52, 54, 56 and 58 become left, right, rotate and drop.
    for (int key = 52; key < 60; key += 2)
      getKey.keyPressed (key);
    shown ("HTetris");
    restart ();
    assertEquals ("4 - left\n6 - right\n8 - rotate\n: - drop", Options.currentKeys (false));
    GameScreen game = choose (0);
    int px = game.px;
    // After the relaunch the stored keys apply: of the UP press and key 52, only one moves the
    // piece.
    game.keyPressed (game.getKeyCode (Canvas.UP));
    game.keyPressed (52);
    assertEquals (px - 1, game.px);
  }

  @Test
  public void helpListsTheKeys () throws Exception
  {
    choose (4);
    Form help = (Form) shown ("Help");
    assertTrue (text (help).endsWith ("Current keys:\n" + DEFAULT_KEYS));
    TetrisMIDlet.mainMenu.commandAction (command (Command.BACK), help);
    shown ("HTetris");
  }

  @Test
  public void aboutShowsTheVersion () throws Exception
  {
    choose (5);
    Form about = (Form) shown ("About");
    assertTrue (text (about).startsWith ("HTetris 1.0\n(c) 2002"));
    TetrisMIDlet.mainMenu.commandAction (command (Command.BACK), about);
    shown ("HTetris");
  }
}
