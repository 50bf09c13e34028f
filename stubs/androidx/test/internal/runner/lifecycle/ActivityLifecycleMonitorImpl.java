/* Stand-in for androidx.test monitor (not served by Maven Central): only what Robolectric calls. */
package androidx.test.internal.runner.lifecycle;

import android.app.Activity;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.Stage;

public final class ActivityLifecycleMonitorImpl implements ActivityLifecycleMonitor {
	/**
	 * Empty here; androidx.test records the stage and notifies callbacks.
	 */
	public void signalLifecycleChange(Stage stage, Activity activity) {
	}
}
