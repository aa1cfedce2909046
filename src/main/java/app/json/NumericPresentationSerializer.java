/*
 * Writes a NumericPresentation as an object with intent, system and placement as their value()
 * strings, plus a nested enumKeyValue object holding key and resourceId.
 */
package app.json;

import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.NumericPresentation;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NumericPresentationSerializer extends StdSerializer<NumericPresentation> {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    public NumericPresentationSerializer() {
        // Passing the handled type lets SimpleModule.addSerializer(serializer) register this
        // serializer without an explicit class, as ColumnObjectMapper does.
        super(NumericPresentation.class);
    }

    public void writeNumericPresentation(NumericPresentation value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        jgen.writeStartObject();
        jgen.writeStringField("intent", value.getIntent().value());
        jgen.writeStringField("system", value.getSystem().value());
        jgen.writeStringField("placement", value.getPlacement().value());
        jgen.writeObjectFieldStart("enumKeyValue");
        // Key and resourceId go through writeObjectField, so they keep their own JSON type rather
        // than being forced to strings.
        jgen.writeObjectField("key", value.getEnumKeyValue().getKey());
        jgen.writeObjectField("resourceId", value.getEnumKeyValue().getResourceId());
        jgen.writeEndObject();
        jgen.writeEndObject();
    }

    @Override
    public void serialize(NumericPresentation value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        writeNumericPresentation(value, jgen, provider);
    }
}
