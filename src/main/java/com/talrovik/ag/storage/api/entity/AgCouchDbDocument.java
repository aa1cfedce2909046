package com.talrovik.ag.storage.api.entity;

import java.util.Map;

/**
 * A Couch DB document: id, revision, deleted flag and the "_attachments" stubs.
 */
public interface AgCouchDbDocument {

    String getId();

    void setId(String id);

    String getRevision();

    void setRevision(String revision);

    Boolean getDeleted();

    void setDeleted(Boolean deleted);

    Map<String, Attachment> getAttachments();
}
