/*
 * Holds one table's create, read, update and delete permissions for a role, each an optional XML
 * attribute.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class RoleTableType {

    @Attribute(name = "id", required = false)
    protected String id;
    /**
     * Boxed so an absent attribute leaves null; the is accessors then report false, making each
     * permission opt-in.
     */
    @Attribute(name = "create", required = false)
    protected Boolean create;
    @Attribute(name = "delete", required = false)
    protected Boolean delete;
    @Attribute(name = "read", required = false)
    protected Boolean read;
    @Attribute(name = "update", required = false)
    protected Boolean update;

    /**
     * Boolean.TRUE.equals is true only for an explicit true, so null (attribute missing) and false
     * both give false.
     */
    public boolean isCreate() {
        return Boolean.TRUE.equals(create);
    }

    public boolean isDelete() {
        return Boolean.TRUE.equals(delete);
    }

    public boolean isRead() {
        return Boolean.TRUE.equals(read);
    }

    public boolean isUpdate() {
        return Boolean.TRUE.equals(update);
    }

    /**
     * Takes a primitive that is autoboxed, so after a setter call that field is never null again.
     */
    public void setCreate(boolean value) {
        this.create = value;
    }

    public void setDelete(boolean value) {
        this.delete = value;
    }

    public void setRead(boolean value) {
        this.read = value;
    }

    public void setUpdate(boolean value) {
        this.update = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
