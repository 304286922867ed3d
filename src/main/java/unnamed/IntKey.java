/*
 * Wraps an int as a Hashtable key, equal to another IntKey with the same value and hashing to that
 * value.
 */
package unnamed;

/**
 * An int as a Hashtable key.
 */
public final class IntKey {

    private int value;

    public IntKey(int value) {
        this.value = value;
    }

    public final boolean equals(Object obj) {
        // A null or non-IntKey argument is never equal.
        return obj instanceof IntKey && ((IntKey) obj).value == this.value;
    }

    public final int hashCode() {
        return this.value;
    }
}
