/*
 * Offers one static call that has no effect and returns at once.
 */
package app.util2;

public abstract class NoOp {

    public static void doNothing() {
        // Do nothing.
    }

}
