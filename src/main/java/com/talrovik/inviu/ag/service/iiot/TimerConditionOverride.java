/*
 * Adapts an IoTSectionAlertConditionOverride into a TimerCondition that also carries a start and
 * stop time of day, so it can answer OperatingTimes questions. The constructor passes the
 * override's day fields up to the superclass and keeps the time bounds and record id here;
 * contains, overlaps and overlapsPeriod all delegate to OperatingTimesUtil, which reads the bounds
 * back through the Lombok getters.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Optional;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A {@code TimerCondition} built from an {@code IoTSectionAlertConditionOverride}, limited
 * to a start and stop time.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class TimerConditionOverride extends TimerCondition implements OperatingTimes {

	private static final long serialVersionUID = 1L;

	private Long startTime;

	private Long stopTime;

	private String conditionOverrideRecordId;

	public TimerConditionOverride() {
		super();
	}

	public TimerConditionOverride(IoTSectionAlertConditionOverride override) {

		// A null alert-after period or proximity count becomes -1 instead of being passed on as
		// null.
		super(
			override.getDayId(),
			Optional.ofNullable(override.getAlertAfterPeriod()).orElse(-1),
			0,
			override.getDay(),
			Optional.ofNullable(override.getAlertAfterProximityCount()).orElse(-1));

		this.startTime = override.getStartTime();
		this.stopTime = override.getStopTime();
		this.conditionOverrideRecordId = override.getId();
	}

	@Override
	public TimerConditionOverride clone() throws CloneNotSupportedException {
		return (TimerConditionOverride) super.clone();
	}

	@Override
	@JsonIgnore
	public Integer getAlertReOpenAfterMinutes() {
		// Overrides do not support re-open timing; JsonIgnore keeps Jackson from calling this
		// getter while serialising.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean contains(Long timestamp) {
		return OperatingTimesUtil.containsTime(this, timestamp);
	}

	@Override
	public boolean overlaps(OperatingTimes other) {
		return OperatingTimesUtil.overlapsSameDay(this, other);
	}

	@Override
	public boolean overlapsPeriod(OperatingTimes other) {
		return OperatingTimesUtil.periodsOverlap(this, other);
	}
}
