package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.io.File;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.cdc.io.j2me.sms.Protocol;

import Engine.Midlet;

/**
 * Job 9: SMS billing through the "sms:" stand-in, which refuses unless Protocol.allowSend is set.
 * The game is started with src/test/resources/sms.jad as app properties (SMS-Intro0 and
 * SMS-Billing-Code0/1), which GameHarness.start does not pass, so this class has its own start.
 */
public class SmsTest {

  static GameScreenCanvas canvas;

  @BeforeClass
  public static void startWithJad() throws Exception {
    final String jad = new File("src/test/resources/sms.jad").getAbsolutePath();
    Thread host = new Thread() {
      public void run() {
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
            "--rms", "memory", "--propertiesjad", jad, GameHarness.class.getName()});
      }
    };
    host.setDaemon(true);
    host.start();
    toTitle();
  }

  @Test
  public void messengerSendsUnpaidThenPaidAndTheMarkOutlivesARestart() throws Exception {
    toMessenger();
    talkToMessenger();
    seen("短信发送失败");
    assertEquals(0, canvas.mainScreen.billingStatus);
    assertEquals(0, ether());
    assertEquals(0, BattleConfig.saveBuffer[0]);
    assertSame("no reset: sendmsg 0 1 keeps the game", canvas.mapView, activeState());

    Protocol.allowSend = true;
    try {
      talkToMessenger();
      seen("购买成功");
    } finally {
      Protocol.allowSend = false;
    }
    assertEquals(1, canvas.mainScreen.billingStatus);
    assertEquals("number of SMS-Billing-Code0", "10661234", BattleConfig.decodedValue);
    assertEquals("魔水x3", BattleConfig.decodedName);
    assertEquals(3, ether());
    assertEquals(1, BattleConfig.saveBuffer[0]);
    assertEquals(1, smsRecord()[0]);

    canvas.restart();
    toTitle();
    assertEquals("the paid mark is in the record store after the restart", 1, smsRecord()[0]);
    toMessenger();
    talkToMessenger();
    seen("已经购买过了");
    assertEquals(3, canvas.mainScreen.billingStatus);
    assertEquals("paid once only", 0, ether());
  }

  @Test
  public void unpaidSendWithResetArgumentShowsFailureTextThenResetsToTitle() throws Exception {
    if (activeState() != canvas.mapView) {
      startNewGame();
    }
    GameEngine engine = canvas.mainScreen;
    engine.runCommands(new String[] {"sendmsg", "1", "0"}, false);
    closeBox("发送短信失败,无法继续游戏");
    assertEquals(0, engine.billingStatus);
    assertEquals(0, BattleConfig.saveBuffer[1]);
    waitUntil(() -> activeState() == canvas.menuScreen, 15000);
    assertNotSame("reset builds a new engine", engine, canvas.mainScreen);
  }

  private static void toTitle() throws Exception {
    waitFor(GameEngine.class, 60000);
    canvas = Midlet.mainScreen;
    waitUntil(() -> activeState() == canvas.menuScreen, 20000);
  }

  /** New game once the title menu has finished loading (a key sent while it loads is dropped). */
  private static void startNewGame() throws Exception {
    waitUntil(() -> !((Boolean) field(canvas.mainScreen, "transitioning")) && !((Boolean) field(canvas, "stopMainTask")), 20000);
    Thread.sleep(200);
    newGame();
    closeBox("今天天气真好");
  }

  /** New game, then from (9,12) up to (9,5) and left to (4,5), below the messenger at (4,4). */
  private static void toMessenger() throws Exception {
    startNewGame();
    walk(UP, 9, 5);
    walk(LEFT, 4, 5);
  }

  /** Bumps into the messenger (event 5): the intro from SMS-Intro0, then "yes" on the choice. */
  private static void talkToMessenger() throws Exception {
    canvas.keyPressed(UP);
    waitUntil(() -> boxText().contains("信使替你发短信买魔水"), 8000);
    canvas.keyReleased(UP);
    closeBox("信使替你发短信买魔水");
    closeBox("发短信购买魔水x3吗");
  }

  private static void walk(int code, final int x, final int y) throws Exception {
    canvas.keyPressed(code);
    waitUntil(() -> player().posX == x && player().posY == y, 8000);
    canvas.keyReleased(code);
    waitUntil(() -> player().offsetX == x * BattleConfig.tileSize && player().offsetY == y * BattleConfig.tileSize, 3000);
    Thread.sleep(200);
  }

  private static Sprite player() {
    return canvas.mapView.findSprite(0);
  }

  private static String boxText() throws Exception {
    MessageBox box = canvas.mainScreen.dialogBox;
    return box.isClosed() ? "" : String.valueOf(field(box, "text"));
  }

  /** Waits for a box with the text (an info box closes by itself). */
  private static void seen(final String part) throws Exception {
    waitUntil(() -> boxText().contains(part), 8000);
    waitUntil(() -> canvas.mainScreen.dialogBox.isClosed(), 8000);
  }

  /** Waits for a box with the text and presses FIRE until it is gone. */
  private static void closeBox(final String part) throws Exception {
    waitUntil(() -> boxText().contains(part), 8000);
    for (int i = 0; i < 8 && boxText().contains(part); i++) {
      key(FIRE);
    }
    assertFalse(part, boxText().contains(part));
  }

  private static int ether() throws Exception {
    return ((byte[]) field(ResourceCache.class, "stock"))[2];
  }

  private static byte[] smsRecord() throws Exception {
    RecordStore store = RecordStore.openRecordStore("sms", false);
    byte[] data = store.getRecord(1);
    store.closeRecordStore();
    return data;
  }
}
