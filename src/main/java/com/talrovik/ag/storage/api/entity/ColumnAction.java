package com.talrovik.ag.storage.api.entity;

/**
 * Rights on a single column of a table (column ACLs).
 */
public enum ColumnAction {
    READ, UPDATE
}
