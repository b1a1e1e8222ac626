/*
 * Shows a full-screen camera viewfinder inside a grey frame above a soft-key bar, and starts a
 * SnapshotSaver on the right soft key or a tap on its label. startVideo clears the screen and
 * hands the player to VideoStarter on a new thread, which reaches this canvas's private fields
 * through the static accessors at the end. paint follows flags: errorShown draws a wrapped
 * message, redrawPending clears once, a size change clears and restarts video, and borderPending
 * draws the frame once. Back or the left label returns to the main screen.
 */
package garveren;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class SnapshotCanvas extends FullCanvas {
  
  private Display display;
  private tagME midlet;
  private SoftKeyBar menu;
  private VideoControl videoControl;
  private Player player;
  private int canvasWidth;
  private int canvasHeight;
  /**
   * Cleared while video is being started, set again once updateLayout has placed the video.
   */
  private boolean ready;
  /**
   * When set, the next paint only resizes the soft-key bar and clears the screen black.
   */
  private boolean redrawPending;
  /**
   * Set through markBorderPending once the player has started; the next paint draws the frame
   * once.
   */
  private boolean borderPending;
  /**
   * While set, paint shows only errorMessage, snapshot input is ignored and VideoStarter's loop
   * stops.
   */
  private boolean errorShown;
  private String errorMessage;
  
  private int backKey = -6;
  private int snapshotKey = -7;
  
  public SnapshotCanvas(tagME midlet) {
    setFullScreenMode(true);
    ready = true;
    try {
      display = Display.getDisplay(midlet);
      this.midlet = midlet;
      menu = new SoftKeyBar(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
      menu.setLeftLabel("Main Menu");
      
      menu.resize(getWidth(), getHeight());
      canvasWidth = getWidth();
      canvasHeight = getHeight();
      redrawPending = true;
    }
    catch(Exception ex) {
      errorShown = true;
      errorMessage = "Cannot take photo because getting snapshot permission was denied.  To take photo please accept getting snapshot permission.";
      repaint();
      ex.printStackTrace();
    }
  }
  
  /**
   * Called from VideoStarter when there is no player or it is closed. Clearing errorShown first
   * means a failed getActivePlayer leaves it true, which ends VideoStarter's loop.
   */
  public final void prepareSnapshot() {
    menu.setRightLabel("Snapshot");
    ready = false;
    borderPending = false;
    errorShown = false;
    try {
      player = midlet.getActivePlayer();
    }
    catch(Exception ex) {
      errorShown = true;
      errorMessage = "Cannot take photo because getting snapshot permission was denied.  To take photo please accept getting snapshot permission.";
      repaint();
      ex.printStackTrace();
    }
  }
  
  public final void updateLayout() {
    try {
      canvasWidth = getWidth();
      canvasHeight = getHeight();
      menu.resize(canvasWidth, canvasHeight);
      
      // The video is bound to this canvas, placed inside the frame and kept hidden until
      // VideoStarter shows it. With a 20-pixel bar on 240x320 it sits at (22, 12), 196x276, just
      // inside the inner frame line at (21, 11), 198x278.
      if(videoControl != null) {
        videoControl.initDisplayMode(videoControl.USE_DIRECT_VIDEO, this);
        videoControl.setDisplayLocation(menu.getHeight() + 2, menu.getHeight() / 2 + 2);
        videoControl.setDisplaySize(canvasWidth - (2 * menu.getHeight()) - 4, canvasHeight - (2 * menu.getHeight()) - 4);
        videoControl.setVisible(false);
      }
      ready = true;
      repaint();
    }
    catch(Exception ex) {
      ex.printStackTrace();
      this.midlet.getmainScreen().showMainMenu();
      this.display.setCurrent(this.midlet.getmainScreen());
    }
  }
  
  public final void paint(Graphics graphics) {
    try {
      if(errorShown) {
        if(videoControl != null) {
          videoControl.setVisible(false);
        }
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(255, 255, 255);
        final Font f = Font.getDefaultFont();
        String[] lines = new String[10];
        int start = 0;
        int lineNumber = 0;
        int width = getWidth() - 40;
        lines[0] = "";
        
        final String message = errorMessage + " ";
        int end;
        while((end = message.indexOf(' ', start + 1)) != -1) {
          final String word = message.substring(start, end);
          if(f.stringWidth(lines[lineNumber] + " " + word) > width) {
            lineNumber++;
            lines[lineNumber] = word;
          }
          else {
            lines[lineNumber] = lines[lineNumber] + " " + word;
          }
          start = end + 1;
        }
        lines[0] = lines[0].trim();
        // Block height is the lines plus a 2-pixel gap between each: three 16-pixel lines give 52,
        // centred in the space above the bar.
        int height = (f.getHeight() * (lineNumber + 1)) + (lineNumber * 2);
        for(int i = 0; i <= lineNumber; i++) {
          graphics.drawString(lines[i], (getWidth() - f.stringWidth(lines[i])) / 2, ((getHeight() - height - menu.getHeight()) / 2) + (i * (f.getHeight() + 2)), graphics.TOP | graphics.LEFT);
        }
        menu.setRightLabel("");
        if(canvasWidth != getWidth()
        || canvasHeight != getHeight()) {
          canvasWidth = getWidth();
          canvasHeight = getHeight();
          menu.resize(canvasWidth, canvasHeight);
        }
        menu.draw(graphics);
        return;
      }
      if(redrawPending) {
        redrawPending = false;
        menu.resize(getWidth(), getHeight());
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        return;
      }
      // A size change clears the screen and restarts the video so updateLayout can fit it to the
      // new size.
      if(canvasWidth != getWidth()
      || canvasHeight != getHeight()) {
        ready = false;
        redrawPending = false;
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        menu.resize(canvasWidth, canvasHeight);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        startVideo();
        return;
      }
      
      if(borderPending) {
        borderPending = false;
        graphics.setColor(153, 153, 153);
        graphics.drawRect(menu.getHeight(), menu.getHeight() / 2, getWidth() - (2 * menu.getHeight()), getHeight() - (2 * menu.getHeight()));
        graphics.drawRect(menu.getHeight() + 1, menu.getHeight() / 2 + 1, getWidth() - (2 * menu.getHeight()) - 2, getHeight() - (2 * menu.getHeight()) - 2);
        menu.draw(graphics);
      }
    }
    catch(Exception ex) {
      ex.printStackTrace();
    }
  }
  
  protected final void keyPressed(int keyCode) {
    if(keyCode == snapshotKey && !errorShown) {
      try {
        SnapshotSaver snapshotSaver = new SnapshotSaver(this);
        snapshotSaver.start();
      }
      catch(Exception ex) {
        ex.printStackTrace();
      }
    }
    if(keyCode == backKey) {
      // Back works even in the error state; redrawPending makes the next paint of this canvas
      // start with a clear screen.
      errorShown = false;
      redrawPending = true;
      repaint();
      this.midlet.getmainScreen().showMainMenu();
      this.display.setCurrent(this.midlet.getmainScreen());
    }
  }
  
  protected final void keyReleased(int keyCode) {
  }
  
  protected final void keyRepeated(int keyCode) {
  }
  
  protected final void pointerDragged(int x, int y) {
  }
  protected final void pointerPressed(int x, int y) {
    if(menu.labelAt(x, y).equals("right") && !errorShown) {
      try {
        SnapshotSaver snapshotSaver = new SnapshotSaver(this);
        snapshotSaver.start();
      }
      catch(Exception ex) {
        ex.printStackTrace();
      }
      return;
    }
    else if(menu.labelAt(x, y).equals("left")) {
      errorShown = false;
      redrawPending = true;
      repaint();
      this.midlet.getmainScreen().showMainMenu();
      this.display.setCurrent(this.midlet.getmainScreen());
      
      return;
    }
  }
  protected final void pointerReleased(int x, int y) {
  }
  
  public final void startVideo() {
    // Flags are reset and a clearing paint requested before the thread starts; the player state
    // changes run on that thread, not in the caller.
    ready = false;
    borderPending = false;
    redrawPending = true;
    repaint();
    
    Thread videoStarter = new Thread(new VideoStarter(this));
    videoStarter.start();
  }
  
  static Player getPlayer(SnapshotCanvas canvas) {
    return canvas.player;
  }
  
  static boolean isReady(SnapshotCanvas canvas) {
    return canvas.ready;
  }
  
  
  static VideoControl getVideoControl(SnapshotCanvas canvas) {
    return canvas.videoControl;
  }
  
  static tagME getMidlet(SnapshotCanvas canvas) {
    return canvas.midlet;
  }
  
  static Display getDisplay(SnapshotCanvas canvas) {
    return canvas.display;
  }
  
  static boolean showError(SnapshotCanvas canvas, boolean errorStat) {
    return canvas.errorShown = true;
  }
  static String setErrorMessage(SnapshotCanvas canvas, String message) {
    return canvas.errorMessage = message;
  }
  static boolean isErrorShown(SnapshotCanvas canvas) {
    return canvas.errorShown;
  }
  
  
  static VideoControl setVideoControl(SnapshotCanvas canvas, VideoControl videoControl) {
    return canvas.videoControl = videoControl;
  }
  
  static boolean markBorderPending(SnapshotCanvas canvas, boolean pending) {
    return canvas.borderPending = true;
  }
  
  static boolean markNotReady(SnapshotCanvas canvas, boolean cameraLive) {
    return canvas.ready = false;
  }
}
