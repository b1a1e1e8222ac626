/*
 * Drives the tag editor of the emulated phone. The class setup writes a 320x240 street.jpg into
 * the phone's Pictures folder, and before each test that photo is opened again through the
 * gallery, so each test begins in the EDITOR state. Helpers read the editor's private tags array
 * and tagIndex by reflection and wrap the key sequences for the Options menu, the bubble grid and
 * the text box. Most tests press keys, tap or drag, then check the bubble fields those events
 * changed. The last few build a TagBubble or buttons directly and call them without the phone.
 */
package garveren;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The editor with a photo open: bubbles, their text, style, place and size, the title and Options.
 */
public class EditorTest {
  /**
   * The main screen canvas, read once after start-up; tests compare it with Phone.current() to
   * check that control came back to the editor.
   */
  private static TagEditorCanvas editor;

  @BeforeClass
  public static void putPhoto() throws Exception {
    // Phone.start boots the emulator only once per JVM, so the storage may already hold folders
    // that other test classes made; mkdirs does nothing for a folder that exists.
    Phone.start();
    Phone.storage("c/photos/Pictures").mkdirs();
    GalleryTest.picture(Phone.storage("c/photos/Pictures/street.jpg"), "jpg", 320, 240);
    // atMainMenu waits until the loading screen has given way to the main menu before the canvas
    // is read.
    editor = Phone.atMainMenu().getmainScreen();
  }

  @Before
  public void openPhoto() throws Exception {
    // openPhoto goes back to the main menu, enters the gallery, waits for a fresh listing and
    // walks right to the named file, so every test starts from the same opened photo.
    Phone.openPhoto("street.jpg");
    assertEquals(TagEditorCanvas.EDITOR, Phone.state());
  }

  static TagBubble[] tags() throws Exception {
    // Phone.field reads the private field reflectively, and the caller's return type fixes the
    // cast.
    return Phone.field(editor, "tags");
  }

  static int tagIndex() throws Exception {
    return Phone.field(editor, "tagIndex");
  }

  /**
   * Runs an Options item by moving to it with the down key.
   */
  static void option(int item) {
    // The right soft key opens Options, and the loop presses DOWN item + 1 times; option(2), for
    // example, presses DOWN three times before SELECT.
    Phone.key(Phone.RIGHT_SOFT);
    for (int i = 0; i <= item; i++) {
      Phone.key(Phone.DOWN);
    }
    Phone.key(Phone.SELECT);
  }

  /**
   * Picks a bubble in the browser's bubble grid.
   */
  static void pickBubble(int bubble) {
    // selectWithKeys presses RIGHT bubble + 1 times and then SELECT, so bubble 4 takes five RIGHT
    // presses.
    Phone.selectWithKeys(bubble);
  }

  /**
   * Adds a bubble through Options "Add tag".
   */
  static void addBubble(int bubble) {
    // Options item 1 opens the bubble grid, and the pick adds a bubble with that shape.
    option(1);
    pickBubble(bubble);
  }

  /**
   * Types into the text box that is showing and presses its OK command.
   */
  static void type(String text, String command) throws Exception {
    TagEditorCanvas editor = Phone.midlet.getmainScreen();
    TextBox box = Phone.field(editor, "textInput");
    // The text box must already be the displayed screen; otherwise the command below would go to
    // the wrong displayable.
    assertSame(box, Phone.current());
    box.setString(text);
    // Sends the command object kept in the named editor field to the display, as pressing it
    // would; "tagTextCommand" sets bubble text and "imageNameCommand" the image name.
    Phone.display().commandAction(Phone.<Command>field(editor, command), box);
    // settle lets the queued change of screen run, so the editor is current again for the check
    // below.
    Phone.settle();
    assertSame(editor, Phone.current());
  }

  @Test
  public void bubbleTabAddsBubblesUpToThreeAndSwapsTheCurrentShape() throws Exception {
    // The first RIGHT on a fresh photo selects tab 0, whose SELECT opens the browser in mode 2
    // with 27 bubble shapes.
    Phone.key(Phone.RIGHT);
    Phone.key(Phone.SELECT);
    assertSame(Phone.midlet.getBrowser(), Phone.current());
    assertEquals(2, FileBrowserCanvas.getMode(Phone.midlet.getBrowser()));
    assertEquals(27, Phone.<FileEntry[]>field(FileBrowserCanvas.getGrid(Phone.midlet.getBrowser()), "thumbnails").length);
    pickBubble(0);
    assertEquals(TagEditorCanvas.EDITOR, Phone.state());
    assertEquals(0, tagIndex());

    // Three more adds after the first one leave tagIndex at 2, so the fourth add is not kept and
    // at most three bubbles exist, in slots 0 to 2.
    for (int i = 0; i < 3; i++) {
      addBubble(1);
    }
    assertEquals(2, tagIndex());
    assertNotNull(tags()[2]);

    Phone.key(Phone.RIGHT);
    Phone.key(Phone.RIGHT);
    Phone.key(Phone.SELECT);
    // Gives the current bubble text so the test can check that a later change of shape keeps it.
    type("keep me", "tagTextCommand");
    TagBubble before = tags()[2];
    Phone.key(Phone.RIGHT);
    Phone.key(Phone.SELECT);
    // Opening the bubble tab while a bubble exists puts the browser in mode 3; leaving with the
    // right soft key picks nothing, so slot 2 still holds the same object.
    assertEquals(3, FileBrowserCanvas.getMode(Phone.midlet.getBrowser()));
    Phone.key(Phone.RIGHT_SOFT);
    assertSame(editor, Phone.current());
    assertSame(before, tags()[2]);

    Phone.key(Phone.RIGHT);
    Phone.key(Phone.SELECT);
    // Picking shape 4 puts a new TagBubble in slot 2, with bubbleIndex 4 and the earlier text
    // carried over.
    pickBubble(4);
    assertNotSame(before, tags()[2]);
    assertEquals(4, (int) Phone.<Integer>field(tags()[2], "bubbleIndex"));
    assertEquals("keep me", tags()[2].getText());
  }

  @Test
  public void typeTabSetsTheTextOfTheCurrentBubbleWrappedInItsBox() throws Exception {
    // On a freshly opened photo the first added bubble is tags()[0].
    addBubble(3);
    Phone.key(Phone.RIGHT);
    Phone.key(Phone.RIGHT);
    Phone.key(Phone.SELECT);
    type("a walk down the old street", "tagTextCommand");
    TagBubble tag = tags()[0];
    assertEquals("a walk down the old street", tag.getText());
    // lines holds the wrapped lines, null after the last one; a non-null lines[1] shows that the
    // text was broken at least once.
    String[] lines = Phone.field(tag, "lines");
    assertTrue(lines[1] != null);
    Font font = Phone.field(tag, "font");
    StringBuffer joined = new StringBuffer();
    // The loop stops at the end of the array or at the first null; each trimmed line must fit
    // textWidth in the bubble's own font.
    for (int i = 0; i < lines.length && lines[i] != null; i++) {
      assertTrue(lines[i], font.stringWidth(lines[i].trim()) <= (Integer) Phone.field(tag, "textWidth"));
      joined.append(i == 0 ? "" : " ").append(lines[i]);
    }
    // The lines that fit the box's height are shown; each break drops its space.
    assertTrue(joined.toString(), tag.getText().startsWith(joined.toString()));
  }

  @Test
  public void fontTabAppliesSizeColourAndAlignmentByKeysAndTaps() throws Exception {
    // LEFT then SELECT opens FONT_OPTIONS; the DOWN and SELECT presses that follow pick the size
    // and colour checked at the end.
    addBubble(0);
    Phone.key(Phone.LEFT);
    Phone.key(Phone.SELECT);
    assertEquals(TagEditorCanvas.FONT_OPTIONS, Phone.state());
    Phone.key(Phone.DOWN);
    Phone.key(Phone.SELECT);
    Phone.key(Phone.DOWN);
    Phone.key(Phone.SELECT);
    Phone.key(Phone.SELECT);
    OptionSelector vertical = Phone.field(editor, "verticalAlignOption");
    int x = Phone.field(vertical, "x");
    int y = Phone.field(vertical, "y");
    // Both taps land 5 pixels inside the top-left corner of the vertical alignment selector, whose
    // position is read from its private x and y.
    Phone.tap(x + 5, y + 5);
    Phone.tap(x + 5, y + 5);
    // The right soft key leaves font options and applies the choices to tags()[0].
    Phone.key(Phone.RIGHT_SOFT);
    assertEquals(TagEditorCanvas.EDITOR, Phone.state());
    TagBubble tag = tags()[0];
    assertEquals(0xFF0000, (int) Phone.<Integer>field(tag, "textColor"));
    assertEquals(Font.SIZE_LARGE, Phone.<Font>field(tag, "font").getSize());
    assertEquals(0, (int) Phone.<Integer>field(tag, "textAlign"));
    assertEquals(2, (int) Phone.<Integer>field(tag, "verticalAlign"));
  }

  @Test
  public void numberKeysMoveTheBubbleAndDraggingMovesOrResizesIt() throws Exception {
    addBubble(0);
    TagBubble tag = tags()[0];
    // Keys 6 and 8 move the bubble 10 pixels right and down; keys 4 and 2 move it back, so both
    // offsets return to 0.
    Phone.key(Canvas.KEY_NUM6);
    Phone.key(Canvas.KEY_NUM8);
    assertEquals(10, (int) Phone.<Integer>field(tag, "offsetX"));
    assertEquals(10, (int) Phone.<Integer>field(tag, "offsetY"));
    Phone.key(Canvas.KEY_NUM4);
    Phone.key(Canvas.KEY_NUM2);
    assertEquals(0, (int) Phone.<Integer>field(tag, "offsetX"));
    assertEquals(0, (int) Phone.<Integer>field(tag, "offsetY"));

    // photoX and photoY are the screen origin of the drawn photo, and bubble offsets are relative
    // to it.
    int left = (Integer) Phone.field(editor, "photoX");
    int top = (Integer) Phone.field(editor, "photoY");
    // A drag from photo point (20,20) to (60,50) adds its delta of 40 and 30 to the offsets.
    Phone.drag(left + 20, top + 20, left + 60, top + 50);
    assertEquals(40, (int) Phone.<Integer>field(tag, "offsetX"));
    assertEquals(30, (int) Phone.<Integer>field(tag, "offsetY"));

    // Starts at offset (40,30) plus (95,70), which is inside the bubble near its bottom-right
    // corner; the drag of (50,20) turns 100x75 into 150x95 and leaves offsetX at 40, so the bubble
    // was resized, not moved.
    Phone.drag(left + 40 + 95, top + 30 + 70, left + 40 + 145, top + 30 + 90);
    javax.microedition.lcdui.Image bubble = Phone.field(tag, "bubbleImage");
    assertEquals(150, bubble.getWidth());
    assertEquals(95, bubble.getHeight());
    assertEquals(40, (int) Phone.<Integer>field(tag, "offsetX"));
  }

  @Test
  public void titleRenamesTheImageWithUnderscores() throws Exception {
    // Tapping the middle of the title button opens the name box.
    Phone.tapButton("titleItem");
    type("my photo.v2!", "imageNameCommand");
    // The space, dot and exclamation mark each become an underscore, while letters and digits
    // stay; the button label shows the same name.
    assertEquals("my_photo_v2_", TagEditorCanvas.getImageName(editor));
    assertEquals("my_photo_v2_", Phone.<BaseButton>field(editor, "titleItem").label);
  }

  static int[] pixels(BaseButton button) {
    // The image is two pixels wider and taller than the button. Its pixels come back as ARGB
    // values, row by row.
    Image image = Image.createImage(button.width + 2, button.height + 2);
    button.draw(image.getGraphics());
    int[] pixels = new int[image.getWidth() * image.getHeight()];
    image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
    return pixels;
  }

  @Test
  public void titleDrawsANameThatFitsWholeAndANarrowButtonWithoutFailing() throws Exception {
    Font font = Phone.<BaseButton>field(editor, "titleItem").font;
    TruncatedButton title = new TruncatedButton(editor, 0, "street", font);
    BaseButton plain = new BaseButton(0, "street", font);
    // A width of the text plus 2 lets "street" fit whole, and in that case TruncatedButton must
    // draw exactly what a BaseButton draws.
    title.setBounds(0, 0, font.stringWidth("street") + 2, 30);
    plain.setBounds(0, 0, font.stringWidth("street") + 2, 30);
    assertArrayEquals(pixels(plain), pixels(title));
    title.setBounds(0, 0, 5, 30);
    // At 5 pixels wide the name cannot fit; this call only has to finish without throwing.
    pixels(title);
  }

  @Test
  public void optionsMenuDeletesTheLastBubbleClosesAndLeaves() throws Exception {
    addBubble(0);
    addBubble(1);
    TagBubble first = tags()[0];
    // With two bubbles, Options item 2 removes the last one, moves the current index back to 0,
    // keeps the first bubble object and closes the menu.
    option(2);
    assertEquals(0, tagIndex());
    assertSame(first, tags()[0]);
    PopupMenu menu = Phone.field(editor, "optionsMenu");
    assertFalse(menu.isOpen());

    // Opening the menu, pressing UP and then SELECT closes it again without removing anything, so
    // tagIndex stays 0.
    Phone.key(Phone.RIGHT_SOFT);
    Phone.key(Phone.UP);
    Phone.key(Phone.SELECT);
    assertFalse(menu.isOpen());
    assertEquals(0, tagIndex());

    // Item 3 opens the camera, which the left soft key leaves; the photo is then opened again so
    // that item 4 can be checked, and item 4 shows the gallery in mode 0.
    option(3);
    assertSame(Phone.midlet.getCamera(), Phone.current());
    Phone.key(Phone.LEFT_SOFT);
    Phone.openPhoto("street.jpg");
    option(4);
    assertSame(Phone.midlet.getBrowser(), Phone.current());
    assertEquals(0, FileBrowserCanvas.getMode(Phone.midlet.getBrowser()));
  }

  @Test
  public void leftAndRightWalkTheTabsAndTitleAndWrap() throws Exception {
    TabBar tabs = Phone.field(editor, "tabBar");
    BaseButton title = Phone.field(editor, "titleItem");
    // RIGHT walks tabs 0, 1 and 2, then the title, then wraps to tab 0 and clears the title's
    // selection; LEFT runs the same ring backwards.
    for (int tab = 0; tab < 3; tab++) {
      Phone.key(Phone.RIGHT);
      assertEquals(tab, tabs.getSelected());
    }
    Phone.key(Phone.RIGHT);
    assertTrue(title.selected);
    Phone.key(Phone.RIGHT);
    assertEquals(0, tabs.getSelected());
    assertFalse(title.selected);
    Phone.key(Phone.LEFT);
    assertTrue(title.selected);
    Phone.key(Phone.LEFT);
    assertEquals(2, tabs.getSelected());
    // The left soft key leaves the editor for the main menu and clears the static photo.
    Phone.key(Phone.LEFT_SOFT);
    assertEquals(TagEditorCanvas.MAIN_MENU, Phone.state());
    assertNull(TagEditorCanvas.getPhoto());
  }

  @Test
  public void bubbleMovesStayInsideThePhotoUpToItsEdges() throws Exception {
    // setArea is static, so the area it sets holds for every bubble until the next call.
    TagBubble.setArea(0, 0, 200, 150);
    TagBubble tag = new TagBubble(0);
    // A new bubble is 100 wide and, going by the resize checks, 75 high; moving it by (100,75)
    // puts it exactly on the right and bottom edges of a 200x150 area.
    tag.moveBy(100, 75);
    assertEquals(100, (int) Phone.<Integer>field(tag, "offsetX"));
    assertEquals(75, (int) Phone.<Integer>field(tag, "offsetY"));
    // One more pixel would cross both edges, so neither offset changes.
    tag.moveBy(1, 1);
    assertEquals(100, (int) Phone.<Integer>field(tag, "offsetX"));
    assertEquals(75, (int) Phone.<Integer>field(tag, "offsetY"));
    TagBubble.setArea(0, 0, 150, 100);
    // In the smaller 150x100 area the offsets become 50 and 25, which is 150 - 100 and 100 - 75:
    // the bubble is pulled back to the new edges.
    tag.rescale();
    assertEquals(50, (int) Phone.<Integer>field(tag, "offsetX"));
    assertEquals(25, (int) Phone.<Integer>field(tag, "offsetY"));
  }

  @Test
  public void resizeNeedsTheCornerAndKeepsTheLimits() throws Exception {
    TagBubble.setArea(0, 0, 300, 200);
    TagBubble tag = new TagBubble(0);
    // The right edge away from the corner moves the bubble.
    TagBubble.setPointer(95, 10);
    // The pointer at (95,10) is near the right edge but far from the bottom corner, so a drag of
    // 10 moves the bubble to offsetX 10 and keeps its width.
    tag.dragTo(105, 10);
    assertEquals(10, (int) Phone.<Integer>field(tag, "offsetX"));
    assertEquals(100, Phone.<javax.microedition.lcdui.Image>field(tag, "bubbleImage").getWidth());
    // Narrower than 76 or wider than the area right of the bubble is refused.
    TagBubble.setPointer(105, 70);
    // From the corner, dx -25 would leave a width of 75, under the 76 minimum, so the width stays
    // 100; dy +30 is still applied, giving height 105.
    tag.dragTo(80, 100);
    assertEquals(100, Phone.<javax.microedition.lcdui.Image>field(tag, "bubbleImage").getWidth());
    assertEquals(105, Phone.<javax.microedition.lcdui.Image>field(tag, "bubbleImage").getHeight());
    TagBubble.setPointer(105, 100);
    // Width 300 is more than the 290 pixels right of offsetX 10, so it is refused; the height
    // still drops by 40 to 65, so each axis is checked on its own.
    tag.dragTo(305, 60);
    assertEquals(100, Phone.<javax.microedition.lcdui.Image>field(tag, "bubbleImage").getWidth());
    assertEquals(65, Phone.<javax.microedition.lcdui.Image>field(tag, "bubbleImage").getHeight());
    TagBubble.setPointer(105, 60);
    // A width of 100 + 179 = 279 fits in 290 and is taken; the height that a dy of -20 would give,
    // 45, is not taken, so it stays 65.
    tag.dragTo(284, 40);
    assertEquals(279, Phone.<javax.microedition.lcdui.Image>field(tag, "bubbleImage").getWidth());
    assertEquals(65, Phone.<javax.microedition.lcdui.Image>field(tag, "bubbleImage").getHeight());
  }

  @Test
  public void textIsAlignedInsideItsBox() throws Exception {
    TagBubble tag = new TagBubble(0);
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    tag.setText("one two");
    // With a last argument of 1, textTop centres the lines in the box, (box - lines × height) / 2;
    // with 2, the lines sit at the bottom, box - lines × height.
    tag.setTextStyle(font, 0, 2, 1);
    int box = Phone.field(tag, "textHeight");
    int lineCount = Phone.<String[]>field(tag, "lines")[1] == null ? 1 : 2;
    assertEquals((box - lineCount * font.getHeight()) / 2, (int) Phone.<Integer>field(tag, "textTop"));
    tag.setTextStyle(font, 0, 2, 2);
    assertEquals(box - lineCount * font.getHeight(), (int) Phone.<Integer>field(tag, "textTop"));
    // A newline forces a line break, and the newline itself is kept on neither line.
    tag.setText("line\nbreak");
    assertEquals("line", Phone.<String[]>field(tag, "lines")[0]);
    assertEquals("break", Phone.<String[]>field(tag, "lines")[1]);
  }
}
