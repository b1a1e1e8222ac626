package garveren;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * The save: shows the saving screen, writes the photo as "<image name>.jpg" into the photos folder
 * (its "Pictures/" subfolder when there is one), replacing a file of that name, then returns to the
 * editor.
 */
final class ImageProcessTask implements Runnable {
  /**
   * JPEG quality, 1 to 100.
   */
  static final int QUALITY = 85;

  private final TagEditorCanvas canvas;

  ImageProcessTask(TagEditorCanvas canvas) {
    this.canvas = canvas;
  }

  public final void run() {
    // The saving screen is set before the encode so the repaint can show it.
    TagEditorCanvas.setScreenState(canvas, TagEditorCanvas.SAVING);
    canvas.repaint();
    try {
      ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
      // Encoding fully into memory first means a failed encode never reaches the delete below.
      new ImageHost(TagEditorCanvas.getPhoto(), QUALITY).write(jpeg);

      String folder = System.getProperty("fileconn.dir.photos") + "Pictures/";
      FileConnection folderCheck = (FileConnection) Connector.open(folder, Connector.READ);
      if (!folderCheck.exists()) {
        folder = System.getProperty("fileconn.dir.photos");
      }
      folderCheck.close();

      FileConnection file = (FileConnection) Connector.open(folder + TagEditorCanvas.getImageName(canvas) + ".jpg", Connector.READ_WRITE);
      // FileConnection.create fails on an existing file, so a file of that name is removed first.
      if (file.exists()) {
        file.delete();
      }
      file.create();
      OutputStream out = file.openOutputStream();
      out.write(jpeg.toByteArray());
      out.close();
      file.close();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      TagEditorCanvas.setScreenState(canvas, TagEditorCanvas.EDITOR);
      canvas.repaint();
    }
  }
}
