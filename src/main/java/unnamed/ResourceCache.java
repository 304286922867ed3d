package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Sprite sheets by name, animation tables and controllers by name, the unit, item and event tables,
 * the event flags and the item stock.
 *
 * A sheet name "a_b" is the file /a/b.png ("system_4_7" is /system/4_7.png); a name that starts
 * with '/' keeps it ("/mappic_3" is /mappic/3.png, cached apart from "mappic_3").
 *
 * Tables, all big-endian DataInputStream values, UTF strings as written by writeUTF:
 *
 * /property.bin (units; index = unit id)
 *   short unitCount
 *   per unit: short recordLength, then recordLength bytes (the record)
 *   a record starts with the image part: short n, then n shorts (frameIds, frameIds[0] the portrait
 *   id); the rest of the record is ActionItem's.
 *
 * /item.bin (items and skills)
 *   short itemCount
 *   per item: short id, byte kind, UTF name, UTF description, int price,
 *             short n, then n shorts (params), short m, then m shorts (requirements)
 *
 * /event.bin (events; index = event id)
 *   short eventCount
 *   per event: short rowCount
 *     per row: short n, then n UTF strings (the command name, then its arguments)
 *
 * In the save record:
 *   stock: short n, then n times (short item id, short count)
 *   event flags: short n, then n booleans
 */
public final class ResourceCache {

    /**
     * The whole raw record of each unit, by unit id, for ActionItem to read past the image part.
     */
    public static byte[][] units;

    private static final int MAX_STOCK = 99;

    private static Hashtable sheets = new Hashtable();
    private static Hashtable animTables = new Hashtable();
    private static Hashtable controllers = new Hashtable();
    private static ImageInfo[] imageInfos;
    private static Choice[] items;
    /**
     * One count per item id, the same indices as items.
     */
    private static byte[] stock;
    private static String[][][] events;
    private static boolean[] eventFlags;

    /**
     * Splits at the first '_': "system_4_7" gives /system/4_7.png. A name needs an '_' and at
     * least one character, or substring or charAt throws.
     */
    private static String path(String name) {
        int i = name.indexOf('_');
        return (name.charAt(0) == '/' ? "" : "/") + name.substring(0, i) + "/" + name.substring(i + 1) + ".png";
    }

    private static boolean exists(String path) {
        // Opened only to test that the file is there, then closed; a failing close still counts as
        // found.
        InputStream in = ResourceCache.class.getResourceAsStream(path);
        if (in == null) return false;
        try {
            in.close();
        } catch (IOException e) {
        }
        return true;
    }

    /** The sheet under name; one not yet cached is loaded as a single frame, null without a file. */
    public static SpriteSheet get(String name) {
        // get, load and loadGrid share one cache: whichever loads a name first fixes how it is
        // cut, and later calls get that sheet whatever sizes they pass.
        SpriteSheet sheet = (SpriteSheet) sheets.get(name);
        if (sheet == null && exists(path(name))) {
            sheet = new SpriteSheet(path(name));
            sheets.put(name, sheet);
        }
        return sheet;
    }

    /** Loads name as frames frames across (down when negative) unless it is cached. */
    public static SpriteSheet load(String name, int frames) {
        SpriteSheet sheet = (SpriteSheet) sheets.get(name);
        if (sheet == null && exists(path(name))) {
            sheet = new SpriteSheet(path(name), frames);
            sheets.put(name, sheet);
        }
        return sheet;
    }

    /** Loads name as frames of width x height unless it is cached. */
    public static SpriteSheet loadGrid(String name, int width, int height) {
        SpriteSheet sheet = (SpriteSheet) sheets.get(name);
        if (sheet == null && exists(path(name))) {
            sheet = new SpriteSheet(path(name), width, height);
            sheets.put(name, sheet);
        }
        return sheet;
    }

    /**
     * Replaces any sheet under key; a null image leaves the old one.
     */
    public static void put(Image image, String key) {
        if (image != null) {
            sheets.put(key, new SpriteSheet(image, 1));
        }
    }

    public static void unload(String name) {
        if (name != null) {
            sheets.remove(name);
        }
    }

    /** Switched off by GameScreenCanvas.restart: drops everything the old game cached. */
    public static void setMode(boolean on) {
        if (!on) {
            sheets.clear();
            animTables.clear();
            controllers.clear();
            // Events and flags must be read again before getEvent or isEventSet.
            events = null;
            eventFlags = null;
            // Needs loadItems to have run; the counts are reset but the item table keeps its size.
            stock = new byte[stock.length];
        }
    }

    public static void putAnimTable(String name, SpriteAnimTable table) {
        animTables.put(name, table);
    }

    public static SpriteAnimTable getAnimTable(String name) {
        return (SpriteAnimTable) animTables.get(name);
    }

    public static void putController(String name, Animation controller) {
        controllers.put(name, controller);
    }

    public static Animation getController(String name) {
        return (Animation) controllers.get(name);
    }

    public static void loadProperties(DataInputStream in) {
        try {
            int count = in.readShort();
            units = new byte[count][];
            imageInfos = new ImageInfo[count];
            for (int i = 0; i < count; i++) {
                // The record length is a signed short, so a record holds at most 32767 bytes.
                units[i] = new byte[in.readShort()];
                in.readFully(units[i]);
                // Only the image part is parsed here; the rest stays in units.
                DataInputStream record = new DataInputStream(new ByteArrayInputStream(units[i]));
                short[] frameIds = new short[record.readShort()];
                for (int j = 0; j < frameIds.length; j++) {
                    frameIds[j] = record.readShort();
                }
                imageInfos[i] = new ImageInfo(frameIds);
            }
        } catch (Exception e) {
        }
    }

    public static ImageInfo get(int unitId) {
        return imageInfos[unitId];
    }

    public static void loadItems(DataInputStream in) {
        try {
            Choice[] read = new Choice[in.readShort()];
            short[] ids = new short[read.length];
            int maxId = 0;
            for (int i = 0; i < read.length; i++) {
                ids[i] = in.readShort();
                byte kind = in.readByte();
                String name = in.readUTF();
                String description = in.readUTF();
                int price = in.readInt();
                short[] params = readShorts(in);
                short[] requirements = readShorts(in);
                read[i] = new Choice(ids[i], kind, name, description, price, params, requirements);
                if (ids[i] > maxId) maxId = ids[i];
            }
            // Indexed by id, not file order: ids 0, 3 and 7 give 8 entries with 1, 2, 4, 5 and 6
            // null. Of two rows with the same id the later one wins.
            items = new Choice[maxId + 1];
            for (int i = 0; i < read.length; i++) {
                items[ids[i]] = read[i];
            }
            // Created last, so a read error leaves stock from before (null the first time).
            stock = new byte[maxId + 1];
        } catch (Exception e) {
        }
    }

    static short[] readShorts(DataInputStream in) throws IOException {
        short[] values = new short[in.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    /** The item or skill with this id (null for an id below the highest with no entry). */
    public static Choice getItem(int id) {
        // An id past the highest throws ArrayIndexOutOfBoundsException.
        return items[id];
    }

    public static void loadEvents(DataInputStream in) {
        try {
            events = new String[in.readShort()][][];
            eventFlags = new boolean[events.length];
            for (int i = 0; i < events.length; i++) {
                events[i] = new String[in.readShort()][];
                for (int j = 0; j < events[i].length; j++) {
                    String[] row = new String[in.readShort()];
                    for (int k = 0; k < row.length; k++) {
                        row[k] = in.readUTF();
                    }
                    events[i][j] = row;
                }
            }
        } catch (Exception e) {
        }
    }

    /** The rows of event n, as GameEngine.runCommands takes them; the event counts as run. */
    public static Object[] getEvent(int n) {
        // The event is marked as run when its rows are fetched, before any of them runs.
        eventFlags[n] = true;
        return events[n];
    }

    public static boolean isEventSet(int n) {
        return eventFlags[n];
    }

    public static void saveEventFlags(DataOutputStream out) throws IOException {
        out.writeShort(eventFlags.length);
        for (int i = 0; i < eventFlags.length; i++) {
            out.writeBoolean(eventFlags[i]);
        }
    }

    public static void loadEventFlags(DataInputStream in) throws IOException {
        // The flag count comes from the save, not from /event.bin.
        eventFlags = new boolean[in.readShort()];
        for (int i = 0; i < eventFlags.length; i++) {
            eventFlags[i] = in.readBoolean();
        }
    }

    /** Gives n of an item (n may be negative), the count kept within 0 and the limit. */
    public static void addItem(int id, int n) {
        // Clamped at both ends: 97 + 5 gives 99, 2 - 5 gives 0.
        int count = stock[id] + n;
        stock[id] = (byte) (count < 0 ? 0 : count > MAX_STOCK ? MAX_STOCK : count);
    }

    /** Changes an item's count by delta; true, with nothing changed, where that passes the limit. */
    public static boolean adjustStock(int id, int delta) {
        // Over the limit nothing changes and true comes back (98 + 2 stays 98); below 0 it clamps
        // (3 - 5 gives 0) and returns false.
        int count = stock[id] + delta;
        if (count > MAX_STOCK) return true;
        stock[id] = (byte) (count < 0 ? 0 : count);
        return false;
    }

    public static boolean hasItem(int id, int n) {
        // Any n of 0 or less is true even for an item not owned.
        return stock[id] >= n;
    }

    /**
     * Fills list with the owned items whose kind is one of categories, in id order, each with its
     * count in amount and mode in targetMenu.
     */
    public static void filterItems(short[] categories, Vector list, int mode) {
        list.removeAllElements();
        // Walking stock by id gives the id order.
        for (int id = 0; id < stock.length; id++) {
            if (stock[id] <= 0) continue;
            Choice item = items[id];
            for (int i = 0; i < categories.length; i++) {
                if (item.kind != categories[i]) continue;
                // Written onto the shared Choice, so another list holding it sees these values
                // too.
                item.amount = stock[id];
                item.targetMenu = mode;
                list.addElement(item);
                // Stops at the first match, so a kind listed twice in categories still adds the
                // item once.
                break;
            }
        }
    }

    /** Fills list with the Choices of the given skill ids, each with mode in targetMenu. */
    public static void fillChoices(short[] ids, Vector list, int mode) {
        list.removeAllElements();
        for (int i = 0; i < ids.length; i++) {
            Choice skill = getItem(ids[i]);
            // Ids with no entry are skipped; an id past the table throws from getItem.
            if (skill == null) continue;
            skill.targetMenu = mode;
            list.addElement(skill);
        }
    }

    public static void saveInventory(DataOutputStream out) throws IOException {
        // Counted first because the count short comes before the entries.
        int owned = 0;
        for (int id = 0; id < stock.length; id++) {
            if (stock[id] > 0) owned++;
        }
        out.writeShort(owned);
        for (int id = 0; id < stock.length; id++) {
            if (stock[id] <= 0) continue;
            out.writeShort(id);
            // Written as a short, as loadInventory reads it back.
            out.writeShort(stock[id]);
        }
    }

    public static void loadInventory(DataInputStream in) throws IOException {
        // Counts not in the save drop to 0; the table keeps the size the item table gave it.
        stock = new byte[stock.length];
        int owned = in.readShort();
        for (int i = 0; i < owned; i++) {
            int id = in.readShort();
            // Taken as saved, not clamped; counts written by saveInventory are at most 99.
            stock[id] = (byte) in.readShort();
        }
    }
}
