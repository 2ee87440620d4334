/*
 * Reads one saved string from the preference store; null when nothing is saved.
 */
package unnamed;

/** The name this device was given for the node list, when it was given one. */
public class DeviceIdProvider {

    public static String getCustomName() {
        return PreferenceStore.getInstance().getString(StringDecoder.decode("", ""), null);
    }
}
