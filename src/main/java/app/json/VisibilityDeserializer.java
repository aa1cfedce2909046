/*
 * Maps the current token's text to Column.Visibility through fromValue, reading the string
 * ColumnSerializer writes from value() for the visibility field.
 */
package app.json;

import com.talrovik.ag.storage.api.entity.Column;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class VisibilityDeserializer extends JsonDeserializer<Column.Visibility> {

    @Override
    public Column.Visibility deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        String value = jp.getValueAsString();
        return Column.Visibility.fromValue(value);
    }

}
