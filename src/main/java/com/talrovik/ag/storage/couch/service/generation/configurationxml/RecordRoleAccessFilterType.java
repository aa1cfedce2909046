/*
 * Converts a role-based record access filter into a RecordRoleAccessFilter, copying the inherited
 * attributes and the role list and building the display name map from the action and predicate
 * translations only.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.entity.filter.RecordRoleAccessFilter;
import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class RecordRoleAccessFilterType extends RecordAccessFilterType {

    /**
     * Required wrapper named roles holding one role element per entry; the list is handed to the
     * filter in the order read.
     */
    @ElementList(entry = "role", name = "roles", required = true, empty = false)
    protected List<String> roles = new ArrayList<>();

    public RecordRoleAccessFilter toFilter(ApplicationContent applicationContent) {
        RecordRoleAccessFilter filter = new RecordRoleAccessFilter();

        filter.setMainUserRecordsFiltered(this.mainUserRecordsFiltered);
        filter.setAction(this.action);

        final Map<String, String> actionI18n = applicationContent.getI18nResourceValues(this.action);
        filter.setPredicate(this.predicate);
        final Map<String, String> predicateI18n = applicationContent.getI18nResourceValues(this.predicate);

        // Predicate translations are added second, so they replace action translations for the
        // same key: {de=A} followed by {de=P} leaves de=P.
        final Map<String, String> nameI18n = new HashMap<>();
        nameI18n.putAll(actionI18n);
        nameI18n.putAll(predicateI18n);
        filter.setNameI18n(nameI18n);

        filter.setRoles(roles);

        return filter;
    }

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }

}
