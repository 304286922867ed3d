package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import Engine.Midlet;

/** Started plainly, the splash's logo check ends the MIDlet before any game screen exists. */
public class PlainStartTest {

  @Test
  public void plainStartEndsAtTheSplash() throws Exception {
    // The plain Midlet, not the harness.
    GameHarness.startHost("Engine.Midlet");
    // 6 s is well past the 2 s splash.
    Thread.sleep(6000);
    assertNull(Midlet.mainScreen);
    assertFalse(GameEngine.S0 == SplashCanvas.scrambleTable[0]);
  }
}
