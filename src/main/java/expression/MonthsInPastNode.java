/*
 * Leaf holding the epoch millis of the first day of the current UTC month, moved back by months.
 * The value is computed once at construction. For example, months 2 in March gives January 1.
 */
package expression;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class MonthsInPastNode implements Node2{

    private Object value = null;
    private NodeType type = NodeType.MONTH_IN_PAST_NODE;
    DateTime now ;
    private Integer months;


    public MonthsInPastNode( Integer months) {
        super();
        DateTimeZone zone = DateTimeZone.forID("UTC");
        now = new DateTime(zone).withTimeAtStartOfDay().withDayOfMonth(1);
        this.months = months;

        // A null months fails on unboxing.
        this.value = now.minusMonths(months).getMillis();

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
