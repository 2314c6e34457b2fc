/*
 * Collects four key codes, one press each, into the static key fields of Options: paint names the
 * action at keyNr, and keyPressed stores the code pressed and moves on.
 */
package tetris;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Asks in turn for the keys for left, right, rotate and drop, stores them and shows next again.
 */
public class GetKey extends Canvas
{
  static final String[] ACTIONS = {"left", "right", "rotate", "drop"};
  Displayable next;
  /**
   * Index into ACTIONS of the key being asked for, 0 to 3.
   */
  int keyNr = 0;

  public GetKey (Displayable next)
  {
    this.next = next;
  }

  protected void paint (Graphics g)
  {
    g.setColor (0xffffff);
    g.fillRect (0, 0, getWidth (), getHeight ());
    g.setColor (0);
    g.drawString ("Press the key for", getWidth () / 2, getHeight () / 3,
                  Graphics.TOP | Graphics.HCENTER);
    g.drawString (ACTIONS[keyNr], getWidth () / 2, getHeight () / 2, Graphics.TOP | Graphics.HCENTER);
  }

  protected void keyPressed (int keyCode)
  {
    switch (keyNr)
    {
    case 0:
      Options.keyLeft = keyCode;
      break;
    case 1:
      Options.keyRight = keyCode;
      break;
    case 2:
      Options.keyUp = keyCode;
      break;
    // The fourth press saves all four and returns to the screen given to the constructor, leaving
    // keyNr at 3.
    default:
      Options.keyDown = keyCode;
      Options.saveKeys ();
      Display.getDisplay (TetrisMIDlet.instance).setCurrent (next);
      return;
    }
    keyNr++;
    repaint ();
  }
}
