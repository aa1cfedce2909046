/*
 * Tests whether an operating-days entry falls on the same day as the timestamp fixed at
 * construction.
 */
package com.talrovik.inviu.ag.service.iiot;

import java.util.function.Predicate;

public class IsOnOperatingDay implements Predicate<OperatingDays> {
    private Long _now;

    public IsOnOperatingDay(Long now) {

        this._now = now;
    }

    @Override
    public boolean test(OperatingDays operatingDays) {
        return operatingDays.isSameDay(_now);
    }
}
