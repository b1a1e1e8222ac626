package garveren;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A button that shows one of its options; a tap, or select while it holds the focus, steps to the
 * next option and wraps to the first after the last.
 */
final class OptionSelector {
  private int focusId;
  private String[] options;
  private Font font;
  private int selectedOption;
  private boolean focused;
  private boolean pressed;
  private int x;
  private int y;
  private int width;
  private int height;

  public OptionSelector(int focusId, String[] options, Font font) {
    this.focusId = focusId;
    this.options = options;
    this.font = font;
  }

  public final void setBounds(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public final void draw(Graphics g) {
    int arc = height / 2;
    // Highlighted while it holds the focus or while the pointer presses it.
    g.setColor(focused || pressed ? 0xFF0077 : 0);
    g.fillRoundRect(x, y, width, height, arc, arc);
    g.setColor(0x999999);
    g.drawRoundRect(x, y, width, height, arc, arc);
    g.setColor(255, 255, 255);
    g.setFont(font);
    // The arrows are part of the text, so they count in the centring width.
    String text = "< " + options[selectedOption] + " >";
    g.drawString(text, x + (width - font.stringWidth(text)) / 2, y + (height - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
  }

  private boolean contains(int px, int py) {
    return px >= x && px < x + width && py >= y && py < y + height;
  }

  public final void press(int px, int py) {
    pressed = contains(px, py);
  }

  public final void release(int px, int py) {
    // The option changes only when both the press and the release fall inside. Sliding off before
    // release cancels it.
    if (pressed && contains(px, py)) {
      next();
    }
    pressed = false;
  }

  /**
   * Highlights the selector when the focus index is its own.
   */
  public final void setSelectedIndex(int focusIndex) {
    focused = focusIndex == focusId;
  }

  public final void activate(int focusIndex) {
    if (focusIndex == focusId) {
      next();
    }
  }

  private void next() {
    // Wraps, so with 3 options index 2 goes to 0. options must not be empty, since both this and
    // draw index into it.
    selectedOption = (selectedOption + 1) % options.length;
  }

  /**
   * The chosen option, an index into the options given to the constructor.
   */
  public final int getSelectedIndex() {
    return selectedOption;
  }
}
