/*
 * Checks that saving an edited photo burns its bubbles into the full-size picture and writes a
 * JPEG that ImageIO decodes, that renaming saves to a new file and leaves the old one alone, and
 * that saving again under the same name replaces the file. Further tests check the encoder
 * directly: odd image sizes, quality scaling of the quantization tables, and byte stuffing in the
 * scan. The emulator, the editor and beach.jpg are set up once in putPhoto and shared by every
 * test.
 */
package garveren;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Saving: the bubbles burnt into the photo and written as a JPEG that an ordinary decoder reads.
 */
public class SaveTest {
  private static TagEditorCanvas editor;

  @BeforeClass
  public static void putPhoto() throws Exception {
    Phone.start();
    Phone.storage("c/photos/Pictures").mkdirs();
    GalleryTest.picture(Phone.storage("c/photos/Pictures/beach.jpg"), "png", 1280, 960);
    editor = Phone.atMainMenu().getmainScreen();
  }

  /**
   * Compares only the low three bytes (blue at shift 0, green at 8, red at 16), each within
   * tolerance, and ignores alpha, so 0xFFFFFF matches an opaque 0xFFFFFFFF; for example 0x2050C0
   * against 0x2452BB differs by 4, 2 and 5 and passes with 16.
   */
  static void assertColour(int expected, int actual, int tolerance) {
    for (int shift = 0; shift <= 16; shift += 8) {
      int difference = Math.abs(((expected >> shift) & 0xFF) - ((actual >> shift) & 0xFF));
      assertTrue(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual), difference <= tolerance);
    }
  }

  @Test
  public void saveBurnsTheBubblesIntoTheFullSizePhotoAndWritesItAsJpeg() throws Exception {
    Phone.openPhoto("beach.jpg");
    int[] original = new int[1];
    // The pixel at (1000, 800) is sampled before editing so the saved file can later be checked to
    // keep the photo itself, within JPEG loss.
    TagEditorCanvas.getPhoto().getRGB(original, 0, 1, 1000, 800, 1, 1);
    EditorTest.addBubble(0);
    EditorTest.addBubble(1);
    for (int i = 0; i < 10; i++) {
      Phone.key(javax.microedition.lcdui.Canvas.KEY_NUM6);
    }
    Image scaled = Phone.field(TagEditorCanvas.class, "scaledPhoto");
    // Full-size pixels per scaled pixel, in thousandths so integer division keeps precision: a
    // 320-pixel-wide scaled photo gives 1280 * 1000 / 320 = 4000, so screen point (4, 4) maps to
    // (16, 16).
    int zoom = 1280 * 1000 / scaled.getWidth();

    EditorTest.option(0);
    // Waiting for SAVING first matters, because the state is already EDITOR before the save starts
    // and the next wait alone would pass at once.
    Phone.waitFor("the saving screen", () -> Phone.state() == TagEditorCanvas.SAVING);
    Phone.waitFor("the editor", () -> Phone.state() == TagEditorCanvas.EDITOR);
    assertEquals(-1, (int) Phone.<Integer>field(editor, "tagIndex"));

    // ImageIO stands in for an ordinary decoder, and the expected 1280 by 960 shows the full photo
    // was written rather than the scaled copy.
    BufferedImage saved = ImageIO.read(Phone.storage("c/photos/Pictures/beach.jpg"));
    assertEquals(1280, saved.getWidth());
    assertEquals(960, saved.getHeight());
    assertColour(original[0], saved.getRGB(1000, 800), 12);
    // Both bubbles are white: the first at the top left, the second 100 px to its right.
    assertColour(0xFFFFFF, saved.getRGB(4 * zoom / 1000, 4 * zoom / 1000), 12);
    assertColour(0xFFFFFF, saved.getRGB(196 * zoom / 1000, 4 * zoom / 1000), 12);
    assertColour(0xFFFFFF, saved.getRGB(150 * zoom / 1000, 70 * zoom / 1000), 12);

    // Kept so that, after saving under a new name, the test can show the first file was not
    // rewritten.
    long length = Phone.storage("c/photos/Pictures/beach.jpg").length();
    Phone.tapButton("titleItem");
    EditorTest.type("beach 2", "imageNameCommand");
    EditorTest.option(0);
    // File.length() gives 0 for a missing file, and the state check keeps the assertions from
    // running while the write may still be going on.
    Phone.waitFor("the renamed file", () -> Phone.storage("c/photos/Pictures/beach_2.jpg").length() > 0 && Phone.state() == TagEditorCanvas.EDITOR);
    assertEquals(1280, ImageIO.read(Phone.storage("c/photos/Pictures/beach_2.jpg")).getWidth());
    assertEquals(length, Phone.storage("c/photos/Pictures/beach.jpg").length());
  }

  @Test
  public void savingAgainUnderTheSameNameReplacesTheFile() throws Exception {
    File file = Phone.storage("c/photos/Pictures/cove.jpg");
    GalleryTest.picture(file, "jpg", 64, 48);
    Phone.openPhoto("cove.jpg");
    EditorTest.addBubble(0);
    EditorTest.option(0);
    Phone.waitFor("the save", () -> ImageIO.read(file).getRGB(2, 2) == 0xFFFFFFFF && Phone.state() == TagEditorCanvas.EDITOR);
    assertEquals(64, ImageIO.read(file).getWidth());
    // Only one name starting with "cove" proves the save overwrote the file instead of adding a
    // second one.
    assertEquals(1, file.getParentFile().listFiles((dir, name) -> name.startsWith("cove")).length);
  }

  static byte[] encode(Image image, int quality) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new ImageHost(image, quality).write(out);
    return out.toByteArray();
  }

  @Test
  public void oddSizesArePaddedAndCroppedBack() throws Exception {
    // Neither 13 nor 7 is a multiple of the 8 by 8 JPEG block; columns 0 to 5 are blue and 6 to 12
    // orange, and (12, 6) is the bottom-right corner next to any padding.
    int[] pixels = new int[13 * 7];
    for (int i = 0; i < pixels.length; i++) {
      pixels[i] = i % 13 < 6 ? 0xFF2050C0 : 0xFFE0A030;
    }
    BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(encode(Image.createRGBImage(pixels, 13, 7, false), 90)));
    assertEquals(13, decoded.getWidth());
    assertEquals(7, decoded.getHeight());
    assertColour(0x2050C0, decoded.getRGB(1, 1), 16);
    assertColour(0xE0A030, decoded.getRGB(12, 6), 16);
  }

  @Test
  public void qualityScalesTheTablesAndIsClampedToOneToHundred() {
    // Quality 50 keeps the base table (first entry 16, last 99); 25 doubles it to 32 and 75 halves
    // it to 8, and quality is clamped so 150 acts as 100 (every entry 1) and 0 gives 255
    // everywhere.
    int[] fifty = (int[]) new QuantTables(null, 50).quantTables[0];
    assertEquals(16, fifty[0]);
    assertEquals(99, fifty[63]);
    assertEquals(32, ((int[]) new QuantTables(null, 25).quantTables[0])[0]);
    assertEquals(8, ((int[]) new QuantTables(null, 75).quantTables[0])[0]);
    int[] best = (int[]) new QuantTables(null, 100).quantTables[1];
    int[] beyond = (int[]) new QuantTables(null, 150).quantTables[1];
    int[] worst = (int[]) new QuantTables(null, 0).quantTables[0];
    for (int i = 0; i < 64; i++) {
      assertEquals(1, best[i]);
      assertEquals(1, beyond[i]);
      assertEquals(255, worst[i]);
    }
    // Each divisor is the reciprocal of the table entry times 8.
    assertEquals(1.0 / (16 * 8), ((double[]) new QuantTables(null, 50).divisorTables[0])[0], 1e-12);
  }

  @Test
  public void everyFfInTheScanIsStuffedAndTheFileStillDecodes() throws Exception {
    // A fixed seed makes the noise repeatable, and random 24-bit colours compress badly enough to
    // put 0xFF bytes in the scan.
    Random random = new Random(7);
    int[] noise = new int[64 * 64];
    for (int i = 0; i < noise.length; i++) {
      noise[i] = 0xFF000000 | random.nextInt(0x1000000);
    }
    byte[] jpeg = encode(Image.createRGBImage(noise, 64, 64, false), 100);
    // Starts past SOI; each segment is 0xFF, a marker byte and a big-endian length that counts
    // itself but not the marker, hence the added 2, until SOS (0xDA) is reached.
    int scan = 2;
    while (!((jpeg[scan] & 0xFF) == 0xFF && (jpeg[scan + 1] & 0xFF) == 0xDA)) {
      scan += 2 + ((jpeg[scan + 2] & 0xFF) << 8 | (jpeg[scan + 3] & 0xFF));
    }
    // Skips the SOS header so scan points at the first entropy-coded byte.
    scan += 2 + ((jpeg[scan + 2] & 0xFF) << 8 | (jpeg[scan + 3] & 0xFF));
    int stuffed = 0;
    // Stops before the final FF D9; after each 0xFF the following zero is skipped so it is not
    // read as data.
    for (int i = scan; i < jpeg.length - 2; i++) {
      if ((jpeg[i] & 0xFF) == 0xFF) {
        assertEquals("byte after 0xFF at " + i, 0, jpeg[i + 1]);
        stuffed++;
        i++;
      }
    }
    assertTrue(stuffed > 0);
    assertEquals(0xFF, jpeg[jpeg.length - 2] & 0xFF);
    assertEquals(0xD9, jpeg[jpeg.length - 1] & 0xFF);
    BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(jpeg));
    // Index 64 * 10 + 10 is pixel (10, 10) in the row-major array.
    assertColour(noise[64 * 10 + 10], decoded.getRGB(10, 10), 8);
  }
}
