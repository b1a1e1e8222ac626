/*
 * Stand-in for the phone camera (a device, not rebuilt here): a Player that walks the MMAPI states
 * and whose VideoControl snapshot is the picture file named by the system property
 * "camera.picture" (what the camera sees). With no such setting it throws MediaException.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.VideoControl;

final class CapturePlayer implements Player, VideoControl {
  private int state = UNREALIZED;

  public synchronized void realize() {
    checkOpen();
    if (state == UNREALIZED) {
      state = REALIZED;
    }
  }

  public synchronized void prefetch() {
    realize();
    if (state == REALIZED) {
      state = PREFETCHED;
    }
  }

  public synchronized void start() {
    prefetch();
    state = STARTED;
  }

  public synchronized void stop() {
    checkOpen();
    if (state == STARTED) {
      state = PREFETCHED;
    }
  }

  public synchronized void deallocate() {
    checkOpen();
    if (state == STARTED || state == PREFETCHED) {
      state = REALIZED;
    }
  }

  public synchronized void close() {
    state = CLOSED;
  }

  public synchronized int getState() {
    return state;
  }

  private void checkOpen() {
    if (state == CLOSED) {
      throw new IllegalStateException("Player is closed");
    }
  }

  public Control getControl(String controlType) {
    checkOpen();
    return controlType.endsWith("VideoControl") ? this : null;
  }

  public Control[] getControls() {
    return new Control[] {this};
  }

  /**
   * imageType is ignored here and the file's bytes come back unchanged, whereas MMAPI uses it to
   * choose the snapshot's encoding.
   */
  public byte[] getSnapshot(String imageType) throws MediaException {
    if (state != STARTED) {
      throw new IllegalStateException("Camera is not started");
    }
    String picture = System.getProperty("camera.picture");
    if (picture == null || picture.length() == 0) {
      throw new MediaException("No camera picture is set (camera.picture)");
    }
    try {
      InputStream in = new FileInputStream(picture);
      try {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) != -1;) {
          bytes.write(chunk, 0, n);
        }
        return bytes.toByteArray();
      } finally {
        in.close();
      }
    } catch (IOException e) {
      throw new MediaException("Cannot read the camera picture: " + e.getMessage());
    }
  }

  public Object initDisplayMode(int mode, Object arg) {
    return null;
  }

  public void setDisplayLocation(int x, int y) {
  }

  public void setDisplaySize(int width, int height) {
  }

  public void setVisible(boolean visible) {
  }

  public long setMediaTime(long now) {
    return 0;
  }

  public long getMediaTime() {
    return TIME_UNKNOWN;
  }

  public long getDuration() {
    return TIME_UNKNOWN;
  }

  public String getContentType() {
    return "video";
  }

  public void setLoopCount(int count) {
  }

  /**
   * Listeners are dropped, so no player events are ever sent, unlike MMAPI, where a Player reports
   * its state changes to them.
   */
  public void addPlayerListener(PlayerListener listener) {
  }

  public void removePlayerListener(PlayerListener listener) {
  }
}
