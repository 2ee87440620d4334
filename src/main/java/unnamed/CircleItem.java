/*
 * A plain immutable value holding up to four strings; the shorter constructors leave the missing
 * ones null.
 */
package unnamed;

/**
 * An entry of the circle's data: a carousel slide (icon and link), a class (name, icon, link) or
 * an app (name, icon, link, and its package name as the title).
 */
public class CircleItem {
    private final String name;
    private final String iconUrl;
    private final String link;
    private final String title;

    public CircleItem(String name, String iconUrl, String link, String title) {
        this.name = name;
        this.iconUrl = iconUrl;
        this.link = link;
        this.title = title;
    }

    /**
     * Leaves the title null, as for a class entry.
     */
    public CircleItem(String name, String iconUrl, String link) {
        this(name, iconUrl, link, null);
    }

    /**
     * Leaves both name and title null, as for a carousel slide.
     */
    public CircleItem(String iconUrl, String link) {
        this(null, iconUrl, link, null);
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getLink() {
        return link;
    }

    /** The package name of the app the entry stands for, or null. */
    public String getTitle() {
        return title;
    }
}
