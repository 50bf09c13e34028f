/*
 * Covers adding device files to the upload queue. deviceFiles writes two music files, addMusic
 * picks them through FileDialog, and the tests read the queue both from its database through
 * queue() and from the Queue list's text dump. Each item records the remote folder that is open in
 * the Files tab when it is added.
 */
package download.cryply.xfsuploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class QueueTest extends SiteTest {

	@Test
	public void addedFilesQueueForTheCurrentRemoteFolder() throws Exception {
		deviceFiles("bb".getBytes());
		start("alice", "secret");
		// Opening docs first makes it the remote folder, which the added items record as "/docs/".
		Screen.tap(Screen.list(main, R.id.list2), 0);
		addMusic();

		ArrayList<QueueItem> queue = queue();
		assertEquals(2, queue.size());
		assertEquals(music + "/a.mp3", queue.get(0).filepath);
		assertEquals(music + "/b.mp3", queue.get(1).filepath);
		assertEquals("/docs/", queue.get(1).folder_name);
		// Adding files switches to tab 1, the queue.
		assertEquals(1, ((TabHost) main.findViewById(R.id.tabhost)).getCurrentTab());
		String shown = Screen.show(Screen.list(main, R.id.queue));
		// Each queue row shows the path, the remote folder and the size; a.mp3 holds 5 bytes.
		assertTrue(shown, shown.startsWith("0: [ ] | " + music + "/a.mp3 | /docs/ | 5\n1: [ ] | " + music + "/b.mp3"));
		assertEquals("Start upload", startButton());
	}

	@Test
	public void startImmediatelyUploadsAddedFilesAtOnce() throws Exception {
		deviceFiles("bb".getBytes());
		// With the start_imm preference on, adding files starts the upload at once, so the button
		// already reads Stop upload.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("start_imm", true).commit();
		start("alice", "secret");
		addMusic();
		assertEquals("Stop upload", startButton());
		Screen.waitFor(() -> startButton().equals("Start upload"));
		// Both uploads succeed, and uploaded items leave the queue.
		assertEquals(0, queue().size());
	}

	@Test
	public void fileDialogOpensFoldersGoesUpAndCancels() throws Exception {
		deviceFiles("bb".getBytes());
		start("alice", "secret");
		Screen.menu(main, R.id.addtoqueue);
		FileDialog dialog = Screen.opened(main, FileDialog.class);
		ListView list = dialog.getListView();
		int rows = list.getCount();
		assertTrue(Screen.open(dialog, "music"));
		// Inside music the dialog shows three rows: "../" and the two files.
		assertEquals(3, list.getCount());
		assertTrue(Screen.open(dialog, "../"));
		// Going up again brings back the row count of the starting folder.
		assertEquals(rows, list.getCount());

		dialog.findViewById(R.id.fdButtonCancel).performClick();
		assertTrue(dialog.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(dialog).getResultCode());
	}

	@Test
	public void checkedQueueItemsAreRemoved() throws Exception {
		deviceFiles("bb".getBytes());
		start("alice", "secret");
		addMusic();
		Screen.check(Screen.list(main, R.id.queue), 0);
		Screen.menu(main, R.id.deleteitem);
		assertEquals(1, queue().size());
		assertEquals(music + "/b.mp3", queue().get(0).filepath);
		assertEquals(1, Screen.list(main, R.id.queue).getCount());
	}

	@Test
	public void selectAllOnTheQueueTab() throws Exception {
		deviceFiles("bb".getBytes());
		start("alice", "secret");
		addMusic();
		Screen.menu(main, R.id.selectall);
		String shown = Screen.show(Screen.list(main, R.id.queue));
		assertTrue(shown, shown.startsWith("0: [x]") && shown.contains("\n1: [x]"));
		// Select all on the queue tab checks only the queue rows; the Files list stays unchecked.
		assertTrue(files(), files().startsWith("0: [ ] | docs"));
		Screen.menu(main, R.id.selectall);
		shown = Screen.show(Screen.list(main, R.id.queue));
		assertTrue(shown, shown.startsWith("0: [ ]") && shown.contains("\n1: [ ]"));
	}
}
