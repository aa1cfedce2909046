/*
 * Expression-tree node whose value is fixed at construction: Monday midnight UTC of the current
 * week, moved back weeksAgo weeks, in epoch milliseconds.
 */
package expression;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;

public class WeeksInPastNode implements Node2 {
    private Object value = null;
    private NodeType type = NodeType.WEEKS_IN_PAST_NODE;
    DateTime now;
    private Integer weeksAgo;

    public WeeksInPastNode(Integer weeksAgo) {
        // Joda weeks start on Monday, so this moves back to the current week's Monday, even on a
        // Sunday.
        DateTime now = new DateTime(DateTimeZone.forID("UTC")).withTimeAtStartOfDay().withDayOfWeek(DateTimeConstants.MONDAY);
        this.now = now;
        this.weeksAgo = weeksAgo;
        // weeksAgo 0 gives this Monday, and 1 the Monday before. A null weeksAgo throws on
        // unboxing.
        value = now.minusWeeks(weeksAgo).getMillis();
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public NodeType getType() {
        return type;
    }

    @Override
    public Object getValue() {
        return value;
    }
}
