/*
 * Starts the game through the harness and checks three things: that four logos loaded and were
 * each shown, that three scrambleTable slots hold the constants named on GameEngine and
 * BattleScene, and that the title menu becomes active.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The splash's own run fills scrambleTable and launches the game; logos pass; the title menu shows. */
public class StartTest {

  @Test
  public void splashLaunchesGameThroughLogosToTitleMenu() throws Exception {
    GameScreenCanvas canvas = GameHarness.start(GameEngine.class);
    assertEquals("logos loaded", 4, canvas.logoScreen.logoCount);
    assertEquals("each logo shown in turn", 4, ((Byte) GameHarness.field(canvas.logoScreen, "currentFrame")).intValue());
    assertEquals(GameEngine.S0, SplashCanvas.scrambleTable[0]);
    assertEquals(GameEngine.S7, SplashCanvas.scrambleTable[7]);
    assertEquals(BattleScene.stateTokenD, SplashCanvas.scrambleTable[17]);
    // Polls every 100 ms for up to ten seconds, so a title that never comes is reported by the
    // assertSame below rather than hanging.
    long end = System.currentTimeMillis() + 10000;
    while (GameHarness.activeState() != canvas.menuScreen
        && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }
    assertSame(canvas.menuScreen, GameHarness.activeState());
  }
}
