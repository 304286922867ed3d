package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import Engine.Midlet;

/**
 * The in-game menu (ShopScreen), opened with the left soft key on the map: use an item,
 * equip and unequip, status, save and load, sound settings, back to title.
 */
public class MenuTest {

  @BeforeClass
  public static void startGame() throws Exception {
    // JUnit runs these methods in no fixed order, so each test first reaches the map through
    // toMap.
    startToTitle();
  }

  @Test
  public void itemHealsAndIsUsedUpEquipMovesBonusBothWaysStatusShowsMember() throws Exception {
    final GameEngine engine = toMap();
    final ActionItem hero = (ActionItem) engine.actors.elementAt(0);
    final ActionItem mage = (ActionItem) engine.actors.elementAt(1);
    script(new String[] {"state", "10", "-2"}, new String[] {"item", "3", "1"});
    // Both script rows must have run before the menu opens.
    waitUntil(() -> hero.getStat(3, 0) == 10 && ResourceCache.hasItem(3, 1));
    assertTrue(ResourceCache.hasItem(1, 1));
    assertFalse(ResourceCache.hasItem(1, 2));

    openMenu();
    key(FIRE); // tab 0: items, state 1, potion on the hero under the cursor
    assertEquals(1, menuState());
    key(FIRE);
    int hp = hero.getStat(3, 0);
    // 10 plus a heal of 30 to 35 gives 40 to 45.
    assertTrue("potion heals 30..35: " + hp, hp >= 40 && hp <= 45);
    assertEquals("one target only", 10, mage.getStat(3, 0));
    assertFalse("potion used up", ResourceCache.hasItem(1, 1));
    assertEquals(0, menu().filteredItems.size());
    key(SOFT_RIGHT);
    assertEquals(0, menuState());

    key(DOWN); // tab 1: equipment, state 2 lists the hero's slots
    key(FIRE);
    assertEquals(2, menuState());
    key(FIRE); // weapon slot -> state 3: unequip, sword
    assertEquals(3, menuState());
    assertEquals(2, menu().filteredItems.size());
    // tap, not key: a 250 ms hold is past the 213 ms repeat and could move two rows.
    tap(DOWN);
    key(FIRE);
    assertEquals(2, menuState());
    assertEquals(3, hero.itemIds[0]);
    // The sword adds 5 while worn and nothing after it is taken off.
    assertEquals(5, hero.getStat(6, 3));
    assertFalse("sword left the inventory", ResourceCache.hasItem(3, 1));
    key(FIRE);
    assertEquals(3, menuState());
    key(FIRE); // row 0: unequip
    assertEquals(2, menuState());
    assertEquals(0, hero.itemIds[0]);
    assertEquals(0, hero.getStat(6, 3));
    assertTrue("sword back in the inventory", ResourceCache.hasItem(3, 1));
    key(SOFT_RIGHT);
    assertEquals(0, menuState());

    key(DOWN); // tab 2: status view of the member under the cursor
    key(FIRE);
    assertEquals(4, menuState());
    key(RIGHT);
    // RIGHT moves the status cursor from the hero to the mage.
    assertSame(mage, menu().items.elementAt(((Integer) field(menu(), "cursor")).intValue()));
    key(SOFT_RIGHT);
    assertEquals(0, menuState());
    key(SOFT_RIGHT);
    waitUntil(() -> activeState() == Midlet.mainScreen.mapView);
  }

  @Test
  public void saveLoadSoundSettingsAndBackToTitle() throws Exception {
    final GameEngine engine = toMap();
    final Sprite player = engine.owner.mapView.findSprite(0);
    final int x = player.posX, y = player.posY, money = engine.money;

    openMenu();
    key(UP); // tab 3: system menu, state 6
    key(FIRE);
    assertEquals(6, menuState());
    key(FIRE); // save
    RecordStore store = RecordStore.openRecordStore("record", false);
    assertEquals(3, store.getNumRecords());
    assertTrue(store.getRecord(1).length > 4);
    store.closeRecordStore();
    waitUntil(() -> engine.dialogBox.isClosed());
    key(SOFT_RIGHT);
    key(SOFT_RIGHT);
    waitUntil(() -> activeState() == engine.owner.mapView);

    key(RIGHT);
    script(new String[] {"money", "50"});
    // The player has moved and finished the step and money has grown by 50, so the load has
    // something to undo.
    waitUntil(() -> player.posX != x && player.stepsTaken == 0 && engine.money == money + 50);
    openMenu();
    key(UP);
    key(FIRE);
    tap(DOWN);
    key(FIRE); // load
    waitUntil(() -> activeState() == engine.owner.mapView && engine.owner.mapView.findSprite(0) != null
            && engine.owner.mapView.findSprite(0).posX == x);
    assertEquals(y, engine.owner.mapView.findSprite(0).posY);
    assertEquals(money, engine.money);

    Thread.sleep(500);
    openMenu();
    key(UP);
    key(FIRE);
    tap(DOWN);
    tap(DOWN);
    key(FIRE); // sound settings, state 7
    assertEquals(7, menuState());
    int volume = BattleConfig.soundVolume;
    key(LEFT);
    assertEquals(volume - 1, BattleConfig.soundVolume);
    // volumeLevel is ten times soundVolume, e.g. 4 gives 40.
    assertEquals((volume - 1) * 10, engine.owner.audio.volumeLevel);
    key(SOFT_RIGHT); // cancel puts the old volume back
    assertEquals(6, menuState());
    assertEquals(volume, BattleConfig.soundVolume);
    assertEquals(volume * 10, engine.owner.audio.volumeLevel);
    key(FIRE);
    key(RIGHT);
    key(FIRE); // confirm stores it
    assertEquals(6, menuState());
    assertEquals(volume + 1, BattleConfig.soundVolume);
    assertEquals(volume + 1, record("sound")[0]);

    tap(DOWN);
    key(FIRE); // back to the title menu
    // Going back to the title builds a new engine.
    waitUntil(() -> Midlet.mainScreen.mainScreen != engine && activeState() == Midlet.mainScreen.menuScreen);
  }

  /** Goes to the map: leaves a menu a failed test left open, or starts a new game from the title. */
  private static GameEngine toMap() throws Exception {
    // Up to six tries, 2 s apart.
    for (int i = 0; i < 6 && activeState() == Midlet.mainScreen.shopScreen; i++) {
      Thread.sleep(2000);
      key(SOFT_RIGHT);
    }
    if (activeState() == Midlet.mainScreen.menuScreen) {
      newGame();
      // Closes the opening box of the new game.
      closeDialog();
    }
    assertSame(Midlet.mainScreen.mapView, activeState());
    return engine();
  }

  private static ShopScreen menu() {
    return Midlet.mainScreen.shopScreen;
  }

  private static int menuState() throws Exception {
    return ((Integer) field(menu(), "state")).intValue();
  }
}
