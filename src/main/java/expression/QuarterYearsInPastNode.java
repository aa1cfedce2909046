package expression;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Leaf holding the epoch millis of the first of the current UTC month, moved back quarters * 3
 * months.
 */
public class QuarterYearsInPastNode implements Node2{
    private Object value = null;
    private NodeType type = NodeType.QUATER_YEARS_IN_PAST_NODE;
    DateTime now ;
    private Integer quarters;


    public QuarterYearsInPastNode( Integer quarters) {
        super();
        DateTimeZone zone = DateTimeZone.forID("UTC");
        now = new DateTime(zone).withTimeAtStartOfDay().withDayOfMonth(1);
        this.quarters = quarters;

        // Example: quarters 1 in May gives February 1. A null count throws on unboxing.
        this.value = now.minusMonths(quarters * 3).getMillis();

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
