/*
 * Declares how attachments are stored and fetched. The file values of an entry, or a single data
 * source, are saved as file containers. A file or container can be read back by id, with an option
 * to include deleted ones. Saved containers can then be linked to an entry id.
 */
package com.talrovik.ag.storage.api.service;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.FileContainer;
import com.talrovik.ag.storage.api.entity.NamedInputStream;
import com.talrovik.ag.storage.api.entity.Table;

import app.stream.DataSource;
import app.table.error.TableException;

import java.util.List;
import java.util.Map;

public interface FileService {

	public void addEntryIdToFilesSecurityFields(List<FileContainer> temporaryFiles, String entryId);

	public NamedInputStream getFileById(String entryId, String attachmentId);

	public NamedInputStream getFileById(String entryId, String attachmentId, boolean findAlsoDeleted);

	public FileContainer getFileContainerById(String id);

	public FileContainer getFileContainerById(String id, boolean findAlsoDeleted);

	public FileContainer saveAttachment(DataSource source, String name, String safeName, Table table, Column column, String owner,
			Map<String, Object> settings);

	public List<FileContainer> saveFiles(final String rowId, final Map<String, Object> value, final Table metaData)
			throws TableException;
}
