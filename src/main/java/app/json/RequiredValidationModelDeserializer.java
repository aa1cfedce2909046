/*
 * Turns the current token's text into a Column.RequiredValidationModel through fromValue. It reads
 * the same kind of string ColumnSerializer writes with value() for the required field.
 */
package app.json;

import com.talrovik.ag.storage.api.entity.Column;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class RequiredValidationModelDeserializer extends JsonDeserializer<Column.RequiredValidationModel> {

    @Override
    public Column.RequiredValidationModel deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        String value = jp.getValueAsString();
        return Column.RequiredValidationModel.fromValue(value);
    }

}
