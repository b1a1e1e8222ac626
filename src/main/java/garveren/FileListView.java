/*
 * Lays out entries as a grid of 100 by 75 px cells below a 48 px header and above the canvas
 * soft-key bar, reading canvas size, keys, mode and menu bar through FileBrowserCanvas's static
 * accessors. relayout derives the column count and gap from the canvas width; cellX and cellY turn
 * an index into screen coordinates, with cellY subtracting scrollOffset. itemAt and handleKey move
 * selectedIndex, and handleKey also acts on the select key much as the canvas's pointerReleased
 * does, then adjusts scrollOffset to keep the selection visible. paintItems draws only the cells
 * between the header and the soft-key bar.
 */
package garveren;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents a grid view. Lays out and draws thumbnails in horizontal rows. Keeps
 * track of the selected item and can scroll up and down.
 */
final class FileListView {
  /**
   * -1 means nothing is selected; the first arrow key then selects entry 0.
   */
  private int selectedIndex;
  /**
   * Pixels the content is scrolled up; cellY subtracts it from every row position.
   */
  private int scrollOffset;
  /**
   * columns, rows and gap come from relayout and are used by cellX, cellY, handleKey and
   * getContentHeight.
   */
  private int columns;
  private int rows;
  private int gap;
  private FileEntry[] thumbnails;

  private final FileBrowserCanvas owner;

  /**
   * Constructor.
   *
   * @param owner          the canvas hosting the grid
   * @param thumbnailsList the entries to lay out
   */
  public FileListView(FileBrowserCanvas owner, FileEntry[] thumbnailsList) {
    this.owner = owner;
    this.selectedIndex = -1;
    this.thumbnails = thumbnailsList;
    // relayout reads the canvas width already stored on the owner, so the owner's size must be set
    // for the columns to match the screen.
    this.relayout();
    this.scrollOffset = 0;
  }

  public final int getScrollOffset() {
    return this.scrollOffset;
  }

  /**
   * Determines the number of columns that can fit into the canvas based on its
   * width and rearranges rows. Gives the thumbnails equal spacing.
   */
  public final void relayout() {
    // Cells are 100 px wide, and the leftover width is shared among columns + 2 gaps. For example,
    // width 320 gives 3 columns and gap 4; since 4 < 15, it drops to 2 columns with gap (320 -
    // 200) / 4 = 30. A single column is kept however small its gap.
    this.columns = FileBrowserCanvas.getCanvasWidth(this.owner) / 100;
    this.gap = (FileBrowserCanvas.getCanvasWidth(this.owner) - this.columns * 100) / (this.columns + 2);
    if (this.gap < 15 && this.columns > 1) {
      --this.columns;
      this.gap = (FileBrowserCanvas.getCanvasWidth(this.owner) - this.columns * 100) / (this.columns + 2);
    }


    // Ceiling division: 7 entries in 3 columns give 6 / 3 + 1 = 3 rows. An empty list gives −1 /
    // columns + 1 = 1, since integer division truncates toward zero.
    this.rows = (thumbnails.length - 1) / this.columns + 1;
  }

  /**
   * Sets the vertical scrolling offset.
   *
   * @param fraction Scroll position in thousandths of the content height
   */
  public final void setScrollFraction(int fraction) {

    // Multiplying before dividing keeps small fractions from truncating to zero; fraction 500 with
    // content height 400 gives 200 px.
    this.scrollOffset = fraction * this.getContentHeight() / 1000;
  }

  public final int getGap() {

    return this.gap;
  }

  public final int getColumns() {

    return this.columns;
  }


  /**
   * Calculates the amount of vertical space entries take up in the grid view.
   */
  public final int getContentHeight() {
    // Each row takes a 75 px cell plus one gap, with 4 px added; 3 rows with gap 30 give 3 × 105 +
    // 4 = 319.
    return this.rows * (75 + this.gap) + 4;
  }

  /**
   * Returns the thumbnail at a pair of coordinates
   *
   */
  public final FileEntry itemAt(int x, int y) {

    // Points over the header (y ≤ 48) or over the soft-key area are ignored, so hidden cells
    // cannot be picked. The hit test uses each entry's own width and height centred in its cell;
    // the first match sets selectedIndex, and a miss leaves it unchanged and returns null.
    if (y < FileBrowserCanvas.getCanvasHeight(this.owner) - FileBrowserCanvas.getMenuBar(this.owner).getHeight() - 4 - 8 && y > 48) {
      for (int index = 0; index < this.thumbnails.length; index++) {
        if (x > this.cellX(thumbnails[index], index) && x < this.cellX(thumbnails[index], index) + thumbnails[index].getWidth() && y > this.cellY(thumbnails[index], index) && y < this.cellY(thumbnails[index], index) + thumbnails[index].getHeight()) {
          this.selectedIndex = index;
          return this.thumbnails[index];
        }
      }
    }
    return null;
  }

  private int cellX(FileEntry entry, int index) {

    int column = index % this.columns;

    // Column origin plus horizontal centring: with gap 30 and 2 columns, index 4 is column 0, and
    // an 80 px wide entry lands at 30 + 0 + 10 = 40.
    return this.gap * (column + 1) + column * 100 + (100 - entry.getWidth()) / 2;
  }

  private int cellY(FileEntry entry, int index) {

    int row = index / this.columns;

    // Row origin below the header, moved up by scrollOffset, with vertical centring in a 75 px
    // cell; row 1 with gap 30, offset 0 and a 75 px entry gives 48 + 60 + 75 + 0 = 183.
    return -this.scrollOffset + 48 + this.gap * (row + 1) + row * 75 + (75 - entry.getHeight()) / 2;
  }

  public final int getInnerGap() {

    return this.gap - 2;
  }

  public final FileEntry getSelectedItem() {
    // The bounds check makes -1, or an index beyond a shorter list, give null.
    return this.selectedIndex >= 0 && this.selectedIndex < this.thumbnails.length ? this.thumbnails[this.selectedIndex] : null;
  }

  public final int getSelectedIndex() {
    return this.selectedIndex;
  }

  public final void handleKey(int key) {
    // move down
    if (key == FileBrowserCanvas.getKeyDown(this.owner)) {
      // Down and Up move by a whole row and stay put when that would leave the list.
      if (this.selectedIndex == -1) {
        this.selectedIndex = 0;
      } else if (this.selectedIndex + this.columns < this.thumbnails.length) {
        this.selectedIndex += this.columns;
      }
    }

    // move up
    if (key == FileBrowserCanvas.getKeyUp(this.owner)) {
      if (this.selectedIndex == -1) {
        this.selectedIndex = 0;
      } else if (this.selectedIndex - this.columns >= 0) {
        this.selectedIndex -= this.columns;
      }
    }

    // move left
    if (key == FileBrowserCanvas.getKeyLeft(this.owner)) {
      // Left and Right step by one index, so they carry on to the end of the previous row or the
      // start of the next.
      if (this.selectedIndex == -1) {
        this.selectedIndex = 0;
      } else if (this.selectedIndex - 1 >= 0) {
        --this.selectedIndex;
      }
    }

    // move right
    if (key == FileBrowserCanvas.getKeyRight(this.owner)) {
      if (this.selectedIndex == -1) {
        this.selectedIndex = 0;
      } else if (this.selectedIndex + 1 < this.thumbnails.length) {
        ++this.selectedIndex;
      }
    }

    // select
    if (key == FileBrowserCanvas.getKeySelect(this.owner) && this.selectedIndex >= 0) {

      // The select key repeats the action of the canvas's pointerReleased on the selected entry,
      // including the WRITE permission check and the per-mode actions, going through the static
      // accessors.
      FileEntry selected = this.thumbnails[selectedIndex];
      if (!selected.isLoaded() || selected.getImage() == null) {
        selected = null;
      }


      if (selected != null) {
        if (FileBrowserCanvas.getMode(this.owner) != 99) {
          if (selected.isDirectory()) {
            FileBrowserCanvas.setCurrentPath(this.owner, selected.getPath());
            if (FileBrowserCanvas.getCurrentPath(this.owner).equalsIgnoreCase("file:///Memory Card/")) {
              FileBrowserCanvas.setCurrentPath(this.owner, System.getProperty("fileconn.dir.memorycard"));
            }

            // Calling setMode with the current mode relists the folder at the new path.
            this.owner.setMode(FileBrowserCanvas.getMode(this.owner));
          } else {
            try {
              switch (FileBrowserCanvas.getMode(this.owner)) {
                case 0:
                  try {
                    FileConnection connection = (FileConnection) Connector.open(selected.getPath(), Connector.WRITE);
                    connection.close();
                    FileBrowserCanvas.getMidlet(this.owner).getmainScreen().loadPhoto(selected.getPath());
                    FileBrowserCanvas.getMidlet(this.owner).getmainScreen().openEditor();
                    FileBrowserCanvas.getDisplay(this.owner).setCurrent(FileBrowserCanvas.getMidlet(this.owner).getmainScreen());
                    break;
                  } catch (SecurityException e) {
                    e.printStackTrace();
                    FileBrowserCanvas.enterMessageMode(this.owner, 99);
                    FileBrowserCanvas.getMenuBar(this.owner).setRightLabel("Back");
                    FileBrowserCanvas.setMessage(this.owner, "Cannot access file because edit permission was denied.  To access file please accept edit permission.");
                    this.owner.repaint();
                    break;
                  }
                case 1:
                default:
                  break;
                case 2:
                  FileBrowserCanvas.getMidlet(this.owner).getmainScreen().addTag(FileBrowserCanvas.getGrid(this.owner).selectedIndex);
                  FileBrowserCanvas.getMidlet(this.owner).getmainScreen().openEditor();
                  FileBrowserCanvas.getDisplay(this.owner).setCurrent(FileBrowserCanvas.getMidlet(this.owner).getmainScreen());
                  break;
                case 3:
                  FileBrowserCanvas.getMidlet(this.owner).getmainScreen().addTextTag(FileBrowserCanvas.getGrid(this.owner).selectedIndex);
                  FileBrowserCanvas.getMidlet(this.owner).getmainScreen().openEditor();
                  FileBrowserCanvas.getDisplay(this.owner).setCurrent(FileBrowserCanvas.getMidlet(this.owner).getmainScreen());
              }
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
      }
    }

    // After any key, scroll so the selected cell is visible, both when the key moved the selection
    // and when it did not.
    if (this.selectedIndex >= 0 && this.selectedIndex < this.thumbnails.length) {

      if (this.cellY(this.thumbnails[this.selectedIndex], this.selectedIndex) < 48) {
        int row = this.selectedIndex / this.columns;
        // Scrolls so the row starts just below the header: row 2 with gap 30 gives 150 + 60 + 2 =
        // 212, and a 75 px entry's cellY becomes 48 + 90 + 150 − 212 = 76.
        this.scrollOffset = row * 75 + row * this.gap + 2;
      }

      int bottomBorder = FileBrowserCanvas.getCanvasHeight(this.owner) - FileBrowserCanvas.getMenuBar(this.owner).getHeight() - 4;
      if (this.cellY(this.thumbnails[this.selectedIndex], this.selectedIndex) + 75 > bottomBorder) {
        int row = this.selectedIndex / this.columns;
        // Scrolls so the row ends 2 px above bottomBorder: with bottomBorder 276, row 3 and gap
        // 30, the offset is 300 + 120 − 276 + 50 = 194, putting the cell at 199 to 274.
        this.scrollOffset = (row + 1) * 75 + (row + 1) * this.gap - bottomBorder + 2 + 48;
      }
    }

  }


  /**
   * Paints the items of the grid view into
   * grid rows.
   *
   * @param graphics The target graphics context
   */
  public final void paintItems(Graphics graphics) {

    for (int idx = 0; idx < this.thumbnails.length; ++idx) {
      // The bottom bar of the canvas indicates where to stop drawing the grid view
      int bottomBorder = FileBrowserCanvas.getCanvasHeight(this.owner) - FileBrowserCanvas.getMenuBar(this.owner).getHeight() - 4;
      // Skips cells whose top lies below bottomBorder − 4 or whose bottom lies above the header;
      // cells that are partly visible are still drawn, and the canvas paints over the overflow.
      if (this.cellY(this.thumbnails[idx], idx) > bottomBorder - 4 || this.cellY(this.thumbnails[idx], idx) + this.thumbnails[idx].getHeight() < 48) {
        continue;
      }

      if (this.thumbnails[idx].isDirectory()) {
        // Anchor 0 draws from the top-left corner in MIDP.
        graphics.drawImage(this.thumbnails[idx].getImage(), this.cellX(this.thumbnails[idx], idx), this.cellY(this.thumbnails[idx], idx), 0);

        String label;
        try {
          String path = this.thumbnails[idx].getPath();
          label = path.substring(path.lastIndexOf('/', path.length() - 2) + 1, path.length() - 1);
          // An entry whose path is shorter than the current path is the parent link, labelled
          // "..".
          if (path.length() < FileBrowserCanvas.getCurrentPath(this.owner).length()) {
            label = "..";
          }

          // shorten the folder name if it is too wide for the cell
          // Drops two characters at a time until the label is narrower than 100 px, then two more
          // to make room for "..".
          if (Font.getDefaultFont().stringWidth(label) > 100) {
            do {
              label = label.substring(0, label.length() - 2);
            } while (Font.getDefaultFont().stringWidth(label) >= 100);

            label = label.substring(0, label.length() - 2);
            label = label + "..";
          }
        } catch (Exception e) {
          // Any exception while deriving or shortening the label falls back to "Folder".
          label = "Folder";
        }

        int labelWidth = Font.getDefaultFont().stringWidth(label);
        int fontHeight = Font.getDefaultFont().getHeight();
        if (idx == this.selectedIndex) {
          graphics.setColor(FileBrowserCanvas.selectedColor[0], FileBrowserCanvas.selectedColor[1], FileBrowserCanvas.selectedColor[2]);
        } else {
          graphics.setColor(FileBrowserCanvas.idleColor[0], FileBrowserCanvas.idleColor[1], FileBrowserCanvas.idleColor[2]);
        }

        // draw the folder name below the icon
        graphics.drawString(label, this.cellX(this.thumbnails[idx], idx) + (100 - labelWidth) / 2, this.cellY(this.thumbnails[idx], idx) + 75 - fontHeight - 2, Graphics.TOP | Graphics.LEFT);
      } else {

        // Image entries get a 2 px frame: the selection colour, idle grey in folder mode, or the
        // background colour (no visible frame) in the other modes.
        if (idx == this.selectedIndex) {
          graphics.setColor(FileBrowserCanvas.selectedColor[0], FileBrowserCanvas.selectedColor[1], FileBrowserCanvas.selectedColor[2]);
        } else if (FileBrowserCanvas.getMode(this.owner) == 0) {
          graphics.setColor(FileBrowserCanvas.idleColor[0], FileBrowserCanvas.idleColor[1], FileBrowserCanvas.idleColor[2]);
        } else {
          graphics.setColor(FileBrowserCanvas.backgroundColor[0], FileBrowserCanvas.backgroundColor[1], FileBrowserCanvas.backgroundColor[2]);
        }

        // set the cell for the image
        graphics.fillRect(this.cellX(this.thumbnails[idx], idx) - 2, this.cellY(this.thumbnails[idx], idx) - 2, this.thumbnails[idx].getWidth() + 4, this.thumbnails[idx].getHeight() + 4);

        // get the grid image
        Image image = this.thumbnails[idx].getImage();
        // set the grid image
        if (image != null) {
          graphics.drawImage(image, this.cellX(this.thumbnails[idx], idx), this.cellY(this.thumbnails[idx], idx), 0);
        } else {
          // With no image, a black 100 by 75 box shows "Error" for a loaded entry and "Loading"
          // for one still loading.
          graphics.setColor(FileBrowserCanvas.backgroundColor[0], FileBrowserCanvas.backgroundColor[1], FileBrowserCanvas.backgroundColor[2]);
          graphics.fillRect(this.cellX(this.thumbnails[idx], idx), this.cellY(this.thumbnails[idx], idx), 100, 75);
          graphics.setColor(FileBrowserCanvas.textColor[0], FileBrowserCanvas.textColor[1], FileBrowserCanvas.textColor[2]);
          String status;
          if (this.thumbnails[idx].isLoaded()) {
            status = "Error";
            graphics.drawString(status, this.cellX(this.thumbnails[idx], idx) + (100 - Font.getDefaultFont().stringWidth(status)) / 2, this.cellY(this.thumbnails[idx], idx) + 75 - Font.getDefaultFont().getHeight() - 2, Graphics.TOP | Graphics.LEFT);
          } else {

            status = "Loading";
            graphics.drawString(status, this.cellX(this.thumbnails[idx], idx) + (100 - Font.getDefaultFont().stringWidth(status)) / 2, this.cellY(this.thumbnails[idx], idx) + 75 - Font.getDefaultFont().getHeight() - 2, Graphics.TOP | Graphics.LEFT);
          }
        }
      }
    }
  }
}
