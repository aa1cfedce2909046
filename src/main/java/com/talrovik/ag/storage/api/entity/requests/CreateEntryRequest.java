package com.talrovik.ag.storage.api.entity.requests;

import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Modification request for creating an entry in a table.
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CreateEntryRequest extends ModificationRequest {

    /** Request name */
    public static final String SUB_TYPE = "createEntry";

    /** Column types field */
    public static final String PARAM_COLUMN_TYPES = "columns";

    /** Content field */
    public static final String PARAM_CONTENT = "content";

    /** Document id field */
    public static final String PARAM_DOC_ID = "docId";

    /** The id of the document */
    @JsonProperty(PARAM_DOC_ID)
    private String docId;

    /** The content of the entry */
    @JsonProperty(PARAM_CONTENT)
    private Map<String, Object> content;

    /** Types of the columns which are edited/modified */
    @JsonProperty(PARAM_COLUMN_TYPES)
    private Map<String, String> columnTypes;

    /**
     * No-arg constructor for JSON. The empty AgUser satisfies the parent constructor before the
     * stored properties are read.
     */
    private CreateEntryRequest() {
        super(new AgUser(), null, false);
    }

    /**
     * Constructor specifying parameters
     *
     * @param content The content of the entry
     * @param table The table containing the entry
     * @param user The actor
     * @param device The device
     * @param timeCheating Whether time cheating detected
     */
    public CreateEntryRequest(final Map<String, Object> content, final Table table, final AgUser user,
            final String device, final boolean timeCheating) {
        super(user, device, timeCheating);
        // Copies the caller's map, keeping its order, so the key added next does not change the
        // caller's map.
        this.content = new LinkedHashMap<>(content);
        // Added after the copy, so a "$tableId" already in the content is overwritten by the
        // table's id.
        this.content.put("$tableId", table.getId());
        this.columnTypes = new HashMap<>();

        // Walks the caller's map, not the copy, so "$tableId" never gets a column type. For
        // example, content {name, x} where only name is a column gives columnTypes {name: its type
        // id}. x stays in the content with no type.
        for (final Map.Entry<String, Object> entry : content.entrySet()) {
            final Column column = table.getColumnByFieldName(entry.getKey());

            if (column != null) {
                this.columnTypes.put(entry.getKey(), column.getDataTypeDefinitionId());
            }
        }
    }

    /**
     * Returns the stored map itself, so changes made through it alter this request.
     */
    public Map<String, String> getColumnTypes() {
        return columnTypes;
    }

    public Map<String, Object> getContent() {
        return content;
    }

    public String getDocId() {
        return docId;
    }

    @Override
    public String getSubType() {
        return SUB_TYPE;
    }

    public void setColumnTypes(final Map<String, String> columnTypes) {
        this.columnTypes = columnTypes;
    }

    public void setContent(final Map<String, Object> content) {
        this.content = content;
    }

    public void setDocId(final String entryId) {
        this.docId = entryId;
    }

}
