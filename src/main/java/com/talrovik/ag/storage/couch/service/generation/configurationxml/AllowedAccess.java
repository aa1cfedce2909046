package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * User access rights.
 */
@Data
@Root(strict = false)
@NoArgsConstructor
public class AllowedAccess {

    /**
     * Action enum.
     */
    public enum Action {

        /**
         * Each constant's string equals its name and matches the CREATE, READ, UPDATE and DELETE
         * attribute constants below.
         */
        create("create"),

        read("read"),

        update("update"),

        delete("delete");

        private String action;

        private Action(String action) {
            this.action = action;
        }

        /**
         * Getter for action string value.
         *
         * @return the action
         */
        public String getAction() {
            return action;
        }
    }

    /**
     * Create attribute.
     */
    public static final String CREATE = "create";

    /**
     * Read attribute.
     */
    public static final String READ = "read";

    /**
     * Update attribute.
     */
    public static final String UPDATE = "update";

    /**
     * Delete attribute.
     */
    public static final String DELETE = "delete";

    /**
     * Create allowed flag.
     */
    @JsonProperty("$create")
    @Attribute(name = "create", required = true)
    private Boolean create = true;

    /**
     * Read allowed flag.
     */
    @JsonProperty("$read")
    @Attribute(name = "read", required = true)
    private Boolean read = true;

    /**
     * Update allowed flag.
     */
    @JsonProperty("$update")
    @Attribute(name = "update", required = true)
    private Boolean update = true;

    /**
     * Delete allowed flag.
     */
    @JsonProperty("$delete")
    @Attribute(name = "delete", required = true)
    private Boolean delete = true;

    /**
     * Full allowed access constructor.
     *
     * @param create Create action allowed.
     * @param read   Read action allowed.
     * @param update Update action allowed.
     * @param delete Delete action allowed.
     */
    public AllowedAccess(Boolean create, Boolean read, Boolean update, Boolean delete) {
        // Null arguments are stored as given and replace the true defaults that only the
        // no-argument constructor keeps.
        this.create = create;
        this.read = read;
        this.update = update;
        this.delete = delete;
    }

}
