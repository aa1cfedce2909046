/*
 * Holds the stored description of one application's configuration set as a Jackson-mapped document
 * that inherits its attachments and common fields from AbstractAgDocument. The appId field drives
 * two derived lookups: it names the icon and archive attachments, which are then fetched from the
 * inherited attachment map. Most other members are plain properties read and written through
 * getters and setters. getType always reports the constant "configurationSet", whatever the
 * instance holds.
 */
package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import app.model.ItemList;
import app.settings.Flags;
import com.talrovik.ag.storage.api.entity.Proxies;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Null properties are dropped when serializing, so unset fields such as proxies or webMvc do not
 * appear in the JSON at all.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ConfigurationSet extends AbstractAgDocument {

	/**
	 * Starts as an empty Flags rather than null, so callers can read it on a fresh instance; the
	 * setter can still replace it with null.
	 */
	private Flags         hiddenState    = new Flags();
	private ItemList      appRefs;
	private Proxies       proxies;

	public static final String RESOURCE_APPLICATION = "resourceApplication";
	/**
	 * Returned by getType for every instance.
	 */
	public static final String TYPE = "configurationSet";
	public static final String COMPANY = "company";
	public static final String APP_ID = "appId";

	@JsonIgnore
	public Attachment getAppIconAttachment() { return (super.getAttachments() != null)
			? super.getAttachments().get(getAppIconAttachmentName()) : null; }

	/**
	 * Derived from appId, e.g. appId "crm" gives "crm.png", so changing appId changes which
	 * attachment is found.
	 */
	@JsonIgnore
	public String getAppIconAttachmentName() { return appId + ".png"; }

	/**
	 * Same lookup as for the icon, but using the ".zip" name; it also returns null when the
	 * attachment is absent.
	 */
	@JsonIgnore
	public Attachment getAppNameAttachment() { return (super.getAttachments() != null)
			? super.getAttachments().get(getAppNameAttachmentName()) : null; }

	@JsonIgnore
	public String getAppNameAttachmentName() { return appId + ".zip"; }

	public ItemList  getAppRefs()    { return appRefs; }
	public Flags     getHiddenState(){ return hiddenState; }
	public Proxies   getProxies()    { return proxies; }

	public void      setAppRefs(ItemList appRefs)   { this.appRefs = appRefs; }
	public void      setHiddenState(Flags state)    { this.hiddenState = state; }
	public void      setProxies(Proxies proxies)    { this.proxies = proxies; }

	/**
	 * Prints only appId, version, minLauncherVersion, company and displayName, and leaves the
	 * other fields out.
	 */
	@Override public String toString(){
		final StringBuilder sb = new StringBuilder("ConfigurationSet{");
		sb.append("appId='").append(appId).append('\'');
		sb.append(", version='").append(version).append('\'');
		sb.append(", minLauncherVersion='").append(minLauncherVersion).append('\'');
		sb.append(", company='").append(company).append('\'');
		sb.append(", displayName='").append(displayName).append('\'');
		sb.append('}');
		return sb.toString();
	}
	// -------------------------------------------------------------------------
	//
	//   Class members
	//
	@JsonProperty(APP_ID) private String                  appId;
	private boolean                apk;
	private String                 displayName;
	private String                 minLauncherVersion;
    @JsonProperty(RESOURCE_APPLICATION)
	private String                 resourceApplication;
	private String                 resourceFlavour;
	private String                 shamVersion;
	private Collection<String> systemApplicationsUsed;
	private Map<String, List<String>> tableColumnMapping;
	private String                 uploadedBy;
	private Long                   uploadedOn;
	private String                 version;
	private String                 webMvc;
	private boolean                ignoreServerGeneration;
	/**
	 * On top of the class-wide null rule, an empty company string is also left out of the JSON.
	 */
	@JsonProperty(COMPANY)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
	private String                 company;

	// -------------------------------------------------------------------------
	//
	//   Constructors
	//
	public ConfigurationSet() {}

	/**
	 * The other fields keep their defaults: null objects, false booleans and an empty hiddenState.
	 */
	public ConfigurationSet(final String appId) { this.appId = appId; }

	public ConfigurationSet(final String appId, final String company) {
		this.appId = appId;
		this.company = company;
	}
	// -------------------------------------------------------------------------
	//
	//   Public API
	//

	public String getAppId() { return appId; }

	public String getCompany() { return company; }

	public String getDisplayName() { return displayName; }

	public String getMinLauncherVersion() { return minLauncherVersion; }

	public String getResourceApplication() { return resourceApplication; }

	public String getResourceFlavour() { return resourceFlavour; }

	public String getShamVersion() { return shamVersion; }

	public Collection<String> getSystemApplicationsUsed() { return systemApplicationsUsed; }

	public Map<String, List<String>> getTableColumnMapping() { return tableColumnMapping; }

	/**
	 * Ignores any stored value and always answers TYPE.
	 */
	@Override public String getType() { return TYPE; }

	public String getUploadedBy() { return uploadedBy; }

	/**
	 * A boxed Long, so an unset upload time stays null rather than 0.
	 */
	public Long getUploadedOn() { return uploadedOn; }

	public String getVersion() { return version; }

	public String getWebMvc() { return webMvc; }

	public boolean isApk() { return apk; }

	public boolean isIgnoreServerGeneration() { return ignoreServerGeneration; }

	public void setApk(boolean apk) { this.apk = apk; }

	public void setAppId(String appId) { this.appId = appId; }

	public void setCompany(String company) { this.company = company; }

	public void setDisplayName(String displayName) { this.displayName = displayName; }

	public void setIgnoreServerGeneration(boolean ignoreServerGeneration) { this.ignoreServerGeneration = ignoreServerGeneration; }

	public void setMinLauncherVersion(String minLauncherVersion) { this.minLauncherVersion = minLauncherVersion; }

	public void setResourceApplication(String resourceApplication) { this.resourceApplication = resourceApplication; }

	public void setResourceFlavour(String resourceFlavour) { this.resourceFlavour = resourceFlavour; }

	public void setShamVersion(String shamVersion) { this.shamVersion = shamVersion; }

	public void setSystemApplicationsUsed(Collection<String> systemApplicationsUsed) { this.systemApplicationsUsed = systemApplicationsUsed; }

	public void setTableColumnMapping(Map<String, List<String>> tableColumnMapping) { this.tableColumnMapping = tableColumnMapping; }

	public void setUploadedBy(String uploadedBy) { this.uploadedBy = uploadedBy; }

	public void setUploadedOn(Long uploadedOn) { this.uploadedOn = uploadedOn; }

	public void setVersion(String version) { this.version = version; }

	public void setWebMvc(String webMvc) { this.webMvc = webMvc; }
}
