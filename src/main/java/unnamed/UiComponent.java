/*
 * Base for each screen the canvas hosts; every hook does nothing by default. The canvas calls
 * onLoad on its own thread, onUpdate each tick, paintContent for normal frames and paintPart while
 * loading or frozen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 画面抽象クラス　キャンバス画面からゲーム画面まで
 */
public abstract class UiComponent {

  public void paintContent(Graphics g) {
  }

  /**
   * ASCII and ideographic spaces draw nothing; other chars use anchor 20, TOP | LEFT.
   */
  public static final void drawGlyph(Graphics g, char codePoint, int baseX, int baseY) {
	switch (codePoint) {
	  case ' ':
	  case '　': return ;
	  default:
		g.drawChar(codePoint, baseX, baseY, 20);
		return ;
	}
  }

  /**
   * キーコードからゲームアクションを取得する
   */
  public final int gameAction(int key)                    { return this.owner.getGameAction(key); }

  public void onLoad()                                    {}
  public void onUnload()                                  {}
  public void onUpdate()                                  {}
  public void onKeyPressed(int keyCode)                   {}
  public void onKeyReleased(int keyCode)                  {}
  public void onShowNotify()                              {}
  public void onHideNotify()                              {}


  public boolean paintPart(Graphics g) {return false;}      // 部分描画。描画した場合はtrue
  public boolean paintList(Graphics g, Vector list) {return false;}
  public boolean paintItem(Graphics g, int i, Object item, int x, int y) {return false;}
  public boolean paintText(Graphics g, String str) {return false;}

  public GameScreenCanvas owner;
  /**
   * -1 until addScreen sets it to the screen's slot.
   */
  public byte index = -1; // UI's Index.
}
