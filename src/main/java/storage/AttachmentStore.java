package storage;

import com.talrovik.ag.storage.api.entity.AgCouchDbDocument;
import com.talrovik.ag.storage.api.entity.NamedInputStream;

import app.attachment.Attachment2;

import java.io.IOException;

public interface AttachmentStore {

  /**
   * Returns null when the attachment cannot be read as a stream.
   */
  public NamedInputStream getAttachment(AgCouchDbDocument doc, String attachmentName);

  /**
   * Returns the document revision after the write, which the next write on the same document
   * needs.
   */
  public String storeAttachment(String entryId, String revision, Attachment2 attachment);

  /**
   * Stores the attachment on the entry; a stream that can't be read fails with IOException.
   */
  public default String saveAttachment(String entryId, String revision, Attachment2 attachment) throws IOException {
    return storeAttachment(entryId, revision, attachment);
  }
}
