package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * Possible support of 'INPUT MASK Constraints' - specifies the mask (string which supports text format) to which users
 * must adhere when providing this column's values.
 * If present, errorMessage parameter is used to display the message when data fail the regex validation.
 * e.g.:
 * "^[(\(]?[0-9]{3}[)\)]? ?-?[0-9]{3} ?-?[0-9]{3}$"
 * "^(09)([0-9]{7})$"
 */
@Root(strict = false)
public class PatternFormat {

    /**
     * Optional attribute on the pattern element. It is null when absent.
     */
    @Attribute(name = "errorMessage", required = false)
    protected String errorMessage;
    /**
     * The pattern is the element's own text content rather than a child element.
     */
    @Text(required = false)
    protected String value;

    public String getErrorMessage() {
        return errorMessage;
    }


    public String getValue() {
        return value;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }


    public void setValue(String value) {
        this.value = value;
    }
}
