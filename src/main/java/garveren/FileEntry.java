package garveren;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/**
 * One cell of the browser grid: a folder, a picture file, or a bubble. Its image is fitted into the
 * 100x75 cell. Folders and bubbles carry their image from the start; a picture's thumbnail is made
 * by load(), and a picture that cannot be read is loaded with no image.
 */
final class FileEntry {
  private static Image folderIcon;

  static {
    try {
      // If this fails, folderIcon stays null and folders are sized as a full cell.
      folderIcon = Image.createImage("/images/folder.png");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private String path;
  private boolean directory;
  private boolean loaded;
  private Image image;

  public FileEntry(FileBrowserCanvas owner, String path, int pos, boolean isDirectory) {
    this.path = path;
    this.directory = isDirectory;
    if (isDirectory) {
      image = folderIcon;
    } else if (path.equals("bubble")) {
      // Bubble entries are never loaded: pos is the bubble id.
      Image bubble = Image.createImage(TagBubble.getBubbleWidth(pos), TagBubble.getBubbleHeight(pos));
      TagBubble.drawBubble(bubble.getGraphics(), pos, 0, 0);
      image = fit(bubble);
      loaded = true;
    }
  }

  public final void load() {
    if (!directory) {
      try {
        FileConnection file = (FileConnection) Connector.open(path, Connector.READ);
        InputStream in = file.openInputStream();
        try {
          image = fit(Image.createImage(in));
        } finally {
          in.close();
          file.close();
        }
      } catch (Throwable e) {
        // Not a readable picture: the cell shows "Error".
        image = null;
        e.printStackTrace();
      }
    }
    // Set even after a failure, so an unreadable file stays marked loaded with no image.
    loaded = true;
  }

  /**
   * Scales the picture to fit 100x75, keeping its proportions.
   */
  private static Image fit(Image source) {
    // The scale is in thousandths and uses whichever side is proportionally larger, so both sides
    // fit the cell. A 400x300 picture gives max(4000, 4000) = 4000 and becomes 100x75. A 200x75
    // picture gives 2000 and becomes 100x37. Small pictures grow too: 50x30 gives 500 and becomes
    // 100x60.
    int factor = Math.max(source.getWidth() * 1000 / 100, source.getHeight() * 1000 / 75);
    // The floor of 1 keeps a very thin picture at least one pixel wide or high.
    return TagEditorCanvas.scaleImage(source, Math.max(1, source.getWidth() * 1000 / factor), Math.max(1, source.getHeight() * 1000 / factor));
  }

  public final String getPath() {
    return path;
  }

  public final boolean isDirectory() {
    return directory;
  }

  public final boolean isLoaded() {
    return loaded;
  }

  public final Image getImage() {
    return image;
  }

  public final int getWidth() {
    // An entry with no image counts as a full 100x75 cell.
    return image == null ? 100 : image.getWidth();
  }

  public final int getHeight() {
    return image == null ? 75 : image.getHeight();
  }
}
