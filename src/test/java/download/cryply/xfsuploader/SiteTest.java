/*
 * Base class for tests that need a running site. Before each test it seeds a temporary folder with
 * the login's files and starts XfsSite on the app's own site URL; after each test it stops the
 * site. start saves a login and builds MainActivity. The helpers create device files, queue them,
 * and read the queue database, the start button's label and the Files list's dump.
 */
package download.cryply.xfsuploader;

import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import xfs.XfsSite;

/** Starts the site stand-in with alice's files (docs/a.txt, docs/b.txt, readme.txt) and the app signed in. */
public abstract class SiteTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	protected XfsSite site;
	protected String siteUrl;
	protected ActivityController<MainActivity> controller;
	protected MainActivity main;

	/** The HTTP client's warnings that a reply was left unread and its connection still allocated. */
	protected final ArrayList<String> unreleased = new ArrayList<String>();
	private final Logger http = Logger.getLogger("org.apache.http");
	/**
	 * Collects into unreleased only the messages that contain "still allocated"; flush and close
	 * have nothing to do.
	 */
	private final Handler leaks = new Handler() {
		public void publish(LogRecord record) {
			if (record.getMessage().contains("still allocated"))
				unreleased.add(record.getMessage());
		}

		public void flush() {
		}

		public void close() {
		}
	};

	@Before
	public void startSite() throws Exception {
		// Attached before anything connects, so warnings from the whole test are caught.
		http.addHandler(leaks);
		File seed = temp.newFolder("seed");
		new File(seed, "docs").mkdir();
		Files.writeString(new File(seed, "docs/a.txt").toPath(), "alpha");
		Files.writeString(new File(seed, "docs/b.txt").toPath(), "beta");
		Files.writeString(new File(seed, "readme.txt").toPath(), "hello");
		// The site listens on the same URL the app reads from its resources, so the app reaches it
		// with no extra setup.
		siteUrl = RuntimeEnvironment.getApplication().getString(R.string.site);
		// The account spec joins the login, the password and the seed folder with colons.
		site = new XfsSite(siteUrl, "alice:secret:" + seed);
	}

	@After
	public void stopSite() {
		// The logger is shared by the whole process, so a handler left attached would add later
		// tests' warnings to this test's list.
		http.removeHandler(leaks);
		site.stop();
	}

	protected MainActivity start(String login, String password) {
		Screen.saveLogin(login, password);
		// The login was saved first because the activity signs in as it is set up; idle then runs
		// the sign-in's posted results.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		Screen.idle();
		return main;
	}

	/**
	 * Null until deviceFiles runs.
	 */
	protected File music;

	/** Puts a.mp3 (5 bytes) and b.mp3 (bytes of b) in the device's music folder. */
	protected void deviceFiles(byte[] b) throws Exception {
		music = new File(Environment.getExternalStorageDirectory(), "music");
		music.mkdirs();
		Files.writeString(new File(music, "a.mp3").toPath(), "aaaaa");
		Files.write(new File(music, "b.mp3").toPath(), b);
	}

	/** Menu Add to queue, then both files of the music folder in the file dialog. */
	protected void addMusic() {
		Screen.menu(main, R.id.addtoqueue);
		FileDialog dialog = Screen.opened(main, FileDialog.class);
		assertTrue(Screen.open(dialog, "music"));
		Screen.selectAll(main, dialog);
	}

	protected ArrayList<QueueItem> queue() {
		QueueDataSource db = new QueueDataSource(main);
		db.open();
		return db.getQueue();
	}

	protected String startButton() {
		return ((Button) main.findViewById(R.id.start_button)).getText().toString();
	}

	protected String files() {
		return Screen.show(Screen.list(main, R.id.list2));
	}
}
