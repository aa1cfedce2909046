/*
 * Stand-in for com.prolificinteractive:material-calendarview 2.x (MaterialCalendarView), which no
 * registry here serves (JitPack only; 1.4.3 on Maven Central has another API). It carries just the
 * members GnCalendar calls: it shows one month (header with arrows and title, weekday row, a 6x7
 * grid of days), lets days be picked in the selection modes NONE/SINGLE/MULTIPLE/RANGE, honours a
 * minimum and maximum date and the first day of the week, and applies DayViewDecorators (text
 * spans, selection drawables, disabled days) to the day views.
 */
package com.prolificinteractive.materialcalendarview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;
import org.threeten.bp.format.TextStyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MaterialCalendarView extends LinearLayout {

    public static final int SELECTION_MODE_NONE = 0;
    public static final int SELECTION_MODE_SINGLE = 1;
    public static final int SELECTION_MODE_MULTIPLE = 2;
    public static final int SELECTION_MODE_RANGE = 3;

    public static final int SHOW_OTHER_MONTHS = 1;
    public static final int SHOW_OUT_OF_RANGE = 2;
    public static final int SHOW_DECORATED_DISABLED = 4;
    public static final int SHOW_DEFAULTS = SHOW_DECORATED_DISABLED;

    /** Background and text colour of the weekday row, shared by every calendar. */
    public static int weekDayBackgroundColor = Color.TRANSPARENT;
    public static int weekDayTextColor = Color.GRAY;

    private static final int ROWS = 6;
    private static final int COLUMNS = 7;

    private final TextView monthTitle;
    private final ImageView leftArrow;
    private final ImageView rightArrow;
    private final LinearLayout weekDayRow;
    private final CheckedTextView[][] dayViews = new CheckedTextView[ROWS][COLUMNS];
    private final CalendarDay[][] shownDays = new CalendarDay[ROWS][COLUMNS];

    private final List<DayViewDecorator> decorators = new ArrayList<>();
    private final List<CalendarDay> selectedDates = new ArrayList<>();
    private OnDateSelectedListener onDateSelectedListener;
    private OnRangeSelectedListener onRangeSelectedListener;

    private State state = new State(DayOfWeek.MONDAY, null, null);
    private CalendarDay currentMonth = CalendarDay.from(LocalDate.now().withDayOfMonth(1));
    private Locale currentLocale = Locale.getDefault();
    private int selectionColor = Color.GRAY;
    private int selectionMode = SELECTION_MODE_SINGLE;
    private int showOtherDates = SHOW_DEFAULTS;

    public MaterialCalendarView(Context context) {
        this(context, null);
    }

    public MaterialCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        leftArrow = new ImageView(context);
        leftArrow.setImageResource(android.R.drawable.ic_media_previous);
        leftArrow.setOnClickListener(v -> goToMonth(currentMonth.getDate().minusMonths(1)));
        monthTitle = new TextView(context);
        monthTitle.setGravity(Gravity.CENTER);
        rightArrow = new ImageView(context);
        rightArrow.setImageResource(android.R.drawable.ic_media_next);
        rightArrow.setOnClickListener(v -> goToMonth(currentMonth.getDate().plusMonths(1)));
        header.addView(leftArrow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        header.addView(monthTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        header.addView(rightArrow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        weekDayRow = new LinearLayout(context);
        weekDayRow.setOrientation(HORIZONTAL);
        for (int c = 0; c < COLUMNS; c++) {
            TextView label = new TextView(context);
            label.setGravity(Gravity.CENTER);
            weekDayRow.addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        addView(weekDayRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        for (int r = 0; r < ROWS; r++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(HORIZONTAL);
            for (int c = 0; c < COLUMNS; c++) {
                final int rr = r, cc = c;
                CheckedTextView day = new CheckedTextView(context);
                day.setGravity(Gravity.CENTER);
                day.setOnClickListener(v -> onDayClicked(shownDays[rr][cc]));
                dayViews[r][c] = day;
                row.addView(day, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            }
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        render();
    }

    // ---- appearance -------------------------------------------------------------------------

    public TextView getMonthTitle() {
        return monthTitle;
    }

    public ImageView getLeftArrow() {
        return leftArrow;
    }

    public ImageView getRightArrow() {
        return rightArrow;
    }

    public int getSelectionColor() {
        return selectionColor;
    }

    public void setSelectionColor(int color) {
        this.selectionColor = color;
        render();
    }

    public int getShowOtherDates() {
        return showOtherDates;
    }

    public void setShowOtherDates(int showOtherDates) {
        this.showOtherDates = showOtherDates;
        render();
    }

    public Locale getCurrentLocale() {
        return currentLocale;
    }

    public void setCurrentLocale(Locale locale) {
        this.currentLocale = locale == null ? Locale.getDefault() : locale;
        render();
    }

    public void addDecorators(DayViewDecorator... decorators) {
        this.decorators.addAll(Arrays.asList(decorators));
        render();
    }

    public void invalidateDecorators() {
        render();
    }

    // ---- state ------------------------------------------------------------------------------

    public State state() {
        return state;
    }

    public CalendarDay getCurrentMonth() {
        return currentMonth;
    }

    public void setCurrentDate(CalendarDay day) {
        if (day != null)
            goToMonth(day.getDate());
    }

    // ---- selection --------------------------------------------------------------------------

    public int getSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(int mode) {
        if (mode < SELECTION_MODE_NONE || mode > SELECTION_MODE_RANGE)
            mode = SELECTION_MODE_SINGLE;
        if (mode != selectionMode) {
            selectionMode = mode;
            if (mode == SELECTION_MODE_NONE)
                selectedDates.clear();
            else if (mode == SELECTION_MODE_SINGLE && selectedDates.size() > 1)
                selectedDates.subList(0, selectedDates.size() - 1).clear();
            render();
        }
    }

    public void setOnDateChangedListener(OnDateSelectedListener listener) {
        this.onDateSelectedListener = listener;
    }

    public void setOnRangeSelectedListener(OnRangeSelectedListener listener) {
        this.onRangeSelectedListener = listener;
    }

    /** The picked days in the order they were picked. */
    public List<CalendarDay> getSelectedDates() {
        return Collections.unmodifiableList(new ArrayList<>(selectedDates));
    }

    public void clearSelection() {
        selectedDates.clear();
        render();
    }

    /** Selects or deselects a day without calling the listeners. */
    public void setDateSelected(CalendarDay day, boolean selected) {
        if (day == null)
            return;
        if (selected) {
            if (selectionMode == SELECTION_MODE_SINGLE)
                selectedDates.clear();
            if (!selectedDates.contains(day))
                selectedDates.add(day);
        } else {
            selectedDates.remove(day);
        }
        render();
    }

    private void onDayClicked(CalendarDay day) {
        if (day == null || !isEnabled() || !isInRange(day) || isDecoratedDisabled(day))
            return;
        switch (selectionMode) {
            case SELECTION_MODE_SINGLE:
                selectedDates.clear();
                selectedDates.add(day);
                render();
                if (onDateSelectedListener != null)
                    onDateSelectedListener.onDateSelected(this, day, true);
                break;
            case SELECTION_MODE_MULTIPLE: {
                boolean selected = !selectedDates.contains(day);
                if (selected)
                    selectedDates.add(day);
                else
                    selectedDates.remove(day);
                render();
                if (onDateSelectedListener != null)
                    onDateSelectedListener.onDateSelected(this, day, selected);
                break;
            }
            case SELECTION_MODE_RANGE:
                if (selectedDates.size() == 1 && !selectedDates.get(0).equals(day)) {
                    CalendarDay first = selectedDates.get(0);
                    LocalDate from = first.isBefore(day) ? first.getDate() : day.getDate();
                    LocalDate to = first.isBefore(day) ? day.getDate() : first.getDate();
                    selectedDates.clear();
                    for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1))
                        selectedDates.add(CalendarDay.from(d));
                    render();
                    if (onRangeSelectedListener != null)
                        onRangeSelectedListener.onRangeSelected(this, getSelectedDates());
                } else {
                    selectedDates.clear();
                    selectedDates.add(day);
                    render();
                    if (onDateSelectedListener != null)
                        onDateSelectedListener.onDateSelected(this, day, true);
                }
                break;
            default:
                break;
        }
    }

    // ---- drawing ----------------------------------------------------------------------------

    private void goToMonth(LocalDate date) {
        LocalDate month = date.withDayOfMonth(1);
        if (state.minDate != null && month.isBefore(state.minDate.getDate().withDayOfMonth(1)))
            return;
        if (state.maxDate != null && month.isAfter(state.maxDate.getDate().withDayOfMonth(1)))
            return;
        currentMonth = CalendarDay.from(month);
        render();
    }

    private boolean isInRange(CalendarDay day) {
        return (state.minDate == null || !day.isBefore(state.minDate))
                && (state.maxDate == null || !day.isAfter(state.maxDate));
    }

    private boolean isDecoratedDisabled(CalendarDay day) {
        DayViewFacade facade = facadeFor(day);
        return facade.daysDisabled;
    }

    private DayViewFacade facadeFor(CalendarDay day) {
        DayViewFacade facade = new DayViewFacade();
        for (DayViewDecorator decorator : decorators) {
            if (decorator.shouldDecorate(day))
                decorator.decorate(facade);
        }
        return facade;
    }

    private void render() {
        if (monthTitle == null)
            return;
        LocalDate first = currentMonth.getDate().withDayOfMonth(1);
        monthTitle.setText(first.getMonth().getDisplayName(TextStyle.FULL, currentLocale) + " " + first.getYear());

        DayOfWeek firstDay = state.firstDayOfWeek;
        weekDayRow.setBackgroundColor(weekDayBackgroundColor);
        for (int c = 0; c < COLUMNS; c++) {
            TextView label = (TextView) weekDayRow.getChildAt(c);
            label.setText(firstDay.plus(c).getDisplayName(TextStyle.SHORT, currentLocale));
            label.setTextColor(weekDayTextColor);
        }

        int offset = (first.getDayOfWeek().getValue() - firstDay.getValue() + 7) % 7;
        LocalDate cellDate = first.minusDays(offset);
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLUMNS; c++) {
                CalendarDay day = CalendarDay.from(cellDate);
                shownDays[r][c] = day;
                bindDay(dayViews[r][c], day, cellDate.getMonthValue() == first.getMonthValue());
                cellDate = cellDate.plusDays(1);
            }
        }
    }

    private void bindDay(CheckedTextView view, CalendarDay day, boolean inMonth) {
        DayViewFacade facade = facadeFor(day);
        boolean inRange = isInRange(day);
        boolean shown = (inMonth || (showOtherDates & SHOW_OTHER_MONTHS) != 0)
                && (inRange || (showOtherDates & SHOW_OUT_OF_RANGE) != 0)
                && (!facade.daysDisabled || (showOtherDates & SHOW_DECORATED_DISABLED) != 0 || inMonth);
        view.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);

        SpannableString text = new SpannableString(String.valueOf(day.getDay()));
        for (Object span : facade.spans)
            text.setSpan(span, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(text);

        boolean enabled = isEnabled() && inRange && inMonth && !facade.daysDisabled;
        view.setEnabled(enabled);
        view.setAlpha(inMonth && inRange ? 1f : 0.4f);
        view.setChecked(selectedDates.contains(day));

        Drawable background;
        if (facade.selectionDrawable != null) {
            background = facade.selectionDrawable;
        } else {
            StateListDrawable states = new StateListDrawable();
            ShapeDrawable circle = new ShapeDrawable(new OvalShape());
            circle.getPaint().setColor(selectionColor);
            states.addState(new int[]{android.R.attr.state_checked}, circle);
            background = states;
        }
        view.setBackground(background);
    }

    /** The calendar's settings, changed through edit()...commit(). */
    public class State {
        final DayOfWeek firstDayOfWeek;
        final CalendarDay minDate;
        final CalendarDay maxDate;

        State(DayOfWeek firstDayOfWeek, CalendarDay minDate, CalendarDay maxDate) {
            this.firstDayOfWeek = firstDayOfWeek;
            this.minDate = minDate;
            this.maxDate = maxDate;
        }

        public StateBuilder edit() {
            return new StateBuilder(this);
        }
    }

    public class StateBuilder {
        private DayOfWeek firstDayOfWeek;
        private CalendarDay minDate;
        private CalendarDay maxDate;

        StateBuilder(State from) {
            firstDayOfWeek = from.firstDayOfWeek;
            minDate = from.minDate;
            maxDate = from.maxDate;
        }

        public StateBuilder setFirstDayOfWeek(DayOfWeek day) {
            firstDayOfWeek = day;
            return this;
        }

        public StateBuilder setMinimumDate(CalendarDay day) {
            minDate = day;
            return this;
        }

        public StateBuilder setMaximumDate(CalendarDay day) {
            maxDate = day;
            return this;
        }

        public void commit() {
            state = new State(firstDayOfWeek, minDate, maxDate);
            render();
        }
    }
}
