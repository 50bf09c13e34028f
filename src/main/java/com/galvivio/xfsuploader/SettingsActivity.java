package com.galvivio.xfsuploader;

import android.content.Context;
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

/**
 * Settings screen built from pref_general, with a footer button that closes it. Preference values
 * are saved as they change, so closing needs no separate save.
 */
public class SettingsActivity extends PreferenceActivity {
	private static final boolean ALWAYS_SIMPLE_PREFS = false;

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Runs after onCreate has built the list and added the footer.
		setupSimplePreferencesScreen();
	}
	
    public int getHeaderViewsCount(SettingsActivity headerList){
        return 1;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {	
        // Window features must be requested before the content view is set, so this comes before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        ListView v = getListView();
	    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View footerView = inflater.inflate(R.layout.save_btn, null, false);
	    // The footer's button reuses the fdButtonCancel id, and clicking it only finishes the
	    // activity.
	    Button save_btn = (Button)footerView.findViewById(R.id.fdButtonCancel);
	    v.addFooterView(footerView);  
	    
	    save_btn.setOnClickListener(new View.OnClickListener() {
			   @Override
			   public void onClick(View v) {
				   SettingsActivity.this.finish();
			   }
			  });
  
  }

	/**
	 * Loads the general preferences, titles the category with the domain
	 * and keeps the login summary in sync with its value.
	 */
	@SuppressWarnings("deprecation")
	private void setupSimplePreferencesScreen() {
		// Add 'general' preferences.
		addPreferencesFromResource(R.xml.pref_general);
		//fake title
		Preference category = findPreference(
			"category_title");
		
		// The category title comes from the "domain" extra and is null when the intent lacks it.
		category.setTitle(getIntent().getStringExtra("domain"));

		EditTextPreference editTextPref = (EditTextPreference) findPreference("login_edit");
		
		
		
		SharedPreferences customSharedPreference = PreferenceManager.
			    getDefaultSharedPreferences(this);
		// Shows the stored login as the summary, or null when none has been saved.
		editTextPref.setSummary(customSharedPreference.getString("login_edit",null));
		editTextPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				Log.v("XFS","changed");
				// Returning true lets the new value be stored, so the summary and the saved value
				// stay in step.
				preference.setSummary(newValue.toString());
				return true;
			}
		});
	}

	/**
	 * Helper method to determine if the device has an extra-large screen. For
	 * example, 10" tablets are extra-large.
	 */
	private static boolean isXLargeTablet(Context context) {
	
		// Masks out the screen size class and treats anything from XLARGE upward as extra-large.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value.
	 */
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = value.toString();
			Log.v("XFS","save settings");
			Log.v("XFS_SETTINGS",preference.getKey());
			if (preference.getKey()=="Login") preference.setSummary(stringValue);
			if (preference instanceof ListPreference) {
				// For list preferences, look up the correct display value in
				// the preference's 'entries' list.
				ListPreference listPreference = (ListPreference) preference;
				// findIndexOfValue returns -1 for a value not in the list, which leaves the
				// summary null.
				int index = listPreference.findIndexOfValue(stringValue);

				// Set the summary to reflect the new value.
				preference
						.setSummary(index >= 0 ? listPreference.getEntries()[index]
								: null);

			} else {
				// For all other preferences, set the summary to the value's
				// simple string representation.
				preference.setSummary(stringValue);
			}
			return true;
		}
	};

	/**
	 * Binds a preference's summary to its value. More specifically, when the
	 * preference's value is changed, its summary (line of text below the
	 * preference title) is updated to reflect the value. The summary is also
	 * immediately updated upon calling this method. The exact display format is
	 * dependent on the type of preference.
	 * 
	 * @see #sBindPreferenceSummaryToValueListener
	 */
	private static void bindPreferenceSummaryToValue(Preference preference) {
		// Set the listener to watch for value changes.
		preference
				.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

		// Trigger the listener immediately with the preference's
		// current value.
		sBindPreferenceSummaryToValueListener.onPreferenceChange(
				preference,
				PreferenceManager.getDefaultSharedPreferences(
						preference.getContext()).getString(preference.getKey(),
						""));
	}

}
