package com.talrovik.ag.storage.api.entity.filter;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/** Filter of records by the roles of the user. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RecordRoleAccessFilter extends RecordAccessFilter {

    /** Roles the filter applies to */
    private List<String> roles;

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(final List<String> roles) {
        this.roles = roles;
    }
}
