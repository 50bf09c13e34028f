/*
 * No site is started in this test, so MainActivity's sign-in at creation fails. Besides building
 * the Files, Queue and Stats tabs, the activity must therefore start SettingsActivity as its next
 * activity.
 */
package download.cryply.xfsuploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsThreeTabsAndOpensSettingsWhenSignInFails() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		TabHost tabHost = (TabHost) activity.findViewById(R.id.tabhost);
		for (String tab : new String[] { "Files", "Queue", "Stats" })
			assertNotNull(tab, shadowOf(tabHost).getSpecByTag(tab));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), next.getComponent()
				.getClassName());
	}
}
