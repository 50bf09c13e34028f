/* Stand-in for androidx.test monitor (not served by Maven Central): only what Robolectric calls. */
package androidx.test.runner.intent;

public final class IntentStubberRegistry {
	private static IntentStubber instance;

	public static boolean isLoaded() {
		return instance != null;
	}

	public static IntentStubber getInstance() {
		return instance;
	}
}
