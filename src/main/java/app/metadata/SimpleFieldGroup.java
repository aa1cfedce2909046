/*
 * Holds an owner and a queue of fields passed in at construction, and returns that same queue from
 * getFields.
 */
package app.metadata;

import java.util.Queue;

public class SimpleFieldGroup implements FieldGroup {

    FieldGroupOwner owner;
    
    Queue fields;

    public SimpleFieldGroup(FieldGroupOwner owner, Queue fields) {
        
        this.owner = owner;
        this.fields = fields;
    }

    @Override
    public Queue getFields() {
  
        return this.fields;
    }
    
}
