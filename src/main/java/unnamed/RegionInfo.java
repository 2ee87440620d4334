/*
 * Region fields plus its nodes in a CopyOnWriteArrayList, so readers can iterate while another
 * thread changes the list.
 */
package unnamed;

import java.util.concurrent.CopyOnWriteArrayList;

/** A region of the node list and its nodes. */
public class RegionInfo {
    public int id;
    public String name;
    public String flag;
    public String code;
    public String desc;
    public CopyOnWriteArrayList<ProxyNode> nodes = new CopyOnWriteArrayList<>();
}
