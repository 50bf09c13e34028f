package download.cryply.xfsuploader;

import android.content.Context;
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
 * Settings screen built with the older PreferenceActivity API, plus a footer button that closes
 * it.
 */
public class SettingsActivity extends PreferenceActivity {
	
	private static final boolean ALWAYS_SIMPLE_PREFS = false;
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Preferences are added here, after onCreate has attached the footer to the list.
		setupSimplePreferencesScreen();
	}
	public int getHeaderViewsCount( SettingsActivity activity)
	{
		return 1;
	}
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		// A window feature must be requested before content is set, and super.onCreate sets the
		// content, so this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate( savedInstanceState );
		final ListView listView = getListView();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footerView =  inflater.inflate(R.layout.save_btn, null, false);
        Button btn_cancel =(Button)footerView.findViewById(R.id.fdButtonCancel);
        
        // The footer is added before the preferences fill the list's adapter in onPostCreate.
        // Older platform versions need footers added before the adapter is set.
        listView.addFooterView( footerView );
        
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	finish();
            }
        });
	}
	
	private void setupSimplePreferencesScreen() {
		// In the simplified UI, fragments are not used at all and we instead
		// use the older PreferenceActivity APIs.

		// Add 'general' preferences.
		addPreferencesFromResource(R.xml.pref_general);
		Preference fakeHeader = findPreference("category_title");
		// The title comes from the "domain" intent extra. It is null when the extra is absent.
		fakeHeader.setTitle( getIntent().getStringExtra("domain") );
		 EditTextPreference editTextPreference = (EditTextPreference)findPreference("login_edit");
		 // Shows the stored login, or no summary if none is saved yet.
		 editTextPreference.setSummary( PreferenceManager.getDefaultSharedPreferences(this).getString("login_edit",null) );
		 
		 editTextPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
                Log.v("XFS", "changed");
				preference.setSummary( newValue.toString() );
				// Returning true lets the new value be stored.
				return true;
			}
		});
	}

	
	
	private static boolean isXLargeTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	private static void bindPreferenceSummaryToValue(Preference preference) {
		// Set the listener to watch for value changes.
		preference
				.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        sBindPreferenceSummaryToValueListener.onPreferenceChange(
				preference,
				PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
	}
	
	/**
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value.
	 */
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = value.toString();
            Log.v("XFS", "save settings");
            Log.v("XFS_SETTINGS", preference.getKey());
			if ( "Login".equals(preference.getKey()) )
			{
				preference.setSummary(stringValue);
			}
			
			if (preference instanceof ListPreference) {
				// For list preferences, look up the correct display value in
				// the preference's 'entries' list.
				ListPreference listPreference = (ListPreference) preference;
				// findIndexOfValue returns -1 for a value not in the entry values, and then the
				// summary is cleared.
				int index = listPreference.findIndexOfValue(stringValue);
				// Set the summary to reflect the new value.
				preference
						.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

			} else {
				// For all other preferences, set the summary to the value's
				// simple string representation.
				preference.setSummary(stringValue);
			}
			// Returning true lets the new value be stored.
			return true;
		}
	};

	
	
}
