/*
 * Checks start-up, the main menu, Help and About on the shared emulated phone. Tests run in name
 * order, so the job1 to job4 steps follow the path a user takes, starting with the loading screen.
 * The two tests that sort after them also run after them. Each test ends back at the main menu,
 * which the next one starts from.
 */
package garveren;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Start-up, the main menu, Help and About, in the order a user meets them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
  private static TagEditorCanvas editor;

  @BeforeClass
  public static void startPhone() throws Exception {
    editor = Phone.start().getmainScreen();
  }

  @Test
  public void job1_loadingBarFillsThenTheMainMenuShowsByItself() throws Exception {
    assertEquals(TagEditorCanvas.APP_LOADING, Phone.state());
    // Right after start the loading screen is still showing with progress under 100; the main menu
    // then appears without any key press.
    assertTrue(TagEditorCanvas.getProgress(editor) < 100);
    Phone.waitFor("the main menu", () -> Phone.state() == TagEditorCanvas.MAIN_MENU);
    assertTrue(TagEditorCanvas.getProgress(editor) >= 100);
    assertSame(editor, Phone.current());
  }

  @Test
  public void job2_mainMenuKeysAndTapsOpenTheFocusedOrTappedItem() throws Exception {
    BaseButton camera = Phone.field(editor, "phoneCameraItem");
    BaseButton gallery = Phone.field(editor, "phoneGalleryItem");
    BaseButton about = Phone.field(editor, "aboutItem");

    // The first DOWN focuses the camera and the next moves focus to the gallery, clearing the
    // camera's selection.
    Phone.key(Phone.DOWN);
    assertTrue(camera.selected);
    Phone.key(Phone.DOWN);
    assertTrue(gallery.selected);
    assertFalse(camera.selected);
    Phone.key(Phone.SELECT);
    assertSame(Phone.midlet.getBrowser(), Phone.current());
    Phone.key(Phone.LEFT_SOFT);
    assertEquals(TagEditorCanvas.MAIN_MENU, Phone.state());

    Phone.key(Phone.UP);
    Phone.key(Phone.UP);
    Phone.key(Phone.UP);
    assertTrue(about.selected);
    Phone.key(Phone.SELECT);
    assertEquals(TagEditorCanvas.ABOUT, Phone.state());
    Phone.key(Phone.LEFT_SOFT);

    Phone.tapButton("aboutItem");
    assertEquals(TagEditorCanvas.ABOUT, Phone.state());
    // In About, tapping the left soft key returns to the main menu; on the main menu the same key
    // opens Help.
    Phone.softKey(true);
    assertEquals(TagEditorCanvas.MAIN_MENU, Phone.state());
    Phone.softKey(true);
    assertEquals(TagEditorCanvas.HELP, Phone.state());
    Phone.key(Phone.LEFT_SOFT);
    assertEquals(TagEditorCanvas.MAIN_MENU, Phone.state());
  }

  @Test
  public void job3_helpIsWrappedIndentedAndScrolledByKeysAndDragging() throws Exception {
    Phone.key(Phone.LEFT_SOFT);
    assertEquals(TagEditorCanvas.HELP, Phone.state());
    ScrollText help = Phone.field(editor, "helpText");
    String[] lines = Phone.field(help, "lines");
    Font font = Phone.field(TagEditorCanvas.class, "bodyFont");
    assertTrue(lines.length > 20);
    boolean subItem = false;
    for (int i = 0; i < lines.length; i++) {
      // Each wrapped line, leading spaces trimmed, must fit the help area in the body font.
      assertTrue(lines[i] + font.stringWidth(lines[i].trim()) + " of " + help.getWidth(), font.stringWidth(lines[i].trim()) <= help.getWidth());
      if (lines[i].startsWith("    a. Phone Camera")) {
        subItem = true;
        // A long sub-item continues on a line indented six spaces, and a top-level numbered item
        // is never indented.
        assertTrue(lines[i + 1], lines[i + 1].startsWith("      ") && lines[i + 1].trim().length() > 0);
      }
      assertFalse(lines[i], lines[i].startsWith(" ") && lines[i].trim().startsWith("1."));
    }
    assertTrue(subItem);

    Phone.key(Phone.DOWN);
    Phone.key(Phone.DOWN);
    // Each DOWN scrolls by one line of the body font and UP scrolls back by one.
    assertEquals(2 * font.getHeight(), (int) Phone.<Integer>field(help, "scrollY"));
    Phone.key(Phone.UP);
    assertEquals(font.getHeight(), (int) Phone.<Integer>field(help, "scrollY"));
    Phone.drag(100, 400, 100, 300);
    // Dragging up by 100 pixels scrolls down 100; dragging far down stops the scroll at 0.
    assertEquals(font.getHeight() + 100, (int) Phone.<Integer>field(help, "scrollY"));
    Phone.drag(100, 300, 100, 5000);
    assertEquals(0, (int) Phone.<Integer>field(help, "scrollY"));

    Phone.softKey(true);
    assertEquals(TagEditorCanvas.MAIN_MENU, Phone.state());
  }

  @Test
  public void job4_aboutShowsItsTextAndGoesBack() throws Exception {
    Phone.tapButton("aboutItem");
    assertEquals(TagEditorCanvas.ABOUT, Phone.state());
    String[] lines = Phone.field(Phone.field(editor, "aboutText"), "lines");
    // The About text keeps a trailing space on this line.
    assertEquals("Application: tagME ", lines[2]);
    Phone.key(Phone.LEFT_SOFT);
    assertEquals(TagEditorCanvas.MAIN_MENU, Phone.state());
  }

  @Test
  public void mainMenuFocusWrapsBothWays() throws Exception {
    // Focus runs 0 to 4: camera, gallery, about, then two stops of the hidden community buttons.
    BaseButton camera = Phone.field(editor, "phoneCameraItem");
    BaseButton about = Phone.field(editor, "aboutItem");
    // Three UP presses from the starting focus reach About, and three DOWN presses from there
    // reach the camera, so focus wraps both ways.
    Phone.key(Phone.UP);
    Phone.key(Phone.UP);
    Phone.key(Phone.UP);
    assertTrue(about.selected);
    Phone.key(Phone.DOWN);
    Phone.key(Phone.DOWN);
    Phone.key(Phone.DOWN);
    assertTrue(camera.selected);
  }

  @Test
  public void softKeyHitTestSplitsTheBarInHalves() {
    SoftKeyBar bar = new SoftKeyBar(Font.getDefaultFont());
    // In a 200x300 screen the bar sits along the bottom; x below 100 is "left" and x from 100 is
    // "right".
    bar.resize(200, 300);
    int top = 300 - bar.getHeight();
    assertEquals("left", bar.labelAt(0, top));
    assertEquals("left", bar.labelAt(99, 299));
    assertEquals("right", bar.labelAt(100, top));
    assertEquals("right", bar.labelAt(199, 299));
    // Points above the bar, at x 200 or at y 300 are outside it and give an empty label.
    assertEquals("", bar.labelAt(50, top - 1));
    assertEquals("", bar.labelAt(200, 299));
    assertEquals("", bar.labelAt(50, 300));
  }
}
