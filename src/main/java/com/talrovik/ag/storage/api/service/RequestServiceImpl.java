package com.talrovik.ag.storage.api.service;

import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.FileContainer;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.entity.requests.CommandExecutionRequest;
import com.talrovik.ag.storage.api.entity.requests.CreateEntryRequest;
import com.talrovik.ag.storage.api.entity.requests.DeleteEntryRequest;
import com.talrovik.ag.storage.api.entity.requests.ModificationRequest;
import com.talrovik.ag.storage.api.entity.requests.RemoteConfirmRequest;
import com.talrovik.ag.storage.api.entity.requests.ReportGeneratorRequest;
import com.talrovik.ag.storage.api.entity.requests.UpdateEntryRequest;

import app.table.error.EntryDeleteException;
import app.table.error.MissingItemsException;
import app.table.error.NamedException;
import app.table.error.NamedSetException;
import app.table.error.NullArgumentException;
import app.table.error.TableException;
import app.table.error.MessageException;
import app.stream.DataSource;
import app.attachment.Attachment2;
import util.FileNames;
import util.FileTypes;
import app.mode.RunContext;

import storage.AttachmentStore;
import storage.ModificationRequestStore;
import storage.TableStore;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create common services for create and handle API requests.
 *
 * @see RequestService
 */
public abstract class RequestServiceImpl implements RequestService {

    /**
     * Company of an unknown user.
     */
    protected static final String COMPANY_OF_UNKNOWN_USER = "mainUser";

    /**
     * Value for unknown user id.
     */
    protected static final String ID_OF_UNKNOWN_USER = "-1";

    /**
     * Value for unknown name of user.
     */
    protected static final String NAME_OF_UNKNOWN_USER = "-";

    /**
     * Common logger.
     */
    protected final Logger logger
            = LoggerFactory.getLogger(this.getClass());

    /**
     * Object for access to modification request store.
     */
    private final ModificationRequestStore requestDao;
    /**
     * Object for access to table store.
     */
    private final TableStore tableDao;
    /**
     * Object for access to attachment store.
     */
    private final AttachmentStore attachmentDao;
    /**
     * Service for save and update entries.
     */
    private final EntryService entryService;
    /**
     * Service for save and update files.
     */
    private final FileService fileService;
    /**
     * Current device.
     */
    private final String device;

    /**
     * Create service and set all necessary configurations.
     *
     * @param requestDao Object for access to modification request store.
     * @param tableDao Object for access to table store.
     * @param attachmentDao Object for access to attachment store.
     * @param entryService Service for save and update entries.
     * @param fileService Object for access to file store.
     * @param device Device ID.
     */
    public RequestServiceImpl(
            final ModificationRequestStore requestDao,
            final TableStore tableDao,
            final AttachmentStore attachmentDao,
            final EntryService entryService,
            final FileService fileService,
            final String device) {

        // Stores the collaborators as given. None is checked for null here, so a null one fails
        // only when it is first used.
        this.requestDao = requestDao;
        this.tableDao = tableDao;
        this.attachmentDao = attachmentDao;
        this.entryService = entryService;
        this.fileService = fileService;
        this.device = device;
    }

    /**
     * Add to {@code row} any column values (including _id and $tableId)
     * that is found in {@code dbValue}, but is missing in row.
     */
    private void addMissingColumns(
            final Table table,
            final Map<String, Object> row,
            final Map<String, Object> dbValue) {
        // Only columns declared on the table are copied. A key already present in row wins over
        // the stored value, even when it maps to null, because containsKey is used.
        for (Column column : table.getColumns()) {
            String columnId = column.getField();
            if (!row.containsKey(columnId) && dbValue.containsKey(columnId)) {
                row.put(columnId, dbValue.get(columnId));
            }
        }
        // _id and $tableId are always set from the stored entry, so whatever row held under these
        // keys is replaced.
        row.put("_id", dbValue.get("_id"));
        row.put("$tableId", dbValue.get("$tableId"));
    }

    /**
     * Add delete request for given entry.
     *
     * @param values Data which will be delete.
     * @param table Table in which values will delete.
     * @param actor User which delete values.
     * @throws NamedSetException When entry is relate to other entry.
     */
    private void deleteEntry(
            final Map<String, Object> values,
            final Table table,
            final AgUser actor) throws NamedSetException, TableException {

        // validate
        if (table == null) {
            throw new IllegalArgumentException("table is null");
        } else if (table.getId().equals(values.get("_id"))) {
            throw new IllegalArgumentException("incorrect table");
        }

        // _id must hold a String; any other type fails here with ClassCastException.
        String entryId = (String) values.get("_id");
        Set<String> references
                = getEntryService().getReferredToIds(entryId);
        // A reference from the entry to itself is ignored. The first reference to any other id
        // aborts the delete, and the exception carries the full set of referring ids.
        for (String id : references) {
            if (!entryId.equals(id)) {
                throw new NamedSetException(
                        entryId,
                        id,
                        references,
                        MessageFormat.format("entry with id {0} is referred by entry {1}", entryId, id));
            }
        }

        //
        // Create delete request
        //
        ModificationRequest request
                = new DeleteEntryRequest(
                        entryId,
                        actor,
                        this.getDevice(),
                        this.isTimeCheating());

        // A delete request has no later step, so it is marked ready before its first save.
        request.setReady(true);

        this.getRequestDao().save(request);
    }

    /**
     * Check if value of user is correct.
     *
     * @param actor User for validation.
     */
    private void validate(
            final AgUser actor) {
        if (actor == null) {
            throw new NullArgumentException("actor");
        }

        // Empty company and userId are collected first, so one exception can report both.
        List<String> missingFields = new ArrayList<>();
        if (StringUtils.isEmpty(actor.getCompany())) {
            missingFields.add("company");
        }
        if (StringUtils.isEmpty(actor.getUserId())) {
            missingFields.add("userId");
        }
        if (missingFields.size() > 0) {
            throw new MissingItemsException(this.device, missingFields);
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public CommandExecutionRequest addCommandExecution(
            final String commandId,
            final String commandName,
            final String parameters,
            final DataSource dataSource,
            final String fileName,
            final AgUser user,
            final String refDevice) {
        //
        // Before validation.
        //

        AgUser agUser = user;

        // Set unknown datas.
        if (user == null) {
            // A null user becomes a placeholder user. Its id and company are non-empty, so the
            // validation below always passes for it.
            agUser = new AgUser(
                    RequestServiceImpl.ID_OF_UNKNOWN_USER,
                    RequestServiceImpl.COMPANY_OF_UNKNOWN_USER,
                    RequestServiceImpl.NAME_OF_UNKNOWN_USER);
        }
        this.validate(agUser);

        //
        // Save command request.
        //
        CommandExecutionRequest result
                = new CommandExecutionRequest(
                        commandId,
                        commandName,
                        parameters,
                        agUser,
                        refDevice,
                        this.isTimeCheating());
        result.setFileName(fileName);
        // With a file to attach, the request is first saved as not ready, so it is not handled
        // before the attachment exists. Without a file it is ready at once.
        result.setReady(dataSource == null);
        this.getRequestDao().save(result);

        //
        // Save file sent.
        //
        if (dataSource != null) {
            String safeFileName = FileNames.normalize(fileName);
            if (safeFileName.length() > 200) {
                // File names longer than 200 characters are replaced
                // by a default name.
                safeFileName = FileNames.defaultName();
            }
            // The type is taken from the caller's fileName, even when safeFileName was replaced by
            // the default name.
            String fileType = FileTypes.typeOf(fileName);

            try {
                this.getAttachmentDao().saveAttachment(
                        result.getId(),
                        result.getRevision(),
                        new Attachment2(dataSource, safeFileName, fileType));

            } catch (java.io.IOException ioex) {
                // A failed attachment save is logged and reported to the caller. The request
                // stays not ready.
                this.logger.error(
                        "Can't save attachment",
                        ioex);
                throw new java.io.UncheckedIOException("Can't save attachment", ioex);
            }

            // Set request as ready to manage.
            result = (CommandExecutionRequest) this.getRequestDao().getRequestById(
                    result.getId());
            // The request is reloaded from the store before this update, so the update starts from
            // the stored copy rather than the one saved above.
            result.setReady(true);
            this.getRequestDao().update(result);
        }

        return result;
    }

    /**
     * @inheritDoc
     */
    @Override
    public String addEntry(
            final String tableId,
            final Map<String, Object> values,
            final AgUser user)
            throws TableException,
                   NamedException,
                   MessageException {

        // Null and empty table ids are rejected alike.
        if (tableId == null || tableId.isEmpty()) {
            throw new IllegalArgumentException("tableId is null");
        }

        // Obtain table by ID.
        Table table = this.getTableDao().getTableById(tableId);
        if (table == null) {
            throw new MessageException(
                    "table with id=" + tableId + " doesn't exist");
        }

        // Insert new entries.
        return this.addEntry(table, values, user, this.getDevice()).getDocId();
    }

    /**
     * @inheritDoc
     */
    @Override
    public void addRemoteConfirmRequest(
            final String message,
            final String hint,
            final String retryButton,
            final String cancelButton,
            final String confirmButton,
            final String confirmSuccessText,
            final String confirmNoLongerPossibleText,
            final String confirmRetryText,
            final AgUser actor) {

        this.validate(actor);

        //
        // Create modification request.
        //
        RemoteConfirmRequest request =
                new RemoteConfirmRequest(
                        message,
                        hint,
                        retryButton,
                        cancelButton,
                        confirmButton,
                        actor,
                        this.getDevice(),
                        this.isTimeCheating());
        request.setConfirmNoLongerPossibleText(confirmNoLongerPossibleText);
        request.setConfirmRetryText(confirmRetryText);
        request.setConfirmSuccessText(confirmSuccessText);

        request.setReady(true);

        this.getRequestDao().save(request);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void addReport(
            final String templateName,
            final String emails,
            final AgUser actor) {

        this.validate(actor);

        //
        // Create report request.
        //
        ModificationRequest request
                = new ReportGeneratorRequest(
                        templateName,
                        emails,
                        actor,
                        this.getDevice(),
                        this.isTimeCheating());

        request.setReady(true);

        this.getRequestDao().save(request);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void deleteEntryById(
            final String id,
            final AgUser actor)
            throws EntryDeleteException,
                   NamedSetException {
        // The id is checked before the actor, so a missing id is reported even when the actor is
        // also invalid.
        if (id == null || id.isEmpty()) {
            throw new EntryDeleteException("missing entry in table");
        }

        this.validate(actor);

        // Find entry
        Map<String, Object> values = this.getEntryService().getEntryById(id);
        if (values == null) {
            throw new EntryDeleteException("missing entry in table");
        }
        // Fails with NullPointerException if the stored entry has no $tableId.
        String tableId = values.get("$tableId").toString();

        // delete
        try {
            // If the table id no longer resolves, null is passed on, and deleteEntry rejects it
            // with IllegalArgumentException.
            deleteEntry(values, this.getTableDao().getTableById(tableId), actor);
        } catch (TableException ex) {
            // Should not happen, validation is disabled.
            throw new IllegalStateException("AgValidation should not be thrown because validation is disabled");
        }
    }

    /**
     * @return Object for access to attachment store.
     */
    public AttachmentStore getAttachmentDao() {
        return this.attachmentDao;
    }

    /**
     * @return Object for access to modification request store.
     */
    public ModificationRequestStore getRequestDao() {
        return this.requestDao;
    }

    /**
     * @return Object for access to table store.
     */
    public TableStore getTableDao() {
        return this.tableDao;
    }

    /**
     * @inheritDoc
     */
    @Override
    public UpdateEntryRequest updateEntryValues(
            final String id,
            final String tableId,
            final Map<String, Object> changes,
            final AgUser actor,
            final String refDevice)
            throws TableException,
                   EntryDeleteException,
                   NamedException,
                   MessageException {

        // Argument checks run in this order, so a null changes map is reported before missing ids.
        if (changes == null) {
            throw new IllegalArgumentException("entry is null");
        } else if (StringUtils.isEmpty(id)) {
            throw new IllegalArgumentException("missing entry id");
        } else if (StringUtils.isEmpty(tableId)) {
            throw new IllegalArgumentException("missing table id");
        }

        // Obtain table by ID.
        Table table = this.getTableDao().getTableById(tableId);
        if (table == null) {
            throw new MessageException(
                    "table with id=" + tableId + " doesn't exist");
        }

        // Find entry
        Map<String, Object> dbValue = this.getEntryService().getEntryById(id,
                table);
        if (dbValue == null) {
            throw new EntryDeleteException("missing entry in table");
        }

        // Validate provided information.
        this.validate(actor);

        //
        // Validation of columns.
        //
        Set<String> originalColumns = new HashSet<>(changes.keySet());
        // The keys the caller sent are captured before this call, so the fields added only for
        // validation can be told apart afterwards. changes is modified in place, so the caller's
        // map ends up altered.
        this.addMissingColumns(table, changes, dbValue);

        // Validation sees a full row, because stored values fill every table column the caller did
        // not send.
        this.getEntryService().updateEntryValidate(
                table,
                changes,
                false,
                new RunContext());

        //
        // Validation of null values
        //
        Iterator<Map.Entry<String, Object>> it
                = changes.entrySet().iterator();
        // Removes everything addMissingColumns added, including _id and $tableId unless the caller
        // sent them itself.
        while (it.hasNext()) {
            if (!originalColumns.contains(it.next().getKey())) {
                it.remove();
            }
        }
        // A key the caller sent that is gone after validation is put back as null when it names a
        // table column, so that column is cleared. Keys that name no column stay removed.
        for (String key : originalColumns) {
            if (!changes.containsKey(key)
                    && table.getColumnByFieldName(key) != null) {
                changes.put(key, null);
            }
        }

        //
        // Save files contained in the values.
        //
        this.getFileService().saveFiles(id, changes, table);

        // Create update request.
        UpdateEntryRequest result =
                new UpdateEntryRequest(
                        id,
                        changes,
                        table,
                        actor,
                        refDevice,
                        this.isTimeCheating());

        result.setPreviousRequests(this.getRequestDao().getPreviousRequests(id));
        result.setReady(true);

        this.getRequestDao().save(result);
        return result;
    }

    /**
     * @inheritDoc
     */
    @Override
    public CreateEntryRequest addEntry(
            final Table table,
            final Map<String, Object> values,
            final AgUser actor,
            final String refDevice)
            throws TableException,
                   NamedException {

        this.validate(actor);

        //
        // Validation.
        //

        // Validate the entry.
        this.getEntryService().addEntryValidate(
                table,
                values,
                actor,
                false,
                new RunContext(),
                null);

        //
        // Save files contained in the values.
        //
        List<FileContainer> filesContainers = this.getFileService().saveFiles(
                null,
                values,
                table);

        //
        // Create create request.
        //
        CreateEntryRequest result
                = new CreateEntryRequest(
                values,
                table,
                actor,
                refDevice,
                this.isTimeCheating());

        // The request must be saved before files are linked, because the link step needs the
        // request id.
        this.getRequestDao().save(result);

        //
        // Link saved files to the request.
        //
        this.getFileService().addEntryIdToFilesSecurityFields(
                filesContainers,
                result.getId());

        // Set request as ready to manage.
        result = (CreateEntryRequest) this.getRequestDao().getRequestById(result.getId());
        // The request is reloaded after the files are linked. It becomes ready only in the same
        // update that sets its doc id.
        result.setDocId(FileNames.docIdOf(result));
        result.setReady(true);
        this.getRequestDao().update(result);

        return result;
    }

    /**
     * @return Current device.
     */
    public String getDevice() {
        return device;
    }

    /**
     * @return Service for save and update entries.
     */
    public EntryService getEntryService() {
        return entryService;
    }

    /**
     * @return Object for access to file store.
     */
    public FileService getFileService() {
        return fileService;
    }

    /**
     * @return If request is time cheated or not.
     */
    public abstract boolean isTimeCheating();
}
