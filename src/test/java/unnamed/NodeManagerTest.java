/*
 * Tests the NodeManager singleton: asking for the node list only when logged in, reporting
 * failures, parsing regions and loading them from the cache, pinging nodes through TaskExecutor,
 * and how applyNodeList picks a best node or falls back to the list of the round before.
 * NodeManager.regionMap is static and is filled directly by several tests, so freshState() resets
 * the shared state before each one. Network tests wait on latches because requests and pings
 * finish on other threads.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import com.feilun.main.R;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class NodeManagerTest {

    /**
     * A raw HttpServer is used where the test must see the request method and path.
     */
    private HttpServer server;

    @Before
    public void freshState() throws Exception {
        TestSupport.reset();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static void logIn() throws Exception {
        ApiClient.getInstance().saveUser(new JSONObject().put("", "token"));
    }

    private static ProxyNode node(String address, int regionId) {
        ProxyNode node = new ProxyNode();
        node.address = address;
        node.regionId = regionId;
        return node;
    }

    @Test
    public void requestNodeListPostsToTheNodeListUrlWhenLoggedIn() throws Exception {
        AtomicReference<String> method = new AtomicReference<>();
        CountDownLatch received = new CountDownLatch(1);
        // Listens on the fixed port that NodeManager's requests reach in these tests.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        server.createContext("/", exchange -> {
            method.set(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, 0);
            exchange.close();
            received.countDown();
        });
        server.start();

        // A null callback is accepted.
        NodeManager.getInstance().requestNodeList(null);
        // Without a user nothing is sent, so the latch still stands at 1.
        assertEquals(1, received.getCount()); // not logged in: nothing is asked
        logIn();
        NodeManager.getInstance().requestNodeList(null);
        assertTrue(received.await(5, TimeUnit.SECONDS));
        // The list is fetched with POST on the root path.
        assertEquals("POST /", method.get());
    }

    @Test
    public void aServerThatCannotBeReachedFailsTheCallback() throws Exception {
        logIn();
        CountDownLatch failed = new CountDownLatch(1);
        AtomicReference<String> message = new AtomicReference<>();
        NodeManager.getInstance().requestNodeList(new RequestCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int code, String text) {
                message.set(code + " " + text);
                failed.countDown();
            }
        });
        // The long wait leaves room for the connection attempt to fail.
        assertTrue(failed.await(20, TimeUnit.SECONDS));
        // A connection failure is reported as code 2 with the connect_fail text.
        assertEquals("2 " + AppContext.getString(R.string.connect_fail), message.get());
        assertEquals(null, NodeManager.getInstance().requestTask); // a new request may go
    }

    @Test
    public void regionsAreParsedAndLoadedFromTheCache() throws Exception {
        // Every field has the hidden key "", so one value stands for all of a region's fields.
        JSONArray regions = new JSONArray().put(new JSONObject().put("", new JSONArray()
                .put(new JSONObject().put("", "x127.0.0.1:5555"))));
        // The result map is keyed by number, and this single region lands under key 0.
        ConcurrentHashMap parsed = NodeManager.getInstance().parseRegionArray(regions);
        RegionInfo region = (RegionInfo) parsed.get(0);
        assertEquals(1, region.nodes.size());
        assertEquals("x127.0.0.1:5555", region.nodes.get(0).address);
        // The node keeps its address as given and gets type 1.
        assertEquals(1, region.nodes.get(0).type);

        PreferenceStore.getInstance().putString("", regions.toString());
        // Loading from the cache fills the static regionMap, not just a returned map.
        NodeManager.getInstance().loadFromCache();
        assertEquals(1, NodeManager.regionMap.size());
        assertEquals("x127.0.0.1:5555", ((RegionInfo) NodeManager.regionMap.get(0)).nodes.get(0).address);
    }

    @Test
    public void pingsMeasureLoopbackLatencyAndTheBestNodeIsKept() throws Exception {
        try (ServerSocket open = new ServerSocket(0); ServerSocket closed = new ServerSocket(0)) {
            // Closing the second socket leaves a port with nothing listening, so that ping fails.
            int closedPort = closed.getLocalPort();
            closed.close();
            ArrayList<ProxyNode> nodes = new ArrayList<>();
            nodes.add(node("x127.0.0.1:" + closedPort, 1));
            nodes.add(node("x127.0.0.1:" + open.getLocalPort(), 1));
            CountDownLatch done = new CountDownLatch(1);
            AtomicReference<List> pinged = new AtomicReference<>();
            TaskExecutor.pingNodes(nodes, list -> {
                pinged.set(list);
                done.countDown();
            });
            assertTrue(done.await(10, TimeUnit.SECONDS));
            // A node that cannot be reached keeps Long.MAX_VALUE as its latency.
            assertEquals(Long.MAX_VALUE, nodes.get(0).latency);
            assertTrue(nodes.get(1).latency < Long.MAX_VALUE);

            NodeManager manager = NodeManager.getInstance();
            manager.applyNodeList(pinged.get());
            // The one reachable node becomes the best node and heads the list.
            assertSame(nodes.get(1), manager.bestNode);
            assertSame(nodes.get(1), manager.nodeList.get(0));
            assertTrue(manager.isLoaded());
        }
    }

    @Test
    public void whenNoNodeAnswersInTimeTheNodesOfUnknownRegionsAreDropped() {
        NodeManager manager = NodeManager.getInstance();
        ProxyNode known = node("xknown:1", 1);
        RegionInfo region = new RegionInfo();
        region.nodes.add(node("xknown:1", 1));
        NodeManager.regionMap.put(1, region);
        // The round before held a node of region 1, which regionMap knows, and one of region 7,
        // which it does not.
        List previous = new ArrayList<>(List.of(known, node("xgone:1", 7)));
        manager.nodeList = previous;
        ProxyNode slow = node("xslow:1", 1);
        // 2,000,000,000 counts as too slow, so this round has no best node.
        slow.latency = 2_000_000_000L;
        manager.applyNodeList(new ArrayList<>(List.of(slow)));
        // With no best node the list falls back to the round before, keeping only regions found in
        // regionMap: region 7 is dropped and the slow node is not added.
        assertEquals(List.of(known), manager.nodeList);
    }

    @Test
    public void aRoundWithoutABestNodeDropsUnknownRegionsFromTheListOfTheRoundBefore() {
        NodeManager manager = NodeManager.getInstance();
        ProxyNode gone = node("xgone:1", 7);
        gone.latency = 5;
        manager.applyNodeList(new ArrayList<>(List.of(gone)));
        // The second round has no best node, and with region 7 absent from regionMap even the
        // first round's node is dropped, leaving an empty list.
        manager.applyNodeList(new ArrayList<>(List.of(node("xslow:1", 1))));
        assertEquals(List.of(), manager.nodeList);
    }

    @Test
    public void regionCodeIsTheCodeOfTheCurrentRegion() {
        RegionInfo region = new RegionInfo();
        region.code = "us";
        NodeManager.regionMap.put(3, region);
        NodeManager.getInstance().regionId = 3;
        assertEquals("us", NodeManager.getInstance().getRegionCode());
    }

    @Test
    public void anAnswerWithoutSuccessFailsTheCallback() throws Exception {
        // Stopped in finally because this server is not the field that tearDown stops.
        TestSupport.Server api = new TestSupport.Server("{}");
        try {
            logIn();
            CountDownLatch failed = new CountDownLatch(1);
            NodeManager.getInstance().requestNodeList(new RequestCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(int code, String text) {
                    failed.countDown();
                }
            });
            // An answer without success calls onFailure.
            assertTrue(failed.await(5, TimeUnit.SECONDS));
        } finally {
            api.stop();
        }
    }

    @Test
    public void selectNodeNameFollowsTheNetworkType() {
        NodeManager manager = NodeManager.getInstance();
        ProxyNode first = node("xfirst:1", 1);
        ProxyNode second = node("xsecond:1", 2);
        first.latency = 5;
        second.latency = 9;
        manager.nodeList = new ArrayList<>(List.of(first, second));

        manager.selectedNode = second;
        // Type 0 picks the first node of the list, the one with latency 5.
        manager.setNetworkType(0); // best: the first of the sorted list
        assertEquals("xfirst:1", manager.selectNodeName());

        manager.selectedNode = second;
        // Type 1 keeps the node chosen before.
        manager.setNetworkType(1); // last line: the node chosen before, while it answers
        assertEquals("xsecond:1", manager.selectNodeName());

        ProxyNode lastRegion = node("xother:1", 2);
        manager.selectedNode = lastRegion;
        // Type 2 picks a listed node of the earlier choice's region 2, so the unlisted node is
        // replaced.
        manager.setNetworkType(2); // last region: a node of the region chosen before
        assertEquals("xsecond:1", manager.selectNodeName());
        assertNotEquals(lastRegion, manager.currentNode);
        // Runs what selectNodeName posted to the main looper before the test ends.
        ShadowLooper.idleMainLooper();
    }
}
