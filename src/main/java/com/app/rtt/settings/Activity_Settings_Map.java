/*
 * Hosts the map settings screen. The activity applies the chosen locale to its base context,
 * inflates the shared settings layout with an edge-to-edge toolbar, and on first creation places
 * MapSettingsFragment in the settings container. A preference that names a fragment is handed to
 * onPreferenceStartFragment, which pushes that fragment onto the back stack and retitles the
 * screen. Back navigation pops sub-screens until the back stack is empty and then finishes with
 * the BACK_SETTINGS result. The toolbar arrow also pops sub-screens but finishes without setting a
 * result.
 */
package com.app.rtt.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.Constants;
import com.app.rtt.viewer.R;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.logger.Logger;

public class Activity_Settings_Map extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {
	/**
	 * Runtime class name, used as the log tag and as the key under which the title is saved.
	 */
	private final String Tag = this.getClass().getName();
	private SharedPreferences preferences;
	private Toolbar toolbar;
	
	
	@Override
	protected void attachBaseContext(Context newBase) {
		// The locale wrapper is applied before super so the activity's resources resolve in the
		// chosen language, and SplitCompat then exposes dynamic-feature module code and resources
		// to this activity.
		super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
		SplitCompat.installActivity(this);
	}
	
	@Override
	public void onCreate(Bundle aSavedState) {
		super.onCreate(aSavedState);
		Commons.initLocale(this);
		setContentView(R.layout.settings_activity);
		LinearLayout v = findViewById(R.id.settings_root);
		Commons.EnableEgdeToEdgeforActivity(this, getWindow(), v);
		toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
		toolbar.setNavigationOnClickListener(view -> {
			FragmentManager fm = getSupportFragmentManager();
			// The root fragment is also on the back stack, so popping the last entry leaves a
			// count of 0 and the activity finishes instead of showing an empty container. With
			// root plus one sub-screen (2 entries), the first tap pops to 1 and returns, and the
			// second pops to 0 and finishes.
			if (fm.popBackStackImmediate()) if (fm.getBackStackEntryCount() != 0) return;
			// else we need to use the default back button behavior
			finish();
			
		});
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// After recreation the fragment manager restores its fragments, so adding the root again
		// would stack a duplicate.
		if (aSavedState == null) startLoadActivity();
		ActionBar ab = getSupportActionBar();
		if(ab != null)ab.setDisplayHomeAsUpEnabled(true);
		
		setOnBackPressed();
	}
	
	public void startLoadActivity() {
		MapSettingsFragment preferenceFragment = new MapSettingsFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.settings, preferenceFragment).addToBackStack(null).commit();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putCharSequence(Tag, getTitle());
	}
	
	private void setOnBackPressed() {
		// On API 33+ this callback finishes at once with BACK_SETTINGS and does not pop open
		// sub-screens first.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
			OnBackPressedCallback callback = new OnBackPressedCallback(true) {
				@Override
				public void handleOnBackPressed() {
					Intent returnIntent = new Intent();
					setResult(Constants.BACK_SETTINGS, returnIntent);
					Logger.v(Tag, "new OnBackPressedCallback", false);
					finish();
				}
			};
			getOnBackPressedDispatcher().addCallback(this, callback);
		}
	}
	
	@Override
	public void onBackPressed() {
		// On Android 13+ the back press is handled by the dispatcher callback
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ) {
			FragmentManager fm = getSupportFragmentManager();
			// Same rule as the toolbar arrow: stay while entries remain after the pop, otherwise
			// set the result and let super finish.
			if (fm.popBackStackImmediate() && fm.getBackStackEntryCount() != 0) return;
			// else we need to use the default back button behavior
			Intent returnIntent = new Intent();
			setResult(Constants.BACK_SETTINGS, returnIntent);
			Logger.v(Tag, "return super.onKeyDown(keyCode, event)", false);
			super.onBackPressed();
		}
	}
	
	@Override
	public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
		// Instantiate the new Fragment
		final Bundle args = pref.getExtras();
		// The class name comes from the preference's fragment attribute, and the preference extras
		// become the new fragment's arguments.
		final Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(
				getClassLoader(),
				pref.getFragment());
		fragment.setArguments(args);
		fragment.setTargetFragment(caller, 0);
		// Replace the existing Fragment with the new Fragment
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.settings, fragment)
				.addToBackStack(null)
				.commit();
		setTitle(pref.getTitle());
		// True tells the preference library the navigation was handled here.
		return true;
	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reapplied on every resume, so a sub-screen title set through setTitle is replaced by
		// this fixed title once the activity resumes.
		toolbar.setTitle(R.string.tile_dialog_button);
	}
}
