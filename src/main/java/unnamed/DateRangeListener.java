/*
 * A callback receiving the dialog and the chosen range as two millisecond times.
 */
package unnamed;

import com.drarobex.main.dataPickup.widget.DateScrollerDialog;

/** Hears the range picked in a {@link DateScrollerDialog}, in milliseconds. */
public interface DateRangeListener {
    void onDateSelected(DateScrollerDialog dialog, long start, long end);
}
