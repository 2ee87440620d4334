/*
 * Breaks a millisecond timestamp into year, month and day in the device's default time zone,
 * adding one to the month because Calendar counts months from 0.
 */
package unnamed;

import java.util.Calendar;

/** A moment split into its calendar fields (month 1 to 12). */
public class TimeHolder {
    public final int year;
    public final int month;
    public final int day;

    public TimeHolder(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);
    }
}
