/*
 * Lets the user choose the app language and a region, maps the region to a domain suffix in shared
 * preferences, and checks on a worker thread whether that domain is reachable. previous_domain and
 * previous_region hold the values from when the screen first opened, and they survive recreation
 * through onSaveInstanceState. On leaving, if either value changed and no check has since
 * succeeded, a dialog offers to keep the change or restore the saved values. Picking a new
 * language stores pref_language and recreates the activity, while picking a region writes
 * pref_domain and pref_region at once and resets the check state.
 */
package com.app.rtt.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.CustomTools;
import com.lib.locales.RegionUtils;
import com.lib.logger.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Activity_RegionalSettings extends AppCompatActivity {
    private final String Tag = "MD_Regional_Settings";
    private AppCompatSpinner langSpinner;
    private AppCompatSpinner regionSpinner;
    private int langType;
    private ArrayAdapter<String> regionAdapter;
    private ArrayAdapter<String> langAdapter;
    private SharedPreferences settings;
    private Toolbar toolbar;
    private SharedPreferences.Editor settings_editor;
    private TextView connection_result;
    private MaterialButton checkConnectionButton;
    /**
     * Becomes true only when a check succeeds for the region still selected. It is cleared by
     * every region change and every new check, and it decides whether leaving shows the warning
     * dialog.
     */
    private boolean is_new_domain_available;
    /**
     * Lets the region listener ignore the callback the spinner sends for its initial selection, so
     * opening the screen does not rewrite the domain.
     */
    private boolean is_first_selection;
    private LinearLayout customProgress;
    private int defaultTextColor;
    private String previous_domain;
    private String previous_region;


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.regional_settings);
        Logger.i(Tag,"onCreate",false);

        RelativeLayout layout = findViewById(R.id.regional_settings_root);
        Commons.EnableEgdeToEdgeforActivity(this, this.getWindow(), layout);

        toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(view -> {
                // popBackStackImmediate is true if a fragment was popped. The arrow stays on this
                // screen only while entries remain, and otherwise it goes through the same exit
                // check as system back.
                if (getSupportFragmentManager().popBackStackImmediate() && (getSupportFragmentManager().getBackStackEntryCount() != 0)) {
                    return;
                }
                Logger.i(Tag, "back arrow pressed", false);
                this.onBackFromActivity();
            });
        // The value returned is used as a 1-based language index: the spinner shows langType-1,
        // and a selection stores position+1.
        langType = Commons.initLocale(this);

        langSpinner = findViewById(R.id.lang_spinner);
        regionSpinner = findViewById(R.id.region_spinner);

        connection_result = findViewById(R.id.connection_result_text);
        customProgress=findViewById(R.id.customProgress);
        customProgress.setVisibility(View.GONE);
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings_editor = settings.edit();

        // Snapshot used on exit to detect a changed domain and to restore it on Cancel. The region
        // snapshot is taken in setRegionSpinner on a fresh start; both are kept across recreation.
        previous_domain = settings.getString("pref_domain","");
        if (savedInstanceState != null) {
            // After recreation, such as the language change, the first snapshot wins over the
            // current preference, so the exit comparison is still against the values from when the
            // screen opened.
            previous_domain = savedInstanceState.getString("previous_domain", previous_domain);
            previous_region = savedInstanceState.getString("previous_region");
        }
        // Both flags are reset on every create, so a recreation forgets an earlier successful
        // check.
        is_new_domain_available = false;
        is_first_selection=true;

        setLangSpinner(savedInstanceState);
        setRegionSpinner(savedInstanceState);

        checkConnectionButton = findViewById(R.id.button_check_connection);
        checkConnectionButton.setOnClickListener(view -> {
            // Disabling the button until the result is posted keeps two checks from running at
            // once.
            checkConnectionButton.setEnabled(false);
            connection_result.setVisibility(View.GONE);
            customProgress.setVisibility(View.VISIBLE);
            is_new_domain_available = false;
            checkConnect();
        });

        setOnBackPressed();

    }

    @Override
    protected void onResume() {
        super.onResume();
        toolbar.setTitle(R.string.nav_account_region);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("previous_domain", previous_domain);
        outState.putString("previous_region", previous_region);
    }

    private void setOnBackPressed() {
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackFromActivity();
                Logger.v(Tag,"new OnBackPressedCallback",false);
            }

        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }


    private void onBackFromActivity() {
        String new_domain = settings.getString("pref_domain","");
        String new_region = settings.getString("pref_region","");
        Logger.i(Tag,"new domain - " + new_domain + " previous domain - " + previous_domain, false);
        Logger.i(Tag,"new region - " + new_region + " previous region - " + previous_region, false);
        // Unchanged domain and region, compared ignoring case, close the screen without asking.
        if (new_domain.equalsIgnoreCase(previous_domain) && new_region.equalsIgnoreCase(previous_region) ) {
            //do nothing
            finish();
            return;
        }

        // With a change that has not been checked, OK only dismisses the dialog and leaves the
        // screen open, while Cancel writes back the snapshot and closes.
        if (!is_new_domain_available) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(com.lorvito.updater.R.string.warning_title));
            builder.setMessage(getString(R.string.lang_region_alert_dialog_message));
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            });
            builder.setNegativeButton(com.lorvito.updater.R.string.cancel, (dialog, which) -> {
                // commit writes synchronously, so the restored values are stored before finish.
                settings_editor.putString("pref_domain", previous_domain).commit();
                settings_editor.putString("pref_region", previous_region).commit();
                finish();
            });
            builder.show();
        } else {
            finish();
        }

    }

    private void setLangSpinner(Bundle savedInstanceState) {
        if (langSpinner != null) {
            langAdapter = new ArrayAdapter<>(this, R.layout.spinner_row, getResources().getStringArray(R.array.language_values));
            langSpinner.setAdapter(langAdapter);
            if (savedInstanceState!=null) {
                langSpinner.setSelection(savedInstanceState.getInt("lang"));
            } else {
                langSpinner.setSelection(langType -1);
            }
            langSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The stored language is turned into a 0-based position, clamped to 0 when
                    // langType is 0 or less, so the initial callback matches it and does nothing.
                    // Picking, for example, position 2 stores "3" and recreates the activity so
                    // attachBaseContext applies the new locale.
                    if (((langType>0?langType-1:0)!=position)) {
                        settings.edit().putString("pref_language", String.valueOf(position + 1)).commit();
                        CustomTools.recreateActivityCompat(Activity_RegionalSettings.this);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    private void setRegionSpinner(Bundle savedInstanceState) {
        if (regionSpinner != null) {
            regionAdapter = new ArrayAdapter<>(this, R.layout.spinner_row, getResources().getStringArray(R.array.regions_values));
            regionSpinner.setAdapter(regionAdapter);
            if (savedInstanceState!=null) {
                regionSpinner.setSelection(savedInstanceState.getInt("region"));
            } else {
                // With no saved country, the system locale's country is used, and the region
                // defaults to the one RegionUtils maps from that country. The resulting region
                // becomes the exit snapshot.
                String country = settings.getString("pref_country",Resources.getSystem().getConfiguration().locale.getCountry());
                String region = settings.getString("pref_region",RegionUtils.getRegionByCountryCode(country));
                previous_region = region;
                regionSpinner.setSelection(regionAdapter.getPosition(region));
            }
            // Captured before any result color is applied, so a later region change can bring back
            // the original color.
            defaultTextColor = connection_result.getTextColors().getDefaultColor();
            regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (!is_first_selection) {
                        if (regionSpinner.getAdapter()!=null) {
                            // RUSSIA maps to ".ru", and every other region maps to ".com", both
                            // stored together with the region itself.
                            String region = regionSpinner.getAdapter().getItem(regionSpinner.getSelectedItemPosition()).toString();
                            if (region.equalsIgnoreCase(RegionUtils.RUSSIA)) {
                                settings_editor.putString("pref_domain", ".ru").commit();
                            } else {
                                settings_editor.putString("pref_domain", ".com").commit();
                            }
                            settings_editor.putString("pref_region", region).commit();
                        }
                        // Puts back the prompt text, color and gravity, and marks the new domain
                        // as unchecked, so leaving now would warn.
                        connection_result.setText(getResources().getString(R.string.lang_region_check_connection));
                        connection_result.setTextColor(defaultTextColor);
                        connection_result.setGravity(Gravity.LEFT);
                        is_new_domain_available = false;
                    } else {
                        is_first_selection=false;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    private void checkConnect() {
        Logger.i(Tag,"check connect to domain", false);
        // A new single-thread executor is made for each check and shut down by the runnable posted
        // once the result is handled.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        // The region is captured before the check starts. If the user picks another region while
        // the check runs, the result is dropped: the result view and button come back, but neither
        // the text nor the flag is changed.
        String checkedRegion = settings.getString("pref_region","");
        executor.submit(() -> {
            // Runs on the worker thread. The outcome is handed to a Handler on the main looper
            // because views may only be touched on the UI thread.
            boolean check = CustomTools.checkConnectToDomain(this) ;
            Runnable runnable=()->{
                Logger.i(Tag, "result = " + String.valueOf(check),false);
                if (checkedRegion.equals(settings.getString("pref_region",""))) {
                    getCheckResult(check);
                } else {
                    connection_result.setVisibility(View.VISIBLE);
                    customProgress.setVisibility(View.GONE);
                    checkConnectionButton.setEnabled(true);
                }
                executor.shutdown();
            };
            handler.post(runnable);
        });
    }

    private void getCheckResult(Boolean result) {
        connection_result.setVisibility(View.VISIBLE);
        customProgress.setVisibility(View.GONE);
        checkConnectionButton.setEnabled(true);
        if (result) {
            Logger.i(Tag,"Domain is available", false);
            connection_result.setText(getResources().getString(R.string.lang_region_check_connection_ok));
            connection_result.setTextColor(getResources().getColor(R.color.color_25));
            connection_result.setGravity(Gravity.CENTER_HORIZONTAL);
            // Only a success marks the domain available, which lets the user leave without the
            // dialog, and it stores the spinner's current region.
            is_new_domain_available = true;
            if (regionSpinner != null ) {
                String region = String.valueOf(regionSpinner.getSelectedItem());
                settings.edit().putString("pref_region", region).commit();
            }
        } else {
            Logger.i(Tag,"Domain is not available", false);
            connection_result.setText(getResources().getString(R.string.lang_region_check_connection_fail));
            connection_result.setTextColor(getResources().getColor(R.color.color_120));
            connection_result.setGravity(Gravity.CENTER_HORIZONTAL);
            is_new_domain_available = false;
        }
    }
}
