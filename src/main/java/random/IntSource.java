package random;

/**
 * A source of int values.
 */
public abstract class IntSource {

    public abstract int nextInt();
}
