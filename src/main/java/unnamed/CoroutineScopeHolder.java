/*
 * Requires implementers to provide one no-argument accessor, getCoroutineContext.
 */
package unnamed;

public interface CoroutineScopeHolder {
    no getCoroutineContext();
}
