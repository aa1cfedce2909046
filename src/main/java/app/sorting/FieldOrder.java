package app.sorting;

/**
 * One sort key of a rows sort: the column name and its order (a GnLwSort.SortOrder value: regular, reverse or unsorted).
 */
public class FieldOrder {

    private final String field;
    private final String order;

    public FieldOrder(String field, String order) {
        this.field = field;
        this.order = order;
    }

    public String getField() {
        return field;
    }

    public String getOrder() {
        return order;
    }
}
