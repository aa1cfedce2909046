/*
 * Static helpers for three-way comparison and for argument checks that throw on null or
 * non-positive values and otherwise return the argument.
 */
package preconditions;

import function.Operation;

public abstract class Preconditions {

    static final Operation NO_OP = new NoOp();

    /**
     * Compares without subtraction, so extremes such as Integer.MIN_VALUE against 1 give -1
     * instead of overflowing.
     */
    public static int compareInts(int int1, int int2) {
        return int1 < int2 ? -1 : int1 > int2 ? 1 : 0;
    }

    public static int compareLongs(long long1, long long2) {
        return long1 < long2 ? -1 : long1 > long2 ? 1 : 0;
    }

    public static Object requireNonNull(Object obj, String message) {
        if (obj == null)
            throw new NullPointerException(message);
        return obj;
    }

    /**
     * Zero fails too: checkPositive(0, "size") throws with "size > 0 required but it was 0".
     */
    public static int checkPositive(int i, String message) {
        if (i <= 0)
            throw new IllegalArgumentException(message + " > 0 required but it was " + i);
        return i;
    }

    static final class NoOp implements Operation {}
}
