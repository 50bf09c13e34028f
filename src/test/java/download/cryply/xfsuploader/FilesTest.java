/*
 * Exercises the signed-in file browser through the Files list (R.id.list2) the way a user would.
 * Each test starts the app against the site that SiteTest seeds for that test. It then acts
 * through Screen's taps, menus, context items and dialog answers, and compares the list's text
 * dump with the expected rows. Going by what the assertions expect, context-menu items 1 to 5
 * rename, delete, create a folder, copy a link and open the link in a browser. Tests that change
 * the site also require the HTTP client's log of unreleased connections to stay empty.
 */
package download.cryply.xfsuploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FilesTest extends SiteTest {

	/**
	 * Reads the text of the first clip item; with nothing copied, getPrimaryClip returns null and
	 * this throws.
	 */
	private String clipboard() {
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
	}

	@Test
	public void startSignsInAndListsTheRootFolder() {
		start("alice", "secret");
		String files = files();
		assertTrue(files, files.startsWith("0: [ ] | docs\n1: [ ] | readme.txt"));
		// No started activity means sign-in worked and the settings screen was never opened.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void wrongPasswordOpensSettings() {
		start("alice", "wrong");
		// When sign-in is refused the list stays empty, so its dump is the empty string.
		assertEquals("", files());
		assertNotNull(Screen.opened(main, SettingsActivity.class));
	}

	@Test
	public void signInFailsWhenTheSiteIsDown() {
		site.stop();
		start("alice", "secret");
		assertNotNull(Screen.opened(main, SettingsActivity.class));
		// The other two API client classes, each in its own package, must also report false
		// against a stopped site instead of throwing.
		assertFalse(new com.mirimex.xfsuploader.FileManagerAPI(siteUrl).auth("alice", "secret"));
		assertFalse(new ir.solmevan.xfsuploader.FileManagerAPI(siteUrl).auth("alice", "secret"));
	}

	@Test
	public void folderOpensAndParentFolderGoesBack() {
		start("alice", "secret");
		// Row 0 of the root is docs; inside docs, row 0 becomes the parent entry, so the second
		// tap at position 0 goes back to the root.
		Screen.tap(Screen.list(main, R.id.list2), 0);
		String files = files();
		assertTrue(files, files.startsWith("0: [ ] | <Parent Folder>\n1: [ ] | a.txt"));
		assertTrue(files, files.contains("2: [ ] | b.txt"));
		Screen.tap(Screen.list(main, R.id.list2), 0);
		assertTrue(files(), files().startsWith("0: [ ] | docs\n1: [ ] | readme.txt"));
	}

	@Test
	public void createFolderFromMenuAndContextMenu() {
		start("alice", "secret");
		Screen.menu(main, R.id.createfolder);
		Screen.answer("music");
		// Item 3 on the readme.txt row also creates a folder, and the expected dump lists both new
		// folders between docs and readme.txt.
		Screen.contextItem(main, 1, 3);
		Screen.answer("photos");
		assertTrue(files(), files().startsWith("0: [ ] | docs\n1: [ ] | music\n2: [ ] | photos\n3: [ ] | readme.txt"));
		assertEquals(new ArrayList<String>(), unreleased);
	}

	@Test
	public void renameFileAndFolder() {
		start("alice", "secret");
		Screen.contextItem(main, 0, 1);
		Screen.answer("papers");
		Screen.contextItem(main, 1, 1);
		Screen.answer("notes.txt");
		assertTrue(files(), files().startsWith("0: [ ] | papers\n1: [ ] | notes.txt"));
		assertEquals(new ArrayList<String>(), unreleased);
	}

	@Test
	public void deleteOneItemAndTheCheckedOnes() {
		start("alice", "secret");
		// Item 2 on row 1 deletes readme.txt, which leaves only docs.
		Screen.contextItem(main, 1, 2);
		assertEquals("0: [ ] | docs\n", files());
		Screen.tap(Screen.list(main, R.id.list2), 0);
		ListView list = Screen.list(main, R.id.list2);
		// Inside docs, rows 1 and 2 are a.txt and b.txt; row 0 is the parent entry and stays
		// unchecked.
		Screen.check(list, 1);
		Screen.check(list, 2);
		Screen.menu(main, R.id.deleteitem);
		assertEquals("0: [ ] | <Parent Folder>\n", files());
		assertEquals(new ArrayList<String>(), unreleased);
	}

	@Test
	public void copyOneLinkAndTheLinksOfTheCheckedItems() {
		start("alice", "secret");
		Screen.contextItem(main, 1, 4);
		assertTrue(clipboard(), clipboard().matches(siteUrl + "/\\w+"));
		String readme = clipboard();

		ListView list = Screen.list(main, R.id.list2);
		// Checking docs (row 0) and readme.txt (row 1) gives three links, so by the assertions a
		// checked folder contributes its files' links, and readme.txt's link comes last.
		Screen.check(list, 0);
		Screen.check(list, 1);
		Screen.menu(main, R.id.copytoclipboard);
		String[] links = clipboard().split("\n");
		assertEquals(3, links.length);
		assertEquals(readme, links[2]);
		assertTrue(links[0], links[0].matches(siteUrl + "/\\w+"));
	}

	@Test
	public void openLinkInBrowser() {
		start("alice", "secret");
		Screen.contextItem(main, 1, 5);
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString(), browser.getDataString().matches(siteUrl + "/\\w+"));
	}

	private CharSequence selectAllTitle() {
		// Reads the private menu item by reflection, because the Select All/Select None toggle
		// shows only in that item's title.
		MenuItem item = ReflectionHelpers.getField(main, "selectAllMenuItem");
		return item.getTitle();
	}

	@Test
	public void selectAllAndNoneTogglesTheTitle() {
		start("alice", "secret");
		Screen.menu(main, R.id.selectall);
		assertTrue(files(), files().startsWith("0: [x] | docs\n1: [x] | readme.txt"));
		assertEquals("Select None", selectAllTitle());
		Screen.menu(main, R.id.selectall);
		assertTrue(files(), files().startsWith("0: [ ] | docs\n1: [ ] | readme.txt"));
		assertEquals("Select All", selectAllTitle());
	}

	@Test
	public void folderDeletedMeanwhileShowsTheSiteError() {
		start("alice", "secret");
		// A second client signs in on its own and deletes docs, the root's first entry, so the
		// app's list is stale when docs is then tapped.
		FileManagerAPI other = new FileManagerAPI(siteUrl);
		other.auth("alice", "secret");
		other.deleteFolder(other.getFiles(0).get(0).id);
		Screen.tap(Screen.list(main, R.id.list2), 0);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No such folder", shadowOf(alert).getMessage());
	}
}
