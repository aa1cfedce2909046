package com.talrovik.ag.storage.api.entity.requests;

import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Modification request which contains data needed for editing of a table.
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UpdateEntryRequest extends ModificationRequest {

    /** Request name */
    public static final String SUB_TYPE = "updateEntry";

    /** Column types field */
    public static final String PARAM_COLUMN_TYPES = "columns";

    /** Content field */
    public static final String PARAM_CONTENT = "content";

    /** Document id field */
    public static final String PARAM_DOC_ID = "docId";

    /** Previous modification requests field */
    public static final String PARAM_PREVIOUS_MODIFICATION_REQUESTS = "prevRequests";

    /** The id of the document */
    @JsonProperty(PARAM_DOC_ID)
    private String docId;

    /** The content of the row */
    @JsonProperty(PARAM_CONTENT)
    private Map<String, Object> content;

    /** Types of the columns which are edited/modified */
    @JsonProperty(PARAM_COLUMN_TYPES)
    private Map<String, String> columnTypes;

    /** Previous requests */
    @JsonProperty(PARAM_PREVIOUS_MODIFICATION_REQUESTS)
    private List<ModificationRequest> previousRequests;

    /**
     * No-arg constructor for JSON. The empty AgUser satisfies the parent constructor.
     */
    private UpdateEntryRequest() {
        super(new AgUser(), null, false);
    }

    /**
     * Constructor specifying parameters
     *
     * @param entryId The id of the entry which is modified
     * @param content The content of the entry that is being added
     * @param table The table of the entry
     * @param user The actor
     * @param device The device
     * @param timecheating Whether time cheating detected
     */
    public UpdateEntryRequest(final String entryId, final Map<String, Object> content, final Table table,
            final AgUser user, final String device, final boolean timecheating) {
        // The user must not be null.
        super(user, device, timecheating);
        this.docId = entryId;
        // Copies the caller's map, keeping its order, so the key added next does not change the
        // caller's map.
        this.content = new LinkedHashMap<>(content);
        // Added after the copy, so a "$tableId" already in the content is overwritten by the
        // table's id.
        this.content.put("$tableId", table.getId());
        this.columnTypes = new HashMap<>();

        // Walks the caller's map, not the copy, so "$tableId" gets no column type. Keys that are
        // not columns of the table stay in the content without a type.
        for (final Map.Entry<String, Object> entry : content.entrySet()) {
            final Column column = table.getColumnByFieldName(entry.getKey());

            if (column != null) {
                this.columnTypes.put(entry.getKey(), column.getDataTypeDefinitionId());
            }
        }
    }

    public Map<String, String> getColumnTypes() {
        return columnTypes;
    }

    /**
     * Returns the stored map itself, so changes made through it alter this request.
     */
    public Map<String, Object> getContent() {
        return content;
    }

    public String getDocId() {
        return docId;
    }

    /**
     * Null unless set, and then omitted from JSON. Each element carries its own requestType, so a
     * mix of request kinds can be read back.
     */
    public List<ModificationRequest> getPreviousRequests() {
        return this.previousRequests;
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

    
    public void setPreviousRequests(final List<ModificationRequest> previousRequests) {
        this.previousRequests = previousRequests;
    }
}
