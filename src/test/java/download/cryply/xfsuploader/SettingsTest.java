/*
 * A refused sign-in opens settings; entering the right login there and going back must sign in and
 * load the root files.
 */
package download.cryply.xfsuploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends SiteTest {

	@Test
	public void loginSavedInSettingsSignsInAndLoadsTheFiles() {
		start("alice", "wrong");
		// Drains the settings screen started by the failed sign-in, so the next lookup returns the
		// one that the menu opens.
		Screen.opened(main, SettingsActivity.class);
		Screen.menu(main, R.id.settings);
		SettingsActivity settings = Screen.opened(main, SettingsActivity.class);
		assertEquals("localhost", settings.findPreference("category_title").getTitle());

		Screen.settings(main, settings, "alice", "secret");
		assertTrue(settings.isFinishing());
		assertTrue(files(), files().startsWith("0: [ ] | docs\n1: [ ] | readme.txt"));
	}
}
