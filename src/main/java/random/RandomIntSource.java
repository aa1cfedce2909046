package random;

import java.util.Random;

/**
 * An abstract implementation of {@link IntSource} that uses random
 * source from an underlying {@link Random} instance.
 *
 * @see IntSource
 */
public abstract class RandomIntSource extends IntSource {


    /**
     * Draws from getRandom() on every call, so any int value, negative ones included, can come
     * back.
     */
    @Override
    public int nextInt() {
        return getRandom().nextInt();
    }


    /**
     * Supply random generator used by this random int source.
     *
     * @return underlying random generator.
     */
    public abstract Random getRandom();

}
