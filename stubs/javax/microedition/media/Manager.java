/*
 * Stand-in for the JSR-135 Manager: MicroEmulator's own Manager has no camera and answers null for
 * "capture://video". This one, ahead of the microemulator jar on the classpath, hands out the
 * camera stand-in for capture locators. Only the member tagME calls is here.
 */
package javax.microedition.media;

import java.io.IOException;

public final class Manager {
  private Manager() {
  }

  public static Player createPlayer(String locator) throws IOException, MediaException {
    // A null locator gives MediaException here; JSR-135 throws IllegalArgumentException.
    if (locator == null || !locator.startsWith("capture://")) {
      throw new MediaException("Cannot create a player for " + locator);
    }
    return new CapturePlayer();
  }
}
