/*
 * Immutable description of one launcher icon choice: an id, icon and name resources, and a
 * ComponentName built from the context's package and the given class name, which the caller can
 * enable or disable to change the shown icon.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;

/** A launcher icon the app may wear: its icon, its name and the activity-alias that shows it. */
public class IconMaskItem {
    public final int id;
    public final int iconRes;
    public final int nameRes;
    public final ComponentName component;

    public IconMaskItem(Context context, int id, int iconRes, int nameRes, String componentClassName) {
        this.id = id;
        this.iconRes = iconRes;
        this.nameRes = nameRes;
        this.component = new ComponentName(context, componentClassName);
    }
}
