package com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Scheduled plugin
 * 
 */
@Root(strict = false)
public class ScheduledPluginType extends BasePluginType {

    /**
     * JSONparameter for sub type name
     */
    public static final String SUB_TYPE = "scheduled";

    /**
     * Mode for periodic scheduling
     */
    @Attribute(name = "fixedMode", required = false)
    private String fixedMode;

    /**
     * Fixed daily run time
     */
    @Attribute(name = "fixedDailyTime", required = false)
    private String fixedDailyTime;

    /**
     * Fixed day of week for weekly run
     */
    @Attribute(name = "fixedDayOfWeek", required = false)
    private Integer fixedDayOfWeek;

    /**
     * Fixed weekly run time
     */
    @Attribute(name = "fixedWeeklyTime", required = false)
    private String fixedWeeklyTime;

    /**
     * Fixed month day for monthly run
     */
    @Attribute(name = "fixedDayOfMonth", required = false)
    private Integer fixedDayOfMonth;

    /**
     * Fixed monthly run time
     */
    @Attribute(name = "fixedMonthlyTime", required = false)
    private String fixedMonthlyTime;
    
    /**
     * Time period in minutes between plugin executions.
     */
    @Attribute(name = "timePeriodMin", required = false)
    protected int timePeriodMin;

    /**
     * @return the fixedDailyTime
     */
    public String getFixedDailyTime() {
        // Times are kept as unparsed strings; the format is not validated here.
        return fixedDailyTime;
    }

    /**
     * @return the fixedDayOfMonth
     */
    public Integer getFixedDayOfMonth() {
        // An Integer that stays null when the attribute is absent; no range check is applied.
        return fixedDayOfMonth;
    }

    /**
     * @return the fixedDayOfWeek
     */
    public Integer getFixedDayOfWeek() {
        // An Integer that stays null when absent; the value is stored without any range check.
        return fixedDayOfWeek;
    }

    /**
     * @return the fixedMode
     */
    public String getFixedMode() {
        // Free text with no check against which fixed* fields are set.
        return fixedMode;
    }

    /**
     * @return the fixedMonthlyTime
     */
    public String getFixedMonthlyTime() {
        return fixedMonthlyTime;
    }

    /**
     * @return the fixedWeeklyTime
     */
    public String getFixedWeeklyTime() {
        return fixedWeeklyTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSubType() {
        // Must equal the name "scheduled" registered in BasePluginType's JsonSubTypes.
        return ScheduledPluginType.SUB_TYPE;
    }
    
    /**
     * Returns timePeriodMin attribute
     */
    public int getTimePeriodMin() {
		// timePeriodMin is a primitive int, so a missing attribute reads as 0, not null.
		return timePeriodMin;
	}

    /**
     * @param fixedDailyTime
     *            the fixedDailyTime to set
     */
    public void setFixedDailyTime(String fixedDailyTime) {
        this.fixedDailyTime = fixedDailyTime;
    }

    /**
     * @param fixedDayOfMonth
     *            the fixedDayOfMonth to set
     */
    public void setFixedDayOfMonth(Integer fixedDayOfMonth) {
        this.fixedDayOfMonth = fixedDayOfMonth;
    }

    /**
     * @param fixedDayOfWeek
     *            the fixedDayOfWeek to set
     */
    public void setFixedDayOfWeek(Integer fixedDayOfWeek) {
        this.fixedDayOfWeek = fixedDayOfWeek;
    }

    /**
     * @param fixedMode
     *            the fixedMode to set
     */
    public void setFixedMode(String fixedMode) {
        this.fixedMode = fixedMode;
    }

    /**
     * @param fixedMonthlyTime
     *            the fixedMonthlyTime to set
     */
    public void setFixedMonthlyTime(String fixedMonthlyTime) {
        this.fixedMonthlyTime = fixedMonthlyTime;
    }

    /**
     * @param fixedWeeklyTime
     *            the fixedWeeklyTime to set
     */
    public void setFixedWeeklyTime(String fixedWeeklyTime) {
        this.fixedWeeklyTime = fixedWeeklyTime;
    }
    
    /**
     * Sets timePeriodMin attribute
     * @param timePeriodMin the timePeriodMin to set
     */
    public void setTimePeriodMin(int timePeriodMin) {
    	// Zero or negative values are stored as given.
    	this.timePeriodMin = timePeriodMin;
	}

}
