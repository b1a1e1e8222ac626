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

    private final FileBrowserCanvas __fileBrowserCanvas;

    /**
     * Creates a new file list loader.
     *
     * @param fileBrowserCanvas never <code>null</code>.
     */
    public FileListLoader(FileBrowserCanvas fileBrowserCanvas) {
        __fileBrowserCanvas = fileBrowserCanvas;
    }

    /**
     * Loads the list of files and directories from the storage system.
     */
    public final void run() {
        try {
            // Setting the list scroll to 0
            FileBrowserCanvas.resetSpinner(__fileBrowserCanvas, 0);

            // Clearing the list view while retrieving list of files and directories
            FileBrowserCanvas.setGrid(__fileBrowserCanvas, null);

            // Remembering the canvas width and height
            FileBrowserCanvas.setCanvasWidth(__fileBrowserCanvas, __fileBrowserCanvas.getWidth());
            FileBrowserCanvas.setCanvasHeight(__fileBrowserCanvas, __fileBrowserCanvas.getHeight());

            // Setting the busy flag to be true meaning not ready
            FileBrowserCanvas.setBusy(__fileBrowserCanvas, true);

            int pos = 0;
            Vector entries = new Vector();
            entries.removeAllElements();

            // Getting the parent directory path if not already at root
            if (!FileBrowserCanvas.getCurrentPath(__fileBrowserCanvas).equals("file:///")) {
                String up = FileBrowserCanvas.getCurrentPath(__fileBrowserCanvas).substring(0, FileBrowserCanvas.getCurrentPath(__fileBrowserCanvas).lastIndexOf('/', FileBrowserCanvas.getCurrentPath(__fileBrowserCanvas).length() - 2) + 1);
                // The parent entry always takes index 0 when present, so every later entry's pos
                // is shifted by one.
                entries.addElement(new FileEntry(__fileBrowserCanvas, up, pos, true));
                ++pos;
                FileBrowserCanvas.getMenuBar(__fileBrowserCanvas).setRightLabel("Up");
            }

            FileConnection fc = null;
            try {
                Enumeration list;
                Enumeration countList;
                // At the root there is no folder to open, so fc stays null and is not closed
                // below.
                if (FileBrowserCanvas.getCurrentPath(__fileBrowserCanvas).equals("file:///")) {
                    // Retrieving all the roots
                    list = FileSystemRegistry.listRoots();
                    // Each Enumeration can be walked only once, so a second listing is taken just
                    // for counting.
                    countList = FileSystemRegistry.listRoots();
                    FileBrowserCanvas.getMenuBar(__fileBrowserCanvas).setRightLabel("");
                } else {
                    // Opening connection to the path folder to list files/dirs
                    fc = (FileConnection) Connector.open(FileBrowserCanvas.getCurrentPath(__fileBrowserCanvas), Connector.READ);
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
                    FileBrowserCanvas.setBusy(__fileBrowserCanvas, false);
                }
                while (list.hasMoreElements()) {
                    try {
                        String filename = (String) list.nextElement();

                        FileConnection file;
                        // Getting path to file or folder
                        file = (FileConnection) Connector.open(FileBrowserCanvas.getCurrentPath(__fileBrowserCanvas) + filename, Connector.READ);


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
                                if (!(fileCheck = (FileConnection) Connector.open(FileBrowserCanvas.getCurrentPath(__fileBrowserCanvas) + filename, Connector.READ)).exists()) {
                                    fileCheck.close();
                                    throw new Exception();
                                }
                                fileCheck.close();
                                entries.addElement(new FileEntry(__fileBrowserCanvas, FileBrowserCanvas.getCurrentPath(__fileBrowserCanvas) + filename, pos, true));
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
                                entries.addElement(new FileEntry(__fileBrowserCanvas, file.getURL(), pos, false));
                                ++pos;
                                // Refreshes the list if more than 20 entries
                                if (count > 20) {
                                    FileBrowserCanvas.nextSpinnerStep(__fileBrowserCanvas);
                                    __fileBrowserCanvas.repaint();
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
                FileBrowserCanvas.enterMessageMode(__fileBrowserCanvas, 99);
                FileBrowserCanvas.setMessage(__fileBrowserCanvas, "Cannot access file system because read permission was denied.  To access file system please accept read permission.");
                e.printStackTrace();
            } catch (ConnectionClosedException e) {
                FileBrowserCanvas.enterMessageMode(__fileBrowserCanvas, 99);
                FileBrowserCanvas.setMessage(__fileBrowserCanvas, "Cannot access file system because read permission was denied.  To access file system please accept read permission.");
                e.printStackTrace();
            } catch (Exception e) {
                FileBrowserCanvas.enterMessageMode(__fileBrowserCanvas, 99);
                FileBrowserCanvas.setMessage(__fileBrowserCanvas, "Cannot access file system because read permission was denied.  To access file system please accept read permission.");
                e.printStackTrace();
            } finally {
                // The folder connection is closed whether the listing ended normally or not.
                if (fc != null) {
                    fc.close();
                }
            }

            if (FileBrowserCanvas.getMode(__fileBrowserCanvas) != 99) {
                // pos equals the number of entries added, so the array matches entries.size().
                final FileEntry[] entriesArray = new FileEntry[pos];
                for (int i = 0; i < entriesArray.length; ++i) {
                    entriesArray[i] = (FileEntry) entries.elementAt(i);
                }

                // Builds the list view from the collected entries
                FileBrowserCanvas.setGrid(__fileBrowserCanvas, new FileListView(__fileBrowserCanvas, entriesArray));
                FileBrowserCanvas.setDragHandler(__fileBrowserCanvas, new ListPanel(__fileBrowserCanvas, FileBrowserCanvas.getGrid(__fileBrowserCanvas)));


                // Resets statusbar text size to full screen
                FileBrowserCanvas.getMenuBar(__fileBrowserCanvas).resize(__fileBrowserCanvas.getWidth(), __fileBrowserCanvas.getHeight());

                // Loading each entry and refreshing the canvas as it goes
                for (int i = 0; i < entries.size(); ++i) {
                    ((FileEntry) entries.elementAt(i)).load();
                    // Past the 21st entry only the busy flag is cleared and no full refresh is
                    // done, which keeps large folders from refreshing on each load.
                    if (i > 20) {
                        FileBrowserCanvas.setBusy(__fileBrowserCanvas, false);
                    } else {
                        FileBrowserCanvas.nextSpinnerStep(__fileBrowserCanvas);
                    }
                    __fileBrowserCanvas.repaint();
                }
            } else {
                // Builds an empty list view
                FileBrowserCanvas.setGrid(__fileBrowserCanvas, new FileListView(__fileBrowserCanvas, new FileEntry[0]));
                FileBrowserCanvas.setDragHandler(__fileBrowserCanvas, new ListPanel(__fileBrowserCanvas, FileBrowserCanvas.getGrid(__fileBrowserCanvas)));
                // Resets statusbar text size and text to nothing
                FileBrowserCanvas.getMenuBar(__fileBrowserCanvas).setRightLabel("");
                // On failure the status bar is sized to the width and height saved at the start,
                // not the current canvas size.
                FileBrowserCanvas.getMenuBar(__fileBrowserCanvas).resize(FileBrowserCanvas.getCanvasWidth(__fileBrowserCanvas), FileBrowserCanvas.getCanvasHeight(__fileBrowserCanvas));
            }

            // Cleared on every path, including failure, so the canvas never stays busy.
            FileBrowserCanvas.setBusy(__fileBrowserCanvas, false);

            __fileBrowserCanvas.repaint();
        } catch (Exception e) {
            // Any other failure, including a null path, is only printed. The busy flag and list
            // view may then be left as set above.
            e.printStackTrace();
        }
    }
}
