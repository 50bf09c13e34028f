/*
 * Runs real uploads from the queue to the site and checks the result on both sides. On the app
 * side it reads the queue database and list; on the site side it reads the folder listing that
 * another client of the same login sees, down to each file's downloaded bytes. upload presses the
 * start button and polls until the label returns to Start upload, which marks the end of the run.
 * After a stop, some tests reach the running AsyncTask through the activity's private task field
 * and wait for it to finish.
 */
package download.cryply.xfsuploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class UploadTest extends SiteTest {

	/**
	 * 7 * 1024 * 1024 + 100 = 7,340,132 bytes, so b.mp3 is far larger than the 5-byte a.mp3 when
	 * this array is used.
	 */
	private final byte[] big = new byte[7 * 1024 * 1024 + 100];

	/** Alice's files in docs, as the site lists them to another client of hers. */
	private ArrayList<MyFile> docsOnSite() {
		FileManagerAPI other = new FileManagerAPI(siteUrl);
		other.auth("alice", "secret");
		// getFiles(0) lists the root, whose first entry is docs; that entry's id then lists docs
		// itself.
		return other.getFiles(other.getFiles(0).get(0).id);
	}

	private byte[] download(String link) throws Exception {
		// Links are fetched with a plain URL stream, outside the app.
		try (InputStream in = new URL(link).openStream()) {
			return in.readAllBytes();
		}
	}

	private void upload() {
		main.findViewById(R.id.start_button).performClick();
		Screen.waitFor(() -> startButton().equals("Start upload"));
	}

	@Test
	public void uploadSendsChunksAndCompilesEachFileIntoItsFolder() throws Exception {
		// A fixed seed gives the same random content on every run.
		new Random(1).nextBytes(big);
		deviceFiles(big);
		start("alice", "secret");
		Screen.tap(Screen.list(main, R.id.list2), 0);
		addMusic();
		upload();

		assertEquals(0, queue().size());
		assertEquals(0, Screen.list(main, R.id.queue).getCount());
		ArrayList<MyFile> files = docsOnSite();
		// docs holds its two seeded files followed by the two uploads, so a.mp3 and b.mp3 sit at
		// rows 2 and 3.
		assertEquals(4, files.size());
		assertEquals("a.mp3", files.get(2).filename);
		assertEquals(5, files.get(2).filesize);
		assertEquals("aaaaa", new String(download(files.get(2).link)));
		assertEquals("b.mp3", files.get(3).filename);
		assertEquals(big.length, files.get(3).filesize);
		assertArrayEquals(big, download(files.get(3).link));

		TabHost tabs = (TabHost) main.findViewById(R.id.tabhost);
		tabs.setCurrentTab(2);
		assertEquals(2, tabs.getCurrentTab());
	}

	@Test
	public void failedUploadsStayInTheQueue() throws Exception {
		deviceFiles("bb".getBytes());
		start("alice", "secret");
		Screen.tap(Screen.list(main, R.id.list2), 0);
		addMusic();
		FileManagerAPI other = new FileManagerAPI(siteUrl);
		other.auth("alice", "secret");
		// Deleting docs after queueing makes both uploads into it fail, so the items stay queued;
		// with the site then stopped, the second run fails too and still leaves both.
		other.deleteFolder(other.getFiles(0).get(0).id);
		upload();
		assertEquals(2, queue().size());

		site.stop();
		upload();
		assertEquals(2, queue().size());
	}

	@Test
	public void stopUploadLeavesTheQueue() throws Exception {
		deviceFiles(big);
		start("alice", "secret");
		addMusic();
		main.findViewById(R.id.start_button).performClick();
		assertEquals("Stop upload", startButton());
		main.findViewById(R.id.start_button).performClick();
		assertEquals("Start upload", startButton());
		// After the stop, the task is awaited before the queue is read, so the count reflects the
		// finished run.
		MainActivity.UploadFileTask task = ReflectionHelpers.getField(main, "task");
		Screen.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(2, queue().size());
	}

	@Test
	public void missingFileIsSkippedAndTheNextUploads() throws Exception {
		deviceFiles("bb".getBytes());
		start("alice", "secret");
		addMusic();
		// a.mp3 is deleted after queueing, so it is skipped and stays queued, while b.mp3 uploads
		// to the root, the folder that was open when it was added.
		new File(music, "a.mp3").delete();
		upload();

		assertEquals(1, queue().size());
		assertEquals(music + "/a.mp3", queue().get(0).filepath);
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(0);
		assertTrue(files(), files().contains("2: [ ] | b.mp3"));
	}

	@Test
	public void statsShowBalanceSpaceAndDownloadsADay() throws Exception {
		start("alice", "secret");
		ArrayList<MyFile> files = docsOnSite();
		// Two downloads of the seeded docs files happen before the tap into docs.
		download(files.get(0).link);
		download(files.get(1).link);
		Screen.tap(Screen.list(main, R.id.list2), 0);

		// Per the assertions, two downloads show as a $0.02 balance and as 2/0.02 in the day's
		// row. The space of 14 equals 5 + 4 + 5, the byte sizes of the seeded files.
		assertEquals("$0.02", ((TextView) main.findViewById(R.id.ballance)).getText().toString());
		assertEquals("14", ((TextView) main.findViewById(R.id.space)).getText().toString());
		TableLayout table = (TableLayout) main.findViewById(R.id.table1);
		assertEquals(1, table.getChildCount());
		TableRow row = (TableRow) table.getChildAt(0);
		assertEquals("2/0.02", ((TextView) row.getChildAt(1)).getText().toString());
		assertEquals("0/0.00", ((TextView) row.getChildAt(2)).getText().toString());
		assertEquals("0.02", ((TextView) row.getChildAt(4)).getText().toString());
	}

	@Test
	public void rotationKeepsFolderTabAndRunningUpload() throws Exception {
		deviceFiles(big);
		start("alice", "secret");
		Screen.tap(Screen.list(main, R.id.list2), 0);
		addMusic();
		main.findViewById(R.id.start_button).performClick();

		// recreate stands for a rotation; the new activity must keep docs open and the queue tab
		// selected, and the upload must still run to completion.
		main = controller.recreate().get();
		assertTrue(files(), files().startsWith("0: [ ] | <Parent Folder>\n1: [ ] | a.txt"));
		assertEquals(1, ((TabHost) main.findViewById(R.id.tabhost)).getCurrentTab());
		Screen.waitFor(() -> queue().isEmpty());
		assertEquals(4, docsOnSite().size());
	}

	@Test
	public void startButtonAfterRotationStopsTheRunningUpload() throws Exception {
		deviceFiles(big);
		start("alice", "secret");
		addMusic();
		main.findViewById(R.id.start_button).performClick();

		main = controller.recreate().get();
		// The button on the new activity stops the upload that the old activity started; once the
		// task finishes, items remain queued.
		main.findViewById(R.id.start_button).performClick();
		assertEquals("Start upload", startButton());
		MainActivity.UploadFileTask task = ReflectionHelpers.getField(main, "task");
		Screen.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		assertFalse(queue().isEmpty());
	}
}
