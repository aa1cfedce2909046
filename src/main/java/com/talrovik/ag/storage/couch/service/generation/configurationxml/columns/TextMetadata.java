/*
 * Holds a JSON schema string for a text column and serves it as the value of the compound-field
 * setting named schema. valueFor checks that the schema parses as JSON before returning it and
 * reports any other field name as having no value. equals and hashCode depend on the schema string
 * alone.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.fasterxml.jackson.databind.ObjectMapper;

import app.table.error.TableException;

import message.MessageTemplate;

import app.form.FormField;

import java.io.IOException;

import org.apache.commons.collections4.ComparatorUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class TextMetadata implements CompoundFieldSettings {

    public static final String SCHEMA = "schema";

    /**
     * Shared static Jackson mapper, used here only to parse the schema during validation.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    @Element(name = SCHEMA, required = false)
    protected String schema;

    private void validateSchema() throws TableException {
        try {
            // Parses only to confirm the text is well-formed JSON; the tree is discarded. An
            // IOException becomes a TableException of type INVALID_JSON_SCHEMA.
            mapper.readTree(getSchema());
        } catch (IOException e) {
            MessageTemplate message = new MessageTemplate("Invalid Schema", null);
            throw new TableException(TableException.ErrorType.INVALID_JSON_SCHEMA, message);
        }
    }

    @Override
    public boolean equals(final Object object) {
        if (!(object instanceof TextMetadata)) {
            return false;
        }

        TextMetadata that = (TextMetadata) object;
        try {
            return (this.schema == null) ? that.schema == null
                    : (that.schema != null && ComparatorUtils.NATURAL_COMPARATOR.compare(this.schema, that.schema) == 0);
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A null schema gives 31 * 31 = 961; otherwise the result is (hash + 1) * 31 * 31, with
        // int overflow wrapping. Equal strings therefore get equal hashes.
        return ((null == schema) ? 31 : (schema.hashCode() + 1) * 31) * 31;
    }

    @Override
    public boolean validatePresetValue(Object value, FormField property) {
        // Accepts every preset value without checks.
        return true;
    }

    @Override
    public Object valueFor(FormField field) throws TableException {
        final String fieldName = field.getName();
        switch (fieldName) {
            case SCHEMA:
                validateSchema();
                return getSchema();
            default:
                logger.warn("No exact match for field with name {}", fieldName);
                return null;
        }
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }
}
