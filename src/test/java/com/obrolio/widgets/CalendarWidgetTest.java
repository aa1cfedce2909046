package com.obrolio.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckedTextView;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtRowsColumn;
import com.obrolio.layout.LayoutTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.threeten.bp.LocalDate;

/** The calendar widget shows a month whose days are picked by tapping and are given back as dates. */
@RunWith(RobolectricTestRunner.class)
public class CalendarWidgetTest {

    @Test
    public void tappedDaysAreTheCalendarsValue() {
        LayoutActivity activity = LayoutTestSupport.startProgram();
        View root = InputWidgetsTest.build(activity, "calendar.xml",
                "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\""
                        + " xmlns:gn=\"http://schemas.android.com/apk/res-auto\" android:id=\"@+id/calendarScreen\""
                        + " android:layout_width=\"match_parent\" android:layout_height=\"match_parent\">"
                        + "<com.obrolio.widgets.GnCalendar android:id=\"@+id/cal\""
                        + " android:layout_width=\"match_parent\" android:layout_height=\"wrap_content\" gn:selectionMode=\"multiple\"/>"
                        + "</LinearLayout>");
        GnCalendar calendar = LayoutTestSupport.find(root, GnCalendar.class);

        // Tap the days showing "10" and "12" of the current month.
        LocalDate month = calendar.getCurrentMonth().getDate();
        tapDay(calendar, "10");
        tapDay(calendar, "12");

        DtRowsColumn value = (DtRowsColumn) calendar.getData();
        assertEquals(2, value.getRowsColumn().size());
        long day10 = month.withDayOfMonth(10).toEpochDay() * 86400000L;
        assertEquals(day10, ((DtDate) value.getRowsColumn().get(0)).getDate());

        // setData replaces the selection.
        DtRowsColumn one = new DtRowsColumn();
        one.addRow(new DtDate(month.withDayOfMonth(3).toEpochDay() * 86400000L));
        assertTrue(calendar.setData(one));
        assertEquals(1, ((DtRowsColumn) calendar.getData()).getRowsColumn().size());
    }

    static void tapDay(View v, String label) {
        if (v instanceof CheckedTextView && v.isEnabled() && label.equals(((CheckedTextView) v).getText().toString())) {
            v.performClick();
            return;
        }
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                tapDay(((android.view.ViewGroup) v).getChildAt(i), label);
    }
}
