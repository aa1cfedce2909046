package com.talrovik.ag.storage.api.entity;

/**
 * Rights on the records of a table (entry and table ACLs, role checks).
 */
public enum Action {
    CREATE, READ, UPDATE, DELETE
}
