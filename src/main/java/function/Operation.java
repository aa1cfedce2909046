package function;

/**
 * An operation; Preconditions.NO_OP is the one that does nothing.
 */
public interface Operation {
}
