package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 *   滚动 列表选项式 菜单
 */
public class ListMenu {
	// this menu's ui data
	private Vector entries; // the ui's entries(array)
	/**
	 * firstVisible to lastVisible is the window of rows drawn.
	 */
	public int firstVisible; // the first visible item's index(if the list is scrolled, this may != 0)
	public int lastVisible; // the last visible item's index
	public int selected; // current selected item's index
	public int lastIndex; // the last index of current drawing entries(0~lastIndex, draw count=lastIndex+1)
	public int originX, originY; // the draw origin of the menu(x and y)
	private int contentWidth, drawCount, maxTextWidth; // list box width, draw calls, widest label width
	public Object current; // currently selected item(object)
	public boolean dirty, redraw; // dirty: highlight every visible entry; redraw: draw the item's icons before its label
	private int upTicks, downTicks; // repeated key presses counter

	public ListMenu() {
		reset();
	}

	/**
	 * lastIndex -1 forces draw to recompute the window on first use.
	 */
	public final void reset() {
		firstVisible = lastVisible = selected = 0;
		lastIndex = -1;
		downTicks = upTicks = originX = originY = maxTextWidth = drawCount = 0;
		dirty = false;
		redraw = true;
		current = null;
	}

	public final void setEntries(Vector entries) { // set the new entries
		reset();
		this.entries = entries;
		firstVisible = 0;
		// Temporarily the entry count; draw narrows it to the row count once lastIndex changes.
		lastVisible = entries.size();
		for (int i = 0; i < this.entries.size(); i++) {
			Object obj = this.entries.elementAt(i);
			int k = BattleConfig.measureText((obj instanceof Choice) ? ((Choice) obj).label : ((ActionItem) obj).displayName);
			maxTextWidth = k > maxTextWidth ? k : maxTextWidth;
		}
		// 12 pixels padding, with the width capped to 236 so the box fits the 240 wide screen.
		maxTextWidth += 12;
		if (maxTextWidth > 236) {
			maxTextWidth = 236;
		}
		if (this.entries != null && lastVisible > 0) {
			current = this.entries.elementAt(0);
		}
		clampWindow();
	}

	/**
	 * Scrolls the window just enough to contain selected while keeping its span at lastIndex + 1
	 * rows.
	 */
	public final void clampWindow() { // keep firstVisible <= selected <= lastVisible
		if (selected < firstVisible) {
			firstVisible = selected;
			lastVisible = firstVisible + lastIndex;
		}
		if (selected > lastVisible) {
			lastVisible = selected;
			firstVisible = lastVisible - lastIndex;
		}
	}

	// check key pressing for changing current selection and the draw start pos
	// return: current status, 0(nothing), 1(selection changed), 2(user selected), 3(user cancelled)
	public int pollInput() { // user input check and get result
		if (BattleManager.isPressed(0, true)) {
			upTicks++;
			// While held, moves once every three polls: ticks 1, 2, 0, 1 moves on the first and
			// fourth.
			upTicks %= 3;
			if (upTicks == 1) {
				moveCursor(-1);
				return 1;
			}
		}
		else {
			upTicks = 0;
		}
		if (BattleManager.isPressed(2, true)) {
			downTicks++;
			downTicks %= 3;
			if (downTicks == 1) {
				moveCursor(1);
				return 1;
			}
		}
		else {
			downTicks = 0;
		}
		if (BattleManager.isPressed(4, false) || BattleManager.isPressed(5, false)) {
			// Confirm is ignored on an empty list so current never needs an element.
			if (entries.size() > 0) {
				BattleManager.consume();
				return 2;
			}
		}
		if (BattleManager.isPressed(6, false)) {
			BattleManager.consume();
			return 3;
		}
		return 0;
	}

	public final void moveCursor(int direction) { // move up or down
		if (entries == null) {
			return;
		}
		int l;
		if ((l = entries.size()) == 0) {
			return;
		}
		selected += direction;
		// Wraps around: moving up from 0 in 5 entries selects 4.
		selected = (selected + l) % l;
		current = entries.elementAt(selected);
		clampWindow();
	}

	public final void drawScrollBar(Graphics g, int drawX, int drawY, int w, int h) { // scroll arrows and scroll bar
		g.setColor(BattleConfig.lowByte(BattleConfig.cursor), BattleConfig.midByte(BattleConfig.cursor), BattleConfig.highByte(BattleConfig.cursor));
		if (h == -1) {
			// Default height is 20 pixels per visible row.
			h = (lastIndex + 1) * 20;
		}
		if (w == -1) {
			w = contentWidth;
		}
		BattleConfig.drawSlash(g, (drawX + w) - 4, drawY + 2, 8, 8, 1);
		BattleConfig.drawSlash(g, (drawX + w) - 4, (drawY - 1) + h, 8, 8, 2);
		int i = drawX + w;
		int k = drawY + 9;
		int l = h - 16;
		// Thumb height is the track split by entry count; with 100 pixels and 3 entries it is 33,
		// the last adding the 1 remainder.
		int thumb = l / (entries.size() > 0 ? entries.size() : 1);
		g.setColor(BattleConfig.lowByte(BattleConfig.scrollTrackColor), BattleConfig.midByte(BattleConfig.scrollTrackColor), BattleConfig.highByte(BattleConfig.scrollTrackColor));
		g.fillRect(i - 8, k, 9, l);
		g.setColor(BattleConfig.lowByte(BattleConfig.scrollThumbColor), BattleConfig.midByte(BattleConfig.scrollThumbColor), BattleConfig.highByte(BattleConfig.scrollThumbColor));
		g.fillRect(i - 8, k + l / (entries.size() > 0 ? entries.size() : 1) * selected, 9, thumb + l % (entries.size() > 0 ? entries.size() : 1));
	}

	public final void drawLabel(Graphics g, Object obj, String s, int i, int j, int k) { // draw normal text label
		g.setClip(0, 0, 240, 320);
		int l = 0;
		int layout[] = {
			0, 0, 0
		};
		if (k == -1) {
			k = contentWidth;
		}
		if (redraw && (obj instanceof Choice)) {
			layout = BattleConfig.layoutItemLabel(g, i, j, (Choice) obj);
			l = layout[2];
		}
		// Centres assuming 18 pixels per character, after the icon width and a 10 pixel margin.
		int textX = i + (k - l - 10 - (s.length() << 1) * 9) / 2;
		BattleConfig.drawShadowedText(g, s, textX, j);
		// Icons are skipped for one call only when a caller cleared redraw.
		redraw = true;
	}

	public final void drawEntries(UiComponent ui, Graphics g, Vector entries, int originX, int originY, int maxWidth) {
		g.setClip(0, 0, 240, 320);
		if (maxWidth == -1) {
			maxWidth = contentWidth;
		}
		if (entries.size() == 0) {
			g.setColor(BattleConfig.lowByte(BattleConfig.titleColor), BattleConfig.midByte(BattleConfig.titleColor), BattleConfig.highByte(BattleConfig.titleColor));
			String s = "没有物品";
			int l = originX + (maxWidth - (s.length() << 1) * 9) / 2;
			BattleConfig.drawShadowedText(g, s, l, originY + 20);
			return;
		}
		// Rows are 20 pixels apart; j counts rows from the top of the window.
		for (int i = firstVisible, j = 0; i < entries.size() && i <= lastVisible; i++, j++) {
			int k = j * 20;

			// highlight the current selected entry's bg
			if (selected == i || dirty) {
				g.setColor(BattleConfig.borderColor);
				g.fillRect(originX, originY + k + 1, maxWidth - 10, 19);
			}

			g.setColor(BattleConfig.lowByte(BattleConfig.titleColor), BattleConfig.midByte(BattleConfig.titleColor), BattleConfig.highByte(BattleConfig.titleColor));
			Object obj = entries.elementAt(i);
			String s2 = (obj instanceof Choice) ? ((Choice) obj).label : ((ActionItem) obj).displayName;
			String s3 = (obj instanceof Choice) ? ((Choice) obj).description : null;
			g.setClip(0, 0, 240, 320);
			// The component may draw the row itself; only a false return falls back to the default
			// label.
			if (!ui.paintItem(g, i, obj, originX + 3, originY + k + 1)) {
				drawLabel(g, obj, s2, originX, originY + k + 1, maxWidth);
			}

			// draw the selected entry's description
			if (selected == i && s3 != null && s3.length() > 0) {
				g.setClip(0, 0, 240, 320);
				if (!ui.paintText(g, s3)) {
					BattleConfig.drawTitleBar(g, s3);
				}
			}
		}
	}

	// drawCount: rows shown (0: all entries)
	// originX, originY: top left of the list box (-1: centered)
	// contentWidth: at least the widest label; contentHeight: -1 fits drawCount rows
	public final void draw(UiComponent ui, Graphics g, int drawCount, int originX, int originY, int contentWidth, int contentHeight) {
		// Counts calls only.
		this.drawCount++;
		this.contentWidth = contentWidth < maxTextWidth ? maxTextWidth : contentWidth;
		g.setClip(0, 0, 240, 320);

		if (drawCount == 0) {
			drawCount = entries.size();
		}
		if (contentHeight == -1) {
			contentHeight = drawCount * 20;
		}

		// detect if menu bounds are changed, if changed, reset:
		if (lastIndex != drawCount - 1) {
			lastIndex = drawCount - 1;
			firstVisible = 0;
			lastVisible = lastIndex;
			clampWindow();
		}

		// position determination
		this.originX = originX;
		if (originX == -1) {
			this.originX = (240 - this.contentWidth) / 2;
		}
		this.originY = originY;
		if (originY == -1) {
			// Centres vertically in 312 pixels, not the full 320 height.
			this.originY = (312 - contentHeight) / 2;
		}

		if (!ui.paintList(g, entries)) {
			// draw bg
			BattleConfig.drawPanel(g, this.originX - 4, this.originY - 4, this.contentWidth + 8, contentHeight + 8, BattleConfig.panelColors);

			// draw scroll arrows and scroll bar
			drawScrollBar(g, this.originX, this.originY, this.contentWidth, contentHeight);

			// draw items
			drawEntries(ui, g, entries, this.originX, this.originY, this.contentWidth);
		}
		// dirty lasts for a single frame.
		dirty = false;
	}
}
