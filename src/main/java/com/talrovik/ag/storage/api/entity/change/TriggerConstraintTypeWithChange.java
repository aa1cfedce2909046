package com.talrovik.ag.storage.api.entity.change;

import com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins.TriggerConstraintType;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Subclass of {@link TriggerConstraintType}. Its addition is the change made
 * in execution of triggers and constraints. This change contains both left
 * and right values, to be displayed in UI.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = "semaphore")
public class TriggerConstraintTypeWithChange extends TriggerConstraintType {

    /**
     * Left and right values of the change, filled only through setChange or JSON, so both sides
     * can be shown in the UI.
     */
    @JsonProperty("changeLeftValue")
    private Object changeLeftValue;

    @JsonProperty("changeRightValue")
    private Object changeRightValue;

    @Override
    public String toString() {
        // Lists only the two change values, not the fields inherited from TriggerConstraintType.
        return "TriggerConstraintTypeWithChange(changeLeftValue=" + this.getChangeLeftValue() + ", changeRightValue="
                + this.getChangeRightValue() + ")";
    }

    public Object getChangeLeftValue() {
        return changeLeftValue;
    }

    public Object getChangeRightValue() {
        return changeRightValue;
    }

    /**
     * Sets both sides in one call. JSON reads and writes the values through the annotated fields,
     * not through this method.
     */
    @JsonIgnore
    public void setChange(final Object left, final Object right) {
        this.changeLeftValue = left;
        this.changeRightValue = right;
    }

}
