/*
 * Drives the title menu of one running game by key taps, and each test starts where the previous
 * one left the menu, so the name order matters and the last test ends the MIDlet. select moves the
 * cursor down to an item, and enterSoundSettings opens item 4 and checks that the menu state is 2.
 * restartToTitle restarts the game so that values held only in memory are lost and the stored
 * records are read back.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import Engine.Midlet;

/**
 * The title menu (items 0 new game, 1 continue, 2 help, 3 about, 4 sound, 5 exit): driven by
 * key presses on one running game; the methods run in name order and exit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {

  static GameScreenCanvas canvas;

  @BeforeClass
  public static void startGame() throws Exception {
    canvas = startToTitle();
  }

  @Test
  public void a_continueWithoutSaveStaysAtTitle_helpAndAboutShowTheirTextsAndGoBack() throws Exception {
    // With nothing saved, continue shows only a message, and the title stays the active state.
    select(1);
    tap(FIRE);
    assertEquals("\u65e0\u6548\u5b58\u6863", waitMessage());
    assertSame(canvas.menuScreen, activeState());

    // The expected first lines of the help (item 2) and about (item 3) texts, indexed by item - 2.
    String[] heads = { "\u64cd\u4f5c\u8bf4\u660e\n", "\u5173\u4e8e\n" };
    for (int item = 2; item <= 3; item++) {
      select(item);
      tap(FIRE);
      waitFor(HelpScreen.class, 5000);
      assertSame(canvas.helpScreen, currentScreen());
      String text = (String) field(canvas.helpScreen, "text");
      assertTrue("item " + item + ": " + text, text.startsWith(heads[item - 2]));
      // Each text must have been split into at least three lines.
      assertTrue(((Integer) field(canvas.helpScreen, "lineCount")).intValue() >= 3);
      tap(SOFT_RIGHT);
      waitForTitle();
    }
  }

  @Test
  public void b_soundSettingsCancelRestoresConfirmStoresAndRestartAppliesStoredVolume() throws Exception {
    int start = BattleConfig.soundVolume;
    enterSoundSettings();
    tap(RIGHT);
    assertEquals(start + 1, BattleConfig.soundVolume);
    // The player's level is ten times the volume step, e.g. a start of 5 plus one step gives 60.
    assertEquals((start + 1) * 10, canvas.audio.volumeLevel);
    // SOFT_RIGHT cancels: the menu goes back to state 1, the old volume returns and no "sound"
    // record is written.
    tap(SOFT_RIGHT);
    assertEquals(1, ((Integer) field(canvas.menuScreen, "state")).intValue());
    assertEquals(start, BattleConfig.soundVolume);
    assertEquals(start * 10, canvas.audio.volumeLevel);
    assertNull(record("sound"));

    enterSoundSettings();
    tap(LEFT);
    tap(LEFT);
    tap(FIRE);
    assertEquals(1, ((Integer) field(canvas.menuScreen, "state")).intValue());
    assertEquals(start - 2, BattleConfig.soundVolume);
    // The record holds the volume, then a byte that is 1 while sound is on and 0 once muted, as
    // the next test shows.
    assertArrayEquals(new byte[] { (byte) (start - 2), 1 }, record("sound"));

    // What the game holds in memory is lost at a restart; the stored volume comes back.
    BattleConfig.soundVolume = 9;
    canvas.audio.setVolume(90);
    restartToTitle();
    assertEquals(start - 2, BattleConfig.soundVolume);
    assertEquals((start - 2) * 10, canvas.audio.volumeLevel);
    assertFalse(canvas.audio.muted);
  }

  @Test
  public void c_mutingStopsTheMusicAndNothingPlaysUntilUnmuted() throws Exception {
    assertEquals(0, canvas.audio.currentTrack);
    assertTrue(canvas.audio.isPlaying());
    enterSoundSettings();
    // Each LEFT lowers the volume by one, and reaching zero mutes the player and stops its track.
    while (BattleConfig.soundVolume > 0) {
      tap(LEFT);
    }
    assertTrue(canvas.audio.muted);
    assertFalse(canvas.audio.isPlaying());
    assertArrayEquals(new byte[] { 0, 0 }, record("sound"));
    tap(FIRE);

    // Muted is stored: the restarted title asks for its track, and nothing plays.
    canvas.audio.setMuted(false);
    restartToTitle();
    assertTrue(canvas.audio.muted);
    assertEquals(0, canvas.audio.currentTrack);
    assertFalse(canvas.audio.isPlaying());

    enterSoundSettings();
    // One step up from zero unmutes, plays the music again and sets level 10.
    tap(RIGHT);
    assertFalse(canvas.audio.muted);
    assertTrue(canvas.audio.isPlaying());
    assertEquals(10, canvas.audio.volumeLevel);
    tap(FIRE);
    assertArrayEquals(new byte[] { 1, 1 }, record("sound"));
  }

  @Test
  public void d_newGameReachesFirstMap_thenExitEndsTheMidlet() throws Exception {
    select(0);
    newGame();
    assertEquals(1, canvas.mapView.mapId);

    // Leaves the first map for the title so that exit can be chosen.
    restartToTitle();
    assertNotNull(Midlet.midletInstance);
    select(5);
    tap(FIRE);
    // Exit clears midletInstance, mainScreen and the canvas's audio, and the wait of up to five
    // seconds covers the shutdown.
    waitUntil(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return Boolean.valueOf(Midlet.midletInstance == null);
      }
    }, 5000);
    assertNull(Midlet.mainScreen);
    assertNull(canvas.audio);
  }

  private static void select(int item) throws Exception {
    ListMenu cursor = (ListMenu) field(canvas.menuScreen, "menuCursor");
    // Taps are capped at eight, so a cursor that never reaches the item fails at the assert
    // instead of looping.
    for (int i = 0; i < 8 && cursor.selected != item; i++) {
      tap(DOWN);
    }
    assertEquals(item, cursor.selected);
  }

  private static void enterSoundSettings() throws Exception {
    select(4);
    tap(FIRE);
    assertEquals(2, ((Integer) field(canvas.menuScreen, "state")).intValue());
  }

  private static void restartToTitle() throws Exception {
    // Restarts the game as at launch, so only what was stored survives, and then waits until the
    // title menu is active.
    canvas.restart();
    waitForTitle();
  }
}
