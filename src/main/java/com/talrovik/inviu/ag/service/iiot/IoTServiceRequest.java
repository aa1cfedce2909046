package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

import column.definition.DataTypeRegistry;
import lombok.SneakyThrows;

/**
 * Service request web service facade
 *
 *
 */
public class IoTServiceRequest extends DataRecord implements Sectioned {

  /*
   * entity attributes
   */
  public static final String serviceRequest_alertAfterPeriod                   = "serviceRequest_alertAfterPeriod";
  public static final String serviceRequest_alertAfterProximityCount           = "serviceRequest_alertAfterProximityCount";
  public static final String serviceRequest_alertCounterSinceLastClearing      = "serviceRequest_alertCounterSinceLastClearing";
  public static final String serviceRequest_alertCounterLastIncrementTime      = "serviceRequest_alertCounterLastIncrementTime";
  public static final String serviceRequest_alertPeriodTriggerTime             = "serviceRequest_alertPeriodTriggerTime";
  public static final String serviceRequest_alertProximityTriggerTime          = "serviceRequest_alertProximityTriggerTime";
  public static final String serviceRequest_seqNumber                          = "serviceRequest_seqNumber";
  public static final String serviceRequest_createdOn                          = "serviceRequest_createdOn";
  public static final String serviceRequest_sectionName                        = "serviceRequest_sectionName";
  public static final String serviceRequest_status                             = "serviceRequest_status";
  public static final String serviceRequest_status_COMPLETED                   = "serviceRequest_status_COMPLETED";
  public static final String serviceRequest_status_NEW                         = "serviceRequest_status_NEW";
  public static final String serviceRequest_status_PENDING                     = "serviceRequest_status_PENDING";

  /**
   * Instantiates a new service request facade or DB row descriptor.
   *
   * @param row
   *          the row data
   */
  public IoTServiceRequest(Map<String, Object> row) {
    super(row);
  }

  /**
   * Gets the amount of elapsed alert period time which trigger Service request creation
   *
   * @return the amount of elapsed alert period time which trigger Service request creation
   */
  public Integer getAlertAfterPeriod() {
    // This is copied from the section's condition or override when the request is created.
    return getAsInteger(serviceRequest_alertAfterPeriod);
  }

  /**
   * Gets the amount of logged proximities which trigger Service request creation.
   *
   * @return the amount of logged proximities which trigger Service request creation
   */
  public Integer getAlertAfterProximityCount() {
    return getAsInteger(serviceRequest_alertAfterProximityCount);
  }

  /**
   * Alerts that were not cleared yet.
   *
   * @return the alert count
   */
  public Integer getAlertCount() {
    return getAsInteger(serviceRequest_alertCounterSinceLastClearing);
  }

  /**
   * Gets the time of a last Period Trigger alert.
   *
   * @return the last alert time
   */
  public Long getAlertPeriodIncrementTime() {
    try {
      // An unparseable stored value reads as null instead of throwing.
      return getAsLong(serviceRequest_alertPeriodTriggerTime);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * Gets the time of last Proximity Trigger alert.
   *
   * @return the last alert proximity time
   */
  public Long getAlertProximityTriggerTime() {
    return getAsLong(serviceRequest_alertProximityTriggerTime);
  }

  /**
   * Gets the last time an alert ocurred on this Service request
   *
   * @return the last alert time, <code>null</code> if not set (yet)
   */
  public Long getLastAlertIncrementTime() {
    try {
      // An unparseable stored value reads as null, the same as "not set yet".
      return getAsLong(serviceRequest_alertCounterLastIncrementTime);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * Gets the SR creation time (immutable)
   *
   * @return the creation time
   */
  public long getSRCreatedOn() {
    // Both edit constructors write this first, and setAlertConditions reads it to match operating
    // times, conditions and overrides.
    return getAsLong(serviceRequest_createdOn);
  }
  
  /**
   * Gets the atomic section name.
   *
   * @return the section name
   */
  @Override
  public Map<String, Object> getSection() {
    // This is the id/value map written by setSection.
    return getAsMap(serviceRequest_sectionName);
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see com.talrovik.inviu.ag.service.iiot.Sectioned#getSectionId()
   */
  @Override
  public String getSectionId() {
    // A missing id yields the string "null", so no condition's section id will equal it.
    return Objects.toString(getSection().get("id"));
  }

  /**
   * 1..n sequence number among the same Service Request collection
   *
   * @return the sequence number
   */
  public Integer getSequenceNumber() {
    return getAsInteger(serviceRequest_seqNumber);
  }

  /**
   * Gets the status description.
   *
   * @return the status
   */
  public String getStatus() {
    return getAsString(serviceRequest_status);
  }

  @Override
  public DataRecord asRowFacade() {
    return this;
  }

  /**
   * Service request edit mutations builder instance.
   *
   *
   */
  public static class IoTServiceRequestEdit extends IoTServiceRequest {

    /**
     * Instantiates a new service request edit from an existing request.
     *
     * @param row
     *          the row data
     */
    public IoTServiceRequestEdit(IoTServiceRequest row) {
      // The new edit wraps the existing request's row so the mutators below can be applied to it.
      super(row.getRow());
    }

    /**
     * Fill in the fixed run-time data for actual proximity event log.
     *
     * @param item
     *          the business item
     */
    public IoTServiceRequestEdit(IoTBusinessItem item) {
      super(new HashMap<>());
      // One timestamp serves as both the creation time and the proximity trigger time, so the two
      // are equal.
      long srCreatedOn = System.currentTimeMillis();

      // The creation time must be set before setAlertConditions, which reads it.
      setSRCreatedOn(srCreatedOn);
      setAlertProximityTriggerTime(srCreatedOn);

      // The section must be set before setAlertConditions, which filters conditions by this
      // section's id.
      setSection(item.getSection());
      setFacility(item.getFacility());
      setItem(item.getItem());
      // The three-argument overload passes throwOnFailure true. So this throws
      // ServiceRequestNotPossibleNow when the time fits no operating time, or when the section has
      // no condition, or no condition for that day.
      setAlertConditions(item.getOperatingTimes(), item.getAlertConditions(), item.getAlertConditionOverrides());
      // A new request starts with one alert already counted.
      setAlertCount(1);
      setStatus(serviceRequest_status_NEW);
    }

    /**
     * Fill in the run-time data for actually recorded time event log.
     *
     * @param section
     *          the section
     * @param condition
     *          the Timer app alert times settings
     */
    public IoTServiceRequestEdit(IoTSection section, TimerCondition condition) {
      super(new HashMap<>());
      long srCreatedOn = System.currentTimeMillis();

      setSRCreatedOn(srCreatedOn);
      // Here the count and period come from the Timer settings, not from section conditions or
      // overrides.
      setAlertPeriodAndCount(condition);
      setAlertPeriodTriggerTime(srCreatedOn);
      setSection(section);
      setAlertCount(1);
      setStatus(serviceRequest_status_NEW);
    }

    /**
     * Increments the alert counter and records the increment time.
     *
     * @param lastAlertIncrementTime
     *          the last alert increment time for setting period alerts
     */
    public void incrementAlertCounter(Long lastAlertIncrementTime) {
      // This requires the alert count to be present; both new-request constructors set it to 1.
      setAlertCount(getAlertCount().intValue() + 1);
      setAlertIncrementTime(lastAlertIncrementTime);
    }

    /**
     * Sets the alert conditions for a non-validated proximity event.
     *
     * @param facilityOperatingTimes
     *          the facility Operating Times definitions
     * @param alertConditions
     *          the alert conditions assigned to Section
     * @param overrides the overrides
     */
    protected void setAlertConditions(List<IoTFacilityOperatingTimes> facilityOperatingTimes, List<IoTSectionAlertCondition> alertConditions, List<IoTSectionAlertConditionOverride> overrides) {
      // The proximity path always throws on failure.
      setAlertConditions(facilityOperatingTimes, alertConditions, overrides, true);
    }

    /**
     * Method setAlertIncrementTime.
     *
     * @param alertTime
     *          Long
     */
    private void setAlertIncrementTime(Long alertTime) {
      super.nonNullPut(serviceRequest_alertCounterLastIncrementTime, alertTime);
    }

    /**
     * Set amount of elapsed alert period time which trigger Service request creation.
     *
     * @param hours
     *          the amount of elapsed alert elapsed period time which trigger Service request
     *          creation
     */
    private void setAlertAfterPeriod(Integer hours) {
      // Null, zero and negative values are ignored, so the field keeps any earlier value or stays
      // absent. For example, 0 writes nothing.
      if (hours != null && hours > 0)
        super.nonNullPut(serviceRequest_alertAfterPeriod, hours);
    }

    /**
     * Set amount of logged proximities which trigger Service request creation.
     *
     * @param rawEventsCount
     *          the amount of logged proximities which trigger Service request creation
     */
    private void setAlertAfterProximityCount(Integer rawEventsCount) {
      // Null, zero and negative counts are ignored in the same way.
      if (rawEventsCount != null && rawEventsCount > 0)
        super.nonNullPut(serviceRequest_alertAfterProximityCount, rawEventsCount);
    }

    /**
     * Sets the alert count.
     *
     * @param count
     *          the new alert count
     */
    private void setAlertCount(int count) {
      super.nonNullPut(serviceRequest_alertCounterSinceLastClearing, count);
    }

    /**
     * Sets the actual alert period parsed app settings.
     *
     * @param condition
     *          the elapsed times settings
     */
    private void setAlertPeriodAndCount(TimerCondition condition) {
      setAlertAfterProximityCount(condition.getAlertAfterProximityCount());
      setAlertAfterPeriod(condition.getAlertAfterMinutes());
    }

    /**
     * Sets the SR creation on time.
     *
     * @param srCreatedOn
     *          the new creates
     */
    private void setSRCreatedOn(long srCreatedOn) {
      super.nonNullPut(serviceRequest_createdOn, srCreatedOn);
    }

    /**
     * Sets the upfront alert times and conditions required for resetting a period, assign correct
     * Operating Time to a time event
     *
     * @param operatingTimes
     *          the facility Operating Times definitions
     * @param alertConditions
     *          the alert conditions assigned to Section
     * @param overrides the overrides
     * @param throwOnFailure
     *          whether to break further execution, <code>TRUE</code> if failed to set the values
     */
    @SneakyThrows
    protected void setAlertConditions(List<IoTFacilityOperatingTimes> operatingTimes, List<IoTSectionAlertCondition> alertConditions, List<IoTSectionAlertConditionOverride> overrides, boolean throwOnFailure) {
      // This needs the section and creation time already in the row.
      String sectionId = getSectionId();
      long srCreatedOn = getSRCreatedOn();

      // find the operating time
      Optional<IoTFacilityOperatingTimes> access = operatingTimes.stream().filter(t -> t.contains(srCreatedOn)).findFirst();

      // When throwOnFailure is false, a time outside operating hours does not stop the condition
      // lookup below.
      if (!access.isPresent()) {
        ServiceRequestNotPossibleNow ex = new ServiceRequestNotPossibleNow(sectionId,
            new DateTime(srCreatedOn).toString() + " does not fit into the Facility Operating Times");
        if (throwOnFailure)
          throw ex;
      } else {
        IoTFacilityOperatingTimes m = access.get();
      }
      
      // find timer app config
      List<IoTSectionAlertCondition> sectionConditions = alertConditions.stream().filter(c -> c.getSectionId().equals(sectionId)).collect(Collectors.toList());
      if (sectionConditions.isEmpty()) {
        if (throwOnFailure)
          throw new ServiceRequestNotPossibleNow(sectionId, new DateTime(srCreatedOn).toString() + " has not defined Alert Conditions");
        else
          return;
      }

      // Of those, only the conditions whose day covers the creation time are kept.
      List<IoTSectionAlertCondition> today = sectionConditions.stream().filter(c -> c.isSameDay(srCreatedOn)).collect(Collectors.toList());
      if (today.isEmpty()) {
        if (throwOnFailure)
          throw new ServiceRequestNotPossibleNow(sectionId, new DateTime(srCreatedOn).toString() + " has not defined Alert Condition for today");
        else
          return;
      }

      // An override containing the creation time takes precedence; the first match in list order
      // is used.
      Optional<IoTSectionAlertConditionOverride> exception = overrides.stream().filter(c -> c.contains(srCreatedOn)).collect(Collectors.toList()).stream().findFirst();
      if (exception.isPresent()) {
        setAlertPeriodAndCount(exception.get());
      } else {
        // "today" is non-empty at this point, so get() always has a value. The first condition in
        // list order is applied.
        setAlertPeriodAndCount(today.stream().findFirst().get());
      }
    }

    /**
     * Sets the actual alert period parsed app settings.
     *
     * @param condition
     *          the elapsed times settings
     */
    private void setAlertPeriodAndCount(IoTSectionAlertCondition condition) {
      setAlertAfterProximityCount(condition.getAlertAfterProximityCount());
      setAlertAfterPeriod(condition.getAlertAfterPeriod());
    }

    /**
     * Sets the actual alert period parsed app settings.
     *
     * @param condition
     *          the elapsed times settings
     */
    private void setAlertPeriodAndCount(IoTSectionAlertConditionOverride condition) {
      setAlertAfterProximityCount(condition.getAlertAfterProximityCount());
      setAlertAfterPeriod(condition.getAlertAfterPeriod());
    }

    /**
     * Sets the actual alert period trigger as a Timer-submitted data.
     *
     * @param lastAlertIncrementPeriodTime
     *          the last alert period timestamp
     */
    public void setAlertPeriodTriggerTime(Long lastAlertIncrementPeriodTime) {
      super.nonNullPut(serviceRequest_alertPeriodTriggerTime, lastAlertIncrementPeriodTime);
    }

    /**
     * Sets the actual alert period trigger as a Proximity-submitted data.
     *
     * @param lastAlertIncrementProximityTime
     *          the last alert proximity timestamp
     */
    public void setAlertProximityTriggerTime(Long lastAlertIncrementProximityTime) {
      super.nonNullPut(serviceRequest_alertProximityTriggerTime, lastAlertIncrementProximityTime);
    }

    /**
     * Sets the facility.
     *
     * @param affectedFacility
     *          the new facility
     */
    protected void setFacility(IoTFacility affectedFacility) {
      // no-op
    }

    /**
     * Sets the affected section's name (ID-value pair).
     *
     * @param affectedSection
     *          the new section
     */
    protected void setSection(IoTSection affectedSection) {
      // The section is stored as an id/value pair, so getSection().get("id") reads the section id
      // back.
      nonNullPut(serviceRequest_sectionName, DataTypeRegistry.idValueMap(affectedSection.getId(), affectedSection.getSectionName()));
    }

    /**
     * Sets the item.
     *
     * @param affectedItem
     *          the new item
     */
    protected void setItem(IoTItem affectedItem) {
      // no-op
    }

    /**
     * Introduce new status of a service request entity.
     *
     * @param newStatus
     *          the new status
     */
    public void setStatus(String newStatus) {
      // Callers pass one of the serviceRequest_status_* constants.
      super.nonNullPut(serviceRequest_status, newStatus);
    }

  }

}
