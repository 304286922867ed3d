package unnamed;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The map, on the town map after "new game": NPC controllers, walking with the camera, talking with
 * a choice, the chest once only, blocking walls and the exit to the field. One game, methods in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {

  /**
   * Shared by the ordered tests: each one starts where the one before left the player.
   */
  static GameScreenCanvas canvas;
  static GameEngine engine;
  static MapView map;
  static Sprite player;

  @BeforeClass
  public static void startNewGame() throws Exception {
    canvas = GameHarness.startToTitle();
    GameHarness.newGame();
    engine = canvas.mainScreen;
    map = canvas.mapView;
    // The opening box must be closed before the player can move.
    closeDialog("今天天气真好,去镇上转转吧。");
    player = map.findSprite(0);
    assertAt(9, 12);
  }

  @Test
  public void a_serialGuardFollowsItsRouteAndAutoDogWanders() throws Exception {
    Sprite guard = map.findSprite(3), dog = map.findSprite(4);
    // min 99 and max -1 are sentinels; last -1 means no position seen yet.
    int dogX = dog.posX, dogY = dog.posY, last = -1, min = 99, max = -1;
    long enteredEnd = 0, dwell = 0;
    boolean back = false, dogMoved = false;
    StringBuffer route = new StringBuffer();
    long end = System.currentTimeMillis() + 30000;
    while (System.currentTimeMillis() < end && !(back && dogMoved)) {
      int x = guard.posX;
      assertEquals("guard leaves its row", 16, guard.posY);
      if (x != last) {
        long now = System.currentTimeMillis();
        // A 20 ms poll sees every tile, so a step other than 1 means the guard skipped one.
        assertTrue("guard jumps: " + route + x, last == -1 || Math.abs(x - last) == 1);
        if (x == 8) enteredEnd = now;
        // Dwell runs from reaching 8 to leaving it: 30 ticks of 71 ms is about 2130 ms, checked
        // against 1200 for margin.
        if (last == 8 && enteredEnd > 0) dwell = now - enteredEnd;
        // Only counted after the wait at 8, so the starting x 3 does not count as coming back.
        back |= x == 3 && dwell > 0;
        min = Math.min(min, x);
        max = Math.max(max, x);
        route.append(x);
        last = x;
      }
      dogMoved |= dog.posX != dogX || dog.posY != dogY;
      Thread.sleep(20);
    }
    // xmove 5 from x 3, wait 30 ticks (~2 s), xmove -5, wait 30: between 3 and 8, resting at the ends.
    assertEquals("route " + route, 3, min);
    assertEquals("route " + route, 8, max);
    assertTrue("guard did not come back to 3: " + route, back);
    assertTrue("no wait at x 8: " + dwell + " ms", dwell >= 1200);
    assertTrue("the auto dog never moved", dogMoved);
  }

  @Test
  public void b_walkOneTilePerKeyCameraFollowsAndTalkWithChoice() throws Exception {
    assertCentred();
    int offsetY = map.mapOffsetY;
    walk(GameHarness.UP, 1);
    assertAt(9, 11);
    // One tile up moves the map 16 pixels down on the screen.
    assertEquals("camera follows up", offsetY + 16, map.mapOffsetY);
    assertCentred();
    walk(GameHarness.UP, 3);
    walk(GameHarness.LEFT, 2);
    assertAt(7, 8);
    // Walking into the townsperson (6,8) does not move the player; he turns right and talks.
    Sprite townsperson = map.findSprite(1);
    GameHarness.key(GameHarness.LEFT);
    assertAt(7, 8);
    closeDialog("你好,旅行者。");
    // Facing 1 turns him to the player, who stands on his right.
    assertEquals(1, townsperson.facing);
    assertEquals(6, townsperson.posX);
    choose(0, "想去镇外的草原吗?");
    closeDialog("出口在东边城墙的缺口。");
    assertIdle();
    GameHarness.key(GameHarness.LEFT);
    closeDialog("你好,旅行者。");
    choose(1, "想去镇外的草原吗?");
    closeDialog("那就在镇上逛逛吧,店里有好东西。");
    assertIdle();
    assertAt(7, 8);
  }

  @Test
  public void c_chestOnceWallBlocksAndExitChangesMap() throws Exception {
    // (7,8) nine right gives (16,8), four up gives (16,4).
    walk(GameHarness.RIGHT, 9);
    walk(GameHarness.UP, 4);
    assertAt(16, 4);
    assertEquals(100, engine.money);
    // One of item 1, not two.
    assertTrue(ResourceCache.hasItem(1, 1) && !ResourceCache.hasItem(1, 2));
    // Stepping onto (16,3) opens the chest: money 100 + 50 = 150.
    walk(GameHarness.UP, 1);
    closeDialog("得到药水x2和50金");
    assertEquals(150, engine.money);
    assertTrue("chest gives 2 potions", ResourceCache.hasItem(1, 3) && !ResourceCache.hasItem(1, 4));
    // Tiles are row-major: (16,3) is at 3 * mapWidth + 16.
    assertEquals("opened chest tile", 5, map.tiles[3 * map.mapWidth + 16]);
    // Leaving and coming back must not open the chest again.
    walk(GameHarness.UP, 1);
    walk(GameHarness.DOWN, 1);
    assertAt(16, 3);
    assertIdle();
    assertEquals("second visit gives nothing", 150, engine.money);
    assertFalse(ResourceCache.hasItem(1, 4));
    // The wall row y 0 blocks; the camera stays clamped at the top edge.
    walk(GameHarness.UP, 3);
    assertAt(16, 1);
    assertEquals(0, map.mapOffsetY);
    // Eleven down gives (16,12), two right gives (18,12), next to the exit.
    walk(GameHarness.DOWN, 11);
    walk(GameHarness.RIGHT, 2);
    assertAt(18, 12);
    GameHarness.key(GameHarness.RIGHT);
    GameHarness.waitUntil(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        // The new map builds a new player sprite, so the old reference must differ from it.
        return Boolean.valueOf(map.mapId == 2 && GameHarness.activeState() == map && map.findSprite(0) != null
            && map.findSprite(0) != player);
      }
    });
    player = map.findSprite(0);
    assertAt(1, 10);
    assertEquals(24, map.mapWidth);
  }

  static void assertAt(int x, int y) {
    assertEquals("player x", x, player.posX);
    assertEquals("player y", y, player.posY);
  }

  /** The camera puts the player's tile centre at the screen centre (120, 160) away from the edges. */
  static void assertCentred() {
    // On the 240x320 screen: the map offset plus the sprite offset plus half a tile is 120.
    assertEquals(120, map.mapOffsetX + player.offsetX + BattleConfig.tileSize / 2);
    assertEquals(160, map.mapOffsetY + player.offsetY + BattleConfig.playerHeight / 2);
  }

  static void assertIdle() throws Exception {
    // 600 ms lets any following box open before the check.
    Thread.sleep(600);
    assertTrue("a dialog is open: " + GameHarness.field(engine.dialogBox, "text"), engine.dialogBox.isClosed());
    assertEquals(0, GameHarness.queued());
  }

  /** Presses a direction n times, each time waiting until the step has ended and the camera moved. */
  static void walk(int code, int n) throws Exception {
    for (int i = 0; i < n; i++) {
      GameHarness.key(code);
      GameHarness.waitUntil(new Callable<Boolean>() {
        public Boolean call() {
          return Boolean.valueOf(player.offsetX == player.posX * BattleConfig.tileSize
              && player.offsetY == player.posY * BattleConfig.tileSize);
        }
      }, 3000);
      Thread.sleep(150);
    }
  }

  /** Waits for a box with the given text to be fully shown. */
  static void waitShown(final String text) throws Exception {
    try {
      GameHarness.waitUntil(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        MessageBox box = engine.dialogBox;
        return Boolean.valueOf(!box.isClosed() && text.equals(GameHarness.field(box, "text"))
            && !GameHarness.flag(box, "typing"));
      }
    }, 5000);
    } catch (AssertionError e) {
      throw new AssertionError("no box \"" + text + "\"; open " + !engine.dialogBox.isClosed() + ": "
          + GameHarness.field(engine.dialogBox, "text"));
    }
  }

  /** Waits for the box with the text and closes it (FIRE, or the time-out of a centred info box). */
  static void closeDialog(String text) throws Exception {
    waitShown(text);
    // A centred box closes by its time-out, and a FIRE sent then could reach the next box.
    if (!GameHarness.flag(engine.dialogBox, "centered")) {
      GameHarness.key(GameHarness.FIRE);
    }
    // Closed, or the next box of the event already open (typing again).
    GameHarness.waitUntil(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        // typing again means the event opened its next box.
        return Boolean.valueOf(engine.dialogBox.isClosed() || GameHarness.flag(engine.dialogBox, "typing"));
      }
    }, 5000);
  }

  /** Picks answer n of a "choose" box: RIGHT n times, then FIRE. */
  static void choose(int n, String text) throws Exception {
    waitShown(text);
    for (int i = 0; i < n; i++) {
      GameHarness.key(GameHarness.RIGHT);
    }
    // Each RIGHT moves the choice by one.
    assertEquals(n, ((Integer) GameHarness.field(engine.dialogBox, "selectedChoice")).intValue());
    closeDialog(text);
    assertEquals(n, engine.choiceResult);
  }
}
