/*
 * Plain value holder that describes a resource application and flavour for an appId, with an
 * active switch and the reason it was last toggled.
 */
package com.talrovik.ag.storage.api.entity;

public class CustomResourceTable {

    private String  appId;
    private String  resourceApplication;
    private String  resourceFlavour;
    private boolean active;
    private String  toggleReason;
	
	/**
	 * Produces "key=value;" pairs in a fixed order, e.g.
	 * "active=true;appId=a1;resourceApplication=r;resourceFlavour=f;toggleReason=x;", and null
	 * fields print as "null".
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
        sb.append("active=").append(active).append(';');
        sb.append("appId=").append(appId).append(';');
        sb.append("resourceApplication=").append(resourceApplication).append(';');
        sb.append("resourceFlavour=").append(resourceFlavour).append(';');
        sb.append("toggleReason=").append(toggleReason).append(';');
		return sb.toString();
	}

	public String getAppId() { return appId; }
    public String getResourceApplication() { return resourceApplication; }
    public String getResourceFlavour() { return resourceFlavour; }
    public String getToggleReason() { return toggleReason; }
    public boolean isActive() { return active; }
    /**
     * The active flag and the reason can only be changed together here, so each toggle overwrites
     * the previous reason, even with null.
     */
    public void setActive(boolean active, String toggleReason) { this.active = active; this.toggleReason = toggleReason; }
    public void setAppId(String appId) { this.appId = appId; }
    public void setResourceApplication(String resourceApplication) { this.resourceApplication = resourceApplication; }
    public void setResourceFlavour(String resourceFlavour) { this.resourceFlavour = resourceFlavour; }
}
