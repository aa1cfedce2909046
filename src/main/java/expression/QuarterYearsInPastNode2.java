/*
 * Expression-tree node whose value is fixed at construction: midnight UTC on January 1 of the
 * current year, moved back yearsAgo years, in epoch milliseconds.
 */
package expression;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class QuarterYearsInPastNode2 implements Node2 {
    private Object value = null;
    private NodeType type = NodeType.QUATER_YEARS_IN_PAST_NODE;
    DateTime now;
    private Integer yearsAgo;

    public QuarterYearsInPastNode2(Integer yearsAgo) {
        DateTime now = new DateTime(DateTimeZone.forID("UTC")).withTimeAtStartOfDay().withDayOfYear(1);
        this.now = now;
        this.yearsAgo = yearsAgo;
        // yearsAgo 0 gives the start of this year, and 1 the start of the previous year. A null
        // yearsAgo throws NullPointerException on unboxing.
        value = now.minusYears(yearsAgo).getMillis();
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
