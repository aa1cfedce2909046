/*
 * Stand-in for material-calendarview 2.x (OnRangeSelectedListener).
 */
package com.prolificinteractive.materialcalendarview;

import java.util.List;

public interface OnRangeSelectedListener {

    void onRangeSelected(MaterialCalendarView widget, List<CalendarDay> dates);
}
