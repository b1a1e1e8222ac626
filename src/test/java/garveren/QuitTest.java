package garveren;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {
  @Test
  public void quitOnTheMainMenuEndsTheMidlet() throws Exception {
    Phone.atMainMenu();
    // Tapped without waiting on the display, which ends with the MIDlet.
    Phone.display().pointerPressed(Phone.WIDTH - 20, Phone.HEIGHT - 5);
    Phone.display().pointerReleased(Phone.WIDTH - 20, Phone.HEIGHT - 5);
    // The MIDlet has ended once the bridge reports a different current MIDlet than the one
    // started.
    Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
  }
}
