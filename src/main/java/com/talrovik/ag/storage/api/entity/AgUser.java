package com.talrovik.ag.storage.api.entity;

import com.talrovik.ag.storage.couch.service.generation.configurationxml.UserSynchronizationType;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * DTO representing user data.
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AgUser extends AbstractAgDocument implements Cloneable, Serializable {

    /** Used for JSON mapping. */
    public static final String TYPE = "user";

    /** Version identifier for java serialization. */
    private static final long serialVersionUID = 1L;

    /** Entry permissions/acls. */
    private Set<EntryAcl> entryAcls = new HashSet<EntryAcl>();

    /** Column permissions/acls. */
    private Set<ColumnAcl> columnAcls = new HashSet<ColumnAcl>();

    /** User app settings. */
    private Map<String, UserAppSettings> appSettings = new HashMap<>();

    /** User events, ordered by date. */
    private Set<UserEvent> userEvents = new TreeSet<>(UserEvent.ByDateComparator);

    /** User ID. */
    private String userId;

    /** User company. */
    private String company;

    /** User name. */
    private String userName;

    /** current user location */
    private UserLocationData userLocation;

    /** flag whether user is developer. */
    private boolean developer;

    /** last user IP address */
    private String lastUserIp;

    /**
     * Empty constructor needed for object mappers.
     */
    public AgUser() {
        // Empty constructor needed for object mappers.
    }

    /**
     * Constructor.
     *
     * @param userId user id
     * @param company company
     * @param userName user name
     */
    public AgUser(final String userId, final String company, final String userName) {
        super();
        this.userId = userId;
        this.company = company;
        this.userName = userName;
    }

    /**
     * Returns User ACL for given table id.
     *
     * @param tableId user ACL's table id
     * @return User ACL if found, null otherwise
     */
    public EntryAcl getEntryAclByTableId(final String tableId) {
        // Returns the first ACL matching the table id, in the set's iteration order. tableId must
        // not be null.
        EntryAcl result = null;

        for (EntryAcl entryAcl : entryAcls) {
            if (tableId.equals(entryAcl.getTableId())) {
                result = entryAcl;
                break;
            }
        }

        return result;
    }

    /**
     * Getter for ACLs for given application.
     *
     * @param appId Application Id.
     * @return list of Acls
     */
    public List<EntryAcl> getEntryAclsByAppId(final String appId) {
        // appId must not be null. Always returns a new list, empty when nothing matches.
        final List<EntryAcl> result = new ArrayList<>();

        for (final EntryAcl entryAcl : entryAcls) {
            if (appId.equals(entryAcl.getAppId())) {
                result.add(entryAcl);
            }
        }

        return result;
    }

    /**
     * Get events by type.
     *
     * @param type event type
     * @return list of events
     */
    public List<UserEvent> getEventsByType(UserEvent.UserEventType type) {
        // Keeps the order of userEvents, which is the date order when the default TreeSet is in
        // place. type must not be null.
        return userEvents.stream().filter((e) -> type.equals(e.getType())).collect(Collectors.toList());
    }

    /**
     * Get most recent event by type.
     *
     * @param type event type
     * @return most recent event
     */
    public UserEvent getMostRecentEvent(UserEvent.UserEventType type) {
        // Sorted by timestamp descending so the first element is the latest. Returns null when no
        // event of this type exists.
        return getEventsByType(type).stream().sorted(Comparator.comparingLong(UserEvent::getTimestamp).reversed()).findFirst().orElse(null);
    }

    /**
     * Check if user has access to given column in a given table.
     *
     * @param action action to check
     * @param table table
     * @param columnKey column key
     * @return true, if user has access to given column
     */
    public boolean hasAccessToColumn(final ColumnAction action, final Table table, final String columnKey) {

        // developers may always do whatever they choose. no restrictions here!
        if (this.isDeveloper()) {
            // Evaluation order matters: developer, hidden table and table without app id each
            // grant before any column ACL is read.
            return true;
        }

        // Always has access to data from tables that are hidden
        if (table.isHidden()) {
            return true;
        }
        // Always has access to data from tables that don't have appId
        if (table.getAppId() == null) {
            return true;
        }

        // column not found in ACLs means access is granted
        boolean canAccess = true;
        // Only the first ACL for this table counts. Access is denied only when that ACL lists the
        // column with an action set lacking the action. For example, "price" -> {READ} denies any
        // other action on "price" but allows everything on other columns. No ACL for the table
        // means access.
        for (ColumnAcl acl : columnAcls) {
            if (table.getId().equals(acl.getTableId())) {
                final EnumSet<ColumnAction> actions = acl.getActions().get(columnKey);
                if (actions != null && !actions.contains(action)) {
                    canAccess = false;
                }
                break;
            }
        }
        return canAccess;
    }

    /**
     * Checks if this user has READ/DELETE access to given entry.
     *
     * ACCESS	NORMAL	WALL
     * CREATE	N/A	    N/A
     * READ	    YES	    YES, only IF entry is created by the current user
     * UPDATE	YES	    YES, only IF entry is created by the current user
     * DELETE	YES	    NO
     *
     *
     * @param action action to check
     * @param table table with entry
     * @param entry entry for which to check userAccess
     * @return true, if user has READ/DELETE access to given entry
     */
    public boolean hasAccessToEntry(final Action action, final Table table, final Map<String, Object> entry) {
        // SSO fix. User entries cannot be created and cannot be deleted if synced
        final UserSynchronizationType ssoUserSynchronization = table.getSsoUserSynchronization();
        // This runs before the developer check, so even developers can neither create entries in
        // SSO-synchronized tables nor delete synchronized entries.
        if (ssoUserSynchronization != null) {
            if (action == Action.CREATE) {
                return false;
            }

            // The entry field named by getActive() decides. Only a Boolean TRUE there blocks
            // DELETE.
            if (action == Action.DELETE && Boolean.TRUE.equals(entry.get(table.getSsoUserSynchronization().getActive()))) {
                return false;
            }
        }
        // developers may always do whatever they choose. no restrictions here!
        if (this.isDeveloper()) {
            return true;
        }


        // wall condition: users other than the main user only access entries they created
        if (TableAccessType.SUBUSERS_OWN.equals(table.getAccessType()) && !isMainUser()) {
            // This runs before the hidden-table check, so sub-users see only their own entries
            // even in hidden tables. The user id must not be null.
            if (!this.getUserId().equals(entry.get("$createdBy"))) {
                return false;
            }
        }

        // Always has access to data from tables that are hidden
        if (table.isHidden()) {
            return true;
        }
        // Action CREATE is not valid. Table can be created by user who has application administration rights
        if (action == Action.CREATE) {
            // CREATE reaches this point only for tables that are not synchronized or hidden, when
            // the user is not a developer. Use hasCreateEntryAccess for creation.
            throw new IllegalArgumentException("cannot check access for CREATE action");
        }
        // Always has access to data from tables that don't have appId
        if (table.getAppId() == null) {
            return true;
        }

        // Denied by default. The first ACL for the table decides: the action must be listed and
        // the entry's "_id" must not be among the denied ids.
        boolean canAccess = false;
        for (EntryAcl acl : entryAcls) {
            // The table id is read from the ACL side here, so an ACL with a null table id throws.
            if (acl.getTableId().equals(table.getId())) {
                if (acl.getActions().contains(action)) {
                    if (acl.getDeniedEntryIds().contains(entry.get("_id"))) {
                        canAccess = false;
                    } else {
                        canAccess = true;
                    }
                }
                break;
            }
        }
        return canAccess;
    }

    /**
     * Check if user has access to given table.
     *
     * @param action action to check
     * @param table table
     * @return true, if user has access to given table
     */
    public boolean hasAccessToTable(final Action action, final Table table) {

        // developers may always do whatever they choose. no restrictions here!
        if (this.isDeveloper()) {
            return true;
        }

        // Always has access to data from tables that are hidden
        if (table.isHidden()) {
            return true;
        }

        // Always has access to data from tables that don't have appId
        if (table.getAppId() == null) {
            return true;
        }

        // check only read action for tables with appId
        if (action == Action.DELETE || action == Action.CREATE) {
            return false;
        }

        for (EntryAcl acl : entryAcls) {
            if (table.getId().equals(acl.getTableId())) {
                return acl.getActions().contains(Action.READ);
            }
        }
        return false;
    }

    /**
     * Does user have CRUD access to given plugin (checks mainly by company)
     *
     * @param plugin plugin to check
     * @return true if user has access to given plugin, false otherwise
     */
    public boolean hasCRUDAccessToPlugin(final Plugin plugin) {
        // Compares companies only. The user's company must not be null.
        return getCompany().equals(plugin.getCompany());
    }

    /**
     * Checks if this user has (CREATE/READ/UPDATE/DELETE) access to table.
     *
     * @param action action to check
     * @param table table with entry
     * @return true, if user has CREATE/READ/UPDATE/DELETE access to table
     */
    public boolean hasCRUDAccessToTable(final Action action, final Table table) {

        // developers may always do whatever they choose. no restrictions here!
        if (this.isDeveloper()) {
            return true;
        }

        // Always has access to data from tables that are hidden
        if (table.isHidden()) {
            return true;
        }
        // Always has access to data from tables that don't have appId
        if (table.getAppId() == null) {
            return true;
        }

        // Unlike hasAccessToTable, every action, including CREATE and DELETE, is checked against
        // the first ACL for the table.
        boolean canAccess = false;
        for (EntryAcl acl : entryAcls) {
            if (table.getId().equals(acl.getTableId())) {
                canAccess = acl.getActions().contains(action);
                break;
            }
        }
        return canAccess;
    }

    /**
     * Checks if user has access to create table entry.
     *
     * @param table table
     * @return true, if user has access to create table entry
     */
    public boolean hasCreateEntryAccess(final Table table) {
        // Checked before the developer flag, so no one creates entries in SSO-synchronized tables.
        if (table.getSsoUserSynchronization() != null) {
            return false;
        }

        // developers may always do whatever they choose. no restrictions here!
        if (this.isDeveloper()) {
            return true;
        }

        // Always has access to data from tables that are hidden
        if (table.isHidden()) {
            return true;
        }
        // Always has access to data from tables that don't have appId
        if (table.getAppId() == null) {
            return true;
        }

        boolean canAccess = false;
        for (EntryAcl acl : entryAcls) {
            if (table.getId().equals(acl.getTableId())) {
                canAccess = acl.getActions().contains(Action.CREATE);
                break;
            }
        }
        return canAccess;
    }

    /**
     * Is user flagged as main user.
     *
     * @return true, if user is flagged as main user
     */
    public boolean isMainUser() {
        // The main user is flagged through the company value. For example, userId "42" is the main
        // user when company is "mainUser42".
        return ("mainUser" + getUserId()).equals(getCompany());
    }

    /**
     * Merges acls to current user. New acls are added and if acls by tableId exists, then actions and denied entry
     * ids are merged.
     *
     * @param acls entry acls to merge
     */
    public void mergeAcls(final Collection<EntryAcl> acls) {
        // Each ACL is looked up in the current set, so two incoming ACLs for the same new table
        // merge into the first one added.
        for (final EntryAcl acl : acls) {
            final EntryAcl existingAcl = getEntryAclByTableId(acl.getTableId());
            if (existingAcl == null) {
                // The given instance is added as is; later merges change that object.
                entryAcls.add(acl);
            } else {
                mergeAcls(existingAcl, acl);
            }
        }
    }

    /**
     * Creates a copy of this user by serializing it to JSON and reading it back.
     *
     * @return clone of this object
     */
    @Override
    public AgUser clone() {
        // The copy is made by a JSON round trip, so @JsonIgnore fields such as lastUserIp are null
        // in the clone. Mapping failures surface as IllegalStateException.
        final ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.readValue(objectMapper.writeValueAsString(this), this.getClass());
        } catch (IOException ex) {
            throw new IllegalStateException("User object can't be ", ex);
        }
    }

    /**
     * String representation of AgUser.
     *
     * @return String representation of AgUser
     */
    @Override
    public String toString() {
        return "AgUser{" + "id='" + getId() + '\'' + ", revision='" + getRevision() + '\'' + ", userId='" + userId + '\'' + ", company='" + company
                + '\'' + ", entryAcls=" + entryAcls + ", columnAcls=" + columnAcls + ", userName='" + userName + '\'' + ", developer='" + developer + '\'' + '}';
    }

    /**
     * Merges source acl properties to mergeInto acl object.
     *
     * @param mergeInto object to which acl properties are merged
     * @param source source for merge
     */
    private void mergeAcls(final EntryAcl mergeInto, final EntryAcl source) {
        // Mutates the existing ACL's sets in place; every holder of that instance sees the change.
        mergeInto.getActions().addAll(source.getActions());
        mergeInto.getDeniedEntryIds().addAll(source.getDeniedEntryIds());
    }

    /**
     * Getter for AppSettings.
     *
     * @return AppSettings
     */
    public Map<String, UserAppSettings> getAppSettings() {
        return appSettings;
    }

    /**
     * Getter for ACLs made on column level.
     *
     * @return ACLs made on column level
     */
    public Set<ColumnAcl> getColumnAcls() {
        return columnAcls;
    }

    /**
     * Getter for company.
     *
     * @return company name
     */
    public String getCompany() {
        return company;
    }

    /**
     * Getter for ACLs made on table level.
     *
     * @return ACLs made on table level
     */
    public Set<EntryAcl> getEntryAcls() {
        // The live set is returned; changes to it affect all access checks.
        return entryAcls;
    }

    /**
     * Get last user IP address. Invisible to API.
     *
     * @return last user IP address or null if not stored
     */
    @JsonIgnore
    public String getLastUserIp() {
        return lastUserIp;
    }

    /**
     * Serialized type string for JSON.
     *
     * @return type string
     */
    @Override
    public String getType() {
        return AgUser.TYPE;
    }

    /**
     * Getter for user events.
     *
     * @return user events
     */
    public Set<UserEvent> getUserEvents() {
        return userEvents;
    }

    /**
     * Getter for user id.
     *
     * @return user id
     */
    public String getUserId() {
        return userId;
    }

    /**
     *
     * @return user location last set
     */
    public UserLocationData getUserLocation() {
        return userLocation;
    }

    /**
     * Getter for user name.
     *
     * @return user name
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Is developer getter.
     *
     * @return true if user is developer
     */
    public boolean isDeveloper() {
        return developer;
    }

    /**
     * Setter for appSettings.
     *
     * @param appSettings AppSettings
     */
    public void setAppSettings(Map<String, UserAppSettings> appSettings) {
        this.appSettings = appSettings;
    }

    /**
     * Setter for ACLs made on table column level.
     *
     * @param columnAcls ACL
     */
    public void setColumnAcls(Set<ColumnAcl> columnAcls) {
        this.columnAcls = columnAcls;
    }

    /**
     * Setter for company.
     *
     * @param company company
     */
    public void setCompany(String company) {
        this.company = company;
    }

    /**
     * set whether user is developer.
     *
     * @param developer flag
     */
    public void setDeveloper(boolean developer) {
        this.developer = developer;
    }

    /**
     * Setter for ACL made on table level.
     *
     * @param entryAcls ACL
     */
    public void setEntryAcls(final Set<EntryAcl> entryAcls) {
        // A null set makes the later ACL loops throw NullPointerException.
        this.entryAcls = entryAcls;
    }

    /**
     * Set last user IP address.
     *
     * Invisible to Json API and not serialized when saving to CouchDB
     *
     * @param lastUserIp last used IP address, or null
     */
    @JsonIgnore
    public void setLastUserIp(final String lastUserIp) {
        this.lastUserIp = lastUserIp;
    }

    /**
     * Setter for user events.
     *
     * @param userEvents events
     */
    public void setUserEvents(final Set<UserEvent> userEvents) {
        // Replaces the date-ordered TreeSet. Event order then follows whatever set is passed in.
        this.userEvents = userEvents;
    }

    /**
     * Setter for user id.
     *
     * @param userId user id
     */
    public void setUserId(final String userId) {
        this.userId = userId;
    }

    /**
     *
     * @param userLocation update current user location
     */
    public void setUserLocation(final UserLocationData userLocation) {
        this.userLocation = userLocation;
    }

    /**
     * Setter for user name.
     *
     * @param userName user name
     */
    public void setUserName(final String userName) {
        this.userName = userName;
    }
}
