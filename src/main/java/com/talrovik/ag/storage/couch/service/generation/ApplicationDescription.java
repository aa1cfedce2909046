package com.talrovik.ag.storage.couch.service.generation;

/**
 * Application description.
 */
public class ApplicationDescription {
    /**
     * Is application in APK file format.
     */
    private Boolean apk;
    /**
     * Content of application icon.
     */
    private byte[] appIconContent;
    /**
     * Name of application icon.
     */
    private String appIconName;
    /**
     * Manual override for application density.
     */
    private String manualDensityOverride;
    /**
     * Minimum version of launcher.
     */
    private String minLauncherVersion;
    /**
     * Name of application.
     */
    private String resourceApplication;
    /**
     * Flavour of application.
     */
    private String resourceFlavour;
    /**
     * Version of application.
     */
    private String version;

    /**
     * @return Is application APK file.
     */
    public boolean isApk() {
        // apk is a Boolean but this returns boolean. Calling it before setApk, or after
        // setApk(null), throws NullPointerException on unboxing.
        return apk;
    }

    /**
     * @return Content of application icon.
     */
    public byte[] getAppIconContent() {
        // Returns the stored array itself, so changes made by the caller alter this description.
        return appIconContent;
    }

    /**
     * @return Name of application icon.
     */
    public String getAppIconName() {
        return appIconName;
    }

    /**
     * @return Manual override for application density.
     */
    public String getManualDensityOverride() {
        return manualDensityOverride;
    }

    /**
     * @return Minimum version of launcher.
     */
    public String getMinLauncherVersion() {
        return minLauncherVersion;
    }

    /**
     * @return Name of application.
     */
    public String getResourceApplication() {
        return resourceApplication;
    }

    /**
     * @return Flavour of application.
     */
    public String getResourceFlavour() {
        return resourceFlavour;
    }

    /**
     * @return Version of application.
     */
    public String getVersion() {
        return version;
    }

    /**
     * @param apk Is application APK file.
     */
    public void setApk(Boolean apk) {
        this.apk = apk;
    }

    /**
     * @param appIconContent Content of application icon.
     */
    public void setAppIconContent(byte[] appIconContent) {
        // Keeps the caller's array without copying it, so later changes to that array show up
        // here.
        this.appIconContent = appIconContent;
    }

    /**
     * @param appIconName Name of application icon.
     */
    public void setAppIconName(String appIconName) {
        this.appIconName = appIconName;
    }

    /**
     * @param manualDensityOverride Manual override for application density.
     */
    public void setManualDensityOverride(String manualDensityOverride) {
        this.manualDensityOverride = manualDensityOverride;
    }

    /**
     * @param minLauncherVersion Minimum version of launcher.
     */
    public void setMinLauncherVersion(String minLauncherVersion) {
        this.minLauncherVersion = minLauncherVersion;
    }

    /**
     * @param resourceApplication Name of application.
     */
    public void setResourceApplication(String resourceApplication) {
        this.resourceApplication = resourceApplication;
    }

    /**
     * @param resourceFlavour Flavour application.
     */
    public void setResourceFlavour(String resourceFlavour) {
        this.resourceFlavour = resourceFlavour;
    }

    /**
     * @param version Version of application.
     */
    public void setVersion(String version) {
        this.version = version;
    }
}
