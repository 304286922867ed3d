package unnamed;

/**
 * A queue of script rows. Each row is a String[]: the command name, then its arguments, e.g.
 * {"xmove", "3"}. GameEngine keeps its pending commands in one (push, next, clear, count). A sprite
 * holds one as its commandQueue, which ScriptRunner reads with nextCommand: the rows in order, and
 * after the last one the first again, so a sprite's script repeats unless it ends with "over".
 */
public final class Behavior {

    private Object[] rows;
    private int head;
    public int count;
    /**
     * Offset from head of the row nextCommand gives next; only nextCommand and clear move it, next
     * does not.
     */
    private int cursor;

    public Behavior(int capacity) {
        this.rows = new Object[capacity];
    }

    public Behavior(Object[] rows) {
        this.rows = rows;
        this.count = rows.length;
    }

    // Adds a row at the end; a full queue doubles its room.
    public final void push(Object row) {
        if (this.count == this.rows.length) {
            // Room for 2n + 1 rows, so a queue made with capacity 0 still grows (0 to 1, 1 to 3).
            Object[] grown = new Object[this.rows.length * 2 + 1];
            for (int i = 0; i < this.count; i++) {
                // Unrolls the ring so the oldest row lands at index 0 of the new array.
                grown[i] = this.rows[(this.head + i) % this.rows.length];
            }
            this.rows = grown;
            this.head = 0;
        }
        this.rows[(this.head + this.count++) % this.rows.length] = row;
    }

    // Takes the first row out; null when empty.
    public final Object next() {
        if (this.count == 0) return null;
        Object row = this.rows[this.head];
        this.rows[this.head] = null;
        this.head = (this.head + 1) % this.rows.length;
        this.count--;
        return row;
    }

    // The row after the one returned last, wrapping to the first; rows stay in the queue.
    public final Object nextCommand() {
        if (this.count == 0) return null;
        Object row = this.rows[(this.head + this.cursor) % this.rows.length];
        // With 3 rows the cursor runs 0, 1, 2, 0.
        this.cursor = (this.cursor + 1) % this.count;
        return row;
    }

    public final void clear() {
        for (int i = 0; i < this.rows.length; i++) {
            this.rows[i] = null;
        }
        this.head = 0;
        this.count = 0;
        this.cursor = 0;
    }
}
