/*
 * Runs the app by hand under Robolectric and prints each screen, so actions can be tried without
 * writing a test. main runs start as a JUnit test so that the Robolectric runner sets up the
 * Android environment. start may save a login, builds MainActivity, then calls act and print for
 * each action. print dumps the title, current tab, list texts, any showing dialog and any new
 * clipboard text. It also keeps a settings screen that was started in opened, so the next login
 * action reuses it instead of opening another.
 */
package download.cryply.xfsuploader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * Starts XFS Uploader on its host here: MainActivity under Robolectric, outside the test suite.
 * Prints what the screen shows, then does each action of -Dactions (space-separated) as a user:
 * login:LOGIN:PASSWORD, tap:ROW, check:ROW, tab:N, menu:ITEM[=TEXT], context:ROW:ITEM[=TEXT],
 * add:FOLDER (all its files), start (the upload button), wait (until the upload ends), rotate.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Launcher.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		// The exit status is 0 only when the run had no failures, so a calling script can check
		// it.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private ActivityController<MainActivity> controller;
	/**
	 * A screen that print found started; opened(...) hands it out once and then clears it.
	 */
	private Activity opened;
	/**
	 * The last clipboard text seen, so print shows the clipboard only when it has changed.
	 */
	private String copied;

	@Test
	public void start() {
		// The login is saved before the activity is built because the activity signs in while it
		// is being set up.
		if (!System.getProperty("login", "").isEmpty())
			Screen.saveLogin(System.getProperty("login"), System.getProperty("password"));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		print("start");
		for (String action : System.getProperty("actions", "").trim().split("\\s+")) {
			if (!action.isEmpty()) {
				act(action);
				print(action);
			}
		}
	}

	private void act(String action) {
		MainActivity main = controller.get();
		// "context:1:3=photos" splits into the words context, 1 and 3 plus the text photos;
		// without "=" the text stays null.
		String[] words = action.split("=", 2)[0].split(":");
		String text = action.contains("=") ? action.split("=", 2)[1] : null;
		ListView files = Screen.list(main, R.id.list2);
		TabHost tabs = (TabHost) main.findViewById(R.id.tabhost);
		switch (words[0]) {
		case "login":
			// A settings screen that a failed sign-in already opened is reused; otherwise the
			// settings menu item opens one.
			if (!(opened instanceof SettingsActivity))
				Screen.menu(main, R.id.settings);
			Screen.settings(main, opened(SettingsActivity.class), words[1], words[2]);
			break;
		case "tap":
			Screen.tap(files, Integer.parseInt(words[1]));
			break;
		case "check":
			// Tab 1 is the queue, so there check targets the queue list; on any other tab it
			// targets the Files list.
			Screen.check(tabs.getCurrentTab() == 1 ? Screen.list(main, R.id.queue) : files, Integer.parseInt(words[1]));
			break;
		case "tab":
			tabs.setCurrentTab(Integer.parseInt(words[1]));
			break;
		case "menu":
			// Menu items are named by resource name, e.g. menu:createfolder, and looked up as an
			// id in the app's package.
			Screen.menu(main, main.getResources().getIdentifier(words[1], "id", main.getPackageName()));
			break;
		case "context":
			Screen.contextItem(main, Integer.parseInt(words[1]), Integer.parseInt(words[2]));
			break;
		case "add":
			Screen.menu(main, R.id.addtoqueue);
			FileDialog dialog = opened(FileDialog.class);
			String path = new File(words[1]).getAbsolutePath();
			// Climbs to the file system root by tapping "../" until that row is gone, then opens
			// each part of the absolute path. substring(1) drops the leading slash, so
			// "/sdcard/music" gives sdcard, then music.
			while (Screen.open(dialog, "../"))
				;
			for (String name : path.substring(1).split("/"))
				Screen.open(dialog, name);
			Screen.selectAll(main, dialog);
			break;
		case "start":
			main.findViewById(R.id.start_button).performClick();
			break;
		case "wait":
			Screen.waitFor(() -> ((Button) controller.get().findViewById(R.id.start_button)).getText()
					.toString().equals("Start upload"));
			break;
		case "rotate":
			controller.recreate();
			break;
		default:
			throw new IllegalArgumentException("unknown action " + action);
		}
		// The answer is typed after the action because the dialog it fills opens during the
		// action.
		if (text != null)
			Screen.answer(text);
	}

	private <T extends Activity> T opened(Class<T> screen) {
		// Prefers the screen that print already built; otherwise Screen.opened drains the started
		// intents and builds a new one.
		T next = screen.isInstance(opened) ? screen.cast(opened) : Screen.opened(controller.get(), screen);
		opened = null;
		return next;
	}

	private void print(String action) {
		MainActivity main = controller.get();
		// Runs pending main-thread work first so the dump shows the results of the last action.
		Screen.idle();
		System.out.println("== " + action + ": " + main.getActionBar().getTitle() + " ["
				+ ((TabHost) main.findViewById(R.id.tabhost)).getCurrentTabTag() + " tab]");
		System.out.print(Screen.show(main.findViewById(R.id.tabhost)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage());
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		String clip = clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText().toString() : null;
		if (clip != null && !clip.equals(copied))
			System.out.println("Clipboard: " + clip);
		copied = clip;
		Intent next = shadowOf(main).peekNextStartedActivity();
		if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
			System.out.println("Browser opens " + next.getData());
			// Consumes the browser intent so the next print does not report it again.
			shadowOf(main).getNextStartedActivity();
		} else if (next != null) {
			// Any other started intent is checked only for the settings screen, and this call
			// drains all pending started activities.
			opened = Screen.opened(main, SettingsActivity.class);
			if (opened != null)
				System.out.println("Settings screen opens: " + Screen.show(opened.getWindow().getDecorView()));
		}
	}
}
