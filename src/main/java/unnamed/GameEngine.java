/*
 * Runs the game's top level as a UiComponent that the owner drives each frame. onLoad builds five
 * screens and queues an "init" script row. Each onUpdate then feeds the script queue to
 * runScriptCommand until a command pauses it, and forwards update, key and paint calls to the
 * active screen. Script rows are String arrays whose first field is a command name. runCommands,
 * runTrigger and event and scene loads add rows to the queue. The rows switch screens, start
 * battles and scenes, change the party and the map sprites, show dialog, save and load slots in a
 * record store, and run SMS billing. The shared queue, slots, party lists and flags tie these
 * steps together.
 */
package unnamed;

import Engine.Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * One instance holds all script state. Every public and private method first compares its S-guard
 * with SplashCanvas.scrambleTable and returns early (false for boolean methods) on a mismatch, so
 * a mismatched table leaves that method inert.
 */
public final class GameEngine extends UiComponent{
    /**
     * Colour read as an int from /set.prm in loadSettings.
     */
    public int menuArrowColor = 0;
    /**
     * Frame counter for the loading animation. paintPart steps it and wraps it from above 127 back
     * to 0.
     */
    public int loadingTick = 0;
    /**
     * True only while changeState runs. Update, key and paint calls skip the active screen during
     * that time.
     */
    private boolean transitioning = false;
    /**
     * Set by showMessageAt, but onUpdate rewrites it every frame from pendingSignal before
     * deciding whether to run the script.
     */
    private boolean busy;
    /**
     * Set by the "ftextwait" command. processScript then runs no rows until a modal dialog box has
     * closed.
     */
    private boolean waitingForText = false;
    /**
     * Any positive value makes onUpdate treat the engine as busy and hold the script queue.
     */
    public int pendingSignal;
    /**
     * Frames left before the script may resume. onUpdate counts it down by one per frame, and
     * "delay" and startBattle (14 frames) set it.
     */
    public int delayFrames;
    /**
     * Any positive level turns map sprites inactive, and zero turns them back on. The "blocked"
     * flag makes each switch happen once per change.
     */
    public int blockLevel;
    /**
     * Records whether the sprites were already switched off for blockLevel. enterScene resets it
     * so a newly loaded map gets switched off again.
     */
    private boolean blocked;
    /**
     * Active party members as ActionItem objects. saveGame writes them first, and startBattle adds
     * each one to the battle.
     */
    public Vector actors = new Vector();
    /**
     * Members held out of the party. "aplayer" pulls from here before it creates a new ActionItem.
     */
    public Vector reserveActors = new Vector();
    /**
     * Picture name for the player sprite, stored as "sprite_" plus the "splayer" argument and
     * written into saves.
     */
    public String playerPic;
    public byte playerAnimSpeed = (byte)2;
    /**
     * Kept between 0 and 99999 by onUpdate, so "money" commands may overshoot for at most one
     * frame.
     */
    public int money;
    public int choiceResult;
    /**
     * First argument of "fight". Stored for the battle screen to read.
     */
    public int fleeAllowed;
    /**
     * Result of "sendmsg": 3 while it runs or when the index was already marked, 1 after a
     * successful send, and 0 when there was no code or the send failed.
     */
    public int billingStatus;
    /**
     * Second argument of "fight".
     */
    public int defeatEndsGame;
    /**
     * Lets setChoice act only once per script step. onUpdate clears it before each processScript
     * run.
     */
    private boolean choiceActive;
    /**
     * Ten script slots, indices 0 to 9. "cevent" stores parsed rows here and "cserial" stores a
     * Behavior. addSprite and "sserial" read them by index.
     */
    private Object[] slots = new Object[10];
    /**
     * Holds up to 120 pending script rows. It is filled by runCommands and drained by
     * processScript.
     */
    private Behavior scriptQueue = new Behavior(120);
    private Behavior pendingQueue = new Behavior(120);
    private boolean scriptRan;
    /**
     * One-element wrapper that lets runCommands treat a single String[] row like a list of rows.
     * It is reused on every such call.
     */
    private Object[] argBuffer = new Object[1];
    /**
     * Index into stateList last asked for by changeState.
     */
    public int currentState = -1;
    /**
     * Screen that is currently loaded. -1 until the first changeState, and while it is -1 no calls
     * reach a screen.
     */
    public int lastState = -1;
    public MessageBox dialogBox;
    public ScreenTransition transition;
    /**
     * Decides "if" rows in processScript. A false result skips to the matching "end".
     */
    private ConditionEvaluator conditionEvaluator;
    /**
     * Filled by onLoad in a fixed order that gives the state ids: 0 menu, 1 shop, 2 inventory, 3
     * battle, 4 map.
     */
    public Vector stateList;
    public UiComponent activeState;
    /**
     * Random offsets, refreshed each frame while shaking, that paintContent applies to the active
     * screen.
     */
    public int shakeX = 0;
    public int shakeY = 0;
    public boolean shaking = false;

    // Script command names (by hash code) mapped to command ids.
    private static final int[][] commandTable = {
            {"say".hashCode(), 0},
            {"choose".hashCode(), 1},
            {"info".hashCode(), 2},
            {"fight".hashCode(), 3},
            {"trigger".hashCode(), 4},
            {"cevent".hashCode(), 5},
            {"halt".hashCode(), 6},
            {"setbefall".hashCode(), 7},
            {"setBefall".hashCode(), 8},
            {"setAnimation".hashCode(), 9},
            {"sanimation".hashCode(), 10},
            {"item".hashCode(), 11},
            {"money".hashCode(), 12},
            {"backward".hashCode(), 13},
            {"map".hashCode(), 14},
            {"cserial".hashCode(), 15},
            {"sserial".hashCode(), 16},
            {"scenter".hashCode(), 17},
            {"pcenter".hashCode(), 18},
            {"csprite".hashCode(), 19},
            {"dsprite".hashCode(), 20},
            {"control".hashCode(), 21},
            {"msprite".hashCode(), 22},
            {"aplayer".hashCode(), 23},
            {"sethead".hashCode(), 24},
            {"baplayer".hashCode(), 25},
            {"dplayer".hashCode(), 26},
            {"bdplayer".hashCode(), 27},
            {"splayer".hashCode(), 28},
            {"state".hashCode(), 29},
            {"init".hashCode(), 30},
            {"stage".hashCode(), 31},
            {"scene".hashCode(), 32},
            {"effect".hashCode(), 33},
            {"save".hashCode(), 34},
            {"load".hashCode(), 35},
            {"reset".hashCode(), 36},
            {"shop".hashCode(), 37},
            {"magic".hashCode(), 38},
            {"equip".hashCode(), 39},
            {"playsound".hashCode(), 40},
            {"stopsound".hashCode(), 41},
            {"setwide".hashCode(), 42},
            {"salpha".hashCode(), 43},
            {"setSprite".hashCode(), 44},
            {"setcolor".hashCode(), 45},
            {"uface".hashCode(), 46},
            {"vibra".hashCode(), 47},
            {"ftextwait".hashCode(), 48},
            {"ftextposx".hashCode(), 49},
            {"ftextposy".hashCode(), 50},
            {"ftextmaxline".hashCode(), 51},
            {"ftextmaxwidth".hashCode(), 52},
            {"ftext".hashCode(), 53},
            {"setvar".hashCode(), 54},
            {"msginfo".hashCode(), 55},
            {"sendmsg".hashCode(), 56},
            {"delay".hashCode(), 57}
    };

    // Guard values checked against SplashCanvas.scrambleTable before each method runs.
    public static int S0 = 0xBA0B;
    public static int S1 = 0x2DEE;
    public static int S2 = 0xEF5B;
    public static int S3 = 0xEA6A;
    public static int S4 = 0x34DF;
    public static int S5 = 0x866C;
    public static int S6 = 0x3A2C;
    public static int S7 = 0x0905;

     /**
      * Builds the engine graph while the owner is frozen, so no frame runs against half-built
      * screens. It queues "init", which the first onUpdate runs to load the script data.
      */
     public final void onLoad() {
        if (S0 != SplashCanvas.scrambleTable[0]) return;
        super.owner.setFrozen(true);
        this.conditionEvaluator = new ConditionEvaluator(super.owner);
        this.transition = new ScreenTransition(super.owner);
        this.dialogBox = new MessageBox(this);
        this.stateList = new Vector();
        // Each screen gets the same owner before it is added, because changeState calls onLoad on
        // these objects directly.
        super.owner.shopScreen = new ShopScreen();
        super.owner.battleScene = new BattleScene();
        super.owner.inventoryScreen = new InventoryScreen();
        super.owner.mapView = new MapView();
        super.owner.menuScreen = new MenuScreen();
        super.owner.shopScreen.owner = super.owner;
        super.owner.battleScene.owner = super.owner;
        super.owner.inventoryScreen.owner = super.owner;
        super.owner.mapView.owner = super.owner;
        super.owner.menuScreen.owner = super.owner;
        // The order of these addElement calls fixes the numeric state ids that changeState and the
        // "stage" command use.
        this.stateList.addElement(super.owner.menuScreen);
        this.stateList.addElement(super.owner.shopScreen);
        this.stateList.addElement(super.owner.inventoryScreen);
        this.stateList.addElement(super.owner.battleScene);
        this.stateList.addElement(super.owner.mapView);
        this.activeState = null;
        // Clearing both queues first means a restart never replays rows left from an earlier run.
        this.scriptQueue.clear();
        this.pendingQueue.clear();
        // "init" maps to command 30, which calls loadScripts and ends in changeState(0).
        this.scriptQueue.push(new String[]{"init"});
        BattleConfig.syncSettings(false, super.owner, -1);
        // The volume scale is ten times the stored setting. A soundVolume of 5 gives 50.
        super.owner.audio.setVolume(BattleConfig.soundVolume * 10);
        super.owner.setFrozen(false);
    }

    public final void exitGame() {
        if (S4 != SplashCanvas.scrambleTable[4]) return;
        super.owner.audio.stop();
        Midlet.exitGame();
    }

    /**
     * Reads /set.prm field by field in the exact byte order of the file, then loads property and
     * item tables. Each discarded read keeps later fields aligned, so adding or removing a read
     * shifts every field after it.
     */
    public final void loadSettings() {
        if (S6 != SplashCanvas.scrambleTable[6]) return;
        try {
        // If anything in this try throws, for example on a short file, the remaining fields keep
        // their earlier values and loading goes on with property.bin.
        BattleConfig.loadResource("/set.prm");
        // levelHpMp is filled column by column: [1][0], [2][0], [3][0], then [1][1] to [3][1].
        // Row 0 is not read.
        for (int i2 = 0;i2 < 2;++i2) {
            for (int i1 = 1;i1 < 4;++i1) {
                BattleConfig.levelHpMp[i1][i2] = BattleConfig.resourceStream.readUnsignedByte();
            }
        }
        // One unsigned byte of the file is read and discarded here.
        BattleConfig.resourceStream.readUnsignedByte();
        BattleConfig.enemyFleeChance = BattleConfig.resourceStream.readUnsignedByte();
        this.menuArrowColor = BattleConfig.resourceStream.readInt();
        BattleConfig.fleeChance = BattleConfig.resourceStream.readUnsignedByte();
        // Exactly five strings are always read. Any beyond the length of itemCategories are
        // consumed and dropped so the stream position stays right.
        for (int i1 = 0;i1 < 5;++i1) {
            if (i1 < BattleConfig.itemCategories.length) {
                BattleConfig.itemCategories[i1] = BattleConfig.resourceStream.readUTF();
                continue;
            }
            BattleConfig.resourceStream.readUTF();
        }
        BattleConfig.playerAnim = BattleConfig.resourceStream.readUTF();
        BattleConfig.panelColors[0] = BattleConfig.resourceStream.readInt();
        BattleConfig.panelColors[1] = BattleConfig.resourceStream.readInt();
        BattleConfig.panelColors[2] = BattleConfig.resourceStream.readInt();
        BattleConfig.textColor = BattleConfig.resourceStream.readInt();
        BattleConfig.highlightColor = BattleConfig.resourceStream.readInt();
        BattleConfig.borderColor = BattleConfig.resourceStream.readInt();
        // Discarded byte, followed later by two discarded strings, all read only to reach the next
        // field.
        BattleConfig.resourceStream.readUnsignedByte();
        BattleConfig.magicLabel = BattleConfig.resourceStream.readUTF();
        BattleConfig.resourceStream.readUTF();
        BattleConfig.resourceStream.readUTF();
        BattleConfig.encounterRange = BattleConfig.resourceStream.readUnsignedByte();
        BattleConfig.encounterMin = BattleConfig.resourceStream.readUnsignedByte();
        BattleConfig.cursor = BattleConfig.resourceStream.readUnsignedByte();
        BattleConfig.menuImageX = BattleConfig.resourceStream.readShort();
        BattleConfig.menuImageY = BattleConfig.resourceStream.readShort();
        BattleConfig.cursorX = BattleConfig.resourceStream.readShort();
        BattleConfig.cursorY = BattleConfig.resourceStream.readShort();
        BattleConfig.cursorStep = BattleConfig.resourceStream.readShort();
        BattleConfig.messageWait = BattleConfig.resourceStream.readUnsignedByte();
        BattleConfig.playerHeight = (byte)BattleConfig.resourceStream.readUnsignedByte();
        BattleConfig.showPortraits = BattleConfig.resourceStream.readUnsignedByte() == 1;
        BattleConfig.loadingFrames = (byte)BattleConfig.resourceStream.readUnsignedByte();
        BattleConfig.iconFrames = (byte)BattleConfig.resourceStream.readUnsignedByte();
        BattleConfig.itemsPerRow = (byte)BattleConfig.resourceStream.readUnsignedByte();
        for (int i = 0;i < BattleConfig.sectionColors.length;++i) {
            BattleConfig.sectionColors[i] = BattleConfig.resourceStream.readInt();
        }
        BattleConfig.titleColor = BattleConfig.resourceStream.readInt();
        for (int i = 0;i < BattleConfig.levelStats.length;++i) {
            BattleConfig.levelStats[i] = BattleConfig.resourceStream.readUnsignedByte();
        }
        BattleConfig.scrollArrowColor = BattleConfig.resourceStream.readInt();
        BattleConfig.scrollTrackColor = BattleConfig.resourceStream.readInt();
        BattleConfig.scrollThumbColor = BattleConfig.resourceStream.readInt();
        BattleConfig.tileSize = BattleConfig.resourceStream.readUnsignedByte();
        // tileSizeBase keeps the file value. It is used for sprite grids and scroll centring,
        // while tileSize stays the value the map arithmetic uses.
        BattleConfig.tileSizeBase = BattleConfig.tileSize;
        BattleConfig.levelGapLimit = BattleConfig.resourceStream.readUnsignedByte();
        // Count byte for the level reward entries. Zero leaves levelRewards empty.
        int entryCount = BattleConfig.resourceStream.readUnsignedByte();
        BattleConfig.levelRewards.removeAllElements();
        int[] entry = null;
        byte value1 = 0;
        for (int i = 0; i < entryCount; ++i) {
            // The file stores each entry's fields in a different order from the array. File bytes
            // a, b, c, d give entry {c, b, a, d}, and b is read signed. For bytes 5, 255, 2, 9
            // that is {2, -1, 5, 9}.
            int value2 = BattleConfig.resourceStream.readUnsignedByte();
            value1 = BattleConfig.resourceStream.readByte();
            int value0 = BattleConfig.resourceStream.readUnsignedByte();
            int value3 = BattleConfig.resourceStream.readUnsignedByte();
            entry = new int[4];
            entry[0] = value0;
            entry[1] = value1;
            entry[2] = value2;
            entry[3] = value3;
            BattleConfig.levelRewards.addElement(entry);
        }
        // A new array of 18 labels replaces any earlier one, and all 18 strings must be present in
        // the file.
        BattleConfig.labelArray = new String[18];
        for (int i = 0;i < BattleConfig.labelArray.length;++i) {
            BattleConfig.labelArray[i] = BattleConfig.resourceStream.readUTF();
        }
        BattleConfig.gaugeSegments = BattleConfig.resourceStream.readUnsignedByte();
        BattleConfig.resourceStream.readBoolean();
        // Non-positive values keep the current defaults.
        short s = 0;
        BattleConfig.messageWrap = (s = BattleConfig.resourceStream.readShort()) > 0 ? s : BattleConfig.messageWrap;
        BattleConfig.messageRows = (s = BattleConfig.resourceStream.readShort()) > 0 ? s : BattleConfig.messageRows;
        BattleConfig.messageX = (s = BattleConfig.resourceStream.readShort()) > 0 ? s : BattleConfig.messageX;
        BattleConfig.messageY = (s = BattleConfig.resourceStream.readShort()) > 0 ? s : BattleConfig.messageY;
        // Unlike the four fields above, these take the stored value even when it is zero or
        // negative.
        BattleConfig.battleMenuX = BattleConfig.resourceStream.readShort();
        BattleConfig.battleMenuY = BattleConfig.resourceStream.readShort();
        BattleConfig.alphaFades = BattleConfig.resourceStream.readUnsignedByte();
        BattleConfig.tintAllowed = BattleConfig.resourceStream.readUnsignedByte();
        BattleConfig.listTargets = BattleConfig.resourceStream.readUnsignedByte();
        BattleConfig.wapEntry = BattleConfig.resourceStream.readUnsignedByte();
        BattleConfig.descriptionOnTop = BattleConfig.resourceStream.readUnsignedByte() > 0;
        }catch (Exception ex){}
        // These two loads sit outside the try, so a failure here escapes loadSettings. Nulling
        // resourceStream after each load and calling gc frees the buffer before the next file.
        BattleConfig.loadResource("/property.bin");
        ResourceCache.loadProperties(BattleConfig.resourceStream);
        BattleConfig.resourceStream = null;
        System.gc();
        BattleConfig.loadResource("/item.bin");
        ResourceCache.loadItems(BattleConfig.resourceStream);
        BattleConfig.resourceStream = null;
        System.gc();
        // Called with false here. The "sendmsg" command calls it with true after it marks an entry
        // in saveBuffer.
        BattleConfig.syncMessageRecord(false);
    }

    /**
     * Registers the animation tables and controllers that script rows name by key, loads event.bin
     * and system images, then switches to the menu. It runs from the "init" command.
     */
    private void loadScripts() {
        if (S0 != SplashCanvas.scrambleTable[0]) return;
        super.owner.setFrozen(true);
        try {
            // The string keys here are the values that addSprite (args 9 and 11), "control" and
            // "setAnimation" look up, so a renamed key breaks scripts that name it.
            ResourceCache.putAnimTable("1*1*1", new SpriteAnimTable("1*1*1"));
            ResourceCache.putAnimTable("4*1*1", new SpriteAnimTable("4*1*1"));
            ResourceCache.putAnimTable("4*2*2", new SpriteAnimTable("4*2*2"));
            ResourceCache.putController("still", new Animation(this));
            ResourceCache.putController("manual", new WanderBehavior(this));
            ResourceCache.putAnimTable("1*2*2", new SpriteAnimTable("1*2*2"));
            ResourceCache.putAnimTable("4*2*3", new SpriteAnimTable("4*2*3"));
            ResourceCache.putAnimTable("4*2*4", new SpriteAnimTable("4*2*4"));
            ResourceCache.putController("auto", new AutoBehavior(this));
            ResourceCache.putController("serial", new ScriptRunner(this));
            // The loading and icon sprites are loaded only for positive frame counts. paintPart
            // relies on loadingAnim staying null otherwise.
            if (BattleConfig.loadingFrames > 0) {
                ResourceCache.load("system_18", BattleConfig.loadingFrames);
                BattleConfig.loadingAnim = ResourceCache.get("system_18");
            }
            if (BattleConfig.iconFrames > 0) {
                ResourceCache.load("system_19", BattleConfig.iconFrames);
                BattleConfig.spriteIcons = ResourceCache.get("system_19");
            }
            // Events must be loaded before any "trigger" row runs, because ResourceCache.getEvent
            // reads from this table.
            BattleConfig.loadResource("/event.bin");
            ResourceCache.loadEvents(BattleConfig.resourceStream);
            BattleConfig.resourceStream = null;
            System.gc();
            ResourceCache.loadGrid("system_10", 12, 12);
            ResourceCache.loadGrid("system_11", 7, 11);
            ResourceCache.load("system_12", 4);
            ResourceCache.get("system_14");
            ResourceCache.get("system_15");
            ResourceCache.load("system_16", 3);
            ResourceCache.get("system_1");
            ResourceCache.get("system_8");
            ResourceCache.get("system_9");
            ResourceCache.load("system_5", 11);
            // On an exception the method returns before this point, so the owner stays frozen and
            // no state is entered.
            super.owner.setFrozen(false);
            this.changeState(0);
            return;
        } catch (Exception exception) {}
    }

    /**
     * Adds script rows to scriptQueue and returns false only for null or empty input. With
     * addToPending true the new rows run before rows already queued, and with false they go after
     * them.
     */
    public final boolean runCommands(Object[] commands, boolean addToPending) {
        if (S6 != SplashCanvas.scrambleTable[6]) return false;
        if (commands == null || commands.length < 1) return false;
        String[] row;
        Object[] pending;
        // A lone row such as {"say","-1","Hi"} is wrapped so that the loop below sees one row.
        if (commands instanceof String[]) {
            this.argBuffer[0] = commands;
            commands = this.argBuffer;
        }
        pending = null;
        // Queued commands are taken out and re-appended after the new ones.
        if (addToPending && this.scriptQueue.count > 0) {
            pending = new Object[this.scriptQueue.count];
            for (int i = 0; i < pending.length; ++i) {
                pending[i] = this.scriptQueue.next();
            }
        }
        // Example with addToPending true and queue [A, B], adding [X, Y]: A and B are drained,
        // then X, Y, A, B are pushed, so X runs next.
        for (int index = 0; index < commands.length; ++index) {
            row = (String[]) commands[index];
            // A "scene" row gets an effect 0 transition queued just before it, and a "fight" row
            // gets effect 2. The effect rows therefore run first.
            if (row[0].equals("scene")) {
                this.scriptQueue.push(new String[]{"effect", String.valueOf(0)});
            }
            if (row[0].equals("fight")) {
                this.scriptQueue.push(new String[]{"effect", String.valueOf(2)});
            }
            this.scriptQueue.push(row);
        }
        if (pending != null) {
            for (int index = 0; index < pending.length; ++index) {
                this.scriptQueue.push((String[]) pending[index]);
            }
        }
        return true;
    }

    /**
     * Runs queued rows until the queue empties or a command returns false. Rows the rest of this
     * frame cannot finish stay queued for later onUpdate calls.
     */
    private void processScript() {
        if (S0 != SplashCanvas.scrambleTable[0]) return;
        // After "ftextwait", each call returns at once while a modal dialog is still open. The
        // first call after it closes only clears the flag, so rows resume on the next frame.
        if (waitingForText) {
            if (this.dialogBox.modal && !this.dialogBox.isClosed()) return;
            waitingForText = false;
            return;
        }
        while (this.scriptQueue.count >= 1) {
            String[] row;
            String[] row2;
            row = (String[]) this.scriptQueue.next();
            // A true "if" falls through: "if" is not in commandTable, so it is skipped like any
            // unknown name, and the rows inside run as normal. Their "end" row is dropped below.
            if (row[0].equals("if")) {
                int depth = 1;
                if (!this.conditionEvaluator.evaluate(row[1])) {
                    // Skip to the matching "end", honoring nested ifs.
                    do {
                        row2 = (String[]) this.scriptQueue.next();
                        if (row2[0].equals("if")) {
                            ++depth;
                        }
                        if (!row2[0].equals("end")) continue;
                        --depth;
                    } while (row2 != null && depth != 0);
                    continue;
                }
            }
            if (row[0].equals("end")) continue;
            // Tells runTrigger that a real row ran. Skipped branches and bare "end" rows do not
            // set it.
            this.scriptRan = true;
            int commandId = -1;
            int hash = row[0].hashCode();
            // Lookup compares hash codes only, and the first matching entry wins.
            for (int i = 0; i < commandTable.length; ++i) {
                if (hash != commandTable[i][0]) continue;
                commandId = commandTable[i][1];
                break;
            }
            boolean handled;
            // Unknown names are skipped. A known command returning false stops the loop with the
            // remaining rows left queued.
            if (commandId == -1 || (handled = this.runScriptCommand(commandId, row))) continue;
            break;
        }
    }

    /**
     * Puts value into the first zero entry of the actor's skills. If all slots are used or the
     * actor is absent, nothing changes.
     */
    public final void setActorSlot(int actor, int value) {
        if (S2 != SplashCanvas.scrambleTable[2]) return;
        for (int i2 = 0; i2 < this.actors.size(); ++i2) {
            ActionItem item = (ActionItem) this.actors.elementAt(i2);
            if (item.id != actor) continue;
            for (int i3 = 0; i3 < item.skills.length; ++i3) {
                if (item.skills[i3] != 0) continue;
                // The value is narrowed to a short, so values outside the short range wrap.
                item.skills[i3] = (short)value;
                break;
            }
            break;
        }
    }

    /**
     * Starts a battle from a "fight" row: arg 1 flee flag, arg 2 defeat flag, arg 3 map id, arg 4
     * enemy count, then that many enemy ids. For fight,1,0,-3,2,7,9 it loads mapdata entry 3,
     * stores picture id -3 and adds enemies 7 and 9.
     */
    private void startBattle(String[] args) {
        if (S2 != SplashCanvas.scrambleTable[2]) return;
        this.fleeAllowed = Integer.parseInt(args[1]);
        this.defeatEndsGame = Integer.parseInt(args[2]);
        // The absolute value picks the resource, while the signed value is kept as mapPicId.
        BattleConfig.loadIndexedResource("/mapdata", Math.abs(Integer.parseInt(args[3])));
        super.owner.battleScene.mapPicId = Integer.parseInt(args[3]);
        super.owner.battleScene.resourceName = super.owner.mapView.mapPicName;
        super.owner.battleScene.loadMap(BattleConfig.resourceStream);
        BattleConfig.resourceStream = null;
        ActionItem actionItem = null;
        for (int i = 0; i < this.actors.size(); ++i) {
            actionItem = (ActionItem) this.actors.elementAt(i);
            // Party members go into the battle with status reset to 0. They are the same objects
            // as in actors, so battle changes stay with them.
            actionItem.status = 0;
            super.owner.battleScene.addUnit(actionItem);
        }
        int enemyCount = Integer.parseInt(args[4]);
        for (int i = 0; i < enemyCount; ++i) {
            actionItem = new ActionItem(Integer.parseInt(args[i + 5]), true);
            super.owner.battleScene.addUnit(actionItem);
        }
        // Holds the script for 14 frames after the battle screen loads.
        this.delayFrames = 14;
        this.changeState(3);
    }

    /**
     * With arg 1 equal to 0, the inventory screen shows only the listed item ids, each opening menu
     * 2. Any other value restores the normal list.
     */
    private void openShop(String[] args) {
        // Buy mode is a static flag on InventoryScreen, so it stays set for later inventory
        // openings until another "shop" row sets it again.
        if (S3 != SplashCanvas.scrambleTable[3]) return;
        if (Integer.parseInt(args[1]) == 0) {
            InventoryScreen.buyMode = true;
            super.owner.inventoryScreen.inventory.removeAllElements();
            for (int i = 2; i < args.length; ++i) {
                Choice choice = ResourceCache.getItem(Integer.parseInt(args[i]));
                // targetMenu 2 is applied to the cached item object from ResourceCache.getItem.
                choice.targetMenu = 2;
                super.owner.inventoryScreen.inventory.addElement(choice);
            }
        } else {
            InventoryScreen.buyMode = false;
        }
        this.changeState(2);
    }

    /**
     * Sets stat 3 and stat 5 of every party member. A value of 0 or more is written as given, -1
     * copies from stat 2 or stat 4 (field 3), and other negatives leave the stat alone. With 10
     * and -1, stat 3 becomes 10 and stat 5 is refilled from stat 4.
     */
    private void setPartyHpMp(int value1, int value2) {
        if (S4 != SplashCanvas.scrambleTable[4]) return;
        ActionItem item = null;
        for (int idx2 = 0; idx2 < this.actors.size(); ++idx2) {
            item = (ActionItem)this.actors.elementAt(idx2);
            // Setting a non-negative value also clears the defeated flag, even when the value is
            // 0.
            if (value1 >= 0) {
                item.setStat(3, 0, value1, true);
                if (value1 >= 0) {
                    item.defeated = false;
                } else {
                    item.defeated = true;
                }
            }
            if (value1 == -1) {
                item.setStat(3, 0, item.getStat(2, 3), true);
                item.defeated = false;
            }
            if (value2 >= 0) {
                item.setStat(5, 0, value2, true);
            }
            if (value2 != -1) continue;
            item.setStat(5, 0, item.getStat(4, 3), true);
        }
    }

    /**
     * Starts screen transition n. Effects 0 and 1 centre on the player sprite (id 0), 2, 3 and 6
     * use the origin, 4 uses x 28, and any other value starts nothing here.
     */
    private void startEffect(int n) {
        if (S0 != SplashCanvas.scrambleTable[0]) return;
        if (n == 0 || n == 1) {
            Sprite sprite = null;
            if (super.owner.mapView != null) {
                sprite = super.owner.mapView.findSprite(0);
            }
            if (sprite != null) {
                // The centre is the screen position of the player's tile middle. With tileSize 16,
                // posX 5 and mapOffsetX -32, x is -32 + 80 + 8 = 56.
                int n2 = BattleConfig.tileSize;
                this.transition.start(n, super.owner.mapView.mapOffsetX + sprite.posX * n2 + n2 / 2,
                        super.owner.mapView.mapOffsetY + sprite.posY * n2 + n2 / 2);
            }
        }
        if (n == 2 || n == 3) {
            this.transition.start(n, 0, 0);
        }
        if (n == 4) {
            this.transition.start(n, 28, 0);
        }
        if (n == 6) {
            this.transition.start(n, 0, 0);
        }
    }

    /**
     * Loads a scene map while frozen, then queues the map's own rows ahead of anything already
     * waiting. On an exception it returns with the owner still frozen.
     */
    private void enterScene(int sceneId, int arrivalMask, int spawnX, int spawnY) {
        if (S0 != SplashCanvas.scrambleTable[0]) return;
        try {
            super.owner.setFrozen(true);
            BattleConfig.loadIndexedResource("scene", sceneId);
            super.owner.mapView.loadMap(BattleConfig.resourceStream, sceneId, arrivalMask, spawnX, spawnY);
            this.blocked = false;
            if (super.owner.mapView.tileNames != null) {
                // addToPending true makes the new map's rows run before rows queued by the script
                // that changed scenes.
                this.runCommands(super.owner.mapView.tileNames, true);
            }
            BattleConfig.resourceStream = null;
            // Drops key state so a key held during the load does not carry into the new map.
            BattleManager.consume();
            System.gc();
            Thread.yield();
            super.owner.setFrozen(false);
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Unloads the current screen and loads stateList[state]. The owner stays frozen while this
     * happens and transitioning is true, so onUpdate, key and paint calls skip the screen. An
     * out-of-range state or interrupt is swallowed, and the finally block always unfreezes.
     */
    public final void changeState(int state) {
        if (S6 != SplashCanvas.scrambleTable[6]) return;
        this.transitioning = true;

        try {
            this.currentState = state;
            super.owner.setFrozen(true);
            // A short pause before the screen swap, made while frozen.
            Thread.sleep(30L);
            if (this.lastState != -1 && this.activeState != null) {
                // The screen being left gets onUnload only after a screen has been loaded once, so
                // the first call does not unload anything.
                this.activeState.onUnload();
            }
            // Going from the map (4) to the battle (3) starts transition 3.
            if (this.lastState == 4 && state == 3) {
                this.startEffect(3);
            }
            this.lastState = state;
            this.activeState = (UiComponent) this.stateList.elementAt(state);
            if (this.activeState != null) {
                this.activeState.onLoad();
            }
        } catch (Exception exception) {
        } finally {
            this.transitioning = false;
            super.owner.setFrozen(false);
        }
    }

    /**
     * Builds a map sprite from a "csprite" row. Args 1 to 8 are id, name string, x, y, facing,
     * frame, animation speed and move speed. Args 9 to 14 are animation key, picture id,
     * controller key, behaviour slot, kind and data slot. An optional arg 15 sets zBase.
     */
    private void addSprite(String[] args) {
        if (S2 != SplashCanvas.scrambleTable[2]) return;
        try {
            int n = Integer.parseInt(args[1]);
            String string = args[2];
            int x = Integer.parseInt(args[3]);
            int y = Integer.parseInt(args[4]);
            byte facing = (byte)Integer.parseInt(args[5]);
            byte frame = (byte)Integer.parseInt(args[6]);
            byte animSpeed = (byte)Integer.parseInt(args[7]);
            byte moveSpeed = (byte)Integer.parseInt(args[8]);
            SpriteAnimTable anim = ResourceCache.getAnimTable(args[9]);
            String name = "sprite_" + args[10];
            Animation cell = ResourceCache.getController(args[11]);
            Behavior extra = null;
            // A slot index of -1, or an empty slot, leaves the behaviour null. The data slot below
            // follows the same rule.
            if (Integer.parseInt(args[12]) != -1 && this.slots[Integer.parseInt(args[12])] != null) {
                extra = (Behavior)this.slots[Integer.parseInt(args[12])];
            }
            byte kind = (byte)Integer.parseInt(args[13]);
            Object[] data = null;
            if (Integer.parseInt(args[14]) != -1  && this.slots[Integer.parseInt(args[14])] != null) {
                data = (Object[])(this.slots[Integer.parseInt(args[14])]);
            }
            // zBase is 24 unless the row has exactly 16 fields.
            byte zBase = 24;
            if (args.length == 16 && args[15] != null) {
                zBase = (byte)Integer.parseInt(args[15]);
            }
            // The picture name is recorded in loadedPics before the grid is loaded.
            super.owner.mapView.loadedPics.addElement(name);
            ResourceCache.loadGrid(name, BattleConfig.tileSizeBase, zBase);
            Sprite sprite = new Sprite(n, string, x, y, facing, frame, animSpeed, moveSpeed, anim, name, cell, extra, kind, data, zBase);
            sprite.bindMap(super.owner.mapView.mapWidth, super.owner.mapView.mapHeight, super.owner.mapView.eventTiles);
            super.owner.mapView.addSprite(sprite);
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    public final void showMessage(int sourceId, String string2, String string3, boolean bl) {
        if (S4 != SplashCanvas.scrambleTable[4]) return;
        this.showMessageAt(sourceId, string2, string3, bl, BattleConfig.messageWait);
    }

    /**
     * Opens the dialog box for a speaker id. Ids of 0 or more show the face of the sprite with
     * that id, -1 shows no face, and -2 also passes false as the sixth argument. top is passed
     * straight to the box.
     */
    private void showMessageAt(int sourceId, String string2, String string3, boolean bl, int top) {
        if (S1 != SplashCanvas.scrambleTable[1]) return;
        String imagePath = null;
        Sprite sprite = super.owner.mapView.findSprite(sourceId);
        if (sprite != null && sourceId >= 0) {
            imagePath = sprite.faceName;
        }
        this.dialogBox.open(imagePath, sourceId, string2, string3, bl, sourceId != -2, top);
        // Set here, but onUpdate recomputes busy from pendingSignal on the next frame.
        this.busy = true;
    }

    /**
     * Writes the whole game state to record `slot` of the "record" store. It refuses on maps
     * without special tiles unless forced, and whenever the player sprite stands on an exit point.
     * It returns true only after the store is closed.
     */
    public final boolean saveGame(int slot, boolean force) {
        if (S0 != SplashCanvas.scrambleTable[0]) return false;
        Sprite sprite = super.owner.mapView.findSprite(0);
        if (!super.owner.mapView.hasSpecialTiles && !force) return false;
        // exitPoints holds x, y pairs. With {3, 7, 10, 2}, a player at tile 10, 2 cannot save.
        for (int i = 0; i < super.owner.mapView.exitPoints.length / 2; ++i) {
            if (sprite.posX != super.owner.mapView.exitPoints[i * 2] ||
                    sprite.posY != super.owner.mapView.exitPoints[i * 2 + 1]) continue;
            return false;
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream outputStream = new DataOutputStream(byteArrayOutputStream);
        RecordStore store = null;
        try {
            ActionItem player;
            store = RecordStore.openRecordStore("record", true);
            // The field order written here must match loadGame read for read. The audio bytes at
            // the end are written but not read back.
            for (int i = 0; i < BattleConfig.panelColors.length; ++i) {
                outputStream.writeInt(BattleConfig.panelColors[i]);
            }
            outputStream.writeInt(this.actors.size());
            for (int i = 0; i < this.actors.size(); ++i) {
                player = (ActionItem)this.actors.elementAt(i);
                outputStream.writeInt(player.id);
                player.save(outputStream);
            }
            outputStream.writeInt(this.reserveActors.size());
            for (int i = 0; i < this.reserveActors.size(); ++i) {
                player = (ActionItem)this.reserveActors.elementAt(i);
                outputStream.writeInt(player.id);
                player.save(outputStream);
            }
            ResourceCache.saveInventory(outputStream);
            ResourceCache.saveEventFlags(outputStream);
            outputStream.writeInt(this.money);
            outputStream.writeUTF(BattleConfig.playerAnim);
            outputStream.writeUTF(this.playerPic);
            outputStream.writeByte(this.playerAnimSpeed);
            outputStream.writeInt(super.owner.mapView.mapId);
            outputStream.writeInt(sprite.posX);
            outputStream.writeInt(sprite.posY);
            outputStream.writeInt(sprite.facing);
            outputStream.writeInt(super.owner.mapView.encounterCountdown);
            outputStream.writeInt(BattleConfig.safeSteps);
            outputStream.writeByte(BattleConfig.encounterRange);
            outputStream.writeByte(BattleConfig.encounterMin);
            outputStream.writeByte(super.owner.audio.volumeLevel);
            outputStream.writeByte(super.owner.audio.soundMode);
            // Three slots: on first save, the other slots are filled with placeholders.
            if (store.getNumRecords() > 2) {
                store.setRecord(slot, byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
            } else {
                // On a store with at most two records, three records are added in order. The
                // chosen slot gets the data and the others get four zero bytes. For slot 2 the
                // adds are placeholder, data, placeholder.
                for (int i = 1; i < 4; ++i) {
                    if (i == slot) {
                        store.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
                        continue;
                    }
                    store.addRecord(new byte[]{0, 0, 0, 0}, 0, 4);
                }
            }
            byteArrayOutputStream.close();
            store.closeRecordStore();
        } catch (Exception exception) {
            closeStore(store);
            return false;
        }
        return true;
    }

    /**
     * Reads record `slot` in saveGame's order and rebuilds the party, inventory, flags and
     * position. It then enters the saved scene and switches to the map screen.
     */
    public final boolean loadGame(int slot) {
        if (S2 != SplashCanvas.scrambleTable[2]) return false;
        RecordStore store = null;
        try {
            int reserveSize;
            int partySize;
            ActionItem item;
            store = RecordStore.openRecordStore("record", false);
            // A four-byte placeholder record is too short for this layout, because at least the
            // two count ints must be read. Loading such a slot therefore throws and returns false.
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(store.getRecord(slot));
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            for (int i = 0; i < BattleConfig.panelColors.length; ++i) {
                BattleConfig.panelColors[i] = dataInputStream.readInt();
            }
            // A party or reserve count of 0 keeps the lists already in memory, and the lists are
            // cleared only when members follow.
            if ((partySize = dataInputStream.readInt()) > 0) {
                System.gc();
                this.actors.removeAllElements();
                for (int i = 0; i < partySize; ++i) {
                    item = new ActionItem(dataInputStream.readInt(), false);
                    item.load(dataInputStream);
                    this.actors.addElement(item);
                }
            }
            if ((reserveSize = dataInputStream.readInt()) > 0) {
                System.gc();
                this.reserveActors.removeAllElements();
                for (int i = 0; i < reserveSize; ++i) {
                    item = new ActionItem(dataInputStream.readInt(), false);
                    item.load(dataInputStream);
                    this.reserveActors.addElement(item);
                }
            }
            ResourceCache.loadInventory(dataInputStream);
            ResourceCache.loadEventFlags(dataInputStream);
            this.money = dataInputStream.readInt();
            BattleConfig.playerAnim = dataInputStream.readUTF();
            this.playerPic = dataInputStream.readUTF();
            this.playerAnimSpeed = dataInputStream.readByte();
            // The saved map id, tile x, tile y and facing are passed to enterScene in that order.
            int sceneId = dataInputStream.readInt();
            int tileX = dataInputStream.readInt();
            int tileY = dataInputStream.readInt();
            int facing = dataInputStream.readInt();
            int countdown = dataInputStream.readInt();
            BattleConfig.safeSteps = dataInputStream.readInt();
            BattleConfig.encounterRange = dataInputStream.readByte();
            BattleConfig.encounterMin = dataInputStream.readByte();
            byteArrayInputStream.close();
            store.closeRecordStore();
            System.gc();
            this.enterScene(sceneId, tileX, tileY, facing);
            System.gc();
            this.changeState(4);
            // The countdown is restored after changeState(4), so it replaces whatever the map
            // screen's onLoad set.
            super.owner.mapView.encounterCountdown = countdown;
            return true;
        } catch (Exception exception) {
            closeStore(store);
            super.owner.mapView.encounterCountdown = 0;
            return false;
        }
    }

    /** Closes a store that a failed save or load left open. */
    private static void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Passes a choice to the sprite with choice scripts, at most once per script step. The flag
     * stays set when the sprite takes the choice, and is cleared again when no such sprite exists.
     */
    public final void setChoice(int spriteId, int choice) {
        if (S1 != SplashCanvas.scrambleTable[1]) return;
        Sprite sprite;
        if (!this.choiceActive) {
            this.choiceActive = true;
            sprite = super.owner.mapView.findSprite(spriteId);
            if (sprite != null && sprite.choiceScripts != null && sprite.choiceScripts.length > 0) {
                sprite.selectChoice((byte) choice);
                return;
            }
            this.choiceActive = false;
        }
    }

    public final void refreshScene() {
        if (S0 != SplashCanvas.scrambleTable[0]) return;
        super.owner.mapView.resetEncounterCountdown();
    }

    /**
     * Runs the actions of one map tile immediately. It returns true if at least one command ran,
     * not counting skipped branches and unknown names.
     */
    public final boolean runTrigger(int tileX, int tileY) {
        if (S1 != SplashCanvas.scrambleTable[1]) return false;
        // addToPending false puts the tile actions behind rows already queued, and processScript
        // runs them in this same call.
        this.runCommands(super.owner.mapView.getTriggerActions(tileX, tileY), false);
        this.scriptRan = false;
        this.processScript();
        if (this.scriptRan) return true;
        return false;
    }

    public final void pauseScene() {
        if (S6 != SplashCanvas.scrambleTable[6]) return;
        super.owner.mapView.tryRandomEncounter();
    }

    /**
     * Per-frame tick that clamps money, counts down delays, advances the script, applies
     * blockLevel and shaking, and updates the active screen. The transition and dialog box update
     * last.
     */
    public final void onUpdate() {
        if (S2 != SplashCanvas.scrambleTable[2]) return;
        // Example: money at 120000 becomes 99999, and -5 becomes 0.
        if (this.money > 99999) {
            this.money = 99999;
        }
        if (this.money < 0) {
            this.money = 0;
        }
        this.busy = this.pendingSignal > 0;
        if (this.delayFrames > 0) {
            --this.delayFrames;
        }
        // The script advances only when nothing signals busy and no delay remains.
        if (!this.busy && this.delayFrames == 0 && this.scriptQueue.count > 0) {
            this.choiceActive = false;
            this.processScript();
        }
        // Sprites are switched off once when blockLevel turns positive and on once when it returns
        // to 0. Other frames make no call.
        if (this.blockLevel > 0 && !this.blocked) {
            super.owner.mapView.setSpritesActive(false);
            this.blocked = true;
        }
        if (this.blockLevel == 0 && this.blocked) {
            super.owner.mapView.setSpritesActive(true);
            this.blocked = false;
        }
        if (this.shaking) {
            this.shakeX = BattleConfig.randomBelow(4);
            this.shakeY = BattleConfig.randomBelow(4);
        }
        if (this.lastState != -1 && !this.transitioning && this.activeState != null) {
            this.activeState.onUpdate();
        }
        // The transition and dialog box update even while a screen change is in progress.
        this.transition.update();
        this.dialogBox.update();
    }

    /**
     * Records the key for BattleManager, then passes it on to the active screen. While the screen
     * shakes, key presses are ignored.
     */
    public final void onKeyPressed(int key) {
        if (S1 != SplashCanvas.scrambleTable[1]) return;
        if (this.shaking) return;
        BattleManager.setKey(true, this.gameAction(key));
        if (this.lastState != -1 && !this.transitioning && this.activeState != null) {
            this.activeState.onKeyPressed(key);
        }
    }

    public final void onKeyReleased(int key) {
        if (S2 != SplashCanvas.scrambleTable[2]) return;
        if (this.shaking) return;
        BattleManager.setKey(false, this.gameAction(key));
        if (this.lastState != -1 && !this.transitioning && this.activeState != null) {
            this.activeState.onKeyReleased(key);
        }
    }

     public final void onHideNotify() {
         if (S7 != SplashCanvas.scrambleTable[7]) return;
         BattleManager.consume();
    }

    /**
     * Marks the map for a full redraw and drops held keys when the display comes back.
     */
    public final void onShowNotify() {
        if (S7 != SplashCanvas.scrambleTable[7]) return;
        if (super.owner.mapView != null) {
            super.owner.mapView.needsRedraw = true;
        }
        BattleManager.consume();
    }

    /**
     * Paints the active screen, shifted by the shake offsets, then paints the transition and
     * dialog box unshifted on top, all within a 240 by 320 clip.
     */
    public final void paintContent(Graphics g) {
        if (S5 != SplashCanvas.scrambleTable[5]) return;
        g.setClip(0, 0, 240, 320);
        if (this.shaking) {
            g.translate(this.shakeX, this.shakeY);
        }
        if (this.lastState != -1 && !this.transitioning && this.activeState != null) {
            this.activeState.paintContent(g);
        }
        if (this.shaking) {
            // Undoes the whole current translation, including any left by the screen, so the
            // overlays start at the origin.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
        }
        this.transition.render(g);
        this.dialogBox.paint(g);
    }

    /**
     * Draws the loading screen whenever the loading animation exists and returns true. It returns
     * false and draws nothing otherwise.
     */
    public final boolean paintPart(Graphics g) {
        if (S7 != SplashCanvas.scrambleTable[7]) return false;
        g.setClip(0, 0, 240, 320);
        if (BattleConfig.loadingAnim != null) {
                String string = "\u8bfb\u53d6\u4e2d";
                // Centres the label horizontally, and the animation frame is drawn just to its
                // left. A label 60 pixels wide gives offsetX 90.
                int offsetX = (240 - BattleConfig.measureText(string)) / 2;
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(255, 255, 255);
                g.drawString(string, offsetX + 4, 155, 20);
                // The frame index wraps at the frame count. loadingAnim is set only when
                // loadingFrames is positive, so the modulo never divides by zero.
                BattleConfig.loadingAnim.drawFrame(g, this.loadingTick % BattleConfig.loadingFrames, offsetX - BattleConfig.loadingAnim.getFrameWidth(), 164 - BattleConfig.loadingAnim.getFrameHeight() / 2);
                ++this.loadingTick;
                if (this.loadingTick > 127) {
                    this.loadingTick = 0;
                }
                return true;
        }
        return false;
    }


    // Returns true when the script loop may go on with the next command.
    private boolean runScriptCommand(int cmdId, String[] args) {
        // Runs one script command. It returns true when the loop may take the next row, and false
        // to pause after this command, for example to let a dialog, transition, state change or
        // delay play out.
        if (S3 != SplashCanvas.scrambleTable[3]) return false;
        int n;
        switch (cmdId) {
            case 0: {
                this.showMessage(Integer.parseInt(args[1]), args[2], null, false);
                break;
            }
            case 1: {
                this.showMessage(Integer.parseInt(args[1]), args[2], args[3], false);
                break;
            }
            // "info" forms depend on the field count. info,text narrates with the default top.
            // info,text,40 uses top 40. info,text,40,0 also passes false for the wait flag. Longer
            // rows show nothing.
            case 2: {
                if (args.length <= 2) {
                    this.showMessage(-1, args[1], null, true);
                    break;
                }
                if (args.length <= 3) {
                    this.showMessageAt(-2, args[1], null, true, Integer.parseInt(args[2]));
                    break;
                }
                if (args.length <= 4) {
                    this.showMessageAt(-2, args[1], null, Integer.parseInt(args[3]) == 1, Integer.parseInt(args[2]));
                    break;
                }
                break;
            }
            case 3: {
                this.startBattle(args);
                break;
            }
            case 4: {
                // Event 0 empties both party lists before its rows are queued.
                int n2 = Integer.parseInt(args[1]);
                if (n2 == 0) {
                    this.actors.removeAllElements();
                    this.reserveActors.removeAllElements();
                }
                // The event's rows run ahead of the rows that were already queued.
                this.runCommands(ResourceCache.getEvent(n2), true);
                return true;
            }
            case 5: {
                // The slot index is not range-checked here, and slots has ten entries.
                this.slots[Integer.parseInt(args[1])] = BattleConfig.parseNestedRows(args[2], '/', ',');
                return true;
            }
            case 6: {
                // Discards every remaining queued row and pauses.
                this.scriptQueue.clear();
                break;
            }
            case 7:
            case 8: {
                // Both spellings set the encounter range and minimum used by random encounters.
                BattleConfig.encounterRange = Integer.parseInt(args[1]);
                BattleConfig.encounterMin = Integer.parseInt(args[2]);
                return true;
            }
            case 9:
            case 10: {
                BattleConfig.playerAnim = args[1];
                SpriteAnimTable table;
                // An unknown animation key still updates playerAnim, but leaves the player
                // sprite's table unchanged.
                if ((table = ResourceCache.getAnimTable(BattleConfig.playerAnim)) != null) {
                    super.owner.mapView.findSprite(0).setAnimTable(table);
                }
                return true;
            }
            case 11: {
                ResourceCache.addItem(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
                return true;
            }
            case 12: {
                this.money += Integer.parseInt(args[1]);
                return true;
            }
            case 13: {
                // The sprite steps back, and the script pauses for this frame.
                super.owner.mapView.findSprite(Integer.parseInt(args[1])).stepBack();
                break;
            }
            case 14: {
                super.owner.mapView.setTile(Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]));
                return true;
            }
            case 15: {
                // The rows become a Behavior in the slot, ready for "sserial" or addSprite to
                // attach to a sprite.
                this.slots[Integer.parseInt(args[1])] = new Behavior(BattleConfig.parseNestedRows(args[2], '/', ','));
                return true;
            }
            case 16: {
                // Attaches the slot's Behavior to a sprite and pauses the script.
                super.owner.mapView.findSprite(Integer.parseInt(args[1])).setBehavior((Behavior) this.slots[Integer.parseInt(args[2])]);
                break;
            }
            case 17: {
                super.owner.mapView.focusSprite = super.owner.mapView.findSprite(Integer.parseInt(args[1]));
                return true;
            }
            case 18: {
                int col = Integer.parseInt(args[1]);
                int rowIndex = Integer.parseInt(args[2]);
                int n3 = Integer.parseInt(args[3]);
                // Scroll target is the tile centre: the column uses tileSize plus half of
                // tileSizeBase, and the row uses tileSize plus half of playerHeight. With
                // tileSize 16, tileSizeBase 16 and col 3, x is 48 + 8 = 56.
                super.owner.mapView.startScroll(col * BattleConfig.tileSize + BattleConfig.tileSizeBase / 2, rowIndex * BattleConfig.tileSize + BattleConfig.playerHeight / 2, n3);
                break;
            }
            case 19: {
                addSprite(args);
                return true;
            }
            case 20: {
                super.owner.mapView.removeSprite(Integer.parseInt(args[1]));
                return true;
            }
            case 21: {
                super.owner.mapView.findSprite(Integer.parseInt(args[1])).setController(ResourceCache.getController(args[2]));
                return true;
            }
            case 22: {
                int spriteId = Integer.parseInt(args[1]);
                int targetX = Integer.parseInt(args[2]);
                int targetY = Integer.parseInt(args[3]);
                byte step = (byte) Integer.parseInt(args[4]);
                super.owner.mapView.findSprite(spriteId).moveTo(targetX, targetY, step);
                return true;
            }
            case 23: {
                int found = 0;
                // Moves the member from reserve into the party if present there. Otherwise it
                // creates a fresh ActionItem with that id, so a repeated id adds a second member.
                n = Integer.parseInt(args[1]);
                for (int i2 = 0; i2 < this.reserveActors.size(); ++i2) {
                    if (((ActionItem) this.reserveActors.elementAt(i2)).id != n) continue;
                    this.actors.addElement(this.reserveActors.elementAt(i2));
                    this.reserveActors.removeElementAt(i2);
                    found = 1;
                    break;
                }
                if (found == 0) {
                    this.actors.addElement(new ActionItem(n, false));
                }
                return true;
            }
            case 24: {
                if (args[1] == null) return true;
                // An existing head image is unloaded before a new one is loaded, and -1 only
                // unloads.
                if (ResourceCache.get("say_head") != null || Integer.parseInt(args[1]) == -1) {
                    ResourceCache.unload("say_head");
                }
                if (Integer.parseInt(args[1]) != -1) {
                    // The head image is read from /system/4_ plus the argument plus .png and
                    // cached as "say_head".
                    ResourceCache.put(BattleConfig.loadImage("/system/4_" + args[1] + ".png"), "say_head");
                }
                return true;
            }
            case 25: {
                n = Integer.parseInt(args[1]);
                for (int i3 = 0; i3 < this.actors.size(); ++i3) {
                    if (((ActionItem) this.actors.elementAt(i3)).id != n) continue;
                    // The member is added to reserveActors and stays in actors. "dplayer"
                    // afterwards removes it from the party.
                    this.reserveActors.addElement(this.actors.elementAt(i3));
                    break;
                }
                return true;
            }
            case 26: {
                n = Integer.parseInt(args[1]);
                for (int i4 = 0; i4 < this.actors.size(); ++i4) {
                    if (((ActionItem) this.actors.elementAt(i4)).id != n) continue;
                    this.actors.removeElementAt(i4);
                    break;
                }
                return true;
            }
            case 27: {
                n = Integer.parseInt(args[1]);
                for (int i5 = 0; i5 < this.reserveActors.size(); ++i5) {
                    if (((ActionItem) this.reserveActors.elementAt(i5)).id != n) continue;
                    this.reserveActors.removeElementAt(i5);
                    break;
                }
                return true;
            }
            case 28: {
                // Player pictures use the same "sprite_" prefix as addSprite, so the id matches
                // addSprite's picture names.
                this.playerPic = "sprite_" + args[1];
                super.owner.mapView.setSpritePic(this.playerPic);
                return true;
            }
            case 29: {
                this.setPartyHpMp(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
                return true;
            }
            case 30: {
                this.loadScripts();
                break;
            }
            case 31: {
                // Music stops before any screen change. Arg 2 is parsed but its value is not used,
                // so it must still be a number.
                super.owner.audio.stop();
                int state = Integer.parseInt(args[1]);
                Integer.parseInt(args[2]);
                this.changeState(state);
                return true;
            }
            case 32: {
                super.owner.audio.stop();
                this.enterScene(Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]));
                return true;
            }
            case 33: {
                startEffect(Integer.parseInt(args[1]));
                break;
            }
            case 34: {
                // Script saves always use slot 1 and bypass the special-tile check, but still
                // refuse on exit tiles.
                saveGame(1, true);
                return true;
            }
            case 35: {
                loadGame(1);
                return true;
            }
            case 36: {
                super.owner.restart();
                break;
            }
            case 37: {
                openShop(args);
                break;
            }
            case 38: {
               setActorSlot(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
                return true;
            }
            case 39: {
                ActionItem ai = null;
                n = Integer.parseInt(args[2]);
                for (int i7 = 0; i7 < this.actors.size(); ++i7) {
                    if (((ActionItem) this.actors.elementAt(i7)).id != n) continue;
                    ai = (ActionItem) this.actors.elementAt(i7);
                    break;
                }
                if (ai == null) return true;
                ResourceCache.addItem(Integer.parseInt(args[1]), 1);
                ai.equip(ResourceCache.getItem(Integer.parseInt(args[1])), true);
                return true;
            }
            case 40: {
                super.owner.audio.play(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
                return true;
            }
            case 41: {
                super.owner.audio.stop();
                return true;
            }
            case 42: {
                if (args[1] != null) {
                    // Starts transition 5 with the given width.
                    this.transition.start(5, Integer.parseInt(args[1]), 0);
                }
                break;
            }
            case 43: {
                // When BattleConfig.tintAllowed is 0 this command does nothing.
                if (BattleConfig.tintAllowed == 0) return true;
                int count = 1;
                BattleConfig.tintLevel = Integer.parseInt(args[1]);
                // Four or more arguments start effect 7 with a tint colour from args 2 to 4 and an
                // optional count in arg 5. With fewer arguments, tint level 0 only clears the map
                // tint.
                if (args.length >= 5) {
                    BattleConfig.tintColor[0] = Integer.parseInt(args[2]);
                    BattleConfig.tintColor[1] = Integer.parseInt(args[3]);
                    BattleConfig.tintColor[2] = Integer.parseInt(args[4]);
                    if (args.length >= 6) {
                        count = Integer.parseInt(args[5]);
                    }
                    this.transition.start(7, BattleConfig.tintLevel, count);
                    break;
                }
                if (BattleConfig.tintLevel == 0) {
                    super.owner.mapView.tinted = false;
                }
                break;
            }
            case 44: {
                super.owner.mapView.setSpriteVisible(Integer.parseInt(args[1]), Integer.parseInt(args[2]) != 0);
                return true;
            }
            case 45: {
                // Packs three channel values into one RGB int. 255, 128, 0 gives 0xFF8000.
                BattleConfig.panelColors[Integer.parseInt(args[1])] = Integer.parseInt(args[2]) << 16 | Integer.parseInt(args[3]) << 8 | Integer.parseInt(args[4]);
                return true;
            }
            case 46: {
                Sprite sprite;
                if ((sprite = super.owner.mapView.findSprite(Integer.parseInt(args[1]))) != null) {
                    sprite.iconIndex = (byte)Integer.parseInt(args[2]);
                }
                return true;
            }
            case 47: {
                // Any non-zero argument starts shaking, which also blocks key input. Zero stops
                // it.
                this.shaking = Integer.parseInt(args[1]) != 0;
                return true;
            }
            case 48: {
                // Pauses the script until a modal dialog closes (see processScript).
                this.waitingForText = true;
                break;
            }
            case 49: {
                this.dialogBox.customX = Integer.parseInt(args[1]);
                return true;
            }
            case 50: {
                this.dialogBox.customY = Integer.parseInt(args[1]);
                return true;
            }
            case 51: {
                this.dialogBox.customRows = Integer.parseInt(args[1]);
                return true;
            }
            case 52: {
                this.dialogBox.customWidth = Integer.parseInt(args[1]);
                return true;
            }
            case 53: {
                // With only ftext,flag, shadow and modal are both reset to false. A third and
                // fourth field set each one, and a modal dialog also swaps the player to the
                // "still" controller.
                this.dialogBox.customPosition = Integer.parseInt(args[1]) != 0;
                if (args.length >= 3 && args[2] != null) {
                    BattleConfig.shadowEnabled = Integer.parseInt(args[2]) != 0;
                }
                if (args.length >= 4 && args[3] != null) {
                    this.dialogBox.modal = Integer.parseInt(args[3]) != 0;
                    if (this.dialogBox.modal) {
                        super.owner.mapView.findSprite(0).setController(ResourceCache.getController("still"));
                    }
                }
                if (args.length >= 3) {
                    break;
                }
                BattleConfig.shadowEnabled = false;
                this.dialogBox.modal = false;
                break;
            }
            case 54: {
                // Stored as a byte, so values above 127 wrap negative. "%var%" in the next two
                // commands reads this value.
                BattleConfig.flagByte = (byte)Integer.parseInt(args[1]);
                return true;
            }
            case 55: {
                int index = 0;
                if (args[1].equals("%var%")) {
                    index = BattleConfig.flagByte;
                } else {
                    index = Integer.parseInt(args[1]);
                }
                // With a third field of 1, the intro is skipped once saveBuffer marks the index.
                if (args.length > 2 && Integer.parseInt(args[2]) == 1 && BattleConfig.saveBuffer[index] == 1) return true;
                String str = null;
                String tempStr;
                try {
                    // The intro text comes from the application property SMS-Intro plus the index.
                    // A missing property queues nothing.
                    tempStr = ((MIDlet)super.owner.parent).getAppProperty("SMS-Intro" + index);
                    if (tempStr != null) {
                        str = tempStr;
                    }
                } catch (Exception exception) {}
                if (str == null) return true;
                // The intro is queued ahead of the remaining rows.
                this.runCommands(new String[]{"say", "-1", str}, true);
                return true;
            }
            case 56: {
                this.billingStatus = 3;
                boolean persist = true;
                int index = 0;
                if (args[1].equals("%var%")) {
                    index = BattleConfig.flagByte;
                } else {
                    index = Integer.parseInt(args[1]);
                }
                // Only an unmarked index sends. A marked index leaves billingStatus at 3.
                if (BattleConfig.saveBuffer[index] == 0) {
                    String str = null;
                    String tempStr = ((MIDlet)super.owner.parent).getAppProperty("SMS-Billing-Code" + index);
                    try {
                        if (tempStr != null) {
                            str = tempStr;
                        }
                    } catch (Exception exception) {
                    }

                    if (str == null) {
                        this.billingStatus = 0;
                    } else {
                        BattleConfig.decodeKeyValue(str);
                        // After a successful send, the index is marked and synced unless a fourth
                        // field other than 1 asks not to persist.
                        if (BattleConfig.sendSms(BattleConfig.decodedValue, BattleConfig.decodedName)) {
                            if (args.length >= 4) {
                                persist = Integer.parseInt(args[3]) == 1;
                            }
                            if (persist) {
                                BattleConfig.saveBuffer[index] = 1;
                                BattleConfig.syncMessageRecord(true);
                            }
                            this.billingStatus = 1;
                        } else {
                            this.billingStatus = 0;
                        }
                    }
                }
                // On failure, with a third field of 0, a reset and a message are queued. Both go
                // ahead of pending rows, and the message is queued second, so it plays before the
                // reset. Queue [X] becomes [say, reset, X].
                if (this.billingStatus == 0 && Integer.parseInt(args[2]) == 0) {
                    this.runCommands(new String[]{"reset"}, true);
                    String tempStr;
                    if ((tempStr = ((MIDlet)super.owner.parent).getAppProperty("SMS-Faile")) == null) {
                        // Without the failure property, a fixed built-in text is shown instead.
                        this.runCommands(new String[]{"say", "-1", "\u53d1\u9001\u77ed\u4fe1\u5931\u8d25,\u65e0\u6cd5\u7ee7\u7eed\u6e38\u620f\uff0c\u6e38\u620f\u5c06\u9000\u51fa\u3002"}, true);
                        return true;
                    }
                    this.runCommands(new String[]{"say", "-1", tempStr}, true);
                }
                return true;
            }
            case 57: {
                // Pauses the script for the given number of frames, counted down by onUpdate.
                this.delayFrames = Integer.parseInt(args[1]);
                break;
            }
            default:
                // Ids without a case are treated as done, so the script continues.
                return true;
        }
        return false;
    }
}
