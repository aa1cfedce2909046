/*
 * Stores and reads attachments that are split into fixed-size chunks on one document. Writing
 * reads the input into a buffer and hands each chunk to the subclass's saveChunk, passing the
 * revision each save returns into the next save. Reading gathers the first chunk name plus the
 * consecutively numbered name.1, name.2 names present on the document. An enumeration then feeds
 * readChunk streams to a SequenceInputStream, so callers see one stream whose length is the sum of
 * the chunks.
 */
package storage;

import com.talrovik.ag.storage.api.entity.AgCouchDbDocument;
import com.talrovik.ag.storage.api.entity.Attachment;
import com.talrovik.ag.storage.api.entity.NamedInputStream;

import app.attachment.Attachment2;
import app.stream.ByteArraySource;

import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseAttachmentStore implements AttachmentStore {
  protected final Logger log = LoggerFactory.getLogger(getClass());

  /**
   * Stores a single chunk and returns the document's new revision.
   */
  protected abstract String saveChunk(String docId, String revision, Attachment2 attachment);

  /**
   * Lets an IOException from IOUtils.read escape without a throws clause, which is why
   * BaseFileStore.storeFile checks for one.
   */
  @SneakyThrows
  private String writeChunks(String docId, String revision, String attachmentName, InputStream input, String contentType) {
    int chunkNum = 0;
    byte[] bytes = new byte[19922944];
    String chunkName = attachmentName;
    boolean moreBytesToRead = true;

    if (StringUtils.isEmpty(docId)) {
      throw new IllegalArgumentException("docId can't be empty");
    }

    while (moreBytesToRead) {
      if (chunkNum != 0) {
        // chunks after the first are named <attachmentName>.<chunkNum>
        chunkName = attachmentName + "." + chunkNum;
      }

      int numOfBytesToWrite = IOUtils.read(input, bytes);
      // Each save returns the revision the next save must use, so chunks are written strictly in
      // order.
      revision = saveChunk(docId, revision, new Attachment2(new ByteArraySource(bytes, numOfBytesToWrite), chunkName, contentType));

      // A read shorter than the buffer means the input is exhausted. An input whose length is an
      // exact multiple of the buffer therefore ends with one extra empty chunk, and an empty input
      // saves a single empty chunk under the bare name.
      moreBytesToRead = numOfBytesToWrite == 19922944;
      chunkNum++;
    }

    return revision;
  }

  /**
   * Reads a single attachment chunk.
   */
  protected abstract NamedInputStream readChunk(AgCouchDbDocument doc, String attachmentId);

  protected class AttachmentChunkEnumeration implements Enumeration<NamedInputStream> {
    private final AgCouchDbDocument doc;
    private final List<String> attachmentIds;
    /**
     * Starts at -1 so the first nextElement reads index 0.
     */
    private int position = -1;

    public AttachmentChunkEnumeration(AgCouchDbDocument doc, String firstChunkId) {
      this.doc = doc;
      this.attachmentIds = new ArrayList<String>();
      this.attachmentIds.add(firstChunkId);

      // getAttachments() must not be null here; getAttachment checks this before building the
      // enumeration.
      Set<String> allIds = doc.getAttachments().keySet();
      int chunkNum = 1;
      // Stops at the first missing number, so a gap hides any later chunks.
      while (allIds.contains(firstChunkId + "." + chunkNum)) {
        this.attachmentIds.add(firstChunkId + "." + chunkNum);
        chunkNum++;
      }
    }

    @Override
    public NamedInputStream nextElement() {
      position++;
      return readChunk(doc, attachmentIds.get(position));
    }

    @Override
    public boolean hasMoreElements() {
      return position + 1 < attachmentIds.size();
    }
  }

  @Override
  public NamedInputStream getAttachment(AgCouchDbDocument doc, String attachmentName) {
    if (doc.getAttachments() == null) {
      return null;
    }

    AttachmentChunkEnumeration attachmentChunkEnumeration = new AttachmentChunkEnumeration(doc, attachmentName);
    if (!attachmentChunkEnumeration.hasMoreElements()) {
      return null;
    }

    SequenceInputStream chunkStream;
    try {
      // The SequenceInputStream constructor pulls the first element at once and throws
      // NullPointerException if readChunk returned null for it.
      chunkStream = new SequenceInputStream(attachmentChunkEnumeration);
    } catch (NullPointerException e) {
      log.error("No input stream available for attachment ID " + attachmentName + " in Document " + doc.getId());
      return null;
    }

    Attachment mainAttachment = doc.getAttachments().get(attachmentName);

    long overallContentLength = 0;
    // Sums the stored length of every collected chunk to report the size of the whole attachment.
    for (String attachmentId : attachmentChunkEnumeration.attachmentIds) {
      overallContentLength += doc.getAttachments().get(attachmentId).getContentLength();
    }
    return new NamedInputStream(attachmentName, chunkStream, mainAttachment.getContentType(), overallContentLength);
  }

  @Override
  public String storeAttachment(String entryId, String revision, Attachment2 attachment) {
    InputStream input = attachment.getInputStream();
    try {
      return writeChunks(entryId, revision, attachment.getName(), input, attachment.getContentType());
    } finally {
      IOUtils.closeQuietly(input);
    }
  }
}
