package download.cryply.xfsuploader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/** Drives the app's screens the way a user does: taps, menus, dialogs and the screens it opens. */
public class Screen {

	/**
	 * The app reads these two keys; commit stores them before the next activity starts.
	 */
	public static void saveLogin(String login, String password) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("login_edit", login).putString("password_edit", password).commit();
	}

	/**
	 * Runs every task posted to the main looper that is due now.
	 */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper run the background work's results until the condition holds. */
	public static void waitFor(BooleanSupplier done) {
		// Gives up after 30 seconds; the 20 ms sleep lets background threads work between idles.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static ListView list(Activity activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	public static View row(AdapterView<?> list, int position) {
		// Builds a new row with no view to reuse, so a tap or check on it reaches the app only
		// through what the adapter attached to the row.
		return list.getAdapter().getView(position, null, list);
	}

	public static void tap(AdapterView<?> list, int position) {
		// Passes the position as the row id too.
		list.performItemClick(row(list, position), position, position);
		idle();
	}

	public static void check(AdapterView<?> list, int position) {
		((CheckBox) row(list, position).findViewById(R.id.cb)).setChecked(true);
	}

	public static void menu(Activity activity, int id) {
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	/** Long-presses a row of the Files list and picks an item of its context menu. */
	public static void contextItem(Activity activity, int position, int item) {
		ListView list = list(activity, R.id.list2);
		// Lets the activity fill a real context menu for that row; item is the menu item id it
		// added.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onCreateContextMenu(menu, list,
				new AdapterView.AdapterContextMenuInfo(row(list, position), position, position));
		// findItem gives null for an id this row's menu lacks.
		activity.onContextItemSelected(menu.findItem(item));
		idle();
	}

	/** Types into the open dialog's text field and presses its OK button. */
	public static void answer(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Assumes the newest dialog's custom view is an EditText; any other view fails the cast.
		EditText input = (EditText) shadowOf(dialog).getView();
		input.setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Opens the first screen of that class the activity started since the last look, or null. */
	public static <T extends Activity> T opened(Activity activity, Class<T> screen) {
		Intent first = null;
		// Every started screen is drained, unmatched ones dropped; as newest come first, the last
		// match kept is the earliest started.
		ShadowActivity.IntentForResult next; // newest first
		while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null)
			if (next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(screen.getName()))
				first = next.intent;
		// Builds and runs a new activity from that intent, so each call gives a fresh screen.
		return first == null ? null : Robolectric.buildActivity(screen, first).setup().get();
	}

	/** Enters a login in the settings screen, saves it and hands control back. */
	public static void settings(Activity main, SettingsActivity settings, String login, String password) {
		((EditTextPreference) settings.findPreference("login_edit")).setText(login);
		((EditTextPreference) settings.findPreference("password_edit")).setText(password);
		// The texts are already stored by setText; pressing this button finishes the screen.
		settings.getListView().findViewById(R.id.fdButtonCancel).performClick();
		back(main, settings);
	}

	/** Taps the file dialog's row of that name; false when it has none. */
	public static boolean open(FileDialog dialog, String name) {
		ListView list = dialog.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			View row = row(list, i);
			if (((TextView) row.findViewById(R.id.fdrowtext)).getText().toString().equals(name)) {
				list.performItemClick(row, i, i);
				return true;
			}
		}
		return false;
	}

	/** Checks every file the file dialog shows and presses Select. */
	public static void selectAll(Activity main, FileDialog dialog) {
		ListView list = dialog.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			CheckBox box = (CheckBox) row(list, i).findViewById(R.id.cb);
			if (box.isEnabled())
				box.setChecked(true);
		}
		dialog.findViewById(R.id.fdButtonSelect).performClick();
		back(main, dialog);
	}

	/** Returns a finished screen's result to the activity that started it. */
	public static void back(Activity main, Activity finished) {
		ShadowActivity screen = shadowOf(finished);
		Intent data = screen.getResultIntent();
		// The started intent tells the main activity which request this result answers.
		shadowOf(main).receiveResult(finished.getIntent(), screen.getResultCode(), data);
		idle();
	}

	/** The texts the activity's screen shows, one line a view, list rows included. */
	public static String show(View view) {
		StringBuilder out = new StringBuilder();
		show(view, "", out);
		return out.toString();
	}

	private static void show(View view, String indent, StringBuilder out) {
		// A hidden view hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString();
			if (view instanceof CheckBox)
				text = (((CheckBox) view).isChecked() ? "[x] " : "[ ] ") + text;
			// Empty texts are dropped but check boxes always print, so a row of an empty box and
			// docs reads "[ ] | docs".
			if (!text.trim().isEmpty() || view instanceof CheckBox)
				out.append(indent).append(text.trim()).append('\n');
		} else if (view instanceof AdapterView) {
			// Handled ahead of ViewGroup since an AdapterView is one; every row comes from the
			// adapter, shown on screen or not.
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getCount(); i++) {
				StringBuilder line = new StringBuilder();
				show(row(list, i), "", line);
				out.append(indent).append(i).append(": ").append(line.toString().trim().replace("\n", " | ")).append('\n');
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				show(group.getChildAt(i), indent, out);
		}
	}
}
