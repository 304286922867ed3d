/*
 * Drives one game to the first map, then checks pausing and the screen effects that script rows
 * start. A hideNotify followed by showNotify leaves the canvas in screen state 3 with the music
 * stopped and lastMillis frozen. The first key press moves it to state 4 and resumes the music,
 * and that key never walks the hero. Effects are queued through the harness's script(), which
 * holds the queue while writing. settle() then waits first for the effect's flag and then for the
 * engine to be idle again, so each effect starts on a quiet engine.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pause on hideNotify and resume by a key; the screen effects scripts run (transition,
 * tint, letterbox, shake).
 */
public class PauseTest {

  static GameScreenCanvas canvas;

  @BeforeClass
  public static void toFirstMap() throws Exception {
    canvas = startToTitle();
    newGame();
    closeDialog();
  }

  @Test
  public void hideShowsPauseAndAKeyResumesWithoutReachingTheGame() throws Exception {
    assertTrue("the town's track plays", canvas.audio.isPlaying());
    final Sprite hero = player();
    int x = hero.posX;

    canvas.hideNotify();
    canvas.showNotify();
    assertEquals(3, screenState());
    assertFalse("music paused", canvas.audio.isPlaying());
    // lastMillis serves as the update clock: if it is unchanged after 500 ms, no update ran while
    // paused.
    long update = (Long) field(canvas, "lastMillis");
    Thread.sleep(500);
    assertEquals("no updates while paused", update, field(canvas, "lastMillis"));

    canvas.keyPressed(RIGHT);
    assertEquals(4, screenState());
    assertTrue("music resumed", canvas.audio.isPlaying());
    Thread.sleep(400);
    canvas.keyReleased(RIGHT);
    Thread.sleep(400);
    assertNotEquals("updates again", update, field(canvas, "lastMillis"));
    // x was read before the pause, so a step taken on the resuming RIGHT press would show up here.
    assertEquals("the resuming key does not walk", x, hero.posX);
  }

  @Test
  public void scriptEffectsChangeTheScreenState() throws Exception {
    final GameEngine engine = canvas.mainScreen;
    final MapView map = canvas.mapView;
    final int money = engine.money;
    // A transition holds the script until it has played out.
    run("effect 2", "money 7");
    waitUntil(() -> engine.transition.running, 3000);
    assertEquals(money, engine.money);
    waitUntil(() -> engine.money == money + 7, 5000);
    assertFalse(engine.transition.running);
    assertEquals(0, engine.pendingSignal);

    run("salpha 60 255 0 0");
    settle(() -> map.tinted);
    run("salpha 0");
    settle(() -> !map.tinted);

    run("setwide 1");
    assertFalse(map.letterbox);
    settle(() -> map.letterbox);
    run("setwide 0");
    settle(() -> !map.letterbox);

    run("vibra 1");
    settle(() -> engine.shaking);
    run("vibra 0");
    settle(() -> !engine.shaking);
  }

  private static void run(String... rows) throws Exception {
    Object[] commands = new Object[rows.length];
    for (int i = 0; i < rows.length; i++) {
      // Each row is split at spaces, so "salpha 60 255 0 0" becomes {"salpha","60","255","0","0"},
      // the String[] row shape runCommands takes.
      commands[i] = rows[i].split(" ");
    }
    script(commands);
    Thread.sleep(150);
  }

  private static void settle(Callable<Boolean> condition) throws Exception {
    waitUntil(condition, 5000);
    // The second wait covers an effect that runs a transition or raises pendingSignal, so the next
    // run() does not overlap it.
    waitUntil(() -> !canvas.mainScreen.transition.running && canvas.mainScreen.pendingSignal == 0, 5000);
  }

  private static int screenState() throws Exception {
    return ((Byte) field(canvas, "screenState")).intValue();
  }
}
