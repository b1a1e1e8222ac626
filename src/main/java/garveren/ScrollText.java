package garveren;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A block of prepared lines shown inside its bounds from a scroll position. Dragging moves the text
 * with the pointer; the scroll keys move it a line at a time.
 */
final class ScrollText {
  private Font font;
  private int x;
  private int y;
  private int width;
  private int height;
  private String[] lines = new String[0];
  private int scrollY;
  private int lastPointerY;
  private boolean dragging;

  public ScrollText(Font font) {
    this.font = font;
  }

  public final void setBounds(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    // Re-clamps because a new height changes the furthest position.
    scrollTo(scrollY);
  }

  public final int getWidth() {
    return width;
  }

  public final void clear() {
    lines = new String[0];
    scrollY = 0;
  }

  /**
   * Takes the lines up to the first null.
   */
  public final void setLines(String[] source) {
    int count = 0;
    // Entries after the first null are ignored even if non-null.
    while (count < source.length && source[count] != null) {
      count++;
    }
    lines = new String[count];
    System.arraycopy(source, 0, lines, 0, count);
    // A shorter text may leave the old position past its end.
    scrollTo(scrollY);
  }

  public final void draw(Graphics g) {
    // The caller's clip is saved and restored, so later drawing is not confined to this box.
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    g.setClip(x, y, width, height);
    g.setFont(font);
    g.setColor(255, 255, 255);
    int lineHeight = font.getHeight();
    // Only the lines that reach into the view are drawn.
    for (int i = scrollY / lineHeight; i < lines.length && i * lineHeight - scrollY < height; i++) {
      g.drawString(lines[i], x, y + i * lineHeight - scrollY, Graphics.TOP | Graphics.LEFT);
    }
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  public final void press(int px, int py) {
    dragging = px >= x && px < x + width && py >= y && py < y + height;
    lastPointerY = py;
  }

  public final void drag(int px, int py) {
    if (dragging) {
      // Moving the pointer up by 10 px raises scrollY by 10, so the text follows the pointer.
      scrollTo(scrollY + lastPointerY - py);
      lastPointerY = py;
    }
  }

  public final void release() {
    dragging = false;
  }

  public final void scrollUp() {
    scrollTo(scrollY - font.getHeight());
  }

  public final void scrollDown() {
    scrollTo(scrollY + font.getHeight());
  }

  /**
   * Keeps the position between the top and the point where the last line meets the bottom edge.
   */
  private void scrollTo(int position) {
    // With 10 lines of 12 px in an 80 px view, max is 40. When the text is shorter than the view,
    // max is negative and the position stays 0.
    int max = lines.length * font.getHeight() - height;
    scrollY = Math.max(0, Math.min(position, max));
  }
}
