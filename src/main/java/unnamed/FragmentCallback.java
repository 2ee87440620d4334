/*
 * A one-method callback through which a fragment asks its holder to remove it.
 */
package unnamed;

import com.drarobex.main.fragment.BaseFragment;

/** Whatever holds a fragment and takes it away when the fragment asks. */
public interface FragmentCallback {
    void removeFragment(BaseFragment fragment);
}
