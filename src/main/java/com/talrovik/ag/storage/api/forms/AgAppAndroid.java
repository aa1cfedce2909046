package com.talrovik.ag.storage.api.forms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * java mapping of AgApp json.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgAppAndroid {

    /** Name of App */
    private String name;

    /** Version of App */
    private String version;

    /** Sham version of App. */
    private String shamVersion;

    /** Minimum Version of Launcher App */
    private String minLauncherVersion;

    /** Display Name of App */
    private String displayName;

    /** DisplayName by language code */
    private Map<String, String> displayNameI18n;

    /** File Name of App */
    private String filename;

    /** Is App hidden */
    private boolean hidden;

    /** Is System Managed User App */
    private boolean systemManagedUserApp;

    /** App is APK */
    private boolean apk;

    /** Tells if the App is installed. */
    private boolean isInstalled;

    /**
     * A no-argument constructor for JSON binding, since the all-arguments constructor carries no
     * creator annotation.
     */
    public AgAppAndroid() {
        super();
    }

    /**
     * Only name, version, shamVersion, minLauncherVersion, displayName, displayNameI18n, filename
     * and apk take part. Two apps that differ only in hidden, systemManagedUserApp or isInstalled
     * are equal. Keep this field set identical to hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses getClass rather than instanceof, so an instance of a subclass is never equal to a
        // plain AgAppAndroid.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AgAppAndroid that = (AgAppAndroid) o;

        if (displayName != null ? !displayName.equals(that.displayName) : that.displayName != null) {
            return false;
        }
        if (displayNameI18n != null ? !displayNameI18n.equals(that.displayNameI18n) : that.displayNameI18n != null) {
            return false;
        }
        if (filename != null ? !filename.equals(that.filename) : that.filename != null) {
            return false;
        }
        if (name != null ? !name.equals(that.name) : that.name != null) {
            return false;
        }
        if (version != null ? !version.equals(that.version) : that.version != null) {
            return false;
        }
        if (minLauncherVersion != null ? !minLauncherVersion.equals(that.minLauncherVersion) : that.minLauncherVersion != null) {
            return false;
        }
        if (shamVersion != null ? !shamVersion.equals(that.shamVersion) : that.shamVersion != null) {
            return false;
        }
        if (apk != that.apk) {
            return false;
        }

        return true;
    }

    /**
     * Returns the display name of the app for a given language code or the default display name
     * if no display name for that language exists.
     * 
     * @param languageCode
     *            the language code.
     * @return the display name.
     */
    public String getDisplayNameByLocale(String languageCode) {
        // Starts from the default display name and replaces it only when a translation exists.
        String displayNameResult = getDisplayName();// default

        // All three checks must pass. A null code, a null map, or a missing or empty entry keeps
        // the default. Example: with the map {"de": "Kasse"}, "de" gives "Kasse", while "fr" or an
        // entry "" gives displayName.
        if (languageCode != null && getDisplayNameI18n() != null && StringUtils.isNotEmpty(getDisplayNameI18n().get(languageCode))) {
            displayNameResult = getDisplayNameI18n().get(languageCode);
        }

        return displayNameResult;
    }

    /**
     * Hashes the same eight fields that equals compares, with null counting as 0. A field added to
     * one method must be added to the other.
     */
    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (version != null ? version.hashCode() : 0);
        result = 31 * result + (minLauncherVersion != null ? minLauncherVersion.hashCode() : 0);
        result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
        result = 31 * result + (displayNameI18n != null ? displayNameI18n.hashCode() : 0);
        result = 31 * result + (filename != null ? filename.hashCode() : 0);
        result = 31 * result + (shamVersion != null ? shamVersion.hashCode() : 0);
        result = 31 * result + (apk ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints the prefix "AgApp". hidden, systemManagedUserApp, apk and isInstalled are not
        // included.
        return "AgApp{" + "name='" + name + '\'' + ", version=" + version + ", shamVersion=" + shamVersion + ", minLauncherVersion="
                + minLauncherVersion + ", displayName='" + displayName + '\'' + ", displayNameI18n='" + displayNameI18n + '\''
                + ", filename='" + filename + '\'' + '}';
    }

    /**
     * All arguments constructor.
     * 
     * @param name
     *            name of App.
     * @param version
     *            version of App.
     * @param shamVersion
     *            sham version of App.
     * @param minLauncherVersion
     *            minimum version of Launcher.
     * @param displayName
     *            Display Name of App.
     * @param displayNameI18n
     *            Display Name in multiple languages.
     * @param filename
     *            Filename of App.
     * @param hidden
     *            Is App hidden.
     * @param systemManagedUserApp
     *            Is App systemManagedUserApp.
     * @param apk
     *            App is APK.
     */
    public AgAppAndroid(String name, String version, String shamVersion, String minLauncherVersion, String displayName,
            Map<String, String> displayNameI18n, String filename, boolean hidden, boolean systemManagedUserApp, boolean apk) {
        // isInstalled is not a parameter, so it stays false. The map is stored as the given
        // reference, not copied.
        this.name = name;
        this.version = version;
        this.shamVersion = shamVersion;
        this.minLauncherVersion = minLauncherVersion;
        this.displayName = displayName;
        this.displayNameI18n = displayNameI18n;
        this.filename = filename;
        this.hidden = hidden;
        this.systemManagedUserApp = systemManagedUserApp;
        this.apk = apk;
    }

    // getters

    /**
     * Gets displayName value.
     * 
     * @return Display Name of App.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Gets displayName i18n value.
     * 
     * @return Display Name of App in multiple languages.
     */
    public Map<String, String> getDisplayNameI18n() {
        return displayNameI18n;
    }

    /**
     * Gets filename value.
     * 
     * @return Filename of App.
     */
    public String getFilename() {
        return filename;
    }

    /**
     * Gets isInstalled value.
     * 
     * @return Status of Installation.
     */
    public boolean getIsInstalled() {
        // The getIsInstalled and setIsInstalled pair makes Jackson name the property isInstalled.
        return isInstalled;
    }

    /**
     * Gets Minimum Version of Launcher value.
     * 
     * @return Minimum Version of Launcher App.
     */
    public String getMinLauncherVersion() {
        return minLauncherVersion;
    }

    /**
     * Getter for App name.
     * 
     * @return Name of App.
     */
    public String getName() {
        return name;
    }

    /**
     * @return Sham version of App.
     */
    public String getShamVersion() {
        return shamVersion;
    }

    /**
     * Gets version value.
     * 
     * @return Version of App.
     */
    public String getVersion() {
        return version;
    }

    /**
     * getter for apk
     * 
     * @return true if App is APK, otherwise false
     */
    public boolean isApk() {
        return apk;
    }

    /**
     * getter for hidden
     * 
     * @return true if App is hidden, otherwise false
     */
    public boolean isHidden() {
        return hidden;
    }

    /**
     * getter for isSystemManagedUserApp.
     * 
     * @return true if App is systemManagedUserApp, otherwise false
     */
    public boolean isSystemManagedUserApp() {
        return systemManagedUserApp;
    }

    // setters

    /**
     * Sets displayName value.
     * 
     * @param displayName
     *            Display Name of App.
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Sets displayName i18n value.
     * 
     * @param displayNameI18n
     *            Display Name of App in multiple languages.
     */
    public void setDisplayNameI18n(Map<String, String> displayNameI18n) {
        this.displayNameI18n = displayNameI18n;
    }

    /**
     * Sets filename value.
     * 
     * @param filename
     *            Filename of App.
     */
    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * Sets hidden value.
     * 
     * @param hidden
     *            Is App hidden.
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Sets isInstalled value.
     * 
     * @param isInstalled
     *            Status of Installation.
     */
    public void setIsInstalled(boolean isInstalled) {
        this.isInstalled = isInstalled;
    }

    /**
     * Sets Minimum Version of Launcher value.
     * 
     * @param minLauncherVersion
     *            Minimum Version of Launcher App.
     */
    public void setMinLauncherVersion(String minLauncherVersion) {
        this.minLauncherVersion = minLauncherVersion;
    }

    /**
     * Setter for App name.
     * 
     * @param name
     *            Name of App.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @param shamVersion
     *            Sham version of App.
     */
    public void setShamVersion(String shamVersion) {
        this.shamVersion = shamVersion;
    }

    /**
     * Sets version value.
     * 
     * @param version
     *            Version of App.
     */
    public void setVersion(String version) {
        this.version = version;
    }
}
