/*
 * Reads an optional list of excluded names from XML and copies it into a TableAudit entity;
 * Lombok's Data supplies the accessors, equals and hashCode.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.api.entity.TableAudit;

import java.util.List;

import lombok.Data;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Data
@Root(strict = false)
public class TableAuditType {

    @ElementList(entry = "exclude", name = "excludes", required = false)
    protected List<String> excludes;

    public TableAudit toTableAudit(){
        TableAudit tableAudit = new TableAudit();
        // The field is passed directly; when the excludes element is missing it is null.
        tableAudit.setExcludes(excludes);
        return tableAudit;
    }
}
