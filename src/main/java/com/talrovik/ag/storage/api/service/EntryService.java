/*
 * Declares the operations for creating, reading and updating table entries, where an entry is a
 * map from field names to values. Creation and update come in overloads that take either a Table
 * or a table id, optional flags about last-checked-in and last-edited data, and a RequestContext.
 * The Validate variants take a RunContext and a crew value instead of a RequestContext. Reads
 * return entries by id, one at a time or in batches, optionally against table metadata the caller
 * already has.
 */
package com.talrovik.ag.storage.api.service;

import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.entity.Table;

import app.mode.RunContext;
import app.table.error.MessageException;
import app.table.error.NamedException;
import app.table.error.TableException;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.request.RequestContext;

public interface EntryService {

	/**
	 * Batch form of addEntry; the two flags are passed for every entry in the list.
	 */
	void addEntries(Table table, List<Map<String, Object>> entryList, AgUser creator, boolean updateLastCheckedIn,
			boolean updateLastEdited, RunContext runContext, RequestContext requestContext)
					throws TableException, NamedException;

	void addEntry(Table table, Map<String, Object> values, AgUser creator, RequestContext requestContext)
			throws TableException, NamedException;

	void addEntry(String tableId, Map<String, Object> values, AgUser agUser, RequestContext requestContext)
			throws TableException, NamedException, MessageException;

	void addEntry(Table table, Map<String, Object> values, AgUser creator, boolean updateLastEdited,
			RequestContext requestContext) throws TableException, NamedException;

	void addEntriesValidate(Table tableMeta, List<Map<String, Object>> entityIteratorList, AgUser creator,
			boolean updateTripStats, RunContext runContext, Long crew) throws TableException, NamedException;

	void addEntryValidate(Table table, Map<String, Object> values, AgUser creator, boolean updateTripStats,
			RunContext runContext, Long crew) throws TableException, NamedException;

	/**
	 * Batch read; ids come as any Collection, so a caller may pass duplicates.
	 */
	List<Map<String, Object>> getEntriesByIds(Collection<String> ids);

	List<Map<String, Object>> getEntriesByIds(Collection<String> ids, Table tableMeta);

	Map<String, Object> getEntryById(String entryId);

	Map<String, Object> getEntryById(String id, Table table);

	/**
	 * The result is a Set, so each referred id appears at most once.
	 */
	Set<String> getReferredToIds(String entryId);

	/**
	 * Returns nothing, so whatever it loads reaches the caller through the given list or the maps
	 * inside it.
	 */
	void loadDependencies(Table metadata, List<Map<String, Object>> list);

	/**
	 * The boolean result reports the outcome of the update and should be checked instead of being
	 * assumed true.
	 */
	boolean updateEntry(Table metadata, Map<String, Object> values, boolean checkLastCheckedIn,
			RequestContext requestContext) throws TableException, NamedException;

	boolean updateEntry(Table table, Map<String, Object> values, RequestContext requestContext) throws TableException, NamedException;

	boolean updateEntry(Table metadata, Map<String, Object> values, boolean checkLastCheckedIn, boolean updateLastEdited,
			RequestContext requestContext) throws TableException, NamedException;

	boolean updateEntry(Table metadata, Map<String, Object> values, boolean checkLastCheckedIn, boolean updateLastEdited,
			Set<String> updateFields, RequestContext requestContext) throws TableException, NamedException;

	boolean updateEntry(Map<String, Object> values, RequestContext requestContext) throws TableException, NamedException, MessageException;

	boolean updateEntry(Table metadata, Map<String, Object> values, boolean checkLastCheckedIn, boolean updateLastCheckedIn,
			boolean updateLastEdited, Set<String> updateFields, RequestContext requestContext) throws TableException,
			NamedException;

	void updateEntryValidate(Table tableMeta, Map<String, Object> values, boolean updateTripStats, RunContext runContext)
			throws TableException, NamedException;

	/**
	 * Deprecated; new callers should avoid it.
	 */
	@Deprecated
	void updateEntryValues(Map<String, Object> value, RequestContext requestContext) throws TableException, NamedException,
			MessageException;

}
