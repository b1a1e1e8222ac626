package garveren;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.ConnectionClosedException;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Class <code>FileListLoader</code> is used to load a list of files
 * and directories from the storage system.
 *
 */
public final class FileListLoader implements Runnable {

    private final FileBrowserCanvas canvas;

    /**
     * Creates a new file list loader.
     *
     * @param fileBrowserCanvas never <code>null</code>.
     */
    public FileListLoader(FileBrowserCanvas fileBrowserCanvas) {
        canvas = fileBrowserCanvas;
    }

    /**
     * Loads the list of files and directories from the storage system.
     */
    public final void run() {
        try {
            // Resetting the spinner to its first step
            FileBrowserCanvas.resetSpinner(canvas, 0);

            // Clearing the list view while retrieving list of files and directories
            FileBrowserCanvas.setGrid(canvas, null);

            // Remembering the canvas width and height
            FileBrowserCanvas.setCanvasWidth(canvas, canvas.getWidth());
            FileBrowserCanvas.setCanvasHeight(canvas, canvas.getHeight());

            // Setting the busy flag to be true meaning not ready
            FileBrowserCanvas.setBusy(canvas, true);

            int pos = 0;
            Vector entries = new Vector();
            entries.removeAllElements();

            // Getting the parent directory path if not already at root
            if (!FileBrowserCanvas.getCurrentPath(canvas).equals("file:///")) {
                String up = FileBrowserCanvas.getCurrentPath(canvas).substring(0, FileBrowserCanvas.getCurrentPath(canvas).lastIndexOf('/', FileBrowserCanvas.getCurrentPath(canvas).length() - 2) + 1);
                // The parent entry always takes index 0 when present, so every later entry's pos
                // is shifted by one.
                entries.addElement(new FileEntry(canvas, up, pos, true));
                ++pos;
                FileBrowserCanvas.getMenuBar(canvas).setRightLabel("Up");
            }

            FileConnection fc = null;
            try {
                Enumeration list;
                Enumeration countList;
                // At the root there is no folder to open, so fc stays null and is not closed
                // below.
                if (FileBrowserCanvas.getCurrentPath(canvas).equals("file:///")) {
                    // Retrieving all the roots
                    list = FileSystemRegistry.listRoots();
                    // Each Enumeration can be walked only once, so a second listing is taken just
                    // for counting.
                    countList = FileSystemRegistry.listRoots();
                    FileBrowserCanvas.getMenuBar(canvas).setRightLabel("");
                } else {
                    // Opening connection to the path folder to list files/dirs
                    fc = (FileConnection) Connector.open(FileBrowserCanvas.getCurrentPath(canvas), Connector.READ);
                    // A missing folder is thrown as SecurityException, so it gets the same
                    // permission-denied message and status 99 as a real denial.
                    if (!fc.exists()) {
                        throw new SecurityException();
                    }
                    list = fc.list();
                    // Second listing of the same folder, used only by the counting loop.
                    countList = fc.list();
                }

                // Iterating through the files and directories
                // When there are more than 20 entries the canvas refreshes while adding
                int count = 0;

                // Counting the entries to decide on refreshing
                while (countList.hasMoreElements()) {
                    ++count;
                    countList.nextElement();
                }

                // With 20 entries or fewer the list is not redrawn while loading, so the busy flag
                // is cleared at once. Larger lists stay busy and refresh after each matching file.
                if (count <= 20) {
                    FileBrowserCanvas.setBusy(canvas, false);
                }
                while (list.hasMoreElements()) {
                    try {
                        String filename = (String) list.nextElement();

                        FileConnection file;
                        // Getting path to file or folder
                        file = (FileConnection) Connector.open(FileBrowserCanvas.getCurrentPath(canvas) + filename, Connector.READ);


                        // Adding directories and matching files
                        if (file.isDirectory()) {
                            // Listings may return folder names without the trailing slash. The
                            // slash is needed for the URL and for the parent-path cut on the next
                            // load.
                            if (!filename.endsWith("/")) {
                                filename += "/";
                            }
                            try {
                                FileConnection fileCheck;

                                // Reopens the folder with its slash form to check that it exists.
                                // A missing folder is dropped through the catch below instead of
                                // ending the listing.
                                if (!(fileCheck = (FileConnection) Connector.open(FileBrowserCanvas.getCurrentPath(canvas) + filename, Connector.READ)).exists()) {
                                    fileCheck.close();
                                    throw new Exception();
                                }
                                fileCheck.close();
                                entries.addElement(new FileEntry(canvas, FileBrowserCanvas.getCurrentPath(canvas) + filename, pos, true));
                                ++pos;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // A name with no dot makes lastIndexOf return -1, so the whole name is
                            // taken as the extension.
                            String fileExtension = filename.substring(filename.lastIndexOf('.') + 1, filename.length());

                            // Adds any file ending in one of the accepted extensions
                            if (fileExtension.equalsIgnoreCase(FileBrowserCanvas.imageExtensions[0]) || fileExtension.equalsIgnoreCase(FileBrowserCanvas.imageExtensions[1]) || fileExtension.equalsIgnoreCase(FileBrowserCanvas.imageExtensions[2])) {
                                // Uses the connection's URL rather than the built string, so the
                                // name is as the file system reports it.
                                entries.addElement(new FileEntry(canvas, file.getURL(), pos, false));
                                ++pos;
                                // Refreshes the list if more than 20 entries
                                if (count > 20) {
                                    FileBrowserCanvas.nextSpinnerStep(canvas);
                                    canvas.repaint();
                                }
                            }
                        }
                        file.close();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (ConnectionClosedException e) {
                        e.printStackTrace();
                        // A closed connection ends the whole listing. Other per-entry errors skip
                        // only that entry.
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (SecurityException e) {
                // Status 99 marks a failed load, and the check after this block switches to an
                // empty list view. Every failure kind shows the same permission message.
                FileBrowserCanvas.enterMessageMode(canvas, 99);
                FileBrowserCanvas.setMessage(canvas, "Cannot access file system because read permission was denied.  To access file system please accept read permission.");
                e.printStackTrace();
            } catch (ConnectionClosedException e) {
                FileBrowserCanvas.enterMessageMode(canvas, 99);
                FileBrowserCanvas.setMessage(canvas, "Cannot access file system because read permission was denied.  To access file system please accept read permission.");
                e.printStackTrace();
            } catch (Exception e) {
                FileBrowserCanvas.enterMessageMode(canvas, 99);
                FileBrowserCanvas.setMessage(canvas, "Cannot access file system because read permission was denied.  To access file system please accept read permission.");
                e.printStackTrace();
            } finally {
                // The folder connection is closed whether the listing ended normally or not.
                if (fc != null) {
                    fc.close();
                }
            }

            if (FileBrowserCanvas.getMode(canvas) != 99) {
                // pos equals the number of entries added, so the array matches entries.size().
                final FileEntry[] entriesArray = new FileEntry[pos];
                for (int i = 0; i < entriesArray.length; ++i) {
                    entriesArray[i] = (FileEntry) entries.elementAt(i);
                }

                // Builds the list view from the collected entries
                FileBrowserCanvas.setGrid(canvas, new FileListView(canvas, entriesArray));
                FileBrowserCanvas.setDragHandler(canvas, new ListPanel(canvas, FileBrowserCanvas.getGrid(canvas)));


                // Resets statusbar text size to full screen
                FileBrowserCanvas.getMenuBar(canvas).resize(canvas.getWidth(), canvas.getHeight());

                // Loading each entry and refreshing the canvas as it goes
                for (int i = 0; i < entries.size(); ++i) {
                    ((FileEntry) entries.elementAt(i)).load();
                    // Past the 21st entry only the busy flag is cleared and no full refresh is
                    // done, which keeps large folders from refreshing on each load.
                    if (i > 20) {
                        FileBrowserCanvas.setBusy(canvas, false);
                    } else {
                        FileBrowserCanvas.nextSpinnerStep(canvas);
                    }
                    canvas.repaint();
                }
            } else {
                // Builds an empty list view
                FileBrowserCanvas.setGrid(canvas, new FileListView(canvas, new FileEntry[0]));
                FileBrowserCanvas.setDragHandler(canvas, new ListPanel(canvas, FileBrowserCanvas.getGrid(canvas)));
                // Resets statusbar text size and text to nothing
                FileBrowserCanvas.getMenuBar(canvas).setRightLabel("");
                // On failure the status bar is sized to the width and height saved at the start,
                // not the current canvas size.
                FileBrowserCanvas.getMenuBar(canvas).resize(FileBrowserCanvas.getCanvasWidth(canvas), FileBrowserCanvas.getCanvasHeight(canvas));
            }

            // Cleared on every path, including failure, so the canvas never stays busy.
            FileBrowserCanvas.setBusy(canvas, false);

            canvas.repaint();
        } catch (Exception e) {
            // Any other failure, including a null path, is only printed. The busy flag and list
            // view may then be left as set above.
            e.printStackTrace();
        }
    }
}
