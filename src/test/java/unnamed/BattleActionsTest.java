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
 * The battle actions other than attack: item, magic, a skill without MP, flee from a random
 * encounter, no fleeing and defeat in the boss fight. Battles are entered as the game enters them
 * and driven by keys through BattleScene's action, skill, item and target menus. The boss fight
 * runs first, on a fresh party; its defeat leaves the title for the second new game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleActionsTest {

  static final int MAGIC = 1, ITEM = 2, FLEE = 3; // entries of the action menu; 0 is attack

  /**
   * One game serves both tests, so each test starts wherever the one before left the game.
   */
  @BeforeClass
  public static void startGame() throws Exception {
    startToTitle();
  }

  @Test
  public void bossFightItemMagicNoFleeingAndDefeatResetsToTitle() throws Exception {
    toMap();
    // The boss event's own row: battle map 3, one enemy, unit 4.
    script(new String[] {"fight", "0", "0", "3", "1", "4"});
    waitUntil(() -> activeState() == battle());
    ActionItem hero = (ActionItem) engine().actors.elementAt(0);
    ActionItem mage = (ActionItem) engine().actors.elementAt(1);
    // Units 0 and 1 are the party; enemies follow from index 2.
    ActionItem boss = (ActionItem) ((ParsedRecord) field(battle(), "units")).get(2);
    assertEquals(4, boss.id);
    // HP 20 keeps the potion's 30..35 below the hero's max of 60: 20 + 30 = 50 up to 20 + 35 = 55.
    hero.setStat(3, 0, 20, true);

    // The hero drinks the potion: HP +30..35 and the potion is gone.
    assertSame(hero, awaitTurn());
    // The one potion the new-game row "item 1 1" gives.
    assertTrue(ResourceCache.hasItem(1, 1));
    pick(ITEM);
    key(FIRE); // the potion
    key(FIRE); // on the first party member, the hero
    turnTaken(hero);
    assertTrue("hero HP " + hero.getStat(3, 0), hero.getStat(3, 0) >= 50 && hero.getStat(3, 0) <= 55);
    assertFalse(ResourceCache.hasItem(1, 1));

    // The mage casts Fire on the boss: 4 MP spent, the boss hurt.
    assertSame(mage, awaitTurn());
    pick(MAGIC);
    key(FIRE); // Fire
    key(FIRE); // on the boss
    turnTaken(mage);
    // The mage's 30 MP less Fire's cost of 4.
    assertEquals(26, mage.getStat(5, 0));
    assertTrue("boss HP " + boss.getStat(3, 0), boss.getStat(3, 0) < 75);

    // No fleeing from the boss: the hero's try fails and only passes the turn.
    assertSame(hero, awaitTurn());
    pick(FLEE);
    turnTaken(hero);
    assertSame(battle(), activeState());
    assertEquals(BattleConfig.labelArray[12], field(engine().dialogBox, "text"));

    // With 3 MP Fire (4 MP) is not offered: a message, no MP spent, still the mage's choice.
    assertSame(mage, awaitTurn());
    // One below Fire's cost of 4; Fire is the mage's only skill.
    mage.setStat(5, 0, 3, true);
    pick(MAGIC);
    assertEquals(BattleConfig.labelArray[11], field(engine().dialogBox, "text"));
    assertSame(mage, awaitTurn());
    // 1 is the action menu, the value the silenced case checks too.
    assertEquals(1, ((MenuNavigator) field(battle(), "menu")).currentMenu);
    assertEquals(3, mage.getStat(5, 0));

    // Silenced, the mage gets a message and stays at the action menu; no skill list opens.
    mage.stats[12] = -1;
    pick(MAGIC);
    assertEquals(BattleConfig.labelArray[9], field(engine().dialogBox, "text"));
    assertSame(mage, awaitTurn());
    assertEquals(1, ((MenuNavigator) field(battle(), "menu")).currentMenu);
    // Restored so the turns below run unsilenced.
    mage.stats[12] = 0;

    // Passing every turn, the level-1 party falls to the boss and the game resets to the title.
    GameEngine fallen = engine();
    ActionItem unit;
    // Capped at 60 turns; awaitTurn returns null once the battle has ended.
    for (int turn = 0; turn < 60 && (unit = awaitTurn()) != null; turn++) {
      pick(FLEE);
      turnTaken(unit);
    }
    waitUntil(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return Boolean.valueOf(activeState() == Midlet.mainScreen.menuScreen);
      }
    }, 15000);
    assertTrue(hero.defeated && mage.defeated);
    assertEquals(BattleConfig.labelArray[8], field(fallen.dialogBox, "text"));
    assertNotSame("reset builds a new engine", fallen, engine());
  }

  @Test
  public void fleeFromRandomEncounterEndsBattleOnTheField() throws Exception {
    toMap();
    // The field map, entered at x 1 on row 10.
    script(new String[] {"scene", "2", "1", "10", "1"});
    waitUntil(() -> activeState() == Midlet.mainScreen.mapView && Midlet.mainScreen.mapView.mapId == 2);
    Thread.sleep(500);
    // Walk between x 1 and 5 on row 10 until a random encounter starts the battle.
    for (int step = 0; step < 60 && activeState() != battle(); step++) {
      // Four steps right, then four left: x 1 to 5 and back, clear of the exit at x 0 and the wall
      // at x 10.
      key((step / 4) % 2 == 0 ? RIGHT : LEFT);
    }
    assertSame("no random encounter in 60 steps", battle(), activeState());
    // 1 here; the flee test against the boss relies on the other value.
    assertEquals("a random encounter allows fleeing", 1, engine().fleeAllowed);
    // Every party turn tries to flee (70%); a failed try passes the turn.
    ActionItem unit;
    // At 70% per try, 60 failed turns in a row will not realistically happen.
    for (int turn = 0; turn < 60 && (unit = awaitTurn()) != null; turn++) {
      pick(FLEE);
      turnTaken(unit);
    }
    assertSame(Midlet.mainScreen.mapView, activeState());
    assertEquals(2, Midlet.mainScreen.mapView.mapId);
    assertEquals(BattleConfig.labelArray[1], field(engine().dialogBox, "text"));
  }

  /** Starts a new game from the title if needed and closes the opening dialog. */
  private static void toMap() throws Exception {
    // After the boss test's defeat the title is showing, so a new game starts; already on the map,
    // nothing is done.
    if (activeState() != Midlet.mainScreen.mapView) {
      newGame();
      closeDialog();
    }
    assertTrue(engine().dialogBox.isClosed());
  }

  /** Waits until the unit's chosen action has been taken: its turn is over. */
  private static void turnTaken(final ActionItem unit) throws Exception {
    waitUntil(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        // activeUnit moves off this unit once its action has played out, or the battle is left.
        return Boolean.valueOf(activeState() != battle() || field(battle(), "activeUnit") != unit);
      }
    }, 5000);
  }

  /** Waits until a party member chooses with no message open; null once the battle is over. */
  private static ActionItem awaitTurn() throws Exception {
    waitUntil(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        // The dialog must be closed, or the keys would go to the message instead of the menu.
        return Boolean.valueOf(activeState() != battle()
            || field(battle(), "activeUnit") != null && engine().dialogBox.isClosed());
      }
    }, 20000);
    return activeState() == battle() ? (ActionItem) field(battle(), "activeUnit") : null;
  }

  /** Moves the action menu's cursor (left/right keys) to the entry and confirms it. */
  private static void pick(int entry) throws Exception {
    MenuNavigator menu = (MenuNavigator) field(battle(), "menu");
    // At most four presses, one per action-menu entry; the assert below fails if the cursor never
    // reaches the entry.
    for (int i = 0; i < 4 && menu.selected != entry; i++) {
      key(RIGHT);
    }
    assertEquals(entry, menu.selected);
    key(FIRE);
  }
}
