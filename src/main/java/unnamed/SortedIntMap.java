/*
 * Maps int keys to int values in two parallel arrays kept sorted by key, so a lookup is a
 * recursive binary search and an insertion shifts the tail one slot right. put sets a value, while
 * insert adds a key with the value 0. To read a value, a caller first gets an index from
 * indexOfKey and then passes it to valueAt. When the arrays are full, both grow by a step that
 * doubles on each growth.
 */
package unnamed;

import java.io.Serializable;

public final class SortedIntMap implements Serializable
{
    /**
     * Only the first size entries count; in them keys rise strictly and values[i] belongs to
     * keys[i].
     */
    private int[] keys;
    private int[] values;
    private int capacity;
    private int size;
    /**
     * Doubled before each growth, so capacity runs 10, 14, 22, 38 and so on.
     */
    private int growStep;

    // Returns the index of the key, or -(insertion point) - 1 when it is absent.
    private static int binarySearch(final int[] array, final int low, final int high, final int key) {
        // Recurses into the half that can hold the key; the midpoint is (low + high) >> 1, since +
        // binds tighter than >>. With keys {3, 7, 9}, a search for 8 ends at mid 2 with 9 > 8 and
        // returns -3, insertion point 2. A search for 10 ends at mid 2 with 9 < 10 and returns
        // -mid - 2 = -4, insertion point 3.
        final int mid = low + high >> 1;
        final int midKey = array[mid];
        if (midKey > key && low <= mid - 1) {
            return binarySearch(array, low, mid - 1, key);
        }
        if (midKey < key && mid + 1 <= high) {
            return binarySearch(array, mid + 1, high, key);
        }
        if (midKey == key) {
            return mid;
        }
        if (midKey > key) {
            return -mid - 1;
        }
        return -mid - 2;
    }

    SortedIntMap() {
        this(10);
    }

    /**
     * Capacity starts at 10 whatever is passed, with growStep 2.
     */
    private SortedIntMap(final int capacity) {
        this.keys = null;
        this.values = null;
        this.capacity = 10;
        this.keys = new int[this.capacity];
        this.values = new int[this.capacity];
        this.size = 0;
        this.growStep = 2;
    }
    
    /**
     * Adds a key with the value 0, keeping order. A duplicate leaves size and its value unchanged.
     * Growth runs before the search, so a full array always has room for the one-slot shift, even
     * when the key is already present. Keys and values grow and shift together, as in put.
     */
    final void insert(final int key) {
        if (this.size == this.capacity) {
            this.capacity += (this.growStep = this.growStep << 1);
            final int[] keys = new int[this.capacity];
            final int[] values = new int[this.capacity];
            System.arraycopy(this.keys, 0, keys, 0, this.keys.length);
            System.arraycopy(this.values, 0, values, 0, this.values.length);
            this.keys = keys;
            this.values = values;
        }
        int indexOfKey;
        if ((indexOfKey = this.indexOfKey(key)) < 0) {
            // Decodes the insertion point; the copies move size - index entries right by one,
            // which is zero entries when the key goes at the end.
            indexOfKey = -indexOfKey - 1;
            if (this.size > 0) {
                System.arraycopy(this.keys, indexOfKey, this.keys, indexOfKey + 1, this.size - indexOfKey);
                System.arraycopy(this.values, indexOfKey, this.values, indexOfKey + 1, this.size - indexOfKey);
            }
            ++this.size;
            this.values[indexOfKey] = 0;
        }
        this.keys[indexOfKey] = key;
    }
    
    /**
     * Uses the same growth, search and shift as insert, but a duplicate key keeps its slot and
     * only its value is replaced. For example, put(7, 5) on keys {3, 7} leaves size at 2 and sets
     * values[1] to 5.
     */
    final void put(final int key, final int value) {
        if (this.size == this.capacity) {
            this.capacity += (this.growStep = this.growStep << 1);
            final int[] keys = new int[this.capacity];
            final int[] values = new int[this.capacity];
            System.arraycopy(this.keys, 0, keys, 0, this.keys.length);
            System.arraycopy(this.values, 0, values, 0, this.values.length);
            this.keys = keys;
            this.values = values;
        }
        int indexOfKey;
        if ((indexOfKey = this.indexOfKey(key)) < 0) {
            indexOfKey = -indexOfKey - 1;
            if (this.size > 0) {
                System.arraycopy(this.keys, indexOfKey, this.keys, indexOfKey + 1, this.size - indexOfKey);
                System.arraycopy(this.values, indexOfKey, this.values, indexOfKey + 1, this.size - indexOfKey);
            }
            ++this.size;
        }
        this.keys[indexOfKey] = key;
        this.values[indexOfKey] = value;
    }
    
    final int size() {
        return this.size;
    }
    
    final int indexOfKey(final int key) {
        // An empty map returns -1, which decodes to insertion point 0.
        if (this.size == 0) {
            return -1;
        }
        return binarySearch(this.keys, 0, this.size - 1, key);
    }
    
    /**
     * Reads by position with no check against size; a non-negative result of indexOfKey is a valid
     * argument.
     */
    final int valueAt(final int index) {
        return this.values[index];
    }
}
