package garveren;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {
  @Test
  public void quitOnTheMainMenuEndsTheMidlet() throws Exception {
    Phone.atMainMenu();
    Phone.softKey(false);
    Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
  }
}
