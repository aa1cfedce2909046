package queries;

import com.couchbase.lite.QueryEnumerator;
import com.obrolio.entities.datatypes.DtRows;
import com.talrovik.ag.storage.api.forms.QueryType;

import java.util.List;

/**
 * Queries of Couchbase Lite views of one database.
 */
public interface ViewQueryHandler {

    QueryEnumerator queryEnumerator(String designDoc, List keys);

    DtRows queryRows(String viewName, List startKeys, List endKeys, QueryType type, int limit, int offset, String mode, String columns);

    DtRows queryByKeys(String designDoc, List keys);

    DtRows queryViewByKeys(String designDoc, List keys);
}
