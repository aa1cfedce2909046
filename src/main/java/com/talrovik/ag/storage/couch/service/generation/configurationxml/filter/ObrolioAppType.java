package com.talrovik.ag.storage.couch.service.generation.configurationxml.filter;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * The application a filter applies to: &lt;appId>id&lt;/appId> (or &lt;obrolioApp id="id"/>).
 */
@Root(strict = false)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ObrolioAppType {

    /** Id given as attribute. */
    @Attribute(name = "id", required = false)
    @JsonIgnore
    protected String idAttribute;

    /** Id given as the element's text. */
    @Text(required = false)
    @JsonIgnore
    protected String value;

    /**
     * @return the application id, from the id attribute or else the element's text; null if neither is set
     */
    @JsonProperty("id")
    public String getId() {
        if (idAttribute != null && !idAttribute.trim().isEmpty()) {
            return idAttribute.trim();
        }
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    @JsonProperty("id")
    public void setId(String id) {
        this.idAttribute = id;
        this.value = null;
    }
}
