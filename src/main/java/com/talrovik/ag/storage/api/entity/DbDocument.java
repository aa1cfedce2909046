package com.talrovik.ag.storage.api.entity;

import java.io.Serializable;

/**
 * Base of the beans stored inside Couch DB documents (columns, ACLs, styles, settings). It carries no state of its
 * own; whole documents with id and revision extend {@link AbstractAgDocument}.
 */
public abstract class DbDocument implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Do nothing, just for JSON mapper. */
    protected DbDocument() {
        super();
    }
}
