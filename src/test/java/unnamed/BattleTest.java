package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;

import Engine.Midlet;

/**
 * The winning side of battle: fights entered by `fight` rows as the game runs them, won by
 * attacks chosen with keys in BattleScene's action and target menus; the rewards endTurn pays
 * (gold, experience, drops, level-ups by the /set.prm tables, learned skills) and the battle music.
 */
public class BattleTest {

  @Test
  public void slimesBeatenByAttacksPayGoldExperienceAndLevelTheHeroUpToHeal() throws Exception {
    freshGame(); // the town's track 3 plays
    AudioPlayer audio = Midlet.mainScreen.audio;
    ActionItem hero = (ActionItem) engine().actors.elementAt(0);
    int money = engine().money;
    // Jelly held before the fight, for comparison with the stock after the drops.
    int jelly = stock(8);

    // Battle map 3 with three enemies, all unit 2 (slime).
    script(new String[] {"fight", "0", "0", "3", "3", "2", "2", "2"});
    waitUntil(IN_BATTLE);
    assertSame(hero, awaitTurn());
    // Track 1 is the battle music.
    assertEquals("battle music", 1, audio.currentTrack);
    ParsedRecord units = (ParsedRecord) field(battle(), "units");
    ActionItem[] slimes = {(ActionItem) units.get(2), (ActionItem) units.get(3), (ActionItem) units.get(4)};
    ActionItem slime = slimes[0];

    attackFirstEnemy();
    // A slime starts at its max of 30 HP.
    assertTrue("slime HP " + slime.getStat(3, 0), slime.getStat(3, 0) < 30);
    // One round of the party's attacks (at most 13 + 7) cannot beat a 30 HP slime, so all three
    // slimes act before the hero's next turn.
    attackFirstEnemy();
    assertSame(hero, awaitTurn());
    ActionItem mage = (ActionItem) engine().actors.elementAt(1);
    // 60 + 40 = 100 is the party's full HP at level 1.
    assertTrue("enemy turns hurt the party", hero.getStat(3, 0) + mage.getStat(3, 0) < 100);
    // Capped at 30 turns; awaitTurn returns null once the battle is decided.
    for (int turn = 0; turn < 30 && awaitTurn() != null; turn++) {
      attackFirstEnemy();
    }
    assertTrue(slimes[0].defeated && slimes[1].defeated && slimes[2].defeated);
    Vector texts = messagesUntil(ON_MAP);

    assertEquals("the town's track is back", 3, audio.currentTrack);
    // Three slimes at 10 gold each.
    assertEquals(money + 3 * 10, engine().money);
    assertTrue(texts.contains(BattleConfig.labelArray[3] + 30 + "\\d"));
    // Drops: each slime drops jelly at 50%; every jelly given is announced once.
    String dropText = BattleConfig.labelArray[2] + ResourceCache.getItem(8).label;
    int drops = 0;
    for (int i = 0; i < texts.size(); i++) {
      drops += dropText.equals(texts.elementAt(i)) ? 1 : 0;
    }
    // Every announced drop must also be in the stock.
    assertEquals(jelly + drops, stock(8));
    // 3 x 4 experience passes level 1's 10: level 2 with 2 left over, the level 2 gains of /set.prm
    // (max HP +12, max MP +4, attack +2, defense +2, speed +1, magic +2), HP and MP refilled.
    assertTrue(texts.contains(hero.displayName + BattleConfig.labelArray[7] + 12));
    assertTrue(texts.contains(hero.displayName + BattleConfig.labelArray[6]));
    int[] levelExpHpMpAttributes = {hero.getStat(0, 0), hero.getStat(1, 0), hero.getStat(2, 3), hero.getStat(3, 0),
        hero.getStat(4, 3), hero.getStat(5, 0), hero.getStat(6, 0), hero.getStat(7, 0), hero.getStat(8, 0), hero.getStat(9, 0)};
    // Built on UNITS' level-1 hero: HP 60 + 12 = 72, MP 10 + 4 = 14, attack 12 + 2, defense 6 + 2,
    // speed 5 + 1, magic 4 + 2; experience 12 - 10 = 2.
    assertArrayEquals(new int[] {2, 2, 72, 72, 14, 14, 14, 8, 6, 6}, levelExpHpMpAttributes);
    // The level 2 reward entry teaches the hero Heal (6) into his first empty skill slot.
    assertEquals(6, hero.skills[0]);
    assertTrue(texts.contains(hero.displayName + BattleConfig.labelArray[4] + "\n" + ResourceCache.getItem(6).label));
  }

  @Test
  public void bossEventWonDropsItsCertainSwordAndGivesALevelFarBelowOneExperience() throws Exception {
    freshGame();
    script(new String[] {"scene", "2", "1", "10", "1"});
    // Field map 2 with its track 4 playing.
    waitUntil(settledOn(2, 4));
    ActionItem hero = (ActionItem) engine().actors.elementAt(0);
    ActionItem mage = (ActionItem) engine().actors.elementAt(1);
    // Levelling a party by keys until it beats the boss would take many battles: the hero's attack
    // is raised directly so that one strike does it.
    hero.setStat(6, 0, 150, true);
    // Sprite 1 is the boss; its event removes it after a win.
    assertNotNull(Midlet.mainScreen.mapView.findSprite(1));
    int money = engine().money;
    int swords = stock(3);

    // With event 8 not yet run, event 7 triggers it.
    script(new String[] {"trigger", "7"}); // what talking to the boss runs
    messagesUntil(IN_BATTLE); // the boss's words
    assertSame(hero, awaitTurn());
    ActionItem boss = (ActionItem) ((ParsedRecord) field(battle(), "units")).get(2);
    assertEquals(4, boss.id);
    attackFirstEnemy();
    assertTrue(boss.defeated);
    Vector texts = messagesUntil(ON_MAP);

    // The boss's drop pair {3, 100}: item 3 at 100%.
    assertEquals("the 100% drop", swords + 1, stock(3));
    assertEquals(money + 100, engine().money);
    // Level 1 against the boss's level 3 is more than levelGapLimit (1) apart: 1 experience, not 30.
    assertEquals(1, hero.getStat(1, 0));
    assertEquals(1, mage.getStat(1, 0));
    // 1 experience is short of level 1's 10, so the level stays 1.
    assertEquals(1, hero.getStat(0, 0));
    // The won fight's result runs the event's `if result=1` rows.
    assertTrue(texts.contains("打倒了魔王!"));
    // Removed by the won event's "dsprite 1" row.
    assertNull(Midlet.mainScreen.mapView.findSprite(1));
  }

  /** A new game on map 1 with its opening rows run and dialog closed; a running game is reset first. */
  private static void freshGame() throws Exception {
    if (Midlet.mainScreen == null) {
      startToTitle();
    } else {
      // A running game is reset first so each test starts from level 1 and the starting stock.
      script(new String[] {"reset"});
    }
    newGame();
    // Town map 1, whose entry row plays track 3.
    messagesUntil(settledOn(1, 3));
  }

  /** On the map, its entry rows (the last plays its track) and all queued rows run, no message open. */
  private static Callable<Boolean> settledOn(final int map, final int track) {
    return new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return Boolean.valueOf(Midlet.mainScreen.mapView.mapId == map && Midlet.mainScreen.audio.currentTrack == track
            && ON_MAP.call().booleanValue());
      }
    };
  }

  /** Waits until a party member chooses with no message open; null once the battle is decided. */
  private static ActionItem awaitTurn() throws Exception {
    waitUntil(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        // resultShown counts as decided, so the loops stop before the result messages instead of
        // waiting out the timeout.
        return Boolean.valueOf(activeState() != battle() || flag(battle(), "resultShown")
            || field(battle(), "activeUnit") != null && engine().dialogBox.isClosed());
      }
    }, 20000);
    return activeState() == battle() ? (ActionItem) field(battle(), "activeUnit") : null;
  }

  /** Attack (the action menu's first entry) on the first standing enemy, then waits for the motions. */
  private static void attackFirstEnemy() throws Exception {
    assertNotNull(awaitTurn());
    // This relies on the cursor resting on attack at the start of each turn.
    assertEquals(0, ((MenuNavigator) field(battle(), "menu")).selected);
    // The first FIRE confirms attack, the second the first enemy in the target menu.
    key(FIRE);
    key(FIRE);
    waitUntil(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        // No active unit and nothing left to redraw: the attack and any replies have played out.
        return Boolean.valueOf(field(battle(), "activeUnit") == null && !flag(battle(), "dirty"));
      }
    }, 5000);
  }

  static final Callable<Boolean> IN_BATTLE = new Callable<Boolean>() {
    public Boolean call() throws Exception {
      return Boolean.valueOf(activeState() == battle());
    }
  };

  static final Callable<Boolean> ON_MAP = new Callable<Boolean>() {
    public Boolean call() throws Exception {
      // No queued rows left to run, so no more messages will follow.
      return Boolean.valueOf(activeState() == Midlet.mainScreen.mapView && queued() == 0 && engine().dialogBox.isClosed());
    }
  };

  /** Collects every message shown (FIRE closes the ones that wait for it) until the condition holds. */
  private static Vector messagesUntil(Callable<Boolean> done) throws Exception {
    Vector texts = new Vector();
    Object last = null;
    // A 60-second limit, so a stuck message fails the test instead of hanging it.
    long end = System.currentTimeMillis() + 60000;
    while (!done.call().booleanValue()) {
      assertTrue("messages still shown: " + activeState() + ", queue " + queued() + ", box " + field(engine().dialogBox, "text"),
          System.currentTimeMillis() < end);
      Object text = field(engine().dialogBox, "text");
      // Compared by reference, so a message still open on the next poll is recorded only once.
      if (!engine().dialogBox.isClosed() && text != last) {
        texts.addElement(text);
        last = text;
      }
      if (!engine().dialogBox.isClosed() && !flag(engine().dialogBox, "centered")) {
        key(FIRE);
      }
      Thread.sleep(50);
    }
    return texts;
  }
}
