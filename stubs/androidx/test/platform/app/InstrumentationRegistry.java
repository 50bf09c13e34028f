/* Stand-in for androidx.test monitor (not served by Maven Central): only what Robolectric calls. */
package androidx.test.platform.app;

import android.app.Instrumentation;
import android.os.Bundle;

public final class InstrumentationRegistry {
	private static Instrumentation instrumentation;
	private static Bundle arguments;

	/**
	 * Only stores; androidx.test also offers getInstrumentation and getArguments.
	 */
	public static void registerInstance(Instrumentation instance, Bundle args) {
		instrumentation = instance;
		arguments = args;
	}
}
