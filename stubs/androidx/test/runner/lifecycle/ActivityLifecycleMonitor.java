/* Stand-in for androidx.test monitor (not served by Maven Central): only what Robolectric calls. */
package androidx.test.runner.lifecycle;

/**
 * Empty, unlike androidx.test, which declares stage and callback methods.
 */
public interface ActivityLifecycleMonitor {
}
