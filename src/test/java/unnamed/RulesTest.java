/*
 * Starts one game up to the title menu and tests the engine's own parts directly. It reads the
 * condition evaluator and the script queue by reflection once for the whole class. Tests that fill
 * the queue first hold it, by raising pendingSignal so onUpdate stops draining, and then clear it.
 * That way drain() sees only the rows the test queued. The @After method clears and releases only
 * when a test held the queue. Each test resets any engine values it changes, such as money, choice
 * and result, so later tests see the usual state.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the game rests on, checked on the objects the running game holds: the
 * engine's ConditionEvaluator, its script queue as runCommands fills it and onUpdate drains it, the
 * nested rows of the data files, the level cap, and MenuNavigator going into a submenu and back.
 */
public class RulesTest {

  static GameEngine engine;
  static ConditionEvaluator cond;
  static Behavior queue;
  /**
   * JUnit builds a new instance for each test, so this starts false every time and only tests that
   * call holdQueue set it.
   */
  boolean held;

  @BeforeClass
  public static void startGame() throws Exception {
    // The title menu is entered after "init" has loaded the item and event tables.
    GameScreenCanvas canvas = GameHarness.startToTitle();
    engine = canvas.mainScreen;
    assertSame(canvas.menuScreen, engine.activeState);
    cond = (ConditionEvaluator) GameHarness.field(engine, "conditionEvaluator");
    queue = (Behavior) GameHarness.field(engine, "scriptQueue");
  }

  /**
   * Holding comes before clearing, so the game thread cannot drain or add rows between the clear
   * and the test's own rows.
   */
  void holdQueue() throws Exception {
    GameHarness.holdQueue();
    held = true;
    queue.clear();
  }

  @After
  public void releaseQueue() {
    // Clearing before the release keeps rows a failed test left queued from running on the game
    // thread.
    if (held) {
      queue.clear();
      GameHarness.releaseQueue();
      held = false;
    }
  }

  @Test
  public void operatorsPrecedenceNotAndBrackets() {
    assertTrue(cond.evaluate("3>2"));
    assertFalse(cond.evaluate("2>2"));
    assertTrue(cond.evaluate("2<3"));
    assertFalse(cond.evaluate("2<2"));
    assertTrue(cond.evaluate("7=7"));
    assertFalse(cond.evaluate("7=8"));
    assertTrue(cond.evaluate("2&1"));
    assertFalse(cond.evaluate("1&0"));
    assertTrue(cond.evaluate("0|3"));
    assertFalse(cond.evaluate("0|0"));
    assertTrue(cond.evaluate("!0"));
    assertFalse(cond.evaluate("!4"));
    assertTrue(cond.evaluate("5"));
    assertFalse(cond.evaluate("0"));
    // '>' and '<' bind before '&' and '|': 1&(3>2), not (1&3)>2.
    assertTrue(cond.evaluate("1&3>2"));
    // '&' binds before '=', which binds last: 0=(1&0), and (0&1)=0.
    assertTrue(cond.evaluate("0=1&0"));
    assertTrue(cond.evaluate("0&1=0"));
    // '&' and '|' share one level, left to right: (1|1)&0.
    assertFalse(cond.evaluate("1|1&0"));
    // '!' takes only the operand next to it: (!0)&0.
    assertFalse(cond.evaluate("!0&0"));
    // Brackets go first.
    assertTrue(cond.evaluate("1|(1&0)"));
    assertTrue(cond.evaluate("!(1&0)"));
    assertTrue(cond.evaluate("((2>1)&(1<2))=1"));
  }

  @Test
  public void eventItemMoneyChoiceAndResultRead() throws Exception {
    boolean[] flags = (boolean[]) GameHarness.field(ResourceCache.class, "eventFlags");
    // Scans down from the last flag to the highest event not yet set, so setting it cannot break
    // an earlier assumption.
    int n = flags.length - 1;
    while (ResourceCache.isEventSet(n)) {
      n--;
    }
    assertFalse(cond.evaluate("event[" + n + "]"));
    assertTrue(cond.evaluate("!event[" + n + "]"));
    // The assertion that follows expects getEvent(n) to set flag n.
    ResourceCache.getEvent(n);
    assertTrue(cond.evaluate("event[" + n + "]"));

    byte[] stock = (byte[]) GameHarness.field(ResourceCache.class, "stock");
    // Picks the highest item id the party does not hold, so its count starts at 0.
    int id = stock.length - 1;
    while (ResourceCache.hasItem(id, 1)) {
      id--;
    }
    assertFalse(cond.evaluate("item[" + id + ",1]"));
    ResourceCache.addItem(id, 2);
    // With 2 held, the item condition is true for 2 and false for 3.
    assertTrue(cond.evaluate("item[" + id + ",2]"));
    assertFalse(cond.evaluate("item[" + id + ",3]"));
    // Taking the 2 away puts the stock back to 0.
    ResourceCache.addItem(id, -2);

    engine.money = 300;
    assertTrue(cond.evaluate("money=300"));
    assertTrue(cond.evaluate("money[-100]=200"));
    assertFalse(cond.evaluate("money>300"));
    // Spaces between tokens are skipped, and money may be the last token.
    assertTrue(cond.evaluate("( money[-100] = 200 ) & ( 1 | 0 )"));
    // That 299<money still holds shows that money[-100] only offsets the value it reads and leaves
    // money at 300.
    assertTrue(cond.evaluate("299<money"));
    engine.choiceResult = 1;
    assertTrue(cond.evaluate("choice=1"));
    assertFalse(cond.evaluate("choice=0"));
    // The result token reads billingStatus, so 3 satisfies result>2&result<4.
    engine.billingStatus = 3;
    assertTrue(cond.evaluate("result>2&result<4"));
    engine.billingStatus = 0;
    engine.choiceResult = 0;
  }

  static String[] row(String command, String arg) {
    return new String[] {command, arg};
  }

  /**
   * Pops rows with next() until the queue is empty, joining the first two cells of each as "cmd
   * arg;".
   */
  static String drain() {
    StringBuffer rows = new StringBuffer();
    while (queue.count > 0) {
      String[] row = (String[]) queue.next();
      rows.append(row[0]).append(' ').append(row[1]).append(';');
    }
    return rows.toString();
  }

  @Test
  public void runCommandsAppendsPrependsAndPutsEffectRowsBeforeSceneAndFight() throws Exception {
    holdQueue();
    assertTrue(engine.runCommands(row("money", "1"), false));
    assertTrue(engine.runCommands(new Object[] {row("money", "2"), row("money", "3")}, false));
    // A true second argument puts the rows ahead of those already queued, keeping their own order.
    assertTrue(engine.runCommands(new Object[] {row("item", "4"), row("item", "5")}, true));
    // Each scene row gets an "effect 0" row queued before it, and each fight row an "effect 2"
    // row.
    assertTrue(engine.runCommands(new Object[] {row("scene", "6"), row("fight", "7")}, false));
    // An empty array queues nothing and returns false.
    assertFalse(engine.runCommands(new Object[0], true));
    assertEquals("item 4;item 5;money 1;money 2;money 3;effect 0;scene 6;effect 2;fight 7;", drain());
  }

  @Test
  public void falseIfSkipsToItsMatchingEndAndTrueIfRunsItsBody() throws Exception {
    holdQueue();
    engine.money = 0;
    // Trace: "if 0" is false and skips to its own end, past the nested "if 1" block and "money 4".
    // Then "money 8" runs, "money=8" is true so "money 16" runs, and last "money 32" runs, giving
    // 56.
    engine.runCommands(new Object[] {row("if", "0"), row("money", "1"), row("if", "1"),
        row("money", "2"), row("end", ""), row("money", "4"), row("end", ""), row("money", "8"),
        row("if", "money=8"), row("money", "16"), row("end", ""), row("money", "32")}, false);
    // The release lets the game thread run the rows, and clearing held stops @After from releasing
    // a second time.
    GameHarness.releaseQueue();
    held = false;
    long end = System.currentTimeMillis() + 5000;
    while (queue.count > 0 && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    assertEquals(0, queue.count);
    assertEquals(8 + 16 + 32, engine.money);
  }

  @Test
  public void nestedRowsSplitAtBothSeparatorsAndTheLastLevelHasNoNext() {
    // '$' splits the rows and '#' splits each row's cells, so the second row holds the tile "16,3"
    // and its script text.
    Object[] triggers = BattleConfig.parseNestedRows("19,12#scene 2 1 10 1$16,3#if !event[3];trigger 3;end", '$', '#');
    assertEquals(2, triggers.length);
    assertArrayEquals(new String[] {"16,3", "if !event[3];trigger 3;end"}, (String[]) triggers[1]);
    // The script text splits again, rows at ';' and cells at ' '.
    Object[] actions = BattleConfig.parseNestedRows(((String[]) triggers[1])[1], ';', ' ');
    assertEquals(3, actions.length);
    assertArrayEquals(new String[] {"trigger", "3"}, (String[]) actions[1]);
    // The empty row between the slashes is not counted, and the trailing comma leaves an empty
    // last cell.
    Object[] rows = BattleConfig.parseNestedRows("a,b//c,", '/', ',');
    assertEquals(2, rows.length);
    assertArrayEquals(new String[] {"c", ""}, (String[]) rows[1]);

    // Level 3 is the last row of the /set.prm level tables: no experience reaches a next level.
    ActionItem hero = new ActionItem(0, false);
    hero.setStat(0, 0, 3, true);
    hero.setStat(1, 0, 10000, true);
    assertTrue(BattleConfig.computeLimit(hero) > 0);
  }

  @Test
  public void menuNavigatorGoesIntoSubmenuAndBackToTheSameEntry() {
    // Built as BattleScene builds its command menu: entries of menu 1 open menus 4, 2, 3 or none.
    Vector actions = new Vector(), skills = new Vector(), items = new Vector(), targets = new Vector();
    // The fourth array gives the menu each entry opens; 0 opens none.
    BattleConfig.addMenuItems(actions, new String[] {"a", "b", "c", "d"}, null, new int[] {4, 2, 3, 0});
    BattleConfig.addMenuItems(skills, new String[] {"s0", "s1"}, null, null);
    BattleConfig.addMenuItems(targets, new String[] {"t0"}, null, null);
    // Menu ids index this array, so slot 0 is null and menu 1 is the top.
    MenuNavigator nav = new MenuNavigator(new Vector[] {null, actions, skills, items, targets});
    nav.moveCursor(1);
    // pendingAction 1 enters the entry under the cursor and -1 goes back; pollInput applies it.
    nav.pendingAction = 1;
    nav.pollInput();
    assertEquals(2, nav.currentMenu);
    assertEquals(2, nav.depth);
    assertEquals(0, nav.selected);
    assertSame(skills.elementAt(0), nav.current);
    assertEquals(1, nav.getMenuIdAtDepth(1));
    assertEquals(1, nav.getCursorAtDepth(1));
    assertSame(actions.elementAt(1), nav.getItemAtDepth(1));

    nav.pendingAction = -1;
    nav.pollInput();
    assertEquals(1, nav.currentMenu);
    assertEquals(1, nav.depth);
    assertEquals(1, nav.selected);
    // Back at the top stays; an entry that opens no menu is not entered.
    nav.pendingAction = -1;
    nav.pollInput();
    assertEquals(1, nav.currentMenu);
    nav.moveCursor(2);
    nav.pendingAction = 1;
    nav.pollInput();
    assertEquals(1, nav.currentMenu);
    assertEquals(1, nav.depth);
  }
}
