/*
 * Plain settings object for a date range picker, filled by the caller before the dialog is built.
 */
package unnamed;

/**
 * A date range dialog's settings: the range shown first (minTime to maxTime), the outer times
 * the wheels reach (startTime and endTime, either way round), the style and the listener.
 */
public class DateConfig {
    public DateRangeListener listener;
    public TimeHolder minTime;
    public TimeHolder maxTime;
    public TimeHolder startTime;
    public TimeHolder endTime;
    public DateRangeType type;
}
