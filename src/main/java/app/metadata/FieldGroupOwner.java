package app.metadata;

/**
 * Holds the field groups of one metadata model.
 */
public interface FieldGroupOwner {
}
