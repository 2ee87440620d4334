/*
 * Keeps one shared thread pool for the whole process and hands it out, so blocking work never runs
 * on the caller's thread.
 */
package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs blocking work (probes, file writes) off the UI thread. */
public class BackgroundExecutor {

    /**
     * A cached pool starts a new thread whenever none is idle, so tasks never queue behind each
     * other; its threads come from ApkUtils' factory under the name background.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(
            ApkUtils.newNamedThreadFactory("background", true));

    public static Executor getExecutor() {
        return EXECUTOR;
    }
}
