package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;

import app.option.MappedOption;

/**
 * Alert Condition override web service facade
 *
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class IoTSectionAlertConditionOverride extends DataRecord implements OperatingTimes, Sectioned {

  /**
   * entity attributes.
   **/
  public static final String sectionAlertingConditionOverride_alertAfterPeriod             = "sectionAlertingConditionOverride_alertAfterPeriod";
  public static final String sectionAlertingConditionOverride_alertAfterProximityCount     = "sectionAlertingConditionOverride_alertAfterProximityCount";
  public static final String sectionAlertingConditionOverride_day                          = "sectionAlertingConditionOverride_day";
  public static final String sectionAlertingConditionOverride_day_FRIDAY                   = "sectionAlertingConditionOverride_day_FRIDAY";
  public static final String sectionAlertingConditionOverride_day_MONDAY                   = "sectionAlertingConditionOverride_day_MONDAY";
  public static final String sectionAlertingConditionOverride_day_SATURDAY                 = "sectionAlertingConditionOverride_day_SATURDAY";
  public static final String sectionAlertingConditionOverride_day_SUNDAY                   = "sectionAlertingConditionOverride_day_SUNDAY";
  public static final String sectionAlertingConditionOverride_day_THURSDAY                 = "sectionAlertingConditionOverride_day_THURSDAY";
  public static final String sectionAlertingConditionOverride_day_TUESDAY                  = "sectionAlertingConditionOverride_day_TUESDAY";
  public static final String sectionAlertingConditionOverride_day_WEDNESDAY                = "sectionAlertingConditionOverride_day_WEDNESDAY";
  public static final String sectionAlertingConditionOverride_section                      = "sectionAlertingConditionOverride_section";
  public static final String sectionAlertingConditionOverride_start                        = "sectionAlertingConditionOverride_start";
  public static final String sectionAlertingConditionOverride_stop                         = "sectionAlertingConditionOverride_stop";

  /**
   * Instantiates a new service instance.
   *
   * @param row the row data
   */
  public IoTSectionAlertConditionOverride(Map<String, Object> row) {
    super(row);
  }

  /*
    * (non-Javadoc)
    * 
    * @see com.talrovik.inviu.ag.service.iiot.OperatingTimes#
    * contains(java.lang.Long)
    */
  @Override
  public boolean contains(Long timestamp) {
    // setAlertConditions takes the first override whose start/stop range contains the creation
    // time, in place of the section's day condition.
    return OperatingTimesUtil.containsTime(this, timestamp);
  }

  @Override
  public int dayNumberFor(String day) {
    // This is the same day-key mapping that IoTSectionAlertCondition uses.
    return OperatingDaysUtil.dayNumberFromKey(this, day);
  }

  /**
   * Gets the amount of elapsed alert period time which trigger Service request creation
   *
   * @return the amount of elapsed alert period time which trigger Service request creation
   */
  @JsonProperty(value = "alertAfterPeriod")
  public Integer getAlertAfterPeriod() {
    try {
      // An unparseable stored value reads as null, so setAlertAfterPeriod leaves the request field
      // unset.
      return getAsInteger(sectionAlertingConditionOverride_alertAfterPeriod);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * Gets the amount of logged proximities which trigger Service request creation.
   *
   * @return the amount of logged proximities which trigger Service request creation
   */
  @JsonProperty(value = "alertAfterProximityCount")
  public Integer getAlertAfterProximityCount() {
    try {
      // As above, a malformed count reads as null and is not written to the request.
      return getAsInteger(sectionAlertingConditionOverride_alertAfterProximityCount);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /*
    * (non-Javadoc)
    * 
    * @see com.talrovik.inviu.ag.service.iiot.OperatingDays#getDay()
    */
  @JsonProperty(value = "day")
  @Override
  public String getDay() {
    // The day column is an association map. MappedOption yields its display value here and its
    // referenced id in getDayId.
    return new MappedOption(getDayPointer()).getValue();
  }

  /**
   * Gets the entity ID of the selection written in the DAY column.
   *
   * @return the ID
   */
  public String getDayId() {
    return new MappedOption(getDayPointer()).getId();
  }
  
  /**
   * Gets the association pointing to the OperatingDay.
   *
   * @return the DAY selection
   */
  public Map<String, Object> getDayPointer() {
    // Both getDay and getDayId read this map.
    return super.getAsMap(sectionAlertingConditionOverride_day);
  }

  /**
   * Gets the parent operating times section.
   *
   * @return the section name
   */
  @Override
  public Map<String, Object> getSection() {
    // The column key ends in "_section", not "_sectionName" as in IoTSectionAlertCondition.
    return super.getPointer(sectionAlertingConditionOverride_section);
  }

  /*
    * (non-Javadoc)
    * 
    * @see com.talrovik.inviu.ag.service.iiot.Sectioned#getSectionId()
    */
  @JsonProperty(value = "sectionId")
  @Override
  public String getSectionId() {
    // A missing id yields the string "null".
    return Objects.toString(getSection().get("id"));
  }

  /*
    * (non-Javadoc)
    * 
    * @see com.talrovik.inviu.ag.service.iiot.OperatingTimes#getStartTime()
    */
  @Override
  @JsonProperty(value = "startTime")
  public Long getStartTime() {
    // contains, overlaps and overlapsPeriod work from this start and the stop below.
    return getAsLong(sectionAlertingConditionOverride_start);
  }

  /*
    * (non-Javadoc)
    * 
    * @see com.talrovik.inviu.ag.service.iiot.OperatingTimes#getStopTime()
    */
  @Override
  @JsonProperty(value = "stopTime")
  public Long getStopTime() {
    return getAsLong(sectionAlertingConditionOverride_stop);
  }

  /*
    * (non-Javadoc)
    * 
    * @see com.talrovik.inviu.ag.service.iiot.OperatingDays#isDayMatch(org.joda.time.DateTime,
    * int)
    */
  @Override
  public boolean isDayMatch(DateTime checkDate, int dayNumber) {
    return OperatingDaysUtil.matchesDayNumber(this, checkDate, dayNumber);
  }

  @Override
  public boolean isSameDay(OperatingDays other) {
    return OperatingDaysUtil.isSameDay(this, other);
  }

  /*
    * (non-Javadoc)
    * 
    * @see com.talrovik.inviu.ag.service.iiot.OperatingTimes#overlaps(com.talrovik.inviu.ag.service.iiot.
    * OperatingTimes)
    */
  @Override
  public boolean overlaps(OperatingTimes other) {
    // This is the same-day comparison; overlapsPeriod does the period comparison.
    return OperatingTimesUtil.overlapsSameDay(this, other);
  }

  /*
    * (non-Javadoc)
    * 
    * @see com.talrovik.inviu.ag.service.iiot.OperatingTimes#overlapsPeriod(com.talrovik.inviu.ag.service.iiot.
    * OperatingTimes)
    */
  @Override
  public boolean overlapsPeriod(OperatingTimes other) {
    return OperatingTimesUtil.periodsOverlap(this, other);
  }

  @Override
  public boolean isSameDay(Long timestamp) {
    // This is the day check shared with IoTSectionAlertCondition.
    return OperatingDaysUtil.isActiveOn(this, timestamp);
  }

  @Override
  public DataRecord asRowFacade() {
    return this;
  }

}
