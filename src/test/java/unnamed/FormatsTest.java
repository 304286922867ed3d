package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issues 3 and 4: what GameEngine.loadSettings and ResourceCache read back of the files DataGenerator
 * writes, and the rules on top of them (nested rows, level math, the stock limit, filtering).
 */
public class FormatsTest {

  @BeforeClass
  public static void startGame() throws Exception {
    GameHarness.startToTitle();
  }

  @Test
  public void setPrmFieldsAreReadInTheOrderWritten() {
    // First fields: slotOffsets column by column.
    assertEquals(10, BattleConfig.slotOffsets[1][0]);
    assertEquals(15, BattleConfig.slotOffsets[3][0]);
    assertEquals(3, BattleConfig.slotOffsets[1][1]);
    assertEquals(5, BattleConfig.columnCount);
    assertEquals(70, BattleConfig.maxItems);
    assertEquals("足部", BattleConfig.itemCategories[4]);
    assertEquals("4*2*2", BattleConfig.gridPattern);
    // Middle: the shorts, the colours, the reward entries as {id, kind, level, unit}, the labels.
    assertEquals(1, BattleConfig.pageSize);
    assertEquals(30, BattleConfig.lineHeight);
    assertEquals(0xFFFF00, BattleConfig.titleColor);
    assertEquals(3, BattleConfig.columnWidths[11]);
    assertEquals(0xC0C0FF, BattleConfig.rightButtonColor);
    assertEquals(16, BattleConfig.tileSize);
    assertEquals(DataGenerator.REWARDS.length, BattleConfig.messageQueue.size());
    assertArrayEquals(new int[] {1, 1, 3, 0}, (int[]) BattleConfig.messageQueue.elementAt(2));
    assertEquals(DataGenerator.LABELS[0], BattleConfig.labelArray[0]);
    assertEquals(DataGenerator.LABELS[17], BattleConfig.labelArray[17]);
    // End of the file.
    assertEquals(-1, BattleConfig.pressedItem);
    assertEquals(1, BattleConfig.kills);
    assertEquals(0, BattleConfig.turns);
    assertTrue(BattleConfig.musicOn);
  }

  @Test
  public void tablesReadBackWhatWasWritten() {
    for (int i = 0; i < DataGenerator.ITEMS.length; i++) {
      Object[] t = DataGenerator.ITEMS[i];
      Choice c = ResourceCache.getItem(((Integer) t[0]).intValue());
      assertEquals(t[0], Integer.valueOf(c.id));
      assertEquals(t[1], Integer.valueOf(c.kind));
      assertEquals(t[2], c.label);
      assertEquals(t[3], c.description);
      assertEquals(t[4], Integer.valueOf(c.price));
      int[] params = (int[]) t[5];
      assertEquals(params.length, c.params.length);
      assertEquals(params[params.length - 1], c.params[params.length - 1]);
      assertEquals(t[6], Integer.valueOf(c.requirements[2]));
    }
    for (int i = 0; i < DataGenerator.UNITS.length; i++) {
      assertEquals(DataGenerator.UNITS[i][0], Integer.valueOf(ResourceCache.get(i).frameIds[0]));
    }
    ActionItem boss = new ActionItem(4, false);
    assertEquals("魔王", boss.displayName);
    assertEquals("battle_boss", boss.spriteKey);
    assertEquals("effect_1", boss.effectKey);
    assertEquals(3, boss.getStat(0, 0));
    assertEquals(30, boss.getStat(1, 0));
    assertEquals(100, boss.getStat(2, 3));
    assertEquals(100, boss.getStat(3, 0));
    assertEquals(40, boss.getStat(5, 0));
    assertEquals(6, boss.getStat(9, 0));
    assertEquals(100, boss.getStat(11, 0));
    assertEquals("[0, 10, 0]", Arrays.toString(boss.skills));
    assertEquals("[3, 100]", Arrays.toString(boss.drops));
    for (int n = 0; n < DataGenerator.EVENTS.length; n++) {
      Object[] rows = ResourceCache.getEvent(n);
      assertEquals(DataGenerator.EVENTS[n].length, rows.length);
      for (int r = 0; r < rows.length; r++) {
        assertArrayEquals(DataGenerator.EVENTS[n][r].split(" "), (String[]) rows[r]);
      }
    }
  }

  @Test
  public void nestedRowsLevelMathStockLimitAndFilter() {
    Object[] triggers = BattleConfig.parseNestedRows("19,12#scene 2 1 10 1$16,3#if !event[3];trigger 3;end", '$', '#');
    assertEquals(2, triggers.length);
    assertArrayEquals(new String[] {"16,3", "if !event[3];trigger 3;end"}, (String[]) triggers[1]);
    Object[] actions = BattleConfig.parseNestedRows(((String[]) triggers[1])[1], ';', ' ');
    assertEquals(3, actions.length);
    assertArrayEquals(new String[] {"trigger", "3"}, (String[]) actions[1]);
    Object[] rows = BattleConfig.parseNestedRows("a,b//c,", '/', ',');
    assertEquals(2, rows.length);
    assertArrayEquals(new String[] {"c", ""}, (String[]) rows[1]);

    ActionItem hero = new ActionItem(0, false);
    assertEquals(10, BattleConfig.triangularCost(1));
    assertEquals(30, BattleConfig.triangularCost(2));
    assertEquals(10, BattleConfig.computeLimit(hero));
    hero.setStat(1, 0, 25, true);
    assertEquals(-15, BattleConfig.computeLimit(hero));
    hero.setStat(0, 0, 2, true);
    assertEquals(5, BattleConfig.computeLimit(hero));
    // Level 3 is the last row of the level tables: no experience reaches a next level.
    hero.setStat(0, 0, 3, true);
    hero.setStat(1, 0, 10000, true);
    assertTrue(BattleConfig.computeLimit(hero) > 0);

    ResourceCache.addItem(8, 98);
    assertTrue(ResourceCache.adjustStock(8, 2));
    assertTrue(ResourceCache.hasItem(8, 98));
    assertFalse(ResourceCache.hasItem(8, 99));
    assertFalse(ResourceCache.adjustStock(8, 1));
    assertTrue(ResourceCache.hasItem(8, 99));

    ResourceCache.addItem(1, 2);
    ResourceCache.addItem(3, 1);
    Vector list = new Vector();
    ResourceCache.filterItems(new short[] {0, 6}, list, 5);
    assertEquals(2, list.size());
    Choice potion = (Choice) list.elementAt(0);
    assertEquals(1, potion.id);
    assertEquals(2, potion.amount);
    assertEquals(5, potion.targetMenu);
    assertEquals(8, ((Choice) list.elementAt(1)).id);
    ResourceCache.filterItems(new short[] {10, 11}, list, 0);
    assertEquals(1, list.size());
    assertEquals(3, ((Choice) list.elementAt(0)).id);
  }
}
