package garveren;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
  @BeforeClass
  public static void startPhone() throws Exception {
    Phone.start();
  }

  @Test
  public void loadingScreenFillsThenShowsTheMainMenu() throws Exception {
    Phone.waitFor("the main menu", () -> Phone.state() == 1);
    assertSame(Phone.midlet.getmainScreen(), Phone.current());
    assertTrue(TagEditorCanvas.getProgress(Phone.midlet.getmainScreen()) >= 100);
  }
}
