/*
 * Holds parallel key and value arrays; lookup casts each key to a short array and returns the
 * whole value array when its first two entries match, else null.
 */
package unnamed;

public final class LookupTable {

    private Object[] keys;
    private Object[] values;

    public LookupTable(Object[] keys, Object[] values) {
        this.keys = keys;
        this.values = values;
    }

    // Lookup value by key
    public final Object[] lookup(int key1, int key2) {
        for (int i = 0; i < this.keys.length; i++) {
            short[] k;
            if ((k = (short[]) this.keys[i])[0] == key1 && k[1] == key2) {
                return this.values;
            }
        }
        return null;
    }
}
