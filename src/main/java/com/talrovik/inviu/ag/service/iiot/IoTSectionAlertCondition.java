package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;

/**
 * Alert Condition web service facade
 *
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class IoTSectionAlertCondition extends DataRecord implements Sectioned, OperatingDays {

  /**
   * entity attributes.
   **/
  public static final String sectionAlertingCondition_alertAfterPeriod              = "sectionAlertingCondition_alertAfterPeriod";
  public static final String sectionAlertingCondition_alertAfterProximityCount      = "sectionAlertingCondition_alertAfterProximityCount";
  public static final String sectionAlertingCondition_day                           = "sectionAlertingCondition_day";
  public static final String sectionAlertingCondition_day_FRIDAY                    = "sectionAlertingCondition_day_FRIDAY";
  public static final String sectionAlertingCondition_day_MONDAY                    = "sectionAlertingCondition_day_MONDAY";
  public static final String sectionAlertingCondition_day_SATURDAY                  = "sectionAlertingCondition_day_SATURDAY";
  public static final String sectionAlertingCondition_day_SUNDAY                    = "sectionAlertingCondition_day_SUNDAY";
  public static final String sectionAlertingCondition_day_THURSDAY                  = "sectionAlertingCondition_day_THURSDAY";
  public static final String sectionAlertingCondition_day_TUESDAY                   = "sectionAlertingCondition_day_TUESDAY";
  public static final String sectionAlertingCondition_day_WEDNESDAY                 = "sectionAlertingCondition_day_WEDNESDAY";
  public static final String sectionAlertingCondition_requestReOpenAfterPeriodMinutes = "sectionAlertingCondition_requestReOpenAfterPeriodMinutes";
  public static final String sectionAlertingCondition_sectionName                   = "sectionAlertingCondition_sectionName";

  /**
   * Instantiates a new service instance.
   *
   * @param row the row data
   */
  public IoTSectionAlertCondition(Map<String, Object> row) {
    super(row);
  }
  
  @Override
  public int dayNumberFor(String day) {
    // Day keys map to numbers through the shared helper, so conditions and overrides resolve days
    // the same way.
    return OperatingDaysUtil.dayNumberFromKey(this, day);
  }

  /**
   * Gets the amount of elapsed alert period time which trigger Service request creation
   *
   * @return the amount of elapsed alert period time which trigger Service request creation
   */
  @JsonProperty(value = "alertAfterPeriod")
  public Integer getAlertAfterPeriod() {
    // An unparseable stored value reads as null, so the JSON omits the field instead of failing
    // the whole record.
    try {
      return getAsInteger(sectionAlertingCondition_alertAfterPeriod);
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
      // As above, a malformed count reads as null.
      return getAsInteger(sectionAlertingCondition_alertAfterProximityCount);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * Gets the reopening time.
   *
   * @return the reopening time (in minutes)
   */
  @JsonProperty(value = "requestReOpenAfterPeriodMinutes")
  public Integer getAlertReOpenPeriod() {
    // The value is in minutes.
    return getAsInteger(sectionAlertingCondition_requestReOpenAfterPeriodMinutes);
  }

  /*
    * (non-Javadoc)
    * 
    * @see com.talrovik.inviu.ag.service.iiot.OperatingDays#getDay()
    */
  @JsonProperty(value = "day")
  @Override
  public String getDay() {
    // The day is stored here as a plain string. The override class stores it as a pointer map
    // instead.
    return super.getAsString(sectionAlertingCondition_day);
  }

  /**
   * Gets the atomic section name.
   *
   * @return the section name
   */
  @Override
  public Map<String, Object> getSection() {
    // The section is a pointer map; getSectionId reads its "id" entry.
    return super.getPointer(sectionAlertingCondition_sectionName);
  }

  /*
    * (non-Javadoc)
    * 
    * @see com.talrovik.inviu.ag.service.iiot.Sectioned#getSectionId()
    */
  @Override
  @JsonProperty(value = "sectionId")
  public String getSectionId() {
    // A missing id yields the string "null", which matches no real section id.
    return Objects.toString(getSection().get("id"));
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

  @Override
  public boolean isSameDay(Long timestamp) {
    // setAlertConditions uses this to keep only the conditions that apply on the request's
    // creation day.
    return OperatingDaysUtil.isActiveOn(this, timestamp);
  }

  @Override
  public DataRecord asRowFacade() {
    // The record itself is the row facade.
    return this;
  }

}
