/*
 * Captures one snapshot from the canvas's player, writes it to a new file in the photos directory,
 * then has the main screen load that file, open its editor and become the current display. Nothing
 * runs unless the player is started and the canvas is ready. Capture failures and save failures
 * each show their own error message on the canvas. Once capture has been attempted, the player is
 * always deallocated, closed and waited on until it reports CLOSED, and the video is hidden,
 * whether the save worked or not.
 */
package garveren;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Class <code>SnapshotSaver</code> uses a separate thread to take a snapshot
 * from a video stream while running and saves it to a file in the storage
 * system.  Handles Security and IO exceptions.
 *
 */
final class SnapshotSaver extends Thread {

    /**
     * Source of the player, video control, midlet, display and error state, all read through
     * static accessors of SnapshotCanvas.
     */
    private final SnapshotCanvas canvas;

    /**
     * Creates a snapshot saver thread.
     *
     * @param canvas never <code>null</code>.
     */
    public SnapshotSaver(SnapshotCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Begins the snapshot saver thread.
     */
    public final void run() {
        // When this check fails, run returns at once: no capture, and the cleanup in the finally
        // block below is skipped as well.
        if (SnapshotCanvas.getPlayer(canvas).getState() == Player.STARTED && SnapshotCanvas.isReady(canvas)) {
            try {
                // A null type asks for the platform's default snapshot format. Failures here reach
                // the outer catches and show the "Cannot take photo" message.
                final byte[] snapshot = SnapshotCanvas.getVideoControl(canvas).getSnapshot(null);
                try {
                    // Saving file under the time taken and jpg extension
                    final long today = new Date().getTime();

                    // Creating file connection
                    String fileURL = System.getProperty("fileconn.dir.photos") + "Pictures/";
                    // This connection is opened only to test whether the Pictures subfolder
                    // exists, and it is closed straight after.
                    final FileConnection photosPathValidation = (FileConnection) Connector.open(fileURL);

                    // If the directory does not exist, changes to fileconn.dir.photos directory
                    if (!photosPathValidation.exists()) {
                        // Falls back to the photos directory itself, so the file is then saved at
                        // its top level.
                        fileURL = System.getProperty("fileconn.dir.photos");
                    }
                    photosPathValidation.close();

                    // Example: a time of 1700000000000 ms gives "snapshot1700000000000.jpg" added
                    // to the chosen folder, so names differ unless two snapshots fall in the same
                    // millisecond.
                    fileURL += "snapshot" + today + ".jpg";

                    // Creates, opens, and writes to the output stream
                    final FileConnection fc = (FileConnection) Connector.open(fileURL, Connector.READ_WRITE);

                    // An IOException from create, open or write shows the permission message,
                    // though it may have other causes. The stream and connection are closed
                    // either way.
                    try {
                        // create throws IOException if the file already exists. That exception is
                        // caught below and shows the save error message.
                        fc.create();
                        final OutputStream os = fc.openOutputStream();
                        try {
                            os.write(snapshot);
                        } finally {
                            os.close();
                        }
                    } finally {
                        fc.close();
                    }

                    // This runs only after the stream and the connection are closed, so the editor
                    // reads the complete file.
                    SnapshotCanvas.getMidlet(canvas).getmainScreen().loadPhoto(fileURL);
                    SnapshotCanvas.getMidlet(canvas).getmainScreen().openEditor();
                    SnapshotCanvas.getDisplay(canvas).setCurrent(SnapshotCanvas.getMidlet(canvas).getmainScreen());
                } catch (SecurityException e) {
                    SnapshotCanvas.showError(canvas, true);
                    SnapshotCanvas.setErrorMessage(canvas, "Cannot save file because read/write permissions were denied.  To save file please accept read/write permissions.");
                    canvas.repaint();
                    e.printStackTrace();
                } catch (IOException e) {
                    SnapshotCanvas.showError(canvas, true);
                    SnapshotCanvas.setErrorMessage(canvas, "Cannot save file because read/write permissions were denied.  To save file please accept read/write permissions.");
                    canvas.repaint();
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    SnapshotCanvas.showError(canvas, true);
                    SnapshotCanvas.setErrorMessage(canvas, "Cannot save file because read/write permissions were denied.  To save file please accept read/write permissions.");
                    canvas.repaint();
                    e.printStackTrace();
                }
            } catch (SecurityException e) {
                SnapshotCanvas.showError(canvas, true);
                SnapshotCanvas.setErrorMessage(canvas, "Cannot take photo because getting snapshot permission was denied.  To take photo please accept getting snapshot permission.");
                canvas.repaint();
                e.printStackTrace();
            } catch (MediaException e) {
                SnapshotCanvas.showError(canvas, true);
                SnapshotCanvas.setErrorMessage(canvas, "Cannot take photo because getting snapshot permission was denied.  To take photo please accept getting snapshot permission.");
                canvas.repaint();
                e.printStackTrace();
            } catch (IllegalStateException e) {
                SnapshotCanvas.showError(canvas, true);
                SnapshotCanvas.setErrorMessage(canvas, "Cannot take photo because getting snapshot permission was denied.  To take photo please accept getting snapshot permission.");
                canvas.repaint();
                e.printStackTrace();
            } finally {
                try {
                    // Deallocate comes before close. An exception from either is only logged, and
                    // the nested finally still hides the video and waits.
                    SnapshotCanvas.getPlayer(canvas).deallocate();
                    SnapshotCanvas.getPlayer(canvas).close();
                } catch (Exception exception) {
                    exception.printStackTrace();
                } finally {
                    try {
                        // The video control may be null, so it is checked first. An
                        // IllegalStateException here is logged and does not stop the wait loop.
                        if (SnapshotCanvas.getVideoControl(canvas) != null) {
                            SnapshotCanvas.getVideoControl(canvas).setVisible(false);
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    // Polls every 30 ms, so run ends only after the player reports CLOSED. A null
                    // player ends the loop at once.
                    while (SnapshotCanvas.getPlayer(canvas) != null && SnapshotCanvas.getPlayer(canvas).getState() != Player.CLOSED) {
                        try {
                            Thread.sleep(30);
                        } catch (InterruptedException interruptedException) {
                            interruptedException.printStackTrace();
                        }
                    }
                }
            }
        }
    }

}
