package schema;

/**
 * Maps one value to another (e.g. a referenced table name to its id).
 *
 * @param <K> type of the value mapped
 * @param <V> type of the result
 */
public interface ValueMapper<K, V> {

    V apply(K value);
}
