package com.talrovik.ag.storage.api.entity.requests;

import com.talrovik.ag.storage.api.entity.AgUser;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Modification request for deleting an entry from a table.
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DeleteEntryRequest extends ModificationRequest {

    /** Request name */
    public static final String SUB_TYPE = "deleteEntry";

    /** Document id field */
    public static final String PARAM_DOC_ID = "docId";

    /** The id of the document */
    @JsonProperty(PARAM_DOC_ID)
    private String docId;

    /**
     * No-arg constructor for JSON. The empty AgUser satisfies the parent constructor.
     */
    private DeleteEntryRequest() {
        super(new AgUser(), null, false);
    }

    /**
     * Constructor specifying parameters
     *
     * @param docId The id of the document
     * @param user The actor
     * @param device The device
     * @param timeCheating Whether time cheating detected
     */
    public DeleteEntryRequest(final String docId, final AgUser user, final String device, final boolean timeCheating) {
        // The user must not be null. A null docId is kept and then left out of JSON.
        super(user, device, timeCheating);
        this.docId = docId;
    }

    public String getDocId() {
        return docId;
    }

    @Override
    public String getSubType() {
        return SUB_TYPE;
    }

    public void setDocId(final String docId) {
        this.docId = docId;
    }

}
