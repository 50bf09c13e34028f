/* Stand-in for androidx.test monitor (not served by Maven Central): only what Robolectric calls. */
package androidx.test.runner.intent;

public final class IntentMonitorRegistry {
	private static IntentMonitor instance;

	/**
	 * No getInstance here, unlike androidx.test.
	 */
	public static void registerInstance(IntentMonitor monitor) {
		instance = monitor;
	}
}
