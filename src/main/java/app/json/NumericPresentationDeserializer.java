package app.json;

import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.NumericPresentation;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

public class NumericPresentationDeserializer extends JsonDeserializer<NumericPresentation> {

    @Override
    public NumericPresentation deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        NumericPresentation np = null;
        JsonNode node = p.getCodec().readTree(p);
        // A plain mapper is used, not the parser's codec. The codec has this deserializer
        // registered, so reading NumericPresentation through it would recurse back here.
        ObjectMapper mapper = new ObjectMapper();
        // Values stay as read (enumKeyValue is a nested object, as the serializer writes it). A
        // failure here sits outside the try and reaches the caller.
        Map<String, Object> map = mapper.convertValue(node, new TypeReference<Map<String, Object>>() {});
        try {
            np = mapper.readValue(mapper.writeValueAsString(map), NumericPresentation.class);
        }
        catch (Exception e) {
            throw e;
        }
        return np;
    }

}
