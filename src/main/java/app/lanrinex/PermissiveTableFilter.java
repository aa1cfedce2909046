/*
 * Serves as a QueryBuilder that builds no criteria (both builders return null) and accepts every
 * column value and field.
 */
package app.lanrinex;

import app.mode.QueryResult;
import app.mode.RunContext;
import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import storage.QueryBuilder;

import java.util.List;
import java.util.Map;

public class PermissiveTableFilter implements QueryBuilder {

    @Override
    public QueryResult buildCriteria(List list, Map map) {
        return null;
    }

    @Override
    public QueryResult buildColumnCriteria(Column column, Object columnValue) {
        return null;
    }

    @Override
    public boolean validateColumnValue(Table table, String fieldName, Column column, QueryResult queryResult, RunContext runContext) {
        // Returns true for any table, field, column or context, so validation through this builder
        // never rejects a value.
        return true;
    }

    @Override
    public boolean validateField(Table table, String fieldName, String dataTypeId, QueryResult queryResult, RunContext runContext) {
        return true;
    }
}
