/* Stand-in for androidx.test monitor (not served by Maven Central): only what Robolectric calls. */
package androidx.test.internal.runner.lifecycle;

import android.app.Application;
import androidx.test.runner.lifecycle.ApplicationLifecycleMonitor;
import androidx.test.runner.lifecycle.ApplicationStage;

public final class ApplicationLifecycleMonitorImpl implements ApplicationLifecycleMonitor {
	/**
	 * Empty here; androidx.test notifies application lifecycle callbacks.
	 */
	public void signalLifecycleChange(Application app, ApplicationStage stage) {
	}
}
