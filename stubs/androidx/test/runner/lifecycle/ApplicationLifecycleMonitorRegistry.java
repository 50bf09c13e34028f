/* Stand-in for androidx.test monitor (not served by Maven Central): only what Robolectric calls. */
package androidx.test.runner.lifecycle;

public final class ApplicationLifecycleMonitorRegistry {
	private static ApplicationLifecycleMonitor instance;

	/**
	 * No getInstance here, unlike androidx.test.
	 */
	public static void registerInstance(ApplicationLifecycleMonitor monitor) {
		instance = monitor;
	}
}
