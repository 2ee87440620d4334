/*
 * Singleton that looks up one stored string per name in the preference store.
 */
package unnamed;

/** The configuration kept for a custom device name; its regions are left out of the choice. */
public class DomainFilter {

    private static final DomainFilter INSTANCE = new DomainFilter();

    public static DomainFilter getInstance() {
        return INSTANCE;
    }

    public String lookup(String name) {
        // The key is a fixed decoded prefix followed by the name; null when nothing is stored
        // under it.
        return PreferenceStore.getInstance().getString(StringDecoder.decode("", "") + name, null);
    }
}
