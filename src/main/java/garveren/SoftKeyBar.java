package garveren;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The bar along the bottom of the screen that names the two soft keys: the left label at the left
 * edge and the right label at the right edge. A tap on the bar's left half is the left soft key and
 * a tap on its right half the right one.
 */
final class SoftKeyBar {
  private Font font;
  /**
   * Labels start empty so the bar can be drawn before they are set.
   */
  private String leftLabel = "";
  private String rightLabel = "";
  private int screenWidth;
  private int screenHeight;

  public SoftKeyBar(Font font) {
    this.font = font;
  }

  public final void setLeftLabel(String label) {
    leftLabel = label;
  }

  public final void setRightLabel(String label) {
    rightLabel = label;
  }

  public final void resize(int width, int height) {
    screenWidth = width;
    screenHeight = height;
  }

  /**
   * The bar is the font's height with 4 px above and below it.
   */
  public final int getHeight() {
    return font.getHeight() + 8;
  }

  public final void draw(Graphics g) {
    // The bar's top edge; draw and labelAt use the same height.
    int top = screenHeight - getHeight();
    g.setColor(0, 0, 0);
    g.fillRect(0, top, screenWidth, getHeight());
    g.setColor(153, 153, 153);
    g.drawLine(0, top, screenWidth, top);
    g.setColor(255, 255, 255);
    g.setFont(font);
    g.drawString(leftLabel, 5, top + 4, Graphics.TOP | Graphics.LEFT);
    // The right label's right edge is 5 px from the screen edge, matching the left margin.
    g.drawString(rightLabel, screenWidth - 5 - font.stringWidth(rightLabel), top + 4, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Returns "left" or "right" for a point on that half of the bar, and "" anywhere else.
   */
  public final String labelAt(int x, int y) {
    // Until resize is called, the screen size is 0, so every point gives "".
    if (y < screenHeight - getHeight() || y >= screenHeight || x < 0 || x >= screenWidth) {
      return "";
    }
    // On a 240 px screen, x 0 to 119 is left and 120 to 239 is right.
    return x < screenWidth / 2 ? "left" : "right";
  }
}
