package app.replication2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obrolio.storage.StorageManager;
import com.obrolio.storage.TableRowsTestSupport;
import com.talrovik.ag.storage.api.entity.TableReplicationType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.ConfigurationType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.filter.ReplicationFilterType;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The channels to replicate are planned from the app's tables and replication filters. */
@RunWith(RobolectricTestRunner.class)
public class ReplicationPlanTest {

    private String orders;
    private String codes;

    @Before
    public void setUp() throws Exception {
        TableRowsTestSupport.startApp("shop");
        orders = TableRowsTestSupport.putTable("shop", "Orders", TableReplicationType.ALL, "title");
        codes = TableRowsTestSupport.putTable("shop", "Codes", TableReplicationType.TABLE, "code");
    }

    @Test
    public void allReplicatedTablesWithoutFilters() {
        ReplicationPlan plan = ReplicationPlanner.buildReplicationPlan("shop", "u1", "acme", new ConfigurationType(),
                StorageManager.getInstance().getTableService("shop"));
        assertEquals(Collections.singletonList("appdata_" + orders), plan.getTables());
    }

    @Test
    public void filtersNameTheTablesAndOtherApps() {
        ConfigurationType configuration = new ConfigurationType();
        ReplicationFilterType filter = new ReplicationFilterType();
        filter.setTables(Arrays.asList("Orders", "Codes"));
        configuration.getReplicationFilters().add(filter);
        ReplicationPlan plan = ReplicationPlanner.buildReplicationPlan("shop", "u1", "acme", configuration,
                StorageManager.getInstance().getTableService("shop"));
        assertEquals(Collections.singletonList("appdata_" + orders), plan.getTables());

        // an app with no stored tables can't be planned by filters
        try {
            ReplicationPlanner.buildReplicationPlan("crm", "u1", "acme", configuration, StorageManager.getInstance().getTableService("crm"));
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().contains("doesn't have stored tables"));
            return;
        }
        throw new AssertionError("a filter of an app without tables must fail");
    }
}
