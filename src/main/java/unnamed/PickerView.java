/*
 * Finds two groups of three NumberPickers, start and end, in the given view. The year range spans
 * the years of the config's startTime and endTime, while the starting values come from minTime for
 * the start wheels and maxTime for the end wheels. Changing a year or month resets the day wheel
 * to that month's length, and the getters read the wheels' current values.
 */
package unnamed;

import android.view.View;
import android.widget.NumberPicker;

import com.feilun.main.R;

import java.util.Calendar;

/**
 * The wheels of a date range dialog: year, month and day of the start and of the end. They
 * open on the config's range and reach between its outer times. The DATE style picks whole
 * days, so the start's hour and minute are 0.
 */
public class PickerView {

    private final NumberPicker[] start;
    private final NumberPicker[] end;

    public PickerView(View view, DateConfig config) {
        // min and max keep the range valid when the start year is later than the end year.
        int firstYear = Math.min(config.startTime.year, config.endTime.year);
        int lastYear = Math.max(config.startTime.year, config.endTime.year);
        start = wheels(view, R.id.picker_start_year, R.id.picker_start_month, R.id.picker_start_day, firstYear, lastYear, config.minTime);
        end = wheels(view, R.id.picker_end_year, R.id.picker_end_month, R.id.picker_end_day, firstYear, lastYear, config.maxTime);
    }

    private static NumberPicker[] wheels(View view, int yearId, int monthId, int dayId, int firstYear, int lastYear, TimeHolder time) {
        NumberPicker[] wheels = {view.findViewById(yearId), view.findViewById(monthId), view.findViewById(dayId)};
        setRange(wheels[0], firstYear, lastYear, time.year);
        setRange(wheels[1], 1, 12, time.month);
        // One listener, shared by the year and month wheels, recomputes the day range after either
        // changes.
        NumberPicker.OnValueChangeListener fitDays = (picker, oldValue, newValue) -> fitDays(wheels);
        wheels[0].setOnValueChangedListener(fitDays);
        wheels[1].setOnValueChangedListener(fitDays);
        // Runs before the day is set so the day range already matches the starting month;
        // NumberPicker clamps a value outside its range, so day 31 in a 30-day month becomes 30.
        fitDays(wheels);
        wheels[2].setValue(time.day);
        return wheels;
    }

    private static void setRange(NumberPicker picker, int min, int max, int value) {
        picker.setMinValue(min);
        picker.setMaxValue(max);
        // min and max are set first because setValue clamps to the current range; a value outside
        // it lands at the nearer end.
        picker.setValue(value);
    }

    /** The day wheel reaches the last day of the chosen month. */
    private static void fitDays(NumberPicker[] wheels) {
        Calendar calendar = Calendar.getInstance();
        // clear drops the current time fields, so only the year, month and day 1 set below count.
        calendar.clear();
        // Calendar months start at 0 and the wheel's at 1, hence the minus one.
        calendar.set(wheels[0].getValue(), wheels[1].getValue() - 1, 1);
        wheels[2].setMinValue(1);
        // Example: February gives 29 in a leap year and 28 otherwise, April 30; a shrinking
        // maximum clamps a larger current day down.
        wheels[2].setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    public int getStartYear() {
        return start[0].getValue();
    }

    public int getStartMonth() {
        return start[1].getValue();
    }

    public int getStartDay() {
        return start[2].getValue();
    }

    public int getStartHour() {
        // Always 0, since the wheels pick whole days only.
        return 0;
    }

    public int getStartMinute() {
        return 0;
    }

    public int getEndYear() {
        return end[0].getValue();
    }

    public int getEndMonth() {
        return end[1].getValue();
    }

    public int getEndDay() {
        return end[2].getValue();
    }
}
