/*
 * Measures each proxy node's TCP connect time in parallel and hands the whole list to a callback.
 * pingNodes moves the work onto the shared background executor and starts one thread per node,
 * which stores ping's result in node.latency. It joins every thread before calling the callback
 * with the same list, so the latency fields are set by the time the callback reads them.
 */
package unnamed;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** Measures the nodes' latency: the time a TCP connection to each takes, in nanoseconds. */
public class TaskExecutor {

    public static final int TIMEOUT_MS = 2000;

    public interface PingCallback {
        void onPinged(List nodes);
    }

    /** Pings every node on background threads, then hands the list on; an unreachable node keeps Long.MAX_VALUE. */
    public static void pingNodes(ArrayList<ProxyNode> nodes, PingCallback callback) {
        BackgroundExecutor.getExecutor().execute(() -> {
            List<Thread> threads = new ArrayList<>();
            for (ProxyNode node : nodes) {
                // Each thread writes only its own node's field, and the join below makes that
                // write visible to the thread running the callback.
                Thread thread = new Thread(() -> node.latency = ping(node));
                thread.start();
                threads.add(thread);
            }
            for (Thread thread : threads) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            callback.onPinged(nodes);
        });
    }

    public static long ping(ProxyNode node) {
        InetSocketAddress target = node.getSocketAddress();
        if (target == null) {
            return Long.MAX_VALUE;
        }
        try (Socket socket = new Socket()) {
            if (AppContext.vpnService != null) {
                AppContext.vpnService.protect(socket);
            }
            // The clock starts before the address is rebuilt on the next line, so any name lookup
            // done by that constructor counts toward the latency.
            long start = System.nanoTime();
            socket.connect(new InetSocketAddress(target.getHostString(), target.getPort()), TIMEOUT_MS);
            return System.nanoTime() - start;
        } catch (Exception e) {
            // A timeout, a refused connection or any other failure gives Long.MAX_VALUE, which is
            // above every real measurement.
            return Long.MAX_VALUE;
        }
    }
}
