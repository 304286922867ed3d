package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.cdc.io.j2me.sms.Protocol;

/**
 * SMS billing through the "sms:" stand-in, which refuses unless Protocol.allowSend is set; the
 * intro and the billing code come from the app's descriptor, which every start passes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsTest {

  /**
   * Its stock is 3 only after a paid send.
   */
  static final int ETHER = 2; // the item the messenger sells
  static GameScreenCanvas canvas;

  @BeforeClass
  public static void start() throws Exception {
    canvas = startToTitle();
  }

  @Test
  public void a_unpaidKeepsTheGameOrWithTheResetArgumentEndsAtTheTitle() throws Exception {
    toMessenger();
    talkToMessenger();
    seen("短信发送失败");
    // A failed send leaves billing status 0, no ether, and no mark in saveBuffer.
    assertEquals(0, canvas.mainScreen.billingStatus);
    assertEquals(0, stock(ETHER));
    assertEquals(0, BattleConfig.saveBuffer[0]);
    assertSame("no reset: sendmsg 0 1 keeps the game", canvas.mapView, activeState());

    // Kept to show that the reset replaces the engine.
    GameEngine engine = canvas.mainScreen;
    // The second argument 0 makes a failed send end the game; event 5 passes 1 and keeps it.
    script(new String[] {"sendmsg", "0", "0"});
    closeBox("发送短信失败,无法继续游戏");
    assertEquals(0, engine.billingStatus);
    assertEquals(0, BattleConfig.saveBuffer[0]);
    waitUntil(() -> activeState() == canvas.menuScreen, 15000);
    assertNotSame("reset builds a new engine", engine, canvas.mainScreen);
  }

  @Test
  public void b_paidIsMarkedOnceAndTheStoredMarkIsReadBackAsAtStart() throws Exception {
    toMessenger();
    Protocol.allowSend = true;
    // The finally resets allowSend, so a failed assertion cannot leave later sends paid.
    try {
      talkToMessenger();
      seen("购买成功");
    } finally {
      Protocol.allowSend = false;
    }
    assertEquals(1, canvas.mainScreen.billingStatus);
    assertEquals("number of SMS-Billing-Code0", "10661234", BattleConfig.decodedValue);
    assertEquals("魔水x3", BattleConfig.decodedName);
    assertEquals(3, stock(ETHER));
    // The paid mark is also written to the record "sms".
    assertEquals(1, record("sms")[0]);

    // The marks in memory are lost; the read GameEngine.loadSettings runs at start brings them back.
    Arrays.fill(BattleConfig.saveBuffer, (byte) 0);
    BattleConfig.syncMessageRecord(false);
    assertEquals(1, BattleConfig.saveBuffer[0]);
    talkToMessenger();
    seen("已经购买过了");
    // Status 3 means already bought; no second ether is given.
    assertEquals(3, canvas.mainScreen.billingStatus);
    assertEquals("paid once only", 3, stock(ETHER));
  }

  private static void startNewGame() throws Exception {
    newGame();
    closeBox("今天天气真好");
  }

  /** New game, then from (9,12) up to (9,5) and left to (4,5), below the messenger at (4,4). */
  private static void toMessenger() throws Exception {
    startNewGame();
    walkTo(UP, 9, 5);
    walkTo(LEFT, 4, 5);
  }

  /** Bumps into the messenger (event 5): the intro from SMS-Intro0, then "yes" on the choice. */
  private static void talkToMessenger() throws Exception {
    // UP stays held until the intro box shows, which walks the player into the messenger.
    canvas.keyPressed(UP);
    waitUntil(() -> boxText().contains("信使替你发短信买魔水"), 8000);
    canvas.keyReleased(UP);
    closeBox("信使替你发短信买魔水");
    closeBox("发短信购买魔水x3吗");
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
    // At most 8 presses, since a long text can take several pages; the assert reports a box that
    // stays.
    for (int i = 0; i < 8 && boxText().contains(part); i++) {
      key(FIRE);
    }
    assertFalse(part, boxText().contains(part));
  }
}
