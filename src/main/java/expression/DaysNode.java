/*
 * Leaf whose value is the epoch millis of UTC midnight today, moved back by days. The value is
 * fixed at construction, and the caller-chosen node type decides how comparisons treat it.
 */
package expression;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DaysNode implements Node2 {
    private Object value = null;
    private NodeType type = NodeType.DAYS_IN_PAST_NODE;
    DateTime now;
    private Integer days;


    public DaysNode(NodeType type, Integer days) {
        super();
        DateTimeZone zone = DateTimeZone.forID("UTC");
        now = new DateTime(zone).withTimeAtStartOfDay();
        this.type = type;
        this.days = days;

        // For example, days 0 gives the start of today, and days 7 gives midnight a week earlier;
        // a null days fails on unboxing.
        this.value = now.minusDays(days).getMillis();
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
