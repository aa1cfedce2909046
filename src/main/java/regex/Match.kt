package regex

/**
 * Represents the results from a single regular expression matching operation and gives access to the content of each capturing group within the match.
 */
interface Match {

    /**
     * A match destructuring object that is created by the [Match.destructured] property.
     *
     * @property match The match result on which destructuring is performed.
     */
    class Destructured(val match: Match)

    /**
     * The values of the capturing groups matched from left to right, including groups that did not
     * participate in the search, which give an empty string.
     */
    val groups: List<String>

    /**
     * Accessor for destructuring group values of this match.
     */
    val destructured: Destructured
        get() = Destructured(this)
}
