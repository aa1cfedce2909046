/*
 * Adapts a TableRepository to TableServiceContract by extending TableServiceImpl with the same
 * repository and forwarding four lookups straight to it.
 */
package app.lanrinex;

import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.service.TableServiceImpl;
import contract.TableServiceContract;
import service.TableRepository;

public class TableServiceDelegate extends TableServiceImpl implements TableServiceContract {

	private final TableRepository delegate;

	public TableServiceDelegate(TableRepository delegate) {
        super(delegate);
        this.delegate = delegate;
    }

	@Override
	public Table getTableByDbCompanyAppIdName(String dbName, String company, String appId, String name) {
		return delegate.getTableByDbCompanyAppIdName(dbName, company, appId, name);
	}

	@Override
	public String buildDocumentKey(String tableName) {
		return delegate.buildDocumentKey(tableName);
	}

	@Override
	public String buildDocumentIdForTable(String tableName) {
		// Forwards to buildDocumentKey, so both methods return the same string for the same table
		// name.
		return delegate.buildDocumentKey(tableName);
	}

	@Override
	public Table getTableById(String docId){
		return delegate.getTableById(docId);
	}
}
