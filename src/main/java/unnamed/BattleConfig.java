package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Static game settings (most read from /set.prm by GameEngine.loadSettings) and shared helpers:
 * resource streams, text and number drawing, level math, stored settings and SMS billing.
 *
 * Record stores: "sound" holds one record {volume 0..9, mode (0 muted, 1 on)}; "sms" holds one
 * record, the saveBuffer bytes (1 = that SMS index was sent).
 *
 * Data read from resource streams:
 *   string       readUTF.
 *   short list   short n, then n shorts; n = 0 reads as null.
 *   row list     short n, then n rows, each: byte m, then m strings (readUTF); n = 0 reads as
 *                null. A row list is an Object[] of String[]; a sprite script is a row list.
 */
public final class BattleConfig {
    // Settings from /set.prm, in file order.
    public static int[][] levelHpMp = new int[4][2];
    public static int enemyFleeChance;
    public static int fleeChance;
    public static String[] itemCategories = new String[5];
    public static String playerAnim;
    public static int[] panelColors = new int[3];
    public static int textColor;
    public static int highlightColor;
    public static int borderColor;
    public static String magicLabel;
    public static int encounterRange;
    public static int encounterMin;
    public static int cursor;
    public static short menuImageX;
    public static short menuImageY;
    public static short cursorX;
    public static short cursorY;
    public static short cursorStep;
    public static int messageWait;
    public static byte playerHeight = 24;
    public static boolean showPortraits;
    public static byte loadingFrames;
    public static byte iconFrames;
    public static byte itemsPerRow;
    public static int[] sectionColors = new int[5];
    public static int titleColor;
    public static int[] levelStats = new int[12];
    public static int scrollArrowColor;
    public static int scrollTrackColor;
    public static int scrollThumbColor;
    public static int tileSize = 16;
    public static int tileSizeBase = 16;
    public static int levelGapLimit;
    public static Vector levelRewards = new Vector();
    public static String[] labelArray;
    public static int gaugeSegments;
    public static short messageWrap = -1;
    public static short messageRows = 3;
    public static short messageX;
    public static short messageY;
    public static short battleMenuX;
    public static short battleMenuY;
    public static int alphaFades;
    public static int tintAllowed;
    public static int listTargets;
    public static int wapEntry;
    public static boolean descriptionOnTop;

    public static final int cellSize = 3;
    public static final int equipSlotCount = 5;
    public static final int maxPartySize = 3;

    public static int soundVolume = 5;
    public static int savedVolume;

    public static SpriteSheet loadingAnim;
    public static SpriteSheet spriteIcons;
    public static DataInputStream resourceStream;

    public static int[] tintColor = new int[3];
    public static int tintLevel;
    public static int lastTintLevel;
    public static int safeSteps;
    public static byte flagByte;
    public static byte[] saveBuffer = new byte[32];
    public static boolean shadowEnabled;

    public static String decodedName;
    public static String decodedValue;

    private static final Random random = new Random();

    // ---- resources ----

    /**
     * Opens a resource as resourceStream (null when missing). A name without a leading '/' is
     * taken from the root.
     */
    public static void loadResource(String path) {
        // path must not be empty.
        if (path.charAt(0) != '/') path = "/" + path;
        InputStream in = BattleConfig.class.getResourceAsStream(path);
        // Callers must check for null before reading.
        resourceStream = in == null ? null : new DataInputStream(in);
    }

    /** Opens the resource named name followed by n, e.g. "/mapdata" and 3 give "/mapdata3". */
    public static void loadIndexedResource(String name, int n) {
        loadResource(name + n);
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    public static String readString(DataInputStream in) {
        try {
            return in.readUTF();
        } catch (Exception e) {
            return null;
        }
    }

    public static short[] readShorts(DataInputStream in) {
        try {
            int n = in.readShort();
            // A count of 0 or less reads as null, as does a read failure, so callers must handle
            // null.
            if (n <= 0) return null;
            short[] values = new short[n];
            for (int i = 0; i < n; ++i) {
                values[i] = in.readShort();
            }
            return values;
        } catch (Exception e) {
            return null;
        }
    }

    public static Object[] readObjectArray(DataInputStream in) {
        try {
            int n = in.readShort();
            if (n <= 0) return null;
            Object[] rows = new Object[n];
            for (int i = 0; i < n; ++i) {
                // The field count is unsigned, 0 to 255.
                String[] row = new String[in.readUnsignedByte()];
                for (int j = 0; j < row.length; ++j) {
                    row[j] = in.readUTF();
                }
                rows[i] = row;
            }
            return rows;
        } catch (Exception e) {
            return null;
        }
    }

    public static Behavior readSpriteScript(DataInputStream in) {
        Object[] rows = readObjectArray(in);
        if (rows == null) return null;
        return new Behavior(rows);
    }

    /**
     * Splits text into rows on rowSep and each row into fields on colSep, e.g. "1,2/3,4" with
     * '/' and ',' gives {{"1","2"},{"3","4"}}. Empty rows are dropped; empty fields are kept.
     */
    public static Object[] parseNestedRows(String text, char rowSep, char colSep) {
        Vector rows = new Vector();
        int start = 0;
        // The <= lets the text after the last separator form a row. A trailing separator gives an
        // empty row, which is dropped: "1,2/" gives one row.
        while (start <= text.length()) {
            int end = text.indexOf(rowSep, start);
            if (end == -1) end = text.length();
            if (end > start) {
                rows.addElement(splitFields(text.substring(start, end), colSep));
            }
            start = end + 1;
        }
        Object[] result = new Object[rows.size()];
        rows.copyInto(result);
        return result;
    }

    private static String[] splitFields(String row, char sep) {
        // There is one field more than separators, so "a,,b" gives "a", "" and "b".
        int count = 1;
        for (int i = 0; i < row.length(); ++i) {
            if (row.charAt(i) == sep) ++count;
        }
        String[] fields = new String[count];
        int start = 0;
        for (int i = 0; i < count; ++i) {
            int end = row.indexOf(sep, start);
            if (end == -1) end = row.length();
            fields[i] = row.substring(start, end);
            start = end + 1;
        }
        return fields;
    }

    // ---- stored settings ----

    /**
     * save false loads the stored volume and mute mode (mode is then ignored); save true stores
     * soundVolume with mode (0 muted, 1 on). Either way the result is applied to canvas.audio.
     */
    public static void syncSettings(boolean save, GameScreenCanvas canvas, int mode) {
        if (save) {
            writeRecord("sound", new byte[]{(byte) soundVolume, (byte) mode});
        } else {
            byte[] data = readRecord("sound");
            // With no record, sound is on and soundVolume is left as it is.
            mode = 1;
            if (data != null && data.length >= 2) {
                soundVolume = data[0];
                mode = data[1];
            }
        }
        // Volume 0 to 9 becomes 0 to 90 percent.
        canvas.audio.setVolume(soundVolume * 10);
        canvas.audio.setMuted(mode == 0);
    }

    /** save false loads the stored SMS marks into saveBuffer; save true stores saveBuffer. */
    public static void syncMessageRecord(boolean save) {
        if (save) {
            writeRecord("sms", saveBuffer);
            return;
        }
        byte[] data = readRecord("sms");
        if (data != null) {
            // A shorter record fills the front of saveBuffer and the rest keeps its values; a
            // longer one is cut to 32 bytes.
            System.arraycopy(data, 0, saveBuffer, 0, Math.min(data.length, saveBuffer.length));
        }
    }

    private static byte[] readRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            // Only record 1 is used, the id RMS gives the first record added.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // ---- numbers ----

    /** 0 to n - 1; 0 when n is not positive. */
    public static int randomBelow(int n) {
        if (n <= 0) return 0;
        // Shifting out the sign bit keeps the remainder non-negative; nextInt() % n alone could be
        // negative.
        return (random.nextInt() >>> 1) % n;
    }

    public static int sign(int value) {
        return value > 0 ? 1 : (value < 0 ? -1 : 0);
    }

    // A packed colour 0xRRGGBB split for setColor(r, g, b): lowByte is red, midByte green,
    // highByte blue.
    public static int lowByte(int color) {
        return (color >> 16) & 0xFF;
    }

    public static int midByte(int color) {
        return (color >> 8) & 0xFF;
    }

    public static int highByte(int color) {
        return color & 0xFF;
    }

    /** Experience a unit at this level needs for the next one: 10 * (1 + 2 + ... + level). */
    public static int triangularCost(int level) {
        // For example, level 3 gives 3 * 4 / 2 * 10 = 60.
        return level * (level + 1) / 2 * 10;
    }

    /**
     * Experience left to the next level; zero or less means the level is reached. The level tables
     * (levelHpMp) end the levels: at their last level there is no next one.
     */
    public static int computeLimit(ActionItem unit) {
        // With 4 levelHpMp rows, level 3 and above never levels up. Level 2 with 25 experience
        // gives 30 - 25 = 5.
        if (unit.getStat(0, 0) >= levelHpMp.length - 1) return Integer.MAX_VALUE;
        return triangularCost(unit.getStat(0, 0)) - unit.getStat(1, 0);
    }

    // ---- text ----

    public static int charWidth(char c) {
        return GameScreenCanvas.uiFont.charWidth(c);
    }

    public static int measureText(String text) {
        return GameScreenCanvas.uiFont.stringWidth(text);
    }

    /** Draws one character, with a shadow when shadow and shadowEnabled are set; returns its width. */
    public static int drawCharacter(Graphics g, char c, int x, int y, boolean shadow) {
        if (shadow && shadowEnabled) {
            drawShadow(g, c, x, y);
        }
        UiComponent.drawGlyph(g, c, x, y);
        return charWidth(c);
    }

    /** Draws text in the current colour, shadowed when shadowEnabled is set. */
    public static void drawShadowedText(Graphics g, String text, int x, int y) {
        for (int i = 0; i < text.length(); ++i) {
            x += drawCharacter(g, text.charAt(i), x, y, true);
        }
    }

    /** Draws text in the current colour, always with a shadow. */
    public static void drawCharWithShadow(Graphics g, String text, int x, int y) {
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            drawShadow(g, c, x, y);
            UiComponent.drawGlyph(g, c, x, y);
            x += charWidth(c);
        }
    }

    private static void drawShadow(Graphics g, char c, int x, int y) {
        int color = g.getColor();
        g.setColor(0);
        UiComponent.drawGlyph(g, c, x + 1, y + 1);
        g.setColor(color);
    }

    /**
     * Draws value with the digit sheet sheetName (frames 0-9 are the digits, frame 10 a sign),
     * right-aligned so the last digit ends at x, or starting at x when leftAligned. withSign puts
     * frame 10 before the digits. Negative values are drawn without their sign.
     */
    public static void drawNumber(Graphics g, String sheetName, int x, int y, int value, boolean withSign, boolean leftAligned) {
        SpriteSheet digits = ResourceCache.get(sheetName);
        if (digits == null) return;
        String text = String.valueOf(Math.abs(value));
        int w = digits.getFrameWidth();
        int count = text.length() + (withSign ? 1 : 0);
        // Right-aligned text starts count * w left of x. For example, 123 with 6-pixel digits
        // starts at x - 18.
        int drawX = leftAligned ? x : x - count * w;
        if (withSign) {
            digits.drawFrame(g, 10, drawX, y);
            drawX += w;
        }
        for (int i = 0; i < text.length(); ++i) {
            // Subtracting '0' turns a digit character into its frame 0 to 9.
            digits.drawFrame(g, text.charAt(i) - '0', drawX, y);
            drawX += w;
        }
    }

    // ---- drawing ----

    /** A window: colors[0] fill, colors[1] outer frame, colors[2] inner frame. */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, int[] colors) {
        // The clip is reset to the full 240x320 screen so that an earlier clip cannot cut the
        // panel.
        g.setClip(0, 0, 240, 320);
        g.setColor(colors[0]);
        g.fillRect(x, y, w, h);
        g.setColor(colors[1]);
        // w - 1 makes the outline exactly w pixels wide.
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(colors[2]);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /**
     * A filled arrow in the current colour, w wide and h tall, with its tip at (centerX, y):
     * direction 1 points up, 2 down.
     */
    public static void drawSlash(Graphics g, int centerX, int y, int w, int h, int direction) {
        int baseY = direction == 1 ? y + h : y - h;
        g.fillTriangle(centerX, y, centerX - w / 2, baseY, centerX + w / 2, baseY);
    }

    /** The one-line bar at the bottom of the screen that shows a description. */
    public static void drawTitleBar(Graphics g, String text) {
        drawPanel(g, 0, 296, 240, 24, panelColors);
        g.setColor(textColor);
        drawShadowedText(g, text, 5, 299);
    }

    /** Draws the w x h part of img at (srcX, srcY) to (x, y). */
    public static void drawClippedImage(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h) {
        g.setClip(x, y, w, h);
        // Anchor 20 is TOP | LEFT; offsetting by srcX and srcY puts the wanted part inside the
        // clip.
        g.drawImage(img, x - srcX, y - srcY, 20);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Covers the rectangle with the current colour at level tenths of full strength (0-10). The
     * colour is drawn as a see-through image band repeated down the rectangle.
     */
    public static void fillAlphaPolygon(Graphics g, int x, int y, int w, int h, int level) {
        if (level <= 0 || w <= 0 || h <= 0) return;
        // Level 5 gives alpha 127.
        int alpha = level >= 10 ? 0xFF : level * 0xFF / 10;
        int argb = (alpha << 24) | (g.getColor() & 0xFFFFFF);
        // The band is at most 16 rows, which keeps the pixel array at w * 16. The last band is cut
        // by the clip.
        int bandH = h < 16 ? h : 16;
        int[] rgb = new int[w * bandH];
        for (int i = 0; i < rgb.length; ++i) {
            rgb[i] = argb;
        }
        Image band = Image.createRGBImage(rgb, w, bandH, true);
        g.setClip(x, y, w, h);
        for (int drawY = y; drawY < y + h; drawY += bandH) {
            g.drawImage(band, x, drawY, 20);
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the entry's icon, frame params[0] of the 12x12 sheet "system_10", at the start of a
     * 20-pixel row and returns {x, y, width the icon takes}. Entries without params (menu
     * entries) or with a negative params[0] have no icon and take no width.
     */
    public static int[] layoutItemLabel(Graphics g, int x, int y, Choice choice) {
        SpriteSheet icons = ResourceCache.get("system_10");
        if (icons == null || choice.params == null || choice.params[0] < 0) {
            return new int[]{x, y, 0};
        }
        // The icon is centred in a 20-pixel row with 2 pixels before it; the width returned adds 2
        // pixels on each side.
        icons.drawFrame(g, choice.params[0], x + 2, y + (20 - icons.getFrameHeight()) / 2);
        return new int[]{x, y, icons.getFrameWidth() + 4};
    }

    /**
     * Adds one Choice per label; descriptions and targetMenus (the menu a pick opens) may be null.
     */
    public static void addMenuItems(Vector items, String[] labels, String[] descriptions, int[] targetMenus) {
        for (int i = 0; i < labels.length; ++i) {
            // Each choice's id is its index in labels. Descriptions and targetMenus, when given,
            // must be at least as long as labels.
            Choice choice = new Choice(i, (byte) 0, labels[i], descriptions == null ? null : descriptions[i], 0, null, null);
            if (targetMenus != null) {
                choice.targetMenu = targetMenus[i];
            }
            items.addElement(choice);
        }
    }

    /** The sound settings view: nine bars lit up to soundVolume, and the level (or muted at 0). */
    public static void drawSoundSettings(Graphics g) {
        drawPanel(g, 30, 110, 180, 100, panelColors);
        g.setColor(textColor);
        String title = "\u58f0\u97f3\u8bbe\u7f6e";
        drawShadowedText(g, title, (240 - measureText(title)) / 2, 118);
        for (int i = 0; i < 9; ++i) {
            int barH = 6 + i * 4;
            int barX = 48 + i * 16;
            // Bars grow 4 pixels per step with their bottoms at 186; the first soundVolume bars
            // are lit.
            g.setColor(i < soundVolume ? highlightColor : borderColor);
            g.fillRect(barX, 186 - barH, 10, barH);
        }
        g.setColor(textColor);
        String state = soundVolume == 0 ? "\u9759\u97f3" : "\u97f3\u91cf " + soundVolume;
        drawShadowedText(g, state, (240 - measureText(state)) / 2, 190);
    }

    // ---- SMS billing ----

    /**
     * Splits an SMS-Billing-Code property "text=number" at its last '=': decodedName gets the
     * text, decodedValue the number. Without '=' the whole value is the text and decodedValue is
     * null.
     */
    public static void decodeKeyValue(String str) {
        // The last '=' is used so the text may itself hold '='. For example, "a=b=123" gives name
        // "a=b" and value "123".
        int split = str.lastIndexOf('=');
        if (split == -1) {
            decodedName = str.trim();
            decodedValue = null;
            return;
        }
        decodedName = str.substring(0, split).trim();
        decodedValue = str.substring(split + 1).trim();
    }

    /** Sends text to number as an SMS through WMA; returns whether it was sent. */
    public static boolean sendSms(String number, String text) {
        MessageConnection connection = null;
        boolean sent = false;
        try {
            connection = (MessageConnection) Connector.open("sms://" + number);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
            sent = true;
        } catch (Exception e) {
        }
        // The connection is closed whether or not the send succeeded.
        try {
            if (connection != null) connection.close();
        } catch (Exception e) {
        }
        return sent;
    }
}
