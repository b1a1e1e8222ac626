package garveren;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A list of items in a box in the middle of the screen. The pointer or the up and down keys
 * highlight an item; choosing one returns its index and closes the menu.
 */
final class PopupMenu {
  private String[] items;
  private Font font;
  private boolean open;
  private int highlighted = -1;
  private int x;
  private int y;
  private int width;
  private int itemHeight;

  public PopupMenu(String[] items, Font font) {
    this.items = items;
    this.font = font;
  }

  public final void layout(int screenWidth, int screenHeight) {
    itemHeight = font.getHeight() + 8;
    width = 0;
    for (int i = 0; i < items.length; i++) {
      width = Math.max(width, font.stringWidth(items[i]));
    }
    // 20 px of padding on each side, capped at the screen width.
    width = Math.min(width + 40, screenWidth);
    x = (screenWidth - width) / 2;
    // A menu taller than the screen is pinned to the top, and its lower items run off the bottom.
    y = Math.max(0, (screenHeight - itemHeight * items.length) / 2);
  }

  public final void open() {
    open = true;
    // Opening clears the highlight, so nothing can be chosen until the pointer or a key marks an
    // item.
    highlighted = -1;
  }

  public final boolean isOpen() {
    return open;
  }

  public final void draw(Graphics g) {
    if (!open) {
      return;
    }
    g.setColor(0, 0, 0);
    g.fillRect(x, y, width, itemHeight * items.length);
    g.setFont(font);
    for (int i = 0; i < items.length; i++) {
      if (i == highlighted) {
        g.setColor(0xFF0077);
        g.fillRect(x, y + i * itemHeight, width, itemHeight);
      }
      g.setColor(255, 255, 255);
      g.drawString(items[i], x + (width - font.stringWidth(items[i])) / 2, y + i * itemHeight + 4, Graphics.TOP | Graphics.LEFT);
    }
    g.setColor(0x999999);
    g.drawRect(x, y, width, itemHeight * items.length);
  }

  private int indexAt(int px, int py) {
    if (px < x || px >= x + width || py < y || py >= y + itemHeight * items.length) {
      return -1;
    }
    // With itemHeight 20, a point 45 px below the top is item 2.
    return (py - y) / itemHeight;
  }

  public final void press(int px, int py) {
    highlighted = indexAt(px, py);
  }

  public final void drag(int px, int py) {
    highlighted = indexAt(px, py);
  }

  public final void moveUp() {
    // From no highlight (-1) or the first item, up goes to the last item.
    highlighted = highlighted <= 0 ? items.length - 1 : highlighted - 1;
  }

  public final void moveDown() {
    // From no highlight (-1), down goes to the first item. items must not be empty here.
    highlighted = (highlighted + 1) % items.length;
  }

  /**
   * Chooses the item under the point: its index, or -1 when the point misses every item, which
   * leaves the menu open.
   */
  public final int itemAt(int px, int py) {
    highlighted = indexAt(px, py);
    return getSelectedIndex();
  }

  /**
   * Chooses the highlighted item: its index, or -1 when none is highlighted.
   */
  public final int getSelectedIndex() {
    // The menu closes only when an item is chosen; with -1 it stays open.
    if (highlighted != -1) {
      open = false;
    }
    return highlighted;
  }
}
