/*
 * Adapts a month calendar view into a layout-driven widget: invokeObrolioMethod stores or applies
 * styling, selection and date-range attributes. setupWidget wires selection listeners from the tag
 * map and then calls createView, which pushes first day of week, locale and min/max dates into the
 * calendar state and registers three day decorators. Selections leave through getData as
 * epoch-millisecond DtDate rows and come back the same way through setData and addData. The
 * decorators are inner classes reading outer fields, and onLanguageChange and setEnabled reapply
 * locale, first day of week and disabled state after setup.
 */
package com.obrolio.widgets

import android.annotation.TargetApi
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.shapes.OvalShape
import android.graphics.drawable.shapes.RectShape
import android.os.Build
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.View

import app.actions.ActionRunner
import app.actions.WidgetActions

import com.talrovik.ag.storage.api.forms.FirstDayOfWeek
import com.obrolio.ObrolioLauncherApplication
import com.obrolio.entities.DataType
import com.obrolio.entities.datatypes.DtDate
import com.obrolio.entities.datatypes.DtRowsColumn
import com.obrolio.entities.datatypes.DtText
import com.obrolio.layout.XmlLayoutInflater
import com.obrolio.storage.GnValue
import com.obrolio.widgets.configuration.GnLanguageChange
import com.obrolio.widgets.configuration.GnWidgetDataChanges
import com.obrolio.widgets.configuration.GnWidgetLifeCycle
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade
import com.prolificinteractive.materialcalendarview.MaterialCalendarView

import app.log.AppLogger

import app.actionmodel.Action2
import java.util.Date
import java.util.Locale

import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate

import app.util2.StringHelper

class GnCalendar : MaterialCalendarView, GnWidgetLifeCycle, GnWidgetDataChanges,
    GnLanguageChange {
    //region Private fields
    private val TAG = GnDatePicker::class.java.name

    /**
     * Each decorator is created once per view and kept. createView copies colors into these
     * instances and registers them, and setEnabled later flips their disabled flags. Replacing an
     * instance after createView would leave the registered one untouched.
     */
    private var currentDayDecorator = CurrentDayDecorator()
    private var currentMonthDayDecorator = CurrentMonthDayDecorator()
    private var weekendDecorator = WeekendDayDecorator()

    //region Day text color
    private var currentDayTextColor = Color.WHITE
    private var currentMonthDayTextColor = Color.WHITE
    //endregion

    // Weekend background color
    private var weekendBackgroundColor = weekDayBackgroundColor

    // Selection handling
    private var onDateChangedAction: String? = null
    private var onDateRangeChangedAction: String? = null
    /**
     * Read when a listener fires, not when it is registered, so a handler set after setupWidget
     * still receives actions. While it is null, selections dispatch nothing.
     */
    var globalEvent: ActionRunner? = null

    /**
     * Stay null unless gn:s_minDate or gn:s_maxDate was applied. createView pushes only the
     * non-null ones into the calendar state.
     */
    private var maxDate: CalendarDay? = null
    private var minDate: CalendarDay? = null

    /**
     * Kept when gn:firstDayOfWeek is absent or does not resolve to text. Its value() string must
     * name a threeten DayOfWeek constant once uppercased, or DayOfWeek.valueOf throws in
     * createView and onLanguageChange.
     */
    private var firstDayOfWeekValue: FirstDayOfWeek = FirstDayOfWeek.MONDAY

    var isWidgetEnabled = true
    //endregion

    //region Constructors
    constructor(ctx: Context) : super(ctx)

    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs)

    constructor(ctx: Context, orientation: Int) : super(ctx)
    //endregion

    //region GnWidgetLifeCycle interface
    override fun setupWidget() {
        // The action string comes from the view tag map. When the key is absent, no listener is
        // registered, so taps run only the library's own selection handling.
        onDateChangedAction = StringHelper.getMapValueTrimmed("gn:act_setOnDate", getTag())
        if (onDateChangedAction != null) {
            setOnDateChangedListener { widget, date, selected ->
                AppLogger.log(
                    AppLogger.LogGroup.ACTION,
                    TAG,
                    "DateChangedActionExecution: gn:act_setOnDate executed!"
                )

                // Each selection builds a fresh Action2 carrying only the configured string. The
                // date passed to the listener is not put on the action.
                val action = Action2()
                action.name = "gn:act_setOnDate"
                action.value = onDateChangedAction

                globalEvent?.resolveAction(action, this@GnCalendar)
            }
        }

        onDateRangeChangedAction =
            StringHelper.getMapValueTrimmed("gn:act_setOnDateRange", getTag())
        if (onDateRangeChangedAction != null) {
            // Fires on range selection. Like the single-date listener, it ignores the list of days
            // it receives and dispatches only the configured string.
            setOnRangeSelectedListener { widget, calendarDays ->
                AppLogger.log(
                    AppLogger.LogGroup.ACTION,
                    TAG,
                    "DateRangeChangedActionExecution: gn:act_setOnDateRange executed!"
                )

                val action = Action2()
                action.name = "gn:act_setOnDate"
                action.value = onDateRangeChangedAction

                globalEvent?.resolveAction(action, this@GnCalendar)
            }
        }

        // createView reads the color, bound and first-day fields once here. Attributes applied
        // after this call only change those fields.
        createView()
    }

    /**
     * The remaining lifecycle hooks need no work for this widget, and both configuration maps
     * return null.
     */
    override fun removeWidget() {
        // Do nothing
    }

    override fun backLoad() {
        // Do nothing
    }

    override fun onSetTagComplete(tag: Any?) {
        // Do nothing
    }

    override fun invokeObrolioMethod(
        appId: String?,
        androidElement: View?,
        attributeName: String?,
        attributeValue: String?,
        parser: XmlLayoutInflater?
    ): Boolean {
        // Returns true for every recognised attribute, even when the value changes nothing, and
        // false for any other name, including null. Color.parseColor throws
        // IllegalArgumentException on an unparseable string, and nothing here catches it.
        when (attributeName) {
            "gn:weekdayBackgroundColor" -> {
                // Writes a static field of MaterialCalendarView, so the color is shared by every
                // calendar instance.
                MaterialCalendarView.weekDayBackgroundColor = Color.parseColor(attributeValue)
                return true
            }
            "gn:weekdayTextColor" -> {
                MaterialCalendarView.weekDayTextColor = Color.parseColor(attributeValue)
                return true
            }
            "gn:headerTextColor" -> {
                monthTitle.setTextColor(Color.parseColor(attributeValue))
                return true
            }
            "gn:headerBackgroundColor" -> {
                monthTitle.setBackgroundColor(Color.parseColor(attributeValue))
                return true
            }
            "gn:currentDayTextColor" -> {
                // Only stored here, and it reaches the decorators when createView runs. The header
                // and arrow colors, by contrast, are applied immediately.
                currentDayTextColor = Color.parseColor(attributeValue)
                return true
            }
            "gn:currentMonthDayTextColor" -> {
                currentMonthDayTextColor = Color.parseColor(attributeValue)
                return true
            }
            "gn:weekendBackgroundColor" -> {
                // WeekendDayDecorator.decorate reads this each time it runs, so it needs no copy
                // step, but it shows only once the decorators are redrawn.
                weekendBackgroundColor = Color.parseColor(attributeValue)
                return true
            }
            "gn:arrowColorFilter" -> {
                leftArrow.setColorFilter(Color.parseColor(attributeValue), PorterDuff.Mode.SRC_IN)
                rightArrow.setColorFilter(Color.parseColor(attributeValue), PorterDuff.Mode.SRC_IN)
                return true
            }
            "gn:selectionColor" -> {
                // Besides the library's own selection, this color paints the circle that
                // WeekendDayDecorator draws over checked weekend days.
                selectionColor = Color.parseColor(attributeValue)
                return true
            }
            "gn:selectionMode" -> {

                /*
                * MaterialCalendarView.SELECTION_MODE_NONE - 0
                * MaterialCalendarView.SELECTION_MODE_SINGLE - 1
                * MaterialCalendarView.SELECTION_MODE_MULTIPLE - 2
                * MaterialCalendarView.SELECTION_MODE_RANGE - 3
                * */
                var selectionMode = 1 // If variable is not defined
                // An unrecognised or null value keeps the default 1. For example, "range" gives 3.
                when (attributeValue) {
                    "none" -> selectionMode = 0
                    "single" -> selectionMode = 1
                    "multiple" -> selectionMode = 2
                    "range" -> selectionMode = 3
                }

                this.selectionMode = selectionMode

                return true
            }
            "gn:showOtherDates" -> {

                /*
                 * MaterialCalendarView.SHOW_NONE - 0
                 * MaterialCalendarView.SHOW_OTHER_MONTHS - 1
                 * MaterialCalendarView.SHOW_OUT_OF_RANGE - 2
                 * MaterialCalendarView.SHOW_DECORATED_DISABLED - 4
                 * MaterialCalendarView.SHOW_DEFAULTS - 4
                 * MaterialCalendarView.SHOW_ALL - SHOW_OTHER_MONTHS | SHOW_OUT_OF_RANGE | SHOW_DECORATED_DISABLED - 7
                 * */
                var showOtherDate = 7 // If variable is not defined or "all"
                // Any unlisted value, including "all" or null, keeps 7, all three flags combined.
                // "defaults" and "decorated_disabled" both give 4.
                when (attributeValue) {
                    "none" -> showOtherDate = 0
                    "other_months" -> showOtherDate = 1
                    "out_of_range" -> showOtherDate = 2
                    "decorated_disabled" -> showOtherDate = 4
                    "defaults" -> showOtherDate = 4
                }

                showOtherDates = showOtherDate

                return true
            }
            "gn:s_minDate" -> {
                // The Date is built from createDate's long as epoch milliseconds. The deprecated
                // getters read it in the default time zone, and getYear counts from 1900, hence
                // the +1900.
                val date = Date(GnDatePicker.createDate(attributeValue))
                // Date months are zero-based while CalendarDay expects months from 1, so +1 is added on month
                minDate = CalendarDay.from(date.year + 1900, date.month + 1, date.date)
                return true
            }
            "gn:s_maxDate" -> {
                // Same conversion as the minimum: a Date whose month field is 0 and day field is
                // 15 becomes CalendarDay month 1, day 15.
                val date = Date(GnDatePicker.createDate(attributeValue))
                // Date months are zero-based while CalendarDay expects months from 1, so +1 is added on month
                maxDate = CalendarDay.from(date.year + 1900, date.month + 1, date.date)
                return true
            }

            "gn:firstDayOfWeek" -> {
                // firstDayOfWeek attribute implementation
                val value = WidgetActions.resolveObrolioValue(null, this, attributeValue);

                // Only a DtText with non-null text changes the stored day. Any other resolved type
                // or null keeps the previous value, yet the attribute still counts as handled.
                value?.let {
                    if (it is DtText) {
                        val text: DtText = it

                        text.text?.let {
                            val firstDayOfWeek: FirstDayOfWeek = FirstDayOfWeek.fromValue(text.text)

                            firstDayOfWeekValue = firstDayOfWeek
                        }
                    }
                }
                return true
            }
            else -> return false
        }
    }

    override fun onAllMethodsInvoked(androidElement: View?) {
        // Do nothing
    }

    override fun setGlobalEventHandlerReference(glEvHandler: ActionRunner?) {
        globalEvent = glEvHandler
    }

    override fun storageConfiguration(): MutableMap<Any, Any>? = null

    override fun layoutConfiguration(): MutableMap<Any, Any>? = null
    //endregion

    //region Private methods
    private fun createView() {

        // Applied in its own commit. Uppercasing maps, for example, "sunday" to DayOfWeek.SUNDAY.
        state().edit()
            .setFirstDayOfWeek(DayOfWeek.valueOf(firstDayOfWeekValue.value().uppercase(Locale.getDefault())))
            .commit()
        // onLanguageChange repeats this same assignment from the application's locale tag.
        currentLocale = Locale(ObrolioLauncherApplication.getLocaleTag())

        // Handling of min and max date attributes
        minDate?.let {
            // Each bound gets its own edit and commit, and only when it was set.
            state().edit()
                .setMinimumDate(it)
                .commit()
        }
        maxDate?.let {
            state().edit()
                .setMaximumDate(it)
                .commit()
        }

        // Decorators may be updated from widget
        currentDayDecorator.setDayTextColor(currentDayTextColor)
        // Colors are copied in before the decorators are added, because decorate reads each
        // decorator's own field, not the outer one.
        currentMonthDayDecorator.setDayTextColor(currentMonthDayTextColor)

        // Add decorators
        addDecorators(
            currentDayDecorator,
            currentMonthDayDecorator,
            weekendDecorator
        )
    }

    /**
     * Matches only the day equal to its stored date, which is today at construction, and styles it
     * bold, 1.4 times larger, in its text color. setDate can move it.
     */
    inner class CurrentDayDecorator : DayViewDecorator {
        private var date: CalendarDay? = CalendarDay.today()
        private var isDayDisabled: Boolean = false
        private var dayTextColor: Int = Color.WHITE

        override fun shouldDecorate(day: CalendarDay): Boolean {
            return date != null && day == date
        }

        override fun decorate(view: DayViewFacade) {
            view.addSpan(StyleSpan(Typeface.BOLD))
            view.addSpan(RelativeSizeSpan(1.4f))
            view.addSpan(ForegroundColorSpan(this.dayTextColor))
            // Applying the disabled flag on every decorate call is how setEnabled reaches this
            // day.
            view.setDaysDisabled(this.isDayDisabled)
        }

        fun setDate(date: LocalDate?) {
            this.date = CalendarDay.from(date)
        }

        fun isDayDisabled(state: Boolean) {
            this.isDayDisabled = state
        }

        fun setDayTextColor(color: Int) {
            this.dayTextColor = color
        }
    }

    /**
     * shouldDecorate matches every day other than the stored date. Together with
     * CurrentDayDecorator, every day is therefore matched by one of the two.
     */
    inner class CurrentMonthDayDecorator : DayViewDecorator {
        private var date: CalendarDay = CalendarDay.today()
        private var isDayDisabled: Boolean = false
        private var dayTextColor: Int = Color.WHITE

        override fun shouldDecorate(day: CalendarDay): Boolean {
            return date != null && day != date
        }

        override fun decorate(view: DayViewFacade) {
            view.addSpan(ForegroundColorSpan(this.dayTextColor))
            view.setDaysDisabled(this.isDayDisabled)
        }

        fun setDate(date: LocalDate?) {
            this.date = CalendarDay.from(date)
        }

        fun isDayDisabled(state: Boolean) {
            this.isDayDisabled = state
        }

        fun setDayTextColor(color: Int) {
            this.dayTextColor = color
        }
    }

    /**
     * Picks Saturday and Sunday by their threeten day names, regardless of the configured first
     * day of week. The stored date only has to be non-null.
     */
    inner class WeekendDayDecorator : DayViewDecorator {
        private var date: CalendarDay? = CalendarDay.today()
        private var isDayDisabled: Boolean = false
        private var dayTextColor: Int = Color.WHITE

        override fun shouldDecorate(day: CalendarDay): Boolean {
            return date != null && (day.date.dayOfWeek.name == "SUNDAY" || day.date.dayOfWeek.name == "SATURDAY")
        }

        override fun decorate(view: DayViewFacade) {
            // The checked entry is added before the empty state set because StateListDrawable uses
            // the first entry that matches, and an empty set matches every state. In the reverse
            // order, the circle would never show.
            val stateListDrawable = StateListDrawable()

            // Weekend checked background
            val layerDrawable = LayerDrawable(
                arrayOf(
                    generateRectangleDrawable(weekendBackgroundColor),
                    generateCircleDrawable(selectionColor)
                )
            )
            // Layers paint in array order, so the selection circle sits above the weekend
            // rectangle.
            stateListDrawable.addState(intArrayOf(android.R.attr.state_checked), layerDrawable)

            // Weekend normal background
            stateListDrawable.addState(intArrayOf(), generateRectangleDrawable(weekendBackgroundColor))

            // Replaces the selection drawable on weekend days only. Other days keep the library's
            // default selection drawing.
            view.setSelectionDrawable(stateListDrawable)

            // Handling of disabled property for widget disabled
            view.setDaysDisabled(this.isDayDisabled)
        }

        /**
         * A ShapeDrawable with no intrinsic size fills whatever bounds the day view gives it.
         */
        private fun generateCircleDrawable(color: Int): Drawable {
            return ShapeDrawable(OvalShape()).apply {
                paint.color = color
            }
        }

        private fun generateRectangleDrawable(color: Int): Drawable {
            return ShapeDrawable(
                RectShape()
            ).apply {
                paint.color = color
            }
        }

        /**
         * Builds a ripple in the given color, masked by a white circle. On API 21 the ripple takes
         * the whole bounds. On API 22 the hotspot shrinks to a vertical line through the centre,
         * e.g. left 10 and right 50 give centreX 30. Other versions leave bounds alone. bounds
         * must be non-null on those two versions, or !! throws.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private fun generateRippleDrawable(color: Int, bounds: Rect?): Drawable {
            val colors = ColorStateList.valueOf(color)
            val rippleDrawable = RippleDrawable(colors, null, generateCircleDrawable(Color.WHITE))

            when (Build.VERSION.SDK_INT) {
                Build.VERSION_CODES.LOLLIPOP -> rippleDrawable.bounds = bounds!!
                Build.VERSION_CODES.LOLLIPOP_MR1 -> {
                    val centreX = (bounds!!.left + bounds.right) / 2
                    rippleDrawable.setHotspotBounds(
                        centreX,
                        bounds.top,
                        centreX,
                        bounds.bottom
                    )
                }
            }

            return rippleDrawable
        }

        fun setDate(date: LocalDate?) {
            this.date = CalendarDay.from(date)
        }

        fun isDayDisabled(state: Boolean) {
            this.isDayDisabled = state
        }

        fun setDayTextColor(color: Int) {
            this.dayTextColor = color
        }
    }
    //endregion

    //region GnWidgetDataChanges Interface
    override fun getData(): GnValue {
        // Each selected day becomes one DtDate row at UTC midnight in epoch milliseconds: epoch
        // day 2 gives 2 * 86,400,000 = 172,800,000. An empty selection yields an empty
        // DtRowsColumn.
        val result = DtRowsColumn()

        val selectedDays = selectedDates

        for (day in selectedDays) {
            val dateValue = DtDate()
            dateValue.date =
                (day.date.toEpochDay() * 24 * 60 * 60 * 1000)

            result.addRow(dateValue)
        }

        return result
    }

    override fun setData(data: GnValue?): Boolean {
        // setData replaces the selection, while addData alone adds to the days already selected.
        clearSelection()

        return addData(data)
    }

    override fun addData(data: GnValue?): Boolean {
        // Null input or any other data type is ignored, yet true is still returned.
        if (data != null && data.dataType == DataType.ROWSCOLUMN) {
            val dates = (data as DtRowsColumn).getRowsColumn()

            for (date in dates) {
                // Every row must be a DtDate, or the cast throws ClassCastException.
                val dtDate = date as DtDate

                // Integer division truncates to whole days: 129,600,000 ms, a day and a half,
                // becomes epoch day 1.
                setDateSelected(
                    CalendarDay.from(
                        LocalDate.ofEpochDay((dtDate.getDate() / 1000) / 60 / 60 / 24)
                    ), true
                )
            }
        }

        return true
    }

    override fun getDataType(): DataType {
        return DataType.ROWSCOLUMN
    }
    //endregion

    //region GnLanguageChange Interface
    override fun onLanguageChange() {

        // The local currentMonth shadows the property, hence this.currentMonth on the next line.
        // Both months are captured before the state edit.
        val beforeMonth = CalendarDay.from(currentMonth.date.minusMonths(1))
        val currentMonth = CalendarDay.from(this.currentMonth.date)

        currentLocale = Locale(ObrolioLauncherApplication.getLocaleTag())
        // Only locale and first day of week are reapplied. The bounds and decorators set in
        // createView stay as they are.
        state().edit()
            .setFirstDayOfWeek(DayOfWeek.valueOf(firstDayOfWeekValue.value().uppercase(Locale.getDefault())))
            .commit()

        setCurrentDate(beforeMonth)
        setCurrentDate(currentMonth) // Refreshes the calendar view so the new first day of week is applied immediately after language change
    }
    //endregion

    override fun setEnabled(state: Boolean) {
        // Disabled state is carried by the decorators, which call setDaysDisabled on the days they
        // match. invalidateDecorators reruns them so the change shows at once.
        currentDayDecorator.isDayDisabled(!state)
        currentMonthDayDecorator.isDayDisabled(!state)
        weekendDecorator.isDayDisabled(!state)
        invalidateDecorators()
    }
}
