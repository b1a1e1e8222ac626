/*
 * Drives a full-screen picker: setMode fills a FileListView and ListPanel either on a
 * FileListLoader thread (mode 0, folder browsing from currentPath) or directly with border or
 * bubble entries (modes 1 to 3). paint picks one of three screens from shared state: the grid with
 * header, scroller and soft-key bar when a list view exists and nothing is busy and mode is not
 * 99; a spinner while busy is set; or a word-wrapped message in mode 99. Key and pointer handlers
 * move the selection, go up a folder, or hand the chosen photo, tag or text tag to the main screen
 * and show it. The static accessors let FileListView read and change this canvas's private state.
 */
package garveren;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that handles browsing the phone filesystem to open files
 */
public final class FileBrowserCanvas extends FullCanvas {

  // Canvas properties
  private String message;
  /**
   * Scroller drawn over the grid; setMode rebuilds it alongside listView, and paint resets it when
   * the canvas size changes.
   */
  private ListPanel listPanel;
  /**
   * Last size seen by paint; a mismatch with getWidth or getHeight triggers the resize branch
   * there. FileListView reads these through getCanvasWidth and getCanvasHeight, so they hold 0
   * until paint or the static setters store a size.
   */
  private int canvasWidth;
  private int canvasHeight;

  private Display display;
  private tagME midlet;
  private FileListView listView;


  // rendering modes
  private boolean busy;
  /**
   * 0 browses folders, 1 to 3 pick borders, tag bubbles or text bubbles as in the setMode doc, and
   * 99 shows the message text instead of the grid.
   */
  private int mode;

  // key constants
  private int keyUp = -1;
  /**
   * Raw key codes compared against the keyPressed argument; FileListView reads them through the
   * static getters rather than the fields.
   */
  private int keyDown = -2;
  private int keyLeft = -3;
  private int keyRight = -4;
  private int keySelect = -5;
  private int keyMenu = -6;
  private int keyBack = -7;
  /**
   * Frame counter for the busy spinner; paint takes it modulo 8 to pick one of eight 45-degree
   * wedges.
   */
  private int spinnerStep;

  // paths
  private String currentPath;
  /**
   * The photos directory property with "Pictures/" appended; openRootFolder falls back to the bare
   * property when that folder does not exist.
   */
  private String picturesPath = System.getProperty("fileconn.dir.photos") + "Pictures/";

  private SoftKeyBar menuBar;

  // Colors
  public static final int[] idleColor = {
          153, 153, 153
  };
  public static final int[] selectedColor = {
          255, 0, 119
  };
  public static final int[] backgroundColor = {
          0, 0, 0
  };
  public static final int[] textColor = {
          255, 255, 255
  };
  // File extensions
  public static final String[] imageExtensions = {
          "png", "jpg", "jpeg"
  };

  /**
   * Constructor. Sets up the menu bar.
   */
  public FileBrowserCanvas(tagME midlet) {
    // setup variables and layout
    this.busy = false;
    setFullScreenMode(true);
    this.display = Display.getDisplay(midlet);
    this.midlet = midlet;

    // The right label starts as "Up" for folder navigation; bubble modes and the permission
    // message change it to "Back".
    this.menuBar = new SoftKeyBar(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
    this.menuBar.setRightLabel("Up");
    this.menuBar.setLeftLabel("Main Menu");

  }


  /**
   * opens the root folder on the device
   */

  public final void openRootFolder() {
    // Probes picturesPath read-only; only a missing folder triggers the fallback, while an
    // IOException or SecurityException leaves picturesPath unchanged.
    try {
      FileConnection connection = (FileConnection) Connector.open(this.picturesPath, Connector.READ);
      if (!connection.exists()) {
        this.picturesPath = System.getProperty("fileconn.dir.photos");
      }

      connection.close();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (SecurityException e) {
      e.printStackTrace();
    }

    this.currentPath = this.picturesPath;
    // With listView cleared, paint draws no grid until setMode or setGrid supplies a new one.
    this.listView = null;
  }

  /**
   * Paints the contents of the canvas. Renders the top panel.
   * Also renders the grid view in folder browse mode.
   */
  public final void paint(Graphics g) {

    // Resize check; on a change the soft-key bar is resized, the grid scrolls back to the top and
    // recomputes its columns for the new width, and the scroller is reset.
    if (this.getWidth() != this.canvasWidth || this.getHeight() != this.canvasHeight) {
      this.canvasWidth = this.getWidth();
      this.canvasHeight = this.getHeight();
      this.menuBar.resize(this.canvasWidth, this.canvasHeight);
      if (this.listView != null) {
        this.listView.setScrollFraction(0);
        this.listView.relayout();
      }

      if (this.listPanel != null) {
        this.listPanel.reset();
      }
    }


    // paint the basic menubar and listview for file browsing
    if (this.listView != null && !this.busy && this.mode != 99) {

      // set background color and fill the rect for the full screen
      g.setColor(backgroundColor[0], backgroundColor[1], backgroundColor[2]);

      // The grid is drawn over the whole screen first; the 48 px header strip and the area behind
      // the soft-key bar are then painted over in the background colour, so items scrolled under
      // them are hidden.
      g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
      this.listView.paintItems(g);

      g.setColor(backgroundColor[0], backgroundColor[1], backgroundColor[2]);
      // 48 px matches the header height that FileListView uses as its top border for hit tests and
      // layout.
      g.fillRect(0, 0, this.canvasWidth, 48);

      g.drawImage(TagEditorCanvas.getLogoImage(), 5, 5, Graphics.TOP | Graphics.LEFT);
      this.midlet.setCurrentDisplay(2);

      // clear the area behind the menu bar
      g.fillRect(0, this.canvasHeight - this.menuBar.getHeight() - 4 - 8, this.canvasWidth, this.canvasHeight);
      // paint the list panel over the grid view to show a scroller (gallery panel)
      this.listPanel.paint(g);
      // paint the menu bar
      this.menuBar.draw(g);
      return;
    }

    // Spinner: a white disc with one pink wedge chosen by spinnerStep, a black inner disc that
    // turns it into a ring, and four black lines through the centre at 45-degree steps that split
    // the ring into eight segments.
    if (this.busy) {
      g.setColor(0, 0, 0);

      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      g.setColor(255, 255, 255);
      g.fillArc(this.getWidth() / 2 - 25, this.getHeight() / 2 - 25, 50, 50, 0, 360);

      g.setColor(255, 0, 119);
      // Example: step 10 gives segment 2, a wedge from 90 to 135 degrees.
      int segment = this.spinnerStep % 8;
      g.fillArc(this.getWidth() / 2 - 25, this.getHeight() / 2 - 25, 50, 50, segment * 45, 45);
      g.setColor(0, 0, 0);
      g.fillArc(this.getWidth() / 2 - 12, this.getHeight() / 2 - 12, 24, 24, 0, 360);
      g.drawLine(this.getWidth() / 2 - 25, this.getHeight() / 2 - 25, this.getWidth() / 2 + 25, this.getHeight() / 2 + 25);
      g.drawLine(this.getWidth() / 2 - 25, this.getHeight() / 2, this.getWidth() / 2 + 25, this.getHeight() / 2);
      g.drawLine(this.getWidth() / 2 + 25, this.getHeight() / 2 - 25, this.getWidth() / 2 - 25, this.getHeight() / 2 + 25);
      g.drawLine(this.getWidth() / 2, this.getHeight() / 2 - 25, this.getWidth() / 2, this.getHeight() / 2 + 25);
      return;
    }

    if (this.mode == 99) {
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      g.setColor(255, 255, 255);
      Font font = Font.getDefaultFont();
      // Holds up to eight wrapped lines; lastLine indexes the line being filled.
      String[] lines = new String[8];
      int lastLine = 0;
      int maxWidth = this.getWidth() - 40;
      lines[0] = "";
      // The trailing space gives indexOf an end for the last word; this local shadows the field.
      String message = this.message + " ";

      // wrap the message word by word into lines that fit the screen width
      int end;
      // For "ab cd ", the first pass takes "ab" (end 2), then start becomes 3 and the next pass
      // takes "cd".
      for (int start = 0; (end = message.indexOf(' ', start + 1)) != -1; start = end + 1) {
        String word = message.substring(start, end);
        // Each word is measured with a leading space; lines[0] starts empty, so it gains a leading
        // space that the trim below removes. A word wider than maxWidth alone still gets a line of
        // its own.
        if (font.stringWidth(lines[lastLine] + " " + word) > maxWidth) {
          ++lastLine;
          lines[lastLine] = word;
        } else {
          lines[lastLine] = lines[lastLine] + " " + word;
        }
      }

      lines[0] = lines[0].trim();
      // Every line's height plus 2 px between lines; for example, 3 lines with font height 20 give
      // 60 + 4 = 64.
      int textHeight = font.getHeight() * (lastLine + 1) + lastLine * 2;

      for (int line = 0; line <= lastLine; ++line) {
        // Each line is centred horizontally, and the block is centred vertically in the space
        // above the soft-key bar.
        g.drawString(lines[line], (this.getWidth() - font.stringWidth(lines[line])) / 2, (this.getHeight() - textHeight - this.menuBar.getHeight()) / 2 + line * (font.getHeight() + 2), Graphics.TOP | Graphics.LEFT);
      }

      this.menuBar.draw(g);
      return;
    }

    // Neither busy nor message mode and no list view: a plain black screen.
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, this.getWidth(), this.getHeight());
  }

  /**
   * Sets the state of the canvas and loads data.
   *
   * @param mode The mode to switch to. 0: folder browsing with thumbnail grid,
   *             1: border selection, 2: tag bubble selection, 3: text bubble selection
   */
  public final void setMode(int mode) {

    // The mode is stored before loading so that paint and the handlers see it at once.
    this.mode = mode;
    int index;
    Thread thread;
    FileEntry[] entries;
    switch (this.mode) {
      case 0:
        // Mode 0 lists currentPath on a new FileListLoader thread; listView and listPanel are not
        // replaced here, so the previous grid stays until new ones are set.
        FileListLoader loader = new FileListLoader(this);
        thread = new Thread(loader);
        thread.start();
        break;
      case 1:
        // set the borders mode
        entries = new FileEntry[2];
        for (index = 0; index < 2; ++index) {
          // Two border entries, with indices 0 and 1.
          entries[index] = new FileEntry(this, "border", index, false);
        }
        this.listView = new FileListView(this, entries);
        this.listPanel = new ListPanel(this, this.listView);
        return;
      case 2:
      case 3:
        // Bubble and text-bubble modes share one entry list sized by TagBubble.getBubbleCount;
        // only the action on selection differs, in pointerReleased and FileListView.handleKey.
        int bubbleCount = TagBubble.getBubbleCount();
        this.menuBar.setRightLabel("Back");
        entries = new FileEntry[bubbleCount];
        for (index = 0; index < bubbleCount; ++index) {
          entries[index] = new FileEntry(this, "bubble", index, false);
        }
        this.listView = new FileListView(this, entries);
        this.listPanel = new ListPanel(this, this.listView);
        break;
    }

  }

  /**
   * Handles key presses, useful for devices that do not support
   * pointer events
   */
  protected final void keyPressed(int key) {

    // back
    if (key == this.keyBack) {
      if (this.mode == 99 && this.message.indexOf("read") == -1) {
        this.mode = 0;
        this.setMode(this.mode);
      } else if (!this.currentPath.equals("file:///") && this.mode == 0) {
        this.currentPath = this.currentPath.substring(0, this.currentPath.lastIndexOf('/', this.currentPath.length() - 2) + 1);
        this.setMode(this.mode);
      } else if (this.mode != 0) {
        this.midlet.getmainScreen().openEditor();
        this.display.setCurrent(this.midlet.getmainScreen());
      }
    }

    // menu
    if (key == this.keyMenu) {
      this.midlet.getmainScreen().showMainMenu();
      this.display.setCurrent(this.midlet.getmainScreen());
    }
    if (this.listView != null) {
      // Every key also goes to the grid, so arrows and select are handled there even after the
      // back or menu handling above.
      this.listView.handleKey(key);
    }

    // sync scroller offset with list panel's drag offset
    if (this.listPanel != null) {
      // Keys can move the selection and scrollOffset, so the scroller position is brought back in
      // line with the grid.
      if (this.listPanel.isScrollable()) {
        this.listPanel.syncOffset();
      }
    }

    // repaint screen to see changes
    this.repaint();
  }

  protected final void keyReleased(int key) {
  }

  protected final void keyRepeated(int key) {
  }

  protected final void pointerDragged(int x, int y) {
    // register drag if dragging listPanel
    if (this.listPanel != null && this.listPanel.isScrollable()) {
      // Forwards the drag only when the panel reports dirty; pointerPressed marks it so when a
      // press falls inside it.
      if (this.listPanel.isDirty()) {
        this.listPanel.onDrag(y);
      }
    }
    this.repaint();
  }

  protected final void pointerPressed(int x, int y) {

    // select the item under the pointer
    if (this.mode != 99 && this.listView != null) {
      // itemAt updates the selected index as a side effect; its result is dropped here and checked
      // again on release.
      this.listView.itemAt(x, y);
    }

    this.repaint();
    // start dragging the scroller
    if (this.listPanel != null && this.listPanel.isScrollable()) {
      if (this.listPanel.contains(x, y)) {
        this.listPanel.markDirty();
        this.listPanel.onPress(y);
      }
    }

    // The right soft key repeats the back-key rules of keyPressed, returning after the branch it
    // takes.
    if (this.menuBar.labelAt(x, y).equals("right")) {
      if (this.mode == 99 && this.message.indexOf("read") == -1) {
        this.mode = 0;
        this.setMode(this.mode);
        return;
      }
      if (!this.currentPath.equals("file:///") && this.mode == 0) {
        this.currentPath = this.currentPath.substring(0, this.currentPath.lastIndexOf('/', this.currentPath.length() - 2) + 1);
        this.setMode(this.mode);
        return;
      }
      if (this.mode != 0) {
        this.midlet.getmainScreen().openEditor();
        this.display.setCurrent(this.midlet.getmainScreen());
        return;
      }
    } else if (this.menuBar.labelAt(x, y).equals("left")) {
      this.midlet.getmainScreen().showMainMenu();
      this.display.setCurrent(this.midlet.getmainScreen());
    }
  }

  protected final void pointerReleased(int x, int y) {
    FileEntry selected;
    if (this.mode != 99 && this.listView != null) {
      if (this.listPanel != null) {
        this.listPanel.markDirty();
      }

      selected = this.listView.getSelectedItem();
    } else {
      selected = null;
    }

    // A release acts only if it lands on the item the press selected, so a drag that ends
    // elsewhere selects nothing.
    if (selected != null && selected != this.listView.itemAt(x, y)) {
      selected = null;
    }

    // Entries not yet loaded, or loaded without an image, are ignored.
    if (selected != null && (!selected.isLoaded() || selected.getImage() == null)) {
      selected = null;
    }

    if (selected != null) {
      if (selected.isDirectory()) {
        this.currentPath = selected.getPath();
        // The "Memory Card" entry is replaced by the memory card directory property before
        // listing.
        if (this.currentPath.equalsIgnoreCase("file:///Memory Card/")) {
          this.currentPath = System.getProperty("fileconn.dir.memorycard");
        }

        this.setMode(this.mode);
      } else {
        try {
          switch (this.mode) {
            case 0:
              try {
                // Opening the file for WRITE and closing it at once checks edit permission before
                // the photo is loaded; a SecurityException switches to message mode with a "Back"
                // label instead.
                FileConnection connection = (FileConnection) Connector.open(selected.getPath(), Connector.WRITE);
                connection.close();
                this.midlet.getmainScreen().loadPhoto(selected.getPath());
                this.midlet.getmainScreen().openEditor();
                this.display.setCurrent(this.midlet.getmainScreen());
                break;
              } catch (SecurityException e) {
                e.printStackTrace();
                this.mode = 99;
                this.menuBar.setRightLabel("Back");
                // This text lacks "read", so Back from it reloads the folder listing rather than
                // leaving for the editor.
                this.message = "Cannot access file because edit permission was denied.  To access file please accept edit permission.";
                this.repaint();
                break;
              }
            // Mode 1 falls through to default, so selecting a border does nothing here.
            case 1:
            default:
              break;
            case 2:
              // The selected index doubles as the bubble index, because setMode numbered the
              // entries 0 to bubbleCount − 1.
              this.midlet.getmainScreen().addTag(this.listView.getSelectedIndex());
              this.midlet.getmainScreen().openEditor();
              this.display.setCurrent(this.midlet.getmainScreen());
              break;
            case 3:
              this.midlet.getmainScreen().addTextTag(this.listView.getSelectedIndex());
              this.midlet.getmainScreen().openEditor();
              this.display.setCurrent(this.midlet.getmainScreen());
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    this.repaint();
  }

  /**
   * Package-level accessors for private state, used by FileListView; each setter returns the value
   * it stored.
   */
  static int resetSpinner(FileBrowserCanvas canvas, int value) {
    return canvas.spinnerStep = 0;
  }

  static SoftKeyBar getMenuBar(FileBrowserCanvas canvas) {
    return canvas.menuBar;
  }

  static boolean setBusy(FileBrowserCanvas canvas, boolean busy) {
    return canvas.busy = busy;
  }

  static String setCurrentPath(FileBrowserCanvas canvas, String path) {
    return canvas.currentPath = path;
  }

  static tagME getMidlet(FileBrowserCanvas canvas) {
    return canvas.midlet;
  }

  static Display getDisplay(FileBrowserCanvas canvas) {
    return canvas.display;
  }


  static String getCurrentPath(FileBrowserCanvas canvas) {
    return canvas.currentPath;
  }

  static FileListView setGrid(FileBrowserCanvas canvas, FileListView grid) {
    return canvas.listView = grid;
  }

  static int setCanvasWidth(FileBrowserCanvas canvas, int width) {
    return canvas.canvasWidth = width;
  }

  static int setCanvasHeight(FileBrowserCanvas canvas, int height) {
    return canvas.canvasHeight = height;
  }

  static int enterMessageMode(FileBrowserCanvas canvas, int value) {
    return canvas.mode = 99;
  }

  static String setMessage(FileBrowserCanvas canvas, String message) {
    return canvas.message = message;
  }

  static int getMode(FileBrowserCanvas canvas) {
    return canvas.mode;
  }

  static ListPanel setDragHandler(FileBrowserCanvas canvas, ListPanel panel) {
    return canvas.listPanel = panel;
  }

  static FileListView getGrid(FileBrowserCanvas canvas) {
    return canvas.listView;
  }

  static int getCanvasWidth(FileBrowserCanvas canvas) {
    return canvas.canvasWidth;
  }


  static int getCanvasHeight(FileBrowserCanvas canvas) {
    return canvas.canvasHeight;
  }

  static int getKeyDown(FileBrowserCanvas canvas) {
    return canvas.keyDown;
  }

  static int getKeyUp(FileBrowserCanvas canvas) {
    return canvas.keyUp;
  }

  static int getKeyLeft(FileBrowserCanvas canvas) {
    return canvas.keyLeft;
  }

  static int getKeyRight(FileBrowserCanvas canvas) {
    return canvas.keyRight;
  }

  static int getKeySelect(FileBrowserCanvas canvas) {
    return canvas.keySelect;
  }

  /**
   * Post-increment: returns the step before advancing it.
   */
  static int nextSpinnerStep(FileBrowserCanvas canvas) {
    return canvas.spinnerStep++;
  }
}
