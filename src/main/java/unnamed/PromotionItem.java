/*
 * Mutable data holder with public fields and no behaviour; callers fill and read them directly.
 */
package unnamed;

/** One row of the promotion income list, as the promotion data answer lists it. */
public class PromotionItem {
    public int id;
    public String name;
    public int type;
    public int amount;
    public int count;
    public boolean enabled;
    public String remark;
    public int status;
    public long time;
}
