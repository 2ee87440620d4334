/*
 * One-value enum naming the range picker's mode.
 */
package unnamed;

/** What a date range dialog picks: DATE picks whole days. */
public enum DateRangeType {
    DATE
}
