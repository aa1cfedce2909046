/*
 * Reads and writes document attachments in Couchbase Lite for the storage layer's attachment base
 * class. A read first finds the owning document. It tries each database of the app ids collected
 * from the running app, then falls back to the default database. It then wraps the current
 * revision's named attachment in a NamedInputStream. A write always goes to the default database:
 * it builds a new revision on top of the current one with the attachment set, and returns the
 * saved revision's id.
 */
package app.lanrinex;

import com.couchbase.lite.Attachment;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.UnsavedRevision;
import com.talrovik.ag.storage.api.entity.AgCouchDbDocument;
import com.talrovik.ag.storage.api.entity.NamedInputStream;
import com.obrolio.ObrolioLauncherApplication;

import app.attachment.Attachment2;
import app.replication.ReplicationManager;
import app.views.DatabaseManager;
import storage.BaseAttachmentStore;

import java.io.IOException;
import java.util.HashSet;

public class AttachmentStore extends BaseAttachmentStore {

    private DatabaseManager databaseManager;
    private String defaultDatabaseName;

    public AttachmentStore(String defaultDatabaseName, DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
        this.defaultDatabaseName = defaultDatabaseName;
    }

    /**
     * Returns the first document, across the collected app databases, that has a current revision.
     * The ids come in a HashSet, so the search order is unspecified when several databases hold
     * the same id. If none matches, the default database's document is returned whether or not it
     * has a current revision.
     */
    private Document findDocument(String id) {
        HashSet<String> ids = ReplicationManager.collectAppIds(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
        for (String appId : ids) {
            Database database = databaseManager.openDatabase(appId);
            Document document = database.getDocument(id);
            if (document.getCurrentRevision() == null) {
                continue;
            }
            return document;
        }
        return databaseManager.openDatabase(defaultDatabaseName).getDocument(id);
    }

    @Override
    protected NamedInputStream readChunk(AgCouchDbDocument agCouchDbDocument, String name) {
        Document couchDocument = findDocument(agCouchDbDocument.getId());
        // Expects the found document to have a current revision carrying an attachment under this
        // name.
        Attachment attachment = couchDocument.getCurrentRevision().getAttachment(name);
        try {
            return new NamedInputStream(attachment.getName(), attachment.getContent(), attachment.getContentType(), attachment.getLength());
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            // Storage failures are printed and rethrown as an unchecked RuntimeException with no
            // message or cause, so the overridden signature needs no checked exception.
            throw new RuntimeException();
        }
    }

    @Override
    protected String saveChunk(String documentId, String name, Attachment2 attachment2) {
        Document document = databaseManager.openDatabase(defaultDatabaseName).getDocument(documentId);
        // The new revision is a child of the current one, so existing properties and attachments
        // carry over and only the attachment named by attachment2 is added or replaced.
        UnsavedRevision revision = document.getCurrentRevision().createRevision();
        try {
            revision.setAttachment(attachment2.getName(), attachment2.getContentType(), attachment2.getContent());
            // Revision.getId() is the revision id of the saved revision, not the document id.
            return revision.save().getId();
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            throw new RuntimeException();
        }
    }

}
