/*
 * Tracks which proxy node the app uses, working from a region catalogue that comes from a server
 * response or the preference cache. requestNodeList posts a request, and onNodesResponse parses
 * the reply into regionMap. pickNodes then collects every node and hands them to
 * TaskExecutor.pingNodes, whose results go to applyNodeList; there the nodes are sorted by
 * latency, bestNode is chosen, everything is persisted and event 1001 is broadcast. selectNodeName
 * picks a node from networkType, regionId, config and blockedNodes and records it as currentNode
 * and selectedNode. getProxyAddress parses that node's address into a cached socket address, and
 * resetState drops the cache so the next lookup selects again. checkNodeAsync runs a direct probe
 * and a proxy probe in the background; when both fail, it pings the nodes again, logs an analytics
 * event and may fetch a fresh list.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.feilun.main.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.drarobex.main.LchaService;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NodeManager {

    /**
     * Maps an Integer region id to its RegionInfo. The map is static and is replaced as a whole by
     * onNodesResponse and loadFromCache, so a reader gets either the old map or the new one, never
     * a half-built one.
     */
    public static ConcurrentHashMap regionMap = new ConcurrentHashMap();
    /**
     * Holds a copy of each region's metadata, without nodes, for regions that have at least one
     * node of type 4. parseRegionArray rebuilds it from scratch on every call.
     */
    public static ConcurrentHashMap fallbackRegionMap = new ConcurrentHashMap();
    /**
     * Shared instance created lazily by getInstance.
     */
    public static NodeManager instance;
    /**
     * First usable node from the last latency sort in applyNodeList; null when selectNode found
     * none.
     */
    public volatile ProxyNode bestNode;
    /**
     * Cached result of getProxyAddress; resetState clears it so the next call runs selectNodeName
     * again.
     */
    public volatile InetSocketAddress proxyAddress;
    /**
     * Cached string form used by getProxyAddressString, cleared together with proxyAddress.
     */
    public volatile String proxyAddressString;
    /**
     * Node chosen by the most recent selectNodeName; getCurrentRegionId checks it first.
     */
    public volatile ProxyNode currentNode;
    /**
     * ProxyNode list in ascending latency after applyNodeList, or in stored order when restored by
     * loadNodeCache.
     */
    public volatile List nodeList;
    /**
     * Value 1 means automatic, per isModeAuto; persisted by setMode and restored in loadFromCache
     * with default 1.
     */
    public int mode = 1;
    /**
     * Zero means no fixed region; any other value restricts node choice to that region.
     */
    public int regionId = 0;
    /**
     * Restored in the constructor with default 0; selectNodeName has special paths for 1 and 2.
     */
    public int networkType = 0;
    /**
     * Comes from DeviceIdProvider, or from the server response when that is blank.
     */
    public String customName = null;
    /**
     * Result of the DomainFilter lookup for customName. When it is not blank, nodes whose region
     * desc equals it are skipped during automatic choice.
     */
    public String config = null;
    public boolean enabled = false;

    /**
     * Last chosen node; persisted on selection and rebuilt from its string form in loadFromCache.
     */
    public ProxyNode selectedNode;
    /**
     * Addresses to skip when choosing a node. It is never assigned in this class, so every check
     * guards against null; it is cleared after a region list parses.
     */
    public CopyOnWriteArrayList blockedNodes;

    /**
     * Set to true once applyNodeList has finished at least once.
     */
    public boolean loaded = false;

    /**
     * Names of nodes with a check in flight. It is guarded by synchronizing on the list itself, so
     * each name has at most one checkAndReport running at a time.
     */
    public ArrayList pendingTests = new ArrayList();

    public NodeManager() {
        // Restores the stored network type, defaulting to 0.
        networkType = PreferenceStore.getInstance().getInt(StringDecoder.decode("", ""), 0);
    }

    /**
     * Locks on the class only while the instance is still null, so concurrent first calls end up
     * sharing one object.
     */
    public static NodeManager getInstance() {
        if (instance == null) {
            synchronized (NodeManager.class) {
                if (instance == null) {
                    instance = new NodeManager();
                }
            }
        }
        return instance;
    }

    /**
     * Despite its name, returns true only when traffic already goes through a proxy or VPN. That
     * means JVM proxy properties are set, the legacy VPN network reports connected, or, on API 23
     * and later, the active network has VPN transport with internet capability.
     */
    public static boolean hasNetwork(Context context) {
        if (isSystemProxySet()) return true;

        ConnectivityManager cm =
                context.getSystemService(ConnectivityManager.class);
        // Legacy per-type lookup; a null result just falls through to the capability check.
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_VPN);
        if (info != null && info.isConnected()) return true;
        // getActiveNetwork and getNetworkCapabilities need API 23, so older devices return false
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        return false;
    }

    /**
     * Probes a decoded host with no address. It returns true when that host cannot be reached on
     * port 443 within one second, and throws IOException when it can be reached.
     */
    public static Boolean checkDirect() throws IOException {
        return probeSocket(StringDecoder.decode("", ""), null);
    }

    /**
     * Parses the first node's address with the same rules as getProxyAddress; the list must not be
     * empty, because get(0) runs first.
     */
    public static void probeFirstNode(List<ProxyNode> nodeList) {
        ProxyNode first = nodeList.get(0);
        InetSocketAddress testAddr = null;
        // When the address contains the decoded marker, the host is the text between the first
        // occurrences of the two decoded delimiters, and the port is everything after the last
        // delimiter.
        if (first.address.contains(StringDecoder.decode("", ""))) {
            String host = first.address.substring(
                    first.address.indexOf(StringDecoder.decode("", "")) + 1,
                    first.address.indexOf(StringDecoder.decode("", "")));
            String strPort = first.address.substring(first.address.lastIndexOf(StringDecoder.decode("", "")) + 1);
            testAddr = new InetSocketAddress(host, Integer.parseInt(strPort));
        } else {
            // Otherwise the address is split on a delimiter: the first part without its first
            // character is the host, and the second part is the port.
            String[] parts = first.address.split(StringDecoder.decode("", ""));
            testAddr = new InetSocketAddress(parts[0].substring(1), Integer.parseInt(parts[1]));
        }
        // The debug override replaces the parsed target with overrideHost on port 45777.
        if (DebugFlags.overrideProxy) {
            testAddr = new InetSocketAddress(DebugFlags.overrideHost, 45777);
        }
    }

    /**
     * Orders nodes by ascending latency; latencies 3 and 5 give -1, equal latencies give 0.
     * Because Arrays.sort on objects is stable, ties keep their input order.
     */
    public static int compareNodes(ProxyNode lhs, ProxyNode rhs) {
        if (lhs.latency < rhs.latency) {
            return -1;
        } else if (lhs.latency > rhs.latency) {
            return 1;
        }
        return 0;
    }

    // Without a host: succeeds when the address accepts a connection.
    // With a host: succeeds only when that host cannot be reached.
    public static boolean probeSocket(String host, InetSocketAddress address)
            throws IOException {
        Socket socket = new Socket();
        try {
            // Binding creates the socket's descriptor before VpnService.protect is called, so the
            // probe travels over the underlying network instead of through the app's own tunnel.
            socket.bind(new InetSocketAddress(0));
            if (AppContext.vpnService != null) {
                AppContext.vpnService.protect(socket);
            }
            if (ApkUtils.isBlank(host)) {
                // Waits up to 5000 ms; a refused or timed-out connect throws out of the method,
                // and the caller sees that as a failed probe.
                socket.connect(address, 5000);
            } else {
                try {
                    // Waits only 1000 ms on port 443; any failure to connect counts as success for
                    // this mode.
                    socket.connect(new InetSocketAddress(host, 443), 1000);
                } catch (Throwable t) {
                    t.printStackTrace();
                    return true;
                }
                // Reaching this line means the host answered, which is reported as a failure.
                throw new IOException();
            }

            return true;
        } finally {
            // Runs on every exit path, including the early return and thrown exceptions.
            socket.close();
        }
    }

    /**
     * Reads the proxy host and port properties and returns true only when the host is not empty
     * and the port parses to a non-zero value. A port that is not numeric makes Integer.parseInt
     * throw NumberFormatException.
     */
    public static boolean isSystemProxySet() {
        String host = System.getProperty(StringDecoder.decode("", ""));
        String port = System.getProperty(StringDecoder.decode("", ""));
        int portNumber = TextUtils.isEmpty(port) ? 0 : Integer.parseInt(port);
        return !TextUtils.isEmpty(host) && portNumber != 0;
    }

    /**
     * Id 0, and an id missing from regionMap, both fall back to the region_america string.
     */
    public String getCurrentRegionTitle() {
        int id = getCurrentRegionId();
        if (id == 0) {
            return AppContext.getString(R.string.region_america);
        } else {
            RegionInfo region = (RegionInfo) regionMap.get(id);
            if (region != null) {
                return region.name;
            } else {
                return AppContext.getString(R.string.region_america);
            }
        }
    }


    /**
     * Unlike getCurrentRegionTitle, id 0 and unknown ids both return the region_auto string.
     */
    public String getRegionTitle(int id) {
        if (id == 0) {
            return AppContext.getString(R.string.region_auto);
        } else {
            RegionInfo region = (RegionInfo) regionMap.get(id);
            if (region != null) {
                return region.name;
            } else {
                return AppContext.getString(R.string.region_auto);
            }
        }
    }


    /**
     * A fixed regionId always wins. Otherwise it tries currentNode, then selectedNode when
     * networkType is non-zero, then bestNode, then selectedNode, then DEFAULT_REGION. Example:
     * regionId 0, no currentNode, networkType 0 and a bestNode in region 5 gives 5.
     */
    public int getCurrentRegionId() {
        if (regionId == 0) {
            if (currentNode != null) {
                return currentNode.regionId;
            }
            if (getNetworkType() != 0) {
                if (selectedNode != null) {
                    return selectedNode.regionId;
                }
            }
            if (bestNode != null) {
                return bestNode.regionId;
            }
            if (selectedNode != null)
                return selectedNode.regionId;
            return RegionConstants.DEFAULT_REGION;
        } else {
            return regionId;
        }
    }

    /**
     * Scans nodeList for the first node in region id. With ping false, the first match decides the
     * result; with ping true, only type-4 nodes count and other matches are skipped. Latency is
     * divided by 2,000,000, so 300,000,000 gives 150, and Long.MAX_VALUE gives -1.
     */
    public long getPingTime(int id, boolean ping) {
        if (nodeList == null) return -1;

        for (int i = 0, len = nodeList.size(); i < len; i++) {
            ProxyNode node = (ProxyNode) nodeList.get(i);
            if (node.regionId == id) {

                if (!ping) {
                    return node.latency != Long.MAX_VALUE ? node.latency / 2000000L : -1;
                } else if (node.type == 4) {
                    return node.latency != Long.MAX_VALUE ? node.latency / 2000000L : -1;
                }
            }
        }

        return -1;
    }

    /**
     * Returns the region ids sorted ascending, or an empty array when no regions are loaded.
     */
    public Integer[] getRegionIds() {
        Set<Integer> ids = regionMap.keySet();
        if (ids != null && ids.size() > 0) {
            Integer[] array = ids.toArray(new Integer[ids.size()]);
            Arrays.sort(array);
            return array;
        }

        return new Integer[0];
    }

    public synchronized int getRegionId() {
        return regionId;
    }

    public boolean hasFallbackRegions() {
        return fallbackRegionMap != null && fallbackRegionMap.size() > 0;
    }

    /**
     * Calling selectNodeName here can change currentNode and selectedNode, write preferences and
     * fire event 1007.
     */
    public synchronized boolean hasAddress() {
        return proxyAddress != null || !ApkUtils.isBlank(selectNodeName());
    }

    /**
     * Exact string match against the blocked addresses.
     */
    public boolean isBlocked(String node) {
        return blockedNodes != null && blockedNodes.size() > 0 && blockedNodes.contains(node);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public synchronized boolean isModeAuto() {
        return mode == 1;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Returns false when there is no selectedNode or a fixed region differs from it. It returns
     * true when there is no list yet. Otherwise the list entry with the same address decides,
     * valid unless its latency is Long.MAX_VALUE; an address not found in the list gives false.
     */
    public boolean isCurrentNodeValid() {
        if (selectedNode != null) {
            if (regionId != 0 && regionId != selectedNode.regionId) {
                return false;
            }
            if (nodeList == null) {
                return true;
            } else {
                //check node ping invalid
                for (int i = 0, len = nodeList.size(); i < len; i++) {
                    ProxyNode node = (ProxyNode) nodeList.get(i);
                    if (node.address.equals(selectedNode.address)) {
                        return node.latency != Long.MAX_VALUE;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Only reports IPv6 when the debug flag allows it. getProxyAddress may select a node as a side
     * effect.
     */
    public boolean isUsingIpv6() {
        if (!DebugFlags.ipv6Enabled) {
            return false;
        }
        InetSocketAddress addr = getProxyAddress();
        return (addr != null && addr.getAddress() instanceof Inet6Address);
    }

    /**
     * True when the current proxy address accepts a TCP connection within five seconds; otherwise
     * probeSocket throws.
     */
    public final Boolean probeProxy() throws IOException {
        return probeSocket(null, getProxyAddress());
    }

    /**
     * invokeAny returns the result of the first task that finishes without throwing, and both
     * tasks can only return true. So direct stays false only when the decoded host answered and
     * the proxy did not connect, or when the wait was interrupted.
     */
    public final void checkAndReport(String node) {
        List<Callable<Boolean>> tasks = new ArrayList<Callable<Boolean>>();
        tasks.add(() -> checkDirect());
        tasks.add(() -> probeProxy());
        ExecutorService exec = Executors.newCachedThreadPool();
        boolean direct = false;
        try {
            direct = exec.invokeAny(tasks);
        } catch (InterruptedException | ExecutionException e) {
        } finally {
            // shutdown stops new work without waiting; invokeAny has already cancelled any task
            // still running.
            exec.shutdown();
        }

        // Skipped when NetworkUtil reports -1, the same value that makes pickNodes stop early.
        if (!direct && NetworkUtil.getNetworkType(AppContext.getContext()) != -1) {
            // Pings the catalogue again so a faster node can replace the failing one.
            pickNodes();

            Bundle params = new Bundle();
            params.putString(StringDecoder.decode("", ""), selectNodeName());
            params.putString(StringDecoder.decode("", ""), ApiClient.getInstance().getUserId() + "");
            FirebaseAnalytics.getInstance(AppContext.getContext())
                    .logEvent(StringDecoder.decode("", ""), params);

            // Fetches a new list only when the last request is more than 600,000 Clock.now units
            // old (10 × 60 × 1000).
            if (Clock.now() - lastRequestTime > 10 * 60 * 1000L) {
                requestNodes();
            }
        }
        // Removed in every case so a later checkNodeAsync for the same name can run again.
        synchronized (pendingTests) {
            pendingTests.remove(node);
        }
    }

    /**
     * Runnable form of refresh, usable wherever a task object is needed.
     */
    public Runnable refreshTask = () -> refresh();

    public final void refresh() {
        requestNodes();
    }

    /**
     * Both the failure and the success status clear requestTask so requestNodeList can post again.
     * Any other status leaves it set, and requestNodeList keeps returning early.
     */
    public final void onNodesResponse(RequestCallback callback, HttpClient request, int status, Object data) {
        if (status == HttpClient.STATUS_FAILED) {
            requestTask = null;
            if (callback != null)
                callback.onFailure(2, AppContext.getAppResources().getString(R.string.connect_fail));
            return;
        } else if (status == HttpClient.STATUS_SUCCESS) {
            requestTask = null;
            try {
                JSONObject response = new JSONObject((String) data);
                // A status field of 1 means success; any other value reports login_activity_fail
                // to the callback.
                if (response.optInt(StringDecoder.decode("", "")) == 1) {
                    JSONObject body = response.optJSONObject(StringDecoder.decode("", ""));
                    // The device-supplied name takes priority; the response field is used only
                    // when it is blank.
                    this.customName = DeviceIdProvider.getCustomName();
                    if (ApkUtils.isBlank(customName)){
                        this.customName = body.optString(StringDecoder.decode("", ""));
                    }
                    if (!TextUtils.isEmpty(customName)) {
                        this.config = DomainFilter.getInstance().lookup(this.customName);
                    }

                    // parse regions
                    JSONArray regions = body.optJSONArray(StringDecoder.decode("", ""));
                    try {
                        // Parses into a new map before touching state, so a parse failure keeps
                        // the previous regionMap and reports parser_fail.
                        ConcurrentHashMap regionMap = parseRegionArray(regions);
                        // Blocked addresses are forgotten only once a new region list has parsed.
                        if (blockedNodes != null && !blockedNodes.isEmpty()) {
                            blockedNodes.clear();
                        }
                        // Stores the raw region JSON so loadFromCache can rebuild regionMap on the
                        // next start.
                        PreferenceStore.getInstance().putString(StringDecoder.decode("", ""), regions.toString());
                        NodeManager.regionMap = regionMap;
                        // Starts latency tests over the new nodes; onSuccess is called after
                        // pickNodes returns.
                        pickNodes();
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } catch (Throwable t) {
                        if (callback != null) {
                            callback.onFailure(2, AppContext.getAppResources().getString(R.string.parser_fail));
                        }
                        t.printStackTrace();
                    }
                } else if (callback != null) {
                    callback.onFailure(2, AppContext.getAppResources().getString(R.string.login_activity_fail));
                }
            } catch (Throwable e) {
                if (callback != null) {
                    callback.onFailure(2, AppContext.getAppResources().getString(R.string.parser_fail));
                }
                e.printStackTrace();
            }
        }
    }

    /**
     * Sorts a copy of the ping results and asks selectNode for the best node, which also fills
     * params for analytics. On success it persists and swaps in the new list; otherwise it prunes
     * the old list and selects again from it. In both cases it then clears the cached address,
     * logs the event, marks loaded and broadcasts 1001.
     */
    public final void applyNodeList(List nodeList) {
        ProxyNode nodes[] = new ProxyNode[nodeList.size()];
        nodeList.toArray(nodes);
        Arrays.sort(nodes, (lhs, rhs) -> compareNodes(lhs, rhs));
        List newNodeList = new ArrayList<>(Arrays.asList(nodes));
        Bundle params = new Bundle();
        ProxyNode bestNode = selectNode(newNodeList, params, false);
        if (bestNode != null) {
            this.bestNode = bestNode;
            // The best node is stored under its key only in automatic region choice with
            // networkType 0.
            if (this.regionId == 0
                    && getNetworkType() == 0) {
                PreferenceStore.getInstance().putString(StringDecoder.decode("", ""), this.bestNode.toString());
            }
            // Each node is stored as its string form so loadNodeCache can rebuild it with the
            // ProxyNode(String) constructor.
            JSONArray array = new JSONArray();
            for (ProxyNode node : (List<ProxyNode>) newNodeList)
                array.put(node.toString());

            String nodeCache = array.toString();
            PreferenceStore.getInstance().putString(StringDecoder.decode("", ""), nodeCache);
            this.nodeList = newNodeList;
        } else {
            //remove invalid regionId
            if (this.nodeList != null) {
                // Drops nodes whose region has vanished or no longer lists their address. After a
                // removal, i steps back and len is refreshed: removing index 2 of 5 sets i to 1,
                // the loop moves on to 2, and len becomes 4.
                for (int i = 0, len = this.nodeList.size(); i < len; i++) {
                    ProxyNode node = (ProxyNode) this.nodeList.get(i);
                    RegionInfo regionInfo = (RegionInfo) regionMap.get(node.regionId);
                    if (regionInfo == null || regionInfo.nodes.stream().noneMatch(n -> n.address.equals(node.address))) {
                        this.nodeList.remove(i);
                        i--;
                        len = this.nodeList.size();
                    }
                }
            }

            // Uses a separate Bundle, so params still hold whatever the first selectNode wrote,
            // which can describe a node that was rejected as too slow.
            this.bestNode = this.nodeList != null ? selectNode(this.nodeList, new Bundle(), false) : null;
        }
        // Clears the cached address so the next getProxyAddress chooses from the updated list.
        resetState();
        FirebaseAnalytics.getInstance(AppContext.getContext()).logEvent(StringDecoder.decode("", ""), params);
        loaded = true;
        AppContext.notifyEvent(1001);
    }

    /**
     * Restores nodeList from its stored string array. Malformed JSON is caught and leaves nodeList
     * unchanged, with no event fired.
     */
    public void loadNodeCache() {
        String data = PreferenceStore.getInstance().getString(StringDecoder.decode("", ""), null);
        if (!ApkUtils.isBlank(data)) {
            ArrayList<ProxyNode> nodes = new ArrayList<ProxyNode>();
            try {
                JSONArray array = new JSONArray(data);
                for (int i = 0; i < array.length(); i++) {
                    ProxyNode node = new ProxyNode(array.getString(i));
                    nodes.add(node);
                }
                this.nodeList = nodes;
                resetState();
                AppContext.notifyEvent(1001);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Restores state in this order: enabled, regions, regionId, selectedNode, mode, and the node
     * list last. If the stored regions fail to parse, the previous regionMap is kept.
     */
    public void loadFromCache() {
        resetState();
        enabled = PreferenceStore.getInstance().getBoolean(StringDecoder.decode("", ""), false);

        String data = PreferenceStore.getInstance().getString(StringDecoder.decode("", ""), null);
        if (data != null) {
            try {
                regionMap = parseRegions(data);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        regionId = PreferenceStore.getInstance().getInt(StringDecoder.decode("", ""), 0);
        data = PreferenceStore.getInstance().getString(StringDecoder.decode("", ""), "");
        if (!TextUtils.isEmpty(data)) {
            selectedNode = new ProxyNode(data);
        }
        mode = PreferenceStore.getInstance().getInt(StringDecoder.decode("", ""), 1);
        loadNodeCache();
    }

    public ConcurrentHashMap parseRegions(String data) throws JSONException {
        JSONArray regions = new JSONArray(data);
        return parseRegionArray(regions);
    }

    /**
     * Builds a new region map and, as a side effect, replaces the static fallbackRegionMap; an
     * empty or null array leaves both empty. A repeated region id reuses its RegionInfo: the later
     * metadata overwrites the earlier, and the nodes are appended.
     */
    public ConcurrentHashMap parseRegionArray(JSONArray regions) throws JSONException {
        ConcurrentHashMap regionMap = new ConcurrentHashMap();
        fallbackRegionMap = new ConcurrentHashMap();

        if (regions == null || regions.length() == 0) return regionMap;
        for (int i = 0; i < regions.length(); i++) {
            JSONObject regionObj = regions.optJSONObject(i);
            int id = regionObj.optInt(StringDecoder.decode("", ""));
            String name = regionObj.optString(StringDecoder.decode("", ""));
            String flag = regionObj.optString(StringDecoder.decode("", ""));
            String code = regionObj.optString(StringDecoder.decode("", ""));
            String desc = regionObj.optString(StringDecoder.decode("", ""));
            RegionInfo region = (RegionInfo) regionMap.get(id);
            if (region == null) {
                region = new RegionInfo();
                regionMap.put(id, region);
            }
            region.name = name;
            region.id = id;
            region.flag = flag;
            region.code = code;
            region.desc = desc;

            JSONArray allNodes = regionObj.optJSONArray(StringDecoder.decode("", ""));
            // A region with no nodes is still registered with its metadata.
            if (allNodes == null || allNodes.length() == 0) continue;
            for (int j = 0; j < allNodes.length(); j++) {
                ProxyNode node = new ProxyNode();
                JSONObject nodeObj = allNodes.getJSONObject(j);
                // A missing time field reads as 0.
                int time = nodeObj.optInt(StringDecoder.decode("",""));

                String url = nodeObj.optString(StringDecoder.decode("",""));
                // For addresses without the decoded marker, a host that is not already an IP is
                // resolved through HostResolver during the parse. String.replace then swaps every
                // occurrence of the host text for the IP.
                if (!url.contains(StringDecoder.decode("",""))) {
                    String[] parts = url.split(StringDecoder.decode("",""));
                    String host = parts[0].substring(1);
                    if (!ApkUtils.isBlank(host) && !HostResolver.isIpAddress(host)) {
                        String ip = HostResolver.resolve(host);
                        if (!ApkUtils.isBlank(ip)) {
                            url = url.replace(host, ip);
                        }
                    }
                }
                // The type defaults to 1. The first type-4 node of a region adds a node-less copy
                // of that region's metadata to fallbackRegionMap.
                int networkType = nodeObj.optInt(StringDecoder.decode("",""), 1);
                if (networkType == 4 && fallbackRegionMap.get(id) == null) {
                    RegionInfo fallbackInfo = new RegionInfo();
                    fallbackInfo.name = name;
                    fallbackInfo.id = id;
                    fallbackInfo.flag = flag;
                    fallbackInfo.code = code;
                    fallbackInfo.desc = desc;

                    fallbackRegionMap.put(id, fallbackInfo);
                }
                node.regionId = id;
                node.address = url;
                node.time = time;
                node.type = networkType;
                region.nodes.add(node);
            }

        }
        return regionMap;
    }

    public void requestNodes() {
        requestNodeList(null);
    }

    /**
     * Holds the same monitor as getProxyAddress, so a lookup never sees the cache half cleared; it
     * also clears ChannelScheduler.
     */
    public synchronized void resetState() {
        ChannelScheduler.getInstance().clear();
        proxyAddressString = null;
        proxyAddress = null;
        currentNode = null;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Persists the mode and drops the cached address so the next lookup uses the new mode.
     */
    public synchronized void setMode(int mode) {
        this.mode = mode;
        resetState();
        PreferenceStore.getInstance().putInt(StringDecoder.decode("", ""), mode);
    }

    /**
     * Does not call resetState, so a cached proxyAddress stays in use until something else resets
     * it.
     */
    public void setNetworkType(int type) {
        networkType = type;
        PreferenceStore.getInstance().putInt(StringDecoder.decode("", ""), type);
    }

    /**
     * Persists the region and drops the cached selection so the new region takes effect on the
     * next lookup.
     */
    public synchronized void setRegionId(int id) {
        regionId = id;
        PreferenceStore.getInstance().putInt(StringDecoder.decode("", ""), id);
        resetState();
    }

    /**
     * Each early exit still fires 1001. It stops when there are no regions, when NetworkUtil
     * reports -1, or when a VPN or proxy is present while AppContext is not connected. Every node
     * from every region is collected, including hidden and blocked ones, because filtering happens
     * later in selectNode.
     */
    public void pickNodes() {
        if (regionMap.isEmpty()) {
            AppContext.notifyEvent(1001);
            return;
        }
        if (NetworkUtil.getNetworkType(AppContext.getContext()) == -1) {
            AppContext.notifyEvent(1001);
            return;
        }
        if (NodeManager.hasNetwork(AppContext.getContext()) && !AppContext.isConnected()) {
            AppContext.notifyEvent(1001);
            return;
        }

        // Sets LchaService.networkState only while it is -1: to 1 when NetworkUtil reports type 3,
        // and to 2 otherwise.
        if (LchaService.networkState == -1) {
            if (NetworkUtil.getNetworkType(AppContext.getContext()) == 3) {
                LchaService.networkState = 1;
            } else {
                LchaService.networkState = 2;
            }
        }

        ArrayList<ProxyNode> nodes = new ArrayList<ProxyNode>();
        for (Object key : regionMap.keySet()) {
            for (ProxyNode node : ((RegionInfo) regionMap.get(key)).nodes) {
                nodes.add(node);
            }
        }

        if (nodes.size() == 0) {
            AppContext.notifyEvent(1001);
            return;
        }

        // The ping results arrive at applyNodeList.
        TaskExecutor.pingNodes(nodes, nodeList -> applyNodeList(nodeList));
    }

    public synchronized void reset() {
        resetState();
    }

    /**
     * Compares against a decoded constant; a null config gives false.
     */
    public boolean isCustom() {
        return StringDecoder.decode("","").equals(config);
    }

    /**
     * Does nothing without a connection, a VPN service, a network or a node name. A name already
     * in pendingTests is not queued a second time.
     */
    public void checkNodeAsync(String node) {
        if (!AppContext.isConnected() || AppContext.vpnService == null
                || NetworkUtil.getNetworkType(AppContext.getContext()) == -1 || node == null) {
            return;
        }

        synchronized (pendingTests) {
            if (pendingTests.contains(node)) {
                return;
            } else {
                pendingTests.add(node);
            }
        }

        BackgroundExecutor.getExecutor().execute(() -> checkAndReport(node));
    }

    public String getCustomName() {
        return customName;
    }

    public String getConfig() {
        return config;
    }

    /**
     * Returns a decoded default for id 0, for an unknown region, and for a region with a blank
     * code.
     */
    public String getRegionCode() {
        int id = getCurrentRegionId();
        if (id == 0) {
            return StringDecoder.decode("","");
        } else {
            RegionInfo region = (RegionInfo) regionMap.get(id);

            return region != null && !ApkUtils.isBlank(region.code)
                    ? region.code : StringDecoder.decode("","");
        }
    }

    /**
     * Starts probeFirstNode in the background, then returns the first node that is not in a
     * config-excluded region, not blocked and not in HIDDEN_REGION. Tracking fields are written
     * before the latency check. Without allowSlow, a first eligible node above 1,000,000,000 gives
     * null without trying later nodes; on a sorted list those are no faster. Example: latency
     * 800,000,000 is returned with a snapshot value of 800.
     */
    public final ProxyNode selectNode(List nodeList, Bundle track, boolean allowSlow) {
        BackgroundExecutor.getExecutor().execute(() -> probeFirstNode(nodeList));
        for (int i = 0; i < nodeList.size(); i++) {
            ProxyNode temp = (ProxyNode) nodeList.get(i);
            // Because && binds tighter than ||, the config test is one clause, while the blocked
            // and hidden tests each skip the node on their own.
            if (!ApkUtils.isBlank(config) && regionMap.get(temp.regionId) != null && config.equals(((RegionInfo) regionMap.get(temp.regionId)).desc)
                    || isBlocked(temp.address) || temp.regionId == RegionConstants.HIDDEN_REGION) {
                continue;
            }

            track.putString(StringDecoder.decode("",""), getRegionTitle(temp.regionId));
            track.putString(StringDecoder.decode("",""), temp.address);
            if (!ApkUtils.isBlank(getCustomName())) {
                String snapshot = temp.address + StringDecoder.decode("","") + getCustomName() + StringDecoder.decode("","")
                        + temp.latency / 1000000L;
                track.putString(StringDecoder.decode("",""), snapshot);
                track.putString(StringDecoder.decode("",""),
                        getCustomName());
            } else {
                track.putString(StringDecoder.decode("",""), temp.address + StringDecoder.decode("","") + temp.latency / 1000000L);
            }

            if (!allowSlow && temp.latency > 1000000000L) {
                return null;
            }
            return temp;
        }
        return null;
    }

    /**
     * Returns the fallback region ids sorted ascending, or an empty array when there are none.
     */
    public Integer[] getFallbackRegionIds() {
        if (!hasFallbackRegions()) {
            return new Integer[0];
        }
        Set<Integer> ids = fallbackRegionMap.keySet();
        if (ids != null && ids.size() > 0) {
            Integer[] array = ids.toArray(new Integer[ids.size()]);
            Arrays.sort(array);

            return array;
        }

        return new Integer[0];
    }

    /**
     * With networkType 1, it keeps selectedNode if it is still valid, else tries
     * getValidCurrentNode; with type 2, it uses only getValidCurrentNode. After that it scans
     * nodeList, and when there is no list it falls back to selectedNode and then to the region
     * map. Every new pick updates currentNode and selectedNode, persists the node and fires 1007.
     * Keeping an already valid selectedNode updates only currentNode; returning the unblocked
     * selectedNode when there is no list changes nothing.
     */
    public String selectNodeName() {

        if (getNetworkType() == 1) {
            if (isCurrentNodeValid()) {
                currentNode = selectedNode;
                return selectedNode.address;
            }
            ProxyNode node = getValidCurrentNode();
            if (node != null) {
                currentNode = node;
                PreferenceStore.getInstance().putString(StringDecoder.decode("",""), currentNode.toString());
                selectedNode = node;
                AppContext.notifyEvent(1007);
                return node.address;
            }
        } else if (getNetworkType() == 2) {
            ProxyNode node = getValidCurrentNode();
            if (node != null) {
                currentNode = node;
                PreferenceStore.getInstance().putString(StringDecoder.decode("",""), currentNode.toString());
                selectedNode = node;
                AppContext.notifyEvent(1007);
                return node.address;
            }
        }

        if (nodeList != null && nodeList.size() > 0) {
            for (int i = 0, size = nodeList.size(); i < size; i++) {
                ProxyNode temp = (ProxyNode) nodeList.get(i);
                // With no fixed region, it takes the first node outside HIDDEN_REGION whose region
                // is not excluded by config. With a fixed region, only nodes of that region
                // qualify. Blocked addresses are skipped either way.
                if (regionId == 0
                        && RegionConstants.HIDDEN_REGION != temp.regionId
                        && (ApkUtils.isBlank(config)
                        || regionMap.get(temp.regionId) == null || !config.equals(((RegionInfo) regionMap.get(temp.regionId)).desc))) {
                    if (blockedNodes != null && blockedNodes.size() > 0
                            && blockedNodes.contains(temp.address)) {
                        continue;
                    }

                    currentNode = temp;
                    PreferenceStore.getInstance().putString(StringDecoder.decode("",""), currentNode.toString());
                    selectedNode = temp;
                    AppContext.notifyEvent(1007);
                    return temp.address;
                } else if (regionId == temp.regionId) {
                    if (blockedNodes != null && blockedNodes.size() > 0
                            && blockedNodes.contains(temp.address)) {
                        continue;
                    }
                    currentNode = temp;
                    PreferenceStore.getInstance().putString(StringDecoder.decode("",""), currentNode.toString());
                    selectedNode = temp;
                    AppContext.notifyEvent(1007);
                    return temp.address;
                }
            }

            // A list that exists but has no match gives null; the region map is not consulted.
            return null;
        } else if (selectedNode != null && !isBlocked(selectedNode.address)) {
            return selectedNode.address;
        } else {
            if (regionMap == null || regionMap.size() == 0) {
                return null;
            }
            // Without a fixed region, it uses CUSTOM_REGION when isCustom is true, otherwise
            // DEFAULT_REGION.
            int idx = regionId;
            if (idx == 0) {
                idx = isCustom() ? RegionConstants.CUSTOM_REGION : RegionConstants.DEFAULT_REGION;
            }
            RegionInfo region = (RegionInfo) regionMap.get(idx);
            if (region != null && region.nodes.size() > 0) {
                for (int i = 0, size = region.nodes.size(); i < size; i++) {
                    ProxyNode node = region.nodes.get(i);
                    if (!isBlocked(node.address)) {
                        currentNode = node;
                        PreferenceStore.getInstance().putString(StringDecoder.decode("",""), currentNode.toString());
                        selectedNode = node;
                        AppContext.notifyEvent(1007);
                        return node.address;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Not null while a request is in flight; onNodesResponse sets it back to null.
     */
    public HttpRequest requestTask;
    /**
     * Clock.now at the last post; checkAndReport compares against it.
     */
    public long lastRequestTime = 0;

    /**
     * Allows at most one request in flight. When the user is not logged in, nothing is sent and
     * the callback is never called. The timestamp is recorded as soon as the request is posted,
     * whatever its outcome.
     */
    public void requestNodeList(RequestCallback callback) {
        if (requestTask != null) {
            return;
        }

        if (!ApiClient.getInstance().isLoggedIn()) {
            return;
        }
        requestTask = new HttpRequest();
        requestTask.setCallback((HttpClient request, int status, Object data) -> onNodesResponse(callback, request, status, data))
                .post(RequestParams.getNodeListUrl(),
                        RequestParams.build(new ArrayMap<String, String>()));
        lastRequestTime = Clock.now();
    }

    /**
     * Unlike isCurrentNodeValid, this matches by region id, not by address. It returns the first
     * list node of selectedNode's region, the fastest one when the list is sorted, unless its
     * latency is Long.MAX_VALUE. It returns selectedNode itself when there is no list, and null
     * when the region is missing or differs from a fixed regionId.
     */
    public ProxyNode getValidCurrentNode() {
        if (selectedNode != null) {
            if (regionId != 0 && regionId != selectedNode.regionId) {
                return null;
            }

            if (nodeList == null) {
                return selectedNode;
            } else {
                //check node ping invalid
                for (int i = 0, len = nodeList.size(); i < len; i++) {
                    ProxyNode node = (ProxyNode) nodeList.get(i);
                    if (node.regionId == selectedNode.regionId) {
                        return node.latency != Long.MAX_VALUE ? node : null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Selects and parses lazily, with the same delimiter rules as probeFirstNode, and caches the
     * result until resetState. A blank selection returns null and caches nothing, so the next call
     * tries again. A port that is not numeric throws NumberFormatException.
     */
    public synchronized InetSocketAddress getProxyAddress() {
        if (proxyAddress == null) {
            String address = selectNodeName();
            if (ApkUtils.isBlank(address)) {
                return null;
            }
            if (address.contains(StringDecoder.decode("",""))) {
                String host = address.substring(
                        address.indexOf(StringDecoder.decode("","")) + 1,
                        address.indexOf(StringDecoder.decode("","")));
                String strPort = address.substring(address.lastIndexOf(StringDecoder.decode("", "")) + 1);
                proxyAddress = new InetSocketAddress(host, Integer.parseInt(strPort));
            } else {
                String[] parts = address.split(StringDecoder.decode("",""));
                proxyAddress = new InetSocketAddress(parts[0].substring(1), Integer.parseInt(parts[1]));
            }

            // The debug override is applied after parsing and replaces the cached value with
            // overrideHost on port 45777.
            if (DebugFlags.overrideProxy) {
                proxyAddress = new InetSocketAddress(DebugFlags.overrideHost, 45777);
            }
        }
        return proxyAddress;
    }

    public String getCurrentRegionFlag() {
        return getRegionFlag(getCurrentRegionId());
    }


    /**
     * Expands the stored flag through AppContext.toFullUrl; an unknown region gives an empty
     * string.
     */
    public String getRegionFlag(int id) {
        RegionInfo region = (RegionInfo) regionMap.get(id);
        if (region != null) {
            return AppContext.toFullUrl(region.flag);
        } else {
            return "";
        }
    }

    public int getNetworkType() {
        return networkType;
    }

    /**
     * Calls toString directly on getProxyAddress's result, so a proxy address must be resolvable
     * when this is first called; the string is then cached until resetState.
     */
    public synchronized String getProxyAddressString() {
        if (proxyAddressString == null) {
            proxyAddressString = getProxyAddress().toString();
        }
        return proxyAddressString;
    }

}
