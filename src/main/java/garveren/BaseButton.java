/*
 * Draws a rounded button with a centred label and keeps one selected flag, which decides whether
 * it is drawn in the highlight colour or in black. Both press and setFocus overwrite that flag, so
 * whichever ran last wins. setBounds must run before drawing or hit testing, because it also sets
 * the corner arc.
 */
package garveren;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A rounded button with a centred label. It is selected while it holds the focus or while the
 * pointer presses it; its focus id tells which focus index is its own.
 */
class BaseButton {
  int x;
  int y;
  int width;
  int height;
  int arc;
  String label;
  Font font;
  boolean selected;
  private int focusId;

  BaseButton(int focusId, String label, Font font) {
    this.focusId = focusId;
    this.label = label;
    this.font = font;
  }

  public void draw(Graphics g) {
    if(selected) {
      g.setColor(0xFF0077);
    }
    else {
      g.setColor(0);
    }
    g.fillRoundRect(x, y, width, height, arc, arc);
    g.setColor(255, 255, 255);

    g.setFont(font);
    // Centres the label in the box: a width of 100 and a text width of 40 put the text at x + 30.
    g.drawString(label, x + ((width - font.stringWidth(label)) / 2), y + ((height - font.getHeight()) / 2), g.TOP | g.LEFT);

    g.setColor(0x00999999);
    g.drawRoundRect(x + 1, y + 1, width - 2, height - 2, arc, arc);
    g.drawRoundRect(x, y, width, height, arc, arc);
  }

  public final void setBounds(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    // The arc is half the height, so a height of 30 gives an arc of 15.
    arc = height / 2;
  }

  public final int getX() {
    return x;
  }

  public final int getHeight() {
    return height;
  }

  public final void setText(String text) {
    label = text;
  }

  public final void press(int px, int py) {
    selected = hitTest(px, py);
  }

  public final boolean hitTest(int px, int py) {
    // The right and bottom edges fall outside, so x + width itself is a miss.
    return px >= x && px < x + width && py >= y && py < y + height;
  }

  public final void setFocus(int focusIndex) {
    selected = matchesFocus(focusIndex);
  }

  public final boolean matchesFocus(int focusIndex) {
    return focusIndex == focusId;
  }
}
