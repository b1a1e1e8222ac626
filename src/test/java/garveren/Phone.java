package garveren;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts tagME in MicroEmulator's Headless mode inside the test JVM, as a phone of 360x640 with
 * the JSR-75 file system under a fresh home folder, and hands the test the phone's keys and screen.
 */
final class Phone {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
  static final int WIDTH = 360, HEIGHT = 640;

  static File home;
  static tagME midlet;

  /**
   * Starts the emulator once per JVM; the loading screen then runs by itself.
   */
  static synchronized tagME start() throws Exception {
    // Only the first call starts the emulator. Every test class in the JVM then shares one phone,
    // its storage and its screens, so each class brings the phone to a known screen itself.
    if (midlet == null) {
      // A new home folder per run keeps files from earlier runs out of the listings.
      home = new File("target/phone-" + System.nanoTime()).getAbsoluteFile();
      new File(home, ".microemulator/filesystem/c/photos").mkdirs();
      new File(home, ".microemulator/filesystem/e").mkdirs();
      // Set before Headless.main so the emulator's file system lives under this home, where
      // storage() points.
      System.setProperty("user.home", home.getPath());
      System.setProperty("fileconn.dir.photos", "file:///c/photos/");
      System.setProperty("fileconn.dir.memorycard", "file:///e/");
      Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "" + WIDTH, "" + HEIGHT,
          "--impl", "org.microemu.cldc.file.FileSystem", "garveren.tagME"});
      // The MIDlet starts on the emulator's own threads, so the test polls for it.
      waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() instanceof tagME);
      midlet = (tagME) MIDletBridge.getCurrentMIDlet();
    }
    return midlet;
  }

  /**
   * Starts the phone and waits for the main menu.
   */
  static tagME atMainMenu() throws Exception {
    start();
    // Only waits; it does not move the phone back to the main menu.
    waitFor("the main menu", () -> state() == TagEditorCanvas.MAIN_MENU);
    return midlet;
  }

  /**
   * A folder of the phone's storage: "c/photos", "e", ...
   */
  static File storage(String path) {
    return new File(home, ".microemulator/filesystem/" + path);
  }

  /**
   * The main canvas keeps its state while another screen is shown, so callers also check current()
   * where that matters.
   */
  static int state() {
    return TagEditorCanvas.getScreenState(midlet.getmainScreen());
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
  }

  static Displayable current() {
    return display().getCurrent();
  }

  static void key(int code) {
    // Press and release, then settle, so the next assertion sees what the key caused.
    display().keyPressed(code);
    display().keyReleased(code);
    settle();
  }

  /**
   * A finger's tap: the release comes after the press has been handled, as it does for a person.
   */
  static void tap(int x, int y) {
    display().pointerPressed(x, y);
    settle();
    display().pointerReleased(x, y);
    settle();
  }

  static void drag(int fromX, int fromY, int toX, int toY) {
    display().pointerPressed(fromX, fromY);
    settle();
    display().pointerDragged(toX, toY);
    settle();
    display().pointerReleased(toX, toY);
    settle();
  }

  /**
   * Taps the left or right soft key.
   */
  static void softKey(boolean left) {
    tap(left ? 20 : WIDTH - 20, HEIGHT - 5);
  }

  /**
   * Waits until the events sent so far have been handled, and then those that they queued, such as
   * a change of screen.
   */
  static void settle() {
    // callSerially runs after the events already queued. The first round waits for those events,
    // and the second for what they queued in turn.
    for (int round = 0; round < 2; round++) {
      CountDownLatch done = new CountDownLatch(1);
      Display.getDisplay(midlet).callSerially(done::countDown);
      try {
        // The result is not checked; a round that takes over 10 s simply ends.
        done.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  /**
   * The grid returned last time. A newer grid object is how the next call knows a new listing has
   * arrived, so each call must follow an action that builds a new grid, or it times out after 20
   * s.
   */
  private static FileListView lastListing;

  /**
   * Waits for the gallery's next listing, newer than the one the last call returned, to be loaded.
   */
  static FileEntry[] waitForListing() throws Exception {
    waitFor("the listing", () -> {
      FileListView grid = FileBrowserCanvas.getGrid(midlet.getBrowser());
      // busy is checked as well, so a grid is not taken while the browser is still working.
      if (grid == null || grid == lastListing || Phone.<Boolean>field(midlet.getBrowser(), "busy")) {
        return false;
      }
      for (FileEntry entry : Phone.<FileEntry[]>field(grid, "thumbnails")) {
        if (!entry.isLoaded()) {
          return false;
        }
      }
      return true;
    });
    // Lets the repaints queued by the loading finish first.
    settle();
    lastListing = FileBrowserCanvas.getGrid(midlet.getBrowser());
    return field(lastListing, "thumbnails");
  }

  static int indexOf(FileEntry[] entries, String pathEnd) {
    for (int i = 0; i < entries.length; i++) {
      if (entries[i].getPath().endsWith(pathEnd)) {
        return i;
      }
    }
    throw new AssertionError(pathEnd + " is not listed");
  }

  /**
   * Moves the selection to an entry with the right key and presses select.
   */
  static void selectWithKeys(int index) {
    // Nothing is focused at first, so entry n takes n + 1 presses; index 2 takes three.
    for (int i = 0; i <= index; i++) {
      key(RIGHT);
    }
    key(SELECT);
  }

  /**
   * Goes back to the main menu from the editor, the gallery or the camera.
   */
  static void toMainMenu() {
    // A single left soft press is expected to lead back from each of these screens.
    if (current() != midlet.getmainScreen() || state() != TagEditorCanvas.MAIN_MENU) {
      key(LEFT_SOFT);
    }
  }

  /**
   * Opens a photo of the phone's "Pictures" folder in the editor through the main menu's gallery.
   */
  static void openPhoto(String name) throws Exception {
    toMainMenu();
    key(DOWN);
    key(DOWN);
    key(SELECT);
    selectWithKeys(indexOf(waitForListing(), name));
  }

  /**
   * A private field of one of the app's objects.
   */
  @SuppressWarnings("unchecked")
  static <T> T field(Object owner, String name) throws Exception {
    // A Class owner means a static field, read with a null instance. getDeclaredField sees only
    // fields declared on that exact class, not inherited ones.
    Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
    java.lang.reflect.Field f = type.getDeclaredField(name);
    f.setAccessible(true);
    return (T) f.get(owner instanceof Class ? null : owner);
  }

  /**
   * Taps the middle of a button of the editor canvas.
   */
  static void tapButton(String name) throws Exception {
    BaseButton button = field(midlet.getmainScreen(), name);
    // Taps the centre of the button's bounds.
    tap(button.x + button.width / 2, button.y + button.height / 2);
  }

  interface Condition {
    boolean holds() throws Exception;
  }

  static void waitFor(String what, Condition condition) throws Exception {
    // Gives up after 20 s, checking every 20 ms. The condition runs on the test thread, not the
    // event thread.
    long end = System.currentTimeMillis() + 20000;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("Timed out waiting for " + what);
      }
      Thread.sleep(20);
    }
  }
}
