package garveren;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Renders a container of tab buttons that can be lined up vertically or
 * horizontally.
 */
public final class TabBar {
  private int originX;
  private int originY;
  private int width;
  private int height;
  /**
   * Space in pixels around and between buttons.
   */
  private int padding = 10;
  /**
   * -1 means no button is selected.
   */
  private int selected = -1;
  private boolean horizontal;
  private String[] labels;
  private Font font;

  /**
   * Constructor.
   *
   * @param font   font used to draw the labels
   * @param labels the button labels
   */
  public TabBar(Font font, String[] labels) {
    this.font = font;
    this.labels = labels;
  }

  /**
   * Sets the bounds attribute of the TabBar object.
   *
   * @param horizontal whether the buttons are lined up horizontally
   * @param originX    ignored; the bar always starts at x = 0
   * @param originY    top edge of the bar
   * @param width      width of the bar
   * @param height     height of the bar
   */
  public final void setBounds(boolean horizontal, int originX, int originY, int width, int height) {
    this.horizontal = horizontal;
    this.originX = 0;
    this.originY = originY;
    this.width = width;
    this.height = height;
  }

  public final int getY() {
    return this.originY;
  }

  /**
   * Gets the height attribute of the TabBar object
   *
   * @return The height value
   */
  public final int getHeight() {
    return this.height;
  }

  /**
   * Sets the selectedIndex attribute of the TabBar object
   *
   * @param selectedIndex The new selectedIndex value
   */
  public final void setSelected(int selectedIndex) {
    this.selected = selectedIndex;
  }

  /**
   * Gets the selectedIndex attribute of the TabBar object
   *
   * @return The selectedIndex value
   */
  public final int getSelected() {
    return this.selected;
  }

  /**
   * Gets the labelCount attribute of the TabBar object
   *
   * @return The labelCount value
   */
  public final int getCount() {
    return this.labels.length;
  }

  private int indexAt(int x, int y) {
    int i;
    int labelCount = this.labels.length;
    int cellX = this.originX + this.padding;
    int cellY = this.originY + this.padding;
    int cellHeight;
    int cellWidth;
    if (this.horizontal) {
      // Buttons share the width left after padding. For example, width 240 with 3 labels gives
      // (240 - 40) / 3 = 66.
      cellWidth = (this.width - (labelCount + 1) * this.padding) / labelCount;
      cellHeight = this.height;
    } else {

      cellWidth = this.width;
      cellHeight = (this.height - (labelCount + 1) * this.padding) / labelCount;
    }
    for (i = 0; i < labelCount; i++) {
      // The hit zone extends padding / 2 past each edge, so gaps are split between neighbours.
      // Only the right edge is inclusive.
      if ((x > cellX - this.padding / 2) & (x <= cellX + cellWidth + this.padding / 2) & (y > cellY - this.padding / 2) & (y < cellY + cellHeight + this.padding / 2)) {
        return i;
      }
      if (this.horizontal) {
        cellX += cellWidth + this.padding;
      } else {
        cellY += cellHeight + this.padding;
      }
    }
    // The point lies outside every button.
    return -1;


  }

  /**
   * releaseAt, dragAt and pressAt behave alike: the selection follows the point and becomes -1
   * when the point is outside the buttons.
   */
  public final int releaseAt(int x, int y) {
    return this.selected = this.indexAt(x, y);
  }

  public final int dragAt(int x, int y) {
    return this.selected = this.indexAt(x, y);
  }

  public final int pressAt(int x, int y) {
    return this.selected = this.indexAt(x, y);
  }

  public final void draw(Graphics g) {
    int labelCount = this.labels.length;
    int cellX = this.originX + this.padding;
    int cellY = this.originY + this.padding;
    int cellHeight;
    int cellWidth;


    if (this.horizontal) {
      cellWidth = (this.width - (labelCount + 1) * this.padding) / labelCount;
      // Painted cells are 4 px smaller across the bar than the hit cells used by indexAt.
      cellHeight = this.height - 4;
    } else {
      cellWidth = this.width - 4;
      cellHeight = (this.height - (labelCount + 1) * this.padding) / labelCount;
    }

    for (int index = 0; index < labelCount; ++index) {

      if (index == this.selected) {
        g.setColor(255, 0, 119);
        g.fillRect(cellX, cellY, cellWidth, cellHeight);
      }

      g.setColor(255, 255, 255);

      g.setFont(this.font);

      // The label is centred in its cell.
      g.drawString(this.labels[index], cellX + (cellWidth - this.font.stringWidth(this.labels[index])) / 2, cellY + (cellHeight - this.font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);


      if (this.horizontal) {
        cellX += cellWidth + this.padding;
      } else {
        cellY += cellHeight + this.padding;
      }
    }
  }
}
