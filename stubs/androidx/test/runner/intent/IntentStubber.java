/* Stand-in for androidx.test monitor (not served by Maven Central): only what Robolectric calls. */
package androidx.test.runner.intent;

import android.app.Instrumentation;
import android.content.Intent;

public interface IntentStubber {
	Instrumentation.ActivityResult getActivityResultForIntent(Intent intent);
}
