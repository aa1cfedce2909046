package schema;

/**
 * Context of a schema verification (ConfigurationTemplate.verifySchema). It carries nothing the verification
 * reads yet; callers pass it along.
 */
public interface SchemaContext {
}
