/*
 * Describes a role read from XML: an id, a display name, an optional target platform and a list of
 * per-table permission entries; it only stores values and has no conversion method.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class RoleType {

    @Attribute(name = "id", required = false)
    protected String id;
    @Attribute(name = "name", required = false)
    protected String name;
    /**
     * Stays null when the platform attribute is absent.
     */
    @Attribute(name = "platform", required = false)
    protected RolePlatform platform;
    /**
     * Inline table entries with no initializer, so getTables returns null, not an empty list, when
     * the role lists no table and nothing set it.
     */
    @ElementList(required = false, entry = "table", inline = true, empty = false)
    protected List<RoleTableType> tables;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public RolePlatform getPlatform() {
        return platform;
    }

    public List<RoleTableType> getTables() {
        return tables;
    }
    
    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPlatform(RolePlatform platform) {
        this.platform = platform;
    }

    public void setTables(List<RoleTableType> tables) {
        this.tables = tables;
    }
}
