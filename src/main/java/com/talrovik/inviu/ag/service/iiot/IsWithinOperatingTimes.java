/*
 * Tests whether an operating-times window contains the timestamp fixed at construction, usable as
 * a stream filter.
 */
package com.talrovik.inviu.ag.service.iiot;

import java.util.function.Predicate;

public class IsWithinOperatingTimes implements Predicate<OperatingTimes> {
    private Long _now;

    public IsWithinOperatingTimes(Long now) {

        this._now = now;
    }

    @Override
    public boolean test(OperatingTimes operatingTime) {
        return operatingTime.contains(_now);
    }
}
