/*
 * Carries a login response for Jackson JSON binding. Each known key maps to a field through
 * matching property annotations, while any unlisted key lands in additionalProperties through the
 * any-setter and is written back out by the any-getter. Known fields that are null are left out on
 * serialization, and the others are written in the order given by the property-order list. The
 * root name applies only when Jackson root wrapping is enabled.
 */
package com.obrolio.entities;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.HashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "error",
    "localizedError",
    "code",
    "data",
    "ticket",
    "userId",
    "errorDescription",
    "username",
    "password",
    "role",
    "passwordDaysLeft",
    "minSecurity",
    "accStatus",
    "obrolioGtcAccepted",
    "obrolioGtc"
})
@JsonRootName("loginStatus")
public class LoginStatus {

    @JsonProperty("error")
    private String error;
    @JsonProperty("localizedError")
    private Object localizedError;
    @JsonProperty("code")
    private String code;
    @JsonProperty("data")
    private String data;
    @JsonProperty("ticket")
    private String ticket;
    // Boxed types here and below let a missing key stay null instead of becoming 0 or false.
    @JsonProperty("userId")
    private Integer userId;
    @JsonProperty("errorDescription")
    private String errorDescription;
    @JsonProperty("username")
    private String username;
    @JsonProperty("password")
    private String password;
    @JsonProperty("role")
    private String role;
    @JsonProperty("passwordDaysLeft")
    private Integer passwordDaysLeft;
    @JsonProperty("minSecurity")
    private Boolean minSecurity;
    @JsonProperty("accStatus")
    private String accStatus;
    @JsonProperty("obrolioGtcAccepted")
    private Boolean obrolioGtcAccepted;
    // Like localizedError, kept as an untyped Object, so callers must check its runtime type
    // before use.
    @JsonProperty("obrolioGtc")
    private Object obrolioGtc;
    // JsonIgnore stops the map from appearing as one property; its entries are written flat beside
    // the known fields. It starts as an empty HashMap so the any-setter can put without a null
    // check.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    // No-argument constructor that Jackson uses to create the object before calling the setters.
    public LoginStatus() {
    }
    
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // Jackson calls this for every JSON key with no matching property; a repeated key
        // overwrites the earlier value.
        this.additionalProperties.put(name, value);
    }

	// Full-argument constructor. The given map replaces the default empty one and is kept by
	// reference, so it must be non-null before setAdditionalProperty runs.
	public LoginStatus(String error, Object localizedError, String code, String data, String ticket, Integer userId, String errorDescription, String username, String password, String role, Integer passwordDaysLeft, Boolean minSecurity, String accStatus, Boolean obrolioGtcAccepted, Object obrolioGtc, Map<String, Object> additionalProperties) {
		super();
		this.error = error;
		this.localizedError = localizedError;
		this.code = code;
		this.data = data;
		this.ticket = ticket;
		this.userId = userId;
		this.errorDescription = errorDescription;
		this.username = username;
		this.password = password;
		this.role = role;
		this.passwordDaysLeft = passwordDaysLeft;
		this.minSecurity = minSecurity;
		this.accStatus = accStatus;
		this.obrolioGtcAccepted = obrolioGtcAccepted;
		this.obrolioGtc = obrolioGtc;
		this.additionalProperties = additionalProperties;
	}

    // The annotation strings on getters and setters fix the JSON keys, so renaming a Java member
    // keeps the wire name as long as the string is unchanged.
    @JsonProperty("accStatus")
    public String getAccStatus() {
        return accStatus;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        // Returns the live map, not a copy, so changes made by callers show up in the next
        // serialization.
        return this.additionalProperties;
    }

    @JsonProperty("code")
    public String getCode() {
        return code;
    }

    @JsonProperty("data")
    public String getData() {
        return data;
    }

    @JsonProperty("error")
    public String getError() {
        return error;
    }

    @JsonProperty("errorDescription")
    public String getErrorDescription() {
        return errorDescription;
    }

    @JsonProperty("obrolioGtc")
    public Object getObrolioGtc() {
        return obrolioGtc;
    }

    @JsonProperty("obrolioGtcAccepted")
    public Boolean getObrolioGtcAccepted() {
        return obrolioGtcAccepted;
    }

    @JsonProperty("localizedError")
    public Object getLocalizedError() {
        return localizedError;
    }

    @JsonProperty("minSecurity")
    public Boolean getMinSecurity() {
        return minSecurity;
    }

    @JsonProperty("password")
    public String getPassword() {
        return password;
    }

    @JsonProperty("passwordDaysLeft")
    public Integer getPasswordDaysLeft() {
        return passwordDaysLeft;
    }

    @JsonProperty("role")
    public String getRole() {
        return role;
    }

    @JsonProperty("ticket")
    public String getTicket() {
        return ticket;
    }

    @JsonProperty("userId")
    public Integer getUserId() {
        return userId;
    }

    @JsonProperty("username")
    public String getUsername() {
        return username;
    }

    @JsonProperty("accStatus")
    public void setAccStatus(String accStatus) {
        this.accStatus = accStatus;
    }

    @JsonProperty("code")
    public void setCode(String code) {
        this.code = code;
    }

    @JsonProperty("data")
    public void setData(String data) {
        this.data = data;
    }

    @JsonProperty("error")
    public void setError(String error) {
        this.error = error;
    }

    @JsonProperty("errorDescription")
    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    @JsonProperty("obrolioGtc")
    public void setObrolioGtc(Object obrolioGtc) {
        this.obrolioGtc = obrolioGtc;
    }

    // Boolean rather than boolean, so an absent key (null) stays distinct from an explicit false.
    @JsonProperty("obrolioGtcAccepted")
    public void setObrolioGtcAccepted(Boolean obrolioGtcAccepted) {
        this.obrolioGtcAccepted = obrolioGtcAccepted;
    }

    @JsonProperty("localizedError")
    public void setLocalizedError(Object localizedError) {
        this.localizedError = localizedError;
    }

    @JsonProperty("minSecurity")
    public void setMinSecurity(Boolean minSecurity) {
        this.minSecurity = minSecurity;
    }

    @JsonProperty("password")
    public void setPassword(String password) {
        this.password = password;
    }

    // Integer, so a response without this key leaves it null rather than 0 days.
    @JsonProperty("passwordDaysLeft")
    public void setPasswordDaysLeft(Integer passwordDaysLeft) {
        this.passwordDaysLeft = passwordDaysLeft;
    }

    @JsonProperty("role")
    public void setRole(String role) {
        this.role = role;
    }

    @JsonProperty("ticket")
    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    @JsonProperty("userId")
    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    @JsonProperty("username")
    public void setUsername(String username) {
        this.username = username;
    }

}
