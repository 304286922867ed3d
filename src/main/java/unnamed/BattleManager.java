package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Key state by game action: 0 up, 1 right, 2 down, 3 left, 4 fire, 5 left soft key, 6 right soft
 * key. A key counts while it is held, and a press released before it was read counts once.
 * consume() drops every key until it is pressed again. The callers pass true where they count polls
 * of a held key and false for a single press; both read this one state.
 */
public class BattleManager {
    /**
     * Bits 0 to 6 in the order of the class comment; a bit in held stays set while the key is
     * down.
     */
    private static int held;
    /**
     * Set on every press and cleared only by a read or consume, so a tap shorter than a poll still
     * counts.
     */
    private static int unread;

    public static void setKey(boolean down, int action) {
        int bit;
        switch (action) {
            case Canvas.UP:    bit = 1;      break;
            case Canvas.RIGHT: bit = 1 << 1; break;
            case Canvas.DOWN:  bit = 1 << 2; break;
            case Canvas.LEFT:  bit = 1 << 3; break;
            case Canvas.FIRE:  bit = 1 << 4; break;
            case -6:           bit = 1 << 5; break;
            case -7:           bit = 1 << 6; break;
            default: return;
        }
        if (down) {
            held |= bit;
            unread |= bit;
        } else {
            held &= ~bit;
        }
    }

    public static boolean isPressed(int key, boolean repeat) {
        int bit = 1 << key;
        boolean pressed = ((held | unread) & bit) != 0;
        // Reading drops the press, so a released key reads true once; a held key keeps reading
        // true through held.
        unread &= ~bit;
        return pressed;
    }

    public static void consume() {
        held = 0;
        unread = 0;
    }
}
