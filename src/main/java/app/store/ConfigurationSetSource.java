package app.store;

import storage.AppConfigStore;

/**
 * Configuration sets (zipped apps) kept in the system database.
 */
public interface ConfigurationSetSource extends AppConfigStore {

    /** The id of the newest configuration set of an app, or null. */
    String getConfigurationSetId(String appId);
}
