package regex

/**
 * A group of characters captured in a subsequence of input by a certain capturing group of the match.
 *
 * @property value The subsequence captured by this group during a match.
 * @property range The range of indices in the original string where the match was captured.
 */
public data class MatchGroup(
    val value: String,
    val range: IntRange
)
