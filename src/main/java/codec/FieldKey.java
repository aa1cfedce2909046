package codec;

/**
 * Names a field written through StructuredWriter.writeKeyed.
 */
public interface FieldKey {

    String getName();
}
