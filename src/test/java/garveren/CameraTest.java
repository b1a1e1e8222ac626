/*
 * Drives the running app through the Phone helper to test the camera screen. A 320x240 jpg is made
 * once and the camera screen is fetched from the main menu. Before each test, the camera is
 * reopened from the main menu, and the test waits until its player is started and the canvas is
 * ready. When camera.picture names that jpg, the saved snapshot must hold the same bytes; when the
 * property is cleared, the screen must show an error message.
 */
package garveren;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The phone camera: the viewfinder, a snapshot saved to the photos folder and opened in the editor,
 * and the message when there is no picture.
 */
public class CameraTest {
  private static SnapshotCanvas camera;
  private static File view;

  @BeforeClass
  public static void chooseTheCamerasView() throws Exception {
    Phone.start();
    view = new File(Phone.home, "view.jpg");
    GalleryTest.picture(view, "jpg", 320, 240);
    camera = Phone.atMainMenu().getCamera();
  }

  @Before
  public void openCameraFromTheMainMenu() throws Exception {
    Phone.toMainMenu();
    Phone.key(Phone.DOWN);
    // Down then select in the main menu must land on the camera screen, as the assertion checks.
    Phone.key(Phone.SELECT);
    assertSame(camera, Phone.current());
    Phone.waitFor("the viewfinder", () -> SnapshotCanvas.getPlayer(camera) != null
        && SnapshotCanvas.getPlayer(camera).getState() == Player.STARTED && SnapshotCanvas.isReady(camera));
  }

  static File[] snapshots(File folder) {
    // Any jpg whose name starts with "snapshot" counts, whatever follows.
    return folder.listFiles((dir, name) -> name.startsWith("snapshot") && name.endsWith(".jpg"));
  }

  @Test
  public void snapshotIsSavedWithTheCamerasBytesAndOpensInTheEditor() throws Exception {
    // The snapshot is expected in this folder, so the folder is made first.
    File pictures = Phone.storage("c/photos/Pictures");
    pictures.mkdirs();
    System.setProperty("camera.picture", view.getPath());
    Player first = SnapshotCanvas.getPlayer(camera);
    Phone.softKey(false);
    Phone.waitFor("the editor", () -> Phone.state() == TagEditorCanvas.EDITOR && Phone.current() == Phone.midlet.getmainScreen());
    File[] saved = snapshots(pictures);
    assertEquals(1, saved.length);
    assertArrayEquals(Files.readAllBytes(view.toPath()), Files.readAllBytes(saved[0].toPath()));
    assertEquals(saved[0].getName().replace(".jpg", ""), TagEditorCanvas.getImageName(Phone.midlet.getmainScreen()));
    assertEquals(320, TagEditorCanvas.getPhoto().getWidth());
    // The player used for the first snapshot must be closed once the editor shows the picture.
    Phone.waitFor("the camera to close", () -> first.getState() == Player.CLOSED);

    // A second snapshot after going back asks for a new player.
    Phone.key(Phone.LEFT_SOFT);
    openCameraFromTheMainMenu();
    // Reopening the camera must create a new player rather than reuse the closed one.
    assertNotSame(first, SnapshotCanvas.getPlayer(camera));
    Thread.sleep(2);
    Phone.key(Phone.RIGHT_SOFT);
    // Two files means the second snapshot was saved beside the first instead of replacing it.
    Phone.waitFor("the second snapshot", () -> snapshots(pictures).length == 2 && Phone.state() == TagEditorCanvas.EDITOR);
  }

  @Test
  public void withNoPictureTheMessageShowsAndBackStillWorks() throws Exception {
    System.clearProperty("camera.picture");
    Phone.key(Phone.RIGHT_SOFT);
    Phone.waitFor("the message", () -> SnapshotCanvas.isErrorShown(camera));
    assertTrue(Phone.<String>field(camera, "errorMessage").startsWith("Cannot take photo"));
    assertSame(camera, Phone.current());
    Phone.softKey(true);
    // Back from the error message leads to the main menu.
    assertEquals(TagEditorCanvas.MAIN_MENU, Phone.state());
    assertSame(Phone.midlet.getmainScreen(), Phone.current());
  }
}
