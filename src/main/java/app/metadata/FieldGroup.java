package app.metadata;

import java.util.Queue;

/**
 * Represents a set of fields.
 * 
 */
public interface FieldGroup {

    /**
     * Returns the fields in this group.
     * 
     * @return the fields in this group
     */
    Queue getFields();
}
