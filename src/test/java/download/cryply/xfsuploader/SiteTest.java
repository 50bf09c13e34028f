package download.cryply.xfsuploader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import xfs.XfsSite;

/** Starts the site stand-in with alice's files (docs/a.txt, docs/b.txt, readme.txt) and the app signed in. */
public abstract class SiteTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	protected XfsSite site;
	protected String siteUrl;
	protected ActivityController<MainActivity> controller;
	protected MainActivity main;

	@Before
	public void startSite() throws Exception {
		File seed = temp.newFolder("seed");
		new File(seed, "docs").mkdir();
		Files.writeString(new File(seed, "docs/a.txt").toPath(), "alpha");
		Files.writeString(new File(seed, "docs/b.txt").toPath(), "beta");
		Files.writeString(new File(seed, "readme.txt").toPath(), "hello");
		siteUrl = RuntimeEnvironment.getApplication().getString(R.string.site);
		site = new XfsSite(siteUrl, "alice:secret:" + seed);
	}

	@After
	public void stopSite() {
		site.stop();
	}

	protected MainActivity start(String login, String password) {
		Screen.saveLogin(login, password);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		Screen.idle();
		return main;
	}

	protected String files() {
		return Screen.show(Screen.list(main, R.id.list2));
	}
}
