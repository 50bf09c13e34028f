/* Stand-in for androidx.test monitor (not served by Maven Central): only what Robolectric calls. */
package androidx.test.internal.runner.intent;

import android.content.Intent;
import androidx.test.runner.intent.IntentMonitor;

public final class IntentMonitorImpl implements IntentMonitor {
	/**
	 * Drops the intent, unlike androidx.test, which notifies registered callbacks.
	 */
	public void signalIntent(Intent intent) {
	}
}
