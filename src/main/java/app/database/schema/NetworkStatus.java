/*
 * Plain record of one network status event: time, event type, connection details, connection
 * status and row id. Each of its two enums carries a string-resource reference as its label. The
 * label is the text stored in the networkStatus table, and fromLabel maps it back to a constant.
 * Changing a label therefore makes existing rows read back with a null enum value.
 */
package app.database.schema;

public class NetworkStatus {

    public enum EventType {

        TIME("@string/$networkStatusReportEventTypeTime"),
        USER("@string/$networkStatusReportEventTypeUser"),
        CONNECTIVITY_CHANGE("@string/$networkStatusReportEventTypeConnectivityChange");

        String label;

        public String getLabel() {
            return label;
        }

        EventType(String label) {
            this.label = label;
        }

        public static EventType fromLabel(String label) {
            EventType[] values = EventType.values();
            for (EventType v : values) {
                if (v.getLabel().equals(label)) {
                    return v;
                }
            }

            return null;
        }


    };

    public enum ConnectionStatus {
        CONNECTED("@string/$networkStatusReportConnectionStatusConnected"),
        DISCONNECTED("@string/$networkStatusReportConnectionStatusDisconnected");

        String label;

        public String getLabel() {
            return label;
        }

        ConnectionStatus(String label) {
            this.label = label;
        }

        /**
         * Same exact-label search as EventType.fromLabel, returning null when nothing matches.
         */
        public static ConnectionStatus fromLabel(String label) {
            ConnectionStatus[] values = ConnectionStatus.values();
            for (ConnectionStatus v : values) {
                if (v.getLabel().equals(label)) {
                    return v;
                }
            }

            return null;
        }

    }

    public NetworkStatus() {
    }

    /**
     * Milliseconds since the epoch, as stamped by NetworkStatusDao.insertStatus.
     */
    private long eventTime;
    private NetworkStatus.EventType eventType;
    private String connectionDetails;
    private NetworkStatus.ConnectionStatus connectionStatus;
    /**
     * Autoincrement row id from the table; deleteStatus removes rows by this value.
     */
    private int id;

    public String getConnectionDetails() {
        return connectionDetails;
    }

    public NetworkStatus.ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public long getEventTime() {
        return eventTime;
    }

    public NetworkStatus.EventType getEventType() {
        return eventType;
    }

    public int getId() {
        return id;
    }

    public void setConnectionDetails(String connectionDetails) {
        this.connectionDetails = connectionDetails;
    }

    public void setConnectionStatus(NetworkStatus.ConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    public void setEventType(NetworkStatus.EventType eventType) {
        this.eventType = eventType;
    }

    public void setId(int id) {
        this.id = id;
    }
}
