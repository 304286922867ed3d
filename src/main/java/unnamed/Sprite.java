package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A map sprite: the player (id 0) or an NPC or object.
 *
 * Its tile is posX/posY; offsetX/offsetY is its pixel place on the map (posX * tileSize when it
 * stands), which slides by moveSpeed pixels per update toward the tile it steps onto. Directions:
 * 0 up, 1 right, 2 down, 3 left. Its controller (Animation) sets direction and remaining: the
 * number of tiles to walk, or, with direction 4, the number of updates to wait. update asks the
 * controller to think whenever remaining is used up, calls recheck when a step ends, and onBlocked
 * when the next tile is off the map, has a nonzero eventTiles byte (unless freeMove) or holds
 * another sprite (giving that sprite's id; -1 for the map).
 *
 * Constructor rows (map records and "csprite"): id, name (the speaker name of its messages),
 * tile x, tile y, facing, first frame, animSpeed (updates per frame; the "1*1*1" pattern shows
 * frame animSpeed - 1), moveSpeed (pixels per update), animation table, picture, controller,
 * command queue, kind (read, not used), choice rows (run when it is touched), frame height.
 *
 * active is cleared by GameEngine while a message box or screen effect is up and set again after
 * it: the sprite moves and animates only while active is set. visible: drawn while set ("setSprite").
 */
public final class Sprite {

    /**
     * Indexed by direction 0 to 3; up lowers y because map rows count downward.
     */
    private static final byte[] STEP_X = {0, 1, 0, -1};
    private static final byte[] STEP_Y = {-1, 0, 1, 0};

    public int id;
    public String faceName;
    public String picName;
    public byte height;
    public byte iconIndex = -1;
    public boolean visible = true;
    public boolean active = true;

    public int posX;
    public int posY;
    public int offsetX;
    public int offsetY;
    /**
     * True from the moment posX/posY switch to the new tile until the offsets reach it.
     */
    private boolean moving;
    public byte direction;
    public byte facing;
    public byte defaultDirection;
    public byte remaining;
    public int stepsTaken;
    public boolean stopped;
    public boolean turnAround;
    public boolean finished;
    public boolean autoMove = true;
    public boolean freeMove;
    public int moveSpeed;
    public int animSpeed;

    public byte state;
    /**
     * facing * 100 + state, e.g. facing 3 while walking gives 301; rebuilt whenever either
     * changes.
     */
    public IntKey animId;
    public byte frame;
    public int frameTick;
    public byte frameStep = 1;
    private SpriteAnimTable animTable;

    private Animation controller;
    public Behavior commandQueue;
    public Object[] choiceScripts;

    private int mapWidth;
    private int mapHeight;
    private byte[] eventTiles;

    public Sprite(int id, String name, int x, int y, int facing, int frame, int animSpeed, int moveSpeed,
            SpriteAnimTable animTable, String picName, Animation controller, Behavior commandQueue, int kind,
            Object[] choiceScripts, int height) {
        this.id = id;
        this.faceName = name;
        this.posX = x;
        this.posY = y;
        this.offsetX = x * BattleConfig.tileSize;
        this.offsetY = y * BattleConfig.tileSize;
        this.direction = this.facing = this.defaultDirection = (byte) facing;
        this.animSpeed = animSpeed;
        this.moveSpeed = moveSpeed;
        this.picName = picName;
        this.commandQueue = commandQueue;
        this.choiceScripts = choiceScripts;
        this.height = (byte) height;
        setAnimTable(animTable);
        // Set after setAnimTable, which resets frame to 0.
        this.frame = (byte) frame;
        // Last, so the controller begins with every other field already set; a null controller
        // throws here.
        setController(controller);
    }

    /**
     * eventTiles is row by row, mapWidth bytes per row: with width 20, tile (3, 2) is byte 43.
     */
    public final void bindMap(int mapWidth, int mapHeight, byte[] eventTiles) {
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
        this.eventTiles = eventTiles;
    }

    public final void setController(Animation controller) {
        this.controller = controller;
        controller.begin(this);
    }

    // A new script starts from its current row; a finished ("over") sprite runs again.
    public final void setBehavior(Behavior behavior) {
        this.commandQueue = behavior;
        this.finished = false;
        // With nothing left to do, the next update asks the controller to think at once.
        this.remaining = 0;
    }

    public final void setAnimTable(SpriteAnimTable table) {
        this.animTable = table;
        this.frame = 0;
        this.frameTick = 0;
        this.frameStep = 1;
        this.animId = new IntKey(this.facing * 100 + this.state);
    }

    // 0 stands, 1 walks (the row of the animation table).
    public final void setState(byte state) {
        // Setting the same state again does not restart the animation.
        if (this.state == state) return;
        this.state = state;
        this.frame = 0;
        this.frameTick = 0;
        this.frameStep = 1;
        this.animId = new IntKey(this.facing * 100 + this.state);
    }

    public final void turnTo(byte facing) {
        // Turning keeps frame and frameTick, unlike setState.
        if (this.facing == facing) return;
        this.facing = facing;
        this.animId = new IntKey(this.facing * 100 + this.state);
    }

    // Puts the sprite on a tile at once, facing the given way ("msprite").
    public final void moveTo(int x, int y, byte facing) {
        this.posX = x;
        this.posY = y;
        this.offsetX = x * BattleConfig.tileSize;
        this.offsetY = y * BattleConfig.tileSize;
        // Ends any slide in progress; the offsets are already snapped to the tile.
        this.moving = false;
        this.remaining = 0;
        turnTo(facing);
    }

    // The controller walks the sprite one tile back ("backward"; WanderBehavior reads turnAround).
    public final void stepBack() {
        this.turnAround = true;
    }

    // Touched from the given side: turns to it and runs the choice rows.
    public final void selectChoice(int side) {
        turnTo((byte) side);
        this.controller.engine.runCommands(this.choiceScripts, false);
    }

    // Touches the sprite on the next tile that way ("action"); after a wait it uses its facing.
    public final void performAction(byte direction) {
        // Direction 4 (waiting) has no step, so the facing stands in.
        if (direction > 3) direction = this.facing;
        int other = spriteAt(this.posX + STEP_X[direction], this.posY + STEP_Y[direction]);
        // The other sprite is touched from the opposite side: acting toward right (1) touches it
        // from left (3).
        if (other >= 0) this.controller.engine.setChoice(other, (direction + 2) % 4);
    }

    public final void update() {
        // dispose clears the controller, so a disposed sprite does nothing.
        if (!this.active || this.controller == null) return;
        // The animation runs even while the sprite stands.
        if (this.animTable != null) this.animTable.advance(this);
        if (this.moving) {
            int targetX = this.posX * BattleConfig.tileSize;
            int targetY = this.posY * BattleConfig.tileSize;
            this.offsetX = slide(this.offsetX, targetX);
            this.offsetY = slide(this.offsetY, targetY);
            // Still sliding; the rest waits until the step ends.
            if (this.offsetX != targetX || this.offsetY != targetY) return;
            this.moving = false;
            this.stepsTaken++;
            this.controller.recheck(this);
            // dispose clears the controller; if that happened in recheck, the sprite must go no
            // further.
            if (this.controller == null) return;
        }
        if (this.remaining <= 0) {
            // Asked in the same update a step ends, so a walk goes on without a standing update
            // between tiles.
            this.controller.think(this);
            if (this.remaining <= 0) {
                // stepsTaken counts the tiles of one unbroken walk and resets once the controller
                // gives nothing to do.
                this.stepsTaken = 0;
                return;
            }
        }
        if (this.direction == 4) {
            // A wait takes one update per count.
            this.remaining--;
            return;
        }
        int x = this.posX + STEP_X[this.direction];
        int y = this.posY + STEP_Y[this.direction];
        int other = -1;
        // Map bounds come first so eventTiles is never read off the map; other stays -1 unless the
        // tile itself is free and a sprite holds it. freeMove skips tile and sprite checks but not
        // the map edge.
        if (x < 0 || y < 0 || x >= this.mapWidth || y >= this.mapHeight
                || (!this.freeMove && (this.eventTiles[y * this.mapWidth + x] != 0 || (other = spriteAt(x, y)) >= 0))) {
            // When onBlocked returns true the walk is kept and tried again next update; false
            // drops it.
            if (!this.controller.onBlocked(this, other)) this.remaining = 0;
            return;
        }
        // The tile is taken before the slide, so other sprites find it occupied from now on.
        this.posX = x;
        this.posY = y;
        this.remaining--;
        this.moving = true;
    }

    private int slide(int from, int to) {
        // Clamped to the target, so a speed that does not divide the tile still stops on it.
        if (from < to) return Math.min(from + this.moveSpeed, to);
        return Math.max(from - this.moveSpeed, to);
    }

    // The id of another sprite on the tile or stepping onto or off it; -1 when there is none.
    private int spriteAt(int x, int y) {
        int size = BattleConfig.tileSize;
        // Reaches the map's sprite list through the controller, which must be set.
        Vector sprites = this.controller.engine.owner.mapView.sprites;
        for (int i = 0; i < sprites.size(); i++) {
            Sprite sprite = (Sprite) sprites.elementAt(i);
            if (sprite != this && ((sprite.posX == x && sprite.posY == y)
                    || (Math.abs(sprite.offsetX - x * size) < size && Math.abs(sprite.offsetY - y * size) < size))) {
                return sprite.id;
            }
        }
        return -1;
    }

    public final void draw(Graphics g, int mapOffsetX, int mapOffsetY) {
        // visible only affects drawing; a hidden sprite still moves and blocks.
        if (this.visible && this.animTable != null) {
            this.animTable.drawAnim(g, mapOffsetX + this.offsetX, mapOffsetY + this.offsetY, this);
        }
    }

    public final void dispose() {
        this.controller = null;
        this.commandQueue = null;
        this.choiceScripts = null;
        this.animTable = null;
        this.eventTiles = null;
    }
}
