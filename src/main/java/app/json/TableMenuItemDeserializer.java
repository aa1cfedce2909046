/*
 * Reads a TableMenuItem by buffering the JSON object as a tree and choosing the concrete subclass
 * from its type field. It then binds the whole tree, type field included, to that subclass.
 */
package app.json;

import com.talrovik.ag.storage.api.entity.ExportTableMenuItem;
import com.talrovik.ag.storage.api.entity.FunctionTableMenuItem;
import com.talrovik.ag.storage.api.entity.ImportTableMenuItem;
import com.talrovik.ag.storage.api.entity.TableMenuItem;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

public class TableMenuItemDeserializer extends StdDeserializer<TableMenuItem> {

    /**
     * A plain mapper shared by all calls. The subtype is bound with it, so the settings and
     * deserializers of the calling mapper do not apply inside the item.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    protected TableMenuItemDeserializer() {
        super(TableMenuItem.class);
    }

    @Override
    public TableMenuItem deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        TableMenuItem menuItem;
        JsonNode node = jp.getCodec().readTree(jp);
        String subType = node.get("type").asText();
        if ("functionMenu".equals(subType)) {
            menuItem = mapper.treeToValue(node, FunctionTableMenuItem.class);
        }
        else if ("exportMenu".equals(subType)) {
            menuItem = mapper.treeToValue(node, ExportTableMenuItem.class);
        }
        else if ("importMenu".equals(subType)) {
            menuItem = mapper.treeToValue(node, ImportTableMenuItem.class);
        }
        else {
            // Any type other than functionMenu, exportMenu or importMenu fails here; for example,
            // type "editMenu" throws with that name in the message.
            throw new RuntimeException("Cannot interpret subtype '" + subType + "' of TableMenuItem !");
        }

        return menuItem;
    }
}
