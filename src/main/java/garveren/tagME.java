package garveren;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. Creates the three screens once and hands them to each other; the editor canvas,
 * which shows the loading screen and the main menu, is shown first.
 */
public class tagME extends MIDlet {
  private TagEditorCanvas mainScreen;
  private FileBrowserCanvas browser;
  private SnapshotCanvas camera;
  private int currentDisplay;

  protected void startApp() {
    // startApp runs again after a pause. Creating the screens only once keeps their state on
    // resume.
    if (mainScreen == null) {
      mainScreen = new TagEditorCanvas(this);
      browser = new FileBrowserCanvas(this);
      camera = new SnapshotCanvas(this);
    }
    Display.getDisplay(this).setCurrent(mainScreen);
  }

  protected void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
    // The MIDlet ends itself here, whatever unconditional is.
    notifyDestroyed();
  }

  public TagEditorCanvas getmainScreen() {
    return mainScreen;
  }

  public FileBrowserCanvas getBrowser() {
    return browser;
  }

  public SnapshotCanvas getCamera() {
    return camera;
  }

  /**
   * A new camera player each call: the old one is closed after every snapshot.
   */
  public Player getActivePlayer() throws IOException, MediaException {
    // Nothing here keeps or closes the returned player; the caller does.
    return Manager.createPlayer("capture://video");
  }

  public void setCurrentDisplay(int display) {
    currentDisplay = display;
  }
}
