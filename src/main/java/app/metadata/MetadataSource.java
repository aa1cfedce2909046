package app.metadata;

/**
 * Where a binding's field comes from: the field layout of one protocol version.
 */
public interface MetadataSource {
}
