package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import Engine.Midlet;

/** Job 1: started plainly, the splash's logo check ends the MIDlet before any game screen exists. */
public class PlainStartTest {

  @Test
  public void plainStartEndsAtTheSplash() throws Exception {
    Thread host = new Thread() {
      public void run() {
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice",
            "240", "320", "--rms", "memory", "Engine.Midlet"});
      }
    };
    host.setDaemon(true);
    host.start();
    Thread.sleep(6000);
    assertNull(Midlet.mainScreen);
    assertFalse(GameEngine.S0 == SplashCanvas.scrambleTable[0]);
  }
}
