/*
 * Shows the preferences from pref_general with no title bar, plus a footer whose cancel button
 * closes the screen. onCreate builds the list footer first. onPostCreate then loads the
 * preferences, titles the category_title preference with the domain extra from the starting
 * intent, and keeps the login_edit summary equal to its stored or newly entered value.
 */
package in.jalnorel.xfsuploader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

public class SettingsActivity extends PreferenceActivity {

	private static final boolean ALWAYS_SIMPLE_PREFS = false;

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		setupSimplePreferencesScreen();
	}

	public int getHeaderViewsCount(SettingsActivity settingsActivity) {
		return 1;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Requested before super.onCreate, because window features must be set before the content
		// view is created.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		ListView mListView = getListView();
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and added as a list footer; its cancel button only finishes
		// the activity.
		View view = inflater.inflate(R.layout.save_btn, null, false);
		Button cancelButton = (Button) view.findViewById(R.id.fdButtonCancel);
		mListView.addFooterView(view);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				finish();
			}
		});
	}

	private void setupSimplePreferencesScreen() {
		addPreferencesFromResource(R.xml.pref_general);
		Preference fakeHeader = findPreference("category_title");
		Intent i=getIntent();
		fakeHeader.setTitle(i.getStringExtra("domain"));
		
		EditTextPreference pref = (EditTextPreference) findPreference("login_edit");
		SharedPreferences spref=PreferenceManager.getDefaultSharedPreferences(this);
		// The summary starts from the stored login_edit value, or none if nothing has been saved
		// yet.
		String val=spref.getString("login_edit",null);		
		pref.setSummary(val);
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				Log.v("XFS", "changed");
				preference.setSummary(newValue.toString());
				// Returning true lets the new value be saved; the summary is updated first so it
				// shows that value.
				return true;
			}
		});
	}

	private static boolean isXLargeTablet(Context context) {
		// Masks out the screen-size bits of screenLayout and compares them with the extra-large
		// size class.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * For list preferences the summary becomes the display entry that matches the value, or null
	 * when none matches; other preferences show the value as plain text.
	 */
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = value.toString();
			Log.v("XFS", "save settings");
			Log.v("XFS_SETTINGS", preference.getKey());			
			if (preference.getKey() == "Login") {				
				preference.setSummary(stringValue);
			}
			if (preference instanceof ListPreference) {
				ListPreference listPreference = (ListPreference) preference;
				int index = listPreference.findIndexOfValue(stringValue);
				preference
						.setSummary(index >= 0 ? listPreference.getEntries()[index]
								: null);
			} else {

				preference.setSummary(stringValue);
			}
			return true;
		}
	};

	/**
	 * Attaches the shared summary listener, then calls it once with the stored string (empty if
	 * none) so the summary is right before any change.
	 */
	private static void bindPreferenceSummaryToValue(Preference preference) {
		preference
				.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
		sBindPreferenceSummaryToValueListener.onPreferenceChange(
				preference,
				PreferenceManager.getDefaultSharedPreferences(
						preference.getContext()).getString(preference.getKey(),
						""));
	}

}
