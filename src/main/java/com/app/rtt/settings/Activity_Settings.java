/*
 * Hosts a settings screen made of preference fragments in R.id.settings. It starts with
 * MainSettingsFragment and opens whatever sub-screen a preference asks for through
 * onPreferenceStartFragment. Every fragment, the root included, is added to the back stack. System
 * back pops nested screens, and at the root it sets the result to Constants.BACK_SETTINGS and
 * finishes. The toolbar arrow pops one entry and finishes when none are left, without setting a
 * result.
 */
package com.app.rtt.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.Constants;
import com.app.rtt.viewer.R;
import com.google.android.play.core.splitcompat.SplitCompat;

public class Activity_Settings extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    private static final String Tag = "SettingsActivity";
    private SharedPreferences preferences;
    private Toolbar toolbar;
    private OnBackPressedCallback backCallback;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.settings_activity);

        LinearLayout layout = findViewById(R.id.settings_root);
        Commons.EnableEgdeToEdgeforActivity(this, this.getWindow(), layout);

        toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        // At a nested screen the pop leaves at least the root, so the arrow stays. At the root the
        // pop empties the stack and the activity finishes.
        toolbar.setNavigationOnClickListener(view -> {
            if (getSupportFragmentManager().popBackStackImmediate() && (getSupportFragmentManager().getBackStackEntryCount() != 0)) {
                return;
            }
            finish();
        });

        preferences= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The root fragment is itself added to the back stack, so the stack never holds fewer than
        // one entry while it is shown. A recreation keeps the restored root, unless the theme
        // change popped it first.
        if (getSupportFragmentManager().findFragmentById(R.id.settings) == null) {
            // Creates the root only when the container is empty, so a recreation keeps the
            // fragment the manager restored.
            startLoadActivity();
        }

        ActionBar actionbar = getSupportActionBar();
        if (actionbar!=null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }

        setOnBackPressed();

    }

    public void startLoadActivity() {
        MainSettingsFragment msFrag = new MainSettingsFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, msFrag)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save current activity title
        savedInstanceState.putCharSequence(Tag, getTitle());
    }

    private void setOnBackPressed() {
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

                // More than one entry means a sub-screen sits above the root, so only it is
                // popped. At the root the activity finishes instead of popping, so the container
                // is never left empty.
                if (getSupportFragmentManager().getBackStackEntryCount()>1) {
                    getSupportFragmentManager().popBackStack();
                } else {
                    Intent intent = new Intent();
                    setResult(Constants.BACK_SETTINGS, intent);
                    finish();
                }
            }

        };
        getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        // Instantiate the new Fragment
        final Bundle args = pref.getExtras();
        // The fragment class is named by the preference's fragment attribute and built through the
        // manager's FragmentFactory. The preference's extras become its arguments, and the calling
        // fragment becomes its target.
        final Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(
                 getClassLoader(), pref.getFragment());
        fragment.setArguments(args);
        fragment.setTargetFragment(caller, 0);
        // Replace the existing Fragment with the new Fragment
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings, fragment)

                .addToBackStack(null)
                .commit();
        // Sets the activity title to the chosen preference's title. onResume later puts the fixed
        // settings title on the toolbar.
        setTitle(pref.getTitle());
        return true;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so it overrides any title set by onPreferenceStartFragment once
        // the activity resumes.
        toolbar.setTitle(R.string.nav_params_settings);
    }



}
