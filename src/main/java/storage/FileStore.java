/*
 * Declares creating file containers from attachments, with or without a separate thumbnail
 * container, reading a container's file as a stream, fetching containers singly or in bulk, and
 * deleting them.
 */
package storage;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.FileContainer;
import com.talrovik.ag.storage.api.entity.NamedInputStream;
import com.talrovik.ag.storage.api.entity.Table;

import app.attachment.Attachment2;

import java.util.Collection;
import java.util.List;

public interface FileStore {
  public NamedInputStream getFile(String fileContainerId, boolean thumbnail);

  public void deleteFileContainers(Collection<FileContainer> fileContainers);

  public FileContainer createFileContainer(Attachment2 att, String groundControlFilename, Table t, Column c, String entryId, boolean download,
      boolean deferReplication);

  public List<FileContainer> getFileContainers(Collection<String> fileContainerIds);

  public FileContainer createFileContainerWithThumbnail(Attachment2 thumbnail, Attachment2 att, String groundControlFilename, Table t, Column c,
      String entryId, boolean download);

  public FileContainer getFileContainerById(String fileContainerId);

  public FileContainer getFileContainerById(String fileContainerId, boolean thumbnail);
}
