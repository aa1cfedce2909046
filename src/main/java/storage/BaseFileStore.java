/*
 * Keeps files in containers whose attachments are written and read through an AttachmentStore
 * given at construction. Creating a file builds a container with owner, company, column type and
 * timestamp, lets the subclass initialize it, and stores the attachment under the container's id
 * and revision. It then reloads the container by id. Reading looks a container up, picks the first
 * non-thumbnail attachment name in sorted order, and streams it through the attachment store.
 */
package storage;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.FileContainer;
import com.talrovik.ag.storage.api.entity.FileOwner;
import com.talrovik.ag.storage.api.entity.NamedInputStream;
import com.talrovik.ag.storage.api.entity.Table;

import app.attachment.Attachment2;
import util.FileNames;
import app.file.NameFilter;

import java.io.IOException;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseFileStore implements FileStore {
  protected final Logger log = LoggerFactory.getLogger(getClass());
  private final AttachmentStore as;
  /**
   * Rejects names with a thumbnail prefix; apply casts its argument to String.
   */
  private final NameFilter nonThumbnailFilter = new NameFilter() {
    public boolean isNonThumbnail(String id) {
      return !isThumbnailId(id);
    }

    @Override
    public boolean apply(Object id) {
      return isNonThumbnail((String) id);
    }
  };

  public BaseFileStore(AttachmentStore as) {
    this.as = as;
  }

  @Override
  public NamedInputStream getFile(String fileContainerId, boolean thumbnail) {
    long start = System.currentTimeMillis();
    FileContainer fc = getFileContainerById(fileContainerId, thumbnail);
    // A missing container or one without attachments gives null.
    if (!hasAttachments(fc)) {
      return null;
    }
    NamedInputStream result = getFileStream(fc);

    long end = System.currentTimeMillis();
    log.trace("getFile time: " + "{}ms", (end - start));

    return result;
  }

  @Override
  public FileContainer createFileContainer(Attachment2 att, String groundControlFilename, Table t, Column c, String entryId, boolean download,
      boolean deferReplication) {
    FileContainer fc = new FileContainer();
    fc.setFileName(groundControlFilename);
    fc.setCompany(t.getCompany());
    fc.setColumnType(c.getDataTypeDefinitionId());
    fc.setFileOwner(new FileOwner(c.getField(), entryId, t.getId(), t.getAppId()));
    fc.setIgnoreSize(download);
    fc.setReplicateFile(deferReplication);
    fc.setTimestamp(System.currentTimeMillis());
    storeFile(fc, att);

    // Reloaded by id, so the caller gets the stored container rather than the local object.
    return getFileContainerById(fc.getId());
  }

  @Override
  public FileContainer createFileContainerWithThumbnail(Attachment2 thumbnail, Attachment2 att, String groundControlFilename, Table t, Column c,
      String entryId, boolean deferReplication) {
    String company = t.getCompany();
    String type = c.getDataTypeDefinitionId();
    String field = c.getField();

    FileContainer fc = new FileContainer();
    fc.setFileName(groundControlFilename);
    fc.setCompany(company);
    fc.setColumnType(type);
    fc.setFileOwner(new FileOwner(field, entryId, t.getId(), t.getAppId()));
    // The main file always has ignoreSize set here, unlike createFileContainer, where the download
    // flag decides.
    fc.setIgnoreSize(true);
    fc.setReplicateFile(deferReplication);
    fc.setTimestamp(System.currentTimeMillis());
    storeFile(fc, att);

    FileContainer thumbnailContainer = new FileContainer();
    thumbnailContainer.setFileName(groundControlFilename);
    // Records the main container's id, which is read only after storeFile has run
    // initializeContainer on that container.
    thumbnailContainer.setThumbnailId(fc.getId());
    thumbnailContainer.setCompany(company);
    thumbnailContainer.setColumnType(type);
    thumbnailContainer.setFileOwner(new FileOwner(field, entryId, t.getId(), t.getAppId()));
    thumbnailContainer.setReplicateFile(deferReplication);
    thumbnailContainer.setTimestamp(System.currentTimeMillis());

    storeFile(thumbnailContainer, thumbnail);

    // Returns the thumbnail's container, not the main file's.
    return getFileContainerById(thumbnailContainer.getId());
  }

  protected boolean hasAttachments(FileContainer fc) {
    return (fc != null && MapUtils.isNotEmpty(fc.getAttachments()));
  }

  /**
   * Uses the first name, in name order, that is no thumbnail: a file's first chunk comes before its
   * chunks name.1, name.2 and so on. A thumbnail's own container holds only the thumbnail, which is
   * returned then; an empty container gives null, as before.
   */
  public NamedInputStream getFileStream(FileContainer fc) {
    SortedSet<String> names = new TreeSet<>(fc.getAttachments().keySet());
    String attachmentName = FileNames.findFirst(names, nonThumbnailFilter);
    if (attachmentName == null && !names.isEmpty()) {
      attachmentName = names.first();
    }
    if (attachmentName == null) {
      log.warn("there is no attachmentId matching criteria(thumbnail={}, attachmentIds: {})", false, fc.getAttachments().keySet());
      return null;
    } else {
      // The container itself is passed as the document, so the chunk lookup runs over its own
      // attachment map.
      return as.getAttachment(fc, attachmentName);
    }
  }

  protected void storeFile(FileContainer fc, Attachment2 att) {
    // Runs before fc.getId() and fc.getRevision() are read for the store call.
    initializeContainer(fc);

    try {
      as.storeAttachment(fc.getId(), fc.getRevision(), att);
    } catch (Exception e) {
      // storing may throw an undeclared IOException
      if (e instanceof IOException) {
        throw new RuntimeException(e);
      }
      throw e;
    }
  }

  protected abstract void initializeContainer(FileContainer fc);

  protected boolean isThumbnailId(String id) {
    // Matches by prefix only, so names such as $thumbnail.1 or $thumbnail2 count as thumbnails
    // too.
    return id.startsWith("blob_/$thumbnail") || id.startsWith("$thumbnail");
  }
}
