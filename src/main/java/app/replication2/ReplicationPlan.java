/*
 * Holds the replication key list and the referenced foreign app ids that ReplicationPlanner
 * produces. Only the key list has a getter.
 */
package app.replication2;

import java.util.List;
import java.util.Set;

public class ReplicationPlan {

    private List tables;
    private Set appIds;

    public ReplicationPlan(List tables, Set appIds) {
        this.tables = tables;
        this.appIds = appIds;
    }

    public List getTables() {
        return tables;
    }

}
