/*
 * Leaf holding the epoch millis of the first day of the current UTC half year, either January 1 or
 * July 1, moved back by halfYears times six months. The value is fixed at construction. getType
 * reports QUATER_YEARS_IN_PAST_NODE, which isDayBased accepts.
 */
package expression;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class HalfYearsInPastNode implements Node2{
    private Object value = null;
    private NodeType type = NodeType.QUATER_YEARS_IN_PAST_NODE;
    DateTime now ;
    private Integer halfYears;


    public HalfYearsInPastNode( Integer halfYears) {
        super();
        DateTimeZone zone = DateTimeZone.forID("UTC");
        now = new DateTime(zone).withTimeAtStartOfDay().withDayOfMonth(1);
        // align to the start of the current half year
        if (now.getMonthOfYear() >= 7){
            now = now.withMonthOfYear(7);
        } else {
            now = now.withMonthOfYear(1);
        }
        this.halfYears = halfYears;
        // For example, halfYears 1 on September 15 starts from July 1 and steps back to January 1
        // of the same year.
        this.value = now.minusMonths(halfYears * 6).getMillis();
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
