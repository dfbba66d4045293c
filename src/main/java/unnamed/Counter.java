/*
 * Holds a single private int counter, initialised to zero.
 */
package unnamed;

public final class Counter {
    private int value = 0;
}
