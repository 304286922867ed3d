/*
 * Dialog box that reveals a message one character per paint, wraps it into pages of rowCount rows,
 * and can show a speaker name, a head sprite and '|'-separated choices. open() raises
 * game.blockLevel, and game.pendingSignal unless modal, and update() lowers them again when the
 * box closes, so the two must pair up. paint() both draws and advances the reveal count.
 * advanceText() repeats paint's layout without drawing, so a confirm press can jump to the end of
 * the page. Centered boxes show all text at once and close after autoAdvanceTicks updates; the
 * others close after a confirm press on the last page.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 信息窗口(对话框): 可以显示头像和选项, 可以滚动多行
 */
public final class MessageBox {
	public GameEngine game;
	public int boxX, boxY; // box top left
	public int customX, customY, customWidth, customRows; // pos, line limit and rows when customPosition is used
	public boolean modal, customPosition;
	private boolean centered, framed, typing, active;
	/**
	 * charsShown counts revealed characters, escape codes included. Characters before skipIndex
	 * belong to earlier pages and are not drawn.
	 */
	private int skipIndex, charsShown, selectedChoice, choiceCount;
	private int autoAdvanceTicks, waitTicks; // ticks before a centered box closes, ticks waited
	/**
	 * indent is set only for two-line centered text. A positive value is the narrower second
	 * line's width, used when wrapping; a negative value is the first line's width, negated, used
	 * for the start position.
	 */
	private int tick, indent, boxWidth, boxHeight;
	private int headType; // 0: draw the speaker's head
	private String speaker, text, choices; // displayed name, text, options separated by '|'
	private SpriteSheet pointer; // choice arrow
	private byte lineCount, rowCount; // line count(centered only), rows to show

	public MessageBox(GameEngine gameviewer) {
		headType = -1;
		lineCount = 1;
		indent = 0;
		customRows = -1;
		customX = -1;
		customY = -1;
		customWidth = -1;
		game = gameviewer;
		customPosition = false;
		modal = false;
		rowCount = 3;
		autoAdvanceTicks = BattleConfig.messageWait;
	}

	public final boolean isClosed() {
		if (!active) {
			return true;
		}
		return false;
	}

	public final void open(String name, int headType, String text, String choices, boolean centered, boolean framed, int autoAdvanceTicks) {
		// A second open while the box is up is ignored, so the game counters are not raised twice.
		if (active) {
			return;
		}
		if (!modal) {
			game.pendingSignal++;
		}
		game.blockLevel++;
		this.headType = headType;
		this.framed = framed;
		speaker = name;
		this.text = text;
		this.choices = choices;
		this.centered = centered;
		lineCount = 1;
		if (centered) {
			int i;
			for (i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				// Only the first "\n" escape is counted, so lineCount is at most 2.
				if (c == '\\' && text.charAt(i + 1) == 'n') {
					lineCount++;
					break;
				}
			}
			if (lineCount > 1) {
				int j = BattleConfig.measureText(text.substring(i + 2, text.length()));
				indent = BattleConfig.measureText(text.substring(0, i));
				indent = (j < indent) ? j : (-indent);
			}
		}
		// 0 selects the default wait from BattleConfig.messageWait.
		this.autoAdvanceTicks = (autoAdvanceTicks == 0) ? BattleConfig.messageWait : autoAdvanceTicks;
		typing = true;
		active = true;
		waitTicks = 0;
		charsShown = skipIndex = 0;
		if (choices != null) {
			pointer = ResourceCache.get("system_9");
		}
		if (centered) {
			boxWidth = BattleConfig.measureText(text) + 5;
			boxHeight = 18 * lineCount + 6;
			boxX = (240 - boxWidth) / 2;
			boxY = (320 - boxHeight) / 2;
			// Everything is revealed at once. The first paint then clears typing, and update
			// starts counting waitTicks.
			charsShown = text.length();
		}
		else {
			boxWidth = 239;

			// layout and position
			if (!customPosition) {
				rowCount = 3;
			}
			else {
				rowCount = (byte) ((customRows > 0) ? customRows : BattleConfig.messageRows);
			}
			boxHeight = 18 * rowCount + 10;
			boxX = 0;
			if (!customPosition) {
				// With the default 3 rows, boxHeight is 64 and the box sits at y 255, just above
				// the bottom edge.
				boxY = 320 - boxHeight - 1;
			}
			else {
				boxX = (customX > 0) ? customX : BattleConfig.messageX;
				boxY = (customY > 0) ? customY : BattleConfig.messageY;
			}
		}

		// if has choices?
		if (choices != null) {
			// One choice, plus one for each '|'.
			choiceCount = 1;
			selectedChoice = 0;
			for (int k = 0; k < choices.length(); k++) {
				char option = choices.charAt(k);
				if (option == '|') {
					choiceCount++;
					// Counting stops as soon as the count passes 4, leaving choiceCount at 5.
					if (choiceCount > 4) {
						return;
					}
				}
			}
		}
	}

	public final void update() // update
	{
		if (!active) {
			return;
		}
		// Confirm during typing fast-forwards the page by calling advanceText until it reports no
		// more room or the end of the text.
		if (typing && !centered && choices == null && (BattleManager.isPressed(4, false) || BattleManager.isPressed(5, false))) {
			BattleManager.consume();
			for (; advanceText(); );
			// When the text end is reached, this undoes one step, because the next paint adds one
			// while typing is still set.
			charsShown--;
			return;
		}
		if (!typing) {
			boolean completed = false;
			if (centered) {
				waitTicks++;
				// Centered boxes close on their own once waitTicks exceeds autoAdvanceTicks.
				if (waitTicks > autoAdvanceTicks) {
					completed = true;
				}
			}
			else {
				if (BattleManager.isPressed(4, false) || BattleManager.isPressed(5, false)) {
					typing = true;
					// The next page starts drawing at the last counted character. If the whole
					// text was shown, the box closes instead.
					skipIndex = charsShown - 1;
					if (charsShown == text.length()) {
						completed = true;
					}
				}
				if (choices != null) {
					if (BattleManager.isPressed(3, true)) {
						// Left and right wrap around. With 3 choices, moving left from 0 gives 2.
						if (--selectedChoice < 0) {
							selectedChoice = choiceCount - 1;
						}
					}
					if (BattleManager.isPressed(1, true)) {
						if (++selectedChoice >= choiceCount) {
							selectedChoice = 0;
						}
					}
				}
				// Input is consumed every update while a non-centered page waits, so keys do not
				// reach the game beneath.
				BattleManager.consume();
			}
			if (completed) {
				if (choices != null) {
					// The chosen index is handed back through game.choiceResult.
					game.choiceResult = selectedChoice;
					pointer = null;
				}
				// These steps mirror open(), releasing the same counters it raised.
				active = false;
				if (!modal) {
					game.pendingSignal--;
				}
				game.blockLevel--;
			}
		}
		else {
			// The auto-close countdown only runs after typing has finished.
			waitTicks = 0;
		}
		tick++;
	}

	public final void paint(Graphics g) {
		if (!active) {
			return;
		}
		g.setClip(0, 0, 240, 320);
		if (framed && !customPosition) {
			BattleConfig.drawPanel(g, boxX, boxY, boxWidth, boxHeight, BattleConfig.panelColors);
		}
		g.setColor(BattleConfig.textColor);

		// drawX, drawY: guide to next char's drawing pos
		int row = 0;
		// A negative indent centres the first of two lines. Otherwise text starts 3 pixels inside
		// the box.
		int drawX = (lineCount > 1 && indent < 0) ? (boxX + ((boxWidth - (-indent)) / 2)) : (boxX + 3);
		int drawY = boxY + 2;
		if (headType == 0) {
			SpriteSheet head = ResourceCache.get("say_head");
			g.setClip(0, 0, 240, 320);
			if (head != null) {
				head.draw(g, drawX, (drawY - head.getFrameHeight()) - 3);
			}
		}
		// The speaker name and full-width colon are drawn only on the first page.
		if (skipIndex == 0 && speaker != null) {
			g.setColor(BattleConfig.highlightColor);
			BattleConfig.drawShadowedText(g, speaker, drawX, drawY + 1);
			int nameEnd = drawX + BattleConfig.measureText(speaker);
			BattleConfig.drawCharacter(g, '\uff1a', nameEnd, drawY + 1, true);
			drawX = nameEnd + BattleConfig.charWidth('\uff1a');
			g.setColor(BattleConfig.textColor);
		}
		for (int pos = 0; pos < charsShown; pos++) {
			char ch = text.charAt(pos);
			if (ch == '\\') {
				// escape codes: \1 white, \b highlight, \c text color, \n new line, \d icon
				char next = text.charAt(pos + 1);
				if (next == '1') {
					g.setColor(255, 255, 255);
				}
				else if (next == 'b') {
					g.setColor(BattleConfig.highlightColor);
				}
				else if (next == 'c') {
					g.setColor(BattleConfig.textColor);
				}
				if (next == 'n' && pos >= skipIndex) {
					// Adding 240 pushes drawX past any limit, so the next drawn character wraps to
					// a new row.
					drawX += 240;
				}
				else if (next == 'd' && pos >= skipIndex) {
					ResourceCache.get("system_12").drawFrame(g, 0, drawX, drawY + 5);
					drawX += 13;
					pos++;
					continue;
				}
				// If the escape's code character lies past the revealed count, the count is
				// extended so the reveal never stops halfway through an escape.
				if (pos >= charsShown - 1) {
					charsShown++;
				}
				pos++;
				if (next != '"') {
					continue;
				}
			}
			if (pos >= skipIndex) {
				int limit = 0;
				if (centered) {
					limit = (boxWidth + boxX) + 3;
				}
				if (customPosition) {
					limit = customWidth > 0 ? customWidth : BattleConfig.messageWrap;
					if (limit == -1) {
						limit = (boxWidth - 6) - 4;
					}
				}
				else if (!centered) {
					limit = (boxWidth - 6) - 4;
				}
				// A row is full when one more 9-pixel step would reach the limit. When all
				// rowCount rows are used, typing stops and the page waits for confirm.
				if (drawX + 9 >= limit) {
					row++;
					if (row >= rowCount) {
						typing = false;
						break;
					}
					drawX = lineCount > 1 && indent > 0 ? (boxX + ((boxWidth - indent) / 2)) : (boxX + 3);
					drawY += 18;
				}
				drawX += BattleConfig.drawCharacter(g, ch, drawX, drawY + 1, true);
			}
		}
		// One character is revealed per paint. Typing clears once the whole text is shown.
		if (typing) {
			if (charsShown < text.length()) {
				charsShown++;
			}
			else {
				typing = false;
			}
		}
		if (!typing && choices != null) {
			// Each choice gets a pointer width plus 3 pixels of padding plus its text width, and
			// the '|' separators' widths are subtracted in the next line.
			int total = choiceCount * (pointer.getFrameWidth() + 3) + BattleConfig.measureText(choices);
			int choiceWidth = total - BattleConfig.measureText("|") * (choiceCount - 1);
			int choiceX = (240 - choiceWidth) / 2;
			if (framed && !customPosition) {
				BattleConfig.drawPanel(g, choiceX, 152, choiceWidth, 22, BattleConfig.panelColors);
			}
			int cursorX = choiceX + (pointer.getFrameWidth() + 1);
			int index = 0;
			for (int pos = 0; pos < choices.length(); pos++) {
				char option = choices.charAt(pos);
				if (option != '|') {
					g.setColor(BattleConfig.textColor);
					BattleConfig.drawCharacter(g, option, cursorX, 155, true);
				}

				// now picture
				if (option == '|') {
					index++;
					cursorX += pointer.getFrameWidth() + 3;
				}
				else {
					if (index == selectedChoice) {
						pointer.draw(g, (cursorX - pointer.getFrameWidth()) + tick % 4 - 2, 155);
						// Setting index to 255 stops it matching selectedChoice, so the pointer is
						// drawn only before the first character of the selected choice.
						index = 255;
					}
					cursorX += BattleConfig.charWidth(option);
				}
			}
		}
	}

	/**
	 * Repeats paint's wrapping without drawing. It returns true while it could reveal one more
	 * character, and false once the page is full or the text has ended.
	 */
	private boolean advanceText() {
		if (!active && choices == null && !centered) {
			return false;
		}
		boolean flag = true;
		int row = 0;
		int drawX = (lineCount > 1 && indent < 0) ? (boxX + ((boxWidth - (-indent)) / 2)) : (boxX + 3);
		if (skipIndex == 0 && speaker != null) {
			drawX += BattleConfig.measureText(speaker);
			drawX += BattleConfig.charWidth('\uff1a');
		}
		for (int pos = 0; pos < charsShown; pos++) {
			char ch = text.charAt(pos);
			if (ch == '\\') {
				char next = text.charAt(pos + 1);
				if (next == 'n' && pos >= skipIndex) {
					drawX += 240;
				}
				else if (next == 'd' && pos >= skipIndex) {
					drawX += 16;
					pos++;
					continue;
				}
				if (pos >= charsShown - 1) {
					charsShown++;
				}
				pos++;
				if (next != '"') {
					continue;
				}
			}
			if (pos >= skipIndex) {
				int limit = 0;
				if (centered) {
					limit = (boxWidth + boxX) + 3;
				}
				if (customPosition) {
					limit = customWidth > 0 ? customWidth : BattleConfig.messageWrap;
					if (limit == -1) {
						limit = (boxWidth - 6) - 4;
					}
				}
				else if (!centered) {
					limit = (boxWidth - 6) - 4;
				}
				if (drawX + 9 >= limit) {
					row++;
					if (row >= rowCount) {
						flag = false;
						break;
					}
					drawX = lineCount > 1 && indent > 0 ? (boxX + ((boxWidth - indent) / 2)) : (boxX + 3);
				}
				drawX += BattleConfig.charWidth(ch);
			}
		}
		if (flag) {
			if (charsShown < text.length()) {
				charsShown++;
			}
			else {
				flag = false;
			}
		}
		return flag;
	}
}
