package column.definition;

import java.util.Collection;
import java.util.stream.Stream;

/**
 * Stream helpers for collections.
 */
public final class CollectionStreams {

    private CollectionStreams() {
    }

    /**
     * @return a sequential stream of the collection's elements; an empty stream for null
     */
    public static <T> Stream<T> toStream(final Collection<T> collection) {
        return collection == null ? Stream.empty() : collection.stream();
    }
}
