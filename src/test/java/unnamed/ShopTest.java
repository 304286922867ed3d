package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shop (InventoryScreen), reached by walking to the shopkeeper (13,6) and talking to him
 * (event 4: choose buy -> "shop 0 1 2 3 4", sell -> "shop 1").
 */
public class ShopTest {

  /**
   * Both tests share one running game, so money and stock carry over and each test leaves the shop
   * at its end.
   */
  static GameScreenCanvas canvas;

  @BeforeClass
  public static void startNewGame() throws Exception {
    canvas = startToTitle();
    newGame();
    closeDialog(); // the opening "say"
  }

  @Test
  public void buyTakesThePriceAndRefusesWithoutMoneyOrRoom() throws Exception {
    openShop(0);
    assertTrue(InventoryScreen.buyMode);
    assertEquals(4, canvas.inventoryScreen.inventory.size());
    // 110 leaves 90 after a 20 gold potion, and 90 is short of the 100 gold sword.
    canvas.mainScreen.money = 110;
    int potions = stock(1);

    // potion, 20 gold: paid and added
    tap(FIRE);
    tap(FIRE);
    assertEquals(90, canvas.mainScreen.money);
    assertEquals(potions + 1, stock(1));

    // the stock limit: adjustStock refuses, the money stays
    ResourceCache.addItem(1, 99);
    int full = stock(1);
    tap(FIRE);
    tap(FIRE);
    assertEquals(BattleConfig.labelArray[16], waitMessage());
    assertEquals(90, canvas.mainScreen.money);
    assertEquals(full, stock(1));

    // sword, 100 gold with 90: refused, nothing changes
    tap(DOWN);
    tap(DOWN);
    tap(FIRE);
    tap(FIRE);
    assertEquals(BattleConfig.labelArray[17], waitMessage());
    assertEquals(90, canvas.mainScreen.money);
    assertEquals(0, stock(3));

    leaveShop();
  }

  @Test
  public void sellPaysHalfPriceAndDropsTheSoldOutItem() throws Exception {
    ResourceCache.addItem(8, 1); // a jelly, as a slime drops it
    openShop(1);
    assertFalse(InventoryScreen.buyMode);
    final MenuNavigator menu = (MenuNavigator) field(canvas.inventoryScreen, "menu");
    // At most 5 moves, so a missing jelly fails the assert below instead of looping.
    for (int i = 0; i < 5 && selected(menu).id != 8; i++) tap(DOWN);
    assertEquals(8, selected(menu).id);
    int money = canvas.mainScreen.money;

    // confirm menu, then cancel: nothing sold
    tap(FIRE);
    assertEquals(2, menu.currentMenu);
    tap(DOWN);
    tap(FIRE);
    assertEquals(1, menu.currentMenu);
    assertEquals(money, canvas.mainScreen.money);
    assertEquals(1, stock(8));

    // confirm: half of 10 gold paid, the last jelly leaves the list
    tap(FIRE);
    tap(FIRE);
    // 10 gold halved gives 5.
    assertEquals(money + 5, canvas.mainScreen.money);
    assertEquals(0, stock(8));
    for (int i = 0; i < canvas.inventoryScreen.inventory.size(); i++) {
      assertTrue(((Choice) canvas.inventoryScreen.inventory.elementAt(i)).id != 8);
    }

    leaveShop();
  }

  /** Walks below the shopkeeper, talks to him (UP), and picks choice 0 (buy) or 1 (sell). */
  private static void openShop(int choice) throws Exception {
    // Lets a test start after an earlier one failed inside the shop.
    if (activeState() == canvas.inventoryScreen) leaveShop(); // after a failed test
    // Up to row 7 first, then right to column 13, ending below the shopkeeper at (13,6).
    walkTo(UP, player().posX, 7);
    walkTo(RIGHT, 13, 7);
    tap(UP);
    waitDialog(true);
    // At most 10 presses; the loop stops once the dialog holds choices.
    for (int i = 0; i < 10 && field(canvas.mainScreen.dialogBox, "choices") == null; i++) {
      tap(FIRE); // "welcome", then the buy/sell choice
    }
    Thread.sleep(300);
    if (choice == 1) tap(RIGHT);
    tap(FIRE);
    waitUntil(() -> activeState() == canvas.inventoryScreen);
    waitSettled();
  }

  private static void leaveShop() throws Exception {
    // SOFT_RIGHT has to reach the shop screen, so no message may be open.
    waitDialog(false);
    tap(SOFT_RIGHT);
    waitUntil(() -> activeState() == canvas.mapView);
    waitSettled();
  }

  private static void waitDialog(final boolean open) throws Exception {
    waitUntil(() -> canvas.mainScreen.dialogBox.isClosed() != open);
  }

  private static Choice selected(MenuNavigator menu) {
    return (Choice) canvas.inventoryScreen.inventory.elementAt(menu.selected);
  }

  /**
   * Waits until the screen change is over, so the following keys reach the new screen.
   */
  private static void waitSettled() throws Exception {
    waitUntil(() -> !flag(canvas.mainScreen, "transitioning"));
  }
}
