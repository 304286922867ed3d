package unnamed;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

import Engine.Midlet;

/**
 * Job 7: the shop (InventoryScreen), reached by walking to the shopkeeper (13,6) and talking to him
 * (event 4: choose buy -> "shop 0 1 2 3 4", sell -> "shop 1").
 */
public class ShopTest {

  static GameScreenCanvas canvas;

  @BeforeClass
  public static void startNewGame() throws Exception {
    canvas = GameHarness.startToTitle();
    waitSettled(); // a key pressed while the title's onLoad still runs is dropped (frozen canvas)
    GameHarness.newGame();
    waitDialog(true); // the opening "say"
    for (int i = 0; i < 10 && !canvas.mainScreen.dialogBox.isClosed(); i++) tap(GameHarness.FIRE);
    waitDialog(false);
  }

  @Test
  public void buyTakesThePriceAndRefusesWithoutMoneyOrRoom() throws Exception {
    openShop(0);
    assertTrue(InventoryScreen.buyMode);
    assertEquals(4, canvas.inventoryScreen.inventory.size());
    canvas.mainScreen.money = 110;
    int potions = stock(1);

    // potion, 20 gold: paid and added
    tap(GameHarness.FIRE);
    tap(GameHarness.FIRE);
    assertEquals(90, canvas.mainScreen.money);
    assertEquals(potions + 1, stock(1));

    // the stock limit: adjustStock refuses, the money stays (issue 4)
    ResourceCache.addItem(1, 99);
    int full = stock(1);
    tap(GameHarness.FIRE);
    tap(GameHarness.FIRE);
    assertEquals(BattleConfig.labelArray[16], waitMessage());
    assertEquals(90, canvas.mainScreen.money);
    assertEquals(full, stock(1));

    // sword, 100 gold with 90: refused, nothing changes
    tap(GameHarness.DOWN);
    tap(GameHarness.DOWN);
    tap(GameHarness.FIRE);
    tap(GameHarness.FIRE);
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
    final MenuNavigator menu = (MenuNavigator) GameHarness.field(canvas.inventoryScreen, "state");
    for (int i = 0; i < 5 && selected(menu).id != 8; i++) tap(GameHarness.DOWN);
    assertEquals(8, selected(menu).id);
    int money = canvas.mainScreen.money;

    // confirm menu, then cancel: nothing sold
    tap(GameHarness.FIRE);
    assertEquals(2, menu.currentMenu);
    tap(GameHarness.DOWN);
    tap(GameHarness.FIRE);
    assertEquals(1, menu.currentMenu);
    assertEquals(money, canvas.mainScreen.money);
    assertEquals(1, stock(8));

    // confirm: half of 10 gold paid, the last jelly leaves the list
    tap(GameHarness.FIRE);
    tap(GameHarness.FIRE);
    assertEquals(money + 5, canvas.mainScreen.money);
    assertEquals(0, stock(8));
    for (int i = 0; i < canvas.inventoryScreen.inventory.size(); i++) {
      assertTrue(((Choice) canvas.inventoryScreen.inventory.elementAt(i)).id != 8);
    }

    leaveShop();
  }

  /** Walks below the shopkeeper, talks to him (UP), and picks choice 0 (buy) or 1 (sell). */
  private static void openShop(int choice) throws Exception {
    if (GameHarness.activeState() == canvas.inventoryScreen) leaveShop(); // after a failed test
    Sprite player = canvas.mapView.findSprite(0);
    while (player.posY > 7) step(player, GameHarness.UP, player.posX, player.posY - 1);
    while (player.posX < 13) step(player, GameHarness.RIGHT, player.posX + 1, player.posY);
    tap(GameHarness.UP);
    waitDialog(true);
    for (int i = 0; i < 10 && GameHarness.field(canvas.mainScreen.dialogBox, "choices") == null; i++) {
      tap(GameHarness.FIRE); // "welcome", then the buy/sell choice
    }
    Thread.sleep(300);
    if (choice == 1) tap(GameHarness.RIGHT);
    tap(GameHarness.FIRE);
    waitUntil(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return Boolean.valueOf(GameHarness.activeState() == canvas.inventoryScreen);
      }
    });
    waitSettled();
  }

  private static void leaveShop() throws Exception {
    waitDialog(false);
    tap(GameHarness.SOFT_RIGHT);
    waitUntil(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return Boolean.valueOf(GameHarness.activeState() == canvas.mapView);
      }
    });
    waitSettled();
  }

  /** Taps a direction until the player stands still on (x, y). */
  private static void step(final Sprite player, int key, final int x, final int y) throws Exception {
    long end = System.currentTimeMillis() + 5000;
    while (!(player.posX == x && player.posY == y && player.offsetX == x * 16 && player.offsetY == y * 16)) {
      if (player.posX != x || player.posY != y) tap(key);
      Thread.sleep(50);
      assertTrue("player stuck at " + player.posX + "," + player.posY, System.currentTimeMillis() < end);
    }
  }

  /** Waits for the shop's centred message, returns its text and waits until it closes by itself. */
  private static String waitMessage() throws Exception {
    waitDialog(true);
    String text = (String) GameHarness.field(canvas.mainScreen.dialogBox, "text");
    waitDialog(false);
    return text;
  }

  private static void waitDialog(final boolean open) throws Exception {
    waitUntil(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return Boolean.valueOf(canvas.mainScreen.dialogBox.isClosed() != open);
      }
    });
  }

  private static Choice selected(MenuNavigator menu) {
    return (Choice) canvas.inventoryScreen.inventory.elementAt(menu.selected);
  }

  private static int stock(int id) throws Exception {
    return ((byte[]) GameHarness.field(ResourceCache.class, "stock"))[id];
  }

  /** A short press: read once by the game, never held long enough to repeat. */
  private static void tap(int code) throws Exception {
    Midlet.mainScreen.keyPressed(code);
    Thread.sleep(80);
    Midlet.mainScreen.keyReleased(code);
    Thread.sleep(300);
  }

  private static void waitSettled() throws Exception {
    waitUntil(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return Boolean.valueOf(!((Boolean) GameHarness.field(canvas.mainScreen, "transitioning")).booleanValue());
      }
    });
  }

  private static void waitUntil(Callable<Boolean> condition) throws Exception {
    GameHarness.waitUntil(condition, 8000);
  }
}
