package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 8: GameEngine.saveGame/loadGame keep the party, inventory, money, event flags and place in
 * the RMS record "record"; the sound settings and the SMS marks keep their own records.
 */
public class SaveLoadTest {

  static GameScreenCanvas canvas;
  static GameEngine engine;

  @BeforeClass
  public static void startGame() throws Exception {
    canvas = GameHarness.startToTitle();
    engine = canvas.mainScreen;
    GameHarness.newGame();
    closeDialog();
  }

  private static Sprite player() {
    return canvas.mapView.findSprite(0);
  }

  /** Waits for the dialog the script opens and presses FIRE until it is gone. */
  private static void closeDialog() throws Exception {
    GameHarness.waitUntil(new Callable<Boolean>() {
      public Boolean call() {
        return Boolean.valueOf(!engine.dialogBox.isClosed());
      }
    }, 20000);
    long end = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < end) {
      if (engine.dialogBox.isClosed()) {
        Thread.sleep(500);
        if (engine.dialogBox.isClosed()) return;
      }
      GameHarness.key(GameHarness.FIRE);
    }
    fail("dialog does not close");
  }

  /** One tile: holds the key until the step starts, then waits for it to end. */
  private static void step(int code) throws Exception {
    final Sprite p = player();
    final int x = p.posX, y = p.posY;
    canvas.keyPressed(code);
    GameHarness.waitUntil(new Callable<Boolean>() {
      public Boolean call() {
        return Boolean.valueOf(p.posX != x || p.posY != y);
      }
    }, 10000);
    canvas.keyReleased(code);
    GameHarness.waitUntil(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return Boolean.valueOf(!((Boolean) GameHarness.field(p, "moving")).booleanValue());
      }
    }, 10000);
    Thread.sleep(150);
  }

  private static String party() {
    StringBuffer s = new StringBuffer();
    for (int v = 0; v < 2; v++) {
      java.util.Vector units = v == 0 ? engine.actors : engine.reserveActors;
      s.append('|');
      for (int i = 0; i < units.size(); i++) {
        ActionItem u = (ActionItem) units.elementAt(i);
        s.append(u.id).append(u.displayName);
        for (int j = 0; j < 13; j++) s.append(',').append(u.getStat(j, 0));
        for (int j = 0; j < 52; j++) s.append(',').append(u.getStat(j, 3));
        s.append(Arrays.toString(u.skills)).append(Arrays.toString(u.itemIds)).append(u.defeated).append(';');
      }
    }
    return s.toString();
  }

  private static String world() throws Exception {
    Sprite p = player();
    return Arrays.toString((boolean[]) GameHarness.field(ResourceCache.class, "eventFlags"))
        + Arrays.toString((byte[]) GameHarness.field(ResourceCache.class, "stock"))
        + " money " + engine.money + " map " + canvas.mapView.mapId + " at " + p.posX + "," + p.posY + "," + p.facing;
  }

  @Test
  public void loadPutsBackWhatTheLastSaveHeld() throws Exception {
    // First save: the three slots are created.
    assertTrue(engine.saveGame(1, false));
    RecordStore store = RecordStore.openRecordStore("record", false);
    assertEquals(3, store.getNumRecords());
    store.closeRecordStore();

    // Walk from (9,12) to the chest at (16,3); event 3 gives 2 potions and 50 gold once.
    for (int i = 0; i < 9; i++) step(GameHarness.UP);
    for (int i = 0; i < 7; i++) step(GameHarness.RIGHT);
    closeDialog();
    assertTrue(ResourceCache.isEventSet(3));
    assertTrue(ResourceCache.hasItem(1, 3));
    assertEquals(150, engine.money);

    ActionItem hero = (ActionItem) engine.actors.elementAt(0);
    ActionItem mage = (ActionItem) engine.actors.elementAt(1);
    ResourceCache.addItem(3, 1);
    hero.equip(ResourceCache.getItem(3), true);
    hero.setStat(1, 0, 7, true);
    hero.setStat(3, 0, -5, false);
    mage.setStat(5, 0, -4, false);
    engine.setActorSlot(1, 6);
    String party = party();
    String world = world();

    // Second save overwrites slot 1.
    assertTrue(engine.saveGame(1, false));

    step(GameHarness.DOWN);
    engine.money = 5;
    ResourceCache.addItem(1, -3);
    ResourceCache.addItem(2, 4);
    ResourceCache.getEvent(8);
    hero.equip(ResourceCache.getItem(3), false);
    hero.setStat(0, 0, 3, true);
    engine.actors.removeElementAt(1);
    assertFalse(world.equals(world()));
    assertFalse(party.equals(party()));

    assertTrue(engine.loadGame(1));
    GameHarness.waitUntil(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        Sprite p = player();
        return Boolean.valueOf(GameHarness.activeState() == canvas.mapView && p != null && p.posY == 3);
      }
    }, 30000);
    assertEquals(world, world());
    assertEquals(party, party());
    assertFalse(ResourceCache.isEventSet(8));
  }

  @Test
  public void soundSettingsAndSmsMarksKeepTheirRecords() throws Exception {
    BattleConfig.soundVolume = 3;
    BattleConfig.syncSettings(true, canvas, 0);
    BattleConfig.soundVolume = 8;
    canvas.audio.setMuted(false);
    BattleConfig.syncSettings(false, canvas, -1);
    assertEquals(3, BattleConfig.soundVolume);
    assertEquals(30, canvas.audio.volumeLevel);
    assertTrue(canvas.audio.muted);

    BattleConfig.saveBuffer[2] = 1;
    BattleConfig.syncMessageRecord(true);
    BattleConfig.saveBuffer[2] = 0;
    BattleConfig.syncMessageRecord(false);
    assertEquals(1, BattleConfig.saveBuffer[2]);
  }
}
