package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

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
    canvas = startToTitle();
    engine = canvas.mainScreen;
    newGame();
    closeDialog();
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
    return Arrays.toString((boolean[]) field(ResourceCache.class, "eventFlags"))
        + Arrays.toString((byte[]) field(ResourceCache.class, "stock"))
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
    walkTo(UP, 9, 3);
    walkTo(RIGHT, 16, 3);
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

    walkTo(DOWN, 16, 4);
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
    waitUntil(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        Sprite p = player();
        return Boolean.valueOf(activeState() == canvas.mapView && p != null && p.posY == 3);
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
