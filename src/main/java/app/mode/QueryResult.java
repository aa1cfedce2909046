package app.mode;

/**
 * The result of the criteria a QueryBuilder builds for a uniqueness check.
 */
public class QueryResult {
}
