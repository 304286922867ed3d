/*
 * Shows one of two help texts from a bundled resource in a framed, scrollable panel, with a back
 * button in the bottom-right corner. onLoad loads the button image and both texts, then show wraps
 * the chosen text with layout, and lays it out again narrower when a scroll bar is needed. Wrapped
 * lines are kept as start/end offset pairs, and firstLine picks the top visible line, which key
 * presses move one line at a time. paintContent draws the frame, the visible lines, the optional
 * scroll bar and the button on each paint, and onUnload drops the loaded data.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HelpScreen extends UiComponent {
    public int scrollBarWidth;
    /**
     * Height of the whole bar, written by drawScrollBar just before it calls drawThumb, which
     * reads it to size the track.
     */
    private int trackHeight;
    /**
     * Height reserved at each end of the bar for its arrow; the thumb track lies between these two
     * zones.
     */
    public int barPadding;
    private int arrowWidth;
    private int arrowHeight;
    private String text;
    private int textColor;
    private int textX;
    public int textY;
    private int textWidth;
    /**
     * Widest wrapped line in pixels, used to center the text block when alignment bit 0x1 is set;
     * layout clamps it to textWidth.
     */
    private int maxLineWidth;
    public int visibleHeight;
    private boolean hasScrollbar;
    /**
     * Top margin that centers the block of lines vertically inside visibleHeight.
     */
    private int textOffsetY;
    /**
     * Bit 0x1 centers lines horizontally; bit 0x2 makes vertical centering use the real line count
     * when the text is shorter than a page.
     */
    private int alignFlags;
    private int lineSpacing;
    /**
     * Index of the top visible line; scroll keeps it between 0 and lineCount minus linesPerPage.
     */
    private int firstLine;
    private int lineCount;
    public int linesPerPage;
    /**
     * Pairs of character offsets into text, start then end, so wrapped line i spans entries 2i and
     * 2i+1.
     */
    private int[] lineOffsets;
    public String firstHelpText;
    public String secondHelpText;
    private int buttonHeight;
    private int buttonWidth;
    private Image buttonImage;
    /**
     * Chooses which of the two help texts onLoad shows, so it must be set before the screen loads.
     */
    public boolean showFirstText;

    public HelpScreen() {
        this.scrollBarWidth = 8;
        this.barPadding = 7;
        // Arrow sizes are derived once here from the bar sizes, giving 6 by 5 pixels; changing
        // scrollBarWidth or barPadding later does not resize the arrows.
        this.arrowWidth = this.scrollBarWidth - 2;
        this.arrowHeight = this.barPadding - 2;
        this.text = null;
        this.hasScrollbar = false;
        this.textOffsetY = 0;
        this.alignFlags = 0;
        this.linesPerPage = 0;
        this.lineOffsets = null;
    }

    @Override
    public final void onLoad() {
        // Paired with setRamMode(false) in onUnload.
        this.owner.setRamMode(true);
        try {
            this.buttonImage = Image.createImage("/c.png");
            this.buttonHeight = this.buttonImage.getHeight();
            this.buttonWidth = this.buttonImage.getWidth();
        }
        catch (Exception ex) {
            System.out.println("err:" + ex);
            // Without the image the button is painted by hand at an assumed 40 by 20 size, and
            // that height also shrinks the text area.
            this.buttonHeight = 20;
            this.buttonWidth = 40;
        }
        try {
            // The resource holds two strings in DataOutputStream UTF format, read in order; if
            // reading fails, any text not yet read stays null.
            final InputStream in = this.getClass().getResourceAsStream("/help.bin");
            final DataInputStream dis = new DataInputStream(in);
            this.firstHelpText = dis.readUTF();
            this.secondHelpText = dis.readUTF();
            dis.close();
        }
        catch (Exception ex2) {
            System.out.println("help:" + ex2);
        }
        if (this.showFirstText) {
            // The text area spans the panel width and stops above the button, so a 20 pixel button
            // leaves 295 pixels. Flags 6 leave bit 0x1 clear, so lines are left aligned.
            this.show(this.firstHelpText, 0, 2, 239, 315 - this.buttonHeight, 1, 16777215, 6, true);
        }
        else {
            this.show(this.secondHelpText, 0, 2, 239, 315 - this.buttonHeight, 1, 16777215, 6, true);
        }
    }

    /**
     * Moves the view one line; moving down stops once the last line is on screen, and both
     * directions do nothing when the text fits on one page.
     */
    private void scroll(final boolean up) {
        if (up) {
            if (this.firstLine > 0) {
                --this.firstLine;
            }
        }
        else if (this.firstLine + this.linesPerPage < this.lineCount) {
            ++this.firstLine;
        }
    }

    @Override
    public final void onUnload() {
        this.buttonImage = null;
        this.firstHelpText = null;
        this.secondHelpText = null;
        this.owner.setRamMode(false);
    }

    @Override
    public final void paintContent(final Graphics g) {
        // drawFrame also draws the text, which narrows the clip, so the clip is reset to the full
        // screen before the button is drawn.
        this.drawFrame(g);
        g.setClip(0, 0, 240, 320);
        if (this.buttonImage != null) {
            // Anchor 20 is TOP|LEFT, so the image sits flush with the bottom edge and one pixel in
            // from the right.
            g.drawImage(this.buttonImage, 240 - this.buttonImage.getWidth() - 1, 320 - this.buttonImage.getHeight(), 20);
        }
        else {
            g.setColor(255, 255, 255);
            // Fallback button: a white outline, a black inside one pixel smaller on each side, and
            // a white text label.
            g.drawRect(240 - this.buttonWidth - 1, 320 - this.buttonHeight - 2, this.buttonWidth, this.buttonHeight);
            g.setColor(0);
            g.fillRect(240 - this.buttonWidth, 320 - this.buttonHeight - 1, this.buttonWidth - 2, this.buttonHeight - 2);
            g.setColor(255, 255, 255);
            g.drawString("返回", 240 - this.buttonWidth + 1, 320 - this.buttonHeight, 20);
        }
    }

    @Override
    public final void onKeyPressed(final int key) {
        int direction;
        // Action 1 scrolls up a line, 6 scrolls down, and -7 returns to the main screen; other
        // keys are ignored.
        if ((direction = this.gameAction(key)) == 1) {
            this.scroll(true);
        }
        else if (direction == 6) {
            this.scroll(false);
        }
        else if (direction == -7) {
            this.owner.showScreen(this.owner.mainScreen);
        }
    }

    private void drawFrame(final Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(10526975);
        g.fillRoundRect(0, 0, 239, 319, 5, 5);
        g.setColor(16777215);
        g.drawRoundRect(0, 0, 239, 319, 5, 5);
        this.drawText(g);
    }

    private void drawText(final Graphics g) {
        // Clipping to the text area keeps any part of a line past the visible height from being
        // drawn.
        g.setClip(this.textX, this.textY, this.textWidth, this.visibleHeight);
        g.setFont(GameScreenCanvas.uiFont);
        g.setColor(this.textColor);
        int y = this.textY + this.textOffsetY;
        // Left-aligned text starts at a fixed 5 pixels rather than at textX; centered text places
        // the maxLineWidth block in the middle of textWidth.
        int x = 5;
        if ((this.alignFlags & 0x1) != 0x0) {
            x = this.textX + (this.textWidth - this.maxLineWidth) / 2;
        }
        // Only lines from firstLine up to one page further are drawn, each 18 pixels plus
        // lineSpacing below the one before.
        for (int line = this.firstLine; line < this.firstLine + this.linesPerPage && line < this.lineCount; ++line) {
            final String lineText = this.text.substring(this.lineOffsets[line * 2], this.lineOffsets[line * 2 + 1]);
            final int width = GameScreenCanvas.uiFont.stringWidth(lineText);
            // In centered mode each line is shifted by half the gap between its own width and
            // maxLineWidth.
            g.drawString(lineText, x + (((this.alignFlags & 0x1) != 0x0) ? ((this.maxLineWidth - width) / 2) : 0), y, 20);
            y += 18 + this.lineSpacing;
        }
        if (this.hasScrollbar && this.lineCount > 0) {
            // The bar's left edge falls at textX + textWidth - 1, beside the narrowed text.
            // Position and size go in as percentages: with 30 lines, 15 per page and firstLine 5,
            // thumbPos is 5 * 100 / 30 + 1 = 17 and thumbSize is 15 * 100 / 30 = 50.
            this.drawScrollBar(g, this.textX + this.textWidth + this.scrollBarWidth - 1, this.textY, this.visibleHeight, this.firstLine * 100 / this.lineCount + 1, this.linesPerPage * 100 / this.lineCount);
        }
    }

    /**
     * Draws the track, the two end arrows, the thumb, then the outline and dividers, and restores
     * the caller's color at the end.
     */
    private void drawScrollBar(final Graphics g, final int x, final int y, final int width, final int thumbPos, final int thumbSize) {
        final int left = x - this.scrollBarWidth;
        // Stored so drawThumb, called below, sizes the track from the same height.
        this.trackHeight = width;
        // The clip is widened because the bar lies mostly outside the text clip set in drawText.
        g.setClip(0, 0, 240, 320);
        final int mc = g.getColor();
        g.setColor(BattleConfig.lowByte(BattleConfig.scrollTrackColor), BattleConfig.midByte(BattleConfig.scrollTrackColor), BattleConfig.highByte(BattleConfig.scrollTrackColor));
        g.fillRect(left, y, this.scrollBarWidth, width);
        g.setColor(BattleConfig.lowByte(BattleConfig.scrollArrowColor), BattleConfig.midByte(BattleConfig.scrollArrowColor), BattleConfig.highByte(BattleConfig.scrollArrowColor));
        final int arrowCenterX = left + this.scrollBarWidth / 2;
        BattleConfig.drawSlash(g, arrowCenterX, y + 2, this.arrowWidth, this.arrowHeight, 1);
        BattleConfig.drawSlash(g, arrowCenterX, y + this.trackHeight - 2, this.arrowWidth, this.arrowHeight, 2);
        this.drawThumb(g, left, y, thumbPos, thumbSize);
        g.setColor(BattleConfig.lowByte(BattleConfig.scrollTrackColor), BattleConfig.midByte(BattleConfig.scrollTrackColor), BattleConfig.highByte(BattleConfig.scrollTrackColor));
        g.drawRect(left, y, this.scrollBarWidth, width);
        // Two lines just inside the arrow zones separate the arrows from the thumb track.
        g.drawLine(left, y + this.barPadding + 1, left + this.scrollBarWidth, y + this.barPadding + 1);
        g.drawLine(left, y + this.trackHeight - this.barPadding - 1, left + this.scrollBarWidth, y + this.trackHeight - this.barPadding - 1);
        g.setColor(mc);
    }

    private void drawThumb(final Graphics g, final int x, final int y, final int thumbPos, final int thumbSize) {
        final int mc = g.getColor();
        final int trackTop = y + this.barPadding;
        final int trackBottom = y + this.trackHeight - this.barPadding;
        // The thumb sits at least one pixel below the top arrow zone. Example with a 295 pixel
        // bar: the track is 295 - 14 = 281 pixels, so thumbPos 17 places the thumb 17 * 281 / 100
        // = 47 pixels down and thumbSize 50 makes it 140 high.
        int thumbTop = trackTop + Math.max(1, thumbPos * (trackBottom - trackTop) / 100);
        int thumbHeight = thumbSize * (trackBottom - trackTop) / 100;
        // A thumb that rounds to zero height is drawn 2 pixels high; one taller than the track is
        // cut to the track.
        if (thumbHeight == 0) {
            thumbHeight = 2;
        }
        else if (thumbHeight > trackBottom - trackTop) {
            thumbHeight = trackBottom - trackTop;
        }
        g.setColor(BattleConfig.lowByte(BattleConfig.scrollThumbColor), BattleConfig.midByte(BattleConfig.scrollThumbColor), BattleConfig.highByte(BattleConfig.scrollThumbColor));
        g.fillRect(x + 1, thumbTop, this.scrollBarWidth - 1, thumbHeight);
        g.setColor(mc);
    }

    /**
     * Wraps text to width using the UI font's per-character widths and fills the fields read by
     * drawText; each call resets firstLine to 0.
     */
    private void layout(final String text, final int x, final int y, final int width, final int height, final int lineSpacing, final int color, final int flags) {
        final int lineHeight = 18;
        this.text = text;
        this.textColor = color;
        this.textX = x;
        this.textY = y;
        this.textWidth = width;
        this.maxLineWidth = 0;
        this.visibleHeight = height;
        this.alignFlags = flags;
        this.lineCount = 0;
        this.firstLine = 0;
        this.lineSpacing = lineSpacing;
        // Integer division drops any partial line; 295 pixels with spacing 1 gives 295 / 19 = 15
        // lines.
        this.linesPerPage = height / (lineHeight + lineSpacing);
        // Wrapped lines are recorded as (start, end) offset pairs into the text
        final ByteArrayOutputStream auxData = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(auxData);
        int pos = 0;
        int currentWidth = 0;
        int lineStart = 0;
        try {
            while (pos < text.length()) {
                final int charWidth = GameScreenCanvas.uiFont.charWidth(text.charAt(pos));
                final char ch;
                final boolean isNewline = (ch = text.charAt(pos)) == '\n' || ch == '\r';
                currentWidth += charWidth;
                // A character wider than textWidth by itself still breaks here and is put on a line
                // of its own.
                if (currentWidth > this.textWidth || isNewline) {
                    // Each break writes the start offset here and the end offset in one of the two
                    // branches below.
                    dos.writeInt(lineStart);
                    if (isNewline) {
                        // A newline ends the line before itself and belongs to neither line; a
                        // mixed pair such as \r\n or \n\r is skipped as one break, while two equal
                        // characters in a row produce an empty line.
                        dos.writeInt(pos);
                        if (++pos < text.length()) {
                            final char nextCh = text.charAt(pos);
                            if (ch != nextCh && (nextCh == '\r' || nextCh == '\n')) {
                                ++pos;
                            }
                        }
                    }
                    else {
                        // The character that did not fit is not counted and pos stays on it, so it
                        // starts the next line. Example: width 20 with 8 pixel characters, the
                        // third reaches 24 and moves down, leaving a 16 pixel line.
                        currentWidth -= charWidth;
                        if (pos == lineStart) {
                            ++pos;
                        }
                        dos.writeInt(pos);
                    }
                    if (currentWidth > this.maxLineWidth) {
                        this.maxLineWidth = currentWidth;
                    }
                    currentWidth = 0;
                    lineStart = pos;
                }
                else {
                    ++pos;
                }
            }
            // The unfinished last line is added only if it has width, so text ending in a newline
            // adds no empty trailing line. A null text throws inside this try and is swallowed,
            // leaving zero lines.
            if (currentWidth > 0) {
                dos.writeInt(lineStart);
                dos.writeInt(text.length());
            }
        }
        catch (Exception ex) {}
        final byte[] lineData = auxData.toByteArray();
        // The offsets are read back from the byte stream, four bytes per int; lineCount is half
        // the number of ints.
        this.lineOffsets = new int[lineData.length / 4];
        final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(lineData));
        try {
            for (int i = 0; i < lineData.length / 4; ++i) {
                this.lineOffsets[i] = dis.readInt();
            }
            this.lineCount = this.lineOffsets.length / 2;
        }
        catch (Exception ex2) {
            this.lineOffsets = null;
        }
        int displayedLines = this.linesPerPage;
        // With bit 0x2, a short text is centered by its own height rather than a full page's.
        if ((flags & 0x2) != 0x0 && displayedLines > this.lineCount) {
            displayedLines = this.lineCount;
        }
        // The block height counts one lineSpacing too many, so it is added back. Example: 295
        // high, spacing 1, 15 lines gives (295 - 285 + 1) / 2 = 5.
        this.textOffsetY = (height - displayedLines * (lineHeight + lineSpacing) + lineSpacing) / 2;
        // With no measured line, or a single character wider than the area, the centering width
        // falls back to the whole text width.
        if (this.maxLineWidth == 0 || this.maxLineWidth > this.textWidth) {
            this.maxLineWidth = this.textWidth;
        }
    }

    /**
     * Lays the text out across the full width first; only when autoScroll is set and the lines
     * exceed one page does it turn on the scroll bar and lay out again with the width reduced by
     * scrollBarWidth, since narrower lines can wrap differently.
     */
    private void show(final String text, final int x, final int y, final int width, final int height, final int lineSpacing, final int color, final int flags, final boolean autoScroll) {
        // Reset here because a previous show may have left it set.
        this.hasScrollbar = false;
        this.layout(text, x, y, width, height, lineSpacing, color, flags);
        if (autoScroll && this.linesPerPage < this.lineCount) {
            this.hasScrollbar = true;
            this.layout(text, x, y, width - this.scrollBarWidth, height, lineSpacing, color, flags);
        }
    }
}
