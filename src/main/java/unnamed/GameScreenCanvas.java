/*
 * Hosts up to ten screens on a full-screen Canvas and drives them from two loops. A Timer task,
 * every 71 ms, builds the screens on its first tick and afterwards updates and repaints the
 * current screen. A thread repaints every 100 ms, but only while repaintPending is set. A screen
 * switch unloads the current screen and runs the next one's onLoad on its own thread; meanwhile
 * painting falls back to paintPart or a loading text and key input is dropped. Hiding pauses the
 * game unless ramMode is on, and a key press resumes it.
 */
package unnamed;

import Engine.Midlet;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 画面表示を受け持つクラス
 */
public final class GameScreenCanvas extends Canvas {

  private byte           secondCounter = 0;
  
  /**
   * Code of the key held, 0 when none; keyPressed ignores presses while it is set, so one key is
   * delivered until its release.
   */
  private int            keys           = 0;
  /**
   * -1 when no switch is pending; an id stored here is switched to on the next tick, and until
   * then paint and the key handlers treat the canvas as in transition.
   */
  private byte           nextScreenId   = -1;
  private long           lastMillis     = 0;
  /**
   * Ticks counted since lastSec was last reset.
   */
  private long           secTimer       = 0;
  private long           lastSec        = 0;
  /**
   * Slot table; a registered screen's index equals its slot, and showScreen finds screens by that
   * index.
   */
  private UiComponent[]  screens        = new UiComponent[10];
  /**
   * When set it is updated, painted and given keys before currentScreen.
   */
  private UiComponent    currentOverlay = null;
  private UiComponent    currentScreen  = null;
  /**
   * The screen being loaded, whose paintPart is tried while changing is set.
   */
  private UiComponent    dispScreen     = null;
  // 画面の表示は可能
  private boolean        disp           = true;
  // 画面更新中(この間の画面切替要求は保留される)
  private boolean        changingFlag   = false;
  // 画面の転換中
  private boolean        changing       = false;
  // 画面の再描画申請
  private boolean        repaintPending = false;
  // trueなら非表示時に一時停止しない
  private boolean        ramMode        = false;

  public Midlet          parent;
  
  /* 描画処理１回を原子単位とするためのロック変数 */
  private boolean        drawing        = false;
  // 一時的に何もしない場合はtrue、待機が終了したらfalseに戻す
  private boolean        stopMainTask   = false;
  // 再描画スレッドを動かし続ける間はtrue
  private boolean        running        = true;

  private Timer          timer;

  /**
   * 0 before setup, 1 while initElements runs, 2 running, 3 paused after hideNotify, 4 resumed by
   * a key press.
   */
  private byte           screenState    = 0;
  public AudioPlayer     audio;

  /**
   * Runs inside the first mainTask tick; screens take slots 0 to 3 in the order added, and
   * settings load before the logo screen is shown.
   */
  private void initElements() {
    logoScreen = new LogoSlideshow();
    mainScreen = new GameEngine();
    mainMenuScreen = new MenuScreen();
    helpScreen = new HelpScreen();
    addScreen(logoScreen);
    addScreen(mainScreen);
    addScreen(mainMenuScreen);
    addScreen(helpScreen);
    mainScreen.loadSettings();

    // 1st screen show
    showScreen(logoScreen);
  }

  /**
   * ゲーム画面を作り直して表示し直す
   */
  public final void restart() {
    try {
      // Freezing drops key input and keeps the repaint thread painting, and the sleep gives a
      // paint or tick in progress time to finish.
      setFrozen(true);
      
      // wait for leaving task thread
      Thread.sleep(30);
      
      removeScreen(mainScreen);
      // Cleared so showScreen will not unload the removed screen a second time; the flags are
      // cleared so a half-done switch cannot make showScreen return early.
      currentScreen = null;
      nextScreenId = -1;
      changingFlag = false;
      changing = false;
      dispScreen = null;

      ResourceCache.setMode(false);
      System.gc();
      Thread.sleep(10);

      // addScreen takes the first empty slot, which is the one just freed, so the new engine gets
      // index 1 as the old one had.
      mainScreen = new GameEngine();
      addScreen(mainScreen);
      showScreen(mainScreen);
      
      setFrozen(false);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public GameScreenCanvas(Midlet parent) {
    setFullScreenMode(true);
    for (byte i = 0; i < screens.length; ++i) {
      screens[i] = null;
    }
    currentOverlay = null;

    this.parent = parent;

    screenState = 0;

    drawing = false;

    audio = new AudioPlayer();
  }
  
  /**
   * Puts comp in the first empty slot and links it to this canvas. With all ten slots full, the
   * thrown exception is caught right here, so comp stays unregistered with index -1.
   */
  private void addScreen(UiComponent comp) {
    int i = 0;
    try {
      for (i = 0; i < 10; ++i) {
        if (screens[i] == null) {
          screens[i] = comp;
          screens[i].index = (byte)i;
          screens[i].owner = this;
          break;
        }
      }
      
      if (i >= 10) {
        throw new IndexOutOfBoundsException("UI's Index Error " + i);
      }
    } catch (Exception e) {
    }
  }
  
  private void removeScreen(UiComponent comp) {
    byte id = comp.index;
    try {
      if (id > screens.length) {
        return;
      }
      
      byte wantedIndex = id;
      // 그래서 ID는 기본적으로 Index값이다.
      int i = 0;
      // If no slot matches, i ends at 10, the array read below throws, and the catch turns the
      // call into a no-op.
      for (i = 0; (i < 10)&&(screens[i] == null || screens[i].index != wantedIndex);
           ++i);
      
      if (screens[i] != null) {
        screens[i].onUnload();
        screens[i] = null;
        System.gc();
      }
    } catch (Exception e) {

    }
  }
  
  public final void showScreen(UiComponent comp) {
	  showScreen(comp.index);
  }
  
  /**
   * A request made while a switch runs is dropped, and one made during a tick's update is stored
   * in nextScreenId for the next tick. Otherwise the target becomes dispScreen, and repaintPending
   * is set so the repaint thread draws its loading state. The old screen is unloaded, and the new
   * one loads on its own thread.
   */
  private void showScreen(byte screenId) {
    try {
      if (changing) {
        return ;
      }
      if (changingFlag) {
        nextScreenId = screenId;
        return ;
      }
      
      // 画面切換中にtrue
      changing = true;
      
      int nextScreenIndex = 0, i = 0;
      for (i = 0; i < 10; ++i) {
        if (screens[i] != null && screens[i].index == screenId) {
          nextScreenIndex = i;
          
          // 次の画面
          dispScreen = screens[i];
          repaintPending = true;
          
          // (描画処理が終わるまで待っている)=(repaintを呼んでから完了するまで待機して)
          Thread.sleep(30);
          break;
        }
      }
      // 現在の画面を解放
      if (currentScreen != null) {
        currentScreen.onUnload();
        currentScreen = null;

        System.gc();
      }
      
      if (screens[nextScreenIndex] == null) {
        throw new NullPointerException("UI's ID is Null");
      } else {
        currentScreen = screens[nextScreenIndex];

        // 新しい画面の読み込みは別スレッドで行う
        Thread showDispThread = new Thread() {
          private final GameScreenCanvas sc;
          {this.sc = GameScreenCanvas.this;}

          // changing is cleared only after onLoad returns, so updates, normal painting and keys
          // reach the screen only once it is loaded.
          public final void run() {
            sc.dispScreen = sc.currentScreen;
            sc.currentScreen.onLoad();
            sc.changing = false;
            sc.nextScreenId = -1;
            sc.repaintPending = false;
            sc.dispScreen = null;
          }
        };
        showDispThread.start();
      
        // 押下中のキーをクリア
        this.keys = 0;
      }
    } catch (Exception e) {
    }

    System.gc();
  }

  /**
   * これより先、描画指示があってもpaintPartを送出するのみ
   * @param b boolean, true:描画処理を抑えタイマ指示を抜ける/false:通常状態
   */
  public final void setFrozen(boolean b) {
    if (b) {
      repaintPending = true;
      stopMainTask = true;
    } else {
      repaintPending = false;
      stopMainTask = false;
    }
  }

  public final void startTimers(){
    timer = new Timer();
    // First tick after 1 ms, then every 71 ms; a Thread can be started only once, so this runs
    // once.
    timer.schedule(mainTask,  1, 71);
    repaintThread.start();
  }
  
  /**
   * このクラスで作成したタイマとスレッドを止めて破棄する
   */
  public final void stopTimers(){
    // disp false makes later ticks return at once, and running false ends the repaint loop after
    // its current sleep.
    disp = false;
    timer.cancel();
    timer = null;
    mainTask.cancel();
    mainTask = null;
    running = false;
    repaintThread = null;
    audio.release();
    audio = null;
  }
  
  public final void paint(Graphics g) {
    // スレッド間のロック
    if (drawing) return;
    drawing = true;
    
    try {  
      g.setFont(uiFont);
      
      // Normal drawing needs no pending switch, no load running, a current screen and no freeze;
      // in state 3 a black 240 by 320 screen asks for a key press instead.
      if (nextScreenId == -1 && !changing && 
          currentScreen != null && !stopMainTask) {
        // 通常の描画を行う
        if (screenState == 3) {
          g.setClip(0, 0, 240, 320);
          
          g.setColor(0);
          g.fillRect(0, 0, 240, 320);
          
          g.setColor(255,255,255);
          g.drawString("按任意键继续", 120, 151, Graphics.HCENTER | Graphics.TOP);
        } else {
           currentScreen.paintContent(g);
           
           if(currentOverlay != null) {
             currentOverlay.paintContent(g);
           }
        }
      } else {
          // paintPart is tried in this order, stopping at the first that draws: the current screen
          // only when frozen, then the overlay, then the screen being loaded; if none draws, a
          // loading text is shown.
          if ((stopMainTask && currentScreen != null && currentScreen.paintPart(g))
             || (currentOverlay != null && currentOverlay.paintPart(g))
             || (dispScreen != null && dispScreen.paintPart(g))){
             // 部分描画済み
          } else {
              // Loading str.
              g.setClip(0, 0, 240, 320);
              g.setColor(0);
              g.fillRect(0, 0, 240, 320);
              g.setColor(255, 255, 255);
              g.drawString("读取中...", 120, 151, Graphics.HCENTER | Graphics.TOP);
          }
      }
    } catch(Exception e) {
      
    } finally {
      drawing = false;
    }
  }
  
  public final int getGameAction(int code) {
    int action = 0;
    // Codes -6 and -7 are returned unchanged instead of being mapped by Canvas.
    if (code != -6 && code != -7) {
      action = super.getGameAction(code);
    } else {
      action = code;
    }
    return action;
  }

  // 実機用のキーリスナー
  public final void keyPressed(int code) {   
    try {
      // Presses are dropped while another key is held, with no screen, during a switch, or while
      // frozen.
      if (keys != 0) {
        return ;
      }

      if (currentScreen == null) {
        return ;
      }

      if (changing || nextScreenId != -1) {
        return ;
      }

      if (stopMainTask) {
        return ;
      }

      // Set before the pause check, so the press that ends a pause is also held until released.
      keys = code;
      // In the paused state a press only resumes audio and moves to state 4; no screen sees it.
      if (screenState == 3) {
        audio.resume();
        screenState = 4;
        return ;
      }
      if (currentOverlay != null) {
        currentOverlay.onKeyPressed(code);
      }
      currentScreen.onKeyPressed(code);
    } catch (Exception e) {
    }
  }
  
  // 実機用キーリスナー
  public final void keyReleased(int code) {
    try {
      // Cleared before any check, so a release always unlocks keyPressed, even when the release
      // itself is not delivered.
      keys = 0;

      if (currentScreen == null) {
        return ;
      }

      if (changing || nextScreenId != -1) {
        return ;
      }
      
      if (stopMainTask) {
        return ;
      }

      if (screenState == 3) {
        return ;
      }
      if (currentOverlay != null) {
        currentOverlay.onKeyReleased(code);
      }
      currentScreen.onKeyReleased(code);
    } catch (Exception e) {
    }
  }
  
  // 再描画申請を処理するスレッド
  private Thread repaintThread = new Thread() {
    private final GameScreenCanvas sc;
    {this.sc = GameScreenCanvas.this;}

    public final void run() {
      while (sc.running) {
        try {
          // Repaints only while a load or freeze has set repaintPending, when mainTask does not
          // repaint by itself.
          if (sc.repaintPending) {
            sc.repaint();
            sc.serviceRepaints();
          }
          Thread.sleep(100);
          Thread.yield();
        } catch (Exception e) {
        }
      }
    }
  };
  
  /**
   * Main Loop / Main View Loop;
   */
  public TimerTask mainTask = new TimerTask() {
    private final GameScreenCanvas sc;
    {this.sc = GameScreenCanvas.this;}

    public final void run() {
      try {
          // The first tick builds the screens; state 1 covers the build, and state 2 lets later
          // ticks run.
          if(sc.screenState == 0) {
            sc.screenState = 1;
            sc.initElements();
            sc.screenState = 2;
            return ;
          }
          if(sc.screenState == 2 || sc.screenState == 4 || sc.screenState == 3) {

          } else {
            return ;
          }

          if (!sc.disp) {
            return;
          }
          
          if(sc.drawing) {
            return ;
          }

          // During a load, with no screen, or when paused, the tick only repaints and nothing is
          // updated.
          if (sc.currentScreen == null
              || sc.changing || sc.screenState == 3) {
              sc.repaint();
              sc.serviceRepaints();
          } else {
             // A switch deferred by showScreen runs here and takes the whole tick.
             if (sc.nextScreenId != -1) {
               // 保留中の画面切替を実行
               sc.showScreen(sc.nextScreenId);
               sc.nextScreenId = -1;
               return ;
             } else {
               // 更新中としてロックを掛ける
               sc.changingFlag = true;
               sc.lastMillis = System.currentTimeMillis();
               // パラメータ更新
               sc.refreshCurrentScreen();
               if (!sc.repaintPending) {
                   // リペイント申請
                 sc.repaint();
                 sc.serviceRepaints();
               }
               sc.changingFlag = false;
             }

             sc.secTimer++;
             
             // lastMillis is this update's time; at a 71 ms period, 14 ticks make only 994 ms, so
             // about 15 ticks pass between increments.
             if (sc.lastMillis - sc.lastSec > 1000) {
                // 時刻をセットし直す
                sc.secTimer = 0;
                sc.lastSec = sc.lastMillis;
    
                // 秒カウンタを進める
                sc.secondCounter++;
             }
          }
      } catch (Exception e) {
      }
    }
  };

  /**
   * The overlay updates before the screen; nothing updates while paused.
   */
  private void refreshCurrentScreen() {
    try {
      if (currentScreen == null) {
        return;
      }
      if (screenState == 3) {
        return;
      }
      if(currentOverlay != null) {
        currentOverlay.onUpdate();
      }
      currentScreen.onUpdate();
    } catch (Exception e) {
    }
  }

  public final void hideNotify() {
      // Acts once per hide: disp false stops ticks from updating, and unless ramMode is on, the
      // canvas enters the pause state and pauses audio.
      if(!disp) {
        return ;
      } else {
        disp = false;
        // A key held when the canvas is hidden gets a synthetic release, before the pause, so that
        // screens do not see it stuck down.
        if(keys != 0) {
            keyReleased(keys);
        }
        if(!ramMode){
            screenState = 3;
            if(audio != null){
            	audio.pause();
            }
        }
      }
      if(currentOverlay != null) {
          currentOverlay.onHideNotify();
      }
      if(currentScreen != null) {
          currentScreen.onHideNotify();
      }
  }
  
  public final void showNotify() {
      if(disp) {
        return;
      } else {
        // screenState stays 3, so the pause screen shows until a key press.
        disp = true;
      }
      if (currentOverlay != null) {
        currentOverlay.onShowNotify();
      }
      if (currentScreen != null) {
        currentScreen.onShowNotify();
      }
      keys = 0;
  }

  /**
   * With ramMode on, hiding skips the pause screen and the audio pause, though ticks still stop
   * while disp is false.
   */
  public final void setRamMode(boolean ramMode) {
      if (this.ramMode == ramMode) {
        return;
      }
      this.ramMode = ramMode;
  }

  /**
   * Set on the Graphics at the start of every paint.
   */
  public static final Font uiFont = Font
	.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public MenuScreen menuScreen;
  public MapView mapView;
  public BattleScene battleScene;
  public GameEngine mainScreen;
  public LogoSlideshow logoScreen;
  public MenuScreen mainMenuScreen;
  public ShopScreen shopScreen;
  public InventoryScreen inventoryScreen;
  public HelpScreen helpScreen;
}
