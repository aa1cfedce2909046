/*
 * Stores FileContainer entities as Couchbase Lite documents; attachment handling is left to the
 * base class through the attachment store passed to it. A new container is written to the default
 * database and receives the generated document id. A lookup searches the databases of the app ids
 * collected from the running app, falls back to the default database, and converts the document
 * properties to a FileContainer with JsonConverter. getFileContainers resolves ids one at a time
 * in input order.
 */
package app.lanrinex;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.talrovik.ag.storage.api.entity.FileContainer;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.storage.JsonConverter;

import app.replication.ReplicationManager;
import app.views.DatabaseManager;
import storage.BaseFileStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class FileContainerStore extends BaseFileStore {

    DatabaseManager databaseManager;
    String defaultDatabaseName;
    public FileContainerStore(String defaultDatabaseName, DatabaseManager databaseManager, storage.AttachmentStore attachmentStore) {
        super(attachmentStore);
        this.databaseManager = databaseManager;
        this.defaultDatabaseName = defaultDatabaseName;
    }

    public void deleteFileContainers(Collection collection) {

    }

    public List getFileContainers(Collection fcIds) {
        List result = new ArrayList();

        for (Object id : fcIds) {
            // Each id is cast to String, and the result has one element per input id in the same
            // order.
            result.add(getFileContainerById((String) id));
        }
        return result;
    }

    @Override
    public FileContainer getFileContainerById(String id) {
        Document couchDocument = findDocument(id);
        if (couchDocument != null) {
            return (FileContainer) JsonConverter.convertValue(couchDocument.getProperties(), FileContainer.class);
        }
        return null;
    }

    /**
     * Returns the first document, across the collected app databases, that has a current revision;
     * the HashSet gives no fixed search order. Otherwise it returns the default database's
     * document, which may have no current revision.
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
    protected void initializeContainer(FileContainer fileContainer) {
        Database database = databaseManager.openDatabase(defaultDatabaseName);
        try {
            Document couchDocument = database.createDocument();
            // Jackson converts the entity to a property map. Once putProperties has saved the new
            // document, its generated id is copied back into the caller's fileContainer.
            Map properties = ObrolioLauncherApplication.objectMapper.convertValue(fileContainer, Map.class);

            couchDocument.putProperties(properties);
            fileContainer.setId(couchDocument.getId());

        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            // Save failures are printed and rethrown as a RuntimeException without message or
            // cause.
            throw new RuntimeException();
        }
    }

    /**
     * The local flag is ignored; both overloads search the same databases.
     */
    public FileContainer getFileContainerById(String fileContainerId, boolean local) {
        return getFileContainerById(fileContainerId);
    }

}
