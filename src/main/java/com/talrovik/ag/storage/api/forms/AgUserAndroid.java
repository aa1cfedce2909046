package com.talrovik.ag.storage.api.forms;

import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.entity.CustomResourceTable;
import com.talrovik.ag.storage.api.entity.UserEvent;
import com.talrovik.inviu.ag.service.iiot.BlockState;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Android user class.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgUserAndroid extends AgUser {
    /** serial version id */
    private static final long serialVersionUID = 1L;

    private Map<String, CustomResourceTable> appCustomResourceTables;

    /** last password change */
    private UserEvent lastPasswordChange;

    /** applications */
    private List<AgAppAndroid> applications = new ArrayList<>();

    /** replication details */
    private ReplicationDetails replicationDetails;

    /** uploaded by */
    private String uploadedBy;

    /** user limits for androids device */
    private UserLimitsAndroid userLimits;

    /** account settings */
    private AccountSettings accountSettings;

    /** block state */
    private BlockState blockState;

    /** Default constructor */
    public AgUserAndroid() {
    }

    /**
     * Clone AgUser
     * 
     * @param user
     *            AgUser object
     */
    public AgUserAndroid(AgUser user) {
        // Takes over only the fields set below, and user must not be null. The Android-specific
        // fields keep their defaults: applications starts as an empty list, and the others are
        // null.
        setId(user.getId());
        setRevision(user.getRevision());
        setUserId(user.getUserId());
        setCompany(user.getCompany());
        setEntryAcls(user.getEntryAcls());
        setColumnAcls(user.getColumnAcls());
        setUserName(user.getUserName());
        setLastUserIp(user.getLastUserIp());
        setDeveloper(user.isDeveloper());
        setAppSettings(user.getAppSettings());
        setUserLocation(user.getUserLocation());
        // Taken from the source user's most recent PasswordChange event, not from a field of the
        // same name.
        setLastPasswordChange(user.getMostRecentEvent(UserEvent.UserEventType.PasswordChange));
    }

    // Getter methods

    /**
     * Gets accountSettings value.
     * 
     * @return account settings.
     */
    public AccountSettings getAccountSettings() {
        return accountSettings;
    }

    public Map<String, CustomResourceTable> getAppCustomResourceTables() {
        return appCustomResourceTables;
    }

    /**
     * Gets applications value.
     * 
     * @return application list.
     */
    public List<AgAppAndroid> getApplications() {
        // Returns the list held by this object, so changes made by the caller affect this user.
        return applications;
    }

    /**
     * Gets blockState object.
     * 
     * @return blockState object.
     */
    public BlockState getBlockState() {
        return blockState;
    }

    /**
     * Gets lastPasswordChange value.
     * 
     * @return last password change event.
     */
    public UserEvent getLastPasswordChange() {
        return lastPasswordChange;
    }

    /**
     * Gets replicationDetails object.
     * 
     * @return replicationDetails object.
     */
    public ReplicationDetails getReplicationDetails() {
        return replicationDetails;
    }

    /**
     * return uploadedBy value.
     * 
     * @return uploadedBy value.
     */
    public String getUploadedBy() {
        return uploadedBy;
    }

    /**
     * Gets userLimits value.
     * 
     * @return user limits.
     */
    public UserLimitsAndroid getUserLimits() {
        return userLimits;
    }

    // Setter methods

    /**
     * Sets accountSettings value.
     * 
     * @param accountSettings
     *            accountSettings
     */
    public void setAccountSettings(AccountSettings accountSettings) {
        this.accountSettings = accountSettings;
    }

    /**
     * Setter appCustomResourceTables map.
     *
     * @param appCustomResourceTables
     *            custom resource table.
     */
    public void setAppCustomResourceTables(Map<String, CustomResourceTable> appCustomResourceTables) {
        // Stores the map reference as given.
        this.appCustomResourceTables = appCustomResourceTables;
    }

    /**
     * Sets applications value.
     * 
     * @param applications
     *            applications
     */
    public void setApplications(List<AgAppAndroid> applications) {
        // Accepts null and replaces the initial empty list, after which getApplications returns
        // null.
        this.applications = applications;
    }

    /**
     * Sets blockState value.
     * 
     * @param blockState
     *            blockState
     */
    public void setBlockState(BlockState blockState) {
        this.blockState = blockState;
    }

    /**
     * Sets lastPasswordChange value.
     * 
     * @param lastPasswordChange
     *            lastPasswordChange
     */
    public void setLastPasswordChange(UserEvent lastPasswordChange) {
        this.lastPasswordChange = lastPasswordChange;
    }

    /**
     * Sets replicationDetails value.
     * 
     * @param replicationDetails
     *            replicationDetails
     */
    public void setReplicationDetails(ReplicationDetails replicationDetails) {
        this.replicationDetails = replicationDetails;
    }

    /**
     * Sets uploadedBy value.
     * 
     * @param uploadedBy
     *            uploadedBy
     */
    public void setUploadedBy(String uploadedBy) {
        this.uploadedBy = uploadedBy;
    }

    /**
     * Sets userLimits value.
     * 
     * @param userLimits
     *            userLimits
     */
    public void setUserLimits(UserLimitsAndroid userLimits) {
        this.userLimits = userLimits;
    }
}
