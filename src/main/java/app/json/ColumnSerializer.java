/*
 * Writes a Column as a JSON object field by field, in a fixed order, instead of through bean
 * introspection. Scalar fields are always written. Settings and nameI18n appear only when
 * non-null, and onSetActions and customStyles only when non-empty.
 */
package app.json;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Style;
import com.talrovik.ag.storage.api.entity.ValueSetAction;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public class ColumnSerializer extends JsonSerializer<Object> {

    /**
     * Because fields are written explicitly, the mapper's NON_NULL inclusion setting does not drop
     * any of the scalar fields here.
     */
    public void writeColumn(Column column, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        jgen.writeStartObject();
        jgen.writeStringField("dataTypeDefinitionId", column.getDataTypeDefinitionId());
        jgen.writeStringField("name", column.getName());
        jgen.writeStringField("field", column.getField());
        jgen.writeStringField("id", column.getId());
        jgen.writeBooleanField("unique", column.isUnique());
        // Required and visibility are written as the string from value(), the same kind of string
        // the registered deserializers pass to fromValue.
        jgen.writeStringField("required", column.getRequired().value());
        jgen.writeBooleanField("hidden", column.isHidden());
        jgen.writeStringField("visibility", column.getVisibility().value());
        jgen.writeStringField("creator", column.getCreator());

        if (column.getSettings() != null) {
            Map<String, Object> settings = column.getSettings();
            jgen.writeObjectFieldStart("settings");
            for (Map.Entry<String, Object> entry : settings.entrySet()) {
                // Each map value is written with writeObjectField, so a nested map or bean becomes
                // nested JSON rather than a string.
                jgen.writeObjectField(entry.getKey(), entry.getValue());
            }
            jgen.writeEndObject();
        }

        if (column.getNameI18n() != null) {
            Map<String, String> nameI18n = column.getNameI18n();
            jgen.writeObjectFieldStart("nameI18n");
            for (Map.Entry<String, String> entry : nameI18n.entrySet()) {
                jgen.writeObjectField(entry.getKey(), entry.getValue());
            }
            jgen.writeEndObject();
        }

        // isNotEmpty treats null and empty alike, so an empty list produces no onSetActions key at
        // all, unlike the maps above, which are written even when empty.
        if (CollectionUtils.isNotEmpty(column.getOnSetActions())) {
            jgen.writeArrayFieldStart("onSetActions");
            for (ValueSetAction vsa : column.getOnSetActions()) {
                jgen.writeObject(vsa);
            }
            jgen.writeEndArray();
        }

        if (CollectionUtils.isNotEmpty(column.getCustomStyles())) {
            jgen.writeArrayFieldStart("customStyles");
            for (Style style : column.getCustomStyles()) {
                jgen.writeObject(style);
            }
            jgen.writeEndArray();
        }

        jgen.writeEndObject();
    }

    @Override
    public void serialize(Object value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        writeColumn((Column)value, jgen, provider);
    }

}
