/*
 * toString writes the fields as a five-element JSON array in fixed order, and the String
 * constructor reads them back in that order. getSocketAddress drops the address's first character
 * and parses the rest as host and port. latency starts at Long.MAX_VALUE, so an unmeasured node
 * compares as slowest.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;

import java.net.InetSocketAddress;
import java.net.URI;

/** One proxy server of a region: its address ("‹prefix›host:port"), measured latency (ns) and type. */
public class ProxyNode {
    public String address;
    public long latency = Long.MAX_VALUE;
    public int regionId;
    public int type;
    public int time;

    public ProxyNode() {
    }

    /** Reads what {@link #toString()} wrote. */
    public ProxyNode(String saved) {
        // A malformed string is logged and stops the reading where it failed: a three-element
        // array sets address, latency and regionId, and leaves type and time at 0.
        try {
            JSONArray fields = new JSONArray(saved);
            address = fields.getString(0);
            latency = fields.getLong(1);
            regionId = fields.getInt(2);
            type = fields.getInt(3);
            time = fields.getInt(4);
        } catch (JSONException e) {
            Logger.log(e);
        }
    }

    /** The host and port after the address's one-character prefix, or null when they can't be read. */
    public InetSocketAddress getSocketAddress() {
        try {
            // The leading "//" makes URI read the rest as an authority: "xhost:443" gives host
            // "host" and port 443; no port gives -1 and so null, and a null address or bad syntax
            // throws into the catch below.
            URI uri = URI.create("//" + address.substring(1));
            return uri.getHost() == null || uri.getPort() < 0 ? null
                    : InetSocketAddress.createUnresolved(uri.getHost(), uri.getPort());
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return new JSONArray().put(address).put(latency).put(regionId).put(type).put(time).toString();
    }
}
