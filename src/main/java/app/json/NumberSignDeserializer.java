/*
 * Reads a NumberSign by taking the current token's text with getValueAsString and passing it to
 * NumberSign.fromValue; for an object or array token the text passed is null.
 */
package app.json;

import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.NumberSign;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class NumberSignDeserializer extends JsonDeserializer<NumberSign> {

    @Override
    public NumberSign deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        String value = jp.getValueAsString();
        return NumberSign.fromValue(value);
    }

}
