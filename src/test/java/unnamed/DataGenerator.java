package unnamed;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game data and placeholder art under the output folder (default src/main/resources):
 * /set.prm, /property.bin, /item.bin, /event.bin, /help.bin, scene1-2, /mapdata1-3, blank
 * single-colour PNGs of the sizes the code uses, and a silent MIDI file per music track.
 * Every table is a literal below; the file formats are those of the readers named at each method.
 */
public class DataGenerator {

    static File root;

    public static void main(String[] args) throws IOException {
        // The first argument, if given, replaces the output folder.
        root = new File(args.length > 0 ? args[0] : "src/main/resources");
        settings();
        units();
        items();
        events();
        help();
        maps();
        art();
        music();
    }

    // ---- world: events (ResourceCache.loadEvents); rows are "command arg arg", args split on ' ' ----

    static final String[][] EVENTS = {
        /* 0 new game */ {"aplayer 0", "aplayer 1", "splayer hero", "sethead 0", "item 1 1", "money 100",
            "stage 4 0", "scene 1 9 12 2", "say 0 今天天气真好,去镇上转转吧。"},
        /* 1 townsperson */ {"say 1 你好,旅行者。", "choose 1 想去镇外的草原吗? 想去|不想",
            "if choice=0", "say 1 出口在东边城墙的缺口。", "end",
            "if choice=1", "say 1 那就在镇上逛逛吧,店里有好东西。", "end"},
        /* 2 patrol */ {"say 3 我在巡逻。东边的草原上有怪物出没。"},
        /* 3 chest (once) */ {"item 1 2", "money 50", "map 0 16 3 5", "info 得到药水x2和50金"},
        /* 4 shop */ {"say 2 欢迎光临!", "choose 2 要买还是卖? 买|卖",
            "if choice=0", "shop 0 1 2 3 4", "end", "if choice=1", "shop 1", "end"},
        /* 5 billing */ {"msginfo 0", "choose 5 发短信购买魔水x3吗? 是|否", "if choice=0", "sendmsg 0 1",
            "if result=1", "item 2 3", "info 购买成功,得到魔水x3", "end",
            "if result<1", "info 短信发送失败", "end",
            "if result>1", "info 已经购买过了", "end", "end"},
        /* 6 dog */ {"say 4 汪汪!"},
        /* 7 boss talk */ {"if event[8]", "say 1 哼,我还会回来的……", "end", "if !event[8]", "trigger 8", "end"},
        /* 8 boss fight (once) */ {"say 1 竟敢闯进我的草原!", "fight 0 0 3 1 4",
            "if result=1", "say -1 打倒了魔王!", "dsprite 1", "end", "playsound 4 -1"},
    };

    static void events() throws IOException {
        DataOutputStream o = out("event.bin");
        // Event ids are array positions, as used by "trigger n" and "event[n]".
        o.writeShort(EVENTS.length);
        for (int i = 0; i < EVENTS.length; i++) {
            // Event rows use short field counts; scene rows use byte counts.
            rows(o, EVENTS[i], false);
        }
        o.close();
    }

    /** A row list: short n, then per row (byte or short) m and m UTF strings. */
    static void rows(DataOutputStream o, String[] rows, boolean byteCount) throws IOException {
        o.writeShort(rows.length);
        for (int i = 0; i < rows.length; i++) {
            // Every space starts a new field, so a space inside message text splits it. The choose
            // rows use this to separate the question from the options.
            String[] f = rows[i].split(" ");
            // writeByte keeps only the low 8 bits, so byte-counted rows need at most 255 fields.
            if (byteCount) o.writeByte(f.length); else o.writeShort(f.length);
            // writeUTF fails on a string whose encoding exceeds 65535 bytes.
            for (int j = 0; j < f.length; j++) o.writeUTF(f[j]);
        }
    }

    // ---- units (ResourceCache.loadProperties + ActionItem(id, enemy)) ----

    // portrait, name, battle sheet, level, exp, max HP, max MP, attack, defense, speed, magic, gold
    static final Object[][] UNITS = {
        {0, "勇者", "battle_hero", 1, 0, 60, 10, 12, 6, 5, 4, 0, new int[]{0, 0, 0, 0}, new int[]{0, 0, 0, 0, 0}, new int[0]},
        {1, "法师", "battle_mage", 1, 0, 40, 30, 7, 4, 6, 10, 0, new int[]{5, 0, 0, 0}, new int[]{0, 0, 0, 0, 0}, new int[0]},
        {2, "史莱姆", "battle_slime", 1, 4, 30, 0, 8, 3, 3, 0, 10, new int[]{0}, new int[0], new int[]{8, 50}},
        {3, "蝙蝠", "battle_bat", 2, 6, 25, 10, 10, 2, 8, 3, 15, new int[]{0, 9}, new int[0], new int[]{1, 30}},
        {4, "魔王", "battle_boss", 3, 30, 100, 40, 12, 6, 5, 6, 100, new int[]{0, 10, 0}, new int[0], new int[]{3, 100}},
    };

    static void units() throws IOException {
        DataOutputStream o = out("property.bin");
        o.writeShort(UNITS.length);
        for (int i = 0; i < UNITS.length; i++) {
            Object[] u = UNITS[i];
            // Each unit is built in a buffer first so that its byte length can precede it.
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream r = new DataOutputStream(buf);
            shorts(r, new int[]{num(u[0])});
            r.writeUTF((String) u[1]);
            r.writeUTF((String) u[2]);
            r.writeUTF("effect_1");
            r.writeByte(3);
            r.writeByte(0);
            // Nine ints: level through gold.
            for (int j = 3; j < 12; j++) r.writeInt(num(u[j]));
            // Skill slots; 0 is empty. The mage starts with Fire (5).
            shorts(r, (int[]) u[12]);
            shorts(r, (int[]) u[13]);
            // Drops as (item id, chance %) pairs: a slime's {8, 50} is jelly at 50%.
            shorts(r, (int[]) u[14]);
            o.writeShort(buf.size());
            o.write(buf.toByteArray());
        }
        o.close();
    }

    static int num(Object v) {
        // Throws ClassCastException for anything but an Integer.
        return ((Integer) v).intValue();
    }

    /** short n, then n shorts. */
    static void shorts(DataOutputStream o, int[] v) throws IOException {
        o.writeShort(v.length);
        shortValues(o, v);
    }

    // ---- items and skills (ResourceCache.loadItems, Choice) ----

    // id, kind, name, description, price, params {icon, element, (stat, value, spread)...}, MP cost
    static final Object[][] ITEMS = {
        {1, 0, "药水", "恢复30点生命", 20, new int[]{0, 0, 3, 30, 5}, 0},
        {2, 0, "魔水", "恢复15点法力", 40, new int[]{1, 0, 5, 15, 3}, 0},
        {3, 10, "铁剑", "攻击+5", 100, new int[]{2, 0, 6, 5, 0}, 0},
        {4, 11, "皮甲", "防御+4", 80, new int[]{3, 0, 7, 4, 0}, 0},
        {5, 24, "火球", "火焰攻击一个敌人", 0, new int[]{4, 0, 3, -25, 5}, 4},
        {6, 20, "治疗", "恢复一名同伴的生命", 0, new int[]{5, 0, 3, 30, 5}, 3},
        {7, 25, "冰风", "冰雪攻击全体敌人", 0, new int[]{4, 0, 3, -15, 5}, 8},
        {8, 6, "黏液", "史莱姆的黏液,可以卖钱", 10, new int[]{6, 0}, 0},
        {9, 24, "撕咬", "", 0, new int[]{4, 0, 3, -12, 4}, 2},
        {10, 25, "黑暗波", "", 0, new int[]{4, 0, 3, -8, 4}, 5},
    };

    static void items() throws IOException {
        DataOutputStream o = out("item.bin");
        o.writeShort(ITEMS.length);
        for (int i = 0; i < ITEMS.length; i++) {
            Object[] t = ITEMS[i];
            o.writeShort(num(t[0]));
            o.writeByte(num(t[1]));
            o.writeUTF((String) t[2]);
            o.writeUTF((String) t[3]);
            o.writeInt(num(t[4]));
            // The potion's {0, 0, 3, 30, 5} is stat 3 raised by 30 with spread 5: the 30..35 the
            // battle test expects.
            shorts(o, (int[]) t[5]);
            // The MP cost is the third short; Fire's 4 is what the battle test sees spent.
            shorts(o, new int[]{0, 0, num(t[6])});
        }
        o.close();
    }

    // ---- /set.prm (GameEngine.loadSettings, field by field) ----

    static final String[] LABELS = {"提示", "成功逃跑了", "得到了", "得到金钱", "学会了", "得到了物品",
        "升级了!", "获得经验", "全军覆没……", "现在无法使用法术", "不会", "无法选择", "逃不掉!",
        "卖出价:", "确定", "取消", "带不下了", "金钱不足"};

    // level-up rewards: level, kind (0 skill, 1 item), reward id, unit id
    static final int[][] REWARDS = {{2, 0, 6, 0}, {3, 0, 7, 1}, {3, 1, 1, 0}};

    static void settings() throws IOException {
        // Order and widths must match loadSettings field by field; one byte too many or too few
        // shifts every later field.
        DataOutputStream o = out("set.prm");
        // Level 2 gains 12 HP and 4 MP, the numbers the slime test checks.
        bytes(o, 10, 12, 15, 3, 4, 5);       // levelHpMp[1..3][0] max HP, then [1..3][1] max MP gained at that level
        bytes(o, 0, 5);                     // (unused), enemyFleeChance: enemy flee chance %
        o.writeInt(0xFFFFFF);               // menuArrowColor: title menu arrow colour
        bytes(o, 70);                       // fleeChance: party flee chance %
        utf(o, "武器", "护甲", "头部", "饰品", "足部"); // itemCategories: equipment slot names
        utf(o, "4*2*2");                    // playerAnim: player animation table
        ints(o, 0x000080, 0xFFFFFF, 0x8080FF, 0xFFFFFF, 0xFFFF00, 0x808080); // panelColors, text, highlight, border
        bytes(o, 0);
        utf(o, "法术", "", "");             // magicLabel, two unused
        bytes(o, 10, 5, 10);                // encounterRange, encounterMin (encounter every 5..14 steps), cursor
        shortValues(o, 0, 0, 0, 0, 1);      // menuImageX, menuImageY, cursorX, cursorY: default layout; cursorStep 1: arrows
        bytes(o, 30, 24, 0, 4, 4, 0);       // messageWait, playerHeight, showPortraits, loadingFrames, iconFrames, itemsPerRow
        ints(o, 0x203060, 0x304070, 0x102040, 0x203060, 0x304070); // sectionColors: menu screen colours
        ints(o, 0xFFFF00);                  // titleColor
        // Four per level for levels 1 to 3; level 1's four are zero.
        bytes(o, 0, 0, 0, 0, 2, 2, 1, 2, 3, 2, 2, 3); // levelStats: attack, defense, speed, magic gained at level 2, 3
        ints(o, 0xFFFFFF, 0x404080, 0xC0C0FF); // scrollArrowColor, scrollTrackColor, scrollThumbColor
        bytes(o, 16, 1, REWARDS.length);    // tileSize, levelGapLimit (more than 1 level above the enemies: 1 exp), reward count
        // Four bytes per reward, in the REWARDS column order.
        for (int i = 0; i < REWARDS.length; i++) bytes(o, REWARDS[i]);
        // Index order matters: the battle tests read label 1 after fleeing, 8 on defeat, 9 when
        // silenced, 11 with no usable skill, 12 when fleeing is refused.
        utf(o, LABELS);
        bytes(o, 0, 0);                     // gaugeSegments, (boolean)
        // -1 fits because these are signed shorts.
        shortValues(o, 0, 3, 0, 0, -1, -1); // messageWrap, messageRows, messageX, messageY, battleMenuX, battleMenuY
        bytes(o, 1, 1, 1, 0, 1);            // gold (fade), experience (salpha on), kills, turns, musicOn
        o.close();
    }

    static void shortValues(DataOutputStream o, int... v) throws IOException {
        for (int i = 0; i < v.length; i++) o.writeShort(v[i]);
    }

    static void bytes(DataOutputStream o, int... v) throws IOException {
        for (int i = 0; i < v.length; i++) o.writeByte(v[i]);
    }

    static void ints(DataOutputStream o, int... v) throws IOException {
        for (int i = 0; i < v.length; i++) o.writeInt(v[i]);
    }

    static void utf(DataOutputStream o, String... v) throws IOException {
        for (int i = 0; i < v.length; i++) o.writeUTF(v[i]);
    }

    // ---- /help.bin (HelpScreen.onLoad) ----

    static void help() throws IOException {
        DataOutputStream o = out("help.bin");
        o.writeUTF("操作说明\n方向键:行走,选择\n确定键:对话,确认\n左软键:打开菜单\n右软键:返回\n"
                + "走到人物面前按方向键与其交谈。草原上会遇到怪物,战斗胜利可获得金钱、经验和物品。");
        o.writeUTF("关于\n一个小小的角色扮演游戏。\n测试数据版本 1.0");
        o.close();
    }

    // ---- maps: scene<n> (MapView.loadMap) and /mapdata<n> (readTiles, BattleScene.loadMap) ----

    /**
     * A walled w x h map as rows of '#' wall (tile 2, blocks), '.' ground (tile 1), 'C' chest (3),
     * 'E' exit (4); blocks are {x, y, width, height} of wall, marks are "x,y,char".
     */
    static String[] room(int w, int h, int[][] blocks, String... marks) {
        // Row-major, indexed [y][x]; blocks and marks outside the map throw
        // ArrayIndexOutOfBoundsException.
        char[][] m = new char[h][w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) m[y][x] = x == 0 || y == 0 || x == w - 1 || y == h - 1 ? '#' : '.';
        }
        for (int i = 0; i < blocks.length; i++) {
            int[] r = blocks[i];
            for (int y = r[1]; y < r[1] + r[3]; y++) {
                for (int x = r[0]; x < r[0] + r[2]; x++) m[y][x] = '#';
            }
        }
        // Marks are applied last, so they can replace border walls. This is how exits open the
        // wall.
        for (int i = 0; i < marks.length; i++) {
            String[] f = marks[i].split(",");
            m[Integer.parseInt(f[1])][Integer.parseInt(f[0])] = f[2].charAt(0);
        }
        String[] rows = new String[h];
        for (int y = 0; y < h; y++) rows[y] = new String(m[y]);
        return rows;
    }

    /**
     * The exit at 19,12 and the chest at 16,3 must match the trigger coordinates in maps().
     */
    static final String[] TOWN = room(20, 24, new int[][]{{8, 17, 4, 2}}, "19,12,E", "16,3,C");
    /**
     * The exit at 0,10 matches the field's trigger. Row 10 is open from x 1 to 22, since neither
     * block reaches it.
     */
    static final String[] FIELD = room(24, 20, new int[][]{{10, 5, 1, 4}, {14, 13, 3, 1}}, "0,10,E");
    static final String[] ARENA = room(15, 20, new int[0][]);

    // sprite rows: id, name, x, y, facing, animSpeed, moveSpeed, animation, picture, controller,
    // script rows ('/' between rows), choice rows
    static final String[][] TOWN_SPRITES = {
        {"1", "村民", "6", "8", "2", "4", "2", "4*1*1", "npc1", "still", "", "trigger 1"},
        {"2", "店主", "13", "6", "2", "4", "2", "4*1*1", "npc2", "still", "", "trigger 4"},
        {"3", "巡逻兵", "3", "16", "1", "4", "2", "4*2*2", "guard", "serial", "xmove 5/wait 30/xmove -5/wait 30", "trigger 2"},
        {"4", "小狗", "12", "20", "2", "4", "2", "4*2*2", "dog", "auto", "", "trigger 6"},
        {"5", "信使", "4", "4", "2", "4", "2", "4*1*1", "npc3", "still", "", "trigger 5"},
    };

    static final String[][] FIELD_SPRITES = {
        {"1", "魔王", "20", "10", "3", "4", "2", "4*1*1", "boss", "still", "", "trigger 7"},
    };

    static void maps() throws IOException {
        // Triggers are "x,y#rows", with ';' between rows and '$' between triggers. The chest's
        // guard on event[3] makes it run once.
        scene(1, 1, null, "19,12#scene 2 1 10 1$16,3#if !event[3];trigger 3;end", "playsound 3 -1", TOWN_SPRITES);
        // Battle map 3; slime 60, bat 40.
        scene(2, 2, new int[]{3, 2, 60, 3, 40}, "0,10#scene 1 18 12 3", "playsound 4 -1", FIELD_SPRITES);
        mapdata(1, TOWN);
        mapdata(2, FIELD);
        mapdata(3, ARENA);                  // battle map (fight ... 3 ...), drawn with the field's tiles
    }

    /** scene<n>: tile set id, mapdata id, encounters {battle map, (unit, chance)...}, triggers, entry rows, sprites. */
    static void scene(int n, int tiles, int[] encounters, String triggers, String entry, String[][] sprites) throws IOException {
        DataOutputStream o = out("scene" + n);
        o.writeShort(tiles);
        o.writeShort(n);
        shorts(o, encounters == null ? new int[0] : encounters);
        o.writeBoolean(true);               // saving allowed
        o.writeUTF(triggers);
        rows(o, new String[]{entry}, true);
        o.writeInt(sprites.length);
        for (int i = 0; i < sprites.length; i++) {
            String[] s = sprites[i];
            o.writeByte(Integer.parseInt(s[0]));
            o.writeUTF(s[1]);
            o.writeShort(Integer.parseInt(s[2]));
            o.writeShort(Integer.parseInt(s[3]));
            bytes(o, Integer.parseInt(s[4]), 0, Integer.parseInt(s[5]), Integer.parseInt(s[6]));
            utf(o, s[7], s[8], s[9]);
            // An empty script becomes no rows; "".split("/") would give one empty row.
            rows(o, s[10].length() == 0 ? new String[0] : s[10].split("/"), true);
            o.writeByte(0);                 // kind
            rows(o, new String[]{s[11]}, true);
            o.writeByte(24);                // frame height
        }
        o.close();
    }

    /** /mapdata<n>: int width, int height, byte layers (2), ground tiles, blocking tiles, byte 0 animated tiles. */
    static void mapdata(int n, String[] map) throws IOException {
        DataOutputStream o = out("mapdata" + n);
        int w = map[0].length();
        // Width comes from the first row; room() makes all rows this long.
        ints(o, w, map.length);
        bytes(o, 2);
        for (int y = 0; y < map.length; y++) {
            // '.' 1, '#' 2, 'C' 3, 'E' 4; any other character writes 0.
            for (int x = 0; x < w; x++) o.writeByte(".#CE".indexOf(map[y].charAt(x)) + 1);
        }
        for (int y = 0; y < map.length; y++) {
            // Only walls block; chest and exit tiles do not.
            for (int x = 0; x < w; x++) o.writeByte(map[y].charAt(x) == '#' ? 1 : 0);
        }
        bytes(o, 0);
        o.close();
    }

    // ---- art: blank placeholders (name, width, height); frames are cut by the callers ----

    static final Object[][] ART = {
        {"logo1", 120, 60}, {"logo2", 120, 60}, {"logo3", 120, 60}, {"logo4", 120, 60},
        {"logoback", 240, 320},
        {"menu", 120, 144},                 // 6 title menu items, one 24-pixel band each
        {"c", 40, 20},                      // help screen back button
        {"system/0", 240, 80},              // battle panel
        {"system/1", 12, 9},                // HP/MP label
        {"system/2", 40, 64},               // battle commands, 4 frames down
        {"system/4", 16, 16},
        {"system/5", 66, 9},                // 11 digits
        {"system/6", 84, 10}, {"system/7", 84, 10}, // damage and heal digits, 12 frames
        {"system/8", 9, 6},                 // target marker
        {"system/9", 8, 8},                 // cursor
        {"system/10", 96, 12},              // item icons, 12x12
        {"system/11", 77, 11},              // 11 digits, 7x11
        {"system/12", 48, 12},              // 4 icons
        {"system/14", 160, 110}, {"system/15", 60, 16},
        {"system/16", 48, 16},              // 3 frames
        {"system/18", 64, 16},              // loading animation, loadingFrames 4 frames
        {"system/19", 48, 12},              // sprite icons, iconFrames 4 frames
        {"system/20", 50, 120},             // menu tab bar
        {"system/21", 80, 16},              // 4 stat headers
        {"effect/80", 48, 24},              // item effect, 2 frames
        {"effect/1", 72, 24},               // attack and skill effect, 3 frames
        {"battle/hero", 168, 32}, {"battle/mage", 168, 32}, // 7 frames
        {"battle/slime", 32, 24}, {"battle/bat", 32, 24}, {"battle/boss", 48, 48},
        {"mappic/1", 128, 16}, {"mappic/2", 128, 16}, // 8 tiles of 16x16
    };

    static final String[] SPRITES = {"hero", "npc1", "npc2", "npc3", "guard", "dog", "boss"};

    static void art() throws IOException {
        for (int i = 0; i < ART.length; i++) {
            png((String) ART[i][0], num(ART[i][1]), num(ART[i][2]));
        }
        for (int i = 0; i < SPRITES.length; i++) {
            png("sprite/" + SPRITES[i], 256, 24); // 16 frames of 16x24
        }
        for (int i = 0; i < UNITS.length; i++) {
            // Named by each unit's portrait id.
            png("system/4_" + UNITS[i][0], 40, 40); // portraits
        }
    }

    static void png(String name, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // Each channel falls in 0x40..0x7F, so no image is black. String.hashCode keeps the colour
        // the same on every run.
        int colour = 0x404040 | (name.hashCode() & 0x7F7F7F);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) img.setRGB(x, y, colour);
        }
        File f = file(name + ".png");
        ImageIO.write(img, "png", f);
    }

    // ---- music: /music/<n>.mid (AudioPlayer): 0 title, 1 battle, 2 effect, 3 town, 4 field ----

    static void music() throws IOException {
        for (int n = 0; n < 5; n++) {
            DataOutputStream o = out("music/" + n + ".mid");
            o.writeBytes("MThd");
            // Header length 6: the three shorts below.
            ints(o, 6);
            o.writeShort(0);                // format 0
            o.writeShort(1);                // one track
            o.writeShort(96);               // ticks per quarter note
            o.writeBytes("MTrk");
            // 12 bytes: the 7-byte tempo event plus the 5 bytes after it.
            ints(o, 12);
            bytes(o, 0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20); // tempo 500000
            // Delta 0x83 0x00 is 3 x 128 = 384 ticks, four quarter notes at 96 ticks each.
            bytes(o, 0x83, 0x00, 0xFF, 0x2F, 0); // one bar of silence, end of track
            o.close();
        }
    }

    static File file(String name) {
        File f = new File(root, name);
        // Creates subfolders such as music/ and system/, and the root itself.
        f.getParentFile().mkdirs();
        return f;
    }

    static DataOutputStream out(String name) throws IOException {
        return new DataOutputStream(new FileOutputStream(file(name)));
    }
}
