/*
 * Serializable entity base that also declares raw Comparable ordering.
 */
package app.option;

public abstract class SortableEntity
        extends BaseEntity
        implements Comparable
{}
