/*
 * setStatusBarVisible toggles FLAG_FULLSCREEN on the window; apply makes the bar transparent, lets
 * the layout reach under it and picks the icon shade.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;

/** The status bar: shown or hidden, and drawn over the content. */
public class StatusBarHelper {

    public static void setStatusBarVisible(Activity activity, boolean visible) {
        if (visible) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /** A transparent status bar over the content, with dark icons when dark is set. */
    public static void apply(Activity activity, boolean dark) {
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        // LAYOUT_FULLSCREEN draws content beneath the bar; LAYOUT_STABLE keeps the insets the same
        // whether the bar is shown or hidden.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (dark) {
            // LIGHT_STATUS_BAR gives dark icons, meant for a light background.
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        // Replaces every earlier system UI visibility flag on the decor view instead of adding to
        // them.
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }
}
