/*
 * Hosts the update settings screen with the same flow as the map settings activity: locale-wrapped
 * context, shared settings layout, UpdatePoFragment as the back-stack root, and preference-driven
 * sub-screens pushed with their own titles. Here the back callback is registered on every API
 * level and there is no onBackPressed override. As a result, system back always finishes at once
 * with BACK_SETTINGS, while the toolbar arrow pops sub-screens first and finishes without a
 * result.
 */
package com.app.rtt.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.window.OnBackInvokedCallback;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.Constants;
import com.app.rtt.viewer.R;
import com.google.android.play.core.splitcompat.SplitCompat;

public class Activity_Settings_UpdatePO extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {
	/**
	 * Fixed string, used as the key under which the current title is saved.
	 */
	private static final String Tag = "MD_Activity_Settings_Update";
	private Toolbar toolbar;
	private OnBackInvokedCallback backCallback;
	
	@Override
	protected void attachBaseContext(Context newBase) {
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
			// Root is on the back stack, so a count of 0 after the pop means the root itself was
			// removed, and the activity then finishes.
			if (fm.popBackStackImmediate()) if (fm.getBackStackEntryCount() != 0) return;
			// else we need to use the default back button behavior
			finish();
			
		});
		// Only on fresh creation, because restored state already contains the fragments.
		if (aSavedState == null) startLoadActivity();
		ActionBar ab = getSupportActionBar();
		if(ab != null)ab.setDisplayHomeAsUpEnabled(true);
		
		setOnBackPressed();
	}
	
	public void startLoadActivity() {
		UpdatePoFragment preferenceFragment = new UpdatePoFragment();
		// The root goes on the back stack so the pop logic above can tell the root apart from
		// sub-screens by the remaining count.
		getSupportFragmentManager().beginTransaction().replace(R.id.settings, preferenceFragment).addToBackStack(null).commit();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putCharSequence(Tag, getTitle());
	}
	
	
	private void setOnBackPressed() {
		// Enabled from the start, so it intercepts every back press, even one made while a
		// sub-screen is open.
		OnBackPressedCallback callback = new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				Intent returnIntent = new Intent();
				setResult(Constants.BACK_SETTINGS, returnIntent);
				finish();
				
			}
			
		};
		getOnBackPressedDispatcher().addCallback(this, callback);
	}
	
	@Override
	public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
		// Instantiate the new Fragment
		final Bundle args = pref.getExtras();
		// Builds the fragment by class name through the FragmentFactory, passes the preference
		// extras as arguments, and sets the caller as target with request code 0.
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
		return true;
	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Fixed title reapplied on each resume, replacing any sub-screen title.
		toolbar.setTitle(R.string.set_subtitle_6_3);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
