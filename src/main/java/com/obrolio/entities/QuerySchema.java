package com.obrolio.entities;

import com.talrovik.ag.storage.api.forms.ViewType;

import java.util.ArrayList;
import java.util.List;

import app.lanrinex.CouchbaseTableService;

/**
 *         <pre>
 *                         A simple value bean to manage query schema 
 *                         its emitType defaults to "id"
 *                         </pre>
 * 
 */
public class QuerySchema {
	private String	appId;
	private String	tableName;
	private String	viewName;
	private String	emitType	= "id";
	private List<String> keys;
	private List<String>	columns;
	private ViewType	viewType;
	private String	tableIdWithoutCompany;

	/**
	 * The list is created lazily, so getColumns stays null until the first addColumn or
	 * setColumns. The same holds for keys.
	 */
	public void addColumn(String column) {
		if (this.columns == null) {
			this.columns = new ArrayList<String>();
		}
		this.columns.add(column);
	}

	public void addKey(String key) {
		if (this.keys == null) {
			this.keys = new ArrayList<String>();
		}
		this.keys.add(key);
	}

	/**
	 * Built from appId, tableName, viewType, emitType and keys only; viewName and columns do not
	 * change it. Null parts print as "null": appId "a", table "t", viewType null, keys [k] hash
	 * "atnullid[k]".
	 */
	public int getHashcode() {
		return (appId + tableName + viewType + emitType + (keys == null ? "" : keys.toString())).hashCode();
	}

	public String getTableIdWithoutCompany() {
		// Computed once and cached. A later setAppId or setTableName does not refresh it.
		if (tableIdWithoutCompany == null) {
			tableIdWithoutCompany = CouchbaseTableService.buildDbKey(appId, tableName);
		}
		return tableIdWithoutCompany;
	}

	/**
	 * @return the appId
	 */
	public String getAppId() {
		return appId;
	}

	/**
	 * @return the columns
	 */
	public List<String> getColumns() {
		return columns;
	}

	/**
	 * @return the emitType
	 */
	public String getEmitType() {
		return emitType;
	}

	/**
	 * @return the keys
	 */
	public List<String> getKeys() {
		return keys;
	}

	/**
	 * @return the tableName
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * @return the viewName
	 */
	public String getViewName() {
		return viewName;
	}

	/**
	 * @return the viewType
	 */
	public ViewType getViewType() {
		return viewType;
	}

	/**
	 * @param appId
	 *          the appId to set
	 */
	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * @param columns
	 *          the columns to set
	 */
	public void setColumns(List<String> columns) {
		this.columns = columns;
	}

	/**
	 * @param emitType
	 *          the emitType to set
	 */
	public void setEmitType(String emitType) {
		this.emitType = emitType;
	}

	/**
	 * @param keys
	 *          the keys to set
	 */
	public void setKeys(List<String> keys) {
		// Keeps the caller's list itself, so later addKey calls append to that same list.
		this.keys = keys;
	}

	/**
	 * @param tableName
	 *          the tableName to set
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * @param viewName
	 *          the viewName to set
	 */
	public void setViewName(String viewName) {
		this.viewName = viewName;
	}

	/**
	 * @param viewType
	 *          the viewType to set
	 */
	public void setViewType(ViewType viewType) {
		this.viewType = viewType;
	}

}
