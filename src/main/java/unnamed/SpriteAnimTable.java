/*
 * Steps and draws sprite animations from a table of frame definitions built for one of six fixed
 * pattern strings. Each definition is a seven-short array stored under IntKey(first * 100 +
 * second). Index 2 is the frame count, 3 the first sheet frame, 4 selects back-and-forth stepping,
 * and 5 and 6 are pixel offsets. advance moves sprite.frame by frameStep every animSpeed calls.
 * drawAnim looks up the same definition by sprite.animId and draws from the sheet named by
 * sprite.picName.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class SpriteAnimTable {

    private Hashtable frames = new Hashtable();
    public String pattern;

    public SpriteAnimTable(String pattern) {
        this.pattern = pattern;
        // Patterns are compared with ==, by reference, so a string built at runtime with the same
        // characters takes no branch and leaves the table empty.
        if (pattern == "1*1*1") {
            addFrame(new short[] { 0, 0, 1, 0, 0, 0, 0 });
            addFrame(new short[] { 1, 0, 1, 0, 0, 0, 0 });
            addFrame(new short[] { 2, 0, 1, 0, 0, 0, 0 });
            addFrame(new short[] { 3, 0, 1, 0, 0, 0, 0 });
        } else if (pattern == "1*2*2") {
            addFrame(new short[] { 0, 0, 2, 0, 0, 0, 0 });
            addFrame(new short[] { 1, 0, 2, 0, 0, 0, 0 });
            addFrame(new short[] { 2, 0, 2, 0, 0, 0, 0 });
            addFrame(new short[] { 3, 0, 2, 0, 0, 0, 0 });
        } else if (pattern == "4*1*1") {
            addFrame(new short[] { 0, 0, 1, 0, 0, 0, 0 });
            // Here each of the four keys has one frame, and the first sheet frames are 0 to 3.
            addFrame(new short[] { 1, 0, 1, 1, 0, 0, 0 });
            addFrame(new short[] { 2, 0, 1, 2, 0, 0, 0 });
            addFrame(new short[] { 3, 0, 1, 3, 0, 0, 0 });
        } else if (pattern == "4*2*2") {
            addFrame(new short[] { 0, 0, 2, 0, 0, 0, 0 });
            // Keys are 0, 100, 200, 300 and then 1, 101, 201, 301; {2, 1, 2, 4} is stored under
            // 201 with two frames starting at sheet frame 4.
            addFrame(new short[] { 1, 0, 2, 2, 0, 0, 0 });
            addFrame(new short[] { 2, 0, 2, 4, 0, 0, 0 });
            addFrame(new short[] { 3, 0, 2, 6, 0, 0, 0 });
            addFrame(new short[] { 0, 1, 2, 0, 0, 0, 0 });
            addFrame(new short[] { 1, 1, 2, 2, 0, 0, 0 });
            addFrame(new short[] { 2, 1, 2, 4, 0, 0, 0 });
            addFrame(new short[] { 3, 1, 2, 6, 0, 0, 0 });
        } else if (pattern == "4*2*3") {
            addFrame(new short[] { 0, 0, 1, 0, 0, 0, 0 });
            // Entries with second value 0 have one frame at 3n, and entries with second value 1
            // have two frames starting at 3n + 1.
            addFrame(new short[] { 1, 0, 1, 3, 0, 0, 0 });
            addFrame(new short[] { 2, 0, 1, 6, 0, 0, 0 });
            addFrame(new short[] { 3, 0, 1, 9, 0, 0, 0 });
            addFrame(new short[] { 0, 1, 2, 1, 0, 0, 0 });
            addFrame(new short[] { 1, 1, 2, 4, 0, 0, 0 });
            addFrame(new short[] { 2, 1, 2, 7, 0, 0, 0 });
            addFrame(new short[] { 3, 1, 2, 10, 0, 0, 0 });
        } else if (pattern == "4*2*4") {
            addFrame(new short[] { 0, 0, 1, 0, 0, 0, 0 });
            addFrame(new short[] { 1, 0, 1, 4, 0, 0, 0 });
            addFrame(new short[] { 2, 0, 1, 8, 0, 0, 0 });
            addFrame(new short[] { 3, 0, 1, 12, 0, 0, 0 });
            addFrame(new short[] { 0, 1, 4, 0, 0, 0, 0 });
            addFrame(new short[] { 1, 1, 4, 4, 0, 0, 0 });
            addFrame(new short[] { 2, 1, 4, 8, 0, 0, 0 });
            addFrame(new short[] { 3, 1, 4, 12, 0, 0, 0 });
        }
    }

    private void addFrame(short[] frameDef) {
        // For example, {3, 1, ...} is keyed 301; a later definition with the same first two values
        // replaces the earlier one.
        IntKey key = new IntKey(frameDef[0] * 100 + frameDef[1]);
        this.frames.put(key, frameDef);
    }

    // Advance animation frame
    public final void advance(Sprite sprite) {
        short[] def;
        // With no definition or only one frame, the frame and tick are left as they are.
        if ((def = (short[]) this.frames.get(sprite.animId)) == null || def[2] <= 1) return;
        // frameTick counts calls, so the frame moves once every animSpeed calls.
        if (++sprite.frameTick < sprite.animSpeed) return;
        sprite.frameTick = 0;
        sprite.frame += sprite.frameStep;
        // Back-and-forth with 3 frames runs 0, 1, 2, 1, 0, 1: at 2 the step becomes -1, and only
        // on reaching 0 does the fall-through reset it to 1.
        if (def[4] != 0) {
            if (sprite.frame >= def[2] - 1) {
                sprite.frame = (byte) (def[2] - 1);
                sprite.frameStep = (byte) -1;
            }
            if (sprite.frame <= 0) {
                sprite.frame = 0;
            } else {
                return;
            }
        } else if (sprite.frame >= def[2]) {
            sprite.frame = 0;
        }
        sprite.frameStep = (byte) 1;
    }

    // Draw animated sprite
    public final void drawAnim(Graphics g, int posX, int posY, Sprite sprite) {
        short[] def = (short[]) this.frames.get(sprite.animId);
        SpriteSheet sheet = ResourceCache.get(sprite.picName);
        // Frames are lifted by tileSize minus height so the sprite sits on its tile.
        byte centerY = (byte) (BattleConfig.tileSize - sprite.height);

        if (def != null && sheet != null) {
            // Nothing is drawn unless both the definition and the sheet exist. "1*1*1" picks sheet
            // frame animSpeed - 1; the others pick start plus current frame, so def[3] 4 with
            // frame 1 gives frame 5.
            sheet.drawFrame(g,
                this.pattern == "1*1*1"
                    ? sprite.animSpeed - 1
                    : def[3] + sprite.frame,
                posX + def[5],
                posY + def[6] + centerY);
        }
    }
}
