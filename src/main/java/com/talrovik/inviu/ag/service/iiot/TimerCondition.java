/*
 * Describes a timed alert condition: minutes before alerting, a proximity-count threshold, minutes
 * before re-opening, and a day key, all tied to a condition record. It is built empty, from
 * explicit values, or from an IoTSectionAlertCondition. Every day check is delegated to
 * OperatingDaysUtil, passing this instance. equals, hashCode and toString are written by hand over
 * the same five fields, so equal instances hash alike.
 */
package com.talrovik.inviu.ag.service.iiot;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TimerCondition implements Serializable, Cloneable, OperatingDays {


    private static final long serialVersionUID = 1L;

    String conditionRecordId;
    Integer alertAfterMinutes;
    private Integer alertAfterProximityCount;
    Integer alertReOpenAfterMinutes;
    private String day;

    public TimerCondition() {
    }

    /**
     * seenEnough becomes alertAfterProximityCount; none of the values are defaulted here.
     */
    public TimerCondition(String conditionRecordId, Integer alertAfterMinutes, Integer alertReOpenAfterMinutes, String day, Integer seenEnough) {

        this.conditionRecordId = conditionRecordId;
        this.alertAfterMinutes = alertAfterMinutes;
        this.alertReOpenAfterMinutes = alertReOpenAfterMinutes;
        this.day = day;
        this.alertAfterProximityCount = seenEnough;

    }

    public TimerCondition(IoTSectionAlertCondition condition) {

        conditionRecordId = condition.getId();
        // A missing period or proximity count becomes -1, while the re-open period below is copied
        // as-is and may stay null.
        alertAfterMinutes = Optional.ofNullable(condition.getAlertAfterPeriod()).orElse(-1);
        alertAfterProximityCount = Optional.ofNullable(condition.getAlertAfterProximityCount()).orElse(-1);
        alertReOpenAfterMinutes = condition.getAlertReOpenPeriod();
        day = condition.getDay();

    }

    @Override
    public boolean isSameDay(Long timestamp) {
        // The result depends on OperatingDaysUtil applied to this instance and the timestamp.
        return OperatingDaysUtil.isActiveOn(this, timestamp);
    }


    @Override
    public int dayNumberFor(String day) {
        return OperatingDaysUtil.dayNumberFromKey(this, day);
    }

    @Override
    public TimerCondition clone() throws CloneNotSupportedException {
        // A shallow copy is enough here because every field holds an immutable Integer or String.
        return (TimerCondition) super.clone();
    }

    @Override
    public boolean isDayMatch(DateTime timeStamp, int dayNumber) {
        return OperatingDaysUtil.matchesDayNumber(this, timeStamp, dayNumber);
    }

    @Override
    public boolean isSameDay(OperatingDays other) {
        return OperatingDaysUtil.isSameDay(this, other);
    }

    /**
     * A subclass can override this to refuse equality; equals checks it on the other object so the
     * result stays symmetric.
     */
    protected boolean canEqual(Object other) {
        return other instanceof TimerCondition;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof TimerCondition)) {
            return false;
        }
        TimerCondition other = (TimerCondition) o;
        if (!other.canEqual(this)) {
            return false;
        }
        // All five fields must match, with nulls equal only to nulls.
        return Objects.equals(getAlertAfterMinutes(), other.getAlertAfterMinutes())
                && Objects.equals(getAlertReOpenAfterMinutes(), other.getAlertReOpenAfterMinutes())
                && Objects.equals(getAlertAfterProximityCount(), other.getAlertAfterProximityCount())
                && Objects.equals(getConditionRecordId(), other.getConditionRecordId())
                && Objects.equals(getDay(), other.getDay());
    }

    @Override
    public int hashCode() {
        // Each field is folded in as result*59 plus its hash, or 43 when null; with all five null
        // the result is 1244954382.
        int result = 1;
        Integer afterMinutes = getAlertAfterMinutes();
        result = result * 59 + (afterMinutes == null ? 43 : afterMinutes.hashCode());
        Integer reOpenAfterMinutes = getAlertReOpenAfterMinutes();
        result = result * 59 + (reOpenAfterMinutes == null ? 43 : reOpenAfterMinutes.hashCode());
        Integer afterProximityCount = getAlertAfterProximityCount();
        result = result * 59 + (afterProximityCount == null ? 43 : afterProximityCount.hashCode());
        String recordId = getConditionRecordId();
        result = result * 59 + (recordId == null ? 43 : recordId.hashCode());
        String dayKey = getDay();
        result = result * 59 + (dayKey == null ? 43 : dayKey.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints the same five fields that equals and hashCode use.
        return "TimerCondition(conditionRecordId=" + getConditionRecordId() + ", alertAfterMinutes="
                + getAlertAfterMinutes() + ", alertReOpenAfterMinutes=" + getAlertReOpenAfterMinutes() + ", day="
                + getDay() + ", alertAfterProximityCount=" + getAlertAfterProximityCount() + ")";
    }
}
