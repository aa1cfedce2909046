/*
 * Extends an operating day with start and stop times, a containment test for a clock reading and
 * overlap tests.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.fasterxml.jackson.annotation.JsonIgnore;

public interface OperatingTimes extends OperatingDays {
    @JsonIgnore
    boolean contains(Long deviceRTC);

    Long getStartTime();

    Long getStopTime();

    @JsonIgnore
    boolean overlaps(OperatingTimes other);

    @JsonIgnore
    boolean overlapsPeriod(OperatingTimes other);
}
