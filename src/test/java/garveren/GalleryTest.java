/*
 * Sets up a Pictures folder in the emulated storage and tests the gallery canvas against it. The
 * folder holds three images of different shapes, a text file, a cut-short JPEG and a Trips
 * subfolder of ten PNGs; the setup also adds a "Memory Card" root and an e/Cards folder. Before
 * each test the gallery is entered from the main menu. Tests wait with Phone.waitForListing until
 * a new listing has loaded all its thumbnails, then check paths, thumbnail sizes, going up, key
 * movement in the grid, the scroll bar and error paths. tapEntry finds a cell's screen centre
 * through FileListView's private cellX and cellY.
 */
package garveren;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.microedition.ImplFactory;

/**
 * The phone gallery: listing a folder of the phone's storage, moving around it and opening a photo.
 */
public class GalleryTest {
  /**
   * The gallery canvas, read once after the main menu appears and compared with the current screen
   * before each test.
   */
  private static FileBrowserCanvas browser;

  @BeforeClass
  public static void putPictures() throws Exception {
    Phone.start();
    File pictures = Phone.storage("c/photos/Pictures");
    File trips = new File(pictures, "Trips");
    trips.mkdirs();
    picture(new File(pictures, "a.png"), "png", 40, 30);
    picture(new File(pictures, "b.jpg"), "jpg", 640, 480);
    picture(new File(pictures, "c.jpeg"), "jpg", 75, 150);
    // Not a picture, so it is left out of the listing.
    write(new File(pictures, "notes.txt"), "not a picture".getBytes());
    // Only a JPEG start marker and four bytes: the file is listed and counts as loaded, but it
    // yields no image.
    write(new File(pictures, "broken.jpg"), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4});
    for (int i = 0; i < 10; i++) {
      picture(new File(trips, "t" + i + ".png"), "png", 20, 20);
    }
    new File(Phone.storage(""), "Memory Card").mkdirs();
    Phone.storage("e/Cards").mkdirs();
    browser = Phone.atMainMenu().getBrowser();
  }

  static void picture(File file, String format, int width, int height) throws Exception {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        // A red gradient across and a green one down over a fixed blue, so the picture is not
        // blank; x * 255 / width stays under 255 because x < width.
        image.setRGB(x, y, new Color(x * 255 / width, y * 255 / height, 128).getRGB());
      }
    }
    ImageIO.write(image, format, file);
  }

  static void write(File file, byte[] bytes) throws Exception {
    // try-with-resources closes the stream even if the write throws.
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(bytes);
    }
  }

  @Before
  public void openGalleryFromTheMainMenu() throws Exception {
    // toMainMenu presses the left soft key only when the main menu is not already showing.
    Phone.toMainMenu();
    Phone.key(Phone.DOWN);
    Phone.key(Phone.DOWN);
    Phone.key(Phone.SELECT);
    assertSame(browser, Phone.current());
  }

  static void tapEntry(int index) throws Exception {
    FileListView grid = FileBrowserCanvas.getGrid(browser);
    FileEntry entry = Phone.<FileEntry[]>field(grid, "thumbnails")[index];
    // cellX and cellY are private, so they are looked up and made accessible; both take the entry
    // and its index.
    Method cellX = FileListView.class.getDeclaredMethod("cellX", FileEntry.class, int.class);
    Method cellY = FileListView.class.getDeclaredMethod("cellY", FileEntry.class, int.class);
    cellX.setAccessible(true);
    cellY.setAccessible(true);
    // Taps the middle of the cell: the cell origin plus half the thumbnail's width and height.
    Phone.tap((Integer) cellX.invoke(grid, entry, index) + entry.getWidth() / 2, (Integer) cellY.invoke(grid, entry, index) + entry.getHeight() / 2);
  }

  @Test
  public void listsFoldersAndPicturesThenOpensAPhotoInTheEditor() throws Exception {
    FileEntry[] entries = Phone.waitForListing();
    List<String> paths = new ArrayList<>();
    for (FileEntry entry : entries) {
      paths.add(entry.getPath());
    }
    assertEquals("file:///c/photos/", paths.get(0));
    assertTrue(paths.toString(), paths.containsAll(Arrays.asList("file:///c/photos/Pictures/Trips/", "file:///c/photos/Pictures/a.png",
        "file:///c/photos/Pictures/b.jpg", "file:///c/photos/Pictures/c.jpeg", "file:///c/photos/Pictures/broken.jpg")));
    assertEquals(paths.toString(), 6, paths.size());

    FileEntry photo = entries[Phone.indexOf(entries, "b.jpg")];
    // Thumbnails fit a 100x75 box: 640x480 becomes 100x75, and 75x150 is limited by height to 75 ×
    // 75 / 150 = 37.5, cut to 37.
    assertEquals(100, photo.getWidth());
    assertEquals(75, photo.getHeight());
    FileEntry tall = entries[Phone.indexOf(entries, "c.jpeg")];
    assertEquals(37, tall.getWidth());
    assertEquals(75, tall.getHeight());

    int broken = Phone.indexOf(entries, "broken.jpg");
    assertTrue(entries[broken].isLoaded());
    assertNull(entries[broken].getImage());
    // Selecting the undecodable file keeps the gallery on screen instead of opening the editor.
    Phone.selectWithKeys(broken);
    assertSame(browser, Phone.current());

    Phone.key(Phone.UP);
    tapEntry(Phone.indexOf(entries, "b.jpg"));
    assertSame(Phone.midlet.getmainScreen(), Phone.current());
    assertEquals(TagEditorCanvas.EDITOR, Phone.state());
    // The editor gets the name without its extension and keeps the full 640-pixel photo; the
    // scaled copy is drawn between the logo and the tab bar.
    assertEquals("b", TagEditorCanvas.getImageName(Phone.midlet.getmainScreen()));
    assertEquals(640, TagEditorCanvas.getPhoto().getWidth());
    TagEditorCanvas editor = Phone.midlet.getmainScreen();
    int photoY = Phone.field(editor, "photoY");
    TabBar tabs = Phone.field(editor, "tabBar");
    assertTrue(photoY > TagEditorCanvas.getLogoImage().getHeight());
    assertTrue(photoY + Phone.<javax.microedition.lcdui.Image>field(TagEditorCanvas.class, "scaledPhoto").getHeight() < tabs.getY());
  }

  @Test
  public void upCutsThePathToItsParentDownToTheRoots() throws Exception {
    Phone.key(Phone.RIGHT_SOFT);
    Phone.waitForListing();
    assertEquals("file:///c/photos/", FileBrowserCanvas.getCurrentPath(browser));
    Phone.softKey(false);
    Phone.waitForListing();
    assertEquals("file:///c/", FileBrowserCanvas.getCurrentPath(browser));
    Phone.key(Phone.RIGHT_SOFT);
    FileEntry[] roots = Phone.waitForListing();
    assertEquals("file:///", FileBrowserCanvas.getCurrentPath(browser));
    assertEquals("file:///c/", roots[Phone.indexOf(roots, "c/")].getPath());

    tapEntry(Phone.indexOf(roots, "Memory Card/"));
    FileEntry[] card = Phone.waitForListing();
    assertEquals("file:///e/", FileBrowserCanvas.getCurrentPath(browser));
    assertEquals("file:///e/Cards/", card[Phone.indexOf(card, "Cards/")].getPath());
  }

  @Test
  public void gridHasTwoColumnsAndKeysStopAtItsEnds() throws Exception {
    FileEntry[] entries = Phone.waitForListing();
    FileListView grid = FileBrowserCanvas.getGrid(browser);
    // Six entries in two columns make three rows, with first indices 0, 2 and 4.
    assertEquals(2, grid.getColumns());
    assertEquals(40, grid.getGap());
    // The first DOWN only selects entry 0; each later DOWN moves one row, and at the last row,
    // index 4, DOWN does nothing.
    Phone.key(Phone.DOWN);
    assertEquals(0, grid.getSelectedIndex());
    Phone.key(Phone.DOWN);
    Phone.key(Phone.DOWN);
    assertEquals(4, grid.getSelectedIndex());
    Phone.key(Phone.DOWN);
    assertEquals(4, grid.getSelectedIndex());
    Phone.key(Phone.RIGHT);
    // From 4, RIGHT reaches 5 and stops at the last entry; LEFT then UP lands on 2.
    Phone.key(Phone.RIGHT);
    assertEquals(entries.length - 1, grid.getSelectedIndex());
    Phone.key(Phone.LEFT);
    Phone.key(Phone.UP);
    assertEquals(2, grid.getSelectedIndex());
  }

  /**
   * How many file connections the phone holds open.
   */
  static int openConnections() throws Exception {
    // Reads the size of MicroEmulator's private list of open file connections.
    return Phone.<List<?>>field(ImplFactory.getCGFImplementation("file:///"), "openConnection").size();
  }

  @Test
  public void aTallFolderIsListedWithNoConnectionLeftOpenAndItsScrollerDrags() throws Exception {
    FileEntry[] pictures = Phone.waitForListing();
    int open = openConnections();
    tapEntry(Phone.indexOf(pictures, "Trips/"));
    Phone.waitForListing();
    assertEquals("file:///c/photos/Pictures/Trips/", FileBrowserCanvas.getCurrentPath(browser));
    // The count is the same after the Trips listing, so listing left no connection open.
    assertEquals(open, openConnections());
    FileListView grid = FileBrowserCanvas.getGrid(browser);
    ListPanel scroller = Phone.field(browser, "listPanel");
    assertTrue(scroller.isScrollable());
    // With cells of 100 and a gap of 40 this is 2 × 140 + 40 = 320, the column right of the grid
    // where the scroll bar is.
    int x = grid.getColumns() * (100 + grid.getGap()) + grid.getGap();

    int track = Phone.field(scroller, "_trackLength");

    Phone.tap(x, 50 + track - 2);
    assertEquals(4, (int) Phone.<Integer>field(scroller, "_scrollOffset"));
    int offset = grid.getScrollOffset();
    assertTrue(offset > 0);

    // A drag of 50 pixels on the scroller moves its offset by exactly 50, from 4 to 54, and
    // scrolls the grid further.
    Phone.drag(x, 64, x, 114);
    assertEquals(54, (int) Phone.<Integer>field(scroller, "_scrollOffset"));
    assertTrue(grid.getScrollOffset() > offset);

    // A drag far past the end leaves the offset at 54; a tap near the top then sets it to 50.
    Phone.drag(x, 114, x, 2000);
    assertEquals(54, (int) Phone.<Integer>field(scroller, "_scrollOffset"));
    Phone.tap(x, 51);
    assertEquals(50, (int) Phone.<Integer>field(scroller, "_scrollOffset"));
  }

  @Test
  public void upIsTakenWhileTheFirstListingIsStillLoading() throws Exception {
    Phone.waitForListing();
    // Starts a new listing and presses up straight away; the final path is the parent of Pictures,
    // so the press made while loading still counts.
    browser.openRootFolder();
    Phone.softKey(false);
    Phone.waitForListing();
    assertEquals("file:///c/photos/", FileBrowserCanvas.getCurrentPath(browser));
  }

  @Test
  public void aFolderThatCannotBeListedShowsTheSameMessageHoweverOftenItIsPainted() throws Exception {
    Phone.waitForListing();
    // Points the browser at a folder that does not exist, so the listing fails and the browser
    // switches to mode 99 with a message.
    FileBrowserCanvas.setCurrentPath(browser, "file:///c/photos/Pictures/Gone/");
    browser.setMode(0);
    Phone.waitFor("the message", () -> FileBrowserCanvas.getMode(browser) == 99);
    String message = Phone.field(browser, "message");
    // Forty taps repaint the error screen; the message must be the same afterwards.
    for (int i = 0; i < 40; i++) {
      Phone.tap(Phone.WIDTH / 2, Phone.HEIGHT / 2);
    }
    assertEquals(message, Phone.field(browser, "message"));
  }

  @Test
  public void aNarrowScreenKeepsOneColumn() throws Exception {
    FileEntry[] entries = Phone.waitForListing();
    FileBrowserCanvas.setCanvasWidth(browser, 128);
    try {
      assertEquals(1, new FileListView(browser, entries).getColumns());
    } finally {
      // Puts the width back even if the check fails, so later tests see the full screen.
      FileBrowserCanvas.setCanvasWidth(browser, Phone.WIDTH);
    }
  }
}
