package storage;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;

import app.mode.QueryResult;
import app.mode.RunContext;

import java.util.List;
import java.util.Map;

/**
 * Interface for backend specific query building logic.
 *
 */
public interface QueryBuilder {
  /**
   * To be implemented by (backend-specific) implementors. Checks whether the value for the given column is valid.
   */
  boolean validateColumnValue(Table table, String fieldName, Column column, QueryResult validated, RunContext params);

  /**
   * To be implemented by (backend-specific) implementors. Checks whether the value for the given field and data type is valid.
   */
  boolean validateField(Table table, String fieldName, String dataTypeId, QueryResult validated, RunContext params);

  /**
   * Builds the key and value of a query criteria for the given column and value.
   */
  QueryResult buildColumnCriteria(Column column, Object columnValue);

  /**
   * Builds a criteria for the given sort keys and params.
   */
  QueryResult buildCriteria(List sortKeys, Map params);
}
