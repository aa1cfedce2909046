/*
 * Fills values into one map, given a table and creation time.
 */
package app.table.compute;

import com.talrovik.ag.storage.api.entity.Table;

import java.util.Map;

public interface TableValueFiller {

    void fill(Map map, Table table, Long createdOn);
}
