/* Stand-in for androidx.test monitor (not served by Maven Central): only what Robolectric calls. */
package androidx.test.runner.lifecycle;

public final class ActivityLifecycleMonitorRegistry {
	private static ActivityLifecycleMonitor instance;

	/**
	 * No getInstance here, unlike androidx.test.
	 */
	public static void registerInstance(ActivityLifecycleMonitor monitor) {
		instance = monitor;
	}
}
