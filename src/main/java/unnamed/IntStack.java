package unnamed;

/** A stack of ints with a fixed capacity; get(i) reads from the bottom (0). */
public class IntStack {
    public int count;
    private int[] items;

    public IntStack(int capacity) {
        this.items = new int[capacity];
    }

    public final void push(int value) {
        // Pushing past the capacity throws ArrayIndexOutOfBoundsException.
        this.items[this.count++] = value;
    }

    // An empty stack pops 0.
    public final int pop() {
        return this.count > 0 ? this.items[--this.count] : 0;
    }

    public final int peek() {
        // Unlike pop, peek on an empty stack throws instead of giving 0.
        return this.items[this.count - 1];
    }

    public final int get(int index) {
        return this.items[index];
    }

    public final void clear() {
        this.count = 0;
    }
}
