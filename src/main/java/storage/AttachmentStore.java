package storage;

import com.talrovik.ag.storage.api.entity.AgCouchDbDocument;
import com.talrovik.ag.storage.api.entity.NamedInputStream;

import app.attachment.Attachment2;

public interface AttachmentStore {

  /**
   * Returns null when the attachment cannot be read as a stream.
   */
  public NamedInputStream getAttachment2(AgCouchDbDocument doc, String attachmentName);

  /**
   * Returns the document revision after the write, which the next write on the same document
   * needs.
   */
  public String storeAttachment(String entryId, String revision, Attachment2 attachment);
}
