/*
 * A Runnable that, while holding the shared AtomicReference's monitor, stores the result of
 * submitting the scope's current context to its executor, then calls notify on that reference even
 * if submission throws.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReference;

public final class BlockingRunner implements Runnable {
    public final AtomicReference result;
    public final CoroutineRunner scope;

    public BlockingRunner(CoroutineRunner r, AtomicReference atomicReference) {
        this.result = atomicReference;
        this.scope = r;
    }

    @Override
    public final void run() {
        AtomicReference it = this.result;
        synchronized (it) {
            try {
                this.result.set(this.scope.getExecutor().submit(this.scope.getContext().current(), r32.N));
            } finally {
                this.result.notify();
            }
        }
    }
}
