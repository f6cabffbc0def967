package pms.karatube.gui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.MenuItem;

import pms.karatube.gui.helper.AppCompatPreferenceActivity;
import pms.karatube.utils.Preferences;
import pms.songstube.R;

public class SettingsActivity extends AppCompatPreferenceActivity
{
	private PreferenceFragment settingsFragment;

	private static boolean isLargeScreen(final Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Enables Up navigation in the action bar, if there is one.
	 */
	private void setupActionBar()
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value.
	 */
	private static final Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(final Preference preference, final Object value)
		{
			final String stringValue = value.toString();

			CharSequence summary = stringValue;
			if (preference instanceof ListPreference)
			{

				// For list preferences, look up the correct display value in the preference's 'entries' list.
				final ListPreference listPreference = (ListPreference)preference;
				final int index = listPreference.findIndexOfValue(stringValue);
				// A value that is not among the list's values gives index -1, and the summary is
				// then cleared to null.
				summary = (index >= 0) ? listPreference.getEntries()[index] : null;
			}

			// Set the preference summary.
			preference.setSummary(summary);
			// Returning true lets the new value be stored. This listener never rejects a change.
			return true;
		}
	};

	/**
	 * Binds a preference's summary to its value. More specifically, when the preference's value is changed, its summary
	 * (line of text below the preference title) is updated to reflect the value. The summary is also immediately updated
	 * upon calling this method. The exact display format is dependent on the type of preference.
	 *
	 * @see #summaryUpdater
	 */
	private static void bindSummary(final Preference preference)
	{
		// Set the listener to watch for value changes.
		preference.setOnPreferenceChangeListener(summaryUpdater);

		// Runs the listener once with the stored value so the summary is correct before any
		// change. The stored value falls back to "" when nothing is saved.
		summaryUpdater.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));// Trigger the listener immediately with the preference's current value.
	}

	@Override
	protected boolean isValidFragment(final String fragmentName)
	{
		// Only SettingsFragment may be injected by name. Every other fragment class name is
		// refused.
		return SettingsFragment.class.getName().equals(fragmentName);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			// Request code 1 is the write-settings screen launched from the auto-rotate listener.
			// The two must stay equal.
			case 1:
				try {
					// The setting is read and written back unchanged, which acts as a probe: if
					// write access was not granted, this throws and the catch turns the preference
					// off.
					int value = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
					Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, value);// assume it worked, enable player rotation
					Preferences.getInstance().putBoolean("key_autorotate_player", true);
					// reflect the change in the ui
					final Preference myPref = settingsFragment.findPreference("key_autorotate_player");
					if (myPref instanceof SwitchPreference) {
						((SwitchPreference) myPref).setChecked(true);
					}
				}
				catch (Exception e) {
					Preferences.getInstance().putBoolean("key_autorotate_player", false);
					Log.e("songstube","setAutoOrientationEnabled error: " + e.getMessage());
				}
				break;
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setupActionBar();
		settingsFragment = new SettingsFragment();
		// replace() puts the fragment into the content view, so commit must happen after
		// settingsFragment is assigned, which onActivityResult relies on.
		getFragmentManager().beginTransaction().replace(android.R.id.content, settingsFragment).commit();
	}

	@Override
	public boolean onIsMultiPane() {
		return isLargeScreen(this);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class SettingsFragment extends PreferenceFragment
	{
		@Override
		public void onCreate(final Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			// Load the preferences from an XML resource
			addPreferencesFromResource(R.xml.pref_main);

			setHasOptionsMenu(true);
			
			// Disable every preference of the recording group
			final PreferenceGroup pg = (PreferenceGroup) findPreference("key_record_preference");
			// Every direct child of the recording group is shown but cannot be changed.
			// findPreference returning null here would throw.
			for (int i = 0; i < pg.getPreferenceCount(); ++i) {
				Preference sp = pg.getPreference(i);
				sp.setEnabled(false);
			}
			
			final Preference largeTheme = findPreference("key_large_theme");
			largeTheme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					// This only raises a flag. The theme itself is applied elsewhere when the flag
					// is read.
					Preferences.PreferenceState.themeChanged = true;
					return true;
				}
			});

			final Preference autoRotate = findPreference("key_autorotate_player");
			autoRotate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Are we enabling it?
					if (newValue instanceof Boolean) {
						if ((Boolean) newValue) {
							int currentapiVersion = Build.VERSION.SDK_INT;
							// Before API 23 (M), WRITE_SETTINGS needs no runtime grant, so
							// enabling goes through directly.
							if (currentapiVersion >= Build.VERSION_CODES.M) {
								boolean isAutoRotateOn = (Settings.System.getInt(getContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1);

								// check if we have auto rotate on, if not, we need to ask for permission
								if (!isAutoRotateOn && !Settings.System.canWrite(getContext())) {
									new AlertDialog.Builder(getContext()).setMessage(getString(R.string.ask_write_permission)).setCancelable(false).setNegativeButton(android.R.string.no, null).setPositiveButton(android.R.string.ok,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
													getActivity().startActivityForResult(intent, 1);
												}
											}).show();

									// Rejects the switch for now. onActivityResult turns it on if
									// the grant works.
									return false;
								}
							}
						}
					}
					return true;
				}
			});

			// Bind the summaries of these preferences to their values, so they are updated when the values change.
			bindSummary(findPreference("key_karaoke_keywords"));
			bindSummary(findPreference("key_custom_link"));
		}

		@Override
		public boolean onOptionsItemSelected(final MenuItem item)
		{
			final int id = item.getItemId();
			if (id == android.R.id.home)
			{
				getActivity().finish();
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
	}
}
