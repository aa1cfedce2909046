/*
 * Records, for one table of one app, the set of permitted actions and the entry ids that are
 * denied. Identity rests on tableId alone: equals and hashCode both ignore appId, actions and the
 * denied ids.
 */
package com.talrovik.ag.storage.api.entity;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Set;
import java.util.TreeSet;

public class EntryAcl extends DbDocument implements Serializable {

	/**
	 * The no-arg defaults give an empty action set and an empty sorted id set, so neither is null.
	 */
	private EnumSet<Action> actions = EnumSet.noneOf(Action.class);
	private Set<String> deniedEntryIds = new TreeSet<>();
	private String tableId;
	private String appId;

	public EntryAcl() {}


	private static final long serialVersionUID = 1L;

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof EntryAcl)) {
            return false;
        }
        EntryAcl that = (EntryAcl) obj;

        // ACLs with equal tableIds are equal even when their apps differ, so a HashSet keeps only
        // one of them; two null tableIds also count as equal.
        return this.tableId == null ? that.tableId == null : this.tableId.equals(that.tableId);
    }

    @Override
    public int hashCode() {
        // Uses only tableId, to match equals; a null tableId hashes to 0.
        return tableId != null ? tableId.hashCode() : 0;
    }


    @Override
    public String toString() { return "EntryAcl{" + "tableId='" + tableId + '\'' + ", appId='" + appId + '\'' + ", actions=" + actions + ", deniedEntryIds=" + deniedEntryIds + '}'; }

    public EntryAcl(final String tableId, final String appId, final EnumSet<Action> actions) {
        this(tableId, appId, actions, new TreeSet());
    }
	
	/**
	 * Stores the given sets as they are, without copying, so later changes made by the caller show
	 * through here.
	 */
	public EntryAcl(final String tableId, final String appId, final EnumSet<Action> actions, Set<String> deniedEntryIds) {
		this.tableId = tableId;
		this.appId = appId;
		this.actions = actions;
		this.deniedEntryIds = deniedEntryIds;
	}

	public EnumSet<Action> getActions() {
		return actions;
	}

	public String getAppId() {
		return appId;
	}

	public Set<String> getDeniedEntryIds() {
		return deniedEntryIds;
	}

	public String getTableId() {
		return tableId;
	}

	public void setActions(EnumSet<Action> actions) {
		this.actions = actions;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setDeniedEntryIds(Set<String> deniedEntryIds) {
		this.deniedEntryIds = deniedEntryIds;
	}

	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

}
