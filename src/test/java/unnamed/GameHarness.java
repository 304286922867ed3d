package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import Engine.Midlet;

/**
 * Starts the game in MicroEmulator's headless host, behind the splash's logo check: the test MIDlet
 * shows the no-argument SplashCanvas and lets its own thread fill scrambleTable and launch the game.
 * One game per JVM (Surefire forks one JVM per test class).
 */
public class GameHarness extends Midlet {

  /**
   * Only the first start shows the splash; every later start, such as a resume after pauseApp,
   * goes to Midlet's own startApp.
   */
  public void startApp() {
    if (startCount == 0) {
      // The no-argument constructor takes no MIDlet, so the splash reaches this one through the
      // static field.
      SplashCanvas.midlet = this;
      final SplashCanvas splash = new SplashCanvas();
      try {
        // The timing SplashCanvas(MIDlet) sets; the no-argument constructor leaves both at 0.
        setField(splash, "frameDelay", Integer.valueOf(50));
        setField(splash, "splashDuration", Long.valueOf(2000L));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
      Display.getDisplay(this).setCurrent(splash);
      new Thread() {
        public void run() {
          // setCurrent may take effect later, so the splash thread is started only once the canvas
          // is really shown.
          while (!splash.isShown()) {
            Thread.yield();
          }
          splash.startThread();
        }
      }.start();
      // Counted here, so a startApp that comes while the splash runs already goes to super.
      startCount++;
    } else {
      super.startApp();
    }
  }

  /**
   * Runs MicroEmulator's headless host on a daemon thread: 240x320, RMS in memory, the app's
   * descriptor, then these arguments.
   */
  public static void startHost(String... args) {
    // Eight fixed host arguments, then the caller's: one MIDlet class name makes nine.
    final String[] all = new String[8 + args.length];
    System.arraycopy(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "--rms", "memory",
        "--propertiesjad", new File("src/main/jad/rpg-midlet.jad").getAbsolutePath()}, 0, all, 0, 8);
    System.arraycopy(args, 0, all, 8, args.length);
    Thread host = new Thread() {
      public void run() {
        org.microemu.app.Headless.main(all);
      }
    };
    // Daemon, so a host that never returns from main does not keep the JVM alive after the tests.
    host.setDaemon(true);
    host.start();
  }

  /** Starts the game and waits until the given screen class is the current screen. */
  public static GameScreenCanvas start(Class<?> screen) throws Exception {
    // This class's name makes the host run the splash path above instead of the plain Midlet.
    startHost(GameHarness.class.getName());
    waitFor(screen, 60000);
    return Midlet.mainScreen;
  }

  /**
   * A Class reads a static field with a null receiver. Superclasses are searched up to, not
   * including, Object.
   */
  public static Object field(Object target, String name) throws Exception {
    Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
    while (c.getSuperclass() != null) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target instanceof Class ? null : target);
      } catch (NoSuchFieldException e) {
        c = c.getSuperclass();
      }
    }
    throw new NoSuchFieldException(name);
  }

  private static void setField(Object target, String name, Object value) throws Exception {
    // Looks in the object's own class only, unlike field.
    Field f = target.getClass().getDeclaredField(name);
    f.setAccessible(true);
    f.set(target, value);
  }

  /** A boolean field, read as {@link #field} reads it. */
  public static boolean flag(Object target, String name) throws Exception {
    return ((Boolean) field(target, name)).booleanValue();
  }

  public static Object currentScreen() throws Exception {
    GameScreenCanvas canvas = Midlet.mainScreen;
    // Null until the game has set Midlet.mainScreen.
    return canvas == null ? null : field(canvas, "currentScreen");
  }

  /** Waits until the current screen is of the given class and no switch is under way. */
  public static void waitFor(Class<?> screen, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) {
      Object current = currentScreen();
      if (current != null && screen.isInstance(current)
          && !flag(Midlet.mainScreen, "changing")) {
        // The extra 300 ms gives the screen just reached time to run before the caller acts on it.
        Thread.sleep(300);
        return;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("screen " + screen.getSimpleName() + " not reached; current: " + currentScreen());
  }

  /** Presses and releases a key, giving the game's 71 ms task a few turns each way. */
  public static void key(int code) throws Exception {
    Midlet.mainScreen.keyPressed(code);
    // 250 ms is about three and a half 71 ms ticks, so both the press and the release are polled.
    Thread.sleep(250);
    Midlet.mainScreen.keyReleased(code);
    Thread.sleep(250);
  }

  /** A short press, read by one poll only (a held key repeats every third poll). */
  public static void tap(int code) throws Exception {
    GameScreenCanvas canvas = Midlet.mainScreen;
    canvas.keyPressed(code);
    // 90 ms is over one 71 ms tick but well under the 213 ms (3 x 71) after which a held key
    // repeats.
    Thread.sleep(90);
    canvas.keyReleased(code);
    Thread.sleep(300);
  }

  /** Waits until the condition holds, pressing nothing. */
  public static void waitUntil(Callable<Boolean> condition, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (!condition.call().booleanValue()) {
      // The condition is checked before the time-out, so it is tried at least once even with
      // millis 0.
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("condition not reached in " + millis + " ms");
      }
      Thread.sleep(50);
    }
  }

  /** Waits up to 10 s until the condition holds. */
  public static void waitUntil(Callable<Boolean> condition) throws Exception {
    waitUntil(condition, 10000);
  }

  public static GameEngine engine() {
    // The canvas's mainScreen field holds the engine.
    return Midlet.mainScreen.mainScreen;
  }

  public static BattleScene battle() {
    return Midlet.mainScreen.battleScene;
  }

  /** The player's sprite on the current map. */
  public static Sprite player() {
    return Midlet.mainScreen.mapView.findSprite(0);
  }

  /** The sub-screen GameEngine runs: menuScreen, mapView, battleScene, shopScreen or inventoryScreen. */
  public static Object activeState() throws Exception {
    return field(engine(), "activeState");
  }

  /** How many of an item the party holds. */
  public static int stock(int item) throws Exception {
    // Indexed by item id, with no range check.
    return ((byte[]) field(ResourceCache.class, "stock"))[item];
  }

  /** Script rows queued and not yet run. */
  public static int queued() throws Exception {
    return ((Behavior) field(engine(), "scriptQueue")).count;
  }

  /** Holds the script queue: onUpdate drains it only while pendingSignal is 0 (as during a transition). */
  public static void holdQueue() throws Exception {
    // Every holdQueue needs exactly one releaseQueue, or the queue stays held for the rest of the
    // JVM. The 300 ms lets a drain already under way finish.
    engine().pendingSignal++;
    Thread.sleep(300);
  }

  public static void releaseQueue() {
    engine().pendingSignal--;
  }

  /** Queues script rows while the engine holds its queue, so the game thread never reads it half-written. */
  public static void script(Object... rows) throws Exception {
    holdQueue();
    // false adds the rows behind those already queued; true puts them in front.
    engine().runCommands(rows, false);
    releaseQueue();
  }

  /** Waits for a dialog box to open, then presses FIRE until it is closed and stays closed. */
  public static void closeDialog() throws Exception {
    // The box must be open first, or the FIRE presses would reach the map instead.
    waitUntil(() -> !engine().dialogBox.isClosed(), 20000);
    long end = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < end) {
      if (engine().dialogBox.isClosed()) {
        // Checked twice 500 ms apart because an event may open its next box just after one closes.
        Thread.sleep(500);
        if (engine().dialogBox.isClosed()) return;
      }
      key(FIRE);
    }
    throw new AssertionError("dialog does not close");
  }

  /** Waits for a message box, returns its text and waits until it closes by itself. */
  public static String waitMessage() throws Exception {
    waitUntil(() -> !engine().dialogBox.isClosed());
    // Read while the box is open.
    String text = (String) field(engine().dialogBox, "text");
    waitUntil(() -> engine().dialogBox.isClosed());
    return text;
  }

  /** Holds a direction until the player stands on (x, y), then waits until the step has ended. */
  public static void walkTo(int code, final int x, final int y) throws Exception {
    final Sprite player = player();
    // Already on the tile: no key is pressed, only the end of the step is awaited.
    if (player.posX != x || player.posY != y) {
      Midlet.mainScreen.keyPressed(code);
      // posX/posY change when a step starts; offsetX/offsetY reach tile x tileSize only once it
      // has played out.
      waitUntil(() -> player.posX == x && player.posY == y, 10000);
      Midlet.mainScreen.keyReleased(code);
    }
    waitUntil(() -> player.offsetX == x * BattleConfig.tileSize && player.offsetY == y * BattleConfig.tileSize, 3000);
    Thread.sleep(200);
  }

  /** Opens the in-game menu (ShopScreen) with the left soft key on the map, on its tab list (state 0). */
  public static void openMenu() throws Exception {
    key(SOFT_LEFT);
    waitUntil(() -> activeState() == Midlet.mainScreen.shopScreen);
    Thread.sleep(300);
    // Fails if the menu opened on any state other than the tab list.
    assertEquals(0, ((Integer) field(Midlet.mainScreen.shopScreen, "state")).intValue());
  }

  /** Record 1 of an RMS store, or null if there is no such store. */
  public static byte[] record(String store) throws Exception {
    try {
      // false: a missing store throws RecordStoreNotFoundException instead of being created.
      RecordStore rs = RecordStore.openRecordStore(store, false);
      byte[] data = rs.getRecord(1);
      rs.closeRecordStore();
      return data;
    } catch (RecordStoreNotFoundException e) {
      return null;
    }
  }

  /** Starts the game and waits for the title menu. */
  public static GameScreenCanvas startToTitle() throws Exception {
    startHost(GameHarness.class.getName());
    return waitForTitle();
  }

  /** Waits, after a start or a restart, until the title menu is the active state and its onLoad has ended. */
  public static GameScreenCanvas waitForTitle() throws Exception {
    waitFor(GameEngine.class, 60000);
    final GameScreenCanvas canvas = Midlet.mainScreen;
    waitUntil(() -> activeState() == canvas.menuScreen && !flag(canvas.mainScreen, "transitioning"), 30000);
    Thread.sleep(300);
    return canvas;
  }

  /**
   * Picks "new game" on the title menu and waits until the first map is the active state. The key is
   * pressed once the title takes keys: a key sent while its onLoad runs or the canvas is frozen is dropped.
   */
  public static void newGame() throws Exception {
    // stopMainTask is checked too: a key pressed while the canvas is frozen is dropped.
    waitUntil(() -> activeState() == Midlet.mainScreen.menuScreen && !flag(engine(), "transitioning")
        && !flag(Midlet.mainScreen, "stopMainTask"), 20000);
    Thread.sleep(300);
    key(FIRE);
    // The 30 s covers the title's transition and the loading of map 1.
    waitUntil(() -> activeState() == Midlet.mainScreen.mapView && Midlet.mainScreen.mapView.mapId == 1, 30000);
    Thread.sleep(500);
  }

  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
      SOFT_RIGHT = -7;
}
