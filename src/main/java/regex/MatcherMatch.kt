package regex

import java.util.regex.MatchResult
import java.util.regex.Matcher

/*
 * Implementation of [Match] backed by a [Matcher]; group values and groups
 * are read from the matcher when they are accessed.
 */
private class MatcherMatch(private val matcher: Matcher, private val input: CharSequence) :
    Match {

    /**
     * Reads the live matcher, so values follow its current state.
     */
    private val matchResult: MatchResult
        get() = matcher

    private var groupsCache: List<String>? = null

    override val groups: List<String>
        get() {
            if (groupsCache == null) {
                // Built once and reused; elements are read from the matcher on each access.
                groupsCache = object : AbstractList<String>() {
                    override val size: Int
                        get() = matchResult.groupCount() + 1

                    override operator fun get(index: Int): String {
                        // A group that did not participate gives "" instead of null.
                        return matchResult.group(index) ?: ""
                    }
                }
            }
            return groupsCache!!
        }

    private val groupCollection: Collection<MatchGroup?> = object : AbstractCollection<MatchGroup?>() {
        override val size: Int
            get() = matchResult.groupCount() + 1

        operator fun get(index: Int): MatchGroup? {
            val range: IntRange = range(matchResult, index)
            // A negative start marks a group that took no part in the match.
            if (range.start < 0) {
                return null // A group is absent.
            }

            return MatchGroup(matchResult.group(index), range)
        }

        override fun isEmpty(): Boolean {
            // Never empty: group 0, the whole match, is always counted.
            return false
        }

        override fun iterator(): Iterator<MatchGroup?> {
            return (0 until size).asSequence()
                .map { index: Int -> get(index) }.iterator()
        }
    }

    /**
     * The indices of the input that the group took; a group with no part in the match gives
     * a range starting at -1.
     */
    private fun range(matchResult: MatchResult, index: Int): IntRange =
        matchResult.start(index) until matchResult.end(index)
}
