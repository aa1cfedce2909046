/*
 * Resolves a value expression against a table and map, or throws TableException.
 */
package app.table.compute;

import app.table.error.TableException;

import com.talrovik.ag.storage.api.entity.Table;

import java.util.Map;

public interface ColumnValueResolver {

    Object resolve(String valueExpression, Table table, Map map) throws TableException;

}
