/*
 * Runs one game of falling blocks, drawn for a phone held sideways. startGame or loadGame fills
 * the well and the piece fields, and a Timer then calls tick, which lowers or lands the piece,
 * clears full rows, scores and brings the next piece. Meanwhile keyPressed moves, turns or drops
 * the same piece. The timer thread and key events share these fields, so tick, keyPressed,
 * startGame and loadGame are synchronized, while saveGame and loadGame carry a game across runs in
 * the record store "game".
 */
package tetris;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class GameScreen extends Canvas implements CommandListener
{
  static final int W = 10, H = 20;
  /**
   * The blocks of each piece as x, y pairs inside a square of SIZES[type], which it turns in.
   */
  static final int[][] SHAPES =
  {
    {0, 1, 1, 1, 2, 1, 3, 1}, {0, 0, 1, 0, 0, 1, 1, 1}, {1, 0, 0, 1, 1, 1, 2, 1},
    {1, 0, 2, 0, 0, 1, 1, 1}, {0, 0, 1, 0, 1, 1, 2, 1}, {0, 0, 0, 1, 1, 1, 2, 1},
    {2, 0, 0, 1, 1, 1, 2, 1}
  };
  static final int[] SIZES = {4, 2, 3, 3, 3, 3, 3};
  /**
   * Index 0 is an empty cell, 1 to 7 the pieces, 8 a garbage block.
   */
  static final int[] COLORS = {0xffffff, 0x00c0c0, 0xc0c000, 0xa000a0, 0x00c000, 0xc00000,
    0x0000c0, 0xe08000, 0x808080};
  /**
   * Points for 0 to 4 rows cleared by one piece, multiplied by level + 1.
   */
  static final int[] ROW_SCORES = {0, 40, 100, 300, 1200};

  Random random = new Random ();
  Timer timer;
  /**
   * well[y][x]: y counts down the well, x across it.
   */
  byte[][] well = new byte[H][W];
  /**
   * The falling piece as four x, y pairs counted from px, py. It may be a SHAPES row itself, so it
   * is replaced and never written into.
   */
  int[] cells;
  int type, next, px, py, score, lines, level;
  /**
   * True until the game is over; such a game is stored on quitting.
   */
  boolean inGame = false;

  public GameScreen ()
  {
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
    this.addCommand (new Command ("Pause", Command.STOP, 1));
  }

  public void commandAction (Command command, Displayable displayable)
  {
    // Pause is the only command added, so any command here stops the timer, adds Continue to the
    // menu and shows the menu.
    stopTimer ();
    TetrisMIDlet.mainMenu.addContinue ();
    Display.getDisplay (TetrisMIDlet.instance).setCurrent (TetrisMIDlet.mainMenu);
  }

  public synchronized void startGame ()
  {
    deleteSavedGame ();
    well = new byte[H][W];
    score = lines = 0;
    level = Options.startLevel;
    // The bottom 2 * garbageLevel rows get random garbage with one hole each, so none starts full;
    // level 2 fills rows 16 to 19.
    for (int y = H - 2 * Options.garbageLevel; y < H; y++)
    {
      for (int x = 0; x < W; x++)
        well[y][x] = (byte) (random.nextInt (2) * 8);
      well[y][random.nextInt (W)] = 0;
    }
    next = random.nextInt (7);
    newPiece ();
    inGame = true;
    resumeGame ();
  }

  public void resumeGame ()
  {
    startTimer ();
    repaint ();
  }

  void startTimer ()
  {
    stopTimer ();
    timer = new Timer ();
    // Level 0 gives 50 + 1500 / 2 = 800 ms per row, and level 8 gives 200 ms.
    int interval = 50 + 1500 / (level + 2);
    timer.schedule (new TimerTask ()
    {
      public void run ()
      {
        tick ();
      }
    }
    , interval, interval);
  }

  void stopTimer ()
  {
    if (timer != null)
      timer.cancel ();
    timer = null;
  }

  void newPiece ()
  {
    type = next;
    next = random.nextInt (7);
    cells = SHAPES[type];
    px = (W - SIZES[type]) / 2;
    py = 0;
    // A piece that collides where it appears ends the game and passes the score to the high-score
    // table.
    if (!fits (cells, px, py))
    {
      stopTimer ();
      inGame = false;
      TetrisMIDlet.highScores.gameOver (score);
    }
  }

  boolean fits (int[] c, int x, int y)
  {
    for (int i = 0; i < 8; i += 2)
    {
      int bx = x + c[i], by = y + c[i + 1];
      if (bx < 0 || bx >= W || by < 0 || by >= H || well[by][bx] != 0)
        return false;
    }
    return true;
  }

  boolean move (int[] c, int dx, int dy)
  {
    if (!fits (c, px + dx, py + dy))
      return false;
    cells = c;
    px += dx;
    py += dy;
    repaint ();
    return true;
  }

  /**
   * A piece that can't fall lands, full rows clear and the next piece comes.
   */
  synchronized void tick ()
  {
    if (!inGame || move (cells, 0, 1))
      return;
    // Landing writes type + 1, its COLORS index, into each covered cell.
    for (int i = 0; i < 8; i += 2)
      well[py + cells[i + 1]][px + cells[i]] = (byte) (type + 1);
    int full = 0;
    // After full row y is removed, row y holds the old row y - 1, which was already checked and is
    // not full, so the top-down scan goes on at y + 1.
    for (int y = 0; y < H; y++)
    {
      int x = 0;
      while (x < W && well[y][x] != 0)
        x++;
      if (x < W)
        continue;
      // Rows move down by reference, and row 0 gets a fresh array so no two rows share one.
      for (int k = y; k > 0; k--)
        well[k] = well[k - 1];
      well[0] = new byte[W];
      full++;
    }
    // Only rows the piece reaches can fill, so full is 0 to 4; two rows at level 0 give 100 * 1 =
    // 100.
    score += ROW_SCORES[full] * (level + 1);
    lines += full;
    // The level rises when lines passes a multiple of ten, e.g. 9 + 2: 11 / 10 = 1 > 9 / 10 = 0.
    // The timer restarts at the new speed.
    if (Options.optProgressive && lines / 10 > (lines - full) / 10)
    {
      level++;
      startTimer ();
    }
    newPiece ();
    repaint ();
  }

  protected synchronized void keyPressed (int keyCode)
  {
    if (timer == null)
      return;
    // Default keys are game actions turned for the sideways phone: UP moves left, DOWN right, 5
    // turns and LEFT drops. Otherwise the key codes stored in Options are compared.
    boolean d = Options.optDefaultKeys;
    int action = getGameAction (keyCode);
    if (d ? action == UP : keyCode == Options.keyLeft)
      move (cells, -1, 0);
    else if (d ? action == DOWN : keyCode == Options.keyRight)
      move (cells, 1, 0);
    else if (d ? keyCode == KEY_NUM5 : keyCode == Options.keyUp)
    {
      int[] turned = new int[8];
      for (int i = 0; i < 8; i += 2)
      {
        // A quarter turn inside the piece's square: (x, y) becomes (size - 1 - y, x), so with size
        // 3 block (0, 0) goes to (2, 0).
        turned[i] = SIZES[type] - 1 - cells[i + 1];
        turned[i + 1] = cells[i];
      }
      move (turned, 0, 0);
    }
    else if (d ? action == LEFT : keyCode == Options.keyDown)
    {
      // The piece falls as far as it can; tick then can't lower it, so it lands at once.
      while (move (cells, 0, 1))
        ;
      tick ();
    }
  }

  /**
   * For the phone held sideways: the well's rows run from right to left, its left side at the top.
   */
  protected void paint (Graphics g)
  {
    // Cell size: H cells must fit across the width less the 2 border pixels, and W cells into half
    // the height, leaving the rest for preview and text. A 176 by 208 screen gives min(8, 10) = 8.
    int c = Math.min ((getWidth () - 2) / H, getHeight () / (2 * W));
    g.setColor (0xffffff);
    g.fillRect (0, 0, getWidth (), getHeight ());
    g.setColor (0);
    g.drawRect (0, 0, H * c + 1, W * c + 1);
    for (int y = 0; y < H; y++)
      for (int x = 0; x < W; x++)
        drawBlock (g, c, 1 + (H - 1) * c, 1, x, y, well[y][x]);
    if (inGame)
      for (int i = 0; i < 8; i += 2)
      {
        drawBlock (g, c, 1 + (H - 1) * c, 1, px + cells[i], py + cells[i + 1], type + 1);
        if (Options.optPreview)
          drawBlock (g, c, getWidth () - 2 * c, W * c + 4, SHAPES[next][i],
                     SHAPES[next][i + 1], next + 1);
      }
    g.setColor (0);
    int h = g.getFont ().getHeight ();
    g.drawString ("Score " + score, 0, W * c + 4, Graphics.TOP | Graphics.LEFT);
    g.drawString ("Lines " + lines, 0, W * c + 4 + h, Graphics.TOP | Graphics.LEFT);
    g.drawString ("Level " + level, 0, W * c + 4 + 2 * h, Graphics.TOP | Graphics.LEFT);
  }

  void drawBlock (Graphics g, int c, int left, int top, int x, int y, int block)
  {
    if (block == 0)
      return;
    g.setColor (COLORS[block]);
    // Row y runs leftward from left, so with left = 1 + (H - 1) * c row 0 sits at the right;
    // column x runs down from top. c - 1 leaves a one-pixel gap.
    g.fillRect (left - y * c, top + x * c, c - 1, c - 1);
  }

  static boolean existsSavedGame ()
  {
    String[] names = RecordStore.listRecordStores ();
    for (int i = 0; names != null && i < names.length; i++)
      if (names[i].equals ("game"))
        return true;
    return false;
  }

  static void deleteSavedGame ()
  {
    try
    {
      // A missing store throws, which is ignored, so this works whether or not a game is stored.
      RecordStore.deleteRecordStore ("game");
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Record 1 of the store "game": the well, the falling piece, the next one, score, lines, level.
   */
  void saveGame ()
  {
    if (!inGame)
      return;
    stopTimer ();
    deleteSavedGame ();
    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream ();
      DataOutputStream dos = new DataOutputStream (baos);
      for (int y = 0; y < H; y++)
        dos.write (well[y]);
      dos.writeInt (type);
      for (int i = 0; i < 8; i++)
        dos.writeInt (cells[i]);
      int[] values = {px, py, next, score, lines, level};
      for (int i = 0; i < values.length; i++)
        dos.writeInt (values[i]);
      byte[] record = baos.toByteArray ();
      RecordStore rs = RecordStore.openRecordStore ("game", true);
      rs.addRecord (record, 0, record.length);
      rs.closeRecordStore ();
    }
    catch (Exception e)
    {
      e.printStackTrace ();
    }
  }

  /**
   * Takes the stored game out of the store; false when it is missing or unreadable.
   */
  public synchronized boolean loadGame ()
  {
    boolean loaded = false;
    try
    {
      RecordStore rs = RecordStore.openRecordStore ("game", false);
      DataInputStream dis = new DataInputStream (new ByteArrayInputStream (rs.getRecord (1)));
      rs.closeRecordStore ();
      well = new byte[H][W];
      for (int y = 0; y < H; y++)
        dis.readFully (well[y]);
      type = dis.readInt ();
      cells = new int[8];
      for (int i = 0; i < 8; i++)
        cells[i] = dis.readInt ();
      px = dis.readInt ();
      py = dis.readInt ();
      next = dis.readInt ();
      score = dis.readInt ();
      lines = dis.readInt ();
      level = dis.readInt ();
      loaded = inGame = true;
    }
    catch (Exception e)
    {
      e.printStackTrace ();
    }
    // The store is deleted whether or not reading worked, so a broken record isn't offered again.
    deleteSavedGame ();
    return loaded;
  }
}
