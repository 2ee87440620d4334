/*
 * Holds one installed app as a list row shows it: its icon, label, package name and whether the
 * row is picked.
 */
package unnamed;

import android.graphics.drawable.Drawable;

/** An app of the launcher, as a list shows it. */
public class AppEntry {
    public boolean selected;
    public Drawable icon;
    public CharSequence label;
    public String packageName;
}
