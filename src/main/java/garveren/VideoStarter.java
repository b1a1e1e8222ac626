/*
 * Runs on its own thread from SnapshotCanvas.startVideo and brings the canvas's player to the
 * started state one step per pass, using only SnapshotCanvas's static accessors. Any player left
 * open is closed first; then a missing or closed player is requested via prepareSnapshot, an
 * unrealized one realized and its video laid out, a realized one prefetched, and a prefetched one
 * started and shown. Each transition is awaited by spinning on getState.
 */
package garveren;

import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

final class VideoStarter implements Runnable {
  
  private final SnapshotCanvas canvas;
  
  public final void run() {
    // A player left open from an earlier session is shut down first.
    if(SnapshotCanvas.getPlayer(canvas) != null && SnapshotCanvas.getPlayer(canvas).getState() != Player.CLOSED) { // Deallocate state if not closed
      try {
        if(SnapshotCanvas.getVideoControl(canvas) != null) {
          SnapshotCanvas.getVideoControl(canvas).setVisible(false);
        }
        SnapshotCanvas.getPlayer(canvas).deallocate();
        SnapshotCanvas.getPlayer(canvas).close();
      }
      catch(Exception ex) {
        ex.printStackTrace();
      }
    }
    while(SnapshotCanvas.getPlayer(canvas) != null && SnapshotCanvas.getPlayer(canvas).getState() != Player.CLOSED)
      ;
    
    // prepareSnapshot sets errorShown when it cannot get a player, which ends this loop; otherwise
    // the loop exits only by the return after starting.
    while(SnapshotCanvas.isErrorShown(canvas) == false) {
      try {
        if(SnapshotCanvas.getPlayer(canvas) == null) { // Request snapshot if there is no player
          canvas.prepareSnapshot();
        }
        else if(SnapshotCanvas.getPlayer(canvas).getState() == Player.UNREALIZED) { // If player is unrealized realize it
          SnapshotCanvas.getPlayer(canvas).realize();
          while(SnapshotCanvas.getPlayer(canvas).getState() != Player.REALIZED)
            ;
          // The VideoControl is fetched after realizing, then updateLayout binds and places it.
          SnapshotCanvas.setVideoControl(canvas, (VideoControl)SnapshotCanvas.getPlayer(canvas).getControl("VideoControl"));
          canvas.updateLayout();
        }
        else if(SnapshotCanvas.getPlayer(canvas).getState() == Player.REALIZED) { // If player is realized prefetch it
          SnapshotCanvas.getPlayer(canvas).prefetch();
          while(SnapshotCanvas.getPlayer(canvas).getState() != Player.PREFETCHED)
            ;
        }
        else if(SnapshotCanvas.getPlayer(canvas).getState() == Player.PREFETCHED) { // Start player and ask for the border to be drawn
          SnapshotCanvas.getPlayer(canvas).start();
          while(SnapshotCanvas.getPlayer(canvas).getState() != Player.STARTED)
            ;
          // The frame is requested and painted before the video is made visible two seconds later.
          SnapshotCanvas.markBorderPending(canvas, true);
          canvas.repaint();
          try {
            Thread.sleep(2000L);
          }
          catch(InterruptedException ex) {
            ex.printStackTrace();
          }
          
          SnapshotCanvas.getVideoControl(canvas).setVisible(true);
          
          return;
        }
        else if(SnapshotCanvas.getPlayer(canvas).getState() == Player.STARTED) { // Deallocate player
          // A player already started at the top of a pass is torn down; the next pass finds it
          // closed and requests a new one.
          SnapshotCanvas.markNotReady(canvas, false);
          SnapshotCanvas.getVideoControl(canvas).setVisible(false);
          SnapshotCanvas.getPlayer(canvas).deallocate();
          SnapshotCanvas.getPlayer(canvas).close();
          while(SnapshotCanvas.getPlayer(canvas).getState() != Player.CLOSED)
            ;
        }
        else if(SnapshotCanvas.getPlayer(canvas).getState() == Player.CLOSED) {// Request a new player if player is closed
          canvas.prepareSnapshot();
        }
      }
      catch(Exception ex) {
        ex.printStackTrace();
      }
    }
  }
  
  VideoStarter(SnapshotCanvas canvas) {
    this.canvas = canvas;
  }
}
