package app.control;

/**
 * What the program asks of its replication: start, stop and push the replicators of the system
 * and app databases.
 */
public interface ReplicatorCallbacks {

    void pushPreparedCommands();

    void stopAllReplicators();

    void stopSystemReplicators();

    void requestCompanyCommandsPull();

    void startCommandsPull();

    boolean isFirstRunDone(String userId, String appId);

    void stopDataReplicators();

    void refreshAllPulls();

    void startConfigurationPull(String appId);

    void pushAll();

    void startConfigurationUpdatePull(String appId);

    void initiateCommandsReplication();

    void startAllCommandsPull();
}
