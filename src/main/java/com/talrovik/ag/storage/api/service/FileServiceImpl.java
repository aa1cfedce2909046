/*
 * Stores and serves entry attachments on top of FileStore, and reads entries and table metadata
 * through EntryRepository and TableStore when a file name has to be recovered. saveFiles walks the
 * file-type values of an entry and saves each one that has content but no id through
 * saveAttachment, then rewrites that value in place with the new id and size. saveAttachment picks
 * the store call from the column's data type and adds a lazily resized thumbnail for pictures and
 * signatures. getFileById opens the stored stream and names it from the container, from the
 * entry's file lists, or from the stream. addEntryIdToFilesSecurityFields sets the entry id on the
 * owners of the given containers and of their thumbnails, then passes all of them to the store.
 */
package com.talrovik.ag.storage.api.service;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.FileContainer;
import com.talrovik.ag.storage.api.entity.NamedInputStream;
import com.talrovik.ag.storage.api.entity.Table;

import app.storage.columns.ColumnUtils;
import app.stream.ByteArraySource;
import app.stream.DataSource;
import app.table.error.AttachmentLimitException;
import app.table.error.TableException;
import app.table.error.TableRuntimeException;

import app.attachment.Attachment2;

import message.MessageTemplate;

import app.form.FormField;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import util.FileNames;
import util.FileTypes;
import util.ImageFormat;
import util.ImageResizer;

import storage.EntryRepository;
import storage.FileStore;
import storage.TableStore;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class FileServiceImpl implements FileService {

	private final FileStore fileDao;

	private final TableStore tableDao;

	private final EntryRepository entryDao;

	private final ImageResizer imageResizer;

	public FileServiceImpl(FileStore fileDao, TableStore tableDao, EntryRepository entryDao, ImageResizer imageResizer) {
		this.fileDao = fileDao;
		this.tableDao = tableDao;
		this.entryDao = entryDao;
		this.imageResizer = imageResizer;
	}

	/**
	 * True only for the system table named "System: Data Imports" in the "system" app; for that
	 * table, document attachments pass true as the sixth createFileContainer argument.
	 */
	private boolean isIgnoreTableAttachments(Table table) {
		return table.isSystem() && "system".equals(table.getAppId()) && table.getName().equals("System: Data Imports");
	}

	@Override
	public void addEntryIdToFilesSecurityFields(List<FileContainer> attachments, String entryId) {
		// An empty list returns before any store call.
		if (attachments.isEmpty()) {
			return;
		}

		// Thumbnails are separate containers referenced by id, so they are fetched in one batch
		// and handled along with their parents.
		List<String> ids = new ArrayList<>();
		for (FileContainer attachment : attachments) {
			if (attachment.getThumbnailId() != null) {
				ids.add(attachment.getThumbnailId());
			}
		}

		// A copy, so the caller's list is not extended with the thumbnail containers.
		Collection<FileContainer> temporaryFiles = new ArrayList<>(attachments);

		if (!ids.isEmpty()) {
			temporaryFiles.addAll(this.fileDao.getFileContainers(ids));
		}

		for (FileContainer attachment : temporaryFiles) {
			// Containers without an owner are left unchanged but are still passed to the store
			// below.
			if (attachment.getFileOwner() != null) {
				attachment.getFileOwner().setRowId(entryId);
			}
		}

		this.fileDao.deleteFileContainers(temporaryFiles);
	}

	@Override
	public NamedInputStream getFileById(String entryId, String attachmentId) {
		return getFileById(entryId, attachmentId, false);
	}

	@Override
	public FileContainer getFileContainerById(String id) {
		return getFileContainerById(id, false);
	}

	@Override
	public FileContainer saveAttachment(DataSource source, String name, String safeName, Table table, Column column, String owner,
			Map<String, Object> settings) {
		final FileContainer container;
		// The MIME type comes from the original name, not the safe name, and is used for both the
		// main file and the thumbnail.
		String contentType = FileTypes.getMimeType(name);
		String dataTypeDefinition = column.getDataTypeDefinitionId();
		// The source is read once here and then handed on again below, so it must be able to
		// supply a fresh stream more than once.
		if ("pictures".equals(dataTypeDefinition) || "signature".equals(dataTypeDefinition)) {
			InputStream sourceInputStream = null;
			final byte[] sourceContent;
			try {
				sourceInputStream = source.getInputStream();
				sourceContent = IOUtils.toByteArray(sourceInputStream);
			} catch (IOException e) {
				// The IOException is wrapped in an unchecked exception because the method declares
				// no checked exceptions.
				throw new RuntimeException(e);
			} finally {
				IOUtils.closeQuietly(sourceInputStream);
			}

			final String thumbnailName = "$thumbnail." + FileTypes.getExtension(name);
			// the thumbnail is resized lazily whenever its stream is requested
			Attachment2 thumbStream = new Attachment2(new ByteArraySource(sourceContent) {
				@Override
				public InputStream getInputStream() {
					// Each call builds a new stream over the cached bytes, so the thumbnail can be
					// read any number of times; 80 and 50 are passed to the resizer as they are.
					return imageResizer.resize(new ByteArrayInputStream(sourceContent), ImageFormat.fromMimeType(contentType),
							80, 50);
				}
			}, thumbnailName, contentType);

			// replicate is on only when the column setting is exactly Boolean true; a missing
			// setting or any other value counts as off.
			container = this.fileDao.createFileContainerWithThumbnail(new Attachment2(source, safeName, contentType), thumbStream, name,
					table, column, owner, Boolean.TRUE.equals(column.getSettings().get("replicate")));
		} else if ("audio".equals(dataTypeDefinition)) {
			container = this.fileDao.createFileContainer(new Attachment2(source, safeName, contentType), name, table, column, owner,
					false, Boolean.TRUE.equals(column.getSettings().get("replicate")));
		} else if ("video".equals(dataTypeDefinition)) {
			container = this.fileDao.createFileContainer(new Attachment2(source, safeName, contentType), name, table, column, owner,
					false, Boolean.TRUE.equals(column.getSettings().get("replicate")));
		} else if ("documents".equals(dataTypeDefinition)) {
			container = this.fileDao.createFileContainer(new Attachment2(source, safeName, contentType), name, table, column, owner,
					isIgnoreTableAttachments(table), Boolean.TRUE.equals(column.getSettings().get("replicate")));
		} else {
			// Any other data type, a null one included, is rejected as attachments disabled, with
			// both limit figures set to zero.
			throw new AttachmentLimitException(settings, column, AttachmentLimitException.LimitType.ATTACHMENT_DISABLED, 0L, 0L);
		}
		return container;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<FileContainer> saveFiles(final String entryId, final Map<String, Object> entry, final Table table) throws TableException {
		final List<FileContainer> savedFiles = new ArrayList<FileContainer>();
		try {
			ColumnUtils.applyToEntry(entry, FormField.FieldType.FILE, table, new ColumnUtils.ColumnAction() {
				@Override
				public Object perform(Object value, String field, Long rowIndex, String columnPath) {
					// Each FILE column value is cast to a map and returned as the same map after
					// being changed in place.
					Map<String, Object> file = (Map<String, Object>) value;
					// Check if file is not already uploaded.
					if (file.get("id") == null) {
						// A new file must carry its content as a DataSource under "file"; anything
						// else aborts the whole save with an invalid-value error.
						if (file.get("file") instanceof DataSource) {
							final String name = (String) file.get("filename");
							final String sanitizedName = FileNames.sanitize(name);
							// Sanitised names longer than 200 characters are replaced by a default
							// name, while the unsanitised name is still used for the container and
							// the MIME type.
							final String safeName = sanitizedName.length() > 200 ? FileNames.defaultName() : sanitizedName;
							final DataSource source = (DataSource) file.get("file");
							// The whole entry map serves as the settings passed on to
							// AttachmentLimitException.
							FileContainer container = saveAttachment(source, name, safeName, table, table.getColumnByFieldName(field),
									entryId, entry);

							savedFiles.add(container);
							file.put("id", container.getId());
							file.put("size", container.getAttachmentsSize());
							// Once "file" is removed and "id" is set, a later pass over the same
							// entry skips this value.
							file.remove("file");
						} else {
							throw new TableRuntimeException(TableException.ErrorType.ENTRY_COLUMN_VALUE_INVALID,
									new MessageTemplate("Attachment does not have content. Entry: {0}", entry), "column", field);
						}
					}
					return value;
				}
			});
		} catch (TableRuntimeException e) {
			// Runtime errors thrown inside the callback become the checked TableException that
			// callers handle; containers already saved are not removed here.
			throw new TableException(e, e.getType(), e.getExceptionDetails(), e.getDetails());
		}
		return savedFiles;
	}

	@SuppressWarnings("unchecked")
	@Override
	public NamedInputStream getFileById(String entryId, String attachmentId, boolean findAlsoDeleted) {
		// A null or empty attachment id is rejected, while a stored file that cannot be found
		// gives null rather than an exception.
		if (attachmentId == null || attachmentId.isEmpty()) {
			throw new IllegalArgumentException("fileId is null or empty");
		}

		final NamedInputStream stream = this.fileDao.getFile(attachmentId, findAlsoDeleted);
		if (stream == null) {
			return null;
		}

		String name = null;

		final FileContainer file = this.fileDao.getFileContainerById(attachmentId, findAlsoDeleted);
		if (file != null) {
			name = file.getFileName();
		}
		// Name order: the container's file name first; otherwise the matching filename in the
		// entry, and the stream's own name when no entry match is found.
		if (StringUtils.isEmpty(name)) {
			name = stream.getName();
			if (StringUtils.isNotEmpty(entryId)) {
				// check name of attachments if we have assigned entry id
				final Map<String, Object> entry = this.entryDao.getEntryById(entryId);
				if (entry != null) {
					String tableId = (String) entry.get("$tableId");
					// The entry's "$tableId" value must name an existing table, because its
					// columns are read right away.
					Table metadata = this.tableDao.getTableById(tableId);

					// stops at the first attachment with a matching id
					columns: for (Column column : metadata.getColumns()) {
						final String fieldName = column.getField();
						List<Map<String, Object>> files;

						if ("pictures".equals(column.getDataTypeDefinitionId())
								|| "audio".equals(column.getDataTypeDefinitionId())
								|| "video".equals(column.getDataTypeDefinitionId())
								|| "documents".equals(column.getDataTypeDefinitionId())
								|| "signature".equals(column.getDataTypeDefinitionId())) {
							// single or multiple file type
							files = (List<Map<String, Object>>) entry.get(fieldName);
							if (files != null) {
								for (Map<String, Object> o : files) {
									if (attachmentId.equals(o.get("id"))) {
										name = (String) o.get("filename");
										break columns;
									}
								}
							}
						} else if ("assignment".equals(column.getDataTypeDefinitionId())) {
							// file list type (assignment)
							List<Map<String, Object>> assignments = (List) entry.get(column.getField());
							if (assignments == null) {
								continue;
							}

							// Assignment values are lists whose "name" item is a list of file
							// maps; items of any other shape are skipped.
							for (Map<String, Object> assignment : assignments) {
								if (!(assignment.get("name") instanceof List<?>)) {
									continue;
								}
								List<Object> names = (List<Object>) assignment.get("name");
								for (Object item : names) {
									if (!(item instanceof Map<?, ?>)) {
										continue;
									}
									Map<String, Object> assignedFile = (Map<String, Object>) item;
									if (attachmentId.equals(assignedFile.get("id"))) {
										name = (String) assignedFile.get("filename");
										break columns;
									}
								}
							}
						}
					}
				}
			}
		}

		// The result wraps the stored stream and keeps its id, content type and length, but
		// carries the name chosen above.
		return new NamedInputStream(name, stream.getId(), stream, stream.getContentType(), stream.getContentLength());
	}

	@Override
	public FileContainer getFileContainerById(String id, boolean findAlsoDeleted) {
		return this.fileDao.getFileContainerById(id, findAlsoDeleted);
	}

	/**
	 * Returns its argument unchanged; because it is protected, subclasses can override it.
	 */
	protected boolean findAlsoDeleted(boolean findAlsoDeleted) {
		return findAlsoDeleted;
	}
}
