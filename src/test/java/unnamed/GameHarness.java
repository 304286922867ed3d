package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import Engine.Midlet;

/**
 * Starts the game in MicroEmulator's headless host, behind the splash's logo check: the test MIDlet
 * shows the no-argument SplashCanvas and lets its own thread fill scrambleTable and launch the game.
 * One game per JVM (Surefire forks one JVM per test class).
 */
public class GameHarness extends Midlet {

  public void startApp() {
    if (startCount == 0) {
      SplashCanvas.midlet = this;
      final SplashCanvas splash = new SplashCanvas();
      Display.getDisplay(this).setCurrent(splash);
      new Thread() {
        public void run() {
          while (!splash.isShown()) {
            Thread.yield();
          }
          splash.startThread();
        }
      }.start();
      startCount++;
    } else {
      super.startApp();
    }
  }

  /** Starts the game and waits until the given screen class is the current screen. */
  public static GameScreenCanvas start(Class<?> screen) throws Exception {
    Thread host = new Thread() {
      public void run() {
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice",
            "240", "320", "--rms", "memory", GameHarness.class.getName()});
      }
    };
    host.setDaemon(true);
    host.start();
    waitFor(screen, 60000);
    return Midlet.mainScreen;
  }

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

  public static Object currentScreen() throws Exception {
    GameScreenCanvas canvas = Midlet.mainScreen;
    return canvas == null ? null : field(canvas, "currentScreen");
  }

  /** Waits until the current screen is of the given class and no switch is under way. */
  public static void waitFor(Class<?> screen, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) {
      Object current = currentScreen();
      if (current != null && screen.isInstance(current)
          && !((Boolean) field(Midlet.mainScreen, "changing")).booleanValue()) {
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
    Thread.sleep(250);
    Midlet.mainScreen.keyReleased(code);
    Thread.sleep(250);
  }

  /** Waits until the condition holds, pressing nothing. */
  public static void waitUntil(java.util.concurrent.Callable<Boolean> condition, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (!condition.call().booleanValue()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("condition not reached in " + millis + " ms");
      }
      Thread.sleep(50);
    }
  }

  /** The sub-screen GameEngine runs: menuScreen, mapView, battleScene, shopScreen or inventoryScreen. */
  public static Object activeState() throws Exception {
    return field(Midlet.mainScreen.mainScreen, "activeState");
  }

  /** Starts the game and waits for the title menu. */
  public static GameScreenCanvas startToTitle() throws Exception {
    final GameScreenCanvas canvas = start(GameEngine.class);
    waitUntil(new java.util.concurrent.Callable<Boolean>() {
      public Boolean call() throws Exception {
        return Boolean.valueOf(activeState() == canvas.menuScreen
            && !((Boolean) field(canvas.mainScreen, "transitioning")).booleanValue());
      }
    }, 30000);
    Thread.sleep(300);
    return canvas;
  }

  /** Picks "new game" on the title menu and waits until the first map is the active state. */
  public static void newGame() throws Exception {
    key(FIRE);
    waitUntil(new java.util.concurrent.Callable<Boolean>() {
      public Boolean call() throws Exception {
        return Boolean.valueOf(activeState() == Midlet.mainScreen.mapView
            && Midlet.mainScreen.mapView.mapId == 1);
      }
    }, 30000);
    Thread.sleep(500);
  }

  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
      SOFT_RIGHT = -7;
}
