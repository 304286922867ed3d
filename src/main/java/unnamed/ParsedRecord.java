package unnamed;

/**
 * A list of objects with a fixed capacity and a turn cursor: rotate() moves the cursor to the next
 * element, wrapping to the first, and returns it. After clear() the first rotate() returns element 0.
 */
public class ParsedRecord {
    public int count;
    private Object[] items;
    /**
     * -1 so the first rotate lands on element 0.
     */
    private int cursor = -1;

    public ParsedRecord(int capacity) {
        this.items = new Object[capacity];
    }

    public final void add(Object item) {
        // Adding past the capacity throws ArrayIndexOutOfBoundsException.
        this.items[this.count++] = item;
    }

    public final Object get(int index) {
        return this.items[index];
    }

    public final void clear() {
        for (int i = 0; i < this.count; ++i) {
            this.items[i] = null;
        }
        this.count = 0;
        this.cursor = -1;
    }

    public final Object rotate() {
        // On an empty list the modulo divides by zero and throws. With 3 elements the cursor runs
        // 0, 1, 2, 0.
        this.cursor = (this.cursor + 1) % this.count;
        return this.items[this.cursor];
    }
}
