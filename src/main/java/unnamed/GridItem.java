/*
 * Plain holder of three resource ids for one grid cell.
 */
package unnamed;

/** A cell of a grid of services: its view id, icon and name. */
public class GridItem {
    public int viewId;
    public int iconRes;
    public int nameRes;

    public GridItem(int viewId, int iconRes, int nameRes) {
        this.viewId = viewId;
        this.iconRes = iconRes;
        this.nameRes = nameRes;
    }
}
