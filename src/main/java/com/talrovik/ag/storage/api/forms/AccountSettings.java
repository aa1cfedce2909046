/*
 * Holds formatting, locale, time zone and SMTP server settings as a mutable bean; Jackson fills it
 * from JSON through the setters and reads it through the getters, and no stored value is
 * validated.
 */
package com.talrovik.ag.storage.api.forms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * JSON properties with no matching setter are skipped, so deserialization does not fail on them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountSettings {

    private String dateFormat;
    private String dateTimeFormat;
    /**
     * Read from JSON through FirstDayOfWeek.fromValue, which passes MONDAY to EnumValues as the
     * fallback value.
     */
    private FirstDayOfWeek firstDayOfWeek;
    private String locale;
    private String smtpServer;
    private String timeFormat;
    private String timeZone;
    /**
     * These are primitive booleans, so both flags read as false when the JSON omits them, while
     * the String fields stay null.
     */
    private boolean use00;
    private boolean useNumberGroups;

    public String getDateFormat() {
        return dateFormat;
    }

    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    public FirstDayOfWeek getFirstDayOfWeek() {
        return firstDayOfWeek;
    }

    public String getLocale() {
        return locale;
    }

    public String getSmtpServer() {
        return smtpServer;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public boolean isUse00() {
        return use00;
    }

    public boolean isUseNumberGroups() {
        return useNumberGroups;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public void setDateTimeFormat(String dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
    }

    public void setFirstDayOfWeek(FirstDayOfWeek firstDayOfWeek) {
        this.firstDayOfWeek = firstDayOfWeek;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setSmtpServer(String smtpServer) {
        this.smtpServer = smtpServer;
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setUse00(boolean use00) {
        this.use00 = use00;
    }

    public void setUseNumberGroups(boolean useNumberGroups) {
        this.useNumberGroups = useNumberGroups;
    }

}
